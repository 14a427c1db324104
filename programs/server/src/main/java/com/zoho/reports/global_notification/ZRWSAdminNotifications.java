package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;

/** The recipients were made administrators of a workspace. */
public class ZRWSAdminNotifications extends ZRAbstractNotification
{
	public ZRWSAdminNotifications(long fromZuId, long dbId, long time, boolean isRead, ZDBRequest request) throws Exception
	{
		super(time, isRead, ZRNotificationConstants.WS_ADMIN);
		this.fromZuId = fromZuId;
		this.dbId = dbId;
		metaData.put("fromZuId", fromZuId);
		metaData.put("dbId", dbId);
	}
}
