package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The model screen's relationship suggestions, through the web app as ScreensTest starts it. */
public class ModelScreenTest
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

	/** A table's relationship suggestions list the columns of the workspace's other tables that it could join, by their tables. */
	@Test
	public void relationshipSuggestionsListTheOtherTablesColumns() throws Exception
	{
		long dbId = ScreensTest.workspace("Model " + System.nanoTime());
		long orders = ScreensTest.table(dbId, "Orders", "<COLUMN FIELDNAME=\"Customer ID\" DATATYPE=\"5\"/><COLUMN FIELDNAME=\"amount\" DATATYPE=\"5\"/>")[0];
		ScreensTest.table(dbId, "Customers", "<COLUMN FIELDNAME=\"Customer ID\" DATATYPE=\"5\"/><COLUMN FIELDNAME=\"name\" DATATYPE=\"1\"/>");
		String[] answer = ScreensTest.request("POST", "/ModelViewController.cc", "ZDBACTION", "SUGGESTRELATIONSHIPFORTABLE", "DBID", String.valueOf(dbId), "OBJID", String.valueOf(orders));
		assertEquals(answer[1], "200", answer[0]);
		JSONObject suggestions = new JSONObject(answer[1]);
		assertEquals("true", suggestions.getString("suitableTableFound"));
		String columns = suggestions.getJSONObject("TABLECOLUMNMAP").toString();
		assertTrue(columns, columns.contains("\"Customer ID\",\"Customers\"") && columns.contains("\"name\",\"Customers\"") && !columns.contains("Orders"));
	}
}
