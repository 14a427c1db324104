package com.zoho.reports.pregen;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.srl.ZDBSRLUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes the SRL data (the values and kinds of the columns that natural language questions are
 * matched against) of the workspaces queued after their data or design changed. A workspace queued
 * again before its turn waits from the later change, so a run of edits is computed once.
 */
public class SRLDataGenerationThread extends PregenQueueWorker
{
	private static final Logger LOGGER = Logger.getLogger(SRLDataGenerationThread.class.getName());

	public static final int HIGH_PRIORITY = 0;
	public static final int MEDIUM_PRIORITY = 1;
	public static final int LOW_PRIORITY = 2;

	public SRLDataGenerationThread(String clusterId, long startTime, int queueType)
	{
		super(clusterId, startTime, queueType);
	}

	/** Queues the workspace; it is due after the priority's number of waits (zdb.srl.pregen.delay.minutes, 10 by default). */
	public static void addDbIdToSRLGenQueue(Long dbId, ZDBRequest req, int priority)
	{
		long delay = priority * Long.parseLong(ZDBGlobalSettings.get("zdb.srl.pregen.delay.minutes", "10")) * MINUTE_CONSTANT;
		addToQueue(dbId, req, PREGEN_TYPE_SRL_DATA_GEN, System.currentTimeMillis() + delay);
	}

	static void addToQueue(Long dbId, ZDBRequest req, int queueType, long dueTime)
	{
		try
		{
			if (dbId != null && canProcessSRLForDB(dbId, req))
			{
				PregenUtil.addToPregenQueue(queueType, APIFactoryProvider.getThreadLocalAPI().getDBMasterId(), String.valueOf(dbId), dueTime);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "SRL data generation not queued for workspace " + dbId, e);
		}
	}

	/** SRL data is computed for workspaces of this server whose owner is not kept out of it. */
	public static boolean canProcessSRLForDB(Long dbId, ZDBRequest req) throws Exception
	{
		if (!Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.srl.pregen.enable", "true")) || RemoteDBAPI.isRemoteDB(dbId, req))
		{
			return false;
		}
		return ZDBSRLUtil.isSRLAllowedForUser(ZDBCacheAPI.getDBConfig(dbId, req).getDBOwnerZuId());
	}

	@Override
	protected void process(String job) throws Exception
	{
		Long dbId = Long.valueOf(job);
		ZDBRequest req = getRequestForUser(ZDBCacheAPI.getDBConfig(dbId, null).getDBOwnerZuId());
		ZDBSRLUtil.lockAndComputeSRL(dbId, 0L, req, true, true);
	}
}
