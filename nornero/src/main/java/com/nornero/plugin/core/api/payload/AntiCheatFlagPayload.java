/*
 * Carries one anti-cheat flag as an immutable record: which plugin raised it, the player, the
 * check name, a violation level, an experimental marker, free-text details and when it was
 * flagged. The constructor stores every argument as given and each getter returns it unchanged.
 */
package com.nornero.plugin.core.api.payload;

public class AntiCheatFlagPayload {
    private final String sourcePlugin;
    private final String playerUuid;
    private final String playerUsername;
    private final String checkName;
    /**
     * A primitive double, so the level can never be null; a fractional level such as 2.5 is kept
     * exactly as passed.
     */
    private final double violationLevel;
    private final boolean isExperimental;
    private final String details;
    private final long flaggedAt;

    /**
     * No argument is checked. Null strings are stored and returned as they are, so the code that
     * reads this payload must accept them.
     */
    public AntiCheatFlagPayload(String sourcePlugin, String playerUuid, String playerUsername,
                                String checkName, double violationLevel, boolean isExperimental,
                                String details, long flaggedAt) {
        this.sourcePlugin = sourcePlugin;
        this.playerUuid = playerUuid;
        this.playerUsername = playerUsername;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
        this.isExperimental = isExperimental;
        this.details = details;
        this.flaggedAt = flaggedAt;
    }

    public String getSourcePlugin() { return sourcePlugin; }
    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerUsername() { return playerUsername; }
    public String getCheckName() { return checkName; }
    public double getViolationLevel() { return violationLevel; }
    public boolean isExperimental() { return isExperimental; }
    public String getDetails() { return details; }
    public long getFlaggedAt() { return flaggedAt; }
}
