/* Stand-in helper shared by the stand-in punishment plugins (LiteBans, AdvancedBan, BanManager,
   Essentials), not a Bukkit class: the base of their main classes. Their ban, tempban, mute,
   tempmute, kick and warn commands take <player> [duration like 30m, 2h, 7d] [reason...] and do the
   real thing: a ban refuses the player's logins and kicks them, a mute cancels their chat, a kick
   kicks (an online player only), a warning is shown. Each plugin keeps its own records and tells
   other plugins of them its own way. */
package com.nornero.stubs.bukkit;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public abstract class PunishmentPlugin extends JavaPlugin implements Listener {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    /** The reason of the player's ban or mute (kind "ban" or "mute") in force, or null. */
    protected abstract String reasonInForce(String kind, UUID uuid);

    /**
     * Records the punishment and tells of it: kind is ban, mute, kick or warn, command the command's
     * name (tempban, ...), end 0 for none. Returns what the sender is told the target got.
     */
    protected abstract String punish(CommandSender sender, String command, String kind, OfflinePlayer target,
                                     String reason, long start, long end);

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        String ban = reasonInForce("ban", event.getPlayer().getUniqueId());
        if (ban != null) event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned: " + ban);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        String mute = reasonInForce("mute", event.getPlayer().getUniqueId());
        if (mute == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("You are muted: " + mute);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        String kind = command.getName();
        long start = System.currentTimeMillis();
        long end = 0L;
        int reasonFrom = 1;
        if (kind.startsWith("temp")) {
            Matcher duration = args.length > 1 ? DURATION.matcher(args[1]) : null;
            if (duration == null || !duration.matches()) return false;
            long unit = switch (duration.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;
            };
            end = start + Long.parseLong(duration.group(1)) * unit;
            reasonFrom = 2;
            kind = kind.substring(4);
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        Player online = target instanceof Player p ? p : null;
        if (kind.equals("kick") && online == null) {
            sender.sendMessage(target.getName() + " is not online.");
            return true;
        }
        String reason = args.length > reasonFrom
                ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : "No reason given";
        String got = punish(sender, command.getName(), kind, target, reason, start, end);
        sender.sendMessage(target.getName() + " got a " + got + ": " + reason);
        if (online != null) {
            switch (kind) {
                case "ban" -> online.kickPlayer("You are banned: " + reason);
                case "kick" -> online.kickPlayer(reason);
                case "mute" -> online.sendMessage("You are muted: " + reason);
                default -> online.sendMessage("You have been warned: " + reason);
            }
        }
        return true;
    }
}
