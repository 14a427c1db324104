package com.zoho.reports.columnardb;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls the column store controller over HTTP: the sync of a database, its state, settings and
 * disk use. Each call is a request to /admin/ColDBAction with the action and its values as
 * parameters; the controller answers with text.
 */
public class ColDBSyncStatusFetcher
{
	private static final Logger LOGGER = Logger.getLogger(ColDBSyncStatusFetcher.class.getName());

	/** Request id of syncs that an administrator starts. */
	public static final String DUMMY_VWREQID_ADMIN = "ADMIN";

	static final String ACTION_URI = "/admin/ColDBAction";

	/** The controller's address with the column store port when it names none. */
	private static String getAddress(String ip)
	{
		if (ip.indexOf(':') < 0)
		{
			String port = APIFactoryProvider.getZRGeneralUtil().getColDBListenPort();
			if (port != null && !port.isEmpty())
			{
				return ip + ":" + port;
			}
		}
		return ip;
	}

	public static String constructURLForColumnarDB(String ip, String uri, Map<String, Object> paramMap)
	{
		return constructURLForColumnarDB(ip, uri, paramMap, false);
	}

	/** The URL of the controller's API; with encode the values are URL encoded. */
	public static String constructURLForColumnarDB(String ip, String uri, Map<String, Object> paramMap, boolean encode)
	{
		StringBuilder url = new StringBuilder(ZDBGeneralUtil.getPropFromConfiguration("coldb.http.scheme", "http")).append("://").append(getAddress(ip)).append(uri);
		if (paramMap != null && !paramMap.isEmpty())
		{
			char sep = uri.indexOf('?') < 0 ? '?' : '&';
			for (Map.Entry<String, Object> entry : paramMap.entrySet())
			{
				String value = String.valueOf(entry.getValue());
				url.append(sep).append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
				sep = '&';
			}
		}
		return url.toString();
	}

	/**
	 * The controller's answer to a GET of the URL, or to a POST of the form values when there are
	 * any. A status other than 200 throws.
	 */
	public static String getStatusString(String url, Map<String, Object> formData) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			con.setConnectTimeout(Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.http.connection.timeout", "10000")));
			con.setReadTimeout(Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.http.read.timeout", "10000")));
			if (formData != null)
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, Object> entry : formData.entrySet())
				{
					body.append(body.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
				}
				try (OutputStream out = con.getOutputStream())
				{
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new IllegalStateException("Column store controller answered " + status + " for " + url);
			}
			try (InputStream in = con.getInputStream())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				return bytes.toString(StandardCharsets.UTF_8).trim();
			}
		}
		finally
		{
			con.disconnect();
		}
	}

	static String callAction(String ip, String action, Object... keyValues) throws Exception
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("ACTION", action);
		for (int i = 0; i + 1 < keyValues.length; i += 2)
		{
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return getStatusString(constructURLForColumnarDB(ip, ACTION_URI, params, true), null);
	}

	/** Starts the sync of the database on the node and gives the controller's answer. */
	public static String getDBSyncStatus(Long dbId, long zuId, String ip, String reqId) throws Exception
	{
		return callAction(ip, "DBSync", "DBID", dbId, "ZUID", zuId, "REQID", reqId);
	}

	/** Removes the synced rows of the database's change tables on the node; dbId 0 for all of the user's databases. */
	public static String cleanupCDCTables(long dbId, long zuId, String ip) throws Exception
	{
		return callAction(ip, "CleanupCDCTables", "DBID", dbId, "ZUID", zuId);
	}

	/** Information of the node's files of a database, or of the node as a whole (DISKUSAGE: its disk use). */
	public static String getColDBFileName(String ip, String dbId, String type, String tableId, String zuId) throws Exception
	{
		return callAction(ip, "FileInfo", "TYPE", type, "DBID", dbId, "TABLEID", tableId, "ZUID", zuId);
	}

	/** 1 when the controller answers, 0 when it does not. */
	public static int getControllerStatus(String ip)
	{
		try
		{
			return "1".equals(callAction(ip, "Status")) ? 1 : 0;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Column store controller {0} does not answer: {1}", new Object[]{ip, e.getMessage()});
			return 0;
		}
	}

	/** Applies a setting action of the controller (SetReadOnly, UpdateTextColSize, UpdateColDBProps, StopAnsiProcess…). */
	public static String setGlobalProperties(String ip, String action) throws Exception
	{
		return callAction(ip, action);
	}

	/** Tells the controller to reload its configuration; with updateUserActiveTime also the users' active hours. */
	public static String updateConfigurationInfo(String ip, boolean updateUserActiveTime) throws Exception
	{
		return callAction(ip, "UpdateConfiguration", "USERACTIVETIME", updateUserActiveTime);
	}
}
