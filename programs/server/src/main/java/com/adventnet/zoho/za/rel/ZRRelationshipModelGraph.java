package com.adventnet.zoho.za.rel;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the relations of a database's tables level by level: the tables that some given tables
 * look up (their parents), or that look them up (their children), nearest first.
 */
public class ZRRelationshipModelGraph
{
	private final ZRGraphModel graphModel;

	public ZRRelationshipModelGraph(Long dbId, boolean forceReload) throws Exception
	{
		graphModel = ZRGraphUtil.createGraphModel(dbId);
	}

	private ZRRelGraphNode node(Long tableId, int level)
	{
		Object[] tabDet = graphModel.getTabDetById(tableId);
		return new ZRRelGraphNode(tableId, (Long) tabDet[3], (String) tabDet[0], level);
	}

	/** The nodes of the named tables (level 0); unknown names are left out. */
	public List<ZRRelGraphNode> getNodeListFromTblNames(List<String> tableNames, ZDBRequest req) throws Exception
	{
		List<ZRRelGraphNode> nodes = new ArrayList<ZRRelGraphNode>();
		for (String name : tableNames)
		{
			Long tableId = graphModel.getTableIdFromTblName(name);
			if (tableId != null)
			{
				nodes.add(node(tableId, 0));
			}
		}
		return nodes;
	}

	public List<ZRRelGraphNode> getParentTablesByLevels(List<String> tableNames, ZDBRequest req) throws Exception
	{
		return walk(tableNames, true);
	}

	public List<ZRRelGraphNode> getChildTablesByLevels(List<String> tableNames, ZDBRequest req) throws Exception
	{
		return walk(tableNames, false);
	}

	private Set<Long> neighbours(Long tableId, boolean parents) throws Exception
	{
		if (!parents)
		{
			return ZRGraphUtil.getChildTablesId(graphModel, tableId);
		}
		Set<Long> result = new LinkedHashSet<Long>();
		for (Long other : ZRGraphUtil.getTableIds(graphModel))
		{
			if (ZRGraphUtil.getChildTablesId(graphModel, other).contains(tableId))
			{
				result.add(other);
			}
		}
		return result;
	}

	/** The tables reached from the named ones, each once, by the level it is first reached at. */
	private List<ZRRelGraphNode> walk(List<String> tableNames, boolean parents) throws Exception
	{
		Set<Long> seen = new LinkedHashSet<Long>();
		List<Long> current = new ArrayList<Long>();
		for (ZRRelGraphNode start : getNodeListFromTblNames(tableNames, null))
		{
			seen.add(start.getTableId());
			current.add(start.getTableId());
		}
		List<ZRRelGraphNode> nodes = new ArrayList<ZRRelGraphNode>();
		for (int level = 1; !current.isEmpty(); level++)
		{
			List<Long> next = new ArrayList<Long>();
			for (Long tableId : current)
			{
				for (Long n : neighbours(tableId, parents))
				{
					if (seen.add(n))
					{
						next.add(n);
						nodes.add(node(n, level));
					}
				}
			}
			current = next;
		}
		return nodes;
	}
}
