/*
 * Finds which sample databases are available on an on-premise install by reading their database
 * IDs from system properties, and offers them in three ways. A static table maps lowercase sample
 * keys to property names. getAvailableOPSampleKeys walks that table to list the keys that have an
 * ID, and getSampleDBIDForKey looks up one key. updateViewModel puts a meta-tag header and one ID
 * per hard-coded property name into request attributes. Every ID read goes through getDemoDBID,
 * which turns a missing property into an empty string.
 */
package com.adventnet.zoho.db.onpremise.sampledb;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * View controller for the sample-database page; the lookup helpers are static, so other code can
 * call them without an instance.
 */
public class ZROPSampleDatabases extends DefaultViewController implements JavaScriptConstants {

	/**
	 * Static mapping from sample integration key (lowercase) to the
	 * system property key that stores its on-premise sample-db ID.
	 */
	private static final Map<String, String> SAMPLE_KEY_TO_PROPERTY_MAP = new HashMap<String, String>();

	static {
		// Keys must stay lowercase, because getSampleDBIDForKey lowercases its argument before the
		// lookup, so a mixed-case key here could never be matched. The map is filled once when the
		// class loads, and the code here only reads it after that.
		SAMPLE_KEY_TO_PROPERTY_MAP.put("sdpinteg",                  "ME_ServiceDesk_Plus_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("sdpmspinteg",               "ME_ServiceDesk_Plus_MSP_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("scpinteg",                  "ME_SupportCenter_Plus_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("itoa",                      "ManageEngine_IT_Operational_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("passwordmanagerpro",        "Password_Manager_Pro_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("pam",                       "PAM360_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("patchmanagerplusop",        "Patch_Manager_Plus_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("mobiledevicemanagerop",     "Mobile_Device_Manager_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("desktopcentralop",          "Desktop_Central_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("sdpod",                     "ServiceDesk_Plus_Cloud_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("aeinteg",                   "Asset_Explorer_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("endpointcentralop",         "Endpoint_Central_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("endpointcentralopmsp",      "Endpoint_Central_MSP_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("mobiledevicemanageropmsp",  "MDM_MSP_Analytics_SampleDB_DBID");
		// Two keys may share one property. Here opm and apm resolve to the same ID, so
		// getAvailableOPSampleKeys lists both of them or neither.
		SAMPLE_KEY_TO_PROPERTY_MAP.put("opm",                       "OpManager_and_AppManager_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("apm",                       "OpManager_and_AppManager_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("supportcenterplus",         "SupportCenter_Plus_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("twdesk",                    "Teamwork_Desk_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("twprojects",                "Teamwork_Projects_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("jiraservicemgmt",           "Jira_Service_Management_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("nagiosxi",                  "Nagios_XI_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("ivanti",                    "Ivanti_Neurons_for_ITSM_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("ga4",                       "Google_Analytics_GA4_Anlaytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("googleanalytics",           "Google_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("mscrm",                     "Microsoft_Dynamics_CRM_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("zendesk",                   "Zendesk_Insights_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("sf",                        "Salesforce_CRM_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("twproject",                 "Teamwork_Projects_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("ganalytics",                "Google_Advanced_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("qbooks",                    "QuickBooks_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("xero",                      "Xero_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("mailchimp",                 "MailChimp_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("hubspot",                   "HubSpot_CRM_Advanced_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("stripe",                    "Stripe_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("servicenow",                "ServiceNow_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("jirasoftcloud",             "Jira_Software_Cloud_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("freshdesk",                 "Freshdesk_Analytics_SampleDB_DBID");
		SAMPLE_KEY_TO_PROPERTY_MAP.put("sales",                     "Super_Store_Sales_SampleDB_DBID");
	}

	/**
	 * Returns a JSON array of sample package keys whose demo org is available on-premise.
	 * Includes only entries where a non-empty DBID is found in the system properties.
	 */
	public static JSONArray getAvailableOPSampleKeys() {
		// The entries come from a HashMap, so the order of keys in the returned array is not fixed
		// and need not match the order in which they were put in.
		JSONArray availableKeys = new JSONArray();
		for (Map.Entry<String, String> entry : SAMPLE_KEY_TO_PROPERTY_MAP.entrySet()) {
			String sampleKey   = entry.getKey();
			String propertyKey = entry.getValue();
			// getDemoDBID returns an empty string for an unset property, so the emptiness test is
			// what drops samples that have no ID. For example, if only
			// Super_Store_Sales_SampleDB_DBID is set, the result is ["sales"].
			String dbId = getDemoDBID(propertyKey);
			if (dbId != null && !dbId.isEmpty()) {
				// Every stored key is already lowercase, so lowercasing here leaves it unchanged.
				availableKeys.put(sampleKey.toLowerCase());
			}
		}
		return availableKeys;
	}

	/**
	 * Returns the on-premise demo org DBID for the given sample integration key,
	 * or null if the key is null or not mapped.
	 */
	public static String getSampleDBIDForKey(String sampleKey) {
		// Guards the toLowerCase call below, which would otherwise throw on a null key.
		if (sampleKey == null) {
			return null;
		}
		// The lookup ignores case for the caller: "SDPInteg" becomes "sdpinteg" and matches its
		// entry. Any key not in the table falls through and returns null.
		String propertyKey = SAMPLE_KEY_TO_PROPERTY_MAP.get(sampleKey.toLowerCase());
		if (propertyKey != null) {
			// A mapped key whose property is unset returns an empty string, not null. Callers
			// therefore get two results to tell apart: null means an unknown key, and "" means a
			// known key with no ID configured.
			return getDemoDBID(propertyKey);
		}
		return null;
	}

    /**
     * Fills request attributes. A fixed header of meta tags goes in first, then one attribute per
     * sample ID. Each ID comes from getDemoDBID, so an unset property still produces an attribute,
     * holding an empty string, rather than leaving it absent.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        String hdr = "<meta name='keywords' content='online reporting, online reporting application, online bi, online charting, online data visualization, online business intelligence, online analytics, online reports, online database, database reporting, data analysis, web reporting, web charts, web based reports, web bi, crystal reports web, on demand bi, on demand reporting, on demand business intelligence, hosted reports, hosted reporting service, hosted business intelligence, hosted bi, hosted analytics, spreadsheet to database, ad hoc reporting, business intelligence service, reporting tool, saas reporting, saas bi, saas business intelligence, business analytics, import ms access database, information visualization'><meta name='description' content='Zoho Analytics is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'><meta name='abstract' content='Zoho Reports is a free Online Reporting and Business Intelligence service. Intuitive drag-and-drop driven interface enables easy reporting and indepth analysis. Supports Data Import/Export, Charts, Pivot Table, Cross Tabs, Table Views, SQL Querying, Sharing & Collaboration, Strong security, Report Embed in Website.'>";
        // The header is stored as raw markup under META_VIEWDESCRIPTION. It is a constant string
        // and is not built from any request data.
        viewCtx.getRequest().setAttribute( "META_VIEWDESCRIPTION", hdr );

        HttpServletRequest request = viewCtx.getRequest();

        // These property names are written out here rather than read from
        // SAMPLE_KEY_TO_PROPERTY_MAP. Adding a sample to the map therefore does not add a request
        // attribute, and a property read here need not have a map entry. Changing one list leaves
        // the other as it is.
        request.setAttribute( "ZROP_ME_SDP_DBID", getDemoDBID("ME_ServiceDesk_Plus_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ME_SDPMSP_DBID", getDemoDBID("ME_ServiceDesk_Plus_MSP_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_SALES_DBID", getDemoDBID("Super_Store_Sales_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_GOOGLE_ANALYTICS_DBID", getDemoDBID("Google_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ME_SCP_DBID", getDemoDBID("ME_SupportCenter_Plus_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ITOA", getDemoDBID("ManageEngine_IT_Operational_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_PMP_DBID", getDemoDBID("Password_Manager_Pro_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_PAM_DBID", getDemoDBID("PAM360_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_PATCHMP_DBID", getDemoDBID("Patch_Manager_Plus_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_MDM_DBID", getDemoDBID("Mobile_Device_Manager_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_DC_DBID", getDemoDBID("Desktop_Central_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_SDPOD_DBID", getDemoDBID("ServiceDesk_Plus_Cloud_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ASSET_EXPLORER_DBID", getDemoDBID("Asset_Explorer_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ENDPOINT_CENTRAL_DBID", getDemoDBID("Endpoint_Central_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ENDPOINT_CENTRAL_MSP_DBID", getDemoDBID("Endpoint_Central_MSP_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_MDM_MSP_DBID", getDemoDBID("MDM_MSP_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_OP_MANAGER_AND_APP_MANAGER_DBID", getDemoDBID("OpManager_and_AppManager_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_SUPPORT_CENTER_PLUS_DBID", getDemoDBID("SupportCenter_Plus_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_TEAMWORK_DESK_DBID", getDemoDBID("Teamwork_Desk_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_TEAMWORK_PROJECTS_DBID", getDemoDBID("Teamwork_Projects_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_JIRA_SERVC_MGMNT_DBID", getDemoDBID("Jira_Service_Management_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_NAGIOS_XI_DBID", getDemoDBID("Nagios_XI_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_IVANTI_DBID", getDemoDBID("Ivanti_Neurons_for_ITSM_Analytics_SampleDB_DBID")) ;

        // A second group of attributes, filled the same way. The order of the setAttribute calls
        // has no effect, because each one writes a different attribute name and none reads
        // another.
        request.setAttribute( "ZROP_GA4_DBID", getDemoDBID("Google_Analytics_GA4_Anlaytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_MSCRM_DBID", getDemoDBID("Microsoft_Dynamics_CRM_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_ZENDESK_DBID", getDemoDBID("Zendesk_Insights_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_SF_DBID", getDemoDBID("Salesforce_CRM_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_TW_PROJECT_DBID", getDemoDBID("Teamwork_Projects_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_GANALYTICS_DBID", getDemoDBID("Google_Advanced_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_QBOOKS_DBID", getDemoDBID("QuickBooks_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_XERO_DBID", getDemoDBID("Xero_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_MCHIMP_DBID", getDemoDBID("MailChimp_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_HUBSPOT_DBID", getDemoDBID("HubSpot_CRM_Advanced_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_TW_DESK_DBID", getDemoDBID("Teamwork_Desk_Insights_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_STRIPE_DBID", getDemoDBID("Stripe_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_SNOW_DBID", getDemoDBID("ServiceNow_Analytics_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_JIRASOFTCLOUD_DBID", getDemoDBID("Jira_Software_Cloud_SampleDB_DBID")) ;
        request.setAttribute( "ZROP_FRESHDESK_DBID", getDemoDBID("Freshdesk_Analytics_SampleDB_DBID")) ;
    }

    /**
     * Reads the property through ZDBUtil.getZdbSysProbValue and turns a null result into an empty
     * string. When the first result is non-null, it calls the method a second time and returns
     * that value. Every ID lookup in this class passes through here, so an unset property reaches
     * callers as "".
     */
    public static String getDemoDBID(String dbKey) {
        // Returns "" if not found (not null).
        return ZDBUtil.getZdbSysProbValue(dbKey) == null ? "" : ZDBUtil.getZdbSysProbValue(dbKey);
    }
}
