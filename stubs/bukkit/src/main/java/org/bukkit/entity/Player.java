/* Stand-in for Bukkit's org.bukkit.entity.Player: an online player. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    String getDisplayName();

    InetSocketAddress getAddress();

    World getWorld();

    /** Kicks the player (the kick event first, then the quit), unless a plugin cancels the kick. */
    void kickPlayer(String message);
}
