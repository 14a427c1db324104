package com.adventnet.zoho.db.framework.server.scheduler;

/**
 * Holds the optional job settings. A new schedule is enabled and runs without a transaction
 * time-out unless told otherwise.
 */
public abstract class AbstractOptJobProps implements OptJobProps
{
	private int txnTimeOut = -1;
	private boolean isEnabled = true;

	@Override
	public void setTxnTimeOut(int txnTimeOut)
	{
		this.txnTimeOut = txnTimeOut;
	}

	@Override
	public int getTxnTimeOut()
	{
		return txnTimeOut;
	}

	@Override
	public void setIsEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	@Override
	public boolean getIsEnabled()
	{
		return isEnabled;
	}
}
