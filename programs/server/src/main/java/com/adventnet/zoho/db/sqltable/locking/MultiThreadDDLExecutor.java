package com.adventnet.zoho.db.sqltable.locking;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Runs design changes of one object one after another, while those of different objects run side by side. */
public class MultiThreadDDLExecutor {
    private static final ConcurrentHashMap<Long, ReentrantLock> LOCKS = new ConcurrentHashMap<Long, ReentrantLock>();

    /**
     * Runs the task once no other design change of its object is running. waitSeconds bounds the
     * wait (0: until the other change ends); when it runs out, the task fails without running.
     */
    public static void checkAndExecuteTask(EditDesignTask task, int waitSeconds) throws Exception {
        ReentrantLock lock = LOCKS.computeIfAbsent(task.getObjId(), id -> new ReentrantLock());
        if (waitSeconds > 0) {
            if (!lock.tryLock(waitSeconds, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Another design change of object " + task.getObjId() + " is still running"); // No I18N
            }
        } else {
            lock.lockInterruptibly();
        }
        try {
            task.execute();
        } finally {
            lock.unlock();
        }
    }
}
