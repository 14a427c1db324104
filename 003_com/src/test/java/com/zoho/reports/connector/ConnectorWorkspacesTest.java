package com.zoho.reports.connector;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each kind of connector that CREATECONNECTORDB sets up: its workspace made from its defaults file, its first fetch fired as
 * its schedule fires, then the connector actions of the report API on it. A local answerer on 127.0.0.1 plays the accounts
 * server (a token made from the grant) and the services (rows made from the request); a local mail server takes the mails.
 */
public class ConnectorWorkspacesTest
{
	private static HttpServer server;
	private static ServerSocket mailServer;

	@BeforeClass
	public static void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Zoho-oauthtoken ", "");
			String answer;
			if (path.startsWith("/oauth/v2/"))
			{
				answer = "{\"access_token\":\"at-" + form.replaceAll(".*(zuid|refresh_token)=([^&]*).*", "$2") + "\",\"refresh_token\":\"rt-" + form.replaceAll(".*zuid=(\\d+).*", "$1") + "\",\"expires_in\":3600}";
			}
			else if (path.matches("/people/api/forms/[^/]+/getRecords"))
			{
				String module = path.split("/")[4];
				answer = "{\"response\":{\"result\":[{\"" + module + "-1\":[{\"" + module + "\":\"" + module + " read with " + auth + "\"}]}]}}";
			}
			else
			{
				answer = "{\"response\":{\"result\":[]}}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		ReportAPITestSupport.start();
		ScheduledRun.start();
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
		ZDBGlobalSettings.addSettings("connector.zohopeople.api.url", base);
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		takeMails();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop(0);
		mailServer.close();
		ReportAPITestSupport.stop();
	}

	/** A local mail server that takes every mail, set as the installation's. */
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

	private static String export(String ws, String table) throws Exception
	{
		return api(path(ws, table), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n");
	}

	private static String state(long connId) throws Exception
	{
		return String.valueOf(rows("SELECT STATUS, FAILURECOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + connId));
	}

	/** The connector's workspace by CREATECONNECTORDB: {DBID, CONNDBINFOID}. */
	private static long[] create(String... params) throws Exception
	{
		String[] answer = api(path(null, null), "CREATECONNECTORDB", params);
		assertEquals(answer[1], "200", answer[0]);
		JSONObject result = new JSONObject(answer[1]).getJSONObject("response").getJSONObject("result");
		return new long[] {result.getLong("DBID"), result.getLong("CONNDBINFOID")};
	}

	/** An action on the connector of the workspace ws (SERVICE, CONNDBINFOID, DBID and the params): its result. */
	private static String call(String ws, String service, long[] ids, String action, String... params) throws Exception
	{
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"SERVICE", service, "CONNDBINFOID", String.valueOf(ids[1]), "DBID", String.valueOf(ids[0])}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		String[] answer = api(path(ws, null), action, all);
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("response").get("result").toString();
	}

	private static void fire(String task, long connId, String var) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId(task, String.valueOf(connId), var));
	}

	/** People: each form of the defaults file a table, filled by the first fetch; then its settings changed, synced, fetched anew and deleted. */
	@Test
	public void peopleConnectorWorkspace() throws Exception
	{
		String ws = "People " + System.nanoTime();
		long[] ids = create("SERVICE", "ZohoPeople", "ORGID", "org5", "ORG_NAME", "Org 5", "DATABASENAME", ws);
		fire("ZPeopleSyncSchTask", ids[1], "ZPEOPLESYNCNOWCONNDBID");
		assertEquals("[[100, 0]]", state(ids[1]));
		assertEquals("recordId,Department\nDepartment-1,Department read with at-rt-" + ReportAPITestSupport.admin.getZUID() + "\n", export(ws, "Department"));
		call(ws, "ZohoPeople", ids, "UPDATECONNECTORCONFIG", "SCHTIME", "08,30_daily");
		JSONObject config = new JSONObject(call(ws, "ZohoPeople", ids, "GETCONNECTORCONFIG"));
		assertEquals("08,30_daily recordId,Department", config.get("scheduletime") + " " + config.get("Department"));
		call(ws, "ZohoPeople", ids, "CONNECTORSYNCNOW");
		fire("ZPeopleSyncSchTask", ids[1], "ZPEOPLESYNCNOWCONNDBID");
		assertEquals("[[200, 0]]", state(ids[1]));
		call(ws, "ZohoPeople", ids, "CONNECTORRETRYNOW");
		assertEquals("[[0, 0]]", state(ids[1]));
		assertEquals("200 true", String.join(" ", api(path(null, null), "ISSYNCALLOWED", "ZOHO_SERVICE", "ZohoPeople")).trim());
		assertEquals("{\"dashboards\":[]}", call(ws, "ZohoPeople", ids, "GETCONNECTORVIEWS", "ORGID", "org5"));
		call(ws, "ZohoPeople", ids, "DELETECONNECTOR");
		assertEquals("[[1]]", String.valueOf(rows("SELECT DELETESTATUS FROM ConnectorDBInfo WHERE CONNDBINFOID = " + ids[1])));
		assertEquals(null, ZDBSchedulerUtil.getInstanceId("ZPeopleSyncSchTask", String.valueOf(ids[1]), "ZPEOPLESYNCCONNDBID"));
	}
}
