/*
 * Runs one server folder through three starts in a row, and the order matters because the starts
 * share the folder. The first start has no config: it writes the shipped file with key CHANGE_ME
 * and disables the plugin. The second start has a valid config that points at a recording
 * dashboard and holds legacy builder entries, so it must migrate them and connect. The third start
 * must not migrate again.
 */
package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The first start, the CHANGE_ME key, the builder migration and a good config. */
class StartIT {

    @Test
    void firstStartSavesConfigAndStaysOffThenMigratesBuilderOnceAndConnects() throws Exception {
        Path dir = BukkitServer.folder();
        try (HostProcess host = BukkitServer.start(dir)) {
            host.await("[NorneRo] StaffHQ config error: api.key is still set to 'CHANGE_ME'");
            host.await("[NorneRo] StaffHQ disabled.");
            host.stop("stop");
        }
        Path config = dir.resolve("plugins/NorneRo/config.yml");
        String shipped = Files.readString(config);
        assertTrue(shipped.contains("key: \"CHANGE_ME\""));

        try (RecordingDashboard dashboard = new RecordingDashboard()) {
            BukkitServer.writeConfig(dir, BukkitServer.config(dashboard)
                    .replace("  - \"admin\"", "  - \"Builder\"\n  - \"admin\"\n  - \"builder\""));
            try (HostProcess host = BukkitServer.start(dir)) {
                host.await("[NorneRo] Config migration: removed legacy 'builder' entry from staff-groups.");
                host.await("[NorneRo] Connected to StaffHQ API at " + dashboard.endpoint());
                host.stop("stop");
            }
            Map<String, Object> saved = new Yaml().load(Files.readString(config));
            assertEquals(List.of("owner", "admin", "mod", "helper"), saved.get("staff-groups"));

            try (HostProcess host = BukkitServer.start(dir)) {
                host.await("[NorneRo] StaffHQ v1.0.0 enabled.");
                host.stop("stop");
                // This is checked after stop, so the whole output of the third start is searched.
                assertTrue(host.output().stream().noneMatch(l -> l.contains("Config migration")));
            }
        }
    }
}
