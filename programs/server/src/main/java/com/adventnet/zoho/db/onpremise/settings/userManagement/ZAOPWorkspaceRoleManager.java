/*
 * Lists the workspaces the signed-in user owns, with each workspace's shared users, and applies
 * bulk role removals, assignments and changes to those workspaces. Every method reads the caller,
 * request parameters and locale from the one request held at construction. A bulk request is
 * parsed and checked first. Its removals and then its assignments run inside one transaction, with
 * an ownership check and email validation for each workspace entry. Assignments also register a
 * role change to run after commit, and any failure becomes a localized message chosen by matching
 * text in the exception message.
 */
package com.adventnet.zoho.db.onpremise.settings.userManagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.clientapi.dbusers.ZADBUserUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPConstants;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.onpremise.settings.ZROPUserMgmtException;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAOPWorkspaceRoleManager {
	
	private static final Logger LOGGER = Logger.getLogger(ZAOPWorkspaceRoleManager.class.getName());

	/**
	 * Source of the caller's ZUID, the "config" and "deleteConfig" parameters and the locale for
	 * messages, shared by all methods and callbacks.
	 */
	private ZDBRequestHttpImpl zdbRequest;

	public ZAOPWorkspaceRoleManager(ZDBRequestHttpImpl zdbRequest) {
		this.zdbRequest = zdbRequest;
	}

	/**
	 * Returns {dbList, userList, status:true} on success. Any exception is logged and turned into
	 * status false with a fixed English message, so callers never see a thrown error.
	 */
	public JSONObject getWorkspaceRolesDetails() {
		JSONObject response = new JSONObject();
		try {
			Long zuid = zdbRequest.getZUID();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZDBDatabase"));
			Criteria ownerCriteria = new Criteria(Column.getColumn("ZDBDatabase", "OWNER_ZUID"), zuid, 0);
			Criteria createdByServiceCriteria = new Criteria(Column.getColumn("ZDBDatabase", "CREATEDBYSERVICE"), ZDBMetaDataAPI.ZROP_SERVICE_ARRAY, 8);
			Criteria statusCriteria = new Criteria(Column.getColumn("ZDBDatabase", "STATUS"), Integer.valueOf(1), 0);
			// Only rows matching all three criteria are selected: owned by the caller, created by
			// a service in ZROP_SERVICE_ARRAY, and STATUS 1.
			selectQuery.setCriteria(ownerCriteria.and(createdByServiceCriteria).and(statusCriteria));
			selectQuery.addSelectColumn(Column.getColumn("ZDBDatabase", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ZDBDatabase", "NAME"));
			DataObject workspaceData = DataAccess.get(selectQuery);
			JSONArray dbList = new JSONArray();
			Iterator<Row> dbRows = workspaceData.getRows("ZDBDatabase");
			while (dbRows.hasNext()) {
				Row dbRecord = dbRows.next();
				JSONObject dbObj = new JSONObject();
				dbObj.put("dbid", dbRecord.get("ID"));
				dbObj.put("name", dbRecord.get("NAME"));
				// One named query runs per workspace, so the number of database round trips grows
				// with the number of owned workspaces.
				String sharedUsersSql = SQLQueryAPI.getSQLString("ZROPGetWorkspaceShareUsersByDBID", new Object[][]{
				    {"DBID", dbRecord.get("ID")},
				    {"CUSTOMROLE_START_INDEX", Integer.valueOf(101)}
				});
				List<Object[]> sharedUsers = SQLQueryAPI.getAsListOfArray(sharedUsersSql, AdapterUtil.getResourceMetaDataAdapter());
				JSONArray sharedUsersJson = new JSONArray();
				for (Object[] sharedUser : sharedUsers) {
					JSONObject sharedUserObj = new JSONObject();
					// Column positions come from the named query's select list: index 0 is the
					// user's ZUID and index 1 is the role.
					sharedUserObj.put("zuid", sharedUser[0]);
					sharedUserObj.put("role", sharedUser[1]);
					sharedUsersJson.put(sharedUserObj);
				}
				dbObj.put("sharedUsers", sharedUsersJson);
				dbList.put(dbObj);
			}
			// The caller is removed so the owner is not offered as a share target. If the map is
			// null, org.json's put with a null value leaves userList out of the response.
			HashMap<Long, String> activeUsersMap = ZROPIAMHandler.getInstance().getAllActiveOrgUsersFilteredByRole(ZROPUtil.getPartnerOrgId());
			if (activeUsersMap != null) {
				activeUsersMap.remove(zuid);
			}
			response.put("dbList", dbList);
			response.put("userList", activeUsersMap);
			response.put("status", true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching current user db list", e);
			response.put("status", false);
			response.put("message", "Failed to fetch current user db list");
		}
		return response;
	}

	/**
	 * Accepts "config" ({workspaces, role, roleName, roleAction}) and/or "deleteConfig". A
	 * non-empty deleteConfig parameter wins over config.deleteConfig.
	 */
	public JSONObject bulkAssignWorkspaceRoleUsers() {
		JSONObject response = new JSONObject();
		try {
			String configParam = zdbRequest.getParam("config");
			// A missing or empty parameter becomes null. Malformed JSON throws a JSONException,
			// which the catch below reports as an internal server error.
			JSONObject config = (configParam != null && !configParam.isEmpty()) ? new JSONObject(configParam) : null;
			final JSONArray workspaces = config == null ? null : config.optJSONArray("workspaces");
			// -1 marks a missing role. Assignments are refused unless role is 0 or more, but a
			// request that only removes users needs no role.
			final int role = config == null ? -1 : config.optInt("role", -1);
			String deleteConfigParam = zdbRequest.getParam("deleteConfig");
			final JSONArray deleteConfig = (deleteConfigParam != null && !deleteConfigParam.isEmpty()) ? new JSONArray(deleteConfigParam) : (config == null ? null : config.optJSONArray("deleteConfig"));
			final boolean hasAssign = workspaces != null && workspaces.length() > 0;
			final boolean hasDelete = deleteConfig != null && deleteConfig.length() > 0;
			// Example: config {"workspaces":[]} with no deleteConfig throws here. None of the
			// matched texts appear in the message, so the response gets the internal server error
			// text.
			if (!hasAssign && !hasDelete) {
				throw new IllegalArgumentException("Invalid request: either config.workspaces or deleteConfig is required");
			}
			if (hasAssign && role < 0) {
				throw new IllegalArgumentException("Invalid request: role is required for workspace assignment");
			}
			// A one-element array, because the anonymous callback can only capture effectively
			// final locals but must still increment the count.
			final int[] modifiedWorkspaceCount = {0};

			// Removals and assignments run inside this single invokeInTransaction call, so they
			// share one transaction.
			TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					// Removals run before assignments, so a user listed in both for the same
					// workspace is removed and then added again.
					if (deleteConfig != null) {
						for (int i = 0; i < deleteConfig.length(); i++) {
							JSONObject workspaceInfo = deleteConfig.getJSONObject(i);
							String workspaceIdStr = String.valueOf(workspaceInfo.get("workspaceId"));
							long workspaceId = Long.parseLong(workspaceIdStr);
							// Ownership is checked before the empty-email skip, so an entry with
							// no emails still fails the whole request if the caller is not the
							// owner.
							ensureWorkspaceOwner(workspaceId);
							JSONArray emailIds = workspaceInfo.optJSONArray("emailIds");
							if (emailIds == null || emailIds.length() == 0) {
								continue;
							}
							validateEmailsAndUserRoles(emailIds);
							String[] emailIdArray = ZDBGeneralUtil.convertJSONArraytoStringArray(emailIds);
							ZDBReportClientAPIUtil.deleteDBUsers(emailIdArray, workspaceId, zdbRequest,true);
							// The count goes up once per processed entry, so a workspace listed
							// twice is counted twice. Entries skipped for having no emails are not
							// counted.
							modifiedWorkspaceCount[0]++;
						}
					}
					if (workspaces != null) {
						for (int i = 0; i < workspaces.length(); i++) {
							JSONObject workspaceInfo = workspaces.getJSONObject(i);
							String workspaceIdStr = String.valueOf(workspaceInfo.get("workspaceId"));
							long workspaceId = Long.parseLong(workspaceIdStr);
							ensureWorkspaceOwner(workspaceId);
							JSONArray emailIds = workspaceInfo.optJSONArray("emailIds");
							if (emailIds == null || emailIds.length() == 0) {
								continue;
							}
							validateEmailsAndUserRoles(emailIds);
							// A per-workspace roleAction overrides the config-level one. An empty
							// value runs the legacy flow, which takes the same path as "assign".
							String roleAction = workspaceInfo.optString("roleAction", "");
							if (roleAction.isEmpty() && config != null) {
								roleAction = config.optString("roleAction", "");
							}
							boolean isAssignAction = "assign".equals(roleAction);
							boolean isChangeAction = "change".equals(roleAction);
							boolean runLegacyFlow = roleAction.isEmpty();
							JSONObject wsConfig = buildWorkspaceRoleConfig(emailIds, workspaceIdStr, role);
							if (isAssignAction || runLegacyFlow) {
								String url = ZADomainAPI.getServerAliasUrl() + zdbRequest.getReportsContextName() + "/workspace/" + workspaceId;
								// config is non-null here because assignments require it.
								// config.get throws if roleName or the entry's "workspace" is
								// missing, which ends the whole request.
								String mailSubject=I18NAPI.get(zdbRequest).f("zrpt.invitemsg.customrole.js.subject", new Object[] {ZADomainAPI.getProductName(), config.get("roleName"), workspaceInfo.get("workspace")});
								String mailMessage=I18NAPI.get(zdbRequest).f("zrpt.invitemsg.customrole.js.msg", new Object[] {config.get("roleName"), workspaceInfo.get("workspace"), url, ZDBSecurityAPI.getFullName()});
								wsConfig.put("mailSubject", mailSubject);
								wsConfig.put("mailMessage", mailMessage);
								ZADBUserUtil.addDBUsers(zdbRequest, workspaceId, wsConfig);
								// Users are added with the invite mail inside this transaction.
								// The role is applied again after commit, this time without mail.
								scheduleWorkspaceRoleChangeAfterTransaction(workspaceId, wsConfig);
							}
							if (isChangeAction) {
								// "change" only updates roles through changeWorkspaceUsersRoles,
								// and no mail subject or message is added to its config.
								ZADBUserUtil.changeWorkspaceUsersRoles(zdbRequest, workspaceId, wsConfig);
							}
							modifiedWorkspaceCount[0]++;
						}
					}
					return true;
				}
			}, null);
			response.put("status", true);
			response.put("modifiedWorkspaceCount", modifiedWorkspaceCount[0]);
			response.put("message", I18NAPI.g(zdbRequest,"zrpt.dbsettings.users.js.successrolechange"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while bulk assigning workspace role users", e);
			response.put("status", false);
			// The first matching text wins, so the order of these checks decides the message.
			// After that, a ZDBException uses its own errorMsgKey when it has one, and anything
			// else gets the generic internal error.
			if (e.getMessage() != null && e.getMessage().contains("VIEWER_NT_ALLOWED_ADDASADMIN")) {
                	response.put("message", I18NAPI.g(zdbRequest, "zrpt.security.dbowner.js.viewer_not_permitted.warning"));
			} else if (e.getMessage() != null && e.getMessage().contains("META_OBJECT_NOT_PRESENT")) {
				response.put("message", I18NAPI.g(zdbRequest,"zrpt.javaerr.metadata.db_not_present"));
			} else if (e.getMessage() != null && e.getMessage().contains("NOT_PERMITTED_OPERATION")) {
				response.put("message", I18NAPI.g(zdbRequest,"zrpt.security.dbowner.js.not_permitted_operation.warning"));
			} else if (e.getMessage() != null && e.getMessage().contains("zrop.user.wsrole.viewer_not_permitted.warning")) {
				response.put("message", I18NAPI.g(zdbRequest,"zrop.user.wsrole.viewer_not_permitted.warning"));
            } else if (e.getMessage() != null && e.getMessage().contains("USER_NOT_PRESENT")) {
                 response.put("message", I18NAPI.g(zdbRequest, "zrpt.javaerr.user.not.present"));
			} else if (e.getMessage() != null && (e.getMessage().contains("CANNOT_CHANGEROLE_OF_INACTIVEUSERS") || e.getMessage().contains("ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN"))) {
				response.put("message", I18NAPI.g(zdbRequest,"zrop.user.mgmt.js.info.touser.for.sharing.to.deactivateduser"));
			} else if (e instanceof ZDBException) {
				String key = (((ZDBException) e).errCode != null && ((ZDBException) e).errCode.errorMsgKey != null) ? ((ZDBException) e).errCode.errorMsgKey : "zrpt.javaerr.common.js.internal_server_error";
				response.put("message", I18NAPI.g(zdbRequest, key));
			} else {
				response.put("message", I18NAPI.g(zdbRequest,"zrpt.javaerr.common.js.internal_server_error"));
			}
		}
		return response;
	}

	/**
	 * For example, emails ["a@x"], workspace "12" and role 3 give
	 * {"userInfo":[{"zaid":"-1","workspaceIds":["12"],"emailIds":["a@x"]}],"role":3,"inviteMail":true}.
	 */
	private JSONObject buildWorkspaceRoleConfig(JSONArray emailIds, String workspaceIdStr, int role) throws Exception {
		JSONObject userInfo = new JSONObject();
		userInfo.put("zaid", "-1");
		userInfo.put("workspaceIds", new JSONArray().put(workspaceIdStr));
		// The caller's JSONArray is stored by reference, not copied.
		userInfo.put("emailIds", emailIds);
		JSONObject wsConfig = new JSONObject();
		wsConfig.put("userInfo", new JSONArray().put(userInfo));
		wsConfig.put("role", role);
		wsConfig.put("inviteMail", true);
		return wsConfig;
	}

	// Re-applies the role change in a new transaction once the current one commits, without sending the invite mail again.
	private void scheduleWorkspaceRoleChangeAfterTransaction(final long workspaceId, JSONObject wsConfig) throws Exception {
		// Parsing the serialized form gives an independent copy, so setting inviteMail to false
		// does not touch the wsConfig already passed to addDBUsers.
		final JSONObject postTxnWsConfig = new JSONObject(wsConfig.toString());
		postTxnWsConfig.put("inviteMail", false);
		TransactionUtil.addTransactionEndListener(new TransactionHandler.TransactionEndListener() {
			@Override
			public void execute(boolean committed, Object callBackData) throws Exception {
				// On rollback nothing runs. On commit the change runs in a fresh transaction of
				// its own, after the outer one has ended.
				if (committed) {
					TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
						@Override
						public boolean executeCode(Object callBackData) throws Exception {
							ZADBUserUtil.changeWorkspaceUsersRoles(zdbRequest, workspaceId, postTxnWsConfig);
							return true;
						}
					}, null);
				}
			}
		}, null);
	}

	/**
	 * Checks each email in order and stops at the first failure: an unknown email throws
	 * USER_NOT_PRESENT, and a user whose role is 4 throws ZROP_WORKSPACION_RESTRICTED_FOR_VIEWER.
	 */
	private void validateEmailsAndUserRoles(JSONArray emailIds) throws Exception {
		UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
		for (int j = 0; j < emailIds.length(); j++) {
			String emailId = emailIds.getString(j);
            if (!userAPI.isEmailExist(emailId)) {
                throw new ZDBException(ZDBMetaDataErrorCodes.USER_NOT_PRESENT, new Object[] { emailId }, null, new Object[0]);
            }
            // The user is looked up a second time here, after the existence check above.
            if (userAPI.getUser(emailId).getUserRole() == 4) {
                throw new ZROPUserMgmtException(ZROPConstants.ZropCodeMessage.ZROP_WORKSPACION_RESTRICTED_FOR_VIEWER);
            }
		}
	}

	/**
	 * Throws NOT_PERMITTED_OPERATION unless isDBOwnerAndNotDBAdmin is true for this workspace. The
	 * error's arguments are the caller's full name and a localized operation phrase.
	 */
	private void ensureWorkspaceOwner(long workspaceId) throws Exception {
		if(!ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(workspaceId, zdbRequest)){
            throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[] {ZDBSecurityAPI.getFullName(),I18NAPI.getValForRequest(zdbRequest, "zrpt.metadata.throw_exception.to_do_operation"),""}, null, new Object[0]);
        }
	}
}
