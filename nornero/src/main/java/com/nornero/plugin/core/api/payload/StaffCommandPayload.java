/*
 * Records one executed staff command as the executor's uuid and username, the command text, the
 * time it ran and a target username. Every value is kept as given and read through getters.
 */
package com.nornero.plugin.core.api.payload;

public class StaffCommandPayload {
    private final String playerUuid;
    private final String playerUsername;
    private final String command;
    private final long executedAt;
    /**
     * It is a plain String with no checks, so a command without a target can store null here.
     */
    private final String targetUsername;

    public StaffCommandPayload(String playerUuid, String playerUsername, String command,
                              long executedAt, String targetUsername) {
        this.playerUuid = playerUuid;
        this.playerUsername = playerUsername;
        this.command = command;
        this.executedAt = executedAt;
        this.targetUsername = targetUsername;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerUsername() { return playerUsername; }
    public String getCommand() { return command; }
    public long getExecutedAt() { return executedAt; }
    public String getTargetUsername() { return targetUsername; }
}
