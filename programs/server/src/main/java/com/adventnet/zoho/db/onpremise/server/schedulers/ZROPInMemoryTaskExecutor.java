/*
 * Implements ZRInMemoryTaskExecutor by forwarding each call unchanged to the shared executor from
 * InMemoryTaskExecutor.getExecutor(). The executor is fetched anew on every call, so this class
 * holds no state of its own. Pools are set up with createSchedulerPool and addressed by name, and
 * the overloads without a poolName leave the choice of pool to the shared executor. Every
 * scheduling method returns the ScheduledFuture produced by that executor, which callers can use
 * to cancel or wait on the task.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.framework.server.scheduler.ZRInMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ZROPInMemoryTaskExecutor implements ZRInMemoryTaskExecutor {

    /**
     * Passing a ThreadFactory lets the caller control how the pool's threads are created, for
     * example their names or daemon status; the two-argument form leaves that to the shared
     * executor.
     */
    public void createSchedulerPool(String poolName, int poolSize, ThreadFactory tf) throws Exception {
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(poolName, poolSize, tf);
    }

    public void createSchedulerPool(String poolName, int poolSize) throws Exception {
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(poolName, poolSize);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().schedule(task, delay, timeUnit);
    }

    /**
     * In the Callable form, the returned future's get yields the callable's result once it has run
     * after the delay.
     */
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().schedule(callable, delay, timeUnit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(task, initialDelay, period, timeUnit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().scheduleWithFixedDelay(task, initialDelay, delay, timeUnit);
    }

    public ScheduledFuture<?> schedule(String poolName, Runnable task, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().schedule(poolName, task, delay, timeUnit);
    }

    public <V> ScheduledFuture<V> schedule(String poolName, Callable<V> callable, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().schedule(poolName, callable, delay, timeUnit);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(String poolName, Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(poolName, task, initialDelay, period, timeUnit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(String poolName, Runnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        return InMemoryTaskExecutor.getExecutor().scheduleWithFixedDelay(poolName, task, initialDelay, delay, timeUnit);
    }
}
