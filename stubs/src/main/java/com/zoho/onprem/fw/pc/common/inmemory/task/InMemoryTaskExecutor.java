// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.inmemory.task;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks in memory on scheduled thread pools: a default pool ("pc.inmemory.pool.size" threads,
 * 10 by default) and named pools created on demand. Threads are daemons.
 */
public final class InMemoryTaskExecutor {

    private static final String DEFAULT_POOL = "default";
    private static final InMemoryTaskExecutor INSTANCE = new InMemoryTaskExecutor();

    private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();

    private InMemoryTaskExecutor() {
        pools.put(DEFAULT_POOL, Executors.newScheduledThreadPool(com.zoho.onprem.fw.pc.util.PCUtil.getConfig().getInt("pc.inmemory.pool.size", 10), daemonThreads(DEFAULT_POOL)));
    }

    public static InMemoryTaskExecutor getExecutor() {
        return INSTANCE;
    }

    private static ThreadFactory daemonThreads(String poolName) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "InMemoryTask-" + poolName + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public void createSchedulerPool(String poolName, int poolSize, ThreadFactory threadFactory) {
        pools.computeIfAbsent(poolName, name -> Executors.newScheduledThreadPool(poolSize, threadFactory));
    }

    public void createSchedulerPool(String poolName, int poolSize) {
        createSchedulerPool(poolName, poolSize, daemonThreads(poolName));
    }

    private ScheduledExecutorService pool(String poolName) {
        ScheduledExecutorService pool = pools.get(poolName);
        if (pool == null) {
            throw new IllegalArgumentException("No scheduler pool named " + poolName);
        }
        return pool;
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return schedule(DEFAULT_POOL, task, delay, unit);
    }

    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return schedule(DEFAULT_POOL, callable, delay, unit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return scheduleAtFixedRate(DEFAULT_POOL, task, initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return scheduleWithFixedDelay(DEFAULT_POOL, task, initialDelay, delay, unit);
    }

    public ScheduledFuture<?> schedule(String poolName, Runnable task, long delay, TimeUnit unit) {
        return pool(poolName).schedule(task, delay, unit);
    }

    public <V> ScheduledFuture<V> schedule(String poolName, Callable<V> callable, long delay, TimeUnit unit) {
        return pool(poolName).schedule(callable, delay, unit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(String poolName, Runnable task, long initialDelay, long period, TimeUnit unit) {
        return pool(poolName).scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(String poolName, Runnable task, long initialDelay, long delay, TimeUnit unit) {
        return pool(poolName).scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }
}
