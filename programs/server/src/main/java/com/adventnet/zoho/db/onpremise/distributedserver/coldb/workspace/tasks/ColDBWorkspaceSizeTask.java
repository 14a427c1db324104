/*
 * Scheduled job that snapshots the data size of each workspace returned by the GetWorkspaceSizes
 * query and stores one ColDBWorkSpaceSize record per row through the shared entity manager.
 * executeTask maps each row's first column to the workspace ID and its second column, a
 * BigDecimal, to a long size, stamping each record with the current time. The static helpers
 * register the job to run every hour when no task input row named ColDBWorkspaceSizeTask exists
 * yet, or delete the schedule found under that name.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks;

import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics.ColDBWorkSpaceSize;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics.ColDBWorkspaceSizeManager;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ColDBWorkspaceSizeTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ColDBWorkspaceSizeTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        String query = SQLQueryAPI.getSQLString("GetWorkspaceSizes");
        ArrayList<Object[]> resultList = SQLQueryAPI.getAsListOfArray(query, null);
        List<ColDBWorkSpaceSize> metrics = resultList.stream()
            .map(object -> ColDBWorkSpaceSize.builder()
                .workspaceId((Long) object[0])
                .workspaceSize(convert(object[1]))
                .createdTime(System.currentTimeMillis())
                .build())
            .collect(Collectors.toList());

        // All records from one run are stored through a single addAll call. An empty result passes
        // an empty list.
        ColDBWorkspaceSizeManager.INSTANCE().getMetricManager().addAll(metrics);
    }
    
    /**
     * longValue drops any fractional part, so 1024.7 becomes 1024. A null size would throw when
     * longValue is called.
     */
    private Long convert(Object object) {
        BigDecimal value = (BigDecimal) object;
        return value.longValue();
    }

    public static void deleteScheduleIfExists() throws Exception {
        // Does nothing when no instance ID is found for the task name.
        NullSafeExecutor.acceptIfPresentSafely(ZROPInitialSetup.getInstanceIdByTaskName("ColDBWorkspaceSizeTask"), instanceId -> {
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            LOGGER.log(Level.INFO, "ColDBWorkspaceSizeTask task has been deleted successfully");
        });
    }

    public static void addScheduleIfNotExists() throws Exception {
        // The presence check on ZR_Task_Input keeps repeated calls from adding a second schedule
        // for the same task.
        if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME", "ColDBWorkspaceSizeTask")) {
            String[] schedulerDetails = new String[] {"ColDBWorkspaceSizeTask", ColDBWorkspaceSizeTask.class.getName()};
            // The interval string schedules the job to run once every hour.
            MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(schedulerDetails, null, "1_hours", false);
            mjp.setOwnerZuId(-2L);
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            mjp.setThreadPoolName(ZRNewSchedulerConstants.ZR_TASK_COLUMNARDB_THREADPOOL_NAME);
            ZDBSchedulerUtil.addSchedule(mjp, ojp);
            LOGGER.log(Level.INFO, "ColDB Workspace size calculating task Initialized");
        }
    }
}
