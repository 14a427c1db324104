// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.cache;

import org.json.JSONObject;

/** Where the images of custom connectors are served from. */
public final class CDNUtil
{
	private CDNUtil()
	{
	}

	/** The URLs of a connector version's image of the kind ("tile"); none, as no connector has images here. */
	public static JSONObject getImageURL(Object request, Long versionId, String kind, long zsoid)
	{
		return new JSONObject();
	}
}
