package com.adventnet.zoho.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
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
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * For the report API's tests: the whole web app as web.xml joins it, the licence filter's mapping left out, on a fresh database
 * (the test database's name + "_rapi"), and the report API's own question to the licence answered by a general util of the tests
 * (put into APIFactoryProvider by reflection). Requests are signed in as the installation's administrator, or as another user.
 */
public final class ReportAPITestSupport
{
	private static Server server;
	private static String testDbUrl;
	private static String base;
	/** The installation's administrator, who owns the workspaces the tests make. */
	public static User admin;

	private ReportAPITestSupport()
	{
	}

	/**
	 * The tests' own general util, past the licence: the report API's question to the licence lets every action through, and a
	 * user's plan is the one stored for the user (ZDBUserPlan, read as the cloud edition reads it), where the licence would give its own.
	 */
	public static class EveryActionAllowed extends ZROPGeneralUtil
	{
		@Override
		public void isAPIAccessPrevillegesForEdition(String action)
		{
		}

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

	/** The lowest plan ("Free", stored in ZDBPlan) given to the user, as a user of the cloud edition gets it at first use. */
	public static void freePlan(long zuid) throws Exception
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password")))
		{
			con.createStatement().executeUpdate("INSERT INTO ZDBPlan (PLANID, PLAN_DISPLAY_NAME, NO_OF_DB, NO_OF_ROWS, NO_OF_USERS, NO_OF_QT, API_UNITS, API_FREQ_LIMITS, COST, TRIALID) VALUES (7201, 'Free', 5, 10000, 2, 5, 10000, 100, 0, 7201) ON CONFLICT DO NOTHING");
			con.createStatement().executeUpdate("INSERT INTO ZDBUserPlan (PLANID, PROFILEID, ALLOWED_NO_OF_DB, ALLOWED_NO_OF_ROWS, ALLOWED_NO_OF_USERS, ALLOWED_NO_OF_QT, API_UNITS, API_FREQ_LIMITS, LASTCONFIGMODTIME, USER_ZUID)"
					+ " SELECT PLANID, '-1', NO_OF_DB, NO_OF_ROWS, NO_OF_USERS, NO_OF_QT, API_UNITS, API_FREQ_LIMITS, 0, " + zuid + " FROM ZDBPlan WHERE PLAN_DISPLAY_NAME = 'Free' ON CONFLICT DO NOTHING");
		}
	}

	public static synchronized void start() throws Exception
	{
		if (server != null)
		{
			return;
		}
		System.setProperty("api.version", "1.0");
		testDbUrl = System.getProperty("db.url");
		String dbName = testDbUrl.substring(testDbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + "_rapi";
		try (Connection con = DriverManager.getConnection(testDbUrl, System.getProperty("db.user"), System.getProperty("db.password"));
				Statement st = con.createStatement())
		{
			// A short-lived connection of the server's own (not the test user's) can't be ended by the test user: wait it out.
			for (int attempt = 1;; attempt++)
			{
				try
				{
					st.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
					break;
				}
				catch (java.sql.SQLException e)
				{
					if (attempt == 10 || !"42501".equals(e.getSQLState()))
					{
						throw e;
					}
					Thread.sleep(1000);
				}
			}
			st.execute("CREATE DATABASE " + dbName);
		}
		System.setProperty("db.url", testDbUrl.substring(0, testDbUrl.lastIndexOf('/') + 1) + dbName);
		MetaDataUtil.clearCache();
		File webapp = new File(System.getProperty("root.webinf.path")).getParentFile();
		String webXml = new String(Files.readAllBytes(new File(webapp, "WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
		File descriptor = File.createTempFile("web", ".xml");
		descriptor.deleteOnExit();
		Files.write(descriptor.toPath(), webXml.replaceAll("<filter-mapping><filter-name>licence</filter-name>.*?</filter-mapping>", "").getBytes(StandardCharsets.UTF_8));
		server = new Server(0);
		WebAppContext app = new WebAppContext(webapp.getPath(), "/");
		app.setDescriptor(descriptor.getPath());
		app.setParentLoaderPriority(true);
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		admin = IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.DEFAULT_USER);
		freePlan(admin.getZUID());
		// The gateway's rate limits count an owner's calls in Redis, shared with the other runs on this machine: these tests may make ten times as many.
		ZDBGlobalSettings.addSettings("zr.gateway.api.extend.users", "#" + admin.getZUID() + ":10#");
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, new EveryActionAllowed());
	}

	/** The running web app's server (a test may add a connector to it). */
	public static Server server()
	{
		return server;
	}

	public static synchronized void stop() throws Exception
	{
		if (server != null)
		{
			server.stop();
			server = null;
			System.setProperty("db.url", testDbUrl);
			MetaDataUtil.clearCache();
		}
	}

	/** The report API's path of the administrator's workspace and view (either may be null). */
	public static String path(String workspace, String view) throws Exception
	{
		String path = "/api/" + enc(admin.getPrimaryEmail());
		path += workspace == null ? "" : "/" + enc(workspace);
		return path + (view == null ? "" : "/" + enc(view));
	}

	private static String enc(String part) throws Exception
	{
		return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
	}

	/** The status and body of the administrator's POST of the action to the path; params are name, value pairs (JSON output and errors, API version 1.0 unless given). */
	public static String[] api(String path, String action, String... params) throws Exception
	{
		return apiAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), path, action, params);
	}

	/** The same as another signed-in user. */
	public static String[] apiAs(long zuid, String name, String email, String path, String action, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder("ZOHO_ACTION=" + action);
		List<String> given = new ArrayList<>();
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			given.add(params[i]);
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		for (String[] d : new String[][] {{"ZOHO_OUTPUT_FORMAT", "JSON"}, {"ZOHO_ERROR_FORMAT", "JSON"}, {"ZOHO_API_VERSION", "1.0"}})
		{
			if (!given.contains(d[0]))
			{
				form.append('&').append(d[0]).append('=').append(d[1]);
			}
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", name);
		con.setRequestProperty("X-User-Email", email);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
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

	/** The rows of a query on the web app's database, each row's values as text (null as null). */
	public static List<List<String>> rows(String sql) throws Exception
	{
		List<List<String>> rows = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				ResultSet rs = con.createStatement().executeQuery(sql))
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
