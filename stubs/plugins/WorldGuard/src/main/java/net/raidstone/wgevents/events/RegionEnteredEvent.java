/* Stand-in for the region events add-on's net.raidstone.wgevents.events.RegionEnteredEvent: a player entered a region. */
package net.raidstone.wgevents.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class RegionEnteredEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private final String regionName;

    public RegionEnteredEvent(Player player, String regionName) {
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
