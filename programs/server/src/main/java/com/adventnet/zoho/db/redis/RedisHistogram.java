package com.adventnet.zoho.db.redis;

import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Day histograms of timings and sizes in the STATS namespace, one hash a HISTOGRAM_KEYS entry: a
 * count and a total a stat, and a count a power-of-two bucket of the value (its density).
 */
public class RedisHistogram implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisHistogram.class.getName());

	public static String getKey(int histogram, String date) {
		return date + HISTOGRAM + HISTOGRAM_KEYS[histogram];
	}

	/** The bucket of a value: 0 for values below 1, else the power of two at or below it. */
	static long bucket(long value) {
		return value < 1 ? 0 : Long.highestOneBit(value);
	}

	public static void add(int histogram, long value) {
		add(histogram, "", value);
	}

	public static void add(int histogram, String stat, long value) {
		if (!RedisUtil.canUseHistogram() || !RedisUtil.canUseRedis()) {
			return;
		}
		try {
			String key = getKey(histogram, RedisUtil.dateString);
			String prefix = stat.isEmpty() ? "" : stat + HISTOGRAM_SEPERATOR;
			RedisAPI.hincrBy(STATS, key, prefix + COUNT, 1);
			RedisAPI.hincrBy(STATS, key, prefix + TIME_TAKEN, value);
			RedisAPI.hincrBy(STATS, key, prefix + DENSITY + HISTOGRAM_SEPERATOR + bucket(value), 1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in adding to histogram " + HISTOGRAM_KEYS[histogram], e);
		}
	}
}
