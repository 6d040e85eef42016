/*
 * Serves PlaceholderAPI placeholders under the staffhq identifier. Their values come from config,
 * Bukkit server state, JVM memory figures, an uptime clock, an optional TPS provider, LuckPerms
 * primary groups and the join times kept by PlayerConnectionListener. onRequest first matches
 * fixed keys in a switch. Unmatched keys fall through to the session_duration_ prefix check, and
 * anything else yields null. Uptime counts from the startedAt value fixed at construction.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.bukkit.listeners.PlayerConnectionListener;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;

import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion providing NorneRo-specific placeholders.
 * Registered under the {@code %staffhq_*%} namespace with identifier {@code staffhq}.
 * <p>
 * The {@code persist()} override returns {@code true} so that this expansion
 * survives {@code /papi reload} without needing re-registration.
 * <p>
 * Session-tracking placeholders read join times from
 * PlayerConnectionListener.JOIN_TIMES.
 */
public class StaffHQExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final PluginConfig config;
    /** Epoch-ms timestamp the uptime placeholders count from. */
    private final long startedAt;
    /**
     * May be null; server_tps then reports N/A.
     */
    private final HeartbeatTask.TpsProvider tpsProvider;

    /**
     * Starts the uptime clock at construction time and supplies no TPS provider, so through this
     * constructor server_tps always reads N/A.
     */
    StaffHQExpansion(JavaPlugin plugin, PluginConfig config) {
        this(plugin, config, System.currentTimeMillis(), null);
    }

    /** Constructor with an explicit start time and TPS provider (may be null). */
    public StaffHQExpansion(JavaPlugin plugin, PluginConfig config, long startedAt,
                            HeartbeatTask.TpsProvider tpsProvider) {
        this.plugin = plugin;
        this.config = config;
        this.startedAt = startedAt;
        this.tpsProvider = tpsProvider;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "staffhq";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "StaffHQ";
    }

    @NotNull
    @Override
    public String getVersion() {
        // Reports the plugin's version from its description, the same value the version
        // placeholder returns.
        return plugin.getDescription().getVersion();
    }

    /**
     * Persist across {@code /papi reload} so the expansion does not need to be
     * re-registered after every reload.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        switch (params) {
            case "server_name":
                return config.getServerName();

            case "server_uuid":
                // An unset server id yields an empty string rather than null.
                return config.getServerId() != null ? config.getServerId() : "";

            case "online_count":
                return String.valueOf(Bukkit.getOnlinePlayers().size());

            case "max_players":
                return String.valueOf(Bukkit.getMaxPlayers());

            case "version":
                return plugin.getDescription().getVersion();

            case "server_tps": {
                if (tpsProvider == null) {
                    return "N/A";
                }
                // A null reading is also reported as N/A.
                Double tps = tpsProvider.getTps();
                if (tps == null) {
                    return "N/A";
                }
                // Rounds to one decimal place, so 19.96 becomes 20.0.
                return String.format("%.1f", tps);
            }

            case "memory_used_mb": {
                Runtime rt = Runtime.getRuntime();
                // Used heap is allocated memory minus free memory. Integer division by 1,048,576
                // truncates to whole MiB, so 536,870,912 bytes gives 512.
                long used = rt.totalMemory() - rt.freeMemory();
                return String.valueOf(used / (1024 * 1024));
            }

            case "memory_max_mb": {
                Runtime rt = Runtime.getRuntime();
                return String.valueOf(rt.maxMemory() / (1024 * 1024));
            }

            case "server_uptime_seconds": {
                // Whole seconds since startedAt, truncated by integer division.
                long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
                return String.valueOf(seconds);
            }

            case "server_uptime_human": {
                long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
                return formatUptime(seconds);
            }

            case "staff_online": {
                List<String> staffGroups = config.getStaffGroups();
                // With no staff groups configured, this returns 0 at once without touching
                // LuckPerms.
                if (staffGroups.isEmpty()) {
                    return "0";
                }
                LuckPerms lp;
                try {
                    // The provider throws when LuckPerms is not loaded, and its class is missing when
                    // LuckPerms is not installed; both are reported as zero staff.
                    lp = LuckPermsProvider.get();
                } catch (Exception | NoClassDefFoundError e) {
                    return "0";
                }
                int count = 0;
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    User lpUser = lp.getUserManager().getUser(onlinePlayer.getUniqueId());
                    // getUser returns only users LuckPerms has loaded, so a player it has not
                    // loaded is skipped rather than counted.
                    if (lpUser == null) continue;
                    String primaryGroup = lpUser.getPrimaryGroup();
                    // Only the primary group is compared, by exact string match, so a player who
                    // inherits a staff group but has another primary group is not counted.
                    if (staffGroups.contains(primaryGroup)) {
                        count++;
                    }
                }
                return String.valueOf(count);
            }

            default:
                break;
        }

        // Dynamic: session_duration_<playername>
        if (params.startsWith("session_duration_")) {
            // For example, session_duration_Steve yields the name Steve, which is matched
            // case-insensitively against online players only.
            String targetName = params.substring("session_duration_".length());
            // Find the player by name among online players
            UUID targetUuid = null;
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.getName().equalsIgnoreCase(targetName)) {
                    targetUuid = onlinePlayer.getUniqueId();
                    break;
                }
            }
            // An offline player, or one with no recorded join time, reports 0 rather than null.
            if (targetUuid == null) {
                return "0";
            }
            Long joinTime = PlayerConnectionListener.JOIN_TIMES.get(targetUuid);
            if (joinTime == null) {
                return "0";
            }
            // Elapsed seconds since join, truncated, so 90,500 ms gives 90.
            long durationSeconds = (System.currentTimeMillis() - joinTime) / 1000L;
            return String.valueOf(durationSeconds);
        }

        return null;
    }

    private String formatUptime(long totalSeconds) {
        // Splits the seconds into unpadded hours, minutes and seconds, and hours are not rolled
        // into days: 3725 becomes 1h 2m 5s and 90000 becomes 25h 0m 0s.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return hours + "h " + minutes + "m " + seconds + "s";
    }
}
