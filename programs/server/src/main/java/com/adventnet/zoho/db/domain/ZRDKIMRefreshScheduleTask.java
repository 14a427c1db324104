package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The daily DKIM status refresh (scheduled by ZRDKIMConfigurationUtil.addDKIMStatusRefreshScheduler): each domain's record is
 * checked again with the mail service as a scheduled check; when a record has failed MAX_FAILURE_COUNT checks in a row, the
 * organisations that use it are told to set it up again.
 */
public class ZRDKIMRefreshScheduleTask extends ZRTask
{
	private static final Logger LOGGER = Logger.getLogger(ZRDKIMRefreshScheduleTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		List<Object[]> records = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRDKIMRecordsToRefresh"), new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		for (Object[] record : records)
		{
			long dkimRecordID = ((Number) record[0]).longValue();
			try
			{
				int status = ZRDKIMConfigurationUtil.updateDKIMVerificationStatus(dkimRecordID, false);
				int failures = Integer.parseInt(ZRDKIMConfigurationUtil.getValueForPropNameByDKIMRecordID("FAILURE_COUNT", dkimRecordID).toString());
				if (status == ZRDKIMConfigurationUtil.VERIFICATION_FALSE_SCH && failures == ZRDKIMConfigurationUtil.MAX_FAILURE_COUNT)
				{
					ZRDKIMConfigurationUtil.sendWarningMailsOnDKIMVerificationFailure(ZRDKIMConfigurationUtil.fetchZSOIdsMappedToDKIMId(dkimRecordID), record[1].toString());
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "DKIM record " + dkimRecordID + " not refreshed", e);
			}
		}
	}
}
