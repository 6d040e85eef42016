/* Stand-in for Bukkit's org.bukkit.event.Listener: marks a class whose @EventHandler methods are
   registered by PluginManager.registerEvents. */
package org.bukkit.event;

public interface Listener {
}
