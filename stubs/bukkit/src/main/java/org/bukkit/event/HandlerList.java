/* Stand-in for Bukkit's org.bukkit.event.HandlerList: one per event class, holding its registered
   listeners in priority order. */
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Keeps the list sorted by priority; listeners of one priority stay in registration order. */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    /** Removes every listener the plugin registered, from every event. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.unregister(plugin);
    }
}
