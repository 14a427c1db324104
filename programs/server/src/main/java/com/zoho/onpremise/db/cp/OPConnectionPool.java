package com.zoho.onpremise.db.cp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool of the non-transactional connections: at most maxSize lent at once, a borrower waits until
 * one is given back. Every eviction interval the connections idle for longer than the idle timeout
 * are closed, down to minSize idle ones. Times are in milliseconds.
 */
public class OPConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(OPConnectionPool.class.getName());

    private final ConnectionFactory factory;
    private final int maxSize;
    private final int minSize;
    private final long idleTimeout;
    private final Deque<Connection> idle = new ArrayDeque<>();
    private final Map<Connection, Long> idleSince = new IdentityHashMap<>();
    private final Set<Connection> active = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ScheduledExecutorService evictor;
    private boolean closed;

    public OPConnectionPool(ConnectionFactory factory, int maxSize, int minSize, long idleTimeout, long evictionInterval) {
        this.factory = factory;
        this.maxSize = maxSize;
        this.minSize = minSize;
        this.idleTimeout = idleTimeout;
        this.evictor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "OPConnectionPool-evictor");
            t.setDaemon(true);
            return t;
        });
        evictor.scheduleWithFixedDelay(this::evictIdle, evictionInterval, evictionInterval, TimeUnit.MILLISECONDS);
    }

    public Connection borrowObject() throws Exception {
        synchronized (this) {
            while (true) {
                if (closed) {
                    throw new IllegalStateException("The connection pool is closed");
                }
                Connection connection = idle.pollFirst();
                if (connection != null) {
                    idleSince.remove(connection);
                    if (!factory.validateObject(connection)) {
                        destroy(connection);
                        continue;
                    }
                    active.add(connection);
                    return connection;
                }
                if (active.size() < maxSize) {
                    connection = factory.makeObject();
                    active.add(connection);
                    return connection;
                }
                wait();
            }
        }
    }

    public synchronized void returnObject(Connection connection) {
        if (!active.remove(connection)) {
            return;
        }
        if (closed) {
            destroy(connection);
        } else {
            idle.addFirst(connection);
            idleSince.put(connection, System.currentTimeMillis());
        }
        notifyAll();
    }

    public synchronized void invalidateObject(Connection connection) {
        active.remove(connection);
        if (idle.remove(connection)) {
            idleSince.remove(connection);
        }
        destroy(connection);
        notifyAll();
    }

    public synchronized int getNumIdle() {
        return idle.size();
    }

    public synchronized int getNumActive() {
        return active.size();
    }

    public int getMaxActive() {
        return maxSize;
    }

    /** Closes the idle connections; lent ones are closed as they come back only if the pool is closed. */
    public synchronized void clear() {
        idle.forEach(this::destroy);
        idle.clear();
        idleSince.clear();
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        evictor.shutdownNow();
        clear();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    private synchronized void evictIdle() {
        long limit = System.currentTimeMillis() - idleTimeout;
        Iterator<Connection> oldestFirst = idle.descendingIterator();
        while (oldestFirst.hasNext() && idle.size() > minSize) {
            Connection connection = oldestFirst.next();
            if (idleSince.getOrDefault(connection, 0L) < limit) {
                oldestFirst.remove();
                idleSince.remove(connection);
                destroy(connection);
            }
        }
    }

    private void destroy(Connection connection) {
        try {
            factory.destroyObject(connection);
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a pooled connection failed", e);
        }
    }
}
