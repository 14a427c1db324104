package com.adventnet.zoho.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations.BACKUP_STATUS;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZROPBackupCleanerTaskTest
{
	private static File backupDir;
	private static Long instanceId;

	@BeforeClass
	public static void scheduleCleaner() throws Exception
	{
		ScheduledRun.start();
		backupDir = Files.createTempDirectory("backups").toFile();
		// The database backup task's settings, kept on its task input (seeded with the schema).
		Long taskInputId = (Long) SQLQueryAPI.getFirstValue("SELECT i.TASK_INPUT_ID FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = 'FWBackupTask'", null);
		SQLQueryAPI.execute("DELETE FROM Default_Task_Input WHERE INSTANCE_ID = " + taskInputId + " AND VARIABLE_NAME IN ('backup.directory', 'fullbackup.retaindays')", null);
		SQLQueryAPI.execute("INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) VALUES (" + taskInputId + ", 'backup.directory', '" + backupDir + "'), (" + taskInputId + ", 'fullbackup.retaindays', '7')", null);
		instanceId = ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROPBackupCleaner", ZROPBackupCleanerTask.class.getName(), "00,30_daily");
	}

	@Before
	public void noBackups() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM BackupDetails", null);
	}

	private static File backup(String zip, int daysAgo) throws Exception
	{
		long end = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
		SQLQueryAPI.execute("INSERT INTO BackupDetails (BACKUP_STATUS, BACKUP_ZIP_CLEANED, BACKUP_TYPE, BACKUP_ENDTIME, BACKUP_ZIPNAME) VALUES (" + BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue() + ", false, 'FULL_BACKUP', " + end + ", '" + zip + "')", null);
		File file = new File(backupDir, zip);
		assertTrue(file.createNewFile());
		return file;
	}

	private static boolean cleaned(String zip) throws Exception
	{
		return (Boolean) SQLQueryAPI.getFirstValue("SELECT BACKUP_ZIP_CLEANED FROM BackupDetails WHERE BACKUP_ZIPNAME = '" + zip + "'", null);
	}

	@Test
	public void removesBackupsPastTheKeepingPeriod() throws Exception
	{
		File old = backup("old.zip", 10);
		File recent = backup("recent.zip", 1);
		ScheduledRun.fire(instanceId);
		assertFalse(old.exists());
		assertTrue(cleaned("old.zip"));
		assertTrue(recent.exists());
		assertFalse(cleaned("recent.zip"));
	}

	@Test
	public void keepsTheLatestBackupWhenAllArePastThePeriod() throws Exception
	{
		File oldest = backup("oldest.zip", 30);
		File latest = backup("latest.zip", 20);
		ScheduledRun.fire(instanceId);
		assertFalse(oldest.exists());
		assertTrue(latest.exists());
		assertEquals(false, cleaned("latest.zip"));
	}
}
