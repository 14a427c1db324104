package com.zoho.reports.pregen;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.pregen.PregenQueueApi;
import com.adventnet.zoho.db.onpremise.server.pregen.OPPregenQueueApi;
import com.adventnet.zoho.db.onpremise.server.pregen.OPPregenSchedulerUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Pregeneration of cached responses. A job names one cached response (cluster, owner, view and
 * cache key); the request parameters it is made from are kept in the owner's param map. Jobs wait in
 * the cache generation queue of the cluster (a sorted set in Redis whose scores carry the kind of
 * pregeneration as a leading digit before the time the job is due), and the live users' pass takes
 * them from there. Other queues (SRL data, RAG, lookup detection, resaves) are kept by the
 * {@link PregenQueueApi}.
 */
public class PregenUtil implements RedisConstants
{
	private static final Logger LOGGER = Logger.getLogger(PregenUtil.class.getName());

	/** The score band of each kind of pregeneration: kind i scores from i * 10^13 (times in ms have 13 digits). */
	private static final long TYPE_BAND = 10000000000000L;
	static final String CACHEGEN_QUEUE = PREGENERATION_QUEUE + "_CACHEGEN_";
	static final String PATTERN_KEY = PREGENERATION + "_PATTERN_";
	static final String LAST_ACCESS_KEY = "PREGENERATIONLASTACCESSTIME";

	private static final PregenQueueApi QUEUE = new OPPregenQueueApi();
	private static long lastLiveUsersPass = System.currentTimeMillis();

	public static PregenQueueApi getQueueApi()
	{
		return QUEUE;
	}

	/** Whether the request is one that a pregeneration job runs (it carries its priority). */
	public static boolean isPregenRequest(ZDBRequest req)
	{
		return req != null && (req.getAttribute(PREGEN_PRIORITY) != null || Boolean.TRUE.equals(req.getAttribute(IS_PREGEN_REQUEST)));
	}

	public static String constructJob(String clusterId, Long ownerzuId, Long objId, String cacheKey, boolean isVW) throws Exception
	{
		JSONObject job = new JSONObject();
		job.put("CLUSTERID", clusterId);
		job.put("OWNER_ZUID", ownerzuId);
		job.put("OBJID", objId);
		job.put("CACHEKEY", cacheKey);
		job.put("IS_VW", isVW);
		return job.toString();
	}

	/** Queues a job of the given queue type for the cluster, due at the given time; a job already queued is moved to it. */
	public static void addToPregenQueue(int queueType, long clusterId, String job, long scheduledTime) throws Exception
	{
		QUEUE.addToQueue(new PregenQueueApi.QueueJobRequest(clusterId, queueType, job, job, scheduledTime, null));
	}

	public static int getMaxDaysToPregen()
	{
		return Integer.parseInt(ZDBGlobalSettings.get(MAX_DAYS_TO_PREGEN, MAX_DAYS_TO_PREGEN_DEFAULT));
	}

	/** The lowest score of the kind of pregeneration in the cache generation queues. */
	public static long getMinTime(int type)
	{
		return type * TYPE_BAND;
	}

	static double getScore(int type, long time)
	{
		return Long.parseLong(type + "" + time);
	}

	/** One field of the kind's setting (start, end, interval, fetch limit, max jobs, percentage). */
	static int getPregenValue(int type, int field)
	{
		String[] values = ZDBGlobalSettings.get(PREGEN_PROPERTY_ARRAY[type], PREGEN_PROPERTY_DEFAULT_ARRAY[type]).split(",");
		try
		{
			return Integer.parseInt(values[field].trim());
		}
		catch (NumberFormatException e)
		{
			return Integer.parseInt(PREGEN_PROPERTY_DEFAULT_ARRAY[type].split(",")[field]);
		}
	}

	public static void logPregenExceptions(int type, Exception ex)
	{
		String name = type >= 0 && type < PREGEN_TYPES.length ? PREGEN_TYPES[type] : String.valueOf(type);
		LOGGER.log(Level.SEVERE, "Pregeneration failed : " + name, ex);
		try
		{
			String reason = ex == null ? "UNKNOWN" : ex.getClass().getSimpleName();
			RedisAPI.hincrBy(STATS, RedisUtil.dateString + PREGEN_EXCEPTIONS, name + "_" + reason, 1);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Pregeneration exception not counted", e);
		}
	}

	/**
	 * Queues the object the request served from an old cache, so that it is generated again soon
	 * (live objects come first in the queue).
	 */
	public static void pregenerateEntryForLiveObject(ZDBRequest req)
	{
		try
		{
			Long objId = (Long) req.getAttribute("OBJID");
			String cacheKey = (String) req.getAttribute("CACHEKEY");
			if (objId == null || cacheKey == null || !RedisUtil.canUseRedis())
			{
				return;
			}
			long ownerzuId = ZDBGeneralUtil.getOwnerZuid(req);
			String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
			boolean isVW = Boolean.TRUE.equals(req.getAttribute(IS_VW));
			String job = constructJob(clusterId, ownerzuId, objId, cacheKey, isVW);
			long due = System.currentTimeMillis() + getPregenValue(PREGEN_LIVE_OBJECTS, START_TIME) * SECOND_CONSTANT;
			RedisAPI.zadd(GENERAL, CACHEGEN_QUEUE + clusterId, job, getScore(PREGEN_LIVE_OBJECTS, due));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Live object not queued for pregeneration", e);
		}
	}

