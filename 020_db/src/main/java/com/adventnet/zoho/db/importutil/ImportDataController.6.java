package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.ZDBOnPremiseDatabase;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.google.gson.Gson;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import java.sql.DataTruncation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ImportDataController extends TxnViewController 
                                  implements WebConstants, JavaScriptConstants, SQLQueryColConstants, ZDBImportErrorCodes, ZDBImportConstants,ZDBReportAPIConstants, ZDBMetaDataConstants, ZDBCommonErrorCodes, ZDBSecurityConstants, ZDBPaymentErrorCodes,ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants, ConnectorConstants, ZRGeoRedisConstants
{
	/*
	 * Gathers the import settings of a request, saves them for the object owner
	 * (or hands them to the DB owner through hm), and writes the import audit record.
	 */
	public static void storeImportDetails(ZDBRequest request, HashMap hm, boolean isNew, ImportConfig ic, ImportResult ir) throws Exception
	{
	    // A failed import returns here, so nothing is saved and no audit row is written for it.
	    if(ir.isError)
	    {
	        return;
	    }
	    DBConfig dbConfig = ZDBCacheAPI.getDBConfig(ir.dbId, request);
		//from request
		String fileType     		= ("GSHEET".equalsIgnoreCase(request.getRequiredParam("FILETYPE")) && request.getBooleanParam("ISBUSINESSACCOUNT", Boolean.FALSE)) ? "GOOGLE_TEAMDRIVE" : request.getRequiredParam("FILETYPE");
	    String fileLocation 		= request.getRequiredParam("LOCATION");
	    String fileName     		= request.getRequiredParam("ZDBFILENAME");
	    // WEB uses the AUTHTYPE parameter when it is present; FTP is always 1; any other location,
	    // or WEB without the parameter, is 0. A non-numeric AUTHTYPE throws NumberFormatException.
	    int authType = (fileLocation.equals("WEB") && request.getParameter("AUTHTYPE")!= null) ?  Integer.parseInt(request.getParameter("AUTHTYPE")) : fileLocation.equals("FTP") ? 1 : 0;
	    String  fileIndex           = ZipImportUtil.getExtension(fileName);
	    String firstRowHeader  		= request.getRequiredParam("FIRSTROWISFIELDS");
        // For rdata files the header flag comes from the parsed config, and the FIRSTROWISFIELDS
        // value is ignored.
        if(fileIndex.equalsIgnoreCase("rdata")){
            firstRowHeader = Boolean.toString(ic.headerPresent);
        }
	    String dateFormat      	 	= request.getParameter("ZOHO_DATE_FORMAT");
	    String delimiter  			= request.getParameter("ZOHO_DELIMITER");
	    String qualifier 			= request.getParameter("ZOHO_QUOTED");
	    String skipRow  			= request.getParameter("ZOHO_SKIPTOP");
	    String commentChar 			= ((request.getParameter("ZOHO_COMMENTCHAR") == null)?"":request.getParameter("ZOHO_COMMENTCHAR"));
	    String onImpError   		= request.getParameter("ZOHO_ON_FORMAT_ERROR");
	    Object sheetNos         	= (request.getParameter("ZDBSHEETNO") != null) ? request.getParameter("ZDBSHEETNO") : request.getAttribute("SHEETNO");
	    Object gSheetName           = request.getParameter("ZDBGSHEETNAME");
        Object docName              = request.getParameter("DOCNAME");    
        Object fileSubtype 			= request.getParameter("ZDBFILESUBTYPE");
        Object connectionId 		= request.getAttribute("CONNECTIONID");
        Object onPremiseDBName      = request.getParameter("ONPREMISEDBNAME");
        Object onPremiseQueryType   = request.getParameter("ONPREMISEQUERYTYPE");
        Object onPremiseTBName      = request.getParameter("ONPREMISETBNAME");
        Object onPremiseSchema      = request.getParameter("ONPREMISESCHEMA");
        Object onPremiseCustomQuery = request.getParameter("ONPREMISECUSTOMQUERY");
        Object sheetName            = request.getAttribute("ZDBSHEETNAME");
        
        // Query type 1 keeps the table name and drops the custom query. Any other non-null type
        // keeps the query and drops the table name. When no type is given, both are kept.
        if(onPremiseQueryType != null && ZDBOnPremiseDatabase.getObjectAsInt(onPremiseQueryType) == 1){
            onPremiseCustomQuery = null;
        }
        else if(onPremiseQueryType != null){
            onPremiseTBName = null;
        }
        Boolean importHiddenRow        = request.getBooleanParam("IMPORTHIDDENROWS", false);
        Boolean importHiddenCol        = request.getBooleanParam("IMPORTHIDDENCOLS", false);
        String  thousandSeparator   = request.getParameter("ZOHO_THOUSAND_SEP");
	    String  decimalSeparator    = request.getParameter("ZOHO_DECIMAL_SEP");
        Boolean hasFormulaCols      = false;
        Boolean retainColNames      = request.getBooleanParam("RETAIN_COLNAMES", false);
	    request.getBooleanParam("ISAUTHENTICATED", false);
	    Long workBookId 		= (Long)hm.get("WORKBOOKID");
        Long msAccessDbId = (Long)hm.get("MSACCESSSBID");
        Long s3ConnectionId = (Long)hm.get("S3CONNECTIONID");
        // Auth type 6 needs an S3 connection id before its signature details can be stored, so a
        // new sequence value is drawn when hm has none. It is put back into hm so the caller sees
        // the same id.
        if (s3ConnectionId == null && authType == 6){
            s3ConnectionId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBImportProps.S3CONNECTIONID");
        }
        hm.put("S3CONNECTIONID", s3ConnectionId);
        String msAccessTableName = (String)hm.get("MASACCESSTABLENAME");
        String msAccessCustomQuery = (String)hm.get("MASACCESSCUSTOMQUERY");
        List<Object[]> urlParamsList = (LinkedList)hm.get("URLPARAMSINFO");
         Integer schFailWarnCount = null;
		if(isNew)
		{
		    // A DB-level SCH_FAILURE_CONFIG overrides the request value. It must be numeric, or
		    // parseInt throws.
		    if(dbConfig.getDBProp("SCH_FAILURE_CONFIG") == null){
		        schFailWarnCount = request.getOptionalIntParam("ZDBSCHFAILWARNCOUNT");
		    }else{
		        schFailWarnCount = Integer.parseInt(dbConfig.getDBProp("SCH_FAILURE_CONFIG"));
		    }
		}

		
		long zuid                       = request.getZUID();
		boolean isObjOwner              = ZDBSecurityAPI.isUserObjectOwner(ir.objId, zuid, request);
	    boolean isDBAdminOrDBOwner      = ZDBSecurityAPI.isDBOwner(ir.dbId, request);
       	boolean canDBOwnerOverrideimpProps = false; 

		//whose values are got differently when edit and new
		String prevFileName  		= "";
		String importType    		= "";
	    String matchingColsId 		= "";	
	    boolean saveImpProps = true;
		    
	    ViewConfig vc = ZDBCacheAPI.getConfig(ir.objId, request);
		if(isNew)
		{
		    // An IMPORTTYPE attribute wins. Otherwise GINTEG defaults to TRUNCATEADD and every
		    // other location to APPEND.
		    importType    		= ((request.getAttribute("IMPORTTYPE") != null)?request.getAttribute("IMPORTTYPE").toString():("GINTEG".equals(fileLocation) ? "TRUNCATEADD" : "APPEND"));
		}
		else
		{
            importType = request.getRequiredParam("ZDBEXIMPORTTYPE");
            // Matching columns are resolved case-insensitively through lower-cased display names
            // into a comma-joined id list. For example, "Region" and "City" with ids 11 and 12
            // give "11,12". An unknown name aborts with IMPORT_MATCHING_COLUMN_NOT_PRESENT.
            if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATE".equalsIgnoreCase(importType) )
            {
                String[] matchColsArr = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
                if(matchColsArr != null && matchColsArr.length != 0)
                {
                    HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
                    for(int i = 0; i < matchColsArr.length; i++)
                    {
                        if(i > 0)
                        {
                            matchingColsId += ",";
                        }
                        Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
                        if(col == null)
                        {
                            throw new ZDBException(IMPORT_MATCHING_COLUMN_NOT_PRESENT, new Object[] {matchColsArr[i]}, null);
                        }
                        matchingColsId += col[0];
                    }
                }
            }
            // On edit the stored failure-warning count (slot 24) is carried over. The stored
            // location (slot 2) decides whether a DB owner may override.
            Object[] impProps = vc.getScheduleSet();
            if(impProps!=null){
                schFailWarnCount = (impProps[24]!= null)? (Integer) impProps[24]:null;
                // For a scheduled import whose new settings do not pass canScheduleImport with 2,
                // the stored settings are left untouched.
                if(ZDBImportSchedule.isScheduled(getRequiredObjIdFromRequest(request))!=null){
                		if(ZDBImportSchedule.canScheduleImport(fileLocation, firstRowHeader, connectionId) !=2){
                		    saveImpProps = false;
                		}
    		    	}
                // A DB owner may override only when switching to WEB or FTP from another location,
                // or when nothing is stored yet.
                if(("WEB".equals(fileLocation) || "FTP".equals(fileLocation)) && !(impProps[2].equals("WEB") || impProps[2].equals("FTP"))){
                		canDBOwnerOverrideimpProps = true;
                }
            }
            else if("WEB".equals(fileLocation) || "FTP".equals(fileLocation)){
                canDBOwnerOverrideimpProps = true;
            }
		}
		if(saveImpProps){
		    // Slot positions are fixed. Slot 2 and slot 24 are read back by position on edit, so
		    // any reordering must keep them in step.
		    Object[] impProps = new Object[40];
			impProps[0] = ir.objId;
			impProps[1] = fileType;
			impProps[2] = fileLocation;
			impProps[3] = fileName;
			impProps[4] = importType;
			impProps[5] = matchingColsId;
			impProps[6] = firstRowHeader;
			impProps[7] = dateFormat;
			impProps[8] = delimiter;
			impProps[9] = qualifier;
			impProps[10] = skipRow;
			impProps[11] = commentChar;
			impProps[12] = onImpError;
			impProps[13] = prevFileName;
			impProps[14] = 0;
			impProps[15] = sheetNos;
			// Slot 16 is set only when exactly one of the sheet name and document name is given.
			// With both or neither it stays null.
			if(gSheetName==null && docName!=null)
			{
			    impProps[16] = docName;
			}
			else if(gSheetName!=null && docName==null)
			{
				impProps[16] = gSheetName;
			}
            impProps[17] = "false";
            impProps[18] = importHiddenRow;
            impProps[19] = importHiddenCol;
            impProps[20] = thousandSeparator;
            impProps[21] = decimalSeparator;
            impProps[22] = hasFormulaCols;
            impProps[23] = retainColNames;
            impProps[24] = schFailWarnCount;
            impProps[25] = authType;
            impProps[26] = fileSubtype;
            impProps[27] = connectionId;
            impProps[28] = onPremiseDBName;
            impProps[29] = onPremiseQueryType;
            impProps[30] = onPremiseTBName;
            impProps[31] = onPremiseSchema;
            impProps[32] = onPremiseCustomQuery;
            impProps[33] = workBookId;
            impProps[34] = sheetName;
            impProps[35] = msAccessDbId;
            impProps[36] = msAccessTableName;
            impProps[37] = msAccessCustomQuery;
            impProps[38] = null;
            impProps[39] = s3ConnectionId;
            Object[] impFTPProps = null;
            Object[] impOAuthProps = null;
            Object[] impHawkProps=null;
            Object[] impAWSSignatureProps=null;
            if("FTP".equals(fileLocation))
            {
                impFTPProps = new Object[6];
                impFTPProps[0] = ir.objId;
                impFTPProps[1] = request.getParameter("FTPHOST");
                // FTPPORT must be present and numeric, or parseInt throws before anything is
                // stored.
                impFTPProps[2] = Integer.parseInt(request.getParameter("FTPPORT"));
                impFTPProps[4] = request.getParameter("FTPPATH");
                impFTPProps[3] = request.getParameter("FTPPROTOCOL");
                impFTPProps[5] = request.getParameter("SFTPAUTHTYPE");
            }
            // Only the object owner writes the settings directly. A DB owner or admin gets them as
            // JSON in hm under IMPORTPROPERTIES and URLPROPERTIES, and other users save nothing.
            if (isObjOwner)
            {
                ZDBImportUtil.setImportProps(impProps);
                if("FTP".equals(fileLocation))
                {
                    ZDBImportUtil.storeFTPImportDetails(impFTPProps);
                }
                else if("WEB".equals(fileLocation))
                {
                    if(authType == 2 || authType == 3)
                    {
                        impOAuthProps = ZRWebOAuthUtil.getOAuthInfo(request);
                        // Slot 0 of the OAuth and Hawk records is the object id. For AWS it is the
                        // S3 connection id instead.
                        impOAuthProps[0] = ir.objId;
                        ZDBImportUtil.storeWebOAuthImportDetails(impOAuthProps);
                    }
                    else if(authType == 5){
                        impHawkProps = ZAWebAuthenticationUtil.getHawkInfo(request);
                        impHawkProps[0]=ir.objId;
                        ZDBImportUtil.storeWebHawkImportDetails(impHawkProps);
                    }
                    else if(authType == 6){
                        impAWSSignatureProps = ZAWebAuthenticationUtil.getAWSSignatureInfo(request);
                        impAWSSignatureProps[0]=s3ConnectionId;
                        ZDBImportUtil.storeWebAWSImportDetails(impAWSSignatureProps);
                    }
                }
                ZDBImportUtil.setURLProps(urlParamsList, ir.objId);
                ZDBImportUtil.setDateFormat(vc, ic, ir.objId);
                // The single-id overload is used only when this global setting is "true". It
                // defaults to "false".
                if(Boolean.parseBoolean(ZDBGlobalSettings.get("import.update.dependenttable.modtime.ondataimport", "false")))
                {
                    ZDBCacheAPI.setConfigModified(ir.objId ,request);
                }
                else
                {
                    ZDBCacheAPI.setConfigModified(new Long[]{ir.objId},request);
                }
            }
            else if(isDBAdminOrDBOwner & canDBOwnerOverrideimpProps & saveImpProps){
                Gson gson = new Gson();
                    ArrayList impPropsList = new ArrayList();
                    impPropsList.add(impProps);
                    impPropsList.add(impFTPProps);
                    String importpropJsonstr = gson.toJson(impPropsList);
                    hm.put("IMPORTPROPERTIES", importpropJsonstr);
                    String urlPropsList = gson.toJson(urlParamsList);
                    hm.put("URLPROPERTIES", urlPropsList);
            }
		}
		// Setting the SKIPAUDITLOG attribute to any value suppresses the audit row.
		if(request.getAttribute("SKIPAUDITLOG")==null){
			// Start and end time are the same value, taken after the import has run.
			Long importTime = System.currentTimeMillis();
			String truncatedReportMsg = ir.reportMsg.toString();
			// On PG builds the report is cut to 65535 characters. For example, a 70000-character
			// report keeps its first 65535.
			if(ZDBGeneralUtil.isPGBuild()) {
				int reportsMsgLength = 0;
				if(ir.reportMsg.length() > 65535) {
					reportsMsgLength = 65535;
				}
				else {
					reportsMsgLength = ir.reportMsg.length();
				}
				truncatedReportMsg = ir.reportMsg.substring(0, reportsMsgLength);
			}
		    // Only DataTruncation is caught and logged. Any other failure of the audit insert
		    // propagates to the caller.
		    try{
		    	SQLQueryAPI.executeUpdate("ZDBSetImportAudit",new Object[][]{
					    	{	"OBJID",      		ir.objId},
						    {	"IMPORTEDTIME", 	importTime},								
							{	"TOTCOLS", 			hm.get("IM_TOTALCOL")},
							{	"SUCCESSCOLS",      hm.get("IM_SUCCESSCOL")},
							{	"TOTROWS", 	        hm.get("IM_TOTAL")},
							{	"SUCCESSROWS", 	    hm.get("IM_SUCCESS")},
							{	"WARNROWS", 	    hm.get("IM_WARN")},
							{	"FAILROWS", 	    hm.get("IM_FAIL")},
							{	"ERRORREPORT", 	    truncatedReportMsg},
							{	"IMPORTTIMEEND", 	importTime},
							{	"IMPORT_STR", 		TemplateAPI.NULL_OBJECT},
							{	"IMPORTTYPE",       importType},
							{   "ZUID",             zuid}
					},null);
		   }catch(DataTruncation dt){
			   System.err.println("Data Truncation Error in import audit message(ERRORREPORT): "+ dt.getMessage());
		   }
		}
	}
}
