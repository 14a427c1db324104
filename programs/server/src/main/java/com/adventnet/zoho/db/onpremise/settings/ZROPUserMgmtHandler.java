/*
 * Manages the users of an on-premise deployment: adding them (one by one, from AD data, or from a
 * CSV import held in the HTTP session), deleting, activating and deactivating them both in IAM and
 * in the reports data, and building user, sharing and license listings and CSV exports. A lazily
 * created singleton holds a static org id, fetched once from ZROPUtil.getPartnerOrgId, which the
 * org-wide listings pass to ZROPIAMHandler. Most write paths run their data changes inside
 * TransactionUtil.invokeInNewTransaction callbacks and pass any result back through a list or a
 * one-slot array. License checks write their totals as request attributes (lic_total_cnt and
 * related), which getLicenseDetails later reads back. The CSV import takes two requests:
 * retrieveEmailIdsFromCSV stores an ImportUsersData in the session, and importUsers later reads
 * it, adds the remaining emails and writes a summary CSV whose name it exposes as a request
 * attribute.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUser;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUserInfoRepository;
import com.adventnet.zoho.db.gallery.migration.configuration.users.ZAMigratedUsersUtil;
import com.adventnet.zoho.db.gallery.servlet.CodeExceptionHandler;
import com.adventnet.zoho.db.gallery.util.CommonsUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.login.ZDBLoginUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.importusers.ImportUsersData;
import com.adventnet.zoho.db.onpremise.settings.importusers.ImportUsersUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.adventnet.zoho.payments.ZDBPricingController;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.analytics.store.ZAOrgPlanAPI;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.global_notification.ZRAlertNotification;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import za.org.apache.commons.csv.CSVPrinter;

public class ZROPUserMgmtHandler {
	private static final Logger LOGGER = Logger.getLogger(ZROPUserMgmtHandler.class.getName());
	/**
	 * Single shared instance, created on the first getInstance call and reused by every later
	 * call, including the one inside getCountOfUsersCouldBeActivated.
	 */
	private static ZROPUserMgmtHandler zropUserMgmtHandler = null;
	/**
	 * Instance field that every IAM-side operation here (activation, deactivation, deletion,
	 * listing, password and profile changes) goes through.
	 */
	ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
	/**
	 * Stays -1 until ZROPUtil.getPartnerOrgId succeeds; getInstance retries the fetch on each call
	 * while it is still -1, and showUsersListForAdmin and exportUsersByAdmin pass it to
	 * getAllOrgUsers.
	 */
	private static long orgId = -1;
	
	/**
	 * Creates the instance on first use, then loads the org id in a separate try block; a failure
	 * there is only logged, so callers still get the instance, with orgId left at -1 until a later
	 * call manages to fetch it.
	 */
	public static ZROPUserMgmtHandler getInstance() throws ZROPUserMgmtException {
		try {
			if(zropUserMgmtHandler == null) {
				zropUserMgmtHandler = new ZROPUserMgmtHandler();
			}
		}
		catch(Exception e) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_OBJECT_GET_INSTANCE_FAILED, e);
		}
		
		try{
			if(orgId == -1){
				orgId = ZROPUtil.getPartnerOrgId();
				LOGGER.log(Level.INFO, "(ZROPUserMgmtHandler.getInstance):::OrgId:::{0}", orgId);
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while fetching orgId. Trace: ",e);
		}
		return zropUserMgmtHandler;
	}
	
	/**
	 * Passes null AD info, so the login name checks below run only when the request carries a
	 * loginName parameter.
	 */
	public int addUsers(ZDBRequest zdbRequest,String[] emailIds,String zdbAction) throws ZROPUserMgmtException, IAMException{
		return addUsers(zdbRequest,emailIds,zdbAction,null);
	}
	
	/**
	 * Checks license headroom, the login name and existing emails before adding anyone; each
	 * failed check throws, and only when every check passes are the emails handed to
	 * proceedUserAddition.
	 */
	public int addUsers(ZDBRequest zdbRequest, String[] emailIds,String zdbAction,List<Object> userADInfo) throws ZROPUserMgmtException, IAMException{
		ArrayList<String> emailList = new ArrayList<String>();
		// Free user-license slots, that is the allowed count minus the current count; the call
		// also stores lic_total_cnt, lic_consumed_cnt and lic_unconsumed_cnt on the request.
		int countOfUsersCouldBeActivated = getCountOfUsersCouldBeActivated(zdbRequest);
		boolean roLicEnabled = false;
		try {
			roLicEnabled = APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(zdbRequest.getZSOID(), zdbRequest);
		} catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception in checking RO License", e);
		}
		// The ROLE request attribute takes precedence over the ROLE parameter, and both count only
		// when the read-only license is on; otherwise role is -1. For example, with the license
		// off and ROLE=4 the role stays -1, so the non-viewer checks below apply.
		int role = (zdbRequest.getAttribute("ROLE") != null && roLicEnabled) ?Integer.parseInt( zdbRequest.getAttribute("ROLE").toString()) : (zdbRequest.getParam("ROLE") != null && roLicEnabled) ? Integer.parseInt(zdbRequest.getParam("ROLE")) :-1 ;
		try{
			// On on-premise builds a "role" key in the CONFIG JSON overrides the role whatever the
			// license state: "VIEWER" gives 4 and any other value gives 0. Any failure here
			// surfaces as a RuntimeException.
			if(ZDBUtil.IS_ONPREMISE_BUILD && ZRAPICommonUtil.getJSONConfiguration(zdbRequest.getParam("CONFIG"), false).has("role")) {
				String userRole = ((String)ZRAPICommonUtil.getJSONConfiguration(zdbRequest.getParam("CONFIG"), false).get("role"));
				if(userRole.equals("VIEWER"))
					role = 4;
				else
					role = 0;
			}
		}catch(Exception ex){
			throw new RuntimeException(ex) ;
		}

		int countOfRoUsersCouldBeActivated = 0;
		// Viewer slots are computed only under the read-only license; a role-4 addition of more
		// emails than free viewer slots is rejected outright.
		if(roLicEnabled) {
			try {
				countOfRoUsersCouldBeActivated = getPossibleActiveRoUsersCount(zdbRequest);
			} catch(Exception ex){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INTERNAL_ERROR);
			}
			if( role == 4 && countOfRoUsersCouldBeActivated < emailIds.length){
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_LICENSE_VIOLATED);
			}
		}
		// A separate error for the case where user slots are short but viewer slots would fit,
		// e.g. 2 emails with 1 free user slot, 5 free viewer slots and role -1.
		if(countOfUsersCouldBeActivated < emailIds.length && roLicEnabled && role!=4 && countOfRoUsersCouldBeActivated >= emailIds.length ) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USR_LIC_VIOLATED_VIEWERS_LIC_AVAILBLE);
		}
		// Any other non-viewer addition that exceeds the free user slots fails here, whether or
		// not the read-only license is on.
		if(countOfUsersCouldBeActivated < emailIds.length && role!=4) { 
            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_LICENSE_VIOLATED);
        }
        
        // Login name validation runs only for a single named user or an AD user. For AD data,
        // index 1 of userADInfo holds the login name. Existence is checked on the lowercased name
        // and validity on the name exactly as given.
        if(zdbRequest.getParameter("loginName")!=null || userADInfo!=null) {
    		String loginName=zdbRequest.getParameter("loginName");
    		if(loginName==null && userADInfo!=null) {     			     		// Its from AD
    			loginName = (String) userADInfo.get(1);
    		}
            if (IAMProxy.getInstance().getUserAPI().isUserExist((loginName.toLowerCase()))) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USERNAME_EXIST);
            }
            else if(!IAMUtil.isValidUserName(loginName)) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INVALID_USERNAME);
            }
        }
	
		// An empty array returns -1 without adding anyone.
		if(emailIds != null && emailIds.length>0){
			for(String emailId : emailIds){
				emailList.add(emailId);
			}
			// Besides listing emails already in IAM, this call can move those users into the org
			// given by ORGID as a side effect.
			List<String> ulist = this.checkEmailsAlreadyExists(zdbRequest, emailList);
			// Mail must be configured before any user is added; the error carries the list of
			// emails that already exist.
			if(!OPMailUtil.isConfigured()){
				 throw new ZDBException(ZDBPaymentErrorCodes.EMAIL_NOT_CONFIGURED, new Object[]{ulist.toString()}, null);
			}
			// If any email already exists and the first requested email is one of the current
			// user's own addresses, a specific "user mail exists" error is raised; otherwise the
			// error lists every existing email.
			if(!ulist.isEmpty()){						 
				 List<UserEmail> emails = ZAAccountsUtil.getCurrentUser().getEmails();
				 if(emails!=null) {
					 for(UserEmail userEmail : emails) {
						 if(userEmail!=null && userEmail.getEmailId().equals(emailIds[0])) {
							 throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USERMAIL_EXIST);
						 }
					 }
				 }
				 throw new ZDBException(ZDBPaymentErrorCodes.ZROP_USER_ALREADY_EXIST, new Object[]{ulist.toString()}, null);
			}
			// Returns the count from addUsersInIAMAndReports, or -1 when proceedUserAddition
			// swallows an error.
			return proceedUserAddition(emailList, zdbRequest,zdbAction,userADInfo);
		}
		return -1;
	}
	
	/**
	 * Second step of the CSV import: it adds the emails left in the session's ImportUsersData,
	 * checks which ones IAM now knows, writes a per-row summary CSV and sets the counts and maps
	 * the result page reads as request attributes.
	 */
	public int importUsers(HttpServletRequest request) throws Exception{
		int toReturn = -1;
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		// Expects the object stored by retrieveEmailIdsFromCSV; putting it on the request makes
		// addUsersInIAMAndReports pass along its email-to-login map.
		ImportUsersData importUsersData = (ImportUsersData)request.getSession().getAttribute("importUsersDataObj");
		zdbRequest.setAttribute("importUsersDataObj", importUsersData);
		if(importUsersData == null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> emailIdsToBeImported = importUsersData.getEmailIds();	
		LOGGER.log(Level.SEVERE, new StringBuilder("importUsers emailIdsToBeImported :::").append(Arrays.toString(ZDBUtil.redactEmailArrayForLogging(emailIdsToBeImported.toArray()))).toString());
		// ORGID is required and must be numeric. This local value hides the static orgId field for
		// the rest of the method.
		Long orgId = Long.parseLong(zdbRequest.getRequiredParam("ORGID"));
		// emails listed in removedEmailIds are left out of the import
		JSONArray removeEmails = new JSONArray(zdbRequest.getRequiredParam("removedEmailIds"));
		int len = removeEmails.length();
		// Each removed email is dropped from both the import list and the email-to-login map, so
		// it is neither added nor written as an Imported row.
		if(removeEmails != null && len > 0) {
			LOGGER.log(Level.SEVERE, new StringBuilder("importUsers removeEmails :::").append(removeEmails).toString());
			for(int i=0;i<len; i++) {
				emailIdsToBeImported.remove(removeEmails.getString(i));
				importUsersData.getEmailIdsVsLoginName().remove(removeEmails.getString(i)); 
			}
			LOGGER.log(Level.SEVERE, new StringBuilder("importUsers after removed existing emaiils: emailIdsToBeImported :::").append(Arrays.toString(ZDBUtil.redactEmailArrayForLogging(emailIdsToBeImported.toArray()))).toString());
		}
		// Count before verification; emails that IAM does not know afterwards are subtracted
		// below.
		int noOfUsersImported = emailIdsToBeImported.size();
		if(noOfUsersImported > 0 )
		{
			 String zdbaction = request.getParameter("ZDBACTION");
			 // toReturn stays -1 when every email was removed.
			 toReturn = proceedUserAddition(emailIdsToBeImported, zdbRequest, zdbaction,null);
		}
		int inActUserCnt = 0;
		ArrayList<String> unAddedUsers = new ArrayList<String>();
		ArrayList<String> addedUsers = new ArrayList<String>();
		// Each email is verified by an IAM lookup; found users count as added, and inactive ones
		// are counted separately for actUserCnt.
		for(String emailId : emailIdsToBeImported) {
			User user = ZDBZIDUtil.getIamUser(emailId);		//try to get from IAM
			if(user != null)
			{
				addedUsers.add(emailId);						
				boolean isActive = user.isActive();
				if( !isActive){
					inActUserCnt++;
				}
			}
			else {
				unAddedUsers.add(emailId);
			}
		}

		// Emails that could not be found are subtracted and saved for printNotImportedCsvUsers;
		// the session attribute is replaced so that later requests see the updated object.
		if(!unAddedUsers.isEmpty()) {
			noOfUsersImported = noOfUsersImported - unAddedUsers.size(); 
			importUsersData.setNotImportedEmails(unAddedUsers);
			try {
				HttpSession httpSessionn = request.getSession();
				httpSessionn.removeAttribute("importUsersDataObj");
				httpSessionn.setAttribute("importUsersDataObj", importUsersData);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		importUsersData.setResponseFile(ZROPUtil.createImportResponseFile("CSV"));
		String dataForReponseFile = "";
		// The summary is built by string concatenation. Only the display name is quoted, so a
		// comma in any other field shifts the columns.
		dataForReponseFile = "E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n";
		long existcount = 0;
		long failedcount = 0;
		// Each value list holds the login name at 0, the display name at 1 and a reason at 2. The
		// reason "Invalid Email Address" gives a Failed row and counts toward failedcount; any
		// other reason gives an Already Exist row and counts toward existcount.
		for(String email : importUsersData.getAlreadyExistEmails().keySet()) {
			if((importUsersData.getAlreadyExistEmails().get(email).get(2)).equals("Invalid Email Address"))
			{
				dataForReponseFile += email + ",\""+ importUsersData.getAlreadyExistEmails().get(email).get(1)
					+ "\","+ importUsersData.getAlreadyExistEmails().get(email).get(0) + 
						",Failed,"+ importUsersData.getAlreadyExistEmails().get(email).get(2) +"\n";
				failedcount++;	
			}
			else
			{
				dataForReponseFile += email + ",\""+ importUsersData.getAlreadyExistEmails().get(email).get(1)
					+ "\","+ importUsersData.getAlreadyExistEmails().get(email).get(0) + 
						",Already Exist,"+ importUsersData.getAlreadyExistEmails().get(email).get(2) +"\n";
				existcount++;
			}
		}
		// Login name conflicts found during parsing are always written as Failed rows.
		for(String email : importUsersData.getLoginExistNameMap().keySet()) {

			dataForReponseFile += email + ",\""+ importUsersData.getLoginExistNameMap().get(email).get(1) 
					+ "\","+ importUsersData.getLoginExistNameMap().get(email).get(0) +
					",Failed," + importUsersData.getLoginExistNameMap().get(email).get(2)  +"\n"; 

			failedcount++;
		}		
		// Duplicate CSV rows are also written as Failed rows.
		for(String email : importUsersData.getDuplicatedCSVValues().keySet()) {

			dataForReponseFile += email + ",\""+ importUsersData.getDuplicatedCSVValues().get(email).get(1)
					+ "\","+ importUsersData.getDuplicatedCSVValues().get(email).get(0) + 
					",Failed,"+ importUsersData.getDuplicatedCSVValues().get(email).get(2) +"\n"; 
			failedcount++;
		}

		// Every entry still in the email-to-login map becomes an Imported row; these rows change
		// neither counter.
		for(String email : importUsersData.getEmailIdsVsLoginName().keySet()) {
			dataForReponseFile += email + ",\""+ importUsersData.getEmailIdsVsLoginName().get(email).get(1) 
					+ "\","+ importUsersData.getEmailIdsVsLoginName().get(email).get(0) +
					",Imported,Successfully Added\n";

		}
		// The file is written only when there is at least one row after the header; otherwise
		// CSVfileName is set to an empty string.
		if(importUsersData.getResponseFile() != null)
		{
			if(dataForReponseFile.equals("E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n") ||
					dataForReponseFile.equals(""))
				request.setAttribute("CSVfileName","");
			else {
				ZROPUtil.wirteImportResponseFile(importUsersData.getResponseFile(), dataForReponseFile);
				request.setAttribute("CSVfileName", importUsersData.getResponseFile().getName());
			}
		}
		request.setAttribute("NoOfUsersImported", noOfUsersImported);
		request.setAttribute("unAddedUsers", importUsersData.getAlreadyExistEmails());
		request.setAttribute("addedUsers", addedUsers);
		request.setAttribute("orgId", orgId);
		// fromSsoConfig is true whenever the ORGID parameter is not -1.
		request.setAttribute("fromSsoConfig", (orgId!=-1));
		request.setAttribute("FAILEDDATA", importUsersData.getLoginExistNameMap());
		request.setAttribute("ExistCount", existcount);
		request.setAttribute("FailedCount", failedcount);
		request.setAttribute("DUPLICATE_VALUES", importUsersData.getDuplicatedCSVValues());


		boolean isInActiveUsrsExists = false;
		// Example: 10 emails left to import, 2 not found in IAM and 1 inactive give
		// NoOfUsersImported 8 and actUserCnt "7".
		int actUserCnt = noOfUsersImported;
		if(inActUserCnt > 0 ){
			isInActiveUsrsExists = true;
			actUserCnt = noOfUsersImported-inActUserCnt;
		}
		request.setAttribute("actUserCnt", actUserCnt+"");
		request.setAttribute("isInActiveUsrsExists",isInActiveUsrsExists);
		return toReturn;
	}


	  
	/**
	 * Translates failures from the transactional addition: the user-plan count error becomes
	 * ZROP_LICENSE_VIOLATED, two error codes pass through unchanged, any other ZDBException is
	 * swallowed with a return of -1, and every other exception is wrapped as an addition failure.
	 */
	public int proceedUserAddition(ArrayList<String> emailList,ZDBRequest zdbRequest,String zdbAction,List<Object> userADInfo) throws ZROPUserMgmtException{
		try
		{
			return addUsersInIAMAndReports(emailList, zdbRequest,zdbAction,userADInfo);
		}
		catch(ZDBException zdbe){
			zdbe.printStackTrace();
			if(zdbe.errCode.errorName.equals("EXCEEDING_USR_PLN_USRCOUNT"))
			{
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_LICENSE_VIOLATED,zdbe);
			}
			if(zdbe.errCode.errorName.equals("ZROP_USER_ADDITION_FAILED_IN_IAM"))
			{
				throw zdbe;
			}
			if(zdbe.errCode.errorName.equals("ZROP_MAILCONFIG_MUST_TOSHARE_USERS"))
			{
				throw zdbe;
			}
			return -1;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, new StringBuilder("addUsers failed due to :::").append(e.toString()).toString());
			e.printStackTrace();
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ADDITION_FAILED,e);
		}
	}	
	
	/**
	 * Passes null AD info to the full overload.
	 */
	public int addUsersInIAMAndReports(final ArrayList<String> emailds,final ZDBRequest zdbreq,final String zdbAction) throws ZROPUserMgmtException, ZDBException{
		return addUsersInIAMAndReports(emailds, zdbreq, zdbAction, null);
	}
		
	/**
	 * Runs the addition in a new transaction and returns the user count that the callback stores
	 * at index 0 of the list.
	 */
	public int addUsersInIAMAndReports(final ArrayList<String> emailds,final ZDBRequest zdbreq,final String zdbAction,List<Object> userADInfo) throws ZROPUserMgmtException, ZDBException{
		int toReturn = 0;
		final List<Integer> list=new ArrayList<Integer>(); 
		try{
			final ArrayList<String> emails = emailds;
			final ZDBRequest zreq = zdbreq;
			TransactionUtil.InvokeInsideTransaction iit= new TransactionUtil.InvokeInsideTransaction()
			{			
				public boolean executeCode(Object callBackData) throws Exception
				{
					// During a CSV import addNewUser runs twice, first with the import's
					// email-to-login map and then with userADInfo; only the second call's count is
					// returned.
					if(((ImportUsersData)zdbreq.getAttribute("importUsersDataObj")) != null)
					{
						ImportUsersData importUsersData = (ImportUsersData)zdbreq.getAttribute("importUsersDataObj");
						ZDBPaymentAPI.addNewUser(emails,false,true,zreq, Long.valueOf(zreq.getZUID()),true,zdbAction,importUsersData.getEmailIdsVsLoginName(),ZDBServiceOrgAPI.getServiceZSOID(Long.valueOf(zreq.getZUID())));
					}
					int noOfUsers = ZDBPaymentAPI.addNewUser(emails,false,true,zreq, Long.valueOf(zreq.getZUID()),true,zdbAction,userADInfo,ZDBServiceOrgAPI.getServiceZSOID(Long.valueOf(zreq.getZUID())));
					((List<Integer>)callBackData).add(noOfUsers);
					return true;
				}
			};
			// If executeCode throws, nothing is added to the list; the exception is handled by the
			// catch blocks below.
			TransactionUtil.invokeInNewTransaction(iit,list);
			toReturn = list.get(0).intValue();
		}
		catch(ZDBException zdbe){
			// ZDBException passes through unwrapped so that proceedUserAddition can branch on its
			// error name.
			throw zdbe;
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ADDITION_FAILED,e);
		}
		
		return toReturn;
	}
	
	/**
	 * Filters out protected users, checks the caller's rights, then either only moves users to the
	 * default org (REMOVESAMLONLY) or removes them from reports, sharing, mail schedules, their
	 * own databases, IAM and the migrated-user records.
	 */
	public JsonObject deleteUsers(final ZDBRequest zdbRequest, String[] userMailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {	
			UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
			ZROPConstants.ZropCodeMessage errorCode = null; 
			// Mutable copy, so that protected addresses can be dropped while the original array is
			// scanned.
			List<String> MailIdList = new ArrayList<>(Arrays.asList(userMailIds));
			for(int i=0;i< userMailIds.length; i++){
				
				User user = userAPI.getUser(userMailIds[i]); 
				// A user counts as excluded when the excluded list (with the hidden admin) holds
				// their zuid, or when the address contains either of the two fixed admin
				// addresses.
				boolean isExcludedUser = ZROPUtil.getExcludedUsersListWithHiddenAdmin(zdbRequest).contains(user.getZuid())||userMailIds[i].contains("admin@op.com")||userMailIds[i].contains("admin@zaop.com");
				// The ignore flag counts only when the attribute is the Boolean.TRUE object
				// itself, since == compares references.
				boolean ignoreExcludedUsers = zdbRequest.getAttribute("IGNOREEXCLUDEDUSERS")!=null && zdbRequest.getAttribute("IGNOREEXCLUDEDUSERS")==Boolean.TRUE;
				// Because && binds tighter than ||, this reads (not ignoring and excluded) or
				// self; the caller can never delete themselves, even with IGNOREEXCLUDEDUSERS set.
				// Skipped users set errorCode, and the loop goes on.
				if(!ignoreExcludedUsers && isExcludedUser || user.getZuid().equals(ZAAccountsUtil.getCurrentUser().getZuid())) {
					errorCode = ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED;
					MailIdList.remove(userMailIds[i]);
				}
			} 
			userMailIds = MailIdList.toArray(new String[0]);
			// When every address was filtered out, nothing is deleted and permission is denied.
			if(userMailIds.length<=0) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTION_PERMISSION_DENIED);
			}
			ArrayList<String> emailIdsList = new ArrayList<>();
			ZDBManageUsersUtil.addObjElementsToList(userMailIds, emailIdsList);
			// Two lookups over the same emails: an ordered zuid list for the per-user loops and an
			// email-to-zuid map for the sharing cleanup.
			final ArrayList<Long> zuIdsList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdsList);
			final HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(userMailIds, true); 
			final ZDBRequest zreq = zdbRequest;
			// The permission check runs after the filtering: the caller must be an org admin or
			// have IAM user role 5.
			if(!ZDBUtil.isOrgAdminUser() && IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getEmailId()).getUserRole() != 5) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}
			// With REMOVESAMLONLY each existing user is only moved from their org to the default
			// org; no data is deleted and the user stays in IAM.
			if (zdbRequest.getBooleanParam("REMOVESAMLONLY", false)) {
				for(String emailId : userMailIds) {
					if(IAMProxy.getInstance().getUserAPI().isEmailExist(emailId)){
						User u = IAMProxy.getInstance().getUserAPI().getUser(emailId);
						ZROPUtil.moveUserToOrg(u, u.getZOID(), ZROPUtil.getDefaultOrgId());
					}
				}
			}
			else {
				try{
					// A failed reports-side removal is only printed, so the sharing, schedule and
					// IAM cleanup still runs.
					removeUsers(zdbRequest, userMailIds);
				}catch(Exception e){
					e.printStackTrace();
				}
		        deleteSharingInfoOfDeletedUsers(emailIdsList, zuIdsList, emailIdsAndZuidsMap, zreq);
		        // When the email-schedule license is not enabled, each deleted email is checked
		        // against the schedules in the caller's own databases; whole schedules listed
		        // under DELETE_SCHEDULE are deleted and the user is removed from those under
		        // REMOVE_USER.
		        if(!APIFactoryProvider.getZRGeneralUtil().isEmailSchLicEnabled()){
					JSONObject infoObj = new JSONObject();
					Long zuid = zdbRequest.getZUID();
					Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuid);
					ArrayList<Object[]> dbIdDetails = ZDBUserDBDetails.getDBDetailsListOfAnUser(zuid, "", "");
					for (Object[] db : dbIdDetails) {
						Long dbid = (Long) db[0];
						for(String emailId : userMailIds){
							infoObj = ZDBMailScheduleAPI.checkRemoveUserOrGroupOrDelSchInDB(dbid, emailId, zreq);
							JSONArray delSchInstances = (JSONArray)infoObj.get("DELETE_SCHEDULE");
							JSONArray removeUserInstances = (JSONArray)infoObj.get("REMOVE_USER");
							if(delSchInstances.length() > 0){
								ZDBMailScheduleAPI.deleteEmailSchedules(dbid, zuid, ZDBGeneralUtil.convertJSONArraytoLongArray(delSchInstances), zreq);	
							}
							if(removeUserInstances.length()>0)
							{
								ArrayList removeUsersInstList = new ArrayList(Arrays.asList(ZDBGeneralUtil.convertJSONArraytoLongArray(removeUserInstances)));
								ZDBMailScheduleAPI.removeUserFromAllMailSchedules(dbid, emailId, removeUsersInstList, zreq) ;						
							}
						}
					}
		        }
	            // Every database owned by each deleted user is deleted in its own transaction with
	            // the flag false; a failure is logged for that database and the loop moves on.
	            for (Long userZUId : zuIdsList)
		        {
			        List dbIdDetails = AdminAction.getDBListFromZUID(userZUId);
		            for (Object db : dbIdDetails) {
		                final Long dbid = (Long) db;
                        try {
			                    TransactionUtil.InvokeInsideTransaction iit1=new TransactionUtil.InvokeInsideTransaction() {
                                    public boolean executeCode(Object callBackData) throws Exception {
			                        ZDBMetaDataAPI.deleteDB(dbid, zdbRequest, false);
                                    return true;	
			                    }
			                };
			                TransactionUtil.invokeInNewTransaction(iit1, new Object());
				        }catch(Exception ex){
			                LOGGER.log(Level.INFO,new StringBuilder("Unable to delete the databases created by :").append(userZUId).append(" due to ").append(ex.getMessage()).toString());
	                    }
	                }
		        }
		        // IAM deletion and removal of the migrated-user records come last; the records are
		        // keyed by a comma-separated list of the zuids.
		        zropIamHandler.deleteUsersFromIAM(zuIdsList);
                ZAMigratedUserInfoRepository.deleteMigratedUsersInfo(zdbRequest, CommonsUtil.collectionToCSV(zuIdsList));
			}
			
			// The license is revalidated in both branches.
			ZROPLicenseUtil.validateLicense();
			jsonResponse.addProperty("status", "success");
			// When some addresses were skipped, the others have already been deleted by this
			// point, and the call still ends with ZROP_EXCLUDED_USERS_DELETE_FAILED instead of the
			// success response.
			if(errorCode != null) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_EXCLUDED_USERS_DELETE_FAILED);
			}
		}
		catch(ZROPUserMgmtException e){
			throw e;
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_DELETE_FAILED,e);
		}
		return jsonResponse;
	}


	/**
	 * Returns the names of databases owned by the given users, one query per user; a failed query
	 * is logged and that user is skipped. An empty array returns an empty list without the
	 * permission check.
	 */
	public ArrayList<String> checkIfUserOwnDB(final ZDBRequest zdbRequest, String[] userMailIds) throws Exception {
		ArrayList<String> DBlist = new ArrayList<>();
		if(userMailIds.length>0){
			ArrayList<String> emailIdsList = new ArrayList<>();
			ZDBManageUsersUtil.addObjElementsToList(userMailIds, emailIdsList);
			final HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(userMailIds, true); 
			if(!ZDBUtil.isOrgAdminUser() && IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getEmailId()).getUserRole() != 5) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}
			for (String emailId : emailIdsList)
			{
				Long zid =emailIdsAndZuidsMap.get(emailId);
				try{
					String dbuserqry = SQLQueryAPI.getSQLString("ZROPSelectUsersDBName",
													new Object[][]{{"OWNER_ZUID",zid}});
					ArrayList commaSeparatedDBNames=SQLQueryAPI.getAsList(dbuserqry, 1, null);
					DBlist.addAll(commaSeparatedDBNames);
			}catch(Exception ex){
				LOGGER.log(Level.INFO,new StringBuilder("Unable to query all the dbNames created by :").append(emailId).append(" due to ").append(ex.getMessage()).toString());
			}
		}
	}
	return DBlist;
}
	/**
	 * For each deleted email, removes what the user had been given (their ZDBUserList rows and
	 * shared permissions on each database shared to them) and what they shared out (the
	 * shared-database rows they own), then marks their own databases deleted. Each step runs in
	 * its own transaction and logs its own failure, so one bad database does not stop the rest.
	 */
	private void deleteSharingInfoOfDeletedUsers(ArrayList<String> emailIdsList, final ArrayList<Long> zuIdsList, final HashMap<String, Long> emailIdsAndZuidsMap, ZDBRequest zdbRequest ) {
		try
		{	
	    	for (String emailId : emailIdsList)
		    {
			// zid is null for an email missing from the map; the queries below are still built
			// with it.
			final Long zid =emailIdsAndZuidsMap.get(emailId);
			LOGGER.log(Level.INFO, "Going to delete the user {0} with zuid {1}", new Object[]{ZDBUtil.redactEmailForLogging(emailId),zid});
			ArrayList<Long> shareddbIds = new ArrayList<Long>();
			ArrayList<Long> owndbIds = new ArrayList<Long>();
			// Adapter for the share-info namespace, used for both lookups and for the owner-row
			// delete below.
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true, TransactionOption.EXISTING_OR_CREATE_TXN);
                
			// If a lookup fails its list stays empty, so the matching cleanup section is skipped
			// for this user.
			try {
				String dbuserqry1 = SQLQueryAPI.getSQLString("ZROPSelectSharedDatabasesQry",new Object[][]{{"OWNER_ZUID",zid}});
				owndbIds =SQLQueryAPI.getAsList(dbuserqry1,1,adapter);
			}catch (Exception ex) {
				LOGGER.log(Level.INFO,new StringBuilder("Unable to query all the dbids created by :").append(emailId).append(" due to ").append(ex.getMessage()).toString());
			}

			try {
				String dbuserqry = SQLQueryAPI.getSQLString("ZDBSharedDatabasesForUserEmail",new Object[][]{{"EMAILID",emailId}});
				shareddbIds=SQLQueryAPI.getAsList(dbuserqry,1,adapter);
			}catch (Exception ex) {
				LOGGER.log(Level.INFO,new StringBuilder("Unable to query all the dbids shared to :").append(emailId).append(" due to ").append(ex.getMessage()).toString());
			}
			    
			if (!shareddbIds.isEmpty()) {
				// For each database shared to the user, the ZDBUserList delete runs on the adapter
				// of that database's own zsoid; the query is keyed only by email, so it is rebuilt
				// for every database.
				for (final Long dbid :shareddbIds) {
				// delete from zdbuserlist

				try {
					String zdbSharedDatabaseDelQry = SQLQueryAPI.getSQLString("ZROPDeleteFromZDBUserList",new Object[][]{{"EMAILID", emailId}});
					Adapter adapter1 = AdapterUtil.getResourceMetaDataAdapter(ZDBZIDUtil.getZSOIDFromDBID(dbid, zdbRequest).toString(), true, TransactionOption.EXISTING_OR_CREATE_TXN);
					TransactionUtil.InvokeInsideTransaction iit2=new TransactionUtil.InvokeInsideTransaction() {
						public boolean executeCode(Object callBackData) throws Exception {
							SQLQueryAPI.executeUpdate(zdbSharedDatabaseDelQry, adapter1);
							return true;	
						}
					};
					TransactionUtil.invokeInNewTransaction(iit2, new Object());
				}catch(Exception e1)
				{
					LOGGER.log(Level.INFO,new StringBuilder("Unable to remove entries from zdbuserlist of:").append(emailId).append(" due to ").append(e1.getMessage()).toString());
				}


				// Permissions are revoked in a separate transaction, so this runs even when the
				// ZDBUserList delete failed.
				try {
					TransactionUtil.InvokeInsideTransaction iit1=new TransactionUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBSecurityAPI.revokeSharedUserPermissions(emailId,dbid,zdbRequest, zid, null);
						return true;	
					}
					};
					TransactionUtil.invokeInNewTransaction(iit1, new Object()); 
				}catch(Exception e2) {
					LOGGER.log(Level.INFO,new StringBuilder("Unable to remove permission from shareddbs for user :").append(emailId).append(" due to ").append(e2.getMessage()).toString());
				}
			}
		}

		// Owned databases are handled in two stages: one delete of the owner's rows in the
		// share-info namespace, then a separate transaction for each database that calls deleteDB
		// with the flag true.
		if (!owndbIds.isEmpty()) {
			try
			{
				String zdbSharedDatabaseDelQry = SQLQueryAPI.getSQLString("ZDBSharedDatabaseDelQry",new Object[][]{{"OWNER_ZUID", zid}});
				final Adapter adapterf = adapter;
				TransactionUtil.InvokeInsideTransaction iit1=new TransactionUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {
						SQLQueryAPI.executeUpdate(zdbSharedDatabaseDelQry, adapterf);
						return true;	
					}
				};
				TransactionUtil.invokeInNewTransaction(iit1, new Object()); 
			}catch(Exception e3) {
					LOGGER.log(Level.INFO,new StringBuilder("Unable to remove own dbentries from zdbshareddbatabase for user :").append(emailId).append(" due to ").append(e3.getMessage()).toString());
			}

			for (final Long odbid : owndbIds) {
			// mark the databases as deleted

				try {
					TransactionUtil.InvokeInsideTransaction iit1=new TransactionUtil.InvokeInsideTransaction() {
						public boolean executeCode(Object callBackData) throws Exception {
							ZDBMetaDataAPI.deleteDB(odbid, zdbRequest, true);
							return true;	
						}
					};
					TransactionUtil.invokeInNewTransaction(iit1, new Object());
				} catch (Exception e4) {
					LOGGER.log(Level.INFO,new StringBuilder("Unable to mark as delete the databases created by :").append(emailId).append(" due to ").append(e4.getMessage()).toString());
				}
			} // for
		} // if !owndbIds.isEmpty
	} // for 
}
catch (Exception e) {
	e.printStackTrace();
}
}
	
	/**
	 * Reports-side user deletion through ZDBPaymentAPI.deleteUsers in a new transaction; an empty
	 * array skips it and still returns success, and any failure is wrapped as
	 * ZROP_REMOVE_USER_FAILED.
	 */
	public JsonObject removeUsers(final ZDBRequest zdbRequest, String[] userMailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {
			if(userMailIds.length>0){
				ArrayList<String> emailIdsList = new ArrayList<>();
				ZDBManageUsersUtil.addObjElementsToList(userMailIds, emailIdsList);
				final ArrayList<Long> zuIdsList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdsList);
				final ZDBRequest zreq = zdbRequest;
				TransactionUtil.InvokeInsideTransaction iit=new TransactionUtil.InvokeInsideTransaction()
				{			
					public boolean executeCode(Object callBackData) throws Exception
					{
						ZDBPaymentAPI.deleteUsers(emailIdsList, zuIdsList, zreq,zreq.getZUID());
						return true;
					}
				};
				TransactionUtil.invokeInNewTransaction(iit, new Object());					
			}
			jsonResponse.addProperty("status", "success");
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_REMOVE_USER_FAILED,e);
		}
		return jsonResponse;
	}
	
	/**
	 * Checks rights and license headroom for both user kinds, then activates in IAM, then in
	 * reports, then handles migrated users, and returns the list of emails IAM activated.
	 */
	public JsonObject activateUser(ZDBRequest zdbRequest, String[] userEmailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {
			if(!ZDBUtil.isOrgAdminUser() && IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getEmailId()).getUserRole() != 5) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}
			int countOfUsersCouldBeActivated = getPossibleActiveUsersCount(zdbRequest);
			int countOfRoUsersToBeActivated = getPossibleActiveRoUsersCount(zdbRequest);
			String[] commaSeparatedEmailIds = userEmailIds;
			// Counts the incoming emails that getUserFromEmailIds matches with the role filter
			// {0,5} and the second filter {0}; only these count against the user license.
			int incomingUsersCount = APIFactoryProvider.getZRGeneralUtil().getUserFromEmailIds(commaSeparatedEmailIds, new Integer[]{0,5}, new Integer[]{0}).size();
			if(incomingUsersCount > 0 ){
				// No free slots and too few free slots give different errors, and both carry the
				// free count. Example: 3 incoming users with 2 free slots raise the N-users error
				// with 2.
				if( countOfUsersCouldBeActivated <= 0){
					throw new ZDBException(ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_0_USERS, new Object[]{countOfUsersCouldBeActivated}, null);
				}else if(countOfUsersCouldBeActivated < incomingUsersCount){
					throw new ZDBException(ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_USERS, new Object[]{countOfUsersCouldBeActivated}, null);
				}
			}
			// The same check for role-4 users against the free viewer slots.
			int incomingRoUserCount = APIFactoryProvider.getZRGeneralUtil().getUserFromEmailIds(commaSeparatedEmailIds, new Integer[]{4}, new Integer[]{0}).size();
			if(incomingRoUserCount > 0 ){
				if(countOfRoUsersToBeActivated <= 0){
					throw new ZDBException(ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_0_USERS, new Object[]{countOfRoUsersToBeActivated}, null);
				}else if(countOfRoUsersToBeActivated < incomingRoUserCount){
					throw new ZDBException(ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_VIEWER, new Object[]{countOfRoUsersToBeActivated},null);
				}
			}
			
            /** Checks if any of the users being activated were migrated; if so, restricts sending the 
             * reset link mail and stores the migrated users' info as a request attribute.**/
            CodeExceptionHandler.tryCode(() -> checkIfMigratedUsersPresent(zdbRequest, userEmailIds), false, "FAILED TO CHECK IF MIGRATED USER PRESENT");
			// IAM activation runs before the reports-side change, so a failure in
			// activateUsersInReports leaves the users already active in IAM.
			List<String> activatedUsersList = zropIamHandler.activateUsersInIAM(zdbRequest, commaSeparatedEmailIds);
			final ZDBRequest zreq = zdbRequest;
			Object[] callBackData = new Object[]{null};
			
			activateUsersInReports(zreq, commaSeparatedEmailIds, callBackData);
			
			// Depends on the MIGRATED_USERS attribute that checkIfMigratedUsersPresent set above.
			handleMigratedUsers(zreq);
			
			JsonArray userListArray = new Gson().toJsonTree(activatedUsersList).getAsJsonArray();
			jsonResponse.add("activatedUsersList",userListArray);				
		}
		catch(ZDBException zdbe){
			 throw zdbe;
		}
		catch(ZROPUserMgmtException e){
			throw e;
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED,e);
		}
		return jsonResponse;
	}
	
	/**
	 * Reports-only activation of the EMAILIDS parameter values: no IAM change and no license
	 * pre-check here. When an activity log object is present, the emails are added to it, and the
	 * returned JSON is empty.
	 */
	public JsonObject grantAccess(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
	    JsonObject jsonResponse = new JsonObject();
	    try {
	        String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");
	        
			final ZDBRequest zreq = zdbRequest;
			Object[] callBackData = new Object[]{null};
			
			activateUsersInReports(zreq, commaSeparatedEmailIds,callBackData);
 		    if(zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ") != null){
				ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ");
				ZRAuditRule auditRule = (ZRAuditRule)zdbRequest.getAttribute("AUDITRULEOBJ");
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", commaSeparatedEmailIds);
			}
		}
		 catch(ZROPUserMgmtException e){
	            throw e;
        }
        catch(Exception e){
	            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_GRANT_ACCESS_FAILED,e);
		}
		return jsonResponse;
	}
	
	/**
	 * Shared by activateUser and grantAccess. The result of activateUsers goes into slot 0 of the
	 * caller's array. A ZDBException with either user-count error becomes ZROP_LICENSE_VIOLATED;
	 * any other ZDBException code is printed and the method returns normally.
	 */
	private void activateUsersInReports(final ZDBRequest zreq,final String[] commaSeparatedEmailIds,Object callBackData) throws ZROPUserMgmtException{
	    try {
		TransactionUtil.InvokeInsideTransaction iit=
		new TransactionUtil.InvokeInsideTransaction()
		{			
			public boolean executeCode(Object callBackData) throws Exception
			{
				((Object[])callBackData)[0] = ZDBManageUsersUtil.activateUsers(zreq.getZUID(), commaSeparatedEmailIds, zreq);
				return true;
			}
		};
		TransactionUtil.invokeInNewTransaction(iit, callBackData);
	    }
	    catch(ZROPUserMgmtException e){
	            throw e;
	    }
	    catch(ZDBException zdbe){
			 zdbe.printStackTrace();
			 ZDBErrorCode zdberrCode = zdbe.errCode;
			 if(zdbe.errCode.errorName.equals("EXCEEDING_USR_PLN_USRCOUNT") || zdbe.errCode.errorName.equals("USRCOUNT_VIOLATION_USRACTIVATE"))
			{
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_LICENSE_VIOLATED,zdbe);
			}
	    }
		
	    catch(Exception e1){
	            throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED,e1);
	    }
        }
	
	/**This method checks if any migrated users are present in the given mail ids; if so,
	 * it sets the system property restricting the reset mail and stores the migrated
	 * user info as a request attribute **/
	private void checkIfMigratedUsersPresent(ZDBRequest req, String[] emailIdsArr) throws Exception {
        List<String> emailIdsList = ZDBPaymentUtil.convertArrayToList(emailIdsArr);
        List<ZAMigratedUser> migratedUsers = (List<ZAMigratedUser>) CommonsUtil.computeGracefully(() -> ZAMigratedUserInfoRepository.getMigratedUsersInfoFromMailIds(req, emailIdsList), new ArrayList<ZAMigratedUser>());
        if(!migratedUsers.isEmpty()) {
        	ZDBUtil.updateOrInsertSysPropValue("zrop.restrict.reset.mail.send.for.mig.users","true");
            req.setAttribute("MIGRATED_USERS", migratedUsers);
        }
    }
	
	/** Sends invitation mail to the migrated users and marks them as active **/
	private void handleMigratedUsers(ZDBRequest req) throws Exception {
        List<Long> migratedUserZuIds = ZAMigratedUsersUtil.sendInvitationMailForMigratedUsers(req);
        ZAMigratedUserInfoRepository.updateMigratedUserInfoStatusAsActive(req, migratedUserZuIds);
    }
	
	
	/**
	 * Resolves the caller's service org, then uses it for the count.
	 */
	public int getPossibleActiveUsersCount(ZDBRequest zdbRequest) throws Exception {
		return getPossibleActiveUsersCount(ZDBServiceOrgAPI.getServiceZSOID(zdbRequest.getZUID(), zdbRequest),zdbRequest);
	}
	
	/**
	 * Free slots are the plan's allowed count minus the current count from
	 * getExistingUserDBDetails(2, ...), e.g. 25 allowed and 23 current give 2. The result turns
	 * negative when the current count exceeds the plan. All three figures are also stored as
	 * request attributes.
	 */
	public int getPossibleActiveUsersCount(Long zsoid,ZDBRequest zdbRequest) throws Exception {
		Long superAdminZUID = ZDBServiceOrgAPI.getSuperAdmin(zsoid);
		int allowedUsrCnt = ZAOrgPlanAPI.getAllowedUserCount(zsoid, zdbRequest);	//User count from License
		zdbRequest.setAttribute("lic_total_cnt",allowedUsrCnt);
		int currentUsrCnt =((Integer)(ZDBPaymentAPI.getExistingUserDBDetails(2, superAdminZUID,zdbRequest,zsoid))).intValue();
		zdbRequest.setAttribute("lic_consumed_cnt",currentUsrCnt);
		int possibleCnt = allowedUsrCnt-currentUsrCnt;
		zdbRequest.setAttribute("lic_unconsumed_cnt",possibleCnt);
		return possibleCnt;
	}

	/**
	 * Same calculation for viewers, with the allowed count from the license and the current count
	 * from getActiveRoUsersCount; the figures are stored under the _ro attribute names.
	 */
	public static int getPossibleActiveRoUsersCount(ZDBRequest zdbRequest) throws Exception {
		int allowedUsrCnt = (int)ZROPLicenseUtil.getAllowedNoOfRoUsers();		//RO User count from License
		zdbRequest.setAttribute("lic_total_cnt_ro",allowedUsrCnt);
        int currentUsrCnt = (int) getActiveRoUsersCount();
		zdbRequest.setAttribute("lic_consumed_cnt_ro",currentUsrCnt);
		int possibleCnt = allowedUsrCnt - currentUsrCnt;
		zdbRequest.setAttribute("lic_unconsumed_cnt_ro",possibleCnt);
		return possibleCnt;
	}

	/**
	 * Permission check, then deactivation in IAM, then in reports, then license revalidation. Any
	 * failure other than a ZROPUserMgmtException is wrapped as a deactivation failure.
	 */
	public JsonObject deActivateUser(ZDBRequest zdbRequest, String[] userEmailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {			
			if(!ZDBUtil.isOrgAdminUser() && IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getEmailId()).getUserRole() != 5) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}
			String[] commaSeparatedEmailIds = userEmailIds;
			
			final ZDBRequest zreq = zdbRequest;
			List<String> deActivateUserList = zropIamHandler.deActivateUsersInIAM(zdbRequest, commaSeparatedEmailIds); 
			Object[] callBackData = new Object[]{null};
			
			deActivateUsersInReports(zreq, commaSeparatedEmailIds, callBackData);
									
			JsonArray deActicateUserListArray = new Gson().toJsonTree(deActivateUserList).getAsJsonArray();
			jsonResponse.add("deActivateUserList",deActicateUserListArray);
			
			ZROPLicenseUtil.validateLicense();
		}
		catch(ZROPUserMgmtException e){
			throw e;
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_DEACTIVATION_FAILED,e);
		}
		return jsonResponse;
	}

	/**
	 * Reports-only deactivation of the EMAILIDS values with optional audit info. Every failure,
	 * ZROPUserMgmtException included, is rewrapped as ZROP_USER_REVOKE_ACCESS_FAILED.
	 */
	public JsonObject revokeAccess(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {	
			String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");
			
			final ZDBRequest zreq = zdbRequest;
			Object[] callBackData = new Object[]{null} ;
			
			deActivateUsersInReports(zreq, commaSeparatedEmailIds,callBackData);
			if(zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ") != null){
				ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ");
				ZRAuditRule auditRule = (ZRAuditRule)zdbRequest.getAttribute("AUDITRULEOBJ");
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", commaSeparatedEmailIds);
			}
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_FAILED,e);
		}
		return jsonResponse;

	}
	
	/**
	 * Shared by deActivateUser and revokeAccess; the result of deActivateUsers goes into slot 0 of
	 * the caller's array and is not read here.
	 */
	private void deActivateUsersInReports(final ZDBRequest zreq, final String[] commaSeparatedEmailIds, Object callBackData) throws ZROPUserMgmtException{
		try {
			TransactionUtil.InvokeInsideTransaction iit=
			new TransactionUtil.InvokeInsideTransaction()
			{			
				public boolean executeCode(Object callBackData) throws Exception
				{
					((Object[])callBackData)[0] = ZDBManageUsersUtil.deActivateUsers(zreq.getZUID(), commaSeparatedEmailIds, zreq);
					return true;
				}
			}; 
			TransactionUtil.invokeInNewTransaction(iit, callBackData);
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_DEACTIVATION_FAILED,e);
		}
        }
	
	/**
	 * Lists the users of the static org sorted by primary email, builds one map of display fields
	 * per user, and under the read-only license puts role-4 users in roList and everyone else in
	 * usersList.
	 */
	public Map<String, List<Map<String, Object>>> showUsersListForAdmin(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		long usrCount = 0;
		List<Map<String, Object>> usersList = null;
		List<Map<String, Object>> roList = new ArrayList<Map<String, Object>>();
		try {
			Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(orgId);
			ArrayList<String> userEmails = new ArrayList<>();
			HashMap<String, User> userEmailVsUserObj = new HashMap<String, User>();
			
			for(User u : iamUsers ) {
				String email = u.getPrimaryEmail();
				// The hidden partner admin account is left out of the listing, compared without
				// regard to case.
				if(!email.equalsIgnoreCase("hidden+partner+admin@op.com")) {
					userEmails.add(email);
					// Keyed by primary email, so when two users share an address only the last one
					// is kept.
					userEmailVsUserObj.put(email, u);
				}
			}
			
			Collections.sort(userEmails);
			usersList = new ArrayList<Map<String, Object>>();
			for(String email : userEmails) {
				User u = userEmailVsUserObj.get(email);
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("EMAILID", u.getPrimaryEmail());
                map.put("ORG",u.getZOID());
				String orgName = ZROPUtil.getZROPServiceName(u.getZOID());
				// On the license page an empty service name is replaced by a localized label;
				// elsewhere it is left empty.
				if(zdbRequest.getBooleanParam("licPageReq", false)) {
				    map.put("ORGNAME",orgName.equals("") ? I18NAPI.g(zdbRequest, "zrpt.localaunthentication.js.msg"):orgName);
				}
				else {
				    map.put("ORGNAME",orgName);
				}
				map.put("USER_ZUID",u.getZUID());
				map.put("STATUS",u.getUserStatus()==1);
				map.put("ZAID",u.getZaid());
				map.put("DISPLAYNAME",u.getDisplayName());
				List<UserEmail> emails = u.getEmails();
				map.put("FULLNAME", u.getFullName());
				map.put("LOGINNAME", u.getZohoID());
				// When a user has no login id, the first email with status 5 is used as LOGINNAME,
				// or the last email in the list when none has that status.
				if(u.getZohoID() == null) {
					Iterator i = emails.iterator();
					UserEmail ue = null;
					while(i.hasNext()) {
						ue = (UserEmail) i.next();
						if(ue.getStatus() == 5) {
							break;
						}
					}
					if(map.get("LOGINNAME") == null) {
						map.put("LOGINNAME", ue.getEmailId());  //set primary email addr as loginname
					}                                        
				}

                map.put("ROLE", u.getUserRole());
                map.put("isAdmin", zdbRequest.getAdminZuId()==u.getZUID());
                map.put("ROLELABEL", ZROPLicenseUtil.getRoleStrForLic(u.getUserRole()));
				// Password reset is offered only when the requesting user's IAM role is 1 and the
				// listed user's service name is empty.
				map.put("ISRESETPASSWORDENABLED", (IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getEmailId()).getUserRole()==1 && orgName.equals("")));
				// For an org admin every row except their own is disabled; for other callers a row
				// is also left enabled when its user has role 1.
				if(ZAAccountsUtil.getCurrentUser().isOrgAdmin()) {
					map.put("DISABLED", u.getZUID()!=ZAAccountsUtil.getCurrentUser().getZUID());
				}
				else {
					map.put("DISABLED", u.getZUID()!=ZAAccountsUtil.getCurrentUser().getZUID() && u.getUserRole() != 1 && u.getUserRole() != 1);
				}

				if((APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(zdbRequest.getZSOID(),zdbRequest)) && (u.getUserRole() == 4)) {
					roList.add(map);
				}
				else {
					usersList.add(map);
				}
			}
			
			// NoOfUsers counts usersList only, so role-4 users placed in roList are not included.
			usrCount = usersList.size();
			zdbRequest.setAttribute("NoOfUsers", usrCount);
		}catch(Exception e) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_GET_USERSLIST_FAILED,e);
		}
		// Map.of returns an immutable map, so callers cannot add entries to the result.
		return Map.of("usersList",usersList,"roList",roList);
	}

	/**
	 * Builds a TreeMap (sorted by email) of the caller and the users they share with, and for each
	 * user lists the databases of the service org on which they have a role.
	 */
	public Map<String,Map<String,Object>> showManageSharingDataByUsers(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		long usrCount = 0;
		List<String> userEmails = new ArrayList<String>();
		Map<String,Map<String,Object>> userInfoMap = new TreeMap<String, Map<String,Object>>();
		try {
			String currUserEmailId = zdbRequest.getEmailId();
			Long zuid = zdbRequest.getZUID();
			// When the caller has role 5, shared users are looked up under the zuid of the IAM
			// user "admin"; otherwise under the caller's own zuid.
			User user = IAMProxy.getInstance().getUserAPI().getUser("admin");
			Long admin_zuid = (IAMProxy.getInstance().getUserAPI().getUser(zuid.longValue()).getUserRole() == 5) ? Long.valueOf(user.getZuid()) : zuid;
			userEmails.add(currUserEmailId);
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("EMAILID", currUserEmailId);
			map.put("STATUS", true);
			map.put("ZUID", zuid);
			map.put("ZAID",ZAAccountsUtil.getCurrentUser().getZaid());
			// The caller's own row is always disabled and active.
			map.put("DISABLED", true);
			userInfoMap.put(currUserEmailId, map);
			Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuid);
			ArrayList<Object[]> sharedUsrList = ZDBPaymentAPI.getAllSharedUsersStatus(admin_zuid,"","",zuid,zsoId);
			// Each row holds the email at 0, the status at 1, the zuid at 2 and the zaid at 3.
			for(Object[] userDet : sharedUsrList){
				String uEmail =(String)userDet[0];
				userEmails.add(uEmail);
				Map<String,Object> map1=new HashMap<String,Object>();
				map1.put("EMAILID", uEmail);
				map1.put("STATUS", userDet[1]);
				map1.put("ZUID", userDet[2]);
				map1.put("ZAID", userDet[3]);
				// For org admins a row is disabled only when IAM marks the user deactivated; for
				// other callers the admin_zuid check is added as well.
				if(ZAAccountsUtil.getCurrentUser().isOrgAdmin()) {
					map1.put("DISABLED", ZDBUtil.isDeActivatedInIAM((String)userDet[0]));
				}
				else {
					map1.put("DISABLED", ((userDet[2] == admin_zuid) || ZDBUtil.isDeActivatedInIAM((String)userDet[0])) ? true : false);
				}				
				userInfoMap.put(uEmail, map1);
			}

			ArrayList<Object[]> dbIdDetails = ZDBUserDBDetails.getDBDetailsListOfAnUser(zsoId, "", "");
			ArrayList<Long> dbIds = new ArrayList<Long>();
			Map<Long, String> dbIdAndNames = new HashMap<Long, String>();
			for (Object[] db : dbIdDetails) 
			{
				Long dbid = (Long) db[0];
				dbIds.add(dbid);      
				dbIdAndNames.put(dbid, (String) db[1]);
			}

			usrCount = userEmails.size();
			// Always true, since the caller's own email is added first.
			if(usrCount > 0){
				HashMap<Long, List<Object>> dbGroupMembersMap = new HashMap<Long, List<Object>>();
				HashMap<Long, ArrayList<String>> dbUsersMap = new HashMap<Long, ArrayList<String>>();
				for (Long dbid : dbIds) 
				{
					// Per database, the group member emails and the direct shares among the listed
					// emails, looked up once and reused for every user.
					dbGroupMembersMap.put(dbid, ZDBSecurityAPI.getGroupMemberEmailIds(dbid,zdbRequest));
					dbUsersMap.put(dbid, getSharedDBUsersFromGivenEmails(dbid, userEmails, zuid, zdbRequest));
				}

				HashMap<Long, List<Object>> dbOwnersMap = ZDBSecurityAPI.getActiveAndInactiveUsers(dbIds);
				for(Map.Entry<String,Map<String,Object>> userData : userInfoMap.entrySet()){
					String useremail = userData.getKey();
					Map<String,Object> usermap = userData.getValue();
					Long userzuid = (Long)usermap.get("ZUID");
					long userCreatedOn = zropIamHandler.getUserEmail(useremail).getCreatedTime();
					SimpleDateFormat sdfr = new SimpleDateFormat("MMM dd,yyyy");
					usermap.put("CREATED_ON", sdfr.format(Long.valueOf(userCreatedOn)));
					ArrayList<Object[]> dbArr = new ArrayList<Object[]>();
					for(Long dbid : dbIds){
						Object[] dbObj = new Object[3];
						dbObj[0] = dbid;
						dbObj[1] = dbIdAndNames.get(dbid);
						// Role precedence: the caller is DBAdmin on every database, then an owner
						// match by email or zuid gives DBOwner, then group membership or a direct
						// share gives User; databases with no role are left out.
						String role="-";
						if(useremail.equals(currUserEmailId))
						{
							role = "DBAdmin";
						}
						else if((dbOwnersMap.get(dbid)!= null) && (dbOwnersMap.get(dbid).contains(useremail) || dbOwnersMap.get(dbid).contains(userzuid))){
							role = "DBOwner";
						}
						else if(((dbGroupMembersMap!= null) && (dbGroupMembersMap.get(dbid).contains(useremail))) || ((dbUsersMap.get(dbid)!= null) && (dbUsersMap.get(dbid).contains(useremail))))
						{
							role = "User";
						}
						if(role.equals("-"))
						{
							continue;
						}
						dbObj[2] = role;
						dbArr.add(dbObj);
					}

					// noOfDBs counts only the databases where the user has a role.
					usermap.put("noOfDBs", dbArr.size());
					usermap.put("DBDetails", dbArr);
					userInfoMap.put(useremail, usermap);
					Collections.sort(userEmails);
				}

			}
		}catch(Exception e) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_GET_USERSLIST_FAILED,e);
		}
		// Set after the try block; USER_EMAILS ends up sorted once at least one user has been
		// processed.
		zdbRequest.setAttribute("NoOfUsers", usrCount);	
		zdbRequest.setAttribute("USER_EMAILS", userEmails);
		return userInfoMap;
	}

	/**
	 * Returns which of the given emails have a direct share on one database. A placeholder address
	 * fills an empty admin list so that the query's admin parameter is never empty. Any failure is
	 * printed and yields an empty list.
	 */
	private ArrayList<String> getSharedDBUsersFromGivenEmails(Long dbid, List<String> userEmails, Long zuid, ZDBRequest req ) {
		ArrayList<String> userList = new ArrayList<String>();
		try {
			ArrayList adminEmails = ZDBSecurityAPI.getAdminMemberEmailIds(dbid,req);
			if(adminEmails.isEmpty()) {
				adminEmails.add("dummyadmin@a.com") ;	// dummy email id
			}
				
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID, true, TransactionOption.EXISTING_OR_CREATE_TXN);
			String dbuserqry = SQLQueryAPI.getSQLString("ZROPSelectedUsersOfDB", new Object[][]{{"ADMINEMAILS", (adminEmails)},{"SHAREINFO_EMAILS",(userEmails)},{"ZUID", (zuid)}, {"DBID", dbid}});	
			userList = SQLQueryAPI.getAsList(dbuserqry, 1, adapter); 					
		}catch(Exception e1) {
			e1.printStackTrace();
		}

		return userList;
	}
	
	/**
	 * Returns every given email that already exists in IAM. When ORGID names another org, the user
	 * is first moved from their current org to that one. Example: ORGID=7 and a user in org 3
	 * moves the user to org 7 and lists the email.
	 */
	public List<String> checkEmailsAlreadyExists(ZDBRequest zdbRequest, ArrayList<String> emailIds) throws ZROPUserMgmtException {
		List<String> usersList = new ArrayList<>();
		String samlOrdId = zdbRequest.getParam("ORGID");
		try{
			for(String email : emailIds){
				if(IAMProxy.getInstance().getUserAPI().isEmailExist(email)){
					User u = IAMProxy.getInstance().getUserAPI().getUser(email);
					if(samlOrdId == null || samlOrdId.equals("-1") || samlOrdId.equals(Long.toString(u.getZOID()))) {
						usersList.add(email);
					}
					else if(!samlOrdId.equals(Long.toString(u.getZOID())))
					{
						ZROPUtil.moveUserToOrg(u,u.getZOID(),Long.parseLong(samlOrdId));
						usersList.add(email);
					}
				}
			}
		}catch(Exception e){
			// A non-numeric ORGID or any IAM failure becomes ZROP_UNKNOWN_ERROR.
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_UNKNOWN_ERROR,e);
		}
		return usersList;
	}
	
	
	
    /**
     * Checks each parsed row's login name (index 0) against IAM. A failed row maps to [login name,
     * display name, reason]. Because existence is checked first, an existing name is reported as
     * duplicated even when it is also invalid.
     */
    public HashMap<String, ArrayList<String>> checkLoginNameExists( ZDBRequest zdbRequest,ImportUsersData importUsersData ) throws IAMException{
    	HashMap<String,ArrayList<String>> userMap = importUsersData.getAllData();
    	HashMap<String,ArrayList<String>> failedMap = new HashMap<>();
    	ArrayList<String> arr = new ArrayList(userMap.keySet());
    	for(String str:arr)
    	{
    		String loginName = userMap.get(str).get(0);
    		ArrayList<String> reason = new ArrayList<String>();
    		if( IAMProxy.getInstance().getUserAPI().isUserExist(loginName)) {
    			reason.add(loginName);
    			reason.add(userMap.get(str).get(1));
    			reason.add("Login Name duplicated.");
    			failedMap.put(str, reason);
    			continue;
    		}
    		if(!IAMUtil.isValidUserName(loginName)) {
    			reason.add(loginName);
    			reason.add(userMap.get(str).get(1));
    			reason.add("Invalid Login Name");
    			failedMap.put(str, reason);
    		}	
    	}
    	return failedMap;
    }

    /**
     * Builds a TreeMap keyed by database name with rows of [id, name, formatted creation date,
     * user count, user info list], and also stores the names and the map as request attributes.
     */
    public Map<String,Object[]> showManageSharingDataByDataBases(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		Map<String,Object[]> dbData = new TreeMap<String,Object[]>();
		try {
			Long zuid = zdbRequest.getZUID();
			Long zsoId = ZDBServiceOrgAPI.getServiceZSOID(zuid);
			ArrayList<Object[]> dbDetailsList = ZDBUserDBDetails.getDBDetailsListOfAnUser(zsoId, "", "");
			// When the list is empty, a placeholder row with id -1 and a localized "no databases"
			// label is added.
			if(dbDetailsList == null || dbDetailsList.isEmpty()) {
				Object[] dbDetails = {new Long(-1), I18NAPI.g(zdbRequest, "zrpt.pricing.manage_users.js.no_databases"), "-" };	
				dbDetailsList.add(dbDetails);	
			}
			ArrayList<Long> dbList = ZDBUserDBDetails.getUserDBList(zsoId, "", "");
			// NoOfDBs comes from a separate id list, not from the size of dbDetailsList.
			zdbRequest.setAttribute("NoOfDBs", dbList.size());
			List<String> dbNames = new ArrayList<>();
			HashMap<String,HashMap<String,Object[]>> dbwiseRolesForSharedUsers = ZDBPricingController.getDBwiseUserRolesList(dbList, zuid, zdbRequest, dbDetailsList);
			// A failure while building rows is only printed, so the rows built so far are still
			// stored and returned.
			try {
				if(!dbDetailsList.isEmpty()) {
					for(Object[] dbentry : dbDetailsList) {
						Object[] currDB = new Object[5];
						currDB[0] = dbentry[0];
						currDB[1] = dbentry[1];
						SimpleDateFormat sdfr = new SimpleDateFormat("MMM dd,yyyy");
						currDB[2] = sdfr.format(Long.valueOf((Long)dbentry[2]));
						String dbName = (String)currDB[1];
						dbNames.add(dbName);
						HashMap<String, Object[]> userInfoMap = dbwiseRolesForSharedUsers.get(dbName);
						int usersCnt = userInfoMap.size();
						ArrayList<Object[]> userInfo = new ArrayList<Object[]>();
						for(String key : userInfoMap.keySet()) {
							userInfo.add(userInfoMap.get(key));
						}
						currDB[3] = usersCnt;
						currDB[4] = userInfo;
						// Keyed by name, so databases with the same name overwrite one another.
						dbData.put(dbName, currDB);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			zdbRequest.setAttribute("dbNames", dbNames);
			zdbRequest.setAttribute("dbData", dbData);
		}catch(Exception e) {

			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_GET_DBWISE_USERSLIST_FAILED,e);
		}
		return dbData;
	}
	

    /**
     * Delegates to isEmailExistsAlready; any failure there becomes ZROP_ERROR.
     */
    public boolean isEmailExist(String emailId) throws ZROPUserMgmtException {
		boolean result = false;
		try{
			zropIamHandler.isEmailExistsAlready(new String[] {emailId});
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_ERROR, e);
		}
		return result;
	}

	public boolean resetPassword(String emailId, ZDBRequest zdbRequest) throws ZROPUserMgmtException{
		return zropIamHandler.resetUserPasswordInIAM(emailId,zdbRequest);
	}

	/**
	 * Removes one user (USEREMAILID) from one database (DBID, defaulting to -1): as an admin with
	 * a notification mail, as a group member, or through direct permissions. The admin check comes
	 * before the group check. Each change runs in its own transaction.
	 */
	public void removeUserFromDB(final ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		final Long dbId = zdbRequest.getLongParam("DBID", -1L);
		final String emailId = zdbRequest.getParam("USEREMAILID");
		try {
			Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId, zdbRequest);
			String dbName = (String)dbDetails[1];
			ZADomainMap dm = zdbRequest.getDomainMap();
			ArrayList dbAdmins = ZDBSecurityAPI.getAdminMemberEmailIds(dbId, zdbRequest);
			ArrayList<ZDBGroup> zdbGroups = ZDBGroupAPI.getGroupsDetailFromDB(dbId, zdbRequest.getZUID(), zdbRequest.getZSOID());
			List<Object> gpMembers = new ArrayList<>();
			for (ZDBGroup dbgroup : zdbGroups) {
				gpMembers.addAll(dbgroup.getMembersEmail());
			}

			if(dbAdmins.contains(emailId)) {
				final ArrayList<String> toRemove = new ArrayList<>();
				toRemove.add(emailId);
				TransactionUtil.InvokeInsideTransaction iit=
					new TransactionUtil.InvokeInsideTransaction()
					{			
						public boolean executeCode(Object callBackData) throws Exception
						{
							// Removal and the share config update run in the same transaction.
							ZDBSecurityUtil.removeUsersInGroupOrDBOwners(zdbRequest, dbId, "ZROPDelAdminUsers", true, toRemove);
							ZDBSecurityUtil.setConfigsForShare(zdbRequest, dbId);
							return true;	
						}
					};
					TransactionUtil.invokeInNewTransaction(iit, null);
					String subject = null;
					String message = null;
					// Subject and body are localized with the database name and product name; a
					// failed send is only noted in the request log parameters.
					subject = I18NAPI.get(zdbRequest).f("zrpt.mailnotsend.add_admin_user_subject", new Object[]{dbName,dm.getProductName(zdbRequest)});
					message = I18NAPI.get(zdbRequest).f("zrpt.mailnotsend.addadminiusr.msg", new Object[]{dbName, ZDBZIDUtil.getEmailIdOfAccountAdminFromDBID(dbId, zdbRequest,true),dm.getProductName(zdbRequest),dm.getProductName(zdbRequest),ZDBSecurityAPI.getUserDisplayName()});
					try {
						ZDBSecurityUtil.sendShareMail(zdbRequest, (String[])toRemove.toArray(new String[toRemove.size()]), subject, message);
					}catch (Exception e) {
					RequestLogUtil.addToAddtnlLogParams(zdbRequest, "-- Error: Mail not sent in AddDBOwners API --");
				}
			}
			else if(gpMembers.contains(emailId)){
				final ArrayList<String> toRemove = new ArrayList<>();
				toRemove.add(emailId);
				TransactionUtil.InvokeInsideTransaction iit=
						new TransactionUtil.InvokeInsideTransaction()
						{			
							public boolean executeCode(Object callBackData) throws Exception
							{
								ZDBSecurityUtil.removeUsersInGroupOrDBOwners(zdbRequest, dbId, "ZROPDelGroupUsers", false, toRemove);
								ZDBSecurityUtil.setConfigsForShare(zdbRequest, dbId);
								return true;	
							}
						};
						
				TransactionUtil.invokeInNewTransaction(iit, null);
			}
			else{
				TransactionUtil.InvokeInsideTransaction iit=
							new TransactionUtil.InvokeInsideTransaction() {			
								public boolean executeCode(Object callBackData) throws Exception {
									ZDBSecurityUtil.removeUserPermissions(zdbRequest, emailId, dbId);
									// The direct-permission path marks the database config
									// modified instead of calling setConfigsForShare.
									ZDBCacheAPI.setDBConfigModified(dbId);
									return true;
								}
							};
				TransactionUtil.invokeInNewTransaction(iit, null);
			}

			// The audit entry records both the email and the workspace id when an activity log
			// object is present.
			if(zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ") != null){
				ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)zdbRequest.getAttribute("ACTIVITYLOGINFOOBJ");
				ZRAuditRule auditRule = (ZRAuditRule)zdbRequest.getAttribute("AUDITRULEOBJ");
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", emailId);
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"WORKSPACEID", dbId);

			}
		}
		catch(Exception e) {
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_REMOVAL_FROM_DB_FAILED, e);
		}
	}
	

	/**
	 * The full name falls back to the request's own full name; the fixed 2 is passed through as
	 * given.
	 */
	public void saveUserProfile(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		try{
			Long zuid = zdbRequest.getZUID();
			String fullName = zdbRequest.getParam("fullname", zdbRequest.getFullName());
			String country = zdbRequest.getParam("country");
			String timezone = zdbRequest.getParam("timezone");
			String lang = zdbRequest.getParam("lang");
			zropIamHandler.saveUserProfile(zuid, fullName, 2, timezone, country,lang);
			// When mail is not sent from the common config and the current login name is one of
			// ADMINUSERS, the admin email is also written into the IAM configuration file.
			if(!APIFactoryProvider.getZRGeneralUtil().sendMailFromCommon() && ZROPConstants.ADMINUSERS.contains(ZAAccountsUtil.getCurrentUser().getLoginName()))
			{
				ZDBFileUtil.setSysConfInIAMYml("admin.emailid", ZROPUtil.getAdminUserEmail()) ;  // update new adminmail in iam.yml
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in saving user profile details", e);
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PROFILE_SAVE_FAILED, e);
		}
	}

	/**
	 * Validation order: any blank field, then a new password shorter than 8, then a confirmation
	 * mismatch. Example: "abc12345" has length 8 and passes the length check. Only when all pass
	 * is the IAM password changed and the changed flag property set.
	 */
	public void changePassword(ZDBRequest zdbRequest) throws ZROPUserMgmtException, IAMException {
		try{
			String oldPassword = zdbRequest.getParam("oldP");
			String newPassword = zdbRequest.getParam("newP");
			String newPasswordConfirm = zdbRequest.getParam("newP1");
			if(oldPassword.trim().isEmpty() || newPassword.trim().isEmpty() || newPasswordConfirm.trim().isEmpty()) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED);
			}
			else if(newPassword.length() < 8){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_LENGTH);
			}
			else if(!newPassword.equals(newPasswordConfirm)){
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CONFIRM_FAILED);
			}
			else {
				long zuid = zdbRequest.getZUID();
				zropIamHandler.changePassword(zuid, oldPassword, newPassword);
				ZDBUtil.updateOrInsertSysPropValue("zrop.administrator.password.changed", "true");
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while changing password", e);
			// IAM and user-management exceptions are rethrown unchanged; everything else is
			// wrapped as a password change failure.
			if(e instanceof IAMException)
				throw (IAMException)e;
			else if (e instanceof ZROPUserMgmtException)
				throw (ZROPUserMgmtException)e;
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED,e);
		}
	}
	
	public static void handleDefPasswordInLoginPage() {
		ZDBLoginUtil.hideDefCredFromLoginPage();
	}
	
	/**
	 * Streams a stored import summary as importSummary.csv. The directory is chosen by the "_CSV_"
	 * or "_AD_" marker in the name, and the real path must lie under the import response
	 * directory; any other file gets a not-authorized error.
	 */
	public void downloadSummaryFile(HttpServletRequest req, HttpServletResponse resp) throws ZROPUserMgmtException{
		try{
			ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
			String file = zdbRequest.getParam("fileName");
			String fileName = "importSummary.csv";
			resp.reset();
			resp.setHeader("Content-Type", "text/csv;charset=UTF-8");
			ZDBExportServlet.fix_IE_ExportIssue(resp, req);
			ZDBExportServlet.setContentDisposition(req, resp, fileName);
			Writer out = resp.getWriter();
			String dir = null;
			if(file.contains("_CSV_"))
				dir = ZROPUtil.CSV_RESPONSE_DIR;
			else if(file.contains("_AD_"))
				dir = ZROPUtil.AD_RESPONSE_DIR;
			File csvFilePath = new File( dir+File.separator+file);
			File destFolderPath = new File(ZROPUtil.IMPORT_CSV_RESOPNSE_FIILE_DIR);
			// toRealPath throws when the file does not exist, and that failure is wrapped as an
			// export failure.
			if (csvFilePath.toPath().toRealPath().startsWith(destFolderPath.toPath().toRealPath())) {
				InputStream fis = new FileInputStream(csvFilePath.getCanonicalFile());
				int read=0;
				while ((read = fis.read()) != -1) {
					out.write(read);
				}
			}
			else {
				ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(zdbRequest,"zrpt.metadata.throw_exception.to_do_operation"), "");
			}
		}
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_MGMT_EXPORT_USERS_FAILED,e);
		}
	}
	
	/**
	 * Writes the given password into the IAM resource files matching the I18NResources_ prefix,
	 * under the IAM.OR key, so the login page shows it next to the admin username; a failure is
	 * only logged as a warning.
	 */
	public static void handleDefPasswordInLoginPageForAWS(String password) {
		String home = System.getProperty("server.home");
		String langDir = home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";	 
		try {
			ZDBFileUtil.writeIntoIAMLangFileGroup(langDir,"I18NResources_","IAM.OR","Username: admin<span style=\"padding: 0px 5px; opacity: 0.7; display:inline-block;\">|</span>Password: "+password);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in updating MessageResources file with the new password (instanceId)", e.getMessage());	
		}
	}
	
	/**
	 * Writes every user of the static org as CSV rows, sorted by primary email. Unlike the admin
	 * listing it does not leave out the hidden partner admin.
	 */
	public void exportUsersByAdmin(HttpServletRequest req, HttpServletResponse resp) throws ZROPUserMgmtException {
		try{
			ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
			String fileName = zdbRequest.getEmailId() + "_" + System.currentTimeMillis() + "_Users.csv";
			resp.reset();
			resp.setHeader("Content-Type", "text/csv;charset=UTF-8");
			ZDBExportServlet.fix_IE_ExportIssue(resp, req);
			Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(orgId);
			ArrayList<String> userEmails = new ArrayList<>();
			HashMap<String, User> userEmailVsUserObj = new HashMap<String, User>();
			
			for(User u : iamUsers ) {
				String email = u.getPrimaryEmail();
				userEmails.add(email);
				userEmailVsUserObj.put(email, u);
			}
			
			Collections.sort(userEmails);
			Writer out = null;
			ZDBExportServlet.setContentDisposition(req, resp, fileName);
			out = resp.getWriter();
			CSVPrinter export = ZDBPricingController.getCSVFileWriter(out);
			String[] header = new String[] {I18NAPI.g(zdbRequest,"zrop.login.user"),
					I18NAPI.g(zdbRequest,"zrop.user.mgmt.export.heading.displayname"),
					I18NAPI.g(zdbRequest,"zrpt.dashboard.insertlink.email"),
					I18NAPI.g(zdbRequest,"zrpt.pricing.backup.status"),
					I18NAPI.g(zdbRequest,"zrop.user.mgmt.export.heading.role"),
					I18NAPI.g(zdbRequest,"zrop.user.mgmt.export.heading.createdAt")};
			// Header cells are printed without a line end; each data row starts with println,
			// which ends the previous line.
			for (String cName : header) {
			export.print(cName);
			}

			for(String email : userEmails) {
				User u = userEmailVsUserObj.get(email);
				if(u != null) {
					String username = (u.getZohoID() != null) ? u.getZohoID() : "";
					String displayname = (u.getDisplayName() != null) ? u.getDisplayName() : "";
					String role = I18NAPI.g(zdbRequest,"zrop.user.mgmt.export.value.user");
					int userRoleIntVal = u.getUserRole();
					// Roles 1 and 2 are labelled admin and every other role user.
					if(userRoleIntVal != -1 && (userRoleIntVal == 1 || userRoleIntVal == 2)){
						role = I18NAPI.g(zdbRequest,"zrop.user.mgmt.export.value.admin");
					}
					// The creation time is left blank when IAM reports -1; otherwise Date.toString
					// in the server's time zone.
					String createdAt = (u.getRegisteredTime() != -1) ? new Date(u.getRegisteredTime()).toString() : "";
					String userStatus = (u.getUserStatus() == 1) ? I18NAPI.g(zdbRequest,"zrpt.dbsettings.users.js.active") : I18NAPI.g(zdbRequest,"zrpt.pricing.manage_qry.in_active");
					export.println();
					export.print(username);
					export.print(displayname);
					export.print(email);
					export.print(userStatus);
					export.print(role);
					export.print(createdAt);
				}
			}
		}
	
		catch(Exception e){
			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_MGMT_EXPORT_USERS_FAILED,e);
		}
	}
	
	public void getFirstRowOfCSV( HttpServletRequest request, JsonObject resultJson) throws Exception {
		ImportUsersUtil.getFirstRowOfCSV(request, resultJson);	
	}
	
	/**
	 * First step of the CSV import: parses the file, removes emails that already exist or have
	 * login conflicts from the email-to-login map, and reports the counts in resultJson. The
	 * session attribute and the JSON are set in finally, so they are written even when parsing
	 * fails, with the session object then possibly null.
	 */
	public void retrieveEmailIdsFromCSV( HttpServletRequest request, JsonObject resultJson ) throws Exception {
		ImportUsersData importUsersData = null;
		HashMap<String,ArrayList<String>> emails = new HashMap<String,ArrayList<String>>();
		ArrayList<String> alreadyExistingUsers = new ArrayList<String>();
		ArrayList<String> loginExistEmails = new ArrayList<String>();
		int newEmailsCount = 0;
		int alreadyExistCount = 0;
		HashMap<String, ArrayList<String>> alreadyExistingUsersMap = new HashMap<String, ArrayList<String>>();
		
		try{
			importUsersData = ImportUsersUtil.retrieveEmailIdsFromCSV( request, resultJson );
			if( importUsersData.getNumberOfUniqueEmailIds() <= 0 ) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD);
			}

			int uniqueEmailsCount = importUsersData.getNumberOfUniqueEmailIds();
			newEmailsCount = uniqueEmailsCount;

			emails = importUsersData.getEmailIdsVsLoginName();
			
			alreadyExistingUsers = new ArrayList<>();
			alreadyExistingUsers.addAll(importUsersData.getAlreadyExistEmails().keySet());
			
			loginExistEmails = new ArrayList<String>( importUsersData.getLoginExistNameMap().keySet());
			HashMap<String, ArrayList<String>> loginExistNameMap = importUsersData.getLoginExistNameMap();

			alreadyExistCount = alreadyExistingUsers.size();
			long alreadyLoginCount = loginExistEmails.size();
			if( alreadyExistCount > 0 || alreadyLoginCount > 0 ) {
				for(String email : alreadyExistingUsers) {
					// Each existing email moves from the email-to-login map into the reported map
					// and is dropped from the login conflict map, so it is reported only as
					// existing.
					alreadyExistingUsersMap.put(email, emails.remove(email));
					loginExistNameMap.remove(email);
				}
				importUsersData.setLoginAlreadyExistMap(loginExistNameMap);
	
				// Emails with login conflicts are then removed too. Example: 10 unique emails with
				// 3 existing and 2 conflicts, 1 of them also existing, leave 10-3-1 = 6.
				loginExistEmails = new ArrayList<String>(importUsersData.getLoginExistNameMap().keySet());
				for(String email : loginExistEmails) {
					emails.remove(email);
				}
			
				importUsersData.setEmailIdsVsLoginName(emails);
				newEmailsCount = emails.size();
			}
			// Fails with the same no-email error when nothing is left to import.
			if( emails.size() == 0 ) {
				throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			request.getSession().setAttribute("importUsersDataObj",importUsersData);
			resultJson.addProperty("new_emails_count", newEmailsCount); 
			resultJson.addProperty("csvEmailsList", new Gson().toJson(importUsersData != null ? importUsersData.getEmailIds() : null));
			resultJson.addProperty("allData", new Gson().toJson(importUsersData != null ? importUsersData.getAllData() : null));
			resultJson.addProperty("alreadyExistEmails", new Gson().toJson(alreadyExistingUsersMap));
			resultJson.addProperty("alreadyExistCnt", alreadyExistCount);
			if(importUsersData != null) {
				ArrayList<String> failedEntries = importUsersData.getFailedData();
				resultJson.addProperty("invalidEntriesCount",failedEntries.size());
				resultJson.addProperty("failedCsvEntries", new Gson().toJson(failedEntries));
				// The flag for showing failed entries is set only when there are at least two of
				// them.
				if(failedEntries.size() >= 2) {
					resultJson.addProperty("showFailedEntries", 1);
				}
			}
		} 
	}
	
	/**
	 * Returns the user-license figures and, when ROLE is 4 and the read-only license is on, the
	 * viewer figures too. It reads them back as servlet request attributes, relying on attributes
	 * set through the ZDBRequestHttpImpl wrapper appearing on the request. A non-numeric ROLE
	 * throws.
	 */
	public void getLicenseDetails(HttpServletRequest request, JsonObject resultJson) throws Exception {
		boolean isRoRole = (request.getParameter("ROLE") != null) ? Integer.parseInt(request.getParameter("ROLE")) == 4 : false;
		getPossibleActiveUsersCount(new ZDBRequestHttpImpl(request));
		resultJson.addProperty("lic_total_cnt",((Integer)(request.getAttribute("lic_total_cnt"))).intValue());
		resultJson.addProperty("lic_consumed_cnt",((Integer)(request.getAttribute("lic_consumed_cnt"))).intValue());
		resultJson.addProperty("lic_unconsumed_cnt",((Integer)(request.getAttribute("lic_unconsumed_cnt"))).intValue());
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		if(APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(req.getZSOID(),req) && isRoRole ){
			getPossibleActiveRoUsersCount(new ZDBRequestHttpImpl(request));
			resultJson.addProperty("lic_total_cnt_ro",((Integer)(request.getAttribute("lic_total_cnt_ro"))).intValue());
			resultJson.addProperty("lic_consumed_cnt_ro",((Integer)(request.getAttribute("lic_consumed_cnt_ro"))).intValue());
			resultJson.addProperty("lic_unconsumed_cnt_ro",((Integer)(request.getAttribute("lic_unconsumed_cnt_ro"))).intValue());
		}
	}
	
	/**
	 * Requires the session import object; writes each failed CSV row on its own line.
	 */
	public void printCsvFailedEntries(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Writer out = resp.getWriter();
		ZDBExportServlet.setContentDisposition(req, resp, "failedCsvEntries_"+System.currentTimeMillis()+".txt");
		ImportUsersData importUsersData = (ImportUsersData)req.getSession().getAttribute("importUsersDataObj");
		if(importUsersData == null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> failedData = importUsersData.getFailedData();

		for(String failedEntry : failedData) {
			out.write(failedEntry);
			out.write("\n");
		}
	}

	/**
	 * Sends the same mail, from the requester's address, to each secondary admin (column 0 of each
	 * row) and then to the main admin.
	 */
	public void sendAdminAskZiaRequestMail(ZDBRequest zdbRequest, String sub, String body) throws Exception {
		String fromAddress = zdbRequest.getEmailId();
		String toAddress = ZROPUtil.getAdminUserEmail();
	    ArrayList<Object[]> secondaryAdminMailIds = ZROPUtil.getSecondaryAdminMailIds();
	    for(int mailId=0; mailId < secondaryAdminMailIds.size(); mailId++){
	        ZDBMailUtil.send (sub, body, secondaryAdminMailIds.get(mailId)[0].toString(), null, fromAddress, true, true, null, null, null, null);
	    }
		ZDBMailUtil.send (sub, body, toAddress, null, fromAddress, true, true, null, null, null, null);
	}
	
	/**
	 * Writes the emails that importUsers could not find in IAM, one per line.
	 */
	public void printNotImportedCsvUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Writer out = resp.getWriter();
		ZDBExportServlet.setContentDisposition(req, resp, "Not_Imported_EmailsList_"+System.currentTimeMillis()+".txt");
		ImportUsersData importUsersData = (ImportUsersData)req.getSession().getAttribute("importUsersDataObj");
		if(importUsersData == null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> notImportedEmails = importUsersData.getNotImportedEmails();

		for(String email : notImportedEmails) {
			out.write(email);
			out.write("\n");
		}
	}

    /**
     * Goes through the singleton, and turns any failure into an addition failure, since addUsers
     * is its caller.
     */
    public int getCountOfUsersCouldBeActivated(ZDBRequest zdbRequest) throws ZROPUserMgmtException{
        	int countOfUsersCouldBeActivated = 0;
    		try{
    			countOfUsersCouldBeActivated = getInstance().getPossibleActiveUsersCount(zdbRequest);
    		}catch(Exception e){
    			LOGGER.log(Level.SEVERE,new StringBuilder("Problem in getting current allowed count of active users :::").append(e.toString()).toString());
    			throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_ADDITION_FAILED,e);
    		}
    		return countOfUsersCouldBeActivated;
	}


	/**
	 * Counts users with role 4 and status 1, minus the excluded users, through the adapter of the
	 * service org.
	 */
	public static long getActiveRoUsersCount() throws Exception { 
		ArrayList<String> roUsersList = new ArrayList<String>();
		String roUsersQuery = SQLQueryAPI.getSQLString("ZROPGetUsersListByRole", new Object [][] {{"EXCLUDEDUSERS", ZDBGeneralUtil.getExcludedUsersList()},{"ROLE",Integer.valueOf(4)},{"STATUS",new Integer[]{1}}}); 
		roUsersList = SQLQueryAPI.getAsList(roUsersQuery, 1,AdapterUtil.getResourceMetaDataAdapter(APIFactoryProvider.getZRGeneralUtil().getZROPServiceOrgID()));
		return roUsersList.size();
	}
	
    /**
     * The two-argument form always notifies the secondary admins.
     */
    public void pushInProductNotification(ZDBRequest zdbRequest, String message) throws Exception{
		pushInProductNotification(zdbRequest, message, true);
	}

	/**
	 * The admin is always notified; the secondary admins only when notifySecondaryAdmins is set.
	 */
    public void pushInProductNotification(ZDBRequest zdbRequest, String message, boolean notifySecondaryAdmins) throws Exception{
		ZRAlertNotification notification = new ZRAlertNotification(-1L,-1L,"",message,System.currentTimeMillis(),false,zdbRequest.getZUID(),-1L,-1L,false, zdbRequest);
		Set<Long> recipients = new HashSet<Long>();
		ArrayList<Object[]> secondaryAdminZuids = notifySecondaryAdmins ? ZROPUtil.getSecondaryAdminZuIds() : new ArrayList<Object[]>();
		for(int zuid=0; zuid<secondaryAdminZuids.size(); zuid++){
			recipients.add(Long.parseLong(String.valueOf(secondaryAdminZuids.get(zuid)[0])));  
			notification.push(zdbRequest, recipients, zdbRequest.getDomainName());
			recipients.remove(Long.parseLong(String.valueOf(secondaryAdminZuids.get(zuid)[0])));
		}
		recipients.add(ZROPUtil.getAdminUserId());
		notification.push(zdbRequest, recipients, zdbRequest.getDomainName());
	}
}
