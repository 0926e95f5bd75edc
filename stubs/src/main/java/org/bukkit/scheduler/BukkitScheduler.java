// Stand-in for the Bukkit API (not the real one): runs sync tasks on the main thread by tick, 20
// ticks a second, and async tasks on a pool of their own; tasks may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Keeps tasks in one list under the scheduler's lock. Each tick drops cancelled tasks, collects
 * the due ones and reschedules timers by their period. Then, outside the lock, it runs sync tasks
 * inline and hands async ones to a daemon pool, counted by runningAsync.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger runningAsync = new AtomicInteger();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        private void run() {
            // Only RuntimeException is caught and logged, so an Error escapes here; Bukkit's
            // scheduler catches any Throwable from a task.
            try {
                runnable.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception: " + e, e);
            } finally {
                if (async) {
                    runningAsync.decrementAndGet();
                }
            }
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(new Task(plugin, task, 0, 0, false));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(new Task(plugin, task, 0, 0, true));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(plugin, task, delay, period, false));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(plugin, task, delay, period, true));
    }

    private synchronized Task schedule(Task task) {
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** One server tick, on the main thread: runs the sync tasks that are due and starts the async ones. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextRun = currentTick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                runningAsync.incrementAndGet();
                asyncPool.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    public boolean isAsyncIdle() {
        return runningAsync.get() == 0;
    }
}
