/*
 * Turns the plugin's loaded config.yml into a PluginConfig and writes a server id back to that
 * file. load reads every setting from the in-memory configuration and falls back to a fixed
 * default for each scalar key that is missing, so a partial file still builds a complete config.
 * saveServerId changes one key and then saves the whole file.
 */
package com.nornero.plugin.bukkit;

import com.nornero.plugin.core.config.ConfigLoader;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitConfigLoader implements ConfigLoader {

    private final JavaPlugin plugin;

    public BukkitConfigLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PluginConfig load() throws Exception {
        // getConfig returns the configuration already held in memory, so a caller that wants fresh
        // file contents must call reloadConfig before load.
        FileConfiguration cfg = plugin.getConfig();

        // Bukkit's getStringList returns an empty list for a missing key, so these four lists are
        // never null, only possibly empty.
        List<String> blacklist = cfg.getStringList("tracking.command_blacklist");
        List<String> reportCmds = cfg.getStringList("tracking.report_commands");
        List<String> staffGroups = cfg.getStringList("staff-groups");
        List<String> stripArgsCmds = cfg.getStringList("tracking.strip_args_for_commands");

        // server.id defaults to null rather than a placeholder, so a file with no id yields a
        // config whose server id is absent until saveServerId stores one.
        return PluginConfig.builder()
                .apiEndpoint(cfg.getString("api.endpoint", ""))
                .apiKey(cfg.getString("api.key", "CHANGE_ME"))
                .timeoutSeconds(cfg.getInt("api.timeout_seconds", 10))
                .retryAttempts(cfg.getInt("api.retry_attempts", 5))
                .serverId(cfg.getString("server.id", null))
                .serverName(cfg.getString("server.name", "My Server"))
                .serverType(cfg.getString("server.type", "bukkit"))
                .trackChat(cfg.getBoolean("tracking.chat", true))
                .trackCommands(cfg.getBoolean("tracking.commands", true))
                .trackPunishments(cfg.getBoolean("tracking.punishments", true))
                .trackJoinsQuits(cfg.getBoolean("tracking.joins_quits", true))
                .trackRankChanges(cfg.getBoolean("tracking.rank_changes", true))
                .trackReports(cfg.getBoolean("tracking.reports", true))
                .reportCommands(reportCmds)
                .commandBlacklist(blacklist)
                .stripArgsCommands(stripArgsCmds)
                .offlineMode(cfg.getBoolean("offline_mode", false))
                .debug(cfg.getBoolean("debug", false))
                .staffGroups(staffGroups)
                .punishmentExecution(cfg.getBoolean("features.punishment_execution", false))
                .build();
    }

    @Override
    public void saveServerId(String serverId) throws Exception {
        // The new id only replaces the value in the in-memory configuration.
        plugin.getConfig().set("server.id", serverId);
        // saveConfig writes the entire in-memory configuration, so any other unsaved in-memory
        // changes reach config.yml as well.
        plugin.saveConfig();
    }
}
