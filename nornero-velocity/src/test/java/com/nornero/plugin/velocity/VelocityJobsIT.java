/*
 * Runs the built Velocity plugin jar inside a scripted proxy process and checks each of its jobs
 * by what reaches a recording dashboard: config setup on first start, join and quit, chat and
 * command capture, heartbeats, and saving unsent events at shutdown. Each test gets a fresh
 * temporary server directory. It installs the jar with install, optionally writes a config aimed
 * at the dashboard, then drives the proxy through console lines such as "login Steve". It then
 * waits either for a log line from the proxy or for a request to a given dashboard path.
 */
package com.nornero.plugin.velocity;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job of the Velocity plugin, run as the built plugin jar in the stand-in proxy and read at the
 * dashboard stand-in.
 */
class VelocityJobsIT {

    /**
     * Both jar paths come from system properties the build hands to the test JVM; if either is
     * unset, Path.of receives null and the class fails to load.
     */
    private static final Path HOST = Path.of(System.getProperty("host.jar"));
    private static final Path PLUGIN = Path.of(System.getProperty("plugin.jar"));
    // UUID.nameUUIDFromBytes("OfflinePlayer:Steve"), as an offline-mode proxy gives it
    private static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /** Installs the plugin jar; with an endpoint, also its shipped config.yml pointed there. */
    private static void install(Path dir, String endpoint) throws Exception {
        // plugins/nornero is created in both cases because setConfig writes straight into it; with
        // a null endpoint it stays empty, so the plugin starts on its own default config.
        Files.createDirectories(dir.resolve("plugins/nornero"));
        Files.copy(PLUGIN, dir.resolve("plugins").resolve(PLUGIN.getFileName()));
        if (endpoint != null) setConfig(dir, endpoint);
    }

    private static void setConfig(Path dir, String endpoint) throws Exception {
        Files.writeString(dir.resolve("plugins/nornero/config.yml"), RecordingDashboard.shippedConfig(PLUGIN, endpoint));
    }

    @Test
    void firstStartCopiesConfigAndStaysOffUntilKeyIsSet(@TempDir Path dir) throws Exception {
        // With no config installed, the first start runs on the default file and must report the
        // placeholder key; only after setConfig does a second start in the same directory reach
        // the dashboard.
        install(dir, null);
        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            try (HostProcess proxy = new HostProcess(HOST, dir)) {
                proxy.await("StaffHQ config error: api.key is still set to 'CHANGE_ME'");
                proxy.stop("shutdown");
            }
            setConfig(dir, dashboard.endpoint());
            try (HostProcess proxy = new HostProcess(HOST, dir)) {
                proxy.await("Connected to StaffHQ API at " + dashboard.endpoint());
                proxy.stop("shutdown");
            }
        }
    }

    @Test
    void loginAndDisconnectArriveAsJoinAndQuit(@TempDir Path dir) throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            install(dir, dashboard.endpoint());
            try (HostProcess proxy = new HostProcess(HOST, dir)) {
                proxy.send("login Steve");
                String join = dashboard.await("/api/v1/plugin/players/join");
                assertTrue(join.contains("\"uuid\":\"" + STEVE + "\"") && join.contains("\"ip\":\"127.0.0.1\"")
                        && join.contains("\"online_mode\":false"), join);
                proxy.send("disconnect Steve");
                assertTrue(dashboard.await("/api/v1/plugin/players/quit").contains("\"username\":\"Steve\""));
                proxy.stop("shutdown");
            }
        }
    }

    @Test
    void chatIsBatchedAndOnlyPlayersUnlistedCommandsArrive(@TempDir Path dir) throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            install(dir, dashboard.endpoint());
            try (HostProcess proxy = new HostProcess(HOST, dir)) {
                proxy.send("login Steve");
                // The section-sign escape puts a colour code before "hello", so the chat batch
                // must carry raw_message "hello" with the code stripped.
                proxy.send("chat Steve \u00a7ahello");
                proxy.send("chat Steve there");
                // Of the three command lines that follow, /login is on the blacklist and the ban
                // line comes from the console rather than a player, so only Steve's /ban should be
                // sent.
                proxy.send("command Steve /login secret");
                proxy.send("ban Alex spam");
                proxy.send("command Steve /ban Alex spam");
                // the queue sends in order, so the blacklisted and console commands were skipped
                String command = dashboard.await("/api/v1/plugin/commands");
                // target_username is expected to be Alex, the first argument after the command
                // word.
                assertTrue(command.contains("\"command\":\"/ban Alex spam\"")
                        && command.contains("\"target_username\":\"Alex\""), command);
                String chat = dashboard.await("/api/v1/plugin/chat");
                // Both chat lines must be in the same request body, which shows they were batched
                // rather than sent one by one.
                assertTrue(chat.contains("\"raw_message\":\"hello\"") && chat.contains("\"message\":\"there\""), chat);
                proxy.stop("shutdown");
            }
        }
    }

    @Test
    void heartbeatCarriesPlayerCountAndShutdownPersistsUnsentEvents(@TempDir Path dir) throws Exception {
        // The dashboard is kept out of try-with-resources because it is closed mid-test to cut the
        // plugin off from the API.
        RecordingDashboard dashboard = new RecordingDashboard();
        install(dir, dashboard.endpoint());
        try (HostProcess proxy = new HostProcess(HOST, dir)) {
            proxy.send("login Steve");
            // The first heartbeat carries plugin_version "test"; the next one must count Steve's
            // login as player_count 1 and report 1.0.0.
            assertTrue(dashboard.await("/api/v1/plugin/heartbeat").contains("\"plugin_version\":\"test\""));
            String beat = dashboard.await("/api/v1/plugin/heartbeat", 10);
            assertTrue(beat.contains("\"player_count\":1") && beat.contains("\"plugin_version\":\"1.0.0\""), beat);
            dashboard.close();
            proxy.send("chat Steve unsent");
            proxy.stop("shutdown");
        }
        // With the dashboard closed, the last chat line cannot be delivered, so shutdown must
        // leave it in queue.json together with its endpoint path.
        String queue = Files.readString(dir.resolve("plugins/nornero/queue.json"));
        assertTrue(queue.contains("/api/v1/plugin/chat") && queue.contains("unsent"), queue);
    }
}
