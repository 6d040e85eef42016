package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static com.nornero.plugin.bukkit.BukkitServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The anti-cheat hooks on one server with the nine anti-cheat stand-ins: a flag typed at each one's
 * console command reaches /anticheat-flags through its hook as NorneRoPlugin registers it.
 */
class AntiCheatIT {

    private static final String FLAGS = "/api/v1/plugin/anticheat-flags";

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        dashboard = new RecordingDashboard();
        Path dir = BukkitServer.folder("GrimAC", "Vulcan", "Matrix", "AAC", "Intave", "Polar", "Themis",
                "WeGuardian", "Totemguard");
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
        host = BukkitServer.start(dir);
        host.send("join Steve");
    }

    /** Stopping disables NorneRo before GrimAC, which it loads after: its Grim listener is gone by then. */
    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.await("[GrimAC] 0 listener method(s) left on the event bus");
        host.close();
        dashboard.close();
    }

    /** Types the command; the flag from that source at the dashboard, up to its time. */
    private static String flag(String command, String source) throws InterruptedException {
        host.send(command);
        String body = next(dashboard, FLAGS, "{\"source_plugin\":\"" + source + "\"");
        return body.substring(0, body.indexOf(",\"flagged_at\""));
    }

    private static String steve(String source, String check, String level, String details) {
        return "{\"source_plugin\":\"" + source + "\",\"player_uuid\":\"" + uuid("Steve")
                + "\",\"player_username\":\"Steve\",\"check_name\":\"" + check + "\",\"violation_level\":" + level
                + ",\"is_experimental\":false" + (details == null ? "" : ",\"details\":\"" + details + "\"");
    }

    @Test
    void grimFlagArrivesThroughItsEventBus() throws Exception {
        assertEquals(steve("grim", "Reach", "3.5", "hit from 3.4 blocks"),
                flag("grim flag Steve Reach 3.5 hit from 3.4 blocks", "grim"));
    }

    @Test
    void vulcanFlagArrives() throws Exception {
        assertEquals(steve("vulcan", "Speed", "4.0", null), flag("vulcan flag Steve Speed 4", "vulcan"));
    }

    @Test
    void matrixFlagArrives() throws Exception {
        assertEquals(steve("matrix", "KillAura", "7.0", "hit through a wall"),
                flag("matrix flag Steve KillAura 7 hit through a wall", "matrix"));
    }

    /** The stand-in's event is at the second of the hook's two class names. */
    @Test
    void aacFlagArrivesFromTheSecondCandidateClass() throws Exception {
        assertEquals(steve("aac", "Fly", "2.0", "flew up"), flag("aac flag Steve Fly 2 flew up", "aac"));
    }

    @Test
    void intaveFlagArrives() throws Exception {
        assertEquals(steve("intave", "Timer", "12.5", "too many packets"),
                flag("intave flag Steve Timer 12.5 too many packets", "intave"));
    }

    @Test
    void polarFlagArrivesThroughItsEventRepository() throws Exception {
        assertEquals(steve("polar", "Autoclicker", "0.0", null), flag("polar flag Steve Autoclicker", "polar"));
    }

    /** The level is the player's score for the check type, read from Themis's API. */
    @Test
    void themisFlagArrivesWithTheScore() throws Exception {
        assertEquals(steve("themis", "Velocity", "2.5", null), flag("themis flag Steve Velocity 2.5", "themis"));
    }

    /** The event has getUser but no getPlayer, and getViolationLevel but no getVl. */
    @Test
    void weGuardianFlagArrivesThroughTheFallbackGetters() throws Exception {
        assertEquals(steve("WeGuardian", "Speed", "6.5", null), flag("weguardian flag Steve Speed 6.5", "WeGuardian"));
    }

    /** The event is at the second candidate class; its getCheck gives an object whose name() is taken. */
    @Test
    void totemguardFlagArrivesWithTheCheckUnwrappedByName() throws Exception {
        assertEquals(steve("Totemguard", "AutoTotem", "3.0", "swapped in 1 tick"),
                flag("totemguard flag Steve AutoTotem 3 swapped in 1 tick", "Totemguard"));
    }

    /** Missing values: no level gives 0, no Intave details gives its message, no player sends nothing. */
    @Test
    void missingValuesFallBackAndEventsWithoutAPlayerSendNothing() throws Exception {
        assertEquals(steve("aac", "Fly", "0.0", null), flag("aac flag Steve Fly", "aac"));
        assertEquals(steve("vulcan", "Speed", "0.0", null), flag("vulcan flag Steve Speed", "vulcan"));
        assertEquals(steve("intave", "Timer", "13.0", "Steve failed Timer (VL 13.0)"),
                flag("intave flag Steve Timer 13", "intave"));
        host.send("weguardian flag Nobody Speed 1");
        host.send("totemguard flag Nobody AutoTotem 1");
        host.send("grim flag Steve After 1");
        assertTrue(dashboard.await(FLAGS).contains("\"check_name\":\"After\""));
    }

    @Test
    void absentAntiCheatsRegisterAndLogNothing() throws Exception {
        Path dir = BukkitServer.folder();
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
        try (HostProcess bare = BukkitServer.start(dir)) {
            bare.await("[NorneRo] StaffHQ v1.0.0 enabled.");
            bare.stop("stop");
            assertTrue(bare.output().stream().noneMatch(l -> l.matches(
                    ".*(anti-cheat|Grim|Vulcan|Matrix|AAC|Intave|Polar|Themis|WeGuardian|Totemguard).*")));
        }
    }
}
