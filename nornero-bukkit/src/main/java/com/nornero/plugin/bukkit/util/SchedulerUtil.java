package com.nornero.plugin.bukkit.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Hands work to the Bukkit scheduler: off the main thread (network calls), or back onto it (Bukkit
 * API calls such as messaging a player or dispatching a command).
 */
public final class SchedulerUtil {

    private SchedulerUtil() {
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** Runs on the main thread at its next tick. */
    public static void runSync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
