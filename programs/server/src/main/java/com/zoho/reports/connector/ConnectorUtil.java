package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPManageIntegUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored records of connectors (connector databases, their modules, selected fields and
 * users), their schedules, and the dates, names and mails that go with them.
 */
public class ConnectorUtil implements ConnectorConstants
{
	private static final Logger LOGGER = Logger.getLogger(ConnectorUtil.class.getName());
	private static final String DATE_TIME_FORMAT = "dd MMM yyyy HH:mm:ss";

	/** The service names other products use, with the connector service each stands for. */
	public static final Map<String, String> SERVICENAME_VS_CONNSERVICE_MAP;
	/** The service a connector workspace was created by, with the integration it belongs to. */
	public static final Map<String, String> CREATEDBYSERVICE_VS_INTEGSERVICENAME_MAP;

	static
	{
		Map<String, String> services = new HashMap<>();
		services.put("ZohoCRM", ConnectorService.ZOHOCRM.getService());
		services.put("CRM", ConnectorService.CRM.getService());
		services.put("ZohoDesk", ConnectorService.ZOHODESK.getService());
		services.put("ZohoBooks", ConnectorService.ZOHOBOOKS.getService());
		services.put("ZohoInvoice", ConnectorService.ZINVOICE.getService());
		services.put("ZohoInventory", ConnectorService.ZINVENTORY.getService());
		services.put("ZohoSubscriptions", ConnectorService.ZSUBSCRIPTIONS.getService());
		services.put("ZohoProjects", ConnectorService.ZP.getService());
		services.put("ZohoRecruit", ConnectorService.RECRUIT.getService());
		services.put("ZohoPeople", ConnectorService.ZOHOPEOPLE.getService());
		services.put("ZohoCampaigns", ConnectorService.ZCAMPAIGNS.getService());
		services.put("ZohoCreator", ConnectorService.CREATOR.getService());
		services.put("ZohoSalesIQ", ConnectorService.ZSALESIQ.getService());
		services.put("ZohoSurvey", ConnectorService.SURVEY.getService());
		SERVICENAME_VS_CONNSERVICE_MAP = Collections.unmodifiableMap(services);

		Map<String, String> integ = new HashMap<>();
		for (ConnectorService s : ConnectorService.values())
		{
			integ.put(s.getService(), s.getGroup());
		}
		CREATEDBYSERVICE_VS_INTEGSERVICENAME_MAP = Collections.unmodifiableMap(integ);
	}

	/** The proxy that connections to outside servers go through, from the server's settings. */
	public static class ProxySettings
	{
		public static String isproxyenabled()
		{
			return ZDBGlobalSettings.get("proxy.enabled", "false");
		}

		public static String getHost()
		{
			return ZDBGlobalSettings.get("proxy.host", "");
		}

		public static int getPort()
		{
			return Integer.parseInt(ZDBGlobalSettings.get("proxy.port", "0"));
		}

		public static String getUsername()
		{
			return ZDBGlobalSettings.get("proxy.username", "");
		}

		public static String getPassword()
		{
			return ZDBGlobalSettings.get("proxy.password", "");
		}
	}

	/** A connector with its tables and the views that depend on them, as deleted or restored together. */
	public static class ConnDetsHolder
	{
		public final long connDBInfoId;
		public final long dbId;
		public final String service;
		public final ArrayList<Long> tablesList;
		public final ArrayList<Long> viewsList;

		public ConnDetsHolder(long connDBInfoId, long dbId, String service, ArrayList<Long> tablesList, ArrayList<Long> viewsList)
		{
			this.connDBInfoId = connDBInfoId;
			this.dbId = dbId;
			this.service = service;
			this.tablesList = tablesList;
			this.viewsList = viewsList;
		}
	}

	/** The tables of a template workspace, and the views built on them. */
	public static class TemplateDBHandler
	{
		private final long dbId;
		private final ZDBRequest req;

		TemplateDBHandler(long dbId, ZDBRequest req)
		{
			this.dbId = dbId;
			this.req = req;
		}

		/** The ids of the named tables and, unless onlyTables, of every view that depends on them. */
		public ArrayList<Long> getDepViewsForSelectedTables(List<String> tableNames, boolean onlyTables) throws Exception
		{
			HashMap<String, Long> tables = getTableDisplayNameAndObjId(dbId);
			ArrayList<Long> ids = new ArrayList<>();
			for (String name : tableNames)
			{
				Long id = tables.get(name);
				if (id == null)
				{
					throw new ZDBException(ConnectorErrorCodes.INVALID_CONNECTOR_TABLENMAE, new Object[] {name}, null);
				}
				ids.add(id);
			}
			if (!onlyTables)
			{
				for (Long view : ZDBCopyReportUtil.getAllDependentViews(new ArrayList<>(ids), dbId, req))
				{
					if (!ids.contains(view))
					{
						ids.add(view);
					}
				}
			}
			return ids;
		}
	}

	public static TemplateDBHandler getTemplateDBHandler(long dbId, ZDBRequest req)
	{
		return new TemplateDBHandler(dbId, req);
	}

	public static boolean isConnector(String serviceKey)
	{
		return ConnectorService.getByService(serviceKey) != null;
	}

