/*
 * Scheduled job that takes databases queued for full SRL computation from a Redis sorted set,
 * whose scores hold each database's data modification time, and rebuilds their SRL data. Only
 * entries older than a processing buffer are taken, each database is handled in turn with its own
 * error handling, and an entry is removed only if its score did not change while the database was
 * processed.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBSRLUpdaterTask extends ZRTask implements RedisConstants, CacheConstants, ZDBMetaDataConstants {

    public static final Logger LOGGER = Logger.getLogger(ZDBSRLUpdaterTask.class.getName());

    public long startTime;

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        try {
            // Set per run and read only for the timing log.
            startTime = System.currentTimeMillis();
            if (isSRLUpdaterTaskEnabled()) {
                String clusterId = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "CLUSTERIP");
                LOGGER.log(Level.INFO, "SRLDataUpdater Scheduler for cluster Id : {0} Started.", clusterId);
                process();
                LOGGER.log(Level.INFO, "SRLDataUpdater Scheduler Time taken : {0}", System.currentTimeMillis() - startTime);
            } else {
                LOGGER.log(Level.INFO, "SRLDataUpdater disabled");
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the scheduler sees the run as finished.
            LOGGER.log(Level.SEVERE, "Error in SRLDataUpdater Task", e);
        }
    }

    public static boolean isSRLUpdaterTaskEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("srl.updater.scheduler.enable", "true"));
    }

    /**
     * Off unless set to true, in which case process still updates column types but computes no SRL
     * data.
     */
    public static boolean isSRLFullDataComputationEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("srl.updater.scheduler.full.data.compute.enable", "false"));
    }

    public void process() throws Exception {
        ZDBRequest request = ZDBRequest.getDummyRequest("SRLUpdater", "updater@example.com", "SRLUPDATER", -4l);
        Long ZDBSRLPROCESSINGBUFFERTIME = Long.parseLong(ZDBGlobalSettings.get("zdb.srl.processing.buffer.time", "1800000"));
        Long ZDBSRLDBIDRETRIEVALBUFFERTIME = Long.parseLong(ZDBGlobalSettings.get("zdb.srl.retrieval.buffer.time", "3600000"));
        // Takes scores up to now minus the buffer (default 1800000 ms, 30 minutes), so a database
        // modified in the last half hour waits for a later run.
        Map<String, Double> dbIdsFullSRLComp = RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL, "PREGENERATION_QUEUEDBID_DATA_MODIFIED_SRL__FULLSRLCOMPUTATION", 0, System.currentTimeMillis() - ZDBSRLPROCESSINGBUFFERTIME);
        Iterator it = dbIdsFullSRLComp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Long dbId = Long.parseLong(pair.getKey().toString());
            try {
                ZDBSRLDataUpdationTask srlObj = ZDBSRLUtil.getSRLTaskObjBasedOnDatabase(dbId, request);
                // Runs for every queued database, even when full computation is disabled or the
                // database cannot be processed yet.
                ZDBSRLUtil.updateColTypeBasedOnUsage(dbId);
                Double dbDataModTime = (Double) pair.getValue();
                // The retrieval buffer, default 3600000 ms or one hour, is passed to the task's
                // own readiness check.
                if (isSRLFullDataComputationEnabled() && srlObj.canBeProcessedForSRL(ZDBSRLDBIDRETRIEVALBUFFERTIME, true)) {
                    srlObj.computeSRLDataForDbId();
                    // Re-reads scores from t to t+1 after computing; if the database was queued
                    // again meanwhile with a newer time, e.g. 1600 instead of 1000, the scores no
                    // longer match and the entry stays for the next run.
                    Map<String, Double> queuedNow = RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL, "PREGENERATION_QUEUEDBID_DATA_MODIFIED_SRL__FULLSRLCOMPUTATION", dbDataModTime.longValue(), dbDataModTime.longValue() + 1);
                    if (queuedNow != null && dbDataModTime.equals(queuedNow.get(dbId.toString()))) {
                        RedisAPI.zrem(RedisConstants.GENERAL, "PREGENERATION_QUEUEDBID_DATA_MODIFIED_SRL__FULLSRLCOMPUTATION", dbId.toString());
                    }
                }
            } catch (Exception e) {
                // A failure on one database is logged and the loop goes on; its entry stays
                // queued.
                LOGGER.log(Level.INFO, "Exception while process srl updation for dbid " + dbId, e);
            }
            // Pauses 100 ms between databases.
            Thread.sleep(100);
        }
    }
}
