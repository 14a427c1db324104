/*
 * Deletes the zip files of old full backups that finished successfully or were restored, once they
 * pass the configured retention period, and marks each row as cleaned. A first query checks
 * whether any qualifying backup ended inside the retention window. If none did, the same query
 * object gets a newest-first sort and a range before the second query runs. The second query then
 * selects the expired backups to delete. A retention value of -1 turns the cleanup off.
 */
package com.adventnet.zoho.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.settings.ZROPBackupSettingsUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPBackupCleanerTask extends ZRTask{

  private static final Logger LOGGER = Logger.getLogger(ZROPBackupCleanerTask.class.getName());
  
  @Override
  public void executeTask(TaskContext taskContext) throws Exception
  {
    LOGGER.log(Level.INFO, "Cleanup started for backup task.");
    try {
      int backupRetainDays = (int) ZROPBackupSettingsUtil.getBackupRetainDays();
      if (backupRetainDays != -1) {
        // The cutoff is now minus the retention days. With 7 days, a backup that ended 10 days ago
        // falls before the cutoff and is expired, while one that ended 3 days ago is kept.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, (backupRetainDays * -1));
        long retainDaysInMillis = cal.getTimeInMillis();

        // The base criteria keep only full backups whose zip has not yet been cleaned and whose
        // status is either successful or restored.
        int[] status = new int[] {BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue(), BackupRestoreConfigurations.BACKUP_STATUS.RESTORED_BACKUP.getValue()};
        // comparators: 8 = IN, 0 = EQUAL, 7 = LESS_THAN
        Criteria backupDetailsCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_STATUS"), status, 8).and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_ZIP_CLEANED"), false, 0)).and(new Criteria(Column.getColumn("BackupDetails", "BACKUP_TYPE"), BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP, 0));
        Criteria cleanupFilesCr = new Criteria(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"), retainDaysInMillis, 7);

        SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupDetails"));
        sq.addSelectColumn(Column.getColumn("BackupDetails", "*"));
        // The negated end-time test selects backups inside the retention window, that is, those
        // ending at or after the cutoff.
        sq.setCriteria(backupDetailsCr.and(cleanupFilesCr.negate()));
        DataObject lastSuccessBackupDO = DataAccess.get(sq);
        // When no recent backup exists, the sort and range are added to sq. They then also apply
        // to the expired-backup query below, which orders the old backups newest first and starts
        // the result at position 2 instead of returning all of them.
        if (lastSuccessBackupDO.isEmpty()) {
          sq.addSortColumn(new SortColumn(Column.getColumn("BackupDetails", "BACKUP_ENDTIME"), false));
          sq.setRange(new Range(2, -1));
        }
        // sq is reused here, so any sort and range set above carry over to this query.
        sq.setCriteria(backupDetailsCr.and(cleanupFilesCr));
        DataObject cleanupFilesDO = DataAccess.get(sq);
        if (!cleanupFilesDO.isEmpty()) {
          Iterator<Row> ite = cleanupFilesDO.getRows("BackupDetails");
          String backupDir = DbBackupTask.getBackupConfigurations().getProperty("backup.directory");
          while (ite.hasNext()) {
            Row row = ite.next();
            // Zip names are stored relative to the "backup.directory" property of the backup
            // configuration.
            String zipFile = backupDir + File.separator + row.getString("BACKUP_ZIPNAME");
            ZDBFileUtil.deleteFile(zipFile);
            LOGGER.log(Level.INFO, "ZIP file {0} deleted successfully.", new Object[]{zipFile});
            row.set("BACKUP_ZIP_CLEANED", true);
            cleanupFilesDO.updateRow(row);
          }
          // All cleaned flags are saved in one update after the loop. If a delete throws partway
          // through, none of the flags are saved.
          DataAccess.update(cleanupFilesDO);
        }
        else {
          LOGGER.log(Level.INFO, "There are no files to cleanup");
        }
      }
      else {
        LOGGER.log(Level.SEVERE, "Cleanup is in disable state for backup task");
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error while running ZROPBackupCleanerTask. Trace: ", e);
      throw new RuntimeException(e);
    }
    LOGGER.log(Level.INFO, "Cleanup ended for backup task.");
  }
}
