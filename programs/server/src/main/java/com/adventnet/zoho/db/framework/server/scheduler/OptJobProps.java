package com.adventnet.zoho.db.framework.server.scheduler;

/**
 * Optional settings of a schedule: the transaction time-out the job runs with (-1 for none) and
 * whether it starts enabled.
 */
public interface OptJobProps
{
	void setTxnTimeOut(int txnTimeOut);

	int getTxnTimeOut();

	void setIsEnabled(boolean isEnabled);

	boolean getIsEnabled();
}
