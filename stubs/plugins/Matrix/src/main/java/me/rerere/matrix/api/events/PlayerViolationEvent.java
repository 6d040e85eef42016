/* Stand-in for Matrix's me.rerere.matrix.api.events.PlayerViolationEvent: a player violated a hack
   type's check; its violations and message. */
package me.rerere.matrix.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerViolationEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final HackType hackType;
    private final int violations;
    private final String message;

    public PlayerViolationEvent(Player player, HackType hackType, int violations, String message) {
        this.player = player;
        this.hackType = hackType;
        this.violations = violations;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public HackType getHackType() {
        return hackType;
    }

    public int getViolations() {
        return violations;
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

    /** The kind of hack the check looks for. */
    public record HackType(String name) {
    }
}
