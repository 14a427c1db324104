/*
 * Converts between IAM user ids (ZUIDs), e-mail ids and IAM User objects, and finds the ZUID or
 * organization that owns a database, view object, slide or snapshot. Single lookups go through
 * getIamUser, which first reuses the current request's user and, for e-mail lookups, defers to
 * ZASolutionUtil whenever a current solution ZAID is set. Batch lookups call the IAM user API in
 * chunks of 250 and, if the IAM call throws IAMException, start over with one lookup per id that
 * skips closed users. Fixed negative ZUIDs stand for users IAM does not know: the labels "Private
 * Link", "Public Visitor" and "sf web tab" map to -30, -20 and -40, and any other unknown address
 * maps to -10. The file also converts stored e-mail entries to a ZUID inside one transaction and
 * looks up a client's country through an HTTP IP-location service.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserEmail;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.slideshow.ZDBSlideshow;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.db.zohoone.ZohoBundleHandlerUtil;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to get ZID related details
 *
 */
public class ZDBZIDUtil implements ZDBSecurityConstants,ZDBPermissionConstants,SQLQueryColConstants
{
    private static Logger logger = Logger.getLogger(ZDBZIDUtil.class.getName());

    /**
     * Never returns null for an unknown address: when getIamUser finds no user, the pseudo id is
     * returned instead, so "Public Visitor" gives -20 and an unregistered address such as a
     * stranger's mail gives -10.
     */
    public static Long getZUIDFromEmailId(String emailId) throws Exception
    {
        User user = getIamUser(emailId);
        if(user == null)
        {
        	return checkAndReturnForNonZohoUserZuid(emailId);
        }
        return user.getZUID();
    }

    /**
     * fetch ZUID from emailId or userName; throws for an unknown user when throwExcep is set
     */
    public static Long getZUIDFromUserName(String userName, boolean throwExcep) throws Exception
    {
        User user = getIamUser(userName);
        if(user == null)
        {
            // Null is returned when throwExcep is false; it is also returned if throwInvalidUser
            // comes back without throwing.
            logger.log(Level.INFO,"ZUID not available for userName :: {0}",userName);
            if(throwExcep) {
                ZDBSecurityAPI.throwInvalidUser(userName);
            }
            return null;
        }
        else
        {
            return user.getZUID();
        }
    }
    
    
    /**
     * Resolves the ZUID for a SAS user id through its service org
     */
    public static Long getZUIDFromSASID(Long sasId) throws Exception
    {
        // The named query binds sasId to USER_ID. The first value of its result is read as the
        // service org id, and getAndValidateZuid turns that id into the ZUID.
        String sql = SQLQueryAPI.getSQLString("ZDBGetZuIDfromUserID", new Object[][]{{"USER_ID",sasId}});
        Long zsoId = Long.parseLong(SQLQueryAPI.getFirstValue(sql, SQLQueryAPI.getJbossDBAdapter()).toString()); 
        return ZDBServiceOrgAPI.getAndValidateZuid(zsoId);
    }

    /**
     * Matching is exact and case-sensitive, and a null emailId throws NullPointerException. Only
     * the three fixed labels get their own ids, so any other string, real address or not, gets
     * -10.
     */
    public static long checkAndReturnForNonZohoUserZuid(String emailId) throws Exception
    {
		if(emailId.equals("Private Link"))
		{
			return -30L;//Private link						
		}
		else if( emailId.equals("Public Visitor")) //Public
		{
			return -20L;
		}
		else if( emailId.equals("sf web tab")) {
		    return -40L;
                }
		else
		{
			return -10L;//Non zoho user
		}
    }

    /**
     * Inverse of checkAndReturnForNonZohoUserZuid for -30, -20 and -40 only. The id -10 and every
     * real ZUID give "", and callers read "" as "not a pseudo user", so -10 never maps back to a
     * label.
     */
    public static String getEmailIdForNONUsers(long zuId) throws Exception
    {
    	if(zuId == -30L)
		{
			return "Private Link";//Private link
		}
        else if( zuId == -20L)//Public
		{
			return "Public Visitor";
		}
		else if( zuId == -40L) {
		    return "sf web tab";
                }
    	return "";
    }

    public static String getEmailIdFromZUID(long zuId) throws Exception
    {
    	// Uses no request and ignores missing or closed users, so such a ZUID yields "" rather
    	// than an error.
    	return getEmailIdFromZUID(zuId, null, true);
    }

