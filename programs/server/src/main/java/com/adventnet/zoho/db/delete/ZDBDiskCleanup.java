/*
 * Removes views, tables, databases and many kinds of expiring records from a schema, using named
 * queries from SQLQueryAPI that mostly take a cutoff time. deleteScheduler is the scheduled entry
 * point: it checks the zdb.delete.status setting, turns zdb.deleted.objs.exp.period into a cutoff,
 * and calls deleteAllForSchema. That method works through each kind of object in fixed-size
 * batches and calls the per-object helpers such as deleteViewsInTxn, deleteTableInTxn and
 * deleteDBInTxn. Most helpers run inside an invokeInNewTransaction callback and pass a small int
 * array as callback data, so the callback can hand its deleted-row count back to the caller. Most
 * helpers catch and log their own exceptions, so one failing object does not stop the rest of its
 * batch.
 */
package com.adventnet.zoho.db.delete;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZRAbstractSchedulerUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementing ZDBDeleteErrorCodes lets the methods use error constants such as DELETE_TABLE_ERROR
 * and DROP_SRL_TABLE_ERROR without qualification. Every method is static, and the class keeps no
 * state apart from its logger.
 */
public class ZDBDiskCleanup implements ZDBDeleteErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZDBDiskCleanup.class.getName());

    /**
     * Deletes a single view. It collects the mail schedule instances tied only to this view,
     * removes the view's DFS links, runs ZDBDeleteViews with the cutoff, and then removes those
     * schedule instances. It returns the count from ZDBDeleteViews. The result is 0 when viewId is
     * null, and also when any step throws, because the exception is logged under DELETE_VIEW_ERROR
     * and not rethrown.
     */
    public static int deleteViewInTxn(final Long viewId, final ZDBRequest req, final long timePeriod) throws Exception {
        // An anonymous class cannot assign a captured local, so the count travels through this
        // one-element array. The array is passed as callback data and written at index 0.
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    if (viewId != null) {
                        // Only instances whose scheduled objects are all in this one-view list are
                        // returned. A schedule that also covers another view is therefore left
                        // untouched.
                        ArrayList<Long> instanceIdList = getDeleteMailSchedulesInView(viewId);
                        DFSUtil.delViewsForDFSFile(viewId);
                        int delViewCount = SQLQueryAPI.executeUpdate("ZDBDeleteViews", new Object[][]{{"VIEWIDS", viewId}, {"TIMEPERIOD", timePeriod}}, new RptSQLAdapter(viewId));
                        // An empty instance list skips both the email-entry delete and the
                        // scheduler delete.
                        if (instanceIdList.size() != 0) {
                            ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instanceIdList);
                            ZDBSchedulerUtil.bulkScheduleDelete(instanceIdList);
                        }
                        // This local shadows the outer countArr, but it refers to the same array,
                        // because that array is passed as the second argument of
                        // invokeInNewTransaction.
                        int[] countArr = (int[]) callBackData;
                        countArr[0] = delViewCount;
                    }
                } catch (Exception e) {
                    // The callback returns true even after a failure, so the caller only learns of
                    // the error through the request log and a count of 0.
                    RequestLogUtil.logNewException(req, ZDBDeleteErrorCodes.DELETE_VIEW_ERROR, new Object[]{viewId}, e);
                }
                return true;
            }
        }, countArr);
        return countArr[0];
    }

    /**
     * Passes a null adapter. The four-argument overload then builds an RptSQLAdapter from the
     * first view id.
     */
    public static int deleteViewsInTxn(final ArrayList<Long> viewsList, final ZDBRequest req, final long timePeriod) throws Exception {
        return deleteViewsInTxn(viewsList, req, timePeriod, null);
    }

    /**
     * Deletes a whole batch of views. DFS files and mail schedules for all the ids are cleaned
     * first, and then a single ZDBDeleteViews update covers every id. Callers in this class check
     * that the list is non-empty before calling. With a null adapter the list must be non-empty,
     * because get(0) picks the adapter. Any exception is logged with the id list and leaves the
     * returned count at 0.
     */
    public static int deleteViewsInTxn(final ArrayList<Long> viewsList, final ZDBRequest req, final long timePeriod, final Adapter adapter) throws Exception {
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Started Deleting Views related DFS Files");
                    // This runs before the ZDBDeleteViews update in the same callback, so a
                    // failure here skips the view delete and reaches the catch below.
                    deleteAllDFSFilesAndMailSchedules(viewsList, req, adapter);
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Views related DFS Files");
                    // Example: for viewsList [101, 102] and no adapter, RptSQLAdapter(101) is
                    // built, and the update for both ids goes through it. When a schema adapter is
                    // given, as from deleteAllForSchema, that adapter is used as is.
                    int delViewCount = SQLQueryAPI.executeUpdate("ZDBDeleteViews", new Object[][]{{"VIEWIDS", viewsList}, {"TIMEPERIOD", timePeriod}}, adapter == null ? new RptSQLAdapter(viewsList.get(0)) : adapter);
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Delete Views delete query::{0}", viewsList.toString());
                    int[] countArr = (int[]) callBackData;
                    countArr[0] = delViewCount;
                } catch (Exception e) {
                    RequestLogUtil.logNewException(req, ZDBDeleteErrorCodes.DELETE_VIEW_ERROR, new Object[]{viewsList.toString()}, e);
                }
                return true;
            }
        }, countArr);
        // This logs after invokeInNewTransaction has returned, whether or not the callback hit an
        // exception.
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Views commit of transaction");
        return countArr[0];
    }

    /**
     * Wraps a single object id in a one-element list so the list version can handle it.
     */
    private static void deleteAllDFSFilesAndMailSchedules(Long objId, final ZDBRequest req, final Adapter adapter) throws Exception {
        ArrayList<Long> objectList = new ArrayList<Long>();
        objectList.add(objId);
        deleteAllDFSFilesAndMailSchedules(objectList, req, adapter);
    }

    /**
     * Runs DFSUtil.delViewsForDFSFile on the ids joined as CSV, inside its own
     * invokeInNewTransaction callback. A failure is logged with the CSV and swallowed, so the
     * schedule deletion that follows in deleteAllDFSFilesAndMailSchedules still runs.
     */
    private static void deleteDFSFilesForObject(final ArrayList<Long> viewList) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    DFSUtil.delViewsForDFSFile(ZDBGeneralUtil.getListAsCSV(viewList));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanupTask::Error during dfs file deletion::" + ZDBGeneralUtil.getListAsCSV(viewList), e);
                }
                return true;
            }
        }, null);
    }

    /**
     * Applies the same all-objects-covered rule as getDeleteMailSchedulesInView. It deletes email
     * schedule entries through the given adapter and the scheduler jobs through
     * bulkScheduleDelete. Nothing happens when no instance qualifies.
     */
    private static void deleteSchdulesForObject(final ArrayList<Long> viewList, final Adapter adapter) throws Exception {
        ArrayList<Long> instanceIdList = getDeleteMailSchedulesInView(viewList);
        if (instanceIdList.size() != 0) {
            ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instanceIdList, adapter);
            ZDBSchedulerUtil.bulkScheduleDelete(instanceIdList);
        }
    }

    /**
     * Works in two phases. First, ZRObjidsForLiveUsers_ForCleanupTask narrows the input ids, and
     * only the ids it returns get DFS file deletion and full schedule deletion, including the
     * scheduler jobs. Second, for all the input ids, the qualifying schedule instances lose their
     * email entries and job metadata one at a time through deleteJobFromOurMetadata. This method
     * catches no exceptions, so failures reach the caller.
     */
    private static void deleteAllDFSFilesAndMailSchedules(final ArrayList<Long> allStatusZeroObjectList, final ZDBRequest req, final Adapter adapter) throws Exception {
        LOGGER.log(Level.INFO, "ZDBDiskCleanupTask::before avoiding moved user data");
        // The first column of each result row becomes the filtered id list.
        final ArrayList<Long> viewsList = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRObjidsForLiveUsers_ForCleanupTask", new Object[][]{{"OBJIDSTR", ZDBGeneralUtil.getListAsCSV(allStatusZeroObjectList)}}), 1, adapter);
        // When the filter returns no ids, the DFS and bulk schedule deletes are skipped, but the
        // metadata pass below still runs.
        if (viewsList.size() > 0) {
            LOGGER.log(Level.INFO, "ZDBDiskCleanupTask::before dfs file deletions");
            deleteDFSFilesForObject(viewsList);
            LOGGER.log(Level.INFO, "ZDBDiskCleanupTask::before schedule deletions deletions");
            deleteSchdulesForObject(viewsList, adapter);
        }
        // Delete the mail schedule metadata of all the given objects.
        LOGGER.log(Level.INFO, "ZDBDiskCleanupTask::before moved user meta deletion");

        // This is looked up again from the unfiltered input, so ids that the filter dropped still
        // have their schedule metadata removed.
        ArrayList<Long> instanceIdList = getDeleteMailSchedulesInView(allStatusZeroObjectList);
        for (Long instaceId : instanceIdList) {
            ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instaceId, adapter);
            ZRAbstractSchedulerUtil.deleteJobFromOurMetadata(instaceId, adapter);
        }

        LOGGER.log(Level.INFO, "ZDBDiskCleanupTask::after moved user meta deletion");
    }

    /**
     * Lists the views of dbId that match the cutoff, using ZDBGetViewsListForDB through an adapter
     * built from dbId, and deletes them all in one deleteViewsInTxn call. An empty list returns 0
     * without opening a transaction, which also keeps deleteViewsInTxn away from the get(0)
     * adapter lookup.
     */
    public static int deleteAllViewsInDB(Long dbId, ZDBRequest req, long timePeriod) throws Exception {
        String getViewsListQry = SQLQueryAPI.getSQLString("ZDBGetViewsListForDB", new Object[][]{{"DBID", dbId}, {"TIMEPERIOD", timePeriod}});
        ArrayList<Long> viewsList = SQLQueryAPI.getAsList(getViewsListQry, 1, new RptSQLAdapter(dbId));
        int delViewsCount = 0;
        if (viewsList.size() > 0) {
            delViewsCount = deleteViewsInTxn(viewsList, req, timePeriod);
        }
        return delViewsCount;
    }

    /**
     * Passes a null adapter, so deleteTable builds one from tableId.
     */
    public static int deleteTable(Long tableId, ZDBRequest req) throws Exception {
        return deleteTable(tableId, req, null);
    }

    /**
     * Removes the metadata first and then drops the physical table. It resolves the user table
     * row, deletes its table-details row, deletes the aggregate formulas and the object row, and
     * finally drops the table in a separate transaction. The return value is the
     * ZDBDeleteDBObjects count. Exceptions are logged under DELETE_TABLE_ERROR, and the method
     * returns 0 if the failure came before that update.
     */
    public static int deleteTable(Long tableId, ZDBRequest req, Adapter adpt) throws Exception {
        // An adapter supplied by the caller wins. Otherwise the adapter is keyed by tableId.
        Adapter adapter = adpt == null ? new RptSQLAdapter(tableId) : adpt;
        int delTablesCount = 0;
        try {
            String getUserTblNameQry = SQLQueryAPI.getSQLString("ZDBGetUserTableName", new Object[][]{{"TABLE_ID", tableId}}, true);
            // The row holds the user table id at index 0 and the table name at index 1. When no
            // row comes back, the details delete and the drop are skipped, but the formula and
            // object rows are still deleted.
            Object[] tableIdAndTblName = SQLQueryAPI.getFirstResultAsArray(getUserTblNameQry, adapter);
            if (tableIdAndTblName != null) {
                Long userTableId = (Long) tableIdAndTblName[0];
                String userTblName = tableIdAndTblName[1].toString();
                LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction before table details delete");
                String delFromTabDetQry = SQLQueryAPI.getSQLString("ZDBDelFromTableDet", new Object[][]{{"TABLE_ID", userTableId}});
                SQLQueryAPI.executeUpdate(delFromTabDetQry, adapter);
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction before aggregate columns delete");
            String delFormulaQry = SQLQueryAPI.getSQLString("ZDBPermanentDeleteAggFormula", new Object[][]{{"OBJIDS", tableId}}, true);
            SQLQueryAPI.executeUpdate(delFormulaQry, adapter);
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction before delete in zdbdbobject");
            String delObjQry = SQLQueryAPI.getSQLString("ZDBDeleteDBObjects", new Object[][]{{"OBJIDS", tableId}});
            delTablesCount = SQLQueryAPI.executeUpdate(delObjQry, adapter);

            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction before drop table transaction");
            // The drop runs only after all three metadata updates have succeeded. An earlier
            // exception jumps to the catch and leaves the physical table in place.
            if (tableIdAndTblName != null) {
                String userTblName = tableIdAndTblName[1].toString();
                dropUserTblInTxn(userTblName.toString(), tableId, req, adapter);
            }
            // This pause runs after every table. A batch of 100 tables in deleteAllForSchema
            // therefore adds at least 10 seconds of sleep.
            Thread.sleep(100);
        } catch (Exception e) {
            RequestLogUtil.logNewException(req, DELETE_TABLE_ERROR, new Object[]{tableId}, e);
        }
        return delTablesCount;
    }

    /**
     * Passes a null adapter, so the drop uses an RptSQLAdapter built from tableId.
     */
    public static void dropUserTblInTxn(final String userTblName, final Long tableId, final ZDBRequest req) throws Exception {
        dropUserTblInTxn(userTblName, tableId, req, null);
    }

    /**
     * Drops a user table by name inside an invokeInNewTransaction callback. A failure of the drop
     * itself is caught by the inner handler, logged under DROP_USER_TABLE_ERROR, and the callback
     * still returns true. The outer handler only sees exceptions from building the query. It logs
     * them, sleeps 100 ms, and then tries deleteCDCTableIfAny for the table id.
     */
    public static void dropUserTblInTxn(final String userTblName, final Long tableId, final ZDBRequest req, final Adapter adapter) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    // Calling toString on a String returns the same value, but a null name throws
                    // NullPointerException here. The outer catch handles that and goes on to the
                    // CDC table cleanup.
                    String dropUserTableQry = SQLQueryAPI.getSQLString("ZDBDropUserTable", new Object[][]{{"TABLE_NAME", userTblName.toString()}});
                    try {
                        // This uses executeUpdateWithoutFKCheck rather than executeUpdate. It
                        // falls back to an adapter built from tableId when none was given.
                        SQLQueryAPI.executeUpdateWithoutFKCheck(dropUserTableQry, adapter == null ? new RptSQLAdapter(tableId) : adapter);
                    } catch (Exception e) {
                        RequestLogUtil.logNewException(req, ZDBDeleteErrorCodes.DROP_USER_TABLE_ERROR, new Object[]{userTblName}, e);
                    }
                    return true;
                } catch (Exception e) {
                    RequestLogUtil.logNewException(req, ZDBDeleteErrorCodes.DROP_USER_TABLE_ERROR, new Object[]{userTblName}, e);
                    ZDBGeneralUtil.sleepFor(100);
                    deleteCDCTableIfAny(tableId);
                    return true;
                }
            }
        }, null);
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction after drop table transaction commit");
    }

    /**
     * Passes a null adapter, so deleteTable falls back to an adapter built from tableId.
     */
    public static int deleteTableInTxn(final Long tableId, final ZDBRequest req) throws Exception {
        return deleteTableInTxn(tableId, req, null);
    }

    /**
     * Wraps deleteTable in an invokeInNewTransaction callback. A null tableId skips all queries
     * and returns 0. deleteTable logs its own exceptions, so a failed table also yields 0 here and
     * does not throw.
     */
    public static int deleteTableInTxn(final Long tableId, final ZDBRequest req, final Adapter adpt) throws Exception {
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::Started Delete Table Transaction");
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                if (tableId != null) {
                    int delTableCount = deleteTable(tableId, req, adpt);
                    int[] countArr = (int[]) callBackData;
                    countArr[0] = delTableCount;
                }
                return true;
            }
        }, countArr);
        return countArr[0];
    }

    /**
     * Reads the table status with ZDBGetTblStatus and the cutoff, and deletes only when a row
     * exists and its value is not 1. Example: status 0 leads to deleteTableInTxn and its count.
     * Status 1, or no row, logs TBL_STATUS_NOT_CHAMGED with a null cause and returns 0. A status
     * that is not an Integer would throw ClassCastException from this method.
     */
    public static int checkAndDeleteTable(Long tableId, final ZDBRequest req, long timePeriod) throws Exception {
        int delTblCount = 0;
        String statusQry = SQLQueryAPI.getSQLString("ZDBGetTblStatus", new Object[][]{{"TABLEID", tableId}, {"TIMEPERIOD", timePeriod}});
        Object status = SQLQueryAPI.getFirstValue(statusQry, new RptSQLAdapter(tableId));
        if (status != null && (Integer) status != 1) {
            delTblCount = deleteTableInTxn(tableId, req);
        } else {
            RequestLogUtil.logNewException(req, TBL_STATUS_NOT_CHAMGED, new Object[]{tableId}, null);
        }
        return delTblCount;
    }

    /**
     * To delete the SRL tables of the given database
     *
     * @param dbId
     * @param req
     * @param adapter
     * @throws Exception
     */
    public static void deleteSRLTablesInDB(final Long dbId, final ZDBRequest req, final Adapter adapter) throws Exception {
        // Drops three tables whose names are built from the database id. For dbId 42 these are
        // SRL_42, SRL_MEASURE_42 and SRL_DATE_42. Each drop has its own try, so a missing or
        // failing table does not stop the other two. After each drop it sleeps for
        // zdb.sleep.for.delete.srl.table milliseconds, 100 by default. A non-numeric setting
        // throws inside the try after the drop has already run, and that table is then logged as a
        // failure.
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String[] tableNames = {"SRL_" + dbId, "SRL_MEASURE_" + dbId, "SRL_DATE_" + dbId};
                for (String tabName : tableNames) {
                    try {
                        String sql = SQLQueryAPI.getSQLString("ZDBDropUserTable", new Object[][]{{"TABLE_NAME", tabName}});
                        SQLQueryAPI.executeUpdate(sql, adapter);
                        ZDBGeneralUtil.sleepFor(Long.parseLong(ZDBGlobalSettings.get("zdb.sleep.for.delete.srl.table", "100")));
                        LOGGER.log(Level.INFO, "SRL table deleted successfully :: tableName ::{0}", tabName);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "SRL table deletion error :: tableName :: " + tabName, e);
                        RequestLogUtil.logNewException(req, ZDBDeleteErrorCodes.DROP_SRL_TABLE_ERROR, new Object[]{tabName}, e);
                    }
                }
                return true;
            }
        }, null);
    }

    /**
     * Lists the tables of dbId with ZDBGetTablesListForDB and deletes each one through
     * deleteTableInTxn. Each call opens its own invokeInNewTransaction inside this one, and the
     * counts are summed into delTblCount[0]. There is no catch here, so an exception from the
     * listing query goes up to the caller.
     */
    public static int deleteAllTablesInDB(final Long dbId, final ZDBRequest req, final long timePeriod) throws Exception {
        final int[] delTblCount = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String getTablesListQry = SQLQueryAPI.getSQLString("ZDBGetTablesListForDB", new Object[][]{{"DBID", dbId}, {"TIMEPERIOD", timePeriod}});
                ArrayList<Long> tablesList = SQLQueryAPI.getAsList(getTablesListQry, 1, new RptSQLAdapter(dbId));
                for (int i = 0; i < tablesList.size(); i++) {
                    // This shadows the outer array but refers to the same object, because that
                    // array is passed as callback data. Summing into index 0 works only because
                    // the array starts at 0.
                    int[] delTblCount = (int[]) callBackData;
                    delTblCount[0] += deleteTableInTxn(tablesList.get(i), req);
                }
                return true;
            }
        }, delTblCount);
        return delTblCount[0];
    }

    /**
     * Builds the CDC table name as "T_" plus the id, so table 7 gives T_7, and runs
     * DropDMLCDCTable with it. Any exception is logged as SEVERE and swallowed, so callers never
     * see a failure from here.
     */
    public static void deleteCDCTableIfAny(Long tableId) {
        try {
            String dropCDCQuery = SQLQueryAPI.getSQLString("DropDMLCDCTable", new Object[][]{{"TABLENAME", "T_" + tableId}});
            SQLQueryAPI.executeUpdate(dropCDCQuery, new RptSQLAdapter(tableId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during CDC table removal", e);
        }
    }

    /**
     * Deletes a database only when ZDBGetDBStatus returns a value other than 1. In that case it
     * deletes the views, then the tables, then clears the database's cached config time and its
     * connector schedules, then deletes the database rows, and last drops the SRL tables. Without
     * a status row, or with status 1, it logs DB_STATUS_NOT_CHAMGED and returns zeros. The outer
     * catch logs DELETE_DB_ERROR, and any counts already written stay in the returned array.
     */
    public static int[] deleteDatabase(final Long dbId, final ZDBRequest req, final long timePeriod) throws Exception {
        final int[] count = new int[3];  // index - 0 - deleted views count; 1 - deleted tables count; 2 - deleted dbs count
        try {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    String statusQry = SQLQueryAPI.getSQLString("ZDBGetDBStatus", new Object[][]{{"DBID", dbId}, {"TIMEPERIOD", timePeriod}});
                    Object status = SQLQueryAPI.getFirstValue(statusQry, new RptSQLAdapter(dbId));
                    // The Integer cast assumes the status column maps to Integer. A null status
                    // goes to the else branch before the cast is reached.
                    if (status != null && (Integer) status != 1) {
                        int[] count = (int[]) callBackData;
                        count[0] = deleteAllViewsInDB(dbId, req, timePeriod);
                        count[1] = deleteAllTablesInDB(dbId, req, timePeriod);

                        LOGGER.log(Level.INFO, "Disk Cleanup for DBID ::" + dbId);
                        ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
                        // This passes false and no adapter. deleteDBInTxn passes true and its own
                        // adapter to the same call.
                        ConnectorUtil.rmvConnSchedulesForDB(dbId, false, null);
                        String delDatabaseQry = SQLQueryAPI.getSQLString("ZDBDelDatabases", new Object[][]{{"DBIDS", dbId}, {"TIMEPERIOD", timePeriod}});
                        count[2] = SQLQueryAPI.executeUpdate(delDatabaseQry, new RptSQLAdapter(dbId));
                        // Here the SRL tables are dropped after the database rows are deleted,
                        // each drop in its own callback. deleteDBInTxn drops them before deleting
                        // the rows.
                        deleteSRLTablesInDB(dbId, req, new RptSQLAdapter(dbId));
                    } else {
                        ZDBException ex = new ZDBException(ZDBDeleteErrorCodes.DB_STATUS_NOT_CHAMGED, new Object[]{dbId}, null);
                        RequestLogUtil.logException(req, ex, false);
                    }
                    return true;
                }
            }, count);
        } catch (Exception e) {
            RequestLogUtil.logNewException(req, DELETE_DB_ERROR, new Object[]{dbId}, e);
        }
        return count;
    }

    /**
     * Finds the user's databases through an adapter keyed by the zsoId that getIfZsoIdExist
     * returns. It runs deleteDatabase on each one and sums the three counts index by index.
     * Example: results {3,2,1} and {0,1,1} give {3,3,2}. If zsoId is null, toString throws
     * NullPointerException before anything is deleted, and the exception reaches the caller.
     */
    public static int[] deleteAllDB(final ZDBRequest req, long timePeriod, Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String dbCountQry = SQLQueryAPI.getSQLString("ZDBGetDBListForUser", new Object[][]{{"OWNER_ZUID", zuId}, {"TIMEPERIOD", timePeriod}});
        ArrayList<Long> dbList = SQLQueryAPI.getAsList(dbCountQry, 1, new RptSQLAdapter(zsoId.toString()));
        int[] countAll = new int[3];
        for (int i = 0; i < dbList.size(); i++) {
            int[] countArr = deleteDatabase(dbList.get(i), req, timePeriod);
            countAll[0] += countArr[0];
            countAll[1] += countArr[1];
            countAll[2] += countArr[2];
        }
        return countAll;
    }

    /**
     * Returns the same three counts as deleteDatabase, but works by kind rather than by database.
     * All of the user's views go in one deleteViewsInTxn, each table gets its own
     * deleteTableInTxn, and all databases go in one deleteDBInTxn, with no status check. Any
     * exception is logged under DELETE_DB_ERR_FOR_USER, and the counts gathered so far are
     * returned.
     */
    public static int[] deleteAllForUser(final ZDBRequest req, final long timePeriod, Long zuId) throws Exception {
        int[] countArr = new int[3];  // index - 0 - deleted views count; 1 - deleted tables count; 2 - deleted dbs count
        try {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);

            String getViewsListQry = SQLQueryAPI.getSQLString("ZDBGetViewsListForUser", new Object[][]{{"OWNER_ZUID", zuId}, {"TIMEPERIOD", timePeriod}});
            ArrayList<Long> viewsList = SQLQueryAPI.getAsList(getViewsListQry, 1, new RptSQLAdapter(zsoId.toString()));
            if (viewsList.size() > 0) {
                countArr[0] = deleteViewsInTxn(viewsList, req, timePeriod);
            }

            String getTablesListQry = SQLQueryAPI.getSQLString("ZDBGetTablesListForUser", new Object[][]{{"OWNER_ZUID", zuId}, {"TIMEPERIOD", timePeriod}});
            ArrayList<Long> tablesList = SQLQueryAPI.getAsList(getTablesListQry, 1, new RptSQLAdapter(zsoId.toString()));
            for (int i = 0; i < tablesList.size(); i++) {
                countArr[1] += deleteTableInTxn(tablesList.get(i), req);
            }

            String getDBListQry = SQLQueryAPI.getSQLString("ZDBGetDBListForUser", new Object[][]{{"OWNER_ZUID", zuId}, {"TIMEPERIOD", timePeriod}});
            ArrayList<Long> dbList = SQLQueryAPI.getAsList(getDBListQry, 1, new RptSQLAdapter(zsoId.toString()));
            if (dbList.size() > 0) {
                // Databases are removed last, after the user's views and tables. deleteDBInTxn has
                // no adapter here, so it keys the delete on the first database id.
                countArr[2] = deleteDBInTxn(dbList, req, timePeriod);
            }
        } catch (Exception e) {
            RequestLogUtil.logNewException(req, DELETE_DB_ERR_FOR_USER, new Object[]{zuId}, e);
        }

        return countArr;
    }

    /**
     * Runs one ZADeleteFoldersPermenantly update, with ROWS set to fetchSize, inside its own
     * callback. Unlike the other phases of deleteAllForSchema, it is not repeated in a loop. A
     * failure is logged without the exception object, and the count appears only in the log.
     */
    public static void deleteFoldersInTxn(final ZDBRequest req, final long timePeriod, final int fetchSize, final Adapter adapter) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Started Deleting Folders");
                    int delViewCount = SQLQueryAPI.executeUpdate("ZADeleteFoldersPermenantly", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}}, adapter);
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Folders:: Count-{0}", delViewCount);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Exception thrown while deleting folders");
                }
                return true;
            }
        }, null);
    }

    /**
     * Runs every cleanup phase for one schema in a fixed order. Each batched phase runs at most
     * maxIterates passes of up to fetchSize ids, so with both defaults at 100 one run handles at
     * most 10,000 items per phase. getDeleteStatus is checked again during the run, and turning
     * zdb.delete.status off makes the method return with the later phases skipped. A single catch
     * at the end logs any exception, which also skips every phase after the one that failed.
     */
    public static void deleteAllForSchema(final ZDBRequest req, final long timePeriod, final Adapter adapter) throws Exception {
        try {
            // The schema name is used only in the log line. Adapters that are not RptSlaveAdapter
            // log an empty name.
            String schemaName = (adapter instanceof RptSlaveAdapter) ? ((RptSlaveAdapter) adapter).credForGetConn.dbName : "";
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Schedule Started for schema:: " + schemaName);
            // A non-numeric setting here throws NumberFormatException before any phase runs. The
            // final catch then logs it.
            int maxIterates = Integer.parseInt(ZDBGlobalSettings.get("zdb.deleted.maxiterates.objs.no", "100"));
            int fetchSize = Integer.parseInt(ZDBGlobalSettings.get("zdb.deleted.fetchsize.objs", "100"));
            // Abandoned-table deletion is off unless this is set to true. Dropping temp tables is
            // on unless the other setting is set to false.
            boolean canDeleteAbandonTables = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.can.delete.abandon.tables", "false"));
            boolean dropTempStatus = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.drop.temp.tables.status", "true"));

            // views
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Started Deleting Views");
            int viewCount = 0;
            // A pass stops the phase when it deletes nothing or when it fetched fewer than
            // fetchSize ids. Example with fetchSize 100: a pass that fetches 100 ids and deletes
            // 100 continues. A later pass that fetches 37 deletes them and then breaks. A pass
            // that fetches 100 but deletes 0 also breaks, so the phase does not run the same query
            // again.
            for (int i = 0; i < maxIterates; i++) {
                String getViewsListQry = SQLQueryAPI.getSQLString("ZDBGetViewsList", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> viewsList = SQLQueryAPI.getAsList(getViewsListQry, 1, adapter);
                // The flag is checked after each fetch and before deleting. A disabled flag
                // returns from the whole method, not just this loop.
                boolean isDeleteEnabled1 = getDeleteStatus(req);
                if (!isDeleteEnabled1) {
                    return;
                }
                int viewListSize = viewsList.size();
                int delViewCnt = 0;
                if (viewListSize > 0) {
                    delViewCnt = deleteViewsInTxn(viewsList, req, timePeriod, adapter);
                }
                viewCount += delViewCnt;
                if (delViewCnt == 0 || viewListSize < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Views. Count::" + viewCount);

            int tablecount = 0;
            // For each batch, the DFS files and mail schedules of all its tables are cleaned in
            // one callback first. Then each table is deleted in its own transaction, with the flag
            // checked before each one. There is a 2-second pause between full batches.
            for (int j = 0; j < maxIterates; j++) {
                final String getTablesListQry = SQLQueryAPI.getSQLString("ZDBGetTablesList", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> tablesList = SQLQueryAPI.getAsList(getTablesListQry, 1, adapter);
                int tablesListSize = tablesList.size();
                if (tablesListSize > 0) {
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction before delete of dfs files");

                    // This callback has no try/catch of its own, unlike most in this class.
                    ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                        public boolean executeCode(Object callBackData) throws Exception {
                            deleteAllDFSFilesAndMailSchedules(tablesList, req, adapter);
                            return true;
                        }
                    }, null);

                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Delete Table Transaction after delete of dfs files");
                }

                // tables
                int delTableCnt = 0;
                // When the list is empty, this loop does nothing and delTableCnt stays 0, so the
                // break below ends the phase.
                for (int i = 0; i < tablesListSize; i++) {
                    boolean isDeleteEnabled2 = getDeleteStatus(req);
                    if (!isDeleteEnabled2) {
                        return;
                    }
                    delTableCnt += deleteTableInTxn(tablesList.get(i), req, adapter);
                }
                LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Tables::{0}", tablesList.toString());

                tablecount += delTableCnt;
                if (delTableCnt == 0 || tablesListSize < fetchSize) {
                    break;
                }
                // This sleep runs only when the batch was full and at least one table was deleted.
                // Over 100 passes it adds up to 200 seconds.
                Thread.sleep(2000);
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Tables. Count::" + tablecount);

            // Folders are handled after tables and before databases, in a single bounded update.
            deleteFoldersInTxn(req, timePeriod, fetchSize, adapter);

            int deletedDBCount = 0;
            // databases
            for (int k = 0; k < maxIterates; k++) {
                // Databases use the same stop rules as views. Each batch goes to deleteDBInTxn
                // with the schema adapter, so the first-id adapter fallback is not used.
                String getDBListQry = SQLQueryAPI.getSQLString("ZDBGetDBList", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> dbList = SQLQueryAPI.getAsList(getDBListQry, 1, adapter);
                boolean isDeleteEnabled3 = getDeleteStatus(req);
                if (!isDeleteEnabled3) {
                    return;
                }
                int dbListSize = dbList.size();
                int dbDelCnt = 0;
                if (dbListSize > 0) {
                    dbDelCnt = deleteDBInTxn(dbList, req, timePeriod, adapter);
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting databases::{0}", dbList.toString());
                }
                deletedDBCount += dbDelCnt;
                if (dbDelCnt == 0 || dbListSize < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting databases. Count::" + deletedDBCount);

            //Delete Unused Card Image
            int cardImageDeletedCount = 0;
            for (int k = 0; k < maxIterates; k++) {
                // This phase ignores timePeriod and uses a fixed cutoff of 100 days: 100*24*60*60
                // = 8,640,000 as an int, times 1000L gives 8,640,000,000 ms as a long. Rows carry
                // the DFS id, view type, view id and database id, in that order. SCHEDULE_COUNTER
                // is passed as 3.
                Long hundredDays = 100 * 24 * 60 * 60 * 1000L;
                String query = SQLQueryAPI.getSQLString("ZRSCardImagesUnusedListFetch", new Object[][]{{"TIMEPERIOD", System.currentTimeMillis() - hundredDays}, {"ROWS", fetchSize}, {"SCHEDULE_COUNTER", 3}});
                ArrayList<Object[]> dfsIds = SQLQueryAPI.getAsListOfArray(query, adapter);
                int dfsIdsSize = dfsIds.size();
                if (dfsIdsSize > 0) {
                    int len = dfsIds.size();
                    for (int i = 0; i < len; i++) {
                        try {
                            // Each entry has its own try, so one bad row, such as a null view id
                            // or a failing DFS delete, is logged and the next row is still
                            // processed.
                            Object[] curDfsEntry = dfsIds.get(i);
                            Long dfsId = (Long) curDfsEntry[0];
                            Integer viewType = (Integer) curDfsEntry[1];
                            Long viewId = (Long) curDfsEntry[2];
                            Long dbId = (Long) curDfsEntry[3];
                            DFSUtil.deleteForUsersInNamespace(dfsId, adapter);
                            JSONObject additionalInfo = new JSONObject();
                            additionalInfo.put("VIEWTYPE", viewType);
                            additionalInfo.put("VIEWID", viewId.toString());
                            additionalInfo.put("DBID", dbId.toString());
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                    // The whole batch size is added to the count, including entries whose delete
                    // failed and were logged.
                    cardImageDeletedCount += dfsIdsSize;
                } else if (dfsIdsSize == 0) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting CardImages. Count::" + cardImageDeletedCount);

            //Delete alerts
            int deletedAlerts = 0;
            // A failing deleteAlerts call ends this phase at once with break, unlike the DFS
            // phases, which log and continue. The phase also ends after any batch smaller than
            // fetchSize.
            for (int k = 0; k < maxIterates; k++) {
                String query = SQLQueryAPI.getSQLString("ZDBGetDeletedAlertsIds", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> alertIds = SQLQueryAPI.getAsList(query, 1, adapter);
                if (alertIds.size() > 0) {
                    try {
                        deleteAlerts(alertIds, adapter);
                        deletedAlerts += alertIds.size();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while cleaning up alerts: " + alertIds + " with exception " + e.getLocalizedMessage());
                        e.printStackTrace();
                        break;
                    }
                }
                if (alertIds.size() < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting alerts. Count::" + deletedAlerts);

            //Delete alert DFS files
            int deletedAlertFeeds = 0;
            int alertFeednumberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zr.alertfeed.exp.period", "90"));
            // With the default of 90 days, the cutoff is now minus 24*60*60*1000L*90 =
            // 7,776,000,000 ms. The 1000L keeps the product in long arithmetic.
            long alertFeedTimePeriod = System.currentTimeMillis() - 24 * 60 * 60 * 1000L * alertFeednumberOfDays;
            for (int k = 0; k < maxIterates; k++) {
                String query = SQLQueryAPI.getSQLString("ZDBGetAlertFeeds", new Object[][]{{"TIMEPERIOD", alertFeedTimePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> dfsIds = SQLQueryAPI.getAsList(query, 1, adapter);
                if (dfsIds.size() > 0) {
                    int len = dfsIds.size();
                    for (int i = 0; i < len; i++) {
                        try {
                            DFSUtil.deleteForObjectInNamespace(dfsIds.get(i), adapter);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry for alert: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                    deletedAlertFeeds += dfsIds.size();
                } else if (dfsIds.size() == 0 || dfsIds.size() < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting alert feeds. Count::" + deletedAlertFeeds);

            //Delete snapshot data
            ArrayList<Long> deletedSnapshots = new ArrayList<Long>();
            // Snapshot ids from a failed deleteSnapshots call are still added to deletedSnapshots,
            // so the logged count and id list include failures.
            for (int k = 0; k < maxIterates; k++) {
                String query = SQLQueryAPI.getSQLString("ZDBGetDeletedSnapshotIds", new Object[][]{{"TIMEPERIOD", timePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> snapshotIds = SQLQueryAPI.getAsList(query, 1, adapter);
                if (snapshotIds.size() > 0) {
                    try {
                        deleteSnapshots(snapshotIds, adapter);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while cleaning up snapshots: " + snapshotIds + " with exception " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    deletedSnapshots.addAll(snapshotIds);
                } else if (snapshotIds.size() == 0 || snapshotIds.size() < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting snapshots. Count::" + deletedSnapshots.size() + ", Ids::" + deletedSnapshots);

            //Delete snapshot DFS files
            ArrayList<Long> deletedSnapshotDFSFiles = new ArrayList<Long>();
            int snapshotDFSNumberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zr.snapshot.exp.period", "30"));
            // With the default of 30 days, the cutoff is now minus 2,592,000,000 ms.
            long snapshotDFSTimePeriod = System.currentTimeMillis() - 24 * 60 * 60 * 1000L * snapshotDFSNumberOfDays;
            for (int k = 0; k < maxIterates; k++) {
                String query = SQLQueryAPI.getSQLString("ZDBGetSnapshotDFSConfig", new Object[][]{{"TIMEPERIOD", snapshotDFSTimePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> dfsIds = SQLQueryAPI.getAsList(query, 1, adapter);
                if (dfsIds.size() > 0) {
                    int len = dfsIds.size();
                    for (int i = 0; i < len; i++) {
                        try {
                            DFSUtil.deleteForObjectInNamespace(dfsIds.get(i), adapter);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry for snapshot: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                    deletedSnapshotDFSFiles.addAll(dfsIds);
                } else if (dfsIds.size() == 0 || dfsIds.size() < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting snapshot DFS files. Count::" + deletedSnapshotDFSFiles.size() + ", Ids::" + deletedSnapshotDFSFiles);

            //Delete Snapshot Audit data
            int snapshotAuditNumberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zr.snapshot.audit.exp.period", "90"));
            // With the default of 90 days, the cutoff is now minus 7,776,000,000 ms. Audit ids are
            // fetched in batches using the same empty-fetch stop rule as the DFS phases.
            long snapshotAuditTimePeriod = System.currentTimeMillis() - 24 * 60 * 60 * 1000L * snapshotAuditNumberOfDays;
            ArrayList<Long> deletedSnapshotAudits = new ArrayList<Long>();
            for (int k = 0; k < maxIterates; k++) {
                String query = SQLQueryAPI.getSQLString("ZDBGetSnapshotAuditForCleanup", new Object[][]{{"TIMEPERIOD", snapshotAuditTimePeriod}, {"ROWS", fetchSize}});
                ArrayList<Long> auditIds = SQLQueryAPI.getAsList(query, 1, adapter);
                if (auditIds.size() > 0) {
                    int len = auditIds.size();
                    for (int i = 0; i < len; i++) {
                        try {
                            SQLQueryAPI.executeUpdate("ZDBDeleteSnapshotAudit", new Object[][]{{"AUDITIDS", auditIds}}, adapter);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while cleaning up Audit Entry: " + auditIds.get(i) + " with exception " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                    deletedSnapshotAudits.addAll(auditIds);
                } else if (auditIds.size() == 0 || auditIds.size() < fetchSize) {
                    break;
                }
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting snapshot Audit entries. Count::" + deletedSnapshotAudits.size() + ", Ids::" + deletedSnapshotAudits);

            int delAbandonedTblCnt = 0;
            // Runs only when zdb.can.delete.abandon.tables is true. The additional criteria
            // setting, which defaults to "1=1", is passed into the ZDBGetAbandonTablesList query,
            // and the built query is logged. Each row gives a table id and a name. Each table is
            // deleted in its own transaction, with the flag checked before it, and there is a
            // 2-second pause between full batches.
            if (canDeleteAbandonTables) {
                final String abandonTabAdditionalCriteria = ZDBGlobalSettings.get("zdb.abandon.table.additional.criteria", "1=1");
                for (int j = 0; j < maxIterates; j++) {
                    String getAbandonTablesListQry = SQLQueryAPI.getSQLString("ZDBGetAbandonTablesList", new Object[][]{{"ADDITIONAL_CRITERIA", abandonTabAdditionalCriteria}, {"ROWS", fetchSize}}, true);
                    LOGGER.log(Level.INFO, "getAbandonTablesListQry :: {0}", new Object[]{getAbandonTablesListQry});
                    ArrayList<Object[]> abandonTablesList = SQLQueryAPI.getAsListOfArray(getAbandonTablesListQry, adapter);
                    int abandonTablesListSize = abandonTablesList.size();
                    int delAbandonTableCnt = 0;
                    for (int i = 0; i < abandonTablesListSize; i++) {
                        boolean isDeleteEnabled4 = getDeleteStatus(req);
                        if (!isDeleteEnabled4) {
                            return;
                        }
                        Object[] tableIdAndTableName = (abandonTablesList.get(i));
                        Long tableId = (Long) tableIdAndTableName[0];
                        String tableName = (tableIdAndTableName[1]).toString();
                        delAbandonTableCnt += deleteAbandonTableInTxn(tableId, tableName, req, adapter);
                    }
                    delAbandonedTblCnt += delAbandonTableCnt;
                    // This uses the same stop rule as the table phase: a batch that deletes
                    // nothing, or a batch smaller than fetchSize, ends the loop.
                    if (delAbandonTableCnt == 0 || abandonTablesListSize < fetchSize) {
                        break;
                    }
                    Thread.sleep(2000);
                }
            }

            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting anbandoned tables. Count::" + delAbandonedTblCnt);
            int deletedDfsID = 0;
            // 45 days is 45*24*60*60*1000L = 3,888,000,000 ms. The DCM cleanup below does a single
            // fetch with no ROWS limit and no batch loop.
            Long fortyFiveDays = 45 * 24 * 60 * 60 * 1000L;
            String query = SQLQueryAPI.getSQLString("GetDFsIdForDCMCleanUp", new Object[][]{{"TIMEPERIOD", System.currentTimeMillis() - fortyFiveDays}});
            ArrayList<Object[]> dfsIds = SQLQueryAPI.getAsListOfArray(query, adapter);
            int dfsIdsSize = dfsIds.size();
            if (dfsIdsSize > 0) {
                int len = dfsIds.size();
                for (int i = 0; i < len; i++) {
                    try {
                        Object[] curDfsEntry = dfsIds.get(i);
                        Long dfsId = (Long) curDfsEntry[0];
                        // Only the first column of each row is used. Each entry has its own try,
                        // so one failure does not stop the rest.
                        DFSUtil.deleteForUsersInNamespace(dfsId, adapter);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error while cleaning up DFS Entry: " + dfsIds.get(i) + " with exception " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }

                deletedDfsID += dfsIdsSize;
            }
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::DCM CLEANUP COMPLETE COUNT:" + deletedDfsID);

            // The export and import entries use the same 45-day cutoff, but
            // System.currentTimeMillis() is read again for each query. These updates have no local
            // catch, so a failure skips every later phase.
            String sql = SQLQueryAPI.getSQLString("DeleteDCMExportEntries", new Object[][]{{"TIMEPERIOD", System.currentTimeMillis() - fortyFiveDays}});
            SQLQueryAPI.executeUpdate(sql, adapter);
            String sql1 = SQLQueryAPI.getSQLString("DeleteDCMImportEntries", new Object[][]{{"TIMEPERIOD", System.currentTimeMillis() - fortyFiveDays}});
            SQLQueryAPI.executeUpdate(sql1, adapter);

            // ZRDCMIDMapCleanup takes no parameters and runs after the export and import entry
            // deletes.
            String idMapQry = SQLQueryAPI.getSQLString("ZRDCMIDMapCleanup");
            SQLQueryAPI.executeUpdate(idMapQry, adapter);

            // With the default of 30 days, the cutoff is now minus 2,592,000,000 ms. API frequency
            // entries are cleaned only when IS_SAS_BUILD is set, but numberOfDays and period are
            // computed either way.
            int numberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zdb.delete.freq.expire.time", "30"));
            long period = System.currentTimeMillis() - (24 * 60 * 60 * 1000L * numberOfDays);
            if (ZDBUtil.IS_SAS_BUILD) {
                deleteAPIFrequencyEntries(req, period, adapter);
                LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting API Frquency Entries");
            }

            // The same variables are reused with the import audit setting, which also defaults to
            // 30 days.
            numberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zdb.delete.importaudit.expire.time", "30"));
            period = System.currentTimeMillis() - (24 * 60 * 60 * 1000L * numberOfDays);
            deleteImportAuditEntries(req, period, adapter);
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Import Audit Entries");

            // Custom sort entries use a fixed one-day cutoff: now minus 86,400,000 ms.
            period = System.currentTimeMillis() - (24 * 60 * 60 * 1000L);
            deleteCustomSortInTxn(req, period, adapter);
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting Custom sort Entries");

            // In the SAS build, temp tables listed by ZDBShowTmpTables with DAYS taken from
            // zdb.drop.temp.tables.period (default 10) are dropped one at a time, with a 100 ms
            // pause between drops. The table name is taken from the first column. Connector
            // schedule removal runs in the SAS build even when dropping temp tables is turned off.
            if (ZDBUtil.IS_SAS_BUILD) {
                if (dropTempStatus) {
                    int numOfDays = Integer.parseInt(ZDBGlobalSettings.get("zdb.drop.temp.tables.period", "10"));
                    String qry = SQLQueryAPI.getSQLString("ZDBShowTmpTables", new Object[][]{{"DAYS", numOfDays}}, true);
                    ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(qry, adapter);
                    for (int tmp = 0; tmp < result.size(); tmp++) {
                        Object[] tmpDet = result.get(tmp);
                        String tableName = (String) tmpDet[0];
                        dropTablesInTxn(tableName, req, adapter);
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting temp tables" + result.size());
                }
                ConnectorUtil.rmvSchedulesForDowngradeDeletedConnectors(adapter);
                LOGGER.log(Level.INFO, "ZDBDiskCleanup::Completed Deleting rmvSchedulesForDowngradeDeletedConnectors");
            }
            // These two run last, so any exception in an earlier phase skips them.
            cleanupExpiredRestoredBackupDFSFilesAndEntries(adapter);
            cleanupConnectorHistory(adapter);
            Thread.sleep(100);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in ZDBDiskcleanup Schedule in schema", e);
        }

    }

    /**
     * Deletes expired restored-backup files from DFS in passes of at most 100 rows, using the same
     * fetch query each time. The do-while repeats only when a pass returns exactly 100 rows.
     * Example: 250 matching rows, with each pass returning new rows, give passes of 100, 100 and
     * 50. The DB entries are removed afterwards in one callback. An exception from deleteFromDFS
     * leaves this method before that entry cleanup runs.
     */
    public static void cleanupExpiredRestoredBackupDFSFilesAndEntries(final Adapter adap) throws Exception {
        final int rowFetchLimit = 100; // Fetches at most this many dfs files per pass and deletes them
        final Long expiredDays = Long.parseLong(ZDBGlobalSettings.get("zr.restored.backup.expire.time.limit.in.days", "30"));

        final String expiredRestoredBackupFilesFetchQuery = SQLQueryAPI.getSQLString("ZRGetExpiredRestoredBackupFilesInDFS", new Object[][]{{"EXPIRE_DAYS", expiredDays}, {"ROWS", rowFetchLimit}});
        int fileDeletedCount = 0;
        int expiredFileCount;
        do {
            ArrayList<Object[]> expiredFileDet = SQLQueryAPI.getAsListOfArray(expiredRestoredBackupFilesFetchQuery, adap);
            expiredFileCount = expiredFileDet.size();
            for (int i = 0; i < expiredFileCount; i++) {
                // Row layout: columns 0 and 1 are passed as Longs, and columns 2 and 3 are
                // converted to strings. A null in column 2 or 3 would throw NullPointerException.
                DFSUtil.deleteFromDFS((Long) expiredFileDet.get(i)[0], (Long) expiredFileDet.get(i)[1], expiredFileDet.get(i)[2].toString(), expiredFileDet.get(i)[3].toString(), adap);
                fileDeletedCount++;
            }
        }
        while (expiredFileCount == rowFetchLimit);

        // When no file was deleted, the entry delete is skipped entirely. The entry query uses
        // EXPIRE_DAYS again rather than the list of files deleted.
        if (fileDeletedCount > 0) {
            ZDBPackageAccessUtil.invokeInNewTransaction((callBackData) -> {
                SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZRDeleteExpiredRestoredBackupEntries", new Object[][]{{"EXPIRE_DAYS", expiredDays}}), adap);
                return true;
            }, null);

        }
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::Expired Backup Restoration files Deleted Count::{0}", new Object[]{fileDeletedCount});
    }

    /**
     * Wraps deleteAbandonTable in an invokeInNewTransaction callback. A null tableId returns 0
     * without running any query.
     */
    public static int deleteAbandonTableInTxn(final Long tableId, final String tableName, final ZDBRequest req, final Adapter adpt) throws Exception {
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                if (tableId != null) {
                    int delTableCount = deleteAbandonTable(tableId, tableName, req, adpt);
                    int[] countArr = (int[]) callBackData;
                    countArr[0] = delTableCount;
                }
                return true;
            }
        }, countArr);
        return countArr[0];
    }

    /**
     * Unlike deleteTable, this does no lookup and removes only the table-details row. It then
     * drops the table by the given name, and that row count is what it returns. Each table gets a
     * 100 ms pause. Any exception is logged as SEVERE and swallowed, so the caller sees the count
     * reached so far.
     */
    public static int deleteAbandonTable(Long tableId, String tableName, ZDBRequest req, Adapter adpt) throws Exception {
        LOGGER.log(Level.INFO, "TableId -- {0} :: TableName -- {1}", new Object[]{tableId, tableName});

        Adapter adapter = adpt == null ? new RptSQLAdapter(tableId) : adpt;
        int delTablesCount = 0;
        try {
            String delFromTabDetQry = SQLQueryAPI.getSQLString("ZDBDelFromTableDet", new Object[][]{{"TABLE_ID", tableId}});
            delTablesCount = SQLQueryAPI.executeUpdate(delFromTabDetQry, adapter);
            dropUserTblInTxn(tableName, tableId, req, adapter);
            Thread.sleep(100);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
        }
        return delTablesCount;
    }

    /**
     * Reads zdb.delete.status, which defaults to false. Boolean.parseBoolean accepts "true" in any
     * letter case and treats every other value as false. When disabled, it logs a SEVERE line on
     * every call, which means once for each check inside deleteAllForSchema.
     */
    public static boolean getDeleteStatus(ZDBRequest req) {
        boolean deleteStatus = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.delete.status", "false"));
        if (!deleteStatus) {
            LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Scedule is in disabled mode");
        }
        return deleteStatus;
    }

    /**
     * Runs ZACSDelConfigIds with the cutoff through the schema adapter, passing true as the fourth
     * argument. An exception is logged and the count stays 0.
     */
    public static int deleteCustomSortInTxn(final ZDBRequest req, final long timePeriod, final Adapter adapter) throws Exception {
        final int[] delCSCount = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    int[] delCSCount = (int[]) callBackData;
                    delCSCount[0] = SQLQueryAPI.executeUpdate("ZACSDelConfigIds", new Object[][]{{"TIMEPERIOD", timePeriod}}, adapter, true);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, delCSCount);
        return delCSCount[0];
    }

    /**
     * Deletes custom sort rows for one configId with ZACSDelFromConfig, through an adapter keyed
     * by configId. Failures are logged and return 0.
     */
    public static int deleteCustomSortInTxn(final Long configId, final ZDBRequest req, final long timePeriod) throws Exception {
        final int[] delBOCount = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    int[] delBOCount = (int[]) callBackData;
                    delBOCount[0] = SQLQueryAPI.executeUpdate("ZACSDelFromConfig", new Object[][]{{"CONFIGID", configId}, {"TIMEPERIOD", timePeriod}}, new RptSQLAdapter(configId));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, delBOCount);
        return delBOCount[0];
    }

    /**
     * Passes a null adapter, so the update is keyed on the first database id.
     */
    public static int deleteDBInTxn(ArrayList<Long> dbList, ZDBRequest req, long timePeriod) throws Exception {
        return deleteDBInTxn(dbList, req, timePeriod, null);
    }

    /**
     * For each database it removes connector schedules and drops the SRL tables. It then deletes
     * all the database rows with one ZDBDelDatabasesInList update and clears each database's
     * cached config time. Cache entries are cleared only after the update succeeds. An exception
     * anywhere is logged and returns whatever count was written, which is 0 if the update never
     * ran.
     */
    public static int deleteDBInTxn(final ArrayList<Long> dbList, final ZDBRequest req, final long timePeriod, final Adapter adapter) throws Exception {
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::Before delete databases transaction");
        final int[] delDBCount = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    int[] delDBCount = (int[]) callBackData;
                    for (int i = 0; i < dbList.size(); i++) {
                        Long dbId = dbList.get(i);
                        LOGGER.log(Level.INFO, "Connector related schedules cleanup for DBID ::" + dbList.get(i));
                        // The SRL drop here comes before the database rows are deleted, and each
                        // drop opens its own invokeInNewTransaction.
                        ConnectorUtil.rmvConnSchedulesForDB(dbId, true, adapter);
                        deleteSRLTablesInDB(dbId, req, adapter);
                    }
                    delDBCount[0] = SQLQueryAPI.executeUpdate("ZDBDelDatabasesInList", new Object[][]{{"DBIDS", dbList}}, adapter == null ? new RptSQLAdapter(dbList.get(0)) : adapter);
                    for (int i = 0; i < dbList.size(); i++) {
                        LOGGER.log(Level.INFO, "Disk Cleanup for DBID ::" + dbList.get(i));
                        ZDBCacheAPI.deleteDBConfigTimeInRedis(dbList.get(i));
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, delDBCount);
        LOGGER.log(Level.INFO, "ZDBDiskCleanup::after delete databases transaction");
        return delDBCount[0];
    }

    /**
     * The method is synchronized on the class, so runs through this method never overlap within
     * one class loader. With the default of 45 days, the cutoff is now minus 3,888,000,000 ms.
     * Delete details are logged before and after the schema cleanup. A disabled flag returns
     * before anything is computed or logged.
     */
    public static synchronized void deleteScheduler(ZDBRequest req, Adapter adapter) {
        try {
            LOGGER.log(Level.INFO, "ZDBDiskCleanup::Schedule Started");
            boolean isDeleteEnabled = getDeleteStatus(req);
            if (!isDeleteEnabled) {
                return;
            }
            int numberOfDays = Integer.parseInt(ZDBGlobalSettings.get("zdb.deleted.objs.exp.period", "45"));
            long timePeriod = System.currentTimeMillis() - (24 * 60 * 60 * 1000L * numberOfDays);
            DeleteLogFilter.logDeleteDetails(req, "Before Delete", adapter);
            deleteAllForSchema(req, timePeriod, adapter);
            DeleteLogFilter.logDeleteDetails(req, "After Delete", adapter);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
        }
    }

    /**
     * This uses invokeInTransaction rather than the invokeInNewTransaction used elsewhere in this
     * class. The callback returns dropTable's result, or true after logging an exception.
     */
    public static void dropTablesInTxn(final String tableName, final ZDBRequest req, final Adapter adapter) throws Exception {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    return dropTable(tableName, adapter);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, null);
    }

    /**
     * Method to execute drop table query
     *
     * @param tableName
     * @param adapter
     * @throws Exception
     */
    public static boolean dropTable(String tableName, Adapter adapter) throws Exception {
        // IF EXISTS lets the statement succeed when the table is already gone. The name is
        // inserted into the SQL text exactly as given.
        String dropQry = "DROP TABLE IF EXISTS " + tableName;
        try {
            SQLQueryAPI.execute(dropQry, adapter);
            DBCleaupScheduler.logger.log(Level.INFO, "{0} -> {1} successfully deleted!", tableName);
        } catch (Exception e) {
            DBCleaupScheduler.logger.log(Level.WARNING, "Exception while dropping the table {0}", tableName);
            DBCleaupScheduler.logger.log(Level.SEVERE, "Stack Trace : ", e);
            // A failure is logged at WARNING and then with its stack trace at SEVERE, and false is
            // returned instead of the exception being thrown.
            return false;
        }
        return true;
    }

    /**
     * Deletes API request frequency rows older than timePeriod with a single update. Exceptions
     * reach the caller.
     */
    public static void deleteAPIFrequencyEntries(ZDBRequest req, long timePeriod, Adapter adapter) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBAPIReqFrequencyDeleteSchedule", new Object[][]{{"TIME_FRAME", timePeriod}});
        SQLQueryAPI.executeUpdate(sql, adapter);
    }

    /**
     * Deletes import audit rows older than timePeriod with a single update. Exceptions reach the
     * caller.
     */
    public static void deleteImportAuditEntries(ZDBRequest req, long timePeriod, Adapter adapter) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBImportAuditDeleteSchedule", new Object[][]{{"TIME_FRAME", timePeriod}});
        SQLQueryAPI.executeUpdate(sql, adapter);
    }

    /**
     * Handles each view separately. An instance that schedules exactly one object has its email
     * entries and its schedule deleted. An instance that schedules several objects loses only this
     * view's mapping through ZDBDelMailSchOfObjs. Example: instance A covering view 5 alone is
     * deleted, while instance B covering views 5 and 6 keeps its schedule and drops view 5.
     */
    public static void deleteMailSchedulesInViews(ArrayList<Long> viewIds) throws Exception {
        for (Long viewId : viewIds) {
            String mailSchCountQry = SQLQueryAPI.getSQLString("ZDBMailSchCountForObjIdStr", new Object[][]{{"OBJIDSTR", viewId}});
            ArrayList<Long> instanceList = SQLQueryAPI.getAsList(mailSchCountQry, 1, new RptSQLAdapter(viewId));
            for (int i = 0; i < instanceList.size(); i++) {
                Long instId = instanceList.get(i);
                String schObjQry = SQLQueryAPI.getSQLString("ZDBSchObjIds", new Object[][]{{"INSTANCE_ID", instId}});
                ArrayList schObjList = SQLQueryAPI.getAsList(schObjQry, 1, new RptSQLAdapter(viewId));
                if (schObjList.size() == 1) {
                    ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instId);
                    ZDBSchedulerUtil.deleteSchedule(instId);
                } else {
                    // This runs once for every shared instance of the view, repeating the same
                    // update.
                    SQLQueryAPI.executeUpdate("ZDBDelMailSchOfObjs", new Object[][]{{"OBJIDS", viewId}}, new RptSQLAdapter(viewId));
                }
            }
        }
    }

    /**
     * Wraps a single view id in a list and applies the same all-objects-covered rule.
     */
    public static ArrayList<Long> getDeleteMailSchedulesInView(Long viewId) throws Exception {
        ArrayList<Long> list = new ArrayList<Long>();
        list.add(viewId);
        return getDeleteMailSchedulesInView(list);
    }

    /**
     * Returns the schedule instances whose every scheduled object is in viewIds. Example: for
     * viewIds [1, 2], an instance covering [1, 2] is returned and one covering [2, 3] is not. An
     * empty input returns an empty list without any query. Both queries use an adapter keyed by
     * the first id.
     */
    public static ArrayList<Long> getDeleteMailSchedulesInView(ArrayList<Long> viewIds) throws Exception {
        ArrayList<Long> deleteInstanceList = new ArrayList<Long>();
        if (viewIds.size() != 0) {
            String mailSchCountQry = SQLQueryAPI.getSQLString("ZDBMailSchCountForObjIdStr", new Object[][]{{"OBJIDSTR", ZDBGeneralUtil.getListAsCSV(viewIds)}});
            ArrayList<Long> involvedinstanceList = SQLQueryAPI.getAsList(mailSchCountQry, 1, new RptSQLAdapter(viewIds.get(0)));
            for (int i = 0; i < involvedinstanceList.size(); i++) {
                Long instId = involvedinstanceList.get(i);
                String schObjQry = SQLQueryAPI.getSQLString("ZDBSchObjIds", new Object[][]{{"INSTANCE_ID", instId}});
                ArrayList<Long> schObjList = SQLQueryAPI.getAsList(schObjQry, 1, new RptSQLAdapter(viewIds.get(0)));
                // containsAll ignores order and duplicates, so an instance is included whenever
                // none of its objects lies outside viewIds.
                if (viewIds.containsAll(schObjList)) {
                    deleteInstanceList.add(instId);
                }
            }
        }
        return deleteInstanceList;
    }

    /**
     * Deletes template notify stats older than timePeriod through the adapter for
     * SHAREINFONAMESPACEZSOID, with the NEW_TXN_SUSPEND_IFEXISTING option. Failures are logged and
     * leave the logged count at 0.
     */
    public static void deleteTemplateNotifyStats(final long timePeriod) throws Exception {
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    int delNotifyListCount = SQLQueryAPI.executeUpdate("ZDBDeleteTemplateNotifyStatsList", new Object[][]{{"TIMEPERIOD", timePeriod}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    int[] countArr = (int[]) callBackData;
                    countArr[0] = delNotifyListCount;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, countArr);
        LOGGER.log(Level.INFO, "Template Notify list deleted time: {0} Count : {1}", new Object[]{new Date(System.currentTimeMillis()), countArr[0]});

    }

    /**
     * Deletes template notify stats for one view and user through an adapter keyed by zuId, with
     * NEW_TXN_SUSPEND_IFEXISTING. Failures are logged, and the logged count stays 0.
     */
    public static void deleteTemplateNotifyView(final Long viewId, final Long zuId) throws Exception {
        final int[] countArr = new int[1];
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                try {
                    int delNotifyListCount = SQLQueryAPI.executeUpdate("ZDBDeleteTemplateNotifyStatsView", new Object[][]{{"VIEWID", viewId}, {"ZUID", zuId}}, new RptSQLAdapter(zuId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    int[] countArr = (int[]) callBackData;
                    countArr[0] = delNotifyListCount;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZDBDiskCleanup::Error in Schedule", e);
                }
                return true;
            }
        }, countArr);
        LOGGER.log(Level.INFO, "Template Notify stats view deleted time: {0}  Count : {1}", new Object[]{new Date(System.currentTimeMillis()), countArr[0]});
    }

    /**
     * Deletes alerts in one callback. Criteria rows go first when there are any, then the DFS
     * files listed in column 1 of the ZRAlertFeeds rows from the alerts' events, then the alert
     * rows. With no catch here, any failure reaches the caller. An empty list skips everything.
     */
    public static void deleteAlerts(final ArrayList<Long> alertIds, final Adapter adapter) throws Exception {
        if (!alertIds.isEmpty()) {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    String creteriaQuery = SQLQueryAPI.getSQLString("ZDBGetAlertCriterias", new Object[][]{{"ALERTIDS", alertIds}});
                    ArrayList<Long> criteriaList = SQLQueryAPI.getAsList(creteriaQuery, 1, adapter);
                    if (criteriaList.size() != 0) {
                        String criteriaDeleteQuery = SQLQueryAPI.getSQLString("ZDBDeleteAlertCriterias", new Object[][]{{"CRITERIAIDS", criteriaList}});
                        SQLQueryAPI.executeUpdate(criteriaDeleteQuery, adapter);
                    }
                    DataObject dao = AlertUtil.getAlertEventsDO(alertIds);
                    List<Long> dfsIds = ZDBDoUtil.getValList(dao, "ZRAlertFeeds", 1);
                    for (Long dfsId : dfsIds) {
                        DFSUtil.deleteForObjectInNamespace(dfsId, adapter);
                    }

                    String query = SQLQueryAPI.getSQLString("ZDBDeletedAlerts", new Object[][]{{"ALERTIDS", alertIds}});
                    SQLQueryAPI.executeUpdate(query, adapter);
                    return true;
                }
            }, null);
        }
    }

    /**
     * Collects the DFS ids from column 3 of the ZRSnapshotDFSConfig rows, deletes those files, and
     * then deletes the snapshot rows, all in one callback. Exceptions are not caught here. An
     * empty list does nothing.
     */
    public static void deleteSnapshots(final ArrayList<Long> snapshotIds, final Adapter adapter) throws Exception {
        if (!snapshotIds.isEmpty()) {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    DataObject dao = ZRSnapshotUtil.getSnapshotDFSConfig(snapshotIds);
                    List<Long> dfsIds = ZDBDoUtil.getValList(dao, "ZRSnapshotDFSConfig", 3);
                    for (Long dfsId : dfsIds) {
                        DFSUtil.deleteForObjectInNamespace(dfsId, adapter);
                    }
                    String query = SQLQueryAPI.getSQLString("ZDBDeleteSnapshots", new Object[][]{{"SNAPSHOTIDS", snapshotIds}});
                    SQLQueryAPI.executeUpdate(query, adapter);
                    return true;
                }
            }, null);
        }
    }

    /**
     * Reads conn.history.cleanup, which defaults to 90 days, inside the callback, so it is read
     * fresh on each call. The history is deleted older than now minus 7,776,000,000 ms. Exceptions
     * are not caught.
     */
    public static void cleanupConnectorHistory(final Adapter adapter) throws Exception {
        ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object o) throws Exception {
                long period = System.currentTimeMillis() - (24 * 60 * 60 * 1000L * Integer.parseInt(ZDBGlobalSettings.get("conn.history.cleanup", "90")));
                String sql = SQLQueryAPI.getSQLString("ZDBConnectorHistoryCleanUp", new Object[][]{{"PERIOD", period}});
                SQLQueryAPI.executeUpdate(sql, adapter);
                return true;
            }
        }, null);
    }
}
