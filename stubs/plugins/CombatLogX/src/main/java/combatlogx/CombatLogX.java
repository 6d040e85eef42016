/* Stand-in for the CombatLogX plugin: "combatlogx tag <player> <enemy>" tags an online player as in
   combat with another (TagEvent), "combatlogx untag <player>" ends it (UntagEvent); a tagged player
   who quits or is kicked is punished (PunishEvent, reason QUIT or KICK). */
package combatlogx;

import combatlogx.api.event.punish.PunishEvent;
import combatlogx.api.event.tag.TagEvent;
import combatlogx.api.event.untag.UntagEvent;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CombatLogX extends JavaPlugin implements Listener {

    /**
     * A tag here lasts until the untag command or until the player leaves; CombatLogX's own tags
     * also end when their timer runs out and when the player dies.
     */
    private final Set<UUID> tagged = ConcurrentHashMap.newKeySet();
    private final Set<UUID> kicked = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        kicked.add(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        boolean wasKicked = kicked.remove(player.getUniqueId());
        if (!tagged.remove(player.getUniqueId())) return;
        String reason = wasKicked ? "KICK" : "QUIT";
        getServer().getPluginManager().callEvent(new PunishEvent(player, reason));
        getLogger().info("Punished " + player.getName() + " for leaving in combat (" + reason + ")");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean tag = args.length == 3 && args[0].equalsIgnoreCase("tag");
        if (!tag && !(args.length == 2 && args[0].equalsIgnoreCase("untag"))) return false;
        Player player = getServer().getPlayerExact(args[1]);
        Player enemy = tag ? getServer().getPlayerExact(args[2]) : player;
        if (player == null || enemy == null) {
            sender.sendMessage((player == null ? args[1] : args[2]) + " is not online.");
        } else if (tag) {
            tagged.add(player.getUniqueId());
            getServer().getPluginManager().callEvent(new TagEvent(player, enemy));
            getLogger().info(player.getName() + " is in combat with " + enemy.getName());
        } else if (tagged.remove(player.getUniqueId())) {
            getServer().getPluginManager().callEvent(new UntagEvent(player));
            getLogger().info(player.getName() + " is no longer in combat");
        } else {
            sender.sendMessage(player.getName() + " is not in combat.");
        }
        return true;
    }
}
