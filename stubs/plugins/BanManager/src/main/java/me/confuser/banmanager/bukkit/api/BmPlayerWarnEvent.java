/* Stand-in for BanManager's BmPlayerWarnEvent: a player was warned. */
package me.confuser.banmanager.bukkit.api;

import org.bukkit.event.HandlerList;

public class BmPlayerWarnEvent extends BmPunishmentEvent {

    private static final HandlerList handlers = new HandlerList();

    public BmPlayerWarnEvent(PlayerData player, PlayerData actor, String reason, long expires) {
        super(player, actor, reason, expires);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
