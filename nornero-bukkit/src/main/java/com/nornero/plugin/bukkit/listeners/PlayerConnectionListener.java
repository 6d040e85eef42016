package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PlayerJoinPayload;
import com.nornero.plugin.core.api.payload.PlayerQuitPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Queues join and quit events, each tagged with whether the UUID differs from the offline-mode
 * UUID for that name, and keeps each online player's join time.
 */
public class PlayerConnectionListener implements Listener {

    /**
     * Join time in millis per online player, read by the session_duration placeholder.
     */
    public static final Map<UUID, Long> JOIN_TIMES = new ConcurrentHashMap<>();

    private final ApiQueue queue;
    private final PluginConfig config;

    public PlayerConnectionListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        JOIN_TIMES.put(player.getUniqueId(), System.currentTimeMillis());

        // Offline-mode UUIDs are derived from the player name; compare against that.
        boolean isOnlineMode = !isOfflineUUID(player.getUniqueId(), player.getName());

        String ip = null;
        // The address stays null when the player has no resolved socket address.
        InetSocketAddress address = player.getAddress();
        if (address != null && address.getAddress() != null) {
            ip = address.getAddress().getHostAddress();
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

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        JOIN_TIMES.remove(player.getUniqueId());

        // Computed from the same inputs as on join, so both events agree for a given player.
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
        UUID offlineUUID = UUID.nameUUIDFromBytes(
            ("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        return playerUUID.equals(offlineUUID);
    }
}
