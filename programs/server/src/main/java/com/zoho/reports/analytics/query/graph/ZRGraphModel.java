package com.zoho.reports.analytics.query.graph;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The tables of a database and the lookup relations between them, as a graph. A table's details
 * are {table name, table id, display name, object id}. Tables joined by relations, in either
 * direction, form a cluster; clusters are numbered from 1 in the order of their smallest table id.
 */
public class ZRGraphModel
{
	private final Long dbId;
	private final Map<Long, Object[]> tabDetById = new LinkedHashMap<Long, Object[]>();
	private final Map<String, Object[]> tabDetByName = new HashMap<String, Object[]>();
	private final Map<String, Object[]> tabDetByDispName = new LinkedHashMap<String, Object[]>();
	private final Map<Long, Object[]> tabDetByObjId = new LinkedHashMap<Long, Object[]>();
	private final Map<Long, ZRRelation> relations = new LinkedHashMap<Long, ZRRelation>();
	private final Map<Long, Set<Long>> parents = new HashMap<Long, Set<Long>>();
	private final Map<Long, Set<Long>> children = new HashMap<Long, Set<Long>>();
	private final Map<Long, Integer> clusterOfTable = new HashMap<Long, Integer>();
	private final Map<Integer, Set<Long>> tablesOfCluster = new TreeMap<Integer, Set<Long>>();

	public ZRGraphModel(Long dbId)
	{
		this.dbId = dbId;
	}

	/** Adds a table; details are {table name, table id, display name, object id}. */
	public void addTable(Object[] tabDet)
	{
		Long tableId = (Long) tabDet[1];
		tabDetById.put(tableId, tabDet);
		tabDetByName.put((String) tabDet[0], tabDet);
		tabDetByDispName.put((String) tabDet[2], tabDet);
		tabDetByObjId.put((Long) tabDet[3], tabDet);
		parents.putIfAbsent(tableId, new LinkedHashSet<Long>());
		children.putIfAbsent(tableId, new LinkedHashSet<Long>());
		clusterOfTable.clear();
	}

	/** Adds a relation between two tables of the model; relations with a table outside it are left out. */
	public void addRelation(ZRRelation relation)
	{
		if (!tabDetById.containsKey(relation.getChildTableId()) || !tabDetById.containsKey(relation.getParentTableId()))
		{
			return;
		}
		relations.put(relation.getRelId(), relation);
		parents.get(relation.getChildTableId()).add(relation.getParentTableId());
		children.get(relation.getParentTableId()).add(relation.getChildTableId());
		clusterOfTable.clear();
	}

	public Long getDBID()
	{
		return dbId;
	}

	public Object[] getTabDetById(Long tableId)
	{
		return tabDetById.get(tableId);
	}

	public Object[] getTabDetByName(String tableName)
	{
		return tabDetByName.get(tableName);
	}

	public Object[] getTabDetByDispName(String dispName)
	{
		return tabDetByDispName.get(dispName);
	}

	public Object[] getTabDetByObjId(Long objId)
	{
		return tabDetByObjId.get(objId);
	}

	public Long getTableIdFromTblName(String tableName)
	{
		Object[] det = tabDetByName.get(tableName);
		return det == null ? null : (Long) det[1];
	}

	public Long getTableObjIdFromTblName(String tableName)
	{
		Object[] det = tabDetByName.get(tableName);
		return det == null ? null : (Long) det[3];
	}

	public Long getTableIdFromObjId(Long objId)
	{
		Object[] det = tabDetByObjId.get(objId);
		return det == null ? null : (Long) det[1];
	}

	public Long getTableObjectIdFromTableId(Long tableId)
	{
		Object[] det = tabDetById.get(tableId);
		return det == null ? null : (Long) det[3];
	}

	Map<Long, Object[]> tabDetById()
	{
		return Collections.unmodifiableMap(tabDetById);
	}

	Map<String, Object[]> tabDetByDispName()
	{
		return Collections.unmodifiableMap(tabDetByDispName);
	}

	Map<Long, Object[]> tabDetByObjId()
	{
		return Collections.unmodifiableMap(tabDetByObjId);
	}

	Map<Long, ZRRelation> relations()
	{
		return Collections.unmodifiableMap(relations);
	}

	Set<Long> parentsOf(Long tableId)
	{
		Set<Long> set = parents.get(tableId);
		return set == null ? Collections.<Long>emptySet() : set;
	}

	Set<Long> childrenOf(Long tableId)
	{
		Set<Long> set = children.get(tableId);
		return set == null ? Collections.<Long>emptySet() : set;
	}

	synchronized Map<Long, Integer> clusterOfTable()
	{
		if (clusterOfTable.isEmpty() && !tabDetById.isEmpty())
		{
			tablesOfCluster.clear();
			int cluster = 0;
			for (Long tableId : new java.util.TreeSet<Long>(tabDetById.keySet()))
			{
				if (clusterOfTable.containsKey(tableId))
				{
					continue;
				}
				cluster++;
				Set<Long> members = new LinkedHashSet<Long>();
				Deque<Long> queue = new ArrayDeque<Long>();
				queue.add(tableId);
				clusterOfTable.put(tableId, cluster);
				while (!queue.isEmpty())
				{
					Long t = queue.poll();
					members.add(t);
					for (Set<Long> next : new Set[] {parentsOf(t), childrenOf(t)})
					{
						for (Long n : next)
						{
							if (!clusterOfTable.containsKey(n))
							{
								clusterOfTable.put(n, cluster);
								queue.add(n);
							}
						}
					}
				}
				tablesOfCluster.put(cluster, members);
			}
		}
		return clusterOfTable;
	}

	synchronized Map<Integer, Set<Long>> tablesOfCluster()
	{
		clusterOfTable();
		return tablesOfCluster;
	}
}
