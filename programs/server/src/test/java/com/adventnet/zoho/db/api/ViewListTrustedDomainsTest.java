package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A workspace's view list under the organization's trusted-domain share restriction (behind the licence). */
public class ViewListTrustedDomainsTest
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

	/** Outside the organization's trusted domains a workspace's view list holds only its public views (level 2: for the organization's active users). */
	@Test
	public void viewListOutsideTrustedDomainsHoldsOnlyPublicViews() throws Exception
	{
		long zuid = 72000000L + System.currentTimeMillis() / 1000 % 100000 * 10;
		freePlan(zuid);
		String email = "u" + zuid + "@zaop.com", path = "/api/" + URLEncoder.encode(email, "UTF-8") + "/Sales";
		String db = apiAs(zuid, "u" + zuid, email, "/api/" + URLEncoder.encode(email, "UTF-8"), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales")[1].replaceAll("(?s).*\"dbid\":(\\d+).*", "$1");
		apiAs(zuid, "u" + zuid, email, path + "/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true",
				"ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		String zsoId = rows("SELECT ZSOID FROM ZDBDatabase WHERE ID = " + db).get(0).get(0);
		rows("INSERT INTO ZAOrgAccessProps (ZSOID, SHARE_RESTRICTION) VALUES (" + zsoId + ", true) ON CONFLICT (ZSOID) DO UPDATE SET SHARE_RESTRICTION = true RETURNING ZSOID");
		rows("INSERT INTO ZAOrgShareTrustedDomains (ZSOID, DOMAIN) VALUES (" + zsoId + ", 'trusted.example') ON CONFLICT DO NOTHING RETURNING ZSOID");
		try
		{
			String[] list = apiAs(zuid, "u" + zuid, email, path, "VIEWLIST");
			assertTrue(list[0] + " " + list[1], list[0].equals("200") && !list[1].contains("\"viewName\":\"Orders\""));
			rows("UPDATE ZDBDBObject SET PUBLICPERMLEVEL = 2 WHERE DBID = " + db + " AND NAME = 'Orders' RETURNING ID");
			rows("INSERT INTO ZDBUserList (DBID, ZUID, EMAILID, STATUS, ZSOID) VALUES (" + db + ", " + zuid + ", '" + email + "', 1, " + zsoId + ") RETURNING ID");
			list = apiAs(zuid, "u" + zuid, email, path, "VIEWLIST");
			assertTrue(list[0] + " " + list[1], list[1].contains("\"viewName\":\"Orders\""));
		}
		finally
		{
			rows("DELETE FROM ZAOrgShareTrustedDomains WHERE ZSOID = " + zsoId + " RETURNING ZSOID");
			rows("DELETE FROM ZAOrgAccessProps WHERE ZSOID = " + zsoId + " RETURNING ZSOID");
			apiAs(zuid, "u" + zuid, email, path, "DELETEDATABASE", "ZOHO_DATABASE_NAME", "Sales");
		}
	}
}
