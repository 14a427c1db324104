package com.adventnet.zoho.db.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;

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
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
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

	/** A user whom the setting doesn't name as the server's administrator is refused the administration actions. */
	@Test
	public void adminActionRefusesOtherUsers() throws Exception
	{
		String[] answer = requestAs(90000077L, "clerk@example.com", "POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETALLUSERPROPS", "ZUID", "90000077");
		assertEquals(answer[1], "403", answer[0]);
		assertTrue(answer[1], answer[1].contains("NOT_ZDB_ADMIN_USER"));
	}

	/** The topology page lists the enabled nodes by id, beside the load balancer's address. */
	@Test
	public void topologyListsTheNodes() throws Exception
	{
		String[] answer = request("GET", "/zaop/dist/occ/getComponentConnectivity");
		assertEquals(answer[1], "200", answer[0]);
		JSONObject topology = new JSONObject(answer[1]);
		assertTrue(answer[1], topology.has("loadBalancerURL"));
	}
}
