package com.adventnet.zoho.db.onpremise.qa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPFeedBackFormTask;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.server.util.OPAnnouncementUtill;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The on-premise set-up at start: the product's own schedules are added once, and the set-up is
 * marked done. Also looks up scheduled tasks by name.
 */
public class ZROPInitialSetup {

    private static final Logger LOGGER = Logger.getLogger(ZROPInitialSetup.class.getName());

    public static final String APP_PROP_FILEPATH = AppResources.SERVER_HOME + File.separator + "conf" + File.separator + "app.properties";

    private static final String FEEDBACK_TASK_NAME = "ZROPFeedBackFormTask";

    private static volatile boolean initialized;

    private ZROPInitialSetup() {
    }

    public static void setUp() throws Exception {
        addFeedBackFormPopuptask();
        addSessionCleanupTask();
        initialized = true;
        LOGGER.log(Level.INFO, "ZROP initial set-up done");
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Adds the daily task that lets users who have not given feedback see the feedback form, once. */
    public static void addFeedBackFormPopuptask() throws Exception {
        if (!isValuePresent("ZR_Task_Input", "TASK_NAME", FEEDBACK_TASK_NAME)) {
            ZDBSchedulerUtil.addNewZROPScheduleinTxn(FEEDBACK_TASK_NAME, ZROPFeedBackFormTask.class.getName(), "00,00_daily");
        }
    }

    /** Adds the daily task that clears old published-view sessions and invalid sessions, once. */
    private static void addSessionCleanupTask() throws Exception {
        if (!isValuePresent("ZR_Task_Input", "TASK_NAME", ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_NAME)) {
            ZDBSchedulerUtil.addNewZROPScheduleinTxn(ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_NAME, ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_CLASS, "00,00_daily");
        }
    }

    /** The password of the internal account (setting SHAREINFONAMESPACE_PASSWORD). */
    public static String getDefaultAccountPassword() {
        return AppResources.getProperty("SHAREINFONAMESPACE_PASSWORD");
    }

    /** Reads the announcements that apply to this installation and logs them. */
    public static void getPostNotifications() {
        LOGGER.log(Level.INFO, "Announcements for this installation :: {0}", new OPAnnouncementUtill().getAllAnnouncement());
    }

    /** True when a row of the table has the value in the column. */
    public static boolean isValuePresent(String tableName, String columnName, Object value) throws Exception {
        return !select(tableName, columnName, value).isEmpty();
    }

    /** The instance id of the scheduled task of that name; null when there is none. */
    public static Long getInstanceIdByTaskName(String taskName) throws Exception {
        DataObject dobj = select("ZR_Task_Input", "TASK_NAME", taskName);
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getRow("ZR_Task_Input");
        return (Long) row.get("INSTANCE_ID");
    }

    private static DataObject select(String tableName, String columnName, Object value) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(new Criteria(new Column(tableName, columnName), value, 0));
        return ZDBPersistenceUtil.getPurePersistence().get(query);
    }
}
