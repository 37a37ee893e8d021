// Stand-in for the Bukkit server: the scheduler (sync tasks on the server thread, async ones on pools).
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

final class StandInScheduler implements BukkitScheduler {
    static final long TICK_MS = 50;

    private record SyncTask(Plugin plugin, Runnable task, long due) {
    }

    private final List<SyncTask> sync = new ArrayList<>();
    private final List<Future<?>> oneShots = new ArrayList<>();
    private final Map<Plugin, List<Future<?>>> futures = new HashMap<>();
    private int syncRunning;
    /** Bumped on every change that matters to waitIdle (not by timer runs). */
    final AtomicLong epoch = new AtomicLong();
    final ExecutorService async = Executors.newCachedThreadPool(daemon("Server-Async"));
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, daemon("Server-Timer"));

    private static ThreadFactory daemon(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private Runnable guard(Plugin plugin, Runnable task, boolean bump) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                StandInServer.error("Task of " + plugin.getName() + " failed", t);
            } finally {
                if (bump) {
                    epoch.incrementAndGet();
                }
            }
        };
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    @Override
    public synchronized void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        sync.add(new SyncTask(plugin, task, System.currentTimeMillis() + Math.max(0, delayTicks) * TICK_MS));
        epoch.incrementAndGet();
    }

    @Override
    public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
        try {
            Future<?> f = async.submit(guard(plugin, task, true));
            oneShots.removeIf(Future::isDone);
            oneShots.add(f);
            track(plugin, f);
            epoch.incrementAndGet();
        } catch (RejectedExecutionException stopped) {
            // the server has stopped
        }
    }

    @Override
    public synchronized void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        try {
            track(plugin, timers.scheduleAtFixedRate(guard(plugin, task, false),
                    Math.max(0, delayTicks) * TICK_MS, Math.max(1, periodTicks) * TICK_MS, TimeUnit.MILLISECONDS));
        } catch (RejectedExecutionException stopped) {
            // the server has stopped
        }
    }

    private void track(Plugin plugin, Future<?> f) {
        List<Future<?>> list = futures.computeIfAbsent(plugin, p -> new ArrayList<>());
        list.removeIf(Future::isDone);
        list.add(f);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        sync.removeIf(t -> t.plugin() == plugin);
        List<Future<?>> list = futures.remove(plugin);
        if (list != null) {
            list.forEach(f -> f.cancel(false));
        }
        epoch.incrementAndGet();
    }

    /** Server thread: runs the sync tasks that are due, oldest due time first. */
    void tick() {
        List<SyncTask> due = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (SyncTask t : sync) {
                if (t.due() <= now) {
                    due.add(t);
                }
            }
            sync.removeAll(due);
            due.sort((a, b) -> Long.compare(a.due(), b.due()));
            syncRunning += due.size();
        }
        for (SyncTask t : due) {
            try {
                guard(t.plugin(), t.task(), true).run();
            } finally {
                synchronized (this) {
                    syncRunning--;
                }
            }
        }
    }

    /** No one-shot async task queued/running and no sync task running or due within two ticks. */
    synchronized boolean idle() {
        oneShots.removeIf(Future::isDone);
        if (!oneShots.isEmpty() || syncRunning > 0) {
            return false;
        }
        long limit = System.currentTimeMillis() + 2 * TICK_MS;
        for (SyncTask t : sync) {
            if (t.due() <= limit) {
                return false;
            }
        }
        return true;
    }

    void shutdown() {
        synchronized (this) {
            sync.clear();
            futures.values().forEach(l -> l.forEach(f -> f.cancel(false)));
            futures.clear();
        }
        timers.shutdownNow();
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) {
                async.shutdownNow();
            }
        } catch (InterruptedException e) {
            async.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
