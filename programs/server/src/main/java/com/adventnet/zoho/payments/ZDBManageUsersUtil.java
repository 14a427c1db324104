/*
 * Adds, removes, activates and deactivates shared users of an account, and checks the user-count
 * limit before activation. Users can be named by email or by comma-separated ids in the request's
 * ZUIDS parameter. Both sources are merged into one id list before the work is handed to
 * ZDBPaymentAPI. When a domain or zaId is given, emails resolve through ZRClientPortalAPI for that
 * domain; otherwise they resolve through ZDBZIDUtil.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ZDBManageUsersUtil 
{
private static Logger logger = Logger.getLogger(ZDBManageUsersUtil.class.getName());

public static int addUsers(Long zuId, String[] emailIds,ZDBRequest req,String zdbAction) throws Exception
{
	return addUsers(zuId, emailIds, req, zdbAction, null);
}

public static int addUsers(Long zuId, String[] emailIds,ZDBRequest req,String zdbAction, String domainId) throws Exception
{
	// The emails pass straight through with no limit check here; any limit handling is left to
	// ZDBPaymentAPI.addNewUser.
	ArrayList emailIdList = ZDBPaymentUtil.convertArrayToList(emailIds);
	return ZDBPaymentAPI.addNewUser(emailIdList, true, false, req, zuId,true,zdbAction, domainId, null);
}

public static void removeUsers(Long zuId, String[] emailIds,ZDBRequest req) throws Exception{
	removeUsers(zuId, emailIds, req, null);
}

public static void removeUsers(Long zuId, String[] emailIds,ZDBRequest req, String domainId) throws Exception{
	// Ids from ZUIDS are appended after the ids resolved from emails, so a caller may name users
	// by email, by id, or both. A null or empty email array becomes an empty list rather than
	// null.
	long[] zuIds = ZDBParseUtil.splitAsLong(req.getOptionalParameter("ZUIDS" ,10000),",","ZUIDS");
	ArrayList<String> emailIdList = emailIds !=null && emailIds.length>0 ? ZDBPaymentUtil.convertArrayToList(emailIds) : new ArrayList<String> ();
	ArrayList zuIdList = new ArrayList();
	// A null domainId means a plain account, so lookups go through ZDBZIDUtil instead of the
	// client portal.
	if(domainId == null) {
		zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdList);
	} else {
		zuIdList = ZRClientPortalAPI.getZUIDsFromEmailIds(emailIdList,domainId);
	}
	addObjElementsToList(zuIds, zuIdList);
	ZDBPaymentAPI.deleteUsers(emailIdList,zuIdList,req,zuId,domainId);
}

public static int activateUsers(Long zuId, String[] emailIds,ZDBRequest req)throws Exception
{
	return activateUsers(zuId, emailIds, req, null);
}

public static int activateUsers(Long zuId, String[] emailIds,ZDBRequest req, String zaId)throws Exception
{
	long[] zuIds = ZDBParseUtil.splitAsLong(req.getOptionalParameter("ZUIDS" , 10000),",","ZUIDS");
	ArrayList<String> emailIdList = emailIds !=null && emailIds.length>0 ? ZDBPaymentUtil.convertArrayToList(emailIds) : new ArrayList<String> ();
	ArrayList zuIdList = new ArrayList();
	if(zaId == null) { 
		zuIdList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdList);
	} else {
		zuIdList = ZRClientPortalAPI.getZUIDsFromEmailIds(emailIdList,zaId);
	}
	addObjElementsToList(zuIds, zuIdList);		
	// The caller's own emails and id are taken out of both lists first, so the account holder
	// never counts toward the limit or has their status changed.
	ZDBPaymentAPI.removeOwnerEmailIdsAndZuIds(emailIdList, zuIdList,zuId);
	ZDBZIDUtil.addEmailIdsForZUIDs(zuIdList, emailIdList, req);
	// The array is rebuilt from the list after both preceding calls, so the limit check sees the
	// merged, owner-free emails rather than the caller's original array.
	emailIds = emailIdList.toArray(new String[emailIdList.size()]);
	checkAndThrowIfUserExceeded(zuId, emailIds,req,zaId);
	return ZDBPaymentAPI.modifySharedUserStatus(emailIdList, zuIdList,true,zuId,req,zaId);
}

public static int deActivateUsers(Long zuId, String[] emailIds, ZDBRequest req) throws Exception
{
	return deActivateUsers(zuId, emailIds, req, null);
}

public static int deActivateUsers(Long zuId, String[] emailIds, ZDBRequest req, String zaId) throws Exception
{
    int noOfModUsers = 0;
    // With a zaId, the owner is not removed from the lists and no admin reassignment runs. "_ZOHO"
    // falls back to the status overload without zaId.
    if(zaId != null) {
        long[] zuIds = ZDBParseUtil.splitAsLong(req.getOptionalParameter("ZUIDS",10000),",","ZUIDS");
        ArrayList<String> emailIdList = emailIds !=null && emailIds.length>0 ? ZDBPaymentUtil.convertArrayToList(emailIds) : new ArrayList<String> ();
        ArrayList zuIdsList = ZRClientPortalAPI.getZUIDsFromEmailIds(emailIdList,zaId);
        addObjElementsToList(zuIds, zuIdsList);
        ArrayList<String> emailIdsList = new ArrayList<String>();
        addObjElementsToList(emailIds, emailIdsList);
        if(zaId.equals("_ZOHO")) {
            noOfModUsers = ZDBPaymentAPI.modifySharedUserStatus(emailIdsList,zuIdsList,false,zuId,req);
            return noOfModUsers;
        } 
        noOfModUsers = ZDBPaymentAPI.modifySharedUserStatus(emailIdsList, zuIdsList, false,zuId,req,zaId);
        return noOfModUsers;
    }
	Long[] zuIds=ZDBParseUtil.splitAsLongObj(req.getOptionalParameter("ZUIDS",10000),",","ZUIDS");
	ArrayList<Long> zuIdsList = new ArrayList<Long>();
	ArrayList<String> emailIdsList = new ArrayList<String>();
	addObjElementsToList(emailIds, emailIdsList);
	zuIdsList = ZDBZIDUtil.getZUIDsFromEmailIds(emailIdsList);
	addObjElementsToList(zuIds, zuIdsList);
	// The setting defaults to "true" when absent. While it is on, deactivatingAdminUsers runs
	// before the status change.
	if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.canmovereports.fromdeactivateddbadmin.todbowner","true"))) {
		ZDBSecurityAPI.deactivatingAdminUsers(zuIdsList,null,req,null);
	}
	ZDBPaymentAPI.removeOwnerEmailIdsAndZuIds(emailIdsList, zuIdsList, zuId);
	noOfModUsers = ZDBPaymentAPI.modifySharedUserStatus(emailIdsList,zuIdsList,false,zuId,req);
	return noOfModUsers;
}

public static void checkAndThrowIfUserExceeded(Long zuId, String[] emailIds,ZDBRequest req) throws Exception
{
	checkAndThrowIfUserExceeded(zuId, emailIds, req, null);
}

// On-premise builds keep only the emails that have no account (zuid <= 0) yet
private static String[] getNewUserEmails(String[] emailIds){
	// Other builds return the array unchanged, so every email is counted.
	if(ZDBUtil.IS_ONPREMISE_BUILD){
		ArrayList<String> newEmails = new ArrayList<String>();
		try {
			HashMap<String, Long> emailIdsAndZuidsMap = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds,true);
			for(String emailid : emailIds){
				Long zuid = emailIdsAndZuidsMap.get(emailid);
				if(zuid <= 0){
					newEmails.add(emailid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newEmails.toArray(new String[0]);
	}
	return emailIds;
}

public static void checkAndThrowIfUserExceeded(Long zuId, String[] emailIds,ZDBRequest req, String zaId) throws Exception
{
	if(ZDBUtil.IS_ONPREMISE_BUILD){
		emailIds = getNewUserEmails(emailIds);
		if(emailIds.length == 0){
			return;
		}
	}

	int activeUsrCount = ZDBPaymentAPI.getActiveUserCount(zuId.longValue(),emailIds,req,zaId);
	// For example, 5 emails with 2 already active need 3 new seats. If the support id is among
	// them and getSupportMailStatus returns false, only 2 seats are needed.
	int toBeActivatedCount = emailIds.length - activeUsrCount;
	if(ZDBPaymentAPI.supportIdInList(emailIds,req)) {
		if(!ZDBPaymentAPI.getSupportMailStatus(zuId,req))
		toBeActivatedCount--;
	}
	// Zero or fewer new seats means the limit is never consulted.
	if(toBeActivatedCount>0)
	{
		boolean allowAct = ZDBPaymentAPI.isNewUsrAllowed(zuId,toBeActivatedCount,false,req);
		if(!allowAct)
		{
			// The allowed count is read only to fill the error message.
			int allowedUsrCnt = ZDBPaymentAPI.getAllowedNoOfSharedUsers(zuId, req);
			throw new ZDBException(ZDBPaymentErrorCodes.USRCOUNT_VIOLATION_USRACTIVATE,new Object[]{allowedUsrCnt},null);
		}
	}
}


/**
 * A null or empty array leaves the list untouched; otherwise elements are appended in order.
 */
