package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report API's EXPORT of a chart, a pivot, a summary view and an SQL query, in its formats, of a dashboard of the design editor, the export servlet's of the same views, and the template API's copy of the chart. */
public class ReportAPIChartExportTest
{
	private static String ws;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ws = "Chart exports " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		String orders = path(ws, "Orders");
		assertEquals("200", api(orders, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Product,Amount\nEast,A,10\nWest,B,20\nEast,B,5\n")[0]);
		view(orders, "Chart", "chart", "{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}");
		// a pivot's columns on the x axis, its rows on the y axis, its values as the text (tooltip); a summary's groups on the y axis, its summaries as group
		view(orders, "Pivot", "pivot", "{\"type\":\"xAxis\",\"columnname\":\"Product\"},{\"type\":\"yAxis\",\"columnname\":\"Region\",\"operation\":\"actual\"},{\"type\":\"tooltip\",\"columnname\":\"Amount\",\"operation\":\"sum\"}");
		view(orders, "Summary", "summary", "{\"type\":\"yAxis\",\"columnname\":\"Region\",\"operation\":\"actual\"},{\"type\":\"group\",\"columnname\":\"Amount\",\"operation\":\"sum\"}");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	private static void view(String table, String title, String type, String columns) throws Exception
	{
		String[] made = api(table, "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"" + title + "\",\"viewtype\":\"" + type + "\",\"axiscolumns\":[" + columns + "]}");
		assertEquals(made[1], "200", made[0]);
	}

	/** The body of the administrator's POST of the form to the path, as bytes. */
	private static byte[] bytes(String path, String form) throws Exception
	{
		java.lang.reflect.Field base = ReportAPITestSupport.class.getDeclaredField("base");
		base.setAccessible(true);
		HttpURLConnection con = (HttpURLConnection) new URL(base.get(null) + path).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("X-ZUID", String.valueOf(ReportAPITestSupport.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", ReportAPITestSupport.admin.getPrimaryEmail());
		con.setDoOutput(true);
		con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, con.getResponseCode());
		return con.getInputStream().readAllBytes();
	}

	private static String export(String view, String format, String... more) throws Exception
	{
		String[] params = new String[more.length + 2];
		params[0] = "ZOHO_OUTPUT_FORMAT";
		params[1] = format;
		System.arraycopy(more, 0, params, 2, more.length);
		String[] answer = api(path(ws, view), "EXPORT", params);
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].replace("\r\n", "\n");
	}

	/** A chart's rows under its fields' names (CSV, JSON), as an HTML table and as a spreadsheet (made with no licence file of the spreadsheet library). */
	@Test
	public void chartIsExportedUnderItsFieldNames() throws Exception
	{
		assertEquals("Region,Amount (Sum)\nEast,15\nWest,20\n", export("Chart", "CSV"));
		JSONObject json = new JSONObject(export("Chart", "JSON")).getJSONObject("response").getJSONObject("result");
		assertEquals(List.of("Region", "Amount (Sum)"), json.getJSONArray("column_order").toList());
		String html = export("Chart", "HTML");
		assertTrue(html, html.contains("<strong>Amount (Sum)</strong>") && html.contains(">East</td>"));

		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(bytes(path(ws, "Chart"), "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=XLS&ZOHO_WHATTO=view&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"))))
		{
			Sheet sheet = book.getSheetAt(0);
			assertEquals("West", sheet.getRow(2).getCell(0).getStringCellValue());
		}
	}

