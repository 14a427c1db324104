package com.zoho.reports.connector.restapi;

import com.zoho.reports.connector.ConnectorCommonInfo;

/** What the connectors of a group that reads a server's REST API share. */
public abstract class RESTAPIConnCommonInfo extends ConnectorCommonInfo
{
	protected RESTAPIConnCommonInfo(String group)
	{
		super(group);
	}
}
