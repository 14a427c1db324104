/*
 * Implements the REST share operations for one database: reading its share details, granting view
 * permissions to email addresses, revoking them, and reading the caller's own permissions on a
 * view. shareViews and removeShare first settle the domain context in the same way. If the request
 * is on a custom domain, or a client-portal admin names a domainName, the domain map's ZAID is
 * used for domain sharing; a domainName without that right is rejected. Requested permissions are
 * turned into a 15-slot int array by getPermArray before ZDBSecurityUtil applies them.
 */
package com.adventnet.zoho.db.restapi.util;

import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.UserPermissionsController;
import com.adventnet.zoho.db.security.ZDBContactsAPI;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRAPIShareUtil implements ZDBReportAPIErrorCodes,ZDBPermissionConstants,ZRAPIRequestProperties,ZDBSecurityConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRAPIShareUtil.class.getName());
	
	
	/**
	 * The owner check runs before any lookup, so a non-owner gets an exception and no share data
	 * is read. The result holds three entries: "userPermInfo", "groupPermInfoMap" and
	 * "userPermInfoForDomain". The last is keyed by ZAID and stays empty unless the caller is a
	 * client-portal admin for the database.
	 */
	public static HashMap getShareInfo(ZDBRequest req,Long dbId) throws Exception
	{
		ZDBSecurityAPI.validateIfDBOwner(dbId, req,"get share info");
		

		HashMap userPermInfoMap = UserPermissionsController.getShareDetailsForDB(dbId, req);
                HashMap groupPermInfoMap =  UserPermissionsController.getGroupPermissionsForDB(dbId,null,req);
                HashMap userPermInfoMapForDomain = new HashMap();
		List<String> zaIds = null;
		boolean isClientPortalAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
		// Portal admins get one extra share-details lookup for each ZAID linked to their ZUID, and
		// each result is stored under that ZAID.
		if (isClientPortalAdmin ) {
			zaIds = ZDBDomainAPI.getZAIDsForZuid(req.getZUID());
			for ( int i = 0 ; i < zaIds.size(); i++) {
				String zaId = zaIds.get(i);
				 HashMap userPermInfoMapDomain = UserPermissionsController.getShareDetailsForDB(dbId, req, zaId);
				userPermInfoMapForDomain.put(zaId, userPermInfoMapDomain);
			}
		}
		HashMap permInfo = new HashMap();
		permInfo.put("userPermInfo", userPermInfoMap);
                permInfo.put("userPermInfoForDomain", userPermInfoMapForDomain);
                permInfo.put("groupPermInfoMap", groupPermInfoMap);
		
		return permInfo;
	}

	/**
	 * The steps run in a fixed order: resolve the domain, check that every view exists, check
	 * share authority on all views at once, parse addresses and permissions, apply the share,
	 * optionally mail, then add contacts. Mail and contact failures are only logged, so a share
	 * that has already been applied is not undone by them.
	 */
	public static void shareViews(ZDBRequest req,Long dbId,JSONObject shareInfo) throws Exception
	{
		boolean isDomainSharing = false;
		String domainId = null;
		boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
		String domainName = shareInfo.optString("domainName",null);
		ZDBDomainMap dm = req.getDomainMap();
		boolean isCustomDomain = dm.isCustomDomain();
		// On a custom domain the request's own domain map is kept and the admin check is skipped.
		// Otherwise the map is looked up by name, and the caller must be an admin of that domain.
		if ( (isDomainAdmin && (domainName != null)) || isCustomDomain) { //if this is domain admin
			if(!isCustomDomain)
			dm = ZDBDomainAPI.getDomainMap(domainName);
                        
			if ( dm == null) {
				throw new ZDBException(DOMAIN_NOT_EXIST,null,null);
			}
                        if((!dm.isAdminUser(req)) && (!isCustomDomain)) {
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER,null,null);
			}
			domainId = dm.getZAID(); //we have got the zaid
			isDomainSharing = true; //whether its domain sharing
		} else if ( domainName != null ) {
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER,null,null);
		}
		JSONArray usersArray = ZRAPICommonUtil.getRequiredJSONArrayValue(shareInfo,"emailIds");

		JSONArray viewIdsArray = ZRAPICommonUtil.getRequiredJSONArrayValue(shareInfo,"viewIds");

		long[] viewIds = new long[viewIdsArray.length()];
		// Every id is checked for existence before validateIfCanShareViews, so one unknown id
		// aborts the call before any permission is written.
		for(int i = 0; i < viewIdsArray.length(); i ++)
		{
			Long viewId = viewIdsArray.getLong(i);
			ZRAPICommonUtil.throwIfViewNotExist(req, dbId, viewId);
			viewIds[i] = viewId;

		}
		ZDBSecurityAPI.validateIfCanShareViews(viewIds, req);//check if this user has authority to share them
		String[] emailIds = ZRAPICommonUtil.convertJSONArrayIntoStringArray("emailIds", usersArray,true,true);
		JSONObject permObj = ZRAPICommonUtil.getRequiredJSONObjectValue(shareInfo,"permissions");
		// getPermArray throws unless "read" is true, so a share request without read permission
		// fails here, before anything is shared.
		int[] permArr = getPermArray(permObj);
		String filterCriteria = shareInfo.optString("filterCriteria",null);//this is not mandatory itself
		boolean inheritParentFilterCriteria = shareInfo.optBoolean("inheritParentFilterCriteria", false);

		if ( isDomainSharing ) {
			// domainId comes from dm.getZAID() whenever domain sharing is on, so the overload
			// without a domain is used only if that returns null.
			if (domainId ==null) {
				ZDBSecurityUtil.shareThisView(req, dbId, viewIds, emailIds, permArr,filterCriteria, inheritParentFilterCriteria,"SHARE");
			} else {
				ZDBSecurityUtil.shareThisView(req, dbId, viewIds, emailIds,domainId, permArr,filterCriteria, inheritParentFilterCriteria,"SHARE");
			}
		} else {
			ZDBSecurityUtil.shareThisView(req, dbId, viewIds, emailIds, permArr,filterCriteria, inheritParentFilterCriteria,"SHARE");
		}
		// actEmailIds keeps the original recipients, so the caller's address appended for CC
		// reaches the mail but is never added as a contact.
		String actEmailIds[] = emailIds;
		boolean inviteMail = shareInfo.optBoolean("inviteMail",false);
		if(inviteMail)
		{
			String subject = shareInfo.optString("mailSubject",null);
			String message = shareInfo.optString("mailMessage",null);
			boolean ccme = shareInfo.optBoolean("inviteMailCCMe", false);
			try
			{
				if(ccme)
				{
					// For example, two recipients give a three-slot array with the caller's own
					// email in the last slot.
					String[] dummyEmailIds = new String[emailIds.length+1];
					System.arraycopy(emailIds, 0, dummyEmailIds, 0, emailIds.length);
					dummyEmailIds[emailIds.length] = req.getEmailId();
					emailIds = dummyEmailIds;
				}
				if	(isDomainSharing) {
					ZDBSecurityUtil.sendShareMail(req, emailIds,subject,message,domainId);
				}else{
					ZDBSecurityUtil.sendShareMail(req, emailIds,subject,message);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"ZRAPIShareUtil - Exception while sending invite mail :: ",e);
			}
		}
		try
		{
			ZDBContactsAPI.addContacts(req, ZDBParseUtil.join(actEmailIds, ','));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"ZRAPIShareUtil - Exception while adding contacts :: ",e);
		}


	}

	/**
	 * Callers must give exactly one of viewIds or removeAllViews=true. Sending both, or neither,
	 * throws REMOVESHARE_ALL_VIEWS_PRESENT. Domain resolution matches shareViews, except that
	 * domainId starts as "-1".
	 */
	public static void removeShare(ZDBRequest req,Long dbId,JSONObject shareInfo) throws Exception
	{
		boolean isDomainSharing = false;
		String domainId = "-1";
		boolean isDomainAdmin = ZDBDomainAPI.isClientPortalAdminForDB(dbId, req);
		String domainName = shareInfo.optString("domainName",null);
		ZDBDomainMap dm = req.getDomainMap();
		boolean isCustomDomain = dm.isCustomDomain();
		if ( (isDomainAdmin && (domainName != null)) || isCustomDomain) { //if this is domain admin
			if(!isCustomDomain)
			dm = ZDBDomainAPI.getDomainMap(domainName);
			if ( dm == null) {
				throw new ZDBException(DOMAIN_NOT_EXIST,null,null);
			}
                        if((!dm.isAdminUser(req)) && (!isCustomDomain)) {
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER,null,null);
			}
			domainId = dm.getZAID(); //we have got the zaid
			isDomainSharing = true; //whether its domain sharing
		} else if ( domainName != null ) {
				throw new ZDBException(DOMAIN_DOES_NOT_BELONGS_TO_USER,null,null);
		} 
		

		JSONArray usersArray = ZRAPICommonUtil.getRequiredJSONArrayValue(shareInfo,"emailIds");
		
		JSONArray viewIdsArray = ZRAPICommonUtil.getOptionalJSONArrayValue(shareInfo,"viewIds",true);
		
		boolean removeAllViews = shareInfo.optBoolean("removeAllViews",false);
		
		String[] emailIds = ZRAPICommonUtil.convertJSONArrayIntoStringArray("emailIds", usersArray,true,true); //this is mandatory
		
		if ( isDomainSharing ) {
			// domain users are addressed as "<email>###<zaid>"
			for ( int i = 0 ; i < emailIds.length; i++) {
				emailIds[i] = emailIds[i]+"###" + domainId;
			}
		}
		
		if ( viewIdsArray != null )
		{
			if ( removeAllViews ) {
				throw new ZDBException(REMOVESHARE_ALL_VIEWS_PRESENT,null,null);
			}
			
			long[] viewIds = new long[viewIdsArray.length()];
			// All ids are checked here before the removal loop below, so an unknown id aborts the
			// call before any permission is removed.
			for(int i = 0; i < viewIdsArray.length(); i ++)
			{
				Long viewId = viewIdsArray.getLong(i);
				viewIds[i]= viewId;
				ZRAPICommonUtil.throwIfViewNotExist(req, dbId, viewId);
			}
			ZDBSecurityAPI.validateIfCanShareViews(viewIds, req);
			// Permissions are removed one view at a time, passing all the addresses to each call.
			for ( long objId : viewIds ) {
				if ( isDomainSharing ) {
					ZDBSecurityUtil.removePermissionForDomain(req,objId, emailIds);
				} else {
					ZDBSecurityUtil.removePermission(req,objId, emailIds);
				}
			}
		} else { //remove all views only means this flag will help to make the view array as ALL
			if ( ! removeAllViews ) {
				throw new ZDBException(REMOVESHARE_ALL_VIEWS_PRESENT,null,null);
			}
			// The addresses are joined with commas into a single string, and the users'
			// permissions are removed across the database rather than per view.
			ZDBSecurityUtil.removeUserPermissions(req, ZDBParseUtil.join(emailIds, ','),dbId);
		}
	
	}
	
	/**
	 * Each viewList row holds the id at index 0 and the name at index 1. If the row count equals
	 * the requested count, the ids are returned in row order. Otherwise every requested name
	 * missing from the rows is collected and reported through VIEWS_NOT_FOUND.
	 */
	private static ArrayList<Long> checkAndGetViewList(String[] viewsArray,List<Object[]> viewList) throws Exception
	{
		List<String> origViewList = Arrays.asList(viewsArray);
		ArrayList<String> dbViewList = new ArrayList();
		ArrayList<Long> idList = new ArrayList();
		for ( int i =0; i < viewList.size() ; i++) {
			Object[] viewArr = viewList.get(i);
			dbViewList.add( (String)viewArr[1]);
			idList.add( (Long)viewArr[0]);
		}
		if ( origViewList.size() == idList.size() ) {
			return idList ;
		} else {
			ArrayList<String> nonExistingList = new ArrayList();
			for (String view:origViewList) {
				if ( !dbViewList.contains(view)) {
					nonExistingList.add(view);
				}
			}
			throw new ZDBException(VIEWS_NOT_FOUND,new Object[]{nonExistingList},null);
			
		}
	}

	/**
	 * Slot 0 is always 1 because read is mandatory. Slots 1 to 14 follow the fixed key order
	 * below, with a missing key counting as false. For example, {"read":true,"export":true} gives
	 * [1,1,0,0,0,0,0,0,0,0,0,0,0,0,0].
	 */
	private static int[] getPermArray(JSONObject permInfo) throws Exception
	{
		int[] permArr = ZDBPermissionsHandler.getEmptyPermsArray(15);
		
		if(!permInfo.optBoolean("read",false))
		{
			throw new ZDBException(READ_PERM_SHOULD_BE_TRUE_FOR_SHARING,null,null);
		}
		permArr[0] = 1;
		permArr[1] = permInfo.optBoolean("export",false) ? 1 : 0;
		permArr[2] = permInfo.optBoolean("vud",false) ? 1 : 0;
		permArr[3] = permInfo.optBoolean("addRow",false) ? 1 : 0;
		permArr[4] = permInfo.optBoolean("updateRow",false) ? 1 : 0;
		permArr[5] = permInfo.optBoolean("deleteRow",false) ? 1 : 0;
		permArr[6] = permInfo.optBoolean("deleteAllRows",false) ? 1 : 0;
		permArr[7] = permInfo.optBoolean("importAppend",false) ? 1 : 0;
		permArr[8] = permInfo.optBoolean("importAddOrUpdate",false) ? 1 : 0;
		permArr[9] = permInfo.optBoolean("importDeleteAllAdd",false) ? 1 : 0;
		permArr[10] = permInfo.optBoolean("importDeleteUpdateAdd",false) ? 1 : 0;
		permArr[11] = permInfo.optBoolean("share",false) ? 1 : 0;
		permArr[12] = permInfo.optBoolean("vudSelectedColumns",false) ? 1 : 0;
		permArr[13] = permInfo.optBoolean("drillDown",false) ? 1 : 0;
		permArr[14] = permInfo.optBoolean("discussion",false) ? 1 : 0;
		return permArr;
	}

	
	/**
	 * The caller needs CANREAD on the object, and the localized operation text is passed with a
	 * leading space. Only after that check are the caller's permissions for the object returned.
	 */
	public static  int[] getUserPermissionForView(ZDBRequest req,Long objId) throws Exception {
		
		ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));
		
		return ZDBPermissionsHandler.getPermArrForUser(objId, req);
		
	}
}
