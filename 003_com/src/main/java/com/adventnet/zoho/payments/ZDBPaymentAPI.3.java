package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.notification.ZRResourceNotification;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plan-limit checks. Each isNew*Allowed method allows a change only while the plan allowance is at
 * least the current usage plus the requested amount, so landing exactly on the limit is still
 * allowed.
 */
public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants, ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties {

    private static Logger logger = Logger.getLogger(ZDBPaymentAPI.class.getName());
    /**
     * Each property, when set and non-empty, must hold a numeric user id, because Long.parseLong
     * throws NumberFormatException otherwise. A matching user skips the row limit.
     */
    private static final String[] EXCLUDE_USERS_APP_PROPS = new String[]{"zdb.error.namespace", "SHAREINFONAMESPACE", "COLDBNAMESPACE", "zdb.sdpmsp.namespace", "zdb.sdp.namespace", "zdb.scp.namespace", "zdb.sampledb.namespace"};
    public static boolean getQueryTableStatus(long objId) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZDBQueryTableRefreshInfo", new Object[][]{{"QRYTBLID", objId}});
        Object[] queryTableStatus = SQLQueryAPI.getFirstResultAsArray(qry, new RptSQLAdapter(Long.valueOf(objId)));
        // No matching row is reported as false.
        if (queryTableStatus != null) {
            return (Boolean) queryTableStatus[0];
        }
        return false;
    }

    public static void enableOrDisableQueryTables(String qryTblIds, boolean activate) throws Exception {
        String qry = SQLQueryAPI.getSQLString("ZDBEnableOrDisableQT", new Object[][]{{"QRYTBLIDS", qryTblIds}, {"STATUS", activate}});
        int actCount = SQLQueryAPI.executeUpdate(qry, null);
        if(!activate) actCount = actCount *-1;
        StringTokenizer tokenizer = new StringTokenizer(qryTblIds, ",");
        // Only the first id of the comma-separated list is resolved. An empty string skips the
        // lookup.
        if (tokenizer.hasMoreElements()) {
            long objId = Long.parseLong(tokenizer.nextToken().trim());
            ZDBZIDUtil.getZUIDFromObjId(objId, null);
        }
    }

    private static int deActivateAdditionalQueryTables(ZDBRequest request, Long zuId) throws Exception{
        int allowedQtCount = getAllowedNoOfQTs(zuId, request);
        int currentQTCount=(int)getExistingUserDBDetails(1, zuId);
        // Allowances of 100000 or more are treated as unlimited. Deactivation runs only once the
        // current count has reached the allowance.
        if((allowedQtCount < 100000) && (currentQTCount >= allowedQtCount)){
            Long zsoId= ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
            String deActivationQuery = SQLQueryAPI.getSQLString("GetAllowedActiveQTForAnUser",new Object[][]{{"OWNER_ZUID",zuId},{"COUNT",allowedQtCount}});
            ArrayList<Long> queryTableIds = SQLQueryAPI.getAsList(deActivationQuery,1,new RptSQLAdapter(zsoId.toString()));
            return deActivateQueryTables(queryTableIds);
        }
        return 0;
    }
    public static int deActivateQueryTables(ArrayList<Long> qryTblIdList) throws Exception{
       int qtCount = 0;
       // An empty list returns 0 without touching the database.
       if(qryTblIdList.size()>0) {
           // The owner of the first id scopes both the update and the count, so every id in the
           // list must belong to that one owner.
           long zuId=ZDBZIDUtil.getZUIDFromObjId(qryTblIdList.get(0),null);
           Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(zuId));
           String deActivationQuery = SQLQueryAPI.getSQLString("ZDBDeactivateQueryTables",new Object[][]{{"QRYTBLIDS",qryTblIdList},{"OWNER_ZUID",zuId}});
           SQLQueryAPI.executeUpdate(deActivationQuery,new RptSQLAdapter(String.valueOf(zsoId)));
           String disabledQTCount = SQLQueryAPI.getSQLString("ZDBGetDisableQTCount",new Object[][]{{"OWNER_ZUID",zuId}});
           // This is the owner's total disabled count after the update, not just the tables
           // disabled by this call.
           qtCount = ((Long) SQLQueryAPI.getFirstValue(disabledQTCount,new RptSQLAdapter(String.valueOf(zsoId)))).intValue();
       }
       return qtCount;
    }
    public static void activateAllQueryTables(Long zuId) throws Exception {
        Long zsoId= ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String toActivateQuery = SQLQueryAPI.getSQLString("ZDBGetToActivateAllQryTbl",new Object[][]{{"OWNER_ZUID",zuId}},false);
        // This list is fetched only so that it can be logged.
        ArrayList list = SQLQueryAPI.getAsList(toActivateQuery,1,new RptSQLAdapter(zsoId.toString()));
        logger.log(Level.INFO, "Actiavte All Query tables Query - ZUID : {0} - activationQuery :: {1} ZSOID :: {2} LIST :: {3}", new Object[]{zuId,toActivateQuery,zsoId,list.toString()});
        String activationQuery = SQLQueryAPI.getSQLString("ZDBActivateAllQryTbl", new Object[][]{{"OWNER_ZUID",zuId}}, true);
        logger.log(Level.INFO, "Actiavte All Query tables Query - ZUID : "+zuId+" - activationQuery :: " +activationQuery+"ZSOID :: "+zsoId);
        SQLQueryAPI.executeUpdate(activationQuery, new RptSQLAdapter(zsoId.toString()));
        // The stored count is refreshed after activation so that later limit checks see the
        // activated tables.
        ZRResource.updateUserQTCount(zuId);
    }

    public static void resetShowMgeQTPage(Long zuId) throws Exception{
        Long zsoId=ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String qry = SQLQueryAPI.getSQLString("RESETSHOWMANAGEQTPAGE",new Object[][]{{"SHOWMGEQTPAGE",false},{"ZUID",zuId}});
        SQLQueryAPI.executeUpdate(qry,new RptSQLAdapter(zsoId.toString()));
        // Flags the user's plan config as modified in ZDBPaymentCache after the page flag is
        // cleared.
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    public static boolean isNewRowAllowed(Long zuId, long noOfRowsToBeAdded,boolean throwException, Long dbId, ZDBRequest req) throws Exception {
        // The exemptions are checked in order: integration-service requests, excluded views, then
        // configured users. Only after these is the row count compared.
        if(dbId !=null && ZDBPaymentCache.isReqFromIntegService(dbId, req)){
            return true;
        }
        ZDBDomainMap dm = req.getDomainMap();
        Long objID = (Long) req.getAttribute("OBJID");
        if(objID != null)
        {
            ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
            // A true value in this view-config slot exempts the current object from the row limit.
            boolean excludeResource = (boolean) vc.viewDet[25];
            if(excludeResource)
            return true;
        }
        long allowedRowCount = getAllowedNoOfRows(zuId, req);
        long currentRowCount = (long) getExistingUserDBDetails(0, zuId);
        // Users configured through these app properties are never limited
        for(String exclude_users : EXCLUDE_USERS_APP_PROPS){
                if(AppResources.getProperty(exclude_users) != null && !AppResources.getProperty(exclude_users).isEmpty()){
                    Long user_id = Long.parseLong(AppResources.getProperty(exclude_users));
                    if(user_id.equals(zuId)) return true;
                }
        }
        // This runs for every non-exempt call before the comparison, so it runs even when the
        // request is then rejected.
        ZDBUserDBDetails.checkUserRowUsagePercent(zuId, req);
        // Example: with an allowance of 1000 and 990 rows in use, adding 10 passes and adding 11
        // fails.
        if(allowedRowCount >= currentRowCount +noOfRowsToBeAdded)
        {
            return true;
        }
        if(throwException) {
            // An owner who is not a DB admin, outside a custom domain, gets the owner error.
            // Everyone else gets the shared-user error.
            if (ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && !dm.isCustomDomain()) {
                // In SAS builds support is notified before the exception is thrown. The boolean is
                // true for shared users.
                if(ZDBUtil.IS_SAS_BUILD)
                {
                    ZRResourceNotification.notifySupportTeamOnResourceExceed(req, false, "ROW", allowedRowCount);
                }
                throw new ZDBException(EXCEEDING_USR_PLN_ROWCOUNT, new Object[]{allowedRowCount}, null);
            } else {
                if (ZDBUtil.IS_SAS_BUILD) {
                    ZRResourceNotification.notifySupportTeamOnResourceExceed(req, true, "ROW", allowedRowCount);
                }
                throw new ZDBException(SHARED_USR_EXCEEDING_ROWCOUNT, new Object[]{allowedRowCount}, null);
            }
        }
        return false;
    }

    public static boolean isNewUsrAllowed(Long zuId, int noOfUsrsToBeAdded, boolean throwException, ZDBRequest request) throws Exception {
        // A zero or negative count is always allowed, and no usage lookup is made.
        if(noOfUsrsToBeAdded > 0) {
            int allowedUsrCnt = getAllowedNoOfSharedUsers(zuId, request);
            int currentUsrCnt = (int) getExistingUserDBDetails(2, zuId);
            if (allowedUsrCnt >= currentUsrCnt + noOfUsrsToBeAdded) {
                return true;
            }
            if (throwException){
                ZDBPaymentExceptionAPI.throwUsrCountExceeded(allowedUsrCnt, request);
            }
            return false;
        }
        return true;
    }

    public static boolean isNewQTAllowed(Long zuId, int noOfQTsToBeAdded, boolean throwException, ZDBRequest request) throws Exception {
        // Only free plans and on-premise builds are limited. Other plans may add any number of
        // query tables.
        if (isInAnyOfTheFreePlans(zuId, request) || ZDBUtil.IS_ONPREMISE_BUILD) {
            int allowedQTCount = getAllowedNoOfQTs(zuId, request);
            int currentQTCount = (int)getExistingUserDBDetails(1, zuId);
            if (allowedQTCount >= currentQTCount + noOfQTsToBeAdded) {
                return true;
            }
            if (throwException) {
                throw new ZDBException(EXCEEDING_USR_PLN_QTCOUNT, new Object[]{allowedQTCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isNewDBAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        // In SAS builds a zsoId of -9753 is rejected before any plan check.
        if (ZDBUtil.IS_SAS_BUILD && ZDBServiceOrgAPI.getIfZsoIdExist(zuId).longValue() == -9753L) {
            throw new ZDBException(SCHEMA_DOES_NOT_EXIST, new Object[]{}, null);
        }
        if (isInAnyOfTheFreePlans(zuId, request) || ZDBUtil.IS_ONPREMISE_BUILD) {
            int allowedDBCount = getAllowedNoOfDBs(zuId, request);
            int currentDBCount = (int) getExistingUserDBDetails(3, zuId);
            // One DB is added at a time. Example: an allowance of 5 with 5 existing DBs is
            // rejected.
            if (allowedDBCount >= currentDBCount + 1) {
                return true;
            }
            if (throwException) {
                // On-premise users who are not org admins get a separate error code.
                if (ZDBUtil.IS_SAS_BUILD || (ZDBUtil.IS_ONPREMISE_BUILD && ZDBUtil.isOrgAdminUser())) {
                    throw new ZDBException(EXCEEDING_USR_PLN_DBCOUNT, new Object[]{allowedDBCount}, null);
                }
                throw new ZDBException(EXCEEDING_USR_PLN_DBCOUNT_NONADMIN, new Object[]{allowedDBCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean isNewReportAllowed(Long zuId, Long dbId, int noOfReportsToBeCreated, ZDBRequest req, boolean throwException) throws Exception {
        // Only the plan returned by getPlanId(7) is limited. Every other plan always passes.
        if (getUserPlanId(zuId, req) == ZDBPaymentCache.getPlanId(7)) {
            ZDBDomainMap dm = req.getDomainMap();
            int allowedRepCount = getAllowedNoOfReportsCount(zuId, req);
            int existingReportCount = (int) getExistingUserDBDetails(6, zuId);
            // The global setting falls back to 25. A non-numeric value makes parseInt throw.
            int defaultRepCount = Integer.parseInt(ZDBGlobalSettings.get("recruit.template.rep.count", "25"));
            // The default count is added to the allowance. Example: 10 allowed plus 25 default
            // gives 35, so 30 existing plus 5 passes and 30 plus 6 fails.
            if (allowedRepCount + defaultRepCount >= existingReportCount + noOfReportsToBeCreated) {
                return true;
            }
            if (throwException) {
                if (ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && !dm.isCustomDomain()) {
                    throw new ZDBException(EXCEEDING_USR_PLN_REPORTCOUNT, new Object[]{allowedRepCount}, null);
                }
                throw new ZDBException(SHARED_USR_EXCEEDING_REPORTCOUNT, new Object[]{allowedRepCount}, null);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Check whether publish allowed or not
     */
    public static boolean isPublishAllowed(Long zuId, ZDBRequest req, boolean isRegenerationReq, boolean throwException) throws Exception {
        // When private links are not allowed, the error depends on whether this is a regeneration
        // and whether the caller is the owner outside a custom domain.
        if (!getPvtLinkStatus(zuId, req)) {
            if (throwException) {
                ZDBDomainMap dm = req.getDomainMap();
                if (isRegenerationReq) {
                    if (ZDBSecurityAPI.getZUID().equals(zuId) && !dm.isCustomDomain()) {
                        throw new ZDBException(REGENERATE_VIOLATION, null, null);
                    } else {
                        throw new ZDBException(SHAREDUSR_REGENERATE_VIOLATION, null, null);
                    }
                } else {
                    if (ZDBSecurityAPI.getZUID().equals(zuId) && !dm.isCustomDomain()) {
                        throw new ZDBException(PUBLISHCNT_VIOLATION, null, null);
                    } else {
                        throw new ZDBException(SHAREDUSR_PUBLISHCNT_VIOLATION, null, null);
                    }
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Check whether slide show allowed or not
     */
    public static boolean isSlideshowAllowed(Long zuId, ZDBRequest req) throws Exception {
        // This never returns false. A disallowed slideshow always throws.
        if (!getSlideShowStatus(zuId, req)) {
            throw new ZDBException(SLIDESHOW_NOT_ALLOWED, null, null);
        }
        return true;
    }

    public static int getExistingActiveMailScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        // A user with no DBs has 0 schedules, and no query is run.
        if (dbIds.size() > 0) {
            String schDetString = SQLQueryAPI.getSQLString("ZDBGetActiveSchCount", null, new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(schDetString, null)).intValue();
        }
        return activeSch;
    }

    /**
     * Checks whether additional mail schedule is allowed depending upon the current plan.
     */
    public static boolean isNewMailSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        int allowedMailSchCount = getAllowedNoOfMailSchCount(zuId, request);
        int currentMailSchCnt = getExistingActiveMailScheduleCount(zuId);
        if (allowedMailSchCount >= currentMailSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            // With errType 0 the error is derived. If nothing is allowed and none exist, errType
            // becomes 1 (not supported). If usage is already at or above the allowance, it becomes
            // 2. Otherwise it stays 0 and takes the exceeded branch. Example: 3 allowed, 2 active
            // and 2 new gives the exceeded error with 3.
            if(errType == 0) {
                if (allowedMailSchCount == 0 && currentMailSchCnt == 0) {
                    errType = 1;
                } else if (currentMailSchCnt >= allowedMailSchCount) {
                    errType = 2;
                }
            }
            // A caller passing 1 always gets the not-supported error, whatever the counts.
            if(errType == 1){
                throw new ZDBException(MAIL_NOTSUPPORTED, null, null);
            } else {
                // Custom domains get their own exceeded code. The allowance is passed as the
                // message argument.
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHMAILCOUNT : EXCEEDING_USR_PLN_SCHMAILCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedMailSchCount)}, null);
            }
        }
        return false;
    }
    public static boolean isNewAlertSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        // On-premise builds with data alerts enabled skip the alert limit.
        if(ZDBUtil.IS_ONPREMISE_BUILD && AppResources.getBoolean("zr.dataalert.isenabled")){
            return true;
        }
        int allowedAlertSchCount = getAllowedNoOfAlertSchCount(zuId, request);
        int currentAlertSchCnt = getExistingActiveAlertScheduleCount(zuId);
        if (allowedAlertSchCount >= currentAlertSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            if(errType == 0) {
                if (allowedAlertSchCount == 0 && currentAlertSchCnt == 0) {
                    errType = 1;
                } else if (currentAlertSchCnt >= allowedAlertSchCount) {
                    errType = 2;
                }
            }
            // The errType rules are the same as for mail schedules.
            if(errType == 1){
                throw new ZDBException(ALERT_NOTSUPPORTED, null, null);
            } else {
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHALERTCOUNT : EXCEEDING_USR_PLN_SCHALERTCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedAlertSchCount)}, null);
            }
        }
        return false;
    }
    public static int getExistingActiveAlertScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        // A user with no DBs has 0 alert schedules, and no query is run.
        if (dbIds.size() > 0) {
            String alertCountSqlQuery = SQLQueryAPI.getSQLString("ZRAlertLiveCountQuery", new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(alertCountSqlQuery, null)).intValue();
        }
        return activeSch;
    }
    public static boolean isNewSnapshotSchAllowed(Long zuId, boolean throwException, int newSchCount, ZDBRequest request,int errType) throws Exception {
        int allowedSnapshotSchCount = getAllowedNoOfSnapshotSchCount(zuId, request);
        int currentSnapshotSchCnt = getExistingActiveSnapshotScheduleCount(zuId);

        if (allowedSnapshotSchCount >= currentSnapshotSchCnt + newSchCount) {
            return true;
        }
        if (throwException) {
            if(errType == 0) {
                if (allowedSnapshotSchCount == 0 && currentSnapshotSchCnt == 0) {
                    errType = 1;
                } else if (currentSnapshotSchCnt >= allowedSnapshotSchCount) {
                    errType = 2;
                }
            }
            // The errType rules are the same as for mail schedules.
            if(errType == 1){
                throw new ZDBException(SNAPSHOT_NOTSUPPORTED, null, null);
            } else {
                ZDBErrorCode errCode = request.getDomainMap().isCustomDomain() ? DM_EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT : EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT;
                throw new ZDBException(errCode, new Object[]{Integer.valueOf(allowedSnapshotSchCount)}, null);
            }
        }
        return false;
    }

    public static int getExistingActiveSnapshotScheduleCount(Long zuId) throws Exception {
        ArrayList dbIds = ZDBUserDBDetails.getDBListForAnUser(zuId);
        int activeSch = 0;
        // A user with no DBs has 0 snapshot schedules, and no query is run.
        if (dbIds.size() > 0) {
            String snapshotCountSqlQuery = SQLQueryAPI.getSQLString("ZRGetAllLiveSnapshotsCount", new Object[][]{{"DBIDS", dbIds}});
            activeSch = ((Long) SQLQueryAPI.getFirstValue(snapshotCountSqlQuery, null)).intValue();
        }
        return activeSch;
    }

    /**
     * Check whether multiple DB owners allowed or not
     */
    public static boolean isMutipleDBOwnersAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        boolean status = getMultipleDBOwnerStatus(zuId, request);
        // When throwException is false, a disallowed state is reported by returning false.
        if (!status && throwException) {
            ZDBDomainMap dm = request.getDomainMap();
            if (!dm.isCustomDomain()) {
                throw new ZDBException(MULTIPLE_DBOWNERS_NOT_ALLOWED, null, null);
            } else {
                throw new ZDBException(CUSTOM_DOMAIN_MULTI_DBOWNERS_NOT_ALLOWED, null, null);
            }
        }
        return status;
    }

    public static boolean isDBGroupSharingAllowed(boolean throwException, ZDBRequest request, Long zuId, int errType) throws Exception {
        if (!getDBGroupStatus(zuId, request)) {
            if (throwException) {
                // errType 2 selects the sharing error. Any other value selects the group-creation
                // error.
                ZDBErrorCode zdbErrCode = (errType == 2) ? SHARING_TO_DBGROUP_VIOLATION : CREATE_DBGROUP_VIOLATION;
                throw new ZDBException(zdbErrCode, null, null);
            } else {
                return false;
            }
        }
        return true;
    }
}
