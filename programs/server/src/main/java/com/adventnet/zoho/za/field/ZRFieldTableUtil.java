package com.adventnet.zoho.za.field;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The tables a view may take columns from, and their columns' metadata. */
public class ZRFieldTableUtil
{
	/** The view's table and the tables it looks up to (up to the input's depth), with the user's visible columns. */
	public static FieldOutput getFields(FieldInput in) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(in.parentViewId, in.req);
		ZRGraphModel graphModel = vc.getGraphModel(in.req);
		FieldOutput out = new FieldOutput();
		for (Long tableId : getTablesByDepth(graphModel, graphModel.getTableIdFromObjId(in.parentViewId), in.depth).keySet())
		{
			Object[] tabDet = graphModel.getTabDetById(tableId);
			Long objId = (Long) tabDet[3];
			if (in.tableObjIds != null && !in.tableObjIds.contains(objId))
			{
				continue;
			}
			ViewConfig tvc = ZDBCacheAPI.getConfig(objId, in.req);
			List<Object[]> cols = new ArrayList<Object[]>();
			for (Object[] viewCol : tvc.getUserViewCols(in.req))
			{
				if (in.search == null || String.valueOf(viewCol[2]).toLowerCase().contains(in.search.toLowerCase()))
				{
					cols.add(viewCol);
				}
			}
			out.add(new FieldTab(tabDet, cols));
		}
		return out;
	}

	/** The table and the tables it looks up to, each with its distance in lookups (depth -1 for any). */
	private static Map<Long, Integer> getTablesByDepth(ZRGraphModel graphModel, Long tableId, int depth)
	{
		Map<Long, Integer> found = new LinkedHashMap<Long, Integer>();
		if (tableId == null)
		{
			return found;
		}
		found.put(tableId, 0);
		Deque<Long> queue = new ArrayDeque<Long>();
		queue.add(tableId);
		while (!queue.isEmpty())
		{
			Long t = queue.poll();
			int d = found.get(t);
			if (depth >= 0 && d >= depth)
			{
				continue;
			}
			for (Long parent : ZRGraphUtil.getParentTablesId(graphModel, t))
			{
				if (!found.containsKey(parent) && ZRGraphUtil.getParentTablesId(graphModel, t).contains(parent))
				{
					found.put(parent, d + 1);
					queue.add(parent);
				}
			}
		}
		return found;
	}

	/** The metadata of the columns of every table related to the view's table, by column id. */
	public static HashMap<Long, Object[]> getZDBColMetaDataByAllRelPath(Long parentViewId, ZDBRequest req) throws Exception
	{
		HashMap<Long, Object[]> meta = new HashMap<Long, Object[]>();
		ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		List<Long> objIds = new ArrayList<Long>(ZRGraphUtil.getTableObjIdsInSameCluster(parentViewId, graphModel));
		if (!objIds.contains(parentViewId))
		{
			objIds.add(0, parentViewId);
		}
		for (Long objId : objIds)
		{
			ViewConfig tvc = ZDBCacheAPI.getConfig(objId, req);
			for (Object[] viewCol : tvc.viewCols)
			{
				Object[] colMeta = tvc.getColMetaModelByColId((Long) viewCol[0]);
				if (colMeta != null)
				{
					meta.put((Long) viewCol[0], colMeta);
				}
			}
		}
		return meta;
	}
}
