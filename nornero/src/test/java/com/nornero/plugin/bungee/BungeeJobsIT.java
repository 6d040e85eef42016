package com.nornero.plugin.bungee;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the built BungeeCord plugin jar, run in the stand-in proxy (stubs/bungee) as a
 * person runs it, checked at the dashboard stand-in.
 */
class BungeeJobsIT {

    private static final Path BUNGEE_JAR = Path.of(System.getProperty("bungee.jar"));
    private static final Path PLUGIN_JAR = Path.of(System.getProperty("plugin.jar"));
    /**
     * The same name-based UUID an offline-mode proxy derives for Steve, so join, quit and command
     * payloads can be matched exactly.
     */
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path dir;

    @Test
    void firstStartCopiesConfigAndStaysOffUntilEndpointAndKeyAreSet() throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            try (HostProcess proxy = start()) {
                // No configure call precedes this start, so the plugin must write its own config
                // and report the placeholder key instead of connecting.
                proxy.await("[NorneRo] StaffHQ config error: api.key is still set to 'CHANGE_ME'");
            }
            // The file written on that first start must still hold the placeholder key, proving it
            // came from the jar rather than from the test.
            assertTrue(Files.readString(config()).contains("key: \"CHANGE_ME\""));
            configure(dashboard.endpoint(), false);
            try (HostProcess proxy = start()) {
                proxy.await("[NorneRo] Connected to StaffHQ API at " + dashboard.endpoint());
            }
        }
    }

    @Test
    void joinAndQuitArriveWithUuidNameDisplayNameIpAndOnlineMode() throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard(); HostProcess proxy = start(dashboard, false)) {
            proxy.send("join Steve 203.0.113.7");
            String join = dashboard.await("/api/v1/plugin/players/join");
            // The join body is checked by prefix and suffix so the key order is pinned down while
            // the timestamp value in the middle is left free.
            assertTrue(join.startsWith("{\"uuid\":\"" + STEVE + "\",\"username\":\"Steve\",\"display_name\":\"Steve\","
                    + "\"ip\":\"203.0.113.7\",\"timestamp\":"), join);
            assertTrue(join.endsWith(",\"online_mode\":false}"), join);
            proxy.send("quit Steve");
            String quit = dashboard.await("/api/v1/plugin/players/quit");
            assertTrue(quit.startsWith("{\"uuid\":\"" + STEVE + "\",\"username\":\"Steve\""), quit);
            assertTrue(quit.endsWith(",\"online_mode\":false}"), quit);
        }
    }

    @Test
    void chatArrivesBatchedWithinFiveSecondsWithoutCommandsAndWithColourCodesStripped() throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard(); HostProcess proxy = start(dashboard, false)) {
            proxy.send("join Steve");
            // The first line carries colour codes: message keeps them, and raw_message must read
            // "Hello all" with both codes removed.
            proxy.send("chat Steve §aHello §lall");
            proxy.send("chat Steve /help");
            proxy.send("chat Steve second");
            String chat = dashboard.await("/api/v1/plugin/chat", 10);
            assertTrue(chat.contains("\"message\":\"§aHello §lall\",\"raw_message\":\"Hello all\""), chat);
            assertTrue(chat.contains("\"player_username\":\"Steve\",\"channel\":\"global\",\"message\":\"second\""), chat);
            // A chat line starting with a slash is a command, so it must not appear in the chat
            // batch.
            assertFalse(chat.contains("/help"), chat);
        }
    }

    @Test
    void commandsArriveWithTargetExceptBlacklistedOnes() throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard(); HostProcess proxy = start(dashboard, false)) {
            proxy.send("join Steve");
            proxy.send("chat Steve /login secret");
            proxy.send("chat Steve /kick Alex griefing");
            // Sent in order, so a /login that got through would be the first request.
            String command = dashboard.await("/api/v1/plugin/commands");
            // The first commands request must be the /kick, which shows the /login before it was
            // held back; Alex, the first argument, is reported as target_username.
            assertTrue(command.startsWith("{\"player_uuid\":\"" + STEVE + "\",\"player_username\":\"Steve\","
                    + "\"command\":\"/kick Alex griefing\""), command);
            assertTrue(command.endsWith(",\"target_username\":\"Alex\"}"), command);
        }
    }

    @Test
    void heartbeatCarriesPlayerCountAndVersionsAndItsServerUuidIsKept() throws Exception {
        // debug is switched on here only so that the server UUID debug line is written to the log
        // and can be awaited.
        try (RecordingDashboard dashboard = new RecordingDashboard(); HostProcess proxy = start(dashboard, true)) {
            proxy.send("join Steve");
            // The first heartbeat request is the connectivity test at start.
            assertTrue(dashboard.await("/api/v1/plugin/heartbeat").contains("\"plugin_version\":\"test\""));
            String beat = dashboard.await("/api/v1/plugin/heartbeat", 10);
            // The second heartbeat must report Steve as player_count 1 together with the host's
            // version string and the plugin version.
            assertTrue(beat.contains("\"player_count\":1,\"server_version\":\"stand-in 1.21-R0.4\",\"plugin_version\":\"1.0.0\""), beat);
            proxy.await("[NorneRo] [DEBUG] Server UUID set to: ");
        }
    }

    @Test
    void eventsPendingAtStopWhileDashboardIsDownAreDeliveredAfterTheNextStart() throws Exception {
        int port;
        try (RecordingDashboard down = new RecordingDashboard()) {
            port = Integer.parseInt(down.endpoint().replaceAll(".*:", ""));
        }
        configure("http://127.0.0.1:" + port, false);
        try (HostProcess proxy = start()) {
            proxy.await("[NorneRo] Could not reach StaffHQ API");
            proxy.send("join Steve");
            // Waiting for the proxy to log the join makes sure the plugin saw the event before the
            // stop.
            proxy.await("Steve joined");
            proxy.stop("end");
        }
        // queue.json is looked up next to config.yml, and the unsent join must be in it.
        assertTrue(Files.readString(config().resolveSibling("queue.json")).contains("/api/v1/plugin/players/join"));
        try (HostProcess proxy = start()) {
            // The dashboard is only opened on the old port after the restarted plugin has logged
            // loading, so the join can only arrive by being read back from queue.json.
            proxy.await("[NorneRo] Loaded ");
            try (RecordingDashboard up = new RecordingDashboard(port, List.of(), null)) {
                assertTrue(up.await("/api/v1/plugin/players/join").contains("\"username\":\"Steve\""));
            }
        }
    }

    private HostProcess start(RecordingDashboard dashboard, boolean debug) throws IOException {
        configure(dashboard.endpoint(), debug);
        return start();
    }

    private HostProcess start() throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // REPLACE_EXISTING lets start run again in a directory that already holds the jar, as the
        // restart tests need.
        Files.copy(PLUGIN_JAR, plugins.resolve(PLUGIN_JAR.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return new HostProcess(BUNGEE_JAR, dir);
    }

    private Path config() {
        return dir.resolve("plugins/NorneRo/config.yml");
    }

    /** The shipped config.yml with the endpoint and key set, as its owner would edit it. */
    private void configure(String endpoint, boolean debug) throws IOException {
        Files.createDirectories(config().getParent());
        // The multiline regex rewrites only the first line that begins with "debug: ", leaving the
        // rest of the shipped file as the owner would see it.
        Files.writeString(config(), RecordingDashboard.shippedConfig(PLUGIN_JAR, endpoint)
                .replaceFirst("(?m)^debug: .*", "debug: " + debug));
    }
}
