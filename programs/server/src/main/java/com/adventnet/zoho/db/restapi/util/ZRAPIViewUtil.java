/*
 * Builds the view lists and view actions behind the REST API, using the caller's request for
 * identity, domain and remote address. getViewListForWorkspace filters one workspace's views by
 * sharing, IP-range and trusted-domain rules. The favourite and by-type lists cover the caller's
 * own organisation, and the shared lists walk each other organisation that shares databases with
 * the caller, through getSharedOrgVsSharedDBForUser. Every query is a named template filled by
 * SQLQueryAPI.getSQLString from name/value pairs and run through an RptSQLAdapter bound to an
 * organisation, database or user namespace. Type codes in result rows are then replaced in place
 * by text labels, and the class keeps no state besides its logger.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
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
import com.zoho.bi.serverframework.db.query.EscapeUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.ui.ZRSCardSnapshotUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the constant interfaces so that ORGPUBLIC, TYPES, ZDBALL_TYPE_ARR, the type maps and
 * SHAREINFONAMESPACEZSOID can be used unqualified.
 */
public class ZRAPIViewUtil implements ZDBMetaDataConstants, ZDBSecurityConstants, SQLQueryColConstants, ZRAPIResponseProperties, ZDBSecurityErrorCodes, ZRAPIRequestProperties {
	
	private static final Logger  LOGGER = Logger.getLogger(ZRAPIViewUtil.class.getName());
	
	/**
	 * Reads paging and sorting from the JSON config, where missing keys become null, and asks for
	 * every view type. It throws when nothing is visible to a non-owner and applies no keyword or
	 * ZUID filter.
	 */
	public static ArrayList<Object[]> getViewListForWorkspace(ZDBRequest req, Long dbId, JSONObject config) throws Exception {
		Integer[] viewTypes = ZRAPIViewUtil.getAllViewTypes();
        Integer startIndex = ZRAPICommonUtil.getOptionalIntValue(config, "startIndex", null);
        Integer noOfResult = ZRAPICommonUtil.getOptionalIntValue(config, "noOfResult", null);
        String sortedColumn = config.optString("sortedColumn", null);
        String sortedOrder = config.optString("sortedOrder", null);
        return getViewListForWorkspace(req, dbId, viewTypes, sortedColumn, sortedOrder, startIndex, noOfResult, true , null , null);
	}
	
	/**
	 * Returns one row per visible view of the database, paged and sorted in SQL, with columns 2
	 * and 4 turned into labels. It throws NOT_PERMITTED_VIEWS when a non-owner sees nothing and
	 * throwIfEmptyList is set.
	 */
	public static ArrayList<Object[]> getViewListForWorkspace(ZDBRequest req, Long dbId, Integer[] viewTypes, String sorted_Column, String sorted_Order, Integer startIndex, Integer noOfResult, boolean throwIfEmptyList, String criteriaKeyword, Long criteriaZuid) throws Exception
	{
		// The user lists start with the "Public Visitor" label and ZUID -20, so the query also
		// matches public shares. Rows matched that way are later recognised by column 18 being
		// -20.
		ArrayList currentUsers     = ZDBSecurityAPI.getCurrentUsersAsAvailableZUIDEmailIdList(dbId, req);
		ArrayList<String> emailIdsList      = new ArrayList<String>();
		ArrayList<Long>   zuIdsList         = new ArrayList<Long>();
		emailIdsList.add("Public Visitor");
		zuIdsList.add(Long.valueOf(-20L));
		Long zuId = req.getZUID();
		String emailIds[]          = ZDBZIDUtil.getEmailIdsOfUserFromZUID(zuId);
		// A placeholder email stands in when the ZUID has no email ids, so the EMAILIDS list
		// handed to the template is never empty.
		if (emailIds == null || emailIds.length<=0)
		{
			//for no authorised users
			emailIds = new String[]{"DUMMY_EMAILID"};
		}
		ZDBZIDUtil.fillEmailIdsZUIDSFromZUIDEmailIdList(currentUsers, emailIdsList, zuIdsList);
		
		String zaId = null;
		ZADomainMap dm = req.getDomainMap();
		// zaId is set only on a custom domain and stays null otherwise. The two criteria builders
		// below get that value as it is.
		if( dm.isCustomDomain() ) {
			zaId = dm.getZAID();
		}
		
		String zper_zaIdCri         = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri         = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		
		Long owner_Zuid = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbId, req);		
		Long zsoId        = ZDBServiceOrgAPI.getIfZsoIdExist(owner_Zuid);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		String query = null;
		
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
		boolean isDBSharedToSupport = ZDBPermissionsHandler.isDBSharedToZRAdmin(dbId, req); 
		// A sort column is kept only if it is a plain identifier or a dotted chain of identifiers.
		// For example, "dbobj.DISPLAYNAME" passes, while "name desc" (space) or "1col" (leading
		// digit) fall back to dbobj.DISPLAYNAME.
		if(sorted_Column == null || !sorted_Column.trim().matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
			sorted_Column = "dbobj.DISPLAYNAME";
		} else {
			sorted_Column = sorted_Column.trim();
		}
		// Only asc or desc, in any case, are accepted. Anything else, null included, becomes asc.
		if(sorted_Order == null || !(sorted_Order.trim().equalsIgnoreCase("asc") || sorted_Order.trim().equalsIgnoreCase("desc"))) {
			sorted_Order = "asc";
		} else {
			sorted_Order = sorted_Order.trim();
		}
		String limit = "";
		String offset = "";
		// Paging applies only when startIndex is given. It is 1-based, so startIndex 21 with no
		// noOfResult gives " LIMIT 20 OFFSET 20", and 0 or a negative value gives OFFSET 0. A
		// noOfResult without startIndex is ignored.
		if(startIndex != null) {
			startIndex = ( startIndex.intValue() > 0 ) ? startIndex.intValue() - 1 : 0;
			noOfResult = ( noOfResult == null ) ? 20 : noOfResult.intValue() ;
			limit = " LIMIT "+noOfResult;
			offset = " OFFSET "+startIndex;
		}
		// When set, this fragment limits the query to PUBLICPERMLEVEL 1 views, or level 2 views
		// with an active zul row for this user. The three checks below only add it if an earlier
		// one has not.
		String allowPublicViewsOnly = "";
		ArrayList<Object[]> ips = dbConf.getIpConfigOfDB();
		// The DB's own allowed-IP list is enforced only for users who are neither org admin nor
		// super admin, and only when the list is non-empty. Column 8 of getDBDetails is read as
		// the public-DB flag.
		if( dm.isAllowedIPsConfig() ) {
			if (! ZDBSecurityAPI.isOrgAdminOrSuperAdmin(req.getZUID(), dbConf.getZsoId(), req) ){
				if( !ips.isEmpty() ) {
					boolean isPublicDB = (boolean) dbConf.getDBDetails()[8];
					String addr = ((ZDBRequestHttpImpl)req).request.getRemoteAddr();
					// The flag in the first IP row decides the case of an address outside every
					// range. If the flag is false and the DB is public, the caller is narrowed to
					// public views. Otherwise no fragment is added here.
					boolean restrictAccessToPublicViewsFromAllowedIP = (boolean) ips.get(0)[2];
					Long addrToLong = IPUtil.IP_LONG(addr);
					boolean isInIPRange = IPUtil.IS_IP_IN_LIST_OF_RANGE(addrToLong, ips);
					if ( !isInIPRange ) {
						if( !restrictAccessToPublicViewsFromAllowedIP && isPublicDB) {
							allowPublicViewsOnly = "AND (dbobj.PUBLICPERMLEVEL = 1 or (dbobj.PUBLICPERMLEVEL=2 and zul.USER_ZUID="+zuId+" and zul.STATUS=1))";
						}
					}
				}
			}
		}

