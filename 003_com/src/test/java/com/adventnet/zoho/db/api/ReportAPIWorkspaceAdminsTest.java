package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;

import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A workspace's admins through the report API as web.xml joins it (behind the licence): the owner, with an organisation as at signup and on a plan that allows more owners, adds and removes one. */
public class ReportAPIWorkspaceAdminsTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		stop();
	}

	private static String[] call(long zuid, String workspace, String action, String... params) throws Exception
	{
		return apiAs(zuid, "u" + zuid, "u" + zuid + "@zaop.com", "/api/" + URLEncoder.encode("u" + zuid + "@zaop.com", "UTF-8") + (workspace == null ? "" : "/" + workspace), action, params);
	}

	@Test
	public void anOwnerAddsAnAdminWithTheTimeAndRemovesHim() throws Exception
	{
		long u = 72000000L + System.currentTimeMillis() / 1000 % 100000 * 10;
		freePlan(u);
		ZDBServiceOrgAPI.generateZsoIdForZuId(u, "Org " + u);
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password")))
		{
			con.createStatement().executeUpdate("UPDATE ZDBUserPlan SET MULTIPLEDBOWNER = true WHERE USER_ZUID = " + u);
		}
		String db = call(u, null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales")[1];
		String dbId = db.replaceAll("(?s).*\"dbid\":(\\d+).*", "$1");
		String[] added;
		// the installation shares to users once its mail settings are made; here they stand as made, for this call alone
		OPMailUtil.isMailSettingsConfigured = true;
		try
		{
			added = call(u, "Sales", "ADDDBOWNER", "ZOHO_EMAILS", "admin" + u + "@zaop.com");
		}
		finally
		{
			OPMailUtil.isMailSettingsConfigured = false;
		}
		assertTrue(added[0] + " " + added[1], added[1].contains("Sharing has been updated"));
		assertEquals(1, rows("SELECT ID FROM ZDBDBAdminMembers WHERE DBID = " + dbId + " AND EMAILID = 'admin" + u + "@zaop.com' AND ADDEDTIME > 0").size());
		call(u, "Sales", "REMOVEDBOWNER", "ZOHO_EMAILS", "admin" + u + "@zaop.com");
		assertEquals(0, rows("SELECT ID FROM ZDBDBAdminMembers WHERE DBID = " + dbId).size());
	}
}
