/* Stand-in for GriefPrevention's me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent:
   whether a player may build in a claim; the message is the denial reason, null when allowed. */
package me.ryanhamshire.GriefPrevention.events;

import me.ryanhamshire.GriefPrevention.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ClaimPermissionCheckEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player checkedSubject;
    private final Claim claim;
    /**
     * Fixed once the event is built, with no setter; GriefPrevention's event lets listeners set or
     * clear the denial reason.
     */
    private final String message;

    public ClaimPermissionCheckEvent(Player checkedSubject, Claim claim, String message) {
        this.checkedSubject = checkedSubject;
        this.claim = claim;
        this.message = message;
    }

    public Player getCheckedSubject() {
        return checkedSubject;
    }

    public Claim getClaim() {
        return claim;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
