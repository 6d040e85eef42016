/*
 * Records a player quit with uuid, username, timestamp and the same online-mode flag used by
 * PlayerJoinPayload. It has no display name or IP.
 */
package com.nornero.plugin.core.api.payload;

public class PlayerQuitPayload {
    private final String uuid;
    private final String username;
    private final long timestamp;
    private final boolean onlineMode;

    public PlayerQuitPayload(String uuid, String username, long timestamp, boolean onlineMode) {
        this.uuid = uuid;
        this.username = username;
        this.timestamp = timestamp;
        this.onlineMode = onlineMode;
    }

    public String getUuid() { return uuid; }
    public String getUsername() { return username; }
    public long getTimestamp() { return timestamp; }
    public boolean isOnlineMode() { return onlineMode; }
}
