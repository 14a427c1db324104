package com.adventnet.zoho.db.onpremise.tools;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.sas.container.AppResources;
import org.junit.Test;

import java.util.Base64;

import static org.junit.Assert.assertEquals;

public class ZROPSDPMSPTemplateDBKeyUpdaterTest
{
	@Test
	public void writesTheConfiguredCopyKeyToTheTemplateWorkspace() throws Exception
	{
		AppResources.setProperty("zdb.sdpmsp.namespace.username", "sdpmsptemplate");
		ScheduledRun.start();
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
		IAMDirectory.putUser(new User(7501L, "sdpmsptemplate@example.com", "sdpmsptemplate"));
		SQLQueryAPI.execute("DELETE FROM ZDBDatabase WHERE OWNER_ZUID = 7501", null);
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME, CREATEDBYSERVICE) VALUES ('ME ServiceDesk Plus MSP Analytics', 7501, 1, 0, 'zdbintegreports') RETURNING ID", null);
		ZDBUtil.updateOrInsertSysPropValue("zrop.sdpmsptemplate.copydbkey", "k-" + dbId);

		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROPSDPMSPTemplateDBKeyUpdater", ZROPSDPMSPTemplateDBKeyUpdater.class.getName(), "5_Minutes"));

		assertEquals("k-" + dbId, EARUtil.decrypt(SQLQueryAPI.getFirstValue("SELECT COPYDBKEY FROM ZDBDatabase WHERE ID = " + dbId, null)));
	}
}
