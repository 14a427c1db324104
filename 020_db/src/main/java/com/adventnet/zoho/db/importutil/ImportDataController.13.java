package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.importutil.importstate.ImportState;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.DefaultRSHandlers;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.Connection;
import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants
																			,ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants
                                                                            , ZDBMetaDataConstants
                                                                            ,ZDBCommonErrorCodes
                                                                            ,ZDBSecurityConstants
                                                                            ,ZDBPaymentErrorCodes
                                                                            ,ZDBQueryTableErrorCodes
                                                                            ,ZDBPricingConstants
                                                                            ,ZDBIntegConstants
                                                                            ,ConnectorConstants
                                                                            ,ZRGeoRedisConstants
{

	private static Logger logger = Logger.getLogger(ImportDataController.class.getName());
	
    public static String getSqlMode(Statement st){
    	if(ZDBGeneralUtil.isPGBuild())return "";
        String sql_mode="";
        if (st==null) {
        	return sql_mode;
        }
        ResultSet rs = null;
		try {
			rs = st.executeQuery(SQLQueryAPI.getSQLString("ZDBGetSQLMode", new Object[][]{{}}));
			if(rs.next()){        
			    sql_mode=rs.getString(2);   
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error while get sql mode", e.getMessage());
		}finally {
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.log(Level.SEVERE,"Error while get sql mode close resultset", e.getMessage());
				} 
				rs = null;
			}
		}
		return sql_mode;
    }   
    
    public static void setSqlMode(Statement st, String sql_mode){
    	if(ZDBGeneralUtil.isPGBuild())return;
    	try {
    		java.lang.String setSqlModeString = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object[][]{{"SQLMODE", sql_mode}});
    		st.executeUpdate(setSqlModeString);
		}catch (Exception ex) {
			logger.log(Level.SEVERE,"Error while set sql mode close resultset", ex.getMessage());
		}
    }   
	
	public static long appendData(String fromTable,String toTable,ArrayList<String> colList,boolean isTruncate, Object uniqueCols[])throws Exception{
		return appendData(fromTable, toTable, colList, isTruncate, null, uniqueCols);
	}

	public static long appendData(String fromTable,String toTable,ArrayList<String> colList,boolean isTruncate,String colListInSelect, Object uniqueCols[])throws Exception{
		
	StringBuilder sb = new StringBuilder(32);
	int affectedRowsCount = 0;
	// colList must not be empty. With no commas, lastIndexOf gives -1 and deleteCharAt throws. For
	// example, [A, B] gives "A,B," and then "A,B".
	for(String colName: colList) {sb.append(colName+",");}
	sb.deleteCharAt(sb.lastIndexOf(","));
    // On PG builds the SELECT side uses colListInSelect, so PG callers must pass it. The shorter
    // overload passes null.
    String query = SQLQueryAPI.getSQLString("ZDBAppendDataInsertQuery", new Object[][]{{"TOTABLENAME",toTable},{"COLUMNLIST",sb.toString()},{"COLUMNLISTWITHCONS", ZDBGeneralUtil.isPGBuild() ?colListInSelect: sb.toString()},{"FROMTABLENAME",fromTable}});
	
		// The delete goes through SQLQueryAPI, not the connection opened below, and cstore is told
		// about it before the insert runs.
		if(isTruncate) {
			String delQry = SQLQueryAPI.getSQLString("ZDBDeleteAndImportData", new Object[][]{{"TABLENAME",toTable}});
			SQLQueryAPI.executeUpdate(delQry, null);
			CstoreONPremiseIntegUtil.updateCstoreDataInEndTransaction(delQry, toTable, new RptSQLAdapter(null));
		}
	        
        Statement st = null;
        Connection con = RelationalAPI.getInstance().getConnection();
     
       String sql_mode="";
		try{
			st = con.createStatement();				
			// The mode is read first so it can be put back in the finally block. It is then
			// cleared only if it was non-empty, so the INSERT ... SELECT runs with an empty
			// sql_mode.
			sql_mode = getSqlMode(st);
			if(!sql_mode.equals("")) {
				setSqlMode(st, "");
			}
			affectedRowsCount=st.executeUpdate(query);
			
			SQLWarning warn = st.getWarnings();
			if(warn != null){
				System.err.println("SQL Warnings during dump data!!!");
			}
			// At most 21 warnings are printed: count reaches 21 after the 21st, and then the loop
			// breaks.
			int count = 0;
			while(warn != null){
				System.err.println(warn.getClass().getName()+ " : "+warn.getMessage());
				warn = warn.getNextWarning();
				count++;
				if(count > 20){
					System.err.println("Too many sql warnings during import.!!");
					break;
				}
			}
            // cstore only learns of the insert after it succeeds.
            CstoreONPremiseIntegUtil.updateCstoreDataInEndTransaction(query, toTable, new RptSQLAdapter(null));
		} catch (DataTruncation e) {
			System.err.println("Data Truncation Error. Should'nt be a problem. But this needs to be handled!!"+e.getMessage());
		} catch (SQLException se) {
        	// 1062 is the MySQL duplicate-key error code and SQLSTATE 23505 is a unique violation.
        	// Either one is reported against the user PK or the auto-number column.
        	if(se.getErrorCode() ==1062 || "23505".equals(se.getSQLState()))
        	{
        	   int errType = errorInWhatKindOfCol(se, uniqueCols);
               switch (errType) {
			   case 1:
                   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[] { "" }, se, query);
               case 2:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, query);
               // When the message names neither unique column, the auto-number error code is still
               // used.
               default:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, query);
               }
            } else if("23502".equals(se.getSQLState())){
            	throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object [] {""}, se);
            }else{
                throw se;
            }
        }finally {
        	// Restore the session sql_mode before closing the statement, because it was cleared on
        	// this same connection. This only happens when a non-empty mode was read, so the
        	// connection is handed back with its original mode.
        	if (st != null) {try {if(!sql_mode.equals("")) {setSqlMode(st, sql_mode);} st.close();}catch (Exception e) {}}        	
        	if (con != null) {try { con.close(); } catch (Exception e) {}}
       }
       
      return affectedRowsCount;
	}	

	/**
	 * uniqueCols needs at least two slots: [0] is the user PK column name and [1] is the
	 * auto-number column name, and either may be null. Returns 1 if the error message contains the
	 * PK name, else 2 if it contains the auto-number name, else 0. Matching is case-insensitive
	 * and the PK name is checked first.
	 */
	public static int errorInWhatKindOfCol(SQLException se, Object uniqueCols[])
    {
        String userPkCol = "null";
        String autoNumCol = "null";
    
        if (uniqueCols[0] != null)
        {
            userPkCol = (String) uniqueCols[0];
        }
    
        if (uniqueCols[1] != null)
        {
            autoNumCol = (String) uniqueCols[1];
        }
    
        String errMsg = se.getMessage();
        
        if(errMsg.toLowerCase().contains(userPkCol.toLowerCase()))
        {
            return 1;
        }
        
        else if (errMsg.toLowerCase().contains(autoNumCol.toLowerCase()))
        {
            return 2;
        }
    
        return 0;
    }

	public static void truncateAddData(Long objID, String tempTableName, String origTableName, boolean isNewImportImplmn, boolean canCommit, boolean isAnyNewColsFound,
			ArrayList clientCols, DataObject origTableDet, ZDBRequest request, ImportState is, ImportResult ir, String columnNamesForSelect, String tempIntermediateTablePgsql,Object uniqueCols[]) throws Exception
	{
		// The old implementation (the else branch) deletes the target rows and re-inserts them
		// from the temp table in place. The new implementation swaps the temp table in instead.
		if (isNewImportImplmn)
		{
			// With no commit allowed and no new columns there is nothing to swap. Only the result
			// is flagged.
			if (!canCommit && !isAnyNewColsFound)
			{
				ir.canUpdateUserRes = false;
			}
			else
			{
				// On PG the rows are first copied into an intermediate table built from the
				// original definition, and that table is the one swapped in.
				if (ZDBGeneralUtil.isPGBuild())
				{
					tempIntermediateTablePgsql = loadDataInIntermediateTempTable_pgsql(objID, tempTableName, origTableName, columnNamesForSelect, clientCols, tempIntermediateTablePgsql, origTableDet, uniqueCols);
					tempTableName = tempIntermediateTablePgsql;
				}
				// Indices and metadata are written before the rename, so the renamed table already
				// carries them.
				is.updateCanOverRideToNotAllowed();
				ZDBImportUtil.createAndUpdateIndices(origTableDet, tempTableName);
				DataAccess.update(origTableDet);
				int disabledColumnsDeletedCount = SQLQueryAPI.executeUpdate("ZDBDeleteDisableColDet", new Object[][] { { "OBJID", objID } }, null, true);
				boolean isDisabledColumnsDeleted = false;
				if (disabledColumnsDeletedCount > 0)
				{
					isDisabledColumnsDeleted = true;
				}
				try
				{
					// The column-layout comparison runs only when nothing already marks the
					// structure as changed, VWDDL is set and the global setting is on.
					if (!isAnyNewColsFound && !isDisabledColumnsDeleted && request.getAttribute("VWDDL") != null && ZDBGlobalSettings.get("coldb.truncateadd.spl.handling", "true").equalsIgnoreCase("true"))
					{

						Map<String, Integer> orgTableColumnMetaMap = (Map<String, Integer>) SQLQueryAPI.executeQuery(SQLQueryAPI.getSQLString("GetTableColumnMetaCount", new Object[][] { { "TABLENAME", origTableName } }), new DefaultRSHandlers.ColumnCountMetaResultHandler(), null, null);
						Map<String, Integer> newTableColumnMetaMap = (Map<String, Integer>) SQLQueryAPI.executeQuery(SQLQueryAPI.getSQLString("GetTableColumnMetaCount", new Object[][] { { "TABLENAME", tempTableName } }), new DefaultRSHandlers.ColumnCountMetaResultHandler(), null, null);
						// A different column count, or any column whose position differs, counts
						// as a structural change. A missing COL_COUNT fails on unboxing and lands
						// in the catch, which also counts as a change.
						int orgTableColCount = orgTableColumnMetaMap.get("COL_COUNT");
						int newTableColCount = newTableColumnMetaMap.get("COL_COUNT");
						if (orgTableColCount == newTableColCount)
						{
							Set<String> columnNameKeys = orgTableColumnMetaMap.keySet();
							for (String columnName : columnNameKeys)
							{
								if (!columnName.equalsIgnoreCase("COL_COUNT"))
								{
									int oldColPosition = orgTableColumnMetaMap.get(columnName);
									// A column absent from the new table maps to -1, so it can
									// never match its old position.
									int newColPosition = newTableColumnMetaMap.get(columnName) == null ? -1 : newTableColumnMetaMap.get(columnName);
									if (oldColPosition != newColPosition)
									{
										isDisabledColumnsDeleted = true;
										break;

									}
								}
							}
						}
						else
						{
							isDisabledColumnsDeleted = true;
						}
						logger.log(Level.INFO, "base table structure modified status :: {0}", objID);
					}
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "Exception caught while fetching table's column count for coldb ddl/dml {0}", objID);
					isDisabledColumnsDeleted = true;
				}
				logger.log(Level.INFO, "isDisabledColumnsDeleted {0}", isDisabledColumnsDeleted);
				ZDBImportUtil.renameTableAndDropTable(tempTableName, origTableName, objID, request);
				logger.log(Level.SEVERE, "Updating meta data for the object id {0} finished", objID);
				// The DDL-modified flag is true only when no new columns were found and the layout
				// was unchanged.
				if (!isAnyNewColsFound && !isDisabledColumnsDeleted)
				{
					ZDBCacheAPI.setDDLModified(objID, request, true);
				}
				else
				{
					ZDBCacheAPI.setDDLModified(objID, request, false);
				}

				// The table's existing row count is subtracted only when new columns were found
				// but the import cannot commit.
				if (isAnyNewColsFound && !canCommit)
				{
					_decreaseTableExistingRowCount(origTableDet, request);
				}
				ir.swapCompleted = true;
			}
		}
		else
		{
			logger.log(Level.SEVERE, "calling appenddata method for Object Id:{0} in TruncateAdd Else Module", objID);
			long affectedRows = appendData(tempTableName, origTableName, clientCols, true, columnNamesForSelect, uniqueCols);
			logger.log(Level.SEVERE, "End of the appenddata method for Object Id:{0}  in TruncateAdd Else Module, rowsCount : {1}", new Object[] { objID, affectedRows });
		}
	}
    
	public static String loadDataInIntermediateTempTable_pgsql(Long objID, String tempTableName,  String origTableName, String columnNamesForSelect,ArrayList<String> clientCols,String tempIntermediateTable, DataObject origTableDet, Object uniqueCols[]) throws Exception
	{
		// Column 3 of the TableDetails row is set to the intermediate name, so the CREATE
		// statement builds a table with the original's definition under that name.
		DataObject tempTableDet = (DataObject)origTableDet.clone();
		Row tblRow =  tempTableDet.getFirstRow("TableDetails");
		tblRow.set(3, tempIntermediateTable);
		java.lang.String sql = DDLSQLGenarator.getCreateStatement(tempTableDet, null, "InnoDB");
		// The DDL runs in a new transaction, suspending any existing one.
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
		// Plain copy with no truncate: the intermediate table was just created and starts empty.
		appendData(tempTableName, tempIntermediateTable,clientCols , false, columnNamesForSelect, uniqueCols);
		return tempIntermediateTable;
	}
    
    private static void _decreaseTableExistingRowCount(DataObject origTable,ZDBRequest req) throws Exception{
        // The ZRTableResource values are positional: 0 is the db id, 1 the table id and 2 the row
        // count. A count of 500 is passed as -500, taking the stored count to zero.
        Row tableResTable = origTable.getFirstRow("ZRTableResource");
        List rowList = tableResTable.getValues();
        Long tableRowCount = (Long) rowList.get(2);
        Long dbId = (Long) rowList.get(0);
        Long tableId = (Long) rowList.get(1);
        ZRResource.updateTableRowCount(Long.valueOf(-1L*tableRowCount), dbId, tableId, req);
    }

	public static int deleteMissingExtraRows(String origTableName, String tempTableName, String pkColName, String onClause, Adapter extraRowDelAdapter, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception
	{
		String tempTableExtraRowDelQry = SQLQueryAPI.getSQLString("ZDBTempTableExtraRowDelQry", new Object[][]{{"PKCOLNAME", pkColName},
			{"TEMPTABLENAME", tempTableName}, {"EXISTTABLENAME", origTableName},{"ONCLAUSE", onClause}}, true);
        logger.log(Level.INFO,"Deleting missing or extra rows in import .. tempTableExtraRowDelQry :: "+tempTableExtraRowDelQry);
		Object[] affectedCount = SQLQueryAPI.executeUpdateInNewTxn(tempTableExtraRowDelQry, extraRowDelAdapter, ttTxnSqlLogBin);
        // Element 0 of the returned array is the affected-row count.
        return (Integer) affectedCount[0];
	}
	
	public static int deleteMissingRowsForDelUpdAdd(String origTableName, String tempTableName, String pkColName, Adapter extraRowDelAdapter) throws Exception
	{
		// The ON clause joins aliases T1 and T2 on the PK column only.
		String onClause = getSQLSETstring("T1", "T2", new String[]{pkColName});
        String missingRowDelQry = SQLQueryAPI.getSQLString("ZDBDeleteMissingRecordsQry", new Object[][]{{"TEMPTABLENAME", tempTableName},
			{"EXISTTABLENAME", origTableName},{"ONCLAUSE", onClause}, {"PKCOLNAME", pkColName}});
        logger.log(Level.INFO,"Deleting missing rows in import .. missingRowDelQry :: "+missingRowDelQry);
        int affectedCount = SQLQueryAPI.executeUpdate(missingRowDelQry, extraRowDelAdapter);
		return affectedCount;
	}
	
    public static int updateTempTableInUpdateAdd(String origTableName, String tempTableName, String onClause, String setStr, ZDBRequest request,Adapter adapter, NewTxnAndSqlLogBinDets ttTxnSqlLogBin) throws Exception
	{
		String tempTableUpdateQuery = SQLQueryAPI.getSQLString("ZDBTempTableUpdateQuery", new Object[][]{{"TEMPTABLENAME",tempTableName},{"EXISTTABLENAME",origTableName},{"ONCLAUSE",onClause},{"SETSTR",setStr}}, true);
        Object[] updateRowCntAndWarns = SQLQueryAPI.executeUpdateInNewTxn(tempTableUpdateQuery, adapter, ttTxnSqlLogBin);
		logger.log(Level.SEVERE,"Execution of temp table update query finished {0} ", tempTableUpdateQuery);
		return (Integer) updateRowCntAndWarns[0];
	}
	
	public static void updateOriginalTableInUpdateAdd(String origTableName, String fileName, String reqOption, String colsTobeUpdated, Adapter adapter) throws Exception
	{
		String existUpdateQuery = SQLQueryAPI.getSQLString("ZDBOrignalTableUpdateQuery", new Object[][]{{"TABLENAME",origTableName},{"REQOPTION",reqOption},
				{"FILENAME",fileName},{"COLLIST",colsTobeUpdated}}, true);
        SQLQueryAPI.executeUpdate(existUpdateQuery, adapter);
	}

	public static void updateExistTableInOldImplmn(String origTableName, String tempTableName, String updateStr, String zdbColList,
                                                    ZDBRequest request, ImportState is, Adapter adapter, String columnNamesForSelect, ArrayList<String> clientCols,
                                                    NewTxnAndSqlLogBinDets ttTxnSqlLogBin, boolean eliminateDuplicates, Object[] uniqueCols) throws Exception {

		String existUpdateQuery = "";
		// PG with a user PK uses the _uk query and afterwards replaces the original table with the
		// temp table. All other cases update the existing table in place with updateStr.
		boolean pgWithUserPK = (uniqueCols[0] != null && ZDBGeneralUtil.isPGBuild());
		if (pgWithUserPK) {
			existUpdateQuery = SQLQueryAPI.getSQLString("ZDBExistTableUpdateQuery_uk", new Object[][] { { "EXISTTABLENAME", origTableName }, { "COLUMNLIST", zdbColList }, { "TEMPTABLENAME", tempTableName } }, true);
		} else {
			existUpdateQuery = SQLQueryAPI.getSQLString("ZDBExistTableUpdateQuery", new Object[][] { { "EXISTTABLENAME", origTableName }, { "COLUMNLIST", zdbColList }, { "TEMPTABLENAME", tempTableName }, { "UPDATESTR", updateStr } }, true);
		}

		try {
			// Ownership is checked before any table is modified.
			is.throwExceptionIfItIsNotMyImport();
			// On PG builds duplicates are always removed from the temp table, whatever
			// eliminateDuplicates says. The user PK column is passed when one exists.
			if (eliminateDuplicates || ZDBGeneralUtil.isPGBuild()) {
				ZDBImportUtil.createPkEliminateDups(tempTableName, adapter, columnNamesForSelect, clientCols, null, ttTxnSqlLogBin, uniqueCols[0] != null ? (String) uniqueCols[0] : null);
			}
			SQLQueryAPI.executeUpdate(existUpdateQuery, adapter);

			if (pgWithUserPK) {
				QueryUpdaterUtil.renameTableAndDropTable(tempTableName, origTableName, adapter, ttTxnSqlLogBin);
			}
		} catch (SQLException se) {
            // Same duplicate and NOT NULL mapping as in appendData, but the query reported is the
            // update query.
            if(se.getErrorCode() ==1062 || "23505".equals(se.getSQLState())) {
               int errType = errorInWhatKindOfCol(se, uniqueCols);
               switch (errType) {
			   case 1:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_USER_PK_COLUMN, new Object[] { "" }, se, existUpdateQuery);
               case 2:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, existUpdateQuery);
               default:
            	   throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] { "" }, se, existUpdateQuery);
            }
            } else if("23502".equals(se.getSQLState())){
            	throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object [] {""}, se);
            }else{
                throw se;
            }
        }
		logger.log(Level.SEVERE,"Execution of exist table update query finished {0}",existUpdateQuery);
	}
}
