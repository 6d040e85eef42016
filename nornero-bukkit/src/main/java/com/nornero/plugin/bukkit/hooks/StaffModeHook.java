/*
 * Listens for staff-mode enter, exit and freeze events from whichever supported staff plugin is
 * loaded, and queues one payload per event for the staffmode-event endpoint. No plugin classes are
 * referenced directly: event classes are loaded by name at run time, and every getter is called by
 * reflection. register runs tryRegisterCandidates once for each of the three candidate tables.
 * Each table registers a MONITOR listener for at most one class, the first that loads as a Bukkit
 * Event. That listener hands each event to handleEvent, which builds a map through invokeMethod
 * and passes it to the shared ApiQueue.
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

/**
 * StaffMode event capture.
 *
 * Handles: StaffPlus, StaffModePlus, StaffMode plugins.
 *
 * Checks for: enter/exit staff mode, freeze.
 * Posts to: /api/v1/plugin/staffmode-event
 *
 * Note: All access via reflection — no compile dependency on any StaffMode plugin.
 */
public class StaffModeHook {

    private static final String ENDPOINT = "/api/v1/plugin/staffmode-event";

    // StaffPlus enter/exit event class names
    private static final String[][] ENTER_CANDIDATES = {
        {"me.josvth.staffplus.events.StaffModeEnterEvent", "StaffPlus"},
        {"net.shortninja.staffplus.events.StaffModeEnterEvent", "StaffPlus"},
        {"com.shortninja.staffplusplus.events.StaffModeEnterEvent", "StaffPlus"},
        {"nl.dtl.staffmodeplus.events.PlayerEnterStaffModeEvent", "StaffModePlus"},
        {"me.kqlqk.staffmode.events.PlayerEnterStaffModeEvent", "StaffMode"},
    };

    /**
     * Each row is {fully-qualified event class, source label}, and row order matters because
     * tryRegisterCandidates stops at the first row that registers.
     */
    private static final String[][] EXIT_CANDIDATES = {
        {"me.josvth.staffplus.events.StaffModeExitEvent", "StaffPlus"},
        {"net.shortninja.staffplus.events.StaffModeExitEvent", "StaffPlus"},
        {"com.shortninja.staffplusplus.events.StaffModeExitEvent", "StaffPlus"},
        {"nl.dtl.staffmodeplus.events.PlayerExitStaffModeEvent", "StaffModePlus"},
        {"me.kqlqk.staffmode.events.PlayerExitStaffModeEvent", "StaffMode"},
    };

    // Freeze event class names
    private static final String[][] FREEZE_CANDIDATES = {
        {"me.josvth.staffplus.events.FreezeEvent", "StaffPlus"},
        {"net.shortninja.staffplus.events.FreezeEvent", "StaffPlus"},
        {"com.shortninja.staffplusplus.events.FreezePlayerEvent", "StaffPlus"},
        {"nl.dtl.staffmodeplus.events.FreezePlayerEvent", "StaffModePlus"},
        {"me.kqlqk.staffmode.events.FreezePlayerEvent", "StaffMode"},
    };

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public StaffModeHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * The non-short-circuit |= runs all three tables even after one succeeds, so a missing freeze
     * event does not stop enter/exit from registering.
     */
    public void register() throws Exception {
        boolean anyRegistered = false;
        anyRegistered |= tryRegisterCandidates(ENTER_CANDIDATES, "enter");
        anyRegistered |= tryRegisterCandidates(EXIT_CANDIDATES, "exit");
        anyRegistered |= tryRegisterCandidates(FREEZE_CANDIDATES, "freeze");

        if (!anyRegistered) {
            logger.warning("StaffMode: no known event classes found. Hook skipped. " +
                "Supported plugins: StaffPlus, StaffModePlus, StaffMode.");
        } else {
            logger.info("StaffMode event listeners registered.");
        }
    }

    /**
     * Returns true as soon as one row registers, so later rows in the table are never tried. It
     * returns false when no class loads or every load or registration fails.
     */
    private boolean tryRegisterCandidates(String[][] candidates, String action) {
        for (String[] entry : candidates) {
            String className = entry[0];
            String source = entry[1];
            try {
                Class<?> clazz = Class.forName(className);
                // A class that loads but is not a Bukkit Event is skipped, because registerEvent
                // accepts only Event subtypes.
                if (!Event.class.isAssignableFrom(clazz)) continue;
                @SuppressWarnings("unchecked")
                Class<? extends Event> eventClass = (Class<? extends Event>) clazz;
                // The empty Listener only serves as the registration owner, and the lambda
                // executor does the work. Handler exceptions are caught and logged at debug level,
                // so a failing event never propagates into the event dispatch.
                plugin.getServer().getPluginManager().registerEvent(
                    eventClass,
                    new Listener() {},
                    EventPriority.MONITOR,
                    (listener, event) -> {
                        try {
                            handleEvent(event, action, source);
                        } catch (Exception e) {
                            logger.debug("StaffMode " + action + " handler failed: " + e.getMessage());
                        }
                    },
                    plugin
                );
                logger.debug("StaffMode: registered " + className);
                return true;
            } catch (ClassNotFoundException e) {
                // Not this plugin
            } catch (Exception e) {
                // Any other failure is logged, and the loop moves on to the next candidate row.
                logger.warning("StaffMode: failed to register " + className + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Builds a flat map in which event_type joins the action, e.g. "freeze" gives
     * "plugin.staffmode_freeze". Player or target keys are added only when an accessor returns an
     * object. player_uuid can be null if getUniqueId yields nothing.
     */
    private void handleEvent(Event event, String action, String source) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type", "plugin.staffmode_" + action);
        payload.put("action", action);
        payload.put("source_plugin", source);
        payload.put("timestamp", System.currentTimeMillis());

        // Most StaffMode events have getPlayer() or getStaff()
        Object player = invokeMethod(event, "getPlayer");
        // invokeMethod returns null for a missing method, a thrown error or a null result, so
        // getStaff is tried in any of those cases.
        if (player == null) player = invokeMethod(event, "getStaff");
        if (player != null) {
            payload.put("player_uuid", invokeMethod(player, "getUniqueId") != null
                ? invokeMethod(player, "getUniqueId").toString() : null);
            payload.put("player_username", invokeMethod(player, "getName"));
        }

        // For freeze events, get the target
        if ("freeze".equals(action)) {
            // Only freeze events are asked for a target; enter and exit payloads carry the acting
            // player alone.
            Object target = invokeMethod(event, "getTarget");
            if (target != null) {
                payload.put("target_uuid", invokeMethod(target, "getUniqueId") != null
                    ? invokeMethod(target, "getUniqueId").toString() : null);
                payload.put("target_username", invokeMethod(target, "getName"));
            }
        }

        queue.enqueue(ENDPOINT, payload);
    }

    /**
     * getMethod with no parameter types finds only public no-argument methods. Any exception,
     * including a null obj, becomes a null return.
     */
    private Object invokeMethod(Object obj, String methodName) {
        try {
            return obj.getClass().getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
