/*
 * Builds a minimal plugin by hand: a PluginManager, a proxied Server whose only non-null answer is
 * that manager, and an anonymous JavaPlugin whose private server field is set by reflection. The
 * WorldGuard hook is registered against that plugin with a queue that records each endpoint and
 * payload instead of sending them. Both region event classes are then fired to see which one the
 * hook listened to.
 */
package com.nornero.plugin.bukkit.hooks;

import com.mewin.WGRegionEvents.events.RegionEnterEvent;
import com.nornero.plugin.bukkit.BukkitPluginLogger;
import com.nornero.plugin.core.api.ApiQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.raidstone.wgevents.events.RegionEnteredEvent;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rule the reflective hooks rest on: per action, only the first candidate class found is listened to. */
class HookCandidatesTest {

    @Test
    void whenTwoCandidatesExistOnlyTheFirstIsRegistered() throws Exception {
        PluginManager manager = new PluginManager(null, true);
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getPluginManager") ? manager : null);
        JavaPlugin plugin = new JavaPlugin() { };
        Field field = JavaPlugin.class.getDeclaredField("server");
        field.setAccessible(true);
        field.set(plugin, server);
        plugin.setEnabled(true);
        List<String> sent = new ArrayList<>();
        ApiQueue queue = new ApiQueue(null, null, null, null) {
            @Override
            public void enqueue(String endpoint, Object payload) {
                sent.add(endpoint + " " + payload);
            }
        };
        new WorldGuardHook(plugin, queue, new BukkitPluginLogger(Logger.getLogger("test"), false)).register();

        // RegionEnterEvent is on the classpath too, yet nothing is sent for it, so the hook took
        // RegionEnteredEvent as its single candidate.
        manager.callEvent(new RegionEnterEvent());
        assertEquals(List.of(), sent);
        manager.callEvent(new RegionEnteredEvent(null, "spawn"));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("/api/v1/plugin/region-event "), sent.get(0));
        assertTrue(sent.get(0).contains("region_id=spawn"), sent.get(0));
    }
}
