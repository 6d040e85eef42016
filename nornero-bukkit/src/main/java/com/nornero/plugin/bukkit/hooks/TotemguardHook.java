package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Integration with TotemGuard anti-cheat.
 *
 * The Bukkit event fully-qualified class name is looked up from a list of candidates.
 * If none resolve, the hook logs a warning and exits cleanly; all access is via reflection.
 *
 * To add a new version: add its fully-qualified class name to FLAG_EVENT_CANDIDATES.
 */
public class TotemguardHook {

    /**
     * Fully-qualified class names of Totemguard violation / flag events.
     * The hook tries each in sequence and uses the first one that resolves.
     */
    private static final String[] FLAG_EVENT_CANDIDATES = {
        "com.deathmotion.totemguard.api.events.TotemCheckEvent",
        "com.deathmotion.totemguard.api.events.TotemViolationEvent",
        "com.deathmotion.totemguard.api.events.TotemGuardEvent",
        "dev.dejvokep.totemguard.api.event.TotemGuardEvent",
        "dev.dejvokep.totemguard.api.event.TotemViolationEvent",
    };

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public TotemguardHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Attempts to register a Totemguard event listener via reflection.
     * Logs a warning and returns if no known event class is found.
     */
    public void register() throws Exception {
        // Unlike the Themis and Vulcan hooks, a missing plugin does not throw here; register just
        // logs and returns.
        Class<? extends Event> eventClass = resolveEventClass();
        if (eventClass == null) {
            logger.warning(
                "Totemguard flag event class not found. Hook skipped. " +
                "Tried: " + String.join(", ", FLAG_EVENT_CANDIDATES)
            );
            return;
        }

        // The empty Listener is only the owner handle; the executor lambda does the work.
        plugin.getServer().getPluginManager().registerEvent(
            eventClass,
            new Listener() {},
            EventPriority.NORMAL,
            (listener, event) -> {
                // Failures are logged at debug only, so a reflection failure never reaches the
                // server's event dispatch.
                try {
                    handleEvent(event);
                } catch (Exception e) {
                    logger.debug("Totemguard event handler failed: " + e.getMessage());
                }
            },
            plugin
        );

        logger.info("Totemguard violation event listener registered (" + eventClass.getName() + ").");
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private void handleEvent(Event event) throws Exception {
        // Try common player accessors
        Object player = null;
        // getUser is tried only when getPlayer does not exist. If getPlayer exists but returns
        // null, getUser is never called. Other invoke failures propagate to the executor's catch.
        try {
            player = event.getClass().getMethod("getPlayer").invoke(event);
        } catch (NoSuchMethodException e1) {
            try {
                player = event.getClass().getMethod("getUser").invoke(event);
            } catch (NoSuchMethodException e2) {
                // no player accessor found
            }
        }

        // Covers both a missing accessor and an accessor that returned null.
        if (player == null) {
            logger.debug("Totemguard: no player accessor on event " + event.getClass().getName());
            return;
        }

        String uuid;
        String username;
        // A null UUID causes an NPE on toString, which drops the flag here.
        try {
            uuid = player.getClass().getMethod("getUniqueId").invoke(player).toString();
            username = (String) player.getClass().getMethod("getName").invoke(player);
        } catch (Exception e) {
            logger.debug("Totemguard: could not extract player UUID/name: " + e.getMessage());
            return;
        }

        // Argument order sets precedence: the first method that exists and returns non-null wins.
        String checkName = extractString(event, "getCheckName", "getCheck", "getType");
        // Falls back to 0.0 when no listed method returns a Number.
        double vl = extractDouble(event, "getViolations", "getVl", "getViolationLevel");
        String details = extractString(event, "getDetails", "getMessage");

        // Check name falls back to "TotemAbuse" when no accessor yields a value.
        AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
            "Totemguard",
            uuid,
            username,
            checkName != null ? checkName : "TotemAbuse",
            vl,
            false,
            details,
            System.currentTimeMillis()
        );
        queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
    }

    /** Try each candidate class name; return first that resolves and is an Event subclass. */
    private Class<? extends Event> resolveEventClass() {
        // Only ClassNotFoundException is caught. Errors such as NoClassDefFoundError propagate out
        // of register.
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

    /** Calls the first public method that returns a non-null value, converts enums to their name(). */
    private String extractString(Object obj, String... methodNames) {
        // For example, with getCheckName missing and getCheck returning an enum constant SPEED,
        // the result is "SPEED".
        for (String methodName : methodNames) {
            try {
                Object result = obj.getClass().getMethod(methodName).invoke(obj);
                if (result == null) continue;
                // unwrap enums
                try {
                    // Any public no-arg name() is used, not only an enum's. A non-String result
                    // throws ClassCastException, which falls back to toString().
                    return (String) result.getClass().getMethod("name").invoke(result);
                } catch (Exception enumFail) {
                    return result.toString();
                }
            } catch (Exception ignored) {
                // try next
            }
        }
        return null;
    }

    /** Calls the first public method that returns a Number, returns 0 on failure. */
    private double extractDouble(Object obj, String... methodNames) {
        // For example, getViolations returning Integer 5 gives 5.0. A null or non-Number result
        // moves on to the next name.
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
