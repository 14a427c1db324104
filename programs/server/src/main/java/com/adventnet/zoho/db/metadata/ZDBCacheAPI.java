/*
 * Caches view configurations (ViewConfig) and database configurations (DBConfig) in process-wide
 * maps and checks them against modification times kept in the database, in request attributes and,
 * for database config times, in a Redis hash. Readers such as getConfig, getTrashConfig and
 * getDBConfig look first in the request, then in the shared maps, then rebuild through fetcher
 * callbacks. Each fetcher runs outside the caller's transaction first and is called directly when
 * that finds nothing. Writers such as setDesignModified, setConfigModified and setDBConfigModified
 * run named update statements that bump modification times and drop request, shared and Redis
 * entries. They also record the cleared ids in the request, so later reads in that request bypass
 * the shared maps. A cleaner thread, started when entries are added, evicts idle entries, and a
 * bounded cache keeps DataObjects under generated keys.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.cache.appserver.AppServerCacheUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.redis.RedisCacheUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.redis.RedisHistogram;
import com.adventnet.zoho.db.report.ZDBReportAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.metadata.view.ZRView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * @about This class is used to cache the View configuration .
 */

public class ZDBCacheAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZDBCacheAPI.class.getName());
    /**
     * View configs shared by all requests, keyed by view id; getConfigIfCached only returns an
     * entry whose viewDet[15] is not older than the view's current mod time, ConfigCleaner removes
     * idle ones, and clearFromRequestCache, removeFromCache and clearCache remove them directly.
     */
    protected static final Map<Long, ViewConfig> CONFIGMAP = new ConcurrentHashMap<>();
    /**
     * DB configs shared by all requests, keyed by database id and filled by getDBConfig; an entry
     * whose confModTime is below the mod time from getDBModInfo is rebuilt and replaced.
     */
    protected static final Map<Long, DBConfig> DBCONFIGMAP = new ConcurrentHashMap<>();

    /**
     * Holds string contents under caller-chosen keys; neither ConfigCleaner nor clearCache touches
     * this map, so entries stay until the process ends.
     */
    protected static final Map<String,String> CUSTOMEXP_FILECONTENT = new ConcurrentHashMap<String,String>();
    /**
     * Static fields initialise in declaration order, so this value is read once when DAOCONFIGMAP
     * is built; assigning it later does not resize that cache.
     */
    protected static long MaxDaoCount = 6000L;
    /**
     * Each value is {DataObject, drill column details, drill key set, null}; Guava evicts beyond
     * 6000 entries and drops any entry not read or written for 30 minutes.
     */
    protected static final Cache<String, Object[]> DAOCONFIGMAP = CacheBuilder.newBuilder().maximumSize(MaxDaoCount).expireAfterAccess(30L, TimeUnit.MINUTES).build();
    /**
     * Seed for generated DAO keys; it starts at the class-load time in milliseconds and persistDao
     * increments it under the class lock, so this JVM never hands out the same numeric part twice.
     */
    private static volatile long startdaoKeyVal = System.currentTimeMillis();
    /**
     * Encoded server, port and context suffix appended to every generated DAO key; set once by
     * setServerPortCtx.
     */
    private static String serverPortCtx = null;
    /**
     * Prefetches mod-info rows for many views in one query; only ids with no "VCMOD_<id>"
     * attribute yet are queried, and each returned row is stored under that key so later
     * getViewModInfo calls read the request instead of querying one id at a time. Ids with no row
     * stay unset and are fetched singly later.
     */
    public static void fetchViewModInfoAndSetInReq(Long[] viewIds, ZDBRequest req) throws Exception {
        final ArrayList<Long> idList = new ArrayList<Long>();
        final int viewIdCount = viewIds.length;
        for (int i = 0; i < viewIdCount; i++) {
            final Long viewId = viewIds[i];
            final String key = "VCMOD_" + viewId;
            final Object[] result = (Object[]) req.getAttribute(key);
            if (result == null) {
                idList.add(viewId);
            }
        }
        if (idList.size() > 0) {
            Long[] idArr = new Long[idList.size()];
            idArr = idList.toArray(idArr);
            // The whole id array is bound to OBJIDS, so one statement covers every id still
            // missing.
            String sql = SQLQueryAPI.getSQLString("ZDBObjModInfoList", new Object[][]{{"OBJIDS", idArr}});
            final List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
            if (result != null&&result.size() > 0) {
                final int resultCount = result.size();
                for (int i = 0; i < resultCount; i++) {
                    final Object[] modInfo = result.get(i);
                    // The key is built from the id column of the row, not from the input array, so
                    // rows may come back in any order.
                    Object viewId=modInfo[3];
                    String key = "VCMOD_" + viewId;
                    req.setAttribute(key, modInfo);
                }
            }
        }
    }

    /**
     * Callback that runs one single-row query and keeps the first row in result, so the caller can
     * read it after invokeInNoTransaction returns or after calling executeCode directly as a
     * retry.
     */
    private static class ModInfoFetcher implements ZDBPackageAccessUtil.InvokeInsideTransaction {

        String sql = null;
        Object viewId = null;
        Object[] result = null;

        ModInfoFetcher(String sql, Object viewId) {
            this.sql = sql;
            this.viewId = viewId;
        }

        @Override
        public boolean executeCode(Object callBackData) throws Exception {
            // The adapter is built from the object id; result stays null when the query returns no
            // row.
            result = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(viewId));
            return true;
        }

    }


    /**
     * Returns the mod-info row for an object and caches it in the request when req is not null.
     * Callers read element 0 as the design time, element 1 as the modifying user's id and element
     * 2 as the time compared with a cached ViewConfig.
     */
    public static Object[] getViewModInfo(Object viewId, ZDBRequest req) throws Exception {
        final String key = "VCMOD_" + viewId;
        Object[] result = req != null ? (Object[]) req.getAttribute(key) : null;
        if (result == null) {
            long startTime = System.currentTimeMillis();
            String sql = SQLQueryAPI.getSQLString("ZDBObjModInfo", new Object[][]{{"OBJID", viewId}});
            final ModInfoFetcher fetcher = new ModInfoFetcher(sql, viewId);
            // The first attempt runs outside the caller's transaction; when it leaves no row,
            // executeCode is called again directly in the caller's own context before concluding
            // the object is absent.
            ZDBPackageAccessUtil.invokeInNoTransaction(fetcher, null);
            if (fetcher.result == null) {
                fetcher.executeCode(null);
            }
            result = fetcher.result;
            RedisHistogram.add(2, System.currentTimeMillis() - startTime);
            // No row after both attempts means the object does not exist, and the exception
            // propagates to every caller, including getConfigIfCached.
            if (result == null) {
                throw new ZDBException(OBJECT_NOT_PRESENT, null, null);
            }
            if (req != null) {
                req.setAttribute(key, result);
            }
        }
        return result;
    }

    /**
     * Drops the request's cached mod time and DBConfig for the database and adds the id to
     * "__CLEARED_CACHE_DBID__", so later getDBConfig calls in this request skip DBCONFIGMAP and
     * Redis. A null request does nothing; a null id clears the two "null" keys but records
     * nothing.
     */
    public static void clearDBModInfo(Long dbId, ZDBRequest req) throws Exception {
        if (req == null) {
            return;
        }
        final String key = "DBMOD_" + dbId;
        req.setAttribute(key, null);
        String dcCacheKey = "DC_CACHE_" + dbId;
        req.setAttribute(dcCacheKey, null);
        if (dbId == null) {
            return;
        }
        setClearIDsInReq(new Long[]{dbId}, "__CLEARED_CACHE_DBID__", req);
    }

    /**
     * Resolves the database config mod time from the request attribute, then the Redis hash, then
     * the ZDBDBConfModTime query. When the database was modified earlier in this request, Redis is
     * neither read nor written, so a time read after this request's own change never reaches the
     * shared hash. The histogram type is CACHE_HIT when Redis answered and CACHE_MISS when the
     * query ran.
     */
    public static Long getDBModInfo(Object dbId, ZDBRequest req, boolean dbModInThisReq) throws Exception {
        Long modTime = null;
        final String key = "DBMOD_" + dbId;
        if (req != null) {
            modTime = (Long) req.getAttribute(key);
        }
        if (modTime == null) {
            long startTime = System.currentTimeMillis();
            String type = "CACHE_HIT";

            if (!dbModInThisReq) {
                modTime = getDBModConfigModTimeFromRedis(dbId);
            }
            if (modTime == null) {
                String sql = SQLQueryAPI.getSQLString("ZDBDBConfModTime", new Object[][]{{"DBID", dbId}});
                final ModInfoFetcher mf = new ModInfoFetcher(sql, dbId);
                ZDBPackageAccessUtil.invokeInNoTransaction(mf, null);
                if (mf.result == null) {
                    mf.executeCode(null);
                }
                if (mf.result == null) {
                    throw new ZDBException(DB_NOT_PRESENT, null, null);
                }
                // The first column of the row is the modification time.
                modTime = (Long) mf.result[0];
                type = "CACHE_MISS";

                if (!dbModInThisReq) {
                    setDBConfigModTimeInRedis((Long) dbId, modTime);
                }
            }
            RedisHistogram.add(3, type, System.currentTimeMillis() - startTime);
            if (req != null) {
                req.setAttribute(key, modTime);
            }
        }
        return modTime;
    }

    /**
     * A modTime of -1 disables the check. Otherwise any difference from element 0 of the mod info,
     * earlier or later, raises the design-modified exception with the stored time and the e-mail
     * of the user in element 1. Example: the caller holds 1000 and the stored value is 1200, so it
     * throws with 1200.
     */
    public static void checkIfDesignModifiedAfter(Object viewId, long modTime, ZDBRequest req) throws Exception {
        if (modTime == -1) {
            return;
        }
        Object[] result = getViewModInfo(viewId, req);
        if (!result[0].equals(modTime)) {
            ZDBCommonExceptionAPI.throwDesignModExp((Long) result[0], ZDBZIDUtil.getEmailIdFromZUID((Long) result[1]), req);
        }
    }

    /**
     * Builds a DBConfig from the details row and the property rows of a database; dbConfig stays
     * null when there is no details row, which getDBConfig reads as "not found".
     */
    private static class DBConfigFetcher implements ZDBPackageAccessUtil.InvokeInsideTransaction {

        Long dbId = null;
        DBConfig dbConfig = null;

        DBConfigFetcher(Long dbId) {
            this.dbId = dbId;
        }

        @Override
        public boolean executeCode(Object callBack) throws Exception {
            final long startTime = System.currentTimeMillis();
            String sql = SQLQueryAPI.getSQLString("ZDBDBDetails", new Object[][]{{"DBID", dbId}});
            Object[] details = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
            if (details == null) {
                return true;
            }
            // Element 15 of the details row is stored encrypted and is decrypted before DBConfig
            // reads it.
            details[15] = EARUtil.decrypt(details[15]);
            sql = SQLQueryAPI.getSQLString("ZDBDBProps", new Object[][]{{"DBID", dbId}});
            ArrayList<Object[]> dbProps = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
            dbConfig = new DBConfig(details, dbProps);
            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "DB Config init time taken " + timeTaken + " . Id : " + dbId);
            RedisHistogram.add(4, timeTaken);
            return true;
        }

    }

    /**
     * Removes only the shared entry; the request attribute "DC_CACHE_<id>" and the Redis mod time
     * are left as they are.
     */
    public static void clearDBConfig(Long dbId) {
        if (DBCONFIGMAP.get(dbId) != null) {
            DBCONFIGMAP.remove(dbId);
        }

    }

    /**
     * A null dbId returns null with no lookup. Otherwise the candidate is taken from DBCONFIGMAP
     * (skipped when the database was cleared in this request) or from the request, then rebuilt
     * when missing or older than the current mod time. Example: cached confModTime 500 and mod
     * time 700 cause a rebuild. A config found only by the direct retry is kept in the request
     * alone when a request exists; otherwise it goes into the shared map unless the database was
     * cleared in this request.
     */
    public static DBConfig getDBConfig(Long dbId, ZDBRequest request) throws Exception {
        DBConfig dc = null;
        boolean dbModInThisReq = false;
        if (request != null) {
            dbModInThisReq = isDBModInThisTransactionReq(dbId, request);
        }
        if (dbId != null) {
            if (!dbModInThisReq) {
                dc = DBCONFIGMAP.get(dbId);
            }
            final String key = "DC_CACHE_" + dbId;
            if (dc == null && request != null) {
                dc = (DBConfig) request.getAttribute(key);
            }

            // The mod time is checked on every call, even after a shared-map hit, so a shared
            // entry older than the database's current config time is replaced rather than
            // returned; after the first call the time comes from the request.
            final Long modTime = getDBModInfo(dbId, request, dbModInThisReq);
            if (dc == null || dc.confModTime < modTime) {
                final DBConfigFetcher mf = new DBConfigFetcher(dbId);
                if (!dbModInThisReq) {
                    ZDBPackageAccessUtil.invokeInNoTransaction(mf, null);
                }
                boolean addToCache = !dbModInThisReq;
                if (mf.dbConfig == null) {
                    mf.executeCode(null);
                    if (mf.dbConfig != null) {
                        if (request != null) {
                            request.setAttribute(key, mf.dbConfig);
                            addToCache = false;
                        }
                    }
                }
                dc = mf.dbConfig;
                if (dc == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, null);
                }
                if (addToCache) {
                    addDBConfigToCache(dc);
                }
            }
            // Every returned config is stamped here, which is what keeps ConfigCleaner from
            // evicting configs still in use.
            dc.lastAccessTime = System.currentTimeMillis();
        }

        return dc;
    }

    /**
     * Returns the shared config only when its viewDet[15] is at least element 2 of the mod info;
     * otherwise returns null. Example: mod time 900 against 800 gives null; 900 against 900 is a
     * hit. New ids return null without a query. The request must be non-null because the mod time
     * is always stored in it, and a missing view throws from getViewModInfo.
     */
    public static ViewConfig getConfigIfCached(Long objId, ZDBRequest request) throws Exception {
        ViewConfig vc;
        if (ViewConfig.isNew(objId)) {
            return null;
        }
        Object[] result = getViewModInfo(objId, request);
        long modTime = (long) result[2];
        request.setAttribute("VIEWCONFIG_LAST_MODIFIED_TIME", modTime);
        vc = CONFIGMAP.get(objId);
        if (vc != null) {
            if (modTime > (Long) vc.viewDet[15]) {
                vc = null;
            }
            if (vc != null) {
                LOGGER.log(Level.FINER, " Hit in cache for {0} ", objId);
            } else {
                LOGGER.log(Level.FINER, " Not using the cache for {0} ", objId);
            }
        } else {
            LOGGER.log(Level.FINER, " No cache  for {0} ", objId);
        }
        return vc;
    }

    /**
     * Loads grid view details and builds the ViewConfig; vc stays null when the details are
     * absent.
     */
    private static class ViewConfigFetcher implements ZDBPackageAccessUtil.InvokeInsideTransaction {

        Long viewId = null;
        ZDBRequest request = null;
        ViewConfig vc = null;

        ViewConfigFetcher(Long viewId, ZDBRequest request) {
            this.viewId = viewId;
            this.request = request;
        }

        @Override
        public boolean executeCode(Object callBackData) throws Exception {
            final long startTime = System.currentTimeMillis();
            final Object[] viewDet = ZDBDataAPI.getViewDetailsForGridWOE(viewId);
            RedisHistogram.add(5, System.currentTimeMillis() - startTime);
            if (viewDet != null) {
                vc = ViewConfig.getConfig(viewId, viewDet, request);
            }
            return true;
        }

    }

    /**
     * Same as ViewConfigFetcher but reads the trashed view's details; only getTrashConfig uses it.
     */
    private static class TrashViewConfigFetcher implements ZDBPackageAccessUtil.InvokeInsideTransaction {

        Long viewId = null;
        ZDBRequest request = null;
        ViewConfig vc = null;

        TrashViewConfigFetcher(Long viewId, ZDBRequest request) {
            this.viewId = viewId;
            this.request = request;
        }

        @Override
        public boolean executeCode(Object callBackData) throws Exception {
            final Object[] viewDet = ZDBDataAPI.getTrashViewDetails(viewId);
            if (viewDet != null) {
                vc = ViewConfig.getConfig(viewId, viewDet, request);
            }
            return true;
        }

    }

    /**
     * Follows getConfig step by step with two differences: the request is checked for any id, not
     * only positive ones, and configs are built from trashed view details. Both methods use the
     * same "_VIEWCONFIG_<id>" request key, so within one request a trash config and a regular
     * config for the same id replace each other.
     */
    public static ViewConfig getTrashConfig(Long viewId, ZDBRequest request) throws Exception {
        String key = "_VIEWCONFIG_" + viewId;
        ViewConfig vc = (ViewConfig) request.getAttribute(key);
        // If ViewConfig is present in Request then using it. If it is not present then generating ViewConfig steps are executed.
        if (vc != null) {
            return vc;
        } else if (ViewConfig.isNew(viewId) && ZDBMetaDataConstants.TYPES[1].equals(request.getParam("OBJTYPE"))) {
            vc = ZDBReportAPI.createReport(viewId, request.getRequiredLongParam("PARENTVIEWID"), request);
        } else {

            boolean viewModInThisReq = isViewModInThisTransactionReq(viewId, request);

            // The shared cache is not used for a view that was modified earlier in this request.
            if (!viewModInThisReq) {
                vc = getConfigIfCached(viewId, request);
            }
            if (vc == null) {
                boolean addToCache = !viewModInThisReq;
                TrashViewConfigFetcher vcFetcher = new TrashViewConfigFetcher(viewId, request);
                // Skipping the out-of-transaction attempt for a view changed in this request means
                // only the direct call below can build it, and such a config is never shared.
                if (!viewModInThisReq) {
                    ZDBPackageAccessUtil.invokeInNoTransaction(vcFetcher, null);
                }
                if (vcFetcher.vc == null) {
                    vcFetcher.executeCode(null);
                    if (vcFetcher.vc != null) {
                        addToCache = false;
                        request.setAttribute(key, vcFetcher.vc);
                    }
                }
                vc = vcFetcher.vc;
                if (vc == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
                }
                if (addToCache) {
                    request.setAttribute(key, vc); //To avoid refetching from DB and pass this ViewConfig to others in the same request.
                    addConfigToCache(vc);
                }
            }

            vc.lastAccessTime = System.currentTimeMillis();

            boolean cloneForNewTabularView = false;

            if (TYPES[1].equals(request.getParam("OBJTYPE"))) {
                Long objId = request.getOptionalLongParam("OBJID");
                if (objId != null && objId < 0) {
                    cloneForNewTabularView = true;
                }
            }
            // A shared or request config is copied before any per-request change, so the instance
            // other requests read from CONFIGMAP is never altered; immutable configs are neither
            // copied nor updated.
            if (!vc.isImmutable && (vc.isConfigToBeUpdatedTemporarily(request) || cloneForNewTabularView)) {
                vc = ViewConfig.getClone(vc);
            }
        }
        // Temporary request changes go onto the copy made above, or directly onto a newly created
        // report.
        if (!vc.isImmutable && vc.isConfigToBeUpdatedTemporarily(request)) {
            vc.update(request);
            vc.updateGeneratedConfigState();
        }
        request.setAttribute(key, vc); //To avoid refetching from DB and pass this ViewConfig to others in the same request.  
        return vc;
    }

    /**
     * Resolution order: the request attribute (positive ids only), creation of a new TYPES[1]
     * report, CONFIGMAP unless the view was cleared in this request, then the fetcher. The result
     * may be a private copy when the request asks for temporary changes or targets a new tabular
     * view, and it is always stored back in the request before returning.
     */
    public static ViewConfig getConfig(Long viewId, ZDBRequest request) throws Exception {
        String key = "_VIEWCONFIG_" + viewId;
        ViewConfig vc = null;
        // Ids of zero or below, such as those from getNextDummyObjId, skip the request lookup, so
        // each call for them builds the config again.
        if(viewId > 0) {
        	vc = (ViewConfig) request.getAttribute(key);
        }
        // If ViewConfig is present in Request then using it. If it is not present then generating ViewConfig steps are executed.
        if (vc != null) {
            return vc;
        } else if (ViewConfig.isNew(viewId) && ZDBMetaDataConstants.TYPES[1].equals(request.getParam("OBJTYPE"))) {
            vc = ZDBReportAPI.createReport(viewId, request.getRequiredLongParam("PARENTVIEWID"), request);
        } else {

            boolean viewModInThisReq = isViewModInThisTransactionReq(viewId, request);

            // The shared cache is not used for a view that was modified earlier in this request.
            if (!viewModInThisReq) {
                vc = getConfigIfCached(viewId, request);
            }
            if (vc == null) {
                // A view changed in this request never reaches the shared map, because another
                // request could otherwise see a config built from uncommitted changes through
                // CONFIGMAP.
                boolean addToCache = !viewModInThisReq;
                ViewConfigFetcher vcFetcher = new ViewConfigFetcher(viewId, request);
                if (!viewModInThisReq) {
                    ZDBPackageAccessUtil.invokeInNoTransaction(vcFetcher, null);
                }
                // When the out-of-transaction attempt finds nothing, the direct call looks again
                // in the caller's context; a config found only this way is kept in the request but
                // not shared.
                if (vcFetcher.vc == null) {
                    vcFetcher.executeCode(null);
                    if (vcFetcher.vc != null) {
                        addToCache = false;
                        request.setAttribute(key, vcFetcher.vc);
                    }
                }
                vc = vcFetcher.vc;
                if (vc == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1, null, null);
                }
                if (addToCache) {
                    request.setAttribute(key, vc); //To avoid refetching from DB and pass this ViewConfig to others in the same request.
                    addConfigToCache(vc);
                }
            }

            // Stamped on every use so ConfigCleaner keeps the shared entry while it is still read.
            vc.lastAccessTime = System.currentTimeMillis();

            boolean cloneForNewTabularView = false;

            // A TYPES[1] request whose OBJID is negative builds a new object from this view, so it
            // must work on its own copy.
            if (TYPES[1].equals(request.getParam("OBJTYPE"))) {
                Long objId = request.getOptionalLongParam("OBJID");
                if (objId != null && objId < 0) {
                    cloneForNewTabularView = true;
                }
            }

            if (!vc.isImmutable && (vc.isConfigToBeUpdatedTemporarily(request) || cloneForNewTabularView)) {
                vc = ViewConfig.getClone(vc);
            }
        }
        if (!vc.isImmutable && vc.isConfigToBeUpdatedTemporarily(request)) {
            vc.update(request);
            vc.updateGeneratedConfigState();
        }
        request.setAttribute(key, vc); //To avoid refetching from DB and pass this ViewConfig to others in the same request.
        return vc;
    }

    /**
     * Stamping the access time before insertion keeps a new entry from looking idle at the next
     * sweep; put replaces any earlier config for the same id.
     */
    public static void addConfigToCache(ViewConfig vc) throws Exception {
        vc.lastAccessTime = System.currentTimeMillis();
        CONFIGMAP.put(vc.viewId, vc);
        startCleanerThread();
    }

    /**
     * No access time is stamped here because getDBConfig sets lastAccessTime right after this call
     * returns.
     */
    private static void addDBConfigToCache(DBConfig dc) throws Exception {
        DBCONFIGMAP.put(dc.dbID, dc);
        startCleanerThread();
    }

    public static void addFileContentToCache(String key, String content) throws Exception {
        CUSTOMEXP_FILECONTENT.put(key, content);

    }
    public static String getFileContentFromCache(String key) throws Exception {
        return CUSTOMEXP_FILECONTENT.get(key);
    }

    /**
     * Starts a cleaner when none has been started or the previous one has ended; run() loops
     * forever and only catches Exception, so a thread ends only if an Error escapes, and then the
     * next add starts a new one.
     */
    protected static void startCleanerThread() {
        if (cleanerThread == null || !cleanerThread.isAlive()) {
            cleanerThread = new Thread(new ConfigCleaner());
            cleanerThread.start();
        }
    }
    /**
     * Stays null until the first config is added to a shared map.
     */
    private static Thread cleanerThread = null;

    /**
     * Each pass reads both limits from global settings (default 14400000 ms, four hours), sleeps
     * for cacheTimeLimit, then evicts view configs, DB configs and the custom sort, conditional
     * format and color model caches by cacheTimeLimit, and cached responses and the app server
     * cache by dataCacheTimeLimit. Because the limits are read at the start of every pass, the
     * field initialisers only matter until the first read. Example: with 14400000, a config last
     * read five hours ago is removed.
     */
    static class ConfigCleaner implements Runnable {

        /**
         * two hours in miliseconds its the initial time limit of the cache.
         */
        long cacheTimeLimit = 2 * 60 * 60 * 1000;

        long dataCacheTimeLimit = 4 * 60 * 60 * 1000;

        @Override
        public void run() {
            while (true) {
                try {
                    // the sleeping time is the configured cache time limit.
                    cacheTimeLimit = Long.parseLong(ZDBGlobalSettings.get("zdb.config.cache.time.limit", "14400000"));
                    dataCacheTimeLimit = Long.parseLong(ZDBGlobalSettings.get("zdb.config.datacache.time.limit", "14400000"));
                    Thread.sleep(cacheTimeLimit);
                    // ConcurrentHashMap iterators allow remove and never throw
                    // ConcurrentModificationException, so requests can keep adding and reading
                    // entries during the sweep.
                    Iterator<ViewConfig> iterator = ZDBCacheAPI.CONFIGMAP.values().iterator();
                    while (iterator.hasNext()) {
                        ViewConfig vc = iterator.next();
                        long timeStamp = vc.lastAccessTime;
                        // The elapsed time is measured per entry at check time; an entry read
                        // while the pass slept has a fresh timestamp and survives.
                        if ((System.currentTimeMillis() - timeStamp) > cacheTimeLimit) {
                            LOGGER.log(Level.FINER, "Removing old view config " + timeStamp);
                            iterator.remove();
                        }
                    }

                    Iterator<DBConfig> dbIterator = ZDBCacheAPI.DBCONFIGMAP.values().iterator();
                    while (dbIterator.hasNext()) {
                        DBConfig vc = dbIterator.next();
                        long timeStamp = vc.lastAccessTime;
                        if ((System.currentTimeMillis() - timeStamp) > cacheTimeLimit) {
                            LOGGER.log(Level.FINER, "Removing old DB config " + timeStamp);
                            dbIterator.remove();
                        }
                    }
                    //remove old custom sort orders that have not been used for a long time
                    ZACustomSortCacheAPI.cleanCache(cacheTimeLimit);

                    ZACondFormUtil.clearCache(cacheTimeLimit);

                    ZAColorModelUtil.clearCache(cacheTimeLimit);

                    // Each cached response is a JSON string that is parsed on every sweep; a value
                    // without LASTACCESSTIME throws, which ends this pass before the app server
                    // cache is trimmed.
                    Iterator<String> dataIterator = ZDBContentCacheAPI.CACHEDRESPONSE.values().iterator();
                    while (dataIterator.hasNext()) {
                        String value = dataIterator.next();
                        JSONObject cachedResp = new JSONObject(value);
                        long lastAccessTime = cachedResp.getLong("LASTACCESSTIME");
                        if ((System.currentTimeMillis() - lastAccessTime) > dataCacheTimeLimit) {
                            LOGGER.log(Level.FINER, "Removing old Cached data " + lastAccessTime);
                            dataIterator.remove();
                        }
                    }
                    
                    AppServerCacheUtil.removeOlderEntriesFromCache(dataCacheTimeLimit);
                } catch (Exception ex) {
                    LOGGER.log(Level.FINER,"Exception in cleaner ",ex);
                }
            }
        }
    }

    /** As below; the user's service org is given by callers that hold it. */
    public static void setDBConfigsModifiedForAnUser(Long zuId, Long zsoId) throws Exception {
        setDBConfigsModifiedForAnUser(zuId);
    }

    /**
     * Marks the config time of every database listed for the user: one batch update through
     * setDBConfigModified, then per database an object-config update stamped with the user's id.
     * An empty list does nothing, because the batch method ignores empty arrays and the loop has
     * no iterations.
     */
    public static void setDBConfigsModifiedForAnUser(Long zuId) throws Exception {
        ArrayList<Long> dbIdList = ZDBUserDBDetails.getDBListForAnUser(zuId);
        Long[] dbIds = (Long[]) dbIdList.toArray(new Long[dbIdList.size()]);
        setDBConfigModified(dbIds);
        for (Long dbId : dbIds) {
            setDBObjConfigModifiedAtDBLevel(dbId, zuId);
        }
    }

    /**
     * The three-argument overload expands the object to its related child objects and writes the
     * except-DDL time for all of them; the children other than objId then also get a
     * config-modified time.
     */
    public static void setDesignModifiedExceptDDL(Long objId, ZDBRequest req) throws Exception {
        List<Long> objIds = getRelatedChildObjIDs(objId, req);
        setDesignModifiedExceptDDL(objId, req, System.currentTimeMillis());
        if (objIds.size() > 1) {
            // objId is a Long, so List.remove(Object) is chosen and removes the element equal to
            // objId, not the element at an index.
            objIds.remove(objId); // view already updated , need to update children.
            Long[] objArr = objIds.toArray(new Long[objIds.size()]);
            setConfigModified(objArr, req);

        }
    }

    /**
     * Writes design and DDL times for objId alone, then marks the related children as
     * config-modified.
     */
    public static void setDesignModified(Long objId, ZDBRequest req) throws Exception {
        List<Long> objIds = getRelatedChildObjIDs(objId, req);
        setDesignModified(objId, req, System.currentTimeMillis());
        if (objIds.size() > 1) {
            objIds.remove(objId); // view already updated , need to update children.
            Long[] objArr = objIds.toArray(new Long[objIds.size()]);
            setConfigModified(objArr, req);
        }
    }

    /**
     * One timestamp is used for both update statements and the Redis entry, so all three agree;
     * only the DDL statement asks for the data-source check.
     */
    public static void setDesignModified(Long objId, ZDBRequest req, Long modTime) throws Exception {
        Long[] objArr = new Long[]{objId};
        setViewModInfo("ZDBDBObjectUpdateAllDesignInfo", objArr, true, req, modTime);
        setViewModInfo("ZDBDatabaseDataDDLModTime", objArr, true, req, modTime, true);
        ColDBAdminUtil.addDataIntoRedis(objArr, req, 0, modTime);
    }

    public static void setDesignModified(Long[] objIds, ZDBRequest req, Long modTime) throws Exception {
        setViewModInfo("ZDBDBObjectUpdateAllDesignInfo", objIds, true, req, modTime);
        setViewModInfo("ZDBDatabaseDataDDLModTime", objIds, true, req, modTime, true);
        ColDBAdminUtil.addDataIntoRedis(objIds, req, 0, modTime);
    }

    /**
     * Writes only the DML design time, with no child expansion and no DDL update.
     */
    public static void setDesignModifiedDMLAlone(Long objId, ZDBRequest req) throws Exception {
        Long[] objArr = new Long[]{objId};
        long modTime = System.currentTimeMillis();
        setViewModInfo("ZDBDBObjectDesignModified_DMLAlone", objArr, true, req, modTime);
        ColDBAdminUtil.addDataIntoRedis(objArr, req, 4, modTime);
    }

    public static void setDesignModifiedExceptDDL(Long objId, ZDBRequest req, Long modTime) throws Exception {
        List<Long> objIds = getRelatedChildObjIDs(objId, req);
        Long[] objArr = (Long[]) objIds.toArray(new Long[objIds.size()]);
        setDesignModifiedExceptDDL(objArr, req, modTime);
    }

    /**
     * The list always starts with objId. When the object is a table in the database's graph model,
     * the object id of each child table is added, taken from element 3 of that table's details and
     * looked up by the table id in tabDet[1]. A missing view or database throws through getConfig
     * or getDBConfig. The returned ArrayList is mutable because callers remove from it.
     */
    public static List<Long> getRelatedChildObjIDs(Long objId, ZDBRequest req) throws Exception {
        List<Long> objIds = new ArrayList<Long>();
        objIds.add(objId);
        ViewConfig vc = getConfig(objId, req);
        ZRGraphModel graphModel = getDBConfig(vc.getDBID(), req).getGraphModel();
        Object[] tabDet = graphModel.getTabDetByObjId(objId);
        if (tabDet != null) {
            Set<Long> childTblIdList = ZRGraphUtil.getChildTablesId(graphModel, (Long) tabDet[1]);
            if (childTblIdList != null && childTblIdList.size() > 0) {
                for (Long tableId : childTblIdList) {
                    objIds.add((Long) graphModel.getTabDetById(tableId)[3]);
                }
            }
        }
        return objIds;
    }

    public static void setDesignModifiedExceptDDL(Long[] objArr, ZDBRequest req, Long modTime) throws Exception {
        setViewModInfo("ZDBDBObjectDesignModified_ExceptDDLTime", objArr, true, req, modTime);
    }

    /**
     * PG builds update both the object and the database data times, other builds run one
     * statement. Request caches are not cleared (updateRequest is false), but the ZRView cache
     * entry is still dropped, and the Redis record goes through the in-transaction variant.
     */
    public static void setDataModified(Long objId, ZDBRequest req) throws Exception {
        if (ZDBGeneralUtil.isPGBuild()) {
            setViewModInfo("UpdateZDBDBObjectDataMod", objId, false, req);
            setViewModInfo("UpdateZDBDatabaseDataMod", objId, false, req);
        } else {
            setViewModInfo("ZDBDBObjectDataModifiedInfo", objId, false, req);
        }
        ColDBAdminUtil.addDataIntoRedisInTxn(new Long[]{objId}, req, 3, System.currentTimeMillis());
    }

    /**
     * For logical tables with truncate-add special handling, the ColDB DDL time of the table and the database data modified time are updated.
     */
    public static void setDDLModified(Long objId, ZDBRequest req) throws Exception {
        setDDLModified(objId, req, false);
    }

    /**
     * There are three paths. For a logical table, with the truncate-add setting enabled (default
     * "true") and a VWDDL database id in the request, the table's ColDB DDL time and the
     * database's data time are updated. Otherwise PG builds update the object and database DDL
     * times, and other builds run one statement. The Redis record type depends on isLogical.
     */
    public static void setDDLModified(Long objId, ZDBRequest req, boolean isLogical) throws Exception {
        long modTime = System.currentTimeMillis();
        if (isLogical && ZDBGlobalSettings.get("coldb.truncateadd.spl.handling", "true").equalsIgnoreCase("true") && req.getAttribute("VWDDL") != null) {
            // The attribute is read through toString, so a Long or a numeric String both work; for
            // example "42" gives database 42, while a non-numeric value throws
            // NumberFormatException.
            Long dbId = Long.parseLong(req.getAttribute("VWDDL").toString());
            ZRGraphModel graphModel = getDBConfig(dbId, req).getGraphModel();
            Object[] tableDetails = graphModel.getTabDetByObjId(objId);
            // The object must be a table in the graph model, because tableDetails is dereferenced
            // without a null check.
            long tableId = (Long) tableDetails[1];
            SQLQueryAPI.executeUpdate("ColDBSPLDDLUpdation",
                    new Object[][]{{"MODTIME", modTime},
                    {"TABLEID", tableId},},
                    new RptSQLAdapter(ZDBSecurityConstants.COLDBNAMESPACEZSOID),
                    true);
            SQLQueryAPI.executeUpdate("ZDBUpdateDatabaseDataModTime",
                    new Object[][]{{"MODTIME", modTime},
                    {"DBID", dbId},},
                    new RptSQLAdapter(objId));
        } else if (ZDBGeneralUtil.isPGBuild()) {
            SQLQueryAPI.executeUpdate("UpdateZDBDBObjectDDLTime",
                    new Object[][]{{"MODTIME", modTime},
                    {"OBJID", objId},},
                    new RptSQLAdapter(objId));
            SQLQueryAPI.executeUpdate("UpdateZDBDatabaseDDLTime",
                    new Object[][]{{"MODTIME", modTime},
                    {"OBJID", objId},},
                    new RptSQLAdapter(objId));
        } else {
            SQLQueryAPI.executeUpdate("ZDBDBObjectDDLChange",
                    new Object[][]{{"MODTIME", modTime},
                    {"OBJID", objId},},
                    new RptSQLAdapter(objId));
        }
        // modTime was taken once at the start, so the database rows and the Redis record carry the
        // same time.
        ColDBAdminUtil.addDataIntoRedis(new Long[]{objId}, req, isLogical ? 2 : 1, modTime);
    }

    public static void setDBDDLModified(Long dbId, ZDBRequest req) throws Exception {
        long modTime = System.currentTimeMillis();
        SQLQueryAPI.executeUpdate("ZDBDatabaseDDLChange",
                new Object[][]{
                    {"MODTIME", modTime},
                    {"DBID", dbId},},
                new RptSQLAdapter(dbId));
        ColDBAdminUtil.updateRedisDBData(dbId, req, modTime, 6);
    }

    /**
     * Expands the object to its related children first, so a table's child objects are marked
     * together with it.
     */
    public static void setConfigModified(Long objId, ZDBRequest req) throws Exception {
        List<Long> objIds = getRelatedChildObjIDs(objId, req);
        Long[] objArr = (Long[]) objIds.toArray(new Long[objIds.size()]);
        setConfigModified(objArr, req);
    }

    /**
     * Marks only the given ids, with no child expansion, and clears their request, shared and
     * Redis caches through setViewModInfo.
     */
    public static void setConfigModified(Long[] objIds, ZDBRequest req) throws Exception {
        setViewModInfo("ZDBDBObjectConfigModifiedInfo", objIds, true, req);
    }

    /**
     * When the setting is on and ids are given, each id whose config loads adds itself plus, for
     * view types 0 and 6, the ids from GetChildObjIds; ids whose config fails to load are skipped.
     * Example: ids {5, 9}, where 5 is type 0 with children {11, 12} and 9 is another type, give
     * {5, 9, 11, 12}. With the setting off or an empty array, every object in the database is
     * marked instead.
     */
    public static void setConfigModifiedForAffectedViews(long[] objIds, ZDBRequest req, Long dbId) throws Exception {
        if (ZDBGlobalSettings.get("configmodtime.optimization.enabled", "false").equals("true") && objIds.length > 0) {
            // The set keeps each id once when several tables share child ids, so one batch update
            // covers them.
            Set<Long> modifiedObjIds = new HashSet<Long>();

            for (Long objId : objIds) {
                ViewConfig vc = null;
                try {
                    vc = ZDBCacheAPI.getConfig(objId, req);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "View Deleted config cannot be modified{0}", new Object[]{objIds});
                    continue;
                }

                int viewType = vc.getViewType();
                if ((viewType == 0) || (viewType == 6)) {
                    String sql = SQLQueryAPI.getSQLString("GetChildObjIds", new Object[][]{{"TABLEID", objId}});
                    ArrayList resultSet = SQLQueryAPI.getAsList(sql, 1, false, new RptSQLAdapter(objId));
                    resultSet.add(objId);
                    modifiedObjIds.addAll(resultSet);
                } else {
                    modifiedObjIds.add(objId);
                }

            }
            if (modifiedObjIds.size() > 0) {
                setConfigModified((Long[]) modifiedObjIds.toArray(new Long[modifiedObjIds.size()]), req);
            }
        } else {
            setConfigModifiedAtDBLevel(dbId, req);
        }
    }

    private static void setViewModInfo(String cvName, Long objId, boolean updateRequest, ZDBRequest req) throws Exception {
        Long[] objArr = new Long[]{objId};
        setViewModInfo(cvName, objArr, updateRequest, req);
    }

    public static void setViewModInfo(String cvName, Long[] objIds, boolean updateRequest, ZDBRequest req) throws Exception {
        setViewModInfo(cvName, objIds, updateRequest, req, System.currentTimeMillis());
    }

    /**
     * Each overload fills in defaults and ends in the six-argument form: the current time as
     * modTime and no data-source check.
     */
    private static void setViewModInfo(String cvName, Long[] objIds, boolean updateRequest, ZDBRequest req, Long modTime) throws Exception {
        setViewModInfo(cvName, objIds, updateRequest, req, modTime, false);
    }

    /**
     * Runs the named update for all ids with modTime and the request's user id, so req must be
     * non-null. It clears request, shared and Redis caches only when updateRequest is true, and
     * always drops the ZRView cache for each id.
     */
    private static void setViewModInfo(String cvName, Long[] objIds, boolean updateRequest, ZDBRequest req, Long modTime, boolean isDataSourceCheckRequired) throws Exception {
        SQLQueryAPI.executeUpdate(cvName, new Object[][]{{"OBJID", objIds}, {"MODTIME", modTime}, {"MOD_ZUID", req.getZUID()}}, null, isDataSourceCheckRequired);
        if (updateRequest) {
            clearFromRequestCache(objIds, req);
        }
        for (int i = 0; i < objIds.length; i++) {
            Long objId = objIds[i];
            ZRCacheProvider.dropCache(objId, ZRView.class);
        }
    }

    public static void clearFromRequestCache(Long objId, ZDBRequest request) throws Exception {
        Long[] objIdArr = new Long[]{objId};
        clearFromRequestCache(objIdArr, request);

    }

    /**
     * For each id it removes the request's mod info and ViewConfig, the CONFIGMAP entry and the
     * Redis entry, then records the ids as cleared, so getConfig and getTrashConfig in this
     * request bypass the shared map for them.
     */
    public static void clearFromRequestCache(Long[] objIds, ZDBRequest request) throws Exception {
        for (int i = 0; i < objIds.length; i++) {
            request.removeAttribute("VCMOD_" + objIds[i]);
            request.removeAttribute("_VIEWCONFIG_" + objIds[i]);
            CONFIGMAP.remove(objIds[i]);
            RedisCacheUtil.delete(objIds[i], 1, "" + objIds[i]);
            LOGGER.log(Level.INFO, " Drop in Cache for {0}", objIds[i]);
        }
        setClearIDsInReq(objIds, "__CLEARED_CACHE_VIEWIDS__", request);
    }
    
    /**
     * Appends ids to the request's list under key. The list from Arrays.asList is fixed-size, so
     * an existing list is copied into an ArrayList before adding. Duplicates are kept, which does
     * not affect the contains check. Example: existing [1] plus [2, 3] gives [1, 2, 3].
     */
    public static void setClearIDsInReq(Long[] ids, String key, ZDBRequest request) {
        List arrList = (List) request.getAttribute(key);
        if (arrList == null) {
            arrList = Arrays.asList(ids);
        } else {
            arrList = new ArrayList(arrList);
            arrList.addAll(Arrays.asList(ids));
        }
        request.setAttribute(key, arrList);
    }

    /**
     * The Redis time is scheduled for deletion on commit before the update runs, and the Redis DB
     * data is pushed only when the update changed at least one row.
     */
    public static void updateDBConfigIfRelInvolvedByTableId(Long[] tableIds, Long dbId) throws Exception {
        long modTime = System.currentTimeMillis();
        deleteDBConfigTimeInRedis(dbId);
        int updatedRecords = SQLQueryAPI.executeUpdate("ZDBDBConfModForRelTable", new Object[][]{{"TABLE_IDS", tableIds}, {"MODTIME", modTime}, {"DBID", dbId},}, new RptSQLAdapter(dbId),
                true);
        if (updatedRecords > 0) {
            ColDBAdminUtil.updateRedisDBData(dbId, null, modTime, 7);
        }
    }

    /**
     * Counts relationships that reference any of the columns; a positive count marks the whole
     * database config modified. A null or empty array does nothing.
     */
    public static void updateDBConfigIfRelInvolvedByColId(Long[] colIds, Long dbId) throws Exception {
        if (colIds != null && colIds.length > 0) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetRelCountByColId", new Object[][]{{"COLUMN_IDS", colIds}});

            Number count = (Number) SQLQueryAPI.getFirstValue(sql, null);
            if (count != null && count.longValue() > 0) {
                setDBConfigModified(dbId);
            }
        }
    }

    /**
     * Joins the ids with commas, for example [10, 20, 30] into "10,20,30"; an empty array does
     * nothing.
     */
    static void updateDBConfigIfRelInvolvedByObjIds(Long[] objIds, Long dbId) throws Exception {
        if (objIds.length > 0) {
            StringBuilder sb = new StringBuilder();
            int idCount = objIds.length;
            for (int i = 0; i < idCount; i++) {
                sb.append(objIds[i]);
                if (i + 1 < idCount) {
                    sb.append(',');
                }
            }
            updateDBConfigIfRelInvolvedByObjIds(sb.toString(), dbId);
        }
    }

    /**
     * We should pass objIds concatenating with , Ex: 10020,1003,10406
     */
    static void updateDBConfigIfRelInvolvedByObjIds(String objIdStr, Long dbId) throws Exception {
        long modTime = System.currentTimeMillis();
        deleteDBConfigTimeInRedis(dbId);
        // The ids are bound as one comma-separated string, not as an array as in the table-id
        // variant.
        int updatedRecords = SQLQueryAPI.executeUpdate("ZDBDBConfModForRelByOBJID", new Object[][]{{"OBJIDS", objIdStr}, {"MODTIME", modTime}, {"DBID", dbId}}, new RptSQLAdapter(dbId));
        if (updatedRecords > 0) {
            ColDBAdminUtil.updateRedisDBData(dbId, null, modTime, 7);
        }
    }

    /**
     * Only the listed property keys affect how views are built, so only they mark every object in
     * the database; any other key does nothing.
     */
    public static void setConfigModifiedWhenChangeInDBProps(Long dbId, String dbPropKey) throws Exception {
        switch (dbPropKey) {
            case "USE_WEEK_MODE":
            case "FISCAL_START_MONTH":
            case "FISCAL_YEAR_FORMAT":
            case "SHOW_HIDDEN_COLS_IN_REPORT_CREATION":
            case "WEEK_YEAR_FORMAT":
            case "WEEK_MODE":
            case "DB_COLOR_PALETTE":
                setDBObjConfigModifiedAtDBLevel(dbId);
                break;
            default:
                break;
        }
    }

    /**
     * Of the three overloads, this one records no user, the next records the user, and the last
     * also restricts the update by type; only the user overload builds an adapter from dbId, the
     * others pass null.
     */
    public static void setDBObjConfigModifiedAtDBLevel(Long dbId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBConfigModForAllInDBWithoutZUID", new Object[][]{{"DBID", dbId}, {"MODTIME", System.currentTimeMillis()},}, null);
    }

    public static void setConfigModifiedAtDBLevel(Long dbId, ZDBRequest req) throws Exception {
        setDBObjConfigModifiedAtDBLevel(dbId, req.getZUID());
    }

    public static void setDBObjConfigModifiedAtDBLevel(Long dbId, Long zuId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBConfigModForAllInDB", new Object[][]{{"DBID", dbId}, {"MODTIME", System.currentTimeMillis()}, {"MOD_ZUID", zuId}},
                new RptSQLAdapter(dbId));
    }

    public static void setDBObjConfigModifiedAtDBLevel(Long dbId, Long zuId, int type) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBConfigModForAllInDBByType", new Object[][]{{"DBID", dbId}, {"MODTIME", System.currentTimeMillis()}, {"MOD_ZUID", zuId}, {"TYPE", type}}, null);
    }

    /**
     * The Redis deletion is registered before the update so it runs when the transaction commits;
     * request attributes are not touched, and the two-argument overload clears them.
     */
    public static void setDBConfigModified(Long dbId) throws Exception {
        long modTime = System.currentTimeMillis();
        deleteDBConfigTimeInRedis(dbId);
        SQLQueryAPI.executeUpdate("ZDBDBConfigMod", new Object[][]{{"DBID", dbId}, {"MODTIME", modTime}},
                new RptSQLAdapter(dbId));
        ZRCacheProvider.dropAllDBCache(dbId);
    }

    public static void setDBConfigModified(Long dbId, ZDBRequest req) throws Exception {
        setDBConfigModified(dbId);
        clearDBModInfo(dbId, req);
    }

    /**
     * Unlike the single-argument form, this also drops the ZR caches of the database.
     */
    public static void setDBConfigAndDDLModified(Long dbId, ZDBRequest req) throws Exception {
        setDBConfigAndDDLModified(dbId);
        clearDBModInfo(dbId, req);
        ZRCacheProvider.dropAllDBCache(dbId);
    }

    public static void setDBConfigAndDDLModified(Long dbId) throws Exception {
        long modTime = System.currentTimeMillis();
        deleteDBConfigTimeInRedis(dbId);
        SQLQueryAPI.executeUpdate("ZDBDBConfigAndDDLMod", new Object[][]{{"DBID", dbId}, {"MODTIME", modTime}},
                new RptSQLAdapter(dbId));
        // The same modTime goes to the database row and to the Redis DB data.
        ColDBAdminUtil.updateRedisDBData(dbId, null, modTime, 6);
    }

    /**
     * The whole batch runs as one statement with the adapter built from the first id; null or
     * empty input does nothing.
     */
    public static void setDBConfigModified(Long[] dbIds) throws Exception {
        if (dbIds != null && dbIds.length > 0) {
            long modTime = System.currentTimeMillis();
            deleteDBConfigTimeInRedis(dbIds);
            SQLQueryAPI.executeUpdate("ZDBDBsConfigMod",
                    new Object[][]{{"DBIDS", dbIds}, {"MODTIME", modTime}},
                    new RptSQLAdapter(dbIds[0]));
            for (int i = 0; i < dbIds.length; i++) {
                Long dbId = dbIds[i];
                ZRCacheProvider.dropAllDBCache(dbId);
            }
        }
    }

    /**
     * Writes only when Redis use is allowed for this category; a result of -1 sets the clear
     * property for it.
     */
    public static void setDBConfigModTimeInRedis(Long dbId, Long modTime) {
        if (RedisCriticalAPI.canUse(3)) {
            long result = RedisAPI.hset(RedisConstants.CRITICAL, "DBCONFIGMODTIME", dbId.toString(), "" + modTime);
            if (result == -1) {
                RedisCriticalAPI.setClearProperty(3);
            }
        }
    }

    /**
     * Returns null when Redis is not usable, the field is missing or reading fails, including a
     * non-numeric value; getDBModInfo then falls back to the database query.
     */
    public static Long getDBModConfigModTimeFromRedis(Object dbId) {
        try {
            if (!RedisCriticalAPI.canUse(3)) {
                return null;
            }
            String res = RedisAPI.hget(RedisConstants.CRITICAL, "DBCONFIGMODTIME", dbId.toString());
            if (res == null) {
                return null;
            }
            return Long.parseLong(res);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in fetching dbconfigmod time from redis ", e);
        }
        return null;
    }

    public static void deleteDBConfigTimeInRedis(Long[] dbIds) {
        for (Long dbId : dbIds) {
            deleteDBConfigTimeInRedis(dbId);
        }
    }

    /**
     * The key is deleted only after a commit. A deletion before commit would let getDBModInfo in
     * another request reload the old time from the database and write it back to Redis. A rollback
     * leaves the key in place, and a failure to register the listener sets the clear property
     * instead.
     */
    public static void deleteDBConfigTimeInRedis(Long dbId) {
        if (RedisCriticalAPI.canUse(3)) {
            try {
                ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener() {

                    @Override
                    public void executeCode(boolean committed, Object callBackData) throws Exception {
                        Long dbId = (Long) callBackData;
                        if (committed) {
                            long result = RedisAPI.hdel(RedisConstants.CRITICAL, "DBCONFIGMODTIME", dbId.toString());
                            if (result == -1) {
                                RedisCriticalAPI.setClearProperty(3);
                            }
                        }
                    }
                };
                ZDBPackageAccessUtil.addTransactionEndListener(tel, dbId);
            } catch (Exception e) {
                RedisCriticalAPI.setClearProperty(3);
                LOGGER.log(Level.SEVERE, "DBConfig mod time delete in redis throws exception. So deleted it completely ", e);
            }
        }
    }

    /**
     * A missing OBJID becomes -1 and DDLTIME is required. For an existing view, a client DDLTIME
     * earlier than viewDet[2] raises the design-modified exception with the user in viewDet[7].
     * Example: client 1000 against stored 1500 throws; 1500 or later passes.
     */
    public static ViewConfig getConfigForModification(ZDBRequest request) throws Exception {

        Long viewId = request.getOptionalLongParam("OBJID");
        if (viewId == null) {
            viewId = -1L;
        }
        Long modTime = request.getRequiredLongParam("DDLTIME");
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        if (vc.viewId > -1 && modTime < (Long) vc.viewDet[2]) {
            ZDBCommonExceptionAPI.throwDesignModExp((Long) vc.viewDet[2], ZDBZIDUtil.getEmailIdFromZUID((Long) vc.viewDet[7]), request);
        }
        return vc;
    }

    /**
     * Removes only the shared entry and returns whether one existed; req is not used.
     */
    public static boolean removeFromCache(Long objId, ZDBRequest req) {
        return CONFIGMAP.remove(objId) != null;
    }

    /**
     * Clears shared view configs and cached responses; DB configs, file contents and the DAO cache
     * are left in place.
     */
    public static void clearCache() {
        CONFIGMAP.clear();
        ZDBContentCacheAPI.CACHEDRESPONSE.clear();
    }

    public static void printStackIfInTransaction() throws Exception {
        TransactionManager txMgr = DataAccess.getTransactionManager();
        txMgr.getTransaction();
    }

    public static boolean isViewModInThisTransactionReq(Long objId, ZDBRequest req) throws Exception {
        return isModInThisTransactionReq(objId, "__CLEARED_CACHE_VIEWIDS__", req);
    }

    private static boolean isDBModInThisTransactionReq(Object dbId, ZDBRequest req) throws Exception {
        return isModInThisTransactionReq((Long) dbId, "__CLEARED_CACHE_DBID__", req);
    }

    /**
     * The cleared lists live in request attributes, so "this transaction" here means this request;
     * contains uses equals, so Long ids compare by value. req must be non-null.
     */
    private static boolean isModInThisTransactionReq(Long id, String key, ZDBRequest req) throws Exception {
        List arrList = (List) req.getAttribute(key);
        if (arrList == null) {
            return false;
        }
        return arrList.contains(id);
    }

    /**
     * Negative current time in milliseconds, for example -123456 when the clock reads 123456; two
     * calls in the same millisecond return the same id.
     */
    public static Long getNextDummyObjId() {
        return (-System.currentTimeMillis());
    }

    /**
     * Looks up the views linked to the given columns and viewId through
     * ZDBGetViewIdsContainsColumnIds, with the columns passed as CSV, and stamps each returned
     * view's except-DDL time with curTime, with no child expansion; an empty result does nothing.
     */
    public static void updateChildViewConfig(ArrayList list, Long viewId, ZDBRequest req, Long curTime) throws Exception {
        String columnIds = ZDBGeneralUtil.getListAsCSV(list);
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewIdsContainsColumnIds", new Object[][]{{"COLUMNIDS", columnIds}, {"VIEWID", viewId}});
        List childList = SQLQueryAPI.getAsList(sql, 1, null);
        if (!(childList.isEmpty())) {
            setDesignModifiedExceptDDL((Long[]) childList.toArray(new Long[childList.size()]), req, curTime);
        }

    }
    
    /**
     * The server name with port and context name is encoded once and used as the suffix of the keys of persisted DataObjects.
     */
    private static void setServerPortCtx(HttpServletRequest request) throws Exception{
        // The first request that generates a key decides the suffix for the life of the process.
        if(serverPortCtx==null){
            serverPortCtx = IPUtil.getEncodedServerPortCtx(request);
        }
    }
    
    /**
     * Persists the DataObject with its drill details in DAOCONFIGMAP, so that later calls can fetch it by the returned key instead of constructing it again.
     */
    public static String persistDao(DataObject val, HashMap drillColDet, Set<String> drillKeySet, String key,HttpServletRequest request) throws Exception{     
       // A fresh key is made when none is given or the given key is no longer cached, for example
       // after 30 idle minutes, so callers must use the returned key. Example: seed 1000 gives
       // "1001" plus the suffix, then "1002" plus the suffix.
       if(key == null || getDao(key) == null){
            setServerPortCtx(request);
            synchronized (ZDBCacheAPI.class) {
                startdaoKeyVal = startdaoKeyVal + 1L;
                key = startdaoKeyVal + serverPortCtx;
            }
       }
       // Slot 3 is left null.
       Object[] value = new Object[4];
       value[0] = val;
       value[1] = drillColDet != null ? drillColDet : null;
       value[2] = drillKeySet;
      
       // drillKeySet must be a HashSet or null; any other Set implementation throws
       // ClassCastException here.
       HashSet<String> hset = (HashSet<String>)drillKeySet;
       
       long start = System.currentTimeMillis();
       LOGGER.log(Level.FINER," Size of Cache= " + DAOCONFIGMAP.size());
       // Putting under an existing key replaces the entry and restarts its 30-minute expiry.
       DAOCONFIGMAP.put(key,value);     
       LOGGER.log(Level.FINER, " Time taken to put into Cache= "+ (System.currentTimeMillis()-start));
       return key;
    }
    
    /**
     * Fetches the entry persisted for the given key from DAOCONFIGMAP, or null when there is none.
     */
    public static Object[] getDao(String key) {
        long start = System.currentTimeMillis();
        // getIfPresent counts as an access and restarts the entry's expiry; a null key returns
        // null without a lookup.
        final Object[] val = key != null ? DAOCONFIGMAP.getIfPresent(key) : null;
        LOGGER.log(Level.FINER, " Time taken to evict Entry From Cache= "+ (System.currentTimeMillis()-start));
        return val;
    }

    /** The organization the database belongs to. */
    public static Long getZsoidFromDbId(Long dbId) throws Exception {
        // Passes no request, so nothing is cached per request; dbId must be non-null because
        // getDBConfig returns null for it, and a missing database throws DB_NOT_PRESENT.
        return getDBConfig(dbId, null).getZsoId();
    }
}
