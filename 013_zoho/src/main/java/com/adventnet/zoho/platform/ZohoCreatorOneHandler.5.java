package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedApplicationsApi;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.ProfileConstants;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the Creator side of Zoho One member sync. It maps Zoho One members onto account users,
 * permissions and per-application memberships.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Adds or updates each member in the given account, then applies their permission flags and
     * department (application) memberships. Returns true on success and false on any error.
     */
    public boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException{
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}",new Object[]{zid,members,jsonParams});
        try {
            // Accounts that are not valid workspaces cannot take member updates.
            boolean isValidWorkSpace = ZohoOneCreatorUtil.isValidWorkSpace(zid);
            if(!isValidWorkSpace){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // -1 here means the plan sets no user limit.
            long allowedUsers = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
            long memberCount = zohoCreatorBean.getActiveUsersCount().intValue();
            long userDiff = 0;
            Map<Long, CreatorUser> zuidVsEmailMap = new HashMap<>();
            for(ZohoOneAccountMember member : members) {
                Long zuid = member.getZuid();
                // A member without a zuid, or whose zuid maps to no user, counts as a new user for
                // the quota.
                Long currentUserId = zuid != null ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;
                if(currentUserId== null){
                    userDiff++;
                }
                CreatorUser user = CreatorIAMUtil.getUserByZuid(zuid);
                // Only members with a nonzero zuid and a known IAM user are kept here. These
                // entries supply the emails used for user creation and for the domain check.
                if(zuid != null && zuid != 0l && user != null) {
                    zuidVsEmailMap.put(zuid, user);
                }else{
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. skipping member zid - {0}",new Object[] {zid});
                }
            }
            // The quota is checked once, before any row is written, so an over-limit request adds
            // nobody. A limit of -1 means no limit. For example, with a limit of 10, 8 active
            // users and 3 members with no existing user ID, 8 + 3 = 11 > 10, so the call is
            // rejected.
            if(allowedUsers < memberCount+userDiff && allowedUsers != -1) {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateMembers :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add members Count - {3} & Members size - {4} & members - {5,e}",new Object[] {zid,allowedUsers,memberCount,userDiff,members.size(),members});
                throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
            }
            // filter_currentuser is a zuid given as a number or a string. When present, it limits
            // which applications this call may change for the members.
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser).longValue() : 0l;
            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : null;
            // This flag is shared by all members. Once the C6 administrator branch sets it,
            // department handling is skipped for every member that comes after as well.
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : false;
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2}",new Object[]{zid,filter_currentuser,skip_no_permission});
            boolean isC6Account = SpaceUtil.isC6Account(zid);
            for (ZohoOneAccountMember member : members) {
                JSONArray departments = member.getDepartments();
                JSONObject permission = (JSONObject) member.getProperty("permission");
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & departments - {1} & permission - {2}",new Object[]{zid,departments,permission});
                Long zuid = member.getZuid();
                Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
                CreatorUser user = zuidVsEmailMap.get(zuid);
                String primaryEmail = user.getPrimaryEmail();
                // This falls back to an email match, so an existing account row that has no zuid
                // yet is reused instead of duplicated.
                if (currentUserId == null) {
                    currentUserId = zohoCreatorBean.getUserIdForEmailId(primaryEmail);
                }
                // No user exists yet, so an account row with ROLE "4" is created and accepted at
                // once.
                if (currentUserId == null) {
                    String status = "Active";
                    Row row = new Row("MyUsers");
                    row.set("EMAIL_ID", primaryEmail);
                    row.set("TEMP_EMAIL_ID", primaryEmail);
                    row.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                    row.set("FIRST_NAME", user.getFirstName());
                    row.set("LAST_NAME", user.getLastName());
                    row.set("ZUID", zuid);
                    row.set("CONFIRMATION_STATUS", "ACCEPTED");
                    row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                    row.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
                    row.set("CREATED_DATETIME", System.currentTimeMillis());
                    // memberCount is the active count read before the loop. It is not increased as
                    // users are added here.
                    if (allowedUsers != -1 && (memberCount + 1) > allowedUsers) {
                        row.set("STATUS", "InActive");
                        status = "InActive";
                    } else {
                        row.set("STATUS", "Active");
                    }
                    row.set("ROLE","4");
                    DataObject dobj = DataAccess.constructDataObject();
                    dobj.addRow(row);
                    pers.add(dobj);
                    // USER_ID is only filled in by the persistence layer during add. It must be
                    // read after pers.add, not before.
                    currentUserId = (Long) row.get("USER_ID");
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. (user != null) added the new user! :: user - {0} & currentUserId - {1}",new Object[]{user, currentUserId});
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, status);
                } else {
                    // The criteria are (ZUID match OR email match) AND ROLE "4". This also matches
                    // a row that was stored under the email before a zuid was known. Rows with any
                    // other ROLE are left alone.
                    Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "ZUID"), zuid, 0).or(Column.getColumn("MyUsers", "EMAIL_ID"), primaryEmail, 0);
                    myUsersCriteria = myUsersCriteria.and(ZCCriteria.get(new Column("MyUsers", "ROLE"), "4", 0));
                    DataObject dobj = pers.get("MyUsers", myUsersCriteria);
                    if (!dobj.isEmpty()) {
                        if (dobj.containsTable("MyUsers")) {
                            Row myUsersRow = dobj.getFirstRow("MyUsers");
                            if (myUsersRow != null) {
                                myUsersRow = dobj.getRow("MyUsers", myUsersCriteria);
                                String status = (String) myUsersRow.get("STATUS");
                                // For C6 accounts not associated with Zoho One, the matched row is
                                // always reactivated. Otherwise only a "Deleted" row is revived,
                                // and any other status (for example "InActive") is kept. The row
                                // is written and synced in both cases.
                                if (isC6Account && !SpaceUtil.isZohoOneAssociatedC6Account(zid)) {
                                    myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                                    myUsersRow.set("ZUID", zuid);
                                    myUsersRow.set("STATUS", "Active");
                                } else if (status.equals("Deleted")) {
                                    myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                                    myUsersRow.set("ZUID", zuid);
                                    myUsersRow.set("STATUS", "Active");
                                }
                                dobj.updateRow(myUsersRow);
                                pers.update(dobj);
                                SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) myUsersRow.get("ZUID"), (Integer) myUsersRow.get("ROLE"), (String) myUsersRow.get("STATUS"));
                            }

                        }
                    }
                }
                SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                // A workspace entry is keyed by email for users who are not Zoho users, and by
                // zuid otherwise.
                if (pmmb.getCreatorUserIdByZid(zuid) == null) {
                    sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(primaryEmail, zid);
                } else {
                    sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid, zid);
                }
                if (permission != null) {
                    Integer permissionVal = 0;
                    boolean cond = false;
                    // For C6 accounts only "is_administrator" counts. It grants all permissions,
                    // clears shares and edit-mode permissions, and turns off department handling.
                    // For other accounts the three keys are read with getBoolean, so a missing key
                    // throws and the call returns false.
                    if (isC6Account) {
                        if (permission.has("is_administrator") && permission.getBoolean("is_administrator")) {
                            cond = true;
                            permissionVal = ProfileConstants.ALL_PERMISSIONS;
                            ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                            EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                            ShareSettingsUtil.updateAppAdminPermissions(zid, currentUserId, true);
                            skip_departments = true;
                        }
                    } else {
                        if (permission.getBoolean("create_application")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.CREATE_APP;
                        }
                        if (permission.getBoolean("account_setup")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.MANAGE_USERS;
                        }
                        if (permission.getBoolean("subscription")) {
                            permissionVal = permissionVal | ProfileConstants.SUBSCRIPTION;
                        }
                    }
                    // The bitmask is stored as lowercase hex. A member with no flags is stored as
                    // "0".
                    String permissions = Integer.toHexString(permissionVal);
                    DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    Row row = dob.getRow("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    if (row == null) {
                        row = new Row("User_Permissions");
                        row.set("USER_ID", currentUserId);
                        row.set("PERMISSIONS", permissions);
                        dob.addRow(row);
                    } else {
                        row.set("PERMISSIONS", permissions);
                        dob.updateRow(row);
                    }
                    pers.update(dob);
                    // This is the service-org role code: 102 for a super admin holding create or
                    // manage rights, 101 for other holders of those rights, and 100 otherwise.
                    // "subscription" alone does not count as such a right.
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, cond ? zohoCreatorBean.isSuperAdmin(zuid) ? 102 : 101 : 100, null, true, cond);
                }
                if (!skip_departments) {
                    CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
                    Long loginZuid = creatorUser != null ? creatorUser.getZuid() : 0l;
                    // When the request is filtered to a caller who is neither super admin nor a C6
                    // account administrator, only that caller's accessible apps are removed from
                    // the member. Otherwise all of the member's shares are cleared before
                    // departments are reapplied.
                    if (filter_currentuser != null && !zohoCreatorBean.isSuperAdmin(loginZuid) && !(isC6Account && zohoCreatorBean.isAccountAdministrator(zohoCreatorBean.getUserIdFromZuid(loginZuid)))) {
                        ShareUtil.removeAccessibleApp(userId, zid, currentUserId);
                    } else {
                        ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                    }
                    if (isC6Account) {
                        EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                    }
                    if(departments != null){
                        Long departmemberId = null;
                        Long profileId = null;
                        Long roleId = null;
                        String status = null;
                        boolean isDeveloper =  false;
                        boolean isStagingEnabled = false;
                        JSONArray stages = null;
                        for(int i =0; i <departments.length(); i++){
                            try {
                                JSONObject departmemberObj = departments.optJSONObject(i);
                                departmemberId = departmemberObj != null && departmemberObj.has("department_id") ? departmemberObj.getLong("department_id") : null;
                                profileId = departmemberObj != null && departmemberObj.has("profile_id") ? Long.parseLong(departmemberObj.get("profile_id").toString()) : null;
                                roleId = departmemberObj != null && departmemberObj.has("role_id") ? Long.parseLong(departmemberObj.get("role_id").toString()) : null;
                                // is_active is compared as text, so both true and "true" mean
                                // "Active". Anything else means "InActive", and a missing key
                                // leaves the status unchanged.
                                status = departmemberObj != null && departmemberObj.has("is_active") ? "true".equals(departmemberObj.get("is_active").toString()) ? "Active" : "InActive" : null;
                                // The (boolean) cast needs a JSON boolean. A string value throws,
                                // is logged below, and skips only this department.
                                isDeveloper = departmemberObj != null && departmemberObj.has("is_developer") ? (boolean) departmemberObj.get("is_developer") : false;
                                isStagingEnabled = isC6Account && departmemberObj != null && departmemberObj.has("is_staging_enabled") ? (boolean) departmemberObj.get("is_staging_enabled") : false;
                                if (isStagingEnabled) {
                                    stages = departmemberObj != null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;
                                    if (stages != null) {
                                        ShareSettingsUtil.updateStagingPermission(zid, departmemberId, currentUserId, stages, zuid, null);
                                    }
                                }
                                // With no filter_currentuser (userId 0), every department is
                                // allowed. Otherwise the caller must be an active user and an
                                // administrator or developer of that application, or its owner.
                                Boolean addDepartment = !(userId == 0) ?
                                        userId != null ?
                                                (zohoCreatorBean.isActiveAppUser(departmemberId, userId) &&
                                                        zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || userId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId))) : false : true;
                                // The application owner is left unchanged
                                if(currentUserId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))){
                                    continue;
                                }
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. departmemberId - {0} & addDepartment - {1}",new Object[]{departmemberId,addDepartment});
                                if(addDepartment){
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & zuid - {1} & currentUserId - {2} & departmemberId - {3} & profileId - {4} & roleId - {5}",new Object[]{zid,zuid,currentUserId,departmemberId, profileId,roleId});
                                    if(departmemberId != null){
                                        ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
                                        if(zohoCreatorBean.isMigrationInitiated(departmemberId)){
                                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app "+app.getApplicationDisplayName());
                                        }
                                        // The domain check covers the primary email of every
                                        // member in this request, not just the current one. Each
                                        // is compared with the super admin's domain, and any
                                        // mismatch rejects the whole call.
                                        if (app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid)))) {
                                            List<String> enteredEmails = new ArrayList<>();
                                            zuidVsEmailMap.values().forEach(eachUser -> enteredEmails.add(eachUser.getPrimaryEmail()));
                                            String[] enteredEmailsList = enteredEmails.toArray(new String[enteredEmails.size()]);
                                            String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
                                            List<String> mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList, adminDomain);
                                            if(!mismatchEmails.isEmpty()){
                                                throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled! Cant add  - "+ mismatchEmails);
                                            }
                                        }
                                        // The developer path applies only when environments are
                                        // off for the app. Otherwise a developer falls through to
                                        // the profile and role path below.
                                        if(isDeveloper && !zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId))  {
                                            ZohoOneCreatorUtil.addZohoDeveloper(zid, departmemberId, user, zuid, status);
                                            if(!zohoCreatorBean.isSuperAdmin(zuid)){
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, isC6Account ? 100 : 101, status);
                                            }
                                        } else if (profileId != null && roleId != null) {
                                            Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
                                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            DataObject dob = pers.get("MyAppUsers", criteria);
                                            // dob already holds only this application's rows, so
                                            // matching on USER_ID alone picks the right row.
                                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            Row row = dob.getRow("MyAppUsers", crit);
                                            if (row == null) {
                                                row = new Row("MyAppUsers");
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. getProfileEntity - {0} & departmemberId - {1} & profileId - {2}", new Object[]{zohoCreatorBean.getProfileEntity(departmemberId, profileId), departmemberId, profileId});
                                                // When inserting, an unknown profile ID falls back
                                                // to the app's first profile. If the app has no
                                                // profiles, PROFILE_ID is left unset. The role below
                                                // is handled the same way.
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Profile SET - " + profileId);
                                                    row.set("PROFILE_ID", profileId);
                                                } else {
                                                    Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
                                                    if (profiles.hasNext()) {
                                                        Profiles profile = profiles.next();
                                                        row.set("PROFILE_ID", profile.getProfileId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID PROFILEID. usedProfileId - {0}", new Object[]{profile.getProfileId()});
                                                    }
                                                }
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers. getRoleEntity - " + zohoCreatorBean.getRoleEntity(departmemberId, roleId) + " & departmemberId - " + departmemberId + " & roleId - " + roleId);
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Role SET - {0}", new Object[]{roleId});
                                                    row.set("ROLE_ID", roleId);
                                                } else {
                                                    Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
                                                    if (roles.hasNext()) {
                                                        Roles role = roles.next();
                                                        row.set("ROLE_ID", role.getRoleId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID ROLEID. usedRoleId - {0}", new Object[]{role.getRoleId()});
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.addRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Add new MyAppUser entry! :: row - {0}", new Object[]{row});
                                            } else {

                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Existing MyAppUser entry! :: row - {0}", new Object[]{row});
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                // When updating, an unknown profile or role ID keeps
                                                // the stored value instead of falling back.
                                                if (profileId != null) {
                                                    if (zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                        row.set("PROFILE_ID", profileId);
                                                    }
                                                }
                                                if (roleId != null) {
                                                    if (zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                        row.set("ROLE_ID", roleId);
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.updateRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Update MyAppUser entry! :: row - {0}", new Object[]{row});
                                            }
                                            pers.update(dob);
                                            // SharedApplicationsApi is called only for members
                                            // with a nonzero zuid.
                                            if (zuid != 0) {
                                                SharedApplicationsApi.getInstance().insertApplicationForZohoUser(zuid, departmemberId);
                                            }
                                            // An Administrator or Developer profile also raises
                                            // the member's service-org role: 100 for a C6
                                            // developer, 101 otherwise.
                                            if (departmemberId != null && profileId != null && ("Administrator".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()) || "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()))) {
                                                if (isC6Account && "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName())) {
                                                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 100, null, true, true);
                                                } else {
                                                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, null, true, true);
                                                }
                                            }
                                        }
                                    }
                                }else if(!skip_no_permission){
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & UNAUTHORIZED member updation exception!",new Object[] {zid});
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                                }
                            }catch (Exception ex) {
                                // A ZohoOneException (unauthorized, migration, domain conflict)
                                // leaves the department loop and stops all remaining members. Any
                                // other exception is only logged, and the loop moves on to the
                                // next department.
                                if(ex instanceof ZohoOneException){
                                    throw (ZohoOneException) ex;
                                }
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ", ex);
                            }
                        }
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & Departments received!",new Object[] {zid});
                    }else{
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & No Departments received!",new Object[] {zid});
                    }
                }
            }
            return true;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateMembers - ",ex);
            return false;
        }
    }

}
