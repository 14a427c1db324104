package com.zoho.reports.framework.query;

/**
 * Settings of a statement that runs in its own transaction: whether the statement is kept out of
 * the replication log, the transaction's time limit in seconds (0 for none) and whether the log is
 * statement based.
 */
public class NewTxnAndSqlLogBinDets
{
	private final boolean sqlLogBin;
	private final int txnTimeOut;
	private final boolean statementBasedLogging;

	public NewTxnAndSqlLogBinDets(boolean sqlLogBin)
	{
		this(sqlLogBin, 0, false);
	}

	public NewTxnAndSqlLogBinDets(boolean sqlLogBin, int txnTimeOut, boolean statementBasedLogging)
	{
		this.sqlLogBin = sqlLogBin;
		this.txnTimeOut = txnTimeOut;
		this.statementBasedLogging = statementBasedLogging;
	}

	public boolean isSqlLogBin()
	{
		return sqlLogBin;
	}

	public int getTxnTimeOut()
	{
		return txnTimeOut;
	}

	public boolean isStatementBasedLogging()
	{
		return statementBasedLogging;
	}
}
