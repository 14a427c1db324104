package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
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
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.authorization.user.CreatorUser;
import com.zoho.creator.authorization.util.CreatorIAMUtil;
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
 * Handles ZohoOne subscription and domain calls for Creator workspaces. Here zid identifies the
 * workspace.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler {

    private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

    /**
     * Applies the workspace changes in the change set: disabling members,
     * disabling invitations and changing the workspace owner.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeSet, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - {0} & changeArray - {1} & params - {2}", new Object[]{zid, changeSet, params});
        try{
            // The workspace is checked before changeSet, so an invalid workspace throws even when
            // changeSet is null.
            if (!ZohoOneCreatorUtil.isValidWorkSpace(zid)) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
            }
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            if(changeSet == null) {
                return false;
            }
            String action = null;
            JSONObject changeArrayObj = null;
            JSONArray zuids = null, emailids = null;
            Long newOwner = null, zuid = null, owner_zuid = null;
            String email = null, msg = null;
            // Entries are applied one by one, in order. A failure stops the loop, and this method
            // does not undo the entries already applied.
            for (int i=0; i < changeSet.length(); i++)
            {
                changeArrayObj = changeSet.optJSONObject(i);

                action = (changeArrayObj != null && changeArrayObj.has("action")) ? String.valueOf(changeArrayObj.get("action")) : null;
                // An entry that is not an object or has no "action" switches on null, which
                // throws. The catch below turns that into false. Actions matching no case are
                // skipped.
                switch(action) {

                    case "disable_member":
                        // "members" holds the ZUIDs of the members to deactivate
                        zuids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - {0}", new Object[]{zuids});
                        if(zuids!=null){ // NO I18N
                            zuid = null;
                            email = null;
                            for(int j=0; j < zuids.length(); j++){
                                // A member value that is not a number throws, and the whole call
                                // returns false.
                                zuid = zuids.getLong(j);
                                email = zohoCreatorBean.getEmailFromZuid(zuid);
                                if(email != null){ // NO I18N
                                    msg =  BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");  // NO I18N
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});
                                    // Only "Success" and "failure" get their own log line. Either
                                    // way the loop moves on to the next ZUID.
                                    if("Success".equals(msg)){ // NO I18N
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0}  & status changed as InActive" + "in ZSOID! zuid - {1}", new Object[]{zid, zuid});  // NO I18N
                                    }else if("failure".equals(msg)){ // NO I18N
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});  // NO I18N
                                    }
                                }
                                else{
                                    // A ZUID with no known e-mail is only logged and skipped.
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} :: EMAIL ID IS NULL!", new Object[]{zuid, email});  // NO I18N
                                }
                            }
                        }
                        break;

                    case "disable_invitation":
                        // "members" holds the e-mail ids of the invited users to deactivate
                        emailids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);
                        if(emailids != null){ // NO I18N
                            for (Object obj : emailids) {
                                email = String.valueOf(obj);
                                // Only users that are currently active are changed. The result of
                                // changeStatus is not checked here.
                                if(obj != null && zohoCreatorBean.isUserActive(email)){
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e}", new Object[]{email});  // NO I18N
                                    BusinessUtil.changeStatus(String.valueOf(zid), String.valueOf(email), "InActive");  // NO I18N
                                }
                            }
                        }
                        break;

                    case "change_owner": // NO I18N
                        // "owner_zuid" holds the ZUID of the new owner; the old and new owner swap their MyUsers rows
                        owner_zuid = (changeArrayObj != null && changeArrayObj.has("owner_zuid")) ? Long.parseLong(changeArrayObj.get("owner_zuid").toString()) : null; // NO I18N
                        if (owner_zuid != null)
                        {
                            newOwner = owner_zuid;
                            CreatorUser user = CreatorIAMUtil.getUserByZuid(owner_zuid);
                            PublicUserMetaManagerBean pmmb  = PublicUserMetaManagerBeanImpl.getInstance();
                            Long creatorUserID = pmmb.getCreatorUserIdByZid(owner_zuid);
                            ZIDDetails zidDetails = null;
                            if (creatorUserID != null) {
                                zidDetails = pmmb.getZIDDetailsByCreatorUserId(creatorUserID);
                            }
                            // Ownership changes only when the new owner owns no Creator service
                            // org and has no workspace of their own: no ZID details, no space
                            // mapping, or NO_SPACE. Otherwise the change fails with
                            // UNSUPPORTED_OPERATION.
                            if (SpaceUtil.isOwnerInCreatorServiceOrgs(user) == null && (zidDetails == null || zidDetails.getSpaceIdCreatorUserId() == null || SpaceUtil.isWorkspaceCreated(user.getZuid()) == SpaceUtil.NO_SPACE))
                            {
                                // These counts are only used when the old owner gets a fresh row
                                // in the branch below.
                                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                                long activeUserCount = zohoCreatorBean.getActiveUsersCount();
                                Long adminZuid = zohoCreatorBean.getSuperAdminZuid();
                                Long adminUserId = adminZuid != null ? zohoCreatorBean.getUserIdFromZuid(adminZuid) : null;

                                Long newZuid = user.getZuid();
                                Long newUserId = newZuid != null ? zohoCreatorBean.getUserIdFromZuid(newZuid) : null;

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: adminZuid - {0} & adminUserId - {1} & newZuid - {2} & newUserId - {3}", new Object[]{adminZuid, adminUserId, newZuid, newUserId});
                                // Comparator 8 is IN, so one read loads both the current admin row
                                // and the new owner's row into dob. The later getRow calls pick
                                // each one out of dob.
                                Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"),new Long[]{adminUserId,newUserId},8); //No I18N
                                DataObject dob = pers.get("MyUsers", criteria);

                                Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
                                // The admin row is used only when its ROLE is "1". If no such row
                                // is found, the change ends with ADMIN_REQUIRED.
                                adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));

                                Row adminRow = dob.getRow("MyUsers", adminCrit);

                                Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
                                Row newUserRow = dob.getRow("MyUsers", newUserCrit);
                                if(adminRow != null)
                                {
                                        // These four values are read before adminRow is
                                        // overwritten below, because the member row takes over the
                                        // old owner's name, e-mail and ZUID afterwards.
                                        String oldUserName = (String) adminRow.get("USER_NAME");
                                        String oldEmail = (String) adminRow.get("EMAIL_ID");
                                        String oldFirstName = (String) adminRow.get("FIRST_NAME");
                                        String oldLastName = (String) adminRow.get("LAST_NAME");

                                        String newUserName = null;
                                        if(newUserRow != null && newUserRow.get("USER_NAME") != null){
                                            newUserName = (String) newUserRow.get("USER_NAME");
                                        }else{
                                            // Falls back to the screen name of the new owner's own
                                            // space. If that is null too, the first name is used.
                                            newUserName = SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
                                        }
                                        adminRow.set("USER_NAME", (newUserName == null ? user.getFirstName() : newUserName)); // NO18N
                                        adminRow.set("EMAIL_ID", user.getPrimaryEmail());
                                        adminRow.set("TEMP_EMAIL_ID", user.getPrimaryEmail());
                                        adminRow.set("ZUID", newZuid);
                                        adminRow.set("FIRST_NAME" , user.getFirstName());  // NO I18N
                                        adminRow.set("LAST_NAME" , user.getLastName());  // NO I18N
                                        adminRow.set("CONFIRMATION_STATUS", "ACCEPTED");
                                        // The ownership change swaps identities between rows. The
                                        // admin row keeps its USER_ID and ROLE, and only the
                                        // identity fields move to the new owner.
                                        dob.updateRow(adminRow);
                                        pers.update(dob);
                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: OldOwner - {0} is updated with newZuid - {1} & EmailId - {2,e} & userName - {3,e}", new Object[]{adminUserId, newZuid, user.getPrimaryEmail(), SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid))});
                                        boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, newZuid, 102, null);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newZuid - {0} is updated as Super Admin in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{newZuid, zsoidMemberStatus});

                                        // If newUserId is set but its row was not in dob, neither
                                        // branch writes a row for the old owner.
                                        if(newUserId != null)
                                        {
                                            if(newUserRow != null)
                                            {
                                                newUserRow.set("USER_NAME", oldUserName); // NO18N
                                                newUserRow.set("EMAIL_ID", oldEmail);
                                                newUserRow.set("TEMP_EMAIL_ID", oldEmail);
                                                newUserRow.set("ZUID", adminZuid);
                                                newUserRow.set("FIRST_NAME" , oldFirstName);  // NO I18N
                                                newUserRow.set("LAST_NAME" , oldLastName);  // NO I18N
                                                dob.updateRow(newUserRow);
                                                // dob still holds the already-updated admin row, and
                                                // this second update writes the member row change.
                                                pers.update(dob);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (existing User) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});
                                                zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (existing User) :: adminZuid - {0} is updated as User in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{adminZuid, zsoidMemberStatus});
                                            }
                                        }else {
                                            // The new owner had no MyUsers row, so the old owner
                                            // is added as a new member with ROLE "4", keeping
                                            // their old identity fields.
                                            newUserRow = new Row("MyUsers");
                                            newUserRow.set("EMAIL_ID", oldEmail);
                                            newUserRow.set("TEMP_EMAIL_ID", oldEmail);
                                            newUserRow.set("USER_NAME", oldUserName); // NO18N
                                            newUserRow.set("ZUID", adminZuid);
                                            newUserRow.set("ROLE", "4");
                                            newUserRow.set("FIRST_NAME" , oldFirstName);  // NO I18N
                                            newUserRow.set("LAST_NAME" , oldLastName);  // NO I18N
                                            newUserRow.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                                            newUserRow.set("ZC_ACCOUNT_ID", zohoCreatorBean.getAccountId());
                                            newUserRow.set("CREATED_DATETIME", (long) System.currentTimeMillis());
                                            // -1 means the plan has no user limit. For example,
                                            // with a limit of 10 and 10 active users, the old
                                            // owner's row is added as InActive; with 9 active
                                            // users it is added as Active.
                                            if(totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount){
                                                newUserRow.set("STATUS", "InActive");  // NO I18N
                                            }else {
                                                newUserRow.set("STATUS", "Active");  // NO I18N
                                            }
                                            DataObject dobj = DataAccess.constructDataObject();
                                            dobj.addRow(newUserRow);
                                            pers.add(dobj);
                                            newUserId = (Long) newUserRow.get("USER_ID");
                                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (new User added) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});
                                            zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (newly added User) :: adminZuid - {0} is updated as User in ZSOID! :: zsoidMemberStatus - {1}", new Object[]{adminZuid, zsoidMemberStatus});

                                            SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                                            sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid, zid);

                                        }
                                        // The bean is looked up again after the MyUsers writes, so
                                        // the super-admin check below is made against this new
                                        // lookup.
                                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                                        // The public space mapping is moved only when the
                                        // workspace now reports the new ZUID as its super admin.
                                        if(newUserId != null && newZuid.equals(zohoCreatorBean.getSuperAdminZuid()))
                                        {
                                            PublicUserMetaManagerBean pMbi  = PublicUserMetaManagerBeanImpl.getInstance();
                                            Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
                                            Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(zid);
                                            UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
                                            // The mapping row is found by the workspace's creator
                                            // user id, and its owner column is pointed at the new
                                            // owner's creator user id.
                                            query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping","SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
                                            query.setUpdateColumn("ZUID_CREATOR_USER_ID",zuid_creatorUserId);
                                            AppCreatorUtil.getPersistence("Public").update(query);
                                            Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
                                            // Cached user and ZID details are cleared for both the
                                            // old and the new owner, after the mapping update.
                                            pMbi.invalidateZCUserForCreatorUserId(old_zuid_creatorUserId);
                                            pMbi.invalidateZidDetailsForCreatorUserId(old_zuid_creatorUserId);
                                            pMbi.invalidateZCUserForCreatorUserId(zuid_creatorUserId);
                                            pMbi.invalidateZidDetailsForCreatorUserId(zuid_creatorUserId);
                                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  {1} in ZUID_SPACEID_MAPPING table! ", new Object[]{newUserId, spaceid_creatorUserId});
                                        }
                                // Leaves the switch once the owner change is complete. Every other
                                // path in this case throws.
                                break;

                                }
                                else
                                {
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} - No row foound in MyUsers table! - UNABLE TO UPDATE!", new Object[]{newOwner});
                                    // The workspace has no admin row with ROLE "1", so there is
                                    // nothing to hand over.
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                                }
                            }
                            else
                            {
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} is already a owner in another Creator Service Org! - UNABLE TO UPDATE!", new Object[]{newOwner});
                                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                            }
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} - Invalid Zuid! - UNABLE TO UPDATE!", new Object[]{owner_zuid});
                        // The entry carried no owner_zuid.
                        throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                    }

                }
            }
            return true;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: handleSubscriptionChange - ", ex);
            if(ex instanceof ZohoOneException){
                throw (ZohoOneException) ex;
            }
            return false;
        }
    }

    /**
     * Returns true only when the domain is already taken as a screen name.
     */
    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domain, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - {0}. params - {1}", new Object[]{domain, params});
        // Only lowercase letters, digits, "_" and "." are allowed, with at least 6 characters.
        // "my.app1" passes, while "MyApp1" and "app1" throw INVALID_DOMAIN instead of returning
        // false. A null domain throws before this check.
        if (domain.matches("^[a-z0-9_.]+$") && domain.length() >= 6) {

            try {
                if (CreatorIAMUtil.checkIsScreenNamePresent(domain, null,false, true)) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} TRUE!", new Object[]{domain});
                    return true;
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler Exception :: isDomainExists - ", ex);
                if(ex instanceof ZohoOneException){
                    throw (ZohoOneException) ex;
                }
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} FALSE!", new Object[]{domain});
            return false;
        } else {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - {0} is Invalid (Regex or Length)!", new Object[]{domain});
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }
    }
}
