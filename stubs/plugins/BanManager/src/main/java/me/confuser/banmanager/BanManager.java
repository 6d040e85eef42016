/* Stand-in for the BanManager plugin: its ban, tempban, mute, tempmute, kick and warn commands
   fire BmPlayerBanEvent, BmPlayerMuteEvent, BmPlayerKickEvent or BmPlayerWarnEvent, and do the
   real thing: a ban refuses the player's logins and kicks them, a mute cancels their chat, a kick
   kicks, a warning is shown. */
package me.confuser.banmanager;

import com.nornero.stubs.bukkit.PunishmentPlugin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.confuser.banmanager.bukkit.api.BmPlayerBanEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerKickEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerMuteEvent;
import me.confuser.banmanager.bukkit.api.BmPlayerWarnEvent;
import me.confuser.banmanager.bukkit.api.BmPunishmentEvent;
import me.confuser.banmanager.bukkit.api.BmPunishmentEvent.PlayerData;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanManager extends PunishmentPlugin {

    /** Bans and mutes, expires 0 for none. */
    private record Record(String kind, UUID uuid, String reason, long expires) {
    }

    private final List<Record> records = new CopyOnWriteArrayList<>();

    @Override
    protected String reasonInForce(String kind, UUID uuid) {
        long now = System.currentTimeMillis();
        return records.stream().filter(r -> r.kind().equals(kind) && r.uuid().equals(uuid)
                && (r.expires() == 0L || now < r.expires())).map(Record::reason).findFirst().orElse(null);
    }

    @Override
    protected String punish(CommandSender sender, String command, String kind, OfflinePlayer target,
                            String reason, long start, long expires) {
        PlayerData player = new PlayerData(target.getUniqueId(), target.getName());
        PlayerData actor = sender instanceof Player p ? new PlayerData(p.getUniqueId(), p.getName()) : null;
        BmPunishmentEvent event = switch (kind) {
            case "ban" -> new BmPlayerBanEvent(player, actor, reason, expires);
            case "mute" -> new BmPlayerMuteEvent(player, actor, reason, expires);
            case "warn" -> new BmPlayerWarnEvent(player, actor, reason, expires);
            default -> new BmPlayerKickEvent(player, actor, reason, expires);
        };
        if (kind.equals("ban") || kind.equals("mute")) records.add(new Record(kind, target.getUniqueId(), reason, expires));
        getServer().getPluginManager().callEvent(event);
        return command;
    }
}
