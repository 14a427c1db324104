package com.zoho.reports.rel.display;

import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.Set;

/** The relations among a set of tables of a workspace's graph of relations, for a diagram. */
public class ZRRelModelView
{
	private final RelInfoSet relInfoSet = new RelInfoSet();

	public ZRRelModelView(ZRGraphModel graphModel, Set<Long> tableIds)
	{
		for (Long tableId : tableIds)
		{
			Object[] det = ZRGraphUtil.getTableDetByTableId(graphModel, tableId);
			relInfoSet.addTable(tableId, det != null ? String.valueOf(det[2]) : String.valueOf(tableId));
		}
		for (Long tableId : tableIds)
		{
			for (Long parentId : ZRGraphUtil.getParentTablesId(graphModel, tableId))
			{
				if (tableIds.contains(parentId))
				{
					relInfoSet.addRelation(tableId, parentId);
				}
			}
		}
	}

	public RelInfoSet getRelInfoSet()
	{
		return relInfoSet;
	}
}
