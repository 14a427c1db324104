// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.stats;

/**
 * One value of the usage statistics of a question.
 */
public abstract class Stats
{
	/** The value as written in the statistics line. */
	public abstract String getStatsInStr();
}
