package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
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

/** The .cc screens through the web app as web.xml joins it, behind the licence filter (its mapping left out), signed in as the administrator. */
public class ScreensTest
{
	private static Server server;
	private static String testDbUrl;
	private static String base;
	private static User admin;

	/** The tests' own general util, past the licence: a user's plan is the one stored for the user, where the licence would give its own. */
	public static class StoredPlan extends ZROPGeneralUtil
	{
		/** The licence enables no separate mail schedule count (it enables nothing). */
		@Override
		public boolean isEmailSchLicEnabled()
		{
			return false;
		}

		@Override
		public Object[] getUserPlan()
		{
			try
			{
				String sql = SQLQueryAPI.getSQLString("ZDBGetUserPlanLimitations", new Object[][] {{"ZUID", ZDBSecurityAPI.getZUID()}}, true);
				return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(String.valueOf(ZDBSecurityAPI.getZUID())));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		testDbUrl = System.getProperty("db.url");
		String dbName = testDbUrl.substring(testDbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + "_screens";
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
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, new StoredPlan());
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		server.stop();
		System.setProperty("db.url", testDbUrl);
		MetaDataUtil.clearCache();
	}

	/** The status and body of the administrator's request (a form when params are given, as name, value pairs). */
	static String[] request(String method, String path, String... params) throws Exception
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

	static Connection db() throws Exception
	{
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
	}

	/** A workspace of the administrator; its id. */
	static long workspace(String name) throws Exception
	{
		long now = System.currentTimeMillis();
		try (Connection con = db(); PreparedStatement st = con.prepareStatement("INSERT INTO ZDBDatabase (NAME, DESCRIPTION, OWNER_ZUID, MODIFIEDBY_ZUID, STATUS, ISPUBLIC, CREATEDBYSERVICE, CREATEDTIME, MODTIME) VALUES (?, '', ?, ?, 1, false, 'ZohoReports', ?, ?) RETURNING ID"))
		{
			st.setString(1, name);
			st.setLong(2, admin.getZUID());
			st.setLong(3, admin.getZUID());
			st.setLong(4, now);
			st.setLong(5, now);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** The home page renders with what its controller prepares; the workspace list shows the user's workspaces. */
	@Test
	public void homeListsTheUsersWorkspaces() throws Exception
	{
		String[] home = request("GET", "/ZDBHome.cc");
		assertEquals(home[1], "200", home[0]);
		assertTrue(home[1], home[1].contains("JSONINFO"));
		workspace("Sales Reports");
		String[] list = request("GET", "/ListDatabasesController.cc");
		assertEquals(list[1], "200", list[0]);
		assertTrue(list[1], list[1].contains("Sales Reports"));
	}

	/** A page that no view names is not found. */
	@Test
	public void unknownViewIsNotFound() throws Exception
	{
		assertEquals("404", request("GET", "/NoSuchView.cc")[0]);
	}
}
