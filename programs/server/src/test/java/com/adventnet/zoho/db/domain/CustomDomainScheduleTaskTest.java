package com.adventnet.zoho.db.domain;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class CustomDomainScheduleTaskTest
{
	@Test
	public void downgradesAWhiteLabelDomainWhoseTrialEnded() throws Exception
	{
		ScheduledRun.start();
		long dmId = 7801;
		long admin = 7802;
		IAMDirectory.putUser(new User(admin, "portal-admin@example.com", "portal-admin@example.com"));
		SQLQueryAPI.execute("DELETE FROM ZRWLTrialDetails WHERE DMID = " + dmId, null);
		SQLQueryAPI.execute("DELETE FROM ZRCustomDomain WHERE ID = " + dmId, null);
		long ended = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		SQLQueryAPI.execute("INSERT INTO ZRCustomDomain (ID, DOMAINNAME, DOMAINTYPE, CREATEDTIME, CREATEDBY, STATUS, ZAID) VALUES (" + dmId + ", 'reports.example.com', 1, 0, " + admin + ", true, '7803')", null);
		SQLQueryAPI.execute("INSERT INTO ZRWLTrialDetails (DMID, TRIAL_START_DATE, TRIAL_END_DATE, STATUS) VALUES (" + dmId + ", 0, " + ended + ", 1)", null);

		try
		{
			ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("CustomDomainScheduleTask", CustomDomainScheduleTask.class.getName(), "00,00_daily"));
		}
		catch (TaskExecutionException noMailServer)
		{
			// The expiry mails after the downgrade need a mail server, which this machine lacks.
		}

		assertEquals(2, ((Number) SQLQueryAPI.getFirstValue("SELECT STATUS FROM ZRWLTrialDetails WHERE DMID = " + dmId, null)).intValue());
		assertEquals(false, SQLQueryAPI.getFirstValue("SELECT STATUS FROM ZRCustomDomain WHERE ID = " + dmId, null));
	}
}
