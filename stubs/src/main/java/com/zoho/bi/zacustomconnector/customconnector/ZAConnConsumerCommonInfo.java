// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.customconnector;

/** What is common to the connections of a published custom connector. */
public final class ZAConnConsumerCommonInfo
{
	private ZAConnConsumerCommonInfo()
	{
	}

	/** The connector published under the id; none is, so every id is unknown. */
	public static ZAConnConsumerCommonInfo getInstance(Object request, Long publishId)
	{
		throw new IllegalArgumentException("No custom connector is published with id " + publishId);
	}
}
