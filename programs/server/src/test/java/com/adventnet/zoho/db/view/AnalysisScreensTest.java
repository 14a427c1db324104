package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The model screen's relationship suggestions and a chart's drill-down fields, through the web app as ScreensTest starts it. */
public class AnalysisScreensTest
{
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		ScreensTest.startWebApp();
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		ScreensTest.stopWebApp();
	}

	/** A table's relationship suggestions list the workspace's tables' columns, by their tables, and join another table to it by a column of the same name and type. */
	@Test
	public void relationshipSuggestionsJoinATableByAMatchingColumn() throws Exception
	{
		long dbId = ScreensTest.workspace("Model " + System.nanoTime());
		long orders = ScreensTest.table(dbId, "Orders", "<COLUMN FIELDNAME=\"Customer ID\" DATATYPE=\"5\"/><COLUMN FIELDNAME=\"amount\" DATATYPE=\"5\"/>")[0];
		long customers = ScreensTest.table(dbId, "Customers", "<COLUMN FIELDNAME=\"Customer ID\" DATATYPE=\"5\"/><COLUMN FIELDNAME=\"name\" DATATYPE=\"1\"/>")[0];
		String[] answer = ScreensTest.request("POST", "/ModelViewController.cc", "ZDBACTION", "SUGGESTRELATIONSHIPFORTABLE", "DBID", String.valueOf(dbId), "OBJID", String.valueOf(orders));
		assertEquals(answer[1], "200", answer[0]);
		JSONObject suggestions = new JSONObject(answer[1]);
		assertEquals("true", suggestions.getString("suitableTableFound"));
		String columns = suggestions.getJSONObject("TABLECOLUMNMAP").toString();
		assertTrue(columns, columns.contains("\"Customer ID\",\"Customers\"") && columns.contains("\"name\",\"Customers\"") && columns.contains("\"amount\",\"Orders\""));
		Object customersTableId = ScreensTest.value("SELECT ID FROM ZDBTable WHERE OBJID = ?", customers);
		JSONObject joins = suggestions.getJSONObject("IDENTIFIEDJOINS");
		assertEquals(joins.toString(), 1, joins.length());
		String join = joins.getJSONArray(String.valueOf(customersTableId)).getJSONArray(1).toString();
		assertTrue(join, join.startsWith("[\"Customer ID\",\"" + ScreensTest.value("SELECT ID FROM ZDBTable WHERE OBJID = ?", orders) + "."));
	}

	/** A saved chart saved again from the chart screen (its OBJID posted) keeps its name (the chart's title, here none, is not its name) and base table and takes the new chart type. */
	@Test
	public void savedChartIsSavedAgain() throws Exception
	{
		long dbId = ScreensTest.workspace("Resave " + System.nanoTime());
		String objId = ScreensTest.importCsv(dbId).getString("IM_OBJID");
		String xml = chartXml(objId, ScreensTest.columnIds(objId), "Amount by Region", "BAR");
		assertEquals("200", ScreensTest.request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "PARENTVIEWID", objId, "OBJTYPE", "AnalysisView", "XML", xml)[0]);
		Object chartId = ScreensTest.value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = 'Amount by Region'", dbId);
		String[] resaved = ScreensTest.request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "OBJID", String.valueOf(chartId), "OBJTYPE", "AnalysisView",
				"XML", chartXml(objId, ScreensTest.columnIds(objId), "Amount by Region again", "LINE"));
		assertEquals(resaved[1], "200", resaved[0]);
		assertEquals("Amount by Region", ScreensTest.value("SELECT NAME FROM ZDBDBObject WHERE ID = ?", chartId));
		assertEquals("LINE", String.valueOf(ScreensTest.value("SELECT CAST(GRAPHTYPE AS TEXT) FROM ZAAnalysisView WHERE VIEWID = ? AND BASETABLEID = ?", chartId, Long.valueOf(objId))));
	}

	/** A chart posted with a filter that names its values (nr) but no sub-type (st) is saved. */
	@Test
	public void chartWithAFilterWithoutSubTypeIsSaved() throws Exception
	{
		long dbId = ScreensTest.workspace("Filter " + System.nanoTime());
		String objId = ScreensTest.importCsv(dbId).getString("IM_OBJID");
		String filter = "<zac cno=\"" + ScreensTest.columnIds(objId).get("region") + "\" po=\"" + objId + "\" op=\"GROUPBY\" aot=\"CATEGORICAL\" cr=\"'East'\" nr=\"'East'\"/></zaav>";
		String xml = chartXml(objId, ScreensTest.columnIds(objId), "Filtered", "BAR").replace("</zaav>", filter);
		String[] saved = ScreensTest.request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "PARENTVIEWID", objId, "OBJTYPE", "AnalysisView", "XML", xml);
		assertEquals(saved[1], "200", saved[0]);
	}

	/** The analysis XML of a chart of the imported table's amount by region, as the chart screen posts it. */
	private static String chartXml(String objId, java.util.Map<String, String> cols, String name, String graphType)
	{
		return "<zadata><dbobj dispname=\"" + name + "\" type=\"AnalysisView\"><zaav gt=\"" + graphType + "\" sgt=\"DEF\" lp=\"AUTO\" lf=\"false\" ltm=\"false\" jt=\"1\" cinfo=\"true\">"
				+ "<zavci cid=\"1\" inst=\"1\" cno=\"" + cols.get("region") + "\" po=\"" + objId + "\" op=\"GROUPBY\" dt=\"DIMENSIONAL\" aot=\"CATEGORICAL\" vt=\"XAXIS\" sva=\"0\"/>"
				+ "<zavci cid=\"2\" inst=\"2\" cno=\"" + cols.get("amount") + "\" po=\"" + objId + "\" op=\"SUM\" dt=\"MEASURE\" aot=\"NUMBER\" vt=\"YAXIS\" sva=\"0\"/></zaav></dbobj></zadata>";
	}

	/** The drill-down fields of a saved chart, posted with its analysis XML as the chart screen sends it, name the tables it involves: its base table. */
	@Test
	public void drillFieldsNameTheChartsTables() throws Exception
	{
		long dbId = ScreensTest.workspace("Drill " + System.nanoTime());
		String objId = ScreensTest.importCsv(dbId).getString("IM_OBJID");
		String xml = chartXml(objId, ScreensTest.columnIds(objId), "Amount by Region", "BAR");
		assertEquals("200", ScreensTest.request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "PARENTVIEWID", objId, "OBJTYPE", "AnalysisView", "XML", xml)[0]);
		Object chartId = ScreensTest.value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = 'Amount by Region'", dbId);
		String[] answer = ScreensTest.request("POST", "/DrillFieldsController.cc", "OBJID", String.valueOf(chartId), "XML", xml, "CLICKTYPE", "LABEL");
		assertEquals(answer[1], "200", answer[0]);
		JSONObject base = new JSONObject(answer[1]).getJSONObject("base");
		assertEquals(objId, base.getJSONArray("involvedTableObjIds").getString(0));
		assertTrue(answer[1], base.getJSONObject("tableDet").getJSONObject(objId).getBoolean("ISBASE"));
	}

	/** Drill fields served from a chart's cached drill details, clicked on its colour axis, leave the cached colour path as it was. */
	@Test
	public void cachedDrillFieldsKeepTheCachedColourPath() throws Exception
	{
		List<List> colourPath = new ArrayList<>();
		String[] answer = colourClickFromCache(false, colourPath);
		assertEquals(answer[1], "200", answer[0]);
		assertEquals(List.of(), colourPath);
	}

	/** A scatter chart, whose only dimension is its colour axis, clicked there with a cached axis path and no colour path, gets its drill fields. */
	@Test
	public void cachedDrillFieldsOfAChartWithOnlyAColourDimension() throws Exception
	{
		String[] answer = colourClickFromCache(true, new ArrayList<>());
		assertEquals(answer[1], "200", answer[0]);
	}

	/** Saves a chart with region on its colour axis (a bar chart by region, or a scatter chart of amount), caches its drill details and clicks its colour axis. */
	private static String[] colourClickFromCache(boolean scatter, List<List> colourPath) throws Exception
	{
		long dbId = ScreensTest.workspace("Cached drill " + System.nanoTime());
		String objId = ScreensTest.importCsv(dbId).getString("IM_OBJID");
		Map<String, String> cols = ScreensTest.columnIds(objId);
		String xml = chartXml(objId, cols, "Colours", scatter ? "SCATTER" : "BAR").replace("</zaav>", "<zavci cid=\"3\" inst=\"3\" cno=\"" + cols.get("region") + "\" po=\"" + objId
				+ "\" op=\"GROUPBY\" dt=\"DIMENSIONAL\" aot=\"CATEGORICAL\" vt=\"COLORAXIS\" sva=\"0\"/></zaav>");
		xml = scatter ? xml.replace("cno=\"" + cols.get("region") + "\" po=\"" + objId + "\" op=\"GROUPBY\" dt=\"DIMENSIONAL\" aot=\"CATEGORICAL\" vt=\"XAXIS",
				"cno=\"" + cols.get("amount") + "\" po=\"" + objId + "\" op=\"SUM\" dt=\"MEASURE\" aot=\"NUMBER\" vt=\"XAXIS") : xml;
		assertEquals("200", ScreensTest.request("POST", "/ChartAction.ma", "ZDBACTION", "SAVEANALYSIS", "PARENTVIEWID", objId, "OBJTYPE", "AnalysisView", "XML", xml)[0]);
		Long chartId = ((Number) ScreensTest.value("SELECT ID FROM ZDBDBObject WHERE DBID = ? AND NAME = 'Colours'", dbId)).longValue();
		User admin = IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.DEFAULT_USER);
		ZDBRequest req = new ZDBRequestInternalThreadImpl(admin.getFullName(), admin.getPrimaryEmail(), null, admin.getZUID());
		DataObject data = ((AnalysisViewConfig) ZDBCacheAPI.getConfig(chartId, req)).getAnalysisDO(req);
		Long region = Long.valueOf(cols.get("region")), table = Long.valueOf(objId);
		HashMap<String, Object> paths = new HashMap<>(Map.of("AxisPath", new ArrayList<List>(List.of(Arrays.asList(null, region, region, "CATEGORICAL", "GROUPBY", "CATEGORICAL", "GROUPBY", chartId, null, table, table))),
				"ClrPath", colourPath, "clrdrilled", false));
		HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "getServerPort".equals(m.getName()) ? 80 : "");
		String key = ZDBCacheAPI.persistDao(data, paths, new HashSet<String>(), null, http);
		return ScreensTest.request("POST", "/DrillFieldsController.cc", "OBJID", String.valueOf(chartId), "DAOKEY", key, "CLICKTYPE", "CHARTCLICK");
	}
}
