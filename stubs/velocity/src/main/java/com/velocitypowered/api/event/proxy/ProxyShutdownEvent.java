/*
 * STAND-IN for Velocity's ProxyShutdownEvent: fired when the proxy shuts down, before it exits.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
