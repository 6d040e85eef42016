/*
 * STAND-IN for Velocity's PluginContainer, written from the plugin's calls: a loaded plugin.
 */
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
