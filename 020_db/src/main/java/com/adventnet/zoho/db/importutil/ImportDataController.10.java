package com.adventnet.zoho.db.importutil;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants {

	public void parseData(ZDBRequestHttpImpl request, StringBuilder resText, boolean isFirstTime, boolean isForNewTable) throws Exception {

        ImportConfig ic = new ImportConfig();
		JSONObject jsonResp = new JSONObject();

		ic.typeUpgradable = isForNewTable;
		
		ImportStatus.updateImportProgress(request, I18NAPI.g(request,"zrpt.importutil.importstatus.ParsingData"), false);

        String fileType = request.getParameter("FILETYPE");
        String location = (String)request.getParameter("LOCATION");
        String isGDriveCSV = request.getAttribute("ISGDRIVECSV") != null ? request.getAttribute("ISGDRIVECSV").toString() : "false";
        String fileSubType = request.getParameter("ZDBFILESUBTYPE");
        String fileName = request.getParameter("FILENAME");
        String fileIndex = "";
        if(fileName != null) {
            fileIndex = ZipImportUtil.getExtension(fileName);
        }

        boolean isIntegXLSHTMFile = ZDBIntegrationUtil.isIntegFile(fileType) && ("HTML".equals(fileSubType) || "XLS".equals(fileSubType) || "XLSX".equals(fileSubType));

        // Spreadsheet, HTML and database sources always parse with a comma delimiter and a
        // double-quote qualifier. A Google Sheet gets this only when it is not a Drive CSV and was
        // not pasted in.
        if("HTML".equalsIgnoreCase(fileType) || "DATABASE".equalsIgnoreCase(fileType) || "CLOUDDATABASE".equalsIgnoreCase(location) || "XLS".equalsIgnoreCase(fileType) || "XLSX".equalsIgnoreCase(fileType) || ("GSHEET".equalsIgnoreCase(fileType) && isGDriveCSV.equals("false") &&  !"PASTEDATA".equals(location)) || isIntegXLSHTMFile)
			{
				ic.delimChar = ',';
				ic.quoteChar = '"';
				ic.updateField = "MULTI:DELIM,QUALIFY";
			}

        if("MSACCESS".equals(fileType)){
            ic.dateFormat = (String)request.getAttribute("DATEFORMAT");
        }
		if("rdata".equalsIgnoreCase(fileIndex))
		{
			String header = (String)request.getAttribute("header");
			// For an rdata file, any value other than "absent" in the header attribute means the
			// first row is a header.
			ic.headerPresent = !header.equals("absent");
		}
        // A first upload initialises from the uploaded file. Later calls re-read the CSV settings
        // the user changed.
        if(isFirstTime) {
            ic.initializeForFileUploaded(request);
        }
        else {
            ic.initializeForCSVConfigChange(request);
        }
		ic.identifyTableSchema(isFirstTime, null, request);
		ic.generateTable(jsonResp, isForNewTable, request, fileType);
		int colWidth = 150;

		Long objID = null;
		ArrayList colInfo = new ArrayList();
        if(!isForNewTable) 
		{
			// get column params
			objID = (Long) request.getAttribute("OBJID");
			// A request attribute takes precedence over the request parameter. The parameter is
			// required only when the attribute is missing.
			if (objID == null) {
				objID = request.getRequiredLongParam("OBJID");
			}
			colInfo = getColumnInfo(objID, request);
			ArrayList<Boolean> isFieldNullble = new ArrayList<Boolean>();
			// Nullability is matched by column name, using element 2 of each column row. A field
			// with no matching column counts as nullable. If several columns match, the last one
			// wins.
			for(int j=0;j<ic.fieldNames.size();j++)
			{
				boolean isNullable = true;
				for(int i=0;i<colInfo.size();i++)
				{
					if(((Object[]) colInfo.get(i))[2].equals(ic.fieldNames.get(j)))
					{
						isNullable = Boolean.parseBoolean(((Object[]) colInfo.get(i))[5].toString());
					}
				}
				isFieldNullble.add(isNullable);
			}
			ic.fieldnullable = isFieldNullble;
		}
		JSONArray colHead = new JSONArray();
		JSONArray colHeadArr = new JSONArray();
		JSONArray dateTypeRow = new JSONArray();
        for(int i = 0; i < ic.fieldNames.size(); i++) {
			// The field name fills the first three slots. Slot six is nullability, which is always
			// true for a new table. The last slot is the field's position, so rows stay aligned
			// with fieldNames.
			JSONArray colHeadInfo = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\",\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\",\"" + EscapeUtil.escSplCharsAsJS(ic.fieldNames.get(i)) + "\"," + false + "," + false + "," + (isForNewTable?true:ic.fieldnullable.get(i)) + ",TEXT," + null + "," + null + "," + null + "," + colWidth + "," + i + "]");
			colHead.put(colHeadInfo);
			JSONObject colHead_new = new JSONObject();
			colHead_new.put("name",ic.fieldNames.get(i));
			colHead_new.put("datatype",ic.dataTypes.get(i));
			colHeadArr.put(colHead_new);
			dateTypeRow.put(ic.dateFormatArr.get(i));
		}
		jsonResp.put("colHead", colHead);
		jsonResp.put("columnHeaders", colHeadArr);
		jsonResp.put("dateFormat", dateTypeRow);
		jsonResp.put("csvConfig", ic.generateDefaultCSVConfigFunc(request));
		if(!isForNewTable) {
			StringBuilder colStr = new StringBuilder(255);
			colStr.append("");
			for(int i = 0; i < colInfo.size(); i++) {
				Object colData[] = (Object[]) colInfo.get(i);
				// Only columns whose element 19 is null are listed.
				if(colData[19] == null) {
					colStr.append("[");
					colStr.append("'"+colData[1]+"' ,");
					colStr.append("'" +EscapeUtil.escSplCharsAsJS(colData[2])+"', ");
					// Element 60 is used in place of 17 when it is set. Element 61 is used in
					// place of 6 unless it is "RELCOL".
					if(colData[60] != null) {
						colStr.append(colData[60]+",");
					}else {
						colStr.append(colData[17]+",");
					}
					if(colData[60] != null && !colData[61].equals("RELCOL")) {
						colStr.append("'" +colData[61]+"'," );
					}else {
						colStr.append("'" +colData[6]+"'," );
					}
					if(colData[63] != null) {
						colStr.append("'"+EscapeUtil.escSplCharsAsJS(colData[63])+"'" );
					}else {
						colStr.append("");
					}
					colStr.append("],");
				}
			}
			String cStr = "";
			// Drops the trailing comma. With no listed columns this yields an empty array.
			if(colStr.length() >=1 ) {
				 cStr = colStr.substring(0,(colStr.length()-1)).toString();
			}
			// generateTable must already have put "grid_param" into the response; otherwise
			// getJSONObject throws.
			jsonResp.getJSONObject("grid_param").put("originalColInfo", new JSONArray("["+cStr+"]"));
	}
		// Join detection runs only for new tables, only when the global setting is "true", and
		// never for DATABASE imports.
		if(isForNewTable && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.autojoin", "false")) && !fileType.equals("DATABASE")) {
			ArrayList colHeaderList = new ArrayList();
			ArrayList subTypeList = new ArrayList();
			String whereCond = "";
			for(int j=0;j<ic.fieldNames.size();j++) {
				colHeaderList.add(ic.fieldNames.get(j));
				// Two fields A and B give: cd.DISPLAY_NAME like 'A' OR cd.DISPLAY_NAME like 'B'.
				whereCond += (whereCond.length() > 0 ? " OR cd.DISPLAY_NAME like '"+EscapeUtil.escSplCharsAsSQL(ic.fieldNames.get(j))+"'" : "cd.DISPLAY_NAME like '"+EscapeUtil.escSplCharsAsSQL(ic.fieldNames.get(j))+"'" );
				subTypeList.add(Long.valueOf(ic.dataTypes.get(j).longValue()));
			}
		findNoOfJoins(colHeaderList,subTypeList,whereCond,request,jsonResp);

		}
        resText.append(jsonResp.toString());
    }
	//Identifies the Identified Join if any exist
	public void findNoOfJoins(ArrayList colHeaderList,ArrayList subTypeList,String whereCond,ZDBRequestHttpImpl request,JSONObject jsonResp) throws Exception {
			HashMap joinList = new HashMap();
            // A DBID of 0, or one that is absent, skips the lookup, and no IDENTIFIEDJOINS key is
            // added.
            Long dbId = request.getLongParam("DBID",0L);
            if(dbId != 0L) {
                String sql = SQLQueryAPI.getSQLString("ZDBGetColsListForLookup", new Object[][]{{"DBID",dbId}, {"DISPLAYNAMES",whereCond}});
                List result = SQLQueryAPI.getAsListOfArray(sql,null);
                JSONArray joins = new JSONArray();
                Long colCount=0L;
                HashMap tableList = new HashMap();
                for(int j=0;j<colHeaderList.size();j++) {
                	// Date, auto-number and relation columns are never join candidates, and they
                	// are not counted in colCount.
                	if(subTypeList.get(j) == ZDBUserDefinedTypeAPI.DATE || subTypeList.get(j) == DATE_AS_DATE || subTypeList.get(j) == AUTO_NUMBER || subTypeList.get(j) == ZDBUserDefinedTypeAPI.RELCOL || subTypeList.get(j) == REFCOL)
					{
						continue;
					}
                	colCount++;
                    for(int i=0;i<result.size();i++) {
                         Object row[] = (Object[])result.get(i);
						 // The display name match ignores case. joinList makes sure each header is
						 // considered at most once.
						 if(row[6].toString().equalsIgnoreCase(colHeaderList.get(j).toString()) && joinList.containsKey((String)colHeaderList.get(j)) == false){
						 	if (subTypeList.get(j).equals(row[7]) && !row[9].equals(6) && !subTypeList.get(j).equals(CURRENCY) && !subTypeList.get(j).equals(PERCENT))
							{
								// tableList holds at most one join per matched table, keyed by
								// element 0. A later column replaces it only when ishigher ranks
								// its subtype above the stored one.
								if(tableList.get((Long)row[0]) == null) {
                                    String s = row[0]+"."+row[3]+"."+row[5]+"."+row[1]+"."+row[4];
									JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
									joinList.put(colHeaderList.get(j).toString(),join);
                                    Object test[] = {(Long)row[7],join};
                                    tableList.put((Long)row[0],test);
								} else {
                                    Object allowedJoin[]=(Object[])tableList.get((Long)row[0]);
                                    if(ishigher((Long)row[7],(Long)allowedJoin[0])){
                                        String s = row[0]+"."+row[3]+"."+row[5]+"."+row[1]+"."+row[4];
            							JSONArray join = new JSONArray("[\"" + EscapeUtil.escSplCharsAsJS(colHeaderList.get(j).toString()) + "\",\"" + EscapeUtil.escSplCharsAsJS(s) + "\"]");
                                        tableList.put((Long)row[0],new Object[]{(Long)row[7],join});
                                        joinList.put(colHeaderList.get(j).toString(),join);
                                    }
                                }
                            }   

							
                         }
                   }
								
                }
               // Only the surviving join for each table is emitted. A header that was replaced
               // stays in joinList but is not output.
               Iterator it = tableList.keySet().iterator();
               while(it.hasNext()) {
                    Object arr[]=(Object[])tableList.get(it.next());
                    joins.put(arr[1]);
               }
            // When any eligible column exists, an empty array is still added as long as
            // getColListCombo returns a value.
            if(colCount > 0 && this.getColListCombo(dbId) != null ) {
				jsonResp.put("IDENTIFIEDJOINS", joins);
            }
		}
		
	}
		public static void createTableDetails(DataObject tableDetails, ImportConfig ic, String tableName, Object dbId, ArrayList<Integer> invalidCols, String tableDesc, ZDBRequest request, int sampleViewStatus) throws Exception 

	{
		Boolean isJSONimp = ImportConfig.isJSONFileType(request);
		Boolean isXMLimp = ImportConfig.isXMLFileType(request);
		Long curTime = System.currentTimeMillis();
        Long folderId = request.getOptionalLongParam("FOLDERID");
		
		// The owner email comes from the attribute when present. The owner ZUID is taken from the
		// attribute only during a batch update.
		Row tblRow = ZDBMetaDataUtil.addNewTableDetails(tableDetails, dbId, tableName, tableDesc, 0, curTime, request.getAttribute("ZDB_OWNER_EMAIL")!=null?(String)request.getAttribute("ZDB_OWNER_EMAIL"):request.getEmailId(), 0,folderId,sampleViewStatus,request.getAttribute("ZDB_OWNER_ZU_ID")!=null && request.getAttribute("BATCHUPDATE")!=null?(Long)request.getAttribute("ZDB_OWNER_ZU_ID"):ZDBSecurityAPI.getZUID(),request);
		Object viewId = tableDetails.getFirstValue("ZDBDBObject", 1);
		Object tblId = tblRow.get(1);
						
		int viewIndex = 0;
		ArrayList hiddenColsList = getHiddenColsList(request);
		
		for (int i=0; i<ic.fieldNames.size(); i++) {
			Long subType = ic.dataTypes.get(i);
			Integer geoRole = GEO.equals(subType) || GEO_NUM.equals(subType) ? ic.geoDataTypes.get(i) : null;
			
			// Subtype -2 marks a column that cannot be created. It is recorded in invalidCols and
			// skipped without using up a view index, so view positions stay 1, 2, 3 … with no
			// gaps.
			if(subType == -2L) {
				invalidCols.add(i);
				continue;
			}
			String colName = ic.fieldNames.get(i);
			if("__ZDBID".equals(colName)) {
				colName = colName + "1";
			}
			int thousandSep=ic.getSeparatorIndex(ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL,ic.separators[0]);
			int decimalSep=ic.getSeparatorIndex(ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL,ic.separators[1]);
			Row colDet = addColumnDetails(tableDetails, tblId, viewId, colName, subType, geoRole, viewIndex++ + 1, hiddenColsList, request,ic.getDateFormat(i),ic.getCRMConfig(i),thousandSep,decimalSep);
			// On-premise builds store the column id directly. Other builds wrap it in a
			// UniqueValueHolder.
			Object colId = ZDBUtil.IS_ONPREMISE_BUILD ? colDet.get("COLUMN_ID") : ((UniqueValueHolder)colDet.get("COLUMN_ID")).getValue();
			
			if(isJSONimp||isXMLimp){
				// allowedNodes is indexed like fieldNames, so each created column maps to its own
				// JSON or XML node.
				String jsonNodeString = ic.allowedNodes.get(i);
				
				Row jsonNodeColMap = JSONUtil.createJSONNodeColumnMap(colId, jsonNodeString);
				tableDetails.addRow(jsonNodeColMap);
			}
		}	
		// Runs once, after every column row has been added.
		ZDBMetaDataUtil.validateTable(tableDetails,true);
		
	}

	public static Row addColumnDetails(DataObject tableDetails, Object tblId, Object viewId, String colName, Long subType, Integer geoRole, int viewIndex, ArrayList hiddenColsList, ZDBRequest req, String dateFormat) throws Exception 
	{
		// Without CRM settings, both separator indexes default to 0.
		return addColumnDetails(tableDetails,tblId,viewId,colName,subType,geoRole,viewIndex,hiddenColsList, req,dateFormat,null,0,0);
	}
		public static Row addColumnDetails(DataObject tableDetails, Object tblId, Object viewId, String colName, Long subType, Integer geoRole, int viewIndex, ArrayList hiddenColsList, ZDBRequest req, String dateFromat,Object[] crmConfigArr,int thousandSep,int decimalSep) throws Exception {
		String dataType;
		// On builds other than PostgreSQL, a date-only subtype is stored as DATETIME.
		if(!ZDBGeneralUtil.isPGBuild() && subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
			dataType = "DATETIME";
		}else {
			dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		}
		Row colDet = ZDBMetaDataUtil.createColumnDetails(tblId, colName, dataType, ZDBUserDefinedTypeAPI.getMaxSize(subType), subType);
		if(subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
			// Auto-number columns get false in slot 5. Every other subtype gets true.
			colDet.set(5,false);
		} else {
			colDet.set(5,true);
		}
		if(PersistenceInitializer.onSAS()&&(subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())) {
			colDet.set(6, true);
		}
		tableDetails.addRow(colDet);
		
		Object colId = colDet.get("COLUMN_ID");
		boolean toBeListed = true;

		if(hiddenColsList.contains(colName))
		{
			toBeListed = false;
		}

		Row zdbCol = ZDBMetaDataUtil.createZDBColumn(viewId, colId, subType, geoRole,toBeListed,colName);
		tableDetails.addRow(zdbCol);
				
		Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId, colId, viewIndex);
		ZDBMetaDataUtil.setNumericFormat(zdbViewCol,subType,thousandSep,decimalSep);
		// An explicit format takes precedence over the request's ZOHO_DATE_FORMAT. A CRM config
		// overrides both, even when its value is null.
		String dateFormatStr=dateFromat!=null?dateFromat:req.getParam("ZOHO_DATE_FORMAT");
		if(crmConfigArr!=null) {
			dateFormatStr=(String)crmConfigArr[1];
			Integer decimalPlace=(Integer)crmConfigArr[2];
			Boolean negaSign=(Boolean)crmConfigArr[3];
			Boolean isVisible = (Boolean)crmConfigArr[5];
			// Decimal places apply only to decimal and currency columns. The negative-sign flag
			// applies only to currency.
			if(decimalPlace !=null && (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER)||subType.equals(ZDBUserDefinedTypeAPI.CURRENCY))) {
				zdbViewCol.set(11,decimalPlace);
			}
			if(negaSign!=null && subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
				zdbViewCol.set(14,negaSign);
			}
			if(isVisible!=null) {
                zdbViewCol.set(5,isVisible);
            }
		}
		// A date format is stored only for the two date subtypes.
		if((subType.equals(ZDBUserDefinedTypeAPI.DATE)||subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))&&dateFormatStr!=null) {
			zdbViewCol.set(15,dateFormatStr);
		}
		//List default hidden columns as hidden in the table
		if(hiddenColsList.contains(colName)) //is default hidden Col
		{
			zdbViewCol.set(5, false);
		}
		tableDetails.addRow(zdbViewCol);
		return colDet;
	}
	private static ImportResult importData(ZDBRequest request, DataObject tableDetails, ImportConfig ic, StringBuilder enterData) throws Exception
	{		
		// Delegates with both boolean flags set to false.
		return importData(request, tableDetails, ic, false, enterData, false);
	}
}
