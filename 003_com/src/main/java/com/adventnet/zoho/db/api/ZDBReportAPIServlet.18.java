package com.adventnet.zoho.db.api;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.json.JSONUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.recruit.RecruitConstants;
import com.zoho.reports.connector.zcampaigns.ZCampaignsConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class ZDBReportAPIServlet extends HttpServlet implements SQLQueryColConstants, ZDBImportErrorCodes, ZDBMetaDataErrorCodes, ZAQueryConstants, ZAChartTypes, ZDBDataErrorCodes, ZDBReportAPIErrorCodes, ZDBExportConstants , ZDBPricingConstants, ZAUIConstants,ZDBShareAPIConstants,ZDBSecurityErrorCodes, RecruitConstants, ConnectorConstants, ZCampaignsConstants
{
	
	private String getPlanDetailsForUser(long zuId, ZDBRequest req) throws Exception {
		try {
				String userPlan = ZDBPaymentAPI.getUserPlanName(zuId,req);
				String addOns = ZDBPaymentAPI.getUserAddOnsAsString(zuId,req, true);
				addOns = addOns.equals("") ? " - NIL -" : addOns;
				long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);
				Object[] trialDet = ZDBTrialUser.getTrialUserDetails(Long.valueOf(zuId), req);
				long currentRowCount = (Long) ZDBPaymentAPI.getExistingUserDBDetails(0, zuId);
				String trialEndsOn = "";
				String trialPlan = "";
				boolean status = false;
				if(trialDet != null && trialDet.length > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis((Long) trialDet[0]);
					trialEndsOn = calendar.getTime().toString();
					int trialStatus = (Integer) trialDet[1];					
					trialPlan = ZDBPaymentCache.getPlanName(((Long) trialDet[2]).longValue());
					status = trialStatus >= 1 && trialStatus <= 4;
				}
				Object []trialDetDisp = {trialEndsOn, status, trialPlan} ;
				Object[] userPlanDet = (Object[]) ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
				String billingDate = (String) userPlanDet[8];
				return ZDBReportAPIResponse.getUserPlanResp(req, addOns, userPlan, allowedRowCount, currentRowCount, billingDate, trialDetDisp);
			}catch(Exception e)
			{
				RequestLogUtil.addToAddtnlLogParams(req,"Get User Plan Info :\n\n"+e.getMessage());
				throw e;
			}

	}
	// Builds the account details response for the user with the given e-mail address.
	private String getUserAccountDetails(String mailAddress, ZDBRequest req) throws Exception {
		Long zuId=ZDBZIDUtil.getZUIDFromEmailId(mailAddress);
		String fullName=ZDBZIDUtil.getFullNameFromZUID(zuId, req);		
		String accRegTime = ZDBPaymentAPI.getZRUserRegTime(zuId);
		String plan = ZDBPaymentAPI.getUserPlanName(zuId,req);		
		String addOn = ZDBPaymentAPI.getUserAddOnsAsString(zuId,req, true);		
		long allowedRowCount = ZDBPaymentAPI.getAllowedNoOfRows(zuId,req);		
		int allowedUserCount = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);		
		String profileId = ZDBPaymentAPI.getUserProfileId(zuId,req);	
		boolean isSharedUser=(ZDBMetaDataAPI.getDBsForUser(zuId).size()==0&&ZDBSecurityAPI.getSharedDatabasesCountForUser(zuId,mailAddress)>0L)?true:false;
		String trialStartsOn = "";
		String trialEndsOn = "";
		String trialPlan = "";
		boolean trialStatus = false;
		Object[] trialDet=ZDBTrialUser.getTrialUserDetails(zuId, req);
		if(trialDet != null && trialDet.length>0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis((Long) trialDet[0]);
			trialEndsOn = calendar.getTime().toString();
			calendar.setTimeInMillis((Long) trialDet[3]);
			trialStartsOn = calendar.getTime().toString();
			int status = (Integer) trialDet[1];					
			trialPlan = ZDBPaymentCache.getPlanName(((Long) trialDet[2]).longValue());
			trialStatus = status >= 1 && status <= 4;
		}
		return ZDBReportAPIResponse.getUserAccountDetailsResp(req, zuId, mailAddress, fullName, accRegTime, plan, addOn, allowedRowCount, allowedUserCount, profileId,isSharedUser,trialEndsOn,trialStatus, trialPlan, trialStartsOn);
	}
	private void startScheduleEmailTesting(ZDBRequest req,HttpServletResponse response) throws Exception
	{
		String dbName = (String) req.getAttribute("DBNAME");
		Long zuId = Long.parseLong((String) req.getAttribute("ZUID"));
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId, req);
		
		String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", zuId}});
		Long dbId = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(zsoId.toString()));
		ZDBReportExceptionAPI.throwDBNotPresent(dbId, req);
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId,req,"You do not have permission to run the schedules inside this database. Please use the DB owner ticket to run the schedules.");
		String fetchInstQry = SQLQueryAPI.getSQLString("ZDBGetMailSchInsts",new Object[][]{{"DBID",dbId}});
		ArrayList list = SQLQueryAPI.getAsListOfArray(fetchInstQry,null);
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		ServletOutputStream out=response.getOutputStream();
		out.print("<html>");
		out.print("<head>");
		out.print("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />");
		out.print("</head>");
		out.print("<body style='font-family:Arial;margin-left:auto;margin-right:auto;width:500px;'>");
		
		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		String dateNow = formatter.format(currentDate.getTime());
		
		out.print("<span style='font-size:20px;color:green;padding-bottom:10px;padding-top:10px;'>Testing made on  "+dateNow+"</span>");
		out.print("<table border='1' cellpadding='10' cellspacing='0' style='margin-top:15px;font-size:13px;'>");
		out.print("<tr>");
		out.print("<td>");out.print("Instance Id");out.print("</td>");
		out.print("<td>");out.print("Schedule Name");out.print("</td>");
		out.print("<td>");out.print("Status");out.print("</td>");
		out.print("<td>");out.print("Error Message");out.print("</td>");
		out.print("<td>");out.print("File Name");out.print("</td>");
		out.print("</tr>");
		int j = list.size();
		for(int i=0;i<j;i++)
		{
			Object ob[] = (Object[])list.get(i);
			long instanceId = Long.parseLong(ob[0].toString());
			String scheduleName = ob[1].toString();
			// schRes[0] is the status or error message, schRes[1] the file name
			String schRes[] = ZDBMailScheduleTask.runSchedule(instanceId,dbId.longValue(),scheduleName,true,response);

			out.print("<tr>");
			out.print("<td>");out.print(instanceId+"");out.print("</td>");
			out.print("<td>");out.print(scheduleName);out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"SUCCESS":"<b><font color='RED'>FAILURE</font></b>");out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"&nbsp;":schRes[0]);out.print("</td>");
			out.print("<td>");out.print(schRes[0].equals("SUCCESS")?"&nbsp;":schRes[1]);out.print("</td>");
			out.print("</tr>");
		}
		out.print("</table>");
		out.print("</body>");
		out.print("</html>");
	}
	
	private void createIndexForCreatorRecordId(ZDBRequestHttpImpl req, String action) throws Exception{
		try{
			if(action.equalsIgnoreCase("IMPORT") && (Boolean)req.getAttribute("ZRC_CREATE_INDEX") != null && (Boolean)req.getAttribute("ZRC_CREATE_INDEX")){ 
				Long objId = (Long) req.getAttribute("ZRC_CREATE_INDEX_ID");
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				Long colId = (Long)ConnectorUtil.getZDBColumnDet("RECORD_LINK_ID", vc.viewCols,0);
				if(colId != null){
					if(ZDBMetaDataUtil.getIndexStatus(((Long) vc.viewDet[4]).longValue(),colId.longValue()).size()<=0){
						String colName = (String)ConnectorUtil.getZDBColumnDet("RECORD_LINK_ID", vc.viewCols,1);
						AdminAction.createIndex(((Long) vc.viewDet[4]).longValue(),colId.longValue(),(String)vc.viewDet[0],colName);
					}
				}
			}
		}catch(Exception e){
			RequestLogUtil.logException(req, e, true);
		}
	}
	
	private static String processJSONFileContent(HashMap params, ZDBRequestHttpImpl request, String fileType) throws Exception {
		boolean isJSONImp = "JSON".equalsIgnoreCase(fileType);
		
		String inputFileName = (String) params.get("FILENAME"); 
		checkFileInImportDir(inputFileName);
		ArrayList allowedNodes = null;
		Boolean retColNames = "true".equalsIgnoreCase((String)params.get("ZOHO_IMPORT_JSON_RETCOLNAMES")) || "true".equalsIgnoreCase((String)params.get("ZOHO_IMPORT_RETCOLNAMES"));
		
		boolean flag = "true".equalsIgnoreCase((String)params.get("ZOHO_CREATE_TABLE"));
		Object [] details = getTableDetails(request, !flag, true);
		Map nodeDispNameMap = null;
		Long objId = null;
		
		if(details != null) {
			objId = (Long) details[0];
			ViewConfig vc=ZDBCacheAPI.getConfig(objId,request);
			String sql =	SQLQueryAPI.getSQLString("GetJSONNodeColumnMap", new Object[][]{{"OBJID",objId}});
			ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql,null);
			nodeDispNameMap = new HashMap();
			
			for(int i=0;i<result.size();i++) {
				Object[] jsonNodeColMap = result.get(i);
				Long colId = (Long)jsonNodeColMap[0];
				String jsonNodeString = (String)jsonNodeColMap[1];
				Object colDet[] = vc.viewColsMap.get(colId);
				
				if(colDet != null) {
					String colDispName = (String)colDet[2];
					nodeDispNameMap.put(jsonNodeString, colDispName);
				}
			}
		}
		
		Boolean fileParsing = Boolean.parseBoolean(ZDBGlobalSettings.get("zr.can.use.file.parser.util","true"));
		
		ArrayList<String> selCols = new ArrayList<String>();
		if(params.get("ZOHO_SELECTED_COLUMNS") != null && !((String)params.get("ZOHO_SELECTED_COLUMNS")).trim().equals("")) {
			File inputFile = new File(ZDBImportUtil.IMPORTED_FILE_DIR+inputFileName);
			String importCols = (String) params.get("ZOHO_SELECTED_COLUMNS");
			StringTokenizer imColsTok = new StringTokenizer(importCols,",");
			
			while (imColsTok.hasMoreTokens()){
				String col = imColsTok.nextToken();
				selCols.add(col);
			}
			
			if(!fileParsing) {
				JSONObject jsonObj = isJSONImp ? null : ZDBImportUtil.getJSONObjFromXMLFile(inputFile);
				allowedNodes = JSONUtil.getValidNodes(inputFile,request,selCols,jsonObj);
				
				if(allowedNodes.isEmpty()){
					throw new ZDBException(INVALID_COLUMNS_SELECTED, null, null);
				}
			}
		}
		
		String csvFileName = isJSONImp ? ZDBImportUtil.convertJSONToCSV(ZDBImportUtil.IMPORTED_FILE_DIR , inputFileName, request, retColNames,allowedNodes,nodeDispNameMap,objId,selCols) : 
																			ZDBImportUtil.convertXMLToCSV(ZDBImportUtil.IMPORTED_FILE_DIR, inputFileName, allowedNodes, request, nodeDispNameMap,retColNames.booleanValue(),selCols);
		return csvFileName;
		
	}
	
	private static void checkFileInImportDir(String fileName) throws IOException {
		File baseDir = new File(ZDBImportUtil.IMPORTED_FILE_DIR).getCanonicalFile();
		File target = new File(ZDBImportUtil.IMPORTED_FILE_DIR + fileName).getCanonicalFile();
		if(target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("Invalid file name");
		}
	}
	
	class ZDBAPIUnitObj{
		String action;
		Long serviceId = 1L;
		Long apiId;
		Long zuId;
		Long dbId;
		boolean isSkipAPIReq;
		boolean isServiceThrottleForPlan;
		boolean canThrottleAPIUnits;
		boolean canThrottleAPIFreq;
		boolean apiFreqMetered;
		boolean isIntegAPI =false;
		
		public ZDBAPIUnitObj(boolean isIntegAPI){
			this.isIntegAPI = isIntegAPI;
		}
		public ZDBAPIUnitObj(ZDBRequest req) throws Exception{
			zuId = Long.parseLong((String) req.getAttribute("ZUID"));
			Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
			boolean isAPIPricingEnabledUser = ZDBFrequencyAPI.isAPIPricingEnabledForUser(zuId, req);
			boolean isAPIFreqEnabledUser = ZDBFrequencyAPI.isAPIFrequencyEnabledForUser(zuId, req);
			this.canThrottleAPIUnits = ZDBFrequencyAPI.isAPIUnitReqMeteredForPlan(planId) || isAPIPricingEnabledUser;
			this.canThrottleAPIFreq = ZDBFrequencyAPI.isAPIFreqReqMeteredForPlan(planId) || isAPIFreqEnabledUser;
			action = req.getRequiredParam("ZOHO_ACTION");
			String dbName = (String)req.getAttribute("DBNAME");
			if((dbName) != null && (!dbName.equals("")))
			{ 					
				dbId = ZDBMetaDataUtil.getDBIDFromZuId(dbName, zuId,true);
				serviceId = ZDBPaymentAPI.getServiceId(dbId, req);
			}
			this.isServiceThrottleForPlan = ZDBFrequencyAPI.getServiceThrottleForAPIReq(serviceId);
			apiId = getAPIId(action,req);
			this.isSkipAPIReq = (apiId == null || ZDBPricingConstants.API_REQ_SKIP_FREQ_ACTIONS.contains(action))? true: false; 
		}
		private Long getAPIId(String action,ZDBRequest req) throws Exception{
			Long apiId = null;
			if(ZDBPricingConstants.API_REQ_SKIP_FREQ_ACTIONS.contains(action))
			{
				return null;
			}
			if(action.equalsIgnoreCase("IMPORT"))
			{
				return ZDBReportAPIServlet.getImportAPIId(req.getRequiredParam("ZOHO_IMPORT_TYPE"));
			}
			else if (action.equals("COPYDATABASE"))
			{
				return ZDBReportAPIServlet.getCopyDBAPIId(req.getBooleanParam("ZOHO_COPY_WITHDATA",false));					
			}
			else 
			{
				return ZDBPaymentCache.getZDBAPIID(action);
			}
		}
	}
	private void setAPIUnitNFreqInReqObj(ZDBRequest req, boolean isIntegMode) throws Exception{
		if(isIntegMode){
			req.setAttribute("ZDBAPIUnitObj", new ZDBAPIUnitObj(isIntegMode));
		}else{
			req.setAttribute("ZDBAPIUnitObj", new ZDBAPIUnitObj(req));
		}
	}
	
	public static void licenseViolated(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);  
		String action = req.getRequiredParam("ZOHO_ACTION");
		setHeaders(req, response, action);
		I18NMap i18n = I18NAPI.get(req);	
		if(ZDBUtil.IS_ONPREMISE_BUILD && (!ZDBUtil.isOrgAdminUser())) {
			if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
				response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, i18n.g("zrop.license.non-admin.licenseviolated")));
			}
			else {
				response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, i18n.g("zrop.license.non-admin.licenseviolated")));
			}
		}
		else if("JSON".equalsIgnoreCase(req.getParameter("ZOHO_OUTPUT_FORMAT"))) {
			response.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(req, i18n.g("zrop.license.admin.licenseviolated")));
		}
		else {
			response.getWriter().write(ZDBReportAPIResponse.getResponseForXML(req, i18n.g("zrop.license.admin.licenseviolated")));
		}
	}
}
