package com.zoho.reports.sharing;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.List;

/** Finds the views that users built on columns shared to them when that access is taken away. */
public class ZRRevokeColAccessHandler
{
	public static final String REMOVEUSERFORDB = "REMOVEUSERFORDB";
	public static final String REMOVEGROUP = "REMOVEGROUP";

	private static List<Long> asLongs(List<Object> ids)
	{
		List<Long> longs = new ArrayList<>();
		for (Object id : ids)
		{
			longs.add(((Number) id).longValue());
		}
		return longs;
	}

	/**
	 * The views that the users (REMOVEUSERFORDB: their ids; REMOVEGROUP: the members of the
	 * groups) built in the workspace on views shared to them with some columns only. They are
	 * deleted by the returned object's deleteDepViewsOnRevokeColAccess, once the access is gone.
	 */
	public static RevokeColumnAccessCommonUtil deleteChildViewsOnRevokeColAccess(Long dbId, String action, Long[] ids, ZDBRequest req) throws Exception
	{
		List<Long> viewIds = new ArrayList<>();
		if (ids != null && ids.length > 0)
		{
			String query = REMOVEGROUP.equals(action) ? "ZRGetColShareChildViewsOfGroups" : "ZRGetColShareChildViewsOfUsers";
			String sql = SQLQueryAPI.getSQLString(query, new Object[][] {{"DBID", dbId}, {"IDS", ids}});
			viewIds = asLongs(SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId)));
		}
		return new RevokeColumnAccessCommonUtil(dbId, viewIds, req);
	}

	/**
	 * After the columns shared on the views changed: deletes the views that users other than the
	 * workspace's owner built on them with columns no longer shared to them.
	 */
	public static RevokeColumnAccessCommonUtil deleteChildViewsOnRevokeColAccess(Long dbId, Object[] objIds, ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetChildViewsUsingUnsharedColumns", new Object[][] {{"VIEWIDS", objIds}, {"OWNER_ZUID", ZDBSecurityAPI.getDBOwnerZUID(dbId, req)}});
		RevokeColumnAccessCommonUtil revoke = new RevokeColumnAccessCommonUtil(dbId, asLongs(SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId))), req);
		revoke.deleteDepViewsOnRevokeColAccess();
		return revoke;
	}
}
