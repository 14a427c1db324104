/*
 * Keeps per-user, per-database and per-table usage counters (row counts, databases, shared users,
 * reports, query tables, scheduled mails, alerts and snapshots) in resource tables, and reads them
 * back for callers. Writes go through _updateResourceDetails, which runs a rendered SQL template
 * with the EXISTING_OR_CREATE_TXN option, in a namespace chosen either by the user's service-org
 * id or by a database, object or table id. Targeted updaters lay the caller's values over the
 * defaults from ZRResourceConstants, while the refresh methods first recount usage from the source
 * data. The bulk refresh in updateUserResourcesInfo counts each table returned for a user with a
 * pause between queries, can be stopped through a shared flag, and commits all its writes in one
 * new transaction. Shared static counters track how many user refreshes succeeded or failed.
 */
package com.adventnet.zoho.db.resource;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers; the resource default maps and ZERO are used unqualified, so they come
 * from the implemented ZRResourceConstants interface.
 */
public class ZRResource implements ZRResourceConstants {
    private static final Logger LOGGER = Logger.getLogger(ZRResource.class.getName());

    /**
     * Clones the default map and puts each {name, value} pair over it, so names the caller leaves
     * out keep their default and, for a name given twice, the later pair wins. E.g. defaults {A:x,
     * B:y} with {{"A", 4}} give {A:4, B:y}. Working on the clone keeps the shared default map
     * unchanged.
     */
    private static Map<String, Object> getResourcesAsMap(Object[][] resources, HashMap<String, Object> defaultResource) {
        Map<String, Object> map = (Map<String, Object>) defaultResource.clone();
        for (int i = 0; i < resources.length; i++) {
            Object[] resource = resources[i];
            Object resVal = resource[1];
            map.put((String) resource[0], resVal);
        }
        return map;
    }

    /**
     * Writes user, database and table counters as three separate update calls in that order, each
     * through _updateResourceDetails with EXISTING_OR_CREATE_TXN.
     */
    public static void updateAllResourcesDetails(Long rowCount, int qt, int db, int user, Long zuId, int mailSchCnt, int rep, Long dbId, Long tableId, ZDBRequest req) throws Exception {

        // A matching request returns before any of the three writes.
        if (ZDBPaymentCache.isReqFromIntegService(dbId, req)) {//Skip requests from an integration service
            return;
        }

        updateUserResource(new Object[][]{{"NO_OF_DB", db}, {"NO_OF_USERS", user}}, zuId);
        updateDBResource(new Object[][]{{"NO_OF_REPORTS", rep}, {"NO_OF_QT", qt}, {"NO_OF_SCH_MAILS", mailSchCnt}}, dbId);
        updateTableResource(new Object[][]{{"ROWCOUNT", rowCount}}, dbId, tableId, req);
    }

    /** The usage record is read by user (on-premise: the installation's), so the request, flag and org id add nothing. */
    public static Object[] getUserResourcesInfo(Long zuId, ZDBRequest req, boolean flag, Long zsoId) throws Exception {
        return getUserResourcesInfo(zuId);
    }

