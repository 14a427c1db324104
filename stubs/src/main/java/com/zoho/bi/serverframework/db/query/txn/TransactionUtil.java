// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query.txn;

/**
 * Runs a block of work in a transaction of the current thread. The block's queries join it through
 * SFWTransactionHandler; it commits when the block returns and rolls back when the block throws.
 */
public final class TransactionUtil
{
	/** A block of work; what it returns is handed back to the caller, it does not decide the commit. */
	public interface InvokeInsideTransaction
	{
		boolean executeCode(Object callBackData) throws Exception;
	}

	/** A block of work that gives back a value of its own. */
	public interface TransactionalWork<T> extends InvokeInsideTransaction
	{
		T doWork(Object callBackData) throws Exception;

		@Override
		default boolean executeCode(Object callBackData) throws Exception
		{
			return !Boolean.FALSE.equals(doWork(callBackData));
		}
	}

	private TransactionUtil()
	{
	}

	/** Joins the running transaction, or starts one when none runs. */
	public static boolean invokeInTransaction(InvokeInsideTransaction work, Object callBackData) throws Exception
	{
		return invokeInTransaction(work, callBackData, 0);
	}

	/** As above; a transaction it starts may last timeoutSeconds at most (0 for no limit). */
	public static boolean invokeInTransaction(InvokeInsideTransaction work, Object callBackData, int timeoutSeconds) throws Exception
	{
		if (SFWTransactionHandler.isActive())
		{
			return work.executeCode(callBackData);
		}
		return invokeInNewTransaction(work, callBackData, timeoutSeconds);
	}

	/** Runs the work in a transaction of its own; a running one waits until it ends. */
	public static boolean invokeInNewTransaction(InvokeInsideTransaction work, Object callBackData) throws Exception
	{
		return invokeInNewTransaction(work, callBackData, 0);
	}

	/** As above; the transaction may last timeoutSeconds at most (0 for no limit). */
	public static boolean invokeInNewTransaction(InvokeInsideTransaction work, Object callBackData, int timeoutSeconds) throws Exception
	{
		SFWTransactionHandler.begin(timeoutSeconds);
		boolean result;
		try
		{
			result = work.executeCode(callBackData);
		}
		catch (Throwable t)
		{
			try
			{
				SFWTransactionHandler.end(false);
			}
			catch (Exception e)
			{
				t.addSuppressed(e);
			}
			if (t instanceof Error)
			{
				throw (Error) t;
			}
			throw (Exception) t;
		}
		SFWTransactionHandler.end(true);
		return result;
	}

	/** Calls the listener when the running transaction ends; with none running, at once as committed. */
	public static void addTransactionEndListener(TransactionHandler.TransactionEndListener listener, Object callBackData) throws Exception
	{
		SFWTransactionHandler.addListener(listener, callBackData);
	}
}
