/*
 * Runs one shared server with no extra plugins and drives it through console commands such as
 * join, chat and cmd. Each test uses players of its own and picks out its requests with
 * BukkitServer.next by name or UUID, so the order in which the tests run does not matter. Several
 * tests rely on a skipped command sending nothing at all, so the first matching request is the one
 * sent after it.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static com.nornero.plugin.bukkit.BukkitServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Joins, chat, commands, reports, rank commands and the heartbeat on one Paper stand-in server: what
 * players do reaches the dashboard.
 */
class PlayerJobsIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        dashboard = new RecordingDashboard();
        var dir = BukkitServer.folder();
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
        host = BukkitServer.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void joinAndQuitReachTheDashboard() throws Exception {
        // The word after the name sets the IP the join request must report.
        host.send("join Jo 10.1.2.3");
        String join = next(dashboard, "/api/v1/plugin/players/join", "\"Jo\"");
        assertTrue(join.contains("\"uuid\":\"" + uuid("Jo") + "\",\"username\":\"Jo\",\"display_name\":\"Jo\",\"ip\":\"10.1.2.3\""), join);
        // The server runs in offline mode, so UUIDs follow BukkitServer.uuid.
        assertTrue(join.contains("\"online_mode\":false"), join);
        host.send("quit Jo");
        assertTrue(next(dashboard, "/api/v1/plugin/players/quit", "\"Jo\"").contains(uuid("Jo")));
    }

    @Test
    void chatArrivesBatchedOncePerMessageWithColourCodesStripped() throws Exception {
        host.send("join Cat");
        host.send("chat Cat §ahello there");
        host.send("chat Cat second");
        String batch = next(dashboard, "/api/v1/plugin/chat", "Cat");
        // Paper's chat event and the legacy one both fire; each message is sent once.
        assertEquals(2, batch.split("\"player_username\"").length - 1, batch);
        // message keeps the colour code while raw_message drops it: "§ahello there" becomes "hello
        // there".
        assertTrue(batch.contains("\"message\":\"§ahello there\",\"raw_message\":\"hello there\""), batch);
        assertTrue(batch.contains("\"message\":\"second\""), batch);
    }

    @Test
    void commandsSkipBlacklistedPrefixesAndStripArgumentsWhereConfigured() throws Exception {
        host.send("join Dan");
        host.send("cmd Dan /login secret");
        host.send("cmd Dan /msg Eve private words");
        host.send("cmd Dan /tp Eve");
        // /login sends nothing, so Dan's first command request is the /msg one.
        String msg = next(dashboard, "/api/v1/plugin/commands", "\"Dan\"");
        // For /msg only the command name is kept, and no target is named.
        assertTrue(msg.contains("\"command\":\"/msg\",") && !msg.contains("target_username"), msg);
        String tp = next(dashboard, "/api/v1/plugin/commands", "\"Dan\"");
        // /tp keeps its argument, and its first argument becomes the target.
        assertTrue(tp.contains("\"command\":\"/tp Eve\"") && tp.contains("\"target_username\":\"Eve\""), tp);
    }

    @Test
    void reportReachesTheDashboardOnceEvery30SecondsAndOnlyForAnOnlineTarget() throws Exception {
        host.send("join Fay");
        host.send("join Gus");
        host.send("cmd Fay /report Gus grief broke my house");
        String report = next(dashboard, "/api/v1/plugin/reports", uuid("Fay"));
        // The word after the target, grief, becomes the category and the rest is the reason.
        assertTrue(report.contains("\"reported_uuid\":\"" + uuid("Gus") + "\",\"reason\":\"broke my house\",\"category\":\"grief\""), report);
        host.send("cmd Fay /report Gus again");
        // The wait can read 29 or 30 seconds depending on how much time has passed since the first
        // report.
        assertTrue(host.await("[to Fay] You can report again in").matches(".*in (29|30)s\\.$"));
        // Hal's report of an offline player sends nothing, so his next report is the first one.
        host.send("join Hal");
        host.send("cmd Hal /report Nobody hacking");
        host.send("cmd Hal /report Gus hacking");
        assertTrue(next(dashboard, "/api/v1/plugin/reports", uuid("Hal")).contains(uuid("Gus")));
    }

    @Test
    void reportParsing() throws Exception {
        host.send("join Ivy");
        // A lone "grief" stays the reason with no category, "Chat" is matched regardless of case
        // in command and category, and "flying" is no category so the whole text is the reason.
        String[][] cases = {
            // reporter, typed command, expected reason and category
            {"Rep1", "/report Ivy grief", "\"reason\":\"grief\""},
            {"Rep2", "/REPORT Ivy Chat spamming links", "\"reason\":\"spamming links\",\"category\":\"chat\""},
            {"Rep3", "/report Ivy flying around", "\"reason\":\"flying around\""},
        };
        for (String[] c : cases) {
            host.send("join " + c[0]);
            host.send("cmd " + c[0] + " " + c[1]);
            String report = next(dashboard, "/api/v1/plugin/reports", uuid(c[0]));
            // endsWith makes the category, when present, the last field, and absent otherwise.
            assertTrue(report.endsWith(c[2] + "}"), c[1] + " gave " + report);
        }
        // A report with a player but no reason sends nothing; the next one goes through.
        host.send("join Rep4");
        host.send("cmd Rep4 /report Ivy");
        host.send("cmd Rep4 /report Ivy exploit duping");
        // Rep4's filtered request must be the second report, with exploit split off as its
        // category.
        assertTrue(next(dashboard, "/api/v1/plugin/reports", uuid("Rep4")).endsWith("\"reason\":\"duping\",\"category\":\"exploit\"}"));
    }

    @Test
    void rankChangesTypedAsPermissionsExGroupManagerAndPowerRanksCommands() throws Exception {
        host.send("join Kai");
        host.send("join Lee");
        // The same kind of rank change typed in three command syntaxes, each naming Lee as the
        // target.
        host.send("cmd Kai /pex user Lee group set admin");
        host.send("cmd Kai /manuadd Lee mod");
        host.send("cmd Kai /powerranks setrank Lee vip");
        // The changes are expected in the order the commands were sent.
        for (String rank : new String[] {"admin", "mod", "vip"}) {
            String change = next(dashboard, "/api/v1/plugin/rank-change", uuid("Lee"));
            assertTrue(change.contains("\"player_username\":\"Lee\",\"changed_by_uuid\":\"" + uuid("Kai")
                    + "\",\"new_rank\":\"" + rank + "\""), change);
            assertTrue(change.contains("\"source\":\"command\",\"staff_groups\":[\"owner\",\"admin\",\"mod\",\"helper\"]"), change);
        }
    }

    @Test
    void rankCommandParsing() throws Exception {
        host.send("join Mia");
        host.send("join Ned");
        // Each of these must send nothing, so the first three changes filtered by Mia's UUID are
        // the ones below.
        String[] ignored = {
            "/manuadd Mia admin",              // a player's own rank
            "/manuadd Offline admin",          // a target who is not online
            "/manuadd Ne admin",               // nor is Ne, whose name begins Ned's
            "/pex user Ned group add admin",   // not "group set"
            "/pr Ned vip",                     // no "setrank"
        };
        for (String command : ignored) host.send("cmd Mia " + command);
        // Promote and demote name no rank, so the new rank reads "promoted" or "demoted"; "ned" in
        // lower case still matches Ned, unlike the partial name "Ne".
        host.send("cmd Mia /manpromote Ned");
        host.send("cmd Mia /PERMISSIONS USER Ned GROUP SET Builder");
        host.send("cmd Mia /mandemote ned");
        for (String rank : new String[] {"promoted", "Builder", "demoted"}) {
            String change = next(dashboard, "/api/v1/plugin/rank-change", uuid("Mia"));
            assertTrue(change.contains("\"player_username\":\"Ned\"") && change.contains("\"new_rank\":\"" + rank + "\""), change);
        }
    }

    @Test
    void heartbeatCarriesTpsMemoryAndNoAfkPlayerWhoJustJoined() throws Exception {
        host.send("join Ola");
        // Skips any heartbeat body without a tps field.
        String beat = next(dashboard, "/api/v1/plugin/heartbeat", "\"tps\"");
        Matcher tps = Pattern.compile("\"tps\":([0-9.]+)").matcher(beat);
        // Requires TPS above 18.0, so the server must not be lagging.
        assertTrue(tps.find() && Double.parseDouble(tps.group(1)) > 18.0, beat);
        assertTrue(beat.contains("\"server_version\":\"git-StandIn-Paper (MC: 1.21)\",\"plugin_version\":\"1.0.0\""), beat);
        // Both memory figures must start with a non-zero digit.
        assertTrue(beat.matches(".*\"memory_used_mb\":[1-9][0-9.]*,\"memory_max_mb\":[1-9].*"), beat);
        // Ola has only just joined, so the AFK list is empty.
        assertTrue(beat.contains("\"afk_players\":[]"), beat);
    }
}
