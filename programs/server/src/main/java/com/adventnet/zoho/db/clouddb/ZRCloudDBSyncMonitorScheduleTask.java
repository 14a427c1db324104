/*
 * Watches a cloud database sync run until it settles, then records the result against the
 * connection and warns the owner after repeated failures. A scheduled task reads its JSON input
 * and polls object sync statuses through the connection's SQL adapter every two minutes. When the
 * run completes, it either resets the connection's failure count or increments it. When the stored
 * failure count reaches one less than the configured warning count, it collects the failed table
 * names and hands them to sendWarningMailAndNotification. That method resolves schedule, time zone
 * and agent details, then calls sendWarningEmail and sendScheduleNotification.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBScheduleTask;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRScheduleNotification;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZRCloudDBSyncMonitorScheduleTask extends TxnTask implements CloudDBConstants,SQLQueryColConstants,LocalDatabaseErrorCodes{
    private static final Logger LOGGER  = Logger.getLogger(ZRCloudDBSyncMonitorScheduleTask.class.getName());
    /**
     * Task descriptor made of the simple class name, the qualified class name and an input key;
     * the third entry is the key executeTaskInTxn reads its JSON from.
     */
    public static final String[] CLOUDDB_SYNCMONITOR_DETAILS    = {"ZRCloudDBSyncMonitorScheduleTask", "com.adventnet.zoho.db.clouddb.ZRCloudDBSyncMonitorScheduleTask", "CLOUDDB_SYNCMONITOR_DETAILS"};

    @Override
    public void executeTaskInTxn(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Cloud DB sync monitor started....");
        User user                   = IAMUtil.getCurrentUser();
        Long zuId                   = user.getZUID();
        ZDBRequest req              = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_SYNCMONITOR_DETAILS", zuId);
        HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
        if(varValMap.isEmpty()){
            throw new RuntimeException("Default_Task_Inputs should not be empty here");
        }
        String val      = varValMap.get("CLOUDDB_SYNCMONITOR_DETAILS");
        JSONObject params       = new JSONObject(val);
        Long connId             = params.getLong("CONNECTIONID");
        LOGGER.log(Level.INFO, "Cloud DB sync monitor started for connection id ::"+connId);
        Boolean isSyncNow       = params.getBoolean("ISSYNCNOW");
        String impStr          = (String)params.get("IMPSTR");
        // IMPSTR is a comma-separated list; entries prefixed error_ mark objects that already
        // failed, and they are also passed unchanged to the status query below.
        String[] impStrArr          = impStr.split(",");
        Long[] failedobjs = new Long[impStrArr.length];
        int count = 0;
        for(String errorStr : impStrArr){
            if(errorStr.startsWith("error_")){
                // Takes the text between the first and second underscore, so error_42 yields 42;
                // count ends as the number of such entries.
                failedobjs[count++] = Long.parseLong(errorStr.split("_")[1]);
            }
        }
        // Trims the array to the ids actually found, so ZRGetTableNames receives no trailing
        // nulls.
        failedobjs = Arrays.copyOf(failedobjs, count);
        // impStrArr is never reassigned, so the loop ends only through the break after a final
        // status is seen, or through an exception.
        while(impStrArr != null){
            String sql  = SQLQueryAPI.getSQLString("ZRMonitorStatusForSync", new Object [][]{ {"VARIMPSTR", impStrArr}});
            LOGGER.log(Level.INFO, "Cloud DB sync monitor started for SQL::"+sql);
            ArrayList<Integer> status       = SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(connId));
            // keep polling while any object is still in status 0 or 1
            if(status.contains(1) || status.contains(0)){
                LOGGER.log(Level.INFO, "Cloud DB sync monitor still in progress");
                // Waits two minutes (120000 ms) between polls, holding the task thread for the
                // whole sync.
                Thread.sleep(120000);
            } else{
                // Success needs no error_ entries and either no object in status 2 or a sync-now
                // run: statuses [3,2] with ISSYNCNOW true and count 0 succeed, while [2] with
                // ISSYNCNOW false fails.
                if(!(status.contains(2) && !isSyncNow) && count == 0){
                    LOGGER.log(Level.INFO, "Cloud DB sync monitor sync sucess ");
                    String resetSql = SQLQueryAPI.getSQLString("ZRUpdateLastSyncTimeAndFailureCount", new Object [][]{{"CONNECTIONID", connId},{"FAILURECOUNT", 0}});
                    // Writing FAILURECOUNT 0 after a good run starts the failure streak over.
                    SQLQueryAPI.executeUpdate(resetSql, null);
                    LOGGER.log(Level.INFO, "Cloud DB sync monitor sync update last sync time");
                } else{
                    LOGGER.log(Level.INFO, "Cloud DB sync monitor sync failed");
                    int failurecount        = 0;
                    sql = SQLQueryAPI.getSQLString("ZRGetFailureCountFailWarnMailCnt", new Object [][]{{"CONNECTIONID", connId}});
                    LOGGER.log(Level.INFO, "Cloud DB sync monitor sync fail query " +sql);
                    Object[] res                   = SQLQueryAPI.getFirstResultAsArray(sql, null);
                    // res holds the stored failure count and then the warning threshold for this
                    // connection.
                    int failCountInTbl         = (Integer)res[0];
                    int warnCount       = (Integer)res[1];
                    ArrayList<String> tables = new ArrayList<String>();
                    String failedObjectsSql ="";
                    // failurecount stays 0 unless the stored count is below warnCount-1; with
                    // warnCount 3 the stored value goes 0, 1, 2 and then back to 0, and on that
                    // third failure the mail condition below holds.
                    if(failCountInTbl < (warnCount-1)){
                        failurecount= failCountInTbl + 1;
                    }
                    String sql1 = SQLQueryAPI.getSQLString("ZRUpdateLastSyncTimeAndFailureCount", new Object [][]{{"CONNECTIONID", connId}, {"FAILURECOUNT", failurecount}});
                    SQLQueryAPI.executeUpdate(sql1, null);
                    // A warnCount of 0 disables the mail, since this guard then skips sending
                    // whatever the stored count is.
                    if(failCountInTbl >= (warnCount-1) && warnCount != 0){
                        try{
                            if(status.contains(2)){
                                failedObjectsSql = SQLQueryAPI.getSQLString("ZRMonitorSyncFailureObjid",new Object[][]{{"VARIMPSTR", impStrArr}, {"SYNCSTATUS",2}});
                                // Names of objects left in status 2 are read from the connection's
                                // own database through its adapter.
                                tables= SQLQueryAPI.getAsList(failedObjectsSql,1,new RptSQLAdapter(connId));
                            }
                            if(count != 0){
                                failedObjectsSql = SQLQueryAPI.getSQLString("ZRGetTableNames",new Object[][]{{"objIds", failedobjs}});
                                // Names for the error_ ids are read without the connection adapter
                                // and appended after the status-2 names.
                                ArrayList<String> tableNames = SQLQueryAPI.getAsList(failedObjectsSql,1,null);
                                tables.addAll(tableNames);
                            }
                            sendWarningMailAndNotification(connId, warnCount, zuId, req,tables);
                        }catch(Exception e){
                            // Mail errors are logged and swallowed, so the failure count written
                            // above is kept and the task still completes.
                            LOGGER.log(Level.INFO, "Error while sending sync failed warning mail to user - {0}\nStack Trace - {1}", new Object[]{zuId,e});
                        }
                    }
                }
                // Leaves the polling loop after one final outcome, so each run records at most one
                // success or failure.
                break;
            }
        }
    }
    
    /**
     * Sends the sync failure warning email to the user
     * @param Long connId
     * @param int warnMailCnt
     * @param Long userId
     * @param ZDBRequest req
     * @throws Exception
     */
    public static void sendWarningEmail(Long connId, int warnMailCnt, Long userId, ZDBRequest req) throws Exception {
       // Passing null tables omits the table-name rows from the message.
       sendWarningMailAndNotification(connId, warnMailCnt, userId, req,null);
    }

    /**
     * Sends the sync failure warning email to the user
     * @param dbId
     * @param schType
     * @param schLast
     * @param connectorName
     * @param isFromAgent
     * @param agentName
     * @param connId
     * @param warnMailCnt
     * @param userId
     * @throws Exception
     */
    public static void sendWarningEmail(Long dbId, String schType, String schLast, String connectorName, boolean isFromAgent, String agentName, Long connId, int warnMailCnt, Long userId, ZDBRequest req , List<String> tables) throws Exception {
        String fullName                         = ZDBZIDUtil.getUserFullName(userId, req);
        String databaseName                     = ZDBMetaDataUtil.getDatabaseNameForId(dbId);
        ZDBDomainMap dm                         = ZDBDomainAPI.getDomainMap(dbId, req);

        ZDBScheduleTask zdbSch                  = new ZDBScheduleTask();
        // The message is HTML: a greeting, a prefix chosen by warnMailCnt, and a two-column table
        // where each row ends by opening the next row's label cell.
        String msg                              = I18NAPI.get(req).f("zrpt.importutil.sch_task.hi", fullName)+", \n\n"+zdbSch.getWarnMailPrefix(warnMailCnt, req)+"<table><tr><td>"+I18NAPI.getValForRequest(req, "zrpt.common.dbname")+"</td><td>:</td> <td><b>"+databaseName+"</b></td></tr><tr><td>"+I18NAPI.getValForRequest(req, "zrpt.databbasedata.connector")+"</td><td>:</td> <td><b>"+connectorName+"</b></td></tr><tr><td>";
        // The agent row appears only for agent-based connections, between the connector and
        // schedule rows.
        if(isFromAgent) {
            msg += I18NAPI.getValForRequest(req, "zrpt.conn.js.agentName")+"</td><td>:</td> <td><b>"+agentName+"</b></td></tr><tr><td>";
        }
        msg += I18NAPI.getValForRequest(req, "zrpt.importutil.sch_task.schedule_clouddb")+"</td><td>:</td> <td>"+schType+"</td></tr><tr><td>"+I18NAPI.getValForRequest(req, "zrpt.importutil.sch_task.last_fail")+"</td><td>:</td> <td>"+schLast+"</td></tr>";
        if(tables!=null){
            msg +="<tr><td>"+I18NAPI.getValForRequest(req, "zrpt.importutil.sch_task.tables")+"</td><td>:</td> <td>";
            // size counts down so only names before the last open a new row with empty label
            // cells; for tables [A,B], A is followed by a new row and B ends the section.
            int size =tables.size();
            for(String table : tables){
                size--;
                msg += "<b>" + table + "</b></td></tr>";
                msg += (size > 0 ? "<tr><td></td><td></td><td>" : "");
            }
        }
        msg += "</table>";

        // The closing text is chosen from the domain map and differs for agent and direct cloud
        // connections.
        if(isFromAgent){
            msg                                 += zdbSch.getWarnMailSuffixForAgentConn(req, dm);
        }else{
            msg                                 += zdbSch.getWarnMailSuffixForCloudDBConn(req, dm);
        }

        String subject                          = zdbSch.getWarnMailSubForCloudDB(req, dm);
        // Sent to the owner's email resolved from userId, with the domain's support address used
        // for both of the next two address arguments.
        String dbOwner                          = ZDBZIDUtil.getEmailIdFromZUID(userId, req, false);
        ZDBMailUtil.send(subject, msg, dbOwner, dm.getSupportMailId(req), dm.getSupportMailId(req), true, true, dm.getEMailSuffix(req), "system_generated", dm.getDomainName(), null);
    }

    /**
     * Gathers everything the mail and notification need from connId, then sends both only when the
     * connection has a schedule type; with no schedule nothing is sent and no error is raised.
     */
    public static void sendWarningMailAndNotification(Long connId, int warnMailCnt, Long userId, ZDBRequest req , List<String> tables) throws Exception {
        Long dbId                               = ZRCloudDBAPI.getDbIdFromConnId(connId);
        String varName                          = "CLOUDDB_IMP_SCHEDULE_DETAILS";
        String connectorName                    = ZRCloudDBAPI.getCloudSourceName(connId);
        String scheduleTimeZone                 = ZDBImportSchedule.getScheduleTimeZone(connId, varName);
        String userTimeZone                     = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(userId, req, true));
        // Falls back to the user's time zone when the schedule stores none; the short display name
        // appears in the schedule description.
        scheduleTimeZone                        = scheduleTimeZone !=null ? scheduleTimeZone : userTimeZone;
        String displayTimeZone                  = TimeZone.getTimeZone(scheduleTimeZone).getDisplayName(false, TimeZone.SHORT);
        Object[] scheduleType                   = ZDBImportSchedule.getScheduleType(connId, varName);
        boolean isFromAgent = ZRCloudDBAPI.isAgentImportConnId(connId);
        String agentName        =  null;
        if(isFromAgent) {
            Object[] connection = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
            // The value at index 20 of the connection details is used to look up the agent, whose
            // display name and localized status form agentName.
            ZRAgent zrAgent     =  ZRAgentAPI.getAgentObj((Long)connection[20]);
            agentName       =  zrAgent.getDisplayName()+" ( "+I18NAPI.getValForRequest(req, ZROnPremiseImportAPI.getAgentStatusMap().get(zrAgent.getDisplayStatus().toString()))+" ) ";
        }
        if(scheduleType != null) {
            String schType      = ZDBImportSchedule.getSchedulerName(scheduleType, req, displayTimeZone);
            String schLast      = ZRCloudDBAPI.getLastSyncTime(connId, scheduleTimeZone);
            sendWarningEmail(dbId, schType, schLast, connectorName, isFromAgent, agentName, connId, warnMailCnt, userId, req , tables);
            // The notification from this path is always flagged as a failure, since isSuccess is
            // false.
            sendScheduleNotification(dbId, connectorName, schType, schLast, agentName, connId, warnMailCnt, userId, req,false);
        }
    }

    /**
     * Pushes an in-app notification to userId alone; the metadata carries connector, schedule and
     * last failure time, plus databridgeName only when an agent name is given.
     */
    public static void sendScheduleNotification(Long dbId, String connectorName, String schType, String schLast, String agentName, Long connId, int warnMailCnt, Long userId, ZDBRequest req,boolean isSuccess) throws Exception {

        JSONObject metaData = new JSONObject();
        metaData.put("connectorName",connectorName);
        metaData.put("scheduleType",schType);
        metaData.put("lastFailureTime",schLast);
        if(agentName != null) {
            metaData.put("databridgeName", agentName);
        }

        try {

            ZRScheduleNotification scheduleNotification = new ZRScheduleNotification(System.currentTimeMillis(), dbId, 3, metaData, isSuccess, false, req);
            Set<Long> recipients = new HashSet<Long>();
            recipients.add(userId);
            scheduleNotification.push(recipients, req.getDomainName());

        } catch (Exception ex) {
            // Notification errors are logged as warnings and not rethrown, so a failed push does
            // not fail the caller.
            Logger.getLogger(ZRScheduleNotification.class.getName()).log(Level.WARNING, "Problem with global notification : ",ex);
        }
    }
    
}
