/*
 * Manages users of an on-premise reporting server: it adds, imports, deletes, activates and
 * deactivates users both in the identity service (through ZROPIAMHandler and Util.USERAPI) and in
 * the reporting database, and builds sharing views, profile and password changes and CSV exports.
 * Most writes run inside ZDBPackageAccessUtil.invokeInNewTransaction, with results passed back
 * through a callback list or one-slot array. Additions and activations are first checked against
 * the licence by subtracting consumed from allowed shared-user seats. The CSV import spans several
 * requests: retrieveEmailIdsFromCSV stores an ImportUsersData in the HTTP session under
 * "importUsersDataObj", and importUsers, printCsvFailedEntries and printNotImportedCsvUsers read
 * it back. One lazily created instance and a static orgId are shared by all callers.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.internal.Util;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants.ZropCodeMessage;
import com.adventnet.zoho.db.onpremise.settings.importusers.ImportUsersData;
import com.adventnet.zoho.db.onpremise.settings.importusers.ImportUsersUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBManageUsersUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBPricingController;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;

/**
 * Callers obtain the shared instance through getInstance; the zropIamHandler field carries every
 * identity-service call made here (activation, deletion, listing, profile and password changes).
 */
public class ZROPUserMgmtHandler {

	private static final Logger LOGGER = Logger.getLogger(ZROPUserMgmtHandler.class.getName());
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ZROPUserMgmtHandler zropUserMgmtHandler = null;
	/**
	 * Fetched once, when the single handler instance is built.
	 */
	ZROPIAMHandler zropIamHandler = ZROPIAMHandler.getInstance();
	/**
	 * A value of -1 means the partner org id has not been loaded yet; showUsersListForAdmin and
	 * exportUsersByAdmin list the users of this org.
	 */
	private static long orgId = -1;

