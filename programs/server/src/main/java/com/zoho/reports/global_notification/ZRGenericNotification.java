package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

/** A notification of any kind whose details are given whole. */
public class ZRGenericNotification extends ZRAbstractNotification
{
	public ZRGenericNotification(long dbId, long fromZuId, long time, int notificationType, JSONObject metaInfo, boolean isRead, ZDBRequest request, long zsoid, boolean mustRead) throws Exception
	{
		super(time, isRead, notificationType);
		this.dbId = dbId;
		this.fromZuId = fromZuId;
		if (metaInfo != null)
		{
			for (String key : metaInfo.keySet())
			{
				metaData.put(key, metaInfo.get(key));
			}
		}
		metaData.put("dbId", dbId);
		metaData.put("fromZuId", fromZuId);
		metaData.put("zsoid", zsoid);
		metaData.put("mustRead", mustRead);
	}
}
