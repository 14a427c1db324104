/*
 * Builds the JSON that tells the import-options menu which data sources to offer, mapping each
 * option name to a small object holding a "Beta" flag. getJSONRespForimportOpts combines build
 * flags, the edition and plugin answers from the ZRGeneralUtil implementation, the request's
 * domain map, per-connector enablement from ConnectorCommonInfo and a global setting.
 * getJSONRespForimportOptsInSameTbl returns a shorter list with no per-connector entries. Both
 * wrap their map under the key ENABLEDCONNECTORS and keep no state between calls beyond the fixed
 * CONNECTOR_LIST.
 */
package com.adventnet.zoho.db.home;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZDBDBImportOpts implements ConnectorConstants {

    /**
     * Connectors checked one by one when building import options. The double-brace initializer
     * makes an anonymous ArrayList subclass filled once when the class loads. The list order sets
     * the order in which connectors are checked.
     */
    public static final ArrayList<ConnectorService> CONNECTOR_LIST = new ArrayList<ConnectorService>() {
        {
            add(ConnectorService.CRM);
            add(ConnectorService.ZOHOCRM);
            add(ConnectorService.SF);
            add(ConnectorService.MSCRM);
            add(ConnectorService.HUBSPOT);
            add(ConnectorService.ZBOOKS);
            add(ConnectorService.XERO);
            add(ConnectorService.QUICKBOOKS);
            add(ConnectorService.QBDESKTOP);
            add(ConnectorService.STRIPE);
            add(ConnectorService.ECOM);
            add(ConnectorService.SHOPIFY);
            add(ConnectorService.ZOHODESK);
            add(ConnectorService.ZENDESK);
            add(ConnectorService.TWDESK);
            add(ConnectorService.ZP);
            add(ConnectorService.TW);
            add(ConnectorService.GOOGLE_ANALYTICS);
            add(ConnectorService.GAD);
            add(ConnectorService.BINGADS);
            add(ConnectorService.TWITTERADS);
            add(ConnectorService.FBADS);
            add(ConnectorService.LINKEDINADS);
            add(ConnectorService.ZCAMPAIGNS);
            add(ConnectorService.MCHIMP);
            add(ConnectorService.SURVEY);
            add(ConnectorService.SURVEYGIZMO);
            add(ConnectorService.SURVEYMONKEY);
            add(ConnectorService.RECRUIT);
            add(ConnectorService.ZOHOPEOPLE);
            add(ConnectorService.CREATOR);
            add(ConnectorService.BT);
            add(ConnectorService.FBPAGES);
            add(ConnectorService.FBCOMP);
            add(ConnectorService.TWITTER);
            add(ConnectorService.TWITTER_INSIGHTS);
            add(ConnectorService.YOUTUBE);
            add(ConnectorService.SNOW);
            add(ConnectorService.DESKTOP_CENTRAL_OP);
            add(ConnectorService.PATCH_MANAGER_PLUS_CLOUD);
            add(ConnectorService.PATCH_MANAGER_PLUS_OP);
            add(ConnectorService.MOBILE_DEVICE_MANAGER_OP);
            add(ConnectorService.ZSALESIQ);
            add(ConnectorService.SITE24X7);
            add(ConnectorService.PASSWORDMANAGERPRO);
            add(ConnectorService.PAM360);
            add(ConnectorService.EVENTBRITE);
            add(ConnectorService.EXACTONLINE);
            add(ConnectorService.SAGE);
            add(ConnectorService.APM);
            add(ConnectorService.OPM);
            add(ConnectorService.JIRASOFT_OP);
            add(ConnectorService.JIRASOFT_CLOUD);
        }
    };

    /**
     * isINDB selects between options for an existing database (checked against dbId) and options
     * for creating a new one. A shared isBeta object is reused as the value for every
     * non-connector option, so all those entries refer to the same JSONObject.
     */
    public static JSONObject getJSONRespForimportOpts(ZDBRequest req, long dbId, boolean isINDB) throws Exception {
        JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();
        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta", false);
        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();
        boolean isStandardEdition = APIFactoryProvider.getZRGeneralUtil().isStandardEdition();
        APIFactoryProvider.getZRGeneralUtil().isPersonalEdition();

        // when showAllConnectors is false, only the connectors allowed for the plugin are shown
        boolean showAllConnectors = (!ZDBUtil.IS_ONPREMISE_BUILD) || (!isPlugin && !isStandardEdition);
        ArrayList<String> allowedConnectors = null;
        if (!showAllConnectors) {
            // Left null when all connectors are shown; the later contains() calls are only reached
            // when showAllConnectors is false, because || short-circuits.
            allowedConnectors = APIFactoryProvider.getZRGeneralUtil().getAllowedConnectorsForPlugin();
        }
        // Inside a database, file and feed import stay available even on a restricted plugin or
        // standard-edition build.
        if (showAllConnectors || isINDB) {
            enabledConnectorList.put("FileImport", isBeta);
            enabledConnectorList.put("FeedsImport", isBeta);
        }

        ZDBDomainMap dm = req.getDomainMap();
        // On a custom domain, cloud-drive, cloud-database, agent and local-database options are
        // all skipped.
        if (!dm.isCustomDomain()) {
            if (dm.isEnableGDrive() && showAllConnectors) {
                enabledConnectorList.put("ImportFromCloud", isBeta);
            }
            if (ZDBIntegrationUtil.canShowCloudDbOpt(req) && showAllConnectors) {
                enabledConnectorList.put("CloudDB", isBeta);
            }
            if(!ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain()) {
                // Agent import, which is not limited by showAllConnectors, takes precedence; the
                // local-databases option appears only on cloud builds where agent import is not
                // offered.
                if (ZRAgentUtil.isAgentFeatureEnabled() && ZDBIntegrationUtil.canShowLocaldbServiceOpt(req)) {
                    enabledConnectorList.put("ImportFromAgent", isBeta);
                } else if (!ZDBUtil.IS_ONPREMISE_BUILD) {
                    enabledConnectorList.put("ImportFromLocalDatabases", isBeta);
                }
            }
        }
        for (int i = 0; i < CONNECTOR_LIST.size(); i++) {
            ConnectorService subServiceObj = CONNECTOR_LIST.get(i);
            String service = subServiceObj.getService();
            // Connector info is looked up by the connector's group rather than its service, and a
            // null result skips the connector.
            ConnectorCommonInfo ci = ZRConnectorFactory.getConnectorCommonInfo(subServiceObj.getGroup());
            if (ci != null && ci.isEnabled(req, service)) {
                JSONObject isConnBeta = new JSONObject();
                // Each connector gets its own beta object, because its flag can differ from the
                // shared isBeta.
                isConnBeta.put("Beta", ci.isBeta(service));
                // A restricted build admits a connector whose service name or group name appears
                // on the allow-list.
                if (showAllConnectors || allowedConnectors.contains(service) || allowedConnectors.contains(subServiceObj.getGroup())) {
                    	if (isINDB) {
                            // Inside a database, a connector not enabled for this dbId is skipped
                            // entirely through continue, so it never reaches the put below.
                            if (!ci.isEnabledInDB(req, dbId, service)) {
                                continue;
                            }
                            enabledConnectorList.put(service, isConnBeta);
                        }
                    enabledConnectorList.put(service, isConnBeta);
                }
            }
        }
        isBeta.put("Beta", false);
        // Design view, query table, snapshot, template, blank-database and enter-data options
        // appear only when all connectors are shown, so restricted builds never offer them.
        if (showAllConnectors) {
            if (isINDB) {
                enabledConnectorList.put("UsingDesignView", isBeta);
                enabledConnectorList.put("QueryTableView", isBeta);
                // DataSnapshot needs three things: snapshots enabled for the requesting user, that
                // user owning the database, and a non-custom domain.
                if (ZRSnapshotUtil.isSnapshotEnabled(req.getZUID()) && ZDBSecurityAPI.isDBOwner(dbId, req) && !req.getDomainMap().isCustomDomain()) {
                    enabledConnectorList.put("DataSnapshot", isBeta);
                }
            } else {
                enabledConnectorList.put("DatabaseFromTemplate", isBeta);
                enabledConnectorList.put("BlankDatabase", isBeta);
            }
            enabledConnectorList.put("EnterDataRightAway", isBeta);
        }
        // The three SDP integrations are offered only on this build type, outside OEM, when
        // creating rather than inside a database, and each must be allowed by name on restricted
        // builds.
        if (ZDBUtil.IS_APLUS_BUILD && !ZDBUtil.IS_OP_OEM && !isINDB) {
            if (showAllConnectors || allowedConnectors.contains("SDPInteg")) {
                enabledConnectorList.put("SDPInteg", isBeta);
            }
            if (showAllConnectors || allowedConnectors.contains("SDPMSPInteg")) {
                enabledConnectorList.put("SDPMSPInteg", isBeta);
            }
            if (showAllConnectors || allowedConnectors.contains("SCPInteg")) {
                enabledConnectorList.put("SCPInteg", isBeta);
            }
        }
        // for new connector request feature - displaying req new connector option in import opts menu
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("is.NewConnectorReq.Enabled", "false"))) {
            enabledConnectorList.put("NewConnRequest", isBeta);
        }
        enabledConnectors.put("ENABLEDCONNECTORS", enabledConnectorList);
        return enabledConnectors;
    }

    public static JSONObject getJSONRespForimportOptsInSameTbl(ZDBRequest req, long dbId) throws Exception {
        JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();
        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta", false);
        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();
        boolean isStandardEdition = APIFactoryProvider.getZRGeneralUtil().isStandardEdition();
        // Same rule as in getJSONRespForimportOpts, but there is no allow-list here: a restricted
        // build simply drops file, feed, cloud-drive and cloud-database options.
        boolean showAllConnectors = (!ZDBUtil.IS_ONPREMISE_BUILD) || (!isPlugin && !isStandardEdition);
        if (showAllConnectors) {
            enabledConnectorList.put("FileImport", isBeta);
            enabledConnectorList.put("FeedsImport", isBeta);
        }
        ZDBDomainMap dm = req.getDomainMap();
        if (!dm.isCustomDomain()) {
            if (dm.isEnableGDrive() && showAllConnectors) {
                enabledConnectorList.put("ImportFromCloud", isBeta);
            }
            // Offered only on cloud builds, where showAllConnectors is always true, and only on
            // non-custom domains because it sits inside that check.
            if(!ZDBUtil.IS_ONPREMISE_BUILD){
                enabledConnectorList.put("ImportFromEmailAttachment", isBeta);
            }
            if(ZDBIntegrationUtil.canShowCloudDbOpt(req) && showAllConnectors) {
                enabledConnectorList.put("CloudDB", isBeta);
            }
        }
        enabledConnectors.put("ENABLEDCONNECTORS", enabledConnectorList);
        return enabledConnectors;
    }
}
