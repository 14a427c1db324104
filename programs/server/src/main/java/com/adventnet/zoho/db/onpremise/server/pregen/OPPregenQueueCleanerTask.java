/*
 * Scheduled task that deletes pregeneration queue rows by their EXPIRY_TIME across all clusters.
 * The cluster id supplied by the schedule is only parsed and logged. executeTask checks a
 * configuration switch, parses the cluster id from the schedule variable, and then runs the
 * delete. Failures inside the delete are logged and swallowed, while failures before it, such as a
 * non-numeric cluster id, are logged and rethrown to the scheduler.
 */
package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.fw.entity.DataStore;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPPregenQueueCleanerTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(OPPregenQueueCleanerTask.class.getName());

    /**
     * OPPregenSchedulerUtil registers the task with these three values; CLASS_NAME repeats this
     * class's fully qualified name, so renaming or moving the class means updating it.
     */
    public static final String TASK_NAME = "OPPregenQueueCleanerTask";
    public static final String CLASS_NAME = "com.adventnet.zoho.db.onpremise.server.pregen.OPPregenQueueCleanerTask";
    public static final String CLUSTER_ID_VAR = "OPPregenQueueCleanerTask_CLUSTERID";

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        long startTime = System.currentTimeMillis();
        // The value is read before the enabled check, so a disabled run still performs this
        // lookup.
        String fetchClusterIdString = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, CLUSTER_ID_VAR);
        try {
            if (!isEnabled()) {
                LOGGER.log(Level.INFO, "On-premise pregeneration queue cleaner task is disabled");
                return;
            }
            // A null or non-numeric value throws NumberFormatException, which the catch below logs
            // and rethrows.
            Long clusterId = Long.valueOf(fetchClusterIdString);
            deleteExpiredQueueEntries(clusterId);
            LOGGER.log(Level.INFO, "On-premise pregeneration queue cleaner task completed in {0} ms", (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in OPPregenQueueCleanerTask", e);
            throw e;
        }
    }

    private void deleteExpiredQueueEntries(Long clusterId) {
        try {
            // One timestamp is used for both the criteria and the log lines, so the logged cutoff
            // is the one applied.
            long currentTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO,
                    "OPPregenQueueCleanerTask: Starting global expired-entry cleanup. Triggered for cluster {0}, expiry cutoff {1}",
                    new Object[]{clusterId, currentTime});
            // No cluster condition is added, so rows from every cluster are tested; a second
            // condition compares EXPIRY_TIME with null using code 1 and is ANDed with the time
            // condition.
            Criteria criteria = new Criteria(Column.getColumn(OPPregenQueueApi.QueueEntry.TABLE, OPPregenQueueApi.QueueEntry.EXPIRY_TIME), currentTime, 7)
                    .and(new Criteria(Column.getColumn(OPPregenQueueApi.QueueEntry.TABLE, OPPregenQueueApi.QueueEntry.EXPIRY_TIME), null, 1));

            // deleteByQuery returns the number of deleted rows, which is logged below.
            int deletedCount = DataStore.deleteByQuery(OPPregenQueueApi.QueueEntry.class, (query) -> {
                DeleteQuery deleteQuery = query;
                deleteQuery.setCriteria(criteria);
            });
            LOGGER.log(Level.INFO, "OPPregenQueueCleanerTask: Expired-entry cleanup completed. Deleted {0} queue entries across all clusters with expiry time before {1}", new Object[]{deletedCount, currentTime});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while cleaning expired pregen queue entries. Triggered for cluster {0}", clusterId);
            LOGGER.log(Level.SEVERE, "Exception while cleaning expired pregen queue entries", e);
        }
    }

    /**
     * Enabled by default; any value other than a case-insensitive "true" disables the task,
     * following Boolean.parseBoolean.
     */
    private static boolean isEnabled() {
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("za.op.pregeneration.queue.cleaner.enabled", "true"));
    }
}
