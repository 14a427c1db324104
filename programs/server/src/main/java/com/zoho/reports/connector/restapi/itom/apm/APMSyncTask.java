/*
 * Runs one scheduled or on-demand APM sync for a single connection. It reads the connection ID and
 * the sync-now flag from the task's schedule variables, builds an internal request for the current
 * user, opens an APMConnector and runs its sync. Afterwards it adjusts the connector's schedule,
 * adding one after an on-demand run if none is enabled. For scheduled runs it resets the sync-now
 * count in a finally block.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APMSyncTask extends ZRTask{
	
	private static final Logger LOGGER = Logger.getLogger(APMSyncTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
	    // The ID is looked up under two variable names, so regular and sync-now schedules resolve
	    // to a connection the same way. A missing or non-numeric value fails here with
	    // NumberFormatException before any connector is built.
	    Long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "APMSYNCCONNDBID","APMSYNCNOWCONNDBID"));
	    String isSyncNowSch= ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "ISSYNCNOWSCH");
	    // Only the exact string "true" marks a sync-now run. Null or any other value leaves the
	    // run treated as scheduled.
	    boolean isScheduled = true;
	    if ("true".equals(isSyncNowSch))
	    {
	        isScheduled = false;
	    }
	    String emailId = ZDBSecurityAPI.getEmailId();
	    ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), emailId, "APMSyncTask", ZDBSecurityAPI.getZUID());
		LOGGER.info("APM Sync ::"+ connDBInfoId );
		APMConnector conn = null;
		try {
		    conn = new APMConnector(connDBInfoId, req);
		    // A user and service with sync disabled return early, before syncProcess or any
		    // schedule change.
		    if (conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName())) {
		        LOGGER.log(Level.INFO, "APM Sync Process disabled for ZUID :: {0}", req.getZUID());
		        return;
		    }
		    conn.syncProcess(req);
			ConnectorUtil.updateHourlyToEveryDaySch(conn, req);
			if(!isScheduled && !conn.isSyncScheduleEnabled())
            {
			    LOGGER.info("Schedule is being enabled now: "+ connDBInfoId );
                conn.addSyncSch(req, true);
            }
		} catch (Exception ex) {
			LOGGER.severe("Exception while executing APM Sync Task::"+connDBInfoId+" -- Exception:"+ex.toString());
			throw ex;
		}
		finally {
			// The count is reset only for scheduled runs whose connector was built. Because this
			// runs in finally, it also happens after a failed sync.
			if(isScheduled && conn!=null )
            {
				ConnectorUtil.updateSyncNowCount(0, connDBInfoId);
            }
		}
	}
}
