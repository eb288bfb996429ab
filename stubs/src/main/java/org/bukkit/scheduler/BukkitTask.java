// Stand-in for the Paper API's org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {

    /** The task does not run again (a running run finishes). */
    void cancel();
}
