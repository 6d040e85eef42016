/* Stand-in for Themis's com.gmail.olexorus.themis.api.ViolationEvent: a player violated a check
   type; the player's score for it is kept by ThemisApi. */
package com.gmail.olexorus.themis.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ViolationEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final CheckType type;

    public ViolationEvent(Player player, CheckType type) {
        this.player = player;
        this.type = type;
    }

    public Player getPlayer() {
        return player;
    }

    public CheckType getType() {
        return type;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** The kind of check that was violated. */
    public record CheckType(String name) {
    }
}
