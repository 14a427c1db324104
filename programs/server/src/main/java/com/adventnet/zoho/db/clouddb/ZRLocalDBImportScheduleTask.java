/*
 * Sends data-collection jobs for local-database tables to an agent, then schedules a one-time
 * check that the agent delivered. executeTaskInTxn reads the task inputs. A schedule or sync-now
 * connection id selects every table of that connection, while CONNECTIONID plus OBJID selects one
 * table. For each table, createDBModuleForSingleTable builds a DBModule from the stored import
 * properties. validateOrgUserToSendAgentTask must pass before anything is sent to the agent, and
 * createMonitorSchedule then registers ZRLocalDBSyncMonitorScheduleTask to run after a delay. Each
 * public array holds a task name, a class and an input key, and the scheduler uses that input key
 * to store the connection id.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentDBTaskAPI;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRLocalDBImportScheduleTask extends TxnTask implements CloudDBConstants, SQLQueryColConstants, LocalDatabaseErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZRLocalDBImportScheduleTask.class.getName());
    private static final String ZRLOCALDBIMPORTSCHEDULETASK = "ZRLocalDBImportScheduleTask";
    private static final String ZRLOCALDBIMPORTSCHEDULETASKCLASS = "com.adventnet.zoho.db.clouddb.ZRLocalDBImportScheduleTask";
    private static final String CLOUDDB_IMP_SCHEDULE_DETAILS = "CLOUDDB_IMP_SCHEDULE_DETAILS";
    private static final String CLOUDDB_SYNC_NOW_DETAILS = "CLOUDDB_SYNC_NOW_DETAILS";
    /**
     * The third entry is the input key executeTaskInTxn looks up for a recurring import; the same
     * array with "none" cancels that schedule when the connection has no tables or the user is
     * closed.
     */
    public static final String[] LOCALDB_IMP_SCHEDULE_DETAILS = {ZRLOCALDBIMPORTSCHEDULETASK, ZRLOCALDBIMPORTSCHEDULETASKCLASS, CLOUDDB_IMP_SCHEDULE_DETAILS};
    /**
     * A connection id stored under this key sets isSyncNow, so the per-table sync details are not
     * reset for the tables of that connection.
     */
    public static final String[] LOCALDB_SYNC_NOW_DETAILS = {ZRLOCALDBIMPORTSCHEDULETASK, ZRLOCALDBIMPORTSCHEDULETASKCLASS, CLOUDDB_SYNC_NOW_DETAILS};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Local DB scheduled import started....");
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        // Built from the current user; it is reused for user-property lookups, agent validation
        // and audit messages throughout the run.
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), CLOUDDB_IMP_SCHEDULE_DETAILS, zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        // With no inputs at all, neither mode can be chosen, so the task fails early.
        if (varValMap.isEmpty()) {
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        Long connId = null, objId = null;
        Boolean isSyncNow=false;
        // If both keys are present, the schedule key wins and isSyncNow stays false.
        if(varValMap.get(CLOUDDB_IMP_SCHEDULE_DETAILS)!=null){
            connId = Long.parseLong(varValMap.get(CLOUDDB_IMP_SCHEDULE_DETAILS));
        }else if(varValMap.get(CLOUDDB_SYNC_NOW_DETAILS)!=null){
            connId = Long.parseLong(varValMap.get(CLOUDDB_SYNC_NOW_DETAILS));
            isSyncNow=true;
        }
        if (connId == null) {
            // Sync of a single table given by CONNECTIONID and OBJID
            connId = Long.parseLong(varValMap.get("CONNECTIONID"));
            objId = Long.parseLong(varValMap.get("OBJID"));
            if (connId == null) {
                throw new RuntimeException("Specify valid connId to sync with datasource");
            }
            if (objId == null) {
                throw new RuntimeException("Specify valid objId to sync with datasource");
            }
            // The table's sync details are updated with 0 before its task is sent, as the
            // full-connection branch does when not in sync-now mode.
            ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(objId, 0);
            JSONArray objIdArr = new JSONArray();
            objIdArr.put(objId);
            // Validation runs before sending; on a ZDBException it writes failed audits and
            // rethrows, so no agent task and no monitor are created.
            validateOrgUserToSendAgentTask(connId, objIdArr, req);
            ZRAgentDBTaskAPI.sendDBDataCollectionTaskToAgent(createDBModuleForSingleTable(connId, objId, req), connId, req);
             // false marks a partial sync, so the monitor will not update the connection's failure
             // count or send a warning mail.
             createMonitorSchedule(connId, objIdArr, false, zuId, req);
        } else {
            List objIdList = new ArrayList();
            objIdList = ZRCloudDBAPI.getZRTableList(connId);
            // A null table list or a closed user cancels the recurring schedule and returns
            // without contacting the agent.
            if (objIdList == null || ZDBZIDUtil.isClosedUser(zuId)) {
                ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "none", LOCALDB_IMP_SCHEDULE_DETAILS, true, zuId);
                LOGGER.log(Level.INFO, "Local DB import schedule cancelled for user::" + zuId);
                return;
            }
            JSONArray objIdArr = new JSONArray(objIdList);
            ArrayList<DBModule> dbModules = new ArrayList();
            for (int i = 0; i < objIdArr.length(); i++) {
                objId = objIdArr.getLong(i);
                if(!isSyncNow)
                    ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(objId, 0);
                dbModules.add(createDBModuleForSingleTable(connId, objId, req));
            }
            validateOrgUserToSendAgentTask(connId, objIdArr, req);
            // All modules of the connection go to the agent in a single task.
            ZRAgentDBTaskAPI.sendDBDataCollectionTaskToAgent(dbModules, connId, req);
            createMonitorSchedule(connId, objIdArr, true, zuId, req);
            LOGGER.log(Level.INFO, "Local DB import schedule started and task sent to agent....");
        }
    }

    private DBModule createDBModuleForSingleTable(Long connId, Long objId, ZDBRequest req) throws Exception {
        // The first row of the import properties gives the fetch type at index 1, the encrypted
        // table and schema at 2 and 3, and the encrypted query at 4.
        String sql = SQLQueryAPI.getSQLString("ZRGetQueryDetFrmImpProp", new Object[][]{{"OBJID", objId}});
        Object[] queryDet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
        JSONObject params = ZRCloudDBAPI.setBatchImpParams(connId, objId, req);
        Object[] connDetails = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
        int queryType = (int) queryDet[1];
        params.put("DATAFETCHTYPE", queryType);
        String tableName = "", schemaname = "", query = "";
        ArrayList<Long> objIdArr = new ArrayList<>();
        objIdArr.add(objId);
        String moduleType = "";
        // Fetch types 1 and 3 read a whole table through a generated SELECT; every other type runs
        // the stored query, which also serves as the source name.
        if (queryType == 1 || queryType == 3) {
            tableName = EARUtil.decrypt(queryDet[2]);
            schemaname = EARUtil.decrypt(queryDet[3]);
            moduleType = "TABLE";
            params.put("CLOUDSOURCETABLENAME", tableName);
            params.put("CLOUDSOURCESCHEMANAME", schemaname);
            // connDetails[3] is the datasource type and connDetails[10] is passed as a string; for
            // type 28 the query also goes through literal replacement using the user property
            // databridge.query.literal, which defaults to "".
            query = ZRCloudDBAPI.getSelectTableQuery((int) connDetails[3], tableName, schemaname, (String) connDetails[10]);
            if ((int) connDetails[3] == 28) {
                String prop = ZDBUserProps.getUserProp("databridge.query.literal", req, "");
                query = ZRAgentUtil.replaceLiterals(query, prop);
            }
            params.put("QUERYTOEXECUTE", query);
        } else {
            query = EARUtil.decrypt(queryDet[4]);
            moduleType = "QUERY";
            params.put("CLOUDSOURCETABLENAME", query);
            params.put("QUERYTOEXECUTE", query);
        }
        params.put("REPORTSTABLENAME", ZRAgentUtil.getTableNameFromObjId(objId));
        params.put("OBJID", objId);
        // moduleType is always "TABLE" or "QUERY" here, matching the enum constant names that
        // valueOf expects.
        return new DBModule(DBModule.ModuleType.valueOf(moduleType), params);
    }

    public static void createMonitorSchedule(Long connId, JSONArray objid, Boolean isFullSync, Long zuId, ZDBRequest req) throws Exception {
        // The global setting localdb.monitor.enable (default "true") turns the monitor off
        // entirely when it is set to anything that does not parse as true.
        if(!Boolean.parseBoolean(ZDBGlobalSettings.get("localdb.monitor.enable","true")))
        {
            return;
        }
        JSONObject monitorParams = new JSONObject();
        monitorParams.put("CONNECTIONID", connId);
        monitorParams.put("OBJID", objid);
        monitorParams.put("ISFULLSYNC", isFullSync);
        // A user property overrides the global delay; with neither set, the default is 1800000 ms,
        // so the monitor runs 30 minutes after the agent task was sent.
        long millisecs = Long.valueOf(ZDBUserProps.getUserProp("localdb.monitor.start.millisec", req, ZDBGlobalSettings.get("localdb.monitor.startmillisec", "1800000"), zuId));
        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
        // The parameters travel as a JSON string, and the monitor task parses back the keys
        // CONNECTIONID, OBJID and ISFULLSYNC.
        ZDBSchedulerUtil.updateSchedule(monitorParams.toString(), "java.lang.String", schedulerName, ZRLocalDBSyncMonitorScheduleTask.LOCALDB_SYNCMONITOR_DETAILS, zuId);
    }

    public static void validateOrgUserToSendAgentTask(Long connId, JSONArray objIdArr, ZDBRequest req) throws Exception {
        // Only a ZDBException is audited; any other exception from these lookups propagates
        // without audit entries.
        try {
            Long agentId = ZRAgentUtil.getAgentIdFromConnId(connId);
            Long dbId = ZRCloudDBAPI.getDbIdFromConnId(connId);
            ZRAgentAPI.validateOrgUserToSendAgentTask(agentId, dbId, req);
        } catch (ZDBException ex) {
            // Every table in the batch gets a QUERYFAILED audit with status 2, its import type
            // taken from index 4 of the cached schedule set, and the client-facing error message.
            for (int i = 0; i < objIdArr.length(); i++) {
                Long objId = objIdArr.getLong(i);
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                Object[] importProps = vc.getScheduleSet();
                String importType = (String) importProps[4];
                String errorMsg = RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
                ZRCloudDBAPI.updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, importType, req);
            }
            throw ex;
        }
    }

}
