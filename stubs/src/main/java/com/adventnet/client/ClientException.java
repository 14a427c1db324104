// Stand-in for the maker's client view framework.
package com.adventnet.client;

/** A failure of the view framework, with its ClientErrorCodes code. */
public class ClientException extends Exception
{
	private final String errorCode;

	public ClientException(ClientErrorCodes code, String message)
	{
		super(message);
		this.errorCode = code.getCode();
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
