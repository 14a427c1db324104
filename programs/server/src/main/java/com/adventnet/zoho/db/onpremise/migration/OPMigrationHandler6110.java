/*
 * Replaces the scheduler entries for the METrackSchdulerTask task with a single new daily
 * schedule. Every matching instance id in ZR_Task_Input is deleted through ZDBSchedulerUtil before
 * one schedule is added with the task class and time spec. Any exception is logged at SEVERE and
 * not rethrown.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler6110 {
    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler6110.class.getName());
    private static OPMigrationHandler6110 instance = null;

    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static OPMigrationHandler6110 getInstance() {
        if (instance == null) {
            instance = new OPMigrationHandler6110();
        }
        return instance;
    }

    public void doMigration() {

        LOGGER.log(Level.INFO, "METracker Schedule Migration - started");
        try {
            // 0 is the equality comparator
            Criteria c1 = new Criteria(Column.getColumn("ZR_Task_Input", "TASK_NAME"), "METrackSchdulerTask", 0);
            DataObject dao = DataAccess.get("ZR_Task_Input", c1);
            Iterator<Row> iterator = dao.getRows("ZR_Task_Input");
            LOGGER.log(Level.INFO, "METracker Schedule Migration - Existing schedule deletion Started");
            while (iterator.hasNext())
            {
                Row row = iterator.next();
                Long instanceId = row.getLong("INSTANCE_ID");
                // Each existing schedule is removed by its instance id, so duplicate schedules
                // left over from earlier runs are cleared too.
                ZDBSchedulerUtil.deleteSchedule(instanceId);
            }
            LOGGER.log(Level.INFO, "METracker Schedule Migration - Existing schedule deletion completed");

            // The new schedule is added only after all deletions succeed, so the rows read above
            // never include it.
            ZDBSchedulerUtil.addNewZROPScheduleinTxn("METrackSchdulerTask", "com.adventnet.zoho.db.onpremise.metrack.METrackSchedulerTask", "00,00_daily");
            LOGGER.log(Level.INFO, "METracker Schedule Migration - Added new Scheduler");

            LOGGER.log(Level.INFO, "METracker Schedule Migration - Completed");
        } catch (Exception e) {
            // If a deletion fails part way, the schedules already deleted are not restored here
            // and the new schedule is not added.
            LOGGER.log(Level.SEVERE, "METracker Schedule Migration - Failed. Due to Exception - {0}", new Object[]{e});
        }
    }

}
