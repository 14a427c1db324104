package com.adventnet.zoho.za.DynDrill;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.drilldown.DrillFieldsHandler;
import com.adventnet.zoho.za.drilldown.DrillPath;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dynamic drill: the user picks the column a chart drills into. A database turns it off with its
 * setting DYNAMIC_DRILLDOWN "false". For the sharing dialog of a view this puts on the request the
 * chart's drillable columns, the tables it uses and the tables a drill may reach (each as {view
 * details, column name to {column id}}), and the chart's drill paths.
 */
public class ZADynDrillUtil implements ZADataConstants
{
	/** The drill columns a shared user is offered when nothing else was chosen: all the visible columns. */
	public static final Integer DEFAULTDRILLTPE_INDEX = 3;

	public static boolean isDynDrillEnabled(ZDBRequest req) throws Exception
	{
		Long objId = req.getOptionalLongParam("OBJID");
		if (objId == null || ViewConfig.isNewView(objId))
		{
			return true;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(vc.getDBID(), req);
		return !"false".equalsIgnoreCase(dbConfig.getDBProp("DYNAMIC_DRILLDOWN", "true"));
	}

	/** Whether the columns shared users may drill into can be chosen. */
	public static boolean isDynDrillEnabledForsharedUser(ZDBRequest req) throws Exception
	{
		return isDynDrillEnabled(req);
	}

	public static void setDrillColsDetForView(Long objId, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		req.setAttribute("DRILL_COLEDIT_ALLOWED", isDynDrillEnabledForsharedUser(req) ? "true" : "false");
		req.setAttribute("DASHVIEW", String.valueOf(vc.getViewType() == 7));
		if (!vc.isAnalysisView())
		{
			return;
		}
		DataObject dao = ((AnalysisViewConfig) vc).getAnalysisDO(req);
		ChartContext ctx = new ChartContext(req, dao);
		ZRGraphModel graphModel = ctx.getGraphModel();
		Set<Long> drillCols = new HashSet<Long>();
		for (Iterator<Row> it = dao.getRows("ZAViewColInst"); it.hasNext();)
		{
			Row row = it.next();
			if ("DIMENSIONAL".equals(row.get(5)) && row.get("COLUMN_ID") != null)
			{
				drillCols.add((Long) row.get("COLUMN_ID"));
			}
		}
		Set<Long> involved = ctx.involvedTableObjIds();
		Set<Long> allowed = new LinkedHashSet<Long>();
		for (Long tblObjId : involved)
		{
			allowed.addAll(ZRGraphUtil.getDrillableTablesObjId(tblObjId, graphModel));
		}
		req.setAttribute("ZAVIEWCOLSDRILL", drillCols);
		req.setAttribute("DRILLINVTABLESDET", getTablesDet(involved, req));
		req.setAttribute("DRILLALLOWEDTABLESDT", getTablesDet(allowed, req));
		req.setAttribute("FlattblObjId", ctx.getParentViewId());
		req.setAttribute("drillInfo", getChartDrillInfo(ctx, dao, req));
	}

	private static DrillPath getChartDrillInfo(ChartContext ctx, DataObject dao, ZDBRequest req) throws Exception
	{
		DrillPath dp = new DrillPath(ctx);
		dp.seperateandsetDimAggFilNodes();
		Map<Integer, Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(dao);
		Row[] rows = {DrillDownUtil.getXYCatRow(dao, vtMap), vtMap.get(COLORAXIS)};
		for (int type = 0; type < 2; type++)
		{
			dp.setDisableInfo(type, rows[type] == null);
			if (rows[type] == null)
			{
				continue;
			}
			List<List> path = DrillFieldsHandler.constructsuggestedDrillCols(rows[type], ctx);
			JSONArray arr = new JSONArray();
			DrillDownUtil.getDrillPathJson(path, arr, new HashSet<String>(), 0, req, rows[type].get("COLUMN_ID").toString() + rows[type].get("OPERATION"));
			dp.setDrillPathJSONArr(type, arr);
		}
		if (rows[0] != null)
		{
			String name = ctx.getZAFieldInstance(rows[0]).getDisplayName();
			dp.setAxisLabel(name);
			JSONObject colInfo = new JSONObject();
			colInfo.put("COLUMN_ID", rows[0].get("COLUMN_ID").toString());
			colInfo.put("OPERATION", rows[0].get("OPERATION"));
			colInfo.put("DISP_NAME", name);
			dp.setColInfo(colInfo);
		}
		dp.setFetchFromTable(!dao.containsTable("ZDBDrillDown") || dao.size("ZDBDrillDown") == 0);
		return dp;
	}

	/**
	 * The tables by name, each as {view details (object id at 6, type at 8), column name to
	 * {column id}}: the form the sharing dialog lists tables in.
	 */
	public static Map<String, Object[]> getTablesDet(Set<Long> tblObjIds, ZDBRequest req) throws Exception
	{
		Map<String, Object[]> det = new LinkedHashMap<String, Object[]>();
		for (Long tblObjId : tblObjIds)
		{
			if (tblObjId == null)
			{
				continue;
			}
			ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
			Object[] view = new Object[9];
			view[0] = tvc.getDisplayName();
			view[6] = tblObjId;
			view[8] = tvc.viewDet[8];
			HashMap<String, Object[]> cols = new LinkedHashMap<String, Object[]>();
			for (Object[] viewCol : tvc.viewCols)
			{
				cols.put(String.valueOf(viewCol[2]), new Object[] {viewCol[0]});
			}
			det.put(tvc.getDisplayName(), new Object[] {view, cols});
		}
		return det;
	}
}
