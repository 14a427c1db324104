package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The search suggestions over the shipped geo names, and the on-premise sample workspaces, through the web app as ScreensTest starts it. */
public class SearchAndSamplesTest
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

	/** The suggestions answer their posted events from the shipped countries and states: the countries' list, and a country's states. */
	@Test
	public void suggestionsListCountriesAndTheirStates() throws Exception
	{
		String[] countries = ScreensTest.request("POST", "/ZRSearchSuggest.cc", "ZDBACTION", "COUNTRIES_LISTFETCH");
		assertEquals(countries[1], "200", countries[0]);
		JSONObject first = new JSONArray(countries[1]).getJSONObject(0);
		assertEquals(countries[1], "Australia", first.getString("label"));
		assertEquals(countries[1], "AU", first.getString("value"));
		String[] states = ScreensTest.request("POST", "/ZRSearchSuggest.cc", "ZDBACTION", "CUSTOM_PARLOC_SEARCH", "GEOROLE", "2", "COUNTRYLOCNAME", "India");
		assertEquals(states[1], "[\"Karnataka\",\"Kerala\",\"Tamil Nadu\"]", states[1]);
	}

	/** A sample workspace, recorded as the sample data's set-up records it (its id as the system property of the sample's name), is listed by the sample workspaces page. */
	@Test
	public void sampleWorkspaceIsListed() throws Exception
	{
		long dbId = ScreensTest.workspace("Super Store Sales " + System.nanoTime());
		ZRUserAnalyticsAPI.updateSysProp("Super_Store_Sales_SampleDB_DBID", String.valueOf(dbId));
		String[] page = ScreensTest.request("GET", "/ZROPSampleDatabases.cc");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<th>ZROP_SALES_DBID</th><td>" + dbId + "</td>"));
		assertTrue(page[1], page[1].contains("<th>ZROP_XERO_DBID</th><td></td>"));
	}

	/** A user whose first request since the start is a screen (the home page) is set up by the sign-in's user handler, as at a first sign-in, and the page renders. */
	@Test
	public void newUsersFirstScreenRenders() throws Exception
	{
		java.lang.reflect.Field base = ScreensTest.class.getDeclaredField("base");
		base.setAccessible(true);
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(base.get(null) + "/ZDBHome.cc").openConnection();
		long zuid = 70000000L + System.nanoTime() % 1000000L;
		con.setRequestProperty("X-ZUID", String.valueOf(zuid));
		con.setRequestProperty("X-User-Name", "new" + zuid);
		con.setRequestProperty("X-User-Email", "new" + zuid + "@zaop.com");
		assertEquals(200, con.getResponseCode());
	}
}
