/*
 * Builds the JSON payloads for sharing screens: the contacts and groups a user can share with, the
 * share dialog for one or several views, the existing permissions on a workspace or a view, and
 * the column, filter, VUD and drill-down details that go with them. Many inputs come from request
 * attributes set before these methods run, and missing optional attributes fall back to empty or
 * false values. Object, column and permission ids are mostly written out as strings. getVUDInfo
 * and getDrillInfo store the allowedVudCols and allowedDrillCols request attributes through
 * getInvolvedViewsAndCols. convertColumnSetIntoJSONArray and getPermInfoAsJSON later read those
 * attributes back to filter columns, so the two builders must run first within a request.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.DynDrill.ZADynDrillUtil;
import com.adventnet.zoho.za.drilldown.ChartDrillInfo;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static builders and keeps no instance state.
 */
public class ZDBReportShareAPIResponse implements ZDBReportAPIConstants, ZDBExportConstants, SQLQueryColConstants, ZDBSecurityConstants, ZDBMetaDataErrorCodes
{
	private static final Logger LOGGER = Logger.getLogger(ZDBReportShareAPIResponse.class.getName());

	/**
	 * Assembles the contacts-and-groups payload; each group becomes a {name, id, zaid} object with
	 * the id as a string. Which contact lists appear depends on the build and the domain.
	 * On-premise builds send zohoContacts under onpremiseContacts. Hosted builds send it as
	 * zohoContacts only when neither the request domain nor the current solution uses a custom
	 * domain.
	 */
	public static JSONObject getJSONResponseForGetContactsAndGroups(ZDBRequest req, List<String> existingSharedContacts, List<String> zohoContacts, List<String> crmPlusContacts, List<String> googleContacts, List<String> office365Contacts, List<String> office365Users, List<String> pluginContacts, ArrayList<ZDBGroup> groupsList, boolean isCRMPlusUser, List<String> orgUsersList) throws Exception
	{
		JSONObject response = new JSONObject();

		//groups
		JSONArray groups = new JSONArray();
		for (int i = 0; i < groupsList.size(); i++)
		{
			ZDBGroup obj = groupsList.get(i);

			String groupName = obj.getName();
			String groupId   = Long.toString(obj.getId());
			String groupZaid = obj.getGroupsZAID();

			JSONObject groupDetails = new JSONObject();		
			groupDetails.put("name", groupName);
			groupDetails.put("id", groupId);
			groupDetails.put("zaid", groupZaid);

			groups.put(groupDetails);
		}

		// Existing shares are bare email ids, so names are cut from the address and each entry
		// also gets its ZUID.
		response.put("sharedContacts", getJSONArrayForContacts(existingSharedContacts, false, true));

		if (ZDBUtil.IS_ONPREMISE_BUILD)
		{
			response.put("onpremiseContacts", getJSONArrayForContacts(zohoContacts, false, true));
		}
		else
		{
			if (!req.getDomainMap().isCustomDomain() && !ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain())
			{
				response.put("zohoContacts", getJSONArrayForContacts(zohoContacts, true, true));
			}
		}

		if (isCRMPlusUser)
		{
			response.put("crmPlusContacts", getJSONArrayForContacts(crmPlusContacts, true, true));
		}

		if (req.getDomainMap().isPluginDomain())
		{
			response.put("pluginContacts", getJSONArrayForContacts(pluginContacts, false, true));
		}

		response.put("groups", groups);
		// The Google and Office 365 lists and their status flags are sent only under the same
		// no-custom-domain condition as zohoContacts.
		if (!req.getDomainMap().isCustomDomain() && !ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain())
		{
			response.put("googleContacts", getJSONArrayForContacts(googleContacts, false, false));
			// A status is false when the matching fetch flagged an exception in the request, and
			// always on an on-premise build. The error message attribute is copied as is, and a
			// null message leaves its key out because org.json drops null values.
			if ((req.getAttribute("GCONTACTS_EXCEPTION") != null && (boolean)req.getAttribute("GCONTACTS_EXCEPTION")) || ZDBUtil.IS_ONPREMISE_BUILD)
			{
				response.put("googleContactsStatus", false);
				response.put("gContactsErrMsg",req.getAttribute("ERR_MSG"));
			}
			else
			{
				response.put("googleContactsStatus", true);
			}
			response.put("office365Contacts", getJSONArrayForContacts(office365Contacts, false, false));
			if ((req.getAttribute("OFFICE365CONTACTS_EXCEPTION") != null && (boolean)req.getAttribute("OFFICE365CONTACTS_EXCEPTION")) || ZDBUtil.IS_ONPREMISE_BUILD)
			{
				response.put("office365ContactsStatus",false);
				response.put("office365ContactsErrMsg",req.getAttribute("OFFICE365_CONTACTS_ERR_MSG"));
			}
			else
			{
				response.put("office365ContactsStatus",true);
			}
			response.put("office365Users", getJSONArrayForContacts(office365Users, false, false));
			if ((req.getAttribute("OFFICE365USERS_EXCEPTION") != null && (boolean)req.getAttribute("OFFICE365USERS_EXCEPTION")) || ZDBUtil.IS_ONPREMISE_BUILD)
			{
				response.put("office365UsersStatus",false);
				response.put("office365UsersErrMsg",req.getAttribute("OFFICE365_USERS_ERR_MSG"));
			}
			else
			{
				response.put("office365UsersStatus",true);
			}
		}
		// Unlike the checks above, a custom domain on the solution does not hide org users; only
		// the request domain does.
		if (!req.getDomainMap().isCustomDomain())
		{
			response.put("orgUsers", getJSONArrayForContacts(orgUsersList, false, true));
		}

		return response;
	}

