/*
 * Turns query-result rows, each an Object[] read by fixed column position, into the JSON payloads
 * the report client receives: workspace lists, view and folder lists, dashboards, recent views,
 * variables, organization access settings, trashed views and connector lists. Many builders emit a
 * "key" array of column names beside a "values" array of row arrays, so the order of puts into
 * each row must match the key order, and callers must supply rows in the exact column layout each
 * method reads. The view-list builders share getViewsListKey with the row helpers
 * getViewsListValue and getViewsListValueForDashboards, building a user-id-to-e-mail map up front
 * and passing it to them. Every member is static and nothing is kept between calls except the
 * logger.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.collaboration.ZRCollaborativeAnalyticsAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.integ.ZDBGoogleIntegAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.restapi.util.ZRAPIResponseProperties;
import com.adventnet.zoho.db.security.ZAOrgAccessRestrictUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the constant interfaces puts their constants in scope without qualification; the
 * class holds no instance fields, and every method is static.
 */
public class ZDBReportClientAPIResponse implements ZDBReportAPIConstants, ZDBExportConstants, SQLQueryColConstants,
		ZDBSecurityConstants, ZDBMetaDataErrorCodes, ZRAPIResponseProperties {
	/**
	 * Folder id that getViewsListValue reports for a view whose folder column [6] is null, so such
	 * a view shows folder "-2"; the permitted-folder list in
	 * getJSONResponseForViewListAndFolderList uses "0" for the same null case instead.
	 */
	public static final long SHARED_DB_MYREPORTS_FOLDERID = -2l;
	public static final Logger LOGGER = Logger.getLogger(ZDBReportClientAPIResponse.class.getName());

	/**
	 * Expects rows laid out as [0] name, [1] default flag, [2] description, [3] Long id, [4]
	 * creation millis, [5] type string, [6] Long zsoid or null, and returns {"MYDBS": {"key":
	 * [...], "values": [[...], ...]}} with the eight keys in the same order as each row's puts.
	 */
	public static JSONObject getJSONResponseForMyDbList(ArrayList<Object[]> mydblist, ZDBRequestHttpImpl req, ArrayList dbFavouriteList)
			throws Exception {
		JSONObject MYDBS = new JSONObject();
		JSONObject result = new JSONObject();
		JSONArray keys = new JSONArray();
		JSONArray valuesArray = new JSONArray();
		keys.put("databaseName");
		keys.put("databaseId");
		keys.put("databaseDesc");
		keys.put("createdTime");
		keys.put("isDefault");
		keys.put("isRemoteDB");
		keys.put("zsoid");
		keys.put("isFav");

		for (int i = 0, j = mydblist.size(); i < j; i++) {
			Object[] dbInfo = mydblist.get(i);
			String dbname = (String) dbInfo[0];
			String defValue = dbInfo[1].toString();
			// The flag is compared as text, so an Integer 1 ("1") or a Boolean TRUE ("true") both
			// mark the default workspace, while 0, 2 or "yes" do not.
			boolean isDefault = defValue.equals("1") || defValue.equalsIgnoreCase("true");
			String dbDesc = (String) dbInfo[2];
			String dbid = Long.toString((Long) dbInfo[3]);
			// The localized "created" label is prefixed to the elapsed time between the stored
			// millis and now, so the column holds display text rather than a timestamp.
			String createdtime = I18NAPI.g(req, "zrpt.common.home.js.created")
					+ " " +ZDBGeneralUtil.getElapsedTime((Long) dbInfo[4], System.currentTimeMillis(),req);
			// Column [5] is cast and dereferenced, so it must be a non-null String; only the exact
			// value shown marks a remote workspace.
			boolean isRemoteDB = ((String) dbInfo[5]).equals("zdbintegremotedb");
			// A null zsoid becomes the empty string rather than being left out, which keeps the
			// row the same length as the key array.
			String zsoId = dbInfo[6] != null ? Long.toString((Long) dbInfo[6]) : "";
			// ArrayList.contains uses equals, and the id is boxed as a Long here, so the
			// favourites list must hold Long values; an Integer with the same number would not
			// match.
			boolean isFav = dbFavouriteList.contains(Long.parseLong(dbid));
			JSONArray value = new JSONArray();
			value.put(dbname);
			value.put(dbid);
			value.put(dbDesc);
			value.put(createdtime);
			value.put(isDefault);
			value.put(isRemoteDB);
			value.put(zsoId);
			value.put(isFav);
			valuesArray.put(value);
		}
		result.put("key", keys);
		result.put("values", valuesArray);
		MYDBS.put("MYDBS", result);
		return MYDBS;
	}

	/**
	 * Uses a different layout from the own-workspace list: [5] is the nullable zsoid and [6] the
	 * owner's user id, and each row gains the owner id and the raw creation millis as text; the
	 * result is wrapped under "SHARED".
	 */
	public static JSONObject getJSONResponseForSharedDbList(ArrayList<Object[]> sharedblist, ZDBRequestHttpImpl req, ArrayList dbFavouriteList)
			throws Exception {
		JSONObject SHARED = new JSONObject();
		JSONObject result = new JSONObject();
		JSONArray keys = new JSONArray();
		JSONArray valuesArray = new JSONArray();

		keys.put("databaseName");
		keys.put("databaseId");
		keys.put("databaseDesc");
		keys.put("createdTime");
		keys.put("ownerZUID");
		keys.put("isDefault");
		keys.put("zsoid");
		keys.put("isFav");
        keys.put("unformattedcreatedtime");

		for (int i = 0, j = sharedblist.size(); i < j; i++) {
			Object[] dbInfo = sharedblist.get(i);
			String dbId = Long.toString((Long) dbInfo[3]);
			String dbname = (String) dbInfo[0];
            Long createdTimel = ((Long)dbInfo[4]);
			String createdtime = I18NAPI.g(req, "zrpt.common.home.js.created")
					+ " " + ZDBGeneralUtil.getElapsedTime((Long)dbInfo[4], System.currentTimeMillis(),req);
			String dbDesc = (String) dbInfo[2];
			// Unboxing to long means column [6] must never be null here, or the call fails with a
			// NullPointerException.
			long ownerzuid=(Long)dbInfo[6];
			String defValue = dbInfo[1].toString();
			boolean isDefault = defValue.equals("1") || defValue.equalsIgnoreCase("true");
			String zsoId = "";
			boolean isFav = dbFavouriteList.contains(Long.parseLong(dbId));
			if (dbInfo[5] != null) {
				zsoId = Long.toString((Long) dbInfo[5]);
			}
			JSONArray value = new JSONArray();
			value.put(dbname);
			value.put(dbId);
			value.put(dbDesc);
			value.put(createdtime);
			value.put(ownerzuid);
			value.put(isDefault);
			value.put(zsoId);
			value.put(isFav);
            // The raw millis go out as a string next to the formatted "created" text, so the
            // client has a sortable value as well as the display one.
            value.put(createdTimel.toString());
			valuesArray.put(value);
		}
		result.put("key", keys);
		result.put("values", valuesArray);
		SHARED.put("SHARED", result);
		return SHARED;
	}

        /**
         * Builds the combined workspace list with upper-case keys and no outer wrapper; layout is
         * [0] name, [1] default flag, [2] description or null, [3] id, [4] creation millis, [5]
         * zsoid or null, [6] owner id, [7] type string. Each row also carries the owner's e-mail,
         * looked up per distinct owner.
         */
        public static JSONObject getJSONResponseForDBLists(ArrayList<Object[]> dbList, ZDBRequestHttpImpl req, ArrayList dbFavList)throws Exception{

            JSONObject response  =  new JSONObject();
            JSONArray key = new JSONArray();
            JSONArray values = new JSONArray();

            key.put("DBNAME");
            key.put("ISDEFAULT");
            key.put("DBDESC");
            key.put("DBID");
            key.put("CREATED_TIME");
            key.put("ZSOID");
            key.put("OWNER_ZUID");
            key.put("ISFAV");
            key.put("ACTUAL_CREATED_TIME");
            key.put("ISREMOTEDB");
            key.put("OWNER_EMAILID");

            // Caches owner id to e-mail for this call only, so three rows owned by the same user
            // cost one lookup instead of three.
            HashMap<Long,String> zuidToEmail=new HashMap<Long,String>();
            for(int i  = 0,len = dbList.size();i<len;i++){
                    Object[] dbInfo = dbList.get(i);

                    JSONArray value = new JSONArray();

                    String dbName = (String) dbInfo[0];
                    String defValue = dbInfo[1].toString();
                    boolean isDefault = defValue.equals("1") || defValue.equalsIgnoreCase("true");
                    // A null description is sent as "" so the description column is always a
                    // string.
                    String dbDesc = dbInfo[2] != null ? (String)dbInfo[2] : "";
                    // The id is taken through toString and later parsed back with Long.parseLong
                    // for the favourite check, so column [3] must hold a numeric value.
                    String dbId = dbInfo[3].toString();
                    // Unlike the two lists above, no localized "created" prefix is added here; the
                    // column is only the elapsed-time text.
                    String createdTime = ZDBGeneralUtil.getElapsedTime((Long)dbInfo[4], System.currentTimeMillis(),req,false);
                    String actualCreatedTime=dbInfo[4].toString();
                    String zsoId = "";
                    if(dbInfo[5]!=null){
                            zsoId=Long.toString((Long)dbInfo[5]);
                    }
                    long ownerzuid=(Long)dbInfo[6];
                    boolean isFav = dbFavList.contains(Long.parseLong(dbId));
                    boolean isRemoteDB=((String)dbInfo[7]).equals("zdbintegremotedb");
                    String zuidsEmailId=zuidToEmail.get(ownerzuid);
                    if(zuidsEmailId==null){
                        // A failed lookup is logged and cached as "", so the row is still emitted
                        // and later rows for the same owner do not retry the lookup.
                        try{
                            zuidsEmailId=ZDBZIDUtil.getEmailIdFromZUID(ownerzuid);
                        }catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Error while getting emailIf for ZUID: "+ownerzuid, e);
                            zuidsEmailId="";
                        }
                        zuidToEmail.put(ownerzuid, zuidsEmailId);
                    }
                    
                    value.put(dbName);
                    value.put(isDefault);
                    value.put(dbDesc);
                    value.put(dbId);
                    value.put(createdTime);
                    value.put(zsoId);
                    value.put(ownerzuid);
                    value.put(isFav);
                    value.put(actualCreatedTime);
                    value.put(isRemoteDB);
                    value.put(zuidsEmailId);

                    values.put(value);
            }

            response.put("key", key);
            response.put("values", values);
            return response;
        }

	/**
	 * The result argument selects what is built: 0 gives views and folders, 1 gives views only, 2
	 * gives folders only (restricted by the views' folders for non-owners), and any other value
	 * gives neither. The template-notification key and value arrays are added in every case, empty
	 * when there is nothing to report.
	 */
	public static JSONObject getJSONResponseForViewListAndFolderList(ArrayList<Object[]> viewlist, ArrayList<Object[]> folderlist, long zuId, ZDBRequestHttpImpl req,
			int result, boolean isDbOwner, ArrayList<Object[]> templateNotifyStatsLists, Long dbId) throws Exception {

		JSONObject viewResult=new JSONObject();
		List<String> permittedFolders = new ArrayList<String>();
		HashMap<Long, String> zuidEmailMap = new HashMap<Long, String>();

                // For 0 and 1 the full view rows are built below; every other value only gathers
                // folder ids for the folder filter further down.
                if(result!=0 && result!=1)
		{
			// only the folders holding the listed views are collected
			for(int i=0, j=viewlist.size() ; i<j ; i++)
			{
				Object[] viewInfo=viewlist.get(i);
				String folderId="0";
				// A view with no folder counts as folder "0" for this filter.
				folderId=viewInfo[6]==null?folderId:Long.toString((Long)viewInfo[6]);
				permittedFolders.add(folderId);
			}
		}
		else
		{
			// Type 0 keys include snapshotURL, isFavourite, cmtsCount and unreadComments;
			// getViewsListValue supplies the first two and this loop appends the two comment
			// columns, giving 22 values per row to match the 22 keys.
			JSONArray viewKeys=getViewsListKey(0);
			JSONArray viewValuesArray=new JSONArray();
			JSONArray viewIdsInOrder=new JSONArray();

                        // On-premise builds map every user of the partner organization; if
                        // fetching the organization id throws, orgId stays -1 and the map stays
                        // empty, so every name lookup in the rows yields null.
                        if (ZDBUtil.IS_ONPREMISE_BUILD) {
					long orgId = -1;
					try{
						orgId = APIFactoryProvider.getZRGeneralUtil().getPartnerOrgId();
					} catch(Exception e) {
						
					}
					if(orgId != -1)
						zuidEmailMap = APIFactoryProvider.getZRGeneralUtil().getAllOrgUsers(orgId);
			}
			else {
				// Columns 10, 12, 13 and 14 are the data-modifier, design-modifier, owner and
				// shared-by ids that getViewsListValue turns into names, so only those ids are
				// resolved.
				List<Integer> indexList = new ArrayList<Integer>();
				indexList.add(10);
				indexList.add(12);
				indexList.add(13);
				indexList.add(14);
				zuidEmailMap = getEmailIdsFromResultZuIds(viewlist, indexList);
			}
			// Each value is read as "count,unread" text, and the entry under -1 supplies the count
			// sent for views that have no entry or whose comments are not shown.
			HashMap<Long,String> objIdVsCmtSts = ZRCollaborativeAnalyticsAPI.getOBJIDVsCommentsStatus(dbId,zuId);
			for(int i=0, j=viewlist.size() ; i<j ; i++)
			{
				Object[] viewInfo=viewlist.get(i);
				String folderId="0";
				folderId=viewInfo[6]==null?folderId:Long.toString((Long)viewInfo[6]);
				permittedFolders.add(folderId);
				JSONArray jsonViewInfo=getViewsListValue(viewInfo, zuId, req, zuidEmailMap,0);
				// Comment status is shown only outside custom domains and when the caller owns the
				// workspace or column [22] is true; that column must be a non-null Boolean, as it
				// is unboxed.
				if(!req.getDomainMap().isCustomDomain() && (isDbOwner || (Boolean)viewInfo[22])){
					String cmtsInfo = objIdVsCmtSts.get(Long.parseLong(viewInfo[0].toString()));
					if(cmtsInfo != null){
						// For example "5,2" sends "5" and true (unread comments exist), while
						// "3,0" sends "3" and false.
						String[] cmtsInfos = cmtsInfo.split(",");
						jsonViewInfo.put(cmtsInfos[0]);
						jsonViewInfo.put(Long.parseLong(cmtsInfos[1]) > 0); // isunread
					}else{
						jsonViewInfo.put(objIdVsCmtSts.get(-1l));
						jsonViewInfo.put(false);
					}
				}
				else{
					jsonViewInfo.put(objIdVsCmtSts.get(-1l));
					jsonViewInfo.put(false);
				}
				// Element 0 is the view id, so this array repeats the ids in the order the rows
				// arrived.
				viewIdsInOrder.put(jsonViewInfo.get(0));
				viewValuesArray.put(jsonViewInfo);
			}

			viewResult.put("viewListKey",viewKeys);
			viewResult.put("viewListValues",viewValuesArray);
			viewResult.put("viewIdsInOrder", viewIdsInOrder);

		}

		// Folder rows are built only for 0 and 2, so result 1 yields no folderListKey or
		// folderListValues entries at all.
		if(result==0
				|| result==2)
		{
			I18NAPI.get(req);
			JSONArray folderKeys = new JSONArray();
            JSONArray folderValue=new JSONArray();
            JSONArray folderValuesArray = new JSONArray();
            folderKeys.put("folderId");
            folderKeys.put("folderName");
            folderKeys.put("folderDesc");
            folderKeys.put("folderIndex");
            folderKeys.put("parFolderId");
            folderKeys.put("createdBy");
            folderKeys.put("modifiedBy");
            folderKeys.put("actFolderModTime");

            // The isDefault key is added only for the owner, matching the extra column put into
            // each owner row below.
            if (isDbOwner) {
                folderKeys.put("isDefault");
            }
            // For a non-owner, the parent of each folder holding a listed view is also admitted
            // unless it is the primary parent. The single pass goes in list order, so a
            // grandparent is admitted only when its child folder comes after the grandchild folder
            // in folderlist.
            if (!isDbOwner) {
                for (int i = 0; i < folderlist.size(); i++) {
                    Object[] folderInfo = folderlist.get(i);
                    String folderId = ((Long) folderInfo[0]).toString();
                    Long parentId = ((Long) folderInfo[5]);
                    if ((permittedFolders.contains(folderId)) && (!ZDBNavigation.PRIMARY_PARENT_FOLDER_ID.equals(parentId))) {
                        permittedFolders.add(parentId.toString());
                    }
                }
            }
			for(int i=0, j=folderlist.size() ; i<j ; i++)
			{
				Object[] folderInfo = folderlist.get(i);
				String folderId = ((Long) folderInfo[0]).toString();
				String folderName = (String) folderInfo[1];
				String folderDesc = (String) folderInfo[2];
				// Columns [3] and [4] are unboxed as Integer and Boolean and must be non-null,
				// while null creator, modifier or modification time in [6] to [8] become "0".
				int folderIndex = ((Integer) folderInfo[3]).intValue();
				boolean isDefault = (Boolean) folderInfo[4];
				String parentId = ((Long) folderInfo[5]).toString();
                String createdBy = (folderInfo[6]==null) ? "0" : ((Long) folderInfo[6]).toString();
                String modifiedBy = (folderInfo[7]==null) ? "0" : ((Long) folderInfo[7]).toString();
                String actModTime = (folderInfo[8]==null) ? "0" : ((Long) folderInfo[8]).toString();
                // The owner sees every folder; others see only folders in the permitted list,
                // where duplicate ids are harmless because only contains is used.
                if (permittedFolders.contains(folderId) || isDbOwner) {
                    folderValue = new JSONArray();
                    folderValue.put(folderId);
                    folderValue.put(folderName);
                    folderValue.put(folderDesc);
                    folderValue.put(folderIndex);
                    folderValue.put(parentId);
                    folderValue.put(createdBy);
                    folderValue.put(modifiedBy);
                    folderValue.put(actModTime);

                    if (isDbOwner) {
                        folderValue.put(isDefault);
                    }


                    folderValuesArray.put(folderValue);
            }
			}
			viewResult.put("folderListKey",folderKeys);
			viewResult.put("folderListValues",folderValuesArray);
		}

		// The keys are added only when notification rows exist, so an empty or null list yields
		// two empty arrays under the same response names.
		JSONArray tempalteNotifyKeys = new JSONArray();
		JSONArray templateNotifyValues = new JSONArray();
		JSONArray templateNotifyValue = new JSONArray();
			
		if(templateNotifyStatsLists != null && !templateNotifyStatsLists.isEmpty()){
			tempalteNotifyKeys.put("dbId");
			tempalteNotifyKeys.put("viewid");
			
			for(Object[] templateNotifyList : templateNotifyStatsLists) {
				templateNotifyValue = new JSONArray();
				// String.valueOf turns a null cell into the text "null" instead of failing.
				templateNotifyValue.put(String.valueOf(templateNotifyList[0]));
				templateNotifyValue.put(String.valueOf(templateNotifyList[1]));
				templateNotifyValues.put(templateNotifyValue);
			}
		}

		viewResult.put("templateNotifyListKey", tempalteNotifyKeys);
		viewResult.put("templateNotifyListValues", templateNotifyValues);
		return viewResult;
	}

	/**
	 * Gathers the distinct non-null ids from the given columns of every row and resolves them in
	 * one bulk call. For example, rows with [10]=7, [13]=7 and [14]=null send only [7]. The cells
	 * must hold Long values, as they are cast when added.
	 */
	private static HashMap<Long, String> getEmailIdsFromResultZuIds(ArrayList<Object[]> viewlist, List<Integer> indexList) throws Exception {
		List<Long> userZuIds = new ArrayList<Long>();
		for(int i=0, j=viewlist.size() ; i<j ; i++)
		{
			Object[] viewInfo=viewlist.get(i);
			for(int index : indexList ) {
				if(viewInfo[index] != null && !userZuIds.contains(viewInfo[index]))
					userZuIds.add((Long)viewInfo[index]);
			}
		}
		return ZDBZIDUtil.getEmailIdsFromZuIds(userZuIds, true, true, true);
	}

	/**
	 * Needs rows of [0] Long object id and [1] name; the id goes out as text.
	 */
	public static JSONObject getJSONResponseForFetchDashboards(ArrayList<Object[]> dashboardsList) throws Exception {
		JSONObject dashboardsListJSON = new JSONObject();
		JSONArray keys = new JSONArray();
		JSONArray values = new JSONArray();

		keys.put("objId");
		keys.put("dashboardName");

		for (Object[] dashboardItem : dashboardsList) {
			JSONArray dashboardJSONInfo = new JSONArray();
			String objId = Long.toString((Long) dashboardItem[0]);
			String dashboardName = (String) dashboardItem[1];

			dashboardJSONInfo.put(objId);
			dashboardJSONInfo.put(dashboardName);
			values.put(dashboardJSONInfo);
		}
		dashboardsListJSON.put("key", keys);
		dashboardsListJSON.put("values", values);
		return dashboardsListJSON;
	}

	/**
	 * Returns the column names for a view list: type 0 gives 22 keys, type 1 drops the four
	 * trailing snapshot, favourite and comment keys to 18, and type 2 also drops parentId,
	 * folderId, publicPermLevel and actViewModTime, leaving 14. Each count must match what the
	 * matching row builder puts.
	 */
	private static JSONArray getViewsListKey(int listType) {
		JSONArray viewKeys=new JSONArray();
		viewKeys.put("viewId");
		viewKeys.put("viewName");
		viewKeys.put("viewType");
		if(listType!=2){
			viewKeys.put("parentId");
		}
		viewKeys.put("viewDesc");
		if(listType!=2){
			viewKeys.put("folderId");
		}
		viewKeys.put("viewCreatedTime");
		viewKeys.put("viewOwner");
		viewKeys.put("createdBy");
		viewKeys.put("sharedBy");
		if(listType!=2){
			viewKeys.put("publicPermLevel");
		}
		viewKeys.put("lastDataModify");
		viewKeys.put("lastDataModifyBy");
		viewKeys.put("lastDesignModify");
		viewKeys.put("lastDesignModifyBy");
		viewKeys.put("ownerZUID");
		viewKeys.put("viewModifiedTime");
		if(listType!=2){
			viewKeys.put("actViewModTime");
		}
		if(listType!=1 && listType!=2){
			viewKeys.put("snapshotURL");
			viewKeys.put("isFavourite");
			viewKeys.put("cmtsCount");
			viewKeys.put("unreadComments");
		}

		return viewKeys;
	}

	/**
	 * Builds one view row in getViewsListKey order: 18 values, plus snapshotURL and isFavourite
	 * unless listType is 1. Columns [0], [4], [7] to [13], [15], [16] and [19] are read without a
	 * null check, and [17] and [18] as well when listType is not 1.
	 */
	private static JSONArray getViewsListValue(Object[] viewInfo, long zuId, ZDBRequest req, HashMap<Long, String> zuidEmailMap, int listType) throws Exception {

		JSONArray viewValues=new JSONArray();
		String viewid=Long.toString((Long)viewInfo[0]);
		String viewname=(String)viewInfo[1];
		String viewType=(String)viewInfo[4];
		String parentId=null;
		if(viewInfo[3]!=null){
			parentId=Long.toString((Long)viewInfo[3]);
		}
		String viewDesc="";
		viewDesc=viewInfo[5]==null?viewDesc:(String)viewInfo[5];
		// The shared-workspace folder id is the default, so a view without a folder lands in
		// folder "-2".
		String folderId=Long.toString(SHARED_DB_MYREPORTS_FOLDERID);
		folderId=viewInfo[6]==null?folderId:Long.toString((Long)viewInfo[6]);
		String viewCreatedTime=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[7], System.currentTimeMillis(), req,false);
		int publicPermLevel=(Integer)viewInfo[8];
		String lastDataModify=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[9], System.currentTimeMillis(), req,false);
		long dataModifyBy=(Long)viewInfo[10];
		long designModifyBy=(Long)viewInfo[12];
		long ownerZUID=(Long)viewInfo[13];
		long sharedByZUID=-1l;

		String lastDataModifyBy ="";
		String lastDesignModifyBy = "";
		String sharedBy = "";
		String createdBy = "";
		if(viewInfo[14]!=null){
			sharedByZUID=(Long)viewInfo[14];
		}
                // Column [19] is compared with equals, so it must be non-null; when it equals -20
                // all four name fields stay "", and createdBy ends up as just ", " plus the
                // elapsed time.
                Long sharedToZuId = (Long)viewInfo[19];
                if(!sharedToZuId.equals(-20L)){
                    // The caller's own id shows as "Me"; any other id is looked up in the map, and
                    // an id missing from it gives null, which in the string join below becomes the
                    // text "null".
                    lastDataModifyBy = zuId == dataModifyBy ? "Me" : zuidEmailMap.get(dataModifyBy);
                    lastDesignModifyBy = zuId == designModifyBy ? "Me" : zuidEmailMap.get(designModifyBy);
                    sharedBy = sharedByZUID == -1 ? "" : zuidEmailMap.get(sharedByZUID);
                    createdBy = zuId == ownerZUID ? "Me" : zuidEmailMap.get(ownerZUID);
                }

		// Data-modification time and user are blanked for every type except Table and QueryTable,
		// so only those two types report data changes.
		if(!viewType.equalsIgnoreCase("Table") && !viewType.equalsIgnoreCase("QueryTable")){
			lastDataModify = "";
			lastDataModifyBy = "";
		}
		String lastDesignModify=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[11], System.currentTimeMillis(), req,false);
		String viewModifiedTime=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[16], System.currentTimeMillis(), req,false);

		// The creator text is "name, elapsed time", for example "Me, " followed by the time since
		// column [15], which is a different column from the [7] used for viewCreatedTime.
		String elapsedTime=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[15], System.currentTimeMillis(), req,false);
		createdBy=createdBy+", "+elapsedTime;

		// A view counts as the caller's own only when no shared-by id was present, that is,
		// sharedByZUID stayed -1; a stored -1 would read the same.
		boolean viewOwner = sharedByZUID==-1?true:false;
		viewValues.put(viewid);
		viewValues.put(viewname);
		viewValues.put(viewType);
		viewValues.put(parentId);
		viewValues.put(viewDesc);
		viewValues.put(folderId);
		viewValues.put(viewCreatedTime);
		viewValues.put(viewOwner);
		viewValues.put(createdBy);
		viewValues.put(sharedBy);
		viewValues.put(publicPermLevel);
		viewValues.put(lastDataModify);
		viewValues.put(lastDataModifyBy);
		viewValues.put(lastDesignModify);
		viewValues.put(lastDesignModifyBy);
		viewValues.put(ownerZUID);
		viewValues.put(viewModifiedTime);
		// Column [16] appears twice: once as elapsed text and here as raw millis, which fills the
		// actViewModTime key.
		viewValues.put(((Long)viewInfo[16]).toString());
		// Column [18] is cast straight to int, so it must be a non-null Integer.
		if(listType!=1){
			viewValues.put(viewInfo[17].toString());
			viewValues.put((int)viewInfo[18]);
		}

		return viewValues;
	}

    /**
     * Builds the cross-workspace view list for dashboards: the 14 type-2 keys plus six more, with
     * each row from getViewsListValueForDashboards followed by the workspace id, name, zsoid, raw
     * modified and created millis and the favourite flag.
     */
    public static JSONObject getJSONResponseForViewsListByTypeForDashboards(ArrayList<Object[]> viewList, long zuId,
        ZDBRequestHttpImpl req) throws Exception {

        JSONObject viewListObject = new JSONObject();

        JSONArray viewKeys = getViewsListKey(2);
        viewKeys.put("dbId");
        viewKeys.put("dbName");
        viewKeys.put("zsoid");
        viewKeys.put("actualviewmodtime");
        viewKeys.put("actualviewcreatedtime");
        viewKeys.put("isFavourite");

        JSONArray viewValues = new JSONArray();
        HashMap<Long, String> zuidEmailMap = new HashMap<Long, String>();
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            Long orgId = -1l;
            try {
                orgId = ZDBUtil.getOrgId();
            } catch (Exception e) {

            }
            // If reading the organization id throws, orgId stays -1 and the on-premise map stays
            // empty.
            if (orgId != -1) {
                Collection<User> iamUsers = APIFactoryProvider.getZRGeneralUtil().getAllOrgUsers(orgId);
                for (User u : iamUsers) {
                    String email = u.getPrimaryEmail();
                    // The partner admin's address is skipped, so that user has no map entry and
                    // resolves to null in the rows.
                    if(email.equalsIgnoreCase(APIFactoryProvider.getZRGeneralUtil().getPartnerAdmin())) {
                        continue; // the partner admin is left out of the map
                    }
                    zuidEmailMap.put(u.getZUID(), email);
                }
            }
        } else {
            List<Integer> indexList = new ArrayList<Integer>();
            indexList.add(10);
            indexList.add(12);
            indexList.add(13);
            indexList.add(14);
            zuidEmailMap = getEmailIdsFromResultZuIds(viewList, indexList);
        }

        // This layout differs from getViewsListValue: here [17] is a favourite count or flag and
        // [19] to [21] are workspace fields, all of which must be non-null for toString and the
        // int cast.
        for (int i = 0, j = viewList.size(); i < j; i++) {
            Object[] viewInfo = viewList.get(i);
            JSONArray jsonViewInfo = getViewsListValueForDashboards(viewInfo, zuId, req, zuidEmailMap);
            jsonViewInfo.put(viewInfo[19].toString()); //dbid
            jsonViewInfo.put(viewInfo[20].toString()); //dbName
            jsonViewInfo.put(viewInfo[21].toString()); //zsoid
            jsonViewInfo.put(viewInfo[16].toString()); //actualviewmodtime
            jsonViewInfo.put(viewInfo[7].toString()); //actualviewcreatedtime
            jsonViewInfo.put((int)viewInfo[17] != 0);//fav =1
            viewValues.put(jsonViewInfo);
        }

        viewListObject.put("key", viewKeys);
        viewListObject.put("values", viewValues);

        return viewListObject;
    }

    /**
     * Produces the 14 values matching getViewsListKey(2). On-premise it takes names from the map;
     * otherwise it calls the e-mail lookup directly for each id that is not the caller, up to four
     * calls per row. The creator suffix is the time since column [7], the same column as
     * viewCreatedTime.
     */
    private static JSONArray getViewsListValueForDashboards(Object[] viewInfo, long zuId, ZDBRequest req,
        HashMap<Long, String> zuidEmailMap) throws Exception {

        JSONArray viewValues = new JSONArray();
        String viewid = Long.toString((Long) viewInfo[0]);
        String viewname = (String) viewInfo[1];
        String viewType = (String) viewInfo[4];
        String viewDesc = "";
        viewDesc = viewInfo[5] == null ? viewDesc : (String) viewInfo[5];
        String viewCreatedTime = ZDBGeneralUtil.getElapsedTime((Long) viewInfo[7], System.currentTimeMillis(), req,
            false);
        String lastDataModify = ZDBGeneralUtil.getElapsedTime((Long) viewInfo[9], System.currentTimeMillis(), req,
            false);
        long dataModifyBy = (Long) viewInfo[10];
        long designModifyBy = (Long) viewInfo[12];
        long ownerZUID = (Long) viewInfo[13];
        long sharedByZUID = -1l;

        String lastDataModifyBy = "";
        String lastDesignModifyBy = "";
        String sharedBy = "";
        String createdBy = "";
        if (viewInfo[14] != null) {
            sharedByZUID = (Long) viewInfo[14];
        }
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            lastDataModifyBy = zuId == dataModifyBy ? "Me" : zuidEmailMap.get(dataModifyBy);
            lastDesignModifyBy = zuId == designModifyBy ? "Me" : zuidEmailMap.get(designModifyBy);
            sharedBy = sharedByZUID == -1 ? "" : zuidEmailMap.get(sharedByZUID);
            createdBy = zuId == ownerZUID ? "Me" : zuidEmailMap.get(ownerZUID);
        }
        else {
            lastDataModifyBy = zuId == dataModifyBy ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(dataModifyBy);
            lastDesignModifyBy = zuId == designModifyBy ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(designModifyBy);
            sharedBy = sharedByZUID == -1 ? "" : ZDBZIDUtil.getEmailIdFromZUID(sharedByZUID);
            createdBy = zuId == ownerZUID ? "Me" : ZDBZIDUtil.getEmailIdFromZUID(ownerZUID);
        }

        if (!viewType.equalsIgnoreCase("Table") && !viewType.equalsIgnoreCase("QueryTable")) {
            lastDataModify = "";
            lastDataModifyBy = "";
        }
        String lastDesignModify = ZDBGeneralUtil.getElapsedTime((Long) viewInfo[11], System.currentTimeMillis(), req,
            false);
        String viewModifiedTime = ZDBGeneralUtil.getElapsedTime((Long) viewInfo[16], System.currentTimeMillis(), req,
            false);

        String elapsedTime = ZDBGeneralUtil.getElapsedTime((Long) viewInfo[7], System.currentTimeMillis(), req, false);
        createdBy = createdBy + ", " + elapsedTime;

        boolean viewOwner = sharedByZUID == -1 ? true : false;
        viewValues.put(viewid);
        viewValues.put(viewname);
        viewValues.put(viewType);
        viewValues.put(viewDesc);
        viewValues.put(viewCreatedTime);
        viewValues.put(viewOwner);
        viewValues.put(createdBy);
        viewValues.put(sharedBy);
        viewValues.put(lastDataModify);
        viewValues.put(lastDataModifyBy);
        viewValues.put(lastDesignModify);
        viewValues.put(lastDesignModifyBy);
        viewValues.put(ownerZUID);
        viewValues.put(viewModifiedTime);

        return viewValues;
    }

	/**
	 * Row layout is [0] view id, [1] Integer type id, [2] name, [3] workspace id, [4] workspace
	 * name, [5] modified millis; the view type goes out as its number, and the millis appear both
	 * as elapsed text and as raw text.
	 */
	public static JSONObject getJSONResponseForRecentViewList(ArrayList<Object[]> recentList, ZDBRequestHttpImpl req) throws Exception {
		JSONObject result=new JSONObject();
		JSONArray keys=new JSONArray();
		JSONArray valuesArray=new JSONArray();
		keys.put("viewName");
		keys.put("viewId");
		keys.put("viewType");
		keys.put("databaseName");
		keys.put("databaseId");
		keys.put("modifiedTime");
		keys.put("actualmodifiedtime");
		for(int i=0, j=recentList.size() ; i<j ; i++)
		{
			Object[] viewInfo=recentList.get(i);
			String viewId=Long.toString((Long)viewInfo[0]);
			int viewTypeId=(Integer)viewInfo[1];
			String viewName=(String)viewInfo[2];
			String dbId=Long.toString((Long)viewInfo[3]);
			String dbName=(String)viewInfo[4];
			String modifiedtime=ZDBGeneralUtil.getElapsedTime((Long)viewInfo[5], System.currentTimeMillis(), req);
			String actualModTime =viewInfo[5].toString();
			JSONArray value=new JSONArray();
			value.put(viewName);
			value.put(viewId);
			value.put(viewTypeId);
			value.put(dbName);
			value.put(dbId);
			value.put(modifiedtime);
			value.put(actualModTime);
			valuesArray.put(value);
		}
		result.put("key", keys);
		result.put("values", valuesArray);
		return result;
	}

	/**
	 * Echoes the workspace id as text with the new favourite state, so the client can update the
	 * matching entry.
	 */
	public static JSONObject getJSONResponseForMarkFavouriteDB(boolean isFavourite, Long dbid) throws Exception{
		JSONObject result=new JSONObject();
		result.put("dbid", dbid.toString());
		result.put("isfavourite", isFavourite);

		return result;
	}

	public static JSONObject getJSONResponseForMarkFavouriteView(boolean isFavourite, Long objid) throws Exception{
		JSONObject result=new JSONObject();
		result.put("objid", objid.toString());
		result.put("isfavourite", isFavourite);

		return result;
	}

	/**
	 * Each map value must be a list of at least two items, with [0] a Long variable id and [1] a
	 * non-null default value; a null map gives an empty array, and output order follows the map's
	 * iteration order.
	 */
	public static JSONArray getJSONResponseForGETVARIABLES(HashMap<String, List<Object>> varNameVsVarIdVarDefVal) throws Exception{
		if (varNameVsVarIdVarDefVal == null)
			return new JSONArray();
		Iterator<Map.Entry<String, List<Object>>> itr = varNameVsVarIdVarDefVal.entrySet().iterator();
		JSONArray varMap = new JSONArray();
		while(itr.hasNext()){
			Map.Entry<String, List<Object>> m= itr.next();
			JSONObject varObject = new JSONObject();
			varObject.put("VarName",m.getKey());
			Long varId = (Long)m.getValue().get(0);
			String VarDefVal = m.getValue().get(1).toString();
			varObject.put("VarId", varId.toString());
			varObject.put("VarDefVal", VarDefVal);
			varMap.put(varObject);
		}
		return varMap;
	}

	/**
	 * Flattens value to zaid to e-mail list into one object per (value, zaid) pair under "Values".
	 * When isDBOwnerAndNotDBAdmin holds for the caller, every pair is kept. Otherwise only pairs
	 * whose zaid equals the caller's ZAID are kept, and a caller with no ZAID is compared as "-1",
	 * so only a "-1" key would match. A null map gives an empty object.
	 */
	public static JSONObject getJSONResponseForGETVARIABLEVALUES(HashMap<String, HashMap<String,ArrayList<String>>> valVsZaidVsEmailList, Long dbId,ZDBRequest req) throws Exception{
		if(valVsZaidVsEmailList == null)
			return new JSONObject();
		boolean isadmin= false;
		if(ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req)){
			isadmin = true;
		}
		JSONObject result = new JSONObject();
		Iterator<Map.Entry<String, HashMap<String, ArrayList<String>>>> itr = valVsZaidVsEmailList.entrySet().iterator();
		JSONArray valarr = new JSONArray();
		while(itr.hasNext()){
			Map.Entry<String, HashMap<String, ArrayList<String>>> m = itr.next();
			HashMap<String, ArrayList<String>> map =  m.getValue();
			Iterator<Map.Entry<String, ArrayList<String>>> itr1 = map.entrySet().iterator();
			while(itr1.hasNext()){
				// The object is filled before the filter runs, but a skipped pair's object is
				// simply dropped because only kept ones reach valarr.
				JSONObject value = new JSONObject();
				Map.Entry<String, ArrayList<String>> m1 = itr1.next();
				value.put("Value", m.getKey());
				String zaid = m1.getKey();
				if(!isadmin){
					String curZaId = req.getZAID();
					if(curZaId == null)
						curZaId = "-1";
					if(!zaid.equals(curZaId))
						continue;
				}
				value.put("Zaid",zaid );
				ArrayList<String> mail = m1.getValue();
				JSONArray email = new JSONArray();
				for(int i=0;i<mail.size();i++){
					email.put(mail.get(i));
				}
				value.put("Emails", email);
				valarr.put(value);
			}
		}
		result.put("Values", valarr);

		return result;
	}

	/**
	 * Unlike the variable builders there is no null guard, so the map must be non-null; each entry
	 * becomes {"Zaid", "DomainName"}.
	 */
	public static JSONArray getJSONResponseForGETZAIDVSDOMAIN(HashMap<String, String> zaidVsDomainName) throws Exception{
		Iterator<Map.Entry<String, String>> itr = zaidVsDomainName.entrySet().iterator();
		JSONArray domainMap = new JSONArray();
		while(itr.hasNext()){
			Map.Entry<String , String> m= itr.next();
			JSONObject domainObject = new JSONObject();
			domainObject.put("Zaid",m.getKey());
			domainObject.put("DomainName", m.getValue());
			domainMap.put(domainObject);
		}
		return domainMap;

	}

	/**
	 * Produces one object keyed by zaid whose values are arrays of group names in list order; the
	 * map must be non-null.
	 */
	public static JSONObject getJSONResponseForGETZAIDVSGRPNAMES(HashMap<String, ArrayList<String>> zaidVsGrpNames) throws Exception{
		Iterator<Map.Entry<String, ArrayList<String>>> itr = zaidVsGrpNames.entrySet().iterator();
		JSONObject grpObject = new JSONObject();
		while(itr.hasNext()){
			Map.Entry<String , ArrayList<String>> m= itr.next();
			JSONArray names = new JSONArray();
			for(int i=0;i<m.getValue().size();i++){
				names.put(m.getValue().get(i));
			}
			grpObject.put(m.getKey(), names);
		}
		return grpObject;
	}
	/**
	 * Copies the addresses in list order; a null list throws on iteration.
	 */
	public static JSONArray getJSONResponseForGETANYCONTACTS(List<String> emails){
		JSONArray emailIds = new JSONArray();
		for(String mail : emails)
			emailIds.put(mail);
		return emailIds;
	}

	/**
	 * Only the first key of the outer map is used, so with several keys the one chosen depends on
	 * HashMap order, and an empty non-null map makes next() throw. The result is {listType:
	 * {variableName: [views]}}.
	 */
	public static JSONObject getJSONResponseFORDELETEVARIABLES(HashMap<String, HashMap<String, ArrayList<String>>> mapOfViewList) throws JSONException {
		if (mapOfViewList == null)
			return new JSONObject();
		JSONObject result = new JSONObject();
		String listType = mapOfViewList.keySet().iterator().next();
		HashMap<String, ArrayList<String>> varNameVsViewList = mapOfViewList.get(listType);
		Iterator<Map.Entry<String, ArrayList<String>>> iter = varNameVsViewList.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, ArrayList<String>> m = iter.next();
			ArrayList<String> viewList = m.getValue();
			JSONArray views = new JSONArray();
			for(int i = 0;i<viewList.size();i++){
				views.put(viewList.get(i));
			}
			result.put(m.getKey(), views);
		}
		JSONObject resultWithType = new JSONObject();
		resultWithType.put(listType, result);
		return resultWithType;
	}

	/**
	 * Keeps only column [1] of each slide row, as text, in the order the rows were given.
	 */
	public static JSONObject getIndividualSlideInfoAsJSONString(ArrayList<Object[]> slideInfo) throws Exception {

            Iterator<Object[]> it = slideInfo.iterator();
            JSONArray json = new JSONArray();
            while (it.hasNext()) {
                Object[] slide = it.next();
                json.put(slide[1].toString());
            }
		JSONObject resultJSON = new JSONObject();
            resultJSON.put("views", json);
            return resultJSON;
    }

    /**
     * Row layout is [0] Long id, [1] name, [2] creation millis, [3] description, [4] owner id; the
     * owner is sent as a full name. The keys are added after the loop but in the same order as
     * each row, and the whole result is wrapped under "publicDB".
     */
    public static JSONObject getJSONResponseForPublicDbList(ArrayList<Object[]> publicdblist, ZDBRequest req)
		throws Exception {
		JSONObject publicResp = new JSONObject();
		JSONObject result = new JSONObject();
		JSONArray keys = new JSONArray();
		JSONArray valuesArray = new JSONArray();
		for(int i = 0, j= publicdblist.size() ; i<j ; i++){
			Object[] dbInfo  = publicdblist.get(i);
			JSONArray value = new JSONArray();
			value.put(dbInfo[1]);
			value.put(((Long)dbInfo[0]).toString());
			value.put(dbInfo[3]);
			value.put(ZDBGeneralUtil.getElapsedTime((Long)dbInfo[2], System.currentTimeMillis(), req));
			value.put(ZDBZIDUtil.getFullName((Long)dbInfo[4]));
			valuesArray.put(value);
		}
		keys.put("databaseName");
		keys.put("databaseId");
		keys.put("databaseDesc");
		keys.put("createdTime");
		keys.put("ownerName");
		result.put("key", keys);
		result.put("values", valuesArray);
		publicResp.put("publicDB",result);
		return publicResp;
	}


	/**
	 * Collects the getting-started details: first name, product name, phone, Google Apps and
	 * mail-configuration flags, and country. A mobile request first calls updateGSMobile with
	 * "false" before the response is built.
	 */
	public static JSONObject getJSONResponseForGettingStartedInit(ZDBRequest req) throws Exception{
		boolean isGAppUser = false;
		if(ZDBUtil.SHOW_GOOGLE_CONTACTS){
			isGAppUser = ZDBGoogleIntegAPI.isGAppUser(req);
		}
		JSONObject resp = new JSONObject();
		JSONObject result = new JSONObject();
		String isMobile = req.getParam("ISMOBILE", "false");
		if(isMobile.equals("true"))
		{
			ZDBReportClientAPIUtil.updateGSMobile("false",req);
		}
		// The first name is sent as "" when it equals the part of the e-mail address before "@",
		// so a name that was only copied from the address is not shown.
		String firstName=ZDBSecurityAPI.getFirstName().equals(ZDBSecurityAPI.getEmailId().split("@",0)[0])?"":ZDBSecurityAPI.getFirstName();
		resp.put("userFirstName", firstName);
		resp.put("productName", ZDBDomainAPI.getProductName(req));
		resp.put("userPhoneNumber", ZDBSecurityAPI.getPhoneNumber());
		resp.put("isGAppUser",isGAppUser);
		boolean isMailConfigured=APIFactoryProvider.getZRGeneralUtil().isMailConfigured();
		resp.put("isMailConfigured", isMailConfigured);
		resp.put("countryCode", IAMUtil.getCurrentUser().getCountry());
		result.put("gsdetails", resp);
		return result;
	}

	/**
	 * Reports the parent view's columns that the report does not yet have, keyed by column id with
	 * name and display name. For example, parent columns 1, 2 and 3 against report column 2 give
	 * entries for 1 and 3 only.
	 */
	public static JSONObject getJSONResponseForFETCHNEWCOLSFORREPORT(Map<Long, Object[]> parentObjViewColsMap,
			Map<Long, Object[]> reportViewColsMap, Long parentObjId) throws Exception{
		JSONObject jsonRespObj = new JSONObject();
		JSONObject jsonColDetails = new JSONObject();
		JSONArray jsonArray = null;

		// The entries are copied into a new set first because removeIf on the map's own entry set
		// would delete those columns from parentObjViewColsMap.
		Set<Map.Entry<Long,Object[]>> parentViewColEntrySet = new HashSet<Map.Entry<Long,Object[]>>(parentObjViewColsMap.entrySet());
		parentViewColEntrySet.removeIf(entry -> reportViewColsMap.containsKey(entry.getKey()));
		for(Map.Entry<Long, Object[]> parentViewColEntry :parentViewColEntrySet) {
			Object[] parentViewCol = parentViewColEntry.getValue();
			jsonArray = new JSONArray();
			jsonArray.put(parentViewCol[2].toString());// Col Name
			jsonArray.put(parentViewCol[6].toString());// Col Display Name
			jsonColDetails.put(parentViewCol[0].toString(), jsonArray);// Col Id & Arrays
		}
		jsonRespObj.put("ColDetails", jsonColDetails);
		jsonRespObj.put("ParentObjId", parentObjId.toString());
		return jsonRespObj;
	}

    /**
     * Reads the organization's IP restriction flags and allowed entries using the request's zsoid;
     * each allowed row's first two cells become a two-item array, and a null or empty list gives
     * an empty ipDet array.
     */
    public static JSONObject getJSONResponseForGetIPControlSettings(ZDBRequest req) throws Exception {
        JSONObject resp = new JSONObject();
        JSONObject result = new JSONObject();
        Long orgId = req.getZSOID();
        boolean isIPRestrictEnabled = ZAOrgAccessRestrictUtil.isOrgLevelIPRestrictEnabled(orgId);
        ArrayList<Object[]> allowedIPs = ZAOrgAccessRestrictUtil.getAllowedIPsForOrg(orgId);
        boolean isIPRestrictAppliedForPublic = ZAOrgAccessRestrictUtil.isIPRestrictAppliedForPublic(orgId);
        JSONArray ipsList = new JSONArray();
        JSONObject ipJsonObj = new JSONObject();
        if (allowedIPs != null && allowedIPs.size() > 0) {
            for (Object[] allowedIP : allowedIPs) {
                JSONArray ipRange = new JSONArray();
                ipRange.put(allowedIP[0]);
                ipRange.put(allowedIP[1]);
                ipsList.put(ipRange);
            }
        }
        ipJsonObj.put("ipDet", ipsList);

        resp.put("ipRestrictionEnabled", isIPRestrictEnabled);
        resp.put("ipRestrictionAppliedForPublic", isIPRestrictAppliedForPublic);
        resp.put("allowedIPs", ipJsonObj);
        result.put("allowedIPsConfigDetails", resp);
        return result;
    }

    /**
     * Gathers, for the request's organization, which sharing features are disabled, which have
     * trusted-domain checks enabled, and the trusted-domain lists for sharing, private links,
     * public access and e-mail viewing, under "accessrestrictinfo".
     */
    public static JSONObject getJSONResponseForGetAccessRestrictInfo(ZDBRequest req) throws Exception {
        JSONObject resp = new JSONObject();
        JSONObject result = new JSONObject();
        Long orgId = req.getZSOID();
        boolean isPvtLinkDisabled = ZAOrgAccessRestrictUtil.isPrivateLinkFeatureDisabled(orgId);
        boolean isPublicSharingDisabled = ZAOrgAccessRestrictUtil.isPublicSharingFeatureDisabled(orgId);
        boolean isEmailFeatureDisabled = ZAOrgAccessRestrictUtil.isEmailFeatureDisabled(orgId);
        boolean sharingTrustedDomainsEnabled = ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForShare(orgId);
        boolean privateLinkTrustedDomainsEnabled = ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPvtLink(orgId);
        boolean publicAccessTrustedDomainsEnabled = ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForPublicSharing(orgId);
        boolean mailViewAccessTrustedDomainsEnabled = ZAOrgAccessRestrictUtil.isDomainRestrictEnabledForEmail(orgId);
        ArrayList<String> trustedDomainsForShare = ZAOrgAccessRestrictUtil.getTrustedDomainsForShare(orgId);
        ArrayList<String> trustedDomainsForPvtLink = ZAOrgAccessRestrictUtil.getTrustedDomainsForPvtLink(orgId);
        ArrayList<String> trustedDomainsForPublicAccess = ZAOrgAccessRestrictUtil.getTrustedDomainsForPublicSharing(orgId);
        ArrayList<String> trustedDomainsForEmailView = ZAOrgAccessRestrictUtil.getTrustedDomainsForEmail(orgId);

        resp.put("isPvtLinkDisabled", isPvtLinkDisabled);
        resp.put("isPublicSharingDisabled", isPublicSharingDisabled);
        resp.put("isEmailFeatureDisabled", isEmailFeatureDisabled);
        resp.put("sharingTrustedDomainsEnabled", sharingTrustedDomainsEnabled);
        resp.put("privateLinkTrustedDomainsEnabled", privateLinkTrustedDomainsEnabled);
        resp.put("publicAccessTrustedDomainsEnabled", publicAccessTrustedDomainsEnabled);
        resp.put("mailViewAccessTrustedDomainsEnabled", mailViewAccessTrustedDomainsEnabled);
        resp.put("sharingTrustedDomains", trustedDomainsForShare);
        resp.put("privateLinkTrustedDomains", trustedDomainsForPvtLink);
        resp.put("publicAccessTrustedDomains", trustedDomainsForPublicAccess);
        resp.put("trustedDomainsForEmailView", trustedDomainsForEmailView);

        result.put("accessrestrictinfo", resp);
        return result;
    }

	/**
	 * Values are one object keyed "0", "1", "2" and so on, counting across all map entries in the
	 * map's iteration order. For example, two rows under one key and one row under another give
	 * keys "0", "1" and "2". Each row is converted as a whole by convertObjArrayToJSONArray.
	 */
	public static JSONObject getJSONResponseForTrashViewsList(Map<Integer, Object> trashViewDetailsMap) throws Exception {
		JSONObject jsonRespObj = new JSONObject();
		JSONArray jsonKeys = new JSONArray();
		jsonKeys.put("viewId");
		jsonKeys.put("displayName");
		jsonKeys.put("viewType");
		jsonKeys.put("parentViewId");
		jsonKeys.put("lastDesignModTime");
		jsonKeys.put("viewClassName");
		jsonKeys.put("trashedTime");
		jsonKeys.put("trashedBy");
		jsonRespObj.put("key", jsonKeys);

		long index=0L;
		JSONObject jsonValObj = new JSONObject();
			for (Map.Entry<Integer, Object> entry : trashViewDetailsMap.entrySet()) {
				// The cast is unchecked, so every map value must really be an ArrayList of
				// Object[] or the loop fails with a ClassCastException.
				ArrayList<Object[]> trashViewDetails = (ArrayList<Object[]>)entry.getValue();
				for(Object[] trashViewDetail : trashViewDetails){
					jsonValObj.put(String.valueOf(index++),ZDBGeneralUtil.convertObjArrayToJSONArray(trashViewDetail));
				}
			}

		jsonRespObj.put("values",jsonValObj);

		return jsonRespObj;
	}

	/**
	 * After an organization's ownership is taken over, the connectors of the workspaces that the
	 * new owner (the caller) now holds and that still sync through another user's account: per
	 * workspace, its DBID and those CONNECTORS.
	 */
	public static JSONArray getResponseForOwnershipTransferedConnectors(Long orgId, ZDBRequest req) throws Exception {
		JSONArray updatedCons = new JSONArray();
		long ownerZuId = req.getZUID();
		// Only workspaces whose owner is the calling user are examined.
		String sql = SQLQueryAPI.getSQLString("ZDBGetDBIdsOfOwner", new Object[][] {{"OWNER_ZUID", ownerZuId}});
		ArrayList<Number> dbIds = SQLQueryAPI.getAsList(sql, 1, null);
		for (Number dbId : dbIds) {
			JSONArray connectors = ConnectorUtil.getConnectorDetsForDB(dbId.longValue(), req).getJSONArray("CONNECTORS");
			JSONArray transfered = new JSONArray();
			for (int i = 0; i < connectors.length(); i++) {
				JSONObject connector = connectors.getJSONObject(i);
				// A connector is kept when the user id behind its CONNDBINFOID differs from the
				// caller; the lookup result is unboxed, so a null id there throws.
				if (ConnectorUtil.getZUIDFromConnDBInfoId(connector.getLong("CONNDBINFOID")).longValue() != ownerZuId) {
					transfered.put(connector);
				}
			}
			// Workspaces with no such connector are left out, so an empty result means every
			// connector already runs under the caller.
			if (transfered.length() > 0) {
				JSONObject dbCons = new JSONObject();
				dbCons.put("DBID", dbId.longValue());
				dbCons.put("CONNECTORS", transfered);
				updatedCons.put(dbCons);
			}
		}
		// The logged number is updatedCons.length(), which counts workspaces with such connectors,
		// not connectors.
		LOGGER.log(Level.INFO, "Connectors of other users in the workspaces taken over in org {0}: {1}", new Object[] {orgId, updatedCons.length()});
		return updatedCons;
	}
}
