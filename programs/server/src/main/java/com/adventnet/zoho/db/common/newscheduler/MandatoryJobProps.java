package com.adventnet.zoho.db.common.newscheduler;

import com.adventnet.zoho.db.framework.server.scheduler.OptCalendarProps;

import java.util.ArrayList;
import java.util.List;

/**
 * What every schedule needs: the task (name and class), the repetition it follows, its owner and
 * the task inputs. The first input (uniqDtIp) identifies the schedule together with the task
 * name, so that a new schedule for the same task and value replaces the old one.
 */
public class MandatoryJobProps implements ZRNewSchedulerConstants
{
	public final String schTaskName;
	public final String schTaskClassName;
	public final DefaultTaskInputParams uniqDtIp;
	public final List<DefaultTaskInputParams> additionalDtIpList;
	public final boolean isUserCredReq;
	public String repetitionName;
	public Long ownerZuId;
	public OptCalendarProps ocp;
	private String threadPoolName = ZR_TASK_DEFAULT_THREADPOOL_NAME;

	/**
	 * schTaskDetails holds the task name at [0] and the task class at [1].
	 */
	public MandatoryJobProps(String[] schTaskDetails, DefaultTaskInputParams uniqDtIp, List<DefaultTaskInputParams> additionalDtIpList, String repetitionName, boolean isUserCredReq, Long ownerZuId, OptCalendarProps ocp)
	{
		this.schTaskName = schTaskDetails[SCHEDULE_TASK_NAME_IDX];
		this.schTaskClassName = schTaskDetails[SCHEDULE_TASK_CLASS_NAME_IDX];
		this.uniqDtIp = uniqDtIp;
		this.additionalDtIpList = additionalDtIpList != null ? additionalDtIpList : new ArrayList<DefaultTaskInputParams>();
		this.repetitionName = repetitionName;
		this.isUserCredReq = isUserCredReq;
		this.ownerZuId = ownerZuId;
		this.ocp = ocp;
	}

	public String getSchTaskName()
	{
		return schTaskName;
	}

	public String getSchTaskClassName()
	{
		return schTaskClassName;
	}

	public String getRepetitionName()
	{
		return repetitionName;
	}

	public void setOwnerZuId(Long ownerZuId)
	{
		this.ownerZuId = ownerZuId;
	}

	public String getThreadPoolName()
	{
		return threadPoolName;
	}

	/**
	 * A null name keeps the default pool.
	 */
	public void setThreadPoolName(String threadPoolName)
	{
		if(threadPoolName != null)
		{
			this.threadPoolName = threadPoolName;
		}
	}

	/**
	 * The identifying input first, then the additional ones.
	 */
	public List<DefaultTaskInputParams> getAllTaskInputs()
	{
		List<DefaultTaskInputParams> all = new ArrayList<DefaultTaskInputParams>();
		if(uniqDtIp != null)
		{
			all.add(uniqDtIp);
		}
		all.addAll(additionalDtIpList);
		return all;
	}
}
