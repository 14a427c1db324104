package com.zoho.reports.analytics.query.graph;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

/**
 * The join paths a report keeps between two of its tables: a path is the relations, in order,
 * from the FROMTABLE up to the TOTABLE. Paths with VIEWID -1 are the database's own.
 */
public class ZRPathUtil
{
	/** At most this many paths are offered between two tables. */
	private static final int MAX_PATHS = 50;

	/** Puts the possible paths between FROMTABLE and TOTABLE of DBID, each as a JSON array of relation ids, under "0", "1"... */
	public static void getPathForTables(ZDBRequest req, HashMap hm) throws Exception
	{
		Long dbId = req.getRequiredLongParam("DBID");
		Long fromTable = req.getRequiredLongParam("FROMTABLE");
		Long toTable = req.getRequiredLongParam("TOTABLE");
		List<List<Long>> paths = getPaths(ZRGraphUtil.getGraphModel(dbId, req), fromTable, toTable);
		for (int i = 0; i < paths.size(); i++)
		{
			hm.put(String.valueOf(i), new JSONArray(paths.get(i)));
		}
	}

	/** Every path of relations from the child table up to the parent table, shortest first. */
	public static List<List<Long>> getPaths(ZRGraphModel graphModel, Long fromTable, Long toTable)
	{
		List<List<Long>> paths = new ArrayList<List<Long>>();
		walk(graphModel, fromTable, toTable, new ArrayList<Long>(), new ArrayList<Long>(Arrays.asList(fromTable)), paths);
		paths.sort((a, b) -> a.size() - b.size());
		return paths;
	}

	private static void walk(ZRGraphModel graphModel, Long table, Long toTable, List<Long> relIds, List<Long> visited, List<List<Long>> paths)
	{
		if (table.equals(toTable) && !relIds.isEmpty())
		{
			paths.add(new ArrayList<Long>(relIds));
			return;
		}
		for (ZRRelation relation : graphModel.relations().values())
		{
			if (paths.size() >= MAX_PATHS)
			{
				return;
			}
			if (relation.getChildTableId().equals(table) && !visited.contains(relation.getParentTableId()))
			{
				relIds.add(relation.getRelId());
				visited.add(relation.getParentTableId());
				walk(graphModel, relation.getParentTableId(), toTable, relIds, visited, paths);
				visited.remove(visited.size() - 1);
				relIds.remove(relIds.size() - 1);
			}
		}
	}

	/** Keeps the path RELIDS (a JSON array) between FROMTABLE and TOTABLE for the report OBJID, in place of the one it had. */
	public static void savePath(ZDBRequest req) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		Long dbId = req.getRequiredLongParam("DBID");
		Long fromTable = req.getRequiredLongParam("FROMTABLE");
		Long toTable = req.getRequiredLongParam("TOTABLE");
		checkModifyPermission(objId, req);
		JSONArray relArr = new JSONArray(req.getRequiredParam("RELIDS"));
		List<Long> relIds = new ArrayList<Long>();
		for (int i = 0; i < relArr.length(); i++)
		{
			relIds.add(relArr.getLong(i));
		}
		if (!getPaths(ZRGraphUtil.getGraphModel(dbId, req), fromTable, toTable).contains(relIds))
		{
			throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[] {"RELIDS"}, null);
		}
		deletePath(objId, fromTable, toTable);
		insertPath(objId, fromTable, toTable, relIds);
	}

	static void insertPath(Long objId, Long fromTable, Long toTable, List<Long> relIds) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRInsertPath", new Object[][] {{"VIEWID", objId}, {"FROMTABLE", fromTable}, {"TOTABLE", toTable}}, null);
		Long pathId = SQLQueryAPI.getFirstValue("ZRGetPathId", new Object[][] {{"VIEWID", objId}, {"FROMTABLE", fromTable}, {"TOTABLE", toTable}}, null);
		for (int i = 0; i < relIds.size(); i++)
		{
			SQLQueryAPI.executeUpdate("ZRInsertRelationInPath", new Object[][] {{"PATHID", pathId}, {"RELATIONID", relIds.get(i)}, {"SEQUENCE", i}}, null);
		}
	}

	/** Drops the path between FROMTABLE and TOTABLE of the report OBJID. */
	public static void deletePath(ZDBRequest req) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		checkModifyPermission(objId, req);
		deletePath(objId, req.getRequiredLongParam("FROMTABLE"), req.getRequiredLongParam("TOTABLE"));
	}

	private static void deletePath(Long objId, Long fromTable, Long toTable) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRDeletePath", new Object[][] {{"VIEWID", objId}, {"FROMTABLE", fromTable}, {"TOTABLE", toTable}}, null);
	}

	/** Drops every path kept for the reports. */
	public static void deletePathForViewId(Long[] objIds) throws Exception
	{
		if (objIds != null && objIds.length > 0)
		{
			SQLQueryAPI.executeUpdate("ZRDeletePathsOfViews", new Object[][] {{"VIEWIDS", objIds}}, null);
		}
	}

	/** Puts the paths kept for the report OBJID under "FROMTABLE_TOTABLE", each a JSON array of relation ids. */
	public static void getSavedPathsForId(ZDBRequest req, HashMap hm) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		if (!ZDBSecurityAPI.isOperationAllowed(objId, req, "CANREAD"))
		{
			throw new ZDBException(ZDBCommonErrorCodes.ACCESS_DENIED);
		}
		hm.putAll(getSavedPaths(objId));
	}

	static Map<String, JSONArray> getSavedPaths(Long objId) throws Exception
	{
		Map<String, JSONArray> paths = new LinkedHashMap<String, JSONArray>();
		String sql = SQLQueryAPI.getSQLString("ZRGetPathsOfView", new Object[][] {{"VIEWID", objId}});
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			paths.computeIfAbsent(row[0] + "_" + row[1], k -> new JSONArray()).put(row[2]);
		}
		return paths;
	}

	private static void checkModifyPermission(Long objId, ZDBRequest req) throws Exception
	{
		if (!ZDBSecurityAPI.hasModifyPermission(objId, req))
		{
			throw new ZDBException(ZDBCommonErrorCodes.ACCESS_DENIED);
		}
	}
}
