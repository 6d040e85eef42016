/*
 * Drives the AFK listener with events built around a proxied player, using a clock read from a
 * mutable field so that time moves only when the test advances now. The single test walks one
 * player through joining, going idle, three kinds of activity and quitting.
 */
package com.nornero.plugin.bukkit.listeners;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The AFK rule behind the heartbeat's AFK list. */
class AfkListenerTest {

    private long now = 1_000_000L;
    /**
     * The supplier reads the field on each call, so the listener sees every later change to now.
     */
    private final AfkListener afk = new AfkListener(() -> now);

    @Test
    void fiveIdleMinutesMakeAfkAnyActivityEndsItAndQuittingForgets() {
        UUID id = UUID.randomUUID();
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? id : null);
        afk.onJoin(new PlayerJoinEvent(player));
        // One millisecond short of five minutes the player is still active; at exactly five
        // minutes AFK begins, and the duration counts from the last activity.
        now += 5 * 60_000L - 1;
        assertFalse(afk.isAfk(id));
        now += 1;
        assertTrue(afk.isAfk(id));
        assertEquals(5 * 60_000L, afk.getAfkDuration(id));

        afk.onMove(new PlayerMoveEvent(player));
        assertFalse(afk.isAfk(id));
        now += 5 * 60_000L;
        afk.onChat(new AsyncPlayerChatEvent(true, player, "back"));
        assertFalse(afk.isAfk(id));
        now += 5 * 60_000L;
        afk.onCommand(new PlayerCommandPreprocessEvent(player, "/spawn"));
        assertFalse(afk.isAfk(id));

        now += 5 * 60_000L;
        afk.onQuit(new PlayerQuitEvent(player));
        assertFalse(afk.isAfk(id));
        assertEquals(0L, afk.getAfkDuration(id));
    }
}
