// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query;

/** The kind of statement a query is. */
public enum QueryType
{
	SELECT, UPDATE
}
