/*
 * Reads the plugin's YAML settings into a PluginConfig and can write a server id back into the
 * same file. Both load and saveServerId first call ensureConfigExists, which copies the bundled
 * config.yml into the data folder on first run, so neither ever opens a missing file. Each key is
 * read with an inline default, so a key left out of the file still yields a complete config.
 */
package com.nornero.plugin.bungee;

import com.nornero.plugin.core.config.ConfigLoader;
import com.nornero.plugin.core.config.PluginConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeConfigLoader implements ConfigLoader {

    private final Plugin plugin;
    private final File configFile;

    public BungeeConfigLoader(Plugin plugin) {
        this.plugin = plugin;
        // The path is fixed at construction; the file itself may not exist yet.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    @Override
    public PluginConfig load() throws Exception {
        ensureConfigExists();

        Configuration cfg = ConfigurationProvider
                .getProvider(YamlConfiguration.class)
                .load(configFile);

        List<String> blacklist = cfg.getStringList("tracking.command_blacklist");
        // Falls back to an empty list, so callers can iterate the blacklist without a null check.
        if (blacklist == null) blacklist = new ArrayList<>();

        String serverId = cfg.getString("server.id", "");
        // A blank id, such as the "" default or "   ", becomes null, so an unset id and an empty
        // one look the same to PluginConfig.
        if (serverId != null && serverId.isBlank()) serverId = null;

        return PluginConfig.builder()
                .apiEndpoint(cfg.getString("api.endpoint", ""))
                .apiKey(cfg.getString("api.key", "CHANGE_ME"))
                .timeoutSeconds(cfg.getInt("api.timeout_seconds", 10))
                .retryAttempts(cfg.getInt("api.retry_attempts", 5))
                .serverId(serverId)
                .serverName(cfg.getString("server.name", "My Server"))
                .serverType(cfg.getString("server.type", "bungee"))
                .trackChat(cfg.getBoolean("tracking.chat", true))
                .trackCommands(cfg.getBoolean("tracking.commands", true))
                .trackPunishments(cfg.getBoolean("tracking.punishments", true))
                .trackJoinsQuits(cfg.getBoolean("tracking.joins_quits", true))
                .trackRankChanges(cfg.getBoolean("tracking.rank_changes", true))
                .commandBlacklist(blacklist)
                .offlineMode(cfg.getBoolean("offline_mode", false))
                .debug(cfg.getBoolean("debug", false))
                .punishmentExecution(cfg.getBoolean("features.punishment_execution", false))
                .build();
    }

    @Override
    public void saveServerId(String serverId) throws Exception {
        ensureConfigExists();
        // The file is reloaded rather than reusing an earlier load, so only server.id changes and
        // every other key is written back as just read.
        Configuration cfg = ConfigurationProvider
                .getProvider(YamlConfiguration.class)
                .load(configFile);
        cfg.set("server.id", serverId);
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, configFile);
    }

    private void ensureConfigExists() throws IOException {
        // An existing file is never overwritten, so user edits survive restarts.
        if (configFile.exists()) return;
        plugin.getDataFolder().mkdirs();
        try (InputStream in = plugin.getClass().getClassLoader()
                .getResourceAsStream("config.yml")) {
            // A missing bundled resource fails loudly here instead of leaving an empty file
            // behind; load and saveServerId both propagate this IOException.
            if (in == null) throw new IOException("Default config.yml not found in plugin JAR resources.");
            Files.copy(in, configFile.toPath());
        }
    }
}
