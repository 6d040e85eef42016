/* Stand-in for the Essentials plugin: its ban, tempban, mute, tempmute and kick commands do the real
   thing: a ban refuses the player's logins and kicks them, a mute cancels their chat, a kick kicks.
   It tells no other plugin of them (other plugins see only the commands typed). */
package com.earth2me.essentials;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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

public class Essentials extends JavaPlugin implements Listener {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    /** A ban or mute: its reason and when it ends, 0 for never. */
    private record Sentence(String reason, long until) {

        boolean inForce() {
            return until == 0L || System.currentTimeMillis() < until;
        }
    }

    private final Map<UUID, Sentence> bans = new ConcurrentHashMap<>();
    private final Map<UUID, Sentence> mutes = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Sentence ban = bans.get(event.getPlayer().getUniqueId());
        if (ban != null && ban.inForce()) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned: " + ban.reason());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Sentence mute = mutes.get(event.getPlayer().getUniqueId());
        if (mute == null || !mute.inForce()) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("You are muted: " + mute.reason());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        String name = command.getName();
        long until = 0L;
        int reasonFrom = 1;
        if (name.startsWith("temp")) {
            Matcher duration = args.length > 1 ? DURATION.matcher(args[1]) : null;
            if (duration == null || !duration.matches()) return false;
            long unit = switch (duration.group(2)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                default -> 604_800_000L;
            };
            until = System.currentTimeMillis() + Long.parseLong(duration.group(1)) * unit;
            reasonFrom = 2;
            name = name.substring(4);
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        Player online = target instanceof Player p ? p : null;
        if (name.equals("kick") && online == null) {
            sender.sendMessage(target.getName() + " is not online.");
            return true;
        }
        String reason = args.length > reasonFrom
                ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : "No reason given";
        sender.sendMessage(target.getName() + " got a " + command.getName() + ": " + reason);
        switch (name) {
            case "ban" -> {
                bans.put(target.getUniqueId(), new Sentence(reason, until));
                if (online != null) online.kickPlayer("You are banned: " + reason);
            }
            case "mute" -> {
                mutes.put(target.getUniqueId(), new Sentence(reason, until));
                if (online != null) online.sendMessage("You are muted: " + reason);
            }
            default -> online.kickPlayer(reason);
        }
        return true;
    }
}
