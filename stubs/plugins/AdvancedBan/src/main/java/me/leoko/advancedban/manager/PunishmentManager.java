/* Stand-in for AdvancedBan's PunishmentManager: the punishments issued, and which ban or mute of a
   player is in force. */
package me.leoko.advancedban.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leoko.advancedban.utils.Punishment;

public class PunishmentManager {

    private static final PunishmentManager INSTANCE = new PunishmentManager();

    private final List<Punishment> punishments = new CopyOnWriteArrayList<>();

    public static PunishmentManager get() {
        return INSTANCE;
    }

    public void addPunishment(Punishment punishment) {
        punishments.add(punishment);
    }

    /** The player's punishment of that kind ("BAN" or "MUTE", temporary or not) not yet ended, or null. */
    public Punishment getActive(String uuid, String kind) {
        long now = System.currentTimeMillis();
        return punishments.stream().filter(p -> p.getUuid().equals(uuid) && p.getType().name().endsWith(kind)
                && (p.getEnd() == 0L || now < p.getEnd())).findFirst().orElse(null);
    }
}
