/* Stand-in for Bukkit's org.bukkit.command.CommandSender: a player or the console. */
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    /** Ops and the console hold every permission; others those whose plugin.yml default allows. */
    boolean hasPermission(String name);

    boolean isOp();
}
