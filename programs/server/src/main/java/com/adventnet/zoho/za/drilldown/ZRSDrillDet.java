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
import com.adventnet.zoho.za.ChartContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds the next step of a drill path. A chart's own drill rows (ZDBDrillDown rows of its config)
 * come first, then the drill path the column's table defines; a date column without either drills
 * down its own date hierarchy (year, quarter, month, week, date). A step is given as {id, column id,
 * drill column id, add-on type, operation, drill column's add-on type, drill column's operation,
 * view id, drill column's name, column's table object id, drill column's table object id}.
 */
public class ZRSDrillDet
{
	private final ChartContext ctx;
	private final ZDBRequest req;
	private final Map<Long, DataObject> tableDrills = new HashMap<Long, DataObject>();

	public ZRSDrillDet(ChartContext ctx)
	{
		this.ctx = ctx;
		this.req = ctx.getZDBRequest();
	}

	/** The step after the chart column of the row (a ZAViewColInst row). */
	public List getdrillColDet(Row drillRow) throws Exception
	{
		int type = "COLORAXIS".equals(drillRow.get(7)) ? 1 : 0;
		return getdrillColDet((Long) drillRow.get("COLUMN_ID"), (String) drillRow.get("OPERATION"), (String) drillRow.get(6), type);
	}

	/** The step after the column at the operation; null at the end of the path. */
	public List getdrillColDet(Long colId, String operation, String addOnType, int type) throws Exception
	{
		if (colId == null)
		{
			return null;
		}
		Row row = find(ctx.getZAConfig(), colId, operation, addOnType);
		Long pObjId = tableObjIdOf(colId);
		if (row == null && pObjId != null)
		{
			row = find(getTableDrills(pObjId), colId, operation, addOnType);
		}
		if (row != null)
		{
			Long drillColId = (Long) row.get("DRILL_COLID");
			return asStep(row.get("ID"), colId, drillColId, (String) row.get("ADDONTYPE"), (String) row.get("OPERATION"),
					(String) row.get("DRILLCOL_ADDONTYPE"), (String) row.get("DRILLCOL_OPERATION"), row.get("VIEWID"), pObjId, tableObjIdOf(drillColId));
		}
		if ("ABSDATECATEGORICAL".equals(addOnType))
		{
			List<String> flow = DrillDownConstants.DEFAULT_DATE_DRILL_FLOW.get("ABS");
			int idx = flow.indexOf(operation);
			if (idx >= 0 && idx < flow.size() - 1)
			{
				return asStep(null, colId, colId, addOnType, operation, addOnType, flow.get(idx + 1), null, pObjId, pObjId);
			}
		}
		return null;
	}

	private List asStep(Object id, Long colId, Long drillColId, String aot, String op, String drillAot, String drillOp, Object viewId, Long pObjId, Long drillPObjId) throws Exception
	{
		List step = new ArrayList(11);
		step.add(id);
		step.add(colId);
		step.add(drillColId);
		step.add(aot);
		step.add(op);
		step.add(drillAot);
		step.add(drillOp);
		step.add(viewId);
		String dispName = null;
		if (drillPObjId != null)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(drillPObjId, req);
			Object[] colDet = vc == null ? null : vc.getViewColDetByColId(drillColId);
			dispName = colDet == null ? null : (String) colDet[2];
		}
		step.add(dispName);
		step.add(pObjId);
		step.add(drillPObjId);
		return step;
	}

	private static Row find(DataObject dao, Long colId, String operation, String addOnType) throws Exception
	{
		if (dao == null || !dao.containsTable("ZDBDrillDown"))
		{
			return null;
		}
		for (Iterator<Row> it = dao.getRows("ZDBDrillDown"); it.hasNext();)
		{
			Row row = it.next();
			if (!colId.equals(row.get("COLUMN_ID")))
			{
				continue;
			}
			Object op = row.get("OPERATION");
			if (!"ABSDATECATEGORICAL".equals(addOnType) || op == null || op.equals(operation))
			{
				return row;
			}
		}
		return null;
	}

	private DataObject getTableDrills(Long tblObjId) throws Exception
	{
		DataObject dao = tableDrills.get(tblObjId);
		if (dao == null)
		{
			dao = DataAccess.get("ZDBDrillDown", new Criteria(new Column("ZDBDrillDown", "VIEWID"), tblObjId, QueryConstants.EQUAL));
			tableDrills.put(tblObjId, dao);
		}
		return dao;
	}

	private Long tableObjIdOf(Long colId)
	{
		try
		{
			return colId == null || ctx.getZDBColMetaData().get(colId) == null ? null : ctx.getTableObjId(colId, false);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
