// Stand-in for the maker's task engine.
package com.adventnet.taskengine.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The database backup task's settings: its Task_Input row (the task named FWBackupTask) is
 * enabled or paused, and its settings are that row's Default_Task_Input variables.
 */
public class DbBackupTask
{
	private static final String TASK_NAME = "FWBackupTask";

	private static Row taskInput() throws DataAccessException
	{
		long taskId = PersistenceUtil.getIDByNameForTask(TASK_NAME);
		Row row = PersistenceUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, 0)).getRow("Task_Input");
		if (row == null)
		{
			throw new DataAccessException("The backup task has no task input");
		}
		return row;
	}

	private static DataObject variables(Long instanceId) throws DataAccessException
	{
		return PersistenceUtil.getPersistence().get("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceId, 0));
	}

	public static Properties getBackupConfigurations() throws DataAccessException
	{
		Properties props = new Properties();
		Iterator<Row> rows = variables(taskInput().getLong("TASK_INPUT_ID")).getRows("Default_Task_Input");
		while (rows.hasNext())
		{
			Row row = rows.next();
			props.setProperty(row.getString("VARIABLE_NAME"), row.getString("VARIABLE_VALUE"));
		}
		return props;
	}

	/** Stores each given property, replacing a stored one of the same name. */
	public static void setBackupConfigurations(Properties props) throws DataAccessException
	{
		Long instanceId = taskInput().getLong("TASK_INPUT_ID");
		DataObject data = variables(instanceId);
		for (Map.Entry<Object, Object> e : props.entrySet())
		{
			Criteria byName = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), e.getKey(), 0);
			Row row = data.getRow("Default_Task_Input", byName);
			if (row == null)
			{
				row = new Row("Default_Task_Input");
				row.set("INSTANCE_ID", instanceId);
				row.set("VARIABLE_NAME", e.getKey());
				row.set("VARIABLE_VALUE", e.getValue());
				data.addRow(row);
			}
			else
			{
				row.set("VARIABLE_VALUE", e.getValue());
				data.updateRow(row);
			}
		}
		PersistenceUtil.getPersistence().update(data);
	}

	public static boolean isEnabled() throws DataAccessException
	{
		return Integer.valueOf(Scheduler.ENABLED).equals(taskInput().getInt("ADMIN_STATUS"));
	}

	public static void enableDbBackupTask() throws Exception
	{
		new SchedulerBean().setTaskInputAdminStatus(taskInput().getLong("TASK_INPUT_ID"), Scheduler.ENABLED);
	}

	public static void disableDbBackupTask() throws Exception
	{
		new SchedulerBean().setTaskInputAdminStatus(taskInput().getLong("TASK_INPUT_ID"), Scheduler.DISABLED);
	}
}
