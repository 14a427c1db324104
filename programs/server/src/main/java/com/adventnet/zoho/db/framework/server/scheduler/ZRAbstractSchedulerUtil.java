package com.adventnet.zoho.db.framework.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zohodb.ZR_TASK_INPUT;
import com.zoho.bi.serverframework.db.Adapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduler work that does not depend on the scheduling engine: the task metadata
 * (a ZR_Task_Input row per schedule, a ZR_Default_Task_Input row per task input), finding a
 * schedule by its task and identifying input, replacing schedules, and enabling them. The engine's
 * implementation adds, deletes and reads the jobs themselves.
 */
public abstract class ZRAbstractSchedulerUtil implements ZRSchedulerUtilAPI, ZRNewSchedulerConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRAbstractSchedulerUtil.class.getName());

	private static final String DEFAULT_TASK_INPUT = "ZR_Default_Task_Input";
	private static final String NOT_APPLICABLE = "Not Applicable";

	@Override
	public MandatoryJobProps getMandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, List<DefaultTaskInputParams> additionalDtIpList, String repetitionName, boolean isUserCredReq, Long ownerZuId, OptCalendarProps ocp)
	{
		return new MandatoryJobProps(schTaskDetails, uniqDtIp, additionalDtIpList, repetitionName, isUserCredReq, ownerZuId, ocp);
	}

	/**
	 * Writes the schedule's metadata: its ZR_Task_Input row and a ZR_Default_Task_Input row per
	 * input. A schedule that needs the user's credentials gets the owner's ZUID as an input, unless
	 * one is given.
	 */
	protected void createZRTaskMetaInfo(Long instanceId, MandatoryJobProps mjp, OptJobProps ojp, RepetitionInfo repInfo, String repNameOfJob) throws Exception
	{
		Persistence persistence = ZDBPersistenceUtil.getPurePersistence(instanceId);
		DataObject dobj = persistence.constructDataObject();
		Row row = new Row(ZR_TASK_INPUT.TABLE);
		row.set(ZR_TASK_INPUT.INSTANCE_ID, instanceId);
		row.set(ZR_TASK_INPUT.TASK_NAME, mjp.getSchTaskName());
		row.set(ZR_TASK_INPUT.TASK_CLASS_NAME, mjp.getSchTaskClassName());
		row.set(ZR_TASK_INPUT.REPETITION_NAME, mjp.getRepetitionName());
		row.set(ZR_TASK_INPUT.JOBTYPE, repInfo.getJobType());
		row.set(ZR_TASK_INPUT.REPETITIVE_TYPE, repInfo.getRepType());
		row.set(ZR_TASK_INPUT.REPETITIVE_FREQ, repInfo.getRepFreq());
		row.set(ZR_TASK_INPUT.ONETIME_TIMEOFEXEC, ONETIME_JOB.equals(repInfo.getJobType()) ? repInfo.getTimeOfExecution() : null);
		row.set(ZR_TASK_INPUT.REPNAME_IN_SCHEDULER_GRID, repNameOfJob);
		row.set(ZR_TASK_INPUT.ISENABLED, ojp == null || ojp.getIsEnabled());
		row.set(ZR_TASK_INPUT.TRANSACTION_TIME, ojp == null ? -1 : ojp.getTxnTimeOut());
		row.set(ZR_TASK_INPUT.TIMEZONE, mjp.ocp != null ? mjp.ocp.getTimeZone() : null);
		row.set(ZR_TASK_INPUT.OWNERZUID, mjp.ownerZuId);
		row.set(ZR_TASK_INPUT.THREAD_POOL_NAME, repInfo.getThreadPoolName());
		dobj.addRow(row);

		List<DefaultTaskInputParams> inputs = mjp.getAllTaskInputs();
		boolean hasZuid = false;
		for(DefaultTaskInputParams input : inputs)
		{
			hasZuid |= "ZUID".equals(input.getVariableName());
		}
		if(mjp.isUserCredReq && mjp.ownerZuId != null && !hasZuid)
		{
			inputs.add(new DefaultTaskInputParams(mjp.ownerZuId.toString(), "ZUID", "java.lang.Long"));
		}
		for(DefaultTaskInputParams input : inputs)
		{
			Row inputRow = new Row(DEFAULT_TASK_INPUT);
			inputRow.set("INSTANCE_ID", instanceId);
			inputRow.set("VARIABLE_NAME", input.getVariableName());
			inputRow.set("VARIABLE_VALUE", input.getVariableValue());
			inputRow.set("VARIABLE_TYPE", input.getVariableType());
			dobj.addRow(inputRow);
		}
		persistence.add(dobj);
	}

	/**
	 * Removes the schedule's metadata rows, in the caller's transaction; the job is left to the
	 * caller.
	 */
	public static void deleteJobFromOurMetadata(Long instanceId, Adapter adapter) throws Exception
	{
		Persistence persistence = ZDBPersistenceUtil.getPurePersistence(instanceId);
		persistence.delete(new Criteria(Column.getColumn(DEFAULT_TASK_INPUT, "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
		persistence.delete(new Criteria(Column.getColumn(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.INSTANCE_ID), instanceId, QueryConstants.EQUAL));
		LOGGER.log(Level.INFO, "Deleted the scheduler metadata of instance {0}", instanceId);
	}

	@Override
	public void deleteSchedule(Long instanceId) throws Exception
	{
		deleteSchedule(instanceId, false, null);
	}

	@Override
	public void deleteSchedule(Long instanceId, boolean delJobFromOurMetaDataOnly) throws Exception
	{
		deleteSchedule(instanceId, delJobFromOurMetaDataOnly, null);
	}

	@Override
	public void bulkScheduleDelete(List<?> instanceIds) throws Exception
	{
		for(Object instanceId : instanceIds)
		{
			deleteSchedule(toLong(instanceId));
		}
	}

	/**
	 * Sets the schedule's enabled flag in the metadata and returns the number of schedules
	 * changed (0 when there is none).
	 */
	@Override
	public int enableOrDisableSchedule(Long instanceId, boolean isEnable) throws Exception
	{
		UpdateQueryImpl query = new UpdateQueryImpl(ZR_TASK_INPUT.TABLE);
		query.setUpdateColumn(ZR_TASK_INPUT.ISENABLED, isEnable);
		query.setCriteria(new Criteria(Column.getColumn(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.INSTANCE_ID), instanceId, QueryConstants.EQUAL));
		return ZDBPersistenceUtil.getPurePersistence(instanceId).update(query);
	}

	@Override
	public int bulkScheduleEnableOrDisable(List<?> instanceIds, boolean isEnable) throws Exception
	{
		int count = 0;
		for(Object instanceId : instanceIds)
		{
			count += enableOrDisableSchedule(toLong(instanceId), isEnable);
		}
		return count;
	}

	/**
	 * False also when there is no such schedule.
	 */
	@Override
	public boolean getAdminStatus(Long instanceId) throws Exception
	{
		TaskContext tc = TaskContext.getTaskContextObj(instanceId);
		return tc != null && tc.getJobStatus();
	}

	@Override
	public TaskContext getScheduleTaskContext(Long instanceId) throws Exception
	{
		return TaskContext.getTaskContextObj(instanceId);
	}

	/**
	 * Removes the schedule of the same task and identifying input, if any, then adds the new one,
	 * unless the repetition is "none". With throwExIfSchDuplicated given, an existing schedule
	 * throws it instead of being replaced. Returns the new schedule's instance id, or null.
	 */
	@Override
	public Long deleteIfExistAndCreateNewSchedule(MandatoryJobProps mjp, OptJobProps ojp, ZDBException throwExIfSchDuplicated) throws Exception
	{
		DefaultTaskInputParams uniq = mjp.uniqDtIp;
		Long existing = getInstanceId(null, mjp.getSchTaskName(), uniq != null ? uniq.getVariableName() : null, uniq != null ? uniq.getVariableValue() : null);
		if(existing != null)
		{
			if(throwExIfSchDuplicated != null)
			{
				throw throwExIfSchDuplicated;
			}
			deleteSchedule(existing);
		}
		if(mjp.getRepetitionName() == null || REMOVE_SCHEDULER.equalsIgnoreCase(mjp.getRepetitionName()))
		{
			return null;
		}
		OptJobProps props = ojp != null ? ojp : APIFactoryProvider.getOptJobProps();
		Long instanceId = addSchedule(mjp, props);
		if(!props.getIsEnabled())
		{
			enableOrDisableSchedule(instanceId, false);
		}
		return instanceId;
	}

	/**
	 * Schedules the task with varVal as its identifying input (named by schTaskDetails[2]);
	 * "none" only removes the present schedule. The time zone, if given, is the one the calendar
	 * times are read in.
	 */
	@Override
	public Long updateSchedule(String varVal, String varType, String schedulerName, String[] schTaskDetails, boolean isEnabled, ZDBException throwExIfSchDuplicated, Long ownerZuId, String timeZone, boolean isUserCredReq, String threadPoolName) throws Exception
	{
		DefaultTaskInputParams dtIp = new DefaultTaskInputParams(varVal, schTaskDetails[SCHEDULE_TASK_VARIABLE_NAME_IDX], varType);
		OptCalendarProps ocp = null;
		if(timeZone != null)
		{
			ocp = APIFactoryProvider.getOptCalendarProps();
			ocp.setTimeZone(timeZone);
		}
		MandatoryJobProps mjp = getMandatoryJobProps(schTaskDetails, dtIp, null, schedulerName, isUserCredReq, ownerZuId, ocp);
		mjp.setThreadPoolName(threadPoolName);
		OptJobProps ojp = APIFactoryProvider.getOptJobProps();
		ojp.setTxnTimeOut(-1);
		ojp.setIsEnabled(isEnabled);
		return deleteIfExistAndCreateNewSchedule(mjp, ojp, throwExIfSchDuplicated);
	}

	@Override
	public Long updateSchedule(String varVal, String schedulerName, String[] schTaskDetails, Long ownerZuId) throws Exception
	{
		return updateSchedule(varVal, String.class.getName(), schedulerName, schTaskDetails, true, null, ownerZuId, null, true, null);
	}

	/**
	 * Adds a schedule of the server's own (no owner, no inputs) in a transaction.
	 */
	@Override
	public Long addNewZROPScheduleinTxn(final String taskName, final String className, final String repetitionName) throws Exception
	{
		final Long[] instanceId = new Long[1];
		ZDBPackageAccessUtil.invokeInTransaction(callBackData -> {
			MandatoryJobProps mjp = getMandatoryJobProps(new String[]{taskName, className}, null, null, repetitionName, false, null, null);
			OptJobProps ojp = APIFactoryProvider.getOptJobProps();
			ojp.setTxnTimeOut(-1);
			instanceId[0] = addSchedule(mjp, ojp);
			return true;
		}, null);
		return instanceId[0];
	}

	/**
	 * The repetition name of a run once, millis from now. A value that is already an instant
	 * (later than half the present epoch time) is taken as that instant.
	 */
	@Override
	public String getOneTimeSchedulerName(long millis)
	{
		long now = System.currentTimeMillis();
		long instant = millis > now / 2 ? millis : now + millis;
		return instant + JOBID_REPNAME_SEPARATOR + AbstractRepInfo.ONETIME_FREQ;
	}

	/**
	 * The schedule whose task input varName holds varVal; with a task name, only a schedule of that
	 * task; without an input name, the task's schedule. Null when there is none.
	 */
	@Override
	public Long getInstanceId(Object nameSpace, String taskName, String varName, String varVal) throws Exception
	{
		Persistence persistence = nameSpace != null ? ZDBPersistenceUtil.getPurePersistence(nameSpace) : ZDBPersistenceUtil.getPersistence();
		Criteria criteria = null;
		if(varName != null)
		{
			Criteria inputCriteria = new Criteria(Column.getColumn(DEFAULT_TASK_INPUT, "VARIABLE_NAME"), varName, QueryConstants.EQUAL);
			inputCriteria = inputCriteria.and(Column.getColumn(DEFAULT_TASK_INPUT, "VARIABLE_VALUE"), varVal, QueryConstants.EQUAL);
			List<Long> ids = new ArrayList<Long>();
			Iterator<Row> rows = persistence.get(DEFAULT_TASK_INPUT, inputCriteria).getRows(DEFAULT_TASK_INPUT);
			while(rows.hasNext())
			{
				ids.add(toLong(rows.next().get("INSTANCE_ID")));
			}
			if(ids.isEmpty())
			{
				return null;
			}
			criteria = new Criteria(Column.getColumn(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.INSTANCE_ID), ids.toArray(new Long[ids.size()]), QueryConstants.IN);
		}
		if(taskName != null)
		{
			Criteria taskCriteria = new Criteria(Column.getColumn(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.TASK_NAME), taskName, QueryConstants.EQUAL);
			criteria = criteria == null ? taskCriteria : criteria.and(taskCriteria);
		}
		DataObject dobj = persistence.get(ZR_TASK_INPUT.TABLE, criteria);
		if(dobj.isEmpty())
		{
			return null;
		}
		return toLong(dobj.getFirstValue(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.INSTANCE_ID));
	}

	@Override
	public String getRepName(Object nameSpace, String taskName, String varVal, String varName) throws Exception
	{
		Long instanceId = getInstanceId(nameSpace, taskName, varName, varVal);
		TaskContext tc = instanceId != null ? TaskContext.getTaskContextObj(instanceId) : null;
		return tc != null ? tc.getRepetitionName() : null;
	}

	/**
	 * The repetition as the schedule dialogs read it, indexed by PERIODIC_TIME_PERIOD to
	 * CALENDAR_DATE_OF_MONTH: the period and its unit (MINUTES or HOURS), or the calendar
	 * frequency, the time of day in minutes, its unit, the day of the week and the date of the
	 * month. Null for a run once.
	 */
	@Override
	public Object[] getRepInfoAsObjectArray(String repetitionName)
	{
		String[] parts = APIFactoryProvider.getRepInfo().validateRefInfoStr(repetitionName);
		String freq = parts[1].toLowerCase();
		if(freq.equals(AbstractRepInfo.ONETIME_FREQ))
		{
			return null;
		}
		Object[] repInfo = new Object[7];
		if(freq.equalsIgnoreCase(PERIODICREP_FREQ_MINUTES) || freq.equalsIgnoreCase(PERIODICREP_FREQ_HOURS))
		{
			repInfo[PERIODIC_TIME_PERIOD] = Integer.valueOf(parts[0]);
			repInfo[PERIODIC_UNIT_OF_TIME] = freq.toUpperCase();
			return repInfo;
		}
		repInfo[CALENDAR_REPEAT_FREQUENCY] = freq;
		repInfo[CALENDAR_TIME_OF_DAY] = AbstractRepInfo.getMinuteOfDay(parts[0]);
		repInfo[CALENDAR_UNIT_OF_TIME] = PERIODICREP_FREQ_MINUTES;
		if(freq.equals(CALENDARREP_FREQ_WEEKLY))
		{
			repInfo[CALENDAR_DAY_OF_WEEK] = Integer.valueOf(parts[2].split(",")[0].trim());
		}
		else if(freq.equals(CALENDARREP_FREQ_MONTHLY))
		{
			repInfo[CALENDAR_DATE_OF_MONTH] = Integer.valueOf(parts[2].trim());
		}
		return repInfo;
	}

	/**
	 * The next run of the schedule whose input varName holds varVal, or null.
	 */
	@Override
	public Long getNextScheduleTimeInMillis(String varName, String varVal, ZDBRequest req) throws Exception
	{
		Long instanceId = getInstanceId(null, null, varName, varVal);
		if(instanceId == null)
		{
			return null;
		}
		Long next = getNextFetchTimeInMillis(instanceId);
		return next == null || next < 0 ? null : next;
	}

	/**
	 * The next run as shown to the user, in the schedule's time zone, or "Not Applicable".
	 */
	@Override
	public String getNextScheduleTime(String varName, String varVal, ZDBRequest req) throws Exception
	{
		Long instanceId = getInstanceId(null, null, varName, varVal);
		Long next = instanceId != null ? getNextFetchTimeInMillis(instanceId) : null;
		if(next == null || next < 0)
		{
			return NOT_APPLICABLE;
		}
		Row row = ZDBPersistenceUtil.getPurePersistence(instanceId).get(ZR_TASK_INPUT.TABLE, new Criteria(Column.getColumn(ZR_TASK_INPUT.TABLE, ZR_TASK_INPUT.INSTANCE_ID), instanceId, QueryConstants.EQUAL)).getFirstRow(ZR_TASK_INPUT.TABLE);
		Object timeZone = row != null ? row.get(ZR_TASK_INPUT.TIMEZONE) : null;
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a z");
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone != null ? timeZone.toString() : DEFAULT_SCHEDULER_TIMEZONE));
		return formatter.format(new Date(next));
	}

	private static Long toLong(Object value)
	{
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(String.valueOf(value));
	}

	/**
	 * A task input row (ZR_Default_Task_Input) named varName that holds varVal, from the store of
	 * the given instance; null when no schedule has it.
	 */
	public static Row getZRDefaultTaskInput(Long instanceId, String varVal, String varName) throws Exception
	{
		Persistence persistence = ZDBPersistenceUtil.getPurePersistence(instanceId);
		Criteria criteria = new Criteria(Column.getColumn(DEFAULT_TASK_INPUT, "VARIABLE_NAME"), varName, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn(DEFAULT_TASK_INPUT, "VARIABLE_VALUE"), varVal, QueryConstants.EQUAL);
		Iterator<Row> rows = persistence.get(DEFAULT_TASK_INPUT, criteria).getRows(DEFAULT_TASK_INPUT);
		return rows.hasNext() ? rows.next() : null;
	}
}
