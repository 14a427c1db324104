package com.adventnet.zoho.db.common;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings through the administration action as web.xml joins it (behind the licence): a column store setting is added, changed and
 * deleted; a workspace's owner enables and disables its copying and the action tells its state.
 */
public class AdminActionSettingsTest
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

	private static String settings(String... params) throws Exception
	{
		String[] all = Arrays.copyOf(new String[] {"ZDBACTION", "UPDATECOLDBSETTINGS"}, 2 + params.length);
		System.arraycopy(params, 0, all, 2, params.length);
		return api("/ZDBAdminActionMI.ma", "UPDATECOLDBSETTINGS", all)[1];
	}

	@Test
	public void aUsersActiveHoursAreAddedChangedAndDeleted() throws Exception
	{
		String zuid = String.valueOf(System.nanoTime() % 1000000000L);
		assertEquals("1 Record inserted/updated successfully !!!", settings("TOCONFIGURE", "5", "ZUID", zuid, "ACTIVEHOURS", "9-17"));
		settings("TOCONFIGURE", "5", "ZUID", zuid, "ACTIVEHOURS", "8-12");
		assertEquals(Arrays.asList(Arrays.asList("8-12")), rows("SELECT ACTIVEHOURS FROM ColDBUserActiveHours WHERE ZUID = " + zuid));
		assertEquals("1 Record deleted successfully !!!", settings("ACTION", "DELETE", "TOCONFIGURE", "5", "ZUID", zuid));
		assertEquals(0, rows("SELECT ACTIVEHOURS FROM ColDBUserActiveHours WHERE ZUID = " + zuid).size());
	}

	@Test
	public void anOwnerEnablesAndDisablesCopyingHisWorkspace() throws Exception
	{
		long u = 74000000L + System.currentTimeMillis() / 1000 % 100000 * 10;
		String email = "u" + u + "@zaop.com";
		freePlan(u);
		apiAs(u, "u", email, "/api/" + URLEncoder.encode(email, "UTF-8"), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales");
		assertTrue(apiAs(u, "u", email, "/ZDBAdminActionMI.ma", "x", "ZDBACTION", "EnableCopyDB", "DBNAME", "Sales")[1].contains("has been enabled"));
		assertTrue(apiAs(u, "u", email, "/ZDBAdminActionMI.ma", "x", "ZDBACTION", "CheckCopyDBStatus", "DBNAME", "Sales")[1].contains("is enabled"));
		apiAs(u, "u", email, "/ZDBAdminActionMI.ma", "x", "ZDBACTION", "DisableCopyDB", "DBNAME", "Sales");
		assertTrue(apiAs(u, "u", email, "/ZDBAdminActionMI.ma", "x", "ZDBACTION", "CheckCopyDBStatus", "DBNAME", "Sales")[1].contains("is disabled"));
	}

	/** A view's configuration that the server holds is cleared from its cache on the administrator's asking. */
	@Test
	public void aCachedViewsConfigurationIsCleared() throws Exception
	{
		ZDBGlobalSettings.addSettings("zdb.admin.users", admin.getPrimaryEmail());
		String ws = "Cache " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, null), "CREATETABLE", "ZOHO_TABLE_DESIGN", "{\"TABLENAME\":\"Items\",\"COLUMNS\":[{\"COLUMNNAME\":\"Name\",\"DATATYPE\":\"PLAIN\"}]}");
		api(path(ws, "Items"), "ADDROW", "Name", "Pen");
		String id = rows("SELECT o.ID FROM ZDBDBObject o INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = 'Items' AND d.NAME = '" + ws + "'").get(0).get(0);
		assertEquals("Successfully removed config from cache", api("/ZDBAdminActionMI.ma", "x", "ZDBACTION", "CLEARSPECIFICCACHE", "OBJID", id)[1].trim());
	}

	/** A workspace's views get their template ids on the administrator's asking without a connector id, numbered from the first template id. */
	@Test
	public void templateIdsAreGivenWithoutAConnector() throws Exception
	{
		ZDBGlobalSettings.addSettings("zdb.admin.users", admin.getPrimaryEmail());
		String ws = "Template " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, null), "CREATETABLE", "ZOHO_TABLE_DESIGN", "{\"TABLENAME\":\"Items\",\"COLUMNS\":[{\"COLUMNNAME\":\"Name\",\"DATATYPE\":\"PLAIN\"}]}");
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		String[] answer = api("/ZDBAdminActionMI.ma", "x", "ZDBACTION", "CREATETEMPLATEID", "DBID", dbId);
		assertTrue(answer[1], answer[1].contains("Successfully updated templateMapIds"));
		assertEquals(Arrays.asList(Arrays.asList("10000001")), rows("SELECT MIN(m.TEMPLATEID) FROM ZDBCopyTemplateIDMap m INNER JOIN ZDBDBObject o ON o.ID = m.VIEWID WHERE o.DBID = " + dbId));
	}
}
