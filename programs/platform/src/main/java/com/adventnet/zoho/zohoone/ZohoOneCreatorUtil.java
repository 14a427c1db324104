/*
 * Connects Creator workspaces and applications to bundle orgs (Zoho One and Zoho Directory). It
 * asks the bundle whether accounts and apps may be created, assigns a user to an application's
 * Developer profile, lists app members and syncs invited users to the bundle. It also builds the
 * JSON that describes departments (applications), profiles, roles, icons and per-user permissions.
 * Every method is static and works from its arguments plus per-space beans and persistence looked
 * up by space id. The two developer-assignment methods share one path: find or create the
 * Developer profile, reject the application owner, add or update the MyAppUsers row, and remove
 * earlier holders of the profile. The permission builders branch on the workspace's Creator
 * version and throw IllegalArgumentException for any version other than CREATOR_5 or CREATOR_6.
 */
package com.adventnet.zoho.zohoone;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.ApplicationProperties;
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
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.options.SelectQueryOptions;
import com.zoho.creator.ServiceConfigSupplier;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.internal.context.user.OrgAppUserPermissionContext;
import com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext;
import com.zoho.creator.authz.internal.context.webapp.WebApplicationContext;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.processor.ProfileProcessorImpl;
import com.zoho.creator.authz.internal.processor.RoleProcessorImpl;
import com.zoho.creator.authz.processor.ProfileProcessor;
import com.zoho.creator.authz.processor.RoleProcessor;
import com.zoho.creator.authz.user.AppUser;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.cda.CreatorDataAccess;
import com.zoho.creator.chain.context.BaseContext;
import com.zoho.creator.chain.edit.context.UsersUpdateContext;
import com.zoho.creator.chain.edit.processor.UsersProcessor;
import com.zoho.creator.chain.liveupdate.util.CommonUtil;
import com.zoho.creator.customapps.marketplace.util.MarketplaceAppsUtil;
import com.zoho.creator.customapps.marketplace.util.MarketplaceUtil;
import com.zoho.creator.devzone.util.DevZoneDAOUtil;
import com.zoho.creator.edit.userpermission.AppUserContext;
import com.zoho.creator.edit.userpermission.AppUserProcessor;
import com.zoho.creator.edit.util.EnvironmentUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.MyAppUsers;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.iengine.httpclient.HttpClientFactory;
import com.zoho.creator.metaobject.MetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCAccount;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.account.AccountMeta;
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
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import zoho.duk.tuple.Pair;

public class ZohoOneCreatorUtil {
	/**
	 * Shared by every method; most outcomes, including ordinary results, are logged at SEVERE.
	 */
	private static Logger logger = Logger.getLogger(ZohoOneCreatorUtil.class.getName());
	/**
	 * Service name sent to the bundle APIs in create checks, user sync, notifications and unified
	 * UI lookups, and written into gallery app JSON.
	 */
	private static final String CREATOR = "creator";

	/**
	 * Returns the error redirect URL that ZohoOneAPIUtil.isAllowedToCreate gives for this zuid and
	 * service, or null when that call throws; the exception is logged and swallowed.
	 * IS_CREATE_ACCOUNT_VALIDATION_NEEDED is only logged here, so the remote call runs whatever
	 * its value.
	 */
	public static String canCreateCreatorAccount(Long zuid) {
		logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: IS_CREATE_ACCOUNT_VALIDATION_NEEDED :: {0}", DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED);
		String errorRedirectURL = null;
		try {
			errorRedirectURL = ZohoOneAPIUtil.isAllowedToCreate(zuid, CREATOR);
		} catch (Exception ex) {
			 logger.log(Level.SEVERE,"ZohoOneCreatorUtil :: canCreateCreatorAccount Exception - ", ex);
		}

		 logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorAccount - Zuid {0}, errorRedirectURL - {1}", new Object[]{zuid, errorRedirectURL});
		 return errorRedirectURL;
	}

