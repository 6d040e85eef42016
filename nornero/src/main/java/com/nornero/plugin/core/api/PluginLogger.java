/*
 * Four severity-level message sinks that ApiClient and ApiQueue report through.
 */
package com.nornero.plugin.core.api;

/**
 * Platform-agnostic logging interface.
 */
public interface PluginLogger {
    void info(String message);

    void warning(String message);

    void severe(String message);

    void debug(String message);
}
