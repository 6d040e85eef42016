/*
 * Carries the three values of a linking confirmation request: player uuid, username and code,
 * stored unchanged and read back through getters.
 */
package com.nornero.plugin.core.api.payload;

/**
 * Payload for linking confirmation request.
 */
public class LinkConfirmPayload {
    /**
     * The fields are snake_case while the constructor parameters and getters are camelCase. The
     * constructor maps each one across by position.
     */
    private final String player_uuid;
    private final String player_username;
    private final String code;

    public LinkConfirmPayload(String playerUuid, String playerUsername, String code) {
        this.player_uuid = playerUuid;
        this.player_username = playerUsername;
        this.code = code;
    }

    public String getPlayerUuid() { return player_uuid; }
    public String getPlayerUsername() { return player_username; }
    public String getCode() { return code; }
}