	/**
	 * One pass of the live users' thread: the owners who used a cached view since the last pass are
	 * recorded in the day's usage pattern and their views of the day are queued; then the jobs due in
	 * this cluster's cache generation queue, by kind, are generated.
	 */
	public static void processliveUsers() throws Exception
	{
		if (!RedisUtil.canUseRedis() || !Boolean.parseBoolean(ZDBGlobalSettings.get(PREGEN_ENABLE_PROPERTY, "true")))
		{
			return;
		}
		long now = System.currentTimeMillis();
		String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
		Set<String> liveUsers = RedisAPI.zrangeByScore(STATS, LAST_ACCESS_KEY, lastLiveUsersPass, now);
		lastLiveUsersPass = now;
		int minute = RedisUtil.getMinuteofTheDayInt(now);
		long due = now + getPregenValue(PREGEN_LIVE_USERS, START_TIME) * SECOND_CONSTANT;
		int maxJobs = getPregenValue(PREGEN_LIVE_USERS, MAX_PREGEN);
		for (String user : liveUsers)
		{
			RedisAPI.zadd(STATS, PATTERN_KEY + RedisUtil.dateString, user, minute);
			RedisAPI.sadd(STATS, PREGENERATION + DATE_STATS, RedisUtil.dateString);
			int count = 0;
			for (String job : getJobsToProcessForUser(RedisUtil.dateString, user, 1))
			{
				if (count++ >= maxJobs)
				{
					break;
				}
				RedisAPI.zadd(GENERAL, CACHEGEN_QUEUE + clusterId, job, getScore(PREGEN_LIVE_USERS, due));
			}
		}
		int limit = Integer.parseInt(ZDBGlobalSettings.get(MAX_JOBS_PER_STRETCH, MAX_JOBS_PER_STRETCH_DEFAULT));
		for (int type = 0; type < PREGENERATION_TYPE_ARRAY.length && limit > 0; type++)
		{
			Set<String> jobs = RedisUtil.zrangeGetAndDelete(GENERAL, CACHEGEN_QUEUE + clusterId, getMinTime(type), getScore(type, now), limit, true);
			for (String job : jobs)
			{
				limit--;
				JSONObject json = new JSONObject(job);
				json.put(PREGEN_PRIORITY, PREGENERATION_TYPE_ARRAY[type]);
				try
				{
					CacheGenerationUtil.pregenerate(json.toString());
				}
				catch (Exception e)
				{
					logPregenExceptions(json.optBoolean("IS_VW") ? PREGEN_TYPE_CACHEGEN_VW : PREGEN_TYPE_CACHEGEN_MYSQL, e);
				}
			}
		}
	}

	/** The owners whose usage pattern of the last days has an access within the minutes of the day from min to max. */
	public static Set<String> getActiveUsersInRange(int min, int max, int maxDaysToPregen)
	{
		Set<String> users = new HashSet<String>();
		long now = System.currentTimeMillis();
		for (int day = 0; day < maxDaysToPregen; day++)
		{
			String date = DATE_FORMAT.format(new Date(now - day * DAY_CONSTANT));
			users.addAll(RedisAPI.zrangeByScore(STATS, PATTERN_KEY + date, min, max));
		}
		return users;
	}

	/**
	 * The users to pregenerate for, the most recently active first; users not valid for caching, and
	 * users unseen for longer than the pregeneration days, are left out.
	 */
	public static LinkedHashSet<String> applyIntelligence(Set<String> users)
	{
		final long since = System.currentTimeMillis() - getMaxDaysToPregen() * DAY_CONSTANT;
		List<Object[]> scored = new ArrayList<Object[]>();
		for (String user : users)
		{
			try
			{
				Double lastAccess = RedisAPI.zscore(STATS, LAST_ACCESS_KEY, user);
				if (lastAccess != null && lastAccess >= since && RedisUtil.isValidUser(Long.valueOf(user)))
				{
					scored.add(new Object[] {user, lastAccess});
				}
			}
			catch (NumberFormatException e)
			{
				LOGGER.log(Level.INFO, "Not a user id in the pregeneration pattern : {0}", user);
			}
		}
		scored.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
		LinkedHashSet<String> sorted = new LinkedHashSet<String>();
		for (Object[] entry : scored)
		{
			sorted.add((String) entry[0]);
		}
		return sorted;
	}

	/** The jobs the user opened on the date and the days before it (days in all), the latest first. */
	public static Set<String> getJobsToProcessForUser(String date, String user, int days)
	{
		Set<String> jobs = new LinkedHashSet<String>();
		try
		{
			long day = DATE_FORMAT.parse(date).getTime();
			for (int i = 0; i < days; i++)
			{
				String key = DATE_FORMAT.format(new Date(day - i * DAY_CONSTANT)) + PREDICTION + JOBSTOPROCESS + AZUIDBASED + user;
				jobs.addAll(RedisAPI.zrevrange(STATS, key, 0, -1));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Jobs of user " + user + " not read", e);
		}
		return jobs;
	}

	/** Sets up this cluster's pregeneration tasks (queue processing and cleanup) where they are missing. */
	public static void addPregenClusterQueueTasks() throws Exception
	{
		OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
	}

	/** Drops the metadata documents that the RAG jobs wrote, through the given adapter. */
	public static void executeEmbeddingMetaDeletion(Adapter adapter) throws Exception
	{
		SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZARAGDeleteAllMetaDocuments"), adapter);
	}

	/** The jobs of the queue type that are due, for the cluster; at most limit, none older than expiry. */
	static Collection<String> getDueJobs(String clusterId, int queueType, int limit) throws Exception
	{
		long expiry = System.currentTimeMillis() - getMaxDaysToPregen() * DAY_CONSTANT;
		return QUEUE.getInputToProcess(clusterId, queueType, limit, expiry);
	}
}
