/*
 * Runs the scheduled initial sync for one APM connection. It reads the connection id from the
 * schedule variable, builds an internal request for the current security user, constructs an
 * APMConnector for that id and starts its initial process. Failures during processing are logged
 * and swallowed.
 */
package com.zoho.reports.connector.restapi.itom.apm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.logging.Logger;

public class APMInitialTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(APMInitialTask.class.getName()); 
    
    @Override
    public void executeTask(TaskContext taskContext) throws Exception {

        // The variable name matches the initial schedule descriptor. A non-numeric value throws
        // here, before the try, so that exception reaches the scheduler.
        Long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, APMConstants.INITIAL_SCH_VAR_NAME));
        String emailId =  ZDBSecurityAPI.getEmailId();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), emailId, "APMInitialTask", ZDBSecurityAPI.getZUID());
        LOGGER.info("Initial Task:: email ::"+emailId+":: CONNDBINFOID ::"+connDBInfoId);
        // Exceptions from building the connector or from the initial process are logged only, so
        // the task ends normally.
        try {
            APMConnector conn = new APMConnector(connDBInfoId, req);
            conn.initialProcess(req);
            
        } catch (Exception ex) {
            LOGGER.severe("Exception in APMInitialTask: " + ex.toString());
        }

    }

}
