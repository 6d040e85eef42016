/* Stand-in for the Essentials plugin: its ban, tempban, mute, tempmute and kick commands do the real
   thing: a ban refuses the player's logins and kicks them, a mute cancels their chat, a kick kicks.
   It tells no other plugin of them (other plugins see only the commands typed). */
package com.earth2me.essentials;

import com.nornero.stubs.bukkit.PunishmentPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Essentials extends PunishmentPlugin {

    /** A ban or mute: its reason and when it ends, 0 for never. */
    private record Sentence(String reason, long until) {

        boolean inForce() {
            return until == 0L || System.currentTimeMillis() < until;
        }
    }

    private final Map<UUID, Sentence> bans = new ConcurrentHashMap<>();
    private final Map<UUID, Sentence> mutes = new ConcurrentHashMap<>();

    @Override
    protected String reasonInForce(String kind, UUID uuid) {
        Sentence sentence = (kind.equals("ban") ? bans : mutes).get(uuid);
        return sentence != null && sentence.inForce() ? sentence.reason() : null;
    }

    @Override
    protected String punish(CommandSender sender, String command, String kind, OfflinePlayer target,
                            String reason, long start, long end) {
        switch (kind) {
            case "ban" -> bans.put(target.getUniqueId(), new Sentence(reason, end));
            case "mute" -> mutes.put(target.getUniqueId(), new Sentence(reason, end));
        }
        return command;
    }
}
