/*
 * Static helpers that sit on top of Redis: sorted-set job reads with optional removal, scan-based
 * deletion and key migration between namespaces, sums and averages over counter maps whose values
 * are strings, minute-of-day conversions, a cluster-IP lookup, and a per-build diff of SQL
 * templates that is mailed out when it finds changes. The date, hour and minute strings, the
 * feature flags and the leader flag are static state set at class load and refreshed only when
 * updateValues runs, usually through doRedisOperations. getClusterIp shares a process-wide cache
 * with Redis and the database. checkSQLChanges checks a per-build processed marker, then runs
 * generateAndCompareHashKeys inside a Redis lock.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.bi.serverframework.redis.sync.RedisLockTask;
import com.zoho.bi.serverframework.redis.sync.RedisSyncUtil;
import com.zoho.reports.columnardb.ColDBAdapter;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Implementing RedisConstants lets GENERAL, STATS, COLUMNARDB, DATE_FORMAT and
 * PREGENERATION_TYPE_ARRAY be used without qualification.
 */
public class RedisUtil implements RedisConstants{

	public static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());

	private static final SimpleDateFormat REDIS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat REDIS_HOUR_FORMAT = new SimpleDateFormat("H");
	public static final SimpleDateFormat REDIS_MINUTE_FORMAT = new SimpleDateFormat("mm");

	/**
	 * The date fields are a snapshot taken at class load. Readers see the time of the last
	 * updateValues call, not the current time.
	 */
	public static Date date = new Date();
	public static String dateString = REDIS_DATE_FORMAT.format(date);
	public static String hourString = REDIS_HOUR_FORMAT.format(date);
	/**
	 * Holds a value from 0 to 1439, from getMinuteofTheDayInt.
	 */
	public static int curMinInt = getMinuteofTheDayInt(date);
	public static String curMinString = ""+ curMinInt;

	/**
	 * updateValues reads this setting again with a default of true. When the setting is absent,
	 * the value goes from false to true after the first refresh.
	 */
	public static boolean canUseHistogram = Boolean.parseBoolean(ZDBGlobalSettings.get("redis.can.use.histogram","false"));
	public static boolean canUseCritical =  Boolean.parseBoolean(ZDBGlobalSettings.get("redis.can.use.critical","true"));

	/**
	 * Set only by updateValues from the result of the app-level lock. It stays false until the
	 * first refresh.
	 */
	private static boolean isLeader = false;

	public static String responseCacheStatsKey = null;
	/**
	 * Cache from cluster id to IP, filled by getClusterIp. No shown code removes entries.
	 */
	private static Map<String,String>clusterIdIpMap = new ConcurrentHashMap<String, String>(); 
	
	/**
	 * Splits the INFO memory text on "human:" with a limit of 4. The second piece holds the value
	 * after the first occurrence and the third piece the value after the second. The break keeps
	 * only the first line of each. A null reply yields just "<br>".
	 */
	public static String getMemInfo(RedisNameSpace cluster) {
		String memory = RedisAPI.info(cluster, "memory");
		StringBuilder strBuf = new StringBuilder();
		int i = 0;
		if (memory != null) {
			for (String retval : memory.split("human:",4)) {
				++i;
				if (i == 2) {
					for (String re : retval.split("\n",0)) {
						strBuf.append("Memory used : ").append(re);
						break;
					}
				}
				if (i == 3) {
					for (String re : retval.split("\n",0)) {
						strBuf.append("Max/Peak memory : ").append(re);
						break;
					}
				}
			}
		}
		strBuf.append("<br>");
		return strBuf.toString();
	}

	/**
	 * Read-only form: nothing is removed from the sorted set.
	 */
	public static Set<String> zrangeGet(RedisNameSpace connection, String key, double min, double max, int count) {
		return zrangeGetAndDelete(connection, key, min, max, count, false);
	}

	/**
	 * Removes when asked, but still returns the jobs even if another caller removed them first.
	 */
	public static Set<String> zrangeGetAndDelete(RedisNameSpace connection, String key, double min, double max, int count, boolean canDelete) {
		boolean returnEmptySetIfThisThreadNotDeleted = false;
		return zrangeGetAndDelete(connection, key, min, max, count, canDelete, returnEmptySetIfThisThreadNotDeleted);
	}

	/**
	 * Fetches up to count members scored in [min, max] from offset 0 and records each score as a
	 * pregeneration start time. With canDelete it removes them in one ZREM. With
	 * returnEmptySetIfThisThreadNotDeleted, a ZREM that removes nothing returns an empty set, so
	 * only the caller that actually removed the jobs gets them. A null reply gives an empty set.
	 */
	public static Set<String> zrangeGetAndDelete(RedisNameSpace connection, String key, double min, double max, int count, boolean canDelete, boolean returnEmptySetIfThisThreadNotDeleted) {
		Map<String, Double> jobs =  RedisAPI.zrangeByScoreWithScores(connection, key, min, max, 0, count);
		Set<String> actualJobs = new LinkedHashSet<String>();
		if(jobs == null){
			return actualJobs;
		}
		// The LinkedHashSet keeps the map's iteration order.
		for(Entry m :jobs.entrySet())  {
			String job = (String)m.getKey();
			Double setTime = (Double)m.getValue();
			RedisStats.storePregenStartTimeStats(key, setTime.longValue());
			actualJobs.add(job);
			// Decrements after adding. With count 3 the third job brings count to 0 and stops the
			// loop, which caps the result even if the reply holds more entries.
			if(--count < 1){
				break;
			}
		}
		if(canDelete && actualJobs.size() > 0){
			// ZREM returns how many of the members were actually present and removed.
			long res = RedisAPI.zrem(connection, key, RedisUtil.setToStringArray(actualJobs));
			// Nothing removed means another thread already took these jobs
			if(res <= 0 && returnEmptySetIfThisThreadNotDeleted){
				LOGGER.log(Level.INFO, "Avoided duplicate read : {0}", res);
				LOGGER.log(Level.INFO, "Avoided duplicate read : {0}", actualJobs);
				return new LinkedHashSet<String>();
			}
			// On a partial removal all fetched jobs are still returned. Only the mismatch is
			// logged.
			if(res < actualJobs.size()){
				LOGGER.log(Level.INFO, "Diff between del size and actual size : {0} :: {1} ", new Object[]{res,actualJobs.size()});
			}
		}
		return actualJobs;
	}

	/**
	 * Stores the intersection in a temporary key named from the date and the current milliseconds,
	 * reads every member by rank from 0 to -1, then deletes the key. Any exception gives null
	 * rather than an empty set.
	 */
	public static Set<String> zinter(RedisNameSpace connection, String[] source) {
		try {
			String destKey = dateString+"_TEMP_ZINTERSTORE_"+System.currentTimeMillis();
			RedisAPI.zinterStore(connection, destKey, source);
			Set<String> values = RedisAPI.zrange(connection, destKey, 0, -1);
			RedisAPI.del(connection, destKey);
			return values;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "RedisUtil zinter Stack Trace {0}",ex);
			return null;
		}
	}

	/**
	 * Swallows every exception so the calling thread keeps running even when a refresh fails.
	 */
	public static void doRedisOperations() {
		try {
			updateValues();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error in doing redis operations in read prop thread ",e);
		}
	}

	/**
	 * Derives every time field from one Date instance, so the date, hour and minute always
	 * describe the same instant. It also takes or renews the monitoring-leader lock and writes
	 * this server's ping key, both with 120 as their last argument.
	 */
	public static void updateValues() {
		RedisUtil.date = new Date();
		RedisUtil.dateString = REDIS_DATE_FORMAT.format(RedisUtil.date);
		RedisUtil.hourString = REDIS_HOUR_FORMAT.format(RedisUtil.date);
		RedisUtil.curMinInt = RedisUtil.getMinuteofTheDayInt(RedisUtil.date);
		RedisUtil.curMinString = ""+ RedisUtil.curMinInt;
		RedisUtil.canUseHistogram = Boolean.parseBoolean(ZDBGlobalSettings.get("redis.can.use.histogram","true"));
		RedisUtil.canUseCritical = Boolean.parseBoolean(ZDBGlobalSettings.get("redis.can.use.critical","true"));
		isLeader = RedisSyncUtil.appLevelLock(RedisConstants.GENERAL,"MONITORING_LEADER",ZDBGeneralUtil.appServerConstant,120);
		RedisAPI.setExpire(RedisConstants.GENERAL,"APPSERVER_LAST_PINGTIME"+ZDBGeneralUtil.appServerConstant,ZDBGeneralUtil.appServerConstant,120);
	}

	/**
	 * Returns the result of the last lock attempt in updateValues, not a live check.
	 */
	public static boolean isLeader(){
		return isLeader;
	}

	public static boolean canUseHistogram(){
		return canUseHistogram;
	}

	public static boolean canUseRedis() {
		return ZDBGeneralUtil.canUseRedis();
	}
	/**
	 * True when any value is set for the current build's old-build setting, or when the QA
	 * override is on.
	 */
	public static boolean canUseOldBuildCache() {
		return (ZDBGlobalSettings.get("redis.cache.use.oldbuild."+ZDBGeneralUtil.getCurrentBuildVersion(),null)!= null) || RedisQAUtil.isOldBuildQAEnabled();
	}
	/**
	 * Requires the setting's value to equal prevBuildVersion exactly. prevBuildVersion must not be
	 * null.
	 */
	public static boolean canUseOldBuildCache(String prevBuildVersion) {
		return prevBuildVersion.equals(ZDBGlobalSettings.get("redis.cache.use.oldbuild."+ZDBGeneralUtil.getCurrentBuildVersion(),null)) || RedisQAUtil.isOldBuildQAEnabled();
	}

	/**
	 * Read on each call with a default of true. The delete scan uses it to decide whether stored
	 * values need decompressing.
	 */
	public static boolean isCompressionEnabled() {
		return Boolean.parseBoolean(ZDBGlobalSettings.get("redis.can.snappy.compression","true"));
	}
	/**
	 * Calls equals on the constant, so a missing PREGEN_PRIORITY attribute gives false rather than
	 * an exception.
	 */
	public static boolean isWarmUpRequest(ZDBRequest req) {
		return PREGENERATION_TYPE_ARRAY[5].equals(req.getAttribute("PREGEN_PRIORITY"));
	}

	/**
	 * Only in SAS builds: compares this host's address with the app id whose category matches the
	 * pre-app setting.
	 */
	public static boolean isPreServer() throws Exception {
		if (ZDBUtil.IS_SAS_BUILD && ZDBGeneralUtil.hostAddr.equals(getPreAppId())) {
			LOGGER.log(Level.INFO, "Succesfully identified pre app. Actual APP ID : {0}", new Object[]{ZDBGeneralUtil.appServerName});
			return true;
		}
		return false;
	}

	/**
	 * Each record is read as [app id, category]. The first app whose category equals the setting
	 * (default "prereports") wins. An empty string means no match, which isPreServer treats as
	 * false.
	 */
	public static String getPreAppId() throws Exception {
		String schemaQuery = SQLQueryAPI.getSQLString("ZDBQryToGetAppServerCategory", new Object[][]{});
		List<Object[]> records = (List<Object[]>) SQLQueryAPI.getAsListOfArray(schemaQuery, SQLQueryAPI.getJbossDBAdapter());
		String preApp = ZDBGlobalSettings.get("zdb.preapp.category", "prereports");
		for (Object[] record : records) {
			String appId = record[0].toString();
			String category = record[1].toString();
			if (preApp.equals(category)) return appId;
		}
		return ""; 
	}

	/**
	 * Scans keys matching the pattern 100 at a time. For each key it reads the string value,
	 * decompresses it when compression is on, and deletes the keys whose JSON BUILDVERSION equals
	 * buildVersion_n in one DEL per scan page. It returns the number deleted, or -1 when no
	 * connection is available. On an exception it returns the partial total. A non-string key
	 * makes get throw, which ends the whole scan.
	 */
	public static long deleteByPatternForBuildVersion(RedisNameSpace cluster,String pattern,String buildVersion_n) {
		long result = 0;
		Jedis jedis = null;
		try {
			jedis = RedisConnectionUtil.getConnection(cluster);
			if (jedis != null) {
				ScanParams params = new ScanParams();
				params.count(100);
				params.match(pattern);
				int cursor = 0;
				int count = 0;
				do {
					ScanResult<String> res = jedis.scan(String.valueOf(cursor),params);
					// The next cursor comes from the server. A cursor of 0 means the full
					// iteration is complete.
					cursor = Integer.parseInt(res.getCursor());
					String[] resultSet = res.getResult().toArray(new String[res.getResult().size()]);
					Set<String> toDelete = new HashSet<String>();
					if (resultSet != null && resultSet.length > 0) {
						for (String key : resultSet){
							String value = jedis.get(key);
							if(value != null) {
								value = isCompressionEnabled() ? RedisUtil.deCompress(value) : value;
								if(isSameBuild(value,buildVersion_n)) {
									toDelete.add(key);
								}
							}
						}
						if(toDelete.size() > 0) {
							result  += jedis.del(RedisUtil.setToStringArray(toDelete));
						}
					}
					// count counts scan pages, not keys. The 1,000,000 cap bounds the loop even if
					// the cursor never returns to 0.
					count++;
				}while( cursor != 0 && count < 1000000);	
				LOGGER.log(Level.INFO, "Redis Delete Cache Script Cursor for build version Count for pattern {0} is {1}", new Object[]{pattern, count});
				return result;
			}
			return -1;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "RedisUtil Stack Trace {0}", ex);
			return result;
		} finally {
			// Runs on every path, including the early -1 return, so the connection always goes
			// back to the pool.
			RedisConnectionUtil.returnConnection(jedis);
		}
	}
	/**
	 * A value that is not JSON, or has no BUILDVERSION, gives false, so such keys are never
	 * deleted by the scan.
	 */
	public static boolean isSameBuild(String value, String buildVersion_n) {
		try {
			JSONObject json = new JSONObject(value);
			return  buildVersion_n.equals(json.getString("BUILDVERSION"));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "JSON exception while getting buildversion from cache might be a compression issue ", e);
			return false;
		}
	}
	/**
	 * Serializes each named request attribute to Base64 and stores it under its name. The result
	 * is read back by jsonStringToAttribMap. Any failure returns null.
	 */
	public static String attribMapToJsonString(ZDBRequest req, String[] Keys){
		String result = null;
		JSONObject attribJson;
		try {
			attribJson = new JSONObject();
			for(String key : Keys) {
				attribJson.put(key, ZDBGeneralUtil.objectToBase64String(req.getAttribute(key)));
			}
			return attribJson.toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getAttributeJson of RedisStats ", e);
		}
		return result;
	}
	/**
	 * A null string is ignored. Each value must be a Base64 string produced by
	 * attribMapToJsonString.
	 */
	public static void jsonStringToAttribMap(ZDBRequest req, String attribJsonString) throws Exception { 
		if (attribJsonString != null) {
			JSONObject attribJson = new JSONObject(attribJsonString);
			Iterator<String> attribKeys = attribJson.keys();
			while (attribKeys.hasNext()) {
				String key = attribKeys.next();
				req.setAttribute(key,ZDBGeneralUtil.base64StringToObject((String)attribJson.get(key)));
			}
		}
	}
	public static String compress(String value){
		return APIFactoryProvider.getZRGeneralUtil().compress(value);
	}
	static String deCompress(String value){
		return APIFactoryProvider.getZRGeneralUtil().deCompress(value);
	}

	public static Map<String,String> addHash(Object obj1,Object obj2) {
		return addHash(obj1,obj2,1);
	}
	/**
	 * Merges two counter maps over the union of their keys and adds obj2's value times weight. For
	 * example, {A:"5"} with {A:"2",B:"3"} and weight 10 gives {A:"25",B:"30"}. Null maps count as
	 * empty, every value must parse as a long, and the inputs are left unchanged.
	 */
	public static Map<String,String> addHash(Object obj1,Object obj2,long weight){
		Map<String , String> result = new HashMap<String , String>();
		Map<String , String> temp1 = new HashMap<String , String>();
		Map<String , String> temp2 = new HashMap<String , String>();
		if(obj1!=null) {
			temp1 = (Map<String , String>) obj1;
		}
		if(obj2!=null) {
			temp2 = (Map<String , String>) obj2;
		}
		Set<String> keys = new HashSet<String>();
		keys.addAll(temp1.keySet());
		keys.addAll(temp2.keySet());
		for(String type :keys){
			long value = 0;
			if(temp1.get(type)!=null) value = value + Long.parseLong(temp1.get(type));
			if(temp2.get(type)!=null) value = value + (Long.parseLong(temp2.get(type)) * weight);
			result.put(type,String.valueOf(value));
		}
		return result;
	}

	/**
	 * Sums every value. A null or empty map gives 0.
	 */
	public static long totalFromMap(Map<String , String> result) {
		long total = 0;
		if(result!=null && result.size() > 0){
			for(Entry m :result.entrySet())  {
				total += Long.parseLong((String)m.getValue());
			}
		}
		return total;
	}

	/**
	 * Sums only keys that start with matcher. For {X_A:"3",Y_A:"4"} with "X_" the result is 3.
	 */
	public static long totalFromMap(Map<String , String> result , String matcher) {
		long total = 0;
		if(result!=null && result.size() > 0){
			for(Entry m :result.entrySet())  {
				if(m.getKey().toString().startsWith(matcher))  total += Long.parseLong((String)m.getValue());
			}
		}
		else {
			return 0;
		}
		return total;
	}
	/**
	 * Also skips keys that contain excluder. With matcher "X_" and excluder "ERR",
	 * {X_A:"3",X_ERR:"2",Y_A:"4"} gives 3.
	 */
	public static long totalFromMap(Map<String,String> result,String matcher,String excluder) throws Exception {
		long total = 0;
		if(result!=null && result.size() > 0){
			for(Entry m :result.entrySet())  {
				String key = (String)m.getKey();
				if(key.startsWith(matcher) && !key.contains(excluder)) {
					total += Long.parseLong((String)m.getValue());
				}
			}
		}
		else {
			return 0;
		}
		return total;
	}
	/**
	 * Integer division of TIME_TAKEN by COUNT, so 1000 over 3 gives "333". A missing value or a
	 * zero count gives "0". The map must not be null.
	 */
	public static String AvgFromMap(Map<String , String> result) {
		String time  = result.get("TIME_TAKEN");
		String count  = result.get("COUNT");
		if(time !=null && count!= null && Long.parseLong(count) != 0) {
			return String.valueOf(Long.parseLong(time)/Long.parseLong(count));
		}
		return "0";
	}
	/**
	 * Same as the one-argument form, but both keys carry the matcher prefix.
	 */
	public static String AvgFromMap(Map<String , String> result,String matcher) {
		String time  = result.get(matcher+"TIME_TAKEN");
		String count  = result.get(matcher+"COUNT");
		if(time !=null && count!= null && Long.parseLong(count) != 0) {
			return String.valueOf(Long.parseLong(time)/Long.parseLong(count));
		}
		return "0";
	}


	/**
	 * Null and the empty string give 0. Text that does not parse as a long is logged and also
	 * gives 0.
	 */
	public static long objectToLong(Object str){
		if(str != null && !str.equals("")) {
			try {
				return Long.parseLong(String.valueOf(str));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"String to Long error in Redis Stats",e);
			}
		}
		return 0;
	}

	public static String objectToString(Object str){
		if(str != null) {
			return str.toString();
		}
		return "";
	}

	/**
	 * A null total, a null count or a zero count gives 0. The division truncates toward zero.
	 */
	public static long getAverage(String total , String count){
		if(total !=null && count!= null && Long.parseLong(count) != 0) {
			return Long.parseLong(total)/Long.parseLong(count);
		}
		return 0;
	}

	/**
	 * Only negative ids are rejected, so 0 counts as valid. zuId must not be null, since it is
	 * unboxed.
	 */
	public static boolean isValidUser(Long zuId){
		if(zuId < 0) {
			LOGGER.log(Level.INFO,"Redis Pregen not a valid user ",zuId);
			return false;
		}
		return true;
	}
	//return is uniq accross day
	public static int getMinuteofTheDayInt(long value){
		// Treats value as epoch milliseconds.
		return getMinuteofTheDayInt(new Date(value));
	}
	/**
	 * The hour is taken as 0-23, so the result spans 0 to 1439 in the default time zone;
	 * 13:05 gives 785.
	 */
	public static int getMinuteofTheDayInt(Date actualDate){
		// Uses the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTime(actualDate);
		return cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
	}
	/**
	 * Rounds the double, such as a sorted-set score holding milliseconds, to the nearest long
	 * before converting.
	 */
	public static String getMinuteofTheDayString(Double value){
		return getMinuteofTheDayString(getMinuteofTheDayInt(Math.round(value)));
	}
	public static String getMinuteofTheDayString(Date date){
		return getMinuteofTheDayString(getMinuteofTheDayInt(date));
	}

	public static String getMinuteofTheDayString(long value){
		return getMinuteofTheDayString(getMinuteofTheDayInt(value));
	}

	/**
	 * The hour is not padded but the minute is: 785 gives "13:05", 60 gives "1:00" and 5 gives
	 * "0:05".
	 */
	public static String getMinuteofTheDayString(int value){
		int hour = value / 60;
		int minute = value % 60;
		if(minute < 10){
			return hour+":0"+minute;
		}
		return hour+":"+minute;
	}

	/**
	 * Works only when Redis is usable. It takes the DBID parameter first; otherwise, for an OBJID
	 * above 1, it returns the seventh element of the view config's details. It returns 0 when
	 * neither yields a value or the lookup fails.
	 */
	public static Long findDBID(ZDBRequest req) {
		if(canUseRedis()) {
			Long dbId = req.getOptionalLongParam("DBID");
			if(dbId!=null) return dbId;
			Long objId = 0l;
			try {
				objId = req.getOptionalLongParam("OBJID");
				if(objId!=null && (objId > 1)) {
					ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
					return (Long)vc.viewDet[6];
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"RedisStats FindDBID error for objID : {0} Trace : {1}",new Object[]{objId,e});
			}
		}
		return 0l;
	}

	/**
	 * Looks at today and the six days before it. A day counts when its USERCOUNT field is above 5,
	 * and the user is active when more than 2 days count, so at least 3 of 7. The largest offset,
	 * 6 × 86,400,000 = 518,400,000 ms, still fits in an int.
	 */
	static boolean isActiveUser(Long zuId){
		String date;
		String reqCount;
		int counter = 0;
		for(int i=0;i<7;i++) {
			date = DATE_FORMAT.format(new Date().getTime()-(i*(1000*60*60*24)));
			reqCount = RedisAPI.hget(STATS, date+"_"+"ZUIDBASED"+"_"+zuId, "USERCOUNT");
			if(reqCount!= null && Long.parseLong(reqCount) > 5)counter++;
		}
		if(counter > 2) return true;
		return false;
	}

	/**
	 * Same seven-day rule as isActiveUser, read from the per-database stats hash.
	 */
	static boolean isActiveDB(Long dbId){
		String date;
		String reqCount;
		int counter = 0;
		for(int i=0;i<7;i++) {
			date = DATE_FORMAT.format(new Date().getTime()-(i*(1000*60*60*24)));
			reqCount = RedisAPI.hget(STATS, date+"_"+"DBIDBASED"+"_"+dbId, "USERCOUNT");
			if(reqCount!= null && Long.parseLong(reqCount) > 5) counter++;
		}
		return counter > 2;
	}

	/**
	 * Skips owners on plan 7201 entirely. For other owners it adds the database to the movement
	 * sorted set, scored with the current milliseconds, when the owner is on trial, or when the
	 * row count exceeds the limit (default 300000), the database is in neither the skip list nor
	 * the temporarily moved list, and isActiveDB holds. Errors are only logged.
	 */
	static void canMoveToAdvancedEngine(Long dbId) {
		try {
			long ownerZuId = ZDBSecurityAPI.getDBOwnerZUID(dbId,null);
			long planId = ZDBPaymentAPI.getUserPlanId(ownerZuId,null);
			boolean isTrialUser = ZDBTrialUser.isTrialUser(ownerZuId,null);
			if( planId != 7201 ) {
				Long usedRows = ZRResource.getRowCountOfDB(dbId);
				String db = dbId.toString();
				Set<String> skiplist = RedisAPI.smembers(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENTSKIPLIST");
				Set<String> tempMovedList = RedisAPI.smembers(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENTTEMP_MOVED_LIST");
				// Combines the two lists so a single contains check covers both.
				skiplist.addAll(tempMovedList);
				long citusMinLimit = Long.parseLong(ZDBGlobalSettings.get("user.movement.citus.limit" , "300000"));

				// The trial check comes first, so trial owners are marked whatever their row
				// count, list membership or activity.
				if( isTrialUser || ((usedRows > citusMinLimit) && !skiplist.contains(db) && isActiveDB(dbId) )) {
					RedisAPI.zadd(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENT", ""+dbId, System.currentTimeMillis());
					LOGGER.log(Level.INFO,"Marked DB : {0} for advanced engine movement. row count {1}",new Object[]{dbId,usedRows});
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Redis Stats canMoveToAdvancedEngine error ",e);
		}
	}

	/**
	 * Each row is [key, field, value] and becomes one pipelined HSET. The list returned holds each
	 * command's reply in order. A null connection or null input returns null. On a failure the
	 * ColDB metadata clear-cache flag is reset and null is returned.
	 */
	public static List<Object> updateMetaDataForColDBUser(String metaDataDetails[][]) {
		Jedis jedis = null;
		try {
			jedis = RedisConnectionUtil.getConnection(COLUMNARDB);
			if(jedis == null || metaDataDetails == null){
				return null;
			}
			final Pipeline pipe = jedis.pipelined();
			for (String[] keyMemberValue : metaDataDetails) {
				pipe.hset(keyMemberValue[0], keyMemberValue[1], keyMemberValue[2]);
			}
			LOGGER.log(Level.INFO, "Meta data updated in Redis for ColDB User ");
			return pipe.syncAndReturnAll();
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"ColDBRedisDataUpdateException : Excpetion while updating Meta Data for ColDB User \n RedisAPI Stack Trace {0}",ex);
			ColDBAdminUtil.resetRedisColDBMetaCacheClearFlag("coldb.metadata.clearcache","true");
			return null;
		}finally {
			if(jedis != null) RedisConnectionUtil.returnConnection(jedis);
		}
	}

	/**
	 * Read on each call. The default is 30. migrate uses it as the TTL for keys that have none.
	 */
	public static int getMaxDeleteDays() {
		return Integer.parseInt(ZDBGlobalSettings.get("redis.max.delete.days", "30"));
	}

	/**
	 * INCR returns 1 when the key is absent and the next value after that, so the counter is
	 * shared by every caller using the GENERAL namespace.
	 */
	public static long getUniqueValue() {
		return RedisAPI.incr(RedisConstants.GENERAL, "UNIQUE_VALUE_GENERATOR");
	}

	/**
	 * Keeps a separate counter for each suffix.
	 */
	public static long getUniqueValue(String key) {
		return RedisAPI.incr(RedisConstants.GENERAL, "UNIQUE_VALUE_GENERATOR"+key);
	}
	static void clearUniqeValue() {
		// The pattern delete also removes the suffixed counters made by getUniqueValue(String).
		RedisAPI.del(RedisConstants.GENERAL, "UNIQUE_VALUE_GENERATOR");
		RedisAPI.deleteByPattern(RedisConstants.GENERAL, "UNIQUE_VALUE_GENERATOR*");
	}

	public static boolean isSunday() {
		Calendar cal = Calendar.getInstance();
		// Calendar.SUNDAY is 1, evaluated in the default time zone.
		return (cal.get(Calendar.DAY_OF_WEEK) == 1);
	}


	/**
	 * "ALL" (case-sensitive) and "Vectorwise" (any case) are returned unchanged. Otherwise it
	 * looks in the local cache, then the STATS hash, then the database, writing a database result
	 * to both caches. The database step needs cluster_id to parse as an int. It returns null when
	 * Redis is off or any step throws.
	 */
	public static String getClusterIp(String cluster_id){
		if(canUseRedis()) {
			try {
				if(cluster_id.equals("ALL")) {
					return cluster_id;
				}
				if(cluster_id.equalsIgnoreCase("Vectorwise")) {
					return cluster_id;
				}
				String cluster_ip = clusterIdIpMap.get(cluster_id);
				if(cluster_ip!=null) {
					return cluster_ip;
				}else {
					cluster_ip = RedisAPI.hget(RedisConstants.STATS, "CLUSTERID_IP_MAP", cluster_id);
					if(cluster_ip!=null) {
						clusterIdIpMap.put(cluster_id, cluster_ip);
						return cluster_ip;
					}
				}
				String sql = SQLQueryAPI.getSQLString("ZDBQryToGetIPAddressFromDBMasterID", new Object[][]{{"DBMASTERID", Integer.parseInt(cluster_id)}});
				cluster_ip = String.valueOf(SQLQueryAPI.getFirstValue(sql,SQLQueryAPI.getJbossDBAdapter()));
				RedisAPI.hset(RedisConstants.STATS, "CLUSTERID_IP_MAP", cluster_id, cluster_ip);
				clusterIdIpMap.put(cluster_id,cluster_ip);
				return cluster_ip;
		    } catch (Exception e) {
			    LOGGER.log(Level.SEVERE,"Exception in getting clusterip for a given db masterid ",e);
			    return null;
		    }
		}
		return null;
	}
	
	public static String getClusterIP() throws Exception {
	    // Resolves the IP for the database master id held in the thread-local API.
	    return getClusterIp(String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId()));
	}
	
	public static Object getPlanName(ZDBRequest req) {
		// Plan names are looked up only in SAS builds. Other builds, and any failure, give null.
		if(ZDBUtil.IS_SAS_BUILD) {
			try {
				Long zuid = ZDBGeneralUtil.getOwnerZuid(req);
				return ZDBPaymentAPI.getUserPlanName(zuid, req);			
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in getting plan Name ",e);
				return null;
			}	
		}
			return null;
	}
	
	public static String[] setToStringArray(Set<String> temp) {
		// A correctly sized array lets toArray fill it in place.
		return temp.toArray(new String[temp.size()]);
	}
	public static Long[] setToLongArray(Set<Long> temp) {
		return temp.toArray(new Long[temp.size()]);
	}

	/**
	 * Moves, rather than copies, every source key that starts with pattern. Each key is DUMPed,
	 * RESTOREd with TTL 0 and then given a PEXPIRE of the source's remaining TTL, or the default,
	 * before it is deleted from the source. A key whose step fails is logged and left in the
	 * source. RESTORE fails when the key already exists in the destination.
	 */
	public static void migrate(RedisNameSpace source,RedisNameSpace destn,String pattern) {
		Jedis sourceConn = null;
		Jedis destConn = null;
		String sourceStr = source.getPoolName()+":"+source.getDBNumber();
		String destStr = destn.getPoolName()+":"+destn.getDBNumber();
		LOGGER.log(Level.SEVERE, "Redis Migration request from {0} To : {1}", new Object[]{sourceStr,destStr});
		try {
			sourceConn = RedisConnectionUtil.getConnection(source);
			destConn = RedisConnectionUtil.getConnection(destn);
			
			if(sourceConn == null || destConn == null) {
				LOGGER.log(Level.SEVERE, "Unable to establish connection with redis clusters");
				return;
			}
			LOGGER.log(Level.SEVERE, "Redis Migration before starting source dbsize : {0} destination dbsize : {1}", new Object[]{sourceConn.dbSize(),destConn.dbSize()});
			// The trailing "*" turns the given value into a prefix match.
			pattern = pattern+"*";
			ScanParams params = new ScanParams();
			params.count(500);
			params.match(pattern);
			int cursor = 0;
			int count = 0;
			long totalCount = 0;
			long successCount = 0;
			do {
				ScanResult<String> res = sourceConn.scan(String.valueOf(cursor),params);
				cursor = Integer.parseInt(res.getCursor());
				List<String> keys = res.getResult();
				totalCount += keys.size();
				for(String key : keys) {
					try {
						byte[] dump = sourceConn.dump(key);
						Long ttl = sourceConn.pttl(key);
						// Keys without expiry get the max delete days as TTL in milliseconds
						ttl = (ttl == -1) ? getMaxDeleteDays()*24*60*60*1000L : ttl;
						// Restoring with TTL 0 creates the key with no expiry. The pexpire that
						// follows applies the real one.
						destConn.restore(key, 0, dump);
						destConn.pexpire(key, ttl);
						// Deletion happens only after the restore and the expiry both succeed.
						sourceConn.del(key);
						successCount++;
					}catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception in redis key migration for key ",key);
						LOGGER.log(Level.SEVERE, "Exception in redis key migration ",e);
					}
				}
				count++;
			}while( cursor != 0 && count < 1000000);
			LOGGER.log(Level.INFO, "Redis Migration completed from : {0} To : {1} Pattern : {2} Scan Count : {3} total Count : {4} Success Count : {5} ", new Object[]{sourceStr, destStr, pattern, count, totalCount ,successCount});
			LOGGER.log(Level.SEVERE, "Redis Migration after completing source dbsize : {0} destination dbsize : {1}", new Object[]{sourceConn.dbSize(),destConn.dbSize()});
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while doing migration of redis ",e);
		}finally {
			RedisConnectionUtil.returnConnection(destConn);
			RedisConnectionUtil.returnConnection(sourceConn);
		}
	}
	
	public static boolean canUseRedis(RedisNameSpace nameSpace) {
		// True only when Redis is enabled in settings and the namespace answers a ping.
		if(ZDBGeneralUtil.canUseRedis()) {
			return RedisConnectionUtil.pingRedis(nameSpace);
		}
		return false;
	}

	/**
	 * Does nothing in development mode or when this build's processed marker already exists.
	 * Otherwise it runs the comparison inside RedisSyncUtil.threadLevelLock, under a lock name
	 * that includes the build version.
	 */
	static void checkSQLChanges(){
		try{
			String currentBuildVersion = ZDBGlobalSettings.get("zdb.qa.report.build.version","");
			if(ZDBGeneralUtil.isDevelopmentMode() || RedisAPI.get(RedisConstants.GENERAL , "QUERY_TEMPLATE_PROCESSED"+currentBuildVersion)!=null) {
				LOGGER.log(Level.INFO, "SQL Changes are already computed");
				return;
			}
			RedisLockTask lock = callBackData -> {
				generateAndCompareHashKeys();
				return true;
			};
			RedisSyncUtil.threadLevelLock(RedisConstants.GENERAL, lock, null, "CHECKING_SQL_CHANGES_"+currentBuildVersion);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Problem in checkSQLChanges ",e);
		}
	}

	/**
	 * Hashes each current SQL template with SHA-1 and stores two mappings: template key to hash
	 * under a key for this build, and hash to query text in a map shared across builds. When the
	 * production build's hashes exist it sorts each key into added, deleted or modified and mails
	 * an HTML table of them. The processed marker is set only at the end, so an exception leaves
	 * it unset and the next check repeats the work.
	 */
	private static void generateAndCompareHashKeys() {
		boolean canCompare = false;
		try{
			String currentBuildVersion = ZDBGlobalSettings.get("zdb.qa.report.build.version","");
			String previousBuild = ZDBGeneralUtil.getBuildVersionInProduction();
			Map<String, String> previousMap = null;
			if(previousBuild != null) {
				previousMap = RedisAPI.hgetAll(RedisConstants.GENERAL,"QUERY_TEMPLATE_HASH_KEYS"+previousBuild.trim());
			}
			LOGGER.log(Level.INFO, "Computing HashKeys for template sql queries for build : {0} . Previousbuild : {1}", new Object[]{currentBuildVersion, previousBuild});
			if(previousMap == null){
				LOGGER.log(Level.INFO, "Previous map is null");
				previousMap = new HashMap<String, String>();
			}
			// Comparison is enabled only when the previous build has stored hashes. On a first run
			// the method only records hashes.
			if(previousMap.size() > 0) {
				LOGGER.log(Level.INFO, "Previous map SIZE is 0");
				canCompare = true;
			}
			Map<String, String> queryMap = TemplateAPI.getQueryMap();
			Set<String> overallKeys = new HashSet<String>();
			overallKeys.addAll(queryMap.keySet());
			overallKeys.addAll(previousMap.keySet());
					
			JSONArray added = new JSONArray();
			JSONArray deleted = new JSONArray();
			JSONArray modified = new JSONArray();
			int addedCounter = 0,deletedCounter = 0,modifiedCounter = 0;
			HashMap hashKeyMap = new HashMap();
			HashMap queryStringMap = new HashMap();
			for(String key : overallKeys){
				String queryString = queryMap.get(key);
				String currentHashValue = null;
				if(queryString != null) {
					currentHashValue = ColDBAdapter.makeSHA1Hash(queryString);
					hashKeyMap.put(key,currentHashValue);
					queryStringMap.put(currentHashValue,queryString);
					// Flushes both maps once they pass 100 entries. For 250 templates the writes
					// happen at 101, then another 101, and the last 48 are written after the loop.
					if(hashKeyMap.size()>100) {
						RedisAPI.hmset(RedisConstants.GENERAL, "QUERY_TEMPLATE_HASH_KEYS"+currentBuildVersion, hashKeyMap);
						hashKeyMap.clear();
						RedisAPI.hmset(RedisConstants.GENERAL, "QUERY_TEMPLATE_COMPLETE_HASH_KEYS", queryStringMap);
						queryStringMap.clear();
					}	
				}
				// Hashes are still collected for every key. Only the classification is skipped.
				if(!canCompare) continue;
				String previousHashValue = previousMap.get(key);
				// The same hash means the template text is unchanged.
				if(currentHashValue != null && currentHashValue.equals(previousHashValue)) {
					continue;
				}
				JSONObject json =  new JSONObject();
				json.put("KEY",key);
				json.put("VALUE",queryString);
				json.put("PREVIOUSVALUE","");
				if(currentHashValue != null && previousHashValue == null) {
					added.put(json);
					addedCounter++;
					LOGGER.log(Level.INFO, "Added query ", queryString);
					continue;
				}
				
				// Deleted keys get their old text from the shared hash-to-query map, which an
				// earlier build must have filled.
				if(currentHashValue == null && previousHashValue != null) {
					json.put("VALUE","DELETED");
					json.put("PREVIOUSVALUE",RedisAPI.hget(RedisConstants.GENERAL,"QUERY_TEMPLATE_COMPLETE_HASH_KEYS",previousHashValue));
					deleted.put(json);
					deletedCounter++;
					LOGGER.log(Level.INFO, "deleted query ", queryString);
					continue;
				}
				// Reached only when both hashes exist and differ.
				json.put("PREVIOUSVALUE",RedisAPI.hget(RedisConstants.GENERAL,"QUERY_TEMPLATE_COMPLETE_HASH_KEYS",previousHashValue));
				modified.put(json);
				modifiedCounter++;
				LOGGER.log(Level.INFO, "Modified query ", queryString);
			}
			// Writes whatever is left from the batches in the loop.
			RedisAPI.hmset(RedisConstants.GENERAL,"QUERY_TEMPLATE_HASH_KEYS"+currentBuildVersion, hashKeyMap);
			hashKeyMap.clear();
			RedisAPI.hmset(RedisConstants.GENERAL, "QUERY_TEMPLATE_COMPLETE_HASH_KEYS", queryStringMap);
			queryStringMap.clear();
			String[] tempArray = {"ADDED","DELETED","MODIFIED"};
			// The arrays are turned into strings here and parsed again for each section of the
			// mail.
			String[] result = {added.toString(),deleted.toString(),modified.toString()};
			// With no differences no mail is sent, but the build is still marked as processed.
			if(addedCounter+modifiedCounter+deletedCounter < 1){
				RedisAPI.set(RedisConstants.GENERAL , "QUERY_TEMPLATE_PROCESSED"+currentBuildVersion, "true");
				LOGGER.log(Level.INFO, "No Diff");
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Team,<br><br>This mail gives difference between queries in production and current build in the local zoho setup" +
					".<br><h2><b>Make sure pgsql compilant queries are written for it</b></h2><br>");
			sb.append("Previous build : ").append(previousBuild).append(" Current Build : ").append(currentBuildVersion);
			sb.append("<br>From Server : ").append(ZDBGeneralUtil.getAnalyticsServerUrl());
			sb.append("<br>ADDED : ").append(addedCounter);
			sb.append("<br>DELETED : ").append(deletedCounter);
			sb.append("<br>MODIFIED : ").append(modifiedCounter).append("<br><hr>");
			for (int i = 0; i < tempArray.length; i++) {
				String type = tempArray[i];
				JSONArray jsonArray = new JSONArray(result[i]);
				if(jsonArray.length() < 1) continue;
				sb.append("<h2> ").append(type).append("</h2><table border=1><tr><th>QueryKey</th><th>Current Query</th><th>Previous Query</th></tr>");
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject json = jsonArray.getJSONObject(j);
					sb.append("<tr><td>").append(json.get("KEY")).append("</td><td>").append(json.get("VALUE")).append("</td><td>").append(json.get("PREVIOUSVALUE")).append("</td></tr>");
				}
				sb.append("</table>");
			}
			LOGGER.log(Level.INFO, "Diff Generated");
			sb.append("<hr>").append("From : ").append(ZDBGeneralUtil.appServerName);
			// The recipient setting is split on commas, and each address is trimmed and mailed
			// separately.
			String[] toAddresses = ZDBGlobalSettings.get("query.diff.checker.mail", "query-diff@mail.example").split(",");
			for(String toAddress : toAddresses){
				ZDBMailUtil.sendMonitoringMail("Check PGSQL compilant queries",sb.toString(),toAddress.trim());
			}
			// Marking after the mails means a failure in sending leaves the build unmarked for a
			// retry.
			RedisAPI.set(RedisConstants.GENERAL , "QUERY_TEMPLATE_PROCESSED"+currentBuildVersion, "true");
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Problem in checking changed queries ",e);
		}
	}

}
