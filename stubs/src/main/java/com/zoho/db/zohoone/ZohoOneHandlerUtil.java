// Stand-in for the maker's suite integration library.
package com.zoho.db.zohoone;

/** The all-applications suite; no user or plan belongs to it here. */
public final class ZohoOneHandlerUtil
{
	private ZohoOneHandlerUtil()
	{
	}

	public static boolean isZohoOneUser(Long zuid)
	{
		return false;
	}

	public static boolean isZohoOneUserFromSOID(Long zsoid)
	{
		return false;
	}

	/** request is the server's request object. */
	public static boolean isZohoOnePlan(Long zsoid, Object request)
	{
		return false;
	}

	public static boolean isZohoOneStandardPlan(long zsoid, Object request)
	{
		return false;
	}

	public static boolean canRedirectZohoOneOrgPage(long zuid)
	{
		return false;
	}

	/** The suite's subscription page for the user; none outside the suite. */
	public static String getZohoOneOrgSubscriptionLink(long zuid)
	{
		return null;
	}
}
