/*
 * Builds the success JSON bodies for the REST API. The response methods start from a template that
 * holds a localized "status" and a "summary", attach a "data" object or array, and return the
 * serialized string; writeSuccessResponseIntoRespObj can then wrap that string in an HTTP 200
 * response. List builders read positional Object[] rows whose columns are fixed by index, so
 * callers and readers must agree on every index. Before walking the rows, they gather the distinct
 * user ids from chosen columns and resolve them to emails in one batch. Share info flattens nested
 * user, domain and group permission maps into per-view entries, and no method keeps any state
 * between calls.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.clientapi.lookup.ZAClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON response strings for the REST API.
 * Each response carries "status", "summary" and "data".
 */

public class ZRAPIResponseUtil implements ZRAPIResponseProperties, ZDBSecurityConstants {

	/**
	 * Returns the base JSONObject holding status and summary
	 * @param req
	 * @param summary
	 * @return
	 * @throws Exception
	 */
	private static JSONObject successResponseTemplate(ZDBRequest req, String summary) throws Exception {
		// The status is a localized text looked up for this request, not a code. The summary is
		// stored as given, so a null summary leaves the key out under org.json's put rules.
		JSONObject jObj = new JSONObject();
		jObj.put("status", I18NAPI.getValForRequest(req, "zrpt.java.restapi.state_success"));
		jObj.put("summary", summary);
		return jObj;
	}

	/**
	 * Returns the response object for API
	 * @return
	 */
	public static Response writeSuccessResponseIntoRespObj(ZDBRequest req, String response) throws Exception {
		// The body must already be a serialized JSON string. The HTTP status is fixed at 200
		// whatever the body says.
		return Response.status(200).entity(response).build();
	}

