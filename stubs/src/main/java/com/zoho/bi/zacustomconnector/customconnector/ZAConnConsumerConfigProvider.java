// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.customconnector;

import java.util.HashMap;
import org.json.JSONObject;

/** The consumer configuration of a published custom connector: its modules and their settings. */
public final class ZAConnConsumerConfigProvider
{
	private final HashMap<String, JSONObject> modVsModConfig;

	private ZAConnConsumerConfigProvider(HashMap<String, JSONObject> modVsModConfig)
	{
		this.modVsModConfig = modVsModConfig;
	}

	/** The configuration of the connector published under the id; none is, so every id is unknown. */
	public static ZAConnConsumerConfigProvider getConsumerConfigForService(Long publishId)
	{
		throw new IllegalArgumentException("No custom connector is published with id " + publishId);
	}

	public HashMap<String, JSONObject> getModVsModConfig()
	{
		return modVsModConfig;
	}
}
