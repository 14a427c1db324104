package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report API's data actions as the client library calls them: import, add, update, delete and export, stored in and read back from PostgreSQL. */
public class ReportAPIDataTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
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

	/** The table's stored rows (its display columns in order, the row id left out), ordered by row id. */
	private static List<List<String>> stored(String workspace, String table) throws Exception
	{
		String name = rows("SELECT td.TABLE_NAME FROM TableDetails td INNER JOIN ZDBTable zt ON zt.ID = td.TABLE_ID INNER JOIN ZDBDBObject o ON o.ID = zt.OBJID INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = '" + table + "' AND d.NAME = '" + workspace + "'").get(0).get(0);
		return rows("SELECT * FROM " + name + " ORDER BY __ZDBID").stream().map(r -> r.subList(1, r.size())).collect(java.util.stream.Collectors.toList());
	}

	/** A new workspace, a table made from CSV by the import, a row added, one updated and one deleted; the export gives the rows as CSV and JSON. */
	@Test
	public void importAddUpdateDeleteExport() throws Exception
	{
		String ws = "Sales " + System.nanoTime();
		JSONObject created = result(api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws));
		assertEquals(ws, created.getString("dbname"));
		assertEquals(String.valueOf(created.getLong("dbid")), rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0));

		String orders = path(ws, "Orders");
		JSONObject imported = result(api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true",
				"ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n"));
		assertEquals(2, imported.getJSONObject("importSummary").getInt("successRowCount"));
		assertEquals(List.of(List.of("East", "10"), List.of("West", "20")), stored(ws, "Orders"));

		JSONObject added = result(api(orders, "ADDROW", "Region", "North", "Amount", "30"));
		assertEquals(List.of("North", "30"), added.getJSONArray("rows").getJSONArray(0).toList());
		assertEquals("1", result(api(orders, "UPDATE", "Amount", "11", "ZOHO_CRITERIA", "\"Region\"='East'")).getString("updatedRows"));
		assertEquals("1", result(api(orders, "DELETE", "ZOHO_CRITERIA", "\"Region\"='West'")).getString("deletedrows"));
		assertEquals(List.of(List.of("East", "11"), List.of("North", "30")), stored(ws, "Orders"));

		String[] csv = api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV");
		assertEquals("200", csv[0]);
		assertEquals("Region,Amount\nEast,11\nNorth,30\n", csv[1].replace("\r\n", "\n"));
		assertEquals("Region,Amount\nEast,11\n", api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_CRITERIA", "\"Amount\" < 20")[1].replace("\r\n", "\n"));
		String xml = api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "XML")[1];
		assertTrue(xml, xml.contains("<column name=\"Region\">North</column>") && xml.contains("<column name=\"Amount\">30</column>"));
		assertTrue(api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "HTML")[1].contains("North"));
		JSONObject json = result(api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "JSON"));
		assertEquals(new JSONArray("[\"Region\",\"Amount\"]").toList(), json.getJSONArray("column_order").toList());
		assertEquals(new JSONArray("[[\"East\",\"11\"],[\"North\",\"30\"]]").toList(), json.getJSONArray("rows").toList());
	}

	/** The import's and export's refusals: a missing parameter, an unknown import type, a row in error under ABORT, a view that doesn't exist, another user; nothing is stored by them. */
	@Test
	public void importAndExportRules() throws Exception
	{
		String ws = "Rules " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String orders = path(ws, "Orders");
		result(api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_FILETYPE", "JSON", "ZOHO_IMPORT_DATA", "[{\"Region\":\"East\",\"Amount\":10}]"));
		// the JSON object's keys come in the order org.json keeps them (Amount, Region)
		assertEquals(List.of(List.of("10", "East")), stored(ws, "Orders"));

		String[] missing = api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nWest,1\n");
		assertEquals("400", missing[0]);
		assertTrue(missing[1], missing[1].contains("7014"));
		String[] badType = api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "REPLACEALL", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "false", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nWest,1\n");
		assertTrue(badType[1], badType[1].contains("2355"));
		String[] aborted = api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "false", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nNorth,5\nSouth,many\n");
		assertEquals("400", aborted[0]);
		assertTrue(aborted[1], aborted[1].contains("2354"));
		assertEquals(List.of(List.of("10", "East")), stored(ws, "Orders"));

		String[] noView = api(path(ws, "Nothing"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV");
		assertEquals("404", noView[0]);
		assertTrue(noView[1], noView[1].contains("2603"));
		ReportAPITestSupport.freePlan(9803);
		String[] other = ReportAPITestSupport.apiAs(9803, "Dora", "dora@example.com", orders, "ADDROW", "Region", "West", "Amount", "3");
		assertTrue(other[1], Integer.parseInt(other[0]) >= 400);
		assertEquals(List.of(List.of("10", "East")), stored(ws, "Orders"));
	}

	private static JSONObject importRows(String view, String type, String onError, String data, String... more) throws Exception
	{
		List<String> params = new java.util.ArrayList<>(List.of("ZOHO_IMPORT_TYPE", type, "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", onError, "ZOHO_IMPORT_DATA", data));
		params.addAll(List.of(more));
		return result(api(view, "IMPORT", params.toArray(new String[0]))).getJSONObject("importSummary");
	}

	/** Each import type into the table an import made, an empty cell stored as null, and a row in error under SKIPROW and SETCOLUMNEMPTY. */
	@Test
	public void importTypesAndErrorOptions() throws Exception
	{
		String ws = "Types " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String orders = path(ws, "Orders");
		importRows(orders, "APPEND", "ABORT", "Region,Amount\nEast,10\nWest,20\n");
		importRows(orders, "APPEND", "ABORT", "Region,Amount\nNorth,\n");
		assertEquals(List.of(List.of("East", "10"), List.of("West", "20"), Arrays.asList("North", null)), stored(ws, "Orders"));
		importRows(orders, "UPDATEADD", "ABORT", "Region,Amount\nEast,11\nSouth,40\n", "ZOHO_MATCHING_COLUMNS", "Region");
		assertEquals(new HashSet<>(List.of(List.of("East", "11"), List.of("West", "20"), Arrays.asList("North", null), List.of("South", "40"))), new HashSet<>(stored(ws, "Orders")));
		importRows(orders, "DELETEUPDATEADD", "ABORT", "Region,Amount\nEast,12\nSouth,41\n", "ZOHO_MATCHING_COLUMNS", "Region");
		assertEquals(new HashSet<>(List.of(List.of("East", "12"), List.of("South", "41"))), new HashSet<>(stored(ws, "Orders")));
		importRows(orders, "TRUNCATEADD", "ABORT", "Region,Amount\nA,1\n");
		assertEquals(List.of(List.of("A", "1")), stored(ws, "Orders"));

		JSONObject skipped = importRows(orders, "APPEND", "SKIPROW", "Region,Amount\nB,2\nC,many\n");
		assertEquals(1, skipped.getInt("successRowCount"));
		assertEquals(1, skipped.getInt("skippedRowCount"));
		importRows(orders, "APPEND", "SETCOLUMNEMPTY", "Region,Amount\nD,many\n");
		assertEquals(List.of(List.of("A", "1"), List.of("B", "2"), Arrays.asList("D", null)), stored(ws, "Orders"));
	}

	/** A view as PDF; a table as image is refused (only charts are images); an SQL query's rows, with a limit of the export's own and an expression column; the workspace for the cross-grid copy (with a formula column); a new dashboard as HTML. */
	@Test
	public void exportFormatsAndQueries() throws Exception
	{
		String ws = "Exports " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		importRows(path(ws, "Orders"), "APPEND", "ABORT", "Region,Amount\nEast,10\nWest,20\n");
		assertTrue(api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "PDF")[1].startsWith("%PDF"));
		String[] image = api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "IMAGE");
		assertEquals("400", image[0]);
		assertTrue(image[1], image[1].contains("8161"));
		String[] query = api(path(ws, null), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SQLQUERY", "select \"Region\", \"Amount\" from \"Orders\" where \"Amount\" > 15");
		assertEquals("Region,Amount\nWest,20\n", query[1].replace("\r\n", "\n"));
		assertEquals("n\n2\n", api(path(ws, null), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SQLQUERY", "select count(*) as n from \"Orders\"")[1].replace("\r\n", "\n"));
		String[] copy = api(path(ws, null), "CROSSGRIDDBEXPORT", "ZOHO_OUTPUT_FORMAT", "XML", "WITHDATA", "true");
		assertEquals("200", copy[0]);
		assertTrue(copy[1].startsWith("PK") && copy[1].contains("Orders") && copy[1].contains("___ZDBDATADICTIONARY.xml"));
		api(path(ws, null), "ADDFORMULACOLUMN", "ZOHO_DATABASE_NAME", ws, "ZOHO_TABLE_NAME", "Orders", "FORMULANAME", "Double", "FORMULA", "\"Amount\"*2");
		assertEquals("200", api(path(ws, null), "CROSSGRIDDBEXPORT", "ZOHO_OUTPUT_FORMAT", "XML", "WITHDATA", "true")[0]);
		api(path(ws, null), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[]}");
		assertTrue(api(path(ws, "Board"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "HTML")[1].contains("Board_.html"));
	}

	/** The import of a file as the client library sends it (multipart, ZOHO_FILE) into the table an import made, also in UTF-16 with its byte-order mark. */
	@Test
	public void importUploadedFile() throws Exception
	{
		String ws = "Upload " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		importRows(path(ws, "Orders"), "APPEND", "ABORT", "Region,Amount\nEast,10\n");
		java.lang.reflect.Field base = ReportAPITestSupport.class.getDeclaredField("base");
		base.setAccessible(true);
		for (byte[] file : new byte[][] {"Region,Amount\nSouth,5\n".getBytes("UTF-8"), "\uFEFFRegion,Amount\nNorth,7\n".getBytes("UTF-16LE")})
		{
			java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(base.get(null) + path(ws, "Orders")).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("X-ZUID", String.valueOf(ReportAPITestSupport.admin.getZUID()));
			con.setRequestProperty("X-User-Name", "admin");
			con.setRequestProperty("X-User-Email", ReportAPITestSupport.admin.getPrimaryEmail());
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
			con.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			String[] fields = {"ZOHO_ACTION", "IMPORT", "ZOHO_API_VERSION", "1.0", "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_IMPORT_TYPE", "APPEND",
					"ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "false", "ZOHO_ON_IMPORT_ERROR", "ABORT"};
			for (int i = 0; i < fields.length; i += 2)
			{
				body.append("--b0\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
			}
			body.append("--b0\r\nContent-Disposition: form-data; name=\"ZOHO_FILE\"; filename=\"orders.csv\"\r\nContent-Type: text/csv\r\n\r\n");
			con.getOutputStream().write(body.toString().getBytes("UTF-8"));
			con.getOutputStream().write(file);
			con.getOutputStream().write("\r\n--b0--\r\n".getBytes("UTF-8"));
			int code = con.getResponseCode();
			String answer = new String((code == 200 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), "UTF-8");
			assertEquals(1, result(new String[] {String.valueOf(code), answer}).getJSONObject("importSummary").getInt("successRowCount"));
		}
		assertEquals(List.of(List.of("East", "10"), List.of("South", "5"), List.of("North", "7")), stored(ws, "Orders"));
	}
}
