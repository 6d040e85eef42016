/*
 * Forwards player-issued proxy commands to the API queue as command events. A command is dropped
 * if its lowercased text starts with any lowercased blacklist entry. Otherwise the second
 * whitespace-separated word is sent as a possible target.
 */
package com.nornero.plugin.bungee.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.StaffCommandPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class BungeeCommandListener implements Listener {

    private final ApiQueue queue;
    private final PluginConfig config;

    public BungeeCommandListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
    }

    @EventHandler
    public void onCommand(ChatEvent event) {
        // Only uncancelled commands are handled; non-player senders are ignored.
        if (event.isCancelled() || !event.isCommand()) return;
        if (!(event.getSender() instanceof ProxiedPlayer player)) return;

        String command = event.getMessage();   // already includes leading "/"
        String lower   = command.toLowerCase();

        // Blacklist check (case-insensitive prefix match)
        List<String> blacklist = config.getCommandBlacklist();
        for (String blocked : blacklist) {
            // A prefix match, so the entry "/login" drops "/LOGIN secret" and also "/loginx"; an
            // entry without the slash never matches, because the message starts with "/".
            if (lower.startsWith(blocked.toLowerCase())) return;
        }

        // Best-effort target extraction: second word in the message after the command
        String[] parts = command.split("\\s+", 3);
        String target  = parts.length > 1 ? parts[1] : null;

        queue.enqueue("/api/v1/plugin/commands", new StaffCommandPayload(
                player.getUniqueId().toString(),
                player.getName(),
                command,
                System.currentTimeMillis(),
                target
        ));
    }
}
