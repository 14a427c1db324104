// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.stats;

public class StringStats extends Stats
{
	private final String value;

	public StringStats(String value)
	{
		this.value = value;
	}

	/** The value with its commas replaced, so it stays one field of the line. */
	@Override
	public String getStatsInStr()
	{
		return value == null ? "" : value.replace(',', ';');
	}
}
