package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.PunishmentPardonPayload;
import com.nornero.plugin.core.api.payload.PunishmentPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.Map;
import java.util.UUID;

import litebans.api.Database;
import litebans.api.Entry;
import litebans.api.Events;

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
        Map<String, Object> metadata = coreProtectService != null
            ? coreProtectService.buildActivityMetadata(targetName) : null;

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
