/* Stand-in for the Polar anti-cheat plugin: makes its API reachable through PolarApiAccessor while
   enabled, and "polar flag <player> <check>" fires a DetectionAlertEvent for an online player on the
   API's event repository. */
package top.polar;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import top.polar.api.PolarApiAccessor;
import top.polar.api.user.event.DetectionAlertEvent;

public class Polar extends JavaPlugin {

    @Override
    public void onEnable() {
        PolarApiAccessor.access().set(new PolarApiAccessor.PolarApi());
    }

    @Override
    public void onDisable() {
        PolarApiAccessor.access().set(null);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        PolarApiAccessor.access().get().events().repository().fire(new DetectionAlertEvent(
                new DetectionAlertEvent.User(player.getName(), player.getUniqueId()),
                new DetectionAlertEvent.Check(new DetectionAlertEvent.Type(args[2]))));
        getLogger().info(args[2] + " detected " + player.getName());
        return true;
    }
}
