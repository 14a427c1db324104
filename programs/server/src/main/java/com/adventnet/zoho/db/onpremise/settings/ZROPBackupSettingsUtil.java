/*
 * Reads and writes the settings of the framework database backup task. getBackupConfig gathers
 * enablement, directory, frequency, time of day, retention days and the last finish time into
 * JSON. setBackupConfig disables the task, or enables it and stores the directory, schedule and
 * retention. Two private helpers fetch the FWBackupTask input rows and the FWBackupSchedule
 * calendar rows that both methods use. addBackupListener keeps the BackupStatusTopic subscription
 * in step with whether backup is enabled.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZROPBackupSettingsUtil {
   private static final Logger LOGGER = Logger.getLogger(ZROPBackupSettingsUtil.class.getName());
   /**
    * Selects the Default_Task_Input row named fullbackup.retaindays; both the read and the write
    * paths use it.
    */
   private static final Criteria RETAIN_DAYS_CR = new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "fullbackup.retaindays", 0);

   /**
    * Any exception is logged and the JSON is returned with only the fields put before the failure.
    */
   public static JSONObject getBackupConfig() {
      JSONObject config = new JSONObject();

      try {
         Properties props = DbBackupTask.getBackupConfigurations();
         config.put("isBackupEnabled", DbBackupTask.isEnabled());

         try {
            // The stored directory is treated as relative to user.dir and made canonical, matching
            // the relativized path that setBackupConfig stores. The fallback puts a File built
            // from the raw property instead.
            config.put("backupDir", (new File(System.getProperty("user.dir") + File.separator + props.getProperty("backup.directory"))).getCanonicalPath());
         } catch (IOException ex) {
            config.put("backupDir", new File(props.getProperty("backup.directory")));
         }

         config.put("backupFreqType", props.getProperty("fullbackup.intervaltype"));
         config.put("backupRetainDays", getBackupRetainDays());
         DataObject taskDO = getFWBackupTaskDO();
         DataObject scheduleDO = getFWBackupScheduleDO();
         Row bkpRow = scheduleDO.getRow("Calendar");
         // TIME_OF_DAY is split into hours and minutes: 570 gives "09" and "30". SKIP_FREQUENCY 2
         // gives backupFreq 3, an int here but the string "1" in the default branch.
         if (bkpRow != null && bkpRow.getString("UNIT_OF_TIME").equalsIgnoreCase("minutes")) {
            config.put("backupFreq", bkpRow.getInt("SKIP_FREQUENCY") + 1).put("backupHours", String.format("%02d", bkpRow.getLong("TIME_OF_DAY") / 60L)).put("backupMinutes", String.format("%02d", bkpRow.getLong("TIME_OF_DAY") % 60L));
         } else {
            config.put("backupFreq", "1").put("backupHours", "00").put("backupMinutes", "00");
         }

         // A missing Task_Input row throws and lands in the catch; a null finish time shows "-".
         Timestamp ts = taskDO.getFirstRow("Task_Input").getTimestamp("EXECUTION_FINISH_TIME");
         config.put("lastSuccessfulBackupTime", ts != null ? (new SimpleDateFormat("MMMM dd, yyyy HH:mm")).format(ts) : "-");
      } catch (Exception e) {
         LOGGER.log(Level.WARNING, "Exception while getting backup config. Trace: ", e);
      }

      return config;
   }

   /**
    * Turning backup off only disables the task and leaves the stored directory, schedule and
    * retention as they were. Turning it on first normalises both slash styles to the platform
    * separator.
    */
   public static boolean setBackupConfig(ZDBRequest req) {
      try {
         if (!req.getRequiredBooleanParam("adminstatus")) {
            DbBackupTask.disableDbBackupTask();
            return true;
         } else {
            DbBackupTask.enableDbBackupTask();
            String directory = req.getParameter("directory").replace('\\', File.separatorChar).replace('/', File.separatorChar);

            Path home_to_directory;
            try {
               Path product_home = Paths.get(System.getProperty("user.dir"));
               // A path under user.dir becomes relative: with user.dir "/opt/app", "/opt/app/bk"
               // gives "bk" and "/data/bk" gives "../../data/bk". If relativize throws, for
               // example when one path is relative and the other absolute, the path is stored as
               // given.
               home_to_directory = product_home.relativize(Paths.get(directory));
            } catch (Exception e) {
               home_to_directory = Paths.get(directory);
            }

            Properties newConfig = new Properties();
            newConfig.setProperty("backup.directory", home_to_directory.toString());
            newConfig.setProperty("fullbackup.interval", "-1");
            newConfig.setProperty("fullbackup.intervaltype", "days");
            DbBackupTask.setBackupConfigurations(newConfig);
            DataObject scheduleDO = getFWBackupScheduleDO();
            // The backupFreq value is stored minus one and clamped at 0, so the default 3 stores 2
            // and 0 or below stores 0. getBackupConfig adds one back when reading.
            scheduleDO.set("Calendar", 3, req.getRequiredLongParam("time"));
            scheduleDO.set("Calendar", 4, "Minutes");
            scheduleDO.set("Calendar", 11, Math.max(0, req.getIntParam("backupFreq", 3) - 1));
            ((Scheduler)BeanUtil.lookup("Scheduler")).updateSchedule(scheduleDO);
            DataObject taskDO = getFWBackupTaskDO();
            // The retention row is updated in place if it exists. Otherwise a new row is created,
            // linked through the id taken from the task's Task_Input row.
            DataObject retainDaysDO = taskDO.getDataObject("Default_Task_Input", RETAIN_DAYS_CR);
            String backupRetainDays = req.getRequiredParam("backupRetainDays");
            Row retainDaysRow = retainDaysDO.getRow("Default_Task_Input");
            if (retainDaysRow != null) {
               retainDaysDO.set("Default_Task_Input", "VARIABLE_VALUE", backupRetainDays);
            } else {
               retainDaysRow = new Row("Default_Task_Input");
               retainDaysRow.set("INSTANCE_ID", taskDO.getRow("Task_Input").getLong(1));
               retainDaysRow.set("VARIABLE_NAME", "fullbackup.retaindays");
               retainDaysRow.set("VARIABLE_VALUE", backupRetainDays);
               retainDaysDO.addRow(retainDaysRow);
            }

            // Only the retention rows are written here. The configuration and schedule saved above
            // stay changed even if this write fails and false is returned.
            DataAccess.update(retainDaysDO);
            return true;
         }
      } catch (Exception e) {
         LOGGER.log(Level.WARNING, "Exception while setting backup config. Trace: ", e);
         return false;
      }
   }

   private static DataObject getFWBackupTaskDO() throws DataAccessException {
      List<String> tables = new ArrayList<String>() {
         {
            this.add("Task_Input");
            this.add("Default_Task_Input");
         }
      };
      return DataAccess.get(tables, new Criteria(Column.getColumn("Task_Input", "TASK_ID"), PersistenceUtil.getIDByNameForTask("FWBackupTask"), 0));
   }

   private static DataObject getFWBackupScheduleDO() throws DataAccessException {
      List<String> tables = new ArrayList<String>() {
         {
            this.add("Schedule");
            this.add("Calendar");
         }
      };
      return DataAccess.get(tables, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), PersistenceUtil.getIDByNameForSchedule("FWBackupSchedule"), 0));
   }

   public static long getBackupRetainDays() throws DataAccessException {
      // Returns 10 when no row exists. A non-numeric value throws NumberFormatException to the
      // caller.
      Row backupRetainDaysRow = getFWBackupTaskDO().getRow("Default_Task_Input", RETAIN_DAYS_CR);
      return backupRetainDaysRow != null ? Long.parseLong(backupRetainDaysRow.getString("VARIABLE_VALUE")) : 10L;
   }

   /**
    * Subscribes only when backup is enabled and no listener exists, and unsubscribes only when it
    * is disabled and one exists, so repeated calls make no further changes. Failures are logged
    * and not rethrown.
    */
   public static void addBackupListener() {
      try {
         boolean isDBBackupEnabled = DbBackupTask.isEnabled();
         boolean hasListener = Messenger.hasListener("BackupStatusTopic", true);
         if (isDBBackupEnabled) {
            if (!hasListener) {
               LOGGER.info("Going to subscribe BackupStatusTopic");
               Messenger.subscribe("BackupStatusTopic", (MessageListener)APIFactoryProvider.getZRGeneralUtil().getBackupListener(), true, null);
               LOGGER.info("BackupStatusTopic subscribed successfully");
            } else {
               LOGGER.info("BackupStatusTopic already subscribed");
            }
         } else if (hasListener) {
            LOGGER.info("Going to unsubscribe BackupStatusTopic");
            Messenger.unsubscribe("BackupStatusTopic", (MessageListener)APIFactoryProvider.getZRGeneralUtil().getBackupListener(), true);
            LOGGER.info("BackupStatusTopic unsubscribed successfully");
         } else {
            LOGGER.info("BackupStatusTopic already unsubscribed");
         }
      } catch (Exception e) {
         LOGGER.log(Level.SEVERE, "Exception thrown While modifying the topic BackupStatusTopic", e);
      }

   }
}
