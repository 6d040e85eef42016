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
 * The AdvancedBan and BanManager hooks and punishment execution, with both stand-ins installed:
 * both hooks report their plugin's events, and dashboard punishments go through AdvancedBan, which
 * comes first.
 */
class AdvancedBanBanManagerIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;

    @BeforeAll
    static void start() throws Exception {
        Path pending = Path.of(System.getProperty("stand-in.plugins")).resolveSibling("dashboard").resolve("pending.json");
        dashboard = new RecordingDashboard(List.of(), pending);
        Path dir = BukkitServer.folder("AdvancedBan", "BanManager");
        BukkitServer.writeConfig(dir, BukkitServer.config(dashboard)
                .replace("punishment_execution: false", "punishment_execution: true"));
        host = BukkitServer.start(dir);
    }

    /** The next punishment of that source and type for the player; others, such as the fallback
     *  listener's kicks, are passed over. */
    private static String punishment(String source, String type, String player) throws InterruptedException {
        return next(dashboard, "/api/v1/plugin/punishments", "\"source_plugin\":\"" + source + "\",\"type\":\"" + type
                + "\",\"target_uuid\":\"" + uuid(player) + "\",\"target_username\":\"" + player + "\"");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void advancedBanAndBanManagerEventsReachPunishmentsWithTheHooksMapping() throws Exception {
        host.send("join Mo");
        host.send("join Bo");
        host.send("cmd Mo /advancedban:tempban Bo 2h X-ray");
        String tempban = punishment("advancedban", "tempban", "Bo");
        assertTrue(tempban.contains("\"Bo\",\"staff_username\":\"Mo\",\"reason\":\"X-ray\",\"issued_at\"")
                && tempban.contains("\"expires_at\""), tempban);
        host.send("advancedban:warn Bo Language");
        String warn = punishment("advancedban", "warn", "Bo");
        assertTrue(!warn.contains("staff_username") && !warn.contains("expires_at"), warn);

        host.send("cmd Mo /banmanager:tempmute Bo 10m Caps");
        String mute = punishment("banmanager", "mute", "Bo");
        assertTrue(mute.contains("\"Bo\",\"staff_uuid\":\"" + uuid("Mo") + "\",\"staff_username\":\"Mo\",\"reason\":\"Caps\"")
                && mute.contains("\"expires_at\""), mute);
        for (String type : new String[] {"kick", "warn", "ban"}) {
            host.send("banmanager:" + type + " Mo Because");
            String body = punishment("banmanager", type, "Mo");
            assertTrue(body.contains("\"reason\":\"Because\"") && !body.contains("staff_") && !body.contains("expires_at"), body);
        }
    }

    @Test
    void pendingPunishmentsRunAsAdvancedBanCommands() throws Exception {
        host.await("[NorneRo] Punishment execution via: advancedban");
        host.await("[NorneRo] [Dashboard] Executing: advancedban:ban Alex Griefing the spawn");
        host.await("Alex got a BAN: Griefing the spawn");
    }
}
