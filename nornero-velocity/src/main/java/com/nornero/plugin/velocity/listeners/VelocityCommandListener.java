/*
 * Reports commands run by players on the proxy to the API queue, skipping any whose text starts
 * with a configured blacklist entry. Console and other non-player sources are ignored.
 */
package com.nornero.plugin.velocity.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.StaffCommandPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;

public class VelocityCommandListener {

    private final ApiQueue queue;
    private final PluginConfig config;

    public VelocityCommandListener(ApiQueue queue, PluginConfig config) {
        this.queue = queue;
        this.config = config;
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player player)) return;

        // The "/" prefix means blacklist entries are matched in slash form. Both sides are
        // lowercased, so the entry "/login" also skips "/LOGIN secret" and "/loginhelp".
        String command = "/" + event.getCommand();
        String lower = command.toLowerCase();
        List<String> blacklist = config.getCommandBlacklist();

        for (String blocked : blacklist) {
            if (lower.startsWith(blocked.toLowerCase())) {
                return;
            }
        }

        // The limit of 3 keeps the remaining arguments in one piece, so "ban Steve griefing here"
        // gives target "Steve" and a bare "spawn" gives a null target.
        String[] parts = event.getCommand().split("\\s+", 3);
        String target = parts.length > 1 ? parts[1] : null;

        queue.enqueue("/api/v1/plugin/commands", new StaffCommandPayload(
                player.getUniqueId().toString(),
                player.getUsername(),
                command,
                System.currentTimeMillis(),
                target
        ));
    }
}
