package com.adventnet.zoho.db.sqltable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LazyRefreshThreadPoolExecutor {
    public LazyRefreshThreadPoolExecutor(int num, int num1, int num2, TimeUnit timeUnit, LinkedBlockingQueue<Runnable> linkedBlockingQueue) {
        throw new UnsupportedOperationException("LazyRefreshThreadPoolExecutor constructor not written yet");
    }

    public boolean getActiveCount() {
        throw new UnsupportedOperationException("LazyRefreshThreadPoolExecutor.getActiveCount not written yet");
    }

    public Object getQueue() {
        throw new UnsupportedOperationException("LazyRefreshThreadPoolExecutor.getQueue not written yet");
    }
}
