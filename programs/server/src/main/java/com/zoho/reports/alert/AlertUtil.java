package com.zoho.reports.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.global_notification.ZRAlertNotification;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data alerts: conditions on the columns of a report, checked on a schedule; when they hold, the
 * alert's channels (mails to a list of addresses, notifications to the workspace owner) are told
 * and an event is recorded.
 *
 * An alert is written as JSON: name, description, matchtype (AND or OR), criteria (each with
 * vcid, the report's column instance, operator and value), rowaxis and columnaxis (column
 * instances, optional), schtime (minutes between runs), timezone, emailids with subject and
 * message, and notification (true to notify in the product). alertid edits an alert.
 */
public class AlertUtil implements AlertConstants
{
	private static final Logger LOGGER = Logger.getLogger(AlertUtil.class.getName());

	private static Object orNull(Object value)
	{
		return value == null ? TemplateAPI.NULL_OBJECT : value;
	}

	private static Object[] getAlertRow(long alertId) throws Exception
	{
		Object[] row = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetAlert", new Object[][] {{"ALERTID", alertId}}), null);
		if (row == null || row.length == 0)
		{
			throw new ZDBException(AlertErrorCodes.ALERT_NOT_FOUND, new Object[] {alertId}, null);
		}
		return row;
	}

	/** Only the owner of the alert's workspace may see or change it; returns that owner. */
	public static long throwIfNotDBOwnerForAlert(ZDBRequest req, Long alertId) throws Exception
	{
		long dbId = ((Number) getAlertRow(alertId)[ALERT_DBID]).longValue();
		if (!ZDBSecurityAPI.isDBOwner(dbId, req))
		{
			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
		}
		return ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
	}

