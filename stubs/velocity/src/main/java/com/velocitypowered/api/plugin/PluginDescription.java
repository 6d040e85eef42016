/*
 * STAND-IN for Velocity's PluginDescription, written from the plugin's calls: what a plugin's
 * velocity-plugin.json says of it.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}
