// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

/** Entry point to the caches of the distribution. */
public final class PCCacheAPI {

    private static final PCCacheAPI INSTANCE = new PCCacheAPI();
    private final CacheManager cacheManager = new CacheManager();

    private PCCacheAPI() {
    }

    public static PCCacheAPI INSTANCE() {
        return INSTANCE;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }
}
