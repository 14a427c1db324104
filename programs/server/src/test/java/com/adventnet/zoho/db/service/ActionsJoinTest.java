package com.adventnet.zoho.db.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.OPAppErrorCodes;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Struts actions (struts-config.xml, *.ma and *.do) and the node administration servlets as web.xml joins them, the licence
 * filter's mapping aside, on a fresh database; each request is the installation's administrator's.
 */
public class ActionsJoinTest
{
	private static Server server;
	private static String testDbUrl;
	private static String base;
	private static User admin;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		testDbUrl = System.getProperty("db.url");
		String dbName = testDbUrl.substring(testDbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + "_actions";
		try (Connection con = DriverManager.getConnection(testDbUrl, System.getProperty("db.user"), System.getProperty("db.password"));
				Statement st = con.createStatement())
		{
			st.execute("DROP DATABASE IF EXISTS " + dbName);
			st.execute("CREATE DATABASE " + dbName);
		}
		System.setProperty("db.url", testDbUrl.substring(0, testDbUrl.lastIndexOf('/') + 1) + dbName);
		MetaDataUtil.clearCache();
		String webXml = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
		File descriptor = File.createTempFile("web", ".xml");
		descriptor.deleteOnExit();
		Files.write(descriptor.toPath(), webXml.replaceAll("<filter-mapping><filter-name>licence</filter-name>.*?</filter-mapping>", "").getBytes(StandardCharsets.UTF_8));
		server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setDescriptor(descriptor.getPath());
		app.setParentLoaderPriority(true);
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		admin = IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.DEFAULT_USER);
		System.setProperty("zdb.admin.users", admin.getPrimaryEmail());
		System.setProperty("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[32]));
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		server.stop();
		System.setProperty("db.url", testDbUrl);
		MetaDataUtil.clearCache();
	}

	/** The status and body of a request of the administrator (a form when params are given, as name, value pairs). */
	private static String[] request(String method, String path, String... params) throws Exception
	{
		return requestAs(admin.getZUID(), admin.getPrimaryEmail(), method, path, params);
	}

	/** The status and body of a request of the user that the ZUID and address name. */
	private static String[] requestAs(long zuid, String email, String method, String path, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + path + ("GET".equals(method) && form.length() > 0 ? "?" + form : "")).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", email.substring(0, email.indexOf('@')));
		con.setRequestProperty("X-User-Email", email);
		if ("POST".equals(method))
		{
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream())
			{
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
		{
			in.transferTo(body);
		}
		return new String[] {String.valueOf(status), body.toString(StandardCharsets.UTF_8)};
	}

	private static Object firstValue(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** The administration action answers under the name that the code calls it by: a user property it keeps is listed back. */
	@Test
	public void adminActionKeepsUserProperties() throws Exception
	{
		String zuid = String.valueOf(admin.getZUID());
		String[] answer = request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "ADDUSERPROP", "KEY", "THEME", "VALUE", "dark", "ZUID", zuid);
		assertEquals(answer[1], "200", answer[0]);
		answer = request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETALLUSERPROPS", "ZUID", zuid);
		assertEquals(answer[1], "200", answer[0]);
		assertTrue(answer[1], answer[1].replaceAll("\\s", "").contains("[\"THEME\",\"dark\"]"));
	}

	/** The workspace action keeps the user's theme under the name the code forwards to; the retired themes become grey. */
	@Test
	public void metaDataActionKeepsTheTheme() throws Exception
	{
		String zuid = String.valueOf(admin.getZUID());
		assertEquals("200", request("POST", "/ZDBDatabaseActionMI.ma", "ZDBACTION", "CHANGETHEME", "THEMENAME", "dark")[0]);
		assertTrue(request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETALLUSERPROPS", "ZUID", zuid)[1].contains("[\"zdb.theme\",\"dark\"]"));
		request("POST", "/ZDBDatabaseActionMI.ma", "ZDBACTION", "CHANGETHEME", "THEMENAME", "blue");
		assertTrue(request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETALLUSERPROPS", "ZUID", zuid)[1].contains("[\"zdb.theme\",\"grey\"]"));
	}

