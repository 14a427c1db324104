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

/** The report API's table and column actions: a table designed, columns added, renamed, hidden and shown, and the column questions, checked in PostgreSQL. */
public class ReportAPITableTest
{
	private static String ws;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ws = "Stock " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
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

	/** The columns of the table's PostgreSQL table, in order. */
	private static List<String> physicalColumns(String table) throws Exception
	{
		String name = rows("SELECT td.TABLE_NAME FROM TableDetails td INNER JOIN ZDBTable zt ON zt.ID = td.TABLE_ID INNER JOIN ZDBDBObject o ON o.ID = zt.OBJID INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = '" + table + "' AND d.NAME = '" + ws + "'").get(0).get(0);
		return rows("SELECT column_name FROM information_schema.columns WHERE table_name = '" + name.toLowerCase() + "' ORDER BY ordinal_position").stream().map(r -> r.get(0)).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void tableAndColumns() throws Exception
	{
		result(api(path(ws, null), "CREATETABLE", "ZOHO_TABLE_DESIGN", "{\"TABLENAME\":\"Items\",\"COLUMNS\":[{\"COLUMNNAME\":\"Name\",\"DATATYPE\":\"PLAIN\"},{\"COLUMNNAME\":\"Price\",\"DATATYPE\":\"NUMBER\"}]}"));
		assertEquals(List.of("__zdbid", "Name", "Price"), physicalColumns("Items"));
		// a column designed without DATATYPE is made all the same
		result(api(path(ws, null), "CREATETABLE", "ZOHO_TABLE_DESIGN", "{\"TABLENAME\":\"Notes\",\"COLUMNS\":[{\"COLUMNNAME\":\"Text\"}]}"));
		assertEquals(List.of("__zdbid", "Text"), physicalColumns("Notes"));
		assertEquals(List.of("Pen", "2"), result(api(path(ws, "Items"), "ADDROW", "Name", "Pen", "Price", "2")).getJSONArray("rows").getJSONArray(0).toList());
		assertEquals("false", result(api(path(ws, null), "ISSYSTEMTABLE", "TABLE_NAMES", "Items")).getString("Items"));

		String orders = path(ws, "Orders");
		result(api(orders, "ADDCOLUMN", "ZOHO_COLUMNNAME", "Qty", "ZOHO_DATATYPE", "NUMBER"));
		assertEquals(List.of("__zdbid", "Region", "Amount", "Qty"), physicalColumns("Orders"));
		result(api(orders, "RENAMECOLUMN", "OLDCOLUMNNAME", "Qty", "NEWCOLUMNNAME", "Quantity"));
		assertTrue(result(api(orders, "ISCOLUMNEXIST", "ZOHO_COLUMN_NAME", "Quantity")).getBoolean("iscolumnexist"));
		assertTrue(!result(api(orders, "ISCOLUMNEXIST", "ZOHO_COLUMN_NAME", "Qty")).getBoolean("iscolumnexist"));

		assertEquals("success", result(api(orders, "HIDECOLUMN", "ZOHO_COLUMNNAME", "Quantity")).getJSONArray("columns").getJSONObject(0).getString("status"));
		assertEquals("Region,Amount\nEast,10\n", api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SHOW_HIDDENCOLS", "false")[1].replace("\r\n", "\n"));
		assertEquals("Region,Amount,Quantity\nEast,10,\n", api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
		result(api(orders, "SHOWCOLUMN", "ZOHO_COLUMNNAME", "Quantity"));
		assertEquals("Region,Amount,Quantity\nEast,10,\n", api(orders, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SHOW_HIDDENCOLS", "false")[1].replace("\r\n", "\n"));

		String tableId = rows("SELECT zt.OBJID FROM ZDBTable zt INNER JOIN ZDBDBObject o ON o.ID = zt.OBJID INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = 'Orders' AND d.NAME = '" + ws + "'").get(0).get(0);
		String details = api(orders, "COLUMNDETAILS", "TABLEID", tableId)[1];
		assertTrue(details, details.contains("<displayname>Quantity</displayname>"));
		JSONObject dependents = result(api(orders, "GETCOLUMNDEPENDENTS", "OBJID", tableId, "ZOHO_COLUMNNAME", "Amount"));
		assertEquals(0, dependents.getJSONArray("views").length());
		assertEquals(0, result(api(orders, "GETAGGFORMULALIST", "OBJID", tableId)).getJSONArray("aggregateformulas").length());
	}

	/** A column that doesn't exist, a view that doesn't exist and another user's change are refused; the table keeps its columns. */
	@Test
	public void columnRules() throws Exception
	{
		String orders = path(ws, "Orders");
		List<String> before = physicalColumns("Orders");
		String[] unknown = api(orders, "RENAMECOLUMN", "OLDCOLUMNNAME", "Nothing", "NEWCOLUMNNAME", "Else");
		assertEquals("404", unknown[0]);
		assertTrue(unknown[1], unknown[1].contains("2677"));
		String[] noView = api(path(ws, "No such table"), "ADDCOLUMN", "ZOHO_COLUMNNAME", "X", "ZOHO_DATATYPE", "PLAIN");
		assertTrue(noView[1], noView[1].contains("2603"));
		ReportAPITestSupport.freePlan(9802);
		String[] other = apiAs(9802, "Carl", "carl@example.com", orders, "ADDCOLUMN", "ZOHO_COLUMNNAME", "Bonus", "ZOHO_DATATYPE", "NUMBER");
		assertTrue(other[1], Integer.parseInt(other[0]) >= 400);
		assertEquals(before, physicalColumns("Orders"));
	}

	private static String csv(String view) throws Exception
	{
		return api(view, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n");
	}

	/** A column deleted leaves the table's columns; a formula column computes its values, is the dependent of the column it reads and is copied to the table of that name in another workspace. */
	@Test
	public void deletedAndFormulaColumns() throws Exception
	{
		String sales = path(ws, "Sales");
		result(api(sales, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n"));
		result(api(sales, "ADDCOLUMN", "ZOHO_COLUMNNAME", "Note", "ZOHO_DATATYPE", "PLAIN"));
		result(api(sales, "DELETECOLUMN", "ZOHO_COLUMNNAME", "Note"));
		assertTrue(!result(api(sales, "ISCOLUMNEXIST", "ZOHO_COLUMN_NAME", "Note")).getBoolean("iscolumnexist"));

		result(api(path(ws, null), "ADDFORMULACOLUMN", "ZOHO_DATABASE_NAME", ws, "ZOHO_TABLE_NAME", "Sales", "FORMULANAME", "Double", "FORMULA", "\"Amount\"*2"));
		assertEquals("Region,Amount,Double\nEast,10,20\n", csv(sales));
		assertTrue(api(sales, "CREATETABLEINFO")[1].contains("column.Double=BIGINT\nrowcount=1\nrow.1=East,10,20\n"));
		assertEquals("Region,Amount,Double\n", api(sales, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_CRITERIA", "\"Double\" > 25")[1].replace("\r\n", "\n"));
		String salesId = rows("SELECT o.ID FROM ZDBDBObject o INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = 'Sales' AND d.NAME = '" + ws + "'").get(0).get(0);
		JSONObject dependents = result(api(sales, "GETCOLUMNDEPENDENTS", "OBJID", salesId, "ZOHO_COLUMNNAME", "Amount"));
		assertEquals("Double", dependents.getJSONArray("customformulas").getJSONObject(0).getString("Name"));

		String other = "Copy " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", other);
		result(api(path(other, "Sales"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nNorth,7\n"));
		result(api(path(ws, null), "COPYFORMULA", "ZOHO_DATABASE_NAME", other, "ZOHO_TABLENAME", "Sales", "ZOHO_FORMULATOCOPY", "Double"));
		assertEquals("Region,Amount,Double\nNorth,7,14\n", csv(path(other, "Sales")));
	}

	/** A lookup added from a table's column to another table's, its table exported and related to the other, and the lookup removed; removing it again is refused. A number column's format (alignment, thousand separator) is stored and exported. */
	@Test
	public void lookupsAndFormat() throws Exception
	{
		String regions = path(ws, "Regions");
		result(api(regions, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Manager,Staff\nEast,Ann,1200\n"));
		String byLookup = "SELECT COUNT(*) FROM ZDBTableRelInfo ri INNER JOIN ZDBTable zt ON zt.ID = ri.CHILD_TABLE_ID INNER JOIN ZDBDBObject o ON o.ID = zt.OBJID INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = 'Orders' AND d.NAME = '" + ws + "'";
		String orders = path(ws, "Orders");
		result(api(orders, "ADDLOOKUP", "ZOHO_COLUMNNAME", "Region", "ZOHO_REFERREDTABLE", "Regions", "ZOHO_REFERREDCOLUMN", "Region"));
		assertEquals("1", rows(byLookup).get(0).get(0));
		assertTrue(csv(orders).contains("\nEast,10")); // the lookup column's rows are exported
		assertTrue(api(orders, "GETRELATEDTABLES", "ZOHO_TABLE_NAME", "Orders,Regions", "ZOHO_OUTPUT_FORMAT", "XML")[1].contains("<table name=\"Orders\"><relatedtable>Regions</relatedtable></table>"));
		result(api(orders, "REMOVELOOKUP", "ZOHO_COLUMNNAME", "Region"));
		assertEquals("0", rows(byLookup).get(0).get(0));
		String[] again = api(orders, "REMOVELOOKUP", "ZOHO_COLUMNNAME", "Region");
		assertTrue(again[1], again[1].contains("2635"));

		String regionsId = rows("SELECT o.ID FROM ZDBDBObject o INNER JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.NAME = 'Regions' AND d.NAME = '" + ws + "'").get(0).get(0);
		assertEquals("200", api(regions, "COLUMNFORMAT", "OBJID", regionsId, "ZOHO_COLUMNNAME", "Staff", "ZOHO_TEXT_ALIGN", "Center", "ZOHO_THOUSAND_SEP", "1")[0]);
		assertEquals("Center", rows("SELECT vc.ALIGNMENT FROM ZDBViewColumn vc INNER JOIN ColumnDetails cd ON cd.COLUMN_ID = vc.COLUMNID WHERE vc.VIEWID = " + regionsId + " AND cd.DISPLAY_NAME = 'Staff'").get(0).get(0));
		assertEquals("Region,Manager,Staff\nEast,Ann,\"1,200\"\n", csv(regions));
	}
}
