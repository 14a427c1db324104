/*
 * Runs a cloud-database import for one connection as a scheduled task. The mode is chosen by which
 * input the task carries: a recurring import (CLOUDDB_IMP_SCHEDULE_DETAILS), an on-demand sync of
 * every table (CLOUDDB_SYNC_NOW_DETAILS), or a single table named by CONNECTIONID and OBJID.
 * executeTask first works out a fetch timeout from the database owner's settings and passes it to
 * the TxnTask base, and executeTaskInTxn performs the imports. Each table goes through
 * importScheduleSingleTable. Its result strings are collected and, unless every table failed or
 * there were none, passed to a one-time sync-monitor run through createMonitorSchedule. When a
 * recurring run fails on every table, a per-connection failure counter is advanced and a warning
 * mail may be sent.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRCloudDBImportScheduleTask extends TxnTask implements CloudDBConstants,SQLQueryColConstants, LocalDatabaseErrorCodes{
    private static final Logger LOGGER = Logger.getLogger(ZRCloudDBImportScheduleTask.class.getName());
    public static final String[] CLOUDDB_IMP_SCHEDULE_DETAILS = { "ZRCloudDBImportScheduleTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBImportScheduleTask", "CLOUDDB_IMP_SCHEDULE_DETAILS" };
    public static final String[] CLOUDDB_SYNC_NOW_DETAILS = { "ZRCloudDBImportScheduleTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBImportScheduleTask", "CLOUDDB_SYNC_NOW_DETAILS" };

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_IMP_SCHEDULE_DETAILS", zuId.longValue());
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();

        Long connId = null;
        // Keys are tried in this order. If neither schedule key is present, CONNECTIONID must be,
        // or parseLong(null) throws NumberFormatException.
        if (varValMap.get("CLOUDDB_IMP_SCHEDULE_DETAILS") != null) {
            connId = Long.parseLong(varValMap.get("CLOUDDB_IMP_SCHEDULE_DETAILS"));
        } else if (varValMap.get("CLOUDDB_SYNC_NOW_DETAILS") != null) {
            connId = Long.parseLong(varValMap.get("CLOUDDB_SYNC_NOW_DETAILS"));
        } else {
            connId = Long.parseLong(varValMap.get("CONNECTIONID"));
        }
        Long dbId = ZRCloudDBAPI.getDbIdFromConnId(connId);
        Long dbAdminZuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
        // Reads the owner's value from a key:value setting, where -1 means the owner has no value
        // of their own. In that case the global default applies, which is "3600" when that setting
        // is unset too.
        int timeout = Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(dbAdminZuid, "zdb.clouddb.datafetch.timeout", ":")).intValue();
        if (timeout == -1) {
            timeout = Integer.valueOf(ZDBGlobalSettings.get("zdb.clouddb.datafetch.timeout.default", "3600")).intValue();
        }
        super.executeTask(taskContext, timeout);
    }

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Cloud DB scheduled import started....");
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_IMP_SCHEDULE_DETAILS", zuId.longValue());
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        // An empty input map is rejected before any work starts.
        if (varValMap.isEmpty()){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        Long connId = null;
        Long objId =null;
        Boolean isSyncNow = false;
        // isSyncNow becomes true only when the input is keyed CLOUDDB_SYNC_NOW_DETAILS.
        if (varValMap.get("CLOUDDB_IMP_SCHEDULE_DETAILS") != null) {
            connId = Long.parseLong(varValMap.get("CLOUDDB_IMP_SCHEDULE_DETAILS"));
        } else if (varValMap.get("CLOUDDB_SYNC_NOW_DETAILS") != null) {
            connId = Long.parseLong(varValMap.get("CLOUDDB_SYNC_NOW_DETAILS"));
            isSyncNow = true;
        }
        // A null connId here means neither schedule key was present, so the task runs in
        // single-table mode.
        if (connId == null){
            connId = Long.parseLong(varValMap.get("CONNECTIONID"));
            if (connId == null){
                throw new RuntimeException("Specify valid connId to sync with datasource");
            }
            objId = Long.parseLong(varValMap.get("OBJID"));
            if (objId == null){
                throw new RuntimeException("Specify valid objId to sync with datasource");
            }
            String impStr = null;
            // Writes status 0 for the table before its import, as the recurring loop does below.
            ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(objId, Integer.valueOf(0));
            impStr = importScheduleSingleTable(connId, objId, req);

        } else {
            // Only recurring runs check the hourly schedule. If it is removed, the run ends before
            // any table is imported.
            if(!isSyncNow) {
                Long dbId = ZRCloudDBAPI.getDbIdFromConnId(connId);
                Long dbAdminZuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
                Boolean isRemoved = ZRCloudDBAPI.checkAndRemoveHourlySch(connId, dbAdminZuid, req);
                if(isRemoved) {
                    return;
                }
            }
            List objIdList = new ArrayList();
            objIdList = ZRCloudDBAPI.getZRTableList(connId);
            // When there is no table list or the account is closed, the connection's recurring
            // import schedule is set to "none". This happens in sync-now mode as well.
            if (objIdList == null || ZDBZIDUtil.isClosedUser(zuId)) {
                ZDBSchedulerUtil.updateSchedule(Long.toString(connId.longValue()), "none", CLOUDDB_IMP_SCHEDULE_DETAILS, true, zuId);
                LOGGER.log(Level.INFO, "Cloud DB import schedule cancelled for user::" + zuId);
                return;
            }
            JSONArray objIdArr = new JSONArray(objIdList);
            String[] impStr = new String[objIdArr.length()];
            int count = 0;
            int failedCount = 0;
            for (int i = 0; i < objIdArr.length(); i++) {
                // Tables are imported one after another in list order. A sync-now run does not
                // reset their status first.
                objId = objIdArr.getLong(i);
                if (!isSyncNow) {
                    ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(objId, Integer.valueOf(0));
                }

                String impString = importScheduleSingleTable(connId, objId, req);
                // Null results are neither stored nor counted as failures. Results beginning with
                // "error_" count as failed but are still stored, so the monitor receives them too.
                if (impString != null) {
                    if (impString.startsWith("error_")) {
                        failedCount++;
                    }
                    impStr[count]=impString;
                    count++;
                }
            }
            // The monitor is scheduled if at least one table did not fail. With an empty table
            // list both counts are 0, so neither branch runs and nothing is recorded.
            if (failedCount != objIdArr.length()) {
                createMonitorSchedule(connId, impStr, isSyncNow, zuId);
            } else if ((failedCount == objIdArr.length()) && (objIdArr.length() > 0)&&(!isSyncNow)){

                // Runs only for a recurring import in which every table failed.
                int failurecount = 0;
                String sql = SQLQueryAPI.getSQLString("ZRGetFailureCountFailWarnMailCnt", new Object[][] { { "CONNECTIONID", connId } });
                Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, null);
                int failCountInTbl = ((Integer)res[0]).intValue();
                int warnCount = ((Integer)res[1]).intValue();
                // The stored count rises by one until it reaches warnCount - 1, and then resets to
                // 0. For example, with warnCount 3 the count goes 0 → 1, then 1 → 2, then 2 → 0,
                // and that last run also sends the mail because 2 >= 2.
                if (failCountInTbl < warnCount - 1) {
                    failurecount = failCountInTbl + 1;
                }
                String sql1 = SQLQueryAPI.getSQLString("ZRUpdateLastSyncTimeAndFailureCount", new Object[][] { { "CONNECTIONID", connId }, { "FAILURECOUNT", Integer.valueOf(failurecount) } });
                SQLQueryAPI.executeUpdate(sql1, null);

                // A warnCount of 0 never sends mail.
                if ((failCountInTbl >= warnCount - 1) && (warnCount != 0)) {
                    // A mail error is logged and not rethrown, so it cannot fail the task after
                    // the counter has been updated.
                    try {
                        ZRCloudDBSyncMonitorScheduleTask.sendWarningEmail(connId, warnCount, zuId, req);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Error while sending sync failed warning mail to user" + zuId);
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "Cloud DB scheduled import ended....");
    }

    public static String importScheduleSingleTable(Long connId, Long objId, ZDBRequest req) throws Exception {
        // Reads the table's stored import properties: [1] the fetch type, [2] and [3] the
        // encrypted table-name pair, and [4] the encrypted custom query.
        String sql = SQLQueryAPI.getSQLString("ZRGetQueryDetFrmImpProp", new Object[][] { { "OBJID", objId } });
        Object[] queryDet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
        JSONObject params = ZRCloudDBAPI.setBatchImpParams(connId, objId, req);

        int queryType = ((Integer)queryDet[1]).intValue();
        params.put("DATAFETCHTYPE", queryType);

        String[] tableNamewithSchema = new String[2];
        tableNamewithSchema[0] = EARUtil.decrypt(queryDet[2]);
        tableNamewithSchema[1] = EARUtil.decrypt(queryDet[3]);
        String query = "";
        JSONArray cloudSourceTblName = new JSONArray();

        // Fetch types 1 and 3 build a SELECT from the stored table name and schema, using the
        // connection's database type and element 10 of its source details. Any other type runs the
        // stored query text.
        if ((queryType == 1) || (queryType == 3)) {
            int dbtype = ZRCloudDBAPI.getDBTypeFromConnId(connId);
            Object[] cloudSourceDet = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
            query = ZRCloudDBAPI.getSelectTableQuery(dbtype, tableNamewithSchema, (String)cloudSourceDet[10]);
            cloudSourceTblName.put(tableNamewithSchema);
        } else {
            query = EARUtil.decrypt(queryDet[4]);
            cloudSourceTblName.put(query);
        }
        params.put("CLOUDSOURCETABLENAME", cloudSourceTblName);
        LOGGER.log(Level.INFO,"Cloud DB Scheduled import batch params are connId="+connId+"\tobjId="+objId+"\tQuery="+query+"\tparams="+params);
        // The returned string goes back to executeTaskInTxn, which counts an "error_" prefix as a
        // failure.
        return ZRCloudDBAPI.batchFilesAndImport(connId, objId, query, tableNamewithSchema, null, params, req);
    }

    public static void createMonitorSchedule(Long connId, String[] impStr, Boolean isSyncNow, Long zuId)
            throws Exception
    {
        // Builds the monitor task's input: connection id, sync-now flag and the joined import
        // results.
        JSONObject monitorParams = new JSONObject();
        monitorParams.put("CONNECTIONID", connId);
        monitorParams.put("ISSYNCNOW", isSyncNow);
        String impString = "";
        // Joins the results with commas, so ["a","b","c"] becomes "a,b,c" and an empty array
        // becomes "".
        for (int i = 0; i < impStr.length; i++) {
            impString = impString + impStr[i];
            if (i != impStr.length - 1) {
                impString = impString + ",";
            }
        }
        monitorParams.put("IMPSTR", impString);
        // Reads the delay in milliseconds, defaulting to 120000 (two minutes). It is parsed as an
        // Integer, so the setting must fit in an int.
        long millisecs =Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
        // Schedules a single run of the sync-monitor task on the connector thread pool, with the
        // monitor JSON passed as a string input.
        ZDBSchedulerUtil.updateSchedule(monitorParams.toString(), "java.lang.String", schedulerName, ZRCloudDBSyncMonitorScheduleTask.CLOUDDB_SYNCMONITOR_DETAILS, true, null, zuId, null, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
    }
}