	/** Each table of the workspace by display name, with its id. */
	public static HashMap<String, Long> getTableDisplayNameAndObjId(long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetTableNamesAndIdsOfDB", new Object[][] {{"DBID", dbId}});
		HashMap<String, Long> tables = new HashMap<>();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			tables.put((String) row[0], ((Number) row[1]).longValue());
		}
		return tables;
	}

	/** Each column of the table by lower-case display name, with its display name. */
	public static Map<String, String> getColsLowerCase(long objId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBGetViewColumns", new Object[][] {{"VIEWID", objId}});
		Map<String, String> cols = new HashMap<>();
		for (Object[] col : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			cols.put(((String) col[2]).toLowerCase(Locale.ENGLISH), (String) col[2]);
		}
		return cols;
	}

	/** The part (0 id, 1 name) of the column of viewCols whose display name is given, or null. */
	public static Object getZDBColumnDet(String displayName, ArrayList<Object[]> viewCols, int index)
	{
		for (Object[] col : viewCols)
		{
			if (displayName.equals(col[2]))
			{
				return col[index];
			}
		}
		return null;
	}

	/** The connectors of the workspace whose delete status is one of those given: rows of id, service, status. */
	public static ArrayList<Object[]> getConnectorDetsForDB(Long dbId, Integer[] deleteStatuses) throws Exception
	{
		ArrayList<Object[]> connectors = new ArrayList<>();
		for (Integer status : deleteStatuses)
		{
			String sql = SQLQueryAPI.getSQLString("ZRGetConnectorsOfDB", new Object[][] {{"DBID", dbId}, {"DELETEDBSTATUS", status}});
			connectors.addAll(SQLQueryAPI.getAsListOfArray(sql, null));
		}
		return connectors;
	}

	/** The live connectors of the workspace as JSON: CONNECTORS, each with its id, service and name. */
	public static JSONObject getConnectorDetsForDB(Long dbId, ZDBRequest req) throws Exception
	{
		JSONArray connectors = new JSONArray();
		for (Object[] conn : getConnectorDetsForDB(dbId, new Integer[] {CONN_NOT_DELETED}))
		{
			String service = (String) conn[1];
			ConnectorService connService = ConnectorService.getByService(service);
			JSONObject json = new JSONObject();
			json.put("CONNDBINFOID", conn[0]);
			json.put("SERVICENAME", service);
			json.put("CONNECTORNAME", connService == null ? service : ZRConnectorFactory.getConnectorCommonInfo(connService.getGroup()).getDisplayName(req, service));
			connectors.put(json);
		}
		JSONObject details = new JSONObject();
		details.put("DBID", dbId);
		details.put("CONNECTORS", connectors);
		return details;
	}

	public static boolean isConnPresentInDB(Long dbId, ZDBRequest req, String service) throws Exception
	{
		return getConnDBIdForDBId(dbId, service) != null;
	}

	/** The live connector of the service in the workspace, or null. */
	public static Long getConnDBIdForDBId(Long dbId, String service) throws Exception
	{
		for (Object[] conn : getConnectorDetsForDB(dbId, new Integer[] {CONN_NOT_DELETED}))
		{
			if (service.equals(conn[1]))
			{
				return ((Number) conn[0]).longValue();
			}
		}
		return null;
	}

	public static Object[] getDBDetails(String queryName, long connDBInfoId) throws Exception
	{
		return SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString(queryName, new Object[][] {{"CONNDBINFOID", connDBInfoId}}), null);
	}

	private static Object[] getConnDBRow(long connDBInfoId) throws Exception
	{
		Object[] row = getDBDetails("ZRGetConnDBInfo", connDBInfoId);
		if (row == null || row.length == 0)
		{
			throw new ZDBException(ConnectorErrorCodes.CONNECTOR_DELETED, null, null);
		}
		return row;
	}

	public static Long getDBIDFromConnDBInfoId(Long connDBInfoId) throws Exception
	{
		return ((Number) getConnDBRow(connDBInfoId)[CONN_DB_DBID]).longValue();
	}

	public static Long getZUIDFromConnDBInfoId(Long connDBInfoId) throws Exception
	{
		return ((Number) getConnDBRow(connDBInfoId)[CONN_DB_ZUID]).longValue();
	}

	public static String getServiceName(Long connDBInfoId) throws Exception
	{
		return (String) getConnDBRow(connDBInfoId)[CONN_DB_SERVICENAME];
	}

	public static void throwIfConnNotAssoToDB(long connDBInfoId, Long dbId) throws Exception
	{
		if (!getDBIDFromConnDBInfoId(connDBInfoId).equals(dbId))
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_NOT_ASSOCIATED_TO_DB, null, null);
		}
	}

	/** The live connectors the user set up for the service with the given delete status. */
	public static List<Long> getConnectorsForUser(long zuid, String service, int deleteStatus) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnectorsOfUser", new Object[][] {{"ZUID", zuid}, {"SERVICENAME", service}, {"DELETEDBSTATUS", deleteStatus}});
		List<Number> ids = SQLQueryAPI.getAsList(sql, 1, null);
		List<Long> connectors = new ArrayList<>();
		for (Number id : ids)
		{
			connectors.add(id.longValue());
		}
		return connectors;
	}

	public static void insConnectorDBInfo(long connDBInfoId, long dbId, int status, String timeZone, String schTime, int failureCount, long lastFetchTime, int cleanupMonths, String connectorName, int isCopiedDB, String connSuffix, long zuid, int syncNowCount, String service, Object authToken, int deleteStatus) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRAddConnectorDBInfo", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"DBID", dbId}, {"STATUS", status}, {"TIMEZONE", timeZone}, {"SCHTIME", schTime}, {"FAILURECOUNT", failureCount}, {"LASTFETCHTIME", lastFetchTime}, {"CLEANUPMONTHS", cleanupMonths}, {"CONNECTORNAME", connectorName}, {"ISCOPIEDDB", isCopiedDB}, {"CONNSUFFIX", connSuffix}, {"ZUID", zuid}, {"SYNCNOWCOUNT", syncNowCount}, {"SERVICENAME", service}, {"AUTHTOKEN", authToken == null ? TemplateAPI.NULL_OBJECT : authToken}, {"DELETEDBSTATUS", deleteStatus}}, null);
	}

	/** Rows of module id, connector id, status, table id, last fetch time and name (see CONN_MOD_*). */
	public static void insConnectorModInfo(List<Object[]> modules) throws Exception
	{
		for (Object[] mod : modules)
		{
			SQLQueryAPI.executeUpdate("ZRAddConnectorModInfo", new Object[][] {{"CONNMODINFOID", mod[CONN_MOD_INFO_ID]}, {"CONNDBINFOID", mod[CONN_MOD_DBINFO_ID]}, {"STATUS", mod[CONN_MOD_STATUS]}, {"OBJID", mod[CONN_MOD_OBJID]}, {"LASTFETCHTIME", mod[CONN_MOD_LASTFETCHTIME]}, {"MODULENAME", mod[CONN_MOD_NAME]}}, null);
		}
	}

	/** Rows of selection id, connector id, module and field (null, or left out, for a module without chosen fields). */
	public static void insConnSelMods(ArrayList<Object[]> selMods) throws Exception
	{
		for (Object[] sel : selMods)
		{
			SQLQueryAPI.executeUpdate("ZRAddConnSelModule", new Object[][] {{"CONNSELMODID", sel[0]}, {"CONNDBINFOID", sel[1]}, {"MODULENAME", sel[2]}, {"FIELDNAME", sel.length < 4 || sel[3] == null ? TemplateAPI.NULL_OBJECT : sel[3]}}, null);
		}
	}

	/** The modules selected for the connector. */
	public static List<String> getConnSelModList(long connDBInfoId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnSelModFields", new Object[][] {{"CONNDBINFOID", connDBInfoId}});
		List<String> mods = new ArrayList<>();
		for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			if (!mods.contains((String) row[0]))
			{
				mods.add((String) row[0]);
			}
		}
		return mods;
	}

	/** Records which user set the service up for an organisation (or server), in which workspace. */
	public static void insConnectorUserInfo(String orgId, long zuid, long dbId, long connDBInfoId, String service) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRAddConnectorUserInfo", new Object[][] {{"ORGID", orgId}, {"ZUID", zuid}, {"DBID", dbId}, {"CONNDBINFOID", connDBInfoId}, {"SERVICENAME", service}}, null);
	}

	/** The setup of the service for the organisation: organisation, user, workspace, connector; or null. */
	public static Object[] getConnUserInfo(String orgId, String service) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnectorUserInfo", new Object[][] {{"ORGID", orgId}, {"SERVICENAME", service}});
		Object[] row = SQLQueryAPI.getFirstResultAsArray(sql, null);
		return row == null || row.length == 0 ? null : row;
	}

	/** Refuses a second setup of the service for the same organisation (named orgName, by its orgKey). */
	public static void checkIfUserCanSetup(ZDBRequest req, String service, String orgKey, String orgName, String orgId) throws Exception
	{
		if (getConnUserInfo(orgId, service) != null)
		{
			LOGGER.log(Level.INFO, "{0} {1} already has a {2} connector", new Object[] {orgKey, orgName, service});
			throw new ZDBException(ConnectorErrorCodes.CONN_DB_ALREADY_EXISTS_IN_ORG, new Object[] {orgName}, null);
		}
	}

	public static void updateConnDBStatus(long connDBInfoId, long status) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnDBStatus", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"STATUS", status}}, null);
	}

	public static void updConnModStatus(long connModInfoId, long status) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnModStatus", new Object[][] {{"CONNMODINFOID", connModInfoId}, {"STATUS", status}}, null);
	}

	/** As updConnModStatus, committed at once whatever becomes of the caller's transaction. */
	public static void updConnModStatusInNewTxn(long connModInfoId, long status) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateConnModStatus", new Object[][] {{"CONNMODINFOID", connModInfoId}, {"STATUS", status}});
		SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(true));
	}

	public static void updConnModLastFetchTimeInNewTxn(long connModInfoId, long lastFetchTime) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateConnModLastFetchTime", new Object[][] {{"CONNMODINFOID", connModInfoId}, {"LASTFETCHTIME", lastFetchTime}});
		SQLQueryAPI.executeUpdateInNewTxn(sql, null, new NewTxnAndSqlLogBinDets(true));
	}

	public static void updateSyncNowCount(int count, Long connDBInfoId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnSyncNowCount", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"SYNCNOWCOUNT", count}}, null);
	}

	/** Stores the connector's schedule time; "none" leaves it unscheduled. */
	public static void updateConnSchTime(Long connDBInfoId, String schTime) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdateConnSchTime", new Object[][] {{"CONNDBINFOID", connDBInfoId}, {"SCHTIME", schTime}}, null);
	}

	/** An hourly sync (a schedule named "N_Minutes" or "N_Hours") that finished is moved to once a day (at midnight, "0_daily") when the service offers no such choice. */
	public static void updateHourlyToEveryDaySch(Connector conn, ZDBRequest req) throws Exception
	{
		String service = conn.dbInfo.getConnServiceName();
		String schTime = conn.dbInfo.getSchTime();
		if (schTime != null && schTime.matches("\\d+_(Minutes|Hours)") && !conn.info.getSchOptions(req, false, service).containsKey(schTime))
		{
			String daily = ZDBGlobalSettings.get("connector." + service + ".daily.schtime", "0_daily");
			updateConnSchTime(conn.dbInfo.getConnectorDBInfoId(), daily);
			conn.dbInfo.connDBInfoDetails[CONN_DB_SCHTIME] = daily;
			conn.addSyncSch(req, conn.isSyncScheduleEnabled());
		}
	}

	/** Switches the schedule whose variable holds the given id on or off. */
	public static void changeSchedulerStatus(long id, String varName, boolean status) throws Exception
	{
		Long instanceId = ZDBSchedulerUtil.getInstanceId(id, String.valueOf(id), varName);
		if (instanceId != null)
		{
			ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, status);
		}
	}

	/** The workspace's address. */
	public static String getDBURL(ZDBRequest req, long dbId)
	{
		return req.getServerURL() + req.getReportsContextName() + "/workspace/" + dbId;
	}

	public static String getTimeInStr(long millis)
	{
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date(millis));
	}

	/** The date in the given time zone, with the zone's display name. */
	public static String getDateTimeStrWithTimeZone(Date date, String timeZone)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		sdf.setTimeZone(tz);
		return sdf.format(date) + " " + getDisplayTimeZone(tz.getID());
	}

	/** A zone as shown to users: its GMT offset and id, e.g. "(GMT+05:30) Asia/Kolkata". */
	public static String getDisplayTimeZone(String timeZone)
	{
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		int minutes = Math.abs(tz.getRawOffset()) / 60000;
		return String.format(Locale.ENGLISH, "(GMT%s%02d:%02d) %s", tz.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60, tz.getID());
	}

	public static JSONObject getTimeZoneObject(String timeZone)
	{
		JSONObject json = new JSONObject();
		json.put("id", TimeZone.getTimeZone(timeZone).getID());
		json.put("name", getDisplayTimeZone(timeZone));
		return json;
	}

	/** The zones a schedule may run in, by id with their display names. */
	public static JSONArray getSchTimezones(ZDBRequest req)
	{
		JSONArray zones = new JSONArray();
		for (String id : TimeZone.getAvailableIDs())
		{
			if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/"))
			{
				zones.put(getTimeZoneObject(id));
			}
		}
		return zones;
	}

	/** Reads a time written by getDateTimeStrWithTimeZone back as milliseconds; null when there is none. */
	public static Long getMillisFromDateStr(ZDBRequest req, String dateStr) throws Exception
	{
		if (dateStr == null || dateStr.trim().isEmpty())
		{
			return null;
		}
		int zoneStart = dateStr.lastIndexOf(") ");
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
		if (zoneStart > 0)
		{
			sdf.setTimeZone(TimeZone.getTimeZone(dateStr.substring(zoneStart + 2).trim()));
		}
		return sdf.parse(dateStr).getTime();
	}

	public static String getStringFrmJSONObj(JSONObject json, String key)
	{
		return json.has(key) && !json.isNull(key) ? String.valueOf(json.get(key)) : "";
	}

	/** The user's setting of the property, else the server's, else the default. */
	public static String getUserPropValueIfNotPresentSysProp(ZDBRequest req, String property, String defaultValue) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetUserProperty", new Object[][] {{"ZUID", req.getZUID()}, {"PROPNAME", property}});
		Object value = SQLQueryAPI.getFirstValue(sql, null);
		return value != null ? value.toString() : ZDBGlobalSettings.get(property, defaultValue);
	}

	/** Connections from the server to outside go through the configured proxy, when one is on. */
	public static void setProxyForLocalDBExtConnection(HttpClient client)
	{
		if (Boolean.parseBoolean(ProxySettings.isproxyenabled()))
		{
			client.getHostConfiguration().setProxy(ProxySettings.getHost(), ProxySettings.getPort());
			if (!ProxySettings.getUsername().isEmpty())
			{
				client.getState().setProxyCredentials(org.apache.commons.httpclient.auth.AuthScope.ANY, new org.apache.commons.httpclient.UsernamePasswordCredentials(ProxySettings.getUsername(), ProxySettings.getPassword()));
			}
		}
	}

	/**
	 * Sends the mail of the given kind to the address: subject and text are the kind's messages
	 * (zrpt.connector.mail.KIND.subject and .msg) filled with the arguments; replyTo "" means the
	 * support address.
	 */
	public static void sendMailForIntegUsers(String mailKind, String toAddress, ZDBRequest req, String replyTo, Object... args) throws Exception
	{
		String key = "zrpt.connector.mail." + mailKind.toLowerCase(Locale.ENGLISH);
		String subject = I18NAPI.get(req).f(key + ".subject", args);
		String message = I18NAPI.get(req).f(key + ".msg", args);
		String fromAddress = ZDBDomainAPI.getSupportMailId(req);
		ZDBMailUtil.send(subject, message, toAddress, replyTo == null || replyTo.isEmpty() ? fromAddress : replyTo, fromAddress, true, false, null, null, ZDBMailUtil.SYSTEM_GENERATED, null, req.getZSOID());
	}

	/** Tells the support team of a failure. */
	public static void sendErrorToTeam(String subject, String message, ZDBRequest req) throws Exception
	{
		ZDBMailUtil.sendToSupport(subject, message, req);
	}

	/** Connectors write nothing while the server runs read-only (setting server.readonly.mode). */
	public static void checkNThrowIfROModeEnabled()
	{
		if (Boolean.parseBoolean(ZDBGlobalSettings.get("server.readonly.mode", "false")))
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_WRITE_NOTALLOWED_ROMODE, null, null);
		}
	}

	/** The stored value of an OAuth setting of an integration (its client id or secret); "" when none is set. */
	public static String getConnOAuthValueForKey(String propName)
	{
		return ZDBGlobalSettings.get(propName, "");
	}

	/** The domains the connector pages may reach (setting connector.allowed.domains, comma separated). */
	public static JSONArray getZAAllowedDomains(ZDBRequest req)
	{
		JSONArray domains = new JSONArray();
		for (String domain : ZDBGlobalSettings.get("connector.allowed.domains", "").split(","))
		{
			if (!domain.trim().isEmpty())
			{
				domains.put(domain.trim());
			}
		}
		return domains;
	}

	/** Whether the service is one of several that share one app of its provider (a group of more than one service). */
	public static boolean isMultiAppIntegration(String service)
	{
		ConnectorService connService = ConnectorService.getByService(service);
		if (connService == null)
		{
			return false;
		}
		int count = 0;
		for (ConnectorService s : ConnectorService.values())
		{
			count += s.getGroup().equals(connService.getGroup()) ? 1 : 0;
		}
		return count > 1;
	}

	/** Whether the user has a live connector of the service (for a custom connector, "versionId_name"). */
	public static boolean isIntegratedForThisUser(long zuid, String service, boolean isCustomConn) throws Exception
	{
		return !getConnectorsForUser(zuid, service, CONN_NOT_DELETED).isEmpty();
	}

	/** The integrations the user has set up, with the settings that hold their keys, as JSON text. */
	public static String getKeysDetails(long zuid, ZDBRequest req) throws Exception
	{
		return ZROPManageIntegUtil.getIntegratedConnectors(req).toJSONString();
	}

	/** The display names, in lower case, of the view's formula columns. */
	public static ArrayList<String> getCustFormulaColsDispName(ViewConfig vc)
	{
		ArrayList<String> names = new ArrayList<>();
		for (Object[] col : vc.viewCols)
		{
			if (col[19] != null)
			{
				names.add(((String) col[2]).toLowerCase(Locale.ENGLISH));
			}
		}
		for (Object col : vc.getVirtualColsMap().keySet())
		{
			String name = String.valueOf(col).toLowerCase(Locale.ENGLISH);
			if (!names.contains(name))
			{
				names.add(name);
			}
		}
		return names;
	}

	/** Removes the metadata of the named columns of the table, whose columns were already dropped. */
	public static void deleteColumnDetailsEntryAlone(ArrayList<String> colNames, long objId, ZDBRequest req) throws Exception
	{
		if (colNames.isEmpty())
		{
			return;
		}
		Object[][] values = {{"OBJID", objId}, {"COLUMNNAMES", colNames}};
		SQLQueryAPI.executeUpdate("ZRDeleteViewColumnsByName", values, null);
		SQLQueryAPI.executeUpdate("ZRDeleteColumnDetailsByName", values, null);
		ZDBCacheAPI.setDataModified(objId, req);
	}

	/** Marks the workspace as one whose columns answer to their synonyms (workspaces of the integrated services). */
	public static void setIsSynonym(Long dbId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZDBDBPropsAdd", new Object[][] {{"KEY", "ISSYNONYM"}, {"VALUE", "true"}, {"DBID", dbId}}, new RptSQLAdapter(dbId));
	}

	/** The connector of the given id, of whichever group its service belongs to. */
	private static Connector getConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		ConnectorService service = ConnectorService.getByService(getServiceName(connDBInfoId));
		if (service == null)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_UNKNOWN_CONNECTOR_KEY, new Object[] {getServiceName(connDBInfoId)}, null);
		}
		return ZRConnectorFactory.getConnector(service.getGroup(), connDBInfoId, req);
	}

	/** The workspace is deleted (status 1) or expired with the plan (2): its live connectors stop with that status. */
	public static void deleteConnectorDBProcess(Long dbId, ZDBRequest req, int connDelStatus) throws Exception
	{
		for (Object[] conn : getConnectorDetsForDB(dbId, new Integer[] {CONN_NOT_DELETED}))
		{
			long connDBInfoId = ((Number) conn[0]).longValue();
			getConnector(connDBInfoId, req).deleteConnector(connDelStatus, req);
		}
	}

	/** The workspace is restored: the connectors deleted with it run again. */
	public static void enableConnectorDBProcess(long dbId, ZDBRequest req) throws Exception
	{
		ArrayList<ConnDetsHolder> restored = new ArrayList<>();
		for (Object[] conn : getConnectorDetsForDB(dbId, new Integer[] {CONN_DELETED}))
		{
			restored.add(getConnector(((Number) conn[0]).longValue(), req).enableTablesAlone(req));
		}
		restoreAllConnectors(req, restored);
	}

	/** Connectors whose tables were made theirs again: their syncs are scheduled again and their views restored. */
	public static void restoreAllConnectors(ZDBRequest req, ArrayList<ConnDetsHolder> restoredConnDets) throws Exception
	{
		for (ConnDetsHolder holder : restoredConnDets)
		{
			Connector conn = getConnector(holder.connDBInfoId, req);
			if (!holder.viewsList.isEmpty())
			{
				String[] views = new String[holder.viewsList.size()];
				for (int i = 0; i < views.length; i++)
				{
					views[i] = String.valueOf(holder.viewsList.get(i));
				}
				ZDBMetaDataAPI.restoreMultipleViews(views, holder.dbId, req, false);
			}
			conn.addSyncSch(req, true);
		}
	}

	/** The schedules of every connector of the workspace go; with deleteRecords the connectors' rows go too. */
	public static void rmvConnSchedulesForDB(Long dbId, boolean deleteRecords, Adapter adapter) throws Exception
	{
		List<Object[]> connectors = getConnectorDetsForDB(dbId, new Integer[] {CONN_NOT_DELETED, CONN_DELETED, CONN_DELETED_BY_PLAN});
		for (Object[] conn : connectors)
		{
			removeConnSchedules(((Number) conn[0]).longValue(), (String) conn[1]);
		}
		if (deleteRecords && !connectors.isEmpty())
		{
			SQLQueryAPI.executeUpdate("ZRDeleteConnectorsOfDB", new Object[][] {{"DBID", dbId}}, adapter);
		}
	}

	/** Connectors that a plan's downgrade deleted keep no schedules. */
	public static void rmvSchedulesForDowngradeDeletedConnectors(Adapter adapter) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnectorsByDeleteStatus", new Object[][] {{"DELETEDBSTATUS", CONN_DELETED_BY_PLAN}});
		for (Object[] conn : SQLQueryAPI.getAsListOfArray(sql, adapter))
		{
			removeConnSchedules(((Number) conn[0]).longValue(), (String) conn[1]);
		}
	}

	private static void removeConnSchedules(long connDBInfoId, String service) throws Exception
	{
		ConnectorService connService = ConnectorService.getByService(service);
		if (connService == null)
		{
			return;
		}
		ConnectorCommonInfo info;
		try
		{
			info = ZRConnectorFactory.getConnectorCommonInfo(connService.getGroup());
		}
		catch (ZDBException e)
		{
			LOGGER.log(Level.INFO, "No schedules known for connector {0} of {1}", new Object[] {connDBInfoId, service});
			return;
		}
		for (String[] details : new String[][] {info.getInitialFetchSchDetails(), info.getSyncFetchSchDetails(), info.getSyncNowSchDetails()})
		{
			Long instanceId = ZDBSchedulerUtil.getInstanceId(connDBInfoId, String.valueOf(connDBInfoId), details[2]);
			if (instanceId != null)
			{
				ZDBSchedulerUtil.deleteSchedule(instanceId);
			}
		}
	}

	/** Deletes every view that depends on the tables. */
	public static void deleteDependViews(ArrayList<Long> tableIds, long dbId, ZDBRequest req) throws Exception
	{
		for (Long view : ZDBCopyReportUtil.getAllDependentViews(tableIds, dbId, req))
		{
			ZDBMetaDataAPI.deleteView(view, true, req, true, false, false);
		}
	}

	/** Restores the named views of the workspace from the trash. */
	public static void handleMultipleViewsRecovery(ZDBRequest req, long dbId, List<String> viewIds) throws Exception
	{
		ZDBMetaDataAPI.restoreMultipleViews(viewIds.toArray(new String[0]), dbId, req, true);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}

	/** A table or column with the views that would go if it were deleted. */
	public static class DeleteInfo
	{
		/** One dependent view. */
		public static class DeleteView
		{
			private final long id;
			private final String name;
			private final String type;

			DeleteView(long id, String name, String type)
			{
				this.id = id;
				this.name = name;
				this.type = type;
			}

			public long getId()
			{
				return id;
			}

			public String getName()
			{
				return name;
			}

			public String getType()
			{
				return type;
			}
		}

		private final long id;
		private final String name;
		private final String type;
		private final String parentViewName;
		public final List<DeleteView> deleteViews = new ArrayList<>();

		DeleteInfo(long id, String name, String type, String parentViewName)
		{
			this.id = id;
			this.name = name;
			this.type = type;
			this.parentViewName = parentViewName;
		}

		public long getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		/** The table of a column; "" for a table. */
		public String getParentViewName()
		{
			return parentViewName;
		}

		void addViews(java.util.Collection<Long> viewIds, ZDBRequest req) throws Exception
		{
			for (Long viewId : viewIds)
			{
				ViewConfig vc = ZDBCacheAPI.getConfig(viewId, req);
				deleteViews.add(new DeleteView(viewId, vc.getDisplayName(), String.valueOf(vc.getViewType())));
			}
		}
	}

	/** Each table with the views that depend on it. */
	public static List<DeleteInfo> getDependentViewsOfTables(ZDBRequest req, List<Long> objIds) throws Exception
	{
		List<DeleteInfo> infos = new ArrayList<>();
		for (Long objId : objIds)
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			DeleteInfo info = new DeleteInfo(objId, vc.getDisplayName(), "Table", "");
			info.addViews(ZDBCopyReportUtil.getAllDependentViews(new ArrayList<>(Arrays.asList(objId)), vc.getDBID(), req), req);
			infos.add(info);
		}
		return infos;
	}

	/** Each column with the views that depend on it. */
	@SuppressWarnings("unchecked")
	public static List<DeleteInfo> getDependentViewsOfColumns(ZDBRequest req, List<Long> colIds) throws Exception
	{
		List<DeleteInfo> infos = new ArrayList<>();
		for (Long colId : colIds)
		{
			Object[] col = SQLQueryAPI.getFirstResultAsArray(SQLQueryAPI.getSQLString("ZRGetColumnAndTable", new Object[][] {{"COLUMNID", colId}}), null);
			if (col == null || col.length == 0)
			{
				continue;
			}
			ViewConfig table = ZDBCacheAPI.getConfig(((Number) col[1]).longValue(), req);
			DeleteInfo info = new DeleteInfo(colId, (String) col[0], "Column", table.getDisplayName());
			info.addViews((Set<Long>) ZDBTrashUtil.getColumnsChildDependents(Arrays.asList(colId), "ACTIVE").get(0), req);
			infos.add(info);
		}
		return infos;
	}

	/**
	 * The data sources of the workspace, by key: its connectors with their name (connname), sync
	 * status (statusstr), source (sourceType), schedule (isScheduleEnabled) and whether they are live.
	 */
	public static JSONObject fetchDataSources(ZDBRequest req, long dbId, boolean isSharedUser, boolean includeConnectors) throws Exception
	{
		JSONObject sources = new JSONObject();
		if (!includeConnectors)
		{
			return sources;
		}
		for (Object[] conn : getConnectorDetsForDB(dbId, new Integer[] {CONN_NOT_DELETED}))
		{
			long connDBInfoId = ((Number) conn[0]).longValue();
			String service = (String) conn[1];
			JSONObject source = new JSONObject();
			source.put("sourceType", service);
			source.put("isLiveSrc", false);
			try
			{
				Connector c = getConnector(connDBInfoId, req);
				source.put("connname", c.getClientName());
				source.put("statusstr", getStatusString(c.dbInfo.getDBStatus()));
				source.put("isScheduleEnabled", !isSharedUser && c.isSyncScheduleEnabled());
			}
			catch (ZDBException e)
			{
				source.put("connname", service);
				source.put("statusstr", getStatusString(((Number) conn[2]).intValue()));
			}
			sources.put("CONN_" + connDBInfoId, source);
		}
		return sources;
	}

	private static String getStatusString(int status)
	{
		switch (status)
		{
			case CONN_DB_CREATED:
				return "In Progress";
			case CONN_DB_INITIAL_FAILED:
			case CONN_DB_SYNC_FAILED:
				return "Failed";
			default:
				return "Success";
		}
	}

	/** An access token issued from a refresh token, with the time it expires. */
	private static final Map<String, Object[]> ACCESS_TOKENS = new ConcurrentHashMap<>();

	/** The scopes written in full, each with the service's name in front: "ZohoPeople.forms.READ". */
	public static String[] getFullOAuthAPIScopes(String[] scopes, String serviceName)
	{
		String[] full = new String[scopes.length];
		for (int i = 0; i < scopes.length; i++)
		{
			full[i] = scopes[i].startsWith(serviceName + ".") ? scopes[i] : serviceName + "." + scopes[i];
		}
		return full;
	}

	private static String getAccountsURL()
	{
		return ZDBGlobalSettings.get("accounts.server.url", "");
	}

	private static String getClientSecret(String clientId)
	{
		return ZDBGlobalSettings.get("oauth.client.secret." + clientId, "");
	}

	/** The refresh token stored for the user with exactly these scopes, or null. */
	private static String getStoredRefreshToken(long zuid, String serviceName, String scopes) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetOAuthRefreshToken", new Object[][] {{"ZUID", zuid}, {"SERVICENAME", serviceName}, {"SCOPE", scopes}});
		Object token = SQLQueryAPI.getFirstValue(sql, null);
		return token == null ? null : token.toString();
	}

	/**
	 * The user's refresh token for the client with the scopes: the stored one, else one the
	 * accounts server issues for the user (its internal token grant), which is stored.
	 */
	public static String getOAuthRefreshTokenForUser(ZDBRequest req, String clientId, String serviceName, String[] scopes, long zuid) throws Exception
	{
		String scope = String.join(",", scopes);
		String token = getStoredRefreshToken(zuid, serviceName, scope);
		if (token != null)
		{
			return token;
		}
		TargetURL post = new TargetURL(getAccountsURL() + "/oauth/v2/internal/token", TargetURL.Method.POST);
		post.addParam("grant_type", "internal", false, false, true);
		post.addParam("client_id", clientId, false, false, true);
		post.addParam("client_secret", getClientSecret(clientId), true, false, true);
		post.addParam("zuid", String.valueOf(zuid), false, false, true);
		post.addParam("scope", scope, false, false, true);
		JSONObject resp = readTokenResponse(post);
		token = resp.getString("refresh_token");
		SQLQueryAPI.executeUpdate("ZRAddOAuthRefreshToken", new Object[][] {{"ZUID", zuid}, {"SERVICENAME", serviceName}, {"SCOPE", scope}, {"CLIENTID", clientId}, {"REFRESHTOKEN", token}, {"CREATEDTIME", System.currentTimeMillis()}}, null);
		return token;
	}

	public static String getOAuthRefreshTokenByScopeForUser(ZDBRequest req, String clientId, String serviceName, String scope, long zuid) throws Exception
	{
		return getOAuthRefreshTokenForUser(req, clientId, serviceName, new String[] {scope}, zuid);
	}

	/** The stored refresh token of the user for the single scope (the service's name in front), or null. */
	public static String getUserOAuthRefreshTokenByScope(String serviceName, long zuid, String scope) throws Exception
	{
		return getStoredRefreshToken(zuid, serviceName, getFullOAuthAPIScopes(new String[] {scope}, serviceName)[0]);
	}

	/** An access token for the refresh token, valid an hour: kept until shortly before it expires. */
	public static String getOneHourValidOAuthToken(ZDBRequest req, long zuid, String serviceName, String clientId, String refreshToken) throws Exception
	{
		Object[] cached = ACCESS_TOKENS.get(refreshToken);
		if (cached != null && (Long) cached[1] > System.currentTimeMillis())
		{
			return (String) cached[0];
		}
		TargetURL post = new TargetURL(getAccountsURL() + "/oauth/v2/token", TargetURL.Method.POST);
		post.addParam("grant_type", "refresh_token", false, false, true);
		post.addParam("client_id", clientId, false, false, true);
		post.addParam("client_secret", getClientSecret(clientId), true, false, true);
		post.addParam("refresh_token", refreshToken, true, false, true);
		JSONObject resp = readTokenResponse(post);
		String accessToken = resp.getString("access_token");
		long expiresIn = resp.optLong("expires_in", 3600);
		ACCESS_TOKENS.put(refreshToken, new Object[] {accessToken, System.currentTimeMillis() + (expiresIn - 60) * 1000});
		return accessToken;
	}

	/** An access token of the user for the single scope, from the user's refresh token for it (issued when there is none). */
	public static String getOneHourValidOAuthTokenByScope(ZDBRequest req, long zuid, String serviceName, String clientId, String scope) throws Exception
	{
		String refreshToken = getOAuthRefreshTokenByScopeForUser(req, clientId, serviceName, getFullOAuthAPIScopes(new String[] {scope}, serviceName)[0], zuid);
		return getOneHourValidOAuthToken(req, zuid, serviceName, clientId, refreshToken);
	}

	private static JSONObject readTokenResponse(TargetURL post) throws Exception
	{
		int status = post.execute();
		JSONObject resp = new JSONObject(post.getResponseAsString());
		if (status != 200 || resp.has("error"))
		{
			LOGGER.log(Level.WARNING, "Token request to {0} failed: {1} {2}", new Object[] {post.getURLForLogging(), status, resp.optString("error")});
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
		return resp;
	}

	/** Revokes the refresh token that a failed setup issued (request attribute REFRESHTOKEN); a failure to revoke is only logged. */
	public static void revokeInternalRefTokenAndSkipOnError(ZDBRequest req)
	{
		Object token = req.getAttribute("REFRESHTOKEN");
		if (token == null)
		{
			return;
		}
		try
		{
			TargetURL post = new TargetURL(getAccountsURL() + "/oauth/v2/token/revoke", TargetURL.Method.POST);
			post.addParam("token", token.toString(), true, false, true);
			post.execute();
			ACCESS_TOKENS.remove(token.toString());
			SQLQueryAPI.executeUpdate("ZRDeleteOAuthRefreshToken", new Object[][] {{"REFRESHTOKEN", token.toString()}}, null);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The refresh token of a failed setup could not be revoked", e);
		}
	}

	/**
	 * The module status that a service's notice of pushed data sets, by the notice's mode: the
	 * first data ("INITIAL...") or a later sync (any other mode).
	 */
	public static long getModStatusByMode(String mode)
	{
		return mode != null && mode.toUpperCase(Locale.ENGLISH).startsWith("INITIAL") ? CONN_MOD_INITIAL_SUCCESS : CONN_MOD_SYNC_SUCCESS;
	}
}
