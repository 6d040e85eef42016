package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.PunishmentPardonPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Bukkit has no pardon event, so this watches the pardon commands typed by a player or at the
 * console and queues a pardon for the named player. The payload has no target field, so the
 * external id carries the pardoned player's UUID, the key the fallback listener sends punishments
 * under.
 */
public class PardonListener implements Listener {

    /** Plain labels; namespaced ones such as "minecraft:pardon" or "litebans:unban" count too. */
    private static final Set<String> PARDON_COMMANDS = Set.of("pardon", "unban", "unmute");

    private final ApiQueue queue;
    private final PluginConfig config;

    public PardonListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        handle(event.getMessage().substring(1), event.getPlayer().getUniqueId().toString());
    }

    /** Console commands come without a slash; the console is sent as a null pardoner. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        handle(event.getCommand(), null);
    }

    private void handle(String commandLine, String pardonedByUuid) {
        String[] parts = commandLine.trim().split("\\s+");
        if (parts.length < 2) return;
        String label = parts[0].toLowerCase();
        if (!PARDON_COMMANDS.contains(label.substring(label.indexOf(':') + 1))) return;

        String targetUuid = Bukkit.getOfflinePlayer(parts[1]).getUniqueId().toString();
        queue.enqueue("/api/v1/plugin/punishments/pardon", new PunishmentPardonPayload(
                targetUuid,
                "bukkit",
                pardonedByUuid,
                null,
                System.currentTimeMillis()
        ));
    }
}
