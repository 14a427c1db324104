package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.AppScriptUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.Validation;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.AppServiceMember;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.ZCDataSet;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.authz.context.OrgOwnerTransferContext;
import com.zoho.creator.authz.exception.OrgOwnerTransferException;
import com.zoho.creator.authz.exception.UserException;
import com.zoho.creator.authz.functionbean.FnBResponse;
import com.zoho.creator.authz.functionbean.OrgOwnerFnBean;
import com.zoho.creator.authz.functionbean.SharedWorkspacesFnBean;
import com.zoho.creator.authz.helper.AppUserHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.UserFnBeanHelper;
import com.zoho.creator.authz.helper.UserHelper;
import com.zoho.creator.authz.iam.IAMHelper;
import com.zoho.creator.authz.iam.IAMServiceOrg;
import com.zoho.creator.authz.integrator.IAMIntegrator;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl;
import com.zoho.creator.authz.internal.helper.UserHelperImpl;
import com.zoho.creator.authz.internal.iam.IAMHelperImpl;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.MyUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl;
import com.zoho.creator.authz.manager.AppOwnerTransferManager;
import com.zoho.creator.authz.manager.AuthManager;
import com.zoho.creator.authz.manager.OrgOwnerTransferManager;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.processor.MyUsersProcessor;
import com.zoho.creator.authz.processor.UserPermissionsProcessor;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanManager;
import com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.cda.CreatorDataAccess;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Application_Properties;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.creator.newmigration.util.MigrationUtil;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.pricing.util.PricingUtil;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.zohoone.ZOClientPortalHandler;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import static com.zoho.commons.function.LuckyLambdas.rethrow;

