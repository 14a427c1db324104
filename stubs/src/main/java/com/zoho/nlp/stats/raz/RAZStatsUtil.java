// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.stats.raz;

/**
 * The fields of a question's statistics line, in order.
 */
public class RAZStatsUtil
{
	private static final String[] LABELS = {"TIME_STAMP", "DBID", "ZUID", "ORGID", "PLAN_NAME", "DB_PERMISSION_TYPE", "STATUS", "TIME_TAKEN", "GRAPH_ENGINE"};

	public static String[] getStatsLabels()
	{
		return LABELS.clone();
	}
}
