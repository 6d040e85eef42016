package com.nornero.plugin.bukkit;

import com.nornero.stubs.test.HostProcess;
import com.nornero.stubs.test.RecordingDashboard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Runs the built plugin jar (and named stand-in plugins) in the Bukkit stand-in server, in a new
 * folder under target/servers, as a person would with stubs/run.sh.
 */
final class BukkitServer {

    static final Path PLUGIN = Path.of(System.getProperty("plugin.jar"));

    private BukkitServer() {
    }

    static Path folder(String... standIns) throws IOException {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "servers")), "bukkit-");
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.copy(PLUGIN, plugins.resolve(PLUGIN.getFileName()));
        for (String name : standIns) {
            Files.copy(Path.of(System.getProperty("stand-in.plugins"), name, "target", name + ".jar"),
                    plugins.resolve(name + ".jar"));
        }
        return dir;
    }

    /** The config.yml shipped in the plugin jar, pointed at the dashboard. */
    static String config(RecordingDashboard dashboard) throws IOException {
        return RecordingDashboard.shippedConfig(PLUGIN, dashboard.endpoint());
    }

    static Path writeConfig(Path dir, String yaml) throws IOException {
        Path config = Files.createDirectories(dir.resolve("plugins/NorneRo")).resolve("config.yml");
        return Files.writeString(config, yaml);
    }

    static HostProcess start(Path dir, String... args) throws Exception {
        HostProcess host = new HostProcess(Path.of(System.getProperty("host.jar")), dir, args);
        host.await("Done!");
        return host;
    }

    /** The next request to the path whose body contains the text; those before it are passed over. */
    static String next(RecordingDashboard dashboard, String path, String text) throws InterruptedException {
        while (true) {
            String body = dashboard.await(path);
            if (body.contains(text)) return body;
        }
    }

    /** The UUID an offline-mode server gives the name. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
