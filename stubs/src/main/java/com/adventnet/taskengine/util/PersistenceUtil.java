// Stand-in for the maker's task engine.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.Arrays;

/**
 * Reads the task engine's tables: TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME), Schedule
 * (SCHEDULE_ID, SCHEDULE_NAME, ...) with its Periodic or Calendar row.
 */
public class PersistenceUtil
{
	public static Persistence getPersistence()
	{
		return com.adventnet.persistence.PersistenceUtil.getPersistence();
	}

	/** The id of the task of that name; DataAccessException when there is none. */
	public static long getIDByNameForTask(String taskName) throws DataAccessException
	{
		return idByName("TaskEngine_Task", "TASK_ID", "TASK_NAME", taskName);
	}

	/** The id of the schedule of that name; DataAccessException when there is none. */
	public static long getIDByNameForSchedule(String scheduleName) throws DataAccessException
	{
		return idByName("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", scheduleName);
	}

	private static long idByName(String table, String idColumn, String nameColumn, String name) throws DataAccessException
	{
		Row row = getPersistence().get(table, new Criteria(Column.getColumn(table, nameColumn), name, 0)).getRow(table);
		if (row == null)
		{
			throw new DataAccessException("No " + table + " row named " + name);
		}
		return row.getLong(idColumn);
	}

	/**
	 * The Schedule row of that id; with its Periodic and Calendar rows when withDetails is true.
	 */
	public static DataObject getSchedule(Long scheduleId, boolean withDetails) throws DataAccessException
	{
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0);
		DataObject schedule = getPersistence().get("Schedule", c);
		if (withDetails)
		{
			for (String table : Arrays.asList("Periodic", "Calendar"))
			{
				schedule.append(getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, 0)));
			}
		}
		return schedule;
	}
}
