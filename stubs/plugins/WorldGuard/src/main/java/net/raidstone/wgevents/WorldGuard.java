/* Stand-in for the WorldGuard plugin with its region events add-on: keeps the regions each player
   is in; "rg enter|leave <player> <region>" moves an online player into or out of a region, firing
   RegionEnteredEvent or RegionLeftEvent when that changes where the player is. */
package net.raidstone.wgevents;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.raidstone.wgevents.events.RegionEnteredEvent;
import net.raidstone.wgevents.events.RegionLeftEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuard extends JavaPlugin {

    private final Map<UUID, Set<String>> regions = new ConcurrentHashMap<>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3) return false;
        boolean enter = args[0].equalsIgnoreCase("enter");
        if (!enter && !args[0].equalsIgnoreCase("leave")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        String region = args[2].toLowerCase();
        Set<String> in = regions.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet());
        if (enter ? !in.add(region) : !in.remove(region)) {
            sender.sendMessage(player.getName() + (enter ? " is already in " : " is not in ") + region + ".");
            return true;
        }
        getServer().getPluginManager().callEvent(enter ? new RegionEnteredEvent(player, region) : new RegionLeftEvent(player, region));
        getLogger().info(player.getName() + (enter ? " entered " : " left ") + "region " + region);
        return true;
    }
}
