package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;

/** Users were added to a group of a workspace. */
public class ZRGroupNotification extends ZRAbstractNotification
{
	public ZRGroupNotification(long time, Long groupId, long fromZuId, Long dbId, boolean isRead, ZDBRequest request) throws Exception
	{
		super(time, isRead, ZRNotificationConstants.GROUPS);
		this.groupId = groupId;
		this.fromZuId = fromZuId;
		this.dbId = dbId;
		metaData.put("groupId", groupId);
		metaData.put("fromZuId", fromZuId);
		metaData.put("dbId", dbId);
	}
}
