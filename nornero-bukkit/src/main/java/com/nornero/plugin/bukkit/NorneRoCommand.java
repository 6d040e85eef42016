/*
 * Dispatches the plugin's command on its first argument. With no arguments it prints the version;
 * link sends a confirmation code to the API; reload re-runs the plugin's reload; inspect forwards
 * the remaining arguments; version prints the version. Link applies a per-player cooldown, posts
 * the code on an async task, and reports the outcome back on the main thread. Tab completion only
 * suggests sub-commands for the first argument.
 */
package com.nornero.plugin.bukkit;

import com.nornero.plugin.bukkit.commands.InspectCommand;
import com.nornero.plugin.bukkit.util.SchedulerUtil;
import com.nornero.plugin.core.api.ApiClient;
import com.nornero.plugin.core.api.payload.ApiResponse;
import com.nornero.plugin.core.api.payload.LinkConfirmPayload;
import com.nornero.plugin.core.util.CooldownManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /staffhq and /nornero commands:
 *   <ul>
 *     <li>/staffhq link &lt;code&gt; -- confirm a Discord-initiated link</li>
 *     <li>/staffhq reload            -- reload config.yml &amp; restart subsystems (admin)</li>
 *     <li>/staffhq version           -- print plugin version</li>
 *     <li>/staffhq inspect &lt;player&gt; [minutes] -- the player's CoreProtect block activity</li>
 *   </ul>
 */
public class NorneRoCommand implements CommandExecutor, TabCompleter {

    /**
     * Used for the version string and to run reload and the link scheduling.
     */
    private final NorneRoPlugin plugin;
    /**
     * Fixed at construction, so the plugin builds a new command after reload to pick up a new
     * client.
     */
    private final ApiClient apiClient;
    /**
     * Built in the constructor from the plugin's CoreProtect service, so the plugin must create
     * that service before it creates this command.
     */
    private final InspectCommand inspectCommand;

    /**
     * Each command instance has its own cooldown map, so replacing the command on reload also
     * clears every pending link cooldown.
     */
    private final CooldownManager linkCooldown = new CooldownManager(5_000L); // 5 seconds

    public NorneRoCommand(NorneRoPlugin plugin, ApiClient apiClient) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.inspectCommand = new InspectCommand(plugin, plugin.getCoreProtectService());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never falls back to printing the usage text from
        // plugin.yml.
        if (args.length == 0) {
            sender.sendMessage("§6StaffHQ §7v" + plugin.getDescription().getVersion());
            sender.sendMessage("§7Use §e/staffhq link <code> §7to link your Discord account.");
            return true;
        }

        // Lower-casing makes sub-commands case-insensitive, so "LINK" and "Link" both reach
        // handleLink.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "link":
                return handleLink(sender, args);
            case "reload":
                // Only reload checks permission here; link and version are open to any sender.
                if (!sender.hasPermission("nornero.admin")) {
                    sender.sendMessage("§cYou don't have permission to do that.");
                    return true;
                }
                return handleReload(sender);
            case "inspect":
                // The inspect command checks its own permission and reads the arguments after
                // "inspect".
                return inspectCommand.onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
            case "version":
                sender.sendMessage("§6StaffHQ §7version §e" + plugin.getDescription().getVersion());
                return true;
            // Any other first word, including inspect typos, gets this message rather than a usage
            // printout.
            default:
                sender.sendMessage("§cUnknown sub-command. Use §e/staffhq link <code>§c.");
                return true;
        }
    }

    private boolean handleLink(CommandSender sender, String[] args) {
        // The link payload needs a UUID and name, so the console and command blocks are refused
        // before the cooldown is touched.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command must be run by a player.");
            return true;
        }

        // A missing code is rejected before the cooldown check, so a bare "link" never starts a
        // wait.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: §e/staffhq link <code>");
            sender.sendMessage("§7Run §e/link §7in the Discord server to get your code.");
            return true;
        }

        Player player = (Player) sender;

        UUID uuid = player.getUniqueId();
        if (linkCooldown.isOnCooldown(uuid)) {
            // Rounds up to whole seconds: 4,001 ms left gives (4,001 + 999) / 1,000 = 5, and 1 ms
            // gives 1, so the message never shows 0s while the cooldown is still active.
            long remainSec = (linkCooldown.remainingMs(uuid) + 999) / 1000;
            sender.sendMessage("§cPlease wait §e" + remainSec + "s §cbefore linking again.");
            return true;
        }
        // The use is recorded before the request is sent, so an invalid code or a failed request
        // still starts the 5-second wait.
        linkCooldown.recordUse(uuid);

        // Only the second argument is used; any later words are ignored.
        String code = args[1].trim();
        sender.sendMessage("§7Linking your Discord account...");

        LinkConfirmPayload payload = new LinkConfirmPayload(
                player.getUniqueId().toString(),
                player.getName(),
                code
        );

        // The HTTP post runs off the main server thread so the tick is not blocked while the API
        // responds.
        SchedulerUtil.runAsync(plugin, () -> {
            ApiResponse response = apiClient.post("/api/v1/plugin/link-confirm", payload);

            // Hops back to the main thread before messaging the player, using the Player reference
            // captured when the command ran.
            SchedulerUtil.runSync(plugin, () -> {
                if (response.isSuccess()) {
                    player.sendMessage("§aDiscord account linked to §e" + player.getName() + "§a!");
                } else if (response.getStatusCode() == 400) {
                    player.sendMessage("§cInvalid or expired code.");
                    player.sendMessage("§7Run §e/link §7in Discord to get a new code.");
                } else {
                    player.sendMessage("§cFailed to link. Try again later.");
                }
            });
        });

        return true;
    }

    /**
     * Reloads config.yml and restarts subsystems (API client, poller).
     * The plugin keeps the existing serverId across a reload.
     */
    private boolean handleReload(CommandSender sender) {
        sender.sendMessage("§7Reloading StaffHQ configuration...");
        try {
            // reload throws before replacing anything if the new config fails to load or validate,
            // so a failure leaves the previous setup running.
            plugin.reload();
            sender.sendMessage("§aStaffHQ configuration reloaded.");
        } catch (Exception e) {
            // Both the sender and the server log get only the exception message, without a stack
            // trace.
            sender.sendMessage("§cReload failed: " + e.getMessage());
            plugin.getLogger().warning("Config reload failed: " + e.getMessage());
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are only offered for the first argument; every later position gets an empty
        // list.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(Arrays.asList("link", "version"));
            if (sender.hasPermission("nornero.admin")) {
                subs.add("reload");
            }
            return subs;
        }
        return Collections.emptyList();
    }
}
