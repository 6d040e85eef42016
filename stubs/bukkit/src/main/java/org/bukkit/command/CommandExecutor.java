/* Stand-in for Bukkit's org.bukkit.command.CommandExecutor: runs a plugin command. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
