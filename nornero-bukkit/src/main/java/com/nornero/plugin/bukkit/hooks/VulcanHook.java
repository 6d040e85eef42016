/*
 * Forwards Vulcan flag events to the anticheat-flags endpoint as AntiCheatFlagPayload objects,
 * finding the event class and its accessors by reflection. register throws ClassNotFoundException
 * when Vulcan's API class is absent. Otherwise it adds one NORMAL-priority listener that reads
 * player, check name and violation level from each event and enqueues a payload.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Integration with Vulcan Anti-Cheat.
 * Listens to VulcanFlagEvent via reflection.
 */
public class VulcanHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public VulcanHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    public void register() throws Exception {
        // Throws before registration when Vulcan is not loaded, leaving the caller to decide
        // whether to skip the hook.
        Class<?> flagEventClass = Class.forName("me.frep.vulcan.api.event.VulcanFlagEvent");

        plugin.getServer().getPluginManager().registerEvent(
            (Class<? extends Event>) flagEventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                try {
                    Object player = event.getClass().getMethod("getPlayer").invoke(event);
                    String username = (String) player.getClass().getMethod("getName").invoke(player);
                    String uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();
                    Object check = event.getClass().getMethod("getCheck").invoke(event);
                    // The check object is read through its own getName, separate from the player's
                    // getName above.
                    String checkName = (String) check.getClass().getMethod("getName").invoke(check);
                    double vl = 0;
                    // Only a missing getVl is tolerated here, leaving vl at 0. Other reflection
                    // errors reach the outer catch and drop the event.
                    try {
                        Object vlVal = event.getClass().getMethod("getVl").invoke(event);
                        if (vlVal instanceof Number) vl = ((Number) vlVal).doubleValue();
                    } catch (NoSuchMethodException ignored) {}

                    AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                        "vulcan", uuid, username, checkName, vl, false, null, System.currentTimeMillis()
                    );
                    queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
                } catch (Exception e) {
                    // Any failure to read player, UUID or check skips this event and logs a
                    // warning.
                    logger.warning("Vulcan event handler failed: " + e.getMessage());
                }
            },
            plugin
        );
    }
}
