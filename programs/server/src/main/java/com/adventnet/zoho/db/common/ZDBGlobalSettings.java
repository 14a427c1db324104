/*
 * Keeps one process-wide map of settings read from database tables (system properties and
 * column-store node rows), answers lookups from it with the application resources as a fallback,
 * and builds per-user feature checks on those values. startScheduler runs a PropReader thread
 * that, about once a minute, reloads the map, refreshes tracker configuration, acts on a
 * cache-clear flag and refreshes the domain map. At most once every five minutes it also pushes
 * export server properties. Reloads hold the class lock, but readers go straight to the concurrent
 * map. Most per-user checks share one list format: zuids wrapped in '#', '*' for everyone, and an
 * @EXCLUDE marker.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.redis.RedisCriticalAPI;
import com.adventnet.zoho.db.sas.ZDBSecurityProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDefaultUserHandler;
import com.adventnet.zoho.db.useranalytics.FeatureTrackerAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.phantomjs.export.server.ServerConfig;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZDBGlobalSettings implements ZDBSecurityConstants
{
    
    private static final Logger logger = Logger.getLogger(ZDBGlobalSettings.class.getName());
    /**
     * Reloads only put entries, so a key deleted from the table stays here. Entries are removed
     * only by the resetColDBNodes prefix sweep and by doOtherOperations.
     */
    private static final ConcurrentHashMap<String, String> SETTINGS = new ConcurrentHashMap<>();
    private static final long lastClearCache = 0L;
    /**
     * Five minutes in milliseconds, the least gap between two setCustomExportProps calls made by
     * PropReader.
     */
    private static final Long DYNAMIC_PROP_WAIT_TIME = 300000L;
    /**
     * Obtained once when the class loads and used by updateMICSProps on every pass.
     */
    private static final FeatureTrackerAPI TRACKERAPI = APIFactoryProvider.getMICSFeatureTrakerAPI();

    public ZDBGlobalSettings()
    {
    }

    public static int getSize()
    {
        return SETTINGS.size();
    }

    /**
     * The map is checked first, then AppResources, and the result is trimmed. Null means neither
     * source has the key.
     */
    public static String get(String key)
    {
        String val = SETTINGS.get(key);
        if (val == null)
        {
            val = AppResources.getProperty(key);
        }
        if (val != null)
        {
            val = val.trim();
        }
        return val;
    }

    public static String get(String key, String defaultVal)
    {
        String val = get(key);
        // Because get trims first, a stored value of "   " becomes empty and also yields
        // defaultVal.
        if ((val == null) || (val.length() == 0))
        {
            val = defaultVal;
        }
        return val;
    }

    public static int settingSize()
    {
        return SETTINGS.size();
    }

    public static void addSettings(String key, String value)
    {
        // The next reload overwrites this entry if the same key is a row in the table.
        SETTINGS.put(key, value);
    }

    /**
     * Each pass sleeps first and then checks that it is still the thread recorded in
     * propReaderThread, so a thread replaced by startScheduler exits after its next sleep. The
     * outer Throwable catch keeps the loop alive after any failure.
     */
    private static class PropReader implements Runnable
    {
    	/**
    	 * Set when the runnable is built, so the first export push happens on the first pass at
    	 * least five minutes after construction.
    	 */
    	Long actTime = System.currentTimeMillis() + ZDBGlobalSettings.DYNAMIC_PROP_WAIT_TIME;
        public void run()
        {
            while (true)
            {
                ZDBGeneralUtil.sleepFor(60000L);
                if (propReaderThread != Thread.currentThread())
                {
                    return;
                }
                logger.log(Level.FINEST,"schedule called");
                try
                {
                    logger.log(Level.FINE,"Before - Size of Global Settings (In thread) : {0}", getSize());
                    boolean needToCheckRedisCriticalProps = true;
                    // Passing true also hands every loaded key and value to
                    // RedisCriticalAPI.checkDropProp.
                    initializeZDBGlobalSettings(needToCheckRedisCriticalProps);
                    logger.log(Level.FINE,"After - Size of Global Settings (In thread) : {0}", getSize());
                    // Caught on its own so that a tracker failure does not skip the cache-clear
                    // check or the domain map refresh.
                    try {
                    	updateMICSProps();
                    }catch(Exception e) {
                    	logger.log(Level.SEVERE,"Exception while fetching and updating global MICS Config",e);
                    }
                    // Runs after the reload, so it sees a clear.zdb.cache value the reload has
                    // just put back from the table.
                    doOtherOperations();
                    ZDBDomainAPI.fetchAndUpdateDMMap();
                    if(System.currentTimeMillis() >= actTime) {
					// actTime moves forward before the push, so a push that throws still waits
					// another five minutes. With passes of a little over 60 seconds, a push comes
					// about every fifth or sixth pass.
					actTime = System.currentTimeMillis() + ZDBGlobalSettings.DYNAMIC_PROP_WAIT_TIME;
					setCustomExportProps();
					}
                }
                catch (Throwable e)
                {
                    logger.log(Level.SEVERE,"Exception while fetching and updating global SETTINGS ", e);
                }
            }
        }
    }

    /**
     * With resetColDBNodes, the column store's node and type entries are dropped before the reload,
     * so that a node that left the controller keeps no entry (reachability entries stay).
     */
    public static synchronized void initializeZDBGlobalSettings(boolean needToCheckRedisCriticalProps, boolean resetColDBNodes)
    {
        if (resetColDBNodes)
        {
            // Readers are not locked out, so a get made between this sweep and the re-put falls
            // back to AppResources for these keys.
            SETTINGS.keySet().removeIf(key -> key.startsWith("COLDB_NODE_") || key.startsWith("COLDB.TYPE"));
        }
        initializeZDBGlobalSettings(needToCheckRedisCriticalProps);
    }

    public static synchronized void initializeZDBGlobalSettings(boolean needToCheckRedisCriticalProps)
    {
        try
        {
            // The query template is filled with the column and table names of the system property
            // table.
            String sql = SQLQueryAPI.getSQLString("ZDBAdminPropGetQuery", new String[][] { { "KEY", "PROPKEY" }, { "TABLE", "ZDBSysProp" }, { "VALUE", "PROPVALUE" } });
            ArrayList<Object[]> data = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
            int j = data.size();
            for (int i = 0; i < j; i++)
            {
                String key = (String) data.get(i)[0];
                String value = (String) data.get(i)[1];
                // ConcurrentHashMap rejects null keys and values, so a row holding a null throws
                // here. The outer catch then ends the load for all the rows that follow, including
                // the column-store rows.
                SETTINGS.put(key, value);
                logger.log(Level.FINER,"setting property {0}={1}",new String[]{key,value});
                // Two keys act beyond the map. The beta email list is parsed into
                // ZDBSecurityProvider, and the thread-local flag is set. Boolean.valueOf gives
                // true only for "true", ignoring case.
                if (key.equals("zdb.beta.customers.email.suffices"))
                {
                    allowedEmailsForBetaFeature(key,value);
                }else if(key.equals("zdb.use.threadlocal_in_num_inst"))
                {
                	useThreadLocal = Boolean.valueOf(value);
                }
               if(needToCheckRedisCriticalProps)
                {
                    RedisCriticalAPI.checkDropProp(key, value);
                }
            }
            
            sql = SQLQueryAPI.getSQLString("GetAllColDBNodesList");
            ArrayList<Object[]> coldbdata = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(COLDBNAMESPACEZSOID));
            int j1 = coldbdata.size();
            for (int i = 0; i < j1; i++)
            {
				// A row (n, h, p, t) yields COLDB_NODE_n=h, COLDB_IP_h=p and COLDB.TYPEh=t. A null
				// column becomes the text "null" through string concatenation.
				String key = "COLDB_NODE_"+coldbdata.get(i)[0];
                String value = coldbdata.get(i)[1]+"";
                SETTINGS.put(key, value);
                
				key = "COLDB_IP_"+coldbdata.get(i)[1];
				// The key equals the bare prefix only when column 1 is an empty string. The value
				// then stays column 1's empty text instead of taking column 2, and the same
				// happens for the type entry below.
				if(!key.equals("COLDB_IP_")) {
				value = coldbdata.get(i)[2]+"";
				}
                SETTINGS.put(key, value);
                
				key = "COLDB.TYPE"+coldbdata.get(i)[1];
				if(!key.equals("COLDB.TYPE")) {
				value = coldbdata.get(i)[3]+"";
				}
                SETTINGS.put(key, value);
                
                // Only the type entry of each row reaches this log line.
                logger.log(Level.FINER,"coldb - setting property {0}={1}",new String[]{key,value});
            }
        }
        catch (Throwable th)
        {
            logger.log(Level.SEVERE,"Exception while fetching and updating global SETTINGS ", th);
        }
    }
    
    /**
     * Compares nine ServerConfig fields with settings named export.<serverType>.<lowercase name>
     * and calls resetProps with only the ones whose text differs. For example, with server type x,
     * export.x.poolsize=8 and ServerConfig.poolsize at 4, it passes POOLSIZE=8.
     */
    private static void setCustomExportProps() throws Exception{

		String[] propKeys = {"POOLSIZE","CONNECTTIMEOUT","KILLCOUNT","KILLSERVER","READTIMEOUTBUFFER","TRACKSERVER","ULIMIT","STACKSIZE","MAXEXPORTTIME"};
		String[] propValues = {ServerConfig.poolsize+"", ServerConfig.connecttimeout+"", ServerConfig.killCount+"", ServerConfig.killServer+"",ServerConfig.readTimeoutBuffer+"", ServerConfig.trackServer+"",ServerConfig.ulimit+"", ServerConfig.stackSize+"", ServerConfig.maxExportTime +""};
		// The three arrays are matched by index, so a new property needs an entry at the same
		// position in each of them.
		String[] appKeys = {"poolsize","connecttimeout","killcount","killserver","readtimeoutbuffer","trackserver","ulimit","stacksize","maxexporttime"};
		String serverType = ZDBGeneralUtil.getServerType();
		String expServer = "export." + serverType ;

		Properties properties = new Properties();
		int n = propKeys.length;

		for(int i=0;i<n;i++) {
		String value = ZDBGlobalSettings.get(expServer+"."+appKeys[i]);
		if(value!=null && !propValues[i].equals(value)) {
				properties.setProperty(propKeys[i], value);
			}
		}
		if(!properties.isEmpty()) {
		ServerConfig.resetProps(properties);
		}
		
	}
    

    private static void allowedEmailsForBetaFeature(String key,String value)
    {
        String[] emailArr = null;
            // Parsing holds the class lock, the same monitor the synchronized reload methods use.
            // The result is published after the lock is released.
            synchronized(ZDBGlobalSettings.class)
            {
                    emailArr = ZDBSecurityProvider.parseAndGetEmails(key,value);
            }
        ZDBSecurityProvider.allowedBetaFeatureCustomers = emailArr;
    }

    /**
     * The one reader allowed to keep looping; PropReader compares itself with this value on every
     * pass.
     */
    private static Thread propReaderThread = null;

    public static void startScheduler()
    {
        // A new thread starts only when none exists or the last one has died. A running reader is
        // kept.
        if ((propReaderThread == null) || (!propReaderThread.isAlive()))
        {
            propReaderThread = new Thread(new PropReader());
            propReaderThread.start();
        }
    }
    
    
    /**
     * Reads the flag straight from the map, so an AppResources value is ignored and only the exact
     * text "true" acts. Removing the key stops a repeat until the next reload, but a table row
     * still set to "true" puts it back, and the cache is then cleared again on every pass.
     */
    public static void doOtherOperations() throws ClassNotFoundException, Exception {
        //clear cache
        String clearCache = SETTINGS.get("clear.zdb.cache");
        if(clearCache != null && clearCache.equals("true")) {
            StringBuilder strBuf = new StringBuilder("");
            ZDBContentCacheAPI.printInfo(strBuf);
            ZDBCacheAPI.clearCache();
            SETTINGS.remove("clear.zdb.cache");
        }        
    }
    
    // The setting lists zuids as #zuid#; '*' enables it for all, zuids after @EXCLUDE are left out
    public static boolean isNewImplmn(Long zuId, String featureKey)
    {
        String newImplmnZuIds = get(featureKey);
        if (newImplmnZuIds == null) return false;
        // Example: with "#5#@EXCLUDE#9#", zuid 5 is at 0, before the marker at 3, so it is
        // enabled. Zuid 9 at 11 is not. Zuid 7 is absent (-1 < 3), so it is enabled too: once
        // @EXCLUDE is present, every zuid not listed before it passes. A null zuId is searched as
        // "#null#".
        int excludeIndex = newImplmnZuIds.indexOf("@EXCLUDE");
        int zuidIndex = newImplmnZuIds.indexOf("#" + zuId + "#");

        if ((newImplmnZuIds.indexOf("*") != -1) && (excludeIndex == -1))
        {
            return true;
        }
        if (excludeIndex != -1)
        {
            return zuidIndex < excludeIndex;
        }
        return zuidIndex != -1;
    }
    
    /**
     * Inverted: a user on the list gets false. An exception leaves the default true.
     */
    public static boolean isChartSortTypeEnabled(ZDBRequest req)
	{
        boolean status = true;
        try {
            Long zuid = req.getZUID();
            status = !isNewImplmn(zuid,"zr.enable.chartNSortTypeForNLP");
        } catch (Exception e) {
			RequestLogUtil.logException(req,e,false);
        }
		return status;
	}
    
    /**
     * Also inverted: a user on the disable list gets false, and everyone else, or a failed lookup,
     * gets true.
     */
    public static boolean isNewPltEditorEnabled(ZDBRequest req)
	{
        boolean status = true;
        try {
            Long zuid = req.getZUID();
            status = !isNewImplmn(zuid,"za.disable.newPltEditor");
        } catch (Exception e) {
			RequestLogUtil.logException(req,e,false);
        }
		return status;
	}
	
    /**
     * False while the user is still inside the window. That holds if the service has never been
     * used, if the first-access time is set and less than days ago, or if registration was less
     * than days ago. The registration time comes from the current IAM user, while the two user
     * properties are read for zuid. Any exception leaves true.
     */
    public static boolean daysPassedSinceSignUp(int days, Long zuid, ZDBRequest req)
	{
        boolean status = true;
        try {
        	// 1000*60*60 stays an int (3,600,000), and 24l turns the product long. For days=1 this
        	// gives 86,400,000, with no int overflow for large day counts.
        	Long requiredMilliSec = 1000 * 60 * 60 * 24l * days;
    		User curUser = IAMUtil.getCurrentUser();
    		Long registeredTime = curUser.getRegisteredTime();
    		boolean isReportFirstSignin = "false".equalsIgnoreCase(ZDBUserProps.getUserProp("ZR_SERVICE_USED",req,"false",zuid));
    		Long reportsFirstAccessTime = Long.parseLong(ZDBUserProps.getUserProp("REPORTS_FIRST_ACCESSTIME",req,"0",zuid));
    		boolean reportsFirstAccessTimeNotSet = reportsFirstAccessTime == 0;
    		Long curTime = System.currentTimeMillis();
    		if (isReportFirstSignin || (!reportsFirstAccessTimeNotSet && reportsFirstAccessTime+requiredMilliSec > curTime) || (registeredTime+requiredMilliSec > curTime)) {
    			status = false;
    		}
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Error in calculating days passed", e);
        }
        
        
        return status;
	}
    
    public static boolean isPageTourEnabled(Long zuid, ZDBRequest req)
    {
        boolean status = false;
        try
        {
            // Defaults to false, so a failed lookup hides the tour.
            status = isNewImplmn(zuid,"zr.page.tour.enabled");
        }
        catch(Exception e)
        {
			RequestLogUtil.logException(req,e,false);
        }
        return status;
    }

    public static boolean isHotspotEnabled(Long zuid, String hotspotName,
    		ZDBRequest req)
    {    
        boolean status = false;
        try
        {
            // The key is built from the name, for example zr.charts.hotspot.enabled. The && skips
            // the sign-up check, and its user-property reads, for users who are not listed.
            status = isNewImplmn(zuid,"zr." + hotspotName + ".hotspot.enabled") && daysPassedSinceSignUp(1, zuid, req);
        }
        catch(Exception e)
        {
			RequestLogUtil.logException(req,e,false);
        }
        return status;
    }
    
    /**
     * Returns false at once when the user's organisation schema does not exist. Otherwise every
     * condition in the test below must hold.
     */
    public static boolean showLiveChat(Long zuId,ZDBRequest req) throws Exception {
    	if(!ZRDefaultUserHandler.isSchemaExist(ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req))){
    		return false;
    	}
       	Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
       	boolean enableLiveChat = "true".equals(ZDBGlobalSettings.get("zr.livechat.enable","false"));
       	boolean enableForTrialUsers = "true".equals(ZDBGlobalSettings.get("zr.livechat.enableTrial","false"));
       	// The default "0" contains no "#<id>#" pattern, so when this setting is unset no plan
       	// qualifies, and only '*' or a listed id like #3# enables a plan.
       	String liveChatEnabledPlanIds = ZDBGlobalSettings.get("zr.livechat.enabled.plans","0");
       	String blackListedUsers = ZDBGlobalSettings.get("zr.livechat.blacklistedusers","");
       	ZDBDomainMap dm = req.getDomainMap();
       	Object standAlone = req.getAttribute("STANDALONE");
       	Object integrationMode = req.getAttribute("INTEGRATIONMODE");
       	boolean standAloneb = standAlone != null ? (Boolean)standAlone :false;
       	boolean integrationModeb = integrationMode != null ? (Boolean)integrationMode :false;
    	boolean isPublicUser = ZDBSecurityAPI.isPublicUser();
    	boolean isCustomDomain = dm.isCustomDomain();
    	boolean isSolutionCustomDomain = ZASolutionUtil.getCurrentZASolution(req).isSolutionCustomDomain();
    	// Standalone, integration mode, public users, custom domains and solution custom domains
    	// all turn chat off, as do blacklisted zuids. When enabled, a user then qualifies by plan
    	// or, if trials are allowed, by being a trial user.
    	if(!standAloneb && !integrationModeb && !isPublicUser && !isCustomDomain && !isSolutionCustomDomain && blackListedUsers.indexOf("#" + zuId + "#")==-1 && enableLiveChat && 
      		((liveChatEnabledPlanIds != null && (liveChatEnabledPlanIds.indexOf("*")!=-1 || liveChatEnabledPlanIds.indexOf("#"+planId+"#")!=-1)) || (enableForTrialUsers && ZDBTrialUser.isTrialUser(zuId, req))))
    	{
    		return true;
    	} 
    	return false;
	}
    
    /**
     * The same plan, trial and blacklist test as showLiveChat, with no domain or request-mode
     * checks. Map keys match case-sensitively, so the casing of the blacklist key here is
     * significant.
     */
    public static boolean isAuditLogAllowed(Long zuId, ZDBRequest req) throws Exception
	{
		if(!ZRDefaultUserHandler.isSchemaExist(ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req))){
    		return false;
    	}
		Long planId = ZDBPaymentAPI.getUserPlanId(zuId, req);
		boolean enableAuditLog = isAuditLogEnabled();
       	boolean enableForTrialUsers = "true".equals(ZDBGlobalSettings.get("zr.auditlog.enableTrial","false"));
       	String auditLogEnabledPlanIds = ZDBGlobalSettings.get("zr.auditlog.enabled.plans","0");
       	String blackListedUsers = ZDBGlobalSettings.get("zr.auditLog.blacklistedusers","");
       	if(blackListedUsers.indexOf("#" + zuId + "#")==-1 && enableAuditLog && 
      		((auditLogEnabledPlanIds != null && (auditLogEnabledPlanIds.indexOf("*")!=-1 || auditLogEnabledPlanIds.indexOf("#"+planId+"#")!=-1)) || (enableForTrialUsers && ZDBTrialUser.isTrialUser(zuId, req))))
       	{
       		return true;
       	} 
       	return false;
	}
    
    public static boolean isAuditLogEnabled() {
    	return "true".equals(ZDBGlobalSettings.get("zr.auditlog.enable", "false"));
    }
    
    public static boolean isActivityLogEnabled() {
    	return "true".equals(ZDBGlobalSettings.get("zr.activitylog.enable", "false"));    
   	}
    
    public static boolean isActivityLogAllowedForUser(Long zuId) throws Exception {
    	// Uses the isNewImplmn list format, so '*' or an @EXCLUDE list can cover users who are not
    	// named.
    	return isNewImplmn(zuId,"za.activitylogs.enabled.users");
    }
    
    /**
     * Stays true until a reload reads zdb.use.threadlocal_in_num_inst.
     */
    private static boolean useThreadLocal=true;//No I18N
	public static boolean useThreadLocal() {
		return useThreadLocal;
	}
    
    /**
     * The setting holds entries like "#5:abc#7:def#". For zuid 7 with ":", "#7:" is found at 6,
     * the text up to the next '#' at 12 is "7:def", and the value after the delimiter is "def".
     * The delimiter is matched literally by indexOf but as a regular expression by split. An entry
     * with no closing '#' throws inside the try and yields defaultValue.
     */
    public static String getValueInKeyValuePair(Long ownerzuID, String key, String delimiter, String defaultValue) {
    	try {
	    	String zuidAndItsKeyValues = ZDBGlobalSettings.get(key);
	    	String zuidSearchPat = "#"+ownerzuID+delimiter;
	    	int i = 0;
	    	if(zuidAndItsKeyValues == null || (i=zuidAndItsKeyValues.indexOf(zuidSearchPat)) == -1)
	    		return defaultValue;
	    	zuidAndItsKeyValues = zuidAndItsKeyValues.substring(i+1,zuidAndItsKeyValues.indexOf("#",i+1));
	    	logger.log(Level.INFO,"zuidAndItsKeyValues :: {0}",zuidAndItsKeyValues);
	    	return zuidAndItsKeyValues.split(delimiter)[1];
    	} catch (Exception e) {
			logger.log(Level.SEVERE,"Stack Trace : ",e);
		}
    	return defaultValue;
    }
    
    public static Object getValueInKeyValuePair(ZDBRequest req, String key, String delimiter) {

    	try {
    		// A null default, so callers get null both for an absent entry and for a failure to
    		// read the zuid.
    		return getValueInKeyValuePair(req.getZUID(), key, delimiter,null);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Stack Trace : ",ex);
		}
    	return null;
    	
    }
    
	/**
	 * Both queries run on every reader pass. The literal "NONE" in an action column is passed to
	 * the tracker as null. Missing parameter keys and types become "Others" and "parameter".
	 */
	private static void updateMICSProps() throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("MICSConfGetQuery");
        ArrayList<Object[]> data = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        
        int j = data.size();
        
        for (int i = 0; i < j; i++)
        {
        	Object[] conf = data.get(i);
        	String name = (String) conf[0];
        	String path = (String) conf[1];
        	String actionN = !"NONE".equals(conf[2])? (String) conf[2]:null;
        	String actionV = !"NONE".equals(conf[3])? (String) conf[3]:null;
        	TRACKERAPI.addTrackerConfig(name, path, actionN, actionV);
        }
        
        String sql2 = SQLQueryAPI.getSQLString("MICSKeysGetQuery");
        ArrayList<Object[]> trackerparams = SQLQueryAPI.getAsListOfArray(sql2, new RptSQLAdapter(SHAREINFONAMESPACEZSOID));
        
        int j1 = trackerparams.size();
        
        for (int i = 0; i < j1; i++)
        {
        	Object[] trackerKeys = trackerparams.get(i);
        	String name = (String) trackerKeys[0];
        	String key = trackerKeys[1]!= null ? (String) trackerKeys[1] :"Others";
        	String type = trackerKeys[2]!= null ? (String) trackerKeys[2] :"parameter";
        	
        	TRACKERAPI.addTrackerParams(name, key, type);
        }
	}

	public static boolean isFromCreator(ZDBRequest req) {
		return "ZC".equals(req.getParameter("FS"));
	}

	public static boolean isCreatorVersion5(ZDBRequest req)
	{
		// A missing CVERSION counts as 0, so only requests from that source that carry exactly 5
		// match.
		int cVersion = (req.getOptionalIntParam("CVERSION")!=null)?req.getOptionalIntParam("CVERSION").intValue() : 0;
		return isFromCreator(req) && cVersion == 5;

	}
	
	public static boolean checkTLSVersion(HttpServletRequest request) throws Exception {
		// The servlet container's protocol attribute wins, and the load-balancer header is used
		// only when that attribute is absent.
		Object tlsVer = request.getAttribute("org.apache.tomcat.util.net.secure_protocol_version");
		tlsVer = tlsVer!=null?tlsVer:request.getHeader("lb_ssl_version");
		if(tlsVer != null) {
			// The text after the first 'v' is parsed. "TLSv1.1" gives 1.1 and returns true, while
			// "TLSv1.2" returns false. A value with no 'v' throws.
			return Float.parseFloat(tlsVer.toString().split("v")[1]) < 1.2f;
		}
		return false;
	}

	/**
	 * The setting is a JSON object keyed by dialog id, and each entry holds a zuid list in the
	 * isNewImplmn format plus a showType. It returns the first dialog the user matches that is due
	 * under its showType, or an empty string.
	 */
	public static String getCustomDlgId(Long zuId, ZDBRequest req) throws Exception {
		String userList = ZDBGlobalSettings.get("za.custompopup.user.list", "{}");
		String infoKey = "";
		String dlgId = "";
		// An unset value, an empty object, or text starting with '#' means no dialogs, so the
		// empty string is returned without parsing.
		if(userList == null || userList.equals("{}") || userList.charAt(0) == '#')
		{
			return infoKey;
		}
		JSONObject jsonObject = new JSONObject(userList);
		Iterator iterator = jsonObject.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			String zuid = (String) ((JSONObject) jsonObject.get(key)).get("zuid");
			int excludeIndex = zuid.indexOf("@EXCLUDE");
	        int zuidIndex = zuid.indexOf("#" + zuId + "#");
	        boolean canShowDlg = false;
	        if ((zuid.indexOf("*") != -1) && (excludeIndex == -1))
	        {
	        	canShowDlg = true;
	        }
	        else if (excludeIndex != -1)
	        {
	        	canShowDlg = zuidIndex < excludeIndex;
	        }
	        else
	        {
	        	canShowDlg = zuidIndex != -1;
	        }
	        
	        if(canShowDlg) {
				long lastShownTime = 0;
				String showType = (String) ((JSONObject) jsonObject.get(key)).get("showType");
				String lastAccesTimeAndId = ZDBUserProps.getUserProp("SHOWNCUSTOMPOPUP", req, "{}");
				// A user property made only of digits is treated like an empty one, so every
				// dialog counts as never shown (last shown time 0).
				if(!lastAccesTimeAndId.equals("{}") && !lastAccesTimeAndId.matches("[0-9]+")){
				JSONObject lastAccesJsonObj = new JSONObject(lastAccesTimeAndId);
				Iterator itr = lastAccesJsonObj.keySet().iterator();
				while (itr.hasNext()) {
					String accessKey = (String)itr.next();
					if(accessKey.equals(key)) {
					lastShownTime = (long)lastAccesJsonObj.get(accessKey);
					break;
					}
				  }
				}
				long currentTime = System.currentTimeMillis();
				// 86,400,000, which fits in an int before being widened to long.
				long oneDayInMillSecs = 24*60*60*1000;
				if(showType == null) dlgId = infoKey;
				// Type 1 shows once ever. Type 2 shows after more than one day and type 3 after
				// more than seven. For example, a type 2 dialog last shown 30 hours ago
				// (108,000,000 ms) is due.
				if(showType.equals("1")) dlgId = (lastShownTime == 0 ? key : infoKey);
				if(showType.equals("2")) dlgId = ((currentTime - lastShownTime > oneDayInMillSecs)? key:infoKey);
				if(showType.equals("3")) dlgId = ((currentTime - lastShownTime > 7*oneDayInMillSecs)? key:infoKey);
				if(!dlgId.equals(infoKey)) break;
	        }
		}
		return dlgId;
	}

	/**
	 * Returns the string form of the JSON value stored under dlgId in za.custompopup.info. It
	 * returns an empty string when dlgId is null, the setting is empty or the id is absent.
	 */
	public static String getCustomPopupInfo(String dlgId) throws Exception {
		String dlgInfoList = ZDBGlobalSettings.get("za.custompopup.info", "{}");
		String dlgContent = "";
	
		if(dlgId == null || dlgInfoList == null || dlgInfoList.equals("{}"))
		{
			return dlgContent;
		}
		JSONObject jsonObject = new JSONObject(dlgInfoList);
		Iterator iterator = jsonObject.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if(key.equals(dlgId))
			{
				dlgContent = jsonObject.get(key).toString();
				break;
			}
		}
		return dlgContent;
	}
	
	public static boolean isI18NTestingEnabledForUser(ZDBRequest req) throws Exception{
		
		Long zuId= req.getZUID();
		
		// Uses the isNewImplmn list, so '*' enables the test for every user.
		boolean isEnabledForUser=isNewImplmn(zuId,"za.enable.i18n.test"); //No i18N
		return isEnabledForUser;	
	}
	