	/** A user whom the setting doesn't name as the server's administrator is refused the administration actions. */
	@Test
	public void adminActionRefusesOtherUsers() throws Exception
	{
		String[] answer = requestAs(90000077L, "clerk@example.com", "POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETALLUSERPROPS", "ZUID", "90000077");
		assertEquals(answer[1], "403", answer[0]);
		assertTrue(answer[1], answer[1].contains("NOT_ZDB_ADMIN_USER"));
	}

	/** The topology page lists the enabled nodes by id (the server's own application node), beside the load balancer's address. */
	@Test
	public void topologyListsTheNodes() throws Exception
	{
		String[] answer = request("GET", "/zaop/dist/occ/getComponentConnectivity");
		assertEquals(answer[1], "200", answer[0]);
		JSONObject topology = new JSONObject(answer[1]);
		assertTrue(answer[1], topology.has("loadBalancerURL"));
		JSONObject appNode = new JSONObject(request("GET", "/zaop/dist/appserver/config", "action", "GET")[1].replaceAll("^\\[|\\]\\s*$", ""));
		JSONObject listed = topology.getJSONObject(String.valueOf(appNode.getLong("nodeId")));
		assertEquals(appNode.getString("nodeName"), listed.getString("nodeName"));
		assertEquals(1, listed.getInt("serverType"));
		assertEquals(answer[1], 1, listed.getInt("nodeType"));
	}

	/** A machine added by its host name is listed with its address; the unspecified address names no machine and is refused. */
	@Test
	public void machinesAreAddedAndTheUnspecifiedAddressRefused() throws Exception
	{
		String[] answer = request("POST", "/zaop/dist/machine/config", "action", "CREATE", "serverName", "second", "hostName", "localhost");
		assertEquals(answer[1], "200", answer[0]);
		assertEquals("127.0.0.1", new JSONObject(answer[1]).getString("serverIP"));
		// An update that leaves out the state keeps the stored one: a disabled machine stays disabled when renamed.
		String id = String.valueOf(new JSONObject(answer[1]).get("serverId"));
		assertFalse(new JSONObject(request("POST", "/zaop/dist/machine/config", "action", "UPDATE", "id", id, "isEnabled", "false")[1]).getBoolean("isEnabled"));
		answer = request("POST", "/zaop/dist/machine/config", "action", "UPDATE", "id", id, "serverName", "second");
		assertFalse(answer[1], new JSONObject(answer[1]).getBoolean("isEnabled"));
		answer = request("POST", "/zaop/dist/machine/config", "action", "CREATE", "serverName", "nowhere", "hostName", "0.0.0.0");
		assertEquals(answer[1], "MACHINE_NOT_REACHABLE", new JSONObject(answer[1]).getJSONObject("data").getString("errorName"));
		JSONArray machines = new JSONArray(request("GET", "/zaop/dist/machine/config", "action", "GET")[1]);
		String names = machines.toString();
		assertTrue(names, names.contains("\"second\""));
		assertFalse(names, names.contains("nowhere"));
	}

	/** An update of a node keeps the time at which the node was made. */
	@Test
	public void nodeUpdateKeepsTheCreationTime() throws Exception
	{
		JSONObject appNode = new JSONObject(request("GET", "/zaop/dist/appserver/config", "action", "GET")[1].replaceAll("^\\[|\\]\\s*$", ""));
		String id = String.valueOf(appNode.getLong("nodeId"));
		Object created = firstValue("SELECT CREATED_TIME FROM PCNode WHERE ID = " + id);
		String[] answer = request("POST", "/zaop/dist/appserver/config", "action", "UPDATE", "id", id, "nodeName", appNode.getString("nodeName"));
		assertEquals(answer[1], "200", answer[0]);
		assertEquals(created, firstValue("SELECT CREATED_TIME FROM PCNode WHERE ID = " + id));
	}

