package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Usage statistics kept in the STATS namespace of Redis: request, schedule, cache, lookup and
 * pregeneration counters by date, and the admin pages that print them. Storing is best effort:
 * a Redis failure is logged and never reaches the caller.
 */
public class RedisStats implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisStats.class.getName());

	static final String TOPUSERS = "_TOPUSERS_";
	static final String DATACACHE_STATS = "_DATACACHE_STATS";
	static final String CACHE_BUILDVERSIONS = "CACHE_BUILDVERSIONS";
	static final String PENDINGTHREADS_INFO = "APPSERVERKEYS_PENDINGTHREADS_INFO_";
	static final String PENDINGTHREADS_KEY = "APPSERVERKEYS_PENDINGTHREADS_";

	private interface StatsTask {
		void run() throws Exception;
	}

	private static void safely(String what, StatsTask task) {
		if (!RedisUtil.canUseRedis()) {
			return;
		}
		try {
			task.run();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in storing redis stats : " + what, e);
		}
	}

	/** The time bucket of TIME_FRAME that a duration in milliseconds falls in. */
	static String timeFrame(long timeTaken) {
		long secs = timeTaken / SECOND_CONSTANT;
		if (secs < 1) {
			return TIME_0_1;
		} else if (secs < 2) {
			return TIME_1_2;
		} else if (secs < 5) {
			return TIME_2_5;
		} else if (secs < 10) {
			return TIME_5_10;
		}
		return TIME_10;
	}

	/** Adds one request of the given type and duration to a hash, fields prefixed by the type. */
	private static void addTimeStats(String key, String prefix, long timeTaken) {
		RedisAPI.hincrBy(STATS, key, prefix + timeFrame(timeTaken), 1);
		RedisAPI.hincrBy(STATS, key, prefix + TIME_TAKEN, timeTaken);
		RedisAPI.hincrBy(STATS, key, prefix + COUNT, 1);
	}

	public static long getProperLong(String value) {
		return RedisUtil.objectToLong(value);
	}

	// ----- requests, threads and schedules -----

	static String getRequestType(String uri) {
		return (uri != null && uri.contains("/api/")) ? API_REQ : USER_REQ;
	}

	public static void storeThreadInfo(ZDBRequest req, long startTime, String threadName, String zuid, String action) {
		storeThreadInfo(startTime, threadName, zuid, getRequestType(req.getRequestURI()), action);
	}

	public static void storeThreadInfo(final long startTime, final String threadName, final String zuid, final String type, final String action) {
		safely("thread info", () -> {
			RedisAPI.hset(STATS, PENDINGTHREADS_KEY + ZDBGeneralUtil.appServerConstant, threadName, String.valueOf(startTime));
			RedisAPI.hset(STATS, PENDINGTHREADS_INFO + ZDBGeneralUtil.appServerConstant, threadName, type + "," + zuid + "," + action);
		});
	}

	private static void removeThreadInfo(String threadName) {
		RedisAPI.hdel(STATS, PENDINGTHREADS_KEY + ZDBGeneralUtil.appServerConstant, threadName);
		RedisAPI.hdel(STATS, PENDINGTHREADS_INFO + ZDBGeneralUtil.appServerConstant, threadName);
	}

	private static void storeCommonRequestStats(String type, long timeTaken, String zuid, String action) throws Exception {
		String date = RedisUtil.dateString;
		RedisAPI.sadd(STATS, DATE_STATS, date);
		addTimeStats(date + "_" + type, "", timeTaken);
		addTimeStats(date + HOURBASED + RedisUtil.hourString, type + "_", timeTaken);
		addTimeStats(date + APPBASED + ZDBGeneralUtil.appServerName, type + "_", timeTaken);
		addTimeStats(date + CLUSTERBASED, APIFactoryProvider.getThreadLocalAPI().getDBMasterId() + "_" + type + "_", timeTaken);
		if (zuid != null && !"null".equals(zuid)) {
			addTimeStats(date + ZUIDBASED + zuid, type + "_", timeTaken);
			RedisAPI.zincrBy(STATS, date + TOPUSERS + type, 1, zuid);
			RedisAPI.zadd(STATS, "LASTACCESSTIME", zuid, System.currentTimeMillis());
		}
		if (action != null && !action.isEmpty()) {
			RedisAPI.hincrBy(STATS, date + ACTIONS + type, action + "_" + COUNT, 1);
			RedisAPI.hincrBy(STATS, date + ACTIONS + type, action + "_" + TIME_TAKEN, timeTaken);
		}
	}

	public static void storeRequestLogStats(final long timeTaken, final String threadName, final String zuid, final int statusCode, final HttpServletRequest request, final String action) {
		safely("request log", () -> {
			removeThreadInfo(threadName);
			String type = getRequestType(request.getRequestURI());
			storeCommonRequestStats(type, timeTaken, zuid, action);
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + STATUSCODECOUNT, type + "_" + statusCode, 1);
			String dbId = request.getParameter("DBID");
			if (dbId != null && dbId.matches("\\d+")) {
				addTimeStats(RedisUtil.dateString + DBIDBASED + dbId, type + "_", timeTaken);
				RedisAPI.zadd(STATS, "LASTACCESSTIME_DBIDS", dbId, System.currentTimeMillis());
			}
		});
	}

	public static void storeSchedule(final TaskContext tc, final long timeTaken, final String taskName, final String zuid, final String threadName) {
		safely("schedule", () -> {
			removeThreadInfo(threadName);
			storeCommonRequestStats(SCHEDULE_REQ, timeTaken, zuid, taskName);
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + SCHEDULECOUNT, taskName, 1);
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + SCHEDULETIME, taskName, timeTaken);
		});
	}

	public static void storeSlowRequest(final String instId, final ZDBRequest req, final String ownerZuId, final String statsBuffer) {
		safely("slow request", () -> RedisAPI.lpush(STATS, RedisUtil.dateString + SLOW_USER_REQ,
				System.currentTimeMillis() + "," + instId + "," + ownerZuId + "," + req.getParam("ZDBACTION", "") + "," + statsBuffer));
	}

	/** The type is the query's state as the slow query monitor numbers it; each entry of the list starts with it. */
	public static void storeSlowQueryStats(final int type, final String clusterId, final String ownerZuid, final String query) {
		safely("slow query", () -> {
			RedisAPI.sadd(STATS, DATE_STATS, RedisUtil.dateString);
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + SLOW_QUERIES, clusterId, 1);
			RedisAPI.lpush(STATS, RedisUtil.dateString + SLOW_QUERIES + "_LIST", type + "," + clusterId + "," + ownerZuid + "," + query);
		});
	}

	public static void storeFirstSignIn(final ZDBRequest req, final Long zuId) {
		safely("first sign in", () -> RedisAPI.zadd(STATS, RedisUtil.dateString + FIRST_SIGN_IN, String.valueOf(zuId), System.currentTimeMillis()));
	}

	public static void storeDowngrade(final Long zuId) {
		safely("downgrade", () -> RedisAPI.zadd(STATS, RedisUtil.dateString + DOWN_GRADE_TO_FREE, String.valueOf(zuId), System.currentTimeMillis()));
	}

	// ----- lookups and data cache -----

	public static void storeLookupStats(final Long type, final String zuid) {
		safely("lookup", () -> {
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + LOGICAL_LOOKUP, String.valueOf(type), 1);
			RedisAPI.sadd(STATS, RedisUtil.dateString + LOGICAL_LOOKUP + "_" + type, zuid);
		});
	}

	public static void storePhysicalLookupStats(final String type, final String objInfo, final long zuId) {
		safely("physical lookup", () -> {
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + PHYSICAL_LOOKUP, type, 1);
			RedisAPI.sadd(STATS, RedisUtil.dateString + PHYSICAL_LOOKUP + "_" + type, zuId + ":" + objInfo);
		});
	}

	public static void storeDataCacheStats(ZDBRequest req, String type) {
		safely("data cache", () -> RedisAPI.hincrBy(STATS, RedisUtil.dateString + DATACACHE_STATS, type, 1));
	}

	public static void storeDataCacheStats(ZDBRequest req, final Map<String, Integer> counts) {
		safely("data cache", () -> {
			for (Map.Entry<String, Integer> e : counts.entrySet()) {
				RedisAPI.hincrBy(STATS, RedisUtil.dateString + DATACACHE_STATS, e.getKey(), e.getValue());
			}
		});
	}

	// ----- content cache -----

	private static void incrCacheStats(String field) {
		RedisAPI.hincrBy(STATS, RedisUtil.dateString + CACHE_STATS, field, 1);
		String build = ZDBGeneralUtil.getCurrentBuildVersion();
		RedisAPI.hincrBy(STATS, build + CACHE_STATS, field, 1);
		RedisAPI.sadd(STATS, CACHE_BUILDVERSIONS, build);
	}

	public static void storeCacheStats(ZDBRequest req, final String type) {
		safely("cache", () -> incrCacheStats(type));
	}

	public static void storeCacheMissStats(ZDBRequest req, final String missType) {
		safely("cache miss", () -> {
			incrCacheStats(CACHEMISS);
			incrCacheStats(CACHEMISS_TYPE + "_" + missType);
			if (RedisUtil.isWarmUpRequest(req) || req.getAttribute(PREGEN_PRIORITY) != null) {
				RedisAPI.hincrBy(STATS, RedisUtil.dateString + PREGEN_MISS_TYPE, missType, 1);
			}
		});
	}

	public static void storeDistinctCacheStats(ZDBRequest req, final String type, final long ownerZuId) {
		safely("distinct cache", () -> RedisAPI.sadd(STATS, RedisUtil.dateString + DISTINCT_STAT + type, String.valueOf(ownerZuId)));
	}

	public static void storeCompleteCacheStats(ZDBRequest req, final String key, final String ownerZuid, final Long objId, final String cacheMiss, final boolean isTemp) {
		safely("complete cache", () -> {
			String status = (cacheMiss == null ? CACHEHIT : CACHEMISS) + (isTemp ? "_" + TEMP : "");
			incrCacheStats(status);
			RedisAPI.sadd(STATS, RedisUtil.dateString + DISTINCT_STAT + status, ownerZuid);
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + ZUIDBASED + ownerZuid, status, 1);
			RedisAPI.zadd(STATS, "PREGENERATIONLASTACCESSTIME", ownerZuid, System.currentTimeMillis());
		});
	}

	public static boolean isBuildAvailable(String buildVersion) {
		if (buildVersion == null || !RedisUtil.canUseRedis()) {
			return false;
		}
		return buildVersion.equals(ZDBGeneralUtil.getCurrentBuildVersion()) || RedisAPI.sismember(STATS, CACHE_BUILDVERSIONS, buildVersion);
	}

	static String mapAsTable(String title, Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		sb.append("<h3>").append(title).append("</h3><table border=1><tr><th>NAME</th><th>VALUE</th></tr>");
		if (values != null) {
			for (Map.Entry<String, String> e : new TreeMap<String, String>(values).entrySet()) {
				sb.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("</td></tr>");
			}
		}
		return sb.append("</table>").toString();
	}

	public static String printBuildSpecificCacheStats(String buildVersion) {
		Map<String, String> stats = RedisAPI.hgetAll(STATS, buildVersion + CACHE_STATS);
		long hits = RedisUtil.totalFromMap(stats, CACHEHIT);
		long misses = RedisUtil.objectToLong(stats.get(CACHEMISS));
		StringBuilder sb = new StringBuilder();
		sb.append("Hits : ").append(hits).append(" Misses : ").append(misses);
		if (hits + misses > 0) {
			sb.append(" Hit ratio : ").append(DECIMAL_FORMAT.format(hits * 100.0 / (hits + misses))).append(" %");
		}
		return sb.append(mapAsTable("Build " + buildVersion, stats)).toString();
	}

	public static String printPregenMissAnalysis() {
		return mapAsTable("Pregeneration misses on " + RedisUtil.dateString, RedisAPI.hgetAll(STATS, RedisUtil.dateString + PREGEN_MISS_TYPE));
	}

	public static String printViewConfigStats() {
		try {
			JSONObject counts = new JSONObject(RedisCacheAPI.patternCount(RedisCacheUtil.CACHE_TYPE_KEYS[1] + "*"));
			Map<String, String> values = new TreeMap<String, String>();
			for (String name : counts.keySet()) {
				values.put(name, String.valueOf(counts.get(name)));
			}
			return mapAsTable("View config keys", values);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in counting view config keys", e);
			return e.getMessage();
		}
	}

	// ----- pregeneration -----

	public static boolean canAddToRecentItems(Long ownerzuId, ZDBRequest req) {
		return ownerzuId != null && RedisUtil.isValidUser(ownerzuId)
				&& Boolean.parseBoolean(ZDBGlobalSettings.get(PREGEN_ENABLE_PROPERTY, "true"))
				&& req.getAttribute(PREGEN_PRIORITY) == null;
	}

	/** The view a job is pregenerated under: its parent view, else the view itself. */
	public static Long getParentId(Long objId, ViewConfig vc) {
		return (vc != null && vc.parentViewId != null && vc.parentViewId > 0) ? vc.parentViewId : objId;
	}

	public static void addObjectInfoForPregen(final ZDBRequest req, final Long ownerzuId, final Long parentId, final Long zuId, final Long dbId, final String job, final String input, ViewConfig vc) {
		safely("pregen object", () -> {
			long now = System.currentTimeMillis();
			String prefix = RedisUtil.dateString + PREDICTION + JOBSTOPROCESS;
			RedisAPI.zadd(STATS, prefix + AZUIDBASED + zuId, job, now);
			RedisAPI.zadd(STATS, prefix + OBJIDBASED + parentId, job, now);
			RedisCacheAPI.zadd(zuId, RECENTITEMS + AZUIDBASED + zuId, job, now);
			RedisCacheAPI.hset(ownerzuId, PREGENERATION + PARAMMAP + ownerzuId, job, input);
			RedisAPI.hincrBy(STATS, PREGENERATION + OBJACCESSED + RedisUtil.dateString + SYNCBASED + dbId, String.valueOf(parentId), 1);
			RedisAPI.sadd(STATS, PREGENERATION + DATE_STATS, RedisUtil.dateString);
			RedisAPI.zadd(STATS, "PREGENERATIONLASTACCESSTIME", String.valueOf(ownerzuId), now);
		});
	}

	/** Counts how long a pregeneration job waited in its queue, by queue and time bucket. */
	public static void storePregenStartTimeStats(final String queue, final long setTime) {
		safely("pregen start time", () -> addTimeStats(RedisUtil.dateString + PREGEN_SPEED_STATS, queue + "_", Math.max(0, System.currentTimeMillis() - setTime)));
	}

	public static String printPregenSpeedStats(String date) {
		Map<String, String> stats = RedisAPI.hgetAll(STATS, date + PREGEN_SPEED_STATS);
		Map<String, Map<String, String>> byQueue = new TreeMap<String, Map<String, String>>();
		for (Map.Entry<String, String> e : stats.entrySet()) {
			for (String type : STATS_TYPES) {
				if (e.getKey().endsWith("_" + type)) {
					String queue = e.getKey().substring(0, e.getKey().length() - type.length() - 1);
					byQueue.computeIfAbsent(queue, k -> new TreeMap<String, String>()).put(type, e.getValue());
				}
			}
		}
		return timeStatsTable("Pregeneration wait on " + date, byQueue);
	}

	public static void printPregenStatus(PrintWriter out, long min, long max) {
		out.append("<h3>Pregeneration queues</h3><table border=1><tr><th>QUEUE</th><th>JOBS</th></tr>");
		for (String key : new TreeSet<String>(RedisAPI.keys(GENERAL, "PREGENERATION_QUEUE*"))) {
			Set<String> jobs = RedisAPI.zrangeByScore(GENERAL, key, min, max);
			out.append("<tr><td>").append(key).append("</td><td>").append(String.valueOf(jobs.size())).append("</td></tr>");
		}
		out.append("</table>");
	}

	public static void printPregenExceptions(PrintWriter out) {
		for (String type : new String[]{EXCEPTION_JOBS, DELETED_OBJECTS}) {
			Map<String, Double> jobs = RedisAPI.zrangeWithScores(STATS, RedisUtil.dateString + PREGEN_FAILED_ENTRIES + type, 0, -1);
			out.append("<h3>").append(type).append(" (").append(String.valueOf(jobs.size())).append(")</h3><table border=1>");
			for (Map.Entry<String, Double> e : jobs.entrySet()) {
				out.append("<tr><td>").append(e.getKey()).append("</td><td>").append(String.valueOf(new java.util.Date(e.getValue().longValue()))).append("</td></tr>");
			}
			out.append("</table>");
		}
	}

	// ----- admin pages -----

	/** Rows of time statistics (one row a name) as a table of buckets, count and average. */
	static String timeStatsTable(String title, Map<String, Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("<h3>").append(title).append("</h3><table border=1><tr><th>NAME</th>");
		for (String frame : TIME_FRAME) {
			sb.append("<th>").append(frame).append("</th>");
		}
		sb.append("<th>COUNT</th><th>AVERAGE(ms)</th></tr>");
		for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
			Map<String, String> stats = row.getValue();
			sb.append("<tr><td>").append(row.getKey()).append("</td>");
			for (String frame : TIME_FRAME) {
				sb.append("<td>").append(RedisUtil.objectToLong(stats.get(frame))).append("</td>");
			}
			sb.append("<td>").append(RedisUtil.objectToLong(stats.get(COUNT))).append("</td><td>").append(RedisUtil.AvgFromMap(stats)).append("</td></tr>");
		}
		return sb.append("</table>").toString();
	}

	/** Splits the fields "<prefix>_<stat>" of a hash into a row a prefix. */
	static Map<String, Map<String, String>> rowsByPrefix(Map<String, String> stats) {
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		for (Map.Entry<String, String> e : stats.entrySet()) {
			for (String type : STATS_TYPES) {
				if (e.getKey().endsWith("_" + type)) {
					rows.computeIfAbsent(e.getKey().substring(0, e.getKey().length() - type.length() - 1), k -> new TreeMap<String, String>()).put(type, e.getValue());
				}
			}
		}
		return rows;
	}

	private static Map<String, Map<String, String>> requestTypeRows(String date) {
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		for (String type : REQ_TYPES) {
			rows.put(type, RedisAPI.hgetAll(STATS, date + "_" + type));
		}
		return rows;
	}

	public static void serviceQuality(PrintWriter out) {
		out.append("<h3>Service quality on ").append(RedisUtil.dateString).append("</h3><table border=1><tr><th>TYPE</th><th>COUNT</th><th>WITHIN 2 SECONDS (%)</th></tr>");
		for (Map.Entry<String, Map<String, String>> row : requestTypeRows(RedisUtil.dateString).entrySet()) {
			long count = RedisUtil.objectToLong(row.getValue().get(COUNT));
			long fast = RedisUtil.objectToLong(row.getValue().get(TIME_0_1)) + RedisUtil.objectToLong(row.getValue().get(TIME_1_2));
			out.append("<tr><td>").append(row.getKey()).append("</td><td>").append(String.valueOf(count)).append("</td><td>")
					.append(count == 0 ? "-" : DECIMAL_FORMAT.format(fast * 100.0 / count)).append("</td></tr>");
		}
		out.append("</table>");
	}

	static List<String> getSortedDates() {
		List<String> dates = new ArrayList<String>(RedisAPI.smembers(STATS, DATE_STATS));
		Collections.sort(dates);
		return dates;
	}

	public static void overallStats(PrintWriter out) {
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		for (String date : getSortedDates()) {
			Map<String, String> total = null;
			for (Map<String, String> stats : requestTypeRows(date).values()) {
				total = RedisUtil.addHash(total, stats);
			}
			rows.put(date, total);
		}
		out.append(timeStatsTable("Overall stats", rows));
	}

	public static void dateBasedStats(PrintWriter out, String date) {
		out.append(timeStatsTable("Request stats on " + date, requestTypeRows(date)));
		out.append(mapAsTable("Status codes", RedisAPI.hgetAll(STATS, date + STATUSCODECOUNT)));
		for (String type : REQ_TYPES) {
			out.append(timeStatsTable(type + " actions", rowsByPrefix(RedisAPI.hgetAll(STATS, date + ACTIONS + type))));
		}
		out.append(mapAsTable("Logical lookups", RedisAPI.hgetAll(STATS, date + LOGICAL_LOOKUP)));
		out.append(mapAsTable("Physical lookups", RedisAPI.hgetAll(STATS, date + PHYSICAL_LOOKUP)));
		out.append(mapAsTable("Data cache", RedisAPI.hgetAll(STATS, date + DATACACHE_STATS)));
		out.append(mapAsTable("Content cache", RedisAPI.hgetAll(STATS, date + CACHE_STATS)));
	}

	public static void appServerBasedStats(PrintWriter out, String date) {
		for (String key : new TreeSet<String>(RedisAPI.keys(STATS, date + APPBASED + "*"))) {
			out.append(timeStatsTable(key.substring((date + APPBASED).length()), rowsByPrefix(RedisAPI.hgetAll(STATS, key))));
		}
	}

	public static void hourBasedStats(PrintWriter out, String date) {
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		for (int hour = 0; hour < 24; hour++) {
			Map<String, String> stats = RedisAPI.hgetAll(STATS, date + HOURBASED + hour);
			for (Map.Entry<String, Map<String, String>> row : rowsByPrefix(stats).entrySet()) {
				rows.put(String.format("%02d %s", hour, row.getKey()), row.getValue());
			}
		}
		out.append(timeStatsTable("Hourly stats on " + date, rows));
	}

	public static void printClusterBasedStats(PrintWriter out, String date) {
		out.append(timeStatsTable("Cluster stats on " + date, rowsByPrefix(RedisAPI.hgetAll(STATS, date + CLUSTERBASED))));
	}

	public static String zuIdOrDBIDBasedStats(String id, String type) {
		Map<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		for (String date : getSortedDates()) {
			for (Map.Entry<String, Map<String, String>> row : rowsByPrefix(RedisAPI.hgetAll(STATS, date + type + id)).entrySet()) {
				rows.put(date + " " + row.getKey(), row.getValue());
			}
		}
		return timeStatsTable(type + id, rows);
	}

	public static void printSlowQueryStats(PrintWriter out, String date) {
		out.append(mapAsTable("Slow queries by cluster on " + date, RedisAPI.hgetAll(STATS, date + SLOW_QUERIES)));
		out.append("<table border=1>");
		for (String entry : RedisAPI.lrange(STATS, date + SLOW_QUERIES + "_LIST", 0, 499)) {
			out.append("<tr><td>").append(entry).append("</td></tr>");
		}
		out.append("</table>");
	}

	public static void topUsersDisplay(PrintWriter out, int limit) {
		for (String type : REQ_TYPES) {
			String key = RedisUtil.dateString + TOPUSERS + type;
			out.append("<h3>Top ").append(type).append(" users</h3><table border=1><tr><th>ZUID</th><th>REQUESTS</th></tr>");
			for (String zuid : RedisAPI.zrevrange(STATS, key, 0, limit - 1)) {
				Double score = RedisAPI.zscore(STATS, key, zuid);
				out.append("<tr><td>").append(zuid).append("</td><td>").append(String.valueOf(score == null ? 0 : score.longValue())).append("</td></tr>");
			}
			out.append("</table>");
		}
	}

	public static void info(PrintWriter out) {
		for (int i = 0; i < CONNECTIONS_ARRAY.length; i++) {
			out.append("<h3>").append(CONNECTIONS_STRING_ARRAY[i]).append("</h3>").append(RedisUtil.getMemInfo(CONNECTIONS_ARRAY[i]));
			out.append("<pre>").append(String.valueOf(RedisAPI.info(CONNECTIONS_ARRAY[i], "keyspace"))).append("</pre>");
		}
	}

	public static void getDates(PrintWriter out) {
		out.append(String.join(",", getSortedDates()));
	}

	public static void availableDates(PrintWriter out) {
		List<String> dates = new ArrayList<String>(RedisAPI.smembers(STATS, PREGENERATION + DATE_STATS));
		Collections.sort(dates);
		out.append(String.join(",", dates));
	}

	public static void displayPendingThreads(PrintWriter out, String minSeconds) {
		long limit = System.currentTimeMillis() - Long.parseLong(minSeconds.trim()) * SECOND_CONSTANT;
		out.append("<table border=1><tr><th>APPSERVER</th><th>THREAD</th><th>RUNNING(s)</th><th>TYPE,ZUID,ACTION</th></tr>");
		for (String appConstant : RedisAPI.zrange(GENERAL, APPSERVERKEYS + APPSERVERCONSTANTS + ZDBGeneralUtil.appServerName, 0, -1)) {
			Map<String, String> threads = RedisAPI.hgetAll(STATS, PENDINGTHREADS_KEY + appConstant);
			Map<String, String> infos = RedisAPI.hgetAll(STATS, PENDINGTHREADS_INFO + appConstant);
			for (Map.Entry<String, String> e : threads.entrySet()) {
				long start = RedisUtil.objectToLong(e.getValue());
				if (start <= limit) {
					out.append("<tr><td>").append(appConstant).append("</td><td>").append(e.getKey()).append("</td><td>")
							.append(String.valueOf((System.currentTimeMillis() - start) / SECOND_CONSTANT)).append("</td><td>")
							.append(RedisUtil.objectToString(infos.get(e.getKey()))).append("</td></tr>");
				}
			}
		}
		out.append("</table>");
	}

	public static String deleteAppServerConstant(String appConstant) {
		long deleted = RedisAPI.del(STATS, PENDINGTHREADS_KEY + appConstant, PENDINGTHREADS_INFO + appConstant);
		RedisAPI.zrem(GENERAL, APPSERVERKEYS + APPSERVERCONSTANTS + ZDBGeneralUtil.appServerName, appConstant);
		return "Deleted pending thread entries of " + appConstant + " : " + deleted;
	}

	public static String buildDetails(ZDBRequest req) {
		return "Current build : " + ZDBGeneralUtil.getCurrentBuildVersion() + " (" + ZDBGeneralUtil.appServerName + ")"
				+ mapAsTable("Builds of the app servers", RedisAPI.hgetAll(GENERAL, APPLEVEL_BUILDVERSION));
	}

	public static void getClusters(PrintWriter out, String action) {
		if ("DELETE".equalsIgnoreCase(action)) {
			RedisAPI.del(STATS, CLUSTERID_IP_MAP);
		}
		out.append(mapAsTable("Clusters", RedisAPI.hgetAll(STATS, CLUSTERID_IP_MAP)));
	}

	/**
	 * Deletes cached responses: all of them, or those of builds no app server runs any more (with
	 * isForce, of every build but the current one).
	 */
	public static String clearCache(boolean all, boolean isForce) {
		if (all) {
			return "Deleted cache keys : " + RedisCacheAPI.deleteByPattern("*");
		}
		String current = ZDBGeneralUtil.getCurrentBuildVersion();
		Set<String> running = new TreeSet<String>(RedisAPI.hvals(GENERAL, APPLEVEL_BUILDVERSION));
		StringBuilder sb = new StringBuilder();
		for (String build : RedisAPI.smembers(STATS, CACHE_BUILDVERSIONS)) {
			if (!build.equals(current) && (isForce || !running.contains(build))) {
				sb.append("Build ").append(build).append(" : ").append(RedisCacheAPI.deleteBuildChange("*", build)).append(" keys deleted<br>");
				RedisAPI.srem(STATS, CACHE_BUILDVERSIONS, build);
			}
		}
		return sb.length() == 0 ? "No old build cache to delete" : sb.toString();
	}

	public static String clearStats(String key) {
		long deleted = RedisAPI.deleteByPattern(STATS, key + "*");
		RedisAPI.srem(STATS, DATE_STATS, key);
		return "Deleted stats keys : " + deleted;
	}

	/** Shows or deletes the cached entries of one kind whose keys contain the input. */
	public static String cacheManipulations(String action, String input) throws Exception {
		switch (action) {
			case SHOWCONSISTENTPROP:
				return String.valueOf(RedisAPI.getValuesByPattern(CRITICAL, "*" + input + "*", false));
			case DELETECONSISTENTPROP:
				return "Deleted : " + RedisAPI.deleteByPattern(CRITICAL, "*" + input + "*");
			case VIEWVIEWCONFIG:
				return String.valueOf(RedisCacheAPI.getValuesByPattern(RedisCacheUtil.CACHE_TYPE_KEYS[1] + input + "*"));
			case DELETEVIEWCONFIG:
				return "Deleted : " + RedisCacheAPI.deleteByPattern(RedisCacheUtil.CACHE_TYPE_KEYS[1] + input + "*");
			case VIEWCONTENTCACHE:
				return String.valueOf(RedisCacheAPI.getValuesByPattern("*" + input + "*"));
			case DELETECONTENTCACHE:
				return "Deleted : " + RedisCacheAPI.deleteByPattern("*" + input + "*");
			case VIEWDATACACHE:
				return String.valueOf(RedisAPI.getValuesByPattern(GENERAL, "DC_*" + input + "*", false));
			case DELETEDATACACHE:
				return "Deleted : " + RedisAPI.deleteByPattern(GENERAL, "DC_*" + input + "*");
			case DATE_STATS:
				return String.valueOf(new TreeSet<String>(RedisAPI.keys(STATS, input + "*")));
			default:
				return "Unknown action " + action;
		}
	}

	/** Deletes the keys matching a pattern, "NAMESPACE::pattern" (STATS when no namespace is given). */
	public static String patternManipulations(String pattern) {
		RedisNameSpace ns = STATS;
		int sep = pattern.indexOf("::");
		if (sep > 0) {
			ns = CONNECTIONS_ARRAY[java.util.Arrays.asList(CONNECTIONS_STRING_ARRAY).indexOf(pattern.substring(0, sep).toUpperCase())];
			pattern = pattern.substring(sep + 2);
		}
		return "Deleted keys matching " + pattern + " in " + ns + " : " + RedisAPI.deleteByPattern(ns, pattern);
	}

	/** Runs one command typed on the admin page: "NAMESPACE COMMAND KEY [ARGS]". */
	public static String console(String input) {
		String[] parts = input.trim().split("\\s+");
		if (parts.length < 3) {
			return "Usage : NAMESPACE COMMAND KEY [ARGS]";
		}
		int idx = java.util.Arrays.asList(CONNECTIONS_STRING_ARRAY).indexOf(parts[0].toUpperCase());
		if (idx < 0) {
			return "Unknown namespace " + parts[0];
		}
		RedisNameSpace ns = CONNECTIONS_ARRAY[idx];
		String key = parts[2];
		switch (parts[1].toUpperCase()) {
			case "GET":
				return String.valueOf(RedisAPI.get(ns, key));
			case "KEYS":
				return String.valueOf(RedisAPI.keys(ns, key));
			case "EXISTS":
				return String.valueOf(RedisAPI.exists(ns, key));
			case "HGETALL":
				return String.valueOf(RedisAPI.hgetAll(ns, key));
			case "HGET":
				return parts.length > 3 ? String.valueOf(RedisAPI.hget(ns, key, parts[3])) : "HGET needs a field";
			case "SMEMBERS":
				return String.valueOf(RedisAPI.smembers(ns, key));
			case "ZRANGE":
				return String.valueOf(RedisAPI.zrangeWithScores(ns, key, 0, -1));
			case "LRANGE":
				return String.valueOf(RedisAPI.lrange(ns, key, 0, -1));
			case "DEL":
				return String.valueOf(RedisAPI.del(ns, key));
			case "PATTERNCOUNT":
				return String.valueOf(RedisAPI.patternCount(ns, key));
			default:
				return "Unsupported command " + parts[1];
		}
	}
}
