package com.adventnet.zoho.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.service.ServerTestSupport;
import com.adventnet.zoho.db.service.WebXmlFilters;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The report API servlets as the servlet container serves them, behind the filters as web.xml joins them (the licence filter aside): requests of the signed-in user Ann (1001, the sign-in stand-in's headers; user 1002 owns other workspaces), the report API on /api/<owner>/<workspace>/<table>, the view search and the store's account API. */
public class ReportAPIServletsTest
{
	private static final String OWNER = "ann@example.com";
	private static final String API = "/api/" + OWNER;
	private static Server server;
	private static String base;
	/** The database of the web app that behindLicence starts. */
	private static String webAppDbUrl;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("api.version", "1.0");
		ServerTestSupport.startDatabaseLayer();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		WebXmlFilters.addTo(context, "licence");
		context.addServlet(ZDBReportAPIServlet.class, "/api/*");
		context.addServlet(ZDBReportSearchAPIServlet.class, "/searchapi/*");
		context.addServlet(ZDBReportStoreAPIServlet.class, "/storeapi/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
		ReportAPITestSupport.stop();
	}

	static Connection db() throws Exception
	{
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
	}

	/** A stored row's id: the insert is given as SQL with ? values. */
	static long insert(String sql, Object... values) throws Exception
	{
		try (Connection con = db(); PreparedStatement st = con.prepareStatement(sql + " RETURNING ID"))
		{
			for (int i = 0; i < values.length; i++)
			{
				st.setObject(i + 1, values[i]);
			}
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A workspace of the owner with views of the given names and types (name, type pairs); its id. */
	static long workspace(long owner, Object... views) throws Exception
	{
		long now = System.currentTimeMillis();
		long dbId = insert("INSERT INTO ZDBDatabase (NAME, DESCRIPTION, OWNER_ZUID, STATUS, ISPUBLIC, CREATEDBYSERVICE, CREATEDTIME, MODTIME) VALUES (?, '', ?, 1, false, 'ZohoReports', ?, ?)", "Search " + System.nanoTime(), owner, now, now);
		for (int i = 0; i + 1 < views.length; i += 2)
		{
			insert("INSERT INTO ZDBDBObject (DISPLAYNAME, TYPE, DBID, OWNER_ZUID, MODIFIEDBY_ZUID, CREATEDTIME, LASTMODIFIEDTIME) VALUES (?, ?, ?, ?, ?, ?, ?)", views[i], views[i + 1], dbId, owner, owner, (long) i, (long) i);
		}
		return dbId;
	}

	/** The answer's status and body of a POST to the server's path with the form parameters (name, value pairs). */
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
		String workspace = "Refused " + System.nanoTime();
		String[] answer = post(API + "/" + URLEncoder.encode(workspace, "UTF-8").replace("+", "%20") + "/Orders", "ZOHO_ACTION", "IMPORT", "ZOHO_OUTPUT_FORMAT", "XML", "ZOHO_ERROR_FORMAT", "XML", "ZOHO_API_VERSION", "1.0",
				"ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		assertEquals("500", answer[0]);
		try (Connection con = db(); ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ZDBDatabase WHERE NAME = '" + workspace + "'"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** A request without ZOHO_API_VERSION is refused before its action is looked at. */
	@Test
	public void requestWithoutApiVersionIsRefused() throws Exception
	{
		String[] answer = post(API, "ZOHO_ACTION", "MYWORKSPACELIST", "ZOHO_OUTPUT_FORMAT", "JSON");
		assertEquals("400", answer[0]);
		assertEquals(answer[1], "MISSING_PARAM", new JSONObject(answer[1]).getJSONObject("data").getString("errorName"));
	}

	/** The view search of a workspace: the user's views whose names hold every keyword, newest first, with their owner's email. */
	@Test
	public void searchFindsViewsByKeywords() throws Exception
	{
		long dbId = workspace(1001, "East Sales", 0, "Sales by Region East", 2, "West Sales", 0);
		String[] answer = post("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", " Sales  East", "ZOHO_DBID", String.valueOf(dbId));
		assertEquals(answer[1], "200", answer[0]);
		JSONArray values = new JSONObject(answer[1]).getJSONObject("data").getJSONArray("values");
		assertEquals(2, values.length());
		assertEquals("Sales by Region East", values.getJSONArray(0).getString(0));
		assertEquals("AnalysisView", values.getJSONArray(0).getString(2));
		assertEquals(OWNER, values.getJSONArray(0).getString(5));
		assertEquals("East Sales", values.getJSONArray(1).getString(0));
	}

	/** The search by type keeps the views of that type; another user's workspace, or a keyword with a quote, finds nothing; an unknown search mode is an error. */
	@Test
	public void searchRules() throws Exception
	{
		long dbId = workspace(1001, "East Sales", 0, "Sales by Region East", 2);
		String[] byType = post("/searchapi", "ZOHO_SEARCH", "VIEWINDBBYTYPE", "ZOHO_FILTERBY", "Table", "ZOHO_KEYWORD", "East", "ZOHO_DBID", String.valueOf(dbId));
		JSONArray values = new JSONObject(byType[1]).getJSONObject("data").getJSONArray("values");
		assertEquals(1, values.length());
		assertEquals("Table", values.getJSONArray(0).getString(2));
		long othersDbId = workspace(1002, "East Sales", 0);
		assertEquals(0, new JSONObject(post("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", "East", "ZOHO_DBID", String.valueOf(othersDbId))[1]).getJSONObject("data").getJSONArray("values").length());
		String[] quoted = post("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", "East' OR '1'='1", "ZOHO_DBID", String.valueOf(dbId));
		assertEquals(quoted[1], 0, new JSONObject(quoted[1]).getJSONObject("data").getJSONArray("values").length());
		String[] unknown = post("/searchapi", "ZOHO_SEARCH", "EVERYWHERE", "ZOHO_KEYWORD", "East");
		assertEquals("failure", new JSONObject(unknown[1]).getString("status"));
		assertEquals("CLIENT_API_RESPONSE_FORMAT_NOT_FOLLOWED", new JSONObject(unknown[1]).getJSONObject("data").getString("errorName"));
	}

	/** The search's page starts at the 1-based ZOHO_START_INDEX; ZOHO_ORDERBY orders by the columns it names (the shared views' search too), and one that is not a plain column list is ignored. */
	@Test
	public void searchPagesAndOrders() throws Exception
	{
		String dbId = String.valueOf(workspace(1001, "A East", 0, "C East", 0, "B East", 0));
		String[] page = post("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", "East", "ZOHO_DBID", dbId, "ZOHO_ORDERBY", "DISPLAYNAME", "ZOHO_START_INDEX", "2", "ZOHO_NO_OF_RESULTS", "1");
		JSONArray values = new JSONObject(page[1]).getJSONObject("data").getJSONArray("values");
		assertEquals(1, values.length());
		assertEquals("B East", values.getJSONArray(0).getString(0));
		String[] unsafe = post("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", "East", "ZOHO_DBID", dbId, "ZOHO_ORDERBY", "DISPLAYNAME; DELETE FROM ZDBDBObject");
		assertEquals("B East", new JSONObject(unsafe[1]).getJSONObject("data").getJSONArray("values").getJSONArray(0).getString(0));
		String[] shared = post("/searchapi", "ZOHO_SEARCH", "SHAREDVIEW", "ZOHO_KEYWORD", "East", "ZOHO_DBID", dbId, "ZOHO_ORDERBY", "DISPLAYNAME DESC");
		assertEquals(shared[1], "C East", new JSONObject(shared[1]).getJSONObject("data").getJSONArray("values").getJSONArray(0).getString(0));
	}

	/** The store API answers a user about their own account only, unless the store asks as admin. */
	@Test
	public void storeApiRefusesAnotherUsersAccount() throws Exception
	{
		String[] answer = post("/storeapi", "ZOHO_ACTION", "GETUSAGE", "ZUID", "1002", "ISADMINREQUEST", "false");
		assertEquals("403", answer[0]);
		assertTrue(answer[1], answer[1].contains("NOT_AUTHORIZED"));
	}

	/** Runs the body on the whole web app (started once) behind the report API's licence question, as ReportAPITestSupport answers it; then this class's tests get their database and the licence's own answer back. */
	private static void behindLicence(Callable<Void> body) throws Exception
	{
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		Object licence = util.get(null);
		String dbUrl = System.getProperty("db.url");
		ReportAPITestSupport.start();
		webAppDbUrl = webAppDbUrl == null ? System.getProperty("db.url") : webAppDbUrl;
		System.setProperty("db.url", webAppDbUrl);
		MetaDataUtil.clearCache();
		util.set(null, new ReportAPITestSupport.EveryActionAllowed());
		try
		{
			body.call();
		}
		finally
		{
			util.set(null, licence);
			System.setProperty("db.url", dbUrl);
			MetaDataUtil.clearCache();
		}
	}

	/** The image that the administrator's POST to the web app's path answers: the answer itself, or the zip's one entry (its name first). */
	private static BufferedImage image(boolean zipped, String entry, String path, String... params) throws Exception
	{
		Field base = ReportAPITestSupport.class.getDeclaredField("base");
		base.setAccessible(true);
		StringBuilder form = new StringBuilder("ZOHO_API_VERSION=1.0");
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base.get(null) + path).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("X-ZUID", String.valueOf(ReportAPITestSupport.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", ReportAPITestSupport.admin.getPrimaryEmail());
		try (OutputStream out = con.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, con.getResponseCode());
		byte[] body = con.getInputStream().readAllBytes();
		if (!zipped)
		{
			return ImageIO.read(new ByteArrayInputStream(body));
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
		assertEquals(entry, zip.getNextEntry().getName());
		return ImageIO.read(zip);
	}

	/** A chart exported as an image, by the export servlet (the selected views' images, of the asked size, in a zip) and by the report API's EXPORT (the image itself, 500 by 400 unless asked). */
	@Test
	public void chartIsExportedAsImage() throws Exception
	{
		behindLicence(() -> {
			String ws = "Images " + System.nanoTime();
			ReportAPITestSupport.api(ReportAPITestSupport.path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
			ReportAPITestSupport.api(ReportAPITestSupport.path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
			String[] made = ReportAPITestSupport.api(ReportAPITestSupport.path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA",
					"{\"title\":\"Amount\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
			String chartId = new JSONObject(made[1]).getJSONObject("response").getJSONObject("result").get("viewid").toString();
			BufferedImage exported = image(true, "Amount.png", "/exportfiles/Amount.zip", "MULTIVIEW", "true", "SELECTOBJID", chartId, "EXPORTTYPE", "IMG", "OUTFILE", "Charts", "WHICHVIEW", "ANALYSIS", "WIDTH", "320", "HEIGHT", "200");
			assertEquals(320, exported.getWidth());
			assertEquals(200, exported.getHeight());
			BufferedImage api = image(false, null, ReportAPITestSupport.path(ws, "Amount"), "ZOHO_ACTION", "EXPORT", "ZOHO_OUTPUT_FORMAT", "IMAGE", "ZOHO_ERROR_FORMAT", "JSON");
			assertEquals(500, api.getWidth());
			assertEquals(400, api.getHeight());
			return null;
		});
	}
}
