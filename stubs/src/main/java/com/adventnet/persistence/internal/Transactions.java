// Stand-in for the maker's persistence library: the transaction bound to the current thread (one JDBC connection with auto-commit off, and the listeners to call when it ends).
package com.adventnet.persistence.internal;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public final class Transactions {
    private static final ThreadLocal<Transactions> CURRENT = new ThreadLocal<>();

    private final Connection connection;
    private final List<Object[]> endListeners = new ArrayList<>();
    private boolean rollbackOnly;

    private Transactions(Connection connection) {
        this.connection = connection;
    }

    /** The current thread's transaction, or null. */
    public static Transactions current() {
        return CURRENT.get();
    }

    /** Binds a new transaction on the connection to this thread; returns the one it replaces (suspends), or null. */
    public static Transactions begin(Connection connection) throws java.sql.SQLException {
        Transactions previous = CURRENT.get();
        connection.setAutoCommit(false);
        CURRENT.set(new Transactions(connection));
        return previous;
    }

    /** Unbinds the current transaction and binds the given one again (or none). */
    public static void restore(Transactions previous) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    /** Suspends the current transaction, if any, so the thread works without one; returns it for restore. */
    public static Transactions suspend() {
        Transactions previous = CURRENT.get();
        CURRENT.remove();
        return previous;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Keeps a listener (an object and its callback data) to be told when the transaction ends. */
    public void addEndListener(Object listener, Object callBackData) {
        endListeners.add(new Object[] {listener, callBackData});
    }

    public List<Object[]> getEndListeners() {
        return endListeners;
    }

    /** Marks the transaction so that it can only roll back. */
    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    public boolean isRollbackOnly() {
        return rollbackOnly;
    }
}
