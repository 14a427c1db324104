// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

/** Closes the idle connections of the registered pools once a minute. */
public final class IdleConnectionRemover {

    private static final Map<DataSource, ConnectionPool> POOLS = new ConcurrentHashMap<>();
    private static ScheduledExecutorService remover;

    private IdleConnectionRemover() {
    }

    public static synchronized void register(DataSource dataSource, ConnectionPool pool) {
        POOLS.put(dataSource, pool);
        if (remover == null) {
            remover = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "IdleConnectionRemover");
                t.setDaemon(true);
                return t;
            });
            remover.scheduleWithFixedDelay(IdleConnectionRemover::removeIdle, 1, 1, TimeUnit.MINUTES);
        }
    }

    public static void unregister(DataSource dataSource) {
        POOLS.remove(dataSource);
    }

    private static void removeIdle() {
        POOLS.values().removeIf(pool -> !pool.isActive());
        POOLS.values().forEach(ConnectionPool::removeIdleConnections);
    }
}
