package com.adventnet.zoho.db.framework.server.scheduler;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.zoho.bi.serverframework.db.Adapter;

import java.util.HashMap;
import java.util.List;

/**
 * The server's scheduler: schedules are kept as task metadata (ZR_Task_Input and its
 * ZR_Default_Task_Input rows) beside the job that the scheduling engine runs. ZDBSchedulerUtil
 * hands every call to the implementation that APIFactoryProvider gives.
 */
public interface ZRSchedulerUtilAPI
{
	void initialize();

	void viewZRTaskThreadPools(String zsoid, Appendable out);

	void modifyZRTaskThreadPool(String zsoid, String oldGroupName, Appendable out);

	void viewZRTaskThreadPools(Long innerWorkspaceID, Appendable out);

	void modifyZRTaskThreadPool(Long innerWorkspaceID, String oldGroupName, Appendable out);

	void setNextExecutionTime(long instanceId, long nextExTimeInMilliSecs) throws Exception;

	void setClassName(long instanceId, String className) throws Exception;

	Object getServiceID() throws Exception;

	String getThreadPoolName(String key);

	String getActualThreadPoolName(String threadPoolName, Long zsoid);

	Long addSchedule(MandatoryJobProps mjp, OptJobProps ojp) throws Exception;

	void deleteSchedule(Long instanceId) throws Exception;

	void deleteSchedule(Long instanceId, boolean delJobFromOurMetaDataOnly) throws Exception;

	void deleteSchedule(Long instanceId, boolean delJobFromOurMetaDataOnly, Adapter adapter) throws Exception;

	void deleteScheduleTask(Long instanceId) throws Exception;

	void deleteScheduleForUnusedCRM(Long instanceId) throws Exception;

	void deleteScheduleFromSchedulerGrid(Long instanceId, String threadPoolName) throws Exception;

	void bulkScheduleDelete(List<?> instanceIds) throws Exception;

	int enableOrDisableSchedule(Long instanceId, boolean isEnable) throws Exception;

	int bulkScheduleEnableOrDisable(List<?> instanceIds, boolean isEnable) throws Exception;

	boolean getAdminStatus(Long instanceId) throws Exception;

	Long getNextFetchTimeInMillis(Long instanceId) throws Exception;

	MandatoryJobProps getMandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, List<DefaultTaskInputParams> additionalDtIpList, String repetitionName, boolean isUserCredReq, Long ownerZuId, OptCalendarProps ocp);

	Long deleteIfExistAndCreateNewSchedule(MandatoryJobProps mjp, OptJobProps ojp, ZDBException throwExIfSchDuplicated) throws Exception;

	Long updateSchedule(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, Long ownerZuId, String timeZone, boolean isUserCredReq, String threadPoolName) throws Exception;

	Long updateSchedule(String varVal, String schedulerName, String[] schTaskDetails, Long ownerZuId) throws Exception;

	Long updateScheduleWithAddtnlParams(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, HashMap<String, String[]> addtnlParamsMap, boolean isUserCredReq, String timeZone, String threadPoolName) throws Exception;

	Long addNewZROPScheduleinTxn(String taskName, String className, String repetitionName) throws Exception;

	String getOneTimeSchedulerName(long millis);

	TaskContext getScheduleTaskContext(Long instanceId) throws Exception;

	Long getInstanceId(Object nameSpace, String taskName, String varName, String varVal) throws Exception;

	String getRepName(Object nameSpace, String taskName, String varVal, String varName) throws Exception;

	Object[] getRepInfoAsObjectArray(String repetitionName);

	String getNextScheduleTime(String varName, String varVal, ZDBRequest req) throws Exception;

	Long getNextScheduleTimeInMillis(String varName, String varVal, ZDBRequest req) throws Exception;
}
