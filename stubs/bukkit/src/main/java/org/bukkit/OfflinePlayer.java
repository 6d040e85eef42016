/* Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known by name and UUID, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** Whether the server's ban list holds this player's name. */
    boolean isBanned();
}
