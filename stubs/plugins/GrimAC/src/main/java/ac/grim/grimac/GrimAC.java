/* Stand-in for the Grim anti-cheat plugin: registers its API (GrimAbstractAPI) in the services
   manager, and "grim flag <player> <check> <violations> [details]" flags an online player, posting
   a FlagEvent on its event bus; when disabled, it tells how many listeners are left on the bus. */
package ac.grim.grimac;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimAbstractAPI;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.event.events.FlagEvent;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class GrimAC extends JavaPlugin {

    private final EventBus eventBus = new EventBus();

    @Override
    public void onEnable() {
        GrimAbstractAPI api = () -> eventBus;
        getServer().getServicesManager().register(GrimAbstractAPI.class, api, this, ServicePriority.Normal);
    }

    /** Plugins that hook into Grim unregister their listeners when they are disabled, before Grim. */
    @Override
    public void onDisable() {
        getLogger().info(eventBus.size() + " listener method(s) left on the event bus");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 4 || !args[0].equalsIgnoreCase("flag")) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        double violations;
        try {
            violations = Double.parseDouble(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage("Not a number: " + args[3]);
            return true;
        }
        String verbose = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
        eventBus.post(new FlagEvent(new GrimUser(player.getName()),
                new AbstractCheck(args[2], violations, false), verbose));
        getLogger().info(player.getName() + " failed " + args[2] + " (x" + violations + ") " + verbose);
        return true;
    }
}
