/*
 * STAND-IN for Velocity's ProxyServer, written from the plugin's calls: the proxy handed to the
 * plugin's constructor.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

public interface ProxyServer {

    EventManager getEventManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    int getPlayerCount();

    ProxyVersion getVersion();
}
