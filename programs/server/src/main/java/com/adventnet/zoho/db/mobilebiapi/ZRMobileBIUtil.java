package com.adventnet.zoho.db.mobilebiapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.dashboard.ZDBDashboardConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ListTrashedView;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartAction;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work behind the mobile BI API: dashboards of the user and those shared to them, the views
 * placed in a dashboard (the ZRDashboardLayout rows of type VIEW, in layout order), template
 * workspaces, trash, favourites, recent views, copies and the app's own settings.
 *
 * Dashboard rows have the view list layout (0 id, 1 name, 5 description, 7 created, 9-13
 * modification info and owner, 14 sharer, 16 modified, 17 favourite, 19 workspace id, 20
 * workspace name). View rows: 0 id, 1 name, 2 type name, 3 graph type, 4 sub graph type, 5
 * workspace id, 6 created, 7 creator, 8 modified, 9 modifier, 10 y-axis count, 11 colour axis, 12
 * position in the dashboard, 13 title, 14 chart title, 15 parent view id.
 */
public class ZRMobileBIUtil implements ZDBMetaDataConstants
{
	private static final String LAYOUT = "ZRDashboardLayout";
	private static final String SETTINGS_PROP = "MOBILEBI_SETTINGS";

	// ---- dashboards of the user ----

