/*
 * Connects the Zoho One client-portal callbacks to a Creator application's customer portal. Most
 * operations read the service org id from the "zsoid" key of the incoming JSON; isInvitedMember
 * and updateZUID instead look it up through IAM from the org id. Each then runs its database or
 * portal work inside MangoBean.newBiter(zsoid).bite, so it executes against that org's data.
 * Several operations first turn the portal account id into an application id through
 * PortalHelperImpl.getApplicationIdFromZaaid. Caught failures are logged and rethrown as
 * ZohoOneException, and many overrides simply return false, null, zero or an empty list.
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
import com.zoho.creator.authz.dao.userdb.portal.CustomerPortalsDao;
import com.zoho.creator.authz.exception.PortalException;
import com.zoho.creator.authz.functionbean.config.portal.Configuration;
import com.zoho.creator.authz.internal.chain.commons.Error;
import com.zoho.creator.authz.internal.helper.PortalHelperImpl;
import com.zoho.creator.authz.internal.integrator.iam.IAMIntegratorImpl;
import com.zoho.creator.authz.internal.manager.PortalUserManagerImpl;
import com.zoho.creator.authz.internal.processor.portal.PortalProcessorImpl;
import com.zoho.creator.authz.portal.PortalConstants;
import com.zoho.creator.authz.portal.bean.PortalUserBean;
import com.zoho.creator.authz.portal.bean.ResponseBean;
import com.zoho.creator.authz.portal.info.PortalUser;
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

/**
 * Implements the ZOClientPortalHandler callbacks; besides the logger, an instance holds only the
 * processor reference, so every per-request value comes from the method arguments.
 */
public class ZohoOneCreatorPortalHandler extends ZOClientPortalHandler {

	/**
	 * Used only by createAccount to create the portal; taken once per handler instance from the
	 * processor singleton.
	 */
	PortalProcessor createProcessor = PortalProcessorImpl.getInstance();
	
