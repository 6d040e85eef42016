/* Stand-in for Bukkit's org.bukkit.plugin.PluginManager: loads plugins/*.jar by their plugin.yml in
   depend/softdepend order, enables and disables them, registers listeners and fires events by
   priority. */
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public class PluginManager {

    private final Server server;
    private final boolean paper;
    /** In load order, which is also the enable order. */
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    /** Without Paper, the plugins' class loaders refuse Paper's io.papermc classes. */
    public PluginManager(Server server, boolean paper) {
        this.server = server;
        this.paper = paper;
    }

    /** Loads each jar of the folder that has a plugin.yml, the plugins it depends on first. */
    public void loadPlugins(File folder) {
        Map<String, PluginDescriptionFile> pending = new LinkedHashMap<>();
        Map<String, File> jars = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File file : files) {
            try (JarFile jar = new JarFile(file)) {
                JarEntry entry = jar.getJarEntry("plugin.yml");
                if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
                PluginDescriptionFile description = new PluginDescriptionFile(jar.getInputStream(entry));
                // A second jar whose plugin.yml gives a name already seen replaces the first here
                // without any message, while Bukkit logs the plugin name as ambiguous.
                pending.put(description.getName(), description);
                jars.put(description.getName(), file);
            } catch (Exception e) {
                server.getLogger().severe("Could not load '" + file + "': " + e.getMessage());
            }
        }
        // Only depend and softdepend decide the order here, while Bukkit also honors loadbefore.
        while (!pending.isEmpty()) {
            // The first plugin none of whose depend/softdepend plugins waits to load; on a cycle,
            // simply the first one left.
            PluginDescriptionFile next = pending.values().stream()
                    .filter(d -> Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream())
                            .noneMatch(pending::containsKey))
                    .findFirst().orElse(pending.values().iterator().next());
            pending.remove(next.getName());
            List<String> missing = next.getDepend().stream().filter(n -> !plugins.containsKey(n)).toList();
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + jars.get(next.getName())
                        + "': Unknown dependencies " + missing);
                continue;
            }
            try {
                server.getLogger().info("[" + next.getName() + "] Loading " + next.getFullName());
                PluginClassLoader loader = new PluginClassLoader(jars.get(next.getName()), next, server,
                        new File(folder, next.getName()), loaders, paper);
                plugins.put(next.getName(), loader.getPlugin());
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + jars.get(next.getName()) + "'", t);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugins() {
        for (Plugin plugin : getPlugins()) enablePlugin(plugin);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // No PluginEnableEvent is fired here, unlike Bukkit, which calls one once the plugin is
        // enabled.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** In reverse load order, so a plugin goes before those it depends on. */
    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(Arrays.asList(getPlugins()));
        Collections.reverse(list);
        list.forEach(this::disablePlugin);
    }

    /** onDisable, then the plugin's tasks, services and listeners go. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // No PluginDisableEvent is fired here, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        // Plugin messaging channels are left registered here, while Bukkit also unregisters the
        // plugin's incoming and outgoing channels.
        HandlerList.unregisterAll(plugin);
    }

    /** Registers each @EventHandler method of the listener for the event class it takes. */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(eventClass, listener, handler.priority(), (l, event) -> {
                // A handler list can be shared with subclasses; each method sees its own class only.
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, while this throws
            // IllegalStateException, so code that catches only the former misses it.
            throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        }
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** Runs the event's listeners by priority; a failing listener is logged and the rest still run. */
    public void callEvent(Event event) {
        // There is no thread check here. Bukkit throws IllegalStateException when an asynchronous
        // event is called from the main thread, or a synchronous one from any other thread.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** The static getHandlerList() of the event class or of the nearest superclass declaring one. */
    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }
}
