/*
 * Forwards Themis violation events to the anticheat-flags endpoint as AntiCheatFlagPayload
 * objects, reading the event through reflection only. register fails with ClassNotFoundException
 * when the Themis API is not on the classpath, leaving the caller to decide whether to skip the
 * hook. Once registered, the NORMAL-priority listener extracts player, check type and score for
 * each event. It logs any extraction failure as a warning instead of letting it reach the event
 * system.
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
 * Integration with Themis Anti-Cheat.
 * Registers a listener for ViolationEvent via reflection (no compile dependency).
 */
public class ThemisHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public ThemisHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    public void register() throws Exception {
        // Throws here, before anything is registered, when Themis is absent.
        Class<?> eventClass = Class.forName("com.gmail.olexorus.themis.api.ViolationEvent");

        plugin.getServer().getPluginManager().registerEvent(
            (Class<? extends Event>) eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                try {
                    // Use reflection to extract data from Themis event
                    Object player = event.getClass().getMethod("getPlayer").invoke(event);
                    String username = (String) player.getClass().getMethod("getName").invoke(player);
                    String uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();
                    Object checkType = event.getClass().getMethod("getType").invoke(event);
                    // The check type is read through its name() method, so checkName is the
                    // constant name of that type.
                    String checkName = (String) checkType.getClass().getMethod("name").invoke(checkType);
                    // Defaults to 0 when the score cannot be read. getMethod matches parameter
                    // types exactly, so the player is looked up as Bukkit's Player, not as the
                    // server's own player class.
                    double vl = 0;
                    // Kept in its own try so that a missing or failing score API still sends the
                    // flag, with vl left at 0.
                    try {
                        Class<?> apiClass = Class.forName("com.gmail.olexorus.themis.api.ThemisApi");
                        Object vlObj = apiClass.getMethod("getViolationScore", org.bukkit.entity.Player.class, checkType.getClass())
                            .invoke(null, player, checkType);
                        if (vlObj instanceof Number) vl = ((Number) vlObj).doubleValue();
                    } catch (Exception ignored) {}

                    AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                        "themis", uuid, username, checkName, vl, false, null, System.currentTimeMillis()
                    );
                    queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
                } catch (Exception e) {
                    // A failure in any required getter above drops this one event without
                    // enqueuing anything.
                    logger.warning("Themis event handler failed: " + e.getMessage());
                }
            },
            plugin
        );
    }
}
