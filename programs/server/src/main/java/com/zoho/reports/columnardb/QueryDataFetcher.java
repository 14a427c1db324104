package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A read that ColDBQueryAPI runs on the column store when the database is there, else (or when
 * the column store fails) on the adapter the caller gives: fetchData does the read on the adapter
 * it is handed.
 */
public abstract class QueryDataFetcher
{
	/** Type of a read of report data. */
	public static final int REPORT_DATA = 8;

	protected final long dbId;
	protected final List<Long> objIds;
	protected final int type;
	protected final ZDBRequest req;

	public QueryDataFetcher(long dbId, Long objId, int type, ZDBRequest req)
	{
		this(dbId, objId != null ? java.util.Collections.singletonList(objId) : new ArrayList<Long>(), type, req);
	}

	public QueryDataFetcher(long dbId, List<Long> objIds, int type, ZDBRequest req)
	{
		this.dbId = dbId;
		this.objIds = objIds;
		this.type = type;
		this.req = req;
	}

	public QueryDataFetcher(long dbId, ZDBRequest req)
	{
		this(dbId, new ArrayList<Long>(), REPORT_DATA, req);
	}

	public abstract Object fetchData(Object[] args, Adapter adapter) throws Exception;

	public long getDBId()
	{
		return dbId;
	}

	public List<Long> getObjIds()
	{
		return objIds;
	}

	public int getType()
	{
		return type;
	}

	public ZDBRequest getRequest()
	{
		return req;
	}
}
