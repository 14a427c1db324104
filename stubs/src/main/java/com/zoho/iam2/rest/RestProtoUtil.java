// Stand-in for the maker's identity store.
package com.zoho.iam2.rest;

public class RestProtoUtil
{
	/** The id of the account that holds the organisation: here an organisation is its own account, under the same id. */
	public static String getZAIDFromZOID(long zoid)
	{
		return String.valueOf(zoid);
	}
}
