/*
 * Static helpers that run named SQL queries on the resource metadata adapter for the content cache
 * table. On write a value is compressed and then encrypted, and each step adds a prefix marker
 * only when that feature is on. On read, decryption is undone before decompression, and each step
 * checks its own marker, so rows written with either feature on or off still read back. Most
 * delete and update helpers run in a new transaction and log failures instead of throwing,
 * returning null, false or 0. getCache, getCacheByPattern and getCacheCount pass exceptions to the
 * caller.
 */
package com.adventnet.zoho.db.onpremise.server.cache.contentcache;

import com.adventnet.zoho.db.cache.util.ContentCacheUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBServerContentCacheUtil {

    private static final Logger LOGGER = Logger.getLogger(DBServerContentCacheUtil.class.getName());

    /**
     * Prefixed to compressed text so decompressAndGet can tell compressed values from plain ones.
     */
    public static final String CACHE_COMPRESSION_MARKER = "<@>$COMPRESSED<@>";

    public static void removeOlderEntriesFromCache(long currentTimeInMs) {
        try {
            // The expiry rule lives in the named query; this method only supplies the current
            // time.
            String sql = SQLQueryAPI.getSQLString("DeleteExpiredCache", new Object[][]{{"CURRENT_TIME", currentTimeInMs}});
            SQLQueryUtil.executeUpdateInNewTxn(sql, AdapterUtil.getResourceMetaDataAdapter(), new NewTxnAndSqlLogBinDets(false));
            LOGGER.log(Level.INFO,"older entries were removed successfully from DB Server.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing older entries from DB Server.", e);
        }
    }

    public static void truncateCacheTable(){
        try {
                String sql = SQLQueryAPI.getSQLString("TruncateContentCache");
                SQLQueryUtil.executeUpdateInNewTxn(sql, AdapterUtil.getResourceMetaDataAdapter(), new NewTxnAndSqlLogBinDets(false));
                LOGGER.log(Level.INFO,"Successfully deleted all records from DBServerContentCache Table");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while cleaning up DataCache", e);
        }
    }

    /**
     * On failure the map holds the rows read so far, or is empty, rather than an exception being
     * thrown.
     */
    public static HashMap<String, DBServerContentCacheDetails> getCacheDetails() {
        HashMap<String, DBServerContentCacheDetails> resultMap = new HashMap<>();
        try {
            String sql = SQLQueryAPI.getSQLString("LoadCacheDetailsInMemory");
            SQLQueryAPI.executeQuery(sql, (rs, callBackData) -> {
                while (rs.next()) {
                    DBServerContentCacheDetails cacheDet = new DBServerContentCacheDetails(rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5));
                    resultMap.put(rs.getString(1), cacheDet);
                }
                return null;
            }, null, AdapterUtil.getResourceMetaDataAdapter());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while loading CacheKeys into JVM", e);
        }
        return resultMap;
    }

    public static void streamCacheToConsumer(BiConsumer<String, String> consumer) {
        try {
            // The "*" pattern is converted the same way as caller patterns to select all keys;
            // rows go to the consumer one at a time instead of being collected.
            String sql = SQLQueryAPI.getSQLString("GetContentCacheByPattern", new Object[][]{{"KEY_PATTERN", ContentCacheUtil.replaceAndGetPattern("*")}});
            SQLQueryAPI.executeQuery(sql, (rs, callBackData) -> {
                while (rs.next()) {
                    String key = rs.getString(1);
                    // Undoes the write order: decrypt first, then decompress.
                    String value = decompressAndGet(decryptAndGet(rs.getString(2)));
                    consumer.accept(key, value);
                }
                return null;
            }, null, AdapterUtil.getResourceMetaDataAdapter());
        } catch (Exception e) {
            // An error partway through stops the stream; rows already passed to the consumer stay
            // delivered.
            LOGGER.log(Level.SEVERE,"Error while streaming cache result", e);
        }
    }

    public static String getCache(String key) throws Exception {
        return getCache(key, -1);
    }

    public static String getCache(String key, long cid) throws Exception {
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        String sql;
        // -1 means no id check, so any row for the key matches.
        if(cid != -1) {
            sql = SQLQueryAPI.getSQLString("GetContentCacheByKeyAndId", new Object[][]{{"KEY", key}, {"CACHE_ID", cid}});
        } else {
            sql = SQLQueryAPI.getSQLString("GetContentCacheByKey", new Object[][]{{"KEY", key}});
        }
        Object cachedRes = SQLQueryAPI.getFirstValue(sql, adapter);
        // Only the first value of the result is used; no row gives null.
        return cachedRes != null ? decompressAndGet(decryptAndGet(cachedRes.toString())) : null;
    }

    public static Map<String, String> getCacheByPattern(String pattern) throws Exception {

        String sql = SQLQueryAPI.getSQLString("GetContentCacheByPattern", new Object[][]{{"KEY_PATTERN", pattern}});
        HashMap<String, String> resultMap = new HashMap<>();
        SQLQueryAPI.executeQuery(sql, (rs, callBackData) -> {
            while (rs.next()) {
                String key = rs.getString(1);
                String value = decompressAndGet(decryptAndGet(rs.getString(2)));
                resultMap.put(key, value);
            }
            return null;
        }, null, AdapterUtil.getResourceMetaDataAdapter());
        // Returned read-only.
        return Collections.unmodifiableMap(resultMap);
    }

    public static void deleteCache(String key) {
        deleteCache(key, -1);
    }

    public static void deleteCache(String key, long cacheId) {
        try {
            String sql;
            // -1 means delete every row for the key regardless of id.
            if(cacheId != -1) {
                sql = SQLQueryAPI.getSQLString("DeleteContentCacheByKeyAndID", new Object[][]{{"KEY", key}, {"CACHE_ID", cacheId}});
            } else {
                sql = SQLQueryAPI.getSQLString("DeleteContentCacheByKey", new Object[][]{{"KEY", key}});
            }
            SQLQueryUtil.executeUpdateInNewTxn(sql, AdapterUtil.getResourceMetaDataAdapter(), new NewTxnAndSqlLogBinDets(false));
        } catch (Exception e) {
            // Failures are logged and swallowed, so asynchronous callers never see an exception.
            LOGGER.log(Level.SEVERE,"Error while removing cache from DB for key => {0}", key);
            LOGGER.log(Level.SEVERE,"", e);
        }

    }

    public static long deleteCacheByPattern(String pattern) {
        try {
            String sql = SQLQueryAPI.getSQLString("DeleteContentCacheByPattern", new Object[][]{{"KEY_PATTERN", pattern}});
            Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
            // The first element of the update result is read as the affected row count; any
            // failure returns 0.
            return ((Integer) SQLQueryUtil.executeUpdateInNewTxn(sql, adapter, new NewTxnAndSqlLogBinDets(false))[0]).longValue();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while removing cache from DB by pattern. Pattern => {0}", pattern);
            LOGGER.log(Level.SEVERE, "ERROR::", e);
        }
        return 0;
    }

    public static DBServerContentCacheDetails insertCacheIntoCacheTable(String key, JSONObject value) {
        try {
            // The last access time is set to the store time.
            long lastAccessedTime = System.currentTimeMillis();
            // GENTIME and KEEPALIVETIME must be present; if either is missing getLong throws, the
            // catch returns null, and nothing is written.
            long cacheGenTime = value.getLong("GENTIME");
            long cacheKeepAliveTime = value.getLong("KEEPALIVETIME");
            // The key is itself JSON; IS_TEMP is false when absent.
            boolean isTemp = (new JSONObject(key)).optBoolean("IS_TEMP");
            // The id is drawn before the transaction so the returned details carry the same id as
            // the inserted row.
            long cid = ZDBMetaDataUtil.getNextSeqGenValue("DBServerContentCache.CACHE_ID");
            // With both features on, the stored text is the encryption marker plus the encrypted
            // form of (compression marker plus compressed JSON).
            String finalCache = encryptAndGet(compressAndGet(value.toString()));
            TransactionUtil.invokeInNewTransaction((callBackData) -> {

                // Deleting by key before inserting keeps one row per key, and both statements run
                // in the same callback in a new transaction.
                String deleteSql = SQLQueryAPI.getSQLString("DeleteContentCacheByKey", new Object[][]{{"KEY", key}});
                SQLQueryAPI.executeUpdate(deleteSql, AdapterUtil.getResourceMetaDataAdapter());
                String sql = SQLQueryAPI.getSQLString("AddContentCache", new Object[][]{
                        {"CACHE_ID", cid}, {"KEY", key}, {"VALUE", finalCache},
                        {"CACHEGENTIME", cacheGenTime}, {"LASTACCESSTIME", lastAccessedTime},
                        {"IS_TEMP", isTemp}, {"KEEP_ALIVE_TIME", cacheKeepAliveTime}
                });
                SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
                return true;
            }, null);
            return new DBServerContentCacheDetails(cid, cacheGenTime, lastAccessedTime, cacheKeepAliveTime);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while storing cache", e);
            return null;
        }

    }

    public static boolean updateLastAccessTime(String key, long cid, long lastAccessedTime) {

        try {
            String sql = SQLQueryAPI.getSQLString("UpdateLastAccessTimeByCacheIdAndKey", new Object[][]{{"KEY", key}, {"LASTACCESSTIME", lastAccessedTime}, {"CACHE_ID", cid}});
            SQLQueryUtil.executeUpdateInNewTxn(sql, AdapterUtil.getResourceMetaDataAdapter(), new NewTxnAndSqlLogBinDets(false));
            // True means the statement ran without error, even if no row matched the key and id.
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error while updating LASTACCESSTIME", e);
        }
        return false;
    }

    public static long getCacheCount() throws Exception {
        String countQuery = SQLQueryAPI.getSQLString("GetCacheCount");
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        return (long) SQLQueryAPI.getFirstValue(countQuery, adapter);
    }

    private static String compressAndGet(String cache) {
        // Config is read on every call, so changing it affects only new writes; reads rely on the
        // marker.
        if(isCompressionEnabled()) {
            return CACHE_COMPRESSION_MARKER + APIFactoryProvider.getZRGeneralUtil().compress(cache);
        }
        return cache;
    }

    private static String decompressAndGet(String cache) {
        // Text without the marker is returned as it is.
        if(cache.startsWith(CACHE_COMPRESSION_MARKER)) {
            return APIFactoryProvider.getZRGeneralUtil().deCompress(cache.substring(CACHE_COMPRESSION_MARKER.length()));
        }
        return cache;
    }

    private static String encryptAndGet(String cache) throws EARException {
        if(isEncryptionEnabled()) {
            return "<@>$ENCRYPTED$<@>" + EARUtil.encrypt(cache);
        }
        return cache;
    }

    private static String decryptAndGet(String encryptedCache) throws EARException {
        // Text without the encryption prefix is treated as plain and returned unchanged.
        if(encryptedCache.startsWith("<@>$ENCRYPTED$<@>")) {
            return EARUtil.decrypt(encryptedCache.substring("<@>$ENCRYPTED$<@>".length()));
        }
        return encryptedCache;
    }

    public static boolean isCompressionEnabled() {
        // Compression is on unless configured false.
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("dbserver.contentcache.compression.enabled", "true"));
    }

    public static boolean isEncryptionEnabled() {
        // Encryption is on unless configured false.
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("dbserver.contentcache.encryption.enabled", "true"));
    }
}
