package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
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
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zid, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException
    {
    	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. "
    			+ "zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}",
    						new Object[]{zid, firstName, lastName, emailId, member, params});
        try
        {
            if (!ZohoOneCreatorUtil.isValidWorkSpace(zid))
            {
                throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);

            if( (emailId == null) || (emailId.isEmpty()) )
            {
            	throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
            }
            
            CreatorUser user = CreatorIAMUtil.getUserByEmailId(emailId);
            Set<String> secondaryEmailSet = new HashSet<String>();
            if(user != null)
			{
            	secondaryEmailSet.addAll(Arrays.asList(user.getEmailIds().split(",")));
            	secondaryEmailSet.remove(user.getPrimaryEmail());
            	
            	Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
				if( !secondaryEmailSet.isEmpty() && secondaryEmailSet.contains(emailId) )
				{
					throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+"\n"+AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
				}
			}

            
            long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2}", new Object[]{zid, totalUsersCount, activeUserCount});
   
            Long filter_currentuser = params!=null && params.has("filter_currentuser")?Long.parseLong(params.get("filter_currentuser").toString()):null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser!=null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser).longValue():0L;
            Boolean skip_no_permission = params!=null && params.has("skip_no_permission")?(Boolean) params.getBoolean("skip_no_permission"):null;
            boolean skip_departments = params!=null && params.has("skip_departments")?params.getBoolean("skip_departments"):false;
            JSONArray departments = member.getDepartments();
            JSONObject permission = (JSONObject) member.getProperty("permission");
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2} & departments - {3} & permission - {4}", new Object[]{zid, filter_currentuser, skip_no_permission, departments, permission});
            boolean isC6Account = SpaceUtil.isC6Account(zid);

            Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
            Long zuid = 0L;
            if(isC6Account)
            {
    			zuid = user != null ? user.getZuid() : 0L;
            }

            // Fall back to a user registered under one of the secondary email addresses
            if(userIdForEmail == null)
			{
    			for(String email : secondaryEmailSet)
    			{
    				userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(email);
    				if(userIdForEmail != null)
    				{
    					break;
    				}
    			}

			}

            if(userIdForEmail == null)
			{
    			Row row = new Row("MyUsers");
				row.set("EMAIL_ID", emailId);
				row.set("TEMP_EMAIL_ID", emailId);
				row.set("USER_NAME", emailId);
				row.set("FIRST_NAME", firstName);
				row.set("LAST_NAME", lastName);
				row.set("ZUID", zuid);
				row.set("CONFIRMATION_STATUS", "INVITED");
				row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
				row.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
				row.set("CREATED_DATETIME", System.currentTimeMillis()) ;
				if (totalUsersCount != -1 && activeUserCount + 1 > totalUsersCount)
				{
					row.set("STATUS", "InActive");
				}
				else
				{
					row.set("STATUS", "Active");	
				}
				row.set("ROLE", "4"); 
				
				DataObject dobj = DataAccess.constructDataObject();
				dobj.addRow(row);
				pers.add(dobj);

				userIdForEmail = (Long) row.get("USER_ID");
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. (userIdForZuid == null) added the new user! :: userIdForEmail - {0}", userIdForEmail);
			}
			else
			{
				Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "USER_ID"), (Object) userIdForEmail, 0);
				DataObject dobj = pers.get("MyUsers", myUsersCriteria);
				if (!dobj.isEmpty())
				{
					Row myUsersRow = dobj.getRow("MyUsers");
						String status = (String) myUsersRow.get("STATUS");
						myUsersRow.set("EMAIL_ID", emailId);
						myUsersRow.set("TEMP_EMAIL_ID", emailId);
						myUsersRow.set("FIRST_NAME", firstName);
						myUsersRow.set("LAST_NAME", lastName);
						if( isC6Account && (!SpaceUtil.isZohoOneAssociatedC6Account(zid)) )
						{
							myUsersRow.set("STATUS", "Active");
						}
						else if ("Deleted".equals(status))
						{
							if (totalUsersCount != -1 && activeUserCount + 1 > totalUsersCount)
							{
								myUsersRow.set("STATUS", "InActive");
							}
							else
							{
								myUsersRow.set("STATUS", "Active");
							}
						}
						dobj.updateRow(myUsersRow);
						pers.update(dobj);
				}

			}
            
            SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
            if(isC6Account)
            {
            	Long defWorkSpace = SpaceUtil.getDefaultWorkspace(zuid);
	            if(defWorkSpace != null)
				{
					sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid,zid);
				}
				else
				{
					sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId,zid);
				}
            }
			else
			{
				sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId,zid);
			}
            
            if (permission != null)
            {
                int permissionVal = 0;
                if(isC6Account)
                {
                	if(permission.has("is_administrator") && permission.getBoolean("is_administrator"))
                	{
                		permissionVal = ProfileConstants.ALL_PERMISSIONS;
    			    	ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
    			    	EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
    			    	ShareSettingsUtil.updateAppAdminPermissions(zid, userIdForEmail, true);
    			    	skip_departments = true;
                	}

                }
                else
                {
                	if (permission.getBoolean("create_application"))
                    {
                		permissionVal |= ProfileConstants.CREATE_APP.intValue();
                    }
                	if (permission.getBoolean("account_setup"))
                    {
                		permissionVal |= ProfileConstants.MANAGE_USERS.intValue();
                    }
                	if (permission.getBoolean("subscription"))
                    {
                		permissionVal |= ProfileConstants.SUBSCRIPTION.intValue();
                    }
                }
                
                String permissions = Integer.toHexString(permissionVal);

                DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), (Object) userIdForEmail, 0));
                Row row = dob.getRow("User_Permissions");
                if(row == null)
                {
                    row = new Row("User_Permissions");
                    row.set("USER_ID", userIdForEmail);
                    row.set("PERMISSIONS", permissions);
                    dob.addRow(row);
                }
                else
                {
                    row.set("PERMISSIONS", permissions);
                    dob.updateRow(row);
                }
                pers.update(dob);
            }
            
            if(!skip_departments)
			{
            	CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
            	Long loginZuid =  creatorUser != null ? creatorUser.getZuid() : 0L;
            	if( (filter_currentuser != null) && (!zohoCreatorBean.isSuperAdmin(loginZuid)) && (!isC6Account || !zohoCreatorBean.isAccountAdministrator(zohoCreatorBean.getUserIdFromZuid(loginZuid))) )
        		{
        			ShareUtil.removeAccessibleApp(userId,zid,userIdForEmail);
        				
        		}
        		else
        		{
        			ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
        		} 
        		if(isC6Account)
        		{
        			EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
        		}
        		
	            if (departments != null)
	            {
	                Long departmemberId = null;
	                Long profileId = null;
                	Long roleId = null;
                	String status = null;
                	boolean isDeveloper = false;
                	boolean isStagingEnabled = false;
                	JSONArray stages = null;
	                for (int i = 0; i < departments.length(); i++)
	                {
	                    JSONObject departmemberObj = (JSONObject) departments.optJSONObject(i);
	                    departmemberId = departmemberObj!=null && departmemberObj.has("department_id")?Long.parseLong(departmemberObj.get("department_id").toString()):null;
	    				profileId = departmemberObj!=null && departmemberObj.has("profile_id")?Long.parseLong(departmemberObj.get("profile_id").toString()):null;
	    				roleId = departmemberObj!=null && departmemberObj.has("role_id")?Long.parseLong(departmemberObj.get("role_id").toString()):null;
						status = departmemberObj!=null && departmemberObj.has("is_active")?("true".equals(departmemberObj.get("is_active").toString())?"Active":"InActive"):null;
	                    isDeveloper = departmemberObj!=null && departmemberObj.has("is_developer")?((Boolean) departmemberObj.get("is_developer")):false;
	                    isStagingEnabled = isC6Account && departmemberObj!=null && departmemberObj.has("is_staging_enabled")?((Boolean) departmemberObj.get("is_staging_enabled")):false;
	                    if(isStagingEnabled)
						{
	                    	stages = departmemberObj!=null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;
	                    	if(stages != null)
	                    	{
	                    		ShareSettingsUtil.updateStagingPermission(zid, departmemberId, userIdForEmail, stages, null, emailId);
	                    	}	
						}
	                    
	                    boolean addDepartment = false;
	    				if(userId == 0 || (userId != null && (zohoCreatorBean.isActiveAppUser(departmemberId, userId) && (zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)).equals(userId) ) ) )
	    				{
	    					addDepartment = true;
	    				}
	    				
	    				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. departmemberId - {0} & addDepartment - {1}", new Object[]{departmemberId, addDepartment});
	    				if(addDepartment)
	    				{
	    					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - {0} & userIdForEmail - {1} & departmemberId - {2} & profileId - {3} & roleId - {4}", new Object[]{zid, userIdForEmail, departmemberId, profileId, roleId});
	    				
		                    if(departmemberId != null)
							{
		                    	ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
		                    	
		                    	if(zohoCreatorBean.isMigrationInitiated(departmemberId))
				    			{
		                    		throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " +app.getApplicationDisplayName());
				    			}

		                    	if(app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid))) )
		    		    		{
		    		    			String[] enteredEmailsList = new String[]{emailId};
		    		    			String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
		    		    			List<String> mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList,adminDomain);
		    		    			if(!mismatchEmails.isEmpty())
		    		    			{
		    		    				throw new ZohoOneException(ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - "+emailId);
		    		    			}
		    		    		}
		                    	
		                    	if( isDeveloper && (!zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId)) )
		                    	{
		                    		ZohoOneCreatorUtil.addPendingDeveloper(zid, departmemberId, emailId, status);
		                    	}
			                    else
			                    {
			                    	if(profileId != null && roleId != null)
									{
					                    Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
			                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
			                            DataObject dob = pers.get("MyAppUsers", criteria);
			                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), (Object) userIdForEmail, 0);
			                            Row row = dob.getRow("MyAppUsers", crit);
			                            if (row == null)
			                            {
			                                row = new Row("MyAppUsers");
			                                row.set("USER_ID", userIdForEmail);
			                                row.set("APPLICATION_ID", departmemberId);
			                                
			                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getProfileEntity - {0} & departmemberId - {1} & profileId - {2}", new Object[]{zohoCreatorBean.getProfileEntity(departmemberId, profileId), departmemberId, profileId});
											if(profileId != null && zohoCreatorBean.getProfileEntity(departmemberId,profileId) != null)
											{
		                                		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Profile SET - {0}", new Object[]{profileId});
												row.set("PROFILE_ID",profileId);
		                                	}
											else
											{
												Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
												if(profiles.hasNext())
												{
													Profiles profile = profiles.next();
													row.set("PROFILE_ID", profile.getProfileId());
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID PROFILEID. usedProfileId - {0}", new Object[]{profile.getProfileId()});
												}
											}
											
											LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getRoleEntity - {0} & departmemberId - {1} & roleId - {2}", new Object[]{zohoCreatorBean.getRoleEntity(departmemberId, roleId), departmemberId, roleId});
											if(roleId != null && zohoCreatorBean.getRoleEntity(departmemberId,roleId) != null)
		                                	{
		                                		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Role SET - {0}", new Object[]{roleId});
												row.set("ROLE_ID",roleId);
		                                	}
											else
											{
												Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
												if(roles.hasNext())
												{
													Roles role = roles.next();
													row.set("ROLE_ID",role.getRoleId());
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID ROLEID. usedRoleId - {0}", new Object[]{role.getRoleId()});
												}
											}
											if(status != null)
				    						{       		
				    							row.set("STATUS", status);
				    						}
			                                dob.addRow(row);
			                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Add new MyAppUser entry! :: row - {0}", new Object[]{row});
			                            }
			                            else
			                            {

			                            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Existing MyAppUser entry! :: row - {0}", new Object[]{row});
			                            	row.set("USER_ID", userIdForEmail);
			    							row.set("APPLICATION_ID", departmemberId);
			    							if(profileId != null && zohoCreatorBean.getProfileEntity(departmemberId,profileId) != null)
		                                	{
		                                		row.set("PROFILE_ID",profileId);
		                                	}
			                            	if(roleId != null && zohoCreatorBean.getRoleEntity(departmemberId,roleId) != null)
		                                	{
		                                		row.set("ROLE_ID",roleId);
		                                	}	
			                            	if(status != null)
				    						{       		
				    							row.set("STATUS", status);
				    						}
			                            	dob.updateRow(row);
			                            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Update MyAppUser entry! :: row - {0}", new Object[]{row});
			                            }
			                            pers.update(dob);
			    					}
			                    }
							}
	    				}
	    				else if(!skip_no_permission)
	    				{
	    					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & UNAUTHORIZED member updation exception!", zid);
	    					throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
	    				}
	                    	
	    			}


	                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & Departments received!", zid);
	            }
	            else
	            {
	                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & No Departments received!", zid);
	            }
			}
            return true;
        }
        catch (Exception ex)
        {
            LOGGER.log( Level.SEVERE, "ZohoCreatorOneHandler Exception :: updatePendingMember - ", ex);
            if( ex instanceof ZohoOneException )
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

}
