package com.zoho.reports.pregen;

import com.adventnet.zoho.db.metadata.ZALookupDetectorAPI;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import org.json.JSONObject;

/**
 * Finds the lookup suggestions of the queued workspaces ahead of time (the job is the workspace id)
 * and keeps each workspace's latest suggestions, with the time they were found, in Redis.
 */
public class ZALookupDetectorPregenThread extends PregenQueueWorker
{
	static final String SUGGESTIONS_KEY = PREGENERATION + "_LOOKUP_SUGGESTIONS";

	public ZALookupDetectorPregenThread(String clusterId, long startTime, int queueType)
	{
		super(clusterId, startTime, queueType);
	}

	@Override
	protected void process(String job) throws Exception
	{
		Long dbId = Long.valueOf(job);
		JSONObject suggestions = new ZALookupDetectorAPI().findLookupsForDB(dbId, null);
		suggestions.put("GENTIME", System.currentTimeMillis());
		RedisAPI.hset(GENERAL, SUGGESTIONS_KEY, String.valueOf(dbId), suggestions.toString());
	}
}
