/* Stand-in for BanManager's BmPlayerBanEvent: a player was banned (a tempban too, with its expiry). */
package me.confuser.banmanager.bukkit.api;

import org.bukkit.event.HandlerList;

public class BmPlayerBanEvent extends BmPunishmentEvent {

    private static final HandlerList handlers = new HandlerList();

    public BmPlayerBanEvent(PlayerData player, PlayerData actor, String reason, long expires) {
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
