package com.nornero.plugin.bukkit.services;

import java.util.Collections;
import java.util.List;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wraps the CoreProtect API (v9+) for block history lookups.
 * All methods return empty results gracefully if CoreProtect is absent or disabled.
 */
public class CoreProtectService {

    private final JavaPlugin plugin;
    private final CoreProtectAPI api;

    public CoreProtectService(JavaPlugin plugin) {
        this.plugin = plugin;
        // Resolved once. If CoreProtect is enabled later, this instance stays unavailable.
        this.api = resolveApi();
    }

    /** Constructor taking a pre-built API, bypassing the plugin lookup. */
    CoreProtectService(CoreProtectAPI api) {
        this.plugin = null;
        this.api = api;
    }

    private CoreProtectAPI resolveApi() {
        Plugin cp = Bukkit.getPluginManager().getPlugin("CoreProtect");
        // The instanceof check guards the cast against a different plugin registered under the
        // same name.
        if (cp == null || !cp.isEnabled() || !(cp instanceof CoreProtect)) {
            return null;
        }
        CoreProtectAPI resolved = ((CoreProtect) cp).getAPI();
        // Require API v9+
        if (resolved == null || resolved.APIVersion() < 9) {
            return null;
        }
        return resolved;
    }

    public boolean isAvailable() {
        return api != null;
    }

    /**
     * Queries CoreProtect for block actions by {@code playerName} within {@code timeSeconds}.
     *
     * @param playerName The in-game player name to look up.
     * @param timeSeconds How far back to look, in seconds (e.g. 86400 = last 24 hours).
     * @return The lookup rows, or an empty list if CoreProtect is unavailable, the lookup
     *         fails or no results are found.
     */
    public List<String[]> lookupPlayerActions(String playerName, int timeSeconds) {
        if (!isAvailable()) return Collections.emptyList();
        try {
            // Only the user restriction is set. The other filters are null and the radius is 0.
            List<String[]> result = api.performLookup(
                    timeSeconds,
                    Collections.singletonList(playerName),
                    null, null, null, null, 0, null
            );
            return result != null ? result : Collections.emptyList();
        } catch (Exception e) {
            plugin.getLogger().warning("CoreProtect lookup failed: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Null when CoreProtect is unavailable.
     */
    public CoreProtectAPI getApi() { return api; }
}
