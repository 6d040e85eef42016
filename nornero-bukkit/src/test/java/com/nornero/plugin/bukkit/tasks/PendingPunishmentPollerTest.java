/*
 * Calls the poller's private helpers by reflection on one shared poller built with null
 * collaborators. The helpers are reason sanitizing, duration formatting and the vanilla command
 * builder used when no punishment plugin is found.
 */
package com.nornero.plugin.bukkit.tasks;

import com.nornero.plugin.bukkit.BukkitPluginLogger;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules a dashboard punishment's console command is built by. */
class PendingPunishmentPollerTest {

    private static final PendingPunishmentPoller POLLER =
            new PendingPunishmentPoller(null, null, new BukkitPluginLogger(Logger.getLogger("test"), false));

    private static String call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // formatDuration takes a boxed Long so that a null expiry can be passed; every other
        // helper takes only Strings.
        for (int i = 0; i < args.length; i++) types[i] = method.equals("formatDuration") ? Long.class : String.class;
        Method m = PendingPunishmentPoller.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return (String) m.invoke(POLLER, args);
    }

    @Test
    void reasonsLoseCommandCharactersAndExtraSpaceAndAreCappedAt256() throws Exception {
        assertEquals("Hacking op me", call("sanitizeReason", "Hacking; /op me"));
        assertEquals("a b c", call("sanitizeReason", "  a \n\r b\t\tc "));
        // The quotes, ampersand and backticks are removed, and the spaces left around them
        // collapse to one.
        assertEquals("say hi run", call("sanitizeReason", "say \"hi\" & `run`"));
        assertEquals("x".repeat(256), call("sanitizeReason", "x".repeat(300)));
        // A null reason, a blank one, or one made only of removed characters all fall back to the
        // default text.
        for (String empty : new String[] {null, "   ", ";/\"'`|&$(){}[]<>\\"}) {
            assertEquals("Issued from dashboard", call("sanitizeReason", empty));
        }
    }

    @Test
    void durationsAreTheTimeLeftInTheLargestWholeUnit() throws Exception {
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        assertEquals("30d", call("formatDuration", (Long) null));
        // An expiry already in the past still gives 1m. Partial units round down, so 119 minutes
        // give 1h and 47 hours give 1d, and no expiry at all gives 30d.
        assertEquals("1m", call("formatDuration", now - 1000L));
        assertEquals("45m", call("formatDuration", now + 45 * minute + 30_000L));
        assertEquals("1h", call("formatDuration", now + 119 * minute));
        assertEquals("23h", call("formatDuration", now + 23 * 60 * minute + 30_000L));
        assertEquals("1d", call("formatDuration", now + 47 * 60 * minute));
    }

    @Test
    void withoutAPunishmentPluginTypesMapToVanillaCommands() throws Exception {
        assertEquals("ban Steve Grief", call("buildVanilla", "ban", "Steve", "Grief", "1h"));
        // Vanilla has no temporary ban, so tempban becomes a permanent ban and the 1h duration is
        // dropped; the mute types have no vanilla command at all.
        assertEquals("ban Steve Grief", call("buildVanilla", "tempban", "Steve", "Grief", "1h"));
        assertEquals("kick Steve Grief", call("buildVanilla", "kick", "Steve", "Grief", "1h"));
        assertEquals("kick Steve [Warning] Grief", call("buildVanilla", "warn", "Steve", "Grief", "1h"));
        for (String skipped : new String[] {"mute", "tempmute", "note"}) {
            assertNull(call("buildVanilla", skipped, "Steve", "Grief", "1h"));
        }
    }
}
