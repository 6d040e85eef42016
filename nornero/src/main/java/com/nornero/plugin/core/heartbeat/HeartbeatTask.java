/*
 * Builds one heartbeat snapshot each time it runs and puts it on the ApiQueue for the heartbeat
 * path rather than sending it directly. It reads JVM memory figures, asks the player-count
 * provider and any optional TPS, AFK and groups providers for values, and packs them with the
 * version strings and the current time into a HeartbeatPayload. Any exception is swallowed, so a
 * failing provider costs only that tick's heartbeat.
 */
package com.nornero.plugin.core.heartbeat;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.HeartbeatPayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.Collections;
import java.util.List;

/**
 * Shared heartbeat enqueuer.
 */
public class HeartbeatTask implements Runnable {

    private final ApiQueue queue;
    private final PluginConfig config;
    private final String pluginVersion;
    private final String serverVersion;
    private final PlayerCountProvider playerCountProvider;
    private final TpsProvider tpsProvider;
    private final AfkProvider afkProvider;
    private final GroupsProvider groupsProvider;

    public HeartbeatTask(
            ApiQueue queue,
            PluginConfig config,
            String pluginVersion,
            String serverVersion,
            PlayerCountProvider playerCountProvider,
            TpsProvider tpsProvider,
            AfkProvider afkProvider
    ) {
        // Delegates with no groups provider, so heartbeats from this constructor carry null
        // groups.
        this(queue, config, pluginVersion, serverVersion, playerCountProvider, tpsProvider, afkProvider, null);
    }

    public HeartbeatTask(
            ApiQueue queue,
            PluginConfig config,
            String pluginVersion,
            String serverVersion,
            PlayerCountProvider playerCountProvider,
            TpsProvider tpsProvider,
            AfkProvider afkProvider,
            GroupsProvider groupsProvider
    ) {
        this.queue = queue;
        this.config = config;
        this.pluginVersion = pluginVersion;
        this.serverVersion = serverVersion;
        this.playerCountProvider = playerCountProvider;
        this.tpsProvider = tpsProvider;
        this.afkProvider = afkProvider;
        this.groupsProvider = groupsProvider;
    }

    @Override
    public void run() {
        try {
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            // Integer division to whole MiB, e.g. 157,286,400 used bytes / 1,048,576 = 150.
            int memoryUsedMb = (int) (used / (1024 * 1024));
            int memoryMaxMb = (int) (runtime.maxMemory() / (1024 * 1024));
            // Missing providers map differently: TPS and groups become null, but AFK players
            // become an empty list.
            Double tpsValue = tpsProvider != null ? tpsProvider.getTps() : null;
            List<HeartbeatPayload.AfkPlayerInfo> afkPlayers = afkProvider != null
                    ? afkProvider.getAfkPlayers()
                    : Collections.emptyList();

            List<String> groups = groupsProvider != null ? groupsProvider.getGroups() : null;

            HeartbeatPayload payload = new HeartbeatPayload(
                    System.currentTimeMillis(),
                    playerCountProvider.getPlayerCount(),
                    serverVersion,
                    pluginVersion,
                    tpsValue,
                    memoryUsedMb,
                    memoryMaxMb,
                    afkPlayers,
                    groups
            );

            // Only queues the payload; the HTTP send and its retries happen wherever ApiQueue
            // drains.
            queue.enqueue("/api/v1/plugin/heartbeat", payload);
        } catch (Exception ignored) {
            // Heartbeat must never throw.
        }
    }

    /**
     * Callbacks the platform layer implements so this task stays independent of any one server
     * API.
     */
    public interface PlayerCountProvider {
        int getPlayerCount();
    }

    public interface TpsProvider {
        Double getTps();
    }

    public interface AfkProvider {
        List<HeartbeatPayload.AfkPlayerInfo> getAfkPlayers();
    }

    public interface GroupsProvider {
        List<String> getGroups();
    }
}
