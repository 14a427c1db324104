/*
 * Runs a scheduled export of one service org's data. It reads the org id and the export record id
 * from the task's default inputs and builds an internal request for the current user, marked with
 * a DCMOVEMENT attribute. It then hands off to DCMExportUtil.exportForDCMovement. On any exception
 * it reads the record's current stage, marks the record USEREXPORTFAILED, fires the callback with
 * that earlier stage and rethrows.
 */
package com.adventnet.zoho.db.dcm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that exports an organisation's data for DC movement.
 */
public class DCMExportSchTask extends ZRTask {
    private static final Logger LOGGER = Logger.getLogger(DCMExportSchTask.class.getName());
    
    /**
     * DC Export Task
     */
    @Override
    public void executeTask(TaskContext taskContext) throws Exception
    {
        LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: ZDBDCExportSchTask :: DC Export Process started...");
        Long zuId = ZDBSecurityAPI.getZUID();
        String zsoId = null;
        String exportUserInfoId = null; 
        try {
            HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
            exportUserInfoId = varValMap.get("DCMEXPORTUSERINFOID");
            if(varValMap.isEmpty()) {
                throw new RuntimeException("Default_Task_Inputs should not be empty here");
            }
            zsoId = varValMap.get("DCEXPORTZSOID");
            String email = ZDBSecurityAPI.getEmailId();
            String name = ZDBSecurityAPI.getFullName();
            LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: DCMExportSchTask :: ZSOID : " + zsoId);
            ZDBRequest request = new ZDBRequestInternalThreadImpl(name, email, null, zuId);
            request.setAttribute("DCMOVEMENT", "true");
            DCMExportUtil.exportForDCMovement(zsoId, request, zuId, exportUserInfoId);
            LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: ZDBDCExportSchTask :: DCMOVEMENTEXPORTSTATUS for ZSOID "+zsoId+" dcsuccess");
        }
        catch (Exception e) { 
            LOGGER.log(Level.INFO, "DCMOVEMENTEXPORT :: ZDBDCExportSchTask :: DCMOVEMENTEXPORTSTATUS for ZSOID "+zsoId+" dcfailed");
            // The stage is read before it is overwritten with USEREXPORTFAILED, so the callback
            // reports how far the export got rather than the failure code.
            int stage = DCMExportUtil.getExportStatusOfUser(exportUserInfoId);
            DCMExportUtil.updateExportStatusOfUser(exportUserInfoId, DCMConstants.USEREXPORTFAILED);
            DCMExportUtil.initiateCallbackUrl(exportUserInfoId,zuId,zsoId,stage);
            // Rethrown after the status update and callback, so the failure still propagates out
            // of executeTask.
            throw e;
        }
    }
}