	/**
	 * Returns the JSON response string for the own org id request
	 * @param req
	 * @param zsoId
	 * @return
	 * @throws Exception
	 */
	public static String getOwnOrgIdResponse(ZDBRequest req, Long zsoId) throws Exception {
		// The org id is put as a JSON number here, while most ids elsewhere in this class are sent
		// as strings.
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_own_orgid"));		
		JSONObject dataObj = new JSONObject();
		dataObj.put("orgId", zsoId);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Each list goes through getWorkspaceListArray on its own, so the email lookup runs once per
	 * list and both lists follow the same request URI rule for id types.
	 */
	public static String getAllWorkspaceListResponse(ZDBRequest req, String summary, ArrayList<Object[]> myWorkspaceList, ArrayList<Object[]> sharedWorkspaceList) throws Exception {
		JSONObject respObj = successResponseTemplate(req, summary);
		JSONObject dataObj = new JSONObject();
		dataObj.put("myWorkspaceList", getWorkspaceListArray(req, myWorkspaceList));
		dataObj.put("sharedWorkspaceList", getWorkspaceListArray(req, sharedWorkspaceList));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the JSON response string for valid request
	 * @param workspaceList
	 * @return
	 * @throws Exception
	 */
	public static String getWorkspaceListResponse(ZDBRequest req, String summary, ArrayList<Object[]> workspaceList) throws Exception {
		// Single-list form of the response above, using the caller's summary text.
		JSONObject respObj = successResponseTemplate(req, summary);		
		JSONObject dataObj = new JSONObject();
		dataObj.put("workspaceList", getWorkspaceListArray(req, workspaceList));
		respObj.put("data", dataObj);
		return respObj.toString();
	}
	
	/**
	 * Return response object during mobile app initialisation
	 * @param req
	 * @param workspaceInfo
	 * @return
	 * @throws Exception
	 */
	public static String getMobAppSampleWorkspaceResponse(ZDBRequest req, JSONArray workspaceInfo) throws Exception {
		// The given array becomes "data" as is, so here "data" is an array rather than the object
		// used by most other responses.
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_sample_workspace_info_summary"));
		respObj.put("data", workspaceInfo);
		return respObj.toString();
	}

	/**
	 * Return the workspace list array from the input workspaceList
	 * @param workspaceList
	 * @return
	 * @throws Exception 
	 */
	public static JSONArray getWorkspaceListArray(ZDBRequest req,ArrayList<Object[]> workspaceList) throws Exception {
		// Rows are positional: 0 name, 1 default flag, 2 description, 3 workspace id, 4 created
		// time, 5 org id, 6 owner user id.
		JSONArray workspaceArr = new JSONArray();
		
		// creating entire zuid to email id map
        HashMap<Long, String> zuidEmailMap = new HashMap<Long, String>();
        // Only column 6, the owner, needs an email, so the batch lookup reads just that index.
        List<Integer> indexList = new ArrayList<Integer>();
		indexList.add(6);
		// Resolved once for the whole list. An owner missing from the map makes get return null,
		// and org.json drops a key put with null, so that row's object then has no createdBy.
		zuidEmailMap = getEmailIdsFromZuIds(workspaceList, indexList);
		
		// Read once; the /v1/ check below tests it for every row.
		String reqURI = req.getRequestURI();
	    
	    for(Object[] info : workspaceList) {
	    	String workspaceName = (String)info[0];
	    	Long workspaceId = (Long)info[3];
	    	// Both a real null and the literal text "null" become an empty description; a row
	    	// holding "null" gives "workspaceDesc": "".
	    	String workspaceDesc = (info[2] == null || info[2].equals("null")) ? "" : (String)info[2];
	    	Long ownerZuId =  (Long)info[6];
	    	// A flag of 1 marks the default workspace; any other value, such as 0, gives false.
	    	// The column must hold a non-null Long for the cast and unboxing to work.
	    	boolean isDefaultWorkspace = ((Long)info[1] == 1);
	    	Long createdTime = (Long)info[4];
	    	Long zsoId = (Long)info[5];
	    	
	    	JSONObject infoObj = new JSONObject();
	    	// When present, the attribute must be a Boolean because it is cast; when absent the
	    	// value is false. It is read once per row, but it gives the same value for every row
	    	// of one request.
	    	boolean needsStringResp = req.getAttribute("NEEDS_ID_AS_STRING") != null ? (Boolean)req.getAttribute("NEEDS_ID_AS_STRING"): false;
	    	// v1 paths or the attribute switch to string ids and times, so workspaceId 1234 is
	    	// sent as "1234". A string keeps every digit of a 64-bit id for JavaScript clients,
	    	// whose numbers are exact only up to 2^53. String.valueOf on a null Long gives the
	    	// text "null".
	    	if(reqURI.contains("/v1/") || needsStringResp) {
	    		infoObj.put("workspaceId", String.valueOf(workspaceId));
	    		infoObj.put("workspaceName", workspaceName);
	    		infoObj.put("workspaceDesc", workspaceDesc);
	    		infoObj.put("orgId", String.valueOf(zsoId));
	    		infoObj.put("createdTime", String.valueOf(createdTime));
	    		infoObj.put("createdBy", zuidEmailMap.get(ownerZuId));
	    		infoObj.put("isDefault", isDefaultWorkspace);
	    	} else {
		    	// Same keys as the branch above, but the ids and created time are sent as JSON
		    	// numbers; only the value types differ.
		    	infoObj.put("workspaceId", workspaceId);
		    	infoObj.put("workspaceName", workspaceName);
		    	infoObj.put("workspaceDesc", workspaceDesc);
		    	infoObj.put("orgId", zsoId);
		    	infoObj.put("createdTime", createdTime);
		    	infoObj.put("createdBy", zuidEmailMap.get(ownerZuId));
		    	infoObj.put("isDefault", isDefaultWorkspace);
	    	}
	    	
	    	workspaceArr.put(infoObj);
	    }
		
		return workspaceArr;
	}

	/**
	 * Returns the JSON response string for copy workspace request
	 * @param req
	 * @param newWorkspaceId
	 * @return
	 * @throws Exception
	 */
	public static String getCopyWorkspaceResponse(ZDBRequest req, Long newWorkspaceId) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.copy_workspace_summary"));		
		JSONObject dataObj = new JSONObject();
		dataObj.put("newWorkspaceId", String.valueOf(newWorkspaceId));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the JSON response string for valid request
	 * @param myViewList
	 * @param sharedViewlist
	 * @return
	 * @throws Exception 
	 * 
	 */
	public static String getAllViewListResponse(ZDBRequest req, String summary, ArrayList<Object[]> myViewList, ArrayList<Object[]> sharedViewlist) throws Exception {
		JSONObject respObj = successResponseTemplate(req, summary);
		JSONObject dataObj = new JSONObject();
		dataObj.put("myViewList", getViewListArrayByType(myViewList,false));
		dataObj.put("sharedViewList", getViewListArrayByType(sharedViewlist,true));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getViewListResponse(ZDBRequest req, String summary, ArrayList<Object[]> viewlist, boolean isShared) throws Exception {
		JSONObject respObj = successResponseTemplate(req, summary);
		JSONObject dataObj = new JSONObject();
		dataObj.put("viewList", getViewListArrayByType(viewlist,isShared));
		respObj.put("data", dataObj);
		return respObj.toString();
	}
	
	/**
	 * Returns the view list array from the viewlist arraylist
	 * @return
	 * @throws Exception 
	 */
	private static JSONArray getViewListArrayByType(ArrayList<Object[]> viewlist,boolean isShared) throws Exception {
		// Rows: 0 view id, 1 name, 4 type, 5 description, 7 created time, 10 last modifier, 13
		// owner, 14 sharer, 16 last modified time, 17 favourite flag, 18 shared-to id, 19
		// workspace id, 21 org id.
		JSONArray viewArr = new JSONArray();
		
		HashMap<Long, String> zuidEmailMap = new HashMap<Long, String>();
		List<Integer> indexList = new ArrayList<Integer>();
		// Owner, last modifier and sharer all need emails, so all three columns feed one lookup,
		// and an id that appears in several columns is resolved once.
		indexList.add(13);
		indexList.add(10);
		indexList.add(14);
		zuidEmailMap = getEmailIdsFromZuIds(viewlist,indexList);
		
	    for(Object[] info : viewlist) {
		    Long viewId = (Long)info[0];
		    String viewName = (String)info[1];
		    String viewType = (String)info[4];
		    // Same rule as the workspace list: null or the text "null" gives an empty description.
		    String viewDesc = (info[5] == null || info[5].equals("null")) ? "" : (String)info[5];
		    Long createdTime = (Long)info[7];
		    Long ownerZuId =  (Long)info[13];
		    Long lastModifiedTime = (Long)info[16];
		    Long lastModifiedByZuId = (Long)info[10];
		    Long workspaceId = (Long)info[19]; 
		    Long orgId = (Long)info[21];
		    Long sharedByZuId = (Long)info[14];
		    // The favourite column must be an Integer, not a Boolean; 0 gives false and any other
		    // value, such as 1, gives true.
		    Boolean isFavourite = (((Integer)info[17]).intValue() == 0) ? false : true;
		    // It is compared with equals below, so this column must not be null.
		    Long sharedToZuId = (Long)info[18];
		    
		    // These start empty, so rows with sharedToZuId -20 still carry the keys, as empty
		    // strings, instead of dropping them.
		    String createdBy = "";
		    String lastModifiedBy = "";
		    String sharedBy = "";
		    // user details are left empty for rows shared to grantee -20
		    if(!sharedToZuId.equals(-20L)) {
		    	// For other rows, a user id missing from the map gives null, and that key is then
		    	// left out of the object.
		    	createdBy = zuidEmailMap.get(ownerZuId);
		        lastModifiedBy = zuidEmailMap.get(lastModifiedByZuId);
		        sharedBy = zuidEmailMap.get(sharedByZuId);
		    }
		    JSONObject infoObj = new JSONObject();
		    // In view lists every id and time is sent as a string whatever the URI, unlike the
		    // workspace list.
		    infoObj.put("viewId", String.valueOf(viewId));
		    infoObj.put("viewName", viewName);
		    infoObj.put("viewDesc", viewDesc);
		    infoObj.put("viewType", viewType); 
		    infoObj.put("createdTime", String.valueOf(createdTime));
		    infoObj.put("createdBy", createdBy);
		    infoObj.put("lastModifiedTime", String.valueOf(lastModifiedTime));
		    infoObj.put("lastModifiedBy", lastModifiedBy);
		    infoObj.put("workspaceId", String.valueOf(workspaceId));
		    infoObj.put("orgId", String.valueOf(orgId));
		    infoObj.put("isFavourite", isFavourite);
		    // sharedBy is resolved for every row but written only when the list is a shared one.
		    if(isShared) {
		    	infoObj.put("sharedBy", sharedBy);
		    }
		    
		    viewArr.put(infoObj);
	    }
	    
	    return viewArr;
	}

	/**
	 * Always uses the localized view-list summary, where getViewListResponse takes the caller's
	 * summary.
	 */
	public static String getViewListForWorksapceResponse(ZDBRequest req, ArrayList<Object[]> viewList, boolean isSharedUser) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_view_list_summary"));		
		JSONObject dataObj = new JSONObject();
		
		JSONArray viewArr = getViewListArrayForWorkspace(req, viewList, isSharedUser);
		dataObj.put("viewList", viewArr);
		
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * getviewlist workspace response
	 * @param req
	 * @param viewList
	 * @param isSharedUser
	 * @return
	 * @throws Exception
	 * 
	 */
	public static JSONArray getViewListArrayForWorkspace(ZDBRequest req,ArrayList<Object[]> viewList,boolean isSharedUser) throws Exception {
		// Reads the same row layout as getViewListArrayByType and also uses column 3, the parent
		// view id, and column 6, the folder id; it does not emit workspace or org ids.
		JSONArray viewArr = new JSONArray();
		
		HashMap<Long, String> zuidEmailMap = new HashMap<Long, String>();
        List<Integer> indexList = new ArrayList<Integer>();
			
		// Columns for owner, sharer and last modifier; their order does not matter, because the
		// helper only collects distinct ids.
		indexList.add(13);
		indexList.add(14);
		indexList.add(10); //last modified by
			
		zuidEmailMap = getEmailIdsFromZuIds(viewList,indexList);
	   
		for(Object[] info : viewList) {
		    Long viewId = (Long)info[0];
		    String viewName = (String)info[1];
		    // Null or the text "null" in column 5 gives an empty description.
		    String viewDesc = (info[5] == null || info[5].equals("null")) ? "" : (String)info[5];
		    String viewType = (String)info[4];
		    Long createdTime = (Long)info[7];
		    Long folderId = (Long)info[6];
		    Long parentViewId = (Long)info[3];
		    Long ownerZuId = (Long)info[13];
		    Long sharedByZuId = (Long)info[14];
		    Long lastModTime = (Long)info[16];
		    Long lastModifiedByZuId = (Long)info[10];
			// Column 17 must be an Integer; 0 gives false and any other value gives true.
			Boolean isFavouriteView = (((Integer)info[17]).intValue() == 0) ? false : true;
			Long sharedToZuId = (Long)info[18];
			
			String createdBy = "";
		    String lastModifiedBy = "";
		    String sharedBy = "";
		    // user details are left empty for rows shared to grantee -20
		    if(!sharedToZuId.equals(-20L)) {
		    	createdBy = zuidEmailMap.get(ownerZuId);
		        lastModifiedBy = zuidEmailMap.get(lastModifiedByZuId);
		        sharedBy = zuidEmailMap.get(sharedByZuId);
		    }
	        
		    JSONObject infoObj = new JSONObject();
		    infoObj.put("viewId", String.valueOf(viewId));
		    infoObj.put("viewName", viewName);
		    infoObj.put("viewDesc", viewDesc);
		    infoObj.put("viewType", viewType);
		    // A null parent view or folder id is sent as the text "null" through String.valueOf.
		    infoObj.put("parentViewId", String.valueOf(parentViewId));
		    infoObj.put("folderId", String.valueOf(folderId));
		    infoObj.put("createdTime", String.valueOf(createdTime));
		    infoObj.put("createdBy", createdBy);
		    infoObj.put("lastModifiedTime", String.valueOf(lastModTime));
		    infoObj.put("lastModifiedBy", lastModifiedBy);
		     
		    infoObj.put("isFavourite", isFavouriteView);
		    // The sharer's email is added only when the caller marks the user as a shared user.
		    if(isSharedUser) {
		    	infoObj.put("sharedBy", sharedBy);
		    }    			       
			 
			viewArr.put(infoObj);
		}
		return viewArr;
	}

	public static String getViewInfoResponse(ZDBRequest req, Object[] viewInfo) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_view_info_summary"));		
		JSONObject dataObj = new JSONObject();		
		 
	    // A single view row has its own short layout, unlike the list rows: 0 id, 1 name, 2
	    // description, 3 type, 4 workspace id, 5 org id.
	    Long viewId = (Long)viewInfo[0];
	    String viewName = (String)viewInfo[1];
	    // Same null or "null" rule as the list builders.
	    String viewDesc = (viewInfo[2] == null || viewInfo[2].equals("null")) ? "" : (String)viewInfo[2];
	    String viewType = (String)viewInfo[3];
	    Long workspaceId =  (Long)viewInfo[4];
	    Long orgId = (Long)viewInfo[5];
	 
	    JSONObject infoObj = new JSONObject();
	    infoObj.put("viewId", String.valueOf(viewId));
	    infoObj.put("viewName", viewName);
	    infoObj.put("viewDesc", viewDesc);
	    infoObj.put("viewType", viewType); 
	    infoObj.put("workspaceId", String.valueOf(workspaceId));
	    infoObj.put("orgId", String.valueOf(orgId));
	 
		dataObj.put("viewInfo", infoObj);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the JSON response string for addFavouriteView
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String addFavouriteViewResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.add_favourite_view_summary"));		
		JSONObject dataObj = new JSONObject();
		// Both the summary and the message are localized texts for the request.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.view_added_in_the_favourites_list"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the JSON response string for remove favourite view request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String removeFavouriteViewResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.remove_favourite_view_summary"));		
		JSONObject dataObj = new JSONObject();
		// Mirrors the add-favourite response, with its own summary and message keys.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.view_removed_from_the_favourites_list"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getUserPermissionForViewResponse(ZDBRequest req, int[] permArr) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_user_permission_summary"));
		
		JSONObject dataObj = new JSONObject();
		JSONObject permissions = new JSONObject();
		
		// Each flag comes from ZDBSecurityAPI.isAllowed for the named permission. The JSON keys
		// match those that writeShareInfoForUserAsJSON writes for shared views, so clients read
		// one shape for both.
		permissions.put("read", ZDBSecurityAPI.isAllowed(permArr, "CANREAD"));
		permissions.put("export", ZDBSecurityAPI.isAllowed(permArr, "CANEXPORT"));
		permissions.put("vud", ZDBSecurityAPI.isAllowed(permArr, "CANVUD"));
		permissions.put("addRow", ZDBSecurityAPI.isAllowed(permArr, "CANADD"));
		permissions.put("updateRow", ZDBSecurityAPI.isAllowed(permArr, "CANMODIFY"));
		permissions.put("deleteRow", ZDBSecurityAPI.isAllowed(permArr, "CANDELETE"));
		permissions.put("deleteAllRow", ZDBSecurityAPI.isAllowed(permArr, "CANDELETEALL"));
		permissions.put("appendRow", ZDBSecurityAPI.isAllowed(permArr, "CANAPPENDIMPORT"));
		permissions.put("addUpdateRow", ZDBSecurityAPI.isAllowed(permArr, "CANUPDATEIMPORT"));
		permissions.put("deleteAddRow", ZDBSecurityAPI.isAllowed(permArr, "CANTRUNCATEIMPORT"));
		permissions.put("addReplaceDeleteRow", ZDBSecurityAPI.isAllowed(permArr, "CANDELUPDATEADDIMPORT"));
		permissions.put("drillDown", ZDBSecurityAPI.isAllowed(permArr, "CANDRILLDOWN"));
		permissions.put("share", ZDBSecurityAPI.isAllowed(permArr, "CANSHARE"));
		permissions.put("discussion", ZDBSecurityAPI.isAllowed(permArr, "ALLOWDISCUSSION"));
	    
		dataObj.put("permissions", permissions);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Generates API response for GET Folder List request
	 * @param req
	 * @param folderList
	 * @return
	 * @throws Exception
	 */
	public static String getFolderListResponse(ZDBRequest req, ArrayList<Object[]> folderList) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_folder_list_summary"));		
		JSONObject dataObj = new JSONObject();
		
		// Folder rows are turned into JSON by getFolderListArray, which is also public for callers
		// that need the bare array.
		JSONArray folderArr = getFolderListArray(req, folderList);
		dataObj.put("folderList", folderArr);
		
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Return the folder list array from the input folderList
	 * @param folderList
	 * @return
	 * @throws Exception 
	 */
	public static JSONArray getFolderListArray(ZDBRequest req, ArrayList<Object[]> folderList) throws Exception {
		JSONArray folderArr = new JSONArray();
		
	    for(Object[] info : folderList) {
	    	// Folder rows: 0 id, 1 name, 2 description, 3 index, 4 default flag, 5 parent folder
	    	// id.
	    	Long folderId = (Long)info[0];
	    	String folderName = (String)info[1];
	    	String folderDesc = (info[2] == null || info[2].equals("null")) ? "" : (String)info[2];
	    	// Unboxed into an int, so the index must be a non-null Integer. It is sent as a
	    	// number, while the ids are strings.
	    	int folderIndex = (Integer)info[3];
	    	// The default flag here is already a Boolean, unlike the workspace default flag, which
	    	// is held as a Long.
	    	Boolean isDefault = (Boolean)info[4];
	    	Long parFolderId = (Long)info[5];
	    	
	   
	    	JSONObject infoObj = new JSONObject();
	    	infoObj.put("folderId", String.valueOf(folderId));
	    	infoObj.put("folderName", folderName);
	    	infoObj.put("folderDesc", folderDesc);
	    	infoObj.put("folderIndex", folderIndex);
	    	infoObj.put("isDefault", isDefault);
	    	// A null parent folder id is sent as the text "null".
	    	infoObj.put("parentFolderId", String.valueOf(parFolderId));
	    	
	    	folderArr.put(infoObj);
	    }
		
		return folderArr;
	}

	public static String getRecentViewListResponse(ZDBRequest req, ArrayList<Object[]> viewList) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_recent_view_list_summary"));		
		JSONObject dataObj = new JSONObject();
		
		JSONArray viewArr = new JSONArray();
		
	    // Recent-view rows put the type at 1 and the name at 2, the reverse of the view list rows;
	    // 3 is the workspace id, 4 its name, 5 the last access time.
	    for(Object[] info : viewList) {
	    	Long viewId = (Long)info[0];
	    	String viewName = (String)info[2];
	    	String viewType = (String)info[1];
	    	Long workspaceId = (Long)info[3];
	    	String workspaceName = (String)info[4];
	    	Long accessedTime = (Long)info[5];
	   
	    	JSONObject infoObj = new JSONObject();
	    	infoObj.put("viewId", String.valueOf(viewId));
	    	infoObj.put("viewName", viewName);
	    	infoObj.put("viewType", viewType);
	    	infoObj.put("workspaceId", String.valueOf(workspaceId));
	    	infoObj.put("workspaceName", workspaceName);
	    	// The access time goes out as a string under viewLastAccessedTime.
	    	infoObj.put("viewLastAccessedTime", String.valueOf(accessedTime));
	    	
	    	viewArr.put(infoObj);
	    }
		
		dataObj.put("recentViewList", viewArr);
		
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String sendDemoRequestResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.demo_request_summary"));		
		JSONObject dataObj = new JSONObject();
		// Only localized texts; this method carries no request data into the body.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.demo.request_success_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the response for GET Auth key status request
	 * @param req
	 * @param keyStatus
	 * @return
	 * @throws Exception
	 */
	public static String getAuthkeyStatusResponse(ZDBRequest req, String keyStatus) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_authkey_status_summary"));		
		JSONObject dataObj = new JSONObject();
		// The status text from the caller is passed through unchanged.
		dataObj.put("authKeyStatus", keyStatus);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the response for GET Auth key request
	 * @param req
	 * @param authKey
	 * @return
	 * @throws Exception
	 */
	public static String getAuthkeyResponse(ZDBRequest req, String authKey) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_authkey_summary"));		
		JSONObject dataObj = new JSONObject();
		// The key string is placed in the body as given.
		dataObj.put("authKey", authKey);
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the response for DELETE Auth key request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String deleteAuthkeyResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.delete_authkey_summary"));		
		JSONObject dataObj = new JSONObject();
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.delete_authkey_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}
	
	/**
	 * Walks each row and each listed column, skipping nulls and ids already seen; rows with owners
	 * 5, 5 and null give the list [5]. Each listed column must hold Long ids for the cast. The
	 * contains check scans the list for every id, and the whole set then goes to ZDBZIDUtil in one
	 * call.
	 */
	private static HashMap<Long, String> getEmailIdsFromZuIds(ArrayList<Object[]> viewlist, List<Integer> indexList) throws Exception
	{
		List<Long> userZuIds = new ArrayList<Long>();
  	  
		for(int i = 0 ,j = viewlist.size();i < j ;i++)
		{
			Object[] viewInfo = viewlist.get(i);
			for(int index : indexList)
			{
				if(viewInfo[index] != null && !userZuIds.contains(viewInfo[index]))
					userZuIds.add((Long)viewInfo[index]);
			}
		}
		
		return  ZDBZIDUtil.getEmailIdsFromZuIds(userZuIds,true,true,true);
	}
	
	/**
	 * permInfo must hold three maps under "userPermInfo", "userPermInfoForDomain" and
	 * "groupPermInfoMap"; the user and group maps are read without null checks.
	 */
	public static String getShareInfoResponse(ZDBRequest req, Long dbId, HashMap permInfo, boolean isClientPortalAdmin,List<String> zaIds) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_share_info_summary"));		
		JSONObject dataObj = new JSONObject();
		
		HashMap userPermInfoMap = (HashMap)permInfo.get("userPermInfo");
		HashMap userPermInfoMapForDomain = (HashMap)permInfo.get("userPermInfoForDomain");
		HashMap groupPermInfoMap = (HashMap)permInfo.get("groupPermInfoMap");
		
		JSONArray shareInfoArr = new JSONArray();
		// The analytics server URL serves as the domain label for users from the main user map.
		String domainName = ZDBGeneralUtil.getAnalyticsServerUrl();
		shareInfoArr = getJSONRespForUser(userPermInfoMap,shareInfoArr,domainName,isClientPortalAdmin);	
		// For client portal admins, each zaId adds its domain's users in list order, labelled with
		// the domain name resolved from that id, and appended to the same array after the main
		// users. zaIds is read only in this branch, and each zaId needs an entry in the domain
		// map.
		if(isClientPortalAdmin)
		{
			for(int i = 0;i < (zaIds.size());i++)
			{
				String cusDomainName = ZDBDomainAPI.getDomainNameFromZAID(zaIds.get(i));
				HashMap domainPermMap = (HashMap)userPermInfoMapForDomain.get(zaIds.get(i));
				shareInfoArr = getJSONRespForUser(domainPermMap,shareInfoArr,cusDomainName,isClientPortalAdmin);
			}
		}
	    dataObj.put("userShareInfo", shareInfoArr);
	    
	    JSONArray groupShareInfo = new JSONArray();
	    // The group map is keyed by group name; each name is turned into an id and then into the
	    // full group details, so every group costs two lookups.
	    Iterator itr1 = groupPermInfoMap.keySet().iterator();
	    while(itr1.hasNext()) 
	    {
	    	String groupName = (String)itr1.next();
	    	ZDBGroup g= ZDBGroupAPI.getGroupDetails(dbId,ZDBGroupAPI.getGroupIdByGroupName(dbId,groupName,req),req);
	    	HashMap sharedUserPermInfoMap = (HashMap)groupPermInfoMap.get(groupName);
		    JSONArray permissions = new JSONArray();
		    writeShareInfoForUserAsJSON(permissions, sharedUserPermInfoMap,isClientPortalAdmin);
		    	
		    JSONObject shareInfoJSON = new JSONObject();
			shareInfoJSON.put("groupName", groupName);
			shareInfoJSON.put("groupDesc", g.getDescription());
			// If the group's zaId resolves to no domain name, the main server URL is used instead.
			if(isClientPortalAdmin) {
				String gDomain = ZDBDomainAPI.getDomainNameFromZAID(g.getGroupsZAID());
				shareInfoJSON.put("domainName", gDomain != null ? gDomain : domainName);
			}
			
			JSONArray groupMembers = new JSONArray();
			// Members are listed by email only.
			ArrayList<String> groupMembersList = g.getMembersEmail();
			
			for(String grpMember:groupMembersList)
			{
				groupMembers.put(grpMember);
			}
			
			shareInfoJSON.put("groupMembers", groupMembers);

		    shareInfoJSON.put("views", permissions);
		    groupShareInfo.put(shareInfoJSON);

	    }
	    dataObj.put("groupShareInfo", groupShareInfo);
	    
	    
	    
	    JSONObject publicShareInfo = new JSONObject();
	    // The "Public Visitor" and "Private Link" keys in the user map are skipped by
	    // getJSONRespForUser and written here as separate objects. When a key is absent, its
	    // object stays as {} rather than being left out.
	    HashMap publicPermInfoMap = (HashMap)userPermInfoMap.get("Public Visitor");
	    if(publicPermInfoMap != null) {
	    	publicShareInfo.put("emailId", "Public Visitor");
	    	JSONArray permissions = new JSONArray();
	    	writeShareInfoForUserAsJSON(permissions, publicPermInfoMap,isClientPortalAdmin);
	    	publicShareInfo.put("views", permissions);
	    }
	    dataObj.put("publicShareInfo", publicShareInfo);
	    
	    
	    JSONObject privateShareInfo = new JSONObject();
	    // Same handling as the public entry, under the "Private Link" key.
	    HashMap privatePermInfoMap = (HashMap)userPermInfoMap.get("Private Link");
	    if(privatePermInfoMap != null) {
	    	privateShareInfo.put("emailId", "Private Link");
	    	JSONArray permissions = new JSONArray();
	    	writeShareInfoForUserAsJSON(permissions, privatePermInfoMap,isClientPortalAdmin);
	    	privateShareInfo.put("views", permissions);
	    }
	    dataObj.put("privateLinkShareInfo", privateShareInfo);
	    
	    
	    respObj.put("data", dataObj);
		return respObj.toString();
	}
	
	private static JSONArray getJSONRespForUser(HashMap permInfo,JSONArray shareInfoArr,String domainName,boolean isClientPortalAdmin) throws Exception 
	{
		// Rebuilt on each call; the match against these two labels is exact and case-sensitive.
		ArrayList<String> NON_USERS_LIST = new ArrayList<String>();
		NON_USERS_LIST.add("Public Visitor");
		NON_USERS_LIST.add("Private Link");
		
		// Each key is an email that maps to a map of sharer to permission rows. permInfo must not
		// be null, because keySet is called on it directly.
		Iterator itr = permInfo.keySet().iterator();
		
		while(itr.hasNext()) 
		{
			String email=(String)itr.next();
	        if (NON_USERS_LIST.contains(email))
	        	continue;
	    	
		    HashMap sharedUserPermInfoMap = (HashMap)permInfo.get(email);
		    
		    JSONArray permissions = new JSONArray();
		    writeShareInfoForUserAsJSON(permissions, sharedUserPermInfoMap,isClientPortalAdmin);
		    	
		    JSONObject shareInfoJSON = new JSONObject();
			shareInfoJSON.put("emailId", email);
			
		    // The domain label is added only for client portal admins. The passed-in array is
		    // filled in place and returned, so callers can chain users from several maps.
		    if(isClientPortalAdmin)
		    	shareInfoJSON.put("domainName", domainName);
		    shareInfoJSON.put("views", permissions);
		    shareInfoArr.put(shareInfoJSON);

	    } 
		return shareInfoArr;
	}
	
	private static void writeShareInfoForUserAsJSON(JSONArray permInfoArr, HashMap userPermInfoMap,boolean isClientPortalAdmin) throws Exception
	{	    
	    // A null map adds nothing, so a user or group without rows ends with an empty views array.
	    if(userPermInfoMap == null)
	    {
	    	return;
	    }
	    
	    Iterator itr1 = userPermInfoMap.keySet().iterator();
		
		while(itr1.hasNext()) {
			String sharedBy = (String)itr1.next();
			// Each sharer maps to a list of Object[] rows, one per view shared by that sharer.
			ArrayList permList = (ArrayList)userPermInfoMap.get(sharedBy);
			
			for(int i = 0,j = permList.size();i<j;i++) 
			{
				Object[] permInfo = (Object[])permList.get(i);
				JSONObject permInfoEl = new JSONObject(); 
				JSONObject permission = new JSONObject();
			    // Boolean flags sit at 1 to 12, 14 and 15; share reads 12 and drillDown reads 14,
			    // so the key order does not follow the index order. Each of these slots must hold
			    // a Boolean for the cast.
			    permission.put("read", (Boolean)permInfo[1]);
				permission.put("export", (Boolean)permInfo[2]);
				permission.put("vud", (Boolean)permInfo[3]);
				permission.put("addRow", (Boolean)permInfo[4]);
				permission.put("updateRow", (Boolean)permInfo[5]);
				permission.put("deleteRow", (Boolean)permInfo[6]);
				permission.put("deleteAllRow", (Boolean)permInfo[7]);
				permission.put("appendRow", (Boolean)permInfo[8]);
				permission.put("addUpdateRow", (Boolean)permInfo[9]);
				permission.put("deleteAddRow", (Boolean)permInfo[10]);
				permission.put("addReplaceDeleteRow", (Boolean)permInfo[11]);
				permission.put("drillDown", (Boolean)permInfo[14]);
				permission.put("share", (Boolean)permInfo[12]);
				permission.put("discussion", (Boolean)permInfo[15]);
			    
			    
			    // Index 18 holds the view name, 23 the filter criteria text, 24 its inherit flag
			    // and 27 the sharer's zaId.
			    permInfoEl.put("viewName", (String)permInfo[18]);
			    permInfoEl.put("sharedBy", sharedBy);
			    
			    if(isClientPortalAdmin) {
			    	String zaId = (String) permInfo[27];
			    	// A null zaId falls back to the analytics server URL. The lookup runs once per
			    	// row, so one sharer with 4 rows causes 4 domain lookups.
			    	String domainName = zaId != null ? ZDBDomainAPI.getDomainNameFromZAID(zaId) : ZDBGeneralUtil.getAnalyticsServerUrl();
			    	permInfoEl.put("sharedByDomainName", domainName);
			    }
			    
			    permInfoEl.put("permissions", permission);
			    
			    String filterCriteria = (String) permInfo[23];
			    // The filter block is added only when criteria text exists; the inherit flag is
			    // read from index 24 only in that case.
			    if(filterCriteria!=null)
			    {
			    	 JSONObject filterCriteriaJSON = new JSONObject();
			    	 filterCriteriaJSON.put("inheritParentCriteria", (Boolean) permInfo[24]);
			    	 filterCriteriaJSON.put("criteria",filterCriteria);
			    	 permInfoEl.put("filterCriteria", filterCriteriaJSON);
			    }
			    
			    permInfoArr.put(permInfoEl);
			}
		}
	}

	/**
	 * Returns the API response JSON string for shareViews request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String shareViewsResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.share_view_summary"));		
		JSONObject dataObj = new JSONObject();
		// Both texts come from localized keys; nothing from the share request is echoed.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.share_view_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the API JSON string for removeShare request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String removeShareResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_remove_share_summary"));		
		JSONObject dataObj = new JSONObject();
		// Same fixed shape as the share response, with the removal texts.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.sharing_permissions_removed_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	public static String getDBDetailsResponse(Long dbId,ZDBRequest request) throws Exception {
		JSONObject respObj = successResponseTemplate(request, I18NAPI.getValForRequest(request, "zrpt.metadata.workspace.details"));
		
		// The whole data part is built by ZAClientAPIUtil.getDBDetails and placed under "data"
		// unchanged.
		JSONObject details = ZAClientAPIUtil.getDBDetails(dbId,request);
		
		respObj.put("data", details);
		return respObj.toString();
	}
	
	/**
	 * Return the response with specified json data
	 * @param req
	 * @param data Global Notification Information
	 * @return
	 * @throws Exception
	 */
	public static String getGlobalNotificationsResponse(ZDBRequest req, JSONObject data) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_global_notifications_summary"));		
		// The notification object is stored as given, with no reshaping.
		respObj.put("data", data);
		return respObj.toString();
	}

