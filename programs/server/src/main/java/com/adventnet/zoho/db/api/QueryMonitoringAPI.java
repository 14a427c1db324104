/*
 * Collects long-running processes from every database server and writes them to the HTTP response
 * as an HTML table. For each server, credentials are read from the central database and the
 * process-list query is run against that server's mysql schema. Rows are then kept only if they
 * pass an age threshold. init sets the headers before monitor writes the body.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.qa.SlowQueryLogFetcher;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class QueryMonitoringAPI {
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final Logger LOGGER = Logger.getLogger(QueryMonitoringAPI.class.getName());

	public static final String FILENAME = "result";
	
	public static void init(HttpServletResponse resp, ZDBRequest req) throws Exception {
		
        resp.setHeader("Cache-Control", "private");
        resp.addHeader("Cache-Control", "max-age=0");
        resp.setHeader("Content-Type", "text/csv;charset=UTF-8");
        resp.setContentType("text/csv;charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment;filename=\"" + FILENAME + ".csv\"");
	}
	/**
	 * True only when time strictly exceeds the threshold and the state is Query or Kill, ignoring
	 * case. With threshold 1800, time 1801 and state "query" passes, but time 1800 does not.
	 */
	public static boolean canAllow(int time, String state, int timeInSecs) {
		return (time> timeInSecs && ("Query".equalsIgnoreCase(state) || "Kill".equalsIgnoreCase(state)));
	}
	public static String getSlowQueriesInAllDBNodes() {
		try {
			StringBuilder sb = new StringBuilder();
			
			boolean canSend = false;
			
			// The threshold in seconds comes from global settings, with a default of 1800. A
			// non-numeric value throws here; the outer catch handles it, so the method returns
			// null.
			int timeInSecs = Integer.parseInt(ZDBGlobalSettings.get("zdb.monitoring.query.max.time", "1800"));
			
			sb.append("<hr><h2>Show fullprocesslist queries across all clusters list with time greater than ").append(timeInSecs).append(" secs</h2>");
			
			sb.append("<table border=1><tr><th>DBServerIP</th><th>Id</th><th>User</th><th>Host</th><th>db</th><th>Command</th><th>Time</th><th>State</th><th>Info</th></tr>\n");
			List<Object[]> dbIps = SlowQueryLogFetcher.getAllDBServers();
			for (Object[] dbIpObj : dbIps) {
				 // Index 1 of each server row is taken as the server IP.
				 String dbIp = String.valueOf(dbIpObj[1]);
				try {
					LOGGER.log(Level.INFO, "Getting slowQueryies in Node : {0}", dbIp);

					ArrayList<Object[]> tabDet = QueryMonitoringAPI.execute(dbIp);

					for (Object[] res : tabDet) {
					
						// Column 5 is cast to int as the running time and column 4 is read as the
						// state. The process-list query must therefore return them in those
						// positions, with an integer time.
						if (canAllow((int)res[5], (String)res[4], timeInSecs)) {
							canSend = true;
							
							 sb.append("<tr><td>").append(dbIp).append("</td>");
							 for(Object re : res) {
								 sb.append("<td>").append(re).append("</td>");
							 }
							 sb.append("</td></tr>");
						}
					}
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Error in query monitoring api ", e);
					sb.append("<tr><td>Error in getting values for IP : ").append(dbIp).append("</td></tr>");
				}
			}
			
			sb.append("</table>");
			// Null means no row passed the filter, so monitor writes an empty body.
			if (!canSend) {
				return null;
			}
			return sb.toString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in retrieving slow queries across all dbs during monitoring.", e);
		}
		return null;
	}

	public static void monitor(HttpServletResponse resp, ZDBRequest req) throws Exception {
		init(resp, req);

		PrintWriter out = new PrintWriter(new BufferedWriter(resp.getWriter()));
		String result = getSlowQueriesInAllDBNodes();
		if (result != null) {
			out.append(result);
		}
		out.flush();	
	}
	
	public static ArrayList<Object[]>execute(String dbServerIp) throws Exception
	{
		// The process list is read from the mysql schema of the given server, using that server's
		// own credentials.
		String dbName = "mysql";
		String sql = SQLQueryAPI.getSQLString("ZDBGetFullProcListQry");
		ArrayList<Object[]> tableDet = new ArrayList<Object[]> ();
		Object[] array = initCredentials(dbServerIp);
		String userName = array[0].toString();
		String passWord = array[1].toString();
		DBServerIpCred ipCred = new DBServerIpCred(dbServerIp, userName, passWord, dbName);
		tableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSlaveAdapter(ipCred));
		return tableDet;
	}
	
	public static Object[] initCredentials(String ipAddr) throws Exception {
		String getCredQry = SQLQueryAPI.getSQLString("ZDBGetCredQryForGvnDBIP",
				new Object[][] { { "DBSERVERIP", ipAddr } });
		// The first matching row is taken from the main database adapter. Callers read index 0 as
		// the user name and index 1 as the password.
		Object[] userNameAndPassWd = SQLQueryAPI.getFirstResultAsArray(getCredQry, SQLQueryAPI.getJbossDBAdapter());
		if (userNameAndPassWd == null) {
			throw new Exception(
					"Currently this ip might not be serving as either master or slave. [OR] It might be invalid Ip Address");
		}
		return userNameAndPassWd;
	}
}
