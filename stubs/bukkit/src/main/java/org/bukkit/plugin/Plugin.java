/* Stand-in for Bukkit's org.bukkit.plugin.Plugin: a loaded plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    File getDataFolder();

    /** Its lines show "[name] " before the message. */
    Logger getLogger();

    Server getServer();
}
