/*
 * Handles user-management requests by branching on the TASK parameter: POST tasks change users
 * (adding, deleting, activating, deactivating, resetting passwords, granting or revoking access,
 * editing details, importing from CSV, notifying the admin), and GET tasks read, check or export
 * data. Most branches hand the work to the ZROPUserMgmtHandler singleton and other utilities, then
 * fill a Gson JsonObject with status, codes and localized messages. POST collects the IAM users a
 * task touched into one map and syncs them through MEPrimeCAPUtil after the branch. The CSV import
 * steps share state across requests through the session attribute importUsersDataObj and through
 * request attributes the handler sets and this servlet reads back.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.server.general.ZROPGeneralUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtHandler;
import com.adventnet.zoho.db.onpremise.settings.importusers.ImportUsersData;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingController;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.me.aplus.meprime.admin.MEPrimeCAPUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.iam2.rest.ProtoUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.global_notification.ZRAlertNotification;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
Servlet for Various User Management activities like deleting , resetting password etc
 *
 */
public class UserManagementServlet extends HttpServlet implements ZROPConstants{
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(UserManagementServlet.class.getName());
	private static String home = System.getProperty("server.home");
	
	/**
	 * Dispatches one POST task and always ends by writing resultJson as text/json, unless writing
	 * itself throws. A missing TASK makes task.equals throw NullPointerException inside the try,
	 * and an unknown TASK throws ServletException. Both land in the last catch and produce the
	 * generic edit-user error message. Each catch marks the activity log entry to be skipped, so a
	 * failed task is not audited as done. Branches that finish without throwing still reach the
	 * sync block and the final success status.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
		I18NMap i18n = I18NAPI.get(zdbRequest);
		String task = zdbRequest.getParam("TASK");
		// The activity log object is read once here so every catch block can switch its logging
		// off. Branches that add audit details read the attribute again themselves.
		ZAActivityLogInfo  activityLogInfo = null;
        if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null){ 
            activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
        }
		try
		{
			// Maps each affected IAM user to a flag that is handed to
			// MEPrimeCAPUtil.syncChangesInUsersInfo. The flag is true for users being deleted or
			// removed and false for users added, activated, deactivated or edited.
			HashMap<User,Boolean> iamUsers = new HashMap<User,Boolean>();
			// Delete and remove targets are looked up here, before the handler acts on them. A
			// missing EMAILIDS leaves userEmails null, and the loop then throws into the generic
			// catch.
			if(task.equals("deleteZropUser") || task.equals("removeUser")) {
				String[] userEmails = zdbRequest.getParameterValues("EMAILIDS");
				for(String userEmail: userEmails) {
					iamUsers.put(IAMProxy.getInstance().getUserAPI().getUser(ZDBZIDUtil.getZUIDFromEmailId(userEmail)), true);
				}
			}
			ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
			if(task.equals("addZropUser"))
			{
				String succMsg = i18n.g(ZropCodeMessage.ZROP_USER_ADD_SUCCESS_SENDMAIL.getMessage());
				String[] emailIds = zdbRequest.getParameterValues("EMAILIDS");
				String zdbAction = zdbRequest.getParameter("ZDBACTION");
				// ORGID is required: a missing or non-numeric value throws NumberFormatException
				// into the generic catch. The value -1 is reported as fromSsoConfig false, and any
				// other value as true.
				Long fromSso = Long.parseLong(zdbRequest.getParameter("ORGID"));	
				final int role = Integer.parseInt(zdbRequest.getParameter("ROLE").toString());
				// Only roles 0, 4 and 5 may be assigned through this task. The role is stored as a
				// request attribute before addUsers runs, so it travels with zdbRequest. Any other
				// role fails with COMMON_SC_FORBIDDEN before any user is created.
				if(role == 0 || role == 4 || role == 5 ) {
					zdbRequest.setAttribute("ROLE",role);
				}
				else {
					throw  new ZDBException(ZDBCommonErrorCodes.COMMON_SC_FORBIDDEN);
				}
				// The returned count goes out as NoOfAddedUsers. addedUsers, built next, still
				// lists every submitted address, including ones the handler may not have added.
				int result = zropUserMgmtHandler.addUsers(zdbRequest, emailIds, zdbAction);
				/* The following conversion is performed only to populate a string value of emailIds in the response.If needed, we can return the emailIds as an array to the client */
				String emailIdsStr = Arrays.toString(emailIds);
				emailIdsStr = emailIdsStr.replace("[", "").replace("]", "").replace(", ", ",");
				resultJson.addProperty("addedUsers", emailIdsStr);
				resultJson.addProperty("NoOfAddedUsers", result);
				try {
					resultJson.addProperty("orgId", fromSso.toString());
					resultJson.addProperty("fromSsoConfig", fromSso != -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Post-processing for each added user: copy the admin locale, change the IAM role
				// when the RO licence is enabled, and set the feedback flag. A failure for one
				// address is logged and the loop moves on, so the request still reports success.
				for(String emailid: emailIds) {
					try {
						long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailid);
						
						retainUserLocale(zuid, emailid);
						
						if(role !=-1 && APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(zdbRequest.getZSOID(), zdbRequest)) {
							IAMProxy.getInstance().getUserAPI().changeUserRole(String.valueOf(zuid), role);
						}
						ZROPUtil.addFeedBackFlag(ZDBZIDUtil.getZUIDFromEmailId(emailid));
						
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while addding userprops:::{0}",e);
					}
				}
				// Mail is treated as sent when SENDMAIL is absent, empty or "true". Any other
				// value, such as "false", picks the plain success code and message.
				if(req.getParameter("SENDMAIL") == null || "".equals(req.getParameter("SENDMAIL")) || "true".equals(req.getParameter("SENDMAIL"))){
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ADD_SUCCESS_SENDMAIL.getCode());
					resultJson.addProperty("message", succMsg);
				}else{
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ADD_SUCCESS.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_ADD_SUCCESS.getMessage()));
				}
			}
			else if(task.equals("deleteZropUser"))
			{
				String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");  
				// The handler's JSON replaces the empty resultJson, and the success code and
				// message are added on top of whatever it returned.
				resultJson = zropUserMgmtHandler.deleteUsers(zdbRequest, commaSeparatedEmailIds);
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_DELETE_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_DELETE_SUCCESS.getMessage()));
			}
			else if(task.equals("activateZropUser"))
			{
				String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS") != null ? zdbRequest.getParameterValues("EMAILIDS") : zdbRequest.getAttribute("EMAILIDS").toString().split(",");
				resultJson = zropUserMgmtHandler.activateUser(zdbRequest, commaSeparatedEmailIds);
				// An empty activatedUsersList means none of the targets needed activating, so the
				// already-activated code is returned instead of a failure.
				int countOfActivateUsers = resultJson.get("activatedUsersList").getAsJsonArray().size();
				if(countOfActivateUsers == 0) {
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ALREADY_ACTIVATED.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_ALREADY_ACTIVATED.getMessage()));
				}
				else {
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ACTIVATE_SUCCESS.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_ACTIVATE_SUCCESS.getMessage()));
				}
			}
			else if(task.equals("resetPasswordForUser"))
			{
				// Only the first EMAILID value is used, and a missing parameter throws into the
				// generic catch. user is the caller, whose own password must be checked before any
				// reset.
				String emailId = zdbRequest.getParameterValues("EMAILID")[0];
				UserAPI userAPI =IAMProxy.getInstance().getUserAPI();
				User user = ZAAccountsUtil.getCurrentUser();
				if(userAPI.getUser(emailId) != null)
				{
					String userZuid = String.valueOf(ZDBZIDUtil.getZUIDFromEmailId(emailId));
					String orgName = ZROPUtil.getZROPServiceName(userAPI.getUser(emailId).getZOID());
					// A target is excluded if its ZUID is in the excluded-users list that includes
					// the hidden admin, or if its address contains either of two fixed admin
					// addresses. This is a substring test, so longer addresses that contain them
					// match too.
					boolean isExcludedUser = ZROPUtil.getExcludedUsersListWithHiddenAdmin(zdbRequest).contains(userZuid) ||
							emailId.contains("admin@op.com") || emailId.contains("admin@zaop.com");
					// The caller counts as admin only when their IAM role is 1.
					boolean isAdmin = userAPI.getUser(zdbRequest.getEmailId()).getUserRole()==1? true :false;
					// A reset needs all three conditions: the target is not excluded, the caller
					// is admin, and the target's organisation service name is empty. A non-admin
					// caller gets permission-denied. An admin whose target is excluded or has a
					// service name gets the generic reset-failed message.
					if (!isExcludedUser && isAdmin && orgName.equals("")){
						String password = req.getParameter("password");
						Long zuid = user.getZUID();
						// The password parameter is checked against the caller's own account, not
						// the target's. A wrong password returns the verify-password message, and
						// no reset happens.
						Boolean isCrctPwd = ProtoUtil.verifyPassword(user.getZaid(), zuid, password);
						if (isCrctPwd){
							// The new password is returned to the client in the message field of
							// the JSON.
							String newPassword = APIFactoryProvider.getZRGeneralUtil().
									resetPasswordForUserByAdmin(emailId);
							resultJson.addProperty("status", "success");
							resultJson.addProperty("message", newPassword);
							if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null){ 
								activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
								ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
								activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", emailId);
							}
							// The in-app notice goes only to the target user, and its sender is
							// the caller's ZUID.
							Set<Long>  recipients = new HashSet<Long>();
							recipients.add(ZDBZIDUtil.getZUIDFromEmailId(emailId));
							ZRAlertNotification notification = new ZRAlertNotification(-1L, -1L, I18NAPI.get(zdbRequest).g("zrop.urmt.reset.pwd.inapp.sub"), I18NAPI.get(zdbRequest).g("zrop.urmt.reset.pwd.inapp.body"), System.currentTimeMillis(), false, zdbRequest.getZUID(), -1L, -1L, false, zdbRequest);
							notification.push(zdbRequest, recipients, zdbRequest.getDomainName());
						}
						else{
							resultJson.addProperty("error","error");
							resultJson.addProperty("message", I18NAPI.get(zdbRequest).g("zrpt.common.export.js.verifypassword"));
						}
					}
					else if (!isAdmin){
						resultJson.addProperty("error","error");
						resultJson.addProperty("message", I18NAPI.get(zdbRequest).g("zrop.user.mgmt.js.action.permission.denied"));
					}
					else{
						resultJson.addProperty("error","error");
                        resultJson.addProperty("message", I18NAPI.get(zdbRequest).g("zrop.urmt.reset.failed"));
					}
					// Every refused reset in this branch ends normally, so the activity log is not
					// skipped. Instead the failure is written into its ACTION detail with the
					// caller's and the target's first names.
					if(resultJson.get("error") != null && req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
						activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
						ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ACTION", I18NAPI.get(zdbRequest).f("zrop.urmt.reset.pwd.fail.log", new Object[]{user.getFirstName(), userAPI.getUser(zdbRequest.getParameter("EMAILID")).getFirstName()}));
					}
				}
				else
				{
					// The target address has no IAM user, so the reset fails before any permission
					// check and the failure is recorded in the audit detail.
					resultJson.addProperty("error","error");
                    resultJson.addProperty("message", I18NAPI.get(zdbRequest).g("zrop.urmt.reset.failed"));
                    if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null){ 
                        activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
                        ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
                        activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ACTION", I18NAPI.get(zdbRequest).g("zrop.urmt.reset.failed"));
                    }
				}
			}
			else if(task.equals("deActivateZropUser"))
			{
				String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS")!=null? zdbRequest.getParameterValues("EMAILIDS") : zdbRequest.getAttribute("EMAILIDS").toString().split(",");
				resultJson = zropUserMgmtHandler.deActivateUser(zdbRequest, commaSeparatedEmailIds);
				// Once the handler has deactivated the users, their sessions are signed out using
				// the same request, so deactivated users lose access straight away.
				OneAuthUtil.signoutUsersByZDBRequest(zdbRequest);
				// An empty deActivateUserList means every target was already inactive, which gets
				// its own success code.
				int countOfDeActivateUsers = resultJson.get("deActivateUserList").getAsJsonArray().size();
				if(countOfDeActivateUsers == 0) {
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_ALREADY_DEACTIVATED.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_ALREADY_DEACTIVATED.getMessage()));
				}
				else {
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_DEACTIVATE_SUCCESS.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_DEACTIVATE_SUCCESS.getMessage()));
				}
			}
			else if(task.equals("grantAccess"))
			{
				resultJson = zropUserMgmtHandler.grantAccess(zdbRequest);
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_GRANT_ACCESS_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_GRANT_ACCESS_SUCCESS.getMessage()));
			}
			else if(task.equals("revokeAccess"))
			{
				resultJson = zropUserMgmtHandler.revokeAccess(zdbRequest);
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_SUCCESS.getMessage()));
			}
			else if(task.equals("removeUser"))
			{
				String[] commaSeparatedEmailIds = zdbRequest.getParameterValues("EMAILIDS");  
				// Removal works like deletion: the handler's JSON is kept, and the success code
				// and message are added to it.
				resultJson = zropUserMgmtHandler.removeUsers(zdbRequest, commaSeparatedEmailIds);
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_REMOVE_USER_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_REMOVE_USER_SUCCESS.getMessage()));
			}
			else if(task.equalsIgnoreCase("changepwd")){
				zropUserMgmtHandler.changePassword(zdbRequest);
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_SUCCESS.getMessage()));
				// Runs only after a successful change, because an exception from changePassword
				// skips this line.
				ZROPUserMgmtHandler.handleDefPasswordInLoginPage();
				}
			else if(task.equals("saveprof"))
			{
				zropUserMgmtHandler.saveUserProfile(zdbRequest);
				// The caller's ticket cache is cleared after saving, so later reads of the profile
				// do not return the old values.
				TicketManager.clearCache(IAMUtil.getTicket(req));   
				resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_PROFILE_SAVE_SUCCESS.getCode());
				resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_PROFILE_SAVE_SUCCESS.getMessage()));
			}
			else if(task.trim().equals("addIfNewUserFound")) {
				// This path allows only roles 0 and 4, a narrower set than addZropUser, which also
				// allows 5. A missing ROLE throws NumberFormatException into the generic catch.
				int role = Integer.parseInt(zdbRequest.getParameter("ROLE"));
				if(role != 0 && role != 4) {
					throw  new ZDBException(ZDBCommonErrorCodes.COMMON_SC_FORBIDDEN);
				}
				String[] emailIds = zdbRequest.getParameterValues("EMAILIDS");
				String zdbAction = zdbRequest.getParameter("ZDBACTION");
				try {
				// Only addresses with no existing account are passed on. NewUsers and a success
				// status are written before the users are added, so a later failure overwrites the
				// status with error and leaves NewUsers in the response.
				ArrayList<String> newUserEmailIds = UserManagementServlet.getArrayListOfNewUsers(emailIds);
				resultJson.addProperty("NewUsers", newUserEmailIds.toString());
				resultJson.addProperty("status","success");
				ZROPUserMgmtHandler.getInstance().addUsersInIAMAndReports(newUserEmailIds, zdbRequest, zdbAction);
				}
				catch(ZROPUserMgmtException ex) {
					LOGGER.log(Level.WARNING,"Error  while ADding user {0} ",ex.getMessage());
					resultJson.addProperty("status","error");
					resultJson.addProperty("message", i18n.g(ex.getZropCodeMessage().getMessage()));
				}
				catch(Exception e) {
					LOGGER.log(Level.WARNING,"Error  while ADding user {0} ",e.getMessage());
					resultJson.addProperty("status","error");
					// The generic case sends the message key itself as the message, without
					// translating it.
					resultJson.addProperty("message", "zrop.javaerr.js.common.internal_server_error");
				}
			}
			else if("getFirstRowOfCSV".equals(task)) {
				// Starting a new import discards the previous one: its uploaded file is deleted
				// and its session attribute removed. Cleanup failures are only printed, so the new
				// import still goes ahead.
				try {
					ImportUsersData importUsersData = (ImportUsersData) req.getSession().getAttribute("importUsersDataObj");
					if(importUsersData != null) {
						ZDBFileUtil.deleteFile(importUsersData.getFilename());
					}
					req.getSession().removeAttribute("importUsersDataObj");
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				try {
					// Licence details are written into resultJson before the first CSV row is
					// read, so one response carries both.
					ZROPUserMgmtHandler.getInstance().getLicenseDetails(req,resultJson);
					ZROPUserMgmtHandler.getInstance().getFirstRowOfCSV(req, resultJson);
				} catch (Exception e) {
					LOGGER.log(Level.INFO,"[userImport]Exception while getting license details:",e.getMessage());
					e.printStackTrace();
					// A ZROPUserMgmtException keeps its own code. Any other failure becomes the
					// generic import-failed code.
					if(e instanceof ZROPUserMgmtException) {
						throw (ZROPUserMgmtException) e;
					}
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
				}
				resp.setContentType("text/json");
			}
			else if("importUsers".equals(task)) {
				resp.setContentType(" application/json");
				try {
					 // importUsers reports its results through request attributes such as
					 // addedUsers, unAddedUsers, orgId, FAILEDDATA, DUPLICATE_VALUES, FailedCount,
					 // ExistCount, CSVfileName, isInActiveUsrsExists and actUserCnt. A missing
					 // attribute makes a cast, unboxing or toString throw, and the outer catch
					 // then reports import-failed.
					 ZROPUserMgmtHandler.getInstance().importUsers(req);
					 resultJson.addProperty("status", "success");
					 ArrayList<String> addedUsers = (ArrayList)req.getAttribute("addedUsers");
					 // Each imported user gets the admin locale through retainUserLocale, just as
					 // the addZropUser task does.
					 for(String emailid: addedUsers) {
						 retainUserLocale(ZDBZIDUtil.getZUIDFromEmailId(emailid), emailid);
					 }
					 String addedUsersStr = addedUsers.toString();
					 addedUsersStr = addedUsersStr.replace("[", "").replace("]", "").replace(", ", ",");
					 resultJson.addProperty("unAddedUsers", new Gson().toJson(req.getAttribute("unAddedUsers")));
					 resultJson.addProperty("addedUsers", addedUsersStr);
					 resultJson.addProperty("fromSsoConfig", (Boolean)req.getAttribute("fromSsoConfig"));
					 resultJson.addProperty("orgId", req.getAttribute("orgId").toString());
					 resultJson.addProperty("FailedData", new Gson().toJson(req.getAttribute("FAILEDDATA")));
					 resultJson.addProperty("DUPLICATE_VALUES", new Gson().toJson(req.getAttribute("DUPLICATE_VALUES")));
					 resultJson.addProperty("FailedCount", req.getAttribute("FailedCount").toString());
					 resultJson.addProperty("ExistCount", req.getAttribute("ExistCount").toString());
					 resultJson.addProperty("CSVFileName", req.getAttribute("CSVfileName").toString());
					 resultJson.addProperty("actUserCount", addedUsers.size());
					 // When the import met inactive users, the message uses actUserCnt, which is
					 // stored as a String and parsed here. Otherwise it uses NoOfUsersImported.
					 boolean isInActiveUsrsExists = (boolean)req.getAttribute("isInActiveUsrsExists");
					 if(isInActiveUsrsExists) {
						 int actUserCnt = Integer.parseInt((String)req.getAttribute("actUserCnt"));
						 resultJson.addProperty("message", i18n.f(ZropCodeMessage.ZROP_USER_IMPORT_SUCCESS_WITH_DEACTIVED_USRS.getMessage(),actUserCnt));
					 }else {
						 resultJson.addProperty("message", i18n.f(ZropCodeMessage.ZROP_USER_IMPORT_SUCCESS.getMessage(), req.getAttribute("NoOfUsersImported")));
					 }
				} catch(ZROPUserMgmtException ze) {
					throw ze;
				}catch(Exception e) {
					e.printStackTrace();
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
				}	
			}
			else if("EDITUSERDETAILS".equals(task)) {
				String emailId = zdbRequest.getParameter("EMAILID");
				String fNameval = zdbRequest.getRequiredParam("DISPLAYNAME");
				// ORGID -99 stands for the default organisation and -1 means no organisation move,
				// as handled below. ROLE must be 0, 4 or 5.
				Long orgid = Long.parseLong(zdbRequest.getParameter("ORGID").toString());
				int role = Integer.parseInt(zdbRequest.getParameter("ROLE").toString());
				if(role != 0 && role != 4 && role != 5) {
					throw  new ZDBException(ZDBCommonErrorCodes.COMMON_SC_FORBIDDEN);
				}
				ArrayList<String> arr = new ArrayList<>();
				arr.add(emailId);
				// On-premise builds refuse edits to the admin user's own address with
				// NOT_AUTHORIZED.
				if((ZDBUtil.IS_ONPREMISE_BUILD)&&(arr.contains(APIFactoryProvider.getZRGeneralUtil().getAdminUserEmail()))){
					throw new ZDBException(ZAErrorCodes.NOT_AUTHORIZED);
				}
				Long zuid = ZDBZIDUtil.getZUIDFromEmailId(emailId);
				ArrayList<Long> zuidList = new ArrayList<Long>();
				zuidList.add(zuid);

				// After validation this runs only for role 4. A user who owns a database therefore
				// cannot be moved to role 4, while roles 0 and 5 skip the check.
				if(role != 5 && role != 0) {
					ZDBManageUsersUtil.checkAndThrowIfUserOwnsDB(zuidList);
				}
				
				User user = IAMProxy.getInstance().getUserAPI().getUser(zuid);
				// The role, organisation and first name are captured before any change. They are
				// needed for the custom-role cleanup, the same-role test and the audit old values.
				int oldRole = user.getUserRole();
				long previousOrgId = user.getZOID();
	            int userrole = user.getUserRole();

				String username = user.getFirstName();
				// Exceptions in this block, including the inactive-user case, are rethrown, so
				// the role step below does not run.
				try {
					if(!ZDBZIDUtil.getIamUser(zuid).isActive())
					{
						throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_ACTIVATE_ZROPUSER);
					}
					// The display name is saved before the organisation move. If the move then
					// fails, the new name stays and the role step is skipped.
					ZROPIAMHandler.getInstance().saveProfileName(zuid,fNameval,zdbRequest);
					String[] email = new String[1];
					email[0] = emailId;
					// For example, ORGID -99 is replaced by the default organisation id, and ORGID
					// -1 leaves the user's organisation unchanged.
					if(orgid == -99){
						orgid = ZROPUtil.getDefaultOrgId();
					}
					if(orgid != -1) {
						ZROPUtil.addOrMoveUserToOrg(email, orgid, req);
					}
				}
				catch(Exception ex) {
					resultJson.addProperty("status", "error");
					resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.error.msg"));
					throw ex;
				}
				
		
				if(role !=-1) {
					// The owner ZUID comes from the first row of GETUSERDETAIL. An empty result
					// throws IndexOutOfBoundsException outside the inner try, so the generic catch
					// reports the edit-user error.
					String zdbQuery = SQLQueryAPI.getSQLString("GETUSERDETAIL", new Object[][]{{"EMAILID",emailId}});
					ArrayList<Object[]> dbsList = SQLQueryAPI.getAsListOfArray(zdbQuery, null);
					Long Owner_zuid = (Long) dbsList.get(0)[0];
						try {
							// The role change runs through TransactionUtil.invokeInNewTransaction,
							// apart from the custom-role cleanup that follows.
							TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
								@Override
								public boolean executeCode(Object callBackData) throws Exception {
									// The anonymous ArrayList subclasses build one-element lists
									// holding this user's ZUID and address.
									ZDBPaymentAPI.changeUserRoles(new ArrayList<Long>(){{add(zuid);}}, new ArrayList<String>(){{add(emailId);}}, Owner_zuid, role, zdbRequest, true,"-1");
									return true;
								}
							};
						    TransactionUtil.invokeInNewTransaction(iit, null);
							TransactionUtil.InvokeInsideTransaction iit_customRole = new TransactionUtil.InvokeInsideTransaction()
							{
								@Override
								public boolean executeCode(Object callBackData) throws Exception 
								{
									// Only a real change to role 4 triggers cleanup. The user is
									// removed from every workspace where they hold a custom role,
									// found from index 101 in databases created by the on-premise
									// services.
									if(oldRole != role && role == 4) {
										String userdblistSQL = SQLQueryAPI.getSQLString("getCustomRoleDBidForUser", new Object[][]{{"USER_ZUID", zuid},{"CREATEDBYSERVICES", ZDBMetaDataAPI.ZROP_SERVICE_ARRAY},{"CUSTOMROLE_START_INDEX", 101}});
										List<Object[]> userDatabaseList = SQLQueryAPI.getAsListOfArray(userdblistSQL, AdapterUtil.getResourceMetaDataAdapter());
										for(Object[] workspace : userDatabaseList ) {
											Long workspaceId = (Long)workspace[0];
											ZRDBUserUtil.removeDbUser(new String[]{emailId}, workspaceId, zdbRequest, false);
										}
									}
									return true;
								}
							};
							TransactionUtil.invokeInNewTransaction(iit_customRole,null);
							// The role-change notice is sent only after both transactions return.
							// A failure here, including a mail failure, goes through the error
							// mapping below.
							ZROPUtil.notifyUserRoleChange(zdbRequest, zuid, role, oldRole, zdbRequest.getZUID(), user);
						} catch (Exception ex) {
							resultJson.addProperty("status", "error");
							resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.error.msg"));
							// Error mapping: a refused change to viewer is rethrown, and a
							// mail-send failure keeps the edit and flags isMailSendFailed. A
							// ZROPUserMgmtException becomes a license-violated error, and other
							// ZDBExceptions are rethrown. Any remaining exception is rethrown as
							// well.
							if(ex instanceof ZDBException && ((ZDBException)ex).errorNumCode == ZDBPaymentErrorCodes.ROLE_CHANGE2VIEWER_NOT_ALLOWED.errorCode) {
								throw new ZDBException(ZDBPaymentErrorCodes.ROLE_CHANGE2VIEWER_NOT_ALLOWED);
							}
							// returns proper error code to ui instead of Change Role Failed.
							if(ex instanceof ZDBException && ((ZDBException)ex).errorNumCode == ZDBMailErrorCodes.MAIL_SEND_FAILED.errorCode) {
								resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.pricing.err.user_updated_mail_send_failed"));
								resultJson.addProperty("isMailSendFailed", true);
							}
							else {
								if (ex instanceof ZROPUserMgmtException){
									throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_LICENSE_VIOLATED);
								}
								else if(ZDBUtil.IS_ONPREMISE_BUILD && ex instanceof ZDBException && ((ZDBException)ex).errorNumCode == ZDBPaymentErrorCodes.CANNOT_CHANGE_TO_SAME_ROLE.errorCode && task.equals("EDITUSERDETAILS")) {
									if(fNameval.equals(username) && previousOrgId==orgid)
									{
										throw new ZDBException(ZDBPaymentErrorCodes.CANNOT_CHANGE_TO_SAME_ROLE);
									}
								}
								else if (ex instanceof ZDBException){
									throw (ZDBException)ex;
								}
								else {
									throw ex;
								}
							}
						}
				}
				// This overwrites the error status set in the catch above whenever that exception
				// was absorbed, such as a mail-send failure or an allowed same-role case.
				resultJson.addProperty("status", "success");
				// A mail-send failure keeps its own message instead of the plain success text.
				if(!resultJson.has("isMailSendFailed")) {
					resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.sucess.msg"));
				}
				if(ZDBUtil.IS_ONPREMISE_BUILD) {
					if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
						activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
						ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "EMAILIDS", emailId);
						// An unchanged display name is logged as a role change, where 4 reads
						// Viewer and every other role reads Manager. A changed name is logged only
						// as a display-name change, even if the role changed too.
						if(fNameval.equals(username)){
							activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "action", "Role Change");
							activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "oldvalue", userrole == 4? "Viewer" : "Manager");
							activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "newvalue", role == 4? "Viewer" : "Manager");
						}
						else{
							activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "action", "Displayname Change");
							activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "oldvalue", username);
                			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "newvalue", fNameval);
						}
					}
				}
			}
			else if(task.equals("notifyAdminEnableAddon")){
				try{
					String productName = ZADomainAPI.getProductName();
					String userName = zdbRequest.getFullName();
					String addonName = zdbRequest.getParam("addonName");
					String sub, body;
					XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(zdbRequest, "antisamyfilter");
					// The add-on name is filtered only when XSS is detected, and it is then put
					// into the mail subject, body and in-app message.
					if(XSSUtil.detectXSS(addonName)){
						addonName = xssUtil.filterXSS(addonName);
					} 
					sub = I18NAPI.get(zdbRequest).f("zrop.addon.notify.admin.mail.sub", new Object[]{addonName});
					body = I18NAPI.get(zdbRequest).f("zrop.addon.notify.admin.mail.body", new Object[]{productName, userName, addonName});
					String domainURl = ZADomainAPI.getServerAliasUrl(zdbRequest);
					String message = I18NAPI.get(zdbRequest).f("zrop.addon.admin.inapp.notification", new Object[]{productName, userName, domainURl, addonName});
					// The notification flag is false for the add-on named AutoML, matched in any
					// letter case, and true for every other add-on.
					zropUserMgmtHandler.pushInProductNotification(zdbRequest,message, !"AutoML".equalsIgnoreCase(addonName)? true : false);	
					zropUserMgmtHandler.sendAdminAskZiaRequestMail(zdbRequest,sub,body);
					resp.setContentType("text/json");
					resultJson.addProperty("status", "success");
				}catch(Exception e){
					resultJson.addProperty("status", "error");
					// Any failure, including one from formatting or mail, is reported as
					// ZROP_INTERNAL_ERROR through the ZROPUserMgmtException catch.
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else if(task.trim().equalsIgnoreCase("ZROP_USER_DETAILS")) {
				// Returns only the caller's own email address, under data.EMAIL.
				String emailID = zdbRequest.getEmailId();
				JsonObject json = new JsonObject();
				json.addProperty("EMAIL", emailID);
				resultJson.add("data", json);
			}
			else {
				// An unsupported task throws ServletException, which the generic catch turns into
				// the edit-user error response.
				throw new ServletException(ZropCodeMessage.getI18nKey("30023"));
			}
			//------------------------- Compat - MePrime team ------------------------------
			boolean addIfNewUserFailed = task.equals("addIfNewUserFound") && resultJson.has("status") && "error".equals(resultJson.get("status").getAsString());
			if (!addIfNewUserFailed && (task.equals("addZropUser") || task.equals("addIfNewUserFound") || task.equals("activateZropUser") || task.equals("deActivateZropUser"))){
				// Uses the same EMAILIDS parameter-or-attribute fallback as the activate and
				// deactivate branches. With neither present, this throws into the generic catch
				// after the task has already run.
				String[] userEmails = zdbRequest.getParameterValues("EMAILIDS") != null ? zdbRequest.getParameterValues("EMAILIDS") : zdbRequest.getAttribute("EMAILIDS").toString().split(",");
				for(String userEmail: userEmails) {
					iamUsers.put(IAMProxy.getInstance().getUserAPI().getUser(ZDBZIDUtil.getZUIDFromEmailId(userEmail)),false);
				}
			}
			if (task.equals("EDITUSERDETAILS")){
				iamUsers.put(IAMProxy.getInstance().getUserAPI().getUser(ZDBZIDUtil.getZUIDFromEmailId(zdbRequest.getParameter("EMAILID"))), false);
			}
			if (task.equals("saveprof")){
				iamUsers.put(IAMProxy.getInstance().getUserAPI().getUser(zdbRequest.getZUID()), false);
			}
			// All collected users are synced in one call per request, and only when at least one
			// was collected.
			if(!iamUsers.isEmpty() && !task.equals("importUsers")) {
				MEPrimeCAPUtil.syncChangesInUsersInfo(iamUsers);
			}
			//------------------------- Compat - MePrime team ------------------------------
			if(!addIfNewUserFailed) {
				// Every branch that returns normally gets status success here, including
				// resetPasswordForUser responses that carry an error field. For that task the
				// error field is what signals a refused reset.
				resultJson.addProperty("status", "success");
			}
		}
		catch(ZDBException ze)
		{
			// A ZDBException supplies a client message, its numeric ErrorCode and its raw message
			// as ExceptionCaused.
			if (activityLogInfo != null){
				activityLogInfo.setSkipLogging(true);
			}
			resultJson.addProperty("status", "error");
			resultJson.addProperty("message", ze.getMsgForClient(zdbRequest));
			resultJson.addProperty("ErrorCode", ze.errorNumCode);
			resultJson.addProperty("ExceptionCaused", ze.getMessage());
			ze.printStackTrace();
		}
		catch(ZROPUserMgmtException e)
		{
			// A ZROPUserMgmtException supplies its code message, translated through i18n for the
			// message and shown raw as ErrorCode.
			if (activityLogInfo != null){
				activityLogInfo.setSkipLogging(true);
			}
			resultJson.addProperty("status", "error");
			resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
			resultJson.addProperty("message", i18n.g(e.getZropCodeMessage().getMessage()));
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			 e.printStackTrace();
		}
		catch(IAMException e) {
			if (activityLogInfo != null){
				activityLogInfo.setSkipLogging(true);
			}
			resultJson.addProperty("status", "error");
			resultJson.addProperty("ErrorCode", e.getErrorCode());
			// IAM error U110 means a wrong old password and gets a localized message. Other IAM
			// errors pass on IAM's own description.
			if(e.getErrorCode().equals(IAMException.IAMErrorCode.U110.getErrorCode())) {
				resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrop.change.password.oldpass.incorrect"));
			}
			else {
				resultJson.addProperty("message", e.getErrorDescription());
			}
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			 e.printStackTrace();
			
		}
		catch(Exception ex)
		{
			// Any other exception yields only a fixed edit-user error message, with no ErrorCode
			// or ExceptionCaused.
			if (activityLogInfo != null){
				activityLogInfo.setSkipLogging(true);
			}
			resultJson.addProperty("status", "error");
			resultJson.addProperty("message", I18NAPI.g(zdbRequest, "zrpt.edituser.error.msg"));
		}
		// The single write point for POST: every branch's content type is reset to text/json here.
		resp.setContentType("text/json");
		resp.getWriter().println(resultJson);
	}
	
	/**
	 * Dispatches one GET task. Each branch writes its own response, and there is no shared write
	 * at the end. Only ZROPUserMgmtException is caught and turned into JSON. Any other exception,
	 * such as the ServletException for an unknown task or a NullPointerException for a missing
	 * TASK, reaches the servlet container.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
		String task = zdbRequest.getParam("TASK");
		
		I18NMap i18n = I18NAPI.get(new ZDBRequestHttpImpl(req));
		try
		{
			ZROPUserMgmtHandler zropUserMgmtHandler = ZROPUserMgmtHandler.getInstance();
			if(task.equals("checkMailConfigured"))
			{
				resp.setContentType("text/json");
				// Tells the client whether outgoing mail is configured, along with the
				// settings-page anchors for the mail and licence tabs.
				boolean isConfigured = OPMailUtil.isConfigured();
				resultJson.addProperty("status", "success");
				resultJson.addProperty("IsConfigured", isConfigured);
				try {
					// The one-on-one-session user property defaults to "true" for the current
					// ZUID. A lookup failure is printed, and the property is left out.
					resultJson.addProperty("showOneonOneSession", ZDBUserProps.getUserProp("show.oneOnOne.session", null, "true", ZDBSecurityAPI.getZUID()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultJson.addProperty("mailTabAddr", "/ZROPSettingsNew.cc#mailtab");
				resultJson.addProperty("licenseTabAddr", "/ZROPSettingsNew.cc#licencetab");
				resp.getWriter().println(resultJson);
			}
			else if(task.equals("listZropUsers"))
			{
				resp.setContentType("text/json");
				
				// The handler returns two lists, under usersList and roList. The RO list is
				// included only when the RO licence is enabled.
				Map<String, List<Map<String, Object>>> allUsersList = zropUserMgmtHandler.showUsersListForAdmin(zdbRequest);
				List<Map<String, Object>> usersList = allUsersList.get("usersList");
				// usersList is serialized before the RO users are appended, so it holds regular
				// users only, while allUsers holds both. For example, 3 users plus 2 RO users give
				// usersList of 3, allUsers of 5 and NoOfUsers 5.
				resultJson.addProperty("usersList", new Gson().toJson(usersList));
				long noOfUsr = usersList.size();
				try {
					if(APIFactoryProvider.getZRGeneralUtil().isROLicEnabled(zdbRequest.getZSOID(), zdbRequest)) {
						List<Map<String, Object>> roList = allUsersList.get("roList");
						resultJson.addProperty("rolist", new Gson().toJson(roList));
						usersList.addAll(roList);
						noOfUsr += roList.size();
					}
					
				} catch (Exception e) {
					// An RO licence failure is only logged, and the response then counts regular
					// users alone.
					LOGGER.log(Level.SEVERE,"Exception in RO License",e);
				}
				
				resultJson.addProperty("NoOfUsers", noOfUsr);
				resultJson.addProperty("allUsers", new Gson().toJson(usersList));
				resp.getWriter().println(resultJson);
			}
			else if(task.equals("userOwnDB"))
			{
				resp.setContentType("text/json");
				String[] commaSeparatedEmailIds =  zdbRequest.getParameterValues("EMAILIDS");
				ArrayList<String> DBListStr = null;
				try{
					// On failure DBListStr stays null, and Gson writes DBList as the text null
					// instead of returning an error.
					DBListStr = zropUserMgmtHandler.checkIfUserOwnDB(zdbRequest,commaSeparatedEmailIds);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE, "Exception while getting DBList due to:::{0}", e.getMessage());
				}
				resultJson.addProperty("DBList", new Gson().toJson(DBListStr));
                resp.getWriter().println(resultJson);
			}
			else if(task.equalsIgnoreCase("manageintegrations")) 
			{
				try
				{
					resp.setContentType("text/json");
					// The connector keys for the caller are written directly as the response body,
					// without resultJson.
					resp.getWriter().println(ConnectorUtil.getKeysDetails(zdbRequest.getZUID(), zdbRequest));	
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else if(task.equals("exportUsersByAdmin"))
			{
				try
				{
					resp.setHeader("Content-type", "text/csv");
					// The handler writes the CSV body. The outcome goes back in the
					// responseResultJson header, and the fileDownload cookie is set for the
					// client's download handling.
					zropUserMgmtHandler.exportUsersByAdmin(req,resp);
					resultJson.addProperty("status", "success");
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getMessage()));
					resp.setHeader("Set-Cookie","fileDownload=true; path=/");
					resp.setHeader("responseResultJson",resultJson.toString());
				}
				catch(Exception  e)
				{
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USERLIST_EXPORT_FAILED, e);
				}
				
			}
			else if(task.equals("downloadFile"))
			{
				try
				{
					resp.setHeader("Content-type", "text/csv");
					// No properties are added in this branch, so the responseResultJson header
					// carries an empty JSON object.
					zropUserMgmtHandler.downloadSummaryFile(req, resp);
					resp.setHeader("Set-Cookie","fileDownload=true; path=/");
					resp.setHeader("responseResultJson",resultJson.toString());
				}
				catch(Exception e){
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
					
				}
			}
			else if(task.equals("exportZropSharedUsers"))
			{
				try
				{
					resp.setHeader("Content-type", "text/csv");
					// Exports shared users through ZDBPricingController, using the same header and
					// cookie pattern as exportUsersByAdmin.
					ZDBPricingController.exportUsersList(req,resp);
					resultJson.addProperty("status", "success");
					resultJson.addProperty("SuccessCode", ZROPConstants.ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getCode());
					resultJson.addProperty("message", i18n.g(ZropCodeMessage.ZROP_USER_LIST_EXPORT_SUCCESS.getMessage()));
					resp.setHeader("Set-Cookie","fileDownload=true; path=/");
					resp.setHeader("responseResultJson",resultJson.toString());
				}
				catch(Exception  e)
				{
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USERLIST_EXPORT_FAILED, e);
				}
				
			}
			else if(task.equalsIgnoreCase("getuserprof"))
			{
				resp.setContentType("text/json");
				try {
					// The ticket cache is cleared first, so the profile is fetched fresh instead
					// of from cache.
					TicketManager.clearCache(IAMUtil.getTicket(req));
					 resultJson = ZROPIAMHandler.getInstance().fetchUserDetails(zdbRequest);
			    	 resp.getWriter().println(resultJson);
				} catch(Exception e) {
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_PROFILE_FETCH_FAILED, e);
	
				}
			}	
			else if(task.equals("showUsage"))
			{
				resp.setContentType("text/json");
				resp.getWriter().println(ZROPSupportUtil.getApplicationUsage(zdbRequest));
			}
			else if(task.trim().equals("checkForNewUser")) {
				/*
				 * status:
				 * success : no error
				 * error : error like permission error
				 */
				String[] emailIds = zdbRequest.getParameterValues("EMAILIDS");
				boolean isNewUserFound = false;
				try {
					// getMessageForUser replaces resultJson, and its success status is overwritten
					// if a later check fails.
					ArrayList<String> emailId = getArrayListOfNewUsers(emailIds);
					resultJson = getMessageForUser(zdbRequest,emailId.size());
					resultJson.addProperty("NewUserIds", emailId.toString());
					Set<String> newEmails = new HashSet<>(emailId);
					// Only addresses that already have accounts are checked here. If any of them
					// is deactivated in IAM, the whole check fails with SHARE_TO_DEACTIVATED_USR,
					// naming that address.
					for(String email : emailIds) {
						if(!newEmails.contains(email) && ZDBUtil.isDeActivatedInIAM(email)) {
							throw new ZDBException(ZDBPaymentErrorCodes.SHARE_TO_DEACTIVATED_USR,new Object[]{email},null,new Object[0]);
						}
					}
				}
				catch(ZDBException e) {
					LOGGER.log(Level.SEVERE,"ZDBException :: ", e);
					resultJson.addProperty("status", "error");
					resultJson.addProperty("message",e.getMsgForClient(zdbRequest));
					JsonObject data = new JsonObject();
					// errorName is passed to the client so it can tell which error occurred
					// without parsing the message.
					data.addProperty("errorName", e.errorName);
					resultJson.add("data", data);
				}
				catch(Exception e) {
					e.printStackTrace();
					resultJson.addProperty("status", "error");
				}
				resp.setContentType("text/json");
				resp.getWriter().print(resultJson);
			}
			else if("getLicenseInfo".equals(task)) {
				resp.setContentType("text/json");
				try {
					// Fills resultJson with the licence details directly through the handler.
					ZROPUserMgmtHandler.getInstance().getLicenseDetails(req,resultJson);
					resultJson.addProperty("status", "success");
				} catch (Exception e) {
					e.printStackTrace();
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INTERNAL_ERROR);
				}
				resp.getWriter().print(resultJson);
			}
			else if("proceedImportUsers".equals(task)) {
				resp.setContentType("text/json");
				try {
					// Licence details come first, and then the addresses read from the uploaded
					// CSV are added to the same response.
					ZROPUserMgmtHandler.getInstance().getLicenseDetails(req,resultJson);
					ZROPUserMgmtHandler.getInstance().retrieveEmailIdsFromCSV(req, resultJson);
					resultJson.addProperty("status", "success");
				} catch(ZROPUserMgmtException ze) {
					throw ze;
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_USER_IMPORT_FAILED);
				}
				resp.getWriter().print(resultJson);
			}
			else if("getFailedEntries".equals(task)) {
				try {
					resp.setHeader("Content-type", "text/csv");
					// Writes the failed CSV entries as the response body. The JSON result travels
					// only in the header.
					ZROPUserMgmtHandler.getInstance().printCsvFailedEntries(req,resp);
					resultJson.addProperty("status", "success");
					resp.setHeader("Set-Cookie","fileDownload=true; path=/");
		            resp.setHeader("responseResultJson",resultJson.toString());
				}
				catch (Exception e) {
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else if("getNotImportedEmailList".equals(task)) {
				try {
					resp.setHeader("Content-type", "text/csv");
					// Writes the addresses from the CSV that were not imported, in the same way as
					// getFailedEntries.
					ZROPUserMgmtHandler.getInstance().printNotImportedCsvUsers(req,resp);
					resultJson.addProperty("status", "success");
					resp.setHeader("Set-Cookie","fileDownload=true; path=/");
		            resp.setHeader("responseResultJson",resultJson.toString());
				}
				catch (Exception e) {
					throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else if(task.equals("requestAccessToAdmin")){
				// Builds an access request from the caller's own name and address. The in-app
				// notification flag is always true here.
				try{
					String productName = ZADomainAPI.getProductName();
					String userName = zdbRequest.getFullName();
					String fromAddress = zdbRequest.getEmailId();
					String sub, body;
					sub = I18NAPI.get(zdbRequest).f("zrop.zia.view.save.restrict.mail.sub", new Object[]{});
					body = I18NAPI.get(zdbRequest).f("zrop.zia.view.save.restrict.body", new Object[]{productName, userName, fromAddress});
					String emailId = zdbRequest.getEmailId();
					String message = I18NAPI.get(zdbRequest).f("zrop.zia.view.save.restrict.inapp.notification", new Object[]{userName, emailId});
					zropUserMgmtHandler.pushInProductNotification(zdbRequest,message, true);	
					zropUserMgmtHandler.sendAdminAskZiaRequestMail(zdbRequest,sub,body);
					resp.setContentType("text/json");
					resultJson.addProperty("status", "success");
				}
				catch(Exception e){
					resultJson.addProperty("status", "error");
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else if(task.equals("publicUserNotifyAdminEnableAddon")){
				try{
					String productName = ZADomainAPI.getProductName();
					XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(zdbRequest, "antisamyfilter");
					// The requester address is an unauthenticated parameter. It is filtered only
					// when non-null and XSS is detected, and then shown as "Full Name(address)".
					String requesterEmail = zdbRequest.getParam("EMAILID");
					if(requesterEmail != null && XSSUtil.detectXSS(requesterEmail)){
						requesterEmail = xssUtil.filterXSS(requesterEmail);
					}
					String userName = zdbRequest.getFullName() + "(" + requesterEmail + ")";
					String addonName = zdbRequest.getParam("addonName");
					String sub, body;
					if(XSSUtil.detectXSS(addonName)){
						addonName = xssUtil.filterXSS(addonName);
					}
					sub = I18NAPI.get(zdbRequest).f("zrop.addon.notify.admin.mail.sub", new Object[]{addonName});
					body = I18NAPI.get(zdbRequest).f("zrop.addon.notify.admin.mail.body", new Object[]{productName, userName, addonName});
					String domainURl = ZADomainAPI.getServerAliasUrl(zdbRequest);
					String message = I18NAPI.get(zdbRequest).f("zrop.addon.admin.inapp.notification", new Object[]{productName, userName, domainURl, addonName});
					zropUserMgmtHandler.pushInProductNotification(zdbRequest,message, !"AutoML".equalsIgnoreCase(addonName)? true : false);	
					zropUserMgmtHandler.sendAdminAskZiaRequestMail(zdbRequest,sub,body);
					resp.setContentType("text/json");
					resultJson.addProperty("status", "success");
					resp.getWriter().print(resultJson);
				}	
				catch(Exception e){
					resultJson.addProperty("status", "error");
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INTERNAL_ERROR, e);
				}
			}
			else {
				// This ServletException is not caught in doGet, so the container handles it.
				throw new ServletException(ZropCodeMessage.ZROP_USER_ACTION_NOT_SUPPORTED.getMessage());
			}
		}
		catch(ZROPUserMgmtException e)
		{
			// Shows the translated code message. For CSV branches the content type was already set
			// to text/csv before the failure.
			resultJson.addProperty("status", "error");
			resultJson.addProperty("ErrorCode", e.getZropCodeMessage().getCode());
			resultJson.addProperty("message", i18n.g(e.getZropCodeMessage().getMessage()));
			resultJson.addProperty("ExceptionCaused", e.getMessage());
			resp.getWriter().print(resultJson);
			 e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Returns, in input order, the addresses for which isEmailExist is false; duplicates are kept.
	 * A null array throws NullPointerException. The list holds only String values despite the raw
	 * return type.
	 */
	public static ArrayList getArrayListOfNewUsers(String[] emailIds) throws Exception
	{
		ArrayList<String> newUserEmailIds = new ArrayList<String>();
		for(String emailId: emailIds)
		{
			if(ZROPGeneralUtil.isEmailExist(emailId) == false)
			{
				newUserEmailIds.add(emailId);
			}
		}
		return newUserEmailIds;
	}
	
	/**
	 * Checks whether the new users fit in the remaining licence slots. N is the free full-user
	 * count, R the free RO-user count and n the number of new users. By default showAlert is true,
	 * hasSufficientUser is true and canAddAsViewer is false. The branches below cover every
	 * combination with n above zero, and n of 0 sets only isNewUserFound false.
	 */
	private JsonObject getMessageForUser(ZDBRequest req, int noOfNewUsers) throws Exception {
		
		
		int countOfNewUsersToBeAdded = ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(req);
		int countOfNewRoUsersToBeAdded = ZROPUserMgmtHandler.getInstance().getPossibleActiveRoUsersCount(req);
		
		JsonObject result = new JsonObject();
		result.addProperty("status", "success");
		I18NMap i18n = I18NAPI.get(req);
		String msgToShow = "";
		String title = "";
		if(noOfNewUsers != 0) {
			title = i18n.g("zrop.license.violation");
			result.addProperty("showAlert",true);
			result.addProperty("isNewUserFound", true);
			result.addProperty("canAddAsViewer", false);
			result.addProperty("hasSufficientUser", true);
			// No free slots of either kind, so the message names the server alias URL where the
			// licence can be extended.
			if(countOfNewUsersToBeAdded == 0 && countOfNewRoUsersToBeAdded == 0) {
				result.addProperty("hasSufficientUser", false);
				msgToShow = i18n.f("zrop.license.will.exceed.usercount",ZADomainAPI.getServerAliasUrl(req));
			}
			else if(countOfNewUsersToBeAdded != 0 && (countOfNewUsersToBeAdded-noOfNewUsers)<0)
	     	{
	     		result.addProperty("hasSufficientUser", false);
	     		msgToShow = i18n.f("zrop.license.will.exceed.partial",countOfNewUsersToBeAdded,(noOfNewUsers-countOfNewUsersToBeAdded));
	     	}
			else if(countOfNewUsersToBeAdded == 0 && (countOfNewRoUsersToBeAdded-noOfNewUsers)>= 0) {
				result.addProperty("canAddAsViewer",true);
				result.addProperty("showAlert",false);
			}
			else if(countOfNewUsersToBeAdded == 0 && countOfNewRoUsersToBeAdded > 0 && ((countOfNewRoUsersToBeAdded-noOfNewUsers)<0)) {
				msgToShow = i18n.f("zrop.license.will.viewer.exceed.partial",countOfNewRoUsersToBeAdded,(noOfNewUsers-countOfNewRoUsersToBeAdded));
				result.addProperty("hasSufficientUser", false);
			}
	     	else if((countOfNewUsersToBeAdded-noOfNewUsers)>= 0) {
	     		if(ZDBUtil.isJIRASW_OP_PLUGIN){
	     			msgToShow = i18n.g("zrop.conn.jiraplugin.newuser.notallowed.desc");
	     			title = i18n.g("zrop.conn.jiraplugin.newuser.notallowed.title");
	     		}
	     		else{
	     			msgToShow = i18n.g("zrop.license.new.users.found");
					title = i18n.g("zrop.new.user.addition");
					result.addProperty("showAlert",false);
	     		}
	     	}
			result.addProperty("message", msgToShow);
			result.addProperty("title", title);
		}
		else {
			result.addProperty("isNewUserFound", false);
		}
		
		return result;
	}
	
	/**
	 * Call this method after user addition
	 * Users created in the on-premise edition take the locale settings of the admin user.
	 * 
	 * @param zuid
	 */
	private void retainUserLocale(long zuid, String emailid) {
		
		//retain user locale only if property set.
		if(!AppResources.getBoolean("zrop.retain.user.language")) {
			// Runs only when the zrop.retain.user.language property is set.
			return;
		}
		
		try {
			
			// The admin's country, language and timezone are copied to the new user.
			User sourceUser = IAMProxy.getInstance().getUserAPI().getUser(ZROPUtil.getAdminUserEmail());
		
			boolean localeChanged = IAMProxy.getInstance().getUserAPI().changeLocale(zuid,sourceUser.getCountry(), sourceUser.getLanguage(), sourceUser.getTimezone());
				
			// A false return from changeLocale is logged, and nothing is thrown.
			if(!localeChanged) {
				LOGGER.log(Level.WARNING,"Unable to retain locale for user: {0}",emailid);
			}
			
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while retaining user locale for: "+ emailid, e);
		}
	}
}
