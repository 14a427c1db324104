/*
 * Lists, restores and permanently deletes trashed (disabled) workspaces and the connectors inside
 * them for an on-premise install, enforcing license limits on restore. A workspace is passed
 * either as a plain id or as a composite "workspaceId_connDBInfoId_service" string naming one
 * connector in it, and most methods split on "_" to tell the two apart. Restore runs the license
 * checks first, then re-enables each item, then reopens sharing, email schedules and ColDB
 * activation. The static upgradeAction flag is set by the upgrade entry points and read and
 * cleared by the next getTrashedDBList call, which makes that listing include downgrade-deleted
 * workspaces.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPPgToColDBMigrationTask;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseException;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.zacustomconnector.connector.CustomConnector;
import com.zoho.bi.zacustomconnector.connector.CustomConnectorUtil;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerPublishInfo;
import com.zoho.bi.zacustomconnector.customconnector.connectors.ZAConnConsumerConnector;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.integ.AdapterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;

public class ZROPTrashDBUtil {
    private static final Logger LOGGER = Logger.getLogger(ZROPTrashDBUtil.class.getName());
    /**
     * Process-wide flag shared by every caller; true makes the next getTrashedDBList query with
     * status 2, and that call resets it, so it affects only one listing.
     */
    private static boolean upgradeAction = false;

    /**
     * Adds the trashed workspace count to the number of connector workspace rows found with the
     * given status arguments; any exception is printed and the count reached so far decides the
     * result, so a failure on the first query yields false.
     */
    public static boolean canShowTrashDBs(ZDBRequest zdbRequest){
        int noOfTrashDbs = 0;
        try {
            long zuId = zdbRequest.getZUID();
            noOfTrashDbs = getTrashedDBList(zuId).size();
            ArrayList<ArrayList<String>> conndbAndDBListWithinWS = ZROPLicenseUtil.getConnectorDBsWithinWorkspace(zuId, new Integer[]{2}, ZROPLicenseUtil.getCriteria(zuId), new Integer[]{1});
            noOfTrashDbs += conndbAndDBListWithinWS.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return noOfTrashDbs > 0;
    }

    /**
     * Returns a map built from the first two result columns of the trashed-workspace query, keyed
     * by the first column, for the service org's metadata adapter.
     */
    public static HashMap getTrashedDBList(Long zuId) throws Exception {
        boolean freeLicense = ZROPLicense.getInstance().getLicenseType().equals(ZROPLicenseConstants.LicenseType.F);
        // Status is 2 when the license is free, an upgrade is in progress, or the
        // "zdb.show.trashdb" setting is not "true" (a missing setting parses as false); only a
        // paid license with the setting on and no upgrade uses 0.
        long status = freeLicense || upgradeAction || !Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.show.trashdb")) ? 2L : 0L;
        ArrayList allowedConns = ZROPLicenseUtil.getAllowedConnectorsList();
        if (allowedConns.size() == 0) {
            allowedConns.add("");
        }
        // Cleared after its value was read above, so the upgrade override applies to exactly one
        // call.
        upgradeAction = false;
        String  sql = SQLQueryAPI.getSQLString("ZROPListOfTrashDBs", new Object[][]{{"STATUS", status}, {"CREATEDSERVICE", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY}, {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()}, {"CRITERIA", ZROPLicenseUtil.getCriteria(zuId)}},false);
        HashMap<String, String> dbAndNameMap = new HashMap<>();
        SQLQueryAPI.getAsHashmap(sql, dbAndNameMap, 1, 2,false,AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));    //No I18N
        return dbAndNameMap;
    }

    /**
     * Builds display rows for unsupported connectors inside workspaces, leaving out any whose
     * workspace id (column 0) already appears as column 3 of a fully deleted row, since those go
     * away with the whole workspace.
     */
    public static ArrayList<String[]> getDBListToBeDeletedPartially(ArrayList<String> allowedConn, ArrayList<String[]> fullDeletionList, long zuId) throws Exception {
        ArrayList resultStrArray = new ArrayList();
        ArrayList<ArrayList<String>> unsupportedConns = ZROPLicenseUtil.getListOfUnsupportedConnectorsWithinWorkspace(allowedConn, zuId);
        // Removals are made on a shallow copy so the loop over the original list is not disturbed;
        // remove drops the first equal row.
        ArrayList<ArrayList<String>> unsupportedConnsClone = (ArrayList) unsupportedConns.clone();
        List<String> fullDeletionDBIDs = new ArrayList<>();
        for (String[] eachRow : fullDeletionList) {
            fullDeletionDBIDs.add(eachRow[3]);
        }
        for (ArrayList<String> eachRow : unsupportedConns) {
            if(fullDeletionDBIDs.contains(eachRow.get(0))){
                unsupportedConnsClone.remove(eachRow);
            }
        }
        for (ArrayList<String> eachRow : unsupportedConnsClone) {
            String[] dbDataStr = new String[4];
            // Each result row is {connector key, column 1 of the source row, owner's display name,
            // workspace id}, the same layout whose column 3 is read from fullDeletionList above.
            dbDataStr[0] = ZROPLicenseUtil.getKeyFromConnMap(eachRow.get(2));
            dbDataStr[1] = eachRow.get(1);
            String name = IAMProxy.getInstance().getUserAPI().getUserName(Long.parseLong(eachRow.get(4)));
            // Upper-cases only the first character of the owner's name, e.g. "admin" becomes
            // "Admin".
            dbDataStr[2] = name.substring(0, 1).toUpperCase() + name.substring(1);
            dbDataStr[3] = eachRow.get(0).toString();
            resultStrArray.add(dbDataStr);
        }
        return resultStrArray;
    }

    /**
     * Runs a restore of the request's DBIDS parameter inside a new transaction, with no user id
     * override and the workspace count check enabled.
     */
    public static void restoreTrashedDBsInTxn(final ZDBRequest zdbRequest) throws Exception{
        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction(){
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                restoreTrashedDBs(zdbRequest, null,null, false);
                return true;
            }
        };
        TransactionUtil.invokeInNewTransaction(iit, new Object());
    }

    /**
     * The license check runs before anything is changed, so a limit violation throws with no
     * workspace touched; sharing and email schedules are reopened only after every item was
     * processed.
     */
    private static void restoreTrashedDBs(ZDBRequest zdbRequest, Long zuId, String dbs[], boolean isAuditWS) throws Exception {
        LOGGER.log(Level.INFO, "Entering restoreTrashedDBs");
        // An explicit array from the upgrade paths takes precedence over the request's DBIDS
        // parameter.
        String[] dbIds = dbs != null ? dbs : zdbRequest.getParameterValues("DBIDS");
        boolean isTruncate = zdbRequest.getBooleanParam("truncaterows", false);
        checkWillViolationHappen(dbIds, isTruncate, isAuditWS);
        restoreMultipleDBs(dbIds, zdbRequest, zuId, isTruncate);
        enableDbsForSharing(dbIds);
        enableEmailSchedule(dbIds);
        try {
            // Parsing works for composite ids only because enableEmailSchedule has already
            // replaced each array element with its workspace part in place; e.g. "12_5_svc" is
            // "12" by now.
            List<Long> dbIdList = Arrays.stream(dbIds).map(Long::parseLong).collect(Collectors.toList());
            ZAOPPgToColDBMigrationTask.activateRestoredWorkspaces(dbIdList);
        }catch (Exception e){
            // A ColDB activation failure is logged and does not undo the restore.
            LOGGER.log(Level.INFO, "Exception while activating ColDB ");
        }
        LOGGER.log(Level.INFO, "Exiting restoreTrashedDBs");
    }

    /**
     * Returns alert schedules currently at status 2 for the given workspaces; an empty id list
     * returns an empty list without querying.
     */
    private static ArrayList<Object[]> getDeactiveAlertSchedulesListForDB(Long zsoId, ArrayList dbIds) throws Exception
    {
        ArrayList<Object[]> activeAlertSchList = new ArrayList<>();
        if (dbIds.size() > 0) {
            String fetchMailSchSQL = SQLQueryAPI.getSQLString("ZDBAlertSchListByStatus", new Object[][]{{"STATUS", Integer.valueOf(2)}, {"DBIDS", dbIds}});
            activeAlertSchList = SQLQueryAPI.getAsList(fetchMailSchSQL, 1,AdapterUtil.getResourceMetaDataAdapter(zsoId.toString()));
        }
        return activeAlertSchList;

    }

    /**
     * Rewrites the caller's array in place to hold only workspace ids, which later steps in
     * restoreTrashedDBs rely on, then sets every email schedule of those workspaces to status 1;
     * any failure is only logged.
     */
    private static void enableEmailSchedule(String[] dbIds){
        LOGGER.log(Level.INFO, "Enabling email schedule");
        try {
            for (int iterator = 0; iterator < dbIds.length; iterator++)
            {
                if (dbIds[iterator].contains("_"))
                {
                    dbIds[iterator] = dbIds[iterator].split("_")[0];
                }
            }
            String query = SQLQueryAPI.getSQLString("ZROPGetEmailSchForDBIDs", new Object[][]{{"DBIDS", dbIds}});
            ArrayList<Long> instanceIds = SQLQueryAPI.getAsList(query, 1, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            ZDBMailScheduleSettings.updateZDBEmailScheduleStatus(instanceIds, 1);
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "Error while enabling schedules with restrect to dbid");
        }
    }

    /**
     * The workspace count check is skipped when restoring the audit-log workspace; the row limit
     * is checked only in personal edition.
     */
    private static void checkWillViolationHappen(String[] dbIds, boolean isTruncate, boolean isAuditWS) throws Exception {
        Map<String, ZROPLicense.ZROPLicenseCategory> zropLicenseCategoryMap = ZROPLicense.getInstance().getLicenseCategoriesForApplication();
        if (!isAuditWS) {
            checkWhetherDBCanBeAdded(zropLicenseCategoryMap.get("DataBases"), dbIds);
        }
        if (APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()) {
            checkWhetherRowsAreNotViolated(zropLicenseCategoryMap.get("Rows"), dbIds, isTruncate);
        }

    }

    /**
     * Every id counts as one workspace, composite ids included. Example: license 10, used 8 leaves
     * 2, so restoring 3 throws DB_LIMIT_REACHED; license 10, used 10 leaves 0, so any restore of 1
     * or more throws DB_LIMIT_VIOLATED.
     */
    private static void checkWhetherDBCanBeAdded(ZROPLicense.ZROPLicenseCategory category, String[] dbIds) throws Exception {
        Long count = new Long(dbIds.length);
        Long possibleDBCount = category.getLicenseCount() - category.getUsedCount();
        if (count > possibleDBCount && possibleDBCount > 0) {
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.DB_LIMIT_REACHED);
        } else if (count > possibleDBCount && possibleDBCount <= 0) {
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.DB_LIMIT_VIOLATED);
        }
        ArrayList<String> allowedConnectors = ZROPLicenseUtil.getAllowedConnectorsList();
        // An empty allowed-connector list means no connector restriction, so the per-id checks are
        // skipped.
        if(allowedConnectors.size() == 0 ){
            return;
        }
        for (String dbId : dbIds) {
            String connector ;
            // A composite id carries its connector service as the third part; a plain id looks up
            // its connector in the database, which may return null for a workspace without one.
            if (dbId.contains("_")) {
                connector = dbId.split("_")[2];
                dbId = dbId.split("_")[0];
            } else {
                String sql = SQLQueryAPI.getSQLString("CheckConnectorOfDB", new Object[][]{{"DBID", dbId}});
                connector = (String) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
            }

            boolean checkForNonConn =  allowedConnectors.contains("files") || allowedConnectors.contains("databases") || allowedConnectors.contains("zdbintegsdp") || allowedConnectors.contains("zdbintegsdpmsp") || allowedConnectors.contains("zdbintegscp");
            // In standard and personal editions, generic categories ("files", "databases" and the
            // listed push integrations) admit a workspace by its data source name instead of its
            // connector, e.g. "files" allows a "File Import" workspace.
            if( (APIFactoryProvider.getZRGeneralUtil().isStandardEdition() || APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()) && checkForNonConn) {
                String datasource = ZROPLicenseUtil.getDataSourceName(Long.parseLong(dbId), allowedConnectors);
                boolean allowIfPushConn = (allowedConnectors.contains("zdbintegsdp") && datasource.contains("ServiceDesk Plus")) || (allowedConnectors.contains("zdbintegsdpmsp") && datasource.contains("ServiceDesk Plus MSP")) || (allowedConnectors.contains("zdbintegscp") && datasource.contains("SupportCenter Plus"));
                if (allowedConnectors.contains("files") && datasource.equals("File Import") || allowedConnectors.contains("databases") && (datasource.equals("Local Database") || datasource.equals("Cloud Database")) || allowIfPushConn) {
                    continue;
                }
            }
            // Throws when the connector is not in the allowed list, or when personal edition meets
            // any workspace that has a connector at all.
            if ((allowedConnectors.size() != 0 && !allowedConnectors.contains(connector)) || (connector != null && APIFactoryProvider.getZRGeneralUtil().isPersonalEdition())) {
                throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.CONNECTOR_NOT_ALLOWED);
            }
        }
    }

    /**
     * Sums the rows of every workspace being restored against the remaining row allowance; an id
     * listed twice, such as two connectors of one workspace, adds its rows twice. Truncation
     * bypasses the check because those rows will be deleted.
     */
    private static void checkWhetherRowsAreNotViolated(ZROPLicense.ZROPLicenseCategory category, String[] dbIds, boolean isTruncate) throws Exception{
        Long possiblerowCount = category.getLicenseCount() - category.getUsedCount();
        Long countYetToBeAdded = new Long(0);
        for (String dbId : dbIds) {
            if(dbId.indexOf("_") != -1)
            {
                dbId = dbId.split("_")[0];
            }
            countYetToBeAdded += getRowCountOfInactiveDB(new Long(dbId));
        }
        if (countYetToBeAdded > possiblerowCount && !isTruncate) {
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.ROW_LIMIT_REACHED);
        }
    }

    /**
     * Any failure, including a null or non-BigDecimal result, is turned into INTERNAL_ERROR so
     * callers see a license error.
     */
    private static Long getRowCountOfInactiveDB(Long dbId) throws Exception{
        try {
            String sql = SQLQueryAPI.getSQLString("ZROPGetRowCountOfDisabledDB", new Object[][]{{"DBID", dbId}});
            Long size = ((BigDecimal) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()))).longValue();
            return size;
        } catch (Exception e) {
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.INTERNAL_ERROR);
        }
    }

    /**
     * For a composite id, re-enables the workspace only if its status is 2 and returns true in
     * that case; for a plain id, always calls enableDB and returns false. deleteDBs uses the true
     * result to put the workspace back afterwards.
     */
    private static boolean enableDBIfInDowngradeDeleteState(String dbId, ZDBRequest zdbRequest) throws Exception {
        boolean isEnabledFromDD = false;
        LOGGER.log(Level.INFO, "Entering enableDBbeforeDeletion. DBID : {0}", new Object[]{dbId});
        if (dbId.indexOf("_") != -1) {
            String zrDbId = dbId.split("_")[0];
            String sql = SQLQueryAPI.getSQLString("ZDBGetDBStatusForId", new Object[][]{{"DBID", zrDbId}});
            Long dbStatus = ((Number) SQLQueryAPI.getFirstValue(sql, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()))).longValue();
            LOGGER.log(Level.INFO, "Status of DB : {0} is {1}", new Object[]{zrDbId, dbStatus});
            if (dbStatus.longValue() == 2L) {
                LOGGER.log(Level.INFO, "DB : {0} is in DOWNGRADE_DELETE state.  About to enable it.", new Object[]{zrDbId});
                // The status condition is passed as an array containing 2, so the update applies
                // to rows at that status.
                Object[] statusArr = {2};
                Object[][] tplValues = {{"DBID", zrDbId}, {"STATUS", statusArr}, {"MODTIME", System.currentTimeMillis()}};
                SQLQueryAPI.executeUpdate("ZDBEnableDatabase", tplValues, AdapterUtil.getResourceMetaDataAdapter(zrDbId));
                LOGGER.log(Level.INFO, "Successfully enabled DB : {0}", new Object[]{zrDbId});
                isEnabledFromDD = true;
            }
        } else {
            dbId = !ZDBUtil.IS_APLUS_BUILD && dbId.indexOf("_") != -1 ? dbId.split("_")[0] : dbId;
            LOGGER.log(Level.INFO, "About to enable DB : {0}", new Object[]{dbId});
            Long userId = zdbRequest.getZUID();
            ZDBMetaDataAPI.enableDB(new Long(dbId), userId, zdbRequest, ZDBServiceOrgAPI.getServiceZSOID(userId));
            LOGGER.log(Level.INFO, "Successfully enabled DB : {0}", new Object[]{dbId});
        }
        LOGGER.log(Level.INFO, "Exiting enableDBbeforeDeletion");
        return isEnabledFromDD;
    }

    /**
     * Custom connectors are those whose service is a value of the publish-info map; others go
     * through the built-in connector factory. Both paths verify the connector belongs to the
     * workspace, act as the connector's owner through a dummy request, re-enable its tables and
     * then restore it.
     */
    private static void restoreConnector(Long zrDbId, String connService, long connDBInfoId, ZDBRequest zdbRequest) throws Exception {
        LOGGER.log(Level.INFO,"About to restore service : {0} in db with id : {1}", new Object[]{connService, zrDbId});
        if(!ZAConnConsumerPublishInfo.serviceNameVersionIdMap.containsValue(connService)){
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, zrDbId);
            String group = ConnectorService.getByService(connService).getGroup();
            Connector conn = ZRConnectorFactory.getConnector(group, connDBInfoId, zdbRequest);
            Long connOwner = ConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
            User user = ZDBZIDUtil.getIamUser(connOwner);
            ZDBRequest req = ZDBRequest.getDummyRequest(user.getFullName(), user.getPrimaryEmail(), "", connOwner);
            ConnectorUtil.ConnDetsHolder res = conn.enableTablesAlone(req);
            ArrayList<ConnectorUtil.ConnDetsHolder> restoredConnDets = new ArrayList<>();
            restoredConnDets.add(res);
            ConnectorUtil.restoreAllConnectors(req, restoredConnDets);
        }else{
            CustomConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, zrDbId);
            CustomConnector conn = new ZAConnConsumerConnector(zdbRequest, connDBInfoId, false);
            Long connOwner = CustomConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
            User user = IAMProxy.getInstance().getUserAPI().getUser(connOwner);
            ZDBRequest req = ZDBRequest.getDummyRequest(user.getFullName(), user.getPrimaryEmail(), "", connOwner);
            CustomConnectorUtil.CustomConnectorDetsHolder res = conn.enableTablesAlone(req);
            ArrayList<CustomConnectorUtil.CustomConnectorDetsHolder> restoredConnDets = new ArrayList<>();
            restoredConnDets.add(res);
            CustomConnectorUtil.restoreAllConnectors(req, restoredConnDets);
        }
        LOGGER.log(Level.INFO,"Successfully restored service : {0} in db with id : {1}", new Object[]{connService, zrDbId});
    }

    /**
     * Each id is restored in its own try, so one failing id is logged and the rest continue; only
     * a failure in the personal-edition alert step becomes INTERNAL_ERROR.
     */
    private static void restoreMultipleDBs(String[] dbIds, ZDBRequest zdbRequest, Long zuId, boolean isTruncate) throws Exception {
        LOGGER.log(Level.INFO,"Entering restoreMultipleDBs");
        try {
            for (String dbId : dbIds) {

                try
                {
                    enableDBIfInDowngradeDeleteState(dbId, zdbRequest);
                    // A composite id restores only its connector; a plain id is emptied of rows
                    // only when truncation was requested.
                    if (dbId.contains("_")) {
                        long zrDbId = Long.parseLong(dbId.split("_")[0]);
                        long connDBInfoId = Long.parseLong(dbId.split("_")[1]);
                        String connService = dbId.split("_")[2];
                        restoreConnector(zrDbId, connService, connDBInfoId, zdbRequest);
                    } else if (isTruncate) {
                        truncateTablesofDB(new Long(dbId), zdbRequest);
                    }
                    LOGGER.log(Level.INFO,"Exiting restoreMultipleDBs");
                }catch (Exception e)
                {
                    LOGGER.log(Level.INFO,"Exception in  restoring db : {0}  and dbid {1}", new Object[]{e.getMessage(), dbId});
                }

            }
            if (APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()) {
                // Reduces ids to distinct workspace numbers, e.g. {"12_5_svc", "12"} becomes [12],
                // before deactivating their active alerts.
                ArrayList<Long> splitedDBIds = Arrays.stream(dbIds).map(dbId -> dbId.contains("_") ? Long.parseLong(dbId.split("_")[0]) : Long.parseLong(dbId)).distinct().collect(Collectors.toCollection(ArrayList::new));
                ArrayList alertSchList = ZDBUserDBDetails.getActiveAlertSchedulesListForDB(zdbRequest.getZSOID(), splitedDBIds);
                    JSONArray toBeDeActivatedSch = new JSONArray();
                    for (Object alert : alertSchList) {
                        toBeDeActivatedSch.put(alert);
                    }
                   // Personal edition moves the restored workspaces' alerts to status 2.
                   AlertUtil.changeAlertStatus(zdbRequest.getZUID(), toBeDeActivatedSch, 2, zdbRequest, true);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.INTERNAL_ERROR);
        }
    }

    /**
     * Deletes all rows from every object of the workspace, one object at a time through its cached
     * view config.
     */
    private static void truncateTablesofDB(Long dbId, ZDBRequest zdbRequest) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZROPObjIdsListForDB", new Object[][]{{"DBID", dbId}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql, 1, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
        for (Long objId : objIds) {
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, zdbRequest);
            ZDBDataAPI.deleteAllRows(vc, false, null, null, zdbRequest, null);
        }
    }

    /**
     * Copies ids to a new array with any connector suffix removed, leaving the caller's array
     * untouched, then enables sharing for all of them in one update.
     */
    public static void enableDbsForSharing(String[] dbIds) throws Exception{
        String newdbIds[] = new String[dbIds.length];
        for(int i=0;i < dbIds.length; i++){
            String id = dbIds[i];
            if(id.indexOf("_") != -1){
                id = id.split("_")[0];
            }
            newdbIds[i] = id;
        }
        String sql = SQLQueryAPI.getSQLString("ZROPEnableDBForSharing", new Object[][]{{"DBID",newdbIds}});
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
    }


    /**
     * preDelete and delete each run in their own new transaction, in that order.
     */
    public static void deleteTrashedDB(final ZDBRequest zdbRequest) throws Exception {
        preDelete(zdbRequest);
        delete(zdbRequest);
    }

    /**
     * Only reads the DBIDS parameter inside a separate transaction before the deletion transaction
     * starts.
     */
    private static void preDelete(final ZDBRequest zdbRequest) throws Exception {
        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                zdbRequest.getParameterValues("DBIDS");
                return true;
            }
        };
        TransactionUtil.invokeInNewTransaction(iit, new Object());
    }

    public static void delete(final ZDBRequest zdbRequest) throws Exception {
        TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                deleteDBs(zdbRequest);
                return true;
            }
        };
        TransactionUtil.invokeInNewTransaction(iit, new Object());
    }

    /**
     * Any exception stops the loop at the failing id and is reported as DELETEDB_FAILURE.
     */
    private static void deleteDBs(ZDBRequest zdbRequest) throws ZROPLicenseException{
        String dbIds[] = zdbRequest.getParameterValues("DBIDS");

        try {
            for (String dbId : dbIds) {
                // The workspace must be enabled before its connector can be restored and deleted
                // below.
                boolean isEnabledFromDD = enableDBIfInDowngradeDeleteState(dbId, zdbRequest);
                if (dbId.contains("_")) {
                    long zrDbId = Long.parseLong(dbId.split("_")[0]);
                    long connDBInfoId = Long.parseLong(dbId.split("_")[1]);
                    String connService = dbId.split("_")[2];
                    // A trashed connector is first restored and only then deleted through its own
                    // connector type.
                    restoreConnector(zrDbId, connService, connDBInfoId, zdbRequest);
                    LOGGER.log(Level.INFO,"About to delete connector : {0} in workspace : {1}", new Object[]{connService, zrDbId});
                    if(!ZAConnConsumerPublishInfo.serviceNameVersionIdMap.containsValue(connService)){
                        String group = ConnectorService.getByService(connService).getGroup();
                        Connector conn = ZRConnectorFactory.getConnector(group,connDBInfoId,zdbRequest);
                        conn.deleteConnector(1, zdbRequest);
                    }else{
                        CustomConnector conn = new ZAConnConsumerConnector(zdbRequest, connDBInfoId, false);
                        conn.deleteConnector(1, zdbRequest);
                    }
                    LOGGER.log(Level.INFO,"Successfully deleted connector : {0} in workspace : {1}", new Object[]{connService, zrDbId});
                    // A workspace that was re-enabled only for this deletion is put back into the
                    // deleted state afterwards.
                    if (isEnabledFromDD) {
                        LOGGER.log(Level.INFO,"About to set workspace {0} to downgrade_delete", new Object[]{zrDbId});
                        ZDBMetaDataAPI.deleteDB(zrDbId, zdbRequest, false);
                        LOGGER.log(Level.INFO,"Successfully set workspace {0} to downgrade_delete", new Object[]{zrDbId});
                    }
                }else {
                    LOGGER.log(Level.INFO,"About to delete workspace : {0} from trash", new Object[]{dbId});
                    ZDBMetaDataAPI.deleteDB(new Long(dbId), zdbRequest, false);
                    LOGGER.log(Level.INFO,"Successfully deleted workspace : {0} from trash", new Object[]{dbId});
                }
            }
        }catch (Exception ex){
            throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.DELETEDB_FAILURE);
        }
    }

    /**
     * Appends the admin's email to the caller's list, resolves the user ids, restores every
     * trashed workspace and connector of all users, re-enables shared users and reactivates
     * alerts.
     */
    public static void upgradeToProf(ZDBRequest zdbRequest, ArrayList userEmails) throws Exception{
        userEmails.add(ZROPUtil.getAdminUserEmail());
        ArrayList<Long> zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(userEmails);
        ArrayList<Long> clonedzuIdList = (ArrayList) zuIdList.clone();
        // Must be set before getTrashedDBList, which reads and clears it, so the listing includes
        // status 2 workspaces.
        upgradeAction = true;
        HashMap<String, String> dbAndNameMap = getTrashedDBList(-1L);
        ArrayList<ArrayList<String>> conndbAndDBList = ZROPLicenseUtil.getConnectorDBsWithinWorkspace(zdbRequest.getZUID(), new Integer[]{2, 3}, ZROPLicenseUtil.getCriteria(-1L), new Integer[]{1, 2});
        Iterator iterator = dbAndNameMap.entrySet().iterator();
        ArrayList<String> dbIds = new ArrayList<>();

        for(ArrayList<String> entry : conndbAndDBList){
            // Builds composite ids as workspace_connDBInfoId_service from columns 0, 3 and 2, the
            // format later split by restoreMultipleDBs and checkWhetherDBCanBeAdded.
            StringBuilder id = new StringBuilder(entry.get(0) + "_" + entry.get(3) + "_" + entry.get(2));
            dbIds.add(id.toString());
        }
        while (iterator.hasNext()) {
            Map.Entry ele = (Map.Entry) iterator.next();
            dbIds.add(String.valueOf(ele.getKey()));
        }
        String dbIdArr[] = new String[dbIds.size()];
        dbIdArr = dbIds.toArray(dbIdArr);
        // restoreTrashedDBs is skipped when nothing was found to restore.
        if (dbIdArr.length > 0) {
            restoreTrashedDBs(zdbRequest, zdbRequest.getZUID(), dbIdArr, false);
        }
        for (Long zuId : zuIdList) {
           ZDBPaymentAPI.modifySharedUserStatus(userEmails,clonedzuIdList,true,zuId,zdbRequest);
        }
        toggleAlert(zdbRequest);
    }

    /**
     * Sets every status 2 alert schedule in the organisation's workspaces to status 1; any failure
     * is logged only.
     */
    private static void toggleAlert(ZDBRequest zdbRequest)
    {
        try {
            ArrayList dbIdsList = ZDBUserDBDetails.getDBListForOrg(zdbRequest.getZSOID());
            ArrayList<Object[]> alertSchList = getDeactiveAlertSchedulesListForDB(zdbRequest.getZSOID(), dbIdsList);
            JSONArray toBeActivatedSch = new JSONArray();
            for (int k = 0; k < alertSchList.size(); k++) {
                toBeActivatedSch.put(alertSchList.get(k));
            }
            AlertUtil.changeAlertStatus(null, toBeActivatedSch, 1, zdbRequest, true);
        }catch (Exception e)
        {   LOGGER.log(Level.INFO, "Exception in upgrade toggle{0}", e.getStackTrace());
        }
    }

    /**
     * Restores only the audit-log workspace stored in the admin's user property, treating null or
     * "-1" as none; the flag set here is not read by this method and stays set until the next
     * getTrashedDBList call.
     */
    public static void upgradeToStandard(ZDBRequest zdbRequest) throws Exception {
        upgradeAction = true;
        Long zuId = zdbRequest.getAdminZuId();
        String dbId = ZDBUserProps.getUserProp("AUDIT_LOG_DBID",zdbRequest,zuId,null);
        if(dbId!=null && !dbId.equalsIgnoreCase("-1")){
            LOGGER.log(Level.INFO, "About to restore Audit Logs workspace {0}", dbId);
            restoreTrashedDBs(zdbRequest, zuId, new String[]{dbId}, true);
            LOGGER.log(Level.INFO, "Successfully restored Audit Logs workspace {0}", dbId);
        }
    }

    /**
     * Returns the map's keys as strings in the map's iteration order.
     */
    private static String[] getKeysArray(Map map){
        String arr[] = new String[map.size()];
        int i=0;
        for(Object keys : map.keySet()){
            arr[i] = keys.toString();
            i++;
        }
        return arr;
    }
}