public static void addObjElementsToList(Long[] objList,ArrayList<Long> arrList)
{
	if(objList==null || objList.length==0)
	{
		return;
	}
	for(Long obj:objList)
	{
		arrList.add(obj);
	}
}

public static void addObjElementsToList(String[] objList,ArrayList<String> arrList)
{
	if(objList==null || objList.length==0)
	{
		return;
	}
	for(String obj:objList)
	{
		arrList.add(obj);
	}
}
/**
 * Boxes each primitive into a Long so the ids can join the untyped lists returned by the email
 * lookups.
 */
private static void addObjElementsToList(long[] objList,ArrayList arrList)
{
	if(objList==null || objList.length==0)
	{
		return;
	}
	for(long obj:objList)
	{
		arrList.add(new Long(obj));
	}
}
/**
 * Refuses, with ROLE_CHANGE2VIEWER_NOT_ALLOWED, when any of the users owns a workspace: a viewer
 * cannot own one.
 */
public static void checkAndThrowIfUserOwnsDB(ArrayList<Long> zuIds) throws Exception
{
	// The first user with a non-empty workspace list triggers the throw; an empty id list passes
	// without error.
	for(Long zuId : zuIds) {
		if(!ZDBUserDBDetails.getDBListForAnUser(zuId).isEmpty()) {
			throw new ZDBException(ZDBPaymentErrorCodes.ROLE_CHANGE2VIEWER_NOT_ALLOWED);
		}
	}
}
}
