package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

/** A notification from a user about an organization, of the given kind and action. */
public class ZRGeneralNotification extends ZRAbstractNotification
{
	public ZRGeneralNotification(Long fromZuId, Long zsoid, JSONObject metadata, long time, boolean isRead, int notificationType, int action, ZDBRequest request) throws Exception
	{
		super(time, isRead, notificationType);
		for (String key : metadata.keySet())
		{
			metaData.put(key, metadata.get(key));
		}
		if (fromZuId != null)
		{
			this.fromZuId = fromZuId;
			metaData.put("fromZuId", fromZuId);
		}
		if (zsoid != null)
		{
			this.dbId = zsoid;
			metaData.put("zsoid", zsoid);
		}
		this.action = action;
		metaData.put("action", action);
	}
}
