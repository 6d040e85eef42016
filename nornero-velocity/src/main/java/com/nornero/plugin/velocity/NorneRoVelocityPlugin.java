/*
 * Starts the plugin on proxy initialization. It loads and validates the config, builds the API
 * client and send queue, and starts the queue. It then tests the connection in the background,
 * registers the player, chat and command listeners that tracking turns on, and runs a heartbeat on
 * a daemon thread 5 seconds after enable and every 30 seconds after that. On proxy shutdown it
 * stops the heartbeat and the chat listener before stopping the queue they both feed.
 */
package com.nornero.plugin.velocity;

import com.google.inject.Inject;
import com.nornero.plugin.core.api.ApiClient;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;
import com.nornero.plugin.velocity.listeners.VelocityChatListener;
import com.nornero.plugin.velocity.listeners.VelocityCommandListener;
import com.nornero.plugin.velocity.listeners.VelocityPlayerListener;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Proxy entry point: wires config, API client, send queue, listeners and heartbeat when the proxy
 * initializes, and stops the producers before the queue when it shuts down.
 */
public class NorneRoVelocityPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    private PluginConfig pluginConfig;
    private ApiClient apiClient;
    private ApiQueue apiQueue;
    private ScheduledExecutorService heartbeatScheduler;
    /**
     * Kept in a field because it is the only listener that onProxyShutdown shuts down; the player
     * and command listeners are registered and not referenced again.
     */
    private VelocityChatListener velocityChatListener;

    /**
     * Velocity injects the proxy, its slf4j logger and this plugin's own data folder through
     * Guice.
     */
    @Inject
    public NorneRoVelocityPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // 1. Load config
        try {
            // Any exception from loading, including a missing bundled default or a value rejected
            // by validate, is caught below and disables the plugin.
            VelocityConfigLoader loader = new VelocityConfigLoader(dataDirectory);
            pluginConfig = loader.load();
            pluginConfig.validate();
        } catch (Exception e) {
            logger.error("StaffHQ config error: " + e.getMessage());
            logger.error("Disabling StaffHQ. Please fix your config.yml.");
            // Returning here leaves every field null; onProxyShutdown null-checks each one for
            // this case.
            return;
        }

        // 2. Data folder
        File dataFolder = dataDirectory.toFile();
        // The loader has already created this folder when it found or wrote config.yml, so mkdirs
        // normally has nothing to do, and its result is not checked.
        dataFolder.mkdirs();

        // 3. Core infrastructure
        VelocityPluginLogger pluginLogger = new VelocityPluginLogger(logger, pluginConfig.isDebug());
        apiClient = new ApiClient(pluginConfig, pluginLogger);
        apiQueue  = new ApiQueue(apiClient, pluginLogger, dataFolder, pluginConfig);
        // The queue is started before any listener is registered, so the first event a listener
        // enqueues already has a running queue.
        apiQueue.start();

        // Async connectivity test
        server.getScheduler().buildTask(this, () -> {
            // This runs as a proxy scheduler task so a slow or unreachable endpoint does not hold
            // up proxy startup, and a failed test only logs a warning, leaving the plugin enabled.
            if (apiClient.testConnection()) {
                logger.info("Connected to StaffHQ API at " + pluginConfig.getApiEndpoint());
            } else {
                logger.warn("Could not reach StaffHQ API at " + pluginConfig.getApiEndpoint()
                        + ". Events will queue and retry automatically.");
            }
        }).schedule();

        // 4. Register listeners
        if (pluginConfig.isTrackJoinsQuits()) {
            // Each listener is registered only when its tracking flag is true, and the loader
            // defaults all three flags to true.
            server.getEventManager().register(this, new VelocityPlayerListener(apiQueue, pluginConfig));
        }
        if (pluginConfig.isTrackChat()) {
            velocityChatListener = new VelocityChatListener(apiQueue, pluginConfig);
            server.getEventManager().register(this, velocityChatListener);
        }
        if (pluginConfig.isTrackCommands()) {
            server.getEventManager().register(this, new VelocityCommandListener(apiQueue, pluginConfig));
        }

        // 5. Heartbeat
        String version = server.getPluginManager().fromInstance(this)
                .flatMap(container -> container.getDescription().getVersion())
                .orElse("unknown");
        // A daemon thread cannot keep the JVM alive if the proxy exits without running
        // onProxyShutdown.
        heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "staffhq-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The platform string joins the proxy's name and version with a space, and version is
        // "unknown" when the plugin container has none.
        heartbeatScheduler.scheduleAtFixedRate(
                new HeartbeatTask(apiQueue, pluginConfig,
                        version,
                        server.getVersion().getName() + " " + server.getVersion().getVersion(),
                        server::getPlayerCount,
                        null,
                        null),
                5, 30, TimeUnit.SECONDS);

        // 6. Done
        logger.info("StaffHQ v" + version + " enabled.");
        logger.info("Data is sent to " + pluginConfig.getApiEndpoint()
                + ". See privacy-info.example/privacy for details.");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (heartbeatScheduler != null) {
            // shutdown stops further runs, then the method waits up to 3 seconds for a running
            // heartbeat. On interrupt it restores the flag and carries on, so the queue below is
            // still stopped.
            heartbeatScheduler.shutdown();
            try { heartbeatScheduler.awaitTermination(3, TimeUnit.SECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (velocityChatListener != null) {
            velocityChatListener.shutdown();
        }
        if (apiQueue != null) {
            // The queue is stopped last, after the heartbeat and chat listener, so neither hands
            // it work once it has stopped.
            apiQueue.stop();
        }
        logger.info("StaffHQ disabled.");
    }
}
