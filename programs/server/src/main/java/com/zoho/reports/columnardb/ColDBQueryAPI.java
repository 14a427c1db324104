package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.grid.ZDBDataSetModel;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads that go to the column store when the database is there: a read runs on the database's
 * nodes in turn and, when none answers, on the adapter the caller gives.
 */
public class ColDBQueryAPI
{
	private static final Logger LOGGER = Logger.getLogger(ColDBQueryAPI.class.getName());

	public static ColDBResultObject getResultObject(Object[] args, QueryDataFetcher fetcher, Adapter adapter) throws Exception
	{
		return getResultObject(args, fetcher, adapter, 0, ColDBAdapter.getVWQueryKillTime());
	}

	/**
	 * As above, each node tried once more for every retry, and a column store read killed after
	 * maxTime seconds.
	 */
	public static ColDBResultObject getResultObject(Object[] args, QueryDataFetcher fetcher, Adapter adapter, int retries, long maxTime) throws Exception
	{
		long start = System.currentTimeMillis();
		ZDBRequest req = fetcher.getRequest();
		if (ColDBAdminUtil.isVWUser(fetcher.getDBId(), req))
		{
			for (int attempt = 0; attempt <= retries; attempt++)
			for (Long nodeId : ColDBAdminUtil.getNodeIds(fetcher.getDBId(), req))
			{
				try
				{
					ColDBAdapter colDBAdapter = ColDBAdminUtil.getColDBAdapter(ColDBAdminUtil.getIPForNodeId(nodeId), (Object) fetcher.getDBId(), true, null, (int) maxTime);
					Object result = fetcher.fetchData(args, colDBAdapter);
					return new ColDBResultObject(result, true, System.currentTimeMillis() - start);
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Column store node " + nodeId + " failed the read of DB " + fetcher.getDBId() + ", trying the next", e);
				}
			}
		}
		Object result = fetcher.fetchData(args, adapter);
		return new ColDBResultObject(result, false, System.currentTimeMillis() - start);
	}

	/** Runs the formula's query on the column store; a query that it refuses is an invalid formula. */
	public static void validateCustomAndAggregateFormulas(Long dbId, ZDBRequest req, String sql, Boolean isAggregate) throws Exception
	{
		try
		{
			validateQueryExprInColDBWithoutSync(dbId, req, sql, Boolean.TRUE.equals(isAggregate), true);
		}
		catch (ZDBException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, e);
		}
	}

	public static void validateCustomAndAggregateFormulas(long dbId, ZDBRequest req, String sql) throws Exception
	{
		validateCustomAndAggregateFormulas(dbId, req, sql, Boolean.FALSE);
	}

	/**
	 * Runs the query on the first of the database's nodes, without waiting for the node to sync
	 * the database; with throwError its failure is thrown, else only logged.
	 */
	public static void validateQueryExprInColDBWithoutSync(long dbId, ZDBRequest req, String sql, boolean isAggregate, boolean throwError) throws Exception
	{
		try
		{
			for (Long nodeId : ColDBAdminUtil.getNodeIds(dbId, req))
			{
				ColDBAdapter adapter = ColDBAdminUtil.getColDBAdapter(ColDBAdminUtil.getIPForNodeId(nodeId), (Object) dbId, true, null, ColDBAdapter.getVWQueryKillTime());
				SQLQueryAPI.executeQuery(sql, (rs, context) -> null, null, adapter);
				return;
			}
		}
		catch (Exception e)
		{
			if (throwError)
			{
				throw e;
			}
			LOGGER.log(Level.INFO, "Column store refused the query of DB " + dbId, e);
		}
	}

	/**
	 * Sets up the model to stream the query's rows in batches: the model gets the columns (a run
	 * of the query with the limit, as a sub query since the query may hold a limit of its own) and the count when countSQL is given, on initialize.
	 */
	public static LargeDataSetHandler processStreamingExportLargeDataSetHandler(ZDBRequestHttpImpl req, ZDBDataSetModel tdm, Long dbId, Object dependentTables, String sql, String countSQL, int limit, boolean isKillable, Object killMessage, boolean initialize) throws Exception
	{
		LargeDataSetHandler handler = new LargeDataSetHandler(tdm, sql, dbId, "SELECT * FROM (" + sql + ") q", limit, isKillable, killMessage != null ? killMessage.toString() : null);
		if (initialize)
		{
			handler.initialize(countSQL);
		}
		return handler;
	}
}
