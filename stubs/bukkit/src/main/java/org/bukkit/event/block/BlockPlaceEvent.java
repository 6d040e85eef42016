/* Stand-in for Bukkit's org.bukkit.event.block.BlockPlaceEvent: a player places a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Bukkit's BlockPlaceEvent constructor also takes the replaced block state, the block placed
 * against, the item in hand, canBuild and the hand; this stub's takes only the block and player.
 */
public class BlockPlaceEvent extends BlockEvent {

    private static final HandlerList handlers = new HandlerList();

    public BlockPlaceEvent(Block block, Player player) {
        super(block, player);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
