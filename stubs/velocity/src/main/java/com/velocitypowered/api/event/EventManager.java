/*
 * STAND-IN for Velocity's EventManager, written from the plugin's calls: registers a listener
 * object whose @Subscribe methods then receive the proxy's events.
 */
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}
