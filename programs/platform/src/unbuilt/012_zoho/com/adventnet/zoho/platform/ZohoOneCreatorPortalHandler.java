/*
 * Answers the client-portal callbacks of ZOClientPortalHandler by turning each one into Creator
 * portal work for one organization. Most callbacks take the organization id "zsoid" from params,
 * or look it up from the zid through IAM, and run their database work inside a MangoBean biter
 * built from that id. The portal id (zaaid or zid) is mapped to an application id through
 * PortalHelperImpl, which then drives user changes, profile and portal-URL lookups, invitation
 * checks and direct updates to the MyUsers and Customer_Portals tables. Failures are logged and
 * mostly rethrown as ZohoOneException with UNKNOWN_ERROR, and several callbacks do nothing and
 * return false, an empty list, zero or null.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.commons.db.rdbms.enums.TransactionType;
import com.zoho.commons.exception.sql.ZCLSQLException;
import com.zoho.commons.function.LuckyLambdas;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
import com.zoho.creator.authz.exception.PortalException;
import com.zoho.creator.authz.functionbean.config.portal.Configuration;
import com.zoho.creator.authz.internal.helper.PortalHelperImpl;
import com.zoho.creator.authz.internal.integrator.iam.IAMIntegratorImpl;
import com.zoho.creator.authz.internal.manager.PortalUserManagerImpl;
import com.zoho.creator.authz.internal.processor.portal.PortalProcessorImpl;
import com.zoho.creator.authz.portal.PortalConstants;
import com.zoho.creator.authz.portal.bean.PortalUserBean;
import com.zoho.creator.authz.portal.bean.ResponseBean;
import com.zoho.creator.authz.processor.portal.PortalProcessor;
import com.zoho.creator.authz.user.User;
import com.zoho.creator.cpa.exception.LimitationException;
import com.zoho.creator.edit.util.ClientPortalUtil;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.zcaccount.ZCAccountUsers;
import com.zoho.zohoone.ZOClientPortalHandler;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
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

public class ZohoOneCreatorPortalHandler extends ZOClientPortalHandler {

    /**
     * Shared portal processor, read only by createAccount to build the portal.
     */
    PortalProcessor createProcessor = PortalProcessorImpl.getInstance();

    private static final Logger LOGGER = Logger.getLogger(ZohoOneCreatorPortalHandler.class.getName());

    /**
     * Creates the portal from the "cp_org_id", "zsoid" and "app_id" values in params and returns
     * the new portal id (zaaid) made by createPortalForZOne; the URI, account, admins and members
     * arguments are not read. A missing or non-numeric key makes getLong throw, which ends in
     * UNKNOWN_ERROR.
     */
    @Override
    public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
        try {
            Long zaid = params.getLong("cp_org_id");
            Long zsoid = params.getLong("zsoid");
            Long appId = params.getLong("app_id");
            LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: createAccount zaid {0}, zsoid {1}, appId {2}", new Object[] {zaid, zsoid, appId});
            // LuckyLambdas.rethrow lets the processor's checked exceptions leave the lambda, and
            // the cast works because bite hands back the lambda's Long result.
            return (Long) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(()-> {
                Long zaaid = createProcessor.createPortalForZOne(zsoid, appId,zaid);
                LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: createAccount zaaid: {0}", new Object[] {zaaid});
                return zaaid;
            }));
        } catch (Exception e) {
            // Logs the cause when there is one, otherwise the exception itself; either way the
            // caller only sees UNKNOWN_ERROR.
            LOGGER.log(Level.SEVERE, "Exception cause", e.getCause() != null ? e.getCause() : e);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Account updates are not handled: the callback changes nothing and reports false.
     */
    @Override
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zaaid, ZohoOneAccount zohoOneAccount, JSONObject params) throws ZohoOneException {
        return false;
    }

    @Override
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject params) throws ZohoOneException {
        return false;
    }

    /**
     * Finds the portal already linked to the app and returns it keyed by the first zuid, e.g.
     * zuids [11, 22] with portal 900 gives {11=[{"zaaid":900}]}. The "zsoid" and "app_id" reads
     * happen before the try, so a missing key escapes as the JSON exception, not as
     * ZohoOneException.
     */
    @Override
    public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: getUsedAccounts");
        Long zsoid = params.getLong("zsoid");
        Long appId = params.getLong("app_id");
        // Joins the zuids only for the log line, each followed by a comma, so [11, 22] logs as
        // "11,22,"; a null or empty array logs an empty string.
        StringBuilder zuidStringBuilder = new StringBuilder();
        if(zuids != null){
            if (zuids.length > 0) {
            for (Long zuid : zuids) {
                zuidStringBuilder.append(zuid).append(",");
                }
            }
        }

        LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: getUsedAccounts zsoid {0}, appId {1}, params {2}, zuids {3}", new Object[] {zsoid, appId, params, zuidStringBuilder.toString()});
        try{
            Map<Long, List<JSONObject>> zaaidMap = new HashMap<>();

            ZohoCreatorBean zcBean = AppCreatorUtil.getZohoCreatorBean(zsoid.toString());
            ZCApplication zcApplication = zcBean.getZCApplication(appId);
            // Only permission-model apps are accepted; any other app raises a PortalException that
            // the catch below turns into UNKNOWN_ERROR.
            if(!zcApplication.isPermissionModelApp()) {
                throw new PortalException(com.zoho.creator.authz.internal.chain.commons.Error.PortalErrorCode.GENERAL_EXCEPTION, "ZohoOne portal cannot be created in C4 share app: " + zcApplication.getApplicationId());
            }
            // The portal id comes from the app's customer portal entity and stays null when the
            // app has none.
            Long zaaid = zcApplication.getCustomerPortalEntity() != null ? zcApplication.getCustomerPortalEntity().getIamPortalId() : null;
            if(zaaid != null) {
                // Only zuids[0] is used as the key; a null or empty array here throws and ends in
                // UNKNOWN_ERROR.
                zaaidMap.put(zuids[0], List.of(new JSONObject().put("zaaid", zaaid)));
            }

            LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: getUsedAccounts Result {0}", new Object[] {zaaidMap.toString()});

            // When no portal is linked the caller gets null, not an empty map.
            return zaaidMap.isEmpty() ? null : zaaidMap;

        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception cause", e.getCause() != null ? e.getCause() : e);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns portal details chosen by action: "profiles" gives
     * {"profiles":[{"profile_id":..,"profile_name":..}]}, "portal" gives
     * {"portal":{"portal_url":..}}, and any other action gives null. The app id lookup runs before
     * the switch and outside any try, so its failure surfaces as a RuntimeException rather than
     * ZohoOneException.
     */
    @Override
    public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
        Long zsoid = params.getLong("zsoid");
        Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(()-> {
            try {
                return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zid);
            } catch (ZCLSQLException e) {
                throw new RuntimeException(e);
            }
        });
        LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: getAccountInfo : zid : {0}, action {1}, params {2}, zsoid {3}", new Object[] {zid, action, params, zsoid});
        JSONObject infoJSON = new JSONObject();
        // Switching on a String throws NullPointerException when action is null.
        switch (action){
            case "profiles":
                try {
                    ZohoCreatorBean zohoCreatorBean = AppCreatorUtil.getZohoCreatorBeanST(zsoid.toString());
                    JSONArray profilesList = new JSONArray();
                    Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(appId);
                    while (appProfiles.hasNext()) {
                        Profiles profile = appProfiles.next();
                        // Only profiles whose type is 2 are listed; the rest of the app's profiles
                        // are skipped.
                        if(profile.getType().intValue() == 2) {
                            JSONObject profilesInfo = new JSONObject();
                            profilesInfo.put("profile_id", profile.getProfileId());
                            profilesInfo.put("profile_name", profile.getName());
                            profilesList.put(profilesInfo);
                        }
                    }
                    infoJSON.put("profiles", profilesList);
                    LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: Profiles Result : {0}", new Object[] {infoJSON.toString()});
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                }
                break;
            case "portal":
                try {
                // The portal URL is read inside the organization's biter built from zsoid.
                String portalUrl = (String)MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> ClientPortalUtil.getPortalURL(appId)));
                // Map.of rejects null values, so a null URL throws here and ends in UNKNOWN_ERROR.
                infoJSON = new JSONObject().put("portal", new JSONObject(Map.of("portal_url",portalUrl)));
                LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: Portal url Result : {0}", new Object[] {infoJSON.toString()});
                } catch (Exception e){
                    LOGGER.log(Level.SEVERE, e.getMessage(), e.getCause());
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                }
                break;
            default:
                return null;
        }
        return infoJSON;
    }

    /**
     * Turns each member into a PortalUserBean and pushes the whole list to the app's
     * PortalUserManagerImpl in one updateMembers call, returning true unless a domain-restricted
     * failure or an exception occurs. Each bean carries the member's IAM email, display name and
     * zuid, and one app privilege with the member's profile id.
     */
    @Override
    public boolean updateMembers(ZohoOneURI zohoOneURI, long zaaid, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
        try {
            Long zsoid = params.getLong("zsoid");
            Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(()-> {
                try {
                    return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zaaid);
                } catch (ZCLSQLException e1) {
                    throw new RuntimeException(e1);
                }
            });
            LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: updateMembers zsoid {0}, appId {1}, params {2}, zaaid {3}", new Object[] {zsoid, appId, params, zaaid});
            List<PortalUserBean> portalUsers = new ArrayList<>();
            for (ZohoOneAccountMember member: members) {
                CreatorUser user = CreatorUser.getIAMInstance(member.getUser());
                PortalUserBean portalUser = new PortalUserBean.Builder()
                        .withEmail(user.getPrimaryEmail())
                        .withName(user.getDisplayName())
                        .withZuid(user.getZuid())
                        .withInvitationStatus(member.getProperty("is_confirmed").equals(true) ? User.InvitationStatus.ACCEPTED : User.InvitationStatus.INVITED)
                        .addAppPrivilege(appId, PortalUserBean.AppPrivilege.newBuilder().withProfileId(member.getProfileId()).build())
                        .build();
                portalUsers.add(portalUser);
            }

            MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
                ResponseBean responseBean = PortalUserManagerImpl.getInstance(appId).updateMembers(portalUsers);
                LOGGER.log(Level.SEVERE, "updateMembers result: {0}", new Object[] {responseBean.getUIResponseJSON().toString()});
                // Only a PARTIAL_SUCCESS response is inspected; failed users with other error
                // codes are passed over and the method still returns true.
                if(responseBean.getStatus().equals(ResponseBean.Status.PARTIAL_SUCCESS) && responseBean.getFailedUsersList() != null) {
                    for (PortalUserBean failedUser : responseBean.getFailedUsersList()) {
                        // The first failed user with DOMAIN_RESTRICTED stops the loop with
                        // INVALID_DOMAIN and its user-facing message.
                        if (failedUser.getAdditionStatus().equals(PortalUserBean.AdditionStatus.FAILURE) && failedUser.getErrorCode().equals(com.zoho.creator.authz.internal.chain.commons.Error.PortalUserErrorCode.DOMAIN_RESTRICTED)) {
                            ZohoOneException zohoOneException = new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                            zohoOneException.setErrorMessage("Clients with your organization's domain in their email addresses can't be added to the Zoho Creator portal.");
                            throw zohoOneException;
                        }
                    }
                }
            }));
            return true;
        } catch (Exception e) {
            // The specific mappings test the cause of the caught exception, so a ZohoOneException
            // or LimitationException is only recognised when it arrives as that cause; thrown
            // directly it would fall through to UNKNOWN_ERROR.
            Throwable exception = e.getCause();
            LOGGER.log(Level.SEVERE, "Exception Cause: ", exception != null ? exception : e);
            if(exception instanceof ZohoOneException) {
                throw (ZohoOneException) exception;
            } else if(exception instanceof LimitationException) {
                // A LimitationException is reported as MORE_THAN_ALLOWED_MEMBERS with an upgrade
                // message.
                ZohoOneException zohoOneException = new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
                zohoOneException.setErrorMessage("You've reached the maximum limit for adding clients in your current plan. Please upgrade your Zoho Creator subscription to add more clients.");
                throw zohoOneException;
            }
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zaaid, Long[] zuids, boolean isActive, JSONObject params) throws ZohoOneException {
        return false;
    }

    /**
     * Removes one portal user: the zuid is mapped to the Creator user id, and deleteUser runs with
     * source ZOHOONE. The "zsoid" read and the app id lookup sit before the try, so their failures
     * are not converted to ZohoOneException.
     */
    @Override
    public boolean deleteMember(ZohoOneURI zohoOneURI, long zaaid, long zuid, JSONObject params) throws ZohoOneException {
        Long zsoid = params.getLong("zsoid");
        Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(()-> {
            try {
                return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zaaid);
            } catch (ZCLSQLException e1) {
                throw new RuntimeException(e1);
            }
        });
        LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: deleteMember zsoid {0}, appId {1}, params {2}, zaaid {3}, zuid {4}", new Object[] {zsoid, appId, params, zaaid, zuid});
        try {
            Long userId = AppCreatorUtil.getZohoCreatorBean(zsoid.toString()).getUserIdFromZuid(zuid);
            // This biter is built with TransactionType._REQUIRES_NEW, unlike the biters elsewhere
            // in this class, which take only the organization id.
            MangoBean.newBiter(zsoid.toString(), TransactionType._REQUIRES_NEW).bite(LuckyLambdas.rethrow(()-> PortalUserManagerImpl.getInstance(appId, zsoid).deleteUser(userId, Configuration.Source.ZOHOONE)));
            return true;
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception Cause: ", e.getCause() != null ? e.getCause() : e);
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zaaid, String emailId, String name, String inviteeId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
        return false;
    }

    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
        return List.of();
    }

    @Override
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject params, String[] memberKeys) throws ZohoOneException {
        return List.of();
    }

    @Override
    public List<JSONObject> updateMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, List<JSONObject> membersInfo) throws ZohoOneException {
        return List.of();
    }

    /**
     * Marks an invited user as accepted and adds the zuid to the IAM app account for zid. The
     * MyUsers update is issued before the IAM addMember call, so an IAM failure comes after the
     * status change has been sent.
     */
    @Override
    public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZuid, String emailId, JSONObject params) throws ZohoOneException {
        Long zsoid = params.getLong("zsoid");
        LOGGER.log(Level.SEVERE, "ConfirmInvitation zid {0}, zuid {1}, emailId {2}, zsoid {3}", new Object[] {zid, inviteeZuid, emailId, zsoid});
        try {
            return (Boolean)MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
                Long userId = ZCAccountUsers.getInstance().getUserIdFromZuid(inviteeZuid);
                if (userId != null) {
                    UpdateQuery updateQuery = new UpdateQueryImpl("MyUsers");
                    updateQuery.setUpdateColumn("CONFIRMATION_STATUS", "ACCEPTED");
                    // Only the MyUsers row whose USER_ID matches the invitee's user id is changed.
                    updateQuery.setCriteria(ZCCriteria.get(new Column("MyUsers", "USER_ID"), userId, 0));
                    AppCreatorUtil.getPersistence().update(updateQuery);
                    IAMIntegratorImpl.getInstance().getIAMAppAccount(zid).addMember(inviteeZuid);
                    return true;
                } else {
                    // An unknown zuid raises INVALID_VALUE here, but the catch below replaces
                    // every exception with UNKNOWN_ERROR, so callers see UNKNOWN_ERROR.
                    throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_VALUE);
                }
            }));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Cause: ", e.getCause());
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject params) throws ZohoOneException {
        return false;
    }

    @Override
    public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zaaid, String[] emailIds, boolean accepted, JSONObject params) throws ZohoOneException {
        return false;
    }

    /**
     * Domain handling is not supported: both domain callbacks return false without a lookup.
     */
    @Override
    public boolean changeDomainName(ZohoOneURI zohoOneURI, long zaaid, String domainName, JSONObject params) throws ZohoOneException {
        return false;
    }

    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params) throws ZohoOneException {
        return false;
    }

    /**
     * Always answers false, whatever the organization and user ids are.
     */
    @Override
    public boolean isServiceAdmin(long zsoid, long zuid) throws ZohoOneException {
        return false;
    }

    /**
     * Reports whether emailId still has a pending portal invitation for the app behind zid. The
     * organization id is found from zid through the IAM service-org API using Creator's org type,
     * and zid also serves as the portal id for the app lookup.
     */
    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
        try {
            Long zsoid = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgByZAID(CreatorIAMUtil.IAM_ORG_TYPE, zid).getZSOID();
            LOGGER.log(Level.SEVERE, "IsInvitedMember zsoid: {0}, emailId: {1}, zid {2}", new Object[] {zsoid, emailId, zid});
            return (Boolean) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(()-> {
                Long appId = PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zid);
                LOGGER.log(Level.SEVERE, "IsInvitedMember appid: {0}", new Object[] {appId});
                // Joins MyUsers to MyAppUsers on USER_ID and filters by email, app id, the
                // portal-users role and the INVITED status.
                SelectQuery selectQuery = new SelectQueryImpl(new Table("MyUsers"));
                selectQuery.addJoin(new Join("MyUsers", "MyAppUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
                selectQuery.addSelectColumn(new Column("MyUsers", "USER_ID"));
                selectQuery.addSelectColumn(new Column("MyAppUsers", "MYAPPUSER_ID"));
                selectQuery.setCriteria(ZCCriteria.get(new Column("MyUsers", "EMAIL_ID"), emailId, 0)
                        .and(ZCCriteria.get(new Column("MyAppUsers", "APPLICATION_ID"), appId, 0))
                        .and(ZCCriteria.get(new Column("MyUsers", "ROLE"), PortalConstants.ROLE_PORTAL_USERS, 0))
                        .and(ZCCriteria.get(new Column("MyUsers", "CONFIRMATION_STATUS"), User.InvitationStatus.INVITED.getValue(), 0))
                );
                DataObject dataObject = AppCreatorUtil.getPersistence().get(selectQuery);
                LOGGER.log(Level.SEVERE, "IsInvitedMember DOBJ: {0}", new Object[]{dataObject.isEmpty()});
                // A user that matches gives the result a MyUsers table, so containsTable is true
                // only when at least one invited row was found.
                return dataObject.containsTable("MyUsers");
            }));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Cause: ", e.getCause());
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public boolean changeOwner(ZohoOneURI zohoOneURI, long zaaid, ZohoOneAccountMember newOwner, JSONObject params) throws ZohoOneException {
        return false;
    }

    /**
     * Records that the portal with id "portal_zaaid" is now managed by ZOHO_DIRECTORY, inside the
     * biter of "parent_zsoid"; zid and action are not read and the result is always null. Nothing
     * here is caught, so failures leave as unchecked exceptions, not ZohoOneException.
     */
    @Override
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
        Long zsoid = params.getLong("parent_zsoid");
        Long zaaid = params.getLong("portal_zaaid");
        LOGGER.log(Level.SEVERE, "ZohoOne Handler handleNotification::: scopeid : {0}, zaaid : {1}", new Object[]{zsoid.toString(), zaaid.toString()});
        MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl("Customer_Portals");
                // Every Customer_Portals row whose IAM_PORTAL_ID equals the portal id gets the new
                // MANAGED_BY value.
                updateQuery.setUpdateColumn("MANAGED_BY", PortalConstants.MANAGED_BY.ZOHO_DIRECTORY.getValue());
                updateQuery.setCriteria(ZCCriteria.get(new Column("Customer_Portals", "IAM_PORTAL_ID"), zaaid, 0));
                AppCreatorUtil.getPersistence().update(updateQuery);
            } catch (DataAccessException e) {
                throw new RuntimeException(e);
            }
        }));
        return null;
    }

    /**
     * No bundle id is tracked, so the callback returns 0.
     */
    @Override
    public long getBundleID(long zid) throws ZohoOneException {
        return 0;
    }

    /**
     * No org type is given; callers get null.
     */
    @Override
    public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
        return null;
    }

    /**
     * Replaces old zuids with new ones in MyUsers, one UPDATE per key of data, where each key is
     * an old zuid and its value the new one, e.g. {"100":200} rewrites every row with ZUID 100 to
     * 200. The organization id is found from zid through IAM before the biter runs.
     */
    @Override
    public void updateZUID(ZohoOneURI oneURI, long zid, JSONObject data) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "updateZUID zid: {0}, data: {1}", new Object[] {zid, data.toString()});
        // The key iterator is taken before the try and used up inside the lambda, so each key is
        // visited once.
        Iterator<String> oldZuids = data.keys();
        try {
            Long zsoid = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgByZAID(CreatorIAMUtil.IAM_ORG_TYPE, zid).getZSOID();
            MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow( () -> {
                while (oldZuids.hasNext()) {
                    // Keys must parse as longs; Long.valueOf throws NumberFormatException for any
                    // other key.
                    Long oldZuid = Long.valueOf(oldZuids.next());
                    Long newZuid = data.optLong(oldZuid.toString());
                    if(newZuid != null) {
                        UpdateQuery updateQuery = new UpdateQueryImpl("MyUsers");
                        updateQuery.setCriteria(ZCCriteria.get(new Column("MyUsers", "ZUID"), oldZuid, 0));
                        updateQuery.setUpdateColumn("ZUID", newZuid);
                        AppCreatorUtil.getPersistence().update(updateQuery);
                    }
                }
            }));
        } catch (DataAccessException | IAMException e) {
            LOGGER.log(Level.SEVERE, "Exception Cause: ", e.getCause());
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }

    }
}
