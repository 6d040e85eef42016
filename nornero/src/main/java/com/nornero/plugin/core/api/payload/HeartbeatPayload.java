/*
 * Describes one server status snapshot. It holds a timestamp, the player count, server and plugin
 * version strings, optional TPS and memory figures, the players marked AFK and an optional list of
 * group names. The AfkPlayerInfo records nest inside it, and the eight-argument constructor
 * delegates to the full one. Every value is final and exposed only through getters.
 */
package com.nornero.plugin.core.api.payload;

import java.util.List;

public class HeartbeatPayload {
    private final long timestamp;
    private final int playerCount;
    private final String serverVersion;
    private final String pluginVersion;
    /**
     * These are boxed types, unlike playerCount, so the caller can pass null when no TPS or memory
     * figure is available, and the getters hand that null back.
     */
    private final Double tps;
    private final Integer memoryUsedMb;
    private final Integer memoryMaxMb;
    /**
     * Each list is stored by reference without copying or null checks, so a caller may pass null
     * or a list it keeps changing.
     */
    private final List<AfkPlayerInfo> afkPlayers;
    private final List<String> availableGroups;

    /**
     * Records one AFK player as a uuid, a username and the afkSince value, all passed in
     * unchanged.
     */
    public static class AfkPlayerInfo {
        private final String uuid;
        private final String username;
        private final long afkSince;

        public AfkPlayerInfo(String uuid, String username, long afkSince) {
            this.uuid = uuid;
            this.username = username;
            this.afkSince = afkSince;
        }

        public String getUuid() { return uuid; }
        public String getUsername() { return username; }
        public long getAfkSince() { return afkSince; }
    }

    /**
     * This is for callers with no group list. It passes null for availableGroups, so
     * getAvailableGroups returns null rather than an empty list.
     */
    public HeartbeatPayload(long timestamp, int playerCount, String serverVersion, String pluginVersion,
                            Double tps, Integer memoryUsedMb, Integer memoryMaxMb,
                            List<AfkPlayerInfo> afkPlayers) {
        this(timestamp, playerCount, serverVersion, pluginVersion, tps, memoryUsedMb, memoryMaxMb, afkPlayers, null);
    }

    public HeartbeatPayload(long timestamp, int playerCount, String serverVersion, String pluginVersion,
                            Double tps, Integer memoryUsedMb, Integer memoryMaxMb,
                            List<AfkPlayerInfo> afkPlayers, List<String> availableGroups) {
        this.timestamp = timestamp;
        this.playerCount = playerCount;
        this.serverVersion = serverVersion;
        this.pluginVersion = pluginVersion;
        this.tps = tps;
        this.memoryUsedMb = memoryUsedMb;
        this.memoryMaxMb = memoryMaxMb;
        this.afkPlayers = afkPlayers;
        this.availableGroups = availableGroups;
    }

    public long getTimestamp() { return timestamp; }
    public int getPlayerCount() { return playerCount; }
    public String getServerVersion() { return serverVersion; }
    public String getPluginVersion() { return pluginVersion; }
    public Double getTps() { return tps; }
    public Integer getMemoryUsedMb() { return memoryUsedMb; }
    public Integer getMemoryMaxMb() { return memoryMaxMb; }
    public List<AfkPlayerInfo> getAfkPlayers() { return afkPlayers; }
    public List<String> getAvailableGroups() { return availableGroups; }
}
