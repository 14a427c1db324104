package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** A user's notifications: listing and counting them, marking them read, clearing them and the user's choice of kinds. */
public class ZRNotificationUtil implements ZRNotificationConstants
{
	/** Notifications listed at once when the request gives no limit. */
	private static final int DEFAULT_LIMIT = 25;

	/** Whether the user takes notifications of the kind; a kind not turned off is taken. */
	public static boolean isNotificationEnabled(long zuId, int notificationType) throws Exception
	{
		Object enabled = SQLQueryAPI.getFirstValue("ZRGetNotificationPreference", new Object[][] {{"ZUID", zuId}, {"TYPE", notificationType}}, null);
		return enabled == null || Boolean.parseBoolean(enabled.toString()) || "1".equals(enabled.toString());
	}

	public static void setUserNotificationPreferences(int notificationType, boolean enable, Long zuId, String domainName) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRDeleteNotificationPreference", new Object[][] {{"ZUID", zuId}, {"TYPE", notificationType}}, null);
		SQLQueryAPI.executeUpdate("ZRInsertNotificationPreference", new Object[][] {{"ZUID", zuId}, {"TYPE", notificationType}, {"ENABLED", enable}}, null);
	}

	/** Sets the kinds named in the configuration (share, groups, schedulefail, discussions, alerts) on or off. */
	public static void setNotificationPref(ZDBRequest req, long zuId, JSONObject config) throws Exception
	{
		String[] names = {"share", "groups", "schedulefail", "discussions", "alerts"};
		int[] types = {SHARE, GROUPS, SCHEDULE_FAIL, DISCUSSIONS, ALERTS};
		for (String key : config.keySet())
		{
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(key))
				{
					setUserNotificationPreferences(types[i], config.getBoolean(key), zuId, req.getDomainName());
				}
			}
		}
	}

	public static JSONObject getGlobalNotifications(long zuId, ZDBRequest req, JSONObject lazyLoadInfo) throws Exception
	{
		return getGlobalNotifications(zuId, req, false, ALL_NOTIFICATION_TYPES, lazyLoadInfo, -1L);
	}

	/**
	 * The user's notifications of the kinds, newest first, with their counts under "count"
	 * (newNotifications: unread, totalNotifications). Only the counts for countOnly. The lazy load
	 * information may give "lastTime" (list those older) and "limit"; from, when not -1, keeps
	 * those newer.
	 */
	public static JSONObject getGlobalNotifications(long zuId, ZDBRequest req, boolean countOnly, ArrayList types, JSONObject lazyLoadInfo, long from) throws Exception
	{
		JSONObject result = new JSONObject();
		JSONObject count = new JSONObject();
		Object[] typeArr = types.isEmpty() ? new Object[] {-1} : types.toArray();
		Number unread = SQLQueryAPI.getFirstValue("ZRGetNotificationCount", new Object[][] {{"ZUID", zuId}, {"TYPES", typeArr}, {"FROM", from}, {"UNREADONLY", true}}, null);
		Number total = SQLQueryAPI.getFirstValue("ZRGetNotificationCount", new Object[][] {{"ZUID", zuId}, {"TYPES", typeArr}, {"FROM", from}, {"UNREADONLY", false}}, null);
		count.put("newNotifications", unread == null ? 0 : unread.intValue());
		count.put("totalNotifications", total == null ? 0 : total.intValue());
		result.put("count", count);
		if (countOnly)
		{
			return result;
		}
		long before = lazyLoadInfo.optLong("lastTime", Long.MAX_VALUE);
		int limit = lazyLoadInfo.optInt("limit", DEFAULT_LIMIT);
		String sql = SQLQueryAPI.getSQLString("ZRGetNotifications", new Object[][] {{"ZUID", zuId}, {"TYPES", typeArr}, {"FROM", from}, {"BEFORE", before}, {"LIMIT", limit}});
		JSONArray notifications = new JSONArray();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			JSONObject notification = row[2] == null ? new JSONObject() : new JSONObject(row[2].toString());
			notification.put("notificationId", row[0]);
			notification.put("type", row[1]);
			notification.put("time", row[3]);
			notification.put("isRead", Boolean.parseBoolean(String.valueOf(row[4])) || "1".equals(String.valueOf(row[4])));
			notifications.put(notification);
		}
		result.put("notifications", notifications);
		result.put("hasMore", notifications.length() == limit);
		return result;
	}

	public static int getUnreadNotificationsCount(long zuId, ZDBRequest req) throws Exception
	{
		return getGlobalNotifications(zuId, req, true, ALL_NOTIFICATION_TYPES, new JSONObject(), -1L).getJSONObject("count").getInt("newNotifications");
	}

	public static void markNotificationsRead(long zuId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRMarkNotificationsRead", new Object[][] {{"ZUID", zuId}}, null);
	}

	/** Clears the kinds that the mask marks with 1, in the order share, groups, alerts, comments. */
	public static void clearNotifications(long zuId, String mask) throws Exception
	{
		List<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < mask.length() && i < CLEAR_MASK_TYPES.length; i++)
		{
			if (mask.charAt(i) == '1')
			{
				types.add(CLEAR_MASK_TYPES[i]);
			}
		}
		if (!types.isEmpty())
		{
			SQLQueryAPI.executeUpdate("ZRDeleteNotificationsOfTypes", new Object[][] {{"ZUID", zuId}, {"TYPES", types.toArray()}}, null);
		}
	}

	/** Clears the notifications the configuration names by "notificationIds", else those of its "notificationTypes", else all. */
	public static void clearGlobalNotifications(ZDBRequest req, long zuId, JSONObject config) throws Exception
	{
		JSONArray ids = config.optJSONArray("notificationIds");
		if (ids != null)
		{
			removeNotifications(zuId, ids);
			return;
		}
		JSONArray types = config.optJSONArray("notificationTypes");
		Object[] typeArr = types == null ? ALL_NOTIFICATION_TYPES.toArray() : types.toList().toArray();
		if (typeArr.length > 0)
		{
			SQLQueryAPI.executeUpdate("ZRDeleteNotificationsOfTypes", new Object[][] {{"ZUID", zuId}, {"TYPES", typeArr}}, null);
		}
	}

	/** Clears the user's notifications whose ids the JSON array holds. */
	public static void removeSelectedNotification(String notificationInfo, ZDBRequest req) throws Exception
	{
		removeNotifications(req.getZUID(), new JSONArray(notificationInfo));
	}

	private static void removeNotifications(long zuId, JSONArray ids) throws Exception
	{
		if (ids.length() > 0)
		{
			Object[] idArr = new Object[ids.length()];
			for (int i = 0; i < ids.length(); i++)
			{
				idArr[i] = ids.getLong(i);
			}
			SQLQueryAPI.executeUpdate("ZRDeleteNotificationsByIds", new Object[][] {{"ZUID", zuId}, {"IDS", idArr}}, null);
		}
	}

	/** Removes the account takeover notifications of the organization with the action, for the user or, for null, for all. */
	public static void removeAccountTakeOverNotifications(Long zuId, Long orgId, int action) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRDeleteTakeOverNotifications", new Object[][] {{"ZUID", zuId == null ? -1L : zuId}, {"DBID", orgId}, {"TYPE", ACCOUNT_TAKEOVER}, {"ACTION", action}}, null);
	}

	public static void removeUnreadAlertNotificationsForObject(Long[] zuIds, Long objId) throws Exception
	{
		removeUnread(ALERTS, zuIds, objId, null, null);
	}

	public static void removeUnreadGroupNotifications(Long[] groupIds) throws Exception
	{
		removeUnread(GROUPS, null, null, groupIds, null);
	}

	public static void removeUnreadGroupNotifications(Long[] zuIds, long groupId) throws Exception
	{
		removeUnread(GROUPS, zuIds, null, new Long[] {groupId}, null);
	}

	/** Removes the unread share notifications of the workspace made through the groups (or, for viaGroups false, made to the users whose ids are given). */
	public static void removeUnreadShareNotifications(Long dbId, Long[] ids, boolean viaGroups) throws Exception
	{
		removeUnread(SHARE, viaGroups ? null : ids, null, viaGroups ? ids : null, dbId);
	}

	public static void removeUnreadSharedToGroupNotifications(Long[] groupIds, Long objId) throws Exception
	{
		removeUnread(SHARE, null, objId, groupIds, null);
	}

	public static void removeUnreadSharedToUserNotifications(Long[] zuIds, Long objId) throws Exception
	{
		removeUnread(SHARE, zuIds, objId, new Long[] {-1L}, null);
	}

	private static void removeUnread(int type, Long[] zuIds, Long objId, Long[] groupIds, Long dbId) throws Exception
	{
		if ((zuIds != null && zuIds.length == 0) || (groupIds != null && groupIds.length == 0))
		{
			return;
		}
		SQLQueryAPI.executeUpdate("ZRDeleteUnreadNotifications", new Object[][] {{"TYPE", type},
			{"ANYZUID", zuIds == null}, {"ZUIDS", zuIds == null ? new Object[] {-1L} : zuIds},
			{"ANYOBJID", objId == null}, {"OBJID", objId == null ? -1L : objId},
			{"ANYGROUPID", groupIds == null}, {"GROUPIDS", groupIds == null ? new Object[] {-1L} : groupIds},
			{"ANYDBID", dbId == null}, {"DBID", dbId == null ? -1L : dbId}}, null);
	}

	public static void setLastAccessedAnnouncementTime(long zuId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRDeleteLastAnnouncementTime", new Object[][] {{"ZUID", zuId}}, null);
		SQLQueryAPI.executeUpdate("ZRInsertLastAnnouncementTime", new Object[][] {{"ZUID", zuId}, {"TIME", System.currentTimeMillis()}}, null);
	}
}
