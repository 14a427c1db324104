package com.adventnet.zoho.db.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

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

	/**
	 * The sample data's set-up (ZROPSAMPLEDEMODATA) restores an exported workspace with its data beside the workspace it was exported from, and again for a
	 * new user: each time a new workspace with its own table, which holds the exported CSV's rows once its import runs; the new user owns its views,
	 * shared to the public visitor; the sample workspaces page lists the last one.
	 */
	@Test
	public void sampleDataMakesANewWorkspaceEachTime() throws Exception
	{
		long source = ScreensTest.workspace("Sample source " + System.nanoTime());
		ScreensTest.importCsv(source);
		byte[] zip = connection("/ZDBAdminActionMI.ma?ZDBACTION=EXPORTDBASXML&WITHDATA=true&DBID=" + source, null).getInputStream().readAllBytes();
		long csvRows = -1;
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip)))
		{
			for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null;)
			{
				csvRows = entry.getName().equals("Sales") ? new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\r?\n").length - 1 : csvRows;
			}
		}
		assertEquals(2L, csvRows);
		long dbId = 0;
		for (String zuid : new String[] {null, String.valueOf(72000000L + System.nanoTime() % 1000000L)})
		{
			HttpURLConnection con = connection("/ZDBAdminActionMI.ma", zuid);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
			try (java.io.OutputStream out = con.getOutputStream())
			{
				out.write(("--part\r\nContent-Disposition: form-data; name=\"ZDBACTION\"\r\n\r\nZROPSAMPLEDEMODATA\r\n--part\r\nContent-Disposition: form-data; name=\"DBNAME\"\r\n\r\nSuper Store Sales\r\n"
						+ "--part\r\nContent-Disposition: form-data; name=\"WITHDATA\"\r\n\r\ntrue\r\n--part\r\nContent-Disposition: form-data; name=\"FILE\"; filename=\"sample.zip\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(zip);
				out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, con.getResponseCode());
			String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			java.util.regex.Matcher id = java.util.regex.Pattern.compile("DBID :(\\d+)").matcher(answer);
			assertTrue(answer, id.find() && Long.parseLong(id.group(1)) > Math.max(source, dbId));
			dbId = Long.parseLong(id.group(1));
			String table = (String) ScreensTest.value("SELECT t.TABLE_NAME FROM TableDetails t JOIN ZDBTable z ON z.ID = t.TABLE_ID JOIN ZDBDBObject o ON o.ID = z.OBJID WHERE o.DBID = ?", dbId);
			com.adventnet.zoho.db.common.newscheduler.ScheduledRun.fire(((Number) ScreensTest.value("SELECT s.INSTANCEID FROM ZDBImportSyncStatus s JOIN ZDBDBObject o ON o.ID = s.VIEWID WHERE o.DBID = ?", dbId)).longValue());
			assertEquals(csvRows, ((Number) ScreensTest.value("SELECT COUNT(*) FROM " + table)).longValue());
			if (zuid != null)
			{
				assertEquals(0L, ((Number) ScreensTest.value("SELECT COUNT(*) FROM ZDBDBObject WHERE DBID = ? AND OWNER_ZUID <> ?", dbId, Long.parseLong(zuid))).longValue());
				assertEquals(ScreensTest.value("SELECT COUNT(*) FROM ZDBDBObject WHERE DBID = ?", dbId), ScreensTest.value("SELECT COUNT(DISTINCT p.OBJID) FROM ZDBViewPermission p JOIN ZDBDBObject o ON o.ID = p.OBJID WHERE o.DBID = ? AND p.SHAREDTO = -20", dbId));
			}
		}
		String[] page = ScreensTest.request("GET", "/ZROPSampleDatabases.cc");
		assertEquals(page[1], "200", page[0]);
		assertTrue(page[1], page[1].contains("<th>ZROP_SALES_DBID</th><td>" + dbId + "</td>"));
		assertTrue(page[1], page[1].contains("<th>ZROP_XERO_DBID</th><td></td>"));
	}

	/** A connection to the web app as the administrator, or as the new user of the id given. */
	private static HttpURLConnection connection(String path, String zuid) throws Exception
	{
		java.lang.reflect.Field base = ScreensTest.class.getDeclaredField("base");
		base.setAccessible(true);
		java.lang.reflect.Field admin = ScreensTest.class.getDeclaredField("admin");
		admin.setAccessible(true);
		com.adventnet.iam.User user = (com.adventnet.iam.User) admin.get(null);
		HttpURLConnection con = (HttpURLConnection) new java.net.URL(base.get(null) + path).openConnection();
		con.setRequestProperty("X-ZUID", zuid == null ? String.valueOf(user.getZUID()) : zuid);
		con.setRequestProperty("X-User-Name", zuid == null ? "admin" : "new" + zuid);
		con.setRequestProperty("X-User-Email", zuid == null ? user.getPrimaryEmail() : "new" + zuid + "@zaop.com");
		return con;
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
