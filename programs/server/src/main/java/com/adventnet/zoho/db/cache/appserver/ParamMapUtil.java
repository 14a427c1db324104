package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.CacheGenerationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pregeneration parameters per cache key are stored in a DB table. When enabled, an in-memory copy
 * is also kept, grouped by parent id.
 */
public class ParamMapUtil
{
    private static final Logger LOGGER = Logger.getLogger(ParamMapUtil.class.getName());
    /**
     * map between parent id and its corresponding param map
     */
    private static final Map<Long, Map<String, Params>> PARAM_MAP = new ConcurrentHashMap<>();

    /**
     * method to add the new param map to the map which is required for cache-regeneration
     * @param cacheKey
     * @param paramMap
     * @param objectID
     * @param modTime
     * @param parentID
     */
    public static void addToList(String cacheKey, String paramMap, Long objectID, Long modTime, Long parentID)
    {
        Map<String, Params> parentParamMap = PARAM_MAP.computeIfAbsent(parentID, id -> new ConcurrentHashMap<>());
        Params existingParams = parentParamMap.get(cacheKey);
        if (existingParams == null) {
            existingParams = new Params(cacheKey, paramMap, modTime, objectID);
            parentParamMap.put(cacheKey, existingParams);
        } else {
            // An existing key keeps its original object id; only the param and mod time are
            // replaced.
            existingParams.updateParamAndModTime(paramMap, modTime);
        }
    }

    /**
     * remove the older entries based on the time limit and time limit is defined by product in configuration file
     */
    public static void clearOldEntries()
    {
        int limit = getParamMapLoadTimeLimit();
        // The limit is in days. The default of 1 gives a cut-off of now minus 86400000 ms. The
        // 3600000L literal makes this long arithmetic, so large limits do not overflow int.
        long expiryTime = System.currentTimeMillis() - (limit * 24 * 3600000L); // limit in days
        // A limit of 0 keeps everything, which matches loadParamMapIntoJVM loading all rows when
        // the limit is 0.
        if (isLoadParamMapIntoJVMEnabled() && limit != 0) {

            PARAM_MAP.forEach((objId, mapVal) -> {
                mapVal.forEach((key, params) -> {
                    if (params.modTime < expiryTime) {
                        // Removing during forEach is allowed on ConcurrentHashMap because its
                        // iteration is weakly consistent. Parent maps emptied here stay in
                        // PARAM_MAP.
                        mapVal.remove(key);
                    }
                });
            });
            // PARAM_MAP.size() counts parent ids, including ones whose maps are now empty.
            LOGGER.log(Level.INFO,"AppserverParamMap have {0} keys after removing older entries", PARAM_MAP.size());
        }
    }

    /**
     * clear the param map table and static object, which kept param-map till server restart
     */
    public static void clearParamMap()
    {
        // Memory is cleared first. If the truncate then fails, the error is only logged and the
        // table keeps its rows.
        PARAM_MAP.clear();
        truncateParamMap();
    }

    /**
     * delete the element form the JVM map based on iteration to the given key
     * @param cacheKey
     */
    public static void deleteElementByCacheKey(String cacheKey)
    {
        // The loop removes the key from every parent map that holds it, so a key stored under
        // several parents is removed from all of them.
        for(Map<String, Params> obj : PARAM_MAP.values()) {
            if(obj.get(cacheKey) != null) {
                obj.remove(cacheKey);
            }
        }
    }

    /**
     * collect the sorted params of the given comma separated parent ids as a key to param mapping
     * @param ids
     * @return
     */
    public static HashMap<String, String> getElementsByIDs(String ids)
    {
        // ids must be non-null, comma-separated numeric parent ids. A non-numeric entry throws
        // NumberFormatException out of this method.
        String[] listOfIds = ids.split(",");
        List<Params> listOfParamsObjects = new ArrayList<Params>();
        HashMap<String, String> listOfParams = new HashMap<>();
        for (String id : listOfIds) {
            Map<String, Params> map = PARAM_MAP.get(Long.parseLong(id));
            if (map != null) {
                listOfParamsObjects.addAll(map.values());
            }
        }
        // Sorting uses the natural order of Params. Because later puts overwrite earlier ones, a
        // key found under several parents gets the param of the entry that sorts last.
        Collections.sort(listOfParamsObjects);
        listOfParamsObjects.forEach(data -> {
            String previous = (listOfParams.put(data.getKey(), data.getParam()));
        });
        return listOfParams;
    }

