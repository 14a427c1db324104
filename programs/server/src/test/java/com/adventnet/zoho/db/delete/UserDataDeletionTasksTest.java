package com.adventnet.zoho.db.delete;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class UserDataDeletionTasksTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
	}

	private static long count(String sql) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue(sql, null)).longValue();
	}

	private static long workspace(long ownerZuid) throws Exception
	{
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Sales', " + ownerZuid + ", 1, 0) RETURNING ID", null);
		SQLQueryAPI.execute("INSERT INTO ZDBDBObject (NAME, TYPE, DBID, STATUS, LASTMODIFIEDTIME) VALUES ('Pipeline', 0, " + dbId + ", 1, 0)", null);
		return dbId;
	}

	@Test
	public void deletingAllDataOfAUserRemovesHisWorkspacesAlone() throws Exception
	{
		long zuid = 8101;
		IAMDirectory.putUser(new User(zuid, "leaving@example.com", "leaving@example.com"));
		SQLQueryAPI.execute("DELETE FROM ZRDeleteAllDataRequest WHERE ZUID = " + zuid, null);
		long his = workspace(zuid);
		long other = workspace(8102);
		ZDBMetaDataAPI.initiateDeleteAllDataRequest(zuid);
		assertEquals(1, count("SELECT COUNT(*) FROM ZRDeleteAllDataRequest WHERE ZUID = " + zuid));
		Long instanceId = (Long) SQLQueryAPI.getFirstValue("SELECT INSTANCE_ID FROM ZR_Default_Task_Input WHERE VARIABLE_NAME = 'DELETEALLDATAFORUSER_TASK_DETAILS' AND VARIABLE_VALUE = '" + zuid + "'", null);
		ScheduledRun.fire(instanceId);
		assertEquals(0, count("SELECT COUNT(*) FROM ZDBDatabase WHERE ID = " + his));
		assertEquals(0, count("SELECT COUNT(*) FROM ZDBDBObject WHERE DBID = " + his));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBDatabase WHERE ID = " + other + " AND STATUS = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBDBObject WHERE DBID = " + other));
	}

	@Test
	public void aClosedAccountsRequestIsRefusedAndNothingIsScheduled() throws Exception
	{
		long zuid = 8103;
		User closed = new User(zuid, "closed@example.com", "closed@example.com");
		closed.setClosed(true);
		IAMDirectory.putUser(closed);
		long his = workspace(zuid);
		try
		{
			ZDBMetaDataAPI.initiateDeleteAllDataRequest(zuid);
			fail("a closed account's request was taken");
		}
		catch (ZDBException expected)
		{
		}
		assertEquals(0, count("SELECT COUNT(*) FROM ZRDeleteAllDataRequest WHERE ZUID = " + zuid));
		assertEquals(0, count("SELECT COUNT(*) FROM ZR_Default_Task_Input WHERE VARIABLE_NAME = 'DELETEALLDATAFORUSER_TASK_DETAILS' AND VARIABLE_VALUE = '" + zuid + "'"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBDatabase WHERE ID = " + his));
	}
}
