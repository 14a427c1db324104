/*
 * Stores, reads and removes app-server cache entries in a database table through named statements
 * from SQLQueryAPI, and reads the global settings that control that cache. A write runs in one new
 * transaction that first deletes the key's existing row (or one key+id row) and then inserts the
 * value under a fresh CACHE_ID sequence value and the current time as MODTIME. Reads either pull
 * every recent key/value pair into a map or fetch one value by key, or by key and id, where -1
 * stands for "any id". Removal works by key, by key and id, by age, or by truncating the table.
 * Errors are logged and not rethrown, so callers see an empty map, null or nothing at all instead
 * of an exception.
 */
package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.util.OnPremiseUtil;

import java.sql.ResultSet;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openjdk.jol.info.GraphLayout;

public class AppServerCacheUtil {
   private static final Logger LOGGER = Logger.getLogger(AppServerCacheUtil.class.getName());
   
	/**
	 * True only on an on-premise build whose "appserver.datacache.backup.in.db" setting parses as
	 * true; the setting defaults to "false".
	 */
	public static boolean isCachePersistent() {
		return ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGlobalSettings.get("appserver.datacache.backup.in.db", "false"));
	}
	 
	/**
	 * Returns a count of days, defaulting to 1; a non-numeric setting makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	public static int getCacheLoadTimeLimit(){
		return Integer.parseInt(ZDBGlobalSettings.get("appserver.cache.load.time.limit","1"));
	}
	 
	/**
	 * Only cache mode 1 counts as enabled; every other mode value returns false.
	 */
	public static boolean isAppServerCacheEnabled() {
	  int cacheMode = ZDBContentCacheAPI.getCacheMode();
	  if (cacheMode == 1) {
	      return true;
	  }
	  return false;
    }

    /**
     * timeLimit is an age in milliseconds, not a timestamp, and must be non-null because it is
     * unboxed before the try block; the method does nothing on SAS builds.
     */
    public static void removeOlderEntriesFromCache(Long timeLimit){
        if(ZDBUtil.IS_SAS_BUILD) {
            return;
        }
        // Turns the age into a cutoff timestamp, e.g. an age of 3,600,000 at now = 10,000,000
        // gives MODTIME 6,400,000, which the delete statement compares against.
        timeLimit = System.currentTimeMillis() - timeLimit;
        try{
            final String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerCacheByModtime", new Object[][]{{"MODTIME",timeLimit}});
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while removing older entries from cache ");
        }
    }

    /**
     * Returns key to value pairs for rows newer than the load limit; on failure the error is
     * logged and whatever the map holds is returned.
     */
    public static HashMap<String,String> getDataCacheFromDB() {
            HashMap<String,String> resultMap = new HashMap<>();
            try {
                // The limit in days becomes milliseconds, e.g. 2 days gives 2*24*3,600,000 =
                // 172,800,000 ms, subtracted from now to get the oldest MODTIME loaded.
                final Long timeLimit = System.currentTimeMillis() - (getCacheLoadTimeLimit()*24*(60*60*1000L));
                final String sql = SQLQueryAPI.getSQLString("LoadAppServerCacheInMemory", new Object[][]{{"MODTIME",timeLimit}});
                // Column 1 of each row becomes the map key and column 2 its value.
                SQLQueryAPI.getAsHashmap(sql, resultMap, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Error while loading cache into JVM");
            }
        return resultMap;
    }

    /**
     * Replaces the value for key inside one new transaction and returns nothing; a failure is only
     * logged, so the caller cannot tell whether the write happened.
     */
    public static void putDataCacheIntoDB(final String key, final String value) {
        try {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // The new CACHE_ID is taken inside the transaction callback, before the delete
                    // and the insert run.
                    final long cid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_DATACACHE.CACHE_ID");
                    final long startTime = System.currentTimeMillis();
                    // Deleting by key before inserting means this path does not leave two rows for
                    // the same key.
                    String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerDataCache", new Object[][]{{"KEY", key}});
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter());
                    sql = SQLQueryAPI.getSQLString("InsertIntoAppServerDataCache", new Object[][]{{"KEY", key}, {"VALUE", value}, {"MODTIME", startTime}, {"CACHE_ID", cid}});
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                    return true;
                }
            }, null);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while storing cache :: "+e.getMessage());
        }
    }

    /**
     * Empties the whole data-cache table in its own transaction; failures are only logged.
     */
    public static void truncateDataCache(){
        try{
            final String sql = SQLQueryAPI.getSQLString("TruncateAppServerDataCache");
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while cleaning up ParamMap ");
        }
    }

    /**
     * get all the cache keys available from the DB and return the mapping
     * @return
     */
    public static HashMap<String, Object[]> getKeysFromDB()
    {
        // Stays empty if the query fails, because the exception is logged and the map is still
        // returned.
        HashMap<String, Object[]> resultMap = new HashMap<>();
        try {
            // The statement's column order must match what getKeys reads: key first, then three
            // value columns.
            String sql = SQLQueryAPI.getSQLString("LoadAppServerKeysInMemory");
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
        // The anonymous handler writes into the caller's resultMap as it walks the result set, so
        // the map is the only output.
        com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler handler = new com.zoho.bi.serverframework.db.query.SQLQueryAPI.ResultSetHandler() {
            int columnKey = 1;
            // Holds the 1-based column indexes copied into each row's value array.
            List<Integer> rowList = new ArrayList<>();

            @Override
            public Object handleResult(ResultSet rs, Object callBackData) throws Exception
            {
                // Columns 2, 3 and 4 are read, so each value array has length 3 with column 2 at
                // index 0.
                rowList.add(2);
                rowList.add(3);
                rowList.add(4);
                while (rs.next()) {
                    Object[] rowData = new Object[rowList.size()];
                    for (int i = 0; i < rowList.size(); i++) {
                        rowData[i] = rs.getObject(rowList.get(i));
                    }
                    // A key that appears in more than one row keeps the array from the last row
                    // read.
                    resultMap.put(rs.getString(columnKey), rowData);
                }
                // The return value is unused here; the rows are delivered through resultMap.
                return null;
            }
        };
        // executeQuery runs the query and passes its ResultSet to the handler above.
        com.zoho.bi.serverframework.db.query.SQLQueryAPI.executeQuery(sql, handler, null, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    /**
     * get Cache content from the Db based on the Cache Key
     * @param key cache key
     * @return content from the cache storage
     */
    public static String getDataCacheFromDB(String key) 
    {
        // -1 means no cache id, so the lookup matches by key alone.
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
        // Passes null request and object id, which are only used for the timing log line.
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
        // Stays null if the query throws, so null means either no value or a failed read.
        String result = null;
        try {
            String sql;
            // The -1 sentinel selects the key-only statement; any other id also restricts the
            // match to that CACHE_ID.
            if(cacheId == -1L) {
                sql = SQLQueryAPI.getSQLString("GetDataCacheFromAppServerCacheByKey", new Object[][] { { "KEY", key } });
            } else {
                sql = SQLQueryAPI.getSQLString("GetDataCacheFromAppServerCacheByKeyAndId", new Object[][] { { "KEY", key }, { "CACHE_ID", cacheId } });
            }
            long startTime = System.currentTimeMillis();
            RptSQLAdapter adapter = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
            // isDataQuery is set on the adapter only when the connection API reports a free
            // connection; otherwise the adapter keeps its default.
            if (APIFactoryProvider.getZRPgConnectionAPI().isThereFreeConnection()) {
                adapter.isDataQuery = true;
            }
            // Returns the first column of the first row, cast to String.
            result = (String) SQLQueryAPI.getFirstValue(sql, adapter);
            long timeTaken = (System.currentTimeMillis() - startTime);
            // Logs the elapsed milliseconds together with the request, adapter, statement and
            // object id; req and objId may be null.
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
        // -1 makes the removal match on key alone.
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
            // The key+id delete runs in its own new transaction, while the key-only delete uses
            // plain executeUpdate; that plain form is the one putDataCacheIntoDB(key, value,
            // oldCid) calls from inside its transaction callback.
            if(cacheId != -1L)
            {
                String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerDataCacheByKeyAndID", new Object[][] { { "KEY", key }, { "CACHE_ID", cacheId } });
                SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(), new NewTxnAndSqlLogBinDets(false));  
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
     * (it will delete older entry of the same key+cacheId, if an older cacheId is given)
     * @param key    key
     * @param value  content
     * @param oldCid older cacheID
     * @return
     */
    public static Object[] putDataCacheIntoDB(String key, String value, long oldCid)
    {
        // startTime is both the stored MODTIME and the second element of the returned array.
        try {
            long startTime = System.currentTimeMillis();
            // The new CACHE_ID is taken before the transaction starts, so it is known for the
            // return value.
            long cid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_DATACACHE.CACHE_ID");// seq
            // The delete and the insert run in the same new transaction callback, in that order.
            ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
                // With an older id only that key+id row is deleted; with -1 every row for the key
                // is removed first.
                if (oldCid != -1L) {
                    String delSql = SQLQueryAPI.getSQLString("DeleteFromAppServerDataCacheByKeyAndID", new Object[][] { { "KEY", key }, { "CACHE_ID", oldCid } });
                    SQLQueryAPI.executeUpdate(delSql, new RptSQLAdapter()); // pass cache id
                } else {
                    removeDataCacheFromDB(key);
                }
                String sql = SQLQueryAPI.getSQLString("InsertIntoAppServerDataCache", new Object[][] { { "KEY", key }, { "VALUE", value }, { "MODTIME", startTime }, { "CACHE_ID", cid } });
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }, null);
            // JOL's GraphLayout measures the retained size in bytes of the value String's object
            // graph in this JVM.
            long objSize = GraphLayout.parseInstance(value).totalSize();
            // Returns {cacheId, modTime, sizeInBytes} as boxed longs.
            return new Object[] { cid, startTime, objSize };
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while storing cache :: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
            // Callers must handle null, which signals that the id, the transaction or the size
            // measurement failed.
            return null;
        }
    }
}
