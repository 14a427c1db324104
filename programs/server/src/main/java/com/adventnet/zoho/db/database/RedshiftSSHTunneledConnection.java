/*
 * Adds statement cancellation for a Redshift connection reached through the SSH tunnel. Right
 * after the tunneled JDBC connection opens, the constructor records the server's backend process
 * id via pg_backend_pid(). cancelStatement later opens a second connection over the same tunnel
 * URL and runs pg_terminate_backend on that id. If the kill query fails, it falls back to the base
 * class, which stops the tunnel's local server.
 */
package com.adventnet.zoho.db.database;

import com.adventnet.zoho.db.common.ZDBException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class RedshiftSSHTunneledConnection extends SSHTunneledConnection 
{
	Connection killer = null;
	/**
	 * Holds the backend process id as the server returned it. If getConnectionID cannot set it,
	 * the constructor fails rather than leave it null.
	 */
	String connid;
	private static final Logger LOGGER = Logger.getLogger(RedshiftSSHTunneledConnection.class.getName());
	public RedshiftSSHTunneledConnection(int serviceName,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String refreshToken,String projectId,int port,String userName, String password,String cloudDBName,Boolean useSSL) throws Exception
	{
		super(serviceName, dbtype, hostName, sid, instanceName,warehouseName,refreshToken, projectId, port, userName, password, cloudDBName, useSSL);
		try
		{
			getConnectionID();
		}
		catch(Exception e)
		{
			// Closes the open JDBC connection and the tunnel before rethrowing, because the caller
			// never receives this object and so cannot close it.
			connectionClosed();
			throw e;
		}
	}
	
	protected void connectionClosed()
	{
		if(this.dbConn!=null)
		{
			try
			{
				this.dbConn.close();
			}
			catch (SQLException e)
			{
				// If closing the JDBC connection fails, the tunnel is still torn down, and the
				// close error is then reported as INTERNAL_SSH_TUNNEL_FAIL.
				super.connectionClosed();
				throw new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SSH_TUNNEL_FAIL,null, e);
			}
		}
		super.connectionClosed();
	}

	private void getConnectionID() throws Exception
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = dbConn.createStatement();
			rs = st.executeQuery("select pg_backend_pid();");
			if(rs.next())
			{
				connid = rs.getString(1);
			}
			else
			{
				throw new ZDBException(LocalDatabaseErrorCodes.INTERNAL_SSH_TUNNEL_FAIL,null, null);
			}
		}
		catch(Exception e){
			throw e;
		}
		finally
		{
			if(rs!= null)
				rs.close();
			if(st!= null)
				st.close();
		}		
	}
	
	public void killConnection()
	{
		Connection killer = null;
		Statement st = null;
		ResultSet result = null;
		try {
			// This is a fresh connection built from the stored URL and properties, not dbConn, so
			// the kill query runs while dbConn may still be occupied by the statement being
			// cancelled.
			killer = getDBConnection();
			st = killer.createStatement();
			LOGGER.log(Level.INFO,"Invoking Query to Kill connection");
			result = st.executeQuery("select pg_terminate_backend("+connid+");");
			LOGGER.log(Level.INFO,"Kill connection query invoked");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occurred while Killing connection using query.", e);
			super.killConnection();
		}finally {
			try {
				if(result != null) {
					result.close();
				}
				if(st != null) {
					st.close();
				}
				if(killer != null) {
					killer.close();
				}
			}catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while close resources associate with kill query", e);
			}
		}
	}
	
	@Override
	public void cancelStatement() {
		LOGGER.log(Level.INFO,"Cancelling statement via another connection");
		killConnection();
		LOGGER.log(Level.INFO,"Canceled statement via another connection");

	}
	

	@Override
	public boolean cancelStatementImplented() {
		return true;
	}

}
