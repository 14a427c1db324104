// Stand-in for the maker's suite integration library.
package com.zoho.db.zohoone;

/** The CRM bundle; no user, portal or plan belongs to it here. */
public final class ZohoBundleHandlerUtil
{
	private ZohoBundleHandlerUtil()
	{
	}

	public static boolean isCRMPlusUser(Long zuid)
	{
		return false;
	}

	public static boolean isCRMPlusUserFromSOID(Long zsoid)
	{
		return false;
	}

	/** request is the server's request object. */
	public static boolean isCRMPlusPortal(long zsoid, Object request)
	{
		return false;
	}

	public static boolean isCRMPlusPlan(Long zsoid, Object request)
	{
		return false;
	}
}
