/*
 * Repetition info for on-premise jobs, in which repetition creation and deletion are no-ops and
 * the main work is normalising the thread pool a job runs in. setThreadPoolName maps the
 * framework's pool names onto the on-premise pools, which ZropScheduler.addJob reads back through
 * getThreadPoolName and passes to the job it submits. The calendar frequency is not stored by
 * setCalendarFreq; getCalendarFreq derives it from getRepFreq.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.scheduler.AbstractRepInfo;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;

import java.util.logging.Logger;

public class ZropRepInfo extends AbstractRepInfo implements RepetitionInfo {

    private static final Logger LOGGER = Logger.getLogger(ZropRepInfo.class.getName());
    /**
     * Used when setThreadPoolName is never called.
     */
    private String threadPoolName = ZropSchedulerConstants.ZROP_TASK_DEFAULT_THREAD_POOL_NAME;

    public void createPeriodicRepetition(final String repName, final boolean isRepNameUniqueForEachJob) throws Exception {
        //Nothing to do
    }

    public void createCalendarRepetition(final String repName, final OptCalendarProps ocp) throws Exception {
        //Nothing to do
    }

    public void setCalendarFreq(final String calendarFreq) {
        //Nothing to do
    }

    public String getCalendarFreq() {
        // Lower-cases the inherited frequency, so DAILY becomes daily; ZropScheduler upper-cases
        // the same value again before CalendarRowConfig.ScheduleType.valueOf.
        return getRepFreq().toLowerCase();
    }

    @Override
    public void setThreadPoolName(final String threadPoolName) {
        // Names fall into four groups. The framework default and async export/import pools
        // collapse into the default pool; the import and connector pools go to the import pool;
        // the mail schedule, integration and alert pools go to the common pool. A null name throws
        // NullPointerException from equals.
        if (threadPoolName.equals(ZR_TASK_DEFAULT_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_ASYNC_EXPORT_THREADPOOL_NAME) ||
            threadPoolName.equals(ZR_TASK_ASYNC_IMPORT_THREADPOOL_NAME)) {
            this.threadPoolName = ZropSchedulerConstants.ZROP_TASK_DEFAULT_THREAD_POOL_NAME;
        } else if (threadPoolName.equals(ZDBImportUtil.ZR_IMPORT_THREADPOOL_NAME) ||
            threadPoolName.equals(CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME) ||
            threadPoolName.equals(ZR_TASK_CONNECTOR_THREADPOOL_NAME) ||
            threadPoolName.equals(ZR_TASK_BASIC_IMPORT_THREADPOOL_NAME)) {
            this.threadPoolName = ZropSchedulerConstants.ZROP_TASK_IMPORT_THREAD_POOL_NAME;
        } else if (threadPoolName.equals(ZDBExportConstants.ZRS_MAILSCH_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_INTEG_THREADPOOL_NAME) ||
            threadPoolName.equals(ZR_TASK_ALERT_THREADPOOL_NAME)) {
            this.threadPoolName = ZropSchedulerConstants.ZROP_TASK_COMMON_THREAD_POOL_NAME;
        } else if (threadPoolName.equals(ZR_TASK_REMOTEDB_CACHE_REFRESH_THREADPOOL_NAME) ||
            threadPoolName.startsWith(ZropSchedulerConstants.THREAD_POOL_NAME_PREFIX) || threadPoolName.equals(ZR_TASK_COLUMNARDB_THREADPOOL_NAME)) {
            // Kept as given, for example analytics.onpremise.pregen; a name in no group throws
            // IllegalArgumentException and leaves the previous pool unchanged.
            this.threadPoolName = threadPoolName;
        } else {
            throw new IllegalArgumentException("Unknown thread pool name. " + threadPoolName);
        }
    }

    @Override
    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void deleteRepetitionName(final String repName, final boolean ignoreEx) throws Exception {
        //Nothing to do
    }
}
