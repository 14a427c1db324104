package com.adventnet.zoho.za.drilldown;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZADataConstants;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/** Helpers of the drill paths: a chart's drillable rows, the keys of drilled columns, path JSON and checks of data type changes. */
public class DrillDownUtil implements ZADataConstants
{
	/** The dimension rows of the chart (ZAViewColInst) by their axis, the axes a click can drill. */
	public static Map<Integer, Row> getViewTypeVsDrillColMap(DataObject data) throws Exception
	{
		Map<Integer, Row> map = new HashMap<Integer, Row>();
		for (Iterator<Row> it = data.getRows("ZAViewColInst"); it.hasNext();)
		{
			Row row = it.next();
			Object viewType = row.get(7);
			if (viewType != null && "DIMENSIONAL".equals(row.get(5)) && !map.containsKey(viewType.hashCode()))
			{
				map.put(viewType.hashCode(), row);
			}
		}
		return map;
	}

	/** The category row of the chart: the dimension on the X axis, else the one on the Y axis (horizontal charts). */
	public static Row getXYCatRow(DataObject data, Map<Integer, Row> vtMap)
	{
		Row row = vtMap.get(XAXIS);
		return row != null ? row : vtMap.get(YAXIS);
	}

	/** The key of a drilled column: its id, with the operation for a date (a date may be drilled again at another period). */
	public static String generateKey(Row row)
	{
		String key = row.get("COLUMN_ID").toString();
		return "ABSDATECATEGORICAL".equals(row.get(6)) ? key + row.get("OPERATION") : key;
	}

	/**
	 * Puts the steps of a drill path from the index on into the array: each with the column, its
	 * operation, add-on type, name, table, and whether the chart has drilled through it already.
	 */
	public static void getDrillPathJson(List<List> drillDet, JSONArray arr, Set<String> drillKeySet, int index, ZDBRequest req, String drillRowColId) throws Exception
	{
		if (drillDet == null || arr == null)
		{
			return;
		}
		for (int i = Math.max(index, 0); i < drillDet.size(); i++)
		{
			List step = drillDet.get(i);
			Long colId = (Long) step.get(2);
			String op = (String) step.get(6);
			String key = colId + ("ABSDATECATEGORICAL".equals(step.get(5)) ? op : "");
			JSONObject json = new JSONObject();
			json.put("COLUMN_ID", colId.toString());
			json.put("OPERATION", op);
			json.put("ADDONTYPE", step.get(5));
			json.put("DISP_NAME", step.get(8));
			Long pObjId = (Long) step.get(10);
			if (pObjId != null)
			{
				json.put("PARENT_OBJ_ID", pObjId.toString());
				ViewConfig vc = ZDBCacheAPI.getConfig(pObjId, req);
				json.put("TABLE_NAME", vc.getDisplayName());
			}
			json.put("DRILLED", drillKeySet != null && drillKeySet.contains(key));
			json.put("CURRENT", (colId + op).equals(drillRowColId));
			arr.put(json);
		}
	}

	/** A column's drill flow stays valid when its new data type starts drilling with the same operation. */
	public static boolean checkDrillDownFlowAllowed(Long oldSubType, Long newSubType)
	{
		if (oldSubType == null || newSubType == null || oldSubType.equals(newSubType))
		{
			return true;
		}
		String oldOp = DrillDownConstants.DEFAULT_ENABLED_OP.get(DrillDownConstants.TBL_COLTYPE_MAP.get(oldSubType));
		String newOp = DrillDownConstants.DEFAULT_ENABLED_OP.get(DrillDownConstants.TBL_COLTYPE_MAP.get(newSubType));
		return oldOp == null || oldOp.equals(newOp);
	}