	/**
	 *
	 * @param zuid - the zuid of the user
	 * @param spaceId - for which space the user wants to check the is_allowed_to_create JSON true or false 
	 * @return whether the user is allowed to create an application in the space
	 */
	public static boolean canCreateCreatorApplication(Long zuid, Long spaceId) {
		// Starts as true, so every early exit and every caught exception grant permission; only an
		// explicit false from the bundle denies it.
		boolean isAllowedToCreateApp = true;
		try {
			logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: IS_CREATE_ACCOUNT_VALIDATION_NEEDED :: {0}", DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED);
			// With validation switched off, the bundle is never asked.
			if (!DataModelConstants.IS_CREATE_ACCOUNT_VALIDATION_NEEDED) {
				return true;
			}
			// A null zuid skips the check and keeps the default true.
			if (zuid != null) {
				// A null spaceId falls back to the current Zoho space id; a non-positive id skips
				// the check.
				spaceId = spaceId != null ? spaceId : AppCreatorUtil.getZohoSpaceId();
				if(0 < spaceId) {
					CreatorUser creatorUser = CreatorIAMUtil.getIAMUserObject(zuid);
					Long zoid = creatorUser !=null ? creatorUser.getZoid() :null;
					logger.log(Level.INFO, "ZohoOneCreatorUtil-App :: LoginUserZOID {0} ::  IS_Zoho_Corp_Domain {1}", 
							new Object[] { zoid, zoid.equals(DataModelConstants.ZOHOCORP_ZOID) });

					// Only users of the ZOHOCORP_ZOID org are checked against the bundle; users of
					// any other org keep the default true.
					if (zoid.equals(DataModelConstants.ZOHOCORP_ZOID)) { // No I18N
						// The query string narrows the bundle's answer to custom-app creation in
						// the given space.
						JSONObject canCreateAppResponse = ZohoOneAPIUtil.isAllowedToCreate(zuid, CREATOR,
								"filter_custom_app_create=true&filter_zaaid=" + spaceId);
						// A null response, or one without is_allowed, counts as allowed; for
						// example {"is_allowed":false} yields false and {} yields true.
						isAllowedToCreateApp = canCreateAppResponse != null
								&& canCreateAppResponse.has("is_allowed")
										? canCreateAppResponse.optBoolean("is_allowed")
										: true;
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"ZohoOneCreatorUtil :: canCreateCreatorApplication Exception - ", ex);
		}
		logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorApplication - Zuid {0}, isAllowedToCreateApp - {1}", new Object[] {zuid, isAllowedToCreateApp });
		return isAllowedToCreateApp;
	}

	/**
	 * Makes the user with this zuid a developer of the application and returns true when nothing
	 * is thrown; refusals surface as ZohoOneException carrying a display message. Permission-model
	 * apps go through AppUserProcessor with the Developer permission set, while other apps have
	 * their Profiles and MyAppUsers rows written directly.
	 */
	public static boolean addZohoDeveloper(Long zid, Long applicationId, CreatorUser user, Long zuid, String status) throws Exception, ZohoOneException {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
		Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
		// Null when the zuid has no Creator user in this space; the non-permission branch then
		// invites the user by email instead of writing a row.
		Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: User Status  {0}", status);

 		ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);

 		if(app.isPermissionModelApp()) {
 			logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: Permission Model Application");
 			String permissionSetName = "Developer";
			ZCAccount account = zohoCreatorBean.getAccount();

			Long appId = app.getApplicationId();

			final AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
			AppUserContext context = new AppUserContext(actionStatus);

			AppUserProcessor processor = new AppUserProcessor(context);
			context.setAppId(appId);

			// In this branch the processor receives both the primary email and the user id list.
			final String emailIds = user.getPrimaryEmail();

			HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
			Locale locale = AppCreatorUtil.getLocale(request);

			// An empty primary email leaves the context without email ids, so only the user id
			// list identifies the user.
			if (emailIds != null && !emailIds.trim().equals("")) {
				String[] emailArray = emailIds.split(",");
				// Any secondary address found aborts the whole call with UNSUPPORTED_OPERATION
				// before the processor runs.
				List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);

				if (!secEmails.isEmpty()) {
					// A single address gives a two-part message. Several addresses add a retry
					// hint and the secondary addresses joined by <br>; for example "a,b" with b
					// secondary ends the message with "<br>b".
					if (emailArray.length <= 1) {
						logger.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1}",
								new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")
								});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
					}
					else if (secEmails.size() >= 1) {
						String secEmailString = StringUtils.join(secEmails, "<br>");
						logger.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1} <br> {2} <br> {3,e}",
								new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain"),
								secEmailString
								});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain")+ "<br>" + secEmailString);
					}
				}
				context.setEmailIds(emailArray);
			}

			context.setProfileName(permissionSetName);
			context.setProfileDescription("Developer");
			// The user is placed in the application's root role.
			context.setRoleId(zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId());
			context.setApplication(app);
			context.setUserStatus(status);
			context.setAccount(account);
			context.setIsZohoOne(true);
			context.setDeveloper(true);
			context.setNotificationEnabled(false);

			ArrayList<Long> userList = new ArrayList<>();
			userList.add(currentUserId);

			context.setUserId(userList);
			context.setUserType(3);

			// Nothing here catches exceptions, so any failure inside the processor propagates to
			// the caller.
			processor.process();
 		}
 		else {
	 		// The super admin's user id is recorded as creator and modifier if a Developer profile
	 		// has to be created below.
	 		Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());

			// The Developer profile is recognised by TYPE 3 within this application, not by its
			// name.
			Criteria devCriteria = new Criteria(new Column("Profiles","TYPE"), 3, 0);
			devCriteria = devCriteria.and(new Criteria(new Column("Profiles","APPLICATION_ID"), app.getApplicationId(), 0));
			DataObject dob = pers.get("Profiles",devCriteria);
			Long devProfileId = null;
			Long oldDeveloperUserId = null;
			DataObject oldDevelopers = null;
			// With no Developer profile yet, one is inserted; there are then no earlier holders,
			// so oldDevelopers stays null and nothing is removed.
			if(dob.isEmpty()){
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

				// PROFILE_ID is read back from the same row after the add, so the id assigned on
				// insert is what the rest of the method uses.
				devProfileId = (Long)profileRow.get("PROFILE_ID");
			}
			else {
				devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");
				Criteria devCriteria2 =  new Criteria(new Column("MyAppUsers","PROFILE_ID"), devProfileId, 0);

				DataObject dob2 = pers.get("MyAppUsers",devCriteria2);
				if(!dob2.isEmpty()){
					Row row = dob2.getRow("MyAppUsers");
					oldDeveloperUserId = (Long) row.get("USER_ID");
				}
				 // Every MyAppUsers row on the Developer profile is removed once the given user
				 // can be assigned, so earlier holders of the profile lose it.
				 oldDevelopers = dob2;
 			}

			// The email is only needed when the user has no Creator user id and must be invited
			// through the users flow.
			String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
			// The application owner cannot be made developer. This check runs before the existing
			// Developer assignments are deleted.
			if(Objects.equals(currentUserId, zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId()))
			{
				logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: You cannot add application owner as developer");
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
			}

			//If no user present do normal user add flow

			Roles role = zohoCreatorBean.getRootRoleEntity(app.getApplicationId());
			// The root role's id goes on both a newly added and an updated MyAppUsers row.
			Long rootRoleId = role.getRoleId();

			// A user with no Creator user id is invited through UsersProcessor, which is given the
			// Developer profile id found or created above.
			if(currentUserId == null)
			{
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
				// processAddContext runs before process; afterwards the first collected error, if
				// any, is thrown as a ZohoOneException.
				processor.processAddContext();
				processor.process();
				if(!mainContext.getErrors().isEmpty())
				{
					logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0}",mainContext.getErrors().get(0));
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(mainContext.getErrors().get(0));
				}
				// Earlier holders are removed only after the add has succeeded, so a failed add
				// leaves the previous developers in place.
				if(oldDevelopers != null) {
					removeOldDevelopers(pers, devProfileId, oldDevelopers);
					// The service org member update with value 4 runs only when a Developer
					// profile already existed.
					SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, null);
				}
			}
			else {
				// Removal runs before the lookup below, so a user who already held the Developer
				// profile loses that row and gets a fresh one inserted.
				if(oldDevelopers != null) {
					removeOldDevelopers(pers, devProfileId, oldDevelopers);
					SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, null);
				}
				SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
				query.addSelectColumn(new Column(null,"*"));
				Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
				criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
				query.setCriteria(criteria);
				// Fetches this user's MyAppUsers row for the application, if there is one.
				DataObject dobj = pers.get(query);

				Row appUserRow = dobj.getRow("MyAppUsers");
				// With no row, the user joins the app with the Developer profile, root role and
				// given status; otherwise those three columns are overwritten on the existing row.
				if(appUserRow == null)
				{
				appUserRow = new Row("MyAppUsers");
				appUserRow.set("USER_ID",currentUserId);
				appUserRow.set("APPLICATION_ID",app.getApplicationId());
				appUserRow.set("PROFILE_ID",devProfileId);
				appUserRow.set("ROLE_ID",rootRoleId);
				appUserRow.set("STATUS",status);
				dobj.addRow(appUserRow);
				}
				else
				{
					appUserRow.set("PROFILE_ID",devProfileId);
					appUserRow.set("ROLE_ID",rootRoleId);
					appUserRow.set("STATUS",status);
					dobj.updateRow(appUserRow);
				}


				// A single update call persists either the added row or the changed one.
				pers.update(dobj);

				// The service org member is set with value 101 after any update with value 4 made
				// above.
				SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, null);
			}
		}

		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. developerStatus - TRUE");
	 	return true;
	}

	/**
	 * Performs the same developer assignment as addZohoDeveloper for a user identified only by
	 * email, and returns true when nothing is thrown. Unlike addZohoDeveloper, it makes no service
	 * org member updates in either branch.
	 */
	public static boolean addPendingDeveloper(Long zid, Long applicationId, String emailId, String status) throws Exception, ZohoOneException {

		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
		Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

		ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);
		Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
		// The root role id is looked up once before branching and used by both branches.
		Long roleId = zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId();

		if(app.isPermissionModelApp()) {

			String permissionSetName = "Developer";
			ZCAccount account = zohoCreatorBean.getAccount();

			Long appId = app.getApplicationId();

			final AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
			AppUserContext context = new AppUserContext(actionStatus);

			AppUserProcessor processor = new AppUserProcessor(context);
			context.setAppId(appId);

			// The value is split on commas, so a comma-separated string is checked address by
			// address.
			final String emailIds = emailId;

			HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
			Locale locale = AppCreatorUtil.getLocale(request);

			if (emailIds != null && !emailIds.trim().equals("")) {
				String[] emailArray = emailIds.split(",");
				List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);

				if (!secEmails.isEmpty()) {
					if (emailArray.length <= 1) {
						logger.log(Level.SEVERE,"ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1}",
								new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")
								});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
					}
					else if (secEmails.size() >= 1) {
						String secEmailString = StringUtils.join(secEmails, "<br>");
						logger.log(Level.SEVERE,"ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1} <br> {2} <br> {3,e}",
								new Object[]{AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"),
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain"),
								secEmailString
								});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")+ "<br>" +
								AppCreatorUtil.getMessage(locale, "zc.settings.sharingtryagain")+ "<br>" + secEmailString);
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

			ArrayList<Long> userList = new ArrayList<>();
			// The list holds the id looked up by email, which is null when no Creator user has
			// that address.
			userList.add(userIdForEmail);

			context.setUserId(userList);
			context.setUserType(3);

			processor.process();

		}
		else {
	 		Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());

			// Same lookup-or-create of the TYPE 3 profile as in addZohoDeveloper.
			Criteria devCriteria = new Criteria(new Column("Profiles","TYPE"), 3, 0);
			devCriteria = devCriteria.and(new Criteria(new Column("Profiles","APPLICATION_ID"), app.getApplicationId(), 0));
			DataObject dob = pers.get("Profiles", devCriteria);
			Long devProfileId = null;
			Long oldDeveloperUserId = null;
			DataObject oldDevelopers = null;

			if(dob.isEmpty()){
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
			}
			else {
				devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");

				Criteria devCriteria2 =  new Criteria(new Column("MyAppUsers","PROFILE_ID"), devProfileId, 0);

				DataObject dob2 = pers.get("MyAppUsers",devCriteria2);
				if(!dob2.isEmpty()){
					Row row = dob2.getRow("MyAppUsers");
					oldDeveloperUserId = (Long) row.get("USER_ID");
				}
				// Every MyAppUsers row on the Developer profile is removed once the user can be
				// assigned, so earlier holders of the profile lose it.
				oldDevelopers = dob2;
			}

			// The application owner cannot be made developer. This check runs before the existing
			// Developer assignments are deleted.
			if(Objects.equals(zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId(), userIdForEmail))
			{
				 logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: You cannot add application owner as developer");
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
			}

			//If no user present do normal user add flow
			if(userIdForEmail == null)
			{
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
				if(!mainContext.getErrors().isEmpty())
				{
					logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0}",mainContext.getErrors().get(0));
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(mainContext.getErrors().get(0));
				}
				// As in addZohoDeveloper, earlier holders are removed only after a successful add.
				if(oldDevelopers != null) {
					removeOldDevelopers(pers, devProfileId, oldDevelopers);
				}
			}
			else {
				// Removal before the lookup means a user who already held the profile gets a new
				// row.
				if(oldDevelopers != null) {
					removeOldDevelopers(pers, devProfileId, oldDevelopers);
				}
				SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
				query.addSelectColumn(new Column(null,"*"));
				Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
				criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
				query.setCriteria(criteria);

				DataObject dobj = pers.get(query);
				Row appUserRow = dobj.getRow("MyAppUsers");

				if(appUserRow == null)
				{
				appUserRow = new Row("MyAppUsers");
				appUserRow.set("USER_ID",userIdForEmail);
				appUserRow.set("APPLICATION_ID",app.getApplicationId());
				appUserRow.set("PROFILE_ID",devProfileId);
				appUserRow.set("ROLE_ID",roleId);
				appUserRow.set("STATUS",status);
				dobj.addRow(appUserRow);
				}
				else
				{
					appUserRow.set("PROFILE_ID",devProfileId);
					appUserRow.set("ROLE_ID",roleId);
					appUserRow.set("STATUS",status);
					dobj.updateRow(appUserRow);
				}

				pers.update(dobj);
			}
		}
		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. developerStatus - TRUE");
		return true;
	}

	/**
	 * Deletes, in one call, the MyAppUsers rows that have the Developer profile and whose USER_ID
	 * is among those read from oldDevelopers. The ids come from the rows passed in, not from a new
	 * query, so a holder added after that query is untouched. An oldDevelopers without rows makes
	 * this a no-op.
	 */
	private static void removeOldDevelopers(Persistence pers, Long devProfileId, DataObject oldDevelopers) throws Exception {
		List<Long> userIds = new ArrayList<Long>();
		Iterator<?> rows = oldDevelopers.getRows("MyAppUsers");
		while (rows.hasNext()) {
			userIds.add((Long) ((Row) rows.next()).get("USER_ID"));
		}
		if (!userIds.isEmpty()) {
			Criteria criteria = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
			pers.delete(criteria.and(new Criteria(new Column("MyAppUsers", "USER_ID"), userIds.toArray(new Long[0]), 8)));
		}
	}

	/**
	 * Lists an application's users as
	 * {"customapp_members":{"users":[{zuid,is_active}],"pending_users":[{email_id,is_active}]}}.
	 * Users with ZUID 0 are pending and listed by email, positive ZUIDs are confirmed and listed
	 * by zuid, and negative values are left out.
	 */
	public static JSONObject getCustomAppMembers(Long zid, Long applicationId) throws Exception, ZohoOneException {

	logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: zid - {0}, applicationId - {1}",
			new Object[] { String.valueOf(zid), String.valueOf(applicationId) });
	JSONObject infoJSON = new JSONObject();
	JSONObject allUserObject = new JSONObject();

	JSONArray confirmedUserArray = new JSONArray();
	JSONArray pendingUserArray = new JSONArray();

	DataObject dataObject = AppUserHelperImpl.getInstance().getAppUsers(applicationId, zid);

	for (Iterator<Row> iterator = dataObject.getRows("MyAppUsers"); iterator.hasNext();) {
		Row myAppUserRow = iterator.next();
		// Each MyAppUsers row is paired with its MyUsers row from the same DataObject.
		Row myUserRow = dataObject.getRow("MyUsers", myAppUserRow);

		Long zuid = (Long) myUserRow.get("ZUID");
		String status = (String) myAppUserRow.get("STATUS");
		logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: ZUID - {0}, STATUS - {1}", new Object[] { String.valueOf(zuid), status });
		// Only the exact string "Active" gives true; "InActive" and any other value give false.
		boolean userStatus = status.equals("Active") ? true : status.equals("InActive") ? false : false;

		JSONObject UserObject = new JSONObject();

		if (zuid == 0) {
			UserObject.put("email_id", (String) myUserRow.get("EMAIL_ID"));
			UserObject.put("is_active", userStatus);
			pendingUserArray.put(UserObject);
		} else if (zuid > 0) {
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
	 * Delegates to ZohoOneAPIUtil for the bundle org's custom apps.
	 */
	public static List<String> getCustomApps(ZohoOneOrg oneOrg) throws ZohoOneException{
		return ZohoOneAPIUtil.getCustomApps(oneOrg);
	}


	/**
	 * Syncs the creator user details with the external bundles <br>
	 * If the user is confirmed, returns the user details, else null
	 *
	 * @param services - representing the bundle services in which the user details will be synced
	 * @param workSpaceId - the workspace id
	 * @param emailId - the email id of the user
	 * @param firstName - the first name of the user
	 * @param lastName  - the last name of the user
	 * @param applicationId - the application id of the user
	 * @return If the user is confirmed, returns the CreatorUser object; Otherwise, returns null.
	 * @throws Exception - if an error occurs while getting the member
	 */
	public static CreatorUser syncUserToBundleAndGetMemberIfConfirmed(int services, long workSpaceId, String emailId, String firstName, String lastName, long applicationId) throws Exception {
		long zuid = 0;
		CreatorUser iamUser = null;
		JSONObject json = new JSONObject();
		// Null names are sent as empty strings.
		firstName = firstName != null ? firstName : "";
		lastName = lastName != null ? lastName : "";
		boolean isUserConfirmed = false;
		// The service's IAM org type, used for both bundle lookups and the member fetch below.
		int orgType = ServiceConfigSupplier.getInstance().getIAMOrgType().getType();

		String serviceName = CREATOR;

		//Sync with Zoho Directory
		if ((services & ZohoOneConstants.BundleServices.ZOHO_DIRECTORY.type()) == ZohoOneConstants.BundleServices.ZOHO_DIRECTORY.type()) {
			ZohoOneOrg bundleOrg = ZohoDirectoryUtil.getDirectoryAccount(orgType, workSpaceId);
			if (bundleOrg != null) {
				// The Directory answer decides confirmation unless the Zoho One sync also runs.
				json = ZohoOneAPIUtil.addUser(bundleOrg, serviceName, workSpaceId, emailId, firstName, lastName, null);
				isUserConfirmed = json.optBoolean("add_as_confirmed_user", false);
			}
		}

		//Sync with Zoho One
		if ((services & ZohoOneConstants.BundleServices.ZOHO_ONE.type()) == ZohoOneConstants.BundleServices.ZOHO_ONE.type()) {
			// Only orgs for which isZohoOne or isCreatorPlus is true are synced. Their
			// confirmation flag replaces the Directory one; for example Directory true followed by
			// Zoho One false returns null.
			ZohoOneOrg bundleOrg = ZohoOneAPIUtil.getZohoOneOrg(orgType, workSpaceId);
			if (bundleOrg != null && (bundleOrg.isZohoOne() || bundleOrg.isCreatorPlus())) {
				json = syncUserToBundle(bundleOrg.getBundleOrgId(), workSpaceId, applicationId, emailId, firstName,
						lastName);
				isUserConfirmed = json.optBoolean("add_as_confirmed_user", false);
			}
		}

		// When confirmed, the returned user comes from an IAM lookup by email; otherwise null is
		// returned even though the bundle call succeeded.
		if (isUserConfirmed) {
			List<String> zuidList = List.of(String.valueOf(zuid));
			IAMProxy.getInstance().getServiceOrgAPI().getMembers(orgType, String.valueOf(workSpaceId), zuidList);
			iamUser = CreatorIAMUtil.getUserByEmailId(emailId);
		}

		logger.log(Level.SEVERE, "getMemberIfUserConfirmedOnBundleSync :: SpaceID - {0} :: json - {1}",
				new String[] {String.valueOf(workSpaceId), String.valueOf(json)});

		return iamUser;
	}

	/**
	 * Sync user details to the bundle api
	 *
	 * @param bundleOrgId   - the id of the bundle org to which the user will be synced
	 * @param workspaceId   - the workspace id of the user
	 * @param applicationId - the application id of the user
	 * @param emailId       - the email id of the user
	 * @param firstName     - the first name of the user
	 * @param lastName      - the last name of the user
	 * @return  - the user details json object received from the bundle api
	 * @throws Exception
	 */
	private static  JSONObject syncUserToBundle(long bundleOrgId, long workspaceId, long applicationId, String emailId, String firstName, String lastName) throws Exception {

		// The body is {"users":{"email_id","first_name","last_name"}}, with one user as an object
		// rather than an array.
		JSONObject userInfoJson = new JSONObject();
		userInfoJson.put("email_id", emailId);
		userInfoJson.put("first_name", firstName);
		userInfoJson.put("last_name", lastName);

		JSONObject requestBody = new JSONObject();
		requestBody.put("users", userInfoJson);

		// The query names this app, the workspace as zaaid and the application as
		// custom_app_zaaid.
		String queryParam = "x_app_name=" + ServiceConfigSupplier.getInstance().getZohoOneAppName() + "&zaaid=" + workspaceId + "&custom_app_zaaid=" + applicationId; //No I18N
		String actionURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL() + "/serviceinteg/orgs/" + bundleOrgId + "/users";

		logger.log(Level.SEVERE, "[BundleUserSync] :: syncUserToBundle :: Initiating bundle user sync request for emailId :: {0}, bundleOrgId :: {1}, workspaceId :: {2}, applicationId :: {3}, payload :: {4}",
				new Object[]{emailId, bundleOrgId, workspaceId, applicationId, requestBody});

		// Any exception from the request, or from parsing the response as JSON, propagates to the
		// caller.
		String responseStr = ZohoOneAPIUtil.getResponseAsString(actionURL, queryParam, HttpClientFactory.HttpMethod.POST.name(), requestBody, true, false);
		JSONObject responseJson = new JSONObject(responseStr);

		// Success is judged by the status_code field inside the response body, and only 201
		// counts.
		int statusCode = AccountsUtil.getInt(responseJson.opt("status_code"));

		logger.log(Level.SEVERE, "[BundleUserSync] :: syncUserToBundle :: Received bundle API response for emailId :: {0}, bundleOrgId :: {1}, statusCode :: {2}, response :: {3}",
				new Object[]{emailId, bundleOrgId, statusCode, responseStr});

		if (statusCode != 201) {
			String responseMessage = responseJson.optString("message", "");
			String errorCode = ""; // No I18N

			// Only the code of the first entry in errors goes into the exception message.
			if (responseJson.has("errors")) {
				errorCode = responseJson.optJSONArray("errors").optJSONObject(0).optString("code", "");
			}
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE,
					String.format("Failed to sync user [%s] to bundle org [%d]. Status: %d, Error: %s, Message: %s",
							emailId, bundleOrgId, statusCode, errorCode, responseMessage));
		}
		// A 201 without users is treated as a failure too; the returned value is the users object,
		// and getJSONObject throws if it is not an object.
		if (!responseJson.has("users")) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_API_RESPONSE,
					String.format("Bundle API returned status:: 201 but 'users' key is missing in response for user [%s] in bundle org [%d]",
							emailId, bundleOrgId));
		}
		return responseJson.getJSONObject("users");
	}

	/**
	 * Tells the Directory org linked to this space that the Creator app account is deleted, with
	 * custom_action APPACCOUNT_STATUS. It does nothing when no Directory org is linked, and any
	 * exception is logged and swallowed, so callers are never interrupted.
	 */
	public static void dissociateDirectory(Long zid) {
		try {
			ZohoOneOrg zohoOneOrg = ZohoDirectoryUtil.getDirectoryAccount(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
			if (zohoOneOrg != null) {
				JSONObject json = new JSONObject();
				json.put("custom_action", "APPACCOUNT_STATUS");
				ZohoOneAPIUtil.sendServiceNotification(zohoOneOrg, zid, CREATOR, ZohoOneUtil.Action.APPACCOUNT.name(),
						ZohoOneUtil.Operation.DELETE, json, null);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while dissociating Directory zaaid- {0}", zid);
			logger.log(Level.SEVERE, "Exception", e);
		}
	}

	/**
	 * Returns the unified UI URL for the current Zoho One org, or null when there is no current
	 * org, when it does not support unified UI for the creator service, or when any exception
	 * occurs.
	 */
	public static String getLibraryURL() {
		String libraryURL = null;
		try {
			ZohoOneOrg zoOrg = ZohoOneUtil.getCurrentZohoOneOrg();
			logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] isZohoOne :: {0}", zoOrg != null);

			String appName = CREATOR;
			if ((zoOrg != null) && zoOrg.isUnifiedUISupported(appName)) {
			 	libraryURL = ZohoOneAPIUtil.getUnifiedUIURL(zoOrg, appName);
				logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] unifiedUIURL :: {0}", libraryURL);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while getting Unified Library URl", e);
		}
		return libraryURL;
	}

	/**
	 * Builds a unified UI redirect for serviceURL only when the org allows redirection and the
	 * login user is the super admin of the space whose screen name is sharedBy. In every other
	 * case, and on any exception, it returns null.
	 */
	public static String getRedirectUrlToIframe(ZohoOneOrg zoOrg, String serviceURL,String sharedBy) throws Exception {
		String redirectURL = null;
		try {
			boolean canRedirectToUnifiedUI = zoOrg.canRedirectToUnifiedUI(CREATOR);
			// The admin zuid belongs to the space that shared the content, resolved from its
			// screen name.
			Long adminZuidForSpaceId = SpaceUtil.getAdminZuidForSpaceId(SpaceUtil.getZidFromScreenName(sharedBy));
			String adminZuid = adminZuidForSpaceId != null ? adminZuidForSpaceId.toString() : "";

			// To check login user is super Admin or not
			boolean isSuperAdmin = ZohoCreatorUtil.getLoginUserZuid().equals(adminZuid);

			logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] zuid :: {0} , canRedirectToUnifiedUI :: {1} , serviceURL :: {2,e} , isSuperAdmin :: {3} , adminZuid :: {4}", new Object[]{ZohoCreatorUtil.getLoginUserZuid(), canRedirectToUnifiedUI, serviceURL, isSuperAdmin, adminZuid});
			if (canRedirectToUnifiedUI && isSuperAdmin) {
				// serviceURL is URL-encoded before it is embedded in the redirect URL.
				serviceURL = IAMEncoder.encodeURL(serviceURL);
				redirectURL = ZohoOneUtil.getRedirectURL(zoOrg.getOrgId(), "unifiedui", CREATOR, serviceURL, null);
				logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] Redirection URL :: {0,e}", redirectURL);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return redirectURL;
	}

	/**
	 * Gets the creator pricing version of the account.
	 *
	 * @param spaceId - the space id
	 * @return the bundle pricing view of the account.
	 * @throws Exception - if an error occurs while getting the creator pricing view
	 */
	public static String getPricingVersion(Long spaceId) throws Exception {
		return AccountProfile.getBundlePricingView(spaceId);
	}

	/**
	 * Checks whether Creator user disable action is allowed for a bundle-associated workspace.
	 * Not allowed for Zoho One orgs and for Creator+ orgs on a non-free plan.
	 *
	 * @param workSpaceId - Creator workspace id.
	 * @return a boolean value of whether user disable action is allowed
	 */
	public static boolean allowBundleUserDisableInCreator(long workSpaceId) {
		// Starts true, so a missing bundle org or any exception allows disabling.
		boolean allowUserDisable  = true;
		try {
			ZohoOneOrg zoOrg = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), workSpaceId);
			if (zoOrg != null) {
				if (zoOrg.isZohoOne()) {
					allowUserDisable = false;
				} else if (zoOrg.isCreatorPlus() && ZCPlanMeta.getInstance().getCurrentPlanNo() != CreatorPlan.FREE.getPlanNo()) {
					allowUserDisable = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "UpdatePlanImpl :: Users :: disableCheckException :: allowBundleUserDisableInCreator", e);
		}
		return allowUserDisable;
	}

	/**
	 * Grants setup access to super admins always, to account administrators only in C6 accounts,
	 * and otherwise to users with setup permission. Any exception yields false.
	 */
	public static boolean isZOUUISetupAccessible(long workSpaceId, long currentUserZuid) {
		boolean isSetupAccessible = false;

			try {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
			// The id is unboxed into a primitive, so a missing user id throws here and the method
			// returns false.
			long userId = zohoCreatorBean.getUserIdFromZuid(currentUserZuid);
			boolean isSuperAdmin = zohoCreatorBean.isSuperAdmin(currentUserZuid);
				if(isSuperAdmin) {
					isSetupAccessible = true;
				}
				else if(SpaceUtil.isC6Account(workSpaceId)) {
					isSetupAccessible =zohoCreatorBean.isAccountAdministrator(userId);
				}
				else {
					isSetupAccessible = zohoCreatorBean.isSetupPermitted(userId);
				}
			}
			catch (Exception e) {
			logger.log(Level.SEVERE, "Dashboard access :: isZOUUISetupAccessible :: Exception", e);
			}
		return isSetupAccessible;
	}

	/**
	 * Inserts a new Developer profile (TYPE 3) for the application on every call, with the super
	 * admin as creator, and describes it in the JSON shape used by buildDepartmentProfiles. It
	 * does not look for an existing profile first. C6 accounts get the NORMAL service org role for
	 * developers and others MODERATOR, with has_permission false.
	 */
	public static org.json.JSONObject createDeveloperProfile(Long zid,Long applicationId, boolean isC6Account) throws Exception {
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", zid.toString());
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
        JSONObject  profilesInfo = new JSONObject();
		profilesInfo.put("profile_id", (Long) profileRow.get("PROFILE_ID"));
		profilesInfo.put("profile_name", "Developer");
		if(isC6Account){
			profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
		}else{
			profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
		}
		profilesInfo.put("is_developer", true);
		profilesInfo.put("has_permission", false);

		return profilesInfo;
	}

		/**
		 * Checks whether creator super admin is present in provided list of zuid
		 *
		 * @param superAdminZuid - creator super admin zuid
		 * @param zuidList - list of zuid need to check whether super admin zuid present or not using same.
		 * @throws Exception
		 * @return a boolean value of whether super admin present or not.
		 */
		public static boolean isCreatorSuperAdminPresent(long superAdminZuid, Long[] zuidList) throws Exception {
			// Null entries are skipped and each Long is unboxed before comparison, so values match
			// by number; for example [null, 42] with superAdminZuid 42 gives true. A null array
			// throws.
			return Arrays.stream(zuidList).filter(Objects::nonNull).anyMatch(zuid -> zuid == superAdminZuid);
		}

		/**
		 * Get Developer profiles of the given departments of creator workspace
		 * @param workspaceId - creator space id
		 * @param departmentArray - the application ids of the departments
		 * @return a list of developer profiles of the given departments
		 */
		public static List<Long> getDeveloperProfileList (long workspaceId, List<Long> departmentArray) throws Exception {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workspaceId));
			List<Long> developerProfilesList = new ArrayList<>();
			// The profile is found by the name Developer here, whereas the assignment methods find
			// it by TYPE 3; apps without it are skipped and input order is kept.
			for (Long appId:departmentArray) {
				Profiles devProfile = zohoCreatorBean.getApplication(appId).getResource().getProfileEntity("Developer");
				if (devProfile != null) {
					developerProfilesList.add(devProfile.getProfileId());
				}
			}
			return developerProfilesList;
		}

		public static boolean isV6ZODevUserManagementAllowed(long workSpaceId) throws Exception {
			// The bean name used here is ZohoCreatorBean, unlike ZohoCreatorBeanST elsewhere in
			// this class; feature id 638 decides the answer.
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBean", String.valueOf(workSpaceId));
			return zohoCreatorBean.getIsFeatureEnabled(638);
		}

	public static void syncBundleUserManagementRoleForDeveloper(long workSpaceId, boolean userManagementEnabled) throws Exception {

	// Runs only for Zoho One associated C6 accounts; any other account returns without changes.
	if (!SpaceUtil.isZohoOneAssociatedC6Account(workSpaceId)) {
		return;
	}

	// Selects users holding a profile named Developer by joining MyUsers to MyAppUsers,
	// WebApplication and Profiles.
	SelectQuery selectQuery = new SelectQueryImpl(new Table("MyUsers"));
	selectQuery.addSelectColumn(new Column("MyUsers", "CONFIRMATION_STATUS"));
	selectQuery.addSelectColumn(new Column("MyUsers", "ZUID"));
	selectQuery.addSelectColumn(new Column("MyUsers", "EMAIL_ID"));
	selectQuery.addSelectColumn(new Column("MyAppUsers", "USER_ID"));
	selectQuery.addSelectColumn(new Column("Profiles", "PROFILE_ID"));

	Join myUserJoin = new Join("MyUsers", "MyAppUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
	selectQuery.addJoin(myUserJoin);

	Join applicationJoin = new Join("MyAppUsers", "WebApplication", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2);
	selectQuery.addJoin(applicationJoin);

	Join profileJoin = MyAppUsers.getReversedProfileIdJoin(2);
	selectQuery.addJoin(profileJoin);


	// Further filters compare user STATUS with DELETED, ZUID with 0, CONFIRMATION_STATUS with
	// ACCEPTED, profile NAME with Developer and APP_TYPE with 6.
	Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED.getValue(), 1);
	criteria = criteria.and(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0, 5));
	criteria = criteria.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.ACCEPTED, 0));
	criteria = criteria.and(ZCCriteria.get(Column.getColumn("Profiles", "NAME"), "Developer", 0));
	criteria = criteria.and(ZCCriteria.get(Column.getColumn("WebApplication", "APP_TYPE"), 6, 1));
	selectQuery.setCriteria(criteria);

	// The target service org role value is 1 when user management is enabled and 0 otherwise.
	int serviceOrgRole = userManagementEnabled ? 1 : 0;

	// Try-with-resources closes the data set; a failure opening or iterating it is logged and
	// rethrown.
	try (ZCDataSet zcDataSet = CreatorDataAccess.getDBAccess().getDataSet(selectQuery, new SelectQueryOptions())) {
		while (zcDataSet.next()) {
			Long zuid = 0l;
			try {
				// Values are read by 1-based position in the select list (2 ZUID, 3 EMAIL_ID, 4
				// USER_ID, 5 PROFILE_ID), so reordering the select columns breaks these reads.
				zuid = (Long) zcDataSet.getValue(2);
				String email = (String) zcDataSet.getValue(3);
				Long userId = (Long) zcDataSet.getValue(4);
				Long profileId = (Long) zcDataSet.getValue(5);

				ServiceOrgMember orgMember = IAMProxy.getInstance().getServiceOrgAPI().getMember(AccountsConstants.OrgType.CREATOR.getType(), workSpaceId, zuid);

				// The role is changed only for existing service org members whose role differs, so
				// a repeated run with the same flag updates nothing.
				if (orgMember != null && orgMember.getUserRole() != serviceOrgRole) {
					boolean isRoleUpdated = IAMProxy.getInstance().getServiceOrgAPI().updateMemberRole(AccountsConstants.OrgType.CREATOR.getType(), workSpaceId, zuid, serviceOrgRole);
					logger.log(Level.SEVERE, " EnableUserManagementForIIFLDeveloper :: ZUID - {0} :: email - {1} :: userId - {2} :: profileId - {3} :: IsRoleUpdated - {4}", new Object[]{zuid, email, userId, profileId, isRoleUpdated});
				}
			} catch (Exception e) {
				// A failure for one user is logged with its zuid, and the loop moves on to the
				// next row.
				logger.log(Level.SEVERE, "EnableUserManagementForIIFLDeveloper :: user exception - zuid : {0} :: error message {1}", new Object[]{zuid, e.getMessage()});
				}
			}
	} catch (Exception e) {
		logger.log(Level.SEVERE, "EnableUserManagementForIIFLDeveloper :: exception - ", e);
		throw e;
		}
	}

	/**
	 * Describes a fixed list of five gallery apps for a space, adding to each entry its app name,
	 * gallery UUID and whether the client space has installed it. Facts about the client space are
	 * read through clientBean and facts about the developer space through developerBean.
	 */
	public static JSONObject getGalleryAppsForZohoOneSpaces(long spaceId, long galleryAppDeveloperSpaceId) throws Exception {
		final MangoBean clientBean = MangoBean.newBiter(String.valueOf(spaceId));
		final MangoBean developerBean = MangoBean.newBiter(String.valueOf(galleryAppDeveloperSpaceId));

		// To find out the installed state of the app
		final Map<Long, Set<Long>> sourceAppIdVsInstalledAppIds = clientBean.sourBite(DevZoneDAOUtil::getSourceAppIdVsAppIdFromApplicationProperty);

		// To find out the gallery app UUIDs
		final Map<Long, String> sourceAppIdVsAppUUID = developerBean.sourBite(MarketplaceAppsUtil::getAppIdVsAppUUID);

		// To find out app id in the environment
		final Map<Long, Long> baseAppIdVsSourceAppId = developerBean.sourBite(
				() -> {
					// The development environment's id selects the map from base app ids to the
					// ids used as source app ids below.
					final long envId = MetaManagerBeanImpl.getInstance().getEnvironments().getDevelopmentEnvironment().getEnvironmnetID();
					return EnvironmentUtil.getBaseAppId_Vs_EnvAppID(envId);
		});

		// Fills one config object in place and returns it; checked exceptions are wrapped in
		// RuntimeException so the Function can be applied in the loop.
		final Function<JSONObject, JSONObject> getAppDetails = appJson -> {
			try {
				return developerBean.sourBite(() -> {
					final ZCApplication baseApp = MetaManagerBeanImpl.getInstance().getApplication(appJson.getString("gallery_app_link_name"));
					// The map value is unboxed into a long, so a base app with no entry makes the
					// whole call fail.
					final long sourceAppId = baseAppIdVsSourceAppId.get(baseApp.getApplicationId());

					appJson.put("service_name", CREATOR);
					appJson.put("gallery_app_name", baseApp.getWebApplicationEntity().getApplicationName());
					appJson.put("gallery_app_uuid", sourceAppIdVsAppUUID.get(sourceAppId));
					// The app counts as installed when the client's set for this source app id is
					// non-empty; an absent id counts as an empty set.
					appJson.put("is_app_installed", !sourceAppIdVsInstalledAppIds.getOrDefault(sourceAppId, Collections.emptySet()).isEmpty());
					return appJson;
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};

		// Each config supplies gallery_app_link_name, space_name and description, which pass
		// unchanged into the output.
		final List<Map<String, String>> galleryAppConfigs = List.of(
				Map.of(
						"gallery_app_link_name", "certification-management",
						"space_name", "personal",
						"description", "Simplify certification management with real-time tracking, expiry reminders, and easy renewals."
				),
				Map.of(
						"gallery_app_link_name", "license-renewals",
						"space_name", "organization",
						"description", "Monitor license validity, receive timely alerts, and handle renewals without hassle."
				),
				Map.of(
						"gallery_app_link_name", "candidate-screening",
						"space_name", "hr",
						"description", "Manage candidate background checks effortlessly with automated workflows and real-time status tracking."
				),
				Map.of(
						"gallery_app_link_name", "loyalty-program",
						"space_name", "sales",
						"description", "Design and manage loyalty programs, track customer points, and drive customer retention."
				),
				Map.of(
						"gallery_app_link_name", "loan-management",
						"space_name", "finance",
						"description", "Oversee loan approvals, repayment schedules, and outstanding balances to ensure accurate tracking and timely follow-ups."
				)
		);

		// The output is {"galleryApps":[...]}, in the order of the configs.
		final JSONArray galleryAppsArray = new JSONArray();
		for (Map<String, String> config : galleryAppConfigs) {
			final JSONObject appJson = new JSONObject(config);
			galleryAppsArray.put(getAppDetails.apply(appJson));
		}
		return new JSONObject().put("galleryApps", galleryAppsArray);
	}

	/**
	 * Installs a marketplace app into space zid. developerScope must be a decimal number, or
	 * Long.parseLong throws NumberFormatException.
	 */
	public static String installGalleryAppForZohoOneSpaces(String developerScope, Long zid, Long applicationId, Long loginUserZUID) throws Exception {
		return MarketplaceUtil.installApp(
				String.valueOf(zid),
				Long.parseLong(developerScope),
				applicationId,
				loginUserZUID,
				false
		);
	}

	/**
	 * Lists each environment with its display and link names and with access and publish both
	 * false; only the environment type of each pair is read.
	 */
	public static JSONArray buildDepartmentEnvironments(List<Pair<Long, AccountMeta.EnvironmentType>> envApps) {
		JSONArray envArray = new JSONArray();
		for (Pair<Long, AccountMeta.EnvironmentType> envApp : envApps) {
			AccountMeta.EnvironmentType envType = envApp.getRight();
			envArray.put(new JSONObject()
					.put("stage_display_name", envType.getDisplayName())
					.put("stage_link_name", envType.getLinkName())
					.put("can_access", false)
					.put("can_publish", false));
		}
		return envArray;
	}

	/**
	 * Describes every profile of the application. Administrator maps to MODERATOR, with
	 * has_permission true unless the app uses the permission model; Developer maps to NORMAL on C6
	 * and MODERATOR otherwise; every other profile maps to NORMAL. For Zoho One associated
	 * workspaces lacking a Developer profile, one is created in the database and appended.
	 */
	public static JSONArray buildDepartmentProfiles(LoginUserWorkspaceContext loginUserWorkspaceContext, WebApplicationContext webApplicationContext) throws Exception {
		JSONArray departmentProfiles = new JSONArray();
		boolean hasDeveloperProfile = false;

		List<ProfileProcessor.ProfileBean> userProfiles = ProfileProcessorImpl.getInstance().getAllUserProfilesOfApp(webApplicationContext.getApplicationId());
		for (ProfileProcessor.ProfileBean profileBean : userProfiles) {
			JSONObject profileInfo = new JSONObject();
			profileInfo.put("profile_id", profileBean.getProfileId());
			profileInfo.put("profile_name", profileBean.getName());

			switch (profileBean.getName()) {
				case "Administrator":
					profileInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
					profileInfo.put("has_permission", !webApplicationContext.isPermissionModelApp());
					break;
				case "Developer":
					hasDeveloperProfile = true;

					if (loginUserWorkspaceContext.getCreatorVersion() == Workspace.CreatorVersion.CREATOR_6) {
						profileInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
					} else {
						profileInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
					}

					profileInfo.put("is_developer", true);
					profileInfo.put("has_permission", false);
					break;
				default:
					profileInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
					break;
			}

			// C5 workspaces linked to Zoho One also get is_administrator, true only for the
			// profile named Administrator.
			if (loginUserWorkspaceContext.getCreatorVersion() == Workspace.CreatorVersion.CREATOR_5 &&
				loginUserWorkspaceContext.isZohoOneAssociatedWorkspace()) {
				profileInfo.put("is_administrator", "Administrator".equals(profileBean.getName()));
			}
			departmentProfiles.put(profileInfo);
		}

		// createDeveloperProfile writes a new Profiles row, so building this list can change
		// stored data.
		if (!hasDeveloperProfile && loginUserWorkspaceContext.isZohoOneAssociatedWorkspace()) {
			departmentProfiles.put(createDeveloperProfile(loginUserWorkspaceContext.getWorkspaceId(),
					webApplicationContext.getApplicationId(),
					loginUserWorkspaceContext.getCreatorVersion() == Workspace.CreatorVersion.CREATOR_6
					)
			);
		}

		return departmentProfiles;
	}

	/**
	 * Describes every role of the application with id, name and description, adding parent_role_id
	 * only for roles that have a parent.
	 */
	public static JSONArray buildDepartmentRoles(LoginUserWorkspaceContext loginUserWorkspaceContext, WebApplicationContext webApplicationContext) throws Exception {
		JSONArray departmentRoles = new JSONArray();
		List<RoleProcessor.RoleBean> userRoles = RoleProcessorImpl.getInstance().getAllUserRolesOfApp(webApplicationContext.getApplicationId());
		for (RoleProcessor.RoleBean roleBean : userRoles) {
			JSONObject roleInfo = new JSONObject();
			roleInfo.put("role_id", roleBean.getRoleId());
			roleInfo.put("role_name", roleBean.getName());
			// The stored description is bytes decoded with UTF support; a null or empty
			// description is replaced by a generic text.
			String roleDescription = Objects.nonNull(roleBean.getDescription()) ? AppScriptUtil.byteToStringUTFSupport(roleBean.getDescription()) : "";
			roleInfo.put("role_desc", roleDescription.isEmpty() ? "Set of responsibilities specific to a job position in an organization" : roleDescription);
			if (Objects.nonNull(roleBean.getParentRoleId())) {
				roleInfo.put("parent_role_id", roleBean.getParentRoleId());
			}

			if (loginUserWorkspaceContext.getCreatorVersion() == Workspace.CreatorVersion.CREATOR_5 &&
				loginUserWorkspaceContext.isZohoOneAssociatedWorkspace()) {
				// In C5 Zoho One workspaces, a role without a parent is marked as administrator.
				roleInfo.put("is_administrator", Objects.isNull(roleBean.getParentRoleId()));
			}

			departmentRoles.put(roleInfo);
		}
		return departmentRoles;
	}

	/**
	 * Copies the stored icon properties into departmentInfo. When none are stored, it derives an
	 * alphabet icon from the application name, with type "3" and that icon's default colour.
	 */
	public static void buildDepartmentAppIcon(WebApplicationContext webApplicationContext, JSONObject departmentInfo) throws Exception {
		// 15: icon type, 16: icon value, 17: icon theme
		List<Pair<Integer, String>> appIconProperties = ApplicationProperties.getApplicationProperties(
				webApplicationContext.getApplicationId(),
				List.of(15,
						16,
						17)
		);

		if (appIconProperties.isEmpty()) {
			String alphabetIcon = ZohoCreatorUtil.getAlphabetIcon(webApplicationContext.getApplicationName());
			departmentInfo.put("app_icon_value", alphabetIcon);
			departmentInfo.put("app_icon_type", "3");
			departmentInfo.put("app_icon_theme", ZohoCreatorUtil.getDefaultIconColor(alphabetIcon));
		} else {
			// Only the properties found are copied, so a partial set leaves the other keys unset;
			// any other property id throws IllegalArgumentException.
			for (Pair<Integer, String> appIconProperty : appIconProperties) {
				switch (appIconProperty.getLeft()) {
					case 15:
						departmentInfo.put("app_icon_type", appIconProperty.getRight());
						break;
					case 16:
						departmentInfo.put("app_icon_value", appIconProperty.getRight());
						break;
					case 17:
						departmentInfo.put("app_icon_theme", appIconProperty.getRight());
						break;
					default:
						throw new IllegalArgumentException(String.format("Invalid Application Icon Property: '%d'", appIconProperty.getLeft()));
				}
			}
		}
	}

	/**
	 * Identifies the user by zuid, then adds the shared permission fields.
	 */
	public static void buildOrgUserPermissionInfo(LoginUserWorkspaceContext loginUserWorkspaceContext, OrgUser orgUser, OrgUserPermissionContext orgUserPermissionContext, Long zohoUserId, JSONObject orgUserPermissionInfo) {
		orgUserPermissionInfo.put("zuid", zohoUserId);
		buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, orgUserPermissionInfo);
	}

	/**
	 * Identifies the user by email instead, then adds the same shared fields.
	 */
	public static void buildOrgUserPermissionInfo(LoginUserWorkspaceContext loginUserWorkspaceContext, OrgUser orgUser, OrgUserPermissionContext orgUserPermissionContext, String emailId, JSONObject orgUserPermissionInfo) {
		orgUserPermissionInfo.put("email_id", emailId);
		buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, orgUserPermissionInfo);
	}

	/**
	 * Writes is_active, iam_sorg_role and a permission object whose keys depend on the Creator
	 * version; any other version throws IllegalArgumentException.
	 */
	private static void buildOrgUserPermissionInfo(LoginUserWorkspaceContext loginUserWorkspaceContext, OrgUser orgUser, OrgUserPermissionContext orgUserPermissionContext, JSONObject orgUserPermissionInfo) {
		orgUserPermissionInfo.put("is_active", orgUser.getActivityStatus() == User.ActivityStatus.ACTIVE);
		orgUserPermissionInfo.put("iam_sorg_role", getServiceOrgMemberRole(loginUserWorkspaceContext, orgUser, orgUserPermissionContext).getRoleInt());

		EnumSet<OrgUser.Permission> accountPermissions = orgUser.getAccountPermissions();
		JSONObject userPermissionInfo = new JSONObject();
		switch (loginUserWorkspaceContext.getCreatorVersion()) {
			// In C6 the permission object holds only is_administrator, while the privileges array
			// with the CREATE_APP entry goes on the outer object.
			case CREATOR_6:
				userPermissionInfo.put("is_administrator", hasPermission(accountPermissions, OrgUser.Permission.ADMINISTRATOR));

				JSONArray userPermissionInfoArray = new JSONArray();
				userPermissionInfoArray.put(new JSONObject()
						.put("privilege_id", OrgUser.Permission.CREATE_APP.getIntValue())
						.put("is_selected", hasPermission(accountPermissions, OrgUser.Permission.CREATE_APP)));
				orgUserPermissionInfo.put("privileges", userPermissionInfoArray);
				break;
			case CREATOR_5:
				// In C5 a super admin gets all three permissions true, whatever its stored
				// permissions are.
				boolean isSuperAdmin = orgUser.getRole() == OrgUser.Role.SUPER_ADMIN;
				userPermissionInfo.put("create_application", isSuperAdmin || hasPermission(accountPermissions, OrgUser.Permission.CREATE_APP));
				userPermissionInfo.put("account_setup", isSuperAdmin || hasPermission(accountPermissions, OrgUser.Permission.SETUP));
				userPermissionInfo.put("subscription", isSuperAdmin || hasPermission(accountPermissions, OrgUser.Permission.SUBSCRIPTION));
				break;
			default:
				throw new IllegalArgumentException(String.format("Invalid Creator Version: '%s'", loginUserWorkspaceContext.getCreatorVersion()));

		}
		orgUserPermissionInfo.put("permission", userPermissionInfo);
	}

	/**
	 * Super admins are ADMIN in both versions. Otherwise C6 users are MODERATOR when they hold
	 * ADMINISTRATOR, administer any app, or, where Zoho One user management is allowed, develop
	 * any app without environments. C5 users are MODERATOR with SETUP or CREATE_APP, or as owner,
	 * administrator or developer of any app. Everyone else is NORMAL.
	 */
	private static AppServiceMember.UserRole getServiceOrgMemberRole(LoginUserWorkspaceContext loginUserWorkspaceContext, OrgUser orgUser, OrgUserPermissionContext orgUserPermissionContext) {
		if (orgUser.getRole() == OrgUser.Role.SUPER_ADMIN) {
			return AppServiceMember.UserRole.ADMIN;
		}
		EnumSet<OrgUser.Permission> accountPermissions = orgUser.getAccountPermissions();

		switch (loginUserWorkspaceContext.getCreatorVersion()) {
			case CREATOR_6:
				boolean isC6Moderator = hasPermission(accountPermissions, OrgUser.Permission.ADMINISTRATOR) ||
										orgUserPermissionContext.isAppAdministratorOfAnyApp() ||
										(loginUserWorkspaceContext.isZohoOneUserManagementAllowed() && orgUserPermissionContext.isDeveloperOfAnyNonEnvApp());
				return isC6Moderator ? AppServiceMember.UserRole.MODERATOR : AppServiceMember.UserRole.NORMAL;
			case CREATOR_5:
				boolean isC5Moderator = hasPermission(accountPermissions, OrgUser.Permission.SETUP) ||
										hasPermission(accountPermissions, OrgUser.Permission.CREATE_APP) ||
										orgUserPermissionContext.isAppOwnerOfAnyApp() ||
										orgUserPermissionContext.isAdministratorOrDeveloperOfAnyApp();
				return isC5Moderator ? AppServiceMember.UserRole.MODERATOR : AppServiceMember.UserRole.NORMAL;
			default:
				throw new IllegalArgumentException(String.format("Invalid Creator Version: '%s'", loginUserWorkspaceContext.getCreatorVersion()));
		}
	}

	/**
	 * A null permission set counts as holding nothing.
	 */
	public static boolean hasPermission(EnumSet<OrgUser.Permission> accountPermissions, OrgUser.Permission permission) {
		return Objects.nonNull(accountPermissions) && accountPermissions.contains(permission);
	}

	/**
	 * Reduces a user's per-app contexts to one summary, returning at the first app that qualifies.
	 * It returns empty when no app qualifies, and for an empty list the version is never checked.
	 */
	public static Optional<OrgUserPermissionContext> getOrgUserPermissionContext(List<OrgAppUserPermissionContext> orgAppUserPermissionContexts, Workspace.CreatorVersion creatorVersion) {
		OrgUserPermissionContext.Builder orgUserPermissionContextBuilder = OrgUserPermissionContext.newBuilder(creatorVersion);

		for (OrgAppUserPermissionContext orgAppUserPermissionContext : orgAppUserPermissionContexts) {
			switch (creatorVersion) {
				case CREATOR_6:
					// In C6 an admin app, or a developer app without environments, ends the
					// search, so order matters: [developer of a non-env app, admin of another]
					// yields only the developer flag.
					if (orgAppUserPermissionContext.isAppAdmin()) {
						return Optional.of(orgUserPermissionContextBuilder
								.withIsAppAdministratorOfAnyApp(true)
								.build());
					} else if (orgAppUserPermissionContext.isAppDeveloper() && !orgAppUserPermissionContext.isEnvEnabledApp()) {
						return Optional.of(orgUserPermissionContextBuilder
								.withIsDeveloperOfAnyNonEnvApp(true)
								.build());
					}
					break;
				case CREATOR_5:
					// In C5 the first app where the user is administrator or developer decides;
					// the app owner flag comes from isAppAdministrator of that app alone.
					if (orgAppUserPermissionContext.isAppAdministrator() || orgAppUserPermissionContext.isAppDeveloper()) {
						return Optional.of(orgUserPermissionContextBuilder
								.withIsAppOwnerOfAnyApp(orgAppUserPermissionContext.isAppAdministrator())
								.withIsAdministratorOrDeveloperOfAnyApp(true)
								.build());
					}
					break;
				default:
					throw new IllegalArgumentException(String.format("Invalid Creator Version: '%s'", creatorVersion));
			}
		}
		return Optional.empty();
	}

	/**
	 * Produces one entry per app context. App admins get fixed values with app_zarid 1, and app
	 * users get profile, role, developer flag, computed app_zarid and status. A context that is
	 * neither carries only department_id and the staging fields. Environment-enabled apps add
	 * stages and force is_active to true.
	 */
	public static JSONArray buildDepartmentPermissionInfo(LoginUserWorkspaceContext loginUserWorkspaceContext, List<OrgAppUserPermissionContext> orgAppUserPermissionContexts, long userId) {
		JSONArray departmentPermissionInfoArray = new JSONArray();
		for (OrgAppUserPermissionContext orgAppUserPermissionContext : orgAppUserPermissionContexts) {
			JSONObject departmentPermissionInfo = new JSONObject();
			departmentPermissionInfo.put("department_id", orgAppUserPermissionContext.getApplicationId());
			if (orgAppUserPermissionContext.isAppAdmin()) {
				departmentPermissionInfo.put("app_role_id", 1);
				departmentPermissionInfo.put("app_id", orgAppUserPermissionContext.getApplicationId());
				departmentPermissionInfo.put("user_id", userId);
				departmentPermissionInfo.put("app_zarid", 1);
				departmentPermissionInfo.put("is_active", true);
			} else if (orgAppUserPermissionContext.isAppUser()) {
				int appZarid = getAppZarid(loginUserWorkspaceContext, orgAppUserPermissionContext);

				departmentPermissionInfo.put("profile_id", orgAppUserPermissionContext.getProfileId());
				departmentPermissionInfo.put("role_id", orgAppUserPermissionContext.getRoleId());
				departmentPermissionInfo.put("is_developer", orgAppUserPermissionContext.isAppDeveloper());
				departmentPermissionInfo.put("app_zarid", appZarid);
				departmentPermissionInfo.put("is_active", orgAppUserPermissionContext.getAppUserStatus() == AppUser.Status.ACTIVE);
			}

			departmentPermissionInfo.put("is_staging_enabled", orgAppUserPermissionContext.isEnvEnabledApp());

			if (orgAppUserPermissionContext.isEnvEnabledApp()) {
				departmentPermissionInfo.put("stages", buildEnvironmentStagesInfo(orgAppUserPermissionContext));
				departmentPermissionInfo.put("is_active", true);
			}
			departmentPermissionInfoArray.put(departmentPermissionInfo);
		}

		return departmentPermissionInfoArray;
	}

	/**
	 * Gives 2 for app administrators. For developers it gives 1 in C5, or in other versions only
	 * when Zoho One user management is allowed and the app has no environments; otherwise it gives
	 * 0. For example, a C6 developer on an environment-enabled app gets 0.
	 */
	private static int getAppZarid(LoginUserWorkspaceContext loginUserWorkspaceContext, OrgAppUserPermissionContext orgAppUserPermissionContext) {
		int appZarid = 0;
		if (orgAppUserPermissionContext.isAppAdministrator()) {
			appZarid = 2;
		} else if (orgAppUserPermissionContext.isAppDeveloper()) {
			final boolean isC5Developer = loginUserWorkspaceContext.getCreatorVersion() == Workspace.CreatorVersion.CREATOR_5;
			final boolean isC6Developer = loginUserWorkspaceContext.isZohoOneUserManagementAllowed() && !orgAppUserPermissionContext.isEnvEnabledApp();
			appZarid = isC5Developer || isC6Developer ? 1 : 0;
		}
		return appZarid;
	}

	/**
	 * Returns two entries, development then stage, each with access and publish rights taken from
	 * the context; production is not listed.
	 */
	private static JSONArray buildEnvironmentStagesInfo(OrgAppUserPermissionContext orgAppUserPermissionContext) {
		JSONArray envArray = new JSONArray();
		AccountMeta.EnvironmentType devEnvType = orgAppUserPermissionContext.getDevEnvApp().getRight();
		envArray.put(new JSONObject()
				.put("stage_display_name", devEnvType.getDisplayName())
				.put("stage_link_name", devEnvType.getLinkName())
				.put("can_access", orgAppUserPermissionContext.hasDevAppDeveloperAccessPermission())
				.put("can_publish", orgAppUserPermissionContext.hasDevToStageAppPublishPermission())
		);

		AccountMeta.EnvironmentType stageEnvType = orgAppUserPermissionContext.getStageEnvApp().getRight();
		envArray.put(new JSONObject()
				.put("stage_display_name", stageEnvType.getDisplayName())
				.put("stage_link_name", stageEnvType.getLinkName())
				.put("can_access", orgAppUserPermissionContext.hasStageAppDeveloperAccessPermission())
				.put("can_publish", orgAppUserPermissionContext.hasStageToProductionAppPublishPermission())
		);
		return envArray;
	}
}
