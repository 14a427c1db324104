package com.adventnet.zoho.db.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.zoho.db.onpremise.server.pregen.OPPregenSchedulerUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's web app as its container starts it (web.xml: the services' start, filters, servlets), in embedded Jetty. */
public class ServerStartTest
{
	private static Server server;
	private static String testDbUrl;

	/** The start runs on a fresh database of its own (the tests' database keeps what earlier runs made). */
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		testDbUrl = System.getProperty("db.url");
		try (Connection con = DriverManager.getConnection(testDbUrl, System.getProperty("db.user"), System.getProperty("db.password"));
				Statement st = con.createStatement())
		{
			st.execute("DROP DATABASE IF EXISTS zdb_start");
			st.execute("CREATE DATABASE zdb_start");
		}
		System.setProperty("db.url", testDbUrl.substring(0, testDbUrl.lastIndexOf('/') + 1) + "zdb_start");
		MetaDataUtil.clearCache();
		server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		server.stop();
		System.setProperty("db.url", testDbUrl);
		MetaDataUtil.clearCache();
	}

	private static String get(String path, int[] status) throws Exception
	{
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		con.setInstanceFollowRedirects(false);
		status[0] = con.getResponseCode();
		InputStream in = status[0] < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
		{
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static List<String> scheduledTasks() throws Exception
	{
		List<String> tasks = new ArrayList<>();
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				ResultSet rs = con.createStatement().executeQuery("SELECT TASK_ID, TASK_NAME, CLASS_NAME FROM TaskEngine_Task ORDER BY TASK_ID"))
		{
			while (rs.next())
			{
				tasks.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			}
		}
		return tasks;
	}

	@Test
	public void startSchedulesTheServerTasksAndItsServletsAnswer() throws Exception
	{
		List<String> tasks = scheduledTasks();
		assertTrue(tasks.toString(), tasks.stream().anyMatch(t -> t.endsWith(" com.adventnet.zoho.db.onpremise.server.pregen.OPPregenTask")));
		assertTrue(tasks.toString(), tasks.stream().anyMatch(t -> t.endsWith(" com.adventnet.zoho.db.onpremise.server.pregen.OPPregenQueueCleanerTask")));

		int[] status = new int[1];
		String body = get("/ErrorPage?ZOHO_ERROR_FORMAT=JSON", status);
		assertEquals(500, status[0]);
		assertTrue(body, body.replaceAll("\\s", "").contains("\"error\":{\"code\":7000"));
	}

	/** A later start finds the pregeneration tasks scheduled and leaves them as they are. */
	@Test
	public void laterStartAddsNoSecondPregenerationTask() throws Exception
	{
		List<String> before = scheduledTasks();
		OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
		assertEquals(before, scheduledTasks());
	}
}
