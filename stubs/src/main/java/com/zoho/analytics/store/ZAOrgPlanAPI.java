// Stand-in for the maker's store (billing) service.
package com.zoho.analytics.store;

import java.util.HashMap;

/**
 * What an organisation's plan allows. The stand-in store answers unpaid: no organisation has a
 * paid plan or add-on, so each gets the free edition's quota and no paid feature.
 */
public final class ZAOrgPlanAPI
{
	static final int FREE_USERS = 2;
	static final int FREE_WORKSPACES = 1;
	static final int FREE_ROWS = 10000;
	static final int FREE_MAIL_SCHEDULERS = 0;

	private ZAOrgPlanAPI()
	{
	}

	/** request is the server's request object. */
	public static int getAllowedUserCount(long zsoId, Object request)
	{
		return FREE_USERS;
	}

	public static int getAllowedWorkspaceCount(long zsoId, Object request)
	{
		return FREE_WORKSPACES;
	}

	public static int getAllowedRowCount(long zsoId, Object request, int type)
	{
		return FREE_ROWS;
	}

	public static int getAllowedMailSchedulerCount(long zsoId, Object request, int type)
	{
		return FREE_MAIL_SCHEDULERS;
	}

	public static boolean isSyncLogAllowed(Long zsoId, Object request)
	{
		return false;
	}

	/** Rebranding is a paid feature. */
	public static boolean isRebrandingAllowed(Long zsoId, Object request)
	{
		return false;
	}

	/** The plan's and add-ons' quotas by feature; an unpaid organisation has none. */
	public static HashMap<Integer, Object> getPlanNAddOnAllowedQuota(long zsoId, Object request)
	{
		return new HashMap<>();
	}

	/** The engine is a paid feature; with no paid plan there is nothing to turn on or off. */
	public static void deActivateDXEngineForPlanChange(Object request, Long zsoId, boolean disable)
	{
	}

	public static void activateOrDeactivateForAutoML(Object request, Long zsoId, boolean disable)
	{
	}
}
