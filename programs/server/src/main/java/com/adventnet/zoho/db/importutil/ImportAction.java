/*
 * Struts action for import scheduling and sync, dispatching on the required ZDBACTION parameter.
 * execute handles on-demand refresh and Google content fetching itself and passes every other
 * action to the TxnAction superclass. executeInTxn saves and removes schedules, queues one-off
 * syncs for multi-sheet workbooks and MS Access databases, returns import settings, previews a
 * sheet of an uploaded file and reauthenticates cloud storage. Each branch that takes an object id
 * first checks that the caller owns the object's database, reading the database id from index 6 of
 * the view configuration. Output is written straight to the response, and executeInTxn always
 * returns null, so no forward follows.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegErrorCodes;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ImportAction extends TxnAction implements SQLQueryColConstants, ZDBIntegErrorCodes, ZDBIntegConstants{
	
	/**
	 * REFRESHNOW and ZDBFETCHGDOCS are handled here rather than in executeInTxn; ZDBFETCHGDOCS
	 * works on the raw servlet request and response and has no ownership check in this method.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		
		String action=req.getRequiredParam("ZDBACTION");
		if(action.equals("REFRESHNOW"))
                {
                    Long objId = req.getRequiredLongParam("OBJID");
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
                    Long dbId = (Long)vc.viewDet[6];
                    ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
                    ZDBImportSchedule.refreshNow(req);
                }else if(action.equals("ZDBFETCHGDOCS")){
                   ZDBGoogleIntegAPI.getGoogleContent(request, response);
                }
                else
		{
			return super.execute(mapping,form,request,response);
	    	}
		return null;
	}

	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");
                // Both schedule actions share this branch. WORKBOOKID takes precedence over
                // MSACCESSDBID when both are sent; with neither, the single object named by OBJID
                // is updated.
                if(action.equals("SCHEDULESET") || action.equals("ZROPSCHEDULESET"))
		{
			Object workbookid = req.getParam("WORKBOOKID"); 
			Object msaccessdbid = req.getParam("MSACCESSDBID"); 
			if(workbookid == null && msaccessdbid == null)
			{
				Long objId = req.getRequiredLongParam("OBJID");
                                ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
                                Long dbId = (Long)vc.viewDet[6];
                                ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.savesch"));
                            
				ZDBImportSchedule.updateImportProps(req, objId); 
                                
                                ZDBCacheAPI.setDBConfigModified(dbId, req);
			}else if(workbookid != null)
			{
				String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdFromWorkbookid", new Object[][]{{"WORKBOOKID", workbookid}});
				ArrayList res = SQLQueryAPI.getAsList(sql,1,null);
				// DBID only seeds dbId. Each loop pass replaces it with the database of that
				// object, so the configuration marked modified below belongs to the last object,
				// and DBID is used only when the workbook has no objects.
				Long dbId = req.getRequiredLongParam("DBID");
				for (int i = 0; i < res.size(); i++)
				{
					Long objid = (Long) res.get(i);
					ViewConfig vc = ZDBCacheAPI.getConfig(objid,req);
					dbId = (Long)vc.viewDet[6];
                                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.savesch"));
                                        
					ZDBImportSchedule.updateImportProps(req, objid);
					
				}
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				String schedulerName = req.getRequiredParam("SCHEDULERNAME");
				// Without SCHEDULETIMEZONE, the time zone is looked up from the email of the
				// caller's ZUID.
				String scheduleTimeZone = req.getParam("SCHEDULETIMEZONE", ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID())));
                                String userName, password;
                                // ISFTP defaults to false when absent. For FTP, a missing password
                                // becomes an empty string; the non-FTP USERNAME and PASSWORD can
                                // stay null.
                                boolean isFTP = (req.getParam("ISFTP") != null ) ? Boolean.parseBoolean(req.getParam("ISFTP")) : false;
                                if(isFTP){
                                    userName = req.getParam("FTPUSERNAME");
                                    password = req.getParam("FTPPASSWORD");
                                    if(password == null) {
                                        password="";
                                    }
                                }
                                else{
                                    userName = req.getParam("USERNAME");
                                    password = req.getParam("PASSWORD");
                                }
				// This call passes false, whereas the sync-now branches pass true together with a
				// one-time scheduler name and no time zone.
				ZDBMultiTableImport.updateSchedule(Long.parseLong(workbookid.toString()), schedulerName, scheduleTimeZone, req.getZUID(), false, userName, password);
			}else if(msaccessdbid != null)
			{
				String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdForMSAccessDB", new Object[][]{{"MSACCESSDBID", msaccessdbid}});
				ArrayList res = SQLQueryAPI.getAsList(sql,1,null);
				Long dbId = req.getRequiredLongParam("DBID");
				for (int i = 0; i < res.size(); i++)
				{
					Long objid = (Long) res.get(i);
					ViewConfig vc = ZDBCacheAPI.getConfig(objid,req);
					dbId = (Long)vc.viewDet[6];
                                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.savesch"));
                                        
					ZDBImportSchedule.updateImportProps(req, objid);
					
				}
				ZDBCacheAPI.setDBConfigModified(dbId, req);
				String schedulerName = req.getRequiredParam("SCHEDULERNAME");
				String scheduleTimeZone = req.getParam("SCHEDULETIMEZONE", ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID())));
                                String userName, password;
                                boolean isFTP = (req.getParam("ISFTP") != null ) ? Boolean.parseBoolean(req.getParam("ISFTP")) : false;
                                if(isFTP){
                                    userName = req.getParam("FTPUSERNAME");
                                    password = req.getParam("FTPPASSWORD");
                                    if(password == null) {
                                        password="";
                                    }
                                }
                                else{
                                    userName = req.getParam("USERNAME");
                                    password = req.getParam("PASSWORD");
                                }
				ZRMSAccessDatabaseAction.updateSchedule(Long.parseLong(msaccessdbid.toString()), schedulerName, scheduleTimeZone, req.getZUID(), false, userName, password);
                                
                                // Only the MS Access branch stores the failure warning mail count,
                                // which defaults to 0 when ZDBSCHFAILWARNCOUNT is absent.
                                int schFailWarnMailCnt = req.getIntParam("ZDBSCHFAILWARNCOUNT", 0);

                                    ZRMSAccessDatabaseAction.updateSchFailWarnMailCnt(Long.parseLong(msaccessdbid.toString()), schFailWarnMailCnt);
			}
		}else if(action.equals("SYNCNOW"))
		{
			Long workbookid = req.getRequiredLongParam("WORKBOOKID");
			String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdFromWorkbookid", new Object[][]{{"WORKBOOKID", workbookid}});
			ArrayList res = SQLQueryAPI.getAsList(sql,1,null);
			// Ownership of every object in the workbook is checked before anything is scheduled.
			for (int i = 0; i < res.size(); i++)
			{
				ViewConfig vc = ZDBCacheAPI.getConfig((Long) res.get(i),req);
				ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			}
			// The one-time scheduler name is built from this value, which is 120000 unless the
			// global setting overrides it.
			long scheduleTime = Long.parseLong(ZDBGlobalSettings.get("multitable.syncnow.scheduletime","120000"));
			String newSchedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(scheduleTime);
			String userName = null, password = null;
			// Stored credentials from an existing schedule are reused only when the workbook is
			// already scheduled, the servlet request has neither a USERNAME nor a PASSWORD
			// attribute, and credentials were found; otherwise both stay null. These are request
			// attributes, not parameters.
			Long instanceId = (Long) ZDBImportSchedule.isMultiSheetScheduled(workbookid);
			Object[] credentials = ZDBImportSchedule.getCredentials(instanceId);
			if(instanceId != null && request.getAttribute("USERNAME") == null && request.getAttribute("PASSWORD") == null && credentials!=null)
			{
				userName = (String)credentials[0];
				password = (String)credentials[1];
			}
			ZDBMultiTableImport.updateSchedule(workbookid, newSchedulerName, null, req.getZUID(), true, userName, password);
			// The current sync-now count is read before the sync status is set to 1, then written
			// back incremented; for example, 3 becomes 4.
			Integer currentPriority = (Integer)SQLQueryAPI.getFirstValue("ZRMultiTableGetSyncNowCount", new Object[][]{{"WORKBOOKID", workbookid}},new RptSQLAdapter(workbookid));
			ZDBMultiTableImport.updateSyncStatus(workbookid, 1);
                        SQLQueryAPI.executeUpdate("ZRMultiTableUpdateSyncNowCount", new Object[][]{{"WORKBOOKID", workbookid},{"SYNCNOWCOUNT", currentPriority+1}},new RptSQLAdapter(workbookid));
		}else if(action.equals("SYNCNOWMSACCESS"))
		{
			// Follows the same steps as SYNCNOW, using the MS Access id for the object lookup, the
			// schedule, the status and the count queries.
			Long msaccessdbid = req.getRequiredLongParam("MSACCESSDBID");
			String sql = SQLQueryAPI.getSQLString("ZDBGetObjIdForMSAccessDB", new Object[][]{{"MSACCESSDBID", msaccessdbid}});
			ArrayList res = SQLQueryAPI.getAsList(sql,1,null);
			for (int i = 0; i < res.size(); i++)
			{
				ViewConfig vc = ZDBCacheAPI.getConfig((Long) res.get(i),req);
				ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			}
			long scheduleTime = Long.parseLong(ZDBGlobalSettings.get("multitable.syncnow.scheduletime","120000"));
			String newSchedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(scheduleTime);
			String userName = null, password = null;
			Long instanceId = (Long) ZDBImportSchedule.isMSAccessScheduled(msaccessdbid);
			Object[] credentials = ZDBImportSchedule.getCredentials(instanceId);
			if(instanceId != null && request.getAttribute("USERNAME") == null && request.getAttribute("PASSWORD") == null && credentials!=null)
			{
				userName = (String)credentials[0];
				password = (String)credentials[1];
			}
			ZRMSAccessDatabaseAction.updateSchedule(msaccessdbid, newSchedulerName, null, req.getZUID(), true, userName, password);
			Integer currentPriority = (Integer)SQLQueryAPI.getFirstValue("ZRMsAccessGetSyncNowCount", new Object[][]{{"MSACCESSDBID", msaccessdbid}},new RptSQLAdapter(msaccessdbid));
			ZRMSAccessDatabaseAction.updateSyncStatus(msaccessdbid, 1);
			SQLQueryAPI.executeUpdate("ZRMSAccessUpdateSyncNowCount", new Object[][]{{"MSACCESSDBID", msaccessdbid},{"SYNCNOWCOUNT", currentPriority+1}},new RptSQLAdapter(msaccessdbid));
		}                
		else if(action.equals("UNSCHEDULE"))
		{
			Long objId  = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
                        Long dbId = (Long)vc.viewDet[6];
                        ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.unschtbl"));
                        
			// Unscheduling is stored as the schedule value none with the other values null, after
			// which the database configuration is marked modified.
			ZDBImportSchedule.updateSchedule(objId,"none",null,null,null);
			ZDBCacheAPI.setDBConfigModified(dbId, req);
		}
		else if(action.equals("IMPORTSETTINGS"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req, "zrpt.importutil.throw_exception.toimportdata"));
			String importSettings = ZDBImportUtil.getFstDlgExtImpSettings(objId);
			// The settings string is written as JSON content with IMPORTSETTINGS.txt as the file
			// name.
			ZDBReportClientAPIUtil.setJSONContentType(response,"IMPORTSETTINGS.txt");
			response.getWriter().println(importSettings);
		}
		else if(action.contains("SCHSHEETPREVIEW"))
		{
                        String fileName = req.getRequiredParam("ZDBLOCALFILE");
                        // Reject names containing path separators
                        if(fileName.indexOf("/") != -1 || fileName.indexOf("\\") != -1)
                        {

                            throw new ZDBException(ZDBImportErrorCodes.FILE_NOT_FOUND_INSERVER, null, null);
                        }
                        
			String file = ZDBImportUtil.IMPORTED_FILE_DIR+fileName;
						
			boolean isFromGDrive = req.getRequiredBooleanParam("ISFROMGDRIVE");
			String gDrive_Format="";
			// GDRIVE_FORMAT is required only for Drive files; otherwise the format stays empty and
			// cannot match HTM.
			if(isFromGDrive){
				gDrive_Format = req.getRequiredParam("GDRIVE_FORMAT");
			}
			String fileType=req.getRequiredParam("ZDBFILETYPE");
                        // The subtype comes from FILESUBTYPE here, not from the ZDBFILESUBTYPE
                        // parameter read by FileConversionUtil. It may be null, which the equals
                        // checks below tolerate.
                        String fileSubtype = req.getParam("FILESUBTYPE");
			String sheetData="";
			int sheetNo=req.getRequiredIntParam("ZDBSHEETNUM");
		        // File types are matched case-sensitively here. HTML is checked first, so a Drive
		        // file whose format contains HTM is previewed as HTML. XLS and XLSX both use
		        // getSheetPreviewUsingAspose, and an unmatched type writes nothing.
		        if(fileType.equals("HTML") || (isFromGDrive && gDrive_Format.toUpperCase().contains("HTM"))  || (ZDBIntegrationUtil.isIntegFile(fileType) && "HTML".equals(fileSubtype))){
		        	sheetData=ZDBHTMLImportUtil.getPreviewDataHtml(file, sheetNo);
		        	response.getWriter().println(sheetData);
		        }
		        else if(fileType.equals("XLS") || (ZDBIntegrationUtil.isIntegFile(fileType) && "XLS".equals(fileSubtype))){
                            sheetData = ZDBHTMLImportUtil.getSheetPreviewUsingAspose(file, sheetNo).toString();
                            response.getWriter().println(sheetData);
                        }
                        else if(fileType.equals("XLSX") || fileType.equals("GSHEET") || fileType.equals("GOOGLE_TEAMDRIVE") || (ZDBIntegrationUtil.isIntegFile(fileType) && "XLSX".equals(fileSubtype))){
                        sheetData = ZDBHTMLImportUtil.getSheetPreviewUsingAspose(file, sheetNo).toString();
		        	response.getWriter().println(sheetData);
		       }
		}else if(action.contains("REAUTHENTICATECLOUDSTORAGE"))
		{
			 // FROMSOURCE is read from the raw servlet request and may be null; the JSON returned
			 // by the revoke call is written unchanged.
			 String fromSource = request.getParameter("FROMSOURCE");
			 JSONObject result = ZDBIntegrationUtil.revokeAndGetAuthenticationURL(fromSource, req);
			 response.getWriter().println(result.toString());
	    }
		else
		{
			// Any other action is reported through throwUnknownAction.
			ZDBCommonExceptionAPI.throwUnknownAction(action,req);
		}
		return null;
	}
}
