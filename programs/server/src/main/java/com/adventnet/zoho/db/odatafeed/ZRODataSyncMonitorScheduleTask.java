package com.adventnet.zoho.db.odatafeed;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.clouddb.ZRCloudDBSyncMonitorScheduleTask;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Scheduled task that waits for an OData sync to finish, then records success, or raises the
 * connection's failure count and mails and notifies the user every warnCount-th consecutive
 * failure.
 */
public class ZRODataSyncMonitorScheduleTask extends TxnTask {
    private static final Logger LOGGER = Logger.getLogger(ZRODataSyncMonitorScheduleTask.class.getName());
    public static final String[] ODATA_SYNCMONITOR_DETAILS = {"ZRODataSyncMonitorScheduleTask", "com.adventnet.zoho.db.odatafeed.ZRODataSyncMonitorScheduleTask", "ODATA_SYNCMONITOR_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        User user = IAMUtil.getCurrentUser();
        Long zuId = user.getZUID();
        ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ODATA_SYNCMONITOR_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if(varValMap.isEmpty()){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        // The input is the JSON written by ZRODataImportScheduleTask.createMonitorSchedule.
        JSONObject params = new JSONObject(varValMap.get("ODATA_SYNCMONITOR_DETAILS"));
        Long connId = params.getLong("CONNECTIONID");
        boolean isSyncNow = params.getBoolean("ISSYNCNOW");
        String[] impStrArr = params.getString("IMPSTR").split(",");
        while(true){
            String sql = SQLQueryAPI.getSQLString("ZRMonitorStatusForSync", new Object[][]{{"VARIMPSTR", impStrArr}});
            ArrayList<Integer> status = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(connId));
            if(status.contains(0) || status.contains(1)){
                Thread.sleep(120000);
                continue;
            }
            if(!status.contains(2) || isSyncNow){
                SQLQueryAPI.executeUpdate("ZRODataUpdateLastSyncTimeAndFailureCount", new Object[][]{{"CONNECTIONID", connId}, {"FAILURECOUNT", 0}}, new RptSQLAdapter(connId));
                LOGGER.log(Level.INFO, "OData sync monitor: sync succeeded for connection id " + connId);
            } else{
                sql = SQLQueryAPI.getSQLString("ZRODataGetFailureCountFailWarnMailCnt", new Object[][]{{"CONNECTIONID", connId}});
                Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, null);
                int failCountInTbl = (Integer) res[0];
                int warnCount = (Integer) res[1];
                int failurecount = failCountInTbl < warnCount - 1 ? failCountInTbl + 1 : 0;
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZRODataUpdateLastSyncTimeAndFailureCount", new Object[][]{{"CONNECTIONID", connId}, {"FAILURECOUNT", failurecount}}), null);
                if(failCountInTbl >= warnCount - 1 && warnCount != 0){
                    try{
                        sendWarningMailAndNotification(connId, warnCount, zuId, req);
                    } catch(Exception e){
                        LOGGER.log(Level.INFO, "Error while sending sync failed warning mail to user " + zuId, e);
                    }
                }
            }
            break;
        }
    }

    /**
     * Mails and notifies the connection's user that its scheduled OData sync failed. Nothing is
     * sent when the connection has no schedule.
     */
    public static void sendWarningMailAndNotification(Long connId, int warnMailCnt, Long userId, ZDBRequest req) throws Exception {
        Long dbId = ZRODataAPI.getDbIdFromConnId(connId);
        String varName = ZRODataImportScheduleTask.ODATA_IMP_SCHEDULE_DETAILS[2];
        String connectorName = ZRODataAPI.getODataSourceName(connId);
        String scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connId, varName);
        if(scheduleTimeZone == null){
            scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(userId, req, true));
        }
        String displayTimeZone = TimeZone.getTimeZone(scheduleTimeZone).getDisplayName(false, TimeZone.SHORT);
        Object[] scheduleType = ZDBImportSchedule.getScheduleType(connId, varName);
        if(scheduleType != null){
            String schType = ZDBImportSchedule.getSchedulerName(scheduleType, req, displayTimeZone);
            String schLast = ZRODataAPI.getLastSyncTime(connId, scheduleTimeZone);
            ZRCloudDBSyncMonitorScheduleTask.sendWarningEmail(dbId, schType, schLast, connectorName, false, null, connId, warnMailCnt, userId, req, null);
            ZRCloudDBSyncMonitorScheduleTask.sendScheduleNotification(dbId, connectorName, schType, schLast, null, connId, warnMailCnt, userId, req, false);
        }
    }
}
