/*
 * Scheduled task that resets a cloud database connection's sync-now counter to zero. It reads the
 * connection id from the task input CLOUDDB_SYNCNOWUPDATE_DETAILS, turns the schedule off for
 * closed users, and then runs ZRUpdateSyncNowCount through the connection's SQL adapter.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRCloudDBUpdateSyncNowCountTask extends TxnTask{
    private static final Logger LOGGER  = Logger.getLogger(ZRCloudDBSyncMonitorScheduleTask.class.getName());
    /**
     * Descriptor made of the simple name, the qualified class name and the input key, passed to
     * updateSchedule when disabling.
     */
    public static final String[] CLOUDDB_SYNCNOWUPDATE_DETAILS    = {"ZRCloudDBUpdateSyncNowCountTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBUpdateSyncNowCountTask", "CLOUDDB_SYNCNOWUPDATE_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        User user                   = IAMUtil.getCurrentUser();
        Long zuId                   = user.getZUID();
        new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_SYNCMONITOR_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if(varValMap.isEmpty()){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        // The input value must be a plain decimal id; any other text makes parseLong throw
        // NumberFormatException.
        Long connId = Long.parseLong(varValMap.get("CLOUDDB_SYNCNOWUPDATE_DETAILS"));
        if(connId == null){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        // For a closed user the schedule is set to none so it stops recurring, yet the reset below
        // still runs for this invocation.
        if(ZDBZIDUtil.isClosedUser(zuId)){
            ZDBSchedulerUtil.updateSchedule(connId.toString(), "none", CLOUDDB_SYNCNOWUPDATE_DETAILS, zuId);
            LOGGER.log(Level.INFO, "ZRCloudDBUpdateSyncNowCount disabled for user::"+zuId);
        }
        try{
            SQLQueryAPI.executeUpdate("ZRUpdateSyncNowCount", new Object [][]{{"CONNECTIONID", connId}, {"SYNCNOWCOUNT", 0}}, new RptSQLAdapter(connId));
            LOGGER.log(Level.INFO, "update cloud db sync now count to 0 for connectionid"+connId);                    
        } catch(Exception e){
            LOGGER.log(Level.INFO, "update cloud db sync now count for connectionid"+connId+"failed");            
            // Rethrowing after logging lets the task framework see the failure instead of treating
            // the run as done.
            throw e;
        }
    }
    
}