    /**
     * On non-on-premise builds, reads the user's usage record in the org namespace and returns it
     * with the user's total row count prepended at index 0, so callers see the query's columns
     * shifted by one; e.g. a query row [3, 5, 2] yields [rowCount, 3, 5, 2]. On-premise builds
     * return the general util's values as they are, with no prepended count and no conversion.
     */
    public static Object[] getUserResourcesInfo(Long zuId) throws Exception {
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            return APIFactoryProvider.getZRGeneralUtil().getZROPResourcesInfo();
        }
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userDetailsQry = "";
        Object[] userDetailsObj = null;
        if (!ZDBGeneralUtil.isPGBuild()) {
            userDetailsQry = SQLQueryAPI.getSQLString("ZRGetUserResource", new Object[][]{{"USER_ZUID", zuId}});
            userDetailsObj = SQLQueryAPI.getFirstResultAsArray(userDetailsQry, new RptSQLAdapter(zsoId.toString()));
        } else {                                                        /* PGSQL: the second and third values come from a separate query */
            userDetailsQry = SQLQueryAPI.getSQLString("ZRGetUserResource_pgsql", new Object[][]{{"USER_ZUID", zuId}});
            userDetailsObj = SQLQueryAPI.getFirstResultAsArray(userDetailsQry, new RptSQLAdapter(zsoId.toString()));
            String userDetailsSplitQry = SQLQueryAPI.getSQLString("ZRGetUserResource_split_pgsql", new Object[][]{{"USER_ZUID", zuId}});
            Object[] temp = SQLQueryAPI.getFirstResultAsArray(userDetailsSplitQry, new RptSQLAdapter(zsoId.toString()));
            // If the split query returns no row, positions 1 and 2 keep the values from the main
            // query.
            if (temp != null) {
                userDetailsObj[1] = temp[0];
                userDetailsObj[2] = temp[1];
            }
        }
        // The array is one longer than the query row; the copy shifts every column right by one to
        // make room for the row count at index 0.
        Object[] resourceArray = new Object[userDetailsObj.length + 1];
        Long rowCount = getRowCountOfUser(zuId);
        System.arraycopy(userDetailsObj, 0, resourceArray, 1, userDetailsObj.length);
        resourceArray[0] = rowCount;
        // Converts only BigDecimal entries, so the Long row count at index 0 and values of other
        // types stay as they are.
        _changeBigDecToIntArr(resourceArray);
        return resourceArray;
    }

    /**
     * Replaces each BigDecimal in place with its intValue(), which drops any fraction (7.9 becomes
     * 7) and keeps only the low 32 bits of values outside the int range.
     */
    private static void _changeBigDecToIntArr(Object[] objArr) {
        for (int i = 0; i < objArr.length; i++) {
            Object res = objArr[i];
            if (res instanceof BigDecimal) {
                objArr[i] = ((BigDecimal) res).intValue();
            }
        }
    }

    /**
     * Widens entries in place to Long: BigDecimal through longValue() with any fraction dropped,
     * Integer directly; other types, null included, are left untouched.
     */
    private static void _changeBigDecToLong(Object[] objArr) {
        for (int i = 0; i < objArr.length; i++) {
            Object res = objArr[i];
            if (res instanceof BigDecimal) {
                objArr[i] = ((BigDecimal) res).longValue();
            } else if (res instanceof Integer) {
                objArr[i] = ((Integer) res).longValue();
            }
        }
    }


    /**
     * Runs an already rendered update statement through an adapter bound to the given namespace
     * and returns the count from executeUpdate. The namespace is an org id string for user-level
     * and bulk writes and a database id for per-database and per-table writes.
     */
    private static int _updateResourceDetails(String qry, Object namespace) throws Exception {
        return SQLQueryAPI.executeUpdate(qry, new RptSQLAdapter(namespace).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
    }

    //User_Resources
    public static int updateUserResource(Object[][] resourceArr, Long zuId) throws Exception {
        // Builds the full user resource row from the USER_RESOURCE defaults plus the given pairs,
        // adds the user id as USER_ZUID and runs ZRUpdateUserResources in the user's org
        // namespace, returning the update count.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        Map<String, Object> map = getResourcesAsMap(resourceArr, USER_RESOURCE);
        if (map == null) {
            return 0;
        }
        map.put("USER_ZUID", zuId);
        String qry = SQLQueryAPI.getSQLString("ZRUpdateUserResources", map, true);
        return _updateResourceDetails(qry, zsoId.toString());
    }

    /**
     * A dbCount of 0 returns before any query is built; any other value, negative included, is
     * passed on as NO_OF_DB.
     */
    public static void updateUserDBCount(int dbCount, Long zuid) throws Exception {
        if (dbCount == 0) {
            return;
        }
        updateUserResource(new Object[][]{{"NO_OF_DB", dbCount}}, zuid);
    }

    /**
     * Unlike updateUserDBCount there is no zero check, so a count of 0 is written.
     */
    public static void updateSharedUserCount(int userCount, Long zuid) throws Exception {
        updateUserResource(new Object[][]{{"NO_OF_USERS", userCount}}, zuid);
    }

    /**
     * Returns the first value of ZRGetDBCount for the user, read in the org namespace; the cast
     * expects that value to be a non-null Integer.
     */
    public static int getDBListForAnUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetDBCount", new Object[][]{{"USER_ZUID", zuId}}, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Same shape as the database count: first value of ZRGetSharedUserCount in the org namespace,
     * cast to Integer.
     */
    public static int getSharedUsersCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetSharedUserCount", new Object[][]{{"USER_ZUID", zuId}}, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * The row-count query yields a BigDecimal, narrowed here to long; SERVICE_ARRAY is passed as
     * the CREATEDSERVICE parameter.
     */
    public static Long getRowCountOfUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        return ((BigDecimal) SQLQueryAPI.getFirstValue("ZRUserRowCount", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(zsoId.toString()))).longValue();
    }


    //Database_Resources
    public static int updateDBResource(Object[][] resourceArr, Long dbId) throws Exception {
        // Same overlay as the user update but on DB_RESOURCE defaults, keyed by DBID, and run in
        // the database's own namespace rather than the org's.
        Map<String, Object> map = getResourcesAsMap(resourceArr, DB_RESOURCE);
        if (map == null) {
            return 0;
        }
        map.put("DBID", dbId);
        String qry = SQLQueryAPI.getSQLString("ZRUpdateDBResources", map, true);
        return _updateResourceDetails(qry, dbId);
    }

    /**
     * Recounts reports, query tables, scheduled mails, alerts and snapshots for one database and
     * writes them through ZRInsertDBResources. The returned array is ordered {dbId, qt, schMail,
     * reports, alerts, snapshots}, which differs from both the counting order and the parameter
     * order, so callers must index by that layout.
     */
    public static Long[] refreshDBResource(Long dbId, Long zuId) throws Exception {
        Long rptCnt = _getDatabaseReportCount(dbId);
        Long qtCnt = _getDatabaseQTCount(dbId);
        Long schCnt = _getDatabaseSchMailCount(dbId);
        Long alertSchCount = _getDatabaseAlertSchCount(dbId);
        Long snapshotSchCount = _getDatabaseSnapshotSchCount(dbId);
        String qry = SQLQueryAPI.getSQLString("ZRInsertDBResources",
                new Object[][]{{"NO_OF_QT", qtCnt}, {"NO_OF_REPORTS", rptCnt}, {"NO_OF_SCH_MAILS", schCnt}, {"NO_OF_SCH_ALERTS", alertSchCount}, {"NO_OF_SCH_SNAPSHOTS", snapshotSchCount}, {"DBID", dbId}}, true);
        _updateResourceDetails(qry, dbId);
        return new Long[]{dbId, qtCnt, schCnt, rptCnt, alertSchCount, snapshotSchCount};
    }

    /**
     * Only dbId selects the row that receives NO_OF_REPORTS.
     */
    public static void updateUserReportsCount(int rptCount, Long dbId, Long zuId) throws Exception {
        updateDBResource(new Object[][]{{"NO_OF_REPORTS", rptCount}}, dbId);
    }

    public static void updateUserQTCount(int qtCount, Long dbId, Long zuId) throws Exception {
        updateDBResource(new Object[][]{{"NO_OF_QT", qtCount}}, dbId);
    }

    /**
     * Reads query-table counts for all of the user's databases in one grouped query, then writes
     * them all in one ZRUpdateQTCount statement; an empty result writes nothing.
     */
    public static void updateUserQTCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String getQtCntQry = SQLQueryAPI.getSQLString("ZRGetQTCountGrpByDBID", new Object[][]{{"USER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        List<Object[]> qtsCnt = SQLQueryAPI.getAsListOfArray(getQtCntQry, new RptSQLAdapter(zsoId.toString()));
        int len = qtsCnt.size();
        if (len == 0) {
            return;
        }
        // Each slot is replaced by a two-element pair taken from the first two result columns, the
        // row shape the VALUES parameter receives.
        final Object[][] qtCntArr = new Object[len][3];
        for (int i = 0; i < len; i++) {
            Object[] objCntArr = qtsCnt.get(i);
            qtCntArr[i] = new Object[]{objCntArr[0], objCntArr[1]};
        }

        // The double-brace HashMap is an anonymous subclass whose initializer stores the rows
        // under VALUES for the template.
        String sql = SQLQueryAPI.getSQLString("ZRUpdateQTCount", new HashMap<String, Object[][]>() {{
            put("VALUES", qtCntArr);
        }}, true);
        _updateResourceDetails(sql, zsoId.toString());
    }

    public static void updateSchMailCount(int schCnt, Long dbId, Long zuid) throws Exception {
        updateDBResource(new Object[][]{{"NO_OF_SCH_MAILS", schCnt}}, dbId);
    }

    /**
     * Same pattern as the per-user query-table refresh, for scheduled mails: one grouped read by
     * owner, then one bulk write, skipped when the read is empty.
     */
    public static void updateSchMailCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String getSchCnt = SQLQueryAPI.getSQLString("ZRMailSchCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        List<Object[]> schCnt = SQLQueryAPI.getAsListOfArray(getSchCnt, new RptSQLAdapter(zsoId.toString()));
        int len = schCnt.size();
        if (schCnt.isEmpty()) {
            return;
        }
        final Object[][] schCntArr = new Object[len][2];
        for (int i = 0; i < len; i++) {
            Object[] objCntArr = schCnt.get(i);
            schCntArr[i] = new Object[]{objCntArr[0], objCntArr[1]};
        }
        String sql = SQLQueryAPI.getSQLString("ZRUpdateSchMailCount", new HashMap<String, Object[][]>() {{
            put("VALUES", schCntArr);
        }}, true);
        _updateResourceDetails(sql, zsoId.toString());
    }

    /**
     * Same grouped-read then bulk-write pattern for alert schedules, with its own count and update
     * templates.
     */
    public static void updateAlertSchCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String getSchCnt = SQLQueryAPI.getSQLString("ZRAlertSchCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        List<Object[]> schCnt = SQLQueryAPI.getAsListOfArray(getSchCnt, new RptSQLAdapter(zsoId.toString()));
        int len = schCnt.size();
        if (schCnt.isEmpty()) {
            return;
        }
        final Object[][] schCntArr = new Object[len][2];
        for (int i = 0; i < len; i++) {
            Object[] objCntArr = schCnt.get(i);
            schCntArr[i] = new Object[]{objCntArr[0], objCntArr[1]};
        }
        String sql = SQLQueryAPI.getSQLString("ZRUpdateAlertSchCount", new HashMap<String, Object[][]>() {{
            put("VALUES", schCntArr);
        }}, true);
        _updateResourceDetails(sql, zsoId.toString());
    }

    /**
     * Same grouped-read then bulk-write pattern for snapshot schedules.
     */
    public static void updateSnapshotSchCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String getSchCnt = SQLQueryAPI.getSQLString("ZRSnapshotSchCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        List<Object[]> schCnt = SQLQueryAPI.getAsListOfArray(getSchCnt, new RptSQLAdapter(zsoId.toString()));
        int len = schCnt.size();
        if (schCnt.isEmpty()) {
            return;
        }
        final Object[][] schCntArr = new Object[len][2];
        for (int i = 0; i < len; i++) {
            Object[] objCntArr = schCnt.get(i);
            schCntArr[i] = new Object[]{objCntArr[0], objCntArr[1]};
        }
        String sql = SQLQueryAPI.getSQLString("ZRUpdateSnapshotSchCount", new HashMap<String, Object[][]>() {{
            put("VALUES", schCntArr);
        }}, true);
        _updateResourceDetails(sql, zsoId.toString());
    }

    /**
     * The DB id doubles as the adapter namespace, and the cast expects the count as a non-null
     * Integer.
     */
    public static int getReportCountForDB(Long dbId) throws Exception {
        return (Integer) SQLQueryAPI.getFirstValue("ZRDBReportsCount", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(dbId));
    }

    public static int getReportCountForDB(Long dbId, String selectedObjIds) throws Exception {
        // A null selection falls back to the count over the whole DB; an empty one holds none. The
        // selected-count query yields a Long, which is narrowed to int.
        if (selectedObjIds != null) {
            return selectedObjIds.isEmpty() ? 0 : ((Long) SQLQueryAPI.getFirstValue("ZRSelectedReportsCount", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}, {"SELECTEDOBJIDS", selectedObjIds}}, new RptSQLAdapter(dbId))).intValue();
        }
        return getReportCountForDB(dbId);
    }

    /**
     * Total rows over the database's tables, read as BigDecimal and narrowed to long.
     */
    public static Long getRowCountOfDB(Long dbId) throws Exception {
        return ((BigDecimal) SQLQueryAPI.getFirstValue("ZRDBRowCount", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(dbId))).longValue();
    }

    /**
     * Unlike the report count, no CREATEDSERVICE filter is passed here.
     */
    public static int getQTCountForDB(Long dbId) throws Exception {
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetDBQTCount", new Object[][]{{"DBID", dbId}}, new RptSQLAdapter(dbId));
    }

    public static int getQTCountForDB(Long dbId, String selectedObjIds) throws Exception {
        // A null selection falls back to the count over the whole DB; an empty one holds none. The
        // selected-count query yields a Long, which is narrowed to int.
        if (selectedObjIds != null) {
            return selectedObjIds.isEmpty() ? 0 : ((Long) SQLQueryAPI.getFirstValue("ZRGetSelectedQTCount", new Object[][]{{"DBID", dbId}, {"SELECTEDOBJIDS", selectedObjIds}}, new RptSQLAdapter(dbId))).intValue();
        }
        return getQTCountForDB(dbId);
    }

    /**
     * Scheduled-mail count for one database, cast to Integer.
     */
    public static int getMailSchCountForDB(Long dbId) throws Exception {
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetDBSchMailCount", new Object[][]{{"DBID", dbId}}, new RptSQLAdapter(dbId));
    }


    //Table_Resources
    public static int updateTableResource(Object[][] resourceArr, Long dbId, Long tableId, ZDBRequest req) throws Exception {
        // Delegates with child-table propagation turned off.
        return updateTableResource(resourceArr, dbId, tableId, req, false);
    }

    /**
     * Alert-schedule count for one database, read in its namespace and cast to Integer.
     */
    public static int getAlertSchCountForDB(Long dbId) throws Exception {
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetDBAlertSchCount", new Object[][]{{"DBID", dbId}}, new RptSQLAdapter(dbId));
    }

    /**
     * Snapshot-schedule count for one database, read in its namespace and cast to Integer.
     */
    public static int getSnapshotSchCountForDB(Long dbId) throws Exception {
        return (Integer) SQLQueryAPI.getFirstValue("ZRGetDBSnapshotSchCount", new Object[][]{{"DBID", dbId}}, new RptSQLAdapter(dbId));
    }

    /**
     * Returns 0 and writes nothing when tableId is null. Otherwise overlays TABLE_RESOURCE
     * defaults, writes the row in the database namespace and, only when isNeedToUpdChildTbls is
     * set, afterwards adds ZRRefreshTablesList rows for the table's descendants; the returned
     * count covers only the table's own update.
     */
    public static int updateTableResource(Object[][] resourceArr, Long dbId, Long tableId, ZDBRequest req, boolean isNeedToUpdChildTbls) throws Exception {
        Map<String, Object> map = getResourcesAsMap(resourceArr, TABLE_RESOURCE);
        if (map == null || tableId == null) {
            return 0;
        }
        map.put("DBID", dbId);
        map.put("TABLEID", tableId);
        String qry = SQLQueryAPI.getSQLString("ZRUpdateTableResource", map, true);
        int updCnt = _updateResourceDetails(qry, dbId);
        if (isNeedToUpdChildTbls) {
            updateChildTableRowCount(tableId, dbId, req);
        }
        return updCnt;
    }

    public static void updateTableRowCount(Long rowCount, Long dbId, Long tableId, ZDBRequest req) throws Exception {
        updateTableRowCount(rowCount, dbId, tableId, req, false);
    }

    /**
     * Applies the same integration-service skip as updateAllResourcesDetails before writing
     * ROWCOUNT for one table.
     */
    public static void updateTableRowCount(Long rowCount, Long dbId, Long tableId, ZDBRequest req, boolean isUpdChildTbls) throws Exception {
        if (ZDBPaymentCache.isReqFromIntegService(dbId, req)) { //Skip requests from an integration service
            return;
        }
        updateTableResource(new Object[][]{{"ROWCOUNT", rowCount}}, dbId, tableId, req, isUpdChildTbls);
    }

    /**
     * Bulk form: each two-element entry is prefixed with dbId and all rows go out in one
     * ZRUpdateTableResources statement in the database namespace. E.g. dbId 7 with {{11, 300},
     * {12, 0}} gives rows {7, 11, 300} and {7, 12, 0}.
     */
    public static void updateTableRowCount(Object[][] objsCnt, Long dbId, ZDBRequest req) throws Exception {
        if (ZDBPaymentCache.isReqFromIntegService(dbId, req)) { //Skip requests from an integration service
            return;
        }
        int len = objsCnt.length;
        List<Object[]> tblRscArr = new ArrayList();
        for (int i = 0; i < len; i++) {
            Object[] objCntArr = objsCnt[i];
            tblRscArr.add(new Object[]{dbId, objCntArr[0], objCntArr[1]});
        }
        String sql = SQLQueryAPI.getSQLString("ZRUpdateTableResources", new Object[][]{{"VALUES", tblRscArr}}, true);
        _updateResourceDetails(sql, dbId);
    }

    /**
     * Walks the relationship graph below parTableId, then adds one ZRRefreshTablesList row per
     * descendant in a single DataObject written through the share-info namespace persistence. Only
     * the map keys are used, so a table reached through several parents still gets one row; with
     * no descendants an empty DataObject is passed to add.
     */
    public static void updateChildTableRowCount(Long parTableId, Long dbId, ZDBRequest req) throws Exception {
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        Map<Long, Long> childTableIds = new HashMap();
        getChildTableIds(childTableIds, parTableId, graphModel, req);        //Collect child tables, mapped to their parent table
        Persistence pers = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
        DataObject data = pers.constructDataObject();
        for (Map.Entry<Long, Long> entry : childTableIds.entrySet()) {
            Long tableId = entry.getKey();
            Row row = _createRow(tableId);
            data.addRow(row);
        }
        pers.add(data);
    }

    /**
     * Depth-first search: the cached graph model is checked first and the database is queried for
     * direct children only when the model reports some, so leaf tables cost no query. Each
     * accepted child is mapped to the parent it was reached through and searched in turn.
     */
    private static void getChildTableIds(Map<Long, Long> childVsParentMap, Long parTableId, ZRGraphModel graphModel, ZDBRequest req) throws Exception {
        if (ZRGraphUtil.getChildTablesId(graphModel, parTableId).isEmpty()) {
            return;
        }
        String qry = SQLQueryAPI.getSQLString("ZRGetChildTables", new Object[][]{{"PARENT_TABLE_ID", parTableId}});
        List<Long> childTableIds = SQLQueryAPI.getAsList(qry, 1, new RptSQLAdapter(parTableId));
        for (int i = 0; i < childTableIds.size(); i++) {
            Long tId = childTableIds.get(i);
            ArrayList<Long> parentIds = new ArrayList();
            parentIds.add(parTableId);
            // Builds the chain from parTableId up through recorded parents; a child already on
            // that chain would close a loop, so it is skipped instead of recursed into. E.g. with
            // B recorded under A, B's child A meets chain [B, A] and is skipped.
            getParentIds(parTableId, parentIds, childVsParentMap);
            if (!parentIds.contains(tId)) {                                 //Remove self joins
                // A child reached again through another parent is remapped to the newer parent and
                // its subtree is searched again.
                childVsParentMap.put(tId, parTableId);
                getChildTableIds(childVsParentMap, tId, graphModel, req);
            }
        }
    }

    /**
     * Appends each ancestor by following the child-to-parent map upward, stopping at the first
     * table with no recorded parent.
     */
    private static void getParentIds(Long childId, ArrayList<Long> parentIds, Map<Long, Long> childVsParentMap) {
        Long parentId = childVsParentMap.get(childId);
        if (parentId != null) {
            parentIds.add(parentId);
            getParentIds(parentId, parentIds, childVsParentMap);
        }

    }

    /**
     * Returns ZERO when the graph shows no child tables for the table behind parentObjId, whose id
     * is element 1 of getTabDetByObjId. Otherwise sums rows over the related tables minus the
     * view's own table; if the own table is the only related one, the result stays ZERO.
     */
    public static long getRowCountForChildTables(Long parentObjId, ZDBRequest req) throws Exception {
        Long rowCount = ZERO;
        ViewConfig viewConf = ZDBCacheAPI.getConfig(parentObjId, req);
        ZRGraphModel graphModel = viewConf.getGraphModel(req);
        if (ZRGraphUtil.getChildTablesId(graphModel, (Long) graphModel.getTabDetByObjId(parentObjId)[1]).isEmpty()) {
            return rowCount;
        }

        Set<Long> relatedTableIds = AnalysisConfigUtil.getRelatedTableIdsSet(parentObjId, graphModel);
        relatedTableIds.remove(viewConf.getTableId());
        if (!relatedTableIds.isEmpty()) {
            Object[] tableIdsArray = relatedTableIds.toArray();
            rowCount = ((BigDecimal) SQLQueryAPI.getFirstValue("ZRChildTablesRowCount", new Object[][]{{"TABLEIDS", tableIdsArray}}, new RptSQLAdapter(parentObjId))).longValue();
        }
        return rowCount;
    }

    //Rows Count by Db Names As Map
    public static HashMap<String, BigDecimal> getRowCountByDBName(List<Long> dblist, Long zuId) throws Exception {
        // An empty list returns an empty map before any query. Otherwise the map is filled with
        // result column 1 as key and column 2 as value, read in the org namespace.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        HashMap<String, BigDecimal> dbRowCntMap = new HashMap();
        if (dblist.isEmpty()) {
            return dbRowCntMap;
        }
        String qry = SQLQueryAPI.getSQLString("ZRGetRowCountByDBNameAsMap", new Object[][]{{"OWNER_ZUID", zuId}, {"DBLIST", dblist}});
        SQLQueryAPI.getAsHashmap(qry, dbRowCntMap, 1, 2, false, new RptSQLAdapter(zsoId.toString()));
        return dbRowCntMap;
    }

    /**
     * Builds one ZRRefreshTablesList row: ID gets a value generated through the transaction-scoped
     * persistence for the share-info namespace, column 1 receives that value and column 2 the id
     * passed in, which updateChildTableRowCount supplies as a table id.
     */
    private static Row _createRow(Long origTableName) throws Exception {
        Row refreshTblRow = new Row("ZRRefreshTablesList");
        UniqueValueHolder uvh = (UniqueValueHolder) refreshTblRow.get("ID");
        ZDBPersistenceUtil.getZDBPersistenceTxnReq(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID).generateValue("ZRRefreshTablesList", uvh);
        refreshTblRow.set(1, uvh.getValue());
        refreshTblRow.set(2, origTableName);
        return refreshTblRow;
    }


    //For User Table RowCount
    public static Long getTableRowCount(Long dbId, Long tableId) throws Exception {
        // Row count of one table from stored metadata, cast to Long; distinct from the private
        // String overload, which queries by physical table name.
        return (Long) SQLQueryAPI.getFirstValue("ZRGetUserTableRowCount", new Object[][]{{"TABLEID", tableId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(dbId));
    }

    public static Long getTableRowCountbyObjId(Long objId) throws Exception {
        return (Long) SQLQueryAPI.getFirstValue("ZRGetUserTableRowCountByObjId", new Object[][]{{"OBJID", objId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(objId));
    }

    /**
     * Start time of the most recent updateUserResourcesInfo call, used for the elapsed time in its
     * report line.
     */
    private static volatile long startedTime = 0;
    /**
     * Running tallies across calls in this JVM: currentUserCount counts refreshes that ended in
     * Success, failedUserCount those that ended in Failure.
     */
    private static volatile long currentUserCount = 0;
    private static volatile long failedUserCount = 0;
    /**
     * Setting this true makes the next per-table step of a running refresh throw, aborting that
     * user's refresh before its write transaction opens.
     */
    public static volatile boolean stopRefreshResource = false;
    /**
     * Pause in milliseconds after each table's row-count query during a refresh; at the default
     * 500, 40 tables add at least 20 seconds.
     */
    public static volatile long queryWaitTime = 500;

    /**
     * Refreshes one user's resources and returns a report line: a newline, then zuId, status,
     * attempt count, elapsed milliseconds and exception message, e.g. 42,Success, 1, 830ms, No
     * Exception. Checked exceptions are logged, end the attempts with status Failure and put their
     * message in the line; runtime exceptions, the stop-flag abort included, propagate, so neither
     * tally nor refresh time is updated for them.
     */
    public static String updateUserResourcesInfo(Long zuId) throws Exception {
        StringBuilder strBldr = new StringBuilder();
        String updateStatus = "Failure";
        int updateCount = 0;
        String excepStr = "No Exception";
        startedTime = System.currentTimeMillis();

        // Loops while the status is still Failure, up to three attempts.
        while (updateStatus.equalsIgnoreCase("Failure") && updateCount < 3) {
            updateCount++;
            try {
                updateStatus = refreshUserResourcesInfo(zuId);
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                excepStr = e.getMessage();
                break;
            }
        }
        long endTime = System.currentTimeMillis();
        strBldr.append("\n").append(zuId).append(",").append(updateStatus).append(", ").append(updateCount).append(", ").append(endTime - startedTime).append("ms, ").append(excepStr);

        if (updateStatus.equalsIgnoreCase("Failure")) {
            failedUserCount++;

        } else {
            currentUserCount++;

        }
        // The refresh time is stamped whether the attempt succeeded or failed.
        updateRefreshTime(zuId);
        return strBldr.toString();

    }

    /**
     * Writes the current time as LASTREFRESHTIME for the user in the org namespace.
     */
    private static void updateRefreshTime(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String qry = SQLQueryAPI.getSQLString("ZRUserResourceRefreshTime", new Object[][]{{"USER_ZUID", zuId}, {"LASTREFRESHTIME", System.currentTimeMillis()}}, true);
        _updateResourceDetails(qry, zsoId.toString());
    }

    /**
     * Recounts only the active shared users and writes NO_OF_USERS through
     * ZRInsertUserCountForUser, without touching the other user counters.
     */
    public static void refreshUsersCountForUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        Long activeUserCnt = getActiveSharedUserCountForAnUser(zuId);           //get user count
        String usrResStr = SQLQueryAPI.getSQLString("ZRInsertUserCountForUser", new Object[][]{{"USER_ZUID", zuId}, {"NO_OF_USERS", activeUserCnt}}, true);
        _updateResourceDetails(usrResStr, zsoId.toString());
    }


    /**
     * Reads everything before opening its transaction: per-table row counts (paced by
     * queryWaitTime and stoppable), per-database mail, query-table and report counts merged into
     * one row per database, and the user's active database and shared-user counts. The three
     * writes then run together inside one new transaction, so the long counting phase finishes
     * before any write is issued.
     */
    private static String refreshUserResourcesInfo(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        List<Object[]> tableNameList = getTableNameListForZuId(zuId);                 //get the user's tables
        List<Object[]> tblVsRowCnts = updateWithRowCount(tableNameList, zsoId.toString());   //get row count for all
        List<Object[]> schMailCnt = getDBWsSchMailCount(zuId);               //get schedule count for all
        List<Object[]> qtCnt = getDBWsQTCount(zuId);                         //get qt count for all
        List<Object[]> rptsCnt = getDBWsReportCount(zuId);                   //get reports count for all
        final Object[][] dbResources = mergeDBResources(schMailCnt, qtCnt, rptsCnt, zuId);
        final Long dbCount = getActiveDBCountForAnUser(zuId);                				//get db count
        final Long activeUserCnt = getActiveSharedUserCountForAnUser(zuId);   //get user count
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Re-resolves the org id inside the callback, shadowing the outer zsoId with the
                // same lookup.
                Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
                // Empty table or database lists skip their statements, but the user row is written
                // on every run.
                if (!tblVsRowCnts.isEmpty()) {
                    String rowCntQry = SQLQueryAPI.getSQLString("ZRRefreshTableResource", new Object[][]{{"VALUES", tblVsRowCnts}}, true);  //row count update query
                    _updateResourceDetails(rowCntQry, zsoId.toString());
                }
                if (dbResources.length != 0) {
                    String sqlStr = SQLQueryAPI.getSQLString("ZRBulkUpdateDBResources", new Object[][]{{"VALUES", dbResources}}, true);
                    _updateResourceDetails(sqlStr, zsoId.toString());
                }

                String usrResStr = SQLQueryAPI.getSQLString("ZRInsertUserResources", new Object[][]{{"USER_ZUID", zuId}, {"NO_OF_USERS", activeUserCnt}, {"NO_OF_DB", dbCount}}, true);
                _updateResourceDetails(usrResStr, zsoId.toString());
                return true;
            }
        };
        // Passes null as callback data; executeCode does not read it.
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        return "Success";
    }

    /**
     * Each returned row carries two values at indexes 0 and 1 that are copied into the row-count
     * records, and the physical table name at index 2 that is used for counting.
     */
    private static List<Object[]> getTableNameListForZuId(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String rowSqlStr = SQLQueryAPI.getSQLString("ZRDBNTableNameListForUserID", new Object[][]{{"USER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        List<Object[]> rowCntArr = SQLQueryAPI.getAsListOfArray(rowSqlStr, new RptSQLAdapter(zsoId.toString()));
        return rowCntArr;
    }

    /**
     * Merges three per-database lists into rows {dbId, reports, queryTables, schMails}; the
     * resIndex passed to _fillArray is the 1-based column. E.g. mails [(10,2)], query tables
     * [(10,5),(11,1)] and no reports give [10,0,5,2] and [11,0,1,0] after nulls become 0. Row
     * order follows HashMap iteration, not database order.
     */
    private static Object[][] mergeDBResources(List<Object[]> schMailCnt, List<Object[]> qtCnt, List<Object[]> rptsCnt, Long zuId) {
        Map<Object, Object[]> map = new HashMap();
        _fillArray(map, schMailCnt, zuId, 4);
        _fillArray(map, qtCnt, zuId, 3);
        _fillArray(map, rptsCnt, zuId, 2);
        return _constructList(map);
    }

    /**
     * A zero-length array for an empty map lets the caller skip the bulk update. Otherwise each
     * stored four-element row has its null entries set to 0 in place and is placed in the result,
     * so the result rows are the same arrays held in the map.
     */
    private static Object[][] _constructList(Map<Object, Object[]> map) {
        if (map.isEmpty()) {
            return new Object[0][];
        }
        Object[][] objArr = new Object[map.size()][4];
        int i = 0;
        for (Map.Entry<Object, Object[]> entrySet : map.entrySet()) {
            Object[] row = entrySet.getValue();
            for (int j = 0; j < row.length; j++) {
                row[j] = row[j] == null ? 0 : row[j];
            }
            objArr[i++] = row;
        }
        return objArr;
    }


    /**
     * Puts each row's value at column resIndex - 1 of the four-element array for its DB id,
     * creating that array with the DB id at index 0 on first sight. A null value is stored as 0,
     * and a DB id repeated within one list keeps its last value.
     */
    private static void _fillArray(Map<Object, Object[]> map, List<Object[]> resList, Long zuId, int resIndex) {
        for (int mc = 0; mc < resList.size(); mc++) {
            Object[] row = resList.get(mc);
            Object dbId = row[0];
            Object val = row[1];
            boolean newList = map.get(dbId) == null;
            Object[] rList = newList ? new Object[4] : map.get(dbId);
            rList[resIndex - 1] = val == null ? 0 : val;
            if (newList) {
                rList[0] = dbId;
                map.put(dbId, rList);
            }
        }
    }


    /**
     * Single-database counts used by refreshDBResource; each runs in that database's namespace and
     * is cast to Long.
     */
    private static Long _getDatabaseReportCount(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRReportCountForSingleDB", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    private static Long _getDatabaseSchMailCount(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRMailSchCountForSingleDB", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    private static Long _getDatabaseQTCount(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRQtCountForSingleDB", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    private static Long _getDatabaseAlertSchCount(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRAlertschCountForSingleDB", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    private static Long _getDatabaseSnapshotSchCount(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZRSnapshotschCountForSingleDB", new Object[][]{{"DBID", dbId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
    }

    /**
     * Per-database report counts for all of the user's databases, read in the org namespace as
     * rows whose index 0 is the DB id and index 1 the count, as _fillArray reads them; the mail
     * and query-table readers below return the same shape.
     */
    private static ArrayList<Object[]> getDBWsReportCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZRReportCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
    }

    private static ArrayList<Object[]> getDBWsSchMailCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZRMailSchCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
    }

    private static ArrayList<Object[]> getDBWsQTCount(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZRQtCountForDB", new Object[][]{{"OWNER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));

    }

    /**
     * The Long result is unboxed, so the query must return a non-null Long.
     */
    public static long getActiveSharedUserCountForAnUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        return (Long) SQLQueryAPI.getFirstValue("ZRActiveUserCountForUserID", new Object[][]{{"USER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Active database count for the user in the org namespace, unboxed from Long.
     */
    private static long getActiveDBCountForAnUser(Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        return (Long) SQLQueryAPI.getFirstValue("ZRActiveDBCountForUserID", new Object[][]{{"USER_ZUID", zuId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(zsoId.toString()));
    }


    /**
     * For each table: checks the stop flag, counts its rows, records {index 0, index 1, count,
     * current time} and sleeps queryWaitTime. The timestamp is taken per table, so records from
     * one refresh carry different times.
     */
    private static List<Object[]> updateWithRowCount(List<Object[]> tableNameList, Object namespace) throws Exception {
        List<Object[]> rowCntsList = new ArrayList();
        for (int i = 0; i < tableNameList.size(); i++) {
            if (stopRefreshResource) {
                // The RuntimeException passes through updateUserResourcesInfo's rethrow of runtime
                // exceptions, so the abort reaches its caller.
                throw new RuntimeException("Migration code terminated!! isRunMigration :: " + " " + stopRefreshResource);
            }
            Object[] tblDetails = tableNameList.get(i);
            long rowCnt = getTableRowCount((String) tblDetails[2], namespace);
            rowCntsList.add(new Object[]{tblDetails[0], tblDetails[1], rowCnt, System.currentTimeMillis()});
            // An interrupted sleep is logged and the loop moves to the next table; catching the
            // InterruptedException leaves the thread's interrupt status cleared.
            try {
                Thread.sleep(queryWaitTime);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
            }
        }
        return rowCntsList;
    }

    /**
     * Counts rows of the physical table named by tableName through ZDBTableRowCount in the given
     * namespace; the Long result is unboxed.
     */
    private static long getTableRowCount(String tableName, Object nameSpace) throws Exception {

        String tableCountQuery = SQLQueryAPI.getSQLString("ZDBTableRowCount", new Object[][]{{"TABLENAME", tableName}});
        long tableRowCount = (Long) SQLQueryAPI.getFirstValue(tableCountQuery, new RptSQLAdapter(nameSpace));
        return tableRowCount;
    }

    /**
     * Table details for one database, read in the owner's org namespace rather than the database's
     * own.
     */
    public static ArrayList<Object[]> getTableDetailsForDb(Long zuId, Long dbId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZRGetTableDetailsForDb", new Object[][]{{"DBID", dbId}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Number of scheduled imports in the database, read in the org namespace and cast to Long.
     */
    public static Long getNoOfSchImportInDB(Long zuId, Long dbId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZRGetNoOfSchImportInDB", new Object[][]{{"DBID", dbId}});
        return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
    }

}
