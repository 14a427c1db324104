package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.autogenviews.ZDBViewTemplate;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.nlp.ZRNLPUtil;
import com.adventnet.zoho.db.sas.ZDBActionRule;
import com.adventnet.zoho.db.security.UserPermissionsController;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants, ZAUIConstants, ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

	
	// Routes a report API action to its handler, holding the DDL/DML lock around it when required
	private void handleFormRequest(ZDBRequestHttpImpl request, HttpServletResponse resp) throws Exception {
		Boolean integMode = (Boolean) request.getAttribute("ZOHO_INTEGRATION");
		boolean isIntegMode = integMode != null ? integMode.booleanValue() : false;
		Long objId = request.getOptionalLongParam("OBJID");
		Long dbId = request.getOptionalLongParam("DBID");
		if(objId != null) {
			ViewConfig config = ZDBCacheAPI.getConfig(objId, request);
			request.setAttribute("TABLENAME", (String) config.viewDet[1]);
			dbId = (Long) config.viewDet[6];
			DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, request);
			Object[] dbDet = dbConf.getDBDetails();
			request.setAttribute("DBNAME", dbDet[1]);
		}
		// to get the DBNAME
		if(dbId != null)
		{
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
			Object[] dbDet = dbConfig.getDBDetails();
			request.setAttribute("DBNAME", dbDet[1]);
		}
		String tableName = (String) request.getAttribute("TABLENAME");
		String dbName = (String) request.getAttribute("DBNAME");
		Long zuId = Long.parseLong((String) request.getAttribute("ZUID"));
		String sqlQuery = request.getParam("ZOHO_SQLQUERY");
		Object[] details = null;
		String whichView = "";
		if(sqlQuery != null) {
			String criteria = ZDBSecurityAPI.getCriteria(request);
			if(criteria != null) {
				throw new ZDBException(INVALID_CRITERIA_SQL_EXPORT,null,null);
			}
			whichView = "SHEET";
		} else if(ZDBReportAPIUtil.isViewNameRequired(request.request)) {
			details = getTableDetails(request, true, false);
		}
		String operation = request.getRequiredParam("ZOHO_ACTION");
		String responseType = request.getRequiredParam("ZOHO_OUTPUT_FORMAT"); //No I18N
		String[] viewTypes = {"SHEET", "REPORT", "ANALYSIS", "PIVOT", "SUMMARY", "SHEET", "SHEET", "DASHBOARD"}; // No I18N
		int view = -1;
		if (details == null) {
			if(dbId == null){
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, request);
				String sql = SQLQueryAPI.getSQLString("ZDBGetDBID",new Object[][]{{"DBNAME",dbName},{"OWNER_ZUID",zuId}}); //No I18N
				dbId = (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(zsoId.toString()));
			}
			ZDBReportExceptionAPI.throwDBNotPresent(dbId,request);
		} else {
			objId = (Long) details[0];
			dbId = (Long) details[2];
			view = (Integer) details[3];
			whichView = viewTypes[view];
			request.setAttribute("OBJID", objId);
			request.setAttribute("DESCRIPTION", (String) details[4]);
		}
		request.setAttribute("WHICHVIEW",whichView);
		request.setAttribute("DBID",dbId);
		ZDBActionRule zRule = (ZDBActionRule) request.getAttribute("__ZDB_ACTIONRULE__");
		String operationModel = zRule.dbOperationType; //DDL,DML,DMLORDDL
		String startDateTime = DBLocking.getCurrentDateTimeAsString();
		String opType = (objId != null && operationModel != null && operationModel.equals("DML")) ? "DML" : (objId != null && operationModel != null && operationModel.equals("DMLORDDL")) ? "DMLORDDL" : (objId != null && operationModel != null && operationModel.equals("DDL")) ? "DDL" : null;
		if(opType != null && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable())) {
			DBLocking.ddldmlLock(opType,true,objId,operation,request,startDateTime);
		}
		try
		{
			if("EXPORT".equalsIgnoreCase(operation)) {
				long exportAPIId = getExportAPIId(whichView, responseType);
				// Get the serviceId with dbId and get the checkAPIFreq
				long serviceId = ZDBPaymentAPI.getServiceId(dbId, request);
				ZDBFrequencyAPI.throwIfAPIFreqExceeded(zuId, exportAPIId, request, serviceId);
				if(sqlQuery != null) {
					ZDBSecurityAPI.validateIfDBOwner(dbId,request, " "+I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
					handleSQLExport(sqlQuery, request, resp, whichView, responseType, dbName, dbId);
				} else {
					ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANEXPORT", I18NAPI.getValForRequest(request, "zrpt.java.api.to_export"));
					handleExport(objId, request, resp, whichView, zuId, responseType, dbName, tableName, dbId);
				}
			} else if("ADDROW".equalsIgnoreCase(operation)) {
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, request);
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANADD", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.add_row_table"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "ADDROW");
				String criteria = ZDBSecurityAPI.getCriteria(request);
				if(criteria != null) {
					throw new ZDBException(INVALID_ADDROW_PARAM,null,null);
				}
				updateData(objId, 1, request, resp, responseType, dbName);
			} else if("AUTOGENREPORTS".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId,request, I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				autoGenerateReport(objId, request, resp);
			} else if("CREATESIMILARVIEWS".equalsIgnoreCase(operation)) {
				Long parentViewId = objId;
				String folderName = request.getRequiredParam("ZOHO_FOLDERNAME"); //No I18N
				Long folderId = getFolderIdFromFolderName(dbId, folderName);
				if(folderId == null) {
					throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT, new Object[] {folderName}, null);
				}
				request.setAttribute("FOLDERID",folderId);
				Object[] data = getTableDetails(request, true, false, zuId, dbName, request.getRequiredParam("ZOHO_REFVIEW"));
				Long refObjId = (Long) data[0];
				ZDBSecurityAPI.validateIfOperationAllowed(parentViewId,request, "CANREAD", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.create_similar_rpt"));
				ZDBSecurityAPI.validateIfOperationAllowed(refObjId,request, "CANREAD", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.create_rpt_similar"));
				HashMap hm = new HashMap();
				new ZDBViewTemplate().createViewsFromTable(parentViewId, refObjId, folderId, request, hm);
				ZDBReportAPIResponse.getResponseForCreateSimilarView(request, resp.getWriter());
			} else if("HIDECOLUMN".equalsIgnoreCase(operation) || "SHOWCOLUMN".equalsIgnoreCase(operation)) {
				String[] columnNames = request.getParameterValues("ZOHO_COLUMNNAME");
				if(!ZDBSecurityAPI.hasModifyPermission(objId, request)) {
					throw new ZDBException(NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName()}, null);
				}
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				ArrayList<Object[]> result = ZDBReportAPIMetaData.hideOrShowColumns(operation, request, vc, columnNames);
				ZDBReportAPIResponse.getResponseForHideOrShowColumn(request, resp.getWriter(), result);
			} else if("CREATEANALYSISVIEW".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId, request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				createAnalysisView(objId, request, resp, responseType, dbId, zuId, false);
			} else if("RESETANDUPDATEANALYSISVIEW".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId, request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_create_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				createAnalysisView(objId, request, resp, responseType, dbId, zuId, true);
			} else if("CREATEDASHBOARD".equalsIgnoreCase(operation)) {
				ZDBSecurityAPI.validateIfDBOwner(dbId,request, I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_do_operation"));
				ZDBReportExceptionAPI.checkAndThrowInvalidResponseFormat("JSON", responseType, operation);
				createDashboard(request, resp, dbId);
			} else if("UPDATE".equalsIgnoreCase(operation)) {
				ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, request);
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANMODIFY", " "+I18NAPI.getValForRequest(request, "zrpt.java.api.modify_row_table"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "UPDATE");
				updateData(objId, 2, request, resp, responseType, dbName);
			} else if("DELETE".equalsIgnoreCase(operation)) {
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
				if(vc.isSnapshotTable()) {
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD,new Object[]{vc.getDisplayName()},null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(request, objId, !request.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false), ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
				ZDBSecurityAPI.validateIfOperationAllowed(objId,request, "CANDELETEALL", " "+I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_del_data"));
				handleDelete(request, resp, responseType, objId, dbName, tableName);
			} else if("CREATETABLEINFO".equals(operation)) {
				createTableInfo(request, resp, objId, dbName, tableName);
			} else if("CHECKTABLEINFO".equals(operation)) {
				checkTableInfo(request, resp, objId, dbName, tableName);
			} else if("SHARE".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "SHARE");
				boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				String domainName = request.getParam("ZOHO_DOMAINNAME");
				ZDBDomainMap zdm = request.getDomainMap();
				boolean isCustomDomain = zdm.isCustomDomain();
				if((isDomainAdmin && domainName != null) || isCustomDomain) {
					ZDBDomainMap dm = zdm;
					if(!isCustomDomain) {
						dm = ZDBDomainAPI.getDomainMap(domainName);
					}
					if(dm == null) {
						throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
					}
					if(!dm.isAdminUser(request) && !isCustomDomain) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.share(request, dbId, isIntegMode, true);
				} else {
					if(domainName != null) {//other domains
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.share(request, dbId, isIntegMode, false);
				}
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("REMOVESHARE".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "REMOVESHARE");
				boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				String domainName = request.getParam("ZOHO_DOMAINNAME");
				if(isDomainAdmin && domainName != null) {
					ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
					if(dm == null) {
						throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
					}
					if(!dm.isAdminUser(request)) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.removeShare(request, dbId, isIntegMode, true);
				} else {
					if(domainName != null) {
						throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER, null, null);
					}
					ZDBShareAPI.removeShare(request, dbId, isIntegMode, false);
				}
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("ADDDBOWNER".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "ADDDBOWNER");
				validateForDomainAPI(dbId, request);
				ZDBShareAPI.addDBOwners(request, dbId);
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if("REMOVEDBOWNER".equals(operation)) {
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, "REMOVEDBOWNER");
				validateForDomainAPI(dbId, request);
				ZDBShareAPI.removeDBOwners(request, dbId);
				resp.getWriter().write(ZDBReportAPIResponse.getResponseForShare(responseType, request));
			} else if(!isIntegMode && "GETSHAREINFO".equals(operation)) {
				ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId,request,"");
				HashMap userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, request);
				HashMap userPermInfoMapForDomain = new HashMap();
				boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, request);
				List<String> zaIds = null;
				if(isClientPortalAdmin) {
					zaIds = ZDBDomainAPI.getZAIDsForZuid(request.getZUID());
					for(int i=0; i<zaIds.size(); i++) {
						String zaId = zaIds.get(i);
						HashMap userPermInfoMapDomain = UserPermissionsController.getShareDetailsForDB(dbId, request, zaId);
						userPermInfoMapForDomain.put(zaId, userPermInfoMapDomain);
					}
				}
				HashMap groupPermInfoMap = UserPermissionsController.getGroupPermissionsForDB(dbId,null, request);
				if("JSON".equalsIgnoreCase(request.getParameter("ZOHO_OUTPUT_FORMAT"))) {
					resp.getWriter().write(ZDBReportAPIResponse.getJSONResponseForShareInfo(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, request, isClientPortalAdmin, zaIds));
				} else {
					resp.getWriter().write(ZDBReportAPIResponse.getXMLResponseForShareInfo(dbId, userPermInfoMap, userPermInfoMapForDomain, groupPermInfoMap, request, isClientPortalAdmin, zaIds));
				}
			} else if("GETRELATEDTABLES".equals(operation)) {
				Map<String,ArrayList<String>> relTablesMap = new HashMap<String,ArrayList<String>>();
				String tableNames = request.getRequiredParam("ZOHO_TABLE_NAME"); //No I18N
				if(tableNames.trim().length()==0)
				{
					throw new ZDBException(TABLE_NAME_NOT_SPECIFIED, new Object[] {request.getDomainMap().getSupportMailId(request)}, null);
				}
				String[] tables = tableNames.split(",");
				List<String> tablesList=new ArrayList<String>(Arrays.asList(tables));
				String childTablesQry = SQLQueryAPI.getSQLString("ZDBGetChildTablesFromConstrainDef", new Object[][]{{"DBID",dbId}}); // No I18N
				ArrayList<Object[]> lookUpTablesList = SQLQueryAPI.getAsListOfArray(childTablesQry,new RptSQLAdapter(dbId));
				for(int i=0; i<lookUpTablesList.size(); i++)
				{
					Object[] relTables = lookUpTablesList.get(i);
					String parent = relTables[0].toString();
					String child = relTables[1].toString();
					if(tablesList.contains(parent) && tablesList.contains(child))
					{
						ArrayList<String> parentRelTables = relTablesMap.get(parent);
						ArrayList<String> childRelTables = relTablesMap.get(child);
						if(parentRelTables == null)
						{
							parentRelTables = new ArrayList<String>();
							relTablesMap.put(parent, parentRelTables);
						}
						if(childRelTables == null)
						{
							childRelTables = new ArrayList<String>();
							relTablesMap.put(child, childRelTables);
						}
						parentRelTables.add(child);
						childRelTables.add(parent);
					}
				}
				if(responseType.equalsIgnoreCase("XML")) {
					resp.getWriter().write(ZDBReportAPIResponse.getResponseForRelatedTablesInXML(relTablesMap,tablesList,request));
				}
			}else if(!isIntegMode && (operation.equalsIgnoreCase("ADDCOLUMN")||operation.equalsIgnoreCase("DELETECOLUMN") || operation.equals("RENAMECOLUMN"))) {
				handleColumnAPIActions(operation, request, resp, isIntegMode);
			} else if(operation.equalsIgnoreCase("ZRNLPMAPPERQA")){
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId,request,I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_update_rpt"));
				ZDBReportExceptionAPI.checkAndThrowInvalidRespFormatForDML(responseType, null);
				ZRNLPUtil.invokeNLPMapperModule(dbId, request, resp, responseType, zuId);
			}
			else {
				ZDBReportExceptionAPI.throwInvalidAction(operation);
			}
		}	
		finally {
			if(opType != null && (DBLocking.getDDLDMLLockenable() || DBLocking.getDDLDMLLockStatsEnable())) {
				DBLocking.ddldmlLock(opType,false,objId,operation,request,startDateTime);
			}
		}
	}

}