	/** Creates the alert the JSON describes on the report objId, or edits it when the JSON names an alertid; returns its id. */
	public static long createDataAlert(ZDBRequest req, long zuid, Long objId, String jsonStr) throws Exception
	{
		JSONObject json = new JSONObject(jsonStr);
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		long dbId = vc.getDBID();
		long owner = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		JSONArray criteria = json.getJSONArray("criteria");
		Set<Long> viewColInsts = new HashSet<>();
		for (Iterator<Row> vcis = AnalysisConfigUtil.getViewColInstDetails(objId).getRows("ZAViewColInst"); vcis.hasNext();)
		{
			viewColInsts.add(((Number) vcis.next().get(1)).longValue());
		}
		for (int i = 0; i < criteria.length(); i++)
		{
			JSONObject c = criteria.getJSONObject(i);
			if (!viewColInsts.contains(c.getLong("vcid")) || !java.util.Arrays.asList(OPERATORS).contains(c.getString("operator")))
			{
				throw new ZDBException(AlertErrorCodes.INVALID_ALERT_CRITERIA, new Object[] {c.toString()}, null);
			}
		}
		String matchType = MATCH_ANY.equalsIgnoreCase(json.optString("matchtype")) ? MATCH_ANY : MATCH_ALL;
		String schTime = json.optString("schtime", "1440");
		String timeZone = json.optString("timezone", TimeZone.getDefault().getID());
		Object rowAxis = json.has("rowaxis") ? json.getLong("rowaxis") : null;
		Object colAxis = json.has("columnaxis") ? json.getLong("columnaxis") : null;
		long now = System.currentTimeMillis();
		long alertId;
		int status;
		if (json.has("alertid"))
		{
			alertId = json.getLong("alertid");
			throwIfNotDBOwnerForAlert(req, alertId);
			status = ((Number) getAlertRow(alertId)[ALERT_STATUS]).intValue();
			SQLQueryAPI.executeUpdate("ZRUpdateAlert", new Object[][] {{"ALERTID", alertId}, {"NAME", json.getString("name")}, {"DESCRIPTION", json.optString("description", "")}, {"MATCHTYPE", matchType}, {"ROWAXIS", orNull(rowAxis)}, {"COLUMNAXIS", orNull(colAxis)}, {"MODIFIEDBY_ZUID", zuid}, {"MODIFIEDTIME", now}, {"SCHTIME", schTime}, {"TIMEZONE", timeZone}}, null);
			deleteAlertParts(alertId);
		}
		else
		{
			ZDBPaymentAPI.isNewAlertSchAllowed(owner, true, 1, req, 0);
			alertId = ZDBMetaDataUtil.getNextSeqGenValue("ZRAlert.ALERTID");
			status = ALERT_ACTIVE;
			SQLQueryAPI.executeUpdate("ZRAddAlert", new Object[][] {{"ALERTID", alertId}, {"DBID", dbId}, {"VIEWID", objId}, {"NAME", json.getString("name")}, {"DESCRIPTION", json.optString("description", "")}, {"MATCHTYPE", matchType}, {"CREATEDTIME", now}, {"ROWAXIS", orNull(rowAxis)}, {"COLUMNAXIS", orNull(colAxis)}, {"OWNER_ZUID", owner}, {"MODIFIEDBY_ZUID", zuid}, {"MODIFIEDTIME", now}, {"STATUS", status}, {"SCHTIME", schTime}, {"TIMEZONE", timeZone}}, null);
		}
		for (int i = 0; i < criteria.length(); i++)
		{
			JSONObject c = criteria.getJSONObject(i);
			long criteriaId = ZDBMetaDataUtil.getNextSeqGenValue("ZRAlertCriteriaMapping.CRITERIAID");
			SQLQueryAPI.executeUpdate("ZRAddAlertCriteria", new Object[][] {{"ALERTID", alertId}, {"CRITERIAID", criteriaId}, {"VIEWCOLINSTID", c.getLong("vcid")}, {"OPERATOR", c.getString("operator")}, {"VALUE", c.get("value").toString()}}, null);
		}
		JSONArray emailIds = json.optJSONArray("emailids");
		if (emailIds != null && emailIds.length() > 0)
		{
			long channelId = addChannel(alertId, CHANNEL_EMAIL);
			long emailChannelId = ZDBMetaDataUtil.getNextSeqGenValue("ZRAlertEmailChannel.EMAILCHANNELID");
			SQLQueryAPI.executeUpdate("ZRAddAlertEmailChannel", new Object[][] {{"EMAILCHANNELID", emailChannelId}, {"CHANNELID", channelId}, {"SUBJECT", json.optString("subject", json.getString("name"))}, {"MESSAGE", json.optString("message", "")}}, null);
			for (int i = 0; i < emailIds.length(); i++)
			{
				SQLQueryAPI.executeUpdate("ZRAddAlertEmail", new Object[][] {{"EMAILCHANNELID", emailChannelId}, {"EMAILID", emailIds.getString(i)}}, null);
			}
		}
		if (json.optBoolean("notification", true))
		{
			long channelId = addChannel(alertId, CHANNEL_NOTIFICATION);
			SQLQueryAPI.executeUpdate("ZRAddAlertNotificationChannel", new Object[][] {{"CHANNELID", channelId}, {"ZUID", owner}}, null);
		}
		updateAlertSchedule(owner, objId, alertId, schTime, status == ALERT_ACTIVE);
		return alertId;
	}

	private static long addChannel(long alertId, String type) throws Exception
	{
		long channelId = ZDBMetaDataUtil.getNextSeqGenValue("ZRAlertChannelSettings.CHANNELID");
		SQLQueryAPI.executeUpdate("ZRAddAlertChannel", new Object[][] {{"CHANNELID", channelId}, {"ALERTID", alertId}, {"CHANNELTYPE", type}}, null);
		return channelId;
	}

	/** Removes the conditions and channels of the alert, which an edit writes anew. */
	private static void deleteAlertParts(long alertId) throws Exception
	{
		Object[][] ids = {{"ALERTIDS", new Object[] {alertId}}};
		SQLQueryAPI.executeUpdate("ZRDeleteAlertEmails", ids, null);
		SQLQueryAPI.executeUpdate("ZRDeleteAlertEmailChannels", ids, null);
		SQLQueryAPI.executeUpdate("ZRDeleteAlertNotificationChannels", ids, null);
		SQLQueryAPI.executeUpdate("ZRDeleteAlertChannels", ids, null);
		SQLQueryAPI.executeUpdate("ZRDeleteAlertCriteriaOfAlerts", ids, null);
	}

	/** Turns the alert's schedule on (every schTime minutes, as the owner) or off. */
	public static void updateAlertSchedule(Long ownerZuid, Long objId, Long alertId, String schTime, boolean status) throws Exception
	{
		String timeZone = (String) getAlertRow(alertId)[ALERT_TIMEZONE];
		ZDBSchedulerUtil.updateSchedule(String.valueOf(alertId), schTime, ALERT_SCH_DETAILS, status, ownerZuid, timeZone);
	}

