/* Stand-in for the LuckPerms plugin: a service of the served net.luckperms:api (bundled in this jar)
   registered in the services manager and with LuckPermsProvider, whose objects are
   java.lang.reflect.Proxy instances answering only the members the project calls: users (one per
   player seen, each in group "default" at first) with their inheritance nodes and primary group,
   groups, and an event bus that is told of each NodeAddEvent. Console:
     lp creategroup <group>
     lp user <player> parent add <group>   the user also inherits the group
     lp user <player> parent set <group>   the group replaces the user's others
   The primary group is the one added or set last. set adds the new node before it removes the
   others, so NodeAddEvent's user still holds the groups being replaced. */
package me.lucko.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin implements Listener {

    /** An event bus subscription; plugin is null when none was given. */
    private record Subscription(Object plugin, Class<?> eventClass, Consumer<Object> handler) {
    }

    /** A user: the inheritance nodes in the order added, and the primary group. */
    private static final class UserData {

        private final String name;
        private final List<InheritanceNode> parents = new CopyOnWriteArrayList<>(List.of(inheritance("default")));
        private volatile String primary = "default";
        private final User user;

        UserData(UUID uuid, String name) {
            this.name = name;
            this.user = answering(User.class, Map.of(
                    "getUniqueId", a -> uuid,
                    "getUsername", a -> name,
                    "getPrimaryGroup", a -> primary,
                    "getNodes", a -> List.copyOf(parents)));
        }
    }

    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    /** Lower-case name to group. */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        groups.put("default", group("default"));
        UserManager userManager = answering(UserManager.class, Map.of(
                "getUser", a -> {
                    UserData data = users.get((UUID) a[0]);
                    return data == null ? null : data.user;
                }));
        GroupManager groupManager = answering(GroupManager.class, Map.of(
                "loadAllGroups", a -> CompletableFuture.completedFuture(null),
                "getLoadedGroups", a -> Set.copyOf(groups.values())));
        EventBus eventBus = answering(EventBus.class, Map.of(
                "subscribe", a -> {
                    // subscribe([plugin,] eventClass, handler)
                    @SuppressWarnings("unchecked")
                    Consumer<Object> handler = (Consumer<Object>) a[a.length - 1];
                    subscriptions.add(new Subscription(a.length == 3 ? a[0] : null, (Class<?>) a[a.length - 2], handler));
                    return null;
                }));
        LuckPerms api = answering(LuckPerms.class, Map.of(
                "getUserManager", a -> userManager,
                "getGroupManager", a -> groupManager,
                "getEventBus", a -> eventBus));
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        setProvider(api);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        setProvider(null);
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        user(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 2 && args[0].equalsIgnoreCase("creategroup")) {
            String name = args[1].toLowerCase(Locale.ROOT);
            sender.sendMessage(groups.putIfAbsent(name, group(name)) == null
                    ? name + " was successfully created." : name + " already exists!");
            return true;
        }
        if (args.length != 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("parent")) return false;
        String action = args[3].toLowerCase(Locale.ROOT);
        String group = args[4].toLowerCase(Locale.ROOT);
        if (!action.equals("add") && !action.equals("set")) return false;
        if (!groups.containsKey(group)) {
            sender.sendMessage("A group named " + group + " could not be found.");
            return true;
        }
        UserData data = user(Bukkit.getOfflinePlayer(args[1]));
        boolean has = data.parents.stream().anyMatch(n -> n.getGroupName().equals(group));
        if (has && (action.equals("add") || data.parents.size() == 1)) {
            sender.sendMessage(data.name + " already inherits " + group + ".");
            return true;
        }
        data.primary = group;
        if (!has) {
            InheritanceNode node = inheritance(group);
            data.parents.add(node);
            fire(answering(NodeAddEvent.class, Map.of("getTarget", a -> data.user, "getNode", a -> node)));
        }
        if (action.equals("set")) data.parents.removeIf(n -> !n.getGroupName().equals(group));
        sender.sendMessage(data.name + (action.equals("set") ? " now inherits only " : " now inherits ") + group + ".");
        return true;
    }

    private UserData user(OfflinePlayer player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new UserData(id, player.getName()));
    }

    /** To each subscriber of the event's type, unless the subscribing plugin is disabled. */
    private void fire(Object event) {
        for (Subscription subscription : subscriptions) {
            if (!subscription.eventClass().isInstance(event)
                    || subscription.plugin() instanceof Plugin plugin && !plugin.isEnabled()) continue;
            try {
                subscription.handler().accept(event);
            } catch (RuntimeException e) {
                getLogger().log(Level.WARNING, "Could not pass event to a subscriber", e);
            }
        }
    }

    private static Group group(String name) {
        return answering(Group.class, Map.of("getName", a -> name));
    }

    private static InheritanceNode inheritance(String group) {
        return answering(InheritanceNode.class, Map.of("getGroupName", a -> group));
    }

    /** LuckPermsProvider.get() answers the api once it is registered; register and unregister are
     *  not public. */
    private static void setProvider(LuckPerms api) {
        try {
            Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod("unregister")
                    : LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            method.setAccessible(true);
            method.invoke(null, api == null ? new Object[0] : new Object[] {api});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An instance of the API interface that answers the named methods (whatever their arguments)
     *  and equals/hashCode/toString, and refuses every other member. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) return answer.apply(args);
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                default -> throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method);
            };
        });
    }
}
