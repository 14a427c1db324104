package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants {
    private static final Logger LOGGER = Logger.getLogger(ZDBMetaDataAPI.class.getName());

    /**
     * Each database is checked and enabled in turn, so if a check throws, the databases before it
     * in the array stay enabled. The return values of the checks are not used; only an exception
     * from them stops the loop.
     */
    public static void restoreMultipleDBs(String[] dbIds, long zuId, ZDBRequest req) throws Exception {
        for (int i = 0; i < dbIds.length; i++) {
            // check number of DBs
            ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);

            // check row count
            long dbId = Long.parseLong(dbIds[i]);
            enableDB(dbId, zuId, req);
            // The row count is read after enableDB, and the row limit is checked against it after
            // the database is already enabled.
            long noOfRowsToBeAdded = ZRResource.getRowCountOfDB(dbId);
            ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsToBeAdded, true, dbId, req);
        }
    }

    public static void restoreMultipleViews(String[] objIds, Long dbId, ZDBRequest req, boolean resourceCheckReq) throws Exception {
        long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
        long modTime = System.currentTimeMillis();

        HashMap<Long, Integer> hm = getObjIdWithType(dbId);

        String RecoverdIds = "";
        for (int i = 0; i < objIds.length; i++) {

            Long objId = Long.parseLong(objIds[i]);
            // Every id must be a key of the map built for dbId, or unboxing the missing value to
            // int throws NullPointerException.
            int objType = hm.get(objId);
            long noOfRowsToBeAdded = 0;
            Object[][] tplValues = {{"OBJECTIDS", objIds[i]}, {"MODTIME", modTime}};

            // Row and QT limits are checked only when resourceCheckReq is set. The QT count below
            // is still incremented for type 6 either way.
            if (objType == 0 && resourceCheckReq) { // check No: of Rows
                noOfRowsToBeAdded = ZDBUserDBDetails.getRowCountForTablesForDeleted(objIds[i], true);
                ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsToBeAdded, true, dbId, req);
            }

            if (objType == 6 && resourceCheckReq) { // check QT
                ZDBPaymentAPI.isNewQTAllowed(zuId, 1, true, req);
            }

            SQLQueryAPI.executeUpdate("ZDBEnableMultipleDBObjects", tplValues, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIds[i]))));
            String mailSchCountQry = SQLQueryAPI.getSQLString("ZDBMailSchCountForObjIdStr", new Object[][]{{"OBJIDSTR", Long.valueOf(Long.parseLong(objIds[i]))}});

            ArrayList<Long> instanceIdList = SQLQueryAPI.getAsList(mailSchCountQry, 1, new RptSQLAdapter(Long.valueOf(Long.parseLong(objIds[i]))));
            ZDBMailScheduleSettings.updateZDBEmailScheduleStatus(instanceIdList, 1);

            if (objType == 6) {
                ZRResource.updateUserQTCount(1, dbId, Long.valueOf(zuId));
            }

            RecoverdIds = RecoverdIds + objIds[i];
        }
        LOGGER.log(Level.SEVERE, "THE RECOVERED VIEWS ARE : " + RecoverdIds);
    }

    public static void restoreResource(Row r, String typeName, ZDBRequest request) throws Exception {
        Object resourceId = r.get("ID");
        DataObject dao = ZDBPersistenceUtil.getPurePersistence().get(r.getTableName(), r);
        r = dao.getRow(r.getTableName());
        // The row is reloaded from persistence using the given key row. A null result means no
        // stored row has that ID.
        if (r == null) {
            throw new ZDBException(OBJECT_NOT_PRESENT, new Object[]{typeName, resourceId}, null);
        } else if ((int) r.get("STATUS") != 1) {
            //If the resource is present, then update the object
            r.set("STATUS", new Integer(1));
            dao.updateRow(r);
            ZDBPersistenceUtil.update(dao);

        }
    }

    /**
     * Sets the status of the database to active.
     * @param dbId
     * @throws Exception
     */
    public static void restoreDB(Long dbId, ZDBRequest request) throws Exception {

        Row r = new Row("ZDBDatabase");
        r.set("ID", dbId);
        restoreResource(r, "Database", request);
    }

    public static void restoreResources(String[] idsList, String[] resourceTypes) throws Exception {

        HashMap tplValues = new HashMap();
        String ids = getIds("DB", idsList, resourceTypes);

        //restore databases from trash
        if (ids.length() > 0) {
            tplValues.put("DATABASES", ids);
            SQLQueryAPI.executeUpdate("ZDBRestoreDBsFromTrash", tplValues, null);  //restore all databases
        }

        //check dependents of tables
        ids = getIds("TABLE", idsList, resourceTypes);
        if (ids.length() > 0) {
            // tplValues is shared across the steps, so the TABLES entry is still present when the
            // column queries run.
            tplValues.put("TABLES", ids);
            checkDependency("ZDBDBForTrashTables", tplValues, "You need to first restore the following databases ", "for ");

            //check for foreign key dependencies of Tables
            checkDependency("ZDBRefTableForTrashTables", tplValues, "You need to first restore the following tables ", "referred by ");

            //restore the tables
            SQLQueryAPI.executeUpdate("ZDBRestoreTablesFromTrash", tplValues, null);
        }

        //check dependencies for columns
        ids = getIds("COLUMN", idsList, resourceTypes);
        if (ids.length() > 0) {
            tplValues.put("COLUMNS", ids);
            checkDependency("ZDBDBForTrashColumns", tplValues, "You need to first restore the following databases ", "for ");

            //check for foreign key dependencies
            checkDependency("ZDBRefColumnsForTrashColumns", tplValues, "You need to first restore the following columns ", "referred by ");

            //restore the columns
            SQLQueryAPI.executeUpdate("ZDBRestoreColumnsFromTrash", tplValues, null);

        }

    }

    private static void checkDependency(String cvName, HashMap tplValues, String errorPrefix, String refString) throws Exception {

        String sql = SQLQueryAPI.getSQLString(cvName, tplValues);
        TableModel model = SQLQueryAPI.getAsTableModel(sql, null, null);
        // Any returned row aborts the restore. Each row adds "col0(refString col1),", e.g.
        // "...databases Sales(for Orders)," with the trailing comma kept.
        if (model.getRowCount() > 0) {
            StringBuilder errorStrBuf = new StringBuilder(errorPrefix);

            for (int i = 0; i < model.getRowCount(); i++) {
                errorStrBuf.append(model.getValueAt(i, 0)).append("(").append(refString).append(model.getValueAt(i, 1)).append("),");
            }

            throw new ZDBException(ALERT_MESSAGE, new Object[]{errorStrBuf.toString()}, null);
        }
    }

    /**
     * Returns a string of ids for a particular type. If the ids are {1,2,4,5,8} and the resourceTypes are {"DB","TABLE","TABLE","COLUMN","DB"},
     * getIds("DB",ids,resourceTypes) returns " 1,8"
     * @param type - Resource type ("DB","TABLE","COLUMN")
     * @param ids - String[] that has all the IDs which may be DB, TABLE or COLUMN IDs
     * @param resourceTypes - Indicates what is the type of each if the IDs
     * @return the comma separated ids of the given type, or an empty string if there are none
     */
    private static String getIds(String type, String[] ids, String[] resourceTypes) {
        if (ids == null) {
            return "";
        }
        // The leading space stays in the result. With no match, deleteCharAt removes that space
        // and "" is returned; otherwise it removes the trailing comma. resourceTypes must be at
        // least as long as ids.
        StringBuilder dbIds = new StringBuilder(" ");
        for (int i = 0; i < ids.length; i++) {
            if (resourceTypes[i].equals(type)) {
                dbIds.append(ids[i]).append(',');
            }
        }
        dbIds.deleteCharAt(dbIds.length() - 1);
        return dbIds.toString();
    }

    public static void restoreTable(Long tableId, ZDBRequest request) throws Exception {
        Row r = new Row("ZDBTable");
        r.set("ID", tableId);
        restoreResource(r, "Table", request);
    }

    public static void deleteView(Long objId, Boolean delViewDep, ZDBRequest req, boolean skipSysTableCheck, Boolean isExceptionToBeThrown, Boolean includeInvDashboards) throws Exception {
        HashMap hm = new HashMap();
        boolean checkViewDep = !delViewDep;
        String objIds = "";
        // An empty objIds adds no extra ids. When checkViewDep is true and dependents exist,
        // moveObjectToTrash returns without trashing anything and sets DEPVIEWSPRESENT.
        moveObjectToTrash(objId, hm, checkViewDep, objIds, req, skipSysTableCheck, includeInvDashboards);
        // If isExceptionToBeThrown is false, the caller only learns of dependents through
        // DEPVIEWSPRESENT and DEPVIEWS in hm.
        if (hm.containsKey("DEPVIEWSPRESENT") && isExceptionToBeThrown) {
            throw new ZDBException(DEPENDENT_VIEW_DELETE_NOTALLOWED, null, null);
        }
    }

    public static void deleteSelectedViews(ZDBRequestHttpImpl req, String objIdsStr, Long dbId, HashMap hm) throws Exception {
        StringTokenizer strTok = new StringTokenizer(objIdsStr, ",");
        // Every id is validated before any is moved, so one rejected id leaves all of them
        // untrashed.
        while (strTok.hasMoreTokens()) {
            Long objId = new Long(strTok.nextToken());
            ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.del_some_select_views"));
            // Snapshot and system-table checks apply only to non-remote databases.
            if (!RemoteDBAPI.isRemoteDB(dbId, req)) {
                ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);

                if (vc.isSnapshotTable()) {
                    throw new ZDBException(SNAPSHOT_TABLE_REMOVAL, new Object[]{ZDBCacheAPI.getConfig(objId, req).getDisplayName()}, null);
                }
                DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, SYSTEM_TABLE_REMOVAL);
            }
        }
        moveSelectedViewsToTrash(objIdsStr, hm, req);
    }

    public static void moveObjectToTrash(Long objId, HashMap hm, boolean checkViewDep, String objIds, ZDBRequest req, boolean skipSysTableCheck, Boolean includeInvDashboards) throws Exception {

        Set<Long> objIdSet = new HashSet<>();
        objIdSet.add(objId);
        ArrayList<String> list = new ArrayList<>();
        long dbId = getDBIdForView(objId, req);
        RptSQLAdapter adapter = new RptSQLAdapter(Long.valueOf(dbId));

        hm.put("REFTABLES", "");

        String objIdStr = objId.toString();
        if (checkViewDep) {
            List<Object> resultList = ZDBTrashUtil.getTablesChildDependents(Arrays.asList(objId), "ACTIVE", includeInvDashboards, adapter, true, req);
            objIdSet.addAll((Set<Long>) resultList.get(0));

            // The set starts with objId, so a size above one means at least one active dependent.
            // DEPVIEWS then lists the object itself together with its dependents.
            if (objIdSet.size() > 1) {
                hm.put("DEPVIEWS", StringUtils.join(objIdSet.toArray(), ","));
                hm.put("DEPVIEWSPRESENT", "true");
                return;
            }

        } else {
            StringTokenizer st = new StringTokenizer(objIds, ",");
            while (st.hasMoreElements()) {
                String temp = st.nextToken();
                Long tmpObjId = Long.parseLong(temp);
                // Extra ids are merged without duplicates, and objIdStr keeps their first-seen
                // order after objId.
                if (!objIdSet.contains(tmpObjId)) {
                    objIdSet.add(tmpObjId);
                    objIdStr += "," + temp;
                }
            }
        }

        // Remote table details are removed before the object queries move the object to trash.
        deleteRemoteTableDetails(dbId, objId.longValue(), req);
        hm.put("DEPVIEWS", (list.size() > 0) ? ZDBGeneralUtil.getListAsCSV(list) : "");
        hm.put("OBJIDS", StringUtils.join(objIdSet.toArray(), ","));
        moveObjectQueries(objIdStr, req, false, skipSysTableCheck, includeInvDashboards);
    }

    public static void deleteRemoteTableDetails(long dbId, long objId, ZDBRequest req) {

        try {
            if (ZDBUtil.IS_ONPREMISE_BUILD && RemoteDBAPI.isRemoteDB(dbId, req) && ZDBCopyReportUtil.isTable(req, objId)) {
                ZDBPersistenceUtil.getPurePersistence(Long.valueOf(objId)).delete(new Criteria(new Column("TableDetails", "TABLE_NAME"), ZDBMetaDataUtil.getTableNameForObjectId(Long.valueOf(objId)), 0));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while deleting remote table " + e.getMessage());
        }
    }

    public static void moveFolderAndViewsToTrash(Long folderId, Long dbId, HashMap hm, ZDBRequest req) throws Exception {
        ArrayList<Long> foldersList = ZDBNavigation.getAllSubFoldersOfParent(dbId, folderId, req);
        ArrayList<Long> tablesList = new ArrayList<Long>();
        ArrayList<Long> objectsList = new ArrayList<Long>();
        // The parent folder is added after its subfolders, so its own tables and views are
        // collected too.
        foldersList.add(folderId);
        Iterator<Long> it = foldersList.iterator();
        while (it.hasNext()) {
            Long folder = it.next();
            getTablesAndObjectsList(folder, tablesList, objectsList, hm, req);
        }
        moveFolderViewsToTrash(foldersList, tablesList, objectsList, hm, req);
    }

    public static void getTablesAndObjectsList(Long folderId, ArrayList<Long> tablesList, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTablesInFolder", new Object[][]{{"FOLDERID", folderId}});
        ArrayList<Long> tables = SQLQueryAPI.getAsList(sql, 1, null);
        sql = SQLQueryAPI.getSQLString("ZDBGetFolderViews", new Object[][]{{"FOLDERID", folderId}});
        ArrayList<Long> objects = SQLQueryAPI.getAsList(sql, 1, null);

        tablesList.addAll(tables);
        objectsList.addAll(objects);
    }

    public static void moveFolderViewsToTrash(ArrayList<Long> foldersList, ArrayList<Long> tablesList, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req) throws Exception {
        HashMap<Long, Set<Long>> tableDependentViews = new HashMap<Long, Set<Long>>();
        if (!tablesList.isEmpty()) {
            // Dependent deletion is off unless the request sets DELETE_DEPVIEWS.
            boolean delDependtViewsIfPresent = req.getBooleanParam("DELETE_DEPVIEWS", false);
            boolean anyDepViewsPre = getTableDependentViews(tablesList, tableDependentViews, hm, req);
            // Nothing is trashed in this case. TABLECHILDVIEWS maps each table id to its dependent
            // view ids as strings, e.g. {"12":["31","32"]}, and tables with no dependents are left
            // out.
            if (anyDepViewsPre && !delDependtViewsIfPresent) {
                Set<Long> tables = new HashSet<Long>();
                HashMap<Long, Set<String>> tableChildDepViews = new HashMap<Long, Set<String>>();
                tables.addAll(tableDependentViews.keySet());
                if (tables.size() > 0) {
                    Iterator<Long> it = tables.iterator();
                    while (it.hasNext()) {
                        Long tableId = it.next();
                        Set<Long> childViews = tableDependentViews.get(tableId);
                        if (childViews.size() > 0) {
                            Set<String> childViewString = childViews.stream().map(s -> s.toString()).collect(Collectors.toSet());
                            tableChildDepViews.put(tableId, childViewString);
                        }
                    }
                }
                JSONObject tableChildViews = new JSONObject(tableChildDepViews);
                hm.put("TABLECHILDVIEWS", tableChildViews);
                return;
            }
        }
        trashViewsInFolder(foldersList, tableDependentViews, objectsList, hm, req, true);
    }

    public static boolean getTableDependentViews(ArrayList<Long> tablesList, HashMap<Long, Set<Long>> tableDependentViews, HashMap hm, ZDBRequest req) throws Exception {
        boolean anyDepViewsPre = false;
        // A copy of the list is passed to the system table check. It runs before any dependents
        // are looked up.
        checkIfSystemTable(new ArrayList<Long>(tablesList), req);
        Iterator<Long> it = tablesList.iterator();
        while (it.hasNext()) {
            Long tableId = it.next();
            long dbId = getDBIdForView(tableId, req);
            List<Object> resultList = ZDBTrashUtil.getObjIdsChildDependents(Arrays.asList(tableId), dbId, "ACTIVE", false, req);
            Set<Long> childViews = (Set<Long>) resultList.get(0);
            if (!anyDepViewsPre && !childViews.isEmpty()) {
                anyDepViewsPre = true;
            }

            // Every table gets an entry, even when it has no dependents, so keySet covers all the
            // tables.
            tableDependentViews.put(tableId, childViews);
        }
        return anyDepViewsPre;
    }

    public static void trashViewsInFolder(ArrayList<Long> foldersList, HashMap<Long, Set<Long>> tableDependentViews, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req, boolean isFolderDelete) throws Exception {
        Set<Long> objIdSet = new HashSet<Long>();
        if (!tableDependentViews.isEmpty()) {
            Set<Long> tableObjIdSet = new HashSet<Long>();
            tableObjIdSet.addAll(tableDependentViews.keySet());

            if (tableObjIdSet.size() > 0) {
                Iterator<Long> it = tableObjIdSet.iterator();
                while (it.hasNext()) {
                    Long tableId = it.next();
                    objIdSet.add(tableId);
                    Set<Long> childViews = tableDependentViews.get(tableId);
                    objIdSet.addAll(childViews);
                }
            }
        }

        // objIdSet (tables, their dependents and folder views) only feeds OBJSTODEL. Only
        // objectsList is passed to moveObjectQueries.
        objIdSet.addAll(objectsList);

        // Check whether user has modify permission for all the objects
        for (Long obj : objectsList) {
            ZDBSecurityAPI.validateModifyPermission(obj, req, " for deleting this folder and its views");
        }

        if (objectsList.size() > 0) {
            moveObjectQueries(StringUtils.join(objectsList.toArray(), ","), req, isFolderDelete);
        }

        if (isFolderDelete) {
            Long zuId = req.getZUID();

            // the folder id must be present in the request
            req.getRequiredLongParam("FOLDERID");
            Long dbId = req.getRequiredLongParam("DBID");

            // All folder rows share one timestamp. Status 0 is written for each folder.
            Long curTime = System.currentTimeMillis();
            Object folderList[][] = new Object[foldersList.size()][5];

            // Format of array is folderid,folderstatus,updatedby,modtime,dbid
            for (int i = 0; i < foldersList.size(); i++) {
                folderList[i][0] = foldersList.get(i);
                folderList[i][1] = 0;
                folderList[i][2] = zuId;
                folderList[i][3] = curTime;
                folderList[i][4] = dbId;
            }

            SQLQueryAPI.executeUpdate("ZAUpdateFoldersStatus", new Object[][]{{"FOLDERINFO", folderList}}, null, true);
        }

        hm.put("FOLSTODEL", StringUtils.join(foldersList.toArray(), ","));
        hm.put("OBJSTODEL", StringUtils.join(objIdSet.toArray(), ","));
    }

    public static void moveSelectedViewsToTrash(String objIds, HashMap hm, ZDBRequest req) throws Exception {
        StringTokenizer objToks = new StringTokenizer(objIds, ",");
        HashMap tableMap = new HashMap();
        ArrayList<Long> objectsList = new ArrayList<>();
        while (objToks.hasMoreTokens()) {

            Long objId = Long.parseLong((String) objToks.nextToken());

            Object viewDet[] = ZDBCacheAPI.getConfig(objId, req).viewDet;
            int viewType = ((Integer) viewDet[8]).intValue();
            // Only view types 0 and 6 are put into tableMap, keyed by object id with viewDet[1] as
            // the value. Every id goes into objectsList regardless of type.
            if (viewType == 0 || viewType == 6) {
                Object viewInfo[] = new Object[]{objId, viewDet[1]};
                tableMap.put(viewInfo[0], viewInfo[1]);
            }

            objectsList.add(objId);
        }
        trashObjectsAndFolder(tableMap, objectsList, hm, req, false);
    }
}
