/*
 * Serves the callbacks that the Zoho One platform makes into one Creator workspace: member and
 * invitation status, account creation and updates, ownership transfer, member and department
 * permission info, notifications and custom-app actions. Nearly every public method first calls
 * isValidWorkspace, which either returns true or throws UNSUPPORTED_OPERATION, and which tags the
 * request's log fields with the workspace id and name. Member changes go through a ZohoCreatorBean
 * looked up by the workspace id. Reads and writes on the workspace's data run inside MangoBean
 * biters keyed by that id, and each ownership transfer validates in one bite before it transfers
 * in a second. Failures are logged at SEVERE: a ZohoOneException reaches the caller, while other
 * exceptions mostly become false, null or a partial JSON result.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.DomainUtil;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.Validation;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.LoginUserWorkspaceContext;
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
import com.zoho.creator.authz.helper.OrgAppUserPermissionHelper;
import com.zoho.creator.authz.helper.OrgUserPermissionHelper;
import com.zoho.creator.authz.helper.PublicUserHelper;
import com.zoho.creator.authz.helper.UserFnBeanHelper;
import com.zoho.creator.authz.helper.WebApplicationHelper;
import com.zoho.creator.authz.iam.IAMHelper;
import com.zoho.creator.authz.iam.IAMServiceOrg;
import com.zoho.creator.authz.integrator.IAMIntegrator;
import com.zoho.creator.authz.internal.chain.commons.Error;
import com.zoho.creator.authz.internal.chain.core.context.OrgUserContext;
import com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl;
import com.zoho.creator.authz.internal.context.user.OrgAppUserPermissionContext;
import com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext;
import com.zoho.creator.authz.internal.context.webapp.WebApplicationContext;
import com.zoho.creator.authz.internal.functionbean.fnresponse.AppFnBResponse;
import com.zoho.creator.authz.internal.helper.AppUserHelperImpl;
import com.zoho.creator.authz.internal.helper.OrgAppUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.OrgUserPermissionHelperImpl;
import com.zoho.creator.authz.internal.helper.PublicUserHelperImpl;
import com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl;
import com.zoho.creator.authz.internal.helper.WebApplicationHelperImpl;
import com.zoho.creator.authz.internal.iam.IAMHelperImpl;
import com.zoho.creator.authz.internal.processor.ApplicationAdminProcessorImpl;
import com.zoho.creator.authz.internal.processor.MyAppUsersProcessorImpl;
import com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl;
import com.zoho.creator.authz.manager.AppOwnerTransferManager;
import com.zoho.creator.authz.manager.AuthManager;
import com.zoho.creator.authz.manager.OrgOwnerTransferManager;
import com.zoho.creator.authz.processor.MyAppUsersProcessor;
import com.zoho.creator.authz.processor.UserPermissionsProcessor;
import com.zoho.creator.authz.user.AppUser;
import com.zoho.creator.authz.user.OrgUser;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanAction;
import com.zoho.creator.authz.userbeanexecutor.AuthFnBeanManager;
import com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext;
import com.zoho.creator.authz.workspace.Workspace;
import com.zoho.creator.cda.CreatorDataAccess;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.customapps.marketplace.util.MarketplaceAppsUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.edit.application.ApplicationUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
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
import com.zoho.zohoone.ZohoOneException.ErrorCode;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creator's handler for Zoho One requests on a workspace: member status, invitations and domain
 * changes, with plan limits and super admin checks.
 * <p>
 * Handles Zoho One callbacks for one Creator workspace, where the workspace is identified by the
 * zid or zsoid passed in. Each method logs at SEVERE. ZohoOneException is passed back to the
 * caller, and most other failures are turned into a false result.
 * <p>
 * Contains methods to handle requests from ZohoOne platform
 * <p>
 * Answers account-info queries for one workspace, chosen by the action string. Most actions catch
 * and log their own failures, so the caller still gets a partial JSON object.
 * <p>
 * Zoho One handler for Creator workspaces: logo updates and Creator-side
 * notifications such as icon info, pending users and apps, invitations,
 * plan information, account creation and pricing lookups.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler
{
    /**
     * A single logger serves every method. Nearly all messages are written at SEVERE, including
     * routine entry and result traces, so the level alone does not mean something failed.
     */
    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Key names for request and response JSON. Many of the methods below write the same keys as
     * inline literals.
     */
    private static final String ZUID = "zuid";
    private static final String ERROR = "errors";
    private static final String OWNER_INFO = "owner_info";
    private static final String CHANGE_OWNER = "change_owner";
    private static final String OWNER_ZUID = "owner_zuid";
    private static final String NEW_OWNER_ZUID = "new_owner_zuid";
    private static final String VALIDATE_OWNER = "validate_owner";
    private static final String FILTER_CURRENT_USER = "filter_currentuser";
    private static final String CHANGE_MEMBER_STATUS = "changeMemberStatus";

    /**
     * MessageFormat patterns for an ownership change triggered by a subscription: {0} is the
     * proposed owner zuid and {1} is the workspace id.
     */
    private static final String CHANGE_OWNER_SUBSCRIPTION_INITIATION = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_SUCCESSFUL = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}";
    private static final String CHANGE_OWNER_SUBSCRIPTION_FAILURE = "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: failed for newOwnerZuid :: {0} for workspaceId :: {1}";

    /**
     * Singleton helpers fetched once per handler instance. Both getMembersInfo overloads and
     * getAccountInfo use them to resolve user ids, admin flags, the Creator version, production
     * app lists and per-user permission contexts.
     */
    private final ZCAccountUsers zcAccountUsers = ZCAccountUsers.getInstance();

    private final PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();

    private final WebApplicationHelper webApplicationHelper = WebApplicationHelperImpl.getInstance();

    private final OrgUserPermissionHelper orgUserPermissionHelper = OrgUserPermissionHelperImpl.getInstance();

    private final OrgAppUserPermissionHelper orgAppUserPermissionHelper = OrgAppUserPermissionHelperImpl.getInstance();

    /**
     * Zoho One may not rename a domain here. The call only logs the request and throws
     * DOMAIN_UPDATE_NOT_ALLOWED, so it changes no data and never returns a boolean.
     */
    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String newDomainName, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!. ZSOID - {0} & newDomainName - {1} & params - {2}", new Object[]{zid,newDomainName,params});

        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
    }

    /**
     * Enables or disables invited users by email. Returns true only when every email was changed.
     * Returns false when one email's user is not found; emails after it are left alone and emails
     * before it stay changed. Throws MORE_THAN_ALLOWED_MEMBERS when enabling the batch would
     * exceed the plan's user limit, or when BusinessUtil reports "failure" partway through.
     */
    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds,boolean enable,JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zid, Arrays.toString(emailIds), enable, params});
        try {
            if(isValidWorkspace(zid))
            {
                // Blocks the change while a C5-to-C6 migration is in progress. In that case
                // checkC6MigrationStatus throws UNSUPPORTED_OPERATION with a localized message,
                // which the catch below passes on unchanged.
                checkC6MigrationStatus(zid);

                ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));

                // The plan's maximum user count. A value of -1 means no cap, and the check below
                // then never fires.
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);

                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                // The whole batch is counted against the limit before any status changes, and only
                // when enabling. Example: limit 10, 8 active and 3 emails gives 10 < 11, so the
                // batch is refused and nobody is enabled. Disabling never reaches this check.
                if (totalUsersCount < activeUserCount + emailIds.length && totalUsersCount !=-1 && enable)
                {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                }
                for(String email : emailIds)
                {
                    // BusinessUtil returns a status string. "failure" is treated as the user cap
                    // being hit mid-batch and thrown. "USER_NOT_FOUND" ends the loop with false.
                    // Any other string counts as done. Nothing already changed is rolled back.
                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, (enable)? "Active" : "InActive");
                    if(msg.equals("failure"))
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS during status change! email - {1,e}", new Object[]{zid, email});

                        throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                    }
                    else if(msg.equals("USER_NOT_FOUND"))
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & USER_NOT_FOUND during status change! email - {1,e}", new Object[]{zid, email});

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
            // Only the log message depends on the error code. Every ZohoOneException is rethrown
            // unchanged; any other exception is swallowed and the method returns false.
            if(ex instanceof ZohoOneException && Objects.equals(((ZohoOneException)ex).getErrorCode(), ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS))
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler MoreThanAllowedMember Exception :: changeInvitationStatus - ", ex);
            }
            else
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: changeInvitationStatus - ", ex);
            }
            if(ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * Enables or disables confirmed members by zuid. Returns true if at least one member's status
     * changed, either through BusinessUtil or, for users Creator does not find, through the IAM
     * service org directly. The user-limit check and the super-admin guard run before any member
     * is touched.
     */
    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long workSpaceId, Long[] zuids, boolean enable, JSONObject params) throws ZohoOneException
    {
        boolean isMemberStatusChanged = false;
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & zuids - {1} & enable - {2} & params - {3}", new Object[]{workSpaceId, Arrays.toString(zuids), enable, params});
        try {
            // The boolean result is not needed. isValidWorkspace throws for an unknown workspace,
            // and the catch below passes that exception on.
            isValidWorkspace(workSpaceId);

            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(workSpaceId));

            checkC6MigrationStatus(workSpaceId);

            // When enabling, the whole batch is checked against the plan's user cap; a cap of -1
            // skips the check. When disabling, the batch is refused outright if it includes the
            // Creator super admin, so the owner cannot be switched off through this call.
            if (enable)
            {
                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(workSpaceId)).getMaxLimit(Limit.USERS);
                long activeUserCount = zohoCreatorBean.getActiveUsersCount();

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

           // Each zuid is mapped to an email because BusinessUtil changes status by email. When
           // Creator reports USER_NOT_FOUND, the IAM service org member status is set instead. The
           // flag is ORed, so one success keeps the result true. Example: zuids [A, B], where A is
           // not found and its IAM update returns false, and B returns "Success", gives true.
           for (long zuid : zuids)
           {
                String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
                String msg = BusinessUtil.changeStatus(Long.toString(workSpaceId), emailId, (enable)? "Active" : "InActive");
                if (msg.contains("USER_NOT_FOUND")) {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: {0} :: workSpaceId - {1} & USER_NOT_FOUND - email - {2,e}", new Object[]{CHANGE_MEMBER_STATUS, workSpaceId, emailId});
                    isMemberStatusChanged = IAMIntegrator.getInstance().getServiceOrg(workSpaceId).updateServiceMemberStatus(zuid, IAMServiceOrg.IAMUserStatus.fromBooleanValue(enable));
                }
                isMemberStatusChanged  = (isMemberStatusChanged || msg.contains("Success"));

                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeMemberStatus IN. zid - {0} & email - {1} & enable - {2} & isMemberStatusChanged - {3}", new Object[]{workSpaceId, emailId, enable, isMemberStatusChanged});
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: changeMemberStatus - ", ex);
            if(ex instanceof ZohoOneException)
            {
                throw (ZohoOneException) ex;
            }
        }
        return isMemberStatusChanged;
    }

    /**
     * Turns a pending invitation into a confirmed membership. It finds the invited MyUsers row
     * among non-admin roles, fills in the IAM identity and ACCEPTED status, records the workspace
     * against the user and syncs the service org member. Returns false only when neither a zuid
     * nor an email is given; every other failure throws or returns false from the catch.
     */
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

            // At least one identifier is needed. When both are given, the email is used for the
            // IAM lookup below.
            if(inviteeZUID == 0 && emailId == null)
            {
                return false;
            }
            // The row is then found by the IAM user's primary email, not by the emailId argument,
            // so both lookup paths end at the same row key.
            CreatorUser user = (emailId != null) ? CreatorIAMUtil.getUserByEmailId(emailId): CreatorIAMUtil.getUserByZuid(inviteeZUID);
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // 0 = equal, 8 = in
            Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
            criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));
            DataObject dob = pers.get("MyUsers", criteria);
            // The DataObject already holds only matching rows. getRow with the email criterion
            // picks the one row to edit, and null means no invitation exists for this user in a
            // non-admin role, which is refused.
            Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
            Row row = dob.getRow("MyUsers", crit);
            //for this user, there is no invitation sent. So we can't add this user into the workspace
            if(row == null)
            {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }

            // Registers the user in the public DB, then copies the user's identity and acceptance
            // into the invited row. The row's ROLE and STATUS keep their invited values and are
            // reused for the service-org sync below.
            SpaceUtil.insertUserInPublicDB(user);
            row.set("ZUID", user.getZuid());
            row.set("IAM_ZUID", user.getZuid());
            row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
            row.set("FIRST_NAME", user.getFirstName());
            row.set("LAST_NAME", user.getLastName());
            row.set("CONFIRMATION_STATUS", "ACCEPTED");
            row.set("USER_CONFIRMATION_STATUS", User.InvitationStatus.ACCEPTED.getIntStatus());
            row.set("MODIFIED_DATETIME", System.currentTimeMillis());

            // The edited row is put back into the DataObject, which is then written through the
            // workspace's persistence in one update.
            dob.updateRow(row);
            pers.update(dob);

            // Once the row is saved, this workspace becomes the user's default, is added to their
            // shared workspaces and is removed from their invited workspaces, so it moves from the
            // invited list to the joined list.
            SharedWorkspacesFnBean sharedWorkSpacesFnBean = SharedWorkspacesFnBean.getInstance();
            SpaceUtil.insertDefaultWorkspace(user.getZuid(), SpaceUtil.getScreenNameFromZid(zid));
            sharedWorkSpacesFnBean.insertUserWorkspace(user.getZuid(), zid);
            sharedWorkSpacesFnBean.removeInvitedUserWorkspace(user.getPrimaryEmail(), zid);

            // Service-org moderators are synced with the role value 101. Everyone else gets the
            // ROLE stored in the invited row, and the row's STATUS is passed as the member status.
            // The boolean result is only logged.
            boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZuid(), SpaceUtil.isServiceOrgModerator(Long.valueOf(zid), Long.valueOf(user.getZuid()))? 101: ((Integer) row.get("ROLE")).intValue(), row.get("STATUS").toString());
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
	
	/**
	 * Creates a Creator service org and a C6 workspace for the first admin in admins, on the Zoho
	 * One enterprise trial plan, and saves the account's company and contact details. Returns the
	 * new zsoid, or 0 when admins is empty. Every failure reaches the caller as a
	 * ZohoOneException.
	 */
	@Override
	public long createAccount(ZohoOneURI zuri, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[] {zAccount, admins, members, params});
		
		ZohoOneAccountMember adminMember = null;
		
		// Only the first admin is used. Other admins and all members are not added by this method.
		if(!admins.isEmpty()) {
			adminMember = admins.get(0);
		}
		
		if(adminMember != null) {
			try {
				Long zuid = adminMember.getZuid();
				CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);
				
				PublicUserMetaManagerBean pmmb= PublicUserMetaManagerBeanImpl.getInstance();
				Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
				
				ZIDDetails zidDetails= null;
				
				// A zuid with no Creator user id has no details, which skips both ownership checks
				// below.
				if(creatorUserID != null) {
					zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
				}
				
				// Refuses the zuid when it already reserves a space and a workspace exists for it.
				// When a space is reserved but no workspace exists, the reserved space's details
				// are loaded, and a non-null status there means an older Creator account exists;
				// the caller is told to merge it.
				if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", new Object[] {zuid});
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		        } else if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
		            ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
		            
		            if(spaceDetails.getStatus() != null) {
		            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[] {zuid, zidDetails.getSpaceIdCreatorUserId()});
		            	throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(("A Creator account already exists. Please merge that account."));
		            }
		            
		        }
				
				String domainName = zAccount.getDomainName();
				String displayName = zAccount.getDisplayName();
				
				// A portal name must be 6 to 30 characters of lowercase letters, digits, '-', '_'
				// and '.', start and end with a letter or digit, and not be all digits. "acme-01"
				// passes; "123456" (all digits) and "abcde" (five characters) fail.
				Pattern p= Pattern.compile("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$");
		        
		        Matcher m= p.matcher(domainName);
		        
		        if(!m.matches()) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", new Object[] {domainName});
		        	throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
		        }
		        
		        // Availability is checked against existing screen names for this admin. A taken
		        // name gives DOMAIN_ALREADY_EXIST, which the outer catch logs under its own
		        // message before rethrowing.
		        if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true) == true) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - {0} already taken!", new Object[] {domainName});
		        	throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
		        }
		        
		        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[] {domainName, adminUser});
		        
		        // The service org is created first, and its id becomes the workspace's space id in
		        // the context below.
		        long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);
		        
		        //-------------------- CREATE WORKSPACE --------------------
		        WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
		        
		        // The workspace is processed for the current request's IAM user with the new
		        // portal name, Creator 6 and the enterprise trial plan. Any failure from here to
		        // the return becomes UNKNOWN_ERROR through the inner catch.
		        try {
		        	mainContext.setServiceName("Zoho One");
		            mainContext.setRequest(IAMUtil.getCurrentRequest());
		            CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
		            mainContext.setScreenName(domainName); 
		            mainContext.setIAMUser(iamUser);
		            mainContext.setSpaceId(Long.toString(zsoid));        
		            mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
		            mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));
		            WorkspaceProcessor processor= new WorkspaceProcessor(mainContext);
		            processor.process();
		            
		            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - {0} with ZSOID - {1} & screenName - {2}", new Object[] {admins, zsoid, mainContext.getScreenName()});
		            
		            // Marks the current request as acting for the new org (id, display name and
		            // isOrg) before the account details are saved.
		            CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid);
		            CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName);
		            CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true);
		            
		            String companyName = zAccount.getDisplayName();
		            String portalName = zAccount.getDomainName();
		            // Optional account properties are cast directly. A property of another type
		            // raises ClassCastException, which the inner catch turns into UNKNOWN_ERROR.
		            JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
		            String websiteURL = (String) zAccount.getProperty("website_url");
		            String language = (String) zAccount.getProperty("language");
		            String mobile = (String) zAccount.getProperty("mobile");
		            String phone = (String) zAccount.getProperty("phone");
		            String fax = (String) zAccount.getProperty("fax");
		            String timezone = (String) zAccount.getProperty("timezone");
		            
		            // The save result is only logged. The new zsoid is returned even when the
		            // details were not saved.
		            boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
		            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - {0}", new Object[] {status});
		            
		            return zsoid;
		        } catch(Exception ex) {
		        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(),ex);
		            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		        }
				
			} catch (Exception ex) {
				
				// A ZohoOneException passes through unchanged; the inner catch has already turned
				// workspace failures into UNKNOWN_ERROR. Anything else thrown before workspace
				// creation, such as a failed IAM lookup, also becomes UNKNOWN_ERROR.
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
		
		return 0;
	}
	
	/**
	 * Deletes a pending invitation by email through the workspace's ZohoCreatorBean, after the
	 * workspace and migration checks. The bean's result is returned as is. A ZohoOneException is
	 * rethrown; any other failure gives false.
	 */
	@Override
	public boolean deleteInvitation(ZohoOneURI zuri, long zaaid, String emailId, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object[] {zaaid, emailId});
		
		try {
			if(!isValidWorkspace(zaaid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			
			checkC6MigrationStatus(zaaid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zaaid));
			return zohoCreatorBean.deleteInvitation(zaaid, emailId);
	
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
			return false;
		}
	}
	
	/**
	 * Removes a member by zuid through the workspace's ZohoCreatorBean, after the workspace and
	 * migration checks. The bean's result is returned. A ZohoOneException is rethrown; other
	 * failures give false.
	 */
	@Override
	public boolean deleteMember(ZohoOneURI zuri, long zaaid, long zuid, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object[] {zaaid, zuid, params});

		try {
			if(!isValidWorkspace(zaaid)) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			
			checkC6MigrationStatus(zaaid);
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zaaid));
			return zohoCreatorBean.deleteMember(zaaid, zuid);
		}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: deleteMember - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException)ex;
			}
			return false;
		}
	}
	
	/**
	 * For each zuid, reports the Creator space that user administers. The result is a list of one
	 * JSON object with zaaid, version, has_c4_shared_apps and is_paid, or a null entry when the
	 * zuid administers none. It may also create a workspace for a user who has a plan but no
	 * workspace yet. A ZohoOneException stops the whole call; any other outer failure returns null
	 * instead of a map.
	 */
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zuri, Long[] zuids, JSONObject param) throws ZohoOneException{		
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts IN.");
		
		HashMap<Long, List<JSONObject>> zuidVsAccDet = new HashMap<>();
		
		try {
			
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuids - {0}", new Object[] {zuids});
			
			for(int i=0;i<zuids.length;i++) {				
				Long zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object[] {zuids[i], zsoid});
				
				// A zuid that administers no space still gets a key in the map, with a null value,
				// so the caller can tell it apart from a zuid that was never asked about.
				if(zsoid == null) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
					continue;
				}
				
				List<JSONObject> acctList= new ArrayList<>();
				
				Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
				ZIDDetails zidDetails = userId!=null? pMmbi.getZIDDetailsByCreatorUserId(userId) : null;
				
				// isWorkspaceCreated decides whether the super-admin email is read, whether a
				// workspace may be created below, and which plan source fills is_paid.
				boolean isWorkspaceCreated = zidDetails != null && zidDetails.getIsWorkspaceCreated();
				
				// The super-admin email is read only for spaces that have a workspace, and it is
				// only logged.
				String email =isWorkspaceCreated?MangoBean.newBiter(String.valueOf(zsoid))//NO I18n
						.bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminEmail)):null;
				
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
				
				JSONObject accDetObj=new JSONObject();
				
				// A user with a plan record but no workspace gets one created now, unless the
				// space has the C6 signup property enabled and the request comes from a Creator
				// Plus bundle org. Caches for both the space and the user are cleared first.
				if(!isWorkspaceCreated) {
					ZuidVsPlanNew zuidVsPlanNew=ZuidVsPlanNew.getInstance(zuids[i]);
					
					if(zuidVsPlanNew.isPresent()) {						
						boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
						CreatorUser user = CreatorIAMUtil.getUserByZuid(zuids[i]);
						if(isGUser) {
							String domainName = user.getPrimaryEmail().split("@")[1]; //NO I18N
							ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
							if(zcDomain != null && zcDomain.isDomain()) {
								isGUser = Boolean.FALSE;
							}
						}
						
						ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
						if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.isCreatorPlus()) {
							SpaceUtil.clearCache(zsoid);
				            SpaceUtil.clearCache(user.getZuid());
							ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user, isGUser, false);
						}
					}
				}
				
				accDetObj.put("zaaid", zsoid);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - {0}", new Object[] {zsoid});
				
				ZohoOneOrg zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType());
				
				// Plan details are filled inside a separate try. If reading them fails, the entry
				// is still returned, holding only zaaid.
				try {				
					if(isWorkspaceCreated) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zsoid));
						
						int planNo = zohoCreatorBean.getCurrentPlanNo();
						// Version 6 maps to "c6"; any other version is reported as "c5".
						String version = (zidDetails.getVersion().equals(6)) ? "c6" : "c5";
						
						boolean hasC4App = zohoCreatorBean.hasC4SharedApp();
						boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
						accDetObj.put("version",version);
						accDetObj.put("has_c4_shared_apps",hasC4App);
						accDetObj.put("is_paid",isPaidPlan);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object[] {zsoid, isPaidPlan});
					} else {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
						
						// For spaces without a workspace, the plan comes from the plan record.
						// When its current plan is free but the dash-separated list of all plans
						// has more than one entry, the first entry decides is_paid. Example: plans
						// "A-B" with a free current plan uses A.
						String[] plans = zuidVsPlanNew.getAllPlans().split("-"); //NO i18n
						int planNo = zuidVsPlanNew.getPlan();
						
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object[] {plans, planNo});
						
						if (ZCPlanMeta .getInstance(). isFreePlan(planNo) && plans.length > 1 ) {
			                planNo = Integer.parseInt( plans[0] );
			            }
						
						String version = (zidDetails.getVersion().equals(6)) ? "c6" : "c5";
						boolean isPaidPlan = PricingUtil.isPaidPlan(planNo);
						accDetObj.put("version",version);
						accDetObj.put("has_c4_shared_apps",false);
						accDetObj.put("is_paid",isPaidPlan);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - {0}", new Object[] {isPaidPlan});
					}
				}
				catch(Exception e) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ", e);
				}
				
				acctList.add(accDetObj);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - {0}", new Object[] {acctList});
				zuidVsAccDet.put(zuids[i], acctList);
			}
		}
		catch (ZohoOneException zoe) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: ZOE getUsedAccounts - ", zoe);
			throw zoe;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getUsedAccounts - ", e);
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - {0}", new Object[] {zuidVsAccDet});
		
		return zuidVsAccDet;
	}

    /**
     * Applies a batch of subscription changes: disables members by zuid, disables active users by
     * email, or transfers org ownership. Entries that are not objects, have no action or have an
     * unknown action are skipped. Returns true once the batch has been walked, even if some
     * changes failed. Returns false only for a null array or a non-ZohoOne failure outside the
     * per-entry handling.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeArray, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeArray, params});
        try {
            if (!isValidWorkspace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = ((ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid)));
            AppCreatorUtil.getPersistence(Long.toString(zid));
            if (changeArray == null) {
                return false;
            }
            JSONObject changeArrayObj = null;
            String action = null;
            for (int i = 0; i < changeArray.length(); i++) {
                changeArrayObj = changeArray.optJSONObject(i);
                action = changeArrayObj != null && changeArrayObj.has("action") ? String.valueOf(changeArrayObj.get("action")) : null;
                // Entries without an action are skipped
                if (action == null) {
                    continue;
                }
                switch (action) {
                    case "disable_member":
                        // Each zuid is mapped to its email and set to InActive through
                        // BusinessUtil. Zuids with no email are only logged, and a "failure"
                        // result is logged rather than thrown, so the loop continues through every
                        // member.
                        JSONArray zuids = changeArrayObj != null && changeArrayObj.has("members") ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if (zuids != null) {
                            Long zuid = null;
                            String email = null;
                            for (int j = 0; j < zuids.length(); j++) {
                                zuid = zuids.getLong(j);
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if (email != null) {
                                    String msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    if ("Success".equals(msg)) {
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActivein ZSOID! zuid - {1}", new Object[]{zid, zuid});
                                    } else if ("failure".equals(msg)) {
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
                        // Only emails whose user is currently active are switched to InActive. The
                        // status result is not checked.
                        if (emailids != null) {
                            for (var email : emailids) {
                                if (email != null && zohoCreatorBean.isUserActive(String.valueOf(email))) {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{email});
                                    BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");
                                }
                            }
                        }
                        break;
                    case "change_owner":
                        // owner_zuid may arrive as a number or as a string, since it is parsed
                        // from its text form. A missing key gives null, for which the transfer
                        // below does nothing and still returns true.
                        Long newOwnerZuid = Objects.nonNull(changeArrayObj) && changeArrayObj.has("owner_zuid") ? Long.valueOf(Long.parseLong((changeArrayObj.get("owner_zuid").toString()))) : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: initiated for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid});
                        // A failed transfer is logged and swallowed here, so the remaining changes
                        // in the batch still run and the method still returns true.
                        try {
                            if (changeOwnerOnSubscriptionSuccessful(zid, newOwnerZuid)) {
                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid});
                            }
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: successful for newOwnerZuid :: {0} for workspaceId :: {1}", new Object[]{newOwnerZuid, zid, exception.getMessage(), exception});
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            } else {
                return false;
            }
        }
    }

    /**
     * Transfers org ownership to the proposed zuid on behalf of the current super admin, who is
     * set as both the initiating and the existing owner, with user validation on. The bundle type
     * and Creator version are read from the workspace. Validation runs first in a _SUPPORTS bite
     * and the transfer in a separate _REQUIRES bite, so a validation error stops before any
     * transfer starts. Returns true, including when the zuid is null; any failure is rethrown as a
     * RuntimeException.
     */
    private boolean changeOwnerOnSubscriptionSuccessful(Long workspaceId, Long proposedOrgOwnerZuid) {
        try {
            if (Objects.nonNull(proposedOrgOwnerZuid)) {
                Workspace.BundleOrgType bundleOrgType = (SpaceUtil.isZohoOneAssociatedAccount(workspaceId.longValue())) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
                Workspace.CreatorVersion creatorVersion = (SpaceUtil.isC6Account(workspaceId)) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
                // The current super admin's zuid is read through a bite on the workspace and is
                // used as both the initiating and the existing owner in the context.
                long superAdminZohoUserId = (Long) MangoBean.newBiter(String.valueOf(workspaceId)).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingSupplier) ZCAccountUsers.getInstance()::getSuperAdminZuid));
                long proposedOrgOwnerZohoUserId = proposedOrgOwnerZuid;
                OrgOwnerTransferContextImpl transferContextImpl = OrgOwnerTransferContextImpl.newBuilder(workspaceId).setUserValidationRequired(Boolean.TRUE).withInitiatingOrgOwnerZohoUserId(superAdminZohoUserId).withExistingOrgOwnerZohoUserId(superAdminZohoUserId).withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId).withCreatorVersion(creatorVersion).withBundleOrgType(bundleOrgType).build();

                MangoBean validateBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._SUPPORTS);
                OrgOwnerFnBean validateFnBean = AuthManager.getOrgOwnerFnBean();
                Objects.requireNonNull(validateFnBean);
                validateBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> validateFnBean.validateOrg((OrgOwnerTransferContext) context)), transferContextImpl);

                MangoBean transferBiter = MangoBean.newBiter(String.valueOf(workspaceId), TransactionType._REQUIRES);
                OrgOwnerFnBean transferFnBean = AuthManager.getOrgOwnerFnBean();
                Objects.requireNonNull(transferFnBean);
                transferBiter.bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) context -> transferFnBean.transferOrgOwnership((OrgOwnerTransferContext) context)), transferContextImpl);
            }
            return Boolean.TRUE;
        } catch (Exception exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * Reports whether a portal name is already taken as a Creator screen name. The format is
     * checked before the try, so a malformed name always throws INVALID_DOMAIN. A lookup failure
     * other than ZohoOneException is logged and reported as not taken.
     */
    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domainName, params});
        if (!domainName.matches("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$")) {//Min domain length should be 6.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domainName});
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }
        try {
            if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domainName});
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domainName});
        return false;
    }

    /**
     * True when the email has a MyUsers row with ROLE "4", STATUS compared to "Deleted" with
     * comparator 1, and CONFIRMATION_STATUS "INVITED". An unknown workspace throws from
     * isValidWorkspace, and the catch passes that on; other failures give false.
     */
    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});
        try {
            if (!isValidWorkspace(zid)) {
                return false;
            }
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0).and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0)).and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
                    .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));
            DataObject dob = pers.get("MyUsers", criteria);
            if (!dob.isEmpty()) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
                return true;
            } else {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isInvitedMember - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
        }
        return false;
    }

    /**
     * A user counts as a service admin when Creator marks them super admin or the service org
     * lists them as a moderator. Non-ZohoOne failures leave the answer false; an unknown workspace
     * throws.
     */
    @Override
    public boolean isServiceAdmin(long workSpaceId, long zuid) throws ZohoOneException {
        boolean isServiceAdmin = false;
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1}", new Object[]{workSpaceId, zuid});
        try {
            if (isValidWorkspace(workSpaceId)) {
                ZohoCreatorBean zohoCreatorBean = ((ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId)));
                isServiceAdmin = zohoCreatorBean.isSuperAdmin(Long.valueOf(zuid)) || SpaceUtil.isServiceOrgModerator(workSpaceId, zuid);
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. workSpaceId - {0} & zuid - {1} :: isServiceAdmin - {2}", new Object[]{workSpaceId, zuid, isServiceAdmin});
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isServiceAdmin - ", e);
            if (e instanceof ZohoOneException) {
                throw (ZohoOneException) e;
            }
        }
        return isServiceAdmin;
    }

    /**
     * Copies the account's display name, domain and optional contact properties into the
     * workspace's account details and returns the save result. An unknown workspace throws
     * UNSUPPORTED_OPERATION; any other failure returns false.
     */
    @Override
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {
        boolean status = false;
        try {
            if (!isValidWorkspace(zsoid)) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
                throw (new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION));
            }
            String companyName = zAccount.getDisplayName();
            String portalName = zAccount.getDomainName();
            JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
            String websiteURL = (String) zAccount.getProperty("website_url");
            String language = (String) zAccount.getProperty("language");
            String mobile = (String) zAccount.getProperty("mobile");
            String phone = (String) zAccount.getProperty("phone");
            String fax = (String) zAccount.getProperty("fax");
            String timezone = (String) zAccount.getProperty("timezone");
            status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: updateAccount :: addOrUpdateAccountDetails - ", e);
            if (e instanceof ZohoOneException) {
                throw (ZohoOneException) e;
            }
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - {0}", new Object[]{status});
        return status;
    }

    /**
     * To update team members and their permissions
     *
     * @param zohoOneURI    - wrapper for zoho one account url
     * @param workSpaceId       - zoho creator zid
     * @param members       - members list with their permissions
     * @return true if success
     * @throws ZohoOneException - throws if any issue on updating members
     */
    @SuppressWarnings("unchecked")
    public boolean updateMembers(ZohoOneURI zohoOneURI, long workSpaceId, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
        // Builds one OrgUser per member with ACCEPTED status, privileges, account permission and,
        // unless skip_departments is set, per-app privileges. On C5, app-admin assignments on
        // permission-model apps are first turned into app ownership transfers. All users are then
        // shared in one batch that continues past per-user errors. Returns true when sharing
        // completes and false when the failure is not a mapped user error.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateMembers IN. zid - {0} & members - {1} & jsonParams - {2}", new Object[]{workSpaceId, members, jsonParams});
        try {
            if(!isValidWorkspace(workSpaceId)){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Invalid Workspace");
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));

            UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();
            IAMHelper iamHelper = IAMHelperImpl.getInstance();

            // Optional flags. skip_departments ignores per-app data and is passed to sharing.
            // skip_no_permission is passed through as is. A filter_currentuser zuid turns on
            // current-user validation in the sharing context.
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : Boolean.FALSE;
            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : Boolean.FALSE;
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;

            Set<User> users = new HashSet<>();

            PublicUserHelper publicUserHelper = PublicUserHelperImpl.getInstance();
            // The version is read before the loop because app-admin assignments are refused for C6
            // accounts further down.
            boolean isC6Account = publicUserHelper.getCreatorVersion(workSpaceId).equals(Workspace.CreatorVersion.CREATOR_6);
            HashMap<Long, List<Long>> userIdVsAppId = new HashMap<>();

            // The whole member loop runs in one bite on the workspace. users and userIdVsAppId are
            // filled inside the lambda and read after it returns.
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                UserFnBeanHelper userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
                for (ZohoOneAccountMember member : members) {
                    Long zuid = member.getZuid();
                    Long userIdFromZuid = zohoCreatorBean.getUserIdFromZuid(zuid);
                    JSONArray departments = member.getDepartments();
                    JSONObject permission = (JSONObject) member.getProperty("permission");
                    JSONArray privileges = member.getProperty("privileges") != null ? (JSONArray) member.getProperty("privileges") : null;
                    OrgUser.Builder orgUserBuilder = new OrgUser.Builder();
                    orgUserBuilder.withZuid(zuid);
                    orgUserBuilder.withEmail(iamHelper.getEmail(zuid));
                    orgUserBuilder.withInvitationStatus(User.InvitationStatus.ACCEPTED);
                    // A known user's stored permission value is passed to setOrgUserPrivileges; a
                    // zuid with no Creator user passes 0.
                    userFnBeanHelper.setOrgUserPrivileges(privileges, orgUserBuilder, userIdFromZuid != null ? userPermissionsProcessor.getPermissionByUserId(userIdFromZuid) : 0);
                    userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder);
                    if (!skip_departments) {
                        if (departments != null) {
                            List<Long> appIdsToChangeOwner = new ArrayList<>();
                            for (int i = 0; i < departments.length(); i++) {
                                JSONObject applicationJson = departments.getJSONObject(i);
                                Long appId = applicationJson.getLong("department_id");
                                // Per app: on a permission-model app, sharing to the admin profile
                                // means an ownership transfer for a non-owner and no app
                                // privilege, while any other profile gives a normal app privilege.
                                // On other apps, a privilege is set unless the member is shared as
                                // admin and already owns the app. Example: permission-model app,
                                // admin profile, not owner means ownership transfer only.
                                boolean isPermissionModelApp = zohoCreatorBean.getApplication(appId).isPermissionModelApp();
                                boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(applicationJson);
                                boolean isAppOwnerForTheApp = isMemberSharedToAdminProfile && zohoCreatorBean.getApplication(appId).getResource().getApplicationOwnerEntity().getUserId().equals(userIdFromZuid);
                                if (isPermissionModelApp && isMemberSharedToAdminProfile && !isAppOwnerForTheApp) {
                                    appIdsToChangeOwner.add(appId);
                                }
                                if ((isPermissionModelApp && !isMemberSharedToAdminProfile) || (!isPermissionModelApp && !isAppOwnerForTheApp)) {
                                    OrgUser.Creator.AppPrivilege appPrivilege = userFnBeanHelper.getCreatorAppPrivileges(applicationJson).build();
                                    orgUserBuilder.withCreatorAppPrivilege(appId, appPrivilege);
                                }
                            }
                            if (!appIdsToChangeOwner.isEmpty()) {
                                userIdVsAppId.put(userIdFromZuid, appIdsToChangeOwner);
                            }
                        }
                    }
                    users.add(orgUserBuilder.build());
                }
            }));
            // Ownership transfers run before sharing, one _REQUIRES bite per user, and each
            // validates the user's permission before transferring. A C6 account rejects the whole
            // request here, before anything is shared.
            if (!userIdVsAppId.isEmpty()) {
                if (isC6Account) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "App Administrators cannot be assigned in a C6 Account");
                }
                for (Long userId : userIdVsAppId.keySet()) {
                    List<Long> appIds = userIdVsAppId.get(userId);
                    if (!appIds.isEmpty()) {
                        MangoBean.newBiter(String.valueOf(workSpaceId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow(() -> {
                            AppOwnerTransferManager c5AppOwnerChangeManager = AppOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_5);
                            c5AppOwnerChangeManager.validateUserPermission(appIds, userId);
                            c5AppOwnerChangeManager.transferAppOwnership(appIds, userId);
                        }));
                    }
                }
            }

            // sendInvite is off and abortExecutionOnError is false, so one user's failure does not
            // stop the others. Current-user validation is skipped unless filter_currentuser was
            // given.
            MultipleAppUserSharingContext.Builder appUserSharingContextBuilder = new MultipleAppUserSharingContext.Builder();
            appUserSharingContextBuilder.setSendInvite(Boolean.FALSE);
            appUserSharingContextBuilder.setUsers(users);
            appUserSharingContextBuilder.setSkipDepartment(skip_departments);
            appUserSharingContextBuilder.setSkipCurrentUserValidation(filter_currentuser == null);
            appUserSharingContextBuilder.setSkipNoPermission(skip_no_permission);
            appUserSharingContextBuilder.abortExecutionOnError(Boolean.FALSE);
            MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_CONFIRMED_USER_HANDLER);
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
                fnBeanManager.executeUserSharing();
            }));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler updateMembers :: ZID - " + workSpaceId, e);
            // Only a UserException cause is mapped to a Zoho One error, based on its code: user
            // limit, an app whose share migration has started (named in the message) and domain
            // policy. Any other failure, including a ZohoOneException thrown earlier in the try,
            // ends with false.
            if (e.getCause() instanceof UserException) {
                Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
                UserException userException = (UserException) e.getCause();
                LOGGER.log(Level.SEVERE, "User Exception Error Code :: " + userException.getErrorCode().toString());
                if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.USER_LIMIT_REACHED) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
                    try {
                        ZohoCreatorBean zohoCreatorBean = null;
                        // The app named in the message comes from the exception's APPLICATION_ID
                        // error info. Failing to resolve it gives UNKNOWN_ERROR.
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
                        Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID");
                        ZCApplication app = zohoCreatorBean.getZCApplication(appId);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
                    } catch (ZohoOneException zohoOneException) {
                        // the migration message above must reach the caller as it is
                        throw zohoOneException;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                } else if (userException.getErrorCode() == com.zoho.creator.authz.internal.chain.commons.Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!.");
                }
            }
        }
        return false;
    }

    /**
     * To update pending members and their permissions
     *
     * @param zohoOneURI    - wrapper for zoho one account url
     * @param workSpaceId       - zoho creator zid
     * @param member        - member with their permissions
     * @return true if success
     * @throws ZohoOneException - throws if any issue on updating permission
     */
    @SuppressWarnings("unchecked")
    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long workSpaceId, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
        // Adds or updates one invited, not yet confirmed, user by email with account permission,
        // privileges and per-app privileges, then shares them in a batch that stops at the first
        // error. Returns true on success. Every failure ends in a ZohoOneException: mapped from a
        // UserException cause by handleUserException, or UNSUPPORTED_OPERATION otherwise.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}", new Object[]{workSpaceId, firstName, lastName, emailId, member, params});
        try {
            if(!isValidWorkspace(workSpaceId)){
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Invalid Workspace");
            }
            // A missing or malformed email is rejected before any bean lookup or sharing happens.
            if(emailId == null || !Validation.isValidEmailAddress(emailId)){
                throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.INVALID_INPUT,"Invalid EmailId");
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(workSpaceId));
            UserPermissionsProcessor userPermissionsProcessor = UserPermissionsProcessorImpl.getInstance();

            JSONArray departments = member.getDepartments();
            JSONObject permission = (JSONObject) member.getProperty("permission");
            JSONArray privileges = member.getProperty("privileges") != null ? (JSONArray) member.getProperty("privileges") : null;

            boolean skip_departments = params != null && params.has("skip_departments") ? params.getBoolean("skip_departments") : Boolean.FALSE;
            Boolean skip_no_permission = params != null && params.has("skip_no_permission") ? params.getBoolean("skip_no_permission") : Boolean.FALSE;
            Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;

            Set<User> users = new HashSet<>();
            Long userId = zohoCreatorBean.getUserIdForEmailId(emailId);
            OrgUser.Builder orgUserBuilder = OrgUser.newBuilder();
            orgUserBuilder.withEmail(emailId);
            orgUserBuilder.withFirstName(firstName);
            orgUserBuilder.withLastName(lastName);
            orgUserBuilder.withInvitationStatus(User.InvitationStatus.INVITED);
            UserFnBeanHelper userFnBeanHelper = UserFnBeanHelperImpl.getInstance();
            userFnBeanHelper.setOrgUserPermission(permission, orgUserBuilder);
            // A known email passes the user's stored permission value to setOrgUserPrivileges; an
            // email with no Creator user passes 0.
            userFnBeanHelper.setOrgUserPrivileges(privileges, orgUserBuilder, userId != null ? userPermissionsProcessor.getPermissionByUserId(userId) : 0);
            if (!skip_departments ) {
                if (departments != null) {
                    for (int i = 0; i < departments.length(); i++) {
                        JSONObject departmemberObj = departments.optJSONObject(i);
                        Long departmemberId = departmemberObj.getLong("department_id");
                        // A pending user cannot be an app administrator. Any department shared to
                        // the admin profile rejects the whole request.
                        boolean isMemberSharedToAdminProfile = userFnBeanHelper.isUserSharedToAdministratorProfile(departmemberObj);
                        if (isMemberSharedToAdminProfile) {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }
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
            // abortExecutionOnError is true here, so the first error for this single user stops
            // the sharing.
            appUserSharingContextBuilder.abortExecutionOnError(Boolean.TRUE);
            MultipleAppUserSharingContext fnBeanBaseContext = appUserSharingContextBuilder.build(AuthFnBeanAction.CreatorUserSharingAction.ZOHO_ONE_PENDING_USER_HANDLER);
            MangoBean.newBiter(String.valueOf(workSpaceId)).bite(LuckyLambdas.rethrow(() -> {
                AuthFnBeanManager fnBeanManager = new AuthFnBeanManager(fnBeanBaseContext);
                fnBeanManager.executeUserSharing();
                // After execution, the response is read back from the context. On a partial
                // success, a secondary-email restriction for any user is raised as a UserException
                // so that handleUserException can give it a specific message.
                AppFnBResponse userFnBResponse = (AppFnBResponse) fnBeanBaseContext.getFnBeanResponse();
                FnBResponse.Status status = userFnBResponse.getStatus();
                if (status.equals(FnBResponse.Status.PARTIAL_SUCCESS)) {
                    Map<User, com.zoho.creator.authz.internal.chain.commons.Error.ErrorCode> userErrorCodeMap = userFnBResponse.getUserErrorCodeMap();
                    for (User user : userErrorCodeMap.keySet()){
                        if ((userErrorCodeMap.get(user)).equals(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED)){
                            throw new UserException(com.zoho.creator.authz.internal.chain.commons.Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED, "Secondary email cannot be added");
                        }
                    }
                }
            }));
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler UpdatePendingMember :: ZID - " + workSpaceId, e);
            if (e.getCause() instanceof UserException) {
                UserException userException = (UserException) e.getCause();
                LOGGER.log(Level.SEVERE, "User Exception Error Code :: " + userException.getErrorCode().toString());
                handleUserException(userException, workSpaceId, emailId);
            }
        }
        // Reached on success paths that did not return and on every failure that
        // handleUserException did not map.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Maps a Creator UserException to Zoho One error codes: invalid input, migration in progress
     * (localized text), operation not permitted or not authorized to share, secondary email (two
     * localized lines), an app whose migration has started (with the app name) and domain policy
     * (with the email). For any other code it returns normally, and the caller throws its own
     * default.
     */
    private void handleUserException(UserException userException, long zid, String emailId) throws ZohoOneException {
        Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        if (userException.getErrorCode() == Error.OrgUserErrorCode.INVALID_INPUT) {
            throw new ZohoOneException(ErrorCode.INVALID_REQUST_DATA);
        }
        if (userException.getErrorCode() == Error.GeneralErrorCode.C5_C6_MIGRATION_IS_IN_PROGRESS) {
            throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
        }
        if (userException.getErrorCode() == Error.GeneralErrorCode.OPERATION_NOT_PERMITTED) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.SECONDARY_EMAIL_USER_ADDITION_RESTRICTED) {
            throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg")+"\n"+AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg")); //No I18N
        }
        if (userException.getErrorCode() == Error.GeneralAppUserErrorCode.CANNOT_ADD_USER_TO_SHARE_MIGRATION_INITIATED_APP) {
            // APPLICATION_ID from the exception's error info names the app in the message. The
            // ZohoOneException built inside this try is rethrown as is; a failed lookup becomes
            // UNKNOWN_ERROR.
            try{
                ZohoCreatorBean zohoCreatorBean = null;
                zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                Long appId = (Long) userException.getErrorInfo().get("APPLICATION_ID"); // No I18N
                ZCApplication app = zohoCreatorBean.getZCApplication(appId);
                throw new ZohoOneException(ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
            }
            catch (ZohoOneException ex) {
                throw ex;
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: Exception occured in validating shareMigration Error code", ex);
                throw new ZohoOneException(ErrorCode.UNKNOWN_ERROR);
            }
        }
        if (userException.getErrorCode() == Error.GeneralAppUserErrorCode.DOMAIN_POLICY_VIOLATION) {
            throw new ZohoOneException(ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - " + emailId); // No I18N
        }
        if (userException.getErrorCode() == Error.OrgUserErrorCode.USER_NOT_AUTHORIZED_TO_SHARE_APP) {
            throw new ZohoOneException(ErrorCode.UNAUTHORIZED);
        }

    }


    /**
     * Builds the permission info of the given Zoho users in the workspace.
     */
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long workSpaceId, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
        // Only the "general" action is handled; any other returns an empty list. For each zuid
        // found in the workspace, one JSON of account permissions is added, plus departments when
        // include_departments is set. Zuids with no Creator user are skipped. Any exception,
        // including an unknown workspace, is logged, and the list built so far is returned.
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - {0} & action - {1} & zuids - {2} & params - {3}",new Object[]{workSpaceId, action, Arrays.toString(zuids), params});
        List<JSONObject> membersInfo = new ArrayList<>();
        switch (action) {
            case "general":
                try{
                    if (!isValidWorkspace(workSpaceId)) {
                        JSONObject orgUserPermissionInfo = new JSONObject();
                        membersInfo.add(orgUserPermissionInfo);
                        break;
                    }

                    // filter_currentuser names the viewing user. Without it the viewer is taken to
                    // be the Zoho One org admin, with user id 0 and no app restriction.
                    boolean includeDepartments = Objects.nonNull(params) && params.optBoolean("include_departments");
                    Long permittedDepartmentsZuid = Objects.nonNull(params) && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler#getMembersInfo | MemberAction.GENERAL | workSpaceId: {0}, includeDepartments: {1}, permittedDepartmentsZuid: {2}", new Object[]{workSpaceId, includeDepartments, permittedDepartmentsZuid});

                    MangoBean mangoBean = MangoBean.newBiter(String.valueOf(workSpaceId));
                    // Without a current user filter the caller is treated as the Zoho One org admin
                    boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
                    Long loginUserId = isZohoOneOrgAdmin ? Long.valueOf(0L) : mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
                    // A viewer zuid with no Creator user in this workspace gets an empty list
                    // rather than an error.
                    if (!isZohoOneOrgAdmin && Objects.isNull(loginUserId)) {
                        return membersInfo;
                    }

                    Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(workSpaceId);
                    boolean isC6Version = (creatorVersion == Workspace.CreatorVersion.CREATOR_6);

                    ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
                    boolean isZohoOneAssociatedWorkspace = Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
                    boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version && mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, workSpaceId);
                    // The viewer counts as admin when they are the org admin, or, on C6, when they
                    // are super admin or have all permissions enabled. On C5 only the org admin
                    // counts.
                    boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && (mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) || mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId)));

                    LoginUserWorkspaceContext.Builder loginUserWorkspaceContextBuilder = LoginUserWorkspaceContext.newBuilder(workSpaceId)
                            .withLoginUserId(loginUserId)
                            .withIsLoginUserAdmin(isLoginUserAdmin)
                            .withCreatorVersion(creatorVersion)
                            .withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
                            .withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed)
                            .withIncludeDepartments(includeDepartments);

                    // Non-admin viewers who ask for departments see only the production apps they
                    // maintain. That list is kept in the context and later limits each user's app
                    // permission contexts.
                    if (includeDepartments && !isLoginUserAdmin) {
                        List<Long> productionAppIds = mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppIds(loginUserId, isZohoOneUserManagementAllowed, creatorVersion));
                        loginUserWorkspaceContextBuilder.withAppMaintainerProductionAppIds(productionAppIds);
                    }

                    LoginUserWorkspaceContext loginUserWorkspaceContext = loginUserWorkspaceContextBuilder.build();
                    // Built once and shared as the fallback context for every user in the loop.
                    OrgUserPermissionContext defaultPermissionContext = OrgUserPermissionContext.newBuilder(creatorVersion).build();
                    for(Long zohoUserId : zuids) {
                        Optional<OrgUserContext> userContext = mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserContext(zohoUserId));

                        if(!userContext.isEmpty()) {
                            OrgUserContext orgUserContext = userContext.get();
                            OrgUser orgUser = orgUserContext.getOrgUser();
                            long userId = orgUserContext.getUserId();
                            // Super admins and account administrators always get the default
                            // permission context. Other users take a context resolved from their
                            // app contexts when departments are included, otherwise their stored
                            // context, otherwise the default.
                            boolean isSuperAdminOrAdministrator = orgUser.getRole() == OrgUser.Role.SUPER_ADMIN || ZohoOneCreatorUtil.hasPermission(orgUser.getAccountPermissions(), OrgUser.Permission.ADMINISTRATOR);
                            List<OrgAppUserPermissionContext> orgAppUserPermissionContexts = includeDepartments ? mangoBean.sourBite(() -> orgAppUserPermissionHelper.getUserAssociatedAppPermissionContexts(userId, loginUserWorkspaceContext.getAppMaintainerProductionAppIds(), creatorVersion)) : Collections.emptyList();
                            OrgUserPermissionContext orgUserPermissionContext;
                            if (isSuperAdminOrAdministrator) {
                                orgUserPermissionContext = defaultPermissionContext;
                            } else {
                                Optional<OrgUserPermissionContext> resolvedPermissionContext = includeDepartments ? ZohoOneCreatorUtil.getOrgUserPermissionContext(orgAppUserPermissionContexts, creatorVersion) : Optional.empty();
                                orgUserPermissionContext = resolvedPermissionContext.isPresent() ? resolvedPermissionContext.get() : mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserPermissionContext(userId, creatorVersion)).orElse(defaultPermissionContext);
                            }

                            JSONObject orgUserPermissionInfo = new JSONObject();
                            ZohoOneCreatorUtil.buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, zohoUserId, orgUserPermissionInfo);
                            if(includeDepartments) {
                                orgUserPermissionInfo.put("departments", ZohoOneCreatorUtil.buildDepartmentPermissionInfo(loginUserWorkspaceContext, orgAppUserPermissionContexts, userId));
                            }
                            membersInfo.add(orgUserPermissionInfo);
                        }
                    }
                }
                catch(Exception ex){
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - " + workSpaceId + ". Exception - " + ex.getMessage(), ex);
                }
                break;
            default:
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: membersInfo - {0}", new Object[]{membersInfo.toString()});
        return membersInfo;
    }

	/**
	 * Same flow as the zuid overload, but users are resolved by email and the email is passed to
	 * buildOrgUserPermissionInfo. Emails with no Creator user are skipped, and actions other than
	 * "general" return an empty list.
	 */
	public List<JSONObject> getMembersInfo(ZohoOneURI requestURI, long accountId, String action, JSONObject requestJson, String[] emailIds) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{accountId, action, Arrays.toString(emailIds), requestJson});
		List<JSONObject> membersInfo = new ArrayList<>();
		switch(action)
		{
			case "general":
				try
				{
					if(!isValidWorkspace(accountId))
					{
						membersInfo.add(new JSONObject());
						break;
					}

					boolean includeDepartments = Objects.nonNull(requestJson) && requestJson.optBoolean("include_departments");
					Long permittedDepartmentsZuid = Objects.nonNull(requestJson) && requestJson.has("filter_currentuser") ? requestJson.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler#getMembersInfo | MemberAction.GENERAL | workSpaceId: {0}, includeDepartments: {1}, permittedDepartmentsZuid: {2}", new Object[]{accountId, includeDepartments, permittedDepartmentsZuid});

					MangoBean mangoBean = MangoBean.newBiter(String.valueOf(accountId));
					// Without a current-user filter the request comes from the Zoho One org admin
					boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
					Long loginUserId = isZohoOneOrgAdmin ? 0L : mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
					// Continues for the org admin or for a viewer known in this workspace; an
					// unknown viewer gets the empty list.
					if(isZohoOneOrgAdmin || !Objects.isNull(loginUserId))
					{
						Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(accountId);
						boolean isC6Version = creatorVersion == Workspace.CreatorVersion.CREATOR_6;

						ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
						boolean isZohoOneAssociatedWorkspace = Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
						boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version && mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, accountId);
						boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && (mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) || mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId)));

						LoginUserWorkspaceContext.Builder loginUserWorkspaceContextBuilder = LoginUserWorkspaceContext.newBuilder(accountId).withLoginUserId(loginUserId)
										  .withIsLoginUserAdmin(isLoginUserAdmin).withCreatorVersion(creatorVersion)
										  .withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
										  .withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed).withIncludeDepartments(includeDepartments);

						if(includeDepartments && !isLoginUserAdmin)
						{
							List<Long> productionAppIds = mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppIds(loginUserId, isZohoOneUserManagementAllowed, creatorVersion));
							loginUserWorkspaceContextBuilder.withAppMaintainerProductionAppIds(productionAppIds);
						}

						LoginUserWorkspaceContext loginUserWorkspaceContext = (LoginUserWorkspaceContext) loginUserWorkspaceContextBuilder.build();
						OrgUserPermissionContext defaultPermissionContext = (OrgUserPermissionContext) OrgUserPermissionContext.newBuilder(creatorVersion).build();

						for(String emailId : emailIds)
						{
							Optional<OrgUserContext> userContext = mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserContext(emailId));
							if(!userContext.isEmpty())
							{
								OrgUserContext orgUserContext = userContext.get();
								OrgUser orgUser = orgUserContext.getOrgUser();
								long userId = orgUserContext.getUserId();

								boolean isSuperAdminOrAdministrator = orgUser.getRole() == OrgUser.Role.SUPER_ADMIN || ZohoOneCreatorUtil.hasPermission(orgUser.getAccountPermissions(), OrgUser.Permission.ADMINISTRATOR);
								List<OrgAppUserPermissionContext> orgAppUserPermissionContexts = !includeDepartments ? Collections.emptyList() : mangoBean.sourBite(() -> orgAppUserPermissionHelper.getUserAssociatedAppPermissionContexts(userId, loginUserWorkspaceContext.getAppMaintainerProductionAppIds(), creatorVersion));

								OrgUserPermissionContext orgUserPermissionContext;
								if(isSuperAdminOrAdministrator)
								{
									orgUserPermissionContext = defaultPermissionContext;
								}
								else
								{
									// With departments included, the app contexts may resolve a
									// permission context. Otherwise, or when they resolve none,
									// the stored context is used, and the default when that is
									// absent too.
									Optional<OrgUserPermissionContext> resolvedPermissionContext = !includeDepartments ? Optional.empty() : ZohoOneCreatorUtil.getOrgUserPermissionContext(orgAppUserPermissionContexts, creatorVersion);
									orgUserPermissionContext = resolvedPermissionContext.isPresent() ? resolvedPermissionContext.get() : (OrgUserPermissionContext) mangoBean.sourBite(() -> orgUserPermissionHelper.getOrgUserPermissionContext(userId, creatorVersion)).orElse(defaultPermissionContext);
								}

								JSONObject orgUserPermissionInfo = new JSONObject();
								ZohoOneCreatorUtil.buildOrgUserPermissionInfo(loginUserWorkspaceContext, orgUser, orgUserPermissionContext, emailId, orgUserPermissionInfo);

								if(includeDepartments)
								{
									orgUserPermissionInfo.put("departments", ZohoOneCreatorUtil.buildDepartmentPermissionInfo(loginUserWorkspaceContext, orgAppUserPermissionContexts, userId));
								}

								membersInfo.add(orgUserPermissionInfo);
							}
						}
					}
					else
					{
						return membersInfo;
					}
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - " + accountId + ". Exception - ", ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: membersInfo - {0,e}", membersInfo.toString());
		return membersInfo;
	}

	/**
	 * Transfers workspace ownership to the given member. The transfer is initiated by the current
	 * IAM user and replaces the current super admin. Validation and transfer run in separate bites
	 * (_SUPPORTS, then _REQUIRES), so nothing transfers if validation fails. Returns true on
	 * success. Two transfer errors get localized messages; any other failure becomes
	 * UNKNOWN_ERROR.
	 */
	public boolean changeOwner(ZohoOneURI requestURI, long accountId, ZohoOneAccountMember newOwnerInfo, JSONObject requestJson) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - zohoOneUri :: {0}, workspaceId :: {1}, zohoOneAccountMember :: {2}, params :: {3}", new Object[]{requestURI, accountId, newOwnerInfo, requestJson});
		try
		{
			// A null member is rejected with INVALID_REQUST_DATA. That exception leaves through
			// the first catch, so the second catch can read newOwnerInfo safely.
			if(!Objects.nonNull(newOwnerInfo))
			{
				throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
			}

			Workspace.BundleOrgType bundleOrgType = SpaceUtil.isZohoOneAssociatedAccount(accountId) ? Workspace.BundleOrgType.ZOHO_ONE_BUNDLE : Workspace.BundleOrgType.CREATOR_BUNDLE;
			// User validation is on only for workspaces that are not tied to the Zoho One bundle.
			boolean isUserValidationRequired = (bundleOrgType != Workspace.BundleOrgType.ZOHO_ONE_BUNDLE);
			Workspace.CreatorVersion creatorVersion = SpaceUtil.isC6Account(accountId) ? Workspace.CreatorVersion.CREATOR_6 : Workspace.CreatorVersion.CREATOR_5;
			long initiatingOrgOwnerZohoUserId = CreatorIAMUtil.getCurrentZuid();
			long existingOrgOwnerZohoUserId = MangoBean.newBiter(String.valueOf(accountId)).bite(LuckyLambdas.rethrow(ZCAccountUsers.getInstance()::getSuperAdminZuid));
			long proposedOrgOwnerZohoUserId = newOwnerInfo.getZuid();

			OrgOwnerTransferContextImpl orgOwnerTransferContext = OrgOwnerTransferContextImpl.newBuilder(accountId).setUserValidationRequired(isUserValidationRequired)
														.withInitiatingOrgOwnerZohoUserId(initiatingOrgOwnerZohoUserId)
														.withExistingOrgOwnerZohoUserId(existingOrgOwnerZohoUserId)
														.withProposedOrgOwnerZohoUserId(proposedOrgOwnerZohoUserId)
														.withCreatorVersion(creatorVersion)
														.withBundleOrgType(bundleOrgType).build();

			MangoBean.newBiter(String.valueOf(accountId), TransactionType._SUPPORTS).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) given -> AuthManager.getOrgOwnerFnBean().validateOrg((OrgOwnerTransferContext) given)), orgOwnerTransferContext);
			MangoBean.newBiter(String.valueOf(accountId), TransactionType._REQUIRES).bite(LuckyLambdas.rethrow((LuckyLambdas.ThrowingConsumer) given -> AuthManager.getOrgOwnerFnBean().transferOrgOwnership((OrgOwnerTransferContext) given)), orgOwnerTransferContext);
		}
		catch(ZohoOneException exception)
		{
			LOGGER.log(Level.SEVERE, exception, () -> MessageFormat.format("[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}", accountId, Objects.nonNull(newOwnerInfo) ? newOwnerInfo.getZuid() : null));
			throw exception;
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.SEVERE, exception, () -> MessageFormat.format("[OrgOwnershipTransfer] : changeOwner - exception occurred for workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}", accountId, newOwnerInfo.getZuid()));
			// The transfer error arrives as the cause of the wrapping exception. An owner who
			// already owns another workspace, or a transfer to oneself, each get a message from
			// the MessageResources bundle in the request's locale. Other codes fall through to
			// UNKNOWN_ERROR.
			if((exception.getCause() instanceof OrgOwnerTransferException))
			{
				OrgOwnerTransferException.InternalErrorCode errorCode = ((OrgOwnerTransferException) exception.getCause()).getErrorCode();
				switch(errorCode)
				{
					case PROPOSED_ORG_OWNER_ALREADY_OWNS_A_DIFFERENT_WORKSPACE:
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.already"));
					case SELF_OWNERSHIP_TRANSFER_DENIED:
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR).setErrorMessage(ResourceBundle.getBundle("MessageResources", SecurityUtil.getCurrentRequest().getLocale()).getString("zc.accountsetup.users.superadmin.one.own"));
				}
			}
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
		LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : changeOwner - workspaceId :: {0}, proposedOrgOwnerZohoUserId :: {1}, transferOrgOwnership :: {2}", new Object[]{accountId, newOwnerInfo.getZuid(), true});
		return true;
	}

	/**
	 * Answers read queries chosen by action and always starts from is_creator_c6. Most cases catch
	 * their own errors, so a failed case returns the JSON with only what was added before the
	 * failure; "privileges" throws a RuntimeException instead. "customapp_members" and
	 * "get_gallery_apps" replace the whole JSON, dropping is_creator_c6. An unknown action returns
	 * only is_creator_c6.
	 */
	@SuppressWarnings("squid:S3776")
	@Override
	public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - {0}, space id - {1}",new Object[] {action, zid});
		JSONObject infoJSON = new JSONObject();
		infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
		switch (action) {
		case "info":
			try {
				// With validate_owner true, "info" only checks a proposed new owner.
				// new_owner_zuid is run through the C6 owner-transfer manager, and its validation
				// codes decide the result. A missing new_owner_zuid throws INVALID_REQUST_DATA,
				// which this case's catch logs, so the caller gets no owner result.
				if(Objects.nonNull(params) && params.has("validate_owner") && params.getBoolean("validate_owner")) {
					LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - workspaceId :: {0}, action :: {1}, params :: {2}",
							new Object[]{zid,action,params});
					if(params.has("new_owner_zuid")) {
						long proposedOrgOwnerZohoUserId = params.getLong("new_owner_zuid");
						MangoBean bean = MangoBean.newBiter(String.valueOf(zid),TransactionType._SUPPORTS);

						OrgOwnerTransferManager instance = OrgOwnerTransferManager.getInstance(Workspace.CreatorVersion.CREATOR_6);
						// The manager is always the C6 one, whatever the workspace's version. An
						// empty code array gives owner_info.zuid; any codes go into errors
						// instead.
						JSONArray errorCodes = (JSONArray) bean.bite(LuckyLambdas.rethrow(instance::getProposedOrgOwnerValidationErrorCodes),proposedOrgOwnerZohoUserId);

						JSONObject responseJson = new JSONObject();
						if(errorCodes.isEmpty()) {
							responseJson.put("zuid", proposedOrgOwnerZohoUserId);
							infoJSON.put("owner_info", responseJson);
						}
						else {
							infoJSON.put("errors", errorCodes);
						}
						LOGGER.log(Level.SEVERE, "[OrgOwnershipTransfer] : getAccountInfo - Creator Response :: {0,e}",infoJSON);
						break;
					} else {
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
					}
				}
				// Otherwise "info" returns an info object. With include_ui_info it also carries
				// is_old_ui, the inverse of the new-live default.
				boolean include_ui_info = params != null && params.has("include_ui_info") ? params.getBoolean("include_ui_info") : false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - {0}. include_ui_info - {1}", new Object[] {zid, include_ui_info});
				if (isValidWorkspace(zid)) {
					JSONObject uiInfo = new JSONObject();
					if (include_ui_info) {
						boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(Long.toString(zid));
						uiInfo.put("is_old_ui", !isNewLive);
					}
					infoJSON.put("info", uiInfo);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.INFO :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
			}
			break;

		case "departments":
			try {
				// filter_currentuser limits the list to the apps that viewer maintains. The
				// include flags add profiles, roles, or link, owner, member-count, time and URL
				// details to each department.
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
					// As in getMembersInfo, no filter means the org admin with user id 0. An
					// unknown viewer zuid still gets a departments key, holding an empty array.
					boolean isZohoOneOrgAdmin = Objects.isNull(permittedDepartmentsZuid);
					Long loginUserId = isZohoOneOrgAdmin ? Long.valueOf(0L) : (Long) mangoBean.sourBite(zcAccountUsers::getUserIdFromZuid, permittedDepartmentsZuid);
					if (isZohoOneOrgAdmin || !Objects.isNull(loginUserId)) {
						Workspace.CreatorVersion creatorVersion = publicUserHelper.getCreatorVersion(zid);
						boolean isC6Version = creatorVersion == Workspace.CreatorVersion.CREATOR_6;

						ZohoOneOrg zohoOneOrg = ZohoOneUtil.getCurrentZohoOneOrg();
						boolean isZohoOneAssociatedWorkspace =  Objects.nonNull(zohoOneOrg) && zohoOneOrg.isZohoOne();
						boolean isZohoOneUserManagementAllowed = isZohoOneAssociatedWorkspace && isC6Version 
								&& (boolean) mangoBean.sourBite(ZohoOneCreatorUtil::isV6ZODevUserManagementAllowed, zid);

						boolean isLoginUserAdmin = isZohoOneOrgAdmin || (isC6Version && ((boolean) mangoBean.sourBite(() -> zcAccountUsers.isSuperAdmin(loginUserId)) 
								|| ((boolean) mangoBean.sourBite(zcAccountUsers::isAllPermissionsEnabled, loginUserId))));
						LoginUserWorkspaceContext loginUserWorkspaceContext = LoginUserWorkspaceContext.newBuilder(zid)
								.withLoginUserId(loginUserId)
								.withIsLoginUserAdmin(isLoginUserAdmin)
								.withCreatorVersion(creatorVersion)
								.withIsZohoOneAssociatedWorkspace(isZohoOneAssociatedWorkspace)
								.withIsZohoOneUserManagementAllowed(isZohoOneUserManagementAllowed)
								.build();

						// Admins see every production app; other viewers see only the production
						// apps they maintain.
						List<WebApplicationContext> productionAppContexts = isLoginUserAdmin ?
								(List<WebApplicationContext>) mangoBean.sourBite(webApplicationHelper::getAllProductionAppContexts, creatorVersion)
								: (List<WebApplicationContext>) mangoBean.sourBite(() -> webApplicationHelper.getAppMaintainerProductionAppContexts(loginUserId, 
										isZohoOneUserManagementAllowed, creatorVersion));

								// The bean, screen name and base URL are fetched only when
								// department info is requested; otherwise they stay null and are
								// not read.
								ZohoCreatorBean zohoCreatorBean = includeDepartmentInfo ? AppCreatorUtil.getZohoCreatorBean(Long.toString(zid)) : null;
								String screenName = includeDepartmentInfo ? SpaceUtil.getScreenNameFromZid(zid) : null;
								String creatorBaseUrl = includeDepartmentInfo ? DomainUtil.getRebrandBaseUrlForKey("creatorservername") : null;
								for(WebApplicationContext productionAppContext : productionAppContexts) {
									JSONObject departmentInfo = new JSONObject();
									departmentInfo.put("department_id", productionAppContext.getApplicationId());
									departmentInfo.put("department_name", productionAppContext.getApplicationName());
									// C6 apps report staging and, when it is enabled, their
									// development and stage environment apps. C5 apps report
									// whether they use the permission model.
									if (isC6Version) {
										departmentInfo.put("is_creator_c6", true);
										boolean isEnvEnabledApp = productionAppContext.isEnvEnabledApp();
										departmentInfo.put("is_staging_enabled", isEnvEnabledApp);
										if (isEnvEnabledApp) {
											departmentInfo.put("stages", ZohoOneCreatorUtil.buildDepartmentEnvironments(List.of(productionAppContext.getDevEnvApp(),productionAppContext.getStageEnvApp())));
										}
									} else {
										departmentInfo.put("is_c5_app", productionAppContext.isPermissionModelApp());
									}
									if (includeDepartmentProfiles) {
										// The builder call is wrapped so that any Throwable is
										// rethrown unchanged through sneakyThrow and ends in this
										// case's catch.
										departmentInfo.put("profiles", mangoBean.sourBite(() -> {
											try {
												return ZohoOneCreatorUtil.buildDepartmentProfiles(loginUserWorkspaceContext, productionAppContext);
											} catch (Throwable thrown) {
												throw sneakyThrow(thrown);
											}
										}));
									}
									if (includeDepartmentRoles) {
										departmentInfo.put("roles", mangoBean.sourBite(() -> {
											try {
												return ZohoOneCreatorUtil.buildDepartmentRoles(loginUserWorkspaceContext, productionAppContext);
											} catch (Throwable thrown) {
												throw sneakyThrow(thrown);
											}
										}));
									}
									if (includeDepartmentInfo) {
										mangoBean.sourBite(ZohoOneCreatorUtil::buildDepartmentAppIcon, productionAppContext, departmentInfo);
										String appLinkName = productionAppContext.getApplicationLinkName();
										departmentInfo.put("customapp_link_name", appLinkName);
										// owner_zuid comes from the app owner's user row;
										// created_time is in epoch milliseconds. The URLs are
										// base/screen/link and
										// base/appbuilder/screen/link/settings/edit. For example,
										// screen "acme" and link "crm" give base/acme/crm.
										departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(productionAppContext.getApplicationOwnerUserId()).getZuid());
										departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(productionAppContext.getApplicationId(), productionAppContext.isPermissionModelApp(), isActiveMember));
										departmentInfo.put("created_time", productionAppContext.getCreatedTimestamp().getTime());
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
					// Pending users are read only when there is a current Zoho One org; otherwise
					// the array stays empty.
					ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
					if (zorg != null) {
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MyUsers"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "EMAIL_ID"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "STATUS"));
						selectQuery.addSelectColumn(Column.getColumn("MyUsers", "USER_ID"));
						// Selects rows with ROLE "4" and CONFIRMATION_STATUS INVITED, comparing
						// ZUID to 0 with comparator 4 and STATUS to DELETED with comparator 1.
						// Try-with-resources closes the dataset.
						selectQuery.setCriteria(ZCCriteria.get(Column.getColumn("MyUsers", "ZUID"), 0L, 4)
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), User.ActivityStatus.DELETED, 1))
								.and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.INVITED, 0)));
						try (ZCDataSet zcDataSet = (ZCDataSet) MangoBean.newBiter(String.valueOf(zid))
				                .bite(LuckyLambdas.rethrow(() -> CreatorDataAccess.getDBAccess().getDataSet(selectQuery)))) {
							while (zcDataSet.next()) {
								JSONObject userInfo = new JSONObject();
								userInfo.put("email_id", zcDataSet.getValue("EMAIL_ID"));
								String status = (String) zcDataSet.getValue("STATUS");
								boolean isActive = status.equals("Active");
								userInfo.put("is_active", isActive);
								// Here iam_sorg_role is a boolean: whether the user is a
								// service-org moderator.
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
				// filter_currentuser names the viewer. With no filter, or a zuid that has no
				// Creator user, both can_update flags are true; otherwise they follow the viewer's
				// setup permission.
				Long filter_currentuser = params != null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - {0}", new Object[] {filter_currentuser});
				ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
				boolean isZohoOne = zorg != null && zorg.isZohoOne();
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - {0}", new Object[] {isZohoOne});
				JSONObject permissionJSON = new JSONObject();
				// A Zoho One org excludes the subscription permission; any other org, or no org,
				// does not.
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
					permissionJSON.put("can_update_permission", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
					permissionJSON.put("can_update_status", userId != null ? zohoCreatorBean.isSetupPermitted(userId) : true);
					// The account permission flags returned here are fixed to false and do not
					// depend on the viewer.
					JSONObject userPermissionInfo = new JSONObject();
					userPermissionInfo.put("create_application", false);
					userPermissionInfo.put("account_setup", false);
					userPermissionInfo.put("subscription", false);
					permissionJSON.put("permissions", userPermissionInfo);
					infoJSON.put("permissions", permissionJSON);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ", ex);
			}
			break;

		// Lists members that match the filter_* params, split into confirmed users (non-zero zuid)
		// and pending users, with per-app details when filter_departments is given. params must
		// not be null in this case.
		case "filter_members":
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - {0} & params - {1}", new Object[] {zid, params});
			try {
				if (isValidWorkspace(zid)) {
					Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
					MyAppUsersProcessor myAppUsersProcessor = MyAppUsersProcessorImpl.getInstance();
					SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
					userFilterQuery.addSelectColumn(new Column("MyUsers", "*"));
					// Department-based filters need MyAppUsers and Application_Admins joined to
					// MyUsers on USER_ID.
					boolean isFilterCall = params.has("filter_departments") || params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
					if (isFilterCall) {
						Join join = new Join("MyUsers", "MyAppUsers", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
						userFilterQuery.addJoin(join);
						join = new Join("MyUsers", "Application_Admins", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
						userFilterQuery.addJoin(join);
					}

					// Base criteria: eligible roles, STATUS compared to "Deleted" with comparator
					// 1, and ZUID compared to 0 with comparator 4.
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
					// On C6, each department id also brings in its environment app ids, so users
					// of development or stage copies match too. Example: [100] with environments
					// 101 and 102 gives [100, 101, 102]. envIdMap keeps the last department's map
					// for the role filter.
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
						userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers","APPLICATION_ID"), departmentArray.toArray(), 8)
								.or(ZCCriteria.get(new Column("Application_Admins","APPLICATION_ID"), departmentArray.toArray(), 8)));
						if (isC6Account) {
							userFilterCriteria = userFilterCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"),
									departmentArray.toArray(), 8));
							userFilterQuery.addJoin(new Join("MyUsers", "Edit_Mode_User", new String[] { "USER_ID" },
									new String[] { "USER_ID"}, 1));
						}
					}
					Integer permissionVal = 0;
					// Permission filters are bit flags: create_application 1, account_setup 2,
					// subscription 4. The hex text picks which stored PERMISSIONS values to
					// accept. Example: create_application alone gives "1" and matches stored "1"
					// or "3"; create_application with account_setup gives "3" and matches only
					// "3". Users with ROLE "1" pass this filter regardless.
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
					// filter_status accepts "active" or "inactive" and maps them to the stored
					// "Active" and "InActive"; any other value is ignored.
					if (params.has("filter_status")) {
						status = String.valueOf(params.get("filter_status"));
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - {0}", new Object[] { status });
						if ("active".equals(status) || "inactive".equals(status)) {
							status = "active".equals(status) ? "Active" : "InActive";
							userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), status, 0));
						}
					}
					// The CEO role is looked up by level "1" in the first filtered department, so
					// filter_departments must also be given. Without it this fails, and the case's
					// catch leaves filter_members out. When CEO is among the roles on C6, each
					// environment app's "CEO" role is added as well.
					if (params.has("filter_department_roles")) {
						departments_roles = params.getJSONArray("filter_department_roles");
						List<Long> departmentRolesList = new ArrayList<>();
						Roles ceoRole = zohoCreatorBean.getApplication((Long) departments.get(0)).getResource().getRoleEntityByLevel("1");
						Long ceoRoleId = ceoRole != null ? ceoRole.getRoleId() : null;
						for (int i = 0; i < departments_roles.length(); i++) {
							Long roleId = (Long) departments_roles.get(i);
							if (!filterCEORole && Objects.equals(roleId, ceoRoleId)) {
								filterCEORole = true;
							}
							departmentRolesList.add(roleId);
						}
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
					// Uses the first filtered department's "Developer" profile. On C6, choosing it
					// is replaced by the developer profile ids of all filtered departments and
					// their environments.
					if (params.has("filter_department_profiles")) {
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
					// Filtering by the CEO role without a profile filter adds a PROFILE_ID
					// criterion over the developer profile ids, with comparator 9.
					if (filterCEORole && !params.has("filter_department_profiles")) {
						LOGGER.log(Level.SEVERE, "Skipping Developer Profile");
						departmentDeveloperProfilesList = ZohoOneCreatorUtil.getDeveloperProfileList(zid, departmentArray);
						userFilterCriteria = userFilterCriteria
								.and(ZCCriteria.get(new Column("MyAppUsers", "PROFILE_ID"), departmentDeveloperProfilesList.toArray(), 9));
					}
					// "active" keeps users who are active and whose app membership is active, or
					// who are app admins. "inactive" keeps users who are inactive, or whose app
					// membership is inactive, or who are app admins.
					if (params.has("filter_department_status")) {
						departmentStatus = String.valueOf(params.get("filter_department_status"));
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - {0}", new Object[] { departmentStatus });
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
					// Confirmed maps to comparator 1 and pending to 0, both on ZUID against 0. The
					// XOR applies the criterion only when exactly one flag is true, so both true
					// or both false adds no filter.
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

					// The query returns MyUsers rows plus joined rows; only the MyUsers rows are
					// walked, one per user.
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
						// A non-zero ZUID means a confirmed user. iam_sorg_role is 2 for the super
						// admin, 1 for a service-org moderator and 0 otherwise.
						if (zuid != 0) {
							confirmedFlag = true;
							UserObject.put("zuid", zuid);
							UserObject.put("is_active", userStatus);
							int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
							Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
							UserObject.put("iam_sorg_role", userRole);

							JSONObject userPermissionInfo = new JSONObject();
							// C6 reports only is_administrator. C5 reports three flags, all of
							// them true for the super admin.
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

									// For each filtered department on C6: app admins get a fixed
									// admin entry. App users, or users with staging permission,
									// get profile, developer flag or role, status and, for staging
									// apps, one stage entry per environment with access and
									// publish rights. Users who are neither are left out of
									// departments.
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
													// can_publish is checked against the environment app
													// that follows this stage.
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
										// C5 departments list only apps where the user has a
										// membership row, found by the user id for their email.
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
							// Pending users (ZUID 0) are keyed by email, and their super-admin
							// flag is checked by email because they have no zuid yet.
							pendingFlag = true;
							UserObject.put("email_id", email);
							UserObject.put("is_active", userStatus);
							int userRole = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) ? 2 : SpaceUtil.isServiceOrgModerator(zid, zuid) ? 1 : 0 : SpaceUtil.isServiceOrgModeratorByUserId(zid, currentUserId) ? 1 : 0;
							UserObject.put("iam_sorg_role", userRole);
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
					// The users and pending_users keys appear only when at least one row of that
					// kind was found.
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
				// Needs a department_id. The result of getCustomAppMembers replaces the whole
				// infoJSON.
				Long department_id = params != null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()) : null;
				if (department_id != null && isValidWorkspace(zid)) {
					infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid, department_id);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: getAccountInfo :: customapp_members - ", ex);
			}
			break;
		case "privileges":
			try {
				// No workspace check is made here. The CREATE_APP privilege is listed for the org
				// admin (no filter), the super admin or an account administrator; other viewers
				// get no privileges key.
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				Long filterCurrentUser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
				Long loginUserId = filterCurrentUser != null ? zohoCreatorBean.getUserIdFromZuid(filterCurrentUser) : 0L;
				if(filterCurrentUser == null || zohoCreatorBean.isSuperAdmin(filterCurrentUser) || zohoCreatorBean.isAccountAdministrator(loginUserId)) {
					infoJSON.put("privileges", new JSONArray().put(new JSONObject().put("privilege_id", OrgUser.Permission.CREATE_APP.getIntValue())));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			break;
		case "get_gallery_apps":
			try {
				// Gallery apps come from a fixed developer scope id and replace the whole
				// infoJSON.
				if (isValidWorkspace(zid)) {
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

	/**
	 * Sets the workspace logo URL. A false save, an unknown workspace or any other failure is
	 * reported as UNSUPPORTED_OPERATION, so the method either returns true or throws.
	 */
	public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException {
		boolean status = false;
		try {
			if(isValidWorkspace(zid)) {
				status = SpaceUtil.updateLogo(zid, logoURL);
			}
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateLogo - {0}",new Object[]{status});
			if(!status) {
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			return status;
		}
		catch(Exception e)
		{
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
	}

	/**
	 * Handles Zoho One notifications by action: icon asset URLs, migration reads and batch
	 * actions, plan info, account creation and the pricing view. Most cases log and swallow
	 * failures and return whatever JSON was built. create_account and bundle.getSubscriptionInfo
	 * throw ZohoOneException instead, and create_account returns its own result early.
	 */
	public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws  ZohoOneException {
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
		JSONObject infoJSON = new JSONObject();
		JSONArray failedUsers = new JSONArray();
		boolean confirmSuccess = true;
		switch(action) {
			case "custom_application_icon":
				try {
					String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup() ?
						AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getServerName()+"/" :
							AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest())+"://"+PropertiesUtil.StaticResource.getCssServer()+"/";
					String url = serverPrefix + "creator/" + PropertiesUtil.StaticResource.getZCStaticLabel();
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - {0}",new Object[]{url});
					JSONObject customApplicationIconInfo = new JSONObject();
					JSONArray cssList = new JSONArray();
					cssList.put(url+"/css/zc-app-brand.css");
					customApplicationIconInfo.put("css_url", cssList);
					JSONArray fontList = new JSONArray();
					fontList.put(url+"/fonts/zc-app-brand-icons.eot");
					fontList.put(url+"/fonts/zc-app-brand-icons.svg");
					fontList.put(url+"/fonts/zc-app-brand-icons.ttf");
					fontList.put(url+"/fonts/zc-app-brand-icons.woff");
					customApplicationIconInfo.put("font_url", fontList);

					infoJSON.put("custom_application_icon", customApplicationIconInfo);
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - custom_application_icon :: zid - "+zid+". - "+ex.getMessage(),ex);
				}
				break;
			case "migration.fetchPendingUsers":
				try {
					if(isValidWorkspace(zid)) {
						Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
						// Pending users here are rows with ZUID equal to 0 in eligible roles,
						// excluding "Deleted" STATUS through comparator 1.
						Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
						pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8));
						pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
						DataObject pendingUsersDobj = pers.get("MyUsers",pendingUsersCriteria);
						JSONArray pendingUsersList = new JSONArray();
						if ((!pendingUsersDobj.isEmpty()) && (pendingUsersDobj.containsTable("MyUsers"))) {
							Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
							while (pendingUserIterator.hasNext()) {
								Row row = pendingUserIterator.next();
								JSONObject pendingUserInfo = new JSONObject();
								pendingUserInfo.put("email_id",(String)(row.get("EMAIL_ID")));
								String userStatus = String.valueOf(row.get("STATUS"));
								pendingUserInfo.put("is_active", ("Active".equals(userStatus))? Boolean.TRUE: Boolean.FALSE);
								pendingUsersList.put(pendingUserInfo);
							}
						}
						infoJSON.put("pending_users",pendingUsersList);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchPendingUsers - ",ex);
				}
				break;
			case "migration.fetchCustomApps":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
						Map<String,Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
						JSONArray customAppsList = new JSONArray();
						for(WebApplication app: myApps) {
							JSONObject customAppInfo = new JSONObject();
							customAppInfo.put("display_name",app.getApplicationName());
							customAppInfo.put("customapp_id",app.getApplicationId());
							Long appOwnerUserId = appOwnerMap.get(app.getLinkName());
							// The owner zuid falls back to the workspace owner when the app's link
							// name has no owner entry or that user has no row.
							Long appOwnerZuid = appOwnerUserId != null ? zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid() : zohoCreatorBean.getOwnerZuid();
							customAppInfo.put("owner_zuid",appOwnerZuid);
							customAppsList.put(customAppInfo);
						}
						infoJSON.put("apps",customAppsList);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.fetchCustomApps - ",ex);
				}
				break;
			case "migration.confirmInvitation":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						// Each invitation with a known email is confirmed through
						// confirmInvitation; unknown emails and false results go to failed_users.
						// An exception stops the rest of the batch and sets output to false, and a
						// missing invitations array fails the same way.
						JSONArray invitationArray = message != null && message.has("invitations") ? message.getJSONArray("invitations") : null;
						try {
							for(int i=0; i<invitationArray.length(); i++) {
								JSONObject invitationObject = invitationArray.getJSONObject(i);
								long zuid = invitationObject.getLong("zuid");
								String emailId = invitationObject.getString("emailId");
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output",confirmSuccess);
						infoJSON.put("failed_users", failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.confirmInvitation - ",ex);
				}
				break;
			case "migration.changeInvitationStatus":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						JSONArray emailIdsArray = message != null && message.has("emailIds") ? message.getJSONArray("emailIds") : null;
						// is_active defaults to false, so a message without the flag disables the
						// users.
						boolean status = message != null && message.has("is_active") ? message.getBoolean("is_active") : false;
						try {
							for(int i=0; i<emailIdsArray.length(); i++) {
								String emailId = emailIdsArray.getString(i);
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									String[] userEmail = {emailId};
									// Each email goes through changeInvitationStatus on its own,
									// so a user-limit error thrown for one email stops the rest of
									// the batch.
									boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output",confirmSuccess);
						infoJSON.put("failed_users", failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.changeInvitationStatus - ",ex);
				}
				break;
			case "migration.deleteInvitation":
				try {
					if(isValidWorkspace(zid)) {
						ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
						JSONArray emailIdsArray = message != null && message.has("emailIds") ? message.getJSONArray("emailIds") : null;
						try {
							for(int i=0; i<emailIdsArray.length(); i++) {
								String emailId = emailIdsArray.getString(i);
								if(zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
									// Each known email is deleted through deleteInvitation;
									// unknown emails and false results are collected in
									// failed_users.
									boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
									if(!success){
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
						catch(Exception ex) {
							LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ",ex);
							confirmSuccess = false;
						}
						infoJSON.put("output", confirmSuccess);
						infoJSON.put("failed_users",failedUsers);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - migration.deleteInvitation - ",ex);
				}
				break;

			case "plan_info":
				try{
					boolean isPaidPlan = false;
					if(isValidWorkspace(zid)){
						// can_be_migrated mirrors AccountProfile.isPaidPlan(). An unknown
						// workspace throws from isValidWorkspace, which is logged and leaves the
						// JSON empty.
						isPaidPlan = AccountProfile.isPaidPlan();
						infoJSON.put("notification_result", true);
						infoJSON.put("can_be_migrated", isPaidPlan);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ",new Object[]{zid,isPaidPlan});
					break;
				}
				catch (Exception ex){
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: action - plan - ",ex);
					break;
				}
			case "create_account":
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
				// zuid is read before the try, so a missing key escapes as the JSON library's
				// exception rather than a ZohoOneException.
				Long zuid = message.getLong("zuid");
				try {
					CreatorUser adminUser = CreatorIAMUtil.getUserByZuid(zuid);

					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;
					if (creatorUserID != null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
					}
					if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null
						&& SpaceUtil.isWorkspaceCreated(adminUser.getZuid()) != SpaceUtil.NO_SPACE) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!", zuid);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
					}
					if (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) {
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserId(zidDetails.getSpaceIdCreatorUserId());
						if (spaceDetails.getStatus() != null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}", new Object[]{zuid, zidDetails.getSpaceIdCreatorUserId()});
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
						}
					}
					String domainName = message.getString("portal_name");
					String displayName = message.getString("company_name");

					if (!domainName.matches("^(?!\\d+$)[a-z0-9][a-z0-9-_.]{4,28}[a-z0-9]$")) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!", domainName);
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}

					// Unlike createAccount, SignupUtil may rename the portal name after the format
					// check, and only the renamed name is checked for availability and used.
					domainName = SignupUtil.checkAndRenamePortalName(domainName);
					if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!", domainName);
						throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
					}

					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}", new Object[]{domainName,adminUser});

					long zsoid = SignupUtil.createServiceOrg(adminUser, domainName, displayName, true, Workspace.AccountType.CREATOR);

					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					mainContext.setRequest(IAMUtil.getCurrentRequest());
					mainContext.setScreenName(domainName);
					mainContext.setIAMUser(adminUser);
					mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
					mainContext.setSpaceId(Long.toString(zsoid));
					// Uses the default bundle plan, and the admin given in the message as the IAM
					// user rather than the current request user.
					mainContext.setPlan(String.valueOf(AccountProfile.getDefaultBundlePlanNo()));

					WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
					processor.process();

					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}", new Object[]{zsoid,adminUser});

					infoJSON.put("SOID",zsoid);
					infoJSON.put("notification_result",true);
					return infoJSON;
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}", zuid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleNotification :: createAccount - ", ex);
					if (ex instanceof ZohoOneException)
						throw (ZohoOneException) ex;
					else throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			case "bundle.getSubscriptionInfo" :
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}",new Object[]{zid, action, message});
				try{
					// Reports the workspace's pricing view; any failure becomes UNKNOWN_ERROR.
					String pricingVersion = ZohoOneCreatorUtil.getPricingVersion(zid);
					infoJSON.put("pricing_view",pricingVersion);
					infoJSON.put("notification_result",true);
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: pricingVersion zid - {0}", new Object[]{zid});
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler Exception :: handleNotification :: pricingVersion", e);
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			break;
			default:
				break;
		}
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: infoJSON - {0}",new Object[]{infoJSON});
		return infoJSON;
	}
    
    /**
     * Runs write actions on custom apps: delete, rename, install from a marketplace package
     * through a scheduled task, or install a gallery app. Returns false for an unknown action, or
     * when create_custom_app finds no org or no create permission. A ZohoOneException passes
     * through. Other failures become UNKNOWN_ERROR, except in delete and edit, which return false.
     */
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject dataJSON) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}", new Object[]{String.valueOf(zid), action, dataJSON.toString()});

         try {
            switch (action) {

                case "delete_custom_app":
                    try {
                        Long applicationId = dataJSON.getLong("customapp_id");
                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
                        boolean status = Boolean.FALSE;
                        if(isValidWorkspace(zid)) {
                        	ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zid));
                            Long userIdForZuid = loginZuid != null ? zohoCreatorBean.getUserIdFromZuid(loginZuid) : null;
                            String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
                            // Only the app owner, an administrator or an app admin may delete;
                            // anyone else gets UNAUTHORIZED with a message.
                            boolean isAppMaintainer = MangoBean.newBiter(String.valueOf(zid)).<Boolean>bite(LuckyLambdas.rethrow(() -> AppUserHelperImpl.getInstance().isActiveAppMaintainer(applicationId, userIdForZuid, List.of(AppUser.AppMaintainerPermission.APP_OWNER,AppUser.AppMaintainerPermission.ADMINISTRATOR,AppUser.AppMaintainerPermission.APP_ADMIN))));
                            if(isAppMaintainer)   {
                                // C6 apps with environments are deleted through the sandbox bean
                                // by link name; other apps go through CleanupManager with
                                // record-count updates on. In both branches status ends true once
                                // the call returns.
                                if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
                                    SandboxBean sandboxBean = (SandboxBean)BeanUtil.lookup("SandboxBean",Long.toString(zid));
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
                            } else {
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
                            }
                        }
                        return status;
                    } catch(Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        if(ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                        return false;
                    }

                case "edit_custom_app" :
                    try {
                        boolean result = Boolean.FALSE;
                        if (isValidWorkspace(zid)) {
                            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean",Long.toString(zid));
                            Long applicationId = dataJSON.getLong("customapp_id");
                            String newAppName = dataJSON.getString("customapp_name");
                            Long loginZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginZuid});
                            UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                            // With environments, edit access is checked on the development app id,
                            // and the rename goes through renameEnvironmentApplication.
                            boolean isEnvironmentEnabledForApp = SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                            if (userPermissionBean.isApplicationEditModeAcccessible(isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId, loginZuid)) {
                                if (isEnvironmentEnabledForApp) {
                                    zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                                } else {
                                    zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginZuid));
                                }
                                result = Boolean.TRUE;
                            } else {
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                            }
                        }
                        return result;
                    } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        if (ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                        return false;
                    }
                case "create_custom_app":
                    if(isValidWorkspace(zid)) {
                        ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));
                        String sharedBy = dataJSON.getString("sharedBy");
                        ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",sharedBy);
                        // The app limit is read for the sharedBy space, not for this workspace. -1
                        // means unlimited; otherwise a space already at or over its limit is
                        // refused.
                        long appLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                        long currentApp = AppCreatorUtil.getTotalAppCount(sharedBy);
                        if (appLimit != -1L && currentApp >= appLimit) {
                            LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }
                        Long packageId = dataJSON.getLong("packageId");
                        Long loginUserZuid = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                        ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
                        // Needs a Creator org for this workspace and create-app permission for the
                        // login user's email; otherwise the case falls through to false.
                        if (org != null && zohoCreatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                            // Creates a patch from the package's latest published version, owned
                            // by the sharedBy space's owner, described by that version's
                            // description and aimed at this workspace.
                            Long versionId = devBean.getLatestPublishedVersionId(packageId);
                            Long patchId = devBean.createPatch(devBean.getUserIdFromZuid(devBean.getOwnerZuid()), 0L, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                            // Installation runs asynchronously. A MarketPlaceInstallTask is
                            // scheduled 500 ms ahead, with the package, patch, client space and
                            // bundle ids as inputs and a transaction timeout of 1800. A true
                            // result means scheduled, not installed.
                            long execTime = System.currentTimeMillis() + 500L;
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
                            return true;
                        }
                    }
                    return false;
                case "create_gallery_app" :
                    if (!isValidWorkspace(zid)) {
                        return false;
                    }
                    // The gallery app is found by UUID in the fixed developer scope space and
                    // installed into this workspace as the login user. The new app's id is added
                    // to the Zoho One response as app_details.
                    String galleryAppDevSpaceIdStr = DataModelConstants.Z1_GALLERY_APP_DEVELOPER_SCOPE;
                    String galleryAppUUID = dataJSON.optString("gallery_app_uuid", null);
                    long loginUserZuid = CreatorIAMUtil.getCurrentUser().getZuid();
                    if (!ApplicationUtil.isCreateAppPermitted(zid)) {
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                    }
                    try {
                        long galleryAppId = MangoBean.newBiter(galleryAppDevSpaceIdStr).<Long>sourBite(() -> MarketplaceAppsUtil.getAppId(galleryAppUUID));
                        String appLinkName = ZohoOneCreatorUtil.installGalleryAppForZohoOneSpaces(galleryAppDevSpaceIdStr, zid, galleryAppId, loginUserZuid);
                        JSONObject responseJSON = new JSONObject();
                        responseJSON.put("custom_application_id", AppCreatorUtil.getAppId(appLinkName,String.valueOf(zid)));
                        ZohoOneUtil.getZohoOneRepresentation().addCustomProperty("app_details", responseJSON);
                        LOGGER.log(Level.INFO, action + "::: Response: " + ZohoOneUtil.getZohoOneRepresentation().toJSONObject());
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "Exception ::: " + action, exception);
                        if (exception instanceof ZohoOneException) {
                            throw (ZohoOneException) exception;
                        }
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                    return true;
                default:
                    return false;
            }
        } catch (Exception ex) {
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            LOGGER.log(Level.SEVERE, "Exception ::: " + action, ex);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Only ACCOUNT_INFO with READ is listed as callable without authentication.
     */
    @Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> map = new HashMap<>();
        
        ArrayList<ZohoOneUtil.Operation> list = new ArrayList<>();
        list.add(ZohoOneUtil.Operation.READ);
        map.put(ZohoOneUtil.Action.ACCOUNT_INFO, list);
        
        return map;
    }

    @Override
    public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
        return AccountsConstants.OrgType.CREATOR;
    }
    
    /**
     * Never returns false. A workspace whose details are missing or not marked as created throws
     * UNSUPPORTED_OPERATION, and so does any lookup failure. On success it tags the access and
     * application logs with the workspace id and name and, for access logs, the bundle origin.
     */
    private static boolean isValidWorkspace(long workspaceId) throws ZohoOneException {
        boolean isValidWorkSpace = false;
        try {
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            Long spaceIdCreatorUserId = pmmb.getCreatorUserIdByZid(workspaceId);
            ZIDDetails spaceIdDetails = pmmb.getZIDDetailsByCreatorUserId(spaceIdCreatorUserId);
            isValidWorkSpace = (spaceIdDetails != null && spaceIdDetails.getIsWorkspaceCreated());
            if (!isValidWorkSpace) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            // bundleReferer is "ZB" for Creator Plus, "ZO" for Zoho One and "ZD" for Directory,
            // checked in that order; other orgs leave it null.
            String bundleReferer = null, workSpaceName = SpaceUtil.getScreenNameFromZid(workspaceId);
            ZohoOneOrg zohoOneOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
            if (zohoOneOrg.isCreatorPlus()) {
                bundleReferer = "ZB";
            } else if (zohoOneOrg.isZohoOne()) {
                bundleReferer = "ZO";
            } else if (zohoOneOrg.isDirectory()) {
                bundleReferer = "ZD";
            }
            LogClientThreadLocal.addCustomField("access", "_c_zc_scope_id", Long.valueOf(workspaceId));
            LogClientThreadLocal.addCustomField("access", "_c_zc_scope_name", workSpaceName); //No I18N
            LogClientThreadLocal.addCustomField("access", "_c_zc_bundle_origin", bundleReferer); //No I18N
            LogClientThreadLocal.addCustomField("application", "_c_zc_scope_id", Long.valueOf(workspaceId));
            LogClientThreadLocal.addCustomField("application", "_c_zc_scope_name", workSpaceName); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
        return isValidWorkSpace;
    }
    /**
     * Returns ZohoOneCreatorPortalHandler as the client portal handler type.
     */
    public Class<? extends ZOClientPortalHandler> getClientPortalHandlerClass() {
		try {
			return ZohoOneCreatorPortalHandler.class;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

    /**
     * Throws UNSUPPORTED_OPERATION with a message in the request's locale while a C5-to-C6
     * migration is in progress for the workspace. The check runs in a bite on that workspace.
     */
    private static void checkC6MigrationStatus(long workSpaceId) throws ZohoOneException {
        Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
        if (MangoBean.newBiter(String.valueOf(workSpaceId)).<Boolean>bite(LuckyLambdas.rethrow(MigrationUtil::isC5C6MigrationInProgress))) {
            LOGGER.log(Level.SEVERE, "[Log Alert] :: [C5 To C6 Migration] :: [User Addition] :: User Addition is blocked as migration is in progress, Scope Id : {0}", Long.valueOf(workSpaceId));
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, AppCreatorUtil.getMessage(locale, "zc.c5.upgradetoc6.inprogress.desc1"));
        }
    }

    // Throws any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This never returns normally. The RuntimeException return type lets a caller write "throw
        // sneakyThrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }


}
