package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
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
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZohoCreatorOneHandler extends ZohoOneHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	@Override
	public boolean changeOwner(ZohoOneURI uri, long orgZid, ZohoOneAccountMember newOwnerZoid, JSONObject feature_specific) throws ZohoOneException {
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeOwner IN. zid - "+orgZid+" & newOwner - "+newOwnerZoid+" & params - "+feature_specific);
		try {
			// A missing new owner is reported as ADMIN_REQUIRED rather than failing later on a
			// null.
			if(newOwnerZoid == null) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: change_owner :: newOwner - "+newOwnerZoid+" - Invalid Zuid! - UNABLE TO UPDATE!");
				throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
			}
	 		CreatorUser user = CreatorUser.getUserByZuid(newOwnerZoid.getZuid());
			PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
			Long creatorUserID = pmmb.getCreatorUserIdByZid(user.getZUID());
			ZIDDetails zidDetails = null;
			if (creatorUserID != null) {
				zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
			}
			// A user who already owns another Creator service org, or who has a space mapping and
			// a created workspace, cannot take over this org.
			if (SpaceUtil.isOwnerInCreatorServiceOrgs(user) != null || (zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null && SpaceUtil.isWorkspaceCreated(Long.valueOf(user.getZUID())).intValue() != 0)) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - "+newOwnerZoid+" is already a owner in another Creator Service Org! - UNABLE TO UPDATE!");
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}

			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(orgZid));
			long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(orgZid)).getMaxLimit(Limit.USERS);
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(orgZid));

			Long adminZuid=  zohoCreatorBean.getSuperAdminZuid();
			Long adminUserId = adminZuid!= null? zohoCreatorBean.getUserIdFromZuid(adminZuid) : null;
			Long newZuid = user.getZUID();
			Long newUserId = newZuid !=null? zohoCreatorBean.getUserIdFromZuid(newZuid) : null;
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: adminZuid - "+adminZuid+" & adminUserId - "+adminUserId+" & newZuid - "+newZuid+" & newUserId - "+newUserId);
			// Both users' rows are loaded into one DataObject, which both later updates are
			// written through.
			Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), new Long[]{adminUserId, newUserId}, 8);
			DataObject dob = pers.get("MyUsers", criteria);

			// The old owner's row must also carry ROLE "1". If no such row exists, the method
			// aborts before any change is made.
			Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
			adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));
			Row adminRow = dob.getRow("MyUsers", adminCrit);
			Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
			Row newUserRow = dob.getRow("MyUsers", newUserCrit);
			if(adminRow == null) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: change_owner :: newOwner - "+newOwnerZoid+" - No row foound in MyUsers table! - UNABLE TO UPDATE!");
				throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
			}

			// The old owner's values are captured before adminRow is overwritten, because they are
			// moved onto the new owner's row or a new row below. This keeps the old owner in the
			// org as an ordinary user.
			String oldUserName = (String) adminRow.get("USER_NAME");
			String oldEmail = (String) adminRow.get("EMAIL_ID");
			String oldFirstName = (String) adminRow.get("FIRST_NAME");
			String oldLastName = (String) adminRow.get("LAST_NAME");
			// the new owner may not be a user of this org yet, so its row can be missing
			String newUserName = newUserRow != null && newUserRow.get("USER_NAME") != null ? (String) newUserRow.get("USER_NAME") : SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
			// The first name is the fallback when neither the existing row nor the screen name
			// gives a user name.
			adminRow.set("USER_NAME", newUserName != null ? newUserName : user.getFirstName());
			adminRow.set("EMAIL_ID", user.getPrimaryEmail());
			adminRow.set("ZUID", newZuid);
			adminRow.set("FIRST_NAME", user.getFirstName());
			adminRow.set("LAST_NAME", user.getLastName());
			adminRow.set("CONFIRMATION_STATUS", "ACCEPTED");
			dob.updateRow(adminRow);
			pers.update(dob);
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: OldOwner - {0} is updated with "+
					"newZuid - {1} & EmailId - {2,e} & userName - {3,e}", new Object[]{adminUserId,newZuid,user.getPrimaryEmail(),SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid))});


			// If the new owner has a USER_ID but no row was loaded, nothing is written for the old
			// owner.
			if(newUserId != null){
				if(newUserRow != null) {
					newUserRow.set("USER_NAME", oldUserName);
					newUserRow.set("EMAIL_ID", oldEmail);
					newUserRow.set("ZUID", adminZuid);
					newUserRow.set("FIRST_NAME", oldFirstName);
					newUserRow.set("LAST_NAME", oldLastName);
					dob.updateRow(newUserRow);
					pers.update(dob);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - {0} (existing User) is updated with "+
							"oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId,adminZuid,oldEmail,oldUserName});
				}
			} else {
				newUserRow = new Row("MyUsers");
				newUserRow.set("EMAIL_ID", oldEmail);
				newUserRow.set("USER_NAME", oldUserName);
				newUserRow.set("ZUID", adminZuid);
				newUserRow.set("ROLE", "4");
				newUserRow.set("FIRST_NAME", oldFirstName);
				newUserRow.set("LAST_NAME", oldLastName);
				newUserRow.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
				// A limit of -1 skips the seat check. Otherwise the added user is inactive when it
				// would exceed the limit. For example, with a limit of 10 and 10 active users, 11
				// > 10 gives InActive.
				if (totalUsersCount != -1L) {
					if (activeUserCount + 1L > totalUsersCount) {
						newUserRow.set("STATUS", "InActive");
					} else {
						newUserRow.set("STATUS", "Active");
					}
				} else {
					newUserRow.set("STATUS", "Active");
				}
				DataObject dobj = DataAccess.constructDataObject();
				dobj.addRow(newUserRow);
				pers.add(dobj);

				// USER_ID is read only after the insert. If it is null here, the method returns
				// false below.
				newUserId = (Long)newUserRow.get("USER_ID");
				SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
				sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid,orgZid);

				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - {0} (new User added) is updated with "+
						"oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId,adminZuid,oldEmail,oldUserName});
			}



			// The bean is looked up again after the row updates, so the super admin check sees the
			// new state.
			zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(orgZid));
			// Success requires the refreshed bean to report the new ZUID as super admin. Otherwise
			// the method returns false, even though the MyUsers rows were already updated.
			if ((newUserId == null) || (!newZuid.equals(zohoCreatorBean.getSuperAdminZuid()))) {
				return false;
			}
			PublicUserMetaManagerBean pMbi = PublicUserMetaManagerBeanImpl.getInstance();
			Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
			Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(orgZid);
			// This points the org's space mapping in the Public store at the new owner's Creator
			// user id.
			UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
			query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping", "SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
			query.setUpdateColumn("ZUID_CREATOR_USER_ID", zuid_creatorUserId);
			AppCreatorUtil.getPersistence("Public").update(query);

			// Cached entries for both the old and new owner ids are cleared, so later lookups do
			// not serve the previous mapping.
			Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
			pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
			pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(old_zuid_creatorUserId);

			pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(zuid_creatorUserId);
			pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(zuid_creatorUserId);
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - "+newUserId+" is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  "+spaceid_creatorUserId+" in ZUID_SPACEID_MAPPING table! ");
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: Exception - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
		}

		return false;
	}

}
