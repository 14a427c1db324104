package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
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
import org.json.JSONObject;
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
		// The installation's encryption key (the import screen seals its file names with it); none ships.
		System.setProperty("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[32]));
		// The import's limits (the report API's share adds them to the server's app.properties).
		System.setProperty("max.allowed.lines", "500000");
		System.setProperty("localdb.sch.max.row.per.file", "100000");
		System.setProperty("slow.query.index.kill.time", "600000");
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
		return requestAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), method, path, params);
	}

	/** The same as another signed-in user. */
	static String[] requestAs(long zuid, String name, String email, String method, String path, String... params) throws Exception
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
		con.setRequestProperty("X-User-Name", name);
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

	static Connection db() throws Exception
	{
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
	}

	/** A workspace of the administrator; its id. */
	static long workspace(String name) throws Exception
	{
		long now = System.currentTimeMillis();
		try (Connection con = db(); PreparedStatement st = con.prepareStatement("INSERT INTO ZDBDatabase (NAME, DESCRIPTION, OWNER_ZUID, MODIFIEDBY_ZUID, STATUS, ISPUBLIC, CREATEDBYSERVICE, CREATEDTIME, MODTIME, ZSOID) VALUES (?, '', ?, ?, 1, false, 'ZohoReports', ?, ?, ?) RETURNING ID"))
		{
			st.setString(1, name);
			st.setLong(2, admin.getZUID());
			st.setLong(3, admin.getZUID());
			st.setLong(4, now);
			st.setLong(5, now);
			st.setLong(6, ZDBServiceOrgAPI.getIfZsoIdExist(admin.getZUID()));
			ResultSet rs = st.executeQuery();
			rs.next();
			long dbId = rs.getLong(1);
			con.createStatement().executeUpdate("INSERT INTO ZDBFolder (DBID, ISDEFAULT, FOLDERNAME, FOLDERINDEX, CREATEDBY) VALUES (" + dbId + ", true, 'Default', 1, " + admin.getZUID() + ")");
			return dbId;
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

	/** The first value of the query (? values given). */
	static Object value(String sql, Object... values) throws Exception
	{
		try (Connection con = db(); PreparedStatement st = con.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				st.setObject(i + 1, values[i]);
			}
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** The workspace list's event answers the user's workspaces as JSON (id, name, owned); a view's event without its action is refused. */
	@Test
	public void workspaceListEventAnswersTheWorkspaces() throws Exception
	{
		long dbId = workspace("Event Sales");
		String[] list = request("POST", "/ListDatabasesController.cc", "ZDBACTION", "SHOWDATABASES");
		assertEquals(list[1], "200", list[0]);
		assertTrue(list[1], list[1].contains("[\"" + dbId + "\",\"Event Sales\",1"));
		assertEquals("400", request("POST", "/ListDatabasesController.cc")[0]);
	}

	/** A workspace's data sheet page, its trashed views (none) and the fields page of a new analysis render what their controllers prepare. */
	@Test
	public void workspacePagesRender() throws Exception
	{
		long dbId = workspace("Sheet Sales");
		String[] sheet = request("GET", "/ZDBDataSheetView.cc", "DBID", String.valueOf(dbId), "IS_REDIRECTED", "true");
		assertEquals(sheet[1], "200", sheet[0]);
		assertTrue(sheet[1], sheet[1].contains("<th>LANDINGPAGE</th><td>ZDBDataSheetView</td>"));
		String[] trash = request("GET", "/ListTrashedView.cc", "DBID", String.valueOf(dbId));
		assertEquals(trash[1], "200", trash[0]);
		assertTrue(trash[1], trash[1].contains("<th>EXPLORER_TREE</th><td>{}</td>"));
		String[] fields = request("GET", "/ZRAnalysisFields.cc", "ZDBACTION", "FIELDS");
		assertEquals(fields[1], "200", fields[0]);
		assertTrue(fields[1], fields[1].contains("<th>INTEGRATIONMODE</th><td>false</td>"));
	}

	/** A trashed view that is itself the parent of a trashed chart is listed once, in its table's group, and the trash page renders. */
	@Test
	public void trashListsAViewBetweenItsTableAndItsChart() throws Exception
	{
		long dbId = workspace("Trash Sales");
		long table = (Long) value("INSERT INTO ZDBDBObject (NAME, TYPE, STATUS, DBID, OWNER_ZUID, LASTMODIFIEDTIME) VALUES ('Orders', 0, 0, ?, ?, ?) RETURNING ID", dbId, admin.getZUID(), System.currentTimeMillis());
		long view = (Long) value("INSERT INTO ZDBDBObject (NAME, TYPE, STATUS, DBID, OWNER_ZUID, LASTMODIFIEDTIME, PARENTVIEWID) VALUES ('Orders View', 1, 0, ?, ?, ?, ?) RETURNING ID", dbId, admin.getZUID(), System.currentTimeMillis(), table);
		value("INSERT INTO ZDBDBObject (NAME, TYPE, STATUS, DBID, OWNER_ZUID, LASTMODIFIEDTIME, PARENTVIEWID) VALUES ('Orders Chart', 2, 0, ?, ?, ?, ?) RETURNING ID", dbId, admin.getZUID(), System.currentTimeMillis(), view);
		String[] trash = request("GET", "/ListTrashedView.cc", "DBID", String.valueOf(dbId));
		assertEquals(trash[1], "200", trash[0]);
		assertTrue(trash[1], trash[1].matches("(?s).*<th>EXPLORER_TREE</th><td>\\{0=\\[[^\\]]*, [^\\]]*\\], 1=\\[[^\\],]*\\]\\}</td>.*"));
	}

	/** Without a workspace id the data sheet, asked to open one, redirects to the workspace's own address. */
	@Test
	public void dataSheetRedirectsToTheWorkspaceAddress() throws Exception
	{
		long dbId = workspace("Redirect Sales");
		String[] sheet = request("GET", "/ZDBDataSheetView.cc", "DBID", String.valueOf(dbId), "X", "1");
		assertEquals("302", sheet[0]);
	}

	/** The public and sample workspace pages send the user to their workspace lists. */
	@Test
	public void publicAndSamplePagesRedirect() throws Exception
	{
		assertEquals("302", request("GET", "/ZDBPublicDatabases.cc")[0]);
		assertEquals("302", request("GET", "/ZDBSampleDatabases.cc")[0]);
	}

	/** The licence pages answer as the refusal leaves them: the licence summary holds no licence; the settings and mail schedule pages, which ask the licence itself, fail. */
	@Test
	public void licencePagesAnswerAsTheRefusalLeavesThem() throws Exception
	{
		String[] summary = request("GET", "/ZROPLicenseViolation.cc", "ZDBACTION", "LICENSESUMMARY");
		assertEquals(summary[1], "200", summary[0]);
		assertTrue(summary[1], !summary[1].contains("LicenseObject"));
		assertEquals("400", request("GET", "/ZROPLicenseExpiry.cc")[0]);
		assertEquals("500", request("GET", "/ZROPSettingsNew.cc")[0]);
		assertEquals("500", request("GET", "/ZDBMailScheduleController.cc", "DBID", String.valueOf(workspace("Mail " + System.nanoTime())))[0]);
	}

	/** A table that the design view makes in a new workspace from the columns' XML: its object id and its design's time (as the design view answers it). */
	static long[] table(String workspace, String name, String columnsXml) throws Exception
	{
		return table(workspace(workspace), name, columnsXml);
	}

	/** A table that the design view makes in the workspace; as above. */
	static long[] table(long dbId, String name, String columnsXml) throws Exception
	{
		String[] made = request("POST", "/DesignViewController.cc", "DBID", String.valueOf(dbId), "DISPLAYNAME", name, "XML", "<TABLE>" + columnsXml + "</TABLE>");
		assertEquals(made[1], "200", made[0]);
		long designTime = Long.parseLong(new JSONObject(made[1]).getJSONObject("grid_param").getString("designModTime"));
		return new long[] {((Number) value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = ?", dbId, name)).longValue(), designTime};
	}

	/** The design view makes a table with its columns, then adds a column to it; the data sheet adds one too, sent without the optional ISPII. */
	@Test
	public void designViewAddsAColumn() throws Exception
	{
		long[] table = table("Design " + System.nanoTime(), "Orders", "<COLUMN FIELDNAME=\"Region\" DATATYPE=\"1\"/><COLUMN FIELDNAME=\"Amount\" DATATYPE=\"5\"/>");
		String tableName = (String) value("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = (SELECT MAX(TABLE_ID) FROM TableDetails)");
		String[] added = request("POST", "/DesignViewController.cc", "OBJID", String.valueOf(table[0]), "DDLTIME", String.valueOf(table[1]),
				"XML", "<TABLE><COLUMN ___oper=\"1\" FIELDNAME=\"Discount\" DATATYPE=\"5\"/></TABLE>");
		assertEquals(added[1], "200", added[0]);
		assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM information_schema.columns WHERE LOWER(table_name) = LOWER(?) AND LOWER(column_name) IN ('region', 'amount', 'discount')", tableName)).longValue());
		String columns = "SELECT COUNT(*) FROM information_schema.columns WHERE LOWER(table_name) = LOWER(?)";
		long before = ((Number) value(columns, tableName)).longValue();
		String[] sheetAdded = request("POST", "/ZDBDatabaseActionMI.ma", "ZDBACTION", "ADDCOLUMN", "OBJID", String.valueOf(table[0]), "DDLTIME", "-1", "COLNAME", "Note", "SUBTYPE", "1");
		assertTrue(sheetAdded[1], Integer.parseInt(sheetAdded[0]) < 400);
		assertEquals(before + 1, ((Number) value(columns, tableName)).longValue());
	}

	/** A table's data sheet page opens the table that the design view made. */
	@Test
	public void dataSheetOpensTheTable() throws Exception
	{
		long[] table = table("Sheet " + System.nanoTime(), "Sales", "<COLUMN FIELDNAME=\"region\" DATATYPE=\"1\"/>");
		long dbId = ((Number) value("SELECT DBID FROM ZDBDBObject WHERE ID = ?", table[0])).longValue();
		String[] page = request("GET", "/ZDBDataSheetView.cc", "DBID", String.valueOf(dbId), "OBJID", String.valueOf(table[0]), "IS_REDIRECTED", "true");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<th>VIEWTYPE</th><td>Table</td>"));
	}

	/** The import screen's answer when it reads pasted CSV data for a new table Sales of the workspace (its columns shown), then imports it. */
	static JSONObject importCsv(long dbId) throws Exception
	{
		String[] preview = request("GET", "/ImportDataController.cc", "ZDBACTION", "CREATETABLE", "DBID", String.valueOf(dbId), "FILETYPE", "CSV", "LOCATION", "PASTEDATA", "TABLENAME", "Sales", "ZDBFILENAME", "sales.csv", "PASTEDATA", "region,amount\nEast,10\nWest,25\n");
		assertEquals(preview[1], "200", preview[0]);
		assertTrue(preview[1], preview[1].contains("&quot;name&quot;:&quot;amount&quot;"));
		java.util.regex.Matcher file = java.util.regex.Pattern.compile("<th>FILENAME</th><td>([^<]+)</td>").matcher(preview[1]);
		assertTrue(preview[1], file.find());
		String[] imported = request("POST", "/ImportDataController.cc", "ZDBACTION", "IMPORTDATA", "DBID", String.valueOf(dbId), "TABLENAME", "Sales", "FILETYPE", "CSV",
				"LOCATION", "PASTEDATA", "ZDBFILENAME", "sales.csv", "FILENAME", file.group(1), "FIRSTROWISFIELDS", "true");
		assertEquals(imported[1], "200", imported[0]);
		return new JSONObject(imported[1]);
	}

	/** The import screen's preview of new data for an existing table reads the table's columns: it is refused to one who may not import into the table, and shown to its owner with the table's columns. */
	@Test
	public void importPreviewForATableNeedsARightToImportIntoIt() throws Exception
	{
		String objId = importCsv(workspace("Preview " + System.nanoTime())).getString("IM_OBJID");
		String[] own = requestAs(9401L, "other", "other@example.com", "GET", "/ImportDataController.cc", "ZDBACTION", "CREATETABLE", "DBNAME", "Other " + System.nanoTime(), "FILETYPE", "CSV",
				"LOCATION", "PASTEDATA", "ZDBFILENAME", "more.csv", "PASTEDATA", "region,amount\nNorth,5\n");
		java.util.regex.Matcher file = java.util.regex.Pattern.compile("<th>FILENAME</th><td>([^<]+)</td>").matcher(own[1]);
		assertTrue(own[1], file.find());
		String[] preview = requestAs(9401L, "other", "other@example.com", "POST", "/ImportDataController.cc", "ZDBACTION", "SAMPLEVIEWEXISTING", "OBJID", objId, "FILETYPE", "CSV",
				"LOCATION", "PASTEDATA", "FILENAME", file.group(1), "FIRSTROWISFIELDS", "true");
		assertEquals(preview[1], "403", preview[0]);
		String[] ownersFile = request("GET", "/ImportDataController.cc", "ZDBACTION", "CREATETABLE", "DBNAME", "Mine " + System.nanoTime(), "FILETYPE", "CSV",
				"LOCATION", "PASTEDATA", "ZDBFILENAME", "more.csv", "PASTEDATA", "region,amount\nNorth,5\n");
		file = java.util.regex.Pattern.compile("<th>FILENAME</th><td>([^<]+)</td>").matcher(ownersFile[1]);
		assertTrue(ownersFile[1], file.find());
		String[] ownersPreview = request("POST", "/ImportDataController.cc", "ZDBACTION", "SAMPLEVIEWEXISTING", "OBJID", objId, "FILETYPE", "CSV",
				"LOCATION", "PASTEDATA", "FILENAME", file.group(1), "FIRSTROWISFIELDS", "true");
		assertEquals(ownersPreview[1], "200", ownersPreview[0]);
		assertTrue(ownersPreview[1], ownersPreview[1].contains("originalColInfo"));
	}

	/** The import screen imports pasted CSV data into a new table of the workspace. */
	@Test
	public void importScreenImportsCsv() throws Exception
	{
		JSONObject imported = importCsv(workspace("Import " + System.nanoTime()));
		assertEquals("2", imported.getString("IM_SUCCESS"));
		assertEquals("Sales", value("SELECT NAME FROM ZDBDBObject WHERE ID = ?", Long.valueOf(imported.getString("IM_OBJID"))));
		String tableName = (String) value("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = (SELECT MAX(TABLE_ID) FROM TableDetails)");
		assertEquals(35L, ((Number) value("SELECT SUM(amount) FROM " + tableName)).longValue());
	}

	/** A table's grid gives its rows, and so does the report action that the filters forward a report to; the workspace's object list shows the table. */
	@Test
	public void gridAndObjectListShowTheTable() throws Exception
	{
		long dbId = workspace("Grid " + System.nanoTime());
		String objId = importCsv(dbId).getString("IM_OBJID");
		String grid = request("POST", "/ZDBTableDataAction.ma", "ZDBACTION", "DATAVIEW", "OBJID", objId)[1];
		assertEquals(grid, "[[[\"1\",\"1\"],[\"East\"],[\"10\",\"10\"]],[[\"2\",\"2\"],[\"West\"],[\"25\",\"25\"]]]", new JSONObject(grid).getJSONArray("data").toString());
		assertEquals(grid, request("POST", "/ZDBReportAction.ma", "ZDBACTION", "SHOWREPORT", "OBJID", objId)[1]);
		String[] list = request("GET", "/ZDBListObjectsForDB.cc", "DBID", String.valueOf(dbId), "RELATED", "Folder", "NAVIGTYPE", "Folder");
		assertEquals(list[1], "200", list[0]);
		assertTrue(list[1], list[1].contains("<td>" + objId + "</td><td>Sales</td>"));
	}

	/** The data sheet adds a row named by the columns as its grid heads them, and answers the grid with it. */
	@Test
	public void dataSheetAddsARow() throws Exception
	{
		long[] table = table("Rows " + System.nanoTime(), "Sales", "<COLUMN FIELDNAME=\"region\" DATATYPE=\"1\"/><COLUMN FIELDNAME=\"amount\" DATATYPE=\"5\"/>");
		String[] grid = request("POST", "/DataViewController.cc", "OBJID", String.valueOf(table[0]), "DDLTIME", String.valueOf(table[1]),
				"XML", "<DATA><row op=\"A\"><cell cn=\"&quot;region&quot;\">North</cell><cell cn=\"&quot;amount&quot;\">5</cell></row></DATA>");
		assertEquals(grid[1], "200", grid[0]);
		org.json.JSONArray row = new JSONObject(grid[1]).getJSONArray("data").getJSONArray(0);
		assertEquals(grid[1], "North", row.getJSONArray(1).getString(0));
		assertEquals(grid[1], "5", row.getJSONArray(2).getString(0));
	}

	/** A new workspace is made with the plan stored for the user (the test's answer to the licence's plan question). */
	@Test
	public void workspaceIsCreated() throws Exception
	{
		String name = "Created " + System.nanoTime();
		String[] made = request("POST", "/ZDBDatabaseActionMI.ma", "ZDBACTION", "CREATEDBFROMSCRATCH", "DBNAME", name, "DESCRIPTION", "made");
		assertEquals(made[1], "200", made[0]);
		assertEquals("made", value("SELECT DESCRIPTION FROM ZDBDatabase WHERE NAME = ?", name));
	}

	/** The pricing page shows the user's plan; the integrations whose connectors this program doesn't hold are not offered. */
	@Test
	public void pricingPageShowsThePlan() throws Exception
	{
		String[] page = request("GET", "/ZDBPricing.cc", "ZDBACTION", "USERPLANDETAILS");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<th>ISZENDESKINTEGALLOWED</th><td>false</td>"));
		assertTrue(page[1], page[1].contains("<th>USERPLANNAME</th><td>"));
	}

	/** The user list's index takes a name with an apostrophe. */
	@Test
	public void manageUsersIndexTakesAnApostrophe() throws Exception
	{
		String[] page = request("GET", "/ZDBPricing.cc", "ZDBACTION", "MANAGEUSERS", "PATTERN", "O'", "MODE", "user_index");
		assertEquals(page[1], "200", page[0]);
	}

	/** The administrator's raw HTTP request to the server under the host name given (a page of a custom domain); the whole answer. */
	static String requestTo(String host, String path, String multipartBody) throws Exception
	{
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", Integer.parseInt(base.substring(base.lastIndexOf(':') + 1))))
		{
			byte[] body = multipartBody == null ? new byte[0] : multipartBody.getBytes(StandardCharsets.UTF_8);
			String head = (multipartBody == null ? "GET " : "POST ") + path + " HTTP/1.0\r\nHost: " + host + "\r\nX-ZUID: " + admin.getZUID() + "\r\nX-User-Name: admin\r\nX-User-Email: "
					+ admin.getPrimaryEmail() + (multipartBody == null ? "" : "\r\nContent-Type: multipart/form-data; boundary=part\r\nContent-Length: " + body.length) + "\r\n\r\n";
			socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().write(body);
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A custom domain made as its request form makes it (with a logo; the team's mail about it fails here, no mail server) is loaded by
	 * the domain fetch, its properties are answered by the domain action, and its IP configuration page lists the addresses allowed to the user (none yet).
	 */
	@Test
	public void customDomainHasItsIPConfigPage() throws Exception
	{
		try (Connection con = db())
		{
			con.createStatement().executeUpdate("INSERT INTO ZDBUserProps (USER_ZUID, PROPNAME, PROPVALUE) VALUES (" + admin.getZUID() + ", 'ENABLE_WL_FORM', 'true')");
		}
		String form = "";
		for (String[] field : new String[][] {{"ZDBACTION", "ADDANDUPDATEDM"}, {"DMNAME", "reports.example.com"}, {"DMTYPE", "0"}})
		{
			form += "--part\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n";
		}
		requestTo("127.0.0.1", "/ZRDomainActionController.cc", form + "--part\r\nContent-Disposition: form-data; name=\"LOGO\"; filename=\"logo.png\"\r\n\r\nPNG\r\n--part--\r\n");
		new com.adventnet.zoho.db.domain.ZDBFetchDMInfo("FetchingDomains").run();
		String page = requestTo("reports.example.com", "/ZDBIPConfigController.cc", null);
		assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("<th>ZDBIPCONFIG</th><td>[]</td>"));
		String props = request("POST", "/ZDBDomainAction.ma", "ZDBACTION", "FETCHDMPROPS", "DMNAME", "reports.example.com")[1];
		assertTrue(props, props.contains("reports.example.com") && !props.contains("Domain is not found"));
		for (File logo : new File(com.adventnet.zoho.db.dfs.DFSConstants.DFSDIR).listFiles((dir, name) -> name.startsWith("logologo")))
		{
			logo.delete();
		}
	}

	/** The payments console refreshes the user's resource counts and answers them (seven numbers, in the order its page reads them). */
	@Test
	public void paymentsConsoleRefreshesTheCounts() throws Exception
	{
		String[] answer = request("POST", "/PaymentsAdminAction.ma", "ZDBACTION", "REFRESHRESOURCECOUNT", "ZUID", String.valueOf(admin.getZUID()));
		assertTrue(answer[1], answer[1].trim().matches("\\d+(,\\d+){6}"));
	}

	/** A new analysis view's page carries its configuration built from its table; the API log page shows the plan's daily API units. */
	@Test
	public void analysisAndApiLogPagesRender() throws Exception
	{
		long[] table = table("Analysis " + System.nanoTime(), "Sales", "<COLUMN FIELDNAME=\"region\" DATATYPE=\"1\"/>");
		String[] analysis = request("GET", "/AnalysisViewController.cc", "PARENTVIEWID", String.valueOf(table[0]), "OBJTYPE", "2");
		assertEquals(analysis[1], "200", analysis[0]);
		assertTrue(analysis[1], analysis[1].contains("parentViewId=&#39;" + table[0] + "&#39;"));
		String[] logs = request("GET", "/ZDBPricingAPILogs.cc", "ZDBACTION", "APILOGS");
		assertEquals(logs[1], "200", logs[0]);
		assertTrue(logs[1], logs[1].contains("<th>ALLOWEDAPIUNITS</th><td>10,000</td>"));
	}

	/** The views that open one object refuse a request that names none. */
	@Test
	public void viewsOfAnObjectRefuseARequestWithoutIt() throws Exception
	{
		for (String view : new String[] {"/ZDBSlideshow.cc", "/EmbedCodeController.cc", "/ZDBPublicPermissionsController.cc", "/ZDBListObjectsForDB.cc"})
		{
			assertEquals(view, "400", request("GET", view)[0]);
		}
	}

	/** The table info (an administration action that the workspace's owner may run) lists the imported table's rows; find and replace changes the cells that match in full. */
	@Test
	public void tableInfoAndFindAndReplaceWorkOnTheRows() throws Exception
	{
		String objId = importCsv(workspace("Info " + System.nanoTime())).getString("IM_OBJID");
		String tableName = (String) value("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = (SELECT MAX(TABLE_ID) FROM TableDetails)");
		String[] info = request("POST", "/ZDBAdminActionMI.ma", "ZDBACTION", "GETTABLEINFO", "OBJID", objId);
		assertEquals(info[1], "200", info[0]);
		assertTrue(info[1], info[1].contains("rowcount=2\nrow.1=East,10"));
		request("POST", "/ZDBFindAndReplaceAction.ma", "ZDBACTION", "FINDANDREPLACE", "OBJID", objId, "COLID", columnIds(objId).get("region"), "FINDVAL", "East", "REPLACEVAL", "North", "MATCHENTIRE", "true");
		assertEquals(10L, ((Number) value("SELECT SUM(amount) FROM " + tableName + " WHERE region = 'North'")).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM " + tableName + " WHERE region = 'East'")).longValue());
	}

	/** Find and replace with no find value fills the empty cells of a boolean column with the replacement. */
	@Test
	public void findAndReplaceFillsEmptyBooleanCells() throws Exception
	{
		long[] table = table("Flags " + System.nanoTime(), "Orders", "<COLUMN FIELDNAME=\"region\" DATATYPE=\"1\"/><COLUMN FIELDNAME=\"paid\" DATATYPE=\"11\"/>");
		String tableName = (String) value("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = (SELECT MAX(TABLE_ID) FROM TableDetails)");
		try (Connection con = db())
		{
			con.createStatement().executeUpdate("INSERT INTO " + tableName + " (region) VALUES ('East')");
		}
		String objId = String.valueOf(table[0]);
		String[] replaced = request("POST", "/ZDBFindAndReplaceAction.ma", "ZDBACTION", "FINDANDREPLACE", "OBJID", objId, "COLID", columnIds(objId).get("paid"), "REPLACEVAL", "true", "MATCHENTIRE", "true");
		assertEquals(replaced[1], "200", replaced[0]);
		assertEquals(Boolean.TRUE, value("SELECT paid FROM " + tableName + " WHERE region = 'East'"));
	}

	/** Once the user's logo settings are saved, the pages that read the user's domain still render (its logo link and option as stored). */
	@Test
	public void pagesRenderWithSavedLogoSettings() throws Exception
	{
		String[] saved = request("POST", "/ZDBPricing.cc", "ZDBACTION", "UPDATEREBRANDSETTINGS", "LOGOURL", "https://example.com", "POWEREDBYOPTION", "1");
		assertEquals(saved[1], "200", saved[0]);
		com.adventnet.zoho.payments.ZDBPaymentCache.setPlanConfigModified(admin.getZUID());
		assertEquals("302", request("POST", "/ZDBCustomDomainLogin.ma", "ZDBACTION", "signout")[0]);
		assertEquals("200", request("GET", "/ZDBHome.cc")[0]);
	}

	/** A dashboard saved by its design editor in a workspace with a table, with a text item, opens with that item in its layout. */
	@Test
	public void dashboardIsSavedAndOpened() throws Exception
	{
		long dbId = workspace("Board " + System.nanoTime());
		importCsv(dbId);
		String[] saved = request("POST", "/ZDBDashboardDesignEditor.cc", "ZDBACTION", "SAVE", "DBID", String.valueOf(dbId), "DISPLAYNAME", "Overview",
				"XML", "<ZDBDashboard NEW_DASHBOARD=\"true\" viewConf=\"true\"><zadata><dbobj/></zadata><layout>{\"t1\":{\"type\":\"HTML\",\"content\":\"Quarterly notes\",\"x\":0,\"y\":0,\"width\":4,\"height\":2}}</layout></ZDBDashboard>");
		assertEquals(saved[1], "200", saved[0]);
		Object dashboard = value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = 'Overview'", dbId);
		String[] page = request("GET", "/ZDBDashboardDesignEditor.cc", "OBJID", String.valueOf(dashboard));
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("Quarterly notes"));
	}

	/** A dashboard with a report whose filter settings are left as they are is saved with the report in its layout. */
	@Test
	public void dashboardWithAReportIsSaved() throws Exception
	{
		long dbId = workspace("Board " + System.nanoTime());
		String objId = importCsv(dbId).getString("IM_OBJID");
		String[] saved = request("POST", "/ZDBDashboardDesignEditor.cc", "ZDBACTION", "SAVE", "DBID", String.valueOf(dbId), "DISPLAYNAME", "Sales board",
				"XML", "<ZDBDashboard NEW_DASHBOARD=\"true\" viewConf=\"true\"><zadata><dbobj/></zadata><layout>{\"v1\":{\"type\":\"VIEW\",\"viewId\":\"" + objId + "\",\"configId\":\"v1\",\"x\":0,\"y\":0,\"width\":4,\"height\":2}}</layout></ZDBDashboard>");
		assertEquals(saved[1], "200", saved[0]);
		assertEquals(Long.valueOf(objId), value("SELECT l.VIEWID FROM ZRDashboardLayout l JOIN ZDBDBObject o ON o.ID = l.DASHBOARDID WHERE o.DBID = ? AND o.NAME = 'Sales board'", dbId));
	}

	/** The recent items list the table just opened; the widget page offers the table's columns; the import's settings are those of the import and its edit screen shows the columns; the workspace's table list names the table as stored. */
	@Test
	public void recentItemsWidgetFieldsAndImportSettings() throws Exception
	{
		long dbId = workspace("Recent " + System.nanoTime());
		String objId = importCsv(dbId).getString("IM_OBJID");
		request("POST", "/ZDBTableDataAction.ma", "ZDBACTION", "DATAVIEW", "OBJID", objId);
		String[] recent = request("GET", "/ListRecentItemsController.cc");
		assertTrue(recent[1], recent[1].contains("<td>" + objId + "</td><td>" + dbId + "</td><td>Table</td><td>Sales</td>"));
		String[] widget = request("GET", "/WidgetController.cc", "DBID", String.valueOf(dbId), "PARENTVIEWID", objId);
		assertEquals(widget[1], "200", widget[0]);
		assertTrue(widget[1], widget[1].contains("region"));
		JSONObject settings = new JSONObject(request("POST", "/ImportAction.ma", "ZDBACTION", "IMPORTSETTINGS", "OBJID", objId)[1]);
		assertEquals("CSV", settings.getString("FILETYPE"));
		assertEquals("PASTEDATA", settings.getString("FILELOCATION"));
		String edit = request("POST", "/ZRCloudDBAction.ma", "ZDBACTION", "SHOWMODEDIT", "DBID", String.valueOf(dbId), "OBJID", objId)[1];
		assertTrue(edit, new JSONObject(edit).getJSONObject("GRIDOBJ").getJSONArray("colHead").toString().contains("\"region\""));
		String tables = request("POST", "/RDBAction.ma", "ZDBACTION", "GETRDBTABLELIST", "DBID", String.valueOf(dbId))[1];
		assertEquals(tables, "Sales", new org.json.JSONArray(tables).getJSONObject(0).getString("DISPLAYNAME"));
		assertEquals(tables, value("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_ID = (SELECT MAX(TABLE_ID) FROM TableDetails)"), new org.json.JSONArray(tables).getJSONObject(0).getString("TABLENAME"));
	}

	/** A server administrator's backup of a workspace is a zip holding each table as CSV and the workspace's data dictionary. */
	@Test
	public void workspaceBackupHoldsItsTables() throws Exception
	{
		long dbId = workspace("Backup " + System.nanoTime());
		importCsv(dbId);
		System.setProperty("zdb.admin.users", admin.getPrimaryEmail());
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(base + "/ExportAction.ma?ZDBACTION=BACKUPDB&DBID=" + dbId).openConnection();
			con.setRequestProperty("X-ZUID", String.valueOf(admin.getZUID()));
			con.setRequestProperty("X-User-Name", "admin");
			con.setRequestProperty("X-User-Email", admin.getPrimaryEmail());
			java.util.List<String> entries = new java.util.ArrayList<>();
			try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(con.getInputStream()))
			{
				for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;)
				{
					entries.add(entry.getName() + (entry.getName().endsWith(".csv") ? ":" + new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("West") : ""));
				}
			}
			assertEquals(java.util.Arrays.asList("Sales.csv:true", "___ZDBDATADICTIONARY.xml"), entries);
		}
		finally
		{
			System.clearProperty("zdb.admin.users");
		}
	}

	/** On a plan with slideshows, a slideshow made of a workspace's table (through the client API) is shown by its page to the holder of its key; a wrong key is refused. */
	@Test
	public void slideshowShowsItsViews() throws Exception
	{
		long dbId = workspace("Slides " + System.nanoTime());
		String objId = importCsv(dbId).getString("IM_OBJID");
		com.adventnet.zoho.db.api.ReportAPITestSupport.freePlan(admin.getZUID());
		try (Connection con = db())
		{
			con.createStatement().executeUpdate("UPDATE ZDBUserPlan SET SLIDESHOW = true, LASTCONFIGMODTIME = " + System.currentTimeMillis() + " WHERE USER_ZUID = " + admin.getZUID());
		}
		com.adventnet.zoho.payments.ZDBPaymentCache.setPlanConfigModified(admin.getZUID());
		String[] added = request("POST", "/clientapi/db/" + dbId + "/ADDSLIDESHOW", "DBID", String.valueOf(dbId), "SLIDENAME", "Tour", "PRIVATELINK", "false", "VIEWIDS", objId);
		java.util.regex.Matcher slide = java.util.regex.Pattern.compile("\\[\"(\\d+)\",\"Tour\",false,\"([^\"]+)\"").matcher(added[1]);
		assertTrue(added[1], slide.find());
		String[] page = request("GET", "/ZDBSlideshow.cc", "SLIDEID", slide.group(1), "SLIDEKEY", slide.group(2));
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("Sales"));
		assertNotEquals("200", request("GET", "/ZDBSlideshow.cc", "SLIDEID", slide.group(1), "SLIDEKEY", "wrong")[0]);
	}

	/** The column ids of the table's grid by the columns' names. */
	static java.util.Map<String, String> columnIds(String objId) throws Exception
	{
		java.util.Map<String, String> ids = new java.util.HashMap<>();
		for (Object head : new JSONObject(request("POST", "/ZDBTableDataAction.ma", "ZDBACTION", "DATAVIEW", "OBJID", objId)[1]).getJSONArray("colHead"))
		{
			ids.put(((org.json.JSONArray) head).getString(2), ((org.json.JSONArray) head).getString(0));
		}
		return ids;
	}

	/** A chart saved from the analysis XML that the chart screen posts is stored; the chart view reads it back with its data, and the analysis screen opens it with its columns. */
	@Test
	public void chartIsSavedFromItsAnalysisXmlAndRead() throws Exception
	{
		long dbId = workspace("Chart " + System.nanoTime());
		String objId = importCsv(dbId).getString("IM_OBJID");
		java.util.Map<String, String> cols = columnIds(objId);
		String xml = "<zadata><dbobj dispname=\"Amount by Region\" type=\"AnalysisView\"><zaav gt=\"BAR\" sgt=\"DEF\" lp=\"AUTO\" lf=\"false\" ltm=\"false\" jt=\"1\" cinfo=\"true\">"
				+ "<zavci cid=\"1\" inst=\"1\" cno=\"" + cols.get("region") + "\" po=\"" + objId + "\" op=\"GROUPBY\" dt=\"DIMENSIONAL\" aot=\"CATEGORICAL\" vt=\"XAXIS\" sva=\"0\"/>"
				+ "<zavci cid=\"2\" inst=\"2\" cno=\"" + cols.get("amount") + "\" po=\"" + objId + "\" op=\"SUM\" dt=\"MEASURE\" aot=\"NUMBER\" vt=\"YAXIS\" sva=\"0\"/></zaav></dbobj></zadata>";
		String[] saved = request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "PARENTVIEWID", objId, "OBJTYPE", "AnalysisView", "XML", xml);
		assertEquals(saved[1], "200", saved[0]);
		Object chartId = value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = 'Amount by Region'", dbId);
		String[] chart = request("POST", "/ChartViewController.cc", "ZDBACTION", "CHART", "OBJID", String.valueOf(chartId));
		assertEquals(chart[1], "200", chart[0]);
		assertTrue(chart[1], new JSONObject(chart[1]).getJSONObject("seriesdata").toString().contains("[[\"East\",10],[\"West\",25]]"));
		String[] opened = request("GET", "/AnalysisViewController.cc", "OBJID", String.valueOf(chartId));
		assertEquals(opened[1], "200", opened[0]);
		assertTrue(opened[1], opened[1].contains("DISPLAY_NAME=&quot;amount&quot; OPERATION=&quot;SUM&quot;"));
	}

	/**
	 * The geocoding screen of a workspace's administrator: a state column's hierarchy (its country column) and a custom place are saved; the hierarchy is read back
	 * with the country column's name and table, and the chart that the screen sends (its state column placed as states) lists the places that can't be placed.
	 */
	@Test
	public void geocodingScreenListsUnknownPlaces() throws Exception
	{
		long dbId = workspace("Geo " + System.nanoTime());
		try (Connection con = db())
		{
			con.createStatement().executeUpdate("INSERT INTO ZDBDBAdminMembers (DBID, EMAILID, ZUID) VALUES (" + dbId + ", '" + admin.getPrimaryEmail() + "', " + admin.getZUID() + ")");
		}
		long[] table = table(dbId, "Places", "<COLUMN FIELDNAME=\"state\" DATATYPE=\"1\"/><COLUMN FIELDNAME=\"country\" DATATYPE=\"1\"/><COLUMN FIELDNAME=\"amount\" DATATYPE=\"5\"/>");
		String objId = String.valueOf(table[0]), rows = "";
		for (String state : new String[] {"Kerala", "Atlantis", "East"})
		{
			rows += "<row op=\"A\"><cell cn=\"&quot;state&quot;\">" + state + "</cell><cell cn=\"&quot;amount&quot;\">5</cell></row>";
		}
		request("POST", "/DataViewController.cc", "OBJID", objId, "DDLTIME", String.valueOf(table[1]), "XML", "<DATA>" + rows + "</DATA>");
		java.util.Map<String, String> cols = columnIds(objId);
		String[] saved = request("POST", "/ZRCustomGeocodingAction.ma", "ZDBACTION", "UPDATECUSTOMGEODET", "PARENTVIEWID", objId, "COLID", cols.get("state"), "GEOROLE", "2",
				"HRCHYDET", "{\"1\":{\"COLUMNID\":\"" + cols.get("country") + "\",\"PARENTOBJID\":\"" + objId + "\"}}", "CUSTOMLOC", "{\"Kerala\":[10.8,76.2]}");
		assertEquals(saved[1], "200", saved[0]);
		JSONObject country = new JSONObject(request("POST", "/ZRCustomGeocodingAction.ma", "ZDBACTION", "FETCHGEOHRCHYDET", "PARENTVIEWID", objId, "COLID", cols.get("state"))[1]).getJSONObject("GEOHRCHYDET").getJSONObject("1");
		assertEquals("country", country.getString("COLDISP_NAME"));
		assertEquals(objId, country.getString("PARENTOBJID"));
		String xml = "<zadata><dbobj dispname=\"Map\" type=\"AnalysisView\"><zaav gt=\"BEST\" sgt=\"DEF\" lp=\"AUTO\" lf=\"false\" ltm=\"false\" jt=\"1\" cinfo=\"true\">"
				+ "<zavci cid=\"1\" inst=\"1\" cno=\"" + cols.get("state") + "\" po=\"" + objId + "\" op=\"GEO\" grl=\"2\" dt=\"DIMENSIONAL\" aot=\"CATEGORICAL\" vt=\"XAXIS\" sva=\"0\"/>"
				+ "<zavci cid=\"2\" inst=\"2\" cno=\"" + cols.get("amount") + "\" po=\"" + objId + "\" op=\"SUM\" dt=\"MEASURE\" aot=\"NUMBER\" vt=\"YAXIS\" sva=\"0\"/></zaav></dbobj></zadata>";
		String[] unknown = request("POST", "/ZRCustomGeocodingAction.ma", "ZDBACTION", "FETCHUNKNOWNDATA", "PARENTVIEWID", objId, "COLID", cols.get("state"), "XMLBODY", xml);
		assertEquals(unknown[1], "200", unknown[0]);
		assertEquals(unknown[1], "[\"East\",\"Atlantis\"]", new JSONObject(unknown[1]).getJSONObject("UNKNOWNLOCDET").getJSONArray("UNKNOWNLOCS").toString());
	}

	/** The geocoding screen opened from the table itself (OBJID the table) maps the table's geo column (sub type GEO, placed as states) and lists the places that can't be placed. */
	@Test
	public void geocodingFromTheTableFindsItsGeoColumn() throws Exception
	{
		long[] table = table("Geo table " + System.nanoTime(), "Spots", "<COLUMN FIELDNAME=\"state\" DATATYPE=\"13\"/><COLUMN FIELDNAME=\"amount\" DATATYPE=\"5\"/>");
		String objId = String.valueOf(table[0]), stateId = columnIds(objId).get("state");
		try (Connection con = db())
		{
			con.createStatement().executeUpdate("UPDATE ZDBColumn SET GEOROLE = 2 WHERE ID = " + stateId);
		}
		request("POST", "/DataViewController.cc", "OBJID", objId, "DDLTIME", String.valueOf(table[1]), "XML", "<DATA><row op=\"A\"><cell cn=\"&quot;state&quot;\">Atlantis</cell><cell cn=\"&quot;amount&quot;\">5</cell></row></DATA>");
		String[] unknown = request("POST", "/ZRCustomGeocodingAction.ma", "ZDBACTION", "FETCHUNKNOWNDATA", "PARENTVIEWID", objId, "COLID", stateId, "OBJID", objId);
		assertEquals(unknown[1], "200", unknown[0]);
		assertEquals(unknown[1], "[\"Atlantis\"]", new JSONObject(unknown[1]).getJSONObject("UNKNOWNLOCDET").getJSONArray("UNKNOWNLOCS").toString());
	}
}
