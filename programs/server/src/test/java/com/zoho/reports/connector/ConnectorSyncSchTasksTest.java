package com.zoho.reports.connector;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.sun.net.httpserver.HttpServer;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.zoho.reports.connector.twitter.ZRTwitterConnector;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Projects, Twitter and QuickBooks (a push connector's) syncs, fired as their schedules fire. A local answerer on 127.0.0.1 plays the accounts server and
 * both services: a list call answers one item made from its path (Projects: the list named after its last part; Twitter:
 * with the signed-in token; QuickBooks: the query), and a path with Broken fails.
 */
public class ConnectorSyncSchTasksTest
{
	private static HttpServer server;
	/** A local mail server that takes every mail: the recipients it was given. */
	private static ServerSocket mailServer;
	private static final List<String> RECIPIENTS = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			String answer;
			if (path.startsWith("/oauth/v2/token"))
			{
				answer = "{\"access_token\":\"at\",\"expires_in\":3600}";
			}
			else if (path.startsWith("/restapi/"))
			{
				answer = "{\"" + path.replaceAll(".*/([^/]+)/$", "$1") + "\":[{\"id_string\":\"P1\",\"name\":\"" + path + "\"}]}";
			}
			else if (path.startsWith("/v3/"))
			{
				answer = "{\"QueryResponse\":{\"Customer\":[{\"DisplayName\":\"" + path + " " + exchange.getRequestURI().getQuery() + " " + auth + "\"}]}}";
			}
			else
			{
				answer = "[{\"text\":\"" + path + " for " + auth.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1") + "\"}]";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.contains("Broken") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ReportAPITestSupport.start();
		ScheduledRun.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ZDBGlobalSettings.addSettings("accounts.server.url", base);
		ZDBGlobalSettings.addSettings("connector.zp.api.url", base);
		ZDBGlobalSettings.addSettings("connector.twitter.api.url", base);
		ZDBGlobalSettings.addSettings("connector.quickbooks.api.url", base);
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop(0);
		if (mailServer != null)
		{
			mailServer.close();
		}
		ReportAPITestSupport.stop();
	}

	/** A synced connector of the admin for the service on the new workspace ws, its module's table holding the fields; returns its id. */
	private static long connector(String ws, String service, String module, String... fields) throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, module), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", String.join(",", fields) + "\n" + "old,".repeat(fields.length - 1) + "old\n");
		List<String> table = rows("SELECT d.ID, zt.OBJID FROM ZDBDatabase d INNER JOIN ZDBDBObject o ON o.DBID = d.ID INNER JOIN ZDBTable zt ON zt.OBJID = o.ID WHERE d.NAME = '" + ws + "'").get(0);
		long id = System.nanoTime();
		ConnectorUtil.insConnectorDBInfo(id, Long.parseLong(table.get(0)), ConnectorConstants.CONN_DB_SYNC_SUCCESS, "UTC", "10,00_daily", 0, 0L, 12, ws, 0, "",
				ReportAPITestSupport.admin.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, 0);
		ConnectorUtil.insConnectorModInfo(List.<Object[]>of(new Object[] {id, id, ConnectorConstants.CONN_MOD_SYNC_SUCCESS, Long.parseLong(table.get(1)), 0L, module}));
		ArrayList<Object[]> selected = new ArrayList<>();
		for (String field : fields)
		{
			selected.add(new Object[] {id + selected.size(), id, module, field});
		}
		ConnectorUtil.insConnSelMods(selected);
		return id;
	}

	private static String state(long id) throws Exception
	{
		return String.valueOf(rows("SELECT c.STATUS, c.FAILURECOUNT, h.MESSAGE FROM ConnectorDBInfo c LEFT JOIN ConnectorHistory h ON h.CONNDBINFOID = c.CONNDBINFOID WHERE c.CONNDBINFOID = " + id));
	}

	private static String export(String ws, String table) throws Exception
	{
		return api(path(ws, table), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n");
	}

	/** Asked for through the report API: each project's tasks are read and replace the table, with the project's id. */
	@Test
	public void projectsSyncNowReadsTheTasksOfEachProject() throws Exception
	{
		String ws = "Projects " + System.nanoTime();
		long id = connector(ws, ConnectorService.ZP.getService(), "Tasks", "name", "project_id");
		SQLQueryAPI.execute("INSERT INTO ZRZProjectsConnInfo (CONNDBINFOID, PORTALID, REFRESHTOKEN) VALUES (" + id + ", 'portal7', 'refresh')", null);
		api(path(ws, null), "CONNECTORSYNCNOW", "SERVICE", "ZohoProjects", "CONNDBINFOID", String.valueOf(id));
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("ZProjectsSyncSchTask", String.valueOf(id), "ZPROJECTSSYNCNOWCONNDBID"));
		assertEquals("[[200, 0, null]]", state(id));
		assertEquals("name,project_id\n/restapi/portal/portal7/projects/P1/tasks/,P1\n", export(ws, "Tasks"));
	}

	/** The scheduled sync reads each module's resource signed with the connector's token; a module the service fails is recorded. */
	@Test
	public void twitterScheduledSyncReadsEachModulesResource() throws Exception
	{
		String ws = "Twitter " + System.nanoTime();
		long id = connector(ws, ConnectorService.TWITTER.getService(), "Tweets", "text");
		SQLQueryAPI.execute("INSERT INTO ZRTwitterConnDetails (CONNDBINFOID, ACCESSTOKEN, ACCESSTOKENSECRET) VALUES (" + id + ", '" + EARUtil.encrypt("token" + id) + "', '" + EARUtil.encrypt("secret") + "')", null);
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID());
		new ZRTwitterConnector(id, req).addSyncSch(req, true);
		Long schedule = ZDBSchedulerUtil.getInstanceId("ZRTwitterSyncSchTask", String.valueOf(id), "TWITTERSYNCCONNDBID");
		ZDBGlobalSettings.addSettings("connector.twitter.module.Tweets.path", "/1.1/statuses/user_timeline.json");
		ScheduledRun.fire(schedule);
		assertEquals("[[200, 0, null]]", state(id));
		assertEquals("text\n/1.1/statuses/user_timeline.json for token" + id + "\n", export(ws, "Tweets"));

		ZDBGlobalSettings.addSettings("connector.twitter.min.failure.count", "2");
		ZDBGlobalSettings.addSettings("connector.twitter.module.Tweets.path", "/1.1/Broken.json");
		ScheduledRun.fire(schedule);
		assertEquals("[[3, 1, CONN_CONXN_200_STATUS_CODE_ERROR(24009)]]", state(id));
	}

	/** The push connectors' scheduled sync finds the connector's own kind by its service: QuickBooks reads each entity by a query. */
	@Test
	public void pushConnectorScheduledSyncQueriesEachEntity() throws Exception
	{
		String ws = "QuickBooks " + System.nanoTime();
		long id = connector(ws, ConnectorService.QUICKBOOKS.getService(), "Customer", "DisplayName");
		SQLQueryAPI.execute("INSERT INTO ZRQBooksConnInfo (CONNDBINFOID, REALMID, ACCESSTOKEN) VALUES (" + id + ", 'realm9', 'qbtoken')", null);
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID());
		ZRConnectorFactory.getConnector(ConnectorService.QUICKBOOKS.getGroup(), id, req).addSyncSch(req, true);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("PushConnectorSyncSchTask", String.valueOf(id), "PUSHSYNCCONNDBID"));
		assertEquals("[[200, 0, null]]", state(id));
		assertEquals("DisplayName\n/v3/company/realm9/query query=select+*+from+Customer+STARTPOSITION+1+MAXRESULTS+1000 Bearer qbtoken\n", export(ws, "Customer"));
	}

	/** Answers each line of a mail's conversation as a mail server that takes it does. */
	private static void takeMails() throws Exception
	{
		mailServer = new ServerSocket(0);
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailServer.getLocalPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
		new Thread(() -> {
			while (!mailServer.isClosed())
			{
				try (Socket socket = mailServer.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
				{
					out.print("220 local\r\n");
					out.flush();
					for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine())
					{
						if (line.startsWith("RCPT TO"))
						{
							RECIPIENTS.add(line);
						}
						if (line.startsWith("DATA"))
						{
							out.print("354 go on\r\n");
							out.flush();
							while (!".".equals(in.readLine()))
							{
							}
						}
						out.print("250 ok\r\n");
						out.flush();
					}
					out.print("221 bye\r\n");
				}
				catch (Exception closed)
				{
				}
			}
		}).start();
	}

	/** The first fetch, scheduled as a connector's setup schedules it: the table filled, the schedule gone, the owner told. */
	@Test
	public void twitterInitialFetchFillsTheTableAndTellsTheOwner() throws Exception
	{
		String ws = "Twitter first " + System.nanoTime();
		long id = connector(ws, ConnectorService.TWITTER.getService(), "Mentions", "text");
		SQLQueryAPI.execute("UPDATE ConnectorDBInfo SET STATUS = 0 WHERE CONNDBINFOID = " + id, null);
		SQLQueryAPI.execute("INSERT INTO ZRTwitterConnDetails (CONNDBINFOID, ACCESSTOKEN, ACCESSTOKENSECRET) VALUES (" + id + ", '" + EARUtil.encrypt("first" + id) + "', '" + EARUtil.encrypt("secret") + "')", null);
		ZDBGlobalSettings.addSettings("connector.twitter.module.Mentions.path", "/1.1/statuses/mentions_timeline.json");
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID());
		new ZRTwitterConnector(id, req).addInitialSch(req);
		Long schedule = ZDBSchedulerUtil.getInstanceId("ZRTwitterInitialSchTask", String.valueOf(id), "TWITTERINITIALCONNDBID");
		takeMails();
		ScheduledRun.fire(schedule);
		assertEquals("[[100, 0, null]]", state(id));
		assertEquals("text\n/1.1/statuses/mentions_timeline.json for first" + id + "\n", export(ws, "Mentions"));
		assertEquals(null, ZDBSchedulerUtil.getInstanceId("ZRTwitterInitialSchTask", String.valueOf(id), "TWITTERINITIALCONNDBID"));
		assertEquals(List.of("RCPT TO:<" + ReportAPITestSupport.admin.getPrimaryEmail() + ">"), RECIPIENTS);
	}
}
