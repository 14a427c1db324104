// Stand-in for the maker's REST resource library.
package com.zoho.resource;

public class ResourceException extends Exception
{
	public ResourceException(String message)
	{
		super(message);
	}

	public ResourceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
