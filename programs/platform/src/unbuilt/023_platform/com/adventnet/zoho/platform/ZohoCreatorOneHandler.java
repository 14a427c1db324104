/*
 * Implements the ZohoOneHandler callbacks for Creator service organisations. Each public method
 * takes an org id (zid) and works on that org's MyUsers, MyAppUsers and User_Permissions rows
 * through the Persistence from AppCreatorUtil.getPersistence. It then mirrors the result into the
 * service-org member records with SpaceUtil.addOrUpdateServiceOrgMember and into the
 * shared-workspace and shared-application lists. Most writers read the plan's user limit from
 * UpdatePlanImpl and the active count from the ZohoCreatorBean looked up for the same zid; they
 * refuse the call, or mark new rows InActive, when one more user would pass the limit.
 * handleNotification reuses confirmInvitation, changeInvitationStatus and deleteInvitation once
 * per email for migration batches. Both owner-change paths swap identity columns between two
 * MyUsers rows before rewriting the public zuid-to-space mapping.
 */
package com.adventnet.zoho.platform;

import com.adventnet.appcreator.bean.ZohoCreatorBean;
import com.adventnet.appcreator.sharing.SharedApplicationsApi;
import com.adventnet.appcreator.sharing.SharedWorkspacesApi;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.BusinessUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.appcreator.util.DataModelConstants;
import com.adventnet.appcreator.util.GAppsIntegrationUtil;
import com.adventnet.appcreator.util.OrgUtil;
import com.adventnet.appcreator.util.ProfileConstants;
import com.adventnet.appcreator.util.ShareUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.appcreator.util.ZuidVsPlanNew;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.zohoone.ZohoOneCreatorUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.authorization.bean.UserPermissionBean;
import com.zoho.creator.authorization.bean.UserPermissionBeanImpl;
import com.zoho.creator.authorization.signup.WorkspaceContext;
import com.zoho.creator.authorization.signup.WorkspaceProcessor;
import com.zoho.creator.authorization.util.AuthUtil;
import com.zoho.creator.authorization.util.EditModePermissionUtil;
import com.zoho.creator.authorization.util.ShareSettingsUtil;
import com.zoho.creator.config.util.PropertiesUtil;
import com.zoho.creator.dmo.delete.DeleteAppParams;
import com.zoho.creator.dmo.manager.CleanupManager;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.entitymodel.appcreator.Application_Properties;
import com.zoho.creator.entitymodel.appcreator.MyUsers;
import com.zoho.creator.entitymodel.appcreator.Profiles;
import com.zoho.creator.entitymodel.appcreator.Roles;
import com.zoho.creator.entitymodel.appcreator.WebApplication;
import com.zoho.creator.metaobject.PublicUserMetaManagerBean;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.metaobject.ZCApplication;
import com.zoho.creator.metaobject.ZCDomain;
import com.zoho.creator.metaobject.publicmeta.ZIDDetails;
import com.zoho.creator.packages.v2.bean.SandboxBean;
import com.zoho.creator.pricing.AccountProfile;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanImpl;
import com.zoho.creator.pricing.meta.CreatorPlan;
import com.zoho.creator.pricing.wrapper.ZCPlanMeta;
import com.zoho.creator.scheduler.system.SystemScheduler;
import com.zoho.creator.signup.util.CloudSignupUtil;
import com.zoho.creator.signup.util.SignupUtil;
import com.zoho.zohoone.ZohoOneAPIUtil;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.ZohoOneUtil;
import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;
import com.zoho.zohoone.vo.ZohoOneOrg;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

/**
 * Zoho One handler for Creator: domain name changes, invitation and member
 * status, invitation confirmation and account creation.
 * <p>
 * Applies Zoho One subscription change notifications to a Creator service organisation. The org's
 * Creator users are kept in step with its ZSOID member records.
 * <p>
 * Answers member lookups for one account (zid), either by zuid or by email id, and returns one
 * JSON object per member that passes the filters.
 * <p>
 * Answers account-info requests for one zid, one action at a time. Each action catches and logs
 * its own exceptions, so a failure shows up as a missing key in the result rather than as a
 * ZohoOneException.
 * <p>
 * Answers Zoho One callbacks for a Creator account, identified by zid: logo updates, notification
 * actions, migration queries and account creation.
 * <p>
 * Handles account updates for Creator apps (delete, edit and create custom
 * apps) and lists the unauthenticated call actions.
 */
public class ZohoCreatorOneHandler extends ZohoOneHandler{

