/* Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.events.ClaimCreatedEvent: a player made a new claim. */
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable here; GriefPrevention's ClaimCreatedEvent can be cancelled to stop the claim.
 */
public class ClaimCreatedEvent extends ClaimEvent {

    private static final HandlerList handlers = new HandlerList();

    public ClaimCreatedEvent(Player player, Claim claim) {
        super(player, claim);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
