/*
 * Reads and writes per-user string properties stored in SQL tables, with one Redis hash per user
 * acting as a read-through cache in front of them. The getUserProp overloads all end in one
 * method: it checks the hash, falls back to the database query, then writes the result (or a
 * "NULL" marker) back into the hash. Updates and deletes write the database in the user's
 * namespaces and register transaction-end listeners that change the hash only after a commit. A
 * per-thread flag turns off cache reads while that thread has pending update listeners, so reads
 * made between an update and its commit go to the database.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.redis.RedisHistogram;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBUserProps implements ZDBSecurityConstants
{
    private static final Logger LOGGER = Logger.getLogger(ZDBUserProps.class.getName());
    private static final String REQ_USER_PROP = "ZDB_USER_PROP_MAP";
    public static final String ZR_SERVICE_USED            = "ZR_SERVICE_USED";
    public static final String SHOW_TOP_BAND              = "SHOW_TOP_BAND";
    public static final String SF_DEMO_DLG                = "SF_DEMO_DLG";
    public static final String FB_DEMO_DLG                = "FB_DEMO_DLG";
    public static final String XERO_DEMO_DLG              = "XERO_DEMO_DLG";
    public static final String MSCRM_DEMO_DLG             = "MSCRM_DEMO_DLG";
    public static final String ZR_NEWDASHBOARD_NEWUSERS_ENABLE = "ZR_NEWDASHBOARD_NEWUSERS_ENABLE";
    public static final String ZR_NEWDASHBOARD_ENABLE_FORUSER = "ZR_NEWDASHBOARD_ENABLE_FORUSER";
    public static final String ZA_SIMTBL_USER_ENABLE = "ZA_SIMTBL_USER_ENABLE";

    public static final String GANAL_DEMO_DLG             = "GANALDEMODLG";

    public static final String URLCONNTIMEOUT                   = "URLCONNTIMEOUT";
    public static final String ALLOW_SCHEDULE_INTERVAL_IN_MINUTES = "ALLOW_SCHEDULE_INTERVAL_IN_MINUTES";
    public static final String PIVOTROWCOUNT                    = "PIVOTROWCOUNT";
    public static final String CASTASBINARY                     = "CASTASBINARY";
    public static final String ANALYTICSQUERYTIMEOUT            = "ANALYTICSQUERYTIMEOUT";
    public static final String QUERYLEVELLIMIT                  = "QUERYLEVELLIMIT";
    public static final String QUERYTABLEALLOWEDROWS            = "QUERYTABLEALLOWEDROWS";

    public static final String IMPORTCOLUMNCOUNT                = "IMPORTCOLUMNCOUNT";
    public static final String IMPORTFILESIZE_BYTES             = "IMPORTFILESIZE_BYTES"; 
    public static final String IMPORTROWLIMIT                   = "IMPORTROWLIMIT";

    public static final String UPDATEADD_NEW_FLOW = "UPDATEADD_NEW_FLOW";

    public static final String UPDATE_FORMULACOLIN_UPDATEADD = "UPDATE_FORMULACOLIN_UPDATEADD";

    public static final String REPORTS_FIRST_ACCESSTIME         = "REPORTS_FIRST_ACCESSTIME";

    public static final String LEFT_NAV_VIEWBY_TYPE = "LEFT_NAV_VIEWBY_TYPE";

    public static final String SIGNUPDATAPUSHINMICS = "SIGNUPDATAPUSHINMICS";

    public static final String OLD_TLS_API_NOTIFY_MAIL_COUNT = "OLD_TLS_API_NOTIFY_MAIL_COUNT";
    public static final String OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME = "OLD_TLS_API_NOTIFY_MAIL_COUNT_UPDATED_TIME";
    
	public static final String CANSHOW_FEEDBACK = "CANSHOW_FEEDBACK";
    
	public static final String FEEDBACK_SUBMITTED = "FEEDBACK_SUBMITTED";

    /**
     * Each thread lazily gets its own ZDBUserPropThreadLocal, which holds the isRedis read flag
     * and the count of pending update listeners; the ThreadLocal is raw, so every caller casts the
     * value it gets back.
     */
    public static ThreadLocal userPropTL = new ThreadLocal()
    {
        @Override
        public ZDBUserPropThreadLocal initialValue()
        {
            return new ZDBUserPropThreadLocal();
        }
    };
    /**
     * Builds the hash key that holds all of one user's cached properties; for example, zuId 42
     * gives "ZDBUSERPROPS_42", and a null zuId gives "ZDBUSERPROPS_null".
     */
    public static String constructRedisKey(Long zuId)
    {
        StringBuilder key = new StringBuilder();
        key.append("ZDBUSERPROPS_").append(zuId);
        return key.toString();
    }
    /**
     * Records the elapsed milliseconds of a lookup under the given stat name, and is called with
     * "CACHE_HIT" or "CACHE_MISS".
     */
    public static void incrRedisStat(String stat, long value)
    {
        RedisHistogram.add(9,stat,value);
    }

    /**
     * Public users get the default at once, with no cache or database access; any other caller is
     * resolved to the current user's id.
     */
    public static String getUserProp(String propName, ZDBRequest req, String defaultValue) throws Exception
    {
        if (ZDBSecurityAPI.isPublicUser()) 
        {
            return defaultValue;
        }
        return getUserProp(propName, req, defaultValue, ZDBSecurityAPI.getZUID());
    }

    /**
     * Only reorders the arguments to reach the main lookup; the request is passed along, but that
     * lookup never reads it.
     */
    public static String getUserProp(String propName, ZDBRequest req, String defaultValue, Long zuId) throws Exception
    {
        return getUserProp(propName, req, zuId, defaultValue);
    }
    /**
     * Resolves one property for one user: a cache hit returns the cached string, and a miss
     * queries the user's common namespace and then caches what it found.
     */
    public static String getUserProp(String propName, ZDBRequest req, Long zuId, String defaultValue) throws Exception 
    {
        ZDBUserPropThreadLocal tl = (ZDBUserPropThreadLocal)userPropTL.get();
        String keyString = constructRedisKey(zuId);
        String propVal = null;
        long startTime = System.currentTimeMillis();
        // The cache is skipped while this thread has uncommitted updates, because the hash still
        // holds the old value until the listener runs.
        if(tl.isRedis)
        {
            propVal = RedisAPI.hget(RedisConstants.CRITICAL, keyString, propName);
        }
        LOGGER.log(Level.FINE,"ZDBUserProp propval : {0}", new String[] { propVal });
        if(propVal!=null && tl.isRedis)
        { 
            incrRedisStat("CACHE_HIT",System.currentTimeMillis()-startTime);
            // "NULL" is cached to mark a property that is not set for the user
            if("NULL".equals(propVal))
            {
                return defaultValue;
            }
            return propVal;
        }
        // A cache miss, a cache that returned null, or a bypassed cache all land here; the elapsed
        // time is always recorded as a miss.
        String sql = SQLQueryAPI.getSQLString("ZDBGetUserPropValue", new Object[][]{{"USER", zuId},{"PROPNAME", propName}});
        String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuId);
        propVal = (String) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(nameSpace));
        incrRedisStat("CACHE_MISS",System.currentTimeMillis()-startTime);
        if(propVal==null)
        {
            // On on-premise builds, a property missing from the database falls back to
            // AppResources, and that value is returned without being cached, so each such call
            // repeats the query.
            if(ZDBUtil.IS_ONPREMISE_BUILD)
            {
                propVal = AppResources.getProperty(propName);
                if( propVal != null )
                {
                    return propVal;
                }
            }
            // Caches this call's default, or "NULL" when the default is null. Later lookups then
            // hit the cache: "NULL" maps back to the caller's own default, but any other cached
            // default is returned as it was stored.
            RedisAPI.hset(RedisConstants.CRITICAL, keyString, propName, defaultValue==null?"NULL":defaultValue);
            return defaultValue;
        }
        RedisAPI.hset(RedisConstants.CRITICAL, keyString, propName, propVal);
        return propVal;
    }
    /**
     * Passes a null default, so an unset property returns null (a cached "NULL" marker also
     * returns null).
     */
    public static String getUserProp(String propName, Long zuId) throws Exception
    {
        return getUserProp(propName, null, zuId, null);
    }

    /**
     * For "zdb.theme", the values "blue" and "brown" are stored as "grey"; every other name and
     * value is stored unchanged, for the current user.
     */
    public static void updateUserProp(String propName, String propValue, ZDBRequest req ) throws Exception
    {
        if("zdb.theme".equals(propName) && ("blue".equals(propValue) || "brown".equals(propValue))){
            propValue = "grey";
        }
        updateUserProp(propName, propValue, ZDBSecurityAPI.getZUID(), req);
    }

    /**
     * Runs the update inside its own transaction, so the listener that refreshes the cache fires
     * when that transaction ends.
     */
    public static void updateUserPropInTxn(final String propName, final String propValue, final Long zuId, ZDBRequest req) throws Exception
    {
        ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                    @Override
                        public boolean executeCode(Object callBackData) throws Exception
                        {
                            updateUserProp(propName, propValue, zuId);
                            return true;
                        }
                }, null);
    }

    /**
     * The request is not passed on.
     */
    public static void updateUserProp(final String propName, final String propValue, final Long zuId, ZDBRequest req) throws Exception
    {
        updateUserProp(propName, propValue, zuId );
    }

    /**
     * Registers the cache listener and turns off this thread's cache reads before the database
     * writes, so reads on this thread see database values until the transaction ends.
     */
    public static void updateUserProp(final String propName, final String propValue, final Long zuId) throws Exception
    {
        ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener(){
            @Override
            public void executeCode(boolean committed, Object callBackData) throws Exception
            {
                // The listener runs when the transaction ends; it lowers the pending count every
                // time, but touches the hash only on commit.
                ZDBUserPropThreadLocal tl = (ZDBUserPropThreadLocal)userPropTL.get();
                tl.listenerCount--;
                if(committed)
                {
                    try
                    {
                        ArrayList callBackList = (ArrayList)callBackData;
                        // The callback list is [propName, propValue, zuId], which matches the
                        // PROPNAME, PROPVALUE and USER_ZUID indices 0, 1 and 2.
                        String keyString = constructRedisKey((Long)callBackList.get(ZDBUserProps.USER_ZUID));
                        long isSet = -1;      
                        isSet = RedisAPI.hset(RedisConstants.CRITICAL, keyString, (String)callBackList.get(ZDBUserProps.PROPNAME), (String)callBackList.get(ZDBUserProps.PROPVALUE));
                        // A result of -1 is taken as a failed cache write, which is reported
                        // through RedisCriticalAPI.setClearProperty.
                        if(isSet == -1)
                        { 
                            RedisCriticalAPI.setClearProperty(0);
                        }
                    }
                    finally
                    {
                        // Redis reads resume once all pending listeners of this thread have run
                        if(tl.listenerCount == 0)
                        {
                            tl.isRedis = true;
                        }
                    }
                }
            }
        };
        ZDBUserPropThreadLocal tl = (ZDBUserPropThreadLocal)userPropTL.get();	
        // The order in which elements are added must match the index constants that the listener
        // reads.
        ArrayList<Object> callBackList = new ArrayList(3);
        callBackList.add(propName);
        callBackList.add(propValue);
        callBackList.add(zuId);
        ZDBPackageAccessUtil.addTransactionEndListener(tel, callBackList);
        tl.listenerCount++;
        tl.isRedis = false;
        // In the common-space model, the row goes to the service org's namespace, or to the shared
        // namespace when no org is set, and also to the default space when that differs. Otherwise
        // only the default space is written.
        String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
        if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
        {
        	String qrySpace = null;
	        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	        // -9753 marks an unset service org
	        if(zsoId.longValue() == -9753L)
	        {
	            qrySpace = SHAREINFONAMESPACEZSOID;
	        }
	        else
	        {
	        	qrySpace = zsoId.toString();
	        }
	        SQLQueryAPI.executeUpdate("ZDBUpdateUserProps",new Object[][]{
                {"PROPNAME",propName},{"PROPVALUE",propValue},{"USER_ZUID",zuId}
            },new RptSQLAdapter(qrySpace),true);
	    	
	    	// Skips a second write when there is no default space or when it is the namespace
	    	// already written.
	    	if(defaultSpace!=null && !qrySpace.equals(defaultSpace))
        	{
		        SQLQueryAPI.executeUpdate("ZDBUpdateUserProps",new Object[][]{
	                {"PROPNAME",propName},{"PROPVALUE",propValue},{"USER_ZUID",zuId}
	            },new RptSQLAdapter(defaultSpace),true);
        	}
	    }
        else
        {
        	SQLQueryAPI.executeUpdate("ZDBUpdateUserProps",new Object[][]{
                {"PROPNAME",propName},{"PROPVALUE",propValue},{"USER_ZUID",zuId}
            },new RptSQLAdapter(defaultSpace),true);
        }
        
    }
    /**
     * A non-null name array selects the "ZAGetExcUserProps" query with those names; a null array
     * reads every property row for the user. Each row comes back as an Object[].
     */
    public static ArrayList<Object[]> getUserProps(Long zuId,String[] excUserPropName)throws Exception{

        String nameSpace = ZDBGeneralUtil.getCommonNameSpaceForUser(zuId);
        String userPropsQry = null;
        if(excUserPropName!=null){
            userPropsQry = SQLQueryAPI.getSQLString("ZAGetExcUserProps",new Object[][]{{"USER_ZUID",zuId},{"PROPNAMES",excUserPropName}});
        }else{
            userPropsQry = SQLQueryAPI.getSQLString("ZDBGetAllUserPropsDataForUser", new Object[][]{{"USER_ZUID",zuId}});
        }
        return SQLQueryAPI.getAsListOfArray(userPropsQry,new RptSQLAdapter(nameSpace));
    }
    /**
     * Unlike the update path, this does not change the thread's read flag, so cache reads on this
     * thread can still return the deleted value until the commit clears the field.
     */
    public static void deleteUserProps(final String propName, final  Long zuId) throws Exception
    {
        ZDBPackageAccessUtil.TransactionEndListener tel = new ZDBPackageAccessUtil.TransactionEndListener(){
            @Override
            public void executeCode(boolean committed, Object callBackData) throws Exception
            {
                if(committed)
                {
                    ArrayList callBackList = (ArrayList)callBackData;
                    // The delete callback list is [propName, zuId], so zuId sits at index 1 here,
                    // not at USER_ZUID.
                    String keyString = constructRedisKey((Long)callBackList.get(1));
                    RedisAPI.hdel(RedisConstants.CRITICAL, keyString, (String)callBackList.get(ZDBUserProps.PROPNAME));
                }
            }
        };
        ArrayList<Object> callBackList = new ArrayList(2);
        callBackList.add(propName);
        callBackList.add(zuId);
        ZDBPackageAccessUtil.addTransactionEndListener(tel, callBackList);
        String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
        if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
        {
        	String qrySpace = null;
	        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	        if(zsoId.longValue() == -9753L)
	        {
	            qrySpace = SHAREINFONAMESPACEZSOID;
	        }
	        else
	        {
	        	qrySpace = zsoId.toString();
	        }
	        SQLQueryAPI.executeUpdate("ZDBDeleteUserProps", new Object[][]{
            {"PROPNAME", propName}, {"USER_ZUID", zuId}
            },new RptSQLAdapter(qrySpace));
	        
	        if(defaultSpace!=null && !qrySpace.equals(defaultSpace))
        	{
		        SQLQueryAPI.executeUpdate("ZDBDeleteUserProps", new Object[][]{
		            {"PROPNAME", propName}, {"USER_ZUID", zuId}
		            },new RptSQLAdapter(defaultSpace));
        	}
		}
		else
        {
			SQLQueryAPI.executeUpdate("ZDBDeleteUserProps", new Object[][]{
            {"PROPNAME", propName}, {"USER_ZUID", zuId}
            },new RptSQLAdapter(defaultSpace));
		}
        
    }
    
    /**
     * The whole hash is deleted at once, before the database deletes and outside any transaction
     * listener.
     */
    public static void deleteAllUserProps(Long zuId) throws Exception
    {
        RedisAPI.del(RedisConstants.CRITICAL, constructRedisKey(zuId));
        String defaultSpace = ZRDefaultOrgSpaceUtil.getDefaultSpaceForUser(zuId);
        if(ZRDefaultOrgSpaceUtil.isCommonSpaceModel())
        {
        	String qrySpace = null;
	        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
	        if(zsoId.longValue() == -9753L)
	        {
	            qrySpace = SHAREINFONAMESPACEZSOID;
	        }
	        else
	        {
	        	qrySpace = zsoId.toString();
	        }
	        SQLQueryAPI.executeUpdate("ZADeleteAllUserProps", new Object[][]{
            {"USER_ZUID", zuId}
            },new RptSQLAdapter(qrySpace));
	        
	        if(defaultSpace!=null && !qrySpace.equals(defaultSpace))
        	{
		        SQLQueryAPI.executeUpdate("ZADeleteAllUserProps", new Object[][]{
		            {"USER_ZUID", zuId}
		            },new RptSQLAdapter(defaultSpace));
        	}
		}
		else
        {
			SQLQueryAPI.executeUpdate("ZADeleteAllUserProps", new Object[][]{
            {"USER_ZUID", zuId}
            },new RptSQLAdapter(defaultSpace));
		}
        
    }
    /**
     * Indices into the callback list built by updateUserProp.
     */
    public static final int PROPNAME     = 0;
    public static final int PROPVALUE     = 1;
    public static final int USER_ZUID     = 2;
}