public static boolean isZASubFolEnabled(Long zuid, Long dbId, ZDBRequest req) throws Exception{
		
		// Database ownership is needed in every case. Listed zuids need nothing more, and other
		// users must also pass the ZDBSecurityProvider email check.
		boolean isdbOwner=ZDBSecurityAPI.isDBOwner(dbId, req);
		if(isNewImplmn(zuid,"za.subfolder.enabled.zuids")){ //No i18N
			return isdbOwner;
		} 
		String emailID=ZDBZIDUtil.getEmailIdFromZUID(zuid.longValue());
		return isdbOwner && ZDBSecurityProvider.isZohoCorpOrZohoTestUser(emailID);
	}


    /** The setting, or null when it is not set. */
    public static String getProp(String key)
    {
        // Goes through get, so the value is trimmed and AppResources serves as the fallback.
        return get(key);
    }

    /** The features turned off in this data centre (zdb.dc.disabled.features, comma separated). */
    public static org.json.JSONArray getDisabledFeaturesInDC()
    {
        org.json.JSONArray features = new org.json.JSONArray();
        // Blank items are dropped, so "a, ,b" gives ["a","b"], and an unset setting gives an empty
        // array.
        for (String feature : get("zdb.dc.disabled.features", "").split(","))
        {
            if (feature.trim().length() > 0)
            {
                features.put(feature.trim());
            }
        }
        return features;
    }

    /** Whether the user may switch the pages to right-to-left (za.rtl.support.zuids). */
    public static boolean isRTLSupportedForUser(ZDBRequest req, long zuId)
    {
        // Only the zuid list decides. The request argument is not read.
        return isNewImplmn(zuId, "za.rtl.support.zuids");
    }

    /** Whether the user has switched the pages to right-to-left (the user's ISRTLENABLED property). */
    public static boolean isRTLModeEnabledForUser(ZDBRequest req, long zuId) throws Exception
    {
        // The && skips the property read for users who are not on the support list. Only the exact
        // text "true" enables the mode.
        return isRTLSupportedForUser(req, zuId) && "true".equals(ZDBUserProps.getUserProp("ISRTLENABLED", req, zuId, "false"));
    }
}
