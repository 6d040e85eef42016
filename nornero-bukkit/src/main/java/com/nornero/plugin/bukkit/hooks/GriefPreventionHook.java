/*
 * Forwards GriefPrevention claim activity to the API queue without a compile-time dependency on
 * GriefPrevention. register() looks up each event class by name and attaches a MONITOR-priority
 * executor for it. From then on, every access to events, claims and players goes through
 * invokeMethod. Create, delete and resize events become payloads for the lifecycle endpoint.
 * Permission-check events that carry a denial message go to the denied endpoint after a per-player
 * cooldown. Both handlers fill claim fields through extractClaimData on the same map before
 * enqueueing it.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.util.CooldownManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hooks into GriefPrevention for claim lifecycle events and denial tracking.
 *
 * Claim lifecycle: listens for ClaimCreatedEvent, ClaimDeletedEvent, ClaimResizedEvent.
 * Claim denial: listens for ClaimPermissionCheckEvent.
 *
 * All classes are loaded via reflection — safe to compile with zero GP libraries.
 */
public class GriefPreventionHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    /**
     * These relative API paths are passed to queue.enqueue, with lifecycle payloads and denial
     * payloads going to separate endpoints.
     */
    private static final String LIFECYCLE_ENDPOINT = "/api/v1/plugin/claim-event";
    private static final String DENIED_ENDPOINT    = "/api/v1/plugin/claim-denied";

    // 1 second cooldown per player
    private static final long DENIED_COOLDOWN_MS = 1_000L;

    /** Tracks last ClaimPermissionCheckEvent time per player UUID. */
    private final CooldownManager deniedCooldown;

    /**
     * Only stores collaborators and builds the cooldown; no listener is attached until register()
     * is called.
     */
    public GriefPreventionHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin        = plugin;
        this.queue         = queue;
        this.logger        = logger;
        // The cooldown window is fixed for the life of this instance, so every denial check shares
        // the one DENIED_COOLDOWN_MS setting.
        this.deniedCooldown = new CooldownManager(DENIED_COOLDOWN_MS);
    }

    /**
     * All four attempts run regardless of earlier results, because |= always evaluates its right
     * side. The boolean only decides whether the summary line is logged. Each try method catches
     * Exception itself, so a missing or broken event class does not stop the others.
     */
    public void register() throws Exception {
        boolean anyRegistered = false;
        anyRegistered |= tryRegisterLifecycle("me.ryanhamshire.GriefPrevention.events.ClaimCreatedEvent",  "create");
        anyRegistered |= tryRegisterLifecycle("me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent",  "delete");
        anyRegistered |= tryRegisterLifecycle("me.ryanhamshire.GriefPrevention.events.ClaimResizedEvent",  "resize");
        anyRegistered |= tryRegisterPermissionCheck();
        if (anyRegistered) logger.info("GriefPrevention claim event listeners registered.");
    }

    // -------------------------------------------------------------------------
    // Lifecycle events (create / delete / resize)
    // -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private boolean tryRegisterLifecycle(String className, String action) {
        try {
            Class<?> cls = Class.forName(className);
            // A class that exists but is not a Bukkit Event is skipped with no log line, since
            // registerEvent accepts only Event subclasses.
            if (!Event.class.isAssignableFrom(cls)) return false;

            Class<? extends Event> eventClass = (Class<? extends Event>) cls;
            // The event type is only known at runtime, so an empty Listener plus an executor
            // lambda stands in for an annotated handler. MONITOR priority runs after other
            // priorities, so GriefPrevention has already finished with the event; one that another
            // plugin cancelled is not reported.
            plugin.getServer().getPluginManager().registerEvent(
                eventClass, new Listener() {},
                EventPriority.MONITOR,
                (listener, event) -> {
                    // Handler failures are logged at debug level only, so a reflective mismatch on
                    // one event does not stop later events from being handled.
                    try { handleLifecycleEvent(event, action); }
                    catch (Exception e) { logger.debug("GriefPrevention " + action + " event handler failed: " + e.getMessage()); }
                },
                plugin,
                true
            );
            logger.debug("GriefPrevention: registered listener for " + className);
            return true;
        } catch (ClassNotFoundException e) {
            // A missing class means the installed GriefPrevention lacks this event type, so it is
            // reported at debug level rather than as a warning.
            logger.debug("GriefPrevention: class not found: " + className);
            return false;
        } catch (Exception e) {
            logger.warning("GriefPrevention: failed to register " + className + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The action is joined into event_type, so "resize" gives "plugin.claim_resize". The timestamp
     * is the handling time in epoch milliseconds, not a value read from the event.
     */
    private void handleLifecycleEvent(Event event, String action) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type", "plugin.claim_" + action);
        payload.put("action",     action);
        payload.put("timestamp",  System.currentTimeMillis());

        // An event without getClaim or getPlayer makes invokeMethod return null, and the matching
        // keys are then left out of the payload.
        Object claim = invokeMethod(event, "getClaim");
        if (claim != null) extractClaimData(claim, payload);

        Object player = invokeMethod(event, "getPlayer");
        if (player != null) {
            // If getUniqueId fails, player_uuid is present but null. When there is no player at
            // all, both player keys are absent.
            payload.put("player_uuid",     invokeMethod(player, "getUniqueId") != null ? invokeMethod(player, "getUniqueId").toString() : null);
            payload.put("player_username", invokeMethod(player, "getName"));
        }

        queue.enqueue(LIFECYCLE_ENDPOINT, payload);
    }

    // -------------------------------------------------------------------------
    // ClaimPermissionCheckEvent
    // -------------------------------------------------------------------------

    private boolean tryRegisterPermissionCheck() {
        String className = "me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent";
        try {
            Class<?> cls = Class.forName(className);
            if (!Event.class.isAssignableFrom(cls)) return false;

            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) cls;
            // This five-argument overload has no ignoreCancelled flag, so unlike the lifecycle
            // listeners, this executor also runs for cancelled permission checks.
            plugin.getServer().getPluginManager().registerEvent(
                eventClass, new Listener() {},
                EventPriority.MONITOR,
                (listener, event) -> {
                    try { handlePermissionCheckEvent(event); }
                    catch (Exception e) { logger.debug("GriefPrevention permission-check handler failed: " + e.getMessage()); }
                },
                plugin
            );
            logger.debug("GriefPrevention: registered ClaimPermissionCheckEvent listener.");
            return true;
        } catch (ClassNotFoundException e) {
            logger.debug("GriefPrevention: ClaimPermissionCheckEvent not found.");
            return false;
        } catch (Exception e) {
            logger.warning("GriefPrevention: failed to register ClaimPermissionCheckEvent: " + e.getMessage());
            return false;
        }
    }

    private void handlePermissionCheckEvent(Event event) throws Exception {
        // A non-null message signals a denial
        Object message = invokeMethod(event, "getMessage");
        if (message == null) return; // Allowed — skip

        // Per-player cooldown (1 s)
        Object subject = invokeMethod(event, "getCheckedSubject");
        if (subject != null) {
            Object uuidObj = invokeMethod(subject, "getUniqueId");
            // Only subjects whose getUniqueId returns a UUID are rate-limited, and any other
            // subject has every denial reported. The cooldown check comes before recordUse, so a
            // denial that is on cooldown sends nothing and does not refresh the recorded time.
            if (uuidObj instanceof UUID playerUuid) {
                if (deniedCooldown.isOnCooldown(playerUuid)) return;
                deniedCooldown.recordUse(playerUuid);
            }
        }

        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type",    "plugin.claim_denied");
        // message is known to be non-null here; the reason is whatever its toString returns.
        payload.put("denial_reason", message.toString());
        payload.put("timestamp",     System.currentTimeMillis());

        // Who was denied
        if (subject != null) {
            payload.put("player_uuid",     invokeMethod(subject, "getUniqueId") != null
                ? invokeMethod(subject, "getUniqueId").toString() : null);
            payload.put("player_username", invokeMethod(subject, "getName"));
        }

        // Which claim
        Object claim = invokeMethod(event, "getClaim");
        if (claim != null) extractClaimData(claim, payload);

        queue.enqueue(DENIED_ENDPOINT, payload);
    }

    // -------------------------------------------------------------------------
    // Shared helpers
    // -------------------------------------------------------------------------

    private void extractClaimData(Object claim, Map<String, Object> payload) {
        try {
            // All claim reads share one try. A failure part-way, such as a getWorld result that is
            // not a World, keeps the keys already written and skips the rest, including claim_id.
            Object ownerUuid = invokeMethod(claim, "getOwnerUUID");
            payload.put("claim_owner_uuid", ownerUuid != null ? ownerUuid.toString() : null);

            // Coordinates come from the lesser boundary corner only, so claim_x, claim_y and
            // claim_z locate one corner of the claim, not its extent.
            Object corner = invokeMethod(claim, "getLesserBoundaryCorner");
            if (corner != null) {
                payload.put("claim_world", invokeMethod(corner, "getWorld") != null
                    ? ((World) invokeMethod(corner, "getWorld")).getName() : null);
                payload.put("claim_x", invokeMethod(corner, "getBlockX"));
                payload.put("claim_y", invokeMethod(corner, "getBlockY"));
                payload.put("claim_z", invokeMethod(corner, "getBlockZ"));
            }

            Object claimId = invokeMethod(claim, "getID");
            payload.put("claim_id", claimId != null ? claimId.toString() : null);
        } catch (Exception e) {
            logger.debug("GriefPrevention: could not extract claim data: " + e.getMessage());
        }
    }

    /**
     * Calls a public no-argument method by name, including inherited ones found by getMethod.
     * Every failure collapses to null: a null target, no such method, or an exception thrown
     * inside the method. Callers therefore cannot tell an absent method from one that returned
     * null.
     */
    private Object invokeMethod(Object obj, String methodName) {
        try {
            return obj.getClass().getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
