/* Stand-in for Intave's de.jpx3.intave.access.check.event.IntaveViolationEvent: a player failed a
   check; the violation level it reached, the details (may be missing, null) and a message. */
package de.jpx3.intave.access.check.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class IntaveViolationEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final String checkName;
    private final double violationLevel;
    private final String details;

    public IntaveViolationEvent(Player player, String checkName, double violationLevel, String details) {
        this.player = player;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
        this.details = details;
    }

    public Player player() {
        return player;
    }

    public String checkName() {
        return checkName;
    }

    public double violationLevelAfterViolation() {
        return violationLevel;
    }

    public String details() {
        return details;
    }

    public String message() {
        return player.getName() + " failed " + checkName + " (VL " + violationLevel + ")";
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
