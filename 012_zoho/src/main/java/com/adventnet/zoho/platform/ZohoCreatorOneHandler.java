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
import com.zoho.creator.authz.iam.IAMServiceOrg;
import com.zoho.creator.authz.integrator.IAMIntegrator;
import com.zoho.creator.authz.user.User;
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
 * Zoho One handler for Creator workspaces.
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

    /**
     * Bean name used with the workspace id to look up the per-workspace ZohoCreatorBean.
     */
    private static final String ZC_BEAN_ST = "ZohoCreatorBeanST";

    /**
     * @param zohoOneURI    Zoho One request URI
     * @param zid           Workspace unique identifier, zid
     * @param newDomainName Sub domain for the org associated to the workspace, zid
     * @param params        Optional JSONObject containing misc keys/field-value pairs
     *
     * Changing the domain is not allowed in Creator.
     * @return never returns normally
     * @throws ZohoOneException always, with DOMAIN_UPDATE_NOT_ALLOWED
     */
    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String newDomainName, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!. ZSOID - {0} & newDomainName - {1} & params - {2}", new Object[]{zid, newDomainName, params});

        // Always thrown; this handler never changes the domain.
        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
    }

    /**
     * @param zohoOneURI Zoho One request URI
     * @param zid        Workspace unique identifier, zid
     * @param emailIds   List of users email addresses, of the workspace, whose
     *                   status is to be updated
     * @param enable     flag to specify whether the users are to be made
     *                   active or inactive
     * @param params     Optional JSONObject containing misc keys/field-value pairs
     *   While enabling members beyond the max users allowed for the workspace,
     *   ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS is thrown.
     *
     * @return boolean success or failure
     * @throws ZohoOneException if error or exception occurs
     */
    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds, boolean enable, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zid, Arrays.toString(emailIds), enable, params});
        try
        {
            if (isValidWorkspace(zid))
            {
                // Runs before the limit check and before any status is changed.
                checkC6MigrationStatus(zid);

                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup(ZC_BEAN_ST, Long.toString(zid));
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                // -1 from getMaxLimit means the plan has no user limit, so the check is skipped.
                // Otherwise every requested email counts as a new active user. Example: limit 10,
                // 8 active, 3 emails gives 11 > 10, so the call fails before any status changes.
                // Disabling never hits this check.
                if (totalUsersCount < (activeUserCount + emailIds.length) && totalUsersCount != -1 && enable)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }

                for (String email : emailIds)
                {
                    // Emails are processed one at a time. When a later email fails, the statuses
                    // already changed for earlier emails stay changed.
                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, (enable) ? "Active" : "InActive");
                    // A "failure" reply is reported as MORE_THAN_ALLOWED_MEMBERS. A null reply
                    // would throw a NullPointerException, which the catch below turns into a false
                    // return.
                    if (msg.equals("failure"))
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS during status change! email - {1,e}", new Object[]{zid, email});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                    else if (msg.equals("USER_NOT_FOUND"))
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & USER_NOT_FOUND during status change! email - {1,e}", new Object[]{zid, email});
                        // An unknown email stops the loop. Emails after it are left untouched, and
                        // the call returns false instead of throwing.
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
            // ZohoOneException is logged and rethrown unchanged. Any other exception is logged and
            // swallowed, so the caller gets false.
            if(ex instanceof ZohoOneException &&  Objects.equals(((ZohoOneException)ex).getErrorCode(), ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS))
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler MoreThanAllowedMember Exception :: changeInvitationStatus - ",ex);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeInvitationStatus - ",ex);
            }
            if (ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        // Reached only after a non-ZohoOneException was caught.
        return false;
    }

    /**
     * @param zohoOneURI  Zoho One request URI
     * @param workSpaceId Workspace unique identifier, zid
     * @param zuids       List of ZUIDs
     * @param enable      Boolean instance signifying whether the said members are to
     *                    be enabled or not
     * @param params      Optional JSONObject containing misc keys/field-value pairs
     *   While enabling members beyond the max users allowed for the workspace,
     *   ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS is thrown.
     *   Disabling the Creator super admin is not allowed.
     *
     * @return boolean success or failure
     * @throws ZohoOneException if error or exception occurs
     */
    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long workSpaceId, Long[] zuids, boolean enable, JSONObject params) throws ZohoOneException
    {
        boolean isMemberStatusChanged = false;
        LOGGER.log(java.util.logging.Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & zuids - {1} & enable - {2} & params - {3}", new Object[]{workSpaceId, Arrays.toString(zuids), enable, params});

        try
        {
            isValidWorkspace(workSpaceId);
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup(ZC_BEAN_ST, Long.toString(workSpaceId));

            checkC6MigrationStatus(workSpaceId);

            if (enable)
            {
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(workSpaceId)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                // Same limit rule as changeInvitationStatus: -1 is unlimited, and each zuid counts
                // as one more active user. It applies only when enabling.
                if (totalUsersCount < (activeUserCount + zuids.length) && totalUsersCount != -1)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} :: MORE_THAN_ALLOWED_MEMBERS totalUsersCount - {2} & activeUserCount - {3} & To Add User Count - {4}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, totalUsersCount, activeUserCount, zuids.length});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
            }
            else
            {
                // When disabling, the whole request is rejected if the Creator super admin is
                // among the zuids. No member is changed in that case.
                if (ZohoOneCreatorUtil.isCreatorSuperAdminPresent(zohoCreatorBean.getSuperAdminZuid(), zuids))
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: {0} - Creator super admin disable not allowed. zuids - {1}", new Object[]{CHANGE_MEMBER_STATUS, zuids});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
            }
            for (long zuid : zuids)
            {
                // The Creator status change is keyed by email, so each zuid is first mapped to its
                // email in this workspace.
                String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
                String msg = BusinessUtil.changeStatus(Long.toString(workSpaceId), emailId, (enable) ? "Active" : "InActive");
                if (msg.contains("USER_NOT_FOUND"))
                {
                    // Not a Creator user, so update the status at the service org directly
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} & USER_NOT_FOUND - email - {2,e}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, emailId});
                    // This branch is taken when the member is not a Creator user. Its status is
                    // set at the service org instead, and the result of that update is assigned to
                    // isMemberStatusChanged.
                    isMemberStatusChanged = IAMIntegrator.getInstance().getServiceOrg(workSpaceId).updateServiceMemberStatus(zuid, IAMServiceOrg.IAMUserStatus.fromBooleanValue(enable));
                }
                // A reply containing "Success" marks the call as having changed a member.
                isMemberStatusChanged = isMemberStatusChanged || msg.contains("Success");

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & email - {1} & enable - {2} & isMemberStatusChanged - {3}", new Object[]{workSpaceId, emailId, enable, isMemberStatusChanged});

            }
        }
        catch (Exception ex)
        {
            // As in changeInvitationStatus, only ZohoOneException reaches the caller. Other
            // failures return whatever isMemberStatusChanged held at that point.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeMemberStatus - ", ex);
            if (ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return isMemberStatusChanged;
    }

    /**
     * @param zohoOneURI  Zoho One request URI
     * @param zid         Workspace unique identifier, zid
     * @param inviteeZUID User unique identifier, zuid
     * @param emailId     User's email address
     * @param params      Optional JSONObject containing misc keys/field-value pairs
     *
     * Marks the invited user of the workspace as accepted.
     * @return boolean success or failure
     * @throws ZohoOneException if error or exception occurs
     */
    @Override
    public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZUID, String emailId, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zid, inviteeZUID, emailId, params});
        try
        {
            if (isValidWorkspace(zid))
            {
                // At least one identifier is required; a zuid of 0 counts as absent.
                if (inviteeZUID == 0 && emailId == null)
                {
                    return false;
                }
                
                CreatorUser user = null;
                // When both are given, the email takes precedence over the zuid for the IAM
                // lookup.
                if (emailId != null)
                {
                    user = CreatorIAMUtil.getUserByEmailId(emailId);
                }
                else
                {
                    user = CreatorIAMUtil.getUserByZuid(inviteeZUID);
                }
                
                Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                // Only MyUsers rows whose role is in NON_ADMIN_USER_ROLES are loaded, so rows with
                // other roles are never confirmed by this method.
                Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
                criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
                DataObject dob = pers.get("MyUsers", criteria);
                
                // The row is picked from the loaded rows by the emailId argument, not by the IAM
                // primary email used in the query above.
                Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), emailId, 0);
                Row row = dob.getRow("MyUsers", crit);
                
                // Confirming requires an existing invited row in MyUsers. Without one, the call
                // fails with UNSUPPORTED_OPERATION and nothing is written.
                if (row == null)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                
                SpaceUtil.insertUserInPublicDB(user);
                // ZUID and IAM_ZUID both take the IAM user's zuid, which binds the invited row to
                // that account.
                row.set("ZUID", user.getZuid());
                row.set("IAM_ZUID", user.getZuid());
                row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
                row.set("FIRST_NAME", user.getFirstName());
                row.set("LAST_NAME", user.getLastName());
                row.set("CONFIRMATION_STATUS", "ACCEPTED");
                row.set("USER_CONFIRMATION_STATUS", User.InvitationStatus.ACCEPTED.getIntStatus());
                row.set("MODIFIED_DATETIME", System.currentTimeMillis());
                dob.updateRow(row);
                // The MyUsers row is persisted before any workspace mapping is written. A failure
                // in the mapping calls below leaves the row already marked ACCEPTED.
                pers.update(dob);
                SharedWorkspacesFnBean sharedWorkSpacesFnBean = SharedWorkspacesFnBean.getInstance();
                SpaceUtil.insertDefaultWorkspace(user.getZuid(), SpaceUtil.getScreenNameFromZid(zid));
                // The member mapping is inserted before the invited-user mapping is removed. If
                // the insert throws, the invitation mapping is still present.
                sharedWorkSpacesFnBean.insertUserWorkspace(user.getZuid(), zid);
                sharedWorkSpacesFnBean.removeInvitedUserWorkspace(user.getPrimaryEmail(), zid);
                
                // A service org moderator is registered with role 101. Everyone else keeps the
                // ROLE from their MyUsers row, and STATUS is passed through as text.
                boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZuid(), SpaceUtil.isServiceOrgModerator(Long.valueOf(zid), Long.valueOf(user.getZuid())) ? 101 : ((Integer) row.get("ROLE")).intValue(), row.get("STATUS").toString());

                // The logged ZUID is the inviteeZUID argument, which is 0 when the caller supplied
                // only an email.
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (Existing User) - {0,e} is updated with ZUID - {1} zsoidMemberStatus - {2}", new Object[]{emailId, inviteeZUID, zsoidMemberStatus});
                return true;
            }
            else
            {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: confirmInvitation - ", ex);
            if (ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

}
