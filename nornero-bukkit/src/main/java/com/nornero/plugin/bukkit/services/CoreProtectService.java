package com.nornero.plugin.bukkit.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
     * Optionally fetches a player's recent CoreProtect block activity and
     * returns it as a metadata map ready for the punishment payload.
     *
     * Returns {@code null} when:
     *   - CoreProtect is absent or unavailable
     *   - the player has no recorded activity in the lookup window
     *   - no row could be parsed (unparseable rows are skipped silently)
     *
     * When non-null the map contains:
     * <pre>
     *   "coreprotect_activity" : List&lt;String&gt;   // formatted action lines
     *   "coreprotect_lookup_seconds" : Integer      // lookup window
     * </pre>
     */
    public Map<String, Object> buildActivityMetadata(String targetName) {
        if (!isAvailable()) return null;

        // The window is 1800 seconds (30 minutes). The same value is written to the metadata
        // below, so both must change together.
        List<String[]> rows = lookupPlayerActions(targetName, 1800);
        if (rows == null || rows.isEmpty()) return null;

        // Only the first ten rows are parsed. Rows that fail to parse are not replaced, so fewer
        // than ten lines can result even when more rows exist.
        int limit = Math.min(rows.size(), 10); // Cap at 10 entries
        List<String> entries = new ArrayList<>(limit);
        long nowMs = System.currentTimeMillis();

        for (int i = 0; i < limit; i++) {
            String[] row = rows.get(i);
            try {
                CoreProtectAPI.ParseResult parsed = api.parseResult(row);
                if (parsed == null) continue;

                int actionId = parsed.getActionId(); // 1 = place, 0 = break
                // Action IDs other than 0 and 1 are kept as "action N" rather than dropped.
                String action = actionId == 1 ? "placed" : actionId == 0 ? "broke" : "action " + actionId;
                String material = parsed.getType() != null ? parsed.getType().name() : "UNKNOWN";
                // The time is scaled to milliseconds as a long, so it cannot overflow. For example,
                // now 1,000,000,000 ms and time 999,940 s give 60s ago.
                long ageSecs = (nowMs - parsed.getTime() * 1000L) / 1000L; // time is seconds

                entries.add(action + " " + material
                    + " at " + parsed.getX() + "," + parsed.getY() + "," + parsed.getZ()
                    + " [" + ageSecs + "s ago]");
            } catch (Exception ignored) {
                // Skip malformed/unrecognised rows silently
            }
        }

        // If every row fails, the result is null rather than an empty map, so the payload omits
        // the metadata.
        if (entries.isEmpty()) return null;

        Map<String, Object> meta = new HashMap<>();
        meta.put("coreprotect_activity", entries);
        meta.put("coreprotect_lookup_seconds", 1800);
        return meta;
    }

    /**
     * Null when CoreProtect is unavailable.
     */
    public CoreProtectAPI getApi() { return api; }
}
