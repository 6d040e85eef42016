/*
 * Integration tests that start one server with CoreProtect installed and punishment execution
 * switched on, then share it and one recording dashboard across all three tests. Each test drives
 * the server through console lines sent to the host process, then waits for expected log lines or
 * reads what the dashboard recorded. Each test uses its own player names so the records stay
 * apart.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static com.nornero.plugin.bukkit.BukkitServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Punishment execution, the fallback listener and inspect with CoreProtect installed and no
 * punishment plugin: the dashboard's pending punishments (stubs/dashboard/pending.json) run as
 * console commands; kicks and bans reach the dashboard through the fallback listener; inspect lists
 * block changes.
 */
class PunishmentIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        // The pending file sits in a dashboard folder beside the plugins folder named by a system
        // property.
        Path pending = Path.of(System.getProperty("stand-in.plugins")).resolveSibling("dashboard").resolve("pending.json");
        dashboard = new RecordingDashboard(List.of(), pending);
        Path dir = BukkitServer.folder("CoreProtect");
        // The shared config is edited by plain string replacement, so it must contain exactly
        // "punishment_execution: false"; otherwise execution stays off and none of the first
        // test's lines appear.
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard)
                .replace("punishment_execution: false", "punishment_execution: true"));
        host = BukkitServer.start(dir);
        // Online before the first poll, 10 s after the plugin is enabled.
        host.send("join Steve");
        host.send("join Alex");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void pendingBanAndKickRunAsConsoleCommandsAndEveryEntryIsAcknowledged() throws Exception {
        // With no punishment plugin the vanilla path is chosen, so kick and ban run as console
        // commands and the mute is skipped.
        host.await("[NorneRo] Punishment execution via: vanilla");
        host.await("[NorneRo] [Dashboard] Executing: kick Steve Spamming op me");
        host.await("Steve lost connection: Spamming op me");
        host.await("[NorneRo] [Dashboard] Executing: ban Alex Griefing the spawn");
        host.await("Alex lost connection: Griefing the spawn");
        host.await("[NorneRo] Mute not supported without a punishment plugin. Skipping.");
        // An entry with a bad username or an unknown type is rejected, not executed, but it is
        // still acknowledged below.
        host.await("[NorneRo] [Dashboard] Rejected punishment for invalid username: bad name!");
        host.await("[NorneRo] [Dashboard] Rejected punishment with unknown type: explode");
        Set<String> expected = new HashSet<>();
        Set<String> acknowledged = new HashSet<>();
        // Five acknowledgements are expected, one per pending entry, including the skipped and
        // rejected ones; comparing sets makes their order irrelevant.
        for (int id = 1; id <= 5; id++) {
            expected.add("{\"punishment_id\":" + id + "}");
            acknowledged.add(next(dashboard, "/api/v1/plugin/pending-punishments", "punishment_id"));
        }
        assertEquals(expected, acknowledged);
        // Rejoining shows that the ban was a real server ban and not just a disconnect.
        host.send("join Alex");
        host.await("Disconnecting Alex (/127.0.0.1): You are banned from this server.");
    }

    @Test
    void kickAndBanReachPunishmentsThroughTheFallbackWithCoreProtectActivityAndPardonToo() throws Exception {
        String ned = uuid("Ned");
        host.send("join Ned");
        // The break made before the kick is what the kick record must carry as CoreProtect
        // activity, with its coordinates.
        host.send("break Ned stone 1 64 1");
        host.send("kick Ned Flying");
        // The kick record uses the player's uuid as both the external id and the target.
        String kick = next(dashboard, "/api/v1/plugin/punishments", ned);
        assertTrue(kick.startsWith("{\"external_id\":\"" + ned + "\",\"source_plugin\":\"bukkit\",\"type\":\"kick\",\"target_uuid\":\""
                + ned + "\",\"target_username\":\"Ned\",\"reason\":\"Flying\""), kick);
        assertTrue(kick.contains("\"coreprotect_activity\":[\"broke STONE at 1,64,1 ["), kick);
        host.send("join Ned");
        host.send("ban Ned X-ray");
        assertTrue(next(dashboard, "/api/v1/plugin/punishments", ned).contains("\"type\":\"ban\""));
        host.send("pardon Ned");
        String pardon = next(dashboard, "/api/v1/plugin/punishments/pardon", ned);
        assertTrue(pardon.startsWith("{\"external_id\":\"" + ned + "\",\"source_plugin\":\"bukkit\",\"timestamp\""), pardon);
        host.send("join Ned");
        // A pardon typed by a player must name that player as pardoned_by; op lets Ned run the
        // namespaced pardon command.
        host.send("op Ned");
        host.send("cmd Ned /minecraft:pardon Ola");
        assertTrue(next(dashboard, "/api/v1/plugin/punishments/pardon", uuid("Ola")).contains("\"pardoned_by_uuid\":\"" + ned + "\""));
    }

    @Test
    void inspectListsAPlayersBlockChangesAndRefusesBadMinutes() throws Exception {
        host.send("join Oli");
        host.send("place Oli tnt 5 6 7");
        host.send("break Oli stone 8 9 10");
        // With no minutes argument, inspect covers the last 10 minutes, and each line starts with
        // the change's age in seconds, as the regex checks.
        host.send("nornero inspect Oli");
        host.await("Block activity for Oli (last 10 min):");
        assertTrue(host.await("BROKE STONE at 8,9,10").matches(".*\\[[0-9]+s ago] BROKE STONE at 8,9,10$"));
        host.await("PLACED TNT at 5,6,7");
        host.send("nornero inspect Oli 0");
        host.await("Minutes must be a positive number.");
        host.send("nornero inspect Oli soon");
        host.await("Invalid number: soon");
    }
}
