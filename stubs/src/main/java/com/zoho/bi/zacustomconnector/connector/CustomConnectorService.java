// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.connector;

/** A custom connector a user may import from: its name and version. */
public class CustomConnectorService
{
	private final String connectorName;
	private final Long versionId;

	public CustomConnectorService(String connectorName, Long versionId)
	{
		this.connectorName = connectorName;
		this.versionId = versionId;
	}

	public String getConnectorName()
	{
		return connectorName;
	}

	public Long getVersionId()
	{
		return versionId;
	}
}
