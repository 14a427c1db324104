package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.admin;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.apiAs;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report API's workspace actions: a workspace made, found, renamed, marked as favourite, given folders and deleted, as its owner and as another user. */
public class ReportAPIWorkspaceTest
{
	private static final long BOB = 9801;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ReportAPITestSupport.freePlan(BOB);
		// The key the copy keys are made under (a setting that doesn't ship).
		System.setProperty("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[32]));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	private static JSONObject result(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("response").getJSONObject("result");
	}

	private static String[] asBob(String path, String action, String... params) throws Exception
	{
		return apiAs(BOB, "Bob", "bob@example.com", path, action, params);
	}

	/** The error code of a JSON error answer. */
	private static int code(String[] answer)
	{
		JSONObject body = new JSONObject(answer[1]);
		return body.has("code") ? body.getInt("code") : body.getJSONObject("response").getJSONObject("error").getInt("code");
	}

	@Test
	public void workspaceLifecycle() throws Exception
	{
		String ws = "Finance " + System.nanoTime();
		long dbId = result(api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws, "ZOHO_DATABASE_DESC", "Books")).getLong("dbid");
		assertEquals(List.of(List.of(ws, "Books", String.valueOf(admin.getZUID()), "1")), rows("SELECT NAME, DESCRIPTION, OWNER_ZUID, STATUS FROM ZDBDatabase WHERE ID = " + dbId));
		assertTrue(result(api(path(null, null), "ISDBEXIST", "ZOHO_DB_NAME", ws)).getBoolean("isdbexist"));
		assertEquals(dbId, result(api(path(null, null), "GETDATABASEID", "ZOHO_DATABASE_NAME", ws)).getLong("dbid"));
		assertEquals(ws, result(api(path(null, null), "GETDATABASENAME", "DBID", String.valueOf(dbId))).getString("dbname"));

