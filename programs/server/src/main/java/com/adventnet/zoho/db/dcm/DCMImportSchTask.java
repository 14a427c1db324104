/*
 * Runs a scheduled import for one user. It reads the import record id and an optional SKIPDELETION
 * flag from the task's default inputs and builds an internal request for the current user carrying
 * the flag. DCMImport.importForDCMovement then does the work. On failure, if the record id was
 * parsed, it captures the current stage and marks the record DCMIMPORTFAILED; when the DCMImport
 * was built, it also calls the notify URL with that stage before rethrowing.
 */
package com.adventnet.zoho.db.dcm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task that imports a user's data for DC movement.
 */
public class DCMImportSchTask extends ZRTask {
	private static final Logger LOGGER = Logger.getLogger(DCMImportSchTask.class.getName());
 
    @Override
    public void executeTask(TaskContext taskContext) throws Exception { 
    	Long zuId=null;
    	Long importUserInfoId=null;
    	Boolean skipDeletion = false;
    	DCMImport dcmImp = null;
        try {
            LOGGER.log(Level.INFO,"DCMOVEMENTIMPORT ::  IMPORT Process started...");
            zuId=ZDBSecurityAPI.getZUID();  
            HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
            
            if(varValMap.isEmpty()) {
                throw new RuntimeException("Default_Task_Inputs should not be empty here");
            }
            
            // Long.valueOf throws NumberFormatException when the key is missing, leaving
            // importUserInfoId null so the catch block skips the status update.
            importUserInfoId = Long.valueOf(varValMap.get("DCMIMPORTUSERINFOID"));  
            // A missing key, or any value other than a case-insensitive "true", means deletion is
            // not skipped.
            skipDeletion = varValMap.containsKey("SKIPDELETION") ? Boolean.parseBoolean(varValMap.get("SKIPDELETION")) : false;
            ZDBRequest request = new ZDBRequestInternalThreadImpl(ZDBZIDUtil.getFullName(zuId), ZDBZIDUtil.getEmailIdFromZUID(zuId), null, zuId);
            request.setAttribute("skipdeletion", skipDeletion);
            dcmImp = new DCMImport(request, zuId, importUserInfoId, skipDeletion);
            dcmImp.importForDCMovement();
            LOGGER.log(Level.INFO,"DCMOVEMENTIMPORT :: IMPORT process completed for ZUID {0} , STATUS : dcsuccess", zuId);
        } 
        catch (Exception e) {
        	if(importUserInfoId != null) {
        		int stage = DCMImportUtil.getImportStatusOfUser(importUserInfoId);
	    		DCMImportUtil.updateDCMImportUserStatus(importUserInfoId, DCMConstants.DCMIMPORTFAILED);
	    		// dcmImp is still null if construction failed; the notify URL comes from it, so no
	    		// notification is sent in that case.
	    		if(dcmImp != null) {
	    			DCMImportUtil.initiateNotifyURL(dcmImp.getNotifyUrl(), String.valueOf(stage), importUserInfoId, ZDBServiceOrgAPI.getIfZsoIdExist(zuId).toString());
	    		}
        	}
	    	LOGGER.log(Level.INFO,"DCMOVEMENTIMPORT :: IMPORT process failed for ZUID {0}, STATUS : dcfailed", zuId);
            throw e;
        }
    }
}
