/*
 * Builds the JSON that tells the import screen which data sources to offer. The result is an
 * object holding ENABLEDCONNECTORS, which maps each source key to an object with a Beta flag.
 * Whether a source appears depends on build flags (on-premise, plugin, standard edition), on the
 * request's domain map, on per-connector checks and, for an existing database, on database-level
 * checks. getJSONRespForimportOpts covers both new and existing databases and walks CONNECTOR_LIST
 * through the connector factory. getJSONRespForimportOptsInSameTbl returns a shorter fixed set,
 * and a third method reads a configured popular-connector list.
 */
package com.adventnet.zoho.db.home;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.agent.util.ZRAgentUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ZRConnectorFactory;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds static methods only; implementing ConnectorConstants lets the interface's constants be
 * used unqualified.
 */
public class ZDBDBImportOpts implements ConnectorConstants {
    /**
     * Connector services checked in this order by the loop in getJSONRespForimportOpts; a service
     * appears only if its group has common info and the checks there pass. The list is public and
     * mutable, so adding or removing entries changes the result of every later call.
     */
    public static final ArrayList<ConnectorService> CONNECTOR_LIST = new ArrayList<ConnectorService>()
    {{
    	add(ConnectorService.CRM);
        add(ConnectorService.ZOHOCRM);
        add(ConnectorService.SF);
        add(ConnectorService.DATAPREP);
        add(ConnectorService.MSCRM);
        add(ConnectorService.HUBSPOT);
        add(ConnectorService.ZSALESIQ);
        add(ConnectorService.ZBOOKS);
        add(ConnectorService.ZOHOBOOKS);
        add(ConnectorService.ZINVOICE);
        add(ConnectorService.ZINVENTORY);
        add(ConnectorService.ZSUBSCRIPTIONS);
        add(ConnectorService.XERO);
        add(ConnectorService.QUICKBOOKS);
        add(ConnectorService.QBDESKTOP);
        add(ConnectorService.STRIPE);
        add(ConnectorService.ECOM);
        add(ConnectorService.SAGE);
        add(ConnectorService.SHOPIFY);
        add(ConnectorService.ERPLY);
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
        add(ConnectorService.SITE24X7);
        add(ConnectorService.PASSWORDMANAGERPRO);
        add(ConnectorService.PAM360);
        add(ConnectorService.EVENTBRITE);
        add(ConnectorService.EXACTONLINE);
        add(ConnectorService.APM);
        add(ConnectorService.OPM);
        add(ConnectorService.JIRASOFT_OP);
        add(ConnectorService.JIRASOFT_CLOUD);
    }};