	public static ArrayList<Object[]> getMyDashboards(ZDBRequest req) throws Exception
	{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID());
		return ZRAPIViewUtil.getAllMyViewListByType(req, zsoId, (long) TYPE_DASHBOARD);
	}

	public static ArrayList<Object[]> getSharedDashboards(ZDBRequest req) throws Exception
	{
		return ZRAPIViewUtil.getAllSharedViewListByType(req, (long) TYPE_DASHBOARD);
	}

	public static ArrayList<Object[]> getMyDashboardInfo(ZDBRequest req, Long dashId) throws Exception
	{
		return filterById(getMyDashboards(req), 0, dashId, null);
	}

	public static ArrayList<Object[]> getSharedDashboardInfo(ZDBRequest req, Long dbId, Long dashId) throws Exception
	{
		return filterById(getSharedDashboards(req), 0, dashId, dbId);
	}

	/** The rows whose column idCol is id (and, when dbId is given, whose workspace is dbId). */
	private static ArrayList<Object[]> filterById(ArrayList<Object[]> rows, int idCol, Long id, Long dbId)
	{
		ArrayList<Object[]> result = new ArrayList<Object[]>();
		for(Object[] row : rows)
		{
			if(id.equals(row[idCol]) && (dbId == null || dbId.equals(row[19])))
			{
				result.add(row);
			}
		}
		return result;
	}

	// ---- views of a dashboard ----

	/** The ids of the views placed in the dashboard, in layout order. */
	private static List<Long> getDashboardViewIds(Long dashId) throws Exception
	{
		Criteria cr = new Criteria(new Column(LAYOUT, 2), dashId, QueryConstants.EQUAL).and(new Column(LAYOUT, 4), "VIEW", QueryConstants.EQUAL);
		DataObject dao = DataAccess.get(LAYOUT, cr);
		dao.sortRows(LAYOUT, new SortColumn(new Column(LAYOUT, 1), true));
		List<Long> viewIds = new ArrayList<Long>();
		Iterator<Row> rows = dao.getRows(LAYOUT);
		while(rows.hasNext())
		{
			viewIds.add(((Number) rows.next().get(3)).longValue());
		}
		return viewIds;
	}

	/**
	 * The view rows of the dashboard, only those of objIds when given, and with readOnly only the
	 * views the user may read.
	 */
	private static ArrayList<Object[]> getViewsInfo(ZDBRequest req, Long dashId, Long[] objIds, boolean readableOnly) throws Exception
	{
		List<Long> wanted = objIds == null ? null : Arrays.asList(objIds);
		ArrayList<Object[]> views = new ArrayList<Object[]>();
		List<Long> viewIds = getDashboardViewIds(dashId);
		for(int i = 0; i < viewIds.size(); i++)
		{
			Long viewId = viewIds.get(i);
			if(wanted != null && !wanted.contains(viewId))
			{
				continue;
			}
			if(readableOnly && !ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANREAD"))
			{
				continue;
			}
			views.add(getViewRow(req, viewId, i));
		}
		return views;
	}

	private static Object[] getViewRow(ZDBRequest req, Long viewId, Integer position) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		Row obj = DataAccess.get("ZDBDBObject", new Criteria(new Column("ZDBDBObject", 1), viewId, QueryConstants.EQUAL)).getFirstRow("ZDBDBObject");
		Object[] view = new Object[16];
		view[0] = viewId;
		view[1] = vc.getDisplayName();
		view[2] = ZRAPIViewUtil.getTableSubType(vc.getViewType());
		view[5] = vc.getDBID();
		Long owner = obj == null ? null : obj.getLong("OWNER");
		Long modifiedBy = obj == null ? null : obj.getLong("MODIFIEDBY");
		view[6] = obj == null ? null : obj.getLong("CREATEDTIME");
		view[7] = owner;
		view[8] = obj == null ? null : obj.getLong("LASTMODIFIEDTIME");
		view[9] = modifiedBy != null ? modifiedBy : owner;
		view[10] = 0;
		view[11] = 0;
		view[12] = position;
		view[15] = vc.parentViewId;
		if(vc instanceof AnalysisViewConfig)
		{
			AnalysisViewConfig avc = (AnalysisViewConfig) vc;
			Object[] det = avc.getAnalysisDetails();
			if(det != null)
			{
				view[3] = det[1];
				view[4] = det[2];
				view[13] = det[3];
			}
			view[14] = avc.getTitleNDescForChart()[0];
			int[] axes = getAxisCounts(avc, req);
			view[10] = axes[0];
			view[11] = axes[1];
		}
		return view;
	}

	/** The number of y-axis columns of a chart, and 1 when it has a colour axis. */
	private static int[] getAxisCounts(AnalysisViewConfig avc, ZDBRequest req) throws Exception
	{
		int[] counts = new int[] {0, 0};
		DataObject vci = avc.getVCIDo(req);
		if(vci == null)
		{
			return counts;
		}
		Iterator<Row> rows = vci.getRows("ZAViewColInst");
		while(rows.hasNext())
		{
			Object axis = rows.next().get("VIEWTYPE");
			if("YAXIS".equals(axis))
			{
				counts[0]++;
			}
			else if("COLORAXIS".equals(axis))
			{
				counts[1] = 1;
			}
		}
		return counts;
	}

	public static HashMap<Long, ArrayList<Object[]>> getInvolvedViewsInfoForMyDashboards(ZDBRequest req, Long[] dashIds, Long[] objIds) throws Exception
	{
		HashMap<Long, ArrayList<Object[]>> viewsInfo = new HashMap<Long, ArrayList<Object[]>>();
		for(Long dashId : dashIds)
		{
			viewsInfo.put(dashId, getViewsInfo(req, dashId, objIds, false));
		}
		return viewsInfo;
	}

	public static ArrayList<Object[]> getInvolvedViewsInfoForMyDashboard(ZDBRequest req, Long dashId, Long[] objIds) throws Exception
	{
		return getViewsInfo(req, dashId, objIds, false);
	}

	public static ArrayList<Object[]> getInvolvedViewsInfoForSharedDashboard(ZDBRequest req, Long dbId, Long dashId, Long[] objIds) throws Exception
	{
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(dashId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(dashId, req, "CANREAD", " ");
		return getViewsInfo(req, dashId, objIds, true);
	}

	/** The layout of the dashboard as the dashboard page reads it. */
	public static JSONObject fetchDashboard(ZDBRequest req, Long dashId) throws Exception
	{
		DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashId, req);
		return dvc.getConfig(req, null);
	}

	/**
	 * The views of the dashboard (only repId when given) with their data, from the user's own
	 * dashboard or, for a dashboard shared to them, the views they may read.
	 */
	public static String getReportsResponse(ZDBRequest req, Long dashId, Long repId) throws Exception
	{
		Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId);
		Long[] objIds = repId == null ? null : new Long[] {repId};
		ArrayList<Object[]> views = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) ? getInvolvedViewsInfoForMyDashboard(req, dashId, objIds) : getInvolvedViewsInfoForSharedDashboard(req, dbId, dashId, objIds);
		return ZRMobileBIResponseUtil.getResponseForInvolvedViewsListForDashboard(req, views, true);
	}

	// ---- recent views, favourites ----

	public static ArrayList<Object[]> getRecentlyAccessedDashboards(ZDBRequest req) throws Exception
	{
		return ZRAPIViewUtil.getRecentViewListByType(req, new Integer[] {TYPE_DASHBOARD});
	}

	public static void addViewIntoRecentViews(ZDBRequest req, Long viewId) throws Exception
	{
		ZDBSecurityAPI.validateIfOperationAllowed(viewId, req, "CANREAD", " ");
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
		ZDBDataAPI.addToRecentItems(req, req.getZUID(), viewId, vc.viewDet);
	}

	public static void markDashboardAsFavourite(ZDBRequest req, Long dashId) throws Exception
	{
		ZRAPIViewUtil.addFavouriteView(req, ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId), dashId);
	}

	public static void removeDashboardFromFavourite(ZDBRequest req, Long dashId) throws Exception
	{
		ZRAPIViewUtil.removeFavouriteView(req, ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId), dashId);
	}

	// ---- settings of a report, the app's configuration ----

	public static void getSettingsInfoAsJson(JSONObject settingsJson, ZDBRequest req, Long repId) throws Exception
	{
		String settings = ZDBCacheAPI.getConfig(repId, req).getViewProp(SETTINGS_PROP);
		settingsJson.put("reportId", repId);
		settingsJson.put("settings_json", settings == null ? new JSONObject() : new JSONObject(settings));
	}

	public static void updateOrAddSettingsForAnalysisView(Long repId, Long dashId, JSONObject settings, ZDBRequest req) throws Exception
	{
		if(!getDashboardViewIds(dashId).contains(repId))
		{
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
		}
		AdminAction.addViewProps(SETTINGS_PROP, settings.toString(), repId, req);
	}

	public static JSONObject getAppConfig(ZDBRequest req) throws Exception
	{
		String appConfig = ZRMobileBIUserProps.getMobileBIUserProp(ZRMobileBIUserProps.APP_CONFIG, req.getZUID(), null);
		return appConfig == null ? new JSONObject() : new JSONObject(appConfig);
	}

	public static void addOrUpdateAppConfig(ZDBRequest req, JSONObject appConfig) throws Exception
	{
		ZRMobileBIUserProps.updateMobileBIUserProp(ZRMobileBIUserProps.APP_CONFIG, appConfig.toString(), req.getZUID());
	}

	public static void deleteAppConfig(ZDBRequest req) throws Exception
	{
		ZRMobileBIUserProps.deleteMobileBIUserProps(ZRMobileBIUserProps.APP_CONFIG, req.getZUID());
	}

	// ---- creating and changing dashboards ----

	private static void validateCanModify(ZDBRequest req, Long dashId) throws Exception
	{
		Long dbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId);
		if(!ZDBSecurityAPI.isDBOwner(dbId, req) && !ZDBSecurityAPI.isObjectOwner(dashId, req))
		{
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
		}
	}

	/** A new, empty dashboard of the workspace owned by the user, with their share entry, kept in the layout model (ZRDashboardSaved). */
	private static Long createDashboardObject(ZDBRequest req, Long dbId, String name, String desc) throws Exception
	{
		Row dbObj = ZDBMetaDataUtil.createDBObject(dbId, name, desc, TYPE_DASHBOARD, System.currentTimeMillis(), req.getZUID());
		DataObject metaData = new WritableDataObject();
		metaData.addRow(dbObj);
		Object newObjId = dbObj.get(1);
		String perms = ZDBPermissionsHandler.getPermStringFromArray(ZDBPermissionsHandler.getClientViewPermsForDBEntry(dbId, req, TYPE_DASHBOARD));
		ZADomainMap dm = req.getDomainMap();
		String zaId = dm.isCustomDomain() ? dm.getZAID() : null;
		metaData.addRow(ZDBMetaDataUtil.createUserPermission(newObjId, req.getEmailId(), perms, null, false, metaData, zaId));
		metaData.addRow(ZDBMetaDataUtil.createDBObjectInfo(newObjId));
		metaData.addRow(ZDBMetaDataUtil.addFolderView((Long) ListDBObjectsController.getDefaultFolderInfo(dbId)[0], newObjId));
		Row saved = new Row("ZDBDBObjectProps");
		saved.set(1, newObjId);
		saved.set(2, "ZRDashboardSaved");
		saved.set(3, "1");
		metaData.addRow(saved);
		ZDBPersistenceUtil.getPurePersistence().add(metaData);
		return (Long) ((UniqueValueHolder) newObjId).getValue();
	}

	/**
	 * Places the views at the end of the dashboard's layout: below all that it holds, two to a row,
	 * each of the mobile BI's default size (half the layout's width).
	 */
	private static void addViewsToLayout(ZDBRequest req, Long dashId, List<Long> viewIds) throws Exception
	{
		int bottom = 0;
		Iterator<Row> placed = DataAccess.get(LAYOUT, new Criteria(new Column(LAYOUT, 2), dashId, QueryConstants.EQUAL)).getRows(LAYOUT);
		while(placed.hasNext())
		{
			Row row = placed.next();
			Object y = row.get("Y"), height = row.get("HEIGHT");
			bottom = Math.max(bottom, (y == null ? 0 : ((Number) y).intValue()) + (height == null ? 0 : ((Number) height).intValue()));
		}
		DataObject dao = new WritableDataObject();
		for(int i = 0; i < viewIds.size(); i++)
		{
			Row row = new Row(LAYOUT);
			row.set(2, dashId);
			row.set(3, viewIds.get(i));
			row.set(4, "VIEW");
			row.set("X", (i % 2) * ZDBDashboardConstants.ZRDL_MOBILEBI_DEFAULT_WIDTH);
			row.set("Y", bottom + (i / 2) * ZDBDashboardConstants.ZRDL_MOBILEBI_DEFAULT_HEIGHT);
			row.set("WIDTH", ZDBDashboardConstants.ZRDL_MOBILEBI_DEFAULT_WIDTH);
			row.set("HEIGHT", ZDBDashboardConstants.ZRDL_MOBILEBI_DEFAULT_HEIGHT);
			dao.addRow(row);
		}
		ZDBPersistenceUtil.getPurePersistence().add(dao);
		ZDBCacheAPI.setConfigModified(dashId, req);
	}

	/** The layout rows of one dashboard copied to another, their views swapped through viewIdMap. */
	private static void copyLayout(ZDBRequest req, Long srcDashId, Long destDashId, Map<Long, Long> viewIdMap) throws Exception
	{
		DataObject src = DataAccess.get(LAYOUT, new Criteria(new Column(LAYOUT, 2), srcDashId, QueryConstants.EQUAL));
		src.sortRows(LAYOUT, new SortColumn(new Column(LAYOUT, 1), true));
		DataObject dao = new WritableDataObject();
		Iterator<Row> rows = src.getRows(LAYOUT);
		while(rows.hasNext())
		{
			Row srcRow = rows.next();
			Row row = new Row(LAYOUT);
			for(String col : srcRow.getColumns())
			{
				if(!(row.get(col) instanceof UniqueValueHolder))
				{
					row.set(col, srcRow.get(col));
				}
			}
			row.set(2, destDashId);
			Object viewId = srcRow.get(3);
			if(viewId != null && viewIdMap.containsKey(((Number) viewId).longValue()))
			{
				row.set(3, viewIdMap.get(((Number) viewId).longValue()));
			}
			dao.addRow(row);
		}
		ZDBPersistenceUtil.getPurePersistence().add(dao);
		ZDBCacheAPI.setConfigModified(destDashId, req);
	}

	/** The view ids of a "viewList" array of objects with "viewId", as the responses give them. */
	private static List<Long> getViewIds(JSONObject dashInfo) throws Exception
	{
		List<Long> viewIds = new ArrayList<Long>();
		JSONArray viewList = dashInfo.optJSONArray("viewList");
		for(int i = 0; viewList != null && i < viewList.length(); i++)
		{
			viewIds.add(viewList.getJSONObject(i).getLong("viewId"));
		}
		return viewIds;
	}

	private static void validateReadable(ZDBRequest req, Long dbId, List<Long> viewIds) throws Exception
	{
		for(Long viewId : viewIds)
		{
			ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(viewId, dbId, req);
			ZDBSecurityAPI.validateIfOperationAllowed(viewId, req, "CANREAD", " ");
		}
	}

	public static Long createDashboard(ZDBRequest req, Long destDbId, String dashName, JSONObject dashInfo) throws Exception
	{
		List<Long> viewIds = getViewIds(dashInfo);
		validateReadable(req, destDbId, viewIds);
		Long dashId = createDashboardObject(req, destDbId, dashName, dashInfo.optString("dashboardDesc", null));
		addViewsToLayout(req, dashId, viewIds);
		return dashId;
	}

	/** A new name or description, and a "viewList" that becomes the dashboard's views in its order. */
	public static void modifyDashboard(ZDBRequest req, Long dashId, JSONObject dashInfo) throws Exception
	{
		if(dashInfo.has("dashboardName") || dashInfo.has("dashboardDesc"))
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(dashId, req);
			String desc = vc.getDesc() == null ? null : vc.getDesc().toString();
			MetaDataAction.renameObject(dashId, dashInfo.optString("dashboardName", vc.getDisplayName()), dashInfo.optString("dashboardDesc", desc), System.currentTimeMillis(), req, false);
		}
		if(dashInfo.has("viewList"))
		{
			List<Long> viewIds = getViewIds(dashInfo);
			validateReadable(req, ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId), viewIds);
			DataAccess.delete(new Criteria(new Column(LAYOUT, 2), dashId, QueryConstants.EQUAL).and(new Column(LAYOUT, 4), "VIEW", QueryConstants.EQUAL));
			addViewsToLayout(req, dashId, viewIds);
		}
	}

	public static void renameDashboard(ZDBRequest req, Long dashId, String newName, String newDesc) throws Exception
	{
		MetaDataAction.renameObject(dashId, newName, newDesc, System.currentTimeMillis(), req, false);
	}

	public static void renameViweInDashboard(ZDBRequest req, Long dashId, Long repId, String newName, String newDesc) throws Exception
	{
		if(!getDashboardViewIds(dashId).contains(repId))
		{
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
		}
		MetaDataAction.renameObject(repId, newName, newDesc, System.currentTimeMillis(), req, false);
	}

	public static void updateGraphNSubGraphType(Long repId, String gt, String sgt, ZDBRequest req) throws Exception
	{
		ZDBSecurityAPI.validateModifyPermission(repId, req, " ");
		ChartAction.updateGraphNSubGraphType(repId, gt, sgt, req);
	}

	/** Takes the views out of the dashboard (they stay in the workspace); returns those removed. */
	public static List<Long> deleteViewsFromDashboard(ZDBRequest req, Long dashId, Long[] repIds) throws Exception
	{
		validateCanModify(req, dashId);
		List<Long> placed = getDashboardViewIds(dashId);
		List<Long> deleted = new ArrayList<Long>();
		for(Long repId : repIds)
		{
			if(placed.contains(repId) && !deleted.contains(repId))
			{
				deleted.add(repId);
			}
		}
		if(!deleted.isEmpty())
		{
			DataAccess.delete(new Criteria(new Column(LAYOUT, 2), dashId, QueryConstants.EQUAL).and(new Column(LAYOUT, 3), deleted.toArray(), QueryConstants.IN));
			ZDBCacheAPI.setConfigModified(dashId, req);
		}
		return deleted;
	}

	/** Moves the dashboards to the trash without the views placed in them. */
	public static void deleteDashboardsAlone(ZDBRequest req, Long[] dashIds) throws Exception
	{
		for(Long dashId : dashIds)
		{
			validateCanModify(req, dashId);
			ZDBMetaDataAPI.moveObjectToTrash(dashId, new HashMap(), false, dashId.toString(), req, false, false);
		}
	}

	/** The trashed dashboards of the user's workspaces (trash list rows). */
	public static ArrayList<Object[]> getDeletedViews(ZDBRequest req) throws Exception
	{
		ArrayList<Object[]> trashed = new ArrayList<Object[]>();
		for(Object[] workspace : ZRAPIWorkspaceUtil.getMyWorkspaceList(req))
		{
			TreeMap trash = ListTrashedView.trashViewsList((Long) workspace[3], req);
			for(Object group : trash.values())
			{
				for(Object[] view : (List<Object[]>) group)
				{
					if("Dashboard".equals(view[2]))
					{
						trashed.add(view);
					}
				}
			}
		}
		return trashed;
	}

	public static void restoreDashboards(ZDBRequest req, Long[] dashIds) throws Exception
	{
		Map<Long, List<String>> dbVsDashIds = new LinkedHashMap<Long, List<String>>();
		for(Long dashId : dashIds)
		{
			if(!ZDBSecurityAPI.isTrashObjectOwner(dashId, req))
			{
				throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
			}
			Long dbId = (Long) ZDBDataAPI.getTrashViewDetails(dashId)[6];
			dbVsDashIds.computeIfAbsent(dbId, k -> new ArrayList<String>()).add(dashId.toString());
		}
		for(Map.Entry<Long, List<String>> entry : dbVsDashIds.entrySet())
		{
			ZDBMetaDataAPI.restoreMultipleViews(entry.getValue().toArray(new String[0]), entry.getKey(), req, true);
		}
	}

	/** Shares each dashboard, with the views placed in it, as shareInfo says. */
	public static void shareDashboards(ZDBRequest req, Long[] dashIds, JSONObject shareInfo) throws Exception
	{
		Map<Long, Set<Long>> dbVsViews = new LinkedHashMap<Long, Set<Long>>();
		for(Long dashId : dashIds)
		{
			Set<Long> views = dbVsViews.computeIfAbsent(ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId), k -> new HashSet<Long>());
			views.add(dashId);
			views.addAll(getDashboardViewIds(dashId));
		}
		for(Map.Entry<Long, Set<Long>> entry : dbVsViews.entrySet())
		{
			JSONObject info = new JSONObject(shareInfo.toString());
			info.put("viewIds", new JSONArray(entry.getValue()));
			ZRAPIShareUtil.shareViews(req, entry.getKey(), info);
		}
	}

	// ---- copies ----

	/** A copy of the dashboard in its workspace, showing the same views. */
	public static Long copyDashboard(ZDBRequest req, Long dashId) throws Exception
	{
		ZDBSecurityAPI.validateIfOperationAllowed(dashId, req, "CANREAD", " ");
		ViewConfig vc = ZDBCacheAPI.getConfig(dashId, req);
		String desc = vc.getDesc() == null ? null : vc.getDesc().toString();
		Long newDashId = createDashboardObject(req, vc.getDBID(), "Copy of " + vc.getDisplayName(), desc); // No I18N
		copyLayout(req, dashId, newDashId, new HashMap<Long, Long>());
		return newDashId;
	}

	/**
	 * The template dashboard with its views copied into the workspace; the map holds each copied
	 * id (the dashboard's too) with its copy's.
	 */
	public static Map<Long, Long> addDashboardFromTemplate(ZDBRequest req, Long tempDashId, Long destDbId) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(tempDashId, req);
		List<Long> viewIds = getDashboardViewIds(tempDashId);
		Map<Long, Long> copied = new LinkedHashMap<Long, Long>(ZDBCopyReportAPI.copyReport(req, vc.getDBID(), destDbId, viewIds.toArray(new Long[0])));
		String desc = vc.getDesc() == null ? null : vc.getDesc().toString();
		Long newDashId = createDashboardObject(req, destDbId, vc.getDisplayName(), desc);
		copyLayout(req, tempDashId, newDashId, copied);
		copied.put(tempDashId, newDashId);
		return copied;
	}

	/** Copies the views into the destination dashboard's workspace and places the copies there. */
	private static Map<Long, Long> copyIntoDashboard(ZDBRequest req, Long srcDbId, Long desDashId, Long[] repIds) throws Exception
	{
		validateCanModify(req, desDashId);
		Long destDbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(desDashId);
		Map<Long, Long> copied = ZDBCopyReportAPI.copyReport(req, srcDbId, destDbId, repIds);
		List<Long> newIds = new ArrayList<Long>();
		for(Long repId : repIds)
		{
			newIds.add(copied.get(repId));
		}
		addViewsToLayout(req, desDashId, newIds);
		return copied;
	}

	public static Map<Long, Long> addReportFromTemplate(ZDBRequest req, Long desDashId, Long tempRepId) throws Exception
	{
		return copyIntoDashboard(req, ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(tempRepId), desDashId, new Long[] {tempRepId});
	}

	public static Map<Long, Long> copyReports(ZDBRequest req, Long dashId, Long desDashId, Long[] repIds) throws Exception
	{
		Long srcDbId = ZDBMetaDataAPI.checkAndReturnDBIdForViewFromDB(dashId);
		List<Long> placed = getDashboardViewIds(dashId);
		for(Long repId : repIds)
		{
			if(!placed.contains(repId))
			{
				throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
			}
			ZDBSecurityAPI.validateIfOperationAllowed(repId, req, "CANREAD", " ");
		}
		return copyIntoDashboard(req, srcDbId, desDashId, repIds);
	}

	/** Copies the reports into the destination dashboard and then applies dashInfo to it. */
	public static void duplicateReports(ZDBRequest req, Long dashId, Long desDashId, Long[] repIds, JSONObject dashInfo) throws Exception
	{
		copyReports(req, dashId, desDashId, repIds);
		if(dashInfo.has("dashboardName") || dashInfo.has("dashboardDesc"))
		{
			modifyDashboard(req, desDashId, dashInfo);
		}
	}

	// ---- template workspaces ----

	private static Set<Long> getViewsInFolders(Long[] folderIds) throws Exception
	{
		Set<Long> viewIds = new HashSet<Long>();
		DataObject dao = DataAccess.get("ZDBFolderView", new Criteria(new Column("ZDBFolderView", "FOLDERID"), folderIds, QueryConstants.IN));
		Iterator<Row> rows = dao.getRows("ZDBFolderView");
		while(rows.hasNext())
		{
			viewIds.add(((Number) rows.next().get("VIEWID")).longValue());
		}
		return viewIds;
	}

	/** The views of the workspace of the types (only ids, and only in folderIds, when given). */
	private static ArrayList<Object[]> getTemplateViews(ZDBRequest req, Long dbId, Integer[] types, Long[] ids, Long[] folderIds) throws Exception
	{
		List<Long> wanted = ids == null ? null : Arrays.asList(ids);
		Set<Long> inFolders = folderIds == null ? null : getViewsInFolders(folderIds);
		ArrayList<Object[]> views = new ArrayList<Object[]>();
		for(Object[] view : ZRAPIViewUtil.getViewListForWorkspace(req, dbId, types, null, null, null, null, false, null, null))
		{
			Long viewId = (Long) view[0];
			if((wanted == null || wanted.contains(viewId)) && (inFolders == null || inFolders.contains(viewId)))
			{
				views.add(view);
			}
		}
		return views;
	}

	/** Rows: 0 name, 1 id, 2 type, 3 workspace id, 4 created, 5 owner, 6 modified, 7 description, 8 workspace name. */
	public static ArrayList<Object[]> getDashboardsForTempDB(ZDBRequest req, Long dbId, Long[] dashIds) throws Exception
	{
		return getDashboardsForTempDB(req, dbId, dashIds, null);
	}

	public static ArrayList<Object[]> getDashboardsForTempDB(ZDBRequest req, Long dbId, Long[] dashIds, Long[] folderIds) throws Exception
	{
		ArrayList<Object[]> dashboards = new ArrayList<Object[]>();
		for(Object[] view : getTemplateViews(req, dbId, new Integer[] {TYPE_DASHBOARD}, dashIds, folderIds))
		{
			dashboards.add(new Object[] {view[1], view[0], view[4], view[9], view[7], view[13], view[16], view[5], ZDBMetaDataUtil.getDatabaseNameForId(dbId)});
		}
		return dashboards;
	}

	public static HashMap<Long, ArrayList<Object[]>> getInvolvedViewInfoForTempDBDashboards(ZDBRequest req, Long dbId, Long[] dashIds, Long[] objIds) throws Exception
	{
		HashMap<Long, ArrayList<Object[]>> viewsInfo = new HashMap<Long, ArrayList<Object[]>>();
		for(Long dashId : dashIds)
		{
			viewsInfo.put(dashId, getInvolvedViewsInfoForTempDBDashboard(req, dbId, dashId, objIds));
		}
		return viewsInfo;
	}

	public static ArrayList<Object[]> getInvolvedViewsInfoForTempDBDashboard(ZDBRequest req, Long dbId, Long dashId, Long[] repIds) throws Exception
	{
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(dashId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(dashId, req, "CANREAD", " ");
		return getViewsInfo(req, dashId, repIds, true);
	}

	/** The reports (all but tables and dashboards) as view rows with the name first and the id second. */
	public static ArrayList<Object[]> getReportsForTempDB(ZDBRequest req, Long zuId, Long dbId, Long[] repIds) throws Exception
	{
		return getReportsForTempDB(req, zuId, dbId, repIds, null);
	}

	public static ArrayList<Object[]> getReportsForTempDB(ZDBRequest req, Long zuId, Long dbId, Long[] repIds, Long[] folderIds) throws Exception
	{
		Integer[] types = new Integer[] {1, 2, 3, 4, 6};
		ArrayList<Object[]> reports = new ArrayList<Object[]>();
		for(Object[] view : getTemplateViews(req, dbId, types, repIds, folderIds))
		{
			Object[] row = getViewRow(req, (Long) view[0], null);
			Object id = row[0];
			row[0] = row[1];
			row[1] = id;
			reports.add(row);
		}
		return reports;
	}
}
