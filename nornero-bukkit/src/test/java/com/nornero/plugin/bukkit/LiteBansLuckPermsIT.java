/*
 * Starts one shared server with LiteBans, CoreProtect, LuckPerms and PlaceholderAPI, with
 * punishment execution on and a dashboard fed from a pending.json file. Startup also creates two
 * LuckPerms groups and keeps the first heartbeat that lists groups. The tests then drive players
 * through console commands and match dashboard requests by player UUID or text, so each test sees
 * only its own traffic.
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
 * The LiteBans hook, punishment execution, LuckPerms rank changes and groups, and the placeholders,
 * with the LiteBans, CoreProtect, LuckPerms and PlaceholderAPI stand-ins installed.
 */
class LiteBansLuckPermsIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;
    /**
     * Set once in start and read by the rank-change test, which checks the groups it carries.
     */
    private static String heartbeat;

    @BeforeAll
    static void start() throws Exception {
        Path pending = Path.of(System.getProperty("stand-in.plugins")).resolveSibling("dashboard").resolve("pending.json");
        dashboard = new RecordingDashboard(List.of(), pending);
        Path dir = BukkitServer.folder("LiteBans", "CoreProtect", "LuckPerms", "PlaceholderAPI");
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard)
                .replace("punishment_execution: false", "punishment_execution: true"));
        host = BukkitServer.start(dir);
        // Before the first heartbeat, 5 s after the plugin is enabled.
        host.send("lp creategroup mod");
        // Both groups must exist before the heartbeat is taken; next then waits for the first
        // heartbeat that lists any groups.
        host.send("lp creategroup admin");
        heartbeat = next(dashboard, "/api/v1/plugin/heartbeat", "available_groups");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void punishmentsByAPlayerAndTheConsoleReachTheDashboardAndUnbanAPardon() throws Exception {
        host.await("[NorneRo] Dedicated punishment plugin detected. Fallback listener skipped.");
        host.send("join Mo");
        host.send("join Bo");
        // Bo's block break comes before the tempban so the ban request can carry it as CoreProtect
        // activity.
        host.send("break Bo stone 1 64 1");
        host.send("cmd Mo /tempban Bo 2h X-ray");
        String tempban = next(dashboard, "/api/v1/plugin/punishments", uuid("Bo"));
        // The leading comma means source_plugin is not the first field, and the rest must appear
        // in exactly this order.
        assertTrue(tempban.contains(",\"source_plugin\":\"litebans\",\"type\":\"tempban\",\"target_uuid\":\"" + uuid("Bo")
                + "\",\"target_username\":\"Bo\",\"staff_uuid\":\"" + uuid("Mo") + "\",\"staff_username\":\"Mo\",\"reason\":\"X-ray\",\"issued_at\""), tempban);
        assertTrue(tempban.contains("\"expires_at\"") && tempban.contains("\"coreprotect_activity\":[\"broke STONE at 1,64,1 ["), tempban);
        host.send("mute Bo Spam");
        String mute = next(dashboard, "/api/v1/plugin/punishments", uuid("Bo"));
        // A console mute names "Console" as staff and, being permanent, carries no expiry.
        assertTrue(mute.contains("\"type\":\"mute\",\"target_uuid\":\"" + uuid("Bo") + "\",\"target_username\":\"Bo\",\"staff_username\":\"Console\",\"reason\":\"Spam\""), mute);
        assertTrue(!mute.contains("expires_at") && !mute.contains("staff_uuid"), mute);
        host.send("unban Bo");
        String pardon = next(dashboard, "/api/v1/plugin/punishments/pardon", "litebans");
        // Everything before source_plugin in the tempban body must match the start of the pardon,
        // so the pardon must repeat the same leading fields as the ban it lifts.
        assertTrue(pardon.startsWith(tempban.substring(0, tempban.indexOf(",\"source_plugin\"")) + ",\"source_plugin\":\"litebans\""), pardon);
    }

    @Test
    void pendingPunishmentsRunAsLiteBansCommands() throws Exception {
        host.await("[NorneRo] Punishment execution via: litebans");
        host.await("[NorneRo] [Dashboard] Executing: litebans:ban Alex Griefing the spawn");
        // Only the start of the log line is matched, up to the opening of the ban number.
        host.await("Alex got a ban (#");
    }

    @Test
    void parentAddAndSetReachRankChangeAndTheHeartbeatCarriesTheGroups() throws Exception {
        // The groups arrive as admin then mod, which is not the order they were created in.
        assertTrue(heartbeat.contains("\"available_groups\":[\"admin\",\"mod\"]"), heartbeat);
        host.send("join Lu");
        host.send("lp user Lu parent set mod");
        String set = next(dashboard, "/api/v1/plugin/rank-change", uuid("Lu"));
        assertTrue(set.contains("\"player_username\":\"Lu\",\"old_rank\":\"default\",\"new_rank\":\"mod\""), set);
        // The rank change also carries a fixed staff_groups list along with the source.
        assertTrue(set.contains("\"source\":\"luckperms\",\"staff_groups\":[\"owner\",\"admin\",\"mod\",\"helper\"]"), set);
        host.send("lp user Lu parent add admin");
        String add = next(dashboard, "/api/v1/plugin/rank-change", uuid("Lu"));
        // After parent add, the newest parent is the new rank and the earlier mod is the old one.
        assertTrue(add.contains("\"old_rank\":\"mod\",\"new_rank\":\"admin\""), add);
    }

    @Test
    void everyPlaceholderGivesItsValueAndUnknownOnesStay() throws Exception {
        host.send("join Pat");
        host.send("lp user Pat parent add mod");
        // Fourteen placeholders are joined with "|" so one log line holds every answer, in the
        // same order as the regex below.
        host.send("papi parse Pat %staffhq_server_name%|%staffhq_server_uuid%|%staffhq_online_count%|%staffhq_max_players%"
                + "|%staffhq_version%|%staffhq_server_tps%|%staffhq_memory_used_mb%|%staffhq_memory_max_mb%"
                + "|%staffhq_server_uptime_seconds%|%staffhq_server_uptime_human%|%staffhq_staff_online%"
                + "|%staffhq_session_duration_pat%|%staffhq_session_duration_Nobody%|%staffhq_nope%");
        // "My Server|" is the server name from the config followed by the first separator.
        String line = host.await("My Server|");
        // Traced in order: a 36-character UUID, at least one player online, max 20, version 1.0.0,
        // TPS 20.0 or 19.x, two memory numbers, uptime as seconds and as "Nh Nm Ns", staff online
        // from 1 to 9 (Pat is in mod), a number for pat, 0 for Nobody, who never joined, and the
        // unknown placeholder left as typed.
        assertTrue(line.matches(".*: My Server\\|[0-9a-f-]{36}\\|[1-9]\\d*\\|20\\|1\\.0\\.0\\|(20\\.0|19\\.\\d)\\|\\d+\\|\\d+"
                + "\\|\\d+\\|\\d+h \\d+m \\d+s\\|[1-9]\\|\\d+\\|0\\|%staffhq_nope%"), line);
    }
}
