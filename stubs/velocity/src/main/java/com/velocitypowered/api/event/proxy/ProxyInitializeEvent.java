/*
 * STAND-IN for Velocity's ProxyInitializeEvent: fired once the plugins are loaded, before the
 * proxy takes players.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
