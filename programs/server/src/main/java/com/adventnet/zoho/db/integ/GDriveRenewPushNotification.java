package com.adventnet.zoho.db.integ;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task (every 6 hours) that renews the change notifications of the Drive documents of tables
 * before they expire: each channel expiring within the next run's reach (setting
 * gdrive.push.renew.window.ms, 12 hours by default) is replaced by a new one.
 */
public class GDriveRenewPushNotification extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(GDriveRenewPushNotification.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        long renewBefore = System.currentTimeMillis() + Long.parseLong(ZDBGlobalSettings.get("gdrive.push.renew.window.ms", "43200000"));
        String sql = SQLQueryAPI.getSQLString("GetPushNotificationEntriesToRenew", new Object[][]{{"EXPIRYTIME", renewBefore}});
        // each row: VIEWID, DBID, ZUID, GDOCID
        List<Object[]> entries = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        for (Object[] entry : entries) {
            try {
                long zuId = (Long) entry[2];
                IAMUtil.setCurrentUser(ZDBZIDUtil.getIamUser(zuId));
                User user = IAMUtil.getCurrentUser();
                ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), null, zuId);
                GDriveIntegHandler.configurePushNotification(req, (String) entry[3], (Long) entry[1], (Long) entry[0], zuId, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Renewal of the Drive notification failed for " + entry[0], e);
            }
        }
    }
}
