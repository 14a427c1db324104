package com.adventnet.zoho.db.restapi.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.mobilebiapi.ZRMobileBIDashboardResource;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.onpremise.OnPremRequests;
import com.adventnet.zoho.db.service.ServerTestSupport;
import com.zoho.reports.global_notification.ZRGenericNotification;
import com.zoho.reports.global_notification.ZRNotificationConstants;
import com.zoho.sas.container.AppResources;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST API's resources, called as Jersey calls them, for a signed-up user with a workspace of their own. */
public class ZRAPIResourceTest
{
	public static final long OWNER = 9101L;
	public static final long GUEST = 9102L;
	public static Long workspaceId;
	public static Long viewId;

	@BeforeClass
	public static synchronized void signUpWithWorkspace() throws Exception
	{
		if (workspaceId != null)
		{
			return;
		}
		System.setProperty("share.max.email.count", "50");
		ServerTestSupport.startDatabaseLayer();
		// As the server's start does: its settings, then the domains.
		String home = AppResources.getProperty("server.home");
		AppResources.setProperty("server.dir", home);
		AppResources.load(null, home + "/conf/app.properties");
		ZDBDomainAPI.init();
		// The server's admin, who signed in when it was installed.
		CreatorUser.remember(OnPremRequests.ADMIN_ZUID, "admin", OnPremRequests.ADMIN_EMAIL);
		HttpServletRequest request = request(OWNER, new HashMap<String, String>());
		ZRDefaultUserHandler.allocateSchema(OWNER, request, true);
		// A workspace with one table, stored as the importer stores them (making one through the
		// product is behind the licence check).
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		DataObject dao = DataAccess.constructDataObject();
		Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, "Sales", "Quarterly sales", false, "ZohoReports", OWNER);
		ImportDataController.createDefaultFolder(req, dbId, dao);
		ZDBPersistenceUtil.add(dao);
		workspaceId = (Long) dao.getFirstValue("ZDBDatabase", "ID");
		DataObject table = DataAccess.constructDataObject();
		ZDBMetaDataUtil.addNewTableDetails(table, workspaceId, "Orders", "", 0, System.currentTimeMillis(), "owner@example.com", 0, null, 0, OWNER, req);
		ZDBPersistenceUtil.add(table);
		viewId = (Long) table.getFirstValue("ZDBDBObject", 1);
	}

	/** A request of the signed-in user (owner or guest, as the sign-in filter leaves it) with the parameters. */
	public static HttpServletRequest request(long zuid, Map<String, String> params)
	{
		String name = zuid == OWNER ? "owner" : "guest";
		CreatorUser.remember(zuid, name, name + "@example.com");
		IAMUtil.setCurrentUser(IAMDirectory.getUser(zuid));
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getParameter": return params.get(args[0]);
				case "getParameterValues": return params.containsKey(args[0]) ? new String[] {params.get(args[0])} : null;
				case "getParameterMap": { Map<String, String[]> map = new HashMap<String, String[]>(); params.forEach((k, v) -> map.put(k, new String[] {v})); return map; }
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				case "removeAttribute": attributes.remove(args[0]); return null;
				case "getHeader": return "X-ZUID".equals(args[0]) ? String.valueOf(zuid) : null;
				case "getRequestURI": return "/restapi/v2/workspace";
				case "getRequestURL": return new StringBuffer("http://127.0.0.1:8080/restapi/v2/workspace");
				case "getServerName": return "127.0.0.1";
				case "getScheme": return "http";
				case "getServerPort": return 8080;
				case "getCharacterEncoding": return "UTF-8";
				case "getLocale": return java.util.Locale.ENGLISH;
				default: return null;
			}
		});
	}

	public static Map<String, String> config(String json)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("config", json);
		return params;
	}

	/** The error a resource call ends in (null when it succeeds), as the exception mapper answers it. */
	static String errorOf(Callable<Response> call)
	{
		try
		{
			call.call();
			return null;
		}
		catch (Exception e)
		{
			assertTrue(e instanceof ZDBException);
			Response answer = new ZRAPIExceptionMapper().toResponse(e);
			assertEquals(((ZDBException) e).errCode.httpStatusCode, answer.getStatus());
			return ((ZDBException) e).errCode.errorName;
		}
	}

	/** The entry of the list whose key holds the id (the lists span the org, whose other workspaces other test classes may have made). */
	static JSONObject find(JSONArray list, String key, long id)
	{
		for (int i = 0; i < list.length(); i++)
		{
			if (list.getJSONObject(i).getLong(key) == id)
			{
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError(key + " " + id + " not in " + list);
	}

	public static JSONObject data(Response response)
	{
		assertEquals(200, response.getStatus());
		return new JSONObject((String) response.getEntity()).getJSONObject("data");
	}

	@Test
	public void listsTheOwnersWorkspaces() throws Exception
	{
		JSONObject lists = data(new ZRAPIWorkspaceResource().getAllWorkspaces(request(OWNER, config("{}"))));
		JSONObject workspace = find(lists.getJSONArray("myWorkspaceList"), "workspaceId", workspaceId);
		assertEquals(workspaceId.longValue(), workspace.getLong("workspaceId"));
		assertEquals("Sales", workspace.getString("workspaceName"));
		assertEquals("owner@example.com", workspace.getString("createdBy"));
		assertEquals(0, lists.getJSONArray("sharedWorkspaceList").length());
		assertEquals(0, data(new ZRAPIWorkspaceResource().getAllWorkspaces(request(GUEST, config("{\"type\":\"myorg\"}")))).getJSONArray("workspaceList").length());
	}

	@Test
	public void listsTheViewsOfAWorkspaceWithTheUsersFavourites() throws Exception
	{
		ZRAPIViewResource resource = new ZRAPIViewResource();
		resource.workspaceId = workspaceId;
		JSONObject view = data(resource.getViewList(request(OWNER, config("{}")))).getJSONArray("viewList").getJSONObject(0);
		assertEquals(String.valueOf(viewId), view.getString("viewId"));
		assertEquals("Orders", view.getString("viewName"));
		assertEquals("Table", view.getString("viewType"));
		assertFalse(view.getBoolean("isFavourite"));
		assertTrue(data(resource.getUserPermissionForView(request(OWNER, config("{}")), viewId)).getJSONObject("permissions").getBoolean("share"));
		resource.addFavouriteView(request(OWNER, config("{}")), viewId);
		assertTrue(data(resource.getViewList(request(OWNER, config("{}")))).getJSONArray("viewList").getJSONObject(0).getBoolean("isFavourite"));
		resource.removeFavouriteView(request(OWNER, config("{}")), viewId);
		assertFalse(data(resource.getViewList(request(OWNER, config("{}")))).getJSONArray("viewList").getJSONObject(0).getBoolean("isFavourite"));
	}

	@Test
	public void givesAViewsInfo() throws Exception
	{
		ZRAPIViewInfoResource resource = new ZRAPIViewInfoResource();
		resource.viewId = viewId;
		JSONObject info = data(resource.getViewInfoFromId(request(OWNER, config("{}")))).getJSONObject("viewInfo");
		assertEquals("Orders", info.getString("viewName"));
		assertEquals("Table", info.getString("viewType"));
		assertEquals(String.valueOf(workspaceId), info.getString("workspaceId"));
	}

	/** Sharing to a new user needs the server's mail settings and a free user of its licence; refused, it stores nothing. */
	@Test
	public void aRefusedShareStoresNothing() throws Exception
	{
		ZRAPIShareResource resource = new ZRAPIShareResource();
		resource.workspaceId = workspaceId;
		String share = "{\"emailIds\":[\"guest@example.com\"],\"viewIds\":[" + viewId + "],\"permissions\":{\"read\":true,\"export\":true}}";
		try
		{
			resource.shareViews(request(OWNER, config(share)));
			fail();
		}
		catch (Exception refused)
		{
			// without mail settings ZROP_MAILCONFIG_MUST_TOSHARE_USERS, else the licence's user count
		}
		assertEquals(0, data(resource.getShareInfo(request(OWNER, config("{}")))).getJSONArray("userShareInfo").length());
		ZRAPIViewResource views = new ZRAPIViewResource();
		views.workspaceId = workspaceId;
		assertEquals("NOT_PERMITTED_VIEWS", errorOf(() -> views.getViewList(request(GUEST, config("{}")))));
		assertEquals(0, data(new ZRAPIWorkspaceResource().getAllWorkspaces(request(GUEST, config("{\"type\":\"sharedorg\"}")))).getJSONArray("workspaceList").length());
	}

	@Test
	public void rejectsBadRequests() throws Exception
	{
		assertEquals("INVALID_TYPE", errorOf(() -> new ZRAPIWorkspaceResource().getAllWorkspaces(request(OWNER, config("{\"type\":\"AllOrg\"}")))));
		assertEquals("INVALID_JSON_CONFIGURATION", errorOf(() -> new ZRAPIWorkspaceResource().getAllWorkspaces(request(OWNER, config("{type")))));
		ZRAPIShareResource share = new ZRAPIShareResource();
		share.workspaceId = workspaceId;
		assertEquals("READ_PERM_SHOULD_BE_TRUE_FOR_SHARING", errorOf(() -> share.shareViews(request(OWNER, config("{\"emailIds\":[\"guest@example.com\"],\"viewIds\":[" + viewId + "],\"permissions\":{\"export\":true}}")))));
		ZRAPIViewInfoResource info = new ZRAPIViewInfoResource();
		info.viewId = viewId;
		assertEquals("NOT_PERMITTED_OPERATION", errorOf(() -> info.getViewInfoFromId(request(GUEST, config("{}")))));
		assertEquals("NOT_PERMITTED_OPERATION", errorOf(() -> share.getShareInfo(request(GUEST, config("{}")))));
		ZRAPIViewResource views = new ZRAPIViewResource();
		views.workspaceId = workspaceId;
		assertEquals("NOT_PERMITTED_OPERATION", errorOf(() -> views.getUserPermissionForView(request(GUEST, config("{}")), viewId)));
	}

	/** A removal of a user's share from all views names no views. */
	@Test
	public void removesAShareFromAllViews() throws Exception
	{
		ZRAPIShareResource share = new ZRAPIShareResource();
		share.workspaceId = workspaceId;
		assertEquals(null, errorOf(() -> share.removeShare(request(OWNER, config("{\"emailIds\":[\"guest@example.com\"],\"removeAllViews\":true}")))));
	}

	@Test
	public void givesTheUsersOrg() throws Exception
	{
		long orgId = data(new ZRAPIOrgResource().getOwnOrgId(request(OWNER, config("{}")))).getLong("orgId");
		assertEquals(ZDBServiceOrgAPI.getIfZsoIdExist(OWNER).longValue(), orgId);
	}

	@Test
	public void listsMarksAndClearsTheUsersNotifications() throws Exception
	{
		new ZRGenericNotification(workspaceId, GUEST, System.currentTimeMillis(), ZRNotificationConstants.GENERIC, new JSONObject().put("message", "hello"), false, null, 0L, false).push(java.util.Collections.singleton(OWNER), null);
		ZRAPINotificationResource resource = new ZRAPINotificationResource();
		JSONObject list = data(resource.getGlobalNotifications(request(OWNER, config("{}"))));
		assertEquals(1, list.getJSONObject("count").getInt("newNotifications"));
		assertEquals("hello", list.getJSONArray("notifications").getJSONObject(0).getString("message"));
		assertEquals(0, data(resource.getGlobalNotifications(request(GUEST, config("{\"type\":\"count\"}")))).getInt("totalNotifications"));
		resource.markNotificationsAsRead(request(OWNER, config("{}")));
		JSONObject count = data(resource.getGlobalNotifications(request(OWNER, config("{\"type\":\"count\"}"))));
		assertEquals(0, count.getInt("newNotifications"));
		assertEquals(1, count.getInt("totalNotifications"));
		resource.clearGlobalNotifications(request(OWNER, config("{\"notificationTypes\":[" + ZRNotificationConstants.GENERIC + "]}")));
		assertEquals(0, data(resource.getGlobalNotifications(request(OWNER, config("{\"type\":\"count\"}")))).getInt("totalNotifications"));
	}

	@Test
	public void listsTheSampleWorkspacesDashboardsAlone() throws Exception
	{
		System.setProperty("mobileapp.sample.info", "[{\"workspaceId\":" + workspaceId + "}]");
		JSONObject sample = new JSONObject((String) new ZRAPIMobAppResource().getSampleWorkspaceInfo(request(OWNER, config("{}"))).getEntity()).getJSONArray("data").getJSONObject(0);
		assertEquals(workspaceId.longValue(), sample.getLong("workspaceId"));
		for (int i = 0; i < sample.getJSONArray("viewList").length(); i++)
		{
			assertFalse("Orders".equals(sample.getJSONArray("viewList").getJSONObject(i).getString("viewName")));
		}
	}

	@Test
	public void createsListsRenamesAndRecallsTheUsersDashboards() throws Exception
	{
		ZRMobileBIDashboardResource resource = new ZRMobileBIDashboardResource();
		Response created = resource.createDashboard(request(OWNER, config("{}")), "Overview", workspaceId, "{\"dashboardDesc\":\"All orders\",\"viewList\":[{\"viewId\":" + viewId + "}]}");
		long dashId = new JSONObject((String) created.getEntity()).getJSONObject("data").getLong("dashboardId");
		JSONObject lists = new JSONObject((String) resource.getDashboards(request(OWNER, config("{}"))).getEntity()).getJSONObject("data");
		JSONObject dashboard = find(lists.getJSONArray("myDashboards"), "dashboardId", dashId);
		assertEquals(dashId, dashboard.getLong("dashboardId"));
		assertEquals("Overview", dashboard.getString("dashboardName"));
		assertEquals("Sales", dashboard.getString("workspaceName"));
		assertEquals(0, lists.getJSONArray("sharedDashboards").length());
		JSONObject info = new JSONObject((String) resource.getDashboard(request(OWNER, config("{}")), dashId).getEntity()).getJSONObject("data").getJSONObject("dashboardInfo");
		assertEquals("Orders", info.getJSONObject("involvedViewsInfo").getJSONArray("viewList").getJSONObject(0).getString("viewName"));
		resource.addDashboardAsFavourite(request(OWNER, config("{}")), dashId);
		resource.renameDashboard(request(OWNER, config("{}")), dashId, "Summary", "All of them");
		resource.addRecentlyAccessedDashboard(request(OWNER, config("{}")), dashId);
		dashboard = find(new JSONObject((String) resource.getDashboards(request(OWNER, config("{}"))).getEntity()).getJSONObject("data").getJSONArray("myDashboards"), "dashboardId", dashId);
		assertEquals("Summary", dashboard.getString("dashboardName"));
		assertEquals("All of them", dashboard.getString("dashboardDesc"));
		assertTrue(dashboard.getBoolean("isFavourite"));
		JSONObject recent = new JSONObject((String) resource.getRecentlyAccessedDashboards(request(OWNER, config("{}"))).getEntity()).getJSONObject("data").getJSONArray("dashboardList").getJSONObject(0);
		assertEquals(dashId, recent.getLong("dashboardId"));
		assertEquals("Summary", recent.getString("dashboardName"));
	}
}
