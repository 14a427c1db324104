package com.adventnet.zoho.za.drilldown;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.ZAChartErrorCodes;
import com.adventnet.zoho.za.ZADataConstants;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A chart drilled down from its saved config. At each level the clicked row (the category axis,
 * or the colour axis for a click on the chart unless the drill goes by X) gets the clicked value as
 * a drill criteria (a ZACriteria row with DYNCRIT 1, never saved) and is replaced by the next
 * column of its drill path, or by the column the user chose. The drill comes from the request
 * attribute "DrillInfo" ({LEVEL, CRITERIA, PATH, DRILLBYX} and the chosen column DCCID, DCOP,
 * DCAOT), or is given directly; PATH is read by DrillCritDetails, CRITERIA is the value of the
 * last click.
 */
public class DrillDownModel implements ZADataConstants
{
	public ChartContext basectx;
	public boolean colourdrillApplied = false;

	private final ZDBRequest req;
	private final DataObject baseData;
	private int level;
	private String criteria;
	private String path;
	private boolean drillByX;
	private Object[] chosenCol;
	private final Set<String> drillKeySet = new LinkedHashSet<String>();
	private final DrillDownInfo drillInfo = new DrillDownInfo();
	private DataObject drilledData;
	private Row drillableCatAxisRow;

	public DrillDownModel(ZDBRequest req, DataObject baseData) throws Exception
	{
		this.req = req;
		this.baseData = baseData;
		Map drill = (Map) req.getAttribute("DrillInfo");
		if (drill != null && drill.get("LEVEL") != null)
		{
			level = Integer.parseInt(drill.get("LEVEL").toString());
			criteria = drill.get("CRITERIA") == null ? null : drill.get("CRITERIA").toString();
			path = drill.get("PATH") == null ? null : drill.get("PATH").toString();
			drillByX = Boolean.parseBoolean(String.valueOf(drill.get("DRILLBYX")));
			if (drill.get("DCCID") != null)
			{
				chosenCol = new Object[] {Long.valueOf(drill.get("DCCID").toString()), drill.get("DCOP"), drill.get("DCAOT")};
			}
		}
		basectx = new ChartContext(req, baseData);
	}

	public DrillDownModel(int level, String criteria, String path, boolean drillByX, ZDBRequest req, DataObject baseData) throws Exception
	{
		this.req = req;
		this.baseData = baseData;
		this.level = level;
		this.criteria = criteria;
		this.path = path;
		this.drillByX = drillByX;
		basectx = new ChartContext(req, baseData);
	}

	public boolean isInBaseLevel()
	{
		return level == 0;
	}

	public DataObject getDrillDownConfig() throws Exception
	{
		return getDrillDownConfig(true);
	}

	/** The config at the drill level; with checkPerm a user who may not drill the view is refused. */
	public DataObject getDrillDownConfig(boolean checkPerm) throws Exception
	{
		if (drilledData != null)
		{
			return drilledData;
		}
		if (checkPerm && level > 0 && !isDrillAllowedForUsr())
		{
			throw new ZDBException(ZAChartErrorCodes.DRILLDOWN_NO_PERMISSION);
		}
		DataObject data = level == 0 ? baseData : (DataObject) baseData.clone();
		DrillCritDetails dcd = new DrillCritDetails(path);
		Map<Integer, DrillCritDetails.DrillCriteria> critMap = dcd.getCritDetMap();
		ZRSDrillDet drillDet = new ZRSDrillDet(basectx);
		for (int l = 1; l <= level; l++)
		{
			DrillCritDetails.DrillCriteria dc = critMap.get(l);
			if (dc == null)
			{
				throw new ZDBException(ZAChartErrorCodes.DRILLDOWN_PATHCHANGED);
			}
			Row row = getClickedRow(data, dc.getViewType());
			if (row == null)
			{
				throw new ZDBException(ZAChartErrorCodes.DRILLDOWN_PATHREMOVED);
			}
			if (dc.getColumnId() != null && !dc.getColumnId().equals(row.get("COLUMN_ID")))
			{
				throw new ZDBException(ZAChartErrorCodes.DRILLDOWN_PATHCHANGED);
			}
			String value = (l == level && criteria != null) ? criteria : dc.getCriteriaValue();
			Row crit = new Row("ZACriteria");
			crit.set(2, row.get(2));
			crit.set(3, row.get("COLUMN_ID"));
			crit.set(4, row.get(6));
			crit.set(5, row.get("OPERATION"));
			crit.set(6, value);
			crit.set(7, dc.getCriteria());
			crit.set(8, Boolean.FALSE);
			crit.set(12, 1);
			data.addRow(crit);

			Object[] chosen = (l == level && chosenCol != null) ? chosenCol : dc.getChosenDrillCol();
			Object nextCol;
			Object nextOp;
			Object nextAot;
			if (chosen != null)
			{
				nextCol = chosen[0];
				nextOp = chosen[1];
				nextAot = chosen[2];
			}
			else
			{
				List step = drillDet.getdrillColDet(row);
				if (step == null)
				{
					throw new ZDBException(ZAChartErrorCodes.DRILLDOWN_NOT_PRESENT);
				}
				nextCol = step.get(2);
				nextOp = step.get(6);
				nextAot = step.get(5);
			}
			drillKeySet.add(DrillDownUtil.generateKey(row));
			if ("COLORAXIS".equals(row.get(7)))
			{
				colourdrillApplied = true;
			}
			row.set("COLUMN_ID", nextCol);
			row.set("OPERATION", nextOp);
			row.set(6, nextAot);
			data.updateRow(row);
		}
		drilledData = data;
		fillDrillInfo(data, critMap, drillDet);
		return data;
	}

