package com.zoho.reports.agent.importutil;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Daily task that resets the count of syncs a user started by hand on a local file connection. */
public class ZRLocalFileUpdateSyncNowCountTask extends TxnTask
{
	private static final Logger LOGGER = Logger.getLogger(ZRLocalFileUpdateSyncNowCountTask.class.getName());
	public static final String[] LOCALFILE_SYNCNOWUPDATE_DETAILS = {"ZRLocalFileUpdateSyncNowCountTask", ZRLocalFileUpdateSyncNowCountTask.class.getName(), "LOCALFILE_SYNCNOWUPDATE_DETAILS"};

	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception
	{
		User user = IAMUtil.getCurrentUser();
		Long zuId = user.getZUID();
		new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "LOCALFILE_SYNCNOWUPDATE_DETAILS", zuId);
		HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
		if (varValMap.isEmpty())
		{
			throw new RuntimeException("Default_Task_Inputs should not be empty here");
		}
		Long connId = Long.parseLong(varValMap.get("LOCALFILE_SYNCNOWUPDATE_DETAILS"));
		// A closed user's schedule stops recurring; this run still resets the count.
		if (ZDBZIDUtil.isClosedUser(zuId))
		{
			ZDBSchedulerUtil.updateSchedule(connId.toString(), "none", LOCALFILE_SYNCNOWUPDATE_DETAILS, zuId);
		}
		SQLQueryAPI.executeUpdate("ZRResetLocalFileSyncNowCount", new Object[][] {{"CONNECTIONID", connId}}, null);
		LOGGER.log(Level.INFO, "Sync now count of local file connection {0} reset", connId);
	}
}
