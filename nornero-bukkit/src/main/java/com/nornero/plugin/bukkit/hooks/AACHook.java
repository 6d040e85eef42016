/*
 * Forwards AAC violation events to the API queue as anti-cheat flag payloads without compiling
 * against AAC. register resolves the event class by name from one of two packages and attaches a
 * reflective executor. Each event is read through its getters and enqueued, and any failure is
 * logged instead of thrown back to the event caller.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class AACHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public AACHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    @SuppressWarnings("unchecked")
    public void register() throws Exception {
        Class<?> eventClass;
        try {
            eventClass = Class.forName("me.konsolas.aac.api.PlayerViolationEvent");
        } catch (ClassNotFoundException first) {
            try {
                eventClass = Class.forName("me.konsolas.aac.api.event.PlayerViolationEvent");
            } catch (ClassNotFoundException second) {
                logger.warning("AAC PlayerViolationEvent class not found in any known package.");
                return;
            }
        }

        // The empty anonymous Listener only serves as the registration owner Bukkit requires; all
        // work happens in the executor lambda.
        plugin.getServer().getPluginManager().registerEvent(
            (Class<? extends Event>) eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                try {
                    // These getters have no fallback: a missing method or a null player aborts the
                    // whole event into the warning below.
                    Object player = event.getClass().getMethod("getPlayer").invoke(event);
                    String username = (String) player.getClass().getMethod("getName").invoke(player);
                    String uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();
                    
                    Object hackType = event.getClass().getMethod("getHackType").invoke(event);
                    String checkName = (String) hackType.getClass().getMethod("name").invoke(hackType);
                    
                    // Stays 0.0 when getViolations is absent or returns a non-Number; other
                    // reflection errors still reach the outer catch.
                    double vl = 0.0;
                    try {
                        Object vlObj = event.getClass().getMethod("getViolations").invoke(event);
                        if (vlObj instanceof Number) {
                            vl = ((Number) vlObj).doubleValue();
                        }
                    } catch (NoSuchMethodException ignored) {}

                    // Stays null when getMessage is absent or returns something other than a
                    // String.
                    String details = null;
                    try {
                        Object msg = event.getClass().getMethod("getMessage").invoke(event);
                        if (msg instanceof String) {
                            details = (String) msg;
                        }
                    } catch (NoSuchMethodException ignored) {}

                    // The timestamp is the local time when the event is handled, not a value read
                    // from the event.
                    AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                        "aac",
                        uuid,
                        username,
                        checkName,
                        vl,
                        false,
                        details,
                        System.currentTimeMillis()
                    );

                    queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
                } catch (Exception e) {
                    logger.warning("AAC event handler failed: " + e.getMessage());
                }
            },
            plugin
        );
    }
}
