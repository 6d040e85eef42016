/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: runTask work runs on the server's
   main thread at its next tick, runTaskAsynchronously work on other threads. */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Queue<Task> mainThreadTasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final Logger logger;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public void runTask(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        mainThreadTasks.add(new Task(plugin, task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        asyncPool.execute(() -> run(new Task(plugin, task)));
    }

    /** Drops the plugin's main-thread tasks that have not run yet. */
    public void cancelTasks(Plugin plugin) {
        mainThreadTasks.removeIf(t -> t.plugin() == plugin);
    }

    /** Called by the server on its main thread once per tick: runs the tasks queued before it. */
    public void mainThreadHeartbeat() {
        for (int n = mainThreadTasks.size(); n > 0; n--) {
            Task task = mainThreadTasks.poll();
            if (task == null) break;
            run(task);
        }
    }

    private void run(Task task) {
        try {
            task.runnable().run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "A task of " + task.plugin().getDescription().getFullName()
                    + " generated an exception", t);
        }
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    private record Task(Plugin plugin, Runnable runnable) {
    }
}
