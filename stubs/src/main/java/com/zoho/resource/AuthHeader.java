// Stand-in for the maker's REST resource library.
package com.zoho.resource;

/** The credentials sent with a request to the accounts service: an auth token or a client portal's secret. */
public class AuthHeader
{
	/** The kinds of credential a header carries. */
	public enum Scheme
	{
		authtoken, acpsecret
	}

	private static final ThreadLocal<AuthHeader> CURRENT = new ThreadLocal<>();

	private String authtoken;
	private String acpSecret;

	public AuthHeader()
	{
	}

	public AuthHeader(String authtoken)
	{
		this.authtoken = authtoken;
	}

	/** The header of the request that the current thread serves; null when it has none. */
	public static AuthHeader getCurrentAuthHeader()
	{
		return CURRENT.get();
	}

	public static void setCurrentAuthHeader(AuthHeader header)
	{
		if (header == null)
		{
			CURRENT.remove();
		}
		else
		{
			CURRENT.set(header);
		}
	}

	public String getAuthtoken()
	{
		return authtoken;
	}

	public String getAcpSecret()
	{
		return acpSecret;
	}

	public void setAcpSecret(String acpSecret)
	{
		this.acpSecret = acpSecret;
	}
}
