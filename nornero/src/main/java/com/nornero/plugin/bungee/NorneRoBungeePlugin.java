/*
 * Wires the proxy plugin together on enable: it loads and validates config, builds the API client
 * and queue, starts the queue, and registers listeners according to the tracking flags. It also
 * starts a heartbeat on a private scheduler. The queue is shared by every listener and by the
 * heartbeat, so it must exist and be started before any of them. If config loading fails, onEnable
 * returns before anything is created, and onDisable's null checks then skip every cleanup step.
 */
package com.nornero.plugin.bungee;

import com.nornero.plugin.bungee.listeners.BungeeChatListener;
import com.nornero.plugin.bungee.listeners.BungeeCommandListener;
import com.nornero.plugin.bungee.listeners.BungeePlayerListener;
import com.nornero.plugin.core.api.ApiClient;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;

public class NorneRoBungeePlugin extends Plugin {

    /**
     * All five fields stay null when config loading fails, which is why onDisable checks each one
     * for null.
     */
    private PluginConfig pluginConfig;
    private ApiClient apiClient;
    private ApiQueue apiQueue;
    private ScheduledExecutorService heartbeatScheduler;
    private BungeeChatListener bungeeChatListener;

    @Override
    public void onEnable() {
        // 1. Load config
        try {
            BungeeConfigLoader loader = new BungeeConfigLoader(this);
            pluginConfig = loader.load();
            // Load and validate share one catch, so an invalid value aborts startup just like an
            // unreadable file.
            pluginConfig.validate();
        } catch (Exception e) {
            getLogger().severe("StaffHQ config error: " + e.getMessage());
            getLogger().severe("Disabling StaffHQ. Please fix your config.yml.");
            return;
        }

        // 2. Data folder
        File dataFolder = getDataFolder();
        dataFolder.mkdirs();

        // 3. Core infrastructure
        BungeePluginLogger pluginLogger = new BungeePluginLogger(getLogger(), pluginConfig.isDebug());
        apiClient = new ApiClient(pluginConfig, pluginLogger);
        apiQueue  = new ApiQueue(apiClient, pluginLogger, dataFolder, pluginConfig);
        // The queue is started before any listener exists, so the first events never reach a queue
        // that has not been started.
        apiQueue.start();

        // Async connectivity test
        getProxy().getScheduler().runAsync(this, () -> {
            if (apiClient.testConnection()) {
                getLogger().info("Connected to StaffHQ API at " + pluginConfig.getApiEndpoint());
            } else {
                getLogger().warning("Could not reach StaffHQ API at " + pluginConfig.getApiEndpoint()
                        + ". Events will queue and retry automatically.");
            }
        });

        // 4. Register listeners
        if (pluginConfig.isTrackJoinsQuits()) {
            getProxy().getPluginManager().registerListener(this, new BungeePlayerListener(apiQueue, pluginConfig));
        }
        if (pluginConfig.isTrackChat()) {
            // The chat listener is kept in a field, unlike the other two, because onDisable must
            // flush its buffered messages.
            bungeeChatListener = new BungeeChatListener(apiQueue, pluginConfig);
            getProxy().getPluginManager().registerListener(this, bungeeChatListener);
        }
        if (pluginConfig.isTrackCommands()) {
            getProxy().getPluginManager().registerListener(this, new BungeeCommandListener(apiQueue, pluginConfig));
        }

        // 5. Heartbeat
        heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread, so a scheduler that is not shut down does not keep the JVM alive.
            Thread t = new Thread(r, "staffhq-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The first heartbeat fires after 5 seconds and then every 30 seconds; the player-count
        // lambda is evaluated on each run, so the count stays current.
        heartbeatScheduler.scheduleAtFixedRate(
                new HeartbeatTask(apiQueue, pluginConfig,
                        getDescription().getVersion(),
                        getProxy().getVersion(),
                        () -> getProxy().getPlayers().size(),
                        null,
                        null),
                5, 30, TimeUnit.SECONDS);

        // 6. Done
        getLogger().info("StaffHQ v" + getDescription().getVersion() + " enabled.");
        getLogger().info("Data is sent to " + pluginConfig.getApiEndpoint()
                + ". See privacy-info.example/privacy for details.");
    }

    @Override
    public void onDisable() {
        // The order matters: heartbeats stop first, waiting at most 3 seconds, then the chat
        // buffer is flushed into the queue, and only then is the queue stopped, so the last chat
        // batch is enqueued before the queue stops.
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
            try { heartbeatScheduler.awaitTermination(3, TimeUnit.SECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (bungeeChatListener != null) {
            bungeeChatListener.shutdown();
        }
        if (apiQueue != null) {
            apiQueue.stop();
        }
        getLogger().info("StaffHQ disabled.");
    }
}
