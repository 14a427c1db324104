/*
 * Keeps each user's default service-org space in three places: a user property in IAM, a
 * comma-separated user list on the service org, and a Redis hash used as a cache.
 * setDefaultSpaceForUser writes the IAM property first, adds the user to the org's list when
 * missing, and then caches the space. getDefaultSpaceForUser reads the cache, falls back to IAM,
 * and discards a stored value that is invalid or whose schema is gone.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.redis.RedisHistogram;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRDefaultOrgSpace 
{
    private static final Logger LOGGER = Logger.getLogger(ZRDefaultOrgSpace.class.getName());
    private static final String PROPNAME = "DEFAULTORGSPACEPROP";
    private static final String INVALIDORGSPACE = "-9753";
    /**
     * For example, zuId 42 gives the key "ZDBDEFAULTORGSAPCEPROPS_42".
     */
    public static String constructRedisKey(Long zuId)
    {
        StringBuilder key = new StringBuilder();
        key.append("ZDBDEFAULTORGSAPCEPROPS_").append(zuId);
        return key.toString();
    }
    public static void incrRedisStat(String stat, long value)
    {
        RedisHistogram.add(10,stat,value);
    }
    
    /**
     * Every exception is caught and logged, so callers never see a failure; they must not rely on
     * the space being set once this returns.
     */
    public static void setDefaultSpaceForUser(Long userZuId, Long zsoId, String zaid) throws Exception
    {
        try
        {
            // -9753 marks an unset service org
            if(zsoId.longValue() == -9753L)
            {
                LOGGER.log(Level.SEVERE,"Default Org Space is not set for user: "+userZuId+" Reason: Trying to set default space as UNSET_ZSOID");
                return;
            }
            // If the IAM update fails, the org list and the cache are left untouched.
            boolean userPropAddedStatus = ZRDefaultOrgSpaceUtil.updateUserPropertyInIAM(userZuId,"zreports_defaultnamespace_prop",zsoId+"");
            if(userPropAddedStatus)
            {
                String defaultSpaceUsersForThisOrg = ZRDefaultOrgSpaceUtil.getServiceOrgProperties(zsoId,"zreports_soid_defaultnamespaceusers_prop");
                // A null or empty list becomes just this user; otherwise the user is appended, so
                // for example "11,12" and user 13 give "11,12,13".
                if(defaultSpaceUsersForThisOrg!=null && !defaultSpaceUsersForThisOrg.isEmpty())
                {
                    String[] existingMappedUsers = defaultSpaceUsersForThisOrg.split(",");
                    for(int i=0;i<existingMappedUsers.length;i++)
                    {
                        String id = existingMappedUsers[i];
                        // Ids are compared as strings against the split list entries.
                        if(id.equals(userZuId.toString()))
                        {
                            // Already mapped: only the Redis cache needs updating before returning.
                            if(RedisAPI.hset(RedisConstants.CRITICAL, constructRedisKey(userZuId), PROPNAME, zsoId.toString()) == -1)
                            {
                                RedisCriticalAPI.setClearProperty(5);
                            }
                            return;
                        }
                    }
                    
                    defaultSpaceUsersForThisOrg = defaultSpaceUsersForThisOrg + "," +userZuId;
                }
                else
                {
                    defaultSpaceUsersForThisOrg = userZuId+"";
                }
                // A failed org-list update is only logged, and the cache is still written below.
                boolean serviceOrgPropStatus = ZRDefaultOrgSpaceUtil.updateServiceOrgProperties(zsoId,"zreports_soid_defaultnamespaceusers_prop",defaultSpaceUsersForThisOrg,zaid);
                if(!serviceOrgPropStatus)
                {
                    LOGGER.log(Level.SEVERE,"Error in updating Service Org Property, ZSOID: "+zsoId+" USER_ZUID: "+userZuId);
                }
                
                String keyString = constructRedisKey(userZuId);
                long success = -1;      
                success = RedisAPI.hset(RedisConstants.CRITICAL, keyString, PROPNAME, zsoId.toString());
                if(success == -1)
                { 
                    RedisCriticalAPI.setClearProperty(5);
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE,"Default Org Space is not set for user: "+userZuId+" ZSOID: "+zsoId);
            }
            
        }
        catch(Exception exe)
        {
            LOGGER.log(Level.SEVERE,"Default Org Space is not set for user: "+userZuId+" ZSOID: "+zsoId, exe);
        }
    }
    
    
    
    
    /**
     * A cache hit returns at once. On a miss, the IAM value is used, but it is dropped if it
     * equals INVALIDORGSPACE or names a schema that does not exist.
     */
    public static String getDefaultSpaceForUser(Long zuId) throws Exception 
    {
        String keyString = constructRedisKey(zuId);
        String defaultSpace = null;
        long startTime = System.currentTimeMillis();
            defaultSpace = RedisAPI.hget(RedisConstants.CRITICAL, keyString, PROPNAME);
            
            LOGGER.log(Level.INFO,"ZDBDefaultOrgSpace : {0}", new String[] { defaultSpace });
            if(defaultSpace!=null)
            { 
                incrRedisStat("CACHE_HIT",System.currentTimeMillis()-startTime);
                return defaultSpace;
            }
            defaultSpace = ZRDefaultOrgSpaceUtil.getUserPropertyFromIAM(zuId,"zreports_defaultnamespace_prop");
            LOGGER.log(Level.INFO,"ZDBDefaultOrgSpace from IAM ::  zuId : {0} defaultSpace : {1}", new Object[] { zuId,defaultSpace });
            // Drop a stored default space that is invalid or whose schema no longer exists
            if((defaultSpace!=null && INVALIDORGSPACE.equals(defaultSpace))|| (defaultSpace!=null && !ZRDefaultUserHandler.isSchemaExist(Long.valueOf(defaultSpace))))
            {
                // Deletes the stale IAM property using a dummy request built for this user.
                boolean delStatus = ZRDefaultOrgSpaceUtil.deleteUserPropertyInIAM( zuId, "zreports_defaultnamespace_prop",ZDBRequest.getDummyRequest("","","",zuId));
                LOGGER.log(Level.INFO,"ZDBDefaultOrgSpace from IAM :: delStatus : {0}", new Object[] { delStatus });
                defaultSpace = null;
            }
        incrRedisStat("CACHE_MISS",System.currentTimeMillis()-startTime);
        // A null result is not cached, so every call for a user without a default space goes back
        // to IAM.
        if(defaultSpace!=null)
        {
            RedisAPI.hset(RedisConstants.CRITICAL, keyString, PROPNAME, defaultSpace);
        }
        return defaultSpace;
    }
}
