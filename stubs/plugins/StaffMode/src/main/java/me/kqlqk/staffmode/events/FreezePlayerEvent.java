/* Stand-in for the StaffMode plugin's me.kqlqk.staffmode.events.FreezePlayerEvent: a staff member
   (the event's player) froze the target. */
package me.kqlqk.staffmode.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class FreezePlayerEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private final Player target;

    public FreezePlayerEvent(Player staff, Player target) {
        super(staff);
        this.target = target;
    }

    public Player getTarget() {
        return target;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
