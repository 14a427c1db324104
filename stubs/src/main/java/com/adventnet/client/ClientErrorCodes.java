// Stand-in for the maker's client view framework.
package com.adventnet.client;

/** Errors of the view framework. */
public enum ClientErrorCodes
{
	VIEW_NOT_PRESENT("CLIENT_VIEW_NOT_PRESENT");

	private final String code;

	ClientErrorCodes(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
