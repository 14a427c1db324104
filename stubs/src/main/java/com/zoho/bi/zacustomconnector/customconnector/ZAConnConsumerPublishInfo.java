// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.customconnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The published custom connectors: none here. */
public final class ZAConnConsumerPublishInfo
{
	/** Service name to version id of each published custom connector. */
	public static final Map<String, String> serviceNameVersionIdMap = new ConcurrentHashMap<>();

	private ZAConnConsumerPublishInfo()
	{
	}

	/** The published connector of the publish id in the org; null, as none is published. */
	public static Object[] getCustomConnectorInfo(Long publishId, Long zsoid)
	{
		return null;
	}

	/** The versions of a published connector; none. */
	public static ArrayList<Object[]> getCustomConnVersionsForPublishId(Long publishId, Long zsoid)
	{
		return new ArrayList<>();
	}

	/** The version of each published connector of the org, by publish id; none. */
	public static HashMap<Long, Object[]> getPublishIdVsVersionDets(Long zsoid)
	{
		return new HashMap<>();
	}
}
