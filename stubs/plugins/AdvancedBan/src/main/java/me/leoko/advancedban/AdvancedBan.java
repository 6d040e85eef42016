/* Stand-in for the AdvancedBan plugin: its ban, tempban, mute, tempmute, kick and warn commands
   record a punishment, fire PunishmentEvent, and do the real thing: a ban refuses the player's
   logins and kicks them, a mute cancels their chat, a kick kicks, a warning is shown. */
package me.leoko.advancedban;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leoko.advancedban.api.event.PunishmentEvent;
import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AdvancedBan extends JavaPlugin implements Listener {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Punishment ban = PunishmentManager.get().getActive(event.getPlayer().getUniqueId().toString(), "BAN");
        if (ban != null) event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned: " + ban.getReason());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Punishment mute = PunishmentManager.get().getActive(event.getPlayer().getUniqueId().toString(), "MUTE");
        if (mute == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("You are muted: " + mute.getReason());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        Punishment.Type type = switch (command.getName()) {
            case "ban" -> Punishment.Type.BAN;
            case "tempban" -> Punishment.Type.TEMP_BAN;
            case "mute" -> Punishment.Type.MUTE;
            case "tempmute" -> Punishment.Type.TEMP_MUTE;
            case "warn" -> Punishment.Type.WARNING;
            default -> Punishment.Type.KICK;
        };
        long now = System.currentTimeMillis();
        long end = 0L;
        int reasonFrom = 1;
        if (type.name().startsWith("TEMP_")) {
            Matcher duration = args.length > 1 ? DURATION.matcher(args[1]) : null;
            if (duration == null || !duration.matches()) return false;
            long unit = switch (duration.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;
            };
            end = now + Long.parseLong(duration.group(1)) * unit;
            reasonFrom = 2;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        Player online = target instanceof Player p ? p : null;
        if (type == Punishment.Type.KICK && online == null) {
            sender.sendMessage(target.getName() + " is not online.");
            return true;
        }
        String reason = args.length > reasonFrom
                ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : "No reason given";
        Punishment punishment = new Punishment(target.getUniqueId().toString(), target.getName(),
                sender.getName(), reason, type, now, end);
        PunishmentManager.get().addPunishment(punishment);
        getServer().getPluginManager().callEvent(new PunishmentEvent(punishment));
        sender.sendMessage(target.getName() + " got a " + type + ": " + reason);
        if (online != null) {
            switch (type) {
                case BAN, TEMP_BAN -> online.kickPlayer("You are banned: " + reason);
                case KICK -> online.kickPlayer(reason);
                case MUTE, TEMP_MUTE -> online.sendMessage("You are muted: " + reason);
                default -> online.sendMessage("You have been warned: " + reason);
            }
        }
        return true;
    }
}
