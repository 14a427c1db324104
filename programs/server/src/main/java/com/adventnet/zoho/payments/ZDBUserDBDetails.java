/*
 * Bookkeeping for workspace usage and plan limits. It counts rows, query tables and reports behind
 * sets of views, lists the workspaces and the active mail, alert and snapshot schedules of a user
 * or an org, groups a user's active shared users by account, and switches off mail schedules whose
 * objects or workspace are going away. Each query is built from a named SQL template through
 * SQLQueryAPI.getSQLString and run through an RptSQLAdapter whose namespace is a service org id,
 * the first of a list of object ids, or a workspace id; a few calls pass no adapter. The row-count
 * methods all end in getTableRowCount, which sums the rows of a list of table ids under a time
 * limit. Each "ForAnUser" schedule method first fetches the owner's workspace ids with
 * getDBListForAnUser and hands them to the matching "ForDB" method.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

import org.json.JSONArray;

/**
 * Holds only static members; implementing the two constant interfaces lets their constants be used
 * here without qualification.
 */
public class ZDBUserDBDetails implements ZDBPricingConstants, SQLQueryColConstants {
    private static final Logger LOGGER = Logger.getLogger(ZDBUserDBDetails.class.getName());

    /**
     * Static and volatile, so a value written by any thread is seen by every other thread without
     * locking.
     */
    public static volatile int queryWaitTime = 500;
    public static volatile boolean stopRefresh = false;


