// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

/** A device notifications are pushed to, known by its installation id. */
public abstract class Device
{
	private final IAMOAuth iamOAuth;
	private String installationID;
	private String channel;
	private String osInfo;
	private String deviceInfo;
	private String deviceID;
	private String appGroup;

	protected Device(IAMOAuth iamOAuth)
	{
		this.iamOAuth = iamOAuth;
	}

	public void setInstallationID(String installationID)
	{
		this.installationID = installationID;
	}

	public String getInstallationID()
	{
		return installationID;
	}

	public void setChannel(String channel)
	{
		this.channel = channel;
	}

	public void setOSInfo(String osInfo)
	{
		this.osInfo = osInfo;
	}

	public void setDeviceInfo(String deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public void setAppGroup(String appGroup)
	{
		this.appGroup = appGroup;
	}
}
