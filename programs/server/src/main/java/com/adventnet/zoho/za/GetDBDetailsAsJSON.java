package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The tables of a database and their columns as JSON, for the lists a user picks columns from. */
public class GetDBDetailsAsJSON
{
	/** Decides whether a column is offered and fills in its JSON; null leaves the column out. */
	public interface ColumnVisitor
	{
		JSONObject visitColumn(List colMetaData, ViewConfig vc, JSONObject col, List<String> drillpathCols, Set<Long> allowedDynDrillCols, List<Long> depColdAdded, List<String> suggdrillcheckList) throws Exception;
	}

	/**
	 * The columns of the tables (by table id) that the visitor offers: {"colDet": {table object id:
	 * {column id: column}}, "tableDet": {table object id: {"TABLE_NAME", "ISBASE", "INVOLVED"}},
	 * "drillColCount": the number of columns offered}. A column's details passed to the visitor are
	 * {id, name, its operation kind (CATEGORICAL, or GEO_NUM for a geo number), DIMENSIONAL or
	 * MEASURE, add-on type, ..., geo role at 15, dependent geo column at 16}.
	 */
	public static JSONObject getResponseFromTables(Set<Long> tableIds, ZRGraphModel graphModel, ZDBRequest req, ColumnVisitor visitor, Set<Long> allowedDynDrillCols, List<String> drillpathCols, Long baseTableId, Set<Long> invTableIds, List<String> suggdrillcheckList) throws Exception
	{
		JSONObject colDet = new JSONObject();
		JSONObject tableDet = new JSONObject();
		List<Long> depColsAdded = new ArrayList<Long>();
		int count = 0;
		for (Long tableId : tableIds)
		{
			Long objId = graphModel.getTableObjectIdFromTableId(tableId);
			if (objId == null)
			{
				continue;
			}
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			JSONObject cols = new JSONObject();
			for (Object[] viewCol : vc.getUserViewCols(req))
			{
				Long colId = (Long) viewCol[0];
				List meta = getColMeta(vc, viewCol);
				JSONObject col = new JSONObject();
				col.put("COLUMN_ID", colId.toString());
				col.put("DISP_NAME", viewCol[2]);
				col.put("DATATYPE", meta.get(3));
				col.put("ADDONTYPE", meta.get(4));
				col.put("OPERATION", meta.get(2));
				col.put("DefPathRank", "-1");
				col.put("DefDrillCol", "false");
				col = visitor.visitColumn(meta, vc, col, drillpathCols, allowedDynDrillCols, depColsAdded, suggdrillcheckList);
				if (col != null)
				{
					cols.put(colId.toString(), col);
					count++;
				}
			}
			colDet.put(objId.toString(), cols);
			JSONObject table = new JSONObject();
			table.put("TABLE_NAME", vc.getDisplayName());
			table.put("ISBASE", tableId.equals(baseTableId));
			table.put("INVOLVED", invTableIds != null && invTableIds.contains(tableId));
			tableDet.put(objId.toString(), table);
		}
		JSONObject json = new JSONObject();
		json.put("colDet", colDet);
		json.put("tableDet", tableDet);
		json.put("drillColCount", String.valueOf(count));
		return json;
	}

	private static List getColMeta(ViewConfig vc, Object[] viewCol) throws Exception
	{
		Object[] meta = new Object[17];
		Long subType = viewCol[17] == null ? null : ((Number) viewCol[17]).longValue();
		boolean measure = subType != null && ZDBUserDefinedTypeAPI.isNumberType(subType).booleanValue() && !ZDBUserDefinedTypeAPI.GEO_NUM.equals(subType);
		boolean date = ZDBUserDefinedTypeAPI.DATE.equals(subType) || ZDBUserDefinedTypeAPI.DATE_AS_DATE.equals(subType);
		meta[0] = viewCol[0];
		meta[1] = viewCol[2];
		meta[2] = ZDBUserDefinedTypeAPI.GEO_NUM.equals(subType) ? "GEO_NUM" : "CATEGORICAL";
		meta[3] = measure ? "MEASURE" : "DIMENSIONAL";
		meta[4] = date ? "ABSDATECATEGORICAL" : measure ? "NUMBER" : "CATEGORICAL";
		Object[] colMeta = vc.getColMetaModelByColId((Long) viewCol[0]);
		if (colMeta != null && colMeta.length > 39 && colMeta[39] instanceof Number)
		{
			meta[15] = ((Number) colMeta[39]).intValue();
		}
		if (colMeta != null && colMeta.length > 40 && colMeta[40] instanceof Number)
		{
			meta[16] = ((Number) colMeta[40]).longValue();
		}
		return Arrays.asList(meta);
	}

	/** The tables (by table id) with the columns the user may see: {table object id: {"TABLE_NAME", "columns": [{"COLUMN_ID", "DISP_NAME", "SUBTYPE"}]}}. */
	public static JSONObject getAllowedTablesAndColumnsAsJson(Set<Long> tableIds, Long dbId, ZDBRequest req) throws Exception
	{
		ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
		JSONObject json = new JSONObject();
		for (Long tableId : tableIds)
		{
			Long objId = graphModel.getTableObjectIdFromTableId(tableId);
			if (objId == null)
			{
				continue;
			}
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			JSONArray cols = new JSONArray();
			for (Object[] viewCol : vc.getUserViewCols(req))
			{
				JSONObject col = new JSONObject();
				col.put("COLUMN_ID", String.valueOf(viewCol[0]));
				col.put("DISP_NAME", viewCol[2]);
				col.put("SUBTYPE", viewCol[17]);
				cols.put(col);
			}
			JSONObject table = new JSONObject();
			table.put("TABLE_NAME", vc.getDisplayName());
			table.put("columns", cols);
			json.put(objId.toString(), table);
		}
		return json;
	}
}
