package com.nornero.plugin.bukkit.hooks;

/**
 * Resolves a player's last-known username from their UUID string.
 */
@FunctionalInterface
public interface PlayerNameResolver {
    /**
     * Returns the last-known username for the given UUID string,
     * or {@code null} if it cannot be resolved.
     */
    String resolve(String uuid);
}
