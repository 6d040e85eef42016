/*
 * Forwards proxy logins and disconnects to the API queue as join and quit payloads stamped with
 * the current time. Both handlers mark a player as online mode unless their UUID matches the one
 * derived from "OfflinePlayer:" plus their name.
 */
package com.nornero.plugin.velocity.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PlayerJoinPayload;
import com.nornero.plugin.core.api.payload.PlayerQuitPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VelocityPlayerListener {

    private final ApiQueue queue;
    private final PluginConfig config;

    public VelocityPlayerListener(ApiQueue queue, PluginConfig config) {
        this.queue = queue;
        this.config = config;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();
        // This is computed per event rather than stored, so the quit payload repeats the same
        // check using the name at disconnect time.
        boolean isOnlineMode = !isOfflineUUID(player.getUniqueId(), player.getUsername());
        String ip = null;
        // The IP stays null when no remote address is available, and the join payload is still
        // sent.
        if (player.getRemoteAddress() != null) {
            ip = player.getRemoteAddress().getAddress().getHostAddress();
        }
        // The username is passed twice, filling two separate name arguments of the join payload.
        PlayerJoinPayload payload = new PlayerJoinPayload(
                player.getUniqueId().toString(),
                player.getUsername(),
                player.getUsername(),
                ip,
                System.currentTimeMillis(),
                isOnlineMode
        );
        queue.enqueue("/api/v1/plugin/players/join", payload);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        boolean isOnlineMode = !isOfflineUUID(player.getUniqueId(), player.getUsername());
        PlayerQuitPayload payload = new PlayerQuitPayload(
                player.getUniqueId().toString(),
                player.getUsername(),
                System.currentTimeMillis(),
                isOnlineMode
        );
        queue.enqueue("/api/v1/plugin/players/quit", payload);
    }

    // Offline-mode UUIDs are derived from "OfflinePlayer:<name>"
    private boolean isOfflineUUID(UUID playerUUID, String playerName) {
        // nameUUIDFromBytes builds a version 3, MD5-based UUID, so each name always maps to the
        // same value. An equal UUID means the player carries the name-derived one, which is
        // reported as isOnlineMode false.
        UUID offlineUUID = UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)
        );
        return playerUUID.equals(offlineUUID);
    }
}
