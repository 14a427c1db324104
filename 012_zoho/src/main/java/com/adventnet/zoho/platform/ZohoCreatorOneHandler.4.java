package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.Validation;
import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.exception.UserException;
import com.zoho.creator.authz.functionbean.FnBResponse;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.UserFnBeanHelper;
import com.zoho.creator.authz.iam.IAMHelper;
import com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl;
import com.zoho.creator.authz.internal.iam.IAMHelperImpl;
import com.zoho.creator.authz.manager.AppOwnerTransferManager;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanManager;
import com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler {
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	public boolean updateMembers(ZohoOneURI zohoOneURI, long workSpaceId, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}", new Object[]{workSpaceId, members, jsonParams});
		try {
			// Workspaces failing this check are rejected before any lookup or change.
			if (!isValidWorkspace(workSpaceId)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}

			final ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
			IAMHelper iamHelper = IAMHelperImpl.getInstance();
			
			// A null jsonParams or an absent key gives false, false and null. A present value of
			// the wrong type throws and goes to the catch.
			boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : Boolean.FALSE.booleanValue();
			Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : Boolean.FALSE.booleanValue();
			Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.valueOf(Long.parseLong(jsonParams.get("filter_currentuser").toString())) : null;
			
			Set<User> users = new HashSet<>();
			PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
			// The version is read once, before the member loop. It later decides whether owner
			// transfer is allowed.
			final boolean isC6Account = publicUserHelper.getCreatorVersion(workSpaceId).equals(Workspace.CreatorVersion.CREATOR_6);
			
			HashMap<Long, List<Long>> userIdVsAppId = new HashMap<>();
				
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				UserFnBeanHelper _userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
				for (ZohoOneAccountMember member : members) {
					Long zuid = member.getZuid();
					Long userId = zohoCreatorBean.getUserIdFromZuid(zuid);
					JSONArray departments = member.getDepartments();
					JSONObject permission = (JSONObject) member.getProperty("permission");
					
					OrgUser.Builder orgUserBuilder = new OrgUser.Builder();
					orgUserBuilder.withZuid(zuid);
					orgUserBuilder.withEmail(iamHelper.getEmail(zuid));
					// Members passed here are treated as already accepted. The pending path marks
					// its user INVITED instead.
					orgUserBuilder.withInvitationStatus(User.InvitationStatus.ACCEPTED);
					_userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder, iamHelper.getEmail(zuid));
					
					// With skip_departments set, or no departments, only org-level permission is
					// applied and no owner transfer is queued.
					if (!skip_departments && departments != null) {
						// Apps shared to the member with the administrator profile are transferred to the member instead
						List<Long> appIdsToChangeOwner = new ArrayList<>();
						for (int i=0; i< departments.length(); i++) {
							JSONObject applicationJson = departments.getJSONObject(i);
							Long appId = applicationJson.getLong("department_id");
							
							final boolean isMemberSharedToAdminProfile = _userFnBeanHelper.isUserSharedToAdministratorProfile(applicationJson);
							if (isMemberSharedToAdminProfile) {
								// Apps shared through the administrator profile get no app
								// privilege on the builder. The app is queued for owner transfer
								// only when the member does not already own it.
								if(!zohoCreatorBean.getApplication(appId).getResource().getApplicationOwnerEntity().getUserId().equals(userId)) {
									appIdsToChangeOwner.add(appId);
								}
								
							} else {
								OrgUser.Creator.AppPrivilege appPrivilege = _userFnBeanHelper.getCreatorAppPrivileges(applicationJson).build();
								orgUserBuilder.withCreatorAppPrivilege(appId, appPrivilege);
							}
						}
						if (!appIdsToChangeOwner.isEmpty()) {
							// put replaces any earlier list for the same userId. If two members
							// resolve to one userId, only the last member's apps are transferred.
							userIdVsAppId.put(userId, appIdsToChangeOwner);
						}
					}
					users.add(orgUserBuilder.build());
				}
			}));
			
			// Owner transfer is checked only after every member has been walked. On a Creator 6
			// workspace, one administrator-profile share among any of the members fails the whole
			// call before any sharing step runs.
			if (!userIdVsAppId.isEmpty()) {
				if (isC6Account) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
				}
				
				for (Long userId : userIdVsAppId.keySet()) {
					List<Long> appIds = userIdVsAppId.get(userId);
					if (!appIds.isEmpty()) {
						// Each user's transfer runs in its own REQUIRES transaction. Permission is
						// validated before ownership moves, so a user who fails validation gets no
						// transfer. All transfers finish before the sharing step below runs.
						MangoBean.newBiter(String.valueOf(workSpaceId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow(() -> {
							AppOwnerTransferManager c5AppOwnerChangeManager = AppOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_5);
							c5AppOwnerChangeManager.validateUserPermission(appIds, userId);
							c5AppOwnerChangeManager.transferAppOwnership(appIds, userId);
						}));
					}
				}
			}
			
			MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
			// No invitation is sent from either handler.
			appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
			appUserSharingContextBuilder.setUsers(users);
			appUserSharingContextBuilder.setSkipDepartment(skip_departments);
			// Only the presence of filter_currentuser matters here, not its value. A value that
			// does not parse as a long fails the call through the catch below.
			appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
			appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
			// Confirmed members are shared without aborting on the first error. The pending-member
			// path aborts instead.
			appUserSharingContextBuilder.abortExecutionOnError(Boolean.FALSE);
			
			final MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_CONFIRMED_USER_HANDLER);
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
				fnBeanManager.executeUserSharing();
			}));

			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler UpdateMember :: ZID - {0} :: Exception : {1}", new Object[] {workSpaceId, e});
			if (e.getCause() instanceof UserException) {
				Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
				UserException userException = (UserException)e.getCause();
				LOGGER.log(Level.SEVERE, "User Exception Error Code :: {0}",userException.getErrorCode().toString());
				if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralErrorCode.C5_C6_MIGRATION_IS_IN_PROGRESS) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION,  AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
				} else if(userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
                    try {
                        ZohoCreatorBean zohoCreatorBean = null;
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
                        Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID");
                        ZCApplication app = zohoCreatorBean.getZCApplication(appId);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
                    } catch (ZohoOneException zoe) {
                        throw zoe;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                }else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!.");
                }
			}
			return Boolean.FALSE;
		}
	}

	public boolean updatePendingMember(ZohoOneURI zohoOneURI, long workSpaceId, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}", new Object[]{workSpaceId, firstName, lastName, emailId, member, params});
		try {
			if (!isValidWorkspace(workSpaceId)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			// A null or malformed email is rejected before any builder or sharing work.
			if (emailId == null || !Validation.isValidEmailAddress(emailId)) {
				throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.INVALID_INPUT, "Invalid EmailId");
			}
			JSONArray departments = member.getDepartments();
			JSONObject permission = (JSONObject) member.getProperty("permission");
			boolean skip_departments = params != null && params.has("skip_departments") ? params.getBoolean("skip_departments") : Boolean.FALSE.booleanValue();
			Boolean skip_no_permission = params != null && params.has("skip_no_permission") ? params.getBoolean("skip_no_permission") : Boolean.FALSE.booleanValue();
			Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.valueOf(Long.parseLong(params.get("filter_currentuser").toString())) : null;
			Set<User> users = new HashSet<>();

			OrgUser.Builder orgUserBuilder = OrgUser.newBuilder();
			orgUserBuilder.withEmail(emailId);
			orgUserBuilder.withFirstName(firstName);
			orgUserBuilder.withLastName(lastName);
			orgUserBuilder.withInvitationStatus(User.InvitationStatus.INVITED);
			UserFnBeanHelper userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
			userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder, emailId);
			if (!skip_departments && departments != null) {
				for(int i = 0; i < departments.length(); i++) {
					// optJSONObject yields null for a non-object entry. The next line then throws,
					// and the call ends in the generic UNSUPPORTED_OPERATION below.
					JSONObject departmemberObj = departments.optJSONObject(i);
					Long departmemberId = departmemberObj.getLong("department_id");
					final boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(departmemberObj);
					if (isMemberSharedToAdminProfile) {
						// A pending (invited) member cannot be shared through the administrator
						// profile. One such department fails the whole call.
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
					} else {
						OrgUser.Creator.AppPrivilege.Builder creatorAppPrivilege = userFnBeanHelper.getCreatorAppPrivileges(departmemberObj);
						orgUserBuilder.withCreatorAppPrivilege(departmemberId, creatorAppPrivilege.build());
					}
				}
			}
			users.add(orgUserBuilder.build());

			MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
			appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
			appUserSharingContextBuilder.setUsers(users);
			appUserSharingContextBuilder.setSkipDepartment(skip_departments);
			appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
			appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
			// Pending members abort on the first error, unlike the confirmed-member path.
			appUserSharingContextBuilder.abortExecutionOnError(Boolean.TRUE);
			final MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_PENDING_USER_HANDLER);
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
				fnBeanManager.executeUserSharing();
				AppFnBResponse userFnBResponse = fnBeanBaseContext.getFnBeanResponse();
				final FnBResponse.Status status = userFnBResponse.getStatus();
				// On partial success only the secondary-email restriction is escalated. Other
				// per-user error codes are tolerated and the call still returns true.
				if(status.equals(FnBResponse.Status.PARTIAL_SUCCESS)) {
					Map<User, com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> userErrorCodeMap = userFnBResponse.getUserErrorCodeMap();
					for (User user: userErrorCodeMap.keySet()) {
						if (userErrorCodeMap.get(user).equals(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED)){
							// Thrown inside the bite so it reaches the outer catch.
							// handleUserException maps it to a localized message there.
							throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED, "Secondary email cannot be added");
						}
					}

				}
			}));

			return Boolean.TRUE;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler UpdatePendingMember :: ZID -", e);
			if (e.getCause() instanceof UserException) {
				UserException userException = (UserException)e.getCause();
				LOGGER.log(Level.SEVERE, "User Exception Error Code :: {0}",userException.getErrorCode().toString());
				handleUserException(userException, workSpaceId, emailId);
			}
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
	}

	/**
	 * Translates a UserException code into a ZohoOneException and throws it. For any code not
	 * listed it returns normally, and the caller then throws its own fallback.
	 */
	private void handleUserException(UserException userException, long zid, String emailId) throws ZohoOneException {
		Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
		if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.INVALID_INPUT) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
		} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralErrorCode.C5_C6_MIGRATION_IS_IN_PROGRESS) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION,  AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
		} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralErrorCode.OPERATION_NOT_PERMITTED) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
		} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
		} else if(userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+"\n" + 	AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
		} else if(userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
			try {
				ZohoCreatorBean zohoCreatorBean = null;
				zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID");
				ZCApplication app = zohoCreatorBean.getZCApplication(appId);
		 		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
			} catch (ZohoOneException zoe) {
				throw zoe;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
			}
		} else if(userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - "+emailId);
		} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
		} 
	}

	/**
	 * Creator 6 reports a single is_administrator flag, true only when every bit of
	 * ALL_PERMISSIONS is set. Other versions report three flags, each set when its bit is present
	 * or when isScopeAdmin is true. For example, a permission holding CREATE_APP but not
	 * MANAGE_USERS, with isScopeAdmin false, gives create_application true and account_setup
	 * false.
	 */
	private static void addUserPermissionInfo(boolean isC6Account, int permission, boolean isScopeAdmin, JSONObject userInfo) {
		JSONObject userPermissionInfo = new JSONObject();
		if (isC6Account) {
			userPermissionInfo.put("is_administrator", (permission & ZCAccountUsers.ALL_PERMISSIONS) == ZCAccountUsers.ALL_PERMISSIONS);
		} else {
			userPermissionInfo.put("create_application", isScopeAdmin || ((permission & ZCAccountUsers.CREATE_APP) == ZCAccountUsers.CREATE_APP));
			userPermissionInfo.put("account_setup", isScopeAdmin || ((permission & ZCAccountUsers.MANAGE_USERS) == ZCAccountUsers.MANAGE_USERS));
			userPermissionInfo.put("subscription", isScopeAdmin || ((permission & ZCAccountUsers.SUBSCRIPTION) == ZCAccountUsers.SUBSCRIPTION));
		}
		userInfo.put("permission", userPermissionInfo);
	}
	
}
