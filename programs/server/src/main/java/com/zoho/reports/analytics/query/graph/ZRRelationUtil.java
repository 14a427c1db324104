package com.zoho.reports.analytics.query.graph;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Relations of a database's graph model, by id, by table and by column. */
public class ZRRelationUtil
{
	public static Map<Long, ZRRelation> getAllRelationshipData(ZRGraphModel graphModel)
	{
		return graphModel.relations();
	}

	public static ZRRelation getRelInfoByRelId(ZRGraphModel graphModel, Long relId)
	{
		return graphModel.relations().get(relId);
	}

	/** Ids of the relations in which the table is the child or the parent. */
	public static List<Long> getRelations(Long dbId, Long tableId, ZDBRequest req) throws Exception
	{
		return getRelations(ZRGraphUtil.getGraphModel(dbId, req), tableId, null);
	}

	/** Ids of the relations that join on the column of the table. */
	public static List<Long> getRelations(Long dbId, Long tableId, Long colId, ZDBRequest req) throws Exception
	{
		return getRelations(ZRGraphUtil.getGraphModel(dbId, req), tableId, colId);
	}

	/** Ids of the relations that join on the column of the table; every relation of the table for a null column. */
	public static List<Long> getRelations(ZRGraphModel graphModel, Long tableId, Long colId)
	{
		List<Long> relIds = new ArrayList<Long>();
		for (ZRRelation relation : graphModel.relations().values())
		{
			if (matches(relation.getChildTableId(), relation.getChildColIds(), tableId, colId) || matches(relation.getParentTableId(), relation.getParentColIds(), tableId, colId))
			{
				relIds.add(relation.getRelId());
			}
		}
		return relIds;
	}

	private static boolean matches(Long relTableId, Collection<Long> relColIds, Long tableId, Long colId)
	{
		return relTableId.equals(tableId) && (colId == null || relColIds.contains(colId));
	}
}
