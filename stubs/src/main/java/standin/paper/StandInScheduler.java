// Stand-in for the Paper server's scheduler (CraftScheduler): sync tasks run on the main thread at their tick, async
// ones on a thread pool; the server ticks it 20 times a second. It also tells when the work a console line started is
// done (no async task running, no one-shot sync task due within a few ticks).
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    /** One-shot sync tasks due within this many ticks still belong to the work a console line waits for. */
    static final int HORIZON = 5;

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncBusy = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + ids.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;
    private long idleTick = -1;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable work;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, boolean sync, long period) {
            this.owner = owner;
            this.work = work;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            try {
                work.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName())
                        + " generated an exception", e);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Delay 0 runs a sync task at the next tick and an async one at once. The owner is null for the server's own work. */
    Task schedule(Plugin plugin, Runnable work, boolean sync, long delay, long period) {
        // Unlike Bukkit, which rejects a null plugin and throws IllegalPluginAccessException for a
        // disabled one, this stub takes null as the server itself and throws
        // IllegalStateException.
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, sync, period > 0 ? period : -1);
        if (!sync && delay <= 0 && period <= 0) {
            submit(task);
            return task;
        }
        synchronized (this) {
            task.next = currentTick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        asyncBusy.incrementAndGet();
        try {
            pool.execute(() -> {
                try {
                    if (!task.cancelled) task.run();
                } finally {
                    asyncBusy.decrementAndGet();
                }
            });
        } catch (RuntimeException e) {
            asyncBusy.decrementAndGet();
            throw e;
        }
    }

    /** One tick on the main thread: runs the due sync tasks, hands the due async ones to the pool. */
    void tick() {
        long now = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            while (!queue.isEmpty() && queue.peek().next <= now) due.add(queue.poll());
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else submit(task);
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.next = now + task.period;
                    queue.add(task);
                }
            }
        }
        synchronized (this) {
            boolean soon = queue.stream().anyMatch(t -> t.period < 0 && !t.cancelled && t.next <= now + HORIZON);
            if (asyncBusy.get() == 0 && !soon) {
                idleTick = now;
                notifyAll();
            }
        }
    }

    /** On the main thread: the clock jumps the ticks ahead; what fell due meanwhile runs at the next tick, once (as after a lag). */
    void skip(long ticks) {
        currentTick += ticks;
    }

    long currentTick() {
        return currentTick;
    }

    /** Waits until a tick at or after the given one ended with nothing left to do; false on timeout. */
    synchronized boolean awaitIdle(long sinceTick, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (idleTick < sinceTick) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Stops the pool, letting running async tasks finish for a few seconds. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        if (!pool.awaitTermination(5, TimeUnit.SECONDS)) logger.warning("Async tasks still running at shutdown");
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
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            queue.removeIf(t -> {
                if (t.owner != plugin) return false;
                t.cancel();
                return true;
            });
        }
    }
}
