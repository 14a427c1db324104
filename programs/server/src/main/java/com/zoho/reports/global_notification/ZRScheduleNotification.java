package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

/** A scheduled job of a workspace ran; its kind tells whether it failed. */
public class ZRScheduleNotification extends ZRAbstractNotification
{
	public ZRScheduleNotification(long time, Long dbId, int action, JSONObject details, boolean isSuccess, boolean isRead, ZDBRequest request) throws Exception
	{
		super(time, isRead, isSuccess ? ZRNotificationConstants.SCHEDULE : ZRNotificationConstants.SCHEDULE_FAIL);
		this.dbId = dbId;
		metaData.put("dbId", dbId);
		metaData.put("action", action);
		metaData.put("details", details);
		metaData.put("isSuccess", isSuccess);
	}
}
