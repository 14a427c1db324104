package com.adventnet.zoho.db.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.onpremise.ha.HASetupUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.FilesListUtil;
import com.zoho.gadgets.server.util.gadgets.ConnectionUtil;
import com.zoho.onprem.fw.cp.rdb.DBParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app as web.xml joins it (its start, filters and servlets), the licence filter's mapping aside, on a fresh database:
 * what a new user meets first, each request signed in as the installation's administrator.
 */
public class WebAppJoinsTest
{
	private static Server server;
	private static WebAppContext app;
	private static String testDbUrl;
	private static String base;
	private static User admin;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		testDbUrl = System.getProperty("db.url");
		String dbName = testDbUrl.substring(testDbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + "_webapp";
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
		app = new WebAppContext("src/main/webapp", "/");
		app.setDescriptor(descriptor.getPath());
		app.setParentLoaderPriority(true);
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		admin = IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.DEFAULT_USER);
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
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + path + ("GET".equals(method) && form.length() > 0 ? "?" + form : "")).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		con.setRequestProperty("X-ZUID", String.valueOf(admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", admin.getPrimaryEmail());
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

	/** The report API's actions pass the gateway's frequency check (its file lists them); an action it doesn't list is refused. */
	@Test
	public void reportApiActionsPassTheGateway() throws Exception
	{
		String path = "/api/" + URLEncoder.encode(admin.getPrimaryEmail(), "UTF-8");
		String[] answer = request("POST", path, "ZOHO_ACTION", "MYWORKSPACELIST", "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0");
		assertTrue(answer[1], answer[1].contains("MYWORKSPACELIST"));
		assertFalse(answer[1], answer[1].contains("8163"));
		// an address that names a workspace and a view, which the sign-in's address check asks of an action it doesn't know
		answer = request("POST", path + "/Sales/Orders", "ZOHO_ACTION", "NOSUCHACTION", "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0");
		assertTrue(answer[1], answer[1].replaceAll("\\s", "").contains("\"code\":8163"));
	}

	/** The pages the filters and the error servlet send to are the web app's, and the files that the start and the HA setup read ship. */
	@Test
	public void startFilesAndPagesShip() throws Exception
	{
		assertTrue(app.getResource("/login/login.jsp").exists());
		assertTrue(app.getResource("/error/ErrorPagePrefix_New.jsp").exists());
		assertNotNull(FilesListUtil.hashJSON);
		assertTrue(DBParams.getWithDefaultDS().getURL().startsWith("jdbc:postgresql:"));
		assertFalse(HASetupUtil.isHAModuleEntryPresent());
		HASetupUtil.addHAEntryToModuleXML();
		try
		{
			assertTrue(HASetupUtil.isHAModuleEntryPresent());
			// a file replication status without its exit code is an error that leaves the primary's HA in place
			assertTrue(request("POST", "/ha/setupmaster", "action", "updateHAFileReplicationStatus")[1].contains("\"status\":6"));
			assertTrue(HASetupUtil.isHAModuleEntryPresent());
		}
		finally
		{
			HASetupUtil.removeHAEntryFromModuleXML();
		}
		assertFalse(HASetupUtil.isHAModuleEntryPresent());
	}

	/** A setup that ran twice leaves two HA entries; their removal takes both. */
	@Test
	public void haEntriesOfARepeatedSetupAreAllRemoved() throws Exception
	{
		HASetupUtil.addHAEntryToModuleXML();
		HASetupUtil.addHAEntryToModuleXML();
		HASetupUtil.removeHAEntryFromModuleXML();
		assertFalse(HASetupUtil.isHAModuleEntryPresent());
	}

	/** The gadgets find their Google token store by its bean name. */
	@Test
	public void googleUserWidgetIsABean() throws Exception
	{
		assertNotNull(new ConnectionUtil().getGoogleUserWidget());
	}

	/** The servlets that read their action or workspace from the path get the paths under their own; the helper is no servlet. */
	@Test
	public void servletsTakeThePathsUnderTheirOwn() throws Exception
	{
		// Workspace 1 doesn't exist: the servlets that read it from the path say so.
		assertTrue(request("GET", "/ZDBSRLServlet/1/getinfo", "ZOHO_ERROR_FORMAT", "JSON")[1].replaceAll("\\s", "").contains("\"code\":2671"));
		assertTrue(request("GET", "/ZRNLPServlet/getdatamodel", "DBID", "1", "ZOHO_ERROR_FORMAT", "JSON")[1].replaceAll("\\s", "").contains("\"code\":2671"));
		String[] answer = request("GET", "/workspace/abc", "ZOHO_ERROR_FORMAT", "JSON");
		assertEquals("500", answer[0]);
		assertTrue(answer[1], answer[1].replaceAll("\\s", "").contains("\"code\":7000"));
		assertEquals("404", request("GET", "/RemoteDBQa")[0]);
	}

	/** A fresh start has the column store's node, the administrator and the organisations the code asks for. */
	@Test
	public void startMakesTheAdministratorAndOrganisation() throws Exception
	{
		assertEquals("Postgres", firstValue("SELECT TYPE FROM ColDBNode"));
		assertEquals((long) admin.getZUID(), ZROPUtil.getAdminUserId());
		assertEquals((long) admin.getZOID(), ZROPUtil.getPartnerOrgId());
		String[] org = request("GET", "/restapi/internal/v1/org");
		assertEquals(org[1], "200", org[0]);
	}

	/** The gadgets' credential check and the look-up of a workspace's file (its row joined to its object's) run SQL that PostgreSQL takes. */
	@Test
	public void gadgetsAndFileQueriesRun() throws Exception
	{
		String[] answer = request("POST", "/zropgadgetsapi/keys", "action", "checkIfKeyExists", "TYPE", "GSHEET");
		assertEquals(answer[1], "200", answer[0]);
		assertEquals("false", answer[1].trim());
		long fileId = System.nanoTime();
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				PreparedStatement st = con.prepareStatement("INSERT INTO ZDBDFSFileConfig (ID, CREATEDTIME, FILEPATH, ISENCRYPTED, ISPERMANENT, OWNER_ZUID) VALUES (?, ?, '/orders.csv', false, true, ?)"))
		{
			st.setLong(1, fileId);
			st.setLong(2, System.currentTimeMillis());
			st.setLong(3, admin.getZUID());
			st.executeUpdate();
			con.createStatement().executeUpdate("INSERT INTO ZDBDFSToDBObject (DFSID, OBJID, DBID) VALUES (" + fileId + ", 77, 66)");
		}
		DataObject file = DFSUtil.fetchDFSDOById(fileId, 66L, 77L);
		assertEquals("/orders.csv", file.getFirstRow("ZDBDFSFileConfig").get("FILEPATH"));
		assertEquals(fileId, ((Number) file.getFirstRow("ZDBDFSToDBObject").get("DFSID")).longValue());
	}
}
