package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.Set;
import org.json.JSONObject;

/**
 * A notification for users: its kind, time, read state and details (metaData). A push stores
 * one copy for each recipient that has not turned the kind off; the database, report and group
 * it is about are kept beside it, so that it can be removed when they go.
 */
public abstract class ZRAbstractNotification
{
	protected JSONObject metaData = new JSONObject();
	protected final long time;
	protected final boolean isRead;
	protected final int notificationType;
	protected long fromZuId = -1L;
	protected long dbId = -1L;
	protected long objId = -1L;
	protected long groupId = -1L;
	protected int action = -1;

	public ZRAbstractNotification(long time, boolean isRead, int notificationType)
	{
		this.time = time;
		this.isRead = isRead;
		this.notificationType = notificationType;
		metaData.put("time", time);
		metaData.put("isRead", isRead);
		metaData.put("type", notificationType);
	}

	public void push(Set<Long> recipients, String domainName) throws Exception
	{
		push(null, recipients, domainName);
	}

	public void push(ZDBRequest req, Set<Long> recipients, String domainName) throws Exception
	{
		if (domainName != null)
		{
			metaData.put("domain", domainName);
		}
		for (Long zuId : recipients)
		{
			if (zuId == null || zuId == fromZuId || !ZRNotificationUtil.isNotificationEnabled(zuId, notificationType))
			{
				continue;
			}
			SQLQueryAPI.executeUpdate("ZRInsertNotification", new Object[][] {{"ZUID", zuId}, {"TYPE", notificationType}, {"FROMZUID", fromZuId},
				{"DBID", dbId}, {"OBJID", objId}, {"GROUPID", groupId}, {"ACTION", action}, {"METADATA", metaData.toString()}, {"TIME", time}, {"ISREAD", isRead}}, null);
		}
	}
}
