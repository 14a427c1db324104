// Stand-in for the maker's store (billing) service.
package com.zoho.analytics.store;

/**
 * The store's catalogue. The stand-in store has no catalogue of its own: a plan's or add-on's id is
 * its index, and it has no price list, so every add-on costs 0.
 */
public final class ZAStoreCache
{
	private static final long MAX_INDEX = 10000L;

	private ZAStoreCache()
	{
	}

	public static Long getPlanIdForPlanIndex(int planIndex)
	{
		return (long) planIndex;
	}

	public static long getAddOnIdForAddOnIndex(int addOnIndex)
	{
		return addOnIndex;
	}

	/** Whether the number is a plan index rather than a plan id. */
	public static boolean isPlanIndex(Long value)
	{
		return value != null && value >= 0 && value < MAX_INDEX;
	}

	public static int getShopifyCostForAddOnId(long addOnId)
	{
		return 0;
	}
}
