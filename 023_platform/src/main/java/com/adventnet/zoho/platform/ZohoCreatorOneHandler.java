package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.signup.util.CloudSignupUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Zoho One handler for Creator: domain name changes, invitation and member
 * status, invitation confirmation and account creation.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler{

	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	@Override
	public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String newDomainName, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName IN. ZSOID - "+zid + " & newDomainName - "+newDomainName+" & params - "+params);

		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!");
		// Domain changes are always refused, whatever the arguments.
		throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
	}

	@Override
	public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds, boolean enable, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zid, Arrays.toString(emailIds), enable, params});
		try {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});

			// The limit check counts the whole batch. For example, a limit of 10 with 8 active
			// users rejects 3 emails (11 > 10) and accepts 2 (10). A limit of -1 skips the check,
			// and disabling is never limited.
			if (totalUsersCount < (activeUserCount + emailIds.length) && totalUsersCount != -1 && enable) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
				throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
			}
			
			for (String email : emailIds) {
				// Emails are changed one at a time. A "failure" result is reported as
				// MORE_THAN_ALLOWED_MEMBERS, and the emails already changed earlier in the loop
				// stay changed.
				String msg = BusinessUtil.changeStatus(Long.toString(zid), email, enable ? "Active" : "InActive");
				if (msg.equals("failure")) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				}
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: Exception - ", ex);
			// A ZohoOneException is rethrown so its error code reaches the caller. Any other
			// exception only turns into a false result.
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	@Override
	public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zid, Long[] zuids, boolean enable, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - " + zid +" & zuids - "+Arrays.toString(zuids) + " & enable - "+enable+ " & params - "+params);
		try {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - "+zid+" & totalUsersCount - "+totalUsersCount+" & activeUserCount - "+activeUserCount+" & To Add Zuids Count - "+zuids.length+" & zuids - "+zuids);

			// This is the same batch rule as for invitations, counted by zuids.length rather than
			// by how many users resolve below.
			if (totalUsersCount < (activeUserCount + zuids.length) && totalUsersCount != -1 && enable) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - "+zid+" & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - "+totalUsersCount+" & activeUserCount - "+activeUserCount+" & To Add Zuids Count - "+zuids.length+" & zuids - "+zuids);
				throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
			}
			
			List<CreatorUser> users = CreatorUser.getUsers(zuids);
			for (CreatorUser user : users) {
				String email = user.getPrimaryEmail();
				String msg = BusinessUtil.changeStatus(Long.toString(zid), email, enable ? "Active" : "InActive");
				if (msg.equals("failure")) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				}
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: Exception - ", ex);
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	@Override
	public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZUID, String emailId, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zid,inviteeZUID,emailId,params});
		try {
			// At least one identifier is needed, and a ZUID of 0 counts as absent. When both are
			// given, the email wins.
			if (inviteeZUID == 0 && emailId == null) {
				return false;
			}
			CreatorUser user = (emailId != null ? CreatorUser.getUserByEmail(emailId) : CreatorUser.getUserByZuid(inviteeZUID));
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
			// Only rows whose ROLE is compared with DataModelConstants.NON_ADMIN_USER_ROLES are
			// fetched.
			criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));

			DataObject dob = pers.get("MyUsers", criteria);

			Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
			Row row = dob.getRow("MyUsers", crit);
			// A missing row means there is no matching invited entry. New users are rejected here
			// and never created.
			if (row == null) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			// The row takes the identity of the resolved user. It is saved before the workspace
			// and org membership are added.
			row.set("ZUID", user.getZUID());
			row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
			row.set("FIRST_NAME", user.getFirstName());
			row.set("LAST_NAME", user.getLastName());
			row.set("CONFIRMATION_STATUS", "ACCEPTED");
			dob.updateRow(row);
			pers.update(dob);

			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			sharedWorkSpaceApi.insertWorkspaceForZohoUser(user.getZUID(), zid);
			// Role 101 replaces the row's ROLE when isSoidModerator reports the user as a
			// moderator. The row's STATUS is passed on as text.
			boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZUID(), (SpaceUtil.isSoidModerator(zid, user.getZUID(), true, true) ? 101 : (int) row.get("ROLE")), row.get("STATUS").toString());
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (Existing User) - {0,e} is updated with ZUID - {1} zsoidMemberStatus - {2}", new Object[]{emailId, inviteeZUID, zsoidMemberStatus});
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: Exception - ", ex);
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	@Override
	public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[]{zAccount, admins, members, params});
		ZohoOneAccountMember adminMember =null;
		// Only the first admin is used. An empty admin list or a null first entry creates nothing
		// and returns 0.
		if(!admins.isEmpty()) {
			adminMember  = admins.get(0);
			if(adminMember !=null) {
				try {
					Long zuid = adminMember.getZuid();
					CreatorUser adminUser = CreatorUser.getUserByZuid(zuid);
					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;
					if(creatorUserID!=null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
					}
					// An admin who already has a workspace cannot own a new one.
					if(zidDetails!=null && zidDetails.getSpaceIdCreatorUserId() !=null) {
						if(SpaceUtil.isWorkspaceCreated(adminUser.getZUID())!=0) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - "+zuid+" already has a space reseerved (already owner in some other SOID)!");
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
						}
					}
					// If the space owner's record has any status, an account already exists, and
					// the caller gets a merge message.
					if(zidDetails !=null && zidDetails.getSpaceIdCreatorUserId() !=null) {
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
						if(spaceDetails.getStatus()!=null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - "+zuid+" & SpaceIdCreatorUserId - "+zidDetails.getSpaceIdCreatorUserId());
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
						}
					}
					String domainName = zAccount.getDomainName();
					String displayName = zAccount.getDisplayName();
					// The domain must use only lowercase letters, digits, underscore or dot, and
					// be at least 6 characters. For example, "my.app" passes, "MyApp1" fails on
					// case and "abc12" fails on length.
					if(!domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - "+domainName+" is Invalid (Regex or Length)!");
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}
					// Availability is checked only after the format passes. A taken name gives
					// DOMAIN_ALREADY_EXIST instead of INVALID_DOMAIN.
					if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - "+domainName+" already taken!");
						throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - "+domainName+" for Admin User - "+adminUser);
					// The service org is created first, because its id becomes the space id of the
					// workspace context below.
					long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, true, true);
					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					try {
						mainContext.setServiceName("Zoho One");
						mainContext.setRequest(IAMUtil.getCurrentRequest());
						CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
						mainContext.setScreenName(domainName);
						mainContext.setIAMUser(iamUser);
						mainContext.setSpaceId(Long.toString(zsoid));
						mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
						// The plan number is taken from the enterprise trial plan for version 6,
						// which matches the CREATOR_6 version set above.
						mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));

						WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
						processor.process();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - "+admins+" with ZSOID - "+zsoid+" & screenName - "+mainContext.getScreenName());
						// These attributes mark the current request with the new org id and domain
						// after the workspace exists.
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid);
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName);
						CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true);
						String companyName = zAccount.getDisplayName();
						String portalName = zAccount.getDomainName();
						JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
						String websiteURL = (String) zAccount.getProperty("website_url");
						String language = (String) zAccount.getProperty("language");
						String mobile = (String) zAccount.getProperty("mobile");
						String phone = (String) zAccount.getProperty("phone");
						String fax = (String) zAccount.getProperty("fax");
						String timezone = (String) zAccount.getProperty("timezone");
						// The result of the account-details update is only logged. A false result
						// still returns the new zsoid.
						boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - "+status);
						return zsoid;
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(), ex);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Exception - ",  ex);
					// Validation errors thrown before the inner try keep their own codes. Anything
					// else, such as a null domain, becomes UNKNOWN_ERROR.
					if (ex instanceof ZohoOneException) {
						throw (ZohoOneException) ex;
					}
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
		}
		return 0;
	}

}
