/*
 * Connector add-on that keeps the GA service entry and its connections in step with a user's plan.
 * A downgrade to a plan outside ZRGAUtil.DEFAULT_ENABLED_PLAN_LIST marks connections expired, and
 * an upgrade revives expired ones. changePlan adds the entry the first time and starts a trial for
 * free-plan users.
 */
package com.adventnet.zoho.db.zserviceinteg;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.reports.connector.ConnectorAddOn;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ganalytics.ZRGAUtil;

import java.util.ArrayList;
import java.util.List;

public class ZRGAnalyticsService extends ConnectorAddOn {

    int status;

    public ZRGAnalyticsService(ZDBRequest req, Long zuId) throws Exception {
        super(zuId, req, ConnectorService.GA.getService());
    }

    @Override
    public void addService() throws Exception {
        ZServiceIntegUtil.addZServiceEntry(zuId, ConnectorService.GA.getService(), ZServiceIntegConstants.SERVICE_VALID, null);
    }

    @Override
    public ArrayList<ConnectorUtil.ConnDetsHolder> handleDowngrade(String fromPlanName, String toPlanName) throws Exception {
        // Target plans in the list, matched ignoring case, keep the service, so null is returned
        // and nothing changes. Otherwise the returned holders list the views depending on each
        // expired connection.
        if (!(ZDBGeneralUtil.containsElementIgnoreCase(ZRGAUtil.DEFAULT_ENABLED_PLAN_LIST, toPlanName))) {
            List<Long> list = ZRGAUtil.getConnToDowngrade(req, zuId);
            return ZServiceIntegUtil.updateConnEntry(req, zuId, ZServiceIntegConstants.SERVICE_EXPIRED, ConnectorService.GA.getService(), list);
        }
        return null;
    }

    @Override
    public ArrayList<ConnectorUtil.ConnDetsHolder> handleUpgrade(String fromName, String toPlanName, boolean isTrial) throws Exception {
        // Every connector of this service that is currently expired for the user is re-enabled,
        // and the entry is set back to valid.
        List<Long> list = ConnectorUtil.getConnectorsForUser(zuId, ConnectorService.GA.getService(), ZServiceIntegConstants.SERVICE_EXPIRED);
        return ZServiceIntegUtil.updateConnEntry(req, zuId, ZServiceIntegConstants.SERVICE_VALID, ConnectorService.GA.getService(), list);
    }

    public void changePlan() throws Exception {
        // Uses the user from the current security context rather than the zuId given to the
        // constructor.
        long zuId = ZDBSecurityAPI.getZUID();
        int integServiceSts = ZDBPaymentCache.getUserPlanLimits(zuId, req).getZServiceStatus(ConnectorService.GA.getService());
        // Only users whose entry is not yet added are handled. Free-plan users first get a trial
        // through enableTrialForIntegUser, then the entry is added with status 1 (SERVICE_VALID).
        if (integServiceSts == ZServiceIntegConstants.SERVICE_NOT_ADDED) {
            if (ZDBPaymentAPI.isFreePlan(zuId, req)) {
                ZDBPaymentUtil.enableTrialForIntegUser(14,ConnectorService.GA.getService(),zuId,req, false);
            }
            ZServiceIntegUtil.addZServiceEntry(zuId, ConnectorService.GA.getService(), 1, null);
        }
    }
}
