/* Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: plugins register providers of a service
   class, and others look up the one of highest priority. */
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list =
                providers.computeIfAbsent(service, s -> new CopyOnWriteArrayList<>());
        // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.getOrDefault(service, List.of());
        return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired for each provider removed here, unlike Bukkit.
        providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
    }
}
