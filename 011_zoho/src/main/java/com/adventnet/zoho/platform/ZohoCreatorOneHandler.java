package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.functionbean.SharedWorkspacesFnBean;
import com.zoho.creator.authz.helper.OrgAppUserPermissionHelper;
import com.zoho.creator.authz.helper.OrgUserPermissionHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.WebApplicationHelper;
import com.zoho.creator.authz.iam.IAMServiceOrg;
import com.zoho.creator.authz.integrator.IAMIntegrator;
import com.zoho.creator.authz.internal.helper.OrgAppUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.OrgUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.WebApplicationHelperImpl;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Creator's handler for Zoho One requests on a workspace: member status, invitations and domain
 * changes, with plan limits and super admin checks.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    private static final String ZUID = "zuid";
    private static final String ERROR = "errors";
    private static final String OWNER_INFO = "owner_info";
    private static final String CHANGE_OWNER = "change_owner";
    private static final String OWNER_ZUID = "owner_zuid";
    private static final String NEW_OWNER_ZUID = "new_owner_zuid";
    private static final String VALIDATE_OWNER = "validate_owner";
    private static final String FILTER_CURRENT_USER = "filter_currentuser";
    private static final String CHANGE_MEMBER_STATUS = "changeMemberStatus";

    private static final String CHANGE_OWNER_SUBSCRIPTION_INITIATION = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_SUCCESSFUL = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_FAILURE = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: failed for newOwnerZuid :: {0} for workspaceId :: {1}";

    private final ZCAccountUsers zcAccountUsers = ZCAccountUsers.getInstance();

    private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();

    private final WebApplicationHelper webApplicationHelper = WebApplicationHelperImpl.getInstance();

    private final OrgUserPermissionHelper orgUserPermissionHelper = OrgUserPermissionHelperImpl.getInstance();

    private final OrgAppUserPermissionHelper orgAppUserPermissionHelper = OrgAppUserPermissionHelperImpl.getInstance();

    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String newDomainName, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!. ZSOID - {0} & newDomainName - {1} & params - {2}", new Object[]{zid,newDomainName,params});

        // Domain changes are always rejected in Creator, so this method never returns normally.
        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
    }

    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds,boolean enable,JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zid, Arrays.toString(emailIds), enable, params});
        try {
            if(isValidWorkspace(zid))
            {
                checkC6MigrationStatus(zid);

                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));

                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);

                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                // Enabling is refused when it would push active users past the plan limit; -1
                // means no limit. Example: limit 10, 8 active and 3 emails gives 11 > 10, so it
                // throws. Disabling skips this check.
                if (totalUsersCount < activeUserCount + emailIds.length && totalUsersCount !=-1 && enable)
                {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                for(String email : emailIds)
                {
                    // Emails are changed one at a time with no rollback, so a later failure leaves
                    // earlier emails already changed.
                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, (enable)? "Active" : "InActive");
                    // A plain "failure" from changeStatus is reported to the caller as a
                    // member-limit error.
                    if(msg.equals("failure"))
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS during status change! email - {1,e}", new Object[]{zid, email});

                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                    else if(msg.equals("USER_NOT_FOUND"))
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & USER_NOT_FOUND during status change! email - {1,e}", new Object[]{zid, email});

                        // Stops at the first unknown email and returns false; the remaining emails
                        // are not processed.
                        return false;
                    }
                }
                return true;
            }
            else
            {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
        }
        catch (Exception ex)
        {
            if(ex instanceof ZohoOneException && Objects.equals(((ZohoOneException)ex).getErrorCode(), ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS))
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler MoreThanAllowedMember Exception :: changeInvitationStatus - ", ex);
            }
            else
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: changeInvitationStatus - ", ex);
            }
            // Only ZohoOneException is rethrown; any other exception is logged and the method
            // returns false.
            if(ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long workSpaceId, Long[] zuids, boolean enable, JSONObject params) throws ZohoOneException
    {
        boolean isMemberStatusChanged = false;
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & zuids - {1} & enable - {2} & params - {3}", new Object[]{workSpaceId, Arrays.toString(zuids), enable, params});
        try {
            isValidWorkspace(workSpaceId);

            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(workSpaceId));

            checkC6MigrationStatus(workSpaceId);

            if (enable)
            {
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(workSpaceId)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();

                // Same plan-limit rule as changeInvitationStatus, counted by zuids: -1 means
                // unlimited.
                if (totalUsersCount < activeUserCount + zuids.length && totalUsersCount !=-1)
                {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} :: MORE_THAN_ALLOWED_MEMBERS totalUsersCount - {2} & activeUserCount - {3} & To Add User Count - {4}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, totalUsersCount, activeUserCount ,zuids.length});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
            }
            else if (ZohoOneCreatorUtil.isCreatorSuperAdminPresent(zohoCreatorBean.getSuperAdminZuid(), zuids))
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: {0} - Creator super admin disable not allowed. zuids - {1}", new Object[]{CHANGE_MEMBER_STATUS, zuids});

                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }

           for (long zuid : zuids)
           {
                // Workspace status is changed by email, so each zuid is first mapped to an email
                // through the bean.
                String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
                String msg = BusinessUtil.changeStatus(Long.toString(workSpaceId), emailId, (enable)? "Active" : "InActive");
                // If the workspace has no such user, the status is set on the IAM service org
                // member instead, and that result replaces the flag.
                if (msg.contains("USER_NOT_FOUND")) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} & USER_NOT_FOUND - email - {2,e}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, emailId});
                    isMemberStatusChanged = IAMIntegrator.getInstance().getServiceOrg(workSpaceId).updateServiceMemberStatus(zuid, IAMServiceOrg.IAMUserStatus.fromBooleanValue(enable));
                }
                // A "Success" message sets the flag, so the method can return true even when only
                // some zuids changed.
                isMemberStatusChanged  = (isMemberStatusChanged || msg.contains("Success"));

                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & email - {1} & enable - {2} & isMemberStatusChanged - {3}", new Object[]{workSpaceId, emailId, enable, isMemberStatusChanged});
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: changeMemberStatus - ", ex);
            // Non-ZohoOne exceptions are swallowed; the flag as it stood is returned.
            if(ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return isMemberStatusChanged;
    }

    @Override
    public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZUID, String emailId, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zid, inviteeZUID, emailId, params});
        try
        {
            if(!isValidWorkspace(zid))
            {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }

            // With neither a zuid nor an email there is no one to look up, so this returns false
            // without throwing.
            if(inviteeZUID == 0 && emailId == null)
            {
                return false;
            }
            // The email takes precedence over inviteeZUID when both are given.
            CreatorUser user = (emailId != null) ? CreatorIAMUtil.getUserByEmailId(emailId): CreatorIAMUtil.getUserByZuid(inviteeZUID);
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // 0 = equal, 8 = in
            Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
            // Only rows whose role is among the non-admin roles are fetched, so an admin row with
            // this email is treated as having no invitation.
            criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
            DataObject dob = pers.get("MyUsers", criteria);
            Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
            // The row is picked again by email from the fetched object so it can be edited and
            // written back.
            Row row = dob.getRow("MyUsers", crit);
            //for this user, there is no invitation sent. So we can't add this user into the workspace
            if(row == null)
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }

            // The user is added to the public DB before the invitation row is marked accepted.
            SpaceUtil.insertUserInPublicDB(user);
            row.set("ZUID", user.getZuid());
            row.set("IAM_ZUID", user.getZuid());
            row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
            row.set("FIRST_NAME", user.getFirstName());
            row.set("LAST_NAME", user.getLastName());
            row.set("CONFIRMATION_STATUS", "ACCEPTED");
            row.set("USER_CONFIRMATION_STATUS", User.InvitationStatus.ACCEPTED.getIntStatus());
            row.set("MODIFIED_DATETIME", System.currentTimeMillis());

            // updateRow only marks the row in the DataObject; pers.update writes it to the
            // database.
            dob.updateRow(row);
            pers.update(dob);

            SharedWorkspacesFnBean sharedWorkSpacesFnBean = SharedWorkspacesFnBean.getInstance();
            // The workspace mappings are updated after the row is saved: the user gets a default
            // workspace and this workspace, and the pending invited entry is removed.
            SpaceUtil.insertDefaultWorkspace(user.getZuid(), SpaceUtil.getScreenNameFromZid(zid));
            sharedWorkSpacesFnBean.insertUserWorkspace(user.getZuid(), zid);
            sharedWorkSpacesFnBean.removeInvitedUserWorkspace(user.getPrimaryEmail(), zid);

            // A service org moderator is registered with role 101; anyone else keeps the ROLE
            // stored in the invitation row.
            boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZuid(), SpaceUtil.isServiceOrgModerator(Long.valueOf(zid), Long.valueOf(user.getZuid()))? 101: ((Integer) row.get("ROLE")).intValue(), row.get("STATUS").toString());
            // The log shows inviteeZUID as passed in, which is 0 when only an email was given.
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: confirmInvitation :: EmailId (Existing User) - {0,e} is updated with ZUID - {1} zsoidMemberStatus - {2}", new Object[]{emailId, inviteeZUID, zsoidMemberStatus});
            return true;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: confirmInvitation - ", ex);
            if(ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }


}
