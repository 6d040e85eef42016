/* Stand-in for the GriefPrevention plugin: players' land claims, made, resized and deleted from the
   console with "gp", each change fired as its claim event; a player breaking or placing a block in
   another's claim is refused (the block event cancelled), and every build in a claim is checked
   with a ClaimPermissionCheckEvent. */
package me.ryanhamshire.GriefPrevention;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.ryanhamshire.GriefPrevention.events.ClaimCreatedEvent;
import me.ryanhamshire.GriefPrevention.events.ClaimDeletedEvent;
import me.ryanhamshire.GriefPrevention.events.ClaimPermissionCheckEvent;
import me.ryanhamshire.GriefPrevention.events.ClaimResizedEvent;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin implements Listener {

    private final Map<Long, Claim> claims = new ConcurrentHashMap<>();
    private long nextId = 1;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        event.setCancelled(denied(event.getPlayer(), event.getBlock(), "break blocks"));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        event.setCancelled(denied(event.getPlayer(), event.getBlock(), "build"));
    }

    /** Only a claim's owner may build in it; the check is fired for every build in a claim. */
    private boolean denied(Player player, Block block, String what) {
        // The first claim holding the block decides, and claims may overlap here, since create
        // never checks them; GriefPrevention itself refuses a claim that overlaps another.
        Claim claim = claims.values().stream().filter(c -> c.contains(block)).findFirst().orElse(null);
        if (claim == null) return false;
        // Only the owner may build here; GriefPrevention also lets players whom the owner has
        // trusted build, as well as admins who ignore claims.
        String message = claim.getOwnerUUID().equals(player.getUniqueId()) ? null
                : "You don't have permission to " + what + " in claim " + claim.getID() + ".";
        getServer().getPluginManager().callEvent(new ClaimPermissionCheckEvent(player, claim, message));
        if (message != null) player.sendMessage(message);
        return message != null;
    }

    /** gp create|resize|delete, done as the named online player; false (the usage) on bad input. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            return claimCommand(sender, args);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean claimCommand(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        Player player = getServer().getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        Claim claim;
        Event event;
        switch (args[0].toLowerCase()) {
            case "create" -> {
                if (args.length != 6) return false;
                claim = new Claim(nextId++, player.getUniqueId(), player.getWorld());
                // Any two corners make a claim here, with no check of minimum size or claim
                // blocks, both of which GriefPrevention enforces.
                claim.resize(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
                // The claim is stored before its event fires, so no listener can stop it.
                claims.put(claim.getID(), claim);
                event = new ClaimCreatedEvent(player, claim);
            }
            case "resize", "delete" -> {
                if (args.length != (args[0].equalsIgnoreCase("resize") ? 7 : 3)) return false;
                claim = claims.get(Long.parseLong(args[2]));
                if (claim == null || !claim.getOwnerUUID().equals(player.getUniqueId())) {
                    sender.sendMessage(player.getName() + " has no claim " + args[2] + ".");
                    return true;
                }
                if (args.length == 3) {
                    claims.remove(claim.getID());
                    event = new ClaimDeletedEvent(player, claim);
                } else {
                    claim.resize(Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]));
                    event = new ClaimResizedEvent(player, claim);
                }
            }
            default -> {
                return false;
            }
        }
        getServer().getPluginManager().callEvent(event);
        getLogger().info(player.getName() + " " + args[0].toLowerCase() + "d claim " + claim.getID() + " from "
                + claim.minX + "," + claim.minZ + " to " + claim.maxX + "," + claim.maxZ + " in " + claim.world.getName());
        return true;
    }
}
