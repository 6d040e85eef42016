/* Stand-in for Bukkit's org.bukkit.event.player.PlayerKickEvent: fired before a player is kicked
   (a ban kicks too, after the ban is listed); cancelling it keeps the player online. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private String reason;
    private boolean cancel;

    public PlayerKickEvent(Player playerKicked, String kickReason) {
        super(playerKicked);
        this.reason = kickReason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