	/**
	 * Sets the status of the alerts (0 deleted, 1 running, 2 paused) and switches their schedules
	 * to match; zuid is who changed them (null for the system). Starting alerts again counts them
	 * against the owner's plan when checkPlan is set. Returns how many alerts changed.
	 */
	public static int changeAlertStatus(Long zuid, JSONArray alertIds, int status, ZDBRequest req, boolean checkPlan) throws Exception
	{
		List<Object[]> changed = new ArrayList<>();
		Map<Long, Integer> newByOwner = new HashMap<>();
		for (int i = 0; i < alertIds.length(); i++)
		{
			Object[] row = getAlertRow(Long.parseLong(alertIds.get(i).toString()));
			if (((Number) row[ALERT_STATUS]).intValue() != status)
			{
				changed.add(row);
				newByOwner.merge(((Number) row[ALERT_OWNER]).longValue(), 1, Integer::sum);
			}
		}
		if (status == ALERT_ACTIVE && checkPlan)
		{
			for (Map.Entry<Long, Integer> owner : newByOwner.entrySet())
			{
				ZDBPaymentAPI.isNewAlertSchAllowed(owner.getKey(), true, owner.getValue(), req, 0);
			}
		}
		long now = System.currentTimeMillis();
		for (Object[] row : changed)
		{
			long alertId = ((Number) row[ALERT_ID]).longValue();
			long owner = ((Number) row[ALERT_OWNER]).longValue();
			SQLQueryAPI.executeUpdate("ZRUpdateAlertStatus", new Object[][] {{"ALERTID", alertId}, {"STATUS", status}, {"MODIFIEDBY_ZUID", zuid == null ? owner : zuid}, {"MODIFIEDTIME", now}}, null);
			if (status == ALERT_DELETED)
			{
				ZDBSchedulerUtil.updateSchedule(String.valueOf(alertId), "none", ALERT_SCH_DETAILS, owner);
			}
			else
			{
				updateAlertSchedule(owner, ((Number) row[ALERT_VIEWID]).longValue(), alertId, (String) row[ALERT_SCHTIME], status == ALERT_ACTIVE);
			}
		}
		return changed.size();
	}

	/** The alerts on the views that are not deleted. */
	public static List<Long> getAllAlertIdsForViews(List<Long> viewIds) throws Exception
	{
		if (viewIds.isEmpty())
		{
			return new ArrayList<>();
		}
		String sql = SQLQueryAPI.getSQLString("ZRGetAlertIdsOfViews", new Object[][] {{"VIEWIDS", viewIds}});
		List<Number> ids = SQLQueryAPI.getAsList(sql, 1, null);
		List<Long> alertIds = new ArrayList<>();
		for (Number id : ids)
		{
			alertIds.add(id.longValue());
		}
		return alertIds;
	}

	/** Each column instance of the report that an alert uses (in a condition or as an axis), with those alerts: ALERTID and ALERTNAME. */
	public static Map<Long, JSONArray> getAlertDBForUsedViewColIds(AnalysisViewConfig avc, ZDBRequest req) throws Exception
	{
		Map<Long, JSONArray> used = new HashMap<>();
		DataObject alerts = AnalysisConfigUtil.getZRAlertDetails(avc.viewId);
		Iterator<Row> rows = alerts.getRows("ZRAlert");
		List<Long> alertIds = new ArrayList<>();
		Map<Long, String> names = new HashMap<>();
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (((Number) row.get("STATUS")).intValue() == ALERT_DELETED)
			{
				continue;
			}
			Long alertId = row.getLong("ALERTID");
			alertIds.add(alertId);
			names.put(alertId, (String) row.get("NAME"));
			addUse(used, row.get("ROWAXIS"), alertId, names.get(alertId));
			addUse(used, row.get("COLUMNAXIS"), alertId, names.get(alertId));
		}
		if (!alertIds.isEmpty())
		{
			for (Object[] c : SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetAlertCriteria", new Object[][] {{"ALERTIDS", alertIds}}), null))
			{
				long alertId = ((Number) c[CRITERIA_ALERTID]).longValue();
				addUse(used, c[CRITERIA_VCID], alertId, names.get(alertId));
			}
		}
		return used;
	}

