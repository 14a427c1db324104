package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report API's lists answer the address they were asked at; a deleted column's name is given to a new column. */
public class ReportAPIAddressAndColumnTest
{
	private static String ws;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ws = "Address " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		ReportAPITestSupport.stop();
	}

	private static JSONObject response(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("response");
	}

	@Test
	public void listsAnswerTheirAddress() throws Exception
	{
		assertEquals(path(null, null), response(api(path(null, null), "MYDBLIST")).getString("uri"));
		assertEquals(path(ws, null), response(api(path(ws, null), "FOLDERLIST")).getString("uri"));
	}

	@Test
	public void deletedColumnNameReused() throws Exception
	{
		String sales = path(ws, "Sales");
		response(api(sales, "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n"));
		response(api(sales, "ADDCOLUMN", "ZOHO_COLUMNNAME", "Note", "ZOHO_DATATYPE", "PLAIN"));
		response(api(sales, "DELETECOLUMN", "ZOHO_COLUMNNAME", "Note"));
		response(api(sales, "ADDCOLUMN", "ZOHO_COLUMNNAME", "Note", "ZOHO_DATATYPE", "NUMBER"));
		response(api(sales, "ADDROW", "Region", "West", "Amount", "3", "Note", "7"));
		assertEquals("Region,Amount,Note\nEast,10,\nWest,3,7\n", api(sales, "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
	}
}
