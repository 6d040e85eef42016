/* Stand-in for a StaffMode plugin: "staffmode <player>" puts an online player into staff mode or
   takes them out of it (PlayerEnterStaffModeEvent, PlayerExitStaffModeEvent); "freeze <staff>
   <player>" freezes a player (FreezePlayerEvent), or unfreezes one already frozen. */
package me.kqlqk.staffmode;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.kqlqk.staffmode.events.FreezePlayerEvent;
import me.kqlqk.staffmode.events.PlayerEnterStaffModeEvent;
import me.kqlqk.staffmode.events.PlayerExitStaffModeEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StaffMode extends JavaPlugin {

    private final Set<UUID> inStaffMode = ConcurrentHashMap.newKeySet();
    private final Set<UUID> frozen = ConcurrentHashMap.newKeySet();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean freeze = command.getName().equals("freeze");
        if (args.length != (freeze ? 2 : 1)) return false;
        Player player = getServer().getPlayerExact(args[0]);
        Player target = freeze ? getServer().getPlayerExact(args[1]) : player;
        if (player == null || target == null) {
            sender.sendMessage((player == null ? args[0] : args[1]) + " is not online.");
        } else if (!freeze) {
            boolean enter = inStaffMode.add(player.getUniqueId());
            if (!enter) inStaffMode.remove(player.getUniqueId());
            getServer().getPluginManager().callEvent(enter ? new PlayerEnterStaffModeEvent(player) : new PlayerExitStaffModeEvent(player));
            getLogger().info(player.getName() + (enter ? " entered" : " left") + " staff mode");
        } else if (frozen.add(target.getUniqueId())) {
            getServer().getPluginManager().callEvent(new FreezePlayerEvent(player, target));
            getLogger().info(player.getName() + " froze " + target.getName());
        } else {
            frozen.remove(target.getUniqueId());
            getLogger().info(player.getName() + " unfroze " + target.getName());
        }
        return true;
    }
}
