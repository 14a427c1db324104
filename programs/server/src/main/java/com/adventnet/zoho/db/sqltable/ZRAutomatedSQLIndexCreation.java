package com.adventnet.zoho.db.sqltable;

import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRAutomatedSQLIndexCreation {
    private static final Logger LOGGER = Logger.getLogger(ZRAutomatedSQLIndexCreation.class.getName());

    /**
     * Queues a slow or killed query ("type,owner ZUID,query") for the indexes that may speed it
     * up, unless it was indexed already. A failure is only logged.
     */
    public static void storeSlowQueriesForIndexing(int type, String query, Long ownerZuid) {
        try {
            if (RedisAPI.zscore(RedisConstants.GENERAL, RedisConstants.ALREADY_INDEXED_QUERIES, query) == null) {
                RedisAPI.lpush(RedisConstants.GENERAL, RedisConstants.AUTO_INDEXING_QUERIES, type + "," + ownerZuid + "," + query);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Slow query not queued for indexing", e); // No I18N
        }
    }
}
