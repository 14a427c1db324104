package com.zoho.reports.connector;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.reports.framework.query.TemplateAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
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
	/** The last push request to each push service, by service. */
	private static final Map<String, JSONObject> PUSHED = new ConcurrentHashMap<>();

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
			else if (path.startsWith("/push/"))
			{
				PUSHED.put(path.substring(6), new JSONObject(form));
				answer = "{}";
			}
			else if (path.startsWith("/restapi/json/"))
			{
				String token = exchange.getRequestHeaders().getFirst("AUTHTOKEN");
				answer = "{\"operation\":{\"Details\":[{\"Resource ID\":\"1\",\"Resource Name\":\"" + path + " read with " + token + "\",\"Resource Type\":\"Linux\"}]}}";
			}
			else if (path.equals("/api/reportdata"))
			{
				answer = "{\"message_response\":{\"data\":[{\"resource_id\":\"1\",\"computer_name\":\"" + exchange.getRequestURI().getQuery() + " with " + auth + "\"}]}}";
			}
			else if (path.startsWith("/v3/company/"))
			{
				String entity = exchange.getRequestURI().getQuery().replaceAll(".*from.(\\w+).*", "$1");
				answer = "{\"QueryResponse\":{\"" + entity + "\":[{\"Id\":\"1\",\"DisplayName\":\"" + path + " with " + auth + "\"}]}}";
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
		ZDBGlobalSettings.addSettings("connector.quickbooks.api.url", base);
		ZDBGlobalSettings.addSettings("connector.dc.api.moduledata", "/api/reportdata");
		for (String service : new String[] {"zbooks", "zohocrm", "crm", "zohodesk", "recruit"})
		{
			ZDBGlobalSettings.addSettings("connector." + service + ".push.url", base + "/push/" + service);
		}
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
		// A service's notice answers nothing.
		return answer[1].isEmpty() ? "" : new JSONObject(answer[1]).getJSONObject("response").get("result").toString();
	}

	private static void fire(String task, long connId, String var) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId(task, String.valueOf(connId), var));
	}

	/**
	 * The connector actions on a connector whose first fetch ran: its schedule time changed and read back with a module's fields,
	 * synced now as the task's schedule fires, its first fetch asked for again, then deleted with its schedules.
	 */
	private static void actions(String ws, String service, long[] ids, String task, String syncNowVar, String module, String fields) throws Exception
	{
		call(ws, service, ids, "UPDATECONNECTORCONFIG", "SCHTIME", "08,30_daily");
		JSONObject config = new JSONObject(call(ws, service, ids, "GETCONNECTORCONFIG"));
		assertEquals("08,30_daily " + new TreeSet<>(List.of(fields.split(","))), config.get("scheduletime") + " " + new TreeSet<>(List.of(config.getString(module).split(","))));
		call(ws, service, ids, "CONNECTORSYNCNOW");
		fire(task, ids[1], syncNowVar);
		assertEquals("[[200, 0]]", state(ids[1]));
		call(ws, service, ids, "CONNECTORRETRYNOW");
		assertEquals("[[0, 0]]", state(ids[1]));
		assertEquals("200 true", String.join(" ", api(path(null, null), "ISSYNCALLOWED", "ZOHO_SERVICE", service)).trim());
		assertEquals("{\"dashboards\":[]}", call(ws, service, ids, "GETCONNECTORVIEWS", "ORGID", "org5"));
		call(ws, service, ids, "DELETECONNECTOR");
		assertEquals("[[1]]", String.valueOf(rows("SELECT DELETESTATUS FROM ConnectorDBInfo WHERE CONNDBINFOID = " + ids[1])));
		assertEquals(null, ZDBSchedulerUtil.getInstanceId(task, String.valueOf(ids[1]), syncNowVar.replace("NOW", "")));
	}

	/**
	 * What a push service does when asked (the last push request to it): each module's table gets a row made from the request
	 * (each field's value is the module, the field and the mode), through the report API as the service imports; returns the modules.
	 */
	private static List<JSONObject> servePush(String ws, String service) throws Exception
	{
		JSONObject push = PUSHED.remove(service);
		List<JSONObject> modules = new ArrayList<>();
		for (Object m : push.getJSONArray("MODULES"))
		{
			JSONObject mod = (JSONObject) m;
			JSONArray fields = mod.getJSONArray("FIELDS");
			List<String> values = new ArrayList<>();
			for (Object field : fields)
			{
				values.add(mod.getString("MODULE") + "." + field + " " + push.getString("MODE"));
			}
			String[] answer = api(path(ws, mod.getString("MODULE")), "IMPORT", "ZOHO_IMPORT_TYPE", "TRUNCATEADD", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "false", "ZOHO_SKIP_SYSTEMTABLE_CHECK", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
					"ZOHO_IMPORT_DATA", fields.join(",").replace("\"", "") + "\n" + String.join(",", values) + "\n");
			assertEquals(answer[1], "200", answer[0]);
			modules.add(mod);
		}
		return modules;
	}

	/** The module's table holds the fields (in the table's order) and the row servePush made in the mode. */
	private static void assertFilled(String ws, String module, String mode, String fields) throws Exception
	{
		String[] csv = export(ws, module).split("\n");
		assertEquals(new TreeSet<>(List.of(fields.split(","))), new TreeSet<>(List.of(csv[0].split(","))));
		assertEquals(List.of(csv[0].replaceAll("([^,]+)", module + ".$1 " + mode)), List.of(csv).subList(1, csv.length));
	}

	private static String moduleStates(long connId) throws Exception
	{
		return String.valueOf(rows("SELECT DISTINCT STATUS FROM ConnectorModuleInfo WHERE CONNDBINFOID = " + connId));
	}

	/**
	 * A push connector of the service: its first fetch asks the service to push each module, which it imports and tells of by
	 * the notice (an action and its params; MODID stands for the module's id), leaving the modules in the state; then the actions.
	 */
	private static void pushConnectorWorkspace(String serviceName, String service, String module, String fields, long moduleState, String... notice) throws Exception
	{
		String ws = serviceName + " " + System.nanoTime();
		long[] ids = create("SERVICE", serviceName, "DATABASENAME", ws);
		fire("PushConnectorSyncSchTask", ids[1], "PUSHSYNCNOWCONNDBID");
		assertEquals("[[100, 0]]", state(ids[1]));
		for (JSONObject mod : servePush(ws, service))
		{
			String[] params = String.join("\t", notice).replace("MODID", String.valueOf(mod.getLong("CONNMODINFOID"))).split("\t");
			call(ws, serviceName, ids, params[0], Arrays.copyOfRange(params, 1, params.length));
		}
		assertEquals("[[" + moduleState + "]]", moduleStates(ids[1]));
		assertFilled(ws, module, "INITIAL", fields);
		actions(ws, serviceName, ids, "PushConnectorSyncSchTask", "PUSHSYNCNOWCONNDBID", module, fields);
	}

	@Test
	public void booksConnectorWorkspace() throws Exception
	{
		pushConnectorWorkspace("ZohoBooks", "zbooks", "Items", "item_id,name,rate", ConnectorConstants.CONN_MOD_INITIAL_SUCCESS, "INITIALBOOKSNOTIFY", "file_id", "7", "MODE", "INITIAL", "CONNMODINFOID", "MODID");
	}

	@Test
	public void crmConnectorWorkspaces() throws Exception
	{
		pushConnectorWorkspace("ZohoCRM", "zohocrm", "Accounts", "id,Account_Name,Industry", ConnectorConstants.CONN_MOD_INITIAL_SUCCESS, "CRMNOTIFY", "MODE", "INITIAL", "CONNMODINFOID", "MODID");
		pushConnectorWorkspace("CRM", "crm", "Accounts", "id,Account_Name,Industry", ConnectorConstants.CONN_MOD_INITIAL_SUCCESS, "CRMNOTIFY", "MODE", "INITIAL", "CONNMODINFOID", "MODID");
	}

	@Test
	public void deskConnectorWorkspace() throws Exception
	{
		pushConnectorWorkspace("ZohoDesk", "zohodesk", "Contacts", "id,lastName,email", ConnectorConstants.CONN_MOD_INITIAL_SUCCESS, "INITIALZDESKNOTIFY", "MODE", "INITIAL", "status", "success", "CONNMODINFOID", "MODID");
	}

	@Test
	public void recruitConnectorWorkspace() throws Exception
	{
		pushConnectorWorkspace("ZohoRecruit", "recruit", "JobOpenings", "id,Posting_Title,Job_Opening_Status", ConnectorConstants.CONN_MOD_SYNC_SUCCESS, "INITIALRECRUITNOTIFY", "status", "success", "MODINFOID", "MODID");
	}

	/** For connectors with no setup in this program: the rows a setup leaves for the service, on a new workspace ws with the module's table of the fields; returns its id. */
	private static long connectorRows(String ws, String service, String module, String... fields) throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, module), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", String.join(",", fields) + "\n" + "old,".repeat(fields.length - 1) + "old\n");
		List<String> table = rows("SELECT d.ID, zt.OBJID FROM ZDBDatabase d INNER JOIN ZDBDBObject o ON o.DBID = d.ID INNER JOIN ZDBTable zt ON zt.OBJID = o.ID WHERE d.NAME = '" + ws + "'").get(0);
		long id = System.nanoTime();
		ConnectorUtil.insConnectorDBInfo(id, Long.parseLong(table.get(0)), ConnectorConstants.CONN_DB_CREATED, "UTC", "10,00_daily", 0, 0L, 12, ws, 0, "",
				ReportAPITestSupport.admin.getZUID(), 0, service, TemplateAPI.NULL_OBJECT, 0);
		ConnectorUtil.insConnectorModInfo(List.<Object[]>of(new Object[] {id, id, ConnectorConstants.CONN_MOD_TO_BE_INITIATED, Long.parseLong(table.get(1)), 0L, module}));
		return id;
	}

	/**
	 * Password manager: its first fetch, fired as the sync-now schedule that setup makes fires, reads each module of the defaults
	 * file (pmp.json) from the server's API path with the stored token (its field names hold spaces, as the row's words do).
	 */
	@Test
	public void passwordManagerFirstFetchReadsEachModulesPath() throws Exception
	{
		String ws = "Passwords " + System.nanoTime();
		long id = connectorRows(ws, ConnectorService.PASSWORDMANAGERPRO.getService(), "Resources", "Resource ID", "Resource Name", "Resource Type");
		rows("INSERT INTO PMPConnInfo (CONNDBINFOID, ADDRESS, AUTHTOKEN) VALUES (" + id + ", 'http://127.0.0.1:" + server.getAddress().getPort() + "', 'pmp-" + id + "') RETURNING CONNDBINFOID");
		assertEquals("[[100, 0]]", firstFetch(ConnectorService.PASSWORDMANAGERPRO.getGroup(), id, "PushConnectorSyncSchTask", "PUSHSYNCNOWCONNDBID"));
		assertEquals("Resource ID,Resource Name,Resource Type\n1,/restapi/json/v1/resources read with pmp-" + id + ",Linux\n", export(ws, "Resources"));
	}

	/** The values of the column in the CSV export of the table. */
	private static List<String> column(String ws, String table, String name) throws Exception
	{
		String[] csv = export(ws, table).split("\n");
		int index = List.of(csv[0].split(",")).indexOf(name);
		List<String> values = new ArrayList<>();
		for (int i = 1; i < csv.length; i++)
		{
			values.add(csv[i].split(",", -1)[index]);
		}
		return values;
	}

	/** Schedules the connector's first fetch and its sync as a setup does, then fires the first fetch's (sync-now) schedule; the connector's state after. */
	private static String firstFetch(String group, long id, String task, String syncNowVar) throws Exception
	{
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("admin", ReportAPITestSupport.admin.getPrimaryEmail(), null, ReportAPITestSupport.admin.getZUID());
		Connector conn = ZRConnectorFactory.getConnector(group, id, req);
		conn.addInitialSch(req);
		conn.addSyncSch(req, true);
		fire(task, id, syncNowVar);
		assertEquals(null, ZDBSchedulerUtil.getInstanceId(task, String.valueOf(id), syncNowVar));
		return state(id);
	}

	/** Desktop management: the first fetch (a sync) reads each module of the defaults file (desktopcentral.json) from the server's report data call with the stored token. */
	@Test
	public void desktopManagementFirstFetchReadsEachModulesReportData() throws Exception
	{
		String ws = "Desktops " + System.nanoTime();
		long id = connectorRows(ws, ConnectorService.DESKTOP_CENTRAL_OP.getService(), "Computers", "resource_id", "computer_name", "os_name", "agent_version");
		rows("INSERT INTO DCConnDetails (CONNDBINFOID, ADDRESS, AUTHTOKEN) VALUES (" + id + ", 'http://127.0.0.1:" + server.getAddress().getPort() + "', '" + EARUtil.encrypt("dc-" + id) + "') RETURNING CONNDBINFOID");
		// Its task runs every fetch as a sync.
		assertEquals("[[200, 0]]", firstFetch(ConnectorService.DESKTOP_CENTRAL_OP.getGroup(), id, "DCSyncSchTask", "DESKTOPCENTRALSYNCNOWCONNDBID"));
		assertEquals(List.of("tableName=Computers with dc-" + id), column(ws, "Computers", "computer_name"));
	}

	/** QuickBooks: the first fetch queries each entity of the defaults file (quickbooks.json) of the company with the stored token. */
	@Test
	public void quickBooksFirstFetchQueriesEachEntity() throws Exception
	{
		String ws = "QuickBooks " + System.nanoTime();
		long id = connectorRows(ws, ConnectorService.QUICKBOOKS.getService(), "Customer", "Id", "DisplayName", "Balance");
		rows("INSERT INTO ZRQBooksConnInfo (CONNDBINFOID, REALMID, ACCESSTOKEN) VALUES (" + id + ", 'realm3', 'qb-" + id + "') RETURNING CONNDBINFOID");
		assertEquals("[[100, 0]]", firstFetch(ConnectorService.QUICKBOOKS.getGroup(), id, "PushConnectorSyncSchTask", "PUSHSYNCNOWCONNDBID"));
		assertEquals(List.of("/v3/company/realm3/query with Bearer qb-" + id), column(ws, "Customer", "DisplayName"));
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
		// The columns in the defaults file's order.
		assertEquals("recordId,EmployeeID,FirstName,LastName,EmailID,Department", export(ws, "Employee").split("\n")[0]);
		// The service asks for the organisation's connector views (its tables) through the integration API.
		String[] views = api(path(null, null).replace("/api/", "/integapi/"), "GETCONNECTORDASHBOARDS", "SERVICE", "ZohoPeople", "ORGID", "org5", "VIEWTYPES", "0");
		List<String> tables = new ArrayList<>();
		for (Object view : new JSONObject(views[1]).getJSONObject("response").getJSONObject("result").getJSONArray("dashboards"))
		{
			tables.add(((JSONObject) view).getString("viewname"));
		}
		assertEquals(List.of("Employee", "Department", "Designation"), tables);
		actions(ws, "ZohoPeople", ids, "ZPeopleSyncSchTask", "ZPEOPLESYNCNOWCONNDBID", "Department", "recordId,Department");
	}
}
