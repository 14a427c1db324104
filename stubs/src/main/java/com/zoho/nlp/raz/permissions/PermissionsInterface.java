// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.permissions;

/** What a user may see of a database's data model. */
public interface PermissionsInterface
{
}
