/*
 * Sends a join event when a player finishes logging in through the proxy and a quit event when
 * they disconnect, each posted to its own queue endpoint. Both handlers mark a player as online
 * mode unless their UUID equals the name-derived offline UUID computed by isOfflineUUID. Only the
 * join event carries the display name and the IP address.
 */
package com.nornero.plugin.bungee.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PlayerJoinPayload;
import com.nornero.plugin.core.api.payload.PlayerQuitPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class BungeePlayerListener implements Listener {

    private final ApiQueue queue;
    private final PluginConfig config;

    public BungeePlayerListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();

        // Offline-mode UUIDs are derived from the player name; compare against that.
        boolean isOnlineMode = !isOfflineUUID(player.getUniqueId(), player.getName());

        String ip = null;
        // The IP is sent only when the socket address is an InetSocketAddress; otherwise the
        // payload carries null.
        if (player.getSocketAddress() instanceof InetSocketAddress isa) {
            ip = isa.getAddress().getHostAddress();
        }

        PlayerJoinPayload payload = new PlayerJoinPayload(
                player.getUniqueId().toString(),
                player.getName(),
                player.getDisplayName(),
                ip,
                System.currentTimeMillis(),
                isOnlineMode
        );
        queue.enqueue("/api/v1/plugin/players/join", payload);
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();

        // The same name-hash check as on join, so join and quit events for one player agree on the
        // mode.
        boolean isOnlineMode = !isOfflineUUID(player.getUniqueId(), player.getName());

        PlayerQuitPayload payload = new PlayerQuitPayload(
                player.getUniqueId().toString(),
                player.getName(),
                System.currentTimeMillis(),
                isOnlineMode
        );
        queue.enqueue("/api/v1/plugin/players/quit", payload);
    }

    /**
     * Returns true if the UUID equals the offline-mode UUID (version 3, MD5-based)
     * derived from the player name.
     */
    private boolean isOfflineUUID(UUID playerUUID, String playerName) {
        // Any UUID other than the hash of exactly "OfflinePlayer:" plus the name counts as online
        // mode, and the name is case-sensitive, so "Steve" and "steve" hash differently.
        UUID offlineUUID = UUID.nameUUIDFromBytes(
            ("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        return playerUUID.equals(offlineUUID);
    }
}
