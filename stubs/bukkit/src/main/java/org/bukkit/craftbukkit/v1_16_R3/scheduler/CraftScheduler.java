// Stand-in for the Bukkit server API: sync tasks run by pump() with a tick counter, async tasks on worker threads.
package org.bukkit.craftbukkit.v1_16_R3.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class CraftScheduler implements BukkitScheduler {
    private static final int MAX_PASSES = 100_000;
    private final Logger logger;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    /** Sync tasks, delayed async tasks not yet handed to a worker, and repeating tasks. */
    private final List<CraftTask> pending = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private int ids;
    private long tick;

    public CraftScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        // Only tasks still in pending are marked. An async task already handed to a worker is not
        // marked, so it still runs and isCancelled() stays false. Bukkit skips a task that is
        // cancelled before it starts.
        pending.removeIf(t -> {
            if (t.id == taskId) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    public synchronized void cancelTasks(Plugin plugin) {
        pending.removeIf(t -> {
            if (t.owner == plugin) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    public synchronized long getCurrentTick() {
        return tick;
    }

    private synchronized CraftTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        CraftTask task = new CraftTask(this, ++ids, plugin, runnable, sync, period);
        task.nextRun = tick + Math.max(0, delay);
        if (!sync && delay <= 0) {
            submit(task);
        } else {
            pending.add(task);
        }
        return task;
    }

    private synchronized void submit(CraftTask task) {
        if (workers.isShutdown()) {
            task.cancelled = true;
        } else {
            running.add(workers.submit(() -> execute(task)));
        }
    }

    private void execute(CraftTask task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.task.run();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Task #" + task.id + " for " + (task.owner == null ? null : task.owner.getName())
                    + " generated an exception", e);
        }
    }

    /**
     * Runs async tasks to completion, then the sync tasks that are due, over and over: while only
     * delayed one-shot tasks are left, the tick counter jumps to the next of them. Each repeating task
     * runs once per pump. Returns when nothing is left to run.
     */
    public void pump() {
        Set<CraftTask> repeated = new HashSet<>();
        for (int pass = 0; ; pass++) {
            if (pass > MAX_PASSES) {
                throw new IllegalStateException("pump() does not settle: tasks keep scheduling tasks");
            }
            awaitAsync();
            List<CraftTask> due = new ArrayList<>();
            synchronized (this) {
                for (CraftTask task : pending) {
                    // A repeating task is due on the first pass of every pump, whatever its delay
                    // and period, and its nextRun is never advanced. Bukkit runs it after delay
                    // ticks and then every period ticks.
                    if (task.period > 0 ? repeated.add(task) : task.nextRun <= tick) {
                        due.add(task);
                    }
                }
                pending.removeIf(t -> t.period <= 0 && due.contains(t));
                if (due.isEmpty()) {
                    if (!running.isEmpty()) {
                        continue;
                    }
                    long next = pending.stream().filter(t -> t.period <= 0).mapToLong(t -> t.nextRun).min().orElse(-1);
                    if (next < 0) {
                        return;
                    }
                    // The tick counter moves only here. A server adds one per tick; this jumps
                    // straight to the earliest delayed one-shot task. For example, with
                    // runTaskLater(plugin, r, 40) at tick 0, the next pass finds nothing due, sets
                    // tick to 40, and then runs r.
                    tick = Math.max(tick, next);
                    continue;
                }
            }
            due.sort(Comparator.comparingLong((CraftTask t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (CraftTask task : due) {
                if (task.sync) {
                    execute(task);
                } else {
                    submit(task);
                }
            }
        }
    }

    private void awaitAsync() {
        // Work a plug-in hands to the common pool (CompletableFuture's async stages, with a parallelism above 1) settles first.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        while (true) {
            Future<?> future;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                future = running.get(0);
            }
            try {
                future.get();
            } catch (ExecutionException e) {
                // logged by execute
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Drops pending tasks and waits a little for running async tasks. */
    public void shutdown() {
        synchronized (this) {
            pending.forEach(t -> t.cancelled = true);
            pending.clear();
        }
        workers.shutdown();
        try {
            if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException e) {
            workers.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
