package com.zoho.reports.framework.query;

/**
 * The report server's name for the query adapter: a server framework adapter that the query API
 * of this package accepts.
 */
public interface Adapter extends com.zoho.bi.serverframework.db.Adapter
{
}
