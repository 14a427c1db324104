package com.adventnet.zoho.za.rel;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tables of a database and the lookup relations between them, by table name. A table's details
 * are {table name, table id, display name, object id}.
 */
public class ZRRelationshipModel
{
	private final ZRGraphModel graphModel;
	/** The details of each table by its object id. */
	public final Map<Long, Object[]> tabDetByObjId = new LinkedHashMap<Long, Object[]>();
	private final Map<String, Object[]> tabDetByName = new LinkedHashMap<String, Object[]>();

	public ZRRelationshipModel(Long dbId, boolean forceReload) throws Exception
	{
		graphModel = ZRGraphUtil.createGraphModel(dbId);
		for (Long tableId : ZRGraphUtil.getTableIds(graphModel))
		{
			Object[] tabDet = graphModel.getTabDetById(tableId);
			tabDetByObjId.put((Long) tabDet[3], tabDet);
			tabDetByName.put((String) tabDet[0], tabDet);
		}
	}

	public Object[] getTabDetByObjId(Long objId)
	{
		return tabDetByObjId.get(objId);
	}

	public Object[] getTabDetByName(String tableName)
	{
		return tabDetByName.get(tableName);
	}

	public Object[] getTabDetById(Long tableId)
	{
		return graphModel.getTabDetById(tableId);
	}

	/** The names of all the tables. */
	public Set<String> getAllTablesList()
	{
		return Collections.unmodifiableSet(tabDetByName.keySet());
	}

	/** Whether the first table looks up the second, directly or through other tables. */
	public boolean isChild(String childTable, String parentTable) throws Exception
	{
		Long childId = graphModel.getTableIdFromTblName(childTable);
		Long parentId = graphModel.getTableIdFromTblName(parentTable);
		return childId != null && parentId != null && !childId.equals(parentId) && ZRGraphUtil.isChild(graphModel, childId, parentId);
	}

	/** The direct relations as {parent table id, child table id}. */
	public List<Long[]> getActualRelationList() throws Exception
	{
		List<Long[]> relations = new ArrayList<Long[]>();
		for (Object[] tabDet : tabDetByObjId.values())
		{
			for (Long childId : ZRGraphUtil.getChildTablesId(graphModel, (Long) tabDet[1]))
			{
				relations.add(new Long[] { (Long) tabDet[1], childId });
			}
		}
		return relations;
	}

	/** The configuration of a table by its table id. */
	public ViewConfig getViewConfigByTableId(Long tableId, ZDBRequest req) throws Exception
	{
		return ZDBCacheAPI.getConfig(graphModel.getTableObjectIdFromTableId(tableId), req);
	}
	/**
	 * The relations of the shortest path by which the child table looks up the parent table (by
	 * table id); no relations when it does not look it up.
	 */
	public RelData getRelDataIfChild(Long childTableId, Long parentTableId)
	{
		List<ZAPathRelInfo> relations = new ArrayList<ZAPathRelInfo>();
		if (!childTableId.equals(parentTableId) && ZRGraphUtil.isChild(graphModel, parentTableId, childTableId))
		{
			List<List<Long>> paths = ZRPathUtil.getPaths(graphModel, childTableId, parentTableId);
			for (Long relId : paths.isEmpty() ? new ArrayList<Long>() : paths.get(0))
			{
				relations.add(new ZAPathRelInfo(relId, null));
			}
		}
		return new RelData(relations);
	}

	/** The relations that join two tables, in path order. */
	public static class RelData
	{
		private final List<ZAPathRelInfo> originalRelations;

		RelData(List<ZAPathRelInfo> originalRelations)
		{
			this.originalRelations = originalRelations;
		}

		public List<ZAPathRelInfo> getOriginalRelations()
		{
			return originalRelations;
		}
	}
}