    public static String getEmailIdFromZUID(long zuId, ZDBRequest req, boolean ignoreClosedUser) throws Exception
    {
    	// Pseudo ids are answered here with their label, before any IAM call is made.
    	String nonZohoUserEmailId = getEmailIdForNONUsers(zuId);
    	if(!"".equals(nonZohoUserEmailId))
    	{
    		return nonZohoUserEmailId;
    	}
    	User user = getIamUser(zuId);
        // A missing user and a closed user are treated alike. With ignoreClosedUser the message
        // goes to the request log when a request is given, or to the class logger otherwise, and
        // "" is returned.
        if(user == null || user.isClosed())
        {
            String logInfo = "EmailId not Available for ZUID : "+zuId;
            if(ignoreClosedUser)
            {
                if(req!=null)
                {
                    RequestLogUtil.addToAddtnlLogParams(req,logInfo);
                }
                else
                {
                    logger.log(Level.INFO, logInfo);
                }
                return "";
            }
		else
            {
                ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);
            }
        }
        return user.getPrimaryEmail();
    }
    
    public static String getEmailIdFromDBID(Long dbId, ZDBRequest request, boolean ignoreClosedUser) throws Exception
    {
        // The ZUID read from the database details, not the caller's, decides whose address is
        // returned.
        long zuId = getZUIDFromDBId(dbId, request);
        return getEmailIdFromZUID(zuId, request, ignoreClosedUser);
    }
    
    public static String getEmailIdFromObjId(Long objId, ZDBRequest request, boolean ignoreClosedUser) throws Exception
    {
        long zuId = getZUIDFromObjId(objId, request);
        return getEmailIdFromZUID(zuId, request, ignoreClosedUser);
    }


    public static String getObjectOwnerEmailId(Long objId, ZDBRequest request) throws Exception
    {
        // Uses the object-level owner from getObjectOwnerZUID, which can differ from the ZUID of
        // the object's database. Missing or closed owners give "".
        Long objOwnerZUID = getObjectOwnerZUID(objId, request);
        return getEmailIdFromZUID(objOwnerZUID, request, true);
    }

    public static List<User> getUserListforEmailsFromIAM(String emailIds[]) throws Exception
    {
        // In a solution context the whole lookup is handed to ZASolutionUtil, with no chunking and
        // no fallback.
        String solutionZAID = ZASolutionUtil.getCurrentZASolutionZAID();
        if(solutionZAID != null)
        {
            return ZASolutionUtil.getUserListbyEmails(solutionZAID, emailIds);
        }
        UserAPI userApi = IAMProxy.getInstance().getUserAPI();
        List<User> usersList = new ArrayList<User>();
        try
        {
            final int maxAllowed = 250;
            // The array is split into slices of at most 250 addresses. For example, 600 addresses
            // go out as [0,250), [250,500) and [500,600), in three calls.
            for(int startCount = 0; startCount < emailIds.length; startCount += maxAllowed)
            {
                final int endCount = Math.min(startCount + maxAllowed, emailIds.length );
                final String splitedEmailIdsArr[] = Arrays.copyOfRange(emailIds, startCount, endCount);
                List<User> userListForSplitedEmailIdsArr = userApi.getUsers(splitedEmailIdsArr);
                if(userListForSplitedEmailIdsArr != null)
                {
                    // Batch results are added as IAM returns them; closed users are not filtered
                    // out on this path.
                    usersList.addAll(userListForSplitedEmailIdsArr);
                }
            }
        }
        catch(IAMException iame)
        {
            // An IAMException in any chunk throws away the results already collected. Every
            // address is then fetched one at a time, and closed users are dropped.
            usersList = new ArrayList<User>();
            for(int i=0; i<emailIds.length; i++) {
                final String emailId = emailIds[i];
                User user = getIamUser(emailId);
                if(user != null && !user.isClosed())
                {
                    usersList.add(user);
                }
            }
        }
        return usersList;
    }

    public static ArrayList<Long> getZUIDsFromEmailIds(List<String> emailIds) throws Exception
    {
    	// Without pseudo ids, only the addresses IAM resolves contribute a ZUID.
    	HashMap<String, Long> hmEmailAndZuid = getZUIDsFromEmailIds(emailIds, false);
    	if(hmEmailAndZuid.isEmpty())
    	{
    		new ArrayList<Long>();
    	}
    	return ZDBGeneralUtil.getValArrListFromHashMap(hmEmailAndZuid);
    }

    public static HashMap<String,Long> getZUIDsFromEmailIds(List<String> emailIds, boolean needNonZohoUserZUIDs) throws Exception
    {
        // A null or empty list gives an empty map, so the array overload never receives an empty
        // array from here.
        if((emailIds != null) && (emailIds.size() > 0))
        {
            String emailIdsStringArray[] = (String []) emailIds.toArray(new String[emailIds.size()]);
            return getZUIDsFromEmailIds(emailIdsStringArray, needNonZohoUserZUIDs);
        }
        else
        {
            return new HashMap<String,Long>();
        }
    }

    public static HashMap<String,Long> getZUIDsFromEmailIds(String emailIdsStringArray[], boolean needNonZohoUserZUIDs) throws Exception
    {
        String solutionZAID = ZASolutionUtil.getCurrentZASolutionZAID();
        if(solutionZAID != null)
        {
            // ZASolutionUtil builds the map directly in a solution context.
            return ZASolutionUtil.getZUIDsFromEmailIdsMap(emailIdsStringArray, solutionZAID, needNonZohoUserZUIDs);
        }
        Map<String,Object> emailIdUserObjMap = getUserObjFromEmailIds(emailIdsStringArray, needNonZohoUserZUIDs);
        if(!emailIdUserObjMap.isEmpty())
        {
            HashMap<String,Long> emailIdZuidMap = new HashMap<String,Long>();
            // The loop walks the caller's array rather than the map, so the keys keep the caller's
            // spelling. The lookup at the next line is case-insensitive, because the map built by
            // getUserObjFromEmailIds is a CASE_INSENSITIVE_ORDER TreeMap.
            for(String emailId : emailIdsStringArray) {
                Object obj = emailIdUserObjMap.get(emailId);
                // Map values are either a User or, when pseudo ids were asked for, a Long from
                // checkAndReturnForNonZohoUserZuid. Without that flag, unresolved addresses get no
                // entry.
                if(obj instanceof User)
                {
                    emailIdZuidMap.put(emailId,((User)obj).getZUID());
                }
                else if(needNonZohoUserZUIDs)
                {
                    emailIdZuidMap.put(emailId,(Long)obj);
                }
            }
            return emailIdZuidMap;
        }
        else
        {
            return new HashMap<String,Long>();
        }
    }

    public static Map<String, Object> getUserObjFromEmailIds(String[] emailIdsStringArray, boolean needNonZohoUserZUIDs) throws Exception
    {
        // A null or empty array returns an empty map before IAM is called.
        if(emailIdsStringArray == null || emailIdsStringArray.length == 0) {
            return new HashMap<String, Object>();
        }
        logger.log(Level.INFO,"emailIdsStringArray sent to IAM" +emailIdsStringArray.length);
        List<User> userList = getUserListforEmailsFromIAM(emailIdsStringArray);
        logger.log(Level.INFO,"userList from IAM" +userList.size());

        Map<String, Object> eMailIdUserMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        List asList = Arrays.asList(emailIdsStringArray);

        // Each returned user is assigned only to the first input address it contains, in array
        // order. If a primary and a secondary address of one user are both passed, only the
        // earlier one is keyed here. The later one is then treated as unresolved and gets -10 when
        // pseudo ids are requested.
        for(User user : userList) {
            for(String emailId : emailIdsStringArray) {
                if(user.containsEmail(emailId))
                {
                        eMailIdUserMap.put(emailId, user);
                        break;
                }
            }
        }

        //Filling non-zuid users
        if(needNonZohoUserZUIDs) {
            // Each address still without a user is given its pseudo id, so with this flag every
            // input address ends up as a key.
            for(String emailId : emailIdsStringArray) {
                if(eMailIdUserMap.get(emailId) == null)
                {
                    eMailIdUserMap.put(emailId,checkAndReturnForNonZohoUserZuid(emailId));
                }
            }
        }
        return eMailIdUserMap;
    }


    /**
     * Same 250-per-call chunking and per-id fallback as the e-mail variant. There is no
     * solution-context branch here.
     */
    public static List<User> getUserListforZuidsFromIAM(Long zuIds[]) throws Exception
    {
        UserAPI userApi = IAMProxy.getInstance().getUserAPI();
        List<User> usersList = new ArrayList<User>();
        try
        {
            final int maxAllowed = 250;
            for(int startCount = 0; startCount < zuIds.length; startCount += maxAllowed)
            {
        	final int endCount = Math.min(startCount + maxAllowed, zuIds.length );
                final Long splitedZuIdsArr[] = Arrays.copyOfRange(zuIds, startCount, endCount);
                List<User> userListForSplitedZuIdsArr = userApi.getUsers(splitedZuIdsArr);
                if(userListForSplitedZuIdsArr != null)
                {
                    usersList.addAll(userListForSplitedZuIdsArr);
                }
            }
        }
        catch(IAMException iame)
        {
            usersList = new ArrayList<User>();
            for(int i=0; i<zuIds.length; i++) {
                final Long zuId = zuIds[i];
                User user = getIamUser(zuId);
                if(user != null && !user.isClosed())
                {
                    usersList.add(user);
                }
        }
        }
        return usersList;
    }

    public static HashMap<Long,String> getEmailIdsFromZuIds(List<Long> zuIds, boolean needNonZohoUserZUIDs, boolean errorNotThrowForClosedUser, boolean needClosedUser) throws Exception
    {
        if((zuIds != null) && (zuIds.size() > 0))
        {
            // A null or empty list returns an empty map without calling IAM.
            Long zuIdsLongArray[] = (Long []) zuIds.toArray(new Long[zuIds.size()]);
            return getEmailIdsFromZuIds(zuIdsLongArray, needNonZohoUserZUIDs, errorNotThrowForClosedUser,needClosedUser);
        }
        else
        {
            return new HashMap<Long,String>();
        }
    }

    public static HashMap<Long,String> getEmailIdsFromZuIds(Long zuIdsLongArray[], boolean needNonZohoUserZUIDs, boolean errorNotThrowForClosedUser,boolean needsClosedUser) throws Exception
    {
        HashMap<Long,String> zuidEmailIdMap = new HashMap<Long,String>();
        if(zuIdsLongArray == null || zuIdsLongArray.length == 0) {
            return zuidEmailIdMap;
        }
        // ZUIDs that IAM does not return are absent from this map, and the loop below reads that
        // absence as a missing user.
        HashMap<Long,User> zuIdUserObjMap = getIAMUserObjsFromZuIds(zuIdsLongArray);

        for(Long zuId : zuIdsLongArray) {
            User user = zuIdUserObjMap.get(zuId);
            // Missing user with pseudo ids requested: the label from getEmailIdForNONUsers is
            // stored, which is "" for -10 and for any real but unknown ZUID. The error helper runs
            // first unless errorNotThrowForClosedUser is set.
            if(user == null && needNonZohoUserZUIDs)
            {
                String nonZuIdEmail;
                logger.log(Level.INFO,"EmailId not Available for ZUID : {0}", zuId);
                nonZuIdEmail = getEmailIdForNONUsers(zuId); 
                if(!errorNotThrowForClosedUser){
                    ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);                        
                }
                zuidEmailIdMap.put(zuId, nonZuIdEmail);
            }
            else if(user != null && (user.isClosed() || user.getUserStatus()==4) && needsClosedUser) 
            {
                logger.log(Level.INFO, "Closed user/group ZUID : {0}", zuId);
                if(!errorNotThrowForClosedUser) {
                    ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);                        
                }
                zuidEmailIdMap.put(zuId, "");
            }
            else if(user != null && !user.isClosed())
            {
                zuidEmailIdMap.put(zuId, user.getPrimaryEmail());
            }
        }
        return zuidEmailIdMap;
    }
    
     public static HashMap<Long, List> getAllPrimarySecondaryEmailIdsFromZuIds(List<Long> zuIdsLongArray, boolean needNonZohoUserZUIDs, boolean errorNotThrowForClosedUser,boolean needsClosedUser) throws Exception
    {
       if((zuIdsLongArray != null) && (zuIdsLongArray.size() > 0))
        {
            Long zuIds[] = (Long []) zuIdsLongArray.toArray(new Long[zuIdsLongArray.size()]);
            return getAllPrimarySecondaryEmailIdsFromZuIds(zuIds, needNonZohoUserZUIDs, errorNotThrowForClosedUser,needsClosedUser);
        }
        else
        {
            return new HashMap<Long,List>();
        }     
    }

    /**
     * Same flag rules as getEmailIdsFromZuIds, except that only isClosed decides the closed
     * branch. Each value is a list: one label or "" for missing and closed users, and every
     * address of an open user.
     */
    public static HashMap<Long,List> getAllPrimarySecondaryEmailIdsFromZuIds(Long zuIdsLongArray[], boolean needNonZohoUserZUIDs, boolean errorNotThrowForClosedUser,boolean needsClosedUser) throws Exception
    {
        HashMap<Long,List> zuidEmailIdMap = new HashMap<Long,List>();
        if(zuIdsLongArray == null || zuIdsLongArray.length == 0) {
            return zuidEmailIdMap;
        }
        HashMap<Long,User> zuIdUserObjMap = getIAMUserObjsFromZuIds(zuIdsLongArray);

        for(Long zuId : zuIdsLongArray) {
            User user = zuIdUserObjMap.get(zuId);
            if(user == null && needNonZohoUserZUIDs)
            {
                String nonZuIdEmail;
                logger.log(Level.INFO,"EmailId not Available for ZUID : {0}", zuId);
                nonZuIdEmail = getEmailIdForNONUsers(zuId);
                if(!errorNotThrowForClosedUser) {
                    ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);
                }
                List li = new ArrayList();
                li.add(nonZuIdEmail);
                zuidEmailIdMap.put(zuId, li);
            }
            else if(user != null && user.isClosed() && needsClosedUser)
            {
                logger.log(Level.INFO, "Closed user ZUID : {0}", zuId);
                if(!errorNotThrowForClosedUser) {
                    ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);
                }
                List li = new ArrayList();
                li.add("");
                zuidEmailIdMap.put(zuId, li);
            }
            else if(user != null && !user.isClosed())
            {
                List<String> li = new ArrayList();
                // Addresses are copied in the order getEmails returns them, primary and secondary
                // alike.
                for(int i=0; i< user.getEmails().size();i++){
                    UserEmail ue = (UserEmail)user.getEmails().get(i);
                    li.add(ue.getEmailId());
                }
                zuidEmailIdMap.put(zuId, li);
            }
        }
        return zuidEmailIdMap;
    }
    
    public static HashMap<Long,User> getIAMUserObjsFromZuIds(Long zuIdsLongArray[]) throws Exception
    {
        HashMap<Long,User> zuIdUserMap = new HashMap<Long,User>();
        // A null array would throw on its length here; the callers in this file check for null and
        // empty first.
        logger.log(Level.INFO,"zuIdsLongArray sent to IAM {0}",zuIdsLongArray.length);

        List<User> userList = getUserListforZuidsFromIAM(zuIdsLongArray);
        logger.log(Level.INFO,"userList from IAM {0}",userList.size());

        for(User user : userList)
        {
            // The key is the ZUID reported by IAM, so a ZUID repeated in the input collapses into
            // one entry.
            zuIdUserMap.put(user.getZUID(), user);
        }
        return zuIdUserMap;
    }

    public static void fillZUIDsEmailIdsListFromEmailIds(String[] emailIds, ArrayList emailIdsList, ArrayList zuIdsList) throws Exception
    {
        // Pseudo ids are requested, so every address has an entry. Only the User values are
        // expanded below.
        Map<String,Object> emailAndUserObj = getUserObjFromEmailIds(emailIds, true);
        for(String emailId : emailIds) {
            Object obj = emailAndUserObj.get(emailId);
            if(obj instanceof User)
            {
                User userObj = (User) emailAndUserObj.get(emailId);
                long zuId = userObj.getZUID();
                // For a resolved address, the user's ZUID and every one of that user's addresses
                // are appended. Both lists are only appended to, never cleared, so repeated input
                // can add duplicates.
                zuIdsList.add(zuId);
                List<UserEmail> currentEmailIdsList = userObj.getEmails();
                for(UserEmail ue : currentEmailIdsList)
                {
                    emailIdsList.add(ue.getEmailId());
                }
            }
            else
            {
                // An address IAM does not know is kept as given, with no ZUID added.
                emailIdsList.add(emailId);
            }
        }
    }

    public static void fillEmailIdsZUIDSFromZUIDEmailIdList(ArrayList allList, ArrayList emailIdsList, ArrayList zuIdsList) throws Exception
    {
        ArrayList<Long> zuIdsArrList = new ArrayList<Long>();
        // Strings are taken as addresses. Every other element is cast to Long, so any other type
        // throws ClassCastException.
        for (Object allListObj : allList) {
            if(allListObj instanceof String){
                emailIdsList.add((String) allListObj);
            }else{
                long  zuId = (Long) allListObj;
                zuIdsList.add(zuId);
                zuIdsArrList.add(zuId);
            }
        }
        if( ! zuIdsArrList.isEmpty() )
         {
             // All three flags are true, so missing or closed ZUIDs never throw. They add their
             // label or "" to the address list instead.
             HashMap<Long,List> zuIdAllEmailsList = getAllPrimarySecondaryEmailIdsFromZuIds(zuIdsArrList,true,true,true);
             List<String> emailList = ZDBSecurityUtil.getMergedListOfHashMapCollectionValue(zuIdAllEmailsList);
             emailIdsList.addAll(emailList);
         }
    }

    /**
     * This method fetches the entire name of the user; a missing name is shown as the deactivated user label
     */
    public static String getFullNameFromZUID(Long zuid, ZDBRequest req) throws Exception
    {
        String fullName = "";
        User user = getIamUser(zuid);
        // A missing or closed user keeps the initial "", so no localized label is used for them.
        if(user != null && !user.isClosed())
        {
            fullName = user.getFullName();
            // Without a request no localized text can be fetched, so a user with no name gives "".
            // With a request, the deactivated-user label is shown instead.
            if(fullName == null && req == null) {
                return "";
            }
            fullName = (fullName == null)? I18NAPI.getValForRequest(req, "zrpt.security.access.deactivateduser") : fullName;
        }
        return fullName;
    }

    public static String getFirstNameFromZUID(Long zuid, ZDBRequest req, User user) throws Exception
    {
        String firstName = "";
        // A User the caller already holds saves the IAM lookup. In that case zuid is not used at
        // all.
        if(user == null){
            user = getIamUser(zuid);
        }
        if(user != null && !user.isClosed())
        {
            firstName = user.getFirstName();
            if(firstName == null && req == null) {
                return "";
            }
            firstName = (firstName == null)? I18NAPI.getValForRequest(req, "zrpt.security.access.deactivateduser") : firstName;
        }
        return firstName;
    }

    public static long getZUIDFromDBId(Long dbId, ZDBRequest request) throws Exception
    {
        if(request == null)
        {
            // When no request is given, a placeholder request from ZDBPaymentUtil is used so the
            // metadata lookup still has one.
            request = ZDBPaymentUtil.getDummyRequest();
        }
        Object[] dbDetails =  ZDBMetaDataAPI.getDBDetails(dbId, request);
        // The element at index 4 of the database details is taken as the ZUID and unboxed to long.
        long zuId =  (Long)dbDetails[4];
        return  zuId;
    }

    public static long getZUIDFromObjId(Long objId,ZDBRequest request) throws Exception
    {
        if(request == null)
        {
            request = ZDBPaymentUtil.getDummyRequest();
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,request);
        // Two steps: the object's cached config gives its database id at viewDet index 6, and that
        // database's ZUID is returned.
        Long dbId = ((Long)vc.viewDet[6]);
        return getZUIDFromDBId(dbId, request);
    }

    public static long getZUIDFromConnDBInfoId(Long connDBInfoId, ZDBRequest request) throws Exception
    {
        if(request == null)
        {
            request = ZDBPaymentUtil.getDummyRequest();
        }
        // The ZUID comes from the connector's stored info for this id.
        return ConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
    }

    public static Long getObjectOwnerZUID(Long objId,ZDBRequest request) throws Exception
    {
        if(request == null)
        {
            request = ZDBPaymentUtil.getDummyRequest();
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,request);
        // The value at viewDet index 11 is returned as it is, without going through the database,
        // so it may differ from getZUIDFromObjId.
        return ((Long)vc.viewDet[11]);
    }

    public static long getZUIDFromSlideId(Long slideId, ZDBRequest request) throws Exception
    {
        if(request == null)
        {
            request = ZDBPaymentUtil.getDummyRequest();
        }
        // The slide's database is found first, then that database's ZUID is returned.
        Long dbId = ZDBSlideshow.getDBIDFromSlideID(slideId);
        return getZUIDFromDBId(dbId, request);
    }
    
    public static long getZUIDFromSnapshotId(Long snapshotId, ZDBRequest request) throws Exception{
    	if(request == null)
        {
            request = ZDBPaymentUtil.getDummyRequest();
        }
    	// Same two steps as for slides, through the snapshot's database.
    	Long dbId = ZRSnapshotUtil.getDBIdForSnapshotId(snapshotId);
    	return getZUIDFromDBId(dbId, request);
    }

    public static HashMap<Long,String> getFullNameMap(Long[] zuids) throws Exception
    {
        // Returns null rather than an empty map when no ids are given. Ids IAM does not return get
        // no entry.
        List<User> users = getIamUsers(zuids);
        if(users == null) {
            return null;
        }
        HashMap<Long,String> fullNameMap = new HashMap<Long,String>();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            fullNameMap.put(user.getZUID(), user.getFullName());
        }
        return fullNameMap;
    }

    public static List<User> getIamUsers(Long[] zuids) throws Exception
    {
        // An empty array gives null, not an empty list, and callers such as getFullNameMap pass
        // that null on.
        if(zuids.length == 0){
            return null;
        }
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        List<User> users;
        try
        {
            // All ids go in one IAM call, with no 250-id chunking, unlike
            // getUserListforZuidsFromIAM.
            users = userAPI.getUsers(zuids);
        }
        catch(IAMException iame)
        {
            users = new ArrayList<User>();
            for(int i=0; i<zuids.length; i++) {
                final Long zuid = zuids[i];
                User user = getIamUser(zuid);
                if(user != null && !user.isClosed())
                {
                    users.add(user);
                }
            }
        }
        return users;
    }

    public static String getUserEMailFromObjId(Long objId , ZDBRequest request) throws Exception
    {
        Long zuId = getZUIDFromObjId(objId , request);;
        if(zuId == null)
        {
            return "";
        }
        // The one-argument overload ignores missing or closed users, so it returns "" for them.
        return getEmailIdFromZUID(zuId);
    }

    public static String getUserFullNameFromObjId(Long objId , ZDBRequest request) throws Exception
    {
        Long zuId = getZUIDFromObjId(objId , request);;
        if(zuId == null)
        {
            return "";
        }
        // getFullName returns "" for an unknown ZUID.
        return getFullName(zuId);
    }

    public static String getFullName(Long zuId) throws Exception
    {
        User user = getIamUser(zuId);
        if(user == null)
        {
            logger.log(Level.INFO,"zuId: " + zuId.toString());
        }
        // An unknown ZUID is logged and gives "" instead of null.
        return (user == null)? "" : user.getFullName();
    }

    public static User getIamUser(Long zuId) throws Exception
    {
        User currentUser = IAMUtil.getCurrentUser();
        // If the ZUID is the current request's user, no remote call is made. A null zuId throws
        // NullPointerException on unboxing.
        if(currentUser != null && currentUser.getZUID() == zuId.longValue())
        {
            return currentUser;
        }
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        return userAPI.getUser(zuId.longValue());
    }

    //Add the ZUID to log if the user name is not available
    public static String getUserFullName(Long zuId, ZDBRequest req) throws Exception
    {
       try{
        // isClosedUser also treats a missing user as closed, so both give "". Any exception,
        // including one from the IAM call, is recorded in the request log and also gives "".
        if(isClosedUser(zuId))
        {
           return "";
        }
        return getIamUser(zuId).getFullName();
       }
       catch(Exception e)
       {
           RequestLogUtil.addToAddtnlLogParams(req, "getUserFullName is not Available for ZUID: "+zuId);
           return "";
       }
    }

    public static User getIamUser(String emailIdOrUserName) throws Exception
    {
        User currentUser = IAMUtil.getCurrentUser();
        // The current user matches any of their addresses through containsEmail, not only the
        // primary one.
        if(currentUser != null && currentUser.containsEmail(emailIdOrUserName))
        {
            return currentUser;
        }
        String solutionZAID = ZASolutionUtil.getCurrentZASolutionZAID();
        if(solutionZAID != null)
        {
            // In a solution context only ZASolutionUtil is asked; the IAM API is not consulted.
            return ZASolutionUtil.getUserbyEmail(solutionZAID,emailIdOrUserName);
        }
        UserAPI userAPI = IAMProxy.getInstance().getUserAPI();
        // The IAM call receives the string unchanged, whether it is an address or a user name.
        return userAPI.getUser(emailIdOrUserName);
    }

    public static String[] getEmailIdsOfUserFromZUID(long zuId, ZDBRequest req, boolean ignoreClosedUser) throws Exception
    {
        String nonZohoUserEmailId = getEmailIdForNONUsers(zuId);
    	if(!"".equals(nonZohoUserEmailId))
    	{
    		// Pseudo ids give an empty array here, while getEmailIdFromZUID returns their label.
    		return new String[0];
    	}
    	User user = getIamUser(zuId);
        if(user == null || user.isClosed())
        {
            String logInfo = "EmailIds not Available for ZUID : "+zuId;
            if(ignoreClosedUser)
            {
                // Pre-generation requests log to the class logger instead of the request log.
                if(req!=null && !PregenUtil.isPregenRequest(req))
                {
                    RequestLogUtil.addToAddtnlLogParams(req,logInfo);
                }
                else
                {
                    logger.log(Level.INFO, logInfo);
                }
                return new String[0];
            }
		else
            {
                ZDBSecurityAPI.throwEmailIdNotAvailableForZUID(zuId);
            }
        }
        return getEmailIdsOfUser(user);
    }

    public static String[] getEmailIdsOfUserFromZUID(long zuId) throws Exception
    {
    	return getEmailIdsOfUserFromZUID(zuId, null, true);
    }

    public static String[] getEmailIdsOfUserFromEmailIdOrUserName(String emailId) throws Exception
    {
    	// There is no closed-user check here, so a closed user's addresses are still returned. An
    	// unknown user gives an empty array.
    	User user = getIamUser(emailId);
        return getEmailIdsOfUser(user);
    }

    public static String[] getEmailIdsOfUser(User user) throws Exception
    {
    	// Returns an empty array when the user is null or has no address list. Otherwise the
    	// addresses keep their getEmails order.
    	if(user != null && user.getEmails() != null)
		{
			 List<UserEmail> ueList = user.getEmails();
			 String emailIds[] = new String[ueList.size()];
			 for(int i=0;i<ueList.size();i++)
			 {
				 UserEmail ue = ueList.get(i);
				 emailIds[i] = ue.getEmailId();
			 }
			 return emailIds;
		}
        return new String[0];
    }



    /**
     * Used to find zuids from email addresses
     */
    public static void addZuIdsForEmailIds(ArrayList<Long> zuIds, ArrayList<String> emailIds, ZDBRequest req) throws Exception
    {
    	if(emailIds == null || emailIds.isEmpty())
    	{
    		return;
    	}
        // Pseudo ids are not requested, so only addresses IAM knows get a ZUID.
        HashMap<String,Long> emailVsZuId = ZDBZIDUtil.getZUIDsFromEmailIds(emailIds, false);
        for(String emailId : emailIds) {
            if(emailVsZuId.containsKey(emailId))
            {
                Long zuId = emailVsZuId.get(emailId);
                // zuIds is appended to and keeps unique values. Each contains check scans the
                // whole list.
                if(!zuIds.contains(zuId))
                {
                    zuIds.add(zuId);
                }
            }
            else
            {
                // Unresolved addresses are only noted in the request log; nothing is thrown.
                RequestLogUtil.addToAddtnlLogParams(req,"zuId not Available for emailId : "+emailId);
            }
        }
    }

   public static void addEmailIdsForZUIDs(ArrayList<Long> zuIds, ArrayList<String> emailIds,ZDBRequest req)  throws Exception
    {
    	if(zuIds == null || zuIds.isEmpty()){
    		return;
        }
        
        // With these flags a missing or closed ZUID gets no entry and never throws, so it reaches
        // the logging branch below. An open user's primary address is added at most once.
        HashMap<Long,String> zeMap = ZDBZIDUtil.getEmailIdsFromZuIds(zuIds, false,true,false);
        for(Long zuIdKey : zuIds)
        {
            if(zeMap.containsKey(zuIdKey))
            {
                String emailId = zeMap.get(zuIdKey);
                if(!emailIds.contains(emailId))
                {
                    emailIds.add(emailId);
                }
            }
            else
            {
                RequestLogUtil.addToAddtnlLogParams(req,"EmailId not Available for ZUID : "+zuIdKey);
            }
        }
    }

    public static ArrayList<String> setEmailIdsForZuids(ArrayList<Object[]> sharedUserList,int emailIdx,int zuidIdx) throws Exception
    {
        ArrayList<String> emailList = new ArrayList<String>();
        if(sharedUserList.isEmpty()){
            return emailList;
        }
        // The ZUID column of each row is collected into one array, so all rows are resolved in a
        // single batch.
        Long[] zuIdsArr = ZDBGeneralUtil.getLongArrFromObjectArr(sharedUserList, zuidIdx);
        HashMap<Long,String> zMailMap = getEmailIdsFromZuIds(zuIdsArr, false,true,false);
        for (Object[] userObj : sharedUserList) {
            Long suZID = (Long)userObj[zuidIdx];
            //Non zoho users keep their stored email
            if(suZID.longValue() != -10L && zMailMap.containsKey(suZID))
            {
               userObj[emailIdx] = zMailMap.get(suZID);
            }
            // The returned list has one address per row, in row order.
            emailList.add((String)userObj[emailIdx]);
        }
        return emailList;
    }
    
    public static void updateZUIDForUser(long zuId, String emailId, ZDBRequest req)
        {
        	try
        	{
                    RequestLogUtil.addToAddtnlLogParams(req, "ZUID found for a non-zoho user with zuId :: " + zuId + " ::: emailId :: " + emailId);
                    // Every database update below runs inside one transaction through
                    // invokeInTransaction.
                    ZDBPackageAccessUtil.invokeInTransaction(new  ZDBPackageAccessUtil.InvokeInsideTransaction()
                    {
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception
                        {
                            // Covers each database shared with this address. A ZAID is passed to
                            // the update helpers only when the request's domain is a custom
                            // domain.
                            ArrayList dbIdList = ZDBSecurityAPI.getSharedDatabasesForUser(emailId);
                            String zaId = null;
                            ZDBDomainMap dm = req.getDomainMap();
        		    if( dm.isCustomDomain() ) {
        			zaId = dm.getZAID();
        		    }
                            for(int i =0;i<dbIdList.size();i++)
                            {
                                Long dbId = (Long)dbIdList.get(i);
                                ZDBSecurityAPI.updateZUIDForZDBViewPermission(zuId, emailId, dbId, zaId);
                                ZDBSecurityAPI.updateZUIDForZDBGroupMembers(zuId, emailId, dbId, zaId);
                                ZDBSecurityAPI.updateZUIDForZDBDBAdminMember(zuId, emailId, dbId, zaId);
                                ZDBSecurityAPI.updateZUIDForZRUserValue(zuId, emailId, dbId, zaId);
                                // The database's ZUID decides, through the bundle handler check,
                                // whether the user-list update and the service-org membership step
                                // run for this database.
                                Long adminZuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
                                boolean isAdminInCRMPlus = ZohoBundleHandlerUtil.isCRMPlusUser(adminZuId);
                                if(!isAdminInCRMPlus){
                                    ZDBSecurityAPI.updateZUIDForZDBUserList(zuId, emailId, dbId, zaId);
                                    ZDBServiceOrgAPI.addMemberToServiceOrg(Long.valueOf(zuId), ZDBServiceOrgAPI.getSuperAdminsZsoid(Long.valueOf(ZDBSecurityAPI.getDBOwnerZUID(dbId, req))));
                                }
        			ZDBSecurityAPI.updateZUIDForZDBDBShareInfo(zuId, emailId, zaId);
                                // Each database's cached config is marked modified after its rows
                                // change, so later reads pick up the new ZUID.
                                ZDBCacheAPI.setConfigModifiedAtDBLevel(dbId, req);
                                ZDBCacheAPI.setDBConfigModified(dbId, req);
                            }
                            RequestLogUtil.addToAddtnlLogParams(req, "ZUID updated for a non-zoho user with zuId :: " + zuId + " ::: emailId :: " + emailId );
                            return true;
                        }
                    }, null);
                }
        	catch (Exception e)
        	{
        		// Failures are logged and swallowed, so callers never see an exception and cannot
        		// tell whether the update ran. Logging to the request is itself guarded, because
        		// it can also throw.
        		try
                        {
                            RequestLogUtil.addToAddtnlLogParams(req, "Exception in updating ZUID for a non-zoho user with zuId :: " + zuId + " ::: emailId :: " +emailId);
        		}
                catch (Exception e1)
                {
					logger.log(Level.SEVERE, "Stack Trace : ", e1);
				}

        		logger.log(Level.SEVERE, "Stack Trace : ", e);
        	}
        }

    public static boolean isClosedUser(long zuid) throws Exception
    {
        // A ZUID IAM does not know is reported as closed.
        User usr = getIamUser(zuid);
        if(usr == null)
        {
            return true;
        }
        return usr.isClosed();
    }

    public static String getUserLanguage(String emailId)
    {
        User usr = null;
        try
        {
            // Lookup failures are swallowed, so both an error and an unknown user give null.
            usr = getIamUser(emailId);
        } catch(Exception e)
        {}

        return (usr != null)?usr.getLanguage():null;
    }

    public static User getUserAccount() throws Exception
    {
        User currentUser = IAMUtil.getCurrentUser();
        // The current user is replaced by the domain admin only when their ZAID is set, is not
        // "-1", and maps to a domain. Otherwise the current user is returned.
        String cZAID1 = currentUser.getZaid();
        String cZAID = currentUser.getZaid();
        if(cZAID != null && !(cZAID.equals("-1")))
        {
           ZDBDomainMap dmMap = ZDBDomainAPI.getDomainMapFromZAID(cZAID1);
           if(dmMap != null)
           {
           Long adminZuid = dmMap.getDMAdminZuId();
           currentUser = getIamUser(adminZuid);
           }
        }
        return currentUser;
    }

    public static String getUserCountry(String emailId)
    {
        User usr = null;
	String country = "";
        try
        {
            usr = getIamUser(emailId);
        } catch(Exception e)
        {}
	if(usr != null && !usr.isClosed())
	{
		String usrCountry = usr.getCountry();
		if( usrCountry != null ){
			// Only the part after the last underscore is used as the region, for example "en_US"
			// gives "US". The display name comes from Locale.getDisplayCountry, which uses the
			// JVM's default locale.
			String [] usrCountryStrings = usrCountry.split("_");
			usrCountry = usrCountryStrings[usrCountryStrings.length - 1 ];
			Locale l = new Locale(usr.getLanguage(),usrCountry);
			country = l.getDisplayCountry();
		}
	}
	// A missing or closed user, or one without a country, gives "".
	return (country == null) ? "" : country;
    }

    public static Long getUserRegTime(Long zuId)
    {
        User usr = null;
	try
	{
            usr = getIamUser(zuId);
        } catch(Exception e)
        {}
        // A missing or closed user, or a failed lookup, gives 0.
        return (usr != null && !usr.isClosed())?usr.getRegisteredTime():0L;
    }

    public static String getUserTimeZone(String emailId)
    {
        User usr = null;
        try
        {
            usr = getIamUser(emailId);
        } catch(Exception e)
        {}
        // Falls back to "GMT" when the user is missing, closed or the lookup fails.
        return (usr != null && !usr.isClosed())?usr.getTimezone(): "GMT";
    }

    public static String getUserCountry(ZDBRequest req) throws Exception
    {
        String country = "";
        String region = "";
        // The service is queried with the request's remote address. A null result means the lookup
        // failed and has already been logged.
        JSONObject jsonObj = ZDBZIDUtil.getIPDetails(RequestLogUtil.getRemoteAddr(req));
        if(jsonObj != null)
        {
           try
           {
               country = jsonObj.getString("COUNTRY_NAME");
               // getString throws when a key is missing. If only REGION is missing, country is
               // already set and is returned without a region.
               region = jsonObj.getString("REGION");
               // A non-empty region is joined with a colon, for example "France" and "Brittany"
               // give "France:Brittany".
               country = (region != null && !region.equals(""))?(country + ":"+region):country;
           }
           catch(Exception ex)
           {
              logger.log(Level.SEVERE,"ZDBZIDUtil.getUserCountry JSONException : ",ex);
           }
        }
        else
        {
          logger.log(Level.SEVERE,"ZDBZIDUtil.getUserCountry json onject is null for the user emailId : "+req.getEmailId());
        }
        return country;
   }
   public static JSONObject getIPDetails(String ipAddress) throws Exception
   {
       JSONObject ipDetails = null;
       String resp;
       BufferedReader in = null;
       HttpURLConnection urlCon = null;
       try
       {
           // The host comes from the zdb.iplocation.url property, and the address is appended to
           // the query string as it is.
           String reqUrl = "https://"+AppResources.getProperty("zdb.iplocation.url")+"/getipinfo?type=json&ip="+ipAddress;
           URL url = new URL(reqUrl);
           urlCon = (HttpURLConnection)url.openConnection();
           urlCon.setRequestMethod("GET");
           urlCon.setDoInput(true);
           urlCon.setDoOutput(true);
           urlCon.setRequestProperty("Content-Type", "application/json");
           // Only the connect timeout is set here, at 10 seconds.
           urlCon.setConnectTimeout(10000);
           in = new BufferedReader(new InputStreamReader(urlCon.getInputStream(),"UTF-8"));
           StringBuilder sb = new StringBuilder();
           int c;
           // The body is read one character at a time until the end of the stream and then parsed
           // as a single JSON object.
           while( (c = in.read()) >=0 )
           {
               sb.append((char)c);
           }
           resp = sb.toString();
           ipDetails = new JSONObject(resp);
       }
       catch (JSONException ex)
       {
           logger.log(Level.SEVERE,"ZDBZIDUtil.getIPDetails JSONException : ",ex);
           return null;
       }
       catch(Exception ex)
       {
           // Any failure, whether in the connection, the read or the JSON parse, returns null
           // after logging, so callers only need to check for null.
           logger.log(Level.SEVERE,"ZDBZIDUtil.getIPDetails Exception : ",ex);
           return null;
       }
       finally
       {
           try
           {
               // The reader is closed in every case; a failure while closing is logged and does
               // not change the result.
               if(in != null)
               {
                   in.close();
               }
           }
           catch(Exception ex)
           {
               logger.log(Level.SEVERE,"ZDBZIDUtil.getIPDetails Exception while closing Reader : ",ex);
           }
       }
       return ipDetails;
    }
    
    

    /** The user's name as shown to others (the full name, else the e-mail id). */
    public static String getDisplayName(Long zuId) throws Exception
    {
        // getFullName gives "" for an unknown ZUID. In that case the primary address is used, and
        // it is itself "" for a missing or closed user.
        String name = getFullName(zuId);
        return name != null && name.length() > 0 ? name : getEmailIdFromZUID(zuId);
    }

    /** The account the database belongs to: its owner. */
    public static Long getZUIDofAccountAdminFromDBID(Long dbId, ZDBRequest req) throws Exception
    {
        // Same value as getZUIDFromDBId.
        return getZUIDFromDBId(dbId, req);
    }

    public static String getEmailIdOfAccountAdminFromDBID(Long dbId, ZDBRequest req, boolean ignoreClosedUser) throws Exception
    {
        return getEmailIdFromZUID(getZUIDofAccountAdminFromDBID(dbId, req), req, ignoreClosedUser);
    }

    /** The organization the database belongs to. */
    public static Long getZSOIDFromDBID(Long dbId, ZDBRequest req) throws Exception
    {
        // Uses a placeholder request when none is given, then reads the organization id from the
        // cached database config.
        return ZDBCacheAPI.getDBConfig(dbId, req != null ? req : ZDBPaymentUtil.getDummyRequest()).getZsoId();
    }

    public static Long getZSOIDFromOBJID(Long objId, ZDBRequest req) throws Exception
    {
        ZDBRequest request = req != null ? req : ZDBPaymentUtil.getDummyRequest();
        // The same request, real or placeholder, is used both for the object lookup and for the
        // database lookup.
        return getZSOIDFromDBID(ZDBCacheAPI.getConfig(objId, request).getDBID(), request);
    }
}
