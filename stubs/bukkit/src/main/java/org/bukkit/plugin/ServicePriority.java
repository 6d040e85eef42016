/* Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: the highest registered provider wins. */
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
