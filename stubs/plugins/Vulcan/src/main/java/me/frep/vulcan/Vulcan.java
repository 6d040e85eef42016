/* Stand-in for the Vulcan anti-cheat plugin: "vulcan flag <player> <check> [violation level]" flags
   an online player, firing a VulcanFlagEvent (with no level when none is typed). */
package me.frep.vulcan;

import me.frep.vulcan.api.event.VulcanFlagEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Vulcan extends JavaPlugin {

    /** A wrong word count or a level that is not a number shows the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || args.length > 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        try {
            Double vl = args.length > 3 ? Double.valueOf(args[3]) : null;
            getServer().getPluginManager().callEvent(new VulcanFlagEvent(player, new VulcanFlagEvent.Check(args[2]), vl));
            getLogger().info(player.getName() + " failed " + args[2] + (vl == null ? "" : " (VL " + vl + ")"));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
