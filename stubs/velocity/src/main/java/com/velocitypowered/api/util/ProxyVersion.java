/*
 * STAND-IN for Velocity's ProxyVersion, written from the plugin's calls: the proxy's name and
 * version, reported in the heartbeat.
 */
package com.velocitypowered.api.util;

public final class ProxyVersion {

    private final String name;
    private final String version;

    public ProxyVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
