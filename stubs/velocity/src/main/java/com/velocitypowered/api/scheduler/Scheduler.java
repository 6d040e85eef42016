/*
 * STAND-IN for Velocity's Scheduler, written from the plugin's calls: runs a plugin's task on
 * another thread once it is scheduled.
 */
package com.velocitypowered.api.scheduler;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {

        ScheduledTask schedule();
    }
}
