/*
 * Holds one player join event as an immutable record: uuid, username, display name, IP string,
 * timestamp and online-mode flag. Each value is taken as given and returned by its getter.
 */
package com.nornero.plugin.core.api.payload;

public class PlayerJoinPayload {
    private final String uuid;
    private final String username;
    private final String displayName;
    private final String ip;
    private final long timestamp;
    private final boolean onlineMode;

    /**
     * The first four parameters are all Strings, so an argument order mistake, such as swapping
     * username and displayName, compiles without error.
     */
    public PlayerJoinPayload(String uuid, String username, String displayName, String ip, long timestamp, boolean onlineMode) {
        this.uuid = uuid;
        this.username = username;
        this.displayName = displayName;
        this.ip = ip;
        this.timestamp = timestamp;
        this.onlineMode = onlineMode;
    }

    public String getUuid() { return uuid; }
    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getIp() { return ip; }
    public long getTimestamp() { return timestamp; }
    public boolean isOnlineMode() { return onlineMode; }
}
