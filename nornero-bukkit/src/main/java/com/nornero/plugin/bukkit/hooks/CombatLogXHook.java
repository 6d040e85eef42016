/*
 * Reports combat tag, untag and punish events to the combat-event endpoint, trying several known
 * event class names because the packages differ between CombatLogX versions. register runs the
 * candidate search once per group. The first class per group that loads and is a Bukkit Event gets
 * an executor bound to that group's action string. The executor turns each event into a loosely
 * keyed map through invokeMethod, which returns null instead of throwing, so missing getters only
 * drop keys or values.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class CombatLogXHook {

    // Known event class names across CombatLogX versions.
    // Each candidate is tried in order and the first one found is registered.
    // Format: { className, eventAction }
    private static final String[][] TAG_CANDIDATES = {
        { "combatlogx.api.event.tag.TagEvent",                      "tag" },
        { "com.SirBlobman.combatlogx.api.event.tag.TagEvent",       "tag" },
        { "com.SirBlobman.combatlogx.api.event.PlayerTagEvent",     "tag" },
        { "me.iscoot.combatlogx.api.event.PlayerTagEvent",          "tag" },
    };

    /**
     * The second column becomes handleEvent's action and the suffix of event_type, so changing it
     * changes both payload values.
     */
    private static final String[][] UNTAG_CANDIDATES = {
        { "combatlogx.api.event.untag.UntagEvent",                  "untag" },
        { "com.SirBlobman.combatlogx.api.event.untag.UntagEvent",   "untag" },
        { "com.SirBlobman.combatlogx.api.event.PlayerUntagEvent",   "untag" },
        { "me.iscoot.combatlogx.api.event.PlayerUntagEvent",        "untag" },
    };

    private static final String[][] PUNISH_CANDIDATES = {
        { "combatlogx.api.event.punish.PunishEvent",                "punish" },
        { "com.SirBlobman.combatlogx.api.event.punish.PunishEvent", "punish" },
        { "com.SirBlobman.combatlogx.api.event.PlayerPunishEvent",  "punish" },
        { "me.iscoot.combatlogx.api.event.PlayerPunishEvent",       "punish" },
    };

    private static final String ENDPOINT = "/api/v1/plugin/combat-event";

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public CombatLogXHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Tries to register tag, untag, and punish events from CombatLogX.
     * Logs a warning if no variant is found.
     */
    public void register() throws Exception {
        // The compound |= still calls tryRegisterCandidates for every group, so finding a tag
        // event does not stop untag and punish from being searched.
        boolean anyRegistered = false;

        anyRegistered |= tryRegisterCandidates(TAG_CANDIDATES);
        anyRegistered |= tryRegisterCandidates(UNTAG_CANDIDATES);
        anyRegistered |= tryRegisterCandidates(PUNISH_CANDIDATES);

        if (anyRegistered) {
            logger.info("CombatLogX event listeners registered.");
        } else {
            logger.warning("CombatLogX: no known event classes found. Hook skipped.");
        }
    }

    @SuppressWarnings("unchecked")
    private boolean tryRegisterCandidates(String[][] candidates) {
        for (String[] entry : candidates) {
            String className = entry[0];
            String action = entry[1];
            try {
                Class<?> cls = Class.forName(className);
                // A loaded class that is not a Bukkit Event is skipped like a missing one, which
                // keeps the unchecked cast below from registering a non-event type.
                if (!Event.class.isAssignableFrom(cls)) continue;

                // MONITOR runs this handler after listeners of every other priority, and its
                // errors are logged only at debug level, unlike the other hooks' warnings.
                plugin.getServer().getPluginManager().registerEvent(
                        (Class<? extends Event>) cls,
                        new Listener() {},
                        EventPriority.MONITOR,
                        (listener, event) -> {
                            try {
                                handleEvent(event, action);
                            } catch (Exception e) {
                                logger.debug("CombatLogX " + action + " handler failed: " + e.getMessage());
                            }
                        },
                        plugin
                );
                logger.debug("CombatLogX: registered " + className);
                return true;
            } catch (ClassNotFoundException ignored) {
                // Try next candidate
            } catch (Exception e) {
                // A registration error is logged and the loop moves on to the next candidate
                // rather than ending the group.
                logger.warning("CombatLogX: failed to register " + className + ": " + e.getMessage());
            }
        }
        return false;
    }

    private void handleEvent(Event event, String action) throws Exception {
        // A HashMap accepts null values, which several keys can hold, e.g. player_uuid when
        // getUniqueId fails.
        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type", "plugin.combat_" + action);   // plugin.combat_tag / combat_untag / combat_punish
        payload.put("action", action);
        payload.put("timestamp", System.currentTimeMillis());

        // Extract player information (common to all event types)
        Object player = invokeMethod(event, "getPlayer");
        // Without a resolvable player the payload has no player keys at all; the username is
        // whatever getName returns, not converted to a String.
        if (player != null) {
            payload.put("player_uuid", invokeMethod(player, "getUniqueId") != null ?
                    invokeMethod(player, "getUniqueId").toString() : null);
            payload.put("player_username", invokeMethod(player, "getName"));
        }

        // For tag events, extract the enemy/opponent
        if ("tag".equals(action)) {
            // getOpponent is asked only when getEnemy is missing or returns null, and the enemy
            // keys are added only when one of them yields an object.
            Object enemy = invokeMethod(event, "getEnemy");
            if (enemy == null) {
                enemy = invokeMethod(event, "getOpponent");
            }
            if (enemy != null) {
                Object enemyUuid = invokeMethod(enemy, "getUniqueId");
                payload.put("enemy_uuid", enemyUuid != null ? enemyUuid.toString() : null);
                Object enemyName = invokeMethod(enemy, "getName");
                payload.put("enemy_name", enemyName);
            }
        }

        // For punish events, extract punishment info if available
        if ("punish".equals(action)) {
            // getPunishmentType is the fallback when getReason yields null; the found value is
            // sent as its toString, and the key holds null when neither works.
            Object reason = invokeMethod(event, "getReason");
            if (reason == null) {
                reason = invokeMethod(event, "getPunishmentType");
            }
            payload.put("punishment_reason", reason != null ? reason.toString() : null);
        }

        // invokeMethod swallows every reflection error, so missing getters never stop the payload
        // from being enqueued.
        queue.enqueue(ENDPOINT, payload);
    }

    /**
     * Calls a public no-argument method by name; a null target, missing method or exception thrown
     * by the method all yield null, so callers cannot tell a null result from a failure.
     */
    private Object invokeMethod(Object obj, String methodName) {
        try {
            return obj.getClass().getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
