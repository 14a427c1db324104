/*
 * Registers a JVM shutdown hook for one database connection so that the connection's server-side
 * session can be terminated. The constructor asks the server for the connection's id over that
 * same connection and stores it in connId. Later, freeResources checks that the connection is
 * still open and, if so, opens a separate connection through the shared DBServerIpCred and issues
 * a KILL for that id. The hook must be built while the connection is usable, because the id lookup
 * runs immediately.
 */
package com.adventnet.zoho.db.sas;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.ShutDownHook;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ConnShutDownHook extends ShutDownHook
{
	private static final Logger LOGGER = Logger.getLogger(ConnShutDownHook.class.getName());
	public Connection c;
	DBServerIpCred ipCred;
	Long connId;
	
	/**
	 * Throws if the id lookup fails, so no hook is created for a connection whose id could not be
	 * read.
	 */
	ConnShutDownHook(Connection con, DBServerIpCred ipCred) throws Exception
	{
		c = con;
		this.ipCred = ipCred;
		getConnId();
	}

	void getConnId() throws Exception
	{
		Statement st = null;
		ResultSet rs = null;
		try
		{
			st = c.createStatement();
			String getConnIdQry =  SQLQueryAPI.getSQLString("ZDBGetConnectionId", true);
			rs = st.executeQuery(getConnIdQry);
			// Each row overwrites connId, so with several rows the last one wins. With no rows,
			// connId stays null.
			while(rs.next())
			{
				Object obj = rs.getObject(1);
				// The driver may report the id as a BigInteger, Integer or Long, so each is turned
				// into a Long. Any other type fails the cast with a ClassCastException.
				if(obj instanceof BigInteger)
				{
					connId = ((BigInteger)obj).longValue();
				}
				else if(obj instanceof Integer)
				{
					connId = ((Integer)obj).longValue();
				}
				else
				{
					connId = (Long)obj;
				}
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
			}
			if(st != null)
			{
				try
				{
					st.close();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
			}
		}
	}
	
	void executeKillQry() throws Exception
	{
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			String sql = "Kill "+connId;
			// Passing false opens this helper connection without registering another shutdown hook
			// for it.
			con = ipCred.getConnection(false);
			st = con.createStatement();
			st.execute(sql);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
			}
			if(st != null)
			{
				try
				{
					st.close();
					st = null;
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
					con = null;
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e);
				}
			}
		}
	}
	
	@Override
	public void freeResources() 
	{
		try
		{
			if((c!=null) && (!c.isClosed()))
			{
				executeKillQry();
				// Clearing c makes a repeated call do nothing. Any failure, including one from the
				// kill, is only logged.
				c = null;
			}
		}
		catch (Exception ex) 
		{
			LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
		}

	}
}
