/* Stand-in for the LiteBans plugin: its ban, tempban, mute, tempmute, kick, warn, unban and unmute
   commands make and remove entries, fire litebans.api.Events, and do the real thing: a ban refuses
   the player's logins and kicks them, a mute cancels their chat, a kick kicks, a warning is shown. */
package litebans;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import litebans.api.Database;
import litebans.api.Entry;
import litebans.api.Events;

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

public class LiteBans extends JavaPlugin implements Listener {

    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhdw])");

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        Database.get().savePlayerName(player.getUniqueId(), player.getName());
        Entry ban = active("ban", player.getUniqueId().toString());
        if (ban != null) event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned: " + ban.getReason());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Entry mute = active("mute", event.getPlayer().getUniqueId().toString());
        if (mute == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage("You are muted: " + mute.getReason());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        if (args.length == 0) return false;
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String uuid = target.getUniqueId().toString();
        String byUuid = sender instanceof Player p ? p.getUniqueId().toString() : null;
        String byName = sender instanceof Player ? sender.getName() : "#console";
        if (name.startsWith("un")) {
            String state = name.equals("unban") ? "banned" : "muted";
            Entry entry = active(name.substring(2), uuid);
            if (entry == null) {
                sender.sendMessage(target.getName() + " is not " + state + ".");
                return true;
            }
            entry.remove(byUuid);
            Events.get().fireEntryRemoved(entry);
            sender.sendMessage(target.getName() + " is no longer " + state + ".");
            return true;
        }
        long now = System.currentTimeMillis();
        long end = -1L;
        int reasonFrom = 1;
        if (name.startsWith("temp")) {
            Matcher duration = args.length > 1 ? DURATION.matcher(args[1]) : null;
            if (duration == null || !duration.matches()) return false;
            end = now + Long.parseLong(duration.group(1)) * unitMillis(duration.group(2));
            reasonFrom = 2;
        }
        String type = switch (name) {
            case "ban", "tempban" -> "ban";
            case "mute", "tempmute" -> "mute";
            case "warn" -> "warning";
            default -> "kick";
        };
        Player online = target instanceof Player p ? p : null;
        if (type.equals("kick") && online == null) {
            sender.sendMessage(target.getName() + " is not online.");
            return true;
        }
        String reason = args.length > reasonFrom
                ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : "No reason given";
        Entry entry = new Entry(ids.incrementAndGet(), type, uuid, reason, byUuid, byName, now, end);
        entries.add(entry);
        Database.get().savePlayerName(target.getUniqueId(), target.getName());
        Events.get().fireEntryAdded(entry);
        sender.sendMessage(target.getName() + " got a " + name + " (#" + entry.getId() + "): " + reason);
        if (online != null) {
            switch (type) {
                case "ban" -> online.kickPlayer("You are banned: " + reason);
                case "kick" -> online.kickPlayer(reason);
                case "mute" -> online.sendMessage("You are muted: " + reason);
                default -> online.sendMessage("You have been warned: " + reason);
            }
        }
        return true;
    }

    private Entry active(String type, String uuid) {
        return entries.stream().filter(e -> e.getType().equals(type) && e.getUuid().equals(uuid) && e.isActive())
                .findFirst().orElse(null);
    }

    private static long unitMillis(String unit) {
        return switch (unit) {
            case "s" -> 1_000L;
            case "m" -> 60_000L;
            case "h" -> 3_600_000L;
            case "d" -> 86_400_000L;
            default -> 604_800_000L;
        };
    }
}
