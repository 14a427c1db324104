/*
 * Removes aged or orphaned entries from the Redis namespaces behind query pregeneration, data
 * caches, per-user critical data and app server bookkeeping. deleteOldData is the combined sweep:
 * it runs data-cache cleanup, trims sorted sets whose scores are millisecond timestamps up to
 * cutoffs taken from the current time, and then calls the prediction, QT pregen and critical-data
 * cleaners in turn. Most steps find keys by prefix with KEYS or by sorted-set score ranges, then
 * remove members with ZREMRANGEBYSCORE, HDEL or DEL, batching per owner or per 100 ids. A single
 * data cache is removed through deleteDCByKey, which pipelines deletes on the DB's cache node and
 * then clears the shared GENERAL entries and the stored table. rebalanceDCNodes and
 * dataCacheNodeCleanup use that path or DataCacheUtil to shed caches per node, and every method is
 * static with no state besides the logger.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpace;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.pipeline.RedisPipeAPI;
import com.zoho.reports.columnardb.ColDBAdapter;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.pregen.DataCacheStats;
import com.zoho.reports.pregen.DataCacheUtil;
import com.zoho.reports.pregen.PregenUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * STATS, GENERAL, CRITICAL, COLUMNARDB, DATE_FORMAT, the pregeneration type array and the
 * data-cache prefix arrays are used unqualified and come through the implemented RedisConstants.
 */
public class RedisDataCleaner implements RedisConstants  {
	
	/**
	 * Records are logged under PregenUtil's logger name, so this class's output appears alongside
	 * that class's.
	 */
	private static final Logger LOGGER = Logger.getLogger(PregenUtil.class.getName());
	
	/**
	 * Collects owners whose LASTACCESSTIME score is 2592000000 ms (30 days) or more before now and
	 * deletes their two QT pregen stats keys. The counter reaches 101 before the check fires, so
	 * each batched DEL covers 101 owners (202 keys), and the remainder is sent after the loop.
	 */
	public static void deleteQTPregenRealted () {
		long time = System.currentTimeMillis();
		Set<String> ownerZuids = RedisAPI.zrangeByScore(STATS, "LASTACCESSTIME", -Long.MAX_VALUE, time - 2592000000l);
		Set<String> keys = new HashSet<String>();
		int i = 0;
		for (String owner : ownerZuids) {
			keys.add("PREGENERATION_QUERY_TABLE_PREGEN_TIME_TAKEN" + owner);
			keys.add("PREGENERATION_QUERY_TABLE_PREGEN_GENTIME" + owner);
			i++;
			if (i > 100) {
				RedisAPI.del(STATS, keys.toArray(new String [0]));
				i = 0;
				keys.clear();
			}
		}
		RedisAPI.del(STATS, keys.toArray(new String [0]));
		LOGGER.log(Level.INFO, "QT Pregen related values deleted");
	}
	
	/**
	 * Purges one job from the user's recent-items set on the cache node, both dated prediction job
	 * sets and the owner's param-map hash, then records it in today's failed-entries set scored by
	 * the current time. Exception type 7 is logged for VW jobs and 6 otherwise.
	 */
	public static void deleteFailedEntry (Long zuId, Long parentId, Long ownerzuId, String job, Exception ex, boolean isVW) {
		RedisCacheAPI.zrem(zuId, "RECENTITEMS_ACCESSED_ZUIDBASED_" + zuId, job);
		RedisAPI.zrem(STATS, RedisUtil.dateString + "_PREDICTION" + "JOBSTOPROCESS_" + "ACCESSED_ZUIDBASED_" + zuId, job);
		RedisAPI.zrem(STATS, RedisUtil.dateString + "_PREDICTION" + "JOBSTOPROCESS_" + "OBJIDBASED_" + parentId, job);
		RedisCacheAPI.hdel(ownerzuId, "PREGENERATION_PARAMMAP_" + ownerzuId, job);
		RedisPipeAPI.zadd(STATS, RedisUtil.dateString + "PREGEN_FAILED_ENTRIES_" + "EXCEPTION_JOBS", job, System.currentTimeMillis());
		int type = isVW ? 7 : 6;
		PregenUtil.logPregenExceptions(type, ex);
		LOGGER.log(Level.INFO, "Deleted a failed entry : {0}", job);
	}

	/**
	 * Runs deletePattern against each cache namespace returned by RedisCacheAPI, so keys spread
	 * over the cache nodes are trimmed the same way.
	 */
	public static void deletePatternInCacheNodes (String pattern, Long value) {
		RedisNameSpace nameSpaces[] = RedisCacheAPI.getCacheNameSpaces();
		for (RedisNameSpace nameSpace : nameSpaces) {
			deletePattern(nameSpace, pattern, value);
		}
	}
	
