package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.restapi.util.ZRAPIShareUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sharing actions of the report API: views shared to and taken back from users, and the
 * workspace's admins (DB owners) added and removed. The request names the views and users in the
 * parameters of ZDBShareAPIConstants.
 */
public class ZDBShareAPI implements ZDBShareAPIConstants, ZDBReportAPIErrorCodes {

	/**
	 * Shares the views (ZOHO_VIEWS) to the users (ZOHO_EMAILS) with the permissions asked for and,
	 * optionally, a filter criteria; with isDomainShare, to the users of the portal ZOHO_DOMAINNAME.
	 * Integration services invite their users themselves, so no invitation mail goes out for them.
	 */
	public static void share(ZDBRequest req, Long dbId, boolean isIntegMode, boolean isDomainShare) throws Exception {
		JSONObject shareInfo = new JSONObject();
		if (isDomainShare && req.getParam(SHARE_PARAM_DOMAINNAME) != null) {
			shareInfo.put("domainName", req.getParam(SHARE_PARAM_DOMAINNAME));
		}
		shareInfo.put("emailIds", new JSONArray(Arrays.asList(getEmailIds(req))));
		shareInfo.put("viewIds", new JSONArray(getViewIds(req, dbId)));
		JSONObject permissions = new JSONObject();
		for (String[] param : SHARE_PERMISSION_PARAMS) {
			permissions.put(param[1], req.getBooleanParam(param[0], false));
		}
		shareInfo.put("permissions", permissions);
		String criteria = req.getParam(SHARE_PARAM_CRITERIA);
		if (criteria != null && criteria.trim().length() > 0) {
			shareInfo.put("filterCriteria", criteria);
		}
		shareInfo.put("inheritParentFilterCriteria", req.getBooleanParam(SHARE_PARAM_INHERIT_PARENT_CRITERIA, false));
		shareInfo.put("inviteMail", !isIntegMode && req.getBooleanParam(SHARE_PARAM_INVITE_MAIL, false));
		shareInfo.put("inviteMailCCMe", req.getBooleanParam(SHARE_PARAM_INVITE_MAIL_CCME, false));
		if (req.getParam(SHARE_PARAM_MAIL_SUBJECT) != null) {
			shareInfo.put("mailSubject", req.getParam(SHARE_PARAM_MAIL_SUBJECT));
		}
		if (req.getParam(SHARE_PARAM_MAIL_MESSAGE) != null) {
			shareInfo.put("mailMessage", req.getParam(SHARE_PARAM_MAIL_MESSAGE));
		}
		ZRAPIShareUtil.shareViews(req, dbId, shareInfo);
	}

	/**
	 * Takes the views (ZOHO_VIEWS), or with ZOHO_ALLVIEWS=true every view of the workspace, back
	 * from the users (ZOHO_EMAILS); exactly one of the two must be given.
	 */
	public static void removeShare(ZDBRequest req, Long dbId, boolean isIntegMode, boolean isDomainShare) throws Exception {
		String[] emailIds = getEmailIds(req);
		String domainId = isDomainShare ? getDomainId(req) : null;
		boolean allViews = req.getBooleanParam(SHARE_PARAM_ALLVIEWS, false);
		boolean viewsGiven = req.getParam(SHARE_PARAM_VIEWS) != null;
		if (allViews == viewsGiven) {
			throw new ZDBException(REMOVESHARE_ALL_VIEWS_PRESENT, null, null);
		}
		if (domainId != null) {
			for (int i = 0; i < emailIds.length; i++) {
				emailIds[i] = emailIds[i] + "###" + domainId;
			}
		}
		if (allViews) {
			ZDBSecurityUtil.removeUserPermissions(req, ZDBParseUtil.join(emailIds, ','), dbId);
			return;
		}
		ArrayList<Long> viewIds = getViewIds(req, dbId);
		long[] objIds = new long[viewIds.size()];
		for (int i = 0; i < objIds.length; i++) {
			objIds[i] = viewIds.get(i);
		}
		ZDBSecurityAPI.validateIfCanShareViews(objIds, req);
		for (long objId : objIds) {
			if (domainId != null) {
				ZDBSecurityUtil.removePermissionForDomain(req, objId, emailIds);
			} else {
				ZDBSecurityUtil.removePermission(req, objId, emailIds);
			}
		}
	}

	/**
	 * Makes the users (ZOHO_EMAILS) admins of the workspace; users of a portal when ZOHO_DOMAINNAME
	 * names one.
	 */
	public static void addDBOwners(ZDBRequest req, Long dbId) throws Exception {
		ZDBSecurityUtil.addNewUserInGroupOrDBOwners(req, dbId, getDomainId(req), true, new ArrayList<String>(Arrays.asList(getEmailIds(req))), "ADDDBOWNER");
	}

	/**
	 * Removes the users (ZOHO_EMAILS) from the workspace's admins; what they owned goes to the
	 * workspace's owner.
	 */
	public static void removeDBOwners(ZDBRequest req, Long dbId) throws Exception {
		ZDBSecurityUtil.removeUsersInGroupOrDBOwners(req, dbId, getDomainId(req), "ZDBDelAdminUsers", true, new ArrayList<String>(Arrays.asList(getEmailIds(req))));
	}

	/**
	 * The users the view is shared to: [e-mail id, ZUID, permissions…] rows, read from the store of
	 * the owner's organization (the owner's own when the owner has none).
	 */
	public static ArrayList<Object[]> getSharedUsersForView(long ownerZuid, long objId, long orgId) throws Exception {
		// -9753 stands for no organization
		Object nameSpace = orgId != -9753L ? orgId : ownerZuid;
		String sql = SQLQueryAPI.getSQLString("ZDBGetSharedUsersPermsForView", new Object[][] {{"OBJID", objId}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
	}

	private static String[] getEmailIds(ZDBRequest req) throws Exception {
		String[] emailIds = ZDBParseUtil.splitAsEmailIds(req.getRequiredParam(SHARE_PARAM_EMAILS), ",", true);
		return ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
	}

	/**
	 * The ids of the views named in ZOHO_VIEWS, each of which must be in the workspace.
	 */
	private static ArrayList<Long> getViewIds(ZDBRequest req, Long dbId) throws Exception {
		ArrayList<Long> viewIds = new ArrayList<Long>();
		for (String viewName : ZDBParseUtil.splitString(req.getRequiredParam(SHARE_PARAM_VIEWS), ",")) {
			if (viewName.trim().length() > 0) {
				viewIds.add(ZDBCopyReportUtil.getViewId(viewName.trim(), dbId, req));
			}
		}
		return viewIds;
	}

	/**
	 * The id of the portal named in ZOHO_DOMAINNAME, or of the custom domain the request came to;
	 * null for the main domain.
	 */
	private static String getDomainId(ZDBRequest req) throws Exception {
		String domainName = req.getParam(SHARE_PARAM_DOMAINNAME);
		ZDBDomainMap dm = domainName != null ? ZDBDomainAPI.getDomainMap(domainName) : req.getDomainMap();
		if (dm == null) {
			throw new ZDBException(DOMAIN_NOT_EXIST, null, null);
		}
		return domainName != null || dm.isCustomDomain() ? dm.getZAID() : null;
	}
}
