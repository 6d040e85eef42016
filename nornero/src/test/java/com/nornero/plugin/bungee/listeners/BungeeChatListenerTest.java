/*
 * Hammers the BungeeCord chat listener from eight threads at once and checks that every line
 * reaches the queue exactly once while full buffers are flushed concurrently. The ApiQueue is
 * never started; its enqueue is overridden to record the message text of each ChatMessagePayload,
 * so no request is ever sent to the endpoint.
 */
package com.nornero.plugin.bungee.listeners;

import com.nornero.plugin.bungee.BungeePluginLogger;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.ChatMessagePayload;
import com.nornero.plugin.core.config.PluginConfig;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Chat from many players at once, while full buffers are flushed on their threads. */
class BungeeChatListenerTest {

    @TempDir
    Path dir;

    @Test
    void everyLineChattedOnManyThreadsIsHandedToTheQueueOnce() throws Exception {
        PluginConfig config = PluginConfig.builder().apiEndpoint("http://127.0.0.1:1").apiKey("key-1").build();
        // A copy-on-write list, because all eight threads may reach enqueue at the same time.
        List<String> sent = new CopyOnWriteArrayList<>();
        ApiQueue queue = new ApiQueue(null, new BungeePluginLogger(Logger.getLogger("chat"), false), dir.toFile(), config) {
            @Override
            public void enqueue(String endpoint, Object payload) {
                ((ChatMessagePayload) payload).getMessages().forEach(entry -> sent.add(entry.getMessage()));
            }
        };
        BungeeChatListener listener = new BungeeChatListener(queue, config);
        // A dynamic proxy stands for the player: getUniqueId gives a new random UUID on each call,
        // and every other method returns "Steve".
        ProxiedPlayer steve = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProxiedPlayer.class},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? UUID.randomUUID() : "Steve");
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            int from = t * 2000;
            threads[t] = new Thread(() -> {
                for (int i = from; i < from + 2000; i++) listener.onChat(new ChatEvent(steve, null, "line " + i));
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        // shutdown flushes the buffers that have not filled yet, so the counts below include every
        // line.
        listener.shutdown();
        // 16000 entries means no line was lost, and 16000 distinct values in the set means no line
        // was handed to the queue twice.
        assertEquals(16000, sent.size());
        assertEquals(16000, new HashSet<>(sent).size());
    }
}
