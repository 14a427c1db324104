package com.adventnet.zoho.db.redis;

import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of the charts on the Redis stats admin page, as JSON: {"labels":[..], "series":{name:
 * [values, one per label]}}. ACTION picks the chart; INPUT is the date (yyyy-MM-dd) where the chart
 * is of one day, today when empty.
 * <ul>
 * <li>REQUESTS: requests per day and request type, over every day with stats;</li>
 * <li>RESPONSETIME: average time taken per day and request type, in milliseconds;</li>
 * <li>HOURLY: requests per hour and request type on the day;</li>
 * <li>STATUSCODES: requests per status code on the day;</li>
 * <li>CACHE: content cache hits and misses (by kind) on the day.</li>
 * </ul>
 */
public class RedisCharts implements RedisConstants {

	public static String process(String action, String input) {
		String date = input == null || input.trim().isEmpty() ? RedisUtil.dateString : input.trim();
		if (action == null) {
			return error("ACTION is required");
		}
		switch (action.toUpperCase()) {
			case "REQUESTS":
				return byDate(false).toString();
			case "RESPONSETIME":
				return byDate(true).toString();
			case "HOURLY":
				return hourly(date).toString();
			case "STATUSCODES":
				return single("requests", RedisAPI.hgetAll(STATS, date + STATUSCODECOUNT)).toString();
			case "CACHE":
				return single("count", RedisAPI.hgetAll(STATS, date + CACHE_STATS)).toString();
			default:
				return error("Unknown chart " + action);
		}
	}

	private static JSONObject byDate(boolean averageTime) {
		List<String> dates = RedisStats.getSortedDates();
		JSONObject series = new JSONObject();
		for (String type : REQ_TYPES) {
			JSONArray values = new JSONArray();
			for (String date : dates) {
				Map<String, String> stats = RedisAPI.hgetAll(STATS, date + "_" + type);
				long count = RedisUtil.objectToLong(stats.get(COUNT));
				if (averageTime) {
					values.put(count == 0 ? 0 : RedisUtil.objectToLong(stats.get(TIME_TAKEN)) / count);
				} else {
					values.put(count);
				}
			}
			series.put(type, values);
		}
		return new JSONObject().put("labels", new JSONArray(dates)).put("series", series);
	}

	private static JSONObject hourly(String date) {
		JSONArray labels = new JSONArray();
		JSONObject series = new JSONObject();
		for (String type : REQ_TYPES) {
			series.put(type, new JSONArray());
		}
		for (int hour = 0; hour < 24; hour++) {
			labels.put(String.format("%02d", hour));
			Map<String, String> stats = RedisAPI.hgetAll(STATS, date + HOURBASED + hour);
			for (String type : REQ_TYPES) {
				series.getJSONArray(type).put(RedisUtil.objectToLong(stats.get(type + "_" + COUNT)));
			}
		}
		return new JSONObject().put("labels", labels).put("series", series);
	}

	/** One series of the hash's fields (the labels, sorted) and their counts. */
	private static JSONObject single(String name, Map<String, String> stats) {
		Map<String, String> sorted = new TreeMap<String, String>(stats);
		JSONArray values = new JSONArray();
		for (String value : sorted.values()) {
			values.put(RedisUtil.objectToLong(value));
		}
		return new JSONObject().put("labels", new JSONArray(sorted.keySet())).put("series", new JSONObject().put(name, values));
	}

	private static String error(String message) {
		return new JSONObject().put("error", message).toString();
	}
}
