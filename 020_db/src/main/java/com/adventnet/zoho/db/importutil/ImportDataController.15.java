package com.adventnet.zoho.db.importutil;

import com.adventnet.client.util.DataUtils;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.ZRUserTableSeqIDGenerator;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants, ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants

{
	private static Logger logger = Logger.getLogger(ImportDataController.class.getName());	

	/**
	 * Appends the status of a particular column for a row to the report message
	 * @param status status of the column ( till this point)
	 * @param ir the import result whose report message is appended to
	 * @param statusMsg the status msg 
	 * @param colStr the string that was imported
	 * @param rowNum the row which is being processed
	 * @param colNum the column that is being processed
	 * @param req the request used for localization
	 */
	public static void setConversionStatusMsg(int status, ImportResult ir, String statusMsg,String colStr ,int rowNum,int colNum, ZDBRequest req)
	{
		// only the first 100 warned or skipped rows are reported in detail
		switch(status)
		{
		case 0:
			if(ir.warnRowCnt+ir.skipRowCnt<100)
			{
			// Here the import-failure wording is replaced by the reset wording. Case 3 replaces it
			// with the warning wording instead.
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg.replace(I18NAPI.g(req,"zrpt.importutil.importfail.err"), I18NAPI.g(req,"zrpt.importutil.import_rpt.reset")+" ")));
			}
			break;
		case 1: if(ir.warnRowCnt+ir.skipRowCnt<100){
				ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.import_rows_skip",rowNum));
			}
			break;
		case 2:
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.invalid_data",rowNum));
			break;
		case 3:if(ir.warnRowCnt+ir.skipRowCnt<100)
			{
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg.replace(I18NAPI.g(req,"zrpt.importutil.importfail.err"), I18NAPI.g(req,"zrpt.importutil.importfail.warn"))));
			}
			break;
		case -3:
			break;
		default:
			ir.reportMsg.append(I18NAPI.get(req).f("zrpt.importutil.import_rpt.throw_err",rowNum,colNum,EscapeUtil.escSplCharsAsHTML(colStr),statusMsg));
			break;
		}
	}

	
	

	/**
	 * This function sets a higher level type to a graded type.
	 * @param subType the type
	 * @return the best rated suggestion for a type
	 */
	public static Long getUpgradedType(Long subType)
	{
		// Types widen one step along POSITIVE_NUMBER, NUMBER, DECIMAL_NUMBER, PLAIN and
		// MULTI_LINE. Any other type is returned unchanged, and a null subType throws.
		if(subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER))
			return ZDBUserDefinedTypeAPI.NUMBER;
		else if(subType.equals(ZDBUserDefinedTypeAPI.NUMBER))
			return ZDBUserDefinedTypeAPI.DECIMAL_NUMBER;
		else if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER))
			return ZDBUserDefinedTypeAPI.PLAIN;
		else if(subType.equals(ZDBUserDefinedTypeAPI.PLAIN))
			return ZDBUserDefinedTypeAPI.MULTI_LINE;
		else
			return subType;

	}

	

	/**
	 * Validates if adding the specified data rows will contravene the max lines allowed for this user. If so throws an exception.
	 * @param dbTableName the table name, if the table is created already.
	 * @param request the request containing the metadata like DB etc.
	 * @param ir The actual result whose rowcounts has to be populated.
	 * @param isNewImportImplmn whether the new import implementation is in use
	 * @throws Exception FILE_EXCEEDS_IMPORT_LINES if the number of lines exceeds the allowed maximum
	 */
	public static void validateImportRowCount(String dbTableName, ZDBRequest request, ImportResult ir,boolean isNewImportImplmn) throws Exception
	{
		ZDBDomainMap dm = request.getDomainMap();

		long tableCount=0;
		String impType=getImportTypeFromReq(request);
		boolean canCommit = true;
		// A ZOHO_CANCOMMIT request parameter wins over the attribute of the same name, and commit
		// defaults to true when neither is set.
		if(request.getOptionalBooleanParam("ZOHO_CANCOMMIT")==null){
			canCommit = (request.getAttribute("ZOHO_CANCOMMIT")==null)? true : (Boolean)request.getAttribute("ZOHO_CANCOMMIT");
		}else{
			canCommit = request.getOptionalBooleanParam("ZOHO_CANCOMMIT");
		}
		boolean isGAnalyticsImport   = request.getAttribute("IS_GANALYTICS")!=null? (Boolean)request.getAttribute("IS_GANALYTICS")  : false;
		// For Google Analytics imports the ZOHO_CANCOMMIT attribute overrides the parameter
		// whenever the attribute is present.
		if (isGAnalyticsImport){
			canCommit = request.getAttribute("ZOHO_CANCOMMIT")!=null? (Boolean)request.getAttribute("ZOHO_CANCOMMIT") : canCommit;
		}

		// The existing table's row count is read only when the table exists and the import neither
		// appends nor, under the new implementation with commit disabled, truncates or deletes
		// before adding.
		if(dbTableName!=null && !(impType.equals("APPEND") || ((impType.equals("TRUNCATEADD") || impType.equals("DELETEUPDATEADD")) && (canCommit==false) && isNewImportImplmn) )){
			boolean old_row_count_model = true;
			if(ZDBGlobalSettings.get("zrresource.import.rowcheck.isenabled", "false").equals("true")) {
				try{
					/* If the DB owner's ZUID is enabled in zrresource.import.rowcheck.enable.zuids, the row count is taken from ZRResource.
					 * Otherwise, or on any exception, the "ZDBTableRowCount" query is used. */

					long objId;
					if(ir.objId == null) {
						objId = (Long) request.getAttribute("OBJID");
					}else {
						objId = ir.objId;
					}
					ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
					Long dbId = vc.getDBID();
					long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, request);

					if(ZDBGlobalSettings.isNewImplmn(zuId, "zrresource.import.rowcheck.enable.zuids")) {

						String createdByService = ZDBCacheAPI.getDBConfig(dbId, request).getCreatedByService();
						boolean isIntegReq = ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService);
						//Databases created by integration services are not counted through ZRResource
						if(!isIntegReq) {
							tableCount = ZRResource.getTableRowCountbyObjId(objId);
						}
						// This is cleared even for integration databases, so their count stays 0
						// and the row-count query is not run for them.
						old_row_count_model = false;

						logger.log(Level.SEVERE, "Zrresource row count for table:{0}",tableCount);
					}
				}catch(Exception e){
					logger.log(Level.SEVERE, "Error in fetch resource count from Zrresource table",e);
					// Any failure, including a missing OBJID attribute, falls back to the
					// row-count query.
					old_row_count_model = true;
				}
			}
			if(old_row_count_model){
				String tableCountQuery = SQLQueryAPI.getSQLString("ZDBTableRowCount", new Object[][] { { "TABLENAME", dbTableName } });
				tableCount = (Long)SQLQueryAPI.getFirstValue(tableCountQuery, null);
			}
			ir.tableRowCountOld = tableCount;
		}

		ir.totalRowCnt = ir.successRowCnt+ir.warnRowCnt+ir.skipRowCnt;
		String fileType = getFileTypeFromReq(request);

		// DATABASE imports skip the line limit, but the old table row count is still recorded.
		if(fileType!=null && fileType.equalsIgnoreCase("DATABASE")){
			return;
		}

		//check for max numOfLines
		long totalLineCnt = ir.totalRowCnt;
		// max.allowed.lines must parse as a long, or this throws.
		long maxNumLines = Long.parseLong(ZDBGlobalSettings.get("max.allowed.lines"));
		// The owner's IMPORTROWLIMIT is read only when the global limit is exceeded, and the
		// larger of the two applies. With a global limit of 500000 and a user limit of 1000000, an
		// import of 700000 rows passes.
		if( totalLineCnt > maxNumLines){
			Long zuId = (Long) request.getAttribute("ZDB_OWNER_ZU_ID");
			// The database owner's ZUID is preferred over the requesting user's.
			zuId = zuId != null ? zuId.longValue() : request.getZUID();
			long numLinesForUser = Long.parseLong(ZDBUserProps.getUserProp("IMPORTROWLIMIT", request, zuId, "0"));

			maxNumLines = numLinesForUser > maxNumLines ? numLinesForUser : maxNumLines ;
		}
		if( totalLineCnt > maxNumLines){
			throw new ZDBException(FILE_EXCEEDS_IMPORT_LINES ,new Object[]{maxNumLines, totalLineCnt, dm.getSupportMailId(request)},null);
		}
	}

	


	/**
	 * Refreshes the data in the table
	 * @param tableDet the table's details
	 * @param ic the import configuration, with the table's field names
	 * @param req the request
	 * @throws Exception
	 */
	public static ImportResult refreshData(DataObject tableDet, ImportConfig ic, ZDBRequest req) throws Exception
	{

		String tableName =(String) tableDet.getFirstValue("TableDetails", 3);
		Long tableID = (Long)tableDet.getFirstValue("TableDetails", 1);
		ZRUserTableSeqIDGenerator gen = ZDBMetaDataUtil.getZRUserTableUniqueIDGenerator(tableID);
	    ImportResult ir = parseAndWriteCSV(req, ic, gen, (StringBuilder) null, null, false, false);
      
		// Parsing happens before the delete, so a parse error returns with the table's rows
		// untouched.
		if(ir.isError){
			return ir;
		}
		
		// Existing rows are deleted before the parsed file is loaded.
		String delQry  = SQLQueryAPI.getSQLString("ZDBDeleteAndImportData",new Object[][]{{"TABLENAME",tableName}});
		SQLQueryAPI.executeUpdate(delQry, null);
		
		ZDBImportUtil.loadDataToDB(ir.parsedFile, tableName, 0, ic.fieldNames, false, false);
		
		return ir;
	}

	/**
	 * Returns the comma separated column names of the ZOHO_NOT_TOBELISTED_COLUMNS parameter.
	 * @param req the request
	 */
	public static ArrayList getHiddenColsList(ZDBRequest req){
		ArrayList list=new ArrayList(10);
		String str=req.getParam("ZOHO_NOT_TOBELISTED_COLUMNS");
		if(str!=null){
			// Empty entries between commas are dropped, while duplicates and surrounding spaces
			// are kept.
			StringTokenizer colToken=new StringTokenizer(str,",");
			while(colToken.hasMoreTokens()){
				String colDet=(String)colToken.nextToken();
				list.add(colDet);
			}
		}
		return list;
	}

	/**
	 * Used on the live edit page. Alters the column names and datatypes.
	 * @param req the request
	 * @param res the response
	 * @throws Exception
	 */
	public static ImportResult updateTable( ZDBRequestHttpImpl req,HttpServletResponse res)
	throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		DataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);

		// The request body is saved as a temp CSV and its name is set as FILENAME before the
		// import config is initialised.
		File savedFile = ZDBFileUtil.createTempFile("ImportedData", ".csv", ZDBImportUtil.IMPORTED_FILE_DIR);
		ZDBFileUtil.writeStringToTempFile(savedFile, getAsCSVString(req));
		req.setAttribute("FILENAME", savedFile.getName());
		ImportConfig ic = new ImportConfig();
		// Column types are not widened while the table is being updated.
		ic.typeUpgradable = false;
		ic.initializeForFileUploaded(req);
		ic.identifyTableSchema(true, null, req);

		List<Row> colRows = DataUtils.getRowsAsList("ColumnDetails", tableDet);
		List<Row> zdbColRows = DataUtils.getRowsAsList("ZDBColumn", tableDet);
		Object viewId = tableDet.getFirstValue("ZDBView", 1);
		Object tblId = tableDet.getFirstValue("TableDetails", 1);
		// New view columns are numbered after the current highest ZDBViewColumn index.
		int viewIndex = DataUtils.getMaxIndex(tableDet, "ZDBViewColumn", 4) + 1;
		List<Long> dbSubTypes = new ArrayList<Long>();
		ArrayList<String> dbColNames = new ArrayList<String>();
		ArrayList hiddenColsList=getHiddenColsList(req);
		boolean changesPresent = false;
		for(int i = 0, j = ic.fieldNames.size(); i < j; i++) {
			String fieldName = ic.fieldNames.get(i);
			boolean colPresent = false;
			for(int k = 0,l = colRows.size(); k < l; k++) {
				Row r = colRows.get(k);
				if(r!=null && r.get(11).equals(fieldName)){
					// A matched column row is nulled so it cannot match a second field. A repeated
					// field name therefore becomes a new column. zdbColRows is assumed to be
					// index-aligned with colRows.
					colRows.set(k, null);
					// Existing columns keep their stored subtype, not the newly detected one.
					dbSubTypes.add((Long)zdbColRows.get(k).get(4));
					dbColNames.add((String)r.get(3));
					colPresent = true;
					break;
				}
			}
			if(!colPresent) {
				changesPresent = true;
				Long subType = ic.dataTypes.get(i);
				Integer geoRole = null;
				if(GEO.equals(subType) || GEO_NUM.equals(subType)){
					geoRole = ic.geoDataTypes.get(i);
				}
				dbSubTypes.add(subType);
				Row colRow = addColumnDetails(tableDet, tblId, viewId, fieldName, subType, geoRole, viewIndex++, hiddenColsList, req, ic.getDateFormat(i));
				dbColNames.add((String)colRow.get(3));
			}
		}
		String pkColName = null;
		List<Long> delColIds = new ArrayList<Long>();
		for(int i = 0,j = colRows.size();i < j;i++){
			Row r = colRows.get(i);
			if(r!=null){
				// A leftover column with a value in column 6 is kept as the key column, and the
				// last such column wins. Every other unmatched column is deleted.
				if(r.get(6) != null) {
					pkColName = (String)r.get(3);
				}else{
					delColIds.add((Long)r.get(1));
					tableDet.deleteRow(r);
					changesPresent = true;
				}
			}
		}

		// The key column name always goes first, even when it is null.
		dbColNames.add(0, pkColName);
		
		// Schema changes go through importData. Otherwise the data is only reloaded into the
		// unchanged table.
		if(changesPresent) {
			// Both updates share one modification time for the views that reference the deleted
			// columns.
			if(delColIds.size() > 0){
				long modTime = System.currentTimeMillis();
				SQLQueryAPI.executeUpdate("ZDBUpdateModTimeForAnalysisViews", new Object[][]{{"MODTIME",modTime},{"COLIDS",delColIds.toArray()}}, null);
				SQLQueryAPI.executeUpdate("ZDBUpdateMTimeForAViews_Crit", new Object[][]{{"MODTIME",modTime},{"COLIDS",delColIds.toArray()}}, null);
			}
			ic.fieldNames = dbColNames;

			ImportResult ir = importData(req, tableDet, ic, true, null, true);
			ZDBCacheAPI.setDesignModified(objId, req);
			return ir;
		}else{

			// try loading the new data
			ic.fieldNames = dbColNames;
			return refreshData(tableDet, ic, req);
		}
	}

	/**
	 * Reads the whole request body into memory in 1000-char chunks until read returns -1.
	 */
	public static String getAsCSVString(ZDBRequestHttpImpl req) throws Exception{
		StringBuilder strBuf = new StringBuilder();
		char[] cbuf = new char[1000];
		Reader reader = req.request.getReader();
		int len = -1;
		while((len = reader.read(cbuf,0,cbuf.length)) > -1) {
			strBuf.append(cbuf,0,len);
		}
		return strBuf.toString();
	}

	/**
	 * Throws only when raiseException is false. Custom domains get the shared-user error code.
	 */
	private static void  allowedRowCountFails(long zuId, boolean raiseException,ZDBRequest req) throws Exception {
		if(!raiseException){
			long allowedRowCount=ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);
			ZDBDomainMap dm = req.getDomainMap();

			if(!dm.isCustomDomain())
				throw new ZDBException(ROWCNT_VIOLATION_CREATE_TBL,new Object[]{allowedRowCount},null);
			else
				throw new ZDBException(SHARED_USER_ROWCNT_VIOLATION,new Object[]{allowedRowCount},null);
		}

	}

    public static int getImportTransactionTimeOut() throws Exception
    {
        // Defaults to 1200, and a non-integer setting throws.
        String timeOut = ZDBGlobalSettings.get("zdb.imp.trans.timeout", "1200");
        int value = Integer.parseInt(timeOut);
        return value;
    }
    
    public static String getModifiedCreatorURL(String url) throws Exception 
    {
    	// Every occurrence of the host is replaced, but only where it sits between slashes. A
    	// "/view-perma/" segment becomes "/csv/".
    	url = url.replace("/" + ZDBGlobalSettings.get("zr.creator.host") + "/", "/" + ZDBGlobalSettings.get("zr.creator.export.host") + "/");
    	url = url.replace("/view-perma/", "/csv/");
    	return url;
    }

    private static boolean logGsheetSchNewCols(ZDBRequest req) throws Exception{
    	boolean isSchRefetch = false;
		Object gSheetFetch = req.getAttribute("GSHEETSCHORREFETCH");
		// Returns false when the attribute is absent.
		isSchRefetch = gSheetFetch != null ? (boolean)gSheetFetch : false;
    	return isSchRefetch;
    }
    
    private static void logRowsAffected(long csvRowCount , long tempTableRowCount, ImportResult ir, ZDBRequest req, String tempTableName, String additionalMessage) throws Exception {
	    long rowsDiff = csvRowCount - tempTableRowCount;
    	// Logs only when the counts differ and the setting is enabled. The details go both to the
    	// logger and to the request log parameters.
    	if(rowsDiff != 0 && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.rowcount.logs", "false"))) {
	    	logger.log(Level.INFO, "row count by parser : {0}",csvRowCount);
	    	logger.log(Level.INFO, "row count by temp table load exec : {0}",tempTableRowCount);
	    	logger.log(Level.INFO, "actual row count difference : {0}",rowsDiff);
	    	logger.log(Level.INFO, "parsed file : {0}",ir.parsedFile);
	    	logger.log(Level.INFO, "imported file : {0}",req.getAttribute("FILENAME"));
	    	logger.log(Level.INFO, "temp table name : {0}",tempTableName);
	    	logger.log(Level.INFO, "additional info : {0}",additionalMessage);
	    	RequestLogUtil.addToAddtnlLogParams(req, "ROWCOUNT MISMATCH :: Parser row count: " +csvRowCount+" :: Temp Table exec row count: " +tempTableRowCount+" :: actual row count difference: " +rowsDiff+ " :: parsed file : " +ir.parsedFile+ " :: imported file: " +req.getAttribute("FILENAME")+" :: temp table name: " +tempTableName+" :: additionalMessage: " +additionalMessage);
	    }
    }

}
