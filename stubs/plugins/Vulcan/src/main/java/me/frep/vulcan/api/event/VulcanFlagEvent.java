/* Stand-in for Vulcan's me.frep.vulcan.api.event.VulcanFlagEvent: a player failed a check; its
   violation level may be missing (null). */
package me.frep.vulcan.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VulcanFlagEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final Check check;
    private final Double vl;

    public VulcanFlagEvent(Player player, Check check, Double vl) {
        this.player = player;
        this.check = check;
        this.vl = vl;
    }

    public Player getPlayer() {
        return player;
    }

    public Check getCheck() {
        return check;
    }

    public Double getVl() {
        return vl;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** The failed check. */
    public static class Check {

        private final String name;

        public Check(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
