/*
 * Registers the two pregeneration scheduler tasks for the cluster identified by the thread-local
 * API's DB master id. addPreGenTasksIfAbsent calls addSchedulerTaskIfAbsent for the generation
 * task and the queue cleaner. Each check-and-add runs in its own new transaction, and a task is
 * added only when no instance id exists for its name, cluster and variable. Repeated calls
 * therefore leave tasks that are already registered unchanged.
 */
package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPPregenSchedulerUtil {
    private static final Logger LOGGER = Logger.getLogger(OPPregenSchedulerUtil.class.getName());

    /**
     * time is a schedule label such as "2_Minutes", passed unchanged to
     * ZDBSchedulerUtil.updateSchedule.
     */
    static void addSchedulerTaskIfAbsent(final String taskName, final String taskClass, final String taskVar, String time) throws Exception {
        TransactionUtil.invokeInNewTransaction((callBackData) -> {
            	String[] schedulerDetails = new String[]{taskName, taskClass, taskVar};
                Long instanceId = getInstanceId(schedulerDetails);
                if (instanceId == null) {
                	LOGGER.log(Level.INFO, "Going to add {0} task.", taskName);
                    // The cluster id is read again from the thread-local API, so this must run on
                    // a thread where that API is set.
                    String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
                    ZDBSchedulerUtil.updateSchedule(clusterId, "java.lang.String",
                        time, schedulerDetails,
                        true, null, Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE), null, true,
                        "analytics.onpremise.pregen");
                    LOGGER.log(Level.INFO, "{0} task has been added successfully.", taskName);
                }
                // Returns true whether or not a task was added.
                return true;
            }, null);
    }

    public static void addPreGenTasksIfAbsent() throws Exception {
    	addSchedulerTaskIfAbsent("OPPregenTask", "com.adventnet.zoho.db.onpremise.server.pregen.OPPregenTask", "PregenerationTask_CLUSTERID", "2_Minutes");
    	addSchedulerTaskIfAbsent(OPPregenQueueCleanerTask.TASK_NAME, OPPregenQueueCleanerTask.CLASS_NAME, OPPregenQueueCleanerTask.CLUSTER_ID_VAR, "5_Minutes");
    }

    /**
     * Only elements 0 and 2 of the array, the task name and variable, are used with the cluster
     * id; the class name plays no part in the lookup.
     */
    private static Long getInstanceId(String[] schedulerDetails) throws Exception {
        String taskName = schedulerDetails[0];
        String taskVar  = schedulerDetails[2];
        String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
        return ZDBSchedulerUtil.getInstanceId(taskName, clusterId, taskVar);
    }

}
