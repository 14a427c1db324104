// Stand-in for the maker's persistence library: a JTA transaction manager over the transaction bound to the current thread (see Transactions).
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import java.sql.Connection;
import java.sql.SQLException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Begins, ends, suspends and resumes the thread's transaction: one JDBC connection of the
 * persistence data source with auto-commit off. A transaction takes no XA resources, and its
 * listeners (and synchronizations) are told how it ended once it has.
 */
public final class ThreadTransactionManager implements TransactionManager {
    private static final ThreadTransactionManager INSTANCE = new ThreadTransactionManager();
    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();

    private ThreadTransactionManager() {
    }

    public static ThreadTransactionManager getInstance() {
        return INSTANCE;
    }

    /** A view of one thread transaction. */
    private static final class ThreadTransaction implements Transaction {
        private final Transactions tx;

        ThreadTransaction(Transactions tx) {
            this.tx = tx;
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            ThreadTransactionManager.commit(tx);
        }

        @Override
        public void rollback() throws SystemException {
            end(tx, false);
        }

        @Override
        public void setRollbackOnly() {
            tx.setRollbackOnly();
        }

        @Override
        public int getStatus() {
            // Reports active even after the transaction has committed or rolled back, since
            // nothing here records its end; JTA defines committed and rolled back statuses for
            // that case.
            return tx.isRollbackOnly() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        @Override
        public boolean enlistResource(XAResource resource) {
            // Always returns false and never enlists the resource, unlike the JTA contract, where
            // an enlisted resource joins the transaction and true is returned.
            return false;
        }

        @Override
        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        @Override
        public void registerSynchronization(Synchronization sync) {
            // Only afterCompletion is ever called, after the connection is closed;
            // beforeCompletion never is, unlike JTA, which calls it before the commit starts.
            tx.addEndListener((ZDBPackageAccessUtil.TransactionEndListener) (committed, data) -> sync.afterCompletion(committed ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK), null);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ThreadTransaction && ((ThreadTransaction) o).tx == tx;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(tx);
        }
    }

    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (Transactions.current() != null) {
            throw new NotSupportedException("The thread already has a transaction");
        }
        try {
            Connection con = RelationalAPI.getInstance().getDataSource().getConnection();
            Integer timeout = TIMEOUT.get();
            if (timeout != null && timeout > 0) {
                try (java.sql.PreparedStatement ps = con.prepareStatement("SELECT set_config('statement_timeout', ?, false)")) {
                    ps.setString(1, timeout * 1000L + "ms");
                    ps.execute();
                }
            }
            Transactions.begin(con);
        } catch (Exception e) {
            throw (SystemException) new SystemException("Could not begin a transaction: " + e.getMessage()).initCause(e);
        }
    }

    @Override
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
        commit(requireCurrent());
    }

    @Override
    public void rollback() throws SystemException {
        end(requireCurrent(), false);
    }

    @Override
    public void setRollbackOnly() {
        requireCurrent().setRollbackOnly();
    }

    @Override
    public int getStatus() {
        Transactions tx = Transactions.current();
        return tx == null ? Status.STATUS_NO_TRANSACTION : new ThreadTransaction(tx).getStatus();
    }

    /** The thread's transaction, or null when it has none. */
    @Override
    public Transaction getTransaction() {
        Transactions tx = Transactions.current();
        return tx == null ? null : new ThreadTransaction(tx);
    }

    /** The statement time limit, in seconds, of the transactions this thread begins next (0: none). */
    @Override
    public void setTransactionTimeout(int seconds) {
        // Sets a limit on each statement of transactions that begin later, not a timeout on the
        // transaction. Here zero or a negative value means no limit, while JTA treats zero as the
        // default timeout and rejects a negative value with SystemException.
        TIMEOUT.set(seconds);
    }

    @Override
    public Transaction suspend() {
        Transactions tx = Transactions.suspend();
        return tx == null ? null : new ThreadTransaction(tx);
    }

    @Override
    public void resume(Transaction transaction) {
        if (Transactions.current() != null) {
            throw new IllegalStateException("The thread already has a transaction");
        }
        Transactions.restore(transaction == null ? null : ((ThreadTransaction) transaction).tx);
    }

    private static Transactions requireCurrent() {
        Transactions tx = Transactions.current();
        if (tx == null) {
            throw new IllegalStateException("The thread has no transaction");
        }
        return tx;
    }

    /** Commits (unless marked to roll back) or rolls back, closes the connection, unbinds the transaction and tells its listeners; whether it committed. */
    private static boolean end(Transactions tx, boolean commit) throws SystemException {
        boolean committed = false;
        Connection con = tx.getConnection();
        try {
            if (commit && !tx.isRollbackOnly()) {
                con.commit();
                committed = true;
            } else {
                con.rollback();
            }
        } catch (SQLException e) {
            throw (SystemException) new SystemException("Could not end the transaction: " + e.getMessage()).initCause(e);
        } finally {
            try {
                con.close();
            } catch (SQLException ignored) {
                // the connection is given up either way
            }
            if (Transactions.current() == tx) {
                Transactions.restore(null);
            }
            for (Object[] l : tx.getEndListeners()) {
                try {
                    ((ZDBPackageAccessUtil.TransactionEndListener) l[0]).executeCode(committed, l[1]);
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger(ThreadTransactionManager.class.getName()).log(java.util.logging.Level.WARNING, "A transaction end listener failed", e);
                }
            }
        }
        return committed;
    }

    private static void commit(Transactions tx) throws RollbackException, SystemException {
        if (!end(tx, true)) {
            throw new RollbackException("The transaction was marked to roll back and was rolled back");
        }
    }
}
