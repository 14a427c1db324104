// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.common;

/** The server's per-thread context (user, customer, schema), as the framework sees it. */
public interface SFWThreadLocalAPI
{
}
