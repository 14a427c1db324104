/*
 * Picks the content cache implementation by cache mode, using the database-backed cache in mode 3.
 */
package com.adventnet.zoho.db.onpremise.server.cache.contentcache;

import com.adventnet.zoho.db.cache.ContentCache;
import com.adventnet.zoho.db.cache.util.ContentCacheObjCreator;
import com.adventnet.zoho.db.cache.util.ContentCacheUtil;

/**
 * This class is used in AOP env to create ContentCache object.
 */

public class ZAOPContentCacheObjCreator extends ContentCacheObjCreator {

    @Override
    protected ContentCache createContentCacheObj() {
        if(ContentCacheUtil.getCacheMode() == 3) {
            return new DBServerContentCache();
        } else {
            // In any other mode the cache table is emptied before the parent class's cache object
            // is returned.
            DBServerContentCacheUtil.truncateCacheTable();
            return super.createContentCacheObj();
        }

    }

}
