/*
 * Answers view-related REST requests for workspaces. It builds named SQL queries through
 * SQLQueryAPI with permission, IP and sharing criteria, runs them through an org-specific
 * RptSQLAdapter, and turns raw type indexes into type names before returning rows as Object
 * arrays. Shared-view listing first groups the user's shared DBs by org in
 * getSharedOrgVsSharedDBForUser, then builds per-org OR criteria whose quoted literals pass
 * through escapeQuotes. Favourite add/remove and snapshot lookup first check that the object
 * belongs to the DB and that the caller has CANREAD, and only then touch data. The only state kept
 * across calls is the logger and the sort-column pattern.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPIViewUtil implements ZDBMetaDataConstants, ZDBSecurityConstants, SQLQueryColConstants,ZRAPIResponseProperties, ZDBSecurityErrorCodes, ZRAPIRequestProperties {

	private static final Logger LOGGER = Logger.getLogger(ZRAPIViewUtil.class.getName());

	/**
	 * Accepts one identifier, optionally qualified by a single dotted prefix, such as "NAME" or
	 * "dbobj.DISPLAYNAME". A value like "NAME desc" or "a.b.c" fails the match, and the listing
	 * falls back to its default column, because the value is pasted into the SQL text.
	 */
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

	/**
	 * This method fetches the list of views under a workspace
	 * 
	 * @param req
	 * @param dbId
	 * @param config
	 * @return ArrayList of view list under a workspace
	 * @throws Exception
	 */
	public static ArrayList<Object[]> getViewListForWorkspace(ZDBRequest req, Long dbId, JSONObject config) throws Exception
	{
		// Missing options come back as null and are defaulted by the main overload. This entry
		// point always asks for every view type and always throws on an empty result.
		Integer[] viewTypes = getAllViewTypes();
		Integer startIndex = ZRAPICommonUtil.getOptionalIntValue(config, "startIndex", null);
		Integer noOfResult = ZRAPICommonUtil.getOptionalIntValue(config, "noOfResult", null);
		String sortedColumn = config.optString("sortedColumn", null);
		String sortedOrder = config.optString("sortedOrder", null);

		return getViewListForWorkspace(req, dbId, viewTypes, sortedColumn, sortedOrder, startIndex, noOfResult, true);
	}

	public static ArrayList<Object[]> getViewListForWorkspace(ZDBRequest req, Long dbId, Integer[] viewTypes, String sorted_Column, String sorted_Order,Integer startIndex, Integer noOfResult,boolean throwIfEmptyList) throws Exception
	{

		// Both lists are seeded with "Public Visitor" and -20 at index 0 before the current users
		// are filled in, so neither list is ever empty and the two stay aligned by position.
		ArrayList currentUsers  = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(dbId, req);
		ArrayList<String> emailIdsList = new ArrayList<String>();
		ArrayList<Long> zuIdsList = new ArrayList<Long>();
		emailIdsList.add("Public Visitor");
		zuIdsList.add(-20L);

		Long zuId=req.getZUID();
		String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);

		// Uses a placeholder so the EMAILIDS parameter is never a null or empty array.
		if(emailIds == null || emailIds.length <= 0)
		{
			emailIds = new String[]{"DUMMY_EMAILID"};
		}
		ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(currentUsers, emailIdsList, zuIdsList);
		String zaId = null;
		ZDBDomainMap dm = req.getDomainMap();
		// zaId stays null unless the request comes through a custom domain, and the two criteria
		// helpers below receive that null.
		if(dm.isCustomDomain()){
			zaId = dm.getZAID();
		}
		Long owner_Zuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(owner_Zuid);
		String zper_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		String query = null;
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();

		boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(dbId, req);
		// Any sort column that fails the pattern, and any order other than asc or desc in any
		// case, is replaced with the defaults. This keeps the values pasted into SQL to a known
		// shape.
		if(sorted_Column == null || !SORT_COLUMN_PATTERN.matcher(sorted_Column).matches())  sorted_Column = "dbobj.DISPLAYNAME";
		if(sorted_Order == null || !("asc".equalsIgnoreCase(sorted_Order) || "desc".equalsIgnoreCase(sorted_Order)))  sorted_Order = "asc";
		String limit = "";
		String offset = "";
		// startIndex is 1-based from the caller. For example, startIndex 21 with noOfResult null
		// gives " LIMIT 20 OFFSET 20", and startIndex 0 or below gives OFFSET 0. With no
		// startIndex, both strings stay empty and the list is not paged.
		if(startIndex != null)
		{
			startIndex = (startIndex.intValue()>0)?(startIndex.intValue()-1):0;
			noOfResult = noOfResult==null?20:noOfResult.intValue();
			limit = " LIMIT "+noOfResult;
			offset = " OFFSET "+startIndex;
		}
		String allowPublicViewsOnly = "";
		ArrayList<Object[]> ips = dbConf.getIpConfigOfDB();
		// First IP rule, for non-owners on domains with allowed-IP config: if the address is
		// outside every configured range, the DB is public, and the first config row's flag is
		// false, only publicly permitted views are listed.
		if(dm.isAllowedIPsConfig() && req.getZUID() != dbConf.getDBOwnerZuId()){
			if(!ips.isEmpty()){
				boolean isPublicDB  = (Boolean) dbConf.getDBDetails()[8];
				String addr = ((ZDBRequestHttpImpl) req).request.getRemoteAddr();
				boolean restrictAccessToPublicViewsFromAllowedIP = (Boolean)ips.get(0)[2];
				Long addrToLong = IPUtil.IP_LONG(addr);
				boolean isInIPRange = IPUtil.IS_IP_IN_LIST_OF_RANGE(addrToLong,ips);
				if(!isInIPRange && !restrictAccessToPublicViewsFromAllowedIP && isPublicDB){
					allowPublicViewsOnly = "AND dbobj.PUBLICPERMLEVEL = 1";
				}
			}
		}
		String solutionZAID = ZASolutionUtil.getCurrentZASolution().getZAID();
		String ownerEmail = ZDBServiceOrgAPI.getSuperAdminEmail(zsoId,solutionZAID);
		// Org-level IP rule. It is checked only while no restriction is set yet, so the first rule
		// that fires wins and the later ones are skipped.
		if("".equals(allowPublicViewsOnly) && ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail) && ZAOrgAccessRestrictUtil.isOrgLevelIPRestrictEnabled(zsoId))
		{
			boolean isPublicDB  = (Boolean) dbConf.getDBDetails()[8];
			boolean applyIPRestrictForPublic = ZAOrgAccessRestrictUtil.isIPRestrictAppliedForPublic(zsoId);
			ArrayList<Object[]> allowedIPs= ZAOrgAccessRestrictUtil.getAllowedIPsForOrg(zsoId);
			boolean userInAllowedIPRange = IPUtil.checkTrustedIPAccessForOrg(allowedIPs,((ZDBRequestHttpImpl) req).request);

			if(!userInAllowedIPRange && isPublicDB && !applyIPRestrictForPublic)
			{
				allowPublicViewsOnly = "AND dbobj.PUBLICPERMLEVEL = 1";
			}
		}
		// Trusted-domain rule. It does not apply to support-admin access, and an email outside the
		// owner's trusted share domains limits the list to public views.
		if("".equals(allowPublicViewsOnly) && ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail) && !ZDBPermissionsHandler.isZRSupportAdminAccess(dbId,req.getZUID(), req)) {
		
			if(!ZDBSecurityAPI.checkIfTrustedDomainForShare(req.getEmailId(), zsoId,solutionZAID)) {
				allowPublicViewsOnly = "AND dbobj.PUBLICPERMLEVEL = 1";
			}
		}
		// The newer query name is used only when all three hold: the feature is on, the DB has the
		// first-visit property, and the owner's resources are migrated. Otherwise the older query
		// is used.
		if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && dbConf.getDBProp("zdb.db.resource.first.visit")!= null && ZRDBUserUtil.isDbResourceMigrated(owner_Zuid, req)) {
			query = "ZDBViewListAll";
		}
		else {
			query = "ZDBViewListAllBeforeDBResourceMigration";
		}
		String sql = SQLQueryAPI.getSQLString(query, new Object[][]{
			{"DBID",dbId}, {"CURRENT_USER_EMAILIDS",emailIdsList}, {"CURRENT_USER_ZUIDS",zuIdsList}, {"EMAILIDS", emailIds}, {"ZUID",zuId},
			{"ZPER_ZAID_CRI", zper_zaIdCri}, {"GRP_ZAID_CRI", zgrp_zaIdCri}, {"ZRSUPPORT_ADMIN_ZUIDS", zrAdminUsersList},{"ISDBSHAREDTOSUPPORT",isDBSharedToSupport},
			{"CREATEDBYSERVICES",integServiceSkippingSharePermission},{"OWNER_ZUID",owner_Zuid},
			{"TYPES", viewTypes},{"SORTED_COLUMN_NAME", sorted_Column},{"SORTED_ORDER", sorted_Order},
			{"LIMIT", limit},{"OFFSET", offset},{"PUBLIC_ONLY",allowPublicViewsOnly}}, false);
		LOGGER.log(Level.INFO,"VIEWLIST sql :: "+sql);
		ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId+""));
		// An empty result is an error only when the caller asks for it and the user is not the DB
		// owner. An owner always gets the empty list back.
		if(viewDet.isEmpty() && throwIfEmptyList && !ZDBSecurityAPI.isDBOwner(dbId,req))
		{
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS, null, null);
		}

		// Rewrites columns in place: column 2 becomes the category (VIEW, TABLE or REPORT) and
		// column 4 becomes the subtype name. This happens before the duplicate pass, so the
		// returned arrays carry names, not indexes.
		for(Object[] curView : viewDet){
			curView[2] = getTableType(curView[2]);
			curView[4] = getTableSubType(curView[4]);
		}

		// Keeps the first row per view ID (column 0) and preserves the query order. The contains
		// check is a linear scan, so cost grows quadratically with the row count.
		ArrayList<Object[]> viewsCopy = new ArrayList<Object[]>();
		ArrayList<Long> addedViews = new ArrayList<Long>();
		for(Object[] curView : viewDet){
			Long viewId = (Long)curView[0];
			if(!addedViews.contains(viewId)){
				viewsCopy.add(curView);
				addedViews.add(viewId);
			}
		}
		return viewsCopy;
	}

	public static ArrayList<Object[]> getAllMyFavouriteViews(ZDBRequest req) throws Exception
	{
		// When the integration setting is "true", the created-by filter becomes the always-true
		// "(1 = 1)", so views are not filtered by creating service.
		String createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
		{
			createdByService = "(1 = 1)";
		}
		// Limits the listing to the current user's favourites by joining view objects to the
		// favourite table on object ID.
		String criteria = "dbobj.ID = zrfav.OBJID";
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewsByType",new Object[][]{
			{"OWNER_ZUID",ZDBSecurityAPI.getZUID()},
			{"CREATEDBY_SERVICES",createdByService},
			{"CRITERIA",criteria}
		});
		Long zuId = ZDBSecurityAPI.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// Rows are fetched only when zsoId is not -9753 and canAccessOwnResource allows it.
		// Otherwise an empty list is returned, even though the SQL was already built.
		if(zsoId != -9753L && ZRSuite.canAccessOwnResource(zuId, zsoId)) {
			ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(Long.toString(zsoId)));
			for(Object[] curView : viewList){
				curView[2] = getTableType(curView[2]);
				curView[4] = getTableSubType(curView[4]);
			}
			return viewList;
		}
		return new ArrayList<Object[]>();
	}
	
	public static ArrayList<Object[]> getAllMyViewListByType(ZDBRequest req, Long viewType) throws Exception
	{
		String createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
		{
			createdByService = "(1 = 1)";
		}
		// viewType is concatenated as is. A null gives "dbobj.TYPE = null".
		String criteria = "dbobj.TYPE = " + viewType;
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewsByType",new Object[][]{
				{"OWNER_ZUID",ZDBSecurityAPI.getZUID()},
				{"CREATEDBY_SERVICES",createdByService},
				{"CRITERIA",criteria}
		});
		Long zuId = ZDBSecurityAPI.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
		// Same gate as the favourites listing: either rows from the user's own org adapter, or an
		// empty list.
		if(zsoId != -9753L && ZRSuite.canAccessOwnResource(zuId, zsoId)) {
			ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(Long.toString(zsoId)));
			for(Object[] curView : viewList){
				curView[2] = getTableType(curView[2]);
				curView[4] = getTableSubType(curView[4]);
			}
			return viewList;
		}
		return new ArrayList<Object[]>();
	}

	public static ArrayList<Object[]> getAllSharedFavouriteViews(ZDBRequest req) throws Exception
	{
		// Runs one query per org that has DBs shared with the user, and appends each org's rows in
		// the key order of the grouping JSON. Within each org, per-DB OR criteria are built from
		// that DB's owner rows, the org owner and, for DBs shared to support, the support admins.
		ArrayList<Object[]> sharedViewsDet = new ArrayList<Object[]>();
		Long currentUserZuId = req.getZUID();
		String currentUserEmail = req.getEmailId();
		String zaId = null;
		ZDBDomainMap dm = req.getDomainMap();
		if(dm.isCustomDomain()){
			zaId = dm.getZAID();
		}
		String zper_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
		List<String> zrAdminUsersEmails = ZDBSecurityProvider.getZRSupportAdminMembers();
		// Joins the support admins for pasting into SQL. ZUIDs [90, 91] become "90,91", and emails
		// [p, q] become "'p','q'". An empty email list still yields "''" because of the prefix and
		// suffix.
		String zrSupportAdminZuids = zrAdminUsersList.stream().map(Object::toString).collect(Collectors.joining(","));
		String zrSupportAdminEmails = zrAdminUsersEmails.stream().collect(Collectors.joining("','", "'", "'"));
		/*
		 * Get All the Orgs and corresponding Shared DB list associated with given ZUID
		 */
		JSONObject sharedOrgVsDBDet = getSharedOrgVsSharedDBForUser(req, currentUserZuId, currentUserEmail);

		Iterator orgInfoIter = sharedOrgVsDBDet.keys();
		while(orgInfoIter.hasNext())
		{
			String adminZsoId = (String)orgInfoIter.next();
			JSONObject sOrg = (JSONObject)sharedOrgVsDBDet.get(adminZsoId);

			JSONArray sharedDbIds = (JSONArray)sOrg.get("dbIds");
			// Strips the brackets from the JSON text, so [101,102] becomes "101,102" for the DBIDS
			// IN list.
			String dbIds = sharedDbIds.toString().substring(1, (sharedDbIds.toString()).length()-1);
			Long ownerZuid = (Long)sOrg.get("ownerZuId");
			String ownerEmail = (String)sOrg.get("ownerEmail");
			String dbownerSql = SQLQueryAPI.getSQLString("ZDBGetDBOwnersForDBs",new Object[][]{{"ZUID",currentUserZuId},{"DBIDS",dbIds}});
			ArrayList<Object[]> dbOwnerDet = SQLQueryAPI.getAsListOfArray(dbownerSql, new RptSQLAdapter(adminZsoId));

			/*
			 * Get all the DBs which are shared to support
			 */

			String dbSharedToSupportSql = SQLQueryAPI.getSQLString("ZDBCheckDBSharedToSupport",new Object[][]{{"DBIDS",dbIds}});
			ArrayList sharedToSupportDet =  SQLQueryAPI.getAsList(dbSharedToSupportSql, 1, new RptSQLAdapter(adminZsoId));

			// Maps each DB ID to two buffers: comma-joined ZUIDs and quoted emails from the owner
			// rows. For rows (5, 11, a@x) and (5, 12, b@x), with DB 5 shared to support admins 90
			// and 91, the result is "11,90,91,12" and "'a@x',<admin emails>,'b@x'", because the
			// admins are added only when the first row seeds the entry.
			HashMap<Object, Object[]> dbIdVsOwners = new HashMap<Object, Object[]>();
			for(int dbownCnt = 0;dbownCnt < dbOwnerDet.size(); dbownCnt++) {
				Object[] dbDet = dbOwnerDet.get(dbownCnt);
				if(dbIdVsOwners.containsKey(dbDet[0])) {
					Object[] users = (Object[])dbIdVsOwners.get(dbDet[0]);
					((StringBuffer)users[0]).append(","+dbDet[1]);
					((StringBuffer)users[1]).append(",'"+escapeQuotes(dbDet[2])+"'");
				}
				else {
					StringBuffer strBuffZuids = new StringBuffer();
					StringBuffer strBuffEmails = new StringBuffer();
					strBuffZuids.append(dbDet[1]);
					strBuffEmails.append("'"+escapeQuotes(dbDet[2])+"'");
					if(sharedToSupportDet.contains(dbDet[0])) {
						strBuffZuids.append(","+zrSupportAdminZuids);
						strBuffEmails.append(","+zrSupportAdminEmails);
					}
					dbIdVsOwners.put(dbDet[0], new Object[]{strBuffZuids, strBuffEmails});
				}
			}

			// Each criterion starts with "(" and is closed after the loop. The SHAREDTO and
			// SHAREDBY parts get one OR-joined clause per shared DB, while the support part gets a
			// clause only for DBs found in the support list.
			StringBuffer SHAREDTOCRITERIA1 = new StringBuffer();
			SHAREDTOCRITERIA1.append("(");
			StringBuffer SHAREDBYCRITERIA1 = new StringBuffer();
			SHAREDBYCRITERIA1.append("(");
			StringBuffer SHAREDTOSUPPORTCRITERIA1 = new StringBuffer();
			SHAREDTOSUPPORTCRITERIA1.append("(");
			boolean isSharedToSupportExist = false;
			for(int shDb = 0;shDb < sharedDbIds.length();shDb++){
				if(shDb >  0) {
					SHAREDTOCRITERIA1.append(" OR ");
					SHAREDBYCRITERIA1.append(" OR ");
				}

				// A DB with owner rows matches shares to those users plus the org owner. A DB
				// without owner rows matches only shares to the current user's ZUID or email.
				if(dbIdVsOwners.containsKey(sharedDbIds.get(shDb))) {
					Object[] users = (Object[])dbIdVsOwners.get(sharedDbIds.get(shDb));
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+users[0]+","+ownerZuid+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ("+users[1]+",'"+escapeQuotes(ownerEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+users[0]+","+ownerZuid+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					if(sharedToSupportDet.contains(sharedDbIds.get(shDb))) {
						if(isSharedToSupportExist) {
							SHAREDTOSUPPORTCRITERIA1.append(" OR ");
						}
						SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+zrSupportAdminZuids+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
						isSharedToSupportExist = true;
					}
				}
				else {
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ('"+escapeQuotes(currentUserEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
				}
				LOGGER.log(Level.INFO,"SHARECRITERIA2  ***** :: "+SHAREDBYCRITERIA1);
			}
			// When no shared DB is shared to support, this fallback clause keeps the support
			// criterion from becoming an empty "()".
			if(!isSharedToSupportExist) {
				SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+ZRSUPPORTDEFAULTADMIN+"))");
			}
			SHAREDTOCRITERIA1.append(")");
			SHAREDBYCRITERIA1.append(")");
			SHAREDTOSUPPORTCRITERIA1.append(")");
			String criteria = "dbobj.ID = zrfav.OBJID";
			String sharedOrgNDbQry = SQLQueryAPI.getSQLString("ZDBGetSharedViewsForOrg",new Object[][]{
				{"SHAREDTOCRITERIA1",SHAREDTOCRITERIA1},{"SHAREDBYCRITERIA1",SHAREDBYCRITERIA1},{"EMAILID",currentUserEmail},{"ZUID",currentUserZuId},{"OWNER_ZUID",ownerZuid},
				{"CRITERIA",criteria},{"ZPER_ZAID_CRI",zper_zaIdCri},{"GRP_ZAID_CRI",zgrp_zaIdCri},{"CREATEDBYSERVICES",integServiceSkippingSharePermission},
				{"SHAREDTOSUPPORTCRITERIA1",SHAREDTOSUPPORTCRITERIA1},{"DBIDS",dbIds}
			});
			ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(adminZsoId));
			sharedViewsDet.addAll(viewDet);
		}
		// Converts columns 2 and 4 of every collected row in place through getTableSubType.
		for(Object[] curView : sharedViewsDet){
			curView[2] = getTableSubType(curView[2]);
			curView[4] = getTableSubType(curView[4]);
		}
		return sharedViewsDet;
	}

	/**
	 * Utility method to get ViewList by Type for shared views.
	 *
	 * @param req
	 * @param viewType
	 * @return ArrayList 
	 * @throws Exception
	 */
	public static ArrayList<Object[]> getAllSharedViewListByType(ZDBRequest req, Long viewType) throws Exception
	{
		// Identical in flow to getAllSharedFavouriteViews. The only difference is the CRITERIA
		// passed to the final query, which filters by dbobj.TYPE instead of joining favourites.
		ArrayList<Object[]> sharedViewsDet = new ArrayList<Object[]>();
		Long currentUserZuId = req.getZUID();
		String currentUserEmail = req.getEmailId();
		String zaId = null;
		ZDBDomainMap dm = req.getDomainMap();
		if(dm.isCustomDomain()){
			zaId = dm.getZAID();
		}
		String zper_zaIdCri = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
		List<String> zrAdminUsersEmails = ZDBSecurityProvider.getZRSupportAdminMembers();
		String zrSupportAdminZuids = zrAdminUsersList.stream().map(Object::toString).collect(Collectors.joining(","));
		String zrSupportAdminEmails = zrAdminUsersEmails.stream().collect(Collectors.joining("','", "'", "'"));
		/*
		 * Get All the Orgs and corresponding Shared DB list associated with given ZUID
		 */
		JSONObject sharedOrgVsDBDet = getSharedOrgVsSharedDBForUser(req, currentUserZuId, currentUserEmail);

		Iterator orgInfoIter = sharedOrgVsDBDet.keys();
		while(orgInfoIter.hasNext())
		{
			String adminZsoId = (String)orgInfoIter.next();
			JSONObject sOrg = (JSONObject)sharedOrgVsDBDet.get(adminZsoId);

			JSONArray sharedDbIds = (JSONArray)sOrg.get("dbIds");
			String dbIds = sharedDbIds.toString().substring(1, (sharedDbIds.toString()).length()-1);
			Long ownerZuid = (Long)sOrg.get("ownerZuId");
			String ownerEmail = (String)sOrg.get("ownerEmail");
			String dbownerSql = SQLQueryAPI.getSQLString("ZDBGetDBOwnersForDBs",new Object[][]{{"ZUID",currentUserZuId},{"DBIDS",dbIds}});
			ArrayList<Object[]> dbOwnerDet = SQLQueryAPI.getAsListOfArray(dbownerSql, new RptSQLAdapter(adminZsoId));

			/*
			 * Get all the DBs which are shared to support
			 */

			String dbSharedToSupportSql = SQLQueryAPI.getSQLString("ZDBCheckDBSharedToSupport",new Object[][]{{"DBIDS",dbIds}});
			ArrayList sharedToSupportDet =  SQLQueryAPI.getAsList(dbSharedToSupportSql, 1, new RptSQLAdapter(adminZsoId));

			HashMap<Object, Object[]> dbIdVsOwners = new HashMap<Object, Object[]>();
			for(int dbownCnt = 0;dbownCnt < dbOwnerDet.size(); dbownCnt++) {
				Object[] dbDet = dbOwnerDet.get(dbownCnt);
				if(dbIdVsOwners.containsKey(dbDet[0])) {
					Object[] users = (Object[])dbIdVsOwners.get(dbDet[0]);
					((StringBuffer)users[0]).append(","+dbDet[1]);
					((StringBuffer)users[1]).append(",'"+escapeQuotes(dbDet[2])+"'");
				}
				else {
					StringBuffer strBuffZuids = new StringBuffer();
					StringBuffer strBuffEmails = new StringBuffer();
					strBuffZuids.append(dbDet[1]);
					strBuffEmails.append("'"+escapeQuotes(dbDet[2])+"'");
					if(sharedToSupportDet.contains(dbDet[0])) {
						strBuffZuids.append(","+zrSupportAdminZuids);
						strBuffEmails.append(","+zrSupportAdminEmails);
					}
					dbIdVsOwners.put(dbDet[0], new Object[]{strBuffZuids, strBuffEmails});
				}
			}

			StringBuffer SHAREDTOCRITERIA1 = new StringBuffer();
			SHAREDTOCRITERIA1.append("(");
			StringBuffer SHAREDBYCRITERIA1 = new StringBuffer();
			SHAREDBYCRITERIA1.append("(");
			StringBuffer SHAREDTOSUPPORTCRITERIA1 = new StringBuffer();
			SHAREDTOSUPPORTCRITERIA1.append("(");
			boolean isSharedToSupportExist = false;
			for(int shDb = 0;shDb < sharedDbIds.length();shDb++){
				if(shDb >  0) {
					SHAREDTOCRITERIA1.append(" OR ");
					SHAREDBYCRITERIA1.append(" OR ");
				}

				if(dbIdVsOwners.containsKey(sharedDbIds.get(shDb))) {
					Object[] users = (Object[])dbIdVsOwners.get(sharedDbIds.get(shDb));
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+users[0]+","+ownerZuid+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ("+users[1]+",'"+escapeQuotes(ownerEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+users[0]+","+ownerZuid+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					if(sharedToSupportDet.contains(sharedDbIds.get(shDb))) {
						if(isSharedToSupportExist) {
							SHAREDTOSUPPORTCRITERIA1.append(" OR ");
						}
						SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+zrSupportAdminZuids+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
						isSharedToSupportExist = true;
					}
				}
				else {
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ('"+escapeQuotes(currentUserEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
				}
				LOGGER.log(Level.INFO,"SHARECRITERIA2  ***** :: "+SHAREDBYCRITERIA1);
			}
			if(!isSharedToSupportExist) {
				SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+ZRSUPPORTDEFAULTADMIN+"))");
			}
			SHAREDTOCRITERIA1.append(")");
			SHAREDBYCRITERIA1.append(")");
			SHAREDTOSUPPORTCRITERIA1.append(")");
			String criteria = "dbobj.TYPE = " + viewType;
			String sharedOrgNDbQry = SQLQueryAPI.getSQLString("ZDBGetSharedViewsForOrg",new Object[][]{
				{"SHAREDTOCRITERIA1",SHAREDTOCRITERIA1},{"SHAREDBYCRITERIA1",SHAREDBYCRITERIA1},{"EMAILID",currentUserEmail},{"ZUID",currentUserZuId},{"OWNER_ZUID",ownerZuid},
				{"CRITERIA",criteria},{"ZPER_ZAID_CRI",zper_zaIdCri},{"GRP_ZAID_CRI",zgrp_zaIdCri},{"CREATEDBYSERVICES",integServiceSkippingSharePermission},
				{"SHAREDTOSUPPORTCRITERIA1",SHAREDTOSUPPORTCRITERIA1},{"DBIDS",dbIds}
			});
			ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(adminZsoId));
			sharedViewsDet.addAll(viewDet);
		}
		for(Object[] curView : sharedViewsDet){
			curView[2] = getTableSubType(curView[2]);
			curView[4] = getTableSubType(curView[4]);
		}
		return sharedViewsDet;
	}

	/**
	 * Escapes single quotes so the value can be placed inside a quoted SQL literal
	 */
	private static String escapeQuotes(Object value)
	{
		// Doubles each single quote, so O'Neil becomes O''Neil. A null value becomes the text
		// "null" through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Utility method to get SharedOrg to SharedDB info for the given user
	 * 
	 * @param req
	 * @param zuid
	 * @param email
	 * @return JSONObject 
	 * @throws Exception
	 */
	private static JSONObject getSharedOrgVsSharedDBForUser(ZDBRequest req, Long zuid, String email) throws Exception 
	{
		// The lookup runs against the share-info namespace, not a per-org one. Rows are expected
		// as [zsoId, ownerZuId, dbId] and are grouped into {"<zsoId>": {"dbIds": [...],
		// "ownerZuId": ..., "ownerEmail": ...}}.
		String sharedOrgNDbQry = SQLQueryAPI.getSQLString("ZDBSharedOrgAndDBListForZUID",new Object[][]{{"ZUID",zuid},{"EMAILID",email}});
		ArrayList<Object[]> sharedOrgNDbs = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));

		HashMap<Long, Boolean> orgListAccessibleStatus = new HashMap<Long, Boolean>();	
		JSONObject sharedOrgVsSharedDBDet = new JSONObject();
		for(int cnt =0 ; cnt < sharedOrgNDbs.size(); cnt++)
		{
			Object[] sharedDBInfo = sharedOrgNDbs.get(cnt);
			Long zsoId = (Long)sharedDBInfo[0];
			Long ownerZuId = (Long)sharedDBInfo[1];
			Long dbId = (Long)sharedDBInfo[2];
			// Access is checked once per org and cached by zsoId, using the owner ZUID from that
			// org's first row. Every later row of an org that fails the check is skipped.
			Boolean canAccessOwnResource = orgListAccessibleStatus.get(zsoId);
			if(canAccessOwnResource == null) {
				canAccessOwnResource = ZRSuite.canAccessOwnResource(ownerZuId, zsoId);
				orgListAccessibleStatus.put(zsoId, canAccessOwnResource);
			}
			if(canAccessOwnResource) {
				// The first accepted row for an org fixes its owner ZUID and email. Later rows
				// only append their DB ID.
				if(!sharedOrgVsSharedDBDet.has(zsoId.toString())) {
					JSONObject zuidVsDBInfo = new JSONObject();	
					JSONArray dbIds = new JSONArray();	
					dbIds.put(dbId);
					zuidVsDBInfo.put("dbIds",dbIds);	
					zuidVsDBInfo.put("ownerZuId",ownerZuId);
					String ownerEmail = ZDBZIDUtil.getEmailIdFromZUID(ownerZuId);
					zuidVsDBInfo.put("ownerEmail",ownerEmail);
					sharedOrgVsSharedDBDet.put(zsoId.toString(),zuidVsDBInfo);
				}
				else {
					JSONObject dbInfo = sharedOrgVsSharedDBDet.getJSONObject(zsoId.toString());
					JSONArray dbIds = dbInfo.getJSONArray("dbIds");	
					dbIds.put(dbId);			
				}
			}
		}
		return sharedOrgVsSharedDBDet;
	}

	public static Object[] getViewInfo(ZDBRequest req, Long objId) throws Exception
	{
		// The CANREAD check runs first and throws before any config is read. The returned array is
		// [objId, display name, description, subtype name, DB ID, zsoid of the DB].
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_info"));
		ViewConfig viewConf = ZDBCacheAPI.getConfig(objId, req);
		Object[] viewInfo=new Object[6];
		viewInfo[0] = objId;
		viewInfo[1] = viewConf.getDisplayName();
		viewInfo[2] = viewConf.getDesc();
		viewInfo[3] = getTableSubType(viewConf.getViewType());
		viewInfo[4] = viewConf.getDBID();
		viewInfo[5] = ZDBServiceOrgAPI.getZsoidFromDbid(viewConf.getDBID());
		return viewInfo;
	}

	public static ArrayList<Object[]> getRecentViewList(ZDBRequest req) throws Exception {	
		// Lists recent views across every type from getAllViewTypes.
		return getRecentViewListByType(req, getAllViewTypes());
	}
	
	public static ArrayList<Object[]> getRecentViewListByType(ZDBRequest req, Integer[] types) throws Exception {	
		Long zuid = ZDBSecurityAPI.getZUID();
		// Recent views live in the user's common namespace, not in a per-org one, so the adapter
		// is keyed by that namespace.
		String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuid);
		String sql = SQLQueryAPI.getSQLString("ZDBRecentViews",new Object[][]{{"USER_ZUID",zuid},{"TYPES",types}},true);
		ArrayList<Object[]> recentViewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
		// Column 1 is turned into a subtype name only for REST API v1. Other versions get the raw
		// type index.
		if(ZRAPICommonUtil.isRestAPIv1(req)) {
			for(Object[] curView : recentViewList){
				curView[1] = getTableSubType(curView[1]);
			}
		}

		return recentViewList;
	}

	private  static String getTableType(Object index){
		// Maps the index back to its key in the all-types map, then classifies it by which map
		// holds that key. The view map is checked first, so a key in several maps yields "VIEW". A
		// key in none yields "INVALID TYPE".
		Object zdbType = ZDBReportAPIUtil.getKey(ZDBALL_TYPE_MAP, index); 
		if(ZDBVIEW_TYPE_MAP.containsKey(zdbType)){
			return "VIEW";
		}
		else if(ZDBTABLE_TYPE_MAP.containsKey(zdbType)){
			return "TABLE";
		}
		else if(ZDBREPORT_TYPE_MAP.containsKey(zdbType)){
			return "REPORT";
		}
		else{
			return "INVALID TYPE";
		}
	}

	public  static String getTableSubType(Object index){
		// The cast unboxes an Integer, so a null index throws. Indexes 0 through 8 pick
		// TYPES[index], which requires TYPES to hold at least nine entries. For example, 3 gives
		// TYPES[3], while 9 or -1 gives "INVALID TYPE".
		int subIndex = (int) index;
		if(subIndex >= 0 && subIndex <= 8){
			return TYPES[subIndex];
		}
		else{
			return "INVALID TYPE";
		}
	}

	/**
	 * Get all the view types
	 * @return
	 */
	public static Integer[] getAllViewTypes(){
		// Returns the shared constant array itself, so a caller that changes it changes it for
		// every later caller.
		return ZDBALL_TYPE_ARR;
	}

	public static void addFavouriteView(ZDBRequest req,Long dbId,final Long objId) throws Exception {
		// Checks that the object belongs to dbId, then CANREAD, and only then inserts the
		// favourite row inside a transaction. A failed check throws before anything is written.
		final Long zuId = req.getZUID();
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData) throws Exception {
				SQLQueryAPI.executeUpdate("ZRAddViewAsFavourite", new Object[][] {{"OBJID",objId},{"USER_ZUID",zuId}}, new RptSQLAdapter(dbId), true);
				return true;
			}
		}, null);	
	}

	public static void removeFavouriteView(ZDBRequest req,Long dbId,final Long objId) throws Exception {
		// Same checks, in the same order, as addFavouriteView, then deletes the user's favourite
		// row for the object inside a transaction.
		final Long zuId = req.getZUID();
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData) throws Exception {
				SQLQueryAPI.executeUpdate("ZRRemoveViewAsFavourite", new Object[][] {{"OBJID",objId},{"USER_ZUID",zuId}}, new RptSQLAdapter(dbId));
				return true;
			}
		}, null);
	}

	public static Long getSnapshotIdForView(ZDBRequest req, Long dbId, Long objId) throws Exception {
		// Validates ownership and read access, then asks the snapshot util for the image of this
		// one view. The result maps the object ID string to a DFS ID string: an empty string
		// becomes null and anything else is parsed as a Long. A missing key makes getString throw.
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
		JSONObject result = ZRSCardSnapshotUtil.getImageURLsForViews(new String[]{objId+""}, req.getZUID(), new String[] {dbId+""}, null);	
		String dfsId = result.getString(objId+"");
		return (dfsId.equals("") ? null : Long.parseLong(result.getString(objId+"")));
	}

	public static void getSnapshotImage(ZDBRequest req, Long dbId, Long dfsId,HttpServletResponse response) throws Exception {
		// The org is derived from the DB, and the DFS record is fetched for the requesting user
		// within that org.
		String zsoid=ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString();
		
		// This lookup sits outside the try, so its failures reach the caller without being logged
		// here.
		DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, req.getZUID(), zsoid);
		try {
			// The MIME type comes from the file type of the first file-config row. An unknown file
			// type leaves mimeType null.
			Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
			String fileType = DFSUtil.getFileType(dfsRow);
			String mimeType = null;
			if (fileType != null) {
				mimeType = DFSUtil.MIME_MAP.get(fileType);
			}
			if (mimeType == null) {
				// This error is logged by the handler below and passed on to the caller, and no
				// image is written.
				throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR, null, null);
			}

			// Cache headers are set before the body is streamed, since headers must precede the
			// response body. Both lifetimes are 365 days: 31536000 seconds for max-age and
			// 31536000000 ms added to the current time for expiry.
			ZDBReportClientAPIUtil.setCacheControlHeaders(response,mimeType,"31536000","",System.currentTimeMillis()+31536000000L);
			DFSUtil.readFromDFS(response.getOutputStream(), dfsRow);
		} catch (Exception e) {
			// Every failure in the block, including one raised while streaming, is logged at
			// SEVERE and then rethrown unchanged.
			LOGGER.log(Level.SEVERE, "no dfs file is found. Exception is : " + e.getLocalizedMessage(), e);
			throw e;
		}
	}
}