	public static ZROPUserMgmtHandler getInstance() throws ZROPUserMgmtException {
		try {
			if (zropUserMgmtHandler == null) {
				zropUserMgmtHandler = new ZROPUserMgmtHandler();
			}
			// This is checked on every call, so the lookup repeats for as long as the stored value
			// is still -1.
			if (orgId == -1) {
				orgId = ZROPUtil.getPartnerOrgId();
				LOGGER.log(Level.INFO,
						new StringBuilder("(ZROPUserMgmtHandler.getInstance):::OrgId:::").append(orgId).toString());
			}
		} catch (Exception e) {
			// Any failure, including one from the org id lookup, reaches the caller as
			// ZROP_OBJECT_GET_INSTANCE_FAILED.
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_OBJECT_GET_INSTANCE_FAILED, e);
		}
		return zropUserMgmtHandler;
	}

	/**
	 * Overload for callers that have no directory information; it passes null as userADInfo.
	 */
	public int addUsers(ZDBRequest zdbRequest, String[] emailIds, String zdbAction)
			throws ZROPUserMgmtException, IAMException {
		return this.addUsers(zdbRequest, emailIds, zdbAction, null);
	}

	/**
	 * Checks licence headroom, the optional login name, existing emails and mail configuration,
	 * then hands the batch to proceedUserAddition. When the request has no loginName parameter,
	 * userADInfo index 1 supplies the login name. The result is -1 when the array is empty.
	 */
	public int addUsers(ZDBRequest zdbRequest, String[] emailIds, String zdbAction, List<Object> userADInfo)
			throws ZROPUserMgmtException, IAMException {

		ArrayList emailList = new ArrayList<>();

		// Example: if 10 seats are allowed and 8 are used, the count is 2, so a batch of 3 emails
		// is rejected with ZROP_LICENSE_VIOLATED before anything is written.
		int countOfUsersCouldBeActivated = this.getCountOfUsersCouldBeActivated(zdbRequest);
		if (countOfUsersCouldBeActivated < emailIds.length) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_LICENSE_VIOLATED);
		}
		// Login-name validation runs only when a name comes from the request or from directory
		// information; otherwise the identity service is left to assign one.
		if (zdbRequest.getParameter("loginName") != null || userADInfo != null) {
			String loginName = zdbRequest.getParameter("loginName");
			if(loginName==null && userADInfo!=null) {
				loginName = (String)userADInfo.get(1);
			}
			// Existence is tested on the lowercased name, while the validity test below uses the
			// name as given.
			if (Util.USERAPI.isUserExist((loginName.toLowerCase()))) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USERNAME_EXIST);
			}
			if (!IAMUtil.isValidUserName(loginName)) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_INVALID_USERNAME);
			}
		}

		if (emailIds != null && emailIds.length > 0) {
			for (String emailId : emailIds) {
				emailList.add(emailId);
			}

			// As a side effect, this call can move existing users into the org named by the ORGID
			// parameter; those emails are still returned as existing.
			List<String> ulist = this.checkEmailsAlreadyExists(zdbRequest, emailList);
			// The mail check comes after the existence lookup, so any org moves made there have
			// already happened when this rejects the batch.
			if (!OPMailUtil.isConfigured()) {
				throw new ZDBException(
					ZDBPaymentErrorCodes.EMAIL_NOT_CONFIGURED,
					new Object[]{ulist.toString()},
					null
				);
			}
			// One already-existing address rejects the whole batch, and none of the emails are
			// added.
			if (!ulist.isEmpty()) {
				throw new ZDBException(
					ZDBPaymentErrorCodes.ZROP_USER_ALREADY_EXIST,
					new Object[]{ulist.toString()},
					null
				);
			} else {
				return this.proceedUserAddition(emailList, zdbRequest, zdbAction, userADInfo);
			}
		}
		// Reached only when no email ids were supplied.
		return -1;
	}

	/**
	 * Completes a CSV import from the ImportUsersData that retrieveEmailIdsFromCSV stored in the
	 * session. It drops the emails the user deselected, adds the rest, checks each against the
	 * identity service to split added from not added, writes a summary CSV and publishes counts as
	 * request attributes. The result is proceedUserAddition's value, or -1 when nothing is left to
	 * import.
	 */
	public int importUsers(HttpServletRequest  request) throws Exception {

		int toReturn = -1;
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(request);
		ImportUsersData importUsersData = (ImportUsersData)(request.getSession().getAttribute("importUsersDataObj"));
		// Copied onto the ZDBRequest so that addUsersInIAMAndReports can read the import's
		// email-to-login-name map.
		zdbRequest.setAttribute("importUsersDataObj", importUsersData);
		if(importUsersData==null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> emailIdsToBeImported =  importUsersData.getEmailIds();
		LOGGER.log(Level.SEVERE, new StringBuilder("importUsers emailIdsToBeImported :::").append(emailIdsToBeImported).toString());
		// This local orgId hides the static field; it comes from the request and drives only the
		// fromSsoConfig and orgId attributes.
		Long orgId = Long.parseLong(zdbRequest.getRequiredParam("ORGID"));
		JSONArray removeEmails = new JSONArray(zdbRequest.getRequiredParam("removedEmailIds"));
		int len = removeEmails.length();
		if (removeEmails != null && len > 0) {
			LOGGER.log(Level.SEVERE, new StringBuilder("importUsers removeEmails :::").append(removeEmails).toString());
			for (int i = 0; i < len; i++) {
				// Each deselected email is removed from both the list and emailIdsVsLoginName, so
				// it is neither added nor reported as Imported in the summary.
				emailIdsToBeImported.remove(removeEmails.getString(i));
				importUsersData.getEmailIdsVsLoginName().remove(removeEmails.getString(i));
			}
			LOGGER.log(Level.SEVERE,
					new StringBuilder("importUsers after removed existing emaiils: emailIdsToBeImported :::")
							.append(emailIdsToBeImported).toString());
		}
		// This is the count before verification; it is reduced below by the emails the identity
		// service cannot find.
		int noOfUsersImported = emailIdsToBeImported.size();
		if (noOfUsersImported > 0) {
			String zdbaction = request.getParameter("ZDBACTION");
			toReturn = this.proceedUserAddition(emailIdsToBeImported, zdbRequest, zdbaction, null);
		}
		int inActUserCnt = 0;
		ArrayList<String> unAddedUsers = new ArrayList<>();
		ArrayList<String> addedUsers = new ArrayList<>();
		// An email counts as added when the identity service returns a user for it; inactive users
		// among them are counted for actUserCnt.
		for(String emailId:emailIdsToBeImported){
			User user = ZDBZIDUtil.getIamUser(emailId);
			if(user!=null){
				addedUsers.add(emailId);
				boolean isActive = user.isActive();
				if(!isActive) {
					inActUserCnt++;
				}
			}else{
				unAddedUsers.add(emailId);
			}
		}
		if(!unAddedUsers.isEmpty()){
			// Example: 5 emails sent for addition with 1 not found gives a count of 4.
			noOfUsersImported = noOfUsersImported - unAddedUsers.size();
			importUsersData.setNotImportedEmails(unAddedUsers);
			try {
				HttpSession httpSessionn = request.getSession();
				// The session attribute is put back so printNotImportedCsvUsers later reads the
				// list of emails that were not imported.
				httpSessionn.removeAttribute("importUsersDataObj");
				httpSessionn.setAttribute("importUsersDataObj", importUsersData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The file is created before the rows are built, but it is written only if at least one
		// data row follows the header.
		importUsersData.setResponseFile(ZROPUtil.createImportResponseFile("CSV"));
		String dataForReponseFile = "";
		// Header of the five-column summary; each row below follows the same order.
		dataForReponseFile="E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n";
		long existcount =0;
		long failedcount =0;
		for (String email : importUsersData.getAlreadyExistEmails().keySet()) {
			// Each value list holds login name, display name and reason at indexes 0, 1 and 2. The
			// reason "Invalid Email Address" marks the row Failed, and any other reason marks it
			// Already Exist. The display name is quoted so that commas inside it stay in one
			// column.
			if(importUsersData.getAlreadyExistEmails().get(email).get(2).equals("Invalid Email Address")){
				dataForReponseFile = dataForReponseFile + email + ",\""+importUsersData.getAlreadyExistEmails().get(email).get(1)+"\","+importUsersData.getAlreadyExistEmails().get(email).get(0)+","+"Failed"+","+importUsersData.getAlreadyExistEmails().get(email).get(2)+"\n";
				failedcount++;
			}
			else{
				dataForReponseFile = dataForReponseFile + email + ",\""+importUsersData.getAlreadyExistEmails().get(email).get(1)+"\","+importUsersData.getAlreadyExistEmails().get(email).get(0)+","+"Already Exist"+","+importUsersData.getAlreadyExistEmails().get(email).get(2)+"\n";
				existcount++;
			}
		}
		// Login names that already exist or are invalid, as found by checkLoginNameExists, are
		// always reported as Failed.
		for (String email : importUsersData.getLoginExistNameMap().keySet()) {
			dataForReponseFile = dataForReponseFile + email + ",\""+importUsersData.getLoginExistNameMap().get(email).get(1)+"\","+importUsersData.getLoginExistNameMap().get(email).get(0)+","+"Failed"+","+importUsersData.getLoginExistNameMap().get(email).get(2)+"\n";
			failedcount++;
		}
		// Entries repeated within the uploaded CSV are reported as Failed with their stored
		// reason.
		for (String email : importUsersData.getDuplicatedCSVValues().keySet()) {
			dataForReponseFile = dataForReponseFile + email + ",\""+importUsersData.getDuplicatedCSVValues().get(email).get(1)+"\","+importUsersData.getDuplicatedCSVValues().get(email).get(0)+","+"Failed"+","+importUsersData.getDuplicatedCSVValues().get(email).get(2)+"\n";
			failedcount++;
		}
		// Whatever remains in emailIdsVsLoginName after the deselections above is reported as
		// Imported.
		for (String email : importUsersData.getEmailIdsVsLoginName().keySet()) {
			dataForReponseFile = dataForReponseFile + email + ",\""+importUsersData.getEmailIdsVsLoginName().get(email).get(1)+"\","+importUsersData.getEmailIdsVsLoginName().get(email).get(0)+","+"Imported"+","+"Successfully Added"+"\n";
		}
		if (importUsersData.getResponseFile() != null) {
			// A summary holding only the header has no rows to offer, so the file name attribute
			// is left empty.
			if(dataForReponseFile.equals("E-MAIL,DISPLAY NAME,LOGIN NAME,STATUS,REASON\n") || dataForReponseFile.equals("")){
				request.setAttribute("CSVfileName", "");
			}
			else{	
				ZROPUtil.wirteImportResponseFile(importUsersData.getResponseFile(), dataForReponseFile);
				request.setAttribute("CSVfileName", importUsersData.getResponseFile().getName());
			}
		}
		request.setAttribute("NoOfUsersImported", noOfUsersImported);
		request.setAttribute("unAddedUsers", importUsersData.getAlreadyExistEmails());
		request.setAttribute("addedUsers", addedUsers);
		request.setAttribute("orgId", orgId);
		// fromSsoConfig is true whenever the ORGID parameter is anything other than -1.
		request.setAttribute("fromSsoConfig", (orgId != -1));
		request.setAttribute("FAILEDDATA", importUsersData.getLoginExistNameMap());
		request.setAttribute("ExistCount", existcount);
		request.setAttribute("FailedCount", failedcount);
		request.setAttribute("DUPLICATE_VALUES", importUsersData.getDuplicatedCSVValues());
		boolean isInActiveUsrsExists = false;
		// Example: 4 imported with 1 inactive gives actUserCnt 3 and sets isInActiveUsrsExists to
		// true.
		int actUserCnt = noOfUsersImported;
		if(inActUserCnt > 0){
			isInActiveUsrsExists = true;
			actUserCnt = noOfUsersImported - inActUserCnt;
		}
		request.setAttribute("actUserCnt", actUserCnt+"");
		request.setAttribute("isInActiveUsrsExists", isInActiveUsrsExists);
		return toReturn;
	}

	/**
	 * Runs the addition and translates its errors. EXCEEDING_USR_PLN_USRCOUNT becomes
	 * ZROP_LICENSE_VIOLATED, and the IAM-failure and mail-configuration codes are rethrown
	 * unchanged. Any other ZDBException yields -1 with no exception, and all other exceptions are
	 * wrapped as ZROP_USER_ADDITION_FAILED.
	 */
	public int proceedUserAddition(ArrayList<String> emailList, ZDBRequest zdbRequest, String zdbAction,
			List<Object> userADInfo) throws ZROPUserMgmtException {
		try {
			return this.addUsersInIAMAndReports(emailList, zdbRequest, zdbAction, userADInfo);
		} catch (ZDBException zdbe) {
			zdbe.printStackTrace();
			if (zdbe.errCode.errorName.equals("EXCEEDING_USR_PLN_USRCOUNT")) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_LICENSE_VIOLATED, zdbe);
			}else if (zdbe.errCode.errorName.equals("ZROP_USER_ADDITION_FAILED_IN_IAM")) {	//No I18N
				throw zdbe;
			}else if (zdbe.errCode.errorName.equals("ZROP_MAILCONFIG_MUST_TOSHARE_USERS")) {	//No I18N
				throw zdbe;
			}
			// Other ZDBException codes end here, so the caller gets -1 and must treat it as
			// failure.
			return -1;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					new StringBuilder("addUsers failed due to :::").append(e.toString()).toString());
			e.printStackTrace();
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_ADDITION_FAILED, e);
		}
	}

	/**
	 * Overload without directory information; it delegates with null userADInfo.
	 */
	public int addUsersInIAMAndReports(final ArrayList<String> emailds,
			final ZDBRequest zdbreq, final String zdbAction) throws ZROPUserMgmtException, ZDBException {
		return this.addUsersInIAMAndReports(emailds, zdbreq, zdbAction, null);
	}

	/**
	 * Adds the users through ZDBPaymentAPI.addNewUser in a new transaction. The anonymous callback
	 * cannot assign a local, so it appends the added count to the list passed as callBackData, and
	 * the count is read back at index 0. Example: the callback appends 3, so the list is [3] and 3
	 * is returned. ZDBException passes through unchanged, and anything else is wrapped as
	 * ZROP_USER_ADDITION_FAILED.
	 */
	public int addUsersInIAMAndReports(final ArrayList<String> emailds,
									   final ZDBRequest zdbreq, final String zdbAction, final List<Object> userADInfo) throws ZROPUserMgmtException, ZDBException {

		int toReturn = 0;
		List<Integer> list = new ArrayList<>();
		try {

				final ArrayList<String> emails = emailds;
				final ZDBRequest zreq = zdbreq;
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {

                        if((ImportUsersData)zdbreq.getAttribute("importUsersDataObj")!=null) {
                            ImportUsersData importUsersData = (ImportUsersData)zdbreq.getAttribute("importUsersDataObj");
							// The second argument is true only when the licence edition is
							// Professional; the last argument is the import's email-to-login-name
							// map.
							ZDBPaymentAPI.addNewUser(emails,
									ZROPLicense.getInstance().getEdition().equals(ZROPLicenseConstants.Edition.Professional),
									true, zreq, zreq.getZUID(), true, zdbAction, importUsersData.getEmailIdsVsLoginName());
                        }
						// The count returned to the caller comes from this call, which receives
						// userADInfo.
						int noOfUsers = ZDBPaymentAPI.addNewUser(emails,
								ZROPLicense.getInstance().getEdition().equals(ZROPLicenseConstants.Edition.Professional),
								true, zreq, zreq.getZUID(), true, zdbAction, userADInfo);

						((List) callBackData).add(noOfUsers);
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, list);
				// Holds the count the callback appended; invokeInNewTransaction must have run the
				// callback before this read.
				toReturn = list.get(0);
		} catch (ZDBException zdbe) {
			throw zdbe;
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_ADDITION_FAILED, e);
		}
		return toReturn;
	}

	/**
	 * Admin-only full deletion. It removes the users on the reporting side, cleans up their
	 * sharing and owned databases, deletes them from the identity service and then revalidates the
	 * licence. Every exception, including the permission denial, is caught below and wrapped as
	 * ZROP_USER_DELETE_FAILED.
	 */
	public JsonObject deleteUsers(final ZDBRequest zdbRequest, final String[] userMailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {
			// An empty array skips all work and still reports success.
			if (userMailIds.length > 0) {
				final ArrayList<String> emailIdsList = new ArrayList<String>();
				ZDBManageUsersUtil.addObjElementsToList(userMailIds, emailIdsList);
				// Two lookups are made: a plain ZUID list for the identity-service deletion and an
				// email-to-ZUID map for the per-user cleanup.
				final ArrayList<Long> zuIdsList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdsList);
				HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(userMailIds, true);
				final ZDBRequest zreq = zdbRequest;
				if (!ZDBUtil.isOrgAdminUser()) {
					throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_PERMISSION_DENIED);
				} else {
					//delete databases and share details while remove users
					try {
						// A failure here is only printed, so the sharing cleanup and the identity
						// deletion still run.
						this.removeUsers(zdbRequest, userMailIds);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//Remove users from DB shares
					this.deleteSharingInfoOfDeletedUsers(emailIdsList, zuIdsList, emailIdsAndZuidsMap,zreq);
					// Identity-service deletion runs after the database and sharing cleanup, which
					// still looks users up by email and ZUID.
					zropIamHandler.deleteUsersFromIAM(zuIdsList);
					// The licence state is rechecked after the number of users has dropped.
					ZROPLicenseUtil.validateLicense();
				}
			}
			jsonResponse.addProperty("status", "success");

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_DELETE_FAILED, e);
		}
		return jsonResponse;
	}

	/**
	 * For each email, it finds the databases the user owns (by OWNER_ZUID) and those shared to the
	 * user (by EMAILID). It removes the user's entries and permissions on the shared ones, then
	 * marks the owned shared-database records deleted and deletes each owned database. Every step
	 * runs in its own new transaction and logs its own failure, so one failing database does not
	 * stop the rest.
	 */
	private void deleteSharingInfoOfDeletedUsers(ArrayList<String> emailIdsList, ArrayList<Long> zuIdsList,
			HashMap<String, Long> emailIdsAndZuidsMap, ZDBRequest zdbRequest) {

		try {
			LOGGER.log(Level.INFO, "Going to delete the user(s) :" + emailIdsAndZuidsMap);
			for (final String emailId : emailIdsList) {
				// Null when the email was not found in the map; the null is passed on to the
				// queries and the revoke call as it is.
				final Long zid = emailIdsAndZuidsMap.get(emailId);
				ArrayList<Long> owndbIds = new ArrayList<Long>();
				ArrayList<Long> shareddbIds = new ArrayList<Long>();
		
				// Adapter on the share-info namespace; it is used for both lookups and again for
				// the owned-database update below.
				RptSQLAdapter adapter = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID)
						.dteFlag(true)
						.txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN);
				try{
					String dbuserqry1 = SQLQueryAPI.getSQLString("ZROPSelectSharedDatabasesQry", new Object[][] { // No I18N
						{"OWNER_ZUID", zid}
					});
					// If this query fails, owndbIds stays empty and the owned-database steps are
					// skipped for this user.
					owndbIds = SQLQueryAPI.getAsList(dbuserqry1, 1, adapter);
				}catch(Exception ex){
					LOGGER.log(Level.INFO, "Unable to query all the dbids created by :" +emailId + " due to "+ ex.getMessage());
				}
				try{
					String dbuserqry = SQLQueryAPI.getSQLString("ZDBSharedDatabasesForUser", new Object[][] { // No I18N
						{"EMAILID", emailId}
					});
					shareddbIds = SQLQueryAPI.getAsList(dbuserqry, 1, adapter);
				}catch(Exception ex1){
					LOGGER.log(Level.INFO, "Unable to query all the dbids shared to :" +emailId + " due to "+ ex1.getMessage());
				}
				//Revoke the users shared permissions
				if(!shareddbIds.isEmpty()){
					// Each shared database gets two separate transactions, so permission
					// revocation is still attempted when the list removal fails.
					for (final Long dbid : shareddbIds) {
						try{
							//remove user from the zdbuserlist.
							String zdbSharedDatabaseDelQry = SQLQueryAPI.getSQLString("ZROPDeleteFromZDBUserList", new Object[][] { // No I18N
								{"EMAILID", emailId}
							});
							// Built per database id, so the removal query runs against that
							// database rather than the share-info namespace.
							RptSQLAdapter adapter1 = new RptSQLAdapter(dbid)
									.dteFlag(true)
									.txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN);
								
							ZDBPackageAccessUtil.InvokeInsideTransaction iit2 = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
								public boolean executeCode(Object callBackData) throws Exception {
								SQLQueryAPI.executeUpdate(zdbSharedDatabaseDelQry, adapter1);
								return true;
								}
							};
							ZDBPackageAccessUtil.invokeInNewTransaction(iit2, new Object());
						}catch(Exception e1){
							LOGGER.log(Level.INFO, "Unable to remove entries from zdbuserlist of:" +emailId + " due to "+ e1.getMessage());
						}	
						try{			
							ZDBPackageAccessUtil.InvokeInsideTransaction iit1 = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
								public boolean executeCode(Object callBackData) throws Exception {
								ZDBSecurityAPI.revokeSharedUserPermissions(emailId, dbid, zdbRequest, zid,  null);
								return true;
								}
							};
							ZDBPackageAccessUtil.invokeInNewTransaction(iit1, new Object());
						}catch(Exception e2){
							LOGGER.log(Level.INFO, "Unable to remove permission from shareddbs for user :" +emailId + " due to "+ e2.getMessage());
						}	
					}
				}
				//mark the deleted user created db as deleted.
				if(!owndbIds.isEmpty()){
					try{
						// Runs once per user, before the owned databases are deleted one by one.
						String zdbSharedDatabaseDelQry = SQLQueryAPI.getSQLString("ZDBSharedDatabaseDelQry", new Object[][] { // No I18N
								{"OWNER_ZUID", zid}
						});
						RptSQLAdapter adapterf = adapter;
						ZDBPackageAccessUtil.InvokeInsideTransaction iit1 = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
							public boolean executeCode(Object callBackData) throws Exception {
								SQLQueryAPI.executeUpdate(zdbSharedDatabaseDelQry, adapterf);
								return true;
							}
						};
						ZDBPackageAccessUtil.invokeInNewTransaction(iit1, new Object());
					}catch(Exception e3){
						LOGGER.log(Level.INFO, "Unable to remove own dbentries from zdbshareddbatabase for user :" +emailId + " due to "+ e3.getMessage());
					}	
					// A failure deleting one database is logged, and the loop moves on to the
					// next.
					for (final Long odbid : owndbIds) {
						try{			
							ZDBPackageAccessUtil.InvokeInsideTransaction iit1 = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
								public boolean executeCode(Object callBackData) throws Exception {
								ZDBMetaDataAPI.deleteDB(odbid, zdbRequest, true);
								return true;
								}
							};
							ZDBPackageAccessUtil.invokeInNewTransaction(iit1, new Object());
						}catch(Exception e4){
							LOGGER.log(Level.INFO, "Unable to mark as delete the databases created by :" +emailId + " due to "+ e4.getMessage());
						}	
					}						
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes users on the reporting side only, through ZDBPaymentAPI.deleteUsers in a new
	 * transaction; unlike deleteUsers it performs no admin check. An empty array reports success,
	 * and any failure becomes ZROP_REMOVE_USER_FAILED.
	 */
	public JsonObject removeUsers(final ZDBRequest zdbRequest, final String[] userMailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {
			if (userMailIds.length > 0) {
				final ArrayList<String> emailIdsList = new ArrayList<String>();
				ZDBManageUsersUtil.addObjElementsToList(userMailIds, emailIdsList);
				final ArrayList<Long> zuIdsList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdsList);
				final ZDBRequest zreq = zdbRequest;
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception
					{
						ZDBPaymentAPI.deleteUsers(emailIdsList, zuIdsList, zreq, zreq.getZUID());
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, new Object());
			}

			jsonResponse.addProperty("status", "success");

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_REMOVE_USER_FAILED, e);
		}
		return jsonResponse;
	}

	/**
	 * Admin-only activation. It checks seat headroom, activates the users in the identity service
	 * and then in the reports, and returns the activated list as a JSON array under
	 * activatedUsersList. ZDBException and ZROPUserMgmtException reach the caller unchanged, so
	 * the permission and licence errors keep their own codes.
	 */
	public JsonObject activateUser(ZDBRequest zdbRequest, String[] userEmailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {

			if (!ZDBUtil.isOrgAdminUser()) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}

			int countOfUsersCouldBeActivated = getPossibleActiveUsersCount(zdbRequest);
			String[] commaSeparatedEmailIds = userEmailIds;
			int incomingUsersCount = commaSeparatedEmailIds.length;

			// Example: 10 allowed and 10 used gives 0, which is reported with the zero-seat code;
			// 10 allowed and 8 used with 3 incoming gives the N-users code carrying 2.
			if (countOfUsersCouldBeActivated == 0) {
				throw new ZDBException(
						ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_0_USERS, 
						new Object[] {countOfUsersCouldBeActivated}, 
						null
					);
			} else if (countOfUsersCouldBeActivated < incomingUsersCount) {
				throw new ZDBException(
					ZDBPaymentErrorCodes.ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_USERS,
					new Object[] {countOfUsersCouldBeActivated},
					null
				);
			}

			final String[] commaseparedEmailIDS = commaSeparatedEmailIds;
			final ZDBRequest zreq = zdbRequest;
			List<String> activatedUsersList = zropIamHandler.activateUsersInIAM(commaseparedEmailIDS);

			// One-slot array that the transaction callback fills with the result of the
			// reporting-side activation.
			Object[] callBackData = {null};
			this.activateUsersInReports(zreq, commaseparedEmailIDS, callBackData);

			JsonArray userListArray = new Gson().toJsonTree(activatedUsersList).getAsJsonArray();

			jsonResponse.add("activatedUsersList", userListArray); // No I18N
		} catch (ZDBException zdbe) {
			throw zdbe;
		} catch (ZROPUserMgmtException e){
			throw e;
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED, e);
		}

		return jsonResponse;
	}

	/**
	 * Reporting-side activation only, for the EMAILIDS parameter values, with no admin or seat
	 * check here; the returned JSON object is empty.
	 */
	public JsonObject grantAccess(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {
			final String[] commaseparedEmailIDS = zdbRequest.getParameterValues("EMAILIDS");
			final ZDBRequest zreq = zdbRequest;
			Object[] callBackData = {null};
			this.activateUsersInReports(zreq, commaseparedEmailIDS, callBackData);
		} catch (ZROPUserMgmtException e) {
			throw e;
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_GRANT_ACCESS_FAILED, e);
		}

		return jsonResponse;
	}

	/**
	 * Runs ZDBManageUsersUtil.activateUsers in a new transaction and stores its result in
	 * callBackData[0]. The ZROPUserMgmtException catch comes first so such errors are not
	 * rewrapped by the generic catch. The two seat-limit codes become ZROP_LICENSE_VIOLATED, while
	 * other ZDBException codes are only printed and the method returns normally.
	 */
	private void activateUsersInReports(
		final ZDBRequest zreq,
		final String[] commaSeparatedEmailIds,
		Object callBackData
		) throws ZROPUserMgmtException {
		try {
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception
				{
					((Object[]) callBackData)[0] = ZDBManageUsersUtil.activateUsers(zreq.getZUID(),
							commaSeparatedEmailIds, zreq);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, callBackData);
		} catch (ZROPUserMgmtException e){
			throw e;
		} catch (ZDBException zdbe) {
			zdbe.printStackTrace();
			ZDBErrorCode zdberrCode = zdbe.errCode;
			if (zdbe.errCode.errorName.equals("EXCEEDING_USR_PLN_USRCOUNT") ||
					zdbe.errCode.errorName.equals("USRCOUNT_VIOLATION_USRACTIVATE")) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_LICENSE_VIOLATED, zdbe);
			}
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_ACTIVATION_FAILED, e);
		}
	}

	/**
	 * Returns allowed minus consumed seats and stores all three figures as request attributes,
	 * which getLicenseDetails reads back. Example: 25 allowed and 20 used gives 5. The result is
	 * negative when usage exceeds the allowance.
	 */
	public int getPossibleActiveUsersCount(ZDBRequest zdbRequest) throws Exception {

		long zuid = zdbRequest.getZUID();

		// The allowance comes back as a long and is narrowed to int.
		int allowedUsrCnt = (int) ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuid, zdbRequest);

		zdbRequest.setAttribute("lic_total_cnt", allowedUsrCnt);

		int currentUsrCnt = (Integer) ZDBPaymentAPI.getExistingUserDBDetails(2, zuid);

		zdbRequest.setAttribute("lic_consumed_cnt", currentUsrCnt);

		int possibleCnt = allowedUsrCnt - currentUsrCnt;

		zdbRequest.setAttribute("lic_unconsumed_cnt", possibleCnt);

		return possibleCnt;
	}

	/**
	 * Admin-only deactivation. It deactivates in the identity service, then in the reports, then
	 * revalidates the licence. Every exception, including the permission denial, is wrapped as
	 * ZROP_USER_DEACTIVATION_FAILED.
	 */
	public JsonObject deActivateUser(ZDBRequest zdbRequest, String[] userEmailIds) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {

			if (!ZDBUtil.isOrgAdminUser()) {
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_PERMISSION_DENIED);
			}

			String[] commaSeparatedEmailIds = userEmailIds;
			final ZDBRequest zreq = zdbRequest;
			List<String> deActivateUserList = zropIamHandler.deActivateUsersInIAM(commaSeparatedEmailIds);

			Object[] callBackData = {null};
			this.deActivateUsersInReports(zreq, commaSeparatedEmailIds, callBackData);

			JsonArray deActicateUserListArray = new Gson().toJsonTree(deActivateUserList).getAsJsonArray();
			jsonResponse.add("deActivateUserList", deActicateUserListArray);

			ZROPLicenseUtil.validateLicense();

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_DEACTIVATION_FAILED, e);
		}

		return jsonResponse;
	}

	/**
	 * Reporting-side deactivation only, for the EMAILIDS parameter values, with no admin check;
	 * the returned JSON object is empty.
	 */
	public JsonObject revokeAccess(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		JsonObject jsonResponse = new JsonObject();
		try {

			final String[] commaseparedEmailIDS = zdbRequest.getParameterValues("EMAILIDS");
			final ZDBRequest zreq = zdbRequest;
			Object[] callBackData = {null};
			this.deActivateUsersInReports(zreq, commaseparedEmailIDS, callBackData);

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_REVOKE_ACCESS_FAILED, e);
		}

		return jsonResponse;
	}

	/**
	 * Runs ZDBManageUsersUtil.deActivateUsers in a new transaction and stores its result in
	 * callBackData[0]; any failure becomes ZROP_USER_DEACTIVATION_FAILED.
	 */
	private void deActivateUsersInReports(
		final ZDBRequest zreq,
		final String[] commaSeparatedEmailIds,
		Object callBackData
		) throws ZROPUserMgmtException {
		try {
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception
				{
					((Object[]) callBackData)[0] = ZDBManageUsersUtil.deActivateUsers(zreq.getZUID(),
							commaSeparatedEmailIds, zreq);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, callBackData);
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_DEACTIVATION_FAILED, e);
		}
	}

	/**
	 * Lists the users of the partner org, sorted by primary email, as maps for the admin view, and
	 * sets NoOfUsers. Any failure becomes ZROP_GET_USERSLIST_FAILED.
	 */
	public List<Map<String, Object>> showUsersListForAdmin(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		long usrCount = 0;
		List<Map<String, Object>> usersList = null;
		try {
			Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(orgId);

			ArrayList<String> userEmails = new ArrayList<String>();
			HashMap<String, User> userEmailVsUserObj = new HashMap<String, User>();

			for (User u : iamUsers) {
				String email = u.getPrimaryEmail();
				// One built-in account, matched by a fixed primary email regardless of case, is
				// left out of the list.
				if (!email.equalsIgnoreCase("hidden+partner+admin@op.com")) {
					userEmails.add(email);
					userEmailVsUserObj.put(email, u);
				}
			}

			// Emails are sorted and then mapped back to their User objects, so the output order
			// follows the primary email.
			Collections.sort(userEmails);
			usersList = new ArrayList<Map<String, Object>>();

			for (String email : userEmails) {
				User u = userEmailVsUserObj.get(email);

				Map<String, Object> map = new HashMap<String, Object>();

				map.put("EMAILID", u.getPrimaryEmail());
				map.put("ORG", u.getZOID());

				String orgName = ZROPUtil.getZROPServiceName(u.getZOID());

				map.put("ORGNAME", orgName);
				map.put("USER_ZUID", u.getZUID());
				// STATUS is true only when the user status equals 1.
				map.put("STATUS", (u.getUserStatus() == 1) ? true : false);
				map.put("ZAID", u.getZaid());
				map.put("DISPLAYNAME", u.getDisplayName());
				List<UserEmail> emails = u.getEmails();
				map.put("FULLNAME", u.getFullName());
				map.put("LOGINNAME", u.getZohoID());
				// Without a login ID, the loop stops at the first email whose status is 5; if none
				// matches, ue ends on the last email. LOGINNAME then falls back to that email
				// address.
				if (u.getZohoID() == null) {
					Iterator i = emails.iterator();
					UserEmail ue = null;
					while (i.hasNext()) {
						ue = (UserEmail) i.next();
						if (ue.getStatus() == 5) {
							break;
						}
					}
					if (map.get("LOGINNAME") == null) {
						map.put("LOGINNAME", ue.getEmailId());
					}

				}
				// DISABLED is true for every user except the one making the request.
				map.put("DISABLED", (u.getZUID() != IAMUtil.getCurrentUser().getZUID()) ? true : false);

				usersList.add(map);
			}

			usrCount = usersList.size();
			zdbRequest.setAttribute("NoOfUsers", usrCount);

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_GET_USERSLIST_FAILED, e);
		}

		return usersList;
	}

	/**
	 * Builds a TreeMap keyed by email, so sorted, holding the current user and every user shared
	 * with them. For each user it lists the databases together with a role, and databases where
	 * the user has no role are left out. It also sets NoOfUsers and USER_EMAILS, and any failure
	 * becomes ZROP_GET_USERSLIST_FAILED.
	 */
	public Map<String, Map<String, Object>> showManageSharingDataByUsers(ZDBRequest zdbRequest) throws ZROPUserMgmtException {

		long usrCount = 0;
		List<String> userEmails = new ArrayList<String>();
		Map<String, Map<String, Object>> userInfoMap = new TreeMap<String, Map<String, Object>>();

		try {
			String currUserEmailId = zdbRequest.getEmailId();
			Long zuid = zdbRequest.getZUID();

			// The current user is added first, so the list always has at least one entry and the
			// per-user block below runs.
			userEmails.add(currUserEmailId);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("EMAILID", currUserEmailId);
			map.put("STATUS", true);
			map.put("ZUID", zuid);
			map.put("ZAID", IAMUtil.getCurrentUser().getZaid());
			map.put("DISABLED", true);

			userInfoMap.put(currUserEmailId, map);

			// Each row is read as email, status, ZUID and ZAID at indexes 0 to 3.
			ArrayList<Object[]> sharedUsrList = ZDBPaymentAPI.getAllSharedUsersStatus(zuid, "", "", zuid);

			for (Object[] userDet : sharedUsrList) {
				String uEmail = (String) userDet[0];
				userEmails.add(uEmail);

				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("EMAILID", uEmail);
				map1.put("STATUS", userDet[1]);
				map1.put("ZUID", userDet[2]);
				map1.put("ZAID", userDet[3]);
				map1.put("DISABLED", false);

				userInfoMap.put(uEmail, map1);
			}

			ArrayList<Object[]> dbIdDetails = ZDBUserDBDetails.getDBDetailsListOfAnUser(zuid, "", "");
			ArrayList<Long> dbIds = new ArrayList<Long>();
			Map<Long, String> dbIdAndNames = new HashMap<Long, String>();

			for (Object[] db : dbIdDetails) {
				Long dbid = (Long) db[0];
				dbIds.add(dbid);
				dbIdAndNames.put(dbid, (String) db[1]);
			}

			usrCount = userEmails.size();

			if (usrCount > 0) {
				HashMap<Long, List<Object>> dbGroupMembersMap = new HashMap<Long, List<Object>>();
				HashMap<Long, ArrayList<String>> dbUsersMap = new HashMap<Long, ArrayList<String>>();

				for (Long dbid : dbIds) {
					dbGroupMembersMap.put(dbid, ZDBSecurityAPI.getGroupMemberEmailIds(dbid, zdbRequest));
					// Two lookups are made per database: its group members and those of the given
					// emails that have direct access to it.
					dbUsersMap.put(dbid, getSharedDBUsersFromGivenEmails(dbid, userEmails, zuid, zdbRequest));
				}

				HashMap<Long, List<Object>> dbOwnersMap = ZDBSecurityAPI.getActiveAndInactiveUsers(dbIds);

				for (Map.Entry<String, Map<String, Object>> userData : userInfoMap.entrySet()) {
					String useremail = userData.getKey();
					Map<String, Object> usermap = userData.getValue();
					Long userzuid = (Long) usermap.get("ZUID");

					// Creation time is taken from the identity service's record for the email and
					// formatted with the pattern dd MMM yyyy.
					long userCreatedOn = zropIamHandler.getUserEmail(useremail).getCreatedTime();

					SimpleDateFormat sdfr = new SimpleDateFormat("dd MMM yyyy");
					usermap.put("CREATED_ON", sdfr.format(userCreatedOn));

					ArrayList<Object[]> dbArr = new ArrayList<Object[]>();
					for (Long dbid : dbIds) {
						Object[] dbObj = new Object[3];
						dbObj[0] = dbid;
						dbObj[1] = dbIdAndNames.get(dbid);

						String role = "-";

						// Roles are tested in order: the current user is DBAdmin on every
						// database; then DBOwner, matched by email or ZUID; then User, matched
						// through a group or direct sharing.
						if (useremail.equals(currUserEmailId)) {
							role = "DBAdmin";
						} else if ((dbOwnersMap.get(dbid) != null) && (dbOwnersMap.get(dbid).contains(useremail) || dbOwnersMap.get(dbid).contains(userzuid))) {
							role = "DBOwner";
						} else if ((dbGroupMembersMap != null) && (dbGroupMembersMap.get(dbid).contains(useremail)) || (dbUsersMap.get(dbid) != null) && dbUsersMap.get(dbid).contains(useremail)) {
							role = "User";
						}

						if (role.equals("-")) {
							continue;
						}

						dbObj[2] = role;
						dbArr.add(dbObj);
					}

					usermap.put("noOfDBs", dbArr.size());
					usermap.put("DBDetails", dbArr);

					// Putting a value back under an existing key is not a structural change, so
					// the iteration over the TreeMap continues safely.
					userInfoMap.put(useremail, usermap);
					// Leaves USER_EMAILS sorted once the loop has run at least once.
					Collections.sort(userEmails);
				}
			}
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_GET_USERSLIST_FAILED, e);
		}

		zdbRequest.setAttribute("NoOfUsers", usrCount);
		zdbRequest.setAttribute("USER_EMAILS", userEmails);

		return userInfoMap;
	}

	/**
	 * Runs ZROPSelectedUsersOfDB with the database's admin emails, the candidate emails, the ZUID
	 * and the database id, and returns the first column. On any failure it prints the error and
	 * returns an empty list.
	 */
	private ArrayList<String> getSharedDBUsersFromGivenEmails(Long dbid, List<String> userEmails, Long zuid, ZDBRequest req) {
		ArrayList<String> userList = new ArrayList<String>();
		try {

			ArrayList adminEmails = ZDBSecurityAPI.getAdminMemberEmailIds(dbid, req);
			// A fixed entry is added whenever the database has no admins, so the ADMINEMAILS
			// parameter is never empty.
			if (adminEmails.isEmpty()) {
				adminEmails.add("dummyadmin@a.com");
			}
			RptSQLAdapter adapter = new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID)
					.dteFlag(true)
					.txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN);

			String dbuserqry = SQLQueryAPI.getSQLString("ZROPSelectedUsersOfDB", new Object[][] { // No I18N
				{"ADMINEMAILS", adminEmails},
				{"SHAREINFO_EMAILS", userEmails},
				{"ZUID", zuid},
				{"DBID", dbid}
			});
			userList = SQLQueryAPI.getAsList(dbuserqry, 1, adapter);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return userList;
	}

	/**
	 * Returns the emails that already exist in the identity service. When ORGID is set, is not
	 * "-1" and differs from the user's org, the user is first moved into that org and is still
	 * listed. Example: with ORGID 42, a user in org 7 is moved to 42 and listed, while a user
	 * already in 42 is listed without a move.
	 */
	public List<String> checkEmailsAlreadyExists(ZDBRequest zdbRequest, ArrayList<String> emailIds)
		throws ZROPUserMgmtException {

		List<String> usersList = new ArrayList<String>();

        String samlOrgId=zdbRequest.getParam("ORGID");

		try {
			for (String email : emailIds) {
				if(Util.USERAPI.isEmailExist(email)) {
					User u= Util.USERAPI.getUser(email);
					if(samlOrgId != null && !samlOrgId.equals("-1") && !samlOrgId.equals(Long.toString(u.getZOID()))) {
						if (!samlOrgId.equals(Long.toString(u.getZOID()))) {
							ZROPUtil.moveUserToOrg(u, u.getZOID(), Long.parseLong(samlOrgId));
							usersList.add(email);
						}
					} else {
						usersList.add(email);
					}	
				}
			}
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_UNKNOWN_ERROR, e);
		}
		return usersList;
	}

	/**
	 * Checks each imported entry, whose value list holds login name at index 0 and display name at
	 * index 1. Failures are recorded as [login name, display name, reason], the layout importUsers
	 * writes to the summary. Existence is tested before validity, so each email gets at most one
	 * reason.
	 */
	public HashMap<String,ArrayList<String>> checkLoginNameExists(ZDBRequest zdbRequest,ImportUsersData importUsersData) throws IAMException {

		HashMap<String, ArrayList<String>> userMap= importUsersData.getAllData();
		HashMap<String, ArrayList<String>> failedMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> arr = new ArrayList<String> (userMap.keySet());
		for(String str: arr){
			String loginName=userMap.get(str).get(0);
			ArrayList<String> reason = new ArrayList<String>();
			if(Util.USERAPI.isUserExist(loginName)) {
				reason.add(loginName);             
				reason.add(userMap.get(str).get(1));
				reason.add("Login Name duplicated.");
				failedMap.put(str,reason);
			}
			else if (!IAMUtil.isValidUserName(loginName)) {
				reason.add(loginName);             
				reason.add(userMap.get(str).get(1));
				reason.add("Invalid Login Name");
				failedMap.put(str,reason);
			}
		}
		return failedMap;
	}

	/**
	 * Builds per-database rows of id, name, formatted date, user count and user rows from
	 * getDBwiseUserRolesList. They are keyed by name in a TreeMap, so they come out sorted and
	 * databases with the same name collapse into one row. The rows are also stored as request
	 * attributes.
	 */
	public Map<String, Object[]> showManageSharingDataByDataBases(ZDBRequest zdbRequest) throws ZROPUserMgmtException {

		Map<String, Object[]> dbData = new TreeMap<String, Object[]>();
		try {
			Long zuid = zdbRequest.getZUID();

			// get db details.
			ArrayList<Object[]> dbDetailsList = ZDBUserDBDetails.getDBDetailsListOfAnUser(zuid, "", "");
			if( dbDetailsList == null || dbDetailsList.isEmpty() ) {
				// With no databases, one row with id -1 and the localized no-databases text is
				// shown instead.
				Object[] dbDetails = {new Long(-1), I18NAPI.g(zdbRequest, "zrpt.pricing.manage_users.no_databases"), "-"};
				dbDetailsList.add(dbDetails);
			}
			// Get the user's db list and the users of each db.
			ArrayList<Long> dbList = ZDBUserDBDetails.getUserDBList(zuid, "", "");
			zdbRequest.setAttribute("NoOfDBs", dbList.size());

			List<String> dbNames = new ArrayList<String>();

			HashMap<String, HashMap<String, Object[]>> dbwiseRolesForSharedUsers = 
					ZDBPricingController.getDBwiseUserRolesList(dbList, zuid, zdbRequest, dbDetailsList);

			// A failure while building the rows is only printed, so whatever was built before it
			// is still stored and returned.
			try {
				if (!dbDetailsList.isEmpty()) {
					for (Object[] dbentry : dbDetailsList) {
						Object[] currDB = new Object[5];
						currDB[0] = dbentry[0];
						currDB[1] = dbentry[1];

						SimpleDateFormat sdfr = new SimpleDateFormat("dd MMM yyyy");
						// Index 2 of a database entry is a millisecond timestamp, formatted as dd
						// MMM yyyy.
						currDB[2] = sdfr.format(((Long) dbentry[2]).longValue());

						String dbName = (String) currDB[1];
						dbNames.add(dbName);

						HashMap<String, Object[]> userInfoMap = dbwiseRolesForSharedUsers.get(dbName);

						int usersCnt = userInfoMap.size();
						ArrayList<Object[]> userInfo = new ArrayList<Object[]>();

						for (String key : userInfoMap.keySet()) {
							userInfo.add(userInfoMap.get(key));
						}

						currDB[3] = usersCnt;
						currDB[4] = userInfo;

						dbData.put(dbName, currDB);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			zdbRequest.setAttribute("dbNames", dbNames);
			zdbRequest.setAttribute("dbData", dbData);

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_GET_DBWISE_USERSLIST_FAILED, e);
		}

		return dbData;
	}

	public boolean isEmailExist(String emailId) throws ZROPUserMgmtException {
		boolean result = false;
		try {
			// Exceptions from the identity check are wrapped as ZROP_ERROR.
			zropIamHandler.isEmailExistsAlready(new String[]{emailId});
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_ERROR, e);
		}
		return result;
	}

	/**
	 * Delegates the password reset to the identity-service handler.
	 */
	public boolean resetPassword(String emailId, ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		return zropIamHandler.resetUserPasswordInIAM(emailId, zdbRequest);
	}

	/**
	 * Removes one user from one database, with the path chosen by how the user has access: admins
	 * are removed from the owners with ZROPDelAdminUsers and sent a mail, group members are
	 * removed with ZROPDelGroupUsers, and anyone else loses direct permissions while the database
	 * config is marked modified. Each path runs in a new transaction, and DBID defaults to -1 when
	 * absent.
	 */
	public void removeUserFromDB(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		
		Long dbId = zdbRequest.getLongParam("DBID", -1L);
		String emailId = zdbRequest.getParam("USEREMAILID");

		try{

			Object[] dbDetails = ZDBMetaDataAPI.getDBDetails(dbId, zdbRequest);
			String dbName = (String) dbDetails[1];

			ZDBDomainMap dm = zdbRequest.getDomainMap();

			ArrayList dbAdmins = ZDBSecurityAPI.getAdminMemberEmailIds(dbId, zdbRequest);

			ArrayList <ZDBGroup> zdbGroups = ZDBGroupAPI.getGroupsDetailFromDB(dbId, zdbRequest.getZUID());
					
			List<Object> gpMembers = new ArrayList<Object>();
			for (ZDBGroup dbgroup : zdbGroups) {
				// Members of every group on the database are gathered into one list for the
				// membership test below.
				gpMembers.addAll(dbgroup.getMembersEmail());
			}

			if (dbAdmins.contains(emailId)) {
				final ArrayList<String> toRemove = new ArrayList<String> ();
				toRemove.add(emailId);

				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBSecurityUtil.removeUsersInGroupOrDBOwners(zdbRequest, dbId, "ZROPDelAdminUsers", true, toRemove);
						ZDBSecurityUtil.setConfigsForShare(zdbRequest, dbId);
						return true;
					}
				};
				// Null callback data is passed because the callback returns nothing.
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);

				String subject = null;
				String message = null;
				subject = I18NAPI.get(zdbRequest).f("zrpt.mailnotsend.add_admin_user_subject", dbName, dm.getProductName(zdbRequest)); //No I18N
				message = I18NAPI.get(zdbRequest).f("zrpt.mailnotsend.addadminiusr.msg", dbName, ZDBSecurityAPI.getEmailId(), dm.getProductName(zdbRequest), dm.getProductName(zdbRequest), ZDBSecurityAPI.getUserDisplayName()); //No I18N
				// A failed mail is only noted in the request log, and the removal stays committed.
				try {
					ZDBSecurityUtil.sendShareMail(zdbRequest, toRemove.toArray(new String[toRemove.size()]), subject, message);
				} catch (Exception e) {
					RequestLogUtil.addToAddtnlLogParams(zdbRequest, "-- Error: Mail not sent in AddDBOwners API --"); //No I18N
				}

			} else if (gpMembers.contains(emailId)) {
				final ArrayList<String> toRemove = new ArrayList<String> ();
				toRemove.add(emailId);

				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBSecurityUtil.removeUsersInGroupOrDBOwners(zdbRequest, dbId, "ZROPDelGroupUsers", false, toRemove);
						ZDBSecurityUtil.setConfigsForShare(zdbRequest, dbId);
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);

			} else {
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					public boolean executeCode(Object callBackData) throws Exception {
						ZDBSecurityUtil.removeUserPermissions(zdbRequest, emailId, dbId);
						ZDBCacheAPI.setDBConfigModified(dbId);
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
			}

		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_REMOVAL_FROM_DB_FAILED, e);
		}
	}

	/**
	 * Saves full name, country, timezone and language for the current user; the full name falls
	 * back to the current one when the parameter is absent. Any failure is logged and wrapped as
	 * ZROP_USER_PROFILE_SAVE_FAILED.
	 */
	public void saveUserProfile(ZDBRequest zdbRequest) throws ZROPUserMgmtException {

		try {

			Long zuid = zdbRequest.getZUID();
			String fullName = zdbRequest.getParam("fullname", zdbRequest.getFullName());
			String country = zdbRequest.getParam("country"); //No I18N
			String timezone = zdbRequest.getParam("timezone"); //No I18N
			String lang = zdbRequest.getParam("lang"); //No I18N
			
			zropIamHandler.saveUserProfile(zuid, fullName, 2, timezone, country, lang);

			//Set the admin email id in the IAM config if mails are not sent from common and the current user is an admin user.
			if (!APIFactoryProvider.getZRGeneralUtil().sendMailFromCommon()) {
				if (ZROPConstants.ADMINUSERS.contains(IAMUtil.getCurrentUser().getLoginName())) {
					ZDBFileUtil.setSysConfInIAMYml("admin.emailid", ZROPUtil.getAdminUserEmail());
				}
            }

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in saving user profile details", e); //No I18N
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_PROFILE_SAVE_FAILED, e);
		}
	}

	/**
	 * Requires all three password fields to be non-blank and the two new entries to match before
	 * the change is passed to the identity service. IAMException and ZROPUserMgmtException,
	 * including the two validation errors, are rethrown unchanged; anything else becomes
	 * ZROP_USER_PASSWORD_CHANGE_FAILED.
	 */
	public void changePassword(ZDBRequest zdbRequest) throws ZROPUserMgmtException, IAMException {

		try {
			String oldPassword = zdbRequest.getParam("oldP");
			String newPassword = zdbRequest.getParam("newP");
			String newPasswordConfirm = zdbRequest.getParam("newP1");

			if (oldPassword.trim().isEmpty() || newPassword.trim().isEmpty() || newPasswordConfirm.trim().isEmpty()){
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED);
			}

			if (!newPassword.equals(newPasswordConfirm)){
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_PASSWORD_CONFIRM_FAILED);
			}

			long zuid = zdbRequest.getZUID();

			zropIamHandler.changePassword(zuid, oldPassword, newPassword);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while changing password", e); //No I18N
			if (e instanceof IAMException) {
				throw (IAMException) e;
			}
			else if (e instanceof ZROPUserMgmtException) {
				throw (ZROPUserMgmtException) e;
			}
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_PASSWORD_CHANGE_FAILED, e);
		}
	}

	/**
	 * Sets the password-changed system property, clears the IAM.OR key in the MessageResources_
	 * files under server.home/lib/iam/resources, combines the login stylesheets with
	 * ZDBFileUtil.mergeFiles and sets the style-appended flag. The password flag is written first,
	 * so it stays true even if a later step fails. Any failure is logged at WARNING.
	 */
	public static void handleDefPasswordInLoginPage(){
		String home = System.getProperty("server.home");
		String langDir = home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";
		try {
			ZDBUtil.updateOrInsertSysPropValue("zrop.administrator.password.changed", "true");
			ZDBFileUtil.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", "");
			
			final String ZROP_LOGIN1_CSS = System.getProperty("server.home") + File.separator + "op_files" + File.separator + "reportsop-login1.css"; //No I18N
			final String IAM_LOGIN_CSS = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"iam3login.css"; //No I18N
			ZDBFileUtil.mergeFiles(IAM_LOGIN_CSS, ZROP_LOGIN1_CSS);
			ZDBUtil.updateOrInsertSysPropValue("zrop.login.style.appended", "true");

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in updating ZDBSysProp for key : zrop.administrator.password.changed with value : true", e.getMessage());
		}
	}

	/**
	 * Streams a stored import summary back as importSummary.csv, whatever its stored name. The
	 * directory is chosen by a marker in the name; any failure becomes
	 * ZROP_USER_MGMT_EXPORT_USERS_FAILED.
	 */
	public void downloadSummaryFile(HttpServletRequest req, HttpServletResponse resp) throws ZROPUserMgmtException {
		
		try {

			ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
			// Keep only the file name so the path stays inside the response directory
			String file = new File(zdbRequest.getParam("fileName")).getName(); //No I18N
			String fileName = "importSummary.csv"; //No I18N

			resp.reset();
			resp.setHeader("Content-Type", "text/csv;charset=UTF-8");
			ZDBExportServlet.fix_IE_ExportIssue(resp, req);
			ZDBExportServlet.setContentDisposition(req, resp, fileName);

			Writer out = resp.getWriter();

			String dir = null;
			// Names containing _CSV_ are read from CSV_RESPONSE_DIR and names containing _AD_ from
			// AD_RESPONSE_DIR.
			if(file.contains("_CSV_")) {
				dir = ZROPUtil.CSV_RESPONSE_DIR; //No I18N
			}
			else if(file.contains("_AD_")) {
				dir = ZROPUtil.AD_RESPONSE_DIR; //No I18N
			}
			InputStream fis = new FileInputStream(dir+File.separator+file);
			int read = 0;
			while ((read = fis.read()) != -1) {
				out.write(read);
			}
			
		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_MGMT_EXPORT_USERS_FAILED, e);
		}
	}
	/**
	 * Writes a line showing the admin username and the given password into the IAM.OR key of the
	 * MessageResources_ language files, where the login page text is read from. Failures are
	 * logged at WARNING.
	 */
	public static void handleDefPasswordInLoginPageForAWS(String password){
		String home = System.getProperty("server.home");
		String langDir = home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";
		try {
			ZDBFileUtil.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", "Username: admin<span style=\"padding: 0px 5px; opacity: 0.7; display:inline-block;\">|</span>Password: "+password);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in updating MessageResources file with the new password (instanceId)", e.getMessage());
		}
	}

	/**
	 * Exports every org user, with no exclusion unlike the admin list, sorted by primary email, as
	 * CSV with login name, display name, email, status, role and creation time. The download is
	 * named from the requester's email and the current time.
	 */
	public void exportUsersByAdmin(HttpServletRequest req, HttpServletResponse resp) throws ZROPUserMgmtException {

		try {
			ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
			String fileName = zdbRequest.getEmailId()+ "_" + System.currentTimeMillis() + "_Users.csv"; //No I18N

			resp.reset();
			resp.setHeader("Content-Type", "text/csv;charset=UTF-8"); //No I18N
			ZDBExportServlet.fix_IE_ExportIssue(resp, req);

			Collection<User> iamUsers = zropIamHandler.getAllOrgUsers(orgId);

			ArrayList<String> userEmails = new ArrayList<String>();
			HashMap<String, User> userEmailVsUserObj = new HashMap<String, User>();

			for (User u : iamUsers) {
				String email = u.getPrimaryEmail();
				userEmails.add(email);
				userEmailVsUserObj.put(email, u);
			}

			Collections.sort(userEmails);

			Writer out = null;
			ZDBExportServlet.setContentDisposition(req, resp, fileName);
			out = resp.getWriter();

			CSVPrinter export =  ZDBPricingController.getCSVFileWriter(out);
			String[] header = new String[] {
				I18NAPI.g(zdbRequest, "zrop.login.user"),
				I18NAPI.g(zdbRequest, "zrop.user.mgmt.export.heading.displayname"),
				I18NAPI.g(zdbRequest, "zrpt.dashboard.insertlink.email"),
				I18NAPI.g(zdbRequest, "zrpt.pricing.backup.status"),
				I18NAPI.g(zdbRequest, "zrop.user.mgmt.export.heading.role"),
				I18NAPI.g(zdbRequest, "zrop.user.mgmt.export.heading.createdAt")
			};
			for (String cName : header) {
				export.print(cName);
			}

			for (String email : userEmails) {
				User u = userEmailVsUserObj.get(email);
				if (u != null) {
					String username = (u.getZohoID() != null) ? u.getZohoID() : ""; // No I18N
					String displayname = (u.getDisplayName() != null) ? u.getDisplayName() : ""; // No I18N
					String role = I18NAPI.g(zdbRequest, "zrop.user.mgmt.export.value.user");
					int userRoleIntVal = u.getUserRole();
					if (userRoleIntVal != -1) {
						// Role values 1 and 2 are exported as admin, and any other value,
						// including -1, as user.
						if ((userRoleIntVal == 1) || (userRoleIntVal == 2)) {
							role = I18NAPI.g(zdbRequest, "zrop.user.mgmt.export.value.admin");
						}
					}
					// A registered time of -1 is exported as an empty string; other values use
					// Date.toString.
					String createdAt = (u.getRegisteredTime() != -1) ? new Date(u.getRegisteredTime()).toString() : ""; // No I18N

					String userStatus = (u.getUserStatus() == 1) ? I18NAPI.g(zdbRequest, "zrpt.pricing.manage_qry.active") : I18NAPI.g(zdbRequest, "zrpt.pricing.manage_qry.in_active");
			
					// Each row starts with println, which ends the previous record; the header
					// goes first and the file has no trailing blank line.
					export.println();		
					export.print(username);
					export.print(displayname);
					export.print(email);
					export.print(userStatus);
					export.print(role);
					export.print(createdAt);
				}
			}


		} catch (Exception e) {
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_MGMT_EXPORT_USERS_FAILED, e);
		}
	}

	/**
	 * Delegates the first-row preview of the uploaded CSV to ImportUsersUtil.
	 */
	public void getFirstRowOfCSV( HttpServletRequest request, JsonObject resultJson ) throws Exception {
		ImportUsersUtil.getFirstRowOfCSV(request, resultJson);
	}

	/**
	 * Parses the uploaded CSV through ImportUsersUtil and removes already-existing and
	 * login-name-failed emails from emailIdsVsLoginName. The data is stored in the session for
	 * importUsers and the counts and lists are written to resultJson. It throws
	 * ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD when the CSV has no unique emails or none remain.
	 */
	public void retrieveEmailIdsFromCSV(HttpServletRequest request, JsonObject resultJson) throws Exception {
		ImportUsersData importUsersData = null;
		HashMap<String, ArrayList<String>> emails = new HashMap<String, ArrayList<String>>();
		ArrayList<String> alreadyExistingUsers=new ArrayList<String>();
		ArrayList<String> loginExistEmails=new ArrayList<String>();
		int newEmailsCount = 0;
		int alreadyExistCount = 0;
		HashMap<String, ArrayList<String>> alreadyExistingUsersMap=new HashMap<String, ArrayList<String>>();
		try {
			importUsersData = ImportUsersUtil.retrieveEmailIdsFromCSV(request, resultJson );
			if(importUsersData.getNumberOfUniqueEmailIds()<=0)
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD);
			int uniqueEmailsCount = importUsersData.getNumberOfUniqueEmailIds();
			newEmailsCount = uniqueEmailsCount;
			emails = importUsersData.getEmailIdsVsLoginName();
			alreadyExistingUsers.addAll(importUsersData.getAlreadyExistEmails().keySet());
			loginExistEmails= new ArrayList<String>(importUsersData.getLoginExistNameMap().keySet());
			HashMap<String, ArrayList<String>> loginExistNameMap=importUsersData.getLoginExistNameMap();
			alreadyExistCount = alreadyExistingUsers.size();
			long alreadyLoginCount = loginExistEmails.size();
			if(alreadyExistCount>0||alreadyLoginCount>0) {
				for (String email : alreadyExistingUsers) {
					// An existing email moves from emails into alreadyExistingUsersMap with its
					// values, and is dropped from the login failures so it is reported only once.
					alreadyExistingUsersMap.put(email, emails.remove(email));
					loginExistNameMap.remove(email);
				}
				importUsersData.setLoginAlreadyExistMap(loginExistNameMap);
				loginExistEmails= new ArrayList<String>(importUsersData.getLoginExistNameMap().keySet());
				for (String email : loginExistEmails) {
					emails.remove(email);
				}
				importUsersData.setEmailIdsVsLoginName(emails);
				// Example: 10 unique emails with 3 existing gives 7 new; login-name failures are
				// not subtracted from this count.
				newEmailsCount = uniqueEmailsCount - alreadyExistCount;
			}
			if(emails.size() == 0)
				throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_IMPORT_FAILED_NO_EMAIL_FIELD);
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			request.getSession().setAttribute("importUsersDataObj", importUsersData);
			resultJson.addProperty("new_emails_count", newEmailsCount);
			resultJson.addProperty("csvEmailsList", new Gson().toJson( importUsersData.getEmailIds() ));
			resultJson.addProperty("allData", new Gson().toJson( importUsersData.getAllData() ));
			resultJson.addProperty("alreadyExistEmails", new Gson().toJson(alreadyExistingUsersMap));
			resultJson.addProperty("alreadyExistCnt", alreadyExistCount);
			if(importUsersData != null) {
				ArrayList<String> failedEntries = importUsersData.getFailedData();
				resultJson.addProperty("invalidEntriesCount", failedEntries.size());
				resultJson.addProperty("failedCsvEntries", new Gson().toJson(failedEntries));
				// The showFailedEntries flag is set only when there are 2 or more failed entries.
				if(failedEntries.size() >= 2)  {
					resultJson.addProperty("showFailedEntries", 1);
				}
			}
		}
	}

	/**
	 * Reads the three seat figures back from the servlet request, which relies on
	 * ZDBRequestHttpImpl storing its attributes there.
	 */
	public void getLicenseDetails( HttpServletRequest request, JsonObject resultJson ) throws Exception {
		this.getPossibleActiveUsersCount(new ZDBRequestHttpImpl(request));
		resultJson.addProperty("lic_total_cnt", ((Integer)request.getAttribute("lic_total_cnt")).intValue());
		resultJson.addProperty("lic_consumed_cnt", ((Integer)request.getAttribute("lic_consumed_cnt")).intValue());
		resultJson.addProperty("lic_unconsumed_cnt", ((Integer)request.getAttribute("lic_unconsumed_cnt")).intValue());
	}

	/**
	 * Writes each failed CSV entry on its own line from the session's import data; the download
	 * header is set before the null check.
	 */
	public void printCsvFailedEntries ( HttpServletRequest req, HttpServletResponse resp ) throws Exception {
		Writer out = resp.getWriter();
		ZDBExportServlet.setContentDisposition(req, resp, "failedCsvEntries_" + System.currentTimeMillis() + ".txt");
		ImportUsersData importUsersData = (ImportUsersData)(req.getSession().getAttribute("importUsersDataObj"));
		if(importUsersData==null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> failedData = importUsersData.getFailedData();
		for(String failedEntry : failedData) {
			out.write(failedEntry);
			out.write("\n");
		}
	}

	/**
	 * Lists, one per line, the emails that importUsers could not find in the identity service
	 * after the addition.
	 */
	public void printNotImportedCsvUsers ( HttpServletRequest req, HttpServletResponse resp ) throws Exception {
		Writer out = resp.getWriter();
		ZDBExportServlet.setContentDisposition(req, resp, "Not_Imported_EmailsList_" + System.currentTimeMillis() + ".txt");
		ImportUsersData importUsersData = (ImportUsersData)(req.getSession().getAttribute("importUsersDataObj"));
		if(importUsersData==null) {
			throw new Exception("importUserData is null");
		}
		ArrayList<String> notImportedEmails = importUsersData.getNotImportedEmails();
		for(String email : notImportedEmails) {
			out.write(email);
			out.write("\n");
		}
	}
	
	/**
	 * Goes through getInstance rather than this; any failure is logged and wrapped as
	 * ZROP_USER_ADDITION_FAILED, the code addUsers reports.
	 */
	public int getCountOfUsersCouldBeActivated(ZDBRequest zdbRequest) throws ZROPUserMgmtException {
		int  countOfUsersCouldBeActivated = 0;
		try {
			countOfUsersCouldBeActivated = ZROPUserMgmtHandler.getInstance().getPossibleActiveUsersCount(zdbRequest);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					new StringBuilder("Problem in getting current allowed count of active users :::")
							.append(e.toString()).toString());
			throw new ZROPUserMgmtException(ZropCodeMessage.ZROP_USER_ADDITION_FAILED, e);
		}
		return countOfUsersCouldBeActivated;	
	}	
}
