package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.PunishmentPardonPayload;
import com.nornero.plugin.core.api.payload.PunishmentPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import litebans.api.Database;
import litebans.api.Entry;
import litebans.api.Events;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Listens for LiteBans punishment events via the LiteBans API.
 * Registers against entryAdded and entryRemoved events and converts them
 * into NorneRo plugin API payloads.
 *
 * CoreProtect lookups are OPTIONAL. When a CoreProtectService is available,
 * each punishment payload is also tagged with a metadata.coreprotect_activity
 * list summarising the player's recent block actions. Without it the
 * metadata is null.
 */
public class LiteBansHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginConfig config;
    private final PluginLogger logger;
    private final PlayerNameResolver nameResolver;
    private final CoreProtectService coreProtectService;

    private Events.Listener registeredListener;

    public LiteBansHook(JavaPlugin plugin, ApiQueue queue, PluginConfig config, PluginLogger logger,
                        CoreProtectService coreProtectService) {
        // The default resolver asks the LiteBans database for the name. Any failure, including a
        // malformed UUID string, yields null, which handlePunishment turns into "Unknown".
        this(plugin, queue, config, logger,
                uuid -> {
                    try {
                        return Database.get().getPlayerName(UUID.fromString(uuid));
                    } catch (Exception e) {
                        return null;
                    }
                },
                coreProtectService);
    }

    /** Package-private constructor with an injected name resolver (no CoreProtect). */
    LiteBansHook(JavaPlugin plugin, ApiQueue queue, PluginConfig config, PluginLogger logger,
                 PlayerNameResolver nameResolver) {
        this(plugin, queue, config, logger, nameResolver, null);
    }

    /** Full constructor — accepts an injected CoreProtectService (may be null). */
    LiteBansHook(JavaPlugin plugin, ApiQueue queue, PluginConfig config, PluginLogger logger,
                 PlayerNameResolver nameResolver, CoreProtectService coreProtectService) {
        this.plugin = plugin;
        this.queue = queue;
        this.config = config;
        this.logger = logger;
        this.nameResolver = nameResolver;
        this.coreProtectService = coreProtectService;
    }

    /**
     * Registers the LiteBans event listener.
     * Call this only after confirming LiteBans is present.
     */
    public void register() {
        // The listener instance is kept because unregister must pass this same object back to
        // LiteBans.
        registeredListener = new Events.Listener() {
            @Override
            public void entryAdded(Entry entry) {
                handlePunishment(entry);
            }

            @Override
            public void entryRemoved(Entry entry) {
                handlePardon(entry);
            }
        };
        Events.get().register(registeredListener);
    }

    /**
     * Unregisters the LiteBans event listener. Safe to call multiple times.
     */
    public void unregister() {
        // The null check and the reset at the end make repeated calls a no-op.
        if (registeredListener == null) return;
        // Any Throwable from LiteBans is swallowed so that shutdown still reaches the reset below.
        try {
            Events.get().unregister(registeredListener);
        } catch (Throwable ignored) {
            // best-effort
        }
        registeredListener = null;
    }

    /**
     * Builds the PunishmentPayload for a new LiteBans entry and enqueues it.
     */
    void handlePunishment(Entry entry) {
        String type = resolveType(entry);
        // resolveType returns null for types other than ban, mute, kick and warning, so those
        // entries send nothing.
        if (type == null) return; // skip non-player-punishment types

        String staffUuid = entry.getExecutorUUID();
        String staffName = entry.getExecutorName();
        // An executor named "#console" marks a console-issued punishment. The UUID is cleared so
        // the punishment is not attributed to a player.
        if ("#console".equals(staffName)) {
            staffUuid = null;
            staffName = "Console";
        }
        // LiteBans uses -1 for no end date. It is sent as null so permanent punishments carry no
        // expiry.
        Long expiresAt = entry.getDateEnd() == -1L ? null : entry.getDateEnd();

        // Resolve affected player's last-known name
        String targetUuid = entry.getUuid();
        String targetName = null;
        if (targetUuid != null) {
            targetName = nameResolver.resolve(targetUuid);
        }
        // An empty name is treated the same as an unresolved one.
        if (targetName == null || targetName.isEmpty()) targetName = "Unknown";

        // Optional CoreProtect integration — adds recent block activity to metadata
        Map<String, Object> metadata = buildCoreProtectMetadata(targetName);

        // The CoreProtect lookup runs by name, so an unresolved target is looked up as the literal
        // "Unknown".
        PunishmentPayload payload = new PunishmentPayload(
            String.valueOf(entry.getId()),
            "litebans",
            type,
            targetUuid,
            targetName,
            staffUuid,
            staffName,
            entry.getReason(),
            entry.getDateStart(),
            expiresAt,
            metadata
        );

        queue.enqueue("/api/v1/plugin/punishments", payload);
        logger.info("[" + type.toUpperCase() + "] Issued by: " + (staffName != null ? staffName : "Console")
            + " | Player: " + targetName + " | Synced to dashboard & Discord");
    }

    /**
     * Builds the PunishmentPardonPayload for a removed LiteBans entry and enqueues it.
     */
    void handlePardon(Entry entry) {
        String pardonedByUuid = entry.getRemovedByUUID();
        // A blank remover UUID is normalised to null so the payload never carries an empty string.
        if (pardonedByUuid != null && pardonedByUuid.isEmpty()) pardonedByUuid = null;

        // The pardon time is the local clock when the event arrives, not a value taken from the
        // entry.
        PunishmentPardonPayload payload = new PunishmentPardonPayload(
            String.valueOf(entry.getId()),
            "litebans",
            pardonedByUuid,
            null,
            System.currentTimeMillis()
        );

        queue.enqueue("/api/v1/plugin/punishments/pardon", payload);
        logger.debug("LiteBans pardon for entry id: " + entry.getId());
    }

    /**
     * Optionally fetches a player's recent CoreProtect block activity and
     * returns it as a metadata map ready for the punishment payload.
     *
     * Returns {@code null} when:
     *   - CoreProtect is absent or unavailable
     *   - the player has no recorded activity in the lookup window
     *   - no row could be parsed (unparseable rows are skipped silently)
     *
     * When non-null the map contains:
     * <pre>
     *   "coreprotect_activity" : List&lt;String&gt;   // formatted action lines
     *   "coreprotect_lookup_seconds" : Integer      // lookup window
     * </pre>
     */
    private Map<String, Object> buildCoreProtectMetadata(String targetName) {
        if (coreProtectService == null || !coreProtectService.isAvailable()) return null;

        // The window is 1800 seconds (30 minutes). The same value is written to the metadata
        // below, so both must change together.
        List<String[]> rows = coreProtectService.lookupPlayerActions(targetName, 1800);
        if (rows == null || rows.isEmpty()) return null;

        CoreProtectAPI api = coreProtectService.getApi();
        // Only the first ten rows are parsed. Rows that fail to parse are not replaced, so fewer
        // than ten lines can result even when more rows exist.
        int limit = Math.min(rows.size(), 10); // Cap at 10 entries
        List<String> entries = new ArrayList<>(limit);
        long nowMs = System.currentTimeMillis();

        for (int i = 0; i < limit; i++) {
            String[] row = rows.get(i);
            try {
                CoreProtectAPI.ParseResult parsed = api.parseResult(row);
                if (parsed == null) continue;

                int actionId = parsed.getActionId(); // 1 = place, 0 = break
                // Action IDs other than 0 and 1 are kept as "action N" rather than dropped.
                String action = actionId == 1 ? "placed" : actionId == 0 ? "broke" : "action " + actionId;
                String material = parsed.getType() != null ? parsed.getType().name() : "UNKNOWN";
                // The cast to long comes before the multiply, which avoids int overflow. For
                // example, now 1,000,000,000 ms and time 999,940 s give 60s ago.
                long ageSecs = (nowMs - (long) parsed.getTime() * 1000L) / 1000L; // time is seconds

                entries.add(action + " " + material
                    + " at " + parsed.getX() + "," + parsed.getY() + "," + parsed.getZ()
                    + " [" + ageSecs + "s ago]");
            } catch (Exception ignored) {
                // Skip malformed/unrecognised rows silently
            }
        }

        // If every row fails, the result is null rather than an empty map, so the payload omits
        // the metadata.
        if (entries.isEmpty()) return null;

        Map<String, Object> meta = new HashMap<>();
        meta.put("coreprotect_activity", entries);
        meta.put("coreprotect_lookup_seconds", 1800);
        return meta;
    }

    private String resolveType(Entry entry) {
        switch (entry.getType()) {
            // Permanence splits bans and mutes into separate dashboard types.
            case "ban":     return entry.isPermanent() ? "ban" : "tempban";
            case "mute":    return entry.isPermanent() ? "mute" : "tempmute";
            case "kick":    return "kick";
            case "warning": return "warn";
            default:        return null;
        }
    }
}
