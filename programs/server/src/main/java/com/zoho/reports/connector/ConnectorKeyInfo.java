package com.zoho.reports.connector;

/**
 * What a service group whose connector runs outside this server is known by here: its
 * connector key and the settings that name its template workspace (as ConnectorCommonInfo names them).
 */
public abstract class ConnectorKeyInfo
{
	private final ConnectorService service;

	protected ConnectorKeyInfo(ConnectorService service)
	{
		this.service = service;
	}

	/** The service key the group's connectors are stored under. */
	public String getConnectorKey()
	{
		return service.getService();
	}

	/** The setting that holds the service's template workspace. */
	public String getTemplateDBIdKey(String service)
	{
		return "connector." + service + ".template.dbid";
	}
}
