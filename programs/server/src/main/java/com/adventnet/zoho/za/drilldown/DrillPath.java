package com.adventnet.zoho.za.drilldown;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks a drill path of a chart against the chart's tables. The chart's data is grouped by its
 * dimensions and aggregated from its measures' tables (the fact tables), so a drill to a column is
 * valid only when every fact table looks up to the column's table; a chart with no measures needs
 * one table that looks up to all its dimensions' tables.
 */
public class DrillPath extends ChartDrillInfo
{
	private final ChartContext ctx;
	private final Set<Long> dimNodes = new LinkedHashSet<Long>();
	private final Set<Long> aggNodeSet = new LinkedHashSet<Long>();
	private final Set<Long> aggFilterNodeSet = new LinkedHashSet<Long>();
	private final Set<Long> dimFilterNodeSet = new LinkedHashSet<Long>();

	public DrillPath(ChartContext ctx)
	{
		this.ctx = ctx;
	}

	/** Sorts the tables of the chart's columns and filters into dimensions, aggregates and their filters. */
	public void seperateandsetDimAggFilNodes() throws Exception
	{
		DataObject dao = ctx.getZAConfig();
		Iterator<Row> it = dao.getRows("ZAViewColInst");
		while (it.hasNext())
		{
			Row row = it.next();
			Long node = tableOf(row);
			if (node != null)
			{
				("DIMENSIONAL".equals(row.get(5)) ? dimNodes : aggNodeSet).add(node);
			}
		}
		it = dao.getRows("ZACriteria");
		while (it.hasNext())
		{
			Row row = it.next();
			Long node = tableOf(row);
			String op = (String) row.get(5);
			if (node == null || op == null)
			{
				continue;
			}
			ZAOperation zaop = OperationUtil.getZAOperation(op.hashCode());
			(zaop != null && zaop.isAggregate() ? aggFilterNodeSet : dimFilterNodeSet).add(node);
		}
		chartDimNodes = join(dimNodes);
		aggNodes = join(aggNodeSet);
		aggFilterNodes = join(aggFilterNodeSet);
		dimFilterNodes = join(dimFilterNodeSet);
	}

	/** The table of the row that the drill of the given type (0 axis, 1 colour) replaces. */
	public void setdelnode(Row row, int type) throws Exception
	{
		delNode[type] = tableOf(row);
	}

	private Long tableOf(Row row)
	{
		try
		{
			return ctx.getZAFieldInstance(row).getTableObjId();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Whether the chart may be drilled from a column of table pObjId to a column of table
	 * drillColPObjId, with the tables drillNodes already on the path.
	 */
	public boolean isDrillValid(Long drillColPObjId, Object viewId, HashSet drillNodes, ZDBRequest req, Long pObjId, int type) throws Exception
	{
		if (drillColPObjId == null)
		{
			return false;
		}
		ZRGraphModel graphModel = ctx.getGraphModel();
		Set<Long> facts = new LinkedHashSet<Long>(aggNodeSet);
		facts.addAll(aggFilterNodeSet);
		if (!facts.isEmpty())
		{
			for (Long fact : facts)
			{
				if (!ZRGraphUtil.getDrillableTablesObjId(fact, graphModel).contains(drillColPObjId))
				{
					return false;
				}
			}
			return true;
		}
		Set<Long> tables = new LinkedHashSet<Long>(dimNodes);
		if (delNode[type] != null)
		{
			tables.remove(delNode[type]);
		}
		if (drillNodes != null)
		{
			tables.addAll(drillNodes);
		}
		tables.addAll(dimFilterNodeSet);
		tables.add(drillColPObjId);
		List<Long> tableIds = new ArrayList<Long>();
		for (Long objId : tables)
		{
			Long tableId = graphModel.getTableIdFromObjId(objId);
			if (tableId == null)
			{
				return false;
			}
			tableIds.add(tableId);
		}
		return ZRGraphUtil.getCommonChildsBtwParents(graphModel, tableIds) != null;
	}
}
