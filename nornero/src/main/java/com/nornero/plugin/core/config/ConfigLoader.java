package com.nornero.plugin.core.config;

/**
 * Abstraction over config loading, producing the shared PluginConfig model.
 */
public interface ConfigLoader {

    /**
     * Loads the configuration.
     *
     * @return the loaded PluginConfig
     * @throws Exception if the config cannot be loaded
     */
    PluginConfig load() throws Exception;

    /**
     * Persists a server_id.
     *
     * @param serverId the server_id to persist
     * @throws Exception if saving fails
     */
    void saveServerId(String serverId) throws Exception;
}
