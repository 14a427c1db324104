package com.adventnet.zoho.db.framework.server.scheduler;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's entry to its scheduler: each call goes to the scheduler implementation that
 * APIFactoryProvider gives. A schedule is a task (schTaskDetails: name, class and the name of its
 * identifying input) run on a repetition (see AbstractRepInfo); "none" as the repetition removes it.
 */
public class ZDBSchedulerUtil
{
	private static ZRSchedulerUtilAPI util()
	{
		return APIFactoryProvider.getSchedulerUtil();
	}

	public static MandatoryJobProps getMandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, String repetitionName, boolean isUserCredReq)
	{
		return util().getMandatoryJobProps(schTaskDetails, uniqDtIp, null, repetitionName, isUserCredReq, null, null);
	}

	public static MandatoryJobProps getMandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, String repetitionName, boolean isUserCredReq, Long ownerZuId, OptCalendarProps ocp)
	{
		return util().getMandatoryJobProps(schTaskDetails, uniqDtIp, null, repetitionName, isUserCredReq, ownerZuId, ocp);
	}

	public static MandatoryJobProps getMandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, List<DefaultTaskInputParams> additionalDtIpList, String repetitionName, boolean isUserCredReq, Long ownerZuId, OptCalendarProps ocp)
	{
		return util().getMandatoryJobProps(schTaskDetails, uniqDtIp, additionalDtIpList, repetitionName, isUserCredReq, ownerZuId, ocp);
	}

	public static Long addSchedule(MandatoryJobProps mjp, OptJobProps ojp) throws Exception
	{
		return util().addSchedule(mjp, ojp);
	}

	public static Long deleteIfExistAndCreateNewSchedule(MandatoryJobProps mjp, OptJobProps ojp) throws Exception
	{
		return util().deleteIfExistAndCreateNewSchedule(mjp, ojp, null);
	}

	public static Long deleteIfExistAndCreateNewSchedule(MandatoryJobProps mjp, OptJobProps ojp, ZDBException throwExIfSchDuplicated) throws Exception
	{
		return util().deleteIfExistAndCreateNewSchedule(mjp, ojp, throwExIfSchDuplicated);
	}

	public static Long updateSchedule(String varVal, String schedulerName, String[] schTaskDetails, Long ownerZuId) throws Exception
	{
		return util().updateSchedule(varVal, schedulerName, schTaskDetails, ownerZuId);
	}

	public static Long updateSchedule(String varVal, String varType, String schedulerName, String[] schTaskDetails, Long ownerZuId) throws Exception
	{
		return util().updateSchedule(varVal, varType, schedulerName, schTaskDetails, true, null, ownerZuId, null, true, null);
	}

	public static Long updateSchedule(String varVal, String schedulerName, String[] schTaskDetails, boolean isEnabled, Long ownerZuId) throws Exception
	{
		return util().updateSchedule(varVal, String.class.getName(), schedulerName, schTaskDetails, isEnabled, null, ownerZuId, null, true, null);
	}

	public static Long updateSchedule(String varVal, String schedulerName, String[] schTaskDetails, boolean isEnabled, Long ownerZuId, String timeZone) throws Exception
	{
		return util().updateSchedule(varVal, String.class.getName(), schedulerName, schTaskDetails, isEnabled, null, ownerZuId, timeZone, true, null);
	}

	public static Long updateSchedule(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, Long ownerZuId, String timeZone) throws Exception
	{
		return util().updateSchedule(varVal, varType, schedulerName, schTaskDetails, isEnabled, null, ownerZuId, timeZone, true, null);
	}

	public static Long updateSchedule(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, Long ownerZuId, String timeZone, boolean isUserCredReq, String threadPoolName) throws Exception
	{
		return util().updateSchedule(varVal, varType, schedulerName, schTaskDetails, isEnabled, throwExIfSchDuplicated, ownerZuId, timeZone, isUserCredReq, threadPoolName);
	}

	/**
	 * Each addtnlParamsMap entry is an input: its name, and its [value, type]; the map must hold the
	 * owner's "ZUID".
	 */
	public static Long updateScheduleWithAddtnlParams(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, HashMap<String, String[]> addtnlParamsMap, boolean isUserCredReq, String timeZone, String threadPoolName) throws Exception
	{
		return util().updateScheduleWithAddtnlParams(varVal, varType, schedulerName, schTaskDetails, isEnabled, throwExIfSchDuplicated, addtnlParamsMap, isUserCredReq, timeZone, threadPoolName);
	}

	public static Long addNewZROPScheduleinTxn(String taskName, String className, String repetitionName) throws Exception
	{
		return util().addNewZROPScheduleinTxn(taskName, className, repetitionName);
	}

	public static void deleteSchedule(Long instanceId) throws Exception
	{
		util().deleteSchedule(instanceId);
	}

	public static void deleteSchedule(Long instanceId, boolean delJobFromOurMetaDataOnly) throws Exception
	{
		util().deleteSchedule(instanceId, delJobFromOurMetaDataOnly);
	}

	public static void deleteScheduleFromSchedulerGrid(Long instanceId) throws Exception
	{
		util().deleteScheduleFromSchedulerGrid(instanceId, null);
	}

	public static void bulkScheduleDelete(List<?> instanceIds) throws Exception
	{
		util().bulkScheduleDelete(instanceIds);
	}

	public static int enableOrDisableSchedule(Long instanceId, boolean isEnable) throws Exception
	{
		return util().enableOrDisableSchedule(instanceId, isEnable);
	}

	public static int bulkScheduleEnableOrDisable(List<?> instanceIds, boolean isEnable) throws Exception
	{
		return util().bulkScheduleEnableOrDisable(instanceIds, isEnable);
	}

	public static boolean getAdminStatus(Long instanceId) throws Exception
	{
		return util().getAdminStatus(instanceId);
	}

	public static TaskContext getScheduleTaskContext(Long instanceId) throws Exception
	{
		return util().getScheduleTaskContext(instanceId);
	}

	public static String getOneTimeSchedulerName(long millis)
	{
		return util().getOneTimeSchedulerName(millis);
	}

	/**
	 * The value of the first of the named task inputs that the schedule has, or null.
	 */
	public static String getVarValueForSchedule(TaskContext taskContext, String... varNames) throws Exception
	{
		Map<String, String> inputs = taskContext.getZRDefTaskInputsVarValMap();
		for(String varName : varNames)
		{
			if(inputs.get(varName) != null)
			{
				return inputs.get(varName);
			}
		}
		return null;
	}

	public static Long getInstanceId(String taskName, String varVal, String varName) throws Exception
	{
		return util().getInstanceId(null, taskName, varName, varVal);
	}

	public static Long getInstanceId(Long nameSpace, String varVal, String varName) throws Exception
	{
		return util().getInstanceId(nameSpace, null, varName, varVal);
	}

	public static Long getInstanceId(Object nameSpace, String taskName, String varName, String varVal) throws Exception
	{
		return util().getInstanceId(nameSpace, taskName, varName, varVal);
	}

	public static String getRepName(Object nameSpace, String taskName, String varVal, String varName) throws Exception
	{
		return util().getRepName(nameSpace, taskName, varVal, varName);
	}

	public static Object[] getRepInfoAsObjectArray(String repetitionName)
	{
		return util().getRepInfoAsObjectArray(repetitionName);
	}

	/**
	 * The schedule's next run, or null when it is not known.
	 */
	public static Date getNextFetchTime(Long instanceId) throws Exception
	{
		Long next = util().getNextFetchTimeInMillis(instanceId);
		return next == null || next < 0 ? null : new Date(next);
	}

	public static String getNextScheduleTime(String varName, String varVal, ZDBRequest req) throws Exception
	{
		return util().getNextScheduleTime(varName, varVal, req);
	}

	public static Long getNextScheduleTimeInMillis(String varName, String varVal, ZDBRequest req) throws Exception
	{
		return util().getNextScheduleTimeInMillis(varName, varVal, req);
	}
}
