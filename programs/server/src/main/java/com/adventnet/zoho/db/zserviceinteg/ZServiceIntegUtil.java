/*
 * Reads and writes per-user service integration rows through named SQL templates run against the
 * user's service-org database. Every write method then refreshes the user's cached plan details
 * and marks the plan configuration modified. updateConnEntry ties connector state to a status
 * change and collects the affected views. The addConnServiceEntry methods add a valid entry, first
 * putting Free-plan users on a trial.
 */
package com.adventnet.zoho.db.zserviceinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBSalesCRMUtil;
import com.adventnet.zoho.payments.ZDBStoreActions;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorAddOnNames;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZServiceIntegUtil implements ZDBPricingConstants, ZServiceIntegConstants, ConnectorAddOnNames {

    private static Logger logger = Logger.getLogger(ZServiceIntegUtil.class.getName());

    public static void addZServiceEntry(long zuId, String serviceName, int status, Long expiredTime) throws Exception {
        // Trial users get a CRM note before the row is written.
        if (ZDBTrialUser.isTrialUser(zuId, null)) {
            ZDBSalesCRMUtil.addNotes(ZDBZIDUtil.getEmailIdFromZUID(zuId), "Integ setup configured", "Integration setup configured for " + serviceName + " service.");
        }
        Object expTimeObj = expiredTime;
        // A null expiry is passed as TemplateAPI.NULL_OBJECT rather than Java null.
        if (expiredTime == null) {
            expTimeObj = TemplateAPI.NULL_OBJECT;
        }
        // The adapter is keyed by the user's service-org id, so the statement runs against that
        // org's data.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBAddZServiceEntry", new Object[][]{{"ZUID", zuId},
            {"SERVICE_NAME", serviceName},
            {"STATUS", status},
            {"EXPIREDTIME",expTimeObj}}, true);
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        // These calls follow each write so the cached plan details are rebuilt after the row
        // changes.
        ZDBPaymentCache.refreshUserPlanDetails(zuId);
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    public static void updateZServiceStatus(long zuId, String serviceName, int crmStatus) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateZServiceEntry", new Object[][]{{"ZUID", zuId},
            {"SERVICE_NAME", serviceName},
            {"STATUS", crmStatus}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        ZDBPaymentCache.refreshUserPlanDetails(zuId);
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    public static int getZServiceStatus(String serviceName, long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String sql = SQLQueryAPI.getSQLString("ZDBGetZServiceStatus", new Object[][]{{"ZUID", zuId}, {"SERVICE_NAME", serviceName}});
        Object statusObj = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        // With no row the status is 0, which is SERVICE_NOT_ADDED.
        int status = 0;
        if (statusObj != null) {
            status = (Integer) statusObj;
        }
        return status;
    }

    public static HashMap<String, Integer> getAllZServicesStatusMap(long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        HashMap<String, Integer> zServicesVsStatusMap = new HashMap<String, Integer>();
        String sql = SQLQueryAPI.getSQLString("ZDBGetAllZServicesStatus", new Object[][]{{"ZUID", zuId}});
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        for (Object[] serviceObj : result) {
            // Maps service name to status, storing a null status as 0; if a name repeats, the last
            // row's status is kept.
            zServicesVsStatusMap.put((String) serviceObj[0], serviceObj[1] != null ? (Integer) serviceObj[1] : 0);
        }
        return zServicesVsStatusMap;
    }

    public static void removeZServiceEntry(String serviceName, Long zuId) throws Exception {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String delTableRelInfo = SQLQueryAPI.getSQLString("ZDBRemZServiceIntegInfo", new Object[][]{{"SERVICE_NAME", serviceName}, {"ZUID", zuId}});
        SQLQueryAPI.executeUpdate(delTableRelInfo, new RptSQLAdapter(String.valueOf(zsoId)));
        ZDBPaymentCache.refreshUserPlanDetails(zuId);
        ZDBPaymentCache.setPlanConfigModified(zuId);
    }

    public static ArrayList<ConnectorUtil.ConnDetsHolder> updateConnEntry(ZDBRequest req, long zuId, int status, String zServiceName, List<Long> connDBInfoIds) throws Exception {
        ArrayList<ConnectorUtil.ConnDetsHolder> viewsArrList = new ArrayList<ConnectorUtil.ConnDetsHolder>();
        logger.log(Level.INFO, "Account upgrade/downgrade process :: ZUID - {0} :: {2} Connector Addon Status - {1}", new Object[]{zuId, status, zServiceName});
        // On expiry, each connection's dependent view list is collected. On re-enabling,
        // connections set up by another user in the same org are skipped, and only non-null
        // results of enableTablesAlone are kept. Any other status only updates the row.
        if (status == SERVICE_EXPIRED) {
            for (long connDBInfoId : connDBInfoIds) {
                Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(zServiceName).getGroup(), connDBInfoId, req);
                ConnectorUtil.ConnDetsHolder delViewsArr = conn.getDepViewList(req);
                viewsArrList.add(delViewsArr);
            }
        } else if (status == SERVICE_VALID) {
            logger.log(Level.INFO, "Enable Connector DB process :: ZUID - {0}", new Object[]{zuId});
            for (Long connDBInfoId : connDBInfoIds) {
                Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(zServiceName).getGroup(), connDBInfoId, req);
                if (conn.isAnotherUserSetupInSameOrg(req)) {
                    continue;
                }
                ConnectorUtil.ConnDetsHolder resViewsArr = conn.enableTablesAlone(req);
                if (resViewsArr != null) {
                    viewsArrList.add(resViewsArr);
                }
            }
        }
        // The status is written even when the list is empty, and only after every connector is
        // processed, so an exception from a connector leaves the old status in place.
        updateZServiceStatus(zuId, zServiceName, status);	//It refreshes user planDetails and setModified as well
        return viewsArrList;
    }

    public static void addConnServiceEntryForNotAllowedPlans(String planName, ZDBRequest req, String connectAddOnName) throws Exception{
        Long expiredTime = null;
        long zuId = req.getZUID();
        // Free-plan users are moved to the trial of the plan returned for 14, and the change is
        // audited. Other plan names go straight to adding the entry.
        if(planName.equals("Free"))
        {
            long targetPlanId = ZDBPaymentCache.getPlanId(14);
            ZDBPaymentAPI.getPlanId(1);
            long trialPlanId = ZDBPaymentCache.getTrialPlanId(targetPlanId);
            ZDBStoreActions.trialPlanForUser(zuId, trialPlanId, req, false);
            String userProfileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
            String targetPlanName = ZDBPaymentCache.getPlanName(targetPlanId);
            String desc = "Plan changed to " + targetPlanName+ " - 15 days Trial for " +connectAddOnName+" Integration";
            ZDBPaymentAPI.userPlanChangeAudit(trialPlanId, userProfileId, false, true, desc, zuId);
        }
        // expiredTime is still null here, so the entry has no expiry.
        addZServiceEntry(zuId, connectAddOnName, ZServiceIntegConstants.SERVICE_VALID, expiredTime);
    }

    public static void addConnServiceEntryForAllowedPlans(ZDBRequest req, String connectAddOnName) throws Exception {
        long zuId = req.getZUID();
        // Same result as the Free path in addConnServiceEntryForNotAllowedPlans, without the
        // trial.
        addZServiceEntry(zuId, connectAddOnName, ZServiceIntegConstants.SERVICE_VALID, null);
    }
}
