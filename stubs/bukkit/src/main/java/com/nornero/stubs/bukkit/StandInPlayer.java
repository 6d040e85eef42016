/* Stand-in for a Bukkit server's online player (org.bukkit.entity.Player): offline-mode UUID, name,
   display name, address and world; messages sent to it are printed at the console. */
package com.nornero.stubs.bukkit;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final World world;
    private final String displayName;

    StandInPlayer(StandInServer server, String name, InetSocketAddress address, World world) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.address = address;
        this.world = world;
        this.displayName = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    @Override
    public boolean isBanned() {
        return server.isBanned(name);
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    /** Ops hold every permission; others those whose plugin.yml default is true or "not op". */
    @Override
    public boolean hasPermission(String permission) {
        // Ops get true here for every permission, even one declared with default false or not op,
        // which Bukkit's permission defaults would deny an op. Only plugin.yml defaults are read,
        // so permissions set through attachments count for nothing in this stub.
        if (isOp()) return true;
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
            if (declared != null) {
                String def = String.valueOf(declared.getOrDefault("default", "op"));
                return def.equals("true") || def.equals("not op");
            }
        }
        return false;
    }

    @Override
    public void sendMessage(String message) {
        server.getLogger().info("[to " + name + "] " + StandInServer.stripColour(message));
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }
}
