/* Stand-in for the AdvancedBan plugin: its ban, tempban, mute, tempmute, kick and warn commands
   record a punishment, fire PunishmentEvent, and do the real thing: a ban refuses the player's
   logins and kicks them, a mute cancels their chat, a kick kicks, a warning is shown. */
package me.leoko.advancedban;

import com.nornero.stubs.bukkit.PunishmentPlugin;

import java.util.Locale;
import java.util.UUID;

import me.leoko.advancedban.api.event.PunishmentEvent;
import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class AdvancedBan extends PunishmentPlugin {

    @Override
    protected String reasonInForce(String kind, UUID uuid) {
        Punishment punishment = PunishmentManager.get().getActive(uuid.toString(), kind.toUpperCase(Locale.ROOT));
        return punishment == null ? null : punishment.getReason();
    }

    @Override
    protected String punish(CommandSender sender, String command, String kind, OfflinePlayer target,
                            String reason, long start, long end) {
        Punishment.Type type = switch (command) {
            case "ban" -> Punishment.Type.BAN;
            case "tempban" -> Punishment.Type.TEMP_BAN;
            case "mute" -> Punishment.Type.MUTE;
            case "tempmute" -> Punishment.Type.TEMP_MUTE;
            case "warn" -> Punishment.Type.WARNING;
            default -> Punishment.Type.KICK;
        };
        Punishment punishment = new Punishment(target.getUniqueId().toString(), target.getName(),
                sender.getName(), reason, type, start, end);
        PunishmentManager.get().addPunishment(punishment);
        getServer().getPluginManager().callEvent(new PunishmentEvent(punishment));
        return type.toString();
    }
}