	/**
	 * Finds keys with KEYS pattern + "*" and, treating each as a sorted set scored by time,
	 * removes members scored at or below value.
	 */
	public static void deletePattern (RedisNameSpace nameSpace, String pattern, Long value) {
		Set<String> keys = RedisAPI.keys(nameSpace, pattern + "*");
		for (String key : keys) {
			delete(nameSpace, key, value);
		}
	}
	
	/**
	 * Order: data caches first, then trims at 31622400000 ms (366 days) for LASTACCESSTIME and
	 * 15552000000 ms (180 days) for the pregen and DB id access sets, then recent items and pregen
	 * DB sets at the max pregen window, queues at one day, and the dated, QT and critical sweeps.
	 * An exception from a step that throws stops the steps after it.
	 */
	public static void deleteOldData() throws Exception {
		long time = System.currentTimeMillis();
		deleteDataCacheRelated();
		delete(STATS, "LASTACCESSTIME", time - 31622400000l);
		delete(STATS, "PREGENERATIONLASTACCESSTIME", time - 15552000000l); 
		delete(STATS, "LASTACCESSTIME_DBIDS", time - 15552000000l); 
		// Window in ms; a 30-day maximum gives 2592000000, so recent items and pregen DB entries
		// older than 30 days are removed.
		long max = PregenUtil.getMaxDaysToPregen() * 86400000L;
		deleteParamMap("RECENTITEMS_ACCESSED_ZUIDBASED_", time - max);
		deletePatternInCacheNodes("RECENTITEMS_ACCESSED_ZUIDBASED_", time - max);
		deletePattern(STATS, "PREGENERATIONDAILY_PREGEN_DBS", time - max);
		deletePattern(STATS, "PREGENERATIONREMOTEDB_PREGEN_DBS", time - max);
		// 86400000 ms is one day, so both queue sweeps drop entries older than a day.
		deleteCacheQueueOldValues(time - 86400000);
		deletePregenQueueOldValues(time - 86400000);
		deletePredictionRelated();
		deleteQTPregenRealted();
		deleteCriticalRelated();
		delete(GENERAL, "AUTO_INDEXING_ALREADY_INDEXED_QUERIES", time - 604800000);
		LOGGER.log(Level.INFO, "Pregen related deletes completed");
	}
	
	/**
	 * Queue keys named with CACHEGEN hold one score band per pregeneration type; each band is
	 * cleared from the type's minimum up to the type-prefixed cutoff, and the removed count goes
	 * to today's MISSED_ENTRIES hash under key + type name.
	 */
	public static void deleteCacheQueueOldValues(long value) throws Exception {
		String date = DATE_FORMAT.format(new Date());
		Set<String> keys = RedisAPI.keys(GENERAL, "PREGENERATION_QUEUE*");
		for (String key : keys) {
			if (key.contains("CACHEGEN")) {
				for (int i=0; i<PREGENERATION_TYPE_ARRAY.length;i++) {
					long min = PregenUtil.getMinTime(i);
					// scores carry the pregeneration type as a leading digit
					long max = Long.parseLong(i+""+value); 
					long result = RedisAPI.zremrangeByScore(GENERAL, key, min, max);
					// A result of -1 is not written to the stats hash.
					if (result != -1) {
						RedisPipeAPI.hset(STATS, date+"PREGENERATION"+"MISSED_ENTRIES", key+PREGENERATION_TYPE_ARRAY[i], String.valueOf(result));
						LOGGER.log(Level.INFO, "Pregen Can't process numbers. Cluster : {0} Type : {1} and size : {2} ", new Object[]{key, PREGENERATION_TYPE_ARRAY[i], result});
					}
				}
			} else {
				long min = PregenUtil.getMinTime(0);
				// Other queues use type 0: "0" + 1700000000000 parses back to 1700000000000, the
				// leading zero dropping out.
				long max = Long.parseLong("0"+value); 
				long result = RedisAPI.zremrangeByScore(GENERAL, key, min, max);
				LOGGER.log(Level.INFO, "Pregen Can't process numbers. Cluster : {0} and size : {1} ", new Object[]{key, result});
			}
		}
	}
	
