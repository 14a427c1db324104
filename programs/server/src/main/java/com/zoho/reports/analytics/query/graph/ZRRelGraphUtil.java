package com.zoho.reports.analytics.query.graph;

import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/** Keeps each database's own join paths: for every table and every table it looks up to, the shortest path. */
public class ZRRelGraphUtil
{
	private static final Logger LOGGER = Logger.getLogger(ZRRelGraphUtil.class.getName());

	/** For every database, stores the shortest path from each table to each of its parent tables that has none stored yet. */
	public static void persistPathsForSchema() throws Exception
	{
		List<Long> dbIds = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetDBIdsWithRelations"), 1, null);
		for (Long dbId : dbIds)
		{
			try
			{
				persistPaths(ZRGraphUtil.createGraphModel(dbId));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Paths of database " + dbId + " not stored", e);
			}
		}
	}

	static void persistPaths(ZRGraphModel graphModel) throws Exception
	{
		Map<String, JSONArray> saved = ZRPathUtil.getSavedPaths(-1L);
		for (Long tableId : ZRGraphUtil.getTableIds(graphModel))
		{
			for (Long parentId : ZRGraphUtil.getParentTablesId(graphModel, tableId))
			{
				if (saved.containsKey(tableId + "_" + parentId))
				{
					continue;
				}
				List<List<Long>> paths = ZRPathUtil.getPaths(graphModel, tableId, parentId);
				if (!paths.isEmpty())
				{
					ZRPathUtil.insertPath(-1L, tableId, parentId, paths.get(0));
				}
			}
		}
	}
}
