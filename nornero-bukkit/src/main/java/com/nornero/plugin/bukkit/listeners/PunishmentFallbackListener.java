package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PunishmentPayload;
import com.nornero.plugin.core.config.PluginConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Used when no punishment plugin is installed: a kicked player becomes a punishment, a ban when the
 * player is on the ban list by then (a ban kicks after listing the player), else a kick. The staff
 * member is not known here.
 */
public class PunishmentFallbackListener implements Listener {

    private final ApiQueue queue;
    private final PluginConfig config;
    private final CoreProtectService coreProtectService;

    public PunishmentFallbackListener(ApiQueue queue, PluginConfig config, CoreProtectService coreProtectService) {
        this.queue = queue;
        this.config = config;
        this.coreProtectService = coreProtectService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        String type = player.isBanned() ? "ban" : "kick";

        PunishmentPayload payload = new PunishmentPayload(
            uuid,
            "bukkit",
            type,
            uuid,
            player.getName(),
            null,
            null,
            event.getReason(),
            System.currentTimeMillis(),
            null,
            coreProtectService.buildActivityMetadata(player.getName())
        );
        queue.enqueue("/api/v1/plugin/punishments", payload);
    }
}
