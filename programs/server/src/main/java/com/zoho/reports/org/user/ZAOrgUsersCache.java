package com.zoho.reports.org.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** When each organization's users last changed, so that what was read of them before counts as stale. */
public class ZAOrgUsersCache
{
	private static final Map<Long, Long> ORG_USERS_MODTIME = new ConcurrentHashMap<>();

	/** Marks the organization's users changed now. */
	public static void setAndRefreshOrgUsersModTime(Long zsoId)
	{
		ORG_USERS_MODTIME.put(zsoId, System.currentTimeMillis());
	}
}
