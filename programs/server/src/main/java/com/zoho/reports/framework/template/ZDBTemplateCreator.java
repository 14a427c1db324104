package com.zoho.reports.framework.template;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies views of one workspace into another, in the order given (tables before the views built
 * on them). Where the destination already has a view of the copy's name (the asked
 * ZOHO_NEW_VIEWNAME, else "Copy of" the view's in the mobile app's copy within a workspace, else
 * the view's, with the visitor's suffix or without), a template copy and the
 * connector's running tables take that view for it; any other copy is refused. Each copy is
 * named with the suffix and points at the destination's copies of its parent views.
 */
public class ZDBTemplateCreator
{
	private final Long srcDBId;
	private final Long destDBId;
	private final ZDBRequest req;
	private final ConnectorVisitor visitor;
	private final boolean isTemplateCopy;
	private final ZDBCopyReportHandler handler;

	public ZDBTemplateCreator(Long srcDBId, Long destDBId, ZDBRequest req, ConnectorVisitor visitor, Boolean isTemplateCopy, ZDBCopyReportHandler handler)
	{
		this.srcDBId = srcDBId;
		this.destDBId = destDBId;
		this.req = req;
		this.visitor = visitor;
		this.isTemplateCopy = isTemplateCopy != null && isTemplateCopy;
		this.handler = handler;
	}

