package com.adventnet.zoho.db.framework.server.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay or at a fixed rate, in memory.
 */
public interface ZRInMemoryTaskExecutor {

	public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit timeUnit);
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit timeUnit);
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit timeUnit);
	public ScheduledFuture<?> schedule(String poolName, Runnable task, long delay, TimeUnit timeUnit);
	public <V> ScheduledFuture<V> schedule(String poolName, Callable<V> callable, long delay, TimeUnit timeUnit);
	public ScheduledFuture<?> scheduleAtFixedRate(String poolName, Runnable task, long initialDelay, long period, TimeUnit timeUnit);
}

