/*
 * Manages each user's default org space: it picks a suggested org for a user, stores or moves the
 * default, and reassigns users when an org closes. The user-to-org link is read and written
 * through ZRDefaultOrgSpace. Per-org values live as properties on the REPORTS service org, and
 * per-user values live as IAM user properties. When a user's default changes and the old space
 * still holds data, the change goes through a scheduled copy instead of a direct write.
 * getSystemSuggestedDefaultSpaceForUser sits at the centre, and both the closed-org and
 * first-login paths depend on it.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgAPI;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.VO;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.accounts.AccountsConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRDefaultOrgSpaceUtil {
	
	private static final Logger LOGGER=Logger.getLogger(ZRDefaultOrgSpaceUtil.class.getName());
	/**
	 * Service-org property that holds a comma-separated list of user ZUIDs, for example "101,102".
	 * It is the list read when that org closes.
	 */
	public static final String ZREPORTS_SOID_DEFAULTNAMESPACEUSERS_PROP = "zreports_soid_defaultnamespaceusers_prop";//NO I18N
	public static final String ZREPORTS_DEFAULTNAMESPACE_PROP = "zreports_defaultnamespace_prop";//NO I18N

	/**
	 * Reads the closed org's user list and, for each user, starts a synchronous copy task from the
	 * closed org into a newly suggested space. The copy is skipped when the suggestion comes back
	 * as -9753. A failed copy is logged and the loop moves on to the next user. A bad ZUID or a
	 * failed suggestion escapes to the outer catch, so the remaining users are not processed.
	 * Nothing is rethrown.
	 */
	public static void updateDefaultSpaceForClosedOrg(Long userZuid, Long zsoId) throws Exception{
		try 
		{
          	String defaultSpaceUsersForThisOrg = getServiceOrgProperties(zsoId,ZREPORTS_SOID_DEFAULTNAMESPACEUSERS_PROP);
			if(defaultSpaceUsersForThisOrg != null){
				// The split is on "," only, so a value with spaces such as "101, 102" makes new
				// Long throw on " 102".
				String[] mappedUsers= defaultSpaceUsersForThisOrg.split(",");
				for(String zuid : mappedUsers){
					Long userZsoId = getSystemSuggestedDefaultSpaceForUser(new Long(zuid));
					try {
                      	if(userZsoId.longValue() != -9753L)
                        {
	                        ZDBCopyDataToDefaultSpaceTask copyDataToDefSpace = new ZDBCopyDataToDefaultSpaceTask(new Long(zuid),zsoId.toString(),userZsoId.toString());
    	                    copyDataToDefSpace.execute();
                        }
                    } 
					catch (Exception exe) 
					{
						LOGGER.log(Level.SEVERE,"Error occurred in updateDefaultSpaceForClosedOrg zuid:"+zuid+" oldSpace:"+zsoId +" newSpace: "+userZsoId+"::", exe);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.SEVERE,"Error occurred in updateDefaultSpaceForClosedOrg Admin ZUID :"+userZuid+" ORG ID:"+zsoId,ex);
		}
	}
	
	/**
	 * Acts only when the user has no stored default. It then stores whatever the suggestion
	 * returns, including -9753 or the share-info namespace id.
	 */
	public static void setDefaultSpaceIfNotSetBefore(Long userZuId, String zaid) throws Exception{
		String defaultSpace = getDefaultSpaceForUser(userZuId);
		if(defaultSpace == null){
        	Long zsoId = getSystemSuggestedDefaultSpaceForUser(userZuId);
			LOGGER.log(Level.INFO, "System suggested defaultorgspace for user : {0} space : {1}", new Object[]{userZuId, zsoId});//NO I18N
			setDefaultSpaceForUser(userZuId, zsoId, zaid);
		}
	}

	/**
	 * With no current default, the new space is written directly. When the current default equals
	 * newSpace, nothing happens. Otherwise, if the old org still exists and has a data space, a
	 * move is scheduled instead of a direct write. If either check fails, the new value is written
	 * at once.
	 */
	public static void updateDefaultSpaceForUser(Long userZuId, Long newSpace) throws Exception{
		String defaultSpace = getDefaultSpaceForUser(userZuId);
		if (defaultSpace == null)
        {
	        setDefaultSpaceForUser(userZuId, newSpace);
        }
        else if (!newSpace.equals(new Long(defaultSpace)))
        {
            if (ZDBServiceOrgAPI.isServiceOrgExist(new Long(defaultSpace))){
				if (APIFactoryProvider.getPersistenceAPI().dataSpaceExists(defaultSpace))
				{
                	// Move data from old namespace to new one
                	startMvDataToDefaultSpaceSchedule(userZuId, new Long(defaultSpace), newSpace, null);
				}
				else
				{
                  	setDefaultSpaceForUser(userZuId, newSpace);
				}
			}
			else{
                setDefaultSpaceForUser(userZuId, newSpace);
			}
        }
	}
	
	public static void setDefaultSpaceForUser(Long userZuId, Long zsoId, String zaid) throws Exception{
        ZRDefaultOrgSpace.setDefaultSpaceForUser(userZuId, zsoId, zaid);
	}

    /**
     * Stores the default with a null zaid.
     */
    public static void setDefaultSpaceForUser(Long userZuId, Long zsoId) throws Exception{
        setDefaultSpaceForUser(userZuId, zsoId, null);
    }
	
	public static String getDefaultSpaceForUser(Long userZuId) throws Exception{
		return ZRDefaultOrgSpace.getDefaultSpaceForUser(userZuId);
	}
	
	/**
	 * Starts from ZDBServiceOrgAPI.getIfZsoIdExist and returns it unchanged unless it is -9753. In
	 * that case, with the model disabled, it returns the share-info namespace id. Otherwise it
	 * picks, from the user's active, existing REPORTS orgs other than the current default, the one
	 * the user joined most recently. Example: joined org A at time 100 and org B at time 200 gives
	 * B. If no org qualifies, -9753 is returned.
	 */
	public static Long getSystemSuggestedDefaultSpaceForUser(Long userZuId) throws Exception{
		long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(userZuId);
		if (zsoId == -9753L)
		{
			if (!isDefaultOrgSpaceModelAllowed())
			{
				// mostly in development and local modes
				LOGGER.log(Level.INFO, "Disabled Default Org Space Model");//NO I18N
				return new Long(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
			}
			String existingDefaultSpace = getDefaultSpaceForUser(userZuId);
			List<ServiceOrg> serviceOrgs =  ZDBServiceOrgAPI.getOrgListForUSer(userZuId);
			TreeMap<Long,Long> userAddedTimeNOrgList = new TreeMap<Long,Long>();
			ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance();

			if (serviceOrgs.size() > 0)
			{
				for(ServiceOrg so : serviceOrgs){
			    	Long orgZsoid = so.getZSOID();
				    ServiceOrgMember sOrgMem = serviceOrgAPI.getMember(AccountsConstants.ServiceOrgType.REPORTS.getType(), orgZsoid, userZuId);
					// The current default is skipped so that a closed or replaced default is not
					// suggested again.
					if ((existingDefaultSpace != null && orgZsoid.equals(new Long(existingDefaultSpace))) || ! sOrgMem.isActive())
                    {
                        //Disabled org or default org or archieved org
                        continue;
                    }
					else if(ZDBServiceOrgAPI.isServiceOrgExist(orgZsoid)){
					    Long addedTime = sOrgMem.getCreatedTime();
					    // When two orgs share a created time, the first one seen wins, because the
					    // TreeMap is keyed by time.
					    if(!userAddedTimeNOrgList.containsKey(addedTime)){
                        	userAddedTimeNOrgList.put(addedTime,orgZsoid);	
					    }
					}
				}
		       	// lastEntry gives the largest created time, which is the most recent membership.
		       	Map.Entry lastEntry = userAddedTimeNOrgList.lastEntry(); 
				// no eligible org: keep the "no org" marker
				if (lastEntry != null) {
					zsoId = (Long) lastEntry.getValue();
				}
			}
		}
        return zsoId;
	}
	
	/**
	 * Rebuilds the comma list read from propName without any entry equal to userZUID. For example,
	 * "101,102,103" with user 102 becomes "101,103". All copies of that id are dropped, and
	 * removing the last user writes an empty string. Nothing is written when the property is
	 * absent.
	 */
	public static void removeUserFromServiceOrgProps(Long zsoId,Long userZUID,String propName) throws Exception{
		String defaultSpaceUsersForThisOrg = getServiceOrgProperties(zsoId,propName);
		if(defaultSpaceUsersForThisOrg != null){
			String newPropsStr = "";
			String[] existingMappedUsers= defaultSpaceUsersForThisOrg.split(",");
			for(int i =0;i<existingMappedUsers.length;i++){
				String id = existingMappedUsers[i];
				if(!id.equals(userZUID.toString())){
					if(!newPropsStr.isEmpty()){
						newPropsStr = newPropsStr + "," + id;
					}else{
						newPropsStr = newPropsStr + id;
					}
				}
			}
			updateServiceOrgProperties(zsoId,ZREPORTS_SOID_DEFAULTNAMESPACEUSERS_PROP,newPropsStr);
		}
	}

	/**
	 * Returns null when the org has no property set at all, as well as when the named property is
	 * missing.
	 */
	public static String getServiceOrgProperties(final Long zsoId,final String propName) throws Exception{
		ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance();
		VO serviceOrgProps = serviceOrgAPI.getServiceOrgProperties(ZDBServiceOrgAPI.ZREPORT_ORG_TYPE, zsoId);
		return serviceOrgProps == null ? null : serviceOrgProps.getProperty(propName);
	}
	
	public static boolean updateServiceOrgProperties(final Long zsoId,final String propName,final String propValue) throws Exception{
		return updateServiceOrgProperties(zsoId, propName, propValue, null);
	}

	/**
	 * zaid picks which ServiceOrgAPI instance is used. The two-argument overload passes null.
	 */
	public static boolean updateServiceOrgProperties(final Long zsoId,final String propName,final String propValue,String zaid) throws Exception{
		ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance(zaid);
		return serviceOrgAPI.updateServiceOrgProperty(ZDBServiceOrgAPI.ZREPORT_ORG_TYPE, zsoId, propName, propValue);
	}
	
	public static boolean deleteServiceOrgProperties(Long zsoId, String propName) throws Exception{
		ServiceOrgAPI serviceOrgAPI = ZDBServiceOrgAPI.getServiceOrgAPiInstance();
		return serviceOrgAPI.deleteServiceOrgProperty(ZDBServiceOrgAPI.ZREPORT_ORG_TYPE, zsoId,propName);
	}

	/**
	 * Reads from the IAM user's own Properties. A user with no properties yields null, not an
	 * exception.
	 */
	public static String getUserPropertyFromIAM(Long userZuId,String propName) throws Exception{
		User user = ZDBZIDUtil.getIamUser(userZuId);
		Properties props = user.getProperties();
		return props == null ? null : props.getProperty(propName);
	}
	
	/**
	 * IAM writes happen as the current user. The current user is therefore switched to the target
	 * user when they differ, and it is always restored in finally, even if addUserProperty throws.
	 */
	public static boolean updateUserPropertyInIAM(final Long userZuId,final String propName, final String propValue) throws Exception{
		User currentUserObj = IAMUtil.getCurrentUser();
		final UserAPI userapi = IAMProxy.getInstance().getUserAPI();
		try {
			if(currentUserObj.getZUID() != userZuId){
				IAMUtil.setCurrentUser(ZDBZIDUtil.getIamUser(userZuId));
			}
			return userapi.addUserProperty(userZuId, propName, propValue);
		} finally {
			IAMUtil.setCurrentUser(currentUserObj);
		}
	}

    /**
     * Hands the move to a scheduler built from the user, the old space and the new space. req may
     * be null, as updateDefaultSpaceForUser passes it.
     */
    public static void startMvDataToDefaultSpaceSchedule(Long userZuId,
        Long oldDefaultSpace, Long newDefaultSpace, ZDBRequest req)
        throws Exception {
        ZDBCopyDataToDefaultSpaceScheduler mvDataToDefaultSpaceScheduler = new ZDBCopyDataToDefaultSpaceScheduler(
                                                                                                                  userZuId,
                                                                                                                  oldDefaultSpace,
                                                                                                                  newDefaultSpace);
        mvDataToDefaultSpaceScheduler.schedule(req);
    }
	
	/**
	 * Returns false in development mode or on a server whose URL ends with the local host suffix.
	 * In that case suggestions fall back to the share-info namespace.
	 */
	public static boolean isDefaultOrgSpaceModelAllowed(){
		if (ZDBGeneralUtil.isDevelopmentMode() || isLocalZohoBuild())
        {
			// mostly in development and local modes
			return false;
        }
			return true;
	}
	
	public static boolean isLocalZohoBuild(){
		String serverUrl = ZDBGeneralUtil.getAnalyticsServerUrl();
   		// Logs on every call, and this runs on each suggestion that reaches the model check.
   		LOGGER.log(Level.INFO, "Server URL: " + serverUrl);//NO I18N
		if(serverUrl.endsWith("devhost.example")){//No i18
			return true;
		}
		return false;
	}
	
	/**
	 * The setting defaults to "true", so the model is on unless it is explicitly set to something
	 * else.
	 */
	public static boolean isCommonSpaceModel(){
		if (ZDBGlobalSettings.get("zdb.commonspacemodel.enabled","true").equals("true")) {
			return true;
		}
		return false;
	}
	/**
	 * Clears the cached default-space field in the critical Redis hash before removing the IAM
	 * property, so later reads do not get a stale Redis value. The ticket cache is cleared only
	 * when req wraps an HTTP request. A failure there is logged and does not change the returned
	 * IAM delete status.
	 */
	public static boolean deleteUserPropertyInIAM(Long userZuId, String propName ,ZDBRequest req) throws Exception{
		long success = -1 ;
		String keyString= ZRDefaultOrgSpace.constructRedisKey(userZuId);
		success = RedisAPI.hdel(RedisConstants.CRITICAL, keyString, "DEFAULTORGSPACEPROP");
		// When hdel reports -1, setClearProperty(5) is called.
		if (success == -1)
		{
			RedisCriticalAPI.setClearProperty(5);
		}

		final UserAPI userapi = IAMProxy.getInstance().getUserAPI();
		boolean deleteStatus = userapi.deleteUserProperty(userZuId, propName);
		try {
			if(req instanceof ZDBRequestHttpImpl){
				ZDBRequestHttpImpl zdbReqImpl = (ZDBRequestHttpImpl) req;
				IAMUtil.clearTicketCache(zdbReqImpl.request,IAMProxy.getInstance().getCurrentServiceName());
				LOGGER.log(Level.INFO,"Defaultorgspace clearticket cache for service name {0}",IAMProxy.getInstance().getCurrentServiceName());//NO I18N
			}else{
				LOGGER.log(Level.INFO,"Defaultorgspace clearticket cache not cleared");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Exception in clearing ticket cache",e);//NO I18N
		}
		return deleteStatus;
	}
}
