/* Stand-in for the Totemguard anti-cheat plugin: "totemguard flag <player> <check> <violations>
   [details]" fires a TotemViolationEvent for the player, or one without a player when no such
   player is online. */
package com.deathmotion.totemguard;

import com.deathmotion.totemguard.api.events.TotemViolationEvent;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Totemguard extends JavaPlugin {

    /** Too few words or violations that are not a whole number show the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        try {
            int violations = Integer.parseInt(args[3]);
            String details = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
            getServer().getPluginManager().callEvent(new TotemViolationEvent(player,
                    new TotemViolationEvent.Check(args[2]), violations, details));
            getLogger().info((player == null ? "A flag without a player (" + args[1] + " is not online)"
                    : player.getName()) + " failed " + args[2] + " (" + violations + ")" + (details == null ? "" : ": " + details));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
