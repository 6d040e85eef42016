/* A region enter event at WorldGuardHook's second candidate name, beside the WorldGuard stand-in's
   (the first), for the candidate order test. */
package com.mewin.WGRegionEvents.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RegionEnterEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
