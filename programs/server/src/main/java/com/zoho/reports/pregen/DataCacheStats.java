package com.zoho.reports.pregen;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Day-wise statistics of the data caches (tables of a view's data prepared in the column store). */
public class DataCacheStats implements RedisConstants
{
	private static final Logger LOGGER = Logger.getLogger(DataCacheStats.class.getName());

	/** What addToProcessedStats counts, by its type: a cache's age in days, the views using it, its hits, its creation seconds. */
	static final String[] PROCESSED_STATS = {"AGE_DAYS", "USED_OBJECTS", "ACCESSED_COUNT", "TIME_TAKEN_SECS"};
	static final String PROCESSED_STATS_KEY = "DC_PROCESSED_STATS";
	static final String PRECHECK_FAILED = "DC_PRECHECK_FAILED";

	/** Marks the request as one whose data could not be served from a data cache, and counts the reason. */
	public static void setDCPreCheckFailed(ZDBRequest req, String reason)
	{
		req.setAttribute(PRECHECK_FAILED, reason);
		RedisStats.storeDataCacheStats(req, PRECHECK_FAILED + "_" + reason);
	}

	/** Adds one data cache's value to the day's total of the type, and counts it. */
	public static void addToProcessedStats(int type, long value)
	{
		if (!RedisUtil.canUseRedis())
		{
			return;
		}
		try
		{
			String key = RedisUtil.dateString + PROCESSED_STATS_KEY;
			RedisAPI.hincrBy(STATS, key, PROCESSED_STATS[type] + "_TOTAL", value);
			RedisAPI.hincrBy(STATS, key, PROCESSED_STATS[type] + "_" + COUNT, 1);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Data cache stats not stored", e);
		}
	}
}
