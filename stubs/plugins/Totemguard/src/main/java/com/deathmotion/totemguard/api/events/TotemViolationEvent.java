/* Stand-in for Totemguard's com.deathmotion.totemguard.api.events.TotemViolationEvent: a player
   (null when gone) failed a check; its violations and details. */
package com.deathmotion.totemguard.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TotemViolationEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Check check;
    private final int violations;
    private final String details;

    public TotemViolationEvent(Player player, Check check, int violations, String details) {
        this.player = player;
        this.check = check;
        this.violations = violations;
        this.details = details;
    }

    public Player getPlayer() {
        return player;
    }

    public Check getCheck() {
        return check;
    }

    public int getViolations() {
        return violations;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** The failed check. */
    public record Check(String name) {
    }
}
