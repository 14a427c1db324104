// Stand-in for the maker's identity store.
package com.zoho.iam2.rest;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.ResourceException;

public class RestProtoUtil
{
	/** The id of the account that holds the organisation: here an organisation is its own account, under the same id. */
	public static String getZAIDFromZOID(long zoid)
	{
		return String.valueOf(zoid);
	}

	/** Updates the sign-in domain with PUT; where PUT fails (no such domain yet), adds it with POST. */
	public static Accounts.AuthDomainURI POSTonPUT(Accounts.AuthDomainURI uri, AccountsProto.Account.AuthDomain message) throws ResourceException
	{
		try
		{
			return uri.PUT(message);
		}
		catch (ResourceException e)
		{
			return uri.POST(message);
		}
	}
}
