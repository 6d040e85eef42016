/* Stand-in for the LiteBans plugin: its ban, tempban, mute, tempmute, kick, warn, unban and unmute
   commands make and remove entries, fire litebans.api.Events, and do the real thing: a ban refuses
   the player's logins and kicks them, a mute cancels their chat, a kick kicks, a warning is shown. */
package litebans;

import com.nornero.stubs.bukkit.PunishmentPlugin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import litebans.api.Database;
import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerLoginEvent;

public class LiteBans extends PunishmentPlugin {

    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    @Override
    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        Database.get().savePlayerName(player.getUniqueId(), player.getName());
        super.onLogin(event);
    }

    @Override
    protected String reasonInForce(String kind, UUID uuid) {
        Entry entry = active(kind, uuid.toString());
        return entry == null ? null : entry.getReason();
    }

    /** unban and unmute; the other commands are the shared ones. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        if (args.length == 0 || !name.startsWith("un")) return super.onCommand(sender, command, label, args);
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String state = name.equals("unban") ? "banned" : "muted";
        Entry entry = active(name.substring(2), target.getUniqueId().toString());
        if (entry == null) {
            sender.sendMessage(target.getName() + " is not " + state + ".");
            return true;
        }
        entry.remove(sender instanceof Player p ? p.getUniqueId().toString() : null);
        Events.get().fireEntryRemoved(entry);
        sender.sendMessage(target.getName() + " is no longer " + state + ".");
        return true;
    }

    @Override
    protected String punish(CommandSender sender, String command, String kind, OfflinePlayer target,
                            String reason, long start, long end) {
        String byUuid = sender instanceof Player p ? p.getUniqueId().toString() : null;
        String byName = sender instanceof Player ? sender.getName() : "#console";
        Entry entry = new Entry(ids.incrementAndGet(), kind.equals("warn") ? "warning" : kind,
                target.getUniqueId().toString(), reason, byUuid, byName, start, end == 0L ? -1L : end);
        entries.add(entry);
        Database.get().savePlayerName(target.getUniqueId(), target.getName());
        Events.get().fireEntryAdded(entry);
        return command + " (#" + entry.getId() + ")";
    }

    private Entry active(String type, String uuid) {
        return entries.stream().filter(e -> e.getType().equals(type) && e.getUuid().equals(uuid) && e.isActive())
                .findFirst().orElse(null);
    }
}
