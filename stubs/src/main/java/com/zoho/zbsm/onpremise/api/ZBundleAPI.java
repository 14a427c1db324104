// Stand-in for the maker's bundle subscription library: the bundle's admin panel is not reached; what is synced is kept in memory.
package com.zoho.zbsm.onpremise.api;

import com.zoho.zbsm.models.ZBundleLicense;
import com.zoho.zbsm.models.ZBundleRole;
import com.zoho.zbsm.models.ZBundleUser;
import com.zoho.zbsm.onpremise.core.ZBundleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/** Pushes the product's users, roles and licence use to the bundle's admin panel. */
public class ZBundleAPI
{
	private static final Logger LOGGER = Logger.getLogger(ZBundleAPI.class.getName());
	private static final Map<String, ZBundleUser> USERS = new LinkedHashMap<>();
	private static final List<ZBundleRole> ROLES = new ArrayList<>();
	private static ZBundleLicense license;

	/** Replaces the synced users by the given list. */
	public static synchronized void syncAllUsersInfo(List<ZBundleUser> users) throws ZBundleException
	{
		USERS.clear();
		syncChangesInUsersInfo(users);
	}

	/** Adds or updates the given users; deleted ones are removed. */
	public static synchronized void syncChangesInUsersInfo(List<ZBundleUser> users) throws ZBundleException
	{
		for (ZBundleUser user : users)
		{
			if (user.getUserId() == null)
			{
				throw new ZBundleException("A user to sync has no id");
			}
			if (user.isDeleted())
			{
				USERS.remove(user.getUserId());
			}
			else
			{
				USERS.put(user.getUserId(), user);
			}
		}
		LOGGER.info("Bundle users synced: " + USERS.size());
	}

	public static synchronized void syncRolesInfo(List<ZBundleRole> roles) throws ZBundleException
	{
		ROLES.clear();
		ROLES.addAll(roles);
		LOGGER.info("Bundle roles synced: " + ROLES.size());
	}

	public static synchronized void syncLicenseUsageInfo(ZBundleLicense usage) throws ZBundleException
	{
		if (usage == null)
		{
			throw new ZBundleException("No licence usage to sync");
		}
		license = usage;
		LOGGER.info("Bundle licence usage synced: " + usage.toJSON());
	}
}
