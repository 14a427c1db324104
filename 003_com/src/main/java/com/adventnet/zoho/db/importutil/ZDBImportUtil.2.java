package com.adventnet.zoho.db.importutil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class ZDBImportUtil implements SQLQueryColConstants,ZDBCommonErrorCodes, ZDBImportErrorCodes, ZDBIntegErrorCodes, ZDBIntegConstants
{
	private static Logger logger = Logger.getLogger(ZDBImportUtil.class.getName());
	
	
	
	public static int loadDataToDB(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, boolean isEscapedByEmptyStrNeeded) throws Exception
	{
		int rowCount = 0;
		StringBuilder query = new StringBuilder();
		//for windows 
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		String replace = "";
		if(isReplace)
		{
			replace = " REPLACE";
		}
		
		
		// IGNORE skips linesToIgnore leading lines, for example a header row. Lines must end in
		// CRLF. ESCAPED BY '' is added only when the caller asks for it and the setting allows it.
		query.append(" LOAD DATA LOCAL INFILE '"+filename+"'"+replace+" INTO TABLE "+tableName+(ZDBGeneralUtil.isPGBuild() ? "":" character set utf8mb4")+" FIELDS TERMINATED BY ','  ENCLOSED BY '\"' " + (isEscapedByEmptyStrNeeded && isLoadDataNullHandlingWithEscapedBy() ? " ESCAPED BY ''" : "") + " LINES TERMINATED BY '\r\n' IGNORE "+linesToIgnore+" LINES ");
		if(colNames != null)
    	{
    		query.append(" (");
    		int j = colNames.size();
    		for(int i=0;i<j;i++)
    		{
    			if(i>0)
    			{
    				query.append(',');
    			}
        		query.append(colNames.get(i));
    		}
    		query.append(')');
    	}
		Statement st = null;
		Connection con = null;
		if(!isSlaveIp){
			con = RelationalAPI.getInstance().getConnection();
		}
		else{
			con = ipCred.getConnection();
			logger.log(Level.INFO," Got the connection from the slave ip :: {0}",ipCred.ipAddr);
		}
		try
		{
			st = con.createStatement();
			if(disableForeignKeyChecks){
				String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][]{{"OPTION",0}});
				st.executeUpdate(sessionStr);
			}
			rowCount = st.executeUpdate(query.toString());
			if(Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs","false"))){
				logger.log(Level.INFO," Execution of the temp table load query finished :: {0}",query.toString());
				logger.log(Level.INFO," import.rowcount.logs :: Rows loaded into the temp table :: {0} RowCount :: {1}",new Object[]{tableName,rowCount});
			}
			SQLWarning warn = st.getWarnings();
			if(warn != null)
			{
				System.err.println("SQL Warnings during import!!!");
			}
			int count = 0;
			// Warnings are printed first and counted after, so at most 21 are printed before the
			// loop stops.
			while(warn != null)
			{
				System.err.println(warn.getClass().getName()+" : "+warn.getMessage());
				warn = warn.getNextWarning();
				if(++count > 20)
				{
					System.err.println("Too many sql warnings during import.!!");//No I18N
					break;
				}
			}
		}
		catch(DataTruncation e)
		{
			System.err.println("Data Truncation Error. Should'nt be a problem. But this needs to be handled!!"+e.getMessage());//No I18N
		}
		finally
		{
			try
			{
				// Foreign key checks are switched back on in finally so the connection is not
				// closed with them still off, even when the load failed. The ZDBFK_Checks result
				// must then read 1. Otherwise a ZDBException is thrown, and it replaces any
				// exception already propagating from the try block.
				if(st != null && con !=null && disableForeignKeyChecks)
				{
					String sessionStr = SQLQueryAPI.getSQLString("ZDBSetFKSession", new Object[][]{{"OPTION",1}});
					st.executeUpdate(sessionStr);
					String fkCheck = SQLQueryAPI.getSQLString("ZDBFK_Checks");
					ResultSet rs = st.executeQuery(fkCheck);
					rs.next();
					// The first column of the check query must come back as a Long, or this cast
					// throws ClassCastException.
					if(((Long)rs.getObject(1)).intValue() != 1){
						throw new ZDBException(ZDBCommonErrorCodes.IMPORT_UNHANDLED_ERROR, null, null, "Error : Foreign Key Checks is not enabled in the connection after executing  the query : "+query.toString());
					}
					try{
						rs.close();
					}catch(Exception e1){}
				}
			}finally
			{
				try{
				
					if(st != null)
					{
						st.close();
					}
				}catch(Exception e1){}
				try{
				
					if(con != null)
					{
						con.close();
					}
				}catch(Exception e1){}
			}
			
		}
		
		return rowCount;
	}
	
	/**
	 * 
	 * @param filename					name of the file to be imported
	 * @param tableName					name of the table to be imported to
	 * @param linesToIgnore				lines to ignore (not used by the COPY query)
	 * @param colNames					List of table Columns into which the value are to be inserted
	 * @param isReplace					not used by the COPY query
	 * @param disableForeignKeyChecks	not used; FK checks are not disabled here
	 * @param isSlaveIp					not used by the COPY query
	 * @param ipCred					not used by the COPY query
	 * @param map						map keyed by derived column names
	 * @param dynamicFormulaMap			map keyed by dynamic formula column names
	 * @return							number of rows loaded
	 * @throws Exception
	 */
	public static int loadDataToDBInNewTxn_pgsql(final String filename, final String tableName, final int linesToIgnore, final List colNames, final boolean isReplace, final boolean disableForeignKeyChecks, final boolean isSlaveIp, final DBServerIpCred ipCred,final LinkedHashMap<String,String> map, final LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		// A one-element array carries the row count out of the anonymous callback, because the
		// callback cannot assign to a local of this method.
		int[] d = new int[1];
		final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				int[] d = (int[]) callBackData;
				// Foreign key checks are never disabled on this path, whatever the caller passes.
				d[0] = loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames,isReplace, false,isSlaveIp, ipCred, map, dynamicFormulaMap);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, d);
		return d[0];
	}
	
	public static int loadDataToDB_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		return loadDataToDB_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, false);
	}

	public static int loadDataToDB_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap, boolean isEscapedByEmptyStrNeeded) throws Exception{
		String query = loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, isEscapedByEmptyStrNeeded);
		return loadDataToDB_pgsql(filename, tableName, query, null);
	}

	public static int loadDataToDB_pgsql(String filename, String tableName, String query, Connection connection) throws Exception{
		int rowCount = 0;
		FileReader fileReader = null;
		CopyManager copyManager = null;
		try
		{
			// This method always closes the connection in the finally block, including one passed
			// in by the caller, so a caller must not reuse it after this returns.
			connection = connection == null ? RelationalAPI.getInstance().getConnection() : connection;
			copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
			fileReader = new FileReader(filename);
			// copyIn streams the file through a 5000-character buffer and returns a long row
			// count. intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE would
			// not come back as the real count.
			rowCount = Long.valueOf(copyManager.copyIn(query, fileReader, 5000)).intValue();
			// Only tables whose name contains the substring "temp" (case-sensitive) skip the
			// columnar-store load. Every other table is loaded there as well, using the same query
			// and CopyManager.
			if(! tableName.contains("temp")) {
				CstoreONPremiseIntegUtil.loadDataFromCopyManager(filename,query,copyManager);
			}

		}
		finally
		{
			if(connection != null)
			{
				try{connection.close();}catch(Exception ex){logger.log(Level.SEVERE, "StackTrace : ", ex);}
			}
			if(fileReader!=null) {
				try {
					fileReader.close();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "StackTrace : ", ex);
				}
			}
		}

		return rowCount;
	}

	public static String loadDataToDBQry_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap) throws Exception{
		return loadDataToDBQry_pgsql(filename, tableName, linesToIgnore, colNames, isReplace, disableForeignKeyChecks, isSlaveIp, ipCred, map, dynamicFormulaMap, false);
	}
	
	/**
	 * 
	 * @param filename					name of the file to be imported
	 * @param tableName					name of the table to be imported to
	 * @param linesToIgnore				lines to ignore (not used by the COPY query)
	 * @param colNames					List of table Columns into which the value are to be inserted
	 * @param isReplace					not used by the COPY query
	 * @param disableForeignKeyChecks	not used by the COPY query
	 * @param isSlaveIp					not used by the COPY query
	 * @param ipCred					not used by the COPY query
	 * @param map						map keyed by derived column names
	 * @param dynamicFormulaMap			map keyed by dynamic formula column names
	 * @param isEscapedByEmptyStrNeeded	whether the literal NULL is read as null instead of \N
	 * @return							copy query
	 * @throws Exception
	 */
	public static String loadDataToDBQry_pgsql(String filename, String tableName, int linesToIgnore , List colNames, boolean isReplace, boolean disableForeignKeyChecks, boolean isSlaveIp, DBServerIpCred ipCred, LinkedHashMap<String,String> map, LinkedHashMap<String,String> dynamicFormulaMap, boolean isEscapedByEmptyStrNeeded) throws Exception
	{
		StringBuilder query = new StringBuilder();
		//for windows
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		File f = new File(filename);
		f.getCanonicalPath();
		query.append("COPY ").append(tableName);
		if(colNames != null)
		{
			List normalCols = colNames;
			ArrayList<String> generalCols = new ArrayList<String>();
			if((map!=null && map.isEmpty()) || (dynamicFormulaMap!=null && dynamicFormulaMap.isEmpty())){
				String col;
				for(int i=0,j=colNames.size();i<j;i++){
					col = (String)colNames.get(i);
					if(!map.containsKey(colNames.get(i)) && !dynamicFormulaMap.containsKey(colNames.get(i))){
						generalCols.add(col);
					}
				}
			}
			// generalCols stays empty unless a map was given and is empty. An empty generalCols
			// falls back to the full colNames list.
			normalCols = generalCols.isEmpty() ? normalCols : generalCols;

			query.append(" (");
			for(int i=0,j=normalCols.size();i<j;i++)
			{
				if(i>0)
				{
					query.append(',');
				}
				query.append(normalCols.get(i));
			}
			query.append(')');
		}
		query.append(" From STDIN ");
		query.append(" DELIMITER ','").append(" CSV QUOTE '\"'");
		// The null marker follows the same flag pair as the ESCAPED BY choice in loadDataToDB.
		// With both flags set, the text NULL is read as null. Otherwise \N is.
		query.append(isEscapedByEmptyStrNeeded && isLoadDataNullHandlingWithEscapedBy() ? " NULL 'NULL'" : " NULL '\\\\N'");
		return query.toString();
	}
	
	
	public static String getFileSize()
	{
		String size = "";
		long maxFileSize = Long.parseLong(ZDBGlobalSettings.get("max.allowed.file.size"));
		if(maxFileSize >= 1048576L)
		{
			// Integer division truncates. 5242880 bytes gives "5 MB", 1572864 gives "1 MB", and
			// 512000 gives "500 KB".
			size = (maxFileSize/1048576L)+" MB";//No I18N
		}
		else
		{
			size = (maxFileSize/1024)+" KB";//No I18N
		}
		return size;
	}
	
	public static String getMaxRowCount(ZDBRequest req)
	{
		String sz = ""; 
		long maxRowsAllowed = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
		if(maxRowsAllowed >= 1000000L)
		{
			// Millions are truncated here, so 2500000 rows is shown as 2.
			sz = I18NAPI.get(req).f("zrpt.pricing.upgrade.million", (maxRowsAllowed/1000000L));//No I18N
		}
		else
		{
			sz = maxRowsAllowed+""; 
		}
		return sz;
	}
	
	static int getSheetNumberList(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetSheetNumber", new Object[][]{{"OBJID",objId}});
		String sheetList = (String)SQLQueryAPI.getFirstValue(sql, null);
		// A null or non-numeric first value makes this throw NumberFormatException.
		return Integer.parseInt(sheetList);
	}

	static boolean isTextQualifier(char qualifier, String sampleData) {
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces is the
		// number of occurrences plus one. With no occurrence the result is false. A double quote
		// counts on any occurrence, while any other character counts only on an even number of
		// occurrences. For example, 'a','b' has 4 single quotes, giving 5 pieces, so the result is
		// true.
		return (sampleData.split("" + qualifier, -1).length) == 1 ? false : qualifier == '"' ? true : ((sampleData.split("" + qualifier, -1).length) - 1) % 2 == 0;
	}
	
	public static boolean isFound(String[] from, String what, boolean ignoreCase) {
        for (String i : from) {
            if (ignoreCase) {
                if (i.equalsIgnoreCase(what)) {
                    return true;
                }
            } else if (i.equals(what)) {
                return true;
            }
        }
        return false;
    }

	public static boolean fillHash(HashMap hm, ZDBRequestHttpImpl request, String[] attribNames) {
		// Every attribute is tried even after a failure. The result is false if any lookup threw.
		boolean ret_value = true;
		for (String attribName : attribNames) {
            try {
				hm.put(attribName, request.getAttribute(attribName));
			} catch (Exception e) {
				ret_value = false;
			}

		}
		return ret_value;
	}
	
	public static Object[] getColInfo(ArrayList colInfo, String colDisName)
	{
		for(int i=0;i<colInfo.size();i++)
		{
			Object[] columnInfo = (Object[])colInfo.get(i);
			// Index 2 of each entry is matched against the display name without regard to case,
			// and the first match wins.
			if(columnInfo[2].toString().equalsIgnoreCase(colDisName))
			{
				return columnInfo;
			}
		}
		return null;
	}
	
	public static String getDBColumnName(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			return (String)colRow.get("COLUMN_NAME");
		}
		return null;
	}
	
	public static String getDBDataType(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			return (String)colRow.get("DATA_TYPE");
		}
		return null;
	}
	
	public static int getDBMaxSize(DataObject tableDet, String dispName) throws Exception
	{
		Criteria cr = new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), dispName, 0);//No i18N
		Row colRow = tableDet.getRow("ColumnDetails",cr);
		if(colRow != null)
		{
			// A matching column with no MAX_SIZE gives 1000. No matching column gives -1.
			return colRow.get("MAX_SIZE") != null ? (Integer)colRow.get("MAX_SIZE") : 1000;
		}
		return -1;
	}
	
	// Appends a closing double quote when the text holds an odd number of double quotes
	public static String doubleQuote(String text)
	{
		int cnt = 0;
		int start = text.indexOf("\"");
		while (start != -1) 
		{
		    start = text.indexOf("\"", start + 1);
	    	cnt++;
		}
		if((cnt % 2) != 0){
		  text = text + "\"";
		}
		return text;
	}
	
	public static void handleColumnDisplayLength(String displayName) throws ZDBException {
		if (displayName == null) {
			throw new ZDBException(COLUMNNAME_NULL, null, null);
		} else if (displayName.length() > 100) {
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMNNAME_EXCEEDS, new Object[]{displayName,100}, null);
		}
	}
	
	public static Object[] getRowLimitForUser(Long zuId) throws Exception
	{
		String userDataLimitQuery = SQLQueryAPI.getSQLString("ZDBAllowedRowsForUser", new Object[][] { {"ZUID", zuId} });
		Object[] allowedObj = SQLQueryAPI.getFirstResultAsArray(userDataLimitQuery, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		return allowedObj;
	}
	
	public static long getImpFileSizeForUser(Long zuId){
		try{
			// The per-user value, when one is set, overrides the default. The default is the
			// global limit plus 5000 bytes. Any parse or lookup failure is rethrown unchecked.
			Long defaultSize = Long.parseLong(ZDBGlobalSettings.get("max.allowed.file.size")) + 5000L;
			if(zuId != null){
				return Long.parseLong(ZDBUserProps.getUserProp("IMPORTFILESIZE_BYTES", null, zuId, defaultSize+ ""));
			}
			return defaultSize;
		}catch (Exception e){
			throw new RuntimeException(e);
		}
	}
}