	/** Each kind of node is listed by its own action; the singletons that clean up deleted nodes answer under their class's name. */
	@Test
	public void nodeKindsAreListed() throws Exception
	{
		String appNodes = request("GET", "/zaop/dist/appserver/config", "action", "GET")[1];
		assertEquals(1, new JSONArray(appNodes).length());
		assertEquals(appNodes, request("GET", "/AppServerConfigActionAPI", "action", "GET")[1]);
		assertEquals("[]", request("GET", "/zaop/dist/redis/config", "action", "GET")[1].trim());
		assertEquals("[]", request("GET", "/zaop/dist/controller/node/config", "action", "GET")[1].trim());
		assertEquals("[]", request("GET", "/ControllerConfigActionAPI", "action", "GET")[1].trim());
	}

	/** Each app server error, the deployment refusals among them, carries its own name. */
	@Test
	public void appServerErrorsCarryTheirOwnNames() throws Exception
	{
		for (OPAppErrorCodes code : OPAppErrorCodes.values())
		{
			assertEquals(code.name(), code.getErrorCode().errorName);
		}
	}

	/** The HA page reports the build and that no standby is configured; an action it doesn't know is an error. */
	@Test
	public void haInfoAndUnknownActions() throws Exception
	{
		String[] answer = request("GET", "/zrop/ha", "action", "GET_HA_INFO");
		assertEquals(answer[1], "200", answer[0]);
		JSONObject info = new JSONObject(answer[1]);
		assertFalse(info.getBoolean("isHAConfigured"));
		assertEquals(6430, info.getInt("buildVersion"));
		assertNotEquals("200", request("GET", "/zrop/ha", "action", "NO_SUCH_ACTION")[0]);
		answer = request("GET", "/zrop/ha/standby", "action", "PRIMARY_HA_STATUS");
		assertEquals(answer[1], "200", answer[0]);
		assertEquals("NOT_CONFIGURED", new JSONObject(answer[1]).getString("configStatus"));
	}

	/** The workspace-node mappings take an update with nothing to move; their list needs the primary column store controller. */
	@Test
	public void workspaceMappingsNeedAController() throws Exception
	{
		assertEquals("success", new JSONObject(request("POST", "/zaop/dist/controller/workspace/config/byNode", "action", "update", "nodeId", "1")[1]).getString("status"));
		assertEquals("success", new JSONObject(request("POST", "/zaop/dist/controller/workspace/config/byWorkspace", "action", "update", "workspaceId", "1")[1]).getString("status"));
		String[] answer = request("GET", "/zaop/dist/controller/workspace/config/byWorkspace", "action", "get");
		assertEquals(answer[1], "DIST_UNEXPECTED_ERROR_OCCURRED", new JSONObject(answer[1]).getJSONObject("data").getString("errorName"));
	}

	/** The notification action keeps a row limit alert between 75 and 95 percent, and refuses one outside. */
	@Test
	public void rowLimitAlertIsKeptWithinItsBounds() throws Exception
	{
		String[] answer = request("POST", "/ZRNotificationAction.ma", "ZDBACTION", "ADDRDELETENOTIFICATION", "CONFIGROWTHRESHOLD", "true", "ROWTHRESHOLDVALUE", "80");
		assertEquals(answer[1], "Success", answer[1].trim());
		assertEquals(80, ((Number) firstValue("SELECT THRESHOLD_VALUE FROM ZRUserNotification WHERE THRESHOLD_NAME = 'ALERT_ROW_LIMIT' AND USER_ZUID = " + admin.getZUID())).intValue());
		answer = request("POST", "/ZRNotificationAction.ma", "ZDBACTION", "ADDRDELETENOTIFICATION", "CONFIGROWTHRESHOLD", "true", "ROWTHRESHOLDVALUE", "70");
		assertEquals(answer[1], "400", answer[0]);
		assertTrue(answer[1], answer[1].contains("THRESHOLD_LIMIT_EXCEED_FOR_ROWLIMIT"));
		assertEquals(80, ((Number) firstValue("SELECT THRESHOLD_VALUE FROM ZRUserNotification WHERE THRESHOLD_NAME = 'ALERT_ROW_LIMIT' AND USER_ZUID = " + admin.getZUID())).intValue());
	}