	private Row getClickedRow(DataObject data, String viewType) throws Exception
	{
		Map<Integer, Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(data);
		if ("COLORAXIS".equals(viewType) && !drillByX && vtMap.get(COLORAXIS) != null)
		{
			return vtMap.get(COLORAXIS);
		}
		return DrillDownUtil.getXYCatRow(data, vtMap);
	}

	private void fillDrillInfo(DataObject data, Map<Integer, DrillCritDetails.DrillCriteria> critMap, ZRSDrillDet drillDet) throws Exception
	{
		Map<Integer, Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(data);
		Row xyRow = DrillDownUtil.getXYCatRow(data, vtMap);
		Row clrRow = vtMap.get(COLORAXIS);
		drillInfo.drillLevel = level;
		drillInfo.drillCritMap = critMap;
		drillInfo.drillCritInfo = path;
		drillInfo.xpathDrill = drillByX;
		int[] next = {nextState(xyRow, drillDet), nextState(clrRow, drillDet)};
		drillInfo.xyCatDrillable = next[0] == 1;
		drillInfo.clrDrillable = next[1] == 1;
		drillInfo.cyclicDrillReached = next[0] == 2 || next[1] == 2;
		drillInfo.nextDrillAllowed = drillInfo.xyCatDrillable || drillInfo.clrDrillable;
		drillableCatAxisRow = drillInfo.xyCatDrillable ? xyRow : null;
	}

	/** 0 when the row has no next step, 1 when it has one, 2 when its next step was drilled already. */
	private int nextState(Row row, ZRSDrillDet drillDet) throws Exception
	{
		if (row == null)
		{
			return 0;
		}
		List step = drillDet.getdrillColDet(row);
		if (step == null)
		{
			return 0;
		}
		String key = step.get(2).toString() + ("ABSDATECATEGORICAL".equals(step.get(5)) ? step.get(6) : "");
		return drillKeySet.contains(key) ? 2 : 1;
	}

	/** The keys of the columns drilled through (see DrillDownUtil.generateKey). */
	public Set<String> getDrillKeySet()
	{
		return drillKeySet;
	}

	public DrillDownInfo getDrillInfo() throws Exception
	{
		getDrillDownConfig(false);
		return drillInfo;
	}

	/** The category row of the drilled chart when it can be drilled further. */
	public Row getDrillableCatAxisRow() throws Exception
	{
		getDrillDownConfig(false);
		return drillableCatAxisRow;
	}

	/** The owners of the view, and users the view is shared with to drill, may drill it. */
	public boolean isDrillAllowedForUsr() throws Exception
	{
		Long viewId = basectx.getViewId();
		return viewId == null || ZDBSecurityAPI.isObjectOwner(viewId, req) || ZDBSecurityAPI.isOperationAllowed(viewId, req, "CANDRILLDOWN");
	}

	/** Whether a click of the type may drill into a column the user picks (dynamic drill). */
	public void checkDynDrillable(ChartContext ctx, String clickType, List<String> lblDrillList, List<String> clrDrillList) throws Exception
	{
		if (!ZADynDrillUtil.isDynDrillEnabled(req) || !isDrillAllowedForUsr())
		{
			return;
		}
		DataObject data = ctx.getZAConfig();
		Map<Integer, Row> vtMap = DrillDownUtil.getViewTypeVsDrillColMap(data);
		if ("LBLCLICK".equals(clickType))
		{
			drillInfo.xyDynDrillable = DrillDownUtil.getXYCatRow(data, vtMap) != null;
		}
		else if ("CHARTCLICK".equals(clickType))
		{
			drillInfo.clrDynDrillable = vtMap.get(COLORAXIS) != null || DrillDownUtil.getXYCatRow(data, vtMap) != null;
		}
	}

	/** A user other than the view's owners needs the permission to pick drill columns. */
	public void setdynamicdrillprop() throws Exception
	{
		Long viewId = basectx.getViewId();
		boolean dyn = drillInfo.xyDynDrillable || drillInfo.clrDynDrillable;
		drillInfo.dynDrillReqPerm = dyn && viewId != null && !ZDBSecurityAPI.isObjectOwner(viewId, req);
	}

	public void setClrCritIgnoreable(boolean ignoreable)
	{
		drillInfo.clrCritIgnoreable = ignoreable;
	}

	/** Removes the row of the geo column that goes with the row's column (its latitude or longitude pair), if the chart has one. */
	public static void deleteDepGeoRowIfExists(Row row, ChartContext ctx, DataObject data) throws Exception
	{
		Object[] meta = ctx.getZDBColMetaData().get((Long) row.get("COLUMN_ID"));
		Object depCol = meta == null || meta.length <= 16 ? null : meta[16];
		if (depCol == null)
		{
			return;
		}
		for (Iterator<Row> it = data.getRows("ZAViewColInst"); it.hasNext();)
		{
			Row r = it.next();
			if (depCol.equals(r.get("COLUMN_ID")) && "LATLNG".equals(r.get(7)))
			{
				data.deleteRow(r);
				return;
			}
		}
	}
}
