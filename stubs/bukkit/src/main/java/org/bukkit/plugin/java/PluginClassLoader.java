/* Stand-in for Bukkit's plugin class loader: one per plugin jar, that also finds the classes of the
   other plugins (a hook's Class.forName("litebans.api.Events") sees the LiteBans plugin), and
   makes the plugin's main class. Without Paper it refuses Paper's io.papermc classes. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<PluginClassLoader> loaders;
    private final boolean paper;
    private final JavaPlugin plugin;

    public PluginClassLoader(File jar, PluginDescriptionFile description, Server server, File dataFolder,
                             List<PluginClassLoader> loaders, boolean paper) throws Exception {
        super(new URL[] {jar.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        this.loaders = loaders;
        this.paper = paper;
        loaders.add(this);
        Class<?> main = Class.forName(description.getMain(), true, this);
        this.plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, jar, this);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!paper && name.startsWith("io.papermc.")) throw new ClassNotFoundException(name);
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : loaders) {
                if (other == this) continue;
                try {
                    return other.findOwnClass(name);
                } catch (ClassNotFoundException ignored) {
                    // try the next plugin
                }
            }
            throw e;
        }
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    /** A plugin's resources (config.yml) come from its own jar. */
    @Override
    public URL getResource(String name) {
        return findResource(name);
    }
}