	/**
	 * Single logger for the handler; every message, routine progress included, is written at
	 * SEVERE.
	 */
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorOneHandler.class.getName());

	/**
	 * Renaming the org's domain is refused whatever the arguments: the call logs them and throws
	 * DOMAIN_UPDATE_NOT_ALLOWED, so it never returns true or false.
	 */
	@Override
	public boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String newDomainName, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName IN. ZSOID - "+zid + " & newDomainName - "+newDomainName+" & params - "+params);

		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeDomainName not allowed in Creator!");
		throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_UPDATE_NOT_ALLOWED);
	}

	/**
	 * Sets each invited email's status in the org to Active or InActive through
	 * BusinessUtil.changeStatus. When enabling, the plan's user limit is checked against the whole
	 * batch before anything changes, and a limit of -1 skips the check. Example: limit 10, 8
	 * active and 3 emails gives 10 < 11, so MORE_THAN_ALLOWED_MEMBERS is thrown before any status
	 * moves. Disabling never reaches that check.
	 */
	@Override
	public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds, boolean enable, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus IN. zid - {0} & emailIds - {1,e} & enable - {2} & params - {3}", new Object[]{zid, Arrays.toString(emailIds), enable, params});
		try {
			// Bean and plan are both keyed by the zid as a string; the ceiling comes from the plan
			// and the active count from the bean.
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
			// intValue() narrows the active count to int before it is widened back to long for the
			// comparison.
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});

			// All three conditions must hold to refuse: the batch passes the limit, the limit is
			// not -1, and the request enables rather than disables.
			if (totalUsersCount < (activeUserCount + emailIds.length) && totalUsersCount != -1 && enable) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount -  {1} & activeUserCount - {2} & To Add emailIds Count - {3} & emailIds - {4,e}", new Object[]{zid, totalUsersCount, activeUserCount, emailIds.length, emailIds});
				throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
			}
			
			// Emails are applied one at a time. If changeStatus answers "failure" part way
			// through, the emails before it keep their new status and the rest are left untouched,
			// because the exception ends the loop.
			for (String email : emailIds) {
				String msg = BusinessUtil.changeStatus(Long.toString(zid), email, enable ? "Active" : "InActive");
				if (msg.equals("failure")) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				}
			}
			return true;
		} catch (Exception ex) {
			// ZohoOneException, meaning the two limit errors above, passes through unchanged; any
			// other exception, for instance a null emailIds array reaching emailIds.length, is
			// logged and reported as false.
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeInvitationStatus :: Exception - ", ex);
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	/**
	 * Follows the same flow as changeInvitationStatus but is keyed by zuid. The limit check counts
	 * zuids.length, so it uses the number of zuids requested rather than the number of users
	 * CreatorUser.getUsers resolves. Each resolved user's primary email is then passed to
	 * BusinessUtil.changeStatus.
	 */
	@Override
	public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zid, Long[] zuids, boolean enable, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus IN. zid - " + zid +" & zuids - "+Arrays.toString(zuids) + " & enable - "+enable+ " & params - "+params);
		try {
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - "+zid+" & totalUsersCount - "+totalUsersCount+" & activeUserCount - "+activeUserCount+" & To Add Zuids Count - "+zuids.length+" & zuids - "+zuids);

			if (totalUsersCount < (activeUserCount + zuids.length) && totalUsersCount != -1 && enable) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - "+zid+" & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - "+totalUsersCount+" & activeUserCount - "+activeUserCount+" & To Add Zuids Count - "+zuids.length+" & zuids - "+zuids);
				throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
			}
			
			// Status changes go through each resolved user's primary email, because
			// BusinessUtil.changeStatus takes an email rather than a zuid.
			List<CreatorUser> users = CreatorUser.getUsers(zuids);
			for (CreatorUser user : users) {
				String email = user.getPrimaryEmail();
				String msg = BusinessUtil.changeStatus(Long.toString(zid), email, enable ? "Active" : "InActive");
				// A "failure" reply maps to MORE_THAN_ALLOWED_MEMBERS, the same code as the
				// up-front check; users earlier in the list keep their change.
				if (msg.equals("failure")) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception during status change! email - {1,e}", new Object[]{zid, email});
					throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				}
			}
			return true;
		} catch (Exception ex) {
			// Only ZohoOneException escapes the method; other errors are logged and turn into
			// false.
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeMemberStatus :: Exception - ", ex);
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	/**
	 * Marks an invited MyUsers row as accepted by filling in the accepting user's zuid, user name
	 * and first and last names. It then adds the org to the user's workspaces and syncs the
	 * service-org member record. When an email is given it wins over inviteeZUID for finding the
	 * user. With neither (zuid 0 and a null email) the call returns false at once.
	 */
	@Override
	public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZUID, String emailId, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation IN. zid - {0} & inviteeZUID - {1} & emailId - {2,e} & params - {3}", new Object[]{zid,inviteeZUID,emailId,params});
		try {
			if (inviteeZUID == 0 && emailId == null) {
				return false;
			}
			CreatorUser user = (emailId != null ? CreatorUser.getUserByEmail(emailId) : CreatorUser.getUserByZuid(inviteeZUID));
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			// The row is matched on the resolved user's primary email, not on the emailId argument
			// as passed.
			Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
			// ROLE is limited to the values in DataModelConstants.NON_ADMIN_USER_ROLES, so rows
			// with other roles are never confirmed here.
			criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.NON_ADMIN_USER_ROLES, 8));

			DataObject dob = pers.get("MyUsers", criteria);

			Criteria crit = new Criteria(new Column("MyUsers", "EMAIL_ID"), user.getPrimaryEmail(), 0);
			// The fetched DataObject is filtered again on the email alone to pull out the one row.
			// A null row means there is no invitation to confirm, and that gives
			// UNSUPPORTED_OPERATION: this path never creates rows.
			Row row = dob.getRow("MyUsers", crit);
			if (row == null) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (New User) - {0,e}  confirm invitation for new user!", new Object[]{emailId});
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
			}
			// ZUID is filled in here; rows that updatePendingMember creates for non-C6 orgs still
			// hold 0 in this column until this step.
			row.set("ZUID", user.getZUID());
			row.set("USER_NAME", CreatorIAMUtil.getUserName(user, user.getPrimaryEmail()));
			row.set("FIRST_NAME", user.getFirstName());
			row.set("LAST_NAME", user.getLastName());
			// Moving CONFIRMATION_STATUS from INVITED to ACCEPTED means isInvitedMember stops
			// matching this row.
			row.set("CONFIRMATION_STATUS", "ACCEPTED");
			dob.updateRow(row);
			// pers.update writes the changed row back; the workspace link and member sync below
			// run only after this write succeeds.
			pers.update(dob);

			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			// Adds this org to the user's shared-workspace list by zuid.
			sharedWorkSpaceApi.insertWorkspaceForZohoUser(user.getZUID(), zid);
			// Member value is 101 when SpaceUtil already treats the user as a moderator of the
			// org, otherwise the ROLE stored on the row; the status passed is the row's STATUS.
			// The (int) cast needs ROLE to come back as an Integer.
			boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, user.getZUID(), (SpaceUtil.isSoidModerator(zid, user.getZUID(), true, true) ? 101 : (int) row.get("ROLE")), row.get("STATUS").toString());
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: EmailId (Existing User) - {0,e} is updated with ZUID - {1} zsoidMemberStatus - {2}", new Object[]{emailId, inviteeZUID, zsoidMemberStatus});
			return true;
		} catch (Exception ex) {
			// The unsupported-operation ZohoOneException is rethrown. Any other failure, for
			// instance no CreatorUser for the email, is logged and yields false.
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: confirmInvitation :: Exception - ", ex);
			if (ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
			return false;
		}
	}

	/**
	 * Creates a new Creator service org and workspace for the first entry in admins and returns
	 * the new org id. It first refuses an admin who already has a workspace or whose linked space
	 * already has a status. It then checks the domain's format and availability, runs
	 * WorkspaceProcessor on a CREATEZOHOONEWORKSPACE context, and stores the account's company and
	 * contact details. An empty admins list, or a null first entry, skips everything and returns
	 * 0; members is only logged.
	 */
	@Override
	public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins, List<ZohoOneAccountMember> members, JSONObject params) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount IN. zAccount - {0,e} & admins - {1,e} & members - {2,e} & params - {3,e}", new Object[]{zAccount, admins, members, params});
		ZohoOneAccountMember adminMember =null;
		if(!admins.isEmpty()) {
			// Only the first admin is used; any further entries in admins are ignored.
			adminMember  = admins.get(0);
			if(adminMember !=null) {
				try {
					Long zuid = adminMember.getZuid();
					CreatorUser adminUser = CreatorUser.getUserByZuid(zuid);
					PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
					// getCreatorUserIdByZid maps the zuid to its Creator user id; when there is
					// none, zidDetails stays null and both ownership checks below are skipped.
					Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
					ZIDDetails zidDetails = null;
					if(creatorUserID!=null) {
						zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
					}
					// A user linked to a space id is refused when isWorkspaceCreated reports a
					// non-zero value for its zuid.
					if(zidDetails!=null && zidDetails.getSpaceIdCreatorUserId() !=null) {
						if(SpaceUtil.isWorkspaceCreated(adminUser.getZUID())!=0) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: zuid - "+zuid+" already has a space reseerved (already owner in some other SOID)!");
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
						}
					}
					// Second check on the same link: if the linked space's own ZIDDetails has any
					// status, an account already exists. UNSUPPORTED_OPERATION then carries a
					// message asking for a merge instead of a new account.
					if(zidDetails !=null && zidDetails.getSpaceIdCreatorUserId() !=null) {
						ZIDDetails spaceDetails = pmmb.getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
						if(spaceDetails.getStatus()!=null) {
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: A Creator account already exists. Please merge that account :: zuid - "+zuid+" & SpaceIdCreatorUserId - "+zidDetails.getSpaceIdCreatorUserId());
							throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists. Please merge that account.");
						}
					}
					String domainName = zAccount.getDomainName();
					String displayName = zAccount.getDisplayName();
					// The domain must consist only of lowercase letters, digits, underscores or
					// dots and be at least 6 characters long. Example: "acme_co" passes, "Acme01"
					// fails on the capital, "abc12" fails on its length of 5. isDomainExists
					// applies the same rule.
					if(!domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - "+domainName+" is Invalid (Regex or Length)!");
						throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
					}
					// Availability is checked with the admin user in the second argument, where
					// isDomainExists passes null.
					if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: domainName - "+domainName+" already taken!");
						throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Domain Available - "+domainName+" for Admin User - "+adminUser);
					// The service org is created first; its id becomes the space id on the
					// workspace context and is the value returned.
					long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, true, true);
					// From here on, any failure inside WorkspaceProcessor or the detail update, a
					// ZohoOneException included, is logged with the screen name and rethrown by
					// the inner catch as UNKNOWN_ERROR.
					WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
					try {
						mainContext.setServiceName("Zoho One");
						mainContext.setRequest(IAMUtil.getCurrentRequest());
						// The IAM user on the context is the current request's user rather than
						// adminUser; the create_account notification path passes adminUser
						// instead.
						CreatorUser iamUser = CreatorIAMUtil.getCurrentUser();
						mainContext.setScreenName(domainName);
						mainContext.setIAMUser(iamUser);
						mainContext.setSpaceId(Long.toString(zsoid));
						mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
						// New accounts start on the ZOHO_ONE_ENTERPRISE_TRIAL_V6 plan number with
						// version CREATOR_6.
						mainContext.setPlan(String.valueOf(CreatorPlan.ZOHO_ONE_ENTERPRISE_TRIAL_V6.getPlanNo()));

						WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
						processor.process();
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Account is created for admins - "+admins+" with ZSOID - "+zsoid+" & screenName - "+mainContext.getScreenName());
						// The sharedBy, sharedByDisp and isOrg request attributes are set only
						// after WorkspaceProcessor has finished without throwing.
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedBy", zsoid);
						CreatorIAMUtil.getCurrentRequest().setAttribute("sharedByDisp", domainName);
						CreatorIAMUtil.getCurrentRequest().setAttribute("isOrg", true);
						String companyName = zAccount.getDisplayName();
						String portalName = zAccount.getDomainName();
						// Account details come from ZohoOneAccount properties. The casts need
						// address to be a JSONObject and every other property a String.
						JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
						String websiteURL = (String) zAccount.getProperty("website_url");
						String language = (String) zAccount.getProperty("language");
						String mobile = (String) zAccount.getProperty("mobile");
						String phone = (String) zAccount.getProperty("phone");
						String fax = (String) zAccount.getProperty("fax");
						String timezone = (String) zAccount.getProperty("timezone");
						// The result of addOrUpdateAccountDetails is only logged; zsoid is
						// returned even when that call reports false.
						boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: addOrUpdateAccountDetails - "+status);
						return zsoid;
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: CREATE WORKSPACE ERROR USER - "+adminUser+" & SCREENAME - "+mainContext.getScreenName()+" & EXCEPTION MSG - "+ex.getMessage(), ex);
						throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
					}
				} catch (Exception ex) {
					// Outer catch: a ZohoOneException from the checks above keeps its code;
					// anything else, such as a null domain name, becomes UNKNOWN_ERROR.
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: createAccount :: Exception - ",  ex);
					if (ex instanceof ZohoOneException) {
						throw (ZohoOneException) ex;
					}
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
		}
		// Reached only when admins is empty or its first entry is null.
		return 0;
	}

	/**
	 * Withdraws the invitation for emailId. It removes the user's shares and any non-Zoho-user
	 * workspace link, then either deletes the MyUsers row or soft-deletes it. Only rows whose ROLE
	 * is among NON_ADMIN_USER_ROLES qualify; without such a row the call returns false. The share
	 * removal and workspace unlink happen before the row changes and stay in place if the later
	 * update fails.
	 */
	@Override
	public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject paramJSONObject) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & emailId - {1,e}", new Object [] {zid, emailId});
		try
		{
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			Criteria criteria = new Criteria(new Column("MyUsers", "EMAIL_ID"), emailId, 0);
			criteria = criteria.and(new Criteria(new Column("MyUsers","ROLE"),DataModelConstants.NON_ADMIN_USER_ROLES, 8));
			DataObject dob = pers.get("MyUsers", criteria);
			// Filtering the fetched set with the same criteria picks the matching row; null means
			// there is nothing to withdraw.
			Row row = dob.getRow("MyUsers", criteria);
			if(row == null)
			{
				return false;
			}
			//Remove the user's shares
			ShareUtil.removeUserShare(Long.toString(zid), (Long)row.get("USER_ID"), null);
			
			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			// The workspace link is removed only when the email has at least one non-Zoho-user
			// workspace.
			if(!sharedWorkSpaceApi.getWorkspacesForNonZohoUser((String)row.get("EMAIL_ID")).isEmpty()) {
				
					sharedWorkSpaceApi.removeWorkspaceForNonZohoUser((String)row.get("EMAIL_ID"), zid);
			 }
			// Rows still holding ZUID 0 are deleted outright. Rows with a real zuid are kept as
			// STATUS Deleted with CONFIRMATION_STATUS INVITED, and the Deleted-row handling in
			// updateMembers and updatePendingMember can later turn them back into Active or
			// InActive. equals(0L) needs ZUID to come back as a Long.
			if(row.get("ZUID").equals(0L))
			{
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: full row deleted zid -{0} - row -{1,e}", new Object [] {zid, row});
				dob.deleteRow(row);
			}
			else
			{
				row.set("STATUS", "Deleted");
				row.set("CONFIRMATION_STATUS", "INVITED");
				dob.updateRow(row);
			}
			// A single update writes whichever change dob holds, the deletion or the new status.
			pers.update(dob);
		}
		catch(Exception ex)
		{
			// ZohoOneException is rethrown. Other errors are logged and give false, and any steps
			// not yet reached are skipped.
			if(ex instanceof ZohoOneException)
			{
				throw (ZohoOneException) ex;
			}
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember :: Exception - ", ex);
			return false;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteInvitation :: zid - {0} & DELETED emailId - {1,e} ", new Object [] {zid, emailId});
		return true;
	}

	/**
	 * Removes a confirmed member, identified by zuid, from the org. It unshares every app and
	 * soft-deletes the MyUsers row, then marks the service-org member Deleted and clears the
	 * user's rows from six dependent tables. Finally it detaches the org from the user's workspace
	 * list, moving the user's default workspace first when that default was this org. An app owner
	 * cannot be removed: if the user id appears among the values of the bean's app-owner map, the
	 * call returns false before changing anything.
	 */
	@Override
	public boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long zuid, JSONObject params) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember IN. :: zid - {0} & zuid - {1} & params - {2}", new Object [] {zid, zuid, params});
		try
		{
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
			Long toDeleteUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
			Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap();
			if(appOwnerMap.containsValue(toDeleteUserId)) //If this user is the app-owner then return false => he can't be removed.
			{
				return false;
			}
			String emailId = zohoCreatorBean.getEmailFromZuid(zuid);
			SharedApplicationsApi sharedApplicationsApi = SharedApplicationsApi.getInstance();
			// Each app shared with the zuid in this org is taken off the user's shared-application
			// list before the user's tables are cleared.
			Set<Long> appids = ShareUtil.getUserSharedApps(zid, zuid);
			for( Long appid : appids )
			{
				sharedApplicationsApi.removeApplicationForZohoUser(zuid, appid);
			}
			// MyUsers is only flagged Deleted, so the row and its USER_ID stay for later
			// reactivation by updateMembers; the dependent tables below are hard-deleted.
			UpdateQuery updateQuery = new UpdateQueryImpl("MyUsers");
			Criteria delCri = new Criteria(new Column("MyUsers", "USER_ID"), toDeleteUserId, 0);
			updateQuery.setCriteria(delCri);
			updateQuery.setUpdateColumn("STATUS", "Deleted");
			pers.update(updateQuery);
			// Member value 0 with status Deleted mirrors the soft delete into the service-org
			// member record.
			SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 0, "Deleted");
			// Each pers.delete removes every row of the named table that holds this USER_ID.
			delCri = new Criteria(new Column("MyAppUsers", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("User_Applications", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("My_Shared_Pages", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("My_Shared_Components", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("User_Components", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);
			delCri = new Criteria(new Column("Unique_Resources", "USER_ID"), toDeleteUserId, 0);
			pers.delete(delCri);

			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			// The email-based workspace entry is cleared too when the email has any non-Zoho-user
			// workspaces.
			if(!sharedWorkSpaceApi.getWorkspacesForNonZohoUser(emailId).isEmpty()) {
							
				sharedWorkSpaceApi.removeWorkspaceForNonZohoUser(emailId, zid);
			}
			
	        // Default-workspace handling. If other workspaces remain, the default moves off this
	        // org before the link is removed. If this org is the user's only workspace, both the
	        // link and the default are cleared.
	        Set<Long> spaceIds =  sharedWorkSpaceApi.getWorkspacesForZohoUser(zuid);
	        Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
	        if(spaceIds.size() > 1 ) {
	        	// The default needs moving only when it currently points at this org.
	        	if(defaultWorkspace != null && defaultWorkspace.equals(zid)) {
	        		ZIDDetails zidDetails = PublicUserMetaManagerBeanImpl.getInstance().getZIDDetailsByCreatorUserID(PublicUserMetaManagerBeanImpl.getInstance().getCreatorUserIdByZid(zuid));
	        		// With no zuid-side Creator user id, the default moves to the first remaining
	        		// space the set yields, named by that space's screen name; which one comes
	        		// first depends on the set's iteration order.
	        		if(zidDetails.getZuidCreatorUserId() == null) {
	        			spaceIds.remove(zid);
	        			Long newSpaceId = (Long) spaceIds.toArray()[0];
	        			SpaceUtil.updateDefaultWorkspace(zuid, PublicUserMetaManagerBeanImpl.getInstance().getZCUsersByZuid(newSpaceId).getScreenName());
	        		} else {
	        			// Otherwise the default moves to the space linked to the user's own
	        			// ZIDDetails, by its screen name.
	        			ZIDDetails zidDetails2 = PublicUserMetaManagerBeanImpl.getInstance().getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
	        			SpaceUtil.updateDefaultWorkspace(zuid, zidDetails2.getScreenName());
	        		}
	        	}
	        	sharedWorkSpaceApi.removeWorkspaceForZohoUser(zuid, zid);
	        } else if(spaceIds.size() == 1 && zid == (Long)spaceIds.toArray()[0]) {
	        	// With exactly one workspace, the link and the default are cleared only when that
	        	// workspace is this org. The Long is unboxed, so == compares values. A user with
	        	// no workspace entries falls through both branches.
	        	sharedWorkSpaceApi.removeWorkspaceForZohoUser(zuid, zid);
				SpaceUtil.delDefaultWorkspace(zuid);
	        }
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: deleteMember :: Exception - ", ex);
			// ZohoOneException is rethrown. Other errors give false, and the steps already done
			// stay in place.
			if(ex instanceof ZohoOneException)
			{
				throw (ZohoOneException) ex;
			}
			return false;
		}
		return true;
	}

	/**
	 * For each zuid, finds the service org where it is admin and reports it as a one-element list
	 * holding zaaid (the org id) and is_paid. Along the way it may create the user's workspace and
	 * run org migrations, which can change the org id that is reported. A zuid with no such org
	 * maps to null. A ZohoOneException is rethrown and any other failure makes the whole result
	 * null, but a failure while computing is_paid only leaves that key out of the entry.
	 */
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject arg) throws ZohoOneException
	{
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts IN.");
		HashMap<Long,List<JSONObject>> zuidVsAccDet = new HashMap<>();
		try
		{
			PublicUserMetaManagerBean pMmbi = PublicUserMetaManagerBeanImpl.getInstance();
			String email = null;
			JSONObject accDetObj = null;
			List<JSONObject> acctList = null;
			ZohoOneOrg zoOrg = null;
			Long zsoid;
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts. zuids - ",zuids);
			for(int i=0; i<zuids.length;i++)
			{ 
				// Space id where this zuid is admin; null means there is no org to report for it.
				zsoid = SpaceUtil.getSpaceIdForAdminZuid(zuids[i]);
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zuid - {0}, & zsoid - {1}", new Object [] {zuids[i], zsoid});
				if(zsoid == null)
				{
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. Returning NULL!");
					zuidVsAccDet.put(zuids[i], null);
				}
				else
				{
					acctList = new ArrayList<>();
					email = OrgUtil.getOrgSuperAdminEmail(String.valueOf(zsoid));
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. EMAIL - {0,e}", email);
					Long userId = pMmbi.getCreatorUserIdByZid(zsoid);
					ZIDDetails zidDetails = pMmbi.getZIDDetailsByCreatorUserID(userId);
					// isWorkspaceCreated is read once, before any creation below, so a workspace
					// created in this iteration still takes the not-created branch when is_paid is
					// worked out.
					boolean isWorkspaceCreated = SpaceUtil.isWorkspaceCreated(zsoid).intValue()==1;
					accDetObj = new JSONObject();
					if(!isWorkspaceCreated){
						// Workspace creation is tried only when a ZuidVsPlanNew record exists for
						// the zuid.
						ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstance(zuids[i]);
						if(zuidVsPlanNew.isPresent()){
							CreatorUser user = null;
							boolean isGUser = GAppsIntegrationUtil.isGAppsUser();
							user = CreatorUser.getUserByZuid(zuids[i]);
							if(isGUser){
								String domainName = user.getPrimaryEmail().split("@")[1];
								ZCDomain zcDomain = PublicUserMetaManagerBeanImpl.getInstance().getZCDomain(domainName);
								if(zcDomain!=null && zcDomain.isDomain()) {
									isGUser = Boolean.FALSE;
								}
							}
							zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
							// The workspace is created unless C6 signup is enabled for the org
							// and, at the same time, the bundle org's account type is CREATORPLUS.
							// SpaceUtil's caches for both the org and the user are cleared just
							// before createWorkspace runs.
							if(!SignupUtil.isC6SignupPropertyEnabled(zsoid) || !zoOrg.getAccountType().equals("CREATORPLUS")){
								SpaceUtil.clearCache(zsoid);
								SpaceUtil.clearCache(user.getZUID());
								ZohoCreatorUtil.createWorkspace(IAMUtil.getCurrentRequest(), user,isGUser, false);
							}
						}
					}
					// Migration is tried only for an existing workspace whose ZIDDetails is not a
					// service org. For a non-org, non-migrated account, migrateWorkspace runs
					// first, and only an exact "success" leads on to CreatorOrgMigration.
					if(zidDetails != null && (isWorkspaceCreated) && !(zidDetails.getIsOrg() || zidDetails.getIsMigratedAccount())
							&& !zidDetails.getIsServiceorg()){
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. !isOrg - {0} & !isMigratedAccount - {1} ", new Object [] {!zidDetails.getIsOrg(), !zidDetails.getIsMigratedAccount()});
						String status = ZohoCreatorUtil.migrateWorkspace(CreatorIAMUtil.getCurrentRequest(), email);
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. CREATOR ORG MIGRATION STATUS - ",status);
						if("success".equals(status)){
							status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
							// When the migration status contains "SUCCESS", zsoid is read again
							// from SpaceUtil; otherwise it becomes null. A null zsoid leaves zaaid
							// out of the object, because org.json's put removes a key given a null
							// value.
							zsoid = status.indexOf("SUCCESS") != -1 ? SpaceUtil.getSpaceIdForAdminZuid(zuids[i]) : null;
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object [] {status, zsoid});
						}
					} else if(zidDetails != null && (isWorkspaceCreated) && zidDetails.getIsOrg()
							&& zidDetails.getIsMigratedAccount() && !zidDetails.getIsServiceorg()){
						// Already an org and already migrated, but not yet a service org: only the
						// service-org migration step runs.
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isOrg - {0} & isMigratedAccount - {1} & !isServiceOrg - {2} ",
								new Object [] {zidDetails.getIsOrg(), zidDetails.getIsMigratedAccount(), !zidDetails.getIsServiceorg()});
						String status = ZohoCreatorUtil.CreatorOrgMigration(CreatorIAMUtil.getCurrentRequest(), email);
						zsoid = status.indexOf("SUCCESS") != -1 ? SpaceUtil.getSpaceIdForAdminZuid(zuids[i]) : null;
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. SERVICE ORG MIGRATION STATUS - {0},  zsoid - {1}", new Object [] {status, zsoid});
					}
					accDetObj.put("zaaid", zsoid);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL ZSOID - ", zsoid);
					zoOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. ZOOrg Account Type - {0}", zoOrg.getAccountType());
					try
					{
						if(isWorkspaceCreated)
						{
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - true");
							// With an existing workspace, is_paid comes from the bean's current
							// plan number.
							ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", zsoid);
							int planNo = zohoCreatorBean.getCurrentPlanNo();
							accDetObj.put("is_paid", AccountProfile.isPaidPlan(planNo));
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. zsoid - {0} & is_paid - {1}", new Object [] {zsoid, AccountProfile.isPaidPlan(planNo)});
						}
						else
						{
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. isWorkspaceCreated - false");
							// Without a workspace, the plan is read from ZuidVsPlanNew for the
							// space id, and getAllPlans is a dash-separated list of plan numbers.
							ZuidVsPlanNew zuidVsPlanNew = ZuidVsPlanNew.getInstanceForSpaceId(zsoid);
							String[] plans = zuidVsPlanNew.getAllPlans().split("-");
							int planNo = zuidVsPlanNew.getPlan();
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. plans - {0} & planNo - {1}", new Object [] {plans, planNo});
							// A free current plan with more plans on record counts by the first one
							planNo =  (ZCPlanMeta.getInstance().isFreePlan(planNo) && plans.length > 1) ? Integer.parseInt(plans[0]) : planNo;
							// is_paid uses the adjusted plan. Example: getAllPlans "12-3" with a
							// current plan that isFreePlan calls free gives plans of length 2, so
							// planNo becomes 12. A single-entry list keeps the current plan, and
							// only the first entry is ever consulted.
							accDetObj.put("is_paid", AccountProfile.isPaidPlan(planNo));
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL isPaidPlan - ",AccountProfile.isPaidPlan(planNo));
						}
					}
					catch (Exception e)
					{
						// Only the is_paid lookup is guarded here; the entry is still added, just
						// without that key.
						LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. is_paid fetch EXCEPTION - ",e);
					}
					acctList.add(accDetObj);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL acctList - ", acctList);
					zuidVsAccDet.put(zuids[i], acctList);
				}
			}
		}
		catch(ZohoOneException zoe)
		{
			throw zoe;
		}
		catch (Exception e)
		{
			// Any non-ZohoOne failure discards every entry gathered so far and the method returns
			// null.
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getUsedAccounts. EXCEPTION - "+e);
			return null;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getUsedAccounts. FINAL zuidVsAccDet - ", zuidVsAccDet);
		return zuidVsAccDet;
	}


    /**
     * Handles subscription change notifications for a Creator service organisation,
     * covering member disabling, invitation disabling and owner change.
     */
    @Override
    public boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray changeArray, JSONObject params) throws ZohoOneException
    {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange IN. zid - " + zid + " & changeArray - " + changeArray + " & params - " + params);

        try {
            // Bean and persistence are fetched once for the whole batch; the change_owner case
            // looks the bean up again after it rewrites rows.
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));

            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            // A null changeArray returns false without doing anything; an empty array returns
            // true.
            if (changeArray != null) {
                String action = null;
                for (int i = 0; i < changeArray.length(); i++) {
                    JSONObject changeArrayObj = changeArray.optJSONObject(i);
                    // An entry that is not an object, or has no action, yields a null action.
                    // Switching on a null String throws NullPointerException, which the outer
                    // catch turns into false: entries before it stay applied and entries after it
                    // are not processed. Unknown action names fall through the switch and are
                    // skipped.
                    action = (changeArrayObj != null && changeArrayObj.has("action")) ? String.valueOf(changeArrayObj.get("action")) : null;
                    switch (action) {

                        case "disable_member": {
                            // Members are read as zuids; an entry without a members array does
                            // nothing.
                            JSONArray zuids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuids - " + zuids);

                            if (zuids != null) {

                                Long zuid = null;
                                String email = null;
                                for (int j = 0; j < zuids.length(); j++) {
                                    zuid = zuids.getLong(j);
                                    // A zuid the bean cannot map to an email is logged and
                                    // skipped.
                                    email = zohoCreatorBean.getEmailFromZuid(zuid);

                                    if (email != null) {
                                        String msg = BusinessUtil.changeStatus(Long.toString(zid), email, "InActive");
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_member :: zuid - {0} & email - {1,e} & msg - {2}", new Object[]{zuid, email, msg});

                                        // Only an exact "Success" is mirrored into the service-org
                                        // member record, as InActive with value 0. A "failure" is
                                        // logged and the loop goes on, whereas changeMemberStatus
                                        // throws on the same reply.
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
                            // disable_invitation reads the same members key, but as email ids.
                            JSONArray emailids = (changeArrayObj != null && changeArrayObj.has("members")) ? changeArrayObj.getJSONArray("members") : null;

                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: emailids - {0,e}", emailids);

                            if (emailids != null) {

                                String email = null;

                                Long userId = null;

                                for (int j = 0; j < emailids.length(); j++) {

                                    // String.valueOf turns a JSON null entry into the text "null",
                                    // so email is never null here and the check below in effect
                                    // tests only userId.
                                    email = String.valueOf(emailids.get(j));

                                    userId = zohoCreatorBean.getUserIdFromEmailId(email);

                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1}", new Object[]{email, userId});

                                    if (email != null && userId != null) {

                                        // The row is fetched by USER_ID alone, so it is flagged
                                        // whatever its ROLE or current status.
                                        Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), userId, 0);

                                        DataObject dob = pers.get("MyUsers", criteria);

                                        Criteria crit = new Criteria(new Column("MyUsers", "USER_ID"), userId, 0);

                                        Row row = dob.getRow("MyUsers", crit);

                                        if (row != null) {
                                            // Same soft-delete values as deleteInvitation, STATUS
                                            // Deleted and CONFIRMATION_STATUS INVITED; the row
                                            // itself is kept.
                                            row.set("STATUS", "Deleted");
                                            row.set("CONFIRMATION_STATUS", "INVITED");
                                            dob.updateRow(row);
                                            pers.update(dob);

                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1} is marked as DELETED!", new Object[]{email, userId});

                                            // The member record is keyed by the row's ZUID, which
                                            // is 0 for rows that have no zuid yet.
                                            boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) row.get("ZUID"), 0, "Deleted");
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: disable_invitation :: email - {0,e} & userId - {1} is marked as DELETED in ZSOID! zsoidMemberStatus - {2}", new Object[]{email, userId, zsoidMemberStatus});
                                        }
                                    }

                                }// INSIDE FOR 
                            } // END OF IF
                            break;
                        }

                        case "change_owner": {
                            // owner_zuid may arrive as a number or a string, since it is parsed
                            // through toString. Without it, the case throws ADMIN_REQUIRED.
                            Long newOwner = (changeArrayObj != null && changeArrayObj.has("owner_zuid")) ? (Long.parseLong(changeArrayObj.get("owner_zuid").toString())) : null;
                            if (newOwner != null) {
            
                                CreatorUser user = CreatorUser.getUserByZuid(newOwner);
                                PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                                Long creatorUserID = pmmb.getCreatorUserIdByZid(newOwner);
                                ZIDDetails zidDetails = null;
                                if (creatorUserID != null) {
                                    zidDetails = pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
                                }
                                // The new owner is refused when SpaceUtil finds it already owning
                                // a Creator service org. It is also refused when it is linked to a
                                // space and isWorkspaceCreated reports non-zero, the same rule
                                // createAccount applies.
                                if (SpaceUtil.isOwnerInCreatorServiceOrgs(user) != null || ((zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null) && SpaceUtil.isWorkspaceCreated(user.getZUID()) != 0)) {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " is already a owner in another Creator Service Org! - UNABLE TO UPDATE!");
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                                }
                                // Limit and active count are read before the swap; they decide the
                                // status of any row created for the outgoing admin.
                                long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
                                long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();

                                Long adminZuid = zohoCreatorBean.getSuperAdminZuid();
                                Long adminUserId = (adminZuid != null) ? zohoCreatorBean.getUserIdFromZuid(adminZuid) : null;
                                Long newZuid = user.getZUID();
                                Long newUserId = (newZuid != null) ? zohoCreatorBean.getUserIdFromZuid(newZuid) : null;

                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: adminZuid - " + adminZuid + " & adminUserId - " + adminUserId + " & newZuid - " + newZuid + " & newUserId - " + newUserId);

                                // One fetch brings back both users' rows, and the two getRow calls
                                // below split them apart.
                                Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), new Long[]{adminUserId, newUserId}, 8);
                                DataObject dob = pers.get("MyUsers", criteria);

                                Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
                                // The admin row must also carry ROLE "1". Without such a row the
                                // case throws ADMIN_REQUIRED before any write.
                                adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));

                                Row adminRow = dob.getRow("MyUsers", adminCrit);

                                Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
                                Row newUserRow = dob.getRow("MyUsers", newUserCrit);

                                if (adminRow != null) {

                                    // The outgoing admin's identity is saved before its row is
                                    // overwritten, because it is written onto the other row
                                    // afterwards.
                                    String oldUserName = (String) adminRow.get("USER_NAME");
                                    String oldEmail = (String) adminRow.get("EMAIL_ID");
                                    String oldFirstName = (String) adminRow.get("FIRST_NAME");
                                    String oldLastName = (String) adminRow.get("LAST_NAME");

                                    // User name for the incoming owner: its existing row's
                                    // USER_NAME, else the screen name of the space it administers,
                                    // else its first name.
                                    String newUserName = (newUserRow != null && newUserRow.get("USER_NAME") != null) ? (String) newUserRow.get("USER_NAME") : SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
                                    adminRow.set("USER_NAME", ((newUserName != null) ? newUserName : user.getFirstName()));
                                    adminRow.set("EMAIL_ID", user.getPrimaryEmail());
                                    adminRow.set("ZUID", newZuid);
                                    adminRow.set("FIRST_NAME", user.getFirstName());
                                    adminRow.set("LAST_NAME", user.getLastName());
                                    adminRow.set("CONFIRMATION_STATUS", "ACCEPTED");
                                    // The admin row keeps its USER_ID and ROLE but takes the new
                                    // owner's email, zuid, names and ACCEPTED. In effect the two
                                    // people swap rows; the rows do not swap roles.
                                    dob.updateRow(adminRow);
                                    pers.update(dob);

                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: OldOwner - {0} is updated with newZuid - {1} & EmailId - {2,e} & userName - {3,e}", new Object[]{adminUserId, newZuid, user.getPrimaryEmail(), SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid))});

                                    // 102 is the member value this handler gives the incoming
                                    // owner, with a null status.
                                    boolean zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, newZuid, 102, null);
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newZuid - " + newZuid + " is updated as Super Admin in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);


                                    // If the new owner already had a MyUsers row, that row takes
                                    // on the outgoing admin's name, email and zuid, so the
                                    // outgoing admin ends up under the new owner's old USER_ID and
                                    // ROLE.
                                    if (newUserId != null) {

                                        if (newUserRow != null) {

                                            newUserRow.set("USER_NAME", oldUserName);
                                            newUserRow.set("EMAIL_ID", oldEmail);
                                            newUserRow.set("ZUID", adminZuid);
                                            newUserRow.set("FIRST_NAME", oldFirstName);
                                            newUserRow.set("LAST_NAME", oldLastName);
                                            dob.updateRow(newUserRow);
                                            pers.update(dob);

                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (existing User) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});

                                            // The outgoing admin's member record is set to 100.
                                            zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (existing User) :: adminZuid - " + adminZuid + " is updated as User in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);
                                        }

                                    } else {

                                        // With no existing row, a new MyUsers row with ROLE "4" is
                                        // inserted for the outgoing admin. It is InActive when one
                                        // more active user would pass the limit. Example: limit 5
                                        // with 5 active gives 6 > 5, so InActive; a limit of -1
                                        // always gives Active.
                                        newUserRow = new Row("MyUsers");
                                        newUserRow.set("EMAIL_ID", oldEmail);
                                        newUserRow.set("USER_NAME", oldUserName);
                                        newUserRow.set("ZUID", adminZuid);
                                        newUserRow.set("ROLE", "4");
                                        newUserRow.set("FIRST_NAME", oldFirstName);
                                        newUserRow.set("LAST_NAME", oldLastName);
                                        newUserRow.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());

                                        if (totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount) {
                                            newUserRow.set("STATUS", "InActive");
                                        } else {
                                            newUserRow.set("STATUS", "Active");
                                        }
                                        DataObject dobj = DataAccess.constructDataObject();
                                        dobj.addRow(newUserRow);
                                        pers.add(dobj);

                                        // USER_ID is read back from the row after pers.add rather
                                        // than being set beforehand.
                                        newUserId = (Long) newUserRow.get("USER_ID");
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - {0} (new User added) is updated with oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId, adminZuid, oldEmail, oldUserName});

                      
                                        zsoidMemberStatus = SpaceUtil.addOrUpdateServiceOrgMember(zid, adminZuid, 100, null);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner (newly added User) :: adminZuid - " + adminZuid + " is updated as User in ZSOID! :: zsoidMemberStatus - " + zsoidMemberStatus);

                                        SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                                        // Only this branch adds the org to the new owner's
                                        // workspace list.
                                        sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid, zid);
                                    }

                                    // The bean is fetched again, and the public mapping is
                                    // rewritten only when it now reports the new zuid as super
                                    // admin.
                                    zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid));

                                    if ((newUserId != null) && newZuid.equals(zohoCreatorBean.getSuperAdminZuid())) {

                                        PublicUserMetaManagerBean pMbi = PublicUserMetaManagerBeanImpl.getInstance();
                                        Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
                                        Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(zid);
                                        UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
                                        // In the "Public" persistence, the Zuid_Spaceid_Mapping
                                        // row for this space's Creator user id is given the new
                                        // owner's Creator user id.
                                        query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping","SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
                                        query.setUpdateColumn("ZUID_CREATOR_USER_ID", zuid_creatorUserId);
                                        AppCreatorUtil.getPersistence("Public").update(query);
                                        Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
                                        // Cached ZCUser and ZidDetails entries are invalidated for
                                        // both the old and the new owner's Creator user ids once
                                        // the mapping has changed.
                                        pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
                                        pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
                                        pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(zuid_creatorUserId);
                                        pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(zuid_creatorUserId);
                                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newUserId + " is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  " + spaceid_creatorUserId + " in ZUID_SPACEID_MAPPING table! ");

                                    }
                                } else {
                                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " - No row foound in MyUsers table! - UNABLE TO UPDATE!");
                                    // ADMIN_REQUIRED is used both when no admin row is found here
                                    // and when owner_zuid is absent below.
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                                }

                            } // END OF IF
                            else {
                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: change_owner :: newOwner - " + newOwner + " - Invalid Zuid! - UNABLE TO UPDATE!");
                                throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
                            }

                            break;
                        }
                    }
                }//    END OF FOR 
            } else {
                return false;
            }
        } catch (Exception ex) {
            // ZohoOneException is rethrown, including those from change_owner; any other failure
            // ends the batch with false.
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleSubscriptionChange :: Exception - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            return false;
        }

        return true;
    }

    /**
     * Reports whether a domain name is already taken as a screen name. Names failing the format
     * rule (lowercase letters, digits, underscore or dot, at least 6 characters) throw
     * INVALID_DOMAIN. An exception during the lookup is logged and the answer is false. Example:
     * "sales2024" is looked up, "sales" throws.
     */
    @Override
    public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject params) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists IN. domainName - " + domainName + ". params - " + params);

        boolean domainExists = false;

        if (domainName.matches("^[a-z0-9_.]+$") && domainName.length() >= 6) {
            try {
                // No user is passed to the screen-name check here, unlike createAccount.
                if (CreatorIAMUtil.checkIsScreenNamePresent(domainName, null, false, true)) {
                    domainExists = true;
                }
            } catch (Exception ex) {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: Exception - ", ex);

                if (ex instanceof ZohoOneException) {
                    throw (ZohoOneException) ex;
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - " + domainName + " is Invalid (Regex or Length)!");
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
        }

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isDomainExists :: domainName - " + domainName + (domainExists? " TRUE!" : " FALSE!"));

        return domainExists;
    }

    /**
     * True when the org has at least one MyUsers row for the email meeting all four conditions
     * below; any non-ZohoOne error gives false.
     */
    @Override
    public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember IN. zid - {0} & emailId - {1,e}", new Object[]{zid, emailId});

        try {

            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

            // Invited, not deleted members with role other than "4" and the given e-mail
            Criteria criteria = ZCCriteria.get(Column.getColumn("MyUsers", "EMAIL_ID"), emailId, 0)
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "ROLE"), "4", 0))
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "STATUS"), "Deleted", 1))
                                .and(ZCCriteria.get(Column.getColumn("MyUsers", "CONFIRMATION_STATUS"), "INVITED", 0));

            // Only emptiness is tested, so several matching rows count the same as one.
            DataObject dob = pers.get("MyUsers", criteria);

            if (!dob.isEmpty()) {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, true});
                return true;
            } else {

                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember zid - {0} & emailId - {1,e} - status {2}", new Object[]{zid, emailId, false});
                return false;
            }
        } catch (Exception ex) {

            if (ex instanceof ZohoOneException) {

                throw (ZohoOneException) ex;
            }
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isInvitedMember :: Exception - ", ex);
            return false;
        }
    }    

    /**
     * Delegates to SpaceUtil.isSoidModerator with both flags true, the same test confirmInvitation
     * and getMembersInfo use for the moderator role.
     */
    @Override
    public boolean isServiceAdmin(long zid, long zuid) throws ZohoOneException {

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: isServiceAdmin IN. zid - " + zid + " & zuid - " + zuid);
        return SpaceUtil.isSoidModerator(zid, zuid, true, true); 
    }

    /**
     * Copies the account's display name, domain name and contact properties into the org's account
     * details and returns SpaceUtil's result unchanged. No domain format check is made here,
     * unlike createAccount.
     */
    public boolean updateAccount(ZohoOneURI zohoOneURI, long zsoid, ZohoOneAccount zAccount, JSONObject paramJSONObject) throws ZohoOneException {

        String companyName = zAccount.getDisplayName();
        String portalName = zAccount.getDomainName();
        JSONObject addressJson = (JSONObject) zAccount.getProperty("address");
        String websiteURL = (String) zAccount.getProperty("website_url");
        String language = (String) zAccount.getProperty("language");
        String mobile = (String) zAccount.getProperty("mobile");
        String phone = (String) zAccount.getProperty("phone");
        String fax = (String) zAccount.getProperty("fax");
        String timezone = (String) zAccount.getProperty("timezone");

        boolean status = SpaceUtil.addOrUpdateAccountDetails(zsoid, companyName, portalName, addressJson, websiteURL, language, mobile, phone, fax, timezone);

        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccount :: addOrUpdateAccountDetails - " + status);

        return status;
    }

    /**
     * Adds or updates confirmed members of the org in two passes. The first pass counts members
     * with no user id for their zuid and builds a zuid-to-CreatorUser map, skipping members with a
     * null or 0 zuid or no user; the total is checked against the plan limit before anything is
     * written. The second pass, for each member, creates or revives the MyUsers row, links the
     * workspace and stores account permissions, and unless skipped it replaces the member's app
     * (department) memberships. The outer catch takes every exception, ZohoOneException included,
     * so callers see false rather than an error code.
     */
    public boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject jsonParams) throws ZohoOneException {
        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers IN. zid - "+zid+" & members - "+members+" & jsonParams - "+jsonParams);
        try {
            ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
            Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
            long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
            long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
            long newUserCount = 0;
            Map<Long,CreatorUser> zuidVsEmailMap = new HashMap<Long,CreatorUser>();
            for (ZohoOneAccountMember member : members) {
                Long zuid = member.getZuid();
                Long currentUserId = zuid!=null?zohoCreatorBean.getUserIdFromZuid(zuid):null;
                if (currentUserId == null) {
                    // newUserCount rises for every member whose zuid has no user id, including
                    // members skipped just below. Example: limit 10, 9 active and two such members
                    // gives 10 < 11, so the batch is refused before any write.
                    newUserCount += 1;
                }
                CreatorUser user = CreatorUser.getUserByZuid(zuid);
                if(zuid != null && zuid != 0 && user != null){
                    zuidVsEmailMap.put(zuid, user);
                }
                else {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. skipping member zid - {0}", new Object[]{zid});
                    continue;
                }
            }
            if (totalUsersCount < (activeUserCount + newUserCount) && totalUsersCount != -1) {
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - {0} & MORE_THAN_ALLOWED_MEMBERS exception! totalUsersCount - {1} & activeUserCount - {2} & To Add members Count - {3} & Members size - {4} & members - {5,e}", new Object[]{zid, totalUsersCount, activeUserCount, newUserCount, members.size(), members});
                throw new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
            }
            // filter_currentuser names the caller whose app rights limit which departments may be
            // granted; without it, userId is 0 and every department is allowed.
            Long filter_currentuser = jsonParams != null && jsonParams.has("filter_currentuser") ? Long.parseLong(jsonParams.get("filter_currentuser").toString()) : null;
            Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
            Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;

            // skip_no_permission stays null when absent; it is read only when a department is
            // refused.
            Boolean skip_no_permission = jsonParams != null && jsonParams.has("skip_no_permission") ? jsonParams.getBoolean("skip_no_permission") : null;
            boolean skip_departments = jsonParams != null && jsonParams.has("skip_departments") ? jsonParams.getBoolean("skip_departments") : false;
            PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & filter_currentuser - {1} & skip_no_permission - {2}", new Object[]{zid, filter_currentuser, skip_no_permission});
            for (ZohoOneAccountMember member : members) {
                JSONArray departments = member.getDepartments();
                JSONObject permission = (JSONObject) member.getProperty("permission");
                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - {0} & departments - {1} & permission - {2}", new Object[]{zid, departments, permission});
                Long zuid = member.getZuid();
                Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
                CreatorUser user = zuidVsEmailMap.get(zuid);
                String primaryEmail = user.getPrimaryEmail();
                if (currentUserId == null) {// fall back to the user matching the primary e-mail
                    currentUserId = zohoCreatorBean.getUserIdForEmailId(primaryEmail);
                }
                // No row at all: a new MyUsers row is inserted as ACCEPTED with ROLE "4", InActive
                // when one more active user would pass the limit. activeUserCount is the count
                // read before the loop, so every new row is compared with that starting number.
                if (currentUserId == null) {
                    String status = "Active";
                    Row row = new Row("MyUsers");
                    row.set("EMAIL_ID", primaryEmail);
                    row.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                    row.set("FIRST_NAME", user.getFirstName());
                    row.set("LAST_NAME", user.getLastName());
                    row.set("ZUID", zuid);
                    row.set("CONFIRMATION_STATUS", "ACCEPTED");
                    row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                    if (totalUsersCount != -1 && (activeUserCount + 1) > totalUsersCount) {
                        row.set("STATUS", "InActive");
                        status="InActive";
                    } else {
                        row.set("STATUS", "Active");
                    }
                    row.set("ROLE", "4");
                    DataObject dobj = DataAccess.constructDataObject();
                    dobj.addRow(row);
                    pers.add(dobj);
                    currentUserId = (Long) row.get("USER_ID");
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. (user != null) added the new user! :: user - "+user+" & currentUserId - "+currentUserId);
                    
                    // The service-org member record gets value 4 and the same status as the new
                    // row.
                    SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 4, status);
                } else {
                    // Existing row: it is re-read by zuid or primary email within ROLE "4". A
                    // Deleted row is revived as Active with the current zuid and user name; any
                    // other row is written back unchanged. A matching user whose row has another
                    // ROLE finds nothing here and gets no member sync.
                    Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "ZUID"), zuid, 0)
                                                         .or(Column.getColumn("MyUsers", "EMAIL_ID"), primaryEmail, 0);
                       
                    myUsersCriteria = myUsersCriteria.and(ZCCriteria.get(new Column("MyUsers", "ROLE"), "4", 0));

                    DataObject dobj = pers.get("MyUsers", myUsersCriteria);

                    if (!dobj.isEmpty() && dobj.containsTable("MyUsers") && dobj.getFirstRow("MyUsers") != null) {
                        Row myUsersRow = dobj.getRow("MyUsers", myUsersCriteria);
                        String status = (String) myUsersRow.get("STATUS");
                        if(status.equals("Deleted")){
                            myUsersRow.set("USER_NAME", CreatorIAMUtil.getUserName(user, primaryEmail));
                            myUsersRow.set("ZUID", zuid);
                            myUsersRow.set("STATUS", "Active");
                        }
                        dobj.updateRow(myUsersRow);
                        pers.update(dobj);
                        
                        // Member sync uses the row's own ZUID, ROLE and STATUS after the update;
                        // the ROLE cast needs an Integer.
                        SpaceUtil.addOrUpdateServiceOrgMember(zid, (Long) myUsersRow.get("ZUID"), (Integer) myUsersRow.get("ROLE"), (String) myUsersRow.get("STATUS"));
                    }
                }
                
                SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
                // Workspace link: by email when the zuid has no Creator user id, otherwise by
                // zuid.
                if (pmmb.getCreatorUserIdByZid(zuid) == null) {
                    sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(primaryEmail, zid);
                } else {
                    sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid, zid);
                }
                
                boolean isC6Account = SpaceUtil.isC6Account(zid);
                // Account-level permissions are written only when the member carries a permission
                // object.
                if (permission != null) {
                    Integer permissionVal = 0;
                    boolean cond = false;
                    if (isC6Account) {
                        // On C6 accounts only is_administrator matters. When true, the member gets
                        // ALL_PERMISSIONS, its shares and edit-mode rights are cleared, and it is
                        // made app admin across the org. skip_departments is declared outside the
                        // loop and is not reset, so department handling is skipped for this member
                        // and every member after it.
                        if (permission.has("is_administrator") && permission.getBoolean("is_administrator")) {
                            cond = true;
                            permissionVal = ProfileConstants.ALL_PERMISSIONS;
                            ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null); //NO I18N
                            EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                            ShareSettingsUtil.updateAppAdminPermissions(zid, currentUserId, true);
                            skip_departments = true;
                        }
                    }
                    else {
                        // On other accounts, create_application, account_setup and subscription
                        // each OR one flag in. getBoolean throws JSONException when a key is
                        // absent, which ends in the outer catch. cond follows only the first two
                        // flags and decides the member value below.
                        if (permission.getBoolean("create_application")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.CREATE_APP;
                        }
                        if (permission.getBoolean("account_setup")) {
                            cond = true;
                            permissionVal = permissionVal | ProfileConstants.MANAGE_USERS;
                        }
                        if (permission.getBoolean("subscription")) {
                            permissionVal = permissionVal | ProfileConstants.SUBSCRIPTION;
                        }
                    }
                    // The combined flags are stored as a lowercase hex string; for example a
                    // combined value of 10 is stored as "a". A C6 member with is_administrator
                    // false stores "0", which clears whatever was stored before.
                    String permissions = Integer.toHexString(permissionVal);
                    DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    Row row = dob.getRow("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), currentUserId, 0));
                    // One User_Permissions row per user: inserted when absent, otherwise
                    // overwritten.
                    if (row == null) {
                        row = new Row("User_Permissions");
                        row.set("USER_ID", currentUserId);
                        row.set("PERMISSIONS", permissions);
                        dob.addRow(row);
                    } else {
                        row.set("PERMISSIONS", permissions);
                        dob.updateRow(row);
                    }
                    pers.update(dob);
                    
                // Member value is 102 for the org's super admin and 101 for anyone else when cond
                // is set, otherwise 100; the two extra arguments pass true and cond.
                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid,  cond ? (zohoCreatorBean.isSuperAdmin(zuid) ? 102 : 101) : 100, null, true, cond);
                }
                // With departments skipped, the member's existing app access is left as it is.
                if (skip_departments) {
                    continue;
                }
                CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser();
                /*Reset accessible apps */
                Long loginZuid = creatorUser != null ? creatorUser.getZUID(): 0L;
                // Before the new departments are applied, existing access is cleared. It is
                // cleared fully with removeUserShare when the logged-in user is super admin or, on
                // C6, when the filter user is an account administrator. Otherwise only the apps
                // the filter user can grant are cleared with removeAccessibleApp. The request's
                // list therefore replaces, rather than adds to, the access the caller can manage.
                if (!zohoCreatorBean.isSuperAdmin(loginZuid) && !(isC6Account && zohoCreatorBean.isAccountAdministrator(userId))) {
                    ShareUtil.removeAccessibleApp(userId, zid, currentUserId);
                } else {
                    ShareUtil.removeUserShare(Long.toString(zid), currentUserId, null);
                }
                if(isC6Account) {
                    // On C6 accounts, edit-mode permissions are also cleared before departments
                    // are applied.
                    EditModePermissionUtil.removeEditModeUserPermissions(zid, currentUserId);
                }
                if (departments != null) {
                    Long departmemberId = null;
                    Long profileId = null;
                    Long roleId = null;
                    String status = null;
                    boolean isDeveloper = false;
                    boolean isStagingEnabled = false;
                    JSONArray stages = null;
                    for(int i=0;i<departments.length();i++) {
                        try {
                            JSONObject departmemberObj = departments.optJSONObject(i);
                            // In each entry, department_id is the application id, and profile_id
                            // and role_id are parsed from their string form. is_active maps "true"
                            // to Active and anything else to InActive. Without is_active, status
                            // stays null and the app row's status is left unchanged.
                            departmemberId = departmemberObj != null && departmemberObj.has("department_id") ? departmemberObj.getLong("department_id") : null;
                            profileId = departmemberObj != null && departmemberObj.has("profile_id") ? Long.parseLong(departmemberObj.get("profile_id").toString()) : null;
                            roleId = departmemberObj != null && departmemberObj.has("role_id") ? Long.parseLong(departmemberObj.get("role_id").toString()) : null;
                            status =  departmemberObj != null && departmemberObj.has("is_active") ? ("true".equals(departmemberObj.get("is_active").toString()) ? "Active" : "InActive") : null;//No I18N
                            // is_developer and is_staging_enabled are cast to Boolean, so they
                            // must arrive as JSON booleans; staging is read only on C6 accounts.
                            isDeveloper =  departmemberObj != null && departmemberObj.has("is_developer") ? (Boolean)departmemberObj.get("is_developer") : false;//No I18N
                            isStagingEnabled =  isC6Account && departmemberObj != null && departmemberObj.has("is_staging_enabled")? (Boolean)departmemberObj.get("is_staging_enabled") : false;//No I18N
                            if(isStagingEnabled) {
                            	stages = departmemberObj != null && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;//No I18N
                            	if(stages != null){
                            		// Staging rights are applied before the permission check, so
                            		// they are stored even when the department itself is refused
                            		// below.
                            		ShareSettingsUtil.updateStagingPermission(zid, departmemberId, currentUserId, stages, zuid, null);
                            	}
                            }
                            Boolean addDepartment = false;
                            // A department may be granted when there is no filter user (userId 0),
                            // when the filter user is an active administrator or developer of that
                            // app, or when the filter user owns it.
                            if (userId == 0 || (userId != null && ((zohoCreatorBean.isActiveAppUser(departmemberId, userId) && zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || userId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))))) {
                                addDepartment = true;
                            }
                            
                            // Departments of apps the member itself owns are skipped without
                            // error, so an owner's own access is never rewritten here.
                            if (!currentUserId.equals(appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)))) {
                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. departmemberId - "+departmemberId+" & addDepartment - "+addDepartment);
                                if (addDepartment) {
                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. zid - "+zid+" & zuid - "+zuid+" & currentUserId - "+currentUserId+" & departmemberId - "+departmemberId+" & profileId - "+profileId+" & roleId - "+roleId);
                                    if (departmemberId != null) {
                                    	ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);
                                    	// An app whose migration has started stops the whole call
                                    	// with UNSUPPORTED_OPERATION naming the app.
                                    	if(zohoCreatorBean.isMigrationInitiated(departmemberId)){
                                    		throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION,"Migration Initiated! Cant add user to app "+app.getApplicationDisplayName());
                                    	}
                                    	
                                    	// Domain restriction checks the primary emails of every
                                    	// member in this call, not only the current one, against
                                    	// the super admin's domain. Any mismatch throws
                                    	// CONFLICT_MEMBER listing the mismatched emails.
                                    	if(app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid)))){
                                    		List<String> enteredEmails = new ArrayList<>();
                                    		zuidVsEmailMap.values().forEach(eachUser -> enteredEmails.add(eachUser.getPrimaryEmail()));
                                    		String[] enteredEmailsList = enteredEmails.toArray(new String[enteredEmails.size()]);
                                        	String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
                                        	List<String>mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList, adminDomain);
                                        	if(!mismatchEmails.isEmpty()) {
	                                        	throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER,"Domain Restriction Enabled! Cant add  - "+mismatchEmails);
	                                        }
                                    	}
                                    	
                                        // A developer on an app without environments is added
                                        // through addZohoDeveloper instead of MyAppUsers. A member
                                        // who is not super admin also gets member value 101, and
                                        // then the next department is taken.
                                        if (isDeveloper && !zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId)) {
                                        	ZohoOneCreatorUtil.addZohoDeveloper(zid, departmemberId, user, zuid, status);
                                            if (!zohoCreatorBean.isSuperAdmin(zuid)) {
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid, 101, status);
                                            }
                                            continue;
                                        }
                                        // Unless both profile_id and role_id are given, nothing is
                                        // written for this department.
                                        if (profileId != null && roleId != null) {
                                            Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
                                            criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            DataObject dob = pers.get("MyAppUsers", criteria);
                                            Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), currentUserId, 0);
                                            Row row = dob.getRow("MyAppUsers", crit);
                                            // New MyAppUsers row: a profile or role id the app
                                            // does not know is replaced by the app's first profile
                                            // or role. If the app has none, the column is left
                                            // unset.
                                            if (row == null) {
                                                row = new Row("MyAppUsers");
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. getProfileEntity - "+zohoCreatorBean.getProfileEntity(departmemberId, profileId)+" & departmemberId - "+departmemberId+" & profileId - "+profileId);
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Profile SET - "+profileId);
                                                    row.set("PROFILE_ID", profileId);
                                                }
                                                else {
                                                    Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
                                                    if (profiles.hasNext()) {
                                                        Profiles profile = profiles.next();
                                                        row.set("PROFILE_ID", profile.getProfileId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID PROFILEID. usedProfileId - "+profile.getProfileId());
                                                    }
                                                }
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. getRoleEntity - "+zohoCreatorBean.getRoleEntity(departmemberId, roleId)+" & departmemberId - "+departmemberId+" & roleId - "+roleId);
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Role SET - "+roleId);
                                                    row.set("ROLE_ID", roleId);
                                                }
                                                else {
                                                    Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
                                                    if (roles.hasNext()) {
                                                        Roles role = roles.next();
                                                        row.set("ROLE_ID", role.getRoleId());
                                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers NEW INSERTION with INVALID ROLEID. usedRoleId - "+role.getRoleId());
                                                    }
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.addRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Add new MyAppUser entry! :: row - "+row);
                                            } else {
                                                // Existing row: unknown profile or role ids keep the
                                                // stored values instead of falling back to the app's
                                                // first ones.
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Existing MyAppUser entry! :: row - "+row);
                                                row.set("USER_ID", currentUserId);
                                                row.set("APPLICATION_ID", departmemberId);
                                                if (profileId != null && zohoCreatorBean.getProfileEntity(departmemberId, profileId) != null) {
                                                    row.set("PROFILE_ID", profileId);
                                                }
                                                if (roleId != null && zohoCreatorBean.getRoleEntity(departmemberId, roleId) != null) {
                                                    row.set("ROLE_ID", roleId);
                                                }
                                                if (status != null) {
                                                    row.set("STATUS", status);
                                                }
                                                dob.updateRow(row);
                                                LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers. Update MyAppUser entry! :: row - "+row);
                                            }
                                            pers.update(dob);
                                            // The app is added to the member's shared-application
                                            // list only for a non-zero zuid.
                                            if(zuid != 0){
                                                SharedApplicationsApi.getInstance().insertApplicationForZohoUser(zuid, departmemberId);
                                            }
                                            // Holding the Administrator or Developer profile
                                            // raises the member record to 101.
                                            if (departmemberId != null && profileId != null && ("Administrator".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()) || "Developer".equals(zohoCreatorBean.getProfileEntity(departmemberId, profileId).getName()))) {
                                                SpaceUtil.addOrUpdateServiceOrgMember(zid, zuid,  101, null,  true, true);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // A refused department throws UNAUTHORIZED unless
                                    // skip_no_permission is true.
                                    if (!skip_no_permission) {
                                        LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & UNAUTHORIZED member updation exception!");
                                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            // Per-department catch: a ZohoOneException is rethrown, where the
                            // outer catch turns it into false; other errors are logged and the
                            // next department is tried.
                            if (ex instanceof ZohoOneException) {
                                throw (ZohoOneException) ex;
                            }
                            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ",ex);
                        }
                    }
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & Departments received!");
                }
                else {
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: zid - "+zid+" & No Departments received!");
                }
            }
            
        }
        catch (Exception ex) {
            // The outer catch takes every exception; rows already written for earlier members stay
            // written.
            LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: updateMembers :: Exception - ",ex);
            return false;
        }
        return true;
    }

	/**
	 * Records the user, workspace, permission and department/app entries for a pending account member.
	 */
	public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zid, String firstName, String lastName, String emailId, ZohoOneAccountMember member, JSONObject params) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember IN. zid - {0} & firstName - {1,e} & lastName - {2,e} & emailId - {3,e} & member - {4,e} & params - {5}", new Object[]{zid, firstName, lastName, emailId, member, params});
		try {
			// Handles one member by email, for a user who may not have accepted yet; a new row is
			// created as INVITED rather than ACCEPTED.
			ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean)BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
			Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));

            long totalUsersCount = UpdatePlanImpl.getInstance(Long.toString(zid)).getMaxLimit(Limit.USERS);
            // A null or empty email throws INVALID_REQUST_DATA.
            if(emailId == null || emailId.isEmpty()) {
                throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
            }
			CreatorUser user = CreatorUser.getUserByEmail(emailId);
			Set<String> secondaryEmailSet = new HashSet<>();
			if(user != null){
				// Secondary emails are the user's comma-separated email ids minus the primary one.
				secondaryEmailSet.addAll(Arrays.asList(user.getEmailIds().split(","))); 
				secondaryEmailSet.remove(user.getPrimaryEmail());
				Locale locale = AppCreatorUtil.getLocale(CreatorIAMUtil.getCurrentRequest());
				// Inviting a user through one of its secondary addresses is refused with
				// UNSUPPORTED_OPERATION and a message built from two localized keys.
				if(!secondaryEmailSet.isEmpty() && secondaryEmailSet.contains(emailId)) {
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage(AppCreatorUtil.getMessage(locale, "zc.settings.addingsecndrymailfailmsg") + "\n" + AppCreatorUtil.getMessage(locale, "zc.settings.sharingtosecndrymailsuggestmsg"));
				}
			}
            
			long activeUserCount = zohoCreatorBean.getActiveUsersCount().intValue();
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - {0} & totalUsersCount - {1} & activeUserCount - {2}", new Object[]{zid, totalUsersCount, activeUserCount});
			Long filter_currentuser = (params != null) && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()) : null;
			Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
			// userId is 0 without filter_currentuser, which lets every department through below.
			Long userId = filter_currentuser != null ? (zohoCreatorBean.getUserIdFromZuid(filter_currentuser)).longValue() : 0L;
			Boolean skip_no_permission = (params != null) && params.has("skip_no_permission") ? Boolean.valueOf(params.getBoolean("skip_no_permission")) : null;

			boolean skip_departments = (params != null) && params.has("skip_departments") ? params.getBoolean("skip_departments") : false;
			JSONArray departments = member.getDepartments();
			JSONObject permission = (JSONObject)member.getProperty("permission");
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - " + zid + " & filter_currentuser - " + filter_currentuser + " & skip_no_permission - " + skip_no_permission + " & departments - " + departments + " & permission - " + permission);
			boolean isC6Account = SpaceUtil.isC6Account(zid);
			Long userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(emailId);
			// zuid stays 0 except on C6 accounts with a known user, where it is that user's zuid.
			// It is written to a new row and decides the workspace link.
			Long zuid = Long.valueOf(0L);
			if(isC6Account){
				zuid = (user != null ? user.getZUID() : Long.valueOf(0L));
			}

			// fall back to the user's secondary emails when the given email has no user entry
			if(userIdForEmail == null){
				// The first secondary email that has a user id wins; when several match, the set's
				// iteration order decides which.
				Iterator<String> iterator = secondaryEmailSet.iterator();
	            while(iterator.hasNext()){
					String email = iterator.next();
					userIdForEmail = zohoCreatorBean.getUserIdFromEmailId(email);
					if(userIdForEmail != null){
						break;
					}
				}
			}
			
            // No row: one is inserted with the email as both EMAIL_ID and USER_NAME, ROLE "4" and
            // INVITED, Active unless one more active user passes the limit. Example: limit 20 with
            // 20 active gives 21 > 20, so InActive; a limit of -1 gives Active.
            if(userIdForEmail == null) {
                Row row = new Row("MyUsers");
                row.set("EMAIL_ID", emailId);
                row.set("USER_NAME", emailId);
                row.set("FIRST_NAME", firstName);
                row.set("LAST_NAME", lastName);
                row.set("ZUID", zuid);
                row.set("CONFIRMATION_STATUS", "INVITED");
                row.set("REGISTRY_ID", zohoCreatorBean.getUserRegistryId());
                if((totalUsersCount == -1L) || (activeUserCount + 1L <= totalUsersCount)) {
                    row.set("STATUS", "Active");
                }
                else
                {
                    row.set("STATUS", "InActive");
                }
                row.set("ROLE", "4");
                DataObject dobj = DataAccess.constructDataObject();
                dobj.addRow(row);
                pers.add(dobj);
                userIdForEmail = (Long)row.get("USER_ID");
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. (userIdForZuid == null) added the new user! :: userIdForEmail - {0}", userIdForEmail);
            }
            else {
                Criteria myUsersCriteria = ZCCriteria.get(new Column("MyUsers", "USER_ID"), userIdForEmail, 0);
                DataObject dobj = pers.get("MyUsers", myUsersCriteria);
                if(!dobj.isEmpty()) {
                    // getRow without criteria takes the row fetched by USER_ID.
                    Row myUsersRow = dobj.getRow("MyUsers");
                    String status = (String) myUsersRow.get("STATUS");
                    // EMAIL_ID is overwritten with the given email, so a row found through a
                    // secondary address moves to this one. A Deleted row is revived as Active or
                    // InActive under the same limit rule; any other status stays as it was.
                    myUsersRow.set("EMAIL_ID", emailId);
                    if("Deleted".equals(status)){
                        if(totalUsersCount == -1L || activeUserCount + 1L <= totalUsersCount){
                            myUsersRow.set("STATUS", "Active");
                        }
                        else{
                            myUsersRow.set("STATUS", "InActive");
                        }
                    }
                    dobj.updateRow(myUsersRow);
                    pers.update(dobj);
                }
            }
			SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
			// On a C6 account where the zuid has a default workspace, the org is linked by zuid;
			// in every other case it is linked by email. When zuid is 0, the default workspace
			// looked up is that of 0.
			if(isC6Account){
				Long defWorkSpace = SpaceUtil.getDefaultWorkspace(zuid);
                if(defWorkSpace != null){
                    sharedWorkSpaceApi.insertWorkspaceForZohoUser(zuid,zid);
                }
                else{
                    sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId, zid);
                }
			}else{
				sharedWorkSpaceApi.insertWorkspaceForNonZohoUser(emailId, zid);
			}
			// Permissions follow the same rules as updateMembers and are stored as a hex string,
			// but no service-org member record is updated here.
			if(permission != null) {
                int permissionVal = 0;

				if(isC6Account){
					if(permission.has("is_administrator") && permission.getBoolean("is_administrator")) {
						permissionVal = ProfileConstants.ALL_PERMISSIONS;
						
						ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
						EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
						ShareSettingsUtil.updateAppAdminPermissions(zid, userIdForEmail, true);
						// skip_departments becomes true for this call, so an administrator skips
						// the department handling below.
						skip_departments = true;
					}
				}else{
					if(permission.getBoolean("create_application")) {
						permissionVal |= ProfileConstants.CREATE_APP.intValue();
					}
	                if(permission.getBoolean("account_setup")) {
	                    permissionVal |= ProfileConstants.MANAGE_USERS.intValue();
	                }
	                if(permission.getBoolean("subscription")) {
	                    permissionVal |= ProfileConstants.SUBSCRIPTION.intValue();
	                }
				}
                String permissions = Integer.toHexString(permissionVal);
                DataObject dob = pers.get("User_Permissions", new Criteria(new Column("User_Permissions", "USER_ID"), userIdForEmail, 0));
                // getRow without criteria returns the User_Permissions row fetched for this user
                // id, or null.
                Row row = dob.getRow("User_Permissions");
                if(row == null) {
                    row = new Row("User_Permissions");
                    row.set("USER_ID", userIdForEmail);
                    row.set("PERMISSIONS", permissions);
                    dob.addRow(row);
                }
                else {
                    row.set("PERMISSIONS", permissions);
                    dob.updateRow(row);
                }
                pers.update(dob);
            }
			if(!skip_departments) {
				CreatorUser creatorUser = CreatorIAMUtil.getCurrentUser(); //No I18N
				Long loginZuid = (creatorUser != null ? creatorUser.getZUID() : Long.valueOf(0L)); //No I18N
				// Same reset rule as updateMembers: full share removal for a super-admin login or,
				// on C6, an account-administrator filter user; otherwise only the apps the filter
				// user can grant are cleared.
				if (zohoCreatorBean.isSuperAdmin(loginZuid) || (isC6Account && zohoCreatorBean.isAccountAdministrator(userId))) { //No I18N
					ShareUtil.removeUserShare(Long.toString(zid), userIdForEmail, null);
				}
				else {
					ShareUtil.removeAccessibleApp(userId, zid, userIdForEmail); //No I18N
				}
				if (isC6Account) {
					EditModePermissionUtil.removeEditModeUserPermissions(zid, userIdForEmail);
				}
                if(departments != null) {
                    Long departmemberId = null;
                    Long profileId = null;
                    Long roleId = null;
                    String status = null;
                    boolean isDeveloper = false;
					boolean isStagingEnabled = false;
					JSONArray stages = null;
                    for(int i = 0; i < departments.length(); i++) {
                        JSONObject departmemberObj = departments.optJSONObject(i);
                        // department_id is parsed through toString here, so it may arrive as a
                        // number or a string.
                        departmemberId = (departmemberObj != null) && departmemberObj.has("department_id") ? Long.parseLong(departmemberObj.get("department_id").toString()) : null;
                        profileId = (departmemberObj != null) && departmemberObj.has("profile_id") ? Long.parseLong(departmemberObj.get("profile_id").toString()) : null;
                        roleId = (departmemberObj != null) && departmemberObj.has("role_id") ? Long.parseLong(departmemberObj.get("role_id").toString()) : null;
                        status = (departmemberObj != null) && departmemberObj.has("is_active") ? (("true".equals(departmemberObj.get("is_active").toString())) ? "Active" : "InActive") : null;
                        isDeveloper = (departmemberObj != null) && departmemberObj.has("is_developer") ? ((Boolean)departmemberObj.get("is_developer")).booleanValue() : false;
						
						isStagingEnabled = isC6Account && (departmemberObj != null) && departmemberObj.has("is_staging_enabled") ? ((Boolean)departmemberObj.get("is_staging_enabled")).booleanValue() : false;
						if(isStagingEnabled){
							stages = (departmemberObj != null) && departmemberObj.has("stages") ? departmemberObj.getJSONArray("stages") : null;
							if(stages != null){
								// Staging rights are stored against the email, passing null for
								// the zuid.
								ShareSettingsUtil.updateStagingPermission(zid, departmemberId, userIdForEmail, stages, null, emailId);
							}
						}
                        boolean addDepartment = false;
                        // the current user may add to an app only as its active administrator/developer or its owner
                        if((userId.longValue() == 0L) || (( userId != null) && ((zohoCreatorBean.isActiveAppUser(departmemberId, userId) && zohoCreatorBean.isAdministratorOrDeveloper(departmemberId, userId)) || appOwnersMap.get(zohoCreatorBean.getApplicationLinkName(departmemberId)).equals(userId)))) {
                            addDepartment = true;
                        }
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. departmemberId - " + departmemberId + " & addDepartment - " + addDepartment);
                        // Unlike updateMembers, there is no app-owner skip and no per-department
                        // catch, so any error ends the whole call.
                        if(addDepartment) {
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. zid - {0} & userIdForEmail - {1} & departmemberId - {2} & profileId - {3} & roleId - {4}", new Object[]{zid, userIdForEmail, departmemberId, profileId, roleId});
                            if(departmemberId != null) {
                                ZCApplication app = zohoCreatorBean.getZCApplication(departmemberId);

                                if (zohoCreatorBean.isMigrationInitiated(departmemberId)) {
                                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION, "Migration Initiated! Cant add user to app " + app.getApplicationDisplayName());
                                }
                                // Domain restriction checks only this one email against the super
                                // admin's domain.
                                if (app.isDomainRestrictionEnabled() && (SpaceUtil.isC6Account(zid) || AuthUtil.isDomainRestrictionFeatureAllowedForAccount(String.valueOf(zid)))) {
                                    String[] enteredEmailsList = {emailId};
                                    String adminDomain = AuthUtil.getDomainName(zohoCreatorBean.getSuperAdminEmail());
                                    List<String> mismatchEmails = AuthUtil.getMismatchDomainEmails(enteredEmailsList, adminDomain);
                                    if (!mismatchEmails.isEmpty()) {
                                        throw new ZohoOneException(ZohoOneException.ErrorCode.CONFLICT_MEMBER, "Domain Restriction Enabled!. Cant add - " + emailId);
                                    }
                                }

                                if(isDeveloper && !(zohoCreatorBean.isEnvironmentEnabledForApp(departmemberId))) {
                                    // Developers on apps without environments go through
                                    // addPendingDeveloper with the email and skip MyAppUsers.
                                    ZohoOneCreatorUtil.addPendingDeveloper(zid, departmemberId, emailId, status);
                                }else {
                                    if((profileId != null) && (roleId != null)) {
                                        Criteria criteria = new Criteria(new Column("MyAppUsers", "APPLICATION_ID"), departmemberId, 0);
                                        criteria = criteria.and(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
                                        DataObject dob = pers.get("MyAppUsers", criteria);
                                        Criteria crit = new Criteria(new Column("MyAppUsers", "USER_ID"), userIdForEmail, 0);
                                        Row row = dob.getRow("MyAppUsers", crit);
                                        // MyAppUsers handling matches updateMembers: on insert,
                                        // unknown ids fall back to the app's first profile or
                                        // role; on update, the stored ones are kept; status
                                        // changes only when is_active was given.
                                        if(row == null) {
                                            row = new Row("MyAppUsers");
                                            row.set("USER_ID", userIdForEmail);
                                            row.set("APPLICATION_ID", departmemberId);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getProfileEntity - "+ zohoCreatorBean.getProfileEntity(departmemberId,profileId ) + " & departmemberId - " + departmemberId + " & profileId - " + profileId);
                                            if(profileId != null && ( zohoCreatorBean.getProfileEntity(departmemberId,profileId ) != null )){
                                                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Profile SET - "+ profileId);
                                                row.set("PROFILE_ID", profileId);
                                        	}else{
                                        		Iterator<Profiles> profiles = zohoCreatorBean.getProfileEntities(departmemberId);
                                        		if(profiles.hasNext()){
                                        			Profiles profile = profiles.next();
                                        			row.set("PROFILE_ID", profile.getProfileId());
                                        			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID PROFILEID. usedProfileId - "+ profile.getProfileId());
                                        		}
                                        	}
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. getRoleEntity - "+ zohoCreatorBean.getRoleEntity(departmemberId,roleId ) + " & departmemberId - " + departmemberId + " & roleId - " + roleId);
                                            if(roleId != null && ( zohoCreatorBean.getRoleEntity(departmemberId,roleId ) != null )){
                                            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Role SET - "+ roleId);
                                                row.set("ROLE_ID", roleId);
                                        	}else{
                                        		Iterator<Roles> roles = zohoCreatorBean.getRoleEntities(departmemberId);
                                        		if(roles.hasNext()){
                                        			Roles role = roles.next();
                                        			row.set("ROLE_ID", role.getRoleId());
                                        			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember NEW INSERTION with INVALID ROLEID. usedRoleId - "+ role.getRoleId());
                                        		}
                                        	}
                                            if(status != null) {
                                                row.set("STATUS", status);
                                            }
                                            dob.addRow(row);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Add new MyAppUser entry! :: row - "+ row);
                                        }
                                        else {
                                        	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Existing MyAppUser entry! :: row - "+ row);
                                            row.set("USER_ID", userIdForEmail);
                                            row.set("APPLICATION_ID", departmemberId);
                                            if(profileId != null && ( zohoCreatorBean.getProfileEntity(departmemberId,profileId ) != null )){
                                                row.set("PROFILE_ID", profileId);
                                        	}
                                            if(roleId != null && ( zohoCreatorBean.getRoleEntity(departmemberId,roleId ) != null )){
                                                row.set("ROLE_ID", roleId);
                                        	}
                                            if(status != null) {
                                                row.set("STATUS", status);
                                            }
                                            dob.updateRow(row);
                                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember. Update MyAppUser entry! :: row - "+ row);
                                        }
                                        pers.update(dob);
                                    }
                                }
                            }
                        }
                        else if(!skip_no_permission) {
                            // A refused department throws UNAUTHORIZED unless skip_no_permission
                            // is true.
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - " + zid + " & UNAUTHORIZED member updation exception!");
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED);
                        }
                    }
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - " + zid + " & Departments received!");
                }
                else{
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: zid - " + zid + " & No Departments received!");
                }
            }
            return true;
		}
		catch(Exception ex) {
            // ZohoOneException is rethrown; other errors give false, and earlier writes stay in
            // place.
            if(ex instanceof ZohoOneException) {
                throw (ZohoOneException)ex;
            }
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updatePendingMember :: Exception - ", ex);
            return false;
		}
	}
	/**
	Fetches member details by ZUIDs
	*/
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, Long[] zuids) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid IN. zid - "+zid+" & action - "+action+" & zuids - "+Arrays.toString(zuids)+" & params - "+params);
		List<JSONObject> returnList = new ArrayList<>();
		// Only the "general" action builds entries, and any other action returns an empty list. A
		// null action throws NullPointerException from the switch, outside the try.
		switch(action) {
			case "general":
				try {
					Boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
					Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zid - "+zid+" & include_departments - "+include_departments+" & filter_currentuser - "+filter_currentuser);
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
					List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
					// Without filter_currentuser, userId is 0 and every department the member
					// holds is listed.
					Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;
					Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
					Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
					
					boolean isC6Account = SpaceUtil.isC6Account(zid);
					for (Long zuid : zuids) {
						JSONObject zuidJSON = new JSONObject();
					
						Long userIdForZuid = zuid != null ? zohoCreatorBean.getUserIdFromZuid(zuid) : null;			
						Boolean isScopeAdmin = zuid != null ? zohoCreatorBean.isSuperAdmin(zuid) : false;
						// A zuid is reported when it maps to a user id that is in the bean's users
						// map with a status other than Deleted, or when it is the super admin.
						// Others are left out without notice, so the list can be shorter than
						// zuids.
						if ((zuid != null && zuid != 0 && userIdForZuid != null && usersMap.containsKey(userIdForZuid) && !"Deleted".equals(usersMap.get(userIdForZuid).getStatus())) || isScopeAdmin) {
							zuidJSON.put("zuid", Long.toString(zuid));
							// is_active is looked up through the member's email.
							zuidJSON.put("is_active", zohoCreatorBean.isUserActive(zohoCreatorBean.getEmailFromZuid(zuid)));
							// 2 = org owner, 1 = moderator, 0 = member
							int userRole = SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0;
							zuidJSON.put("iam_sorg_role", userRole);
							Long currentUserId = zohoCreatorBean.getUserIdFromZuid(zuid);
							JSONObject userPermissionInfo=new JSONObject();
							// C6 accounts report only is_administrator. Other accounts report
							// create_application, account_setup and subscription, each forced true
							// for the super admin.
							if(isC6Account) {
								userPermissionInfo.put("is_administrator",zohoCreatorBean.isAccountAdministrator(userIdForZuid));
								zuidJSON.put("permission", userPermissionInfo);
							}
							else{
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(zohoCreatorBean.getEmailFromZuid(zuid)));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							}
							if (include_departments != null && include_departments) {
								JSONArray departmentList = new JSONArray();
								for (WebApplication app : myApps) {
									// Staging is considered only on C6 accounts with environments
									// enabled for the app. Staging permission alone is enough for
									// the app to appear and be allowed.
									boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
									boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForZuid);
									if (zohoCreatorBean.isAppUser(app.getApplicationId(), userIdForZuid) || hasStagingPermission) {
										boolean addDepartment = false;
										if (
											userId == 0 || hasStagingPermission
											|| (userId != null &&
												(
													(
														zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && 
														zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)
													)
													|| appOwnersMap.get(app.getLinkName()).equals(userId)
												)
											)
										) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid. zuid - "+zuid+" & AppId - "+app.getApplicationId()+" & addDepartment - "+addDepartment);
										if (addDepartment) {
											// Profile, role, developer flag and active status come
											// from the member's MyAppUsers row; with no row, the
											// entry holds only department_id and the staging
											// fields.
											Row row = OrgUtil.getMyAppUserRow(zid, app.getApplicationId(), currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											if (row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if (!zohoCreatorBean.isDeveloper(app.getApplicationId(), userIdForZuid)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												} else {
													departmentInfo.put("is_developer", true);
												}
												// app_permission is 2 for an app administrator;
												// otherwise 1 for a developer, checked on the
												// development copy when staging is on; otherwise 0.
												// Example: a staging app where the member only
												// develops the development copy gives 1.
												int appPermission = 0;
												Long appId = app.getApplicationId();
												if (zohoCreatorBean.isAdministrator(appId, userIdForZuid)) {
													appPermission = 2;
												} else {
													appId = isStagingEnabled ? zohoCreatorBean.getDevelopmentAppId(appId) : appId;
													LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler {0}", new Object[]{ appId });
													if (zohoCreatorBean.isDeveloper(appId, userIdForZuid)) {
														appPermission = 1;
													}
												}
												departmentInfo.put("app_permission", appPermission);
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												// One stage per environment: can_access is developer
												// rights on that environment's app, and can_publish
												// is checked on the next environment's app.
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name",environment.getKey());
													stageJSON.put("can_access",zohoCreatorBean.isDeveloper(appId, userIdForZuid));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish",EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForZuid));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
								}
								zuidJSON.put("departments", departmentList);
							}
							returnList.add(zuidJSON);
						}
					}
				} catch (Exception ex) {
					// Errors are logged, and the members added before the error are still
					// returned.
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - "+ex.getMessage(), ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by zuid :: returnList - "+returnList.toString());
		return returnList;
	}
	
	
	/**
	Fetches member details by email ids
	*/
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params, String[] emailIds) throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id IN. zid - {0} & action - {1} & emailIds - {2,e} & params - {3}", new Object[]{ zid, action, Arrays.toString(emailIds), params });
		List<JSONObject> returnList = new ArrayList<>();
		// Same single "general" action as the zuid version, keyed by email, and its department
		// entries carry no app_permission field.
		switch(action) {
			case "general":
				try {
					Boolean include_departments = params != null && params.has("include_departments") ? params.getBoolean("include_departments") : null;
					Long filter_currentuser = params != null && params.has("filter_currentuser") ? params.getLong("filter_currentuser") : null;
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. zid - "+zid+" & include_departments - "+include_departments+" & filter_currentuser - "+filter_currentuser);
					ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
					List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
					Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0l;
					Map<String, Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
					Map<Long, MyUsers> usersMap = zohoCreatorBean.getUsers();
					CreatorUser user = null;
					boolean isC6Account = SpaceUtil.isC6Account(zid);
					for (String email : emailIds) {
						Long currentUserId = zohoCreatorBean.getUserIdFromEmailId(email);
						boolean isScopeAdmin = email != null ? zohoCreatorBean.isSuperAdmin(email) : false;
						// An email is reported when its user id is in the users map with a status
						// other than Deleted, or when the email belongs to the super admin.
						if ((currentUserId != null && usersMap.containsKey(currentUserId) && !"Deleted".equals(usersMap.get(currentUserId).getStatus())) || isScopeAdmin) {
							user = CreatorUser.getUserByEmail(email);
							// zuid comes from the account for the email and is null when there is
							// none. The role then falls back to a moderator check by user id,
							// giving 1 or 0 but never 2.
							Long zuid = user != null ? user.getZUID() : null;
							JSONObject zuidJSON = new JSONObject();
							zuidJSON.put("email_id", email);
							zuidJSON.put("is_active", zohoCreatorBean.isUserActive(email));
							// 2 = org owner, 1 = moderator, 0 = member; without a zuid only the moderator check by user id applies
							int userRole = zuid != null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : SpaceUtil.isSoidModeratorByUserId(zid, currentUserId, true, true) ? 1 : 0;
							zuidJSON.put("iam_sorg_role", userRole);
							JSONObject userPermissionInfo = new JSONObject();
							if(isC6Account) {
								userPermissionInfo.put("is_administrator",zohoCreatorBean.isAccountAdministrator(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							} else {
								userPermissionInfo.put("create_application", isScopeAdmin || zohoCreatorBean.isCreateAppPermitted(email));
								userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
								userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
								zuidJSON.put("permission", userPermissionInfo);
							}
							// Departments are listed only when requested, and never for account
							// administrators.
							if (include_departments != null && include_departments && !zohoCreatorBean.isAccountAdministrator(currentUserId)) {
								Long userIdForEmail = email != null ? zohoCreatorBean.getUserIdFromEmailId(email) : null;
								JSONArray departmentList = new JSONArray();
								for (WebApplication app : myApps) {
									boolean isStagingEnabled = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
									boolean hasStagingPermission = isStagingEnabled && ShareSettingsUtil.hasStagingPermission(zid, app.getApplicationId(), userIdForEmail);
									if (zohoCreatorBean.isAppUser(app.getApplicationId(), userIdForEmail) || hasStagingPermission) {
										boolean addDepartment = false;
										if (
											userId == 0 || hasStagingPermission
											|| (userId != null &&
												(
													(
														zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && 
														zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)
													)
													|| appOwnersMap.get(app.getLinkName()).equals(userId)
												)
											)
										) {
											addDepartment = true;
										}
										LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id. email - {0,e} & AppId - {1} & addDepartment - {2}", new Object[]{ email, app.getApplicationId(), addDepartment });
										if (addDepartment) {
											Row row = OrgUtil.getMyAppUserRow(zid, app.getApplicationId(), currentUserId);
											JSONObject departmentInfo = new JSONObject();
											departmentInfo.put("department_id", app.getApplicationId());
											if (row != null) {
												departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												if (!zohoCreatorBean.isDeveloper(app.getApplicationId(), userIdForEmail)) {
													departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													departmentInfo.put("is_developer", false);
												} else {
													departmentInfo.put("is_developer", true);
												}
												departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")));
											}
											departmentInfo.put("is_staging_enabled", isStagingEnabled);
											if (isStagingEnabled) {
												Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
												Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(app.getApplicationId());
												JSONArray stagesArray = new JSONArray();
												for (Map.Entry<String, String> environment : envLinkNames.entrySet()) {
													JSONObject stageJSON = new JSONObject();
													Long appId = envAppId.get(environment.getKey());
													stageJSON.put("stage_display_name", environment.getValue());
													stageJSON.put("stage_link_name",environment.getKey());
													stageJSON.put("can_access",zohoCreatorBean.isDeveloper(appId, userIdForEmail));
													Long nextAppId = zohoCreatorBean.getNextEnvironmentApp(appId);
													stageJSON.put("can_publish",EditModePermissionUtil.isPublishEnabled(zid, nextAppId, userIdForEmail));
													stagesArray.put(stageJSON);
												}
												departmentInfo.put("stages", stagesArray);
											}
											departmentList.put(departmentInfo);
										}
									}
								}
								zuidJSON.put("departments", departmentList);
							}
							returnList.add(zuidJSON);
						}
					}
				} catch (Exception ex) {
					// Errors are logged, and the entries built so far are still returned.
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: action - MemberAction.GENERAL :: zid - "+zid+". Exception - ", ex);
				}
				break;
		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo by email id :: returnList - {0,e}", returnList.toString());
		return returnList;
	}

	/**
	 * Hands the org's owner seat to another user, like change_owner in handleSubscriptionChange
	 * but without its service-org member updates. It refuses a new owner who already owns a
	 * Creator service org, swaps identity columns between the ROLE "1" admin row and the new
	 * owner's row (or inserts a row for the outgoing admin), and then rewrites the public
	 * zuid-to-space mapping. It returns true only when the bean, fetched again, reports the new
	 * zuid as super admin.
	 */
	@Override
	public boolean changeOwner(ZohoOneURI uri, long orgZid, ZohoOneAccountMember newOwnerZoid, JSONObject feature_specific) throws ZohoOneException {
		LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: changeOwner IN. zid - "+orgZid+" & newOwner - "+newOwnerZoid+" & params - "+feature_specific);
		try {
			// A null member throws ADMIN_REQUIRED.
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
			// One fetch brings back both rows, and the admin row must also carry ROLE "1".
			Criteria criteria = new Criteria(new Column("MyUsers", "USER_ID"), new Long[]{adminUserId, newUserId}, 8);
			DataObject dob = pers.get("MyUsers", criteria);

			Criteria adminCrit = new Criteria(new Column("MyUsers", "USER_ID"), adminUserId, 0);
			adminCrit = adminCrit.and(new Criteria(new Column("MyUsers", "ROLE"), "1", 0));
			Row adminRow = dob.getRow("MyUsers", adminCrit);
			Criteria newUserCrit = new Criteria(new Column("MyUsers", "USER_ID"), newUserId, 0);
			Row newUserRow = dob.getRow("MyUsers", newUserCrit);
			if(adminRow == null) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: change_owner :: newOwner - "+newOwnerZoid+" - No row foound in MyUsers table! - UNABLE TO UPDATE!");
				throw new ZohoOneException(ZohoOneException.ErrorCode.ADMIN_REQUIRED);
			}

			String oldUserName = (String) adminRow.get("USER_NAME");
			String oldEmail = (String) adminRow.get("EMAIL_ID");
			String oldFirstName = (String) adminRow.get("FIRST_NAME");
			String oldLastName = (String) adminRow.get("LAST_NAME");
			// the new owner may not be a user of this org yet, so its row can be missing
			String newUserName = newUserRow != null && newUserRow.get("USER_NAME") != null ? (String) newUserRow.get("USER_NAME") : SpaceUtil.getScreenNameFromZid(SpaceUtil.getSpaceIdForAdminZuid(newZuid));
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


			// An existing row for the new owner takes the outgoing admin's user name, email, zuid
			// and names.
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
				// New row for the outgoing admin: ROLE "4", InActive only when the limit is not -1
				// and one more active user would pass it.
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

				newUserId = (Long)newUserRow.get("USER_ID");
				SharedWorkspacesApi sharedWorkSpaceApi = SharedWorkspacesApi.getInstance();
				// Only a newly inserted row adds the org to the new owner's workspace list.
				sharedWorkSpaceApi.insertWorkspaceForZohoUser(newZuid,orgZid);

				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - {0} (new User added) is updated with "+
						"oldAdminZuid - {1} & oldAdminEmailId - {2,e} & oldAdminUserName - {3,e}", new Object[]{newUserId,adminZuid,oldEmail,oldUserName});
			}



			zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(orgZid));
			// The rows stay swapped even when this check returns false.
			if ((newUserId == null) || (!newZuid.equals(zohoCreatorBean.getSuperAdminZuid()))) {
				return false;
			}
			PublicUserMetaManagerBean pMbi = PublicUserMetaManagerBeanImpl.getInstance();
			Long zuid_creatorUserId = pMbi.getCreatorUserIdByZid(newZuid);
			Long spaceid_creatorUserId = pMbi.getCreatorUserIdByZid(orgZid);
			UpdateQueryImpl query = new UpdateQueryImpl("Zuid_Spaceid_Mapping");
			query.setCriteria(ZCCriteria.get(new Column("Zuid_Spaceid_Mapping", "SPACE_ID_CREATOR_USER_ID"), spaceid_creatorUserId, 0));
			query.setUpdateColumn("ZUID_CREATOR_USER_ID", zuid_creatorUserId);
			AppCreatorUtil.getPersistence("Public").update(query);

			// Cached entries for both owners' Creator user ids are invalidated after the mapping
			// is written.
			Long old_zuid_creatorUserId = pMbi.getCreatorUserIdByZid(adminZuid);
			pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(old_zuid_creatorUserId);
			pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(old_zuid_creatorUserId);

			pMbi.invalidate_ZCUser_attr_CreatorUserId_Cache(zuid_creatorUserId);
			pMbi.invalidate_ZidDetails_attr_CreatorUserId_Cache(zuid_creatorUserId);
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: newOwner - "+newUserId+" is set as ZUID_CREATOR_USER_ID for SPACE_ID_CREATOR_USER_ID -  "+spaceid_creatorUserId+" in ZUID_SPACEID_MAPPING table! ");
			return true;
		} catch (Exception ex) {
			// Non-ZohoOne errors are logged and fall through to false.
			LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: changeOwner :: Exception - ", ex);
			if(ex instanceof ZohoOneException) {
				throw (ZohoOneException) ex;
			}
		}

		return false;
	}

	/**
	 * Builds an info object for one action. is_creator_c6 is always present, except after
	 * customapp_members, which replaces the whole object. members, profiles, roles and territories
	 * add nothing further. Each other action catches its own errors, so a failure only leaves its
	 * key out. A null action throws NullPointerException from the switch.
	 */
	@Override
	public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params)
			throws ZohoOneException {
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo IN. action - " + action);
		JSONObject infoJSON = new JSONObject();
		infoJSON.put("is_creator_c6", SignupUtil.isC6SignupPropertyEnabled(zid));
		switch (action) {

		case "members":
			break;

		case "departments":
			try {
				Long filter_currentuser = params!=null && params.has("filter_currentuser") ? params.getLong("filter_currentuser"):null;
				Boolean include_department_roles = params!=null && params.has("include_department_roles") ? params.getBoolean("include_department_roles"):null;
				Boolean include_department_profiles = params!=null && params.has("include_department_profiles") ? params.getBoolean("include_department_profiles"):null;
				Boolean need_department_info = params!=null && params.has("need_department_info") ? params.getBoolean("need_department_info"):null;
				// member_status_active defaults to false and is passed on to the app user count.
				Boolean member_status_active = params!=null && params.has("member_status_active") ? params.getBoolean("member_status_active"):false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: filter_currentuser - " + filter_currentuser + " & include_department_roles - " + include_department_roles + " & include_department_profiles - " + include_department_profiles);
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                Long userId = filter_currentuser != null ? zohoCreatorBean.getUserIdFromZuid(filter_currentuser) : 0;
				Map<String,Long> appOwnersMap = zohoCreatorBean.getAppOwnersMap();
                JSONArray departmentList = new JSONArray();
                // Every personal app is listed when there is no filter user; otherwise only apps
                // the filter user actively administers or develops, or owns.
                for(WebApplication app : myApps) {
                	boolean addDepartment = false;
                	JSONObject departmentInfo = new JSONObject();
                	if (userId == 0 || 
                			(userId != null && ((zohoCreatorBean.isActiveAppUser(app.getApplicationId(), userId) && zohoCreatorBean.isAdministratorOrDeveloper(app.getApplicationId(), userId)) 
                					|| appOwnersMap.get(app.getLinkName()).equals(userId)))) {
                		addDepartment = true;
                	}       	
                	ZCApplication zcApp = zohoCreatorBean.getApplication(app.getApplicationId());
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getMembersInfo :: action - AccountAction.DEPARTMENTS :: AppId - "+app.getApplicationId()+" & addDepartment - " + addDepartment);
                	if (addDepartment) {
                		departmentInfo.put("department_id", app.getApplicationId());
                		departmentInfo.put("department_name", app.getApplicationName());
                		// C6 accounts add is_creator_c6 and staging data, with every stage's
                		// can_access and can_publish fixed to false here; other accounts add
                		// is_c5_app from isPermissionModelApp.
                		if(SpaceUtil.isC6Account(zid)) {
                			departmentInfo.put("is_creator_c6", Boolean.TRUE);
                			boolean isStagingEnabled = zohoCreatorBean.isEnvironmentEnabledForApp(app.getApplicationId());
                			departmentInfo.put("is_staging_enabled", isStagingEnabled);
                			if(isStagingEnabled) {
                				JSONArray stagesArray = new JSONArray();
                				Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(app.getApplicationId());
                				for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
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
                		// Only the presence of need_department_info matters: a value of false also
                		// turns the extra fields on.
                		if (need_department_info != null) {
                			try {
								Iterator<Application_Properties> appProps = zohoCreatorBean.getAppPropEntities(app.getApplicationId());
								boolean flag = false;
								while(appProps.hasNext()) {
									Application_Properties appProp = appProps.next();
									// Property codes 15, 16 and 17 fill app_icon_type,
									// app_icon_name and app_icon_theme. If none is found, an
									// alphabet icon is built from the app name, with type "3" and
									// that icon's default colour.
									switch(appProp.getProperty()) {
									case 15:
										flag = true;
										departmentInfo.put("app_icon_type", appProp.getValue());
										break;
									case 16:
										flag = true;
										departmentInfo.put("app_icon_name", appProp.getValue());
										break;
									case 17:
										flag = true;
										departmentInfo.put("app_icon_theme", appProp.getValue());
										break;
									}
								}
								if(!flag) {
									String iconName = ZohoCreatorUtil.getAlphabetIcon(app.getApplicationName());
									String iconTheme = ZohoCreatorUtil.getDefaultIconColor(iconName);
									departmentInfo.put("app_icon_name", iconName);
									departmentInfo.put("app_icon_type", "3");
									departmentInfo.put("app_icon_theme", iconTheme);
								}

								departmentInfo.put("customapp_link_name", app.getLinkName());
								departmentInfo.put("members_count", zohoCreatorBean.getAppUserCount(app.getApplicationId(), zcApp.isPermissionModelApp(), member_status_active));
								// An app with no owner in the map is given the super admin as
								// owner here, a write made during a read; the map is then reloaded
								// so owner_zuid below resolves.
								if (appOwnersMap.get(app.getLinkName()) == null) {
									zohoCreatorBean.addOrUpdateAppOwner(app.getApplicationId(), zohoCreatorBean.getUserIdFromZuid(zohoCreatorBean.getSuperAdminZuid()));
									appOwnersMap = zohoCreatorBean.getAppOwnersMap();
									LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_APP_OWNER :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+zid+" :: AppID - "+app.getApplicationId());
								}
								departmentInfo.put("owner_zuid", zohoCreatorBean.getMyUserEntity(appOwnersMap.get(app.getLinkName())).getZuid().toString());
								departmentInfo.put("created_time", app.getCreationDate().getTime());
								// The URIs join DataModelConstants.CREATORURL, the org's screen
								// name and the app link name; the settings URI goes through
								// /appbuilder/ and ends in /settings/edit.
								departmentInfo.put("customapp_uri", DataModelConstants.CREATORURL+"/"+SpaceUtil.getScreenNameFromZid(zid)+"/"+app.getLinkName());
								departmentInfo.put("customapp_settings_uri", DataModelConstants.CREATORURL+"/appbuilder/"+SpaceUtil.getScreenNameFromZid(zid)+"/"+app.getLinkName()+"/settings/edit");
							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "ZO_ACCOUNT_INFO_EXCEPTION :: ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - "+zid+" :: AppID - "+app.getApplicationId()+". Exception - ", ex);
							}
                		}
                		// A role carries parent_role_id only when it has a parent.
                		if (include_department_roles != null && include_department_roles) {
                			JSONArray rolesList = new JSONArray();
                			Iterator<Roles> appRoles = zohoCreatorBean.getRoleEntities(app.getApplicationId());
                			while (appRoles.hasNext()) {
                				Roles role = appRoles.next();
                				JSONObject rolesInfo = new JSONObject();
                				rolesInfo.put("role_id", role.getRoleId());
                				rolesInfo.put("role_name", role.getName());
                				if (role.getParentRoleId() != null) {
                					rolesInfo.put("parent_role_id", role.getParentRoleId());
                				}
                				rolesList.put(rolesInfo);
                			}
                			departmentInfo.put("roles", rolesList);
                		}
                		if (include_department_profiles != null && include_department_profiles) {
                			JSONArray profilesList = new JSONArray();
                			Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(app.getApplicationId());
                			while (appProfiles.hasNext()) {
                				Profiles profile = appProfiles.next();
                				// Profiles of type 2 are left out. Administrator and Developer get
                				// iam_sorg_role 1, others 0. Administrator has has_permission
                				// false on permission-model apps and true otherwise; Developer
                				// gets is_developer true and has_permission false.
                				if (profile.getType() != 2) {
                					JSONObject profilesInfo = new JSONObject();
                					profilesInfo.put("profile_id", profile.getProfileId());
                					profilesInfo.put("profile_name", profile.getName());
                					if ("Administrator".equals(profile.getName()) || "Developer".equals(profile.getName())) {
                						profilesInfo.put("iam_sorg_role", 1);
                						if ("Administrator".equals(profile.getName())) {
                							if(zcApp.isPermissionModelApp()) {
                								profilesInfo.put("has_permission", false);	
                							}else {
                								profilesInfo.put("has_permission", true);
                							}
                						}else if("Developer".equals(profile.getName())) {
                							profilesInfo.put("is_developer", true);
                							profilesInfo.put("has_permission", false);
                						}
                					}else {
                						profilesInfo.put("iam_sorg_role", 0);
                					}
                					profilesList.put(profilesInfo);
                				}		
                			}
                			departmentInfo.put("profiles", profilesList);
                		}
                		departmentList.put(departmentInfo);
                	}                  	
                }
                infoJSON.put("departments", departmentList);
            } catch(Exception e) {
            	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.DEPARTMENTS :: zid - " + zid+". Exception - ",e );
            }
			break;

		case "profiles":
			break;

		case "roles":
			break;

		case "territories":
			break;

		case "pending_users":
			try {
				Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
				// Pending users are rows with ZUID 0 and ROLE "4" that are not Deleted.
				// iam_sorg_role here is the boolean from the moderator check, not the 0/1/2 number
				// other calls return.
				Criteria criteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
				criteria = criteria.and(new Criteria(new Column("MyUsers", "ROLE"), "4" , 0));
				criteria = criteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
				DataObject dob = pers.get("MyUsers", criteria);
				Criteria crit = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
				Iterator <?> myPendingUsers = dob.getRows("MyUsers", crit);
				JSONArray pendingUsersList = new JSONArray();
				while (myPendingUsers.hasNext()) {
					Row row = (Row)myPendingUsers.next();
					JSONObject userInfo = new JSONObject();
					userInfo.put("email_id", (String)row.get("EMAIL_ID"));
					String status = (String)row.get("STATUS");
					// is_active is true only for STATUS "Active".
					boolean isActive = status.equals("Active")?true:false;
					userInfo.put("is_active", isActive);
					userInfo.put("iam_sorg_role", SpaceUtil.isSoidModeratorByUserId(zid, (Long)row.get("USER_ID"), true, true));
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: userInfo - " + userInfo + ".");
					pendingUsersList.put(userInfo);
				}
				infoJSON.put("pending_users", pendingUsersList);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PENDING_USERS :: Exception - ",ex);
			}
			break;

		case "info":
			try {
				boolean include_ui_info = params!=null&&params.has("include_ui_info") ? params.getBoolean("include_ui_info"):false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - "+zid+". include_ui_info - "+include_ui_info);
				JSONObject uiInfo = new JSONObject();
				if (include_ui_info) {
					// is_old_ui is the negation of isNewLiveDefault and is set only when
					// include_ui_info is true; otherwise info is an empty object.
					boolean isNewLive = ZohoCreatorUtil.isNewLiveDefault(String.valueOf(zid));
					uiInfo.put("is_old_ui", !isNewLive);
				}
				infoJSON.put("info", uiInfo);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.INFO :: zid - "+ zid+ ". Exception - " + ex.getMessage(),ex);
			}
			break;

		case "permissions":
			try {
				Long filter_currentuser = params!=null && params.has("filter_currentuser") ? Long.parseLong(params.get("filter_currentuser").toString()):null;
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: filter_currentuser - " + filter_currentuser);
				ZohoOneOrg zorg = ZohoOneUtil.getCurrentZohoOneOrg();
				boolean isZohoOne = zorg!=null?zorg.isZohoOne():false;
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: isZohoOne - "+isZohoOne);
				JSONObject permissionJSON = new JSONObject();
				// exclude_subscription_permission is true only when the current org reports
				// isZohoOne.
				if (isZohoOne) {
					permissionJSON.put("exclude_subscription_permission",true);
				}
				else {
					permissionJSON.put("exclude_subscription_permission",false);
				}
				Long userId = null;
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				if(filter_currentuser!=null) {
					userId = zohoCreatorBean.getUserIdFromZuid(filter_currentuser);
				}
				// Without a filter user both can_update flags are true; with one they follow
				// isSetupPermitted. A filter zuid with no user id also gives true.
				permissionJSON.put("can_update_permission",userId!=null ? zohoCreatorBean.isSetupPermitted(userId):true);
				permissionJSON.put("can_update_status",userId!=null ? zohoCreatorBean.isSetupPermitted(userId):true);
				JSONObject userPermissionInfo = new JSONObject();
				// The permissions object always holds three false values.
				userPermissionInfo.put("create_application", false);
				userPermissionInfo.put("account_setup", false);
				userPermissionInfo.put("subscription", false);
				permissionJSON.put("permissions", userPermissionInfo);		
				infoJSON.put("permissions", permissionJSON);
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: action - AccountAction.PERMISSIONS :: Exception (Outside) - ",e);
			}
			break;

		case "filter_members":
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: zsoid - "+zid+" & params - " + params);
			try {
				Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));	
				SelectQuery userFilterQuery = new SelectQueryImpl(new Table("MyUsers"));
				userFilterQuery.addSelectColumn(new Column("MyUsers","*"));
				// filter_members reads params without a null check, so a null params ends in the
				// catch and no filter_members key is added. Any department-related filter adds a
				// join to MyAppUsers.
				boolean isFilterCall = params.has("filter_departments") || 
						params.has("filter_department_roles") || params.has("filter_department_profiles") || params.has("filter_department_status");
				if (isFilterCall) {
					Join join = new Join("MyUsers", "MyAppUsers", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1);
					userFilterQuery.addJoin(join);
				}
				// User_Permissions is joined on USER_ID, and the join condition also accepts any
				// row whose ROLE is "1".
				Join join = new Join("MyUsers", "User_Permissions", ZCCriteria.get(new Column("MyUsers", "USER_ID"), new Column("User_Permissions", "USER_ID"), 0).or(ZCCriteria.get(new Column("MyUsers", "ROLE"), "1", 0)),
						1);
				userFilterQuery.addJoin(join);
				// Base filter: ROLE in ELIGIBLE_USER_ROLES, STATUS not Deleted, plus a condition
				// on ZUID against 0.
				Criteria userFilterCriteria = new Criteria(
			    		new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8);
				userFilterCriteria = userFilterCriteria.and(
		    	        new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
				userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyUsers", "ZUID"), 0, 4));
				JSONArray departments = null;
				JSONArray departments_roles=null;
				JSONArray departments_profiles=null;
				String status = null;
				String departmentStatus = null;
				boolean isConfirmed = false;
				boolean isPending = false;
				boolean isC6Account = SpaceUtil.isC6Account(zid);
				ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
				if (params.has("filter_departments")) {
					departments = params.getJSONArray("filter_departments");
					List<Long> departmentArray = new ArrayList<Long>();
					for ( int i =0; i < departments.length(); i ++) {
						Long departmentId = (Long) departments.get(i);
						departmentArray.add(departmentId);
						// On C6 accounts, every environment app id of each requested department is
						// added to the id list as well.
						if(isC6Account) {
							Map<String, Long> envIdMap = zohoCreatorBean.getEnvironmentIdMap(departmentId);
							for (Map.Entry<String, Long> env: envIdMap.entrySet()) {
								if(env.getValue()!=null) {
									departmentArray.add(env.getValue());
								}
							}
						}
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_departments - "+departmentArray);
					userFilterCriteria = userFilterCriteria.and(ZCCriteria.get(new Column("MyAppUsers","APPLICATION_ID"),departmentArray.toArray(),8));
					if(isC6Account) {
						// On C6 accounts, the edit-mode membership clause is ORed onto the
						// criteria built so far, with a join to Edit_Mode_User.
						userFilterCriteria = userFilterCriteria.or(ZCCriteria.get(Column.getColumn("Edit_Mode_User", "APPLICATION_ID"), departmentArray.toArray(),8));
						userFilterQuery.addJoin(new Join("MyUsers","Edit_Mode_User",new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
					}
				}
				// Permission filter bits are create_application 0x1, account_setup 0x2 and
				// subscription 0x4, each set by the key's presence. Example: only
				// filter_create_application gives 1, hex "1", matching stored "1" or "3"; the
				// first two together give "3", matching only "3". Rows with ROLE "1" pass
				// regardless.
				Integer permissionVal = 0;
				if(params.has("filter_create_application")) {
					permissionVal = permissionVal | 0x1;
				}

				if(params.has("filter_account_setup")) {
					permissionVal = permissionVal | 0x2;
				}

				if(params.has("filter_subscription")) {
					permissionVal = permissionVal | 0x4;
				} 
				String permissions = Integer.toHexString(permissionVal); 
				if(!permissionVal.equals(0)) {
					ArrayList<String> permission = new ArrayList<>();
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_permission - "+permissionVal);
					if("1".equals(permissions)) {
						permission.add("1");
						permission.add("3"); 
					}else if ("2".equals(permissions)){
						permission.add("2");
						permission.add("3");
					} else if("3".equals(permissions)) {
						permission.add("3");
					}
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("User_Permissions", "PERMISSIONS"), permission.toArray(), 8).or(new Criteria(new Column("MyUsers","ROLE"), "1", 0)));
				}			
				if (params.has("filter_status")) {
					status = String.valueOf(params.get("filter_status"));
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_status - "+status);
					// Only "active" and "inactive" filter on status; any other value is ignored.
					if ("active".equals(status) || "inactive".equals(status)) {
						status = "active".equals(status) ? "Active" : "InActive";
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers","STATUS"), status, 0));
					}
				}
				if (params.has("filter_department_roles")) {
					departments_roles = params.getJSONArray("filter_department_roles");
					Long[] departmentRolesArray = new Long[departments_roles.length()];
					for ( int i =0; i < departments_roles.length(); i ++) {
						// Role and profile ids are cast straight to Long from the JSON array.
						departmentRolesArray[i] =  (Long) departments_roles.get(i);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_roles - "+departmentRolesArray);
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","ROLE_ID"), departmentRolesArray , 8));
				}
				if (params.has("filter_department_profiles")) {
					departments_profiles = params.getJSONArray("filter_department_profiles");
					Long[] departmentProfilesArray = new Long[departments_profiles.length()];
					for ( int i =0; i < departments_profiles.length(); i ++) {
						departmentProfilesArray[i] =  (Long) departments_profiles.get(i);
					}
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_profiles - "+departmentProfilesArray);
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","PROFILE_ID"), departmentProfilesArray , 8));
				}
				if (params.has("filter_department_status")) {
					departmentStatus =  String.valueOf(params.get("filter_department_status"));
					LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_department_status - " + departmentStatus);
					if ("active".equals(departmentStatus) || "inactive".equals(departmentStatus)) {
						departmentStatus = "active".equals(departmentStatus) ? "Active" : "InActive";
						userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyAppUsers","STATUS"), departmentStatus, 0));
					}
				}
				int checkCriteria = -1;
				// filter_confirmed true sets the comparator to 1 and filter_pending true sets it
				// to 0, both applied to ZUID against 0L. The filter is added only when exactly one
				// of the two is true. Example: both true gives isConfirmed ^ isPending false, so
				// neither applies.
				if(params.has("filter_confirmed")) {
					isConfirmed = params.getBoolean("filter_confirmed");	
					checkCriteria = isConfirmed?1:checkCriteria;
				} if (params.has("filter_pending")) {
					isPending = params.getBoolean("filter_pending");
					checkCriteria = isPending?0:checkCriteria;
				}
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: filter_pending_confirmed - " + checkCriteria);
				if (checkCriteria!=-1 && (isConfirmed^isPending)) {
					userFilterCriteria = userFilterCriteria.and(new Criteria(new Column("MyUsers","ZUID"), 0L, checkCriteria));
				}
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterCriteria - "+userFilterCriteria);
				userFilterQuery.setCriteria(userFilterCriteria);
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: userFilterQuery - "+userFilterQuery);
				DataObject dobj = pers.get(userFilterQuery);
				Iterator <?> iterator = dobj.getRows("MyUsers");
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: MyUser DataObject - "+dobj.toString());
				JSONArray confirmedUserArray = new JSONArray();
				JSONArray pendingUserArray = new JSONArray();
				JSONObject allUserObject = new JSONObject();
				boolean confirmedFlag = false, pendingFlag = false;
				while (iterator.hasNext()) {
					Row myUserRow = (Row) iterator.next();
					Long zuid = (Long) myUserRow.get("ZUID");
					Long currentUserId = (Long) myUserRow.get("USER_ID");
					String email = (String) myUserRow.get("EMAIL_ID");
					boolean userStatus = "Active".equals((String)myUserRow.get("STATUS")) ? true:false;
					JSONObject UserObject = new JSONObject();
					// Rows with a non-zero zuid go into users with their zuid; the rest go into
					// pending_users with their email_id.
					if (zuid != 0) {
					    	confirmedFlag = true;
						UserObject.put("zuid", zuid);
						UserObject.put("is_active", userStatus);
						// Owner 2, moderator 1, otherwise 0; zuid is non-null here, so the user-id
						// fallback is not used.
						int userRole = zuid!=null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : 
							(SpaceUtil.isSoidModeratorByUserId(zid,currentUserId, true, true) ?1:0);
						Boolean isScopeAdmin = zuid!=null ? zohoCreatorBean.isSuperAdmin(zuid):false;
						UserObject.put("iam_sorg_role", userRole);
						JSONObject userPermissionInfo = new JSONObject();
						if(isC6Account) {
							userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
						}
						else {
							// Non-C6 permissions are true for the super admin and otherwise come
							// from the bean's checks.
							userPermissionInfo.put("create_application", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isCreateAppPermitted(email));
							userPermissionInfo.put("account_setup", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isSetupPermitted(currentUserId));
							userPermissionInfo.put("subscription", isScopeAdmin?isScopeAdmin:zohoCreatorBean.isSubscriptionPermitted(currentUserId));
						}
						UserObject.put("permission", userPermissionInfo);
						if(params.has("filter_departments")) {
							JSONArray departmentList = new JSONArray();
							departments = params.getJSONArray("filter_departments");
							for ( int i =0; i < departments.length(); i ++) {
								Long departmentId = (Long) departments.get(i);
								Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
								JSONObject departmentInfo = new JSONObject();
								departmentInfo.put("department_id",departmentId);
								// C6: a department is listed when the user is an app user or has
								// staging permission, with profile, role, developer flag, status
								// and stages as in getMembersInfo. Non-C6: it is listed only when
								// a MyAppUsers row exists.
								if(isC6Account) {
									boolean isStagingEnabled = isC6Account ? zohoCreatorBean.isEnvironmentEnabledForApp(departmentId) : false;
									boolean hasStagingPermission = isStagingEnabled ? ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId) : false;
									 if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
										 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, currentUserId);
											 departmentInfo.put("department_id",departmentId);
											 if (row!=null) {
												 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
												 if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
													 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
													 departmentInfo.put("is_developer", false);
												 } else {
													 departmentInfo.put("is_developer", true);
												 }
												 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
											 }
											 departmentInfo.put("is_staging_enabled", isStagingEnabled);
											 if(isStagingEnabled) {
												 Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
												 Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
												 JSONArray stagesArray = new JSONArray();
												 for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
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
									 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, userIdForEmailId);
									 if (row!=null) {
										 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
										 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
										 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 departmentList.put(departmentInfo);
									 }
								 }
							}
							// departmentList is never null, so departments is always set whenever
							// filter_departments was given.
							if (departmentList != null) {
								UserObject.put("departments", departmentList);
							}
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject);
						}
						confirmedUserArray.put(UserObject);
					}
					else {
						// Pending rows get email_id; zuid is 0 here rather than null, so the owner
						// and moderator checks run with 0.
						pendingFlag = true;
						UserObject.put("email_id", email);
						UserObject.put("is_active", userStatus);
						int userRole = zuid!=null ? SpaceUtil.isServiceOrgOwner(zid, zuid) ? 2 : SpaceUtil.isSoidModerator(zid, zuid, true, true) ? 1 : 0 : 
							(SpaceUtil.isSoidModeratorByUserId(zid, currentUserId, true, true) ? 1 : 0 );
						UserObject.put("iam_sorg_role", userRole);
						// For pending rows, super admin is checked by email.
						boolean isScopeAdmin = email!=null ? zohoCreatorBean.isSuperAdmin(email):false;
						JSONObject userPermissionInfo = new JSONObject();
						if(isC6Account) {
							userPermissionInfo.put("is_administrator", zohoCreatorBean.isAccountAdministrator(currentUserId));
						}
						else {
							userPermissionInfo.put("create_application", isScopeAdmin|| zohoCreatorBean.isCreateAppPermitted(email));
							userPermissionInfo.put("account_setup", isScopeAdmin || zohoCreatorBean.isSetupPermitted(currentUserId));
							userPermissionInfo.put("subscription", isScopeAdmin || zohoCreatorBean.isSubscriptionPermitted(currentUserId));
						}
						UserObject.put("permission", userPermissionInfo);
						if(params.has("filter_departments")) {
							JSONArray departmentList = new JSONArray();
							departments = params.getJSONArray("filter_departments");
							for ( int i =0; i < departments.length(); i ++) {
								Long departmentId = (Long) departments.get(i);
								Long userIdForEmailId = zohoCreatorBean.getUserIdFromEmailId(email);
								JSONObject departmentInfo = new JSONObject();
								departmentInfo.put("department_id",departmentId);
								if(isC6Account) {
									boolean isStagingEnabled = isC6Account ? zohoCreatorBean.isEnvironmentEnabledForApp(departmentId) : false;
									boolean hasStagingPermission = isStagingEnabled ? ShareSettingsUtil.hasStagingPermission(zid, departmentId, currentUserId) : false;
									 if (zohoCreatorBean.isAppUser(departmentId, currentUserId) || hasStagingPermission) {
										 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, currentUserId);
										 departmentInfo.put("department_id",departmentId);
										 if (row!=null) {
											 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
											 if (!zohoCreatorBean.isDeveloper(departmentId, currentUserId)) {
												 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
												 departmentInfo.put("is_developer", false);
											 } else {
												 departmentInfo.put("is_developer", true);
											 }
											 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 }
										 departmentInfo.put("is_staging_enabled", isStagingEnabled);
										 if(isStagingEnabled) {
											 Map<String, String> envLinkNames = zohoCreatorBean.getEnvironmentNamesMap(departmentId);
											 Map<String, Long> envAppId = zohoCreatorBean.getEnvironmentIdMap(departmentId);
											 JSONArray stagesArray = new JSONArray();
											 for(Map.Entry<String, String> environment : envLinkNames.entrySet()) {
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
									 Row row = OrgUtil.getMyAppUserRow(zid, departmentId, userIdForEmailId);
									 if (row!=null) {
										 departmentInfo.put("profile_id", (Long)row.get("PROFILE_ID"));
										 departmentInfo.put("role_id", (Long)row.get("ROLE_ID"));
										 departmentInfo.put("is_active", "Active".equals((String)row.get("STATUS")) ? true : false);
										 departmentList.put(departmentInfo);
									 }
								}
							}
							if (departmentList != null) {
								UserObject.put("departments", departmentList);
							}
							LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject);
						}
						pendingUserArray.put(UserObject);
					}
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: UserObject - "+ UserObject.toString());
				}
				// users and pending_users are added only when at least one row of that kind was
				// found; with no rows, filter_members is an empty object.
				if(confirmedFlag) {
					allUserObject.put("users",confirmedUserArray);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: confirmedFlag - " + allUserObject.toString());    
				}
				if (pendingFlag) {
					allUserObject.put("pending_users",pendingUserArray);
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: pendingFlag - " + allUserObject.toString());
				}
				infoJSON.put("filter_members", allUserObject);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: filter_members :: Exception - ",ex);
			}

			break;

		case "customapp_members":
			LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: zsoid - {0} & params - {1}",
					new Object[] {String.valueOf(zid),params});
			try {
				Long department_id = params!=null && params.has("department_id") ? Long.parseLong(params.get("department_id").toString()):null;
				if (department_id != null) {
					// customapp_members replaces infoJSON with the util's result, so is_creator_c6
					// is dropped; without department_id, the object is left as it was.
					infoJSON = ZohoOneCreatorUtil.getCustomAppMembers(zid,department_id);
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: getAccountInfo :: customapp_members :: Exception - ",e);
			}
			break;

		}
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: getAccountInfo :: infoJSON - "+infoJSON.toString());
		return infoJSON;
	}
	
    /**
     * Stores the org's logo URL through SpaceUtil. A false result throws UNSUPPORTED_OPERATION, so
     * the method only ever returns true.
     */
    @Override
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject params) throws ZohoOneException{
    	boolean status = SpaceUtil.updateLogo(zid, logoURL);
		LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateLogo - "+status); //No I18N
		if(!status){
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
		}
        return status;
    }

    /**
     * Answers one notification action for the org and returns an info object. The icon, migration
     * and plan actions catch their own errors and return whatever they filled in. create_account
     * builds a new service org, returns at once and rethrows its failures. Unknown actions return
     * an empty object, and a null action throws NullPointerException.
     */
    @Override
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification IN. zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
        // Persistence is opened up front for every action; the pending-user query is the one that
        // reads it.
        Persistence pers = AppCreatorUtil.getPersistence(Long.toString(zid));
        JSONObject infoJSON = new JSONObject();
        JSONArray failedUsers = new JSONArray();
        boolean confirmSuccess = true;
        switch (action) {
            case "custom_application_icon":
                try {
                    String serverPrefix = PropertiesUtil.StaticResource.getIsDevSetup() ? 
                            AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getServerName() + "/" :
                            AppCreatorUtil.getScheme(CreatorIAMUtil.getCurrentRequest()) + "://" + PropertiesUtil.StaticResource.getCssServer() + "/";
                    String url = serverPrefix + "creator/" +  PropertiesUtil.StaticResource.getZCStaticLabel();
                    LOGGER.log(Level.SEVERE,"ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: URL - "+url);

                    JSONObject customApplicationIconInfo = new JSONObject();
                    JSONArray cssList = new JSONArray();
                    // One stylesheet and four font files (eot, svg, ttf, woff) are listed under
                    // that base URL.
                    cssList.put(url + "/css/zc-app-brand.css"); //No I18N
                    customApplicationIconInfo.put("css_url", cssList);

                    JSONArray fontList = new JSONArray();
                    fontList.put(url + "/fonts/zc-app-brand-icons.eot"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.svg"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.ttf"); //No I18N
                    fontList.put(url + "/fonts/zc-app-brand-icons.woff"); //No I18N
                    customApplicationIconInfo.put("font_url", fontList);
                    
                    infoJSON.put("custom_application_icon", customApplicationIconInfo);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - custom_application_icon :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                }
                break;

            case "migration.fetchPendingUsers":
                try {
                    // Same pending rule as the pending_users account info, except that ROLE may be
                    // any of ELIGIBLE_USER_ROLES.
                    Criteria pendingUsersCriteria = new Criteria(new Column("MyUsers", "ZUID"), 0L, 0);
                    pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "ROLE"), DataModelConstants.ELIGIBLE_USER_ROLES, 8));
                    pendingUsersCriteria = pendingUsersCriteria.and(new Criteria(new Column("MyUsers", "STATUS"), "Deleted", 1));
                    DataObject pendingUsersDobj = pers.get("MyUsers", pendingUsersCriteria);
                    JSONArray pendingUsersList = new JSONArray();

                    if (!pendingUsersDobj.isEmpty() && (pendingUsersDobj.containsTable("MyUsers"))) {
                        Iterator<Row> pendingUserIterator = pendingUsersDobj.getRows("MyUsers");
                        while (pendingUserIterator.hasNext()) {
                            Row row = pendingUserIterator.next();
                            JSONObject pendingUserInfo = new JSONObject();
                            pendingUserInfo.put("email_id", (String) row.get("EMAIL_ID"));

                            String userStatus = String.valueOf((Object) row.get("STATUS"));
                            pendingUserInfo.put("is_active", "Active".equals(userStatus) ? Boolean.TRUE : Boolean.FALSE);
                            pendingUsersList.put(pendingUserInfo);
                        }
                    }
                    infoJSON.put("pending_users", pendingUsersList);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.fetchPendingUsers :: Exception - ", ex);
                }
                break;

            case "migration.fetchCustomApps":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    List<WebApplication> myApps = zohoCreatorBean.getPersonalApps();
                    Map<String, Long> appOwnerMap = zohoCreatorBean.getAppOwnersMap(); 
                    JSONArray customAppsList = new JSONArray();

                    for (WebApplication app : myApps) {
                        JSONObject customAppInfo = new JSONObject();
                        customAppInfo.put("display_name", app.getApplicationName());
                        customAppInfo.put("customapp_id", app.getApplicationId());

                        Long appOwnerUserId = appOwnerMap.get(app.getLinkName());

                        // owner_zuid is the owner's zuid from its MyUsers entity. It falls back to
                        // the bean's owner zuid when the app has no owner in the map or that
                        // entity cannot be found.
                        Long appOwnerZuid = (appOwnerUserId != null) ? ((zohoCreatorBean.getMyUserEntity(appOwnerUserId) != null) ? zohoCreatorBean.getMyUserEntity(appOwnerUserId).getZuid() : zohoCreatorBean.getOwnerZuid()) : zohoCreatorBean.getOwnerZuid();
                        customAppInfo.put("owner_zuid", appOwnerZuid);    //No I18N                     
                        customAppsList.put(customAppInfo);
                    }
                    infoJSON.put("apps", customAppsList);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.fetchCustomApps :: Exception - ", ex);
                }
                break;

            case "migration.confirmInvitation":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    // Each invitation needs zuid and emailId, and emails without a user id in the
                    // org are marked failed without calling confirmInvitation. An absent
                    // invitations array, or any exception, stops the loop and sets output false,
                    // keeping failed_users as collected so far.
                    JSONArray invitationArray = (message != null) && message.has("invitations") ? message.getJSONArray("invitations") : null;// No I18N
                    try {
                        for (int i = 0; i < invitationArray.length(); i++) {
                            JSONObject invitationObject = invitationArray.getJSONObject(i);
                            long zuid = invitationObject.getLong("zuid");
                            String emailId = invitationObject.getString("emailId");
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                // Delegates to confirmInvitation with null params; a
                                // ZohoOneException it throws also lands in the inner catch.
                                boolean success = confirmInvitation(zohoOneURI, zid, zuid, emailId, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Users :: Exception - ", ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.confirmInvitation :: Exception - ", ex);
                }
                break;

            case "migration.changeInvitationStatus":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    JSONArray emailIdsArray = (message != null) && message.has("emailIds") ? message.getJSONArray("emailIds") : null; // No I18N
                    // is_active defaults to false, so a message without it disables the
                    // invitations.
                    boolean status = (message != null) && message.has("is_active") ? message.getBoolean("is_active") : false;
                    try {
                        for (int i = 0; i < emailIdsArray.length(); i++) {
                            String emailId = emailIdsArray.getString(i);
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                String[] userEmail = {emailId};
                                // Each email is sent on its own, so the user-limit check in
                                // changeInvitationStatus counts one email at a time.
                                boolean success = changeInvitationStatus(zohoOneURI, zid, userEmail, status, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Users :: Exception - ",ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.changeInvitationStatus :: Exception - ",ex);
                }
                break;

            case "migration.deleteInvitation":
                try {
                    ZohoCreatorBean zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST",Long.toString(zid)); //No I18N
                    JSONArray emailIdsArray = (message != null) && message.has("emailIds") ? message.getJSONArray("emailIds") : null; // No I18N
                    try {
                        for (int i = 0; i < emailIdsArray.length(); i++) {
                            String emailId = emailIdsArray.getString(i);
                            if (zohoCreatorBean.getUserIdFromEmailId(emailId) != null) {
                                // deleteInvitation returns false when it finds no row among the
                                // non-admin roles, which marks the email as failed.
                                boolean success = deleteInvitation(zohoOneURI, zid, emailId, null);
                                if (!success) {
                                    failedUsers.put(emailId);
                                    confirmSuccess = false;
                                }
                            } else {
                                failedUsers.put(emailId);
                                confirmSuccess = false;
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Users :: Exception - ",ex);
                        confirmSuccess = false;
                    }
                    infoJSON.put("output", confirmSuccess);
                    infoJSON.put("failed_users", failedUsers);
                } catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - migration.deleteInvitation :: Exception - ",ex);
                }
                break;
            case "plan_info" :
                try {

                    // can_be_migrated is true when the org's current plan is a paid plan.
                    boolean isPaidPlan = AccountProfile.isPaidPlan(UpdatePlanImpl.getInstance(String.valueOf(zid)).getCurrentPlanNo()); //No I18N
                    infoJSON.put("notification_result", true);
                    infoJSON.put("can_be_migrated",isPaidPlan);
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: zid - {0} ispaidplan - {1} ", new Object[]{zid, isPaidPlan}); //No I18N
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - plan :: Exception - ", ex);
                }
                break;

            case "create_account":
                LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification zid - {0}, action - {1}, message - {2}", new Object[]{zid, action, message});
                
                // zuid is read outside the try, so a message without it raises org.json's
                // JSONException directly instead of a ZohoOneException.
                Long zuid = message.getLong("zuid");
                
                try {

                    CreatorUser adminUser = CreatorUser.getUserByZuid(zuid);
                    PublicUserMetaManagerBean pmmb = PublicUserMetaManagerBeanImpl.getInstance();
                    Long creatorUserID = pmmb.getCreatorUserIdByZid(zuid);
                    
                    ZIDDetails zidDetails = null;
                    
                    if(creatorUserID != null) {
                        zidDetails=pmmb.getZIDDetailsByCreatorUserID(creatorUserID);
                    }
                    
                    // Same ownership and existing-account checks as createAccount.
                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
                        if(SpaceUtil.isWorkspaceCreated(Long.valueOf(adminUser.getZUID())).intValue() != 0){
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: zuid - {0} already has a space reseerved (already owner in some other SOID)!",zuid);
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                        }                        
                    }

                    if(zidDetails != null && zidDetails.getSpaceIdCreatorUserId() != null){
                        ZIDDetails spaceDetails=pmmb.getZIDDetailsByCreatorUserID(zidDetails.getSpaceIdCreatorUserId());
                        
                        if(spaceDetails.getStatus() != null){
                            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: A Creator account already exists. Please merge that account :: zuid - {0} & SpaceIdCreatorUserId - {1}",new Object[]{zuid,zidDetails.getSpaceIdCreatorUserId()});
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION).setErrorMessage("A Creator account already exists.");
                        }
                    }
                    
                    String domainName = message.getString("portal_name");
                    
                    String displayName = message.getString("company_name");

                    // Same format rule as createAccount, applied to portal_name before
                    // checkAndRenamePortalName; the availability check then runs on the renamed
                    // value.
                    if(! domainName.matches("^[a-z0-9_.]+$") || domainName.length() < 6){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} is Invalid (Regex or Length)!",domainName);
                        throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
                    }
                    
                    domainName = SignupUtil.checkAndRenamePortalName(domainName);
                    
                    if(CreatorIAMUtil.checkIsScreenNamePresent(domainName, adminUser, false, true)){
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: domainName - {0} already taken!",domainName);    
                        throw new ZohoOneException(ZohoOneException.ErrorCode.DOMAIN_ALREADY_EXIST);
                    }
                    
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Domain Available - {0} for Admin User - {1}",new Object[]{domainName,adminUser});

                    long zsoid = CloudSignupUtil.createServiceOrg(adminUser, domainName, displayName, null, true, true);

                    WorkspaceContext mainContext = new WorkspaceContext(WorkspaceContext.Action.CREATEZOHOONEWORKSPACE);
                    mainContext.setRequest(IAMUtil.getCurrentRequest());
                    mainContext.setScreenName(domainName);
                    // Unlike createAccount, the IAM user is adminUser, the plan is
                    // PROFESSIONAL_V7_TRIAL, no service name is set and no account details are
                    // stored.
                    mainContext.setIAMUser(adminUser);
                    mainContext.setVersion(SpaceUtil.Version.CREATOR_6);
                    mainContext.setSpaceId(Long.toString(zsoid));
                    mainContext.setPlan(String.valueOf(CreatorPlan.PROFESSIONAL_V7_TRIAL.getPlanNo()));
                    WorkspaceProcessor processor = new WorkspaceProcessor(mainContext);
                    processor.process();
                    LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Workspace Creation Success - {0} for Admin User - {1}",new Object[]{zsoid,adminUser});
                                        
                    // SOID and notification_result true are returned straight away, skipping the
                    // closing log line.
                    infoJSON.put("SOID", zsoid);
                    infoJSON.put("notification_result", true );
                    
                    return infoJSON;
                } catch (Exception ex) {
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception occured for zuid {0}",zuid);
                	LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: createAccount :: Exception - ", ex);
                    // Failures keep their ZohoOneException code or otherwise become UNKNOWN_ERROR.
                    if(ex instanceof ZohoOneException){
                    	throw (ZohoOneException)ex;
                    } else {
                    	throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
                    }
                }
                
            default :
                break;
        }
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: infoJSON - " + infoJSON.toString());
        return infoJSON;
    }

    /**
     * Applies one app-level change for the org: delete_custom_app, edit_custom_app or
     * create_custom_app. Unknown actions return false. Any exception escaping a case is rethrown
     * as a ZohoOneException, with UNKNOWN_ERROR for anything that is not one already.
     */
    @Override
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject dataJSON) throws ZohoOneException {
        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo IN. ZSOID - {0} & action - {1} & dataJSON - {2}", new Object[]{String.valueOf(zid), action, dataJSON.toString()});
        try {
            boolean accountInfoUpdated = false;
            Long applicationId;
            ZohoCreatorBean zohoCreatorBean;
            switch (action) {
                case "delete_custom_app":
                    try {
                        applicationId = dataJSON.getLong("customapp_id");

                        // The logged-in user's zuid decides rights: its user id in the org must be
                        // an administrator of the app.
                        Long loginZuid = CreatorIAMUtil.getCurrentUser().getZUID();
                        Long adminId = null;
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: loginZuid - {0}", new Object[]{loginZuid});
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        if (loginZuid != null) {
                            adminId = zohoCreatorBean.getUserIdFromZuid(loginZuid);
                        }
                        String appLinkName = zohoCreatorBean.getApplication(applicationId).getApplicationLinkName();
                        boolean status = Boolean.FALSE;
                        boolean isAdmin = zohoCreatorBean.isAdministrator(applicationId, adminId);
                        if (isAdmin) {
                            // C6 apps with environments are deleted through SandboxBean by link
                            // name. Other apps go through CleanupManager with the app id, link
                            // name, the zid as owner and the login zuid.
                            if (SpaceUtil.isC6Account(zid) && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId)) {
                                SandboxBean sandboxBean = (SandboxBean) BeanUtil.lookup("SandboxBean", Long.toString(zid));
                                status = sandboxBean.deleteEnvApps(appLinkName);
                            } else {
                                DeleteAppParams deleteAppparams = new DeleteAppParams();
                                deleteAppparams.setAppId(applicationId);
                                deleteAppparams.setLinkName(appLinkName);
                                deleteAppparams.setAppOwnerZuid(String.valueOf(zid));
                                deleteAppparams.setLoginZuid(String.valueOf(loginZuid));
                                deleteAppparams.setUpdateRecordCount(Boolean.TRUE);
                                CleanupManager.doAppDeletion(deleteAppparams);
                            }
                            // status is set true once either deletion path returns without an
                            // exception; the value from deleteEnvApps is not what gets returned.
                            status = Boolean.TRUE;
                        } else {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to delete application, kindly contact your administrator");
                        }
                        accountInfoUpdated = status;
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        accountInfoUpdated = false;
                        // ZohoOneException, UNAUTHORIZED included, is rethrown; other errors give
                        // false.
                        if (ex instanceof ZohoOneException) {
                            throw (ZohoOneException) ex;
                        }
                    }
                    break;
                case "edit_custom_app":
                    try {
                        zohoCreatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBean", Long.toString(zid));
                        applicationId = dataJSON.getLong("customapp_id");
                        String newAppName = dataJSON.getString("customapp_name");

                        Long loginUserId = CreatorIAMUtil.getCurrentUser().getZUID();
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - Edit_Custom_App_Name :: loginZuid - {0}", new Object[]{loginUserId});
                        boolean result = Boolean.FALSE;
                        UserPermissionBean userPermissionBean = UserPermissionBeanImpl.getInstance(String.valueOf(zid));
                        boolean isC6Account = SpaceUtil.isC6Account(zid);
                        boolean isEnvironmentEnabledForApp = isC6Account && zohoCreatorBean.isEnvironmentEnabledForApp(applicationId);
                        // with environments enabled, edit access is checked on the development copy
                        Long permissionAppId = isEnvironmentEnabledForApp ? zohoCreatorBean.getDevelopmentAppId(applicationId) : applicationId;
                        // Edit-mode access is checked with the login user's zuid as the user
                        // argument.
                        boolean isApplicationEditModeAcccessible = userPermissionBean.isApplicationEditModeAcccessible(permissionAppId, loginUserId);
                        if (isApplicationEditModeAcccessible) {
                            // Environment apps are renamed through renameEnvironmentApplication
                            // with the org id; other apps through renameApplication with an empty
                            // third argument and the login zuid.
                            if (isEnvironmentEnabledForApp) {
                                zohoCreatorBean.renameEnvironmentApplication(applicationId, newAppName, Long.toString(zid));
                            } else {
                                zohoCreatorBean.renameApplication(applicationId, newAppName, "", String.valueOf(loginUserId));
                            }

                            result = Boolean.TRUE;
                        } else {
                            throw new ZohoOneException(ZohoOneException.ErrorCode.UNAUTHORIZED).setErrorMessage("You do not have permission to edit this application, kindly contact your administrator");
                        }
                        accountInfoUpdated = result;
                    } catch (Exception ex) {
                        // Every error here, UNAUTHORIZED included, is logged and becomes false
                        // instead of being rethrown.
                        LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: handleNotification :: action - DELETE_CUSTOM_APP :: zid - " + zid + ". Exception - " + ex.getMessage(), ex);
                        accountInfoUpdated = false;
                    }
                    break;
                case "create_custom_app":
                    // sharedBy names the space that publishes the package, and its plan's app
                    // limit and app count gate the install. Example: limit 5 with 5 apps gives 5
                    // >= 5, so UNSUPPORTED_OPERATION; a limit of -1 skips the check.
                    String sharedBy = dataJSON.getString("sharedBy");
                    ZohoCreatorBean creatorBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", Long.toString(zid));
                    ZohoCreatorBean devBean = (ZohoCreatorBean) BeanUtil.lookup("ZohoCreatorBeanST", sharedBy);
                    long maxAppLimit = UpdatePlanImpl.getInstance(sharedBy).getMaxLimit(Limit.APPS);
                    long currentAppCount = AppCreatorUtil.getTotalAppCount(sharedBy);
                    if (maxAppLimit != -1 && currentAppCount >= maxAppLimit) {
                        LOGGER.log(Level.SEVERE, "ZohoOneHandler App Installation Schedule Limit Reached");
                        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                    } else {

                        Long packageId = dataJSON.getLong("packageId");
                        Long loginUserZUId = Long.parseLong(AppCreatorUtil.getLoginUserZuid());
                        ZohoOneOrg org = ZohoOneAPIUtil.getZohoOneOrg(AccountsConstants.ServiceOrgType.CREATOR.getType(), zid);
                        // With no bundle org for this zid, or no create-app permission for the
                        // login user's email, the call returns false without an error.
                        if (org == null || !creatorBean.isCreateAppPermitted(AppCreatorUtil.getLoginUserEmail())) {
                            return false;
                        }
                        Long versionId = devBean.getLatestPublishedVersionId(packageId);
                        Long adminUserId = devBean.getUserIdFromZuid(devBean.getOwnerZuid());
                        // A patch is created in the publishing space for its latest published
                        // version, under that space's owner user id, with the version's
                        // description and this zid.
                        Long patchId = devBean.createPatch(adminUserId, 0l, "", versionId, devBean.getPackage(packageId).getPackageVersionEntity(versionId).getDescription(), zid);
                        long currentTime = System.currentTimeMillis();
                        // The install runs as a MarketPlaceInstallTask schedule 500 ms from now.
                        // Its inputs carry the publishing and client space ids, package and patch
                        // ids, the login zuid and the bundle org's id and account type.
                        long time = currentTime + 500;

                        SystemScheduler zcSystemSchedule = SystemScheduler.getInstance();
                        zcSystemSchedule.addScheduleInput("SHAREDBY", "STRING", sharedBy);
                        zcSystemSchedule.addScheduleInput("PACKAGEID", "LONG", String.valueOf(packageId));
                        zcSystemSchedule.addScheduleInput("CLIENTSPACEID", "LONG", String.valueOf(zid));
                        zcSystemSchedule.addScheduleInput("IPADDRESS", "STRING", null);
                        zcSystemSchedule.addScheduleInput("ISTRIAL", "BOOLEAN", String.valueOf(false));
                        zcSystemSchedule.addScheduleInput("LOGINUSERZUID", "LONG", String.valueOf(loginUserZUId));
                        zcSystemSchedule.addScheduleInput("INSTALLATION_SOURCE", "INT", String.valueOf(3));
                        zcSystemSchedule.addScheduleInput("CANCELREDIRECTURL", "STRING", null);
                        zcSystemSchedule.addScheduleInput("PATCHID", "LONG", String.valueOf(patchId));
                        zcSystemSchedule.addScheduleInput("ZOHO_ONE_USER", "BOOLEAN", String.valueOf(true));
                        zcSystemSchedule.addScheduleInput("BUNDLE_ID", "LONG", String.valueOf(org.getOrgId()));
                        zcSystemSchedule.addScheduleInput("BUNDLE_NAME", "STRING", String.valueOf(org.getAccountType()));
                        // The schedule's transaction timeout is set to 30 * 60 = 1800.
                        zcSystemSchedule.setTxnTimeOut(30 * 60);

                        Long scheduleid = zcSystemSchedule.create("MarketPlaceInstallTask", "com.zoho.creator.api.marketplace.MarketPlaceInstall", time);
                        LOGGER.log(Level.SEVERE, "ZohoOneHandler :: Schedule created for app installation :: scheduleId :: {0} orgId :: {1}", new String[]{scheduleid.toString(), String.valueOf(org.getOrgId())}); //No I18N
                        // true means the install was scheduled, not that it has finished.
                        return true;
                    }

            }
            return accountInfoUpdated;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ZohoCreatorOneHandler :: updateAccountInfo :: Exception - ", ex);
            if (ex instanceof ZohoOneException) {
                throw (ZohoOneException) ex;
            }
            // Non-ZohoOne exceptions that escape a case, such as an absent sharedBy, become
            // UNKNOWN_ERROR.
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Lists the calls allowed without authentication, which is only READ on ACCOUNT_INFO; the map
     * is built fresh on each call.
     */
    @Override
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> unAuthCallsMap = new HashMap<>();
        List<ZohoOneUtil.Operation> operationList;
        operationList = new ArrayList<>();
        operationList.add(ZohoOneUtil.Operation.READ);
        unAuthCallsMap.put(ZohoOneUtil.Action.ACCOUNT_INFO, operationList);

        return unAuthCallsMap;

    }

}
