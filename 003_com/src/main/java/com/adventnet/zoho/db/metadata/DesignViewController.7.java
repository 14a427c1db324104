package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.SQLTableController;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.adventnet.zoho.za.drilldown.ZDBDrillDownController;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Element;

public class DesignViewController extends TxnViewController implements JavaScriptConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZDBMetaDataErrorCodes
{
	private static Logger logger = Logger.getLogger(DesignViewController.class.getName());
	
	 public static void loadDataOptFromOneTableToAnother(final HashMap<Long,Long> colIdSubType, final HashMap<Long, Long> colIdOldsubTypeId,  final ZDBRequest request,final boolean designModifiedWithDDL, final boolean updateDBConfig, final Long tblObjId, final Long curTime, final Long dbId, final Long tableId, final ArrayList modifiedColList, final ArrayList<Long> modifiedObjIds, final DataObject tableDet, final boolean isInteg, final boolean needQueryTableUpdate, final ArrayList<Long> colIds, final Object[] viewDet, final int fkConstraint, final String tempTable, final String tableName,final HashMap modColsMap, final HashMap oldNewColsMap, final ArrayList<Element> drillLst, final List deleteDrillPthColIdLst, boolean codeFlowInOptimizedWay, String tempFileName , HashMap colRowMap, int newColumnCount, HashMap<Long,Long> colIdVsOldsubTypeId) throws Exception 
	 {
		 // Does nothing unless the caller asked for the optimized flow, no temp file is involved,
		 // and the setting is exactly "true" (the default).
		 if(codeFlowInOptimizedWay && tempFileName==null && ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true")) {
			 try 
			 {
	       		 String columnNamesInOrigTableString = null;
	       		 String selectColumnInOrigTableString = null;
	       		 String qryname =null;
	       		 
	       		 // Non-Postgres star flow copies every old column, then one null per added column.
	       		 // With newColumnCount 2 the list is "*,null,null".
	       		 if(ZDBGlobalSettings.get("insert.query.star.flow", "false").equals("true") && !ZDBGeneralUtil.isPGBuild()) 
	       		 {
	       			 StringBuilder columnNamesInOrigTable = new StringBuilder();
	       			 qryname = "ZDBLoadDataFromOneTableToAnother3";
	       			 columnNamesInOrigTable.append("*"); 
	       			 for(int i=0;i<newColumnCount;i++) {
	       				 columnNamesInOrigTable.append(",null");
	       			 }
	       			 columnNamesInOrigTableString = columnNamesInOrigTable.toString();
	       		 }
	       		 
	       		 else 
	       		 {
	       			 StringBuilder columnNamesInOrigTable = new StringBuilder();
	       			 StringBuilder selectColumnInOrigTable = new StringBuilder();
	       			 qryname = "ZDBLoadDataFromOneTableToAnother4";
	       			 Set keySet = colRowMap.keySet();
		        		Iterator it = keySet.iterator();
		        		while(it.hasNext()) 
		        		{
		        			Long columnId = (Long) it.next();
		        			ViewConfig parentvc = ZDBCacheAPI.getConfig(tblObjId, request);
		        			if(parentvc.getCustomFormulaConfig(columnId)!=null) 
		        			{
		        				//custom formula columns need to computed again.
		        				continue;
		        			}
		        			Row row = (Row) colRowMap.get(columnId);				    
						    Long newSubtype = colIdSubType.get(columnId);
						    Long oldSubtype = colIdVsOldsubTypeId.get(columnId);
						    
						    // The name column list and the select list get one entry per column in
						    // the same order, so source and target positions line up.
						    columnNamesInOrigTable.append((String)row.get(3)+",");
						    
						    if(oldSubtype!=null && ZDBGeneralUtil.isPGBuild()) 
						    {	    	
						    	
						    	// NUMBER and POSITIVE_NUMBER are cast to integer whatever the old
						    	// subtype. The BOOLEAN check applies only to the decimal, percent
						    	// and currency group, so those three fall through to the double
						    	// precision cast for any other old subtype.
						    	if(newSubtype.equals(ZDBUserDefinedTypeAPI.NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || (newSubtype.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.PERCENT) || newSubtype.equals(ZDBUserDefinedTypeAPI.CURRENCY)) && oldSubtype.equals(ZDBUserDefinedTypeAPI.BOOLEAN)) 
						    	{		
						    		selectColumnInOrigTable.append("cast("+(String)row.get(3)+" as integer),");
						    	} 
						    	else if(newSubtype.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.PERCENT) || newSubtype.equals(ZDBUserDefinedTypeAPI.CURRENCY))
						    	{
						    		selectColumnInOrigTable.append("cast("+(String)row.get(3)+" as double precision),");
						    	}
						    	else if(oldSubtype != null && newSubtype != null && oldSubtype.equals(ZDBUserDefinedTypeAPI.DATE) && newSubtype.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) 
						   		 {
						   			// Postgres turns the stored millisecond count into a timestamp
						   			// by adding it as microseconds to the epoch: 1500 becomes
						   			// 1,500,000 µs, which is 1.5 s after 1970-01-01.
						   			selectColumnInOrigTable.append("(TO_TIMESTAMP(0) + INTERVAL "+" '1' "+ " second / 1000000 * " +" ("+ ((String)row.get(3)) + " * 1000.0)),");
						   		 }
						    	else 
						    	{
						    		selectColumnInOrigTable.append((String)row.get(3)+",");
						    	}
						    }
						    else if(oldSubtype != null && newSubtype != null && oldSubtype.equals(ZDBUserDefinedTypeAPI.DATE) && newSubtype.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) 
						    {
						    	selectColumnInOrigTable.append(ZDBGeneralUtil.getFromUnixTimeSQL((String)row.get(3))+",");
						    }
						    else 
						    {
						    	selectColumnInOrigTable.append((String)row.get(3)+",");
						    }    		    
		        		}
		        		
		        		// This strips the trailing comma. If every column was skipped or colRowMap
		        		// is empty, substring(0, -1) throws, and the catch below reports that as
		        		// OPT_DATATYPE_NOT_COMPATIBLE.
		        		columnNamesInOrigTableString = ("("+columnNamesInOrigTable.toString().substring(0, columnNamesInOrigTable.toString().length() - 1)+")");
		        		selectColumnInOrigTableString = (selectColumnInOrigTable.toString().substring(0, selectColumnInOrigTable.toString().length() - 1));
	        		}
					 
	        		ZDBMetaDataAPI.loadDataFromOneTableToAnother(tableName, tempTable,tblObjId, columnNamesInOrigTableString, qryname,selectColumnInOrigTableString, true);	
	        		
	       	 	 }
	       	 	 
	    	    catch(Exception ex) 
	    	 	 {	
	    	    	// Any failure while copying, including SQL errors, reaches the caller as a
	    	    	// datatype incompatibility.
	    	    	logger.log(Level.INFO, "Stack Trace Datatype change : ", ex);
	    	    	throw new ZDBException(ZDBMetaDataErrorCodes.OPT_DATATYPE_NOT_COMPATIBLE, new Object[]{},null);
	    	 	 }
		 }
	 }
	
	public static void updateInfoInTransaction(final HashMap<Long,Long> colIdSubType, final HashMap<Long, Long> colIdOldsubTypeId,  final ZDBRequest request,final boolean designModifiedWithDDL, final boolean updateDBConfig, final Long tblObjId, final Long curTime, final Long dbId, final Long tableId, final ArrayList modifiedColList, final ArrayList<Long> modifiedObjIds, final DataObject tableDet, final boolean isInteg, final boolean needQueryTableUpdate, final ArrayList<Long> colIds, final Object[] viewDet, final int fkConstraint, final String tempTable, final String tableName,final HashMap modColsMap, final HashMap oldNewColsMap, final ArrayList<Element> drillLst, final List deleteDrillPthColIdLst, boolean codeFlowInOptimizedWay, String tempFileName) throws Exception {
		 // All the steps below run in one transaction, so any exception thrown here rolls back the
		 // table rename and the metadata updates together.
		 ZDBPackageAccessUtil.InvokeInsideTransaction iit= new ZDBPackageAccessUtil.InvokeInsideTransaction() 
			{
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
			ZDBDrillDownController.updateDrillCols(tblObjId,request,drillLst,deleteDrillPthColIdLst);
			if(modColsMap.size() > 0){

				updateDerivedDispFormula(modColsMap, tableId, tblObjId, request);
				updateQueryViewColNames(modColsMap, oldNewColsMap, request);

				// A failure to rename columns in filter criteria is ignored and does not roll back
				// the transaction.
				try{
					ZDBFilterCriteriaUtil.updateFilterCriteriaColNamesOnColumnRename(tblObjId, modColsMap, oldNewColsMap, request);
				}catch(Exception e){

				}

			}
			String getSQLModeStr = SQLQueryAPI.getSQLString("ZDBGetSQLMode", new Object [][]{{}}); 

			String sql_mode = "";
			// On non-Postgres builds the current SQL mode is read from the second field, cleared
			// for the metadata update, and restored in finally even if the update fails. An empty
			// mode is neither cleared nor restored.
			if(!ZDBGeneralUtil.isPGBuild()){

				Object[] temp = SQLQueryAPI.getFirstResultAsArray( getSQLModeStr, null);

				if(temp!= null) {
					sql_mode = temp[1] != null ? (String) temp[1] : "";
				}
				if(!sql_mode.equals("")) {
					String reSetSQLMode = "";
					String setSQLModeStr = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object [][]{{"SQLMODE",reSetSQLMode}});
					SQLQueryAPI.executeUpdate(setSQLModeStr,null);
				}
				try { 
					DataAccess.update(tableDet);
				} finally {
					if(!sql_mode.equals("") && !ZDBGeneralUtil.isPGBuild()) {
						String setSQLModeStr = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object[][]{{"SQLMODE",sql_mode}});
						SQLQueryAPI.executeUpdate(setSQLModeStr,null);
					}
				}
			} else {
				DataAccess.update(tableDet);
			}

			if(request.getAttribute("ISDATEASDATEMIG")!=null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")){
				// If the global setting is "true" or the user's ZUID appears as "#zuid#" in the
				// user list, value is false and the migration is refused. Otherwise DBLocking
				// decides.
				boolean value = !Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.enable", "false")) && !ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.users.enable","").contains("#"+ZDBSecurityAPI.getZUID()+"#") ? DBLocking.isDateMigIsAllowed(tblObjId) : false;
				Long dataModTime = ZACustomSortCacheAPI.getDataModTime(tblObjId);
				String startValue = RedisAPI.get(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME"+tblObjId);


				// The migration also aborts when data changed after the recorded start time. The
				// table id is added to the per-database Redis set and the thrown exception rolls
				// back the transaction.
				if( !value || Long.valueOf(startValue) < dataModTime){
					RedisAPI.sadd(RedisConstants.GENERAL, "ANOTHERPROCESSRUNNINGDURINGMIGRATION"+ String.valueOf(dbId), String.valueOf(tblObjId));
					logger.log(Level.INFO,"Another Operation running in this table.So migration do not run in this table.So Txn rollback occurs.Run After some time.");
					throw new ZDBException(ZDBMetaDataErrorCodes.SAME_TABLE_ANOTHER_PROCESS_RUN_TRY_AFTER_SOME_TIME,null,null);
				}

			}

			// The temp table replaces the original inside the transaction, so a later failure
			// undoes the swap.
			if(tempTable!=null) {
				QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName, null);
			}
			
			if(!colIdSubType.isEmpty()) {
				Iterator it = colIdSubType.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry mapPair = (Map.Entry)it.next();	
					ZDBSheetFormat.setDefaultFormatSettings((Long)mapPair.getKey(),(Long)mapPair.getValue(),request);				
				}
			}
		
			// Conditional formats are updated only for columns that already have an entry in
			// colFmtMap.
			if(!colIdOldsubTypeId.isEmpty())
			{
				ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,request);	
				Iterator it = colIdOldsubTypeId.entrySet().iterator();
				while (it.hasNext()) 
				{
					Map.Entry mapPair = (Map.Entry)it.next();
					Long colId = (Long)mapPair.getKey();
					if(vc.colFmtMap != null  && vc.colFmtMap.get(colId) != null) {
						ZDBFormatAPI.updateCondFmtOnDatatypeChange((Long)colIdOldsubTypeId.get(colId), (Long)colIdSubType.get(colId),colId,tblObjId,request);	
					}
				}	
				
			}
			// DDL changes mark the whole design modified. Otherwise only non-DDL design state is
			// marked, plus the database DDL flag.
			if(designModifiedWithDDL) 
			{
				ColDBAdminUtil.setAttributeIfVWUser(dbId, request); 
				ZDBCacheAPI.setDesignModified(tblObjId, request, curTime);
			}
			else
			{
				ZDBCacheAPI.setDesignModifiedExceptDDL(tblObjId, request, curTime);
				ZDBCacheAPI.setDBDDLModified(dbId, request);
			}
			
			if(!modifiedColList.isEmpty())
			{
				ZDBCacheAPI.updateChildViewConfig(modifiedColList, tblObjId, request, curTime);
			}
			if(!modifiedObjIds.isEmpty()) 
			{
				ZDBCacheAPI.setDesignModifiedExceptDDL(modifiedObjIds.toArray(new Long[modifiedObjIds.size()]),request,curTime);
			}
			if(updateDBConfig)
			{
				ZDBCacheAPI.setDBConfigModified(dbId,request);
			}
			else
			{
				ZDBCacheAPI.updateDBConfigIfRelInvolvedByTableId(new Long[]{tableId}, dbId);
			}
			
			// Collects every column id (row field 1) of the table so join status can be stamped
			// with the current time.
			int noOfCols = tableDet.size("ColumnDetails");
			Long[] cols = new Long[noOfCols];
			int counter = 0;
			Iterator<Row> ite = tableDet.getRows("ColumnDetails");
			while(ite.hasNext())
			{
				cols[counter++] = (Long)ite.next().get(1);
			}
			String sql = SQLQueryAPI.getSQLString("ZDBUpdateJoin_StatusByColName", new Object [][]{{"COLUMN_IDS",cols},{"LASTMODIFIEDTIME",Long.valueOf(System.currentTimeMillis())}},true);
			SQLQueryAPI.executeUpdate(sql,null);
			if(isInteg == true)
			{
				sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColId", new Object [][]{{"COLUMN_IDS",cols},{"LASTMODIFIEDTIME",Long.valueOf(System.currentTimeMillis())}},true);
				SQLQueryAPI.executeUpdate(sql,null);
			}
		
			if(needQueryTableUpdate)//edited lookup constraint , update table alone
			{
				// A failed query table refresh is only logged and does not abort the transaction.
				try 
				{
					SQLTableController.updateQueryTableConvQuery(request,dbId,colIds,(Long)viewDet[5],false);
					logger.log(Level.INFO, "Query table refresh on editing Lookup constraint. Modified Col IDS :: "+colIds.toString()+"FkConstrint :: "+fkConstraint);
				}
				catch (Exception e) 
				{
					logger.log(Level.INFO, "Query table refresh on editing Lookup constraint. Modified Col IDS :: "+colIds.toString()+"FkConstrint :: "+fkConstraint);
				}
				request.removeAttribute("VWAdapter");
				request.removeAttribute("reUseVWAdapter");
			}
			
			
			return true;
		}
	
	 };
	 try
	 {
		 ZDBPackageAccessUtil.invokeInTransaction(iit, null);
	 }catch(Exception ex)
	 {
		 // On rollback the temp table is dropped in a separate transaction that suspends any
		 // current one. It is dropped at once for an explicit "changeDataType" request, otherwise
		 // in the end listener. Drop errors are logged, and the original exception is always
		 // rethrown.
		 try
		 {
			 if(tempTable!=null) {
				String dataTypeParam = request.getParam("dataTypechange");
				if(dataTypeParam != null && dataTypeParam.equals("changeDataType")){
					DDLApi.dropTable(tempTable,true,new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				else{
					DDLApi.dropTableInEndListener(tempTable,true,new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
			}
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Stack Trace : ",e);
		 }
		
		 throw ex;
	 }
	 }
	
	/**
	 * Same rules as isLookupAllowed, plus decimal, currency, percent or auto-number children
	 * referencing NUMBER or POSITIVE_NUMBER parents.
	 */
	public static boolean isNewLookupAllowed(int child, int parent)
	{
		if(child == parent)
		{
			return true;
		}
		if((child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) && (parent == ZDBUserDefinedTypeAPI.NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()))
		{
			return true;
		}
		else if(child == ZDBUserDefinedTypeAPI.NUMBER.longValue() && parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())
		{
			return true;
		}
		else if((parent == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || parent == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The child can reference the parent when the types are equal, when a NUMBER child references
	 * a POSITIVE_NUMBER parent, or when a decimal, currency, percent or auto-number child
	 * references a decimal, currency or percent parent. The check is not symmetric.
	 */
	public static boolean isLookupAllowed(long child, long parent) 
	{
		if(child == parent) 
		{
			return true;
		}
		if(child == ZDBUserDefinedTypeAPI.NUMBER.longValue() && parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()) 
		{
			return true;
		}
		else if((parent == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || parent == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()))	
		{
			return true;
		}
		return false;
	}


}
