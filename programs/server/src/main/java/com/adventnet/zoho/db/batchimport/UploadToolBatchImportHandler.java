/*
 * Configures one kind of batch CSV import on top of DataUploadHandler and sends the mail that
 * follows it. The constructors only forward to the parent. constructimportProps fills a positional
 * property array from the import config and request, and stores it in the inherited impProps
 * field. importEndListener is a static end hook that reads a status map and sends a success mail,
 * sends an error mail in a new transaction, or does nothing. Both mail builders take the request
 * and ids from that map, build a localized body line by line, and log any failure instead of
 * throwing it.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadToolBatchImportHandler extends DataUploadHandler{
	private static final Logger LOGGER = Logger.getLogger(UploadToolBatchImportHandler.class.getName());
	public UploadToolBatchImportHandler() {   }

	public UploadToolBatchImportHandler(ZDBRequest request, boolean isNewImport, Boolean isLastBatch, Long viewID, Long dbId, String viewName, String viewDesc, ImportConfig ic) throws Exception {
		
        // The string literal spells this class's own qualified name and will not follow a rename;
        // null and two false flags fill the parent's remaining arguments.
        super(request,isNewImport,isLastBatch,viewID,dbId,viewName,viewDesc,ic,null,"com.adventnet.zoho.db.batchimport.UploadToolBatchImportHandler",false,false);
    }
	 public UploadToolBatchImportHandler(Object impStr,Boolean isLastBatch) throws Exception {	super(impStr, isLastBatch);}
	 
	 /**
	  * SYNCSTATUS and ISNEWTABLE must be present, because toString is called on both before any
	  * branch. Status 5 or 6 sends the success mail only for a new table, status 2 sends the error
	  * mail, and any other status does nothing. For example, SYNCSTATUS 6 with ISNEWTABLE "false"
	  * sends nothing.
	  */
	 public static void importEndListener(final HashMap hm) throws Exception
		{
			Integer syncStatus = Integer.valueOf(hm.get("SYNCSTATUS").toString());
			Boolean isNewTable = Boolean.parseBoolean(hm.get("ISNEWTABLE").toString());
			if (syncStatus.equals(5) || syncStatus.equals(6))
			{
				if(isNewTable == true){
						sendSuccessMail(hm);
				 }
			}
				else if (syncStatus.equals(2))
				{
					// Exceptions from building or sending the mail are caught inside
					// sendErrorMail, so this callback always returns true.
					ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
						public boolean executeCode(Object callBackData) throws Exception
						{
							sendErrorMail(hm);
							return true;
						}
					};
					ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
				}
		}
	
	 
	 private static String getSuccessMailSub(ZDBRequest req, String originaltablename) throws Exception
	 {
		 return I18NAPI.get(req).f("zrpt.importutil.batchimport.success_sub", originaltablename);
	 }
	 
	 private static String getErrorMailSub(ZDBRequest req, String orinalTableName) throws Exception
	 {
		 return I18NAPI.get(req).f("zrpt.importutil.batchimport.failure_sub" , orinalTableName);
	 }
	 
	 private static String getServerDomainURL(long dbId, ZDBRequest req, ZDBDomainMap dm) throws Exception{
		String url = null;
		if(dm.isCustomDomain()){
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
			url = "https://" + dbConfig.getDomainName();
		} else {
			url = dm.getServerURL(req);
		}
		return url;
	}
	 
	 /**
	  * OBJID must name an existing view, because its config supplies the database name (viewDet
	  * slot 20) and the table name (slot 1, also used in the subject). Any failure, including a
	  * missing key or a bad cast, is logged at SEVERE and never reaches the caller.
	  */
	 private static void sendSuccessMail(HashMap hm) throws Exception
	 {
		 try{
			ZDBRequest request = (ZDBRequest) hm.get("REQUEST");		 
			Long objId = (Long)hm.get("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,request);
			Long dbId = (Long) hm.get("DBID");
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dbId, request);		
			String fullName=(String)request.getAttribute("USERTAG");	 
			String url = dm.getServerURL(request);	 
			String viewOwner = (String) request.getAttribute("ZDB_OWNER_EMAIL");	
			String userTimeZone = ZDBZIDUtil.getUserTimeZone(viewOwner);
		    Date lastDate = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat ("MMMM dd, yyyy hh:mm:ss a z");
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
			formatter.setTimeZone(TimeZone.getTimeZone(userTimeZone));
			String impTime = formatter.format(lastDate);
			String msg;
			msg = I18NAPI.get(request).f("zrpt.importutil.sch_task.hi", fullName) + ", \n\n";
			msg = msg + I18NAPI.get(request).f("zrpt.importutil.batchimport.success_prefix", ZDBDomainAPI.getProductName(request)) + " " + "\n\n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.common.home.dbname") + " " + vc.viewDet[20] + " \n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.common.tblname") + ": " + vc.viewDet[1] + " " + "\n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.batchimport.timeoffailure") + " " + impTime + "\n";
			// For example, dbId 42 and objId 7 give a link ending in /workspace/42/view/7 after
			// the server URL and reports context.
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.table_link") + " " + url + request.getReportsContextName() + "/workspace/"  + dbId  + "/view/" + objId; 
			msg = msg + I18NAPI.get(request).f("zrpt.importutil.batchimport.mailSuffix", dm.getProductName(request));
			String subject = getSuccessMailSub(request, vc.viewDet[1].toString());	 
			ZDBMailUtil.send(subject, msg,  viewOwner, dm.getSupportMailId(request),dm.getSupportMailId(request), true, false, dm.getEMailSuffix(request), "system_generated",dm.getDomainName(), null);
		 }
		 catch(Exception e)
	 		{
			 LOGGER.log(Level.SEVERE, "Error in sending batch import success mail", e);
	 		}	 
	 }
	 
	 /**
	  * Unlike the success mail, this works without a view. The table name starts as VIEWNAME and
	  * the database name as slot 1 of the DBConfig details; both are replaced from the view config
	  * only when OBJID is non-null and not -1. ERRORMSG is substituted into the failure prefix,
	  * and failures are logged and swallowed.
	  */
	 private static void sendErrorMail(HashMap hm) throws Exception
	 {
		 try{
			ZDBRequest request = (ZDBRequest) hm.get("REQUEST");	
			Long objId = (Long)hm.get("OBJID");
			String tableName = (String) hm.get("VIEWNAME");
			Long dbId = (Long) hm.get("DBID");
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
			String dbName = (String) dbConfig.getDBDetails()[1];
			if(objId != null && objId != -1L) {			 
				ViewConfig vc = ZDBCacheAPI.getConfig(objId,request);
				tableName = (String) vc.viewDet[1];
				dbName = (String) vc.viewDet[20];
			}			
			ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dbId, request);
			String url = dm.getServerURL(request);	 
			String viewOwner = (String) request.getAttribute("ZDB_OWNER_EMAIL");	
			String userTimeZone = ZDBZIDUtil.getUserTimeZone(viewOwner);
		    Date lastDate = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat ("MMMM dd, yyyy hh:mm:ss a z");
			formatter.setTimeZone(TimeZone.getTimeZone(userTimeZone));
			String impTime = formatter.format(lastDate);			
			String fullName = (String)request.getAttribute("USERTAG");
			String msg;
			msg = I18NAPI.get(request).f("zrpt.importutil.sch_task.hi", fullName) + ", \n\n";
			msg = msg + I18NAPI.get(request).f("zrpt.importutil.batchimport.failure_prefix", ZDBDomainAPI.getProductName(request), hm.get("ERRORMSG")) + " " + "\n\n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.common.home.dbname") + " " + dbName + " \n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.common.tblname") + ": " + tableName + " " + "\n";
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.batchimport.timeoffailure") + " " + impTime + "\n";			
			msg = msg + I18NAPI.getValForRequest(request, "zrpt.importutil.sch_task.table_link") + " " + url + request.getReportsContextName() + "/workspace/"  + dbId  + "/view/" + objId; 
			msg = msg + I18NAPI.get(request).f("zrpt.importutil.batchimport.mailSuffix", dm.getProductName(request));
			String subject = getErrorMailSub(request, tableName);
			ZDBMailUtil.send(subject, msg,  viewOwner, dm.getSupportMailId(request), dm.getSupportMailId(request), true, false, dm.getEMailSuffix(request), "system_generated",dm.getDomainName(), null);
		 }
		 catch(Exception e)
	 		{
			 LOGGER.log(Level.SEVERE, "Error in sending batch import failure mail", e);
	 		}	 
	 }
	 
	 /**
	  * Keys are boxed Character values, so only a Character lookup matches. The NUL character
	  * stands for no quoting and maps to 0.
	  */
	 public static final HashMap QUOTEDCHARS = getQuotedCharList();
	 public static HashMap getQuotedCharList()
	 {
			HashMap hm = new HashMap();
			hm.put('\0', 0);
			hm.put('\'', 1);
			hm.put('"',2);
			return hm;
	 }
	 
	 /**
	  * Used when auto-identify is on; for example, a detected ';' becomes code 2 and a tab becomes
	  * 1.
	  */
	 public static final HashMap DELIMITERCHARS = getDelimiterCharList();
	 public static HashMap getDelimiterCharList()
	 {
		 HashMap hm = new HashMap();
		 hm.put(',',0);
		 hm.put('\t',1);
		 hm.put(';',2);
		 hm.put(' ', 3);
		 hm.put('|',4);
		 hm.put('-', 5);
		 hm.put(':',6);
		 return hm;
	 }
	 
	/**
	 * Slot meanings are fixed by position, so inserting or reordering slots shifts every later
	 * one. Slots 33 to 37 and 39 are never assigned and stay null.
	 */
	@Override
	public void constructimportProps(ImportConfig ic, HashMap hm, ZDBRequest req) throws Exception{
		 Object[] importProps = new Object[40];
		 importProps[0] = viewID;
		 importProps[1] = "CSV";
		 importProps[2] = "LOCALDRIVE";
		 importProps[3] = "DFS Entries";
		 // A viewID of -1 always forces APPEND. Otherwise ZOHO_IMPORT_TYPE must be a request
		 // attribute, since toString is called on it, and it is uppercased: "updateadd" becomes
		 // UPDATEADD.
		 String importType = viewID.longValue() == -1 ? "APPEND" : req.getAttribute("ZOHO_IMPORT_TYPE").toString().toUpperCase();
     importProps[4] = importType;

     String matchingColsId = "";
     // Only these three types resolve matching columns; any other type leaves slot 5 as an empty
     // string.
     if (importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATEONLY".equalsIgnoreCase(importType))
     {
         ViewConfig vc = ZDBCacheAPI.getConfig(viewID, req);
         // Each comma-separated name is lowercased and looked up in the view's lowercase
         // display-name map, and the first element of the entry found is appended. For example,
         // "Region,Id" with entries starting 101 and 102 yields "101,102". An unknown name aborts
         // with IMPORT_MATCHING_COLUMN_NOT_PRESENT.
         String[] matchColsArr = request.getParameter("ZOHO_MATCHING_COLUMNS").split("\\,");
         if (matchColsArr != null && matchColsArr.length != 0)
         {
             HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
             for (int i = 0; i < matchColsArr.length; i++)
             {
                 if (i > 0)
                 {
                     matchingColsId += ",";
                 }
                 Object[] col = dispNameMap.get(matchColsArr[i].toLowerCase());
                 if(col == null){
                 	throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT, new Object[] {matchColsArr[i]},null);
                 }
                 else{
                	 matchingColsId += col[0];
                 }
             }
         }
     }
     importProps[5] = matchingColsId;
		 importProps[6] = ic.headerPresent;	
		 // A DATEFORMAT request attribute overrides the config's date format.
		 importProps[7] = req.getAttribute("DATEFORMAT") != null ? req.getAttribute("DATEFORMAT") : ic.dateFormat;
		 // With ZOHO_AUTO_IDENTIFY true, the detected characters become codes through the tables
		 // above, and a character missing from a table gives null. Otherwise the raw
		 // ZOHO_DELIMITER and ZOHO_QUOTED parameters pass through.
		 importProps[8] = req.getBooleanParam("ZOHO_AUTO_IDENTIFY", false) ? DELIMITERCHARS.get(ic.delimChar) :  req.getParameter("ZOHO_DELIMITER");
		 importProps[9] = req.getBooleanParam("ZOHO_AUTO_IDENTIFY", false) ? QUOTEDCHARS.get(ic.quoteChar) :  req.getParameter("ZOHO_QUOTED");
		 importProps[10] = ic.skipTop;
		 importProps[11] = ic.commentChar;
		 importProps[12] = ic.onImError;
		 importProps[13] = "";
		 importProps[14] = 0;
		 importProps[15] = 0;
		 importProps[16] = "";
		 importProps[17] = "true";
		 importProps[18] = false;
		 importProps[19] = false;
		 // Only the two separator slots come from request parameters, defaulting to 0; the
		 // neighbouring slots hold fixed constants.
		 importProps[20] = req.getIntParam("ZOHO_THOUSAND_SEP", 0);
		 importProps[21] = req.getIntParam("ZOHO_DECIMAL_SEP", 0);
		 importProps[22] = false;
		 importProps[23] = false;
		 importProps[24] = 0;
		 importProps[25] = 0;
		 importProps[26] = "";
		 importProps[27] = null;
		 importProps[28] = "";
		 importProps[29] = null;
		 importProps[30] = "";
		 importProps[31] = "";
		 importProps[32] = "";
		 importProps[38] = null;

		 impProps=new ImportProps(importProps);
	}
	
}
