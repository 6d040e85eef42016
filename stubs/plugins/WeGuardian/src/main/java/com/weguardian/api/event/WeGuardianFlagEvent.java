/* Stand-in for WeGuardian's com.weguardian.api.event.WeGuardianFlagEvent: a check flagged its user
   (null when the player is gone) at a violation level. */
package com.weguardian.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class WeGuardianFlagEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player user;
    private final String checkName;
    private final double violationLevel;

    public WeGuardianFlagEvent(Player user, String checkName, double violationLevel) {
        this.user = user;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
    }

    public Player getUser() {
        return user;
    }

    public String getCheckName() {
        return checkName;
    }

    public double getViolationLevel() {
        return violationLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
