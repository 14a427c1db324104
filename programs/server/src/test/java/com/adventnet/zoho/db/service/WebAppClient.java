package com.adventnet.zoho.db.service;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;

import com.adventnet.iam.IAMUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as web.xml joins it, the licence filter's mapping left out, on a fresh database of its own (the test's db.url
 * with a suffix); requests are signed in by headers, as the administrator that the start makes or as another user.
 */
public class WebAppClient
{
	public static Server server;
	public static String base;
	public static User admin;
	private static String testDbUrl;

	public static void start(String suffix) throws Exception
	{
		testDbUrl = System.getProperty("db.url");
		String dbName = testDbUrl.substring(testDbUrl.lastIndexOf('/') + 1).replaceAll("\\?.*", "") + suffix;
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
	}

	public static void stop() throws Exception
	{
		server.stop();
		System.setProperty("db.url", testDbUrl);
		MetaDataUtil.clearCache();
	}

	/** The status and body of the administrator's request (params as name, value pairs: a form, or the query of a GET/DELETE). */
	public static String[] request(String method, String path, String... params) throws Exception
	{
		return requestAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), method, path, params);
	}

	public static String[] requestAs(long zuid, String name, String email, String method, String path, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean body = "POST".equals(method) || "PUT".equals(method);
		HttpURLConnection con = (HttpURLConnection) new URL(base + path + (!body && form.length() > 0 ? (path.contains("?") ? "&" : "?") + form : "")).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", name);
		con.setRequestProperty("X-User-Email", email);
		if (body)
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
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
		{
			in.transferTo(out);
		}
		return new String[] {String.valueOf(status), out.toString(StandardCharsets.UTF_8)};
	}

	/**
	 * A workspace of the administrator's with one table, stored as the importer stores them (the report API's making of one
	 * asks the licence's plan first), made by the service named. Its id and the table's.
	 */
	public static long[] workspace(String name, String table, String service) throws Exception
	{
		IAMUtil.setCurrentUser(admin);
		Map<String, Object> attributes = new HashMap<String, Object>();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				case "getHeader": return "X-ZUID".equals(args[0]) ? String.valueOf(admin.getZUID()) : null;
				case "getRequestURI": return "/";
				case "getRequestURL": return new StringBuffer(base + "/");
				case "getServerName": return "127.0.0.1";
				case "getScheme": return "http";
				case "getCharacterEncoding": return "UTF-8";
				case "getLocale": return Locale.ENGLISH;
				case "getParameterMap": return new HashMap<String, String[]>();
				default: return null;
			}
		});
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		DataObject dao = DataAccess.constructDataObject();
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, name, "", false, service, admin.getZUID());
		ImportDataController.createDefaultFolder(req, dbId, dao);
		ZDBPersistenceUtil.add(dao);
		long workspaceId = (Long) dao.getFirstValue("ZDBDatabase", "ID");
		DataObject tableDO = DataAccess.constructDataObject();
		ZDBMetaDataUtil.addNewTableDetails(tableDO, workspaceId, table, "", 0, System.currentTimeMillis(), admin.getPrimaryEmail(), 0, null, 0, admin.getZUID(), req);
		ZDBPersistenceUtil.add(tableDO);
		return new long[] {workspaceId, (Long) tableDO.getFirstValue("ZDBDBObject", 1)};
	}

	public static Object firstValue(String sql) throws Exception
	{
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				ResultSet rs = con.createStatement().executeQuery(sql))
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
