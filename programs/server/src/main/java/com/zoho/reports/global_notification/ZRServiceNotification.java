package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An announcement from the service to its users: to all, or to the users named by id or e-mail.
 * A must-read announcement stays in front of a user until read or until its must-read time is
 * over. A scheduled one is kept disabled; its schedule sends it.
 */
public class ZRServiceNotification extends ZRAbstractNotification
{
	static final String[] SCHEDULE_TASK_DETAILS = {"ZRScheduleAnnouncement", "com.zoho.reports.global_notification.ZRScheduleAnnouncement", "ANNMTSCHVAR"};

	private final boolean mustRead;
	private final Long messageId;

	public ZRServiceNotification(JSONObject message, long time, boolean isRead, boolean mustRead, Long messageId)
	{
		super(time, isRead, ZRNotificationConstants.SERVICE);
		this.mustRead = mustRead;
		this.messageId = messageId;
		metaData.put("message", message);
		metaData.put("mustRead", mustRead);
		if (messageId != null)
		{
			metaData.put("messageId", messageId.toString());
		}
	}

	/** Stores the announcement for its audience; one with a schedule (instanceId other than -1) waits for it. */
	public void pushAnnouncement(Long mustReadTime, Long instanceId, boolean forAll, boolean forOwnedOrg, boolean forTrialUsers, String planIds, String emailIds, String zuIds, String connectorIds) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRInsertAnnouncement", new Object[][] {{"ID", messageId}, {"MESSAGE", metaData.getJSONObject("message").toString()},
			{"CREATEDTIME", time}, {"MUSTREAD", mustRead}, {"MUSTREADTIME", mustReadTime == null ? -1L : mustReadTime}, {"INSTANCEID", instanceId},
			{"ENABLED", instanceId == null || instanceId == -1L}, {"FORALL", forAll}, {"FOROWNEDORG", forOwnedOrg}, {"FORTRIAL", forTrialUsers},
			{"PLANIDS", nullIfEmpty(planIds)}, {"EMAILIDS", nullIfEmpty(emailIds)}, {"ZUIDS", nullIfEmpty(zuIds)}, {"CONNECTORIDS", nullIfEmpty(connectorIds)}}, null);
	}

	private static Object nullIfEmpty(String list)
	{
		return list == null || list.trim().isEmpty() ? null : list.trim();
	}

	/** The enabled announcements for the request's user, newest first. */
	public static JSONArray getServiceNotifications(ZDBRequest req) throws Exception
	{
		long zuId = req.getZUID();
		String email = req.getEmailId();
		Number lastSeen = SQLQueryAPI.getFirstValue("ZRGetLastAnnouncementTime", new Object[][] {{"ZUID", zuId}}, null);
		List<Long> readMustReads = SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetReadAnnouncements", new Object[][] {{"ZUID", zuId}}), 1, null);
		JSONArray result = new JSONArray();
		long now = System.currentTimeMillis();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetEnabledAnnouncements"), null))
		{
			boolean forAll = isTrue(row[5]);
			if (!forAll && !inList(row[6], String.valueOf(zuId)) && (email == null || !inList(row[7], email)))
			{
				continue;
			}
			long id = ((Number) row[0]).longValue();
			long created = ((Number) row[2]).longValue();
			long mustReadTime = row[4] == null ? -1L : ((Number) row[4]).longValue();
			JSONObject notification = new JSONObject();
			notification.put("messageId", String.valueOf(id));
			notification.put("message", new JSONObject(row[1].toString()));
			notification.put("time", created);
			notification.put("isRead", lastSeen != null && lastSeen.longValue() >= created);
			notification.put("mustRead", isTrue(row[3]) && !readMustReads.contains(id) && (mustReadTime < 0 || created + mustReadTime > now));
			notification.put("type", ZRNotificationConstants.SERVICE);
			result.put(notification);
		}
		return result;
	}

	private static boolean isTrue(Object value)
	{
		return value != null && (Boolean.parseBoolean(value.toString()) || "1".equals(value.toString()));
	}

	private static boolean inList(Object list, String value)
	{
		if (list == null)
		{
			return false;
		}
		for (String item : list.toString().split(","))
		{
			if (item.trim().equalsIgnoreCase(value))
			{
				return true;
			}
		}
		return false;
	}

	public static void removeServiceNotification(long announcementId) throws Exception
	{
		Number instanceId = SQLQueryAPI.getFirstValue("ZRGetAnnouncementInstance", new Object[][] {{"ID", announcementId}}, null);
		if (instanceId != null && instanceId.longValue() != -1L)
		{
			ZDBSchedulerUtil.deleteSchedule(instanceId.longValue());
		}
		SQLQueryAPI.executeUpdate("ZRDeleteAnnouncement", new Object[][] {{"ID", announcementId}}, null);
	}

	public static void disableServiceNotification(long announcementId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRSetAnnouncementEnabled", new Object[][] {{"ID", announcementId}, {"ENABLED", false}}, null);
	}

	public static void enableServiceNotification(long announcementId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRSetAnnouncementEnabled", new Object[][] {{"ID", announcementId}, {"ENABLED", true}}, null);
	}

	public static void updateServiceNotification(long announcementId, String newMessage) throws Exception
	{
		new JSONObject(newMessage);
		SQLQueryAPI.executeUpdate("ZRUpdateAnnouncementMessage", new Object[][] {{"ID", announcementId}, {"MESSAGE", newMessage}}, null);
	}

	public static void setMustReadAnnouncementRead(long zuId, long announcementId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRInsertAnnouncementRead", new Object[][] {{"ZUID", zuId}, {"ID", announcementId}}, null);
	}

	/** Gives the announcement's schedule the new repetition and time zone. */
	public static void updateAnnouncementSchedulePeriod(long instanceId, String repetition, String timeZone) throws Exception
	{
		String varVal = ZDBSchedulerUtil.getVarValueForSchedule(ZDBSchedulerUtil.getScheduleTaskContext(instanceId), SCHEDULE_TASK_DETAILS[2]);
		ZDBSchedulerUtil.updateSchedule(varVal, "java.lang.String", repetition, SCHEDULE_TASK_DETAILS, true, null, timeZone);
	}
}
