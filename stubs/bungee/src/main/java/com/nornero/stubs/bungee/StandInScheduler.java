/*
 * STAND-IN for the BungeeCord proxy's task scheduler: plugins' tasks run on a small pool of daemon
 * threads, once or at a fixed rate, and can be cancelled by id, by task or all of one plugin's.
 */
package com.nornero.stubs.bungee;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs every plugin's tasks on one shared pool of four daemon threads, so at most four run at the
 * same time, whereas BungeeCord runs each task on a thread of its owning plugin's executor.
 */
class StandInScheduler implements TaskScheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private final class Task implements ScheduledTask, Runnable {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private final boolean repeats;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable task, boolean repeats) {
            this.owner = owner;
            this.task = task;
            this.repeats = repeats;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                ProxyServer.getInstance().getLogger().warning("Task " + id + " of "
                        + owner.getDescription().getName() + " failed: " + t);
            } finally {
                if (!repeats) tasks.remove(id);
            }
        }

        @Override
        public int getId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public Runnable getTask() { return task; }

        @Override
        public void cancel() {
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.get(id);
        if (task != null) task.cancel();
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        Task scheduled = new Task(owner, task, false);
        tasks.put(scheduled.id, scheduled);
        scheduled.future = executor.schedule(scheduled, delay, unit);
        return scheduled;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(owner, task, true);
        tasks.put(scheduled.id, scheduled);
        scheduled.future = executor.scheduleAtFixedRate(scheduled, delay, period, unit);
        return scheduled;
    }

    /**
     * BungeeCord answers with an Unsafe handle to a plugin's executor, but this stub throws
     * instead.
     */
    @Override
    public Unsafe unsafe() {
        throw StandInProxy.unsupported();
    }
}
