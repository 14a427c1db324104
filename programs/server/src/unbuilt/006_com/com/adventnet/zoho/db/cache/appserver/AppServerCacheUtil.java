package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.util.OnPremiseUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.nashorn.internal.ir.debug.ObjectSizeCalculator;

/**
 * Static helpers over the app server data cache table. Every method catches and logs its own
 * failures, so callers get null, an empty map or nothing instead of an exception.
 */
public class AppServerCacheUtil
{
    private static final Logger LOGGER = Logger.getLogger(AppServerCacheUtil.class.getName());

    /**
     * check if AppserverContectCache(DataCache) options are available in the ZDB Cache.
     * This is to enable control on Cache Storage to which the data will be stored
     * @return
     */
    public static boolean isAppServerCacheEnabled()
    {
        // Only cache mode 1 enables the DB-backed data cache; any other mode returns false.
        return ZDBContentCacheAPI.getCacheMode() == 1;
    }

    /**
     * util method to remove all the records from the DB Cache with modtime less than current time minus timeLimitInMs
     * kind of cleanup activity
     * @param timeLimitInMs
     */
    public static void removeOlderEntriesFromCache(Long timeLimitInMs)
    {
        // Rows with MODTIME below this cut-off are deleted. For example, a limit of 3600000 run at
        // time T removes rows last modified more than an hour before T. A null limit fails on
        // unboxing here, before the try, so that exception reaches the caller.
        long expiryTime = System.currentTimeMillis() - (timeLimitInMs);
        try {
            String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerCacheByModtime", new Object[][] { { "MODTIME", expiryTime } });
            SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false)); 
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing older entries from cache ");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * delete all data from the Db cache table
     * kind of cleanup activity
     */
    public static void truncateDataCache()
    {
        try {
            String sql = SQLQueryAPI.getSQLString("TruncateAppServerDataCache");
            SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false));
            LOGGER.log(Level.INFO, "Successfully deleted all records from AppServer_DataCache Table");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while cleaning up ParamMap ");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * get all the cache keys available from the DB and return the mapping
     * @return
     */
    public static HashMap<String, Object[]> getKeysFromDB()
    {
        HashMap<String, Object[]> resultMap = new HashMap<>();
        try {
            String sql = SQLQueryAPI.getSQLString("LoadAppServerKeysInMemory");
            // If the query fails partway, the returned map holds whatever rows were read before
            // the error.
            getKeys(resultMap, sql);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while loading CacheKeys into JVM");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
        return resultMap;
    }

    /**
     * fills resultMap with the first column as key and columns 2 to 4 as value
     * @param resultMap
     * @param sql
     * @throws Exception
     */
    private static void getKeys(HashMap<String, Object[]> resultMap, String sql) throws Exception
    {
        // Each row maps column 1 to the key, and columns 2, 3 and 4 to the value array in that
        // order.
        SQLQueryAPI.ResultSetHandler handler = new SQLQueryAPI.ResultSetHandler() {
            int columnKey = 1;
            List<Integer> rowList = new ArrayList<>();

            @Override
            public Object handleResult(ResultSet rs, Object callBackData) throws Exception
            {
                // rowList is filled inside handleResult, so each call appends 2, 3 and 4 again. A
                // second result set through the same handler would widen the value array to six
                // columns.
                rowList.add(2);
                rowList.add(3);
                rowList.add(4);
                while (rs.next()) {
                    Object[] rowData = new Object[rowList.size()];
                    for (int i = 0; i < rowList.size(); i++) {
                        rowData[i] = rs.getObject(rowList.get(i));
                    }
                    // For a repeated key, only the last row returned is kept.
                    resultMap.put(rs.getString(columnKey), rowData);
                }
                return null;
            }
        };
        SQLQueryAPI.executeQuery(sql, handler, null, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    /**
     * get Cache content from the Db based on the Cache Key
     * @param key cache key
     * @return content from the cache storage
     */
    public static String getDataCacheFromDB(String key) 
    {
        // -1 means "no cache id" and selects the key-only lookup.
        return getDataCacheFromDB(key, -1L);
    }
    
    /**
     * get Cache content from the Db based on the Cache Key and CacheId
     * @param key cache key
     * @param cacheId cacheId
     * @return content from the cache storage
     */
    public static String getDataCacheFromDB(String key, long cacheId)
    {
        return getDataCacheFromDB(key, cacheId, null, null);
    }

    /**
     *
     * @param key    cacheKey
     * @param cacheId
     * @param req
     * @param objId
     * @return
     */
    public static String getDataCacheFromDB(String key, long cacheId, ZDBRequest req, String objId)
    {
        String result = null;
        try {
            String sql;
            // -1 matches on key alone; any other value must match both KEY and CACHE_ID.
            if(cacheId == -1L) {
                sql = SQLQueryAPI.getSQLString("GetDataCacheFromAppServerCacheByKey", new Object[][] { { "KEY", key } });
            } else {
                sql = SQLQueryAPI.getSQLString("GetDataCacheFromAppServerCacheByKeyAndId", new Object[][] { { "KEY", key }, { "CACHE_ID", cacheId } });
            }
            long startTime = System.currentTimeMillis();
            RptSQLAdapter adapter = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            // The adapter is marked as a data query only when a free connection is reported;
            // otherwise its default setting is kept.
            if (APIFactoryProvider.getZRPgConnectionAPI().isThereFreeConnection()) {
                adapter.isDataQuery = true;
            }
            // result stays null both when no row matches and when anything throws, so callers
            // cannot tell a miss from an error.
            result = (String) SQLQueryAPI.getFirstValue(sql, adapter);
            // The measured time covers the adapter setup and the query, not building the SQL
            // string.
            long timeTaken = (System.currentTimeMillis() - startTime);
            OnPremiseUtil.printLog(LOGGER, req, adapter, sql, "Cache", "SELECT", objId, timeTaken);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting cache from DB for key => {0}", key);
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
        return result;
    }

    /**
     * remove particular Cache Content from DB based on the key
     * @param key CacheKey
     */
    public static void removeDataCacheFromDB(String key)
    {
        removeDataCacheFromDB(key, -1L);
    }

    /**
     * remove particular Cache Content from DB based on the key and cacheId
     * if cacheId==-1 , it will remove result based on the key only
     * @param key CacheKey
     * @param cacheId CacheId
     */
    public static void removeDataCacheFromDB(String key, long cacheId)
    {
        try {
            // Only the key-and-id delete goes through executeUpdateInNewTxn; the key-only delete
            // uses executeUpdate.
            if(cacheId != -1L)
            {
                String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerDataCacheByKeyAndID", new Object[][] { { "KEY", key }, { "CACHE_ID", cacheId } });
                SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(), new NewTxnAndSqlLogBinDets(false));  
            } else {
                String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerDataCacheByKey", new Object[][] { { "KEY", key } });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing cache from DB for key => {0}", key);
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * store content in the DB based on key and value
     * its having internal method to remove the older record for the same key and create the new row
     * @param key
     * @param value
     * @return
     */
    public static Object[] putDataCacheIntoDB(String key, String value)
    {
        return putDataCacheIntoDB(key, value, -1L);
    }

    /**
     * store content in the DB based on key and value
     * its having internal method to remove the older record for the same key and create the new row
     * (it will delete older entry of the same key+cacheId, if an older cacheId is given)
     * @param key    key
     * @param value  content
     * @param oldCid older cacheID
     * @return
     */
    public static Object[] putDataCacheIntoDB(String key, String value, long oldCid)
    {
        try {
            long startTime = System.currentTimeMillis();
            // The id is drawn before the transaction so it can be returned. If the transaction
            // fails, this sequence value goes unused.
            long cid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_DATACACHE.CACHE_ID");// seq
            // The delete of the old row and the insert of the new one are issued inside one
            // invokeInNewTransaction callback.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                // With an old id, only that key-and-id row is removed. With -1, every row for the
                // key is removed before the insert.
                if (oldCid != -1L) {
                    removeDataCacheFromDB(key, oldCid); // pass cache id
                } else {
                    removeDataCacheFromDB(key);
                }
                // MODTIME is startTime, taken before the sequence call; this is the value
                // removeOlderEntriesFromCache compares against.
                String sql = SQLQueryAPI.getSQLString("InsertIntoAppServerDataCache", new Object[][] { { "KEY", key }, { "VALUE", value }, { "MODTIME", startTime }, { "CACHE_ID", cid } });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }, null);
            // The size is a heap estimate of the value string, taken after the write. It is not
            // the stored column length.
            long objSize = ObjectSizeCalculator.getObjectSize(value);
            // The result is {new cache id, modtime, estimated size}. null means the store failed.
            return new Object[] { cid, startTime, objSize };
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while storing cache :: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
            return null;
        }
    }

}
