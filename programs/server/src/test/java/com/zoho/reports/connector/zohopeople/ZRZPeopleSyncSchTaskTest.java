package com.zoho.reports.connector.zohopeople;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.TemplateAPI;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The People sync, asked for through the report API (CONNECTORSYNCNOW) and fired as its schedule fires. A local answerer
 * on 127.0.0.1 plays the accounts server and the People service: a form's records are made from the form's name and the
 * access token, and the form Broken fails.
 */
public class ZRZPeopleSyncSchTaskTest
{
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			if (uri.startsWith("/oauth/v2/token"))
			{
				answer = "{\"access_token\":\"at-" + body.replaceAll(".*refresh_token=([^&]*).*", "$1") + "\",\"expires_in\":3600}";
			}
			else
			{
				String form = uri.replaceAll(".*/forms/([^/]*)/getRecords.*", "$1");
				String token = exchange.getRequestHeaders().getFirst("Authorization").replace("Zoho-oauthtoken ", "");
				answer = "{\"response\":{\"result\":[{\"" + form + "-1\":[{\"Name\":\"" + form + " of " + token + "\"}]}]}}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(uri.contains("/Broken/") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ReportAPITestSupport.start();
		ScheduledRun.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ZDBGlobalSettings.addSettings("accounts.server.url", base);
		ZDBGlobalSettings.addSettings("connector.zohopeople.api.url", base);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop(0);
		ReportAPITestSupport.stop();
	}

	/** A synced People connector of the admin on the new workspace ws with the form's table (recordId, Name), synced now; returns its id. */
	private static long syncNow(String ws, String form) throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, form), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "recordId,Name\nold,Old\n");
		List<String> table = rows("SELECT d.ID, zt.OBJID FROM ZDBDatabase d INNER JOIN ZDBDBObject o ON o.DBID = d.ID INNER JOIN ZDBTable zt ON zt.OBJID = o.ID WHERE d.NAME = '" + ws + "'").get(0);
		long id = System.nanoTime();
		ConnectorUtil.insConnectorDBInfo(id, Long.parseLong(table.get(0)), ZRZPeopleConnector.CONN_DB_SYNC_SUCCESS, "UTC", "10,00_daily", 0, 0L, 12, "Org", 0, "",
				ReportAPITestSupport.admin.getZUID(), 0, ConnectorService.ZOHOPEOPLE.getService(), TemplateAPI.NULL_OBJECT, 0);
		ZRZPeopleUtil.insertConnInfo(id, "org", "Org", "refresh-" + id);
		ConnectorUtil.insConnectorModInfo(List.<Object[]>of(new Object[] {id, id, ZRZPeopleConnector.CONN_MOD_SYNC_SUCCESS, Long.parseLong(table.get(1)), 0L, form}));
		ConnectorUtil.insConnSelMods(new ArrayList<>(List.of(new Object[] {id, id, form, "recordId"}, new Object[] {id + 1, id, form, "Name"})));
		api(path(ws, null), "CONNECTORSYNCNOW", "SERVICE", "ZohoPeople", "CONNDBINFOID", String.valueOf(id));
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("ZPeopleSyncSchTask", String.valueOf(id), "ZPEOPLESYNCNOWCONNDBID"));
		return id;
	}

	private static String state(long id) throws Exception
	{
		return String.valueOf(rows("SELECT c.STATUS, c.FAILURECOUNT, h.MESSAGE FROM ConnectorDBInfo c LEFT JOIN ConnectorHistory h ON h.CONNDBINFOID = c.CONNDBINFOID WHERE c.CONNDBINFOID = " + id));
	}

	@Test
	public void syncNowReplacesTheFormsTableWithItsRecords() throws Exception
	{
		String ws = "People " + System.nanoTime();
		long id = syncNow(ws, "Employees");
		assertEquals("[[200, 0, null]]", state(id));
		assertEquals("recordId,Name\nEmployees-1,Employees of at-refresh-" + id + "\n", api(path(ws, "Employees"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}

	/** A form the service fails: the sync is recorded as failed (status, failure count, history) and the table keeps its rows. */
	@Test
	public void aFailedFetchIsRecordedAndTheTableKept() throws Exception
	{
		String ws = "People " + System.nanoTime();
		ZDBGlobalSettings.addSettings("connector.zohopeople.min.failure.count", "2");
		long id = syncNow(ws, "Broken");
		assertEquals("[[3, 1, CONN_CONXN_200_STATUS_CODE_ERROR(24009)]]", state(id));
		assertEquals("recordId,Name\nold,Old\n", api(path(ws, "Broken"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}
}
