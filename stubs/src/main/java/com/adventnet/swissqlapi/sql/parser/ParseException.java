// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}

	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
