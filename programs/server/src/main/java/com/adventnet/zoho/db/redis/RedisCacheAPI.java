/*
 * Routes cache-namespace Redis operations to one of several connection pools. A numeric id is
 * turned into a cluster index from the configured cluster count and spacing. Index 0, or an index
 * whose pool has no global setting, falls back to the base CACHE namespace. Methods that take an
 * id resolve the namespace on every call and delegate to RedisAPI. Only setExpire and get apply
 * compression, and only those two catch exceptions. Methods without an id loop over every cluster
 * index from 0 to count-1 and combine the per-pool results.
 */
package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Wrapper of Redis functions for the cache namespaces, routing each id to one of the cache clusters.
*/
public class RedisCacheAPI implements RedisConstants {
    public static final Logger LOGGER = Logger.getLogger(RedisCacheAPI.class.getName());
    
    public static int getClusterCount(){
    	// Must be at least 1: a count of 0 makes getOffset compute id % 0, which throws
    	// ArithmeticException.
    	return Integer.parseInt(ZDBGlobalSettings.get("redis.cache.clusters.count", "1"));
    }
    
    /**
     * Groups `width` consecutive ids onto the same cluster. With count 3 and width 5: id 17 gives
     * 17 % 15 = 2, then 2/5 = 0; id 23 gives 8, then 1; id 29 gives 14, then 2. Java's remainder
     * keeps the sign of a negative id, so -7 gives -7/5 = -1. A null id fails when it is unboxed.
     */
    private static int getOffset(Long id,int count)
    {
    	int width = Integer.parseInt(ZDBGlobalSettings.get("redis.cache.clusters.spacing", "5"));
    	int offset = (int) (id % (count * width));
    	return offset/width;
    }
    
    public static RedisNameSpace getRedisNameSpace(Long id)
    {
    	int clusterCount = getClusterCount();
    	int offset = getOffset(id, clusterCount);
    	if(offset ==0)
    	{
    		return CACHE;
    	}
    	String poolName = CACHE.getPoolName()+offset;
    	// A non-zero index is used only when a global setting named after the base pool name plus
    	// the index exists. Otherwise the key falls back to the base CACHE pool.
    	String ip = ZDBGlobalSettings.get(poolName,"failed");
    	if(ip.equals("failed"))
    	{
    		return CACHE;
    	}
    	return getConnectionByOffset(offset);
    }
    
    /**
     * Builds the namespace for a cluster index without checking that the pool is configured. Index
     * 0 is the base pool name; index 2 appends "2". Every pool uses CACHE's database number.
     */
    public static RedisNameSpace getConnectionByOffset(int i){
    	String poolName = CACHE.getPoolName();
    	if(i!=0)
    	{
    		poolName+=i;
    	}
   		return RedisNameSpace.getInstance(poolName,CACHE.getDBNumber());
    }
    
    /**
     * Array position i holds cluster i, so the array length equals the configured cluster count.
     */
    public static RedisNameSpace[] getCacheNameSpaces(){
    	int clusterCount = getClusterCount();
    	RedisNameSpace[] nameSpaces = new RedisNameSpace[clusterCount];
    	for(int i=0;i<clusterCount;i++){
    		nameSpaces[i] = getConnectionByOffset(i);
    	}
    	return nameSpaces;
    }
    