/**
 * Zoho One handler for Creator workspaces.
 * <p>
 * Creator's Zoho One handler, which creates org workspaces, removes members and invitations, and
 * reports which admins already own a space.
 * <p>
 * Answers ZohoOne account info requests for a Creator workspace. Each action builds its part of
 * the response inside its own try block. Any exception is logged and the response goes back with
 * whatever was set before it, so callers do not receive the failure.
 * <p>
 * Creator's ZohoOne hook: it updates the workspace logo and answers ZohoOne notifications for a
 * workspace identified by zid.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
    /**
     * Every message in this class, routine entry and result traces included, is logged at SEVERE
     * level, so the level alone does not tell an error from a trace.
     */
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Request and response key names. Several methods below spell the same strings as literals
     * instead of using these constants, so renaming a key means changing the constant and each
     * inline use together.
     */
    private static final String ZUID = "zuid";
    private static final String ERROR = "errors";
    private static final String OWNER_INFO = "owner_info";
    private static final String CHANGE_OWNER = "change_owner";
    private static final String OWNER_ZUID = "owner_zuid";
    private static final String NEW_OWNER_ZUID = "new_owner_zuid";
    private static final String VALIDATE_OWNER = "validate_owner";
    private static final String FILTER_CURRENT_USER = "filter_currentuser";

    /**
     * Method label that changeMemberStatus passes as the first argument of its log patterns, so
     * its messages can be searched by one name.
     */
    private static final String CHANGE_MEMBER_STATUS = "changeMemberStatus";

    /**
     * Message patterns for an owner change made from a subscription update. {0} is the proposed
     * owner zuid and {1} the workspace id; handleSubscriptionChange logs the same texts with its
     * arguments in that order.
     */
    private static final String CHANGE_OWNER_SUBSCRIPTION_INITIATION = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_SUCCESSFUL = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_FAILURE = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: failed for newOwnerZuid :: {0} for workspaceId :: {1}";

    /**
     * Bean name that BeanUtil.lookup receives together with the workspace id as a string.
     * changeInvitationStatus and changeMemberStatus use this constant; other methods pass the same
     * literal or the plain ZohoCreatorBean name.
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

        // Thrown before any workspace lookup, so a domain change request fails the same way
        // whether or not the zid names a real workspace.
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
            // isValidWorkspace returns only true or throws UNSUPPORTED_OPERATION. An unknown
            // workspace therefore leaves through the exception, which the catch below rethrows
            // unchanged because it is a ZohoOneException.
            if (isValidWorkspace(zid))
            {
                // The migration check runs after the workspace is known to exist and before any
                // counting, so a running migration blocks disabling as well as enabling.
                checkC6MigrationStatus(zid);

                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup(ZC_BEAN_ST, Long.toString(zid));
                // The plan's user cap for this workspace. The check below treats -1 as having no
                // cap and compares any other value with the active count plus the batch size.
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                // The cap is tested only when enabling, and for the whole batch at once. With a
                // cap of 10, 8 active users and 3 emails, 10 < 11 holds and the call fails before
                // any status change; with 2 emails, 10 < 10 is false and the loop runs.
                if (totalUsersCount < (activeUserCount + emailIds.length) && totalUsersCount != -1 && enable)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }

                // Emails are handled in array order and each change is applied as the loop reaches
                // it. An error or unknown user on a later email leaves the earlier emails with
                // their new status.
                for (String email : emailIds)
                {
                    // changeStatus reports its outcome as a string. This loop treats "failure" as
                    // the member cap being hit and "USER_NOT_FOUND" as a soft failure; any other
                    // string counts as done and the loop goes on.
                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, (enable) ? "Active" : "InActive");
                    if (msg.equals("failure"))
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS during status change! email - {1,e}", new Object[]{zid, email});
                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                    else if (msg.equals("USER_NOT_FOUND"))
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & USER_NOT_FOUND during status change! email - {1,e}", new Object[]{zid, email});
                        // Returns false at the first unknown email, without processing the rest of
                        // the array.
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
            // Member cap errors get their own log label so they can be told apart from other
            // failures; both kinds then reach the shared rethrow below.
            if(ex instanceof ZohoOneException &&  Objects.equals(((ZohoOneException)ex).getErrorCode(), ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS))
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler MoreThanAllowedMember Exception :: changeInvitationStatus - ",ex);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: changeInvitationStatus - ",ex);
            }
            // Only ZohoOneExceptions reach the caller. Anything else, such as a failed bean lookup
            // or a null changeStatus result, is logged and the method returns false.
            if (ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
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
        // Result flag. It becomes true when a zuid is changed either by Creator or by the service
        // org, and the method returns it after the loop, so it reports at least one success rather
        // than all.
        boolean isMemberStatusChanged = false;
        LOGGER.log(java.util.logging.Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & zuids - {1} & enable - {2} & params - {3}", new Object[]{workSpaceId, Arrays.toString(zuids), enable, params});

        try
        {
            // The returned boolean is not needed: for an unknown workspace isValidWorkspace
            // throws, and the exception stops the method here.
            isValidWorkspace(workSpaceId);
            // The bean supplies both the active user count for the cap and the zuid to email
            // mapping used in the loop.
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup(ZC_BEAN_ST, Long.toString(workSpaceId));

            checkC6MigrationStatus(workSpaceId);

            // Enabling is limited by the plan's user cap; disabling is instead guarded against
            // turning off the super admin.
            if (enable)
            {
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(workSpaceId)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                // Example: a cap of 5 with 4 active users and 2 zuids gives 5 < 6, so nothing is
                // enabled and MORE_THAN_ALLOWED_MEMBERS is thrown. A cap of -1 skips the test.
                if (totalUsersCount < (activeUserCount + zuids.length) && totalUsersCount != -1)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} :: MORE_THAN_ALLOWED_MEMBERS totalUsersCount - {2} & activeUserCount - {3} & To Add User Count - {4}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, totalUsersCount, activeUserCount, zuids.length});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
            }
            else
            {
                // The super admin zuid is compared with the whole array before any change, so one
                // forbidden zuid rejects the entire batch.
                if (ZohoOneCreatorUtil.isCreatorSuperAdminPresent(zohoCreatorBean.getSuperAdminZuid(), zuids))
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: {0} - Creator super admin disable not allowed. zuids - {1}", new Object[]{CHANGE_MEMBER_STATUS, zuids});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
            }
            // The Long array is unboxed into long here, so a null element throws
            // NullPointerException, which the catch turns into a false result.
            for (long zuid : zuids)
            {
                // Status changes are keyed by email, so each zuid is first mapped to the email
                // this workspace stores for it.
                String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
                String msg = BusinessUtil.changeStatus(Long.toString(workSpaceId), emailId, (enable) ? "Active" : "InActive");
                // contains is used rather than equals, so any message that includes USER_NOT_FOUND
                // sends the zuid to the service org path.
                if (msg.contains("USER_NOT_FOUND"))
                {
                    // Not a Creator user, so update the status at the service org directly
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} & USER_NOT_FOUND - email - {2,e}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, emailId});
                    isMemberStatusChanged = IAMIntegrator.getInstance().getServiceOrg(workSpaceId).updateServiceMemberStatus(zuid, IAMServiceOrg.IAMUserStatus.fromBooleanValue(enable));
                }
                // For a Creator user the flag is true if it already was or if the message contains
                // "Success". Example: a first zuid answering "Success" sets it true, and a second
                // zuid whose message lacks "Success" keeps it true.
                isMemberStatusChanged = isMemberStatusChanged || msg.contains("Success");

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & email - {1} & enable - {2} & isMemberStatusChanged - {3}", new Object[]{workSpaceId, emailId, enable, isMemberStatusChanged});

            }
        }
        catch (Exception ex)
        {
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
            // Same validity rule as in changeInvitationStatus: an unknown workspace throws from
            // isValidWorkspace instead of reaching the else branch.
            if (isValidWorkspace(zid))
            {
                // A zuid of 0 counts as absent. With no email and no non-zero zuid there is
                // nothing to look up, and the call returns false without touching the database.
                if (inviteeZUID == 0 && emailId == null)
                {
                    return false;
                }
                
                CreatorUser user = null;
                // The email wins when both are given; the zuid is used only when the email is
                // null.
                if (emailId != null)
                {
                    user = CreatorIAMUtil.getUserByEmailId(emailId);
                }
                else
                {
                    user = CreatorIAMUtil.getUserByZuid(inviteeZUID);
                }
                
                Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                // The query is narrowed to this primary email among rows whose ROLE is tested
                // against DataModelConstants.NON_ADMIN_USER_ROLES with comparator 8. The email
                // comes from IAM, so a call made with only a zuid still finds the row stored under
                // that email.
                Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
                criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
                DataObject dob = pers.get("MyUsers", criteria);
                
                // The row is picked from the loaded rows by the same IAM primary email, so a call
                // with a zuid alone finds it too.
                Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
                Row row = dob.getRow("MyUsers", crit);
                
                // No matching non-admin row means there is no invitation to accept here. The
                // request is refused rather than creating a new member.
                if (row == null)
                {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                
                // The user's public record is written before the workspace row is changed.
                SpaceUtil.insertUserInPublicDB(user);
                // ZUID and IAM_ZUID both get the IAM zuid. Queries elsewhere in this class treat a
                // ZUID of 0 as a pending user, so setting it moves the user from pending to
                // confirmed.
                row.set("ZUID", user.getZuid());
                row.set("IAM_ZUID", user.getZuid());
                row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
                row.set("FIRST_NAME", user.getFirstName());
                row.set("LAST_NAME", user.getLastName());
                // Both the string status and its integer form are set, so readers of either column
                // see the acceptance.
                row.set("CONFIRMATION_STATUS", "ACCEPTED");
                row.set("USER_CONFIRMATION_STATUS", User.InvitationStatus.ACCEPTED.getIntStatus());
                row.set("MODIFIED_DATETIME", System.currentTimeMillis());
                dob.updateRow(row);
                // The row changes above are made in memory on the DataObject; they reach the
                // database only through this update.
                pers.update(dob);
                SharedWorkspacesFnBean sharedWorkSpacesFnBean = SharedWorkspacesFnBean.getInstance();
                // After the row is saved, the workspace becomes the user's default and is recorded
                // among their shared workspaces, and the pending invited entry keyed by email is
                // removed, in that order.
                SpaceUtil.insertDefaultWorkspace(user.getZuid(), SpaceUtil.getScreenNameFromZid(zid));
                sharedWorkSpacesFnBean.insertUserWorkspace(user.getZuid(), zid);
                sharedWorkSpacesFnBean.removeInvitedUserWorkspace(user.getPrimaryEmail(), zid);
                
                // The service org role passed is 101 for a user who is already a service org
                // moderator, and otherwise the ROLE number from the row; the row's STATUS is
                // passed as text.
                boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZuid(), SpaceUtil.isServiceOrgModerator(Long.valueOf(zid), Long.valueOf(user.getZuid())) ? 101 : ((Integer) row.get("ROLE")).intValue(), row.get("STATUS").toString());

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
            // ZohoOneExceptions reach the caller; any other failure, such as a user that IAM
            // cannot find, is logged and gives false.
            if (ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }
	/**
	 * Creates a service org and a Creator workspace for the first admin of a ZohoOne account and
	 * returns the new zsoid. The admin must not already own a created workspace or have a reserved
	 * space whose details carry a status, and the domain must match the screen name rule and be
	 * free. Only admins.get(0) is used; members and further admins are ignored. An empty list or a
	 * null first admin returns 0. Inside the try, coded ZohoOneExceptions keep their code and
	 * anything else becomes UNKNOWN_ERROR.
	 */
	@Override
	public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins,
			List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[]{zAccount, admins, members, params});
		// Getting the Admin's information (First Admin member from the array)

		ZohoOneAccountMember adminMember = null;

		if(!admins.isEmpty()) {
			adminMember = admins.get(0);

			if(adminMember != null) {
				Long zuid = null;
				CreatorUser adminUser = null;
				try {
					zuid = adminMember.getZuid();
					adminUser = CreatorIAMUtil.getUserByZuid(zuid);

					// Checking if the user already has a space reserved or he is already owner in any of the SOID's

					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					// The public user meta is queried with the admin's zuid as the zid; the
					// creator user id it returns leads to the details that record any reserved
					// space.
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;

					if(creatorUserID != null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
					}

					// Refuses when the admin has a reserved space id and SpaceUtil reports, for
					// the admin's zuid, anything other than NO_SPACE.
					if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[]{zuid});
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
					}

					// Without a created workspace, a reserved space whose own details carry a
					// non-null status still counts as an existing account, and the caller is told
					// to merge it.
					if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
						if(spaceDetails.getStatus() != null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
						}
					}
					
					String domainName = zAccount.getDomainName();
					String displayName = zAccount.getDisplayName();
					
					// Domain rule: a lowercase letter first, a lowercase letter or digit last, and
					// 4 to 28 allowed characters between, so 6 to 30 characters in all. "ab123"
					// fails for having only five characters, while "abc1234" passes.
					if(!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}
					else {
						// Only a well formed name is checked for availability against existing
						// screen names, with the admin user passed along.
						if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[]{domainName});
							throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
						}

					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
					// The service org is created before the workspace. If processing below fails,
					// the inner catch reports UNKNOWN_ERROR and nothing in this method removes the
					// service org.
					long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName,true,Workspace.AccountType.CREATOR);
					// The IAM user set on this context is the current request user, not adminUser,
					// while the service org above was created for adminUser. The context also
					// carries the Creator 6 version and the Zoho One enterprise trial plan number.
					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					try {
						mainContext.setServiceName("Zoho One");
						mainContext.setRequest(IAMUtil.getCurrentRequest());
						CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
						mainContext.setScreenName(domainName);
						mainContext.setIAMUser(iamUser);
						mainContext.setSpaceId(Long.toString(zsoid));
						mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
						mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));       // No I18N

						WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
						processor.process();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[]{admins, zsoid, mainContext.getScreenName()});
						// The new zsoid, the domain and an org flag are stored as request
						// attributes, so code later in the same request can read them.
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy",zsoid);                  // No I18N
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp",domainName);         // No I18N
						CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg",true);                      // No I18N
						String companyName = zAccount.getDisplayName();
						String portalName = zAccount.getDomainName();
						JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
						String websiteURL = (String) zAccount.getProperty("website_url");
						String language = (String) zAccount.getProperty("language");
						String mobile = (String) zAccount.getProperty("mobile");
						String phone = (String) zAccount.getProperty("phone");
						String fax = (String) zAccount.getProperty("fax");
						String timezone = (String) zAccount.getProperty("timezone");
						// Account details are written after processing. The result is only logged,
						// so a false status still returns the zsoid.
						boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
						return zsoid;
					}
					catch(Exception ex) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(), ex);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
					}
				}
				catch(Exception ex) {
					// DOMAIN_ALREADY_EXIST gets its own log label. Every ZohoOneException,
					// including the UNKNOWN_ERROR from the inner catch, leaves with its code
					// unchanged.
					if(ex instanceof ZohoOneException) {
						if(((ZohoOneException)ex).getErrorCode() == ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler DOMAIN_ALREADY_EXIST Exception :: createAccount - ", ex);
						}
						else {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - ", ex);
						}
						throw (ZohoOneException)ex;
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: createAccount - ", ex);
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
		}

		// Reached only when admins is empty or its first entry is null.
		return 0;
	}

	/**
	 * Removes a pending invitation, by email, from a valid workspace that is not migrating, by
	 * delegating to ZohoCreatorBean.deleteInvitation and returning its result. Workspace and
	 * migration errors reach the caller as ZohoOneExceptions, and any other exception is logged
	 * and gives false.
	 */
	@Override
	public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try
		{
			if(!isValidWorkspace(zid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			checkC6MigrationStatus(zid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
			return zohoCreatorBean.deleteInvitation(zid, emailId);

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", e);
			if(e instanceof ZohoOneException) {
				throw (ZohoOneException)e;
			}
		}
		return false;
	}

	/**
	 * Removes a member, by zuid, from a valid workspace that is not migrating, by delegating to
	 * ZohoCreatorBean.deleteMember and returning its result. As in deleteInvitation,
	 * ZohoOneExceptions are rethrown and other failures give false.
	 */
	@Override
	public boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long zuid, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object[]{zid, zuid, params});
		try
		{
			if(!isValidWorkspace(zid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			checkC6MigrationStatus(zid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
			return zohoCreatorBean.deleteMember(zid, zuid);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: deleteMember - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
		}
		return false;
	}


	/**
	 * For each given zuid, reports the Creator workspace that zuid administers. A zuid with no
	 * space maps to null; otherwise it maps to a one-element list with zaaid, version,
	 * has_c4_shared_apps and is_paid. A space whose workspace is not yet created may be created
	 * during the call. A plan lookup error leaves that entry without its plan keys, a
	 * ZohoOneException is rethrown, and any other exception returns null for the whole map.
	 */
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject arg) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts IN.");
		HashMap<Long, List<JSONObject>> zuidVsAccDet = new HashMap<Long, List<JSONObject>>();
		try
		{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuids - {0}", new Object[]{zuids});
			for(int i=0;i<zuids.length;i++) {
				// The zuid is resolved to the space it administers; null means it owns none, and
				// the map records a null list for it.
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[]{zuids[i], zsoid});
				if(zsoid == null) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
				}
				else {
					List<JSONObject> acctList = new ArrayList<JSONObject>();
					// The space's own details decide whether its workspace counts as created; a
					// missing user id or missing details count as not created.
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = userId != null ? pMmbi.getZIDDetailsByCreatorUserId(userId) : null;
					boolean isWorkspaceCreated = zidDetails != null && zidDetails.getIsWorkspaceCreated();
					// The super admin email is read, through a biter bound to the zsoid, only for
					// created workspaces, and it is only logged.
					String email = isWorkspaceCreated ? (String) MangoBean.newBiter(String.valueOf(zsoid))
							.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminEmail)) : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
					JSONObject accDetObj = new JSONObject();
					// A space without a created workspace is created now, but only when
					// ZuidVsPlanNew holds a plan entry for this zuid.
					if(!isWorkspaceCreated) {
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if(zuidVsPlanNew.isPresent()) {
							// The isGAppsUser result is cleared for a user whose email domain is
							// registered as a ZCDomain with isDomain true, and the cleared value
							// goes into workspace creation.
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							CreatorUser user = CreatorIAMUtil.getUserByZuid(zuids[i]);
							if(isGUser) {
								// The domain is the text after the '@' of the primary email; an
								// email without '@' throws ArrayIndexOutOfBoundsException, which
								// ends the whole call with null.
								String domainName = user.getPrimaryEmail().split("\\@")[1];
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								if(zcDomain != null && zcDomain.isDomain()) {
									isGUser = false;
								}
							}
							ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
							// Creation is skipped only when the C6 signup property is on for the
							// zsoid and the bundle org's account type is CREATORPLUS; if either is
							// not the case, the workspace is created.
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS")) {
								// Cached state for both the space id and the user's zuid is
								// cleared before creating the workspace.
								SpaceUtil.clearCache(zsoid);
								SpaceUtil.clearCache(user.getZuid());
								ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(),user,isGUser,false);
							}
						}
					}
					// zaaid is the zsoid. It is set before the plan lookup so the entry keeps it
					// even if that lookup fails.
					accDetObj.put("zaaid", zsoid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", new Object[]{zsoid});
					ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", new Object[]{zoOrg.getAccountType()});
					try {
						// isWorkspaceCreated was read before any creation above, so a workspace
						// created during this call is still reported through the not-created
						// branch.
						if(isWorkspaceCreated) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
							ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid));
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							// Version 6 maps to "c6" and every other value to "c5".
							String version = zidDetails.getVersion().equals(Integer.valueOf(6)) ? "c6" : "c5";
							boolean hasC4App = zohoCreatorBean.hasC4SharedApp();
							boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", hasC4App);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object[]{zsoid, isPaidPlan});
						}
						else {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
							// For a not-created workspace the plan comes from ZuidVsPlanNew.
							// getAllPlans is split on "-", and when the current plan is free and
							// more than one plan is listed, the first listed plan decides is_paid.
							// Example: a free current plan with plans "20-3" uses 20.
							ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
							String[] plans = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[]{plans, planNo});
							if(ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1) {
								planNo = Integer.parseInt(plans[0]);
							}
							// If zidDetails is null this line throws, and the catch below leaves
							// the entry with only zaaid.
							String version = zidDetails.getVersion().equals(Integer.valueOf(6)) ? "c6" : "c5";
							boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
							accDetObj.put("version", version);
							accDetObj.put("has_c4_shared_apps", false);
							accDetObj.put("is_paid", isPaidPlan);
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - {0}", new Object[]{isPaidPlan});
						}
					}
					catch(Exception e) {
						// Swallowed so that one account's plan lookup cannot fail the whole map.
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", e);
					}
					acctList.add(accDetObj);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", new Object[]{acctList});
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		}
		catch(ZohoOneException zoe) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);
			throw zoe;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);
			// A non-ZohoOne failure discards the results already gathered for earlier zuids and
			// returns null.
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", new Object[]{zuidVsAccDet});
		return zuidVsAccDet;
	}
    
    /**
     * Applies a list of subscription change entries to a workspace, each a JSON object with an
     * action. disable_member sets the listed zuids InActive, disable_invitation sets the listed
     * emails of active users InActive, and change_owner transfers org ownership; other actions are
     * ignored. Entries run in array order. Per-member results and owner change failures are only
     * logged, so a completed loop returns true. A null array returns false. Any other exception
     * ends the loop: a ZohoOneException is rethrown and other exceptions give false.
     */
    public boolean handleSubscriptionChange(final ZohoOneURI zohoOneURI, long zid,
			JSONArray changeArray, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeArray, params});
        try{
            if (!isValidWorkspace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            AppCreatorUtil.getPersistence(Long.toString(zid));
            if(changeArray == null) {
                return false;
            }
            JSONObject changeArrayObj = null;
            String action = null;
            for(int i = 0; i < changeArray.length(); i++) {
            	changeArrayObj = changeArray.optJSONObject(i);
                action = changeArrayObj != null && changeArrayObj.has("action") ? String.valueOf(changeArrayObj.get("action")) : null;
                // An entry that is not an object, or that lacks an action, leaves action null.
                // Switching on null throws NullPointerException, which ends the loop and gives
                // false.
                switch (action) {
                    case "disable_member":
                    	JSONArray zuids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
			            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if (zuids != null) {
                        	Long zuid = null;
                            String email = null, msg = null;
                            for (int j = 0; j < zuids.length(); j++) {
                                // getLong throws for an entry that is not a number, which ends the
                                // whole array in the outer catch.
                                zuid = zuids.getLong(j);
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if(email != null) {
                                	// Success and failure are only told apart in the log; no
                                	// result stops the loop over members.
                                	msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
					                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    if("Success".equals(msg)) {
							            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActivein ZSOID! zuid - {1}", new Object[]{zid, zuid});
									} else if("failure".equals(msg)) {
							            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
									}
                                } else {
						            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} :: EMAIL ID IS NULL!", new Object[]{zuid, email});
                                }
                                
                            }
                        }
                        break;

                    case "disable_invitation":
                    	JSONArray emailids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
			            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);
                        if (emailids != null) {
                            for(Object email : emailids) {
                                if(email != null) {
                                    // Only emails whose user is active are changed; inactive or
                                    // unknown emails are passed over without a log line.
                                    if(zohoCreatorBean.isUserActive(String.valueOf(email))) {
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{(email)});
                                        BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");
                                    }
                                }
                            }
                        }
                        break;

                    case "change_owner":
                    	// owner_zuid is parsed from its string form, so it may arrive as a number
                    	// or as a numeric string. Without it the value is null, and
                    	// changeOwnerOnSubscriptionSuccessful then does nothing.
                    	Long newOwnerZuid = Objects.nonNull(changeArrayObj) && changeArrayObj.has("owner_zuid") ? Long.valueOf(Long.parseLong(changeArrayObj.get("owner_zuid").toString())) : null;
                    	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid});
                    	// Caught here so a failed transfer neither stops later entries nor changes
                    	// the method's result.
                    	try {
                    		if(changeOwnerOnSubscriptionSuccessful(zid, newOwnerZuid)) {
                        		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid});
                        	}
                        }catch(Exception exception) {
                        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: failed for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid,zid,exception.getMessage(),exception});
                        }
                        break;

                    default:
                        break;
                }
            }
            return true;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
			if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
		}
		return false;
	}
    
    /**
     * Transfers org ownership of the workspace to the proposed zuid, with the current super admin
     * as both initiator and existing owner. It uses the same validate-then-transfer pair as
     * changeOwner, but user validation is always on. A null proposed zuid does nothing and still
     * returns true. Any failure is rethrown as a RuntimeException carrying the original as its
     * cause, so the method either returns true or throws.
     */
    private boolean changeOwnerOnSubscriptionSuccessful(Long workspaceId, Long proposedOrgOwnerZuid) {
    	try {
    		if(Objects.nonNull(proposedOrgOwnerZuid)) {
	    		// The bundle type follows whether the workspace is tied to a ZohoOne account, and
	    		// the version follows isC6Account; both go into the transfer context.
	    		Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(workspaceId.longValue()) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
	    		Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(workspaceId)? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
	    		// The super admin zuid is read inside a biter for this workspace, and the cast
	    		// unboxes it, so a null result throws NullPointerException.
	    		long userZuid = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminZuid));
	    		// The super admin both initiates the transfer and is the current owner
	    		long initiatingOrgOwnerZohoUserId = userZuid;
				long existingOrgOwnerZohoUserId = userZuid;
				long proposedOrgOwnerZohoUserId = proposedOrgOwnerZuid;
				OrgOwnerTransferContextImpl impl = OrgOwnerTransferContextImpl.newBuilder(workspaceId)
						.setUserValidationRequired(Boolean.TRUE).withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
						.withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
						.withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId).withCreatorVersion(creatorVersion)
						.withBundleOrgType(bundleOrgType).build();
				// Validation runs under a _SUPPORTS biter and the transfer under a separate
				// _REQUIRES biter, both given the same context. If validation throws, the transfer
				// never starts.
				MangoBean validateBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
				OrgOwnerFnBean validateFnBean = AuthManager.getOrgOwnerFnBean();
				// requireNonNull turns a missing function bean into NullPointerException, which
				// the catch below wraps like any other failure.
				Objects.requireNonNull(validateFnBean);
				validateBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> validateFnBean.validateOrg((OrgOwnerTransferContext) context)), impl);
				MangoBean transferBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
				OrgOwnerFnBean transferFnBean = AuthManager.getOrgOwnerFnBean();
				Objects.requireNonNull(transferFnBean);
				transferBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> transferFnBean.transferOrgOwnership((OrgOwnerTransferContext) context)), impl);
    		}
    		return Boolean.TRUE;
    	}catch(Exception exception) {
    		throw new RuntimeException(exception.getMessage(), exception);
    	}
    	
    }
    
    /**
     * Tells whether a screen name is already taken. A name that breaks the domain rule throws
     * INVALID_DOMAIN instead of returning. For a well formed name, a lookup error other than a
     * ZohoOneException is logged and the method returns false, the same answer as for a free name.
     */
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params)
            throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domainName, params});
        if(!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
			throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        } else {
            try {
                // No user is passed, so availability is judged for the name alone.
                if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domainName});
                    return true;
                }
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
                if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domainName});
			return false;
        }
    }

    /**
     * Tells whether an email has a pending invitation in the workspace. A pending invitation here
     * is a MyUsers row with that email, ROLE "4", a STATUS other than Deleted and
     * CONFIRMATION_STATUS INVITED. An unknown workspace surfaces as the UNSUPPORTED_OPERATION from
     * isValidWorkspace, and other errors give false.
     */
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid,
			String emailId) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
		try{
			if(!isValidWorkspace(zid)) return false;
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

			// comparators: 0 = equal, 1 = not equal
			Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
					.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
			DataObject dob = pers.get("MyUsers", criteria);
			// Any matching row is enough; the rows themselves are not read.
			if(!dob.isEmpty()) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
				return true;
			}
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
			return false;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			if(ex instanceof ZohoOneException) throw (ZohoOneException)ex;
		}
		return false;
	}
	
	/**
	 * True when the zuid is the workspace's super admin or a service org moderator. A failed
	 * lookup leaves false unless the failure is a ZohoOneException, which is rethrown, so an
	 * unknown workspace throws rather than returning false.
	 */
	public boolean isServiceAdmin(long workSpaceId, long zuid) throws ZohoOneException {
		boolean isServiceAdmin = false;
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1}", new Object[]{workSpaceId, zuid});
		try {
			if (isValidWorkspace(workSpaceId)) {
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
				isServiceAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid)) || SpaceUtil.isServiceOrgModerator(workSpaceId,zuid);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1} :: isServiceAdmin - {2}", new Object[]{workSpaceId, zuid, isServiceAdmin});
			} 
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
			if(e instanceof ZohoOneException) throw (ZohoOneException)e;
	   }
		return isServiceAdmin;
	}

    
    /**
     * Copies the company name, portal name, address, website, language, phone numbers, fax and
     * timezone from the ZohoOne account into the workspace's account details, and returns what the
     * store reports. Properties are read with casts, so a value of the wrong type throws
     * ClassCastException, which is logged, and the method returns false. An unknown workspace
     * throws UNSUPPORTED_OPERATION.
     */
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid,
			ZohoOneAccount zAccount, JSONObject paramJSONObject)
			throws ZohoOneException {
		boolean status = false;
		try
		{
			if(!isValidWorkspace(zsoid)) 
			{
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			String companyName = zAccount.getDisplayName();
			String portalName = zAccount.getDomainName();
			JSONObject addressJson = (JSONObject)zAccount.getProperty("address");
			String websiteURL = (String)zAccount.getProperty("website_url");
			String language = (String)zAccount.getProperty("language");
			String mobile = (String)zAccount.getProperty("mobile");
			String phone = (String)zAccount.getProperty("phone");
			String fax = (String)zAccount.getProperty("fax");
			String timezone = (String)zAccount.getProperty("timezone");
			
			status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
		} catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
			if(e instanceof ZohoOneException) throw (ZohoOneException)e;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
		return status;
	}

	/**
	 * Updates the Creator access of confirmed members from a ZohoOne member list. Each member
	 * becomes an accepted OrgUser with its org permission and per-app privileges. An app shared
	 * with the administrator profile is not granted as a privilege: its ownership moves to the
	 * member instead, which only Creator 5 workspaces allow. The users are then shared with the
	 * ZOHO_ONE_CONFIRMED_USER_HANDLER action and no invites. UserException causes with known codes
	 * become matching ZohoOneExceptions, and any other failure returns false.
	 */
	public boolean updateMembers(ZohoOneURI zohoOneURI, long workSpaceId, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}", new Object[]{workSpaceId, members, jsonParams});
		try {
			if (!isValidWorkspace(workSpaceId)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}

			final ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
			IAMHelper iamHelper = IAMHelperImpl.getInstance();
			
			// Each flag defaults to false, and filter_currentuser to null, when params or the key
			// is missing. getBoolean throws for a value that is neither a boolean nor its string
			// form, which ends the call with false.
			boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : Boolean.FALSE.booleanValue();
			Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : Boolean.FALSE.booleanValue();
			Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.valueOf(Long.parseLong(jsonParams.get("filter_currentuser").toString())) : null;
			
			Set<User> users = new HashSet<>();
			PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
			// The version is read before any change, since it decides below whether ownership
			// moves are allowed.
			final boolean isC6Account = publicUserHelper.getCreatorVersion(workSpaceId).equals(Workspace.CreatorVersion.CREATOR_6);
			
			HashMap<Long, List<Long>> userIdVsAppId = new HashMap<>();
				
			// The member loop runs inside a biter for this workspace and fills users and
			// userIdVsAppId; the steps after it read both.
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				UserFnBeanHelper _userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
				for (ZohoOneAccountMember member : members) {
					Long zuid = member.getZuid();
					// The member's Creator user id in this workspace; it keys the ownership moves
					// collected below.
					Long userId = zohoCreatorBean.getUserIdFromZuid(zuid);
					JSONArray departments = member.getDepartments();
					JSONObject permission = (JSONObject) member.getProperty("permission");
					
					OrgUser.Builder orgUserBuilder = new OrgUser.Builder();
					orgUserBuilder.withZuid(zuid);
					orgUserBuilder.withEmail(iamHelper.getEmail(zuid));
					orgUserBuilder.withInvitationStatus(User.InvitationStatus.ACCEPTED);
					// The email is looked up from IAM by zuid rather than taken from the member
					// object.
					_userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder, iamHelper.getEmail(zuid));
					
					// With skip_departments set or no departments given, the user carries only its
					// org-level permission.
					if (!skip_departments && departments != null) {
						// Apps shared to the member with the administrator profile are transferred to the member instead
						List<Long> appIdsToChangeOwner = new ArrayList<>();
						for (int i=0; i< departments.length(); i++) {
							JSONObject applicationJson = departments.getJSONObject(i);
							// department_id in the ZohoOne payload is the Creator application id.
							Long appId = applicationJson.getLong("department_id");
							
							final boolean isMemberSharedToAdminProfile = _userFnBeanHelper.isUserSharedToAdministratorProfile(applicationJson);
							if (isMemberSharedToAdminProfile) {
								// An administrator-profile share on an app the member already owns
								// needs nothing; otherwise the app is queued for transfer.
								// Example: apps 11 and 12 shared as administrator, with the member
								// owning 11, queue only 12.
								if(!zohoCreatorBean.getApplication(appId).getResource().getApplicationOwnerEntity().getUserId().equals(userId)) {
									appIdsToChangeOwner.add(appId);
								}
								
							} else {
								OrgUser.Creator.AppPrivilege appPrivilege = _userFnBeanHelper.getCreatorAppPrivileges(applicationJson).build();
								orgUserBuilder.withCreatorAppPrivilege(appId, appPrivilege);
							}
						}
						// Only members with at least one app to move get an entry.
						if (!appIdsToChangeOwner.isEmpty()) {
							userIdVsAppId.put(userId, appIdsToChangeOwner);
						}
					}
					users.add(orgUserBuilder.build());
				}
			}));
			
			if (!userIdVsAppId.isEmpty()) {
				// Any pending move on a Creator 6 workspace rejects the whole request. The
				// exception is thrown inside the try, so the catch below handles it like any other
				// failure.
				if (isC6Account) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
				}
				
				for (Long userId : userIdVsAppId.keySet()) {
					List<Long> appIds = userIdVsAppId.get(userId);
					if (!appIds.isEmpty()) {
						// Each user's moves run in their own _REQUIRES biter, validating
						// permission before transferring. An error for one user stops the loop
						// after earlier users' biters have completed.
						MangoBean.newBiter(String.valueOf(workSpaceId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow(() -> {
							AppOwnerTransferManager c5AppOwnerChangeManager = AppOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_5);
							c5AppOwnerChangeManager.validateUserPermission(appIds, userId);
							c5AppOwnerChangeManager.transferAppOwnership(appIds, userId);
						}));
					}
				}
			}
			
			// Invites are not sent, and abortExecutionOnError is false here, unlike
			// updatePendingMember, which sets it true.
			MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
			appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
			appUserSharingContextBuilder.setUsers(users);
			appUserSharingContextBuilder.setSkipDepartment(skip_departments);
			// Current user validation is skipped unless filter_currentuser was given.
			appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
			appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
			appUserSharingContextBuilder.abortExecutionOnError(Boolean.FALSE);
			
			final MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_CONFIRMED_USER_HANDLER);
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
				fnBeanManager.executeUserSharing();
			}));

			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler UpdateMember :: ZID - {0} :: Exception : {1}", new Object[] {workSpaceId, e});
			// Only the cause of the caught exception is examined; when it is not a UserException,
			// or its code is not one of those below, the method returns false.
			if (e.getCause() instanceof UserException) {
				Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
				UserException userException = (UserException)e.getCause();
				LOGGER.log(Level.SEVERE, "User Exception Error Code :: {0}",userException.getErrorCode().toString());
				if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				} else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralErrorCode.C5_C6_MIGRATION_IS_IN_PROGRESS) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION,  AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
				} else if(userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
                    // The app named in the error info is looked up only to put its display name in
                    // the message; a failed lookup yields UNKNOWN_ERROR instead.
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
			// Reached for unmatched error codes and for every failure whose cause is not a
			// UserException.
			return Boolean.FALSE;
		}
	}

	/**
	 * Adds or updates an invited member by email, with name, org permission and app privileges,
	 * using the ZOHO_ONE_PENDING_USER_HANDLER action. Unlike updateMembers there are no ownership
	 * moves: any administrator-profile share rejects the call. The sharing aborts on error. A
	 * partial success caused by a restricted secondary email becomes an error. The method returns
	 * true or throws a ZohoOneException, mapped by handleUserException where it knows the code.
	 */
	public boolean updatePendingMember(ZohoOneURI zohoOneURI, long workSpaceId, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}", new Object[]{workSpaceId, firstName, lastName, emailId, member, params});
		try {
			if (!isValidWorkspace(workSpaceId)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			// The catch below examines only the cause of what it catches, so this UserException
			// itself reaches the caller as UNSUPPORTED_OPERATION.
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
					// optJSONObject gives null for an entry that is not an object, and getLong on
					// that null then throws, which also ends as UNSUPPORTED_OPERATION.
					JSONObject departmemberObj = departments.optJSONObject(i);
					Long departmemberId = departmemberObj.getLong("department_id");
					final boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(departmemberObj);
					// A pending user cannot be given the administrator profile here; one such
					// department rejects the whole call.
					if (isMemberSharedToAdminProfile) {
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
			// Set true, so one user's error stops the sharing, unlike updateMembers.
			appUserSharingContextBuilder.abortExecutionOnError(Boolean.TRUE);
			final MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_PENDING_USER_HANDLER);
			MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
				AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
				fnBeanManager.executeUserSharing();
				// The response is read inside the same biter, right after execution; only a
				// PARTIAL_SUCCESS status is examined.
				AppFnBResponse userFnBResponse = fnBeanBaseContext.getFnBeanResponse();
				final FnBResponse.Status status = userFnBResponse.getStatus();
				if(status.equals(FnBResponse.Status.PARTIAL_SUCCESS)) {
					Map<User, com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> userErrorCodeMap = userFnBResponse.getUserErrorCodeMap();
					// Any user whose error is SECONDARY_EMAIL_USER_ADDITION_RESTRICTED turns the
					// partial success into a UserException, which handleUserException maps to a
					// localized secondary email message.
					for (User user: userErrorCodeMap.keySet()) {
						if (userErrorCodeMap.get(user).equals(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED)){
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
				// handleUserException throws for the codes it knows; for any other code it
				// returns, and the next line throws UNSUPPORTED_OPERATION.
				handleUserException(userException, workSpaceId, emailId);
			}
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
	}

	/**
	 * Maps a UserException code onto a ZohoOneException. INVALID_INPUT gives INVALID_REQUST_DATA;
	 * a running migration gives UNSUPPORTED_OPERATION with a localized message;
	 * OPERATION_NOT_PERMITTED and USER_NOT_AUTHORIZED_TO_SHARE_APP give UNAUTHORIZED; a restricted
	 * secondary email gives UNSUPPORTED_OPERATION with two localized lines; a share migration app
	 * gives UNSUPPORTED_OPERATION naming the app; DOMAIN_POLICY_VIOLATION gives CONFLICT_MEMBER
	 * naming the email. Any other code returns normally, so the caller must supply its own
	 * fallback.
	 */
	private void handleUserException(UserException userException, long zid, String emailId) throws ZohoOneException {
		// The locale is taken from the current request up front, whether or not a localized
		// message ends up being used.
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
			// The two localized messages are joined with a newline into one error message.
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
	 * Adds a permission object to userInfo from a permission bit mask. Creator 6 gets only
	 * is_administrator, true when every bit of ALL_PERMISSIONS is set, and isScopeAdmin has no
	 * effect there. Creator 5 gets create_application, account_setup and subscription, each true
	 * when its bit is set or the user is the scope admin. Example for Creator 5: a mask with
	 * CREATE_APP set and MANAGE_USERS and SUBSCRIPTION clear gives true, false and false, or all
	 * true for the scope admin.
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

    /**
     * Adds the department(application) list to the user JSONObject
     */
    private void addDepartmentList(long workSpaceId, long sharedUserId, long loginUserId, JSONObject zuidJSON) throws Exception {
        JSONArray departmentList = new JSONArray();
        // Looked up by name only, without the workspace id that most other lookups pass.
        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST");
        List<WebApplication> personalApps = zohoCreatorBean.getPersonalApps();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
        boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
        boolean isZOAccount = ZohoOneUtil.getOneHandlerRequestBundleOrg().isZohoOne();
        // A developer profile counts in app_zarid for Creator 6 only when the workspace is Creator
        // 6, the bundle org is ZohoOne, and the per-workspace developer user management switch is
        // on.
        boolean isV6ZODevUserManagementAllowed = isC6Account && isZOAccount && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(workSpaceId);

        for (WebApplication app : personalApps) {
            // Check if Staging is enabled
            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
            // Staging permission is looked up only when the app has environments.
            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(workSpaceId, app.getApplicationId(), sharedUserId); // No I18N

            // Fetch the app user details using application id and user id
            MyAppUsersProcessor.MyAppUserBean myAppUserBean = myAppUsersProcessor.getMyAppUserBean(app.getApplicationId(), sharedUserId);
            // An app is left out when the user has no app user entry and no staging permission. It
            // is also left out when a login user filter is set and that user has no staging
            // permission and hasAppPermission is false for the app. With loginUserId 0 only the
            // first test applies.
            if ((myAppUserBean == null && !hasStagingPermission) || (loginUserId != 0 && !hasStagingPermission && !hasAppPermission(workSpaceId, loginUserId, app.getApplicationId()))) {
                continue;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by myUserId - {0} & AppId - {1} & addDepartment - {2}", new Object[]{sharedUserId, app.getApplicationId(), true});

            JSONObject departmentInfo = new JSONObject();
            departmentInfo.put("department_id", app.getApplicationId()); // No I18N

            // Profile, role and status keys appear only when the user has an app user entry; a
            // user present only through staging permission gets just the staging keys.
            if (myAppUserBean != null) {
                String profileName = appUserHelper.getAppUserProfileName(app.getApplicationId(), sharedUserId);
                boolean isDeveloper = profileName.equals("Developer"); // No I18N
                boolean isAdministrator = profileName.equals("Administrator");  // No I18N

                // app_permission is 2 for the Administrator profile, 1 for Developer, and 0 for
                // any other profile name.
                int appPermission = isAdministrator ? 2 : isDeveloper ? 1 : 0;
                boolean isActiveAppUser = "Active".equals(myAppUserBean.getStatus()); // No I18N
                departmentInfo.put("profile_id", myAppUserBean.getProfileId()); // No I18N
                departmentInfo.put("role_id", myAppUserBean.getRoleId()); // No I18N
                departmentInfo.put("is_developer", isDeveloper); // No I18N
                departmentInfo.put("is_active", isActiveAppUser); // No I18N
                departmentInfo.put("app_permission", appPermission); // No I18N
                // app_zarid is 2 for Administrator; 1 for Developer on Creator 5, or on Creator 6
                // when developer management is allowed; 0 otherwise. A Creator 6 developer without
                // that switch therefore gets app_permission 1 but app_zarid 0.
                departmentInfo.put("app_zarid", (isAdministrator ? 2 : (!isC6Account && isDeveloper) ? 1 : ((isV6ZODevUserManagementAllowed && isDeveloper) ? 1 : 0)));
            }

            departmentInfo.put("is_staging_enabled", isStagingEnabled); // No I18N
            if (isStagingEnabled) {
                Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
                JSONArray stagesArray = new JSONArray();

                // One stage object per environment link name. The environment's app id decides
                // can_access, and the next environment's app id decides can_publish.
                for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                    JSONObject stageJSON = new JSONObject();
                    long appId = envAppId.get(environment.getKey());
                    boolean isEnvDeveloper = appUserHelper.isDeveloper(appId, sharedUserId);
                    long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);

                    stageJSON.put("stage_display_name", environment.getValue()); // No I18N
                    stageJSON.put("stage_link_name", environment.getKey()); // No I18N
                    stageJSON.put("can_access", isEnvDeveloper); // No I18N
                    stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(Long.valueOf(workSpaceId), Long.valueOf(nextAppId), Long.valueOf(sharedUserId))); // No I18N

                    stagesArray.put(stageJSON);
                    // Any listed stage sets is_active to true, replacing the value taken from the
                    // app user status, or adding it when there was none.
                    departmentInfo.put("is_active", Boolean.TRUE); // No I18N
                }
                departmentInfo.put("stages", stagesArray);
            }
            departmentList.put(departmentInfo);
        }
        // departments is always set, as an empty array when no app qualifies.
        zuidJSON.put("departments", departmentList);
    }

    /**
     * Answers the general member query by zuid with one JSON object per zuid, in input order. Each
     * object holds zuid, is_active, iam_sorg_role and permission, plus departments when
     * include_departments is set. A zuid with no user, or whose user is Deleted, still gets an
     * empty object so positions stay aligned. Any action other than general returns an empty list.
     * An error, including an unknown workspace, ends the loop, and the objects built so far are
     * returned.
     */
    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}", new Object[]{workSpaceId, action, Arrays.toString(zuids), params});
        List<JSONObject> membersInfoByZUId = new ArrayList<>();
        switch(action) {
            case "general": {  // No I18N
                try {
                    if (!isValidWorkspace(workSpaceId)) {
                        membersInfoByZUId.add(new JSONObject());
                        break;
                    }
                    // include_departments falls back to false and filter_currentuser to null. A
                    // filter user narrows each department list to apps that user may see, as
                    // addDepartmentList decides.
                    boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : Boolean.FALSE;  // No I18N
                    Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;  // No I18N
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{workSpaceId, include_departments, filterCurrentUser});

                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", String.valueOf(workSpaceId));
                    // 0 stands for no login user filter in addDepartmentList and hasAppPermission.
                    Long loginUserId = (filterCurrentUser != null) ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0l;
                    UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
                    boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
                    long superAdminZuid = zohoCreatorBean.getSuperAdminZuid();
                    MangoBean mangoBiter = MangoBean.newBiter(String.valueOf(workSpaceId));
                    MyUsersProcessor myUsersProcessor = MyUsersProcessorImpl.getInstance();
                    for (Long zuid : zuids) {
                        JSONObject confirmedUserInfo = new JSONObject();
                        // A null entry is guarded here and counts as not the scope admin;
                        // otherwise the Long is unboxed and compared with the super admin zuid.
                        boolean isScopeAdmin = zuid != null && (superAdminZuid == zuid);
                        MyUsersProcessor.UserBean userInfo = (MyUsersProcessor.UserBean) mangoBiter.bite(rethrow(() -> myUsersProcessor.getUserBeanByZuid(zuid)));
                        // Status strings are compared with Deleted and Active; any status other
                        // than Active gives is_active false.
                        if (userInfo != null && !userInfo.getStatus().equals("Deleted")) {
                            long sharedUserId = userInfo.getUserId();
                            int permission = (Integer) mangoBiter.bite(rethrow(() -> userPermissionsProcessor.getPermissionByUserId(sharedUserId)));
                            // iam_sorg_role is 2 for the super admin, 1 for a service org
                            // moderator and 0 otherwise.
                            int iamUserRole = isScopeAdmin ? 2 : SpaceUtil.isServiceOrgModerator(Long.valueOf(workSpaceId), zuid) ? 1 : 0;
                            confirmedUserInfo.put("zuid", Long.toString(zuid)); // No I18N
                            confirmedUserInfo.put("is_active", userInfo.getStatus().equals("Active")); // No I18N
                            confirmedUserInfo.put("iam_sorg_role", iamUserRole); // No I18N
                            addUserPermissionInfo(isC6Account, permission, isScopeAdmin, confirmedUserInfo);

                            if (include_departments) {
                                // Any Throwable from addDepartmentList is rethrown through
                                // sneakyThrow so the lambda can pass it through bite. It then reaches
                                // the outer catch and ends the whole loop.
                                mangoBiter.bite(rethrow(() -> {
                                    try {
                                        addDepartmentList(workSpaceId, sharedUserId, loginUserId, confirmedUserInfo);
                                    } catch (Throwable thrown) {
                                        throw sneakyThrow(thrown);
                                    }
                                }));
                            }
                        }
                        membersInfoByZUId.add(confirmedUserInfo);
                    }
                } catch(Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - "+workSpaceId+". Exception - "+ex.getMessage(), ex);
                }
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: membersInfoByZUId - {0}", new Object[]{membersInfoByZUId.toString()});
        return membersInfoByZUId;
    }

    /**
     * Answers the same general member query keyed by email, for invited or confirmed users. Each
     * email gets email_id, is_active, iam_sorg_role and permission, in input order, with an empty
     * object for an unknown or Deleted user. Departments are added only when requested and the
     * user is not an account administrator. The scope admin test here works by email and the
     * moderator test by user id rather than zuid. Other actions return an empty list, and an error
     * returns the objects built so far.
     */
    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, String[] emailIds) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{workSpaceId, action, Arrays.toString(emailIds), params});
        List<JSONObject> membersInfoByEmailId = new ArrayList<>();
        switch (action) {
            case "general": {  // No I18N
                try {
                    if (!isValidWorkspace(workSpaceId)) {
                        membersInfoByEmailId.add(new JSONObject());
                        break;
                    }
                    boolean includeDepartments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : Boolean.FALSE;  // No I18N
                    Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;  // No I18N
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. zid - {0} & include_departments - {1} & filter_currentuser - {2}", new Object[]{workSpaceId, includeDepartments, filterCurrentUser});

                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", String.valueOf(workSpaceId));  // No I18N
                    Long loginUserId = (filterCurrentUser != null) ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0l;
                    UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
                    boolean isC6Account = SpaceUtil.isC6Account(workSpaceId);
                    MangoBean mangoBiter = MangoBean.newBiter(String.valueOf(workSpaceId));
                    MyUsersProcessor myUsersProcessor = MyUsersProcessorImpl.getInstance();
                    for (String email : emailIds) {
                        JSONObject pendingUsersInfo = new JSONObject();
                        boolean isScopeAdmin = zohoCreatorBean.isSuperAdmin(email);
                        MyUsersProcessor.UserBean userInfo = (MyUsersProcessor.UserBean) mangoBiter.bite(rethrow(() -> myUsersProcessor.getCreatorUserBeanByEmail(email))); // No I18N
                        if (userInfo != null && !userInfo.getStatus().equals("Deleted")) {  // No I18N
                            long sharedUserId = userInfo.getUserId();
                            int iamUserRole = isScopeAdmin ? 2 : SpaceUtil.isServiceOrgModeratorByUserId(Long.valueOf(workSpaceId), Long.valueOf(sharedUserId)) ? 1 : 0;
                            int permission = (Integer) mangoBiter.bite(rethrow(() -> userPermissionsProcessor.getPermissionByUserId(sharedUserId)));
                            // The ADMINISTRATOR bit of the mask decides only whether departments
                            // are skipped; the flags written by addUserPermissionInfo come from
                            // the same mask separately.
                            boolean isAccountAdministrator = (permission & ZCAccountUsers.ADMINISTRATOR) == ZCAccountUsers.ADMINISTRATOR;
                            pendingUsersInfo.put("email_id", userInfo.getEmailId()); // No I18N
                            pendingUsersInfo.put("is_active", userInfo.getStatus().equals("Active"));  // No I18N
                            pendingUsersInfo.put("iam_sorg_role", iamUserRole); // No I18N
                            addUserPermissionInfo(isC6Account, permission, isScopeAdmin, pendingUsersInfo);
                            // Departments are not added for account administrators
                            if (includeDepartments && !isAccountAdministrator) {
                                // As in the zuid variant, an addDepartmentList failure passes
                                // through the biter and ends the whole loop.
                                mangoBiter.bite(rethrow(() -> {
                                    try {
                                        addDepartmentList(workSpaceId, sharedUserId, loginUserId, pendingUsersInfo);
                                    } catch (Throwable thrown) {
                                        throw sneakyThrow(thrown);
                                    }
                                }));
                            }
                        }
                        membersInfoByEmailId.add(pendingUsersInfo);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - " + workSpaceId + ". Exception - ", ex); // No I18N
                }
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: membersInfoByEmailId - {0,e}", membersInfoByEmailId.toString()); // No I18N
        return membersInfoByEmailId;
    }

    /**
     * Moves org ownership from the workspace's current super admin to the given member, on behalf
     * of the current IAM user. User validation is required only outside ZohoOne bundles. The
     * context is validated under a _SUPPORTS biter and then applied under a _REQUIRES biter. An
     * OrgOwnerTransferException cause for an owner of another workspace, or for a transfer to
     * oneself, gets a localized message, and other failures become UNKNOWN_ERROR. Returns true
     * only after both steps complete.
     */
    @Override
    public boolean changeOwner(ZohoOneURI zohoOneUri, long workspaceId, ZohoOneAccountMember zohoOneAccountMember, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{zohoOneUri, workspaceId, zohoOneAccountMember, params});
        try {

            // A null member is rejected as INVALID_REQUST_DATA, which the first catch rethrows
            // unchanged.
            if (!Objects.nonNull(zohoOneAccountMember)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
            }

            Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(workspaceId) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
            boolean isUserValidationRequired = bundleOrgType != Workspace.BundleOrgType.ZOHO_ONE_BUNDLE;
            Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(Long.valueOf(workspaceId)) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
            long initiatingOrgOwnerZohoUserId = CreatorIAMUtil.getCurrentZuid();
            // The existing owner is the super admin zuid as stored now, not a value taken from the
            // request.
            long existingOrgOwnerZohoUserId = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(rethrow(ZCAccountUsers.getInstance()::getSuperAdminZuid));
            long proposedOrgOwnerZohoUserId = zohoOneAccountMember.getZuid();

            OrgOwnerTransferContextImpl impl = OrgOwnerTransferContextImpl.newBuilder(workspaceId)
                    .setUserValidationRequired(isUserValidationRequired)
                    .withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
                    .withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
                    .withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId)
                    .withCreatorVersion(creatorVersion)
                    .withBundleOrgType(bundleOrgType)
                    .build();

            MangoBean validateBean = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
            OrgOwnerFnBean orgOwnerFnBean = AuthManager.getOrgOwnerFnBean();
            // If validation throws, the transfer below never starts.
            validateBean.bite(rethrow(orgOwnerFnBean::validateOrg), impl);

            MangoBean transferBean = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
            OrgOwnerFnBean transferOrgOwnerFnBean = AuthManager.getOrgOwnerFnBean();
            transferBean.bite(rethrow(transferOrgOwnerFnBean::transferOrgOwnership), impl);
        } catch (ZohoOneException exception) {
            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, exception :: {2}", new Object[]{workspaceId, zohoOneAccountMember != null ? Long.valueOf(zohoOneAccountMember.getZuid()) : null, exception});
            throw exception;
        } catch(Exception exception) {
            // Only non-ZohoOne failures reach this catch. The member is non-null here, because the
            // null case throws a ZohoOneException, so calling getZuid is safe.
            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, exception :: {2}", new Object[]{workspaceId, zohoOneAccountMember.getZuid(), exception});
            if (exception.getCause() instanceof OrgOwnerTransferException) {
                // The cause's code is cast to InternalErrorCode. Only the two codes below get
                // their own message; every other code falls out of the switch to UNKNOWN_ERROR.
                OrgOwnerTransferException.InternalErrorCode errorCode = (OrgOwnerTransferException.InternalErrorCode) ((OrgOwnerTransferException)exception.getCause()).getErrorCode();
                switch(errorCode) {
                    case PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE:
                        // Messages come from the MessageResources bundle in the current request's
                        // locale.
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.already")); // No I18N
                    case SELF_OWNERSHIP_TRANSFER_DENIED:
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.own")); // NO i18N
                }
            }
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, transferOrgOwnership :: {2}", new Object[]{workspaceId, zohoOneAccountMember.getZuid(), true});
        return true;
    }

    /**
     * True exactly when params carry filter_currentuser. The value is parsed from its string form,
     * so a non-numeric value throws NumberFormatException rather than returning false.
     */
    @Override
    public boolean isNonCreatorZohoOneOrgOwnerInitiator(JSONObject jsonParams) {
        Long creatorUser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;  // No I18N
        if (Objects.nonNull(creatorUser)) {
            return true;
        }
        return false;
    }

    /**
     * Answers an account info request chosen by action. info gives UI flags or validates a
     * proposed new owner; departments lists apps with stages, icons, roles and profiles;
     * pending_users lists invited users; permissions gives setup flags; filter_members runs a
     * member query built from filter keys; customapp_members gives an app's members. Other names,
     * including members, roles, profiles and territories, return only is_creator_c6.
     */
    public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}, space id - {1}", new Object[]{action, zid});
        JSONObject infoJSON = new JSONObject();
        // Set before the action is examined, so even a failed or unknown action returns this key;
        // customapp_members is the exception, since it replaces the whole object.
        infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
        switch (action) {
            case "info":
                try {
                    // Owner validation is chosen only when validate_owner is present and true;
                    // otherwise the plain info branch runs.
                    if(Objects.nonNull(params) && params.has("validate_owner") && params.getBoolean("validate_owner")){
                        LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - workspaceId :: {0}, action :: {1}, params :: {2}", new Object[]{zid, action, params});
                        if(params.has("new_owner_zuid")){
                            long proposedOrgOwnerZohoUserId = params.getLong("new_owner_zuid");

                            MangoBean bean = MangoBean.newBiter(String.valueOf(zid), TransactionType._SUPPORTS);
                            // The Creator 6 transfer manager is used whatever the workspace
                            // version.
                            OrgOwnerTransferManager instance = OrgOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_6);
                            // The biter passes the proposed owner zuid to the manager and returns
                            // the list of validation error codes.
                            JSONArray errorCodes = (JSONArray) bean.bite(LuckyLambdas.rethrow(instance::getProposedOrgOwnerValidationErrorCodes), proposedOrgOwnerZohoUserId);

                            JSONObject responseJson = new JSONObject();
                            // An empty list means the proposed owner passes, and owner_info
                            // carries their zuid. Otherwise errors carries the codes and
                            // owner_info is left out.
                            if(errorCodes.isEmpty()){
                                responseJson.put("zuid", proposedOrgOwnerZohoUserId);
                                infoJSON.put("owner_info", responseJson);
                            }
                            else{
                                infoJSON.put("errors", errorCodes);
                            }
                            LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - Creator Response :: {0,e}", infoJSON);
                        }
                        else{
                            // Thrown inside the try, so it is only logged and the caller gets
                            // is_creator_c6 alone.
                            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
                        }
                    }
                    else{
                        boolean include_ui_info = params != null && params.has("include_ui_info") ? params.getBoolean("include_ui_info") : false;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[]{zid, include_ui_info});
                        // Only this info branch calls isValidWorkspace; the owner validation
                        // branch above runs without it.
                        if (isValidWorkspace(zid)) {
                            JSONObject uiInfo = new JSONObject();
                            if (include_ui_info) {
                                boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(String.valueOf(zid));
                                // is_old_ui is the negation of the new live default and appears
                                // only when include_ui_info is true; info itself is set either
                                // way, possibly as an empty object.
                                uiInfo.put("is_old_ui", !isNewLive);
                            }
                            infoJSON.put("info", uiInfo);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.INFO :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                }
                break;
            case "departments":
                try {
                    // Absent flags stay null, except member_status_active, which defaults to
                    // false. The null ones are tested below only for presence or truth.
                    Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
                    Boolean include_department_roles = params != null && params.has("include_department_roles") ? params.getBoolean("include_department_roles") : null;
                    Boolean include_department_profiles = params != null && params.has("include_department_profiles") ? params.getBoolean("include_department_profiles") : null;
                    Boolean need_department_info = params != null && params.has("need_department_info") ? params.getBoolean("need_department_info") : null;
                    Boolean member_status_active = params != null && params.has("member_status_active") ? params.getBoolean("member_status_active") : false;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - {0} & include_department_roles - {1} & include_department_profiles - {2}", new Object[]{filter_currentuser, include_department_roles, include_department_profiles});
                    if (isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                        // Without a filter user the id is 0, and every app is then listed.
                        Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : Long.valueOf(0L);
                        Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                        JSONArray departmentList = new JSONArray();
                        Boolean isC6Account = SpaceUtil.isC6Account(zid);
                        ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
                        boolean isZohoOneAssociated = Objects.nonNull(zorg) && zorg.isZohoOne();
                        // isC5ZOAccount marks a ZohoOne workspace whose C6 signup property is off;
                        // it adds is_administrator to roles and profiles.
                        boolean isC5ZOAccount = isZohoOneAssociated && !SignupUtil.isC6SignupPropertyEnabled(zid);
                        for (WebApplication app : myApps) {
                            // Apps of type 2 are not listed for C6 accounts
                            if (isC6Account && app.getAppType() == 2) {
                                continue;
                            }
                            boolean addDepartment = false;
                            JSONObject departmentInfo = new JSONObject();
                            // An app is listed when no filter user is given, or when the filter
                            // user is an active app user with administrator or developer rights,
                            // or owns the app according to appOwnersMap. A filter user whose id
                            // maps to null lists nothing.
                            if (userId != null && ((userId == 0) || (zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)) || Objects.equals(appOwnersMap.get(app.getLinkName()), userId))) {
                                addDepartment = true;
                            }
                            // The ZCApplication is fetched for every app, listed or not.
                            ZCApplication zcApp = zohoCreatorBean.getApplication(app.getApplicationId());
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo :: action - AccountAction.DEPARTMENTS :: AppId - {0} & addDepartment - {1}", new Object[]{app.getApplicationId(), addDepartment});
                            if (addDepartment) {
                                departmentInfo.put("department_id", app.getApplicationId());
                                departmentInfo.put("department_name", app.getApplicationName());
                                // Creator 6 apps report staging, with can_access and can_publish
                                // fixed at false for every stage; Creator 5 apps report is_c5_app
                                // from isPermissionModelApp instead.
                                if (isC6Account) {
                                    departmentInfo.put("is_creator_c6", Boolean.TRUE);
                                    boolean isStagingEnabled = zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
                                    departmentInfo.put("is_staging_enabled", isStagingEnabled);
                                    if (isStagingEnabled) {
                                        JSONArray stagesArray = new JSONArray();
                                        Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                                        for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                                            JSONObject stageJSON = new JSONObject();
                                            stageJSON.put("stage_display_name", environment.getValue());
                                            stageJSON.put("stage_link_name", environment.getKey());
                                            stageJSON.put("can_access", false);
                                            stageJSON.put("can_publish", false);
                                            stagesArray.put(stageJSON);
                                        }
                                        departmentInfo.put("stages", stagesArray);
                                    }
                                }
                                else {
                                    departmentInfo.put("is_c5_app", zcApp.isPermissionModelApp());
                                }
                                // Only the presence of need_department_info matters: a value of
                                // false still adds this block.
                                if (need_department_info != null) {
                                    try {
                                        // Property codes 15, 16 and 17 fill app_icon_type,
                                        // app_icon_value and app_icon_theme. If none is present,
                                        // an alphabet icon derived from the app name is used, with
                                        // type "3" and that icon's default color.
                                        Iterator<Application_Properties> appProps = zohoCreatorBean.getAppPropEntities(app.getApplicationId());
                                        boolean flag = false;
                                        while (appProps.hasNext()) {
                                            Application_Properties appProp = appProps.next();
                                            switch (appProp.getProperty()) {
                                                case 15:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_type", appProp.getValue());
                                                    break;
                                                case 16:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_value", appProp.getValue());
                                                    break;
                                                case 17:
                                                    flag = true;
                                                    departmentInfo.put("app_icon_theme", appProp.getValue());
                                                    break;
                                            }
                                        }
                                        if (!flag) {
                                            String iconValue = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
                                            String iconTheme = ZohoCreatorUtil.getDefaultIconColor(iconValue);
                                            departmentInfo.put("app_icon_value", iconValue);
                                            departmentInfo.put("app_icon_type", "3");
                                            departmentInfo.put("app_icon_theme", iconTheme);
                                        }
                                        departmentInfo.put("customapp_link_name", app.getLinkName());
                                        // members_count counts app users, only active ones when
                                        // member_status_active is true.
                                        departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(), zcApp.isPermissionModelApp(), member_status_active));
                                        // An app with no recorded owner is given the super admin's
                                        // user id as owner and the map is reloaded, so this read
                                        // request also writes.
                                        if (appOwnersMap.get(app.getLinkName()) == null) {
                                            zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
                                            appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                                            LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - {0} :: AppID - {1}", new Object[]{zid, app.getApplicationId()});
                                        }
                                        // owner_zuid is sent as a string.
                                        departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
                                        departmentInfo.put("created_time", app.getCreationDate().getTime());
                                        departmentInfo.put("customapp_uri", DataModelConstants.CREATORURL + "/" + SpaceUtil.getScreenNameFromZid(zid) + "/" + app.getLinkName());
                                        departmentInfo.put("customapp_settings_uri", DataModelConstants.CREATORURL + "/appbuilder/" + SpaceUtil.getScreenNameFromZid(zid) + "/" + app.getLinkName() + "/settings/edit");
                                    } catch (Exception ex) {
                                        LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_EXCEPTION :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid + " :: AppID - " + app.getApplicationId() + ". Exception - ", ex);
                                    }
                                }
                                if (include_department_roles != null && include_department_roles) {
                                    JSONArray rolesList = new JSONArray();
                                    Iterator<Roles> appRoles = zohoCreatorBean.getRoleEntities(app.getApplicationId());
                                    // The root role id is fetched once per app and compared with
                                    // each role for is_administrator.
                                    Long ceoRoleId = zohoCreatorBean.getRootRoleEntity(app.getApplicationId()).getRoleId();
                                    while (appRoles.hasNext()) {
                                        Roles role = appRoles.next();
                                        JSONObject rolesInfo = new JSONObject();
                                        String roleDescription = "";
                                        rolesInfo.put("role_id", role.getRoleId());
                                        rolesInfo.put("role_name", role.getName());
                                        // The stored description bytes are turned into text; a
                                        // missing or empty description is replaced by a fixed
                                        // default sentence.
                                        ByteArrayInputStream roleDescriptionObject = role.getDescription();
                                        if (roleDescriptionObject != null) {
                                            roleDescription = AppScriptUtil.byteToStringUTFSupport(roleDescriptionObject);
                                        }
                                        if (!roleDescription.isEmpty()) {
                                            rolesInfo.put("role_desc", roleDescription);
                                        } else {
                                            rolesInfo.put("role_desc", "Set of responsibilities specific to a job position in an organization");
                                        }
                                        // parent_role_id is sent only for roles that have a
                                        // parent.
                                        if (role.getParentRoleId() != null) {
                                            rolesInfo.put("parent_role_id", role.getParentRoleId());
                                        }
                                        if (isC5ZOAccount) {
                                            rolesInfo.put("is_administrator", Objects.equals(role.getRoleId(), ceoRoleId));
                                        }
                                        rolesList.put(rolesInfo);
                                    }
                                    departmentInfo.put("roles", rolesList);
                                }
                                if (include_department_profiles != null && include_department_profiles) {
                                    JSONArray profilesList = new JSONArray();
                                    Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(app.getApplicationId());
                                    boolean hasDeveloperProfile = false;
                                    while (appProfiles.hasNext()) {
                                        Profiles profile = appProfiles.next();
                                        // Profiles of type 2 are not listed.
                                        if (profile.getType() != 2) {
                                            JSONObject profilesInfo = new JSONObject();
                                            profilesInfo.put("profile_id", profile.getProfileId());
                                            profilesInfo.put("profile_name", profile.getName());
                                            // Administrator maps to the service MODERATOR role,
                                            // with has_permission false for permission model apps
                                            // and true otherwise.
                                            if ("Administrator".equals(profile.getName())) {
                                                profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
                                                if(zcApp.isPermissionModelApp()) {
                                                    profilesInfo.put("has_permission", false);
                                                } else {
                                                    profilesInfo.put("has_permission", true);
                                                }
                                            } else if ("Developer".equals(profile.getName())) {
                                                // Developer profile is shown as normal user for C6 accounts
                                                if (isC6Account) {
                                                    profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
                                                } else {
                                                    profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.MODERATOR.getRoleInt());
                                                }
                                                profilesInfo.put("is_developer", true);
                                                profilesInfo.put("has_permission", false);
                                                // Remembers that the app has a Developer profile, so
                                                // no built one is added below.
                                                hasDeveloperProfile = true;
                                            } else {
                                                profilesInfo.put("iam_sorg_role", AppServiceMember.UserRole.NORMAL.getRoleInt());
                                            }
                                            if (isC5ZOAccount) {
                                                profilesInfo.put("is_administrator", "Administrator".equals(profile.getName()));
                                            }
                                            profilesList.put(profilesInfo);
                                        }
                                    }
                                    // In a ZohoOne org the profile list always ends up with a
                                    // Developer entry: if the app has none, ZohoOneCreatorUtil
                                    // builds one.
                                    if(!hasDeveloperProfile && isZohoOneAssociated){
                                        profilesList.put(ZohoOneCreatorUtil.createDeveloperProfile(zid,app.getApplicationId(),isC6Account));
                                    }
                                    departmentInfo.put("profiles", profilesList);
                                }
                                departmentList.put(departmentInfo);
                            }
                        }
                        infoJSON.put("departments", departmentList);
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
                        // Pending users are listed only when a current ZohoOne org is known;
                        // otherwise pending_users is an empty array.
                        if (zorg != null) {
                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MyUsers"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "EMAIL_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "STATUS"));
                            selectQuery.addSelectColumn(Column.getColumn("MyUsers", "USER_ID"));
                            // Selects MyUsers rows with ROLE "4", STATUS other than DELETED and
                            // CONFIRMATION_STATUS INVITED, plus a ZUID condition with comparator 4
                            // against 0.
                            selectQuery.setCriteria(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0L, 4).and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0)).and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED, 1)).and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.INVITED, 0)));
                            // The data set is read inside a biter for the workspace and closed by
                            // try-with-resources once the loop ends.
                            try (ZCDataSet zcDataSet = (ZCDataSet) MangoBean.newBiter(String.valueOf(zid)).bite(LuckyLambdas.rethrow(() -> CreatorDataAccess.getDBAccess().getDataSet(selectQuery)))) {
                                while (zcDataSet.next()) {
                                    JSONObject userInfo = new JSONObject();
                                    userInfo.put("email_id", zcDataSet.getValue("EMAIL_ID"));
                                    String status = (String) zcDataSet.getValue("STATUS");
                                    boolean isActive = status.equals("Active");
                                    userInfo.put("is_active", isActive);
                                    // Unlike the member queries, iam_sorg_role here is the boolean
                                    // moderator result, not 0, 1 or 2.
                                    userInfo.put("iam_sorg_role", SpaceUtil.isServiceOrgModeratorByUserId(zid, (Long) zcDataSet.getValue("USER_ID")));
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - {0}.", new Object[]{userInfo});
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
                    Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[]{filter_currentuser});
                    ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
                    boolean isZohoOne = zorg != null && zorg.isZohoOne();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[]{isZohoOne});
                    JSONObject permissionJSON = new JSONObject();
                    // ZohoOne orgs exclude the subscription permission; other orgs do not.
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
                        // Without a filter user, or with one that maps to no user id, both flags
                        // are true; otherwise both follow isSetupPermitted for that user id.
                        permissionJSON.put("can_update_permission", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
                        permissionJSON.put("can_update_status", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
                        
                        JSONObject userPermissionInfo = new JSONObject();
                        // The three permission flags are sent as fixed false values.
                        userPermissionInfo.put("create_application", false);
                        userPermissionInfo.put("account_setup", false);
                        userPermissionInfo.put("subscription", false);
                        
                        permissionJSON.put("permissions", userPermissionInfo);
                        // permissions is added only for a valid workspace, although
                        // exclude_subscription_permission was computed before the check.
                        infoJSON.put("permissions", permissionJSON);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ", ex);
                }
                break;
            case "filter_members":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - {0} & params - {1}", new Object[]{zid, params});
                try {
                    if (isValidWorkspace(zid)) {
                        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                        MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
                        SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
                        userFilterQuery.addSelectColumn(new Column("MyUsers", "*"));
                        // params is used without a null check in this action, so a null params
                        // throws and is only logged. Any department-level filter needs MyAppUsers
                        // joined on USER_ID.
                        boolean isFilterCall = params.has("filter_departments") || params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
                        if (isFilterCall) {
                            Join join = new Join("MyUsers", "MyAppUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                            userFilterQuery.addJoin(join);
                        }
                        // Base conditions: ROLE tested against ELIGIBLE_USER_ROLES, STATUS not
                        // Deleted, and a ZUID condition with comparator 4 against 0.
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
                        if (params.has("filter_departments")) {
                            departments = params.getJSONArray("filter_departments");
                            for (int i = 0; i < departments.length(); i++) {
                                Long departmentId = (Long) departments.get(i);
                                departmentArray.add(departmentId);
                                // For C6 accounts the other environment apps of the department are searched as well.
                                if (isC6Account) {
                                    // envIdMap keeps only the map of the last department
                                    // processed, and the role filter below reads it.
                                    envIdMap = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                    for(Map.Entry<String, Long> env : envIdMap.entrySet()){
                                        if(env.getValue() != null) {
                                            departmentArray.add(env.getValue());
                                        }
                                    }
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - {0}", new Object[]{departmentArray});
                            Criteria departmentCriteria = ZCCriteria.get(new Column("MyAppUsers", "APPLICATION_ID"), departmentArray.toArray(), 8);
                            // On Creator 6 a user also matches through edit mode access: the
                            // department condition is ORed with Edit_Mode_User.APPLICATION_ID over
                            // the same ids, with that table joined on USER_ID.
                            if (isC6Account) {
                                departmentCriteria = departmentCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"), departmentArray.toArray(), 8));
                                userFilterQuery.addJoin(new Join("MyUsers", "Edit_Mode_User", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                            }
                            userFilterCriteria = userFilterCriteria.and(departmentCriteria);
                        }
                        // 1    create_application
                        // 2    account_setup
                        // 3    create_application     account_setup
                        // 4    subscription
                        // 5    create_application                               subscription
                        // 6    account_setup     	                                subscription
                        // 7    create_application     account_setup 	        subscription
                        Integer permissionVal = 0;
                        if (params.has("filter_create_application")) {
                            permissionVal = permissionVal | 0x1;
                        }
                        if (params.has("filter_account_setup")) {
                            permissionVal = permissionVal | 0x2;
                        }
                        if (params.has("filter_subscription")) {
                            permissionVal = permissionVal | 0x4;
                        }
                        // The mask becomes a hex string, and only "1", "2" and "3" add PERMISSIONS
                        // values; masks 4 to 7, which include subscription, add none. Example:
                        // filter_create_application alone gives mask 1 and matches PERMISSIONS "1"
                        // or "3".
                        String permissions = Integer.toHexString(permissionVal);
                        if (!permissionVal.equals(0)) {
                            ArrayList<String> permission = new ArrayList<>();
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - {0}", new Object[]{permissionVal});
                            if ("1".equals(permissions)) {
                                permission.add("1");
                                permission.add("3");
                            } else if ("2".equals(permissions)) {
                                permission.add("2");
                                permission.add("3");
                            } else if ("3".equals(permissions)) {
                                permission.add("3");
                            }
                            Join join = new Join("MyUsers", "User_Permissions", ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"), 0), 1);
                            userFilterQuery.addJoin(join);
                            // Users with ROLE "1" pass the permission filter whatever their
                            // PERMISSIONS row holds.
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("User_Permissions", "PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers", "ROLE"), "1", 0)));
                        }
                        if (params.has("filter_status")) {
                            status = String.valueOf(params.get("filter_status"));
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}", new Object[]{status});
                            // Only "active" and "inactive" filter; any other filter_status value
                            // is ignored.
                            if ("active".equals(status) || "inactive".equals(status)) {
                                status = "active".equals(status) ? "Active" : "InActive";
                                userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), status, 0));
                            }
                        }
                        if (params.has("filter_department_roles")) {
                            departments_roles = params.getJSONArray("filter_department_roles");
                            List<Long> departmentRolesList = new ArrayList<>();
                            // The CEO role is the level "1" role of the first filter department,
                            // so filter_department_roles needs filter_departments; without it
                            // departments is null and the action ends in the catch.
                            Roles ceoRole = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getRoleEntityByLevel("1");
                            Long ceoRoleId = ceoRole!=null ? ceoRole.getRoleId() : null;
                            for (int i = 0; i < departments_roles.length(); i++) {
                                Long roleId = (Long) departments_roles.get(i);
                                // filterCEORole records that the CEO role is among the requested
                                // roles; it drives the environment expansion and the developer
                                // exclusion below.
                                if(!filterCEORole && Objects.equals(roleId, ceoRoleId)){
                                    filterCEORole = true;
                                }
                                departmentRolesList.add(roleId);
                            }
                            // On Creator 6, asking for the CEO role also matches the CEO role of
                            // each environment app in envIdMap.
                            if(isC6Account && envIdMap!=null && filterCEORole) {
                                for (Map.Entry<String, Long> env : envIdMap.entrySet()) {
                                    if (env.getValue() != null) {
                                        Roles roles = zohoCreatorBean.getApplication(env.getValue()).getResource().getRoleEntity("CEO");
                                        if(roles != null){
                                            departmentRolesList.add(roles.getRoleId());
                                        }
                                    }
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - {0}", new Object[]{departmentRolesList});
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "ROLE_ID"), departmentRolesList.toArray(), 8));
                        }
                        if (params.has("filter_department_profiles")) {
                            // The Developer profile is likewise taken from the first filter
                            // department, so this filter also needs filter_departments.
                            Profiles devProfile = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getProfileEntity("Developer");
                            Long devProfileId = devProfile!= null ? devProfile.getProfileId() : null;
                            List<Long> departmentProfilesList = new ArrayList<>();
                            departments_profiles = params.getJSONArray("filter_department_profiles");
                            for (int i = 0; i < departments_profiles.length(); i++) {
                                Long profileId = (Long) departments_profiles.get(i);
                                // On Creator 6 the Developer profile id expands, once, into the
                                // developer profile ids of every app in departmentArray; a
                                // repeated Developer id after that is added as is.
                                if (isC6Account && !filterDeveloperProfile && Objects.equals(profileId, devProfileId)){
                                    filterDeveloperProfile = true;
                                    departmentProfilesList.addAll(ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray));
                                } else {
                                    departmentProfilesList.add(profileId);
                                }
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - {0}", new Object[]{departmentProfilesList});
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "PROFILE_ID"), departmentProfilesList.toArray(), 8));
                        }
                        // When the CEO role is filtered without a profile filter, developer
                        // profile ids are excluded with comparator 9, which the log line names as
                        // skipping the developer profile.
                        if (filterCEORole && !params.has("filter_department_profiles")) {
                            LOGGER.log(Level.SEVERE, "Skipping Developer Profile");
                            departmentDeveloperProfilesList = ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray);
                            userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers", "PROFILE_ID"), departmentDeveloperProfilesList.toArray(), 9));
                        }
                        if (params.has("filter_department_status")) {
                            departmentStatus = String.valueOf(params.get("filter_department_status"));
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - {0}", new Object[]{departmentStatus});
                            if ("active".equals(departmentStatus) || "inactive".equals(departmentStatus)) {
                                departmentStatus = "active".equals(departmentStatus) ? "Active" : "InActive";
                                // Active needs both the workspace status and the app status to be
                                // Active; InActive matches when either one is InActive. Example: a
                                // user active in the workspace but inactive in the app matches
                                // only InActive.
                                if(departmentStatus.equals("Active")) {
                                    userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0));
                                    userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0));
                                }
                                else {
                                    Criteria inactiveCriteria = new Criteria(new Column("MyUsers", "STATUS"), departmentStatus, 0);
                                    inactiveCriteria = inactiveCriteria.or(new Criteria(new Column("MyAppUsers", "STATUS"), departmentStatus, 0));
                                    userFilterCriteria = userFilterCriteria.and(inactiveCriteria);
                                }
                            }
                        }
                        // checkCriteria becomes the comparator for ZUID against 0: 1 (not equal)
                        // keeps confirmed users, 0 (equal) keeps pending ones, and -1 means no
                        // filter.
                        int checkCriteria = -1;
                        if (params.has("filter_confirmed")) {
                            isConfirmed = params.getBoolean("filter_confirmed");
                            checkCriteria = isConfirmed ? 1 : checkCriteria;
                        }

                        if (params.has("filter_pending")) {
                            isPending = params.getBoolean("filter_pending");
                            checkCriteria = isPending ? 0 : checkCriteria;
                         }
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - {0}", new Object[]{checkCriteria});
                        // Applied only when exactly one flag is true. With filter_confirmed and
                        // filter_pending both true, checkCriteria is 0 but the XOR is false, so
                        // users stay unfiltered by confirmation.
                        if ((checkCriteria != -1) && (isConfirmed ^ isPending)) {
                            userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "ZUID"), 0L, checkCriteria));
                        }
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - {0}", new Object[]{userFilterCriteria});
                        userFilterQuery.setCriteria(userFilterCriteria);
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - {0}", new Object[]{userFilterQuery});
                        DataObject dobj = pers.get(userFilterQuery);
                        Iterator<?> iterator = dobj.getRows("MyUsers");
                        JSONArray confirmedUserArray = new JSONArray();
                        JSONArray pendingUserArray = new JSONArray();
                        JSONObject allUserObject = new JSONObject();
                        boolean confirmedFlag = false;
                        boolean pendingFlag = false;
                        while (iterator.hasNext()) {
                            Row myUserRow = (Row) iterator.next();
                            Long zuid = (Long) myUserRow.get("ZUID");
                            Long currentUserId = (Long) myUserRow.get("USER_ID");
                            String email = (String) myUserRow.get("EMAIL_ID");
                            boolean userStatus = "Active".equals((String) myUserRow.get("STATUS"));
                            JSONObject UserObject = new JSONObject();
                            // A non-zero ZUID marks a confirmed user, reported by zuid; 0 marks a
                            // pending user, reported by email in the else branch.
                            if (zuid != 0) {
                                confirmedFlag = true;
                                UserObject.put("zuid", zuid);
                                UserObject.put("is_active", userStatus);
                                // iam_sorg_role is 2 for the super admin, 1 for a service org
                                // moderator and 0 otherwise.
                                int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
                                Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
                                UserObject.put("iam_sorg_role", userRole);
                                JSONObject userPermissionInfo = new JSONObject();
                                // Permissions here come from bean checks on this user rather than
                                // from a permission mask.
                                if (isC6Account) {
                                    userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
                                }
                                else
                                {
                                    userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
                                    userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
                                    userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
                                }
                                UserObject.put("permission", userPermissionInfo);

                                // The department list is rebuilt from filter_departments for each
                                // user and holds only departments the user has access to.
                                if (params.has("filter_departments")) {
                                    JSONArray departmentList = new JSONArray();
                                    departments = params.getJSONArray("filter_departments");
                                    for (int i = 0; i < departments.length(); i++) {
                                        Long departmentId = (Long) departments.get(i);
                                        Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
                                        JSONObject departmentInfo = new JSONObject();
                                        departmentInfo.put("department_id", departmentId);
                                        // On Creator 6, role_id is left out for developers, and
                                        // stages follow the same rules as addDepartmentList.
                                        if (isC6Account) {
                                            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);
                                            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId);
                                            if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
                                                departmentInfo.put("department_id", departmentId);
                                                MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId))));
                                                if (myAppUserBean != null) {
                                                    departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                    if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
                                                        departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                        departmentInfo.put("is_developer", false);
                                                    } else {
                                                        departmentInfo.put("is_developer", true);
                                                    }
                                                    departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                }

                                                departmentInfo.put("is_staging_enabled", isStagingEnabled);

                                                if (isStagingEnabled) {
                                                    Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
                                                    Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                                    JSONArray stagesArray = new JSONArray();
                                                    for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                                                        JSONObject stageJSON = new JSONObject();
                                                        Long appId = envAppId.get(environment.getKey());
                                                        stageJSON.put("stage_display_name", environment.getValue());
                                                        stageJSON.put("stage_link_name", environment.getKey());
                                                        stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, currentUserId));
                                                        Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
                                                        stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, currentUserId));
                                                        stagesArray.put(stageJSON);
                                                    }
                                                    departmentInfo.put("stages", stagesArray);
                                                }
                                                departmentList.put(departmentInfo);
                                            }
                                        }
                                        else {
                                            // Creator 5 looks up the app user by the id found for
                                            // the email, not by the row's USER_ID.
                                            MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId))));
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
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                                }
                                confirmedUserArray.put(UserObject);
                            } else {
                                // Pending users get the same permission and department data, keyed
                                // by email, and the scope admin test also works by email.
                                pendingFlag = true;
                                UserObject.put("email_id", email);
                                UserObject.put("is_active", userStatus);
                                int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
                                UserObject.put("iam_sorg_role", userRole);
                                boolean isScopeAdmin = email != null ? zohoCreatorBean.isSuperAdmin(email) : false;
                                JSONObject userPermissionInfo = new JSONObject();
                                if (isC6Account) {
                                    userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
                                }
                                else
                                {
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
                                            boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(departmentId);
                                            boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId);
                                            if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
                                                MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, currentUserId))));
                                                departmentInfo.put("department_id", departmentId);
                                                if (myAppUserBean != null) {
                                                    departmentInfo.put("profile_id", myAppUserBean.getProfileId());
                                                    if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
                                                        departmentInfo.put("role_id", myAppUserBean.getRoleId());
                                                        departmentInfo.put("is_developer", false);
                                                    } else {
                                                        departmentInfo.put("is_developer", true);
                                                    }
                                                    departmentInfo.put("is_active", "Active".equals(myAppUserBean.getStatus()));
                                                }
                                                departmentInfo.put("is_staging_enabled", isStagingEnabled);
                                                if (isStagingEnabled) {
                                                    Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
                                                    Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
                                                    JSONArray stagesArray = new JSONArray();
                                                    for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
                                                        JSONObject stageJSON = new JSONObject();
                                                        Long appId = envAppId.get(environment.getKey());
                                                        stageJSON.put("stage_display_name", environment.getValue());
                                                        stageJSON.put("stage_link_name", environment.getKey());
                                                        stageJSON.put("can_access", zohoCreatorBean.isDeveloper(appId, currentUserId));
                                                        Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
                                                        stageJSON.put("can_publish", EditModePermissionUtil.isPublishEnabled(zid, nextAppId, currentUserId));
                                                        stagesArray.put(stageJSON);
                                                    }
                                                    departmentInfo.put("stages", stagesArray);
                                                }

                                                departmentList.put(departmentInfo);
                                            }
                                        }
                                        else{
                                            MyAppUsersProcessor.MyAppUserBean myAppUserBean = (MyAppUsersProcessor.MyAppUserBean) MangoBean.newBiter(String.valueOf(zid)).bite((LuckyLambdas.rethrow(() -> myAppUsersProcessor.getMyAppUserBean(departmentId, userIdForEmailId))));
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
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                                }
                                pendingUserArray.put(UserObject);
                            }
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - {0}", new Object[]{UserObject});
                        }
                        // users and pending_users appear only when at least one row of that kind
                        // was found; filter_members itself is set whenever the query completes.
                        if (confirmedFlag) {
                            allUserObject.put("users", confirmedUserArray);
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - {0}", new Object[]{allUserObject});
                        }
                        if (pendingFlag) {
                            allUserObject.put("pending_users", pendingUserArray);
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - {0}", new Object[]{allUserObject});
                        }
                        infoJSON.put("filter_members", allUserObject);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: filter_members - ", ex);
                }
                break;
            case "customapp_members":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}", new Object[]{String.valueOf(zid), params});
                try {
                    // department_id may arrive as a number or as a numeric string; without it the
                    // action does nothing.
                    Long department_id = params != null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()) : null;
                    if (department_id != null && isValidWorkspace(zid)) {
                        // The whole response is replaced, so is_creator_c6 is dropped for this
                        // action.
                        infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid, department_id);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: customapp_members - ", ex);
                }
                break;
            // These actions, and any unknown action, return only is_creator_c6.
            case "members":
            case "roles":
            case "profiles":
            case "territories":
            default:
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - {0}", new Object[]{infoJSON});
        return infoJSON;
    }

    /**
     * Sets the workspace logo from a URL. Every outcome other than a true result from
     * SpaceUtil.updateLogo, including an unknown workspace, a false result or an error, ends as
     * UNSUPPORTED_OPERATION, so the method never returns false.
     */
    @Override
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException {
        boolean status = false;
        try {
            if(isValidWorkspace(zid)) {
                status = SpaceUtil.updateLogo(zid, logoURL);
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateLogo - {0}", status);
            if (!status) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            return status;
        }
        catch (Exception e) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * Handles a ZohoOne notification chosen by action and returns a JSON result.
     * custom_application_icon gives the static CSS and font URLs for app icons; the migration
     * actions list pending users or apps, or confirm, change or delete invitations by email;
     * plan_info tells whether the plan can be migrated; create_account creates a workspace for the
     * zuid in the message; bundle.getSubscriptionInfo gives the pricing version. Only
     * create_account and bundle.getSubscriptionInfo throw; the others log errors and return what
     * they built. An unknown action returns an empty object.
     */
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
        JSONObject infoJSON = new JSONObject();
        // failedUsers and confirmSuccess are shared by the three migration invitation actions;
        // only one action runs per call.
        JSONArray failedUsers = new JSONArray();
        boolean confirmSuccess = true;
        switch(action) {
            case "custom_application_icon":
                try {
                    // Dev setups serve static resources from the server itself, others from the CSS server
                    String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup().booleanValue()
                            ? AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getServerName() + "/"
                            : AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getCssServer() + "/";
                    // The static label is appended after "creator/", and the CSS file and the four
                    // font files are addressed under it.
                    String url = serverPrefix + "creator/" + PropertiesUtil.StaticResource.getZCStaticLabel();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - {0}", new Object[]{url});
                    JSONObject customApplicationIconInfo = new JSONObject();
                    JSONArray cssList = new JSONArray();
                    cssList.put(url + "/css/zc-app-brand.css");
                    customApplicationIconInfo.put("css_url", cssList);
                    JSONArray fontList = new JSONArray();
                    fontList.put(url + "/fonts/zc-app-brand-icons.eot");
                    fontList.put(url + "/fonts/zc-app-brand-icons.svg");
                    fontList.put(url + "/fonts/zc-app-brand-icons.ttf");
                    fontList.put(url + "/fonts/zc-app-brand-icons.woff");
                    customApplicationIconInfo.put("font_url", fontList);
                    infoJSON.put("custom_application_icon", customApplicationIconInfo);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - custom_application_icon :: zid - " + zid + ". - " + ex.getMessage(), ex);
                }
                break;
            case "migration.fetchPendingUsers":
                try {
                    if (isValidWorkspace(zid)) {
                        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
                        // Pending users here are rows with ZUID 0, an eligible role and a status
                        // other than Deleted; unlike pending_users in getAccountInfo, no
                        // invitation status is checked.
                        Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"),0L,0);
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"),DataModelConstants.ELIGIBLE_USER_ROLES,8));
                        pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"),"Deleted",1));
                        DataObject pendingUsersDobj = pers.get("MyUsers", pendingUsersCriteria);
                        JSONArray pendingUsersList = new JSONArray();
                        // An empty result still sets pending_users, as an empty array.
                        if (!pendingUsersDobj.isEmpty() && pendingUsersDobj.containsTable("MyUsers")) {
                            Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                            while (pendingUserIterator.hasNext()) {
                                Row row = pendingUserIterator.next();
                                JSONObject pendingUserInfo = new JSONObject();
                                pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));
                                String userStatus = String.valueOf(row.get("STATUS"));
                                pendingUserInfo.put("is_active", "Active".equals(userStatus) ? Boolean.TRUE :  Boolean.FALSE);
                                pendingUsersList.put(pendingUserInfo);
                            }
                        }
                        infoJSON.put("pending_users", pendingUsersList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchPendingUsers - ", ex);
                }
                break;
            case "migration.fetchCustomApps":
                try {
                    if (isValidWorkspace(zid)) {

                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                        Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
                        JSONArray customAppsList = new JSONArray();

                        for (WebApplication app : myApps) {
                            JSONObject customAppInfo = new JSONObject();
                            customAppInfo.put("display_name", app.getApplicationName());
                            customAppInfo.put("customapp_id", app.getApplicationId());

                            // The owner falls back to the workspace owner zuid when the app has no
                            // owner record or the owner's user row is missing.
                            Long appOwnerUserId = appOwnerMap.get(app.getLinkName());
                            Long appOwnerZuid = (appOwnerUserId != null) 
                                    ? (((zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null) ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid())) 
                                    : zohoCreatorBean.getOwnerZuid();
                            customAppInfo.put("owner_zuid", appOwnerZuid);

                            customAppsList.put(customAppInfo);
                        }
                        infoJSON.put("apps", customAppsList);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchCustomApps - ", ex);
                }
                break;  
            case "migration.confirmInvitation":
                try {
                    if (isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        // Without an invitations key the array is null and length throws; the
                        // catch below then sets output false with no users listed.
                        JSONArray invitationArray = (message !=  null &&  message.has("invitations")) ? message.getJSONArray("invitations") : null;
                        try {
                            for (int i = 0; i < invitationArray.length(); i++) {
                                JSONObject invitationObject = invitationArray.getJSONObject(i);
                                long zuid = invitationObject.getLong("zuid");
                                String emailId = invitationObject.getString("emailId");
                                // Only emails known to the workspace are confirmed; others go
                                // straight to failed_users.
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
                                    // confirmInvitation gets both the zuid and the email, so the
                                    // email decides which IAM user is loaded. A ZohoOneException
                                    // from it ends the loop in the catch below, leaving later
                                    // invitations unprocessed.
                                    boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        // output and failed_users are set only for a valid workspace.
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.confirmInvitation - ", ex);
                }
                break;
            case "migration.changeInvitationStatus":
                try {
                    if(isValidWorkspace(zid))
                    {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        JSONArray emailIdsArray =  (message !=  null &&  message.has("emailIds")) ? message.getJSONArray("emailIds") : null;
                        // is_active defaults to false, so a message without it disables the listed
                        // invitations.
                        boolean status = (message !=  null &&  message.has("is_active")) ? message.getBoolean("is_active") : false;
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
                                    String userEmail[] = {emailId};
                                    // Each email is passed alone, so the member cap is checked one
                                    // email at a time; a cap error on one email ends the loop
                                    // through the catch below.
                                    boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.changeInvitationStatus - ", ex);
                }
                break;
            case "migration.deleteInvitation":
                try {
                    if(isValidWorkspace(zid))
                    {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                        JSONArray emailIdsArray =  (message !=  null &&  message.has("emailIds")) ? message.getJSONArray("emailIds") : null;
                        try {
                            for (int i = 0; i < emailIdsArray.length(); i++) {
                                String emailId = emailIdsArray.getString(i);
                                if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null){
                                    // deleteInvitation repeats the workspace and migration checks
                                    // for each email.
                                    boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
                                    if(!success) {
                                        failedUsers.put(emailId);
                                        confirmSuccess = false;
                                    }
                                }
                                else {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            }
                        }
                        catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ", ex);
                            confirmSuccess = false;
                        }
                        infoJSON.put("output", confirmSuccess);
                        infoJSON.put("failed_users", failedUsers);
                    }
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.deleteInvitation - ", ex);
                }
                break;
            case "plan_info":
                try {
                boolean isPaidPlan = false;
                if (isValidWorkspace(zid)) {
                    // AccountProfile.isPaidPlan takes no workspace id; its result becomes
                    // can_be_migrated. For an unknown workspace neither key is set.
                    isPaidPlan = AccountProfile.isPaidPlan();
                    infoJSON.put("notification_result", true);
                    infoJSON.put("can_be_migrated", isPaidPlan);
                }
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ", new Object[]{zid, isPaidPlan});
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: action - plan - ", ex);
                }
                break;
            case "create_account":
            {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
                // Read outside the try, so a message without zuid, or a null message, throws
                // straight to the caller instead of becoming a ZohoOneException.
                Long zuid = message.getLong("zuid");
                try {
                    CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);

                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    ZIDDetails zidDetails = null;
                    if(creatorUserID != null)
                    {
                     zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                    }
                    // Same ownership checks as createAccount: a created workspace for the admin,
                    // or a reserved space with a status, refuses the request.
                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE)
                    {
                     LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", zuid);
                     throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                    }
                    if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) 
                    {
                     ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
                     if (spaceDetails.getStatus() != null) 
                     {
                         LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: " + "zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
                         throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
                     }
                    }
                    String domainName = message.getString("portal_name");
                    String displayName = message.getString("company_name");

                    // The format is checked on the name as sent; checkAndRenamePortalName may then
                    // change it, and availability is checked on the result.
                    if (!domainName.matches("^[a-z][a-z0-9-_.]{4,28}[a-z0-9]$")) 
                    {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName); 
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) { 
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName); 
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }

                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName, adminUser});
                    long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);
                    
                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    // Unlike createAccount, the IAM user here is adminUser and the plan is the
                    // default bundle plan; no service name or account details are set.
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    mainContext.setSpaceId(Long.toString(zsoid));
                    mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid, adminUser});
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result", true);
                    // Returns straight away, so this case never falls into the next one.
                    return infoJSON;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
                    if (ex instanceof ZohoOneException) {
                        throw (ZohoOneException) ex;
                    }
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                }
            }
            case "bundle.getSubscriptionInfo":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
              try {
                  // Any error is logged and reported as UNKNOWN_ERROR.
                  String pricingVersion = ZohoOneCreatorUtil.getPricingVersion(zid);
                  infoJSON.put("pricing_view", pricingVersion);
                  infoJSON.put("notification_result", true);
              } catch (Exception e) {
                  LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: pricingVersion zid - {0}", new Object[]{zid});
                  LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: pricingVersion", e);
                  throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
              }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: infoJSON - {0}", new Object[]{infoJSON});
        return infoJSON;
    }

    /**
     * Applies an app change sent from the ZohoOne side: edit_custom_app renames an app,
     * delete_custom_app deletes it, and create_custom_app schedules a package installation from
     * another workspace. Each case checks the workspace and the login user's rights first, and
     * returns whether the change was made or scheduled. Unknown sources return false. Exceptions
     * that reach the outer catch become UNKNOWN_ERROR.
     */
    @Override
    public boolean updateAccountInfo(ZohoOneURI oneURI, long zid, String sourceService, JSONObject notificationInfoJSON) throws ZohoOneException {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}",new Object[]{String.valueOf(zid), sourceService, notificationInfoJSON.toString()});
        try
        {
            switch (sourceService) {
                case "edit_custom_app":
                    try {
                        boolean status = Boolean.FALSE;
                        // isValidWorkspace throws rather than returning false, and the catch below
                        // turns that exception into false.
                        if (!isValidWorkspace(zid)) {
                            return status;
                        }
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        Long applicationId = notificationInfoJSON.getLong("customapp_id");
                        String newAppName = notificationInfoJSON.getString("customapp_name");
                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", loginZuid);
                        UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                        boolean isEnvironmentEnabledForApp = SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                        // Edit access is checked on the development app when the app has
                        // environments, and on the app itself otherwise; the rename follows the
                        // same split.
                        if (userPermissionBean.isApplicationEditModeAcccessible(isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId, loginZuid)) {
                            if (isEnvironmentEnabledForApp) {
                                zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                            } else {
                                zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginZuid));
                            }
                            status = Boolean.TRUE;
                        } else {
                            // This UNAUTHORIZED exception is caught by the catch just below, so
                            // the caller receives false.
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                        }
                        return status;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + e.getMessage(), e);
                        return false;
                    }
                case "delete_custom_app":
                	try {
	                    Long applicationId = notificationInfoJSON.getLong("customapp_id");
	                    Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
	                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}",loginZuid);
	                    boolean status = Boolean.FALSE;
	                    if (isValidWorkspace(zid)) {
	                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
	                        Long userIdForZuid = loginZuid != null ? zohoCreatorBean.getUserIdFromZuid(loginZuid) : null;
	                        String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
	                        // Only an app administrator may delete. Environment apps go through
	                        // SandboxBean, and other apps through CleanupManager with record
	                        // counts updated.
	                        if (zohoCreatorBean.isAdministrator(applicationId, userIdForZuid)) {
	                            if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
	                                SandboxBean sandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean", Long.toString(zid));
	                                status = sandboxBean.deleteEnvApps(appLinkName);
	                            } else {
	                                DeleteAppParams params = new DeleteAppParams();
	                                params.setAppId(applicationId);
	                                params.setLinkName(appLinkName);
	                                params.setAppOwnerZuid(String.valueOf(zid));
	                                params.setLoginZuid(String.valueOf(loginZuid));
	                                params.setUpdateRecordCount(Boolean.TRUE);
	                                CleanupManager.doAppDeletion(params);
	                            }
	                            status = Boolean.TRUE;
	                        }else{
	                        	throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
	                        	}
	                    }
	                    return status;
               	} catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + e.getMessage(), e);
                    // The rethrown ZohoOneException then reaches the outer catch of this method,
                    // which replaces it with UNKNOWN_ERROR.
                    if(e instanceof ZohoOneException){
                    	throw e;
                    }
                    return false;
                }
                case "create_custom_app":
                    if (isValidWorkspace(zid)) {
                            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                            // sharedBy is used as a workspace id, the way zid is used elsewhere:
                            // its bean supplies the package, version and patch, and its plan
                            // limits the app count.
                            String sharedBy = notificationInfoJSON.getString("sharedBy");
                            ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
                            long appLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                            long currentApp = AppCreatorUtil.getTotalAppCount(sharedBy);
                            // -1 means no app cap; otherwise, with a cap of 5 and 5 apps, 5 >= 5
                            // stops the request, and the outer catch reports it as UNKNOWN_ERROR.
                            if (appLimit != -1 && currentApp >= appLimit) {
                                LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                            }
                            Long packageId = notificationInfoJSON.getLong("packageId");
                            Long loginUserZuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                            ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(),zid);
                            // Needs a ZohoOne org record for this workspace and create-app
                            // permission for the login user's email; without either, the case
                            // returns false.
                            if (org != null && zohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                                Long versionId = devBean.getLatestPublishedVersionId(packageId);
                                // A patch of the latest published version is created first, on the
                                // publishing bean with its owner's user id and zid as the last
                                // argument; the schedule below carries its id.
                                Long patchId = devBean.createPatch(devBean.getUserIdFromZuid(devBean.getOwnerZuid()), 0l, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                                // The install task is scheduled 500 ms ahead, and every value it
                                // needs, the new patch id among them, goes in as a schedule input.
                                long execTime = System.currentTimeMillis() + 500;
                                SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
                                zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
                                zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageId));
                                zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zid));
                                zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
                                zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
                                zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(loginUserZuid));
                                zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE", "INT", String.valueOf(3));
                                zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL", "STRING", null);
                                zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
                                zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER", "BOOLEAN", String.valueOf(true));
                                zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(org.getOrgId()));
                                zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(org.getAccountType()));
                                zcSystemSchedule.setTxnTimeOut(1800);
                                Long scheduleId = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", execTime);
                                LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleId.toString(), String.valueOf(org.getOrgId())});
                                // true means the installation was scheduled, not that it has
                                // finished.
                                return true;
                            }
                        }
                    return false;
                default:
                    return false;
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: updateAccountInfo - ",ex);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

	/**
	 * Lists the calls this handler marks as unauth: only READ on ACCOUNT_INFO.
	 */
	@Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> map = new HashMap<>();
        List<ZohoOneUtil.Operation> list = new ArrayList<>();
        list.add(ZohoOneUtil.Operation.READ);
        map.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);
        return map;
    }

    @Override
    public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
        return AccountsConstants.OrgType.CREATOR;
    }

    /**
     * Checks that a created Creator workspace exists for the scope id. It returns true or throws
     * UNSUPPORTED_OPERATION: a missing or not-created workspace and any lookup error all end in
     * that exception. On success it adds the scope id and screen name to the access and
     * application log fields of LogClientThreadLocal, and the bundle origin to the access fields,
     * so it is called first in most entry points.
     */
    private static boolean isValidWorkspace(long scopeId) throws ZohoOneException {
    	boolean isValidWorkSpace = false;
    	try{
    		PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
    		Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(scopeId);
    		ZIDDetails spaceIdDetails = pmmb.getZIDDetailsByCreatorUserId(spaceIdCreatorUserId);
    		isValidWorkSpace = spaceIdDetails != null && spaceIdDetails.getIsWorkspaceCreated();
    		if(!isValidWorkSpace) {
    			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    		}
    		String bundleReferer = null;
    		String workSpaceName = SpaceUtil.getScreenNameFromZid(scopeId);
    		ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
    		// Bundle origin is "ZB" for a CreatorPlus org, "ZO" for ZohoOne and "ZD" for a
    		// directory org, tested in that order; otherwise it stays null.
    		if(zohoOneOrg.isCreatorPlus()) {
        		bundleReferer = "ZB";
        	}
    		else if(zohoOneOrg.isZohoOne()) {
    			bundleReferer = "ZO";
    		}
    		else if(zohoOneOrg.isDirectory()) {
    			bundleReferer = "ZD";
    		}
    		LogClientThreadLocal.addCustomField("access", "_c_zc_scope_id", scopeId);
    		LogClientThreadLocal.addCustomField("access", "_c_zc_scope_name", workSpaceName);
    		LogClientThreadLocal.addCustomField("access", "_c_zc_bundle_origin", bundleReferer);
    		LogClientThreadLocal.addCustomField("application", "_c_zc_scope_id", scopeId);
    		LogClientThreadLocal.addCustomField("application", "_c_zc_scope_name", workSpaceName);
    		return isValidWorkSpace;
    	}
    	catch(Exception e) {
    		LOGGER.log(Level.SEVERE, e.getMessage(), e);
    		// The UNSUPPORTED_OPERATION thrown above is caught here too and replaced by a new one
    		// with the same code.
    		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    	}
    }
	
    @Override
	public Class<? extends ZOClientPortalHandler> getClientPortalHandlerClass() {
		try {
			return ZohoOneCreatorPortalHandler.class;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
    
    /**
     * Throws UNSUPPORTED_OPERATION, with a localized in-progress message, while a C5 to C6
     * migration runs for the scope, and otherwise returns. The flag is read inside a biter bound
     * to the scope, and the locale is taken from the current request before the check.
     */
    private static void checkC6MigrationStatus(long scopeId) throws ZohoOneException {
        Locale locale_l = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        boolean isC5C6MigrationInProgress = (boolean) MangoBean.newBiter(String.valueOf(scopeId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) MigrationUtil::isC5C6MigrationInProgress));
        if(isC5C6MigrationInProgress)
        {
            LOGGER.log(Level.SEVERE,"[Log Alert] :: [C5 To C6 Migration] :: [User Addition] :: User Addition is blocked as migration is in progress, Scope Id : {0}",scopeId);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale_l,"zc.c5.upgradetoc6.inprogress.desc1"));
        }
    }

    /**
     * Removes shares of keyUserId in the scope, choosing how widely by userId, where 0 counts as
     * no user. On Creator 6, userId 0, the super admin or an account administrator removes all of
     * keyUserId's shares and edit mode permissions; otherwise, in a ZohoOne org with developer
     * user management allowed and userId a developer in a non-environment app,
     * removeAccessibleNonEnvApp is called; otherwise nothing is removed. On Creator 5, a non-zero
     * userId other than the super admin calls removeAccessibleApp; any other userId removes all
     * shares.
     */
    private static void processAppByFilterCurrentUser(long scopeId, long userId, long keyUserId) throws Exception {
        UserHelper userHelper = UserHelperImpl.getInstance();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST");
        boolean isC6Account = SpaceUtil.isC6Account(scopeId);
        // userId 0 is never taken as the super admin.
        boolean isSuperAdmin = userId != 0 ? userHelper.getSuperAdminUserId() == userId : Boolean.FALSE;

        if(isC6Account) {
            ZohoOneOrg bundleOrg = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.OrgType.CREATOR.getType(), scopeId);
            if (userId == 0 || isSuperAdmin || zohoCreatorBean.isAccountAdministrator(userId)) {
                ShareUtil.removeUserShare(Long.toString(scopeId), keyUserId, null);
                EditModePermissionUtil.removeEditModeUserPermissions(scopeId, keyUserId);
            } else if(bundleOrg.isZohoOne() && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(scopeId)) {
                if (appUserHelper.isDeveloperInNonEnvApp(userId)) {
                    ShareUtil.removeAccessibleNonEnvApp(userId, scopeId, keyUserId);
                }
            }
        }
        else if(userId != 0 && !isSuperAdmin) {
            ShareUtil.removeAccessibleApp(userId, scopeId, keyUserId);
        }
        else {
            ShareUtil.removeUserShare(Long.toString(scopeId), keyUserId, null);
        }
    }

    /**
     * Decides whether userId may see appId; addDepartmentList uses it for a login user filter.
     * userId 0 or the app owner always may. On Creator 6 the user must be an active app user and
     * either the super admin or an account administrator, or, in a ZohoOne org with developer user
     * management allowed, a developer of the non-environment app. On Creator 5 the user must be an
     * active app user with administrator or developer rights.
     */
    private static boolean hasAppPermission(long scopeId, long userId, long appId) throws Exception {
        boolean hasAppPermission = Boolean.FALSE;
        boolean isC6Account = SpaceUtil.isC6Account(scopeId);
        ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
        AppUserHelper appUserHelper = AppUserHelperImpl.getInstance(Boolean.FALSE);
        UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
        // The active app user check is skipped for userId 0, which is granted below anyway.
        boolean isActiveAppUser = userId != 0 ? appUserHelper.isActiveAppUser(appId, userId) : Boolean.FALSE;
        Long appOwnerUserId = appUserHelper.getAppOwnerUserId(appId);

        // The owner id is unboxed only after the null check, so an app with no owner record falls
        // through to the version rules.
        if(userId == 0 || (appOwnerUserId != null && userId == appOwnerUserId)) {
            hasAppPermission = Boolean.TRUE;
        }
        else if(isC6Account) {
            if(isActiveAppUser) {
                UserHelper userHelper = UserHelperImpl.getInstance();
                hasAppPermission = userHelper.getSuperAdminUserId() == userId || userPermissionsProcessor.isAdministrator(userId);
                if(!hasAppPermission && zohoOneOrg.isZohoOne() && ZohoOneCreatorUtil.isV6ZODevUserManagementAllowed(scopeId)
                    && appUserHelper.isNonEnvApplicationsDeveloper(appId, userId)) {
                    hasAppPermission = Boolean.TRUE;
                }
            }
        } else {
            boolean isAppAdminOrDeveloper = appUserHelper.isAdministratorOrDeveloper(appId, userId);
            if (isActiveAppUser && isAppAdminOrDeveloper) {
                hasAppPermission = Boolean.TRUE;
            }
        }
        return hasAppPermission;
    }

    /**
     * Writes an app user entry through MyAppUsersProcessor inside a biter bound to the given
     * workspace id string.
     */
    private static void upsertMyAppUserEntry(String zid, MyAppUsersProcessor.MyAppUserBean userBean) throws Exception {
        MangoBean.newBiter(zid).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingRunnable) () -> MyAppUsersProcessorImpl.getInstance().upsertUser(userBean)));
    }

    // Throws any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This never returns normally. The RuntimeException return type lets a caller write "throw
        // sneakyThrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
