/*
 * Fetches pending punishments from the API and turns each one into a console command in the syntax
 * of the punishment plugin found at construction, falling back to vanilla commands. run parses the
 * response, executePunishment validates each entry and builds its command, and the command is
 * dispatched on the main thread through SchedulerUtil. An entry is acknowledged by posting its id
 * back to the API. This happens after a dispatch that returns normally and also when the entry is
 * rejected; a dispatch that throws leaves the entry unacknowledged.
 */
package com.nornero.plugin.bukkit.tasks;

import com.nornero.libs.gson.FieldNamingPolicy;
import com.nornero.libs.gson.Gson;
import com.nornero.libs.gson.GsonBuilder;
import com.nornero.plugin.bukkit.util.SchedulerUtil;
import com.nornero.plugin.core.api.ApiClient;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.ApiResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class PendingPunishmentPoller implements Runnable {

    /**
     * Declaration order mirrors the order detectPlugin checks in, the first being preferred.
     */
    private enum PunishmentPlugin { LITEBANS, ADVANCEDBAN, BANMANAGER, ESSENTIALS, VANILLA }

    private final JavaPlugin plugin;
    private final ApiClient apiClient;
    private final PluginLogger logger;
    private final Gson gson;
    /**
     * Fixed in the constructor; a punishment plugin that loads later does not change the commands
     * built.
     */
    private final PunishmentPlugin detectedPlugin;

    private static final Set<String> ALLOWED_TYPES = Set.of(
            "ban", "tempban", "mute", "tempmute", "kick", "warn", "note"
    );

    /**
     * One to sixteen letters, digits or underscores; with no spaces or symbols, the name cannot
     * split the console command into extra arguments.
     */
    private static final Pattern USERNAME_PATTERN =
            Pattern.compile("^[a-zA-Z0-9_]{1,16}$");

    public PendingPunishmentPoller(JavaPlugin plugin, ApiClient apiClient, PluginLogger logger) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.logger = logger;
        // Snake-case naming maps JSON keys such as target_username and expires_at onto the
        // camel-case fields of PendingPunishment.
        this.gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        this.detectedPlugin = detectPlugin();
        logger.info("Punishment execution via: " + detectedPlugin.name().toLowerCase());
    }

    /**
     * Probes for one marker class per plugin in a fixed order, so a server with both LiteBans and
     * Essentials gets LITEBANS.
     */
    private PunishmentPlugin detectPlugin() {
        if (classExists("litebans.api.Events")) {
            return PunishmentPlugin.LITEBANS;
        } else if (classExists("me.leoko.advancedban.manager.PunishmentManager")) {
            return PunishmentPlugin.ADVANCEDBAN;
        } else if (classExists("me.confuser.banmanager.BanManager")) {
            return PunishmentPlugin.BANMANAGER;
        } else if (classExists("com.earth2me.essentials.Essentials")) {
            return PunishmentPlugin.ESSENTIALS;
        }
        return PunishmentPlugin.VANILLA;
    }

    /**
     * Class.forName also initialises the class when it is found; only a missing class counts as
     * absent.
     */
    private static boolean classExists(String name) {
        try { Class.forName(name); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    /**
     * Any failure, whether from the request or the JSON parsing, is logged at debug level only, so
     * the runnable returns normally for the next scheduled call.
     */
    @Override
    public void run() {
        try {
            ApiResponse response = apiClient.get("/api/v1/plugin/pending-punishments");
            // A non-success status or an empty body ends this poll without touching any
            // punishment.
            if (!response.isSuccess()) return;

            String body = response.getBody();
            if (body == null || body.isEmpty()) return;

            PendingResponse parsed = gson.fromJson(body, PendingResponse.class);
            if (parsed == null || parsed.punishments == null || parsed.punishments.isEmpty()) return;

            for (PendingPunishment p : parsed.punishments) {
                executePunishment(p);
            }
        } catch (Exception e) {
            logger.debug("Pending punishment poll failed: " + e.getMessage());
        }
    }

    /**
     * Each rejection below is acknowledged right away and runs no command.
     */
    private void executePunishment(PendingPunishment p) {
        // Allow-list: only known punishment types
        if (p.type == null || !ALLOWED_TYPES.contains(p.type)) {
            logger.warning("[Dashboard] Rejected punishment with unknown type: " + p.type);
            acknowledge(p.id);
            return;
        }
        // Strict username validation so the name is safe to embed in a console command
        if (p.targetUsername == null || !USERNAME_PATTERN.matcher(p.targetUsername).matches()) {
            logger.warning("[Dashboard] Rejected punishment for invalid username: " + p.targetUsername);
            acknowledge(p.id);
            return;
        }

        // A null command means the detected plugin has no form for this type.
        String command = buildCommand(p);
        if (command == null) {
            logger.warning("Unknown punishment type from dashboard: " + p.type);
            acknowledge(p.id);
            return;
        }

        // The command is dispatched on the main server thread; acknowledge runs there only after
        // dispatchCommand returns, so a thrown dispatch leaves the entry unacknowledged.
        SchedulerUtil.runSync(plugin, () -> {
            try {
                logger.info("[Dashboard] Executing: " + command);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                acknowledge(p.id);
            } catch (Exception e) {
                logger.warning("Failed to execute punishment: " + e.getMessage());
            }
        });
    }

    /**
     * Reason and duration are computed for every type, though only the temp types place the
     * duration in the command.
     */
    private String buildCommand(PendingPunishment p) {
        String reason = sanitizeReason(p.reason);
        String target = p.targetUsername;
        String duration = formatDuration(p.expiresAt);

        switch (detectedPlugin) {
            case LITEBANS:
                return buildLiteBans(p.type, target, reason, duration);
            case ADVANCEDBAN:
                return buildAdvancedBan(p.type, target, reason, duration);
            case BANMANAGER:
                return buildBanManager(p.type, target, reason, duration);
            case ESSENTIALS:
                return buildEssentials(p.type, target, reason, duration);
            case VANILLA:
            default:
                return buildVanilla(p.type, target, reason, duration);
        }
    }

    // ─── LiteBans ───

    private String buildLiteBans(String type, String target, String reason, String duration) {
        switch (type) {
            case "ban": return "litebans:ban " + target + " " + reason;
            case "tempban": return "litebans:tempban " + target + " " + duration + " " + reason;
            case "mute": return "litebans:mute " + target + " " + reason;
            case "tempmute": return "litebans:tempmute " + target + " " + duration + " " + reason;
            case "kick": return "litebans:kick " + target + " " + reason;
            case "warn": return "litebans:warn " + target + " " + reason;
            default: return null;
        }
    }

    // ─── AdvancedBan ───

    private String buildAdvancedBan(String type, String target, String reason, String duration) {
        switch (type) {
            case "ban": return "advancedban:ban " + target + " " + reason;
            case "tempban": return "advancedban:tempban " + target + " " + duration + " " + reason;
            case "mute": return "advancedban:mute " + target + " " + reason;
            case "tempmute": return "advancedban:tempmute " + target + " " + duration + " " + reason;
            case "kick": return "kick " + target + " " + reason;
            case "warn": return "advancedban:warn " + target + " " + reason;
            default: return null;
        }
    }

    // ─── BanManager ───

    private String buildBanManager(String type, String target, String reason, String duration) {
        switch (type) {
            case "ban": return "banmanager:ban " + target + " " + reason;
            case "tempban": return "banmanager:tempban " + target + " " + duration + " " + reason;
            case "mute": return "banmanager:mute " + target + " " + reason;
            case "tempmute": return "banmanager:tempmute " + target + " " + duration + " " + reason;
            case "kick": return "banmanager:kick " + target + " " + reason;
            case "warn": return "banmanager:warn " + target + " " + reason;
            default: return null;
        }
    }

    // ─── Essentials ───

    private String buildEssentials(String type, String target, String reason, String duration) {
        switch (type) {
            case "ban": return "essentials:ban " + target + " " + reason;
            case "tempban": return "essentials:tempban " + target + " " + duration + " " + reason;
            case "mute": return "essentials:mute " + target + " " + reason;
            case "tempmute": return "essentials:tempmute " + target + " " + duration + " " + reason;
            case "kick": return "essentials:kick " + target + " " + reason;
            case "warn": return "kick " + target + " [Warning] " + reason; // warn falls back to a kick
            default: return null;
        }
    }

    // ─── Vanilla ───

    private String buildVanilla(String type, String target, String reason, String duration) {
        switch (type) {
            case "ban": return "ban " + target + " " + reason;
            // The duration is not used here, so a tempban produces the same command as a ban.
            case "tempban": return "ban " + target + " " + reason;
            case "kick": return "kick " + target + " " + reason;
            case "warn": return "kick " + target + " [Warning] " + reason;
            // Returning null sends the caller down its null-command branch, which logs and
            // acknowledges the entry.
            case "mute": case "tempmute":
                logger.warning("Mute not supported without a punishment plugin. Skipping.");
                return null;
            default: return null;
        }
    }

    // ─── Helpers ───

    /**
     * Strips characters that could alter the console command the reason is embedded in,
     * collapses whitespace and caps the length at 256 characters.
     */
    private String sanitizeReason(String raw) {
        // Null or blank input gets the fixed default reason.
        if (raw == null || raw.isBlank()) return "Issued from dashboard";
        // Remove null bytes, semicolons, newlines, slashes, quotes, brackets and backtick/pipe/ampersand/dollar/backslash
        String clean = raw.replaceAll("\0", "")
                .replaceAll("[;\\n\\r`/\"'\\\\|&$(){}\\[\\]<>]", "");
        // Collapse multiple spaces
        clean = clean.replaceAll("\\s+", " ").strip();
        // Enforce 256-char max
        if (clean.length() > 256) clean = clean.substring(0, 256);
        // For example "griefing; /op me" loses ";" and "/" and collapses to "griefing op me";
        // input made only of stripped characters, such as "();", falls back to the default.
        return clean.isBlank() ? "Issued from dashboard" : clean;
    }

    /**
     * A missing expiry is treated as 30 days, written "30d".
     */
    private String formatDuration(Long expiresAt) {
        if (expiresAt == null) return "30d";
        long remaining = expiresAt - System.currentTimeMillis();
        // An expiry already in the past, or less than a minute away, still yields the smallest
        // duration, "1m".
        if (remaining < 60000) return "1m";
        // Each unit is rounded down: 5,400,000 ms is 90 minutes, giving hours = 1 and "1h", and 71
        // hours gives "2d".
        long minutes = remaining / 60000;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h";
        long days = hours / 24;
        return days + "d";
    }

    /**
     * Posts the id to the same path the list came from; a failure is only logged at debug level,
     * so the entry may appear again in a later poll.
     */
    private void acknowledge(int punishmentId) {
        try {
            Map<String, Object> body = new HashMap<>();
            body.put("punishment_id", punishmentId);
            apiClient.post("/api/v1/plugin/pending-punishments", body);
        } catch (Exception e) {
            logger.debug("Failed to acknowledge punishment " + punishmentId + ": " + e.getMessage());
        }
    }

    /**
     * Gson fills this wrapper from the top-level "punishments" array; a missing array leaves it
     * null, which run checks for.
     */
    private static class PendingResponse {
        List<PendingPunishment> punishments;
    }

    /**
     * Gson fills these fields from snake-case keys. A missing id leaves the int at 0, and a
     * missing expires_at leaves expiresAt null, which formatDuration turns into "30d".
     */
    private static class PendingPunishment {
        int id;
        String type;
        String targetUuid;
        String targetUsername;
        String reason;
        Long expiresAt;
        String metadata;
    }
}