	/** Copies the views; returns each source view's id with the id of its copy (or of the view that stands for it). */
	public Map<Long, Long> copyZDBObjects(List<Long> viewIds) throws Exception
	{
		Map<Long, Long> copied = new LinkedHashMap<>();
		for (Long viewId : viewIds)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
			String asked = req.getParam("ZOHO_NEW_VIEWNAME");
			if (asked == null && req.getAttribute("isMobileBIAPI") != null && srcDBId.equals(destDBId))
			{
				// the mobile app's copy into the view's own workspace is named as its dashboard copies are
				asked = "Copy of " + vc.getDisplayName(); // No I18N
			}
			TempDBIdNameHolder holder = new TempDBIdNameHolder(viewId, asked != null ? asked : vc.getDisplayName());
			Long existing = visitor.getObjectIdForName(holder);
			if (existing != null && (isTemplateCopy || handler.isRunningTable(existing)))
			{
				copied.put(viewId, existing);
				continue;
			}
			if (existing != null)
			{
				throw new ZDBException(ZDBCopyReportErrorCode.COPYREPORT_NAME_DUPLICATION_ERROR, new Object[] {holder.getName()}, null);
			}
			copied.put(viewId, copyView(viewId, asked != null ? asked : vc.getDisplayName() + visitor.getSuffix(), copied));
		}
		return copied;
	}

	private Long copyView(Long viewId, String newName, Map<Long, Long> copied) throws Exception
	{
		ZDBMetaDataFetchUtil.MetaDataFetcher mf = new ZDBMetaDataFetchUtil.MetaDataFetcher(ZDBMetaDataFetchUtil.UPDATE_WITH_NEWSURROGATE, req);
		mf.templCopyReport = isTemplateCopy;
		boolean table = !isTemplateCopy && ZDBCacheAPI.getConfig(viewId, req).getViewType() == 0; // a table is copied with its rows
		ZDBMetaDataFetchUtil.fetchDBObject(mf, viewId, newName, null, table);
		Row obj = mf.dao.getFirstRow("ZDBDBObject");
		obj.set("DBID", destDBId);
		mf.dao.updateRow(obj);
		Iterator<Row> views = mf.dao.getRows("ZDBView");
		while (views.hasNext())
		{
			Row view = views.next();
			view.set("DBID", destDBId);
			mf.dao.updateRow(view);
			Object parent = view.get("PARENT_OBJID");
			if (parent != null)
			{
				Long parentId = ((Number) parent).longValue();
				Long destParent = destinationOf(parentId, copied);
				if (destParent != null)
				{
					view.set("PARENT_OBJID", destParent);
					mf.dao.updateRow(view);
				}
			}
		}
		if (!destDBId.equals(srcDBId))
		{
			pointAtDestinationTables(mf.dao, copied);
			dropLookupsOutOfTheCopy(mf.dao);
		}
		ZDBImportAPI.importDBConfig(mf.dao, true, req.getEmailId(), true, req.getZUID());
		if (table)
		{
			mf.populateTableData();
		}
		mf.updateZRUserTableSeqIdGenerator();
		ZDBCopyReportAPI.putInFolder(((Number) obj.get(1)).longValue(), req.getAttribute("FOLDERID"), destDBId, req); // the save-as's ZOHO_FOLDERNAME
		return ((Number) obj.get(1)).longValue();
	}

	/** The destination's view for the source's: its copy made by this call, else the destination's view of its name (null when there is none). */
	private Long destinationOf(Long viewId, Map<Long, Long> copied) throws Exception
	{
		return copied.containsKey(viewId) ? copied.get(viewId) : visitor.getObjectIdForName(new TempDBIdNameHolder(viewId, ZDBCacheAPI.getConfig(viewId, req).getDisplayName()));
	}

	/**
	 * Points a chart copied into another workspace at the table there of its base table's name, and at that table's columns of the same names;
	 * a dashboard's items at the views there of their names.
	 */
	private void pointAtDestinationTables(DataObject dao, Map<Long, Long> copied) throws Exception
	{
		Map<Object, Object> columns = new HashMap<>();
		Iterator<Row> charts = dao.getRows("ZAAnalysisView");
		while (charts.hasNext())
		{
			Row chart = charts.next();
			Long base = ((Number) chart.get("BASETABLEID")).longValue();
			ViewConfig src = ZDBCacheAPI.getConfig(base, req);
			Long destBase = destinationOf(base, copied);
			if (destBase != null)
			{
				chart.set("BASETABLEID", destBase);
				dao.updateRow(chart);
				Row obj = dao.getFirstRow("ZDBDBObject");
				if (obj.get("PARENTVIEWID") != null && ((Number) obj.get("PARENTVIEWID")).longValue() == base)
				{
					obj.set("PARENTVIEWID", destBase);
					dao.updateRow(obj);
				}
				ViewConfig dest = ZDBCacheAPI.getConfig(destBase, req);
				for (Object[] col : src.viewCols)
				{
					Object[] destCol = dest.allViewColLCaseDispNameMap.get(col[2].toString().toLowerCase());
					if (destCol != null)
					{
						columns.put(col[0], destCol[0]);
					}
				}
			}
		}
		for (String items : new String[] {"ZDBDashboardConfig", "ZRDashboardLayout"})
		{
			Iterator<Row> rows = dao.getRows(items);
			while (rows.hasNext())
			{
				Row item = rows.next();
				Long dest = item.get("VIEWID") == null ? null : destinationOf(((Number) item.get("VIEWID")).longValue(), copied);
				if (dest != null)
				{
					item.set("VIEWID", dest);
					dao.updateRow(item);
				}
			}
		}
		for (String[] ref : new String[][] {{"ZAViewColInst", "COLUMN_ID"}, {"ZACriteria", "COLUMN_ID"}})
		{
			Iterator<Row> rows = dao.getRows(ref[0]);
			while (rows.hasNext())
			{
				Row row = rows.next();
				if (columns.containsKey(row.get(ref[1])))
				{
					row.set(ref[1], columns.get(row.get(ref[1])));
					dao.updateRow(row);
				}
			}
		}
	}

	/** Leaves out of a table copied into another workspace its lookups from or to the source's tables, which that workspace can't reach. */
	private static void dropLookupsOutOfTheCopy(DataObject dao) throws Exception
	{
		List<Object> tables = new ArrayList<>();
		for (Iterator<Row> rows = dao.getRows("ZDBTable"); rows.hasNext();)
		{
			tables.add(rows.next().get("ID"));
		}
		dao.deleteRows("ZDBTableRelInfo", new Criteria(new Column("ZDBTableRelInfo", "PARENT_TABLE_ID"), tables.toArray(), QueryConstants.NOT_IN)
				.or(new Column("ZDBTableRelInfo", "CHILD_TABLE_ID"), tables.toArray(), QueryConstants.NOT_IN));
	}
}
