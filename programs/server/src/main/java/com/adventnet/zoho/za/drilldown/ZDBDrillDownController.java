package com.adventnet.zoho.za.drilldown;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Stores the drill paths a table defines for its columns (ZDBDrillDown rows whose VIEWID is the
 * table) and deletes drills. In the design view a column row with the attribute DRILLDOWN names the
 * column it drills into (its id, as "table.column" or alone; empty removes the drill) and
 * DRILLDOWNOPT the operation the column is drilled from (by default the first operation of its
 * type); the drill column starts at the first operation of its own type.
 */
public class ZDBDrillDownController
{
	private static final Logger LOGGER = Logger.getLogger(ZDBDrillDownController.class.getName());

	public static void updateDrillCols(Long tblObjId, ZDBRequest req, ArrayList<Element> drillLst, List deleteDrillPthColIdLst) throws Exception
	{
		if (deleteDrillPthColIdLst != null)
		{
			for (Object colId : deleteDrillPthColIdLst)
			{
				deleteDrills(new Criteria(new Column("ZDBDrillDown", "COLUMN_ID"), colId, QueryConstants.EQUAL)
						.or(new Column("ZDBDrillDown", "DRILL_COLID"), colId, QueryConstants.EQUAL));
			}
		}
		if (drillLst == null || drillLst.isEmpty())
		{
			return;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		DataObject toAdd = DataAccess.constructDataObject();
		for (Element el : drillLst)
		{
			Long colId = Long.valueOf(el.getAttribute("FIELDID").trim());
			deleteDrills(new Criteria(new Column("ZDBDrillDown", "VIEWID"), tblObjId, QueryConstants.EQUAL)
					.and(new Column("ZDBDrillDown", "COLUMN_ID"), colId, QueryConstants.EQUAL));
			String target = el.getAttribute("DRILLDOWN").trim();
			if (target.isEmpty())
			{
				continue;
			}
			Long drillColId = Long.valueOf(target.substring(target.lastIndexOf('.') + 1));
			String op = el.getAttribute("DRILLDOWNOPT").trim();
			op = op.isEmpty() ? defaultOp(vc.getViewColDetByColId(colId)) : op;
			String drillOp = defaultOp(findColumn(vc, drillColId, req));
			Row row = new Row("ZDBDrillDown");
			row.set("COLUMN_ID", colId);
			row.set("DRILL_COLID", drillColId);
			row.set("ADDONTYPE", addOnTypeOf(op));
			row.set("OPERATION", op);
			row.set("DRILLCOL_ADDONTYPE", addOnTypeOf(drillOp));
			row.set("DRILLCOL_OPERATION", drillOp);
			row.set("VIEWID", tblObjId);
			toAdd.addRow(row);
		}
		if (!toAdd.isEmpty())
		{
			DataAccess.add(toAdd);
		}
		ZDBCacheAPI.removeFromCache(tblObjId, req);
	}

	private static Object[] findColumn(ViewConfig vc, Long colId, ZDBRequest req) throws Exception
	{
		Object[] col = vc.getViewColDetByColId(colId);
		if (col != null)
		{
			return col;
		}
		for (Long objId : ZRGraphUtil.getAllTableObjIds(vc.getGraphModel(req)))
		{
			col = ZDBCacheAPI.getConfig(objId, req).getViewColDetByColId(colId);
			if (col != null)
			{
				return col;
			}
		}
		return null;
	}

	/** The first operation a column of the view column's type drills with. */
	private static String defaultOp(Object[] viewCol)
	{
		Object subType = viewCol == null ? null : viewCol[17];
		String type = subType == null ? null : DrillDownConstants.TBL_COLTYPE_MAP.get(((Number) subType).longValue());
		String op = type == null ? null : DrillDownConstants.DEFAULT_ENABLED_OP.get(type);
		return op == null ? "GROUPBY" : op;
	}

	static String addOnTypeOf(String op)
	{
		if (DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS").contains(op))
		{
			return "ABSDATECATEGORICAL";
		}
		return "DISCRETE".equals(op) ? "NUMBER" : "CATEGORICAL";
	}

	public static void deleteDrillByIds(Collection<Long> drillIds, Long dbId, ZDBRequest req) throws Exception
	{
		if (drillIds == null || drillIds.isEmpty())
		{
			return;
		}
		LOGGER.log(Level.INFO, "Deleting drills {0} of database {1}", new Object[] {drillIds, dbId});
		deleteDrills(new Criteria(new Column("ZDBDrillDown", "ID"), new ArrayList<Long>(drillIds).toArray(), QueryConstants.IN));
		drillIds.clear();
	}

	/** Deletes the drills from or into the column. */
	public static void deleteDrillByColId(Long colId, Long dbId, ZDBRequest req) throws Exception
	{
		LOGGER.log(Level.INFO, "Deleting drills of column {0} of database {1}", new Object[] {colId, dbId});
		deleteDrills(new Criteria(new Column("ZDBDrillDown", "COLUMN_ID"), colId, QueryConstants.EQUAL)
				.or(new Column("ZDBDrillDown", "DRILL_COLID"), colId, QueryConstants.EQUAL));
	}

	private static void deleteDrills(Criteria criteria) throws Exception
	{
		DataObject found = DataAccess.get("ZDBDrillDown", criteria);
		for (Iterator<Row> it = found.getRows("ZDBDrillDown"); it.hasNext();)
		{
			ZDBCacheAPI.removeFromCache((Long) it.next().get("VIEWID"), null);
		}
		DataAccess.delete(criteria);
	}
}
