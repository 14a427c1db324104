/*
 * Maps a requested scheduler thread pool name onto the on-premise pool that will run the task and
 * keeps the result in threadPoolName, which getThreadPoolName returns. setThreadPoolName folds
 * known default and async names into "analytics.onpremise.default", import and connector names
 * into "analytics.onpremise.import", and mail-schedule, integration and alert names into
 * "analytics.onpremise.common". A short list of other names is stored unchanged, and any other
 * name is rejected. getCalendarFreq reports the frequency held by the parent class in lower case.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.AbstractRepInfo;
import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;
import com.adventnet.zoho.db.framework.server.scheduler.RepetitionInfo;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;

import java.util.logging.Logger;

/**
 * This class implements all the behaviors of AbstractRepInfo. 
 *
**/
public class ZropRepInfo extends AbstractRepInfo implements RepetitionInfo 
{

    private static final Logger LOGGER = Logger.getLogger(ZropRepInfo.class.getName());
    /**
     * Holds the default pool until setThreadPoolName changes it, so a task whose pool is never set
     * runs on the default pool.
     */
    private String threadPoolName ="analytics.onpremise.default";
    
	@Override
	public void createCalendarRepetition(String repetitionName, OptCalendarProps optionalCalendarProps) throws Exception {

	}

	@Override
	public void createPeriodicRepetition(String repeatCount, boolean addZsoidToRepeatCount) throws Exception {

	}

	@Override
	public void setCalendarFreq(String repFreq) {

	}

	@Override
	public String getCalendarFreq() {
		// If the parent's frequency is null, toLowerCase throws a NullPointerException.
		return super.getRepFreq().toLowerCase();
	}

	@Override
	public void deleteRepetitionName(String repetitionName, boolean raiseException) throws Exception {

	}

	@Override
	public void setThreadPoolName(String threadPoolName) {
            // A null argument fails here with a NullPointerException, because equals is called on
            // the argument.
            if(threadPoolName.equals(ZR_TASK_DEFAULT_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_ASYNC_EXPORT_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_ASYNC_IMPORT_THREADPOOL_NAME))
            {
                this.threadPoolName = "analytics.onpremise.default";
            }
            else if(threadPoolName.equals(ZDBImportUtil.ZR_IMPORT_THREADPOOL_NAME) || threadPoolName.equals(CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_CONNECTOR_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_BASIC_IMPORT_THREADPOOL_NAME))
            {
                this.threadPoolName = "analytics.onpremise.import";
            }
            else if(threadPoolName.equals(ZDBExportConstants.ZRS_MAILSCH_THREADPOOL_NAME) || threadPoolName.equals(ZR_TASK_INTEG_THREADPOOL_NAME) ||  threadPoolName.equals(ZR_TASK_ALERT_THREADPOOL_NAME))
            {
                this.threadPoolName = "analytics.onpremise.common";
            }
            else
            {
                // Names accepted unchanged are the remote-DB cache refresh, columnar-DB and
                // cloud-function pools, any name starting with "analytics.onpremise.", and the
                // pool that the scheduler utility resolves for the key
                // "za.task.cloud.dxengine.threadpoolname". For example,
                // "analytics.onpremise.reports" passes on its prefix and is stored as given.
                if((!threadPoolName.equals(ZR_TASK_REMOTEDB_CACHE_REFRESH_THREADPOOL_NAME))&&(!threadPoolName.startsWith("analytics.onpremise."))&&(!threadPoolName.equals(ZR_TASK_COLUMNARDB_THREADPOOL_NAME)) && (!threadPoolName.equals(ZR_TASK_CLOUD_FUNCTION_THREADPOOL_NAME))&&(!threadPoolName.equals(APIFactoryProvider.getSchedulerUtil().getThreadPoolName("za.task.cloud.dxengine.threadpoolname")))){
                // The field keeps its earlier value when the name is rejected.
                throw new IllegalArgumentException("Unknown thread pool name. " + threadPoolName);
                   }
                this.threadPoolName = threadPoolName;
            }
	}

	@Override
	public String getThreadPoolName() {
		return this.threadPoolName;
	}

}
