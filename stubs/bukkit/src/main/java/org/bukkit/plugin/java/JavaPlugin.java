/* Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: the base of a plugin's main class, with
   its data folder (plugins/<name>), its logger, its config.yml and its commands. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private File configFile;
    private PluginClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean isEnabled;

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                    PluginClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        // The prefix here is always the plugin name, while Bukkit's PluginLogger uses the prefix
        // from plugin.yml when one is set.
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord logRecord) {
                logRecord.setMessage("[" + getName() + "] " + logRecord.getMessage());
                super.log(logRecord);
            }
        };
        logger.setParent(server.getLogger());
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** Called by the plugin manager: marks the plugin, then runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        // Bukkit's setEnabled is protected, while here any class may call it and so trigger
        // onEnable or onDisable.
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** This plugin's command of that name or alias, or null when its plugin.yml has none. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(
                getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    /** config.yml of the data folder, read on first use. */
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Reads config.yml again; a file that is not YAML is logged and leaves an empty config. */
    public void reloadConfig() {
        // Bukkit also sets the jar's own config.yml as defaults of the new config. No defaults are
        // set here, so keys missing from the file read as absent.
        newConfig = new FileConfiguration();
        try {
            if (configFile.exists()) newConfig.load(configFile);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // This returns silently here, while Bukkit logs a warning that the file already exists.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + file);
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public InputStream getResource(String filename) {
        URL url = classLoader.getResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
