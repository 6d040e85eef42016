/*
 * Checks private mapping methods through reflection. It covers how AdvancedBan and LiteBans
 * entries become dashboard types, and how the poller turns dashboard types into each punishment
 * plugin's console command. The hooks and the poller are built with null collaborators; the test
 * relies on the mapping methods not touching them.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.bukkit.BukkitPluginLogger;
import com.nornero.plugin.bukkit.tasks.PendingPunishmentPoller;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

import litebans.api.Entry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules punishment types are mapped by: from the punishment plugins, and to their commands. */
class PunishmentMappingTest {

    /**
     * Finds the method by the runtime classes of the arguments, so a method with a supertype or
     * primitive parameter would not be found. Passing a Class calls a static method with a null
     * receiver.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
        Class<?> owner = target instanceof Class<?> c ? c : target.getClass();
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class<?> ? null : target, args);
    }

    @Test
    void advancedBanTypesMapToTheDashboardsAndOthersPassLowercased() throws Exception {
        // TEMP_BAN and TEMP_MUTE lose their underscore and WARNING becomes warn, while IP_BAN is
        // only lowercased to ip_ban.
        Map<String, String> expected = Map.of("BAN", "ban", "TEMP_BAN", "tempban", "MUTE", "mute",
                "TEMP_MUTE", "tempmute", "KICK", "kick", "WARNING", "warn", "IP_BAN", "ip_ban");
        for (var type : expected.entrySet()) {
            assertEquals(type.getValue(), call(AdvancedBanHook.class, "mapType", type.getKey()));
        }
    }

    @Test
    void liteBansBansAndMutesSplitByPermanenceAndOtherEntriesAreSkipped() throws Exception {
        LiteBansHook hook = new LiteBansHook(null, null, null, null, uuid -> null);
        // Each row holds the type, the last Entry argument and the expected result. With -1, ban
        // and mute stay permanent; with another value such as 5 they become temporary. Kick and
        // warning come out the same either way.
        String[][] cases = {{"ban", "-1", "ban"}, {"ban", "5", "tempban"}, {"mute", "-1", "mute"},
                {"mute", "5", "tempmute"}, {"kick", "-1", "kick"}, {"warning", "-1", "warn"}};
        for (String[] c : cases) {
            Entry entry = new Entry(1, c[0], null, null, null, null, 0, Long.parseLong(c[1]));
            assertEquals(c[2], call(hook, "resolveType", entry));
        }
        // A note has no dashboard type, and null marks an entry to be skipped.
        assertNull(call(hook, "resolveType", new Entry(1, "note", null, null, null, null, 0, -1)));
    }

    @Test
    void dashboardPunishmentsBecomeTheDetectedPluginsCommands() throws Exception {
        PendingPunishmentPoller poller =
                new PendingPunishmentPoller(null, null, new BukkitPluginLogger(Logger.getLogger("test"), false));
        String[] types = {"ban", "tempban", "mute", "tempmute", "kick", "warn"};
        // Each value lists the commands for the six types in order, joined by |. AdvancedBan kicks
        // with the plain kick command, and Essentials warns with a plain kick prefixed by
        // [Warning].
        Map<String, String> expected = Map.of(
                "buildLiteBans", "litebans:ban S R|litebans:tempban S 1h R|litebans:mute S R|litebans:tempmute S 1h R|litebans:kick S R|litebans:warn S R",
                "buildAdvancedBan", "advancedban:ban S R|advancedban:tempban S 1h R|advancedban:mute S R|advancedban:tempmute S 1h R|kick S R|advancedban:warn S R",
                "buildBanManager", "banmanager:ban S R|banmanager:tempban S 1h R|banmanager:mute S R|banmanager:tempmute S 1h R|banmanager:kick S R|banmanager:warn S R",
                "buildEssentials", "essentials:ban S R|essentials:tempban S 1h R|essentials:mute S R|essentials:tempmute S 1h R|essentials:kick S R|kick S [Warning] R");
        for (var builder : expected.entrySet()) {
            String[] commands = builder.getValue().split("\\|");
            for (int i = 0; i < types.length; i++) {
                assertEquals(commands[i], call(poller, builder.getKey(), types[i], "S", "R", "1h"));
            }
            // Each builder returns null for a type it has no command for, such as note.
            assertNull(call(poller, builder.getKey(), "note", "S", "R", "1h"));
        }
    }
}
