package com.adventnet.zoho.payments;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.adventnet.zoho.db.api.ReportAPITestSupport;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The hosted service's scheduled tasks, fired as the scheduler fires them. */
public class CloudSchedulersTest
{
	private static final long DAY = 24 * 3600 * 1000L;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		// One database cluster with one user schema: this database (a user schema is a database of the cluster's server).
		SQLQueryAPI.execute("DELETE FROM SASUserSchema", null);
		SQLQueryAPI.execute("DELETE FROM SASDBCluster", null);
		Long clusterId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO SASDBCluster (IPADDRESS) VALUES ('127.0.0.1') RETURNING ID", null);
		String url = System.getProperty("db.url");
		SQLQueryAPI.execute("INSERT INTO SASUserSchema (CLUSTERID, SCHEMANAME, USERNAME, PASSWORD) VALUES (" + clusterId + ", '" + url.substring(url.lastIndexOf('/') + 1) + "', 'zdb', 'zdb')", null);
	}

	private static void fire(Class<?> task) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn(task.getSimpleName(), task.getName(), "00,00_daily"));
	}

	private static void request(long zuid, long time) throws Exception
	{
		SQLQueryAPI.execute("INSERT INTO ZDBUserAPIRequestFrequency (OWNER_ZUID, API_ID, REQTIMESTAMP, ROWSPROCESSED, UNITS) VALUES (" + zuid + ", 3, " + time + ", 10, 0.5)", null);
	}

	private static long count(String sql) throws Exception
	{
		Object value = SQLQueryAPI.getFirstValue(sql, null);
		return value == null ? 0 : ((Number) value).longValue();
	}

	@Test
	public void apiRequestsOfEarlierDaysAreFoldedIntoTheDailySummary() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZDBUserAPIRequestFrequency WHERE OWNER_ZUID IN (9501, 9502)", null);
		SQLQueryAPI.execute("DELETE FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID IN (9501, 9502)", null);
		long now = System.currentTimeMillis();
		request(9501, now - DAY);
		request(9501, now - DAY);
		request(9502, now - DAY);
		request(9501, now);
		fire(ZDBAPIFrequencySummaryScheduler.class);
		assertEquals(2, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(1, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9502"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBUserAPIRequestFrequency WHERE OWNER_ZUID = 9501"));
		// A request of that day that comes later adds to the day's count.
		request(9501, now - DAY);
		fire(ZDBAPIFrequencySummaryScheduler.class);
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(3, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(30, count("SELECT SUM(ROWSPROCESSED) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(15, count("SELECT SUM(UNITS) * 10 FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
	}

	@Test
	public void newLeadsAreWelcomedAndLeadsWithoutAnOrganisationLeaveTheQueue() throws Exception
	{
		// No sales CRM here: the run welcomes the new users, and no pause waits for the CRM's notes.
		ZDBGlobalSettings.addSettings("salescrm.notes.sleeptime", "0");
		// The owner has signed up and has his organisation.
		ZRAPIResourceTest.signUpWithWorkspace();
		// As the server's start does: its address from its settings.
		APIFactoryProvider.getZRGeneralUtil().handleAliasUrl();
		SQLQueryAPI.execute("DELETE FROM ZDBUserProps WHERE USER_ZUID = " + ZRAPIResourceTest.OWNER + " AND PROPNAME = 'WELCOME_MAIL_SENT'", null);
		IAMDirectory.putUser(new User(9522L, "noorg@example.com", "noorg@example.com"));
		SQLQueryAPI.execute("DELETE FROM ZDBLeadInfo WHERE USER_ZUID IN (" + ZRAPIResourceTest.OWNER + ", 9522)", null);
		ZDBSalesCRMUtil.addUserDetails("owner@example.com", "Signed up", 0, ZRAPIResourceTest.OWNER, "IN", "example.com");
		ZDBSalesCRMUtil.addUserDetails("noorg@example.com", "Signed up", 0, 9522L, "IN", "example.com");
		fire(ZDBLeadInfoScheduler.class);
		// The lead has had his welcome; no mail server is set up here, so the mail is not marked sent and goes again later.
		assertNull(ZDBUserProps.getUserProp("WELCOME_MAIL_SENT", ZRAPIResourceTest.OWNER));
		assertEquals(1, count("SELECT LEADSTATUS FROM ZDBLeadInfo WHERE USER_ZUID = " + ZRAPIResourceTest.OWNER));
		assertEquals(0, count("SELECT COUNT(*) FROM ZDBLeadInfo WHERE USER_ZUID = 9522"));
	}

	/** Each listed user's resource counts are posted as a row of the usage table that the settings name. */
	@Test
	public void userResourceInfoIsPostedForEachListedUser() throws Exception
	{
		ZRAPIResourceTest.signUpWithWorkspace();
		APIFactoryProvider.getZRGeneralUtil().handleAliasUrl();
		// On-premise the counts are the installation's: its workspaces made through its services.
		SQLQueryAPI.execute("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, CREATEDBYSERVICE) VALUES ('Usage', 9523, 1, 'zdbintegreports')", null);
		List<String> posted = new ArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			posted.add(x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		http.start();
		// Behind the licence (test code): it enables no separate mail schedule count.
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		Object before = util.get(null);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed());
		try
		{
			ZDBGlobalSettings.addSettings("user.resource.dburl", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/usage/Resources");
			ZDBGlobalSettings.addSettings("user.resource.params", "ZOHO_ACTION=ADDROW");
			ZDBGlobalSettings.addSettings("user.resource.authtoken", "t1");
			ZDBGlobalSettings.addSettings("resource.info.userslist", "[[\"owner@example.com\", \"example.com\", \"p1\", \"Usage\"]]");
			fire(ZRUserResourceInfoScheduler.class);
		}
		finally
		{
			http.stop(0);
			util.set(null, before);
		}
		assertEquals(1, posted.size());
		assertTrue(posted.get(0), posted.get(0).matches("/api/usage/Resources/Usage\\?ZOHO_ACTION=ADDROW&authtoken=t1 Email=owner%40example.com&DomainName=example.com&PortalID=p1&Users=\\d+&Databases=[1-9]\\d*&Rows=\\d+&QueryTables=\\d+&Reports=\\d+&Mailschedules=\\d+&ApiUnits=[\\d.]+"));
	}

	/** Closed accounts' data, in each user schema: a user's workspaces are marked deleted; a user without workspaces has his entries removed and is audited as done. */
	@Test
	public void deletedUsersWorkspacesAreMarkedAndTheirDataRemoved() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZRDeleteUserDataAudit WHERE USER_ZUID IN (9531, 9532)", null);
		SQLQueryAPI.execute("INSERT INTO ZRDeleteUserDataAudit (USER_ZUID, SAS_USERID, USERTYPE) VALUES (9531, 9531, 'CLOSED_USER'), (9532, 9532, 'CLOSED_USER')", null);
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, CREATEDBYSERVICE) VALUES ('Closed', 9531, 1, 'ZohoReports') RETURNING ID", null);
		fire(com.adventnet.zoho.db.delete.ZDBDelUserDataCleanupTask.class);
		// The task hands the work to a thread of its own.
		for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM ZRDeleteUserDataAudit WHERE USER_ZUID = 9532 AND DATA_REMOVED") == 0; i++)
		{
			Thread.sleep(200);
		}
		assertEquals(1, count("SELECT COUNT(*) FROM ZRDeleteUserDataAudit WHERE USER_ZUID = 9532 AND DATA_REMOVED"));
		assertEquals(0, count("SELECT STATUS FROM ZDBDatabase WHERE ID = " + dbId));
		assertEquals(0, count("SELECT COUNT(*) FROM ZRDeleteUserDataAudit WHERE USER_ZUID = 9531 AND DATA_REMOVED"));
	}
}
