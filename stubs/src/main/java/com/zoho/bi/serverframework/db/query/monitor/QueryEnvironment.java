// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query.monitor;

/** The running server's query settings, as an adapter or the query API's start hands them in. */
public interface QueryEnvironment
{
}
