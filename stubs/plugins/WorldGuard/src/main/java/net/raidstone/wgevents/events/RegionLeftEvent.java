/* Stand-in for the region events add-on's net.raidstone.wgevents.events.RegionLeftEvent: a player left a region. */
package net.raidstone.wgevents.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class RegionLeftEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private final String regionName;

    public RegionLeftEvent(Player player, String regionName) {
        super(player);
        this.regionName = regionName;
    }

    public String getRegionName() {
        return regionName;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
