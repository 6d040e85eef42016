/* Stand-in for Bukkit's org.bukkit.event.player.PlayerLoginEvent: fired before a player joins; a
   listed ban starts it as KICK_BANNED, and a plugin may disallow the login. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private Result result;
    private String message;

    public PlayerLoginEvent(Player player, Result result, String message) {
        super(player);
        this.result = result;
        this.message = message;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public enum Result {
        ALLOWED, KICK_BANNED, KICK_OTHER
    }
}
