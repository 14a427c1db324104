// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

import org.json.JSONObject;

/** A notification of a type, with what each platform shows of it and extra information for the app. */
public class UnsPush
{
	private final String type;
	private JSONObject additionalInfo;

	/** How an Android device shows the notification. */
	public class Android
	{
		private int baiduMsgType;

		public void setBaiduMsgType(int baiduMsgType)
		{
			this.baiduMsgType = baiduMsgType;
		}
	}

	/** How an iOS device shows the notification. */
	public class IOS
	{
		private String category;
		private boolean mutableContent;
		private String alertTitle;

		public void setCategory(String category)
		{
			this.category = category;
		}

		public void setMutableContent()
		{
			this.mutableContent = true;
		}

		public void setAlertTitle(String alertTitle)
		{
			this.alertTitle = alertTitle;
		}
	}

	public UnsPush(String type)
	{
		this.type = type;
	}

	public void setAdditionalInfo(JSONObject additionalInfo)
	{
		this.additionalInfo = additionalInfo;
	}

	@Override
	public String toString()
	{
		return "type " + type + (additionalInfo == null ? "" : ", " + additionalInfo);
	}
}