	/**
	 * Turns contact strings into {name, id, zuid} objects, with zuid added only when
	 * isZUIDRequired is set. With emailIdWithName false each entry is a bare email; otherwise an
	 * entry may be "Name (email)". A failure on one entry, such as a ZUID lookup error, is logged
	 * and only that entry is dropped, since the object is added to the array last.
	 */
	private static JSONArray getJSONArrayForContacts(List<String> contactsList, boolean emailIdWithName, boolean isZUIDRequired) throws Exception
	{
		JSONArray contacts = new JSONArray();
		if (!emailIdWithName)
		{
			for (String email: contactsList)
			{
				try
				{
					if (email.contains("@"))
					{
						JSONObject obj = new JSONObject();
						String userName = email.substring(0, email.lastIndexOf("@"));
						obj.put("name", userName);
						obj.put("id", email);
						
						if (isZUIDRequired)
						{
							obj.put("zuid", Long.toString(ZDBZIDUtil.getZUIDFromEmailId(email)));
						}
						
						contacts.put(obj);
					}
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE, "ZDBReportShareAPIResponse - Exception while fetching contact info :: " + ex);
				}
			}
		}
		else 
		{
			for (String cont: contactsList)
			{
				try
				{
					JSONObject obj = new JSONObject();

					String email    = null;
					String userName = null;

					if (cont.contains("(") && cont.contains(")") && (cont.lastIndexOf("(") > 0))
					{
						email    = cont.substring(cont.lastIndexOf("(") + 1, cont.lastIndexOf(")"));
						userName = cont.substring(0, cont.lastIndexOf("(")-1);

					}
					else
					{
						email    = cont;
						userName = cont;
					}

					obj.put("name", userName);
					obj.put("id", email);
					
					if (isZUIDRequired)
					{
						obj.put("zuid", Long.toString(ZDBZIDUtil.getZUIDFromEmailId(email)));
					}

					contacts.put(obj);
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE, "ZDBReportShareAPIResponse - Exception while fetching contact info :: " + ex);
				}
			}
		}
		
		return contacts;
	}

	//for one view - different json structure will be used, for more than one view - different json structure
	public static JSONObject getJSONResponseForViewsInfo(long dbId, Long[] objIds, ZDBRequest req) throws Exception
	{
		JSONObject jsonResponse = new JSONObject();
		JSONArray objsInfoArray = new JSONArray();

		ZDBDomainMap dm = req.getDomainMap();

		String serverURL = dm.getServerAliasURL(req);
		boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);		
		boolean isCustomDomain = dm.isCustomDomain();
		Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		
		// The domain list is built from the caller's ZUID, not from the workspace admin's.
		String[] adminZAIDs = ZRClientPortalAPI.getDomainIdsForAdmin(req.getZUID());
		JSONArray domainsInfo = ZDBReportShareAPIUtil.getDomainsListForUser(adminZAIDs, dm, req);

		if (isDomainAdmin)
		{
			serverURL = req.getScheme() + "://" + "{{domain}}";
		}

		boolean isCRMPlusOwner = req.getAttribute("IS_DBOWNER_IN_CRMPLUS") != null ? (boolean)req.getAttribute("IS_DBOWNER_IN_CRMPLUS") : false;

		String contextPath = (isCRMPlusOwner || ZohoBundleHandlerUtil.isCRMPlusUser(adminZUID)) ? "/reports" : "";

		// Only the single-view path sets accessURL. For several views it stays null, and org.json
		// then leaves accessUrl out of the response.
		String accessURL = null;
		String workspaceURL = serverURL + contextPath + "/workspace/" + dbId;

		String mailViewName = null;
		String mailSubject = null;
		String mailMessage = null;
		String shareObjDisplayName = "selected view(s)";

		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId, req);
		String dbName = dbConf.getDBName();

		if (objIds.length == 1)
		{
			JSONObject objInfo = new JSONObject();			

			//get the required details for one object and construct the required object
			ViewConfig vc = ZDBCacheAPI.getConfig(objIds[0], req);

			long objId = vc.viewId;
			String objName = vc.getDisplayName();
			int objType = vc.getViewType();
			JSONArray invViewColsInfo = getInvolvedTablesAndColInfo(objId, req);

			// These flags arrive as strings, and only a case-insensitive "true" enables column
			// editing; a missing attribute counts as false.
			String vudColEditAllowed = req.getAttribute("VUD_COLEDIT_ALLOWED") != null ? (String) req.getAttribute("VUD_COLEDIT_ALLOWED") : "false";
			String drillColEditAllowed = req.getAttribute("DRILL_COLEDIT_ALLOWED") != null ? (String) req.getAttribute("DRILL_COLEDIT_ALLOWED") : "false";

			objInfo.put("objId", Long.toString(objId));
			objInfo.put("name", objName);
			objInfo.put("type", ZDBReportClientAPIUtil.getTableSubType(objType));
			objInfo.put("viewInfo", invViewColsInfo);
			objInfo.put("vudColEditAllowed", vudColEditAllowed.equalsIgnoreCase("true"));
			objInfo.put("drillColEditAllowed", drillColEditAllowed.equalsIgnoreCase("true"));
			objInfo.put("vudForMultiViews", false);
			objInfo.put("drillForMultiViews", false);

			if (!isDBOwner)
			{
				JSONObject shareInfo = getAllowedPermToShareView(req, objId, dbId);
				objInfo.put("shareInfo", shareInfo);
			}

			//sharinginfo
			JSONObject filterInfo = filterInfo(req);
			objInfo.put("filterInfo", filterInfo);

			// getVUDInfo and getDrillInfo each record their allowed column list in the request
			// before filtering the selected columns against it.
			JSONObject vudInfo = getVUDInfo(req);
			objInfo.put("vudInfo", vudInfo);

			JSONObject drillInfo = getDrillInfo(req);
			objInfo.put("drillInfo", drillInfo);

			objsInfoArray.put(objInfo);

			//message stuff
			accessURL = serverURL + contextPath + "/open-view/" + objId;
			mailViewName = objName;

			mailSubject = dm.getMailContent(req,"zrpt.invitemsg.sharethisview.js.invitationaccess",mailViewName);			
			mailMessage = dm.getMailContent(req,"zrpt.invitemsg.sharethisview.js.user_msg",mailViewName,accessURL,dbName,workspaceURL,ZDBSecurityAPI.getFullName());
		}
		else
		{
			JSONObject info = new JSONObject();
			// viewsList starts with a newline and ends each name with one, so views Sales and
			// Costs give "\nSales\nCosts\n" in the mail body.
			String viewsList = "\n";
			for (Long objId : objIds)
			{
				JSONObject objInfo = new JSONObject();

				//get the required details for each object and construct the object				
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				String objName = vc.getDisplayName();
				int objType = vc.getViewType();

				objInfo.put("objId", Long.toString(objId));
				objInfo.put("name", objName);
				objInfo.put("type", ZDBReportClientAPIUtil.getTableSubType(objType));
				// In the multi-view form VUD column editing is always offered, while drill column
				// editing depends on whether dynamic drill is enabled for shared users. No column
				// or filter details are computed here.
				objInfo.put("drillColEditAllowed", ZADynDrillUtil.isDynDrillEnabledForsharedUser(req));
				objInfo.put("vudColEditAllowed", true);
				objInfo.put("vudForMultiViews", true);
				objInfo.put("drillForMultiViews", true);
				// The same empty JSONObject instance is placed under all three keys of every view.
				objInfo.put("vudInfo", info);
				objInfo.put("drillInfo", info);
				objInfo.put("filterInfo", info);

				objsInfoArray.put(objInfo);

				viewsList = viewsList + objName + "\n";

				// shareInfo is added after objInfo is already in the array. The array holds a
				// reference to the object, so the key still appears in the output.
				if (!isDBOwner)
				{
					JSONObject shareInfo = getAllowedPermToShareView(req, objId, dbId);
					objInfo.put("shareInfo", shareInfo);
				}
			}			
			mailSubject = dm.getMailContent(req,"zrpt.invitemsg.shareselectedviews.invitetoaccessview",dbName);
			mailMessage = dm.getMailContent(req,"zrpt.invitemsg.shareselectedviews.message",workspaceURL,ZDBSecurityAPI.getFullName(),viewsList);
		}

		jsonResponse.put("views", objsInfoArray);
		jsonResponse.put("dbId", Long.toString(dbId));
		jsonResponse.put("shareObjDisplayName", shareObjDisplayName);
		jsonResponse.put("isDbOwner", isDBOwner);
		jsonResponse.put("isDomainAdmin", isDomainAdmin);
		jsonResponse.put("isCustomDomain", isCustomDomain);
		jsonResponse.put("domainsInfo", domainsInfo);
		jsonResponse.put("accessUrl", accessURL);
		jsonResponse.put("mailSubject", mailSubject);
		jsonResponse.put("mailMessage", mailMessage);
		
		// The workspace's variable names are sent as a flat array of strings.
		ArrayList<String> variableNames = ZDBCacheAPI.getDBConfig(dbId, req).getZRDBVarInfo().getVariableNames();
		JSONArray variables = new JSONArray();
		for(String variableName : variableNames)
		{
			variables.put(variableName);
		}
		jsonResponse.put("variables" , variables);
		jsonResponse.put("showAllowDiscussion", ZDBSecurityAPI.isCommentingEnabled(Long.valueOf(dbId), req));
		// The export check uses the ZUID looked up from dbId, not the caller's ZUID.
		jsonResponse.put("showExportForDBOwner", ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, Long.valueOf(dbId), req, "PERM_EXPORT"));
		return jsonResponse;
	}

	/**
	 * Reports which permissions the calling user holds on the view, read from their permission
	 * array for that object. allowedGroups lists the groups the view can be shared back to. It is
	 * filled only when the user belongs to a group in the workspace, is not the workspace owner
	 * and owns this view.
	 */
	private static JSONObject getAllowedPermToShareView(ZDBRequest req, Long objId, Long dbId) throws Exception
	{
		JSONObject permInfo = new JSONObject();

		JSONObject permObj = new JSONObject();
		JSONArray grpArray = new JSONArray();

		int[] permArr = ZDBPermissionsHandler.getPermArrForUser(objId, req);
		permObj.put("read", ZDBSecurityAPI.isAllowed(permArr, "CANREAD"));
		permObj.put("export", ZDBSecurityAPI.isAllowed(permArr, "CANEXPORT"));
		permObj.put("vud", ZDBSecurityAPI.isAllowed(permArr, "CANVUD"));
		permObj.put("addRow", ZDBSecurityAPI.isAllowed(permArr, "CANADD"));
		permObj.put("modifyRow", ZDBSecurityAPI.isAllowed(permArr, "CANMODIFY"));
		permObj.put("deleteRow", ZDBSecurityAPI.isAllowed(permArr, "CANDELETE"));
		permObj.put("deleteAll", ZDBSecurityAPI.isAllowed(permArr, "CANDELETEALL"));
		permObj.put("appendRows", ZDBSecurityAPI.isAllowed(permArr, "CANAPPENDIMPORT"));
		permObj.put("addUpdate", ZDBSecurityAPI.isAllowed(permArr, "CANUPDATEIMPORT"));
		permObj.put("deleteAndAdd", ZDBSecurityAPI.isAllowed(permArr, "CANTRUNCATEIMPORT"));
		permObj.put("addReplaceDelete", ZDBSecurityAPI.isAllowed(permArr, "CANDELUPDATEADDIMPORT"));
		permObj.put("drillDown", ZDBSecurityAPI.isAllowed(permArr, "CANDRILLDOWN"));
		permObj.put("shareView", ZDBSecurityAPI.isAllowed(permArr, "CANSHARE"));
		permObj.put("discussion", ZDBSecurityAPI.isAllowed(permArr, "ALLOWDISCUSSION"));

		if(ZDBSecurityAPI.isInGroup(dbId, req) && !ZDBSecurityAPI.isDBOwner(dbId, req) && ZDBSecurityAPI.isObjectOwner(objId, req))
		{
			ArrayList<ZDBGroup> group = ZDBGroupAPI.getGroupsForSharingBackToGroup(dbId, new long[]{objId}, req);
			
			for(int i=0; i<group.size(); i++)
			{
				JSONObject grpObj = new JSONObject();
				ZDBGroup zdbg = group.get(i);
				
				grpObj.put("groupId", zdbg.getId()+"");
				grpObj.put("groupName", zdbg.getName());
				
				grpArray.put(grpObj);
			}
		}
		
		permInfo.put("allowedPermission", permObj);
		permInfo.put("allowedGroups", grpArray);
		
		return permInfo;
	}

	/**
	 * Builds the workspace-wide sharing summary from request attributes. ISDOMAIN must be set
	 * because it is unboxed without a null check; it chooses between DOMAINUSERPERMINFO and
	 * USERPERMINFO.
	 */
	public static JSONObject getJSONResponseForGetDBShareInfo(ZDBRequest req, Long dbId) throws Exception
	{
		boolean isDomain = (boolean)req.getAttribute("ISDOMAIN");
		HashMap userPermInfoMap = isDomain ? (HashMap)req.getAttribute("DOMAINUSERPERMINFO") : (HashMap)req.getAttribute("USERPERMINFO");
		HashMap groupPermInfoMap = (HashMap)req.getAttribute("GROUPPERMINFO");

		JSONObject sharedInfo = new JSONObject();

		sharedInfo.put("isDomain", isDomain);
		
		JSONArray userPermArray = new JSONArray();
		Long adminZUID = ZDBZIDUtil.getZUIDFromDBId(dbId, req);

		// In domain mode the map is keyed by ZAID and holds a user map per domain. The key "-100"
		// is labelled Common Permissions, "-1" takes the request's domain name, and any other ZAID
		// is looked up. Groups are sent only outside domain mode.
		if (isDomain)
		{
			Iterator it = userPermInfoMap.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry keyPair = (Map.Entry)it.next();
				String zaId       = (String)keyPair.getKey();
				HashMap permInfo  = (HashMap)keyPair.getValue();

				JSONArray userPerm = getJSONPermFromHashMap(permInfo, req);

				String dmName = "-100".equals(zaId) ? "Common Permissions": "-1".equals(zaId) ? req.getDomainName() : ZDBDomainAPI.getDomainNameFromZAID(zaId);

				JSONObject permObj = new JSONObject();
				permObj.put("zaId", zaId);
				permObj.put("domainName", dmName);
				permObj.put("permInfo", userPerm);

				userPermArray.put(permObj);
			}
		}
		else
		{
			userPermArray = getJSONPermFromHashMap(userPermInfoMap, req);
			
			JSONArray groupPermArray = getJSONPermFromHashMap(groupPermInfoMap, req);
			sharedInfo.put("groups", groupPermArray);
		}

		sharedInfo.put("users", userPermArray);
		
		// The VARIABLES attribute must be present, since the list is iterated directly.
		ArrayList<String> variableNames = (ArrayList<String>)req.getAttribute("VARIABLES");
		JSONArray variables = new JSONArray();
		for(String variableName : variableNames)
		{
			variables.put(variableName);
		}
		sharedInfo.put("variables", variables);
		sharedInfo.put("showAllowDiscussion", ZDBSecurityAPI.isCommentingEnabled(dbId, req));
		sharedInfo.put("showExportForDBOwner", ZDBPermissionsHandler.thisActionNotRestrictedForDBOwner(adminZUID, dbId, req, "PERM_EXPORT"));
		return sharedInfo;
	}

	/**
	 * Flattens a map of shared-to user, then shared-by email, then a list of permission rows, into
	 * one entry per recipient holding all their views. Each row is an Object[]: slots 1 to 15 are
	 * permission flags, in the layout getViewPermObject reads. Slots 17 to 19 are object id, name
	 * and type, and 21 and 22 the sharer and recipient ids. Slot 23 is the filter criteria, 24 the
	 * inherit flag and 25 the permission id.
	 */
	private static JSONArray getJSONPermFromHashMap(HashMap shareInfo, ZDBRequest req) throws Exception
	{
		JSONArray sharedViewsArray = new JSONArray();

		Iterator it = shareInfo.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry keyPair = (Map.Entry)it.next();

			String sharedToUser = (String)keyPair.getKey();
			String sharedToId = null;
			HashMap viewsList = (HashMap)keyPair.getValue();

			Iterator viewsIt = viewsList.entrySet().iterator();

			JSONObject usersObj = new JSONObject();
			JSONArray sharedViews = new JSONArray();

			while (viewsIt.hasNext()){
				Map.Entry viewsInfo = (Map.Entry)viewsIt.next();
				String sharedByEmail  = (String)viewsInfo.getKey();
				String sharedById = null;
				ArrayList<Object[]> views = (ArrayList<Object[]>) viewsInfo.getValue();

				for (Object[] permInfo: views)
				{
					JSONObject viewPerm = new JSONObject();
					JSONObject perm = new JSONObject();

					Boolean read = (Boolean)permInfo[1];
					Boolean export = (Boolean)permInfo[2];
					Boolean vud = (Boolean)permInfo[3];
					Boolean addRow = (Boolean)permInfo[4];
					Boolean update = (Boolean)permInfo[5];
					Boolean delete = (Boolean)permInfo[6];
					Boolean deleteAll = (Boolean)permInfo[7];
					Boolean appendImport = (Boolean)permInfo[8];
					Boolean updateImport = (Boolean)permInfo[9];
					Boolean truncateImport = (Boolean)permInfo[10];
					Boolean delUpdateImport = (Boolean)permInfo[11];
					Boolean share = (Boolean)permInfo[12];
					Boolean vudShowSelCols = (Boolean)permInfo[13];
					Boolean drillDown = (Boolean)permInfo[14];
					Boolean discussion = (Boolean)permInfo[15];

					perm.put("read", read);
					perm.put("export", export);
					perm.put("vud", vud);
					perm.put("addRow", addRow);
					perm.put("modifyRow", update);
					perm.put("deleteRow", delete);				
					perm.put("deleteAll", deleteAll);
					perm.put("appendRows", appendImport);
					perm.put("addUpdate", updateImport);
					perm.put("deleteAndAdd", truncateImport);
					perm.put("addReplaceDelete", delUpdateImport);
					perm.put("shareView", share);
					perm.put("involvedVudColsOnly", vudShowSelCols);
					perm.put("drillDown", drillDown);
					perm.put("discussion", discussion);

					String objId = Long.toString((long)permInfo[17]);
					String viewName = (String)permInfo[18];
					int viewType = (int)permInfo[19];

					String permId = Long.toString((long)permInfo[25]);

					// sharedById is reset for each sharer and sharedToId for each recipient, so
					// each is taken from the first row of its group. A recipient with no rows
					// leaves sharedToId null, and org.json omits that key.
					if (sharedById == null)
						sharedById = Long.toString((long)permInfo[21]);
					if (sharedToId == null)
						sharedToId = Long.toString((long)permInfo[22]);

					String filterCriteria = permInfo[23] != null ? (String)permInfo[23] : "";
					// A null flag becomes an empty string; otherwise the boolean is written as
					// "true" or "false", which keeps unset apart from false.
					String inheritParentFilterCriteria = permInfo[24] != null ? (boolean)permInfo[24] ? "true":"false" : "";

					viewPerm.put("objId", objId);
					viewPerm.put("name", viewName);
					viewPerm.put("type", viewType);
					viewPerm.put("permId", permId);
					viewPerm.put("permString", ZDBSecurityAPI.genUserPermStr(permInfo, req));
					viewPerm.put("permissions", perm);
					viewPerm.put("filterCriteria", filterCriteria);
					viewPerm.put("inheritParentFilterCriteria", inheritParentFilterCriteria);
					viewPerm.put("sharedByEmail",sharedByEmail);
					viewPerm.put("sharedByZuid",sharedById);

					sharedViews.put(viewPerm);

				}
			}

			usersObj.put("sharedTo", sharedToUser);
			usersObj.put("sharedToId", sharedToId);
			usersObj.put("views", sharedViews);

			sharedViewsArray.put(usersObj);
		}

		return sharedViewsArray;
	}

	/**
	 * Builds the existing-shares dialog for one view. The view type comes from an SQL query rather
	 * than the cache. The ISDOMAIN, HIDEFORGROUPUSERS, SHAREDUSERSGROUPS and VARIABLES request
	 * attributes must all be set, since each is unboxed or iterated.
	 */
	public static JSONObject getJSONResponseForExistingSharedDetails(Long objId, Long dbId, ZDBRequest req) throws Exception{

		Boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		
		JSONObject sharedViewInfo = new JSONObject();

		sharedViewInfo.put("objId", Long.toString(objId));
		sharedViewInfo.put("objName", (String)req.getAttribute("SHAREOBJDISPNAME"));
		
		String sql = SQLQueryAPI.getSQLString("ZDBGetViewType", new Object[][]{{"OBJID",objId},{"DBID",dbId}});
	    // The first value of the ZDBGetViewType query is cast to Integer, so the query must return
	    // a row whose type is an integer.
	    int type = ((Integer) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId))).intValue();
	    sharedViewInfo.put("type", type);

		boolean isDomain = (boolean)req.getAttribute("ISDOMAIN");
		ZDBDomainMap dm = req.getDomainMap();

		// isDomainAdmin here mirrors the ISDOMAIN attribute rather than a separate admin check.
		sharedViewInfo.put("isDomainAdmin", isDomain);
		sharedViewInfo.put("isCustomDomain", dm.isCustomDomain());

		JSONArray invViewColsInfo = getInvolvedTablesInfo(objId, req);
		sharedViewInfo.put("viewInfo", invViewColsInfo);

		boolean hideForGroupUsers = (boolean)req.getAttribute("HIDEFORGROUPUSERS");

		HashMap sharedusers = (HashMap)req.getAttribute("SHAREDUSERSGROUPS");

		JSONObject filterInfo = filterInfo(req);
		sharedViewInfo.put("filterInfo", filterInfo);

		// getVUDInfo and getDrillInfo must run before the getPermInfoAsJSON call below, because
		// they store the allowedVudCols and allowedDrillCols lists that it filters against.
		JSONObject vudInfo = getVUDInfo(req);
		sharedViewInfo.put("vudInfo", vudInfo);

		JSONObject drillInfo = getDrillInfo(req);
		sharedViewInfo.put("drillInfo", drillInfo);

		//permissions information
		sharedViewInfo.put("sharedInfo", getPermInfoAsJSON(sharedusers, isDomain, req));
		sharedViewInfo.put("hideForGroups", hideForGroupUsers);
		sharedViewInfo.put("isDbOwner", isDBOwner);

		if (!isDBOwner)
		{
			JSONObject shareInfo = getAllowedPermToShareView(req, objId, dbId);
			sharedViewInfo.put("shareInfo", shareInfo);
		}
		
		ArrayList<String> variableNames = (ArrayList<String>)req.getAttribute("VARIABLES");
		JSONArray variables = new JSONArray();
		for(String variableName : variableNames)
		{
			variables.put(variableName);
		}
		sharedViewInfo.put("variables", variables);
		return sharedViewInfo;
	}

	/**
	 * Turns the per-sharer map into one entry per share row. Row slots: 0 recipient, 1 permission
	 * string, 2 ZLU status (may be null), 3 and 4 filter criteria and inherit flag, 5
	 * invalid-criteria flag. Then 6 and 10 VUD and drill column sets, 7 and 11 their raw column
	 * data, 8 recipient id and 9 group flag. Finally 12 holds the shared column ids and 13 the
	 * flag array read by getViewPermObject.
	 */
	public static JSONArray getPermInfoAsJSON(HashMap permMap, boolean isDomain, ZDBRequest req) throws Exception
	{
		JSONArray permInfo = new JSONArray();

		ZDBDomainMap dm = req.getDomainMap();
		String domainZaid = dm.getZAID();
		String domainName = dm.getDomainName();

		Iterator it = permMap.entrySet().iterator();
		// Column ids missing from these lists are dropped from each share's VUD and drill column
		// lists.
		List<String> allowedDrillCols = (List<String>)req.getAttribute("allowedDrillCols");
		List<String> allowedVudCols = (List<String>)req.getAttribute("allowedVudCols");
		while (it.hasNext())
		{            
			Map.Entry keyPair = (Map.Entry) it.next();
			String user = (String) keyPair.getKey();

			ArrayList value = (ArrayList) keyPair.getValue();

			for (int i=0; i<value.size(); i++)
			{
				Object[] obj = (Object[]) value.get(i);
				String sharedTo = (String)obj[0];
				String permissions = (String)obj[1];
				String filterCriteria = (String)obj[3];
				String inheritParentFilterCriteria = (String)obj[4];
				boolean invalidFilterCriteria = (boolean)obj[5];
				HashSet vudColsForPermSet = (HashSet)obj[6];
				JSONArray vudColsForPerm = new JSONArray();
				for(Object colId : vudColsForPermSet)
				{
					if(allowedVudCols.contains(colId))
					{
						vudColsForPerm.put(Long.toString((Long)colId));
					}
				}
				Object vudCols = obj[7];
				Long sharedToId = (Long)obj[8];
				boolean isGroup = (boolean)obj[9];
				// A null drill set is treated as empty, whereas slot 6 must always hold a set.
				HashSet drillColsForPermSet = obj[10] != null ? (HashSet)obj[10] : new HashSet();
				JSONArray drillColsForPerm = new JSONArray();
				for(Object colId : drillColsForPermSet)
				{
					if(allowedDrillCols.contains(colId))
					{
						drillColsForPerm.put(Long.toString((Long)colId));
					}
				}
				Object drillCols =obj[11];
				Set<String> sharedColumns = (Set<String>) obj[12];
				
				JSONObject viewInfo = new JSONObject();
				
				if (isDomain){
					String[] sharedToInfo = sharedTo.split("###");
					viewInfo.put("sharedTo", sharedToInfo[0]);
					viewInfo.put("sharedToDomainName", sharedToInfo[1].equals("_ZOHO") ? req.getDomainName(): sharedToInfo[1]);
					viewInfo.put("sharedToZaid", sharedToInfo[2]);

					String[] sharedByInfo = user.split("###");
					viewInfo.put("sharedBy", sharedByInfo[0]);
					viewInfo.put("sharedByDomainName", sharedByInfo[1].equals("_ZOHO") ? req.getDomainName(): sharedByInfo[1]);
					viewInfo.put("sharedByZaid", sharedByInfo[2]);
				}
				else
				{
					viewInfo.put("sharedTo", sharedTo);
					viewInfo.put("sharedBy", user);
					viewInfo.put("domainZaid", domainZaid);
					viewInfo.put("domainName", domainName);
				}
				viewInfo.put("permString", permissions);
				// zluStatus below uses JSONObject.NULL, so a missing status is sent as an explicit
				// null instead of the key being dropped.
				viewInfo.put("permissions", getViewPermObject((Object[])obj[13]));
				//if there is not ZLU row
				viewInfo.put("zluStatus",(obj[2] != null) ? (Boolean)obj[2]:JSONObject.NULL);				
				viewInfo.put("filterCriteria", filterCriteria);
				viewInfo.put("inheritParentFilterCriteria", inheritParentFilterCriteria);
				viewInfo.put("invalidFilterCriteria", invalidFilterCriteria);
				viewInfo.put("vudColsForPerm", vudColsForPerm);
				viewInfo.put("vudCols", vudCols);
				viewInfo.put("sharedToId", Long.toString(sharedToId));
				viewInfo.put("isGroup", isGroup);
				viewInfo.put("drillColsForPerm", drillColsForPerm);
				viewInfo.put("drillCols", drillCols);
				viewInfo.put("sharedColumnIds", sharedColumns);

				permInfo.put(viewInfo);
			}
		}
		
		return permInfo;
	}

	/**
	 * Maps slots 1 to 15 of a permission row to named flags, in the same layout
	 * getJSONPermFromHashMap reads; slot 0 is ignored. Values are put as they are, so a null slot
	 * drops its key.
	 */
	public static JSONObject getViewPermObject(Object[] userInfo) throws Exception
	{
		JSONObject permObj = new JSONObject();

		permObj.put("read", userInfo[1]);
		permObj.put("export", userInfo[2]);
		permObj.put("vud", userInfo[3]);
		permObj.put("addRow", userInfo[4]);
		permObj.put("modifyRow", userInfo[5]);
		permObj.put("deleteRow", userInfo[6]);
		permObj.put("deleteAll", userInfo[7]);
		permObj.put("appendRows",userInfo[8]);
		permObj.put("addUpdate", userInfo[9]);
		permObj.put("deleteAndAdd",userInfo[10]);
		permObj.put("addReplaceDelete", userInfo[11]);
		permObj.put("shareView",userInfo[12]);
		permObj.put("involvedVudColsOnly", userInfo[13]);
		permObj.put("drillDown", userInfo[14]);
		permObj.put("discussion", userInfo[15]);
		return permObj;
	}

	/**
	 * Returns per-user permission details for one view: the column lists and the filter, VUD and
	 * drill details. It adds the caller's own sharable permissions when the caller is not the
	 * owner. sharedColumnIds is copied straight from the SHAREDCOLUMNIDS attribute.
	 */
	public static JSONObject getJSONResponseForUserPermInfoForView(Long dbId, Long objId, ZDBRequest req) throws Exception
	{			
		Boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		
		JSONObject permInfo = new JSONObject();

		JSONArray invViewColsInfo = getInvolvedTablesInfo(objId, req);
		permInfo.put("viewInfo", invViewColsInfo);

		JSONObject filterInfo = filterInfo(req);
		permInfo.put("filterInfo", filterInfo);
		
		JSONObject vudInfo = getVUDInfo(req);
		permInfo.put("vudInfo", vudInfo);
		
		JSONObject drillInfo = getDrillInfo(req);
		permInfo.put("drillInfo", drillInfo);
		
		permInfo.put("sharedColumnIds", (Set<String>) req.getAttribute("SHAREDCOLUMNIDS"));
		permInfo.put("isDbOwner", isDBOwner);

		if (!isDBOwner)
		{
			JSONObject shareInfo = getAllowedPermToShareView(req, objId, dbId);
			permInfo.put("shareInfo", shareInfo);
		}

		return permInfo;
	}

	/**
	 * Lists each object the view draws on, as returned by ZDBFilterCriteriaUtil.getInvolvedObjIds,
	 * with its display name and column list.
	 */
	public static JSONArray getInvolvedTablesInfo(Long objId, ZDBRequest req) throws Exception
	{	        
		List<Long> involvedTables = ZDBFilterCriteriaUtil.getInvolvedObjIds(objId,req);
		JSONArray viewColsInfo = new JSONArray();

		for (int l = 0; l < involvedTables.size(); l++)
		{
			ViewConfig vConf = ZDBCacheAPI.getConfig(involvedTables.get(l), req);
			String involvedViewName = vConf.getDisplayName(); 
			JSONObject jObj = new JSONObject();            
			JSONArray colList = getColsInfoForView(vConf, req);

			jObj.put("viewName", involvedViewName);
			jObj.put("columns", colList);

			viewColsInfo.put(jObj);
		}
		
		return viewColsInfo;
	}
	
	/**
	 * Produces the same view-and-columns array as getInvolvedTablesInfo, for the single-view share
	 * dialog.
	 */
	private static JSONArray getInvolvedTablesAndColInfo(Long objId, ZDBRequest req) throws Exception
	{	        
		List<Long> involvedTables = ZDBFilterCriteriaUtil.getInvolvedObjIds(objId,req);	        
		JSONArray viewColsInfo = new JSONArray();

		for (int l = 0; l < involvedTables.size(); l++)
		{
			ViewConfig vConf = ZDBCacheAPI.getConfig(involvedTables.get(l), req);
			String involvedViewName = vConf.getDisplayName(); 
			JSONObject jObj = new JSONObject();            
			JSONArray colList = getColsInfoForView(vConf, req);

			jObj.put("viewName", involvedViewName);
			jObj.put("columns", colList);

			viewColsInfo.put(jObj);
		}
		
		return viewColsInfo;
	}

	/**
	 * Builds {id, name, type, isPii, isAggregate} entries for a view. When the caller has a
	 * non-empty set of shared columns for their ZUID, only the user's view columns are listed and
	 * formula columns are left out. Otherwise all view columns plus formula columns are listed.
	 */
	public static JSONArray getColsInfoForView(ViewConfig vConf, ZDBRequest req) throws Exception
	{		
		ArrayList<Object[]> cols = vConf.viewCols;
		Set<Long> allowedColsForUsr = new HashSet<Long>();
		
		boolean isColShare = false;
		if(vConf.getUserVsSharedCols(req) != null)
		{
			allowedColsForUsr = vConf.getUserVsSharedCols(req).get(req.getZUID());
			if (allowedColsForUsr != null && !allowedColsForUsr.isEmpty()){
				cols = vConf.getUserViewCols(req);
				isColShare = true;
			}
		}
		JSONArray colList = new JSONArray();
		
		for (Object[] colInfo : cols){
			String colName = (String) colInfo[2];
			// The __ZDBID column is never listed.
			if(colName.equals("__ZDBID")){
				continue;
			}
			
			String colType = (String) colInfo[6];            
            String colId = Long.toString((long) colInfo[0]);
            
			// Reference and related columns report the type stored in slot 24 or 51 instead. A
			// REFCOL whose slot 24 holds RELCOL falls through to slot 51 as well.
			if ("REFCOL".equals(colType))
				colType = (String) colInfo[24];
			if ("RELCOL".equals(colType))
				colType = (String) colInfo[51];
			
			JSONObject colDetails = new JSONObject();
			colDetails.put("id", colId);
			colDetails.put("name", colName);
			colDetails.put("type", colType);
			colDetails.put("isPii", colInfo[62]);
			colDetails.put("isAggregate", false);
			colList.put(colDetails);
		}
			
			
		if(!isColShare)
		{
			// Formula columns use their own row layout (id in slot 0, name in 1, type in 8) and
			// are flagged isAggregate true and isPii false.
			ArrayList<Object[]> formulaCols = vConf.getFormulaColumnList();
			for(Object[] colInfo : formulaCols)
			{
				String colId = Long.toString((long) colInfo[0]);
				String colName = (String) colInfo[1];
				String colType = (String) colInfo[8];
			
				JSONObject colDetails = new JSONObject();
				colDetails.put("id", colId);
				colDetails.put("name", colName);
				colDetails.put("type", colType);
				colDetails.put("isPii", false);
				colDetails.put("isAggregate", true);
				colList.put(colDetails);
			}
		}
		
		return colList; 
	}

	/**
	 * Packs the filter-criteria attributes into one object. A missing attribute becomes an empty
	 * string, false, or an empty list, map or set, so the method also works on requests that set
	 * none of them.
	 */
	public static JSONObject filterInfo(ZDBRequest req) throws Exception
	{
		String fcMsg = req.getAttribute("FCMSG") != null ? (String)req.getAttribute("FCMSG") : "";
		boolean invalidCriteria = req.getAttribute("INVALID_CRITERIA") != null ? (boolean)req.getAttribute("INVALID_CRITERIA") : false;
		boolean enableFilterCriteria = req.getAttribute("ENABLE_FILTER_CRITERIA") != null ? (boolean)req.getAttribute("ENABLE_FILTER_CRITERIA") : false;
		List involvedTableNames = (req.getAttribute("TABLESLIST") != null) ? (List)req.getAttribute("TABLESLIST") : new ArrayList();
		HashMap tableVsColInfo  = (req.getAttribute("COLINFO") != null) ? (HashMap)req.getAttribute("COLINFO") : new HashMap();
		Set<Long> involvedCols = (req.getAttribute("INVOLVED_COLUMNS") != null) ? (Set<Long>)req.getAttribute("INVOLVED_COLUMNS") : new HashSet();
		JSONArray involCols = new JSONArray();

		// Column ids are sent as strings.
		for(Long colID : involvedCols){
			String colId = Long.toString((long) colID);
			involCols.put(colId);
		}

		JSONObject filterInfo = new JSONObject();
		filterInfo.put("fcMsg", fcMsg);
		filterInfo.put("invalidFilterCriteria", invalidCriteria);
		filterInfo.put("enableFilterCriteria", enableFilterCriteria);
		filterInfo.put("involvedTableNames", involvedTableNames);
		filterInfo.put("involvedColumns", involCols);
		filterInfo.put("columnInfo", tableVsColInfo);

		return filterInfo;
	}


	/**
	 * Builds the VUD details. getInvolvedViewsAndCols runs first because it stores allowedVudCols,
	 * which is then used to filter the selected columns; the full ZAVIEWCOLS set is sent
	 * unfiltered. A missing VIEWTYPE gives 0.
	 */
	public static JSONObject getVUDInfo(ZDBRequest req) throws Exception
	{
		Set<Long> zaviewColsVUD = (req.getAttribute("ZAVIEWCOLS") != null) ? (HashSet<Long>)req.getAttribute("ZAVIEWCOLS") : new HashSet<Long>();
		Set<Long> selectedVUDCols  = (req.getAttribute("SELECTED_VUDCOLS") != null)? (HashSet<Long>)req.getAttribute("SELECTED_VUDCOLS"): new HashSet<Long>();
		Map VUDTblDet  = (req.getAttribute("VUDTABLESDT") != null)?(Map)req.getAttribute("VUDTABLESDT"):new HashMap();
		int viewType = (req.getAttribute("VIEWTYPE") != null) ? (int)req.getAttribute("VIEWTYPE") : 0;

		JSONArray vudTabInfo = getInvolvedViewsAndCols(req, VUDTblDet, true,false);

		JSONArray VUDColsArray = convertColumnSetIntoJSONArray(req,zaviewColsVUD,false,false);
		JSONArray selVUDColsArray = convertColumnSetIntoJSONArray(req,selectedVUDCols,true,false);

		JSONObject vudInfo = new JSONObject();
		vudInfo.put("zaviewVudCols", VUDColsArray);
		vudInfo.put("selectedVudCols", selVUDColsArray);
		vudInfo.put("vudTableDet", vudTabInfo);
		vudInfo.put("viewType",viewType);

		return vudInfo;
	}

	/**
	 * Drill counterpart of getVUDInfo. The involved-tables call stores allowedDrillCols, which
	 * then filters the selected drill columns. The allowed-tables map is listed without touching
	 * that attribute.
	 */
	public static JSONObject getDrillInfo(ZDBRequest req) throws Exception
	{
		Set<Long> zaViewColsDrill = (req.getAttribute("ZAVIEWCOLSDRILL") != null)? (Set<Long>)req.getAttribute("ZAVIEWCOLSDRILL"): new HashSet<Long>();
		Set<Long> selectedviewDrillCols  = (req.getAttribute("SELECTED_DRILLCOLS") != null)? (Set<Long>)req.getAttribute("SELECTED_DRILLCOLS"): new HashSet<Long>();
		Map drillInvTblDet  = (req.getAttribute("DRILLINVTABLESDET") != null)?(Map)req.getAttribute("DRILLINVTABLESDET"): new HashMap();
		Map drillAllowedTblDet  = (req.getAttribute("DRILLALLOWEDTABLESDT") != null)?(Map)req.getAttribute("DRILLALLOWEDTABLESDT"): new HashMap();
		boolean isDashBoard = false;
		// Only a DASHVIEW string equal to true, ignoring case, marks a dashboard.
		if(req.getAttribute("DASHVIEW") != null)
		{
			String dView = (String)req.getAttribute("DASHVIEW");
			if(dView.equalsIgnoreCase("true")){
				isDashBoard = true;
			}
		}
		// Without a drillInfo attribute, a fresh ChartDrillInfo supplies the axis and color
		// details; path index 0 is read for the axis and 1 for color. A missing FlattblObjId is
		// sent as "0".
		ChartDrillInfo chartDrillInfo = (req.getAttribute("drillInfo") != null) ? (ChartDrillInfo)req.getAttribute("drillInfo") : new ChartDrillInfo();
		long flatTblObjId = (req.getAttribute("FlattblObjId") != null) ? (long)req.getAttribute("FlattblObjId") : 0;
		boolean axisDisableInfo = chartDrillInfo.getaxisdisableinfo();
		String axisLabel = chartDrillInfo.getAxisLabel();
		JSONArray axisPathList = chartDrillInfo.getDrillPathJSONArr(0);
		boolean colorDisableInfo = chartDrillInfo.getclrdisableinfo();
		JSONArray colorPathList = chartDrillInfo.getDrillPathJSONArr(1);
		
        JSONArray drillInvTableInfo = getInvolvedViewsAndCols(req, drillInvTblDet, true, true);
        JSONArray drillAllowedTableInfo = getInvolvedViewsAndCols(req, drillAllowedTblDet, false, false);
        
		JSONArray drillCols = convertColumnSetIntoJSONArray(req,zaViewColsDrill,false,false);
		JSONArray selDrillCols = convertColumnSetIntoJSONArray(req,selectedviewDrillCols,true,true);

		JSONObject drillInfo = new JSONObject();
		drillInfo.put("zaviewDrillCols", drillCols);
		drillInfo.put("selectedDrillCols", selDrillCols);
		drillInfo.put("drillInTableDet", drillInvTableInfo);
		drillInfo.put("drillAllowedTableDet", drillAllowedTableInfo);
		drillInfo.put("isDashBoard", isDashBoard);
		drillInfo.put("flattableObjId",Long.toString(flatTblObjId));
		drillInfo.put("axisPathDisable",axisDisableInfo);
		drillInfo.put("axisLabel",axisLabel);
		drillInfo.put("axisPathList",axisPathList);
		drillInfo.put("colorPathDisable",colorDisableInfo);
		drillInfo.put("colorPathList",colorPathList);
		
		return drillInfo;
	}
	
	/**
	 * Writes column ids as strings. When checkAllowedCols is set, only ids found in
	 * allowedDrillCols or allowedVudCols (chosen by isDrillDet) are kept, so that attribute must
	 * already be set. For example, selected {5, 9} with allowed [5, 7] gives ["5"].
	 */
	public static JSONArray convertColumnSetIntoJSONArray(ZDBRequest req,Set<Long> viewCols,boolean checkAllowedCols,boolean isDrillDet){
		JSONArray colsArray = new JSONArray();
		if(checkAllowedCols){
			if(isDrillDet){
				List<Long> allowedCols = (List<Long>)req.getAttribute("allowedDrillCols");
				for(Long colID : viewCols){
					if(allowedCols.contains(colID)){
						String colId = Long.toString((long) colID);
						colsArray.put(colId);
					}
				}
			}else{
				List<Long> allowedCols = (List<Long>)req.getAttribute("allowedVudCols");
				for(Long colID : viewCols){
					if(allowedCols.contains(colID)){
						String colId = Long.toString((long) colID);
						colsArray.put(colId);
					}
				}
			}
		}else{
			for(Long colID : viewCols){
				String colId = Long.toString((long) colID);
				colsArray.put(colId);
			}
		}
		
		return colsArray;
	}
	
	/**
	 * tableDet maps a view name to an Object[] of {view metadata row, map of column name to column
	 * row}. Metadata slot 6 is the view id, slot 8 indexes ZDBMetaDataConstants.TYPES, and slot 0
	 * of each column row is its id. Each view becomes {viewName, viewId, viewType, columns}, with
	 * columns as [name, id] pairs.
	 */
	public static JSONArray getInvolvedViewsAndCols(ZDBRequest req, Map tableDet,boolean isAllowedColsListNeeded,boolean isDrillDet)throws Exception{
		List<Long> allColsList = new ArrayList<Long>();
		JSONArray involvedCols = new JSONArray();
		Object[] involvedViews = tableDet.keySet().toArray();
		for(Object viewName : involvedViews)
		{
			JSONObject viewInfo = new JSONObject();
			JSONArray columnArr = new JSONArray();

			Object[] values = (Object[]) tableDet.get(viewName);

			String viewId = Long.toString((long) ((Object[]) values[0])[6]);
			viewInfo.put("viewName",viewName);
			viewInfo.put("viewId",viewId);
			viewInfo.put("viewType",ZDBMetaDataConstants.TYPES[((int)((Object[])values[0])[8])]);
			HashMap viewDrillCols = (HashMap) values[1];
			Object[] columnsName = viewDrillCols.keySet().toArray();
			for(Object colName : columnsName){
				JSONArray colInfoArr = new JSONArray();
				Object[] colInfo = (Object[]) viewDrillCols.get(colName);

				Long columnId = (Long) colInfo[0];      
				
				// Every listed column id is collected so that selected columns can later be
				// filtered against this list.
				if (isAllowedColsListNeeded){
					allColsList.add(columnId);
				}
				
				String colId = Long.toString((long) columnId);

				colInfoArr.put(colName);
				colInfoArr.put(colId);
				columnArr.put(colInfoArr);
			}            
			viewInfo.put("columns",columnArr);
			involvedCols.put(viewInfo);
		}
		
		// The attribute is overwritten, not merged, so the last call with isAllowedColsListNeeded
		// wins. An empty map stores an empty list, which then filters out every selected column.
		if (isAllowedColsListNeeded){
			if(isDrillDet){
				req.setAttribute("allowedDrillCols", allColsList);
			}else{
				req.setAttribute("allowedVudCols", allColsList);
			}
		}

		return involvedCols;
	}
	

}
