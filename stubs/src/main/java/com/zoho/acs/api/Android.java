// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

/** An Android device: its app package, registration key and push provider. */
public class Android extends Device
{
	private String packageName;
	private String registrationKey;
	private String provider;

	public Android(IAMOAuth iamOAuth)
	{
		super(iamOAuth);
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public void setRegistrationKey(String registrationKey)
	{
		this.registrationKey = registrationKey;
	}

	public void setProvider(String provider)
	{
		this.provider = provider;
	}
}
