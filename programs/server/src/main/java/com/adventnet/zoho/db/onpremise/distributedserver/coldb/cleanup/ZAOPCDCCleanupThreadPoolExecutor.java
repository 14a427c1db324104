package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the CDC cleanup of the workspaces, at most one at a time per workspace: a cleanup whose
 * thread name (CDC_CLEANUP_THREAD_{workspace id}) is already queued or running is refused with an
 * IllegalArgumentException.
 */
public class ZAOPCDCCleanupThreadPoolExecutor extends ThreadPoolExecutor {

    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    public ZAOPCDCCleanupThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    public void execute(Runnable command) {
        String name = nameOf(command);
        if (!pending.add(name)) {
            throw new IllegalArgumentException(name + " is already queued");
        }
        try {
            super.execute(command);
        } catch (RuntimeException e) {
            pending.remove(name);
            throw e;
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        pending.remove(nameOf(r));
    }

    private static String nameOf(Runnable command) {
        return command instanceof Thread ? ((Thread) command).getName() : String.valueOf(command);
    }
}
