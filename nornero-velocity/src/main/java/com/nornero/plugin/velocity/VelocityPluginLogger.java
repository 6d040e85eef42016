package com.nornero.plugin.velocity;

import com.nornero.plugin.core.api.PluginLogger;

import org.slf4j.Logger;

/**
 * PluginLogger over the proxy's slf4j logger. Debug lines are written only when debug is on in
 * config.yml.
 */
public class VelocityPluginLogger implements PluginLogger {

    private final Logger logger;
    private final boolean debug;

    public VelocityPluginLogger(Logger logger, boolean debug) {
        this.logger = logger;
        this.debug = debug;
    }

    @Override
    public void info(String message) { logger.info(message); }

    @Override
    public void warning(String message) { logger.warn(message); }

    @Override
    public void severe(String message) { logger.error(message); }

    @Override
    public void debug(String message) {
        if (debug) logger.info("[DEBUG] " + message);
    }
}
