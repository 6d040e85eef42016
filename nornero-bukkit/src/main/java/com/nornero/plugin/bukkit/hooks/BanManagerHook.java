/*
 * Forwards BanManager ban, mute, kick and warn events to the API queue as punishment payloads
 * through reflection. register tries each of four event classes independently. tryRegister
 * attaches an executor that passes the event and a fixed type string to handleEvent, which reads
 * target, actor, reason and expiry and enqueues the payload. No failure escapes register: missing
 * classes are logged at debug level and other errors as warnings.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.PunishmentPayload;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class BanManagerHook {

    private static final String BASE_PACKAGE =
            "me.confuser.banmanager.bukkit.api";

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public BanManagerHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Attempts to register listeners for each known BanManager event.
     * Skips any event class that cannot be found.
     */
    public void register() {
        // The type string given here is sent for every event of that class, so this hook never
        // produces tempban or tempmute.
        tryRegister(BASE_PACKAGE + ".BmPlayerBanEvent",  "ban");
        tryRegister(BASE_PACKAGE + ".BmPlayerMuteEvent", "mute");
        tryRegister(BASE_PACKAGE + ".BmPlayerKickEvent", "kick");
        tryRegister(BASE_PACKAGE + ".BmPlayerWarnEvent", "warn");
    }

    @SuppressWarnings("unchecked")
    private void tryRegister(String className, String type) {
        // Every exception is caught per call, so a failure for one class does not stop the others
        // from being registered.
        try {
            Class<?> eventClass = Class.forName(className);

            plugin.getServer().getPluginManager().registerEvent(
                (Class<? extends Event>) eventClass,
                new Listener() {},
                EventPriority.NORMAL,
                (listener, event) -> {
                    // A failure while reading an event is logged as a warning naming the type, and
                    // that event is not sent.
                    try {
                        handleEvent(event, type);
                    } catch (Exception e) {
                        logger.warning("BanManager " + type + " handler failed: " + e.getMessage());
                    }
                },
                plugin
            );
            logger.debug("BanManager hook registered for " + className);
        } catch (ClassNotFoundException e) {
            logger.debug("BanManager class not found, skipping: " + className);
        } catch (Exception e) {
            logger.warning("BanManager hook failed for " + className + ": " + e.getMessage());
        }
    }

    private void handleEvent(Event event, String type) throws Exception {
        // getPlayer is required and a missing method drops the event; a null result instead leaves
        // the target UUID and name null, while a null getUuid result throws.
        Object target = event.getClass().getMethod("getPlayer").invoke(event);

        String targetUuid  = target != null ? target.getClass().getMethod("getUuid").invoke(target).toString() : null;
        String targetName  = target != null ? (String) target.getClass().getMethod("getName").invoke(target)     : null;

        // The actor is optional: a missing getActor leaves both staff fields null.
        Object actor = null;
        try { actor = event.getClass().getMethod("getActor").invoke(event); }
        catch (NoSuchMethodException ignored) {}

        String staffUuid     = null;
        String staffUsername = null;
        if (actor != null) {
            // Any failure here is swallowed; if getUuid succeeds but getName fails, the UUID is
            // kept with a null name.
            try {
                staffUuid     = actor.getClass().getMethod("getUuid").invoke(actor).toString();
                staffUsername = (String) actor.getClass().getMethod("getName").invoke(actor);
            } catch (Exception ignored) {}
        }

        String reason = null;
        try { reason = (String) event.getClass().getMethod("getReason").invoke(event); }
        catch (NoSuchMethodException ignored) {}

        // The issue time is taken when the event is handled, not read from the event.
        long issuedAt = System.currentTimeMillis();

        Long expiresAt = null;
        try {
            // An expiry of 0, a null value or a missing getExpires all send no expiry; a
            // non-Number value throws and drops the event.
            Object expires = event.getClass().getMethod("getExpires").invoke(event);
            if (expires != null) {
                long ts = ((Number) expires).longValue();
                expiresAt = ts == 0L ? null : Long.valueOf(ts);
            }
        } catch (NoSuchMethodException ignored) {}

        PunishmentPayload payload = new PunishmentPayload(
            null,
            "banmanager",
            type,
            targetUuid,
            targetName,
            staffUuid,
            staffUsername,
            reason,
            issuedAt,
            expiresAt,
            null
        );

        queue.enqueue("/api/v1/plugin/punishments", payload);
    }
}
