package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Design-view operations that make a column the table's user primary key or remove it; the key is
 * kept as a unique, non-null column rather than a declared primary key.
 */
public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes{
    
    private static Logger logger = Logger.getLogger(DesignViewController.class.getName());
    
    /**
     * Turns the user primary key column colId back into an ordinary nullable column. Metadata is
     * changed in memory first and stored only after every ALTER has succeeded, so a failed ALTER
     * leaves the stored design unchanged.
     */
    public static void removePKColumn(Long colId, Long tableObjId , ZDBRequest req ) throws Exception{
        ZDBCacheAPI.getConfig( tableObjId , req );
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject( tableObjId, req ); 
        Row tblRow = tableDet.getFirstRow("TableDetails");
        String tableName = (String)tblRow.get(3);
        
        Row colDetRow = tableDet.getRow( "ColumnDetails", new Criteria( new Column("ColumnDetails", "COLUMN_ID") , colId, 0 ) );
        String colName = (String)colDetRow.get("COLUMN_NAME");
        if(PersistenceInitializer.onSAS()){
            colDetRow.set("ISUNIQUE", false);
        }
        colDetRow.set("ISNULLABLE", true);
        tableDet.updateRow(colDetRow);
        String tempTable = null;
        String alterSQL = "";
        ArrayList<String> alterQueries = new ArrayList<String>();
        try {
        	// The optimized path builds a copy named "temp" plus the table name, for example
        	// "Sales" becomes "tempSales". It applies the ALTERs to the copy and passes it to
        	// alterTableUsingTempAndUpdateOriginal; relational tables always take the direct path.
        	if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way","true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(tableObjId, req)){
            	tempTable = "temp"+tableName;
            	String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][]{{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
            	DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tableObjId,
            			true, "PKCreation", MonitorSlowQueries.SQLTABLESAVE_MAXTIME, "QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				if(ZDBGeneralUtil.isPGBuild()){
	        		// On PostgreSQL the unique key is a constraint whose name has to be looked up.
	        		// If no name is found, no drop is queued.
	        		Object constKey = getPsqlConstraintName(colName, tempTable);
	        		if(constKey != null){
	        			// The looked-up name is double-quoted so PostgreSQL uses it exactly as
	        			// given instead of folding it to lower case.
	        			alterSQL = "alter table "+tempTable+" drop constraint \""+constKey+"\"";
	        			alterQueries.add(alterSQL);
	        		}
				}
				else{
					// MySQL names the index from "add unique (column)" after the column, so
					// dropping by the column name removes the key that addNewPKColumn created.
					alterSQL = "alter table "+tempTable+" drop index "+colName;
					alterQueries.add(alterSQL);
				}
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tempTable+" alter column "+colName+" DROP NOT NULL";
				}
				else{
					// MySQL's MODIFY restates the whole column definition, which is why the type
					// SQL is rebuilt from the metadata row.
					alterSQL = "alter table "+tempTable+" modify "+colDataTypeSQL+" NULL";
				}
				alterQueries.add(alterSQL);
				alterTableUsingTempAndUpdateOriginal(tempTable, tableName, alterQueries, tableObjId);
        	}
        	else {
        		if(ZDBGeneralUtil.isPGBuild()){
	        		Object constKey = getPsqlConstraintName(colName, tableName);
	        		if(constKey != null){
	        			alterSQL = "alter table "+tableName+" drop constraint \""+constKey+"\"";
	        		}
				}
				else{
					alterSQL = "alter table "+tableName+" drop index "+colName;
				}
				alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tableName+" alter column "+colName+" DROP NOT NULL";
				}
				else{
	            	alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NULL";
				}
        		alterQueries.add(alterSQL);
        		for(String alterQuery : alterQueries)
                {
               	 		DDLApi.executeDDLUpdate(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
        	}
        }catch(Exception e) {
      	  	// Only the optimized path creates a temp table; it is dropped before rethrowing so a
      	  	// retry can create it again.
      	  	if(tempTable != null)
      	  	{
          	  	DDLApi.dropTable(tempTable, true, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
      	  	}
      	  	logger.log(Level.SEVERE, "error while adding a new user pk column",e);
      	  	throw e;
        }
        
        DataAccess.update( tableDet );
        ZDBCacheAPI.setDesignModified( tableObjId , req , System.currentTimeMillis());
    }
    
	/**
	 * Makes colId the table's user primary key. A table allows only one, and multi-line and
	 * formula columns are refused. The column must also pass checkIfColumnCanBePK before any
	 * metadata or schema is changed.
	 */
	public static void addNewPKColumn(Long colId, Long tableObjId , ZDBRequest req ) throws Exception{
        ZDBCacheAPI.getConfig( tableObjId , req );
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject( tableObjId, req );
        Row tblRow = tableDet.getFirstRow("TableDetails");
        String tableName = (String)tblRow.get(3);
        Long tableId = (Long)tblRow.get("TABLE_ID");
        
        Object[] uniqueCols = getUniqueColsInTable(tableId,tableDet);
        if(uniqueCols[0] != null){
            throw new ZDBException(DESIGN_VIEW_PK_ALREADY_EXISTS,new Object[]{},null );
        }
        Row colDetRow = tableDet.getRow( "ColumnDetails", new Criteria( new Column("ColumnDetails", "COLUMN_ID") , colId, 0 ) );
        String colName = (String)colDetRow.get("COLUMN_NAME");
        Row zdbColRow = tableDet.getRow("ZDBColumn", new Criteria( new Column("ZDBColumn", "ID") , colId, 0 ) );
        Long subType = (Long)zdbColRow.get (4);
        if(subType.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)) {
			throw new ZDBException(USER_PK_CANNOT_CREATE_UPON_MULTILINE_COL,new Object[]{},null) ;
		}
        // A non-null value at index 7 of the column row is what this check treats as a formula
        // column.
        if(colDetRow.get(7) != null) {
			throw new ZDBException(USER_PK_CANNOT_CREATE_UPON_FORMULA_COL,new Object[]{},null) ;
		}
        if(!checkIfColumnCanBePK(colName, tableName, tableObjId)){
            throw new ZDBException(DESIGN_VIEW_NOT_A_SUITABLE_PK,new Object[]{},null );
        }
        if(PersistenceInitializer.onSAS()){
            colDetRow.set("ISUNIQUE", true);
        }
        colDetRow.set("ISNULLABLE", false);
        // A key column gets no default, so the default is cleared in metadata here and dropped in
        // the schema below.
        colDetRow.set("DEFAULT_VALUE", null);
		zdbColRow.set("ISNEEDEDFORSRL", false);
        tableDet.updateRow(colDetRow);
        tableDet.updateRow(zdbColRow);
        ArrayList<String> alterQueries = new ArrayList<String>();
        String alterSQL;
        String tempTable = null;
        try {
        	if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way","true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(tableObjId, req)){
            	tempTable = "temp"+tableName;
            	String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][]{{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
            	DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tableObjId,
            			true, "PKCreation", MonitorSlowQueries.SQLTABLESAVE_MAXTIME, "QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            	// The unique key is added before NOT NULL is set; both must succeed for the column
            	// to count as a key.
            	alterSQL = "alter table "+tempTable+" add unique ("+colName+")";
            	alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tempTable+" alter column "+colName+" SET NOT NULL";
		        	alterQueries.add(alterSQL);
        			alterSQL = "alter table "+tempTable+" alter column "+colName+" DROP DEFAULT";
        			alterQueries.add(alterSQL);
				}
				else{
	            	alterSQL = "alter table "+tempTable+" modify "+colDataTypeSQL+" NOT NULL";
	            	alterQueries.add(alterSQL);
				}
				alterTableUsingTempAndUpdateOriginal(tempTable, tableName, alterQueries, tableObjId);
        	}
        	else {
        		alterSQL = "alter table "+tableName+" add unique ("+colName+")";
        		alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tableName+" alter column "+colName+" SET NOT NULL";
				}
				else{
	            	alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NOT NULL";
				}
				alterQueries.add(alterSQL);
                for(String alterQuery : alterQueries)
                {
               	 		DDLApi.executeDDLUpdate(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
        	}
        }catch(Exception e) {
      	  	if(tempTable != null)
      	  	{
          	  	DDLApi.dropTable(tempTable, true, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
      	  	}
      	  	logger.log(Level.SEVERE, "error while adding a new user pk column",e);
      	  	throw e;
        }
        
        // Metadata is written only after the schema change succeeds. The design timestamp is then
        // bumped so cached views of this table reload.
        DataAccess.update( tableDet );
        ZDBCacheAPI.setDesignModified( tableObjId , req , System.currentTimeMillis());
    }
	
}
