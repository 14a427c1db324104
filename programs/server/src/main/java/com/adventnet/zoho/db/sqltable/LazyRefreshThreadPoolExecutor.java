package com.adventnet.zoho.db.sqltable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The pool that refreshes query tables in the background (LazyRefreshQueryTable). */
public class LazyRefreshThreadPoolExecutor extends ThreadPoolExecutor {
    public LazyRefreshThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime, TimeUnit timeUnit, LinkedBlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue);
    }
}