	private static final Logger LOGGER = Logger.getLogger(ZohoOneCreatorPortalHandler.class.getName());
	/**
	 * Reads cp_org_id, zsoid and app_id from the request JSON and creates the portal inside the
	 * org scope, returning the new portal account id. A missing key makes getLong throw inside the
	 * try, which ends as UNKNOWN_ERROR. LuckyLambdas.rethrow lets a lambda that throws checked
	 * exceptions be passed to bite.
	 */
	@Override
	public long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount zAccount, List<ZohoOneAccountMember> admins,
			List<ZohoOneAccountMember> members, JSONObject jsonObject) throws ZohoOneException {
		try {
			Long zaid = jsonObject.getLong("cp_org_id");
			Long zsoid = jsonObject.getLong("zsoid");
			Long appId = jsonObject.getLong("app_id");
			LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: createAccount zaid {0}, zsoid {1}, appId {2}", new Object[]{zaid, zsoid, appId});
			// bite returns an untyped value, so the created id is cast back to long here.
			return (long) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
				Long zaaid =createProcessor.createPortalForZOne(zsoid,appId, zaid);
				LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: createAccount zaaid: {0}",new Object[]{zaaid});
				return zaaid;
			}));
		} catch (Exception exception) {
			// Logs the cause when there is one, so the log shows the exception from the portal
			// creation rather than its wrapper.
			LOGGER.log(Level.SEVERE,"Exception cause",exception.getCause()!=null?exception.getCause():exception);
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}

	}

	/**
	 * Account updates are accepted without any change and always report false.
	 */
	@Override
	public boolean updateAccount(ZohoOneURI zohoOneURI, long zaaid, ZohoOneAccount zAccount, JSONObject jsonObject)
			throws ZohoOneException {
		return false;
	}

	@Override
	public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject jsonObject)
			throws ZohoOneException {
		return false;
	}

	/**
	 * Reports which portal account the app already has, keyed by a zuid from the request. It
	 * refuses when a portal is already tied to cp_org_id and when the app is not on the permission
	 * model. Otherwise it returns {zuids[0]: [{"zaaid": id}]} if the app has a customer portal
	 * entity, or null when it has none.
	 */
	@Override
	public Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject jsonObject)
			throws ZohoOneException {
 		LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: getUsedAccounts");
		Long zsoid = jsonObject.getLong("zsoid");
		Long appId = jsonObject.getLong("app_id");
		Long zaid = jsonObject.getLong("cp_org_id");
		// Builds a comma-joined zuid list that is used only in the log line; for example zuids
		// {11, 12} give "11,12,".
		StringBuilder zuidStringBuilder = new StringBuilder();
		if(zuids!=null && zuids.length>0){
			for(Long zuid : zuids){
				zuidStringBuilder.append(zuid).append(",");
			}
		}
		LOGGER.log(Level.SEVERE, "ZohoOneCreatorPortalHandler :: getUsedAccounts zsoid {0}, appId {1}, params {2}, zuids {3}", new Object[]{zsoid, appId, jsonObject, zuidStringBuilder.toString()});
		try {
			// The existence check runs inside the org scope and is keyed on cp_org_id passed as a
			// string.
			boolean associatedPortalAlreadyExists = (boolean) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas
					.rethrow(() -> PortalHelperImpl.getInstance().checkIfZAIDAssociatedPortalAlreadyExists(zaid.toString())));
			if (associatedPortalAlreadyExists) {
				// Thrown inside the try, but the ZohoOneException catch below rethrows it
				// unchanged, so this custom message reaches the caller instead of a generic
				// UNKNOWN_ERROR.
				ZohoOneException portalExistsException = new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				portalExistsException.setCustomErrorCode("You can only add one creator custom app portal.");
				portalExistsException.setErrorMessage("You can only add one creator custom app portal.");
				throw portalExistsException;
			}
			Map<Long, List<JSONObject>> zaaidMap = new HashMap<>();
			ZohoCreatorBean zcBean = AppCreatorUtil.getZohoCreatorBean(zsoid.toString());
			ZCApplication zcApplication = zcBean.getZCApplication(appId);
			// A PortalException raised here falls to the generic catch and reaches the caller as
			// UNKNOWN_ERROR; its message only appears in the log.
			if(!zcApplication.isPermissionModelApp()) {
				throw new PortalException(Error.PortalErrorCode.GENERAL_EXCEPTION,"ZohoOne portal cannot be created in C4 share app: "+zcApplication.getApplicationId());
			}
			Long zaaid = zcApplication.getCustomerPortalEntity() != null? zcApplication.getCustomerPortalEntity().getIamPortalId() : null;
			if(zaaid != null) {
				// The entry is keyed by zuids[0] alone, so at most one entry is returned however
				// many zuids were passed.
				zaaidMap.put(zuids[0],List.of(new JSONObject().put("zaaid",zaaid)));
			}
			LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: getUsedAccounts Result {0}",new Object[]{zaaidMap.toString()});
			// An empty map is reported as null, not as an empty map.
			return zaaidMap.isEmpty() ? null : zaaidMap;
		}catch (ZohoOneException e){
			LOGGER.log(Level.SEVERE,"Exception cause",e.getCause()!=null?e.getCause():e);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception cause",e.getCause()!=null?e.getCause():e);
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Resolves the app from the portal id zid, then answers one of two actions. "profiles" lists
	 * the app's profiles of type 2 as profile_id and profile_name pairs. "portal" returns the URL
	 * nested as {"portal":{"portal_url":...}}. Any other action returns null, though the app
	 * lookup has already run by then.
	 */
	@Override
	public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject jsonObject)
			throws ZohoOneException {
		Long zsoid = jsonObject.getLong("zsoid");
		// The lookup declares the checked ZCLSQLException, so it is wrapped in a RuntimeException
		// to fit the lambda passed to bite.
		Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(() -> {
			try {
				return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zid);
			} catch (ZCLSQLException e) {
				throw new RuntimeException(e);
			}
		});
		LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: getAccountInfo : zid : {0}, action {1}, params {2}, zsoid {3}", new Object[]{zid, action, jsonObject, zsoid});
		JSONObject infoJSON = new JSONObject();
		switch (action) {
			case "profiles" -> {
				try {
					ZohoCreatorBean zohoCreatorBean = AppCreatorUtil.getZohoCreatorBeanST(zsoid.toString());
					JSONArray profilesList = new JSONArray();
					Iterator<Profiles> appProfiles = zohoCreatorBean.getProfileEntities(appId);
					while (appProfiles.hasNext()){
						Profiles profile = appProfiles.next();
						// Profiles of any other type are skipped, so an app with none of type 2
						// yields {"profiles":[]}.
						if(profile.getType().intValue() == 2) {
							JSONObject profilesInfo = new JSONObject();
							profilesInfo.put("profile_id", profile.getProfileId());
							profilesInfo.put("profile_name", profile.getName());
							profilesList.put(profilesInfo);
						}
					}
					infoJSON.put("profiles", profilesList);
					LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: Profiles Result : {0}",new Object[]{infoJSON.toString()});
					return infoJSON;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,e.getMessage(),e);
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
			case "portal" -> {
				try {
					String portalUrl = (String) MangoBean.newBiter(zsoid.toString()).bite(
							LuckyLambdas.rethrow(() -> ClientPortalUtil.getPortalURL(appId)));
					// Map.of rejects null values, so a null portal URL throws here and the caller
					// receives UNKNOWN_ERROR.
					infoJSON = new JSONObject().put("portal", new JSONObject(Map.of("portal_url", portalUrl)));
					LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: Portal url Result : {0}",new Object[]{infoJSON.toString()});
					return infoJSON;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,e.getMessage(),e.getCause());
					throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
				}
			}
		}
		return null;
	}

	/**
	 * Turns each Zoho One member into a PortalUserBean with the IAM email, name and zuid, an
	 * invitation status and the member's profile for this app, then sends them all in one update.
	 * A partial success in which any failed user was rejected for DOMAIN_RESTRICTED becomes
	 * INVALID_DOMAIN. Other per-user failures are not reported, and the method returns true.
	 */
	@Override
	public boolean updateMembers(ZohoOneURI zohoOneURI, long zaaid, List<ZohoOneAccountMember> members,
			JSONObject jsonObject) throws ZohoOneException {
		try {
			Long zsoid = jsonObject.getLong("zsoid");
			Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(() -> {
				try {
					return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zaaid);
				} catch (ZCLSQLException e) {
					throw new RuntimeException(e);
				}
			});
			LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: updateMembers zsoid {0}, appId {1}, params {2}, zaaid {3}", new Object[]{zsoid, appId, jsonObject, zaaid});
			List<PortalUserBean> portalUsers = new ArrayList<>();
			for (ZohoOneAccountMember member : members) {
				CreatorUser user = CreatorUser.getIAMInstance(member.getUser());
				PortalUserBean portalUser = new PortalUserBean.Builder()
						.withEmail(user.getPrimaryEmail())
						.withName(user.getDisplayName())
						.withZuid(user.getZuid())
						.withInvitationStatus(member.getProperty("is_confirmed").equals(true) ? User.InvitationStatus.ACCEPTED : User.InvitationStatus.INVITED)
						.addAppPrivilege(appId, PortalUserBean.AppPrivilege.newBuilder()
								.withProfileId(member.getProfileId())
								.build())
						.build();
				portalUsers.add(portalUser);
			}
			MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
				ResponseBean responseBean = PortalUserManagerImpl.getInstance(appId).updateMembers(portalUsers);
				LOGGER.log(Level.SEVERE,"updateMembers result: {0}",new Object[]{responseBean.getUIResponseJSON().toString()});
				// Failed users are examined only when the status is PARTIAL_SUCCESS and a failed
				// list is present.
				if(responseBean.getStatus().equals(ResponseBean.Status.PARTIAL_SUCCESS)
						&& responseBean.getFailedUsersList() != null) {
					// The scan stops at the first failed user with the DOMAIN_RESTRICTED code.
					for(PortalUserBean failedUser : responseBean.getFailedUsersList()) {
						if(failedUser.getAdditionStatus().equals(PortalUserBean.AdditionStatus.FAILURE) &&
								failedUser.getErrorCode().equals(Error.PortalUserErrorCode.DOMAIN_RESTRICTED)) {
							ZohoOneException zohoOneException = new ZohoOneException(ZohoOneException.ErrorCode.INVALID_DOMAIN);
							zohoOneException.setErrorMessage("Clients with your organization's domain in their email addresses can't be added to the Zoho Creator portal.");
							throw zohoOneException;
						}
					}
				}
			}));
			return true;
		} catch (Exception e) {
			// Only the direct cause is examined. A ZohoOneException cause is rethrown as is, and a
			// LimitationException cause becomes MORE_THAN_ALLOWED_MEMBERS with an upgrade message.
			// Anything else becomes UNKNOWN_ERROR, including an exception with no cause.
			Throwable exception = e.getCause();
			LOGGER.log(Level.SEVERE,"Exception Cause: ",exception!=null?exception:e);
			if ( exception instanceof ZohoOneException) {
				throw (ZohoOneException) exception;
			}
			else if (exception instanceof LimitationException) {
				ZohoOneException zohoOneException = new ZohoOneException(ZohoOneException.ErrorCode.MORE_THAN_ALLOWED_MEMBERS);
				zohoOneException.setErrorMessage("You've reached the maximum limit for adding clients in your current plan. Please upgrade your Zoho Creator subscription to add more clients.");
				throw zohoOneException;
			}
			else{
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
			}
		}
	}
	/**
	 * Status changes for members are not applied and always report false.
	 */
	@Override
	public boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zaaid, Long[] zuids, boolean isActive, JSONObject jsonObject)
			throws ZohoOneException {
		return false;
	}

	/**
	 * Maps the zuid to the org's internal user id and deletes that user from the app's portal,
	 * recording ZOHOONE as the source. The app lookup runs before the try.
	 */
	@Override
	public boolean deleteMember(ZohoOneURI zohoOneURI, long zaaid, long zuid, JSONObject jsonObject)
			throws ZohoOneException {
		Long zsoid = jsonObject.getLong("zsoid");
		Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(() -> {
			try {
				return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zaaid);
			} catch (ZCLSQLException e) {
				throw new RuntimeException(e);
			}
		});
		LOGGER.log(Level.SEVERE,"ZohoOneCreatorPortalHandler :: deleteMember zsoid {0}, appId {1}, params {2}, zaaid {3}, zuid {4}", new Object[]{zsoid, appId, jsonObject, zaaid, zuid});
		try {
			Long userId = AppCreatorUtil.getZohoCreatorBean(zsoid.toString()).getUserIdFromZuid(zuid);
			// Unlike the other scopes in this class, this one is opened with
			// TransactionType._REQUIRES_NEW.
			MangoBean.newBiter(zsoid.toString(), TransactionType._REQUIRES_NEW)
					.bite(LuckyLambdas.rethrow(() -> PortalUserManagerImpl.getInstance(appId)
							.deleteUser(userId, Configuration.Source.ZOHOONE)));
			return true;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,"Exception Cause: ",exception.getCause()!=null?exception.getCause():exception);
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
	}
	/**
	 * Pending-member updates always report false without touching any data.
	 */
	@Override
	public boolean updatePendingMember(ZohoOneURI zohoOneURI, long zaaid, String emailId, String name, String inviteeId,
			ZohoOneAccountMember zohoOneAccountMember, JSONObject jsonObject) throws ZohoOneException {
		return false;
	}

	/**
	 * For action "general", loads the portal users for the given zuids in the app and returns one
	 * {zuid, email_id, profile_id} object per user. Any other action returns an empty list. The
	 * objects are collected into a list declared outside the scope, because the lambda passed to
	 * bite returns nothing.
	 */
	@Override
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject jsonObject,
			Long[] zuids) throws ZohoOneException {
		Long zsoid = jsonObject.getLong("zsoid");
		Long appId = (Long) MangoBean.newBiter(zsoid.toString()).bite(() -> {
			try {
				return PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zaaid);
			} catch (ZCLSQLException e) {
				throw new RuntimeException(e);
			}
		});
		List<JSONObject> usersJSONObj =  new ArrayList<>();
		if(action.equals("general")) {
			try {
				MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
					List<PortalUser> portalUsers = CustomerPortalsDao.getInstance().getPortalUsersInfoFromZuids(appId, zuids);
					portalUsers.stream().forEach(portalUser -> {
						JSONObject userInfo = new JSONObject();
						userInfo.put("zuid", portalUser.getZuid());
						userInfo.put("email_id", portalUser.getEmail());
						// The profile id is read from the user's privilege entry for this app.
						userInfo.put("profile_id",portalUser.getAppPrivilege(appId).getProfileId());
						usersJSONObj.add(userInfo);
					});
				}));
			} catch (ZCLSQLException e) {
				LOGGER.log(Level.SEVERE,"Exception Cause: ", e.getCause());
				throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
			}
		}
		return usersJSONObj;
	}
	
	/**
	 * Key-based member lookup returns an immutable empty list for every input.
	 */
	@Override
	public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject jsonObject, String[] memberKeys)
			throws ZohoOneException {
		return List.of();
	}

	/**
	 * Member info updates return an immutable empty list and change nothing.
	 */
	@Override
	public List<JSONObject> updateMembersInfo(ZohoOneURI zohoOneURI, long zaaid, String action, List<JSONObject> membersInfo)
			throws ZohoOneException {
		return List.of();
	}

	/**
	 * Sets the invitee's MyUsers row to CONFIRMATION_STATUS "ACCEPTED", then adds the zuid to the
	 * IAM app account for zid, in that order. If no user id exists for the zuid, INVALID_VALUE is
	 * thrown, but the outer catch turns that and every other failure into UNKNOWN_ERROR.
	 */
	@Override
	public boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long inviteeZuid, String emailId, JSONObject jsonObject) throws ZohoOneException {
		Long zsoid = jsonObject.getLong("zsoid");
		LOGGER.log(Level.SEVERE,"ConfirmInvitation zid {0}, zuid {1}, emailId {2}, zsoid {3}", new Object[]{zid, inviteeZuid, emailId, zsoid});
		try {
			return (Boolean) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
				Long userId = ZCAccountUsers.getInstance().getUserIdFromZuid(inviteeZuid);
				if(userId != null){
					UpdateQuery updateQuery= new UpdateQueryImpl("MyUsers");
					updateQuery.setUpdateColumn("CONFIRMATION_STATUS", "ACCEPTED");
					updateQuery.setCriteria(ZCCriteria.get(new Column("MyUsers", "USER_ID"),userId,0));
					AppCreatorUtil.getPersistence().update(updateQuery);
					IAMIntegratorImpl.getInstance().getIAMAppAccount(zid).addMember(inviteeZuid);
					return true;
				}
				throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_VALUE);
			}));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception Cause: ",e.getCause());
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Invitation deletion, invitation status changes, domain changes and domain checks below all
	 * return false without any lookup.
	 */
	@Override
	public boolean deleteInvitation(ZohoOneURI zohoOneURI, long zaaid, String action, JSONObject jsonObject)
			throws ZohoOneException {
		return false;
	}

	@Override
	public boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zaaid, String[] emailIds, boolean accepted,
			JSONObject jsonObject) throws ZohoOneException {
		return false;
	}

	@Override
	public boolean changeDomainName(ZohoOneURI zohoOneURI, long zaaid, String domainName, JSONObject jsonObject)
			throws ZohoOneException {
		return false;
	}

	@Override
	public boolean isDomainExists(ZohoOneURI zohoOneURI, String domainName, JSONObject jsonObject) throws ZohoOneException {
		return false;
	}

	/**
	 * Always reports that the user is not a service admin.
	 */
	@Override
	public boolean isServiceAdmin(long zsoid, long zuid) throws ZohoOneException {
		return false;
	}

	/**
	 * Finds the org through IAM from zid and the app from the portal id. It then checks for a
	 * MyUsers row joined to MyAppUsers that matches this email, this application, the portal-user
	 * role and INVITED status. It returns true when the result holds MyUsers rows.
	 */
	@Override
	public boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException {
		try {
			Long zsoid = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgByZAID(CreatorIAMUtil.IAM_ORG_TYPE, zid).getZSOID();
			LOGGER.log(Level.SEVERE,"IsInvitedMember zsoid: {0}, emailId: {1}, zid {2}", new Object[]{zsoid, emailId, zid});
			return (boolean) MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
				Long appId = PortalHelperImpl.getInstance().getApplicationIdFromZaaid(zid);
				LOGGER.log(Level.SEVERE,"IsInvitedMember appid: {0}", new Object[]{appId});
				SelectQuery selectQuery = new SelectQueryImpl(new Table("MyUsers"));
				// MyAppUsers joins on USER_ID, so only users linked to an application row can
				// match the application criterion.
				selectQuery.addJoin(new Join("MyUsers", "MyAppUsers", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
				selectQuery.addSelectColumn(new Column("MyUsers","USER_ID"));
				selectQuery.addSelectColumn(new Column("MyAppUsers", "MYAPPUSER_ID"));
				selectQuery.setCriteria(ZCCriteria.get(new Column("MyUsers", "EMAIL_ID"), emailId, 0)
						.and(ZCCriteria.get(new Column("MyAppUsers","APPLICATION_ID"),appId,0))
						.and(ZCCriteria.get(new Column("MyUsers","ROLE"),PortalConstants.ROLE_PORTAL_USERS,0))
						.and(ZCCriteria.get(new Column("MyUsers", "CONFIRMATION_STATUS"),User.InvitationStatus.INVITED.getValue(), 0)));
				DataObject dataObject = AppCreatorUtil.getPersistence().get(selectQuery);
				// Logs only whether the result is empty, not the matched rows.
				LOGGER.log(Level.SEVERE,"IsInvitedMember DOBJ: {0}", new Object[]{dataObject.isEmpty()});
				return dataObject.containsTable("MyUsers");
			}));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception Cause: ",e.getCause());
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}

	}

	/**
	 * Ownership changes always report false.
	 */
	@Override
	public boolean changeOwner(ZohoOneURI zohoOneURI, long zaaid, ZohoOneAccountMember zohoOneAccountMember,
			JSONObject jsonObject) throws ZohoOneException {
		return false;
	}

	/**
	 * Ignores zid and type. For any notification it sets MANAGED_BY to ZOHO_DIRECTORY on the
	 * Customer_Portals row whose IAM_PORTAL_ID equals portal_zaaid, inside the parent_zsoid org
	 * scope, and returns null. A missing key makes getLong throw before any update runs.
	 */
	@Override
	public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String type, JSONObject params)
			throws ZohoOneException {
		Long zsoid = params.getLong("parent_zsoid");
		Long zaaid = params.getLong("portal_zaaid");
		LOGGER.log(Level.SEVERE, "ZohoOne Handler handleNotification::: scopeid : {0}, zaaid : {1}", new Object[]{zsoid.toString(),zaaid.toString()});
		MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
			try {
				UpdateQuery updateQuery = new UpdateQueryImpl("Customer_Portals");
				updateQuery.setUpdateColumn("MANAGED_BY", PortalConstants.MANAGED_BY.ZOHO_DIRECTORY.getValue());
				updateQuery.setCriteria(
						ZCCriteria.get(new Column("Customer_Portals", "IAM_PORTAL_ID"), zaaid, 0));
				AppCreatorUtil.getPersistence().update(updateQuery);
			} catch (DataAccessException e) {
				throw new RuntimeException(e);
			}
		}));
		return null;
	}

	/**
	 * Returns 0 as the bundle id for every zid.
	 */
	@Override
	public long getBundleID(long zid) throws ZohoOneException {
		return 0;
	}

	/**
	 * Returns null as the org type.
	 */
	@Override
	public AccountsConstants.OrgType getOrgType() throws ZohoOneException {
		return null;
	}

	/**
	 * Treats each key of data as an old zuid and its value as the new zuid. Every MyUsers row with
	 * the old ZUID is rewritten inside the org found through IAM for zid; for example {"100":200}
	 * changes ZUID 100 to 200. A key that is not numeric makes Long.valueOf throw.
	 */
	@Override
	public void updateZUID(ZohoOneURI oneURI, long zid, JSONObject data) throws ZohoOneException {
		LOGGER.log(Level.SEVERE,"updateZUID zid: {0}, data: {1}",new Object[]{zid,data.toString()});
		// The key iterator is created before the scope opens and is consumed inside the lambda, so
		// it is read once.
		Iterator<String> oldZuids = data.keys();
		try {
			Long zsoid = IAMProxy.getInstance().getServiceOrgAPI().getServiceOrgByZAID(CreatorIAMUtil.IAM_ORG_TYPE, zid).getZSOID();
			MangoBean.newBiter(zsoid.toString()).bite(LuckyLambdas.rethrow(() -> {
				while (oldZuids.hasNext()){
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
			LOGGER.log(Level.SEVERE,"Exception Cause: ",e.getCause());
			throw new ZohoOneException(ZohoOneException.ErrorCode.UNKNOWN_ERROR);
		}
	}
}
