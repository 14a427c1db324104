package com.adventnet.zoho.db.cache.util;

import com.adventnet.zoho.db.cache.ContentCache;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.onpremise.server.cache.contentcache.ZAOPContentCacheObjCreator;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The content cache of the current cache mode (zdb.cache.mode) and the checks shared by the
 * content caches.
 */
public class ContentCacheUtil implements CacheConstants {

    private static final Logger LOGGER = Logger.getLogger(ContentCacheUtil.class.getName());

    private static final ContentCacheObjCreator CREATOR = new ZAOPContentCacheObjCreator();

    private static volatile ContentCache contentCache;
    private static volatile int currentMode = -1;

    public static int getCacheMode() {
        return ZDBContentCacheAPI.getCacheMode();
    }

    /**
     * The content cache of the current mode; null for the modes that ZDBContentCacheAPI serves
     * itself.
     */
    public static ContentCache getContentCache() {
        if (currentMode != getCacheMode()) {
            resetCacheMode();
        }
        return contentCache;
    }

    /**
     * Reads the cache mode again (after the settings change, e.g. when Redis goes away or comes
     * back) and, when it changed, makes the content cache of the new mode and loads it.
     */
    public static synchronized void resetCacheMode() {
        int mode = getCacheMode();
        if (mode == currentMode) {
            return;
        }
        ContentCache cache = CREATOR.createContentCacheObj();
        if (cache != null) {
            cache.loadCache();
        }
        contentCache = cache;
        currentMode = mode;
        LOGGER.log(Level.INFO, "Content cache mode set to {0} ({1})", new Object[]{mode, cache == null ? "built-in" : cache.getCachingMode()});
    }

    /**
     * The last modification of the view's design, or of the dashboard holding it when that is
     * later; null when either was never recorded.
     */
    public static Long getLastModTimeOfView(ZDBRequest req, ViewConfig vc) throws Exception {
        Long modTime = (Long) vc.viewDet[15];
        Long containerId = ZDBPermissionsHandler.getContainerIdIfPresent(vc, req);
        if (modTime != null && containerId != null) {
            Long containerModTime = (Long) ZDBCacheAPI.getConfig(containerId, req).viewDet[15];
            modTime = containerModTime == null ? null : Math.max(modTime, containerModTime);
        }
        return modTime;
    }

    /**
     * Why what was cached at cachedTime may no longer be served: the design changed after it
     * (modTime, null when unknown) or, with checkDataModification, the data of the view's tables
     * did. Data of a remote database is not tracked here. Null when nothing changed.
     */
    public static String getCacheMissIfModified(Long modTime, ZDBRequest req, long cachedTime, ViewConfig vc, boolean isRemoteDB, boolean checkDataModification) throws Exception {
        if (modTime == null || modTime > cachedTime) {
            return CACHESTATSSTRING[11];
        }
        if (checkDataModification && !isRemoteDB) {
            List<?> modViews = ZDBContentCacheAPI.getModViews(vc, req, vc.viewId, cachedTime);
            if (modViews != null && !modViews.isEmpty()) {
                return CACHESTATSSTRING[10];
            }
        }
        return null;
    }

    /**
     * A key pattern with * for any text (as Redis takes it) as an SQL LIKE pattern; the LIKE
     * wildcards in the pattern itself are escaped with a backslash.
     */
    public static String replaceAndGetPattern(String pattern) {
        StringBuilder like = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            if (c == '\\' || c == '%' || c == '_') {
                like.append('\\').append(c);
            } else if (c == '*') {
                like.append('%');
            } else {
                like.append(c);
            }
        }
        return like.toString();
    }

    /**
     * Checks that the cached response holds a response and stamps it with the build that made it
     * and, when missing, the time it was made.
     */
    public static void validateAndUpdateParams(JSONObject cacheObj, ZDBRequest request, long objId) {
        if (!cacheObj.has("RESPSTR")) {
            throw new IllegalArgumentException("Cached response of " + objId + " holds no response");
        }
        if (!cacheObj.has("GENTIME")) {
            cacheObj.put("GENTIME", System.currentTimeMillis());
        }
        cacheObj.put("BUILDVERSION", ZDBGeneralUtil.getCurrentBuildVersion());
    }

    /**
     * The largest response that may be cached, in bytes (dbserver.contentcache.max.size, 10 MB by
     * default).
     */
    public static long getCacheMaxSize() {
        return Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("dbserver.contentcache.max.size", "10485760"));
    }
}
