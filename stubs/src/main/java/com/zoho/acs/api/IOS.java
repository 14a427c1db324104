// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

/** An iOS device: its app bundle, device token and APNS mode. */
public class IOS extends Device
{
	private String bundleIdentifier;
	private String deviceToken;
	private String apnsMode;

	public IOS(IAMOAuth iamOAuth)
	{
		super(iamOAuth);
	}

	public void setBundleIdentifier(String bundleIdentifier)
	{
		this.bundleIdentifier = bundleIdentifier;
	}

	public void setDeviceToken(String deviceToken)
	{
		this.deviceToken = deviceToken;
	}

	public void setAPNSMode(String apnsMode)
	{
		this.apnsMode = apnsMode;
	}
}
