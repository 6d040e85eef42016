/*
 * Starts its own server in "--no-paper" mode with its own dashboard, both in try-with-resources so
 * each is closed even when an assertion fails. One player chats once, and the test checks that the
 * single chat batch carries exactly that one message.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Chat on a plain Bukkit server: without Paper's chat event the legacy one carries the chat. */
class PaperlessChatIT {

    @Test
    void chatReachesTheDashboardFromTheLegacyChatEvent() throws Exception {
        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            var dir = BukkitServer.folder();
            BukkitServer.writeConfig(dir, BukkitServer.config(dashboard));
            try (HostProcess host = BukkitServer.start(dir, "--no-paper")) {
                host.send("join Pat");
                host.send("chat Pat plain bukkit chat");
                String batch = dashboard.await("/api/v1/plugin/chat");
                // Splitting on "player_username" yields one more part than there are entries, so a
                // batch holding one message splits into 2 parts and gives 1.
                assertEquals(1, batch.split("\"player_username\"").length - 1, batch);
                assertTrue(batch.contains("\"player_username\":\"Pat\",\"channel\":\"global\",\"message\":\"plain bukkit chat\""), batch);
                // The host is stopped explicitly before the try block closes it.
                host.stop("stop");
            }
        }
    }
}
