package com.zoho.reports.alert;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.AlertQA;
import com.sun.net.httpserver.HttpServer;
import com.zoho.sas.container.AppResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

/** Data alerts on a chart made through the client API, fired through their schedules. */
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

	/** A workspace with a chart of the amount (35 in all) by region and an alert on it, made through the client API: {workspace id, chart id, alert id}. */
	private static String[] alert(String criterion) throws Exception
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
		String[] made = api("/clientapi/db/" + dbId + "/obj/" + chartId + "/CREATEDATAALERT", "CREATEDATAALERT", "JSONObject",
				"{\"name\":\"Big sales\",\"criteria\":[{\"vcid\":" + sum + "," + criterion + "}],\"schtime\":\"10,00_daily\",\"timezone\":\"UTC\"}");
		assertEquals(made[1], "200", made[0]);
		return new String[] {dbId, chartId, rows("SELECT ALERTID FROM ZRAlert WHERE VIEWID = " + chartId).get(0).get(0), sum};
	}

	/** The summed amount (35) is over 30: the run is recorded as triggered; over 40 it is recorded as not; a paused alert's run records nothing. */
	@Test
	public void alertRecordsEachRunAndWhetherItsConditionHeld() throws Exception
	{
		String[] made = alert("\"operator\":\">\",\"value\":\"30\"");
		String alertId = made[2];
		String feeds = "SELECT TRIGGERED, DETAILS FROM ZRAlertFeeds WHERE ALERTID = " + alertId + " ORDER BY FEEDID";
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals(List.of(List.of("1", "[\"Amount (SUM) = 35\"]")), rows(feeds));

		api("/clientapi/db/" + made[0] + "/obj/" + made[1] + "/CREATEDATAALERT", "CREATEDATAALERT", "JSONObject",
				"{\"alertid\":" + alertId + ",\"name\":\"Big sales\",\"criteria\":[{\"vcid\":" + made[3] + ",\"operator\":\">\",\"value\":\"40\"}],\"schtime\":\"10,00_daily\"}");
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals("0", rows(feeds).get(1).get(0));

		String[] paused = api("/clientapi/db/" + made[0] + "/UPDATEALERTSTATUS", "UPDATEALERTSTATUS", "ALERTIDS", "[\"" + alertId + "\"]", "STATUS", "2");
		assertEquals(paused[1], "200", paused[0]);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("DataAlertSchTask", alertId, "ALERTID"));
		assertEquals(2, rows(feeds).size());
	}

	/** The alerts' QA run, scheduled for a workspace, runs each of its alerts against the reference file and records the outcome; the milestone comes from the setting's address on this machine. */
	@Test
	public void alertQARunsEveryAlertOfTheWorkspace() throws Exception
	{
		String[] made = alert("\"operator\":\"<\",\"value\":\"30\"");
		HttpServer milestone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> asked = new java.util.ArrayList<>();
		milestone.createContext("/", x -> {
			asked.add(x.getRequestURI().getPath());
			byte[] b = "Build_Comment=Milestone 7\n".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		milestone.start();
		try
		{
			ZDBGlobalSettings.addSettings("qa.milestone.url", "http://127.0.0.1:" + milestone.getAddress().getPort() + "/TestEngine");
			ZDBGlobalSettings.addSettings("qa.mail.smtp.host", "127.0.0.1");
			File ref = new File(AppResources.getProperty("service.startPath"), "qa/ZAREFIMGDIR/AlertRefFile.json");
			ref.getParentFile().mkdirs();
			Files.write(ref.toPath(), "[{\"Alert Name\":\"Big sales\",\"Status\":\"false\"}]".getBytes(StandardCharsets.UTF_8));
			long owner = ReportAPITestSupport.admin.getZUID();
			ScheduledRun.fire(AlertQA.schedule(Long.valueOf(made[0]), new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), "ALERT_QA_SCHEDULE", owner)));
			assertEquals(List.of("/TestEngine"), asked);
			assertEquals(Boolean.FALSE, AlertQA.RUNNINGALERTS.get("Big sales"));
			assertEquals(List.of(List.of("0")), rows("SELECT TRIGGERED FROM ZRAlertFeeds WHERE ALERTID = " + made[2]));
		}
		finally
		{
			milestone.stop(0);
		}
	}
}
