/*
 * Starts one server with no extra plugins, a dashboard given the link code LINK42, and Lou and Max
 * already online. The tests call /nornero and its /staffhq alias as players and as the console,
 * then wait for the replies in the log. The reload test rewrites the config file on disk, points
 * the plugin at a second dashboard for a while, and finally writes back the original text and
 * reloads, so the other tests keep the first dashboard.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nornero.plugin.bukkit.BukkitServer.next;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /nornero and its sub-commands (inspect without CoreProtect), by players and the console. */
class NorneRoCommandIT {

    private static RecordingDashboard dashboard;
    private static HostProcess host;
    /**
     * Kept so the reload test can rewrite the file the running plugin reads.
     */
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        // LINK42 is the code the link test expects to be accepted; NOPE is absent and is refused.
        dashboard = new RecordingDashboard(List.of("LINK42"), null);
        Path dir = BukkitServer.folder();
        config = BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
        host = BukkitServer.start(dir);
        host.send("join Lou");
        host.send("join Max");
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop("stop");
        host.close();
        dashboard.close();
    }

    @Test
    void linkConfirmsAKnownCodeRefusesAnUnknownOneAndARepeatWithin5Seconds() throws Exception {
        host.send("cmd Lou /nornero link LINK42");
        host.await("[to Lou] Discord account linked to Lou!");
        assertTrue(dashboard.await("/api/v1/plugin/link-confirm").contains("\"player_username\":\"Lou\",\"code\":\"LINK42\""));
        // Same code under the /staffhq alias straight after a success, so the 5-second wait takes
        // priority over any other outcome.
        host.send("cmd Lou /staffhq link LINK42");
        host.await("[to Lou] Please wait 5s before linking again.");
        host.send("cmd Max /nornero link NOPE");
        host.await("[to Max] Invalid or expired code.");
    }

    @Test
    void versionUsageAndTabCompletion() throws Exception {
        host.send("cmd Lou /nornero");
        host.await("[to Lou] StaffHQ v1.0.0");
        host.await("[to Lou] Use /staffhq link <code> to link your Discord account.");
        host.send("nornero version");
        host.await("StaffHQ version 1.0.0");
        host.send("tab Lou /nornero ");
        // Lou, not an operator, gets no reload entry, while the console's list ends with reload.
        host.await("Tab completions for Lou at \"/nornero \": [link, version]");
        host.send("tab /staffhq ");
        host.await("Tab completions for CONSOLE at \"/staffhq \": [link, version, reload]");
    }

    @Test
    void reloadNeedsAdminAppliesAChangedConfigAndKeepsTheOldOneOnABrokenOne() throws Exception {
        host.send("cmd Max /nornero reload");
        // Max is not yet an operator, so reload is refused before the config is touched.
        host.await("[to Max] You don't have permission to do that.");
        String good = Files.readString(config);
        // Turning punishment execution on gives the reload a visible result: a request to
        // pending-punishments.
        Files.writeString(config, good.replace("punishment_execution: false", "punishment_execution: true"));
        host.send("op Max");
        host.send("cmd Max /nornero reload");
        host.await("[to Max] StaffHQ configuration reloaded.");
        dashboard.await("/api/v1/plugin/pending-punishments");

        // replaceFirst changes only the first line that starts with "key: ", making the config
        // invalid.
        Files.writeString(config, good.replaceFirst("key: .*", "key: \"change_me\""));
        host.send("nornero reload");
        host.await("Reload failed: api.key is still set to 'CHANGE_ME'.");
        host.send("join Nia");
        // Nia's join still reaching the first dashboard shows the failed reload kept the old
        // settings in force.
        assertTrue(next(dashboard, "/api/v1/plugin/players/join", "\"Nia\"").contains("\"username\":\"Nia\""));

        // A second dashboard with its own code; Nia's link reaching it proves the reload switched
        // endpoints.
        try (RecordingDashboard moved = new RecordingDashboard(List.of("MOVE7"), null)) {
            Files.writeString(config, good.replace(dashboard.endpoint(), moved.endpoint()));
            host.send("nornero reload");
            host.send("cmd Nia /nornero link MOVE7");
            host.await("[to Nia] Discord account linked to Nia!");
            assertTrue(moved.await("/api/v1/plugin/link-confirm").contains("\"code\":\"MOVE7\""));
            // Restores the original text and reloads while the second dashboard is still open,
            // before the try block closes it.
            Files.writeString(config, good);
            host.send("nornero reload");
        }
    }

    @Test
    void inspectWithoutCoreProtectSaysSo() throws Exception {
        host.send("nornero inspect Lou");
        host.await("CoreProtect is not available on this server.");
    }
}
