/*
 * Connects Creator accounts and applications to an org directory service: it asks ZohoOneAPIUtil
 * whether an account or app may be created, adds users to the directory, lists an app's members,
 * sends account-removal notices and builds unified UI URLs. The two developer methods assign the
 * single "Developer" profile of one application to a user, either through AppUserProcessor for
 * permission-model apps or by writing Profiles and MyAppUsers rows directly. Both look up the
 * account's ZohoCreatorBean and Persistence by zid, so every read and write goes to that account's
 * store. Most directory calls catch their own exceptions and return null or a default instead of
 * throwing.
 */
package com.adventnet.zoho.zohoone;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.chain.context.BaseContext;
import com.zoho.creator.chain.edit.context.UsersUpdateContext;
import com.zoho.creator.chain.edit.processor.UsersProcessor;
import com.zoho.creator.chain.liveupdate.util.CommonUtil;
import com.zoho.creator.edit.userpermission.AppUserContext;
import com.zoho.creator.edit.userpermission.AppUserProcessor;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.metaobject.ZCAccount;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.zohoone.ZohoDirectoryUtil;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;

import java.util.ArrayList;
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
     * App name passed to every directory call in this class: the create checks, addUser, the
     * x_app_name query parameter, service notifications and the unified UI lookups.
     */
    private static final String CREATOR = "creator";
  
    /**
     * Returns whatever the one-argument-set isAllowedToCreate call yields for this zuid; on
     * "local" and "dev" setups it returns null without calling out at all.
     */
    public static String canCreateCreatorAccount(Long zuid) {
		if (!(DataModelConstants.ZC_SETUPNAME.equals("local")||DataModelConstants.ZC_SETUPNAME.equals("dev"))) {
			String errorRedirectURL = null;
			try {
				// zuid is unboxed here, so a null zuid throws inside the try and ends up as a null
				// result, the same value the local/dev path returns.
				errorRedirectURL = ZohoOneAPIUtil.isAllowedToCreate(zuid.longValue(), CREATOR);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorAccount Exception - ", ex);
			}
			// Logged whether or not the call failed, so a null in this line can mean either "no
			// redirect" or "the call threw".
			logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorAccount - Zuid {0}, errorRedirectURL - {1}", new Object[] { zuid, errorRedirectURL });
			return errorRedirectURL;
		}

		return null;
    }

	/**
	 * Defaults to allowing creation: only a reachable response that carries "is_allowed" can turn
	 * the answer to false.
	 */
	public static boolean canCreateCreatorApplication(Long zuid, Long spaceId) {
		boolean isAllowedToCreateApp = true;
		if (!(DataModelConstants.ZC_SETUPNAME.equals("local") || DataModelConstants.ZC_SETUPNAME.equals("dev"))) {
			try {
				if (zuid != null) {
					// A missing spaceId falls back to the current space; if that is null as well,
					// the unboxing in the next check throws and the catch keeps the default true.
					spaceId = spaceId != null ? spaceId : AppCreatorUtil.getZohoSpaceId();
					if (spaceId > 0) {
						// The filter asks about custom app creation in one space; for spaceId 42
						// the query string is "filter_custom_app_create=true&filter_zaaid=42".
						// This overload returns a JSONObject, unlike the String overload used for
						// accounts.
						JSONObject canCreateAppResponse = ZohoOneAPIUtil.isAllowedToCreate(zuid.longValue(), CREATOR, "filter_custom_app_create=true&filter_zaaid=" + spaceId);
						// Traced cases: {"is_allowed":false} gives false, {} gives true, and a
						// null response gives true. A non-boolean value under "is_allowed" makes
						// optBoolean return false.
						isAllowedToCreateApp = canCreateAppResponse != null && canCreateAppResponse.has("is_allowed") ? canCreateAppResponse.optBoolean("is_allowed") : true;
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorApplication Exception - ", ex);
			}
			logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: canCreateCreatorApplication - Zuid {0}, isAllowedToCreateApp - {1}", new Object[] { zuid, isAllowedToCreateApp });
			return isAllowedToCreateApp;
		}
		return true;
	}

		/*
	* Method to handle the updation of developer of the application.
	*/

	public static boolean addZohoDeveloper(Long zid, Long applicationId, CreatorUser user, Long zuid, String status) throws Exception,ZohoOneException
	{

		// The bean and persistence are keyed by the zid string, so all user, profile and app
		// lookups below belong to that account.
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
		Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(Long.toString(zid));
		// Null when the zuid has no user row in this account yet; that null later picks the invite
		// path instead of the direct MyAppUsers write.
		Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
					
					logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: User Status  {0}", new Object[]{status});
					ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);

					// Permission-model apps hand the whole assignment to AppUserProcessor; other
					// apps fall through to the manual Profiles/MyAppUsers logic in the else
					// branch.
					if(app.isPermissionModelApp()){

						logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: Permission Model Application");

						String permissionSetName = "Developer";

                        
						        ZCAccount account = zohoCreatorBean.getAccount();
                                Long appId = app.getApplicationId();

                                AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
                                AppUserContext context = new AppUserContext(actionStatus);
                                AppUserProcessor processor = new AppUserProcessor(context);
                                context.setAppId(appId);

								String emailIds = user.getPrimaryEmail();
								HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
								Locale locale   = AppCreatorUtil.getLocale(request);
								// Only a non-blank email list is split and checked; a blank one
								// leaves the context without email ids and relies on the user id
								// list alone.
								if (emailIds != null && !emailIds.trim().equals("")) {
									String[] emailArray = emailIds.split(",");
									List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);
									
									if (!secEmails.isEmpty()) {

										if (emailArray.length <= 1) {
											logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1}",new Object[]{AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg")});
											throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg"));
										}

										if (secEmails.size() >= 1) {
											String secEmailString = StringUtils.join(secEmails, "<br>");
											logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0} <br> {1} <br> {2} <br> {3,e}",new Object[]{AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtryagain"),secEmailString});
											throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtryagain") + "<br>" +secEmailString);
										}

									}
									context.setEmailIds(emailArray);
								}

								context.setProfileName(permissionSetName);
                                context.setProfileDescription("Developer");
								// The developer always gets the application's root role, the same
								// role the non-permission-model path uses.
								context.setRoleId(zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId());
								context.setApplication(app);
								context.setUserStatus(status);
                                context.setAccount(account);
								context.setIsZohoOne(true);
								context.setDeveloper(true);
                                context.setNotificationEnabled(false);
								ArrayList<Long> userList = new ArrayList<Long>();

								// currentUserId is added even when it is null; the processor
								// receives that list unchanged.
								userList.add(currentUserId);

								context.setUserId(userList);
								context.setUserType(3);

								// Runs with notifications disabled and the developer flag set,
								// both set on the context above.
								processor.process();

							}
							
							// if permission model doesn't enabled app
							else {

                        // The super admin's user id is used only as CREATED_BY and MODIFIED_BY if
                        // a Developer profile has to be created below.
                        Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());

                        // The Developer profile is found by TYPE 3 plus application id. The
                        // creation branch writes the same TYPE, so a profile created here is found
                        // again on the next call.
                        Criteria devCriteria = new Criteria(new Column("Profiles", "TYPE"), Integer.valueOf(3), 0);
                        devCriteria = devCriteria.and(new Criteria(new Column("Profiles", "APPLICATION_ID"), app.getApplicationId(), 0));
                        DataObject dob = pers.get("Profiles", devCriteria);
                        Long devProfileId = null;

                        Long oldDeveloperUserId = null;
                        DataObject oldDevelopers = null;

                        // No Developer profile exists yet for this app, so one is inserted and
                        // nothing needs removing; oldDevelopers stays null.
                        if (dob.isEmpty())
                        {
                            // Holds epoch milliseconds; the same value is written to both
                            // timestamps, so a new profile's created and modified times are equal.
                            Long currentTimeSec = System.currentTimeMillis();
                            Row profileRow = new Row("Profiles");
                            profileRow.set("NAME", "Developer");
                            profileRow.set("APPLICATION_ID", app.getApplicationId());
                            profileRow.set("DESCRIPTION", "Developer");
                            profileRow.set("CREATED_BY", loginUserId);
                            profileRow.set("MODIFIED_BY", loginUserId);
                            profileRow.set("TYPE", Integer.valueOf(3));
                            profileRow.set("CREATED_DATETIME", currentTimeSec);
                            profileRow.set("MODIFIED_DATETIME", currentTimeSec);
                            dob.addRow(profileRow);
                            pers.add(dob);
                            // The new profile's id is read back from the same Row object after
                            // pers.add.
                            devProfileId = (Long)profileRow.get("PROFILE_ID");
                        }
                        else{

                            // If several profiles matched, getRow returns just one of them and its
                            // id is used.
                            devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");

                            Criteria devCriteria2 = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
                            DataObject dob2 = pers.get("MyAppUsers", devCriteria2);
                            if(!dob2.isEmpty())
                            {
                                Row row = dob2.getRow("MyAppUsers");
                                // Only one holder's id is kept here, while dob2 keeps all rows for
                                // the removal step.
                                oldDeveloperUserId = (Long)row.get("USER_ID");
                            }
                            // Every MyAppUsers row holding the Developer profile is removed, not
                            // just one, once the user below can be assigned, so after this call
                            // that user is the only holder of that profile for the application.
                            oldDevelopers = dob2;
                        }

                        String emailId = zohoCreatorBean.getEmailFromZuid(zuid);

                        // This owner check runs after the Developer profile may already have been
                        // inserted above, so a rejected owner can still leave that profile in
                        // place. When currentUserId is null, the check passes unless the owner's
                        // id is also null.
                        if (Objects.equals(currentUserId, zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId())) {
                            logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: You cannot add application owner as developer");
						    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
                        }

                        Roles role = zohoCreatorBean.getRootRoleEntity(app.getApplicationId());
                        Long rootRoleId = role.getRoleId();

                        // Invite path: the zuid has no user in this account, so UsersProcessor
                        // adds the user by email with the Developer profile and root role.
                        if (currentUserId == null) {
                            UsersUpdateContext.UserAction actionStatus = UsersUpdateContext.UserAction.ADD;

                            UsersUpdateContext mainContext = new UsersUpdateContext(actionStatus);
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
                            // processAddContext runs before process, on a context that already
                            // holds the request, base context and application.
                            processor.processAddContext();
                            processor.process();
                            
                            // Only the first error becomes the exception message. The throw comes
                            // before the old-developer removal further down, so a failed add
                            // leaves the previous developers in place.
                            if(!mainContext.getErrors().isEmpty())
                            {
                                logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers :: {0}",new Object[]{mainContext.getErrors().get(0)});
						        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage((String) mainContext.getErrors().get(0));
                                
                            }
                        }
                        else{

                            // On this path the old holders are removed before the upsert. If the
                            // current user was already the developer, their own row is deleted
                            // here, the query below then finds nothing, and a fresh row is
                            // inserted.
                            if (oldDevelopers != null) {
                                removeOldDevelopers(pers, devProfileId, oldDevelopers);
                                // Called with the new developer's zuid, not with the ids of the
                                // removed users.
                                SpaceUtil.addOrUpdateServiceOrgMember(zid,zuid,4,null);
                            }
                            SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
                            query.addSelectColumn(new Column(null, "*"));
                            Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                            criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
                            query.setCriteria(criteria);
                            DataObject dobj = pers.get(query);
                            // At most one MyAppUsers row is expected per user and application;
                            // this query filters on both.
                            Row appUserRow = dobj.getRow("MyAppUsers");
                            
                            // Upsert: a missing row is created with the Developer profile, root
                            // role and status; an existing row keeps its other columns and has
                            // these three overwritten.
                            if(appUserRow == null){
                                appUserRow = new Row("MyAppUsers");
                                appUserRow.set("USER_ID",currentUserId);
                                appUserRow.set("APPLICATION_ID", app.getApplicationId());
                                appUserRow.set("PROFILE_ID", devProfileId);
                                appUserRow.set("ROLE_ID", rootRoleId);
                                appUserRow.set("STATUS", status);
                                dobj.addRow(appUserRow);
                            }
                            else {
                                appUserRow.set("PROFILE_ID", devProfileId);
                                appUserRow.set("ROLE_ID", rootRoleId);
                                appUserRow.set("STATUS", status);
                                dobj.updateRow(appUserRow);
                            }
                            pers.update(dobj);
							SpaceUtil.addOrUpdateServiceOrgMember(zid,zuid,101,null);
                        }

                        Long devloperZuid = null;

         
                        // The invite path removes the old developers only here, after
                        // UsersProcessor reported no errors.
                        if(currentUserId == null)
                        {
                            if (oldDevelopers != null) {
                                removeOldDevelopers(pers, devProfileId, oldDevelopers);
                                SpaceUtil.addOrUpdateServiceOrgMember(zid,zuid,4,null);
                            }
                            // For an invited user the zuid is resolved from the email. A null or 0
                            // result skips the workspace step below.
                            devloperZuid = AppCreatorUtil.getZUIDfromEmailID(emailId);
                        }
                        else{
                            devloperZuid = zuid;
                        }

                        // The null check must come first, because the comparison with 0 unboxes
                        // devloperZuid.
                        if(devloperZuid != null && devloperZuid != 0)
                        {
                            SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                            // Registers the account's shared workspace for the developer's zuid;
                            // this happens on both the invite and existing-user paths.
                            sharedWorkSpaceApi.insertWorkspaceForZohoUser(devloperZuid,zid);

                            if(oldDeveloperUserId != null)
                            {
                                Criteria devUserCriteria = new Criteria(new Column("MyUsers", "USER_ID"), oldDeveloperUserId, 0);
                                DataObject dob2 = pers.get("MyUsers", devUserCriteria);
                                Long oldDevloperZuid = 0l;
                                if(!dob2.isEmpty())
                                {
                                    Row row = dob2.getRow("MyUsers");
                                    oldDevloperZuid = (Long)row.get("ZUID");
                                }



                            }

                        }
                    }

		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. developerStatus - TRUE");
		// Every path that does not throw returns true, so callers learn of failure only through
		// exceptions.
		return true;

	}

	/*
	* Method to handle the updation of pending developer of the application.
	*/

	public static boolean addPendingDeveloper(Long zid, Long applicationId, String emailId, String status) throws Exception,ZohoOneException
	{

		// Same account-scoped lookup as addZohoDeveloper, but the target is identified by email
		// instead of zuid.
		ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
		Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(Long.toString(zid));

		ZCApplication app = zohoCreatorBean.getZCApplication(applicationId);
		// Null when no user with this email exists in the account; that null selects the invite
		// path below.
		Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
		// The root role is fetched once up front and reused by both the permission-model and
		// manual paths.
		Long roleId = zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId();

		

							if(app.isPermissionModelApp()){

								String permissionSetName = "Developer";
								
								ZCAccount account = zohoCreatorBean.getAccount();
								Long appId = app.getApplicationId();

								AppUserContext.UserAction actionStatus = AppUserContext.UserAction.UPDATEAPPUSERS;
								AppUserContext context = new AppUserContext(actionStatus);
								AppUserProcessor processor = new AppUserProcessor(context);
								context.setAppId(appId);

								String emailIds = emailId;
								HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
								Locale locale   = AppCreatorUtil.getLocale(request);
								if (emailIds != null && !emailIds.trim().equals("")) {
									String[] emailArray = emailIds.split(",");
									List<String> secEmails = AuthUtil.getSecondaryEmails(emailArray);
									
									// Same rule as in addZohoDeveloper: any secondary address in
									// the list aborts the call, and the message form depends on
									// whether one or several addresses were given.
									if (!secEmails.isEmpty()) {

										if (emailArray.length <= 1) {
											logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1}",new Object[]{AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg")});
											throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg"));
										}

										if (secEmails.size() >= 1) {
											String secEmailString = StringUtils.join(secEmails, "<br>");
											logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0} <br> {1} <br> {2} <br> {3,e}",new Object[]{AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg"),AppCreatorUtil.getMessage(locale,"zc.settings.sharingtryagain"),secEmailString});
											throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale,"zc.settings.addingsecndrymailfailmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtosecndrymailsuggestmsg") + "<br>" + AppCreatorUtil.getMessage(locale,"zc.settings.sharingtryagain") + "<br>" +secEmailString);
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

								// The list may hold null when the email has no user yet.
								userList.add(userIdForEmail);

								context.setUserId(userList);
								context.setUserType(3);

								processor.process();

							}

							// app doesnot support permission model
							else{

							// if permission model is not enabled
							Long loginUserId = zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid());

							// Finds or creates the per-application Developer profile exactly as
							// addZohoDeveloper does, including TYPE 3 on creation.
							Criteria devCriteria = new Criteria(new Column("Profiles", "TYPE"), Integer.valueOf(3), 0);
							devCriteria = devCriteria.and(new Criteria(new Column("Profiles", "APPLICATION_ID"), app.getApplicationId(), 0));
							DataObject dob = pers.get("Profiles", devCriteria);
							Long devProfileId = null;

							Long oldDeveloperUserId = null;
							DataObject oldDevelopers = null;

							if (dob.isEmpty())
							{
								Long currentTimeSec = System.currentTimeMillis();
								Row profileRow = new Row("Profiles");
								profileRow.set("NAME", "Developer");
								profileRow.set("APPLICATION_ID", app.getApplicationId());
								profileRow.set("DESCRIPTION", "Developer");
								profileRow.set("CREATED_BY", loginUserId);
								profileRow.set("MODIFIED_BY", loginUserId);
								profileRow.set("CREATED_DATETIME", currentTimeSec);
								profileRow.set("MODIFIED_DATETIME", currentTimeSec);
								profileRow.set("TYPE", Integer.valueOf(3));
								dob.addRow(profileRow);
								pers.add(dob);
								devProfileId = (Long)profileRow.get("PROFILE_ID");
							}
							else{
								devProfileId = (Long)dob.getRow("Profiles").get("PROFILE_ID");

								Criteria devCriteria2 = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
								DataObject dob2 = pers.get("MyAppUsers", devCriteria2);
								if(!dob2.isEmpty())
								{
									Row row = dob2.getRow("MyAppUsers");
									oldDeveloperUserId = (Long)row.get("USER_ID");
								}

								oldDevelopers = dob2;
							}


							// Argument order is swapped compared with addZohoDeveloper;
							// Objects.equals makes that irrelevant, and two nulls count as equal.
							if(Objects.equals(zohoCreatorBean.getResource(applicationId).getApplicationOwner().getUserId(), userIdForEmail)){
								logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: You cannot add application owner as developer");
								throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("You cannot add application owner as developer");
							}

							// Invite path. Unlike addZohoDeveloper, it makes no SpaceUtil or
							// shared workspace calls on either branch.
							if (userIdForEmail == null) {
								UsersUpdateContext.UserAction actionStatus = UsersUpdateContext.UserAction.ADD;

								UsersUpdateContext mainContext = new UsersUpdateContext(actionStatus);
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
									logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: {0}",new Object[]{mainContext.getErrors().get(0)});
									throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage((String) mainContext.getErrors().get(0));
								}
								// Removal follows a successful add, so an error thrown just above
								// keeps the existing developers.
								if (oldDevelopers != null) {
									removeOldDevelopers(pers, devProfileId, oldDevelopers);
								}
							}
							else{
								// Removal before the upsert, so if this user already held the
								// Developer profile, their row is recreated by the insert branch
								// below.
								if (oldDevelopers != null) {
									removeOldDevelopers(pers, devProfileId, oldDevelopers);
								}

								SelectQuery query = new SelectQueryImpl(new Table("MyAppUsers"));
								query.addSelectColumn(new Column(null, "*"));
								Criteria criteria = new Criteria(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
								criteria = criteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), app.getApplicationId(), 0));
								query.setCriteria(criteria);
								DataObject dobj = pers.get(query);
								Row appUserRow = dobj.getRow("MyAppUsers");
								
								// Upsert keyed on user id plus application id, writing profile,
								// role and status as in addZohoDeveloper.
								if(appUserRow == null){
									appUserRow = new Row("MyAppUsers");
									appUserRow.set("USER_ID",userIdForEmail);
									appUserRow.set("APPLICATION_ID", app.getApplicationId());
									appUserRow.set("PROFILE_ID", devProfileId);
									appUserRow.set("ROLE_ID", roleId);
									appUserRow.set("STATUS", status);
									dobj.addRow(appUserRow);
								}
								else {
									appUserRow.set("PROFILE_ID", devProfileId);
									appUserRow.set("ROLE_ID", roleId);
									appUserRow.set("STATUS", status);
									dobj.updateRow(appUserRow);
								}
								pers.update(dobj);
							}
						}
						
		logger.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. developerStatus - TRUE");
		return true;
	}

	/**
	 * Deletes only rows that still hold devProfileId for the user ids found in oldDevelopers. Any
	 * other MyAppUsers rows those users have are left alone.
	 */
	private static void removeOldDevelopers(Persistence pers, Long devProfileId, DataObject oldDevelopers) throws Exception {
		List<Long> userIds = new ArrayList<Long>();
		// oldDevelopers was fetched by PROFILE_ID alone, and that profile belongs to a single
		// application, so these rows are that app's developers.
		Iterator<?> rows = oldDevelopers.getRows("MyAppUsers");
		while (rows.hasNext()) {
			userIds.add((Long) ((Row) rows.next()).get("USER_ID"));
		}
		// An empty DataObject collects no ids, and then no delete is issued at all.
		if (!userIds.isEmpty()) {
			Criteria criteria = new Criteria(new Column("MyAppUsers", "PROFILE_ID"), devProfileId, 0);
			pers.delete(criteria.and(new Criteria(new Column("MyAppUsers", "USER_ID"), userIds.toArray(new Long[0]), 8)));
		}
	}

    //fetching custom app members of the application
    public static JSONObject getCustomAppMembers (Long zid, Long applicationId) throws Exception,ZohoOneException
    {

        // Builds {"customapp_members": {"users": [{zuid, is_active}], "pending_users": [{email_id,
        // is_active}]}} from the app's MyAppUsers rows joined to MyUsers.
        logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: zid - {0}, applicationId - {1}", new Object[]{ String.valueOf(zid), String.valueOf(applicationId)});

        JSONObject infoJSON = new JSONObject();
        JSONObject allUserObject = new JSONObject();
        JSONArray confirmedUserArray = new JSONArray();
        JSONArray pendingUserArray = new JSONArray();
        
        Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(Long.toString(zid));

        SelectQuery userQuery = new SelectQueryImpl(new Table("MyAppUsers"));
        userQuery.addSelectColumn(new Column("MyAppUsers", "*"));
        userQuery.addSelectColumn(new Column("MyUsers", "*"));

        // The join on USER_ID lets each app-user row be paired with its MyUsers row at
        // getRow("MyUsers", myAppUserRow) below.
        Join myUserJoin = new Join("MyAppUsers", "MyUsers", new String[]{ "USER_ID" }, new String[]{ "USER_ID" }, 1);
        userQuery.addJoin(myUserJoin);
        // Rows are kept only for roles in ELIGIBLE_USER_ROLES, for the MyUsers STATUS condition
        // against "Deleted", and for this application.
        Criteria userFilterCriteria = new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
        userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));

        userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), applicationId, 0));
        userQuery.setCriteria(userFilterCriteria);
        DataObject dobj = pers.get(userQuery);
        Iterator<?> iterator = dobj.getRows("MyAppUsers");

        while (iterator.hasNext()) {

            Row myAppUserRow = (Row) iterator.next();
            Row myUserRow = dobj.getRow("MyUsers", myAppUserRow);
            Long zuid = (Long) myUserRow.get("ZUID");
            // STATUS comes from MyAppUsers, the per-app status, not from MyUsers.
            String status = (String) myAppUserRow.get("STATUS");
            logger.log(Level.SEVERE, "ZohoOneCreatorUtil :: getCustomAppMembers :: ZUID - {0}, STATUS - {1}", new Object[]{ String.valueOf(zuid), status});          

            // STATUS must be non-null here. Only "Active" maps to true; "InActive" and any other
            // value map to false.
            boolean userStatus = status.equals("Active") ? true : status.equals("InActive") ? false : false;
            JSONObject UserObject = new JSONObject();

            // A ZUID of 0 marks a user without a confirmed account, reported by email under
            // pending_users. Negative ZUIDs fall in neither branch and are dropped; a null ZUID
            // throws on unboxing.
            if (zuid == 0l) {
                UserObject.put("email_id", (String) myUserRow.get("EMAIL_ID"));
                UserObject.put("is_active", userStatus);
                pendingUserArray.put(UserObject);
            } else if (zuid > 0l) {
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
     * Resolves the directory org from the current context and then works like the four-argument
     * overload below.
     */
    public static boolean addUserNotificationZD(String emailId, Object firstName, Object lastName){
		 
		 boolean addAsConfirmedUser = false;	    
	    try {
			ZohoOneOrg oneOrg = ZohoDirectoryUtil.getCurrentDirectoryAccount();

			// addUser is called only when the org allows adding users directly; otherwise the
			// result stays false.
			if (oneOrg != null && oneOrg.canAddUsersDirectly()) {
				logger.log(Level.SEVERE, "ZD_USER_NOTIFICATION Sent notification to :: SpaceID :: {0}",new String[] {AppCreatorUtil.getZohoSpaceId().toString()});
				JSONObject json = ZohoOneAPIUtil.addUser(oneOrg, CREATOR, AppCreatorUtil.getZohoSpaceId(), emailId, (firstName != null) ? firstName.toString() : null, (lastName != null) ? lastName.toString() : null, null);
				// A missing "add_as_confirmed_user" gives false. A null response throws inside the
				// try and also ends as false.
				addAsConfirmedUser = json.optBoolean("add_as_confirmed_user");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while sending notification to ZD", e);
        }
        return addAsConfirmedUser;
    }
    
	
	/**
	 * Plain pass-through to ZohoOneAPIUtil; unlike its neighbours, it lets ZohoOneException reach
	 * the caller.
	 */
	public static List<String> getCustomApps(ZohoOneOrg oneOrg) throws ZohoOneException {

	    return ZohoOneAPIUtil.getCustomApps(oneOrg);

	}

	/**
	 * Same as the overload above but with the org supplied by the caller, which saves the
	 * directory lookup.
	 */
	public static boolean addUserNotificationZD(String emailId, Object firstName, Object lastName, ZohoOneOrg oneOrg){
		 
		boolean addAsConfirmedUser = false;	    
	   try {
		   if (oneOrg != null && oneOrg.canAddUsersDirectly()) {
			   logger.log(Level.SEVERE, "ZD_USER_NOTIFICATION Sent notification to :: SpaceID :: {0}",new String[] {AppCreatorUtil.getZohoSpaceId().toString()});
			   JSONObject json = ZohoOneAPIUtil.addUser(oneOrg, CREATOR, AppCreatorUtil.getZohoSpaceId(), emailId, (firstName != null) ? firstName.toString() : null, (lastName != null) ? lastName.toString() : null, null);
			   addAsConfirmedUser = json.optBoolean("add_as_confirmed_user");
		   }
	   } catch (Exception e) {
		   logger.log(Level.SEVERE, "Exception occurred while sending notification to ZD", e);
	   }
	   return addAsConfirmedUser;
   }
	
	
	/**
	 * POSTs {"users": {email_id, first_name, last_name}} to the org's users endpoint. It returns
	 * the "users" object from the response, or null on failure.
	 */
	public static JSONObject addUserToZohoOne(String emailId, String firstName, String lastName, Long sharedBy, Long appId, long zohoOneOrgId) {
		try {
			JSONObject userObject = new JSONObject();
			userObject.put("email_id", emailId);
			// org.json drops a key whose value is null, so a null first or last name is left out
			// of the payload rather than sent as null.
			userObject.put("first_name", firstName);
			userObject.put("last_name", lastName);

			JSONObject data = new JSONObject();
			data.put("users", userObject);
			logger.log(Level.SEVERE, "data - {0}", new Object[] { data.toString() });

			// For example sharedBy 7 and appId 9 give
			// "x_app_name=creator&zaaid=7&custom_app_zaaid=9".
			String queryParam = "x_app_name=" + CREATOR + "&zaaid=" + sharedBy + "&custom_app_zaaid=" + appId;
			String zohoOneAPIBaseURL = ZohoOneAPIUtil.getZohoOneInternalAPIBaseURL();
			String actionURL = zohoOneAPIBaseURL + "/serviceinteg/orgs/" + zohoOneOrgId + "/users";
			String responseStr = ZohoOneAPIUtil.getResponseAsString(actionURL, queryParam, "POST", data, true, false);
			JSONObject json = new JSONObject(responseStr);

			int statusCode = AccountsUtil.getInt(json.opt("status_code"));

			// Only a non-201 response that has an "errors" array returns null here. A non-201
			// response without "errors" falls through and returns its "users" object, or null if
			// it has none.
			if (statusCode != 201) {
				if (json.has("errors")) {
					// Only the first error's code is logged, and only at FINE level.
					String responseError = json.optJSONArray("errors").optJSONObject(0).optString("code");
					logger.log(Level.FINE, "Invalid API Response. Status Code : {0}  -- response {1}", new Object[] { statusCode, responseError });
					return null;
				}
			}

			return json.optJSONObject("users");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while adding user to Zoho One", ex);
			return null;
		}
	}
	
    /**
     * Sends an APPACCOUNT DELETE notification for the account's directory org. It does nothing
     * when the account has no directory org, and it logs rather than rethrows any failure.
     */
    public static void dissociateDirectory(Long zid) {
        try {
            ZohoOneOrg zohoOneOrg = ZohoDirectoryUtil.getDirectoryAccount(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
            if (zohoOneOrg != null) {
                JSONObject json = new JSONObject();
                // The custom_action key tells the notification which account action it carries,
                // alongside the APPACCOUNT action and DELETE operation.
                json.put("custom_action", "APPACCOUNT_STATUS");
                ZohoOneAPIUtil.sendServiceNotification(zohoOneOrg, zid, CREATOR, ZohoOneUtil.Action.APPACCOUNT.name(), ZohoOneUtil.Operation.DELETE, json, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while dissociating Directory zaaid- {0}", new Object[] { zid });
            logger.log(Level.SEVERE, "Exception", e);
        }
    }
    
    /**
     * Returns null unless a current org exists and supports unified UI for this app name; any
     * exception also yields null.
     */
    public static String getLibraryURL() {
        String libraryURL = null;
        try {
            ZohoOneOrg zoOrg = ZohoOneUtil.getCurrentZohoOneOrg();
            String appName = CREATOR;
            if (zoOrg != null && zoOrg.isUnifiedUISupported(appName)) {
                libraryURL = ZohoOneAPIUtil.getUnifiedUIURL(zoOrg, appName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting Unified Library URl", e);
        }
        return libraryURL;
    }
    
    /**
     * Builds a unified UI redirect only for the space's admin when the org allows the redirect;
     * otherwise it returns null. Any exception, including a null zoOrg, is logged and yields null
     * despite the throws clause.
     */
    public static String getRedirectUrlToIframe(ZohoOneOrg zoOrg, String serviceURL, String sharedBy) throws Exception {
		String redirectURL = null;
		try {
			boolean canRedirectToUnifiedUI = zoOrg.canRedirectToUnifiedUI(CREATOR);

			// The admin is found through the space that the sharedBy screen name maps to.
			Long adminZuidForSpaceId = SpaceUtil.getAdminZuidForSpaceId(SpaceUtil.getZidFromScreenName(sharedBy));
			// A missing admin becomes "", so the string comparison below fails for any real login
			// zuid.
			String adminZuid = adminZuidForSpaceId != null ? adminZuidForSpaceId.toString() : "";
			boolean isSuperAdmin = ZohoCreatorUtil.getLoginUserZuid().equals(adminZuid);
			logger.log(Level.SEVERE,"[UNIFIED UI ZOHO_ONE] zuid :: {0} , canRedirectToUnifiedUI :: {1} , serviceURL :: {2,e} , isSuperAdmin :: {3} , adminZuid :: {4}", new Object[] { ZohoCreatorUtil.getLoginUserZuid(), canRedirectToUnifiedUI, serviceURL, isSuperAdmin, adminZuid });
			if (canRedirectToUnifiedUI && isSuperAdmin) {
				// serviceURL is encoded before being embedded as a parameter of the redirect URL.
				serviceURL = IAMEncoder.encodeURL(serviceURL);
				redirectURL = ZohoOneUtil.getRedirectURL(zoOrg.getOrgId(), "unifiedui", CREATOR, serviceURL, null);
				logger.log(Level.SEVERE, "[UNIFIED UI ZOHO_ONE] Redirection URL :: {0,e}", new Object[] { redirectURL });
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return redirectURL;
	}
}
