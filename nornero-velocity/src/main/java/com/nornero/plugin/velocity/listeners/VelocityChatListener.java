/*
 * Batches player chat messages and hands them to the API queue on the chat endpoint. Event threads
 * append entries to a shared buffer. The flush method drains it when 100 entries pile up, every 5
 * seconds on a daemon thread, and once more at shutdown. It is synchronized, so two drains never
 * send the same snapshot.
 */
package com.nornero.plugin.velocity.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.ChatMessagePayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VelocityChatListener {

    private final ApiQueue queue;
    private final PluginConfig config;
    private final List<ChatMessagePayload.ChatEntry> buffer = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService flusher;

    public VelocityChatListener(ApiQueue queue, PluginConfig config) {
        this.queue = queue;
        this.config = config;
        // The thread is a daemon so the periodic flusher does not keep the JVM alive if shutdown
        // is never called.
        this.flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nornero-chat-flusher");
            t.setDaemon(true);
            return t;
        });
        this.flusher.scheduleAtFixedRate(this::flush, 5L, 5L, TimeUnit.SECONDS);
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        String raw = event.getMessage();
        // Strip legacy section-sign color and format codes
        String plain = raw.replaceAll("\u00a7[0-9a-fk-or]", "");
        buffer.add(new ChatMessagePayload.ChatEntry(
                event.getPlayer().getUniqueId().toString(),
                event.getPlayer().getUsername(),
                "global",
                raw,
                plain,
                System.currentTimeMillis()
        ));
        // This size check runs outside flush's lock, so several event threads may call flush
        // together. The synchronized method runs them one at a time, and later callers find a
        // smaller or empty buffer.
        if (buffer.size() >= 100) {
            flush();
        }
    }

    private synchronized void flush() {
        if (buffer.isEmpty()) return;
        // Only the entries copied are removed, so one added meanwhile waits for the next batch.
        List<ChatMessagePayload.ChatEntry> toSend = new ArrayList<>(buffer);
        buffer.removeAll(toSend);
        queue.enqueue("/api/v1/plugin/chat", new ChatMessagePayload(toSend));
    }

    /**
     * The scheduler is stopped first, then a final flush sends whatever arrived since its last
     * run.
     */
    public void shutdown() {
        flusher.shutdown();
        flush();
    }
}