	/** The Struts actions that need no workspace answer under their class's name. */
	@Test
	public void actionsAnswerUnderTheirNames() throws Exception
	{
		String[] answer = request("POST", "/ZDBMailScheduleAction.ma", "ZDBACTION", "LISTAVAILABLETIMEZONES");
		assertTrue(answer[1], new JSONArray(answer[1]).toString().contains("\"id\":\"Pacific/Niue\""));
		assertEquals("{\"existingConnections\":[]}", request("POST", "/ZRCloudDBAction.ma", "ZDBACTION", "FETCHEXISTINGCONNECTIONS", "DBID", "1")[1].trim());
		assertEquals("[]", request("POST", "/BatchImportUtil.ma", "ZDBACTION", "GETDBIMPORTDETAILS", "DBID", "1")[1].trim());
		assertEquals("[]", request("POST", "/RDBAction.ma", "ZDBACTION", "GETRDBTABLELIST", "DBID", "1")[1].trim());
		assertEquals("Domain is not found!!", new JSONObject(request("POST", "/ZDBDomainAction.ma", "ZDBACTION", "FETCHDMPROPS", "DMNAME", "nosuch")[1]).getString("message"));
		assertEquals("success", new JSONObject(request("POST", "/PricingAction.ma", "ZDBACTION", "ACTIVATEUSER")[1]).getString("STATUS"));
		assertEquals("302", request("POST", "/ZDBCustomDomainLogin.ma", "ZDBACTION", "signout")[0]);
		assertEquals("200", request("GET", "/cloudpicker.do", "source", "zdocs", "mode", "download", "docId", "5")[0]);
		assertEquals("200", request("GET", "/zgsyncoauth.do", "source", "zdocs", "mode", "download", "docId", "5")[0]);
	}

	/** Users are added only once a mail server is configured (they are invited by mail); none is here, so the user action refuses. */
	@Test
	public void usersAreAddedOnlyWithAMailServer() throws Exception
	{
		String[] answer = request("POST", "/PricingAction.ma", "ZDBACTION", "ADDNEWUSER", "EMAILIDS", "clerk@example.com");
		assertEquals(answer[1], "ZROP_MAILCONFIG_MUST_TOSHARE_USERS", new JSONObject(answer[1]).getJSONObject("data").getString("errorName"));
		assertTrue(request("POST", "/FeedbackAction.ma", "COMMENTS", "hello", "SUBJECT", "hi")[1].contains("MAIL_SEND_FAILED"));
	}

	/** The actions on a workspace or view say when it doesn't exist; an action they don't know is refused. */
	@Test
	public void actionsOnMissingWorkspacesAndUnknownActions() throws Exception
	{
		assertTrue(request("POST", "/ZDBTableDataAction.ma", "ZDBACTION", "SHEETVIEW", "DBID", "1")[1].contains("DB_NOT_PRESENT"));
		assertTrue(request("POST", "/ExportAction.ma", "ZDBACTION", "BACKUPDB", "DBID", "1")[1].contains("DB_NOT_PRESENT"));
		assertTrue(request("POST", "/ZRCustomGeocodingAction.ma", "ZDBACTION", "FETCHGEOHRCHYDET", "PARENTVIEWID", "1", "COLID", "1")[1].contains("OBJECT_NOT_PRESENT"));
		assertTrue(request("POST", "/ImportAction.ma", "ZDBACTION", "NOSUCHACTION")[1].contains("UNKNOWN_ACTION"));
		assertTrue(request("POST", "/ChartAction.ma", "ZDBACTION", "NOSUCHACTION")[1].contains("UNKNOWN_ACTION"));
		assertTrue(request("POST", "/ZDBFindAndReplaceAction.ma", "ZDBACTION", "FINDANDREPLACE", "OBJID", "1", "COLID", "1")[1].contains("OBJECT_NOT_PRESENT"));
		assertTrue(request("POST", "/ZDBDatabaseActionMI.ma", "ZDBACTION", "GETFORMULADETAILS", "OBJID", "1")[1].contains("object_not_present"));
	}