	/** A data type change that breaks drill flows is allowed when the same change redefines the drill of each such column. */
	public static boolean canDTChangeAllowedForDrill(List<Long> unallowedCols, ArrayList<Element> drillLst)
	{
		Set<Long> redefined = new LinkedHashSet<Long>();
		for (Element el : drillLst)
		{
			String fieldId = el.getAttribute("FIELDID");
			if (fieldId != null && !fieldId.isEmpty())
			{
				redefined.add(Long.valueOf(fieldId.trim()));
			}
		}
		return redefined.containsAll(unallowedCols);
	}

	/**
	 * The drill column of a table column as the design grid shows it: {the drill column's id, its
	 * name (with its table's name when it is in another table)}; null when the column has none.
	 */
	public static Object[] formatDrillDownDetails(Object origVal, List rowData, Long parentId) throws Exception
	{
		if (origVal == null || origVal.toString().trim().isEmpty())
		{
			return null;
		}
		String val = origVal.toString().trim();
		Long drillColId = Long.valueOf(val.substring(val.lastIndexOf('.') + 1));
		ZDBRequest req = ZDBRequest.getDummyRequest("DRILLDOWN", null, "DRILLDOWN", -4L);
		ViewConfig vc = ZDBCacheAPI.getConfig(parentId, req);
		Object[] colDet = vc.getViewColDetByColId(drillColId);
		if (colDet != null)
		{
			return new Object[] {drillColId.toString(), colDet[2]};
		}
		ZRGraphModel graphModel = vc.getGraphModel(req);
		for (Long tblObjId : ZRGraphUtil.getDrillableTablesObjId(parentId, graphModel))
		{
			ViewConfig tvc = ZDBCacheAPI.getConfig(tblObjId, req);
			colDet = tvc.getViewColDetByColId(drillColId);
			if (colDet != null)
			{
				return new Object[] {drillColId.toString(), tvc.getDisplayName() + "." + colDet[2]};
			}
		}
		return new Object[] {drillColId.toString(), drillColId.toString()};
	}

	/**
	 * Adds an empty drill criteria (DYNCRIT 1) for the rows a click drills, the colour row for a
	 * click on the chart and the category row for a click on a label, so that their tables count
	 * among the chart's tables while the next column is chosen.
	 */
	public static void appendDummyDrillCritRows(DataObject data, Map<Integer, Row> vtMap, String clickType, ChartContext ctx) throws Exception
	{
		List<Row> rows = new ArrayList<Row>();
		Row xyRow = getXYCatRow(data, vtMap);
		Row clrRow = vtMap.get(COLORAXIS);
		if ("CHARTCLICK".equals(clickType) && clrRow != null)
		{
			rows.add(clrRow);
		}
		if (xyRow != null)
		{
			rows.add(xyRow);
		}
		for (Row row : rows)
		{
			Row crit = new Row("ZACriteria");
			crit.set(2, row.get(2));
			crit.set(3, row.get("COLUMN_ID"));
			crit.set(4, row.get(6));
			crit.set(5, row.get("OPERATION"));
			crit.set(6, "");
			crit.set(8, Boolean.FALSE);
			crit.set(12, 1);
			data.addRow(crit);
		}
	}

	/** The tables (by id) a drill from the row may go to: the tables its table looks up to. */
	public static Set<Long> getAllowedDrilltbls(DataObject data, ChartContext ctx, Row drillRow) throws Exception
	{
		ZRGraphModel graphModel = ctx.getGraphModel();
		Set<Long> tableIds = new LinkedHashSet<Long>();
		Long tblObjId = ctx.getZAFieldInstance(drillRow).getTableObjId();
		for (Long objId : ZRGraphUtil.getDrillableTablesObjId(tblObjId, graphModel))
		{
			tableIds.add(graphModel.getTableIdFromObjId(objId));
		}
		return tableIds;
	}

	/** A drill criteria as the breadcrumb shows it: without quotes, escaped for HTML. */
	public static String getCritAsStringForHTML(String criteria)
	{
		if (criteria == null)
		{
			return "";
		}
		String plain = criteria.replace("''", "\u0000").replace("'", "").replace('\u0000', '\'');
		return EscapeUtil.escSplCharsAsHTML(plain);
	}
}
