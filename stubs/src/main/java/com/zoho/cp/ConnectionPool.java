// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lends up to maxSize connections of its factory. A borrower waits up to the blocking timeout (in
 * seconds) for one; connections idle longer than the idle time (in seconds) are closed by
 * {@link #removeIdleConnections()}.
 */
public class ConnectionPool {

    private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class.getName());

    private final int maxSize;
    private final ConnectionFactory factory;
    private final int blockingTimeOut;
    private final int maxIdleTime;
    private final Deque<ConnectionDetail> idle = new ArrayDeque<>();
    private final Map<ConnectionDetail, Long> idleSince = new IdentityHashMap<>();
    private final Set<ConnectionDetail> lent = new HashSet<>();
    private boolean active = true;

    public ConnectionPool(int maxSize, ConnectionFactory factory, int blockingTimeOut, int maxIdleTime) {
        this.maxSize = maxSize;
        this.factory = factory;
        this.blockingTimeOut = blockingTimeOut;
        this.maxIdleTime = maxIdleTime;
    }

    public ConnectionDetail getConnectionDetail() throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(blockingTimeOut);
        synchronized (this) {
            while (true) {
                if (!active) {
                    throw new SQLException("The connection pool is closed");
                }
                ConnectionDetail detail = idle.pollFirst();
                if (detail != null) {
                    idleSince.remove(detail);
                    if (detail.getConnection().isClosed()) {
                        continue;
                    }
                    lent.add(detail);
                    return detail;
                }
                if (lent.size() < maxSize) {
                    detail = new ConnectionDetail(factory.createConnection(), this);
                    lent.add(detail);
                    return detail;
                }
                long waitNanos = deadline - System.nanoTime();
                if (waitNanos <= 0) {
                    throw new SQLException("No connection was free within " + blockingTimeOut + " seconds (pool size " + maxSize + ")");
                }
                TimeUnit.NANOSECONDS.timedWait(this, waitNanos);
            }
        }
    }

    synchronized void returnConnection(ConnectionDetail detail) throws SQLException {
        if (!lent.remove(detail)) {
            return;
        }
        if (active && !detail.getConnection().isClosed()) {
            idle.addFirst(detail);
            idleSince.put(detail, System.currentTimeMillis());
        } else {
            closeQuietly(detail);
        }
        notifyAll();
    }

    synchronized void removeConnection(ConnectionDetail detail) {
        lent.remove(detail);
        if (idle.remove(detail)) {
            idleSince.remove(detail);
        }
        closeQuietly(detail);
        notifyAll();
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        notifyAll();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public void abortAllConnections() {
        abortAllConnections(false);
    }

    /** Closes the idle connections, and with force the lent ones too. */
    public synchronized void abortAllConnections(boolean isForce) {
        List<ConnectionDetail> toClose = new ArrayList<>(idle);
        idle.clear();
        idleSince.clear();
        if (isForce) {
            toClose.addAll(lent);
            lent.clear();
        }
        toClose.forEach(ConnectionPool::closeQuietly);
        notifyAll();
    }

    /** Closes the connections idle for longer than the idle time. */
    public synchronized void removeIdleConnections() {
        long limit = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(maxIdleTime);
        List<ConnectionDetail> expired = new ArrayList<>();
        for (ConnectionDetail detail : idle) {
            if (idleSince.getOrDefault(detail, 0L) < limit) {
                expired.add(detail);
            }
        }
        for (ConnectionDetail detail : expired) {
            idle.remove(detail);
            idleSince.remove(detail);
            closeQuietly(detail);
        }
    }

    public synchronized int getActiveCount() {
        return lent.size();
    }

    public synchronized int getIdleCount() {
        return idle.size();
    }

    private static void closeQuietly(ConnectionDetail detail) {
        try {
            detail.getConnection().close();
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Closing a pooled connection failed", e);
        }
    }
}
