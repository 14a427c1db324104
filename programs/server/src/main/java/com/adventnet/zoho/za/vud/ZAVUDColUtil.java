package com.adventnet.zoho.za.vud;

import com.zoho.reports.integ.RptSQLAdapter;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The underlying-data columns chosen when a view was shared: by permission, or for a user. */
public class ZAVUDColUtil
{
	public static Set<Long> getVUDColsForPermId(Long objId, Long permId, ZDBRequest req) throws Exception
	{
		HashSet<Long> cols = new HashSet<Long>();
		String sql = SQLQueryAPI.getSQLString("ZDBGetVUDColsForPermIds", new Object[][] {{"PERMIDS", new Object[] {permId}}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId)))
		{
			cols.add(((Number) row[1]).longValue());
		}
		return cols;
	}

	/** The columns shared to the user, or all the view's columns when none were chosen. */
	public static Set<Long> getVUDColsSharedForUser(Long objId, long zuId, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Map<Long, Set<Long>> shared = vc.getUserVsSharedCols(req);
		Set<Long> cols = shared == null ? null : shared.get(zuId);
		if (cols != null)
		{
			return new HashSet<Long>(cols);
		}
		HashSet<Long> all = new HashSet<Long>();
		for (Object[] viewCol : vc.viewCols)
		{
			all.add((Long) viewCol[0]);
		}
		return all;
	}
}
