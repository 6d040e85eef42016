/*
 * Wires up the plugin on enable and tears it down on disable. onEnable migrates and loads
 * config.yml and disables the plugin if validation fails. It then builds the API client and the
 * persistent event queue, and registers listeners and integration hooks according to the tracking
 * flags. It also starts a heartbeat on a daemon scheduler, optionally starts a punishment poller,
 * and registers the command. reload swaps in a new config, client, poller and command without
 * recreating listeners or the heartbeat. onDisable stops those pieces in reverse dependency order.
 */
package com.nornero.plugin.bukkit;

import com.nornero.plugin.bukkit.hooks.HookManager;
import com.nornero.plugin.bukkit.listeners.AfkListener;
import com.nornero.plugin.bukkit.listeners.ChatListener;
import com.nornero.plugin.bukkit.listeners.CommandListener;
import com.nornero.plugin.bukkit.listeners.PardonListener;
import com.nornero.plugin.bukkit.listeners.PlayerConnectionListener;
import com.nornero.plugin.bukkit.listeners.PunishmentFallbackListener;
import com.nornero.plugin.bukkit.listeners.ReportInterceptor;
import com.nornero.plugin.bukkit.services.CoreProtectService;
import com.nornero.plugin.bukkit.tasks.PendingPunishmentPoller;
import com.nornero.plugin.bukkit.util.SchedulerUtil;
import com.nornero.plugin.core.api.ApiClient;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.payload.HeartbeatPayload;
import com.nornero.plugin.core.config.PluginConfig;
import com.nornero.plugin.core.heartbeat.HeartbeatTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class NorneRoPlugin extends JavaPlugin {

    /**
     * Replaced on reload. Listeners and the heartbeat keep the instance they were built with, so
     * this field and their copies can differ after a reload.
     */
    private PluginConfig pluginConfig;
    private ApiClient apiClient;
    private ApiQueue apiQueue;
    /**
     * Created once in onEnable and never restarted by reload.
     */
    private ScheduledExecutorService heartbeatScheduler;
    /**
     * Null whenever punishment execution is disabled; reload and onDisable check for that.
     */
    private ScheduledExecutorService punishmentPoller;
    private ChatListener chatListener;
    private HookManager hookManager;
    /**
     * Wall-clock millis captured before any setup, so uptime includes the time spent enabling.
     */
    private long startedAt;
    private HeartbeatTask.TpsProvider tpsProvider;
    private CoreProtectService coreProtectService;
    private AfkListener afkListener;

    @Override
    public void onEnable() {
        this.startedAt = System.currentTimeMillis();
        // Copies the bundled config.yml only when no file exists yet, so the migration and loader
        // below always have a file to read.
        saveDefaultConfig();
        // Runs before the loader so the staff-groups list loaded below already lacks the removed
        // entry.
        migrateRemoveBuilderStaffGroup();

        try {
            BukkitConfigLoader loader = new BukkitConfigLoader(this);
            this.pluginConfig = loader.load();
            // A validation exception lands in the same catch as a load error, so both disable the
            // plugin.
            pluginConfig.validate();
        } catch (Exception e) {
            getLogger().severe("StaffHQ config error: " + e.getMessage());
            getLogger().severe("Disabling StaffHQ. Please fix your config.yml.");
            getServer().getPluginManager().disablePlugin(this);
            // Returning stops the rest of onEnable, which would otherwise use a null config;
            // onDisable's null checks rely on these fields staying unset.
            return;
        }

        // The queue is given the data folder, so the folder is created before the queue is
        // constructed.
        getDataFolder().mkdirs();

        BukkitPluginLogger pluginLogger = new BukkitPluginLogger(getLogger(), pluginConfig.isDebug());
        this.apiClient = new ApiClient(pluginConfig, pluginLogger);
        this.apiQueue = new ApiQueue(apiClient, pluginLogger, getDataFolder(), pluginConfig);
        // The queue is started before any listener is registered, because listeners enqueue events
        // from their first callback.
        apiQueue.start();

        // The connection test only logs its result; startup continues either way, and events go to
        // the queue regardless.
        SchedulerUtil.runAsync(this, () -> {
            if (apiClient.testConnection()) {
                getLogger().info("Connected to StaffHQ API at " + pluginConfig.getApiEndpoint());
            } else {
                getLogger().warning("Could not reach StaffHQ API at " + pluginConfig.getApiEndpoint() +
                        ". Events will queue and retry automatically.");
            }
        });

        if (pluginConfig.isTrackJoinsQuits()) {
            getServer().getPluginManager().registerEvents(
                    new PlayerConnectionListener(apiQueue, pluginConfig), this);
        }
        if (pluginConfig.isTrackChat()) {
            this.chatListener = new ChatListener(apiQueue, pluginConfig);
            getServer().getPluginManager().registerEvents(chatListener, this);
            chatListener.registerPaperChatEvent(this);
            getLogger().info("Chat tracking enabled.");
        }
        if (pluginConfig.isTrackCommands()) {
            getServer().getPluginManager().registerEvents(
                    new CommandListener(apiQueue, pluginConfig), this);
            getLogger().info("Command tracking enabled.");
        }
        // CoreProtect block-history service, constructed unconditionally.
        this.coreProtectService = new CoreProtectService(this);

        BukkitPluginLogger pluginLoggerForHooks = new BukkitPluginLogger(getLogger(), pluginConfig.isDebug());
        this.hookManager = new HookManager(this, apiQueue, pluginConfig, pluginLoggerForHooks);

        if (pluginConfig.isTrackPunishments()) {
            // Pardon events always register when punishment tracking is on.
            getServer().getPluginManager().registerEvents(
                    new PardonListener(apiQueue, pluginConfig), this);

            // Real-time hooks into supported punishment plugins.
            hookManager.registerHooks();

            // The Bukkit fallback listener is only registered when neither
            // LiteBans nor Essentials is present.
            {
                // Each name is probed with Class.forName, so the check passes on classes being
                // loadable, not on the plugin being enabled.
                boolean liteBansPresent = classExists("litebans.api.Events");
                boolean essentialsPresent = classExists("com.earth2me.essentials.Essentials");
                // Registered only when both probes fail, so either plugin alone is enough to skip
                // the fallback listener.
                if (!liteBansPresent && !essentialsPresent) {
                    getServer().getPluginManager().registerEvents(
                            new PunishmentFallbackListener(apiQueue, pluginConfig, coreProtectService), this);
                    getLogger().info("Bukkit punishment fallback listener registered.");
                } else {
                    getLogger().info("Dedicated punishment plugin detected. Fallback listener skipped.");
                }
            }
        }

        if (pluginConfig.isTrackRankChanges()) {
            hookManager.registerRankChangeHooks();
        }

        // May be null when the server has no getTPS method; the null provider is passed on to the
        // heartbeat as is.
        this.tpsProvider = buildTpsProvider();
        // Assigned before the heartbeat is scheduled because the heartbeat's AFK supplier reads
        // this field on every run.
        this.afkListener = new AfkListener();
        getServer().getPluginManager().registerEvents(afkListener, this);

        // PlaceholderAPI hook.
        hookManager.registerPlaceholderHook();

        // Anti-cheat hooks: Grim, Vulcan, Matrix, AAC, Intave, Polar and Themis
        hookManager.registerGrimHook();
        hookManager.registerVulcanHook();
        hookManager.registerMatrixHook();
        hookManager.registerAACHook();
        hookManager.registerIntaveHook();
        hookManager.registerPolarHook();
        hookManager.registerThemisHook();

        // Additional plugin hooks
        hookManager.registerAdvancedBanHook();
        hookManager.registerBanManagerHook();
        hookManager.registerWeGuardianHook();
        hookManager.registerTotemguardHook();

        hookManager.registerCoreProtectHook();
        hookManager.registerGriefPreventionHook();
        hookManager.registerWorldGuardHook();
        hookManager.registerCombatLogXHook();
        hookManager.registerStaffModeHook();

        // A daemon thread does not keep the JVM alive if shutdown skips onDisable, and the name
        // marks it in thread dumps.
        this.heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "staffhq-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // First beat 5 seconds after enable, then every 30 seconds. The player-count, AFK and
        // groups suppliers are evaluated on the heartbeat thread at each beat.
        heartbeatScheduler.scheduleAtFixedRate(
                new HeartbeatTask(
                        apiQueue, pluginConfig,
                        getDescription().getVersion(),
                        getServer().getVersion(),
                        () -> getServer().getOnlinePlayers().size(),
                        tpsProvider,
                        () -> getServer().getOnlinePlayers().stream()
                                .filter(p -> afkListener.isAfk(p.getUniqueId()))
                                .map(p -> {
                                    // Converts an AFK duration into its start time: at now =
                                    // 1,000,000 ms with 120,000 ms AFK, afkSince is 880,000.
                                    long afkSince = System.currentTimeMillis() - afkListener.getAfkDuration(p.getUniqueId());
                                    return new HeartbeatPayload.AfkPlayerInfo(p.getUniqueId().toString(), p.getName(), afkSince);
                                })
                                .collect(Collectors.toList()),
                        buildGroupsProvider()),
                5L, 30L, TimeUnit.SECONDS
        );

        // Dashboard-executed punishments poller
        if (pluginConfig.isPunishmentExecution()) {
            BukkitPluginLogger punishLogger = new BukkitPluginLogger(getLogger(), pluginConfig.isDebug());
            // Polls start 10 seconds after enable and repeat every 5 seconds; the poller gets the
            // client object current at this moment.
            this.punishmentPoller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "staffhq-punishment-poller");
                t.setDaemon(true);
                return t;
            });
            punishmentPoller.scheduleAtFixedRate(
                    new PendingPunishmentPoller(this, apiClient, punishLogger),
                    10L, 5L, TimeUnit.SECONDS
            );
        } else {
            getLogger().info("Dashboard punishment execution is disabled. Enable in config.yml under features.punishment_execution");
        }

        NorneRoCommand norneRoCommand = new NorneRoCommand(this, apiClient);
        // getCommand returns null when "nornero" is not declared in plugin.yml, and these calls
        // would then throw.
        getCommand("nornero").setExecutor(norneRoCommand);
        getCommand("nornero").setTabCompleter(norneRoCommand);

        // Needs both the flag and at least one configured report command; an empty list skips
        // registration even with tracking on.
        if (pluginConfig.isTrackReports() && !pluginConfig.getReportCommands().isEmpty()) {
            getServer().getPluginManager().registerEvents(
                    new ReportInterceptor(apiQueue, pluginConfig), this);
            getLogger().info("Report interception enabled for: " + pluginConfig.getReportCommands());
        }

        getLogger().info("StaffHQ v" + getDescription().getVersion() + " enabled.");
        getLogger().info("Data is sent to " + pluginConfig.getApiEndpoint() +
                ". See staffhq.example/privacy for details.");
    }

    /**
     * Re-read config.yml and apply new values to live subsystems (API client,
     * API queue, punishment poller, the nornero command).
     *
     * <p>Server ID is preserved across the reload.</p>
     */
    public void reload() throws Exception {
        // Re-reads config.yml from disk; without it the loader would see the cached configuration
        // and pick up no edits.
        reloadConfig();

        BukkitConfigLoader loader = new BukkitConfigLoader(this);
        PluginConfig newConfig = loader.load();
        // Load or validation failure throws here, before any field is touched, so the running
        // config, client and poller stay in place.
        newConfig.validate();

        // Preserve the server id from the old config.
        String existingServerId = pluginConfig.getServerId();
        // When the old config has no id, the id from the re-read file is kept instead.
        if (existingServerId != null) {
            newConfig.setServerId(existingServerId);
        }
        // Only the API client, queue, poller and command receive the new config below. Listeners
        // and the heartbeat created in onEnable keep the instance they were given.
        this.pluginConfig = newConfig;

        BukkitPluginLogger pluginLogger = new BukkitPluginLogger(getLogger(), pluginConfig.isDebug());
        this.apiClient = new ApiClient(pluginConfig, pluginLogger);
        // The existing queue is updated in place, not replaced, so listeners holding a reference
        // to it keep working.
        apiQueue.updateConfig(pluginConfig, apiClient, pluginLogger);

        // Restart the punishment poller.
        if (punishmentPoller != null) {
            // shutdown stops further scheduled polls without waiting for a poll that is already
            // running.
            punishmentPoller.shutdown();
            punishmentPoller = null;
        }
        // Decided from the new config, so flipping features.punishment_execution takes effect on
        // reload.
        if (pluginConfig.isPunishmentExecution()) {
            BukkitPluginLogger punishLogger = new BukkitPluginLogger(getLogger(), pluginConfig.isDebug());
            this.punishmentPoller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "staffhq-punishment-poller");
                t.setDaemon(true);
                return t;
            });
            punishmentPoller.scheduleAtFixedRate(
                    new PendingPunishmentPoller(this, apiClient, punishLogger),
                    10L, 5L, TimeUnit.SECONDS
            );
        }
        // The command is built again, so link posts through the new client.
        NorneRoCommand norneRoCommand = new NorneRoCommand(this, apiClient);
        // getCommand is looked up again because the executor set in onEnable still holds the old
        // client.
        getCommand("nornero").setExecutor(norneRoCommand);
        getCommand("nornero").setTabCompleter(norneRoCommand);

        getLogger().info("StaffHQ configuration reloaded.");
    }

    /** Java millis when the plugin was enabled. */
    public long getStartedAt() { return startedAt; }
    public HeartbeatTask.TpsProvider getTpsProvider() { return tpsProvider; }

    /** CoreProtect wrapper created on enable. */
    public CoreProtectService getCoreProtectService() {
        return coreProtectService;
    }

    /** Return a TpsProvider that reads `Server.getTPS()` reflectively so the
     *  plugin still loads on servers that lack the method. */
    private HeartbeatTask.TpsProvider buildTpsProvider() {
        try {
            // The method is looked up once here, and each provider call only invokes it.
            final Method tpsMethod = getServer().getClass().getMethod("getTPS");
            return () -> {
                try {
                    double[] tps = (double[]) tpsMethod.invoke(getServer());
                    // Takes the first element of the returned array and caps it at 20, so a
                    // reading of 20.3 is reported as 20.0.
                    return Math.min(tps[0], 20.0);
                } catch (Exception e) {
                    // A failed call yields null for that beat instead of throwing into the
                    // heartbeat scheduler.
                    return null;
                }
            };
        } catch (NoSuchMethodException e) {
            // TPS isn't exposed on this server.
            return null;
        }
    }

    /**
     * Build a GroupsProvider that reflectively calls LuckPerms' API to fetch
     * all group names. Returns null if LuckPerms is not installed.
     */
    private HeartbeatTask.GroupsProvider buildGroupsProvider() {
        try {
            // Only checks that the API class is loadable; the registration and group manager are
            // resolved again on each provider call.
            Class.forName("net.luckperms.api.LuckPerms");
            return () -> {
                try {
                    Object provider = Bukkit.getServicesManager()
                            .getRegistration(Class.forName("net.luckperms.api.LuckPerms"))
                            .getProvider();
                    Object groupManager = provider.getClass().getMethod("getGroupManager").invoke(provider);
                    @SuppressWarnings("unchecked")
                    CompletableFuture<Void> loadFuture =
                            (CompletableFuture<Void>)
                            groupManager.getClass().getMethod("loadAllGroups").invoke(groupManager);
                    // join blocks the calling heartbeat thread until every group has loaded, so
                    // the getLoadedGroups call below sees the full set.
                    loadFuture.join();
                    @SuppressWarnings("unchecked")
                    Collection<Object> groups =
                            (Collection<Object>)
                            groupManager.getClass().getMethod("getLoadedGroups").invoke(groupManager);
                    List<String> names = new ArrayList<>();
                    for (Object g : groups) {
                        String name = (String) g.getClass().getMethod("getName").invoke(g);
                        // Exclude the 'default' group.
                        if (!"default".equals(name)) names.add(name);
                    }
                    // Sorted by name; groups default, mod and admin come out as ["admin", "mod"].
                    Collections.sort(names);
                    return names;
                } catch (Exception e) {
                    getLogger().warning("Failed to fetch LuckPerms groups: " + e.getMessage());
                    // An empty list means the fetch failed, while null from the builder means the
                    // API class is absent.
                    return Collections.emptyList();
                }
            };
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onDisable() {
        // Every step is null-guarded because onEnable may have returned early after a config
        // error.
        if (hookManager != null) {
            hookManager.unregisterPlaceholderHook();
            hookManager.unregisterAllHooks();
        }
        // The poller is only asked to stop and is not awaited.
        if (punishmentPoller != null) punishmentPoller.shutdown();
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
            try {
                // Waits up to 3 seconds for an in-flight heartbeat before the queue it enqueues
                // into is stopped.
                heartbeatScheduler.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (chatListener != null) chatListener.shutdown();
        // The queue stops last, after the pieces that feed it have been stopped.
        if (apiQueue != null) apiQueue.stop();
        getLogger().info("StaffHQ disabled.");
    }

    /**
     * Safely probe whether a class exists on the plugin's classloader.
     * Used to detect LiteBans / Essentials without taking a hard
     * compile-time dependency on those plugin jars.
     */
    private static boolean classExists(String fqn) {
        try {
            // Class.forName also initializes the class if found.
            Class.forName(fqn);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * One-shot in-place migration: removes the legacy "builder" entry from
     * the staff-groups config list. Remaining entries keep their order.
     */
    private void migrateRemoveBuilderStaffGroup() {
        FileConfiguration cfg = getConfig();
        List<String> groups = cfg.getStringList("staff-groups");
        // A missing key gives an empty list, so a config without staff-groups is left untouched.
        if (groups == null || groups.isEmpty()) return;
        List<String> cleaned = new ArrayList<>(groups.size());
        boolean removed = false;
        for (String g : groups) {
            // The match ignores case, and every occurrence is dropped: ["admin", "Builder", "mod"]
            // becomes ["admin", "mod"]. Null entries are kept.
            if (g != null && g.equalsIgnoreCase("builder")) {
                removed = true;
                continue;
            }
            cleaned.add(g);
        }
        // The file is only rewritten when an entry was removed, so later starts do not save
        // config.yml again.
        if (!removed) return;
        cfg.set("staff-groups", cleaned);
        saveConfig();
        getLogger().info("Config migration: removed legacy 'builder' entry from staff-groups.");
    }
}
