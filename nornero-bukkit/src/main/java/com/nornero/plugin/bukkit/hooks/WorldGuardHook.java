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
 * Sends players entering and leaving WorldGuard regions as generic maps to one endpoint. WorldGuard
 * itself fires no such events; the add-ons that do are found by class name, through reflection.
 */
public class WorldGuardHook {

    // Known region event class names, tried in order; the first one found per action is registered.
    private static final String[] ENTER_CANDIDATES = {
        "net.raidstone.wgevents.events.RegionEnteredEvent",
        "com.mewin.WGRegionEvents.events.RegionEnterEvent",
    };

    private static final String[] LEAVE_CANDIDATES = {
        "net.raidstone.wgevents.events.RegionLeftEvent",
        "com.mewin.WGRegionEvents.events.RegionLeaveEvent",
    };

    private static final String ENDPOINT = "/api/v1/plugin/region-event";

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public WorldGuardHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Tries to register the enter and leave events. Logs a warning if no variant is found.
     */
    public void register() throws Exception {
        boolean anyRegistered = false;
        // The non-short-circuit |= makes sure both actions are tried.
        anyRegistered |= tryRegisterCandidates(ENTER_CANDIDATES, "enter");
        anyRegistered |= tryRegisterCandidates(LEAVE_CANDIDATES, "leave");

        if (anyRegistered) {
            logger.info("WorldGuard region event listeners registered.");
        } else {
            logger.warning("WorldGuard: no known region event classes found. Hook skipped.");
        }
    }

    @SuppressWarnings("unchecked")
    private boolean tryRegisterCandidates(String[] candidates, String action) {
        for (String className : candidates) {
            try {
                Class<?> cls = Class.forName(className);
                if (!Event.class.isAssignableFrom(cls)) continue;

                // MONITOR priority, so the region plugin has finished with the event.
                plugin.getServer().getPluginManager().registerEvent(
                        (Class<? extends Event>) cls,
                        new Listener() {},
                        EventPriority.MONITOR,
                        (listener, event) -> {
                            try {
                                handleEvent(event, action);
                            } catch (Exception e) {
                                logger.debug("WorldGuard " + action + " handler failed: " + e.getMessage());
                            }
                        },
                        plugin
                );
                logger.debug("WorldGuard: registered " + className);
                return true;
            } catch (ClassNotFoundException ignored) {
                // Try next candidate
            } catch (Exception e) {
                logger.warning("WorldGuard: failed to register " + className + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * The region id is read from getRegionName, else from getRegion().getId(); the world is the
     * player's. Values that cannot be read are sent as null.
     */
    private void handleEvent(Event event, String action) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        payload.put("event_type", "plugin.region_" + action);   // plugin.region_enter / region_leave
        payload.put("action", action);
        payload.put("timestamp", System.currentTimeMillis());

        Object player = invokeMethod(event, "getPlayer");
        if (player != null) {
            Object uuid = invokeMethod(player, "getUniqueId");
            payload.put("player_uuid", uuid != null ? uuid.toString() : null);
            payload.put("player_username", invokeMethod(player, "getName"));
        }

        Object regionId = invokeMethod(event, "getRegionName");
        if (regionId == null) regionId = invokeMethod(invokeMethod(event, "getRegion"), "getId");
        payload.put("region_id", regionId != null ? regionId.toString() : null);
        payload.put("world", invokeMethod(invokeMethod(player, "getWorld"), "getName"));

        queue.enqueue(ENDPOINT, payload);
    }

    /**
     * Any failure returns null, including a null obj or a missing method.
     */
    private Object invokeMethod(Object obj, String methodName) {
        try {
            return obj.getClass().getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
