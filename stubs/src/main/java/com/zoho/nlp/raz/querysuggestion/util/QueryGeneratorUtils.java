// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz.querysuggestion.util;

import com.zoho.nlp.raz.querysuggestion.QueryGenerator;
import javax.servlet.http.HttpServletRequest;

/** Gives the question suggester of a database, a cluster or a table. */
public final class QueryGeneratorUtils
{
	private QueryGeneratorUtils()
	{
	}

	public static QueryGenerator getQueryGeneratorInstance(Long dbID, Long clusterID, Long tableID, HttpServletRequest request, Boolean isAllViewAccessible)
	{
		return new QueryGenerator();
	}
}