    /**
     * Returns the enabled-connector map; isINDB true means the import targets the existing
     * database dbId, false means a new database. The super admin of adminzsoId is looked up once
     * and used by the cloud-database and agent checks.
     */
    public static JSONObject getJSONRespForimportOpts(ZDBRequest req, long dbId, boolean isINDB, Long adminzsoId) throws Exception {

        Long adminZuId = ZDBServiceOrgAPI.getSuperAdmin(adminzsoId);
        JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();
        // One Beta=false object is stored under every fixed key; all those entries share this
        // instance, so changing it would change each of them.
        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta",false);

        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();
        boolean isStandardEdition = APIFactoryProvider.getZRGeneralUtil().isStandardEdition();
        APIFactoryProvider.getZRGeneralUtil().isPersonalEdition();
        // On-premise plugin and standard editions are limited to the connectors allowed for the plugin
        boolean showAllConnectors = ZDBUtil.IS_ONPREMISE_BUILD ? !isPlugin && !isStandardEdition  : true;

        // Stays null when all connectors are shown; every later contains() call tests
        // showAllConnectors first, so the null is not dereferenced in that case.
        ArrayList<String> allowedConnectors = null;
        if(!showAllConnectors) {
        	allowedConnectors = APIFactoryProvider.getZRGeneralUtil().getAllowedConnectorsForPlugin();
        }
        // File sources appear in full editions and, in restricted editions, only when importing
        // into an existing database; e.g. an on-premise plugin build gets them with isINDB true
        // but not with isINDB false.
        if (showAllConnectors || isINDB) {
        	enabledConnectorList.put("FileImport",isBeta);
        	enabledConnectorList.put("LocalDrive",isBeta);
        	enabledConnectorList.put("FTP",isBeta);
        	enabledConnectorList.put("FeedsImport",isBeta);
        }

	    ZADomainMap dm = req.getDomainMap();
        // Custom domains get none of the cloud storage, cloud database, agent or pasted-data keys
        // below.
        if(!dm.isCustomDomain()) {
        	if(dm.isEnableGDrive() && (showAllConnectors))
		    {
		        enabledConnectorList.put("ImportFromCloud",isBeta);
		        enabledConnectorList.put("GoogleDrive",isBeta);
                enabledConnectorList.put("ZohoDocs",isBeta);
                enabledConnectorList.put("ZohoWorkDrive", isBeta);
		        enabledConnectorList.put("Dropbox",isBeta);
		        enabledConnectorList.put("Box",isBeta);
		        enabledConnectorList.put("Onedrive",isBeta);
				// Object-storage import is offered on cloud builds only.
				if (!ZDBUtil.IS_ONPREMISE_BUILD) {
	                enabledConnectorList.put("AmazonS3",isBeta);
				}
		    }
		    // All cloud database keys are added together, only when the integration check passes
		    // for the super admin and all connectors are shown.
		    if((ZDBIntegrationUtil.canShowCloudDbOpt(req,adminZuId)) && (showAllConnectors))
		    {
		        enabledConnectorList.put("CloudDB",isBeta);
                enabledConnectorList.put("AmazonRDS",isBeta);
                enabledConnectorList.put("AmazonRedshift",isBeta);
                enabledConnectorList.put("AmazonAthena",isBeta);
                enabledConnectorList.put("MicrosoftAzure",isBeta);
                enabledConnectorList.put("GoogleBigQuery",isBeta);
                enabledConnectorList.put("GoogleCloudSQL",isBeta);
                enabledConnectorList.put("Snowflake",isBeta);
                enabledConnectorList.put("OracleCloud",isBeta);
                enabledConnectorList.put("IBMCloud",isBeta);
                enabledConnectorList.put("HerokuPostgreSQL",isBeta);
                enabledConnectorList.put("RackspaceCloud",isBeta);
                enabledConnectorList.put("Panoply",isBeta);
                enabledConnectorList.put("OtherCloudServices",isBeta);
		    }
		    if(!ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain() && (showAllConnectors))
		    {
                // With the agent feature on and local database service allowed, the agent keys are
                // added (MongoDB skipped when dm.isZohoAU() is true); otherwise the local-database
                // key is added instead, so the two sets never appear together.
                if(ZRAgentUtil.isAgentFeatureEnabled(adminZuId) && ZDBIntegrationUtil.canShowLocaldbServiceOpt(req,adminZuId))
                {
                    enabledConnectorList.put("ImportFromAgent",isBeta);
                    enabledConnectorList.put("MsSql",isBeta);
                    if(!dm.isZohoAU()) enabledConnectorList.put("MongoDB",isBeta);
                }
                else
                {
                    enabledConnectorList.put("ImportFromLocalDatabases",isBeta);
                }
            }
            // Gated only on the plugin build, not on showAllConnectors, but still inside the
            // non-custom-domain branch.
            if(!isPlugin) {
                enabledConnectorList.put("PastedData",isBeta);
            }
        }

        for(int i=0;i<CONNECTOR_LIST.size();i++) {
            ConnectorService subServiceObj = CONNECTOR_LIST.get(i);
            String service = subServiceObj.getService();
            // Common info is looked up by group, so several services can share one
            // ConnectorCommonInfo; a null result skips the service.
            ConnectorCommonInfo ci = ZRConnectorFactory.getConnectorCommonInfo(subServiceObj.getGroup());

            if((ci != null) && (ci.isEnabled(req, service)))
            {
                // Each service gets its own Beta object because the flag comes from ci.isBeta and
                // can differ per service.
                JSONObject isConnBeta = new JSONObject();
                isConnBeta.put("Beta",ci.isBeta(service));
                // In restricted editions a service passes if either its own name or its group name
                // is in the allowed list; e.g. with a list holding only a group name, every
                // enabled service of that group is added.
                if((showAllConnectors || allowedConnectors.contains(service)) || allowedConnectors.contains(subServiceObj.getGroup())) {
	                // For an existing database the connector must also be enabled for dbId,
	                // otherwise it is left out.
	                if (isINDB) {
	                    if(ci.isEnabledInDB(req, dbId, service))
	                    {
	                        enabledConnectorList.put(service,isConnBeta);
	                    }
	                } else {
	                    enabledConnectorList.put(service,isConnBeta);
	                }
                }
	        }
    	}

    	// Sets the shared object to false again before reuse; nothing above changes it, so earlier
    	// entries keep Beta=false.
    	isBeta.put("Beta",false);
    	if (showAllConnectors) {
            // Existing databases get the view-building options, plus DataSnapshot only for the
            // database owner outside custom domains; new databases get the template and blank
            // options instead.
            if (isINDB) {
                enabledConnectorList.put("UsingDesignView",isBeta);
                enabledConnectorList.put("QueryTableView",isBeta);
                if(ZDBSecurityAPI.isDBOwner(dbId, req) && !req.getDomainMap().isCustomDomain()) {
                    enabledConnectorList.put("DataSnapshot",isBeta);
                }
            } else {
		    	enabledConnectorList.put("DatabaseFromTemplate",isBeta);
		    	enabledConnectorList.put("BlankDatabase",isBeta);
		    }
	        enabledConnectorList.put("EnterDataRightAway",isBeta);
    	}


        // These integration keys are offered only for new databases when IS_APLUS_BUILD is set and
        // IS_OP_OEM is not; in restricted editions each is checked against the allowed list
        // separately.
        if(ZDBUtil.IS_APLUS_BUILD && !ZDBUtil.IS_OP_OEM && !isINDB) {
            if(showAllConnectors || allowedConnectors.contains("SDPInteg")) {
                enabledConnectorList.put("SDPInteg", isBeta);
            }
            if(showAllConnectors || allowedConnectors.contains("SDPMSPInteg")) {
                enabledConnectorList.put("SDPMSPInteg", isBeta);
            }
            if(showAllConnectors || allowedConnectors.contains("SCPInteg")) {
                enabledConnectorList.put("SCPInteg", isBeta);
            }
            
        }

        // Added on cloud builds outside custom domains, whatever showAllConnectors and isINDB are.
        if(!dm.isCustomDomain() && !ZDBUtil.IS_ONPREMISE_BUILD) {
        	enabledConnectorList.put("MissingDatasource",isBeta);
        }

        // The map is wrapped under one key, so callers read it from ENABLEDCONNECTORS.
        enabledConnectors.put("ENABLEDCONNECTORS",enabledConnectorList);

        return enabledConnectors;
    }

