package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.HashMap;
import org.json.JSONObject;

/** Views of a workspace were shared with the recipients, directly or through a group. */
public class ZRShareNotification extends ZRAbstractNotification
{
	public ZRShareNotification(long time, HashMap<Long, Long> viewIdVsSharedTime, long fromZuId, Long dbId, boolean isRead, ZDBRequest request) throws Exception
	{
		this(time, viewIdVsSharedTime, fromZuId, dbId, -1L, isRead, request);
	}

	public ZRShareNotification(long time, HashMap<Long, Long> viewIdVsSharedTime, long fromZuId, Long dbId, long groupId, boolean isRead, ZDBRequest request) throws Exception
	{
		super(time, isRead, ZRNotificationConstants.SHARE);
		this.fromZuId = fromZuId;
		this.dbId = dbId;
		this.groupId = groupId;
		JSONObject views = new JSONObject();
		for (java.util.Map.Entry<Long, Long> entry : viewIdVsSharedTime.entrySet())
		{
			views.put(entry.getKey().toString(), entry.getValue());
		}
		if (viewIdVsSharedTime.size() == 1)
		{
			this.objId = viewIdVsSharedTime.keySet().iterator().next();
		}
		metaData.put("views", views);
		metaData.put("fromZuId", fromZuId);
		metaData.put("dbId", dbId);
		metaData.put("groupId", groupId);
	}
}
