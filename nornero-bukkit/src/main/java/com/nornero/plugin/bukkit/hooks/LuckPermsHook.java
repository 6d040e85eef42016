/*
 * Subscribes to LuckPerms node-add events and turns each inheritance node added to a user into a
 * rank-change payload for the rank-change endpoint. register must run first, once LuckPerms has
 * published its service. The handler takes the new rank from the added node and picks an earlier
 * rank from the user's other inherited groups. It then resolves a display name and attaches the
 * configured staff groups.
 */
package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.RankChangePayload;
import com.nornero.plugin.core.config.PluginConfig;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Listens for LuckPerms inheritance node-add events and forwards rank-change
 * payloads to the NorneRo plugin API.
 */
public class LuckPermsHook {

    private final Plugin plugin;
    private final ApiQueue apiQueue;
    private final PluginConfig pluginConfig;
    private final PluginLogger logger;

    public LuckPermsHook(Plugin plugin, ApiQueue apiQueue, PluginConfig pluginConfig, PluginLogger logger) {
        this.plugin = plugin;
        this.apiQueue = apiQueue;
        this.pluginConfig = pluginConfig;
        this.logger = logger;
    }

    /** Registers the LuckPerms event bus subscription. */
    public void register() {
        // Fails fast with IllegalStateException when no LuckPerms service is registered, so the
        // caller learns that the hook could not be installed.
        LuckPerms luckPerms = Bukkit.getServicesManager().load(LuckPerms.class);
        if (luckPerms == null) {
            throw new IllegalStateException("LuckPerms service not available via ServicesManager.");
        }

        EventBus eventBus = luckPerms.getEventBus();
        // The subscription is owned by this plugin; onNodeAdd receives every node addition, so it
        // does its own filtering.
        eventBus.subscribe(plugin, NodeAddEvent.class, this::onNodeAdd);
    }

    /**
     * Filters to inheritance nodes on user targets, then detects
     * the new rank and another group the user already inherits.
     */
    private void onNodeAdd(NodeAddEvent event) {
        // Ignore group-target events (group/group inheritance edits)
        if (!(event.getTarget() instanceof User)) {
            return;
        }
        // Only inheritance (group membership) nodes count as rank changes; permission, meta and
        // other node types are dropped.
        if (!NodeType.INHERITANCE.matches(event.getNode())) {
            return;
        }

        User user = (User) event.getTarget();
        String newRank = NodeType.INHERITANCE.cast(event.getNode()).getGroupName();

        // Detect old rank as the first other inherited group on the user
        String oldRank = user.getNodes().stream()
                .filter(NodeType.INHERITANCE::matches)
                .map(NodeType.INHERITANCE::cast)
                .map(InheritanceNode::getGroupName)
                .filter(g -> !g.equals(newRank))
                .findFirst()
                .orElse(null);

        UUID playerUuid = user.getUniqueId();
        Player onlinePlayer = Bukkit.getPlayer(playerUuid);
        String playerUsername;
        // The name falls back from the live online name to the username LuckPerms stored, then to
        // the UUID string, so an offline player with no stored username is still labelled.
        if (onlinePlayer != null) {
            playerUsername = onlinePlayer.getName();
        } else {
            playerUsername = user.getUsername() != null ? user.getUsername() : playerUuid.toString();
        }

        RankChangePayload payload = new RankChangePayload(
            playerUuid.toString(),
            playerUsername,
            null,
            oldRank,
            newRank,
            System.currentTimeMillis(),
            "luckperms",
            pluginConfig.getStaffGroups()
        );

        // The old rank is null when the user inherits no group other than the new one, and the
        // debug line then leaves out the "was" part.
        apiQueue.enqueue("/api/v1/plugin/rank-change", payload);
        logger.debug("Rank change via LuckPerms: " + playerUsername + " -> " + newRank
            + (oldRank != null ? " (was " + oldRank + ")" : ""));
    }
}
