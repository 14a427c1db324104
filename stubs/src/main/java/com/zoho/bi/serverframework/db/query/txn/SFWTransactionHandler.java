// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query.txn;

import com.zoho.bi.serverframework.db.Adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transactions of the current thread. A transaction keeps one connection per database (URL and
 * user), taken from the first adapter that joins it, with auto-commit off; its end commits or
 * rolls back them all and then calls its end listeners.
 */
public final class SFWTransactionHandler implements TransactionHandler
{
	private static final Logger LOGGER = Logger.getLogger(SFWTransactionHandler.class.getName());
	private static final SFWTransactionHandler INSTANCE = new SFWTransactionHandler();
	/** The thread's transactions, innermost first; an inner one suspends the outer ones. */
	private static final ThreadLocal<Deque<Txn>> TXNS = ThreadLocal.withInitial(ArrayDeque::new);

	static final class Txn
	{
		final Map<String, Connection> connections = new LinkedHashMap<>();
		final List<Object[]> listeners = new ArrayList<>();
		final long deadline;

		Txn(int timeoutSeconds)
		{
			deadline = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : -1L;
		}
	}

	private SFWTransactionHandler()
	{
	}

	public static SFWTransactionHandler getInstance()
	{
		return INSTANCE;
	}

	static Txn current()
	{
		Deque<Txn> txns = TXNS.get();
		return txns.isEmpty() ? null : txns.peek();
	}

	static boolean isActive()
	{
		return current() != null;
	}

	static void begin(int timeoutSeconds)
	{
		TXNS.get().push(new Txn(timeoutSeconds));
	}

	/** Ends the innermost transaction: commits it when commit is true and every commit works, else rolls back. */
	static void end(boolean commit) throws Exception
	{
		Txn txn = TXNS.get().pop();
		Exception failure = null;
		boolean committed = commit;
		for (Connection con : txn.connections.values())
		{
			try
			{
				if (committed)
				{
					con.commit();
				}
				else
				{
					con.rollback();
				}
			}
			catch (Exception e)
			{
				failure = failure == null ? e : failure;
				committed = false;
				try
				{
					con.rollback();
				}
				catch (Exception ignored)
				{
				}
			}
			finally
			{
				try
				{
					con.setAutoCommit(true);
					con.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
		for (Object[] listener : txn.listeners)
		{
			try
			{
				((TransactionEndListener) listener[0]).execute(committed, listener[1]);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Transaction end listener failed", e);
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	static void addListener(TransactionEndListener listener, Object callBackData) throws Exception
	{
		Txn txn = current();
		if (!isActive())
		{
			listener.execute(true, callBackData);
		}
		else
		{
			txn.listeners.add(new Object[] {listener, callBackData});
		}
	}

	/** Seconds left to the running transaction's time limit, or 0 for none. */
	public static int remainingSeconds()
	{
		Txn txn = current();
		if (txn == null || txn.deadline < 0)
		{
			return 0;
		}
		long left = txn.deadline - System.currentTimeMillis();
		if (left <= 0)
		{
			throw new IllegalStateException("Transaction timed out");
		}
		return (int) Math.max(1L, left / 1000L);
	}

	@Override
	public Connection getConnection(Adapter adapter) throws Exception
	{
		TransactionOption option = adapter.getTransactionOption() == null ? TransactionOption.TXN_OPTIONAL : adapter.getTransactionOption();
		Txn txn = current();
		boolean inTxn = txn != null;
		if (option == TransactionOption.TXN_SHOULD_EXIST && !inTxn)
		{
			throw new IllegalStateException("The query needs a running transaction");
		}
		Connection fresh = adapter.getConnection();
		if (!inTxn || option == TransactionOption.NEW_TXN_SUSPEND_IFEXISTING || option == TransactionOption.NO_TXN_SUSPEND_IFEXISTING)
		{
			return fresh;
		}
		if (!fresh.getAutoCommit())
		{
			// the persistence layer's running transaction, which commits or rolls it back itself
			return fresh;
		}
		DatabaseMetaData meta = fresh.getMetaData();
		String key = meta.getURL() + "|" + meta.getUserName();
		Connection joined = txn.connections.get(key);
		if (joined != null)
		{
			fresh.close();
			return joined;
		}
		fresh.setAutoCommit(false);
		txn.connections.put(key, fresh);
		return fresh;
	}

	@Override
	public void release(Adapter adapter, Connection connection) throws Exception
	{
		Txn txn = current();
		if (connection != null && (txn == null || !txn.connections.containsValue(connection)))
		{
			connection.close();
		}
	}
}
