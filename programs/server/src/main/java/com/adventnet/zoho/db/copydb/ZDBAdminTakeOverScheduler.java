/*
 * Validates an admin take-over and queues it to run about two minutes later as a
 * ZDBAdminTakeOverScheduleTask. The integration service is captured from the current IAM service
 * when the object is constructed. The protected hooks let a subclass refuse the request or prepare
 * before scheduling; in this class they do nothing.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;

public class ZDBAdminTakeOverScheduler implements ZDBReportAPIErrorCodes {

    Long dbId;
    String integService;

    public ZDBAdminTakeOverScheduler(Long dbId) {

        this.dbId = dbId;
        this.integService = IAMProxy.getInstance().getCurrentServiceName();
    }

    public void validate(ZDBRequest req) throws Exception {

        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);

        if( ! req.getRequiredParam("ZOHO_COPY_DB_KEY").equals(dbConf.getCopyDBKey())) {
            throw new ZDBException(ADMIN_TAKEOVER_NOT_ALLOWED_INVALID_CPDB_KEY, null, null);
        }

        checkAndThrowIfOperationNotAllowedByIntegService(req);
    }

    public void schedule(ZDBRequest req) throws Exception {

        // The task parses this back; for example, dbId 42 and service 'svc' give '42_svc'.
        String adminTakeOverSchInfo = "" + dbId + "_" + integService;

        // 2 * 60 * 1000 = 120000 milliseconds.
        long twoMins = 2 * 60 * 1000L;

        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(twoMins);

        // This runs before the schedule is stored, so an exception from a subclass hook leaves
        // nothing scheduled.
        adminTakeOverPreScheduleOperations(req);

        // The job runs as its owner, the caller who takes the workspace over (the copy is made for him).
        ZDBSchedulerUtil.updateSchedule(adminTakeOverSchInfo, schedulerName, ZDBAdminTakeOverScheduleTask.ADMIN_TAKEOVER_TASK_DETAILS,
                req.getZUID());
    }

    protected void checkAndThrowIfOperationNotAllowedByIntegService(ZDBRequest req) throws Exception {

    }

    protected void adminTakeOverPreScheduleOperations(ZDBRequest req) throws Exception {

    }

    public void adminTakeOverScheduleFailureOperations(ZDBRequest req) throws Exception {

    }
}
