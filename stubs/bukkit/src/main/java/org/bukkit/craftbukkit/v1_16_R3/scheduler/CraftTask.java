// Stand-in for the Bukkit server API: a task held by the scheduler.
package org.bukkit.craftbukkit.v1_16_R3.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class CraftTask implements BukkitTask {
    final CraftScheduler scheduler;
    final int id;
    final Plugin owner;
    final Runnable task;
    final boolean sync;
    /** Ticks between runs of a repeating task; -1 for a one-shot task. */
    final long period;
    long nextRun;
    volatile boolean cancelled;

    CraftTask(CraftScheduler scheduler, int id, Plugin owner, Runnable task, boolean sync, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.period = period;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return sync;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }
}
