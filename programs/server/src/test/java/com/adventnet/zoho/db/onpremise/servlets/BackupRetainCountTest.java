package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.backup.DbBackupTask;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;

import org.json.JSONObject;
import org.junit.Test;

/** The database backup as the backup settings set it up, fired by the scheduler. */
public class BackupRetainCountTest {

	private static File backup(File dir, String zip, int daysAgo) throws Exception {
		update("INSERT INTO BackupDetails (BACKUP_STATUS, BACKUP_ZIP_CLEANED, BACKUP_TYPE, BACKUP_ENDTIME, BACKUP_ZIPNAME) VALUES (2, false, 'FULL_BACKUP', ?, ?)",
				System.currentTimeMillis() - daysAgo * 86400000L, zip);
		File file = new File(dir, zip);
		assertTrue(file.createNewFile());
		return file;
	}

	/** Two backups kept: the run's new zip and the newest earlier one stay, the oldest is deleted and marked cleaned. */
	@Test
	public void aRunKeepsTheRetainCountOfBackups() throws Exception {
		start();
		File dir = Files.createTempDirectory("backups").toFile().getCanonicalFile();
		update("DELETE FROM BackupDetails");
		File oldest = backup(dir, "Backup_1.zip", 2);
		File newer = backup(dir, "Backup_2.zip", 1);
		JSONObject saved = new JSONObject(serve(new AdminConfigServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "task", "savebackupsettings",
				"directory", dir.getPath(), "interval", "1", "retaincount", "2", "adminstatus", "true", "time", "00:00")).body.toString());
		assertEquals("success", saved.getString("status"));
		try {
			// The backup's time comes two seconds from now: its schedule is changed as the settings change it.
			DataObject schedule = PersistenceUtil.getPersistence().getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "FWBackupSchedule", 0));
			schedule.set("Calendar", 4, "seconds");
			schedule.set("Calendar", 3, Long.valueOf(LocalTime.now().toSecondOfDay() + 2));
			((Scheduler) BeanUtil.lookup("Scheduler")).updateSchedule(schedule);
			// The run records its zip, then removes the older ones: wait for the whole run.
			for (int i = 0; i < 120 && !"3,1".equals(queryOne("SELECT COUNT(*) || ',' || COUNT(*) FILTER (WHERE BACKUP_ZIP_CLEANED) FROM BackupDetails")); i++) {
				Thread.sleep(250);
			}
			String zip = queryOne("SELECT BACKUP_ZIPNAME FROM BackupDetails ORDER BY BACKUP_ENDTIME DESC LIMIT 1");
			assertTrue(zip, new File(dir, zip).exists() && newer.exists());
			assertFalse(oldest.exists());
			assertEquals("Backup_1.zip", queryOne("SELECT string_agg(BACKUP_ZIPNAME, ',') FROM BackupDetails WHERE BACKUP_ZIP_CLEANED"));
		} finally {
			DbBackupTask.disableDbBackupTask();
		}
	}
}
