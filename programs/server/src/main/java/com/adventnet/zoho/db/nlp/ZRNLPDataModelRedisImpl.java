/*
 * Stores and reads an NLP data model in Redis as one hash per database, with each value a
 * base64-encoded serialized object. The hash key is "RAZ_DM" followed by the database ID; for
 * example, ID 42 gives "RAZ_DM42". Inside that hash, field "DM" holds the database model and each
 * cluster's ID string holds that cluster. Generated query suggestions sit in "GQ…" fields, keyed
 * either by the owner/admin marker or by the current user's ZUID. Every store resets the expiry of
 * the whole hash, and drop deletes the hash with everything in it, queries included.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.nlp.raz.DataModelStorageInterface;
import com.zoho.nlp.raz.datamodel.meta.NLPCluster;
import com.zoho.nlp.raz.datamodel.meta.NLPDataBase;
import com.zoho.nlp.raz.datamodel.meta.SuggestedQueryWrapper;
import com.zoho.nlp.raz.util.RAZUtil;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.raz.NLPTracer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZRNLPDataModelRedisImpl
		implements DataModelStorageInterface {
	
	/**
	 * These pieces form both the hash key and the field names, so changing one leaves entries
	 * written under the old names unreachable.
	 */
	private static final String NLP_REDIS_KEY = "RAZ";
	private static final String DATAMODEL_KEY = "DM";
	private static final String GENERATED_QUERIES = "GQ";
	private static final String OWNERORADMIN_KEY = "OWNER_OR_ADMIN";
	/**
	 * The expiry applies to the whole hash, not to one field, so all entries of a database expire
	 * together.
	 */
	private static final int NLP_DATAMODEL_TIMEOUT = 60 * 60 * 8; // 8 Hours
	/**
	 * Messages go to the logger named after RAZUtil, not after this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(RAZUtil.class.getName());
	
	public NLPDataBase getNLPDataBase(Long dbID,
			HttpServletRequest request) {
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.getNLPDataBase", new StringTrace(""), true);
		Long time = System.currentTimeMillis();
		
		// A missing hash or missing "DM" field leads to a null return, not an exception.
		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		String member = DATAMODEL_KEY;
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.fetchFromRedis", new StringTrace(""), true);
		// The ID is passed along with the key to each RedisCacheAPI call.
		String serializedDB = RedisCacheAPI.hget(dbID, key, member);
		Long fetchTime = System.currentTimeMillis();		
		
		NLPDataBase nlpDataBase = null;
		if(serializedDB != null){
			nlpDataBase = (NLPDataBase) ZDBGeneralUtil.base64StringToObject(serializedDB);
		}
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.fetchFromRedis", new StringTrace(""), time, fetchTime,TimeNotation.MILLI_SECOND, true);
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.getNLPDataBase", new StringTrace(""), time, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);
		
		return nlpDataBase;
	}

	public NLPCluster getNLPCluster(Long dbID, Long clusterID,
			HttpServletRequest request) {
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.getNLPCluster", new StringTrace(""), true);
		Long time = System.currentTimeMillis();
		
		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		// The cluster's field name is its ID as a plain string, the same one storeNLPCluster
		// writes.
		String member = clusterID.toString();
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.fetchFromRedis", new StringTrace(""), true);
		String serializedCluster = RedisCacheAPI.hget(dbID, key, member);
		Long fetchTime = System.currentTimeMillis();
		
		NLPCluster nlpCluster = null;
		if(serializedCluster != null){
			nlpCluster = (NLPCluster) ZDBGeneralUtil.base64StringToObject(serializedCluster);
		}
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.fetchFromRedis", new StringTrace(""), time, fetchTime,TimeNotation.MILLI_SECOND, true);
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.getNLPCluster", new StringTrace(""), time, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);
		
		return nlpCluster;
		
	}

	/**
	 * Deleting the hash removes the database model, every cluster and all generated queries for
	 * that database at once.
	 */
	public void drop(Long dbID, HttpServletRequest request) {

		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		RedisCacheAPI.del(dbID, key);
	}

	public void dropAll() {
		// dropAll() is not implemented
	}

	public void storeNLPDataBase(Long dbID, HttpServletRequest request,
			NLPDataBase nlpDataBase) {

		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.SerializeDataBase", new StringTrace(""), true);
		Long startTime = System.currentTimeMillis();
		String serializedDB = ZDBGeneralUtil.objectToBase64String(nlpDataBase);
		Long serializeTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.SerializeDataBase", new StringTrace(""), startTime, serializeTime, TimeNotation.MILLI_SECOND, true);
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.StoreDBInRedis", new StringTrace(""), true);
		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		String member = DATAMODEL_KEY;
		
		RedisCacheAPI.hset(dbID, key, member, serializedDB);
		// The expiry is reset on every store, so writing the model or a cluster also extends the
		// lifetime of the fields already in the hash.
		RedisCacheAPI.expire(dbID, key, NLP_DATAMODEL_TIMEOUT);
		
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.StoreDBInRedis", new StringTrace(""), serializeTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);
	}

	public void storeNLPCluster(Long dbID, HttpServletRequest request,
			NLPCluster nlpCluster) {

		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.SerializeCluster", new StringTrace(""), true);
		Long startTime = System.currentTimeMillis();
		String serializedCluster = ZDBGeneralUtil.objectToBase64String(nlpCluster);
		Long serializeTime = System.currentTimeMillis();
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.SerializeCluster", new StringTrace(""), startTime, serializeTime, TimeNotation.MILLI_SECOND, true);
		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.StoreClusterInRedis", new StringTrace(""), true);
		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		// The field comes from the cluster object itself, so getNLPCluster must be called with
		// that same ID to find it.
		String member = nlpCluster.getClusterID().toString();
		
		RedisCacheAPI.hset(dbID, key, member, serializedCluster);
		RedisCacheAPI.expire(dbID, key, NLP_DATAMODEL_TIMEOUT);
		
		NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.StoreClusterInRedis", new StringTrace(""), serializeTime, System.currentTimeMillis(), TimeNotation.MILLI_SECOND, true);
		
	}

	/**
	 * Checks only the "DM" field; cached clusters do not count.
	 */
	public Boolean containsNLPDataBase(Long dbID,
			HttpServletRequest request) {
		
		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		String member = DATAMODEL_KEY;
		return RedisCacheAPI.hexists(dbID, key, member);
	}
	
	public SuggestedQueryWrapper getGeneratedQueries(Long dbID,HttpServletRequest request, Boolean isAllViewAccessible) {
		
		Long startTime = System.currentTimeMillis();		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace(""), true);
		try{
			String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
			String member = GENERATED_QUERIES;
			
			// A null flag is treated as false, so the lookup falls back to the current user's
			// field. For example, the field is "GQ_OWNER_OR_ADMIN" for owners and admins, or "GQ_"
			// followed by the user's ZUID for others.
			if(isAllViewAccessible != null && isAllViewAccessible){
				member = member + "_" + OWNERORADMIN_KEY;
			} else {
				member = member + "_" + RAZUtil.getUserZUID();
			}
			
			String serializedQueries = RedisCacheAPI.hget(dbID, key, member);
			SuggestedQueryWrapper generatedQueries = null;
			if(serializedQueries != null){
				generatedQueries = (SuggestedQueryWrapper) ZDBGeneralUtil.base64StringToObject(serializedQueries);
			}
			
			Long endTime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, true);
			
			return generatedQueries;
			
		} catch(Exception e) {
			NLPTracer.exceptionEndMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace("Exception while fetching generated queries from redis"));
			return null;
		}
	}
	
	public SuggestedQueryWrapper getGeneratedQueries(Long dbID,Long clusterID,HttpServletRequest request, Boolean isAllViewAccessible) {
		
		Long startTime = System.currentTimeMillis();		
		NLPTracer.startMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace(""), true);
		try{
			String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
			// The cluster ID is appended right after "GQ", with no separator: cluster 7 gives
			// "GQ7_OWNER_OR_ADMIN".
			String member = GENERATED_QUERIES + clusterID.toString();
			
			if(isAllViewAccessible != null && isAllViewAccessible){
				member = member + "_" + OWNERORADMIN_KEY;
			} else {
				member = member + "_" + RAZUtil.getUserZUID();
			}
			
			String serializedQueries = RedisCacheAPI.hget(dbID, key, member);
			SuggestedQueryWrapper generatedQueries = null;
			if(serializedQueries != null){
				generatedQueries = (SuggestedQueryWrapper) ZDBGeneralUtil.base64StringToObject(serializedQueries);
			}
			
			Long endTime = System.currentTimeMillis();
			NLPTracer.endMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace(""), startTime, endTime, TimeNotation.MILLI_SECOND, true);
			
			return generatedQueries;
			
		} catch(Exception e) {
			NLPTracer.exceptionEndMethodAction("ZRNLPDataModelRedisImpl.fetchGeneratedQueries", new StringTrace("Exception while fetching generated queries from redis"));
			return null;
		}
	}

	/**
	 * Returns true only when the queries were written. It returns false when the database model is
	 * not cached or when any step throws.
	 */
	public Boolean storeGeneratedQueries(Long dbID,HttpServletRequest request,
			SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible) {

		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		String member = GENERATED_QUERIES;
		
		if(isAllViewAccessible != null && isAllViewAccessible){
			member = member + "_" + OWNERORADMIN_KEY;
		} else {
			member = member + "_" + RAZUtil.getUserZUID();
		}
		
		try{
			
			// Queries are written only while the model is cached, so they are never kept under a
			// hash whose model has expired or been dropped. The check and the write are separate
			// Redis calls.
			if (!RedisCacheAPI.hexists(dbID, key, DATAMODEL_KEY)) {
				return false; 
			}
			
			String serializedQueries = ZDBGeneralUtil.objectToBase64String(generatedQueries);
			RedisCacheAPI.hset(dbID, key, member, serializedQueries);
			RedisCacheAPI.expire(dbID, key, NLP_DATAMODEL_TIMEOUT);
			
		}catch(Exception e){
			
			// Only the exception's cause goes into the log message, not the exception itself.
			LOGGER.log(Level.SEVERE, "Exception while storing generated queries in redis. " + e.getCause());
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Works like the database-level store, but is keyed by cluster.
	 */
	public Boolean storeGeneratedQueries(Long dbID,Long clusterID,HttpServletRequest request,
			SuggestedQueryWrapper generatedQueries, Boolean isAllViewAccessible) {

		String key = NLP_REDIS_KEY + "_" + DATAMODEL_KEY + dbID;
		String clusterIDStr = clusterID.toString();
		String member = GENERATED_QUERIES + clusterIDStr;
		
		if(isAllViewAccessible != null && isAllViewAccessible){
			member = member + "_" + OWNERORADMIN_KEY;
		} else {
			member = member + "_" + RAZUtil.getUserZUID();
		}
		
		try{
			
			// Here the existence check is on the cluster's own field rather than on "DM", so the
			// queries require that cluster to be cached.
			if (!RedisCacheAPI.hexists(dbID, key, clusterIDStr)) {
				return false; 
			}
			
			String serializedQueries = ZDBGeneralUtil.objectToBase64String(generatedQueries);
			RedisCacheAPI.hset(dbID, key, member, serializedQueries);
			RedisCacheAPI.expire(dbID, key, NLP_DATAMODEL_TIMEOUT);
			
		}catch(Exception e){
			
			LOGGER.log(Level.SEVERE, "Exception while storing generated queries in redis. " + e.getCause());
			return false;
		}
		
		return true;
	}
}
