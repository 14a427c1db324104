// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.connectorbuilder;

import org.json.JSONArray;

/** The custom connectors built and enabled on this installation. */
public final class ZAConnectorBuilder
{
	private ZAConnectorBuilder()
	{
	}

	/** The service names of the enabled custom connectors; none. */
	public static JSONArray getEnabledCustomConnectors()
	{
		return new JSONArray();
	}
}
