package com.zoho.reports.columnardb;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The column store's settings through the administration action as web.xml joins it (behind the licence): a setting is added, changed and deleted. */
public class ColumnStoreSettingsTest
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
}
