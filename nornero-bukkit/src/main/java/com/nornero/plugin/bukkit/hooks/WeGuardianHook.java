package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Integration with WeGuardian Anti-Cheat.
 *
 * The Bukkit event fully-qualified class name is looked up from a list of candidates,
 * the same approach used by TotemguardHook.
 *
 * If none of the candidate classes resolve, the hook logs a warning and exits cleanly.
 * All access is via reflection so there is no compile-time dependency on WeGuardian.
 */
public class WeGuardianHook {

    /**
     * Fully-qualified class names of WeGuardian flag/violation events.
     * The hook tries each in sequence and uses the first one that resolves.
     *
     * To support a new version: add its fully-qualified class name to FLAG_EVENT_CANDIDATES.
     */
    private static final String[] FLAG_EVENT_CANDIDATES = {
        "com.weguardian.api.event.WeGuardianFlagEvent",
        "com.weguardian.api.event.PlayerFlagEvent",
        "me.weguardian.api.event.WeGuardianFlagEvent",
        "me.weguardian.api.event.PlayerFlagEvent",
        "net.weguardian.api.event.FlagEvent",
    };

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public WeGuardianHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Attempts to register a WeGuardian flag event listener via reflection.
     * Logs a warning and returns if no known event class is found.
     */
    public void register() throws Exception {
        // A null result means no candidate resolved. register logs and returns without throwing.
        Class<? extends Event> eventClass = resolveEventClass();
        if (eventClass == null) {
            logger.warning(
                "WeGuardian flag event class not found. Hook skipped. " +
                "Tried: " + String.join(", ", FLAG_EVENT_CANDIDATES)
            );
            return;
        }

        // The empty Listener is only the owner handle; NORMAL priority.
        plugin.getServer().getPluginManager().registerEvent(
            eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                // Failures are logged at debug only, so they never reach the server's event
                // dispatch.
                try {
                    handleFlagEvent(event);
                } catch (Exception e) {
                    logger.debug("WeGuardian event handler failed: " + e.getMessage());
                }
            },
            plugin
        );

        logger.info("WeGuardian flag event listener registered (" + eventClass.getName() + ").");
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Extracts player, check name and VL from the event via reflection and
     * queues an anti-cheat flag.
     */
    private void handleFlagEvent(Event event) throws Exception {
        // --- Player ---
        // Try getPlayer() first, then getUser().
        Object player = null;
        String uuid = null;
        String username = null;

        // getUser is tried only when getPlayer does not exist. A null player from either accessor
        // also ends at the final debug log.
        try {
            player = event.getClass().getMethod("getPlayer").invoke(event);
        } catch (NoSuchMethodException ignored) {
            try {
                player = event.getClass().getMethod("getUser").invoke(event);
            } catch (NoSuchMethodException ignored2) {
                // no player accessor found
            }
        }

        if (player != null) {
            try {
                // A null UUID causes an NPE on toString, which returns here without queuing
                // anything.
                uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();
                username = (String) player.getClass().getMethod("getName").invoke(player);
            } catch (Exception e) {
                logger.debug("WeGuardian: could not extract player UUID/name: " + e.getMessage());
                return;
            }

            // --- Check name ---
            String checkName = extractString(event, "getCheckName", "getCheck", "getViolation", "getType");

            // --- VL (violation level) ---
            double vl = extractDouble(event, "getVl", "getViolationLevel", "getViolations");

            // Check name falls back to "unknown". Details are always null for this source.
            AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                "WeGuardian",
                uuid,
                username,
                checkName != null ? checkName : "unknown",
                vl,
                false,
                null,
                System.currentTimeMillis()
            );
            queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
            // This return keeps the final "no player accessor" log limited to events with no
            // player.
            return;
        }

        logger.debug("WeGuardian: no player accessor on event " + event.getClass().getName());
    }

    /**
     * Try each candidate class name in order; return the first that resolves and is an
     * Event subclass. Returns null if none resolve.
     */
    private Class<? extends Event> resolveEventClass() {
        // Only ClassNotFoundException is caught. Linkage errors propagate out of register.
        for (String name : FLAG_EVENT_CANDIDATES) {
            try {
                Class<?> clazz = Class.forName(name);
                if (!Event.class.isAssignableFrom(clazz)) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClass = (Class<? extends Event>) clazz;
                return eventClass;
            } catch (ClassNotFoundException ignored) {
                // try next candidate
            }
        }
        return null;
    }

    /**
     * Calls the first public method that returns a non-null value, converts enum results to their name().
     * Returns null if all methods fail.
     */
    private String extractString(Object obj, String... methodNames) {
        // Argument order sets precedence: the first method that exists and returns non-null wins.
        // For example, getViolation is used before getType.
        for (String methodName : methodNames) {
            try {
                Object result = obj.getClass().getMethod(methodName).invoke(obj);
                if (result == null) continue;
                // Unwrap enums to their name() string
                try {
                    // Any public no-arg name() is used, not only an enum's. A non-String result
                    // throws ClassCastException, which falls back to toString().
                    return (String) result.getClass().getMethod("name").invoke(result);
                } catch (Exception enumFail) {
                    return result.toString();
                }
            } catch (NoSuchMethodException ignored) {
                // try next
            } catch (Exception ignored) {
                // try next
            }
        }
        return null;
    }

    /**
     * Calls the first public method that returns a Number, returns 0 on failure.
     */
    private double extractDouble(Object obj, String... methodNames) {
        // For example, if getVl returns null, getViolationLevel is tried next. If no name yields a
        // Number, the result is 0.0.
        for (String methodName : methodNames) {
            try {
                Object result = obj.getClass().getMethod(methodName).invoke(obj);
                if (!(result instanceof Number)) continue;
                return ((Number) result).doubleValue();
            } catch (Exception ignored) {
                // try next
            }
        }
        return 0.0;
    }
}
