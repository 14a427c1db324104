package com.zoho.reports.analytics.query.graph;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;

/**
 * Builds the graph model of a database's tables and lookup relations and answers questions on it:
 * table details by id, object id, name or display name; parents, children and clusters.
 */
public class ZRGraphUtil
{
	/** Reads the tables of the database and their active relations. */
	public static ZRGraphModel createGraphModel(Long dbId) throws Exception
	{
		ZRGraphModel model = new ZRGraphModel(dbId);
		String sql = SQLQueryAPI.getSQLString("ZRGraphTables", new Object[][] {{"DBID", dbId}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			model.addTable(new Object[] {row[0], toLong(row[1]), row[2], toLong(row[3])});
		}
		if (model.tabDetById().isEmpty())
		{
			return model;
		}
		Map<Long, ZRRelation> relations = new LinkedHashMap<Long, ZRRelation>();
		sql = SQLQueryAPI.getSQLString("ZRGraphRelations", new Object[][] {{"TABLEIDS", model.tabDetById().keySet().toArray()}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			ZRRelation relation = new ZRRelation(toLong(row[0]), toLong(row[1]), toLong(row[2]), row[3] == null ? null : Integer.valueOf(row[3].toString()));
			if (row[4] != null && !row[4].toString().isEmpty())
			{
				JSONArray joinData = new JSONArray(row[4].toString());
				for (int i = 0; i < joinData.length(); i++)
				{
					JSONArray join = joinData.getJSONArray(i);
					relation.addExpressionPair(join.getString(0), join.getString(join.length() - 1));
				}
			}
			relations.put(relation.getRelId(), relation);
		}
		if (!relations.isEmpty())
		{
			// Each relation has its child table's columns and its parent table's columns, in order.
			Map<Long, List<Long>> childCols = new HashMap<Long, List<Long>>();
			Map<Long, List<Long>> parentCols = new HashMap<Long, List<Long>>();
			sql = SQLQueryAPI.getSQLString("ZRGraphRelationColumns", new Object[][] {{"RELIDS", relations.keySet().toArray()}});
			for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
			{
				ZRRelation relation = relations.get(toLong(row[0]));
				Long colId = toLong(row[1]);
				Long tableId = toLong(row[2]);
				boolean child = tableId.equals(relation.getChildTableId());
				if (child && tableId.equals(relation.getParentTableId()))
				{
					// A table that looks up to itself: its columns come child, parent, child...
					child = childCols.getOrDefault(relation.getRelId(), Collections.<Long>emptyList()).size() <= parentCols.getOrDefault(relation.getRelId(), Collections.<Long>emptyList()).size();
				}
				Map<Long, List<Long>> side = child ? childCols : parentCols;
				side.computeIfAbsent(relation.getRelId(), k -> new ArrayList<Long>()).add(colId);
			}
			for (ZRRelation relation : relations.values())
			{
				List<Long> child = childCols.getOrDefault(relation.getRelId(), Collections.<Long>emptyList());
				List<Long> parent = parentCols.getOrDefault(relation.getRelId(), Collections.<Long>emptyList());
				for (int i = 0; i < Math.min(child.size(), parent.size()); i++)
				{
					relation.addColumnPair(child.get(i), parent.get(i));
				}
				model.addRelation(relation);
			}
		}
		return model;
	}

	private static Long toLong(Object value)
	{
		return value == null ? null : value instanceof Long ? (Long) value : Long.valueOf(value.toString());
	}

	public static ZRGraphModel getGraphModel(Long dbId, ZDBRequest req) throws Exception
	{
		return ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
	}

	public static Long getDBID(ZRGraphModel graphModel)
	{
		return graphModel.getDBID();
	}

	public static Set<Long> getTableIds(ZRGraphModel graphModel)
	{
		return new LinkedHashSet<Long>(graphModel.tabDetById().keySet());
	}

	public static Set<Long> getAllTableObjIds(ZRGraphModel graphModel)
	{
		return new LinkedHashSet<Long>(graphModel.tabDetByObjId().keySet());
	}

	public static Map<Long, Object[]> getTableDetByTableObjId(ZRGraphModel graphModel)
	{
		return graphModel.tabDetByObjId();
	}

	public static Map<Long, Object[]> getTableDetByTableObjId(Long dbId, ZDBRequest req) throws Exception
	{
		return getTableDetByTableObjId(getGraphModel(dbId, req));
	}

	public static Map<String, Object[]> getTableDetByTableDispName(ZRGraphModel graphModel)
	{
		return graphModel.tabDetByDispName();
	}

	public static Object[] getTableDetByTableId(ZRGraphModel graphModel, Long tableId)
	{
		return graphModel.getTabDetById(tableId);
	}

	public static Object[] getTableDetByTableId(Long dbId, ZDBRequest req, Long tableId) throws Exception
	{
		return getGraphModel(dbId, req).getTabDetById(tableId);
	}

	public static Object[] getTableDetByTableName(ZRGraphModel graphModel, String tableName)
	{
		return graphModel.getTabDetByName(tableName);
	}

	public static Long getTableIdByTableName(ZRGraphModel graphModel, String tableName)
	{
		return graphModel.getTableIdFromTblName(tableName);
	}

	public static Long getTableIdByTableObjId(ZRGraphModel graphModel, Long objId)
	{
		return graphModel.getTableIdFromObjId(objId);
	}

	public static Long getTableIdByTableObjId(Long dbId, Long objId, ZDBRequest req) throws Exception
	{
		return getGraphModel(dbId, req).getTableIdFromObjId(objId);
	}

	public static Long getTableObjIdByTableId(ZRGraphModel graphModel, Long tableId)
	{
		return graphModel.getTableObjectIdFromTableId(tableId);
	}

	/** The tables that look up to the table, directly or through other tables. */
	public static Set<Long> getChildTablesId(ZRGraphModel graphModel, Long tableId)
	{
		return reach(graphModel, tableId, false);
	}

	/** The tables the table looks up to, directly or through other tables. */
	public static Set<Long> getParentTablesId(ZRGraphModel graphModel, Long tableId)
	{
		return reach(graphModel, tableId, true);
	}

	private static Set<Long> reach(ZRGraphModel graphModel, Long tableId, boolean up)
	{
		Set<Long> result = new LinkedHashSet<Long>();
		Deque<Long> queue = new ArrayDeque<Long>();
		queue.add(tableId);
		while (!queue.isEmpty())
		{
			Long t = queue.poll();
			for (Long next : up ? graphModel.parentsOf(t) : graphModel.childrenOf(t))
			{
				if (!next.equals(tableId) && result.add(next))
				{
					queue.add(next);
				}
			}
		}
		return result;
	}

	/** Whether childTableId is parentTableId itself or one of its child tables. */
	public static boolean isChild(ZRGraphModel graphModel, Long parentTableId, Long childTableId)
	{
		if (parentTableId == null || childTableId == null)
		{
			return false;
		}
		return parentTableId.equals(childTableId) || getChildTablesId(graphModel, parentTableId).contains(childTableId);
	}

	/** Whether the two tables lie on one line of lookups, in either direction. */
	public static boolean isParentChild(ZRGraphModel graphModel, Long parentTableId, Long childTableId)
	{
		return isChild(graphModel, parentTableId, childTableId) || isChild(graphModel, childTableId, parentTableId);
	}

	/** The table and the tables it looks up to: the tables whose columns can go with its rows. */
	public static Set<Long> getRelatedTablesId(ZRGraphModel graphModel, Long tableId)
	{
		Set<Long> related = new LinkedHashSet<Long>();
		related.add(tableId);
		related.addAll(getParentTablesId(graphModel, tableId));
		return related;
	}

	public static Set<Long> getRelatedTablesId(Long dbId, ZDBRequest req, Long tableId) throws Exception
	{
		return getRelatedTablesId(getGraphModel(dbId, req), tableId);
	}

	/** Object ids of the table and of the tables it looks up to. */
	public static Set<Long> getDrillableTablesObjId(Long tableObjId, ZRGraphModel graphModel)
	{
		Set<Long> objIds = new LinkedHashSet<Long>();
		Long tableId = graphModel.getTableIdFromObjId(tableObjId);
		if (tableId == null)
		{
			return objIds;
		}
		for (Long id : getRelatedTablesId(graphModel, tableId))
		{
			objIds.add(graphModel.getTableObjectIdFromTableId(id));
		}
		return objIds;
	}

	/** A table that is a child of every one of the given tables, the nearest first; null when none. */
	public static Long getCommonChildsBtwParents(ZRGraphModel graphModel, List<Long> parentTableIds)
	{
		Set<Long> common = null;
		for (Long parent : parentTableIds)
		{
			Set<Long> children = new LinkedHashSet<Long>();
			children.add(parent);
			children.addAll(getChildTablesId(graphModel, parent));
			if (common == null)
			{
				common = children;
			}
			else
			{
				common.retainAll(children);
			}
		}
		return common == null || common.isEmpty() ? null : common.iterator().next();
	}

	/** Orders the tables so that a table comes before the tables that look up to it. */
	public static void sortTablesIdList(final ZRGraphModel graphModel, List<Long> tableIds)
	{
		final Map<Long, Integer> depth = new HashMap<Long, Integer>();
		for (Long tableId : tableIds)
		{
			depth.put(tableId, depth(graphModel, tableId, new HashSet<Long>()));
		}
		Collections.sort(tableIds, Comparator.comparing((Long id) -> depth.get(id)));
	}

	private static int depth(ZRGraphModel graphModel, Long tableId, Set<Long> seen)
	{
		if (!seen.add(tableId))
		{
			return 0;
		}
		int max = 0;
		for (Long parent : graphModel.parentsOf(tableId))
		{
			max = Math.max(max, 1 + depth(graphModel, parent, seen));
		}
		seen.remove(tableId);
		return max;
	}

	/** The fewest relations between the two tables, in either direction; -1 when they are not joined. */
	public static double getRelDistance(Long fromTableId, Long toTableId, ZRGraphModel graphModel)
	{
		Map<Long, Integer> dist = new HashMap<Long, Integer>();
		Deque<Long> queue = new ArrayDeque<Long>();
		dist.put(fromTableId, 0);
		queue.add(fromTableId);
		while (!queue.isEmpty())
		{
			Long t = queue.poll();
			if (t.equals(toTableId))
			{
				return dist.get(t);
			}
			List<Long> next = new ArrayList<Long>(graphModel.parentsOf(t));
			next.addAll(graphModel.childrenOf(t));
			for (Long n : next)
			{
				if (!dist.containsKey(n))
				{
					dist.put(n, dist.get(t) + 1);
					queue.add(n);
				}
			}
		}
		return -1;
	}

	public static Integer getClusterIdByTableId(ZRGraphModel graphModel, Long tableId)
	{
		return graphModel.clusterOfTable().get(tableId);
	}

	public static Set<Integer> getClusterIdSet(ZRGraphModel graphModel)
	{
		return new LinkedHashSet<Integer>(graphModel.tablesOfCluster().keySet());
	}

	public static Set<Long> getTableIdsInCluster(Integer clusterId, ZRGraphModel graphModel)
	{
		Set<Long> tables = graphModel.tablesOfCluster().get(clusterId);
		return tables == null ? new LinkedHashSet<Long>() : new LinkedHashSet<Long>(tables);
	}

	public static Set<Long> getTableIds(int clusterId, ZRGraphModel graphModel)
	{
		return getTableIdsInCluster(clusterId, graphModel);
	}

	/** Object ids of the tables in the same cluster as the given table. */
	public static Set<Long> getTableObjIdsInSameCluster(Long tableObjId, ZRGraphModel graphModel)
	{
		Set<Long> objIds = new LinkedHashSet<Long>();
		Long tableId = graphModel.getTableIdFromObjId(tableObjId);
		Integer cluster = tableId == null ? null : getClusterIdByTableId(graphModel, tableId);
		if (cluster != null)
		{
			for (Long id : getTableIdsInCluster(cluster, graphModel))
			{
				objIds.add(graphModel.getTableObjectIdFromTableId(id));
			}
		}
		return objIds;
	}
}
