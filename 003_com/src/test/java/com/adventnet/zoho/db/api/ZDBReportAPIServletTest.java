package com.adventnet.zoho.db.api;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.zoho.db.service.ServerTestSupport;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.DispatcherType;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The report API as the servlet container serves it: requests of a signed-in user (the sign-in stand-in's headers) on /api/<owner>/<workspace>/<table>. */
public class ZDBReportAPIServletTest
{
	private static final String OWNER = "ann@example.com";
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("iam.users", "1001:Ann:" + OWNER);
		System.setProperty("api.version", "1.0");
		ServerTestSupport.startDatabaseLayer();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addFilter(SecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ZDBReportAPIServlet.class, "/api/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/api/" + OWNER;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** The answer's status and body of a POST to base + path with the form parameters (name, value pairs). */
	static String[] post(String path, String... params) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("X-ZUID", "1001");
		con.setRequestProperty("X-User-Name", "Ann");
		con.setRequestProperty("X-User-Email", OWNER);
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
		String text = body.toString("UTF-8");
		Matcher error = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(text);
		return new String[]{String.valueOf(status), status >= 500 && error.find() ? error.group(1) : text};
	}

	/** The client library's IMPORT of CSV rows into a new workspace: the licence check (no licence validates here) refuses it before anything is stored. */
	@Test
	public void importIsRefusedWithoutLicence() throws Exception
	{
		String[] answer = post("/Sales/Orders", "ZOHO_ACTION", "IMPORT", "ZOHO_OUTPUT_FORMAT", "XML", "ZOHO_ERROR_FORMAT", "XML", "ZOHO_API_VERSION", "1.0",
				"ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		assertEquals("500", answer[0]);
		assertTrue(answer[1], answer[1].contains("ZROPLicense"));
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
			 ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ZDBDatabase WHERE NAME = 'Sales'"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** A request without ZOHO_API_VERSION is refused before its action is looked at. */
	@Test
	public void requestWithoutApiVersionIsRefused() throws Exception
	{
		String[] answer = post("", "ZOHO_ACTION", "MYWORKSPACELIST", "ZOHO_OUTPUT_FORMAT", "JSON");
		assertEquals("500", answer[0]);
		assertTrue(answer[1], answer[1].contains("MISSING_PARAM [ZOHO_API_VERSION]"));
	}
}
