package com.adventnet.zoho.db.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.Jedis;

public class RedisUtilTest {

    /** A key moved to another Redis database keeps its value and the rest of its lifetime. */
    @Test
    public void migratedKeyKeepsItsLifetime() throws Exception {
        RedisNameSpace source = RedisNameSpace.getInstance("migration", 14), dest = RedisNameSpace.getInstance("migration", 15);
        String key = "migrated" + System.nanoTime();
        Jedis jedis = RedisConnectionUtil.getConnection(source);
        jedis.setex(key, 100, "kept");
        RedisConnectionUtil.returnConnection(jedis);
        RedisUtil.migrate(source, dest, key);
        Thread.sleep(500);
        jedis = RedisConnectionUtil.getConnection(dest);
        try {
            assertEquals("kept", jedis.get(key));
            assertTrue(jedis.ttl(key) > 90);
        } finally {
            jedis.del(key);
            RedisConnectionUtil.returnConnection(jedis);
        }
    }
}
