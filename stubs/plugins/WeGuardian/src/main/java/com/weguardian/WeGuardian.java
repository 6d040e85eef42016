/* Stand-in for the WeGuardian anti-cheat plugin: "weguardian flag <player> <check> <violation
   level>" fires a WeGuardianFlagEvent for the player, or one without a user when no such player is
   online. */
package com.weguardian;

import com.weguardian.api.event.WeGuardianFlagEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WeGuardian extends JavaPlugin {

    /** A wrong word count or a level that is not a number shows the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        try {
            double vl = Double.parseDouble(args[3]);
            getServer().getPluginManager().callEvent(new WeGuardianFlagEvent(player, args[2], vl));
            getLogger().info((player == null ? "A flag without a player (" + args[1] + " is not online)"
                    : player.getName()) + " failed " + args[2] + " (VL " + vl + ")");
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
