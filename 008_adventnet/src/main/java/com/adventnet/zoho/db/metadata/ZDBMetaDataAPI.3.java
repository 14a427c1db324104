package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.ZDBDashboardUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.grid.ZDBGridConstants;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class ZDBMetaDataAPI implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes, ZDBPricingConstants, JavaScriptConstants, ZDBGridConstants
{
	
	public static void trashObjectsAndFolder(HashMap<Long,String> tablesMap, ArrayList<Long> objectsList, HashMap hm, ZDBRequest req, boolean isFolderDelete) throws Exception
	{	
		Set<Long> tableObjIdSet = new HashSet<Long>();
		tableObjIdSet.addAll(tablesMap.keySet());
		Set<Long> objIdSet = new HashSet<Long>();
		// Each table contributes itself and its active child dependents; the set drops duplicates
		// and does not keep order.
		if(tableObjIdSet.size()>0)
		{
			checkIfSystemTable(new ArrayList<Long>(tableObjIdSet), req);
			Iterator<Long> it = tableObjIdSet.iterator();
			while(it.hasNext())
			{
				Long tableId = it.next();
				long dbId=getDBIdForView(tableId, req);
				objIdSet.add(tableId);
				List<Object> resultList = ZDBTrashUtil.getObjIdsChildDependents(Arrays.asList(new Long[]{tableId}), dbId,"ACTIVE",false, req);
				objIdSet.addAll((Set<Long>)resultList.get(0));	
			}    		
		}
	 objIdSet.addAll(objectsList);
	
		// Permission is checked only for entries of objectsList, not for table dependents.
		for(Long obj:objectsList){
	       ZDBSecurityAPI.validateModifyPermission(obj,req," for deleting this folder and its views"); //security check
		}
		if(objectsList.size()>0)
		{
			moveObjectQueries(StringUtils.join(objectsList.toArray(), ","),req,isFolderDelete);
		}
		// The folder row is deleted only after its objects were moved.
		if(isFolderDelete){
			Long folderId = req.getRequiredLongParam( "FOLDERID" );
			SQLQueryAPI.executeUpdate("ZDBDeleteFolder",new Object[][]{
				{"FOLDERID",folderId},
			},null);
		}
		hm.put("OBJSTODEL",StringUtils.join(objIdSet.toArray(), ","));
	}
	public static void moveMultiTabAggFormToTrash_Cols(Long colId,Long parentViewId,ZDBRequest req, Long dbId) throws Exception
	{
		String sql                        = SQLQueryAPI.getSQLString("ZRRelFormulasByColIds",new Object[][]{{"COLIDS",colId}});
		ArrayList<Long> multiTableFomulaIds  = SQLQueryAPI.getAsList( sql , 1, null );
		List<Long> objIdsList = new ArrayList<Long>();
		objIdsList.add(parentViewId);
		// The database config is marked modified only when a formula status changed.
		if(!multiTableFomulaIds.isEmpty()){
				ZDBAggregateFormula.statusUpdateAggregateFormulaByID(multiTableFomulaIds.toArray(),0,1,System.currentTimeMillis());
				ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
		 }
	}
	public static void moveObjectQueries(String objIdStr,ZDBRequest req,boolean isFolderDelete) throws Exception{
		moveObjectQueries(objIdStr,req,isFolderDelete,false,Boolean.valueOf( false ));
	}
	public static void checkIfSystemTable(ArrayList<Long> tableIds,ZDBRequest req)throws Exception{
		checkIfSystemTable(tableIds,req,false ,"");
	}
	public static void checkIfSystemTable(ArrayList<Long> tableIds,ZDBRequest req,boolean skipSysTableCheck ,String parTabName)throws Exception{
		// The database is taken from the first table, so an empty list throws. Remote databases
		// skip the system-table check.
		Long dbId=getDBIdForView(tableIds.get(0), req);
		// With a parent table name, the dependent-table message is used and the name is passed as
		// its second argument.
		ZDBErrorCode errCode = parTabName.isEmpty() ? ZDBMetaDataErrorCodes.SYSTEM_TABLE_REMOVAL : ZDBMetaDataErrorCodes.DEPENDENT_SYSTEM_TABLE_REMOVAL;
		for(Long tableId:tableIds){
			boolean isSysTable=false;
			if(!skipSysTableCheck && !RemoteDBAPI.isRemoteDB(dbId, req))
			{
				isSysTable= DesignViewController.checkAndThrowIfSystemDBObj(req, tableId, false ,errCode);
			}
			if(isSysTable){
				ViewConfig vc = ZDBCacheAPI.getConfig( tableId, req );
				// Snapshot tables get their own error ahead of the general system-table one.
				if(vc.isSnapshotTable()){
					throw new ZDBException( ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_REMOVAL, new Object[]{vc.getDisplayName()}, null );
				}
				throw new ZDBException( errCode, new Object[]{ vc.viewDet[1], parTabName}, null );
			}
		}
	}
	public static void moveObjectQueries(String objIdStr,ZDBRequest req,boolean isFolderDelete,boolean skipSysTableCheck,Boolean includeInvDashboards) throws Exception{
		long zuId=0L;
		List<Long> objIdsList = new ArrayList<Long>();
		for(String s:objIdStr.split(",")){
			objIdsList.add(Long.parseLong( s ));
		}
		// Every id is assumed to belong to the database of the first id. An empty string fails to
		// parse before anything is changed.
		Long dbId=getDBIdForView(objIdsList.get(0), req);
		StringBuilder forColListOfChild = new StringBuilder();
		StringBuilder tblObjIdList = new StringBuilder();
		StringTokenizer strTkzr = new StringTokenizer(objIdStr, ",");
		if(strTkzr.hasMoreTokens())
		{
			long objId = Long.parseLong(strTkzr.nextToken());
			zuId = ZDBZIDUtil.getZUIDFromObjId( objId, req );
			ViewConfig vc = ViewConfig.getConfig( Long.valueOf( objId ), req );
			if(!skipSysTableCheck && !RemoteDBAPI.isRemoteDB(dbId, req))
			{
				if(vc.isSnapshotTable()){
					throw new ZDBException( ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_REMOVAL, new Object[]{vc.getDisplayName()}, null );
				}		
				DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_REMOVAL);
			}
			if( vc.getViewType() == 1 && vc.hasFormulaColumn())
			{
				forColListOfChild.append( objId ).append( "," );
			}
			if(vc.getViewType() == 0)
			{
				tblObjIdList.append(objId).append(",");
				// A non-null schedule holds its stored file name at index 13. The file is deleted
				// and the name cleared so no orphan stays on disk.
				Object[] params=ZDBCacheAPI.getConfig(objId, req).getScheduleSet();				
				if(params!=null)
				{
					String perviousFileName=ZDBImportUtil.IMPORTED_PERM_FILE_DIR+params[13];
					ZDBImportSchedule.deleteExistingFile(perviousFileName);
					ZDBImportSchedule.updatePermanFileName(false, null, objId);
				}
			}
		}
		if(forColListOfChild.length() != 0){
			// Drops the trailing comma before the list is used as a query parameter.
			forColListOfChild.deleteCharAt( forColListOfChild.lastIndexOf( "," ));
		      SQLQueryAPI.executeUpdate("ZDBUpdateViewColumnStatus",new Object[][]{{"STATUS", Integer.valueOf(0)},{"OBJIDS",forColListOfChild.toString()}},null);
		}
		Object[] obj = null;
		if(!RemoteDBAPI.isRemoteDB(dbId, req))
		{
			obj = ZDBUserDBDetails.getViewDetails(objIdStr, dbId, req);
		}
		int mailSchCount = ZDBUserDBDetails.disableMailSchedulesNGetCount(objIdStr);
		if(tblObjIdList.length()!=0)
		{
			tblObjIdList.deleteCharAt( tblObjIdList.lastIndexOf( "," ));
		    SQLQueryAPI.executeUpdate("ZDBDeleteDrillbyOBJIDS",new Object[][]{{"OBJIDS",tblObjIdList.toString()}},null, true);
		}
	    ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
		// One timestamp is shared by the status and DDL-time updates so both record the same
		// moment.
		long modTime = System.currentTimeMillis();
		SQLQueryAPI.executeUpdate("ZDBDBObjectUpdateStatus",new Object[][]{{"STATUS", Integer.valueOf(0)},{"MODTIME",Long.valueOf(modTime)},{"MOD_ZUID",ZDBSecurityAPI.getZUID()},{"OBJIDS",objIdStr}},null);
		SQLQueryAPI.executeUpdate("ZDBDatabaseDataDDLModTime",new Object[][]{{"MODTIME",Long.valueOf(modTime)},{"MOD_ZUID",ZDBSecurityAPI.getZUID()},{"OBJID",objIdStr}},null,true);
		if(!ZDBPaymentCache.isReqFromIntegService(dbId,req) && !RemoteDBAPI.isRemoteDB(dbId, req))
		{
			// obj is only set when the database is not remote, and this branch requires the same
			// condition, so obj is never null here. The counts go in as negative deltas, e.g. two
			// disabled mail schedules give -2.
			ZRResource.updateDBResource(new Object[][] {{"NO_OF_SCH_MAILS",mailSchCount * -1}, {"NO_OF_QT",((Integer) obj[1]) * -1},{"NO_OF_REPORTS",((Integer) obj[2]) * -1}},dbId  );
		}
		SQLQueryAPI.executeUpdate("ZDBDeleteRecentItems",new Object[][]{{"OBJIDS",objIdStr}},null);
		List<Object> resultList=ZDBTrashUtil.getObjIdsChildDependents(objIdsList,dbId,"ACTIVE",includeInvDashboards, req);
		// Set before the dependents are deleted, so callers can see what was removed.
		req.setAttribute("DELETEDOBJS", resultList.get(0));
		ZDBTrashUtil.systemDeleteDependents(resultList,new RptSQLAdapter(dbId), req);
		ZDBDashboardUtil.updateDashboardsIfNeeded(objIdStr);
		// Trashing may remove the last public view, which makes a public database private.
		checkIfDBPublicAndMakeAsPrivateIfNeeded(dbId, req); 		
		ZDBCacheAPI.setDBConfigModified(dbId, req);
	}
	
	public static boolean containsIntegObjects(String objIdStr) throws Exception
	{
		String sql  = SQLQueryAPI.getSQLString("ZDBGetConnModDetailsForObjs",new Object[][]{{"OBJIDS",objIdStr}});
		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);
		return list.size() > 0;
	}
	
	public static void checkIfDBPublicAndMakeAsPrivateIfNeeded(Long dbId, ZDBRequest req) throws Exception
	{
		Object[] dbDet =  getDBDetails(dbId, req);
		boolean isPublic = (Boolean) dbDet[8];
		if(isPublic)
			changeAsPrivateIfNoPublicViews(dbId);
	}
	
	public static void changeAsPrivateIfNoPublicViews(Long dbId) throws Exception
	{
		long publicViewsCount = ZDBSecurityAPI.getPublicViewCountForDB( dbId );
		if(publicViewsCount <= 0)
		{
			// Two stores are updated: the public listing through the share-info namespace, then
			// the database row through its own adapter.
			SQLQueryAPI.executeUpdate("ZDBRemovePublicDBFromListing",new Object[][]{{"DBID",dbId}},new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			SQLQueryAPI.executeUpdate("ZDBChangeDBToPrivate",new Object[][]{{"DBID",dbId}},new RptSQLAdapter(dbId));
		}

	}
	
	private static void addTablesInList(ArrayList<Object []> values, ArrayList<String> list) {
		for(int i=0;i<values.size();i++)
		{
			String tableName = (String)values.get(i)[0];
			// Keeps the first occurrence order and skips names already present.
			if(!list.contains(tableName))
				list.add(tableName);
		}
	}

	public static List getRelatedResources ( String tableName) throws Exception
	{
		List foreignKeys = MetaDataUtil.getReferringForeignKeyDefinitions ( tableName );

		int i = -1;
		List resourcesToDelete = new ArrayList();
		if ( foreignKeys == null )
			return resourcesToDelete;
		// Copied because referring keys are appended while looping; the index walk then handles
		// them as a worklist until nothing new is added.
		foreignKeys = new ArrayList( foreignKeys );
		while ( true )
		{
			i++;
			if ( i >= foreignKeys.size() )
			{
				break;
			}
			else
			{
				ForeignKeyDefinition fDef = (ForeignKeyDefinition) foreignKeys.get( i );
				// Null entries are skipped, not treated as an error.
				if ( fDef == null )
				{
					continue;
				}

				String slaveTableName = fDef.getSlaveTableName();
				TableDefinition sTdef = MetaDataUtil.getTableDefinitionByName( slaveTableName );

				// A slave table whose primary key includes the referring column is removed whole,
				// and its own referrers are queued. Otherwise only the foreign key and its local
				// columns are listed.
				if (isPartOfPrimaryKey( sTdef.getPrimaryKey(), fDef))
				{
					resourcesToDelete.add( sTdef );
					List referringKeys = MetaDataUtil.getReferringForeignKeyDefinitions( slaveTableName );
					if ( referringKeys != null )
						foreignKeys.addAll( referringKeys );
					continue;
				}
				resourcesToDelete.add( fDef );

				List fCols = fDef.getForeignKeyColumns();
				for(int j=0; j < fCols.size(); j++ )
				{
					resourcesToDelete.add( ((ForeignKeyColumnDefinition)fCols.get(j)).getLocalColumnDefinition() );
				}
			}
		}

		return resourcesToDelete;
	}  

	
	public static void moveColumnsToTrash(ArrayList<Long> colIds,HashMap<Long,Row> colRowMap,
						ArrayList alterQuerySpecs, ArrayList dynamicFormulaColumnList,
						long objId, String autoNumberColumn,String tableName,ZDBRequest req) throws Exception
	{
		RptSQLAdapter adapter = new RptSQLAdapter(Long.valueOf(objId));
		List<Object> resultList=ZDBTrashUtil.getColumnsChildDependents(colIds,"ACTIVE");
		ZDBTrashUtil.systemDeleteDependents(resultList,adapter, req);
		String colIdStr = null;
		for(int i=0; i<colIds.size(); i++)
		{
			Long colId = colIds.get(i);
			// Builds a comma list in input order, e.g. ids 5 and 7 give "5,7".
			colIdStr = ((colIdStr == null)?"":(colIdStr+",")) + colId.toString();

			// Nothing is altered for dynamic formula columns, or when no alter list or row map is
			// given.
			if ( alterQuerySpecs != null && colRowMap!= null  && !dynamicFormulaColumnList.contains( colId ) )
			{
				boolean isColAutoNum = false;
				Row colRow = colRowMap.get( colId );
				String columnName = (String)colRow.get( "COLUMN_NAME" );

				// Off SAS the flag is not read and every column is treated as unique.
				boolean isUnique  = true ;	
				if(PersistenceInitializer.onSAS())					
					isUnique   = ((Boolean)colRow.get("ISUNIQUE")).booleanValue();


				// A unique column counts as a user key only when the table has no auto-number
				// column.
				Boolean isUserPK  = ( isUnique && (autoNumberColumn == null) );
				if(autoNumberColumn != null)
				{
					if( columnName.equals(autoNumberColumn) )
					{
						isColAutoNum = true;
						SQLQueryAPI.executeUpdate("ZDBUpdateAutoNumMetaToDefault",new Object[][]{{"COLID",colId}},null);
					}
				}
				if(!ZDBGeneralUtil.isPGBuild())
				{
					// The column becomes nullable so later inserts need not fill a trashed column.
					alterQuerySpecs.add("MODIFY COLUMN "+ZDBMetaDataUtil.getColDataTypeSQL(colRow)+" NULL");
					if( isUserPK || isColAutoNum)
					{
						alterQuerySpecs.add(" DROP INDEX "+columnName);
					}
				}
				else
				{
					//postgres
					alterQuerySpecs.add("ALTER COLUMN "+columnName+" DROP NOT NULL");
					if(isColAutoNum)
					{
						alterQuerySpecs.add("ALTER COLUMN "+columnName+" DROP DEFAULT");
					}
					if(isUserPK || isColAutoNum)
					{
						// The constraint is dropped only if a name is found for this column and
						// table.
						Object constKey = DesignViewController.getPsqlConstraintName(columnName,tableName);
						if(constKey!=null)
						{
							alterQuerySpecs.add(" drop constraint \""+ constKey + "\"");
						}
					}
				}
			}
		}
		
		
		
		String sqlQryMaxModTimeForDBAndObjects=SQLQueryAPI.getSQLString("ZDBLastColDeleteCheck", new Object[][]{{"OBJID",objId},{"COLIDS",colIdStr}});
		Long maxModTimeInDBAndObjects = (Long)SQLQueryAPI.getFirstValue(sqlQryMaxModTimeForDBAndObjects, adapter);
		// A non-positive result raises LAST_COLUMN_DELETE before the column statuses change.
		// Dependents removed above are not restored.
		if(maxModTimeInDBAndObjects <= 0L)
		{
				throw new ZDBException(LAST_COLUMN_DELETE, null, null, sqlQryMaxModTimeForDBAndObjects);
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateStatusForCols", new Object[][]{{"COLIDS",colIdStr},{"STATUS",Integer.valueOf(0)}}, null);
		String checkUpdateEncryptColQry = SQLQueryAPI.getSQLString("ZDBEncryptedColCount", new Object[][]{{"COLIDS",colIdStr}});
		Long countEncryptCol = (Long)SQLQueryAPI.getFirstValue(checkUpdateEncryptColQry, adapter);
		// If any trashed column was encrypted, the table is flagged for an encryption check.
		if(countEncryptCol > 0L)
		{
				SQLQueryAPI.executeUpdate("ZDBUpdateTableTocheckEncyption", new Object[][]{{"OBJID",objId}}, null);
		}
		SQLQueryAPI.executeUpdate("ZDBUpdateColDetsToDefaultVals",new Object[][]{{"COLIDS",colIdStr}},null, true);
	}

	public static String getRelatedColumnsForCol(Long colId) throws Exception
	{
		StringBuilder strBuf = new StringBuilder();
		String result = "";

		String colIds= colId.toString();

		boolean first = true; 
		int count=0; 
		// Each pass swaps colIds for the columns that refer to the previous set, so the result
		// joins every level with commas. The loop runs at most 100 passes.
		while(count++ < 100)
		{
			String sql = SQLQueryAPI.getSQLString("ZDBGetReferringCols", new Object[][]{{"COLIDS",colIds}});
			colIds = SQLQueryAPI.getAsCSV(sql,1,',',false,null);
			if(colIds.length() <= 0) break;
			if(!first)
			{
				strBuf.append(',');
			}
			strBuf.append(colIds);
			first = false;
		}
		if(count == 100 )
		{
			//infinite reference relationship
			throw new RuntimeException("Found recursive relationship between columns. It is not supported.");
		}
		return strBuf.toString();
	}

	




	private static boolean isPartOfPrimaryKey(PrimaryKeyDefinition pkd, ForeignKeyDefinition fkd)
	{
		// Only the first foreign-key column is compared, so a composite key counts as part of the
		// primary key if its first column is. A key with no columns throws
		// IndexOutOfBoundsException.
		String fkColName = (String)fkd.getFkColumns().get(0);
		List pkCols = pkd.getColumnList();
		for(int j=0; j<pkCols.size(); j++)
		{
			if(fkColName.equals(pkCols.get(j)))
			{
				return true;
			}
		}
		return false;
	}

	public static void createDatabase(DataObject dbInfo, boolean fillGeneratedVals) throws Exception  
	{
		createDatabase(dbInfo,fillGeneratedVals,null, false);
	}

	public static void createDatabase(DataObject dbInfo, boolean fillGeneratedVals, ZDBRequest req, boolean isCopyReports) throws Exception  
	{
		try
		{
			
			ZDBMetaDataUtil.validateTable(dbInfo,fillGeneratedVals);
			// && binds tighter than ||, so PostgreSQL builds always take this path. Other builds
			// take it only when the setting is "true" (the default) and there are no FKDefinition
			// rows.
			if(ZDBGeneralUtil.isPGBuild() || 
					ZDBGlobalSettings.get("copydb.mysql.flow.change", "true").equals("true") && 
					dbInfo.size("FKDefinition") <= 0)
			{
				createTables_NonMicky(dbInfo,req,isCopyReports);
			}
			else
			{
				createTables(dbInfo,req,isCopyReports);
			}
			// The definitions are stored only after the physical tables are created; a failure
			// above leaves nothing added.
			DataAccess.add( dbInfo );

		}
		catch(Exception ex)
		{
			// Rethrown unchanged; callers see the original exception.
			throw ex;
		}
	}

	
}
