package com.nornero.plugin.bungee.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.ChatMessagePayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Buffers non-command player chat and sends it in batches every 5 s, or at once when 100 entries
 * pile up.
 */
public class BungeeChatListener implements Listener {

    private final ApiQueue queue;
    private final PluginConfig config;
    /**
     * Copy-on-write list because event threads and the flusher thread touch it concurrently.
     */
    private final List<ChatMessagePayload.ChatEntry> buffer = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService flusher;

    public BungeeChatListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
        this.flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nornero-chat-flusher");
            t.setDaemon(true);
            return t;
        });
        flusher.scheduleAtFixedRate(this::flush, 5, 5, TimeUnit.SECONDS);
    }

    // ChatEvent covers both global (non-command) and command messages.
    // We skip commands here — BungeeCommandListener handles those.
    @EventHandler
    public void onChat(ChatEvent event) {
        if (event.isCancelled() || event.isCommand()) return;
        if (!(event.getSender() instanceof ProxiedPlayer player)) return;

        String message = event.getMessage();
        // Removes § colour and format codes, so "§aHi §lall" becomes "Hi all"; the raw message is
        // sent as well.
        String stripped = message.replaceAll("§[0-9a-fk-or]", "");

        buffer.add(new ChatMessagePayload.ChatEntry(
                player.getUniqueId().toString(),
                player.getName(),
                "global",
                message,
                stripped,
                System.currentTimeMillis()
        ));

        // The size cap flushes on the event thread instead of waiting for the timer.
        if (buffer.size() >= 100) flush();
    }

    private synchronized void flush() {
        if (buffer.isEmpty()) return;
        // The snapshot is sent as its own list, and only its entries are removed, so an add that
        // lands meanwhile waits for the next batch. Flushes run one at a time, so none is sent
        // twice.
        List<ChatMessagePayload.ChatEntry> toSend = new ArrayList<>(buffer);
        buffer.removeAll(toSend);
        queue.enqueue("/api/v1/plugin/chat", new ChatMessagePayload(toSend));
    }

    /** Called from onDisable() — flush remaining buffer and stop the scheduler. */
    public void shutdown() {
        flusher.shutdown();
        flush();
    }
}
