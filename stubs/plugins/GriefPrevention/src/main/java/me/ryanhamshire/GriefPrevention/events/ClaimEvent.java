/* Stand-in for the base of GriefPrevention's claim lifecycle events: a player's change to a claim. */
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public abstract class ClaimEvent extends PlayerEvent {

    private final Claim claim;

    protected ClaimEvent(Player player, Claim claim) {
        super(player);
        this.claim = claim;
    }

    public Claim getClaim() {
        return claim;
    }
}
