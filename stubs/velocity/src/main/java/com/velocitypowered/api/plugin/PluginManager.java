/*
 * STAND-IN for Velocity's PluginManager, written from the plugin's calls: finds the loaded plugin
 * that a main-class instance belongs to.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
