package com.adventnet.zoho.db.api;

import com.adventnet.client.util.DataUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes,RecruitConstants,ConnectorConstants,ZCampaignsConstants 
{
    private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());
    
    /**
     * The import source is stored as a view property only when the parameter is present.
     */
    public static void logImportSourceIfAny(long objId,ZDBRequest req) throws Exception
    {
        //Log import source
        String importSource = req.getParameter("_IMPORT_SOURCE");
        if(importSource != null)
        {
            AdminAction.addViewProps("IMPORT_SOURCE", importSource,objId , req);
        }            
    }
    
     private boolean isTblDesignModified(ZDBRequestHttpImpl request, DataObject tableDet, ImportConfig ic, List<Long> delColIds, ArrayList<String> dbColNames, StringBuffer debug) throws Exception
    {
        ic.initializeForFileUploaded(request);

        setImportCSVConfigAttr(ic, request);

        ic.identifyTableSchema(true, null, request);
        
        // ZOHO_INTEGRATION must be set as a Boolean before this call; a missing attribute fails
        // when unboxed.
        boolean integration = (Boolean)request.getAttribute("ZOHO_INTEGRATION");
        debug.append(" ZOHO_COLSINCSV :: ").append(ic.fieldNames.toString());
        debug.append(" ZOHO_IDENTIFIEDTYPES :: ").append(ic.dataTypes.toString());
        
        if(integration)
        {
            ImportDataController.changeUserSpecifiedDataType(request, ic);
        }
        debug.append(" ZOHO_MAPPEDCOLS :: ").append(ic.fieldNames.toString());
        debug.append(" ZOHO_MAPPEDDATATYPES :: ").append(ic.dataTypes.toString());
        
        List<Row> colRows = DataUtils.getRowsAsList("ColumnDetails", tableDet);
        List<Row> zdbColRows = DataUtils.getRowsAsList("ZDBColumn", tableDet);
        Object viewId = tableDet.getFirstValue("ZDBView", 1);
        Object tblId = tableDet.getFirstValue("TableDetails", 1);
        // New columns get consecutive view positions after the highest existing one.
        int viewIndex = DataUtils.getMaxIndex(tableDet, "ZDBViewColumn", 4) + 1;
        
        List<Long> dbSubTypes = new ArrayList();
	ArrayList hiddenColsList = ImportDataController.getHiddenColsList(request);
        boolean changesPresent = false;
        for(int i=0,j=ic.fieldNames.size(); i<j; i++)
        {
            String fieldName = (String)ic.fieldNames.get(i);
            Long fieldDatatype = (Long)ic.dataTypes.get(i);
            int k=0, l=colRows.size();
            for(; k<l; k++)
            {
                Row r = colRows.get(k);
                if(r == null || !r.get(11).equals(fieldName))
                {
                    continue;
                }
                // Relies on the ColumnDetails and ZDBColumn rows for a column sitting at the same
                // index. A name match with a different type does not stop the scan. That field
                // then falls through to k == l and is added as a new column, while the old row is
                // left for the deletion loop below.
                if(zdbColRows.get(k).get(4).equals(fieldDatatype))
                {
                    // Nulling the slot marks the column as kept. A second field with the same name
                    // cannot match it, and the deletion loop skips it.
                    colRows.set(k, null);
                    dbSubTypes.add((Long)zdbColRows.get(k).get(4));
		    dbColNames.add((String)r.get(3));
                    break;
                }
            }
            if(k == l)
            {
                changesPresent = true;
                dbSubTypes.add((Long)ic.dataTypes.get(i));
                // A geo role is passed only for GEO and GEO_NUM types; every other type gets null.
                Integer georole = !ZDBMetaDataConstants.GEO.equals(ic.dataTypes.get(i)) && !ZDBReportAPIUtil.GEO_NUM.equals(ic.dataTypes.get(i))? null: (Integer)ic.geoDataTypes.get(i);
                Row colRow = ImportDataController.addColumnDetails(tableDet, tblId, viewId, fieldName, (Long)(ic.dataTypes.get(i)), georole, (viewIndex++), hiddenColsList, request, null);
		dbColNames.add((String)colRow.get(3));
                debug.append("::CHANGED_COLUMN::" +fieldName+"::"+fieldDatatype);
            }
        }
        
	String pkColName = null;
        int j1 = colRows.size();
        // Every row still non-null here was matched by no incoming field. A row with a value at
        // index 6 is kept and taken as the key column. All others are deleted along with the
        // formula columns that depend on them.
        for(int i1=0; i1<j1; i1++)
        {
            Row r = colRows.get(i1);
            if(r == null)
            {
                continue;
            }
            if(r.get(6) != null)
            {
		pkColName = (String)r.get(3);
                continue;
            }
            Long colId = (Long)r.get(1);
            delColIds.add(colId);
            List<Row> zdbFormulaColumnRows = DataUtils.getRowsAsList("ZDBFormulaColumn", tableDet);
            List<Row> zdbInvFormulaColsRows = DataUtils.getRowsAsList("ZDBInvFormulaCols", tableDet);
            List<Row> zdbInvAggFormulaColRows = DataUtils.getRowsAsList("ZDBInvAggFormulaCols", tableDet);
            ArrayList<Long> delForColIds = new ArrayList<Long>();
            // Collects the formulas that reference the deleted column directly. Index 2 holds the
            // referenced column and index 1 the formula.
            for(int k=0; k<zdbInvFormulaColsRows.size(); k++)
            {
                Row ifcr = zdbInvFormulaColsRows.get(k);
                Long refColId = (Long)ifcr.get(2);
                Long formulaId = (Long)ifcr.get(1);
                if(colId.equals(refColId))
                {
                    delForColIds.add(formulaId);
                }
            }
            if(delForColIds.size() > 0)
            {
                checkNAddChildFormulaColumns(delForColIds, zdbInvAggFormulaColRows, delForColIds);
                for(int l=0; l<zdbFormulaColumnRows.size(); l++)
                {
                    Row fcr = zdbFormulaColumnRows.get(l);
                    Long formulaId = (Long)fcr.get(1);
                    if(delForColIds.contains(formulaId))
                    {
                        tableDet.deleteRow(fcr);
                    }
                }
            }
            debug.append("::DELETE_COLUMN::" +(String)r.get(11)+"::"+(Long)r.get(1));
            tableDet.deleteRow(r);
            changesPresent = true;
        }
	// The key column name always goes first. It stays null when no unmatched row has a value at
	// index 6, and then null is inserted at index 0.
	dbColNames.add(0, pkColName);
        return changesPresent;
    }
     
    /**
     * Expands delForColIds to every aggregate formula that depends on a formula in
     * compareFormulaIds, directly or through other aggregates. Each recursion passes only the ids
     * found at that level. Example: A uses the deleted column, B aggregates A and C aggregates B;
     * starting with [A], the list ends as [A, B, C].
     */
    private void checkNAddChildFormulaColumns(ArrayList<Long> delForColIds, List<Row> zdbInvAggFormulaColRows, ArrayList<Long> compareFormulaIds)
    {
        ArrayList<Long> involvedFormulaIds = new ArrayList<Long>();
        for(int i=0; i<zdbInvAggFormulaColRows.size(); i++)
        {
            Row iafc = zdbInvAggFormulaColRows.get(i);
            Long refFormulaId = (Long)iafc.get(2);
            if(compareFormulaIds.contains(refFormulaId))
            {
                Long invAggFormulaId = (Long)iafc.get(1);
                involvedFormulaIds.add(invAggFormulaId);
            }
        }
        if(involvedFormulaIds.size() > 0)
        {
            delForColIds.addAll(involvedFormulaIds);
            checkNAddChildFormulaColumns(delForColIds,zdbInvAggFormulaColRows,involvedFormulaIds);
        }
    }

    public void setColumnDetailsinImportConfig(ImportConfig ic,ViewConfig config)
    {
        ArrayList<Boolean> isFieldNullble = new ArrayList< >();
        for(int j = 0 ;j < ic.fieldNames.size() ; j++)
        {
            boolean isNullable = true;
            for(int i = 1 ; i<config.viewCols.size();i++)
            {
                // Names are compared exactly here, unlike newColFound, which trims and ignores
                // case. Entry 0 is skipped. A field with no match stays nullable, and if several
                // entries match, the last one wins.
                if(config.viewCols.get(i)[2].equals(ic.fieldNames.get(j))) // Getting the column name which matches the column name in the csv report.
                {
                    isNullable = Boolean.parseBoolean(config.viewCols.get(i)[5].toString());
                }
            }
            isFieldNullble.add(isNullable);
        }
        ic.fieldnullable = isFieldNullble;
    }
    private ImportResult getExistImportReport(ZDBRequestHttpImpl request, Long dbId, Object[] details, ArrayList<String> fieldNames, ArrayList<Long> dataTypes ,ArrayList<String> originalFields, ArrayList<Long> originalTypes,ArrayList<String> dateFormatArr,ImportConfig ic,ViewConfig config) 
    throws Exception
    {
        setImportConfigAttr(ic, request, fieldNames, dataTypes);
        Boolean restoreDateFormat = request.getAttribute("USESAVED_COLUMNDATEFORMATS") != null ? Boolean.parseBoolean((String) request.getAttribute("USESAVED_COLUMNDATEFORMATS")) : false;
        LOGGER.log(Level.INFO, "restoreDateFormat : "+restoreDateFormat);
        restoreSubTypesToOriginal(ic,originalFields,originalTypes,dateFormatArr,restoreDateFormat);
        // Formats from the JSON override the restored ones only for the fields named in it. A
        // parse failure is logged, and the import goes on with the restored formats.
        if (request.getAttribute("COLUMNDATEFORMATS") != null && !((String) request.getAttribute("COLUMNDATEFORMATS")).trim().equals("")) {
            try{
            org.json.JSONObject jsonData = new org.json.JSONObject(request.getAttribute("COLUMNDATEFORMATS").toString());
                for(int j = 0;j < ic.fieldNames.size() ; j++)
                {
                    if(jsonData.has(ic.fieldNames.get(j)) && jsonData.get(ic.fieldNames.get(j))!= null)
                    {
                        ic.dateFormatArr.set(j, jsonData.get(ic.fieldNames.get(j)).toString());
                    }
                }
            }catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"Exception in parsing dateformat : ",e);
            }
           
        }
        // Same precondition as above: the attribute must be present to unbox.
        Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
        if (integMode) {
            ImportDataController.changeUserSpecifiedDataType(request, ic);
        }
        request.setAttribute("DBID", dbId);
        setColumnDetailsinImportConfig(ic,config);
        
        boolean newColFoundInInputfile = newColFound(config, ic,request);
        boolean newColTruncated = false;
        
        // The row-count check can be turned off per user; it is on by default.
        if(newColFoundInInputfile && "true".equals(ZDBUserProps.getUserProp("enable.row.count.check.for.addcolumn",request, request.getZUID(),"true")))
        {
            Long tableId = ZDBMetaDataUtil.getTableIdForObjectId(config.viewId);                
            Long tableRowCount = (Long) SQLQueryAPI.getFirstValue("ZRGetUserTableRowCount", new Object[][]{{"TABLEID", tableId}, {"CREATEDSERVICE", ZDBMetaDataAPI.SERVICE_ARRAY}}, new RptSQLAdapter(tableId));

            // Truncation happens only above the limit. With the default of 100000, a table of
            // 150000 rows drops the new columns, but one of exactly 100000 does not.
            if(tableRowCount != null && tableRowCount > Long.parseLong(ZDBGlobalSettings.get("max.row.allowed.for.newcolumn.addition","100000")))
            {
                truncateNewColumnsForLargeTable(config,ic, request,fieldNames,dataTypes);
                newColTruncated = true;
            }
        }

        ImportResult ir = ImportDataController.existImportCSVFile(request, ic, dbId);
        
        if(newColTruncated)
            ir.reportMsg.append(I18NAPI.getValForRequest(request, "zrpt.importutil.import_rpt.newColAddition"));
        
        return ir;
    }
    
    /**
     * Refills the caller's fieldNames and dataTypes in place. Every field is kept, but a field
     * whose trimmed name matches no existing column display name, ignoring case, gets data type -2
     * instead of its identified type. The lists in ic are replaced only when the view has at least
     * one column.
     */
    private boolean truncateNewColumnsForLargeTable(ViewConfig vc,ImportConfig ic, ZDBRequest req ,ArrayList fieldNames, ArrayList dataTypes) throws Exception
    {
        ArrayList colInfo = ImportDataController.getColumnInfo(vc.viewId, req);
        String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);
        ArrayList<String> selCols = new ArrayList<String>();
        boolean newColFound = false;
        for (int i = 0; i < colDisplayNames.length; i++) {
            selCols.add(colDisplayNames[i]);
        }
        fieldNames.clear();
        dataTypes.clear();
        if (selCols != null && selCols.size() > 0) {
            for (int j = 0; j < ic.fieldNames.size(); j++) {
                String actCol = ic.fieldNames.get(j);
                boolean isSelected = false;
                for (int i = 0; i < selCols.size(); i++) {
                    String impCol = selCols.get(i);
                    if (actCol.trim().equalsIgnoreCase(impCol)) {
                        isSelected = true;
                        break;
                    }
                }
                fieldNames.add(ic.fieldNames.get(j));
                if (isSelected) {
                    dataTypes.add(ic.dataTypes.get(j));
                }
                else {
                    newColFound = true;
                    dataTypes.add((long)-2);
                }
            }
            ic.fieldNames = fieldNames;
            ic.dataTypes = dataTypes;
        }
        
        return newColFound;
    }

    
    /**
     * Returns true if any field's trimmed name matches no existing column display name, ignoring
     * case. A view with no columns always gives false.
     */
    private boolean newColFound(ViewConfig vc, ImportConfig ic,ZDBRequest req) throws Exception {
        ArrayList colInfo = ImportDataController.getColumnInfo(vc.viewId, req);
        String[] colDisplayNames = ImportDataController.getDBColInfo(colInfo, 2);
        ArrayList<String> selCols = new ArrayList<>();
        boolean newColFound = false;
        for (int i = 0; i < colDisplayNames.length; i++) {
            selCols.add(colDisplayNames[i]);
        }
        if (selCols != null && selCols.size() > 0) {
            for (int j = 0; j < ic.fieldNames.size(); j++) {
                String actCol = ic.fieldNames.get(j);
                boolean isExisting = false;
                for (int i = 0; i < selCols.size(); i++) {
                    String impCol = selCols.get(i);
                    if (actCol.trim().equalsIgnoreCase(impCol)) {
                        isExisting = true;
                        break;
                    }
                }
                if(!isExisting)
                    newColFound = true;
            }
        }
        return newColFound;
    }
	
    private ImportResult directlyCreateTableFromCSV(ZDBRequestHttpImpl request, Object dbId, ArrayList fieldNames, ArrayList dataTypes) throws Exception 
    {
        ImportConfig ic = new ImportConfig();
        setImportConfigAttr(ic, request, fieldNames, dataTypes);
        ArrayList<Boolean> fieldsNullable = new ArrayList<Boolean>();
        for(int j=0; j<ic.fieldNames.size(); j++)
        {  
            fieldsNullable.add(Boolean.TRUE);
        }
        ic.fieldnullable = fieldsNullable;
        // A newly created table accepts empty values in every column and lets column types be
        // upgraded.
        ic.typeUpgradable = true;
        ImportResult ir = ImportDataController.importCSVFile(request, ic, dbId,null , true);
        return ir;
    }


    /**
     * DELIMITER, QUOTED, THOUSAND_SEPARATOR and DECIMAL_SEPARATOR hold indexes into the arrays
     * below, not characters. Example: DELIMITER "1" selects tab and QUOTED "2" selects the double
     * quote. A non-numeric or out-of-range index throws.
     */
    private void setImportCSVConfigAttr(ImportConfig ic, ZDBRequestHttpImpl request)
    {
        final char[] DELIMITERS = {',', '\t', ';', ' ', '|'};
        final char[] QUOTED = {0, '\'', '\"'};
        final char[] THOUSAND_SEPARATOR = {',', '.', ' ', '\''};
        final char[] DECIMAL_SEPARATOR = {'.', ','};

        String delim = (String)request.getAttribute("DELIMITER");
        String quoted = (String)request.getAttribute("QUOTED");
        String dateFormat = (String)request.getAttribute("DATEFORMAT");
        String thousandSeparator = (String)request.getAttribute("THOUSAND_SEPARATOR");
        String decimalSeparator = (String)request.getAttribute("DECIMAL_SEPARATOR");
	String updateField = null;

        String onFormatError = (String)request.getAttribute("ZOHO_ON_IMPORT_ERROR");
        // 0 = set column empty, 1 = skip row, 2 = abort import
        int onImError = 0;
        // An absent or unrecognised value leaves 0, so empty columns are set.
        if (onFormatError != null)
        {
            if (onFormatError.equalsIgnoreCase("SETCOLUMNEMPTY"))
                onImError = 0;
            else if (onFormatError.equalsIgnoreCase("SKIPROW"))
                onImError = 1;
            else if (onFormatError.equalsIgnoreCase("ABORT"))
                onImError = 2;
        }
        ic.onImError = onImError;

        boolean autoIdentifyConfigs = "true".equalsIgnoreCase((String)request.getAttribute("AUTOIDENTIFY"));
        // Without auto-identification, the delimiter and quote must be given explicitly.
        if(!autoIdentifyConfigs)
	{
            updateField = "";
            if(delim == null || delim.trim().length() < 1)
                ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_DELIMITER", request);
            if(quoted == null || quoted.trim().length() < 1)
                ZDBCommonExceptionAPI.throwParamNotFound("ZOHO_QUOTED", request);
        }

	boolean entered = false;
	if (delim != null && delim.trim().length() > 0)
	{
	    updateField = "MULTI:DELIM,";
	    ic.delimChar = DELIMITERS[Integer.parseInt(delim)];
	    entered = true;
	}
	if (quoted != null && quoted.trim().length() > 0)
	{
	    if(!entered)
	    {
		updateField = "MULTI:";
		entered = true;
	    }
	    updateField += "QUALIFY,";
	    ic.quoteChar = QUOTED[Integer.parseInt(quoted)];
	}

	if (dateFormat != null && dateFormat.trim().length() > 0)
	{
	    if(!entered)
	    {
		updateField = "MULTI:";
		entered = true;
	    }
	    updateField += "DATE,";
	    ic.dateFormat = dateFormat;
	}

	// SKIPTOP is required; a missing or non-numeric value makes parseInt throw.
	ic.skipTop = Integer.parseInt((String)request.getAttribute("SKIPTOP"));

	if(!entered)
	{
	    updateField = "MULTI:";
	    entered = true;
	}
	updateField += "HEADER,";
	ic.headerPresent = true;
	
	// Builds a list such as "MULTI:DELIM,QUALIFY,HEADER," with a trailing comma. HEADER is always
	// appended, so the value is never left empty.
	ic.updateField = updateField;

        if (thousandSeparator != null && thousandSeparator.trim().length() > 0)
            ic.separators[0] = THOUSAND_SEPARATOR[Integer.parseInt(thousandSeparator)];

        if (decimalSeparator != null && decimalSeparator.trim().length() > 0)
            ic.separators[1] = DECIMAL_SEPARATOR[Integer.parseInt(decimalSeparator)];
    }

}
