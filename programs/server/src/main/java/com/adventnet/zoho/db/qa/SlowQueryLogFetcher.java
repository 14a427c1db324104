/*
 * Collects slow-query log text from database hosts over SSH and streams it to the caller as a CSV
 * download. sendLogs checks the requested hosts against the server list from the
 * ZDBGetAllMysqlServers query. writeAllLogs then loads a skip list from the caller's namedqueries
 * table and fetches the log tail from each host in turn. Every tail goes into one shared
 * MySQLSlowQueryLogParser that writes to the response.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class SlowQueryLogFetcher {
    
    private static final Logger LOGGER = Logger.getLogger(SlowQueryLogFetcher.class.getName());
    
    public static List<Object[]> getAllDBServers() throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetAllMysqlServers",true);
        List<Object[]> dbIps = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getJbossDBAdapter());
        return dbIps;
    }
    
    /**
     * Runs the same server query as getAllDBServers but renders the result as an HTML table.
     */
    public static String getDBIpsAsTable() throws Exception {
        String sql =  SQLQueryAPI.getSQLString("ZDBGetAllMysqlServers",true);

        return SQLQueryAPI.getResultAsHtmlTable(sql, SQLQueryAPI.getJbossDBAdapter());
    }
    
    public static String getSlowQueryLogFor(String hostName,String userName,String password) throws Exception {
    	// Returns only the last 1000 lines of the slow-query log on the given host.
    	return AppSerToDBSerSsh.executeCommand("tail -n 1000 /home/sas/mysql/data/log-slow-queries.log", hostName, userName, password,20L);
    }
    
    /**
     * Finds the namedqueries table in the current user's database and maps each row's third column
     * to its second, both as strings. With no such table the map is empty, and a repeated key
     * keeps the last row's value.
     */
    public static HashMap getSkipQueryTableList(String dbName) throws Exception{
           HashMap skipQuery= new HashMap();
           String tableName = "namedqueries";
           Long zuId = ZDBSecurityAPI.getZUID();
           String sql = SQLQueryAPI.getSQLString("ZDBGetTableIdFromURL",new Object[][]{ {"OWNER_ZUID",zuId},{"DBNAME",dbName},{"TABLENAME",tableName}});
           Object[] result = SQLQueryAPI.getFirstResultAsArray(sql,null);
           if (result != null){
               String tableid = result[1].toString();
         		sql  = "Select * from "+tableid;
              	ArrayList<Object[]> tableDet = SQLQueryAPI.getAsListOfArray(sql,null);
                for(int i= 0;i<tableDet.size();i++)
              {
                Object[] tableRow = tableDet.get(i);
                skipQuery.put( String.valueOf(tableRow[2]),String.valueOf(tableRow[1] ));
              }
           }
           return skipQuery;
    }
    public static void writeAllLogs(Writer w,String dbName, String[] dbIps, String userName, String password) throws Exception {
    	LOGGER.log(Level.INFO, "In get All Logs");
        final MySQLSlowQueryLogParser parser = new MySQLSlowQueryLogParser(w);
        // The skip list is set before any log is added, so it applies to every host.
        parser.setSkipQueries(getSkipQueryTableList(dbName));
        // Hosts are fetched one after another in the given order, and a failure on one aborts the
        // rest.
        for(int i=0; i< dbIps.length; i++) {
           final String ip = dbIps[i];
           LOGGER.log(Level.INFO,"Going fetch data from ip {0}", ip);
           final String det = getSlowQueryLogFor(ip,userName, password);
           LOGGER.log(Level.INFO,"Fetched data from ip "+ip+" with size "+det.length());
           parser.addLog(ip, det, ip);
           LOGGER.log(Level.INFO,"Fetched data from ip "+ip+" with size "+det.length());
        }
    }
    public static void sendLogs(ZDBRequest req,HttpServletResponse response)throws Exception{
	    // The headers are set before getWriter is taken, so they reach the response ahead of any
	    // body text.
	    response.setContentType("text/csv");
        response.setHeader("Content-Disposition","attachement;filename=\"SlowQuery.csv\"");
        String[] ipsList = null;
    	String username = AppSerToDBSerSsh.getUsername();
    	String password = AppSerToDBSerSsh.getPassword();
        ipsList = req.getRequiredParam("ipsList").split(",");
        List<Object[]> dbServers = getAllDBServers();
        // Each entry is trimmed before the check, so "hostA, hostB" works. One unknown host aborts
        // the whole request before any SSH connection is made.
        for(int i=0; i< ipsList.length; i++) {
            ipsList[i] = ipsList[i].trim();
            if(!isKnownDBServer(ipsList[i], dbServers)) {
                throw new IllegalArgumentException("Unknown database server in ipsList");
            }
        }
        SlowQueryLogFetcher.writeAllLogs(response.getWriter(),req.getRequiredParam("ZDBDBName"), ipsList, username, password);
    }

    /**
     * A host is known when it equals any trimmed column of any server row. An empty host, a null
     * list and null rows never match.
     */
    private static boolean isKnownDBServer(String host, List<Object[]> dbServers) {
        if (host.isEmpty() || dbServers == null) {
            return false;
        }
        for (Object[] row : dbServers) {
            if (row == null) {
                continue;
            }
            for (Object col : row) {
                if (col != null && host.equals(String.valueOf(col).trim())) {
                    return true;
                }
            }
        }
        return false;
    }

}
