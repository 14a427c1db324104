// Stand-in for the maker's suite integration library.
package com.zoho.db.zohoone;

import java.util.ArrayList;

/**
 * Membership of the maker's application suites. No suite stands behind this stand-in: no user or
 * organisation belongs to one, so suite rules never restrict anything.
 */
public final class ZohoSuiteHandlerUtil
{
	/** The parent account id of an organisation that has no suite parent. */
	public static final long EMPTY_PARENT_ZAAID = -1L;

	private ZohoSuiteHandlerUtil()
	{
	}

	public static boolean isZohoSuiteUser(Long zuid)
	{
		return false;
	}

	public static boolean isZohoSuiteUser(String zuid)
	{
		return false;
	}

	/** request is the server's request object. */
	public static boolean isZohoSuiteUser(Object request)
	{
		return false;
	}

	public static boolean isZohoSuiteUserBySoid(Long zsoid)
	{
		return false;
	}

	public static boolean isZohoSuiteUserActive(Long zuid)
	{
		return false;
	}

	public static boolean isZohoSuiteUserActive(Long zuid, Long zsoid)
	{
		return false;
	}

	public static boolean isCreatorPlusUser(Long zuid)
	{
		return false;
	}

	public static boolean isSuiteOrgExpired(Object suiteOrg)
	{
		return false;
	}

	/** Suites limit whom an organisation may add; outside one nobody is refused. */
	public static void throwIfUserNotAllowedToAdd(Long zuid, ArrayList<?> users, Object request)
	{
	}

	/** Adds the users to the organisation's suite; an organisation outside a suite has none to add to. */
	public static void importUserInSuiteOrg(Object request, Long zuid, Long zsoid, ArrayList<?> users)
	{
	}
}
