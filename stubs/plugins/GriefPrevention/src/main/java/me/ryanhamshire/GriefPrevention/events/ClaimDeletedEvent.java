/* Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent: a player deleted a claim. */
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class ClaimDeletedEvent extends ClaimEvent {

    private static final HandlerList handlers = new HandlerList();

    public ClaimDeletedEvent(Player player, Claim claim) {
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
