/*
 * Gathers licence and deployment usage figures into one insertion-ordered map of named values. The
 * constructor builds an admin request that later feeds the org-plan and payment lookups.
 * collectAndGetData runs the add steps in a fixed order and returns the same map. Each step
 * catches and logs its own exceptions, so a failing lookup only leaves that step's keys out while
 * the remaining steps still run.
 */
package com.adventnet.zoho.db.onpremise.metrack.usage.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppUsageMetrics {
    private static final Logger LOGGER = Logger.getLogger(AppUsageMetrics.class.getName());
    /**
     * A LinkedHashMap keeps keys in the order collectData adds them, so a Gson dump of this map
     * lists the metrics in that order.
     */
    private final Map<String,Object> appUsageMetrics= new LinkedHashMap<>();
    /**
     * Built for the "Admin" name in the constructor; the user-licence and schedule-mail steps take
     * the org and user IDs from it.
     */
    private final ZDBRequest dummyRequest;

    /**
     * If the request cannot be set up the constructor throws, so an instance never exists without
     * one.
     */
    public AppUsageMetrics() throws Exception{
        dummyRequest= InitialSetup.setDummyRequestForZROP("Admin");
    }

    /**
     * Returns the field itself, so a second call re-runs every step and overwrites the existing
     * keys with fresh values.
     */
    public Map<String,Object> collectAndGetData(){
        this.collectData();
        return appUsageMetrics;
    }

    /**
     * The call order here fixes the key order of the result map.
     */
    public void collectData() {
        addUserLicenseInfo();
        addViewerLicenseInfo();
        addCGLicenseInfo();
        addScheduleMailsLicInfo();
        addAppServerLicInfo();
        addHAInfo();
        addMultiAppInfo();
    }

    public Map<String, Object> getAppUsageMetrics() {
        return appUsageMetrics;
    }

    private void addUserLicenseInfo() {
        try {
            // Both counts are read before any put, so if either lookup throws, neither
            // user-licence key is added.
            long total = ZAOrgPlanAPI.getAllowedUserCount(dummyRequest.getZSOID(), dummyRequest);
            long used = APIFactoryProvider.getZRGeneralUtil().getActiveUserCount();
            // A total of 100000 is reported as the string "Unrestricted"; any other total, such as
            // 250, is stored as the number 250. The used count is always stored as a number.
            if(total==100000L){
                appUsageMetrics.put("Total_User_Licenses","Unrestricted");
            }
            else {
                appUsageMetrics.put("Total_User_Licenses",total);
            }
            appUsageMetrics.put("Used_User_Licenses", used);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching user license info: {0}", e.getMessage());
        }
    }

    private void addViewerLicenseInfo(){
        try {
            // Uses the same read-then-put pattern and 100000 rule as the user-licence step, but
            // for viewer counts.
            long total= ZROPLicenseUtil.getAllowedNoOfRoUsers();
            long used=ZROPUserMgmtHandler.getActiveRoUsersCount();
            if(total==100000L){
                appUsageMetrics.put("Total_Viewer_Licenses","Unrestricted");
            }
            else {
                appUsageMetrics.put("Total_Viewer_Licenses", total);
            }
            appUsageMetrics.put("Used_Viewer_Licenses",used);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching viewer license info: {0}", e.getMessage());
        }
    }

    private void addCGLicenseInfo(){
        try {
            // Follows the same 100000 rule, applied to publish counts.
            long total= ZROPLicenseUtil.getAllowedPublishCount();
            long used=ZROPLicenseUtil.getUsedPublishSessionCount();
            if(total==100000L){
                appUsageMetrics.put("Total_CG_Licenses","Unrestricted");
            }
            else {
                appUsageMetrics.put("Total_CG_Licenses", total);
            }
            appUsageMetrics.put("Used_CG_Licenses",used);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching CG license info: {0}", e.getMessage());
        }
    }

    private void addScheduleMailsLicInfo(){
        try {
            // Unlike the other steps, this one compares against 1000000, so an allowed count of
            // 100000 here is stored as a number.
            int allowed=ZAOrgPlanAPI.getAllowedMailSchedulerCount(dummyRequest.getZSOID(), dummyRequest, 2);
            int used=ZDBPaymentAPI.getExistingActiveMailScheduleCount(dummyRequest.getZUID(),dummyRequest, dummyRequest.getZSOID());
            if(allowed==1000000){
                appUsageMetrics.put("Total_Schedule_Mail","Unrestricted");
            }
            else {
                appUsageMetrics.put("Total_Schedule_Mail", allowed);
            }
            appUsageMetrics.put("Used_Schedule_Mail",used);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching schedule mails license info: {0}", e.getMessage());
        }
    }

    private void addAppServerLicInfo(){
        try {
            // Both node counts come from the same manager instance; if either call throws, neither
            // key is put.
            int allowed=MultiAppLicenseManager.getInstance().getAllowedNodesCount();
            int used=MultiAppLicenseManager.getInstance().getConfiguredNodesCount();
            appUsageMetrics.put("Allowed_App_Servers",allowed);
            appUsageMetrics.put("Used_App_Servers",used);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching app server license info: {0}", e.getMessage());
        }
    }

    private void addHAInfo(){
        try {
            boolean isHAEnabled=HAHelper.isDataBaseHAEnabled();
            appUsageMetrics.put("HA_Enabled",isHAEnabled);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching HA info: {0}", e.getMessage());
        }
    }

    private void addMultiAppInfo(){
        try {
            // Multi-app is true when the peer-node list has at least one entry. An empty list
            // gives false, and an exception leaves the key absent.
            boolean isMultiAppEnabled=!PCAppDistribution.INSTANCE().getPeerNodes().isEmpty();
            appUsageMetrics.put("Multi_App_Enabled",isMultiAppEnabled);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while fetching Multi App info: {0}", e.getMessage());
        }
    }
}
