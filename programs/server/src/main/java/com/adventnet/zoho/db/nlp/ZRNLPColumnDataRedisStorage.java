/*
 * Caches one ColumnDataHolder per database, or per database and cluster, in Redis as a Base64
 * string of the serialized object under a key made of the "ENUM" prefix plus a target key. The
 * interface methods only build the target key (the plain database ID, or
 * ColumnDataUtil.getDBClusterKey) and delegate to the two String-keyed methods below, which do the
 * actual write with an expiry and the read with deserialization. None of the methods uses the
 * HttpServletRequest argument. Each write and read phase is bracketed by matching NLPTracer start
 * and end calls under the same action name.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.nlp.raz.datamodel.data.ColumnDataHolder;
import com.zoho.nlp.raz.datamodel.data.ColumnDataStorageInterface;
import com.zoho.nlp.raz.datamodel.data.ColumnDataUtil;
import com.zoho.nlp.trace.StringTrace;
import com.zoho.nlp.trace.dataholder.TimeNotation;
import com.zoho.nlp.trace.raz.NLPTracer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZRNLPColumnDataRedisStorage implements ColumnDataStorageInterface{
	private static final String ENUMDATA_KEY = "ENUM";
	/**
	 * Default expiry for cached entries is 60*60*8 = 28800 seconds; the "redis.nlp.enum.timeout"
	 * setting overrides it at write time.
	 */
	private static final int NLP_ENUMDATA_TIMEOUT = 60*60*8; // 8 hours in seconds
	public static final Logger LOGGER = Logger.getLogger(ZRNLPColumnDataRedisStorage.class.getName());
	public ZRNLPColumnDataRedisStorage() {
		
	}

	@Override
	public ColumnDataHolder getColumnDataHolder(Long dbID, HttpServletRequest request) {
		String targetKey = dbID.toString();
		return getColumnDataHolder(dbID,targetKey);
	}

	@Override
	public ColumnDataHolder getColumnDataHolder(Long dbID, Long clusterID, HttpServletRequest request) {
		String targetKey = ColumnDataUtil.getDBClusterKey(dbID, clusterID);
		return getColumnDataHolder(dbID,targetKey);
	}

	@Override
	public void drop(Long dbID, HttpServletRequest request) {
		
		// Only the database-level key "ENUM"+dbID is deleted, so entries stored under a cluster
		// key stay in Redis until they expire.
		RedisCacheAPI.del( dbID, ENUMDATA_KEY+dbID );
	}

	@Override
	public Boolean containsEnumData(Long dbID, HttpServletRequest request) {
		// Checks the database-level key only; a holder stored with a cluster ID is not seen here.
		String key = ENUMDATA_KEY+dbID;
		return RedisCacheAPI.exist( dbID,key );
	}

	@Override
	public void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID, HttpServletRequest request) {
		String targetKey = dbID.toString();
		setColumnDataHolder( dbID, targetKey, columnDataHolder );
	}

	@Override
	public void setColumnDataHolder(ColumnDataHolder columnDataHolder, Long dbID, Long clusterID,
			HttpServletRequest request) {
		String targetKey = ColumnDataUtil.getDBClusterKey(dbID, clusterID);
		setColumnDataHolder( dbID,targetKey, columnDataHolder );
	}
	/**
	 * The dbID is passed to RedisCacheAPI separately from the key, while the key itself comes from
	 * targetKey, so cluster-scoped and database-scoped entries differ only by that key.
	 */
	public void setColumnDataHolder(Long dbID, String targetKey, ColumnDataHolder columnDataHolder)
	{
		NLPTracer.startMethodAction("ColumnDataRedisStorage.SerializeDataBase",new StringTrace(""),true);
		Long startTime = System.currentTimeMillis();
		String serializedDB = ZDBGeneralUtil.objectToBase64String(columnDataHolder) ;
		Long serializeTime = System.currentTimeMillis();
		// The serialize span ends at serializeTime, which then serves as the start time of the
		// store span.
		NLPTracer.endMethodAction("ColumnDataRedisStorage.SerializeDataBase",new StringTrace(""),startTime,serializeTime,TimeNotation.MILLI_SECOND,true);
		NLPTracer.startMethodAction("ColumnDataRedisStorage.StoreDBInRedis",new StringTrace(""),true);
		String key = ENUMDATA_KEY+targetKey;
		// The setting is read as a string with "28800" as the default and parsed here, so a
		// non-numeric configured value throws NumberFormatException and nothing is stored.
		RedisCacheAPI.setExpire( dbID,key, serializedDB ,Integer.parseInt(ZDBGlobalSettings.get("redis.nlp.enum.timeout", NLP_ENUMDATA_TIMEOUT+""))); //No I18N
		NLPTracer.endMethodAction("ColumnDataRedisStorage.StoreDBInRedis",new StringTrace(""),serializeTime,System.currentTimeMillis(),TimeNotation.MILLI_SECOND,true);
	}

	public ColumnDataHolder getColumnDataHolder(Long dbID, String targetKey) {
		NLPTracer.startMethodAction("ColumnDataRedisStorage.getColumnDataHolder",new StringTrace(""),true); 
		Long time = System.currentTimeMillis();
		String key = ENUMDATA_KEY+targetKey;
		NLPTracer.startMethodAction("ColumnDataRedisStorage.fetchFromRedis",new StringTrace(""),true); 
		String serializedDB = RedisCacheAPI.get( dbID,key );
		Long fetchTime = System.currentTimeMillis();
		ColumnDataHolder columnDataHolder = null;
		// A missing key gives null, and a failed deserialization is logged and also returns null,
		// so callers cannot tell the two cases apart.
		if(serializedDB != null)
		{		
			try{
				columnDataHolder = (ColumnDataHolder) ZDBGeneralUtil.base64StringToObject(serializedDB);
			}
			catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception occured while deserializing the columndataholder", e);
			}
		}		
		// This span covers only the Redis fetch (time to fetchTime), while the outer span below
		// also includes deserialization.
		NLPTracer.endMethodAction("ColumnDataRedisStorage.fetchFromRedis",new StringTrace(""),time,fetchTime,TimeNotation.MILLI_SECOND,true);
		NLPTracer.endMethodAction("ColumnDataRedisStorage.getColumnDataHolder",new StringTrace(""),time,System.currentTimeMillis(),TimeNotation.MILLI_SECOND,true); 
		return columnDataHolder;
	}
}
