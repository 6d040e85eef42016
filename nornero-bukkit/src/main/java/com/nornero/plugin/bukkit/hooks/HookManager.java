package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.bukkit.NorneRoPlugin;
import com.nornero.plugin.bukkit.listeners.RankChangeCommandDetector;
import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.PunishmentPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages all soft-dependency hooks and their registration lifecycle.
 * Each dependency's presence is checked before its hook is created.
 */
public class HookManager {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginConfig config;
    private final PluginLogger logger;

    /**
     * Only grimHook and liteBansHook are torn down by name in unregisterAllHooks. Everything else
     * relies on HandlerList.unregisterAll.
     */
    private GrimHook grimHook;
    private LiteBansHook liteBansHook;
    private WeGuardianHook weGuardianHook;
    private TotemguardHook totemguardHook;
    private GriefPreventionHook griefPreventionHook;
    private WorldGuardHook worldGuardHook;
    private CombatLogXHook combatLogXHook;
    private StaffModeHook staffModeHook;

    public HookManager(JavaPlugin plugin, ApiQueue queue, PluginConfig config, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Detects and registers hooks for punishment tracking.
     * Priority: LiteBans (dedicated hook) → EssentialsX (always-on CommandListener) → Bukkit events.
     */
    public void registerHooks() {
        // A working LiteBans hook returns at once, so the Essentials branch below is never
        // reached. If the LiteBans hook throws, the check falls through to Essentials.
        if (isClassAvailable("litebans.api.Events")) {
            try {
                registerLiteBansHook();
                logger.info("Hooked into LiteBans for punishment tracking.");
                return;
            } catch (Exception e) {
                logger.warning("LiteBans hook failed: " + e.getMessage() + ". Using fallback.");
            }
        }

        // Nothing is registered on this path. Essentials commands rely on a listener attached
        // elsewhere.
        if (isClassAvailable("com.earth2me.essentials.Essentials")) {
            // Essentials punishment commands are caught by the always-on CommandListener.
            logger.info("EssentialsX detected. Punishment commands tracked via CommandListener.");
            return;
        }

        // This branch only logs. No listener is attached here.
        logger.info("No punishment plugin detected. Using Bukkit event fallback.");
    }

    /**
     * Class.forName also initializes the class, and only ClassNotFoundException is caught. Linkage
     * or initializer errors propagate to the caller.
     */
    boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void registerLiteBansHook() {
        // CoreProtect is passed only when the plugin is a NorneRoPlugin. Otherwise LiteBansHook
        // receives null.
        CoreProtectService coreProtectService = plugin instanceof NorneRoPlugin norneRoPlugin
            ? norneRoPlugin.getCoreProtectService() : null;
        liteBansHook = new LiteBansHook(plugin, queue, config, logger, coreProtectService);
        liteBansHook.register();
    }

    // -------------------------------------------------------------------------
    // Rank change detection
    // -------------------------------------------------------------------------

    /**
     * Registers rank change detection via LuckPerms (if present) and
     * a command-based detector.
     */
    public void registerRankChangeHooks() {
        // A LuckPerms failure is only logged. The command-based detector below is registered
        // either way.
        if (isClassAvailable("net.luckperms.api.LuckPerms")) {
            try {
                new LuckPermsHook(plugin, queue, config, logger).register();
                logger.info("LuckPerms rank change hook registered.");
            } catch (Exception e) {
                logger.warning("Failed to hook into LuckPerms: " + e.getMessage());
            }
        }

        // Command-based detection.
        plugin.getServer().getPluginManager().registerEvents(
            new RankChangeCommandDetector(queue, config, logger), plugin);
        logger.debug("Command-based rank change detector registered.");
    }

    // -------------------------------------------------------------------------
    // PlaceholderAPI
    // -------------------------------------------------------------------------

    private StaffHQExpansion placeholderExpansion;

    /** Registers the PlaceholderAPI expansion if PAPI is present. */
    public void registerPlaceholderHook() {
        if (!isClassAvailable("me.clip.placeholderapi.PlaceholderAPI")) return;
        try {
            // Outside a NorneRoPlugin, the start time falls back to now and no TPS provider is
            // supplied.
            long startedAt = plugin instanceof NorneRoPlugin norneRoPlugin
                ? norneRoPlugin.getStartedAt() : System.currentTimeMillis();
            HeartbeatTask.TpsProvider tpsProvider = plugin instanceof NorneRoPlugin norneRoPlugin
                ? norneRoPlugin.getTpsProvider() : null;
            placeholderExpansion = new StaffHQExpansion(plugin, config, startedAt, tpsProvider);
            placeholderExpansion.register();
            logger.info("PlaceholderAPI expansion registered.");
        } catch (Exception e) {
            logger.warning("PlaceholderAPI hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Anti-cheat hooks
    // -------------------------------------------------------------------------

    /** Registers the Grim anti-cheat hook if Grim is present. */
    public void registerGrimHook() {
        // Presence is judged by the API class alone. A missing Grim service is handled inside
        // GrimHook.register without throwing, so the info line below still logs.
        if (!isClassAvailable("ac.grim.grimac.api.GrimAbstractAPI")) return;
        try {
            grimHook = new GrimHook(plugin, queue, logger);
            grimHook.register();
            logger.info("Grim anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Grim hook failed: " + e.getMessage());
        }
    }

    /** Registers the Vulcan anti-cheat hook if Vulcan is present. */
    public void registerVulcanHook() {
        if (!isClassAvailable("me.frep.vulcan.api.event.VulcanFlagEvent")) return;
        try {
            new VulcanHook(plugin, queue, logger).register();
            logger.info("Vulcan anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Vulcan hook failed: " + e.getMessage());
        }
    }

    /** Registers the Matrix anti-cheat hook if Matrix is present. */
    public void registerMatrixHook() {
        if (!isClassAvailable("me.rerere.matrix.api.events.PlayerViolationEvent")) return;
        try {
            new MatrixHook(plugin, queue, logger).register();
            logger.info("Matrix anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Matrix hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Punishment hooks
    // -------------------------------------------------------------------------

    /** Registers the AdvancedBan punishment hook if AdvancedBan is present. */
    public void registerAdvancedBanHook() {
        if (!isClassAvailable("me.leoko.advancedban.api.event.PunishmentEvent")) return;
        try {
            new AdvancedBanHook(plugin, queue, logger).register();
            logger.info("AdvancedBan punishment hook registered.");
        } catch (Exception e) {
            logger.warning("AdvancedBan hook failed: " + e.getMessage());
        }
    }

    /** Registers the BanManager punishment hook if BanManager is present. */
    public void registerBanManagerHook() {
        if (!isClassAvailable("me.confuser.banmanager.bukkit.api.BmPlayerBanEvent")) return;
        try {
            new BanManagerHook(plugin, queue, logger).register();
            logger.info("BanManager punishment hook registered.");
        } catch (Exception e) {
            logger.warning("BanManager hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Additional anti-cheat hooks
    // -------------------------------------------------------------------------

    /** Registers the AAC anti-cheat hook if AAC is present. */
    public void registerAACHook() {
        if (!isClassAvailable("me.konsolas.aac.api.AACAPIProvider")) return;
        try {
            new AACHook(plugin, queue, logger).register();
            logger.info("AAC anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("AAC hook failed: " + e.getMessage());
        }
    }

    /** Registers the Intave anti-cheat hook if Intave is present. */
    public void registerIntaveHook() {
        if (!isClassAvailable("de.jpx3.intave.access.check.event.IntaveViolationEvent")) return;
        try {
            // IntaveHook registers its handler for Intave's event class when it is built; the
            // plugin manager finds no @EventHandler method in it.
            Bukkit.getPluginManager().registerEvents(new IntaveHook(plugin, queue, logger), plugin);
            logger.info("Intave anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Intave hook failed: " + e.getMessage());
        }
    }

    /** Registers the Polar anti-cheat hook if Polar is present. */
    public void registerPolarHook() {
        if (!isClassAvailable("top.polar.api.PolarApiAccessor")) return;
        try {
            new PolarHook(plugin, queue, logger).register();
            logger.info("Polar anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Polar hook failed: " + e.getMessage());
        }
    }

    /** Registers the Themis anti-cheat hook if Themis is present. */
    public void registerThemisHook() {
        if (!isClassAvailable("com.gmail.olexorus.themis.api.ViolationEvent")) return;
        try {
            new ThemisHook(plugin, queue, logger).register();
            logger.info("Themis anti-cheat hook registered.");
        } catch (Exception e) {
            logger.warning("Themis hook failed: " + e.getMessage());
        }
    }

    /** Registers the WeGuardian hook if WeGuardian is enabled. */
    public void registerWeGuardianHook() {
        // From here on, presence means the plugin is enabled, not merely loaded. If called before
        // WeGuardian enables, the hook is skipped.
        if (!Bukkit.getPluginManager().isPluginEnabled("WeGuardian")) return;
        try {
            weGuardianHook = new WeGuardianHook(plugin, queue, logger);
            weGuardianHook.register();
        } catch (Exception e) {
            logger.warning("WeGuardian hook failed: " + e.getMessage());
        }
    }

    /** Registers the Totemguard hook if Totemguard is enabled. */
    public void registerTotemguardHook() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Totemguard")) return;
        try {
            totemguardHook = new TotemguardHook(plugin, queue, logger);
            totemguardHook.register();
        } catch (Exception e) {
            logger.warning("Totemguard hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // CoreProtect real-time block-change hook
    // -------------------------------------------------------------------------

    /**
     * Registers a real-time block-change listener if CoreProtect is present.
     */
    public void registerCoreProtectHook() {
        if (!Bukkit.getPluginManager().isPluginEnabled("CoreProtect")) return;
        try {
            // This listener is not stored in a field, so only HandlerList.unregisterAll removes
            // it.
            Bukkit.getPluginManager().registerEvents(new CoreProtectHook(queue, logger), plugin);
            logger.info("CoreProtect real-time block-change hook registered.");
        } catch (Exception e) {
            logger.warning("CoreProtect block-change hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Region / claim hooks
    // -------------------------------------------------------------------------

    /**
     * Registers GriefPrevention claim event listeners if GriefPrevention is present.
     */
    public void registerGriefPreventionHook() {
        // GriefPreventionHook catches its own registration failures, so this catch only sees
        // errors from outside those per-event attempts.
        if (!Bukkit.getPluginManager().isPluginEnabled("GriefPrevention")) return;
        try {
            griefPreventionHook = new GriefPreventionHook(plugin, queue, logger);
            griefPreventionHook.register();
        } catch (Exception e) {
            logger.warning("GriefPrevention hook failed: " + e.getMessage());
        }
    }

    /**
     * Registers WorldGuard region event listeners if WorldGuard is present.
     */
    public void registerWorldGuardHook() {
        if (!Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) return;
        try {
            worldGuardHook = new WorldGuardHook(plugin, queue, logger);
            worldGuardHook.register();
        } catch (Exception e) {
            logger.warning("WorldGuard hook failed: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Combat / staff-mode hooks
    // -------------------------------------------------------------------------

    /**
     * Registers a CombatLogX event listener if CombatLogX is present.
     */
    public void registerCombatLogXHook() {
        if (!Bukkit.getPluginManager().isPluginEnabled("CombatLogX")) return;
        try {
            combatLogXHook = new CombatLogXHook(plugin, queue, logger);
            combatLogXHook.register();
        } catch (Exception e) {
            logger.warning("CombatLogX hook failed: " + e.getMessage());
        }
    }

    /**
     * Registers a StaffMode event listener if StaffPlus, StaffModePlus or StaffMode is enabled.
     */
    public void registerStaffModeHook() {
        // Any one of the three plugin names is enough to attach the same hook.
        boolean present = Bukkit.getPluginManager().isPluginEnabled("StaffPlus")
            || Bukkit.getPluginManager().isPluginEnabled("StaffModePlus")
            || Bukkit.getPluginManager().isPluginEnabled("StaffMode");
        if (!present) return;
        try {
            staffModeHook = new StaffModeHook(plugin, queue, logger);
            staffModeHook.register();
        } catch (Exception e) {
            logger.warning("StaffMode hook failed: " + e.getMessage());
        }
    }

    /**
     * Tears down the Grim and LiteBans hook registrations and unregisters
     * all Bukkit listeners registered by this plugin.
     */
    public void unregisterAllHooks() {
        // Grim uses its own event bus, so HandlerList.unregisterAll would not reach it and it has
        // to be unregistered explicitly first.
        if (grimHook != null) {
            grimHook.unregister();
            grimHook = null;
        }
        if (liteBansHook != null) {
            liteBansHook.unregister();
            liteBansHook = null;
        }
        try {
            // This removes every Bukkit listener owned by this plugin, including the reflective
            // GriefPrevention executors and the CoreProtect and Intave listeners.
            HandlerList.unregisterAll(plugin);
        } catch (Throwable t) {
            logger.warning("Failed to unregister Bukkit listeners: " + t.getMessage());
        }
    }

    /** Unregisters the PlaceholderAPI expansion. */
    public void unregisterPlaceholderHook() {
        if (placeholderExpansion != null) {
            // Errors from PlaceholderAPI are ignored, and the field is cleared regardless, so a
            // repeat call does nothing.
            try { placeholderExpansion.unregister(); } catch (Throwable ignored) {}
            placeholderExpansion = null;
        }
    }

    /**
     * Sends a punishment payload through the HookManager's queue reference.
     */
    public void sendPunishment(String externalId, String sourcePlugin, String type,
                               String targetUuid, String targetUsername,
                               String staffUuid, String staffUsername,
                               String reason, long issuedAt, Long expiresAt) {
        // The final constructor argument is always null for punishments sent through this method.
        PunishmentPayload payload = new PunishmentPayload(
            externalId, sourcePlugin, type, targetUuid, targetUsername,
            staffUuid, staffUsername, reason, issuedAt, expiresAt, null
        );
        queue.enqueue("/api/v1/plugin/punishments", payload);
    }
}