    /**
     * Variant for importing into an existing table. It has no CONNECTOR_LIST loop and no
     * allowed-connector list, and its cloud-database check takes only the request.
     */
    public static JSONObject getJSONRespForimportOptsInSameTbl(ZDBRequest req, long dbId) throws Exception {

    	JSONObject enabledConnectors = new JSONObject();
        JSONObject enabledConnectorList = new JSONObject();

        JSONObject isBeta = new JSONObject();
        isBeta.put("Beta",false);

        boolean isPlugin = APIFactoryProvider.getZRGeneralUtil().isPluginBuild();
        boolean isStandardEdition = APIFactoryProvider.getZRGeneralUtil().isStandardEdition();

        // Same edition rule as above; e.g. an on-premise standard edition gets false, and because
        // there is no allowed list it simply loses every key gated here.
        boolean showAllConnectors = ZDBUtil.IS_ONPREMISE_BUILD ? !isPlugin && !isStandardEdition : true;

        if (showAllConnectors) {
        	enabledConnectorList.put("LocalDrive",isBeta);
        	enabledConnectorList.put("FTP",isBeta);
        	enabledConnectorList.put("FeedsImport",isBeta);
        }

	    ZADomainMap dm = req.getDomainMap();
        if(!dm.isCustomDomain()) {
        	if(dm.isEnableGDrive() && (showAllConnectors))
		    {
		        enabledConnectorList.put("GoogleDrive",isBeta);
                enabledConnectorList.put("ZohoDocs",isBeta);
                enabledConnectorList.put("ZohoWorkDrive", isBeta);
		        enabledConnectorList.put("Dropbox",isBeta);
		        enabledConnectorList.put("Box",isBeta);
		        enabledConnectorList.put("Onedrive",isBeta);
				if (!ZDBUtil.IS_ONPREMISE_BUILD) {
		            enabledConnectorList.put("AmazonS3",isBeta);
				}
		    }
        	// Email attachment import is cloud-only and, unlike most keys here, not gated on
        	// showAllConnectors.
        	if(!ZDBUtil.IS_ONPREMISE_BUILD) {
	        	enabledConnectorList.put("ImportFromEmailAttachment",isBeta);
        	}
        	if((ZDBIntegrationUtil.canShowCloudDbOpt(req)) && (showAllConnectors)) {
        		enabledConnectorList.put("CloudDB",isBeta);
                enabledConnectorList.put("AmazonRDS",isBeta);
                enabledConnectorList.put("AmazonRedshift",isBeta);
                enabledConnectorList.put("AmazonAthena",isBeta);
                enabledConnectorList.put("MicrosoftAzure",isBeta);
                enabledConnectorList.put("GoogleBigQuery",isBeta);
                enabledConnectorList.put("GoogleCloudSQL",isBeta);
                enabledConnectorList.put("Snowflake",isBeta);
                enabledConnectorList.put("OracleCloud",isBeta);
                enabledConnectorList.put("IBMCloud",isBeta);
                enabledConnectorList.put("HerokuPostgreSQL",isBeta);
                enabledConnectorList.put("RackspaceCloud",isBeta);
                enabledConnectorList.put("Panoply",isBeta);
                enabledConnectorList.put("OtherCloudServices",isBeta);
        	}
        	// On-premise builds outside custom domains always get local database import here, even
        	// in plugin or standard editions; there is no agent branch.
        	if(ZDBUtil.IS_ONPREMISE_BUILD) {
	        	enabledConnectorList.put("ImportFromLocalDatabases",isBeta);
        	}
        }
        // Outside the custom-domain check, so custom domains still get pasted data unless it is a
        // plugin build.
        if(!isPlugin) {
        	enabledConnectorList.put("PastedData",isBeta);
        }

        enabledConnectors.put("ENABLEDCONNECTORS",enabledConnectorList);
        return enabledConnectors;
    }

    /**
     * Returns the configured popular-connector list with an empty default; custom domains get an
     * empty string without the configuration being read.
     */
    public static String getMostPopularConnectorsList(ZDBRequest req) throws Exception {
        return !req.getDomainMap().isCustomDomain() ? ZDBGeneralUtil.getPropFromConfiguration("zdb.import.connector.mostpopularlist", "") : "";
    }


}
