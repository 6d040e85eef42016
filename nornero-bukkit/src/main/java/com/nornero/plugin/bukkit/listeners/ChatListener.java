package com.nornero.plugin.bukkit.listeners;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.ChatMessagePayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Buffers player chat and sends it in batches every 5 s, or at once when 100 entries pile up. On
 * Paper the chat is taken from Paper's own chat event, and the legacy handler adds nothing, so no
 * message is sent twice.
 */
public class ChatListener implements Listener {

    private final ApiQueue queue;
    private final PluginConfig config;
    /**
     * Copy-on-write list because chat threads and the flusher thread touch it concurrently.
     */
    private final List<ChatMessagePayload.ChatEntry> buffer = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService flusher;
    /** Set once Paper's chat event is registered; the legacy handler then stands down. */
    private volatile boolean paperChatRegistered;

    public ChatListener(ApiQueue queue, PluginConfig config) {
        this.queue  = queue;
        this.config = config;
        this.flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nornero-chat-flusher");
            t.setDaemon(true);
            return t;
        });
        flusher.scheduleAtFixedRate(this::flush, 5, 5, TimeUnit.SECONDS);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (paperChatRegistered) return;
        add(event.getPlayer(), event.getMessage());
    }

    /**
     * Registers Paper's AsyncChatEvent, whose message is an adventure Component, by reflection, so
     * the plugin still loads on a server without it. Its message is taken as plain text.
     */
    public void registerPaperChatEvent(JavaPlugin plugin) {
        Class<? extends Event> eventClass;
        try {
            eventClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent").asSubclass(Event.class);
        } catch (ClassNotFoundException e) {
            // Not Paper: the legacy chat event carries the chat.
            return;
        }
        try {
            Class<?> component = Class.forName("net.kyori.adventure.text.Component");
            Class<?> plainSerializer =
                    Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            Object plainText = plainSerializer.getMethod("plainText").invoke(null);
            Method serialize = plainSerializer.getMethod("serialize", component);
            Method message = eventClass.getMethod("message");
            plugin.getServer().getPluginManager().registerEvent(eventClass, this, EventPriority.MONITOR,
                    (listener, event) -> {
                        try {
                            add(((PlayerEvent) event).getPlayer(), (String) serialize.invoke(plainText, message.invoke(event)));
                        } catch (ReflectiveOperationException e) {
                            throw new EventException(e);
                        }
                    }, plugin, true);
            paperChatRegistered = true;
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("Paper chat event not registered, using the legacy one: " + e);
        }
    }

    private void add(Player player, String message) {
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

        // The size cap flushes on the chat thread instead of waiting for the timer.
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
