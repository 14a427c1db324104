/*
 * Holds time-unit names and the on-premise thread-pool names; each pool name starts with
 * THREAD_POOL_NAME_PREFIX, so ZropRepInfo.setThreadPoolName keeps any of them unchanged.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

public class ZropSchedulerConstants {
    
    public static final String  SECONDS = "seconds";
    public static final String  MINUTES = "minutes";
    public static final String  HOURS = "hours";
    public static final String THREAD_POOL_NAME_PREFIX = "analytics.onpremise.";
    public static final String ZROP_TASK_DEFAULT_THREAD_POOL_NAME = "analytics.onpremise.default";
    public static final String ZROP_TASK_IMPORT_THREAD_POOL_NAME = "analytics.onpremise.import";
    public static final String ZROP_TASK_COMMON_THREAD_POOL_NAME = "analytics.onpremise.common";
    public static final String ZROP_TASK_PREGEN_THREAD_POOL_NAME = "analytics.onpremise.pregen";
}
