package com.nornero.plugin.bukkit.hooks;

import ac.grim.grimac.api.GrimAbstractAPI;
import ac.grim.grimac.api.event.GrimEventHandler;
import ac.grim.grimac.api.event.events.FlagEvent;
import ac.grim.grimac.api.plugin.BasicGrimPlugin;

import com.nornero.plugin.bukkit.util.SchedulerUtil;
import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hooks into Grim anti-cheat to capture flag events in real time.
 * <p>
 * The listener is registered through {@link GrimAbstractAPI#getEventBus()}
 * with a {@link BasicGrimPlugin} context describing this plugin.
 */
public class GrimHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;
    /**
     * These three fields are set by register and cleared by unregister. A null grimApi means no
     * listener is attached.
     */
    private GrimAbstractAPI grimApi;
    private BasicGrimPlugin grimPluginContext;
    private GrimListener registeredListener;

    public GrimHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    // -------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------

    /**
     * Registers the Grim listener via the Grim event bus.
     * The caller should verify the Grim API class is available before
     * instantiating this hook.
     */
    public void register() {
        // This is null when Grim has not registered its API service. In that case register returns
        // without attaching anything or throwing.
        RegisteredServiceProvider<GrimAbstractAPI> rsp = Bukkit.getServicesManager().getRegistration(GrimAbstractAPI.class);
        if (rsp == null) {
            logger.warning("Grim service not found in ServicesManager despite class being available.");
            return;
        }
        this.grimApi = rsp.getProvider();
        // The same context and listener instances must be handed to unregisterListeners later.
        // That is why they are kept in fields.
        this.grimPluginContext = new BasicGrimPlugin(
                plugin.getLogger(),
                plugin.getDataFolder(),
                plugin.getDescription().getVersion(),
                plugin.getDescription().getDescription(),
                plugin.getDescription().getAuthors()
        );
        this.registeredListener = new GrimListener();
        this.grimApi.getEventBus().registerAnnotatedListeners(grimPluginContext, registeredListener);
        logger.info("Grim FlagEvent listener registered via Grim event bus.");
    }

    /**
     * Unregisters the Grim listener from the Grim event bus.
     * Safe to call even if no listener was registered.
     */
    public void unregister() {
        // This is a no-op if register never reached the point of storing the API and listener.
        if (grimApi == null || registeredListener == null) return;
        try {
            grimApi.getEventBus().unregisterListeners(grimPluginContext, registeredListener);
        } catch (Throwable t) {
            logger.warning("Failed to unregister Grim listener: " + t.getMessage());
        }
        // The fields are cleared even when unregistering threw, so a second call returns early
        // instead of retrying.
        grimApi = null;
        grimPluginContext = null;
        registeredListener = null;
    }

    // -------------------------------------------------------------------------
    // Grim event bus listener
    // -------------------------------------------------------------------------

    public class GrimListener {

        /**
         * Handles Grim's FlagEvent — fires on every flag Grim registers.
         */
        @GrimEventHandler
        public void onFlag(FlagEvent event) {
            // Extract all event data immediately
            String playerName   = event.getUser().getName();
            // Everything is read from the event here, before scheduling, so the deferred task
            // never touches the event object.
            String checkName    = event.getCheck().getCheckName();
            double violationLevel = event.getCheck().getViolations();  // total violations = VL
            boolean experimental  = event.getCheck().isExperimental();
            String details        = event.getVerbose();

            // Schedule Bukkit API calls (getPlayerExact / getName / getUniqueId) onto
            // the main server thread.
            SchedulerUtil.runSync(plugin, () -> {
                // The lookup is by exact name on the main thread. If the player left before the
                // task ran, the flag is dropped.
                Player player = Bukkit.getPlayerExact(playerName);
                if (player == null) return;

                String uuid = player.getUniqueId().toString();

                AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
                    "grim",
                    uuid,
                    player.getName(),
                    checkName,
                    violationLevel,
                    experimental,
                    details,
                    System.currentTimeMillis()
                );

                queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
            });
        }
    }
}
