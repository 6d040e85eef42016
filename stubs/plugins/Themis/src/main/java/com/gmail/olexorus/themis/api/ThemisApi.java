/* Stand-in for Themis's com.gmail.olexorus.themis.api.ThemisApi: each player's violation score per
   check type, raised by each violation. */
package com.gmail.olexorus.themis.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ThemisApi {

    private static final Map<String, Double> SCORES = new ConcurrentHashMap<>();

    private ThemisApi() {
    }

    public static double getViolationScore(Player player, ViolationEvent.CheckType type) {
        return SCORES.getOrDefault(player.getUniqueId() + " " + type.name(), 0.0);
    }

    /** Adds to the player's score for the check type and gives the new score. */
    public static double addViolationScore(Player player, ViolationEvent.CheckType type, double amount) {
        return SCORES.merge(player.getUniqueId() + " " + type.name(), amount, Double::sum);
    }
}
