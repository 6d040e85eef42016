/* Stand-in for what BanManager's ban, mute, kick and warn events share, written from the calls of
   the project's BanManager hook: the punished player, the actor (null for the console), the reason,
   and the expiry in epoch millis, 0 for none. Each event keeps its own handler list. */
package me.confuser.banmanager.bukkit.api;

import java.util.UUID;

import org.bukkit.event.Event;

public abstract class BmPunishmentEvent extends Event {

    private final PlayerData player;
    private final PlayerData actor;
    private final String reason;
    private final long expires;

    protected BmPunishmentEvent(PlayerData player, PlayerData actor, String reason, long expires) {
        this.player = player;
        this.actor = actor;
        this.reason = reason;
        this.expires = expires;
    }

    public PlayerData getPlayer() {
        return player;
    }

    public PlayerData getActor() {
        return actor;
    }

    public String getReason() {
        return reason;
    }

    public long getExpires() {
        return expires;
    }

    /** A player as BanManager knows them. */
    public static class PlayerData {

        private final UUID uuid;
        private final String name;

        public PlayerData(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }
}
