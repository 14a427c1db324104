// Stand-in for the maker's task engine.
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduler over java.util.concurrent: each enabled Task_Input row (TASK_INPUT_ID, TASK_ID,
 * SCHEDULE_ID, ADMIN_STATUS, EXECUTION_FINISH_TIME) is armed for the next time its schedule
 * fires; the task class named in TaskEngine_Task then runs and the row is armed again.
 */
public class SchedulerBean implements Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());
	private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(4);
	private static final Map<Long, ScheduledFuture<?>> ARMED = new ConcurrentHashMap<>();

	private static Persistence persistence()
	{
		return PersistenceUtil.getPersistence();
	}

	@Override
	public void scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int txnTimeOut) throws Exception
	{
		long taskId = PersistenceUtil.getIDByNameForTask(taskName);
		long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
		Iterator<Row> rows = taskInput.getRows("Task_Input");
		while (rows.hasNext())
		{
			Row row = rows.next();
			row.set("TASK_ID", taskId);
			row.set("SCHEDULE_ID", scheduleId);
			if (row.get("ADMIN_STATUS") == null)
			{
				row.set("ADMIN_STATUS", ENABLED);
			}
		}
		DataObject added = persistence().add(taskInput);
		rows = added.getRows("Task_Input");
		while (rows.hasNext())
		{
			arm(rows.next().getLong("TASK_INPUT_ID"), -1);
		}
	}

	@Override
	public void removeSchedule(Long taskInputId) throws Exception
	{
		disarm(taskInputId);
		persistence().delete(byId(taskInputId));
	}

	@Override
	public void setTaskInputAdminStatus(long taskInputId, int adminStatus) throws Exception
	{
		DataObject data = persistence().get("Task_Input", byId(taskInputId));
		Row row = data.getRow("Task_Input");
		if (row == null)
		{
			throw new DataAccessException("No task input " + taskInputId);
		}
		row.set("ADMIN_STATUS", adminStatus);
		data.updateRow(row);
		persistence().update(data);
		if (adminStatus == ENABLED)
		{
			arm(taskInputId, -1);
		}
		else
		{
			disarm(taskInputId);
		}
	}

	@Override
	public int getTaskInputAdminStatus(long taskInputId) throws Exception
	{
		Row row = persistence().get("Task_Input", byId(taskInputId)).getRow("Task_Input");
		if (row == null)
		{
			throw new DataAccessException("No task input " + taskInputId);
		}
		return row.getInt("ADMIN_STATUS");
	}

	/** Stores the changed schedule rows and arms its task inputs again for the new times. */
	@Override
	public void updateSchedule(DataObject scheduleDO) throws Exception
	{
		persistence().update(scheduleDO);
		Long scheduleId = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
		if (scheduleId == null)
		{
			return;
		}
		Iterator<Row> rows = persistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0)).getRows("Task_Input");
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (Integer.valueOf(ENABLED).equals(row.getInt("ADMIN_STATUS")))
			{
				arm(row.getLong("TASK_INPUT_ID"), -1);
			}
		}
	}

	/** At the server's start: arms each enabled task input for the next time its schedule fires. */
	public static void armEnabled() throws DataAccessException
	{
		Iterator<Row> rows = persistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), ENABLED, 0)).getRows("Task_Input");
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (row.get("SCHEDULE_ID") != null)
			{
				arm(row.getLong("TASK_INPUT_ID"), -1);
			}
		}
	}

	private static Criteria byId(long taskInputId)
	{
		return new Criteria(Column.getColumn("Task_Input", "TASK_INPUT_ID"), taskInputId, 0);
	}

	private static void disarm(long taskInputId)
	{
		ScheduledFuture<?> future = ARMED.remove(taskInputId);
		if (future != null)
		{
			future.cancel(false);
		}
	}

	/** Arms the task input for the next time its schedule fires after previousTime; nothing when there is none. */
	private static void arm(long taskInputId, long previousTime) throws DataAccessException
	{
		disarm(taskInputId);
		Row input = persistence().get("Task_Input", byId(taskInputId)).getRow("Task_Input");
		if (input == null)
		{
			return;
		}
		long next = ScheduleUtil.calculateNextScheduleTime(PersistenceUtil.getSchedule(input.getLong("SCHEDULE_ID"), true), previousTime, false, 0);
		if (next < 0)
		{
			return;
		}
		ARMED.put(taskInputId, EXECUTOR.schedule(() -> run(taskInputId, next), Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
	}

	private static void run(long taskInputId, long firedAt)
	{
		try
		{
			DataObject data = persistence().get("Task_Input", byId(taskInputId));
			Row input = data.getRow("Task_Input");
			if (input == null || !Integer.valueOf(ENABLED).equals(input.getInt("ADMIN_STATUS")))
			{
				return;
			}
			Long taskId = input.getLong("TASK_ID");
			Row taskRow = persistence().get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskId, 0)).getRow("TaskEngine_Task");
			Task task = (Task) Class.forName(taskRow.getString("CLASS_NAME"), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
			try
			{
				task.executeTask(new TaskContext(input.getLong("SCHEDULE_ID"), taskId));
			}
			finally
			{
				input.set("EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
				data.updateRow(input);
				persistence().update(data);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Task input " + taskInputId + " failed", e);
		}
		try
		{
			arm(taskInputId, firedAt);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Task input " + taskInputId + " could not be armed again", e);
		}
	}
}
