package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.db.zohoone.ZohoSuiteHandlerUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;

/**
 *
 * This class provides APIs to check plan restrictions for a user
 * 
 */
public class ZDBPaymentAPI implements ZDBPricingConstants, ZDBPaymentErrorCodes, ZDBSecurityConstants, ConnectorConstants,
        ZDBIntegConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZRSalesCRMProperties {

    public static int getUserScheduleImportCount(Long zuId, Long zsoId) throws Exception{
      int currentSchCount;
      String qry;
      // On-premise builds take a single count from the general util and ignore zuId and zsoId.
      // Otherwise five separate per-source counts for the owner are summed, each read from the
      // org's adapter.
      if(ZDBUtil.IS_ONPREMISE_BUILD){
          currentSchCount = APIFactoryProvider.getZRGeneralUtil().getScheduleImportCount();
      }else{
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCount",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountMultisheet",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountCloud",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountMsAccess",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
        qry = SQLQueryAPI.getSQLString("ZDBGetUserSchImportCountOData",new Object[][] {{"OWNER_ZUID", zuId}},true);
        currentSchCount =  currentSchCount + ((Long)SQLQueryAPI.getFirstValue(qry,new RptSQLAdapter(zsoId.toString()))).intValue();
      }
        
        return currentSchCount;
    }
    
    public static boolean isScheduledImportAllowed(boolean throwException, ZDBRequest request, Long zuId, boolean isDBOwner) throws Exception{
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
        int allowedSchCount = getAllowedNoOfScheduledImports(zuId,request);
        SQLQueryAPI.getSQLString("ZDBGetUserSchImportCount",new Object[][] {{"OWNER_ZUID", zuId}},true);
        int currentSchCount = getUserScheduleImportCount(zuId, zsoId);
        // One more import must still fit under the limit. With an allowance of 5, a current count
        // of 4 passes and a count of 5 fails.
        if(allowedSchCount >= currentSchCount + 1){
           return true;
        }else if(throwException){
           ZDBDomainMap dm = request.getDomainMap();
           // A database owner who is not on a custom domain gets the owner error code. Every other
           // caller gets the shared-user code, with the same allowance as its argument.
           if(isDBOwner && !dm.isCustomDomain()){
               throw new ZDBException(SCH_IMPORT_NOT_ALLOWED, new Object[]{allowedSchCount}, null);
           }else{
               throw new ZDBException(SHARED_USR_SCH_IMPORT_NOT_ALLOWED, new Object[]{allowedSchCount}, null);
           }
        }
        return false;
    }
    
    public static boolean isRebrandAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        boolean rebrand = getRebrandStatus(zuId, request);
        if (!rebrand && throwException) {
            throw new ZDBException(REBRAND_NOT_ALLOWED, null, null);
        }
        return rebrand;
    }
    
    public static boolean isBackUpAllowed(Long zuId, boolean throwException, ZDBRequest request) throws Exception {
        boolean backUp = getBackUpStatus(zuId, request);
        if (!backUp && throwException) {
            throw new ZDBException(BACKUP_NOT_ALLOWED, null, null);
        }
        return backUp;
    }
    
    public static void isCopyViewsAllowed(Long zuId, Long dbId, ArrayList<Long> viewIds, boolean copyData, ZDBRequest request, String createdByService) throws Exception {
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if (isIntegReq) { // requests from integration services are not restricted
            return;
        }
        int qtCount = 0;
        int rowCount = 0;
        int reportCount = 0;
        // Counts are gathered for all views first, so each limit is checked once against the
        // combined total rather than view by view.
        for (int i = 0; i < viewIds.size(); i++) {
            Long viewId = viewIds.get(i);
            ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
            int objType = (int) vc.viewDet[8];
            if (objType == 6) {
                qtCount++;
            }
            // Row counts are added only when data is copied. Copying the structure alone adds no
            // rows.
            if (objType == 0 && copyData) {
                rowCount += ZRResource.getTableRowCountbyObjId(viewId);
            }
            if (objType != 6 && objType != 0) {
                reportCount++;
            }
        }
        // The checks run in the order QT, rows, reports. The first one that fails throws, and the
        // later checks are not reached.
        if (qtCount > 0) {
            boolean qtOk = isNewQTAllowed(zuId, qtCount, false, request);
            if (!qtOk) {
                int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB, new Object[]{allowedQTCount}, null);
            }
        }
        if (rowCount > 0) {
            boolean rowOk = isNewRowAllowed(zuId, rowCount, false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB, new Object[]{allowedRowCount}, null);
            }
        }
        if (reportCount > 0) {
            boolean reportOk = isNewReportAllowed(zuId, dbId, reportCount, request, false);
            if (!reportOk) {
                int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
            }
        }

    }
    
    public static void isCopyViewAllowed(Long zuId,Long dbId, Long viewId, boolean copyData, ZDBRequest request, String createdByService) throws Exception{
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if(isIntegReq) { // requests from integration services are not restricted
            return;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        int objType = (int)vc.viewDet[8];
        if(objType == 6) {
            boolean qtOk = isNewQTAllowed(zuId, 1, false, request);
            if (!qtOk){
                int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB,new Object[]{allowedQTCount},null);
            }
        }
        if(objType == 0 && copyData) {
            Long rowCount = ZRResource.getTableRowCountbyObjId(viewId);
            boolean rowOk = isNewRowAllowed(zuId, rowCount,false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB,new Object[]{allowedRowCount},null);
            }
        }
        if (objType != 6 && objType != 0) {
            boolean reportOk = isNewReportAllowed(zuId, dbId, 1, request, false);
            if (!reportOk) {
                int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
            }
        }
        
    }
    
    
    public static Object[] isCopyDBAllowed(Long zuId, Long dbId, boolean copyData, ZDBRequest request, String createdByService, ZDBCopyDBOptions cpDBOpts) throws Exception {
        boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
        if(isIntegReq) { // requests from integration services are not restricted
            // This has the same four-slot shape that getDBDetails returns, so callers can read
            // both results the same way.
            return new Object[]{0,ZERO,0,0};
        }
        // The database-count check runs before any per-object count is gathered.
        isNewDBAllowed(zuId, true, request);
        return getDBDetails(zuId, dbId, copyData, request,cpDBOpts.selectedObjIds);
    }
    
    public static Object[] getDBDetails(Long zuId, Long dbId, boolean copyData, ZDBRequest request, String selectedObjIds) throws Exception {
        int qtCount = ZRResource.getQTCountForDB(dbId, selectedObjIds);
        boolean qtOk = isNewQTAllowed(zuId, qtCount, false, request);
        if (!qtOk) {
            int allowedQTCount = ZDBPaymentAPI.getAllowedNoOfQTs(zuId, request);
            throw new ZDBException(ZDBPaymentErrorCodes.QTCNT_VIOLATION_COPY_DB, new Object[]{allowedQTCount}, null);
        }
        int reportCount = ZRResource.getReportCountForDB(dbId, selectedObjIds);
        boolean reportOk = isNewReportAllowed(zuId, dbId, reportCount, request, false);
        if (!reportOk) {
            int allowedReportCount = ZDBPaymentAPI.getAllowedNoOfReportsCount(zuId, request);
            throw new ZDBException(ZDBPaymentErrorCodes.REPORTCNT_VIOLATION_COPY_DB, new Object[]{allowedReportCount}, null);
        }
        // Rows are counted only when data is copied. Otherwise the returned row count stays 0.
        long rowCount = 0L;
        if (copyData) {
            rowCount = ZRResource.getRowCountOfDB(dbId);
            boolean rowOk = isNewRowAllowed(zuId, rowCount, false, dbId, request);
            if (!rowOk) {
                long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId, request);
                throw new ZDBException(ZDBPaymentErrorCodes.ROWCNT_VIOLATION_COPY_DB, new Object[]{allowedRowCount}, null);
            }
        }
        // The layout is {qtCount, rowCount, 1, reportCount}, and the third slot is always 1 here.
        return new Object[]{qtCount, rowCount, 1, reportCount};
    }
    
    public static boolean isInAnyOfTheFreePlans(Long zuId, ZDBRequest request) throws Exception {
        Long userPlanId = getUserPlanId(zuId, request);
        // This is true only when the user's plan matches cached plan 0 or cached plan 7.
        if ((userPlanId.longValue() != ZDBPaymentCache.getPlanId(0) )&& (userPlanId.longValue() != ZDBPaymentCache.getPlanId(7)) ) {
            return false;
        }
        return true;
    }
    
    public static boolean isFreePlan(Long zuId, ZDBRequest request) throws Exception {
        // When getIfZsoIdExist returns -9753L, the user counts as free without a plan lookup.
        if (ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request) == -9753L) {
            return true;
        }
        long usrPlanId = getUserPlanId(zuId, request);
        return isFreePlan(zuId, usrPlanId);
    }
    
    public static boolean isFreePlan(Long zuId, long usrPlanId) throws Exception {
        long freePlan = ZDBPaymentCache.getPlanId(0);
        if (usrPlanId == freePlan) {
            return true;
        }
        return false;
    }

    public static boolean isBasicPlan(Long zuId, ZDBRequest request) throws Exception {
        long usrPlanId = getUserPlanId(zuId, request);
        Long freePlan = ZDBPaymentCache.getPlanId(12);
        if (usrPlanId == freePlan.longValue()) {
            return true;
        }
        return false;
    }
    
    public static boolean isZohoOnePaidPlanUserAddonCountPresent(ArrayList<Object[]> addOnDetails) {
        if (addOnDetails == null) {
            return Boolean.FALSE;
        }
        for (Object[] addOn : addOnDetails) {
            // 3331 is the Zoho One user add-on id
            if (3331L == ((long)addOn[0])) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public static int getZohoOneUserAddonCount(ArrayList<Object[]> addOnDetails) {
        // Unlike isZohoOnePaidPlanUserAddonCountPresent, this does not accept a null list. It
        // returns 0 when no entry carries id 3331.
        for (Object[] addOn : addOnDetails) {
            if (3331L == ((long)addOn[0])) {
                return (int) addOn[1];
            }
        }
        return 0;
    }

    public static boolean isReActivation(Long zuId, ZDBRequest request) throws Exception {
        String profile = getUserProfileId(zuId, request);
        boolean isFree = ZDBPaymentAPI.isFreePlan(zuId, request);
        // Reactivation needs all three conditions: a free plan, no add-ons, and a profile id that
        // isValidProfileId accepts.
        if (isFree && ZDBPaymentAPI.getUserAddOns(zuId, request).size() == 0 && ZDBPaymentAPI.isValidProfileId(profile)) {
            return true;
        }
        return false;
    }
    
    public static boolean isValidProfileId(String profile) {
        // "-1" and trial-prefixed ids are both rejected. A null profile is not handled and throws.
        if (profile.equalsIgnoreCase("-1") || profile.startsWith(TRIAL_PROFILEID_PREFIX)) {
            return false;
        }
        return true;
    }
    public static long getServiceId(long dbId, ZDBRequest request) throws Exception {
        // 100 is kept when no rule below matches, including when createdService is null or empty.
        long serviceId = 100L;
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,request);
        String createdService = dbConf.getCreatedByService();
        Object isUploadTool = request.getOptionalBooleanParam("ZOHO_UPLOADTOOL");
        // Upload-tool requests default to 2. The sdp, scp and sdpmsp services still map to 8, 9
        // and 10, just as they do without the tool.
        if (isUploadTool != null && (boolean) isUploadTool) {
            serviceId = 2L;
            if (createdService!=null && !createdService.equals("")) {
                if("zdbintegsdp".equals(createdService)) {
                    serviceId = 8L;
                }else if("zdbintegscp".equals(createdService)){
                    serviceId = 9L;
                }else if("zdbintegsdpmsp".equals(createdService)){
                    serviceId = 10L;
                }
            }
        } else {
            if (createdService!=null && !createdService.equals("")) {
                if("zdbintegreports".equals(createdService)) {
                    serviceId = 1L;
                } else if ("zdbintegcreator".equals(createdService)) {
                    serviceId = 3L;
                } else if ("zdbintegdocs".equals(createdService)) {
                    serviceId = 5L;
                } else if ("zdbintegrecruit".equals(createdService)) {
                    serviceId = 6L;
                } else if ("zdbintegzsm".equals(createdService)) {
                    serviceId = 7L;
                } else if("zdbintegsdp".equals(createdService)) {
                    serviceId = 8L;
                }else if("zdbintegscp".equals(createdService)){
                    serviceId = 9L;
                }else if("zdbintegsdpmsp".equals(createdService)){
                    serviceId = 10L;
                }
            }
        }      
        return serviceId;
    }

    public static String getUserRecurringAmount(Long zuId, ZDBRequest request) throws Exception {
        String userRecurringAmount = "0.00";
        String profileId = ZDBPaymentAPI.getUserProfileId(zuId, request);
        boolean isValidProfile = ZDBPaymentAPI.isValidProfileId(profileId);
        boolean isFree = ZDBPaymentAPI.isFreePlan(zuId, request);
        // Because && binds tighter than ||, the store is queried only for a valid profile that is
        // either on a paid plan or on the free plan with at least one add-on. Every other case
        // returns "0.00".
        if (isValidProfile && !isFree || isValidProfile && isFree && ZDBPaymentAPI.getUserAddOns(zuId, request).size() > 0) {
            userRecurringAmount = ZDBStoreActions.getUserRecurringAmount(profileId, zuId, request);
        }
        return userRecurringAmount;
    }

    public static double getUserCostPerTerm(Long zuId, ZDBRequest request) throws Exception {
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            return 1.0;
        }
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);

        // The plan cost is multiplied by the billing period, then discounted 5% for 6 and 10% for
        // 12. For example, a cost of 20 with a term of 12 gives 240 * 0.90 = 216.00, and with a
        // term of 6 gives 120 * 0.95 = 114.00.
        int term = (int) ZDBPaymentAPI.getUserBillingPeriod(zuId, false, request);
        double costPerTerm = upConf.cost * term;
        // A zero cost returns here, before any discount or rounding is applied.
        if (costPerTerm == 0) {
            return costPerTerm;
        }
        if (term == 6) {
            costPerTerm = costPerTerm * .95;
        } else if (term == 12) {
            costPerTerm = costPerTerm * .90;
        }
        costPerTerm = ZDBPaymentUtil.roundDouble(costPerTerm, 2);
        return costPerTerm;
    }
    public static boolean isReportsPaidUser(ZDBRequest request) throws Exception {
        Long zuId = request.getZUID();
        // Trial, CRM Plus and suite users count as not paid whatever their plan id, so they are
        // ruled out before the plan comparison.
        if (ZDBTrialUser.isTrialUser(zuId, request) || ZohoBundleHandlerUtil.isCRMPlusUser(zuId) || ZohoSuiteHandlerUtil.isZohoSuiteUser(zuId)) {
            return false;
        }
        Long planId = getUserPlanId(zuId, request);
        // The paid plans are cached plan indexes 1 to 5 and 12 to 15.
        if (planId.longValue() == ZDBPaymentCache.getPlanId(1)||planId.longValue() == ZDBPaymentCache.getPlanId(2) || planId.longValue() == ZDBPaymentCache.getPlanId(3) || planId.longValue() == ZDBPaymentCache.getPlanId(4) ||
                planId.longValue() == ZDBPaymentCache.getPlanId(5) || planId.longValue() == ZDBPaymentCache.getPlanId(12)  || planId.longValue() == ZDBPaymentCache.getPlanId(13) || planId.longValue() == ZDBPaymentCache.getPlanId(14)
                || planId.longValue() == ZDBPaymentCache.getPlanId(15)) {
            return true;
        }
        return false;
    }
    public static String getUserPlanName(Long zuId, ZDBRequest request) throws Exception {
        long planId = -1;
        // If the plan lookup fails, the name of plan 7201L is returned instead of the error.
        try {
            planId = getUserPlanId(zuId, request);
        }catch(Exception ex) {
            planId = 7201L;
        }
        return ZDBPaymentCache.getPlanName(planId);
    }

    public static String getUserPlanNameForOrg(Long zuId) throws Exception {
        long planId = -1;
        long ZSOID= ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        // This reads the plan id straight from the database through the org adapter rather than
        // through the plan cache. A failed read falls back to 7201L.
        String sqlString = SQLQueryAPI.getSQLString("ZDBGetUserPlanId", new Object[][]{{"USER_ZUID", zuId}});
        try {
            planId = (long) SQLQueryAPI.getFirstValue(sqlString, new RptSQLAdapter(ZSOID + ""));
        } catch (Exception exe) {
            planId = 7201L;
        }
        // The plan name is taken from column index 2 of the cached plan row.
        return (String) ZDBPaymentCache.planIdToRow.get(planId).get(2);
    }

    public static long getUserPlanId(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.planId;
    }
    public static long getAllowedNoOfRows(Long zuId, ZDBRequest request) throws Exception {
       UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
       return upConf.userRowCount;
    }
    
    public static long getAllowedNoOfRowsForTransactionTime(Long zuId, ZDBRequest request) throws Exception {
       // This uses the transaction-time lookup with its flag set to false, not the general limits
       // lookup used by getAllowedNoOfRows.
       UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimitsForTrsactionTime(zuId, request,false);
       return upConf.userRowCount;
    }

    public static long getAllowedNoOfAPIUnitsPerDay(Long zuId, ZDBRequest req) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
        return upConf.allowedAPIUnits;
    }
    
    /**
     * This bypasses the plan cache and takes the row limit from slot 2 of the plan-limits query
     * result.
     */
    public static long rowsAllowedForUserPlan(Long zuId) throws Exception {
            Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
            String userDetQry = SQLQueryAPI.getSQLString("ZDBGetUserPlanLimits", new Object[][]{{"ZUID", zuId}});
            Object[] userUnits = SQLQueryAPI.getFirstResultAsArray(userDetQry, new RptSQLAdapter(zsoId.toString()));
            return (Long)userUnits[2];
    }
    
    public static int getAllowedNoOfDBs(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.userDBCount;
    }

    public static int getAllowedNoOfQTs(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.userQtCount;
    }

    public static int getAllowedNoOfSharedUsers(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.sharedUserCount;
    }
    public static int getAllowedNoOfMailSchCount(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.mailSchCount;
    }
    public static int getAllowedNoOfScheduledImports(Long zuId, ZDBRequest request) throws Exception {
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, request);
        return upConf.scheduledImportCount;
    }
}