    /**
     * Records a negative stored row count only when the stored count is below zero and the owner's
     * plan is listed under the "RefreshCheckEnforcedPlans" setting. Any count of zero or more
     * returns without doing anything.
     */
    public static void checkUserRowUsagePercent(Long zuId, ZDBRequest req) throws Exception {
        long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, req);
        long currentRowCount = (long) ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
        if ((allowedRowCount > currentRowCount && currentRowCount < 0) && ZDBGlobalSettings.isNewImplmn(ZDBPaymentAPI.getUserPlanId(zuId, req), "RefreshCheckEnforcedPlans")) {
            if(currentRowCount >= 0) return;
            // The property key is "NEGATIVE_ROW_COUNT_" followed by the current date in millis
            // read from the org's database. A given key is written only if it has no stored value,
            // so it is written at most once per distinct date value.
            String message = "NEGATIVE_ROW_COUNT";
            String currentDateInMillisQry = SQLQueryAPI.getSQLString("GetCurrentDateInMillis", true);
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
            Object currentDateInMillis = SQLQueryAPI.getFirstValue(currentDateInMillisQry, new RptSQLAdapter(zsoId.toString()));
            message += "_"+currentDateInMillis;
            String userProp = ZDBUserProps.getUserProp(message, req, "");
            if(userProp.equalsIgnoreCase("")) {
                ZDBUserProps.updateUserProp(message, "true", zuId, req);
            }
        }
    }


    /**
     * Reads the row count in a new transaction and the query-table count, then changes the status
     * of every alert and snapshot on the listed views, then counts reports. It returns {rowCount,
     * queryTableCount, reportCount}. objIdStr must be comma-separated numeric ids, or parseLong
     * throws before any alert is touched.
     */
    public static Object[] getViewDetails(String objIdStr, Long dbId, ZDBRequest req) throws Exception {
        long rowCountOfDB = getRowCountForTables(objIdStr, true);
        int qtCount = getQueryTableCount(objIdStr);
        List<Long> viewIds = new ArrayList<>();
        for (String ids : objIdStr.split(",")) {
            viewIds.add(Long.parseLong(ids));
        }
        JSONArray alertJsonArray = new JSONArray(AlertUtil.getAllAlertIdsForViews(viewIds));
        // Passes status code 2 for all alerts found on the views; the snapshot call below passes
        // action 0.
        AlertUtil.changeAlertStatus(null, alertJsonArray, 2, req, false);
        JSONArray snapshotJsonArr = new JSONArray(ZRSnapshotUtil.getAllSnapshotIdsForViews(viewIds));
        ZRSnapshotUtil.doSnapshotActions(req, snapshotJsonArr, 0,false, false);
        int reportCount = getReportsCount(objIdStr);
        Object[] obj = {rowCountOfDB, qtCount, reportCount};
        return obj;
    }

    /**
     * Returns account id mapped to the sorted email ids of the active users shared by this owner.
     * The query rows carry the user id and one more value in columns 0 and 1, and the account id
     * in column 2.
     */
    public static HashMap<String, ArrayList<String>> getActiveSharedUserListForAnUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
    	String fetchSQL = SQLQueryAPI.getSQLString("ZDBGetUserListByStatus", new Object[][]{{"STATUS", true}, {"OWNER_ZUID", zuId}});
        ArrayList<Object[]> activeSharedUserList = SQLQueryAPI.getAsListOfArray(fetchSQL, new RptSQLAdapter(zsoId.toString()));
        HashMap<String, ArrayList<String>> zaIdVsActiveEmailList = new HashMap();
        HashMap<String, ArrayList<Object[]>> zaIdVsActiveSharedUserList = getZAIDVsActiveUserList(activeSharedUserList);
        for (String zaId : zaIdVsActiveSharedUserList.keySet()) {
            ArrayList<Object[]> activeUsersList = zaIdVsActiveSharedUserList.get(zaId);
            ArrayList<String> activeEmailList = ZDBZIDUtil.setEmailIdsForZuids(activeUsersList, 0, 1);
            // Sorting happens per account, so each list is ordered on its own and the map itself
            // has no order.
            Collections.sort(activeEmailList);
            zaIdVsActiveEmailList.put(zaId, activeEmailList);
        }
        return zaIdVsActiveEmailList;
    }
    
    /**
     * Groups rows by their third column and keeps only the first two columns of each row. For
     * example, rows (a,b,"X"), (c,d,"X") and (e,f,"Y") give X → [[a,b],[c,d]] and Y → [[e,f]].
     */
    private static HashMap<String, ArrayList<Object[]>> getZAIDVsActiveUserList(ArrayList<Object[]> activeSharedUserList) throws Exception {
        HashMap<String, ArrayList<Object[]>> zaIdVsActiveUsersList = new HashMap<>();
        for (Object[] sharedUsersList : activeSharedUserList) {
            Object[] newUserArr = new Object[2];
            newUserArr[0] = sharedUsersList[0];
            newUserArr[1] = sharedUsersList[1];
            String zaId = (String) sharedUsersList[2];
            ArrayList<Object[]> usersList = zaIdVsActiveUsersList.get(zaId);
            // The list is created on the first row for an account and put into the map at once, so
            // later rows for that account append to the same list.
            if(usersList == null) {
                usersList = new ArrayList<>();
                zaIdVsActiveUsersList.put(zaId, usersList);
            }
            usersList.add(newUserArr);
        }
        return zaIdVsActiveUsersList;
    }
    
    public static ArrayList getActiveMailSchedulesListForAnUser(Long zuId) throws Exception {
        ArrayList dbIds = getDBListForAnUser(zuId);
        return getActiveMailSchedulesListForDB(zuId, dbIds);
    }
    
    /**
     * Returns an empty list without running a query when dbIds is empty. Otherwise it returns the
     * first column of each active mail schedule row for those workspaces, read in the owner's org
     * namespace.
     */
    public static ArrayList getActiveMailSchedulesListForDB(Long zuId, ArrayList dbIds) throws Exception {
        ArrayList<Object[]> activeMailSchList = new ArrayList();
        if (dbIds.size() > 0) {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            // Mail schedules are filtered with the boolean STATUS true, while the alert and
            // snapshot templates below take the number 1.
            String fetchMailSchSQL = SQLQueryAPI.getSQLString("ZDBMailSchListByStatus", new Object[][]{{"STATUS", true}, {"DBIDS", dbIds}});
            activeMailSchList = SQLQueryAPI.getAsList(fetchMailSchSQL, 1, new RptSQLAdapter(zsoId.toString()));
        }
        return activeMailSchList;
    }
    
    public static ArrayList getActiveAlertSchedulesListForAnUser(Long zuId) throws Exception {
        ArrayList dbIds = getDBListForAnUser(zuId);
        return getActiveAlertSchedulesListForDB(zuId, dbIds);
    }
    
    /**
     * Same flow as the mail version, but uses the alert schedule template, so an empty dbIds list
     * again returns an empty list with no query.
     */
    public static ArrayList getActiveAlertSchedulesListForDB(Long zuId, ArrayList dbIds) throws Exception {
        ArrayList<Object[]> activeAlertSchList = new ArrayList();
        if (dbIds.size() > 0) {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            String fetchMailSchSQL = SQLQueryAPI.getSQLString("ZDBAlertSchListByStatus", new Object[][]{{"STATUS", 1}, {"DBIDS", dbIds}});
            activeAlertSchList = SQLQueryAPI.getAsList(fetchMailSchSQL, 1, new RptSQLAdapter(zsoId.toString()));
        }
        return activeAlertSchList;
    }
    
    public static ArrayList getActiveSnapshotSchedulesListForAnUser(Long zuId) throws Exception {
        ArrayList dbIds = getDBListForAnUser(zuId);
        return getActiveSnapshotSchedulesListForDB(zuId, dbIds);
    }
    
    /**
     * Same flow for snapshot schedules: no query on an empty workspace list, otherwise the first
     * column of each matching row.
     */
    public static ArrayList getActiveSnapshotSchedulesListForDB(Long zuId, ArrayList dbIds) throws Exception {
        ArrayList<Object[]> activeSnapshotSchList = new ArrayList();
        if (dbIds.size() > 0) {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            String fetchSnapshotSchSQL = SQLQueryAPI.getSQLString("ZRSnapshotSchListByStatus", new Object[][]{{"STATUS", 1}, {"DBIDS", dbIds}});
            activeSnapshotSchList = SQLQueryAPI.getAsList(fetchSnapshotSchSQL, 1, new RptSQLAdapter(zsoId.toString()));
        }
        return activeSnapshotSchList;
    }
    
    /**
     * Lists workspaces owned by the user that were created by any service in SERVICE_ARRAY, run in
     * the owner's org namespace.
     */
    public static ArrayList<Long> getDBListForAnUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String dbCountQry = SQLQueryAPI.getSQLString("ZDBDBCountForUserID", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        ArrayList<Long> dbList = SQLQueryAPI.getAsList(dbCountQry, 1, new RptSQLAdapter(zsoId.toString()));
        return dbList;
    }
    /** Every workspace of the org, whoever owns it. */
    public static ArrayList<Long> getDBListForOrg(long zsoId) throws Exception {
        // Unlike the per-user queries, this one has no owner filter, and the org id itself is the
        // adapter namespace.
        String dbListQry = SQLQueryAPI.getSQLString("ZDBDBListForOrg", new Object[][]{{"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return SQLQueryAPI.getAsList(dbListQry, 1, new RptSQLAdapter(String.valueOf(zsoId)));
    }

    /** The active alert schedules of every workspace of the org. */
    public static ArrayList getActiveAlertSchedulesListForAccount(long zsoId) throws Exception {
        // Empty orgs return an empty list without a second query; otherwise the alert schedules of
        // all those workspaces come back in a single query.
        ArrayList dbIds = getDBListForOrg(zsoId);
        ArrayList<Object[]> activeAlertSchList = new ArrayList();
        if (dbIds.size() > 0) {
            String fetchAlertSchSQL = SQLQueryAPI.getSQLString("ZDBAlertSchListByStatus", new Object[][]{{"STATUS", 1}, {"DBIDS", dbIds}});
            activeAlertSchList = SQLQueryAPI.getAsList(fetchAlertSchSQL, 1, new RptSQLAdapter(String.valueOf(zsoId)));
        }
        return activeAlertSchList;
    }

    public static ArrayList<Long> getDBListForAnUserForBackUp(Long zuId) throws Exception {
        // The array is cloned so that removing an entry below leaves the shared SERVICE_ARRAY
        // unchanged for every other caller.
        String[] serviceArray = ZDBMetaDataAPI.SERVICE_ARRAY.clone();
        List<String> list = new ArrayList<>(Arrays.asList(serviceArray));
        // Workspaces created by "zdbintegremotedb" are left out of the backup list. List.remove
        // drops only the first matching entry.
        list.remove("zdbintegremotedb");
        serviceArray = list.toArray(new String[0]);
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String dbCountQry = SQLQueryAPI.getSQLString("ZDBDBCountForUserID", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", serviceArray}});
        ArrayList<Long> dbList = SQLQueryAPI.getAsList(dbCountQry, 1, new RptSQLAdapter(zsoId.toString()));
        return dbList;
    }
     /**
      * Fills criteria and limitStr into the template text and keeps only the first column of each
      * row. getDBDetailsListOfAnUser runs the same query but keeps whole rows.
      */
     public static ArrayList<Long> getUserDBList(Long zuId,String criteria,String limitStr) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String dbCountQry = SQLQueryAPI.getSQLString("ZDBDetailsOfAnUser", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY},{"CRITERIA",criteria},{"LIMITSTR",limitStr}},true);
        ArrayList<Long> dbList = SQLQueryAPI.getAsList(dbCountQry, 1, new RptSQLAdapter(zsoId.toString()));
        return dbList;
    }
    
    /**
     * Returns every column of each workspace row, so callers read fields by position in the
     * template's select list.
     */
    public static ArrayList<Object[]> getDBDetailsListOfAnUser(Long zuId,String criteria,String limitStr) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String dbCountQry = SQLQueryAPI.getSQLString("ZDBDetailsOfAnUser", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY},{"CRITERIA",criteria},{"LIMITSTR",limitStr}},true); 
        ArrayList<Object[]> dbList = SQLQueryAPI.getAsListOfArray(dbCountQry, new RptSQLAdapter(zsoId.toString()));
        return dbList;
    }
    
    /**
     * objIds is a comma-separated list, and its first id picks the adapter namespace. For
     * "101,202" the count runs under namespace 101. An empty or non-numeric first entry makes
     * parseLong throw.
     */
    public static int getQueryTableCount(String objIds) throws Exception {
        String qtCountQry = SQLQueryAPI.getSQLString("ZDBQTCountForObjIdStr", new Object[][]{{"OBJIDSTR", objIds}});
        String[] objIdArray = objIds.split(",");
        // The count comes back as a Long and is narrowed with intValue, which keeps only the low
        // 32 bits of larger values.
        int qtCount = ((Long) SQLQueryAPI.getFirstValue(qtCountQry, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIdArray[0]))))).intValue();
        return qtCount;
    }
    
    /**
     * Same pattern as getQueryTableCount: the first id of the list picks the namespace, and the
     * Long result is narrowed to int.
     */
    public static int getReportsCount(String objIds) throws Exception {
        String repCountQry = SQLQueryAPI.getSQLString("ZDBReportCountForObjIdStr", new Object[][]{{"OBJIDSTR", objIds}});
        String[] objIdArray = objIds.split(",");
        int repCount = ((Long) SQLQueryAPI.getFirstValue(repCountQry, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIdArray[0]))))).intValue();
        return repCount;
    }
    
    /**
     * Disables each mail schedule whose active objects all lie in objIds, and returns how many of
     * those had admin status on. It then reruns the options update for schedule options tied to
     * those objects.
     */
    public static int disableMailSchedulesNGetCount(String objIds) throws Exception {
        int mailSchCount = 0;
        String mailSchCountQry = SQLQueryAPI.getSQLString("ZDBMailSchCountForObjIdStr", new Object[][]{{"OBJIDSTR", objIds}});
        String[] objIdArray = objIds.split(",");
        ArrayList objList = new ArrayList();
        // Ids are stored as boxed Long values so that contains in isAllObjsDeleted compares them
        // by value against the Long ids from the schedule query.
        for (int i = 0, j = objIdArray.length; i < j; i++) {
            long objId = Long.parseLong(objIdArray[i]);
            objList.add(objId);
        }
        ArrayList<Long> toBeDelInstIdsList = new ArrayList<>();
        ArrayList instanceList = SQLQueryAPI.getAsList(mailSchCountQry, 1, null);
        for (int m = 0, n = instanceList.size(); m < n; m++) {
            long instanceId = (Long) (instanceList.get(m));
            String schObjQry = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", new Object[][]{{"INSTANCE_ID", instanceId}});
            ArrayList schObjList = SQLQueryAPI.getAsList(schObjQry, 1, null);
            // Example: with objIds "1,2", a schedule on objects [1,2] is disabled, while one on
            // [1,3] keeps running because object 3 remains.
            boolean isAllObjsDeleted = isAllObjsDeleted(objList, schObjList);
            if (isAllObjsDeleted) {
                // The admin status is read before the bulk disable, so the count reflects which
                // schedules were on before this call.
                boolean stat = ZDBSchedulerUtil.getAdminStatus(instanceId);
                toBeDelInstIdsList.add(instanceId);
                if (stat) {
                    mailSchCount++;
                }
            }
        }
        // Status update and scheduler disable happen once for the whole batch, and are skipped
        // entirely when no schedule qualified.
        if (!toBeDelInstIdsList.isEmpty()) {
            ZDBMailScheduleSettings.updateZDBEmailScheduleStatus(toBeDelInstIdsList, 0);
            ZDBSchedulerUtil.bulkScheduleEnableOrDisable(toBeDelInstIdsList, false);
        }
        String optsQry = SQLQueryAPI.getSQLString("FetchDeletedObjInstIdInOpts", new Object[][]{{"OBJIDS", objIdArray}});
        TableModel tm = SQLQueryAPI.getAsTableModel(optsQry, null, null);
        // Column 0 may arrive in any type and is parsed from its string form, while column 1 must
        // already be a Long for the cast.
        for (int i = 0, j = tm.getRowCount(); i < j; i++) {
            long objId = Long.parseLong(tm.getValueAt(i, 0).toString());
            long instanceId = (Long) tm.getValueAt(i, 1);
            SQLQueryAPI.executeUpdate("UpdateSchOptsWithNewObjId", new Object[][]{{"OBJID", objId}, {"INSTANCE_ID", instanceId}}, null);
        }
        return mailSchCount;
    }

    /**
     * Turns off every mail schedule of the workspace, then lowers the owner's stored schedule-mail
     * count by the number that were active.
     */
    public static void disableMailSchedulesOfDB(long dbId , long zuId) throws Exception
    {
        String mailSchQry = SQLQueryAPI.getSQLString("GetActiveMailSchCnt", new Object[][]{{"DBID", dbId}});
        // The active count is read before the schedules are disabled; read afterwards it would no
        // longer match the amount to subtract.
        Long count = (Long) SQLQueryAPI.getFirstValue(mailSchQry, new RptSQLAdapter(Long.valueOf(dbId)));

        String sql = SQLQueryAPI.getSQLString("GetAllMailSchForDB", new Object[][]{{"DBID", dbId}});
        List instanceIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(Long.valueOf(dbId)));

        ArrayList<Long> instList = new ArrayList<>();
        for(Object instanceId: instanceIds)
        {
            instList.add((Long)instanceId);
        }

        ZDBMailScheduleSettings.updateZDBEmailScheduleStatus(instList, 0);
        ZDBSchedulerUtil.bulkScheduleEnableOrDisable(instList, false);

        // Negating the count turns the update into a decrement. For example, 3 active schedules
        // pass -3.
        ZRResource.updateSchMailCount(count.intValue() * -1, Long.valueOf(dbId), Long.valueOf(zuId));

    }
    
    /**
     * Returns true only when every id in schObjList is in objIdList. An empty schObjList returns
     * true, and the loop stops at the first id that is missing.
     */
    private static boolean isAllObjsDeleted(ArrayList objIdList, ArrayList schObjList) {
        boolean contains = true;
        for (int i = 0, j = schObjList.size(); i < j; i++) {
            long curSchObjId = (Long) (schObjList.get(i));
            if (!objIdList.contains(curSchObjId)) {
                contains = false;
                break;
            }
        }
        return contains;
    }

	/**
	 * Sums rows of tables reachable from the parent through lookup relations, using the rows of
	 * the ZDBGetChildTablesWithOnDelCascade template. When the owner's "apply.row.count.issue.fix"
	 * setting is off, or the graph shows no child tables, the list stays empty and the result is
	 * 0.
	 */
	public static long getRowCountForChildTables(Long parentObjId, ZDBRequest req) throws Exception {

        long dbOwnerId = ZDBZIDUtil.getZUIDFromObjId(parentObjId, req);

        ArrayList<Object[]> lookUpTablesList = new ArrayList<>();
        ArrayList<Long> tableIdList = new ArrayList<>();
        ArrayList<Long> parentTableNameList = new ArrayList<>();

        if (ZDBGlobalSettings.isNewImplmn(dbOwnerId, "apply.row.count.issue.fix")) {
            long dbId = ZDBMetaDataAPI.getDBIdForView(parentObjId, req);
            ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
            // This set is used only to test whether any child exists; the traversal itself reads
            // the relation rows from the query below.
            Set<Long> relChildList = ZRGraphUtil.getChildTablesId(graphModel, graphModel.getTableIdFromObjId(parentObjId));

            if (!relChildList.isEmpty()) {
                Long parentTableId = ZDBMetaDataUtil.getTableIdForObjectId(parentObjId);
                String childTablesQry = SQLQueryAPI.getSQLString("ZDBGetChildTablesWithOnDelCascade", new Object[][]{{"DBID", dbId}}, true);
                // Each row is read as {parent object id, child object id, child table id}.
                lookUpTablesList = SQLQueryAPI.getAsListOfArray(childTablesQry, new RptSQLAdapter(parentObjId));
                parentTableNameList.add(parentObjId);
                // Follow cascading lookup relations from the parent, collecting every reachable child table id
                for (int j = 0; j < parentTableNameList.size(); j++) {
                    // parentTableNameList grows while it is walked, so it serves as a
                    // breadth-first queue of object ids. The contains check keeps each object from
                    // being queued twice.
                    long lookUpParent = parentTableNameList.get(j);
                    for (int i = 0; i < lookUpTablesList.size(); i++) {
                        Object[] lookUpRelRow = lookUpTablesList.get(i);
                        if ((Long) lookUpRelRow[0] == lookUpParent) {
                            Long lookUpChildId = (Long) lookUpRelRow[1];
                            Long lookUpChildTableId = (Long) lookUpRelRow[2];
                            // The parent's own table is never counted, even if a relation chain
                            // loops back to it.
                            if (!tableIdList.contains(lookUpChildTableId) && !parentTableId.equals(lookUpChildTableId)) {
                                tableIdList.add(lookUpChildTableId);
                            }
                            if (!parentTableNameList.contains(lookUpChildId)) {
                                parentTableNameList.add(lookUpChildId);
                            }
                            // A matched relation is removed so that no later parent visits it
                            // again. The i-- keeps the loop on the row that shifted into slot i.
                            // Example: relations (10,20,200), (20,30,300) and (30,10,100) with
                            // parent table 100 give tables [200,300].
                            lookUpTablesList.remove(i);
                            i--;
                        }
                    }
                }
            }
        }
        // Counts without a new transaction, with the parent object id as the namespace.
        return getTableRowCount(tableIdList,parentObjId,false);
    
	}
    
    /**
     * Maps the listed objects to table ids, then sums their rows under the first object id's
     * namespace. With newTnx true the count runs in its own transaction.
     */
    public static long getRowCountForTables(String objIds, Boolean newTnx) throws Exception {
        String rowCountQry = SQLQueryAPI.getSQLString("ZDBTableIdListForObjIdStr", new Object[][]{{"OBJIDSTR", objIds}});
        String[] objIdArray = objIds.split(",");
        ArrayList<Long> tableIdList = SQLQueryAPI.getAsList(rowCountQry, 1, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIdArray[0]))));
        return getTableRowCount(tableIdList,Long.valueOf(objIdArray[0]),newTnx);
    }


    /**
     * Same as getRowCountForTables, but the ForDeleted template maps the objects to their table
     * ids.
     */
    public static long getRowCountForTablesForDeleted(String objIds, Boolean newTnx) throws Exception {
        String rowCountQry = SQLQueryAPI.getSQLString("ZDBTableIdListForObjIdStrForDeleted", new Object[][]{{"OBJIDSTR", objIds}});
        String[] objIdArray = objIds.split(",");
        ArrayList<Long> tableIdList = SQLQueryAPI.getAsList(rowCountQry, 1, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIdArray[0]))));
        return getTableRowCount(tableIdList,Long.valueOf(objIdArray[0]),newTnx);
    }
    
    /**
     * An empty id list returns 0 without a query. Otherwise the rows of all tables are summed in
     * one query. newTnx is unboxed, so a null value throws.
     */
    public static long getTableRowCount(ArrayList<Long> tableIdList,Object nameSpace,Boolean newTnx) throws Exception{
        if (tableIdList.size() == 0) {
            return 0L;
        }

        String rowCountQuery = SQLQueryAPI.getSQLString("ZDBOverallRowCountForTableIds", new Object[][]{{"TABLEIDS", tableIdList}});

        RptSQLAdapter adapter;

        // Both adapters abort the query after MonitorSlowQueries.ROWCOUNT_MAXTIME and carry the
        // same user-facing message. The true branch also uses NEW_TXN_SUSPEND_IFEXISTING so the
        // count runs apart from the caller's transaction.
        if (newTnx) {
            adapter = new RptSQLAdapter(nameSpace, true, "Sorry, refresh operation of the underlying query table was aborted, as processing time exceeded the allowed time limit. Please try after some time. Contact support, if the issue persists", MonitorSlowQueries.ROWCOUNT_MAXTIME.longValue(), ZDBUserDBDetails.class.getName()).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING);
        } else {
            adapter = new RptSQLAdapter(nameSpace, true, "Sorry, refresh operation of the underlying query table was aborted, as processing time exceeded the allowed time limit. Please try after some time. Contact support, if the issue persists", MonitorSlowQueries.ROWCOUNT_MAXTIME.longValue(), ZDBUserDBDetails.class.getName());
        }
        BigDecimal tablesRowCount = (BigDecimal) SQLQueryAPI.getFirstValue(rowCountQuery, adapter);
        // The sum comes back as a BigDecimal; a null result, such as no matching rows, counts as
        // 0.
        return null != tablesRowCount ? tablesRowCount.longValue() : 0L;
    }
}
