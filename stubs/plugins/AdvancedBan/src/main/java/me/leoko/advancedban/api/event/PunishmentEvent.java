/* Stand-in for AdvancedBan's PunishmentEvent: fired when a punishment is issued. */
package me.leoko.advancedban.api.event;

import me.leoko.advancedban.utils.Punishment;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PunishmentEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Punishment punishment;

    public PunishmentEvent(Punishment punishment) {
        this.punishment = punishment;
    }

    public Punishment getPunishment() {
        return punishment;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
