/*
 * Scheduled task that runs one sync for an OPM connection. It reads the connection id and a
 * sync-now flag from the schedule variables and builds an internal request from the current
 * security context. It then runs the connector's sync unless sync is disabled for that user, and
 * afterwards adjusts the sync schedule.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMSyncTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(OPMSyncTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        Long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "OPMSYNCCONNDBID","OPMSYNCNOWCONNDBID"));
        String isSyncNowSch = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "ISSYNCNOWSCH");
        boolean isScheduled = true;

        // Any value other than "true", including none, treats the run as a scheduled one.
        if("true".equals(isSyncNowSch)) {
            isScheduled = false;
        }

        String emailId = ZDBSecurityAPI.getEmailId();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), emailId, "OPMSyncTask", ZDBSecurityAPI.getZUID());


        LOGGER.info("OPM Sync ::" + connDBInfoId);
        OPMConnector conn = null;
        try {
            conn = new OPMConnector(connDBInfoId, req);
            if (conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName())) {
                LOGGER.log(Level.INFO, "OPM Sync Process disabled for ZUID :: {0}", req.getZUID());
            } else {
                conn.syncProcess(req);
                ConnectorUtil.updateHourlyToEveryDaySch(conn, req);
                // After a successful sync-now run on a connector with no enabled schedule, a
                // schedule is set up.
                if(!isScheduled && !conn.isSyncScheduleEnabled()) {
                    LOGGER.info("Schedule is being enabled now: " + connDBInfoId);
                    conn.addSyncSch(req, true);
                }
            }
        } catch (Exception ex) {
            // Failures are logged with the connection id and rethrown to the scheduler.
            LOGGER.severe("Exception while executing OPM Sync Task::" + connDBInfoId + " -- Exception:"+ex.toString());
            throw ex;
        }finally {
            // Scheduled runs reset the sync-now count to zero even when the sync failed, as long
            // as the connector was built. Sync-now runs leave the count unchanged.
            if(isScheduled && conn != null) {
                ConnectorUtil.updateSyncNowCount(0, connDBInfoId);
            }
        }
    }
}
