/* Stand-in for Bukkit's org.bukkit.event.player.PlayerJoinEvent: fired when a player has joined. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Bukkit's PlayerJoinEvent constructor also takes a join message; this stub's takes only the
 * player.
 */
public class PlayerJoinEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    public PlayerJoinEvent(Player who) {
        super(who);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
