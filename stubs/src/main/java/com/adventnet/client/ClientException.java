// Stand-in for the maker's client view framework.
package com.adventnet.client;

public class ClientException extends Exception
{
	public ClientException(String message)
	{
		super(message);
	}

	public ClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
