package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONObject;

/** A comment, reply or like in a report's discussion; action tells which. */
public class ZRDiscussionNotification extends ZRAbstractNotification
{
	public ZRDiscussionNotification(long fromZuId, int action, JSONObject info, long time, boolean isRead, long dbId, long objId, long discussionId, Long commentId, long replyCommentId, ZDBRequest request) throws Exception
	{
		super(time, isRead, ZRNotificationConstants.DISCUSSIONS);
		this.fromZuId = fromZuId;
		this.dbId = dbId;
		this.objId = objId;
		metaData.put("fromZuId", fromZuId);
		metaData.put("action", action);
		metaData.put("info", info);
		metaData.put("dbId", dbId);
		metaData.put("objId", objId);
		metaData.put("discussionId", discussionId);
		metaData.put("commentId", commentId);
		metaData.put("replyCommentId", replyCommentId);
	}
}
