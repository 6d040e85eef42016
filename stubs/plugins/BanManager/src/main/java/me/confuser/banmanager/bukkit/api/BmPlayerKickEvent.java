/* Stand-in for BanManager's BmPlayerKickEvent: a player was kicked. */
package me.confuser.banmanager.bukkit.api;

import org.bukkit.event.HandlerList;

public class BmPlayerKickEvent extends BmPunishmentEvent {

    private static final HandlerList handlers = new HandlerList();

    public BmPlayerKickEvent(PlayerData player, PlayerData actor, String reason, long expires) {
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
