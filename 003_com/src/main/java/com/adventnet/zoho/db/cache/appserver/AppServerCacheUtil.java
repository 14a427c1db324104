package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the app-server data cache table, kept in the database so entries can be reloaded
 * into memory.
 */
public class AppServerCacheUtil {
   private static final Logger LOGGER = Logger.getLogger(AppServerCacheUtil.class.getName());
   
	/**
	 * Both conditions must hold: on-premise build and the setting is true. A missing setting
	 * counts as false.
	 */
	public static boolean isCachePersistent() {
		return ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGlobalSettings.get("appserver.datacache.backup.in.db", "false"));
	}
	 
	/**
	 * Limit is in days. A non-numeric setting throws NumberFormatException.
	 */
	public static int getCacheLoadTimeLimit(){
		return Integer.parseInt(ZDBGlobalSettings.get("appserver.cache.load.time.limit","1"));
	}
	 
	public static boolean isAppServerCacheEnabled() {
	  int cacheMode = ZDBContentCacheAPI.getCacheMode();
	  // Only mode 1 enables the app-server cache; every other mode returns false.
	  if (cacheMode == 1) {
	      return true;
	  }
	  return false;
    }

    /**
     * timeLimit is an age in milliseconds, not a timestamp. A null value throws
     * NullPointerException before the try block. On SAS builds nothing is deleted.
     */
    public static void removeOlderEntriesFromCache(Long timeLimit){
        if(ZDBUtil.IS_SAS_BUILD) {
            return;
        }
        // Turns the age into a cutoff, e.g. 3,600,000 one hour ago; rows with older MODTIME are
        // removed.
        timeLimit = System.currentTimeMillis() - timeLimit;
        try{
            final String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerCacheByModtime", new Object[][]{{"MODTIME",timeLimit}});
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while removing older entries from cache ");
        }
    }

    /**
     * Never returns null. On any failure it returns whatever rows were read, possibly none.
     */
    public static HashMap<String,String> getDataCacheFromDB() {
            HashMap<String,String> resultMap = new HashMap<>();
            try {
                // Days to milliseconds: a limit of 1 gives 1*24*3,600,000 = 86,400,000, so only
                // the last day's rows load. The long factor keeps the product from overflowing
                // int.
                final Long timeLimit = System.currentTimeMillis() - (getCacheLoadTimeLimit()*24*(60*60*1000L));
                final String sql = SQLQueryAPI.getSQLString("LoadAppServerCacheInMemory", new Object[][]{{"MODTIME",timeLimit}});
                SQLQueryAPI.getAsHashmap(sql, resultMap, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Error while loading cache into JVM");
            }
        return resultMap;
    }

    /**
     * Failures are logged and never rethrown to the caller.
     */
    public static void putDataCacheIntoDB(final String key, final String value) {
        try {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    final long cid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_DATACACHE.CACHE_ID");
                    final long startTime = System.currentTimeMillis();
                    // Delete-then-insert in the same new transaction replaces any row for this
                    // key, so each key keeps a single row.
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

    public static void truncateDataCache(){
        try{
            final String sql = SQLQueryAPI.getSQLString("TruncateAppServerDataCache");
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while cleaning up ParamMap ");
        }
    }
}
