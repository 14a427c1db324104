package com.adventnet.zoho.db.sqltable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The pool that refreshes query tables in the background (LazyRefreshQueryTable). */
public class LazyRefreshThreadPoolExecutor extends ThreadPoolExecutor {
    public LazyRefreshThreadPoolExecutor(int num, int num1, int num2, TimeUnit timeUnit, LinkedBlockingQueue<Runnable> linkedBlockingQueue) {
        super(num, num1, num2, timeUnit, linkedBlockingQueue);
    }
}
