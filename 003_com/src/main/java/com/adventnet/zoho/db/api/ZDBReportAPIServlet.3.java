package com.adventnet.zoho.db.api;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants, ZDBPricingConstants,ZAUIConstants,ZDBShareAPIConstants, ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBReportAPIServlet.class.getName());

	/**
	 * Refuses API calls from listed users only when the request uses an old TLS version and does
	 * not come through a custom domain. It also sends a throttled notification mail.
	 */
	private static void validateOldTLSUser(final ZDBRequestHttpImpl req) throws Exception {
		final Long zuId = req.getZUID();
		final boolean isOldTLSRequest = ZDBGlobalSettings.checkTLSVersion(req.request);
		final String blockedUsers = ZDBGlobalSettings.get("old.tls.blocked.api.users", "");
		final boolean isCustomDomain = req.getDomainMap().isCustomDomain();
		// Each blocked ID in the setting must be wrapped in '#' on both sides, so that a user 12
		// never matches an entry 123; an empty setting blocks nobody.
		final boolean isBlockedUser = blockedUsers.contains("#" + zuId + "#");
		
		if (isOldTLSRequest && !isCustomDomain && isBlockedUser) {
			final long lastMailSentTime = Long.parseLong(ZDBUserProps.getUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME", req, "0"));
			final long currentTime = System.currentTimeMillis();
			// Whole days since the last notification mail, truncated, so 36 hours gives 1. A
			// stored time of 0 means no mail was ever sent.
			final long dateCountAfterLastMailSent = lastMailSentTime == 0L ? 0L : ((currentTime - lastMailSentTime)/(1000*60*60*24));
			// Mails at most once per configured number of days, default 1, but the request is
			// refused every time below.
			if (lastMailSentTime == 0L || dateCountAfterLastMailSent >= Long.parseLong(ZDBGlobalSettings.get("old.tls.api.users.mail.notify.period", "1"))) {
				// The mail and both counters run in one transaction callback, so the count and the
				// timestamp are updated together.
				ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception{
						final String sub;
						final String msg;
						
						// Check it is Upload Tool API or strict old TLS API.
						if (req.getBooleanParam("ZOHO_UPLOADTOOL", false)) {
							sub = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_sub");
							msg = I18NAPI.getValForRequest(req, "zrpt.upload.tool.tls.blocked_mail_msg") + "\n" + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_suffix");	
						} else {
							sub = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_sub");
							msg = I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_msg") + "\n\n" + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_lib_content") + I18NAPI.getValForRequest(req, "zrpt.api.tls.blocked_mail_suffix");
						}
						final String emailId = req.getEmailId();
						
						final ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
						String supportMailId = ZDBUtil.getFromEmailIdforSysGenMails(dm,req);
						ZDBMailUtil.send(sub, msg, emailId, supportMailId, supportMailId, true, false, dm.getEMailSuffix(req),"system_generated", dm.getDomainName(), null);
						
						final Long mailCount = Long.parseLong(ZDBUserProps.getUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT", req, "0")) + 1L;
						
						ZDBUserProps.updateUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT", mailCount + "",req);
						// Stores the time taken before the transaction began, so the next period
						// is counted from the check, not from when the mail went out.
						ZDBUserProps.updateUserProp("OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME", String.valueOf(currentTime),req);
						LOGGER.log(Level.INFO, "User ZuId : {0}, Old TLS notification mail sent successfully.", new Object[]{Long.toString(zuId)});
						return true;
					}},null);
			}
			LOGGER.log(Level.INFO, "User ZuId : {0}, Old TLS requests blocked user.", new Object[]{Long.toString(zuId)});
			// Thrown whether or not a mail was sent in this call.
			throw new ZDBException(OLD_TLS_API_REQUEST,null,null);
		}
		
	}
	private void handleErrorReport(Long zuId, String emailId, String fullName,String message,ZDBRequest req) throws Exception{
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
		String msg = I18NAPI.get(req).f("zrpt.importutil.sch_task.hi", fullName)+ " \n\n" + I18NAPI.getValForRequest(req, "zrpt.uploadtool.error_report.prefix") + message +I18NAPI.get(req).f("zrpt.uploadtool.error_report.suffix",dm.getProductName(req));
		String sub=I18NAPI.getValForRequest(req, "zrpt.uploadtool.error_report.sub");	

		String supportMailId = ZDBUtil.getFromEmailIdforSysGenMails(dm,req);
		ZDBMailUtil.send(sub, msg, emailId, supportMailId, supportMailId, true, false, dm.getEMailSuffix(req),"system_generated", dm.getDomainName(), null);
	}
	private void deleteIntegDatabase(ZDBRequest req) throws Exception {
		Long dbId = req.getRequiredLongParam("DBID");
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
		ZDBCacheAPI.getDBConfig(dbId, req);
		ZDBMetaDataAPI.deleteDB(dbId, req, false);
	}
	private void deleteDatabase(ZDBRequest req) throws Exception {
		String dbName = req.getRequiredParam("ZOHO_DATABASE_NAME");
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_del_db"));
		// The system table check runs unless the caller explicitly asks to skip it.
		ZDBMetaDataAPI.deleteDB(dbId, req, !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false));
	}
   /**
    * In integration mode the object ID comes from the OBJID parameter; otherwise it comes from the
    * request attribute.
    */
   private void deleteColumn(ZDBRequest req, boolean isInteg) throws Exception {
		Long objId = null;
		boolean delDepViews = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEW", false);
		boolean checkSystemDB = true;
		if(isInteg) {
			objId = req.getRequiredLongParam("OBJID");
		} else {
			objId = (Long) req.getAttribute("OBJID");
		}
		// A DDL lock on the object fails the request before any lookup or change is made.
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
		// The caller may skip the system table check only for SDP-service databases and only
		// outside integration mode. Otherwise the check always runs.
		if(isSDPService(req,dbId) && !isInteg) {
			checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		String colName = req.getRequiredParam("ZOHO_COLUMNNAME");
		deleteColumn(colName, objId, delDepViews, isInteg, checkSystemDB, req);
	}
	private static Long addNewColumn(ZDBRequestHttpImpl req, boolean isInteg) throws Exception {
		Long objId = null;
		if(isInteg) {
			objId = req.getRequiredLongParam("OBJID");
		} else {
			objId = (Long) req.getAttribute("OBJID");
		}
		ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_add_column"));
		boolean skipSysTable = false;
		Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objId);
		if(isSDPService(req,dbId)) {
			skipSysTable = req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		String columnName = req.getRequiredParam("ZOHO_COLUMNNAME");
		String datatype = req.getRequiredParam("ZOHO_DATATYPE");
		// When date-as-date is enabled, DATE in any letter case is stored as DATE_AS_DATE.
		datatype = ZDBGeneralUtil.isDateAsDateEnabled() && datatype.equalsIgnoreCase("DATE") ? "DATE_AS_DATE" : datatype;
		Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName(datatype);
		Integer geoRole = req.getOptionalIntParam("ZOHO_GEOROLE");
		// For these integrations, column names over sixty characters are allowed only from APLUSCompactVersion 3300 on
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		if(dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")) {
			// A non-numeric APLUSCompactVersion throws NumberFormatException. An absent one
			// disallows names over sixty characters for these services.
			if(req.getParam("APLUSCompactVersion") != null && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			} else {
				isMoreThanSixtyCharAllowed = false;
			}
		}
		
		Long newColId = ZDBMetaDataAPI.addNewColumn(objId, columnName, subType, geoRole, req, false, skipSysTable, false, isMoreThanSixtyCharAllowed, false);
		// Queues SRL regeneration for the database once the column exists.
		SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
		return newColId;
	}
	public static void deleteColumn(String colName, Long objId, boolean delDepViews, boolean isInteg, boolean checkSystemDB, ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		ArrayList <Object[]> viewCols = vc.viewCols;
		Long colId = null;
		for(int j=0 ; j< viewCols.size() ; j++)
		{
			Object[] colDetArr = viewCols.get(j);
			String colDispName = (String)colDetArr[2];
			if(colDispName.equals(colName))
			{
				colId =  (Long) colDetArr[0];
				break;
			}
		}
		// The name match above is exact and case-sensitive, and the first match wins. The internal
		// __ZDBID column is refused in any case and reported as absent rather than as protected.
		if(colId == null || (colName.equalsIgnoreCase("__ZDBID")))
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName}, null);
		}
		// Ownership is checked only after the column is found, so a missing column is reported
		// before a permission failure.
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_delete_column"));
		ArrayList <Long> colIds = new ArrayList <Long>();
		colIds.add(colId);
		// The deletion is expressed as a design-view change XML for this single column, logged,
		// reparsed and applied through the table modification path.
		String delXML = DesignViewController.getDelColXMLStr(colIds);
		RequestLogUtil.addToAddtnlLogParams(req, "Delete Column XML Change for objId =  "+objId+" :: "+delXML);
		InputSource source=new InputSource ( new StringReader(delXML));
		Document doc= ZDBGeneralUtil.parseXMLFromRequest (source, "Delete Column API", req);
		DesignViewController.modifyTable(req, null, System.currentTimeMillis(), objId, doc, delDepViews, isInteg, checkSystemDB);
	}

	/**
	 * Integration mode identifies the database and tables by ID parameters. Otherwise names come
	 * from request attributes and the database is resolved by name for the user. Ownership is
	 * checked for both the database and the child table.
	 */
	public static void addOrRemoveLookup(ZDBRequestHttpImpl req, String action, HttpServletResponse response, boolean isIntegMode) throws Exception{

		ArrayList dependencyList = new ArrayList();
		ArrayList dependentFormulaList = new ArrayList();
		Long dbId;
		String dbName;
		Long zuId;
		String childTable;
		if(isIntegMode) {
			dbId = req.getRequiredLongParam("DBID");
			dbName = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
			zuId = req.getZUID();
			long childTblObjId = req.getRequiredLongParam("ZOHO_TABLEID");
			childTable = ZDBCacheAPI.getConfig(childTblObjId, req).getDisplayName();
		} else {
			childTable = req.getAttribute("TABLENAME").toString();
			dbName = req.getAttribute("DBNAME").toString();
			zuId = Long.parseLong((String) req.getAttribute("ZUID"));
			dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId, true);
		}
		ZDBSecurityAPI.validateIfDBOwner(dbId,req, action);
		String childColumnName = req.getParam("ZOHO_COLUMNNAME");
		Boolean deleteViewDependency = req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEWS", false);
		// A null result means the table does not exist in this database. Element 0 holds its
		// object ID.
		Object[] childTableDetails = getTableDetails(req, false, false,zuId, dbName, childTable);
		if(childTableDetails == null){
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{childTable, dbName}, null) ;
		}
		Long childTableObjID = (Long) childTableDetails[0];
		ZDBSecurityAPI.validateIfDBOwnerForObject(childTableObjID, req, I18NAPI.getValForRequest(req, action.equals("ADDLOOKUP") ? "zrpt.java.api_to_add_lookup" : "zrpt.java.api_to_remove_lookup"));
		Long childTableID = ZDBMetaDataUtil.getTableIdForObjectId(childTableObjID);
		Long childColID = ZDBMetaDataUtil.getColumnIdForColumnName(childTableID,  childColumnName);
		if(childColID ==  null){
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{childColumnName}, null);
		}
		Boolean checkSystemDB = true;
		if(isSDPService(req,dbId)) {
			checkSystemDB = !req.getBooleanParam("ZOHO_SKIP_SYSTEMTABLE_CHECK", false);
		}
		// An action other than ADDLOOKUP or REMOVELOOKUP changes nothing, but an empty response is
		// still written.
		if(action.equals("ADDLOOKUP")){
			String referredTable;
			if(isIntegMode) {
				long refTblObjId = req.getRequiredLongParam("ZOHO_REFERRED_TABLEID");
				referredTable = ZDBCacheAPI.getConfig(refTblObjId, req).getDisplayName();
			} else {
				referredTable = req.getParam("ZOHO_REFERREDTABLE");
			}
			String referredColumn = req.getParam("ZOHO_REFERREDCOLUMN");
			Object[] referredTableDetails = getTableDetails(req, false, false,zuId, dbName, referredTable);
			if(referredTableDetails == null){
				throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT, new Object[]{referredTable, dbName}, null) ;
			}
			Long referredTableObjID = (Long) referredTableDetails[0];
			Long referredTableID = ZDBMetaDataUtil.getTableIdForObjectId(referredTableObjID);
			Long referredColID = ZDBMetaDataUtil.getColumnIdForColumnName(referredTableID,  referredColumn);
			if(referredColID ==  null){
				throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{referredColumn}, null);
			}
			ZRLookupAPI.addNewLookup(dbId, childColID, referredColID, childTableID, referredTableID, checkSystemDB, true, req);
		}else if(action.equals("REMOVELOOKUP")){
			List<Long> relIds = ZRRelationUtil.getRelations(dbId, childTableID, childColID, req);
			// Removing from a column with no lookup is an error, not a silent success.
			if(relIds.isEmpty()){
				throw new ZDBException(ZDBMetaDataErrorCodes.NO_SUCH_LOOKUP_DEFINED);
			}
			// Every relation on the child column is tried. A failure because the lookup is used in
			// views does not stop the loop: its dependent formula and object names are collected
			// for the response, and that relation stays in place. Any other error is rethrown at
			// once, leaving earlier relations already deleted.
			for(Long relId : relIds){
				try{
					ZRLookupAPI.deleteLookup(dbId, relId, deleteViewDependency, checkSystemDB, false, true, req);
				}catch(ZDBException e){
					if(e.errCode.errorCode == ZDBMetaDataErrorCodes.LOOKUP_INVOLVED_IN_VIEWS.errorCode){
						JSONObject errorDepends = e.dynamicData;
						JSONArray aggFormulaDepends = errorDepends.getJSONArray("formulas");
						JSONArray objectDepends = errorDepends.getJSONArray("objects");
						for(int i = 0; i < aggFormulaDepends.length(); i++){
							JSONObject dependDetails =  aggFormulaDepends.getJSONObject(i);
							String displayName = dependDetails.getString("name");
							dependentFormulaList.add(displayName);
						}
						for(int i = 0; i < objectDepends.length(); i++){
							JSONObject dependDetails =  objectDepends.getJSONObject(i);
							String type = dependDetails.getString("type");
							String displayName = dependDetails.getString("name");
							// Each dependency is recorded as {name, type} for the response
							// writers.
							Object [] viewInfo = {displayName, type};
							dependencyList.add(viewInfo);
						}
					}else{
						throw e;
					}
				}
			}
		}
		// JSON only when ZOHO_OUTPUT_FORMAT equals JSON in any case. Anything else, including
		// absent, yields XML.
		if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
			ZDBReportAPIResponse.getAddOrRemoveLookupJSONResponse(req, response, dependencyList, dependentFormulaList);
		} else {
			ZDBReportAPIResponse.getAddOrRemoveLookupXMLResponse(req, response, dependencyList, dependentFormulaList);
		}
	}
}
