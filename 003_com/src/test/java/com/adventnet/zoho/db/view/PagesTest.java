package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.service.WebAppClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pages that screens and actions send the browser to, through the web app as WebAppClient starts it (behind the licence filter). */
public class PagesTest
{
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		WebAppClient.start("_pages");
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
	}

	/** The public and sample workspaces' screens send the browser to their addresses, which show the public workspaces' list and the installation's sample workspaces. */
	@Test
	public void publicAndSampleAddressesShowTheirLists() throws Exception
	{
		String[] redirect = WebAppClient.request("GET", "/ZDBPublicDatabases.cc");
		assertEquals("302", redirect[0]);
		String[] page = WebAppClient.request("GET", "/workspace/public");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<h1>ZDBPublicDatabases</h1>") && page[1].contains("<h2>ListDatabasesController</h2>") && page[1].contains("<th>ZDB_LISTTYPE</th><td>PUBLIC</td>"));
		page = WebAppClient.request("GET", "/workspace/sample");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<h1>ZDBSampleDatabases</h1>") && page[1].contains("<h2>ZROPSampleDatabases</h2>") && page[1].contains("<th>ZROP_SALES_DBID</th>"));
	}
}
