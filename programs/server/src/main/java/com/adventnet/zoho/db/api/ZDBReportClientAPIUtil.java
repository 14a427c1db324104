package com.adventnet.zoho.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.backup.ZDBBackupUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.ZVDashboardAPI;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIFolderUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIViewUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPIWorkspaceUtil;
import com.adventnet.zoho.db.security.EmbedCodeController;
import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.security.ZRDefaultOrgSpaceUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.payments.ZDBSalesCRMUtil;
import com.adventnet.zoho.payments.ZRSalesCRMProperties;
import com.adventnet.zoho.za.ZAColorModelConstants;
import com.adventnet.zoho.za.ZAColorModelUtil;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.global_notification.ZRNotificationUtil;
import com.zoho.reports.global_notification.ZRServiceNotification;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.variable.ZRVariableAPI;
import com.zoho.reports.variable.ZRVariableErrors;
import com.zoho.reports.variable.ZRVariableUtil;
import com.zoho.sas.container.AppResources;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the class extends nothing. It implements the constant interfaces so
 * their constants, such as NOT_PERMITTED_OPERATION and SLIDENAME_ALREADY_EXISTS, can be used
 * unqualified.
 */
@SuppressWarnings( "unchecked" )
public class ZDBReportClientAPIUtil implements ZDBReportAPIConstants,ZDBExportConstants,SQLQueryColConstants,ZDBSecurityConstants,ZDBMetaDataErrorCodes,ZDBSecurityErrorCodes,ZDBPaymentErrorCodes,ZRSalesCRMProperties {

	/**
	 * The logger is named after ZDBReportClientAPIServlet rather than this class, so its records
	 * follow that servlet's logger name and level settings. Here it is used only when
	 * updateDBSettings fails to write or delete DB props.
	 */
	private static final Logger LOGGER = Logger.getLogger( ZDBReportClientAPIServlet.class.getName() );
	
	/**
	 * Delegates to the workspace util. getMyDBAndSharedDBList merges these rows with the shared
	 * list and reads element 4 of each row as a Long, so that element must hold a Long in both
	 * lists.
	 */
	public static ArrayList<Object[]> getMydbList(ZDBRequestHttpImpl req) throws Exception {
		return ZRAPIWorkspaceUtil.getMyWorkspaceList(req);
	}
	
	public static ArrayList<Object[]> getSharedDbList(ZDBRequest req) throws Exception {
		return ZRAPIWorkspaceUtil.getSharedWorkspaceList(req);
	}
	
	
	/**
	 * Two request wrappers are built over the same servlet request, one for each list call. The
	 * two lists are merged in a single pass, like the merge step of merge sort, always taking the
	 * row whose element 4 is larger and giving ties to the owned list. The output is fully ordered
	 * by descending element 4 only if both inputs already are. Example: owned values 9 and 5 with
	 * a shared value 7 give 9, 7, 5.
	 */
	public static ArrayList<Object[]> getMyDBAndSharedDBList(HttpServletRequest httpReq) throws Exception {

		ZDBRequest rqst = new ZDBRequestHttpImpl(httpReq);
		
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(httpReq);		
		ArrayList<Object[]> dblistobj = getMydbList(req);
		ArrayList<Object[]> sharedDbObj = getSharedDbList(rqst);
		ArrayList<Object[]> combinedList = new ArrayList<Object[]>();

		int myDBListLen = dblistobj.size();
		int sharedDBListLen = sharedDbObj.size();
		int i = 0, j = 0;

		// merges both lists, larger value at index 4 first
		while (i < myDBListLen && j < sharedDBListLen) {
			Object[] curMyDBList = dblistobj.get(i);
			Object[] curSharedDBList = sharedDbObj.get(j);
			if ((Long)curMyDBList[4] < (Long)curSharedDBList[4]) {
				combinedList.add(curSharedDBList);
				j++;
			} else {
				combinedList.add(curMyDBList);
				i++;
			}
		}
		// Once either list runs out, the rest of the other list is appended unchanged. Only one of
		// these two tail loops can add anything, because the merge loop ends only when one index
		// has reached its list's length.
		for(; i < myDBListLen; i++ ) {
			combinedList.add( dblistobj.get(i) );
		}
		for(; j < sharedDBListLen; j++) {
			combinedList.add( sharedDbObj.get(j) );
		}

		return combinedList;
	}

	/**
	 * Fixes the type keywords to TABLE and VIEW, so any ZOHO_TABLETYPES parameter is ignored here,
	 * unlike in getViewList. ownerZuid is handed to the six-argument getAllViews.
	 */
	public static ArrayList<Object[]> getTableList(HttpServletRequest request, long dbId, String sorted_column, String sorted_order, Long ownerZuid) throws Exception {
		String[] stdViewTypes = new String[] {"TABLE","VIEW"};
		return getAllViews(Long.valueOf(dbId), stdViewTypes, request, sorted_column, sorted_order, ownerZuid);
	}
	/**
	 * The keywords come from getTableTypes, so a ZOHO_TABLETYPES parameter narrows the list to one
	 * keyword, and without it tables, views and reports are all listed.
	 */
	public static ArrayList<Object[]> getViewList(HttpServletRequest request,long dbId, String sorted_column, String sorted_order) throws Exception {
		String[] stdViewTypes = getTableTypes(request);
		return getAllViews(Long.valueOf(dbId), stdViewTypes, request, sorted_column, sorted_order);
	}
	
	/**
	 * Delegates to the folder util with the arguments in the order that util expects, request
	 * first.
	 */
	public static ArrayList<Object[]> getFolderList(long dbId,ZDBRequestHttpImpl request) throws Exception {
		return ZRAPIFolderUtil.getAllFolderList(request, dbId);
	}

	
	/**
	 * With no types given, recent items of every type in ZDBALL_TYPE_ARR are returned.
	 */
	public static ArrayList<Object[]> getRecentItems(ZDBRequest req) throws Exception {
		return getRecentItems(req, ZDBMetaDataConstants.ZDBALL_TYPE_ARR);
	}
	
	public static ArrayList<Object[]> getRecentItems(ZDBRequest req, Integer[] types) throws Exception {
		return ZRAPIViewUtil.getRecentViewListByType(req, types);
	}

	
	/**
	 * Returns the info (like sharedbyusers and dbmodtime) of all the databases in a JSONObject.
	 * 
	 * @param request
	 * @param dbIds
	 * @return JSONObject
	 * @throws Exception
	 */
	public static JSONObject getSharedDbInfo(HttpServletRequest request, Long[] dbIds) throws Exception{
		JSONObject dbInfo = new JSONObject();
		ZDBRequestHttpImpl req = null;
		req = new ZDBRequestHttpImpl(request);
		
		// Each id gets its own JSON entry keyed by its decimal string, so a repeated id in dbIds
		// overwrites the earlier entry.
		for(int i=0;i<dbIds.length;i++){
			Long dbId = dbIds[i];
			JSONObject details = new JSONObject();
			// Failures are caught per database, including an empty result list from
			// ZDBGetDBInfoForId. A failing id gets empty strings for all three fields and does not
			// stop the rest of the batch.
			try{
				String getOwnerZUIDSql = SQLQueryAPI.getSQLString("ZDBGetDBInfoForId", new Object[][] { {"DBID", dbId} });
				ArrayList<Object[]> adminInfoFrmDB = SQLQueryAPI.getAsListOfArray(getOwnerZUIDSql, new RptSQLAdapter(dbId));
				// Element 0 of the first row is the owner ZUID, which is used to find the owner's
				// email before the shared-by lookup.
				long ownerZUID = ((Long)adminInfoFrmDB.get(0)[0]).longValue();
				String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(ownerZUID);
				// The shared-by call reports through the servlet request: it sets SHAREDBYUSERS
				// and DBMODTIME as attributes, which are read back on the next lines. The same
				// request is reused for every id in the loop.
				ZDBSecurityAPI.getSharedByInfoForDBAndSetAsAttributes(dbId, ownerEmailId, request, ownerZUID);
	
				String sharedByUsers = (String)request.getAttribute("SHAREDBYUSERS");
				String dbModTime = (String)request.getAttribute("DBMODTIME");
				
				sharedByUsers = sharedByUsers != null ? sharedByUsers : "";
				
				details.put("sharedBy", sharedByUsers);
				// org.json drops a key whose value is null, so modifiedTime is absent rather than
				// null when the attribute is unset. Row element 0 is the owner ZUID and element 2
				// the zsoId.
				details.put("modifiedTime", dbModTime);
				details.put("zsoId", adminInfoFrmDB.get(0)[2].toString());
				
				dbInfo.put(Long.toString(dbId), details);
			}catch(Exception exe){
				details.put("sharedBy", "");
				details.put("modifiedTime", "");
				details.put("zsoId", "");
				dbInfo.put(Long.toString(dbId), details);
			}
		}
		
		return dbInfo;
	}
	
	/**
	 * Checks if a particular database is permitted for the user. In the old flow the method returns true if:<br>
	 * 1. The database is public.<br>
	 * 2. The user is the creator of the database.<br>
	 * 3. The database is shared to the user.<br>
	 * Otherwise it returns true if the database exists.
	 * @param req
	 * @param dbId
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isDBPermittedForUser(ZDBRequest req, Long dbId) throws Exception{
		try {
			
			// The global setting zdb.isdbpermitted.oldflow, default false, picks the branch. Only
			// the exact string true turns on the full permission check; any other value uses the
			// bare existence check.
			if ("true".equals(ZDBGlobalSettings.get( "zdb.isdbpermitted.oldflow", "false" )))
			{
				Object[] dbDet = getDBDetails(dbId, req);
				// Element 8 of the DB details array is read as the public flag. The three checks
				// short-circuit, so the owner and share lookups run only for databases that are
				// not public, and the share lookup only when the caller is not an owner.
				Boolean isPublic = (Boolean) dbDet[8];
				String[] emailIds = ZDBZIDUtil.getEmailIdsOfUserFromZUID(req.getZUID());
				
				if( !isPublic &&
					!ZDBSecurityAPI.isDBOwner(dbId, req) &&
					!ZDBSecurityAPI.isDBSharedToUser(dbId, req.getZUID(), emailIds, req) ){
					return false;
				}
			}
			else
			{
				String sql = SQLQueryAPI.getSQLString("ZDBCheckDBExists", 
					new Object[][] {{"DBID",dbId}}
				);
				// getFirstValue returns null when ZDBCheckDBExists finds no row for the id, which
				// makes the method return false. Any exception in either branch also yields false
				// instead of propagating.
				Object id = SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(dbId));
				if ( id == null )
				{
					return false;
				}
			}
		} catch( Exception e ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the database configuration as an array.
	 * 
	 * @param dbId
	 * @param request
	 * @return Object[]
	 * @throws Exception
	 */
	public static Object[] getDBDetails(Long dbId, ZDBRequest request) throws Exception{
		return ZDBCacheAPI.getDBConfig(dbId, request).getDBDetails();
	}
	
	/**
	 * A non-empty ZOHO_TABLETYPES value is returned as the single keyword. A null or empty value
	 * falls back to TABLE, VIEW and REPORT. A keyword other than these or SNAPSHOTTYPES later
	 * expands to no subtypes in getZDBTableTypes.
	 */
	private static String[] getTableTypes(HttpServletRequest request) {
		String tableType = request.getParameter("ZOHO_TABLETYPES");
		if((tableType != null) && !("".equals(tableType)))
		{
			return new String[]{tableType};
		}
		return new String[]{"TABLE","VIEW","REPORT"};
	}
	
	private static ArrayList<Object[]> getAllViews(Object dbId, String[] stdTypes, HttpServletRequest request, String sorted_Column, String sorted_Order) throws Exception {
		return getAllViews(dbId,stdTypes,request,sorted_Column,sorted_Order,null);
	}
	
	/**
	 * Turns the keywords into numeric view types, applies optional paging, fetches the rows and
	 * returns copies that are one element longer, so a snapshot URL can be inserted at index 17.
	 * The fetched rows themselves are not changed.
	 */
	private static ArrayList<Object[]> getAllViews(Object dbId, String[] stdTypes, HttpServletRequest request, String sorted_Column, String sorted_Order, Long owner_zuid) throws Exception {
		Long id = (Long)dbId;
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);

		Integer[] types = getZDBViewTypesAsIntArray(stdTypes);
		Integer startIndex = null, noOfResults = null;
		// Paging applies only when ZOHO_START_INDEX is sent. The one-based start index becomes
		// zero-based, and 0 or a negative value is clamped to 0. Example: ZOHO_START_INDEX=21 with
		// no ZOHO_NO_OF_RESULTS gives startIndex 20 and 20 results.
		if (req.getOptionalIntParam("ZOHO_START_INDEX") != null) {
			startIndex = req.getIntParam("ZOHO_START_INDEX", 0) > 0 ? req.getRequiredIntParam("ZOHO_START_INDEX") - 1 : 0;
			noOfResults = req.getIntParam("ZOHO_NO_OF_RESULTS", 20);
		}
		ArrayList<Object[]> viewDet = ZRAPIViewUtil.getViewListForWorkspace(req, id, types, sorted_Column, sorted_Order, 
				startIndex, noOfResults, true, null, null);
		ArrayList<Object[]> viewsCopy = new ArrayList();
		
