/*
 * Runs an edit-design on one query table: it reads the table's stored user query, configures a
 * ZohoDBConversion with the object's execution-time cap and view-column generation switched on,
 * and hands an EditDesignTask to MultiThreadDDLExecutor. Only after that call returns does it mark
 * the database's cached config as modified, inside a transaction, and report success; any
 * exception from these steps propagates to the caller.
 */
package com.adventnet.zoho.db.sqltable.testqt;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.sqltable.locking.EditDesignTask;
import com.adventnet.zoho.db.sqltable.locking.MultiThreadDDLExecutor;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Logger;

public class QtEditDesign implements SQLQueryColConstants {
	private static final Logger LOGGER = Logger.getLogger(QtEditDesign.class.getName());
	
	public static String execute(ZDBRequest req, Long objId, Long dbId, Long zuId) throws Exception {
		
		Long maxExecTime = null;
        // A new view has no cached config to read, so maxExecTime stays null and is passed to the
        // conversion as such.
        if (!ViewConfig.isNew(objId)) {
            Object viewDet[] = ZDBCacheAPI.getConfig(objId, req).viewDet;
            maxExecTime = (Long) viewDet[22];
        }
        String userSql = "Select USERQUERY FROM ZDBQueryTable where ID=" + objId;
        String userQuery = (String)SQLQueryAPI.getFirstValue(userSql,  new RptSQLAdapter(objId));        
        
        ZohoDBConversion zDbConv = new ZohoDBConversion(req, dbId);
        zDbConv.objId = objId;
        zDbConv.maxExecTime = maxExecTime;
        zDbConv.genViewCols = true;
        // The conversion object carries objId, the cap and genViewCols into the task, so those
        // fields must be set before this call.
        MultiThreadDDLExecutor.checkAndExecuteTask(new EditDesignTask(zDbConv, objId, userQuery, req),0);
        updateDBConfig(dbId, req);
        
        return "Edited Successfully";
	}
	
	/**
	 * Wraps setDBConfigModified in invokeInTransaction with an adapter for the database id; the
	 * callback returns true after the update.
	 */
	private static void updateDBConfig(final Long dbId, final ZDBRequest req) throws Exception{
        ZDBPackageAccessUtil.invokeInTransaction (
                new ZDBPackageAccessUtil.InvokeInsideTransaction () 
                {
                    @Override
                    public boolean executeCode (Object obj) throws Exception
                    {
                        ZDBCacheAPI.setDBConfigModified(dbId, req);
                        return true;
                    }
                },new RptSQLAdapter(dbId));
    }

}
