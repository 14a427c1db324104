// Stand-in for the maker's store (billing) service.
package com.zoho.store.util;

import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;

/** The store's referral programme; the stand-in store runs none, so nothing is recorded. */
public final class ReferralAPI
{
	private ReferralAPI()
	{
	}

	public static void mapReferralAsync(String orgId, long serviceId, HttpServletRequest request, JSONObject details)
	{
	}
}
