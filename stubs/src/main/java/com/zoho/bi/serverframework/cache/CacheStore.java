// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.cache;

/** A store of cached string values under keys, that the server provides. */
public interface CacheStore
{
}
