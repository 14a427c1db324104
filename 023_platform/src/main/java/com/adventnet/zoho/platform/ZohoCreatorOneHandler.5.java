package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedApplicationsApi;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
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
import com.zoho.creator.authorization.util.AuthUtil;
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

public class ZohoCreatorOneHandler extends ZohoOneHandler {
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    public boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers IN. zid - "+zid+" & members - "+members+" & jsonParams - "+jsonParams);
        try {
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
            long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
            long newUserCount = 0;
            Map<Long,CreatorUser> zuidVsEmailMap = new HashMap<Long,CreatorUser>();
            for (ZohoOneAccountMember member : members) {
                Long zuid = member.getZuid();
                Long currentUserId = zuid!=null?zohoCreatorBean.getUserIdFromZuid(zuid):null;
                if (currentUserId == null) {
                    newUserCount += 1;
                }
                CreatorUser user = CreatorUser.getUserByZuid(zuid);
                if(zuid != null && zuid != 0 && user != null){
                    zuidVsEmailMap.put(zuid, user);
                }
                else {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. skipping member zid - {0}", new Object[]{zid});
                    continue;
                }
            }
            if (totalUsersCount < (activeUserCount + newUserCount) && totalUsersCount != -1) {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add members Count - {3} & Members size - {4} & members - {5,e}", new Object[]{zid, totalUsersCount, activeUserCount, newUserCount, members.size(), members});
                throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
            }
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;

            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : null;
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : false;
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2}", new Object[]{zid, filter_currentuser, skip_no_permission});
            for (ZohoOneAccountMember member : members) {
                JSONArray departments = member.getDepartments();
                JSONObject permission = (JSONObject) member.getProperty("permission");
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & departments - {1} & permission - {2}", new Object[]{zid, departments, permission});
                Long zuid = member.getZuid();
                Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
                CreatorUser user = zuidVsEmailMap.get(zuid);
                String primaryEmail = user.getPrimaryEmail();
                if (currentUserId == null) {// fall back to the user matching the primary e-mail
                    currentUserId = zohoCreatorBean.getUserIdForEmailId(primaryEmail);
                }
                if (currentUserId == null) {
                    String status = "Active";
                    Row row = new Row("MyUsers");
                    row.set("EMAIL_ID", primaryEmail);
                    row.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                    row.set("FIRST_NAME", user.getFirstName());
                    row.set("LAST_NAME", user.getLastName());
                    row.set("ZUID", zuid);
                    row.set("CONFIRMATION_STATUS", "ACCEPTED");
                    row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                    if (totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount) {
                        row.set("STATUS", "InActive");
                        status="InActive";
                    } else {
                        row.set("STATUS", "Active");
                    }
                    row.set("ROLE", "4");
                    DataObject dobj = DataAccess.constructDataObject();
                    dobj.addRow(row);
                    pers.add(dobj);
                    currentUserId = (Long) row.get("USER_ID");
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. (user != null) added the new user! :: user - "+user+" & currentUserId - "+currentUserId);
                    
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, status);
                } else {
                    Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "ZUID"), zuid, 0)
                                                         .or(Column.getColumn("MyUsers", "EMAIL_ID"), primaryEmail, 0);
                       
                    myUsersCriteria = myUsersCriteria.and(ZCCriteria.get(new Column("MyUsers", "ROLE"), "4", 0));

                    DataObject dobj = pers.get("MyUsers", myUsersCriteria);

                    if (!dobj.isEmpty() && dobj.containsTable("MyUsers") && dobj.getFirstRow("MyUsers") != null) {
                        Row myUsersRow = dobj.getRow("MyUsers", myUsersCriteria);
                        String status = (String) myUsersRow.get("STATUS");
                        if(status.equals("Deleted")){
                            myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                            myUsersRow.set("ZUID", zuid);
                            myUsersRow.set("STATUS", "Active");
                        }
                        dobj.updateRow(myUsersRow);
                        pers.update(dobj);
                        
                        SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) myUsersRow.get("ZUID"), (Integer) myUsersRow.get("ROLE"), (String) myUsersRow.get("STATUS"));
                    }
                }
                
                SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                if (pmmb.getCreatorUserIdByZid(zuid) == null) {
                    sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(primaryEmail, zid);
                } else {
                    sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid, zid);
                }
                
                boolean isC6Account = SpaceUtil.isC6Account(zid);
                if (permission != null) {
                    Integer permissionVal = 0;
                    boolean cond = false;
                    if (isC6Account) {
                        if (permission.has("is_administrator") && permission.getBoolean("is_administrator")) {
                            cond = true;
                            permissionVal = ProfileConstants.ALL_PERMISSIONS;
                            ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null); //NO I18N
                            EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                            ShareSettingsUtil.updateAppAdminPermissions(zid, currentUserId, true);
                            skip_departments = true;
                        }
                    }
                    else {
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
                    
                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid,  cond ? (zohoCreatorBean.isSuperAdmin(zuid) ? 102 : 101) : 100, null, true, cond);
                }
                if (skip_departments) {
                    continue;
                }
                CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
                /*Reset accessible apps */
                Long loginZuid = creatorUser != null ? creatorUser.getZUID(): 0L;
                if (!zohoCreatorBean.isSuperAdmin(loginZuid) && !(isC6Account && zohoCreatorBean.isAccountAdministrator(userId))) {
                    ShareUtil.removeAccessibleApp(userId, zid, currentUserId);
                } else {
                    ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                }
                if(isC6Account) {
                    EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                }
                if (departments != null) {
                    Long departmemberId = null;
                    Long profileId = null;
                    Long roleId = null;
                    String status = null;
                    boolean isDeveloper = false;
                    boolean isStagingEnabled = false;
                    JSONArray stages = null;
                    for(int i=0;i<departments.length();i++) {
                        try {
                            JSONObject departmemberObj = departments.optJSONObject(i);
                            departmemberId = departmemberObj != null && departmemberObj.has("department_id") ? departmemberObj.getLong("department_id") : null;
                            profileId = departmemberObj != null && departmemberObj.has("profile_id") ? Long.parseLong(departmemberObj.get("profile_id").toString()) : null;
                            roleId = departmemberObj != null && departmemberObj.has("role_id") ? Long.parseLong(departmemberObj.get("role_id").toString()) : null;
                            status =  departmemberObj != null && departmemberObj.has("is_active") ? ("true".equals(departmemberObj.get("is_active").toString()) ? "Active" : "InActive") : null;//No I18N
                            isDeveloper =  departmemberObj != null && departmemberObj.has("is_developer") ? (Boolean)departmemberObj.get("is_developer") : false;//No I18N
                            isStagingEnabled =  isC6Account && departmemberObj != null && departmemberObj.has("is_staging_enabled")? (Boolean)departmemberObj.get("is_staging_enabled") : false;//No I18N
                            if(isStagingEnabled) {
                            	stages = departmemberObj != null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;//No I18N
                            	if(stages != null){
                            		ShareSettingsUtil.updateStagingPermission(zid, departmemberId, currentUserId, stages, zuid, null);
                            	}
                            }
                            Boolean addDepartment = false;
                            if (userId == 0 || (userId != null && ((zohoCreatorBean.isActiveAppUser(departmemberId, userId) && zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || userId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))))) {
                                addDepartment = true;
                            }
                            
                            if (!currentUserId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))) {
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. departmemberId - "+departmemberId+" & addDepartment - "+addDepartment);
                                if (addDepartment) {
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - "+zid+" & zuid - "+zuid+" & currentUserId - "+currentUserId+" & departmemberId - "+departmemberId+" & profileId - "+profileId+" & roleId - "+roleId);
                                    if (departmemberId != null) {
                                    	ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
                                    	if(zohoCreatorBean.isMigrationInitiated(departmemberId)){
                                    		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION,"Migration Initiated! Cant add user to app "+app.getApplicationDisplayName());
                                    	}
                                    	
                                    	if(app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid)))){
                                    		List<String> enteredEmails = new ArrayList<>();
                                    		zuidVsEmailMap.values().forEach(eachUser -> enteredEmails.add(eachUser.getPrimaryEmail()));
                                    		String[] enteredEmailsList = enteredEmails.toArray(new String[enteredEmails.size()]);
                                        	String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
                                        	List<String>mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList, adminDomain);
                                        	if(!mismatchEmails.isEmpty()) {
	                                        	throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER,"Domain Restriction Enabled! Cant add  - "+mismatchEmails);
	                                        }
                                    	}
                                    	
                                        if (isDeveloper && !zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId)) {
                                        	ZohoOneCreatorUtil.addZohoDeveloper(zid, departmemberId, user, zuid, status);
                                            if (!zohoCreatorBean.isSuperAdmin(zuid)) {
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, status);
                                            }
                                            continue;
                                        }
                                        if (profileId != null && roleId != null) {
                                            Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
                                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            DataObject dob = pers.get("MyAppUsers", criteria);
                                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            Row row = dob.getRow("MyAppUsers", crit);
                                            if (row == null) {
                                                row = new Row("MyAppUsers");
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. getProfileEntity - "+zohoCreatorBean.getProfileEntity(departmemberId, profileId)+" & departmemberId - "+departmemberId+" & profileId - "+profileId);
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Profile SET - "+profileId);
                                                    row.set("PROFILE_ID", profileId);
                                                }
                                                else {
                                                    Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
                                                    if (profiles.hasNext()) {
                                                        Profiles profile = profiles.next();
                                                        row.set("PROFILE_ID", profile.getProfileId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID PROFILEID. usedProfileId - "+profile.getProfileId());
                                                    }
                                                }
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. getRoleEntity - "+zohoCreatorBean.getRoleEntity(departmemberId, roleId)+" & departmemberId - "+departmemberId+" & roleId - "+roleId);
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Role SET - "+roleId);
                                                    row.set("ROLE_ID", roleId);
                                                }
                                                else {
                                                    Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
                                                    if (roles.hasNext()) {
                                                        Roles role = roles.next();
                                                        row.set("ROLE_ID", role.getRoleId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID ROLEID. usedRoleId - "+role.getRoleId());
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.addRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Add new MyAppUser entry! :: row - "+row);
                                            } else {
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Existing MyAppUser entry! :: row - "+row);
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    row.set("PROFILE_ID", profileId);
                                                }
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    row.set("ROLE_ID", roleId);
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.updateRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Update MyAppUser entry! :: row - "+row);
                                            }
                                            pers.update(dob);
                                            if(zuid != 0){
                                                SharedApplicationsApi.getInstance().insertApplicationForZohoUser(zuid, departmemberId);
                                            }
                                            if (departmemberId != null && profileId != null && ("Administrator".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()) || "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()))) {
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid,  101, null,  true, true);
                                            }
                                        }
                                    }
                                }
                                else {
                                    if (!skip_no_permission) {
                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & UNAUTHORIZED member updation exception!");
                                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            if (ex instanceof ZohoOneException) {
                                throw (ZohoOneException) ex;
                            }
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ",ex);
                        }
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & Departments received!");
                }
                else {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & No Departments received!");
                }
            }
            
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ",ex);
            return false;
        }
        return true;
    }

}
