package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.Map;

/**
 * The properties of one domain kept in a Redis hash, shared by the application servers. Where the
 * hash has no value for a property, the domain's own settings give it.
 */
public class DomainMapRedisHolder {

    public static final RedisNameSpace NAMESPACE = RedisConstants.GENERAL;

    private final String key;
    private final Map<String, Object> settings;

    public DomainMapRedisHolder(String key, Map<String, Object> settings) {
        this.key = key;
        this.settings = settings;
    }

    public String getValue(String name) {
        String value = RedisAPI.hget(NAMESPACE, key, name);
        if (value == null && settings != null && settings.get(name) != null) {
            value = settings.get(name).toString();
        }
        return value;
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Drops the properties held in Redis, so that the domain's settings give them again. */
    public void deleteAllProps() {
        RedisAPI.del(NAMESPACE, key);
    }
}
