/* Stand-in for the StaffMode plugin's me.kqlqk.staffmode.events.PlayerEnterStaffModeEvent: a staff member entered staff mode. */
package me.kqlqk.staffmode.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerEnterStaffModeEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    public PlayerEnterStaffModeEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
