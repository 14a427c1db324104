package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One-time task booked by ZRCloudDBAPI.createBatchSchedule: the first import of a cloud database
 * connection's tables. Its input is the batch parameters of ZRCloudDBAPI.setBatchImpParams as JSON;
 * when a table did not fail, the sync monitor is booked as after a scheduled import.
 */
public class ZRCloudDBBatchImportTask extends TxnTask implements CloudDBConstants {
    private static final Logger LOGGER = Logger.getLogger(ZRCloudDBBatchImportTask.class.getName());
    public static final String[] CLOUDDB_BATCH_IMP_DETAILS = {"ZRCloudDBBatchImportTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBBatchImportTask", "CLOUDDB_BATCH_IMP_DETAILS"}; // No I18N

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Cloud DB batch import started....");
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_BATCH_IMP_DETAILS", zuId.longValue());
        String val = taskContext.getZRDefTaskInputsVarValMap().get(CLOUDDB_BATCH_IMP_DETAILS[2]);
        if (val == null) {
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        JSONObject params = new JSONObject(val);
        Long connId = params.getLong("CONNECTIONID");
        JSONArray objIds = params.getJSONArray("OBJID");
        String[] impStr = new String[objIds.length()];
        int failedCount = 0;
        for (int i = 0; i < objIds.length(); i++) {
            impStr[i] = importTable(connId, objIds.getLong(i), i, params, req);
            if (impStr[i] != null && impStr[i].startsWith("error_")) {
                failedCount++;
            }
        }
        if (objIds.length() > 0 && failedCount != objIds.length()) {
            ZRCloudDBImportScheduleTask.createMonitorSchedule(connId, impStr, false, zuId);
        }
        LOGGER.log(Level.INFO, "Cloud DB batch import ended....");
    }

    /**
     * Imports the index-th table of the batch: for fetch types 1 and 3 all rows of its source table
     * and schema (same index), for type 2 the custom query.
     */
    private static String importTable(Long connId, Long objId, int index, JSONObject batchParams, ZDBRequest req) throws Exception {
        JSONObject params = new JSONObject(batchParams.toString());
        int fetchType = batchParams.getInt("DATAFETCHTYPE");
        String source = batchParams.getJSONArray("CLOUDSOURCETABLENAME").getString(index);
        String[] tableNamewithSchema = null;
        String query;
        JSONArray cloudSourceTblName = new JSONArray();
        if (fetchType == 1 || fetchType == 3) {
            JSONArray schemas = batchParams.getJSONArray("CLOUDSOURCESCHEMANAME");
            tableNamewithSchema = new String[] {source, schemas.isNull(index) ? null : schemas.getString(index)};
            Object[] cloudSourceDet = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
            query = ZRCloudDBAPI.getSelectTableQuery(ZRCloudDBAPI.getDBTypeFromConnId(connId), tableNamewithSchema, (String) cloudSourceDet[10]);
            cloudSourceTblName.put(tableNamewithSchema);
        } else {
            query = source;
            cloudSourceTblName.put(query);
        }
        params.put("OBJID", objId);
        params.put("CLOUDSOURCETABLENAME", cloudSourceTblName);
        LOGGER.log(Level.INFO, "Cloud DB batch import params are connId=" + connId + "\tobjId=" + objId + "\tQuery=" + query);
        return ZRCloudDBAPI.batchFilesAndImport(connId, objId, query, tableNamewithSchema, null, params, req);
    }
}
