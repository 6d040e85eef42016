/*
 * Reports rank changes that staff make by typing commands, for PermissionsEx, GroupManager and
 * PowerRanks command forms. onPlayerCommand splits each command message into words and passes them
 * to tryParse, which returns a RankCommandMatch holding the target name, new rank and a source
 * label. The handler then drops self-targeted and offline targets and puts a RankChangePayload on
 * the ApiQueue. Nothing is parsed while rank tracking is turned off in PluginConfig.
 */
package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.RankChangePayload;
import com.nornero.plugin.core.config.PluginConfig;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class RankChangeCommandDetector implements Listener {

    private final ApiQueue apiQueue;
    private final PluginConfig pluginConfig;
    private final PluginLogger logger;

    public RankChangeCommandDetector(ApiQueue apiQueue, PluginConfig pluginConfig, PluginLogger logger) {
        this.apiQueue = apiQueue;
        this.pluginConfig = pluginConfig;
        this.logger = logger;
    }

    /**
     * MONITOR priority runs this after the other handlers, and ignoreCancelled skips commands they
     * cancelled, so a blocked command is never reported.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!pluginConfig.isTrackRankChanges()) return;

        String message = event.getMessage();
        if (message == null || message.isEmpty()) return;

        // A leading slash is removed before trimming and splitting on runs of whitespace; for
        // example "/pex user Steve group set vip" becomes [pex, user, Steve, group, set, vip].
        String raw = message.startsWith("/") ? message.substring(1) : message;
        String[] parts = raw.trim().split("\\s+");
        // Every recognised form names a player in the second word or later, so a lone command word
        // can never match.
        if (parts.length < 2) return;

        // Only the command word is lower-cased; the player name and rank keep the case that was
        // typed.
        String cmd = parts[0].toLowerCase();
        RankCommandMatch match = tryParse(cmd, parts);
        if (match == null) return;

        Player sender = event.getPlayer();
        // Don't report a player changing their own rank
        if (sender.getName().equalsIgnoreCase(match.playerName)) return;

        // The payload needs the online player's UUID and name, so a target who is not online
        // cannot be reported. The name must match whole, not as the start of another's.
        Player target = Bukkit.getPlayerExact(match.playerName);
        if (target == null) {
            logger.debug("RankChangeCommandDetector: target player '" + match.playerName + "' is not online. Skipping rank change event.");
            return;
        }

        RankChangePayload payload = new RankChangePayload(
                target.getUniqueId().toString(),
                target.getName(),
                sender.getUniqueId().toString(),
                null, // oldRank — not available from command preprocessing
                match.newRank,
                System.currentTimeMillis(),
                "command",
                pluginConfig.getStaffGroups()
        );

        // Only the payload is queued here; when and how it is sent is up to ApiQueue.
        apiQueue.enqueue("/api/v1/plugin/rank-change", payload);
        logger.debug("Rank change detected via command (" + match.source + "): " + target.getName() + " -> " + match.newRank);
    }

    /**
     * Forms are tried in order and the first match wins, with null when none fit. Each length
     * check guards the indexes that form reads, and promote and demote have no group in the
     * command, so they report the fixed words "promoted" and "demoted".
     */
    private RankCommandMatch tryParse(String cmd, String[] parts) {
        // PermissionsEx: /pex user <player> group set <group>
        if ((cmd.equals("pex") || cmd.equals("permissions")) && parts.length >= 6
                && parts[1].equalsIgnoreCase("user") && parts[3].equalsIgnoreCase("group")
                && parts[4].equalsIgnoreCase("set")) {
            return new RankCommandMatch(parts[2], parts[5], "permissionsex");
        }
        // GroupManager: /manuadd <player> <group>
        if (cmd.equals("manuadd") && parts.length >= 3) {
            return new RankCommandMatch(parts[1], parts[2], "groupmanager");
        }
        // GroupManager: /manpromote <player> / /mandemote <player>
        if (cmd.equals("manpromote") && parts.length >= 2) {
            return new RankCommandMatch(parts[1], "promoted", "groupmanager");
        }
        if (cmd.equals("mandemote") && parts.length >= 2) {
            return new RankCommandMatch(parts[1], "demoted", "groupmanager");
        }
        // PowerRanks: /pr setrank <player> <rank> or /powerranks setrank <player> <rank>
        if ((cmd.equals("pr") || cmd.equals("powerranks")) && parts.length >= 4
                && parts[1].equalsIgnoreCase("setrank")) {
            return new RankCommandMatch(parts[2], parts[3], "powerranks");
        }
        return null;
    }

    /**
     * Immutable result of tryParse; source is used only in the debug log line.
     */
    private static class RankCommandMatch {
        final String playerName;
        final String newRank;
        final String source;

        RankCommandMatch(String playerName, String newRank, String source) {
            this.playerName = playerName;
            this.newRank = newRank;
            this.source = source;
        }
    }
}
