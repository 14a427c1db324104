package com.zoho.reports.sharing;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Views shared with some of their columns only: each permission of such a share lists the
 * columns it gives (ZRSharedColumns); a permission that lists none gives all columns.
 */
public class ZRColumnShareUtil
{
	/** Sets the columns that the permissions on the view give, in place of those they gave before. */
	public static void setSharedColumnsForViewPermissions(List permIds, JSONArray columnIds, Long dbId, long objId, ZDBRequest req) throws Exception
	{
		removeExistingSharedColIds(permIds, dbId);
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		for (Object permId : permIds)
		{
			for (int i = 0; i < columnIds.length(); i++)
			{
				SQLQueryAPI.executeUpdate("ZRInsertSharedColumn", new Object[][] {{"PERMISSIONID", permId}, {"VIEWID", objId}, {"COLUMNID", Long.parseLong(columnIds.get(i).toString())}}, adapter);
			}
		}
		ZDBCacheAPI.setConfigModified(objId, req);
	}

	public static void removeExistingSharedColIds(List permIds, Long dbId) throws Exception
	{
		if (permIds != null && !permIds.isEmpty())
		{
			SQLQueryAPI.executeUpdate("ZRDeleteSharedColumns", new Object[][] {{"PERMIDS", permIds.toArray()}}, new RptSQLAdapter(dbId));
		}
	}

	/** The columns of the view that the permission gives; empty when it gives all. */
	public static List<Long> getSharedColumnIdsForPermissionId(Long permId, Long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetSharedColumns", new Object[][] {{"PERMISSIONID", permId}, {"VIEWID", objId}});
		List<Long> columnIds = new ArrayList<>();
		for (Object id : SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(objId)))
		{
			columnIds.add(((Number) id).longValue());
		}
		return columnIds;
	}
}
