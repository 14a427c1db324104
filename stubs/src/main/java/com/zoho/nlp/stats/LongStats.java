// Stand-in for the maker's natural-language query library (a plain stand-in: it interprets no question, so the server answers with its no-result message).
package com.zoho.nlp.stats;

public class LongStats extends Stats
{
	private final long value;

	public LongStats(long value)
	{
		this.value = value;
	}

	@Override
	public String getStatsInStr()
	{
		return String.valueOf(value);
	}
}
