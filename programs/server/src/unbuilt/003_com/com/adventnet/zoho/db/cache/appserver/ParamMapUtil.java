/*
 * Tracks pregeneration parameters per cache key in a database table and, when enabled, in a
 * two-level in-memory map keyed by parent id and then cache key. addToRecentItems inserts a table
 * row and mirrors it into memory, and loadParamMapIntoJVM fills memory from recent rows.
 * getPregenParamList answers from memory or from the database for the parent ids reported as
 * modified, and deleteFailedJobs removes a key from both stores. The in-memory copy is used only
 * on on-premise builds with "store.parammap.in.appserver" set to true.
 */
package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.CacheGenerationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParamMapUtil {
    private static final Logger LOGGER = Logger.getLogger(ParamMapUtil.class.getName());
    /**
     * Both the outer map and each inner map are ConcurrentHashMaps, so they can be read and
     * updated from several threads.
     */
    private static Map<Long, Map<String,Params>> parammap     = new ConcurrentHashMap<>();

    public static void addToList(String cacheKey, String paramMap, Long objectID, Long modTime, Long parentID){
        // computeIfAbsent creates the parent's inner map only on first use.
        Map<String,Params> parentParmMap = parammap.computeIfAbsent(parentID, k -> new ConcurrentHashMap<>());
            Params params1 = parentParmMap.get(cacheKey);
            if(params1 == null){
                params1 = new Params(cacheKey,paramMap,modTime,objectID);
                parentParmMap.put(cacheKey, params1);
            } else {
                // An existing key keeps its Params object and only gets the new parameter string
                // and modification time.
                params1.updateParamAndModTime(paramMap, modTime);
            }
    }

    /**
     * Stops after the first parent map holding the key, so the same key under another parent is
     * left alone.
     */
    public static void deleteElementByCacheKey(String cachekey){
        for(Map<String , Params> obj : parammap.values()){
            if(obj.get(cachekey) != null){
                obj.remove(cachekey);
                break;
            }
        }
    }

    public static HashMap<String,String> getElementsByIDs(String ids){
        // ids must be comma-separated longs without spaces; any other token makes Long.parseLong
        // throw NumberFormatException.
        List<String> listOfIds = Arrays.asList(ids.split(","));
        List<Params> listOfParamsObjects = new ArrayList<>();
        HashMap<String,String> listOfParams = new HashMap<>();
        for(String id : listOfIds){
            Map<String, Params> map = parammap.get(Long.parseLong(id));
            if(map != null){
                listOfParamsObjects.addAll(map.values());
            }
        }
        // Sorting uses the natural order of Params; if one key appears under two parents, the
        // entry later in that order wins in the HashMap.
        Collections.sort(listOfParamsObjects);
        Iterator<Params> itr = listOfParamsObjects.iterator();
        while(itr.hasNext()){
                Params data = itr.next();
                listOfParams.put(data.getKey(),data.getParam());
        }
        return listOfParams;
    }

    public static boolean isLoadParamMapIntoJVMEnabled(){
        return ZDBUtil.IS_ONPREMISE_BUILD && Boolean.parseBoolean(ZDBGlobalSettings.get("store.parammap.in.appserver","false"));
    }

    /**
     * Returns days, defaulting to 1; a non-numeric setting throws NumberFormatException.
     */
    public static int getParamMapLoadTimeLimit(){
        return Integer.parseInt(ZDBGlobalSettings.get("appserver.parammap.load.time.limit", "1"));
    }

    public static void addToRecentItems(Long parentId, Long objId, String job, String input){

        // When pregeneration is not permitted nothing is stored, neither in the table nor in
        // memory.
        if(!CacheGenerationUtil.canPregenForAppServer()){
            LOGGER.log(Level.SEVERE,"Pregen for Appserver disabled!!");
            return;
        }
        try{
            Long startTime = System.currentTimeMillis();
            // PARAM_ID comes from its own sequence, separate from the data-cache CACHE_ID.
            final long pmid = ZDBMetaDataUtil.getNextSeqGenValue("APPSERVER_PARAMMAP.PARAM_ID");
            String sql = SQLQueryAPI.getSQLString("InsertIntoAppServerParamMap", new Object[][]{{"CACHE_KEY", job}, {"PARAM_VALUE", input}, {"OBJID", objId}, {"PARENTID", parentId}, {"MODTIME", startTime}, {"PARAM_ID",pmid}});
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
            // The memory copy is updated only after the insert succeeds, using the same startTime
            // as the row's MODTIME.
            if(isLoadParamMapIntoJVMEnabled()){
                addToList(job, input, objId, startTime,parentId);
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error in storing parammap", e);
        }
}

    public static void deleteFailedJobs(String key){
        try{
            String sql = SQLQueryAPI.getSQLString("DeleteFromAppServerParamMap", new Object[][]{{"KEY", key}});
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
            // Memory is cleaned only when the in-memory copy is in use; the loop then removes the
            // key from every parent map, not just the first one found.
            if(isLoadParamMapIntoJVMEnabled()){
                deleteElementByCacheKey(key);
                for(Map<String , Params> obj : parammap.values()){
                    obj.remove(key);
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while removing entry from ParamMap ");
        }
    }

    /**
     * Clears only the table; the in-memory map keeps its entries.
     */
    public static void truncateParamMap(){
        try{
            final String sql = SQLQueryAPI.getSQLString("TruncateAppServerParamMap");
            SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID),new NewTxnAndSqlLogBinDets(false));
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while cleaning up ParamMap ");
        }
    }


    public static void loadParamMapIntoJVM() {
        // Both checks must pass before loading; either one failing leaves memory untouched.
        if(!CacheGenerationUtil.canPregenForAppServer()){
            LOGGER.log(Level.INFO,"pregen for app server disabled , Add to recent items will be disabled!");
            return;
        }
        if(!isLoadParamMapIntoJVMEnabled()){
            LOGGER.log(Level.INFO,"Param map will be fecthed from DB");
            return;
        }
        try{
            // One day gives a cutoff 86,400,000 ms before now; only rows newer than that are
            // loaded.
            Long timeLimit = System.currentTimeMillis() - (getParamMapLoadTimeLimit()*24*(60*60*1000L));
            String sql = SQLQueryAPI.getSQLString("LoadParamMapInMemory", new Object[][]{{"MODTIME",timeLimit}});
            ArrayList<Object[]>paramMapToBeLoaded= new ArrayList<>();
            paramMapToBeLoaded = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            Iterator<Object[]> iterator = paramMapToBeLoaded.iterator();
            while(iterator.hasNext()){
                // The statement's columns must be, in order: cache key, parameter string, object
                // id, modification time, parent id, with the last three as Long.
                Object[] paramMapTableRow = iterator.next();
                String cacheKey = (String)paramMapTableRow[0];
                String paramMap = (String)paramMapTableRow[1];
                Long objectID = (Long)paramMapTableRow[2];
                Long modTime  = (Long)paramMapTableRow[3];
                Long parentID = (Long)paramMapTableRow[4];
                addToList(cacheKey,paramMap,objectID,modTime,parentID);
            }
            LOGGER.log(Level.INFO,"Param map loaded in JVM");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while loading parammap");
        }
    }

    public static HashMap<String,String> getPregenParamList(){
        String ids = ZDBContentCacheAPI.getModifiedParentIds();
        // An empty id list returns null, which the scheduler treats as an empty queue.
        if(ids.equals("")){
            return null;
        }
        if(isLoadParamMapIntoJVMEnabled()){
            // The memory path can return an empty map, while the database path below returns null
            // when nothing is found or the query fails.
            return getElementsByIDs(ids);
        }
        try{
            HashMap<String,String> paramMap = new HashMap<>();
            final String sql = SQLQueryAPI.getSQLString("AppServerGetIdsForPregen", new Object[][]{{"OIDS", ids}});
            SQLQueryAPI.getAsHashmap(sql,paramMap,1,2,false,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            if(!paramMap.isEmpty()){
                return paramMap;
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error in getting object ids for pregen queue");
        }
        return null;
    }

}
