package com.adventnet.zoho.db.importutil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.GDriveIntegHandler;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ModellingUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeoRedisConstants;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class ImportDataController extends TxnViewController implements WebConstants, JavaScriptConstants, SQLQueryColConstants,ZDBImportErrorCodes,ZDBImportConstants,	ZDBReportAPIConstants,ZDBMetaDataConstants, ZDBCommonErrorCodes,ZDBSecurityConstants, ZDBPaymentErrorCodes, ZDBQueryTableErrorCodes, ZDBPricingConstants, ZDBIntegConstants,ConnectorConstants,ZRGeoRedisConstants {
	private static Logger logger = Logger.getLogger(ImportDataController.class.getName());
	public Map<Long, String> dataTypeClassNameMap = ModellingUtil.getDataTypeVsClassMap();
	public Map<Long, Long> dataTypeVsPriorityMap = ModellingUtil.getDataTypeVsPriorityMap();

	public String getColListCombo(Long dbId) throws Exception
	{
		
		String sql=SQLQueryAPI.getSQLString("ZDBGetColsForFKCombo", new Object[][] { { "DBID", dbId }, { "TABLEID", new Long(-1) },{ "OBJIDS", -1}});
		List<Object[]> result= SQLQueryAPI.getAsListOfArray(sql, null);
		StringBuilder html = new StringBuilder();
		
		html.append("<ul class='refColUi singleTblRnkList'>");
		Long curTblId=null;
		boolean isFirstTime=true;
		boolean existColListfound=false;
		for(int i=0;i<result.size();i++){
			Object[] row=result.get(i);
			if(!row[0].equals(curTblId)){
				if((int)row[9]==0){
					curTblId=(Long)row[0];html.append("</li></ul>");
		        	html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
				}
				else if(isFirstTime){
					curTblId=(Long)row[0];html.append("</li></ul>");
					html.append("<label elname='moreRLessTxt' class='divLink font13' style='display: table-cell;line-height: 21px;padding-left: 20px;padding-bottom: 10px;vertical-align: middle;text-decoration: none;' onclick ='showQuerytable(this,event)'>+ Include Query tables</label>");
					html.append("<div id='QUERYLIST' style='display:none'>");
					html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
		        	isFirstTime=false;
				}
				else{
					curTblId=(Long)row[0];html.append("</li></ul>");
		        	html.append("<ul class='refColUi singleTblRnkList' style=''>");
		        	html.append("<li class='RefFilterTbl refListExpand'>");
		            html.append("<div class='RefTblName'>");
		            html.append(EscapeUtil.escSplCharsAsHTML(row[2]));
		        	html.append("</div>");
				}
			}
			if(!(row[7]==ZDBUserDefinedTypeAPI.DATE||row[7]==DATE_AS_DATE||row[7]==AUTO_NUMBER||row[7]==REFCOL||row[7]==ZDBUserDefinedTypeAPI.RELCOL||(row[10]!=null && row[10]==ZDBUserDefinedTypeAPI.RELCOL))){
				existColListfound=true;
				html.append("<li class=' datatype new"+dataTypeClassNameMap.get(row[7])+" RefFilterList' onclick='changeColumn(this)' style='' FkValue='");
	           	html.append(row[0]);
	           	html.append('.');
	           	html.append(row[3]);
	           	html.append('.');
	           	html.append(row[5]);
	           	html.append('.');
	           	html.append(row[1]);
	           	html.append('.');
	           	html.append(row[4]);
	           	html.append("' subtype='");
	           	html.append(row[7]);
	           	html.append("' lookupType='");
	           	html.append(row[10]);
	           	html.append("'>");
	           	html.append(EscapeUtil.escSplCharsAsHTML(row[6]));
	           	html.append("</li>");
			}
		}
		if(isFirstTime)
			html.append("</ul>");
		else
			html.append("</ul></div>");
		if(existColListfound){
           	return html.toString();
		}
        else{
           	return null;
        }

	}
	public boolean ishigher(Long currType,Long existingType)
	{
		return dataTypeVsPriorityMap.get(currType) > dataTypeVsPriorityMap.get(existingType);
	}
	public ActionForward processEventInTxn(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
		HashMap hm = new HashMap();
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		new ZDBRequestHttpImpl(viewCtx.getRequest());
		String action = req.getRequiredParam("ZDBACTION");
		if ("IMPORTDATA".equals(action))
		{
			Long dbId = req.getOptionalLongParam("DBID");
			if(dbId != null)
			{
				ZDBSecurityAPI.validateIfDBOwner(req.getRequiredLongParam("DBID"),req, " "+I18NAPI.getValForRequest(req,"zrpt.importutil.throw_exception.toimportdata"));
			}
			String dontShowAutoGenDlg = ZDBUserProps.getUserProp("SAMPLEVIEWS",req,"NOTPRESENT");
			hm.put("AUTOGENDLGSTATUS",dontShowAutoGenDlg);
			importCSVFile(req, hm, req.getOptionalLongParam("DBID"), true);
			if(req.getParam("JOINSLIST") != null && Boolean.parseBoolean(ZDBGlobalSettings.get("zr.enable.import.autojoin", "false")))
			{
			createLookuponImport(hm, req, response);
			}
			if(req.getParam("isFromGInteg") != null && (req.getBooleanParam("isFromGInteg", false) == true) ){
				AdminAction.addViewProps("zdb.system.table", "true", Long.parseLong(hm.get("IM_OBJID").toString()), req);
				String gdocId=req.getParam("GINTEGDOCID") != null ? req.getParam("GINTEGDOCID") : req.getParam("ZDBFILENAME");
				GDriveIntegHandler.configurePushNotification(req, gdocId, req.getOptionalLongParam("DBID"), Long.parseLong(hm.get("IM_OBJID").toString()), req.getZUID(), true);
				GDriveIntegHandler.createNewGDriveResource(req, req.getParam("TABLENAME"), req.getOptionalLongParam("DBID"), Long.parseLong(hm.get("IM_OBJID").toString()), req.getZUID());
				ZDBImportSchedule.updateSchedule(Long.parseLong(hm.get("IM_OBJID").toString()), "15_minutes", null, null,ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getUserEMailFromObjId(Long.parseLong(hm.get("IM_OBJID").toString()), req)));
			}
            SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
			writeJSONResponseForImportFromHashMap(response, hm, "IMPORT.txt");
			return null;
		}
		else if ("EXISTIMPORTDATA".equals(action))
		{
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"), req);
			importCSVFile(req, hm, (Long)vc.viewDet[6], false);
			writeJSONResponseForImportFromHashMap(response, hm, "EXISTIMPORT.txt");
			return null;
		}
		else if ("LOADMAILATTACHCONF".equals(action))
		{
			Long objId        = req.getRequiredLongParam("OBJID");
			ViewConfig vc     = ZDBCacheAPI.getConfig(objId, req);
			ZDBSecurityAPI.validateIfDBOwner((Long)vc.viewDet[6], req, " "+I18NAPI.getValForRequest(req,"zrpt.importutil.throw_exception.toimportdata"));
			Object[] params    = ZDBCacheAPI.getConfig(objId, req).getScheduleSet();
			Object[] importSettings = ImportMailAttachment.mailAttachConfImportProps(objId);
			String fileType   = params[1].toString();
			I18NAPI.get(req);
			JSONObject jsonresponse = new JSONObject();
			jsonresponse.put("FILETYPE", fileType);
			if(importSettings!=null){
				jsonresponse.put("hasSettings", true);
				jsonresponse.put("FILE_FORWARDED_TO_EMAIL", importSettings[1]);
				jsonresponse.put("FAILURENOTIFICATION"    , importSettings[3]);
				jsonresponse.put("CANADDNEWCOLUMN"        , importSettings[4]);
				jsonresponse.put("IMPORTTYPE"             , importSettings[5]);
				jsonresponse.put("MATCHCOLS"              , importSettings[6]);
				jsonresponse.put("FIRSTROWHEADER"         , importSettings[7]);
				jsonresponse.put("ONIMPERROR"             , importSettings[8]);
				jsonresponse.put("WHITELISTEMAILID"       , ImportMailAttachment.getAllWhiteListIdAsString(objId.longValue()));
			}
			else{
				jsonresponse.put("hasSettings", false);
				jsonresponse.put("WHITELISTEMAILID"       , req.getEmailId());
				jsonresponse.put("FILE_FORWARDED_TO_EMAIL", ImportMailAttachment.getAliasMailID(objId.longValue(), ZDBSecurityAPI.getZUID().longValue()));
				jsonresponse.put("FAILURENOTIFICATION"    , false);
				jsonresponse.put("CANADDNEWCOLUMN"        , true);
				jsonresponse.put("IMPORTTYPE"             , "APPEND");
				jsonresponse.put("MATCHCOLS"              , "");
				jsonresponse.put("FIRSTROWHEADER"         , true);
				jsonresponse.put("ONIMPERROR"             , 0);
			}
			response.getWriter().println(jsonresponse.toString());
			return null;
		}
		else
		{
			ZDBCommonExceptionAPI.throwUnknownAction(action,req);
		}
		return WebViewAPI.sendResponse(request, response, true, null, hm);
    }
	public static void writeJSONResponseForImportFromHashMap(HttpServletResponse response, HashMap hm,String fileName) throws Exception
	{
		try
		{
			ZDBReportClientAPIUtil.setJSONContentType(response, "IMPORT.txt");
			JSONObject newRespObj = new JSONObject();
			if((hm != null) && (hm.size() > 0))
			{
				Iterator ite = hm.entrySet().iterator();
				for(;ite.hasNext();)
				{
					Map.Entry entry = (Map.Entry)ite.next();
					newRespObj.put((String)entry.getKey(), (""+entry.getValue()));
				}
			}
			response.getWriter().append(newRespObj.toString());
			
			new JSONObject(hm);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while writing JSON response for ZDBImportData.ve");
			throw e;
		}
	}
	public static void importCSVFile(ZDBRequestHttpImpl request, HashMap hm, Object dbId, boolean isNew) throws Exception
	{
		ImportConfig ic = new ImportConfig();
	
		ic.initializeForCreation(request);

		ic.typeUpgradable = isNew;				

		ImportResult ir = null;

		if (isNew)
		{
			RequestLogUtil.addToAddtnlLogParams(request, "New Table Creation in DB"+dbId);
			ir  = importCSVFile(request, ic, dbId, null, false);
			if (dbId != null) 
			{
				long modTime = System.currentTimeMillis();
				SQLQueryAPI.executeUpdate("ZDBUpdateDatabaseDataModTime", new Object[][] { {"MODTIME", Long.valueOf(modTime)} ,{"DBID", dbId} } ,new RptSQLAdapter(dbId));
				ColDBAdminUtil.updateRedisDBData(Long.parseLong(dbId.toString()), request, modTime, 8);
			}
		}
		else
		{
			String tableId = request.getParameter("TABLEID");
			RequestLogUtil.addToAddtnlLogParams(request, "Exist Import for the table"+tableId);
			ir  = existImportCSVFile(request, ic, (Long)dbId);
		}

		ic.setInfoAsAttrs(hm);

		ir.setInfoAsAttrs(hm);

		storeImportDetails(request, hm, isNew, ic, ir);

		hm.put("IM_SCHEDULE_ALLOWED", isScheduleAllowed(request, ic, ir, isNew));

		String fileType	   = request.getRequiredParam("FILETYPE");
		String fileSubtype = request.getParam("ZDBFILESUBTYPE");
		hm.put("IM_SCHEDULE_ISGSHEET", fileType.equalsIgnoreCase("GSHEET") || fileType.equalsIgnoreCase("GOOGLE_TEAMDRIVE") ? true : false);
		hm.put("IM_SCHEDULE_ISZDOCS", fileType.equals("ZDOCS") ? true: false);
		hm.put("IM_SCHEDULE_ISZWORKDRIVE", fileType.equals("ZWORKDRIVE") ? true: false);
		hm.put("LOCATION", request.getParam("LOCATION"));
		hm.put("IM_SCHEDULE_ISEXTDRIVE", ZDBIntegrationUtil.isExternalFile(fileType));

		hm.put("IM_SCHEDULE_ISONPREMISEDB", fileType.equals("DATABASE") ? true : false);
		hm.put("IM_SCHEDULE_FILESUBTYPE",fileSubtype);
		hm.put("IM_FILETYPE", fileType);
		String location = request.getRequiredParam("LOCATION");
		Boolean isGDriveCSV = request.getBooleanParam("ISGDRIVECSV", false);
		boolean hideSheetList = (fileType.equals("CSV") || fileType.equals("TXT") || fileType.equals("TSV"))  &&  (location.equals("WEB") || location.equals("FTP") ) || isGDriveCSV || (ZDBIntegrationUtil.isIntegFile(fileType)) && (fileSubtype.equals("CSV") || fileSubtype.equals("JSON") || fileSubtype.equals("XML"));
		hideSheetList = (fileType.equals("JSON") || fileType.equals("XML") ? true : hideSheetList);
		int authType = location.equals("WEB")? Integer.parseInt(request.getParameter("AUTHTYPE")): location.equals("FTP") ? 1: 0;
		hm.put("AUTHTYPE", authType);
		boolean isFTP = false;
		if (location.equals("FTP")) {
			isFTP = true;
			hm.put("FTPUSERNAME", request.getParam("FTPUSERNAME"));
			hm.put("FTPPASSWORD", request.getParam("FTPPASSWORD"));
		} 
		else if (location.equals("WEB"))
		{
			if (authType == 2 || authType == 3)
			{
				if(authType == 2)
				{
					hm.put("CONSUMERKEY", request.getParameter("CONSUMERKEY"));
					hm.put("CONSUMERSECRET",request.getParameter("CONSUMERSECRET"));
					hm.put("REQUESTTOKENURL",request.getParameter("REQUESTTOKENURL"));
					hm.put("AUTHORIZATIONURL", request.getParameter("AUTHORIZATIONURL"));
					hm.put("ACCESSTOKENURL", request.getParameter("ACCESSTOKENURL"));
				}
				else
				{
					hm.put("CLIENTID", request.getParameter("CLIENTID"));
					hm.put("CLIENTSECRET", request.getParameter("CLIENTSECRET"));
					hm.put("AUTHORIZATIONURL2", request.getParameter("AUTHORIZATIONURL2"));
					hm.put("ACCESSTOKENURL2", request.getParameter("ACCESSTOKENURL2"));
					hm.put("REFRESHTOKENURL", request.getParameter("REFRESHTOKENURL"));
					hm.put("SCOPE", request.getParameter("SCOPE"));
					hm.put("EXPIRY", request.getParameter("EXPIRY"));
					hm.put("OAUTHUSERNAME", request.getParameter("OAUTHUSERNAME"));
					hm.put("OAUTHPASSWORD", request.getParameter("OAUTHPASSWORD"));
					hm.put("GRANTTYPE", request.getParameter("GRANTTYPE"));
					hm.put("CLIENTAUTHTYPE", request.getParameter("CLIENTAUTHTYPE"));
				}

				hm.put("HEADERPREFIX", request.getParameter("HEADERPREFIX") );
				hm.put("PARAMTYPE", request.getParameter("PARAMTYPE"));
				hm.put("ACCESSTOKEN", request.getParameter("ACCESSTOKEN"));
				hm.put("REFRESHTOKEN", request.getParameter("REFRESHTOKEN"));
			}
			else if (authType == 5)
			{
				hm.put("HAWKID", request.getParameter("HAWKID") );
				hm.put("HAWKKEY", request.getParameter("HAWKKEY"));
				hm.put("HAWKALGORITHM", request.getParameter("HAWKALGORITHM"));
			}
			else if(authType == 6)
			{
				hm.put("AWSACCESSKEY", request.getParameter("AWSACCESSKEY"));
				hm.put("AWSSECRETKEY", request.getParameter("AWSSECRETKEY"));
				hm.put("AWSREGION", request.getParameter("AWSREGION"));
				hm.put("AWSSESSIONTOKEN", request.getParameter("AWSSESSIONTOKEN"));
			}
		}
		hm.put("ISFTP", isFTP);
		hm.put("IM_ISFROMGDRIVE",request.getParameter("ISFROMGDRIVE"));
		hm.put("IM_LOCAL_FILENAME", request.getParameter("ZDBFILE"));
		hm.put("IM_GDRIVE_FORMAT", request.getParameter("ZDBGDRIVEFORMAT"));
		hm.put("IM_HIDESHEETLIST", hideSheetList);
		hm.put("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", ZDBUserProps.getUserProp("ALLOW_SCHEDULE_INTERVAL_IN_MINUTES", request, "false"));
		updateUserResourcesInfo(ir, request);
			request.setAttribute("VWDBID",ir.dbId);
			request.setAttribute("VWOBJID",ir.objId);
	}
}
