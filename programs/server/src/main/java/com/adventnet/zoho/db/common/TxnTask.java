package com.adventnet.zoho.db.common;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;

/**
 * A scheduled task that runs in a transaction: override executeTaskInTxn instead of executeTask.
 */
public abstract class TxnTask extends ZRTask {

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		ZDBPackageAccessUtil.invokeInTransaction(getInvoker(), taskContext);
	}

	/**
	 * Runs the task in a transaction that times out after the given seconds.
	 */
	public void executeTask(TaskContext taskContext, int timeout) throws Exception {
		ZDBPackageAccessUtil.invokeInTransaction(getInvoker(), taskContext, timeout);
	}

	private ZDBPackageAccessUtil.InvokeInsideTransaction getInvoker() {
		return new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				executeTaskInTxn((TaskContext) callBackData);
				return true;
			}
		};
	}

	public abstract void executeTaskInTxn(TaskContext taskContext) throws Exception;
}
