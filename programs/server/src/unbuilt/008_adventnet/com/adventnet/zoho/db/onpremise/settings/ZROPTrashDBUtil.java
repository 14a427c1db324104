/*
 * Lists, restores and permanently deletes trashed databases under the on-premise license, checking
 * restores against the license's database and row quotas. A restore checks quotas first, then
 * enables each database (optionally emptying its tables), then marks the whole set shareable;
 * restoreTrashedDBsInTxn runs these steps inside a new transaction. Deletion first re-enables the
 * databases in one new transaction and then deletes them in another. The static upgradeAction flag
 * is shared state: upgrade sets it before each listing, which makes getTrashedDBList query with
 * status 2, and the listing clears it again.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.ZDBPackageAccessUtil.InvokeInsideTransaction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense.ZROPLicenseCategory;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.ZROPReason;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseException;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ZROPTrashDBUtil {

    private static final Logger LOGGER = Logger.getLogger(ZROPTrashDBUtil.class.getName());
    /**
     * Set only by upgrade and cleared by the next getTrashedDBList call; being static, it is
     * shared by every caller in the JVM.
     */
    private static boolean upgradeAction = false;

    public static boolean canShowTrashDBs(ZDBRequest zdbRequest) {
        // Any failure while listing is printed and counts as zero trashed databases, so this
        // returns false instead of throwing.
        int noOfTrashDbs = 0;
        try {
            noOfTrashDbs = getTrashedDBList(zdbRequest.getZUID()).size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return noOfTrashDbs > 0;
    }

    public static HashMap getTrashedDBList(final Long zuId) throws Exception {

        boolean freeLicense = ZROPLicense.getInstance().getLicenseType().equals(ZROPLicenseConstants.LicenseType.F);

        // Status is 0 only for a non-free license, outside an upgrade, with zdb.show.trashdb
        // parsing as true; otherwise 2. Boolean.parseBoolean yields false for null or any text
        // other than "true" in any case. Example: paid license and setting "true" gives 0, but the
        // same call during upgrade gives 2.
        final long status = !freeLicense && !upgradeAction && Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.show.trashdb")) ? 0 : 2;
        // Cleared right after being read, so the flag affects only this one listing.
        upgradeAction = false;

        String sql = SQLQueryAPI.getSQLString("ZROPListOfTrashDBs", new Object[][]{{"STATUS", status}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}, {"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()}, {"CRITERIA", ZROPLicenseUtil.getCriteria(zuId)}}, false);
        HashMap<String, String> dbAndNameMap = new HashMap<>();
        // The first result column becomes each key and the second its value; getKeysArray later
        // turns these keys into the ids that are restored.
        SQLQueryAPI.getAsHashmap(sql, dbAndNameMap, 1, 2, false, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));

        return dbAndNameMap;
    }

    public static void restoreTrashedDBsInTxn(final ZDBRequest zdbRequest) throws Exception {

        InvokeInsideTransaction iit = new InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                restoreTrashedDBs(zdbRequest, null, null);
                return true;
            }
        };
        // The callback data is a placeholder; executeCode ignores it.
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, new Object());
    }

    private static void restoreTrashedDBs(final ZDBRequest zdbRequest, final Long zuId, String[] dbs) throws Exception {

        // Ids passed in by upgrade take precedence over the DBIDS request parameter.
        String[] dbIds = dbs != null ? dbs : (String[]) zdbRequest.getParameterValues("DBIDS");
        boolean isTruncate = zdbRequest.getBooleanParam("truncaterows", false);

        // Both quota checks run before anything is enabled, so a violation throws while nothing
        // has changed yet.
        checkWillViolationHappen(dbIds, isTruncate);
        restoreMultipleDBs(dbIds, zdbRequest, zuId, isTruncate);
        enableDbsForSharing(dbIds);
    }

    private static void checkWillViolationHappen(String[] dbIds, boolean isTruncate) throws Exception {
        Map<String, ZROPLicenseCategory> zropLicenseCategoryMap = ZROPLicense.getInstance().getLicenseCategoriesForApplication();
        // Example: license count 10 and used count 8 leave 2, so restoring 3 databases throws
        // DB_LIMIT_REACHED while restoring 2 passes.
        checkWhetherDBCanBeAdded(zropLicenseCategoryMap.get("DataBases"), new Long(dbIds.length));
        checkWhetherRowsAreNotViolated(zropLicenseCategoryMap.get("Rows"), dbIds, isTruncate);
    }

    private static void checkWhetherDBCanBeAdded(ZROPLicenseCategory category, Long count) throws Exception {
        Long possibleDBCount = category.getLicenseCount() - category.getUsedCount();
        if (count > possibleDBCount) {
            throw new ZROPLicenseException(ZROPReason.DB_LIMIT_REACHED);
        }
    }

    private static void checkWhetherRowsAreNotViolated(ZROPLicenseCategory category, String[] dbIds, boolean isTruncate) throws Exception {
        Long possiblerowCount = category.getLicenseCount() - category.getUsedCount();
        Long countYetToBeAdded = 0L;
        for (String dbId : dbIds) {
            countYetToBeAdded = countYetToBeAdded + getRowCountOfInactiveDB(new Long(dbId));
        }
        // Example: license 1000 rows and used 900 leave 100; two databases holding 60 and 50 rows
        // total 110 and throw, unless truncaterows is set, because truncation empties them after
        // enabling.
        if (countYetToBeAdded > possiblerowCount && !isTruncate) {
            throw new ZROPLicenseException(ZROPReason.ROW_LIMIT_REACHED);
        }

    }

    /**
     * A null result (failing on longValue), a non-BigDecimal result or a query error all surface
     * as INTERNAL_ERROR.
     */
    private static Long getRowCountOfInactiveDB(Long dbId) throws Exception {
        try {
            String sql = SQLQueryAPI.getSQLString("ZROPGetRowCountOfDisabledDB", new Object[][]{{"DBID", dbId}});
            return ((BigDecimal) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()))).longValue();
        } catch (Exception e) {
            throw new ZROPLicenseException(ZROPReason.INTERNAL_ERROR);
        }

    }

    private static void restoreMultipleDBs(String[] dbIds, ZDBRequest zdbRequest, Long zuId, boolean isTruncate) throws Exception {
        try {
            for (String dbId : dbIds) {
                // upgrade supplies the user id to restore for; otherwise the requesting user is
                // used.
                Long userId = zuId != null ? zuId : zdbRequest.getZUID();
                ZDBMetaDataAPI.enableDB(new Long(dbId), userId, zdbRequest);
                // Truncation happens only after the database has been enabled.
                if (isTruncate) {
                    truncateTablesofDB(new Long(dbId), zdbRequest);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ZROPLicenseException(ZROPReason.INTERNAL_ERROR);
        }
    }

    private static void truncateTablesofDB(Long dbId, ZDBRequest zdbRequest) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZROPObjIdsListForDB", new Object[][]{{"DBID", dbId}});
        // Every object id of the database is loaded, and each one's rows are deleted through its
        // cached view config.
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));

        for (Long objId : objIds) {
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, zdbRequest);
            ZDBDataAPI.deleteAllRows(vc, false, null, null, zdbRequest, null);
        }
    }

    public static void enableDbsForSharing(String[] dbIds) throws Exception {
        // The whole id array is bound to one DBID parameter, so a single update covers all
        // databases.
        String sql = SQLQueryAPI.getSQLString("ZROPEnableDBForSharing", new Object[][]{{"DBID", dbIds}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
    }

    public static void deleteTrashedDB(ZDBRequest zdbRequest) throws Exception {
        // preDelete and delete each open their own new transaction, so the re-enabling is not part
        // of the deletion's transaction.
        preDelete(zdbRequest);
        delete(zdbRequest);

    }

    private static void preDelete(final ZDBRequest zdbRequest) throws Exception {
        InvokeInsideTransaction iit = new InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                String[] dbIds = (String[]) zdbRequest.getParameterValues("DBIDS");
                // This enable step runs for the requesting user with no truncation and no quota
                // check.
                restoreMultipleDBs(dbIds, zdbRequest, null, false);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, new Object());

    }

    public static void delete(final ZDBRequest zdbRequest) throws Exception {

        InvokeInsideTransaction iit = new InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                deleteDBs(zdbRequest);
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, new Object());
    }

    private static void deleteDBs(ZDBRequest zdbRequest) throws ZROPLicenseException {
        String[] dbIds = (String[]) zdbRequest.getParameterValues("DBIDS");
        try {
            for (String dbId : dbIds) {
                ZDBMetaDataAPI.deleteDB(new Long(dbId), zdbRequest, false);
            }
        } catch (Exception ex) {
            // A failure on any database becomes DELETEDB_FAILURE; databases deleted earlier in the
            // loop are not revisited here.
            throw new ZROPLicenseException(ZROPReason.DELETEDB_FAILURE);
        }
    }

    public static void upgrade(ZDBRequest zdbRequest, ArrayList userEmails) throws Exception {

        // The admin email is appended to the caller's own list, which is then passed on with it
        // included.
        userEmails.add(ZROPUtil.getAdminUserEmail());
        ArrayList<Long> zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(userEmails);
        // A shallow copy goes to modifySharedUserStatus, so any change it makes to that list
        // cannot disturb the loop over zuIdList.
        ArrayList<Long> clonedzuIdList = (ArrayList) zuIdList.clone();
        for (Long zuId : zuIdList) {
            // Set before every listing because getTrashedDBList clears it each time.
            upgradeAction = true;
            Map dbAndNameMap = ZROPTrashDBUtil.getTrashedDBList(zuId);
            if (dbAndNameMap.size() > 0) {
                // Quota checks still apply, and truncation follows the request's truncaterows
                // parameter.
                ZROPTrashDBUtil.restoreTrashedDBs(zdbRequest, zuId, getKeysArray(dbAndNameMap));
            }
            ZDBPaymentAPI.modifySharedUserStatus(userEmails, clonedzuIdList, true, zuId, zdbRequest);
        }
    }

    private static String[] getKeysArray(Map map) {
        // Keys are converted with toString in the map's iteration order, filling an array sized
        // exactly to the map.
        String arr[] = new String[map.size()];
        int i = 0;
        for (Object keys : map.keySet()) {
            arr[i] = keys.toString();
            i++;
        }
        return arr;
    }

}
