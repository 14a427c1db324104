// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception
{
	public ConvertException(String message)
	{
		super(message);
	}

	public ConvertException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
