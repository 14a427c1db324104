/*
 * Implements AutoGenCache by handing each call to the AutoGenCacheAPI singleton. Ids become
 * partition ids, and the list calls always use the default partition.
 */
package com.adventnet.zoho.db.onpremise.server.cache.autogen;

import com.adventnet.zoho.db.autogenviews.cache.AutoGenCache;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

public class AutoGenCacheImpl implements AutoGenCache {
    /**
     * id is unboxed to long, so a null id throws NullPointerException; expireTime is in seconds.
     */
    public void setExpire(Long id, String key, String value, int expireTime) {
        AutoGenCacheAPI.getInstance().put(id, key, value, expireTime);
    }

    public String get(Long id, String key) {
        return AutoGenCacheAPI.getInstance().get(id, key);
    }

    public void del(Long id, String key) {
        AutoGenCacheAPI.getInstance().del(id, key);
    }

    public Boolean exist(Long id, String key) {
        return AutoGenCacheAPI.getInstance().exists(id, key);
    }

    /**
     * nameSpace is ignored, and the value goes to the default partition 0 whatever partition the
     * key-value calls use.
     */
    public Long rpush(RedisNameSpace nameSpace, String key, String value) {
        AutoGenCacheAPI.getInstance().rpush(key, value);
        // the list length is not tracked
        return -1L;
    }

    public String lpop(RedisNameSpace nameSpace, String key) {
        return AutoGenCacheAPI.getInstance().lpop(key);
    }
}
