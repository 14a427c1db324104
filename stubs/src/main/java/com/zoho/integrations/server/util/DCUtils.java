// Stand-in for the maker's shared libraries.
package com.zoho.integrations.server.util;

import com.zoho.integrations.server.util.constants.DataCenterConstants.DataCenters;

/** The data centre this server runs in: an installation of its own, the one local centre. */
public final class DCUtils
{
	private DCUtils()
	{
	}

	public static DataCenters getCurrentDCMap()
	{
		return DataCenters.COMMON;
	}

	public static String getCurrentDCName()
	{
		return DataCenters.COMMON.getName();
	}

	/** A link to this installation's support, for messages. */
	public static String getSupportAnchorTag()
	{
		return "<a href=\"" + DataCenters.COMMON.getUrl() + "\">support</a>";
	}
}
