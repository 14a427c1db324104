package com.adventnet.zoho.db.dcm;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The data centre move's import, scheduled as its API action schedules it; a local answerer plays the other data centre. */
public class DCMImportSchTaskTest
{
	private static HttpServer server;
	private static final List<String> CALLS = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			CALLS.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/users") ? 503 : 200, -1);
			exchange.close();
		});
		server.start();
		ReportAPITestSupport.start();
		ScheduledRun.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop(0);
		ReportAPITestSupport.stop();
	}

	/** The users' file can't be had: the import is recorded as failed at its first stage and the notice address is told. */
	@Test
	public void importWhoseUsersFileFailsIsRecordedAndReported() throws Exception
	{
		long zuid = ReportAPITestSupport.admin.getZUID();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String urls = new JSONObject().put("downloadurl", base + "/data").put("iamfileurl", base + "/users").put("notifyurl", base + "/notify").toString();
		long importId = DCMImportUtil.insertIntoDCMImportUserInfo(zuid, urls, 0L);
		HashMap<String, String[]> inputs = new HashMap<>();
		inputs.put("DCMIMPORTUSERINFOID", new String[] {String.valueOf(importId), "java.lang.String"});
		inputs.put("ZUID", new String[] {String.valueOf(zuid), "java.lang.String"});
		Long schedule = ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(ZDBServiceOrgAPI.getIfZsoIdExist(zuid)), String.class.getName(),
				ZDBSchedulerUtil.getOneTimeSchedulerName(60000), DCMConstants.ZDB_DCIMPORT_SCH_DETAILS, true, null, inputs, false, null, "analytics.onpremise.default");
		try
		{
			ScheduledRun.fire(schedule);
			fail("the users' file was not had");
		}
		catch (Exception expected)
		{
		}
		assertEquals(String.valueOf(DCMConstants.DCMIMPORTFAILED), rows("SELECT STATUS FROM ZDBDCMImportUserInfo WHERE DCMIMPORTUSERINFOID = " + importId).get(0).get(0));
		assertEquals("/users", CALLS.get(0).replaceAll("\\?.*", ""));
		assertEquals("/notify", CALLS.get(1).replaceAll("\\?.*", ""));
		assertEquals(2, CALLS.size());
	}
}