		for(Object curView[] : viewDet){
			// A new ZDBSnapshotGenerationUtil is created for each view, and element 0 of the row
			// is read as the view id.
			Object url = new ZDBSnapshotGenerationUtil().fetchURLForViewId(req, (Long)curView[0]);
			Object[] copyViews = new Object[curView.length + 1] ;
			System.arraycopy(curView, 0, copyViews, 0, curView.length);
			// The old element 17 moves to 18, the URL goes to 17 (or an empty string when the
			// lookup returns null), and the old element 18 goes to 19. Source rows need at least
			// 19 elements, or reading index 18 throws.
			copyViews[18] = copyViews[17];
			copyViews[17] = url == null ? "" : url;
			copyViews[19] = curView[18]; 
			viewsCopy.add(copyViews);
		}
		return viewsCopy;
	}
	
	/**
	 * Each subtype name from getZDBTableTypes is looked up in ZDBALL_TYPE_MAP. A name missing from
	 * that map gives null, and the intValue call then throws NullPointerException.
	 */
	public static Integer[] getZDBViewTypesAsIntArray(String[] tableTypes) {
		String[] zdbTypes = getZDBTableTypes(tableTypes);
		Integer[] typeIds = new Integer[zdbTypes.length];
		for(int i = 0; i < typeIds.length; i++) {
			typeIds[i] = ((Integer)ZDBMetaDataConstants.ZDBALL_TYPE_MAP.get(zdbTypes[i])).intValue();
		}
		return typeIds;
	}
	
	public static String getTableSubType(Object index) {
		return ZRAPIViewUtil.getTableSubType(index);
	}
	
	/**
	 * Each recognised keyword adds all keys of its constant map in that map's iteration order.
	 * Unknown keywords add nothing, and a repeated keyword adds the same keys again, so the result
	 * can hold duplicates.
	 */
	private static String[] getZDBTableTypes(String[] stdTypes) {
		ArrayList<String> zdbTypes = new ArrayList<String>();
		for(String tableType : stdTypes) {
			if("TABLE".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBTABLE_TYPE_MAP.keySet());
			} else if("VIEW".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBVIEW_TYPE_MAP.keySet());
			} else if("REPORT".equals(tableType)) {
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBREPORT_TYPE_MAP.keySet());
			} else if("SNAPSHOTTYPES".equals(tableType)){
				zdbTypes.addAll(ZDBMetaDataConstants.ZDBREPORT_SNAPSHOTTYPE_MAP.keySet());
			}
		}
		return zdbTypes.toArray(new String[] {});
	}
	
	/**
	 * For each id, reports the shared-user count, the DB owner count and the public flag, but only
	 * for ids that getAdminsDBList returns for the owner of the first id; other ids get empty
	 * strings. dbIds must be non-empty, and all queries run against the first id's adapter.
	 */
	public static JSONObject getListOfDBDetails(Long[] dbIds,ZDBRequest req) throws Exception{
		JSONObject sharedInfoResp = new JSONObject();
		
		String getOwnerZUIDSql = SQLQueryAPI.getSQLString("ZDBGetDBInfoForId", new Object[][] { {"DBID", dbIds[0]} });
		ArrayList<Object[]> adminInfoFrmDB = SQLQueryAPI.getAsListOfArray(getOwnerZUIDSql, new RptSQLAdapter(dbIds[0]));
		long ownerZuId = ((Long)adminInfoFrmDB.get(0)[0]).longValue();
		String ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(ownerZuId);
		// These four entries go to ZDBGetSharedUserInfoForDBS as USERS, together with the owner
		// ZUID. How they filter the counts is decided by that template's SQL.
		ArrayList<String> users = new ArrayList<String>();
		users.add(ownerEmailId);
		users.add("dbgroup");
		users.add("Public Visitor");
		users.add("Private Link");
		
		String viewShareSql = SQLQueryAPI.getSQLString("ZDBGetSharedUserInfoForDBS", new Object[][] { {"DBIDS", dbIds},
				  {"USERS", users}, {"OWNER_ZUID", Long.valueOf(ownerZuId)}  });
		String dbOwnSql = SQLQueryAPI.getSQLString("ZDBGetDBOwnerInfoForDBS", new Object[][] { {"DBIDS", dbIds} });
		
		String ispublicsql = SQLQueryAPI.getSQLString("ZDBDbIsPublic",
				new Object[][] { { "OWNER_ZUID", ZDBSecurityAPI.getZUID() }, { "ID", dbIds } } );
		// Share counts, owner counts and public flags are each fetched once for all ids and then
		// matched by id in the loop below, instead of being queried per database.
		ArrayList<Object[]> viewShareInfoList = SQLQueryAPI.getAsListOfArray(viewShareSql, new RptSQLAdapter(dbIds[0]));
		ArrayList<Object[]> dbOwnerInfoList = SQLQueryAPI.getAsListOfArray(dbOwnSql, new RptSQLAdapter(dbIds[0]));
		ArrayList<Object[]> dbPublicInfoList = SQLQueryAPI.getAsListOfArray(ispublicsql, new RptSQLAdapter(dbIds[0]));
		
		// Maps database id to its public flag. An id with no row gives a null lookup, and org.json
		// then leaves isPublic out of that id's JSON.
		HashMap<Long, Boolean> dbPublicInfo = new HashMap<Long, Boolean>();
		for (int x=0; x<dbPublicInfoList.size(); x++) {
			Object[] publicInfo = dbPublicInfoList.get(x);
			Long id = (Long) publicInfo[0];
			Boolean publicDb = (Boolean) publicInfo[1];
			dbPublicInfo.put(id, publicDb);
		}
		
		ArrayList adminDBList = getAdminsDBList(dbIds, ownerZuId);
		
		int j = dbIds.length;
		for( int i = 0; i < j; i++ ){
			JSONObject sharedInfo = new JSONObject();
			long dbId = dbIds[i];
			
			// dbId is autoboxed to Long for contains, so a match needs the admin list to hold Long
			// values.
			if( adminDBList.contains(dbId) ){
				long sharedUsersCount = 0;
				long dbOwnersCount = 0;
				
				int t = viewShareInfoList.size();
				// All share rows for this id are summed. Example: rows (7, 2) and (7, 3) give
				// sharedUsers 5 for id 7. Owner rows are not summed: the last matching row's count
				// wins.
				for( int s = 0; s < t; s++ ){
					Object[] viewShareInfo = viewShareInfoList.get(s);
					long dbIdInShareInfo = ((Long)viewShareInfo[0]).longValue();
					if( dbId==dbIdInShareInfo ){
						sharedUsersCount = sharedUsersCount + ((Long)viewShareInfo[1]).longValue();
					}
				}
				
				int x = dbOwnerInfoList.size();
				for( int w = 0; w < x; w++ ){
					Object[] dbOwnerInfo = dbOwnerInfoList.get(w);
					long dbIdInDBOwnerInfo = ((Long)dbOwnerInfo[0]).longValue();
					if( dbId==dbIdInDBOwnerInfo ){
						dbOwnersCount = ((Long)dbOwnerInfo[1]).longValue();
					}
				}
				sharedInfo.put("sharedUsers", sharedUsersCount);
				sharedInfo.put("dbOwners", dbOwnersCount);
				sharedInfo.put("isPublic", dbPublicInfo.get(dbId));
			}else{
				sharedInfo.put("sharedUsers", "");
				sharedInfo.put("dbOwners", "");
				sharedInfo.put("isPublic", "");
			}
			sharedInfoResp.put(String.valueOf(dbId), sharedInfo);
		}
		return sharedInfoResp;
	}
	
	/**
	 * Returns the first column of each ZDBGetDBListForAdmin row for these ids and owner, queried
	 * through the first id's adapter, so dbIds must be non-empty.
	 */
	public static ArrayList getAdminsDBList(Long[] dbIds, long  ownerZUID) throws Exception{
		String getAdminDBListQuery = SQLQueryAPI.getSQLString("ZDBGetDBListForAdmin", new Object[][]{ {"OWNER_ZUID", Long.valueOf(ownerZUID)}, {"DBIDS", dbIds}});
		return SQLQueryAPI.getAsList(getAdminDBListQuery, 1, new RptSQLAdapter(dbIds[0]));
	}
	
	/**
	 * checks if the user is db owner and NOT db admin. uses ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin with no message.
	 * @param dbId
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static boolean isDBOwnerAndNotDBAdmin(Long dbId,ZDBRequest req) throws Exception{
		// Any exception from the validation is reported as false, not only the authorisation
		// failure. The empty message argument is never shown because the exception is swallowed.
		try{
			ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId,req,"");
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	
	
	/**
	 * The org id passed on is whatever getIfZsoIdExist returns for the caller's ZUID, with no
	 * special case for the -9753 value checked elsewhere in this class.
	 */
	public static ArrayList<Object[]> getMyViewsByType(ZDBRequest req, Long viewType) throws Exception {
		return ZRAPIViewUtil.getAllMyViewListByType(req, ZDBServiceOrgAPI.getIfZsoIdExist(req.getZUID()), viewType);
	}
	
	/**
	 * Wraps the single type in an array and asks for the workspace view list with no sort column,
	 * sort order or paging. It passes false where getAllViews passes true.
	 */
	public static ArrayList<Object[]> getSharedViewsByType(Long dbId, Long viewType, ZDBRequest req) throws Exception {
		Integer[] viewTypes = new Integer[] {viewType.intValue()};
		return ZRAPIViewUtil.getViewListForWorkspace(req, dbId, viewTypes, null, null, null, null, false, null, null);
	}
	
	public static ArrayList<Object[]> getSharedDashboardForUser(Long viewType, ZDBRequest req) throws Exception {
		return ZRAPIViewUtil.getAllSharedViewListByType(req, viewType);
	}
	
    /**
     * @param req
     * @param dbId
     * @return dashboards (id and name) which the user can add
     * @throws Exception 
     */
    public static ArrayList<Object[]> getDashboardsByDBIDAndWritePermission( ZDBRequest req, Long dbId ) throws Exception{
    	
    	// When the caller's org lookup returns -9753, an empty list is returned without any query.
    	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(ZDBSecurityAPI.getZUID());
    	if(zsoId.longValue() == -9753L) {
    		return new ArrayList<Object[]>();
    	}
    	else {
    		String createdByService = "";
    		// With enable.integration.db set to true, the service criterion is the always-true
    		// fragment (1 = 1), so dashboards are not filtered by creating service. Otherwise the
    		// allowed-services fragment from ZDBMetaDataUtil is inserted into the template.
    		if ( Boolean.parseBoolean( ZDBGlobalSettings.get( "enable.integration.db" ) ) ) 
    		{
    			createdByService = "(1 = 1)";
    		} 
    		else 
    		{
    			createdByService = ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices();
    		}
    		ArrayList<Long> zuIds;
    		// For a database owner the query covers dashboards writable by any of the database's
    		// owners; for anyone else it covers only the caller's own ZUID.
    		if( ZDBSecurityAPI.isDBOwner(dbId,req)) {
    			zuIds = ZDBSecurityAPI.getDBOwnersZUIDs(dbId, req);
    		}
    		else {
    			zuIds = new ArrayList<Long>();
    			zuIds.add(req.getZUID());
    		}
    		String sql = SQLQueryAPI.getSQLString
    				(
    						"ZDBFetchDashboardByDBIDAndWritePermission", 
    						new Object[][] { 
    							{ "CREATEDBY_SERVICES", createdByService }, 
    							{ "DBID", dbId },
    							{ "ZUIDS", zuIds } 
    						} 
    				);
    		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
    	}
    }
    
    public static JSONObject createDashboard(final ZDBRequest zdbRequest,final Long dbId) throws Exception {
    	// VIEW_DATA is parsed before the transaction opens, so a missing parameter or malformed
    	// JSON fails before any database work starts.
    	final JSONObject streamedData = new JSONObject(zdbRequest.getRequiredParam("VIEW_DATA"));
    	
    	// An anonymous callback cannot assign a local variable of the enclosing method, so this
    	// one-element array carries the created dashboard's JSON out of executeCode to the return.
    	final JSONObject[] responseJSON = new JSONObject[1];
    	ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

    		@Override
    		public boolean executeCode(Object callBackData) throws Exception {
    			responseJSON[0] = ZVDashboardAPI.createNewDashboardAndAddReports(zdbRequest,dbId,streamedData);
    			return true;
    		}
    	};
    	ZDBPackageAccessUtil.invokeInTransaction(iit, null);
    	return responseJSON[0];
    }

	public static void createVariable(final Long dbId,final String jsonValues,final  ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				// The variable is created first so that addValues can attach the values to its new
				// id. Both steps run inside the same callback and therefore inside the same
				// invokeInTransaction call.
				JSONObject jsonData = new JSONObject(jsonValues);
				String varName = jsonData.getString("VarName");
				Long varId = ZRVariableUtil.createVariable(dbId,varName,req);
				addValues(dbId,varId,jsonValues,req);
				
				// Audit details are recorded only when the request carries ACTIVITYLOGINFOOBJ.
				// AUDITRULEOBJ is then dereferenced without a null check, so both attributes must
				// be set together.
				if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
				{
					ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
					ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VARIABLENAME", varName);
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VARIABLEID", varId);
				}

				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	/**
	 * Does the same work as updateRecentColors, storing RECENT_USED_COLORS for the given ZUID, but
	 * takes its parameters in a different order.
	 */
	public static void updateRecentColos(final Long zuId, final String colorString, final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBUserProps.updateUserProp("RECENT_USED_COLORS", colorString, zuId, req);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	/**
	 * Uses the updateUserProp overload without an explicit ZUID, so the prop is stored for the
	 * user the request resolves to.
	 */
	public static void updateGSMobile(final String propvalue, final ZDBRequest req)throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBUserProps.updateUserProp("CANSHOWGSDLGMOBILE",propvalue,req);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static void editVariableName(Long dbId,Long varId,String varName,ZDBRequest req) throws Exception
	{
		ZRVariableUtil.editVariableName(dbId,varId,varName,req);
	}
	
	public static HashMap<String,HashMap<String,ArrayList<String>>> deleteVariables(Long dbId,Long[] varIds,boolean deleteFC,ZDBRequest req) throws Exception
	{
		return ZRVariableUtil.deleteVariables(dbId,varIds,deleteFC,req);
	}
	
	public static void editValues(Long dbId,Long varId,String jsonValues,ZDBRequest req) throws Exception
	{
		// Before any value is removed, a JSON without a default value is rejected with
		// VARIABLE_IN_AGG_DEFAULT_VALUE if ZRVarInAllAggForm finds any aggregate formula that uses
		// the variable. That way a failed check leaves the old values untouched.
		if( ZRVariableAPI.checkIfDefaultValMissing(jsonValues) ) {
			Object[][] sqlParams = new Object[][]{{"VAR_ID", varId}};
			String sql = SQLQueryAPI.getSQLString("ZRVarInAllAggForm", sqlParams, true);
			ArrayList<Long> allAffectedAggFormulas = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId) );
			if( allAffectedAggFormulas.size() > 0 ){
				throw new ZDBException( ZRVariableErrors.VARIABLE_IN_AGG_DEFAULT_VALUE, null, null, dbId);		
			}
		}
		
		// Values are replaced wholesale, all deleted and then re-added from the JSON, rather than
		// diffed. No transaction is opened here; editVariable calls this inside its own.
		ZRVariableAPI.deleteAllValuesOfVariable(varId, dbId, req);
		addValues(dbId, varId, jsonValues, req);
	}
	
	/**
	 * Expects JSON of the form {Values:[{Value, Emails:[...], Zaid}, ...]}. A missing key makes
	 * org.json throw.
	 */
	public static void addValues(Long dbId,Long varId,String jsonValues,ZDBRequest req) throws Exception
	{
		JSONObject jsonData = new JSONObject(jsonValues);
		JSONArray valArray = jsonData.getJSONArray("Values");
		
		List<String> value = new ArrayList<String>();
		List<ArrayList<String>> email = new ArrayList<ArrayList<String>>();
		List<String> zaId = new ArrayList<String>();
		// The three lists are filled in step, so index i of value, email and zaId all describe the
		// same entry. Each entry's Emails array is copied into its own list.
		for(int i=0;i<valArray.length();i++)
		{
			value.add(valArray.getJSONObject(i).getString("Value"));
			JSONArray emails = valArray.getJSONObject(i).getJSONArray("Emails");
			ArrayList mailList = new ArrayList();
			for(int j=0;j<emails.length();j++)
				mailList.add(emails.get(j));
			email.add(mailList);
			zaId.add(valArray.getJSONObject(i).getString("Zaid"));
		}
		// With an empty Values array nothing is added, but the caches below are still marked
		// modified, so for editValues an empty array clears every value of the variable.
		if(!value.isEmpty())
			ZRVariableAPI.addValuesForVariable(dbId,varId,value,zaId,email,req);
		
		// Both the DB-level config flag and the config-modified flag are raised, so cached
		// variable info read through getDBConfig is rebuilt.
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		
		ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId,req);
	}
	
	public static HashMap<String,List<Object>> getVariables(ZDBRequest req, Long dbId) throws Exception
	{
		boolean isAdmin = false;
		// The local flag is set when isDBOwnerAndNotDBAdmin holds. Those users get
		// getAllDefaultValueStringOfVariable; everyone else gets only the default for their own
		// request ZAID.
		if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req))
				isAdmin = true;
		
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		HashMap<String,Long> varNameVsVarId = dbConfig.getZRDBVarInfo().getVarNameVsVarId(); 
		HashMap<String,List<Object>> varNameVsVarIdVarDefVal = new HashMap<String,List<Object>>();
		
		Iterator<Map.Entry<String, Long>> itr = varNameVsVarId.entrySet().iterator();
		
		while(itr.hasNext())
		{
			Map.Entry<String, Long> m = itr.next();
			List<Object> varIdVarDefVal = new ArrayList<Object>();
			varIdVarDefVal.add(m.getValue());
			if(isAdmin)
			{
				varIdVarDefVal.add(dbConfig.getZRDBVarInfo().getAllDefaultValueStringOfVariable(m.getValue()));
			}
			else
			{
				varIdVarDefVal.add(dbConfig.getZRDBVarInfo().getDefaultValueStringOfVariable(m.getValue(),req.getZAID()));
			}
			varNameVsVarIdVarDefVal.put(m.getKey(), varIdVarDefVal);
		}
	
		
		return varNameVsVarIdVarDefVal;
	}
	
	/**
	 * Reads the value map for varId from the DBConfig that ZDBCacheAPI returns instead of running
	 * a query, so the result reflects the cached config.
	 */
	public static HashMap<String,HashMap<String,ArrayList<String>>> getValuesOfVariable(Long dbId, Long varId, ZDBRequest req) throws Exception
	{
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		return dbConfig.getZRDBVarInfo().getVarIdVsValVsZaIdVsEmailList().get(varId);
	}
	
	public static void editVariable(final Long dbId,final Long varId,final String varName,final String jsonValues,final ZDBRequest req) throws Exception
	{
		// The name lookup works as a guard: a varId the cached config does not know for this
		// database throws UNAUTHORIZED_VAR_ACTION before any transaction opens.
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
		String currentVarName=dbConfig.getZRDBVarInfo().getVariableNameFromVariableID(varId);
		if(currentVarName==null)
			throw new ZDBException(ZRVariableErrors.UNAUTHORIZED_VAR_ACTION, null, null, dbId);
		
		// Rename, value replacement and the update of formulas and views that use the variable run
		// in that order in one callback. The final step therefore sees the new name and values.
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				editVariableName(dbId,varId,varName,req);
				editValues(dbId,varId,jsonValues,req);
				ZRVariableAPI.updateFormulasAndViewsUsingVariables(varId,dbId,req);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	/**
	 * Maps each account id linked to the user's ZUID to its domain name.
	 */
	public static HashMap<String, String> getZaIdVsDomainNames(ZDBRequest req) throws Exception {
		
		List<ZDBDomainMap> dmList = ZDBDomainAPI.getDomainMapsForZuid(req.getZUID());
		HashMap<String,String> zaIdVsDomainName = new HashMap<String,String>();
		for(ZDBDomainMap dm:dmList)
			zaIdVsDomainName.put(dm.getZAID(), dm.getDomainName());
		
		// When the request ZAID is set and not yet in the map, it is added with its own domain
		// name. Otherwise, including when the ZAID is null or already present, the key -1 is
		// mapped to the default domain name.
		if((req.getZAID()!=null)&&(!zaIdVsDomainName.containsKey(req.getZAID())))
			zaIdVsDomainName.put(req.getZAID(),ZDBDomainAPI.getDomainNameFromZAID(req.getZAID()));
		else
			zaIdVsDomainName.put( "-1", ZDBSecurityAPI.getDefaultDomainName( req ) );
		
		return zaIdVsDomainName;
	}
	
	public static HashMap<String,ArrayList<String>> getZaIdVsGrpNames(Long dbId,ZDBRequest req) throws Exception{

		boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
		
		ArrayList<ZDBGroup> groups = null;
		// The group source depends on the request's domain. A custom domain lists the groups for
		// its ZAID, a client-portal admin of the database gets all of its groups, and anyone else
		// gets the groups for a null domain.
		ZDBDomainMap dm = req.getDomainMap();
		if(dm.isCustomDomain())
		{
			String zaid = dm.getZAID();
			groups = ZDBGroupAPI.getGroupsForDomain( dbId, zaid, req);
		}
		else if(isDomainAdmin)
			groups = ZDBGroupAPI.getGroupsDetail(dbId,req);
		else
			groups = ZDBGroupAPI.getGroupsForDomain(dbId, null, req);
		
		HashMap<String,ArrayList<String>> zaIdVsGrpNames = new HashMap<String,ArrayList<String>>();
		
		// Groups are bucketed by their ZAID, keeping their list order within each bucket. A null
		// ZAID is a valid HashMap key, so such groups form their own bucket.
		for(int i=0;i<groups.size();i++)
		{
			String zaId = groups.get(i).getGroupsZAID();
			
			if(zaIdVsGrpNames.get(zaId)==null)
			{
				ArrayList<String> grpNames = new ArrayList<String>();
				grpNames.add(groups.get(i).getName());
				zaIdVsGrpNames.put(zaId,grpNames);
			}
			else
			{
				ArrayList<String> grpNames = zaIdVsGrpNames.get(zaId);
				grpNames.add(groups.get(i).getName());
			}
		}
		return zaIdVsGrpNames;
	}
	
	
	
	/**
	 * sel chooses the source: 1 is the users the database is shared with, 2 is the user's
	 * contacts, and any other value is Google contacts. GETFROMIAM=true changes only the first
	 * flag passed to getMyContacts.
	 */
	public static String getCorrespondingEmails(Long dbId,ZDBRequest req,int sel) throws Exception
	{
		String emails="";
		if(sel==1)				//All shared users to DB
			emails=ZDBSecurityAPI.fetchSharedUsers(dbId,req);
		else if(sel==2)			//zoho contacts
		{
			String getFromIAM = req.getParameter("GETFROMIAM");
			String contacts;
			if("true".equals(getFromIAM))
				 contacts = ZDBContactsAPI.getMyContacts(req,true, true, false);
			else
				contacts = ZDBContactsAPI.getMyContacts(req,false, true, false);
			
			// Every parenthesised substring of the contacts text is taken as an address and the
			// matches are joined with commas, with the trailing comma cut off. Example: "A (p), B
			// (q)" gives "p,q"; no matches give an empty string.
			Matcher m = Pattern.compile("\\(([^)]+)\\)").matcher(contacts);
			while(m.find())
			{
				String email = m.group( 1 );
			    emails = emails + email;
			    emails = emails + ",";
			}
			if( emails.length() > 0 )
				emails = emails.substring( 0, emails.length()-1);
		}
		else
		{						//google contacts
			StringBuilder gContacts = new StringBuilder("");
			// getGoogleContacts fills the builder and returns true on error, so the builder is
			// used only when it returns false. On error the result stays empty.
			boolean isError=ZDBGoogleIntegAPI.getGoogleContacts(gContacts,null,false,req);
			if(!isError)
				emails=gContacts.toString();
		}
		return emails;
	}	
	/**
	 * Method to fetch all the slideshows assdociated with a DB ID
	 * EXAMPLE
	 * {
	 * "slideID":[slideName,privateLink,key,viewcount] 
	 * }
	 * @param dbId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getSlidesInfoForDBAsJSONObject(Long dbId) throws Exception{
		RptSQLAdapter adapter = new RptSQLAdapter(dbId);
		String query = SQLQueryAPI.getSQLString("ZDBGetAllSlideshowsForDBID", new Object[][]{{"DBID",dbId}});
		ArrayList<Object[]> slideInfo = SQLQueryAPI.getAsListOfArray(query,adapter);
		JSONObject slides = new JSONObject();
		for(Object[] slide : slideInfo){
			JSONArray slideJSON = new JSONArray();
			// Column 0 becomes the key through toString, and columns 1 onward go into the array in
			// order. A repeated column-0 value would overwrite the earlier slide entry.
			for(int i = 1;i<slide.length;i++){
				slideJSON.put(slide[i]);
			}
			slides.put(slide[0].toString(),slideJSON);
		}
		return slides;
	}
	
	public static Long createNewClrPalette(final Long dbId,final JSONArray clrPlt,final String type,final JSONObject key,final ZDBRequest req)throws Exception
	{
			// The id is drawn from the ID sequence before the transaction and returned after the
			// insert and the colour-model time update have run, so the caller gets the palette's
			// new id.
			final Long id = ZDBMetaDataUtil.getNextSeqGenValue("ID");
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				public boolean executeCode(Object callBackData) throws Exception
				{	
					Object[][] params = getCreatePltParams(id,dbId,type,clrPlt,key,req);
					SQLQueryAPI.executeUpdate("ZRCreateNewPaletteForUser", params, new RptSQLAdapter(dbId), true);
					ZAColorModelUtil.updateModifiedTime(dbId, System.currentTimeMillis(), req);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInTransaction(iit,null);
			return id;
	}
	
	public static void editExistingClrPalette(final Long dbId,final JSONArray clrPlt,final String type,final JSONObject key,final ZDBRequest req,final Long pltId,final String curDBPlt)throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{	
				Object[][] params = getCreatePltParams(pltId,dbId,type,clrPlt,key,req);
				SQLQueryAPI.executeUpdate("ZRCreateNewPaletteForUser", params, new RptSQLAdapter(dbId), true);
				ZAColorModelUtil.updateModifiedTime(dbId, System.currentTimeMillis(), req);
				
				// Palettes are referenced as type__id; for example type TWO with id 55 gives
				// TWO__55. If this is the database's current palette, every object config of type
				// 2 is marked modified. Otherwise only views whose chart.palette property holds
				// this key get a new modified time.
				String curPlt = type+"__"+pltId;
				if(curPlt.equals(curDBPlt)){
					ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbId, Long.valueOf(req.getZUID()),2);
				}else{
					updateModTimeForAffectedViews(dbId, "chart.palette", curPlt, req);
				}
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static Object[][] getCreatePltParams(final Long id,final Long dbId,final String type,final JSONArray clrPlt,final JSONObject key,final ZDBRequest req)throws Exception
	{
		String displayName = clrPlt.getString(key.getInt("DISPNAME"));
		// org.json getString throws for a missing index, so a name that passes this check is 1 to
		// 100 characters long; otherwise PLT_NAME_LENGTH is thrown before any params are built.
		if(displayName!=null &&(displayName.length()==0||displayName.length()>100))
		{
			throw new ZDBException(ZAColorModelConstants.PLT_NAME_LENGTH);
		}
		Object[][] params = new Object[0][];
		// key maps field names such as CLRS and STEPS to positions in clrPlt, and every value is
		// read by that index. ONE reads the reverse gradient but forces merge gradient to false.
		// TWO reads both. SOLID and any other type force both gradients false and steps to 0,
		// ignoring those slots.
		switch( type ){
		case "ONE":
			params = new Object[][] { { "DBID", dbId }, { "ID", id }, { "TYPE", type }, { "DISPNAME", displayName },
			  { "COLORS", clrPlt.getString(key.getInt("CLRS") ) }, { "BRGT", clrPlt.getInt(key.getInt("BRTNS") ) }, { "CNTRST", clrPlt.getInt(key.getInt("CNTRST") ) },
			  { "TRANS", clrPlt.getInt(key.getInt("TRANS") ) }, { "REVERSEGRAD", clrPlt.getBoolean(key.getInt("RGRAD") ) }, 
			  { "MERGEGRAD", false }, { "STEPS", clrPlt.getInt(key.getInt("STEPS") ) } };
			break;
		case "TWO":
			params = new Object[][] { { "DBID", dbId }, { "ID", id }, { "TYPE", type }, { "DISPNAME", displayName },
			  { "COLORS", clrPlt.getString(key.getInt("CLRS") ) }, { "BRGT", clrPlt.getInt(key.getInt("BRTNS") ) }, { "CNTRST", clrPlt.getInt(key.getInt("CNTRST") ) },
			  { "TRANS", clrPlt.getInt(key.getInt("TRANS") ) }, { "REVERSEGRAD", clrPlt.getBoolean(key.getInt("RGRAD") ) }, 
			  { "MERGEGRAD", clrPlt.getBoolean(key.getInt("MGRAD") ) }, { "STEPS", clrPlt.getInt(key.getInt("STEPS") ) } };

			break;
		case "SOLID":
		default :
			 params = new Object[][] { { "DBID", dbId }, { "ID", id }, { "TYPE", type }, { "DISPNAME", displayName },
			  { "COLORS", clrPlt.getString(key.getInt("CLRS") ) }, { "BRGT", clrPlt.getInt(key.getInt("BRTNS") ) }, { "CNTRST", clrPlt.getInt(key.getInt("CNTRST") ) },
			  { "TRANS", clrPlt.getInt(key.getInt("TRANS") ) }, { "REVERSEGRAD", false }, { "MERGEGRAD", false }, 
			  { "STEPS", 0 } };
			break;
		}
		return params;
	}
	
	public static void deleteCustPalette(final Long dbId,final Long pltId,final JSONObject curDBColorConfig,final ZDBRequest req)throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				JSONObject curPlt = curDBColorConfig.getJSONObject("DBCOLORCONFIG");
				
				// The palette row is deleted first. The steps below then clear every reference to
				// it: the database default, if it points here, and the chart.palette properties of
				// views.
				SQLQueryAPI.executeUpdate( "ZRDeleteCustPalette", new Object[][] { { "PLTID", pltId} }, new RptSQLAdapter(dbId) );
				
				
				if(curPlt != null)
				{
					String pltConfig = curPlt.getString("CURPLT");
					// CURPLT has the form type__id. Only the part after the separator is compared
					// with the palette id, so a value without __ never clears the DB_COLOR_PALETTE
					// prop.
					String[] subPltType = pltConfig.split("__");
					if(subPltType.length > 1)
					{
						if(subPltType[1].equals(pltId.toString()))
						{
							SQLQueryAPI.executeUpdate("ZDBDBPropsDel", new Object[][] { { "DBID", dbId }, { "KEY", "DB_COLOR_PALETTE" }}, new RptSQLAdapter(dbId));
							ZDBCacheAPI.setDBConfigModified(dbId, req);
							
							ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbId, Long.valueOf(req.getZUID()),2);
						}
					}
					
					
				}
				
				ZAColorModelUtil.updateModifiedTime(dbId, System.currentTimeMillis(), req);
				// The chart.palette value to remove is built from the request's PLTTYPE, not from
				// the stored config, so that parameter is required. For example, PLTTYPE TWO with
				// id 55 removes properties equal to TWO__55.
				String pltType = req.getRequiredParam("PLTTYPE");
				String plt = pltType+"__"+pltId;		
				SQLQueryAPI.executeUpdate("ZAStringPropsDel", new Object[][] { { "NAME", "chart.palette" }, 
					  { "VALUE", plt }, { "DBID", dbId }}, 
					new RptSQLAdapter(dbId), 
					true 
				);
				updateModTimeForAffectedViews(dbId, "chart.palette", plt, req);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	/**
	 * Only the name and the colour-model modified time change; no cache flags or view modified
	 * times are touched.
	 */
	public static void renameCustPalette(final Long dbId, final Long pltId,final String newName,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				SQLQueryAPI.executeUpdate( "ZRRenameCustPalette", new Object[][] { { "PLTID", pltId} ,{ "NEWNAME",newName}, {"DBID",dbId} }, new RptSQLAdapter(dbId) );

				
				ZAColorModelUtil.updateModifiedTime(dbId, System.currentTimeMillis(), req);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static void updateDBColorModel(final Long dbId,final JSONObject dbColorModel,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				String pltType = dbColorModel.getString("PLTTYPE");
				Boolean isDef = dbColorModel.getBoolean("ISDEF");
				String subPltType = dbColorModel.getString("SUBPLTTYPE");
				
				// PLTTYPE and SUBPLTTYPE are stored as one DB_COLOR_PALETTE value. For example,
				// ONE and 12 give ONE__12, the form that editExistingClrPalette and
				// deleteCustPalette compare against. ISDEF must be present, because getBoolean
				// throws without it.
				String clrPaletteVal = pltType+"__"+subPltType;
				
					SQLQueryAPI.executeUpdate("ZDBDBPropsAdd",new Object[][]{ {"KEY","DB_COLOR_PALETTE"},{"VALUE",clrPaletteVal},{"DBID",dbId+""} }, new RptSQLAdapter(dbId),true);
					
					ZDBCacheAPI.setDBConfigModified(dbId, req);
					

					ZDBCacheAPI.setDBObjConfigModifiedAtDBLevel(dbId, Long.valueOf(req.getZUID()),2);
					
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static void resetLegClrsNChartPlts(final long dbId,final ZDBRequest req)throws Exception{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
					
							// Removes every chart.palette property and all legend details of the
							// database, then stamps all of its objects of type 2 with the current
							// time and the caller's ZUID, all in one callback.
							SQLQueryAPI.executeUpdate("ZAStringPropsDelAllChartPlts", new Object[][] { { "NAME", "chart.palette" }, { "DBID", dbId} },
													  new RptSQLAdapter(Long.valueOf(dbId)), true);	
							
							
							SQLQueryAPI.executeUpdate("ZALegendDetDelete", new Object[][] { { "DBID", dbId} }, new RptSQLAdapter(Long.valueOf(dbId)), true);
							
							SQLQueryAPI.executeUpdate("ZDBConfigModForAllInDBByType", 
									new Object[][] { { "MODTIME", Long.valueOf(System.currentTimeMillis())}, 
									{ "MOD_ZUID", req.getZUID() }, 
									{ "DBID", dbId }, 
									{ "TYPE", Integer.valueOf(2) },}, 
									new RptSQLAdapter(Long.valueOf(dbId)) );
							
					
				return true;
	}
	};
	ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	/**
	 * Finds objects whose property propName equals value in the database and stamps them all with
	 * one modified time and the caller's ZUID. Used after palette edits and deletes.
	 */
	@SuppressWarnings("unchecked")
	public static void updateModTimeForAffectedViews(final Long dbId,final String propName,final String value,final ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZAGetViewIds", 
				new Object[][]
						{
							{ "NAME", propName}, 
							{ "VALUE", value}, 
							{ "DBID", dbId }
						}
				);
		ArrayList<Object[]> viewIds = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		int size = viewIds.size();
		// With no matching objects nothing is written. This method opens no transaction itself and
		// runs the update with a null adapter.
		if( size > 0 ) {
			Long[] ids = new Long[size];
			for( int i = 0; i < size; i++ ) {
				Object[] id = viewIds.get(i);
				ids[i] = (Long)id[0];
			}
			SQLQueryAPI.executeUpdate("ZDBDBObjectConfigModifiedInfo", 
					new Object[][]
							{
								{ "OBJID", ids }, 
								{ "MODTIME", Long.valueOf(System.currentTimeMillis()) }, 
								{ "MOD_ZUID", req.getZUID() }
							}, 
					null, 
					false
					);
		}
	}
	
	/**
	 * Returns {keys:[...], table:[[...], ...]} where positions in each table row line up with the
	 * keys list.
	 */
	public static JSONObject getZiaTablePropsForDB(Long dbId) throws Exception 
	{		
		JSONObject ziaTabProps = new JSONObject();
		JSONArray keys = new JSONArray();
		keys.put("SYNONYMS");
		keys.put("TABLE_PRIORITY");
		keys.put("ISNEEDEDFORZIA");
		keys.put("TABLEOBJID");
		keys.put("TABLEDISPLAYNAME");
		ziaTabProps.put("keys", keys);
		
		String sql = SQLQueryAPI.getSQLString("ZRNLPGetAllTableZiaPropsInDB", 
				new Object[][]
						{
							{ "DBID", dbId }, 
							{ "TYPE", "0,6" }
						}
				);
		// The adapter is keyed by the database's zsoId as a string, not by the database id. TYPE
		// is passed as the literal text 0,6.
		ArrayList<Object[]> tableSynonyms = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBServiceOrgAPI.getZsoidFromDbid(dbId).toString()));
		JSONArray tableInfo = new JSONArray();
		tableSynonyms.forEach((tableZiaInfo) -> {
			JSONArray curTabInfo = new JSONArray();
			curTabInfo.put(tableZiaInfo[0]);
			curTabInfo.put(tableZiaInfo[1]);
			curTabInfo.put(tableZiaInfo[2]);
			// Element 3 lines up with TABLEOBJID in keys and is turned into a string; the other
			// elements are put in as returned.
			curTabInfo.put(tableZiaInfo[3].toString());
			curTabInfo.put(tableZiaInfo[4]);
			tableInfo.put(curTabInfo);
		});
		ziaTabProps.put("table", tableInfo);
		return ziaTabProps;
	}
	
	/**
	 * Reads one table's settings from request parameters, with ISNEEDEDFORZIA defaulting to true
	 * and TABLEPRIORITY to 1, and forwards them to the batch version as a one-element array.
	 */
	public static void updateTablePropsForNLP(Long dbId, ZDBRequest req) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		Boolean isNeededForZIA = req.getBooleanParam("ISNEEDEDFORZIA", true);
		Integer tablePriority = req.getIntParam("TABLEPRIORITY", 1 );
		// If getParam yields null, org.json leaves synms out of the object, and the batch version
		// then writes null synonyms.
		String synonyms = req.getParam("SYNONYMS");
		JSONArray modifiedTable = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("synms", synonyms);
		obj.put("priority", tablePriority);
		obj.put("isneededforzia", isNeededForZIA);
		obj.put("tableobjid", objId);
		modifiedTable.put(obj);
		updateTablePropsForNLP(dbId, modifiedTable, req);
	}
	
	public static void updateTablePropsForNLP(Long dbId , JSONArray modifiedTables,ZDBRequest req) throws Exception
	{
		int len = modifiedTables.length();
		for(int i=0;i<len;i++)
		{
			JSONObject modifiedTable = modifiedTables.getJSONObject(i);  
			Long objId = modifiedTable.getLong("tableobjid");
			// Each entry must name a table of this database. The caller must also own the database
			// or be allowed CANREAD on that table, or NOT_PERMITTED_OPERATION is thrown before the
			// entry is written. This method opens no transaction itself.
			ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(objId, dbId, req);
			if( 	
					!ZDBSecurityAPI.isDBOwner(dbId, req) && 
					!ZDBSecurityAPI.isOperationAllowedForUser(objId, req.getZUID(), "CANREAD", req)
			) {
				throw new ZDBException( 
						NOT_PERMITTED_OPERATION, 
						new Object[] {
							ZDBSecurityAPI.getFullName(), 
							I18NAPI.getValForRequest( req, "zrpt.metadata.throw_exception.to_do_operation" ), 
							"" 
						}, 
						null 
				);
			}
			Boolean isNeededForZIA = modifiedTable.getBoolean("isneededforzia");
			// A missing or JSON-null priority or synonyms value is written as null. isneededforzia
			// is required, because getBoolean throws without it.
			Integer tablePriority = modifiedTable.isNull("priority") ? null : modifiedTable.getInt("priority");
			String synonyms = modifiedTable.isNull("synms") ? null : modifiedTable.getString("synms");
			
			ArrayList<String> tableNamesList = new ArrayList<String>();
			tableNamesList.add("ZDBTable");
			// The ZDBTable row is loaded by OBJID through the persistence DataAccess API, changed
			// in its DataObject and written back with DataAccess.update.
			Criteria getTableRowCriteria = new Criteria(new Column("ZDBTable","OBJID"), objId,0);
			DataObject dataObject = DataAccess.get(tableNamesList, getTableRowCriteria);
			Row r = dataObject.getRow("ZDBTable");
			r.set("SYNONYMS",synonyms);
			r.set("TABLE_PRIORITY",tablePriority);
			r.set("ISNEEDEDFORZIA",isNeededForZIA);
			// ISSYSTEMSYNONYM is set to false on every update from this method.
			r.set("ISSYSTEMSYNONYM",false);
			dataObject.updateRow(r);
			DataAccess.update(dataObject);
			// The design-modified flag is raised per table right after its own write, so a later
			// failing entry does not undo the flag for earlier ones.
			ZDBCacheAPI.setDesignModified(objId, req);
		}
		
	}

	public static void updateDBThemeProps(ZDBRequest req) throws Exception
	{
		final Long dbId = req.getRequiredLongParam("DBID");
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBMetaDataAPI.updateDBThemeProps(dbId,req);
				// APPLYTOALL is required and read after the database-level update. When it is
				// true, the theme prop of every grid in the database is deleted in the same
				// callback.
				Boolean applyToAll = req.getRequiredBooleanParam("APPLYTOALL");
				
				if(applyToAll) {
					ZDBMetaDataAPI.deleteThemePropOfAllGrid(dbId,req);
				}
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static void setJSONContentType(HttpServletResponse resp,String fileName) {
		resp.setHeader("Content-Type","application/json; charset=UTF-8");
		// fileName is placed in the header unquoted and ends with a semicolon. The response is
		// sent as a UTF-8 JSON attachment, and X-Download-Options noopen tells the browser not to
		// open the download in place.
		resp.setHeader("Content-Disposition","attachment; filename="+fileName+";");
		resp.setHeader("X-Download-Options","noopen");
	}
	
	/**
	 * Adds X-Content-Type-Options nosniff so the browser keeps to the declared JSON type and does
	 * not guess one from the content.
	 */
	public static void setJSONContentTypeForFilters(HttpServletResponse resp,String fileName) {
		setJSONContentType(resp, fileName);
		resp.setHeader("X-Content-Type-Options","nosniff");
	}
	
	/**
	 * Runs ZRTemplateNotifyList for the database and user through that database's adapter.
	 */
	public static ArrayList<Object[]> getTemplateNotifyStatsList(HttpServletRequest request,long dbId,long zuId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRTemplateNotifyList",new Object[][]{{"DBID",Long.valueOf(dbId)},{"ZUID",Long.valueOf(zuId)}});
		return SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(Long.valueOf(dbId)));
	}
	
	/**
	 * Parses each entry with Long.parseLong, so a non-numeric entry throws NumberFormatException.
	 * An empty array gives an empty result.
	 */
	public static long[] getAsLongArray(String[] input) {
		long[] output = new long[ input.length ];
		
		for( int i = 0; i < input.length; i++ ) {
			output[i] = Long.parseLong( input[i] );
		}
		
		return output;
	}
	
	public static void checkIfSlideShowOperationValid( Long dbId, ZDBRequest req ) throws Exception {
		
		Long dbOwnerZUID = ZDBSecurityAPI.getDBOwnerZUID( dbId, req );
		
		// Throws not-authorised unless the caller owns the database and the owner's PERM_PUBLISH
		// action is not restricted. Only after that is the owner's plan checked through the
		// payment API.
		if( !ZDBSecurityAPI.isDBOwner( dbId, req ) ||
			!ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner
				( 
					dbOwnerZUID, 
					dbId, 
					req, 
					"PERM_PUBLISH"
				)
		) {
			
			ZDBCommonExceptionAPI.throwNotAuthorized( 
				I18NAPI.getValForRequest( 
					req, 
					"zrpt.metadata.throw_exception.to_do_operation" 
				), 
				""
			);
		}
		
		ZDBPaymentAPI.isSlideshowAllowed( 
			dbOwnerZUID, 
			req
		);
	}
	
	public static void checkIfSlideShowOperationValid( Long dbId, String[] viewIds, ZDBRequest req ) throws Exception {
				
		// checks if slideshow is allowed
		checkIfSlideShowOperationValid( dbId, req );
		// Every view id is parsed to long and must belong to dbId. A non-numeric id throws
		// NumberFormatException before the database check.
		ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB( 
				getAsLongArray( viewIds ), 
				dbId, 
				req
			);
	}

	public static void checkIfSlideShowOperationValid( Long dbId, String[] viewIds, String slideName, ZDBRequest req ) throws Exception {
				
		// checks if slideshow is allowed, views passed belong to the same db
		checkIfSlideShowOperationValid( dbId, viewIds, req );
		
		// checks if the slide name already exists
		throwIfSlideNameAlreadyExists( slideName, dbId );
	}
	
	/**
	 * For an existing slideshow: checks the caller's rights, then that the slide row is in this
	 * database.
	 */
	public static void checkIfSlideShowOperationValid( Long dbId, Long slideId, ZDBRequest req ) throws Exception {
				
		// checks if slideshow is allowed
		checkIfSlideShowOperationValid( dbId, req );
		
		checkIfSlideBelongsToDB( dbId, slideId );
	}
	
	public static void checkIfSlideShowOperationValid( Long dbId, String[] viewIds, ZDBRequest req, Long slideId ) throws Exception {
		checkIfSlideShowOperationValid( dbId, viewIds, req );
		checkIfSlideBelongsToDB( dbId, slideId );
	}

	public static void checkIfSlideShowOperationValid( Long dbId, String[] viewIds, String slideName, ZDBRequest req, Long slideId ) throws Exception {
				
		// checks if slideshow is allowed, views passed belong to the same db
		checkIfSlideShowOperationValid( dbId, viewIds, req );
		
		// checks if the slide belongs to the db
		checkIfSlideBelongsToDB( dbId, slideId );
		
		// checks if the slide name already exists with a different slide id
		throwIfSlideNameAlreadyExists( slideName, slideId, dbId );
	}
	
	/**
	 * The slide id is passed as a string. If ZRCheckSlidePresentInDB returns no row, the slide is
	 * not in this database and SLIDESHOW_NOT_BELONGS_TO_DB is thrown.
	 */
	public static void checkIfSlideBelongsToDB( Long dbId, Long slideId ) throws Exception {
		String sql = SQLQueryAPI.getSQLString( 
				"ZRCheckSlidePresentInDB", 
				new Object[][] { 
					{ "SLIDEID", slideId.toString() }, 
					{ "DBID", dbId }
				} 
		);
		Object[] result = SQLQueryAPI.getFirstResultAsArray( sql, new RptSQLAdapter( dbId ) );
		if( result == null ) {
			throw new ZDBException( ZDBSecurityErrorCodes.SLIDESHOW_NOT_BELONGS_TO_DB );
		}
	}
	
	
	/**
	 * Returns {slideId, viewId, position} rows for the ZDBAddSlideshowViews insert. Positions run
	 * 0, 1, 2 and so on over the live views in the caller's order. Example: ids 5, 9, 7 where 9 is
	 * not live give {s, 5, 0} and {s, 7, 1}.
	 */
	public static Object[][] getViewVsSlidesArray(String[] viewIds, long slideId, Long dbId) throws Exception{
		
		/* Keeps only the view ids that are live in the DB, in the order they were passed */
		
		Object[][] viewIdVsSlideId = new Object[viewIds.length][3];
		
		String query = SQLQueryAPI.getSQLString( "ZDBGetLiveViewIDS", new Object[][]{{"VIEWIDS",viewIds},{"DBID",dbId}} );
		ArrayList viewIdsList = SQLQueryAPI.getAsList( query, 1, new RptSQLAdapter( dbId ) );
		
		ArrayList orderedList = new ArrayList();
		// If none of the ids is live, the slideshow would have no views, so
		// SLIDESHOW_VIEWLIST_CANNOTBEEMPTY is thrown.
		if (viewIdsList.isEmpty())
		{
			throw new ZDBException(ZDBCommonErrorCodes.SLIDESHOW_VIEWLIST_CANNOTBEEMPTY);
		}
		for (int u = 0, len = viewIds.length; u < len; u++)
		{
			 // The parsed id is boxed to Long for contains, so the query's first column must come
			 // back as Long values. An id repeated in viewIds is kept each time it appears.
			 if (viewIdsList.contains(Long.parseLong(viewIds[u]))) 
			 {
				orderedList.add(viewIds[u]);
			 }
		}
		int i = 0;
		for (Iterator it = orderedList.iterator(); it.hasNext();) 
		{
			String viewId = it.next().toString();
			viewIdVsSlideId[i][0] = slideId;
			viewIdVsSlideId[i][1] = Long.parseLong(viewId);
			viewIdVsSlideId[i][2] = i;
			i++;
		}
		// The array was sized for every passed id; copyOf trims it to the number of live views
		// actually placed.
		return Arrays.copyOf(viewIdVsSlideId, i);
	}
	
	/**
	 * The query runs with a null adapter. Any row means the name is taken and
	 * SLIDENAME_ALREADY_EXISTS is thrown, so the method returns false only when the name is free
	 * and never returns true.
	 */
	public static boolean throwIfSlideNameAlreadyExists( String slideName, long dbId ) throws Exception {
		String query = SQLQueryAPI.getSQLString( 
				"ZDBDuplicateSlideNameCheck", 
				new Object[][] { 
					{ "SLIDENAME", slideName }, 
					{ "DBID", Long.valueOf( dbId ) }
				} 
			);
		if( SQLQueryAPI.getFirstResultAsArray( query, null ) != null ) {
			throw new ZDBException( SLIDENAME_ALREADY_EXISTS );
		}
		return false;
	}
	
	/**
	 * Same contract as the two-argument version, but the template also receives SLIDEID. Returns
	 * false only when no clashing row is found.
	 */
	public static boolean throwIfSlideNameAlreadyExists( String slideName, long slideId, long dbId ) throws Exception {
		String query = SQLQueryAPI.getSQLString( 
				"ZDBDuplicateSlideNameCheckWithSlideId", 
				new Object[][] { 
					{ "SLIDENAME", slideName }, 
					{ "SLIDEID", slideId }, 
					{ "DBID", Long.valueOf( dbId ) }
				} 
			);
		if( SQLQueryAPI.getFirstResultAsArray( query, null ) != null ) {
			throw new ZDBException( SLIDENAME_ALREADY_EXISTS );
		}
		return false;
	}
	
	public static JSONObject addSlideshow( 
			final String[] viewIds, 
			final Long dbId, 
			final String slideName, 
			final boolean privateLink 
	) throws Exception {
		final JSONObject newSlideInfoObject = new JSONObject();
		// The sequence id, the key and the view rows are all prepared before the transaction. An
		// empty or fully dead view list therefore throws before anything is written.
		final Long slideId = ZDBMetaDataUtil.getNextSeqGenValue("ZDBSlideshow.ID");
		// The key comes from EmbedCodeController.encrypt over the slide id and the current time in
		// milliseconds, so keys from later calls differ.
		final String slideKey = EmbedCodeController.encrypt( slideId.toString(), String.valueOf( System.currentTimeMillis() ) );
		final Object[][] viewIdVsSlideId = ZDBReportClientAPIUtil.getViewVsSlidesArray( 
				viewIds, 
				slideId.longValue(), 
				dbId 
			);
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
					SQLQueryAPI.executeUpdate( 
							"ZDBAddSlideshow", 
							new Object[][] { 
								{ "ID", slideId }, 
								{ "SLIDENAME", slideName }, 
								{ "PRIVATELINK", Boolean.valueOf( privateLink ) }, 
								{ "KEY", slideKey }, 
								{ "DBID", dbId } 
							},
							new RptSQLAdapter( dbId )
						);
					SQLQueryAPI.executeUpdate( 
							"ZDBAddSlideshowViews",
							new Object[][] { { "SLIDEVIEWSINFO", viewIdVsSlideId } },  
							new RptSQLAdapter( dbId )
						);
					return true;
			}
		};
		// The slide row and its view rows are inserted in a new transaction of their own, separate
		// from any transaction the caller holds.
		ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
		// The reply array is [id as string, name, private-link flag, key, number of live views
		// inserted].
		JSONArray newSlideInfoArray = new JSONArray();
		newSlideInfoArray.put( slideId.toString() );
		newSlideInfoArray.put( slideName );
		newSlideInfoArray.put( privateLink );
		newSlideInfoArray.put( slideKey );
		newSlideInfoArray.put( viewIdVsSlideId.length );
		newSlideInfoObject.put( "newSlide", newSlideInfoArray );
		return newSlideInfoObject;
	}
	
	public static JSONObject regenerateSlideKey( 
			final Long slideId, 
			final Long dbId 
	) throws Exception {
		final JSONObject newSlideKey = new JSONObject();
		final String slideKey = EmbedCodeController.encrypt( slideId.toString(), String.valueOf( System.currentTimeMillis() ) );
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception {
					SQLQueryAPI.executeUpdate( 
						"ZDBRegenerateSlideKey", 
						new Object[][] { 
							{ "SLIDEKEY", slideKey }, 
							{ "ID", slideId }
						},
						new RptSQLAdapter( dbId ),
						true
					);
					return true;
				}
			};
			// A fresh key replaces the stored one for this slide id in a new transaction. dbId
			// only selects the adapter, and the new key is returned as newKey.
			ZDBPackageAccessUtil.invokeInNewTransaction( iit, null );
			newSlideKey.put( "newKey", slideKey );
			return newSlideKey;
	}
	
	public static void editSlideshow( 
			final String[] viewIds, 
			final Long slideId, 
			final Long dbId, 
			final String slideName, 
			final boolean privateLink 
	) throws Exception {
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception {
					// The view rows are built inside the transaction, so an empty live list throws
					// before the slideshow row is updated.
					final Object[][] viewIdVsSlideId = ZDBReportClientAPIUtil.getViewVsSlidesArray( 
							viewIds, 
							slideId.longValue(), 
							dbId 
						);
					SQLQueryAPI.executeUpdate( 
						"ZDBUpdateSlideshow", 
						new Object[][] { 
							{ "ID", slideId }, 
							{ "SLIDENAME", slideName }, 
							{ "PRIVATELINK", Boolean.valueOf( privateLink ) }
						},
						new RptSQLAdapter( dbId )
					);
					// The view list is replaced, not diffed: all old view rows of the slide are
					// deleted before the new ordered rows are inserted.
					SQLQueryAPI.executeUpdate( 
						"ZDBDeleteSlideshowViews", 
						new Object[][] { 
							{ "ID", slideId }  
						},
						new RptSQLAdapter( dbId )
					);
					SQLQueryAPI.executeUpdate( 
						"ZDBAddSlideshowViews",
						new Object[][] { { "SLIDEVIEWSINFO", viewIdVsSlideId } },  
						new RptSQLAdapter( dbId )
					);
					return true;
				}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction( iit, null );
	}
	
	/**
	 * The id string is passed to ZDBDeleteSlideshow as given, without parsing, in a new
	 * transaction.
	 */
	public static void deleteSlideshow( 
			final String slideIDString, 
			final Long dbId 
	) throws Exception {
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception {
					SQLQueryAPI.executeUpdate( 
						"ZDBDeleteSlideshow", 
						new Object[][] { 
							{ "ID", slideIDString }
						},
						new RptSQLAdapter( dbId )
					);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction( iit, null );
	}
	
	/**
	 * Stores RECENT_USED_COLORS for the given ZUID in a transaction; updateRecentColos does the
	 * same with its parameters in a different order.
	 */
	public static void updateRecentColors( final String colorString, final Long zuId, final ZDBRequest rqst ) throws Exception{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBUserProps.updateUserProp("RECENT_USED_COLORS", colorString, zuId, rqst);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit,null);
	}
	
	public static void setCacheControlHeaders(
			HttpServletResponse response, 
			String contentType, 
			String cacheControl, 
			String pragma, 
			long expires) 
	{
		response.setHeader("Content-Type", contentType);
		response.setHeader("Cache-Control", cacheControl);
		response.setHeader("Pragma", pragma);
		// expires is a millisecond epoch time, which setDateHeader writes as an HTTP date.
		response.setDateHeader("Expires", expires);
	}
	
	/**
	 * Builds the SCRITERIA fragment. An empty text gives (1=1), which matches every row; otherwise
	 * the escaped text is wrapped in % and matched against name or description. Example: sales
	 * gives ((zdbd.NAME LIKE '%sales%')OR (zdbd.DESCRIPTION LIKE '%sales%')). The templates must
	 * alias the table as zdbd.
	 */
	private static String getValueForSearchCriteria(String searchtext)
	{
		if("".equals(searchtext))
		{
			return "(1=1)";
		}
		else
		{
			searchtext = '%' + EscapeUtil.escSplCharsAsSQLForLike( searchtext ) + '%';
			
			return "((zdbd.NAME LIKE '" + searchtext + "')OR (zdbd.DESCRIPTION LIKE '" + searchtext + "'))";
		}
	}
	
	/**
	 * Public databases are read from the shared namespace SHAREINFONAMESPACEZSOID, filtered by the
	 * allowed creating services and the search fragment, starting at fromIndex.
	 */
	public static ArrayList<Object[]> getPublicDbList(final Integer fromIndex, final String searchtext) throws Exception{
		String search = getValueForSearchCriteria(searchtext);
		
		String sql = SQLQueryAPI.getSQLString("ZDBGetPublicDatabases",
			      new Object[][] {{"SERVICECRITERIA", ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()},{"SCRITERIA",search},{"FROMINDEX",fromIndex}});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	 }

	
	/**
	 * Uses the same service and search criteria as getPublicDbList, but through the
	 * ZDBRecentPublicDatabasesCount template, returning its first value.
	 */
	public static Object getRecentPublicDbCount(final String searchtext) throws Exception{
		String search = getValueForSearchCriteria(searchtext);
		
		String sql = SQLQueryAPI.getSQLString("ZDBRecentPublicDatabasesCount",
			      new Object[][] {{"SERVICECRITERIA", ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()},{"SCRITERIA",search}});
		return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	 }
	
	/**
	 * Same criteria as the recent count, through ZDBPublicDatabasesCount; it returns the first
	 * value, or whatever getFirstValue gives for no row.
	 */
	public static Object getPublicDbCount(final String searchtext) throws Exception{
		String search = getValueForSearchCriteria(searchtext);
		
		String sql = SQLQueryAPI.getSQLString("ZDBPublicDatabasesCount",
			      new Object[][] {{"SERVICECRITERIA", ZDBMetaDataUtil.getAllowedDBsToListBasedOnCreatedByServices()},{"SCRITERIA",search}});
		return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
	 }	

	
	/**
	 * This and the user and owner wrappers below each run one ZRDBUserUtil or ZDBShareAPI call
	 * through invokeInNewTransaction, so the change is committed on its own and not in the
	 * caller's transaction.
	 */
	public static void addDBUsers(final String[] emailIdArray,final Long dbId,final ZDBRequest req,final String zdbAction) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZRDBUserUtil.addDbUser(emailIdArray, dbId,req,zdbAction);
					
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	public static void deleteDBUsers(final String[] emailIdArray,final Long dbId,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZRDBUserUtil.removeDbUser(emailIdArray, dbId,req);
	
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	
	/** Inside the caller's transaction (isInTransaction) the users are removed in it, otherwise in a new one. */
	public static void deleteDBUsers(String[] emailIdArray, Long dbId, ZDBRequest req, boolean isInTransaction) throws Exception
	{
		if(isInTransaction)
		{
			ZRDBUserUtil.removeDbUser(emailIdArray, dbId, req);
		}
		else
		{
			deleteDBUsers(emailIdArray, dbId, req);
		}
	}
	
	public static void activateDBUser(final String[] emailIdArray,final Long dbId,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZRDBUserUtil.activateUsers(emailIdArray, dbId,req);

				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	
	public static void deActivateDBUser(final String[] emailIdArray,final Long dbId,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZRDBUserUtil.deactivateUsers(emailIdArray, dbId,req);

				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	public static void migrateUserDBToNewModel(final Long ownerZuId, final ZDBRequest req, final Long dbId) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZRDBUserUtil.migrateDbResource(ownerZuId,req);
				
				DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
				// The zdb.db.resource.first.visit prop marks that the admin was already added. It
				// is read from the cached DBConfig, so on later calls only the resource migration
				// repeats.
				if (dbConf.getDBProp("zdb.db.resource.first.visit") == null) {
					ZRDBUserUtil.addAdminToDbUserList(req, dbId);
					AdminAction.addDBProps("zdb.db.resource.first.visit", "true", dbId, req);
				}

				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	public static void addDBOwner(final Long dbId,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBShareAPI.addDBOwners(req, dbId);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	public static void removeDBOwner(final Long dbId,final ZDBRequest req) throws Exception
	{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{
				ZDBShareAPI.removeDBOwners(req,dbId);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);				
	}
	
	public static void setNotificationPref( final ZDBRequest rqst, final Long zuId ) throws Exception
	{
		ZDBPackageAccessUtil.invokeInTransaction( 
				callBackData -> {
			
						// Each of SHARE, GROUPS, DISCUSSIONS and SCHEDULEFAIL that is present sets
						// one preference, passed as 1, 2, 5 and 4 respectively; absent parameters
						// leave theirs unchanged. Boolean.parseBoolean turns anything but true, in
						// any case, into false.
						if( rqst.getParameter("SHARE") != null ) {
							ZRNotificationUtil.setUserNotificationPreferences(
								1,
								Boolean.parseBoolean( 
										rqst.getParameter("SHARE")
								),
								zuId, 
								rqst.getDomainName() 
							);
						}
						if( rqst.getParameter("GROUPS") != null ) {
							ZRNotificationUtil.setUserNotificationPreferences(
								2,
								Boolean.parseBoolean( 
										rqst.getParameter("GROUPS")
								),
								zuId, 
								rqst.getDomainName() 
							);
						}
						if( rqst.getParameter("DISCUSSIONS") != null ) {
							ZRNotificationUtil.setUserNotificationPreferences(
								5,
								Boolean.parseBoolean( 
										rqst.getParameter("DISCUSSIONS")
								),
								zuId, 
								rqst.getDomainName() 
							);
						}
						if( rqst.getParameter("SCHEDULEFAIL") != null ) {
							ZRNotificationUtil.setUserNotificationPreferences(
								4,
								Boolean.parseBoolean( 
										rqst.getParameter("SCHEDULEFAIL")
								),
								zuId, 
								rqst.getDomainName() 
							);
						}
						return true;
					}, 
					null 
				);
	}
	
	public static void addRemoveDBAsFavourite(
		final boolean isFavourite,
		final long dbId,
		final ZDBRequest req
	) throws Exception {
		
		// Only owners, or users with any view of the database shared to them, may change the
		// favourite; others get a not-authorised exception before anything is written.
		boolean isDBOwnedOrShared = ZDBSecurityAPI.isDBOwnerOrAnyViewsShared( dbId, req );
		if( !isDBOwnedOrShared ) {
			String operation = I18NAPI.getValForRequest( req, "zrpt.metadata.throw_exception.to_do_operation" );
			ZDBCommonExceptionAPI.throwNotAuthorized( operation, null );
		}
		
		final long zuId = ZDBSecurityAPI.getZUID();
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist( Long.valueOf(zuId) );
		
		String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser( zuId );
				
		// In the common-space model the favourite is written to the org namespace, or to
		// SHAREINFONAMESPACEZSOID when the org lookup returns -9753, and then mirrored to the
		// user's default space if that space is different. Otherwise it is written to the default
		// space only.
		if (ZRDefaultOrgSpaceUtil.isCommonSpaceModel( ))
		{
			String nameSpace = null;
			if (zsoId.longValue() == -9753L) {
				nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
			} else {
				nameSpace = zsoId.toString();
			}
			
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				public boolean executeCode(Object callBackData) throws Exception
				{
						// The namespace reaches the callback as a one-element callBackData array,
						// and this local shadows the outer nameSpace.
						String nameSpace = (String)((Object[])callBackData)[0];
						if (isFavourite) {
							SQLQueryAPI.executeUpdate( 
								"ZRAddDBAsFavourite", 
								new Object[][] { 
									{ "DBID", dbId },
									{ "USER_ZUID", zuId }
								}, 
								new RptSQLAdapter( nameSpace ), 
								true
							);
						} else {
							SQLQueryAPI.executeUpdate( 
								"ZRRemoveDBAsFavourite", 
								new Object[][] { 
									{ "DBID", dbId }, 
									{ "USER_ZUID", zuId } 
								}, 
								new RptSQLAdapter( nameSpace )
							);
						}
						return true;
				}
			};
			ZDBPackageAccessUtil.invokeInTransaction( iit, new Object[] {nameSpace} );
			
			// A null default space, or one equal to the namespace just written, skips the mirror
			// so the same row is not written twice.
			if (defaultSpace != null && !nameSpace.equals(defaultSpace))
			{
				ZDBPackageAccessUtil.InvokeInsideTransaction iit1 = new ZDBPackageAccessUtil.InvokeInsideTransaction()
				{
					public boolean executeCode(Object callBackData) throws Exception
					{
							String defaultSpace = (String)((Object[])callBackData)[0];
							if (isFavourite) {
								SQLQueryAPI.executeUpdate( 
									"ZRAddDBAsFavourite", 
									new Object[][] { 
										{ "DBID", dbId }, 
										{ "USER_ZUID", zuId }
									}, 
									new RptSQLAdapter( defaultSpace ), 
									true
								);
							} else {
								SQLQueryAPI.executeUpdate( 
									"ZRRemoveDBAsFavourite", 
									new Object[][] { 
										{ "DBID", dbId }, 
										{ "USER_ZUID", zuId } 
									}, 
									new RptSQLAdapter( defaultSpace )
								);
							}
							return true;
					}
				};
				ZDBPackageAccessUtil.invokeInTransaction( iit1, new Object[] {defaultSpace} );
			}
		
		}
		
		else
		{
		
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				public boolean executeCode(Object callBackData) throws Exception
				{
						String defaultSpace = (String)((Object[])callBackData)[0];
						if (isFavourite) {
							SQLQueryAPI.executeUpdate( 
								"ZRAddDBAsFavourite", 
								new Object[][] { 
									{ "DBID", dbId },
									{ "USER_ZUID", zuId }
								}, 
								new RptSQLAdapter( defaultSpace ), 
								true
							);
						} else {
							SQLQueryAPI.executeUpdate( 
								"ZRRemoveDBAsFavourite", 
								new Object[][] { 
									{ "DBID", dbId }, 
									{ "USER_ZUID", zuId } 
								}, 
								new RptSQLAdapter( defaultSpace )
							);
						}
						return true;
				}
			};
			ZDBPackageAccessUtil.invokeInTransaction( iit, new Object[] {defaultSpace} );
		}
	}
	
	public static ArrayList getDBFavouriteList() throws Exception{

		final long zuId = ZDBSecurityAPI.getZUID();
		
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist( Long.valueOf(zuId) );
		String nameSpace = null;
		
		// Mirrors the namespace choice that addRemoveDBAsFavourite writes first: the default space
		// outside the common-space model, otherwise the org namespace, or the shared one when the
		// lookup returns -9753.
		if (!ZRDefaultOrgSpaceUtil.isCommonSpaceModel( ))
		{
			 nameSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
		}
		else if (zsoId.longValue() == -9753L) {
			nameSpace = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
		} else {
			nameSpace = zsoId.toString();
		}
		
		String sql = SQLQueryAPI.getSQLString("ZRGetDBFavourites",new Object[][]{{"USER_ZUID",Long.valueOf(zuId)}});		
		// Returns the first column of each ZRGetDBFavourites row for the caller's ZUID.
		ArrayList DBFavouriteList = SQLQueryAPI.getAsList(sql,1, new RptSQLAdapter(nameSpace));
		
		return DBFavouriteList;

		
	}
	/**
	 * Delegates to add or remove the favourite for the given view by flag; no ownership check is
	 * made here.
	 */
	public static void addRemoveViewAsFavourite(final boolean isFavourite,final long dbId,final long objId,final ZDBRequest req) throws Exception {
		
			
			if (isFavourite) {
				ZRAPIViewUtil.addFavouriteView(req, dbId, objId);
			} else {
				ZRAPIViewUtil.removeFavouriteView(req, dbId, objId);
			}
		
	
	}
	
	
	/**
	 * Method to fetch all the settings page details of a DB
	 * @param dbId
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getDBSettings(Long dbId,ZDBRequestHttpImpl req) throws Exception{
		
		// Only a database owner may read the settings; others get a not-authorised exception
		// before the config is loaded.
		boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId,req);
		if(!isDBOwner){
				ZDBCommonExceptionAPI.throwNotAuthorized( null, null );
		}
		JSONObject dbSettingsJSON = new JSONObject();

		DBConfig dc = ZDBCacheAPI.getDBConfig(dbId,req );
		// ENABLEWEEKMODE comes from a per-user global rollout check on zdb.enable.Jan1week1Mode,
		// not from a DB prop.
		Boolean isJan1week1Enabled = ZDBGlobalSettings.isNewImplmn( req.getZUID(), "zdb.enable.Jan1week1Mode" );

		String[] dbDetStrArr = getDBDetStringArr(dc,req,dbId);
		String[] dbSettingsKeys = new String[]{"DBNAME","DBID","DBDESC","CREATEDTIME","DBOWNEREMAIL","LASTCONFIGMODTIME","ISPUBLIC","ISDEFAULTDB","CURWEEKSTART","DEFAULTNULLVALUE",
				"STARTMONTH","YEARFORMAT","ISDBOWNERNOTADMIN","SHOWHIDDENCOLSINREPORTCREATION","WEEKYEARFORMAT","WEEKMODE","ENABLEWEEKMODE"};
		// Keys and values are paired by position, so any change to getDBDetStringArr's order must
		// be matched here. Example: DBNAME takes element 7, CURWEEKSTART element 0 and
		// ISDBOWNERNOTADMIN element 6.
		String[] dbSettingsValues = new String[]{dbDetStrArr[7],dbDetStrArr[9],dbDetStrArr[8],dbDetStrArr[10],dbDetStrArr[4],dbDetStrArr[11],dbDetStrArr[12],dbDetStrArr[5],dbDetStrArr[0],dbDetStrArr[1],
				dbDetStrArr[2],dbDetStrArr[3],dbDetStrArr[6],dbDetStrArr[13],dbDetStrArr[14],dbDetStrArr[15],isJan1week1Enabled.toString()};
		createJSONInfo(dbSettingsJSON, dbSettingsKeys, dbSettingsValues);
		return dbSettingsJSON;
	}
	
	/**
	 * Returns the database configuration as an array of strings.
	 *
	 */
	public static String[] getDBDetStringArr(DBConfig dc, ZDBRequestHttpImpl req,Long dbId) throws Exception{
		// Builds sixteen strings in fixed positions: weekStart, defaultValue, startMonth,
		// startYear, ownerEmail, isDefaultDB, isDBOwnerNotDBAdmin, name, description, id, created
		// time, config modified time, public flag, hidden-columns flag, week-year format and week
		// mode. Unset props get defaults: 1, empty, 1, 1, and then true, 0 and 1.
		String weekStart = dc.getDBProp("USE_WEEK_MODE");
		
		if ( weekStart == null ) {
			weekStart = "1";
		}
		
		 String defaultValue = dc.getDBProp( "DEFAULT_NULL_VALUE" );
		 if( defaultValue == null ) {
			 defaultValue = "";
		 }
		 
		 String showHiddenColsInReportCreation = dc.getDBProp("SHOW_HIDDEN_COLS_IN_REPORT_CREATION");
		 if (showHiddenColsInReportCreation == null) 
		 {
				showHiddenColsInReportCreation = "true";
		 }
			 
		 String startMonth = dc.getDBProp("FISCAL_START_MONTH");
		 
		 String startYear = dc.getDBProp("FISCAL_YEAR_FORMAT");
		 // An unset fiscal start month also forces the year format to 1, even if
		 // FISCAL_YEAR_FORMAT is stored. This matches updateDBSettings, which deletes both keys
		 // when the month goes back to 1.
		 if(startMonth == null) {
			 startMonth = "1";
			 startYear = "1";
		 }
		 else if(startYear == null)
		 {
			 startYear = "1";
		 }
		 
		 String weekYearFormat = dc.getDBProp( "WEEK_YEAR_FORMAT" );
		 
		 if( weekYearFormat == null ) {
			 weekYearFormat = "0";
		 }
		 
		 String weekMode = dc.getDBProp( "WEEK_MODE" );
		 if( weekMode == null ) {
			 weekMode = "1";
		 }
		 
		String ownerEmail = dc.getOwnerEmailId();
		 
		// The DEFAULTDB user prop holds a database id as text, with an empty string as the
		// fallback, and it is compared with this id's decimal string.
		String defaultDB = ZDBUserProps.getUserProp("DEFAULTDB",req,"");
		Boolean isDefaultDB = false;
		if (dbId.toString().equals(defaultDB))
			isDefaultDB = true;
		
		Boolean isDBOwnerNotDBAdmin = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
		Long confModTime = dc.getConfModTime();
		Long createdTime = dc.getDBCreatedTime();
		return new String[]{weekStart,defaultValue,startMonth,startYear,ownerEmail,isDefaultDB.toString(),isDBOwnerNotDBAdmin.toString(),dc.getDBName(),dc.getDBDesc(),dbId.toString(), createdTime.toString(),confModTime.toString(), dc.isDBPublic().toString(),showHiddenColsInReportCreation,weekYearFormat,weekMode};
	}
	
	/**
	 * Adds all the value with the corresponding keys to the JSONObject.<br>
	 * keys.length should be equal to values.length.
	 * 
	 * @param json
	 * @param keys
	 * @param values
	 */
	public static void createJSONInfo(JSONObject json,String[] keys,String[] values) throws Exception{
		if(keys.length != values.length){
			throw new ZDBException( ZDBCommonErrorCodes.KEYS_AND_VALUES_LENGTH_IS_NOT_SIMILAR);
		}
		
		// Values are stored as given, so flags such as ISPUBLIC reach the JSON as the text true or
		// false, not as JSON booleans.
		for(int i=0;i<keys.length;i++){
			json.put(keys[i], values[i]);
		}
	}
	
	/**
	 * return all the backup info of the db and make the JSONObject.
	 * 
	 * @param dbId
	 * @param req
	 * @return JSONObject
	 * @throws Exception
	 */
	public static JSONObject getDBBackupInfo(Long dbId,ZDBRequestHttpImpl req) throws Exception{
		// A failure anywhere in the try block, including the plan check isBackUpAllowed, sets
		// DONTSHOWBACKUP and a localised message. Entries already added before the failure stay in
		// the result.
		Boolean dontShowDBBackup = false; 
		String dontShowBackupMsg = "";
		JSONObject backupDBDlgInfo = new JSONObject();
		JSONObject scheduleInfoJson = new JSONObject();
		ArrayList<Object[]> backupInfo; 
		
		try
		{
			
			Long zuId = ZDBSecurityAPI.getZUID();
			ZDBPaymentAPI.isBackUpAllowed(zuId,true,req);
			
			// existing backup URLs of the DB
			backupInfo = ZDBBackupUtil.getBackupInfo(dbId);
			// Each backup row gives its version at element 0 and its creation time at element 2.
			// Rows become DB1, DB2 and so on in list order, and only the first, DB1, is flagged
			// LATEST.
			if(backupInfo.size() > 0){
                int size;
				Long createdTime;
				Date createdDate;
				Integer ver;
				ZDBDomainMap dm = req.getDomainMap();
				String backupURI = dm.getServerURL(req)+req.getReportsContextName()+ZDBBackupConstants.BACKUP_DOWNLOAD_URL;
				
				// The formatter uses the JVM default time zone and locale; the z pattern letter
				// prints the zone name.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss z");
				
				
				JSONObject backupURLs = new JSONObject();
				for(int i = 0, j=backupInfo.size();i<j;i++){
					
					Object[] backup = backupInfo.get(i);
					ver = (Integer)backup[0];
					createdTime = (Long)backup[2];
					createdDate = new Date(createdTime.longValue());
					String createdDateString = dateFormat.format(createdDate);
					
					
					// Each download URL carries DBID and VERSION as query parameters after the
					// server URL, the context name and the backup download path.
					String url = backupURI+"?DBID="+dbId+"&VERSION="+ver;
					JSONObject temp = new JSONObject();
					temp.put("URL", url);
					temp.put("CREATEDDATE", createdDateString);
					if(i==0){
						temp.put("LATEST", true);
						backupURLs.put("DB"+(i+1),temp);
					}else{
						backupURLs.put("DB"+(i+1),temp);
					}
				}
				backupDBDlgInfo.put("BACKUP_URLS", backupURLs);
				backupDBDlgInfo.put("BACKUP_URL_LENGTH", size=backupInfo.size());
			}
			
			// schedule info of the DB backup
			Object[] scheduleInfo = ZDBBackupUtil.getScheduleType("DBID", dbId);
			// Schedule elements 1, 2, 3, 5 and 6 fill the schedule fields; elements 0 and 4 are
			// not read. A non-null schedule also sets BACKUPENABLED.
			if(scheduleInfo != null){
				scheduleInfoJson.put("PERIODIC_UNIT", scheduleInfo[1]);
				scheduleInfoJson.put("CALENDAR_FREQ", scheduleInfo[2]);
				scheduleInfoJson.put("CALENDAR_TIME", scheduleInfo[3]);
				scheduleInfoJson.put("CALENDAR_DAY", scheduleInfo[5]);
				scheduleInfoJson.put("CALENDAR_DATE", scheduleInfo[6]);
				backupDBDlgInfo.put("SCHEDULEINFO", scheduleInfoJson);
				backupDBDlgInfo.put("BACKUPENABLED", true);
			}
			
		
		}
		catch(Exception e)
		{
			dontShowDBBackup = true;
			dontShowBackupMsg = I18NAPI.getValForRequest( req, "zrpt.pricing.err.backup_not_allowed" );
		}
		// This check is outside the try, so its failure propagates instead of turning into the
		// not-allowed message.
		backupDBDlgInfo.put("ISDBOWNERNOTADMIN", ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req));
		
		String[] backupKeys = new String[]{"DONTSHOWBACKUP","DONTSHOWBACKUPMSG","DBID"};
		String[] backupValues = new String[]{dontShowDBBackup.toString(),dontShowBackupMsg,dbId.toString()};
		createJSONInfo(backupDBDlgInfo, backupKeys, backupValues);
		
		
		return backupDBDlgInfo;
	}
	/**<br>
	 * This method is used to update the following settings related to dbs:<br>
	 * 1. DBNAME<br>
	 * 2. DBDESC<br>
	 * 3. CURWEEKSTART<br>
	 * 4. DEFAULTNULLVALUE<br>
	 * 5. ISDEFAULTDB<br>
	 * 6. STARTMONTH<br>
	 * 7. YEARFORMAT<br>
	 * 8. WEEKYEARFORMAT<br>
	 * 9. WEEKMODE<br>
	 * 10. SHOWHIDDENCOLSINREPORTCREATION
	 * @param dbID
	 * @param req
	 * @throws Exception
	 */
	public static void updateDBSettings(final Long dbID,final ZDBRequestHttpImpl req) throws Exception
	{	
		
		// All changes in JSONINFO run in one callback. Name and description are written to two
		// tables at once. Every other setting either becomes an upsert row {dbId, key, value} in
		// modDBProps or, when set to its default, a quoted key in the delete list.
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{	
				boolean dbPropChangeOccurred = false;
				
				String dbSettingsJSON =  req.getRequiredParam( "JSONINFO" );
				JSONObject modifiedJSONInfo = new JSONObject(dbSettingsJSON);
				
				DBConfig dc = ZDBCacheAPI.getDBConfig( dbID,req );
				String[] dbDetStrArr = getDBDetStringArr(dc,req,dbID);
				
				ArrayList<Object[]> modDBProps = new ArrayList<Object[]>();
				// The delete list starts as "(" so a length of 1 means nothing is queued, and a
				// comma is added before every key after the first. Example: CURWEEKSTART 1 and
				// WEEKMODE 1 give ('USE_WEEK_MODE','WEEK_MODE') once closed.
				StringBuilder deleteKey = new StringBuilder("(");
				
				ZAActivityLogInfo activityLogInfo = null;
				ZRAuditRule auditRule = null;
				// Audit info is set for each changed setting only when both the activity log
				// object and the audit rule are present.
				if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
				{
					activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
					auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
				}
				
				boolean hasDBName = modifiedJSONInfo.has("DBNAME");
				boolean hasDBDesc = modifiedJSONInfo.has("DBDESC");
				
				if( hasDBName || hasDBDesc){
					// Only an owner who is not a DB admin may change the name or description. The
					// permission check runs before anything else in this branch.
					ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbID,req," " + I18NAPI.getValForRequest( req, "zrpt.metadata.throw_exception.change_db_name_desc" ));
				
					// The current name and description from the config fill whichever field was
					// not sent, so one update template can always write both.
					String dbName = dbDetStrArr[7];
					String dbDesc = dbDetStrArr[8];
					
					// ZDBUpdateDBDesc is used when only the description changes. ZDBEditDBDetails
					// is used when the name changes, and only after validateDBName accepts it.
					// Each template has a share-table twin that runs in the shared namespace.
					String sqlQueryString = "ZDBUpdateDBDesc";
					String shareSqlQuery = "ZDBUpdateShareDBDesc";
					
					if(hasDBName){
						sqlQueryString = "ZDBEditDBDetails";
						shareSqlQuery = "ZDBEditShareDBDetails";
						dbName = modifiedJSONInfo.get("DBNAME").toString();
						ZDBMetaDataUtil.validateDBName(
							dbName, 
							ZDBSecurityAPI.getZUID(), 
							dbID 
						);
					}
					
					if(hasDBDesc){
						dbDesc = modifiedJSONInfo.get("DBDESC").toString();
					}
					
					dbDesc = dbDesc==null?"":dbDesc;
					
					SQLQueryAPI.executeUpdate(sqlQueryString, new Object[][] { {"DBID",dbID},{"DBNAME", dbName},{"DESC", dbDesc},{"MODTIME",Long.valueOf(System.currentTimeMillis())} }, null);
					SQLQueryAPI.executeUpdate(shareSqlQuery, new Object[][] { {"DBID",dbID},{"DBNAME", dbName},{"DESC", dbDesc},{"MODTIME",Long.valueOf(System.currentTimeMillis())} }, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
					
					// Flagged here through the overload without the request, in addition to the
					// flags raised at the end for prop changes.
					ZDBCacheAPI.setDBConfigModified(dbID);
					
					if(activityLogInfo != null && auditRule != null)
					{
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "DBNAME", dbName);
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "DBDESC", dbDesc);
					}
				}
				
				// USE_WEEK_MODE is stored only for values other than 1, since an unset prop
				// already reads back as 1 in getDBDetStringArr.
				if(modifiedJSONInfo.has("CURWEEKSTART")){
					String weekModeValue = modifiedJSONInfo.getString("CURWEEKSTART");
					String key = "USE_WEEK_MODE";
					if (weekModeValue.equals("1")){
						//delete the key
						if(deleteKey.length() != 1)
							deleteKey.append(",");
						deleteKey = deleteKey.append("'").append(key).append("'");
					}else{
						Object[] temp = new Object[] {dbID,key,weekModeValue};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "CURWEEKSTART", weekModeValue);
				}
				
				if(modifiedJSONInfo.has("WEEKYEARFORMAT")){
					String weekYearFormat = modifiedJSONInfo.getString("WEEKYEARFORMAT");
					String key = "WEEK_YEAR_FORMAT";
					if( weekYearFormat.equals("0")){
						//delete the key
						if(deleteKey.length() != 1) {
							deleteKey.append(",");
						}
						deleteKey = deleteKey.append("'").append(key).append("'");
					}else{
						Object[] temp = new Object[] {dbID,key,weekYearFormat};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null) {
						
						activityLogInfo.setActivityAdditionalInfo(
							auditRule.getAuditLogAction(), 
							"WEEKYEARFORMAT",
							weekYearFormat
						);
					}
				}
				
				if(modifiedJSONInfo.has("WEEKMODE")){
					String weekYearFormat = modifiedJSONInfo.getString("WEEKMODE");
					String key = "WEEK_MODE";
					if( weekYearFormat.equals("1")){
						//delete the key
						if(deleteKey.length() != 1) {
							deleteKey.append(",");
						}
						deleteKey = deleteKey.append("'").append(key).append("'");
					}else{
						Object[] temp = new Object[] {dbID,key,weekYearFormat};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null) {
						
						activityLogInfo.setActivityAdditionalInfo(
							auditRule.getAuditLogAction(), 
							"WEEKMODE",
							weekYearFormat
						);
					}
				}
				
				// Resetting the fiscal start month to 1 queues both FISCAL_YEAR_FORMAT and
				// FISCAL_START_MONTH for deletion; any other month is upserted alone.
				if(modifiedJSONInfo.has("STARTMONTH")){
					String startMonthValue = modifiedJSONInfo.getString("STARTMONTH");
					if (startMonthValue.equals("1")){
						//delete the key
						if(deleteKey.length() != 1)
							deleteKey.append(",");
						deleteKey = deleteKey.append("'").append("FISCAL_YEAR_FORMAT").append("'");
						deleteKey = deleteKey.append(",'").append("FISCAL_START_MONTH").append("'");
					}else{
						Object[] temp = new Object[] {dbID,"FISCAL_START_MONTH",startMonthValue};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "STARTMONTH", startMonthValue);
				}
				
				if(modifiedJSONInfo.has("YEARFORMAT")){
					String yearFormatValue = modifiedJSONInfo.getString("YEARFORMAT");
					String key = "FISCAL_YEAR_FORMAT";
					if (yearFormatValue.equals("1")){
						//delete the key
						if(deleteKey.length() != 1)
							deleteKey.append(",");
						deleteKey = deleteKey.append("'").append(key).append("'");
					}else{
						Object[] temp = new Object[] {dbID,"FISCAL_YEAR_FORMAT",yearFormatValue};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "YEARFORMAT", yearFormatValue);
				}
				
				// Here the default is the text true, so only a non-true value is stored and true
				// deletes the prop.
				if(modifiedJSONInfo.has("SHOWHIDDENCOLSINREPORTCREATION")){
					String showHiddenColsInReportCreation = modifiedJSONInfo.getString("SHOWHIDDENCOLSINREPORTCREATION");
					String key = "SHOW_HIDDEN_COLS_IN_REPORT_CREATION";
					if (showHiddenColsInReportCreation.equals("true")){
						//delete the key
						if(deleteKey.length() != 1)
							deleteKey.append(",");
						deleteKey = deleteKey.append("'").append(key).append("'");
					}else{
						Object[] temp = new Object[] {dbID,key,showHiddenColsInReportCreation};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SHOWHIDDENCOLSINREPORTCREATION", showHiddenColsInReportCreation);
				}
				
				if(modifiedJSONInfo.has("DEFAULTNULLVALUE")){
					String defaultNullValue = modifiedJSONInfo.getString("DEFAULTNULLVALUE");
					String key = "DEFAULT_NULL_VALUE";
					// Values over 100 characters are rejected with ERROR_WHILE_MODIFYING_DBPROP,
					// and an empty value deletes the prop.
					if( defaultNullValue.length() > 100 ) {
						throw new ZDBException( ZDBCommonErrorCodes.ERROR_WHILE_MODIFYING_DBPROP );
					}
					if ( defaultNullValue.equals("") ){
						//delete the key
						if(deleteKey.length() != 1)
							deleteKey.append(",");
						deleteKey = deleteKey.append("'").append(key).append("'");
					}
					else
					{
						Object[] temp = new Object[] {dbID,"DEFAULT_NULL_VALUE",defaultNullValue};
						modDBProps.add(temp);
					}
					
					dbPropChangeOccurred = true;
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "DEFAULTNULLVALUE", defaultNullValue);
				}
				
				// ISDEFAULTDB changes a user prop, not a DB prop, so it does not set
				// dbPropChangeOccurred and on its own raises no cache flag.
				if(modifiedJSONInfo.has("ISDEFAULTDB")){
					String defaultDB = modifiedJSONInfo.getString("ISDEFAULTDB");
					Long zuid = req.getZUID();
					if(defaultDB.equals("true"))
					{
						ZDBUserProps.updateUserProp("DEFAULTDB", dbID.toString(), zuid, req);
					}
					else
					{
						ZDBUserProps.deleteUserProps("DEFAULTDB", zuid);
					}
					
					if(activityLogInfo != null && auditRule != null)
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISDEFAULTDB", defaultDB);
				}
				
				// Upserts run before deletes. Either failure is logged with the database id and
				// rethrown as ERROR_WHILE_MODIFYING_DBPROP, which ends the callback.
				if( !modDBProps.isEmpty() ) {
					try { 
						SQLQueryAPI.executeUpdate("ZDBDBPropMulAdd", new Object[][] { { "MODIFIED", modDBProps } }, new RptSQLAdapter(dbID),true);
					} catch( Exception e ) {
						LOGGER.log( Level.SEVERE, "Error while modifying DB Prop for DBID" + dbID.toString() );
						throw new ZDBException( ZDBCommonErrorCodes.ERROR_WHILE_MODIFYING_DBPROP );
					}
				}
				// The closed list is passed in DELKEYS as a ready SQL fragment of quoted keys.
				if ( deleteKey.length() != 1 ) {
					try { 
						deleteKey.append(")");
						SQLQueryAPI.executeUpdate("ZDBDBPropMulDel", new Object[][] { { "DBID", dbID}, { "DELKEYS", deleteKey.toString() }}, new RptSQLAdapter(dbID),false);
					} catch( Exception e ) {
						LOGGER.log( Level.SEVERE, "Error while modifying DB Prop for DBID" + dbID.toString() );
						throw new ZDBException( ZDBCommonErrorCodes.ERROR_WHILE_MODIFYING_DBPROP );
					}
				}

				// The cache flags are raised once for all prop changes, and only when at least one
				// prop setting was present.
				if( dbPropChangeOccurred ) {
					ZDBCacheAPI.setDBConfigModified(dbID,req);
					
					ZDBCacheAPI.setConfigModifiedAtDBLevel(dbID,req);
				}
				
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit, null);
	}
	
	public static String makeDBDefault( final ZDBRequest req) throws Exception{
		// The previous default is read before the transaction and returned to the caller. The
		// callback reads it again into its own local.
		String previousDefaultDBId = ZDBUserProps.getUserProp("DEFAULTDB", req,"");	
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			public boolean executeCode(Object callBackData) throws Exception
			{		
				// The caller must be logged in and must pass checkForDBPerm on DBID before
				// DEFAULTDB is set or removed.
				ZDBSecurityAPI.checkAndThrowNeedsLoginException();
					
				String previousDefaultDBId = ZDBUserProps.getUserProp("DEFAULTDB", req,"");
				Boolean isAddDefaultDB =    req.getRequiredBooleanParam( "ISADDDEFAULTDB" );
			    Long dbId = req.getRequiredLongParam( "DBID" );
		
			    ZDBNavigation.checkForDBPerm(dbId, req);
			    Long zuid = ZDBSecurityAPI.getZUID();
						
				if(isAddDefaultDB == true){
					ZDBUserProps.updateUserProp("DEFAULTDB", dbId.toString(), zuid,req);
				}
				else
				{
					ZDBUserProps.deleteUserProps("DEFAULTDB", zuid);
				}
				
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(iit, null);
		
		return previousDefaultDBId;
	}
	
	public static void sendReportAbuseEmail( 
			final long objId, 
			String reason, 
			String ipAddr, 
			final String emailId, 
			String userAgent,
			boolean isView,
			ZDBRequest rqst
	) throws Exception {
		String subject = "Zoho Reports - Report Abuse" ;

		StringBuilder html = new StringBuilder();
		// Reason and user agent are passed through the filter named antisamyfilter_reports_comment
		// before they are placed in the table cells.
		XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(rqst,"antisamyfilter_reports_comment");
		String filteredUsrAgent = xssUtil.filterXSS(userAgent);
		String filteredReason = xssUtil.filterXSS(reason);
		
		html.append("<div>");
		html.append("<br>");
		html.append("<br>");
		html.append("<table style='font-size: 10pt; text-align: center; vertical-align: top' border='1' cellspacing='2' cellpadding='2'>");
		html.append("<tr style='background-color: lightgray;'>");
		
		// isView only switches the first header between View ID and Slide ID; objId fills that
		// column either way.
		html.append("<th>"+ (isView? "View ID":"Slide ID") +"</th>");
		html.append("<th>Reason</th>");
		html.append("<th>By</th>");
		html.append("<th>At</th>");
		html.append("<th>IP Address</th>");
		html.append("<th>User Agent</th>");
		html.append("</tr>");
		html.append("<td>" + objId + "</td>");	
		html.append("<td>" + filteredReason + "</td>");
		html.append("<td>" + emailId + "</td>");
		html.append("<td>" + new Date().toString() + "</td>");
		html.append("<td>" + ipAddr + "</td>");
		html.append("<td>" + filteredUsrAgent + "</td>");
		html.append("<tr>");
		html.append("</tr>");
		html.append("</table>");
		html.append("<br>");
		html.append("<br>");
		html.append("</div>");
		
		// The recipient is the global setting zr.reportabuse.sendto.emailid, falling back to the
		// support address from ZDBDomainAPI.
		ZDBMailUtil.send( 
			subject, 
			html.toString(), 
			ZDBGlobalSettings.get( 
					"zr.reportabuse.sendto.emailid", 
					ZDBDomainAPI.getSupportMailId() 
			), 
			"reports-noreply@mail.example", 
			"system_generated", 
			null 
		);
	}
	
	/** 
	 * This method returns a JSON Object -> prop names as keys and corresponding prop values as value array
	 * @param dbId
	 * @param zuId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getAllZiaInfoOfDBAsJSON(Long dbId,Long zuId)throws Exception {
		
		// When the database's org lookup returns -9753, an empty object is returned without any
		// query. The query otherwise runs in that org's namespace.
		Long zsoId = ZDBServiceOrgAPI.getZsoidFromDbid(dbId);
		if(zsoId.longValue() == -9753L) {
			return new JSONObject();
		}
		String sql = SQLQueryAPI.getSQLString( 
				"ZDBGetAllColumnsZiaDetails", 
				new Object[][] { 
					{ "DBID", dbId }
				} 
		);
		List<Object[]> result =  SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter( zsoId.toString() ) );
		
		//form JSON Object;
		JSONObject colInfo = new JSONObject();
		JSONArray keyArr = new JSONArray();
		
		keyArr.put("OBJID");
		keyArr.put("TABLE_NAME");
		keyArr.put("COLUMN_ID");
		keyArr.put("COLUMN_NAME");
		keyArr.put("SYNONYMS");
		keyArr.put("DEFAULT_FUNCTION");
		keyArr.put("COLUMN_PRIORITY");
		keyArr.put("COLUMN_DATATYPE");
		
		colInfo.put("key", keyArr);
		
		JSONArray colsArr = new JSONArray();
		// Each column row follows the key order, with the object id, column id and datatype turned
		// into strings. tableInfo is filled by getZiaTablePropsForDB.
		for(int i=0; i<result.size(); i++) {
			Object[] row = result.get(i);
			JSONArray jsonArrRow = new JSONArray();
			jsonArrRow.put(row[0].toString());    //objid;
			jsonArrRow.put(row[1]);		 //tablename
			jsonArrRow.put(row[2].toString());    	 //columnid;
			jsonArrRow.put(row[3]);      //columnname;
			jsonArrRow.put(row[4]);    //synonyms;
			jsonArrRow.put(row[5]);    //defFunc;
			jsonArrRow.put(row[6]);    //priority;
			jsonArrRow.put(row[7].toString()); //datatype
			colsArr.put(jsonArrRow);
		}
		
		colInfo.put("cols", colsArr);
		JSONObject jsonResult = new JSONObject();
		jsonResult.put("colInfo", colInfo);
		
		jsonResult.put("tableInfo", getZiaTablePropsForDB(dbId));
		return jsonResult;
	}
	
	public static void updateColsZiaInfoToDB(Long dbId,JSONArray modifiedCols ,ZDBRequest req) throws Exception{
		
		Set<Long> tablesModified = new HashSet<Long>();
		Long zsoId = ZDBServiceOrgAPI.getZsoidFromDbid(dbId);
		if(zsoId.longValue() == -9753L) {
			return;
		}
		int len = modifiedCols.length();
		for(int i=0;i<len;i++)
		{
			JSONObject curColInfo = modifiedCols.getJSONObject(i);
			// Missing or JSON-null synonyms and default function become empty strings, and a
			// missing priority becomes -1. tableID and colId are required.
			String colSyns = curColInfo.isNull("colSyns") ? "" : curColInfo.getString("colSyns");
			Long tableObjId = curColInfo.getLong("tableID");
			Long columnId = curColInfo.getLong("colId");
			ZDBSecurityAPI.validateIfObjIdBelongsToSameDB(tableObjId, dbId, req);
			// The table must belong to this database. A non-owner also needs CANREAD on the table
			// and permission for that column, or NOT_PERMITTED_OPERATION is thrown.
			if( 	
					!ZDBSecurityAPI.isDBOwner(dbId, req) && 
					(	!ZDBSecurityAPI.isOperationAllowedForUser(tableObjId, req.getZUID(), "CANREAD", req)
						||
						!ZDBSecurityAPI.isUserAllowedForColumnPerms(tableObjId, columnId, req)
					)
						
					
			) {
				throw new ZDBException( 
						NOT_PERMITTED_OPERATION, 
						new Object[] {
							ZDBSecurityAPI.getFullName(), 
							I18NAPI.getValForRequest( req, "zrpt.metadata.throw_exception.to_do_operation" ), 
							"" 
						}, 
						null 
				);
			}
			String defFunc = curColInfo.isNull("colDefFunc") ? "" : curColInfo.getString("colDefFunc");
			Integer colPriority = curColInfo.isNull("colPriority") ? -1 : curColInfo.getInt("colPriority");
			tablesModified.add(tableObjId);
			// The update template is keyed by COLID alone and runs in the org namespace. Touched
			// tables are collected in a set, so each gets one design-modified flag.
			String sql = SQLQueryAPI.getSQLString( 
					"ZDBUpdateColumnsZiaDetails", 
					new Object[][] { 
						{ "SYNONYMS", colSyns }, 
						{ "DEFFUNC", defFunc }, 
						{ "COLPRIORITY", colPriority },
						{ "COLID", columnId}
					} 
			);
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(zsoId.toString()));
		}
		// All touched tables are flagged in one call with a single timestamp; with no entries
		// nothing is flagged.
		if(tablesModified.size() > 0){
			Long[] tablesModifiedLong = new Long[tablesModified.size()];
			tablesModified.toArray(tablesModifiedLong);
			ZDBCacheAPI.setDesignModified(tablesModifiedLong, req,Long.valueOf(System.currentTimeMillis()));
		}
	}	
	
	public static void deleteRecentQuery(Long dbId, ZDBRequest req, Boolean deleteFromNLPQuery) throws Exception {
		Long zuId = req.getZUID();
		String sql;
		// With the flag true, one history entry named by QUERYHASH is removed; otherwise all of
		// the user's history for the database is removed. Both run in the user's common namespace.
		// A null flag throws on unboxing.
		if (deleteFromNLPQuery) {
			String nlpQueryhash = req.getRequiredParam("QUERYHASH");
			sql = SQLQueryAPI.getSQLString("ZDBDeleteNLPHistoryQuery", new Object[][] {
				{ "QUERYHASH", nlpQueryhash },
				{ "ZUID", zuId },
				{ "DBID", dbId }
			});
		} else {
			sql = SQLQueryAPI.getSQLString("ZDBDeleteAllNLPHistoryQueryForUser", new Object[][] { 
				{ "ZUID", zuId },
				{ "DBID", dbId }
			});
		}
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBGeneralUtil.getCommonNameSpaceForUser(zuId)));
	}

	public static void updateAccessControlSettings(Long zsoId, JSONObject modifiedJSONInfo, ZDBRequest req) throws Exception
	{
		
		// Each flag key present in the JSON is written only when it differs from the org's current
		// value, so an unchanged flag causes no write.
		if(modifiedJSONInfo.has("PUBLICSHARING_DISABLED")) {
			Boolean enable = modifiedJSONInfo.getBoolean("PUBLICSHARING_DISABLED");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isPublicSharingFeatureDisabled(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("PUBLICSHARING_DISABLED", enable, zsoId);
			}
		}
		if(modifiedJSONInfo.has("PRIVATELINK_DISABLED")) {
			Boolean enable = modifiedJSONInfo.getBoolean("PRIVATELINK_DISABLED");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("PRIVATELINK_DISABLED", enable, zsoId);
			}
		}
		if(modifiedJSONInfo.has("EMAILVIEW_DISABLED")) {
			Boolean enable = modifiedJSONInfo.getBoolean("EMAILVIEW_DISABLED");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isEmailFeatureDisabled(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("EMAILVIEW_DISABLED", enable, zsoId);
			}
		}
		
		if(modifiedJSONInfo.has("SHARE_RESTRICTION")) {
			Boolean enable = modifiedJSONInfo.getBoolean("SHARE_RESTRICTION");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForShare(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("SHARE_RESTRICTION", enable, zsoId);
			}
		}
		if(modifiedJSONInfo.has("PRIVATELINK_RESTRICTION")) {
			Boolean enable = modifiedJSONInfo.getBoolean("PRIVATELINK_RESTRICTION");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPvtLink(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("PRIVATELINK_RESTRICTION", enable, zsoId);
			}
		}
		if(modifiedJSONInfo.has("PUBLICVIEW_RESTRICTION")) {
			Boolean enable = modifiedJSONInfo.getBoolean("PUBLICVIEW_RESTRICTION");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPublicSharing(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("PUBLICVIEW_RESTRICTION", enable, zsoId);
			}
		}
		if(modifiedJSONInfo.has("EMAIL_RESTRICTION")) {
			Boolean enable = modifiedJSONInfo.getBoolean("EMAIL_RESTRICTION");
			if(!enable.equals(ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForEmail(zsoId))) {
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("EMAIL_RESTRICTION", enable, zsoId);
			}
		}

		// Trusted-domain lists are diffed against the stored list by domainsListForUpdateNDelete,
		// then passed as add rows and delete names to one update call per property.
		if(modifiedJSONInfo.has("SHARING_TRUSTED_DOMAINS")) {
			ArrayList<String> existingTrustedDomains = ZAOrgAccessRestrictUtil.getTrustedDomainsForShare(zsoId);
		
			JSONArray newOrgProps = modifiedJSONInfo.getJSONArray("SHARING_TRUSTED_DOMAINS");

			ArrayList domainsList = domainsListForUpdateNDelete(existingTrustedDomains, newOrgProps, zsoId);
			
			ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp("SHARING_TRUSTED_DOMAINS", (Object[][]) domainsList.get(0), (Object[]) domainsList.get(1), zsoId);
		}
		if(modifiedJSONInfo.has("PVTLINK_TRUSTED_DOMAINS")) {
			ArrayList<String> existingTrustedDomains = ZAOrgAccessRestrictUtil.getTrustedDomainsForPvtLink(zsoId);
		
			JSONArray newOrgProps = modifiedJSONInfo.getJSONArray("PVTLINK_TRUSTED_DOMAINS");
			
			ArrayList domainsList = domainsListForUpdateNDelete(existingTrustedDomains, newOrgProps, zsoId);
			
			ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp("PVTLINK_TRUSTED_DOMAINS", (Object[][]) domainsList.get(0), (Object[]) domainsList.get(1), zsoId);
		}
		if(modifiedJSONInfo.has("PUBLICVIEW_TRUSTED_DOMAINS")) {
			ArrayList<String> existingTrustedDomains = ZAOrgAccessRestrictUtil.getTrustedDomainsForPublicSharing(zsoId);
		
			JSONArray newOrgProps = modifiedJSONInfo.getJSONArray("PUBLICVIEW_TRUSTED_DOMAINS");
			
			ArrayList domainsList = domainsListForUpdateNDelete(existingTrustedDomains, newOrgProps, zsoId);
			ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp("PUBLICVIEW_TRUSTED_DOMAINS", (Object[][]) domainsList.get(0), (Object[]) domainsList.get(1), zsoId);
		}
		
		if(modifiedJSONInfo.has("EMAILVIEW_TRUSTED_DOMAINS")) {
			ArrayList<String> existingTrustedDomains = ZAOrgAccessRestrictUtil.getTrustedDomainsForEmail(zsoId);
		
			JSONArray newOrgProps = modifiedJSONInfo.getJSONArray("EMAILVIEW_TRUSTED_DOMAINS");
			
			ArrayList domainsList = domainsListForUpdateNDelete(existingTrustedDomains, newOrgProps, zsoId);
			
			ZAOrgAccessRestrictUtil.updateTrustedDomainsForProp("EMAILVIEW_TRUSTED_DOMAINS", (Object[][]) domainsList.get(0), (Object[]) domainsList.get(1), zsoId);
		}
		
	}

	/**
	 * Joins the entries with commas and no spaces. Example: [p, q] gives p,q; an empty array gives
	 * an empty string.
	 */
	public static String getDomainListAsStr(JSONArray newOrgProps) throws Exception {

		String newModifiedDomainsStr = "";
		
		for(int domain = 0;domain<newOrgProps.length();domain++) {
			if(domain > 0) {
				newModifiedDomainsStr+=",";
			}
			newModifiedDomainsStr += newOrgProps.getString(domain);
		}
		return newModifiedDomainsStr;
	}

	/**
	 * Returns a list of two entries: the domains to add (rows of domain and zsoId) and the domains to delete.
	 * @param existingDomains 
	 * @param newDomains 
	 * @return ArrayList {addDomains, delDomains}
	 */
	public static ArrayList<Object> domainsListForUpdateNDelete(ArrayList<String> existingDomains, JSONArray newDomains, Long zsoId) throws Exception {

		ArrayList<String> toAddDomainsList = new ArrayList<String>();
		ArrayList<String> toBeRemoveDomainsList = new ArrayList<String>();
		
		ArrayList<Object> domainsList = new ArrayList<>();
		// A new domain found in existingDomains is removed from that list and kept as it is; one
		// not found is queued to add. Example: existing [a, b] and new [b, c] add c and delete a.
		// A domain repeated in the new list matches only once, so its second copy is queued to
		// add.
		for(int i=0;i<newDomains.length();i++) {
			String domain = newDomains.getString(i);
			if (existingDomains == null || !existingDomains.remove(domain))
			{
				toAddDomainsList.add(domain);
			}
		}
		
		// The domains left in the passed list form the delete list, so the caller's list is
		// modified. A null list gives nothing to delete.
		if (existingDomains != null) {
			toBeRemoveDomainsList = existingDomains;
		}
	
		Object[][] addDomainsArray = new Object[toAddDomainsList.size()][2];
		for(int i=0;i<toAddDomainsList.size();i++) {
			addDomainsArray[i][0] = toAddDomainsList.get(i); 
			addDomainsArray[i][1] = zsoId;
		}
		// Add rows are {domain, zsoId} pairs, and the delete names are copied into a String array.
		String[] delDomains = Arrays.copyOf(toBeRemoveDomainsList.toArray(),toBeRemoveDomainsList.size(),String[].class);
		
		domainsList.add(addDomainsArray);
		domainsList.add(delDomains);
		return domainsList;
		
	}

	public static void updateIPControlSettings(Long zsoId,Object isIpRestrictEnable,Object ipRestrictForPublic,String[] addIps,String[] delIps,ZDBRequest req) throws Exception
	{
		
		if(isIpRestrictEnable != null)
	    {		
			ArrayList allowedIps = ZAOrgAccessRestrictUtil.getAllowedIPsForOrg(zsoId);
			boolean isEnabled = (boolean)(Boolean) isIpRestrictEnable; 
			
			if(isEnabled) {
				// Enabling IP restriction needs at least one stored allowed range or one incoming
				// range, or SECURITY_CONTROLS_IP_MANDATORY_ERROR is thrown. Disabling is always
				// written.
				if((allowedIps!=null && allowedIps.size() > 0) ||(addIps!=null && addIps.length >0)) 	
			
					ZAOrgAccessRestrictUtil.updateAccessPropForOrg("IPRESTRICT_ENABLE", isEnabled, zsoId);
				
				else
					 throw new ZDBException(ZDBReportAPIErrorCodes.SECURITY_CONTROLS_IP_MANDATORY_ERROR);
			}else{
				ZAOrgAccessRestrictUtil.updateAccessPropForOrg("IPRESTRICT_ENABLE", isEnabled, zsoId);
			}
	    }
		// A null argument leaves its setting alone. The flags are written before the ranges
		// change, and deletions run before additions.
		if(ipRestrictForPublic != null) {
			ZAOrgAccessRestrictUtil.updateAccessPropForOrg("IPRESTRICT_PUBLIC", (Boolean) ipRestrictForPublic, zsoId);
		}
		
		if(delIps != null) {
			ZAOrgAccessRestrictUtil.delIPRangesForOrg(delIps, zsoId);
		}
		
		if(addIps != null) {
			ZAOrgAccessRestrictUtil.addIPRangesForOrg(addIps, zsoId);
		}
		
	}

	public static void updatePhoneNoFromGS(ZDBRequest req) throws Exception
	{
		long ZuId=req.getZUID();
		String PhoneNo=req.getParam("PHONENO");
		String sqlQry = SQLQueryAPI.getSQLString("ZDBGetLeadStatus",new Object[][]{{"ZUID",Long.valueOf(ZuId)}},true);
		Object LeadStatus=SQLQueryAPI.getFirstValue(sqlQry,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		// The lead status for the ZUID is read from the shared namespace. With no row, a row with
		// status 4 is written. Below 2 the status is kept, 2 or 3 becomes 4, and any higher status
		// leaves the row untouched. The phone number is always stored encrypted.
		if(LeadStatus==null)
		{
			String query=SQLQueryAPI.getSQLString("AddorUpdatePhoneNo",new Object[][]{{"EMAILID",req.getEmailId()},{"LEADSTATUS",Integer.valueOf(4)},{"ZUID",Long.valueOf(ZuId)},{"PHONENO",EARUtil.encrypt(PhoneNo)}},true);
			SQLQueryAPI.executeUpdate(query,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		}
		else if(((Integer)LeadStatus).intValue()<2)
		{
			String qu=SQLQueryAPI.getSQLString("AddorUpdatePhoneNo",new Object[][]{{"EMAILID",req.getEmailId()},{"LEADSTATUS",LeadStatus},{"PHONENO",EARUtil.encrypt(PhoneNo)},{"ZUID",Long.valueOf(ZuId)}},true);
			SQLQueryAPI.executeUpdate(qu,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		}
		else if(((Integer)LeadStatus).intValue()==2||((Integer)LeadStatus).intValue()==3)
		{
			String query=SQLQueryAPI.getSQLString("AddorUpdatePhoneNo",new Object[][]{{"EMAILID",req.getEmailId()},{"LEADSTATUS",Integer.valueOf(4)},{"PHONENO",EARUtil.encrypt(PhoneNo)},{"ZUID",Long.valueOf(ZuId)}},true);
			SQLQueryAPI.executeUpdate(query,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		}
	}
	
	/**
	 * The name is always changed. The description is changed only when isUpdateDesc is true, and a
	 * null flag throws on unboxing.
	 */
	public static void renameOrgName(Long zsoId, String newOrgName, String newOrgDesc, Boolean isUpdateDesc) throws Exception
	{
		ZDBServiceOrgAPI.renameOrg(zsoId, newOrgName);
		if( isUpdateDesc )
			ZDBServiceOrgAPI.setOrgDescription(zsoId, newOrgDesc);
	}
	
	/**
	 * This method gets the details of the current user.
	 * This details includes
	 * 1.OrgName - Name of the org user belongs
	 * 2.ContactId
	 * 3.Language
	 * 4.Timezone
	 * @param req
	 * @return JSONObject
	 * @throws Exception
	 */
	public static JSONObject getJSONResponseForGettingStartedUserInfo( ZDBRequest req ) throws Exception
	{
		JSONObject userDetailJson = new JSONObject();
		
		// The org name is looked up from whatever zsoId getIfZsoIdExist returns for the caller.
		String orgName = ZDBServiceOrgAPI.getServiceOrgName( ZDBServiceOrgAPI.getIfZsoIdExist( Long.valueOf( req.getZUID() ) ) );
		userDetailJson.put( "orgName", orgName);
		
		String emailId = req.getEmailId();	
		String dataStr = "";
		
		// contactId holds whatever string getContactNoInCRM returns for the request email.
		String userDetailStr = ZDBSalesCRMUtil.getContactNoInCRM(emailId, false);
		userDetailJson.put( "contactId", userDetailStr);
		
		// The language comes from the current IAM user. The time zone comes from the email looked
		// up by ZUID.
		User ur = IAMUtil.getCurrentUser();
		String usrLanguage = ur.getLanguage();
		String usrtimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID(), req, true));
		userDetailJson.put( "usrLanguage", usrLanguage );
		userDetailJson.put( "usrtimeZone", usrtimeZone );
		
		return userDetailJson;
	}
	
	/**
	 * @param request - HttpServeletRequest
	 * @param req - ZDBRequestHttpImpl
	 * @param rqst - ZDBRequest
	 * @param zuId - Long 
	 * @param homePageRespInfo - JSONObject
	 * @throws Exception
	 */
	public static void getJSONResponseForHomePageInfo( 
			HttpServletRequest request, 
			ZDBRequestHttpImpl req, 
			ZDBRequest rqst, 
			long zuId,
			JSONObject homePageRespInfo ) throws Exception
	{
		// A missing STANDALONE attribute counts as false.
		boolean stand_Alone = request.getAttribute( "STANDALONE" ) == null ? false : ( Boolean )request.getAttribute( "STANDALONE" );
		// Org details are added only for requests that are not on a custom domain, not standalone
		// and not from a public user.
		if ( !req.getDomainMap().isCustomDomain() && !stand_Alone && !ZDBSecurityAPI.isPublicUser() )
			homePageRespInfo.put( "orgdetails", ZDBServiceOrgAPI.getOrgDetails( rqst, Long.valueOf( zuId ), null, ZASolutionUtil.getCurrentZASolution().getZAID() ) );
		// The DB list is always built from the merged owned and shared list, and the favourites
		// are passed along to the JSON builder.
		ArrayList hpr_DBFavouriteObject = getDBFavouriteList();
		ArrayList<Object[]> combinedDBList = getMyDBAndSharedDBList( request );
		JSONObject combinedDBListJSON = ZDBReportClientAPIResponse.getJSONResponseForDBLists( combinedDBList, req, hpr_DBFavouriteObject );
		homePageRespInfo.put( "DBLIST", combinedDBListJSON );
	}
	
	public static JSONObject listAllTableColDetails(Long dbId , ZDBRequest req) throws Exception {
		
		// Returns {values:{objId:{tableValues:[name, type], colValues:[[column, datatype],
		// ...]}}}. Row elements 0, 1, 16, 3 and 12 give the object id, table name, object type,
		// column name and datatype.
		Long includeDeletedColOrNot = ZohoDBConversion.returnColStatusToInclude();
		String existTblColSql = SQLQueryAPI.getSQLString("ZDBFindTableAndColNames",new Object[][]{{"DBID",dbId},{"ADDITIONAL_CRITERIA","1=1"},{"STATUS",includeDeletedColOrNot},{"TOBELISTED",Integer.valueOf(0)},{"AGGCOLNEEDED",Boolean.valueOf(false)}},true);
		ArrayList<Object[]> values = SQLQueryAPI.getAsListOfArray(existTblColSql,null);
		JSONObject jsonRes=new JSONObject();
		
		JSONObject mainObj=new JSONObject();
		JSONObject dbIDObj=null;
		JSONArray tableValueArray = null;
		JSONArray colvaluesArray = null;
		
		for(Object[] tableInfo :values)
		{
				 // colvaluesArray always points at the array of the most recently added table, so
				 // rows must arrive grouped by table for each column to land under its own table.
				 String dbobjid=tableInfo[0].toString();
			
				if(!mainObj.has(dbobjid))
				{
					dbIDObj=new JSONObject();
					tableValueArray = new JSONArray();
					String tablename=tableInfo[1].toString();
					String objtype=tableInfo[16].toString();
					
					
					tableValueArray.put(tablename);
					tableValueArray.put(objtype);
					
					dbIDObj.put("tableValues",tableValueArray);
					
					colvaluesArray = new JSONArray();
					dbIDObj.put("colValues",colvaluesArray);
					
					mainObj.put(dbobjid, dbIDObj);
				}
				 
				 String colname=tableInfo[3].toString();
				 String datatypename=tableInfo[12].toString();
				 
				 JSONArray actColArr=new JSONArray();
				 
				actColArr.put(colname);
				actColArr.put(datatypename);
				
				colvaluesArray.put(actColArr);
				
			}
		 jsonRes.put("values",mainObj);
		
		return jsonRes;
	}

	public static void sendServiceNotification(ZDBRequest req) throws Exception {
		
		final String[] empty = new String[0];
		final String message = req.getRequiredParam("MESSAGE");
		boolean mustRead = req.getRequiredBooleanParam("MUSTREAD");
		// MUSTREADTIMEPERIOD has the form count#unit and defaults to #, which means no period.
		String mustReadTimePeriod = req.getParam("MUSTREADTIMEPERIOD","#");
		boolean forAll = req.getRequiredBooleanParam("FORALL");
		boolean forOwnedORG = req.getRequiredBooleanParam("FOROWNEDORG");
		boolean forTrailUsers = req.getRequiredBooleanParam("FORTRAILUSERS");
		final String planIDList = req.getParameter("PLANIDLIST");
		// Email and ZUID lists may come as repeated parameters; they are joined with commas, and
		// absent ones become empty strings.
		final String[] emailIDs = req.getParameterValues("EMAILIDLIST") == null ? empty : req.getParameterValues("EMAILIDLIST");
		final String[] zuIDs = req.getParameterValues("ZUIDLIST") == null ? empty : req.getParameterValues("ZUIDLIST");
		final String emailIDList = StringUtils.join(emailIDs, ",");
		final String zuIDList = StringUtils.join(zuIDs, ",");
		final String connectorIDList = req.getParameter("CONNECTORIDLIST");
		Long messageId = ZDBMetaDataUtil.getNextSeqGenValue("ZRServiceNotifications.ID");
		// The default -1 means no must-read period. MINS and HOURS are recognised, and any other
		// unit counts as days. Example: 3#HOURS gives 3 × 3600000 = 10800000 ms.
		Long timeInterval = (long) -1; 
		if (!mustReadTimePeriod.equals("#")) {
			String[] timeSplit = mustReadTimePeriod.split("#");
			long[] millisecondsInMHD = {60000L, 3600000L, 86400000L};
			timeInterval = Long.parseLong(timeSplit[0]) * (millisecondsInMHD[timeSplit[1].equals("MINS")?0:(timeSplit[1].equals("HOURS")?1:2)]);
		}
		final Long mustReadTime = timeInterval;
		final ZRServiceNotification serviceNotification = new ZRServiceNotification(new JSONObject(message), System.currentTimeMillis(), false, mustRead, messageId);
		// A scheduled announcement registers a scheduler entry named messageId_SEND_ANNOUNCEMENT
		// and pushes with the returned instance id, both in a new transaction. An unscheduled one
		// is pushed at once with instance id -1.
		if(req.getRequiredBooleanParam("SCHEDULED")) {
			String schVarType = "java.lang.String";
			final String schVar = messageId + "_SEND_ANNOUNCEMENT";
			final String timeZone = req.getRequiredParam("TIMEZONE");
			final String schedulePeriod = req.getRequiredParam("SCHPERIOD");
		    boolean schedStatus = true;
		    // The task details give the scheduler the task name, the class to run and the variable
		    // name used for the announcement.
		    final String[] MAIL_SCHEDULE_TASK_DETAILS = { "ZRScheduleAnnouncement", "com.zoho.reports.global_notification.ZRScheduleAnnouncement", "ANNMTSCHVAR" };
		    ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				public boolean executeCode(Object callBackData) throws Exception
				{
					Long instanceId = ZDBSchedulerUtil.updateSchedule(schVar, schVarType, schedulePeriod, MAIL_SCHEDULE_TASK_DETAILS, true, ZDBSecurityAPI.getZUID(), timeZone);
					serviceNotification.pushAnnouncement(mustReadTime, instanceId, forAll, forOwnedORG, forTrailUsers, planIDList, emailIDList, zuIDList, connectorIDList);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
		}
		else {
			serviceNotification.pushAnnouncement(mustReadTime, (long) -1, forAll, forOwnedORG, forTrailUsers, planIDList, emailIDList, zuIDList, connectorIDList);
		}
	}

	public static void pushServiceNotificationToSelectedGrids(ZDBRequest req, String[] selGrids) throws Exception 
	{
		HashMap<String, String> gridServerUrlsVsAuthToken = new HashMap<String, String>();
		gridServerUrlsVsAuthToken.put("EU", AppResources.getProperty( "eu.server.url" ) + "," + ZDBGlobalSettings.get( "sendannouncement.eu.authtoken", "" ));
		gridServerUrlsVsAuthToken.put("IN", AppResources.getProperty( "in.server.url" ) + "," + ZDBGlobalSettings.get( "sendannouncement.in.authtoken", "" ));
		gridServerUrlsVsAuthToken.put("CN", AppResources.getProperty( "cn.server.url" ) + "," + ZDBGlobalSettings.get( "sendannouncement.cn.authtoken", "" ));
		
		// Replays the current request on each selected grid. The grid keys are EU, IN and CN; any
		// other key gives null, and the split below then throws NullPointerException.
		String params = "";
		Map<String, String[]> paramMap = req.getParameterMap();
		for(String key : paramMap.keySet())
		{
			// Every parameter except TOALLGRIDS and the CSRF token is URL-encoded using only its
			// first value and appended as &key=value.
			if(!key.equals("TOALLGRIDS") && !key.equals("ZDB_CSRF_TOKEN"))
			{
				params = params + "&" + key + "=" + URLEncoder.encode(paramMap.get(key)[0],"UTF-8") + "";
			}
		}
		
		for(String grid : selGrids)
		{
			// Each grid entry is stored as serverURL,encryptedToken and split on the comma.
			String[] gridCred = gridServerUrlsVsAuthToken.get(grid).split(",");
			String serverURL = gridCred[0];
			String encAuthToken = gridCred[1];
			
			// The token is decrypted and put into a fixed integapi URL for
			// SENDSERVICENOTIFICATION. The replayed parameters are appended after it, and the URL
			// is called through connectReports.
			String connUrl = "https://" + serverURL + "/integapi?ZOHO_ACTION=SENDSERVICENOTIFICATION&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0" + "&authtoken=" + EARUtil.decrypt(encAuthToken);
			connUrl = connUrl + params;
			
			ZDBSalesCRMUtil.connectReports(connUrl, "");
		}
	}	
}
