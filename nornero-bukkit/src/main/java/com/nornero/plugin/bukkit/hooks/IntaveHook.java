/*
 * Reports Intave violations as anti-cheat flag payloads without a compile-time Intave dependency.
 * The constructor resolves Intave's event class and five accessor methods once, then registers
 * onViolation as the executor for that class. Each violation is read through the cached Method
 * objects and enqueued under the source name "intave". If any lookup fails, registration is
 * skipped and only a warning is logged.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hooks into Intave by reading its violation event via reflection so that the plugin
 * still compiles without Intave as a dependency.
 */
public class IntaveHook implements Listener {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    /**
     * These are resolved once in the constructor so events need no repeated lookups. They stay
     * null when the event class cannot be loaded.
     */
    private Method playerMethod;
    private Method checkNameMethod;
    private Method violationLevelMethod;
    private Method detailsMethod;
    private Method messageMethod;

    public IntaveHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;

        try {
            Class<?> eventClass = Class.forName("de.jpx3.intave.access.check.event.IntaveViolationEvent");
            // The lookups come before registration. If any accessor is missing, the handler is
            // never registered, even though earlier fields may already be set.
            this.playerMethod = eventClass.getMethod("player");
            this.checkNameMethod = eventClass.getMethod("checkName");
            this.violationLevelMethod = eventClass.getMethod("violationLevelAfterViolation");
            this.detailsMethod = eventClass.getMethod("details");
            this.messageMethod = eventClass.getMethod("message");
            // Event itself has no handler list, so onViolation is registered for Intave's event
            // class here rather than as an @EventHandler.
            plugin.getServer().getPluginManager().registerEvent(eventClass.asSubclass(Event.class), this,
                EventPriority.NORMAL, (listener, event) -> onViolation(event), plugin);
        } catch (Exception e) {
            logger.warning("Failed to initialize Intave reflection hooks: " + e.getMessage());
        }
    }

    public void onViolation(Event event) {
        // playerMethod is null only when the first lookup failed, and then no handler was
        // registered; this check also guards direct calls.
        if (playerMethod == null) return;
        try {
            Player player = (Player) playerMethod.invoke(event);
            String uuid = player.getUniqueId().toString();
            String username = player.getName();

            String checkName = (String) checkNameMethod.invoke(event);
            // The boxed result is unboxed to a double. A null or non-Double return throws and is
            // caught below, which drops the flag with a warning.
            double violationLevel = (Double) violationLevelMethod.invoke(event);

            // Use the explicit "details" field if available, fall back to "message"
            String details = (String) detailsMethod.invoke(event);
            // When details returns null, message is used instead, so the payload holds whichever
            // text Intave supplies.
            if (details == null) {
                details = (String) messageMethod.invoke(event);
            }

            // These accessors expose no experimental marker, so every Intave payload is sent with
            // experimental set to false.
            AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                "intave",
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
            logger.warning("Failed to handle Intave event: " + e.getMessage());
        }
    }
}
