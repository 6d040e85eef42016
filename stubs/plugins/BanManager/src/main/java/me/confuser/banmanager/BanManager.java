/* Stand-in for the BanManager plugin: its ban, tempban, mute, tempmute, kick and warn commands (also
   as bm:<command>) fire BmPlayerBanEvent, BmPlayerMuteEvent, BmPlayerKickEvent or BmPlayerWarnEvent,
   and do the real thing: a ban refuses the player's logins and kicks them, a mute cancels their
   chat, a kick kicks, a warning is shown. */
package me.confuser.banmanager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.confuser.banmanager.bukkit.api.BmPlayerBanEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerKickEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerMuteEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerWarnEvent;
import me.confuser.banmanager.bukkit.api.BmPunishmentEvent;
import me.confuser.banmanager.bukkit.api.BmPunishmentEvent.PlayerData;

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

public class BanManager extends JavaPlugin implements Listener {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    /** Bans and mutes, expires 0 for none. */
    private record Record(String kind, UUID uuid, String reason, long expires) {
    }

    private final List<Record> records = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Record ban = active("ban", event.getPlayer().getUniqueId());
        if (ban != null) event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned: " + ban.reason());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Record mute = active("mute", event.getPlayer().getUniqueId());
        if (mute == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("You are muted: " + mute.reason());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        String name = command.getName();
        long expires = 0L;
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
            expires = System.currentTimeMillis() + Long.parseLong(duration.group(1)) * unit;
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
        PlayerData player = new PlayerData(target.getUniqueId(), target.getName());
        PlayerData actor = sender instanceof Player p ? new PlayerData(p.getUniqueId(), p.getName()) : null;
        BmPunishmentEvent event = switch (name) {
            case "ban" -> new BmPlayerBanEvent(player, actor, reason, expires);
            case "mute" -> new BmPlayerMuteEvent(player, actor, reason, expires);
            case "warn" -> new BmPlayerWarnEvent(player, actor, reason, expires);
            default -> new BmPlayerKickEvent(player, actor, reason, expires);
        };
        if (name.equals("ban") || name.equals("mute")) records.add(new Record(name, target.getUniqueId(), reason, expires));
        getServer().getPluginManager().callEvent(event);
        sender.sendMessage(target.getName() + " got a " + command.getName() + ": " + reason);
        if (online != null) {
            switch (name) {
                case "ban" -> online.kickPlayer("You are banned: " + reason);
                case "kick" -> online.kickPlayer(reason);
                case "mute" -> online.sendMessage("You are muted: " + reason);
                default -> online.sendMessage("You have been warned: " + reason);
            }
        }
        return true;
    }

    private Record active(String kind, UUID uuid) {
        long now = System.currentTimeMillis();
        return records.stream().filter(r -> r.kind().equals(kind) && r.uuid().equals(uuid)
                && (r.expires() == 0L || now < r.expires())).findFirst().orElse(null);
    }
}
