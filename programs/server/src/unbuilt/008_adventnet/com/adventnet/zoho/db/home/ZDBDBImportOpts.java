/*
 * Builds the JSON of import options shown to a user, shaped {"ENABLEDCONNECTORS": {name: {"Beta":
 * bool}}}. Fixed options depend on plugin, on-premise, A+ and custom-domain settings. Connectors
 * come from CONNECTOR_LIST, each kept only if its group's ConnectorCommonInfo enables it, plus a
 * plugin allow-list. A reduced variant lists the options for importing into an existing table.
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

// A connector is shown if it is enabled and, inside a database, also enabled in that database
public class ZDBDBImportOpts implements ConnectorConstants{

    /**
     * Public, mutable list built by double-brace initialization; the static block below may append
     * to it at class load.
     */
    public static final ArrayList<ConnectorService> CONNECTOR_LIST = new ArrayList<ConnectorService>(){{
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
    }};

    static{
        // APM and OPM are offered only on on-premise builds that are not OEM.
        if(ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.IS_OP_OEM) {
            CONNECTOR_LIST.add(ConnectorService.APM);
            CONNECTOR_LIST.add(ConnectorService.OPM);
        }
    }
    
    public static JSONObject getJSONRespForimportOpts(ZDBRequest req, long dbId, boolean isINDB) throws Exception
    {
        JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();
        // One JSONObject is shared as the value of every fixed option, so any change to it shows
        // under all those keys.
        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta", false);
        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();
        // Stays null outside plugin builds. Each contains() call below is reached only when
        // isPlugin is true, because of the short-circuit "||".
        ArrayList<String> allowedConnectors = null;
        if(isPlugin)
        {
            allowedConnectors = APIFactoryProvider.getZRGeneralUtil().getAllowedConnectorsForPlugin();
        }

        if(!isPlugin)
        {
            enabledConnectorList.put("FileImport",isBeta);
            enabledConnectorList.put("FeedsImport",isBeta);
        }
        ZDBDomainMap dm = req.getDomainMap();
        if(!dm.isCustomDomain()) {
            if(dm.isEnableGDrive() && !isPlugin) {
                enabledConnectorList.put("ImportFromCloud",isBeta);
            }
            if(ZDBIntegrationUtil.canShowCloudDbOpt(req) && !isPlugin) {
                enabledConnectorList.put("CloudDB",isBeta);
            }
            // Inside a solution custom domain neither local-database option is added. Outside it,
            // the agent option wins, and local databases are offered only on cloud builds.
            if(!ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain()) {
                if(ZRAgentUtil.isAgentFeatureEnabled() && ZDBIntegrationUtil.canShowLocaldbServiceOpt(req)){
                    enabledConnectorList.put("ImportFromAgent",isBeta);
                } else if(!ZDBUtil.IS_ONPREMISE_BUILD) {
                    // ImportFromLocalDatabases is offered only when ImportFromAgent is not available
                    enabledConnectorList.put("ImportFromLocalDatabases",isBeta);
                }
            }
        }
        for(int i = 0; i < CONNECTOR_LIST.size() ; i++)
        {
            ConnectorService subServiceObj = CONNECTOR_LIST.get(i);
            String service = subServiceObj.getService();
            // Info is looked up by the connector's group; a null result or a disabled service
            // drops the connector.
            ConnectorCommonInfo ci = ZRConnectorFactory.getConnectorCommonInfo(subServiceObj.getGroup());
            if(ci != null && ci.isEnabled(req, service)){
                JSONObject isConnBeta = new JSONObject();
                isConnBeta.put("Beta", ci.isBeta(service));
                if((!isPlugin) || (isPlugin && (allowedConnectors.contains(service)))) {
                    // Inside a database, a connector must also be enabled for dbId; otherwise
                    // continue skips it.
                    if(isINDB) {
                        if(!ci.isEnabledInDB(req, dbId, service)) {
                            continue;
                        }
                    	enabledConnectorList.put(service, isConnBeta);    
                    }
                    enabledConnectorList.put(service, isConnBeta);    
                }
                
            }
        }
        isBeta.put("Beta", false);
        // Inside a database, design view, query table and, for the database owner outside custom
        // domains with snapshots enabled for the user, DataSnapshot. Outside a database, template
        // and blank database.
        if(!isPlugin) {
            if(isINDB){
            	enabledConnectorList.put("UsingDesignView",isBeta);
            	enabledConnectorList.put("QueryTableView",isBeta);
                if (ZRSnapshotUtil.isSnapshotEnabled(req.getZUID())) {
                    if(ZDBSecurityAPI.isDBOwner(dbId, req) && !req.getDomainMap().isCustomDomain()){
                        enabledConnectorList.put("DataSnapshot",isBeta);
                    }
                }
            }
            else{
                enabledConnectorList.put("DatabaseFromTemplate",isBeta);
                enabledConnectorList.put("BlankDatabase",isBeta);
            }
            enabledConnectorList.put("EnterDataRightAway",isBeta);
        }
        // A+ builds that are not OEM add the service-desk and desktop-central integrations,
        // filtered by the plugin allow-list on plugin builds.
        if(ZDBUtil.IS_APLUS_BUILD && !ZDBUtil.IS_OP_OEM){
            if((!isPlugin) || (isPlugin && (allowedConnectors.contains("SDPInteg")))){
                enabledConnectorList.put("SDPInteg",isBeta);
            }
            if((!isPlugin) || (isPlugin && (allowedConnectors.contains("SDPMSPInteg")))){
                enabledConnectorList.put("SDPMSPInteg",isBeta);
            }
            if((!isPlugin) || (isPlugin && (allowedConnectors.contains("SCPInteg")))){
                enabledConnectorList.put("SCPInteg",isBeta);
            }
            if((!isPlugin) || (isPlugin && (allowedConnectors.contains("desktopcentralop")))){
                enabledConnectorList.put("desktopcentralop", isBeta);
            }
        }
        // Off unless the global setting is "true".
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("is.NewConnectorReq.Enabled", "false"))){
            enabledConnectorList.put("NewConnRequest", isBeta);
        }
       	enabledConnectors.put("ENABLEDCONNECTORS",enabledConnectorList);
       	
        return enabledConnectors;
    }

    /**
     * Only fixed options, no connectors. Email-attachment import needs a cloud build and, like the
     * cloud options, is omitted on custom domains. Unlike the others, it is not gated by isPlugin.
     */
    public static JSONObject getJSONRespForimportOptsInSameTbl(ZDBRequest req, long dbId) throws Exception
    {
        JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();
        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta", false);
        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();

        if(!isPlugin)
        {
            enabledConnectorList.put("FileImport",isBeta);
            enabledConnectorList.put("FeedsImport",isBeta);
        }
        ZDBDomainMap dm = req.getDomainMap();
        if(!dm.isCustomDomain()) {
            if(dm.isEnableGDrive() && !isPlugin) {
                enabledConnectorList.put("ImportFromCloud",isBeta);
            }
            if(!ZDBUtil.IS_ONPREMISE_BUILD) {
                enabledConnectorList.put("ImportFromEmailAttachment",isBeta);
            }

            if(ZDBIntegrationUtil.canShowCloudDbOpt(req) && !isPlugin) {
                enabledConnectorList.put("CloudDB",isBeta);
            }
        }
        enabledConnectors.put("ENABLEDCONNECTORS",enabledConnectorList);
        return enabledConnectors;
    }
}
