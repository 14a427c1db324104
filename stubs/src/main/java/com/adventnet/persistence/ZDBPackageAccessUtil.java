// Stand-in for the maker's persistence library: runs code in the thread's transaction, a new one or none, tells listeners when a transaction ends, and generates key values.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.Transactions;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.SQLException;

public class ZDBPackageAccessUtil {
    /** Code to run in a transaction; it commits when executeCode returns and rolls back when it throws. */
    public interface InvokeInsideTransaction {
        boolean executeCode(Object callBackData) throws Exception;
    }

    /** Told whether the transaction it was added in committed, once it ended. */
    public interface TransactionEndListener {
        void executeCode(boolean committed, Object callBackData) throws Exception;
    }

    /** Runs the code in the thread's transaction, or in a new one when there is none. */
    public static boolean invokeInTransaction(InvokeInsideTransaction code, Object callBackData) throws Exception {
        if (Transactions.current() != null) {
            return code.executeCode(callBackData);
        }
        return invokeInNewTransaction(code, callBackData);
    }

    /** As invokeInTransaction; a new transaction's statements stop after timeout seconds. */
    public static boolean invokeInTransaction(InvokeInsideTransaction code, Object callBackData, int timeout) throws Exception {
        if (Transactions.current() != null) {
            return code.executeCode(callBackData);
        }
        return invokeInNewTransaction(code, callBackData, timeout);
    }

    /** Runs the code in a transaction of its own; the thread's transaction, if any, waits. */
    public static boolean invokeInNewTransaction(InvokeInsideTransaction code, Object callBackData) throws Exception {
        return invokeInNewTransaction(code, callBackData, 0);
    }

    /** As invokeInNewTransaction; its statements stop after timeout seconds (0: no limit). */
    public static boolean invokeInNewTransaction(InvokeInsideTransaction code, Object callBackData, int timeout) throws Exception {
        Connection con = RelationalAPI.getInstance().getDataSource().getConnection();
        if (timeout > 0) {
            try (java.sql.PreparedStatement ps = con.prepareStatement("SELECT set_config('statement_timeout', ?, false)")) {
                ps.setString(1, timeout * 1000L + "ms");
                ps.execute();
            }
        }
        Transactions previous = Transactions.begin(con);
        Transactions tx = Transactions.current();
        boolean committed = false;
        try {
            boolean result = code.executeCode(callBackData);
            con.commit();
            committed = true;
            return result;
        } finally {
            try {
                if (!committed) {
                    con.rollback();
                }
                con.close();
            } finally {
                Transactions.restore(previous);
                for (Object[] l : tx.getEndListeners()) {
                    ((TransactionEndListener) l[0]).executeCode(committed, l[1]);
                }
            }
        }
    }

    /** Runs the code outside any transaction (each write commits at once); the thread's transaction, if any, waits. */
    public static boolean invokeInNoTransaction(InvokeInsideTransaction code, Object callBackData) throws Exception {
        Transactions previous = Transactions.suspend();
        try {
            return code.executeCode(callBackData);
        } finally {
            Transactions.restore(previous);
        }
    }

    /** Tells the listener when the thread's transaction ends; with no transaction, at once (as committed). */
    public static void addTransactionEndListener(TransactionEndListener listener, Object callBackData) throws Exception {
        Transactions tx = Transactions.current();
        if (tx == null) {
            listener.executeCode(true, callBackData);
        } else {
            tx.addEndListener(listener, callBackData);
        }
    }

    /** Gives the holder its value now, from the sequence of the table's generated column. */
    public static void generateValue(String tableName, UniqueValueHolder holder) throws DataAccessException {
        JdbcPersistence.generateValue(tableName, holder);
    }
}
