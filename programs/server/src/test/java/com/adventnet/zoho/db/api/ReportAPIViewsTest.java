package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.apiAs;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report API's reports: charts described as JSON made, reset and put on a dashboard, reports made from a table, a table exported by the export servlet, and their refusals. */
public class ReportAPIViewsTest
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

	/** A new workspace of the administrator with the table Orders (three rows); its name. */
	private static String workspace() throws Exception
	{
		String ws = "Charts " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String[] imported = api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		assertEquals(imported[1], "200", imported[0]);
		return ws;
	}

	/** A chart of the amount by region, the amount summed up by the operation. */
	private static String chart(String title, String operation)
	{
		return "{\"title\":\"" + title + "\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"" + operation + "\"}]}";
	}

	private static String id(String ws, String view) throws Exception
	{
		return rows("SELECT o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND o.NAME = '" + view + "'").get(0).get(0);
	}

	private static List<List<String>> operations(String viewId) throws Exception
	{
		return rows("SELECT OPERATION FROM ZAViewColInst WHERE VIEWID = " + viewId + " ORDER BY SEQUENCE");
	}

	/** The error code of a JSON error answer. */
	private static int code(String[] answer)
	{
		return new JSONObject(answer[1]).getJSONObject("response").getJSONObject("error").getInt("code");
	}

	@Test
	public void chartsAreMadeResetAndShownOnADashboard() throws Exception
	{
		String ws = workspace();
		String[] made = api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Amount by Region", "sum"));
		String chartId = id(ws, "Amount by Region");
		assertEquals(chartId, new JSONObject(made[1]).getJSONObject("response").getJSONObject("result").get("viewid").toString());
		assertEquals(List.of(List.of("GROUPBY"), List.of("SUM")), operations(chartId));

		String[] reset = api(path(ws, "Amount by Region"), "RESETANDUPDATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Amount by Region", "count"));
		assertEquals(reset[1], "200", reset[0]);
		assertEquals(List.of(List.of("GROUPBY"), List.of("COUNT")), operations(chartId));

		String[] second = api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Orders by Region", "count"));
		assertEquals(second[1], "200", second[0]);

		String[] dashboard = api(path(ws, "Orders"), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Sales\",\"viewList\":[{\"viewId\":\"" + chartId + "\"}]}");
		assertEquals(dashboard[1], "200", dashboard[0]);
		assertTrue(api(path(null, null), "GETMYDASHBOARDS")[1].contains("\"viewname\":\"Sales\""));

		// a view in the trash is listed neither by the report API nor by the client API
		api(path(ws, null), "MOVETOTRASH", "OBJID", id(ws, "Orders by Region"));
		String listed = api(path(ws, null), "VIEWLIST")[1];
		assertTrue(listed, listed.contains("\"viewName\":\"Amount by Region\"") && !listed.contains("Orders by Region"));
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		listed = api("/clientapi/db/" + dbId + "/VIEWLIST", "VIEWLIST")[1];
		assertTrue(listed, listed.contains("\"Amount by Region\"") && !listed.contains("Orders by Region"));
	}

	/** Reports made from a table once (again only when asked), and from one of its columns. */
	@Test
	public void reportsAreMadeFromATable() throws Exception
	{
		String ws = workspace();
		JSONObject first = new JSONObject(api(path(ws, "Orders"), "AUTOGENREPORTS", "ZOHO_SOURCE", "TABLE")[1]).getJSONObject("response").getJSONObject("result");
		assertEquals("SUCCESS", first.getString("AUTOGENRESULT"));
		String made = first.getJSONArray("VIEWIDS").get(0).toString();
		assertEquals("2", rows("SELECT TYPE FROM ZDBDBObject WHERE ID = " + made).get(0).get(0));
		String[] again = api(path(ws, "Orders"), "AUTOGENREPORTS", "ZOHO_SOURCE", "TABLE");
		assertTrue(again[1], again[1].contains("\"AUTOGENRESULT\":\"CREATEDBEFORE\""));
		String[] column = api(path(ws, "Orders"), "AUTOGENREPORTS", "ZOHO_SOURCE", "COLUMN", "ZOHO_COLUMN_NAME", "Region");
		assertTrue(column[1], column[1].contains("\"AUTOGENRESULT\":\"SUCCESS\""));
		assertEquals(2677, code(api(path(ws, "Orders"), "AUTOGENREPORTS", "ZOHO_SOURCE", "COLUMN", "ZOHO_COLUMN_NAME", "Price")));
	}

	/** The export servlet (/exportfiles) writes the rows of a table as CSV. */
	@Test
	public void exportServletWritesATableAsCsv() throws Exception
	{
		String ws = workspace();
		String[] csv = api("/exportfiles/Orders.csv", "EXPORT", "OBJID", id(ws, "Orders"), "EXPORTTYPE", "CSV", "OUTFILE", "Orders", "WHICHVIEW", "SHEET");
		assertEquals(csv[1], "200", csv[0]);
		assertTrue(csv[1], csv[1].replace("\r", "").contains("East,10\nWest,20\nEast,5"));
	}

	/** A table and a chart saved as new ones in their workspace (the table with its rows), the chart copied into another workspace over its table there; a view that doesn't exist is refused. */
	@Test
	public void reportsAreCopied() throws Exception
	{
		String ws = workspace();
		api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Amount by Region", "sum"));
		String[] table = api(path(ws, null), "SAVEAS", "ZOHO_VIEWTOCOPY", "Orders", "ZOHO_NEW_VIEWNAME", "Orders 2");
		assertEquals(table[1], "200", table[0]);
		String tableName = rows("SELECT t.TABLE_NAME FROM ZDBTable z JOIN TableDetails t ON t.TABLE_ID = z.ID WHERE z.OBJID = " + id(ws, "Orders 2")).get(0).get(0);
		assertEquals(List.of(List.of("East", "15"), List.of("West", "20")), rows("SELECT \"Region\", SUM(\"Amount\") FROM " + tableName + " GROUP BY 1 ORDER BY 1"));
		String[] chart = api(path(ws, null), "SAVEAS", "ZOHO_VIEWTOCOPY", "Amount by Region", "ZOHO_NEW_VIEWNAME", "Amount by Region 2");
		assertEquals(chart[1], "200", chart[0]);
		assertEquals(List.of(List.of("GROUPBY"), List.of("SUM")), operations(id(ws, "Amount by Region 2")));

		String other = workspace();
		String[] copied = api(path(ws, null), "COPYREPORTS", "ZOHO_VIEWTOCOPY", "Amount by Region", "ZOHO_DATABASE_NAME", other);
		assertEquals(copied[1], "200", copied[0]);
		String copy = new JSONObject(copied[1]).getJSONObject("response").getJSONObject("result").getJSONArray("views").getJSONObject(0).getString("viewid");
		assertEquals(List.of(List.of(other, "Amount by Region")), rows("SELECT d.NAME, o.NAME FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.ID = " + copy));
		assertEquals(List.of(List.of("GROUPBY"), List.of("SUM")), operations(copy));
		assertEquals(List.of(List.of(id(other, "Orders"), "2")), rows("SELECT a.BASETABLEID, COUNT(*) FROM ZAAnalysisView a JOIN ZAViewColInst c ON c.VIEWID = a.VIEWID JOIN ZDBColumn z ON z.ID = c.COLUMN_ID"
				+ " WHERE a.VIEWID = " + copy + " AND z.PARENTVIEWID = a.BASETABLEID GROUP BY 1"));
		assertEquals(2603, code(api(path(ws, null), "COPYREPORT", "ZOHO_VIEWTOCOPY", "No such chart", "ZOHO_DATABASE_NAME", other)));
		// the plan counts workspaces: these go again
		api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws);
		api(path(other, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", other);
	}

	/** The template view list: the views of a workspace whose owner allows it, to the holder of its copy key (also through /api, answered as JSON); a wrong key is refused. */
	@Test
	public void templateViewList() throws Exception
	{
		String ws = workspace();
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		com.adventnet.zoho.db.common.ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		String key = new JSONObject(api(path(ws, null), "GETCOPYDBKEY")[1]).getJSONObject("response").getJSONObject("result").getString("copydbkey");
		rows("INSERT INTO ZDBUserProps (USER_ZUID, PROPNAME, PROPVALUE) VALUES (" + ReportAPITestSupport.admin.getZUID() + ", 'integ.allow.tempviewlist', 'true') ON CONFLICT DO NOTHING RETURNING USER_ZUID");
		for (String at : new String[] {"/integapi", path(ws, null)})
		{
			String[] list = api(at, "TEMPLATEVIEWLIST", "DBID", dbId, "ZOHO_COPY_DB_KEY", key);
			assertEquals(list[1], "Orders", new JSONObject(list[1]).getJSONObject("response").getJSONArray("result").getJSONObject(0).getString("viewName"));
		}
		String[] refused = api(path(ws, null), "TEMPLATEVIEWLIST", "DBID", dbId, "ZOHO_COPY_DB_KEY", key + "0");
		assertTrue(refused[1], refused[0].equals("403") && refused[1].contains("TEMPLATE_VIEWLIST_API_NOT_ALLOWED"));
		api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws); // the plan counts workspaces
	}

	/** The NLP mapper's QA answers the mapper's answer as its result (no mapper answers here: empty); a dashboard is exported as PDF. */
	@Test
	public void nlpMapperQaAndDashboardPdf() throws Exception
	{
		String ws = workspace();
		String[] mapped = api(path(ws, "Orders"), "ZRNLPMAPPERQA", "ZOHO_MAPPER_INPUT", "{\"query\":\"sum of Amount\"}");
		assertEquals(mapped[1], "", new JSONObject(mapped[1]).getJSONObject("response").getString("result"));
		api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Amount by Region", "sum"));
		api(path(ws, "Orders"), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\"" + id(ws, "Amount by Region") + "\"}]}");
		String[] pdf = api(path(ws, "Board"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "PDF");
		assertTrue(pdf[0] + pdf[1], pdf[0].equals("200") && pdf[1].startsWith("%PDF"));
		api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws);
	}

	/** An export SQL that can't be parsed answers INVALID_SQL_QUERY, as one that is not a SELECT does. */
	@Test
	public void sqlThatCannotBeParsedIsRefused() throws Exception
	{
		String ws = workspace();
		String[] sql = api(path(ws, null), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SQLQUERY", "select from where");
		api(path(ws, null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", ws); // the plan counts workspaces
		assertTrue(sql[0] + sql[1], sql[0].equals("400") && sql[1].contains("\"code\":3011"));
	}

	/** Another user makes no chart in the workspace; a chart of a column the table lacks, or under a name taken, is refused and nothing is stored. */
	@Test
	public void chartRules() throws Exception
	{
		String ws = workspace();
		assertEquals(2807, code(apiAs(9802, "Eve", "eve@example.com", path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Eve's", "sum"))));
		assertEquals(2677, code(api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Broken", "sum").replace("Amount", "Price"))));
		assertEquals(2672, code(api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", chart("Orders", "sum"))));
		assertEquals(0, rows("SELECT ID FROM ZDBDBObject WHERE NAME IN ('Eve''s', 'Broken')").size());
	}
}
