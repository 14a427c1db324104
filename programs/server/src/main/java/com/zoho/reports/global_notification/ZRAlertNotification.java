package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;

/** An alert on a report's data, or a message to a user that comes as one. */
public class ZRAlertNotification extends ZRAbstractNotification
{
	public ZRAlertNotification(long dbId, long objId, String subject, String message, long time, boolean isRead, long fromZuId, long alertId, long scheduleId, boolean mustRead, ZDBRequest request) throws Exception
	{
		super(time, isRead, ZRNotificationConstants.ALERTS);
		this.dbId = dbId;
		this.objId = objId;
		this.fromZuId = fromZuId;
		metaData.put("dbId", dbId);
		metaData.put("objId", objId);
		metaData.put("subject", subject);
		metaData.put("message", message);
		metaData.put("fromZuId", fromZuId);
		metaData.put("alertId", alertId);
		metaData.put("scheduleId", scheduleId);
		metaData.put("mustRead", mustRead);
	}
}