	/**
	 * Returns the success response for the set notification preferences request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String setNotificationPreferencesResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.set_notification_preferences_summary"));		
		JSONObject dataObj = new JSONObject();
		// Returns only a localized confirmation message.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.set_notification_preferences_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the success response for the mark notifications as read request
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String markNotificationsAsReadResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.mark_notifications_as_read_summary"));		
		JSONObject dataObj = new JSONObject();
		// Same confirmation shape, for marking notifications as read.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.mark_notifications_as_read_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the success response for the clear notifications request
	 * @param req
	 * @return
	 * @throws Exception 
	 */
	public static String clearGlobalNotificationsResponse(ZDBRequest req) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.clear_notifications_summary"));		
		JSONObject dataObj = new JSONObject();
		// Same confirmation shape, for clearing notifications.
		dataObj.put("message", I18NAPI.getValForRequest(req, "zrpt.java.restapi.clear_notifications_message"));
		respObj.put("data", dataObj);
		return respObj.toString();
	}

	/**
	 * Returns the response holding the "count" object of the given data
	 * @param req
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static String getGlobalNotificationsCountResponse(ZDBRequest req, JSONObject data) throws Exception {
		JSONObject respObj = successResponseTemplate(req, I18NAPI.getValForRequest(req, "zrpt.java.restapi.get_global_notifications_count_summary"));		
		// Only the "count" child is returned. org.json's getJSONObject throws a JSONException if
		// that key is missing or does not hold an object.
		respObj.put("data", data.getJSONObject("count"));
		return respObj.toString();
	}
	
	
	
}
