/*
 * Eight threads each chat 2000 distinct lines through one listener for a proxied player. The queue
 * subclass records every message it receives instead of sending it. After the threads join,
 * shutdown flushes whatever is still buffered. The test then demands 16000 messages with no
 * duplicates, so no line may be lost or sent twice across concurrent flushes.
 */
package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.bukkit.BukkitPluginLogger;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.ChatMessagePayload;
import com.nornero.plugin.core.config.PluginConfig;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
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
class ChatListenerTest {

    @TempDir
    Path dir;

    @Test
    void everyLineChattedOnManyThreadsIsHandedToTheQueueOnce() throws Exception {
        PluginConfig config = PluginConfig.builder().apiEndpoint("http://127.0.0.1:1").apiKey("key-1").build();
        // The list must be thread-safe because enqueue runs on whichever chatting thread fills a
        // buffer, and also from shutdown.
        List<String> sent = new CopyOnWriteArrayList<>();
        ApiQueue queue = new ApiQueue(null, new BukkitPluginLogger(Logger.getLogger("chat"), false), dir.toFile(), config) {
            @Override
            public void enqueue(String endpoint, Object payload) {
                ((ChatMessagePayload) payload).getMessages().forEach(entry -> sent.add(entry.getMessage()));
            }
        };
        ChatListener listener = new ChatListener(queue, config);
        Player steve = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? UUID.randomUUID() : "Steve");
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            int from = t * 2000;
            threads[t] = new Thread(() -> {
                for (int i = from; i < from + 2000; i++) listener.onChat(new AsyncPlayerChatEvent(true, steve, "line " + i));
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        listener.shutdown();
        assertEquals(16000, sent.size());
        assertEquals(16000, new HashSet<>(sent).size());
    }
}
