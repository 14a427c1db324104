// Stand-in for the maker's REST resource library.
package com.zoho.resource.util;

public class RESTConstants
{
	/** Names of the request headers that the accounts service reads. */
	public static final class HTTPHeader
	{
		/** Asks for a client portal secret to be made with the account. */
		public static final String ACP_REQUIRED = "X-ACP-Required";

		private HTTPHeader()
		{
		}
	}
}
