/*
 * Lists a named player's recent block breaks and placements from CoreProtect for staff. onCommand
 * checks permission, arguments, a per-player cooldown and CoreProtect availability. It then hands
 * the lookup to SchedulerUtil.runAsync and prints up to ten parsed rows from a nested runSync
 * callback. The cooldown, keyed by the sender's UUID, is the only state kept between calls.
 */
package com.nornero.plugin.bukkit.commands;

import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.bukkit.util.SchedulerUtil;
import com.nornero.plugin.core.util.CooldownManager;

import java.util.List;
import java.util.UUID;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class InspectCommand implements CommandExecutor {

    private static final int DEFAULT_MINUTES = 10;
    private static final int MAX_RESULTS = 10;

    private final JavaPlugin plugin;
    private final CoreProtectService coreProtectService;
    /**
     * Shared by every invocation; only Player senders are checked and recorded, so console use is
     * never throttled.
     */
    private final CooldownManager inspectCooldown = new CooldownManager(10000L);

    public InspectCommand(JavaPlugin plugin, CoreProtectService coreProtectService) {
        this.plugin = plugin;
        this.coreProtectService = coreProtectService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("staffhq.inspect")) {
            sender.sendMessage("§cYou don't have permission to do that.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: §e/" + label + " inspect <player> [minutes]");
            return true;
        }

        // The use is recorded before CoreProtect availability and the minutes argument are
        // checked, so those error replies also start the cooldown.
        if (sender instanceof Player) {
            UUID uuid = ((Player) sender).getUniqueId();
            if (inspectCooldown.isOnCooldown(uuid)) {
                // Rounds up to whole seconds: 1 ms left shows 1s and 1001 ms shows 2s, so a
                // fraction of a second is not shown as 0s.
                long remainSec = (inspectCooldown.remainingMs(uuid) + 999) / 1000;
                sender.sendMessage("§cPlease wait §e" + remainSec + "s §cbefore inspecting again.");
                return true;
            }
            inspectCooldown.recordUse(uuid);
        }

        if (!coreProtectService.isAvailable()) {
            sender.sendMessage("§cCoreProtect is not available on this server.");
            return true;
        }

        String playerName = args[0];
        int minutes = DEFAULT_MINUTES;

        // Only the second argument is read and any further ones are ignored; zero, negatives and
        // non-numeric text each end the command with an error reply.
        if (args.length >= 2) {
            try {
                minutes = Integer.parseInt(args[1]);
                if (minutes < 1) {
                    sender.sendMessage("§cMinutes must be a positive number.");
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid number: " + args[1]);
                return true;
            }
        }

        // The copy exists because minutes is reassigned above and so cannot be captured by the
        // lambdas; 10 minutes becomes 600 seconds for the lookup.
        final int lookupMinutes = minutes;
        final int lookupSeconds = lookupMinutes * 60;

        sender.sendMessage("§7Looking up §e" + playerName + "§7's block activity for the last §e" + lookupMinutes + " minute(s)...");

        // rows is produced inside the runAsync callback and consumed in the nested runSync
        // callback, which is where every result message to the sender is sent.
        SchedulerUtil.runAsync(plugin, () -> {
            List<String[]> rows = coreProtectService.lookupPlayerActions(playerName, lookupSeconds);

            SchedulerUtil.runSync(plugin, () -> {
                if (rows.isEmpty()) {
                    sender.sendMessage("§7No block activity found for §e" + playerName + "§7.");
                    return;
                }

                CoreProtectAPI api = coreProtectService.getApi();
                sender.sendMessage("§6Block activity for §e" + playerName + "§6 (last " + lookupMinutes + " min):");

                int count = 0;
                for (String[] row : rows) {
                    // count only advances on a printed line, so null or failing rows do not use up
                    // the ten-line cap and more than ten rows may be scanned.
                    if (count >= MAX_RESULTS) break;
                    // Any exception while parsing or formatting a row skips that row silently.
                    try {
                        CoreProtectAPI.ParseResult parsed = api.parseResult(row);
                        if (parsed == null) continue;

                        // getTime is multiplied by 1000 to compare with the millisecond clock; a
                        // row from 90 seconds ago gives ageMs 90000, which formatAge prints as 1m
                        // ago.
                        long ageMs = System.currentTimeMillis() - (parsed.getTime() * 1000L);
                        String ago = formatAge(ageMs);
                        // Only action id 0 is labelled BROKE; every other id is labelled PLACED.
                        String action = parsed.getActionId() == 0 ? "BROKE" : "PLACED";
                        Material mat = parsed.getType();
                        String matName = mat != null ? mat.name() : "UNKNOWN";
                        int x = parsed.getX();
                        int y = parsed.getY();
                        int z = parsed.getZ();

                        sender.sendMessage("§7[" + ago + "] §f" + action + " §e" + matName + " §7at §f" + x + "," + y + "," + z);
                        count++;
                    } catch (Exception ignored) {
                    }
                }

                // Reached when rows existed but none parsed or all threw, since the empty list
                // returned earlier.
                if (count == 0) {
                    sender.sendMessage("§7No parseable block activity found.");
                }
            });
        });

        // Returning true on every path keeps Bukkit from also printing the command's usage text.
        return true;
    }

    /**
     * Truncates rather than rounds: 59999 ms gives 59s ago, 3599999 ms gives 59m ago, 7200000 ms
     * gives 2h ago; a day or more is still shown in hours.
     */
    private String formatAge(long ageMs) {
        long seconds = ageMs / 1000;
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        return hours + "h ago";
    }
}
