/*
 * Background job that performs an admin take-over scheduled by ZDBAdminTakeOverScheduler. It
 * rebuilds a request for the current user and reads the database id and integration service from
 * its task input. It then copies the database through a service-specific handler, runs the
 * handler's success hooks and deletes the old database. On any failure it removes the copy if its
 * name was already chosen, runs the failure hooks, logs and rethrows. Each deletion runs in its
 * own transaction through deleteDBInNewTxn, which ZDBAdminTakeOverAPI also uses.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.collaboration.ZRCollaborativeAnalyticsAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.integ.ZDBAdminTakeOverHandler;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBAdminTakeOverScheduleTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZDBAdminTakeOverScheduleTask.class.getName());
    /**
     * Holds the task name, the class name and the input variable name; the third entry is the key
     * executeTask reads from its inputs.
     */
    public static final String[] ADMIN_TAKEOVER_TASK_DETAILS = new String[]{
        "ZDBAdminTakeOverScheduleTask",
        "com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduleTask",
        "ADMINTAKEOVER_DETAILS"
    };
    public static final String[] ADMIN_TAKEOVER_SCH_CLASS_DETAILS = new String[]{
        "ZDBAdminTakeOverScheduleTask",
        "com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduleTask"
    };

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {

        LOGGER.log(Level.INFO, "Admin Take-over Process started...");

        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        // The job runs outside an HTTP request, so an internal request is built from the current
        // user's name, email and ZUID.
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ADMINTAKEOVER", zuId.longValue());

        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if (varValMap.isEmpty()) {
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }

        String val = varValMap.get("ADMINTAKEOVER_DETAILS");
        // The input has the form '<dbId>_<service>', as built by
        // ZDBAdminTakeOverScheduler.schedule; for example, '42_svc' gives dbId 42 and service
        // 'svc'.
        String[] schValArr = val.split("_");
        Long dbId = Long.parseLong(schValArr[0]);
        String integService = schValArr[1];

        String newDBName = null;

        ZDBAdminTakeOverHandler adminTakeOver = ZDBCopyDBUtil.getAdminTakeOverHandlerForIntegService(dbId, integService);

        try{
            DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

            newDBName = ZDBMetaDataUtil.validateDBName(dbConf.getDBName(), zuId, true);

            adminTakeOver.takeOver(req, newDBName);

            adminTakeOver.allConnSuccessOperations(req);

            adminTakeOver.adminTakeOverSuccessOperations(req);

            // Delete old DB
            deleteDBInNewTxn(dbId, req, true);

        }
        catch(Exception e){

            // Null means the failure came before a name was chosen, so no copy exists to remove.
            if(newDBName != null) {

                // New DB is created successfully and in case if any error occurs
                // then delete the new database
                Long newDBId = ZDBMetaDataUtil.getDBIDFromZuId(newDBName, zuId, false);

                if(newDBId != null) {
                    deleteDBInNewTxn(newDBId, req, false);

                    ZRCollaborativeAnalyticsAPI.handleAdminTakeOverFailure(dbId, newDBId);
                }
            }

            adminTakeOver.allConnFailureOperations(req);

            adminTakeOver.adminTakeOverFailureOperations(req, e);

            RequestLogUtil.logException(req, e, true);

            throw e;
        }

        LOGGER.log(Level.INFO, "Admin Take-over Process completed... ");
    }

    /**
     * The deletion is committed or rolled back on its own, independent of the caller's
     * transaction; isResourceUpdReq is true for the replaced database and false when a failed copy
     * is removed.
     */
    public static void deleteDBInNewTxn(final long dbId, final ZDBRequest req, final boolean isResourceUpdReq) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                ZDBMetaDataAPI.deleteDB(dbId, req, false, isResourceUpdReq);
                return true;
            }
        }, null);
    }
}
