package com.adventnet.zoho.db.odatafeed;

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

/**
 * Daily scheduled task that resets an OData connection's sync-now count to 0.
 */
public class ZRODataUpdateSyncNowCountTask extends TxnTask{
    private static final Logger LOGGER = Logger.getLogger(ZRODataUpdateSyncNowCountTask.class.getName());
    public static final String[] ODATA_SYNCNOWUPDATE_DETAILS = {"ZRODataUpdateSyncNowCountTask", "com.adventnet.zoho.db.odatafeed.ZRODataUpdateSyncNowCountTask", "ODATA_SYNCNOWUPDATE_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ODATA_SYNCNOWUPDATE_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if(varValMap.isEmpty()){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        Long connId = Long.parseLong(varValMap.get("ODATA_SYNCNOWUPDATE_DETAILS"));
        if(ZDBZIDUtil.isClosedUser(zuId)){
            ZDBSchedulerUtil.updateSchedule(connId.toString(), "none", ODATA_SYNCNOWUPDATE_DETAILS, zuId);
            LOGGER.log(Level.INFO, "ZRODataUpdateSyncNowCount disabled for user::"+zuId);
        }
        SQLQueryAPI.executeUpdate("ZRODataUpdateSyncNowCount", new Object[][]{{"CONNECTIONID", connId}, {"SYNCNOWCOUNT", 0}}, new RptSQLAdapter(connId));
        LOGGER.log(Level.INFO, "update odata sync now count to 0 for connectionid "+connId);
    }
}
