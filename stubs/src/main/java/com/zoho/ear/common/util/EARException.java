// Stand-in for the maker's encryption library.
package com.zoho.ear.common.util;

public class EARException extends Exception
{
	public EARException(String message)
	{
		super(message);
	}

	public EARException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
