/* Stand-in for the PlaceholderAPI plugin: "papi parse <player> <text>" shows the text with its
   %identifier_params% placeholders filled for that player by the registered expansions. */
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(args[1]), text));
        return true;
    }
}
