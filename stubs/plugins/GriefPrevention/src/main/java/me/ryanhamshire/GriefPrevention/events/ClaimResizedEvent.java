/* Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.events.ClaimResizedEvent: a player moved a claim's corners; the claim has its new ones. */
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class ClaimResizedEvent extends ClaimEvent {

    private static final HandlerList handlers = new HandlerList();

    public ClaimResizedEvent(Player player, Claim claim) {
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
