/* Stand-in for the CoreProtect plugin: logs the blocks players break and place, and hands out its
   API (getAPI) to look them up. */
package net.coreprotect;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin implements Listener {

    private final CoreProtectAPI api = new CoreProtectAPI();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    public CoreProtectAPI getAPI() {
        return api;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        api.log(event.getPlayer().getName(), 0, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        api.log(event.getPlayer().getName(), 1, event.getBlock());
    }
}
