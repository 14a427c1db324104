package com.zoho.reports.rel.display;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/** A table with the tables it is related to, and the relations among them. */
public class ZRTableRelView extends ZRRelModelView
{
	public ZRTableRelView(Long objId, ZDBRequest req) throws Exception
	{
		this(ZDBCacheAPI.getConfig(objId, req).getGraphModel(req), objId);
	}

	private ZRTableRelView(ZRGraphModel graphModel, Long objId)
	{
		super(graphModel, tablesAround(graphModel, ZRGraphUtil.getTableIdByTableObjId(graphModel, objId)));
	}

	private static Set<Long> tablesAround(ZRGraphModel graphModel, Long tableId)
	{
		Set<Long> tables = new LinkedHashSet<Long>();
		tables.add(tableId);
		tables.addAll(ZRGraphUtil.getRelatedTablesId(graphModel, tableId));
		return tables;
	}
}
