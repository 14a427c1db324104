/*
 * Compares the current and new query-table build paths for every query table of one user and
 * returns the results as HTML table rows. For each table, it runs the current path, then runs the
 * new path only if the current one did not throw, then compares the two outfiles. The cells hold
 * row counts, timings, table sizes in KB and percentage savings. The output is a run of <tr>
 * elements with no enclosing table, and the loop pauses one second between tables.
 */
package com.adventnet.zoho.db.sqltable.testqt;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.sas.ZDBSQLSlaveQueryAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.sqltable.AppSerToDBSerSsh;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestCode  {
	private static final Logger LOGGER = Logger.getLogger(TestCode.class.getName());
    
	public static String execute(ZDBRequest req, Long zuId) throws Exception {
		// Resolves the user's database server credentials, uses their dbName as the schema, and
		// delegates to the four-argument overload.
		DBServerIpCred dbSerIp = ZDBSQLSlaveQueryAPI.getDBSerIpCredToConnect(zuId);
        String schemaName = dbSerIp.dbName;
		return execute(req, schemaName, zuId, dbSerIp);
	}
	
	public static String execute(ZDBRequest req, String dbName, Long zuId, DBServerIpCred dbSerIp) throws Exception {
		
		LOGGER.log(Level.INFO,"User ZUID :: {0}", zuId);
		long st1 = System.currentTimeMillis();
		LOGGER.log(Level.INFO,"Start Time :: {0}", st1);
		
		// Each array has five elements in the select's column order: object id, table id, user
		// query, converted query and max execution time.
		ArrayList<Object[]> qtsList = getLiveQtsList(dbName, zuId);
		StringBuilder sb = new StringBuilder();
		
		int size = qtsList.size();
		// With no rows, a plain message is returned instead of HTML.
		if (size == 0){
			LOGGER.log(Level.INFO,"There are no live query tables for the USER :: {0}", zuId);
			return "There are no live query tables for the USER :: " + zuId;
		}
		
		for (int i=0; i<size; i++){
			LOGGER.log(Level.INFO,"Total Live Query Tables - {0} :: current query table number - {1}",new Object[]{size,(i+1)});
			
			long startTime = System.currentTimeMillis();
			boolean areFilesEqual = false;
			sb.append("<tr>");
			
			Object ob[] = qtsList.get(i);
			Long id = (Long) ob[0];
			Long tblId= (Long) ob[1];
			String userQry = (String) ob[2];
			String convQry = (String) ob[3];
			Long maxExecTime = (Long) ob[4];

			QueryTable qt = new QueryTable(id, tblId, userQry, convQry, maxExecTime, dbName);
			qt.dbSerIp = dbSerIp;
			// Must run before either createQtFile call, because both build their outfile select
			// from colListStr.
			qt.initColListStr();
			// The same file name is used under the "current" and "new" directories, so the
			// comparison pairs the two exports of this table.
			String fileName = System.currentTimeMillis()+"_"+tblId+".tsv";
			String fileName_current = ZohoDBConversion.FILE_DIR_FOR_QRYTABLE+"/current/"+fileName;
			
			sb.append("<td>").append(dbName).append("</td>");
			sb.append("<td>").append(id).append("</td>");
			
			sb.append("<td>current</td>");
			String rows_current = "0";
			boolean isExceptionRaised = false;
			try{
				rows_current = qt.createQtFile_current(fileName_current, req);
			}catch(Exception ex) {
				isExceptionRaised = true;
				rows_current = qt.handleEx(ex);
			}
			
			sb.append("<td>").append(rows_current).append("</td>");
			sb.append("<td>").append(qt.timeTaken_current).append("</td>");
			sb.append("<td>").append(qt.timeTaken_delFile_current).append("</td>");
			
			sb.append("<td>new</td>");
			String rows_new = "Haven't proceed with New model";
			if(!isExceptionRaised) {
				String fileName_new = ZohoDBConversion.FILE_DIR_FOR_QRYTABLE+"/new/"+fileName;
				rows_new = qt.createQtFile_new(fileName_new, req);
				areFilesEqual = compareFilesInDBSer(fileName_current, fileName_new, dbSerIp.ipAddr);
			}
			sb.append("<td>").append(rows_new).append("</td>");
			sb.append("<td>").append(qt.timeTaken_new).append("</td>");
			sb.append("<td>").append(qt.noOfEnumCols).append("</td>").append("<td>").append(fileName).append("</td>");
			sb.append("<td>").append(areFilesEqual).append("</td>");
			sb.append("<td>").append(qt.hasFCols).append("</td>");
			// Worked example: current 2000 ms and new 1500 ms give a difference of 500 and a
			// saving of 25.0. If the current time is 0, the double division yields NaN or
			// Infinity, and that value is printed.
			long timeDiff = qt.timeTaken_current-qt.timeTaken_new;
			sb.append("<td>").append(timeDiff).append("</td>");
			double timeDiffSaved = (((double)timeDiff)/qt.timeTaken_current)*100;
			sb.append("<td>").append(timeDiffSaved).append("</td>");
			
			// Raw sizes are divided by 1024, so 2048 becomes 2.0; the saving is then the size drop
			// as a percentage of the current size.
			float tabSize_current = (float) qt.tabSize_current/1024;
			float tabSize_new = (float) qt.tabSize_new/1024;
			float tableSizeSaved = ((tabSize_current-tabSize_new)/tabSize_current)*100;
			sb.append("<td>").append(tabSize_current).append("</td>").append("<td>").append(tabSize_new).append("</td>");
			sb.append("<td>").append(tableSizeSaved).append("</td>");
			
			sb.append("<td>").append(qt.selIntoQryTime_current).append("</td>").append("<td>").append(qt.selIntoQryTime_new).append("</td>");
			double tableTimeSaved = (((double)(qt.selIntoQryTime_current-qt.selIntoQryTime_new))/qt.selIntoQryTime_current)*100;
			sb.append("<td>").append(tableTimeSaved).append("</td>");
			
			long timeTakenForQt = System.currentTimeMillis()-startTime;
			sb.append("<td>").append(timeTakenForQt).append("</td>");
			
			sb.append("</tr>");
			Thread.sleep(1000);
		}
		
		long et1 = System.currentTimeMillis();
		LOGGER.log(Level.INFO,"End Time :: {0}",et1);
		// Integer division of milliseconds by 60000 gives whole minutes, so 119999 ms is logged as
		// 1.
		LOGGER.log(Level.INFO,"Overall time taken(in minutes) for {0} Query Tables of the user - {1} :: {2}",new Object[]{size,zuId,((et1-st1)/60000)});
		return sb.toString();
	}
	
	public static ArrayList<Object[]> getLiveQtsList(String dbName, Long zuId) throws Exception{
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// The adapter is built from the service-org id resolved for the user. Rows are filtered by
		// owner, by the status and type values shown, and ordered by creation time, so the report
		// lists tables in that order.
		String sql = "Select a.ID ID,c.ID TABLEID,b.USERQUERY USERQUERY,b.CONVQUERY CONVQUERY, b.MAXEXECTIME MAXEXECTIME From ZDBDatabase d inner join ZDBDBObject a on d.ID=a.DBID inner join ZDBQueryTable b on a.ID=b.ID inner join ZDBTable c on c.OBJID=b.ID where a.STATUS=1 and a.TYPE=6 and d.OWNER_ZUID="+zuId+" and d.STATUS=1 ORDER BY a.CREATEDTIME";
		return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(zsoId.toString()));
	}
	
	public static boolean compareFilesInDBSer(String fileName1, String fileName2, String dbServerIp) throws Exception {
		Process p = null;
		try{
			// In development mode both files are local and are compared with diff -q, which prints
			// nothing when they are identical.
			if(ZDBContentCacheServlet.ISDEVELOPMENTMODE){
				p = new ProcessBuilder("diff", "-q", fileName1, fileName2).start();

				String str = ZDBFileUtil.getStrFromInputStream(p.getInputStream());
				// Identical files are deleted; files that differ, or a null output, return false
				// and the files are kept.
				if (str != null && str.length() == 0 )
				{
					new File(fileName1).delete();
					new File(fileName2).delete();
					return true ;
				}
				return false;
			}
			else{
				// Outside development mode the comparison is delegated to AppSerToDBSerSsh on the
				// database server.
				return AppSerToDBSerSsh.compareFiles(fileName1, fileName2, dbServerIp, 300L, 3);
			}
		}finally{
			// p is set only in development mode; destroying it frees the diff process whichever
			// way the method exits.
			if (p != null)
			{
				p.destroy();
			}
		}
		
	}
}
