package com.zoho.reports.rel.display;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;

/** All the tables of a workspace and their relations. */
public class ZRDBRelView extends ZRRelModelView
{
	public ZRDBRelView(Long dbId, ZDBRequest req) throws Exception
	{
		this(ZRGraphUtil.getGraphModel(dbId, req));
	}

	private ZRDBRelView(com.zoho.reports.analytics.query.graph.ZRGraphModel graphModel)
	{
		super(graphModel, ZRGraphUtil.getTableIds(graphModel));
	}
}
