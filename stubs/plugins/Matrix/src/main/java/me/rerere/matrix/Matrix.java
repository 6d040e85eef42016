/* Stand-in for the Matrix anti-cheat plugin: "matrix flag <player> <hack type> <violations>
   [message]" flags an online player, firing a PlayerViolationEvent. */
package me.rerere.matrix;

import java.util.Arrays;

import me.rerere.matrix.api.events.PlayerViolationEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Matrix extends JavaPlugin {

    /** Too few words or violations that are not a whole number show the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        try {
            int violations = Integer.parseInt(args[3]);
            String message = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
            getServer().getPluginManager().callEvent(new PlayerViolationEvent(player,
                    new PlayerViolationEvent.HackType(args[2]), violations, message));
            getLogger().info(player.getName() + " violated " + args[2] + " (" + violations + ")" + (message == null ? "" : ": " + message));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
