/*
 * Starts one server for the whole class, shared by its three tests, with the Essentials,
 * BanManager and PlaceholderAPI plugins, punishment execution turned on and a dashboard fed from a
 * pending.json file. Each test waits for its own log lines and filters dashboard requests by
 * player or text through BukkitServer.next, so earlier traffic from the other tests is skipped
 * rather than mistaken for a match.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static com.nornero.plugin.bukkit.BukkitServer.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Essentials punishments, punishment execution, and the heartbeat and placeholders without
 * LuckPerms, with the Essentials, BanManager and PlaceholderAPI stand-ins installed: dashboard
 * punishments go through BanManager, which comes before Essentials.
 */
class EssentialsIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        Path pending = Path.of(System.getProperty("stand-in.plugins")).resolveSibling("dashboard").resolve("pending.json");
        dashboard = new RecordingDashboard(List.of(), pending);
        Path dir = BukkitServer.folder("Essentials", "BanManager", "PlaceholderAPI");
        // Only the exact text "punishment_execution: false" is swapped; if the shipped config
        // wrote it differently, execution would stay off and the pending-punishment test would
        // wait in vain.
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard)
                .replace("punishment_execution: false", "punishment_execution: true"));
        host = BukkitServer.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void essentialsPunishmentsReachTheDashboardAsCommandsOnlyWithoutTheFallback() throws Exception {
        host.await("[NorneRo] EssentialsX detected. Punishment commands tracked via CommandListener.");
        host.await("[NorneRo] Dedicated punishment plugin detected. Fallback listener skipped.");
        host.send("join Mo");
        host.send("join Kim");
        host.send("cmd Mo /essentials:kick Kim Bye");
        host.await("Kim lost connection: Bye");
        // Filtering on "Kim" skips any command request that does not name the kicked player.
        String command = next(dashboard, "/api/v1/plugin/commands", "Kim");
        assertTrue(command.contains("\"command\":\"/essentials:kick Kim Bye\"") && command.contains("\"target_username\":\"Kim\""), command);
        next(dashboard, "/api/v1/plugin/players/quit", uuid("Kim"));
        // Kim's quit request is awaited first, so this scan of every recorded request comes after
        // the kick has taken effect; no request may contain both /punishments and Kim's UUID.
        assertTrue(dashboard.requests().stream().noneMatch(r -> r.contains("/punishments") && r.contains(uuid("Kim"))),
                dashboard.requests().toString());
    }

    @Test
    void pendingPunishmentsRunAsBanManagerCommands() throws Exception {
        host.await("[NorneRo] Punishment execution via: banmanager");
        host.await("[NorneRo] [Dashboard] Executing: banmanager:ban Alex Griefing the spawn");
        host.await("Alex got a ban: Griefing the spawn");
        String ban = next(dashboard, "/api/v1/plugin/punishments", uuid("Alex"));
        // startsWith pins both the field order and that source_plugin is the very first field of
        // the body.
        assertTrue(ban.startsWith("{\"source_plugin\":\"banmanager\",\"type\":\"ban\""), ban);
    }

    @Test
    void withoutLuckPermsTheHeartbeatCarriesNoGroupsAndNoStaffIsOnline() throws Exception {
        // Skips any heartbeat that lacks this version field.
        String heartbeat = next(dashboard, "/api/v1/plugin/heartbeat", "\"plugin_version\":\"1.0.0\"");
        assertTrue(!heartbeat.contains("available_groups"), heartbeat);
        host.send("papi parse Mo staff online: %staffhq_staff_online%");
        // await returns the whole log line, and only its ending is checked, so with no LuckPerms
        // the count must be exactly 0.
        assertTrue(host.await("staff online: ").endsWith(": 0"));
    }
}
