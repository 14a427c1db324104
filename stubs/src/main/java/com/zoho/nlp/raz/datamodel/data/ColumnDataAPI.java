// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.datamodel.data;

import javax.servlet.http.HttpServletRequest;

/**
 * The library's column data API (a plain stand-in: the query engine here reads no column data, so
 * it keeps none that a change would make stale).
 */
public final class ColumnDataAPI
{
	private ColumnDataAPI()
	{
	}

	/** Marks the column data of the database (or one cluster of it) as changed; nothing is cached here to drop. */
	public static void setColumnDataModified(Long dbID, Long clusterID, HttpServletRequest request)
	{
	}
}
