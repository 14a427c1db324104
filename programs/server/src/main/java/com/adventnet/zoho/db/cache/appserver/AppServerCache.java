/*
 * Keeps an in-memory index of response-cache entries whose bodies live in a database, and serves a
 * cached response only when the view, its container and its dependent views have not changed since
 * the entry's time. On a miss, the first thread for a key is registered as the producer and gets
 * null, so its caller builds the response. Later threads for the same key poll until the
 * producer's entry is gone or its thread has died, then read again without the modification
 * checks. storeCacheInAppServer records a new entry, and releaseHoldingThreads frees the waiters,
 * optionally with an error that they rethrow. The remaining methods expire, clear, reload and
 * report on the index, using shared counters indexed in parallel with CACHESTATSSTRING.
 */
package com.adventnet.zoho.db.cache.appserver;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.sas.container.AppResources;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openjdk.jol.info.GraphLayout;

import org.json.JSONObject;

/**
 * The constant interfaces are implemented so that names such as CACHESTATSSTRING and
 * DUPLICATE_REQ_WAIT_TIMEOUT_ERR can be used unqualified.
 */
public class AppServerCache implements CacheConstants, SQLQueryColConstants, ZDBCommonErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(AppServerCache.class.getName());

    /**
     * Maps a cache key to an array whose slot 0 is the database cache id, slot 1 the time compared
     * against view modification times and expiry, and slot 2 the stored value's size in bytes.
     */
    private static final Map<String, Object[]> APPSERVER_CACHE_KEYS = new ConcurrentHashMap<String, Object[]>();
    /**
     * Holds the one thread per key that missed first and is expected to produce the response; its
     * presence is what makes other threads wait.
     */
    private static final Map<String, Thread> ACTIVE_REQUESTS = new ConcurrentHashMap<String, Thread>();
    /**
     * Keeps a key's failure as {time recorded in millis, exception}. While present, that time
     * replaces the cached modification time, and waiting readers rethrow the exception.
     */
    private static final Map<String, Object[]> FAILED_REQUESTS = new ConcurrentHashMap<String, Object[]>();
    /**
     * Keys whose last store attempt failed; keepHoldOnThread returns null at once for these
     * instead of electing a producer or waiting.
     */
    private static final ConcurrentLinkedQueue<String> NOT_CACHEABLES = new ConcurrentLinkedQueue<String>();
    private static final AtomicInteger COUNT_OF_HOLD_THREAD = new AtomicInteger(0);
    /**
     * Case-insensitively finds one of five JSON field names followed by a quoted word value,
     * capturing the value; getDataCacheDetails uses it to classify keys by view type.
     */
    private static final Pattern PATTERN = Pattern.compile("(?i)(?:\"(?:CHARTVIEWACTION|PARENT_VIEW_TYPE|ZDBACTION|ACTION_|WIDGETACTION)\":\"(\\w+)\")");
    /**
     * One counter per label in CACHESTATSSTRING, read by printInfo and getTotalMiss.
     */
    private static final long[] CACHE_STATS_COUNTER = new long[CACHESTATSSTRING.length];

    /**
     * response will be stored in the app server cache if the app server cache is enabled and the value is not null.
     * If the response could not be stored, the key is marked as not cacheable.
     *
     * @param key - cache key value
     * @param value - cache response
     */
    public static void storeCacheInAppServer(String key, String value) {
        // A null value is ignored outright, neither stored nor marked as not cacheable.
        if (AppServerCacheUtil.isAppServerCacheEnabled() && value != null) {
            Object[] tempObj = APPSERVER_CACHE_KEYS.get(key);
            // The previous cache id, or -1 when the key is unknown, is passed so the database
            // layer can relate the new row to the old one.
            long oldCID = (tempObj != null) ? (long) tempObj[0] : -1;
            Object[] keyObj = AppServerCacheUtil.putDataCacheIntoDB(key, value, oldCID);
            if (keyObj != null) {
                APPSERVER_CACHE_KEYS.put(key, keyObj);
                // A successful store lifts an earlier not-cacheable mark so the key can be waited
                // on again.
                NOT_CACHEABLES.remove(key);
            } else {
                // The contains check keeps the key in the queue only once, since a queue accepts
                // duplicates.
                if (!NOT_CACHEABLES.contains(key)) {
                    NOT_CACHEABLES.add(key);
                }
                APPSERVER_CACHE_KEYS.remove(key);
                // Waiters are released with no error, so on their retry they find no entry, see
                // the not-cacheable mark and return null instead of waiting out the timeout.
                releaseHoldingThreads(key, null, null);
            }

        }
    }

    /**
     * method to validate the data change in the view and return the cache
     *
     * @param key
     * @param objId
     * @param req
     *
     * @return - cached response
     *
     * @throws Exception
     */
    public static JSONObject getCacheIfNotModified(String key, Long objId, ZDBRequest req) throws Exception {

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // New views are counted in slot 0 and skip the cache entirely.
        if (ViewConfig.isNew(objId)) {
            CACHE_STATS_COUNTER[0]++;
            return null;
        }
        // When content caching is off for this view, null is returned without touching any counter
        // or wait state.
        if (!ZDBContentCacheAPI.isCacheEnabled((Long) vc.viewDet[11],
                (Long) vc.viewDet[6],
                ZDBContentCacheAPI.getViewType(vc, req),
                req)) {
            return null;
        }
        JSONObject resObj = appServerCache(key, objId, req, 0, 1, true, vc);
        Object[] failedObj = FAILED_REQUESTS.get(key);
        // A null result with a recorded failure means the producer this thread waited on failed,
        // so the waiter rethrows that same exception rather than recomputing.
        if (resObj == null && failedObj != null) {
            throw (Exception) failedObj[1];
        }
        return resObj;
    }

    /**
     * timer and recursiveCount carry the accumulated wait and attempt count across retries from
     * keepHoldOnThread. needToCheckModTime is false on those retries, so the entry written by the
     * producer is accepted without revalidation.
     */
    private static JSONObject appServerCache(String key, Long objId, ZDBRequest req, int timer, int recursiveCount, boolean needToCheckModTime, ViewConfig vc) throws Exception {
        String cacheMiss = null;
        try {
            long cacheId = -1;
            long modifiedTimeInAppServer;
            Object[] failedObj = FAILED_REQUESTS.get(key);
            if (failedObj != null) {
                // With a recorded failure, the failure time stands in for the entry's modification
                // time and there is no cache id, because the lookup below is skipped.
                modifiedTimeInAppServer = (long) failedObj[0];
            } else {
                if (!APPSERVER_CACHE_KEYS.containsKey(key)) {
                    cacheMiss = CACHESTATSSTRING[9];
                    CACHE_STATS_COUNTER[9]++;
                    return keepHoldOnThread(key, objId, req, timer, recursiveCount, vc);
                }
                Object[] keyObj = APPSERVER_CACHE_KEYS.get(key);
                cacheId = (long) keyObj[0];
                modifiedTimeInAppServer = (long) keyObj[1];
            }
            Long modTime = (Long) vc.viewDet[15];
            // A null modification time counts as changed, so the entry is never trusted when the
            // view's time is unknown.
            if (needToCheckModTime && (modTime == null || modTime > modifiedTimeInAppServer)) {
                //App - Server Cache Miss
                cacheMiss = CACHESTATSSTRING[11];
                CACHE_STATS_COUNTER[11]++;
                return keepHoldOnThread(key, objId, req, timer, recursiveCount, vc);
            }
            Long dashBoardObjId = ZDBPermissionsHandler.getContainerIdIfPresent(ZDBCacheAPI.getConfig(objId, req), req);
            // Views inside a container are also invalidated by a newer container modification
            // time.
            if (needToCheckModTime && dashBoardObjId != null) {
                ViewConfig dasbBoardBVC = ZDBCacheAPI.getConfig(dashBoardObjId, req);
                modTime = (Long) dasbBoardBVC.viewDet[15];
                if (modTime == null || (modTime > modifiedTimeInAppServer)) {
                    cacheMiss = CACHESTATSSTRING[11];
                    CACHE_STATS_COUNTER[11]++;
                    return keepHoldOnThread(key, objId, req, timer, recursiveCount, vc);
                }
            }
            // Any dependent view modified after the entry's time forces a miss; on retries this
            // query is skipped.
            List modViews = needToCheckModTime ? ZDBContentCacheAPI.getModViews(vc, req, objId, modifiedTimeInAppServer) : null;
            if (modViews != null && modViews.size() > 0) {
                //App - Server Cache Miss
                cacheMiss = CACHESTATSSTRING[10];
                CACHE_STATS_COUNTER[10]++;
                return keepHoldOnThread(key, objId, req, timer, recursiveCount, vc);
            }

            // A failure recorded while this thread was checking stops it before the database read,
            // and the caller then rethrows the stored exception.
            if (FAILED_REQUESTS.containsKey(key)) {
                return null;
            }
            String value = AppServerCacheUtil.getDataCacheFromDB(key, cacheId, req, objId.toString());
            if (value == null) {
                cacheMiss = CACHESTATSSTRING[9];
                CACHE_STATS_COUNTER[9]++;
                // The index entry is dropped when the database no longer holds the value, so later
                // lookups go straight to the missing-key path.
                APPSERVER_CACHE_KEYS.remove(key);
                return keepHoldOnThread(key, objId, req, timer, recursiveCount, vc);
            }
            JSONObject cachedResp = new JSONObject(value);
            CACHE_STATS_COUNTER[34]++;
            //App - Server Cache Hit
            req.setAttribute("ALREADYCACHED", cachedResp);
            RequestLogUtil.addToAddtnlLogParams(req, "RESPONSE_FROM_APP_SERVER_CACHE");
            LOGGER.log(Level.FINE, "APPSERVER CACHE response for key {0} ", key);
            // The whole stored object is kept on the request under ALREADYCACHED, while only its
            // RESPSTR part is returned.
            return cachedResp.getJSONObject("RESPSTR");
        } catch (Exception e) {
            // An exception whose logged error code is 7068 propagates to the caller. Any other
            // exception is wrapped, logged and swallowed, and execution falls through to return
            // null, so the request is served as a miss.
            if (RequestLogUtil.logException(req, e, false).errCode.errorCode == 7068) {
                throw e;
            }
            ZDBException ex = new ZDBException(ZDBCommonErrorCodes.CHECK_AND_GET_CACHED_RESPONSE, null, e);
            LOGGER.log(Level.SEVERE, "APPSERVER CACHE RESPONSE FAILED");
            LOGGER.log(Level.SEVERE, "{0}", e.getStackTrace());
            RequestLogUtil.logException(req, ex, false);
        } finally {
            // Runs for every miss, including those that returned through keepHoldOnThread, but not
            // for pregen requests.
            if (!PregenUtil.isPregenRequest(req) && cacheMiss != null) {
                ZDBContentCacheAPI.constructKeyAndParamMap(req, ZDBGeneralUtil.getOwnerZuid(req));
            }
        }
        return null;
    }

    /**
     * The live array is returned, not a copy, so callers see and can change the running counts.
     */
    public static long[] getCacheStatsCounter() {
        return CACHE_STATS_COUNTER;
    }

    /**
     * Synchronized so the check and the insert happen as one step, letting exactly one thread per
     * key become the producer; that thread gets false, every later one true.
     */
    private static synchronized boolean isToBeWait(String key) {
        if (!ACTIVE_REQUESTS.containsKey(key)) {
            ACTIVE_REQUESTS.put(key, Thread.currentThread());
            return false;
        }
        return true;
    }

    /**
     * Returns null to the producer or when no wait applies, and otherwise waits and retries
     * through appServerCache. The counter is incremented before the not-cacheable check and
     * decremented in finally, so it counts every thread inside this method, not only the waiting
     * ones.
     */
    private static JSONObject keepHoldOnThread(String key, long objId, ZDBRequest req, int timer, int recursiveCount, ViewConfig vc) throws Exception {
        try {
            // The configured value is in milliseconds and defaults to 600000, which is 600
            // one-second polls.
            int defaultTimeout = AppResources.getInteger("appserver.duplicate.req.wait.timeout", 600000);
            int holedThreadCount = COUNT_OF_HOLD_THREAD.incrementAndGet();
            if(NOT_CACHEABLES.contains(key)){
                return null;
            }
            // Because the producer registers itself here, a thread whose earlier producer finished
            // can become the new producer on a later retry.
            if (isToBeWait(key)) {

                LOGGER.log(Level.INFO, "Loop count :: {0}, ObjID :: {1}", new Object[]{recursiveCount, objId});
                LOGGER.log(Level.INFO, "Thread is in waiting status for CacheKey => {0}, {1} threads are in waiting list.", new Object[]{key, holedThreadCount});
                // timer is not reset between retries, so the limit bounds the total wait. For
                // example, after 400000 ms waited, a retry that misses again has only 200000 ms
                // left before the timeout error.
                while (timer < defaultTimeout) {
                    try {
                        Thread reqThread = ACTIVE_REQUESTS.get(key);
                        // A missing entry means the producer released the key, and control falls
                        // to the break.
                        if (reqThread != null) {
                            if (reqThread.isAlive()) {
                                Thread.sleep(1000);
                                timer += 1000;
                                continue;
                            }
                            // A producer thread that died without releasing the key is treated as
                            // released with no error, so waiters are not held until the timeout.
                            releaseHoldingThreads(key, null, null);
                        }
                    } catch (Exception e) {
                        // An interruption or other failure while polling ends the wait with a null
                        // result, which the caller treats as a miss.
                        return null;
                    }
                    break;
                }
                // A timeout is reported as an exception instead of null, so the waiter does not go
                // on to recompute a response that another thread is still building.
                if (defaultTimeout <= timer) {
                    LOGGER.log(Level.INFO, "the process has been exit due to the process timeout. ( CacheKey => {0} )", key);
                    throw new ZDBException(DUPLICATE_REQ_WAIT_TIMEOUT_ERR, null, new Exception("Processing time exceeds the allowed time limit"));
                }
                recursiveCount++;
                // The retry skips the modification checks, because the entry was just written by
                // the producer.
                return appServerCache(key, objId, req, timer, recursiveCount, false, vc);
            }
        } finally {
            COUNT_OF_HOLD_THREAD.decrementAndGet();
        }
        return null;
    }

    public static void releaseHoldingThreads(String key, ZDBRequest req, Exception errorMes) {
        // With no key given, the key is taken from the request's CACHEKEY attribute.
        key = (key == null) ? (String) req.getAttribute("CACHEKEY") : key;
        if (key != null && errorMes != null) {
            // Recording the error before removing the active entry means waiters that see the key
            // released also see the failure on their retry.
            FAILED_REQUESTS.put(key, new Object[]{System.currentTimeMillis(), errorMes});
        } else {
            // Releasing without an error also clears any earlier failure, so the next request for
            // the key starts fresh.
            FAILED_REQUESTS.remove(key);
        }
        ACTIVE_REQUESTS.remove(key);
    }

    /**
     * method to release the cache Older than the time limit specified
     *
     * @param timeLimitInDays - Time boundary in days as long
     */
    public static void clearOldCache(long timeLimitInDays) {
        // Zero disables expiry entirely, in both memory and the database.
        if (timeLimitInDays != 0) {
            // The arithmetic is done in long because timeLimitInDays is a long. For example, 7
            // days gives 7*24*60*60*1000 = 604800000 ms subtracted from now.
            long expiryTime = System.currentTimeMillis() - (timeLimitInDays * 24 * 60 * 60 * 1000);
            APPSERVER_CACHE_KEYS.forEach((key, value) -> {
                if ((long) value[1] < expiryTime) {
                    String objId = null;
                    try {
                        // The key is parsed only to log its OBJID. A key that is not JSON, or has
                        // a non-string OBJID, still gets removed and is logged with null.
                        objId = (String) new JSONObject(key).get("OBJID");
                    } catch (Exception e) {
                    }
                    // Removing from a ConcurrentHashMap while iterating it with forEach is
                    // permitted and does not throw.
                    APPSERVER_CACHE_KEYS.remove(key);
                    LOGGER.log(Level.INFO, "cache data of OBJID-{0} has removed from AppServer due to exceed time period", objId);
                }
            });
            //Removing the older entries from DB as well
            AppServerCacheUtil.removeOlderEntriesFromCache(timeLimitInDays);
        }
    }

    public static void clearAllCacheFromAppServer() {
        APPSERVER_CACHE_KEYS.clear();
        AppServerCacheUtil.truncateDataCache();
    }

    /**
     * method to load the app server cache keys. Keys are loaded only when app server
     * cache is enabled
     */
    public static void loadCacheKeys() {
        if (AppServerCacheUtil.isAppServerCacheEnabled()) {
            // putAll adds to or overwrites existing entries but does not remove keys absent from
            // the database.
            APPSERVER_CACHE_KEYS.putAll(AppServerCacheUtil.getKeysFromDB());
        }
    }

    public static void printInfo(Appendable out) throws Exception {

        // A minSize of 0 doubles as "not yet set", so an entry of size 0 is replaced by the next
        // entry's size.
        long maxSize = 0, minSize = 0, totalSize = 0, totalKeySize = 0;
        int count = APPSERVER_CACHE_KEYS.size();
        for (Map.Entry<String, Object[]> entry : APPSERVER_CACHE_KEYS.entrySet()) {
            String key = entry.getKey();
            Object[] value = entry.getValue();
            // Value sizes come from the stored slot, while key sizes are measured with JOL as the
            // retained size of the String object graph.
            long valSize = (long) value[2], keySize = GraphLayout.parseInstance(key).totalSize();
            if (minSize > valSize || minSize == 0) {
                minSize = valSize;
            }
            if (maxSize < valSize) {
                maxSize = valSize;
            }
            totalSize += valSize;
            totalKeySize += keySize;
        }
        // The count guard avoids division by zero; with no entries both averages are 0 because the
        // totals are 0.
        long avgSize = (count != 0 ? totalSize / count : totalSize), avgKeySize = (count != 0 ? totalKeySize / count : totalKeySize);
        String totalCacheSizeinKB = (totalSize / 1024) + "KB";
        String totalKeySizeinKB = (totalKeySize / 1024) + "KB";
        //Cache mode 1 is for normal caching
        CACHE_STATS_COUNTER[33] = getTotalMiss();
        out.append("<br>Normal Caching:").append("<br>")
                .append("<br>Cache Mode :").append(String.valueOf(1)).append("<br>")
                .append("<br>Existing keys count in cache : <b>").append(String.valueOf(count)).append("</b><br>")
                .append("<br>Max size of the cache : ").append(String.valueOf(maxSize)).append("<br>")
                .append("<br>Min size of the cache : ").append(String.valueOf(minSize)).append("<br>")
                .append("<br>Average size of the cache : ").append(String.valueOf(avgSize)).append("<br>")
                .append("<br>Average size of the key : ").append(String.valueOf(avgKeySize)).append("<br>")
                .append("<br>Keys size in KB : <b>").append(totalKeySizeinKB).append("</b>")
                .append("<br><br>Cache size in KB : <b>").append(totalCacheSizeinKB).append("</b>");
        for (int i = 0; i < CACHE_STATS_COUNTER.length; i++) {
            // Only non-zero counters are printed, each with its matching label.
            if (CACHE_STATS_COUNTER[i] != 0) {
                out.append("<br><br>").append(CACHESTATSSTRING[i]).append(" : ").append((String.valueOf(CACHE_STATS_COUNTER[i])));
            }
        }
    }

    public static long getTotalMiss() {
        long sum = 0;
        // Sums every counter except the last two.
        for (int i = 0; i < CACHE_STATS_COUNTER.length - 2; i++) {
            sum += CACHE_STATS_COUNTER[i];
        }
        return sum;
    }

    public static JsonArray getDataCacheDetails() {
        JsonArray prop = new JsonArray();
        long pivotSize = 0;
        long summarySize = 0;
        long dataViewSize = 0;
        long chartSize = 0;
        long widgetSize = 0;
        long othersSize = 0;
        int pivotCount = 0;
        int summaryCount = 0;
        int dataViewCount = 0;
        int chartCount = 0;
        int widgetCount = 0;
        try {
            for (Map.Entry<String, Object[]> entry : APPSERVER_CACHE_KEYS.entrySet()) {
                Object[] value = entry.getValue();
                //Value contains three values Cache ID,lastmodifiedtime and value size in bytes
                Matcher matcher = PATTERN.matcher(entry.getKey());
                String viewType = null;
                // A match whose text has no "ACTION_" ends the search at once. ACTION_ matches
                // only set a fallback that later matches overwrite. For example, "ACTION_":"X"
                // followed by "ZDBACTION":"PIVOT" gives PIVOT.
                while (matcher.find()) {
                    if (!matcher.group().contains("ACTION_") || matcher.group().contains("parentViewType")) {
                        viewType = matcher.group(1);
                        break;
                    }
                    viewType = matcher.group(1);
                }

                // Keys with no match add only to the others size, never to any count.
                if (viewType == null) {
                    othersSize = othersSize + (long) value[2];
                } else if ("PIVOT".equals(viewType)) {
                    pivotCount++;
                    pivotSize = pivotSize + (long) value[2];
                } else if ("SUMMARY".equals(viewType)) {
                    summaryCount++;
                    summarySize = summarySize + (long) value[2];
                } else if ("CHARTVIEW".equals(viewType)) {
                    chartCount++;
                    chartSize = chartSize + (long) value[2];
                } else if ("DATAVIEW".equals(viewType)) {
                    dataViewCount++;
                    dataViewSize = dataViewSize + (long) value[2];
                } else if ("WIDGETVIEW".equals(viewType)) {
                    widgetCount++;
                    widgetSize = widgetSize + (long) value[2];
                }
            }
            // A recognized-but-unlisted type, such as a match on a value outside these five, is in
            // neither the per-type sums nor this total, yet it is still counted by the map size in
            // TotalViews.
            long totalSize = pivotSize + summarySize + chartSize + dataViewSize + widgetSize + othersSize;

            JsonObject doj = new JsonObject();
            doj.addProperty("view_name", "DataView");
            doj.addProperty("total_count", String.valueOf(dataViewCount));
            // Sizes are integer-divided to whole kilobytes, so anything under 1024 bytes shows as
            // 0 KB.
            doj.addProperty("total_size", dataViewSize / 1024 + " KB");
            prop.add(doj);

            JsonObject co = new JsonObject();
            co.addProperty("view_name", "ChartView");
            co.addProperty("total_count", String.valueOf(chartCount));
            co.addProperty("total_size", chartSize / 1024 + " KB");
            prop.add(co);

            JsonObject po = new JsonObject();
            po.addProperty("view_name", "PivotView");
            po.addProperty("total_count", String.valueOf(pivotCount));
            po.addProperty("total_size", pivotSize / 1024 + " KB");
            prop.add(po);

            JsonObject so = new JsonObject();
            so.addProperty("view_name", "SummaryView");
            so.addProperty("total_count", String.valueOf(summaryCount));
            so.addProperty("total_size", summarySize / 1024 + " KB");
            prop.add(so);

            JsonObject wo = new JsonObject();
            wo.addProperty("view_name", "WidgetView");
            wo.addProperty("total_count", String.valueOf(widgetCount));
            wo.addProperty("total_size", widgetSize / 1024 + " KB");
            prop.add(wo);

            JsonObject to = new JsonObject();
            to.addProperty("view_name", "TotalViews");
            to.addProperty("total_count", String.valueOf(APPSERVER_CACHE_KEYS.size()));
            to.addProperty("total_size", totalSize / 1024 + " KB");
            prop.add(to);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while computing cache size");
        }
        return prop;
    }

    /**
     * Reads directly from the database, with no freshness check and no waiting for a producer.
     */
    public static String getCacheFromAppServer(String key) {
        return AppServerCacheUtil.getDataCacheFromDB(key);
    }

}
