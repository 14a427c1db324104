// Stand-in for the maker's task engine.
package com.adventnet.taskengine.inmemory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named thread pools for in-memory tasks, over java.util.concurrent.
 */
public class TaskExecutor
{
	private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

	/** A pool of the given size with a queue of queueSize; throws when the name is taken. */
	public static ExecutorService newFixedExecutor(String name, int poolSize, int queueSize, RejectedExecutionHandler rejected) throws Exception
	{
		ExecutorService executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queueSize), rejected);
		if (EXECUTORS.putIfAbsent(name, executor) != null)
		{
			executor.shutdown();
			throw new Exception("TaskExecutor '" + name + "' already exists");
		}
		return executor;
	}

	/** The pool of that name; throws when there is none. */
	public static ExecutorService getExecutor(String name) throws Exception
	{
		ExecutorService executor = EXECUTORS.get(name);
		if (executor == null)
		{
			throw new Exception("TaskExecutor '" + name + "' does not exist");
		}
		return executor;
	}
}
