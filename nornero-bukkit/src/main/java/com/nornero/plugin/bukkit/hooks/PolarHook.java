package com.nornero.plugin.bukkit.hooks;

import com.nornero.plugin.core.api.ApiQueue;
import com.nornero.plugin.core.api.PluginLogger;
import com.nornero.plugin.core.api.payload.AntiCheatFlagPayload;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Polar anti-cheat integration via the Polar public API.
 * Accesses Polar through its API accessor and event repository.
 * All Polar classes are resolved reflectively at runtime.
 */
public class PolarHook {

    private final JavaPlugin plugin;
    private final ApiQueue queue;
    private final PluginLogger logger;

    public PolarHook(JavaPlugin plugin, ApiQueue queue, PluginLogger logger) {
        this.plugin = plugin;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Registers the Polar detection alert listener.
     * Call this only after confirming Polar is present.
     *
     * @throws Exception if the Polar API classes cannot be resolved
     */
    public void register() throws Exception {
        Class<?> accessorClass = Class.forName("top.polar.api.PolarApiAccessor");
        // access() returns a holder, and get() on that holder yields the API instance.
        Object ref = accessorClass.getMethod("access").invoke(null);
        Object polarApi = ref.getClass().getMethod("get").invoke(ref);

        Object events = polarApi.getClass().getMethod("events").invoke(polarApi);
        Object repo = events.getClass().getMethod("repository").invoke(events);

        Class<?> eventClass = Class.forName("top.polar.api.user.event.DetectionAlertEvent");

        // Find registerListener — two-parameter overload only
        Method registerListener = null;
        // The first two-parameter overload found is taken. getMethods has no defined order, so if
        // several such overloads exist, which one is used is not fixed.
        for (Method m : repo.getClass().getMethods()) {
            if (m.getName().equals("registerListener") && m.getParameterCount() == 2) {
                registerListener = m;
                break;
            }
        }
        if (registerListener == null) {
            throw new NoSuchMethodException("registerListener not found on Polar event repository");
        }

        // The second parameter is the listener interface; implement it with a dynamic proxy
        Class<?> listenerInterface = registerListener.getParameterTypes()[1];

        // Dynamic proxy that forwards the first argument (the event) to handleEvent
        Object listenerProxy = Proxy.newProxyInstance(
            listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface},
            (proxy, method, args) -> {
                // The proxy treats the first argument of any call as the event. Calls with no
                // arguments are ignored.
                if (args == null || args.length == 0) return null;
                Object event = args[0];
                try {
                    handleEvent(event);
                } catch (Exception e) {
                    logger.warning("Polar event handler failed: " + e.getMessage());
                }
                // Returning null suits void listener methods.
                return null;
            }
        );

        // The proxy is registered for DetectionAlertEvent only.
        registerListener.invoke(repo, eventClass, listenerProxy);
    }

    private void handleEvent(Object event) throws Exception {
        // event.user(), then user.username() and user.uuid()
        Object user = event.getClass().getMethod("user").invoke(event);
        String username = (String) user.getClass().getMethod("username").invoke(user);

        String uuid;
        // uuid() is optional. A missing method or a null result falls back to an exact-name lookup
        // among online players. If that player is offline, the UUID sent is an empty string.
        try {
            Object uuidObj = user.getClass().getMethod("uuid").invoke(user);
            uuid = uuidObj != null ? uuidObj.toString() : null;
        } catch (NoSuchMethodException ignore) {
            uuid = null;
        }
        if (uuid == null) {
            Player player = Bukkit.getPlayerExact(username);
            uuid = player != null ? player.getUniqueId().toString() : "";
        }

        // check().type().name()
        Object check = event.getClass().getMethod("check").invoke(event);
        Object type = check.getClass().getMethod("type").invoke(check);
        String checkName = (String) type.getClass().getMethod("name").invoke(type);

        // No violation level or details are read from Polar, so 0.0 and null are sent.
        AntiCheatFlagPayload payload = new AntiCheatFlagPayload(
            "polar",
            uuid,
            username,
            checkName,
            0.0,
            false,
            null,
            System.currentTimeMillis()
        );
        queue.enqueue("/api/v1/plugin/anticheat-flags", payload);
    }
}
