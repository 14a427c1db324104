/*
 * Opens a JDBC connection to an external database whose driver, URL and connection properties
 * depend on the service and database type. The constructor stores the result of getDBConnection in
 * the inherited dbConn field. getDBConnection loads the driver class and fills a Properties object
 * from the credentials and from the type's JSON description. It then hands the URL and properties
 * to getDirectDBConnection, which connects on a separate thread and waits a bounded time for the
 * outcome.
 */
package com.adventnet.zoho.db.database;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.DbTypeUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.zoho.reports.connector.ConnectorUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectDBConnection extends DBConnection implements CloudDBConstants
{
	static final Logger LOGGER = Logger.getLogger(DirectDBConnection.class.getName());
	
	public DirectDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName,Boolean useSSL) throws Exception
	{
		dbConn = getDBConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
	}

	public Connection getDBConnection(int serviceName, int dbtype, String hostName, String sid, String instanceName, String warehouseName, String s3OutputLocation, String refreshToken, String projectId, int port, String userName, String password, String cloudDBName,Boolean useSSL) throws Exception
	{
		// The driver class is loaded before the try, so a missing driver surfaces as
		// ClassNotFoundException instead of reaching the JSONException handler.
		Class.forName(ZRCloudDBAPI.getClassName(serviceName, dbtype));
		JSONObject dbTypeObj = null;
		try
		{
			dbTypeObj = DbTypeUtil.getDBTypeObj(dbtype);
			Properties connProp = new Properties();

			if(userName != null)
			{
				connProp.put("user", userName);
			}
			if(password != null)
			{
				connProp.put("password", password);
			}
			
			// PROPERTY_PARAMS is a comma-separated list of keys, each naming a nested object with
			// REQUIREMENT and PROPERTY_KEY; only required entries with a non-empty matching
			// argument are set, AWSREGION taking its value from hostName and DATABASENAME always
			// stored under the fixed key databasename.
			if(dbTypeObj.has("PROPERTY_PARAMS"))
			{
				String propertyParams[] = dbTypeObj.get("PROPERTY_PARAMS").toString().split(",");
				for(String propParam : propertyParams)
				{
					if("TRUE".equals(dbTypeObj.getJSONObject(propParam).getString("REQUIREMENT")))
					{
						if(propParam.equals("S3OUTPUTLOCATION") && s3OutputLocation != null && !s3OutputLocation.isEmpty())
						{
							connProp.put(dbTypeObj.getJSONObject(propParam).getString("PROPERTY_KEY"), s3OutputLocation);
						}
						if(propParam.equals("AWSREGION") && hostName != null && !hostName.isEmpty())
						{
							connProp.put(dbTypeObj.getJSONObject(propParam).getString("PROPERTY_KEY"), hostName);
						}
						if(propParam.equals("DATABASENAME") && cloudDBName!= null && !cloudDBName.isEmpty())
						{
							connProp.put("databasename", cloudDBName);
						}
						
					}
				}
				// Proxy properties are added only inside this block, so a type without
				// PROPERTY_PARAMS never gets them; the global switch defaults to true.
				if("TRUE".equals(dbTypeObj.getString("SET_PROXY")) && Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.clouddb.proxy.enable","true")))
				{
					connProp.put("ProxyHost",  ConnectorUtil.ProxySettings.getHost());
					connProp.put("ProxyPort", "" + ConnectorUtil.ProxySettings.getPort());
					connProp.put("ProxyUID", ConnectorUtil.ProxySettings.getUsername());
					connProp.put("ProxyPWD", ConnectorUtil.ProxySettings.getPassword());
				}
			}
			
			// Applies only when the setting is on and the pair is dbtype 2 with serviceName 9.
			if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.localdb.oracle.need.timezoneasregionprop","false")) && (dbtype == 2 && serviceName == 9))
			{
				connProp.put("oracle.jdbc.timezoneAsRegion","false");
			}
			
			ZRCloudDBAPI.setTimeout(connProp,dbtype);
			String connUrl = ZRCloudDBAPI.getConnectionURL(serviceName, dbtype, hostName, sid, instanceName, warehouseName, refreshToken, projectId, port, cloudDBName,useSSL);
			return getDirectDBConnection(connUrl, connProp);
		}
		catch(JSONException e)
		{
			LOGGER.log(Level.SEVERE,"Error occurred while parsing dbtypes json",e);
			return null;
		}
		catch(Exception e)
		{
			throw e;
		}

	}
	
	/**
	 * GetConnection runs on its own thread while the caller waits at most the login timeout plus
	 * ten seconds, 130000 ms with the default 120, then takes whatever connection or exception it
	 * holds.
	 */
	Connection getDirectDBConnection(String connUrl, Properties connProp) throws Exception
	{
		GetConnection connMan = new GetConnection(connUrl, connProp);
		// setLoginTimeout is a DriverManager-wide setting, so it applies to every driver in the
		// JVM, not only this call.
		DriverManager.setLoginTimeout(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "120")));
		Thread connThread = null;
		synchronized (connMan)
		{
			// Starting the thread while holding connMan's monitor means any code that must take
			// that monitor to notify is held off until wait releases it.
			connThread = new Thread(connMan);
			connThread.start();

			// Wait for the connecting thread a little longer than the login timeout
			connMan.wait((Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "120")) + 10) * 1000);
		}
		Connection conn = connMan.getConnection();
		// A connection wins, then a stored exception is rethrown, and only when neither is set is
		// the outcome reported as a timeout.
		if(conn != null)
		{
			return conn;
		}
		Exception e = connMan.getException();
		if(e != null)
		{
			throw e;
		}
		throw new ZDBException(LocalDatabaseErrorCodes.CONNECTION_TIMEOUT,new Object[]{ZDBDomainAPI.getProductName(null)},null);
	}

}
