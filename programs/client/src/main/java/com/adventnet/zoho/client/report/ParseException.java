package com.adventnet.zoho.client.report;

/**
 * The report server's answer could not be read as the response the action expects.
 */
public class ParseException extends Exception
{
	public ParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