		String solutionZAID = ZASolutionUtil.getCurrentZASolution().getZAID();
		String ownerEmail = ZDBServiceOrgAPI.getSuperAdminEmail(zsoId, solutionZAID);
		// The organisation-level IP restriction is checked only when the owner's security control
		// feature is on. As above, an out-of-range caller of a public DB is narrowed to public
		// views unless the org applies the restriction to public access.
		if(allowPublicViewsOnly.equals("") && ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail) && ZAOrgAccessRestrictUtil.isOrgLevelIPRestrictEnabled(zsoId)) {
			boolean isPublicDB = (boolean) dbConf.getDBDetails()[8];
			boolean applyIPRestrictForPublic = ZAOrgAccessRestrictUtil.isIPRestrictAppliedForPublic(zsoId);
			ArrayList<Object[]> allowedIPs = ZAOrgAccessRestrictUtil.getAllowedIPsForOrg(zsoId);
			boolean userInAllowedIPRange = IPUtil.checkTrustedIPAccessForOrg(allowedIPs, ((ZDBRequestHttpImpl) req).request);
			if( !userInAllowedIPRange && isPublicDB ){
				if (!applyIPRestrictForPublic) {
					allowPublicViewsOnly = "AND (dbobj.PUBLICPERMLEVEL = 1 or (dbobj.PUBLICPERMLEVEL=2 and zul.USER_ZUID="+zuId+" and zul.STATUS=1))";
				}
			}

		}
		// Callers with support-admin access skip the trusted-domain check. Other callers whose
		// email domain is not trusted by the org get the public-only fragment.
		if(allowPublicViewsOnly.equals("") && ZDBSecurityAPI.isSecurityControlFeatureEnable(ownerEmail) && !ZDBPermissionsHandler.isZRSupportAdminAccess(dbId, req.getZUID(), req)) {
			if(!ZDBSecurityAPI.checkIfTrustedDomainForShare(req.getEmailId(), zsoId, solutionZAID, req)){
				allowPublicViewsOnly = "AND (dbobj.PUBLICPERMLEVEL = 1 or (dbobj.PUBLICPERMLEVEL=2 and zul.USER_ZUID="+zuId+" and zul.STATUS=1))";	
			}
		}

		if(viewTypes == null) {
			viewTypes = ZRAPIViewUtil.getAllViewTypes();
		}
		
		// Both extra filters are empty strings when their argument is absent, so the template
		// slots stay harmless.
		String displayNameCriteria = getDisplayNameCriteria("dbobj",criteriaKeyword);
		String zuidCriteria = getCreatedOrModifiedByZuIdCriteria("dbobj",criteriaZuid);
		// ZDBViewListAll is used only when the resource-limit feature is on, the DB has the
		// first-visit property and the owner's resources are migrated. Every other case uses the
		// pre-migration query.
		if ( ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && dbConf.getDBProp("zdb.db.resource.first.visit") != null){
			if(ZRDBUserUtil.isDbResourceMigrated(owner_Zuid, req)){
				query = "ZDBViewListAll";
			}else{
				query = "ZDBViewListAllBeforeDBResourceMigration";
			}
		}else{
			query = "ZDBViewListAllBeforeDBResourceMigration";
		}
		
		// LIMIT and OFFSET are empty strings when no paging was asked for. The sort column and
		// order have already been checked above.
		String sql = SQLQueryAPI.getSQLString( query, new Object[][] { { "DBID", dbId }, { "CURRENT_USER_EMAILIDS", emailIdsList }, { "CURRENT_USER_ZUIDS", zuIdsList }, { "EMAILIDS", emailIds },
			{ "ZUID", zuId }, { "ZPER_ZAID_CRI", zper_zaIdCri }, { "GRP_ZAID_CRI", zgrp_zaIdCri }, {"ZRSUPPORT_ADMIN_ZUIDS",zrAdminUsersList}, { "ISDBSHAREDTOSUPPORT", isDBSharedToSupport }, {"CREATEDBYSERVICES",integServiceSkippingSharePermission},
			{ "OWNER_ZUID", owner_Zuid }, {"TYPES", viewTypes}, {"SORTED_COLUMN_NAME", sorted_Column}, {"SORTED_ORDER", sorted_Order}, {"LIMIT", limit}, {"OFFSET", offset}, {"PUBLIC_ONLY", allowPublicViewsOnly},
		{"DISPLAYNAME_CRITERIA", displayNameCriteria},{"ZUID_CRITERIA",zuidCriteria} }, false);
		
		LOGGER.log(Level.INFO, "VIEWLIST sql :: "+sql);
		ArrayList<Object[]>  viewDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoId+""));
		// Owners always get a list back, even an empty one. For non-owners an empty raw result is
		// an error when throwIfEmptyList is set.
		if(viewDet.isEmpty() && throwIfEmptyList && !ZDBSecurityAPI.isDBOwner(dbId, req)) {
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS, null, null);
		}
		// Columns 2 and 4 are replaced in place by labels. The loop below therefore reads columns
		// 8 and 18 raw, and must not rely on 2 or 4 being codes.
		for(Object[] curView : viewDet) {
			curView[2] = ZRAPIViewUtil.getTableType(curView[2]);
			curView[4] = ZRAPIViewUtil.getTableSubType(curView[4]);
		}	
		
		ArrayList<Object[]> viewsCopy = new ArrayList<Object[]>();
		ArrayList<Long> addedViews = new ArrayList<Long>();
		Boolean isActiveOrMember = ZDBSecurityAPI.isActiveUserInOrg(owner_Zuid, zuId, req);
		Boolean trustedDomainEnabledForPublicView = ZDBSecurityAPI.checkIfTrustedDomainForPublicAccess(dbId, req);

		// Keeps the first row for each view id, so SQL order survives. LIMIT is applied in SQL
		// before this step, so a page can hold fewer than noOfResult views.
		for(Object[] curView : viewDet) {

			Long viewId = (Long)curView[0];
			boolean isPublicUser = curView[18].equals(-20L);
			if (addedViews.contains(viewId))
			{
				continue;
			}
			// Rows reached only through the public-visitor entry are dropped when the DB does not
			// allow public access from the caller's domain. An org-public view is also dropped
			// when the caller is not active in the owner's org.
			if (isPublicUser && !trustedDomainEnabledForPublicView)
			{
				continue;
			}
			if ( isPublicUser && ((Integer)curView[8]).intValue() == ORGPUBLIC.intValue() && !isActiveOrMember ){
				continue;
			}

			viewsCopy.add(curView);
			addedViews.add(viewId);

		}
		
		// Filtering can empty a list that the query filled, so the owner check runs again on the
		// final list.
		if(viewsCopy.isEmpty() && throwIfEmptyList && !ZDBSecurityAPI.isDBOwner(dbId, req)){
			throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_VIEWS, null, null);
		}
		
		return viewsCopy;
	}
	
	/**
	 * Returns the caller's favourite views in their own organisation, joined to favourites by
	 * object id, with columns 2 and 4 turned into labels.
	 */
	public static ArrayList<Object[]> getAllMyFavouriteViews(ZDBRequest req) throws Exception 
	{
		// Listing is limited to DBs from allowed creating services unless the global
		// "enable.integration.db" setting is true. In that case the always-true "(1 = 1)" lifts
		// the limit.
		String createdByService =  ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
		Long zsoId      = ZDBServiceOrgAPI.getIfZsoIdExist(Long.valueOf(req.getZUID()));
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
		{
			createdByService = "(1 = 1)";
		}
		String criteria = "dbobj.ID = zrfav.OBJID";
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewsByType", new Object[][] { 
			{ "OWNER_ZUID", ZDBSecurityAPI.getZUID() }, { "ZSOID",  zsoId }, { "CREATEDBY_SERVICES", createdByService }, { "CRITERIA", criteria }, });
		Long zuId =  ZDBSecurityAPI.getZUID();
		// A zsoId of -9753, or an owner who cannot access their own resources, yields an empty
		// list without running the query.
		if(zsoId.longValue() != -9753L){
			if(ZRSuite.canAccessOwnResource(zuId,zsoId)){
				ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(Long.toString(zsoId)));
				for (Object[] curView : viewList) {
					curView[2] = getTableType(curView[2]);
					curView[4] = getTableSubType(curView[4]);
					}
					return viewList;
			}else{
				return new ArrayList<Object[]>();
			}
		}else{
			return new ArrayList<Object[]>();
		}
	}

	/**
	 * Same flow as getAllMyFavouriteViews, but the filter is dbobj.TYPE equal to viewType and the
	 * org comes from the caller. The access check uses the request's admin ZUID.
	 */
	public static ArrayList<Object[]> getAllMyViewListByType(ZDBRequest req, Long zsoId, Long viewType) throws Exception
	{
		String createdByService =  ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
		if(Boolean.parseBoolean(ZDBGlobalSettings.get("enable.integration.db")))
		{
			createdByService = "(1 = 1)";
		}
		// viewType is a Long, so the criteria is a plain number such as "dbobj.TYPE = 3".
		String criteria = "dbobj.TYPE = "+ viewType;
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllViewsByType", new Object[][] { 
			{ "OWNER_ZUID", ZDBSecurityAPI.getZUID() }, { "CREATEDBY_SERVICES", createdByService }, { "CRITERIA", criteria }, { "ZSOID",  zsoId } });
		Long zuId = req.getAdminZuId();
		if(zsoId.longValue() != -9753L){
			if(ZRSuite.canAccessOwnResource(zuId,zsoId)){
				ArrayList<Object[]> viewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(Long.toString(zsoId)));
				for (Object[] curView : viewList) {
					curView[2] = getTableType(curView[2]);
					curView[4] = getTableSubType(curView[4]);
					}
					return viewList;
			}else{
				return new ArrayList<Object[]>();
			}
		}else{
			return new ArrayList<Object[]>();
		}
	}

	
	/**
	 * Gathers favourite views from every other organisation whose DBs are shared to the caller.
	 * For each org it builds OR-joined per-DB sharing criteria, runs ZDBGetSharedViewsForOrg in
	 * that org's namespace and appends the rows in key order.
	 */
	public static ArrayList<Object[]>  getAllSharedFavouriteViews(ZDBRequest req) throws Exception 
	{
		ArrayList<Object[]> sharedViewsDet = new ArrayList<Object[]>();
		
		Long currentUserZuId = req.getZUID();
		String currentUserEmail = req.getEmailId();
		
		String zaId = null;
		ZADomainMap dm = req.getDomainMap();
		if( dm.isCustomDomain() ) {
			zaId = dm.getZAID();
		}
		
		String zper_zaIdCri         = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri         = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
		List<String> zrAdminUsersEmails = ZDBSecurityProvider.getZRSupportAdminMembers();
		// Support-admin ZUIDs become "1,2" and their escaped emails become "'a','b'", ready to
		// splice into SQL IN lists.
		String zrSupportAdminZuids = zrAdminUsersList.stream().map(Object::toString).collect(Collectors.joining(","));
		String zrSupportAdminEmails = zrAdminUsersEmails.stream().map(EscapeUtil::escSplCharsAsSQL).collect(Collectors.joining("','", "'", "'"));
		// Maps each org id, as a string, to its shared dbIds, super-admin ZUID and super-admin
		// email. Orgs whose owner cannot access their own resources are already left out.
		JSONObject sharedOrgVsDBDet = getSharedOrgVsSharedDBForUser(req, currentUserZuId, currentUserEmail);
		
		Iterator orgInfoIter = sharedOrgVsDBDet.keys();
		while(orgInfoIter.hasNext())
		{
			String adminZsoId = (String) orgInfoIter.next();
			JSONObject sOrg = (JSONObject) sharedOrgVsDBDet.get(adminZsoId);
			JSONArray sharedDbIds = (JSONArray) sOrg.get("dbIds");
			// Strips the brackets from the JSON array text, so [11,12] becomes "11,12" for the
			// DBIDS IN list.
			String dbIds = sharedDbIds.toString().substring(1, sharedDbIds.toString().length()-1);
			
			Long ownerZuid = (Long)sOrg.get("ownerZuId");
			String ownerEmail = EscapeUtil.escSplCharsAsSQL((String) sOrg.get("ownerEmail"));
			
			ArrayList<Long> orgAdminsZuids = ZDBSecurityAPI.getOrgAdminMembers(new Long(adminZsoId), req);
			ArrayList<String> orgAdminsEmails = ZDBSecurityAPI.getOrgAdminMembersEmailIdList(new Long(adminZsoId), req);
			// A leading comma is added only when admins exist, so the string can be appended after
			// the owner ZUID inside an IN list or left empty. For example, admins 7 and 8 give
			// ",7,8".
			String orgAdminsZuidStr = "";
			if(orgAdminsZuids.size() > 0)
			{
				orgAdminsZuidStr = orgAdminsZuidStr + ",";
				orgAdminsZuidStr = orgAdminsZuidStr + orgAdminsZuids.stream().map(Object::toString).collect(Collectors.joining(","));
			}
			String orgAdminsEmailStr = "";
			if(orgAdminsEmails.size() > 0)
			{
				orgAdminsEmailStr = orgAdminsEmailStr + ",";
				orgAdminsEmailStr = orgAdminsEmailStr + orgAdminsEmails.stream().map(EscapeUtil::escSplCharsAsSQL).collect(Collectors.joining("','", "'", "'"));
			}
			
			String dbownerSql = SQLQueryAPI.getSQLString( "ZDBGetDBOwnersForDBs", new Object[][] { 
			{ "ZUID", currentUserZuId }, { "DBIDS", dbIds } } );
			ArrayList<Object[]> dbOwnerDet = SQLQueryAPI.getAsListOfArray(dbownerSql, new RptSQLAdapter(adminZsoId));
			String dbSharedToSupportSql = SQLQueryAPI.getSQLString( "ZDBCheckDBSharedToSupport", new Object[][] { 
			{ "DBIDS", dbIds } } );
			ArrayList sharedToSupportDet = SQLQueryAPI.getAsList(dbSharedToSupportSql, 1, new RptSQLAdapter(adminZsoId));
			// Groups owner rows per DB into a comma-joined ZUID buffer and a quoted email buffer.
			// For example, rows (11,5,a) and (11,6,b) give "5,6" and "'a','b'". Support admins are
			// appended once, when a DB that is shared to support is first seen.
			HashMap<Object, Object[]> dbIdVsOwners = new HashMap<Object, Object[]>();
			for(int dbownCnt = 0; dbownCnt < dbOwnerDet.size(); dbownCnt++ )
			{
				Object[] dbDet = dbOwnerDet.get(dbownCnt);
				if(dbIdVsOwners.containsKey(dbDet[0]))
				{
					Object[] users = dbIdVsOwners.get(dbDet[0]);
					((StringBuffer) users[0]).append(","+dbDet[1]);
					((StringBuffer) users[1]).append(",'"+EscapeUtil.escSplCharsAsSQL(String.valueOf(dbDet[2]))+"'");
				}
				else
				{
					StringBuffer strBuffZuids = new StringBuffer();
					StringBuffer strBuffEmails = new StringBuffer();
					strBuffZuids.append(dbDet[1]);
					strBuffEmails.append("'"+EscapeUtil.escSplCharsAsSQL(String.valueOf(dbDet[2]))+"'");
					if(sharedToSupportDet.contains(dbDet[0])){
						strBuffZuids.append(","+zrSupportAdminZuids);
						strBuffEmails.append(","+zrSupportAdminEmails);
					}
					dbIdVsOwners.put(dbDet[0], new Object[] { strBuffZuids, strBuffEmails });
				}
			}
	
			StringBuffer SHAREDTOCRITERIA1 = new StringBuffer();
			SHAREDTOCRITERIA1.append("(");
			
			StringBuffer SHAREDBYCRITERIA1  = new StringBuffer();
			SHAREDBYCRITERIA1.append("(");
				
			StringBuffer SHAREDTOSUPPORTCRITERIA1 = new StringBuffer();
			SHAREDTOSUPPORTCRITERIA1.append("(");
			boolean isSharedToSupportExist = false;
			// One clause per shared DB, joined with OR. A SHAREDTO row matches the DB owners, the
			// org owner or org admins, and rows with SHAREDTO -10 are matched by EMAILID instead.
			// The SHAREDBY clause excludes shares made by that same set.
			for(int shDb = 0; shDb < sharedDbIds.length(); shDb++)
			{
				if(shDb > 0)
				{
					SHAREDTOCRITERIA1.append(" OR ");
					SHAREDBYCRITERIA1.append(" OR ");
				}
				
				if(dbIdVsOwners.containsKey(sharedDbIds.get(shDb)))
				{
					Object[] users = dbIdVsOwners.get(sharedDbIds.get(shDb));
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+users[0]+","+ownerZuid+orgAdminsZuidStr+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ("+users[1]+",'"+ownerEmail+"'"+orgAdminsEmailStr+") AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+users[0]+","+ownerZuid+orgAdminsZuidStr+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					// The support clause gets its own OR separator, tracked by
					// isSharedToSupportExist, because only some DBs add to it.
					if(sharedToSupportDet.contains(sharedDbIds.get(shDb))){
						if(isSharedToSupportExist){
							SHAREDTOSUPPORTCRITERIA1.append(" OR ");
						}
						SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+zrSupportAdminZuids+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
						isSharedToSupportExist = true;
					}
				}
				else
				{
					// A DB with no owner rows falls back to matching the current user alone, by
					// ZUID or by email.
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ('"+EscapeUtil.escSplCharsAsSQL(currentUserEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
				}
				LOGGER.log(Level.INFO, "SHARECRITERIA2  ***** :: "+SHAREDBYCRITERIA1);
			}

			// With no DB shared to support, the default support admin fills the clause, so it
			// never ends up as an empty "()".
			if(!isSharedToSupportExist){
				SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+ZDBSecurityConstants.ZRSUPPORTDEFAULTADMIN+"))");	
			}

			// Closing each buffer gives a bracketed disjunction. Two DBs, for example, give
			// "((...) OR (...))" for the SHAREDTO criteria.
			SHAREDTOCRITERIA1.append(")");	
			SHAREDBYCRITERIA1.append(")");
			SHAREDTOSUPPORTCRITERIA1.append(")");
			String criteria = "dbobj.ID = zrfav.OBJID";
			String sharedOrgNDbQry = SQLQueryAPI.getSQLString( "ZDBGetSharedViewsForOrg", new Object[][] {
			{ "SHAREDTOCRITERIA1", SHAREDTOCRITERIA1 }, { "SHAREDBYCRITERIA1", SHAREDBYCRITERIA1 }, { "EMAILID", currentUserEmail }, { "ZUID", currentUserZuId }, { "OWNER_ZUID", ownerZuid },
			{ "CRITERIA", criteria }, { "ZPER_ZAID_CRI", zper_zaIdCri }, { "GRP_ZAID_CRI", zgrp_zaIdCri }, {"CREATEDBYSERVICES", integServiceSkippingSharePermission}, {"SHAREDTOSUPPORTCRITERIA1", SHAREDTOSUPPORTCRITERIA1},
			{"DBIDS", dbIds} } );
					
			// The query runs in the sharing org's namespace, and its rows are added to the
			// combined list unchanged until the label step below.
			ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(adminZsoId));
			sharedViewsDet.addAll(viewDet);
		}
	
		// Both columns are mapped with getTableSubType, so both must hold codes that fit its 0 to
		// 8 range.
		for(Object[] curView : sharedViewsDet) {
			curView[2] = getTableSubType(curView[2]);
			curView[4] = getTableSubType(curView[4]);
		}
		
		return sharedViewsDet;
	
	}
	/**
	 * Builds the same per-org criteria as getAllSharedFavouriteViews. The only difference is the
	 * CRITERIA slot, which filters by dbobj.TYPE instead of joining favourites.
	 */
	public static ArrayList<Object[]>  getAllSharedViewListByType(ZDBRequest req, Long viewType) throws Exception 
	{
		ArrayList<Object[]> sharedViewsDet = new ArrayList<Object[]>();
		
		Long currentUserZuId = req.getZUID();
		String currentUserEmail = req.getEmailId();
		
		String zaId = null;
		ZADomainMap dm = req.getDomainMap();
		if( dm.isCustomDomain() ) {
			zaId = dm.getZAID();
		}
		
		String zper_zaIdCri         = ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId);
		String zgrp_zaIdCri         = ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", zaId, true);
		List<String> integServiceSkippingSharePermission = ZDBSecurityAPI.getIntegServicesSkippingSharePermission();
		List<Long> zrAdminUsersList = ZDBSecurityProvider.zrSupportAdminMembersZUID();
		List<String> zrAdminUsersEmails = ZDBSecurityProvider.getZRSupportAdminMembers();
		String zrSupportAdminZuids = zrAdminUsersList.stream().map(Object::toString).collect(Collectors.joining(","));
		String zrSupportAdminEmails = zrAdminUsersEmails.stream().map(EscapeUtil::escSplCharsAsSQL).collect(Collectors.joining("','", "'", "'"));
		JSONObject sharedOrgVsDBDet = getSharedOrgVsSharedDBForUser(req, currentUserZuId, currentUserEmail);
		
		Iterator orgInfoIter = sharedOrgVsDBDet.keys();
		while(orgInfoIter.hasNext())
		{
			String adminZsoId = (String) orgInfoIter.next();
			JSONObject sOrg = (JSONObject) sharedOrgVsDBDet.get(adminZsoId);
			JSONArray sharedDbIds = (JSONArray) sOrg.get("dbIds");
			// For example, a JSON array [11,12] becomes "11,12" for the IN lists below.
			String dbIds = sharedDbIds.toString().substring(1, sharedDbIds.toString().length()-1);
			
			Long ownerZuid = (Long)sOrg.get("ownerZuId");
			String ownerEmail = EscapeUtil.escSplCharsAsSQL((String) sOrg.get("ownerEmail"));
			
			ArrayList<Long> orgAdminsZuids = ZDBSecurityAPI.getOrgAdminMembers(new Long(adminZsoId), req);
			ArrayList<String> orgAdminsEmails = ZDBSecurityAPI.getOrgAdminMembersEmailIdList(new Long(adminZsoId), req);
			String orgAdminsZuidStr = "";
			if(orgAdminsZuids.size() > 0)
			{
				orgAdminsZuidStr = orgAdminsZuidStr + ",";
				orgAdminsZuidStr = orgAdminsZuidStr + orgAdminsZuids.stream().map(Object::toString).collect(Collectors.joining(","));
			}
			String orgAdminsEmailStr = "";
			if(orgAdminsEmails.size() > 0)
			{
				orgAdminsEmailStr = orgAdminsEmailStr + ",";
				orgAdminsEmailStr = orgAdminsEmailStr + orgAdminsEmails.stream().map(EscapeUtil::escSplCharsAsSQL).collect(Collectors.joining("','", "'", "'"));
			}
			
			String dbownerSql = SQLQueryAPI.getSQLString( "ZDBGetDBOwnersForDBs", new Object[][] { 
			{ "ZUID", currentUserZuId }, { "DBIDS", dbIds } } );
			ArrayList<Object[]> dbOwnerDet = SQLQueryAPI.getAsListOfArray(dbownerSql, new RptSQLAdapter(adminZsoId));
			String dbSharedToSupportSql = SQLQueryAPI.getSQLString( "ZDBCheckDBSharedToSupport", new Object[][] { 
			{ "DBIDS", dbIds } } );
			ArrayList sharedToSupportDet = SQLQueryAPI.getAsList(dbSharedToSupportSql, 1, new RptSQLAdapter(adminZsoId));
			// Owner ZUIDs and quoted emails are grouped per DB id, with support admins added once
			// for DBs shared to support.
			HashMap<Object, Object[]> dbIdVsOwners = new HashMap<Object, Object[]>();
			for(int dbownCnt = 0; dbownCnt < dbOwnerDet.size(); dbownCnt++ )
			{
				Object[] dbDet = dbOwnerDet.get(dbownCnt);
				if(dbIdVsOwners.containsKey(dbDet[0]))
				{
					Object[] users = dbIdVsOwners.get(dbDet[0]);
					((StringBuffer) users[0]).append(","+dbDet[1]);
					((StringBuffer) users[1]).append(",'"+EscapeUtil.escSplCharsAsSQL(String.valueOf(dbDet[2]))+"'");
				}
				else
				{
					StringBuffer strBuffZuids = new StringBuffer();
					StringBuffer strBuffEmails = new StringBuffer();
					strBuffZuids.append(dbDet[1]);
					strBuffEmails.append("'"+EscapeUtil.escSplCharsAsSQL(String.valueOf(dbDet[2]))+"'");
					if(sharedToSupportDet.contains(dbDet[0])){
						strBuffZuids.append(","+zrSupportAdminZuids);
						strBuffEmails.append(","+zrSupportAdminEmails);
					}
					dbIdVsOwners.put(dbDet[0], new Object[] { strBuffZuids, strBuffEmails });
				}
			}
	
			StringBuffer SHAREDTOCRITERIA1 = new StringBuffer();
			SHAREDTOCRITERIA1.append("(");
			
			StringBuffer SHAREDBYCRITERIA1  = new StringBuffer();
			SHAREDBYCRITERIA1.append("(");
				
			StringBuffer SHAREDTOSUPPORTCRITERIA1 = new StringBuffer();
			SHAREDTOSUPPORTCRITERIA1.append("(");
			boolean isSharedToSupportExist = false;
			// Same clause rules as in the favourites variant: owner-based matching where owner
			// rows exist, the current user otherwise, and a separate OR chain for support.
			for(int shDb = 0; shDb < sharedDbIds.length(); shDb++)
			{
				if(shDb > 0)
				{
					SHAREDTOCRITERIA1.append(" OR ");
					SHAREDBYCRITERIA1.append(" OR ");
				}
				
				if(dbIdVsOwners.containsKey(sharedDbIds.get(shDb)))
				{
					Object[] users = dbIdVsOwners.get(sharedDbIds.get(shDb));
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+users[0]+","+ownerZuid+orgAdminsZuidStr+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ("+users[1]+",'"+ownerEmail+"'"+orgAdminsEmailStr+") AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+users[0]+","+ownerZuid+orgAdminsZuidStr+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					if(sharedToSupportDet.contains(sharedDbIds.get(shDb))){
						if(isSharedToSupportExist){
							SHAREDTOSUPPORTCRITERIA1.append(" OR ");
						}
						SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+zrSupportAdminZuids+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
						isSharedToSupportExist = true;
					}
				}
				else
				{
					SHAREDTOCRITERIA1.append("(zper.SHAREDTO IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+") OR (zper.EMAILID IN ('"+EscapeUtil.escSplCharsAsSQL(currentUserEmail)+"') AND zper.SHAREDTO=-10 AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
					SHAREDBYCRITERIA1.append("(zper.SHAREDBY NOT IN ("+currentUserZuId+") AND dbobj.DBID="+sharedDbIds.get(shDb)+")");
				}
				LOGGER.log(Level.INFO, "SHARECRITERIA2  ***** :: "+SHAREDBYCRITERIA1);
			}

			if(!isSharedToSupportExist){
				SHAREDTOSUPPORTCRITERIA1.append("(zper.SHAREDTO IN ("+ZDBSecurityConstants.ZRSUPPORTDEFAULTADMIN+"))");	
			}

			SHAREDTOCRITERIA1.append(")");	
			SHAREDBYCRITERIA1.append(")");
			SHAREDTOSUPPORTCRITERIA1.append(")");
			// The type filter replaces the favourites join. Everything else in the query
			// parameters matches the favourites variant.
			String criteria = "dbobj.TYPE = "+ viewType;
			String sharedOrgNDbQry = SQLQueryAPI.getSQLString( "ZDBGetSharedViewsForOrg", new Object[][] {
			{ "SHAREDTOCRITERIA1", SHAREDTOCRITERIA1 }, { "SHAREDBYCRITERIA1", SHAREDBYCRITERIA1 }, { "EMAILID", currentUserEmail }, { "ZUID", currentUserZuId }, { "OWNER_ZUID", ownerZuid },
			{ "CRITERIA", criteria }, { "ZPER_ZAID_CRI", zper_zaIdCri }, { "GRP_ZAID_CRI", zgrp_zaIdCri }, {"CREATEDBYSERVICES", integServiceSkippingSharePermission}, {"SHAREDTOSUPPORTCRITERIA1", SHAREDTOSUPPORTCRITERIA1},
			{"DBIDS", dbIds} } );
					
			ArrayList<Object[]> viewDet = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(adminZsoId));
			sharedViewsDet.addAll(viewDet);
		}
	
		for(Object[] curView : sharedViewsDet) {
			curView[2] = getTableSubType(curView[2]);
			curView[4] = getTableSubType(curView[4]);
		}
		
		return sharedViewsDet;
	
	}


	/**
	 * Reads (org id, DB id) rows shared to this ZUID or email from the share-info namespace and
	 * groups them per org. For example, rows (100,11), (100,12) and (200,13), with org 200 not
	 * accessible, give {"100": {dbIds:[11,12], ownerZuId, ownerEmail}}.
	 */
	private static JSONObject getSharedOrgVsSharedDBForUser(ZDBRequest req, Long zuid, String email) throws Exception {
		String sharedOrgNDbQry = SQLQueryAPI.getSQLString( "ZDBSharedOrgAndDBListForZUID", new Object[][] { 
				{ "ZUID", zuid }, { "EMAILID", email } });
		ArrayList<Object[]> sharedOrgNDbs = SQLQueryAPI.getAsListOfArray(sharedOrgNDbQry, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
		HashMap<Long, Boolean> orgListAccessibleStatus = new HashMap<Long, Boolean>();
		JSONObject sharedOrgVsSharedDBDet = new JSONObject();
		for (int cnt = 0; cnt < sharedOrgNDbs.size(); cnt++ ) {
			Object[] sharedDBInfo = sharedOrgNDbs.get(cnt);
			Long zsoId = (Long) sharedDBInfo[0];
			Long dbId = (Long) sharedDBInfo[1];
			Long accAdminZuId = null; 
			// The super admin is looked up once an org is stored, and reused from its entry after
			// that. Orgs that were never stored are looked up again on each row.
			if(!sharedOrgVsSharedDBDet.has(zsoId.toString())) {
				accAdminZuId = ZDBServiceOrgAPI.getSuperAdmin(zsoId);
			}
			else {
				accAdminZuId = (Long) sharedOrgVsSharedDBDet.getJSONObject(zsoId.toString()).get("ownerZuId");
			}
			// Access status is cached per org, so canAccessOwnResource runs once per org id,
			// however many DBs that org shares.
			Boolean canAccessOwnResource = orgListAccessibleStatus.get(zsoId);
			if(canAccessOwnResource == null) {
				canAccessOwnResource = ZRSuite.canAccessOwnResource(accAdminZuId, zsoId);
				orgListAccessibleStatus.put(zsoId, canAccessOwnResource);
			}
			if(canAccessOwnResource) {
				if(!sharedOrgVsSharedDBDet.has(zsoId.toString())) {
					JSONObject zuidVsDBInfo = new JSONObject();
					JSONArray dbIds = new JSONArray();
					dbIds.put(dbId);
					zuidVsDBInfo.put("dbIds", dbIds);
					zuidVsDBInfo.put("ownerZuId", accAdminZuId);
					String accAdminEmail = ZDBZIDUtil.getEmailIdFromZUID(accAdminZuId);
					zuidVsDBInfo.put("ownerEmail", accAdminEmail);
					sharedOrgVsSharedDBDet.put(zsoId.toString(), zuidVsDBInfo);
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

	/**
	 * The read-permission check runs before the config is loaded. The result is [objId, display
	 * name, description, subtype label, DB id, org id of that DB].
	 */
	public static Object[] getViewInfo(ZDBRequest req, Long objId) throws Exception  {
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.java.api.to_get_info"));
		ViewConfig viewConf= ZDBCacheAPI.getConfig(objId, req);
		Object[] viewInfo    = new Object[6];
		viewInfo[0] = objId;  
		viewInfo[1] = viewConf.getDisplayName();
		viewInfo[2] = viewConf.getDesc();
		viewInfo[3] = getTableSubType(viewConf.getViewType());
		viewInfo[4] = viewConf.getDBID();
		viewInfo[5] = ZDBServiceOrgAPI.getZsoidFromDbid(viewConf.getDBID());
		return viewInfo;
	}
	
	/**
	 * Lists recent views of every type.
	 */
	public static ArrayList<Object[]> getRecentViewList(ZDBRequest req) throws Exception {
		return getRecentViewListByType(req, ZRAPIViewUtil.getAllViewTypes());
	}

	/**
	 * Recent views come from the user's common namespace, filtered by the given type codes. Column
	 * 1 is turned into a label only for v1 REST API requests and stays a raw code for other
	 * versions.
	 */
	public static ArrayList<Object[]> getRecentViewListByType(ZDBRequest req, Integer[] types) throws Exception {
		Long zuid = ZDBSecurityAPI.getZUID();
		String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuid);
		String sql = SQLQueryAPI.getSQLString( "ZDBRecentViews", new Object[][] { { "USER_ZUID", zuid }, {"TYPES", types} }, true );
		ArrayList<Object[]> recentViewList = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
		if(ZRAPICommonUtil.isRestAPIv1(req)) {
			for(Object[] curView : recentViewList) {
				curView[1] = getTableSubType(curView[1]);
			}
		}
		return recentViewList;
	}
	
	/**
	 * Looks up the key whose value in ZDBALL_TYPE_MAP equals index, then reports which family map
	 * holds that key. It checks view first, then table, then report, and falls back to "INVALID
	 * TYPE".
	 */
	private static String getTableType(Object index) {
		Object zdbType = ZDBReportAPIUtil.getKey(ZDBALL_TYPE_MAP, index);
		if(ZDBVIEW_TYPE_MAP.containsKey(zdbType))
		{
			return "VIEW";
		}
		else if(ZDBTABLE_TYPE_MAP.containsKey(zdbType))
		{
			return "TABLE";
		}
		else if(ZDBREPORT_TYPE_MAP.containsKey(zdbType))
		{
			return "REPORT";
		}
		return "INVALID TYPE";
	}

	/**
	 * Codes 0 to 8 index TYPES directly. Any other value, including the 10 that getTableSubTypeId
	 * returns for unknown names, gives "INVALID TYPE".
	 */
	public static String getTableSubType(Object index) {
		int subIndex = (int)index;
		if(subIndex >= 0 && subIndex <= 8) {
			return TYPES[subIndex];
		}
		return "INVALID TYPE";
	}
	
	/**
	 * Returns the shared constant array itself, so callers must not modify it.
	 */
	public static Integer[] getAllViewTypes() {
		return ZDBALL_TYPE_ARR;
	}
	
	/**
	 * Matches names case-insensitively to codes 0 to 8, for example "pivot" to 3. Any unmatched
	 * name gives 10.
	 */
	public static int getTableSubTypeId(String type) {
		if (type.equalsIgnoreCase("Table")) {
			return 0;
		} else if (type.equalsIgnoreCase("Report")) {
			return 1;
		} else if (type.equalsIgnoreCase("AnalysisView")) {
			return 2;
		} else if (type.equalsIgnoreCase("Pivot")) {
			return 3;
		} else if (type.equalsIgnoreCase("SummaryView")) {
			return 4;
		} else if (type.equalsIgnoreCase("TableView")) {
			return 5;
		} else if (type.equalsIgnoreCase("QueryTable")) {
			return 6;
		} else if (type.equalsIgnoreCase("Dashboard")) {
			return 7;
		} else if (type.equalsIgnoreCase("WIDGET")) {
			return 8;
		}else {
			return 10;
		}
	}
	
	/**
	 * Each whitespace-separated word must appear in the display name. For example, "sales q1"
	 * gives " AND (dbobj.DISPLAYNAME LIKE '%sales%' AND dbobj.DISPLAYNAME LIKE '%q1%')". An
	 * all-blank keyword trims to one empty word, which gives LIKE '%%'.
	 */
	private static String getDisplayNameCriteria(String aliasName , String keyword) {
		
		if(keyword != null && !keyword.isEmpty()) {
			
			String[] keywordArr = keyword.trim().split("\\s+");
			String displayNameCriteria = (keywordArr.length>0)?" AND ("+ aliasName +".DISPLAYNAME LIKE '%" + EscapeUtil.escSplCharsAsSQL(keywordArr[0]) +"%'":"";
			
			for(int i=1;i<keywordArr.length;i++) {
				displayNameCriteria += " AND "+ aliasName +".DISPLAYNAME LIKE '%" + EscapeUtil.escSplCharsAsSQL(keywordArr[i]) + "%'";
			}
			
			return displayNameCriteria + ")";
		}
		else {
			return "";
		}
			
	}

	/**
	 * For ZUID 42 this gives "AND (dbobj.OWNER_ZUID = 42 OR dbobj.MODIFIEDBY_ZUID = 42)". A null
	 * ZUID gives an empty string.
	 */
	private static String getCreatedOrModifiedByZuIdCriteria(String aliasName, Long criteriaZuid){

		if (criteriaZuid == null){
			return "";
		}else{

			return "AND ("+aliasName +".OWNER_ZUID = "+Long.toString(criteriaZuid)+" OR "+aliasName +".MODIFIEDBY_ZUID = "+Long.toString(criteriaZuid)+")";
		}

	}

	/**
	 * Checks that the view belongs to the DB and is readable, then inserts the favourite row
	 * inside a transaction. The captured values are final because the anonymous callback reads
	 * them.
	 */
	public static void addFavouriteView(final ZDBRequest req, final Long dbId, final Long objId) throws Exception{
		final Long zuId = req.getZUID();
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+ I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));

		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				
				SQLQueryAPI.executeUpdate("ZRAddViewAsFavourite", new Object[][] { { "OBJID", objId }, { "USER_ZUID", zuId} }, new RptSQLAdapter(dbId), true);
				
				return true;
			}
		}, null);

	}

	/**
	 * Uses the same checks as addFavouriteView, then deletes the caller's favourite row for the
	 * view in a transaction on the DB's adapter.
	 */
	public static void removeFavouriteView(final ZDBRequest req, final Long dbId, final Long objId)throws Exception{

		final Long zuId = req.getZUID();
		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+ I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));

		TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
			
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				SQLQueryAPI.executeUpdate("ZRRemoveViewAsFavourite", new Object[][] { { "OBJID", objId }, { "USER_ZUID", zuId} }, new RptSQLAdapter(dbId));
				return true;
			}
		}, null);

	}

	/**
	 * The snapshot lookup returns a JSON object keyed by the view id. An empty string there means
	 * no snapshot, which yields null. Otherwise the value is parsed as the numeric DFS id.
	 */
	public static Long getSnapshotIdForView(ZDBRequest req, Long dbId, Long objId) throws Exception{

		ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+ I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
		JSONObject result = ZRSCardSnapshotUtil.getImageURLsForViews(new String[]{objId+""}, req.getZUID(),new String[]{dbId+""},null);
		String dfsId = result.getString(objId+"");
		return dfsId.equals("") ? null : Long.valueOf(Long.parseLong(result.getString(objId+"")));

	}

	/**
	 * Loads the DFS record for this user in the DB's org and sets the headers from its file type
	 * before streaming the bytes. The headers have to be in place before anything is written to
	 * the output stream.
	 */
	public static void getSnapshotImage(ZDBRequest req, Long dbId, Long dfsId, HttpServletResponse response) throws Exception{

		String zsoid = ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString();
		DataObject data = DFSUtil.fetchDFSDOByUserId(dfsId, req.getZUID(), zsoid);

		try {
			Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
			String fileType = DFSUtil.getFileType(dfsRow);
			String mimeType = null;
			if (fileType != null) {
				mimeType = DFSUtil.MIME_MAP.get(fileType);
			}
			// A file type that is missing or not in MIME_MAP stops the response before any header
			// or byte is written.
			if (mimeType == null)
			{
				throw new ZDBException(ZDBCommonErrorCodes.DFS_MIME_TYPE_ERROR, null, null);
			}
			// cache for one year (value in seconds)
			String age = "31536000";
			// 31536000 seconds is 365 days. Multiplying by 1000 gives milliseconds to add to the
			// current time for the expiry.
			long nextCacheTime =  System.currentTimeMillis() + (Long.parseLong(age)*1000);

			ZDBReportClientAPIUtil.setCacheControlHeaders(response,mimeType,age,"",nextCacheTime);

			DFSUtil.readFromDFS(response.getOutputStream(), dfsRow);

		} catch (Exception e) {
			// Failures inside this block are logged and rethrown. Failures of the fetch above it
			// reach the caller without this log.
			LOGGER.log(Level.SEVERE, "no dfs file is found. Exception is : " + e.getLocalizedMessage(), e);
			throw e;
		}

	}
}
