package com.zoho.reports.connector;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report API's CREATECONNECTORDB. A local answerer on 127.0.0.1 plays the accounts server (a token made from the grant it is
 * asked for) and the projects service (a list named after its path's last part).
 */
public class ReportAPIConnectorTest
{
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = path.startsWith("/oauth/v2/")
					? "{\"access_token\":\"at\",\"refresh_token\":\"rt-" + form.replaceAll(".*zuid=(\\d+).*", "$1") + "\",\"expires_in\":3600}"
					: "{\"" + path.replaceAll(".*/([^/]+)/?$", "$1") + "\":[]}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ReportAPITestSupport.start();
		// Behind the licence: the tests' general util answers the edition question, the free one (the stored plan's).
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed()
		{
			@Override
			public boolean isFreeEd()
			{
				return true;
			}
		});
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ZDBGlobalSettings.addSettings("accounts.server.url", base);
		ZDBGlobalSettings.addSettings("connector.zp.api.url", base);
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop(0);
		ReportAPITestSupport.stop();
	}

	/** A projects connector for a portal: the sign-in server's token for the user is kept with the portal. */
	@Test
	public void createConnectorDBMakesTheDefaultsFilesTables() throws Exception
	{
		String ws = "Projects " + System.nanoTime();
		String[] answer = api(path(null, null), "CREATECONNECTORDB", "SERVICE", "ZohoProjects", "ORGID", "portal7", "ORG_NAME", "Portal 7", "DATABASENAME", ws);
		assertEquals(answer[1], "200", answer[0]);
		JSONObject result = new JSONObject(answer[1]).getJSONObject("response").getJSONObject("result");
		long dbId = result.getLong("DBID");
		long connId = result.getLong("CONNDBINFOID");
		// The workspace's tables are the modules of conf/ZohoDB/connectors/zp.json with their fields, each recorded as a module of the connector.
		assertEquals("[[Bugs, Bugs], [Milestones, Milestones], [Projects, Projects], [Tasks, Tasks], [Timesheets, Timesheets]]",
				String.valueOf(rows("SELECT o.NAME, m.MODULENAME FROM ZDBDBObject o LEFT JOIN ConnectorModuleInfo m ON m.OBJID = o.ID AND m.CONNDBINFOID = " + connId + " WHERE o.DBID = " + dbId + " ORDER BY o.NAME")));
		assertEquals("[id_string, project_id]", new TreeSet<>(List.of(api(path(ws, "Tasks"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].trim().split(","))).toString());
		assertEquals("[[" + dbId + ", zp, Portal 7, portal7, rt-" + ReportAPITestSupport.admin.getZUID() + "]]", String.valueOf(rows("SELECT c.DBID, c.SERVICENAME, c.CONNECTORNAME, p.PORTALID, p.REFRESHTOKEN"
				+ " FROM ConnectorDBInfo c INNER JOIN ZRZProjectsConnInfo p ON p.CONNDBINFOID = c.CONNDBINFOID WHERE c.CONNDBINFOID = " + connId)));
		// The first fetch is scheduled beside the daily sync.
		assertNotNull(ZDBSchedulerUtil.getInstanceId("ZProjectsSyncSchTask", String.valueOf(connId), "ZPROJECTSSYNCNOWCONNDBID"));
		assertNotNull(ZDBSchedulerUtil.getInstanceId("ZProjectsSyncSchTask", String.valueOf(connId), "ZPROJECTSSYNCCONNDBID"));
	}

	/** A module that neither the defaults file nor a template workspace holds is refused, and no workspace is made. */
	@Test
	public void createConnectorDBRefusesAModuleNoDefaultsFileHolds() throws Exception
	{
		String ws = "Books " + System.nanoTime();
		String[] answer = api(path(null, null), "CREATECONNECTORDB", "SERVICE", "ZohoBooks", "SELMODULES", "Payroll", "DATABASENAME", ws);
		assertEquals(answer[1], "400", answer[0]);
		assertEquals(24048, new JSONObject(answer[1]).getJSONObject("response").getJSONObject("error").getInt("code"));
		assertEquals("[]", String.valueOf(rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'")));
	}
}