	/** The Box action keeps the tokens that the picker hands it, encrypted, in place of those kept before; OneDrive takes its own modes only. */
	@Test
	public void boxTokensAreKeptEncrypted() throws Exception
	{
		String[] answer = request("POST", "/BoxAction.do", "mode", "addToken", "aToken", "access-1", "rToken", "refresh-1", "clientID", "client", "clientSecret", "secret");
		assertEquals(answer[1], "true", answer[1].trim());
		request("POST", "/BoxAction.do", "mode", "addToken", "aToken", "access-2", "rToken", "refresh-2", "clientID", "client", "clientSecret", "secret");
		String where = " FROM GoogleToken WHERE GSERVICE = '36' AND ZUID = " + admin.getZUID();
		assertEquals(1L, ((Number) firstValue("SELECT COUNT(*)" + where)).longValue());
		String stored = (String) firstValue("SELECT GTOKEN" + where);
		assertNotEquals("refresh-2", stored);
		assertEquals("refresh-2", com.adventnet.zoho.db.util.EARUtil.decrypt(stored));
		assertEquals("400", request("GET", "/SkyDriveAction.do", "mode", "folder")[0]);
	}

	/** A OneDrive download that the drive refuses (a file id it doesn't know) keeps the user's stored token, whose refresh token the drive took. */
	@Test
	public void oneDriveDownloadThatFailsKeepsTheToken() throws Exception
	{
		HttpServer drive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		drive.createContext("/", exchange -> {
			boolean token = exchange.getRequestURI().getPath().endsWith("/oauth20_token.srf") && exchange.getRequestURI().getRawQuery().endsWith("refresh_token=refresh-1");
			byte[] body = (token ? "{\"access_token\":\"access-1\"}" : "{}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(token ? 200 : 400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		drive.start();
		System.setProperty("cloud.services.url", "http://127.0.0.1:" + drive.getAddress().getPort());
		String zuid = String.valueOf(admin.getZUID());
		new ConnectionUtil().getUserWidget("ZROP").addGoogleTokenWitAccessToken(zuid, "refresh-1", "30", "access-0", "127.0.0.1", "client", "secret");
		try
		{
			request("GET", "/cloudpicker.do", "source", "skydrive", "mode", "download", "docId", "nosuch");
		}
		finally
		{
			System.clearProperty("cloud.services.url");
			drive.stop(0);
		}
		assertTrue(new ConnectionUtil().getUserWidget("ZROP").getGoogleTokenForUser(zuid, "30").contains("refresh-1"));
	}

	/** The analytics picker reads the user's Google tokens and asks Google (unreachable here); it answers the failure under its own code 4400 (a status that Jetty's status line can't show). */
	@Test
	public void analyticsPickerReportsTheUnreachableService() throws Exception
	{
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.parseInt(base.substring(base.lastIndexOf(':') + 1))))
		{
			String get = "GET /GetGoogleAnalytics.do?mode=getAccountFeed&zservice=zreports&mailId=a%40example.com HTTP/1.0\r\nX-ZUID: " + admin.getZUID()
					+ "\r\nX-User-Name: admin\r\nX-User-Email: " + admin.getPrimaryEmail() + "\r\n\r\n";
			socket.getOutputStream().write(get.getBytes(StandardCharsets.UTF_8));
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals("4400", new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4)).getJSONObject("error").get("errorCode").toString());
		}
	}
}
