package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

/** The daily move of date formulas to dates kept as dates, scheduled by the administrator's action and fired as the scheduler fires it. */
public class DataMigrationDailyTaskTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		ZDBGlobalSettings.addSettings("zdb.admin.users", ReportAPITestSupport.admin.getPrimaryEmail());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ZDBGlobalSettings.addSettings("zdb.dateasdate.enabled", "true");
		ReportAPITestSupport.stop();
	}

	private static String subType(String ws, String column) throws Exception
	{
		return rows("SELECT c.SUBTYPE FROM ZDBColumn c INNER JOIN ColumnDetails cd ON cd.COLUMN_ID = c.ID INNER JOIN ZDBTable zt ON zt.ID = cd.TABLE_ID INNER JOIN ZDBDBObject o ON o.ID = zt.OBJID"
				+ " INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND cd.DISPLAY_NAME = '" + column + "'").get(0).get(0);
	}

	/** A date formula made while dates as dates were off gives a plain date, which the daily run leaves while they stay off; once they are on, it moves it to a date kept as a date and its values stay. */
	@Test
	public void dateFormulaIsMovedToDateAsDate() throws Exception
	{
		String ws = "Dates " + System.nanoTime();
		ZDBGlobalSettings.addSettings("zdb.dateasdate.enabled", "false");
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Sales"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Day,Amount\n2024-01-05,10\n");
		String[] added = api(path(ws, null), "ADDFORMULACOLUMN", "ZOHO_DATABASE_NAME", ws, "ZOHO_TABLE_NAME", "Sales", "FORMULANAME", "Due", "FORMULA", "\"Day\"");
		assertEquals(added[1], "200", added[0]);
		assertEquals(String.valueOf(ZDBUserDefinedTypeAPI.DATE), subType(ws, "Due"));

		assertEquals("200", api("/ZDBAdminActionMI.ma", "DATAMIGCLUSTERADDITION", "ZDBACTION", "DATAMIGCLUSTERADDITION")[0]);
		Long schedule = ZDBSchedulerUtil.getInstanceId("DataMigrationDailyTask", "ALL", "DATAMIGDAILY");
		ScheduledRun.fire(schedule);
		assertEquals("dates as dates off: nothing moves", String.valueOf(ZDBUserDefinedTypeAPI.DATE), subType(ws, "Due"));

		ZDBGlobalSettings.addSettings("zdb.dateasdate.enabled", "true");
		ScheduledRun.fire(schedule);
		assertEquals(String.valueOf(ZDBUserDefinedTypeAPI.DATE_AS_DATE), subType(ws, "Due"));
		assertEquals("Day,Amount,Due\n2024-01-05,10,\"05 Jan, 2024 00:00:00\"\n", api(path(ws, "Sales"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}
}
