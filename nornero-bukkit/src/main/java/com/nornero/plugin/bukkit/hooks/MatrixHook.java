/*
 * Forwards Matrix anti-cheat violations to the anticheat-flags endpoint without compiling against
 * Matrix. register loads the violation event class by name and registers a Bukkit executor for it
 * under this plugin. For each event, the executor uses reflection to read the player's name and
 * UUID, the hack type's name, the violation count and the message, then queues one flag payload.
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
 * Matrix anti-cheat integration.
 * Matrix event classes are resolved reflectively and registered at runtime
 * via Bukkit's PluginManager.
 */
public class MatrixHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public MatrixHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Registers the Matrix violation event listener.
     * Call this only after confirming Matrix is present.
     *
     * @throws Exception if the Matrix API classes cannot be resolved
     */
    @SuppressWarnings({"unchecked"})
    public void register() throws Exception {
        // Throws ClassNotFoundException out of register when Matrix is absent, so nothing gets
        // registered.
        Class<?> eventClass = Class.forName("me.rerere.matrix.api.events.PlayerViolationEvent");

        // The empty Listener only serves as the owner handle that Bukkit requires; all the work
        // happens in the executor lambda.
        plugin.getServer().getPluginManager().registerEvent(
            (Class<? extends Event>) eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                try {
                    // player.name
                    Object player = event.getClass().getMethod("getPlayer").invoke(event);
                    String username = (String) player.getClass().getMethod("getName").invoke(player);
                    String uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();

                    // hackType.name
                    Object hackType = event.getClass().getMethod("getHackType").invoke(event);
                    String checkName = (String) hackType.getClass().getMethod("name").invoke(hackType);

                    // violations
                    Object violationsObj = event.getClass().getMethod("getViolations").invoke(event);
                    // Going through Number accepts whatever numeric type the violations come as,
                    // int or double alike, so 7 becomes 7.0.
                    double violationLevel = ((Number) violationsObj).doubleValue();

                    // description / message
                    String details = (String) event.getClass().getMethod("getMessage").invoke(event);

                    AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                        "matrix",
                        uuid,
                        username,
                        checkName,
                        violationLevel,
                        false,
                        details,
                        System.currentTimeMillis()
                    );
                    queue.enqueue("/api/v1/plugin/anticheat-flags", payload);

                } catch (Exception e) {
                    // A reflective failure, missing method or unexpected type drops only this
                    // event with a warning, and later events are still handled.
                    logger.warning("Matrix event handler failed: " + e.getMessage());
                }
            },
            plugin
        );
    }
}
