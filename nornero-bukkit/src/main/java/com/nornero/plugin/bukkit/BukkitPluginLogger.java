package com.nornero.plugin.bukkit;

import com.nornero.plugin.core.api.PluginLogger;

import java.util.logging.Logger;

/**
 * PluginLogger over the plugin's java.util.logging logger. Debug lines are written only when debug
 * is on in config.yml.
 */
public class BukkitPluginLogger implements PluginLogger {

    private final Logger logger;
    private final boolean debug;

    public BukkitPluginLogger(Logger logger, boolean debug) {
        this.logger = logger;
        this.debug = debug;
    }

    @Override
    public void info(String message) { logger.info(message); }

    @Override
    public void warning(String message) { logger.warning(message); }

    @Override
    public void severe(String message) { logger.severe(message); }

    @Override
    public void debug(String message) {
        if (debug) logger.info("[DEBUG] " + message);
    }
}
