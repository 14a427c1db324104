package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.reports.agent.ZRAgentDBTaskAPI;
import com.zoho.reports.agent.util.ZRAgentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One-time task booked by ZRCloudDBAPI.createBatchSchedule for a local database connection: the
 * first data collection of the connection's new tables is sent to its agent, then a monitor is
 * booked. Its input is the batch parameters of ZRCloudDBAPI.setBatchImpParams as JSON.
 */
public class ZRLocalDBInitialSyncTask extends TxnTask implements CloudDBConstants {

    private static final Logger LOGGER = Logger.getLogger(ZRLocalDBInitialSyncTask.class.getName());
    public static final String[] LOCALDB_INITIAL_SYNC_DETAILS = {"ZRLocalDBInitialSyncTask", "com.adventnet.zoho.db.clouddb.ZRLocalDBInitialSyncTask", "LOCALDB_INITIAL_SYNC_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Local DB initial sync started....");
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "LOCALDB_INITIAL_SYNC_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if (varValMap.isEmpty()) {
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        JSONObject params = new JSONObject(varValMap.get("LOCALDB_INITIAL_SYNC_DETAILS"));
        Long connId = params.getLong("CONNECTIONID");
        JSONArray objIdArr = params.getJSONArray("OBJID");
        ArrayList<DBModule> dbModules = new ArrayList<DBModule>();
        for (int i = 0; i < objIdArr.length(); i++) {
            dbModules.add(createDBModule(connId, objIdArr.getLong(i), i, params, req));
        }
        ZRLocalDBImportScheduleTask.validateOrgUserToSendAgentTask(connId, objIdArr, req);
        ZRAgentDBTaskAPI.sendDBDataCollectionTaskToAgent(dbModules, connId, req);
        ZRLocalDBImportScheduleTask.createMonitorSchedule(connId, objIdArr, true, zuId, req);
        LOGGER.log(Level.INFO, "Local DB initial sync task sent to agent for connection id ::{0}", connId);
    }

    /**
     * The agent module for the index-th table of the batch: a TABLE module for fetch types 1 and 3
     * (its source table and schema at the same index), a QUERY module for the custom query of type 2.
     */
    private static DBModule createDBModule(Long connId, Long objId, int index, JSONObject batchParams, ZDBRequest req) throws Exception {
        JSONObject params = new JSONObject(batchParams.toString());
        int fetchType = batchParams.getInt("DATAFETCHTYPE");
        String source = batchParams.getJSONArray("CLOUDSOURCETABLENAME").getString(index);
        String moduleType;
        String query;
        if (fetchType == 1 || fetchType == 3) {
            JSONArray schemas = batchParams.getJSONArray("CLOUDSOURCESCHEMANAME");
            String schema = schemas.isNull(index) ? null : schemas.getString(index);
            Object[] connDetails = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
            query = ZRCloudDBAPI.getSelectTableQuery((int) connDetails[3], source, schema, (String) connDetails[10]);
            if ((int) connDetails[3] == 28) {
                query = ZRAgentUtil.replaceLiterals(query, ZDBUserProps.getUserProp("databridge.query.literal", req, ""));
            }
            params.put("CLOUDSOURCESCHEMANAME", schema);
            moduleType = "TABLE";
        } else {
            query = source;
            moduleType = "QUERY";
        }
        params.put("CLOUDSOURCETABLENAME", source);
        params.put("QUERYTOEXECUTE", query);
        params.put("REPORTSTABLENAME", ZRAgentUtil.getTableNameFromObjId(objId));
        params.put("OBJID", objId);
        return new DBModule(DBModule.ModuleType.valueOf(moduleType), params);
    }
}
