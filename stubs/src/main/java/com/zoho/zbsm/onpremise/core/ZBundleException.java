// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.onpremise.core;

public class ZBundleException extends Exception
{
	public ZBundleException(String message)
	{
		super(message);
	}

	public ZBundleException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