	/**
	 * Dates in PREGENERATIONDATESTATS older than the max pregen window lose all their dated
	 * pregeneration keys, and only then is the date removed from the set, so a failure midway
	 * leaves the date in the set for a later run.
	 */
	public static void deletePredictionRelated () {
		try {
			Set<String> dates = RedisAPI.smembers(STATS, "PREGENERATIONDATESTATS");
			Date maxDate = new Date(System.currentTimeMillis()-PregenUtil.getMaxDaysToPregen()*86400000L);
			for (String date : dates) {
				// A date that DATE_FORMAT cannot parse throws into the catch, which also ends the
				// loop for every later date.
				Date curDate = DATE_FORMAT.parse(date);
				if(curDate.before(maxDate)) {
					RedisAPI.deleteByPattern(STATS, "PREGENERATION_PATTERN_" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATIONACCESSED_ZUIDBASED_" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATIONOBJACCESSED_" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATION_USERLOGGINGSTATS" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATION_PARENTIDLOGGINGSTATS_" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATION_DCTABLEIDLOGGINGSTATS_" + date + "*");
					RedisAPI.deleteByPattern(STATS, "PREGENERATION*" + date + "*");
					RedisAPI.srem(STATS, "PREGENERATIONDATESTATS", date);
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Pregenutil deletePredictionRelated", e);
		}
	}
	
	/**
	 * Clears every PREGENERATION_QUEUE key up to the plain timestamp. Scores built with a leading
	 * type digit of 1 or more, as in deleteCacheQueueOldValues, carry an extra digit, exceed value
	 * and are left.
	 */
	private static void deletePregenQueueOldValues (Long value) {
		LOGGER.log(Level.INFO, "Pregen queue clean up started");
		Set<String> keys = RedisAPI.keys(GENERAL, "PREGENERATION_QUEUE*");
		for (String key : keys) {
			long res = RedisAPI.zremrangeByScore(GENERAL, key, -Long.MAX_VALUE, value);
			LOGGER.log(Level.INFO, "Deleted key : {0} Count : {1}", new Object[]{key, res});
		}
		LOGGER.log(Level.INFO, "Pregen queue clean up ended");
	}
	
	/**
	 * Removes members scored from -Long.MAX_VALUE up to value inclusive and returns the count from
	 * zremrangeByScore.
	 */
	private static Long delete (RedisNameSpace nameSpace, String key, Long value) {
		return RedisAPI.zremrangeByScore(nameSpace, key, -Long.MAX_VALUE, value);
	}
	
	/**
	 * Members of the matched sets are JSON jobs carrying OWNER_ZUID; jobs scored at or below value
	 * are grouped per owner so each owner's param-map hash gets one HDEL. The map is flushed
	 * whenever more than 100 owners have gathered after a key, and once at the end; a job that
	 * fails to parse is logged and skipped.
	 */
	private static void deleteParamMap (String pattern, Long value) {
		Set<String> keys = RedisAPI.keys(STATS, pattern + "*");
		Map<Long, Set<String>> overallMap = new HashMap<Long, Set<String>>();
		for (String key : keys) {
			Set<String> jobs = RedisAPI.zrangeByScore(STATS, key, -Long.MAX_VALUE, value.longValue());
			for (String job : jobs) {
				try {
					JSONObject json = new JSONObject(job);
	 				long ownerzuId = json.getLong("OWNER_ZUID");
					Set<String> set = getOwnerSet(ownerzuId, overallMap);
					set.add(job);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in delete param map ", e);
				}
			}
			if (overallMap.size() > 100) {
				deleteParamMap(overallMap);
			}
		}
		deleteParamMap(overallMap);
	}
	

	/**
	 * Sends one HDEL per owner to that owner's cache node with all of the owner's jobs as fields,
	 * then clears the map so the caller keeps filling the same instance.
	 */
	private static void deleteParamMap (Map<Long, Set<String>> overallMap) {
		Set<Long> keys = overallMap.keySet();
		for (long ownerzuId : keys) {
			Set<String> jobs = overallMap.get(ownerzuId);
			RedisCacheAPI.hdel(ownerzuId, "PREGENERATION_PARAMMAP_" + ownerzuId, jobs.toArray(new String[jobs.size()]));
		}
		overallMap.clear();
	}
	
	
	/**
	 * Deletes each field of the owner's param-map hash whose name matches *objId*, then records
	 * the object id in today's deleted-objects set scored by the current time; k is the count from
	 * hdelByPattern.
	 */
	public static void deleteParamMapsOfObj (long ownerzuId, Long objId) {
		String owner = String.valueOf(ownerzuId);
		long k = RedisCacheAPI.hdelByPattern(ownerzuId, "PREGENERATION_PARAMMAP_" + owner, "*"+objId+ "*");
		RedisPipeAPI.zadd(STATS, RedisUtil.dateString + "PREGEN_FAILED_ENTRIES_" + "DELETED_OBJECTS", objId+"", System.currentTimeMillis());
		LOGGER.log(Level.INFO, "ParamMap for obj {0} deleted. param maps count {1}", new Object[]{objId, k});
	}
	
	/**
	 * Returns the owner's job set, creating and storing an empty one on first use so later adds
	 * land in the map.
	 */
	private static Set<String> getOwnerSet (long ownerzuId, Map<Long, Set<String>> overallMap) {
		Set<String> set = overallMap.get(ownerzuId);
		if (set == null) {
			set = new HashSet<String>();
			overallMap.put(ownerzuId, set);
		}
		return set;
	}

	
	public static void periodicCleanup() {
	}
	

	private static void cleanUpColDBSyncLockValues() {
		Long maxTime = Long.parseLong(ZDBGlobalSettings.get("redis.coldb.sync.oldvalue.delete.maxTime", "240000"));
		deleteOldValuesInHash(COLUMNARDB, "COLDB_SYNC_LOCK", maxTime);
	}
	
	/**
	 * allowedTime is two days back (172800000 ms). For each listed app server its pending-threads
	 * hash in STATS loses older entries; then this server's constants set is read up to
	 * allowedTime and each constant with no pending-threads key in GENERAL is removed from it.
	 */
	public static void deletePendingThreadsEntries() {
		Set<String> appservers = RedisAPI.smembers(GENERAL, "APPSERVERKEYS_APPSERVERS");
		Long allowedTime = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000;
		for (String appserver : appservers) {
			String key = "APPSERVERKEYS_PENDINGTHREADS_" + appserver;
			deleteOldValuesInHash(STATS, key, allowedTime);
			Set<String> appConstants = RedisAPI.zrange(GENERAL, "APPSERVERKEYS_APPSERVERCONSTANTS" + ZDBGeneralUtil.appServerName, Long.MIN_VALUE, allowedTime);
			for(String appConstant : appConstants) {
				String pendingThreadKey = "APPSERVERKEYS_PENDINGTHREADS_" + appConstant;
				if(!RedisAPI.exists(GENERAL, pendingThreadKey)) {
					RedisAPI.zrem(GENERAL, "APPSERVERKEYS_APPSERVERCONSTANTS" + ZDBGeneralUtil.appServerName, appConstant);
				}
			}
		}
	}
	
	/**
	 * A hash longer than 25000 fields is wiped whole rather than checked field by field. Otherwise
	 * each value must be a millisecond timestamp; a non-numeric value throws NumberFormatException
	 * out of the loop.
	 */
	public static void deleteOldValuesInHash(RedisNameSpace connection, String key, long allowedTime) {
		Long length = RedisAPI.hlen(connection, key);
		if(length > 25000) {
			RedisAPI.hdelByPattern(connection, key, "*");
			LOGGER.log(Level.SEVERE, "delete old HashValues exceeds the limit and deleted completely for key : {0}", key);
			return;
		}
		Map<String, String> result = RedisAPI.hgetAll(connection, key);
		if(result != null && result.size() > 0) {
			for(Map.Entry m: result.entrySet()) {
				String memKey = (String) m.getKey();
				Long time = Long.parseLong((String) m.getValue());
				// Only strictly older entries go; one equal to allowedTime stays.
				if(time < allowedTime) {
					RedisAPI.hdel(connection, key, memKey);
				}
			}
		}
	}
	
	/**
	 * ZUID entries are cleared first, then DB id entries, each in pages of 100.
	 */
	public static void deleteCriticalRelated() {
		deleteInRangeWithOffset ("_ZUIDBASED_");
		deleteInRangeWithOffset ("_DBIDBASED_");
	}
	
	/**
	 * Selects ids last accessed between 15 and 10 days ago, or any time up to 10 days ago on
	 * Sundays, and clears their CRITICAL data. The access zset itself is not changed, so paging by
	 * offset stays stable from page to page.
	 */
	public static void deleteInRangeWithOffset (String type) {
		int offset = 0;
		int maxFetch = 100;
		boolean canProcess = true;
		String key = (type.equals("_ZUIDBASED_"))?"PREGENERATIONLASTACCESSTIME":"LASTACCESSTIME_DBIDS";
		while(canProcess) {
    		// Both bounds are recomputed each page from the current time: 1296000000 ms is 15 days
    		// and 864000000 ms is 10 days.
    		long minValue = RedisUtil.isSunday() ? -Long.MAX_VALUE : System.currentTimeMillis()-15*24 * 60 * 60 * 1000;
			Set<String> ids = RedisAPI.zrangeByScore(STATS, key, minValue, System.currentTimeMillis()-10*24 * 60 * 60 * 1000, offset, maxFetch);
			int counter = 0;
			if(ids != null && ids.size() > 0) {
				counter = ids.size();
				if(type.equals("_ZUIDBASED_")) {
					RedisUtil.LOGGER.log(Level.INFO, "Fetched {0} ZUID values ", counter);
					String[] zuidArray = ids.toArray(new String[counter]);
					// The ids leave the two shared hashes in one HDEL each, and the per-user keys
					// built by ZDBUserProps and ZRDefaultOrgSpace are deleted one at a time.
					RedisAPI.hdel(CRITICAL, "ANNOUNCEMENT_ACCESSED_TIME", zuidArray);
					RedisAPI.hdel(CRITICAL, "GLOBAL_NOTIFICAITON_PREFERENCES", zuidArray);
					for (String zuid : zuidArray) {
						RedisAPI.del(CRITICAL, ZDBUserProps.constructRedisKey(Long.parseLong(zuid)));
						RedisAPI.del(CRITICAL, ZRDefaultOrgSpace.constructRedisKey(Long.parseLong(zuid)));
					}
					RedisUtil.LOGGER.log(Level.INFO, "Deleted {0} ZUID values ", counter);
				}
				else {
					RedisUtil.LOGGER.log(Level.INFO, "Fetched {0} DBID values ", counter);
					String[] dbidArray = ids.toArray(new String[counter]);
					RedisAPI.hdel(CRITICAL, "DBCONFIGMODTIME", dbidArray);
					RedisUtil.LOGGER.log(Level.INFO, "Deleted {0} DBID values", counter);
				}
			}
			offset += counter;
			// A short page means the range is exhausted; with 250 ids the pages hold 100, 100 and
			// 50, and the third ends the loop.
			if(counter < maxFetch) {
				canProcess = false;
				break;
			}
		}
	}
	
	/**
	 * Removes the given hash members from the columnar DB namespace.
	 * @param keyDetails pairs of hash key and member
	 * @return pipeline replies, or null on failure
	 */
	public static List<Object> deleteRedisColDBSyncEntries(Set<String[]> keyDetails){
		Jedis jedis = null;
		try {
			jedis = RedisConnectionUtil.getConnection(COLUMNARDB);
			// A null connection or null set returns null before any command is queued.
			if(jedis == null || keyDetails == null) {
				return null;
			}
			Pipeline pipe = jedis.pipelined();
			// Element 0 is the hash key and element 1 the field; replies come back in the order
			// the HDELs were queued.
			for(String[] keyMemberValue : keyDetails) {
				pipe.hdel(keyMemberValue [0], keyMemberValue [1]);
			}
			RedisUtil.LOGGER.log(Level.INFO, "Meta data removed in Redis for ColDB downgraded User ");
			return pipe.syncAndReturnAll();
		}
		catch (Exception ex) {
			RedisUtil.LOGGER.log(Level.SEVERE, "ColDBRedisDataUpdateException : Excpetion while removing Sync Meta Data for ColDB User \n Stack Trace {0}", ex);
			return null;
		}
		finally {
			// The connection is handed back whether the pipeline succeeded, failed or returned
			// early.
			if(jedis != null)
				RedisConnectionUtil.returnConnection(jedis);
		}
	}

	/**
	 * Keeps only the data caches owned by nodeNumber: DB ids are assigned by dbId % controller
	 * count, and for every other DB each table's data cache tables are dropped through the adapter
	 * for this node's IP. With three controllers and nodeNumber 1, DB 10 stays and DB 11 is
	 * cleared; nodeNumber must index the controller id list.
	 */
	public static void dataCacheNodeCleanup (int nodeNumber) throws Exception {

		String temp = ZDBGlobalSettings.get("coldb.datacache.adapter.controllerids");
		if(temp == null) {
			return ;
		}
		String [] ids = temp.split(",");
		int length = ids.length;
		// One controller or none leaves nothing to shed, so the method returns.
		if(length <= 1) {
			return ;
		}
		Long controllerId = Long.parseLong(ids[nodeNumber]);
		Long nodeId = DataCacheUtil.getNodeIdFromControllerID(controllerId);
		
		Set<String> dbIds = RedisAPI.smembers(GENERAL, "DC_DBIDS");
		
		String dataCacheIP = com.zoho.reports.columnardb.ColDBAdminUtil.getColDBIPfromNodeId(nodeId.intValue());
		
		for (String dbIdStr : dbIds) {
			
			int dbCounter = 0;
			Long dbId = Long.parseLong(dbIdStr);
			ColDBAdapter dcAdapter = ColDBAdminUtil.getColDBAdapter(dataCacheIP, dbId, true, null, ColDBAdapter.getVWQueryKillTime());
			if (dbId % length != nodeNumber) {
				Set<String> tblObjIds = RedisCacheAPI.smembers(dbId, "DC_TBLOBJIDS" + dbIdStr);
				if (tblObjIds == null || tblObjIds.size() < 1) {
					continue;
				}
				int tblCounter = 0;
				for (String tblObjId : tblObjIds) {
					Map<String, String> dcKeys = RedisCacheAPI.hgetAll(dbId, "DC_DEF_FILTERS" + tblObjId);
					if (dcKeys == null || dcKeys.size() < 1) {
						continue;
					}
					// Passes all of the table's data cache keys at once, in the bracketed,
					// comma-separated form that Set.toString produces.
					DataCacheUtil.deleteDCTable(dcKeys.keySet().toString(), dbId, dcAdapter);
					tblCounter += dcKeys.keySet().size();
				}
				dbCounter += tblCounter;
				LOGGER.log(Level.INFO, "Deleted All DCs for table ID : {0} deleted Count : {1}", new Object[]{tblObjIds, tblCounter});
			}
			LOGGER.log(Level.INFO, "Deleted All DCs for DB ID : {0} deleted Count : {1}", new Object[]{dbIdStr, dbCounter});
		}
	}
	
	/**
	 * Walks every data cache DB and table: orphaned DBs and tables lose their Redis keys, caches
	 * whose creation and last access both predate the cutoff are deleted, and the rest feed
	 * DataCacheStats.
	 */
	public static void deleteDataCacheRelated() {

		/**
		 * Steps:
		 * 1. Get All DBIDS
		 * 2. Get All the Objects for each dbid(Only query and Table Objects)
		 * 3. Collect all the data cache info
		 * 4. delete keys
		 */
		Set<String> dbIds = RedisAPI.smembers(GENERAL, "DC_DBIDS");
		int dayToDel = Integer.parseInt(ZDBGlobalSettings.get("data.cache.delete.days", "7"));
		// With the default 7 days the cutoff is now minus 604800000 ms.
		long limit = System.currentTimeMillis() - (86400000L * dayToDel); //86400000 - milli-seconds in a day
		
		for (String dbIdStr : dbIds) {
			try {
				Long dbId = Long.parseLong(dbIdStr);
				Set<String> tblObjIds = RedisCacheAPI.smembers(dbId, "DC_TBLOBJIDS" + dbIdStr);
				if (tblObjIds == null || tblObjIds.size() < 1) {
					// A DB with no table objects has its DB-level prefix keys deleted, is removed
					// from DC_DBIDS on its cache node, and loses its create-table mapping and
					// last-sync set in GENERAL.
					Set<String> delSet = new HashSet<String>();
					for (String prefix : DC_DBID_PREFIXES) {
						delSet.add(prefix + dbId);
					}
					RedisCacheAPI.del(dbId, delSet);
					RedisCacheAPI.srem(dbId, "DC_DBIDS", dbIdStr);
					RedisAPI.del(GENERAL, "DC_CREATETABLEKEY_VS_DCKEY" + dbIdStr);
					RedisAPI.del(GENERAL, "DC_LAST_SYNC_TIME" + dbIdStr);
					
					LOGGER.log(Level.INFO, "Deleting Redis data of Data cache for DBID : {0}", new Object[]{dbIdStr});
					continue;
				}
				for (String tblObjId : tblObjIds) {
					Map<String, String> dcKeys = RedisCacheAPI.hgetAll(dbId, "DC_DEF_FILTERS" + tblObjId);
					if (dcKeys == null || dcKeys.size() < 1) {
						// A table with no definition filters loses its table-level prefix keys and
						// leaves the DB's table set.
						Set<String> delSet = new HashSet<String>();
						for (String prefix : DC_TBLOBJIDS_PREFIXES) {
							delSet.add(prefix + tblObjId);
						}
						RedisCacheAPI.del(dbId, delSet);
						RedisCacheAPI.srem(dbId, "DC_TBLOBJIDS" + dbId, tblObjId);
						LOGGER.log(Level.INFO, "Deleting Redis data of Data cache for TABLE DB : {0} OBJID : {1}", new Object[]{dbId, tblObjId});
						continue;
					}
					
					// The size-exceeded and creation-failed markers are cleared on every run for
					// tables that still have caches.
					RedisCacheAPI.del(dbId, "DC_SIZE_EXCEEDED_KEYS" + tblObjId);
					RedisCacheAPI.del(dbId, "DC_CREATION_FAILED_KEYS" + tblObjId);
					// Created times come from one hash per DB, while last access, access counts
					// and time taken are kept per table.
					Map<String, String> createdTime = RedisCacheAPI.hgetAll(dbId, "DC_CREATED_TIME" + dbId);
					Map<String, String> lastAccessedTime = RedisCacheAPI.hgetAll(dbId, "DC_LAST_ACCESSED_TIME" + tblObjId);
					Map<String, Double> accessedCount = RedisCacheAPI.zrangeWithScores(dbId, "DC_ACCESSED_COUNT" + tblObjId, 0L, -1L);
					Map<String, String> timeTaken = RedisCacheAPI.hgetAll(dbId, "DC_TIME_TAKEN" + tblObjId);
					
					for (String dcKey : dcKeys.keySet()) {
						// Both times must predate the cutoff; a cache created long ago but used
						// within the window is kept and counted in the stats instead.
						if(RedisStats.getProperLong(createdTime.get(dcKey)) < limit && 
								RedisStats.getProperLong(lastAccessedTime.get(dcKey)) < limit) {
							//Consider deleting the dc
							
							LOGGER.log(Level.INFO, "Deleting data cache, because it's not accessed in last {0} days. DCID : {1} DBID : {2}",
																			new Object[]{dayToDel, dcKey, dbIdStr});
							
							deleteDCByKey(dbId, Long.parseLong(tblObjId), dcKey);
							
							LOGGER.log(Level.INFO, "Succesfully deleted for DCID : {0} DBID : {1}",
																			new Object[]{dcKey, dbIdStr});
							continue;	
						}
						//Add stats to the data cache
						DataCacheStats.addToProcessedStats(0, (System.currentTimeMillis()-RedisStats.getProperLong(createdTime.get(dcKey)))/86400000);
						DataCacheStats.addToProcessedStats(1, RedisCacheAPI.scard(dbId, "DC_USED_OBJECTS" + dcKey));
						
						Object res = accessedCount.get(dcKey); 
						if (res != null) {
							DataCacheStats.addToProcessedStats(2, accessedCount.get(dcKey).longValue());
						}
						DataCacheStats.addToProcessedStats(3, RedisStats.getProperLong(timeTaken.get(dcKey))/1000);
					}
				}
			} catch (Exception e) {
				// A failure in one DB is logged and the loop moves on to the next DB.
				LOGGER.log(Level.SEVERE, "Exception while setting data cacheable req ", e);
			}
		}
	}
	
	/**
	 * Removes one data cache: its field from every DB-level and table-level prefix hash and every
	 * key built from its own prefixes, in one pipeline on the DB's cache node, then its GENERAL
	 * create-table mapping and last-sync member, and last its stored table.
	 */
	public static void deleteDCByKey(Long dbId, Long tblObjId, String dcKey) throws Exception {
		
		Jedis jedis = null;
		try {
			jedis = RedisCacheAPI.getRedisConnection(dbId);
			Pipeline pipe = jedis.pipelined();
			for(String prefix:DC_DBID_PREFIXES) {
				pipe.hdel(prefix+dbId, dcKey);
			}
			
			for(String prefix:DC_TBLOBJIDS_PREFIXES) {
				pipe.hdel(prefix+tblObjId, dcKey);
			}
			
			for(String prefix:DC_DCKEY_PREFIXES) {
				pipe.del(prefix+dcKey);
			}
			
			pipe.sync();
			RedisAPI.hdel(GENERAL, "DC_CREATETABLEKEY_VS_DCKEY" + dbId, dcKey);
			RedisAPI.zrem(GENERAL, "DC_LAST_SYNC_TIME" + dbId, dcKey);
		} catch (Exception e){
			// Redis failures are logged, not thrown, so the table drop below still runs; only an
			// exception from deleteDCTable reaches the caller.
			LOGGER.log(Level.SEVERE, "Exception while deleting dc keys ", e);
		} finally {
			// The cache connection is returned on every path.
			RedisCacheAPI.returnRedisConnection(jedis, dbId);
		}
		DataCacheUtil.deleteDCTable(dcKey, dbId);
	}
	
	/**
	 * Reads each controller's memory percentage and does nothing if any reading is -1. When the
	 * highest exceeds the threshold (default 90), the top DBs on that node are cleaned unless the
	 * lowest node is also above threshold minus 10, and a monitoring mail reports the outcome
	 * either way.
	 */
	static void rebalanceDCNodes() {
		
		String temp = ZDBGlobalSettings.get("coldb.datacache.adapter.controllerids");
		if(temp == null) {
			return ;
		}
		String [] nodes = temp.split(",");
		int maxNode = -1;
		int max = -1;
		int min = 101;
		StringBuilder str = new StringBuilder();
		for(String nodeStr : nodes) {
			int nodeId = Integer.parseInt(nodeStr);
			int curMemory = UserMovementTask.getActualMemory(str, nodeId);
			if(curMemory == -1) {
				LOGGER.log(Level.SEVERE, "Can't get the memory usage.");
				return ;
			}
			if(min > curMemory) {
				min = curMemory;
			}
			if(max < curMemory) {
				max = curMemory;
				maxNode = nodeId;
			}
		}
		int dcThreshold = Integer.parseInt(ZDBGlobalSettings.get("redis.dc.rebalance.mem.threshold", "90"));
		if(max > dcThreshold) {
			StringBuilder sb = new StringBuilder();
			sb.append(maxNode).append(" has crossed ").append(max).append(" % memory. So clean up process started\n");
			// Example with the default: readings 95 and 70 give max 95 and min 70; 70 is not above
			// 80, so cleanup runs, while readings 95 and 85 only send the mail.
			if(min > dcThreshold - 10) {
				sb.append("<h2>All other nodes are above ").append(dcThreshold - 10).append("% so can't move.\n")
					.append("Either plan for a new cluster or rearrange manually<h2>");
			} else {
				int dbsToProcess = Integer.parseInt(ZDBGlobalSettings.get("redis.dc.rebalance.dbs.toprocess", "20"));
				cleanUpDCNode(maxNode, dbsToProcess);
				int curMemory = UserMovementTask.getActualMemory(str, maxNode);
				// The after-cleanup reading is compared with a fixed 90, not with dcThreshold.
				if(curMemory > 90) {
					sb.append("Even after removing Top ").append(dbsToProcess).append(" DBs. Memory is still above 90.\n")
						.append("Previous Memory : <b>").append(max).append("</b>")
						.append("Current memory after cleanup : <b>").append(curMemory).append("</b>")
						.append("<h2>Either plan for a new cluster or rearrange manually<h2>");
				} else {
					sb.append("Removed Top ").append(dbsToProcess).append(" DBs. Memory is under control.\n")
						.append("Previous Memory : <b>").append(max).append("</b>")
						.append("Current memory after cleanup : <b>").append(curMemory).append("</b>");
				}
			}
			sendDCRebalancingMail(sb.toString());
		}
	}

	/**
	 * Collects DBs mapped to maxNode in DC_DBID_VS_CONTROLLERID_MAP, counts their table objects in
	 * GENERAL, orders them with sortMapBasedOnValue and deletes every data cache of each in turn
	 * until dbsToProcess DBs are done.
	 */
	private static void cleanUpDCNode(int maxNode, int dbsToProcess) {
		Map<String, String> dcDBVsNode = RedisAPI.hgetAll(GENERAL, "DC_DBID_VS_CONTROLLERID_MAP");
		Map<String, Long> dbVsCount = new HashMap<String, Long>();
		for(String dbId : dcDBVsNode.keySet()) {
			if(String.valueOf(maxNode).equals(dcDBVsNode.get(dbId))) {
				dbVsCount.put(dbId, RedisAPI.scard(GENERAL, "DC_TBLOBJIDS" + dbId));
			}
		}
		List<Map.Entry<String, Long>> list = ZDBGeneralUtil.sortMapBasedOnValue(dbVsCount, false);
		int counter = 0;
		for(Map.Entry<String, Long> m:list) {
			Long dbId = Long.parseLong(m.getKey());
			LOGGER.log(Level.INFO, "Started DC delete for DBID {0}", dbId);
			Set<String> tblObjIds = RedisCacheAPI.smembers(dbId, "DC_TBLOBJIDS" + dbId);
			if (tblObjIds == null || tblObjIds.size() < 1) {
				continue;
			}
			for (String tblObjId : tblObjIds) {
				Map<String, String> dcKeys = RedisCacheAPI.hgetAll(dbId, "DC_DEF_FILTERS" + tblObjId);
				if (dcKeys == null || dcKeys.size() < 1) {
					continue;
				}
				for(String dcKey : dcKeys.keySet()) {
					try {
						deleteDCByKey(dbId, Long.parseLong(tblObjId), dcKey);
					} catch (Exception e) {
						// A failing key is logged and the remaining keys of the table are still
						// deleted.
						LOGGER.log(Level.SEVERE, "Exception while deleting DC by key ", e);
					}
				}
			}
			LOGGER.log(Level.INFO, "Completed DC delete for DBID {0}", dbId);
			// The increment happens before the comparison, which uses <=, so with dbsToProcess 20
			// the loop stops after the 20th DB. DBs skipped for having no table objects never
			// reach the increment and are not counted.
			if(dbsToProcess <= ++counter) {
				LOGGER.log(Level.INFO, "Completed cleanUpDCNode process");
				break;
			}
		}
	}

	/**
	 * Recipients come from zr.monitoring.alert.mailids with a fallback list; a send failure is
	 * only logged, so the caller never sees it.
	 */
	private static void sendDCRebalancingMail(String content) {
		String toAddr = ZDBGlobalSettings.get("zr.monitoring.alert.mailids", "server-alerts@company.example");
		try {
			ZDBMailUtil.sendMonitoringMail("Data Cache nodes reblacing", content, toAddr);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PRO Active monitoring mail sending error ", e);
		}
	}
}
