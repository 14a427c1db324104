package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes
{
	/**
	 * Defaults handleRelConfUpdate to true.
	 */
	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, ZDBRequest req) throws Exception
    {
    	modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, true, req);
    }
    private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req) throws Exception
    {
    	modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, handleRelConfUpdate, req, null);
    }
	
	/**
	 * Returns the name of the last auto number column met while iterating, or null if none; every
	 * entry must hold a non-null Long at index 17.
	 */
	public static String getAutoNumberColumnNameIfExists(ViewConfig vc)
	{
		String autoNumberColumn = null;
		
		Map<Long,Object[]> vColsMap = vc.viewColsMap;
		
		Iterator<Map.Entry<Long,Object[]>> it = vColsMap.entrySet().iterator();
		
		while( it.hasNext() ) 
		{
		     Map.Entry<Long, Object[]> ent = it.next();
		     Object [] obArr = (Object[])ent.getValue();
		     
		     // index 17 holds the column type (18 = auto number), index 1 the column name
		     if(((Long)obArr[17]).longValue()==18L)
		     {
                    autoNumberColumn=obArr[1].toString();
		     }
		}
		return autoNumberColumn;
	}
	
	/**
	 * With oldTypeAutonum false the unique constraint drop is skipped, while the sequence rebuild
	 * can still run with origTableName null.
	 */
	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req, ArrayList pgsqlAlterQryList) throws Exception
	{
		modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, handleRelConfUpdate, req, pgsqlAlterQryList, null, false, null);
	}

	/**
     * Moves the given columns to trash and applies the collected
     * alter statements to the table.
     */
	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req, ArrayList pgsqlAlterQryList,String origTableName,boolean oldTypeAutonum,String columnName ) throws Exception
	{
    	ArrayList<Long> DynamicFormulaList = new ArrayList<Long>();
    	String autoNumberColumn= null;
    	
    	// The config is read before any column is trashed, so the auto number name and formula
    	// configs reflect the table as it was.
    	ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
       autoNumberColumn=getAutoNumberColumnNameIfExists(vc);

    	// Trashed columns that carry a custom formula are collected first, because
    	// moveColumnsToTrash receives this list.
    	if(trashedColIds.size() > 0)
    	{
    		for(int i =0; i < trashedColIds.size(); i++)
    		{
    			long colId = trashedColIds.get(i).longValue();
    			CustomFormulaConfig cfc = vc.getCustomFormulaConfig(colId);
    			if(cfc != null)
    			{
    				DynamicFormulaList.add(colId);
    			}
    		}
    	}

    	if(trashedColIds.size() > 0)
    	{
			ZDBMetaDataAPI.moveColumnsToTrash(trashedColIds, colRowMap,alterQuerySpecs,DynamicFormulaList,objId,autoNumberColumn,tableName,req);

			// View column indexes are shifted only after the columns are moved to trash.
			ZDBMetaDataUtil.shiftViewColumnIndex(trashedColIds);

    		if(handleRelConfUpdate)
    		{
    			Long[] arrColIds = (Long[]) trashedColIds.toArray(new Long[trashedColIds.size()]);
    			ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(arrColIds, dbId);
    		}
    	}
        // PG: rebuild the auto number sequence of a temp table
        if(ZDBGeneralUtil.isPGBuild() && autoNumberColumn!=null&&tableName.startsWith("temp")&&!oldTypeAutonum){
            // The millisecond suffix gives each call a new sequence name, and lowercasing matches
            // how PostgreSQL folds unquoted names; table "tempT1" with column "Id" gives
            // "tempt1_id_seq_" plus the current millis.
            String tableSeqName =tableName+"_"+autoNumberColumn+"_seq_"+System.currentTimeMillis();
            tableSeqName=tableSeqName.toLowerCase();
            ZDBMetaDataAPI.dropDefaultCreateAndUpdatePostgresSequence(tableName,autoNumberColumn,objId,tableSeqName,origTableName);
        }
        
        // PG: drop the unique constraint of the old type auto number column
        if(oldTypeAutonum&&ZDBGeneralUtil.isPGBuild()){
            // The name is built as table_column_key, escaped for the E'' literal and compared
            // lowercased; table "temp1" and column "No" look up "temp1_no_key".
            String selConstQry = "select conname from pg_constraint where contype = 'u' and conname=LOWER(E'"+escapePGStringLiteral(tableName+"_"+columnName+"_key")+"')";
            Object constKey = SQLQueryAPI.getFirstValue(selConstQry, null);
            if(constKey!=null){
              // The constraint name is quoted as an identifier, so any double quote in it is
              // doubled.
              String dropConstQry = "alter table "+tableName+" drop constraint \""+constKey.toString().replace("\"", "\"\"")+"\"";
              SQLQueryAPI.executeUpdate(dropConstQry, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            }
        }

        // Each entry is dispatched by its prefix: SELECT runs in its own new transaction,
        // ALTER/ADD/DROP gets "ALTER TABLE <table>" in front, and anything else becomes the suffix
        // of a "CREATE SEQUENCE <table>_" statement.
        if(pgsqlAlterQryList!=null && ZDBGeneralUtil.isPGBuild() && pgsqlAlterQryList.size()>0){
            for (int alterTblHitCnt = 0; alterTblHitCnt < pgsqlAlterQryList.size(); alterTblHitCnt++) {
                  if(pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("SELECT")){
                     // The placeholder "tempTableName" is swapped for the real table name before
                     // running.
                     final String query = pgsqlAlterQryList.get(alterTblHitCnt).toString().replace("tempTableName", tableName);
                     ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                        	SQLQueryAPI.execute(query, new RptSQLAdapter(null));
                        	return true;
                        }
                     }, null);
                  }else{
                	  String alterQuery = "";

                	  if(pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("ALTER") || pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("ADD") || pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("DROP")){
                       alterQuery = "ALTER TABLE "+ tableName;
                       alterQuery=alterQuery+ " " +pgsqlAlterQryList.get(alterTblHitCnt);
                       alterQuery = alterQuery.replace("tempTableName", tableName);
                	  }else{
                		  alterQuery = "CREATE SEQUENCE "+ tableName+"_"+pgsqlAlterQryList.get(alterTblHitCnt);
                	  }
                	  DDLApi.executDDLUpdateWithChangeSQLMode(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                  }
            }
        }

    	// Key specs are only applied when there is at least one alter spec; specs ["DROP a","DROP
    	// b"] on table t give "ALTER TABLE t DROP a, DROP b".
    	if(alterQuerySpecs.size() > 0)
    	{
			String alterQuery = "ALTER TABLE "+ tableName;
			String alterQueryKeyDel= alterQuery;
			for(int i =0; i < alterQuerySpecs.size(); i++)
			{
				if(i != 0)
				{
					alterQuery += ",";
				}
				alterQuery += " " + alterQuerySpecs.get(i);
			}

			for(int i =0; i < alterQueryKeySpecs.size(); i++)
			{
				if(i != 0)
				{
					alterQueryKeyDel += ",";
				}
				alterQueryKeyDel += " " + alterQueryKeySpecs.get(i);
			}
                        
                        try
                        {
                            boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, req);
				// For a remote database no DDL is run here at all.
				if(alterQueryKeySpecs.size()>0 && !isRemoteDB)
				{// key specs are applied with their own statement first
					DDLApi.executDDLUpdateWithChangeSQLMode(alterQueryKeyDel, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				if(!isRemoteDB)
				{
					DDLApi.executDDLUpdateWithChangeSQLMode(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
                        }
                        catch(SQLException se)
                        {
                            // Two driver error codes map to auto number errors; any other
                            // SQLException becomes a generic design error naming the support mail
                            // and product.
                            if(se.getErrorCode()==1075)
                            {
                                throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, se, alterQuery);
                            }
                            if(se.getErrorCode()==1067)
                            {
                                throw new ZDBException(ZDBMetaDataErrorCodes.DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN, null, se, alterQuery);
                            }
                            ZDBDomainMap dm = req.getDomainMap();
                            throw new ZDBException(ZDBCommonErrorCodes.TABLEDESIGN_UNHANDLED_ERROR, new Object[]{dm.getSupportMailId(req),dm.getProductName(req)}, se, alterQuery);
                        }
    	}
        	// Indexes are dropped after the DDL and also for remote databases.
        	if(trashedColIds.size()>0)
        	{
        		ZDBMetaDataUtil.dropIndexOnColumnDelete(tableName, trashedColIds);
        	}
    }

    /**
     * Backslashes and single quotes are doubled for use inside an E'' literal, so O'Re\x becomes
     * O''Re\\x.
     */
    private static String escapePGStringLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private static void deleteVirtualCols(final Set<Long> virtualColIds) throws Exception
    {
        // An empty set makes no status update call.
        if(!virtualColIds.isEmpty())
        {
            ZDBAggregateFormula.statusUpdateAggregateFormulaByID(virtualColIds.toArray(), 0, 1, System.currentTimeMillis());
        }
}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode, false);
	}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup ) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode,false,false);
    }

    public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews ) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true);
    }
    
    public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews , boolean isReferredColCheckNeeded)throws Exception
	{
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true, null);
	}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap,
			boolean apiMode, boolean logicalLookup, boolean delDependViews , boolean isReferredColCheckNeeded,
			ArrayList<Object[]> formulaAndQtList) throws Exception {
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true, null, null, null);
	}

}
