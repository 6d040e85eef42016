/* Stand-in for CombatLogX's combatlogx.api.event.tag.TagEvent: a player was tagged as in combat with an enemy. */
package combatlogx.api.event.tag;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TagEvent extends PlayerEvent {

    private static final HandlerList handlers = new HandlerList();
    private final Player enemy;

    public TagEvent(Player player, Player enemy) {
        super(player);
        this.enemy = enemy;
    }

    public Player getEnemy() {
        return enemy;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
