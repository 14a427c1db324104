package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.admin;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.client.report.tool.ZohoReportUploadDataFromDB;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Who a report API request acts as: a request with no sign-in is a visitor's; one that carries an API token that the installation issued is its user's. */
public class ReportAPISignInTest
{
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		Field field = ReportAPITestSupport.class.getDeclaredField("base");
		field.setAccessible(true);
		base = (String) field.get(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	/** The status and body of a form POST to the web app, with the headers given as name, value pairs. */
	private static String[] post(String path, String form, String... headers) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		for (int i = 0; i < headers.length; i += 2)
		{
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		try (OutputStream out = con.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		return new String[] {String.valueOf(status), new String((status < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)};
	}

	private static String workspace(String name) throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", name);
		api(path(name, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		return path(name, "Orders");
	}

	/** A request with no sign-in reads and changes no private table of the owner that its address names: the permission check refuses it. */
	@Test
	public void aVisitorIsNotTheWorkspaceOwner() throws Exception
	{
		String orders = workspace("Private " + System.nanoTime());
		String api = "&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&ZOHO_OUTPUT_FORMAT=";
		for (String form : new String[] {"ZOHO_ACTION=EXPORT" + api + "CSV", "ZOHO_ACTION=ADDROW&Region=West&Amount=3" + api + "JSON", "ZOHO_ACTION=DELETE&ZOHO_CRITERIA=%22Region%22%3D%27East%27" + api + "JSON"})
		{
			String[] answer = post(orders, form);
			assertEquals(answer[1], "400", answer[0]);
			assertTrue(answer[1], answer[1].contains("2807"));
		}
		assertEquals("Region,Amount\nEast,10\n", api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}

	/**
	 * The upload tool as the README runs it, in a tool folder with its conf files, signed in by an API token that the installation issued
	 * to the administrator for the password (the troubleshooting servlet, which asks the sign-in service at iam.url): the query's rows
	 * are appended to the administrator's table when the batch import's schedule fires.
	 */
	@Test(timeout = 300000)
	public void theUploadToolImportsAsTheUserOfItsToken() throws Exception
	{
		System.setProperty("iam.url", base + "/accounts");
		ZDBGlobalSettings.addSettings("batch.import.schedule.starttime", "1000");
		ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		IAMProxy.getInstance().getUserAPI().resetPassword(admin.getZUID(), "Upload-pass1");
		String[] issued = post("/ZROPTroubleShoot", "task=authToken&password=Upload-pass1", "X-ZUID", String.valueOf(admin.getZUID()), "X-User-Name", "admin", "X-User-Email", admin.getPrimaryEmail());
		String token = new JSONObject(issued[1]).getString("authtoken");
		assertEquals("400", post("/ZROPTroubleShoot", "task=authToken&password=wrong", "X-ZUID", String.valueOf(admin.getZUID()))[0]);

		String ws = "Tool " + System.nanoTime();
		workspace(ws);
		String source = "upload_source_" + System.nanoTime();
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password")))
		{
			con.createStatement().execute("CREATE TABLE " + source + " (region TEXT, amount INTEGER); INSERT INTO " + source + " VALUES ('North', 30), ('South', 40)");
		}
		Path dir = Files.createTempDirectory("uploadtool");
		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.writeString(conf.resolve("database_connection_params.conf"), "DBTYPE=postgresql\nDRIVERCLASSNAME=org.postgresql.Driver\nCONNECTIONURL=" + System.getProperty("db.url")
				+ "\nUSERNAME=" + System.getProperty("db.user") + "\nPASSWORD=" + System.getProperty("db.password") + "\n");
		Files.writeString(conf.resolve("common_params.conf"), "REPORT_SERVER_URL=" + base + "\nLINES_TO_SEND=5000\nZOHO_ON_IMPORT_ERROR=ABORT\nZOHO_CREATE_TABLE=false\nZOHO_DATE_FORMAT=yyyy-MM-dd HH:mm:ss\n");
		Files.writeString(conf.resolve("database_sql_queries.xml"), "<Queries><Query id=\"1\" workspacename=\"" + ws + "\" tablename=\"Orders\" importtype=\"APPEND\">SELECT region AS \"Region\", amount AS \"Amount\" FROM "
				+ source + " ORDER BY amount</Query></Queries>");
		String userDir = System.getProperty("user.dir");
		String[][] props = {{"user.dir", dir.toString()}, {"CONN_PARAMS_FILE", "conf/database_connection_params.conf"}, {"IMPORT_OPTIONS_FILE", "conf/database_sql_queries.xml"},
				{"CONFFILE", "conf/common_params.conf"}, {"TEMP_DIR", dir.resolve("temp").toString()}};
		for (String[] p : props)
		{
			System.setProperty(p[0], p[1]);
		}
		try
		{
			assertEquals(0, exitStatusOf(() -> ZohoReportUploadDataFromDB.main(new String[] {admin.getPrimaryEmail(), "-A", token})));
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
		String expected = "Region,Amount\nEast,10\nNorth,30\nSouth,40\n";
		String exported = "";
		for (int i = 0; i < 60 && !expected.equals(exported); i++)
		{
			Thread.sleep(1000);
			exported = api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n");
		}
		assertEquals(expected, exported);
	}

	/** Runs a tool's main and returns the status it exits with. */
	@SuppressWarnings("removal")
	private static int exitStatusOf(Main main) throws Exception
	{
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new ExitException(status);
			}
		});
		try
		{
			main.run();
			return -1;
		}
		catch (ExitException e)
		{
			return e.status;
		}
		finally
		{
			System.setSecurityManager(old);
		}
	}

	interface Main
	{
		void run() throws Exception;
	}

	static class ExitException extends SecurityException
	{
		final int status;

		ExitException(int status)
		{
			this.status = status;
		}
	}
}
