package com.zoho.reports.connector.restapi.itom;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.service.WebAppClient;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application and operations monitoring integrations, each set up through its servlet, then its first fetch and a sync fired
 * as their schedules fire. A local answerer on 127.0.0.1 plays both monitoring servers: it answers a request with its key, made from
 * the request (an application monitor's query row holds each of the query's columns, its times after the query's lower time bound;
 * a list's items are made from the asked ids or time; the operations monitor's one device is the address it is asked at).
 */
public class MonitorIntegTest
{
	private static final String KEY = "key" + System.nanoTime();
	private static HttpServer server;
	private static Object licensed;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String answer;
			if (path.startsWith("/api/json/"))
			{
				params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				answer = KEY.equals(params.get("apiKey")) ? opmAnswer(path, params, exchange.getLocalAddress().getHostString()) : "{\"error\":{\"code\":5000,\"message\":\"Invalid API key\"}}";
			}
			else
			{
				answer = path.startsWith("/html/") ? "" : KEY.equals(params.get("apikey"))
						? new JSONObject().put("response-code", "4000").put("response", new JSONObject().put("result", apmRows(path, params))).toString() : "{\"response-code\":\"4004\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		WebAppClient.start("_monitor");
		ScheduledRun.start();
		// Behind the licence: the tests' own general util answers the plan and edition questions from the user's stored plan, the free one.
		ReportAPITestSupport.freePlan(WebAppClient.admin.getZUID());
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		licensed = util.get(null);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed()
		{
			@Override
			public boolean isFreeEd()
			{
				return true;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, licensed);
		server.stop(0);
		WebAppClient.stop();
	}

	private static Map<String, String> form(String query)
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : String.valueOf(query).split("&"))
		{
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	/** What the operations monitor answers for the path and parameters: its one device is the address it was asked at. */
	private static String opmAnswer(String path, Map<String, String> params, String device)
	{
		long now = System.currentTimeMillis();
		switch (path)
		{
			case "/api/json/admin/licenseDetails": return "{\"BUILD_NUMBER\":\"12800\"}";
			case "/api/json/admin/getSystemSettingsDetails": return "{\"COMMON_TIMEFORMAT\":\"yyyy-MM-dd HH:mm:ss\"}";
			case "/api/json/v2/device/listDevices": return new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("deviceName", device).put("displayName", "Device " + device))).toString();
			case "/api/json/device/getDeviceSummary": return new JSONObject().put("deviceName", params.get("name")).put("type", "Server").toString();
			case "/api/json/discovery/getDownDevices": return "{\"DownDevices\":{\"Details\":[]}}";
			case "/api/json/businessview/getBusinessView": return "{\"BusinessView\":{\"message\":\"No business views\"}}";
			case "/api/json/alarm/listAlarms": return new JSONArray().put(new JSONObject().put("deviceName", device).put("status", "1").put("message", "Alarm since " + params.get("fromTime")).put("modTimeLong", now)).toString();
			case "/api/json/events/listEvents": return new JSONArray().put(new JSONObject().put("id", now).put("source", device).put("text", "Event of " + device).put("modTimeLong", now)).toString();
			default: return "[]";
		}
	}

	/** The rows the application monitor answers for the path and parameters. */
	private static JSONArray apmRows(String path, Map<String, String> params)
	{
		JSONArray rows = new JSONArray();
		if (path.endsWith("/GetQueryOutput") && params.containsKey("query"))
		{
			String query = params.get("query");
			Matcher bound = Pattern.compile(">\\s*(\\d{10,})").matcher(query);
			long time = bound.find() ? Long.parseLong(bound.group(1)) + 1000 : System.currentTimeMillis();
			JSONObject row = new JSONObject();
			String columns = query.replaceAll("(?is)^\\s*select\\s+(.*?)\\s+from\\s.*$", "$1");
			for (String column : columns.split(",(?![^(]*\\))"))
			{
				String name = column.trim().replaceAll(".*[\\s.]", "").replace("\"", "");
				row.put(name, "VALUE".equals(name) ? 14000 : name.endsWith("TIME") ? time : time / 1000);
			}
			rows.put(row);
		}
		else if (path.endsWith("/ListMonitor"))
		{
			for (String id : params.get("resourceid").split(","))
			{
				rows.put(new JSONObject().put("RESOURCEID", id).put("RESOURCENAME", "Monitor " + id).put("TYPE", "Server").put("AVAILABILITYSTATUS", "up"));
			}
		}
		else if (path.endsWith("/ListMonitorGroups"))
		{
			long id = System.currentTimeMillis() / 1000;
			rows.put(new JSONObject().put("RESOURCEID", id).put("DISPLAYNAME", "Group " + id).put("AVAILABILITYSTATUS", "up"));
		}
		else if (path.endsWith("/ListAlarms"))
		{
			long time = Long.parseLong(params.getOrDefault("time", String.valueOf(System.currentTimeMillis()))) + 1000;
			rows.put(new JSONObject().put("RESOURCEID", time / 1000).put("STATUS", "critical").put("MESSAGE", "Alarm after " + params.get("time")).put("MODTIME", time));
		}
		return rows;
	}

	private static JSONObject setup(String servlet, String action, String port, String... more) throws Exception
	{
		String[] params = {"action", action, "host", "127.0.0.1", "port", port, "protocol", "http:", "DATABASENAME", "Monitoring " + System.nanoTime()};
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return new JSONObject(WebAppClient.request("POST", servlet, all)[1]);
	}

	/** The rows of the workspace's table named. */
	private static String count(String dbId, String table) throws Exception
	{
		String name = rows("SELECT td.TABLE_NAME FROM TableDetails td INNER JOIN ZDBTable t ON t.ID = td.TABLE_ID INNER JOIN ZDBDBObject o ON o.ID = t.OBJID WHERE o.DBID = " + dbId + " AND o.NAME = '" + table + "'").get(0).get(0);
		return rows("SELECT count(*) FROM " + name).get(0).get(0);
	}

	/** Set up through the servlet: a workspace of the modules' tables; the first fetch fills them, a sync adds the newer alarms. */
	@Test
	public void apmSetupFirstFetchAndSync() throws Exception
	{
		String port = String.valueOf(server.getAddress().getPort());
		JSONObject made = setup("/APMIntegServlet", "apminit", port, "APMKey", KEY, "APMSyncFrom", String.valueOf(System.currentTimeMillis() - 86400000L));
		assertEquals(made.toString(), "success", made.getString("status"));
		String ws = made.getString("DBID");
		String id = rows("SELECT CONNDBINFOID FROM ConnectorDBInfo WHERE DBID = " + made.getString("DBID")).get(0).get(0);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("APMInitialTask", id, "APMINITIALCONNDBID"));
		assertEquals("[[100, 0]]", String.valueOf(rows("SELECT STATUS, FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id)));
		assertEquals("1", count(ws, "APM Alarms"));
		assertEquals("1", count(ws, "APM Inventory"));
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("APMSyncTask", id, "APMSYNCCONNDBID"));
		assertEquals("[[200, 0]]", String.valueOf(rows("SELECT STATUS, FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id)));
		assertEquals("2", count(ws, "APM Alarms"));
	}

	/** The operations monitor's integration: set up through its servlet, its first fetch fills the device's alarms, a sync adds the newer ones. */
	@Test
	public void opmSetupFirstFetchAndSync() throws Exception
	{
		String port = String.valueOf(server.getAddress().getPort());
		JSONObject made = setup("/OPMIntegServlet", "opminit", port, "OPMKey", KEY, "OPMSyncFrom", String.valueOf(System.currentTimeMillis() - 86400000L));
		assertEquals(made.toString(), "success", made.getString("status"));
		String id = rows("SELECT CONNDBINFOID FROM ConnectorDBInfo WHERE DBID = " + made.getString("DBID")).get(0).get(0);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("OPMInitialTask", id, "OPMINITIALCONNDBID"));
		assertEquals("[[100, 0]]", String.valueOf(rows("SELECT STATUS, FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id)));
		assertEquals("1", count(made.getString("DBID"), "OPM Alarms"));
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("OPMSyncTask", id, "OPMSYNCCONNDBID"));
		assertEquals("[[200, 0]]", String.valueOf(rows("SELECT STATUS, FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id)));
		assertEquals("2", count(made.getString("DBID"), "OPM Alarms"));
	}

	/** Each setup stops with the server's answer: a wrong key, a server that doesn't answer. */
	@Test
	public void setupRefusedForAWrongKeyOrNoServer() throws Exception
	{
		String port = String.valueOf(server.getAddress().getPort());
		String closed;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = String.valueOf(socket.getLocalPort());
		}
		assertEquals("zrop.apm.apikey.incorrect", setup("/APMIntegServlet", "apminit", port, "APMKey", "wrong", "APMSyncFrom", "0").getString("message"));
		assertEquals("zrop.apm.cant.communicate", setup("/APMIntegServlet", "apminit", closed, "APMKey", KEY, "APMSyncFrom", "0").getString("message"));
		assertEquals("zrop.opm.apikey.incorrect", setup("/OPMIntegServlet", "opminit", port, "OPMKey", "wrong", "OPMSyncFrom", "0").getString("message"));
		assertEquals("zrop.opm.cant.communicate", setup("/OPMIntegServlet", "opminit", closed, "OPMKey", KEY, "OPMSyncFrom", "0").getString("message"));
	}
}
