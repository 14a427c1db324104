// Stand-in for the maker's task engine.
package com.adventnet.taskengine.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.WritableDataObject;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import java.util.Map;
import java.util.Properties;

/**
 * The database backup task and its settings: its Task_Input row (the task named FWBackupTask) is
 * enabled or paused, and its settings are that row's Default_Task_Input variables. A run writes
 * each table's rows (COPY text) into a zip in backup.directory (relative to user.dir) and records
 * it in BackupDetails; of the completed full backups, the newest fullbackup.retaincount stay, the older zips
 * are deleted and marked cleaned.
 */
public class DbBackupTask implements Task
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

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			Properties settings = getBackupConfigurations();
			Path dir = Paths.get(System.getProperty("user.dir")).resolve(settings.getProperty("backup.directory"));
			Files.createDirectories(dir);
			String zipName = "Backup_" + System.currentTimeMillis() + ".zip";
			try (Connection con = RelationalAPI.getInstance().getConnection(); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(zipName))))
			{
				CopyManager copy = new CopyManager(con.unwrap(BaseConnection.class));
				try (ResultSet tables = con.getMetaData().getTables(null, con.getSchema(), null, new String[] {"TABLE"}))
				{
					while (tables.next())
					{
						zip.putNextEntry(new ZipEntry(tables.getString("TABLE_NAME") + ".copy"));
						copy.copyOut("COPY \"" + tables.getString("TABLE_NAME") + "\" TO STDOUT", (OutputStream) zip);
						zip.closeEntry();
					}
				}
			}
			Row done = new Row("BackupDetails");
			done.set("BACKUP_STATUS", BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue());
			done.set("BACKUP_ZIP_CLEANED", false);
			done.set("BACKUP_TYPE", BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP.name());
			done.set("BACKUP_ENDTIME", System.currentTimeMillis());
			done.set("BACKUP_ZIPNAME", zipName);
			DataObject record = new WritableDataObject();
			record.addRow(done);
			PersistenceUtil.getPersistence().add(record);
			removeOlderBackups(dir, Integer.parseInt(settings.getProperty("fullbackup.retaincount", "-1")));
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e.getMessage(), e);
		}
	}

	/** Deletes the zips of the completed full backups past the newest retainCount ones and marks them cleaned; none when retainCount is below 1. */
	private static void removeOlderBackups(Path dir, int retainCount) throws Exception
	{
		int[] done = {BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue(), BackupRestoreConfigurations.BACKUP_STATUS.RESTORED_BACKUP.getValue()};
		DataObject backups = PersistenceUtil.getPersistence().get("BackupDetails", new Criteria(Column.getColumn("BackupDetails", "BACKUP_STATUS"), done, 8)
				.and(Column.getColumn("BackupDetails", "BACKUP_ZIP_CLEANED"), false, 0)
				.and(Column.getColumn("BackupDetails", "BACKUP_TYPE"), BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP.name(), 0));
		List<Row> rows = new ArrayList<>();
		backups.getRows("BackupDetails").forEachRemaining(rows::add);
		rows.sort(Comparator.comparing((Row row) -> row.getLong("BACKUP_ENDTIME")).reversed());
		for (Row old : retainCount < 1 ? new ArrayList<Row>() : rows.subList(Math.min(retainCount, rows.size()), rows.size()))
		{
			Files.deleteIfExists(dir.resolve(old.getString("BACKUP_ZIPNAME")));
			old.set("BACKUP_ZIP_CLEANED", true);
			backups.updateRow(old);
		}
		PersistenceUtil.getPersistence().update(backups);
	}

	@Override
	public void stopTask()
	{
	}
}
