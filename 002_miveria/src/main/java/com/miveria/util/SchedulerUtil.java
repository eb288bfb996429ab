package com.miveria.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * One place for all scheduling. Delays and periods are in ticks (20 per second). Entity work
 * runs on the main thread, which on Paper is the thread that owns every entity.
 */
public final class SchedulerUtil {

    private SchedulerUtil() {}

    public static TaskHandle runAsync(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    public static TaskHandle runSync(Plugin plugin, Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }

    public static TaskHandle runOnEntity(Plugin plugin, Entity entity, Runnable task) {
        return runSync(plugin, task);
    }

    public static TaskHandle runOnEntityLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }
}
