/* Stand-in for CombatLogX's combatlogx.api.event.punish.PunishEvent: a player left while in combat and is punished; the reason is how they left. */
package combatlogx.api.event.punish;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PunishEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private final String reason;

    public PunishEvent(Player player, String reason) {
        super(player);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
