/*
 * Runs once after a delay set by ZRLocalDBImportScheduleTask.createMonitorSchedule, to check
 * whether the agent reported uploads for the tables it was sent. It parses the JSON parameters
 * from the task input and queries the uploaded status for all object ids together. If no status
 * rows come back, each table's import is audited as failed with an agent-unreachable message. For
 * a full sync, the connection's failure count is also updated and a warning mail is sent.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.zoho.reports.agent.ZRAgentAPIErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRLocalDBSyncMonitorScheduleTask extends TxnTask implements CloudDBConstants, SQLQueryColConstants, LocalDatabaseErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZRCloudDBSyncMonitorScheduleTask.class.getName());
    /**
     * The third entry is the input key that createMonitorSchedule stores the JSON under and that
     * executeTaskInTxn reads back.
     */
    public static final String[] LOCALDB_SYNCMONITOR_DETAILS = {"ZRLocalDBSyncMonitorScheduleTask", "com.adventnet.zoho.db.clouddb.ZRLocalDBSyncMonitorScheduleTask", "LOCALDB_SYNCMONITOR_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Local DB sync monitor started....");
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "LOCALDB_SYNCMONITOR_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if (varValMap.isEmpty()) {
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        String val = varValMap.get("LOCALDB_SYNCMONITOR_DETAILS");
        // The JSON has the shape written by createMonitorSchedule: CONNECTIONID, OBJID as a
        // JSONArray, and ISFULLSYNC.
        JSONObject params = new JSONObject(val);
        Long connId = params.getLong("CONNECTIONID");
        JSONArray objIdArr = (JSONArray) params.get("OBJID");
        Boolean isFullSync = params.getBoolean("ISFULLSYNC");
        LOGGER.log(Level.INFO, "Local DB sync monitor started for connection id ::{0}", connId);
        // The ids are copied into a Long array so they can be bound to the OBJIDS parameter of the
        // status query.
        Long array[] = new Long[objIdArr.length()];
        for (int i = 0; i < objIdArr.length(); i++) {
            array[i] = objIdArr.getLong(i);
        }
        String sql = SQLQueryAPI.getSQLString("ZRLocalDBMonitorSyncUploadedStatus", new Object[][]{{"OBJIDS", array}});
        ArrayList<Integer> status = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(connId));
        // Any returned row counts for the whole batch: if three tables were sent and one status
        // row comes back, none of the three is marked failed.
        if (!status.isEmpty()) {
            LOGGER.log(Level.INFO, "Local DB schedule monitor ends without any status change for connectionid ::{0}", connId);
        } else {
            // No uploaded status found: mark each table's sync as failed
            for (int i = 0; i < objIdArr.length(); i++) {
                Long objId = objIdArr.getLong(i);
                Object[] importProps = ZDBImportUtil.getImportProps(objId);
                // The failure message comes from the agent-unreachable error code, not from any
                // error the agent reported, and the import type comes from index 4 of the import
                // properties.
                ZRCloudDBAPI.updateImportAudit(objId, new ZDBException(ZRAgentAPIErrorCodes.ERROR_REACHING_AGENT).getMsgForLogging(req), "QUERYFAILED", 2, (String) importProps[4], req);
                LOGGER.log(Level.INFO, "Local DB schedule monitor changed sync status to failed for objid :: {0}", objId);
            }
            // Only full-connection syncs update the failure count and send a warning mail;
            // single-table syncs just get the audit entries.
            if (isFullSync) {
                ZRCloudDBAPI.updateFailureCountAndSendWarningmail(connId, zuId, req);
            }
        }
    }

}
