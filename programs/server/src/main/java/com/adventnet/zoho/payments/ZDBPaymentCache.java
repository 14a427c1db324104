/*
 * Caches pricing metadata and per-user plan settings read from the persistence layer. The plan,
 * add-on, API-unit and API-org tables are loaded once into static maps by initialize, which every
 * plan and add-on getter triggers through updateZDBPlanCache; after loading, the maps are wrapped
 * as read-only views. Per-user plan settings live in USERPLANMAP as UserPlanConfig objects that
 * getUserPlanLimits reloads when a stored modification time is newer than the cached copy. A
 * background ConfigCleaner thread, started on the first refresh, evicts entries that have not been
 * accessed for two hours. Other methods run named SQL queries against the user's service org or
 * the shared namespace and return raw row arrays without caching them.
 */
package com.adventnet.zoho.payments;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class ZDBPaymentCache implements ZDBPricingConstants , ZDBSecurityConstants, ZDBPaymentErrorCodes {

    private static Logger logger = Logger.getLogger(ZDBPaymentCache.class.getName());

    /*Plan Related Cache*/
    public static Map<Long,Row> planIdToRow = new HashMap<Long,Row>();
    /**
     * Maps each plan name (column 2) to its plan id, not to a row; keys keep the case stored in
     * the table.
     */
    public static Map<String,Long> planNameToRow = new HashMap<String,Long>();
    /**
     * Maps a trial plan id (column 12 of a plan row) back to its plan id; if two plans share a
     * trial id, the row read later wins.
     */
    public static Map<Long,Long> trialPlanIdMap = new HashMap<Long,Long>();
    /**
     * Nineteen fixed slots filled in initialize by matching plan names; getPlanId indexes it, so
     * valid indices are 0 to 18, and a slot stays null when no plan row carries that name.
     */
    public static Long[] planIds = new Long[19];

    /*Add-on related cache*/
    public static Map<Long,ArrayList<Row>> addOnIdToRow = new HashMap<Long,ArrayList<Row>>();
    /**
     * addOnIdToRow groups every add-on row under its add-on id (column 1), because several rows
     * can share one add-on id with a different plan id each; this map keys a single row by that
     * plan id (column 2).
     */
    public static Map<Long,Row> addOnPlanIdToRow = new HashMap<Long,Row>();
    /**
     * Keyed by the add-on name in column 3, so lookups must match the stored case exactly.
     */
    public static Map<String,Row> addOnNameToRow = new HashMap<String,Row>();
    /**
     * Set to true only at the end of a complete initialize and read without the lock by
     * updateZDBPlanCache; being volatile, a reader that sees true also sees every map assigned
     * before the write.
     */
    public static volatile boolean planCacheUpdated = false;
   
    /*API related cache*/
    public static Map<Long,Row> apiIdToRow = new HashMap<Long,Row>();
    /**
     * Loaded from ZDBAPIUnit with the action name (column 2) as stored; getZDBAPIID uppercases its
     * argument, so only uppercase keys can ever match.
     */
    public static Map<String,Long> apiNameToId = new HashMap<String,Long>();

    /**
     * ZDBAPIOrgs rows keyed by their column 1 value; later rows with the same key replace earlier
     * ones.
     */
    public static Map<Long,Row> orgIdToRow = new HashMap<Long,Row>();

    /**
     * Concurrent map because request threads read and replace entries while ConfigCleaner iterates
     * and removes them; a refresh replaces the whole UserPlanConfig instead of changing it in
     * place.
     */
    protected static final Map<Long,UserPlanConfig> USERPLANMAP = new ConcurrentHashMap<Long,UserPlanConfig>();
    
    /**
     * Synchronized so only one thread loads the tables; threads that waited on the lock see
     * planCacheUpdated already true and return without reloading.
     */
    public static final synchronized void initialize() throws Exception
    {
    	if(ZDBPaymentCache.planCacheUpdated){
    		//Already another thread may have reloaded the cache
    		return;
    	}
    	logger.log(Level.INFO,"ZDBPaymentCache Initialization Started");
        // Loads the whole ZDBPlan table from the shared namespace, passing a null criteria row.
        DataObject daoPlan = ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACEZSOID).get("ZDBPlan", (Row) null);
        for(Iterator planIter=daoPlan.getRows("ZDBPlan"); planIter.hasNext();) {
            Row r = (Row)planIter.next();
            Long planId = (Long)r.get(1);
            ZDBPaymentCache.planIdToRow.put(planId, r);
            Long trialPlanId = (Long)r.get(12);
            ZDBPaymentCache.trialPlanIdMap.put(trialPlanId,planId);

            String planName = (String)r.get(2);
            ZDBPaymentCache.planNameToRow.put(planName, planId);

            // Names are compared ignoring case and each row fills at most one slot; for example a
            // row named "premium" sets planIds[14], while a name outside this chain only reaches
            // the three maps.
            if(planName.equalsIgnoreCase("Free")){
                planIds[0]=planId;
            }
            else if(planName.equalsIgnoreCase("Basic Old")){
                planIds[1]=planId;
            }
            else if(planName.equalsIgnoreCase("Standard Old")){
                planIds[2]=planId;
            }
            else if(planName.equalsIgnoreCase("Professional")){
                planIds[3]=planId;
            }
            else if(planName.equalsIgnoreCase("Professional Plus")){
                planIds[4]=planId;
            }
            else if(planName.equalsIgnoreCase("Enterprise Old")){
                planIds[5]=planId;
            }
            else if(planName.equalsIgnoreCase("MSP")){
                planIds[6]=planId;
            }
            else if(planName.equalsIgnoreCase("Recruits_Free")){
                planIds[7]=planId;
            }
            else if(planName.equalsIgnoreCase("CRM Plus")){
                planIds[8]=planId;
            }
            else if(planName.equalsIgnoreCase("Zoho One")){
                planIds[9]=planId;
            }
            else if(planName.equalsIgnoreCase("Zoho One Standard")){
                planIds[10]=planId;
            }
            else if(planName.equalsIgnoreCase("CRM Ultimate")){
                planIds[11]=planId;
            }
            else if(planName.equalsIgnoreCase("Basic")){
                planIds[12]=planId;
            }
            else if(planName.equalsIgnoreCase("Standard")){
                planIds[13]=planId;
            }
            else if(planName.equalsIgnoreCase("Premium")){
                planIds[14]=planId;
            }
            else if(planName.equalsIgnoreCase("Enterprise")){
                planIds[15]=planId;
            }
            else if(planName.equalsIgnoreCase("Creator Plus")){
                planIds[16]=planId;
            }
            else if(planName.equalsIgnoreCase("Premium Platform")){
                planIds[17]=planId;
            }
            else if(planName.equalsIgnoreCase("ServiceNow Plugin")){
                planIds[18]=planId;
            }
        }
        // With no plan rows the method logs the thread name and stack, sleeps 50 ms and returns
        // without setting planCacheUpdated, so the next updateZDBPlanCache call runs initialize
        // again; the add-on, API and org maps are not loaded on this path.
        if(planIdToRow.isEmpty()){
        	logger.log(Level.SEVERE,"PlanIdToRow in the thread - {0}",planIdToRow.size());
        	ZDBGeneralUtil.sleepFor(50L);
        	StringBuilder sb = new StringBuilder();
        	sb.append(Thread.currentThread().getName());
        	for(StackTraceElement stElm:Thread.currentThread().getStackTrace()){
        		sb.append(stElm.toString());
        		sb.append("\n");
        	}
        	logger.log(Level.SEVERE,"Some problem in Initializing {0}",sb.toString());
        	return;
        }
        // The plan maps are now read-only views, so any later put through these fields throws
        // UnsupportedOperationException.
        ZDBPaymentCache.planIdToRow = Collections.unmodifiableMap(planIdToRow);
        ZDBPaymentCache.planNameToRow = Collections.unmodifiableMap(planNameToRow);
        ZDBPaymentCache.trialPlanIdMap = Collections.unmodifiableMap(trialPlanIdMap);

        DataObject daoAddOn = ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACEZSOID).get("ZDBAddOn", (Row) null);
        for(Iterator addOnIter = daoAddOn.getRows("ZDBAddOn"); addOnIter.hasNext();) {
            Row addOnRow = (Row)addOnIter.next();
            Long addOnId = (Long)addOnRow.get(1);
            // The fresh list is only kept when the add-on id is seen first; otherwise the existing
            // list grows, so rows (id 1, plan 501) and (id 1, plan 502) give addOnIdToRow {1=[row
            // 501, row 502]}.
            ArrayList addOnList = new ArrayList();
            if(ZDBPaymentCache.addOnIdToRow.containsKey(addOnId)){
                addOnList = ZDBPaymentCache.addOnIdToRow.get(addOnId);
                addOnList.add(addOnRow);
            }
            else{
                addOnList.add(addOnRow);
            }
            ZDBPaymentCache.addOnIdToRow.put(addOnId, addOnList);
            // Name and plan-id entries are last-wins: a second row with the same name or plan id
            // replaces the first.
            String addOnName = (String)addOnRow.get(3);
            ZDBPaymentCache.addOnNameToRow.put(addOnName,addOnRow);
            Long addOnPlanId = (Long)addOnRow.get(2);
            ZDBPaymentCache.addOnPlanIdToRow.put(addOnPlanId, addOnRow);			
        }
        ZDBPaymentCache.addOnIdToRow = Collections.unmodifiableMap(addOnIdToRow);
        ZDBPaymentCache.addOnPlanIdToRow = Collections.unmodifiableMap(addOnPlanIdToRow);
        ZDBPaymentCache.addOnNameToRow = Collections.unmodifiableMap(addOnNameToRow);

        DataObject daoAPI = ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACEZSOID).get("ZDBAPIUnit", (Row) null);
        for(Iterator apiIter = daoAPI.getRows("ZDBAPIUnit"); apiIter.hasNext();) {
            Row r = (Row)apiIter.next();
            Long apiId = (Long)r.get(1);
            String apiActionName = (String)r.get(2);
            ZDBPaymentCache.apiIdToRow.put(apiId, r);
            ZDBPaymentCache.apiNameToId.put(apiActionName, apiId);
        }
        ZDBPaymentCache.apiIdToRow = Collections.unmodifiableMap(apiIdToRow);
        ZDBPaymentCache.apiNameToId = Collections.unmodifiableMap(apiNameToId);
        
        DataObject daoService = ZDBPersistenceUtil.getPurePersistence(SHAREINFONAMESPACEZSOID).get("ZDBAPIOrgs", (Row) null);
        for(Iterator serviceIter = daoService.getRows("ZDBAPIOrgs"); serviceIter.hasNext();) {
            Row r = (Row)serviceIter.next();
            Long apiId = (Long)r.get(1);
            ZDBPaymentCache.orgIdToRow.put(apiId, r);
        }
        ZDBPaymentCache.orgIdToRow = Collections.unmodifiableMap(orgIdToRow);

    	// Set last so that readers checking the flag without the lock never see true before all
    	// four groups of maps are loaded and wrapped.
    	planCacheUpdated = true;
    	logger.log(Level.INFO,"ZDBPaymentCache Initialization Ended - planIdToRow Size - {0}",planIdToRow.size());
    }

    /**
     * Loads the plan cache if needed, then unboxes the slot; slot 0 holds the plan named Free,
     * which addFirstTimeUsers assigns, and an index outside 0 to 18 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static long getPlanId(int plan) throws Exception {
        updateZDBPlanCache();
        return ZDBPaymentCache.planIds[plan];
    }

    /**
     * Memoizes the user's plan modification time on the request under "PLANMOD_" plus the user id
     * (user 42 gives "PLANMOD_42"), so repeated checks within one request query ZDBPaymentAPI
     * once; without a request every call queries again.
     */
    private static long getUserPlanModInfo(Long zuId, ZDBRequest req) throws Exception{
        String key = "PLANMOD_"+zuId;
        Long modTime = 0L;
        if(req!=null) {
            modTime = (Long)req.getAttribute(key);
            if(modTime == null){
                modTime = ZDBPaymentAPI.getActualUserPlanModifiedTime(zuId);
                req.setAttribute(key,modTime);
            }
        }
        else{
            modTime = ZDBPaymentAPI.getActualUserPlanModifiedTime(zuId);
        }
        return modTime;
    }

    /**
     * Always compares against the stored modification time, so the returned config is never older
     * than the last recorded plan change.
     */
    public static UserPlanConfig getUserPlanLimits(Long zuId, ZDBRequest request) throws Exception
    {
        return getUserPlanLimits(zuId,request,true);
    }
    
    /**
     * Queries the database on every call, bypassing USERPLANMAP, and does not create a plan for a
     * user who has none.
     */
    public static boolean isUserPlanConfigured(Long zuId) throws Exception
    {
        Object[] userPlanDet = getUserPlanLimitsQry(zuId);
        return ( userPlanDet != null);
    }

    /**
     * Returns the cached config unless it is missing or, when isModTimeNeeded is true, older than
     * the stored modification time; passing false skips that query and trusts any cached entry.
     */
    public static UserPlanConfig getUserPlanLimits(Long zuId, ZDBRequest request, boolean isModTimeNeeded) throws Exception
    { 
        UserPlanConfig userPlanDet = USERPLANMAP.get(zuId);
        long modTime = 0;
        if(isModTimeNeeded){
            modTime = getUserPlanModInfo(zuId,request);
        }
        // For example a config loaded at 1000 with a stored time of 1500 is reloaded, while equal
        // times reuse the cached copy.
        if( userPlanDet == null || ( isModTimeNeeded && userPlanDet.lastModifiedTime < modTime )){
            userPlanDet = refreshUserPlanDetails(zuId);
        }
        // Stamping the access time keeps ConfigCleaner from evicting a config that is still in
        // use.
        userPlanDet.setLastAccessTime();
    	return userPlanDet;
	}
    
    /**
     * Same staleness rule as getUserPlanLimits, but the reload path neither creates first-time
     * users nor applies the on-premise override.
     */
    public static UserPlanConfig getUserPlanLimitsForTrsactionTime(Long zuId, ZDBRequest request, boolean isModTimeNeeded) throws Exception
    { 
        UserPlanConfig userPlanDet = USERPLANMAP.get(zuId);
        long modTime = 0;
        if(isModTimeNeeded){
            modTime = getUserPlanModInfo(zuId,request);
        }
        if( userPlanDet == null || ( isModTimeNeeded && userPlanDet.lastModifiedTime < modTime )){
            userPlanDet = refreshUserPlanDetailsForTransactionTime(zuId);
        }
        userPlanDet.setLastAccessTime();
    	return userPlanDet;
	}

	/**
	 * Loads a missing config into the cache without any modification-time check; an entry already
	 * cached yields true with no database query.
	 */
	public static boolean isUserPlanLimitsExists(long zuId) throws Exception{
        UserPlanConfig userPlanDet = USERPLANMAP.get(zuId);
        if( userPlanDet==null ){
			Object[] userPlanDetails = getUserPlanLimitsQry(zuId);
			if(userPlanDetails == null){
				return false;
			}
            userPlanDet = new UserPlanConfig(zuId,userPlanDetails);
            USERPLANMAP.put(zuId,userPlanDet);
        }
		return true;
	}

    /**
     * Requires the user's config to be cached already, for example by isUserPlanLimitsExists or
     * getUserPlanLimits; the array order is VW user, default node, fallback node, DB engine, a
     * fixed level label, default controller and fallback controller.
     */
    public static Object[] getVWUserDetails(long zuId) throws Exception{
        UserPlanConfig userPlanDet = USERPLANMAP.get(zuId);
        return new Object[]{userPlanDet.vwUser,userPlanDet.vwDefaultNodeID,userPlanDet.vwFallBackNodeID,userPlanDet.dbEngine,"User Account Level",userPlanDet.defaultControllerID,userPlanDet.fallbackControllerID};
    }

    /**
     * Returns the same positional array as the overload above, but loads the config through
     * getUserPlanLimits with the modification-time check.
     */
    public static Object[] getVWUserDetails(long zuId, ZDBRequest req) throws Exception{
        UserPlanConfig userPlanDet = getUserPlanLimits(zuId,req);
        return new Object[]{userPlanDet.vwUser,userPlanDet.vwDefaultNodeID,userPlanDet.vwFallBackNodeID,userPlanDet.dbEngine,"User Account Level",userPlanDet.defaultControllerID,userPlanDet.fallbackControllerID};
    }

    /**
     * Dropping the entry forces the next getUserPlanLimits call to read the user's plan from the
     * database.
     */
    public static void clearPaymentCache(Long zuId) throws Exception,Exception{
        ZDBPaymentCache.USERPLANMAP.remove(zuId);
    }

    /**
     * Rebuilds the user's config from the database and caches it, creating a plan row first when
     * the user has none, then makes sure the cleaner thread is running.
     */
    public static UserPlanConfig  refreshUserPlanDetails(long zuId) throws Exception{
    	Object[] userPlanDetails = null;
        userPlanDetails = ZDBPaymentCache.getUserPlanLimitsQry(zuId);
    	if(userPlanDetails == null) {
    	    // On builds with IS_SAS_BUILD set, a closed user without a plan row fails with
    	    // CLOSED_USER instead of receiving a free plan.
    	    if(ZDBZIDUtil.isClosedUser(zuId) && ZDBUtil.IS_SAS_BUILD){
    	        throw new ZDBException(CLOSED_USER, new Object[]{zuId}, null);
    	    }
    	    // The user id -20 gets no plan inserted unless IS_SAS_BUILD is set; every other id
    	    // always does.
    	    if(zuId != -20L || ZDBUtil.IS_SAS_BUILD){
                addFirstTimeUsers(zuId);
            }
            // Only IS_SAS_BUILD builds read the row again after the insert; elsewhere the details
            // stay null here unless the on-premise branch below replaces them.
            if(ZDBUtil.IS_SAS_BUILD){
                userPlanDetails = ZDBPaymentCache.getUserPlanLimitsQry(zuId);
            }
        }
        // When IS_ONPREMISE_BUILD is set, the details always come from the general utility's user
        // plan, whatever the per-user query returned.
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            userPlanDetails = APIFactoryProvider.getZRGeneralUtil().getUserPlan();
        }
        // Replaces any older cached config for the user.
        UserPlanConfig userPlanDet = new UserPlanConfig(zuId,userPlanDetails);
        USERPLANMAP.put(zuId,userPlanDet);
        startCleanerThread();
        return userPlanDet;
    }
    
    /**
     * Returns null and caches nothing when the user has no plan row, since this path never inserts
     * a first-time plan.
     */
    public static UserPlanConfig  refreshUserPlanDetailsForTransactionTime(long zuId) throws Exception{
     	Object[] userPlanDetails = null;
     	userPlanDetails = ZDBPaymentCache.getUserPlanLimitsQry(zuId);
     	if(userPlanDetails == null) {
     		return null;
     	}
         UserPlanConfig userPlanDet = new UserPlanConfig(zuId,userPlanDetails);
         USERPLANMAP.put(zuId,userPlanDet);
         startCleanerThread();
         return userPlanDet;
     }

    /**
     * Assigns the plan in slot 0 to the user through ZDBPaymentAPI and logs each insert at SEVERE
     * so it stands out in logs; any failure is logged and rethrown through throwInvalidUserId.
     */
    public static void addFirstTimeUsers(long zuId) throws Exception{
    	try{
    		ZDBPaymentAPI.initUserPlanConfig(getPlanId(0),false,null,zuId);
    		logger.log(Level.SEVERE,"FREE_PLAN_INSERTED_FOR_INVALID_USER_EXCEP: ZUID : {0}",zuId);
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,"Exception while adding first time user : ",e);
    		ZDBPaymentExceptionAPI.throwInvalidUserId(e);
    	}
    }
    
    /**
     * Records the current time as the user's plan modification time through the named update, run
     * against the user's service org.
     */
    public static void setPlanConfigModified(Long zuId) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        SQLQueryAPI.executeUpdate("ZDBPlanConfigModified",new Object[][]{{"ZUID",zuId},{"MODTIME",System.currentTimeMillis()}},new RptSQLAdapter(zsoId.toString()));
    }

    /**
     * Builds a map of every plan from a named query on the shared namespace, keyed by column 0, so
     * duplicate keys keep the last row; with formattedRowCount true, column 4 is replaced in place
     * by display text.
     */
    public static HashMap getAllZDBPlans(boolean formattedRowCount, ZDBRequest req) throws Exception {
        // Get All Plans in the Association service org id
        HashMap planMap = new HashMap();
        String qry = SQLQueryAPI.getSQLString("ZDBGetAllPlanDetails"); // Get All the Plans
        ArrayList<Object[]> allPlanDetails = SQLQueryAPI.getAsListOfArray(qry, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        Object[] entry;
        for (int i = 0; i < allPlanDetails.size(); i++) {
            entry = allPlanDetails.get(i);
            if(formattedRowCount) {
                long rowCount = ((Long)entry[4]).longValue();
                // Integer division truncates, so 2,999,999 rows shows as the localized "2 million"
                // text, while 999,999 goes through getFormattedNumber.
                if(rowCount >= 1000000) {
                    // convert to millions
                    int millionCount = (int)(rowCount/1000000);
                    entry[4] = I18NAPI.get(req).f("zrpt.pricing.upgrade.million",millionCount);
                } else {
                    entry[4] = ZDBPaymentUtil.getFormattedNumber(rowCount);
                }
            }
            planMap.put((String)entry[0], entry); // Keyed by the value at index 0 of the row
        }
        return planMap;
    }
    
    /**
     * Unsynchronized fast path: once the volatile flag is true, callers skip the lock in
     * initialize entirely.
     */
    public static void updateZDBPlanCache () throws Exception{
    	if(!planCacheUpdated) {
            initialize();
    	}
    }
    
    /**
     * Unlike the column getters below, this one throws the invalid-plan error for an unknown id
     * before reading the name in column 2.
     */
    public static String getPlanName(Long planId) throws Exception{
        updateZDBPlanCache();
        if(!planIdToRow.containsKey(planId)){
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        Row planRow = planIdToRow.get(planId);
        String name = (String)planRow.get(2);
        return name;
    }
    
    /**
     * Reads fixed plan-row columns: 11 is the cost as a Double, 4 the allowed rows, 5 the allowed
     * users, 15 scheduled mails and 13 API units.
     */
    public static double getPlanCost(Long planId) throws Exception{
        updateZDBPlanCache();
        Row planRow = planIdToRow.get(planId);
        double cost =(Double)planRow.get(11);
        return cost;
    }
    
    public static long getRowsAllowedForAPlan(Long planId) throws Exception{
    	updateZDBPlanCache();
        Row planRow = planIdToRow.get(planId);
        long rows =(Long)planRow.get(4);
        return rows;
    }

    public static int getUsersAllowedForAPlan(Long planId) throws Exception{
    	updateZDBPlanCache();
    	Row planRow = planIdToRow.get(planId);
    	int users = (Integer)planRow.get(5);
    	return users;
    }

    public static int getSchMailsAllowedForAPlan(Long planId) throws Exception{
        updateZDBPlanCache();
        Row planRow = planIdToRow.get(planId);
        return (Integer)planRow.get(15);
    }

    /**
     * Column 13 is stored as an Integer and is widened to a Long here.
     */
    public static Long getAPIUnitsAllowedForAPlan(Long planId) throws Exception{
        updateZDBPlanCache();
        Row planRow = planIdToRow.get(planId);
        return (long)(Integer)planRow.get(13);
    }

    /**
     * Maps the trial id to its plan id first; getPlanName then throws the invalid-plan error when
     * no plan matches.
     */
    public static String getTrialPlanName(Long trialPlanId) throws Exception {
        updateZDBPlanCache();
        Long planId = trialPlanIdMap.get(trialPlanId);
        return getPlanName(planId);
    }
    
    /**
     * Returns column 12 of the plan row, the same value initialize used as the key of
     * trialPlanIdMap.
     */
    public static long getTrialPlanId(Long planId) throws Exception {
        updateZDBPlanCache();
        Row planRow = planIdToRow.get(planId);
        Long trialId = (Long)planRow.get(12);
        return trialId;
    }

    public static long getPlanIdForTrialId(long trialPlanId) throws Exception{
        updateZDBPlanCache();
        return trialPlanIdMap.get(trialPlanId);
    }

    /**
     * A null plan id is replaced by 1111 before the query; rows are keyed by column 0, so
     * duplicate keys keep the last row.
     */
    public static HashMap<String,Object[]> getAllZDBAddOns(Long planId) throws Exception {
        // Get AddOn Plans related to a particular Plan.
        HashMap<String,Object[]> addOnMap = new HashMap<String,Object[]>();
        planId = (planId==null) ? 1111L : planId;
        String qry = SQLQueryAPI.getSQLString("ZDBGetAllAddOnDetails", new Object[][]{{"PLANID",planId}});
        ArrayList<Object[]> allAddOnDetails = SQLQueryAPI.getAsListOfArray(qry, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        Object[] entry;
        for (int i = 0; i < allAddOnDetails.size(); i++) {
            entry = allAddOnDetails.get(i);
            addOnMap.put((String)entry[0], entry); // Keyed by the value at index 0 of the row
        }
        return addOnMap;
    }

    public static Row getZDBPlanDetails(Long planId) throws Exception {
        updateZDBPlanCache();
        if(!ZDBPaymentCache.planIdToRow.containsKey(planId)){
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        return planIdToRow.get(planId);
    }

    /**
     * Logs every cached add-on plan id at FINE before checking the requested one, then throws the
     * invalid-plan error if it is absent.
     */
    public static Row getZDBAddOnDetails(Long addOnPlanId) throws Exception{
        updateZDBPlanCache();
        Iterator it = addOnPlanIdToRow.entrySet().iterator();
        while( it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            logger.log(Level.FINE,"Plan Id :: "+entry.getKey());
        }
        if(!addOnPlanIdToRow.containsKey(addOnPlanId)){
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        return addOnPlanIdToRow.get(addOnPlanId);
    }

    /**
     * The int is widened to a long before lookup because the map keys are Long; an Integer key
     * would never match, since Integer.equals(Long) is false. Returns null for an unknown add-on
     * id.
     */
    public static ArrayList<Row> getZDBAddOnsFromAddOnId(int addOnId) throws  Exception{
        updateZDBPlanCache();
        return addOnIdToRow.get(new Integer(addOnId).longValue());
    }

    /**
     * Add-on id 1 groups the user add-ons and add-on id 4 the connector add-ons.
     */
    public static long[] getUserZDBAddOnPlanIds() throws Exception {
        return getZDBAddOnPlanIds(1);
    }

    public static long[] getConnectorZDBAddOnPlanIds() throws Exception {
        return getZDBAddOnPlanIds(4);
    }

    /**
     * Collects column 2 (the add-on plan id) of each row in list order; for the example in
     * initialize, id 1 gives [501, 502].
     */
    public static long[] getZDBAddOnPlanIds(int addOnId) throws Exception {
        ArrayList<Row> addOns = getZDBAddOnsFromAddOnId(addOnId);
        Row row = null;
        Long addOnPID = null;
        int totalAddOns=addOns.size();
        long[] planIds = new long[totalAddOns];
        for(int i=0;i < totalAddOns; i++){
            row = addOns.get(i);
            addOnPID = (Long)row.get(2);
            planIds[i] = addOnPID;
        }
        return planIds;
    }

    public static boolean doesPlanIDIsUserAddOnPlanId(long planId) throws Exception {
        long[] userAddOnsPlanIds = getUserZDBAddOnPlanIds();
        return doesPlanIDIsUserAddOnPlanId(planId, userAddOnsPlanIds);
    }

    /**
     * Linear scan; callers checking many plan ids can fetch the array once and reuse this
     * overload.
     */
    public static boolean doesPlanIDIsUserAddOnPlanId(long planId, long[] userAddOnsPlanIds) throws Exception {
        for(long userAddOnPlanId : userAddOnsPlanIds) {
            if(userAddOnPlanId == planId) {
                return true;
            }
        }
        return false;
    }

    /**
     * These add-on getters go through getZDBAddOnDetails, so an unknown add-on plan id throws the
     * invalid-plan error; they read column 3 for the name, 1 for the add-on id and 12 for the
     * cost.
     */
    public static String getAddOnName(Long addOnPlanId) throws Exception{
        updateZDBPlanCache();
        Row addOnRow = getZDBAddOnDetails(addOnPlanId);
        String name = (String)addOnRow.get(3);
        return name;
    }

    public static long getAddOnId(Long addOnPlanId) throws Exception{
        updateZDBPlanCache();
        Row addOnRow = getZDBAddOnDetails(addOnPlanId);
        long id = (Long)addOnRow.get(1);
        return id;
    }

    public static double getAddOnCost(Long addOnPlanId) throws Exception{
        updateZDBPlanCache();
        Row planRow = getZDBAddOnDetails(addOnPlanId);
        double cost =(Double)planRow.get(12);
        return cost;
    }

    /**
     * Name lookup is exact and case-sensitive and throws the invalid-plan error for an unknown
     * name.
     */
    public static Row getZDBAddOnDetails(String addOnName) throws Exception {
        updateZDBPlanCache();
        if( ! addOnNameToRow.containsKey(addOnName)){
            ZDBPaymentExceptionAPI.throwInvalidPlanId();
        }
        return addOnNameToRow.get(addOnName);
    }
    
    /**
     * Looks up the add-on by its fixed name and returns its add-on id from column 1.
     */
    public static Long getConnectorAddOnId() throws Exception {
        Row addOnRow = getZDBAddOnDetails("Recruit Connector");
        Long addOnId = (Long)addOnRow.get(1);
        return addOnId;
    }
    
    /**
     * Uppercases the name before lookup, so "export" and "Export" both look up "EXPORT"; an
     * unknown name returns null.
     */
    public static Long getZDBAPIID(String apiName)throws Exception{
        updateZDBPlanCache();
        return apiNameToId.get(apiName.toUpperCase());
    }
    
    /**
     * Resolves the user's service org and runs the plan-limits query there; callers treat a null
     * result as a user with no plan row.
     */
    private static Object[] getUserPlanLimitsQry(Long zuId) throws Exception{
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userPlansQuery = SQLQueryAPI.getSQLString("ZDBGetUserPlanLimitations", new Object[][]{{"ZUID",zuId}},true);
        Object[] userPlanDetails = SQLQueryAPI.getFirstResultAsArray(userPlansQuery,new RptSQLAdapter(zsoId.toString()));
        return userPlanDetails;
    }

    /**
     * These per-user queries run against the user's service org and return rows uncached, so each
     * call reaches the database.
     */
    public static ArrayList getUserAddOnDetails(Long zuId) throws Exception{
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userAddOnQuery = SQLQueryAPI.getSQLString("ZDBGetUserAddOnDetails", new Object[][]{{"ZUID",zuId}});
        ArrayList userAddOnDetails = SQLQueryAPI.getAsListOfArray(userAddOnQuery, new RptSQLAdapter(zsoId.toString()));
        return userAddOnDetails;
    }

    /**
     * In read-only mode this returns true without loading the user's config; otherwise the cached
     * config answers for the request.
     */
    public static boolean getUserBlogVisited(ZDBRequest req) throws Exception {
        if(ZDBGeneralUtil.READONLYMODE){
            return true;
        }
        UserPlanConfig userPlanDet = getUserPlanLimits(req.getZUID(),req);
        return userPlanDet.fetchBlogDetails(req);
    }
    
    public static Object[] getUserDeactivatedRes(Long zuId) throws Exception{
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userDeActQuery = SQLQueryAPI.getSQLString("ZDBGetUserDeActResources", new Object[][]{{"ZUID",zuId}});
        Object[] userPlanDetails = SQLQueryAPI.getFirstResultAsArray(userDeActQuery,new RptSQLAdapter(zsoId.toString()));
        return userPlanDetails;    	
    }

    public static Object[] getBetaBonusDetails(Long zuId) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String betaUserQuery = SQLQueryAPI.getSQLString("ZDBGetBetaBonusDetails", new Object[][]{{"ZUID",zuId}});
        Object[] betaUsrDetails = SQLQueryAPI.getFirstResultAsArray(betaUserQuery,new RptSQLAdapter(zsoId.toString()));
        return betaUsrDetails;   	
    }
    
    public static ArrayList getUserPurchaseHistory(Long zuId) throws Exception
    {
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
        String userHistoryQry = SQLQueryAPI.getSQLString("ZDBGetUserPlanHistory", new Object[][]{{"ZUID",zuId}},true);
        ArrayList<Object[]> userHistoryDetails = SQLQueryAPI.getAsListOfArray(userHistoryQry,new RptSQLAdapter(zsoId.toString()));
        return userHistoryDetails;
    }
    
    /**
     * Does not call updateZDBPlanCache, so the plan cache must already be loaded; reads the fifth
     * entry of the API row's value list.
     */
    public static int getAPIType(Long apiId)
    {
        Row row = apiIdToRow.get(apiId);
        return ((Integer)row.getValues().get(4)).intValue(); 
    }
    
    /**
     * API types 1, 2 and 3 select the DML, bulk and metadata limits; any other type leaves the
     * property name empty with a default of 0.
     */
    public static int getAllowedFreqLimitForUser(int apiType, ZDBRequest req, Long zuid) throws Exception{
        String apiFreqProp = "";
        Integer defAPILimit = 0;
        
        switch( apiType ){
            case 1:
            	defAPILimit = ZDBPricingConstants.DMLAPIFREQLIMIT;
            	apiFreqProp = "zr.api.freq.dml.limit";
                break;
            case 2:
            	defAPILimit = ZDBPricingConstants.BULKAPIFREQLIMIT;
            	apiFreqProp = "zr.api.freq.bulk.limit";
                break;
            case 3:
            	defAPILimit = ZDBPricingConstants.METADATAAPIFREQLIMIT;
            	apiFreqProp = "zr.api.freq.metadata.limit";
            default :
                break;
        }

        // A per-user property overrides the default; the text is parsed, so a non-numeric value
        // throws NumberFormatException.
        String lim = ZDBUserProps.getUserProp(apiFreqProp,req,defAPILimit.toString(),zuid);
        return Integer.parseInt(lim);
    }
    
    /**
     * Same override scheme for the overall limit, with OVERALLAPIFREQLIMIT as the default.
     */
    public static int getOverAllFreqLimit(ZDBRequest req, Long zuid) throws Exception {
        String lim = ZDBUserProps.getUserProp("zr.api.freq.overall.limit",req,ZDBPricingConstants.OVERALLAPIFREQLIMIT+"",zuid);
        return Integer.parseInt(lim);
    }

    /**
     * True when the service that created the database appears in INTEGSERVICELIST.
     */
    public static boolean isReqFromIntegService(Long dbId,ZDBRequest req) throws Exception{
        DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,req);
        return ZDBMetaDataAPI.INTEGSERVICELIST.contains(dbConf.getCreatedByService());
    }

    /**
     * Starts a new cleaner when none exists or the previous one has ended, so one normally runs
     * per process.
     */
    protected static void startCleanerThread() {
        if(ZDBPaymentCache.cleanerThread == null || !ZDBPaymentCache.cleanerThread.isAlive()) {
            ZDBPaymentCache.cleanerThread = new Thread(new ConfigCleaner());
            ZDBPaymentCache.cleanerThread.start();
        }
    }

    private static Thread cleanerThread = null;

    /**
     * Evicts idle user configs; each pass sleeps first, so an unused entry lives between two and
     * four hours before removal.
     */
    static class ConfigCleaner implements Runnable{

        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms.
         */
        long cacheTimeLimit = 2*60*60*1000; // Evict configs not accessed for two hours

        public void run(){
            while(true){
                try{
                    Thread.sleep(cacheTimeLimit);
                    // Iterating the ConcurrentHashMap's values while removing through the iterator
                    // does not throw ConcurrentModificationException, even while request threads
                    // add entries.
                    Iterator<UserPlanConfig> usrPlanItr = ZDBPaymentCache.USERPLANMAP.values().iterator();
                    while(usrPlanItr.hasNext() ){
                        UserPlanConfig usrPlnConf = usrPlanItr.next();
                        long timeStamp = usrPlnConf.getLastAccessTime();
                        // For example an entry last touched 2 h 10 min ago is removed, while one
                        // touched 1 h 50 min ago survives until the next pass.
                        if( (System.currentTimeMillis()-timeStamp ) > cacheTimeLimit ){
                            usrPlanItr.remove();
                        }
                    }
                }
                catch(Exception e) {
                    //Skip
                }
            }
        }
    }
}
