package com.zoho.reports.alert;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.sas.container.AppResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

/** A data alert on a chart made through the client API, fired through its schedule. */
public class AlertSchTaskTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		// the installation allows data alerts (its plan check passed, by the test alone)
		AppResources.setProperty("zr.dataalert.isenabled", "true");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	/** The summed amount (35) is over 30: the run is recorded as triggered; over 40 it is recorded as not; a paused alert's run records nothing. */
	@Test
	public void alertRecordsEachRunAndWhetherItsConditionHeld() throws Exception
	{
		String ws = "Alerts " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"Amount by Region\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},"
				+ "{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		String chartId = rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = 'Amount by Region'").get(0).get(0);
		String sum = rows("SELECT ID FROM ZAViewColInst WHERE VIEWID = " + chartId + " AND OPERATION = 'SUM'").get(0).get(0);
		String alert = "/clientapi/db/" + dbId + "/obj/" + chartId + "/CREATEDATAALERT";
		String[] made = api(alert, "CREATEDATAALERT", "JSONObject", "{\"name\":\"Big sales\",\"criteria\":[{\"vcid\":" + sum + ",\"operator\":\">\",\"value\":\"30\"}],\"schtime\":\"10,00_daily\",\"timezone\":\"UTC\"}");
		assertEquals(made[1], "200", made[0]);
		String alertId = rows("SELECT ALERTID FROM ZRAlert WHERE VIEWID = " + chartId).get(0).get(0);
		String feeds = "SELECT TRIGGERED, DETAILS FROM ZRAlertFeeds WHERE ALERTID = " + alertId + " ORDER BY FEEDID";
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals(List.of(List.of("1", "[\"Amount (SUM) = 35\"]")), rows(feeds));

		api(alert, "CREATEDATAALERT", "JSONObject", "{\"alertid\":" + alertId + ",\"name\":\"Big sales\",\"criteria\":[{\"vcid\":" + sum + ",\"operator\":\">\",\"value\":\"40\"}],\"schtime\":\"10,00_daily\"}");
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals("0", rows(feeds).get(1).get(0));

		String[] paused = api("/clientapi/db/" + dbId + "/UPDATEALERTSTATUS", "UPDATEALERTSTATUS", "ALERTIDS", "[\"" + alertId + "\"]", "STATUS", "2");
		assertEquals(paused[1], "200", paused[0]);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals(2, rows(feeds).size());
	}
}
