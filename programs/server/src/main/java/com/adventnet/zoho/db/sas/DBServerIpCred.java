/*
 * Holds the address, credentials and database name of one database server and opens JDBC
 * connections to it. Every connection has its SQL mode reset through setSQLModeForGivenCon. When
 * registration is requested, the connection is also tied to a ConnShutDownHook and returned
 * wrapped, so that closing it removes that hook again. equals and hashCode use all four fields, so
 * two instances with the same values count as the same server.
 */
package com.adventnet.zoho.db.sas;

import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.integ.ConnectionAdapter;
import com.zoho.reports.integ.ShutDownHook;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class to hold the dbserver ip, username, password
 *
 */
public class DBServerIpCred
{
    
    private static final Logger LOGGER = Logger.getLogger(DBServerIpCred.class.getName());
    public String ipAddr = null;
    public String userName = null;
    public String passWd = null;
    public String dbName = null;
    
    public DBServerIpCred(String ipAddr, String userName, String passWd, String dbName)
    {
        this.ipAddr = ipAddr;
        this.userName = userName;
        this.passWd = passWd;
        this.dbName = dbName;
    }
    
    public Connection getConnection() throws Exception
    {
    	// Whether a hook is registered follows the ShutDownHook.ADDING_SHUTDOWNHOOKS_ALLOWED
    	// setting.
    	return getConnection(ShutDownHook.ADDING_SHUTDOWNHOOKS_ALLOWED);
    }
    
    public Connection getConnection(boolean addToShutDownHook) throws Exception
    {
        String url = ZDBGeneralUtil.getDBUrl(ipAddr, dbName);
        Connection c = DriverManager.getConnection(url, userName, passWd);
        // The mode is reset before the hook decision, so both returned forms start in the same
        // session state.
        setSQLModeForGivenCon(c, "");
        if(!addToShutDownHook)
        {
        	return c;
        }
        return addToShutDownHookAndReturn(c);
    }

	Connection addToShutDownHookAndReturn(Connection c) throws Exception 
	{
		// Building the hook queries the connection id at once, so a failure here throws before
		// anything is registered.
		ConnShutDownHook csdh = new ConnShutDownHook(c,this);
        Runtime.getRuntime().addShutdownHook(csdh);
        c = new ConnectionAdapter(c) 
        {
        	// The hook is removed only after the underlying close succeeds. If close throws, the
        	// hook stays registered.
        	@Override
        	public void close() throws SQLException 
            {
                con.close();     
                Runtime.getRuntime().removeShutdownHook(csdh);
            }
        };
		return c;
	}
    
    @Override
    public boolean equals(Object ob)
    {
        DBServerIpCred ipCred = (DBServerIpCred) ob;
        return (this.ipAddr.equals(ipCred.ipAddr)) && (this.userName.equals(ipCred.userName)) && (this.passWd.equals(ipCred.passWd)) && (this.dbName.equals(ipCred.dbName));
    }
    
    @Override
    public int hashCode()
    {
        // Starts at 5 and folds in each field as 97 * hash + fieldHash, counting null as 0.
        // Instances that are equal therefore produce the same hash.
        int hash = 5;
        hash = 97 * hash + (this.ipAddr != null ? this.ipAddr.hashCode() : 0);
        hash = 97 * hash + (this.userName != null ? this.userName.hashCode() : 0);
        hash = 97 * hash + (this.passWd != null ? this.passWd.hashCode() : 0);
        hash = 97 * hash + (this.dbName != null ? this.dbName.hashCode() : 0);
        return hash;
    }
    
    public static void setSQLModeForGivenCon(Connection c, String sqlMode) throws SQLException
	{
		Statement st = c.createStatement();
		try
		{
			String sqlMode_old = ImportDataController.getSqlMode(st);
			// The mode is written only when it differs from the current one. A failure to close
			// the statement is logged, not thrown.
			if(!sqlMode_old.equals(sqlMode))
			{
				ImportDataController.setSqlMode(st, sqlMode);
			}
		}
		finally
		{
			if(st != null)
			{
				try 
				{
					st.close();
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"Stack Trace : ",ex);
				}
			}
		}
	}

}
