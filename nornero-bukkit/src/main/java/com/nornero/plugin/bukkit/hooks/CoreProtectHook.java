package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Sends the block changes that CoreProtect logs (players breaking and placing blocks) as they
 * happen, as generic maps to one endpoint. Cancelled changes are skipped.
 */
public class CoreProtectHook implements Listener {

    private static final String ENDPOINT = "/api/v1/plugin/block-event";

    private final ApiQueue queue;
    private final PluginLogger logger;

    public CoreProtectHook(ApiQueue queue, PluginLogger logger) {
        this.queue = queue;
        this.logger = logger;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        send("break", event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        send("place", event.getPlayer(), event.getBlock());
    }

    /** For example, action "break" gives event_type "plugin.block_break". */
    private void send(String action, Player player, Block block) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type", "plugin.block_" + action);
        payload.put("action", action);
        payload.put("timestamp", System.currentTimeMillis());
        payload.put("player_uuid", player.getUniqueId().toString());
        payload.put("player_username", player.getName());
        payload.put("material", block.getType().name());
        payload.put("world", block.getWorld().getName());
        payload.put("x", block.getX());
        payload.put("y", block.getY());
        payload.put("z", block.getZ());

        queue.enqueue(ENDPOINT, payload);
        logger.debug("CoreProtect block " + action + " by " + player.getName() + ": " + block.getType().name());
    }
}