    /**
     * The value is compressed first when compression is enabled. Any failure is logged and
     * swallowed, so the caller cannot tell whether the write happened.
     */
    public static void setExpire(Long id, String key, String value, int expireTime){
    	try
    	{
    		RedisNameSpace connection = getRedisNameSpace(id);	
    		if(RedisUtil.isCompressionEnabled())
    		{
    			RedisAPI.setExpire(connection,key,RedisUtil.compress(value),expireTime);
    		}
    		else
    		{
    			RedisAPI.setExpire(connection,key,value,expireTime);
    		}
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "Redis cache api set expire snappy issue ", e);
    	}
    }
    
    /**
     * Returns null both for a missing key and for any exception. Decompression runs only on
     * non-null values, so the compression setting must match the one used when the value was
     * written.
     */
    public static String get(Long id, String key){
    	try
    	{
    		RedisNameSpace connection = getRedisNameSpace(id);
    		if(RedisUtil.isCompressionEnabled())
    		{
    			String value = RedisAPI.get(connection, key);
    			if(value == null)
    			{
    				return null;
    			}
    			return RedisUtil.deCompress(value);
    		}
    		else
    		{
    			return RedisAPI.get(connection, key);
    		}
    	}
    	catch(Exception e)
    	{
    		LOGGER.log(Level.SEVERE, "Redis cache api set expire snappy issue ", e);
    		return null;
    	}
    }
    
    /**
     * The returned Jedis comes from the id's pool; hand it back through returnRedisConnection.
     */
    public static Jedis getRedisConnection(Long id) throws Exception{
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisConnectionUtil.getConnection(connection);
    }
    
    public static void returnRedisConnection(Jedis jedis, Long id){
    	RedisConnectionUtil.returnConnection(jedis);
    }
    
    /**
     * This and the following per-id wrappers pass values through uncompressed and let any
     * exception from RedisAPI reach the caller.
     */
    public static void setbit(Long id, String key, long offset, Boolean value){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.setbit(connection, key, offset, value);
    }
    
    public static Long bitcount(Long id, String key, long start, long end){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	 return RedisAPI.bitcount(connection, key, start, end);
    }
    
    public static Boolean exist(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.exists(connection, key);
    }
    
    public static void expire(Long id, String key, int expireTime){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.expire(connection, key, expireTime);
    }

    public static void del(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.del(connection, key);
    }
    
    public static void del(Long id, Set<String> keys){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.del(connection, keys);
    }
    
    public static void del(Long id, String[] keys){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.del(connection, keys);
    }
    
    public static void hset(Long id, String key, String member, String value){
    	RedisNameSpace connection = getRedisNameSpace(id); 
    	RedisAPI.hset(connection, key, member, value);
    }
   
    public static void hmset(Long id, String key, Map<String, String> value) throws Exception{
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.hmset(connection, key, value);
    }
    
    public static String hget(Long id, String key, String member){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hget(connection, key, member);
    }
    
    public static List<String> hmget(Long id, String key, String[] fields){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hmget(connection,key,fields);
    }
    
    public static Map<String, String> hgetAll(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hgetAll(connection,key);
    }
    
    public static Set<String> hkeys(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hkeys(connection,key);
    }
    
    public static Boolean hexists(Long id, String key, String member){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hexists(connection,key,member);
    }
    
    public static long hdel(Long id, String key, String member){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hdel(connection,key,member);
    }
    
    public static long hdel(Long id, String key, String[] members){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hdel(connection,key,members);
    }
    
    public static long hdelByPattern(Long id, String key, String pattern){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.hdelByPattern(connection,key,pattern);
    }
    
    public static void zadd(Long id, String key, String member, long score){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.zadd(connection,key,member,score);
    }
    
    public static void zadd(Long id, String key, Map<String, Double> values){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.zadd(connection,key,values);
    }
    
    public static void zincrBy(Long id, String key, double value, String member){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.zincrBy(connection,key, value, member);
    }

    public static Set<String> zrangeByScore(Long id, String key, Long min, Long max, int offset, int count){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.zrangeByScore(connection, key, min.longValue(), max.longValue(), offset, count);
    }
    
    public static Set<String> zrevrange(Long id, String key, long start, long end) {
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.zrevrange(connection,key,start,end);
    }
    
    public static void zremrangeByScore(Long id, String key, long start, long end){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.zremrangeByScore(connection, key, start, end);
    }

    public static void zrem(Long id, String key, String member){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	RedisAPI.zrem(connection, key, member);
    }
    
    public static Map<String, Double> zrangeWithScores(Long id, String key, long start, long end){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.zrangeWithScores(connection, key, start, end);
    }
    
    public static long lpush(Long id, String key, String value){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.lpush(connection, key, value);
    }
    
    public static long llen(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.llen(connection, key);
    }
    
    public static List<String> lrange(Long id, String key, long start, long end){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.lrange(connection, key, start, end);
    }
    
    public static Long sadd(Long id, String key, String value){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.sadd(connection, key, value);
    }
    
    public static Long sadd(Long id, String key, Set<String> values) throws Exception{
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.sadd(connection, key, values);
    }
    
    public static Long sadd(Long id, String key, String[] values) throws Exception{
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.sadd(connection, key, values);
    }

    public static long srem(Long id, String key, String value){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.srem(connection, key, value);
    }
    
    public static Set<String> smembers(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.smembers(connection, key);
    }
    
    public static boolean sismember(Long id, String key, String value){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.sismember(connection, key, value);
    }
    
    public static long scard(Long id, String key){
    	RedisNameSpace connection = getRedisNameSpace(id);
    	return RedisAPI.scard(connection,key);
    }
    
    /**
     * With no id to route by, the members are deleted from every cluster and the counts removed
     * are summed.
     */
    public static long hdel(String key, String[] members)
    {
    	int clusterCount = getClusterCount();
		long total = 0L;
		for(int i=0;i<clusterCount;i++)
		{
			long l = RedisAPI.hdel(getConnectionByOffset(i),key, members);
			total+=l;
		}
		return total;
    }
    
    /**
     * Returns JSON holding the pattern, each pool's raw count string under its pool name, and a
     * Total. A null count adds 0. For example, pools returning "3" and null give Total 3. A
     * non-numeric count makes parseInt throw.
     */
    public static String patternCount(String pattern) throws Exception
    {
    	int clusterCount = getClusterCount();
		int total = 0;
		JSONObject json = new JSONObject();
		json.put("PATTERN", pattern);
		for(int i=0;i<clusterCount;i++)
		{
			RedisNameSpace connection = getConnectionByOffset(i);
			String poolName = connection.getPoolName();
			String count = RedisAPI.patternCount(getConnectionByOffset(i),pattern);
			total+=(count==null?0:Integer.parseInt(count));
			json.put(poolName, count);
		}
		json.put("Total", total);
		return json.toString();
    }
    
    public static long deleteByPattern(String pattern)
	{
		int clusterCount = getClusterCount();
		long total = 0L;
		for(int i=0;i<clusterCount;i++)
		{
			// A null result is logged and left out of the total; the loop carries on with the
			// remaining clusters.
			Long res  = RedisAPI.deleteByPattern(getConnectionByOffset(i),pattern);
			if(res!=null)
			{
				long l = res;
				total+=l;
			}
			else
			{
				LOGGER.log(Level.WARNING, "RedisCommand deletebypattern returned null : connection failure");
			}
		}
		return total;
	}
    
    
    //Collects the values matching the pattern from every cache cluster
    public static Map<String, String> getValuesByPattern(String pattern)
    {
    	int clusterCount = getClusterCount();
    	Map<String, String> result = new HashMap<String, String>();
    	boolean isCompressed = RedisUtil.isCompressionEnabled();
		for(int i=0;i<clusterCount;i++)
		{
			// putAll lets a later cluster's value replace an earlier one under the same key. The
			// compression flag is read once before the loop and passed to every pool.
			result.putAll(RedisAPI.getValuesByPattern(getConnectionByOffset(i),pattern,isCompressed));			
		}
		return result;
    }
    
    
  //Deletes the keys matching the pattern for the given build version on every cache cluster
	public static long deleteBuildChange(String pattern,String buildVersion)
	{
		int clusterCount = getClusterCount();
		long total = 0L;
		for(int i=0;i<clusterCount;i++)
		{
			total+=RedisUtil.deleteByPatternForBuildVersion(getConnectionByOffset(i),pattern,buildVersion);
		}
		return total;
	}
	
	/**
	 * Builds an HTML fragment with one bold pool name, its memory output and a line break for each
	 * cluster.
	 */
	public static String getMemInfo() throws Exception
    {
    	int clusterCount = getClusterCount();
		StringBuilder strBuf = new StringBuilder();
		for(int i=0;i<clusterCount;i++)
		{
			RedisNameSpace connection = getConnectionByOffset(i);
			String poolName = connection.getPoolName();
			String output = RedisUtil.getMemInfo(getConnectionByOffset(i));
			strBuf.append("<b>").append(poolName).append(" : </b>").append(output).append("<br>");
		}
		return strBuf.toString();
    }
}
