/* Stand-in for CombatLogX's combatlogx.api.event.untag.UntagEvent: a player is no longer in combat. */
package combatlogx.api.event.untag;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class UntagEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();

    public UntagEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
