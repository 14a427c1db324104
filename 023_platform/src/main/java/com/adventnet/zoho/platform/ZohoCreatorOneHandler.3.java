package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies Zoho One subscription change notifications to a Creator service organisation. The org's
 * Creator users are kept in step with its ZSOID member records.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());


    /**
     * Handles subscription change notifications for a Creator service organisation,
     * covering member disabling, invitation disabling and owner change.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeArray, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - " + zid + " & changeArray - " + changeArray + " & params - " + params);

        try {
            // A single bean for this org is used for every change in the array.
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));

            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            if (changeArray != null) {
                String action = null;
                for (int i = 0; i < changeArray.length(); i++) {
                    JSONObject changeArrayObj = changeArray.optJSONObject(i);
                    action = (changeArrayObj != null && changeArrayObj.has("action")) ? String.valueOf(changeArrayObj.get("action")) : null;
                    // Changes are applied in array order and each one commits on its own. An
                    // action other than the three handled leaves the org unchanged.
                    switch (action) {

                        case "disable_member": {
                            JSONArray zuids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - " + zuids);

                            if (zuids != null) {

                                Long zuid = null;
                                String email = null;
                                for (int j = 0; j < zuids.length(); j++) {
                                    zuid = zuids.getLong(j);
                                    // Each member is handled on its own. A ZUID with no email is
                                    // logged and skipped, and the rest of the list continues.
                                    email = zohoCreatorBean.getEmailFromZuid(zuid);

                                    if (email != null) {
                                        String msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});

                                        // ZSOID is updated only when the Creator status change
                                        // reports "Success". "failure" is only logged, and any
                                        // other message is ignored.
                                        if ("Success".equals(msg)) {

                                            boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 0, "InActive");
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - " + zid + " & status changed as InActivein ZSOID! zuid - " + zuid + " & zsoidMemberStatus - " + zsoidMemberStatus);

                                        } else if ("failure".equals(msg)) {
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
                                        }
                                    } else {
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} :: EMAIL ID IS NULL!", new Object[]{zuid, email});
                                    }
                                }// INSIDE FOR 
                            } // END OF IF 
                            break;
                        }

                        case "disable_invitation": {
                            JSONArray emailids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;

                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);

                            if (emailids != null) {

                                String email = null;

                                Long userId = null;

                                for (int j = 0; j < emailids.length(); j++) {

                                    email = String.valueOf(emailids.get(j));

                                    userId = zohoCreatorBean.getUserIdFromEmailId(email);

                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1}", new Object[]{email, userId});

                                    // Entries with no matching Creator user are skipped without a
                                    // log beyond the line above.
                                    if (email != null && userId != null) {

                                        Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), userId, 0);

                                        DataObject dob = pers.get("MyUsers", criteria);

                                        Criteria crit = new Criteria(new Column("MyUsers", "USER_ID"), userId, 0);

                                        Row row = dob.getRow("MyUsers", crit);

                                        if (row != null) {
                                            // A disabled invitation keeps its row. The status
                                            // becomes Deleted while the confirmation status stays
                                            // INVITED.
                                            row.set("STATUS", "Deleted");
                                            row.set("CONFIRMATION_STATUS", "INVITED");
                                            dob.updateRow(row);
                                            pers.update(dob);

                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1} is marked as DELETED!", new Object[]{email, userId});

                                            // The ZUID for ZSOID is taken from the stored row,
                                            // because the notification carries only email ids.
                                            boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) row.get("ZUID"), 0, "Deleted");
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1} is marked as DELETED in ZSOID! zsoidMemberStatus - {2}", new Object[]{email, userId, zsoidMemberStatus});
                                        }
                                    }

                                }// INSIDE FOR 
                            } // END OF IF
                            break;
                        }

                        case "change_owner": {
                            // owner_zuid is parsed from its string form, so numeric and string
                            // JSON values are both accepted. A non-numeric value throws here,
                            // which the catch turns into false.
                            Long newOwner = (changeArrayObj != null && changeArrayObj.has("owner_zuid")) ? (Long.parseLong(changeArrayObj.get("owner_zuid").toString())) : null;
                            if (newOwner != null) {
            
                                CreatorUser user = CreatorUser.getUserByZuid(newOwner);
                                PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                                Long creatorUserID = pmmb.getCreatorUserIdByZid(newOwner);
                                ZIDDetails zidDetails = null;
                                if (creatorUserID != null) {
                                    zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
                                }
                                // Rejects the change when the new owner already owns another
                                // Creator service org, or has a space of their own with a
                                // workspace created. The exception carries UNSUPPORTED_OPERATION
                                // and is rethrown unchanged by the catch below.
                                if (SpaceUtil.isOwnerInCreatorServiceOrgs(user) != null || ((zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) && SpaceUtil.isWorkspaceCreated(user.getZUID()) != 0)) {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " is already a owner in another Creator Service Org! - UNABLE TO UPDATE!");
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                                }
                                // The limit and active count are read before any row is written,
                                // so the count never includes the row inserted for the old admin.
                                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                                long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

                                Long adminZuid = zohoCreatorBean.getSuperAdminZuid();
                                Long adminUserId = (adminZuid != null) ? zohoCreatorBean.getUserIdFromZuid(adminZuid) : null;
                                Long newZuid = user.getZUID();
                                Long newUserId = (newZuid != null) ? zohoCreatorBean.getUserIdFromZuid(newZuid) : null;

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: adminZuid - " + adminZuid + " & adminUserId - " + adminUserId + " & newZuid - " + newZuid + " & newUserId - " + newUserId);

                                // One fetch loads both the admin row and the new owner's row; each
                                // is then picked out of the same DataObject.
                                Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), new Long[]{adminUserId, newUserId}, 8);
                                DataObject dob = pers.get("MyUsers", criteria);

                                Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
                                // The admin row must also carry ROLE "1". If no such row exists,
                                // nothing is changed and ADMIN_REQUIRED is thrown.
                                adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));

                                Row adminRow = dob.getRow("MyUsers", adminCrit);

                                Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
                                Row newUserRow = dob.getRow("MyUsers", newUserCrit);

                                if (adminRow != null) {

                                    // The old admin's identity is read before the row is
                                    // overwritten, because it has to be moved onto the new owner's
                                    // row or onto a newly inserted row.
                                    String oldUserName = (String) adminRow.get("USER_NAME");
                                    String oldEmail = (String) adminRow.get("EMAIL_ID");
                                    String oldFirstName = (String) adminRow.get("FIRST_NAME");
                                    String oldLastName = (String) adminRow.get("LAST_NAME");

                                    // The user name falls back in order: the new owner's existing
                                    // USER_NAME, then the screen name of the space they
                                    // administer, then their first name on the next line.
                                    String newUserName = (newUserRow != null && newUserRow.get("USER_NAME") != null) ? (String) newUserRow.get("USER_NAME") : SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
                                    adminRow.set("USER_NAME", ((newUserName != null) ? newUserName : user.getFirstName()));
                                    adminRow.set("EMAIL_ID", user.getPrimaryEmail());
                                    adminRow.set("ZUID", newZuid);
                                    adminRow.set("FIRST_NAME", user.getFirstName());
                                    adminRow.set("LAST_NAME", user.getLastName());
                                    adminRow.set("CONFIRMATION_STATUS", "ACCEPTED");
                                    dob.updateRow(adminRow);
                                    // The Creator row is persisted before ZSOID is updated, so a
                                    // failure here leaves ZSOID untouched.
                                    pers.update(dob);

                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: OldOwner - {0} is updated with newZuid - {1} & EmailId - {2,e} & userName - {3,e}", new Object[]{adminUserId, newZuid, user.getPrimaryEmail(), SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid))});

                                    boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, newZuid, 102, null);
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newZuid - " + newZuid + " is updated as Super Admin in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);


                                    if (newUserId != null) {

                                        // When the new owner has a USER_ID but no fetched row, the
                                        // old admin is given no row here and no ZSOID user entry.
                                        if (newUserRow != null) {

                                            // Completes the swap: the new owner's former row takes
                                            // the old admin's identity. The admin row keeps its
                                            // USER_ID and ROLE but now holds the new owner, so the
                                            // two users exchange rows rather than roles.
                                            newUserRow.set("USER_NAME", oldUserName);
                                            newUserRow.set("EMAIL_ID", oldEmail);
                                            newUserRow.set("ZUID", adminZuid);
                                            newUserRow.set("FIRST_NAME", oldFirstName);
                                            newUserRow.set("LAST_NAME", oldLastName);
                                            dob.updateRow(newUserRow);
                                            pers.update(dob);

                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (existing User) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});

                                            zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (existing User) :: adminZuid - " + adminZuid + " is updated as User in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);
                                        }

                                    } else {

                                        // The new owner had no row, so the old admin is kept as a
                                        // new member with ROLE "4" under the same registry.
                                        newUserRow = new Row("MyUsers");
                                        newUserRow.set("EMAIL_ID", oldEmail);
                                        newUserRow.set("USER_NAME", oldUserName);
                                        newUserRow.set("ZUID", adminZuid);
                                        newUserRow.set("ROLE", "4");
                                        newUserRow.set("FIRST_NAME", oldFirstName);
                                        newUserRow.set("LAST_NAME", oldLastName);
                                        newUserRow.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());

                                        // A limit of -1 skips the check. With a limit of 10 and 10
                                        // active users, 10 + 1 > 10 gives InActive; with 9 active
                                        // users, 9 + 1 = 10 gives Active.
                                        if (totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount) {
                                            newUserRow.set("STATUS", "InActive");
                                        } else {
                                            newUserRow.set("STATUS", "Active");
                                        }
                                        DataObject dobj = DataAccess.constructDataObject();
                                        dobj.addRow(newUserRow);
                                        pers.add(dobj);

                                        // USER_ID is read back from the row after the add, not set
                                        // above.
                                        newUserId = (Long) newUserRow.get("USER_ID");
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (new User added) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});

                      
                                        zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (newly added User) :: adminZuid - " + adminZuid + " is updated as User in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);

                                        SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                                        // The workspace for the new owner is inserted only when
                                        // they had no existing row.
                                        sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid, zid);
                                    }

                                    // The bean is looked up again before reading the super admin
                                    // ZUID, which must now equal newZuid for the public mapping to
                                    // be repointed.
                                    zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));

                                    if ((newUserId != null) && newZuid.equals(zohoCreatorBean.getSuperAdminZuid())) {

                                        PublicUserMetaManagerBean pMbi = PublicUserMetaManagerBeanImpl.getInstance();
                                        Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
                                        Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(zid);
                                        UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
                                        // Points this org's space mapping in the "Public"
                                        // persistence at the new owner's creator user id.
                                        query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping","SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
                                        query.setUpdateColumn("ZUID_CREATOR_USER_ID", zuid_creatorUserId);
                                        AppCreatorUtil.getPersistence("Public").update(query);
                                        Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
                                        // Cache entries for both the old and the new owner's
                                        // creator user id are invalidated, so later lookups do not
                                        // return the mapping from before the change.
                                        pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
                                        pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
                                        pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(zuid_creatorUserId);
                                        pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(zuid_creatorUserId);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newUserId + " is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  " + spaceid_creatorUserId + " in ZUID_SPACEID_MAPPING table! ");

                                    }
                                } else {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " - No row foound in MyUsers table! - UNABLE TO UPDATE!");
                                    // No admin row was found, so nothing has been written for this
                                    // change.
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                                }

                            } // END OF IF
                            else {
                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " - Invalid Zuid! - UNABLE TO UPDATE!");
                                // A change_owner entry without owner_zuid is rejected before
                                // anything is read.
                                throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                            }

                            break;
                        }
                    }
                }//    END OF FOR 
            } else {
                // A null change list is reported as not handled, and nothing is touched.
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: Exception - ", ex);
            // A ZohoOneException is rethrown so the caller sees its error code. Any other
            // exception is logged and reported as false. In both cases, changes earlier in the
            // array stay committed.
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            return false;
        }

        // Reached only when every change in the array was processed without an exception.
        return true;
    }
}
