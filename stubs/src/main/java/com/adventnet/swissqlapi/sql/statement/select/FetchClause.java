// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * FETCH FIRST|NEXT n ROW|ROWS ONLY, as written.
 */
public class FetchClause
{
	private final String text;

	public FetchClause(String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
