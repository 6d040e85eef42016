/*
 * STAND-IN for a Bukkit/Paper Minecraft server, which cannot be had here. It loads <dir>/plugins/*.jar,
 * ticks a main thread 20 times a second (sync tasks and console lines run there), keeps players with
 * offline-mode UUIDs, ops and a ban list, and reads one action per console line (see HELP).
 *
 *   java -jar bukkit.jar <run-dir> [--no-paper]
 *
 * --no-paper runs it as a plain Bukkit server: Paper's chat event is neither fired nor visible to
 * plugins, and there is no getTPS().
 */
package com.nornero.stubs.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {

    static final String HELP = String.join("\n",
            "Console lines (a player is made by join; names are matched in any case):",
            "  join <player> [ip]                 a player joins (not when banned)",
            "  quit <player>                      the player leaves",
            "  chat <player> <message>            the player chats",
            "  cmd <player> /<command> [args]     the player types a command",
            "  move <player>                      the player moves",
            "  break|place <player> <material> <x> <y> <z> [world]   the player breaks/places a block",
            "  tab [player] /<command> [args]     shows the command's tab completions",
            "  ban <player> [reason]   kick <player> [reason]   pardon <player>",
            "  op <player>   deop <player>   list   help   stop",
            "  any plugin command, by name, alias or plugin:name, e.g. nornero version");

    private static final Logger LOG = Logger.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;

    private final File dir;
    private final boolean paper;
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(LOG);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    /** Lower-case names. */
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    /** Every label (name, alias, plugin:name) to its command, in lower case. */
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });
    /** nanoTime of each tick of the last 15 minutes. */
    private final Deque<Long> ticks = new ArrayDeque<>();
    private volatile boolean running = true;
    private boolean stopping;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            LOG.info(stripColour(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    protected StandInServer(File dir, boolean paper) {
        this.dir = dir;
        this.paper = paper;
        this.pluginManager = new PluginManager(this, paper);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar bukkit.jar <run-dir> [--no-paper]");
            System.exit(2);
        }
        setUpLogging();
        File dir = new File(args[0]);
        boolean paper = !(args.length > 1 && args[1].equals("--no-paper"));
        (paper ? new PaperServer(dir) : new StandInServer(dir, false)).run();
        System.exit(0);
    }

    private void run() {
        Bukkit.setServer(this);
        LOG.info("Starting " + getName() + " version " + getVersion());
        registerBuiltinCommands();
        File pluginsDir = new File(dir, "plugins");
        pluginsDir.mkdirs();
        pluginManager.loadPlugins(pluginsDir);
        for (Plugin plugin : pluginManager.getPlugins()) registerCommands(plugin);
        pluginManager.enablePlugins();
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "Server shutdown"));
        Thread reader = new Thread(this::readConsole, "Console reader");
        reader.setDaemon(true);
        reader.start();
        LOG.info("Done! For help, type \"help\"");
        // The main thread: console lines and sync tasks, 20 ticks a second.
        long next = System.nanoTime();
        while (running) {
            for (String line; (line = consoleLines.poll()) != null; ) {
                try {
                    handleLine(line);
                } catch (RuntimeException e) {
                    LOG.info("Could not read \"" + line.strip() + "\" (" + e + "). Type \"help\".");
                }
            }
            scheduler.mainThreadHeartbeat();
            long now = System.nanoTime();
            synchronized (ticks) {
                ticks.addLast(now);
                while (now - ticks.peekFirst() > 900_000_000_000L) ticks.removeFirst();
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait < -1_000_000_000L) next = System.nanoTime(); // can't keep up: no burst of ticks
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) consoleLines.add(line);
            }
        } catch (IOException e) {
            LOG.warning("Console input closed: " + e.getMessage());
        }
    }

    /** One console line, on the main thread: a player's action, or a console command. */
    private void handleLine(String line) {
        String[] words = line.strip().split("\\s+", 3);
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> whenOnline(words[1], this::quit);
            case "chat" -> whenOnline(words[1], p -> chat(p, words[2]));
            case "cmd" -> whenOnline(words[1], p -> playerCommand(p, words[2]));
            case "move" -> whenOnline(words[1], p -> pluginManager.callEvent(new PlayerMoveEvent(p)));
            case "break", "place" -> whenOnline(words[1], p -> block(p, words[0].toLowerCase(Locale.ROOT),
                    words[2].split("\\s+")));
            case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(console, line.strip());
                pluginManager.callEvent(event);
                if (!event.isCancelled() && !dispatchCommand(console, event.getCommand())) {
                    LOG.info("Unknown command. Type \"help\" for help.");
                }
            }
        }
    }

    private void whenOnline(String name, Consumer<StandInPlayer> action) {
        Player player = getPlayerExact(name);
        if (player == null) LOG.info(name + " is not online");
        else action.accept((StandInPlayer) player);
    }

    private void join(String name, String ip) {
        if (getPlayerExact(name) != null) {
            LOG.info(name + " is already online");
            return;
        }
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(ip), 50000 + players.size());
        } catch (IOException e) {
            LOG.info("Not an address: " + ip);
            return;
        }
        StandInPlayer player = new StandInPlayer(this, name, address, getWorld("world"));
        boolean isBanned = isBanned(name);
        PlayerLoginEvent login = new PlayerLoginEvent(player,
                isBanned ? PlayerLoginEvent.Result.KICK_BANNED : PlayerLoginEvent.Result.ALLOWED,
                isBanned ? "You are banned from this server." : "");
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            LOG.info("Disconnecting " + name + " (/" + ip + "): " + stripColour(login.getKickMessage()));
            return;
        }
        LOG.info("UUID of player " + name + " is " + player.getUniqueId());
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        LOG.info(name + "[/" + ip + "] logged in; " + name + " joined the game");
    }

    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        LOG.info(player.getName() + " left the game");
    }

    /** The kick event first; unless a plugin cancels it, the player then quits. */
    boolean kick(StandInPlayer player, String reason) {
        PlayerKickEvent event = new PlayerKickEvent(player, reason);
        pluginManager.callEvent(event);
        if (event.isCancelled() || !players.contains(player)) return false;
        LOG.info(player.getName() + " lost connection: " + stripColour(event.getReason()));
        quit(player);
        return true;
    }

    /** As Paper does: Bukkit's AsyncPlayerChatEvent, then Paper's AsyncChatEvent, off the main thread. */
    private void chat(StandInPlayer player, String message) {
        chatThread.execute(() -> {
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, message);
            pluginManager.callEvent(legacy);
            boolean cancelled = legacy.isCancelled();
            String text = legacy.getMessage();
            if (paper) {
                AsyncChatEvent chat = new AsyncChatEvent(true, player, Component.text(text));
                chat.setCancelled(cancelled);
                pluginManager.callEvent(chat);
                cancelled = chat.isCancelled();
                text = PlainTextComponentSerializer.plainText().serialize(chat.message());
            }
            if (!cancelled) LOG.info("<" + player.getDisplayName() + "> " + stripColour(text));
        });
    }

    private void playerCommand(StandInPlayer player, String line) {
        String message = line.startsWith("/") ? line : "/" + line;
        LOG.info(player.getName() + " issued server command: " + message);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        if (!dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** words: material x y z [world]. */
    private void block(StandInPlayer player, String action, String[] words) {
        Material material = Material.matchMaterial(words[0]);
        if (material == null) {
            LOG.info("Unknown material " + words[0] + "; known: " + Arrays.toString(Material.values()));
            return;
        }
        World world = words.length > 4 ? getWorld(words[4]) : player.getWorld();
        Block block = new Block(world, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                Integer.parseInt(words[3]), material);
        BlockEvent event = action.equals("break") ? new BlockBreakEvent(block, player) : new BlockPlaceEvent(block, player);
        pluginManager.callEvent(event);
        String where = material + " at " + block.getX() + "," + block.getY() + "," + block.getZ() + " in " + world.getName();
        LOG.info(player.getName() + (event.isCancelled() ? " could not " + action + " " : " " + action + "s ") + where);
    }

    /** "[player] /command args": the completions the command offers for its last argument. */
    private void tab(String rest) {
        CommandSender sender = console;
        if (!rest.startsWith("/")) {
            int space = rest.indexOf(' ');
            sender = getPlayerExact(rest.substring(0, space));
            if (sender == null) {
                LOG.info(rest.substring(0, space) + " is not online");
                return;
            }
            rest = rest.substring(space + 1).stripLeading();
        }
        String[] parts = rest.substring(1).split(" ", -1);
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            LOG.info("Unknown command: " + parts[0]);
            return;
        }
        List<String> completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        LOG.info("Tab completions for " + sender.getName() + " at \"" + rest + "\": " + completions);
    }

    /** Disables the plugins once, after the players have left; then the main thread ends. */
    public synchronized void shutdown() {
        if (stopping) return;
        stopping = true;
        LOG.info("Stopping server");
        for (StandInPlayer player : players) quit(player);
        pluginManager.disablePlugins();
        LOG.info("Server stopped");
        running = false;
    }

    /** A plugin's commands under their names and aliases (plugins before the server's own), and
     *  always under plugin:name and plugin:alias. A name or alias holding ':' is refused. */
    private void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, keys) -> {
            if (name.contains(":")) {
                LOG.severe("Could not load command " + name + " for plugin " + plugin.getName() + ": Illegal Characters");
                return;
            }
            Object aliasValue = keys.get("aliases");
            List<String> aliases = aliasValue instanceof List<?> list
                    ? list.stream().map(String::valueOf).collect(Collectors.toList())
                    : aliasValue == null ? List.of() : List.of(aliasValue.toString());
            Object usage = keys.get("usage");
            PluginCommand command = new PluginCommand(name, usage == null ? null : usage.toString(), plugin);
            List<String> labels = new ArrayList<>();
            labels.add(name);
            for (String alias : aliases) {
                if (alias.contains(":")) {
                    LOG.severe("Could not load alias " + alias + " for plugin " + plugin.getName() + ": Illegal Characters");
                } else {
                    labels.add(alias);
                }
            }
            for (String label : labels) {
                String key = label.toLowerCase(Locale.ROOT);
                Command existing = commands.get(key);
                if (existing == null || !(existing instanceof PluginCommand)) commands.put(key, command);
                commands.put(prefix + key, command);
            }
        });
    }

    private void registerBuiltinCommands() {
        builtin("ban", "<player> [reason]", (sender, args) -> {
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
            banned.add(args[0].toLowerCase(Locale.ROOT));
            sender.sendMessage("Banned " + args[0] + ": " + reason);
            Player player = getPlayerExact(args[0]);
            if (player != null) kick((StandInPlayer) player, reason);
        });
        builtin("kick", "<player> [reason]", (sender, args) -> {
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator.";
            Player player = getPlayerExact(args[0]);
            if (player == null) sender.sendMessage("No player was found");
            else if (kick((StandInPlayer) player, reason)) sender.sendMessage("Kicked " + player.getName() + ": " + reason);
        });
        builtin("pardon", "<player>", (sender, args) -> sender.sendMessage(banned.remove(args[0].toLowerCase(Locale.ROOT))
                ? "Unbanned " + args[0] : "Nothing changed. The player isn't banned"));
        builtin("op", "<player>", (sender, args) -> {
            ops.add(args[0].toLowerCase(Locale.ROOT));
            sender.sendMessage("Made " + args[0] + " a server operator");
        });
        builtin("deop", "<player>", (sender, args) -> {
            ops.remove(args[0].toLowerCase(Locale.ROOT));
            sender.sendMessage("Made " + args[0] + " no longer a server operator");
        });
        builtin("list", "", (sender, args) -> sender.sendMessage("There are " + players.size() + " of a max of "
                + getMaxPlayers() + " players online: " + players.stream().map(Player::getName).collect(Collectors.joining(", "))));
        builtin("help", "", (sender, args) -> sender.sendMessage(HELP));
        builtin("stop", "", (sender, args) -> shutdown());
    }

    /** The server's own command, for ops and the console, also known as minecraft:name. */
    private void builtin(String name, String usage, BiConsumer<CommandSender, String[]> body) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // Only isOp decides here. Bukkit also checks these server commands against a
                // minecraft.command permission node, so in Bukkit a non-op holding that permission
                // could run them.
                if (!sender.isOp()) {
                    sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
                } else if (usage.startsWith("<") && args.length == 0) {
                    sender.sendMessage("Usage: /" + label + " " + usage);
                } else {
                    body.accept(sender, args);
                }
                return true;
            }
        };
        commands.put(name, command);
        commands.put("minecraft:" + name, command);
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, from the main thread's tick times. */
    protected double[] tps() {
        double[] result = new double[3];
        int[] windows = {60, 300, 900};
        synchronized (ticks) {
            long now = System.nanoTime();
            for (int i = 0; i < windows.length; i++) {
                long from = now - windows[i] * 1_000_000_000L;
                List<Long> inWindow = ticks.stream().filter(t -> t >= from).toList();
                double span = inWindow.size() < 2 ? 0 : (inWindow.get(inWindow.size() - 1) - inWindow.get(0)) / 1e9;
                result[i] = span == 0 ? 20.0 : (inWindow.size() - 1) / span;
            }
        }
        return result;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String stripColour(String message) {
        return message == null ? null : message.replaceAll("§[0-9a-fk-orx]", "");
    }

    boolean isBanned(String name) {
        return banned.contains(name.toLowerCase(Locale.ROOT));
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getName() {
        return paper ? "Paper" : "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return "git-StandIn-" + getName() + " (MC: 1.21)";
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a snapshot taken now. Bukkit returns a read-only view of the live list,
        // which shows later joins and quits.
        return List.copyOf(players);
    }

    @Override
    public int getMaxPlayers() {
        // The value is fixed in this stub, and join never checks it. A real server takes the limit
        // from its configuration and refuses logins past it.
        return 20;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player player : players) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = offlineUuid(name);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean isBanned() {
                return StandInServer.this.isBanned(name);
            }
        };
    }

    @Override
    public World getWorld(String name) {
        // Any name creates and keeps a new world here. Bukkit gives null for a world that is not
        // loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // Bukkit sends the sender an unknown-command message before returning false. This stub
        // sends nothing and leaves that message to its callers.
        if (command == null) return false;
        // Bukkit wraps an exception thrown by the command in a CommandException and lets it reach
        // whoever called dispatchCommand. This stub catches it, logs it and answers the sender, so
        // callers never see it.
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand command ? command : null;
    }

    /** One line per record on stdout: "[12:00:00 INFO]: [Plugin] message", with any stack trace. */
    private static void setUpLogging() {
        LogManager.getLogManager().reset();
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringWriter out = new StringWriter();
                out.append(String.format("[%1$tT %2$s]: %3$s%n", r.getMillis(), r.getLevel().getName(), formatMessage(r)));
                if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(out));
                return out.toString();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord logRecord) {
                super.publish(logRecord);
                flush();
            }
        };
        Logger.getLogger("").addHandler(handler);
    }
}
