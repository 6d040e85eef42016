/* Stand-in for BanManager's BmPlayerMuteEvent: a player was muted (a tempmute too, with its expiry). */
package me.confuser.banmanager.bukkit.api;

import org.bukkit.event.HandlerList;

public class BmPlayerMuteEvent extends BmPunishmentEvent {

    private static final HandlerList handlers = new HandlerList();

    public BmPlayerMuteEvent(PlayerData player, PlayerData actor, String reason, long expires) {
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
