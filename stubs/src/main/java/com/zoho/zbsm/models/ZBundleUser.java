// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.models;

import java.util.List;

import org.json.JSONObject;

/** A user of the product as reported to the bundle's admin panel. */
public class ZBundleUser
{
	private final String userId;
	private final String bundleUserId;
	private final String firstName;
	private final String lastName;
	private final String email;
	private final boolean active;
	private final boolean deleted;
	private final List<String> roleIds;
	private final JSONObject additionalInfo;

	public ZBundleUser(String userId, String bundleUserId, String firstName, String lastName, String email, boolean active, boolean deleted, List<String> roleIds, JSONObject additionalInfo)
	{
		this.userId = userId;
		this.bundleUserId = bundleUserId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.active = active;
		this.deleted = deleted;
		this.roleIds = roleIds;
		this.additionalInfo = additionalInfo;
	}

	public String getUserId()
	{
		return userId;
	}

	public boolean isDeleted()
	{
		return deleted;
	}
}
