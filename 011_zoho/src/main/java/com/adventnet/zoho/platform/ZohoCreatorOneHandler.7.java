package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.DomainUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.LoginUserWorkspaceContext;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.authz.helper.AppUserHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.WebApplicationHelper;
import com.zoho.creator.authz.internal.context.webapp.WebApplicationContext;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.WebApplicationHelperImpl;
import com.zoho.creator.authz.internal.processor.ApplicationAdminProcessorImpl;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.manager.OrgOwnerTransferManager;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.user.AppUser;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.cda.CreatorDataAccess;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers account-info queries for one workspace, chosen by the action string. Most actions catch
 * and log their own failures, so the caller still gets a partial JSON object.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

	private final static Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	private final ZCAccountUsers zcAccountUsers = ZCAccountUsers.getInstance();

	private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();

	private final WebApplicationHelper webApplicationHelper = WebApplicationHelperImpl.getInstance();

	/**
	 * Unknown actions return only is_creator_c6. "customapp_members" and "get_gallery_apps"
	 * replace the whole object and drop that key. "privileges" is the only action that rethrows,
	 * as a RuntimeException.
	 */
	@SuppressWarnings("squid:S3776")
	@Override
	public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}, space id - {1}",new Object[] {action, zid});
		JSONObject infoJSON = new JSONObject();
		// This is added before the switch so that every response carries it, unless a branch
		// replaces infoJSON.
		infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
		switch (action) {
		case "info":
			try {
				// Owner validation runs only when validate_owner is true. It requires
				// new_owner_zuid, and a call without it is rejected as invalid request data.
				if(Objects.nonNull(params) && params.has("validate_owner") && params.getBoolean("validate_owner")) {
					LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - workspaceId :: {0}, action :: {1}, params :: {2}",
							new Object[]{zid,action,params});
					if(params.has("new_owner_zuid")) {
						long proposedOrgOwnerZohoUserId = params.getLong("new_owner_zuid");
						MangoBean bean = MangoBean.newBiter(String.valueOf(zid),TransactionType._SUPPORTS);

						OrgOwnerTransferManager instance = OrgOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_6);
						JSONArray errorCodes = (JSONArray) bean.bite(LuckyLambdas.rethrow(instance::getProposedOrgOwnerValidationErrorCodes),proposedOrgOwnerZohoUserId);

						JSONObject responseJson = new JSONObject();
						// An empty error list means the proposed owner passed validation. The
						// response then carries owner_info with that zuid; otherwise it carries
						// the error codes.
						if(errorCodes.isEmpty()) {
							responseJson.put("zuid", proposedOrgOwnerZohoUserId);
							infoJSON.put("owner_info", responseJson);
						}
						else {
							infoJSON.put("errors", errorCodes);
						}
						LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - Creator Response :: {0,e}",infoJSON);
						// Leaves the switch early so an owner-validation reply never also carries
						// the UI info below.
						break;
					} else {
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
					}
				}
				// Defaults to false when params is null or the key is absent.
				boolean include_ui_info = params != null && params.has("include_ui_info") ? params.getBoolean("include_ui_info") : false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[] {zid, include_ui_info});
				if (isValidWorkspace(zid)) {
					JSONObject uiInfo = new JSONObject();
					if (include_ui_info) {
						boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(Long.toString(zid));
						uiInfo.put("is_old_ui", !isNewLive);
					}
					// "info" is added only for a valid workspace. It is an empty object unless
					// include_ui_info was true.
					infoJSON.put("info", uiInfo);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.INFO :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
			}
			break;

		case "departments":
			try {
				// If filter_currentuser is absent, the caller is treated as a Zoho One org admin
				// (see isZohoOneOrgAdmin).
				Long permittedDepartmentsZuid = Objects.nonNull(params) && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
				boolean includeDepartmentProfiles = Objects.nonNull(params) && params.optBoolean("include_department_profiles");
				boolean includeDepartmentRoles = Objects.nonNull(params) && params.optBoolean("include_department_roles");
				boolean includeDepartmentInfo = Objects.nonNull(params) && params.optBoolean("need_department_info");
				boolean isActiveMember = Objects.nonNull(params) && params.optBoolean("member_status_active");
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler#getAccountInfo | AccountAction.DEPARTMENTS | "
						+ "permittedDepartmentsZuid: {0}, includeDepartmentRoles: {1}, includeDepartmentProfiles: {2}, "
						+ "includeDepartmentInfo: {3}, isActiveMember: {4}", 
						new Object[] {permittedDepartmentsZuid, includeDepartmentRoles, includeDepartmentProfiles, includeDepartmentInfo, isActiveMember});
				if (isValidWorkspace(zid)) {
					JSONArray departmentArray = new JSONArray();
					//mangoBean is used to make DB call with input as zid so it will take that org DB name and switch it accordingly
					MangoBean mangoBean = MangoBean.newBiter(String.valueOf(zid));
					boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
					// For an org admin, 0 stands in for a user id. If the zuid maps to no user, no
					// departments are listed, but an empty array is still returned.
					Long loginUserId = isZohoOneOrgAdmin ? Long.valueOf(0L) : (Long) mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
					if (isZohoOneOrgAdmin || !Objects.isNull(loginUserId)) {
						Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(zid);
						boolean isC6Version = creatorVersion == Workspace.CreatorVersion.CREATOR_6;

						ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
						boolean isZohoOneAssociatedWorkspace =  Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
						// The && chain skips the per-workspace user-management lookup unless the
						// org is Zoho One and the workspace is C6.
						boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version 
								&& (boolean) mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, zid);

						// Outside C6, only the org admin case makes the login user an admin. The
						// super admin and all-permissions checks run only for C6.
						boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && ((boolean) mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) 
								|| ((boolean) mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId))));
						LoginUserWorkspaceContext loginUserWorkspaceContext = LoginUserWorkspaceContext.newBuilder(zid)
								.withLoginUserId(loginUserId)
								.withIsLoginUserAdmin(isLoginUserAdmin)
								.withCreatorVersion(creatorVersion)
								.withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
								.withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed)
								.build();

						// Admins see every production app. Other users see only the apps they
						// maintain.
						List<WebApplicationContext> productionAppContexts = isLoginUserAdmin ?
								(List<WebApplicationContext>) mangoBean.sourBite(webApplicationHelper::getAllProductionAppContexts, creatorVersion)
								: (List<WebApplicationContext>) mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppContexts(loginUserId, 
										isZohoOneUserManagementAllowed, creatorVersion));

								// These three are fetched only when department info is requested.
								// They stay null otherwise and are used only inside that block.
								ZohoCreatorBean zohoCreatorBean = includeDepartmentInfo ? AppCreatorUtil.getZohoCreatorBean(Long.toString(zid)) : null;
								String screenName = includeDepartmentInfo ? SpaceUtil.getScreenNameFromZid(zid) : null;
								String creatorBaseUrl = includeDepartmentInfo ? DomainUtil.getRebrandBaseUrlForKey("creatorservername") : null;
								for(WebApplicationContext productionAppContext : productionAppContexts) {
									JSONObject departmentInfo = new JSONObject();
									departmentInfo.put("department_id", productionAppContext.getApplicationId());
									departmentInfo.put("department_name", productionAppContext.getApplicationName());
									if (isC6Version) {
										departmentInfo.put("is_creator_c6", true);
										boolean isEnvEnabledApp = productionAppContext.isEnvEnabledApp();
										departmentInfo.put("is_staging_enabled", isEnvEnabledApp);
										if (isEnvEnabledApp) {
											// The stages are built from the dev and stage
											// environment apps, in that order.
											departmentInfo.put("stages", ZohoOneCreatorUtil.buildDepartmentEnvironments(List.of(productionAppContext.getDevEnvApp(),productionAppContext.getStageEnvApp())));
										}
									} else {
										departmentInfo.put("is_c5_app", productionAppContext.isPermissionModelApp());
									}
									if (includeDepartmentProfiles) {
										departmentInfo.put("profiles", mangoBean.sourBite(() -> {
											try {
												return ZohoOneCreatorUtil.buildDepartmentProfiles(loginUserWorkspaceContext, productionAppContext);
											} catch (Throwable undeclared$) {
												throw rethrow$(undeclared$);
											}
										}));
									}
									if (includeDepartmentRoles) {
										departmentInfo.put("roles", mangoBean.sourBite(() -> {
											try {
												return ZohoOneCreatorUtil.buildDepartmentRoles(loginUserWorkspaceContext, productionAppContext);
											} catch (Throwable undeclared$) {
												throw rethrow$(undeclared$);
											}
										}));
									}
									if (includeDepartmentInfo) {
										// departmentInfo is passed in, and the return value is not
										// used.
										mangoBean.sourBite(ZohoOneCreatorUtil::buildDepartmentAppIcon, productionAppContext, departmentInfo);
										String appLinkName = productionAppContext.getApplicationLinkName();
										departmentInfo.put("customapp_link_name", appLinkName);
										departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(productionAppContext.getApplicationOwnerUserId()).getZuid());
										departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(productionAppContext.getApplicationId(), productionAppContext.isPermissionModelApp(), isActiveMember));
										departmentInfo.put("created_time", productionAppContext.getCreatedTimestamp().getTime());
										// For example, base B, screen name s1 and link name app1
										// give B/s1/app1 and B/appbuilder/s1/app1/settings/edit.
										departmentInfo.put("customapp_uri", creatorBaseUrl + "/" + screenName + "/" + appLinkName);
										departmentInfo.put("customapp_settings_uri", creatorBaseUrl + "/appbuilder/" + screenName + "/" + appLinkName + "/settings/edit");
									}
									departmentArray.put(departmentInfo);
								}
					}
					infoJSON.put("departments", departmentArray);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid + ". Exception - ", ex);
			}
			break;

		case "pending_users":
			try {
				if (isValidWorkspace(zid)) {
					JSONArray pendingUsersList = new JSONArray();
					ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
					// Without a current Zoho One org no query runs, and an empty pending_users
					// array is returned.
					if (zorg != null) {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MyUsers"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "EMAIL_ID"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "STATUS"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "USER_ID"));
						selectQuery.setCriteria(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0L, 4)
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED, 1))
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.INVITED, 0)));
						// Runs through a MangoBean keyed by zid so the query reaches that org's
						// database. The try block closes the data set.
						try (ZCDataSet zcDataSet = (ZCDataSet) MangoBean.newBiter(String.valueOf(zid))
				                .bite(LuckyLambdas.rethrow(() -> CreatorDataAccess.getDBAccess().getDataSet(selectQuery)))) {
							while (zcDataSet.next()) {
								JSONObject userInfo = new JSONObject();
								userInfo.put("email_id", zcDataSet.getValue("EMAIL_ID"));
								String status = (String) zcDataSet.getValue("STATUS");
								// The comparison with "Active" is case-sensitive, and any other
								// status counts as inactive.
								boolean isActive = status.equals("Active");
								userInfo.put("is_active", isActive);
								userInfo.put("iam_sorg_role", SpaceUtil.isServiceOrgModeratorByUserId(zid, (Long) zcDataSet.getValue("USER_ID")));
								LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - {0}.", new Object[] {userInfo});
								pendingUsersList.put(userInfo);
							}
						}
					}
					infoJSON.put("pending_users", pendingUsersList);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PENDING_USERS :: Exception - ", ex);
			}
			break;
		case "permissions":
			try {
				// Parsing through toString accepts both numeric and string values.
				Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[] {filter_currentuser});
				ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
				boolean isZohoOne = zorg != null && zorg.isZohoOne();
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[] {isZohoOne});
				JSONObject permissionJSON = new JSONObject();
				// Subscription permission is excluded only for Zoho One orgs.
				if (isZohoOne) {
					permissionJSON.put("exclude_subscription_permission", true);
				} else {
					permissionJSON.put("exclude_subscription_permission", false);
				}
				Long userId = null;
				if (isValidWorkspace(zid)) {
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
					if (filter_currentuser != null) {
						userId = zohoCreatorBean.getUserIdFromZuid(filter_currentuser);
					}
					// With no filter user, or a zuid that maps to no user, both flags default to
					// true. One isSetupPermitted result governs both.
					permissionJSON.put("can_update_permission", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
					permissionJSON.put("can_update_status", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
					JSONObject userPermissionInfo = new JSONObject();
					userPermissionInfo.put("create_application", false);
					userPermissionInfo.put("account_setup", false);
					userPermissionInfo.put("subscription", false);
					permissionJSON.put("permissions", userPermissionInfo);
					// Although permissionJSON is built above, it reaches the response only for a
					// valid workspace.
					infoJSON.put("permissions", permissionJSON);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ", ex);
			}
			break;

		case "filter_members":
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - {0} & params - {1}", new Object[] {zid, params});
			try {
				if (isValidWorkspace(zid)) {
					Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
					MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
					SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
					userFilterQuery.addSelectColumn(new Column("MyUsers", "*"));
					// This branch reads params without a null check, so params must be sent. Any
					// exception is logged by the catch below.
					boolean isFilterCall = params.has("filter_departments") || params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
					if (isFilterCall) {
						// The department filters reference MyAppUsers and Application_Admins
						// columns, so both joins are added only when one of those filters is
						// present.
						Join join = new Join("MyUsers", "MyAppUsers", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
						userFilterQuery.addJoin(join);
						join = new Join("MyUsers", "Application_Admins", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
						userFilterQuery.addJoin(join);
					}

					Criteria userFilterCriteria = new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
					userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyUsers", "ZUID"), 0, 4));
					JSONArray departments = null;
					JSONArray departments_roles = null;
					JSONArray departments_profiles = null;
					List<Long> departmentDeveloperProfilesList = new ArrayList<>();
					List<Long> departmentArray = new ArrayList<>();
					String status = null;
					String departmentStatus = null;
					boolean isConfirmed = false;
					boolean isPending = false;
					boolean isC6Account = SpaceUtil.isC6Account(zid);
					boolean filterDeveloperProfile = false;
					boolean filterCEORole = false;
					Map<String, Long> envIdMap = null;
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
					// In C6 accounts each listed department is widened with its non-null
					// environment app ids, so users of those copies match too. For example,
					// department 10 with environments {11, 12, null} gives [10, 11, 12]. After the
					// loop, envIdMap holds only the last department's map, and the CEO-role
					// expansion below reads it.
					if (params.has("filter_departments")) {
						departments = params.getJSONArray("filter_departments");
						for (int i = 0; i < departments.length(); i++) {
							Long departmentId = (Long) departments.get(i);
							departmentArray.add(departmentId);
							if (isC6Account) {
								envIdMap = zohoCreatorBean.getEnvironmentIdMap(departmentId);
								for (Map.Entry<String, Long> env : envIdMap.entrySet()) {
									if (env.getValue() != null) {
										departmentArray.add(env.getValue());
									}
								}
							}
						}
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - {0}", new Object[] { departmentArray });
						// A user matches as an app user or an app admin of any id in
						// departmentArray. In C6 accounts, edit-mode users of those apps are
						// matched too, through the extra join.
						userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers","APPLICATION_ID"), departmentArray.toArray(), 8)
								.or(ZCCriteria.get(new Column("Application_Admins","APPLICATION_ID"), departmentArray.toArray(), 8)));
						if (isC6Account) {
							userFilterCriteria = userFilterCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"),
									departmentArray.toArray(), 8));
							userFilterQuery.addJoin(new Join("MyUsers", "Edit_Mode_User", new String[] { "USER_ID" },
									new String[] { "USER_ID"}, 1));
						}
					}
					// Each filter_* permission flag sets one bit: filter_create_application 1,
					// filter_account_setup 2, filter_subscription 4. The mask is turned into hex
					// text, so create plus setup gives 3 and the string "3".
					Integer permissionVal = 0;
					if (params.has("filter_create_application")) {
						permissionVal = permissionVal | 1;
					}
					if (params.has("filter_account_setup")) {
						permissionVal = permissionVal | 2;
					}
					if (params.has("filter_subscription")) {
						permissionVal = permissionVal | 4;
					}
					String permissions = Integer.toHexString(permissionVal);
					if (!permissionVal.equals(0)) {
						ArrayList<String> permission = new ArrayList<>();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - {0}", new Object[] { permissionVal });
						// Masks "1" and "2" also accept stored "3", which holds both permissions.
						// For example, filter_create_application alone matches stored "1" or "3".
						// Masks that include the subscription bit fill no list entries here. In
						// every case a ROLE "1" user passes through the OR below, whatever is
						// stored.
						if ("1".equals(permissions)) {
							permission.add("1");
							permission.add("3");
						} else if ("2".equals(permissions)) {
							permission.add("2");
							permission.add("3");
						} else if ("3".equals(permissions)) {
							permission.add("3");
						}
						Join join = new Join("MyUsers", "User_Permissions", ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"),
								0), 1);
						userFilterQuery.addJoin(join);
						userFilterCriteria = userFilterCriteria.and((new Criteria(new Column("User_Permissions", "PERMISSIONS"), permission.toArray(),
								8)).or(new Criteria(new Column("MyUsers", "ROLE"), "1", 0)));
					}
					if (params.has("filter_status")) {
						status = String.valueOf(params.get("filter_status"));
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}", new Object[] { status });
						// Only "active" and "inactive" apply, mapped to stored "Active" and
						// "InActive"; other values add no condition.
						if ("active".equals(status) || "inactive".equals(status)) {
							status = "active".equals(status) ? "Active" : "InActive";
							userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), status, 0));
						}
					}
					if (params.has("filter_department_roles")) {
						departments_roles = params.getJSONArray("filter_department_roles");
						List<Long> departmentRolesList = new ArrayList<>();
						// The CEO role is taken at level "1" from the first filter_departments
						// entry. This filter therefore relies on filter_departments being sent in
						// the same call.
						Roles ceoRole = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getRoleEntityByLevel("1");
						Long ceoRoleId = ceoRole != null ? ceoRole.getRoleId() : null;
						for (int i = 0; i < departments_roles.length(); i++) {
							Long roleId = (Long) departments_roles.get(i);
							if (!filterCEORole && Objects.equals(roleId, ceoRoleId)) {
								filterCEORole = true;
							}
							departmentRolesList.add(roleId);
						}
						// When the CEO role is among the chosen roles, the "CEO" role of each
						// environment app in envIdMap is added as well, so that role matches in
						// every stage.
						if (isC6Account && envIdMap != null && filterCEORole) {
							for (Map.Entry<String, Long> env : envIdMap.entrySet()) {
								if (env.getValue() != null) {
									Roles roles = zohoCreatorBean.getApplication(env.getValue()).getResource().getRoleEntity("CEO");
									if (roles != null) {
										departmentRolesList.add(roles.getRoleId());
									}
								}
							}
						}
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - {0}", new Object[] { departmentRolesList });
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "ROLE_ID"), departmentRolesList.toArray(), 8));
					}
					if (params.has("filter_department_profiles")) {
						// The Developer profile is read from the first filter_departments entry.
						// In C6 accounts, picking it expands once, through the flag, into the
						// developer profiles of all ids in departmentArray. Later matches of the
						// same id are added as plain ids.
						Profiles devProfile = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getProfileEntity("Developer");
						Long devProfileId = devProfile != null ? devProfile.getProfileId() : null;
						List<Long> departmentProfilesList = new ArrayList<>();
						departments_profiles = params.getJSONArray("filter_department_profiles");
						for (int i = 0; i < departments_profiles.length(); i++) {
							Long profileId = (Long) departments_profiles.get(i);
							if (isC6Account && !filterDeveloperProfile && Objects.equals(profileId, devProfileId)) {
								filterDeveloperProfile = true;
								departmentProfilesList.addAll(ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray));
							} else {
								departmentProfilesList.add(profileId);
							}
						}
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - {0}",
								new Object[] { departmentProfilesList });
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "PROFILE_ID"), departmentProfilesList.toArray(), 8));

					}
					// This only applies when the CEO role was chosen and no profile filter was
					// sent. In that case PROFILE_ID is checked against the developer profiles of
					// every id in departmentArray.
					if (filterCEORole && !params.has("filter_department_profiles")) {
						LOGGER.log(Level.SEVERE, "Skipping Developer Profile");
						departmentDeveloperProfilesList = ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray);
						userFilterCriteria = userFilterCriteria
								.and(ZCCriteria.get(new Column("MyAppUsers", "PROFILE_ID"), departmentDeveloperProfilesList.toArray(), 9));
					}
					if (params.has("filter_department_status")) {
						departmentStatus = String.valueOf(params.get("filter_department_status"));
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - {0}", new Object[] { departmentStatus });
						// Only "active" and "inactive" take effect, as stored "Active" and
						// "InActive"; other values add nothing. "Active" requires MyUsers Active
						// and also either MyAppUsers Active or an Application_Admins row.
						// "Inactive" accepts any of: MyUsers inactive, MyAppUsers inactive, or an
						// admin row.
						if ("active".equals(departmentStatus) || "inactive".equals(departmentStatus)) {
							departmentStatus = "active".equals(departmentStatus) ? "Active" : "InActive";
							if (departmentStatus.equals("Active")) {
								userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0));
								userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0)
										.or(new Criteria(new Column("Application_Admins", "USER_ID"), QueryConstants.NullComparators.IS_NOT_NULL)));
							} else {
								Criteria inactiveCriteria = new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0);
								inactiveCriteria = inactiveCriteria.or(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0)
										.or(new Criteria(new Column("Application_Admins", "USER_ID"), QueryConstants.NullComparators.IS_NOT_NULL)));
								userFilterCriteria = userFilterCriteria.and(inactiveCriteria);
							}
						}
					}
					// checkCriteria stays -1 when neither flag is true. It becomes 1 for
					// filter_confirmed and 0 for filter_pending. The ZUID condition is added only
					// when exactly one flag is true, so sending both true adds no condition. For
					// example, confirmed=true and pending=false gives 1.
					int checkCriteria = -1;
					if (params.has("filter_confirmed")) {
						isConfirmed = params.getBoolean("filter_confirmed");
						checkCriteria = isConfirmed ? 1 : checkCriteria;
					}
					if (params.has("filter_pending")) {
						isPending = params.getBoolean("filter_pending");
						checkCriteria = isPending ? 0 : checkCriteria;
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - {0}", new Object[] { checkCriteria });
					if (checkCriteria != -1 && isConfirmed ^ isPending) {
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "ZUID"), 0L, checkCriteria));
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - {0}", new Object[] { userFilterCriteria });
					userFilterQuery.setCriteria(userFilterCriteria);

					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - {0}", new Object[] { userFilterQuery });

					DataObject dobj = pers.get(userFilterQuery);
					Iterator<?> iterator = dobj.getRows("MyUsers");
					JSONArray confirmedUserArray = new JSONArray();
					JSONArray pendingUserArray = new JSONArray();
					JSONObject allUserObject = new JSONObject();
					AppUserHelper appUserHelper = AppUserHelperImpl.getInstance();
					boolean confirmedFlag = false;
					boolean pendingFlag = false;
					while (iterator.hasNext()) {
						Row myUserRow = (Row) iterator.next();
						Long zuid = (Long) myUserRow.get("ZUID");
						Long currentUserId = (Long) myUserRow.get("USER_ID");
						String email = (String) myUserRow.get("EMAIL_ID");
						boolean userStatus = "Active".equals((String) myUserRow.get("STATUS"));

						JSONObject UserObject = new JSONObject();
						// A zero ZUID sends the row to pending_users, keyed by email. Any other
						// ZUID goes to users, keyed by zuid.
						if (zuid != 0) {
							confirmedFlag = true;
							UserObject.put("zuid", zuid);
							UserObject.put("is_active", userStatus);
							// iam_sorg_role is 2 for a super admin, 1 for a service org moderator,
							// and 0 otherwise.
							int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
							Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
							UserObject.put("iam_sorg_role", userRole);

							JSONObject userPermissionInfo = new JSONObject();
							// C6 accounts report only is_administrator. Older accounts report
							// three flags, and each is forced true for a super admin.
							if (isC6Account) {
								userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
							} else {
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
							}
							UserObject.put("permission", userPermissionInfo);
							if (params.has("filter_departments")) {
								JSONArray departmentList = new JSONArray();
								departments = params.getJSONArray("filter_departments");
								for (int i = 0; i < departments.length(); i++) {
									Long departmentId = (Long) departments.get(i);
									// userIdForEmailId is used only by the non-C6 path, which
									// looks up the app user by email rather than by row USER_ID.
									Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
									JSONObject departmentInfo = new JSONObject();
									departmentInfo.put("department_id", departmentId);

									// A department entry is written only for an app admin, which
									// gets a fixed shape with app_role_id 1, or for an app user or
									// a holder of staging permission. Otherwise the department is
									// left out of this user's list. Staging permission is checked
									// only when environments are enabled for the app.
									if (isC6Account) {
										boolean isStagingEnabled = isC6Account
												&& zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);
										boolean hasStagingPermission = isStagingEnabled
												&& (boolean) MangoBean
														.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> ShareSettingsUtil
																.hasStagingPermission(zid, departmentId, currentUserId)));
										if ((boolean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(
												() -> ApplicationAdminProcessorImpl.getInstance().isApplicationAdmin(departmentId, currentUserId)))) {
											departmentInfo.put("app_role_id", 1);
											departmentInfo.put("app_id", departmentId);
											departmentInfo.put("user_id", currentUserId);
											departmentInfo.put("is_active", Boolean.TRUE);
											departmentInfo.put("app_zarid", 1);
											departmentList.put(departmentInfo);
										} else if ((boolean) MangoBean.newBiter(String.valueOf(zid))
												.bite(LuckyLambdas.rethrow(() -> AppUserHelperImpl.getInstance().isAppUser(departmentId, currentUserId)))
												|| hasStagingPermission) {
											departmentInfo.put("department_id", departmentId);
											MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid))
													.bite(LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId)));
											// role_id is reported only when the user is not an
											// active developer maintainer of the app.
											if (myAppUserBean != null) {
												departmentInfo.put("profile_id", myAppUserBean.getProfileId());
												if ((boolean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(
														() -> appUserHelper.isActiveAppMaintainer(departmentId, currentUserId, List.of(AppUser.AppMaintainerPermission.DEVELOPER))))) {
													departmentInfo.put("is_developer", true);
												} else {
													departmentInfo.put("role_id", myAppUserBean.getRoleId());
													departmentInfo.put("is_developer", false);
												}
												departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean
														.getEnvironmentNamesMap(departmentId);
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
												JSONArray stagesArray = new JSONArray();
												// There is one stage entry per environment link
												// name. can_access checks developer maintainership
												// of that stage's app. can_publish checks the
												// environment app that follows it.
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name", environment.getKey());
													stageJSON.put("can_access", MangoBean.newBiter(String.valueOf(zid))
															.bite(LuckyLambdas.rethrow(() -> appUserHelper.isActiveAppMaintainer(
																	appId, currentUserId, List.of(AppUser.AppMaintainerPermission.DEVELOPER)))));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish", EditModePermissionUtil
															.isPublishEnabled(zid, nextAppId, currentUserId));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}

											departmentList.put(departmentInfo);
										}
									} else {
										MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId)));
										if (myAppUserBean != null) {
											departmentInfo.put("profile_id", myAppUserBean.getProfileId());
											departmentInfo.put("role_id", myAppUserBean.getRoleId());
											departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
											departmentList.put(departmentInfo);
										}
									}
								}
								if (departmentList != null) {
									UserObject.put("departments", departmentList);
								}
								LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[] { UserObject });
							}
							confirmedUserArray.put(UserObject);
						} else {
							pendingFlag = true;
							UserObject.put("email_id", email);
							UserObject.put("is_active", userStatus);
							int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
							UserObject.put("iam_sorg_role", userRole);
							// For pending rows, super admin status is checked by email, since
							// these rows are grouped under a zero ZUID.
							boolean isScopeAdmin = email != null ? zohoCreatorBean.isSuperAdmin(email) : false;

							JSONObject userPermissionInfo = new JSONObject();
							if (isC6Account) {
								userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
							} else {
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
							}
							UserObject.put("permission", userPermissionInfo);
							if (params.has("filter_departments")) {
								JSONArray departmentList = new JSONArray();
								departments = params.getJSONArray("filter_departments");
								for (int i = 0; i < departments.length(); i++) {
									Long departmentId = (Long) departments.get(i);
									Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
									JSONObject departmentInfo = new JSONObject();
									departmentInfo.put("department_id", departmentId);
									if (isC6Account) {
										boolean isStagingEnabled = isC6Account
												&& zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);

										boolean hasStagingPermission = isStagingEnabled
												&& (boolean) MangoBean
														.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> ShareSettingsUtil
																.hasStagingPermission(zid, departmentId, currentUserId)));
										if ((boolean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(
												() -> ApplicationAdminProcessorImpl.getInstance().isApplicationAdmin(departmentId, currentUserId)))) {
											departmentInfo.put("app_role_id", 1);
											departmentInfo.put("app_id", departmentId);
											departmentInfo.put("user_id", currentUserId);
											departmentInfo.put("is_active", Boolean.TRUE);
											departmentInfo.put("app_zarid", 1);
											departmentList.put(departmentInfo);
										} else if ((boolean) MangoBean.newBiter(String.valueOf(zid))
												.bite(LuckyLambdas.rethrow(() -> appUserHelper.isAppUser(departmentId, currentUserId)))
												|| hasStagingPermission) {
											MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid))
													.bite(LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId)));
											departmentInfo.put("department_id", departmentId);
											if (myAppUserBean != null) {
												departmentInfo.put("profile_id", myAppUserBean.getProfileId());
												if ((boolean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(
														() -> appUserHelper.isActiveAppMaintainer(departmentId, currentUserId, List.of(AppUser.AppMaintainerPermission.DEVELOPER))))) {
													departmentInfo.put("is_developer", true);
												} else {
													departmentInfo.put("role_id", myAppUserBean.getRoleId());
													departmentInfo.put("is_developer", false);
												}
												departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean
														.getEnvironmentNamesMap(departmentId);
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
												JSONArray stagesArray = new JSONArray();
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name", environment.getKey());
													stageJSON.put("can_access", MangoBean.newBiter(String.valueOf(zid))
															.bite(LuckyLambdas.rethrow(() -> appUserHelper.isActiveAppMaintainer(
																	appId, currentUserId, List.of(AppUser.AppMaintainerPermission.DEVELOPER)))));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish", EditModePermissionUtil
															.isPublishEnabled(zid, nextAppId, currentUserId));

													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}

											departmentList.put(departmentInfo);
										}
									} else {
										MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId)));
										if (myAppUserBean != null) {
											departmentInfo.put("profile_id", myAppUserBean.getProfileId());
											departmentInfo.put("role_id", myAppUserBean.getRoleId());
											departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
											departmentList.put(departmentInfo);
										}
									}
								}
								if (departmentList != null) {
									UserObject.put("departments", departmentList);
								}
								LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[] { UserObject });
							}
							pendingUserArray.put(UserObject);
						}
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[] { UserObject });
					}
					// Each key appears only when at least one row of that kind was found.
					// Otherwise the key is absent rather than an empty array.
					if (confirmedFlag) {
						allUserObject.put("users", confirmedUserArray);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - {0}", new Object[] { allUserObject });
					}
					if (pendingFlag) {
						allUserObject.put("pending_users", pendingUserArray);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - {0}", new Object[] { allUserObject });
					}
					infoJSON.put("filter_members", allUserObject);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: filter_members - ", ex);
			}
			break;

		case "customapp_members":
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}", new Object[] { String.valueOf(zid), params });
			try {
				// Parsing through toString accepts numeric and string ids. Without an id, infoJSON
				// is left unchanged.
				Long department_id = params != null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()) : null;
				if (department_id != null && isValidWorkspace(zid)) {
					// The member list replaces the whole response, so is_creator_c6 is not
					// included.
					infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid, department_id);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: customapp_members - ", ex);
			}
			break;
		case "privileges":
			try {
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
				// 0 stands in as the user id when no filter user is given.
				Long loginUserId = filterCurrentUser != null ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0L;
				// CREATE_APP is granted when no filter user is given, or to a super admin or
				// account administrator. Otherwise the "privileges" key is absent.
				if(filterCurrentUser == null || zohoCreatorBean.isSuperAdmin(filterCurrentUser) || zohoCreatorBean.isAccountAdministrator(loginUserId)) {
					infoJSON.put("privileges", new JSONArray().put(new JSONObject().put("privilege_id", OrgUser.Permission.CREATE_APP.getIntValue())));
				}
			} catch (Exception e) {
				// Unlike the other actions, failures here reach the caller.
				throw new RuntimeException(e);
			}
			break;
		case "get_gallery_apps":
			try {
				if (isValidWorkspace(zid)) {
					// The gallery result replaces the whole response. The developer scope constant
					// is parsed as a long.
					infoJSON = ZohoOneCreatorUtil.getGalleryAppsForZohoOneSpaces(zid, Long.parseLong(DataModelConstants.Z1_GALLERY_APP_DEVELOPER_SCOPE));
				}
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Exception ::: " + action, exception);
			}
			break;
		default:
			break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - {0}", new Object[] { infoJSON });
		return infoJSON;
	}

}
