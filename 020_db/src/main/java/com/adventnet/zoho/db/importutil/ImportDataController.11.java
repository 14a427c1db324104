package com.adventnet.zoho.db.importutil;

import com.adventnet.client.util.DataUtils;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.ZRUserTableSeqIDGenerator;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{
	
	public static ImportResult importData(ZDBRequest request, DataObject tableDetails,ImportConfig ic, boolean passFieldNames, StringBuilder enterData, boolean isUpdate) throws Exception
	{	    	
		List<Row> colDetailsList = DataUtils.getRowsAsList("ColumnDetails", tableDetails); 
		validateColumnDetails(colDetailsList, request);
		
        String tableName = (String)tableDetails.getFirstValue("TableDetails",3);
        Long tableID =(Long) tableDetails.getFirstValue("TableDetails",1);

        ZRUserTableSeqIDGenerator gen = null;
        if(isUpdate)
        {
            gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);
        }
        else
        {
            gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID , true);
        }

        ImportResult ir = ImportDataController.parseAndWriteCSV(request,ic, gen, enterData, null, !isUpdate, false);
        
        if(!isUpdate) {
        	// Records the batch number the generator reached during parsing. It is added only for
        	// new tables; updates keep the existing sequence row.
        	tableDetails.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, gen.batchNumber));
        }
        int rowCount=0;
        Long dbId = (Long) request.getAttribute("DBID");
    	Long zuId = (Long) request.getAttribute("ZDB_OWNER_ZU_ID");
    	// Falls back to the requester's ZUID when no owner is set on the request.
    	zuId = (zuId == null ? request.getZUID() : zuId);
        // Only successful and warning rows count toward the limits. For example, 90 successes plus
        // 10 warnings gives 100, with error rows ignored.
        Long noOfRowsCount = new Long(ir.successRowCnt+ir.warnRowCnt);
        boolean raiseException = ZDBPaymentAPI.isNewRowAllowed(zuId, noOfRowsCount ,false,dbId,request);
        
        allowedRowCountFails(zuId, raiseException, request);
        if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && dbId != null &&  ZRDBUserUtil.isDbResourceMigrated(request,dbId) &&  ZRDBUserUtil.isDBResourceLimitEnableForDb(request, dbId))
    	{
        	ZRDBUserUtil.checkAndThrowIfDBRowCountExceed(noOfRowsCount ,true,dbId,request);
    	}
        if(ic.isIntegMode||ic.isCRMInteg)
        {
        	Criteria cr = new Criteria( new Column("ZDBColumn","SUBTYPE"),ZDBUserDefinedTypeAPI.PLAIN,0);
            Iterator zdbColInfo = tableDetails.getRows("ZDBColumn",cr);
            while(zdbColInfo.hasNext())
            {
            	Row colInfo  = (Row)zdbColInfo.next();
            	Object colIndex = colInfo.get(1);
            	Row critRow = new Row("ColumnDetails");
		        critRow.set(1, colIndex);
		        
		        
		        Row colDet = tableDetails.getRow("ColumnDetails",critRow);
		        // Sets the column size to 255 for PLAIN subtype columns. updateColDetails only
		        // raises a size, so later text can grow it but never shrink it.
		        colDet.set(10, Integer.valueOf(255)); 
		        	
            }
        }
        
        //get the sub-type of each column and set that info in ZDBColumn table and ColumnDetails
        if(!isUpdate)
        {
        	updateColDetails(tableDetails, ic, ir,request);
        }
        
        TableDefinition td = SchemaBrowserUtil.getTableDefinition(tableDetails, tableDetails.getRow("TableDetails"));
        
        // Returns before any DDL runs, so on an update with bad input the existing table stays
        // intact. Row limits and column metadata have already been processed by this point.
        if(ir.isError)
        {
        	// invalid data input - do not create the table
        	return ir;
        }
        if(!isUpdate) {
        	MetaDataUtil.validateTableDefinition(td);
        }
        if(isUpdate)
        {
			// An update drops the physical table here and rebuilds it at createTable below from
			// the refreshed tableDetails. Any failure after this point leaves the table missing
			// until the catch blocks finish cleanup.
			DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        }
        Boolean autoNumber = false;
        Row colRow = null;
        for(int i = 0 ; i <ic.dataTypes.size() ; i++)
	   	 {
        	// A data type of 18 in any position switches the whole import to the staging-table
        	// path.
        	if(ic.dataTypes.get(i).longValue() == 18L)
        	{
        		autoNumber = true;
        	}
	   	 }
        String autoTableName = tableName+"_AUTOIGNORE";
        String createQuery = null;
        // The _AUTOIGNORE staging table is used only while the autonumber.error.check setting is
        // "true". Otherwise data loads straight into the real table.
        if(ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
        if(autoNumber &&  !ZDBGeneralUtil.isPGBuild())
        {
        	createQuery = ignoreAutoNumber(tableDetails,autoTableName);
        }
        else if(ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild()){
        	createQuery =ignoreAutoNumber_pgsql(tableDetails,autoTableName,tableID);
        }
        	// This repeats the branch conditions above. It stops a PostgreSQL query built only
        	// because autoNumNullCheck is set from running when no column has data type 18.
        	if((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber))
            {
        		SQLQueryAPI.executeUpdate(createQuery, new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                if(!ic.emptyData)
                {
                  // rowCount comes from the staging load, because the later copy into the real
                  // table does not report a count.
                  rowCount = ZDBImportUtil.loadDataToDB(ir.parsedFile, autoTableName, 0, passFieldNames ? ic.fieldNames : null, false,false);
                }
            }
        }        
        	
        DDLSQLGenarator.createTable(null, tableDetails, null);
        
        if (!ic.emptyData)// not all fields are empty
		{
			try
			{
				/* getting the row of the auto number column */
				if(autoNumber)
				{
					Criteria cr = new Criteria( new Column("ZDBColumn","SUBTYPE"),Integer.valueOf(18),0);
		            Row autoNRowumberRow = tableDetails.getRow("ZDBColumn",cr);
		            cr = new Criteria( new Column("ZDBColumn","ID"),autoNRowumberRow.get("ID"),0);
		            colRow = tableDetails.getRow("ColumnDetails",cr);				
				}
				/* copying data from non-key valued table to key valued table*/
				if((autoNumber &&  !ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")))
					{
						// Duplicate and null values in the auto number column are checked in the
						// staging table. This happens before copying into the keyed table, so the
						// copy cannot leave partial data.
						uniqueColsDuplicateAndNullCheck((String)(colRow.get("COLUMN_NAME")), autoTableName, false,null);
				    String copyQuery = "INSERT INTO " + tableName + " SELECT * FROM " + autoTableName;
				    SQLQueryAPI.executeUpdate(copyQuery, null);
					}else if (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
					{
				    StringBuilder zdbColList = new StringBuilder();
				    String copyQuery;
				    Iterator rows1 = tableDetails.getRows("ColumnDetails");
					while (rows1.hasNext()) {
					    Row col = (Row) rows1.next();
						col.get(1);
					    String colName = (String) col.get(3);
					    // all columns except the auto number column, comma separated
					    if (zdbColList.length()>0&&!colName.equals(colRow.get("COLUMN_NAME")))
							zdbColList.append(", ");
					    if (!colName.equals(colRow.get("COLUMN_NAME")))
					    	zdbColList.append(colName);
					}
					copyQuery = "Insert into " + tableName + " (" + zdbColList + ") " + "select " + zdbColList + " from " + autoTableName;
					SQLQueryAPI.executeUpdate(copyQuery, null);
				}
				else
				{
					rowCount = ZDBImportUtil.loadDataToDB(ir.parsedFile, tableName,0,passFieldNames ? ic.fieldNames : null,false,false);
				}
				if(autoNumber)
				{
				  String drop = "DROP TABLE  IF EXISTS "+autoTableName;
				  SQLQueryAPI.executeUpdate(drop, null);
				
				}
				if(ZDBGeneralUtil.isPGBuild()){
				 // This runs after every non-empty load on PostgreSQL builds, with or without an
				 // auto number column.
				 ZDBMetaDataAPI.updatePostgresSequenceLastValue(tableDetails, tableName, dbId);
				
				}
			}
			catch(SQLException e)
			{
				// Both the staging and the target table are dropped so a failed import leaves
				// neither behind.
				if(((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber)) && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
				{
					String drop = "DROP TABLE  IF EXISTS "+tableName+"_AUTOIGNORE";
					SQLQueryAPI.executeUpdate(drop, null);
					String dropTable = "DROP TABLE  IF EXISTS "+tableName;
					SQLQueryAPI.executeUpdate(dropTable, null);
				}
				else
				{
					DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				// 1062: MySQL duplicate entry, 23505: PostgreSQL unique violation, 23502: PostgreSQL not null violation
				if( (e.getErrorCode() == 1062)  || "23505".equals(e.getSQLState()))
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[] {""}, e); 
				}
				else if ("23502".equals(e.getSQLState()))
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION, new Object[] {""}, e);
				}else {
				throw e;
				}
				
			}
			catch (Exception e) 
			{
				if(((autoNumber &&  !ZDBGeneralUtil.isPGBuild()) || (ic.autoNumNullCheck &&  ZDBGeneralUtil.isPGBuild() && autoNumber )) && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true"))
				{
					String drop = "DROP TABLE  IF EXISTS "+tableName+"_AUTOIGNORE";
					SQLQueryAPI.executeUpdate(drop, null);
					String dropTable = "DROP TABLE  IF EXISTS "+tableName;
					SQLQueryAPI.executeUpdate(dropTable, null);
				}
				else
				{
					DDLApi.dropTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				// Only this generic branch also removes the columnar store table before
				// rethrowing.
				CstoreONPremiseIntegUtil.dropCstoreTable(tableName, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				throw e;
			}
		}
        // Metadata is written only after the data load has succeeded, so failed loads never
        // persist table definitions.
        if(isUpdate) {
        	DataAccess.update(tableDetails);
        }
        else  {
			Long tdbId = (Long) tableDetails.getFirstValue("ZDBDBObject", "DBID");
			Long tObjId = (Long) tableDetails.getFirstValue("ZDBDBObject", "ID");
        	// Cache is marked modified before the new metadata is added.
        	ZDBCacheAPI.setDBConfigAndDDLModified(tdbId, request);
        	DataAccess.add(tableDetails);
        	ColDBAdminUtil.addDataIntoRedis(new Long[]{tObjId}, request, 0, System.currentTimeMillis());
        }
        ir.newRowsCount = rowCount;
        logRowsAffected(noOfRowsCount, rowCount, ir, request,"","");
        return ir;
	}
	
	/**
	 * Builds MySQL DDL such as "CREATE TABLE T_AUTOIGNORE (<columns>, <pk>)ENGINE=InnoDB". The
	 * primary key clause is added only when one exists.
	 */
	public static String ignoreAutoNumber(DataObject tableDetails, String autoTableName) throws Exception
	{
		StringBuilder  createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE " + autoTableName + " (");
		createQuery.append(DDLSQLGenarator.getColumnStructForCreateQry(tableDetails, true));
		String primaryStr = DDLSQLGenarator.getPKConstraint(tableDetails);
		if(primaryStr!=null)
		{
			createQuery.append(", ");
			createQuery.append(primaryStr);
		}
		createQuery.append(")");
		createQuery.append("ENGINE=InnoDB");		
		return createQuery.toString();		
	}

	/**
	 * PostgreSQL variant of the staging DDL; no primary key or engine clause is appended here.
	 */
	public static String ignoreAutoNumber_pgsql(DataObject tableDetails, String autoTableName,Long tableId) throws Exception
	{
		StringBuilder  createQuery = new StringBuilder();
		createQuery.append("CREATE TABLE " + autoTableName + " (");
		createQuery.append(DDLSQLGenarator.getColumnStructForCreateQry_pgsql(tableDetails, true,tableId,false,true));
		createQuery.append(")");
		return createQuery.toString();		
	}

	private static void validateColumnDetails(List<Row> colDetailsList, ZDBRequest req) throws Exception 
	{
		// Allows one column beyond MAXFIELDCOUNT, and the error reports cnt - 1 fields. With
		// MAXFIELDCOUNT 100, 101 rows pass, and 102 rows are reported as 101 fields.
		int maxColCnt = ImportConfig.MAXFIELDCOUNT+1;
		int cnt = colDetailsList.size();
		ZDBDomainMap dm = req.getDomainMap();
		if(cnt > maxColCnt) 
		{
			int dispMaxColCnt = maxColCnt;
			// The per-user limit is looked up only when the default is exceeded.
			maxColCnt = ZDBImportUtil.getImportMaxColCountForUser(req, maxColCnt);
			// Shows the user's own limit when it differs; otherwise shows MAXFIELDCOUNT without
			// the extra column.
			dispMaxColCnt = (dispMaxColCnt != maxColCnt) ? maxColCnt : ImportConfig.MAXFIELDCOUNT;  // for those users having greater max column limit than the limit shown to users.
			if(cnt > maxColCnt) {
				throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] {dispMaxColCnt,(cnt -1), dm.getSupportMailId(req)},null);
			}
		}
		for(Row r: colDetailsList)
		{
			ZDBImportUtil.handleColumnDisplayLength((String) r.get(11)); 
		}
	}

	 /**
     * Updates ColumnDetails, ZDBColumn and ZDBViewColumn rows with appropriate column subType and size(which is length of largest text).
     * For currency type also updates the currency locale and separators.
     */
    public static void updateColDetails(DataObject tableDetails, ImportConfig ic, ImportResult ir,ZDBRequest req) throws Exception
    {
        // Index i must line up across fieldNames, dataTypes, colSize, currencyCountry and
        // dateFormatArr.
        for(int i = 0; i <ic.fieldNames.size();i++)
        {
            String displayName = ic.fieldNames.get(i);  
            Long subType = ic.dataTypes.get(i);    
            if(!subType.equals(ZDBUserDefinedTypeAPI.INVALIDTYPE)) //ignore invalid sub type - non-data columns/ blank data
            {
        	    // Columns are matched by display name, so display names must be unique within the
        	    // table.
        	    Row colInfo = tableDetails.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", 11),displayName,0));
        	    Object colIndex = colInfo.get(1);
        		Row criteriaRow = new Row("ZDBColumn");
				criteriaRow.set(1, colIndex);
				Criteria newCritRow = new Criteria(new Column("ZDBColumn",1),colIndex , 0);
				Row zdbColInfo = tableDetails.getRow("ZDBColumn", newCritRow);
				Row zdbViewColRow = tableDetails.getRow("ZDBViewColumn",zdbColInfo);

                Integer maxSize = (Integer) colInfo.get(10);
                Integer curSize = ic.colSize.get(i);
                //to ensure min. length of the column is greater than or equal to the max length of the text present in that column
                if(maxSize.compareTo(curSize)<0)  
                	colInfo.set(10, curSize);//set the MAX TEXT LENGTH to column size
                
                Long curSubType = (Long)zdbColInfo.get(4);
                //If the sub-type of the field is different from the initially set value, make changes to ColumnDetails and SRL 
                if(!subType.equals(curSubType))  
                {
                    zdbColInfo.set(4, subType);
                    colInfo.set(4, ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType));
                    
                    ZDBMetaDataUtil.updateSRLDets(displayName, zdbColInfo);
                    ir.reportMsg.append(I18NAPI.get(req).f(
                  		  "zrpt.importutil.import_rpt.inventory", EscapeUtil.escSplCharsAsHTML(displayName), ZDBUserDefinedTypeAPI.getSubTypeDispName(curSubType), ZDBUserDefinedTypeAPI.getSubTypeDispName(subType))); 
					
                }
                
                if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
                {
                	String currencyInfo = ic.currencyCountry.get(i)[0];
                	String thouSeparator = ic.currencyCountry.get(i)[1];
                	String deciSeparator = ic.currencyCountry.get(i)[2];
                	/*collect currency info from csv file and convert the currency info to corresponding LOCALE_KEY so that DB table contains only LOCALE_KEY
                	  irrespective of the format of currency information present in the file */
                	if(ZDBSheetFormat.LOCALE_STRING_INSTANCE.containsKey(currencyInfo)) {
                		currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(ZDBSheetFormat.LOCALE_STRING_INSTANCE.get(currencyInfo),false);
                	}else {
                		for(String symbol :FileMetaDataConfig.LOCALE_SYMBOL_MAP.keySet())
                		{
                			if(currencyInfo.equals(symbol)) {
                				currencyInfo =ZDBSheetFormat.getCurrencyLocaleKey(FileMetaDataConfig.LOCALE_SYMBOL_MAP.get(symbol),false);
                			}
                		}
                	}
                	zdbColInfo.set(10, currencyInfo);
                	zdbViewColRow.set(17,thouSeparator);
                	zdbViewColRow.set(18,deciSeparator);
                }
                
                // The date format is set only when the list is long enough for this index and
                // holds a value.
                if(subType.equals(ZDBUserDefinedTypeAPI.DATE) && ic.dateFormatArr.size()>i && ic.dateFormatArr.get(i) != null)
                {
                	zdbColInfo.set(20, ic.dateFormatArr.get(i));
                }
            }
        }
    }

	/**
	 * Gets column info from ZDBViewColumns and removes the dynamic formula if it exists.
	 */
    public static ArrayList<Object[]> getColumnInfo(Long objId,ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZDBViewColumns", new Object[][]{{"OBJID",objId},{"DYNAMICFORMULACONDITION",""}});
		ArrayList colInfo = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(objId));
				
		// At most one entry is removed, the first with a non-null index 4. The break also stops
		// the loop from skipping the element that shifts into position i.
		for (int i= 0 ; i < colInfo.size(); i++ ) 
		{
			 final Object[] viewColDet  = (Object[]) (Object[]) colInfo.get(i);
			 if(viewColDet[4] != null)
			 {
				 colInfo.remove(i);
				 break;
			 }
		}
		 colInfo = ZDBCustomFormula.removeDynamicFormulaFromColDetails(colInfo, ZDBCacheAPI.getConfig(objId,req));
		return colInfo;
	}
}
