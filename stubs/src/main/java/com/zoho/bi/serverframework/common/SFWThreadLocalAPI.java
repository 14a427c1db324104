// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.common;

/** The server's per-thread context (user, customer, schema), as the framework sees it. */
public interface SFWThreadLocalAPI
{
	/** The login name of the user the thread serves. */
	String getLoginName() throws Exception;

	/** The address of the database cluster the thread works on. */
	String getClusterIp() throws Exception;
}
