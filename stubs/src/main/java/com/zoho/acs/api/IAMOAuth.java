// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

/** The signed-in user a device is registered for, with the OAuth token of the request. */
public class IAMOAuth
{
	private final String zuid;
	private final String oauthToken;
	private String serviceName;
	private String scope;
	private String userAgent;
	private String ip;

	public IAMOAuth(String zuid, String oauthToken)
	{
		this.zuid = zuid;
		this.oauthToken = oauthToken;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setIP(String ip)
	{
		this.ip = ip;
	}
}
