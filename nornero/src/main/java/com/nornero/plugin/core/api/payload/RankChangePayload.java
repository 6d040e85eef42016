/*
 * Records a player's rank change: the player, who made the change, the old and new rank strings, a
 * time, a source string and a list of staff group names. Each value is stored as given and read
 * back through a getter.
 */
package com.nornero.plugin.core.api.payload;

import java.util.List;

public class RankChangePayload {
    private final String playerUuid;
    private final String playerUsername;
    private final String changedByUuid;
    private final String oldRank;
    private final String newRank;
    private final long changedAt;
    private final String source;
    /**
     * Stored by reference without copying or null checks, so changes the caller makes to the list
     * afterwards show through getStaffGroups.
     */
    private final List<String> staffGroups;

    /**
     * Six String parameters and a long come before the list, so the order of oldRank and newRank
     * must be kept: reversing them compiles.
     */
    public RankChangePayload(String playerUuid, String playerUsername, String changedByUuid,
                            String oldRank, String newRank, long changedAt,
                            String source, List<String> staffGroups) {
        this.playerUuid = playerUuid;
        this.playerUsername = playerUsername;
        this.changedByUuid = changedByUuid;
        this.oldRank = oldRank;
        this.newRank = newRank;
        this.changedAt = changedAt;
        this.source = source;
        this.staffGroups = staffGroups;
    }

    public String getPlayerUuid() { return playerUuid; }
    public String getPlayerUsername() { return playerUsername; }
    public String getChangedByUuid() { return changedByUuid; }
    public String getOldRank() { return oldRank; }
    public String getNewRank() { return newRank; }
    public long getChangedAt() { return changedAt; }
    public String getSource() { return source; }
    public List<String> getStaffGroups() { return staffGroups; }
}
