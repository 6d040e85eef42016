/*
 * Turns config.yml into a PluginConfig and writes server.id back into it. Both load and
 * saveServerId first ensure the file exists, copying the jar's bundled config.yml if it is
 * missing, and then parse it with SnakeYAML into nested maps. Dotted paths such as "api.key" are
 * walked through those maps. A typed getter returns its default when the key is missing or holds
 * the wrong type. For example, api.retry_attempts: "3" written as a quoted string yields 5.
 */
package com.nornero.plugin.velocity;

import com.nornero.plugin.core.config.ConfigLoader;
import com.nornero.plugin.core.config.PluginConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads config.yml from the plugin data directory into a PluginConfig, copying the bundled default
 * on first run. Velocity has no YAML config API of its own, so the file is read with SnakeYAML.
 */
public class VelocityConfigLoader implements ConfigLoader {

    private final Path dataDirectory;
    private final Path configFile;

    public VelocityConfigLoader(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
        this.configFile = dataDirectory.resolve("config.yml");
    }

    @Override
    public PluginConfig load() throws Exception {
        ensureConfigExists();
        Map<String, Object> cfg = read();

        // A missing server.id reads as the default "", and both that and an id of only spaces
        // become null.
        String serverId = getString(cfg, "server.id", "");
        if (serverId != null && serverId.isBlank()) serverId = null;

        // The type check is strict. tracking.chat: "false" written as a quoted string is a String,
        // not a Boolean, so chat tracking falls back to true.
        return PluginConfig.builder()
                .apiEndpoint(getString(cfg, "api.endpoint", ""))
                .apiKey(getString(cfg, "api.key", "CHANGE_ME"))
                .timeoutSeconds(getInt(cfg, "api.timeout_seconds", 10))
                .retryAttempts(getInt(cfg, "api.retry_attempts", 5))
                .serverId(serverId)
                .serverName(getString(cfg, "server.name", "My Server"))
                .serverType(getString(cfg, "server.type", "velocity"))
                .trackChat(getBoolean(cfg, "tracking.chat", true))
                .trackCommands(getBoolean(cfg, "tracking.commands", true))
                .trackPunishments(getBoolean(cfg, "tracking.punishments", true))
                .trackJoinsQuits(getBoolean(cfg, "tracking.joins_quits", true))
                .trackRankChanges(getBoolean(cfg, "tracking.rank_changes", true))
                .commandBlacklist(getStringList(cfg, "tracking.command_blacklist"))
                .offlineMode(getBoolean(cfg, "offline_mode", false))
                .debug(getBoolean(cfg, "debug", false))
                .punishmentExecution(getBoolean(cfg, "features.punishment_execution", false))
                .build();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void saveServerId(String serverId) throws Exception {
        ensureConfigExists();
        Map<String, Object> cfg = read();
        ((Map<String, Object>) cfg.computeIfAbsent("server", k -> new LinkedHashMap<>())).put("id", serverId);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // newBufferedWriter truncates the file and the whole map is dumped again, so the original
        // comments and layout of config.yml are not kept.
        try (Writer out = Files.newBufferedWriter(configFile)) {
            new Yaml(options).dump(cfg, out);
        }
    }

    private Map<String, Object> read() throws IOException {
        try (Reader in = Files.newBufferedReader(configFile)) {
            Map<String, Object> cfg = new Yaml().load(in);
            // An empty file loads as null; every key then takes its default.
            return cfg != null ? cfg : new LinkedHashMap<>();
        }
    }

    /** Follows a dotted path ("api.key") through the nested sections; null when any part is missing. */
    private static Object get(Map<String, Object> cfg, String path) {
        Object node = cfg;
        for (String key : path.split("\\.")) {
            // A scalar on the way ends the walk. With "api: x", the path "api.key" gives null, and
            // so does its default.
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }

    private static String getString(Map<String, Object> cfg, String path, String def) {
        Object value = get(cfg, path);
        // Any non-null value is turned into text, so server.name: 123 becomes "123".
        return value != null ? value.toString() : def;
    }

    private static int getInt(Map<String, Object> cfg, String path, int def) {
        // intValue drops the fraction, so 7.9 gives 7, while a quoted "7" is a String and gives
        // the default.
        return get(cfg, path) instanceof Number number ? number.intValue() : def;
    }

    private static boolean getBoolean(Map<String, Object> cfg, String path, boolean def) {
        return get(cfg, path) instanceof Boolean bool ? bool : def;
    }

    /** Never null, so the listeners that iterate the list need no guard. */
    private static List<String> getStringList(Map<String, Object> cfg, String path) {
        List<String> list = new ArrayList<>();
        if (get(cfg, path) instanceof List<?> values) {
            // String.valueOf turns each element into text, so numbers keep their digits and a null
            // element becomes "null". A non-list value leaves the list empty.
            for (Object value : values) list.add(String.valueOf(value));
        }
        return list;
    }

    private void ensureConfigExists() throws IOException {
        // An existing file is never overwritten. The bundled copy is written only when config.yml
        // is absent.
        if (Files.exists(configFile)) return;
        Files.createDirectories(dataDirectory);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A jar without the resource gives an IOException, which load and saveServerId pass on
            // to their caller.
            if (in == null) throw new IOException("Default config.yml not found in plugin JAR resources.");
            Files.copy(in, configFile);
        }
    }
}