	/** A pivot (a column per product, the row totals) and a summary view in their formats; an SQL query's expression column in a PDF. */
	@Test
	public void pivotSummaryAndQueryAreExported() throws Exception
	{
		assertEquals("Region,A,B,Amount (Sum)\nEast,10,5,15\nWest,,20,20\n", export("Pivot", "CSV"));
		assertTrue(export("Pivot", "HTML").contains("<strong>B</strong>"));
		assertTrue(export("Pivot", "PDF").startsWith("%PDF"));
		assertEquals("Region,Amount (Sum)\nEast,15\nWest,20\n", export("Summary", "CSV"));
		assertTrue(export("Summary", "HTML").contains(">West</td>"));
		String[] query = api(path(ws, null), "EXPORT", "ZOHO_OUTPUT_FORMAT", "PDF", "ZOHO_SQLQUERY", "select \"Region\", sum(\"Amount\") as total from \"Orders\" group by \"Region\"");
		assertEquals(query[1], "200", query[0]);
		assertTrue(query[1].startsWith("%PDF"));
	}

	/** A table's single row as PDF without the header row: the row is printed. */
	@Test
	public void tableRowIsPrintedInPdfWithoutHeader() throws Exception
	{
		try (PDDocument pdf = PDDocument.load(bytes(path(ws, "Orders"), "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=PDF&ZOHO_INCLUDE_HEADER=false&ZOHO_CRITERIA=%22Amount%22%3E15&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0")))
		{
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains("West") && !text.contains("East"));
		}
	}

	/** A dashboard saved by its design editor (a text item and a pivot) is exported as HTML, a zip of its page with the text and the pivot's rows, and as PDF. */
	@Test
	public void designedDashboardIsExported() throws Exception
	{
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		String pivot = rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = 'Pivot'").get(0).get(0);
		String[] saved = api("/ZDBDashboardDesignEditor.cc", "-", "ZDBACTION", "SAVE", "DBID", dbId, "DISPLAYNAME", "Designed",
				"XML", "<ZDBDashboard NEW_DASHBOARD=\"true\" viewConf=\"true\"><zadata><dbobj/></zadata><layout>{\"t1\":{\"type\":\"HTML\",\"content\":\"Quarterly notes\",\"x\":0,\"y\":0,\"width\":4,\"height\":2},"
				+ "\"v1\":{\"type\":\"VIEW\",\"viewId\":\"" + pivot + "\",\"configId\":\"v1\",\"reportLevelMap\":{},\"x\":0,\"y\":2,\"width\":8,\"height\":6}}</layout></ZDBDashboard>");
		assertTrue(saved[1], saved[1].contains("\"CONFIGIDMAP\":{\"v1\":"));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(path(ws, "Designed"), "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=HTML&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"))))
		{
			zip.getNextEntry();
			String page = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("Quarterly notes") && page.contains("<strong>B</strong>") && page.contains(">West</td>"));
		}
		assertTrue(export("Designed", "PDF").startsWith("%PDF"));
	}

	/** A dashboard made by the report API (a bar chart, the pivot and a table chart) is exported as HTML with the chart's image and the pivot's and table chart's rows, and as PDF with the chart's image. */
	@Test
	public void apiMadeDashboardIsExported() throws Exception
	{
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		StringBuilder views = new StringBuilder("{\"viewId\":\"" + rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = 'Pivot'").get(0).get(0) + "\"}");
		for (String[] made : new String[][] {{"Bars", "BAR", "Region"}, {"Products", "TABLE_CHART", "Product"}})
		{
			assertEquals("200", api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"" + made[0] + "\",\"viewtype\":\"chart\",\"graphtype\":\"" + made[1]
					+ "\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"" + made[2] + "\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}")[0]);
			views.append(",{\"viewId\":\"").append(rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = '" + made[0] + "'").get(0).get(0)).append("\"}");
		}
		assertEquals("200", api(path(ws, "Orders"), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[" + views + "]}")[0]);
		String page = "";
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(path(ws, "Board"), "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=HTML&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"))))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			{
				page += entry.getName().endsWith(".png") ? "[" + entry.getName() + "]" : new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		String image = page.replaceAll("(?s).*<img src='(Image_[^']+)'.*", "$1");
		assertTrue(page, page.contains("[" + image + "]") && page.contains("<strong>B</strong>") && page.contains(">West</td>") && page.contains(">A</td>"));
		// the PDF holds the chart's image, which the HTML-to-PDF program reads from its file (a refused file gives its 16-pixel broken-image icon)
		try (PDDocument pdf = PDDocument.load(bytes(path(ws, "Board"), "ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=PDF&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0")))
		{
			PDResources resources = pdf.getPage(0).getResources();
			int widest = 0;
			for (COSName name : resources.getXObjectNames())
			{
				widest = Math.max(widest, resources.getXObject(name) instanceof PDImageXObject ? ((PDImageXObject) resources.getXObject(name)).getWidth() : 0);
			}
			assertTrue("widest image " + widest, widest > 16);
		}
	}

	/** The template API lists the service's template workspace's views to a workspace the service made, and copies the chart into it over its table. */
	@Test
	public void templateChartIsCopied() throws Exception
	{
		String desk = "Desk " + System.nanoTime();
		String deskId = api(path(null, null), "CREATEDB", "DBNAME", desk, "ZOHO_CREATEDBYSERVICE", "zdbintegsdp")[1].replaceAll("(?s).*<dbid>(\\d+)</dbid>.*", "$1");
		api(path(desk, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Product,Amount\nNorth,C,7\n");
		ZDBGlobalSettings.addSettings("sdp.template.dbid", rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0));
		assertTrue(api("/ZDBTemplateAPIServlet", "-", "ZDBACTION", "GETTEMPLATEVIEWSLIST", "DBID", deskId)[1].contains("\"viewName\":\"Chart\""));
		String chart = rows("SELECT o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND o.NAME = 'Chart'").get(0).get(0);
		String copied = api("/ZDBTemplateAPIServlet", "-", "ZDBACTION", "COPYREPORTS", "DBID", deskId, "OBJIDS", chart, "CONNDBINFOID", "-1")[1];
		assertTrue(copied, copied.contains("\"copiedViewNames\":[\"Chart\"]"));
		assertEquals("Region,Amount (Sum)\nNorth,7\n", api(path(desk, "Chart"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}

	/** The workspace's cross-grid copy holds each table's rows under its columns, the row id once, and its views in the data dictionary. */
	@Test
	public void crossGridCopyHoldsTheRowsOnce() throws Exception
	{
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(path(ws, null), "ZOHO_ACTION=CROSSGRIDDBEXPORT&ZOHO_OUTPUT_FORMAT=XML&WITHDATA=true&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"))))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			{
				files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n"));
			}
		}
		assertEquals("__ZDBID,Region,Product,Amount\n1,East,A,10\n2,West,B,20\n3,East,B,5\n", files.get("Orders"));
		assertTrue(files.get("___ZDBDATADICTIONARY.xml").contains("name=\"Pivot\" description=\"\" type=\"3\""));
	}

	/** The export servlet (as the page calls it) writes a chart's and a pivot's rows, and a table as HTML under its name. */
	@Test
	public void exportServletWritesAnalysisViews() throws Exception
	{
		String[] chart = servlet("Chart", "ANALYSIS", "CSV");
		assertEquals("East,15\nWest,20\n", chart[1].replace("\r\n", "\n"));
		assertEquals("East,10,5,15\nWest,,20,20\n", servlet("Pivot", "PIVOT", "CSV")[1].replace("\r\n", "\n"));
		String html = servlet("Orders", "SHEET", "HTML")[1];
		assertTrue(html, html.contains("<div class=\"apititle\" style=\"margin-bottom:3px;\">Orders</div>"));
	}

	private static String[] servlet(String view, String whichView, String type) throws Exception
	{
		String id = rows("SELECT o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND o.NAME = '" + view + "'").get(0).get(0);
		String[] answer = api("/exportfiles/" + view, "EXPORT", "OBJID", id, "EXPORTTYPE", type, "OUTFILE", view, "WHICHVIEW", whichView, "MULTIVIEW", "false", "WHATTO", "view");
		assertEquals(answer[1], "200", answer[0]);
		return answer;
	}
}
