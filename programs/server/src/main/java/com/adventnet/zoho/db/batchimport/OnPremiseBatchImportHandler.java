/*
 * Handles batch imports whose source is an on-premise file or a cloud database, using the upload
 * flow of DataUploadHandler. constructimportProps turns request parameters and the ImportConfig
 * into a 40-slot parameter array and wraps it in the impProps field, which upload later reads. On
 * the last batch, upload moves the source's sync-detail status from 0 to 7. importEndListener then
 * records the outcome for the same connection and object: status 5 or 6 marks success and updates
 * the last sync time, and status 2 marks the sync as failed.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremiseBatchImportHandler extends DataUploadHandler
{
	private static final Logger LOGGER = Logger.getLogger(OnPremiseBatchImportHandler.class.getName());
	
	public OnPremiseBatchImportHandler()
	{

	}
	
	public OnPremiseBatchImportHandler(ZDBRequest request, boolean isNewImport, Boolean isLastBatch, Long viewID, Long dbId, String viewName, String viewDesc, ImportConfig ic) throws Exception
	{
		// The handler passes its own class name and two false flags to the base class; isLastBatch
		// is unboxed here, so a null value throws a NullPointerException.
		super(request, Boolean.valueOf(isNewImport), isLastBatch.booleanValue(),viewID, dbId, viewName, viewDesc, ic, null, "com.adventnet.zoho.db.batchimport.OnPremiseBatchImportHandler", Boolean.valueOf(false), Boolean.valueOf(false));
	}	

	public OnPremiseBatchImportHandler(Object impStr, Boolean isLastBatch) throws Exception
	{
		super(impStr, isLastBatch);
	}
	
	public ImportResult upload(final File fileObj) throws Exception
	{
		ImportResult ir = super.upload(fileObj);
		// Earlier batches only upload; the sync-detail tables are touched once, after the final
		// batch has gone through the base upload.
		if(isLastBatch)
		{
			String OnpremiseImportType = impProps.imp_FILELOCATION;
			if(OnpremiseImportType != null)
			{
				if(OnpremiseImportType.equals("CLOUDDATABASE"))
				{
					int status = ZRCloudDBAPI.getTableStatusWithObjid(impProps.imp_OBJID);
					// Only a status of 0 is moved to 7, so a table that is already in another
					// state is left as it is.
					if(status == 0)
					{
						// The connection id goes through String.valueOf before parsing, so it
						// works whether impProps holds it as a String or a number.
						ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(Long.valueOf(Long.parseLong(String.valueOf(impProps.imp_CONNECTIONID))), impProps.imp_OBJID, 7, Long.valueOf(System.currentTimeMillis()));
					}
				}
				else if(OnpremiseImportType.equals("ONPREMISEFILE"))
				{
					int status = ZROnPremiseImportAPI.getTableStatusWithObjid(impProps.imp_OBJID);
					if(status==0)
					{
						ZROnPremiseImportAPI.updateLocalFileSyncDetailsTable(Long.parseLong(String.valueOf(impProps.imp_CONNECTIONID)), impProps.imp_OBJID, 7, System.currentTimeMillis());
					}
				}
			}
		}
		return ir;
	}
	
	public static void importEndListener(final HashMap hm) throws Exception
	{
		Object[] importParams = (Object[])hm.get("IMPORTPARAMS");
		
		final Long objId = (Long)hm.get("OBJID");
		
		// Slots 2 and 27 are the ones constructimportProps fills with the import type and the
		// connection id.
		final String OnpremiseImportType = (String)importParams[2];
		final Long connId = (Long)importParams[27];
		final Integer syncStatus = Integer.valueOf(hm.get("SYNCSTATUS").toString());
		final Boolean isNewTable = Boolean.valueOf(Boolean.parseBoolean(hm.get("ISNEWTABLE").toString()));
		// Statuses 5 and 6 are both treated as success and recorded as 5 in the detail tables; any
		// status other than 2, 5 or 6 changes nothing.
		if(syncStatus.equals(5) || syncStatus.equals(6))
		{
			if(OnpremiseImportType != null)
			{
				if(OnpremiseImportType.equals("ONPREMISEFILE"))
				{
					LOGGER.log(Level.INFO,"Cloud DB sync monitor sync sucess ");
					// For local files the last sync time is updated before the detail row, and for
					// cloud databases after it; both connection types write the same status 5.
					SQLQueryAPI.executeUpdate("ZRUpdateLastSyncTimeForLocalFile", new Object[][] { { "CONNECTIONID", connId } }, new RptSQLAdapter(connId));
					ZROnPremiseImportAPI.updateLocalFileSyncDetailsTable(connId, objId, 5, System.currentTimeMillis());
					
					LOGGER.log(Level.INFO,"Cloud DB sync monitor sync update last sync time");
				}
				else if(OnpremiseImportType.equals("CLOUDDATABASE"))
				{
					LOGGER.log(Level.INFO,"Cloud DB sync monitor sync sucess ");
					ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(connId, objId, 5, Long.valueOf(System.currentTimeMillis()));
					SQLQueryAPI.executeUpdate("ZRUpdateLastSyncTime", new Object[][] { { "CONNECTIONID", connId } }, new RptSQLAdapter(connId));
					LOGGER.log(Level.INFO,"Cloud DB sync monitor sync update last sync time");
				}
			}
		}else if(syncStatus.equals(2)){
			// The failure update runs through invokeInNewTransaction, inside a transaction of its
			// own.
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				public boolean executeCode(Object callBackData) throws Exception
				{
					if(OnpremiseImportType != null)
					{
						if(OnpremiseImportType.equals("ONPREMISEFILE"))
						{
							LOGGER.log(Level.INFO,"Local File sync monitor sync failed");
							ZROnPremiseImportAPI.updateLocalFileSyncDetailsTable(connId, objId, 2, System.currentTimeMillis());
						}else if(OnpremiseImportType.equals("CLOUDDATABASE"))
						{
							LOGGER.log(Level.INFO,"Local DB sync monitor sync failed");
							ZRCloudDBAPI.updateZRCloudDBSyncDetailsTable(connId, objId, 2, Long.valueOf(System.currentTimeMillis()));
						}
					}
					return true;
				}
			}; 
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);		
		}
	}
	
	
	public void constructimportProps(final ImportConfig ic, final HashMap hm, final ZDBRequest req) throws Exception
	{
		Object[] importProps = new Object[40];
		importProps[0] = viewID;//viewId
		importProps[1] = "CSV";
		// The value LOCALFILE maps to ONPREMISEFILE and any other value to CLOUDDATABASE; a
		// missing parameter makes equals throw.
		importProps[2] = req.getParam("ZOHO_LOCAL_IMPORT_TYPE").equals("LOCALFILE") ? "ONPREMISEFILE" : "CLOUDDATABASE"; //IMPTYPE
		importProps[3] = "DFS Entries";
		// A view id of -1 forces APPEND; otherwise the type comes from the ZOHO_IMPORT_TYPE
		// request attribute, upper-cased.
		String importType = viewID.longValue() == -1L ? "APPEND" : req.getAttribute("ZOHO_IMPORT_TYPE").toString().toUpperCase();
		importProps[4] = importType;
		String matchingColsId = "";
		// Matching columns are resolved only for UPDATEADD, DELETEUPDATEADD and UPDATEONLY; every
		// other type stores an empty string.
		if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD") || "UPDATEONLY".equalsIgnoreCase(importType))
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(viewID, req);
			// The ZDBEXCOLLIST attribute takes precedence, and the ZOHO_MATCHING_COLUMNS parameter
			// is used only when that attribute is absent.
			String matchColsArr[] = (String[])request.getAttribute("ZDBEXCOLLIST");
			if (matchColsArr == null)
			{
				matchColsArr = request.getParameterValues("ZOHO_MATCHING_COLUMNS");
			}

			if (matchColsArr != null && matchColsArr.length != 0)
			{
				HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
				for (int i = 0; i < matchColsArr.length; i++)
				{
					if (i > 0)
						matchingColsId = matchingColsId + ",";
					// Lookup is by lower-cased display name, so matching ignores case; if Region
					// maps to id 12 and Id to 7, the list ["Region","Id"] builds "12,7".
					Object col[] = dispNameMap.get(matchColsArr[i].toLowerCase());
					if (col == null)
						throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT, new Object[] { matchColsArr[i] }, null);
					matchingColsId = matchingColsId + col[0];
				}

			}
		}
		importProps[5] = matchingColsId;//matchingCols
		importProps[6] = true;//sync
		importProps[7] = (req.getAttribute("DATEFORMAT") != null ? req.getAttribute("DATEFORMAT") : ic.dateFormat);//dateformat
		// With auto-identify on, the delimiter and quote characters found in the ImportConfig are
		// mapped through the upload-tool tables; otherwise the raw request parameters are stored.
		importProps[8] = (req.getBooleanParam("ZOHO_AUTO_IDENTIFY", Boolean.valueOf(false)).booleanValue()) ? UploadToolBatchImportHandler.DELIMITERCHARS.get(Character.valueOf(ic.delimChar)) : req.getParameter("ZOHO_DELIMITER");//delimiter
		importProps[9] = req.getBooleanParam("ZOHO_AUTO_IDENTIFY", Boolean.valueOf(false)).booleanValue() ? UploadToolBatchImportHandler.QUOTEDCHARS.get(Character.valueOf(ic.quoteChar)) : req.getParameter("ZOHO_QUOTED"); //quoted
		importProps[10] = ((int) ic.skipTop);//skiptop
		importProps[11] = ic.commentChar;//cmntChar
		importProps[12] = ic.onImError;//errorlmt
		importProps[13] = "";//wtrToUncat
		importProps[14] = 0;// split
		importProps[15] = 0;//uniqueIndex
		importProps[16] = "";//batchUniqueId
		String canAddNewColumn = req.getParam("ZOHO_LOCAL_CANADDNEWCOLUMN");
		// Stored as the string "true" only when the parameter is exactly "true"; a missing or
		// other value gives "false".
		importProps[17] = canAddNewColumn != null && canAddNewColumn.equals("true") ? "true" : "false";//canAddNewColumn
		importProps[18] = false;//simpleConv
		importProps[19] = false;//throwExcep
		importProps[20] = req.getIntParam("ZOHO_THOUSAND_SEP", 0);//thousandSep
		importProps[21] = req.getIntParam("ZOHO_DECIMAL_SEP", 0);//decimalSep
		importProps[22] = false;//unicheck
		importProps[23] = false;//lastBatch
		importProps[24] = 0;//intervalExec
		importProps[25] = 0;//sheetIndex
		importProps[26] = "";//filePath
		importProps[27] = req.getParam("ZOHO_LOCAL_CONNECTIONID"); //connectionId
		importProps[28] = "";//eckey
		importProps[29] = null;//fileObj
		importProps[30] = ""; //orgID
		importProps[32] = "";//email
		// Slots 31, 33 to 37 and 39 are never assigned and stay null.
		importProps[38] = null;
		impProps = new DataUploadHandler.ImportProps(importProps);
	}
}
