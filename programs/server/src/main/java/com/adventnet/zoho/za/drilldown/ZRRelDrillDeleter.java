package com.adventnet.zoho.za.drilldown;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the drill paths that relations about to be deleted would break. A drill from a column of
 * one table to a column of another needs the two tables on one line of lookups; once the relations
 * are gone, the drills whose tables no longer are either get reported (when the change must not
 * delete dependent views) or are collected for deletion. One deleter serves a whole request.
 */
public class ZRRelDrillDeleter
{
	private final ZRGraphModel graphModel;
	private final ZDBRequest req;
	private final Set<Long> removedRelIds = new HashSet<Long>();
	private final Set<Long> drillIdsToDelete = new LinkedHashSet<Long>();
	private StringBuilder referenceError = new StringBuilder();
	private List<Row> drillRows;
	private final Map<Long, Long> tableOfCol = new HashMap<Long, Long>();

	public ZRRelDrillDeleter(ZRGraphModel graphModel, ZDBRequest req)
	{
		this.graphModel = graphModel;
		this.req = req;
	}

	public void resetReference()
	{
		referenceError = new StringBuilder();
	}

	/** The drills the given relations' deletion breaks: reported with reportReference, else collected for deletion. */
	public void checkRelDeletion(Collection<Long> relIds, boolean reportReference) throws Exception
	{
		removedRelIds.addAll(relIds);
		for (Row drill : getDrillRows())
		{
			Long fromTable = tableOfCol.get(drill.get("COLUMN_ID"));
			Long toTable = tableOfCol.get(drill.get("DRILL_COLID"));
			if (fromTable == null || toTable == null || fromTable.equals(toTable) || related(fromTable, toTable) || related(toTable, fromTable))
			{
				continue;
			}
			Long drillId = ((Number) drill.get("ID")).longValue();
			if (reportReference)
			{
				String viewName = String.valueOf(drill.get("VIEWID"));
				try
				{
					ViewConfig vc = ZDBCacheAPI.getConfig((Long) drill.get("VIEWID"), req);
					viewName = vc.getDisplayName();
				}
				catch (Exception e)
				{
					// a view that is gone is named by its id
				}
				referenceError.append("<li>").append(I18NAPI.getValForRequest(req, "zrpt.metadata.api.referedByDrillPath", EscapeUtil.escSplCharsAsHTML(viewName))).append("</li>");
			}
			else
			{
				drillIdsToDelete.add(drillId);
			}
		}
	}

	/** Whether the child table looks up to the parent table through relations that stay. */
	private boolean related(Long childTable, Long parentTable)
	{
		Map<Long, ZRRelation> relations = ZRRelationUtil.getAllRelationshipData(graphModel);
		Deque<Long> queue = new ArrayDeque<Long>();
		Set<Long> seen = new HashSet<Long>();
		queue.add(childTable);
		while (!queue.isEmpty())
		{
			Long t = queue.poll();
			if (t.equals(parentTable))
			{
				return true;
			}
			for (ZRRelation rel : relations.values())
			{
				if (!removedRelIds.contains(rel.getRelId()) && t.equals(rel.getChildTableId()) && seen.add(rel.getParentTableId()))
				{
					queue.add(rel.getParentTableId());
				}
			}
		}
		return false;
	}

	private List<Row> getDrillRows() throws Exception
	{
		if (drillRows != null)
		{
			return drillRows;
		}
		drillRows = new ArrayList<Row>();
		Set<Long> tableIds = ZRGraphUtil.getTableIds(graphModel);
		if (tableIds.isEmpty())
		{
			return drillRows;
		}
		DataObject cols = DataAccess.get("ColumnDetails", new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableIds.toArray(), QueryConstants.IN));
		for (Iterator<Row> it = cols.getRows("ColumnDetails"); it.hasNext();)
		{
			Row col = it.next();
			tableOfCol.put(((Number) col.get("COLUMN_ID")).longValue(), ((Number) col.get("TABLE_ID")).longValue());
		}
		if (tableOfCol.isEmpty())
		{
			return drillRows;
		}
		DataObject drills = DataAccess.get("ZDBDrillDown", new Criteria(new Column("ZDBDrillDown", "COLUMN_ID"), tableOfCol.keySet().toArray(), QueryConstants.IN));
		for (Iterator<Row> it = drills.getRows("ZDBDrillDown"); it.hasNext();)
		{
			drillRows.add(it.next());
		}
		return drillRows;
	}

	/** The report of the drills found since the last reset (an HTML list), or null; the report is cleared. */
	public String consumeReferenceError()
	{
		String error = referenceError.length() == 0 ? null : "<ul>" + referenceError + "</ul>";
		resetReference();
		return error;
	}

	/** The ids of the drills collected for deletion. */
	public Set<Long> drillToDelete()
	{
		return drillIdsToDelete;
	}
}