	private static void addUse(Map<Long, JSONArray> used, Object vcId, long alertId, String name)
	{
		if (vcId == null)
		{
			return;
		}
		JSONArray alerts = used.computeIfAbsent(((Number) vcId).longValue(), k -> new JSONArray());
		for (int i = 0; i < alerts.length(); i++)
		{
			if (alerts.getJSONObject(i).getLong("ALERTID") == alertId)
			{
				return;
			}
		}
		alerts.put(new JSONObject().put("ALERTID", alertId).put("ALERTNAME", name));
	}

	/** The column instances of the report an alert may be put on: vcid, colid, operation, axis and name. */
	public static JSONArray fetchViewColsForAlert(ZDBRequest req, Long dbId, Long objId) throws Exception
	{
		AnalysisViewConfig avc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, req);
		JSONArray cols = new JSONArray();
		Iterator<Row> rows = AnalysisConfigUtil.getViewColInstDetails(objId).getRows("ZAViewColInst");
		while (rows.hasNext())
		{
			Row vci = rows.next();
			Long colId = vci.get(3) == null ? null : ((Number) vci.get(3)).longValue();
			String name = (String) vci.get(16);
			if (name == null && colId != null)
			{
				Long tableObjId = avc.colIdTabObjIdMap.get(colId);
				Object[] col = tableObjId == null ? null : ZDBCacheAPI.getConfig(tableObjId, req).viewColsMap.get(colId);
				name = col == null ? String.valueOf(colId) : (String) col[2];
			}
			JSONObject json = new JSONObject();
			json.put("vcid", vci.get(1));
			json.put("colid", colId == null ? JSONObject.NULL : colId);
			json.put("operation", vci.get(4) == null ? "" : vci.get(4));
			json.put("axis", vci.get(7) == null ? "" : vci.get(7));
			json.put("name", name);
			cols.put(json);
		}
		return cols;
	}

	/** The values of the column instance VCID (a request parameter) in the report's data, as a filter of a condition offers them. */
	public static JSONArray fetchFilterValues(ZDBRequest req, Long objId) throws Exception
	{
		long vcId = Long.parseLong(req.getParameter("VCID"));
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Row vci = ZDBPersistenceUtil.getPersistence().get("ZAViewColInst", new Criteria(new Column("ZAViewColInst", 1), vcId, 0)).getFirstRow("ZAViewColInst");
		Long colId = ((Number) vci.get(3)).longValue();
		Long tableObjId = vc.colIdTabObjIdMap.containsKey(colId) ? vc.colIdTabObjIdMap.get(colId) : objId;
		ViewConfig table = ZDBCacheAPI.getConfig(tableObjId, req);
		Object[] col = table.viewColsMap.get(colId);
		if (col == null)
		{
			throw new ZDBException(AlertErrorCodes.INVALID_ALERT_CRITERIA, new Object[] {vcId}, null);
		}
		String sql = SQLQueryAPI.getSQLString("ZRGetColumnDistinctValues", new Object[][] {{"TABLE", table.getTableName()}, {"COLUMN", col[1]}, {"LIMIT", Integer.parseInt(com.adventnet.zoho.db.common.ZDBGlobalSettings.get("zr.alert.filtervalues.limit", "100"))}});
		return new JSONArray(SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(vc.getDBID())));
	}

	private static JSONObject toJSON(Object[] row, String viewName)
	{
		JSONObject json = new JSONObject();
		json.put("alertid", String.valueOf(row[ALERT_ID]));
		json.put("name", row[ALERT_NAME]);
		json.put("description", row[ALERT_DESCRIPTION] == null ? "" : row[ALERT_DESCRIPTION]);
		json.put("viewid", String.valueOf(row[ALERT_VIEWID]));
		json.put("viewname", viewName);
		json.put("matchtype", row[ALERT_MATCHTYPE]);
		json.put("status", row[ALERT_STATUS]);
		json.put("schtime", row[ALERT_SCHTIME]);
		json.put("timezone", row[ALERT_TIMEZONE]);
		json.put("modifiedtime", row[ALERT_MODIFIEDTIME]);
		return json;
	}

	private static JSONArray listAlerts(String queryName, String key, long id, ZDBRequest req) throws Exception
	{
		JSONArray alerts = new JSONArray();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(queryName, new Object[][] {{key, id}}), null))
		{
			alerts.put(toJSON(row, ZDBCacheAPI.getConfig(((Number) row[ALERT_VIEWID]).longValue(), req).getDisplayName()));
		}
		return alerts;
	}

	public static JSONArray fetchListOfAlertsByDB(ZDBRequest req, Long dbId) throws Exception
	{
		return listAlerts("ZRGetAlertsOfDB", "DBID", dbId, req);
	}

	public static JSONArray fetchListOfAlertsByObj(ZDBRequest req, long objId) throws Exception
	{
		return listAlerts("ZRGetAlertsOfView", "VIEWID", objId, req);
	}

	/** The alert with its conditions, axes and channels, in the form createDataAlert reads. */
	public static JSONObject fetchAlertDetails(ZDBRequest req, Long alertId) throws Exception
	{
		Object[] row = getAlertRow(alertId);
		JSONObject json = toJSON(row, ZDBCacheAPI.getConfig(((Number) row[ALERT_VIEWID]).longValue(), req).getDisplayName());
		if (row[ALERT_ROWAXIS] != null)
		{
			json.put("rowaxis", row[ALERT_ROWAXIS]);
		}
		if (row[ALERT_COLUMNAXIS] != null)
		{
			json.put("columnaxis", row[ALERT_COLUMNAXIS]);
		}
		JSONArray criteria = new JSONArray();
		for (Object[] c : SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZRGetAlertCriteria", new Object[][] {{"ALERTIDS", new Object[] {alertId}}}), null))
		{
			criteria.put(new JSONObject().put("vcid", c[CRITERIA_VCID]).put("operator", c[CRITERIA_OPERATOR]).put("value", c[CRITERIA_VALUE]));
		}
		json.put("criteria", criteria);
		Object[] email = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetAlertEmailChannel", new Object[][] {{"ALERTID", alertId}}), null);
		JSONArray emailIds = new JSONArray();
		if (email != null && email.length > 0)
		{
			json.put("subject", email[1]);
			json.put("message", email[2]);
			emailIds = new JSONArray(SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetAlertEmails", new Object[][] {{"EMAILCHANNELID", email[0]}}), 1, null));
		}
		json.put("emailids", emailIds);
		json.put("notification", !getNotifiedUsers(alertId).isEmpty());
		return json;
	}

	private static Set<Long> getNotifiedUsers(long alertId) throws Exception
	{
		Set<Long> users = new HashSet<>();
		for (Object zuid : SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetAlertNotifiedUsers", new Object[][] {{"ALERTID", alertId}}), 1, null))
		{
			users.add(((Number) zuid).longValue());
		}
		return users;
	}

	/** The start and end of the month preMonth months before this one, in milliseconds. */
	private static long[] getMonthRange(int preMonth)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MONTH, -preMonth);
		long from = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		return new long[] {from, cal.getTimeInMillis()};
	}

	private static JSONArray getEvents(List<Long> alertIds, long from, long to) throws Exception
	{
		JSONArray events = new JSONArray();
		if (alertIds.isEmpty())
		{
			return events;
		}
		String sql = SQLQueryAPI.getSQLString("ZRGetAlertFeeds", new Object[][] {{"ALERTIDS", alertIds}, {"FROM", from}, {"TO", to}});
		for (Object[] feed : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			JSONObject event = new JSONObject();
			event.put("feedid", String.valueOf(feed[FEED_ID]));
			event.put("alertid", String.valueOf(feed[FEED_ALERTID]));
			event.put("time", feed[FEED_TIME]);
			event.put("triggered", ((Number) feed[FEED_TRIGGERED]).intValue() == 1);
			event.put("details", feed[FEED_DETAILS] == null ? new JSONArray() : new JSONArray((String) feed[FEED_DETAILS]));
			events.put(event);
		}
		return events;
	}

	/** The runs of the alert in the month preMonth months back (0 this month). */
	public static JSONObject getAlertEvents(long alertId, int preMonth) throws Exception
	{
		long[] range = getMonthRange(preMonth);
		JSONObject json = new JSONObject();
		json.put("alertid", String.valueOf(alertId));
		json.put("from", range[0]);
		json.put("events", getEvents(java.util.Collections.singletonList(alertId), range[0], range[1]));
		return json;
	}

	/** The runs of every alert of the report in the month preMonth months back. */
	public static JSONObject getAlertEventsBasedOnObject(Long objId, int preMonth, ZDBRequest req) throws Exception
	{
		long[] range = getMonthRange(preMonth);
		JSONObject json = new JSONObject();
		json.put("viewid", String.valueOf(objId));
		json.put("from", range[0]);
		json.put("events", getEvents(getAllAlertIdsForViews(java.util.Collections.singletonList(objId)), range[0], range[1]));
		return json;
	}

	/** The runs of the alert on the given day (yyyy-MM-dd). */
	public static JSONObject getAlertEventsByDate(long alertId, String date) throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		long from = format.parse(date).getTime();
		JSONObject json = new JSONObject();
		json.put("alertid", String.valueOf(alertId));
		json.put("date", date);
		json.put("events", getEvents(java.util.Collections.singletonList(alertId), from, from + 24L * 60 * 60 * 1000));
		return json;
	}

	/** The event rows of the alerts. */
	public static DataObject getAlertEventsDO(ArrayList<Long> alertIds) throws Exception
	{
		return ZDBPersistenceUtil.getPersistence().get("ZRAlertFeeds", new Criteria(new Column("ZRAlertFeeds", "ALERTID"), alertIds.toArray(), 8));
	}

	/** Runs the alert now as its owner (see invokeAlert). */
	public static void runAlertNow(long alertId, long ownerZuid) throws Exception
	{
		run(alertId, new ZDBRequestInternalThreadImpl("", "", "RunDataAlert", ownerZuid));
	}

	/** Checks the alert's conditions on the data now: records the run, tells the channels when they hold, and returns whether they held. */
	public static boolean invokeAlert(Long alertId) throws Exception
	{
		long owner = ((Number) getAlertRow(alertId)[ALERT_OWNER]).longValue();
		return run(alertId, new ZDBRequestInternalThreadImpl("", "", "DataAlertSchTask", owner));
	}

	private static boolean run(long alertId, ZDBRequest req) throws Exception
	{
		Alert alert = new Alert(alertId, req);
		List<String> findings = new ArrayList<>();
		boolean triggered = alert.evaluate(findings);
		long feedId = ZDBMetaDataUtil.getNextSeqGenValue("ZRAlertFeeds.FEEDID");
		SQLQueryAPI.executeUpdate("ZRAddAlertFeed", new Object[][] {{"FEEDID", feedId}, {"ALERTID", alertId}, {"TRIGGEREDTIME", System.currentTimeMillis()}, {"TRIGGERED", triggered ? 1 : 0}, {"DETAILS", new JSONArray(findings).toString()}}, null);
		if (triggered)
		{
			notifyChannels(alert, findings, req);
		}
		return triggered;
	}

	private static void notifyChannels(Alert alert, List<String> findings, ZDBRequest req) throws Exception
	{
		StringBuilder details = new StringBuilder();
		for (String finding : findings)
		{
			details.append(EscapeUtil.escSplCharsAsHTML(finding)).append("<br/>");
		}
		Object[] email = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetAlertEmailChannel", new Object[][] {{"ALERTID", alert.getAlertId()}}), null);
		String subject = email != null && email.length > 0 ? (String) email[1] : alert.getName();
		String message = (email != null && email.length > 0 && email[2] != null ? email[2] + "<br/><br/>" : "") + details;
		if (email != null && email.length > 0)
		{
			String from = ZDBDomainAPI.getSupportMailId(req);
			for (Object to : SQLQueryAPI.getAsList(SQLQueryAPI.getSQLString("ZRGetAlertEmails", new Object[][] {{"EMAILCHANNELID", email[0]}}), 1, null))
			{
				try
				{
					ZDBMailUtil.send(subject, message, (String) to, from, from, true, false, null, ZDBMailUtil.SYSTEM_GENERATED, req.getDomainName(), req.getZSOID());
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Alert " + alert.getAlertId() + " could not be mailed to " + to, e);
				}
			}
		}
		Set<Long> users = getNotifiedUsers(alert.getAlertId());
		if (!users.isEmpty())
		{
			new ZRAlertNotification(alert.getDBId(), alert.getViewId(), subject, message, System.currentTimeMillis(), false, alert.getOwnerZUID(), alert.getAlertId(), -1L, false, req).push(req, users, req.getDomainName());
		}
	}

}
