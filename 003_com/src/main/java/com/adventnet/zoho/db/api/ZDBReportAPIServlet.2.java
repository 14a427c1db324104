package com.adventnet.zoho.db.api;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverAPI;
import com.adventnet.zoho.db.copydb.ZDBAdminTakeOverScheduler;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBCopyDatabase;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.integ.IntegrationAPIAction;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.qa.ZProjectsQaUtil;
import com.adventnet.zoho.db.qa.ZRZendeskQaUtil;
import com.adventnet.zoho.db.rdb.RDBAction;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.rdb.RemoteDBConstants;
import com.adventnet.zoho.db.rdb.RemoteDBErrorCodes;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ChartAction;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorAddOn;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.connector.ZRConnectorService;
import com.zoho.reports.connector.crm.CRMConnector;
import com.zoho.reports.connector.crm.CRMUtil;
import com.zoho.reports.connector.recruit.RecruitConnector;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsUtil;
import com.zoho.reports.connector.zohobooks.ZRZBooksConnector;
import com.zoho.reports.connector.zohobooks.ZRZBooksUtil;
import com.zoho.reports.connector.zohocrm.ZRZohoCRMConnector;
import com.zoho.reports.connector.zohodesk.ZRZDeskConnector;
import com.zoho.reports.connector.zohodesk.ZRZDeskUtil;
import com.zoho.reports.connector.zohopeople.ZRZPeopleConnector;
import com.zoho.reports.connector.zohopeople.ZRZPeopleConstants;
import com.zoho.reports.connector.zohopeople.ZRZPeopleUtil;
import com.zoho.reports.connector.zprojects.ZRZProjectsConnector;
import com.zoho.reports.connector.zprojects.ZRZProjectsUtil;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import com.zoho.reports.framework.template.ZDBCopyReportErrorCode;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet
  implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

   private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

   public void serviceInTxn(HttpServletRequest request , HttpServletResponse response) throws ServletException ,IOException {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        I18NMap i18n = I18NAPI.get(req);
        String action = req.getRequiredParam("ZOHO_ACTION");
        Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
        boolean isIntegMode =  integMode != null ? integMode : false;
    try{
        if(action.equalsIgnoreCase("IMPORT")){
            if((Boolean) req.getAttribute("ZOHO_INTEGRATION"))
                setTableDetails(req);
            RequestLogUtil.addToAddtnlLogParams(req, "FROM API IMPORT");
            importCSVInTxn(req ,response);
        }
        else if(action.equalsIgnoreCase("SAVEANALYSIS")){
            ChartAction.saveAnalysis(req, request, response);
        }
        else if(action.equalsIgnoreCase("COPYREPORT")){
            IntegrationAPIAction.copyDBObject(req,response);
        }
        else if(action.equalsIgnoreCase("COPYDATABASE")) {
            req.setAttribute("dateTypeChangeAllowed", true);
            ZDBCopyDatabase.copyDatabase(req, response);
        }
      else if(action.equalsIgnoreCase("GETCOPYDBKEY")) {
            ZDBCopyDatabase.generateCopyDBKey(req, response);
        }
        else if(action.equals("DELETEDATABASE")){
		if(isIntegMode){
			deleteIntegDatabase(req);
		}else{
			deleteDatabase(req);
		}
            if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Database deleted succesfully"));                    
            }            
            else {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "Database deleted succesfully"));
            }         
        }
        else if(action.equals("DELETEQADB")) {
            String dbName = (String)req.getAttribute("DBNAME");
            Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
            long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
            ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId  , req,
                    I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
            ZDBMetaDataAPI.deleteDB(Long.valueOf(dbId), req, true);
            response.getWriter().write("Successfully Deleted the DB: " + dbName);
        }
	else if(action.equals("CREATEBLANKDB")) {
		Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
        	if (zuId.longValue() != req.getZUID()) {
            			ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
        	}
		String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
		String dbDesc = req.getParam("ZOHO_DATABASE_DESC", "");
		Long dbId =  ZDBMetaDataAPI.createEmptyDB(dbName, dbDesc, false, "zdbintegreports", req);
		StringWriter outputResponse = new StringWriter();
		if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
	    			 ZDBReportAPIResponse.getCreateBlankDBRespForJSON(outputResponse, dbId, dbName);
	    			}else{
				ZDBReportAPIResponse.getCreateBlankDBRespForXML(outputResponse, dbId, dbName);
	    		}
		response.getWriter().write(outputResponse.toString());	

	}
        else if("ZENDESKPRESYNCQA".equals(action)) {
            ZRZendeskQaUtil.processPreSyncOps(req);
            response.getWriter().println("Success");
        }
        else if("CREATEFOLDER".equals(action)) {
                createFolder(req, response);
            }
        else if("RENAMEFOLDER".equals(action)) {
                renameFolder(req, response);
            }
        else if("DELETEFOLDER".equals(action)) {
                deleteFolder(req, response);
            }
        else if(action.equalsIgnoreCase("CREATEDB")) {
                createEmptyDB(req, response);
        }
        else if(action.equalsIgnoreCase("MOVETOTRASH"))
            {
       		Long objId = req.getRequiredLongParam("OBJID");
            Boolean showDeletedViews = req.getBooleanParam("ZOHO_SHOW_DELETED_VIEWS", false);
			ArrayList lst = new ArrayList();
            lst.add(objId);
            
            if (showDeletedViews) {
                List<Object> depIdsList = ZDBTrashUtil.getObjIdsChildDependents(lst, ZDBSnapshotGenerationUtil.getDBIdFromObjId(req, objId), "ACTIVE", false, req);
                lst.addAll((HashSet)depIdsList.get(0));
            }
            
            moveToTrash(req);
            
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))){                    
                ZDBReportAPIResponse.getJSONResponseForDeleteView(response.getWriter(), req, lst, showDeletedViews );
            }            
            else {                    
                ZDBReportAPIResponse.getXMLResponseForDeleteView(response.getWriter(), req, lst, showDeletedViews);
            }

        }
        else if(action.equalsIgnoreCase("DELETEQAVIEW")) {
            deleteQAView(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req,"View deleted succesfully"));
        }
        else if (action.equals("DELETEVIEW")) {
            String url     = request.getRequestURI() + "///";
            String[] urlInfo = ZDBParseUtil.splitString(url, '/', '\000');
            String dbName = ZDBReportAPIUtil.urlDecode(urlInfo[3]);
            req.setAttribute("DBNAME", dbName);
            String viewName = req.getRequiredParam("ZOHO_VIEW");
            
            Boolean viewDependency = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS", false);
            deleteView(dbName, viewName, viewDependency, req);
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View Deleted successfully!"));                    
            }            
            else {                    
    	        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View Deleted successfully!"));
            }
            
           
        }
        else if (action.equals("CREATETABLE")) {
            String jsonString = req.getRequiredParam("ZOHO_TABLE_DESIGN");
            Long dbId;
            String dbName;
            if(isIntegMode) {
                dbId = req.getRequiredLongParam("DBID");
                dbName = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
            }
            else {
                Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                dbName = req.getAttribute("DBNAME").toString();
                dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, false);
            }
            req.setAttribute("DBNAME", dbName);
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, "CREATETABLE");
            Long objId = createTable(dbName, jsonString, req);
            String respStr = isIntegMode ? objId.toString() : "Table created successfully!";
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respStr));                    
            }            
            else {                 
            response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respStr));
            }
            
        }
        else if (action.equals("ADDLOOKUP") || action.equals("REMOVELOOKUP")) {
            addOrRemoveLookup(req ,action, response, isIntegMode);
        }        	
        else if ("ENABLEDOMAINDB".equalsIgnoreCase(action) || "DISABLEDOMAINDB".equalsIgnoreCase(action)) {
            action = action.equalsIgnoreCase("ENABLEDOMAINDB") ? "EnableDomainDB" : "DisableDomainDB";
            req.setAttribute("ISAPI",true);
            String resp = ZDBDomainAPI.enableDisableDBDomain(req,action);
            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                ZDBReportAPIResponse.getJSONResponseForEnableDisableDomainDB(response.getWriter(), req, resp);     
            }
            else {
                ZDBReportAPIResponse.getXMLResponseForEnableDisableDomainDB(response.getWriter(), req, resp);     
            }
           
        }

        else if(action.equals("RENAMEVIEW")){
                String dbName = (String)req.getAttribute("DBNAME");
                Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, req.getZUID(), false);
                ZDBSecurityAPI.validateIfDBOwner(dbId  , req, "RENAMEVIEW");

                String viewName = req.getRequiredParam("ZOHO_VIEWNAME");
                String newViewName = req.getRequiredParam("ZOHO_NEW_VIEWNAME");
                String newViewDesc = req.getParameter("ZOHO_NEW_VIEWDESC");

                Object[] tableInfo = getTableDetails(req, false, false, zuId, dbName, viewName);

                if(tableInfo == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{viewName, dbName}, null);
                }

                Long objId = (Long)tableInfo[0];
                ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, I18NAPI.getValForRequest(req, "zrpt.java.api_to_rename_view")));
                Long modTime = System.currentTimeMillis();
                Boolean checkSystemDB = true;
                if(isSDPService(req, dbId)){
                    checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK",false);
                }
                MetaDataAction.renameObject(objId, newViewName, newViewDesc, modTime, req, checkSystemDB);
	            if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) { 
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View renamed successfully!"));
	            }
	            else {
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View renamed successfully!"));
	            }
            }
        else if(action.equals("COLUMNFORMAT")) {
                changeFormat(req);
            }
        else if(action.equals("RENAMEOBJECT")) {
                MetaDataAction.renameObject(req, new HashMap());
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "View renamed successfully!"));
	            }
	            else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "View renamed successfully!"));
	            }
            }
        else if(action.equals("RENAMEDB")) {
                MetaDataAction.updateDBDetails(req, new HashMap<>(), false);
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Workspace renamed successfully!"));
	}
	else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, "Workspace renamed successfully!"));
	}
            }
        else if(action.equals("ADMINTAKEOVER")) {
           boolean isInteg = (req.getAttribute("ZOHO_INTEGRATION")!=null) && ((Boolean) req.getAttribute("ZOHO_INTEGRATION"));
           String integService = req.getParam("INTEGSERVICE");
           if(!isInteg) {
                String dbName = (String) req.getAttribute("DBNAME");
                Long oldAdminZuId = Long.parseLong((String) req.getAttribute("ZUID"));
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, oldAdminZuId, true);
                ZDBAdminTakeOverAPI.processAdminTakeOver(req, response, integService, dbId);
           } else {
                    if(integService.equals("zdbintegsdpondemand")) { //DO NOT EDIT THIS SERVICE NAME
                        Long dbId = req.getRequiredLongParam("DBTOCOPY");
                        ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req);
                        ZDBAdminTakeOverAPI.processAdminTakeOver(req, response, integService, dbId);
                    } else { //ALL SERVICES REQUIRING ADMIN TAKEOVER SCHEDULING WITH CONNECTOR
                        Long dbId = req.getRequiredLongParam("DBTOCOPY");
                        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()), req);
                        if(zsoId.longValue() == -9753L) {
                            throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED_NO_ORG_OWNED);
                        }
                        ZDBCopyDBUtil.checkAndThrowIfAdminTakeOverNotEnabled(dbId, req);
                        ZDBAdminTakeOverScheduler adminTakeOverScheduler =null;
                        ArrayList<Connector> connList = ZDBCopyDBUtil.handleAdminTakeOverSchForAllConnsInDB(req, dbId);
                        adminTakeOverScheduler = new ZDBAdminTakeOverScheduler(dbId);
                        try {
                            adminTakeOverScheduler.validate(req);
                            adminTakeOverScheduler.schedule(req);
                            response.getWriter().print("<result><status>success</status><message>Admin Take-over successfully scheduled!</message></result>");
                        }catch (Exception e) {
                            adminTakeOverScheduler.adminTakeOverScheduleFailureOperations(req);
                            for(Connector connNew:connList) {
                               connNew.adminTakeOverScheduleFailureOperations(req);
                            }
                            throw e;
                        }
                        
                    }
                
            }
        }
        else if(action.equals("ISADMINTAKEOVERENABLED")) {
                Long dbId = req.getRequiredLongParam("DBID");
                boolean isAdminTakeOverEnabled = ZDBCopyDBUtil.isAdminTakeOverPropEnabled(dbId, req);
	            if("XML".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, isAdminTakeOverEnabled+""));
	            }
	            else {                    
                  response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, isAdminTakeOverEnabled+""));
	            }

        }
        else if("INITIALBOOKSNOTIFY".equals(action)) {
                long dbId = req.getRequiredLongParam("DBID");
                Long fileId = req.getRequiredLongParam("file_id");
				Long connDBInfoID = req.getRequiredLongParam("CONNDBINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
			long zuId = (Long) dbConf.getDBDetails()[4];
			String mode = req.getRequiredParam("MODE");
                LOGGER.log(Level.INFO,"INTIIAL BOOKS NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "   FILEID - "+fileId+"   CONNDBINFOID - "+connDBInfoID+"  ZUID - "+zuId); 
			try {
				if(mode.equals("DELETE")){
					ZRZBooksUtil.updateDelFileInfo(connDBInfoID, fileId);
					LOGGER.log(Level.INFO,"Books Delete file Notification success : file_id "+fileId+" update for connModInfoId - "+connDBInfoID);
				}else{
					Long connModInfoID =  Long.parseLong(req.getParam("CONNMODINFOID")+"");
			                ZRZBooksUtil.updateZBooksModConnInfo(connModInfoID, fileId);
					ConnectorUtil.updConnModStatus(connModInfoID, ZRZBooksUtil.getStatusByMode(mode));
					LOGGER.log(Level.INFO,"Books module Notification success : file_id update for connModInfoId - "+connModInfoID);
				}
			} catch (Exception e) {
				throw e;
			}  
        }
	else if("CRMNOTIFY".equals(action)){
		long dbId = req.getRequiredLongParam("DBID");
                Long connModInfoId = req.getRequiredLongParam("CONNMODINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
                long zuId = (Long) dbConf.getDBDetails()[4];
		String mode = req.getRequiredParam("MODE");
                LOGGER.log(Level.INFO,"ZOHO CRM NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "  CONNMODINFOID - "+connModInfoId+"  ZUID - "+zuId);
		try {
			ConnectorUtil.updConnModStatus(connModInfoId, CRMUtil.getStatusByMode(mode));
			LOGGER.log(Level.INFO,"ZOHO CRM NOTIFIER:  for connModInfoId - "+connModInfoId);
                        
		} catch (Exception e) {
			throw e;
		}
	}
	else if("INITIALZDESKNOTIFY".equals(action)) {
                long dbId = req.getRequiredLongParam("DBID");
				Long connModInfoId = req.getRequiredLongParam("CONNMODINFOID");
                DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
				long zuId = (Long) dbConf.getDBDetails()[4];
				String mode = req.getRequiredParam("MODE");
				String status = req.getRequiredParam("status");
                LOGGER.log(Level.INFO,"INTIIAL ZOHO DESK NOTIFICATION:  DBID- "+dbId + "   MODE - " +mode+ "   CONNMODINFOID - "+connModInfoId+"  ZUID - "+zuId); 
                
				try {
					if(status.equals("success")){						
						ConnectorUtil.updConnModStatus(connModInfoId, ZRZDeskUtil.getStatusByMode(mode));
						LOGGER.log(Level.INFO,"INITIAL ZOHO DESK NOTIFIER: file_id update for connModInfoId - "+connModInfoId);
					}
					else{
						ConnectorUtil.updConnModStatus(connModInfoId, 400L);
						LOGGER.log(Level.INFO,"INITIAL ZOHO DESK NOTIFIER: notification failed for connModInfoId - "+connModInfoId+", mode: "+mode+", status: "+status);
					}
				} catch (Exception e) {
					throw e;
				}
            }
        else if("CRMULACTION".equals(action)){
                String result = "success";
                boolean subscribe = req.getRequiredBooleanParam("SUBSCRIBE");
                boolean isconfirmed = req.getBooleanParam("CONFIRM",false);
                if(subscribe){
                    result = IntegrationAPIAction.initiateCRMUltimate(req,isconfirmed);
                }
                else{
                    result = IntegrationAPIAction.unSubscribeCRMUltimate(req,isconfirmed);
                }
                response.getWriter().println(ZDBReportAPIResponse.getRespForCRMPlus(req,result));
            }
        else if("ADDUSERSFORCRMUL".equals(action)){
            String result = "success";
            result = IntegrationAPIAction.addUserForCRMUltimate(req);
            response.getWriter().println(ZDBReportAPIResponse.getRespForCRMPlus(req,result));
        }
	else if(action.equals("ZPROJECTSNOTIFY")) {
            Long connDBInfoId = req.getRequiredLongParam("CONNECTORDBINFOID");
            ZRZProjectsConnector conn = new ZRZProjectsConnector(connDBInfoId, req);
            ZRZProjectsUtil.handleProjectsNotify(req, conn);
            response.getWriter().print("success");
	}
	else if(action.equals("ZPEOPLENOTIFY")) {
            Long connDBInfoId = req.getRequiredLongParam("CONNECTORDBINFOID");
            ZRZPeopleConnector conn = new ZRZPeopleConnector(connDBInfoId.longValue(), req);
            ZRZPeopleUtil.handlePeopleNotify(req, conn);
            response.getWriter().print("success");
	} 
	else if ("ISANYVIEWSSHAREDINDB".equals(action)){
		long dbId = req.getRequiredLongParam("DBID");
		response.getWriter().print(ZDBSecurityAPI.isAnyViewSharedInDB(Long.valueOf(dbId), req));
	}
        else if ("ADDUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }

                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);

                String domainName = req.getParam("ZOHO_DOMAINNAME");

                int addedUsersCount = 0;

                String zdbAction = req.getParameter("ZDBACTION");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    addedUsersCount = ZDBManageUsersUtil.addUsers(zuId, emailIdArr, req, zdbAction, domainId);

                } else {
                    addedUsersCount = APIFactoryProvider.getZRUserAPI().addNewUsersFromAPI(zuId, emailIdArr, req, zdbAction);
                }

                String respMsg = addedUsersCount>0 ? i18n.g("zrpt.restapi.user.addition.success.message") : i18n.g("zrpt.restapi.user.exist.message");
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }
                   else {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("CHANGEPASSWORD".equals(action)) {
                String emailID = request.getParameter("ZOHO_EMAIL");
                String oldPw = request.getParameter("OLD_PW");
                String newPw = request.getParameter("NEW_PW");
                Long zuId = ZDBZIDUtil.getZUIDFromEmailId(emailID);
                APIFactoryProvider.getZRGeneralUtil().changePassword(req, zuId, oldPw, newPw, response);
            }
		else if ("REMOVEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);

                String domainName = req.getParam("ZOHO_DOMAINNAME");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    ZDBManageUsersUtil.removeUsers(zuId, emailIdArr, req, domainId);

                } else {
                    APIFactoryProvider.getZRGeneralUtil().deleteUsersFromAPI(emailIdArr, req, zuId);
                }
                List deletedAccounts = new ArrayList();
                List notDeletedAccounts = new ArrayList();
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getJSONResponseForRemoveUsers(deletedAccounts , notDeletedAccounts,false, req));
                    }else{
                        response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForRemoveUsers(deletedAccounts , notDeletedAccounts,false, req));
                    }
            }
        else if ("ACTIVATEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }

                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");

                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                int activatedUsersCount = 0;

                boolean isDomain = validateForDomainAPIwithoutDB(req);
                String domainName = req.getParam("ZOHO_DOMAINNAME");
                if(isDomain) {
                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);
                    activatedUsersCount = ZDBManageUsersUtil.activateUsers(zuId, emailIdArr, req, domainId);
                } else {
                    activatedUsersCount = APIFactoryProvider.getZRGeneralUtil().activateUsersFromAPI(emailIdArr, req, zuId);
                }
                String respMsg = activatedUsersCount > 0 ? "User(s) activated successfully" : "User(s) are not activated. Please check whether the user is added or already activated";
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }else{
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("DEACTIVATEUSER".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if (zuId.longValue() != req.getZUID()) {
                    ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
                }
                String[] emailIdArr = request.getParameterValues("ZOHO_EMAILS");
                ZDBGeneralUtil.trimElementsAndThrow(emailIdArr, "ZOHO_EMAILS", true);

                int deActivatedUsersCount = 0;

                boolean isDomainAdmin = validateForDomainAPIwithoutDB(req);
                String domainName = req.getParam("ZOHO_DOMAINNAME");

                if(isDomainAdmin) {

                    String domainId = domainName.equals(ZDBSecurityAPI.getDefaultDomainName(req)) ? null : ZDBDomainAPI.getZAIDFromDomainName(domainName);

                    deActivatedUsersCount = ZDBManageUsersUtil.deActivateUsers(zuId, emailIdArr, req, domainId);

                } else {
                    deActivatedUsersCount = APIFactoryProvider.getZRGeneralUtil().deActivateUsersFromAPI(emailIdArr, req, zuId);
                }

                String respMsg = deActivatedUsersCount > 0 ? i18n.g("zrpt.restapi.deactivated.user.success.message") : i18n.g("zrpt.restapi.not.deactivated.failure.message");
                if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, respMsg));
                   }else{
                        response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, respMsg));
                    }

        }
        else if ("COPYREPORTS".equalsIgnoreCase(action)) {
            try{
                req.setAttribute("dateTypeChangeAllowed", true);
                Map<Long, Long> copiedViewId = ZDBCopyReportAPI.copyReport(req);
                Boolean isSysTable = req.getOptionalBooleanParam("ISSYSTEMTABLE");
                if(isSysTable != null && isSysTable)
                {
                    for (Long srcViewId : copiedViewId.keySet()) {
                        Long destViewId = copiedViewId.get(srcViewId);
                        if(destViewId != null) {
                            ViewConfig vc = ZDBCacheAPI.getConfig(destViewId, req);
                            int viewType = vc.getViewType();
                            // view type 0 is a table
                            if(viewType == 0) {
                                AdminAction.addViewProps("zdb.system.table", "true", destViewId, req);
                            }
                        }
                    }
                }
                if(!isIntegMode) {
                    Long zuId = Long.parseLong((String)req.getAttribute("ZUID"));
                    String destDBName = req.getRequiredParam("ZOHO_DATABASE_NAME");
	            long currentUserZuId = ZDBSecurityAPI.getZUID();
                    long dbId = ZDBMetaDataUtil.getDBIDFromZuId(destDBName, currentUserZuId, true);
                }
                boolean isCopyDependentView =  req.getOptionalBooleanParam("ZOHO_COPY_WITHDEPENDENTVIEW")!=null && req.getOptionalBooleanParam("ZOHO_COPY_WITHDEPENDENTVIEW");
                ZDBReportAPIResponse.getCopyReportResponse(req, response.getWriter(), action, copiedViewId, isCopyDependentView);
            }
            catch(Exception e){
                if(e instanceof ZDBException && "COPYREPORT_NAME_DUPLICATION_ERROR".equals(((ZDBException) e).errorName)) {
                    if(!isIntegMode){
                        throw new ZDBException(ZDBCopyReportErrorCode.COPYREPORT_NAME_DUPLICATION_ERROR, new Object[]{(String)req.getAttribute("DBNAME"), req.getAttribute("ZUID").toString(), req.getRequiredParam("ZOHO_DATABASE_NAME")}, null);
                    }
                }
                throw e;
            }
        }
        else if("CREATERDB".equals(action) && ZDBUtil.IS_ONPREMISE_BUILD){
            DataObject dao = new WritableDataObject();
            req.setAttribute("ISAPI", true);
            String jsonStr = req.getRequiredParam("SOURCE_DB_DETAILS");
            String description = req.getOptionalParameter("ZOHO_DESCRIPTION", 250);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String userDBName = jsonObj.getString("RDBNAME");
            String table_array = jsonObj.getString("TABLEARRAY");
            String hostName = jsonObj.getString("HOST");
            String port = jsonObj.getString("PORT");
            String userName = jsonObj.getString("USERNAME");
            String passWord = jsonObj.getString("PASSWORD");
            String serviceName = jsonObj.getString("SERVICENAME").toLowerCase();
            String dbType = jsonObj.getString("DBTYPE").toLowerCase();
            Long zuId = Long.parseLong(req.getAttribute("ZUID").toString());
            Boolean useSSL  = jsonObj.optBoolean("USESSL", false);
            Integer serviceNameVal =  RemoteDBConstants.SERVICENAMETXT_VAL_MAP.containsKey(serviceName) ? RemoteDBConstants.SERVICENAMETXT_VAL_MAP.get(serviceName) : Integer.valueOf(-1);
            Integer dbTypeVal =  RemoteDBConstants.DBTYPETXT_VAL_MAP.containsKey(dbType) ? RemoteDBConstants.DBTYPETXT_VAL_MAP.get(dbType) : Integer.valueOf(-1);
            long createTime = System.currentTimeMillis();
            String dbName = userDBName;
            boolean isPublic = false;
            if(serviceNameVal == -1) {
                throw new ZDBException(RemoteDBErrorCodes.RDB_SERVICE_NAME_NOTVALID, null, null, req);
            }
            if(dbTypeVal == -1) {
                throw new ZDBException(RemoteDBErrorCodes.RDB_DB_NAME_NOTVALID, null, null, req);
            }
            String createdByService = "zdbintegremotedb";
            Object[] conDet = RemoteDBAPI.getConnectionDetails(jsonObj);
            RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
            mdf.checkConnection();
            if(!ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService))
            {
                ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);
            }
        	dbName = ZDBMetaDataUtil.validateDBName(dbName, zuId, true);
        	Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao, dbName, description, isPublic, createdByService, zuId);
			ImportDataController.createDefaultFolder(req, dbId, dao);
			ZDBMetaDataUtil.addDBPropDynamicColumn(dao, dao.getFirstValue("ZDBDatabase", "ID"));
			ZDBMetaDataUtil.addConnectionDetails(dao, userDBName, hostName, port, userName, passWord,"","",serviceNameVal, dbTypeVal, zuId, dbId, createTime, useSSL);
			ZDBPersistenceUtil.add(dao);
		Long dbIdasLong = (Long) dao.getFirstValue("ZDBDatabase", "ID");
                AdminAction.addDBProps("zdb.system.table", "true",dbIdasLong, req);                
			if(!ZDBMetaDataAPI.INTEGSERVICELIST.contains(createdByService))
			{
        	ZRResource.updateUserDBCount(1, zuId);
			ZRResource.updateDBResource(new Object[][]{}, dbIdasLong);
			}
			JSONArray tables = RDBAction.createRemoteTables(dbIdasLong, table_array, conDet, req);
			ZDBReportAPIResponse.getResponseForCreateRDB(response.getWriter(), req, action,tables,dbName,dbIdasLong);
        }else if("ADDFORMULACOLUMN".equals(action) && ZDBUtil.IS_ONPREMISE_BUILD){
            Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
            String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
            Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
            String tableName = req.getRequiredParam("ZOHO_TABLE_NAME");
            Long objId = (Long) ZDBCopyReportUtil.getViewId(tableName, dbId, null);
            ZDBSecurityAPI.validateModifyPermission(objId, req, " " + I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.add_derive_field"));
            String colName = req.getRequiredParam("FORMULANAME", 100);
            String expr = req.getRequiredParam("FORMULA");
            Long colId = req.getLongParam("COLID", -1L);
            Boolean assocChild = req.getBooleanParam("ASSOCCHILD",false);
            MetaDataAction.addDerivedFieldInNewTxn(objId, colName, expr, colId, req, null, assocChild);
            ZDBReportAPIResponse.getResponseForAddFormulaColumn(response.getWriter(), req, action);
        }
         else if ("SAVEAS".equals(action)) {
            Long viewIdToCopy, srcDBId;
            String srcViewName,dbName;
            if(isIntegMode) {
                Long currentUserId = req.getZUID();
                viewIdToCopy = req.getRequiredLongParam("OBJID");
                ViewConfig vc = ZDBCacheAPI.getConfig(viewIdToCopy, req);
                srcDBId = vc.getDBID();
                srcViewName = vc.getDisplayName();
                dbName = ZDBCacheAPI.getDBConfig(srcDBId, req).getDBName();
            }
            else {
                Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
                dbName = (String)req.getAttribute("DBNAME");
                srcDBId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
                srcViewName = req.getRequiredParam("ZOHO_VIEWTOCOPY");
                viewIdToCopy = (Long) ZDBCopyReportUtil.getViewId(srcViewName, srcDBId, req);
            }

            String newViewName = req.getRequiredParam("ZOHO_NEW_VIEWNAME");
            if(viewIdToCopy == null) {
                throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{srcViewName, dbName}, null);
            }
            Long folderId = null;
            if(req.getParam("ZOHO_FOLDERNAME") != null) {
                folderId = getFolderIdFromFolderName(srcDBId, req.getParam("ZOHO_FOLDERNAME"));
                if(folderId == null) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, new Object[]{req.getParam("ZOHO_FOLDERNAME")}, null );
                }
                request.setAttribute("FOLDERID", folderId);
            }
            ViewConfig viewconfig = ZDBCacheAPI.getConfig(viewIdToCopy, req);
                    int viewType  = viewconfig.getViewType();
                    // view type 0 is a table
                    if (viewType == 0) {
                if (!ZDBSecurityAPI.isObjectOwner(viewIdToCopy, req)) {
                    throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), ""}, null);
                }

                String desc = req.getParam("ZOHO_DESCRIPTION");
                boolean copyData = req.getBooleanParam("ZOHO_COPYDATA", true);
                boolean copyLookup = req.getBooleanParam("ZOHO_COPYLOOKUP", true);
                boolean hugeDataCopy = req.getBooleanParam("ZOHO_HUGEDATACOPY", false);
                Long desOBJID= ZDBCopyReportAPI.copyTable(viewIdToCopy, newViewName, desc, hugeDataCopy, srcDBId, copyLookup, copyData, folderId, req, response);
                response.reset();
                ZDBReportAPIResponse.duplicateTableResponse(req, response.getWriter(), viewIdToCopy, desOBJID,isIntegMode);
            }
            else {
                List<Long> parentViewIds = viewconfig.getParentViewIds();
                if(!parentViewIds.isEmpty()){
                    for(Long parentViewId : parentViewIds){
                        ZDBSecurityAPI.validateSaveViewPermission(null, parentViewId, req, " "+ I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.save_analysis_view"));
                    }
                }
                ZDBSecurityAPI.validateIfOperationAllowed(viewIdToCopy, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.za.throw_exception.save_analysis_view"));
                Map<Long, Long> copiedViewId = ZDBCopyReportAPI.copyReport(req, srcDBId, srcDBId, new Long[]{viewIdToCopy});
                ZDBReportAPIResponse.getCopyReportResponse(req, response.getWriter(), action, copiedViewId, false);
            }
        }
        else if ("COPYFORMULA".equalsIgnoreCase(action)){
                Map<String,Long > hm = ZDBCopyReportAPI.copyFormula(req);
                ZDBReportAPIResponse.getCopyFormulaResponse(req, response.getWriter(), action, hm);
        }
	else if(isIntegMode && ("ADDCOLUMN".equals(action) || "RENAMECOLUMN".equals(action) || "DELETECOLUMN".equals(action))) {
	        Long objId = null;
                if(isIntegMode) {
                    objId = req.getRequiredLongParam("OBJID");
                }else {
                    objId = (Long)req.getAttribute("OBJID");
                }	
	        ZDBActionRule zRule = (ZDBActionRule) request.getAttribute("__ZDB_ACTIONRULE__");
		String operationModel = zRule.dbOperationType;
		String opType = ((objId != null) && (operationModel != null)) ? "DDL" : null;
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		if(((opType != null) && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable()))){
			DBLocking.ddldmlLock(opType, true, objId, action, req, startDateTime);					
		}
		try{

        handleColumnAPIActions(action, req, response, isIntegMode);

		}finally{
			if(((opType != null) && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable()))){
				DBLocking.ddldmlLock(opType, false, objId, action, req, startDateTime);					
			}			
			
		}
        }
        	else if(isIntegMode && ("GETSHAREINFO".equals(action))){
	        Long dbId = req.getRequiredLongParam("DBID");
                HashMap permInfo = ZRAPIShareUtil.getShareInfo(req,dbId);
                HashMap userPermInfoMap = (HashMap)permInfo.get("userPermInfo");
                HashMap groupPermInfoMap = (HashMap)permInfo.get("userPermInfoForDomain");
                HashMap userPermInfoMapForDomain = (HashMap)permInfo.get("groupPermInfoMap");
                List<String> zaIds=null;
                boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId,req);
                if(isClientPortalAdmin){
                    zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
                }
                if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {                    
                    response.getWriter().write(ZDBReportAPIResponse.getJSONResponseForShareInfo(dbId,userPermInfoMap,userPermInfoMapForDomain,groupPermInfoMap,req,isClientPortalAdmin,zaIds));
		}            
                else {                    
                    response.getWriter().write(ZDBReportAPIResponse.getXMLResponseForShareInfo(dbId,userPermInfoMap,userPermInfoMapForDomain,groupPermInfoMap,req,isClientPortalAdmin,zaIds));
                }
        }
	else if(action.equals("ZPPRESETUPQA")){
            String portalId = req.getRequiredParam("PORTALID");
            String projs = req.getRequiredParam("PROJECTSTODELEXCEPT");
            int domain = req.getRequiredIntParam("ZOHO_PROJECTS_DOMAIN");
            ZProjectsQaUtil zpqa = new ZProjectsQaUtil(portalId, domain, req);
            String[] projects = projs.split(",");
      	    List<String> projectsToDelExcept = new ArrayList<String>();
            for(String proj: projects){
                projectsToDelExcept.add(proj);
            }            
            zpqa.doProjectsIntegPreSetup(req, projectsToDelExcept, domain);
            response.getWriter().write("Success");
        }
        else if("INITIALRECRUITNOTIFY".equals(action)) {
            String status = req.getRequiredParam("status");
            Long dbId = req.getRequiredLongParam("DBID");
            Long modInfoId = req.getRequiredLongParam("MODINFOID");
            if(status.equals("failure")) {
                LOGGER.log(Level.INFO,"Initial import notify failed for DB :: " + dbId + " Module ::" + modInfoId);
                ConnectorUtil.updConnModStatus(modInfoId, 400L);
            }
            else {
                  ConnectorUtil.updConnModStatus(modInfoId, 200L);
            }
            
        }
        else if("RECRUITSYNCNOTIFY".equals(action)) {
            String status = req.getRequiredParam("status");
            Long dbId = req.getRequiredLongParam("DBID");
            Long modInfoId = req.getRequiredLongParam("MODINFOID");
            if(!status.equals("success")) { 
                LOGGER.log(Level.INFO,"Initial sync notify failed for DB :: " + dbId + " Module ::" + modInfoId);
                ConnectorUtil.updConnModStatus(modInfoId, 400L);
            }
            else {
                ConnectorUtil.updConnModStatus(modInfoId, 730L);
            }
        }
        else if("INITIALZCAMPAIGNSNOTIFY".equals(action)) {
            long connModInfoId = req.getRequiredLongParam("MODINFOID");
            String message  = req.getRequiredParam("message");
            LOGGER.log(Level.INFO,"ZCampaigns Integration Logs :: CONNMODINFOID :: " + connModInfoId + " Message :: " + message);
            if(message.equals("Request_Processed_Successfully")) {
                long id = req.getRequiredLongParam("id");
                ZCampaignsUtil.updZCampaignsModDFSId(connModInfoId, id);
                ConnectorUtil.updConnModStatus(connModInfoId, 200L);
            }
            else if(message.equals("Request_Processing_failed")) {
                ConnectorUtil.updConnModStatus(connModInfoId, 150L);
            }
            else {
                ConnectorUtil.updConnModStatus(connModInfoId, 175L);
            }
        }
	else if("CREATECONNECTORDB".equals(action)) {
            try{
                LinkedHashMap<String,Object> hm = new LinkedHashMap<String,Object>();
                String serviceName = req.getRequiredParam("SERVICE");
                req.setAttribute("isApiMode",true);
                if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                    throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
                }
                Long dbid = req.getOptionalLongParam("DBID");
                if(dbid != null) {
                    ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbid, req, "");
                }
                String service = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
                ConnectorService connService = ConnectorService.getByService(service);
                String group = connService.getGroup();
                Connector conn = null;
                if(group.equals(ConnectorService.RECRUIT.getGroup())){
                    ConnectorAddOn connAddOn = new ConnectorAddOn(req,service);
                    connAddOn.addService();
                    conn = new RecruitConnector();
                    ((RecruitConnector)conn).setupProcess(req,dbid);
                }
                else if(group.equals(ConnectorService.ZBOOKS.getGroup())) {
                    conn = new ZRZBooksConnector();
                    ((ZRZBooksConnector)conn).setupProcess(req,dbid,false, ConnectorService.ZBOOKS.getService());
                }
		else if(group.equals(ConnectorService.ZP.getGroup())){
					ConnectorAddOn connAddOn = new ConnectorAddOn(req,service);
                    connAddOn.addService();
					conn = new ZRZProjectsConnector();
					String portalName = req.getParam("ORG_NAME");
					String portalId = req.getParameter("ORGID");
					ConnectorUtil.checkIfUserCanSetup(req, service, "Portal", portalName, portalId);
					((ZRZProjectsConnector)conn).setupProcess(req, dbid, portalId, service);
				}
				else if(group.equals(ConnectorService.CRM.getGroup())){
                    conn = new CRMConnector();
                    ((CRMConnector)conn).setupProcess(req,true);
                }
				else if(group.equals(ConnectorService.ZOHOCRM.getGroup())){
                    conn = new ZRZohoCRMConnector();
                    ((ZRZohoCRMConnector)conn).setupProcess(req,dbid,true, service);
                }
		else if(group.equals(ConnectorService.ZOHODESK.getGroup())){
                    conn = new ZRZDeskConnector();
			boolean needCRMLookup = req.getBooleanParam("NEEDCRMLOOKUP",false);
			Long dbId = req.getOptionalLongParam("DBID");
			ConnectorAddOn addOn =  new ZRConnectorService(req, req.getZUID(), service);
			addOn.addServiceForPaidPlans();
                    ((ZRZDeskConnector)conn).setupProcess(req,dbId,needCRMLookup);
                }
                else if(group.equals(ConnectorService.ZOHOPEOPLE.getGroup())){
					try {
						conn = new ZRZPeopleConnector();
						String orgID = req.getParam("ORGID");
						ZRConnectorService zrs =  new ZRConnectorService(req, req.getZUID(), service);
						zrs.addServiceForPaidPlans();
						String peopleServiceName = ZRZPeopleUtil.getZPeopleServiceName();
						String oauthRefreshToken = ZRZPeopleUtil.getOAuthRefreshTokenForUser(req, conn.info.getConsumerKey(service), peopleServiceName, ConnectorUtil.getFullOAuthAPIScopes(ZRZPeopleConstants.ZPEOPLE_API_SCOPES, peopleServiceName), req.getZUID(), null);
						req.setAttribute("REFRESHTOKEN", oauthRefreshToken);
						String userOAuthToken = ZRZPeopleUtil.getOneHourValidOAuthToken(req, req.getZUID(), peopleServiceName, conn.info.getConsumerKey(service), oauthRefreshToken);
						String[] orgDets = ZRZPeopleUtil.getOrgDets(req, orgID, userOAuthToken);
						ConnectorCommonInfo ci = ZRConnectorFactory.getConnectorCommonInfo(group);
						ci.checkIfUserCanSetup(req, service, dbid, orgDets[1], orgID);
						((ZRZPeopleConnector)conn).setupProcess(req, dbid, orgDets, oauthRefreshToken, userOAuthToken);											    
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE, "CreateConnectorDBIssue Error -> ", e);
						ConnectorUtil.revokeInternalRefTokenAndSkipOnError(req);
						throw e;
					}
                }
                hm.put("DBID", conn.dbInfo.getDBID());
                hm.put("CONNDBINFOID", conn.dbInfo.getConnectorDBInfoId());
                response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, hm));
            }
            catch (Exception ex) {
                ZDBPaymentCache.clearPaymentCache(req.getZUID());
                throw ex;
            }
        }
        else if("UPDATECONNECTORCONFIG".equals(action)) {
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            String service = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            long dbId = req.getRequiredLongParam("DBID");
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            ConnectorService connService = ConnectorService.getByService(service);
            String group = connService.getGroup();
            Connector conn = ZRConnectorFactory.getConnector(group,connDBInfoId,req);
            conn.checkEditSettings();
            conn.preCheckFieldsCount(req, conn.dbInfo.getConnServiceName());
            conn.updateEditSettings(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Configuration updated successfully"));
        }
        else if("DELETECONNECTOR".equals(action)) {
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            long dbId = req.getRequiredLongParam("DBID");
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.deleteConnector(1, req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Connector deleted successfully"));
        }
        else if("CONNECTORSYNCNOW".equals(action)) {
            ConnectorUtil.checkNThrowIfROModeEnabled();
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
	        String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.syncNow(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Sync now process scheduled successfully. Data will be synchronized soon."));
        }
        else if("CONNECTORRETRYNOW".equals(action)) {
            ConnectorUtil.checkNThrowIfROModeEnabled();
            String serviceName = req.getRequiredParam("SERVICE");
            if(!ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.containsKey(serviceName)) {
                throw new ZDBException(ConnectorErrorCodes.CONN_SERVICE_NAME_NOTVALID, null, null, req);
            }
            long dbId = req.getRequiredLongParam("DBID");
            long connDBInfoId      = req.getRequiredLongParam("CONNDBINFOID");
            String connService = ConnectorUtil.SERVICENAME_VS_CONNSERVICE_MAP.get(serviceName);
            ConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, dbId);
            Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(connService).getGroup(),connDBInfoId,req);
            conn.reInitialSetup(req);
            response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, "Re-Init process started successfully"));
        }
		else if(action.equals("MARKWSASFAVOURITE")){
						
			Long dbId = req.getRequiredLongParam("DBID");
			boolean isFavourite = true;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveDBAsFavourite(isFavourite, dbId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteDB(req, isFavourite, dbId, responseType);				
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("UNMARKWSASFAVOURITE")){
						
			Long dbId = req.getRequiredLongParam("DBID");
			boolean isFavourite = false;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveDBAsFavourite(isFavourite, dbId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteDB(req, isFavourite, dbId, responseType);
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("MARKVIEWASFAVOURITE")){
			
			Long dbId = req.getRequiredLongParam("DBID");
			Long objId = req.getRequiredLongParam("OBJID");
			boolean isFavourite = true;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveViewAsFavourite(isFavourite, dbId, objId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteView(req, isFavourite, objId, responseType);				
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("UNMARKVIEWASFAVOURITE")){
			
			Long dbId = req.getRequiredLongParam("DBID");
			Long objId = req.getRequiredLongParam("OBJID");
			boolean isFavourite = false;
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ZDBReportClientAPIUtil.addRemoveViewAsFavourite(isFavourite, dbId, objId, req);
			String markFavouriteResponse =  ZDBReportAPIResponse.getRespForFavouriteView(req, isFavourite, objId, responseType);
			response.getWriter().write(markFavouriteResponse);
		}
		else if(action.equals("GETWSFAVOURITES")){
			
			String responseType = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
			ArrayList DBFavouritesObj = ZDBReportClientAPIUtil.getDBFavouriteList();
			String DBFavouritesResponse =  ZDBReportAPIResponse.getRespForDBFavourites(req, DBFavouritesObj, responseType);
			response.getWriter().write(DBFavouritesResponse);
		}
		else if(action.equals("SENDSERVICENOTIFICATION")){
			
			ZDBReportClientAPIUtil.sendServiceNotification(req);
			StringWriter outputResponse = new StringWriter();
			ZDBReportAPIResponse.getPrefixRespForJSON(outputResponse, req);
    			outputResponse.write("\t\t\"result\":\"ANNOUNCEMENT POSTED SUCCESSFULLY\"");
       			ZDBReportAPIResponse.getSuffixRespForJSON(outputResponse, req);
			response.getWriter().write(outputResponse.toString());
		}
		else if("UPDATECLOUDDBCONNECTION".equals(action)) {
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                String dbName = (String)req.getAttribute("DBNAME");
                Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		String viewName = (String) req.getAttribute("TABLENAME");
		Object[] data =  getTableDetails(req, true, false, zuId, dbName, viewName);
			Long objId = (Long) data[0];
			String connDetails = req.getParameter("ZOHO_CONNECTION_INFO");
			JSONObject config = ZDBReportAPIUtil.updateCloudDBConnection(req, response, dbId, objId, connDetails);
				String outputFormat = req.getRequiredParam("ZOHO_OUTPUT_FORMAT");
				if(outputFormat.equalsIgnoreCase("XML")) {
					ZDBReportAPIResponse.getXMLResponseForUpdateCloudDBConnection(response.getWriter(), req, config);
				} else if(outputFormat.equalsIgnoreCase("JSON")) {
					ZDBReportAPIResponse.getJSONResponseForUpdateCloudDBConnection(response.getWriter(), req, config);
				}
        }
        else if("GETVIEWURL".equalsIgnoreCase(action)) {
                Object details[] = getTableDetails(req, true, false);
                long objId = (Long) details[0];
		long dbId = (Long)details[2];
                ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_view_url"));
                Long zuId = Long.parseLong((String)request.getAttribute("ZUID"));
                if(!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(zuId, dbId, req, "PERM_PUBLISH")) {
	          ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_view_url"), I18NAPI.getValForRequest(req, "zrpt.security.dbowner.dbOwner_has_permission"));
                }
                EmbedCodeController.getEmbedURL(objId, dbId, req, response, "viewurl");

        } else {
            handleFormRequest(req, response);
	    	}                
    }
    catch(Exception e) {
       throw new ServletException(e);
    }
}   
}
