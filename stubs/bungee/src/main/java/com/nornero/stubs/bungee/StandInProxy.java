/*
 * STAND-IN for the BungeeCord proxy program, which is not served (only its API is). It is a
 * ProxyServer over the served API: the API's own PluginManager loads and enables
 * <dir>/plugins/*.jar, a StandInScheduler runs their tasks, and the console stands in for players
 * on the network. No client or backend server is ever connected.
 *
 *   java -jar bungee.jar <dir>
 * Console: join <name> [ip] | chat <name> <message or /command> | quit <name> | end
 */
package com.nornero.stubs.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class StandInProxy extends ProxyServer {

    private static final String USAGE =
            "Console: join <name> [ip] | chat <name> <message or /command> | quit <name> | end";

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();

    public StandInProxy(File dir) {
        // One line per record on stdout; a plugin's logger puts "[name] " before its messages.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT [%4$s] %5$s%6$s%n");
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        pluginsFolder = new File(dir, "plugins");
        pluginsFolder.mkdirs();
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar bungee.jar <dir>");
            System.exit(2);
        }
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.logger.info("Stand-in proxy ready, " + proxy.pluginManager.getPlugins().size() + " plugin(s). " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("end")) break;
            try {
                proxy.command(line.trim().split("\\s+", 3));
            } catch (RuntimeException e) {
                proxy.logger.warning("Console: " + e);
            }
        }
        proxy.stop();
    }

    private void command(String[] words) {
        String name = words.length > 1 ? words[1] : "";
        ProxiedPlayer player = players.get(name.toLowerCase());
        if (words[0].equals("join") && words.length > 1 && player == null) {
            // An offline-mode proxy derives the UUID from the name.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ProxiedPlayer joined = StandInPlayer.create(uuid, name, words.length > 2 ? words[2] : "127.0.0.1");
            players.put(name.toLowerCase(), joined);
            pluginManager.callEvent(new PostLoginEvent(joined, null, (event, error) ->
                    logger.info(name + " joined from " + joined.getSocketAddress() + " (" + uuid + ")")));
        } else if (words[0].equals("chat") && words.length > 2 && player != null) {
            // The receiver is null here, while BungeeCord passes the connection to the server the
            // player is on.
            ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, words[2]));
            // No backend server is connected, so what passes is only shown here.
            logger.info((event.isCancelled() ? "(cancelled) " : "") + "<" + player.getName() + "> "
                    + event.getMessage() + (event.isCommand() ? "  [command]" : ""));
        } else if (words[0].equals("quit") && player != null) {
            players.remove(name.toLowerCase());
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            logger.info(player.getName() + " left");
        } else if (!words[0].isEmpty()) {
            logger.info((words[0].equals("join") && player != null ? name + " is already online. "
                    : player == null && words.length > 1 ? name + " is not online. " : "") + USAGE);
        }
    }

    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    @Override
    public void stop(String reason) {
        logger.info(reason + ": disabling plugins");
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.severe("Error disabling " + plugin.getDescription().getName() + ": " + t);
            }
            scheduler.cancel(plugin);
        }
        logger.info("Stopped");
        System.exit(0);
    }

    @Override
    public String getName() { return "BungeeCord"; }

    /**
     * This returns a fixed string here, while BungeeCord reports its own build.
     */
    @Override
    public String getVersion() { return "stand-in 1.21-R0.4"; }

    /**
     * This returns the key unchanged and ignores the arguments, while BungeeCord formats the
     * message stored under that key.
     */
    @Override
    public String getTranslation(String name, Object... args) { return name; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }

    @Override
    public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase()); }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * This is always empty here because no servers are configured, while BungeeCord returns those
     * from its config.
     */
    @Override
    public Map<String, ServerInfo> getServers() { return Map.of(); }

    /**
     * This returns null for every name, for the same reason.
     */
    @Override
    public ServerInfo getServerInfo(String name) { return null; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public File getPluginsFolder() { return pluginsFolder; }

    @Override
    public TaskScheduler getScheduler() { return scheduler; }

    @Override
    public int getOnlineCount() { return players.size(); }

    /**
     * This is empty here, while BungeeCord lists the commands its config disables.
     */
    @Override
    public Collection<String> getDisabledCommands() { return List.of(); }

    /**
     * This is empty here, while BungeeCord returns the registered plugin channels.
     */
    @Override
    public Collection<String> getChannels() { return List.of(); }

    /**
     * This returns a fixed value here, while BungeeCord names the range of game versions it
     * supports.
     */
    @Override
    public String getGameVersion() { return "1.21"; }

    // Nothing the plugin or the console calls: the stand-in has no network, servers or config.

    @Override
    public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }

    @Override
    public ReconnectHandler getReconnectHandler() { throw unsupported(); }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }

    @Override
    public void registerChannel(String channel) { throw unsupported(); }

    @Override
    public void unregisterChannel(String channel) { throw unsupported(); }

    @Override
    public int getProtocolVersion() { throw unsupported(); }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }

    @Override
    public CommandSender getConsole() { throw unsupported(); }

    @Override
    public void broadcast(String message) { throw unsupported(); }

    @Override
    public void broadcast(BaseComponent... message) { throw unsupported(); }

    @Override
    public void broadcast(BaseComponent message) { throw unsupported(); }

    @Override
    public ProxyConfig getConfig() { throw unsupported(); }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unsupported(); }

    @Override
    public Title createTitle() { throw unsupported(); }

    @Override
    public Unsafe unsafe() { throw unsupported(); }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not part of the stand-in proxy");
    }
}
