// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.service;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A service whose nodes are checked every minute once it is initialized. */
public abstract class MonitoredService<N extends PCNode> {

    private java.util.concurrent.ScheduledExecutorService monitor;

    protected abstract void doInitialize(Config config) throws Exception;

    public abstract void destroy() throws Exception;

    protected abstract Set<HealthChecker<N>> getReachabilityCheckers();

    public void initialize(Config config) throws Exception {
        doInitialize(config);
        monitor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        monitor.scheduleWithFixedDelay(this::checkAll, 1, 1, java.util.concurrent.TimeUnit.MINUTES);
    }

    void checkAll() {
        for (HealthChecker<N> checker : getReachabilityCheckers()) {
            CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) checker::check);
        }
    }
}
