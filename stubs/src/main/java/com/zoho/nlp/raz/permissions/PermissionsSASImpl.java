// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.permissions;

import java.util.Set;

/**
 * Permissions given as the table ids a user may see, the level the database is shared at, and
 * whether columns, tables and rows are restricted.
 */
public class PermissionsSASImpl implements PermissionsInterface
{
	private final Set<Long> permittedIDs;
	private final SharingLevel sharingLevel;
	private final Boolean columnLevel;
	private final Boolean tableLevel;
	private final Boolean rowLevel;

	public PermissionsSASImpl(Set<Long> permittedIDs, SharingLevel sharingLevel, Boolean columnLevel, Boolean tableLevel, Boolean rowLevel)
	{
		this.permittedIDs = permittedIDs;
		this.sharingLevel = sharingLevel;
		this.columnLevel = columnLevel;
		this.tableLevel = tableLevel;
		this.rowLevel = rowLevel;
	}
}
