/*
 * Holds string keys, fixed database display names, task and class names as strings, and a few
 * mutable static values shared across the server. Almost every member is public static final, so
 * callers read the values directly. The exceptions are isControllerActive and the cloud-drive
 * credential strings, which are plain static fields that any code may reassign at runtime, with
 * one value per JVM.
 */
package com.adventnet.zoho.db.constants;

import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Constants that are used across the system.
 */
public class ZDBConstants {
	public static final String ZROP="ZROP";
	public static final String DBID="DBID";
	public static final String DBNAME="DBNAME";
	
	public static final String CREATEDBFROMXMLTEMPLATE="CREATEDBFROMXMLTEMPLATE";
	public static final String XMLTODB= "XMLTODB";
    /**
     * Display names of databases created for particular integrations; unlike the keys above, they
     * contain spaces and mixed case.
     */
    public static final String SERVICEDESKPLUS_DBNAME="ME_ServiceDesk_Plus_Analytics";
    public static final String SERVICEDESKPLUSMSP_DBNAME="ME_ServiceDesk_Plus_MSP_Analytics";
    public static final String GA_DBNAME="Google Advanced Analytics";
    public static final String STRIPE_DBNAME ="Stripe Analytics";
    public static final String TWDESK_DBNAME = "Teamwork Desk Insights";
    public static final String TWPROJECTS_DBNAME ="Teamwork Projects Analytics";
	public static final String SFCRM_DBNAME ="Salesforce CRM Analytics";
	public static final String QBOOKS_DBNAME ="QuickBooks Analytics";
	public static final String MCHIMP_DBNAME = "MailChimp Analytics";
	public static final String HUBSPOT_DBNAME = "HubSpot CRM Advanced Analytics";
	public static final String ZENDESK_DBNAME = "Zendesk Insights";
	public static final String XERO_DBNAME = "Xero Analytics";
	public static final String MSCRM_DBNAME = "Microsoft Dynamics CRM Analytics";
    public static final String INS_SYNC_MONITOR_TASK_NAME = "ZRINSTSYNCMONITOR";
    /**
     * Fully qualified class names are kept as strings, so this file has no compile-time dependency
     * on those classes.
     */
    public static final String INS_SYNC_MONITOR_CLASS_NAME = "com.zoho.reports.connector.instantsync.ZRInstantSyncMonitor";
    public static final String IMPLEMENT_GEO_CLASS = "com.adventnet.zoho.db.metadata.ZDBGeoMapRedisAPI";

	public static final String AUDIT_LOG_DBID_USER_PROP="AUDIT_LOG_DBID";
	public static final String ACCESS_LOG_OBJID_USER_PROP="ACCESS_LOG_OBJID";
	/**
	 * Mutable and shared by every caller in the JVM; it starts as false, and nothing here sets it.
	 */
	public static boolean isControllerActive=false;
	
	public static final String ACTIVITY_LOG_OBJID_USER_PROP = "ACTIVITY_LOG_OBJID";

	/**
	 * Unmodifiable view over an anonymous ArrayList subclass filled in its instance initializer,
	 * so add or remove on it throws UnsupportedOperationException; it lists the five user-defined
	 * type codes treated as numeric.
	 */
	public static final List<Long> NUMERIC_DATA_TYPES = Collections
			.unmodifiableList(new ArrayList<Long>() {{
				add(ZDBUserDefinedTypeAPI.CURRENCY);
				add(ZDBUserDefinedTypeAPI.PERCENT);
				add(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
				add(ZDBUserDefinedTypeAPI.NUMBER);
				add(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER);
			}});

	/**
	 * OAuth client credentials of the cloud drive integrations in the on-premise edition: empty until the
	 * administrator's settings are loaded (OnpremiseGadgetsServlet), then the configured values.
	 */
	public static String dummy_GDRIVE_OP_CLIENTID = "";
	/**
	 * Client id and secret come in pairs for each provider; all start as empty strings and stay
	 * reassignable because they are not final.
	 */
	public static String dummy_GDRIVE_OP_CLIENTSECRET = "";
	public static String dummy_BOX_OP_CLIENTID = "";
	public static String dummy_BOX_OP_CLIENTSECRET = "";
	public static String dummy_DROPBOX_OP_CLIENTID = "";
	public static String dummy_DROPBOX_OP_CLIENTSECRET = "";
	public static String dummy_ONEDRIVE_OP_CLIENTID = "";
	public static String dummy_ONEDRIVE_OP_CLIENTSECRET = "";
	public static String dummy_SHAREPOINT_OP_CLIENTID = "";
	public static String dummy_SHAREPOINT_OP_CLIENTSECRET = "";
	/** The SharePoint account found for the configured credentials. */
	public static String dummy_ACCOUNT_ID_SHAREPOINT = "";
}
