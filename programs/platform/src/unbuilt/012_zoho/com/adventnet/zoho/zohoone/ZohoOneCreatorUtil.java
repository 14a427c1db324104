/*
 * Connects Creator workspaces and their applications with the Zoho One and Zoho Directory bundle
 * services. It asks the bundle whether a user may create accounts or apps, grants the "Developer"
 * profile on an application, reports an application's members as JSON, pushes invited users into
 * the bundle, and decides unified-UI redirects, user-disable rights and setup access. Every method
 * is static; the only shared state is the logger, and per-workspace data comes from the
 * "ZohoCreatorBeanST" bean and the persistence looked up with the workspace id as a string.
 * Developer grants take one of two paths: permission-model apps go through AppUserProcessor, while
 * other apps write Profiles and MyAppUsers rows directly and create the app's TYPE 3 "Developer"
 * profile when none exists. Several checks catch and log every exception and return a default,
 * while the developer-grant methods throw ZohoOneException when the input is rejected.
 */
package com.adventnet.zoho.zohoone;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.creator.ServiceConfigSupplier;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.cda.CreatorDataAccess;
import com.zoho.creator.chain.context.BaseContext;
import com.zoho.creator.chain.edit.context.UsersUpdateContext;
import com.zoho.creator.chain.edit.processor.UsersProcessor;
import com.zoho.creator.chain.liveupdate.util.CommonUtil;
import com.zoho.creator.edit.userpermission.AppUserContext;
import com.zoho.creator.edit.userpermission.AppUserProcessor;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.MyAppUsers;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.metaobject.ZCAccount;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.zohoone.ZohoDirectoryUtil;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoOneCreatorUtil {
	private static Logger logger = Logger.getLogger(ZohoOneCreatorUtil.class.getName());
	/**
	 * Service name passed to the bundle permission checks, the directory notification and the
	 * unified-UI URL builders.
	 */
	private static final String CREATOR = "creator";
	
	/**
	 * Returns what ZohoOneAPIUtil.isAllowedToCreate reports for this user and the "creator"
	 * service, kept as an error redirect URL. Any exception is only logged, so a null result can
	 * come either from the API or from a failed call.
	 */
	public static String canCreateCreatorAccount(Long zuid) {
		logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: IS_CREATE_ACCOUNT_VALIDATION_NEEDED :: {0}", DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED);
		String errorRedirectURL = null;
		try {
			errorRedirectURL = ZohoOneAPIUtil.isAllowedToCreate(zuid, CREATOR);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorAccount Exception - ", ex);
		}
		// Logged at SEVERE on every call, whatever the outcome.
		logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorAccount - Zuid {0}, errorRedirectURL - {1}", new Object[]{zuid, errorRedirectURL});
		
		return errorRedirectURL;
	}

	/**
	 * Starts from true and only an explicit "is_allowed" value from the bundle API can turn it
	 * false. True is also returned when the validation flag is off, the zuid is null, the space id
	 * is not positive, the login user's org differs from ZOHOCORP_ZOID, the response lacks
	 * "is_allowed", or any exception is thrown.
	 */
	public static boolean canCreateCreatorApplication(Long zuid, Long spaceId) {
		boolean isAllowedToCreateApp = true;
		try {
			logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: IS_CREATE_ACCOUNT_VALIDATION_NEEDED :: {0}", DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED);
			if (!DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED) {
				return true;
			}
			if (zuid != null) {
				// A null spaceId falls back to the current space from
				// AppCreatorUtil.getZohoSpaceId, and that value is what the filter below sends.
				spaceId = spaceId != null ? spaceId : AppCreatorUtil.getZohoSpaceId();
				if (spaceId > 0) {
					CreatorUser creatorUser = CreatorIAMUtil.getIAMUserObject(zuid);
					Long zoid = creatorUser != null ? creatorUser.getZoid() : null;
					logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: LoginUserZOID {0} ::  IS_Zoho_Corp_Domain {1}", new Object[]{zoid, zoid.equals(DataModelConstants.ZOHOCORP_ZOID)});
					if (zoid.equals(DataModelConstants.ZOHOCORP_ZOID)) {
						// Narrows the bundle check to custom-app creation in this workspace; for
						// example, spaceId 42 sends
						// "filter_custom_app_create=true&filter_zaaid=42".
						JSONObject canCreateAppResponse = ZohoOneAPIUtil.isAllowedToCreate(zuid, CREATOR, "filter_custom_app_create=true&filter_zaaid=" + spaceId);
						// A null response, or one with no "is_allowed" key, keeps creation
						// allowed; otherwise the response's boolean decides.
						isAllowedToCreateApp = canCreateAppResponse != null && canCreateAppResponse.has("is_allowed") ? canCreateAppResponse.optBoolean("is_allowed") : true;
					}
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorApplication Exception - ", ex);
		}
		logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorApplication - Zuid {0}, isAllowedToCreateApp - {1}", new Object[]{zuid, isAllowedToCreateApp});
		
		return isAllowedToCreateApp;
	}

	/**
	 * Makes the user with this zuid a Developer of the application in workspace zid, returning
	 * true or throwing. Permission-model apps hand the work to AppUserProcessor with a "Developer"
	 * permission set at the root role. Other apps find or create the TYPE 3 Developer profile,
	 * refuse the application owner, and then either add a new user through UsersProcessor or point
	 * the existing user's MyAppUsers row at the profile. The CreatorUser argument is read only for
	 * its primary email, and only on the permission-model path.
	 */
	public static boolean addZohoDeveloper(Long zid, Long applicationId, CreatorUser user, Long zuid, String status) throws Exception, ZohoOneException {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
		Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
		// Null when this zuid has no Creator user in the workspace yet; the classic path uses that
		// null to pick the UsersProcessor add branch.
		Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: User Status  {0}", status);
		ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);
		if(app.isPermissionModelApp())
		{
			logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: Permission Model Application");
			String permissionSetName="Developer";
			ZCAccount account = zohoCreatorBean.getAccount();
			Long appId = app.getApplicationId();
			AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
			AppUserContext context = new AppUserContext(actionStatus);
			AppUserProcessor processor = new AppUserProcessor(context);
			context.setAppId(appId);
			// The primary email is split on commas, so a value holding several addresses is
			// checked address by address for secondary emails.
			String emailIds = user.getPrimaryEmail();
			HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
			Locale locale = AppCreatorUtil.getLocale(request);
			if(emailIds != null && !emailIds.trim().equals("")){
				String[] emailArray = emailIds.split(",");
				// Any secondary address aborts the grant before the context is filled. A lone
				// address gets the two-line message; with several addresses, the third message and
				// the secondary addresses are appended.
				List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);
				if(!secEmails.isEmpty()){
					if (emailArray.length <= 1) {
						logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1}", new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")});
					    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
					} else if (secEmails.size() >= 1) {
						// For example, secondary addresses a and b become "a<br>b", appended after
						// the three localized messages.
						String secEmailString = StringUtils.join(secEmails, "<br>");
						 logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1} <br> {2} <br> {3,e}", new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain"), secEmailString});
						 throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain") + "<br>" + secEmailString);
					}
				}
				
				context.setEmailIds(emailArray);
			}
			context.setProfileName(permissionSetName);
			context.setProfileDescription("Developer");
			// Developers are always placed in the application's root role.
			context.setRoleId(zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId());
			context.setApplication(app);
			context.setUserStatus(status);
			context.setAccount(account);
			context.setIsZohoOne(true);
			context.setDeveloper(true);
			context.setNotificationEnabled(false);
			// The processor gets a single-element user list whose entry is null when the zuid has
			// no Creator user yet; notifications are switched off for this grant.
			ArrayList<Long> userList = new ArrayList<Long>();
			userList.add(currentUserId);
			context.setUserId(userList);
			context.setUserType(3);
			processor.process();
		}
		else
		{
			
		// Profile rows created here are attributed to the workspace super admin's user id, not to
		// the user being granted.
		Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());
		// A TYPE of 3 together with this application id is how the Developer profile is found; the
		// same pair is written when the profile is created below.
		Criteria devCriteria = new Criteria(new Column("Profiles", "TYPE"), 3, 0);
		devCriteria = devCriteria.and(new Criteria(new Column("Profiles", "APPLICATION_ID"), app.getApplicationId(), 0));
		DataObject dob = pers.get("Profiles", devCriteria);
		Long devProfileId = null;
		Long oldDeveloperUserId = null;
		Criteria oldDevelopersCriteria = null;
		// No Developer profile yet: one is inserted, and its PROFILE_ID is read back from the same
		// row after pers.add. A new profile has no earlier holders, so nothing is queued for
		// deletion.
		if (dob.isEmpty()) {
			// Holds System.currentTimeMillis(), so both datetime columns get epoch milliseconds.
			Long currentTimeSec = System.currentTimeMillis();
			Row profileRow = new Row("Profiles");
			profileRow.set("NAME", "Developer");
			profileRow.set("APPLICATION_ID", app.getApplicationId());
			profileRow.set("DESCRIPTION", "Developer");
			profileRow.set("CREATED_BY", loginUserId);
			profileRow.set("MODIFIED_BY", loginUserId);
			profileRow.set("TYPE", 3);
			profileRow.set("CREATED_DATETIME", currentTimeSec);
			profileRow.set("MODIFIED_DATETIME", currentTimeSec);
			dob.addRow(profileRow);
			pers.add(dob);
			devProfileId = (Long)profileRow.get("PROFILE_ID");
		} else {
			// Existing profile: every MyAppUsers row holding it is collected so those earlier
			// developers can be removed once the owner check has passed.
			devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");
			Criteria devCriteria2 = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
			DataObject dob2 = pers.get("MyAppUsers", devCriteria2);
			if (!dob2.isEmpty()) {
				Row row = dob2.getRow("MyAppUsers");
				oldDeveloperUserId = (Long)row.get("USER_ID");
			}

			List<Long> oldDeveloperUserIds = new ArrayList<Long>();
			Iterator<?> oldDeveloperRows = dob2.getRows("MyAppUsers");
			while (oldDeveloperRows.hasNext()) {
				oldDeveloperUserIds.add((Long)((Row)oldDeveloperRows.next()).get("USER_ID"));
			}
			if (!oldDeveloperUserIds.isEmpty()) {
				// Matches only the rows that held the profile before this call, so a row added for
				// a newly created user afterwards falls outside it.
				oldDevelopersCriteria = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0).and(new Criteria(new Column("MyAppUsers", "USER_ID"), oldDeveloperUserIds.toArray(new Long[0]), 8));
			}
			// Only when the profile already existed is the member's service-org entry updated here
			// with value 4. The existing-user branch below later sets 101.
			SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, null);
		}


			//Create user
			String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
			// This owner check runs after the Developer profile has been created or found. Its
			// earlier developers are removed only after this check and, for a new user, after the
			// add succeeds.
			if (currentUserId == zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId()) {
				logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: You cannot add application owner as developer");
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
			}
			else {
				// Both branches below use the root role's id, matching the permission-model path.
				Roles role = zohoCreatorBean.getRootRoleEntity(app.getApplicationId());
				Long rootRoleId = role.getRoleId();
				// No Creator user for this zuid: UsersProcessor adds one by email with the
				// Developer profile and root role, using the base context of the current request.
				// The first reported error is rethrown as ZohoOneException.
				if (currentUserId == null) {
					UsersUpdateContext mainContext = new UsersUpdateContext(UsersUpdateContext.UserAction.ADD);
					mainContext.setEmailIds(emailId);
					mainContext.setAppId(app.getApplicationId());
					mainContext.setProfileName("Developer");
					mainContext.setProfileId(devProfileId);
					mainContext.setRoleId(rootRoleId);
					mainContext.setInvokedFromApp(true);
					mainContext.setIsZohoOne(true);
					mainContext.setAccount(zohoCreatorBean.getAccount());
					mainContext.setRequest(CreatorIAMUtil.getCurrentRequest());		
					BaseContext baseContext = CommonUtil.getBaseContextFromRequest(CreatorIAMUtil.getCurrentRequest());
					mainContext.setBaseContext(baseContext);
					UsersProcessor processor = new UsersProcessor(mainContext);
					mainContext.setZCApplication(app);
					processor.processAddContext();
					processor.process();
					if (!mainContext.getErrors().isEmpty()) {
						logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0}", mainContext.getErrors().get(0));
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage((String)mainContext.getErrors().get(0));
					}
					// Earlier developers are dropped only after the add reported no errors, so a
					// failed add leaves them in place.
					if (oldDevelopersCriteria != null) {
						pers.delete(oldDevelopersCriteria);
					}
				} else {
					// Existing user: earlier developers are deleted first, which also removes this
					// user's own row if it held the profile. The user's row for this application
					// is then re-read and either inserted or updated.
					if (oldDevelopersCriteria != null) {
						pers.delete(oldDevelopersCriteria);
					}
					SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
					query.addSelectColumn(new Column((String)null, "*"));
					Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
					criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
					query.setCriteria(criteria);
					DataObject dobj = pers.get(query);
					Row appUserRow = dobj.getRow("MyAppUsers");
					if (appUserRow == null) {
						appUserRow = new Row("MyAppUsers");
						appUserRow.set("USER_ID", currentUserId);
						appUserRow.set("APPLICATION_ID", app.getApplicationId());
						appUserRow.set("PROFILE_ID", devProfileId);
						appUserRow.set("ROLE_ID", rootRoleId);
						appUserRow.set("STATUS", status);
						dobj.addRow(appUserRow);
					} else {
						appUserRow.set("PROFILE_ID", devProfileId);
						appUserRow.set("ROLE_ID", rootRoleId);
						appUserRow.set("STATUS", status);
						dobj.updateRow(appUserRow);
					}

					pers.update(dobj);
					// Runs only for an existing user; the newly added user in the branch above
					// gets no service-org update here.
					SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, null);
				}
			}
		}

		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. developerStatus - TRUE");
		return true;
	}
	
	/**
	 * Same grant as addZohoDeveloper, but keyed by email instead of zuid. On the classic path,
	 * every current holder of the Developer profile is deleted as soon as the profile is found,
	 * before the owner check. No service-org membership is touched on either path.
	 */
	public static boolean addPendingDeveloper(Long zid, Long applicationId, String emailId, String status) throws Exception, ZohoOneException {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
		Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
		ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);
		// Null when no Creator user has this email; the classic path then adds the user through
		// UsersProcessor, and the permission-model path passes the null on in the user list.
		Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
		// The root role is resolved once up front and shared by both paths.
		Long roleId = zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId();
		if(app.isPermissionModelApp())
		{
			
			String permissionSetName="Developer";
			ZCAccount account = zohoCreatorBean.getAccount();
			Long appId = app.getApplicationId();
			AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
			AppUserContext context = new AppUserContext(actionStatus);
			AppUserProcessor processor = new AppUserProcessor(context);
			context.setAppId(appId);
			String emailIds = emailId;
			HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
			Locale locale = AppCreatorUtil.getLocale(request);
			// emailId may carry several comma-separated addresses; any secondary address among
			// them aborts the grant, with the same messages as addZohoDeveloper.
			if(emailIds != null && !emailIds.trim().equals("")){
				String[] emailArray = emailIds.split(",");
				List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);
				if(!secEmails.isEmpty()){
					if (emailArray.length <= 1) {
						logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1}", new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")});
					    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
					} else if (secEmails.size() >= 1) {
						String secEmailString = StringUtils.join(secEmails, "<br>");
						 logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1} <br> {2} <br> {3,e}", new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"), AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain"), secEmailString});
						 throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg") + "<br>" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain") + "<br>" + secEmailString);
					}
				}
				
				context.setEmailIds(emailArray);
			}
			context.setProfileName(permissionSetName);
			context.setRoleId(roleId);
			context.setProfileDescription("Developer");
			context.setUserStatus(status);
			context.setAccount(account);
			context.setIsZohoOne(true);
			context.setApplication(app);
			context.setDeveloper(true);
			context.setNotificationEnabled(false);
			ArrayList<Long> userList = new ArrayList<Long>();
			userList.add(userIdForEmail);
			context.setUserId(userList);
			context.setUserType(3);
			processor.process();
		}
		else
		{
			
		Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());
		Criteria devCriteria = new Criteria(new Column("Profiles", "TYPE"), 3, 0);
		devCriteria = devCriteria.and(new Criteria(new Column("Profiles", "APPLICATION_ID"), app.getApplicationId(), 0));
		DataObject dob = pers.get("Profiles", devCriteria);
		Long devProfileId = null;
		Long oldDeveloperUserId = null;
		if (dob.isEmpty()) {
			Long currentTimeSec = System.currentTimeMillis();
			Row profileRow = new Row("Profiles");
			profileRow.set("NAME", "Developer");
			profileRow.set("APPLICATION_ID", app.getApplicationId());
			profileRow.set("DESCRIPTION", "Developer");
			profileRow.set("CREATED_BY", loginUserId);
			profileRow.set("MODIFIED_BY", loginUserId);
			profileRow.set("CREATED_DATETIME", currentTimeSec);
			profileRow.set("MODIFIED_DATETIME", currentTimeSec);
			profileRow.set("TYPE", 3);
			dob.addRow(profileRow);
			pers.add(dob);
			devProfileId = (Long)profileRow.get("PROFILE_ID");
		} else {
			devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");
			Criteria devCriteria2 = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
			DataObject dob2 = pers.get("MyAppUsers", devCriteria2);
			if (!dob2.isEmpty()) {
				Row row = dob2.getRow("MyAppUsers");
				oldDeveloperUserId = (Long)row.get("USER_ID");
			}

			// Deletes all Developer rows for the app at this point. If the owner check or the
			// UsersProcessor add then throws, the app is left with no Developer rows.
			pers.delete(new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0));
		}

		// The owner check runs after the profile lookup and the deletion above, and before any row
		// is written for the new developer.
		if (zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId() == userIdForEmail) {
			logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: You cannot add application owner as developer");
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
		}

		// Null user id: UsersProcessor creates the user by email; otherwise the user's MyAppUsers
		// row for this application is inserted or updated directly.
		if (userIdForEmail == null) {
			UsersUpdateContext mainContext = new UsersUpdateContext(UsersUpdateContext.UserAction.ADD);
			mainContext.setEmailIds(emailId);
			mainContext.setAppId(app.getApplicationId());
			mainContext.setProfileName("Developer");
			mainContext.setProfileId(devProfileId);
			mainContext.setRoleId(roleId);
			mainContext.setInvokedFromApp(true);
			mainContext.setIsZohoOne(true);
			mainContext.setAccount(zohoCreatorBean.getAccount());
			mainContext.setRequest(CreatorIAMUtil.getCurrentRequest());		
			BaseContext baseContext = CommonUtil.getBaseContextFromRequest(CreatorIAMUtil.getCurrentRequest());
			mainContext.setBaseContext(baseContext);
			UsersProcessor processor = new UsersProcessor(mainContext);
			mainContext.setZCApplication(app);
			processor.processAddContext();
			processor.process();
			if (!mainContext.getErrors().isEmpty()) {
				logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0}", mainContext.getErrors().get(0));
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage((String)mainContext.getErrors().get(0));
			}
		} else {
			SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
			query.addSelectColumn(new Column((String)null, "*"));
			Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
			criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
			query.setCriteria(criteria);
			DataObject dobj = pers.get(query);
			Row appUserRow = dobj.getRow("MyAppUsers");
			if (appUserRow == null) {
				appUserRow = new Row("MyAppUsers");
				appUserRow.set("USER_ID", userIdForEmail);
				appUserRow.set("APPLICATION_ID", app.getApplicationId());
				appUserRow.set("PROFILE_ID", devProfileId);
				appUserRow.set("ROLE_ID", roleId);
				appUserRow.set("STATUS", status);
				dobj.addRow(appUserRow);
			} else {
				appUserRow.set("PROFILE_ID", devProfileId);
				appUserRow.set("ROLE_ID", roleId);
				appUserRow.set("STATUS", status);
				dobj.updateRow(appUserRow);
			}

			// Unlike addZohoDeveloper, no service-org member update follows the direct row write.
			pers.update(dobj);
		}
			
		}
		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. developerStatus - TRUE");
		return true;
	}

	/**
	 * Lists an application's members as {"customapp_members": {"users": [...], "pending_users":
	 * [...]}}. Rows come from MyAppUsers joined to MyUsers and are filtered by
	 * ELIGIBLE_USER_ROLES, the "Deleted" status and the application id. Each member lands in one
	 * list or the other depending on its ZUID.
	 */
	public static JSONObject getCustomAppMembers (Long zid, Long applicationId) throws Exception, ZohoOneException {
		logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: zid - {0}, applicationId - {1}", new Object[] {String.valueOf(zid), String.valueOf(applicationId)});
		JSONObject infoJSON = new JSONObject();
		JSONObject allUserObject = new JSONObject();
		JSONArray confirmedUserArray = new JSONArray();
		JSONArray pendingUserArray = new JSONArray();
		
		Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
		SelectQuery userQuery = new SelectQueryImpl(new Table("MyAppUsers"));
		userQuery.addSelectColumn(new Column("MyAppUsers", "*"));
		userQuery.addSelectColumn(new Column("MyUsers", "*"));
		Join myUserJoin = new Join("MyAppUsers", "MyUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
		userQuery.addJoin(myUserJoin);
		Criteria userFilterCriteria = new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
		userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
		userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), applicationId, 0));
		userQuery.setCriteria(userFilterCriteria);
		DataObject dobj = pers.get(userQuery);
		Iterator<?> iterator = dobj.getRows("MyAppUsers");
		while (iterator.hasNext()) {
			Row myAppUserRow = (Row) iterator.next();
			// Fetches the MyUsers row joined to this MyAppUsers row from the same DataObject.
			Row myUserRow = dobj.getRow("MyUsers", myAppUserRow);
			Long zuid = (Long) myUserRow.get("ZUID");
			String status = (String) myAppUserRow.get("STATUS");
			logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: ZUID - {0}, STATUS - {1}", new Object[] {String.valueOf(zuid), status});
			// Only "Active" counts as active; "InActive" and every other status give false.
			boolean userStatus = status.equals("Active") ? true : status.equals("InActive") ? false : false;
			JSONObject UserObject = new JSONObject();
			// A ZUID of 0 puts the member under pending_users keyed by email_id, and a positive
			// ZUID puts it under users keyed by zuid. A negative ZUID appears in neither list.
			if (zuid.longValue() == 0) {
				UserObject.put("email_id", (String) myUserRow.get("EMAIL_ID"));
				UserObject.put("is_active", userStatus);
				pendingUserArray.put(UserObject);
			}
			if (zuid > 0) {
				UserObject.put("zuid", zuid);
				UserObject.put("is_active", userStatus);
				confirmedUserArray.put(UserObject);
			}
		}
		allUserObject.put("users", confirmedUserArray);
		allUserObject.put("pending_users", pendingUserArray);
		infoJSON.put("customapp_members", allUserObject);
		return infoJSON;
	}
	
	/**
	 * Delegates the custom-app list for the org to the bundle API.
	 */
	public static List<String> getCustomApps (ZohoOneOrg oneOrg) throws ZohoOneException {
		return ZohoOneAPIUtil.getCustomApps(oneOrg);
	}

	/**
	 * Pushes an invited user to the bundle services whose bits are set in services. It returns the
	 * user's Creator IAM record, looked up by email, only when the last bundle call that ran
	 * answered add_as_confirmed_user true; otherwise it returns null. Directory runs first and
	 * Zoho One second, so when both add the user, the Zoho One answer decides.
	 */
	public static CreatorUser syncUserToBundleAndGetMemberIfConfirmed(int services, long workSpaceId, String emailId, String firstName, String lastName, long applicationId) throws Exception {
		long zuid = 0;
		CreatorUser iamUser = null;
		JSONObject json = new JSONObject();
		// Null names are sent to the bundle as empty strings.
		firstName = firstName != null ? firstName : "";
		lastName = lastName != null ? lastName : "";
		boolean isUserConfirmed = false;
		
		int orgType = ServiceConfigSupplier.getInstance().getIAMOrgType().getType();
		String serviceName = "creator";
		
		// Sync user invited from Creator to ZohoDirectory
		if ((services & ZohoOneConstants.BundleServices.ZOHO_DIRECTORY.type()) == ZohoOneConstants.BundleServices.ZOHO_DIRECTORY.type()) {
			ZohoOneOrg bundleOrg = ZohoDirectoryUtil.getDirectoryAccount(orgType, workSpaceId);
			if(bundleOrg != null) {
				json = ZohoOneAPIUtil.addUser(bundleOrg, serviceName, workSpaceId, emailId, firstName, lastName, null);
				isUserConfirmed = !isUserConfirmed && json == null ? Boolean.FALSE : json.optBoolean("add_as_confirmed_user", Boolean.FALSE);
			}
		}
		
		// Sync user invited from Creator to ZohoOne
		if ((services & ZohoOneConstants.BundleServices.ZOHO_ONE.type()) == ZohoOneConstants.BundleServices.ZOHO_ONE.type()) {
			ZohoOneOrg bundleOrg = ZohoOneAPIUtil.getZohoOneOrg(orgType, workSpaceId);
			// Only orgs with account type ZOHOONE or CREATORPLUS get the user.
			if(bundleOrg != null && (bundleOrg.getAccountType().equals("ZOHOONE") || bundleOrg.getAccountType().equals("CREATORPLUS"))) {
				// The workspace id is passed as the sharedBy argument, so it becomes the zaaid
				// query parameter of the Zoho One call.
				json = addUserToZohoOne(emailId, firstName, lastName, workSpaceId, applicationId, bundleOrg.getBundleOrgId());
				// A null response from the Zoho One call counts as not confirmed.
				isUserConfirmed = json == null ? Boolean.FALSE : json.optBoolean("add_as_confirmed_user", Boolean.FALSE);
			}
		}
		
		if(isUserConfirmed) {
			List<String> zuidList = List.of(String.valueOf(zuid));
			IAMProxy.getInstance().getServiceOrgAPI().getMembers(orgType, String.valueOf(workSpaceId), zuidList);
			// The returned user is looked up by email after confirmation.
			iamUser = CreatorIAMUtil.getUserByEmailId(emailId);
		}
		
		logger.log(Level.SEVERE, "getMemberIfUserConfirmedOnBundleSync :: SpaceID - {0} :: json - {1}", new String[]{String.valueOf(workSpaceId), String.valueOf(json)});
		
		return iamUser;
	}
	
	/**
	 * Posts one user to the Zoho One internal serviceinteg endpoint for the given org and returns
	 * the "users" object of the reply. For example, sharedBy 42 and appId 7 send
	 * "x_app_name=creator&zaaid=42&custom_app_zaaid=7". It returns null when the reply has a
	 * status_code other than 201 together with "errors", and also on any exception, which is only
	 * logged.
	 */
	private static JSONObject addUserToZohoOne(String emailId, String firstName, String lastName, Long sharedBy, Long appId, long zohoOneOrgId) {
		try {
			JSONObject userObject = new JSONObject();
			userObject.put("email_id", emailId);  //$NON-NLS-1$
			userObject.put("first_name", firstName);  //$NON-NLS-1$
			userObject.put("last_name", lastName);  //$NON-NLS-1$
			JSONObject data = new JSONObject();
			// The "users" key holds a single object, not an array.
			data.put("users", userObject);  //$NON-NLS-1$
			logger.log(Level.SEVERE,"data - {0}",new Object[] {data.toString()});
			String queryParam = "x_app_name=creator&zaaid="+sharedBy+"&custom_app_zaaid="+appId;
			String zohoOneAPIBaseURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL();
			String actionURL = zohoOneAPIBaseURL + "/serviceinteg/orgs/" + zohoOneOrgId + "/users";
			String responseStr = ZohoOneAPIUtil.getResponseAsString(actionURL, queryParam, "POST", data, true, false);
			
			JSONObject json = new JSONObject(responseStr);
			int statusCode = AccountsUtil.getInt(json.opt("status_code"));
			
			// Only the first error's code is logged, and only at FINE. A non-201 reply without
			// "errors" still falls through and returns "users", which is null when that key is
			// absent.
			if(statusCode != 201 && json.has("errors")) {
				String responseError = json.optJSONArray("errors").optJSONObject(0).optString("code");
				logger.log(Level.FINE, "Invalid API Response. Status Code : {0}  -- response {1}", new Object[]{statusCode, responseError});
				return null;
			}
			return json.optJSONObject("users");
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while adding user to Zoho One", ex);
		}
		return null;
	}

	/**
	 * Sends a DELETE notification for the APPACCOUNT action, carrying custom_action
	 * APPACCOUNT_STATUS, when the workspace has a Directory account. Without one nothing is sent,
	 * and failures are only logged.
	 */
	public static void dissociateDirectory(Long zid) {
		try {
			ZohoOneOrg zohoOneOrg = ZohoDirectoryUtil.getDirectoryAccount(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
			if (zohoOneOrg != null) {
				JSONObject json = new JSONObject();
				json.put("custom_action", "APPACCOUNT_STATUS");
				ZohoOneAPIUtil.sendServiceNotification(zohoOneOrg, zid, CREATOR, ZohoOneUtil.Action.APPACCOUNT.name(), ZohoOneUtil.Operation.DELETE, json, null);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while dissociating Directory zaaid- {0}",new Object[] {zid});
			logger.log(Level.SEVERE, "Exception",e);
		}

	}
	
	/**
	 * Returns the unified-UI URL of the current Zoho One org when that org supports unified UI for
	 * creator. Returns null when there is no such org, when it lacks support, or on any exception.
	 */
	public static String getLibraryURL() {
		String libraryURL = null;
		try {
			ZohoOneOrg zoOrg = ZohoOneUtil.getCurrentZohoOneOrg();
			logger.log(Level.SEVERE,"[UNIFIED UI ZOHO_ONE] isZohoOne :: {0}",zoOrg != null);
			String appName = CREATOR;
			if (zoOrg != null && zoOrg.isUnifiedUISupported(appName)) {
				libraryURL = ZohoOneAPIUtil.getUnifiedUIURL(zoOrg, appName);
				logger.log(Level.SEVERE,"[UNIFIED UI ZOHO_ONE] unifiedUIURL :: {0}",libraryURL);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while getting Unified Library URl",e);
		}
		return libraryURL;
	}

	/**
	 * Builds a unified-UI redirect only when the org allows redirecting for creator and the
	 * logged-in user is the admin of the space named by sharedBy. Otherwise the result is null, as
	 * it is on any exception.
	 */
	public static String getRedirectUrlToIframe(ZohoOneOrg zoOrg, String serviceURL, String sharedBy) throws Exception {
		String redirectURL = null;
		try {
			boolean canRedirectToUnifiedUI = zoOrg.canRedirectToUnifiedUI(CREATOR);
			Long adminZuidForSpaceId = SpaceUtil.getAdminZuidForSpaceId(SpaceUtil.getZidFromScreenName(sharedBy));
			// A missing admin becomes "", so the string comparison below is false for the login
			// zuid.
			String adminZuid = adminZuidForSpaceId != null?adminZuidForSpaceId.toString():"";
			boolean isSuperAdmin = ZohoCreatorUtil.getLoginUserZuid().equals(adminZuid);
			logger.log(Level.SEVERE,"[UNIFIED UI ZOHO_ONE] zuid :: {0} , canRedirectToUnifiedUI :: {1} , serviceURL :: {2,e} , isSuperAdmin :: {3} , adminZuid :: {4}",new Object[]{ZohoCreatorUtil.getLoginUserZuid(),canRedirectToUnifiedUI,serviceURL,isSuperAdmin,adminZuid});
			if(canRedirectToUnifiedUI && isSuperAdmin) {
				// serviceURL is URL-encoded before being embedded as the redirect target.
				serviceURL = IAMEncoder.encodeURL(serviceURL);
				redirectURL = ZohoOneUtil.getRedirectURL(zoOrg.getOrgId(), "unifiedui", CREATOR, serviceURL, null);
				logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] Redirection URL :: {0,e}", redirectURL);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
		return redirectURL;
	}

	/**
	 * Delegates the bundle pricing view for the space to AccountProfile.
	 */
	public static String getPricingVersion(Long spaceId) throws Exception {
		return AccountProfile.getBundlePricingView(spaceId);
	}
	
	/**
	 * Returns false when the workspace's bundle org is Zoho One, or when it is Creator Plus and
	 * the current plan is any plan other than FREE. Returns true when there is no bundle org, in
	 * every other case, and on any exception.
	 */
	public static boolean allowBundleUserDisableInCreator(long workSpaceId) {
		boolean allowUserDisable = true;
		try {
			ZohoOneOrg zoOrg = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), workSpaceId);
			if(zoOrg != null) {
				if(zoOrg.isZohoOne()) {
					allowUserDisable = false;
				}
				else if(zoOrg.isCreatorPlus() && (ZCPlanMeta.getInstance().getCurrentPlanNo() != CreatorPlan.FREE.getPlanNo())) {
					allowUserDisable = false;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"UpdatePlanImpl :: Users :: disableCheckException :: allowBundleUserDisableInCreator",e);
		}
		return allowUserDisable;
	}
	
	/**
	 * Super admins always get setup access. Otherwise C6 accounts require the
	 * account-administrator check and other accounts require the setup permission. Any exception
	 * leaves the result false.
	 */
	public static boolean isZOUUISetupAccessible(long workSpaceId, long currentUserZuid) {
		boolean isSetupAccessible = false;
		
		try {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)  BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
			long userId = zohoCreatorBean.getUserIdFromZuid(currentUserZuid);
			boolean isSuperAdmin = zohoCreatorBean.isSuperAdmin(currentUserZuid);
			if(isSuperAdmin) {
				isSetupAccessible = true;
			}
			else {
				if (SpaceUtil.isC6Account(workSpaceId)) {
					isSetupAccessible = zohoCreatorBean.isAccountAdministrator(userId);
				}
				else {
					isSetupAccessible = zohoCreatorBean.isSetupPermitted(userId);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Dashboard access :: isZOUUISetupAccessible :: Exception",e);
		}
		return isSetupAccessible;
	}
	
	/**
	 * Inserts a fresh TYPE 3 Developer profile attributed to the super admin; no existing profile
	 * is looked up first. It returns the generated profile_id, with iam_sorg_role set to NORMAL
	 * for C6 accounts and MODERATOR otherwise, is_developer true and has_permission false.
	 */
	public static JSONObject createDeveloperProfile(Long zid, Long applicationId, boolean isC6Account) throws Exception {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", zid.toString());
		Persistence persistence = AppCreatorUtil.getPersistence(zid.toString());
		DataObject dobj = new WritableDataObject();
		Long currentTimeSec = System.currentTimeMillis();
		Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());
		Row profileRow = new Row("Profiles");
		profileRow.set("NAME", "Developer");
		profileRow.set("APPLICATION_ID", applicationId);
		profileRow.set("DESCRIPTION", "Developer");
		profileRow.set("CREATED_BY", loginUserId);
		profileRow.set("MODIFIED_BY", loginUserId);
		profileRow.set("TYPE", 3);
		profileRow.set("CREATED_DATETIME", currentTimeSec);
		profileRow.set("MODIFIED_DATETIME", currentTimeSec);
		dobj.addRow(profileRow);
		persistence.add(dobj);
		
		JSONObject profilesInfo = new JSONObject();
		profilesInfo.put("profile_id", (Long)profileRow.get("PROFILE_ID"));
		profilesInfo.put("profile_name", "Developer");
		if(isC6Account) {
			profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
		}
		else {
			profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
		}
		profilesInfo.put("is_developer", true);
		profilesInfo.put("has_permission", false);
		return profilesInfo;
	}
	
	/**
	 * True when any non-null entry equals superAdminZuid; null entries are skipped. For example,
	 * [null, 5, 9] with 9 gives true.
	 */
	public static boolean isCreatorSuperAdminPresent(long superAdminZuid, Long[] zuidList) throws Exception {
		return Arrays.stream(zuidList).filter(Objects::nonNull).anyMatch(zuid -> zuid.longValue() == superAdminZuid);
	}
	
	/**
	 * Collects each listed app's "Developer" profile id in input order. Apps without that profile
	 * are skipped, so the result can be shorter than the input.
	 */
	public static List<Long> getDeveloperProfileList(long workspaceId, List<Long> departmentArray) throws Exception {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workspaceId));
		List<Long> developerProfilesList = new ArrayList<>();
		for(Long appId : departmentArray) {
			Profiles devProfile =  zohoCreatorBean.getApplication(appId).getResource().getProfileEntity("Developer");
			if (devProfile != null) {
				developerProfilesList.add(devProfile.getProfileId());
			}
		}
		return developerProfilesList;
	}
	
	/**
	 * Looks up the bean under "ZohoCreatorBean" rather than "ZohoCreatorBeanST" and returns its
	 * feature check for 638.
	 */
	public static boolean isV6ZODevUserManagementAllowed(long workSpaceId) throws Exception {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", String.valueOf(workSpaceId));
		return zohoCreatorBean.getIsFeatureEnabled(638);
	}
	
	/**
	 * Only for Zoho One associated C6 workspaces, this sets the IAM service-org role of members
	 * holding a "Developer" profile to 1 when userManagementEnabled is true and to 0 otherwise.
	 * Members are filtered by deletion status, ZUID, ACCEPTED confirmation and application type.
	 * Members already at that role are left alone, per-row failures are logged and skipped, and a
	 * query failure is logged and rethrown. Other workspaces are untouched.
	 */
	public static void syncBundleUserManagementRoleForDeveloper(long workSpaceId, boolean userManagementEnabled) throws Exception {
		
		if(SpaceUtil.isZohoOneAssociatedC6Account(workSpaceId)) {
			
			SelectQuery selectQuery = new SelectQueryImpl(new Table("MyUsers"));
			selectQuery.addSelectColumn(new Column("MyUsers", "CONFIRMATION_STATUS"));
			selectQuery.addSelectColumn(new Column("MyUsers", "ZUID"));
			selectQuery.addSelectColumn(new Column("MyUsers", "EMAIL_ID"));
			selectQuery.addSelectColumn(new Column("MyAppUsers", "USER_ID"));
			selectQuery.addSelectColumn(new Column("Profiles", "PROFILE_ID"));
			Join myUserJoin = new Join("MyUsers", "MyAppUsers", new String [] { "USER_ID" }, new String [] { "USER_ID" }, 2);
			selectQuery.addJoin(myUserJoin);
			selectQuery.addJoin(new Join("MyAppUsers", "WebApplication", new String [] { "APPLICATION_ID" }, new String [] { "APPLICATION_ID" }, 2));
			selectQuery.addJoin(MyAppUsers.getReversedProfileIdJoin(2));
			Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED.getValue(), 1);
			criteria = criteria.and(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0, 5));
			criteria = criteria.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.ACCEPTED, 0));
			criteria = criteria.and(ZCCriteria.get(Column.getColumn("Profiles", "NAME"), "Developer", 0));
			criteria = criteria.and(ZCCriteria.get(Column.getColumn("WebApplication", "APP_TYPE"), 6, 1));
			selectQuery.setCriteria(criteria);
			
			// Target role: userManagementEnabled true gives 1, false gives 0.
			int serviceOrgRole = userManagementEnabled ? 1 : 0;
			
			// try-with-resources closes the data set even when a row or the query fails.
			try (ZCDataSet zcDataSet = CreatorDataAccess.getDBAccess().getDataSet(selectQuery, new SelectQueryOptions())) {
	            while (zcDataSet.next()) {
	            	Long zuid = 0L;
	            	try {
	            		// Indexes 2 to 5 follow the order in which the columns were added: ZUID,
	            		// EMAIL_ID, USER_ID and PROFILE_ID. The first column, CONFIRMATION_STATUS,
	            		// is not read.
	            		zuid = (Long) zcDataSet.getValue(2);
	            		String email = (String) zcDataSet.getValue(3);
	            		Long userId = (Long) zcDataSet.getValue(4);
	            		Long profileId = (Long) zcDataSet.getValue(5);
	            		ServiceOrgMember orgMember = IAMProxy.getInstance().getServiceOrgAPI().getMember(AccountsConstants.OrgType.CREATOR.getType(), workSpaceId, zuid);
	            		
	            		// A null member, meaning no service-org entry, or a member already at the
	            		// target role makes no update call.
	            		if (orgMember != null && orgMember.getUserRole() != serviceOrgRole) {
	            			boolean isRoleUpdated = IAMProxy.getInstance().getServiceOrgAPI().updateMemberRole(AccountsConstants.OrgType.CREATOR.getType(), workSpaceId, zuid, serviceOrgRole);
	            			logger.log(Level.SEVERE, " EnableUserManagementForOrgDeveloper :: ZUID - {0} :: email - {1} :: userId - {2} :: profileId - {3} :: IsRoleUpdated - {4}", new Object[] {zuid, email, userId, profileId, isRoleUpdated});
	            		}
	            	}
	            	catch (Exception e) {
	        			// Logs the failure and moves to the next row; the logged zuid stays 0 when
	        			// the failure came before it was read.
	        			logger.log(Level.SEVERE,"EnableUserManagementForOrgDeveloper :: user exception - zuid : {0} :: error message {1}", new Object[] {zuid, e.getMessage()});
	        		}
	            }
	        }
			catch (Exception e) {
				logger.log(Level.SEVERE,"EnableUserManagementForOrgDeveloper :: exception - ", e);
				// Query-level failures propagate to the caller after logging.
				throw e;
			}
		}
	}
}
