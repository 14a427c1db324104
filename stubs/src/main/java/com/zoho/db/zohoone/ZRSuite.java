// Stand-in for the maker's suite integration library.
package com.zoho.db.zohoone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Suite organisations; with no suite behind this stand-in there is none to expire or hide resources. */
public final class ZRSuite
{
	private ZRSuite()
	{
	}

	public static boolean isSuiteOrgUserExpiredByZuId(Long zuid)
	{
		return false;
	}

	public static boolean isSuiteOrgUserExpiredBySoid(Long zsoid)
	{
		return false;
	}

	public static boolean canAccessOwnResource(Long ownerZuid, Long zsoid)
	{
		return true;
	}

	/** Marks the request's suite portal; a request outside a suite gets no mark. */
	public static void handleSuiteOrg(HttpServletRequest request, HttpServletResponse response)
	{
	}

	public static void handleSuiteOrgOld(HttpServletRequest request, HttpServletResponse response)
	{
	}
}
