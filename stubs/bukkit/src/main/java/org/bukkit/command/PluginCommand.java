/* Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command declared in a plugin.yml, run
   by its executor (the plugin itself when none is set). */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException here, naming the plugin's full name; this stub messages
        // the sender and returns true, and it skips Bukkit's permission check.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        CommandExecutor target = executor != null ? executor : (CommandExecutor) owningPlugin;
        boolean done = target.onCommand(sender, this, label, args);
        if (!done && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit falls back to the executor when it is a TabCompleter; this stub checks only the
        // owning plugin.
        TabCompleter target = completer != null ? completer
                : owningPlugin instanceof TabCompleter t ? t : null;
        List<String> result = target != null ? target.onTabComplete(sender, this, alias, args) : null;
        return result != null ? result : super.tabComplete(sender, alias, args);
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
