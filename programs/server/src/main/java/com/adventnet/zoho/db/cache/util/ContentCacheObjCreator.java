package com.adventnet.zoho.db.cache.util;

import com.adventnet.zoho.db.cache.ContentCache;

/**
 * Makes the content cache of the current cache mode. Modes 0 to 2 (none, the JVM map, Redis) are
 * served by ZDBContentCacheAPI itself and need no content cache object; a server with a mode of its
 * own overrides createContentCacheObj.
 */
public class ContentCacheObjCreator {

    protected ContentCache createContentCacheObj() {
        return null;
    }
}
