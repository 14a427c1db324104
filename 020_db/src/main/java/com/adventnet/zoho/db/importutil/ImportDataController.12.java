package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{
    private static Logger logger = Logger.getLogger(ImportDataController.class.getName());
    
    /**
     * Returns {table DataObject, ALTER query, table name}. The new DB column name is also appended
     * to newColList, and the table name is written into origZDBTableName[0], which must have at
     * least one slot.
     */
    public static Object[] addNewColumnForImport(Long objID, int i, ZDBRequest req, ImportConfig ic
            , boolean isNewImportImplmn, String tempTableName, DataObject origTableDet
            , ArrayList newColList, String[] origZDBTableName, int newColCount
    ) throws Exception
    {
        Object[] arr = new Object[3];
        String columnName = ic.fieldNames.get(i);
        Long subType = ic.dataTypes.get(i);
        Integer geoRole = (GEO.equals(subType) || GEO_NUM.equals(subType)) ? ic.geoDataTypes.get(i) : null;
        Object tableID = ZDBMetaDataUtil.getTableIdForObjectId(objID);
        int maxSize = -1;
        if(subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue())
        {
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
        }
        
        // For connector and CRM imports, plain text is capped at 255, overriding the sub type's
        // own maximum.
        if((ic.isIntegMode || ic.isCRMInteg) && subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()) {
            maxSize = 255;
        }
        if (ic.isIntegMode && subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) {
            logger.log(Level.SEVERE, "Connector import Date column identified");
        }
        
        String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        // DATE_AS_DATE is stored as DATETIME except on PostgreSQL builds.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && !ZDBGeneralUtil.isPGBuild())
        {
            dataType = "DATETIME";
        }
        DataObject tableDet = null;
        // When batching, rows are added to the caller's DataObject, so columns accumulate across
        // calls and are stored by the caller.
        if(isNewImportImplmn && origTableDet != null)
        {
            tableDet = origTableDet;
        }
        else
        {
            tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objID,req);
        }
        Row colDet = ZDBMetaDataUtil.createColumnDetails(tableID, columnName, dataType, maxSize, subType);
        colDet.set(5, true);
        if(PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())
        {
            colDet.set(6, true);
        }
        tableDet.addRow(colDet);
        String dbColName = (String) colDet.get(3);
        Object newColId = colDet.get("COLUMN_ID");

        Row zdbcol = ZDBMetaDataUtil.createZDBColumn(objID,newColId,subType,geoRole,true, columnName);
        
        String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex", new Object[][] {{"OBJID",objID}},true);
        int viewIndex = ((Integer)SQLQueryAPI.getFirstValue(sql, null)).intValue() + 1;
        // In the batched path the earlier new columns are not stored yet, so the stored maximum
        // does not count them. Offsetting keeps indexes distinct: with a stored maximum of 7 and
        // newColCount 2, this column gets 10.
        viewIndex = isNewImportImplmn ? viewIndex + newColCount : viewIndex;
        Row zdbColUI = ZDBMetaDataUtil.createZDBViewColumn(objID, newColId, viewIndex);

        String dateFormatStr = req.getParameter("ZOHO_DATE_FORMAT");
        Object[] crmConfigArr = ic.getCRMConfig(i);
        // A CRM config replaces the request's date format, even with null, in which case no
        // display format is set below.
        if(crmConfigArr != null)
        {
            dateFormatStr = (String) crmConfigArr[1];
            Integer decimalPlace = (Integer) crmConfigArr[2];
            Boolean negaSign = (Boolean) crmConfigArr[3];
            Boolean isVisible = (Boolean) crmConfigArr[5];
            if(decimalPlace != null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)))
            {
                zdbColUI.set(11, decimalPlace);
            }
            if(negaSign != null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
            {
                zdbColUI.set(14, negaSign);
            }
            if(isVisible != null)
            {
                zdbColUI.set(5, isVisible);
            }
        }
        
        if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            String currencyInfo = ic.currencyCountry.get(i)[0];
            String thouSeparator = ic.currencyCountry.get(i)[1];
            String deciSeparator = ic.currencyCountry.get(i)[2];
            
            // Currency text that matches neither map is stored unchanged.
            if (ZDBSheetFormat.LOCALE_STRING_INSTANCE.containsKey(currencyInfo)) {
                currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(ZDBSheetFormat.LOCALE_STRING_INSTANCE.get(currencyInfo), false);
            }
            else {
                for (String symbol : FileMetaDataConfig.LOCALE_SYMBOL_MAP.keySet()) {
                    if (currencyInfo.equals(symbol)) {
                        currencyInfo = ZDBSheetFormat.getCurrencyLocaleKey(FileMetaDataConfig.LOCALE_SYMBOL_MAP.get(symbol), false);
                    }
                }
            }
            
            zdbcol.set(10, currencyInfo);
            zdbColUI.set(17, thouSeparator);
            zdbColUI.set(18, deciSeparator);
        }
        
        if((subType.equals(ZDBUserDefinedTypeAPI.DATE) || subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && dateFormatStr != null)
        {
            zdbColUI.set(15, dateFormatStr);
            // dateFormatArr may be shorter than the field list, so the size is checked before
            // reading it.
            if(ic.dateFormatArr.size() > i && ic.dateFormatArr.get(i) != null) {
                zdbcol.set(20, ic.dateFormatArr.get(i));
            }
        }
        tableDet.addRow(zdbcol);
        tableDet.addRow(zdbColUI);
        if(ImportConfig.isJSONFileType(req) || ImportConfig.isXMLFileType(req)) {
            try {
                String jsonNodeString = ic.allowedNodes.get(i);    //jsonNodeString to store
                // Outside on-premise builds, COLUMN_ID is a UniqueValueHolder whose value is used
                // for the node mapping.
                Object colId = ZDBUtil.IS_ONPREMISE_BUILD ? colDet.get("COLUMN_ID") : ((UniqueValueHolder) colDet.get("COLUMN_ID")).getValue();
                Row jsonNodeColMap = JSONUtil.createJSONNodeColumnMap(colId, jsonNodeString);
                tableDet.addRow(jsonNodeColMap);
            }
            catch(Exception e)
            {
                // Logs both lists before rethrowing, since allowedNodes is read by the same index
                // as fieldNames.
                RequestLogUtil.addToAddtnlLogParams(req, "FIELDNAMES ::"+ic.fieldNames+"&& ALLOWEDNODES :: "+ic.allowedNodes);
                throw e;
            }
        }
        String tableName = ZDBMetaDataUtil.getTableNameForObjectId(objID);
        String tableDisplayName = ZDBGeneralUtil.getTableDisplayNameFromObjid(objID, req);
        // Runs on the combined rows before anything is stored or the ALTER query is built.
        ZDBMetaDataUtil.validateColumns(tableDet, tableDisplayName, Long.valueOf(tableID.toString()));
		// Only the non-batched path persists here. The batched path leaves the update to the
		// caller and aims the ALTER at tempTableName.
		if(!isNewImportImplmn){
	        tableDet =(WritableDataObject) DataAccess.update(tableDet);
		}
		else{
			tableName = tempTableName;
		}
        arr[0] = tableDet;
        arr[1] = ZDBMetaDataUtil.getAlterQuery(tableName,dbColName, dataType, maxSize, true, null, subType);
        arr[2] = tableName;
        newColList.add(dbColName);
        origZDBTableName[0] = tableName;
        logger.log(Level.INFO, "New Field Name: {0} ", dbColName);
        return arr;
    }
    
    /**
     * Changes are made only in dbo; the caller stores them.
     */
    private static void updateCRMFormatDetails(ImportConfig ic, int colIndex, DataObject dbo, ZDBRequest req) throws Exception
    {
        String columnName = ic.fieldNames.get(colIndex);
        Long subType = ic.dataTypes.get(colIndex);
        
        Row colDet = dbo.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "DISPLAY_NAME"), columnName, 0));
        // Returns silently when no column has this display name. When one does, dbo must also hold
        // its ZDBColumn and ZDBViewColumn rows.
        if(colDet == null)
        {
            return;
        }
        Object colId = colDet.get("COLUMN_ID");
        Row zdbColRow = dbo.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), colId, 0));
        Row zdbViewColRow = dbo.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), colId, 0));
        
        Object[] crmConfigArr = ic.getCRMConfig(colIndex);
        if(crmConfigArr != null)
        {
            String dateFormatStr = (String) crmConfigArr[1];
            Integer decimalPlace = (Integer) crmConfigArr[2];
            Boolean negaSign = (Boolean) crmConfigArr[3];
            String units = (String) crmConfigArr[6];
            
            if(decimalPlace != null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)))
            {
                zdbViewColRow.set(11, decimalPlace);
            }
            
            if(negaSign != null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))
            {
                zdbViewColRow.set(14, negaSign);
            }
                
            if((subType.equals(ZDBUserDefinedTypeAPI.DATE) || subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) && dateFormatStr != null)
            {
                zdbViewColRow.set(15, dateFormatStr);
            }
            
            
            // Units apply only to numeric and currency sub types.
            if (units!=null && (subType.equals(ZDBUserDefinedTypeAPI.NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))) {
                zdbViewColRow.set(20, units);
            }
        }
        if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            String currencyInfo = ic.currencyCountry.get(colIndex)[0];
            String thouSeparator = ic.currencyCountry.get(colIndex)[1];
            String deciSeparator = ic.currencyCountry.get(colIndex)[2];
            
            // Unlike the add path, the currency text is stored as given, without locale mapping.
            zdbColRow.set(10, currencyInfo);
            zdbViewColRow.set(17, thouSeparator);
            zdbViewColRow.set(18, deciSeparator);
            // showCurrencySymbol is read by colIndex only when the list is non-empty.
            if (ic.showCurrencySymbol != null && !ic.showCurrencySymbol.isEmpty()) {
                zdbViewColRow.set(13, ic.showCurrencySymbol.get(colIndex));
            }
            // Columns that refer to this one get the same currency, separators and sign settings,
            // but only if their own sub type is CURRENCY. Their symbol is always shown.
            Iterator<Row> dervRefCols =  dbo.getRows("ZDBDervRefColumns", new Criteria(new Column("ZDBDervRefColumns", "REFERREDCOL"), colId, 0));
            while(dervRefCols.hasNext()) {
                Row dervRef = dervRefCols.next();
                Long refCol = (Long) dervRef.get(1);
                Row refColRow = dbo.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), refCol, 0));
                Long refColId = (Long) refColRow.get(1);
                Long refSubType = (Long) refColRow.get(4);
                if(refSubType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
                    Row refViewColRow = dbo.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), refColId, 0));
                    refColRow.set(10, currencyInfo);
                    refViewColRow.set(17, thouSeparator);
                    refViewColRow.set(18, deciSeparator);
                    refViewColRow.set(13, true);
                    if(crmConfigArr != null && crmConfigArr[2] != null) {
                        refViewColRow.set(11, (Integer)crmConfigArr[2]);
                    }
                    if(crmConfigArr != null && crmConfigArr[3] != null) {
                        refViewColRow.set(14, (Boolean)crmConfigArr[3]);
                    }
                    dbo.updateRow(refViewColRow);
                    dbo.updateRow(refColRow);
                }
            }
        }

        dbo.updateRow(zdbColRow);
        dbo.updateRow(zdbViewColRow);
    }

    /**
     * Copies currency, separators and negative sign from each dependent column to its format row,
     * only in dob. Entries whose format row or column row is missing are skipped.
     */
    private static void updateAggregateColFormat(long objID, DataObject dob) throws Exception
    {
        ArrayList<Object[]> formatColumn = ZDBAggregateFormula.getAllFormulaFrmtDepColumn(objID);
        for(int i=0;i<formatColumn.size();i++)
        {
            Object[] det = formatColumn.get(i);
            Object colId = det[1];
            Object zdbFormatId = det[0];
            Row zdbColRow = dob.getRow("ZDBColumn", new Criteria(new Column("ZDBColumn", "ID"), colId, 0));
            Row zdbViewColRow = dob.getRow("ZDBViewColumn", new Criteria(new Column("ZDBViewColumn", "COLUMNID"), colId, 0));
            Row zdbFormtColumn = dob.getRow("ZDBFormatColumn", new Criteria(new Column("ZDBFormatColumn", "FORMULA_ID"), zdbFormatId, 0));
            if(zdbFormtColumn!=null&&zdbColRow!=null)
            {
                zdbFormtColumn.set(19, zdbColRow.get(10));
                zdbFormtColumn.set(17, zdbViewColRow.get(17));
                zdbFormtColumn.set(18, zdbViewColRow.get(18));
                zdbFormtColumn.set(14, zdbViewColRow.get(14));
                dob.updateRow(zdbFormtColumn);
            }
        }
    }

    public static String getColStringForImport(ArrayList<Object[]> colDetails, String pkColName, String uniqueColName, boolean forPostgres) throws Exception {
        ArrayList<Object[]> colInfo = new ArrayList<>(colDetails);
        
        // Only the first column with a non-null index 4 is dropped. Working on the copy leaves the
        // caller's list intact.
        for(int i=0; i<colInfo.size(); i++)
        {
            Object[] viewColDet = (Object[]) colInfo.get(i);
            if(viewColDet[4] != null)
            {
                colInfo.remove(i);
                break;
            }
        }
        
        StringBuilder colStr = new StringBuilder(colInfo.size()*50);
        // The key column is always declared first as BIGINT, ahead of the imported columns.
        colStr.append(" "+pkColName+"  BIGINT, ");
        for(int i=0; i<colInfo.size(); i++){
            boolean isUserPk = false;
            Object curCol[] = (Object[]) colInfo.get(i);
            // On non-PostgreSQL builds the column matching uniqueColName is always declared
            // nullable, whatever index 5 holds.
            if(uniqueColName != null && !forPostgres && curCol[1].toString().equals(uniqueColName)) {
                isUserPk = true;
            }

			Long curColSubTypeId ;
			Integer maxLen ; 
			// Rows with a null index 9 carry the sub type id at 17 and the length at 25. The
			// others carry a sub type name at 24 and the length at 41.
			if (curCol[9] == null)
			{
				curColSubTypeId = (Long) curCol[17];
				maxLen = (Integer) curCol[25];
			}
			else{
				curColSubTypeId = ZDBUserDefinedTypeAPI.getSubTypeIdForName((String)curCol[24]);
				maxLen = (Integer) curCol[41];
			}
            // A missing length is passed as -1, the same value used for types without a size.
            if(maxLen == null)
            {
                maxLen = -1;
            }
            String dbColDef = ZDBMetaDataUtil.getDBDataType(ZDBUserDefinedTypeAPI.getDbTypeName(curColSubTypeId), maxLen.intValue(), (String)curCol[1], true, false);
            colStr.append(' ').append(curCol[1]).append(' ').append(dbColDef);
            boolean isNullable = isUserPk ? true : ((Boolean)curCol[5]).booleanValue();
            // Precedence makes this (no unique column and NOT NULL on a PostgreSQL build) OR an
            // explicit default in index 13; either case appends a DEFAULT clause.
            if(uniqueColName == null && !isNullable && ZDBGeneralUtil.isPGBuild() || (curCol[13] != null && !curCol[13].equals("")))
            {
                if(curCol[17].equals(ZDBUserDefinedTypeAPI.BOOLEAN))
                {
                    String datatype = curCol[13].toString();
                    // Only true, 1, t, y and yes (any case) map to DEFAULT 1; every other value
                    // gives DEFAULT 0.
                    if((datatype.equalsIgnoreCase("true")) || (datatype.equalsIgnoreCase("1")) || (datatype.equalsIgnoreCase("t")) || (datatype.equalsIgnoreCase("y")) || (datatype.equalsIgnoreCase("yes")))
                        colStr.append(" DEFAULT ").append(1);
                    else
                        colStr.append(" DEFAULT ").append(0);
                }
                else
                {
                    // PostgreSQL NOT NULL columns without a default get a type-based filler: ''
                    // for text types, the epoch for TIMESTAMP, '0' otherwise.
                    if(!isNullable && ZDBGeneralUtil.isPGBuild() && (curCol[13] == null || curCol[13].equals("")))
                    {
                        if(dbColDef.startsWith("CITEXT") || dbColDef.startsWith("TEXT") || dbColDef.startsWith("VARCHAR") || dbColDef.startsWith("CHAR")) {
                            colStr.append(" DEFAULT ''");
                        }
                        else if(dbColDef.startsWith("TIMESTAMP")) {
                            colStr.append(" DEFAULT '1970-01-01 00:00:00'");
                        }
                        else {
                            colStr.append(" DEFAULT '0'");
                        }
                    }
                    else {
                        colStr.append(" DEFAULT '").append(curCol[13]).append("'");
                    }
                }
            }
			
			// AUTO_NUMBER columns get neither NULL nor NOT NULL.
			if ( (curColSubTypeId != null) && curColSubTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
				//Dont Append, Not Null for Autonumber fields
				colStr.append(',');
			}
			else {
				String nullable = " " + ((isNullable) ? "NULL" : "NOT NULL");
				colStr.append(nullable).append(',');
			}
        }
        // Cuts off the trailing comma. With no columns left, " pk  BIGINT, " becomes " pk
        // BIGINT", so the key column is always declared.
        return colStr.substring(0, colStr.lastIndexOf(","));
    }
    
    public static ArrayList getDependentViewColInfo(Long objID, Long tableID, DBServerIpCred ipCred, ZDBRequest request) throws Exception{
        ArrayList colInfo = new ArrayList();
        ArrayList<String> colNameList = new ArrayList<>();
        ViewConfig baseTableVC = ZDBCacheAPI.getConfig(objID, request);
        ViewConfig vcCloned = ViewConfig.getClone(baseTableVC);
        colInfo = vcCloned.viewCols;
        // Names seen so far, so each column name is added once; base table columns take precedence
        // over dependent view columns.
        for(int m=0; m<colInfo.size(); m++)
        {
            Object[] colDet = (Object[]) colInfo.get(m);
            colNameList.add((String) colDet[1]);
        }
        
        ArrayList dependentViews = getAllDepTabularViews(tableID, ipCred);
        for(int j=0; j<dependentViews.size(); j++)
        {
            
            Long depViewId = (Long) dependentViews.get(j);
            ViewConfig  vc = ZDBCacheAPI.getConfig(depViewId, request);
            ArrayList<Object[]> depViewColInfo = vc.viewCols;
            for(int k=0; k<depViewColInfo.size(); k++)
            {
                Object[] depViewColDet = (Object[]) depViewColInfo.get(k);
                // Only dependent view columns with a non-null index 19 are added.
                if(depViewColDet[19] != null && !colNameList.contains((String) depViewColDet[1]))
                {
                    colInfo.add(depViewColDet);
                    colNameList.add((String) depViewColDet[1]);
                }
            }
        }
        return colInfo;
    }	
    
    public static ArrayList getAllDepTabularViews(Long tableID, DBServerIpCred ipCred) throws Exception{
        
        // Without server credentials the query runs without a slave adapter.
        RptSlaveAdapter slaveAdpt = ipCred != null ? new RptSlaveAdapter(ipCred) : null;
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllDepTabularView", new Object[][]{{"TABLEID",tableID}});
		ArrayList viewIds = SQLQueryAPI.getAsList(sql, 1, slaveAdpt);
                
                return viewIds;
    }
    
    public static boolean isTableExists(String displayName,Long dbId){
    	
    	// Any exception from the name check counts as the name being taken, so lookup failures
    	// also return true.
    	try{
    		ZDBMetaDataUtil.checkObjectNameExists(displayName, dbId);
    		return false;
    	}
    	catch(Exception e){
    		return true;
    	}
    }
}
