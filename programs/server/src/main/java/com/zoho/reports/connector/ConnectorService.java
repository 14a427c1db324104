package com.zoho.reports.connector;

/**
 * The services a connector imports from: each with its service name (as stored with a connection)
 * and the group of services that share one connector and its common settings.
 */
public enum ConnectorService
{
	APM("apm", "APM"),
	BINGADS("bingads", "BINGADS"),
	BT("bt", "BT"),
	CREATOR("creator", "CREATOR"),
	CRM("crm", "CRM"),
	DATAPREP("dataprep", "DATAPREP"),
	DESKTOP_CENTRAL_OP("desktop_central_op", "DESKTOPCENTRAL"),
	ECOM("ecom", "ECOM"),
	ERPLY("erply", "ERPLY"),
	EVENTBRITE("eventbrite", "EVENTBRITE"),
	EXACTONLINE("exactonline", "EXACTONLINE"),
	FBADS("fbads", "FBADS"),
	FBCOMP("fbcomp", "FBCOMP"),
	FBPAGES("fbpages", "FBPAGES"),
	GA("ga", "GA"),
	GAD("gad", "GAD"),
	GOOGLE_ANALYTICS("google_analytics", "GA"),
	HUBSPOT("hubspot", "HUBSPOT"),
	JIRASD_CLOUD("jirasd_cloud", "JIRA"),
	JIRASD_OP("jirasd_op", "JIRA"),
	JIRASOFT_CLOUD("jirasoft_cloud", "JIRA"),
	JIRASOFT_OP("jirasoft_op", "JIRA"),
	JIRASOFT_OPPLUGIN("jirasoft_opplugin", "JIRA"),
	LINKEDINADS("linkedinads", "LINKEDINADS"),
	MCHIMP("mchimp", "MCHIMP"),
	MOBILE_DEVICE_MANAGER_OP("mobile_device_manager_op", "DESKTOPCENTRAL"),
	MSCRM("mscrm", "MSCRM"),
	OPM("opm", "OPM"),
	OPMMSP("opmmsp", "OPM"),
	PAM360("pam360", "PMP"),
	PASSWORDMANAGERPRO("passwordmanagerpro", "PMP"),
	PATCH_MANAGER_PLUS_CLOUD("patch_manager_plus_cloud", "DESKTOPCENTRAL"),
	PATCH_MANAGER_PLUS_OP("patch_manager_plus_op", "DESKTOPCENTRAL"),
	QBDESKTOP("qbdesktop", "QBDESKTOP"),
	QUICKBOOKS("quickbooks", "QUICKBOOKS"),
	RECRUIT("recruit", "RECRUIT"),
	SAGE("sage", "SAGE"),
	SF("sf", "SF"),
	SHOPIFY("shopify", "SHOPIFY"),
	SITE24X7("site24x7", "SITE24X7"),
	SNOW("snow", "SNOW"),
	STRIPE("stripe", "STRIPE"),
	SURVEY("survey", "SURVEY"),
	SURVEYGIZMO("surveygizmo", "SURVEYGIZMO"),
	SURVEYMONKEY("surveymonkey", "SURVEYMONKEY"),
	TW("tw", "TW"),
	TWDESK("twdesk", "TWDESK"),
	TWITTER("twitter", "TWITTER"),
	TWITTERADS("twitterads", "TWITTERADS"),
	TWITTER_INSIGHTS("twitter_insights", "TWITTER_INSIGHTS"),
	XERO("xero", "XERO"),
	YOUTUBE("youtube", "YOUTUBE"),
	ZBOOKS("zbooks", "ZBOOKS"),
	ZCAMPAIGNS("zcampaigns", "ZCAMPAIGNS"),
	ZENDESK("zendesk", "ZENDESK"),
	ZINVENTORY("zinventory", "ZBOOKS"),
	ZINVOICE("zinvoice", "ZBOOKS"),
	ZOHOBOOKS("zohobooks", "ZBOOKS"),
	ZOHOCRM("zohocrm", "ZOHOCRM"),
	ZOHODESK("zohodesk", "ZOHODESK"),
	ZOHOPEOPLE("zohopeople", "ZOHOPEOPLE"),
	ZP("zp", "ZP"),
	ZSALESIQ("zsalesiq", "ZSALESIQ"),
	ZSUBSCRIPTIONS("zsubscriptions", "ZBOOKS");

	private final String service;
	private final String group;

	ConnectorService(String service, String group)
	{
		this.service = service;
		this.group = group;
	}

	public String getService()
	{
		return service;
	}

	public String getGroup()
	{
		return group;
	}

	/** The service of the given name (in any case), or null when there is none. */
	public static ConnectorService getByService(String service)
	{
		for (ConnectorService s : values())
		{
			if (s.service.equalsIgnoreCase(service))
			{
				return s;
			}
		}
		return null;
	}
}
