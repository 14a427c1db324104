package com.adventnet.zoho.payments;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.integ.ZDBIntegConstants;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes","unchecked"})
public class ZDBPaymentAPI
    implements ZDBPricingConstants,ZDBPaymentErrorCodes,ZDBSecurityConstants,
    ConnectorConstants,ZDBIntegConstants,SQLQueryColConstants,ZDBMetaDataConstants,ZRSalesCRMProperties
{

    public static Map<String,Object> getUserAddOnDetails(long zuid,ZDBRequest req) throws Exception
    {
		ArrayList<UserAddOnConfig> addOnDetails = getUserAddOns(zuid,req);
		Map<String,Object> userAddOns = new HashMap<String,Object>();
		// A null or empty add-on list yields an empty map.
		if(addOnDetails!=null && addOnDetails.size()>0)
		{
			for(int i=0;i<addOnDetails.size();i++)
			{
				UserAddOnConfig userAddOn = addOnDetails.get(i);
				int addOnId = (int)userAddOn.addOnId;
				// For ids other than 4, a later entry with the same id replaces the earlier value
				// in the map.
				switch(addOnId){
					case 1 :
											int addOnUser = userAddOn.quantity;
											userAddOns.put("USER",addOnUser);
											break;
					case 2 :
											userAddOns.put("ROWS",userAddOn.addOnName);
											break;
					case 3 :
											userAddOns.put("MAILSCHED",userAddOn.addOnName);
											break;
					case 4	:
											// connector add-ons are collected as a comma separated list
											String cntrs = (String)userAddOns.get("CONNECTORS");
											cntrs = cntrs!=null && cntrs.length()>0 ? cntrs +"," +userAddOn.addOnName:userAddOn.addOnName;
											userAddOns.put("CONNECTORS",cntrs);
											break;
					case 5	:
											userAddOns.put("APIUNITS",userAddOn.addOnName);
											break;
					case 6 :
											long addOnCRMPlusRows = userAddOn.addOnRows;
											int addOnCRMPlusQty = userAddOn.quantity;
											// Total rows is rows per pack times pack count,
											// computed as long, e.g. 100000 rows x 3 packs =
											// 300000.
											userAddOns.put("CRMPLUSROWS",addOnCRMPlusRows*addOnCRMPlusQty);
											break;
					case 7:
											userAddOns.put("SINGLEADDONIDROWS",userAddOn.quantity);
											break;
					case 8 :
											userAddOns.put("SINGLEADDONIDMAILSCHED",userAddOn.quantity);
											break;
					case 9 :
											userAddOns.put("ALERTSCHED",userAddOn.quantity);
											break;
					case 10 :
											userAddOns.put("SNAPSHOTSCHED",userAddOn.quantity);
											break;
                    default :
                    						// Id 0 is ignored. Any other unknown id is stored
                    						// under "OTHERS" plus the list index, e.g. OTHERS5, so
                    						// such entries never overwrite one another.
                    						if(addOnId!=0)
                    							{
                    								userAddOns.put("OTHERS"+i,userAddOn.addOnName);
                    							}
                    							break;
				}
			}
		}
		return userAddOns;
	}

	/**
     * Gets createdTime and converts it to Human Readable format.
     * @param zuid
     * @return Date String
     * @throws Exception
     */
    public static String getZRUserRegTime(Long zuid) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
        String sqlQry = SQLQueryAPI.getSQLString("ZDBGetUserAccountCreatedTime", new Object[][]{{"LOGIN_NAME",zsoId.toString()}});
        Long crtdTime = null;
        // On-premise builds use the current time as the creation time.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
        	crtdTime = System.currentTimeMillis();
        } else {
        	crtdTime = (Long)SQLQueryAPI.getFirstValue(sqlQry,SQLQueryAPI.getJbossDBAdapter());
        }
        // When no creation time is found, the registration time kept for the zuid is used instead.
        if (crtdTime == null)
        {
            crtdTime = ZDBZIDUtil.getUserRegTime(zuid);
        }
        String crtdTimeStr = ZDBPaymentUtil.getReportsCreatedDateString(crtdTime);
        return crtdTimeStr;
    }

    /**
     * To get a single user's all plan details in array form
     * @param zuid
     * @return array of user's plan limit details
     * @throws Exception
     */
    public static Object[] getUserPlanAsArray(Long zuid,ZDBRequest request)
            throws Exception{
	// Each value is identified only by its position, so inserting or reordering a getter shifts
	// every later index.
	Object[] userPlanLimits = {getUserPlanId(zuid,request),
				   getAllowedNoOfDBs(zuid,request),
				   getAllowedNoOfRows(zuid,request),
				   getAllowedNoOfSharedUsers(zuid,request),
				   getAllowedNoOfQTs(zuid,request),
				   getRebrandStatus(zuid,request),
                   getBackUpStatus(zuid,request),
                   getUserProfileId(zuid,request),
                   getUserBillingDate(zuid,request),
                   getUserBillingPeriod(zuid,true,request),
                   getAllowedNoOfScheduledImports(zuid,request),
                   getMultipleDBOwnerStatus(zuid,request),
	               getUserRecurringAmount(zuid,request),
				   getAllowedNoAPIUnits(zuid,request),
				   getUserAPIFrequencyLimit(zuid,request),
				   getAllowedNoOfMailSchCount(zuid,request),
				   getAllowedNoOfReportsCount(zuid,request),
				   getDBGroupStatus(zuid,request),
				   getPvtLinkStatus(zuid,request),
				   getAllowedNoOfAPIUnitsPerDay(zuid,request), 
				   getSlideShowStatus(zuid,request), 
				   getLiveChatStatus(zuid,request),
				   getImportFromEmailStatus(zuid,request),
				   getAuditLogStatus(zuid, request),
				   getAllowedNoOfAlertSchCount(zuid, request),
				   getAllowedNoOfSnapshotSchCount(zuid, request),
				   };
        return userPlanLimits;
    }

    /**
     * To get Users list count details.
     * @param zuid
     * @return Long, user list count
     * @throws Exception
     */
    public static long getUsersListCount(Long zuid,String criteria)
            throws Exception{
        String userCountQuery = SQLQueryAPI.getSQLString("ZDBGetUserListCount",
            new Object[][]{
            {"OWNER_ZUID",zuid},
			{"CRITERIA",criteria}});
        return (Long)SQLQueryAPI.getFirstValue(userCountQuery,null);
    }

    /**
     * To get a single user's current resource usage details
     * @param option
     * @param zuid
     * @return user's usage details
     * @throws Exception
     */
    public static Object getExistingUserDBDetails(int option,Long zuid)
            throws Exception{

            Object[] userDetailsObj = ZRResource.getUserResourcesInfo(zuid);
            long existingRowsCount = 0;
            int existingQTCount = 0;
            int existingUserCount = 0;
            int existingDBCount = 0;
	    int existingMailSchCount = 0;
	    int existingReportsCount = 0;
           // A user with no resource record is registered as a first-time user and the record is
           // read again.
           if(userDetailsObj == null)
           {
               ZDBPaymentCache.addFirstTimeUsers(zuid);
               userDetailsObj = ZRResource.getUserResourcesInfo(zuid);
           }
            // Only options 0, 1, 2, 3 and 6 are handled; any other option returns null. Option 0
            // returns a Long, the rest an Integer.
            switch (option)
            {
            case 0:existingRowsCount =  ZDBPaymentUtil.getLongValueFromArray(userDetailsObj,0);  
                return existingRowsCount;

            case 1:existingQTCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,1);
                return existingQTCount;

            case 2:existingUserCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,2);
                return existingUserCount;

            case 3:existingDBCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,3);
                return existingDBCount;

            case 6:existingReportsCount = ZDBPaymentUtil.getIntValueFromArray(userDetailsObj,6);
                return existingReportsCount;
            }
        return null;
    }

     /**
     * To get All SharedUsers list for a user.
     * @param owner_zuid
     * @param limitStr
     * @return ArrayList of shared Users list
     * @throws Exception
     */
    public static ArrayList getAllSharedUsersZuId(Long owner_zuid,String pattern,String limitStr)throws Exception{

	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(owner_zuid);
	String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetAllSharedUsersZuID",
		    new Object[][]{
		    {"OWNER_ZUID",owner_zuid},
		    {"LIMITSTR",limitStr}});
	ArrayList<Object[]> sharedUsersZuId = SQLQueryAPI.getAsListOfArray(userStatusQuery,new RptSQLAdapter(zsoId.toString()));
	Long[] zuIdArrayList = new Long[sharedUsersZuId.size()];
	for (int i=0;i<sharedUsersZuId.size();i++)
	{
	    // Column 2 holds the zuid and column 0 the email; zuids are collected first so all emails
	    // are fetched in one lookup.
	    zuIdArrayList[i] = Long.parseLong(sharedUsersZuId.get(i)[2].toString());
	}
	HashMap<Long, String> hm=  ZDBZIDUtil.getEmailIdsFromZuIds(zuIdArrayList,true,true,true);
	for(int i = 0;i<sharedUsersZuId.size();i++)
	{
	    Long zuID = Long.parseLong(sharedUsersZuId.get(i)[2].toString());
	    // Rows with zuid -10 keep their stored email. For all others the email is replaced by the
	    // current one for that zuid when it differs, ignoring case.
	    if (zuID.longValue() != -10L){
		if(!(sharedUsersZuId.get(i)[0].toString().equalsIgnoreCase(hm.get(zuID)))){
		    sharedUsersZuId.get(i)[0] = (Object)hm.get(zuID);
		}
	    }
	}
	ArrayList<Object[]> resultSet = new ArrayList<Object[]>();
	String regex = pattern;
	// The filter is a plain, case-sensitive substring match on the email, applied after the
	// query's limit, so fewer rows than the limit may come back.
	for (int i = 0; i < sharedUsersZuId.size(); i++)
	{
	    String str = (String)sharedUsersZuId.get(i)[0];
	    if (str.contains(regex))
	    {
		resultSet.add(sharedUsersZuId.get(i));
	    }
	}
	return resultSet;
    }

    /**
     * To get All SharedUsers Status list for a user.
     * @param zuid
     * @param limitStr
     * @return ArrayList of shared Users Status list
     * @throws Exception
     */
    public static ArrayList getAllSharedUsersStatus(Long zuid,String whereStr, String limitStr, Long userZUID)
            throws Exception{
	Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
        String userStatusQuery = SQLQueryAPI.getSQLString("ZDBGetAllSharedUsersStatus",
            new Object[][]{
            {"OWNER_ZUID",zuid},
			{"WHERE_CRITERIA",whereStr},
            {"LIMITSTR",limitStr},
	    {"USER_ZUID",userZUID}});
        ArrayList<Object[]> sharedUserList = SQLQueryAPI.getAsListOfArray(userStatusQuery,new RptSQLAdapter(zsoId.toString()));
	ZDBZIDUtil.setEmailIdsForZuids(sharedUserList, 0, 2);
	return sharedUserList;
    }

    /**
     * Maps each shared user (email_zaid) to the list of {database name, role} pairs
     * for every database of the given user.
     */
    public static HashMap getSharedUserRolesOnDB(ZDBRequest req,Long zuid,ArrayList<Object[]> sharedUsrList)
            throws Exception{
        ArrayList<Long> dbIds = ZDBUserDBDetails.getDBListForAnUser(zuid);
        String ownerEmail = ZDBSecurityAPI.getEmailId();
        Long ownerZuId = ZDBSecurityAPI.getZUID();
        HashMap<String, ArrayList<Object[]>> dbwiseRolesForSharedUsers = new HashMap<String, ArrayList<Object[]>>();
        if(dbIds != null && !dbIds.isEmpty())
        {
            HashMap<Long, HashMap<String, ArrayList<String>>> dbUserMap = getDBwiseSharedUsersMap(dbIds);
            HashMap<Long, HashMap<String, ArrayList<String>>> activeInactiveUsersByDb = ZDBSecurityAPI.getActiveAndInactiveUsersWithZaid(dbIds);
            for(int j = 0; j < sharedUsrList.size(); j++)
            {
                ArrayList<Object[]> sharedUsrRolesList = new ArrayList<Object[]>();
                Object[] sharedUserDetails = (Object[])sharedUsrList.get(j);
                for(int i = 0; i < dbIds.size(); i++)
                {
                    Long dbId = dbIds.get(i);
                    HashMap<String, ArrayList<String>> adminMembers = activeInactiveUsersByDb.get(dbId);
                    HashMap<String, ArrayList> groupMembers = ZDBSecurityAPI.getAllGroupsMember(dbId, req);
                    HashMap<String, ArrayList<String>> individualUserList = dbUserMap.get(dbId);
                    Object[] sharedUserRoleInfo = new Object[2];
                    String role = "-";
                    int flag = 0;
                    // The owner is ADMIN only when both email (ignoring case) and zuid match,
                    // which takes precedence over every other role.
                    if(ownerEmail.equalsIgnoreCase((String)sharedUserDetails[0])
                            && ownerZuId.longValue() == ((Long)sharedUserDetails[2]).longValue()){
                        role = "ADMIN";
                        flag = 1;
                    } else if(adminMembers != null){
                        Long sharedZuid = (Long)sharedUserDetails[2];
                        // users without a zuid (-10) are matched by email id, others by zuid
                        if(sharedZuid.longValue() == -10L && adminMembers.get((String)sharedUserDetails[3]) != null
                                && adminMembers.get((String)sharedUserDetails[3]).contains((String)sharedUserDetails[0])){
                            role = "DBOwner";
                            flag = 1;
                        } else if(sharedZuid.longValue() != -10L && adminMembers.get((String)sharedUserDetails[3]) != null
                                && adminMembers.get((String)sharedUserDetails[3]).contains((Long)sharedUserDetails[2])){
                            role = "DBOwner";
                            flag = 1;
                        }
                    }
                    // && binds tighter than ||, so a user gets "USER" if listed in either a group
                    // or the individual share list for this zaid; flag keeps an ADMIN or DBOwner
                    // role from being overwritten.
                    if(flag == 0 && (groupMembers != null && groupMembers.get(sharedUserDetails[3]) != null
                            && groupMembers.get(sharedUserDetails[3]).contains((String)sharedUserDetails[0])
                            || individualUserList != null && individualUserList.get(sharedUserDetails[3]) != null
                            && individualUserList.get(sharedUserDetails[3]).contains((String)sharedUserDetails[0]))){
                        role = "USER";
                    }
                    // Databases where the user holds no role are left out, and a user with no role
                    // on any database gets no entry at all.
                    if(!role.equalsIgnoreCase("-")){
                        sharedUserRoleInfo[0] = ZDBCacheAPI.getDBConfig(dbId, req).getDBName();
                        sharedUserRoleInfo[1] = role;
                        sharedUsrRolesList.add(sharedUserRoleInfo);
                    }
                }
                if(sharedUsrRolesList.size() > 0){
                    // Keyed as email_zaid, so the same email under two zaids yields two entries.
                    String key = (String)sharedUserDetails[0] + "_" + (String)sharedUserDetails[3];
                    dbwiseRolesForSharedUsers.put(key, sharedUsrRolesList);
                }
            }
            return dbwiseRolesForSharedUsers;
        }
        // With no databases, the map holds a single placeholder entry keyed by the owner's email
        // instead of per-user entries.
        Object[] sharedUserRoleInfo = {"No Database created", ""};
        ArrayList<Object[]> sharedUsrRolesList = new ArrayList<Object[]>();
        sharedUsrRolesList.add(sharedUserRoleInfo);
        dbwiseRolesForSharedUsers.put(ownerEmail, sharedUsrRolesList);
        return dbwiseRolesForSharedUsers;
    }

    /**
     * Builds dbId -> (zaid -> email ids of the users the database is shared with).
     */
    public static HashMap<Long, HashMap<String, ArrayList<String>>> getDBwiseSharedUsersMap(ArrayList<Long> dbIds)
            throws Exception{
        HashMap<Long, HashMap<String, ArrayList<String>>> dbUserMap = new HashMap<Long, HashMap<String, ArrayList<String>>>();
        String qry = SQLQueryAPI.getSQLString("ZDBSharedUsersForDB",
            new Object[][]{
            {"DBIDS",dbIds},
            {"NON_USERS",NON_USER_ZUIDS}});
        ArrayList<Object[]> userStatusList = SQLQueryAPI.getAsListOfArray(qry,null);
        Long[] zuIdsArr = ZDBGeneralUtil.getLongArrFromObjectArr(userStatusList, 2);
        HashMap<Long, List> zuIdsEmailIdsMap = ZDBZIDUtil.getAllPrimarySecondaryEmailIdsFromZuIds(zuIdsArr,true,true,true);
        for(int i = 0; i < userStatusList.size(); i++)
        {
            Object[] entry = userStatusList.get(i);
            Long dbId = (Long)entry[0];
            String sharedUserEmailId = (String)entry[1];
            long sharedUserZUID = (Long)entry[2];
            // A null zaid is grouped under "-1".
            String sharedUserZaId = (String)(entry[3] == null ? "-1" : entry[3]);
            HashMap<String, ArrayList<String>> zaIdvsEmailId = new HashMap<String, ArrayList<String>>();
            ArrayList<String> userEmailId = new ArrayList<String>();
            if(dbUserMap.containsKey(dbId))
            {
                zaIdvsEmailId = dbUserMap.get(dbId);
                if(zaIdvsEmailId.containsKey(sharedUserZaId)){
                    // A real zuid contributes all its primary and secondary emails; a -10 zuid has
                    // only the stored email. Emails are appended without removing duplicates.
                    if(sharedUserZUID != -10L){
                        zaIdvsEmailId.get(sharedUserZaId).addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                    } else {
                        zaIdvsEmailId.get(sharedUserZaId).add(sharedUserEmailId);
                    }
                } else {
                    if(sharedUserZUID != -10L){
                        userEmailId.addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                    } else {
                        userEmailId.add(sharedUserEmailId);
                    }
                    zaIdvsEmailId.put(sharedUserZaId, userEmailId);
                }
            }
            else
            {
                if(sharedUserZUID != -10L){
                    userEmailId.addAll(zuIdsEmailIdsMap.get(Long.valueOf(sharedUserZUID)));
                } else {
                    userEmailId.add(sharedUserEmailId);
                }
                zaIdvsEmailId.put(sharedUserZaId, userEmailId);
                dbUserMap.put(dbId, zaIdvsEmailId);
            }
        }
        return dbUserMap;
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction) throws Exception{
        // The casts on null pick the target overload; the two eight-argument forms differ only by
        // List versus HashMap, so a bare null there would be ambiguous.
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,(HashMap<String, ArrayList<String>>) null,(List<Object>)null);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,List<Object> userADInfo) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,(HashMap<String, ArrayList<String>>) null,userADInfo);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
            ZDBRequest request,Long zuid,boolean isDBOwner,
            String zdbAction,HashMap<String, ArrayList<String>> emailIdVsLoginName) throws Exception{
      return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,(String)null,(Long)null,emailIdVsLoginName);
}

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,String domainId,Long dbId) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,domainId,dbId,(HashMap<String, ArrayList<String>>) null);
    }

    public static int addNewUser(ArrayList emailIds,boolean addInactiveUser,boolean throwException,
                                                    ZDBRequest request,Long zuid,boolean isDBOwner,
                                                    String zdbAction,String domainId,Long dbId,HashMap<String, ArrayList<String>> emailIdVsLoginName) throws Exception{
        return addNewUser(emailIds,addInactiveUser,throwException,request,zuid,isDBOwner,zdbAction,domainId,dbId,emailIdVsLoginName,(List<Object>)null);
    }

}
