/* Stand-in for the Intave anti-cheat plugin: "intave flag <player> <check> <violation level>
   [details]" flags an online player, firing an IntaveViolationEvent (with no details when none are
   typed). */
package de.jpx3.intave;

import de.jpx3.intave.access.check.event.IntaveViolationEvent;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Intave extends JavaPlugin {

    /** Too few words or a level that is not a number show the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        try {
            String details = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : null;
            IntaveViolationEvent event = new IntaveViolationEvent(player, args[2], Double.parseDouble(args[3]), details);
            getServer().getPluginManager().callEvent(event);
            getLogger().info(event.message() + (details == null ? "" : ": " + details));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
