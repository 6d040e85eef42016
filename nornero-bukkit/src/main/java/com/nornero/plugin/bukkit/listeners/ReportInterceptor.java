/*
 * Watches the report commands listed in config, parses a target, an optional category and a
 * reason, and puts a PlayerReportPayload on the ApiQueue. The constructor normalises the watched
 * command names once, so onCommand can compare a lower-cased word with no slash. Each reporter
 * UUID has a 30-second in-memory cooldown that is checked and started only after the message has
 * parsed.
 */
package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PlayerReportPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.util.CooldownManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Watches the configured report commands typed by players and forwards them to the
 * NorneRo API.
 *
 * Pattern matched (case-insensitive command): /report <player> [category] <reason...>
 */
public class ReportInterceptor implements Listener {

    /**
     * Only these four words count as a category; any other third word becomes the start of the
     * reason.
     */
    private static final Set<String> CATEGORIES = new HashSet<>(Arrays.asList("grief", "chat", "exploit", "other"));

    private final ApiQueue queue;
    private final PluginConfig config;
    private final Set<String> watchedCommands;
    /**
     * The cooldown is per reporter UUID and lasts 30,000 ms.
     */
    private final CooldownManager reportCooldown = new CooldownManager(30_000L);

    public ReportInterceptor(ApiQueue queue, PluginConfig config) {
        this.queue = queue;
        this.config = config;
        List<String> cmds = config.getReportCommands();
        this.watchedCommands = new HashSet<>();
        for (String c : cmds) {
            // Lower-cases the name and strips one leading slash, so "/Report" is stored as
            // "report".
            watchedCommands.add(c.toLowerCase().replaceAll("^/", ""));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // A single "/" is rejected here, so the substring below always leaves at least one
        // character.
        if (message == null || message.length() < 2) return;
        // With a limit of 4 the last element keeps the rest of the message, spaces included;
        // "/report Steve grief broke my house" gives [/report, Steve, grief, broke my house].
        String[] parts = message.split("\\s+", 4);
        String cmd = parts[0].substring(1).toLowerCase();
        if (!watchedCommands.contains(cmd)) return;
        // Expect: /cmd <player> [category] <reason...>
        // parts[0]=cmd, parts[1]=player, parts[2]=category or reason start
        if (parts.length < 3) return;

        String targetName = parts[1];
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) return; // Target must be online to resolve the UUID

        String category = null;
        String reason;

        // The category is taken only when text follows it, so "/report Steve grief" leaves the
        // category null and makes "grief" the reason.
        if (parts.length >= 4 && CATEGORIES.contains(parts[2].toLowerCase())) {
            // /report <player> <category> <reason...>
            category = parts[2].toLowerCase();
            reason = parts[3];
        } else {
            // /report <player> <reason...>
            reason = parts.length >= 4 ? parts[2] + " " + parts[3] : parts[2];
        }

        // A trailing space can leave an empty last part: "/report Steve grief " gives reason ""
        // and is dropped.
        if (reason.isBlank()) return;

        Player reporter = event.getPlayer();
        UUID reporterUuid = reporter.getUniqueId();
        if (reportCooldown.isOnCooldown(reporterUuid)) {
            // Rounds up to whole seconds, so 1,500 ms remaining shows as (1500 + 999) / 1000 = 2s.
            long remainSec = (reportCooldown.remainingMs(reporterUuid) + 999L) / 1000L;
            reporter.sendMessage("§cYou can report again in §e" + remainSec + "s§c.");
            return;
        }
        // The use is recorded only once the report has passed every check, so malformed reports do
        // not start a cooldown.
        reportCooldown.recordUse(reporterUuid);
        String finalCategory = category;
        String finalReason = reason;
        PlayerReportPayload payload = new PlayerReportPayload(
                reporter.getUniqueId().toString(),
                target.getUniqueId().toString(),
                finalReason,
                finalCategory
        );
        queue.enqueue("/api/v1/plugin/reports", payload);
    }
}
