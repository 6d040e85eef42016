/* Stand-in for the Themis anti-cheat plugin: "themis flag <player> <check type> <score to add>"
   raises an online player's score for the check type and fires a ViolationEvent. */
package com.gmail.olexorus.themis;

import com.gmail.olexorus.themis.api.ThemisApi;
import com.gmail.olexorus.themis.api.ViolationEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Themis extends JavaPlugin {

    /** A wrong word count or a score that is not a number shows the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        try {
            ViolationEvent.CheckType type = new ViolationEvent.CheckType(args[2]);
            double score = ThemisApi.addViolationScore(player, type, Double.parseDouble(args[3]));
            getServer().getPluginManager().callEvent(new ViolationEvent(player, type));
            getLogger().info(player.getName() + " violated " + args[2] + " (score " + score + ")");
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
