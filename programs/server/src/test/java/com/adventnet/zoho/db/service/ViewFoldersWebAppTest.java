package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The views that the report API makes (a chart from JSON, a dashboard, a copy of a chart) are put in the workspace's
 * default folder, where the folder list and the mobile app's folder listings find them; through the running web app
 * behind the licence filter, as its administrator (the tests' general util answers the report API's licence question).
 */
public class ViewFoldersWebAppTest
{
	private static Object licensed;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		WebAppClient.start("_folders");
		ReportAPITestSupport.freePlan(WebAppClient.admin.getZUID());
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		licensed = util.get(null);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed());
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, licensed);
		WebAppClient.stop();
	}

	private static String body(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].trim();
	}

	private static JSONObject api(String path, String action, String... params) throws Exception
	{
		String[] all = new String[params.length + 8];
		System.arraycopy(new String[] {"ZOHO_ACTION", action, "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0"}, 0, all, 0, 8);
		System.arraycopy(params, 0, all, 8, params.length);
		return new JSONObject(body(request("POST", "/api/" + java.net.URLEncoder.encode(WebAppClient.admin.getPrimaryEmail(), "UTF-8") + path, all)));
	}

	private static String get(String path) throws Exception
	{
		return body(request("GET", "/mobilebiapi/templates/" + path));
	}

	/**
	 * A chart made from JSON, its save-as copy and a dashboard are in the workspace's default folder, a copy into another
	 * workspace in that one's, and a table saved as into a named folder in that folder, as the mobile app lists them.
	 */
	@Test
	public void madeViewsAreInTheirFolders() throws Exception
	{
		long workspace = api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Folders").getJSONObject("response").getJSONObject("result").getLong("dbid");
		long other = api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Other").getJSONObject("response").getJSONObject("result").getLong("dbid");
		api("/Folders/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n");
		api("/Other/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nNorth,1\n");
		String chart = api("/Folders/Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"ByRegion\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}").getJSONObject("response").getJSONObject("result").get("viewid").toString();
		api("/Folders", "SAVEAS", "ZOHO_VIEWTOCOPY", "ByRegion", "ZOHO_NEW_VIEWNAME", "ByRegion 2");
		api("/Folders", "COPYREPORT", "ZOHO_VIEWTOCOPY", "ByRegion", "ZOHO_DATABASE_NAME", "Other");
		api("/Folders/Orders", "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\"" + chart + "\"}]}");
		String made = body(request("POST", "/api/" + java.net.URLEncoder.encode(WebAppClient.admin.getPrimaryEmail(), "UTF-8") + "/Folders", "ZOHO_ACTION", "CREATEFOLDER", "ZOHO_OUTPUT_FORMAT", "XML", "ZOHO_ERROR_FORMAT", "XML", "ZOHO_API_VERSION", "1.0", "DBID", String.valueOf(workspace), "FOLDERNAME", "Copies"));
		String copies = made.replaceAll("(?s).*<folderid>(\\d+)</folderid>.*", "$1");
		api("/Folders", "SAVEAS", "ZOHO_VIEWTOCOPY", "Orders", "ZOHO_NEW_VIEWNAME", "Orders 2", "ZOHO_FOLDERNAME", "Copies");
		assertEquals("[ByRegion 2, ByRegion]", names(get(workspace + "/folder/1/reports"), "viewList", "viewName"));
		assertEquals("[Board]", names(get(workspace + "/folder/1/dashboards"), "dashboardList", "dashboardName"));
		String copied = get(other + "/folder/" + ReportAPITestSupport.rows("SELECT FOLDERID FROM ZDBFolder WHERE DBID = " + other).get(0).get(0) + "/reports");
		assertEquals("[ByRegion]", names(copied, "viewList", "viewName"));
		// the copy is on the other workspace's table of the same name
		assertEquals(ReportAPITestSupport.rows("SELECT ID FROM ZDBDBObject WHERE NAME = 'Orders' AND DBID = " + other).get(0).get(0), names(copied, "viewList", "parentViewId").replaceAll("[\\[\\]]", ""));
		assertEquals(copies, ReportAPITestSupport.rows("SELECT fv.FOLDERID FROM ZDBFolderView fv INNER JOIN ZDBDBObject o ON o.ID = fv.VIEWID WHERE o.NAME = 'Orders 2'").get(0).get(0));
	}

	private static String names(String listing, String list, String name)
	{
		List<Object> names = new ArrayList<Object>();
		JSONArray views = new JSONObject(listing).getJSONObject("data").getJSONArray(list);
		for (int i = 0; i < views.length(); i++)
		{
			names.add(views.getJSONObject(i).get(name));
		}
		return names.toString();
	}
}
