/*
 * STAND-IN for Velocity's ScheduledTask: what scheduling a task gives back (the plugin keeps
 * nothing of it).
 */
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
}