    /**
     * checks should the map be loaded int he memory (JVM) based on the configuration given by the product
     * only in On-premise builds, default is disabled
     * @return
     */
    public static boolean isLoadParamMapIntoJVMEnabled()
    {
        // Both conditions must hold, so the property has no effect outside on-premise builds. It
        // defaults to "false".
        return ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("store.parammap.in.appserver", "false"));
    }

    /**
     * method to fetch the config, how many days we need to load the param map in JVM
     * @return
     */
    public static int getParamMapLoadTimeLimit()
    {
        // The value is a count of days, where 0 means no limit. A non-integer property value
        // throws NumberFormatException to the caller.
        return Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("appserver.parammap.load.time.limit", "1"));
    }

    /**
     * method to add the new param map entry for the corresponding updated row
     * @param parentId
     * @param objId
     * @param job
     * @param input
     */
    public static void addToRecentItems(Long parentId, Long objId, String job, String input)
    {
        if (!CacheGenerationUtil.canPregenForAppServer()) {
            LOGGER.log(Level.SEVERE, "Pregen for Appserver disabled!!");
            return; // Add to recent items will be disabled if pregen is not allowed for app server
        }
        try {
            // The same timestamp goes into the DB row and the in-memory entry, so both age out
            // under the same cut-off.
            Long startTime = System.currentTimeMillis();
            long pmid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_PARAMMAP.PARAM_ID");
            String sql = SQLQueryAPI.getSQLString("InsertIntoAppServerParamMap", new Object[][] { { "CACHE_KEY", job }, { "PARAM_VALUE", input }, { "OBJID", objId }, { "PARENTID", parentId }, { "MODTIME", startTime }, {
                "PARAM_ID", pmid } });
            SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false));

            // The in-memory copy is updated only after the insert succeeds. A failed insert leaves
            // memory unchanged.
            if (isLoadParamMapIntoJVMEnabled()) {
                addToList(job, input, objId, startTime, parentId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in storing parammap");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * method to delete the failed job entry from the DB map and JVM map (if enabled)
     * @param key
     */
    public static void deleteFailedJobs(String key)
    {
        try {
            String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerParamMapByKey", new Object[][] { { "KEY", key } });
            SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false));
            // As with inserts, memory changes only after the DB delete succeeds.
            if (isLoadParamMapIntoJVMEnabled()) {
                deleteElementByCacheKey(key);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing entry from ParamMap");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }

    }

    /**
     * delete all the data from the DB table ParamMap
     * kind of cleanup activity
     */
    public static void truncateParamMap()
    {
        try {
            String sql = SQLQueryAPI.getSQLString("TruncateAppServerParamMap");
            SQLQueryUtil.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false));
            LOGGER.log(Level.INFO, "Successfully deleted all records from AppServer_PARAMMAP Table");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while cleaning up ParamMap ");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * load the param map entries from the DB into JVM, limited to the configured time limit (0 loads all)
     */
    public static void loadParamMapIntoJVM()
    {
        if (!CacheGenerationUtil.canPregenForAppServer()) {
            LOGGER.log(Level.INFO, "pregen for app server disabled , Add to recent items will be disabled!");
            return; // Add to recent items will be disabled if pregen is not allowed for app server
        }
        if (!isLoadParamMapIntoJVMEnabled()) {
            LOGGER.log(Level.INFO, "Param map will be fecthed from DB");
            return;
        }
        try {
            int limit = getParamMapLoadTimeLimit();
            String sql;
            if (limit != 0) {
                // This uses the same day arithmetic as clearOldEntries, so loading and cleanup
                // share one window.
                long timeLimit = System.currentTimeMillis() - (limit * 24 * 3600000L);// limit in days
                sql = SQLQueryAPI.getSQLString("LoadParamMapInMemoryBYModTime", new Object[][] { { "MODTIME", timeLimit } });
            } else {
                sql = SQLQueryAPI.getSQLString("LoadAllParamMapInMemory");
            }
            ArrayList<Object[]> paramMapToBeLoaded = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            // Columns are read by position: key, param, object id, modtime, parent id. The query
            // must return them in that order with these types; a non-Long id column throws
            // ClassCastException and ends the load. Rows for a key already loaded update its param
            // and modtime.
            paramMapToBeLoaded.forEach(paramMapTableRow -> {
                String cacheKey = (String) paramMapTableRow[0];
                String paramMap = (String) paramMapTableRow[1];
                Long objectID = (Long) paramMapTableRow[2];
                Long modTime = (Long) paramMapTableRow[3];
                Long parentID = (Long) paramMapTableRow[4];
                addToList(cacheKey, paramMap, objectID, modTime, parentID);
            });
            LOGGER.log(Level.INFO, "Param map loaded in JVM");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while loading parammap");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
        }
    }

    /**
     * get the key to param mapping of the modified parent ids, from JVM or DB
     * @return
     */
    public static HashMap<String, String> getPregenParamList()
    {
        String ids = ZDBContentCacheAPI.getModifiedParentIds();
        // An empty id list means nothing to pregenerate. ids must not be null, since equals is
        // called on it.
        if (ids.equals("")) {
            return null;// no ids to be pregenerated
        }
        if (isLoadParamMapIntoJVMEnabled()) {
            return getElementsByIDs(ids);
        } else {
            try {
                HashMap<String, String> paramMap = new HashMap<>();
                String sql = SQLQueryAPI.getSQLString("AppServerGetIdsForPregen", new Object[][] { { "OIDS", ids } });
                // Column 1 becomes the key and column 2 the param value.
                SQLQueryAPI.getAsHashmap(sql, paramMap, 1, 2, false, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                if (!paramMap.isEmpty()) {
                    return paramMap;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in getting object ids for pregen queue");
                LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
            }
        }
        // null covers no matching rows and a failed query alike. The in-memory branch instead
        // returns a possibly empty map.
        return null; // no param map corresponding to object ids
    }

}
