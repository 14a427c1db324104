package com.adventnet.zoho.db.redis;

import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.io.PrintWriter;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deleting a day's stats: the date is noted in the DELETEDATE set, and the daily cleanup of the
 * Redis thread deletes the stats keys of the noted dates.
 */
public class RedisDataDeleteAPI implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisDataDeleteAPI.class.getName());

	public static void logDatesToBeDeleted(String date, PrintWriter out) {
		if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
			out.append("Invalid date ").append(String.valueOf(date)).append(", expected yyyy-MM-dd");
			return;
		}
		RedisAPI.sadd(STATS, DELETEDATE, date);
		out.append("Stats of ").append(date).append(" will be deleted. Dates to be deleted : ").append(String.valueOf(RedisAPI.smembers(STATS, DELETEDATE)));
	}

	/** Deletes the stats of the noted dates, never those of today. */
	public static void deleteLoggedDates() {
		Set<String> dates = RedisAPI.smembers(STATS, DELETEDATE);
		for (String date : dates) {
			if (date.equals(RedisUtil.dateString)) {
				continue;
			}
			long deleted = RedisAPI.deleteByPattern(STATS, date + "*");
			RedisAPI.srem(STATS, DATE_STATS, date);
			RedisAPI.srem(STATS, DELETEDATE, date);
			LOGGER.log(Level.INFO, "Deleted {0} stats keys of {1}", new Object[]{deleted, date});
		}
	}
}
