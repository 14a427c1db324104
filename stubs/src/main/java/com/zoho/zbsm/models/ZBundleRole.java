// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.models;

/** A role of the product as reported to the bundle's admin panel. */
public class ZBundleRole
{
	public enum RoleType
	{
		ADMIN, MODERATOR, USER
	}

	private final String roleId;
	private final String label;
	private final RoleType type;
	private final boolean predefined;

	public ZBundleRole(String roleId, String label, RoleType type, boolean predefined)
	{
		this.roleId = roleId;
		this.label = label;
		this.type = type;
		this.predefined = predefined;
	}
}
