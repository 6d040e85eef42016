/* Stand-in for Bukkit's org.bukkit.Server, written from the calls of the project's Bukkit code and
   its stand-in plugins. The running implementation is com.nornero.stubs.bukkit.StandInServer. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    Logger getLogger();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    /** The player whose name is this one, or else the one whose name starts with it. */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    /** The online player of that name, or an offline one with the offline-mode UUID. */
    OfflinePlayer getOfflinePlayer(String name);

    World getWorld(String name);

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (without a slash) as the sender; false when no command has the label. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** A plugin's command by name, alias or "plugin:name" label. */
    PluginCommand getPluginCommand(String name);
}
