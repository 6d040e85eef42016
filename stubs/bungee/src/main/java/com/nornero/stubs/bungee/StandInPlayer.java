/*
 * STAND-IN for a player connected to the BungeeCord proxy (ProxiedPlayer). Made at the console:
 * it has the UUID an offline-mode proxy gives, a name, a display name (the name) and the socket
 * address typed there. Anything else a real connection does is unsupported.
 */
package com.nornero.stubs.bungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.UUID;

final class StandInPlayer {

    private StandInPlayer() {
    }

    static ProxiedPlayer create(UUID uuid, String name, String ip) {
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an ip address: " + ip);
        }
        return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(),
                new Class<?>[] {ProxiedPlayer.class}, (self, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> uuid;
                    case "getUUID" -> uuid.toString();
                    case "getName", "getDisplayName", "toString" -> name;
                    case "getSocketAddress", "getAddress" -> address;
                    case "isConnected" -> true;
                    case "hashCode" -> uuid.hashCode();
                    case "equals" -> self == args[0];
                    default -> throw StandInProxy.unsupported();
                });
    }
}
