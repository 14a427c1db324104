package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DefaultAccountsRemovalTaskTest
{
	private static User orgUser(long zuid, String email, String loginName, long zoid)
	{
		User user = new User(zuid, email, loginName);
		user.setZOID(zoid);
		IAMDirectory.putUser(user);
		return user;
	}

	/** The users' removal asks the licence about mail schedules: the test answers in its place, past the refusing licence. */
	private static void answerTheLicenceQuestion() throws Exception
	{
		Field field = APIFactoryProvider.class.getDeclaredField("generalUtil");
		field.setAccessible(true);
		field.set(null, new ZROPGeneralUtil()
		{
			@Override
			public boolean isEmailSchLicEnabled()
			{
				return true;
			}
		});
	}

	@Test
	public void handsTheDefaultAccountsWorkspacesToTheAdminAndRemovesTheAccounts() throws Exception
	{
		ScheduledRun.start();
		answerTheLicenceQuestion();
		long zoid = 9001;
		orgUser(9100, ZROPUtil.PARTNER_ADMIN, "admin", zoid).setUserRole(1);
		orgUser(9101, "demo-data@vendor.example", "demo-data@vendor.example", zoid);
		SQLQueryAPI.execute("DELETE FROM ZDBDatabase WHERE OWNER_ZUID IN (9100, 9101)", null);
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME, CREATEDBYSERVICE) VALUES ('Sales', 9101, 1, 0, 'reports') RETURNING ID", null);
		ZDBUtil.updateOrInsertSysPropValue("zrop.default.accounts.removal.status", "{}");

		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("DefaultAccountsRemovalTask", DefaultAccountsRemovalTask.class.getName(), "00,00_daily"));

		Object[] db = SQLQueryAPI.getAsListOfArray("SELECT OWNER_ZUID, NAME FROM ZDBDatabase WHERE ID = " + dbId, null).get(0);
		assertEquals(9100L, db[0]);
		assertEquals("Sales_OP_SAMPLE", db[1]);
		assertNull(IAMDirectory.getUser("demo-data@vendor.example"));
		assertEquals(0, new JSONObject(ZDBUtil.getZdbSysProbValue("zrop.default.accounts.removal.status", "{}")).getInt("demo-data@vendor.example"));
	}
}
