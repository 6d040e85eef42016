/* Stand-in for the AAC anti-cheat plugin: "aac flag <player> <hack type> [violations [message]]"
   flags an online player, firing a PlayerViolationEvent (with no violations when none are typed). */
package me.konsolas.aac;

import java.util.Arrays;

import me.konsolas.aac.api.event.PlayerViolationEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AAC extends JavaPlugin {

    /** Too few words or violations that are not a whole number show the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        try {
            Integer violations = args.length > 3 ? Integer.valueOf(args[3]) : null;
            String message = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
            getServer().getPluginManager().callEvent(new PlayerViolationEvent(player,
                    new PlayerViolationEvent.HackType(args[2]), violations, message));
            getLogger().info(player.getName() + " violated " + args[2]
                    + (violations == null ? "" : " (" + violations + ")") + (message == null ? "" : ": " + message));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
