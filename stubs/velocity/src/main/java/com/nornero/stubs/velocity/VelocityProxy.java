/*
 * STAND-IN for the Velocity proxy program, which cannot be had here. It loads <dir>/plugins/*.jar by
 * their velocity-plugin.json, builds each main class with Guice from (ProxyServer, slf4j Logger,
 * @DataDirectory Path <dir>/plugins/<id>), registers it for events and fires ProxyInitializeEvent.
 * Events go to @Subscribe methods on the console thread. Players are offline-mode ones: their UUID
 * is derived from "OfflinePlayer:<name>". Console lines:
 *   login <name> [ip]            a player logs in (LoginEvent)
 *   chat <name> <message>        the player chats (PlayerChatEvent)
 *   command <name> <command>     the player runs a command (CommandExecuteEvent)
 *   disconnect <name>            the player leaves (DisconnectEvent)
 *   shutdown                     fires ProxyShutdownEvent and exits (also on end of input)
 *   anything else                runs as a console command (CommandExecuteEvent from the console)
 *
 *   java -jar velocity.jar <run dir>
 */
package com.nornero.stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VelocityProxy implements ProxyServer, EventManager, PluginManager, Scheduler {

    static {
        // slf4j-simple: one line per message, "LEVEL <logger name> - message", on standard output
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
    }

    private static final Logger LOG = LoggerFactory.getLogger("velocity");

    private final Path dir;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<LoadedPlugin> plugins = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "velocity-async");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final CommandSource console = new CommandSource() { };

    /**
     * Only the version reaches this description; the id and name read from velocity-plugin.json
     * are not passed in, though Velocity's PluginDescription reports them.
     */
    private record LoadedPlugin(Object instance, Optional<String> version)
            implements PluginContainer, PluginDescription {
        public PluginDescription getDescription() { return this; }
        public Optional<String> getVersion() { return version; }
    }

    private record StandInPlayer(UUID uuid, String name, InetSocketAddress address) implements Player {
        public UUID getUniqueId() { return uuid; }
        public String getUsername() { return name; }
        public InetSocketAddress getRemoteAddress() { return address; }
    }

    public VelocityProxy(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        VelocityProxy proxy = new VelocityProxy(Path.of(args.length > 0 ? args[0] : "."));
        proxy.loadPlugins();
        proxy.fire(new ProxyInitializeEvent());
        Runtime.getRuntime().addShutdownHook(new Thread(proxy::shutdown));
        LOG.info("Done. Type: login <name> [ip] | chat <name> <message> | command <name> <command>"
                + " | disconnect <name> | shutdown | any other line is a console command");
        proxy.readConsole();
        proxy.shutdown();
        System.exit(0);
    }

    private void loadPlugins() throws Exception {
        // Jars load in whatever order listFiles gives, with no ordering by declared dependencies
        // as Velocity does.
        File[] jars = dir.resolve("plugins").toFile().listFiles((d, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            JsonObject description;
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry entry = zip.getEntry("velocity-plugin.json");
                if (entry == null) {
                    LOG.warn(jar.getName() + " has no velocity-plugin.json; skipped");
                    continue;
                }
                try (Reader in = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    description = JsonParser.parseReader(in).getAsJsonObject();
                }
            }
            String id = description.get("id").getAsString();
            String name = description.has("name") ? description.get("name").getAsString() : id;
            Optional<String> version = Optional.ofNullable(description.get("version")).map(v -> v.getAsString());
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Class<?> main = loader.loadClass(description.get("main").getAsString());
            Logger logger = LoggerFactory.getLogger(name);
            Path dataDirectory = dir.resolve("plugins").resolve(id);
            // Only these three types are bound, so a plugin constructor that asks for another
            // Velocity interface, such as its PluginContainer, cannot be built here, though
            // Velocity binds it.
            Object instance = Guice.createInjector(binder -> {
                binder.bind(ProxyServer.class).toInstance(this);
                binder.bind(Logger.class).toInstance(logger);
                binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }).getInstance(main);
            plugins.add(new LoadedPlugin(instance, version));
            // Registering the main instance again with register(this, this) adds it twice here, so
            // it gets each event twice; Velocity rejects that call.
            register(instance, instance);
            LOG.info("Loaded plugin " + id + " " + version.orElse("") + " (" + jar.getName() + ")");
        }
    }

    /** Calls every registered @Subscribe method whose parameter takes the event, in order of registration. */
    private void fire(Object event) {
        // Handlers run at once on the caller's thread, in registration order; Velocity's fire is
        // asynchronous, returns a future and orders handlers by PostOrder.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    LOG.error("Could not pass " + event.getClass().getSimpleName() + " to "
                            + listener.getClass().getName(), cause);
                }
            }
        }
    }

    private void readConsole() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "login" -> {
                        String name = words[1];
                        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
                        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                        String ip = words.length > 2 ? words[2] : "127.0.0.1";
                        Player player = new StandInPlayer(uuid, name, new InetSocketAddress(ip, 50000));
                        players.put(name, player);
                        LOG.info(name + " (" + uuid + ", /" + ip + ") logged in");
                        // The player is already stored and the event's result is not read, so a
                        // denied login still leaves the player online.
                        fire(new LoginEvent(player));
                    }
                    case "chat" -> {
                        Player player = player(words[1]);
                        fire(new PlayerChatEvent(player, words[2]));
                        LOG.info("<" + player.getUsername() + "> " + words[2]);
                    }
                    case "command" -> {
                        Player player = player(words[1]);
                        String command = words[2].startsWith("/") ? words[2].substring(1) : words[2];
                        fire(new CommandExecuteEvent(player, command));
                        LOG.info(player.getUsername() + " ran command /" + command);
                    }
                    case "disconnect" -> {
                        Player player = player(words[1]);
                        players.remove(player.getUsername());
                        fire(new DisconnectEvent(player));
                        LOG.info(player.getUsername() + " disconnected");
                    }
                    default -> {
                        // Logging and shutdown go ahead whatever a listener does to the event,
                        // while Velocity skips a denied command.
                        fire(new CommandExecuteEvent(console, line.trim()));
                        if (List.of("shutdown", "end", "stop").contains(words[0])) return;
                        LOG.info("The console ran: " + line.trim());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                LOG.warn("Missing argument. Type: login <name> [ip] | chat <name> <message>"
                        + " | command <name> <command> | disconnect <name> | shutdown");
            } catch (IllegalArgumentException e) {
                LOG.warn(e.getMessage());
            }
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void shutdown() {
        if (!stopped.compareAndSet(false, true)) return;
        LOG.info("Shutting down the proxy");
        fire(new ProxyShutdownEvent());
        LOG.info("Proxy stopped");
    }

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored; Velocity throws when it is not a loaded plugin.
        listeners.add(listener);
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.stream().filter(p -> p.instance() == instance).<PluginContainer>map(p -> p).findFirst();
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // The task runs once, right away, on a pool thread, and the returned ScheduledTask has no
        // body of its own.
        return () -> {
            async.execute(runnable);
            return new ScheduledTask() { };
        };
    }

    @Override
    public EventManager getEventManager() { return this; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Scheduler getScheduler() { return this; }

    @Override
    public int getPlayerCount() { return players.size(); }

    @Override
    public ProxyVersion getVersion() { return new ProxyVersion("Velocity stand-in", "1.0.0"); }
}
