/*
 * Opens a JDBC connection to a remote database through a local SSH tunnel. The constructor records
 * the host, port and database name, then starts a tunnel to host:port. It builds a driver URL
 * pointing at localhost on the tunnel's bound port, loads the driver class, and connects on a
 * worker thread bounded by the configured login timeout. connUrl and info are kept, so later calls
 * to getDBConnection() open further connections over the same tunnel. connectionClosed disconnects
 * the tunnel, and killConnection stops its local server.
 */
package com.adventnet.zoho.db.database;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class SSHTunneledConnection extends DBConnection implements CloudDBConstants
{
	private static final Logger LOGGER = Logger.getLogger(SSHTunneledConnection.class.getName());
	
	String connectionURLstart, host;
	int port;
	/**
	 * The local port returned by tunnelL(). The driver URL targets this port on localhost instead
	 * of the remote port.
	 */
	int boundPort;	
	
	String connectionURLsuffix;
	Properties info;
	SSHTunneling sshTunnel;
	boolean isLocal;
	String sshTunnelHost;
	int sshTunnelPort;
	String sshTunnelUser;
	String sshTunnelPassword;
	boolean isKeyAuth;
	String dbname,dbClassName;
	String connUrl;
	
	public SSHTunneledConnection(int serviceName,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String refreshToken,String projectId,int port,String userName, String password,String cloudDBName,Boolean useSSL) throws Exception
	{
		host = hostName;
		this.port = port;
		dbname = cloudDBName;
		dbConn = getDBConnection(serviceName, dbtype, hostName, sid,instanceName,warehouseName,refreshToken,projectId,userName, password,useSSL);
	}
	
	
	private Connection getDBConnection(int serviceName,int dbtype, String hostName,String sid,String instanceName,String warehouseName,String refreshToken,String projectId,String userName,String password,Boolean useSSL) throws Exception
	{
		 
		// The URL is built only once. Building it also opens the tunnel and sets dbClassName,
		// which Class.forName below needs.
		if(connUrl == null )
		{
			connUrl = getConstructedURL(serviceName, dbtype, sid,instanceName,warehouseName,refreshToken,projectId,useSSL);	
		}
		Class.forName(dbClassName);
		try
		{
			info = new Properties();
			info.put("user", userName);
			info.put("password", password);
			// useSSL is unboxed here only when dbtype is 2, so a null value in that case throws
			// NullPointerException.
			if(dbtype ==  2 && useSSL)
			{
				info.setProperty("oracle.net.ssl_cipher_suites", "(SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, SSL_DH_anon_WITH_RC4_128_MD5, SSL_DH_anon_WITH_DES_CBC_SHA)");
				info.setProperty("protocol", "tcps");
			}
			ZRCloudDBAPI.setTimeout(info, dbtype);
			Connection conn = getDBConnection();
			conn.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(); // result unused; only touches the driver class's code source
			return conn;
		}
		catch(Exception e)
		{
			// Disconnects the tunnel opened while building the URL before rethrowing.
			connectionClosed();
			throw e;
		}
	}
	
	private String getConstructedURL(int serviceName,int dbtype,String sid,String instanceName,String warehouseName,String refreshToken,String projectId,Boolean useSSL) throws Exception
	{
		dbClassName = ZRCloudDBAPI.getClassName(serviceName, dbtype);
			try {
				sshTunnel =  SSHTunneling.getLocalSSHTunnel(host, port);
				boundPort = sshTunnel.tunnelL();
			} catch (Exception ec) {
				// Any failure to start the tunnel is rewrapped, with its cause, as
				// INTERNAL_SSH_TUNNEL_FAIL.
				ZDBException e = new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SSH_TUNNEL_FAIL, null, ec);
				throw e;
			}
		
		return ZRCloudDBAPI.getConnectionURL(serviceName, dbtype, "localhost", sid,instanceName,warehouseName,refreshToken,projectId, boundPort, dbname,useSSL);
	}
	
	protected void connectionClosed()
	{
		if(sshTunnel != null)
		{
			try
			{
				sshTunnel.disconnect();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred while closing sshtunnel: ",e);
			}
		}
	}
	
	public void killConnection()
	{
		sshTunnel.stopLocalServer();		
	}
	
	Connection getDBConnection() throws Exception
	{
		GetConnection connMan = new GetConnection(connUrl,info);
		Thread connThread = null;
		// DriverManager's login timeout is JVM-wide, so this setting also applies to other
		// connections opened through DriverManager in this process.
		DriverManager.setLoginTimeout(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60")));
		// The worker starts while this thread holds connMan's monitor, so the worker cannot notify
		// on connMan until wait releases it, and no notification is lost. With the default of 60,
		// the wait lasts at most (60+10)*1000 = 70000 ms.
		synchronized(connMan)
		{
			connThread = new Thread(connMan);
			connThread.start();
			connMan.wait((Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60"))+10)*1000);// ten seconds beyond the login timeout
		}
		Connection conn = connMan.getConnection();
		if(conn != null)
		{
			return conn;
		}
		connectionClosed();
		// After the tunnel is disconnected, the worker gets a further login-timeout × 100 ms to
		// finish and record its exception: 6000 ms for the default of 60.
		connThread.join(Integer.parseInt(ZDBGlobalSettings.get("import.clouddb.logintimeout", "60"))*100);
		Exception e = connMan.getException();
		if(e != null)
		{
			throw e;
		}
		// If there is no connection and no recorded exception, this throws
		// INTERNAL_SSH_TUNNEL_FAIL without a cause.
		throw new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SSH_TUNNEL_FAIL,null, null);
	}
	
	
	
	
}