		String renamed = ws + " renamed";
		result(api(path(ws, null), "RENAMEDB", "DBID", String.valueOf(dbId), "DBNAME", renamed));
		assertEquals(renamed, rows("SELECT NAME FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0));

		assertTrue(result(api(path(renamed, null), "MARKWSASFAVOURITE", "DBID", String.valueOf(dbId))).getBoolean("isfavourite"));
		assertTrue(result(api(path(null, null), "GETWSFAVOURITES")).getJSONArray("favourites").toList().contains(String.valueOf(dbId)));
		result(api(path(renamed, null), "UNMARKWSASFAVOURITE", "DBID", String.valueOf(dbId)));
		assertTrue(!result(api(path(null, null), "GETWSFAVOURITES")).getJSONArray("favourites").toList().contains(String.valueOf(dbId)));

		String[] folder = api(path(renamed, null), "CREATEFOLDER", "DBID", String.valueOf(dbId), "FOLDERNAME", "Reports");
		assertEquals(folder[1], "200", folder[0]);
		String folderId = folder[1].replaceAll("(?s).*<folderid>(\\d+)</folderid>.*", "$1");
		assertEquals("Reports", rows("SELECT FOLDERNAME FROM ZDBFolder WHERE FOLDERID = " + folderId).get(0).get(0));
		assertEquals("200", api(path(renamed, null), "RENAMEFOLDER", "DBID", String.valueOf(dbId), "FOLDERID", folderId, "FOLDERNAME", "Charts")[0]);
		assertTrue(api(path(renamed, null), "FOLDERLIST")[1].contains("\"folderName\":\"Charts\""));
		assertEquals("200", api(path(renamed, null), "DELETEFOLDER", "DBID", String.valueOf(dbId), "FOLDERID", folderId)[0]);
		assertEquals("0", rows("SELECT FOLDERSTATUS FROM ZDBFolder WHERE FOLDERID = " + folderId).get(0).get(0));
		assertTrue(!api(path(renamed, null), "FOLDERLIST")[1].contains("\"folderName\":\"Charts\""));

		result(api(path(renamed, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", renamed));
		assertTrue(!result(api(path(null, null), "ISDBEXIST", "ZOHO_DB_NAME", renamed)).getBoolean("isdbexist"));

		// an integration's workspace: CREATEDB answers its id, stored as made by the service that created it
		String integ = api(path(null, null), "CREATEDB", "DBNAME", ws)[1].replaceAll("(?s).*<dbid>(\\d+)</dbid>.*", "$1");
		assertEquals(List.of(List.of(ws, "zdbintegcreator")), rows("SELECT NAME, CREATEDBYSERVICE FROM ZDBDatabase WHERE ID = " + integ));
		result(api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws));
	}

	/** A missing parameter (a workspace's, a dashboard's name), a workspace that doesn't exist and another user's request are refused, and nothing is stored. */
	@Test
	public void workspaceRules() throws Exception
	{
		String[] missing = api(path(null, null), "CREATEBLANKDB");
		assertEquals("400", missing[0]);
		assertEquals(7014, code(missing));
		String[] unknown = api(path(null, null), "GETDATABASEID", "ZOHO_DATABASE_NAME", "No such workspace");
		assertEquals("404", unknown[0]);
		assertEquals(8107, code(unknown));

		String ws = "Private " + System.nanoTime();
		long dbId = result(api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws)).getLong("dbid");
		String[] intruder = asBob(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Bob's " + ws);
		assertEquals(intruder[1], "403", intruder[0]);
		assertEquals(0, rows("SELECT ID FROM ZDBDatabase WHERE NAME = 'Bob''s " + ws + "'").size());
		assertEquals("403", asBob(path(null, null), "GETDATABASENAME", "DBID", String.valueOf(dbId))[0]);
		assertTrue(Integer.parseInt(asBob(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws)[0]) >= 400);
		assertEquals("1", rows("SELECT STATUS FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0));
		assertEquals(7014, code(api(path(ws, null), "CREATEDASHBOARD"))); // no dashboard name
	}

	/** A workspace's copy key is given to its owner; a copy asked with another key is refused and makes no workspace. */
	@Test
	public void copyKeyGuardsTheCopy() throws Exception
	{
		String ws = "Template " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String key = result(api(path(ws, null), "GETCOPYDBKEY")).getString("copydbkey");
		assertTrue(key, key.matches("[0-9a-f]{16,}"));
		assertEquals(key, result(api(path(ws, null), "GETCOPYDBKEY")).getString("copydbkey"));
		String[] refused = api(path(ws, null), "COPYDATABASE", "ZOHO_DATABASE_NAME", "Copy of " + ws, "ZOHO_COPY_DB_KEY", (key.startsWith("0") ? "1" : "0") + key.substring(1));
		assertEquals("403", refused[0]);
		assertEquals(8122, code(refused));
		assertEquals(0, rows("SELECT ID FROM ZDBDatabase WHERE NAME = 'Copy of " + ws + "'").size());
	}

	/** A workspace with a table, its rows and a chart copied under its copy key: the copy's own table, columns, rows and chart, its table exported. */
	@Test
	public void workspaceIsCopied() throws Exception
	{
		String ws = "Source " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String[] imported = api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n");
		assertEquals(imported[1], "200", imported[0]);
		String chart = "{\"title\":\"By Region\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}";
		assertEquals("200", api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart)[0]);
		String key = result(api(path(ws, null), "GETCOPYDBKEY")).getString("copydbkey");
		String copy = "Copy of " + ws;
		String[] copied = api(path(ws, null), "COPYDATABASE", "ZOHO_DATABASE_NAME", copy, "ZOHO_COPY_DB_KEY", key, "ZOHO_COPY_WITHDATA", "true");
		assertEquals(copied[1], "200", copied[0]);
		String objects = "SELECT o.NAME, o.TYPE, t.TABLE_NAME FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID LEFT JOIN ZDBTable z ON z.OBJID = o.ID LEFT JOIN TableDetails t ON t.TABLE_ID = z.ID WHERE d.NAME = '%s' ORDER BY o.ID";
		List<List<String>> source = rows(String.format(objects, ws)), copies = rows(String.format(objects, copy));
		assertEquals(List.of("Orders", "By Region"), List.of(copies.get(0).get(0), copies.get(1).get(0)));
		String table = copies.get(0).get(2);
		assertTrue(table, !table.equals(source.get(0).get(2)));
		assertEquals(List.of(List.of("East", "10"), List.of("West", "20")), rows("SELECT \"Region\", \"Amount\" FROM " + table + " ORDER BY 2"));
		assertEquals(List.of(List.of(table, "GROUPBY"), List.of(table, "SUM")), rows("SELECT t.TABLE_NAME, c.OPERATION FROM ZAViewColInst c JOIN ColumnDetails cd ON cd.COLUMN_ID = c.COLUMN_ID JOIN TableDetails t ON t.TABLE_ID = cd.TABLE_ID"
				+ " JOIN ZDBDBObject o ON o.ID = c.VIEWID JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + copy + "' ORDER BY c.SEQUENCE"));
		String[] csv = api(path(copy, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV");
		assertTrue(csv[1], csv[1].replace("\r", "").contains("East,10\nWest,20"));

		// the plan counts workspaces: these go again
		result(api(path(copy, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", copy));
		result(api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws));
	}

	/** A member's workspace taken over by the administrator under its copy key: the copy is the administrator's, the member's is deleted; a wrong key is refused. */
	@Test
	public void adminTakesOverWorkspace() throws Exception
	{
		String ws = "Handover " + System.nanoTime(), bobs = "/api/bob%40example.com/" + ws.replace(" ", "%20");
		long dbId = result(asBob("/api/bob%40example.com", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws)).getLong("dbid");
		String key = result(asBob(bobs, "GETCOPYDBKEY")).getString("copydbkey");
		assertEquals(8119, code(api(bobs, "ADMINTAKEOVER", "ZOHO_COPY_DB_KEY", key + "0")));
		String[] taken = api(bobs, "ADMINTAKEOVER", "ZOHO_COPY_DB_KEY", key);
		assertEquals(taken[1], "200", taken[0]);
		assertEquals(List.of(List.of(String.valueOf(admin.getZUID()), "1")), rows("SELECT OWNER_ZUID, STATUS FROM ZDBDatabase WHERE ID <> " + dbId + " AND NAME = '" + ws + "'"));
		assertEquals("0", rows("SELECT STATUS FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0));
		result(api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws)); // the plan counts workspaces
	}

	/** A workspace over a table of another PostgreSQL database (here the server's own): the table comes with its columns, and its connection is updated; a kind of service the server doesn't know is refused. */
	@Test
	public void remoteDatabaseWorkspace() throws Exception
	{
		String url = System.getProperty("db.url");
		try (Connection con = DriverManager.getConnection(url, System.getProperty("db.user"), System.getProperty("db.password")))
		{
			con.createStatement().execute("CREATE TABLE IF NOT EXISTS remote_orders (id INTEGER PRIMARY KEY, region TEXT)");
		}
		URI source = URI.create(url.substring("jdbc:".length()));
		JSONObject details = new JSONObject().put("RDBNAME", source.getPath().substring(1)).put("TABLEARRAY", "[{\"TBNAME\":\"remote_orders\"}]").put("HOST", source.getHost())
				.put("PORT", String.valueOf(source.getPort())).put("USERNAME", System.getProperty("db.user")).put("PASSWORD", System.getProperty("db.password")).put("SERVICENAME", "Local Database").put("DBTYPE", "PostgreSQL");
		String[] refused = api(path(null, null), "CREATERDB", "SOURCE_DB_DETAILS", details.put("SERVICENAME", "Mainframe").toString());
		assertEquals(1712, code(refused));
		assertEquals(0, rows("SELECT ID FROM ZDBDatabase WHERE CREATEDBYSERVICE = 'zdbintegremotedb'").size());

		JSONObject made = result(api(path(null, null), "CREATERDB", "SOURCE_DB_DETAILS", details.put("SERVICENAME", "Local Database").toString()));
		JSONObject table = made.getJSONArray("tables").getJSONObject(0);
		assertEquals("remote_orders", table.getString("TableName"));
		assertEquals("[{\"ColumnName\":\"id\"},{\"ColumnName\":\"region\"}]", table.getJSONArray("Columns").toString());
		List<String> ws = rows("SELECT CREATEDBYSERVICE, NAME FROM ZDBDatabase WHERE ID = " + made.getString("dbid")).get(0);
		assertEquals("zdbintegremotedb", ws.get(0));

		// its connection moved to the same server under its other name: tried, then kept
		JSONObject updated = result(api(path(ws.get(1), "remote_orders"), "UPDATECLOUDDBCONNECTION", "ZOHO_CONNECTION_INFO", "{\"HOST\":\"localhost\"}"));
		assertTrue(updated.toString(), updated.getBoolean("updated") && "localhost".equals(updated.getString("host")));
		// its connection's details name its host and user, and keep its password back
		JSONObject connection = new JSONObject(api("/RDBAction.ma", "-", "ZDBACTION", "GETCONNECTIONDETAILS", "DBID", made.getString("dbid"))[1]);
		assertEquals("localhost", connection.getString("host"));
		assertEquals(System.getProperty("db.user"), connection.getString("username"));
		assertTrue(connection.toString(), !connection.has("password"));
	}
}
