package com.adventnet.zoho.client.report;

/**
 * The report server answered a request with an error: its error code and message, or, when the
 * answer held no error details, the HTTP status and the answer itself.
 */
public class ServerException extends Exception
{
	private final int errorCode;
	private final String action;

	public ServerException(int errorCode, String message, String action)
	{
		super(message);
		this.errorCode = errorCode;
		this.action = action;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String toString()
	{
		return "ServerException (" + action + ") : " + errorCode + " : " + getMessage();
	}
}
