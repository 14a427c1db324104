package com.zoho.reports.framework.template;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lookups that copying reports between workspaces needs: views by name, tables, and what depends on them. */
public class ZDBCopyReportUtil
{
	/** Every active view of the workspace that depends, directly or through other views, on the given objects. */
	public static ArrayList<Long> getAllDependentViews(ArrayList<Long> objIds, long dbId, ZDBRequest req) throws Exception
	{
		if (objIds == null || objIds.isEmpty())
		{
			return new ArrayList<>();
		}
		List<Object> dependents = ZDBTrashUtil.getObjIdsChildDependents(objIds, dbId, "ACTIVE", false, req);
		@SuppressWarnings("unchecked")
		Set<Long> childViews = (Set<Long>) dependents.get(0);
		ArrayList<Long> views = new ArrayList<>(childViews);
		views.removeAll(objIds);
		return views;
	}

	/** The id of the view of the given name in the workspace. */
	public static Long getViewId(String viewName, Long dbId, ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetViewIdByName", new Object[][] {{"DBID", dbId}, {"VIEWNAME", viewName}});
		Object viewId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
		if (viewId == null)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.OBJECT_NOT_PRESENT, new Object[] {viewName}, null);
		}
		return ((Number) viewId).longValue();
	}

	/** Whether the view is a table, that is, has a table of its own. */
	public static boolean isTable(ZDBRequest req, long objId) throws Exception
	{
		return ZDBMetaDataUtil.getTableIdForObjectId(objId) != null;
	}

	/** Keeps the ids that a copy of objects of a connector's workspace gave (old to new, views and columns), so syncs find the copies. */
	public static void checkAndStoreIdMapForObjCopy(Long dbId, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		if (!ConnectorUtil.getConnectorDetsForDB(dbId, new Integer[] {ConnectorConstants.CONN_NOT_DELETED}).isEmpty())
		{
			storeIdMap(dbId, mf);
		}
	}

	/** Keeps the ids that the copy of a workspace into newDBId gave. */
	public static void handleIdMapStorage(ZDBRequest req, ZDBMetaDataFetchUtil.MetaDataFetcher mf, Long newDBId) throws Exception
	{
		storeIdMap(newDBId, mf);
	}

	private static void storeIdMap(Long dbId, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		for (Map<Long, Long> ids : java.util.Arrays.asList(mf.oldObjIdVsNewObjIdMap, mf.oldColIdVsNewColIdMap))
		{
			String kind = ids == mf.oldObjIdVsNewObjIdMap ? "VIEW" : "COLUMN";
			for (Map.Entry<Long, Long> id : ids.entrySet())
			{
				SQLQueryAPI.executeUpdate("ZRAddCopyIdMap", new Object[][] {{"DBID", dbId}, {"KIND", kind}, {"OLDID", id.getKey()}, {"NEWID", id.getValue()}}, new RptSQLAdapter(dbId));
			}
		}
	}
}
