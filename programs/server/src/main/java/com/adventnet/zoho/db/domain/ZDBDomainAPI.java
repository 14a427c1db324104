/*
 * Keeps process-wide domain state and performs domain reads and writes. The state is a read-only
 * default property map loaded from zadomain.properties, name-keyed caches of custom and plugin
 * domain maps, and lists of admin ZUIDs. init must run before anything else: it loads the
 * defaults, creates the collections, starts the domain fetch threads and records the stored
 * zr_domain_version. Request lookups resolve a domain map from the host name, then the owner's
 * logo-rebrand plan, then the default instance, and cache the result on the request. Write methods
 * run named SQL templates against domain tables, and many then call setDMModifiedTime and
 * updateDMVersion, which raises the stored version that fetchAndUpdateDMMap compares. Other
 * helpers handle domain files and logos in DFS, password policy and SAML settings through the
 * client-portal API, and profile changes for portal users.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.iam.AuthAPI;
import com.adventnet.iam.ClientPortalAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dfs.DFSConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rebrand.ZDBRebrandUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConfigAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.UserPlanConfig;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBUserDBDetails;
import com.zoho.analytics.platform.ZASolution;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so this class works as a holder of shared domain state and helpers.
 * Implementing ZDBDomainConstants brings in unqualified constants such as DM_PROPS,
 * DM_PASSWORD_POLICY_PROPS, LOGO_REMOVE_OPTS_PARAMS and SIGNUP_SUPPORT_LANGS.
 */
public class ZDBDomainAPI implements ZDBDomainConstants {

    private static final Logger LOGGER = Logger.getLogger(ZDBDomainAPI.class.getName());
    /**
     * Fallback domain map built once in init from the default properties. getDefaultInst returns
     * it, and so do getDomainMap(ZDBRequest) and getDMIfBasicRebrand when no other map applies.
     */
    public static ReportsDomainMap defInst;
    /**
     * Custom domain maps keyed by domain name. updateDomainMap fills it and removeUnusedDomains
     * prunes it. Being a ConcurrentHashMap, a put with a null key or value throws
     * NullPointerException.
     */
    private static Map<String, ZDBDomainMap> customDMMaps;
    /**
     * Plugin domain maps keyed by domain name, filled by updatePluginDomainMap. Name lookups check
     * this map before customDMMaps, and the merged scans add it after customDMMaps, so a plugin
     * entry wins when both maps hold the same name.
     */
    private static Map<String, ZDBDomainMap> pluginDMMaps;
    /**
     * Default domain properties. After init this is an unmodifiable view, so a put by any caller
     * of getDefaultDomainMap throws UnsupportedOperationException.
     */
    private static Map<String, Object> defaultMap;
    /**
     * Plain ArrayList of domain admin ZUIDs. Adds are guarded by contains, so each ZUID appears at
     * most once. updateDomainDetails removes the previous admin when the admin email changes.
     */
    private static List<Long> adminZuids;
    /**
     * Admins whose domain row has STATUS true and a non-empty ZAID. isClientPortalAdmin checks
     * this list, and checkAndThrowUserManagementAvailableForAdmin depends on it.
     */
    private static List<Long> enabledCPAdminZuids;
    /**
     * Last stored domain version this process acted on. It starts at 0 and the stored default read
     * is "1", so the first fetchAndUpdateDMMap starts the fetch threads unless the stored version
     * is 0.
     */
    private static int zr_old_domain_version = 0;
    /**
     * Last-modified time per custom domain name, taken from index 7 of the domain row. It is
     * recorded only when a CustomDomainMap was built successfully.
     */
    public static Map<String, Long> domain_modtime;
    /**
     * Last-modified time per plugin domain name, taken from index 7 of the plugin domain row.
     */
    public static Map<String, Long> plugin_domain_modtime;
    private static String separator = File.separator;

    /**
     * Order matters: defaults first, because defInst is built from them; then the collections,
     * because the fetch threads and updateCurDMVersion rely on them existing.
     */
    public static void init() throws Exception {
        defaultMap = DomainUtils.loadProperty(AppResources.getProperty("server.dir") + separator + "conf" + separator + "domain" + separator + "zadomain.properties");
        // compile receives the still-mutable map; it is wrapped read-only only after this call
        // returns.
        ZDBDomainMap.compile(defaultMap);
        defaultMap = Collections.unmodifiableMap(defaultMap);

        defInst = new ReportsDomainMap(defaultMap);
        customDMMaps = new ConcurrentHashMap<String, ZDBDomainMap>();
        pluginDMMaps = new ConcurrentHashMap<String, ZDBDomainMap>();
        adminZuids = new ArrayList<Long>();
        enabledCPAdminZuids = new ArrayList<Long>();
        domain_modtime = new HashMap<String, Long>();
        plugin_domain_modtime= new HashMap<String, Long>();
        // Starts the asynchronous fetch only after every collection above exists, because the
        // update methods write into customDMMaps, pluginDMMaps and both admin lists.
        fetchAndUpdateDMMap();
        // Records the stored version right after the threads start. A later fetchAndUpdateDMMap
        // that finds the same stored version returns without refetching.
        updateCurDMVersion();
    }

    /**
     * Reloads and recompiles only the default property map. defInst, the domain caches, the admin
     * lists and the version counter are left as they are.
     */
    public static void reinit() throws Exception {
        defaultMap = DomainUtils.loadProperty(AppResources.getProperty("server.dir") + separator + "conf" + separator + "domain" + separator + "zadomain.properties");
        ZDBDomainMap.compile(defaultMap);
        defaultMap = Collections.unmodifiableMap(defaultMap);
    }
    /**
     * Util method.
     *
     * @return Boolean Basic Rebrand enabled flag
     */
    public static boolean isRebranded() throws Exception {
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing key yields
        // null and therefore false.
        return Boolean.parseBoolean((String) defaultMap.get("IS_REBRANDED"));
    }

    /**
     * With a request the flag comes from getDefaultDomainMap(req). That method currently returns
     * the same static map for any request, so both overloads give the same answer.
     */
    public static boolean isRebranded(ZDBRequest req) throws Exception {
        if (req == null) {
            return isRebranded();
        }
        return Boolean.parseBoolean((String) getDefaultDomainMap(req).get("IS_REBRANDED"));
    }

    public static String getProductName() throws Exception {
        // Chooses REBRANDED_PRODUCT_NAME when IS_REBRANDED is true and PRODUCT_NAME otherwise. For
        // example, IS_REBRANDED=true returns the rebranded name even when PRODUCT_NAME is set.
        return (String) (isRebranded() ? defaultMap.get("REBRANDED_PRODUCT_NAME") : defaultMap.get("PRODUCT_NAME"));
    }

    public static String getProductName(ZDBRequest req) throws Exception {
        if (req == null) {
            return getProductName();
        }
        // A solution running on its own custom domain takes priority: its app name is returned
        // before the rebrand flag is looked at.
        ZASolution zaSolution = ZASolutionUtil.getCurrentZASolution(req);

        if (zaSolution.isSolutionCustomDomain()) {
            return zaSolution.getAppName();
        }
        Map<String, Object> defaultDomainMap = getDefaultDomainMap(req);
        return (String) (isRebranded(req) ? defaultDomainMap.get("REBRANDED_PRODUCT_NAME") : defaultDomainMap.get("PRODUCT_NAME"));
    }

    public static String getRealProductName() throws Exception {
        // Ignores IS_REBRANDED, unlike getProductName, and returns PRODUCT_NAME as stored.
        return (String) defaultMap.get("PRODUCT_NAME");
    }

    public static String getRealProductName(ZDBRequest req) throws Exception {
        if (req == null) {
            return getRealProductName();
        }
        return (String) getDefaultDomainMap(req).get("PRODUCT_NAME");
    }

    public static String getProductEdition() throws Exception {
        return (String) defaultMap.get("PRODUCT_EDITION");
    }

    public static String getProductEdition(ZDBRequest req) throws Exception {
        if (req == null) {
            return getProductEdition();
        }
        return (String) getDefaultDomainMap(req).get("PRODUCT_EDITION");
    }

    public static String getServerAliasUrl() throws Exception {
        return (String) defaultMap.get("SERVER_ALIAS_URL");
    }

    /**
     * Like the other request overloads below, a null request falls back to the no-argument form,
     * which reads the static default map directly.
     */
    public static String getServerAliasUrl(ZDBRequest req) throws Exception {
        if (req == null) {
            return getServerAliasUrl();
        }
        return (String) getDefaultDomainMap(req).get("SERVER_ALIAS_URL");
    }

    public static String getBrowserText() throws Exception {
        // Browser text is the product name, so it follows the rebrand flag too.
        return getProductName();
    }

    public static String getBrowserText(ZDBRequest req) throws Exception {
        if (req == null) {
            return getBrowserText();
        }
        return getProductName(req);
    }

    /**
     * Unlike its neighbours this declares no checked exception; a missing IS_OP_OEM key gives
     * false.
     */
    public static boolean isOpOEM() {
        return Boolean.parseBoolean((String) defaultMap.get("IS_OP_OEM"));
    }

    public static boolean isOpOEM(ZDBRequest req) {
        if (req == null) {
            return isOpOEM();
        }
        return Boolean.parseBoolean((String) getDefaultDomainMap(req).get("IS_OP_OEM"));
    }

    /**
     * Util method.
     *
     * @return String Placeholder text in the login page
     */
    public static String getLoginDescription() throws Exception {
        return (String) (defaultMap.get("LOGIN_DESCRIPTION"));
    }

    public static String getLoginDescription(ZDBRequest req) throws Exception {
        if (req == null) {
            return getLoginDescription();
        }
        return (String) getDefaultDomainMap(req).get("LOGIN_DESCRIPTION");
    }

    public static String getSupportMailId() throws Exception {
        return (String) (defaultMap.get("SUPPORT_MAIL_ID"));
    }

    public static String getSupportMailId(ZDBRequest req) throws Exception {
        if (req == null) {
            return getSupportMailId();
        }
        return (String) getDefaultDomainMap(req).get("SUPPORT_MAIL_ID");
    }

    public static String getSalesMailId() throws Exception {
        return (String) (defaultMap.get("SALES_MAIL_ID"));
    }

    public static String getSalesMailId(ZDBRequest req) throws Exception {
        if (req == null) {
            return getSalesMailId();
        }
        return (String) getDefaultDomainMap(req).get("SALES_MAIL_ID");
    }

    public static String getContactNumber() throws Exception {
        return (String) (defaultMap.get("CONTACT_NUMBER"));
    }

    public static String getContactNumber(ZDBRequest req) throws Exception {
        if (req == null) {
            return getContactNumber();
        }
        return (String) getDefaultDomainMap(req).get("CONTACT_NUMBER");
    }

    /**
     * Domain API method.
     *
     * @return Boolean Check if user is domain admin
     */
    public static boolean isDMAdmin(ZDBRequest req) throws Exception {
        // Membership test on the in-memory admin list, so a domain admin added to the database is
        // not reported until updateDomainMap or updatePluginDomainMap has run for that domain.
        Long zuid = req.getZUID();
        return adminZuids.contains(zuid);
    }

    /**
     * List.contains compares with Long.equals, so boxed ZUIDs match by value and a null argument
     * returns false.
     */
    public static boolean isUserDMAdmin(Long zuId) {
        return adminZuids.contains(zuId);
    }

    /**
     * Domain API method.
     *
     * @return Boolean Check if user is client portal admin
     */
    public static boolean isClientPortalAdmin(Long zuId, ZDBRequest req) throws Exception {
        // The request argument is not used. The answer depends only on whether updateDomainMap put
        // this ZUID in enabledCPAdminZuids.
        return enabledCPAdminZuids.contains(zuId);
    }

    public static boolean isClientPortalAdmin(ZDBRequest req) throws Exception {
        Long zuId = req.getZUID();
        return isClientPortalAdmin(zuId, req);
    }

    public static boolean isValidDomain(String zaId, ZDBRequest req) throws Exception {
        // The value "-1" skips the check and is accepted. Any other id must be among the portal
        // ids that ZRClientPortalAPI lists for the caller; for example, "-1" gives true, while
        // "abc" gives false unless the caller's id list contains "abc".
        if (!zaId.equals("-1")) {
            String[] domains = ZRClientPortalAPI.getDomainIdsForAdmin(req.getZUID());
            List<String> domainsList = Arrays.asList(domains);
            if (!domainsList.contains(zaId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Protected so the class cannot be created from outside its package, while subclasses can
     * still extend it.
     */
    protected ZDBDomainAPI() {

    }

    /**
     * Returns Reports Default Domain Map. This domain map has all the default
     * settings for reports stored in zadomain.properties
     *
     * @return Map Default Domain Map
     */
    public static Map<String, Object> getDefaultDomainMap(ZDBRequest req) {
        // Ignores the request and returns the shared read-only default map.
        return defaultMap;
    }

    public static ZDBDomainMap getDefaultInst(ZDBRequest req) {
        return defInst;
    }

    public static boolean isClientPortalAdminForDB(Long dbId, ZDBRequest req) throws Exception {
        try {
            // Both conditions must hold. Any exception from the ownership or admin check is logged
            // on the request and turns into false rather than propagating.
            return ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req) && isClientPortalAdmin(req);
        } catch (Exception e) {
            RequestLogUtil.logException(req, e, true);
            return false;
        }
    }

    public static boolean isClientPortalAdminForView(Long objId, ZDBRequest req) throws Exception {
        try {
            // Resolves the view's database first so that the same database-level rule decides; a
            // failed lookup is logged and yields false.
            Long dbId = ZDBMetaDataAPI.getDBIdForView(objId, req);
            return isClientPortalAdminForDB(dbId, req);
        } catch (Exception e) {
            RequestLogUtil.logException(req, e, true);
            return false;
        }

    }

    public static Map<String, ZDBDomainMap> getCustomDMMaps() throws Exception {
        // Returns the live concurrent map, not a copy, so changes made by the update methods are
        // visible to callers immediately.
        return customDMMaps;
    }

     public static Map<String, ZDBDomainMap> getPluginDMMaps() throws Exception {
        return pluginDMMaps;
    }

    public static void fetchAndUpdateDMMap() throws Exception {
        // Integer.parseInt throws NumberFormatException if the stored value is not a number. An
        // absent setting reads as "1".
        int newDMVersion = Integer.parseInt(ZDBGlobalSettings.get("zr_domain_version", "1"));
        if (zr_old_domain_version == newDMVersion) {
            return;
        }

        // The two threads are started and not joined, so this method returns before the custom and
        // plugin domains are reloaded.
        ZDBFetchDMInfo fetchThread = new ZDBFetchDMInfo("FetchingDomains");
        fetchThread.start();
        
        ZDBFetchPluginDMInfo fetchPluginThread = new ZDBFetchPluginDMInfo("FetchPluginDomains");
        fetchPluginThread.start();
    }

    /**
     * Finds custom domains in the cache whose names are absent from the fetched row list, with the
     * name at index 1 of each row, and drops them from customDMMaps.
     */
    private static void removeUnusedDomains(List<Object[]> originalList) {
        Map<String, ZDBDomainMap> tmpMap = new ConcurrentHashMap();
        // Works on a copy so names can be struck off without touching the live cache.
        tmpMap.putAll(customDMMaps);

        // When the counts match, it returns without comparing any names.
        if (originalList.size() == tmpMap.size()) {
            // No (or) New domains are not added
            return;
        }
        // Strips every fetched name from the copy. Whatever remains is cached but no longer
        // fetched; for example, cache {a,b,c} and rows [a,b] leave {c}, which is then removed.
        for (int i = 0; i < originalList.size(); i++) {
            Object[] arr = originalList.get(i);
            String dmName = (String) arr[1];
            if (tmpMap.get(dmName) != null) {
                tmpMap.remove(dmName);
            }
        }

        if (tmpMap.isEmpty()) {
            // No new domain is removed
            return;
        }

        for (Map.Entry<String, ZDBDomainMap> entry : tmpMap.entrySet()) {
            customDMMaps.remove(entry.getKey());
        }

    }

    public static Map<String, ZDBDomainMap> getCustomDomainMaps() {
        return customDMMaps;
    }

    public static ZDBDomainMap getDomainMap(String domainName) {
        // Plugin maps are checked first, so a plugin domain hides a custom domain with the same
        // name. A name in neither map returns null.
        return pluginDMMaps.containsKey(domainName) ? pluginDMMaps.get(domainName):customDMMaps.get(domainName);
    }

    public static ZDBDomainMap getDomainMap(Long dmId) {
        // Merges both caches into a fresh HashMap. putAll of plugin maps last means a plugin entry
        // replaces a custom entry with the same name.
        Map<String, ZDBDomainMap> allDomainMap =  new HashMap<String, ZDBDomainMap>();
        allDomainMap.putAll(customDMMaps);
        allDomainMap.putAll(pluginDMMaps);
        
        Set<String> domainNames = allDomainMap.keySet();
        // Linear scan by domain id. The match uses Long.equals, so the argument must be a Long of
        // the same value, and null is returned when nothing matches.
        for (Iterator<String> it = domainNames.iterator(); it.hasNext();) {
            String domain = it.next();
            ZDBDomainMap map = allDomainMap.get(domain);
            if (dmId.equals(map.getDomainId())) {
                return map;
            }
        }
        return null;
    }
    
     public static ZDBDomainMap getDomainMapFromZAID (String zaId) {
        Map<String, ZDBDomainMap> allDomainMap =  new HashMap<String, ZDBDomainMap>();
        allDomainMap.putAll(customDMMaps);
        allDomainMap.putAll(pluginDMMaps);
        
        Set<String> domainNames = allDomainMap.keySet();
        for (Iterator<String> it = domainNames.iterator(); it.hasNext();) {
            String domain = it.next();
            ZDBDomainMap map = allDomainMap.get(domain);
            // zaId.equals(null) is false, so domains without a ZAID are skipped. A null zaId
            // argument throws NullPointerException.
            if (zaId.equals(map.getZAID())) {
                return map;
            }
        }
        return null;
    }

    public static void setDMModifiedTime(final Long dmId) throws Exception {
        // The update runs inside its own new transaction, separate from any transaction the caller
        // has open. dmId is final so the anonymous callback can capture it.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                // Stamps the domain row with the current time in milliseconds through the
                // UpdateLastModifiedTime template.
                SQLQueryAPI.executeUpdate("UpdateLastModifiedTime", new Object[][]{{"MILLI", System.currentTimeMillis()}, {"DMID", dmId}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    public static ZDBDomainMap getDomainMap(ZDBRequest req) throws Exception {
        // The resolved map is cached on the request under "__ZDBDOMAIN_MAP". Once set, this method
        // and getDomainMap(long, ZDBRequest) both return the cached value, so the first resolution
        // for a request is the one that sticks.
        if (req.getAttribute("__ZDBDOMAIN_MAP") != null) {
            return (ZDBDomainMap) req.getAttribute("__ZDBDOMAIN_MAP");
        }

        // Resolution order: the request's domain name, then a logo-rebrand map for the owner, then
        // the default instance. The result is therefore never null.
        ZDBDomainMap dm = getDomainMap(req.getDomainName());
        if (dm == null) {  //for custom domain enabling basic rebrand
            dm = getDMIfBasicRebrand(req);
        }
        if (dm == null) {
            dm = getDefaultInst(req);
        }

        req.setAttribute("__ZDBDOMAIN_MAP", dm);
        return dm;
    }

    public static ZDBDomainMap getDomainMap(long dbId, ZDBRequest req) throws Exception {
        if (req.getAttribute("__ZDBDOMAIN_MAP") != null) {
            return (ZDBDomainMap) req.getAttribute("__ZDBDOMAIN_MAP");
        }

        // Resolves through the database's configured domain name instead of the request's host
        // name.
        DBConfig config = ZDBCacheAPI.getDBConfig(dbId, req);
        String domainName = config.getDomainName();
        ZDBDomainMap dm = null;
        // A database with no domain gets the same rebrand-then-default fallback as a request.
        if (domainName == null) {
            dm = getDMIfBasicRebrand(req);
            if (dm == null) {
                dm = getDefaultInst(req);
            }
        } else {
            // Custom maps are checked before plugin maps here, the reverse of
            // getDomainMap(String). If neither holds the name, null is stored and returned; since
            // the cache check tests for non-null, the next call resolves again.
            dm = customDMMaps.get(domainName);
            if (dm == null) {
                dm = pluginDMMaps.get(domainName);
            }
        }
        req.setAttribute("__ZDBDOMAIN_MAP", dm);
        return dm;
    }

    public static ZDBDomainMap getDMIfBasicRebrand(ZDBRequest req) throws Exception {
        // An owner ZUID stored on the request takes priority over the caller's own ZUID, so a
        // shared database is branded after its owner.
        Long zuId = (Long) req.getAttribute("ZDB_OWNER_ZU_ID");
        zuId = zuId != null ? zuId : req.getZUID();

        // Negative ZUIDs get no rebrand map, and the caller falls through to its next option.
        if (zuId < 0) {
            return null;
        }

        Object[] rebrandInfo = null;
        try {
            rebrandInfo = ZDBDomainAPI.getLogoRebrandInfo(zuId, req);
        } catch (Exception ex) {
            // A failure reading plan limits returns the default instance rather than null, so
            // callers do not go on to their own default step.
            return getDefaultInst(req);
        }

        // The plan's logo info is read by position: index 0 is a DFS id, where -1 means no logo
        // file; index 2 is the logo link URL; index 3 is an integer logo option. A null or empty
        // array means no rebrand.
        if (rebrandInfo != null && rebrandInfo.length != 0) {
            // Each call builds a new map copied from the defaults, so setting logo fields here
            // does not affect defInst or any other request.
            ReportsDomainMap dm = new ReportsDomainMap(ZDBDomainAPI.getDefaultDomainMap(req));
            Long dfsId = (Long) rebrandInfo[0];
            if (dfsId != -1) {
                dm.dfsLogoUrl = ZDBRebrandUtil.getLogoURL(req, dfsId, zuId);
            }
            // For example, a DFS id of 42 sets dfsLogoUrl and showRebrandLogo=true, while -1
            // leaves the URL unset and showRebrandLogo=false.
            boolean isLogoPresent = (dfsId != -1);
            dm.showRebrandLogo = isLogoPresent;

            dm.logoLinkUrl = (String) rebrandInfo[2];
            dm.logoOpt = (Integer) rebrandInfo[3];
            return dm;
        }
        return null;
    }

    public static Object[] getLogoRebrandInfo(Long zuId, ZDBRequest req) throws Exception {
        // Delegates to the payment plan cache; rebrand info comes from the user's plan limits, not
        // from a domain record.
        UserPlanConfig upConf = ZDBPaymentCache.getUserPlanLimits(zuId, req);
        return upConf.getLogoRebrandInfo();
    }

    /**
     * Enables or disables the domain feature on a database given by DBID: it checks the caller is
     * a portal admin for that database, writes the domain id (or a SQL null) to the database row,
     * updates the share config, and marks the cached DB config modified.
     */
    public static String enableDisableDBDomainUsingDBID(ZDBRequest req, String action) throws Exception {
        Long zuid = req.getZUID();
        Long dbId = req.getRequiredLongParam("DBID");
        String domainID = null;
        if (dbId == null) {
            ZDBException ze = new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, null);
            throw ze;
        }
        boolean isClientPortalAdmin = isClientPortalAdminForDB(dbId, req);
        if (!isClientPortalAdmin) {  //No I18N
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
        }

        // The domain id comes from the first ZAID of the caller's domains. That list is built from
        // a HashMap, so with several domains which one is first is not fixed, and an empty list
        // makes get(0) throw IndexOutOfBoundsException.
        List<String> zaIdList = getZAIDsForZuid(zuid);
        ZDBDomainMap dm = getDomainMapFromZAID(zaIdList.get(0));
        if (dm != null) {
            domainID = dm.getDomainId().toString();
        }
        Object[] dbDetails = ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();
        // Index 14 of the DB details holds the database's current domain id. Here the value is
        // only overwritten below, never compared.
        Object domainIdList = dbDetails[14];

        String sql, resp;
        boolean isEnabled;
        // Only "EnableDomainDB" (case ignored) enables; any other action disables by writing
        // TemplateAPI.NULL_OBJECT.
        if (action.equalsIgnoreCase("EnableDomainDB")) {
            isEnabled = true;
            domainIdList = domainID.trim();
        } else {
            isEnabled = false;
            domainIdList = TemplateAPI.NULL_OBJECT;
        }
        sql = SQLQueryAPI.getSQLString("ZDBUpdateDomainStatus", null, new Object[][]{{"DOMAINID", domainIdList}, {"DBID", dbId}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        // The share config receives the same value as the row, as a string: the domain id when
        // enabling, or NULL_OBJECT's toString when disabling.
        ZDBSecurityConfigAPI.updateShareDB(dbId, null, req, domainIdList.toString());

        // Marks the cached DB config stale so the next getDBConfig sees the new domain id.
        ZDBCacheAPI.setDBConfigModified(dbId, req);

        // The wording depends on action and flag; for example, "EnableDomainDB" gives "Domain
        // Feature has been enabled", while "CheckDomainDBStatus" takes the disable branch above
        // and gives "Domain Feature is disabled".
        resp = "Domain Feature " + (action.equals("CheckDomainDBStatus") ? "is" : "has been");
        resp += isEnabled ? " enabled" : " disabled";
        return resp;
    }

    /**
     * Same flow as enableDisableDBDomainUsingDBID, but the database is found by DBNAME, and API
     * callers get early "already" replies instead of a repeated write.
     */
    public static String enableDisableDBDomain(ZDBRequest req, String action) throws Exception {
        Long zuid = req.getZUID();
        String dbName = req.getRequiredParam("DBNAME");
        // The name is looked up among databases owned by ZDBSecurityAPI.getZUID(), the current
        // thread's user, while the domain lookup below uses req.getZUID().
        String sql = SQLQueryAPI.getSQLString("ZDBGetDBID", new Object[][]{{"DBNAME", dbName}, {"OWNER_ZUID", ZDBSecurityAPI.getZUID()}});
        Long dbId = (Long) SQLQueryAPI.getFirstValue(sql, null);
        boolean isClientPortalAdmin;
        String domainID = null;
        if (dbId == null) {
            ZDBException ze = new ZDBException(ZDBMetaDataErrorCodes.DB_NOT_PRESENT, null, null);
            throw ze;
        }
        isClientPortalAdmin = isClientPortalAdminForDB(dbId, req);
        if (!isClientPortalAdmin) {  //No I18N
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");
        }

        List<String> zaIdList = getZAIDsForZuid(zuid);
        ZDBDomainMap dm = getDomainMapFromZAID(zaIdList.get(0));
        if (dm != null) {
            domainID = dm.getDomainId().toString();
        }
        Object[] dbDetails = ZDBCacheAPI.getDBConfig(dbId, req).getDBDetails();
        Object domainIdList = dbDetails[14];

        // An existing domain id counts as set unless it is null or the empty string.
        boolean isAlreadyDomainExists = domainIdList == null || domainIdList.equals("") ? Boolean.FALSE : Boolean.TRUE;
        // ISAPI must be stored as a Boolean attribute; when it is absent, the request is treated
        // as a non-API call, which always writes.
        boolean isApi = req.getAttribute("ISAPI") != null ? (boolean) req.getAttribute("ISAPI") : false;
        boolean isEnabled;
        if (action.equalsIgnoreCase("EnableDomainDB")) {
            // For an API call, enabling an already enabled database returns a message without any
            // update, and the same holds for disabling an already disabled one. Non-API calls
            // rewrite the value either way.
            if (isAlreadyDomainExists && isApi) {
                return "Database already enabled";
            } else {
                isEnabled = true;
                domainIdList = domainID.trim();
            }
        } else {
            if (!isAlreadyDomainExists && isApi) {
                return "Database already disabled";
            } else {
                isEnabled = false;
                domainIdList = TemplateAPI.NULL_OBJECT;
            }
        }

        sql = SQLQueryAPI.getSQLString("ZDBUpdateDomainStatus", null, new Object[][]{{"DOMAINID", domainIdList}, {"DBID", dbId}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        ZDBSecurityConfigAPI.updateShareDB(dbId, null, req, domainIdList.toString());

        ZDBCacheAPI.setDBConfigModified(dbId, req);

        String resp = "Domain Feature " + (action.equals("CheckDomainDBStatus") ? "is" : "has been");  //NO I18N
        resp += isEnabled ? " enabled" : " disabled";
        return resp;  //No I18N
    }

    /**
     * Replaces each key of hm with its value everywhere in the template, using literal, non-regex
     * replacement. For example, {full_name} -> "User One" turns "Hi {full_name}" into "Hi User
     * One". A null map returns the template unchanged.
     */
    public static String getForgotPwdMailContent(String mailContent, HashMap<String, String> hm) {
        if (hm == null) {
            return mailContent;
        }
        Iterator iterator = hm.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // Iteration follows HashMap order, so a value that itself contains another key may or
            // may not be replaced, depending on that order.
            mailContent = mailContent.replace(key, hm.get(key));
        }
        return mailContent;
    }

    public static String getDefaultForgotPwdMailContent() {
        // Placeholders are {full_name}, {forgot_url}, which appears twice and is replaced in both
        // places by String.replace, and {product_name}.
        return " Hi {full_name}, <BR><BR> Click on the link below to reset your password <BR><BR><a href=\"{forgot_url}\">Please click here to reset your password</a><BR><BR>If the above link doesn't work, please copy and paste the below URL in a new browser window.<BR><BR>{forgot_url} <BR><BR> If you have received this email in error, please ignore this. It is likely that another user could have entered your email address accidentally or deliberately. <BR><BR>Thank you, <BR> {product_name}";
    }

    /**
     * Builds an HTML select from SIGNUP_SUPPORT_LANGS, where each entry is [label, code]. The
     * entry with code "en" is preselected; for example, {"English","en"} becomes <option value=en
     * selected="selected" >English</option>.
     */
    public static String getLangsComboAsString() {
        StringBuilder l = new StringBuilder();
        String elname = "langscombo";
        String[][] languages = SIGNUP_SUPPORT_LANGS;
        l.append("<select style=\"width:100%; height:100%;\" elname=\"" + elname + "\">");
        for (String[] lang : languages) {
            String selected = lang[1].equals("en") ? " selected=\"selected\" " : "";
            l.append("<option value=").append(lang[1] + selected).append(">").append(lang[0]).append("</option>");
        }
        l.append("</select>");
        return l.toString();
    }

    public static boolean isDomainCNAMEMapped(String dmName) throws Exception {
        try {
            // getByName resolves the name to a single address, so only that one address is
            // compared, even when the name has several.
            InetAddress inetAddress = InetAddress.getByName(dmName);
            String hostAddr = inetAddress.getHostAddress();

            // zdb.dnsips is a comma-separated list, and each entry is trimmed before comparison,
            // so spaces after commas are fine. A match with any entry returns true.
            String[] ipArr = AppResources.getProperty("zdb.dnsips").split(",");
            for (String ip : ipArr) {
                if (ip.trim().equals(hostAddr)) {
                    return true;
                }
            }
            return false;
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    public static boolean isDomainAlreadyExist(String dmName) throws Exception {

        // Checks only the in-memory caches, so a domain row not yet loaded by updateDomainMap or
        // updatePluginDomainMap is reported as absent.
        if (customDMMaps.get(dmName) != null || pluginDMMaps.get(dmName) != null) {
            return true;
        }
        return false;
    }

    public static void updateDMVersion() throws Exception {
        // Runs in a new transaction: reads the stored version, adds one and writes it back through
        // an upsert on ZDBSysProp; for example, 7 becomes 8. The in-memory zr_old_domain_version
        // is not changed here.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                int dmVersion = Integer.parseInt(ZDBGlobalSettings.get("zr_domain_version", "1"));
                // The pre-increment puts the new value into PROPVALUE; "1" is assumed when nothing
                // is stored.
                String sql = SQLQueryAPI.getSQLString("ZDBAdminPropAddQuery", new String[][]{{"PROPKEY", "zr_domain_version"}, {"TABLE", "ZDBSysProp"}, {"PROPVALUE", "" + (++dmVersion)}, {"KEY", "PROPKEY"}, {"VALUE", "PROPVALUE"}}, true);
                SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    }

    public static void updateCurDMVersion() {
        // Marks the current stored version as handled so fetchAndUpdateDMMap skips refetching
        // until the version changes again.
        zr_old_domain_version = Integer.parseInt(ZDBGlobalSettings.get("zr_domain_version", "1"));
    }

    /**
     * Inserts one ZRCustomDomain row for the request user and writes the generated id back into
     * dmObj.domainId, so the caller can use it for later property and file writes.
     */
    public static void addDomainDetails(ZRDomainActionController.TmpDMObj dmObj) throws Exception {
        Long curMilliSec = System.currentTimeMillis();
        Long curZuid = dmObj.req.getZUID();

        Persistence pers = ZDBPersistenceUtil.getPurePersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
        DataObject data = pers.constructDataObject();

        Row domainRow = new Row("ZRCustomDomain");
        // The id is generated through UniqueValueHolder before the row is added, which is what
        // lets the id be known here.
        UniqueValueHolder uvh = (UniqueValueHolder) domainRow.get("ID");
        ZDBPersistenceUtil.getZDBPersistenceTxnReq(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID).generateValue("ZRCustomDomain", uvh);
        dmObj.domainId = (Long) uvh.getValue();
        // Columns are set by position: 1 id, 2 name, 3 type, 4 and 7 the same current time, 5 and
        // 8 the request ZUID, and 10 an empty string. Columns 6 and 9 keep their defaults.
        domainRow.set(1, dmObj.domainId);
        domainRow.set(2, dmObj.domainName);
        domainRow.set(3, dmObj.dmType);
        domainRow.set(5, curZuid);
        domainRow.set(4, curMilliSec);
        domainRow.set(7, curMilliSec);
        domainRow.set(8, curZuid);
        domainRow.set(10, "");
        data.addRow(domainRow);

        pers.add(data);
    }

    /**
     * Writes each request parameter whose name ends in "_MOD" as a domain property named without
     * the suffix, then bumps the domain version and stamps the modified time after the transaction
     * returns.
     */
    public static void updateDomainPropsByReports(final ZDBRequest req) throws Exception {
        final Map<String, String[]> paramMap = req.getParameterMap();
        final Long dmId = req.getRequiredLongParam("DMID");
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            // The key iterator is created along with the callback object, so one executeCode call
            // consumes it fully.
            Set<String> keySet = paramMap.keySet();
            Iterator<String> it = keySet.iterator();

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                while (it.hasNext()) {
                    String key = it.next();
                    LOGGER.log(Level.INFO, "KEY :: {0}", key);
                    // Parameters without the "_MOD" suffix are ignored; for example,
                    // THEME_MOD=grey is stored as THEME=grey, while THEME=grey is skipped.
                    if (!key.endsWith("_MOD")) {
                        continue;
                    }
                    String[] valArr = paramMap.get(key);
                    key = key.replaceAll("_MOD$", "");
                    // Only the first value of a repeated parameter is stored.
                    String sql = SQLQueryAPI.getSQLString("AddAndUpdateProps", new Object[][]{{"DMID", dmId}, {"PROPNAME", key}, {"TABLE", "ZRDMProps"}, {"PROPVAL", valArr[0]}, {"KEY", "PROPNAME"}, {"VALUE", "PROPVAL"}}, true);
                    LOGGER.log(Level.INFO, "sql :: {0}", sql);
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
                }
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        updateDMVersion();
        setDMModifiedTime(dmId);
    }

    /**
     * DMID is required; getRequiredLongParam decides what happens when it is missing.
     */
    public static void updateDomainProps(ZDBRequestHttpImpl req) throws Exception {
        Long dmId = req.getRequiredLongParam("DMID");
        updateDomainProps(dmId, req);
    }

    public static void updateDomainProps(Long dmId, ZDBRequest req) throws Exception {
        updateDomainProps(dmId, req, null);
    }

    /**
     * Request properties are collected first, and non-empty logos are merged over them, so an
     * uploaded logo name wins over a request parameter with the same key.
     */
    public static void updateDomainProps(Long domainId, ZDBRequest req, Map<String, String> logos) throws Exception {
        Map<String, String> props = getDMPropsFromReq(req);
        if (logos != null && !logos.isEmpty()) {
            props.putAll(logos);
        }
        updateDomainProps(domainId, props);
    }

    public static void updateDomainProps(Long domainId, Map<String, String> props) throws Exception {
        // The domain must be in a cache: getDomainMap(domainId) returns null otherwise, and
        // isPluginDomain then throws. Plugin domains use their own upsert template.
        String insQuery = getDomainMap(domainId).isPluginDomain() ? "AddAndUpdatePluginProps":"AddAndUpdateProps";
        Set<String> keySet = props.keySet();
        Iterator<String> it = keySet.iterator();
        List<String> sqlList = new ArrayList<String>();

        // One upsert is built per property and all of them run in a single executeUpdateSQLs call.
        // Unlike constructProps, empty values are written here. No version bump or modified-time
        // stamp happens here.
        while (it.hasNext()) {
            String key = it.next();
            String value = props.get(key);
            sqlList.add(SQLQueryAPI.getSQLString(insQuery, new Object[][]{{"DMID", domainId}, {"PROPNAME", key}, {"TABLE", "ZRDMProps"}, {"PROPVAL", value}, {"KEY", "PROPNAME"}, {"VALUE", "PROPVAL"}}, true));
        }
        SQLQueryAPI.executeUpdateSQLs(sqlList, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
    }

    /**
     * The defaultMap parameter hides the static field of the same name, so these defaults go into
     * the properties passed in, not into the shared default map.
     */
    private static void writeDefaultDomainProps(Map<String, String> defaultMap, ZDBRequest req) {
        defaultMap.put("SHOW_DB_NAME", "false");
        defaultMap.put("ENABLE_NEW_UI", "true");
        defaultMap.put("ENABLE_NEW_UI_USERS", "*");
        defaultMap.put("USE_CUSTOMSTATIC_DOMAIN", "true");
        defaultMap.put("THEME", "grey");
        // LINKURL becomes the trimmed DMNAME parameter; getRequiredParam decides what happens when
        // it is missing.
        defaultMap.put("LINKURL", req.getRequiredParam("DMNAME").trim());
    }

    /**
     * Builds the initial properties for a new domain from the request, keeps or drops SSO-related
     * keys by SSO flag and type, adds fixed defaults and logos, and inserts everything in one
     * statement.
     */
    public static void addDomainProps(Long domainId, boolean isSSO, ZDBRequest req, Map<String, String> logos, int dmType) throws Exception {

        Map<String, String> props = getDMPropsFromReq(req);
        // Without SSO, every login, logout, IP, change-password and SAML key is dropped. With SSO,
        // type 1 keeps the login, logout and IP keys and sets IS_OEM_ALLOWED, while type 2 drops
        // IPS and switches SAML on with IS_SAML_CONFIG_UPDATED=false. Other types keep everything.
        if (!isSSO) {
            props.remove("CUSTOMIZED_LOGINURL");
            props.remove("CUSTOMIZED_LOGOUTURL");
            props.remove("IPS");
            props.remove("CUSTOMIZED_CHANGEPASSWORDURL");
            props.remove("SAML_PUBLICKEY");
            props.remove("SAML_ALGORITHM");
        } else if (dmType == 1) {
            props.remove("CUSTOMIZED_CHANGEPASSWORDURL");
            props.remove("SAML_PUBLICKEY");
            props.remove("SAML_ALGORITHM");
            props.put("IS_OEM_ALLOWED", "true");
        } else if (dmType == 2) {
            props.remove("IPS");
            props.put("SAML_ENABLE", "true");
            props.put("IS_SAML_CONFIG_UPDATED", "false");
        }

        // Defaults are written after the request values, so they replace any request value for the
        // same keys, such as THEME or LINKURL; logos are merged last and win over both.
        writeDefaultDomainProps(props, req);
        // logos must not be null here, because putAll(null) throws NullPointerException.
        props.putAll(logos);

        addDomainProps(domainId, props);
    }

    public static void addDomainProps(Long domainId, Map<String, String> props) throws Exception {
        // constructProps turns the map into [domainId, key, value] rows and drops null and empty
        // values before the single ZDBAddDomainProps insert.
        List<Object[]> vals = constructProps(domainId, props);
        String query = SQLQueryAPI.getSQLString("ZDBAddDomainProps", new Object[][]{{"DM_PROPS", vals}});
        SQLQueryAPI.executeUpdate(query, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    /**
     * Collects every DM_PROPS key from request parameters. Attributes with the same key, as set by
     * uploadLogos and deleteLogos, override the parameter value. Keys found in neither place are
     * left out.
     */
    public static Map<String, String> getDMPropsFromReq(ZDBRequest req) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String key : DM_PROPS) {
            String val = null;
            // IPS may be sent several times and is joined with commas; for example, two values x
            // and y become "x,y".
            if (key.equals("IPS")) {
                String[] values = req.getParameterValues(key);
                if (values != null && values.length > 0) {
                    val = String.join(",", values);
                }
            } else {
                val = req.getParameter(key);
            }
            // The trusted domain list is de-duplicated before trimming, and blank entries are
            // skipped. For example, ["a.com", " a.com", "", "b.com"] gives "a.com,a.com,b.com",
            // because the two first entries differ until trimmed.
            if (key.equals("TRUSTEDDOMAIN_LIST")) {
                String[] trustedDomains = req.getParameterValues("TRUSTEDDOMAIN_LIST");
                if (trustedDomains != null && trustedDomains.length > 0) {
                    trustedDomains = Arrays.stream(trustedDomains).distinct().toArray(String[]::new);
                    val = "";
                    for (int j = 0; j < trustedDomains.length; j++) {
                        String s = trustedDomains[j];
                        if (s == null || s.trim().equals("")) {
                            continue;
                        }
                        if (!val.isEmpty()) {
                            val += ",";
                        }
                        val += s.trim();
                    }
                }
            }
            LOGGER.log(Level.INFO, "Key {0}", key);
            LOGGER.log(Level.INFO, "Value {0}", val);
            if (val != null) {
                map.put(key, val);
            }
        }
        for (String key : DM_PROPS) {
            // The second pass lets values set on the request by this class's logo methods replace
            // anything read from parameters.
            String val = (String) req.getAttribute(key);
            if (val != null) {
                map.put(key, val);
            }
        }
        return map;
    }

    public static Map<String, String> getPasswordPolicyPropsFromJSONObject(JSONObject jsonobj) throws Exception {
        Map<String, String> map = new HashMap<>();
        // A null policy object yields fixed defaults: length 8 to 250, at least one numeric and
        // one special character, one remembered password, expiry -1, and mixed case enforced.
        if (jsonobj == null) {
            map.put("MIN_PASSWORD_LENGTH", "8");
            map.put("MAX_PASSWORD_LENGTH", "250");
            map.put("MIN_NUMERIC_CHARS", "1");
            map.put("MIN_SPECIAL_CHARS", "1");
            map.put("NUM_OF_PASSWORD_REMEMBER", "1");
            map.put("PASSWORD_EXPIRY_DAYS", "-1");
            map.put("ENFORCED_MIXED_CASE", "true");
            return map;
        }
        // Otherwise every key of the JSON object is copied with its value read through getString,
        // without checking names against the policy keys.
        Iterator<String> keys = jsonobj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonobj.getString(key);
            map.put(key, value);
        }
        return map;
    }

    public static Map<String, String> getPasswordPolicyPropsFromReq(ZDBRequest req) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String key : DM_PASSWORD_POLICY_PROPS) {
            String val = req.getParameter(key);
            // Only non-empty parameters among DM_PASSWORD_POLICY_PROPS are returned, so unset
            // fields are omitted rather than sent as blank.
            if (val == null || val.isEmpty()) {
                continue;
            }
            map.put(key, val);
        }
        return map;
    }

    public static Map<String, Object> getPasswordPolicyConfiguration(String zaId) throws Exception {
        PasswordPolicy pp = ZRClientPortalAPI.getPortalPasswordPolicy(zaId);

        Map<String, Object> passwordPolicyConfiguration = new HashMap<>();

        // All seven keys are always present; they map to null when the portal has no policy, so
        // callers can tell a missing policy from an empty one.
        if (pp == null) {
            passwordPolicyConfiguration.put("MIN_PASSWORD_LENGTH", null);
            passwordPolicyConfiguration.put("MAX_PASSWORD_LENGTH", null);
            passwordPolicyConfiguration.put("MIN_NUMERIC_CHARS", null);
            passwordPolicyConfiguration.put("MIN_SPECIAL_CHARS", null);
            passwordPolicyConfiguration.put("NUM_OF_PASSWORD_REMEMBER", null);
            passwordPolicyConfiguration.put("PASSWORD_EXPIRY_DAYS", null);
            passwordPolicyConfiguration.put("ENFORCED_MIXED_CASE", null);

        } else {
            passwordPolicyConfiguration.put("MIN_PASSWORD_LENGTH", pp.getMinimumPasswordLength());
            passwordPolicyConfiguration.put("MAX_PASSWORD_LENGTH", pp.getMaximumPasswordLength());
            passwordPolicyConfiguration.put("MIN_NUMERIC_CHARS", pp.getMinimumNumericChars());
            passwordPolicyConfiguration.put("MIN_SPECIAL_CHARS", pp.getMinimumSpecialChars());
            passwordPolicyConfiguration.put("NUM_OF_PASSWORD_REMEMBER", pp.getNumberOfPasswordsToRember());
            passwordPolicyConfiguration.put("PASSWORD_EXPIRY_DAYS", pp.getPasswordExpiryDays());
            passwordPolicyConfiguration.put("ENFORCED_MIXED_CASE", pp.isMixedCaseEnforced());
        }
        return passwordPolicyConfiguration;

    }

    /**
     * JSON form of getPasswordPolicyConfiguration. It returns null, not an object with null
     * values, when the portal has no policy.
     */
    public static JSONObject _getPasswordPolicyConfiguration(String zaId) throws Exception {
        PasswordPolicy pp = ZRClientPortalAPI.getPortalPasswordPolicy(zaId);

        JSONObject passwordPolicyConfiguration = null;
        if (pp != null) {
            passwordPolicyConfiguration = new JSONObject();
            passwordPolicyConfiguration.put("MIN_PASSWORD_LENGTH", pp.getMinimumPasswordLength());
            passwordPolicyConfiguration.put("MAX_PASSWORD_LENGTH", pp.getMaximumPasswordLength());
            passwordPolicyConfiguration.put("MIN_NUMERIC_CHARS", pp.getMinimumNumericChars());
            passwordPolicyConfiguration.put("MIN_SPECIAL_CHARS", pp.getMinimumSpecialChars());
            passwordPolicyConfiguration.put("NUM_OF_PASSWORD_REMEMBER", pp.getNumberOfPasswordsToRember());
            passwordPolicyConfiguration.put("PASSWORD_EXPIRY_DAYS", pp.getPasswordExpiryDays());
            passwordPolicyConfiguration.put("ENFORCED_MIXED_CASE", pp.isMixedCaseEnforced());
        }

        return passwordPolicyConfiguration;

    }

    /**
     * Creates a password policy for the portal when none exists and updates it otherwise; a null
     * props object applies the defaults above. The result carries the success flag and the policy
     * as read back afterwards.
     */
    public static JSONObject setPassworPolicy(String zaid, JSONObject props) throws Exception {

        Map<String, String> passwordPolicyProps = getPasswordPolicyPropsFromJSONObject(props);

        boolean isPwdPolicyUpdateSucc;

        PasswordPolicy pp = ZRClientPortalAPI.getPortalPasswordPolicy(zaid);

        if (pp == null) {
            isPwdPolicyUpdateSucc = ZRClientPortalAPI.enablePasswordpolicy(zaid, passwordPolicyProps);
        } else {
            isPwdPolicyUpdateSucc = ZRClientPortalAPI.updatePasswordpolicy(zaid, passwordPolicyProps);
        }

        JSONObject result = new JSONObject();
        result.put("isPwdPolicyUpdateSucc", isPwdPolicyUpdateSucc);
        result.put("pwdPolicyDetails", _getPasswordPolicyConfiguration(zaid));

        return result;
    }

    public static Map<String, Boolean> getLogoRemoveOptParams(ZDBRequest req) throws Exception {
        Map<String, Boolean> map = new HashMap<>();
        // Boolean.valueOf is true only for "true" in any letter case, so any other value sent
        // marks that option as false, while a parameter not sent is left out.
        for (String key : LOGO_REMOVE_OPTS_PARAMS) {
            String val = req.getParameter(key);
            LOGGER.log(Level.INFO, "Key {0}", key);
            LOGGER.log(Level.INFO, "Value {0}", val);
            if (val != null) {
                map.put(key, Boolean.valueOf(val));
            }
        }
        return map;
    }

    private static List<Object[]> constructProps(Long dmId, Map<String, String> map) {
        List<Object[]> keyVals = new ArrayList<>();
        Set<String> set = map.keySet();
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            String key = it.next();
            Object val = map.get(key);
            // Skips null and empty values so that no empty property rows are inserted.
            if (val == null || val.equals("")) {
                continue;
            }
            keyVals.add(new Object[]{dmId, key, val});
        }
        return keyVals;
    }

    /**
     * Rebuilds each fetched modified domain, then prunes cached names absent from the full fetched
     * list, then records the current stored version.
     */
    public static void updateDomainMap(List<Object[]> originalList, List<Object[]> modifiedList) throws Exception {
        for (int i = 0; i < modifiedList.size(); i++) {
            Object[] domainArr = modifiedList.get(i);
            updateDomainMap(domainArr);
        }
        removeUnusedDomains(originalList);
        updateCurDMVersion();
    }
    
    /**
     * Plugin version of updateDomainMap(List, List), with the pruning written inline. Unlike the
     * custom path, this does not call updateCurDMVersion.
     */
    public static void updatePluginDomainMap(List<Object[]> originalList, List<Object[]> modifiedList) throws Exception {
        for (int i = 0; i < modifiedList.size(); i++) {
            Object[] domainArr = modifiedList.get(i);
            updatePluginDomainMap(domainArr);
        }
        
        // Remove domains that are no longer in the original list (deleted domains)
        Map<String, ZDBDomainMap> tmpMap = new ConcurrentHashMap();
        tmpMap.putAll(pluginDMMaps);

        // Pruning follows the same rule as removeUnusedDomains: equal counts return without
        // comparing names, otherwise cached names not in the fetched rows are removed.
        if (originalList.size() == tmpMap.size()) {
            // No (or) New plugin domains are not added
            return;
        }

        for (int i = 0; i < originalList.size(); i++) {
            Object[] arr = originalList.get(i);
            String dmName = (String) arr[1];
            if (tmpMap.get(dmName) != null) {
                tmpMap.remove(dmName);
            }
        }

        if (tmpMap.isEmpty()) {
            // No plugin domain is removed
            return;
        }
        for (Map.Entry<String, ZDBDomainMap> entry : tmpMap.entrySet()) {
            pluginDMMaps.remove(entry.getKey());
        }
    }

    /**
     * Takes DMID from the request when present, otherwise the request's own domain id. Files come
     * from the MULTIPART_FORM_REQUEST attribute, and the modified time is stamped and the version
     * bumped after all files are stored.
     */
    public static void uploadDMFiles(ZDBRequest req) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        Long dmId = req.getOptionalLongParam("DMID");
        dmId = dmId == null ? dm.getDomainId() : dmId;
        ArrayList<UploadedFileItem> filesList = (ArrayList) req.getAttribute("MULTIPART_FORM_REQUEST");
        uploadDMFiles(dmId, filesList);
        setDMModifiedTime(dmId);
        updateDMVersion();
    }

    /**
     * Extracts every entry of the first uploaded zip into DFS for the domain. Per-file storage
     * errors are collected into the message rather than stopping the loop.
     */
    public static JSONObject uploadDMFilesAsZip(ZDBRequest req) throws Exception {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        String message = "";

        try {
            ZDBDomainMap dm = req.getDomainMap();
            Long dmId = req.getOptionalLongParam("DMID");
            dmId = dmId == null ? dm.getDomainId() : dmId;

            ArrayList<UploadedFileItem> filesList = (ArrayList) req.getAttribute("MULTIPART_FORM_REQUEST");
            // Only the first uploaded file is read; any other uploads are ignored.
            UploadedFileItem uploadFile = filesList.get(0);
            String fileName = uploadFile.getFileName();
            // The suffix is the text after the last dot, or the whole name when there is no dot.
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);

            File fileToWrite = ZDBFileUtil.createTempFile(fileName, fileSuffix, DFSConstants.DFSDIR);
            ZDBFileUtil.writeFile(uploadFile.getUploadedFile(), fileToWrite);

            fis = new FileInputStream(fileToWrite);
            zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            byte[] buffer = new byte[1024];

            while (ze != null) {
                String extractedFileName = ze.getName();
                File f = new File(DFSConstants.DFSDIR);
                // Each entry name, joined to DFSDIR's absolute path, goes through the zip-entry
                // check before any file is created for it; a rejected entry throws, and the outer
                // catch logs and rethrows.
                ZDBGeneralUtil.validateZipEntryAndThrowErrorIfZipSlipPossible(f.getAbsolutePath() + File.separator + extractedFileName, f);

                File extractedTempfile = ZDBFileUtil.createTempFile(extractedFileName,
                        extractedFileName.substring(extractedFileName.lastIndexOf(".") + 1),
                        DFSConstants.DFSDIR);

                FileOutputStream fos = new FileOutputStream(extractedTempfile);
                int len;
                try {
                    // Copies the entry in 1024-byte chunks. A read error closes the output stream
                    // and rethrows, which ends the whole upload.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    fos.close();
                    throw e;
                }

                try {
                    DFSUtil.writeForDomain(extractedTempfile, dmId,
                            extractedFileName.substring(extractedFileName.lastIndexOf(".") + 1),
                            extractedFileName);
                } catch (Exception e) {
                    message += e.getMessage();
                    message += "\n";

                } finally {
                    fos.close();
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            // The modified time and version change only after the whole archive has been
            // processed, and only if no exception escaped.
            setDMModifiedTime(dmId);
            updateDMVersion();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
            throw e;
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        JSONObject response = new JSONObject();

        // result is "success" even when entries failed; callers must read message to see any
        // failures.
        response.put("result", "success");
        if (message.equals("")) {
            response.put("message", "Succesffully uploaded!!");
        } else {
            response.put("message", message);
        }
        return response;
    }

    /**
     * Stores each uploaded file under its original name. For example, "logo.png" is stored with
     * suffix "png", while "README" uses "README" as its suffix because lastIndexOf returns -1.
     */
    public static void uploadDMFiles(Long dmId, ArrayList<UploadedFileItem> filesList) throws Exception {
        for (int i = 0; i < filesList.size(); i++) {
            UploadedFileItem uploadFile = filesList.get(i);
            String fileName = uploadFile.getFileName();
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);

            File fileToWrite = ZDBFileUtil.createTempFile(fileName, fileSuffix, DFSConstants.DFSDIR);
            ZDBFileUtil.writeFile(uploadFile.getUploadedFile(), fileToWrite);
            DFSUtil.writeForDomain(fileToWrite, dmId, fileSuffix, fileName);

        }
    }

    public static void deleteFiles(final long dmId, final List<String> fileNames) throws Exception {
        // An empty list returns before running the delete, so no statement is issued for nothing.
        if (fileNames.isEmpty()) {
            return;
        }
        SQLQueryAPI.executeUpdate("DeleteDMFiles", new Object[][]{{"FILENAMES", fileNames}, {"DMID", dmId}}, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
    }

    /**
     * Collects the stored file names to delete for the logos being removed or replaced, sets
     * request attributes that clear the related properties, and deletes those file rows. The
     * domain must be in a cache, or getDomainMap(dmId) returns null.
     */
    public static void deleteLogos(final Long dmId, ArrayList<UploadedFileItem> filesList, ZDBRequest req) throws Exception {
        Map<String, Object> dmMap = ZDBDomainAPI.getDomainMap(dmId).domainMap;
        String fileFieldName, fileName;
        List<String> existFileName = new ArrayList<String>();
        Map<String, Boolean> logoRmvParams = getLogoRemoveOptParams(req);
        Set<String> keySet = logoRmvParams.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            Boolean value = logoRmvParams.get(key);
            if (value) {
                // The password-by logo is removed only when SHOW_PWD_BY_LOGO is 2. The attributes
                // then set it to "0" and an empty name, and getDMPropsFromReq picks them up over
                // any parameter.
                if (key.equals("REMOVE_PWD_BY_LOGO")) {
                    if ((Integer) dmMap.get("SHOW_PWD_BY_LOGO") == 2) {
                        if (!dmMap.get("PWD_BY_LOGO").equals("")) {
                            existFileName.add((String) dmMap.get("PWD_BY_LOGO"));
                        }
                        req.setAttribute("SHOW_PWD_BY_LOGO", String.valueOf(0));
                        req.setAttribute("PWD_BY_LOGO", "");
                    }
                } else if (key.equals("REMOVE_PDF_LOGO")) {
                    // The PDF logo and favicon are cleared only when a file name is stored;
                    // removing the PDF logo also sets REBRAND_LOGO_PRESENT to "false".
                    if (!dmMap.get("PDF_LOGO").equals("")) {
                        existFileName.add((String) dmMap.get("PDF_LOGO"));
                        req.setAttribute("PDF_LOGO", "");
                        req.setAttribute("REBRAND_LOGO_PRESENT", "false");
                    }
                } else if (key.equals("REMOVE_FAVICON_LOGO")) {
                    if (!dmMap.get("FAVICON_FILE_NAME").equals("")) {
                        existFileName.add((String) dmMap.get("FAVICON_FILE_NAME"));
                        req.setAttribute("FAVICON_FILE_NAME", "");
                    }
                }

            }
        }

        if (filesList == null) {
            filesList = new ArrayList<UploadedFileItem>();
        }

        // Each newly uploaded file replaces the file currently stored under the same field name,
        // so that stored name is also deleted; the contains check keeps names unique.
        for (int i = 0; i < filesList.size(); i++) {
            UploadedFileItem uploadFile = filesList.get(i);
            fileFieldName = uploadFile.getFieldName();
            fileName = (String) dmMap.get(fileFieldName);
            if (!existFileName.contains(fileName)) {
                existFileName.add(fileName);
            }
        }

        deleteFiles(dmId, existFileName);
    }

    /**
     * Stores each uploaded logo under a name not used by earlier files in this call or by the
     * domain's existing files, and returns field name -> stored name for merging into the
     * properties. A null file list returns null.
     */
    public static Map<String, String> uploadLogos(Long dmId, ArrayList<UploadedFileItem> filesList, ZDBRequest req) throws Exception {
        if (filesList == null) {
            return null;
        }
        Map dmFiles = new HashMap();
        ZDBDomainMap dm = getDomainMap(dmId);
        if (dm != null) {
            dmFiles = dm.getDMFiles();
        }
        List<String> uploadedFiles = new ArrayList<String>();
        int unqFileInc = 0;
        String filePrefix;
        Map<String, String> logos = new HashMap<String, String>();

        for (int i = 0; i < filesList.size(); i++) {
            UploadedFileItem uploadFile = filesList.get(i);

            String fieldName = uploadFile.getFieldName();
            // PAGE_LAYOUT uploads are not treated as logos.
            if (fieldName.equals("PAGE_LAYOUT")) {
                continue;
            }
            String fileName = uploadFile.getFileName();

            // A file name with no dot makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            filePrefix = fileName.substring(0, fileName.lastIndexOf("."));
            // A short prefix is doubled until it has at least 6 characters; for example, "ab"
            // becomes "abab" and then "abababab". An empty prefix is left as it is.
            while (!filePrefix.isEmpty() && filePrefix.length() < 6) {
                filePrefix += "" + filePrefix;
            }
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1);

            // The original name is kept unless it clashes. On a clash, a counter shared by the
            // whole call is appended; for example, existing "logo.png" gives prefix "logologo",
            // then "logologo0.png", and a later clash in the same call uses 1.
            while (uploadedFiles.contains(fileName) || dmFiles.containsKey(fileName)) {
                filePrefix += unqFileInc++;
                fileName = filePrefix + "." + fileSuffix;
            }
            uploadedFiles.add(fileName);
            logos.put(fieldName, fileName);

            if (fieldName.equals("PWD_BY_LOGO")) {
                LOGGER.log(Level.INFO, "ZDBDomainConstants.PWD_BY_LOGO :: PWD_BY_LOGO");
                // Uploading a password-by logo sets SHOW_PWD_BY_LOGO to "2", the value deleteLogos
                // checks before removing it.
                req.setAttribute("SHOW_PWD_BY_LOGO", String.valueOf(2));
            }
            if (fieldName.equals("PDF_LOGO")) {
                req.setAttribute("REBRAND_LOGO_PRESENT", "true");
            }
            File fileToWrite = ZDBFileUtil.createTempFile(filePrefix, fileSuffix, DFSConstants.DFSDIR);
            ZDBFileUtil.writeFile(uploadFile.getUploadedFile(), fileToWrite);
            DFSUtil.writeForDomain(fileToWrite, dmId, fileSuffix, fileName);
        }
        return logos;
    }

    /**
     * Builds a CustomDomainMap from one fetched domain row and updates the admin lists. Row
     * layout: 0 id, 1 name, 2 type, 3 created time, 4 admin ZUID, 5 status, 6 API key, 7 modified
     * time, 8 ZAID, 9 secret key, 10-12 trial start, end and status.
     */
    public static void updateDomainMap(Object[] domainArr) {
        String dmName = (String) domainArr[1];
        int dmType = (Integer) domainArr[2];
        HashMap<String, Object> dfsFilesMap = new HashMap<String, Object>();
        CustomDomainMap customMap = null;
        HashMap<String, Object> map = new HashMap<String, Object>();
        String zaId = (String) domainArr[8];
        Long adminZuid = (Long) domainArr[4];
        // An empty ZAID is stored as null, so ZAID lookups and portal-admin checks treat it as
        // absent.
        zaId = "".equals(zaId) ? null : zaId;
        try {
            // A reserved domain name is logged and skipped before any admin list or cache entry is
            // touched.
            if (isReservedDomain(dmName)) {
                ZDBRequest dummyReq = ZDBRequest.getDummyRequest("DM_MAP_UPDATE", ZDBDomainAPI.getSupportMailId(), null, -4L);
                RequestLogUtil.logNewException(dummyReq, CustomDomainErrorCodes.RESERVED_DM_REQ_NOT_ALLOWED, new Object[]{dmName}, null);
                return;
            }
            String sql = SQLQueryAPI.getSQLString("GetDMProps", new Object[][]{{"DMID", domainArr[0]}});
            // Properties and DFS files are loaded as name -> value maps from the domain tables;
            // the files sit under DFSFILES beside the properties.
            SQLQueryAPI.getAsHashmap(sql, map, 1, 2, true, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
            sql = SQLQueryAPI.getSQLString("GetDMFiles", new Object[][]{{"DMID", domainArr[0]}});
            SQLQueryAPI.getAsHashmap(sql, dfsFilesMap, 1, 2, true, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
            map.put("DFSFILES", dfsFilesMap);

            map.put("DMID", domainArr[0]);
            map.put("DMNAME", dmName);
            map.put("DMTYPE", dmType);
            map.put("ADMIN_ZUID", adminZuid);
            map.put("ADMIN_EMAILID", ZDBZIDUtil.getEmailIdFromZUID(adminZuid));
            map.put("CREATEDTIME", domainArr[3]);
            map.put("STATUS", domainArr[5]);
            map.put("API_KEY", domainArr[6]);
            map.put("LASTMODIFIEDTIME", domainArr[7]);
            map.put("ZAID", zaId);
            map.put("ACPSECRETKEY", domainArr[9]);
            map.put("CD_TRIAL_START_DATE", domainArr[10]);
            map.put("CD_TRIAL_END_DATE", domainArr[11]);
            map.put("CD_TRIAL_STATUS", domainArr[12]);
            // The map is given to the constructor and then compiled; both receive the same HashMap
            // object.
            customMap = new CustomDomainMap(map);
            CustomDomainMap.compile(map);
        } catch (Exception ex) {
            // On failure customMap stays null. The admin lists below are still updated, and any
            // previously cached map for this name is kept.
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
        }
        if (!adminZuids.contains(adminZuid)) {
            adminZuids.add(adminZuid);
        }
        // Status must be true and a ZAID present for the admin to count as an enabled portal
        // admin; otherwise the admin is removed from that list.
        if ((Boolean) domainArr[5] && zaId != null) {
            if (!enabledCPAdminZuids.contains(adminZuid)) {
                enabledCPAdminZuids.add(adminZuid);
            }
        } else {
            enabledCPAdminZuids.remove(adminZuid);
        }
        if (customMap != null) {
            customDMMaps.put(dmName, customMap);
            domain_modtime.put(dmName, (Long) domainArr[7]);
        }
    }
    
    /**
     * Plugin version of updateDomainMap(Object[]). Row index 6 is stored both as INSTANCE and as
     * TRUSTEDDOMAIN_LIST, and the new-UI flags are forced on. enabledCPAdminZuids is not changed
     * here.
     */
    public static void updatePluginDomainMap(Object[] domainArr) {
        String dmName = (String) domainArr[1];
        int dmType = (Integer) domainArr[2];
        HashMap<String, Object> dfsFilesMap = new HashMap<String, Object>();
        PluginDomainMap pluginMap = null;
        HashMap<String, Object> map = new HashMap<String, Object>();
        String zaId = (String) domainArr[8];
        Long adminZuid = (Long) domainArr[4];
        zaId = "".equals(zaId) ? null : zaId;
        try {
            if (isReservedDomain(dmName)) {
                ZDBRequest dummyReq = ZDBRequest.getDummyRequest("DM_MAP_UPDATE", ZDBDomainAPI.getSupportMailId(), null, -4L);
                RequestLogUtil.logNewException(dummyReq, CustomDomainErrorCodes.RESERVED_DM_REQ_NOT_ALLOWED, new Object[]{dmName}, null);
                return;
            }
            String sql = SQLQueryAPI.getSQLString("GetPluginDMProps", new Object[][]{{"DMID", domainArr[0]}});
            SQLQueryAPI.getAsHashmap(sql, map, 1, 2, true, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
            sql = SQLQueryAPI.getSQLString("GetDMFiles", new Object[][]{{"DMID", domainArr[0]}});
            SQLQueryAPI.getAsHashmap(sql, dfsFilesMap, 1, 2, true, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
            map.put("DFSFILES", dfsFilesMap);

            map.put("DMID", domainArr[0]);
            map.put("DMNAME", dmName);
            map.put("DMTYPE", dmType);
            map.put("ADMIN_ZUID", adminZuid);
            map.put("ADMIN_EMAILID", ZDBZIDUtil.getEmailIdFromZUID((Long) domainArr[4]));
            map.put("CREATEDTIME", domainArr[3]);
            map.put("STATUS", domainArr[5]);
            map.put("INSTANCE", domainArr[6]);
            map.put("LASTMODIFIEDTIME", domainArr[7]);
            map.put("ZAID", zaId);
            map.put("ACPSECRETKEY", domainArr[9]);
            
            // The trusted domain list for a plugin domain comes from the same column as INSTANCE,
            // not from a property row.
            map.put("TRUSTEDDOMAIN_LIST", domainArr[6]);
            map.put("ENABLE_NEW_UI_USERS", "*");
            map.put("ENABLE_NEW_UI_DOMAIN", "true");
            
            pluginMap = new PluginDomainMap(map);
            CustomDomainMap.compile(map);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
        }
        if (!adminZuids.contains(adminZuid)) {
            adminZuids.add(adminZuid);
        }
        // The put and the modified time are recorded whether or not the map was built above.
        pluginDMMaps.put(dmName, pluginMap);
        plugin_domain_modtime.put(dmName, (Long) domainArr[7]);
        
    }
    
    /**
     * Same behaviour as updateDomainPropsByReports without the logging: only "_MOD" parameters are
     * written, under their names without the suffix, in one new transaction, followed by a version
     * bump and a modified-time stamp.
     */
    public static void updateDomainProps(final ZDBRequest req) throws Exception {
        final Map<String, String[]> paramMap = req.getParameterMap();
        final Long dmId = req.getRequiredLongParam("DMID");
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            Set<String> keySet = paramMap.keySet();
            Iterator<String> it = keySet.iterator();

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                while (it.hasNext()) {
                    String key = it.next();
                    if (!key.endsWith("_MOD")) {
                        continue;
                    }
                    String[] valArr = paramMap.get(key);
                    key = key.replaceAll("_MOD$", "");
                    String sql = SQLQueryAPI.getSQLString("AddAndUpdateProps", new Object[][]{{"DMID", dmId}, {"PROPNAME", key}, {"TABLE", "ZRDMProps"}, {"PROPVAL", valArr[0]}, {"KEY", "PROPNAME"}, {"VALUE", "PROPVAL"}}, true);
                    SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
                }
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        updateDMVersion();
        setDMModifiedTime(dmId);
    }

    /**
     * Deletes the named properties in a single statement, using the SHAREINFONAMESPACE adapter. It
     * neither bumps the version nor stamps the modified time.
     */
    public static void deleteDomainProps(Long dmId, final String[] dmProps) throws Exception {
        String sql = SQLQueryAPI.getSQLString("DelDMProps", new Object[][]{{"DMID", dmId}, {"PROPNAMES", dmProps}});
        SQLQueryAPI.execute(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACE));
    }

    public static void updateDomainDetails(ZDBRequest req) throws Exception {
        Long dmId = req.getRequiredLongParam("DMID");
        updateDomainDetails(req, dmId);
    }

    /**
     * Updates the domain row from request fields. When a new admin email is given, the current
     * admin read from the cache before the update is removed from both admin lists; the new admin
     * is added only when the domain map is rebuilt.
     */
    public static void updateDomainDetails(ZDBRequest req, Long dmId) throws Exception {
        Object[] criteria = getDMInfoArr(req);
        String adminMailid = req.getParam("ADMIN_EMAILID");
        Long dmCurrentAdminZuid = null;
        if (adminMailid != null && !adminMailid.isEmpty()) {   //in case of update admin mailid
            dmCurrentAdminZuid = getDomainMap(dmId).getDMAdminZuId();
        }
        // criteria is a two-element {"CRITERIA", text} pair, so it fills one row of the parameter
        // table next to DMID.
        SQLQueryAPI.executeUpdate("UpdateDMInfo", new Object[][]{criteria, {"DMID", dmId}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        if (dmCurrentAdminZuid != null) {
            adminZuids.remove(dmCurrentAdminZuid);
            enabledCPAdminZuids.remove(dmCurrentAdminZuid);
        }
    }

    /**
     * Returns a {"CRITERIA", text} pair for UpdateDMInfo. For example, DMTYPE "2", STATUS "true"
     * and caller ZUID 5 give "DM_TYPE='2',STATUS=true,LASTMODIFIEDBY=5".
     */
    private static Object[] getDMInfoArr(ZDBRequest req) throws Exception {
        String dmName = req.getParam("DMNAME");
        String dmType = req.getParam("DMTYPE");
        String adminMailid = req.getParam("ADMIN_EMAILID");
        String status = req.getParam("STATUS");
        String apiKey = req.getParam("API_KEY");

        // Builds a raw SQL criteria string; quoted text values get their backslashes and single quotes escaped
        StringBuilder sb = new StringBuilder();
        if (dmName != null && !dmName.equals("")) {
            sb.append("DM_NAME=").append("'").append(escapeSQLLiteral(dmName)).append("'").append(",");  //No i18n
        }
        if (dmType != null && !dmType.equals("")) {
            // Integer.parseInt keeps the value numeric; a non-numeric type throws
            // NumberFormatException before any SQL runs.
            sb.append("DM_TYPE=").append("'").append(Integer.parseInt(dmType.trim())).append("'").append(",");  //No i18n
        }
        if (adminMailid != null && !adminMailid.equals("")) {
            // The admin is stored by ZUID, resolved from the email address.
            Long adminZuid = ZDBZIDUtil.getZUIDFromEmailId(adminMailid);
            sb.append("ADMIN_ZUID=").append("'").append(adminZuid).append("'").append(",");  //No i18n
        }
        // STATUS is written whenever the parameter exists; an empty value becomes false through
        // Boolean.valueOf.
        if (status != null) {
            sb.append("STATUS=").append(Boolean.valueOf(status)).append(",");  //No i18n
        }
        if (apiKey != null && !apiKey.equals("")) {
            // The API key is stored encrypted with EARUtil, never as sent.
            sb.append("ENCRYPTED_APIKEY=").append("'").append(EARUtil.encrypt(apiKey)).append("'").append(",");  //No i18n
        }
        // LASTMODIFIEDBY is always last and has no trailing comma.
        sb.append("LASTMODIFIEDBY=").append(req.getZUID());

        String criteria = sb.toString().replaceAll(",$", "");  //No i18n
        return new Object[]{"CRITERIA", criteria};
    }

    private static String escapeSQLLiteral(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again; for example, a\'b becomes a\\''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Pushes the domain's SSO flag, name, admin email and IP list to the identity service through
     * ZDBDomainAPIKeyUtil. The API key and admin email come from the cache, while the name, type
     * and IPs come from the request.
     */
    public static void updateDomainInIAM(Long dmId, ZDBRequestHttpImpl req) throws IOException, Exception {
        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dmId);
        if (dm == null) {
            throw new ZDBException(null);
        }
        String apiKey = dm.getAPIKey();
        String adminMailid = dm.getDMAdminMailId();
        String dmName = req.getRequiredParam("DMNAME");
        boolean[] sso = {false, true, true};
        int dmType = req.getRequiredIntParam("DMTYPE");
        // Type 0 means no SSO and types 1 and 2 mean SSO; any other type throws
        // ArrayIndexOutOfBoundsException.
        boolean isSSO = sso[dmType];
        String ips = req.getParam("IPS");
        if (ips == null) {
            ips = "";
        }
        ZDBDomainAPIKeyUtil.updateDomain(isSSO, apiKey, dmName, adminMailid, ips, req.request);
    }

    /**
     * Returns the cached properties of a domain as JSON, or null when the name is not cached. Keys
     * ending in "_COM" are left out, and Long values become strings; for example, DMID 12345
     * becomes "12345".
     */
    public static JSONObject getDomainProps(String domainName) {
        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
        if (dm == null) {
            return null;
        }
        Map<String, Object> map = dm.domainMap;
        Iterator<String> it = map.keySet().iterator();
        Map<String, Object> m = new HashMap<String, Object>();
        while (it.hasNext()) {
            String key = it.next();
            if (key.endsWith("_COM")) {
                continue;
            }
            Object val = map.get(key);
            m.put(key, val instanceof Long ? String.valueOf(val) : val);
        }
        return new JSONObject(m);
    }

    /**
     * Reads the domain's file name -> DFS entry map from the database, not from the cache, with
     * keys and values turned into strings. The name must be cached, or getDomainId throws.
     */
    public static JSONObject getDomainFilesProps(String domainName) throws Exception {
        ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(domainName);
        Long dmId = dm.getDomainId();
        HashMap map = new HashMap();
        String sql = SQLQueryAPI.getSQLString("GetDMFiles", new Object[][]{{"DMID", dmId}});
        SQLQueryAPI.getAsHashmap(sql, map, 1, 2, true, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
        HashMap<String, String> myMap = new HashMap<String, String>();
        for (Object key : map.keySet()) {
            myMap.put(key.toString(), map.get(key).toString());
        }
        return new JSONObject(myMap);
    }

    public static void renameDMFile(final String fileName, final Long dfsId, final Long dmId) throws Exception {
        // The rename runs in its own transaction; the modified time and version are updated only
        // after it returns.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate("RenameDMFile", new Object[][]{{"FILENAME", fileName}, {"DFSID", dfsId}, {"DMID", dmId}}, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        setDMModifiedTime(dmId);
        updateDMVersion();
    }

    public static void deleteDMFile(final Long dfsId, final Long dmId) throws Exception {
        // Same pattern as renameDMFile: delete in a new transaction, then stamp the modified time
        // and bump the version.
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryAPI.executeUpdate("DeleteDMFile", new Object[][]{{"DFSID", dfsId}, {"DMID", dmId}}, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
        setDMModifiedTime(dmId);
        updateDMVersion();
    }

    public static void updateDMFiles(ZDBRequest req, List<String> dfsFiles, Long dmId) throws Exception {
    }

    public static void uploadDMFiles(ZDBRequest req, Long dmId) throws Exception {
        ArrayList<UploadedFileItem> filesList = (ArrayList) req.getAttribute("MULTIPART_FORM_REQUEST");
        setDMModifiedTime(dmId);
        updateDMVersion();
    }

    /**
     * Either user property set to "true" (case ignored) enables the form; both default to "false".
     */
    public static boolean isEnableReqFormForUser(ZDBRequest req) throws Exception {
        String canEnableWLTrialFrm = ZDBUserProps.getUserProp("ENABLE_WL_TRIAL_FORM", req, "false");
        if (canEnableWLTrialFrm.equalsIgnoreCase("true")) {
            return true;
        }
        String canEnableWLFrm = ZDBUserProps.getUserProp("ENABLE_WL_FORM", req, "false");
        if (canEnableWLFrm.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public static boolean isHomePageEnabledForUser(ZDBRequest req) throws Exception {
        // The setting is a comma-separated list of ZUIDs. An empty value means no user, "*" means
        // every user; for example, "11,22" enables ZUID 22 and not 33.
        String zuidsAsStr = ZDBGlobalSettings.get("zr.dm.enable_homepage", "");
        if (zuidsAsStr.equals("")) {
            return false;
        }
        if (zuidsAsStr.equals("*")) {
            return true;
        }
        Long zuid = req.getZUID();
        String[] zuids = zuidsAsStr.split(",");
        for (int i = 0; i < zuids.length; i++) {
            Long l = Long.valueOf(zuids[i]);
            if (l.equals(zuid)) {
                return true;
            }

        }
        return false;
    }

    public static List<Object[]> getDomainDBs(long adminZuid) throws Exception {
        // Queries run in the admin's service-org namespace, passed to the adapter as a string.
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(adminZuid);
        String sql = SQLQueryAPI.getSQLString("ZDBDMDBList", null, new Object[][]{{"ADMIN_ZUID", adminZuid}});
        List<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(String.valueOf(zsoId)));
        return list;
    }

    /**
     * Lists names of cached custom and plugin domains whose admin ZUID equals the argument; order
     * follows the merged HashMap.
     */
    public static List<String> getDomainsForZuid(Long userZuid) {
        List<String> dmList = new ArrayList<String>();
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
            ZDBDomainMap dmMap = entry.getValue();
            if (dmMap.getDMAdminZuId().equals(userZuid)) {
                dmList.add(dmMap.getDomainName());
            }
        }
        return dmList;
    }

    public static boolean isReservedDomain(String domainName) {
        // String.matches needs the whole name to match one alternative: a name ending in one of
        // the listed suffixes, or exactly equal to the one alternative without a leading wildcard.
        return domainName.matches(".*\\.zoho\\.com|.*\\.localzoho\\.com|zohoreports\\.com"
                + "|.*\\.zoho\\.eu|.*\\.zoho\\.com\\.cn|.*\\.zoho\\.in"
                + "|.*\\.zohoportal\\.com|.*\\.zohoportal\\.eu|.*\\.zohoportal\\.com.cn|.*\\.zohoportal\\.in");
    }

    /**
     * ZAIDs of the admin's cached domains, skipping domains without one. Order follows a HashMap,
     * so callers that take index 0 get whichever domain comes first in that order.
     */
    public static List<String> getZAIDsForZuid(Long userZuid) {
        List<String> zaIdsList = new ArrayList<String>();
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        try {
            for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
                ZDBDomainMap dmMap = entry.getValue();
                if (dmMap.getDMAdminZuId().equals(userZuid) && dmMap.getZAID() != null) {
                    zaIdsList.add(dmMap.getZAID());
                }
            }
            return zaIdsList;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
        }
        return zaIdsList;
    }

    /**
     * All cached domain maps administered by the ZUID.
     * checkAndThrowUserManagementAvailableForAdmin uses the first one.
     */
    public static List<ZDBDomainMap> getDomainMapsForZuid(Long userZuid) {
        List<ZDBDomainMap> dmList = new ArrayList<ZDBDomainMap>();
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
            ZDBDomainMap dmMap = entry.getValue();
            if (dmMap.getDMAdminZuId().equals(userZuid)) {
                dmList.add(dmMap);
            }
        }
        return dmList;
    }

    /**
     * Returns the admin ZUID of the first cached domain whose ZAID matches, or null. A null zaId
     * matches nothing.
     */
    public static Long getAdminZUIDFromZAID(String zaId) {

        Long adminZUID = null;
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
            ZDBDomainMap dmMap = entry.getValue();
            if (zaId != null && zaId.equals(dmMap.getZAID())) {
                return dmMap.getDMAdminZuId();
            }
        }

        return adminZUID;
    }

    /**
     * ZAID -> domain map across both caches; domains without a ZAID are omitted, and a later entry
     * replaces an earlier one with the same ZAID.
     */
    public static HashMap<String, ZDBDomainMap> getZAIDVsDomainMap() {

        HashMap<String, ZDBDomainMap> zaIdVsDomainMap = new HashMap<String, ZDBDomainMap>();
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
            ZDBDomainMap dmMap = entry.getValue();
            if (dmMap.getZAID() != null) {
                zaIdVsDomainMap.put(dmMap.getZAID(), dmMap);
            }
        }
        return zaIdVsDomainMap;
    }

    /**
     * The user's ZAID comes from the identity service; the domain name then comes from the cache.
     */
    public static String getDomainNameFromZUID(Long zuId) throws Exception {
        User user = ZDBZIDUtil.getIamUser(zuId);
        return getDomainNameFromZAID(user.getZaid());
    }

    public static String getDomainNameFromZAID(String zaId) throws Exception {
        HashMap<String, ZDBDomainMap> zaIdVsDomainMap = getZAIDVsDomainMap();
        ZDBDomainMap dm = zaIdVsDomainMap.get(zaId);
        if (dm != null) {
            return dm.getDomainName();
        }
        return null;
    }

    public static String getZAIDFromDomainName(String domainName) throws Exception {
        List<String> zaIdsList = new ArrayList<String>();
        Map<String, ZDBDomainMap> dmMaps = new HashMap();
        dmMaps.putAll(customDMMaps);
        dmMaps.putAll(pluginDMMaps);
        for (Map.Entry<String, ZDBDomainMap> entry : dmMaps.entrySet()) {
            ZDBDomainMap dmMap = entry.getValue();
            // Exact, case-sensitive name match; returns the ZAID of the first matching domain,
            // which may be null.
            if (dmMap.getDomainName().equals(domainName)) {
                return dmMap.getZAID();
            }
        }
        return null;
    }

    public static boolean configureSAML(ZDBDomainMap dm) throws IAMException {
        String[] samlConfig = dm.getSamlConfig();
        // getSamlConfig supplies, in order, the change-password URL, public key and algorithm; the
        // login and logout URLs come from separate getters.
        return configureSAML(dm.getZAID(), dm.getCustomizedLoginURL(), dm.getCustomizedLogoutURL(), samlConfig[0], samlConfig[1], samlConfig[2]);
    }

    public static boolean configureSAML(String zaId, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException {
        // Each client-portal call first gets the API handle for that ZAID from IAMProxy, then
        // passes the same ZAID to the call.
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaId);
        return cpi.addClientSAMLAuth(zaId, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm);
    }

    public static String getClientPortalConfig(String zaid, String configName) throws IAMException {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        String value = cpi.getClientPortalConfiguration(zaid, configName);
        // A missing configuration is returned as "" rather than null.
        return value != null ? value : "";
    }

    public static boolean updateClientPortalConfig(String zaid, String configName, String configValue) throws IAMException {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaid);
        return cpi.addClientPortalConfiguration(zaid, configName, configValue);
    }

    public static boolean updateSAMLConfig(ZDBDomainMap dm) throws IAMException {
        String[] samlConfig = dm.getSamlConfig();
        return updateSAMLConfig(dm.getZAID(), dm.getCustomizedLoginURL(), dm.getCustomizedLogoutURL(), samlConfig[0], samlConfig[1], samlConfig[2]);
    }

    public static boolean updateSAMLConfig(String zaId, String samlLoginURL, String samlLogoutURL, String changePasswordURL, String publicKey, String algorithm) throws IAMException {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaId);
        return cpi.updateClientSAMLAuth(zaId, samlLoginURL, samlLogoutURL, changePasswordURL, publicKey, algorithm);
    }

    public static void deleteSAMLConfig(ZDBDomainMap dm) throws IAMException {
        deleteSAMLConfig(dm.getZAID());
    }

    public static void deleteSAMLConfig(String zaId) throws IAMException {
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(zaId);
        cpi.deleteClientSAMLAuth(zaId);
    }

    public static long getDBAndIPCountForDomain(Long zuId, String searchStr) throws Exception {
        String sql = null;
        // A null or blank search string selects the unfiltered count query.
        if (searchStr != null && !searchStr.trim().equals("")) {
            sql = SQLQueryAPI.getSQLString("ZRDatabaseAllowedIPDetailsCountFilter", new Object[][]{{"ZUID", zuId}, {"SEARCHSTR", searchStr}, {"CREATEDBY_SERVICES", ZDBMetaDataAPI.SERVICE_ARRAY}});
        } else {
            sql = SQLQueryAPI.getSQLString("ZRDatabaseAllowedIPDetailsCount", new Object[][]{{"ZUID", zuId}, {"CREATEDBY_SERVICES", ZDBMetaDataAPI.SERVICE_ARRAY}});
        }
        return (Long) SQLQueryAPI.getFirstValue(sql, null);
    }

    /**
     * Returns one page of up to 10 database and IP rows for the domain, starting at offset
     * nextSet. The domain name must be cached.
     */
    public static ArrayList<Object[]> getDBAndIPForDomain(Long zuId, String dmName, long nextSet, String searchStr) throws Exception {
        String dmID = ZDBDomainAPI.getDomainMap(dmName).getDomainId().toString();

        String sql;
        if (searchStr != null && !searchStr.trim().equals("")) {
            sql = SQLQueryAPI.getSQLString("ZRDatabaseAllowedIPDetailsFilter", new Object[][]{{"ZUID", zuId}, {"DOMAINID", dmID}, {"OFFSET", nextSet}, {"SEARCHSTR", searchStr}, {"COUNT", 10l}, {"CREATEDBY_SERVICES", ZDBMetaDataAPI.SERVICE_ARRAY}});

        } else {
            sql = SQLQueryAPI.getSQLString("ZRDatabaseAllowedIPDetails", new Object[][]{{"ZUID", zuId}, {"DOMAINID", dmID}, {"OFFSET", nextSet}, {"COUNT", 10l}, {"CREATEDBY_SERVICES", ZDBMetaDataAPI.SERVICE_ARRAY}});
        }
        ArrayList<Object[]> al = SQLQueryAPI.getAsListOfArray(sql, null);
        for (int i = 0; i < al.size(); i++) {
            Object[] objArr = al.get(i);
            // A null in column 3 of a row is replaced with true before the rows are returned.
            if (objArr[3] == null) {
                objArr[3] = true;
            }
        }
        return al;
    }

    /**
     * Starts an admin-driven password reset: after the admin check it requests a forgot-password
     * digest for the user and, on success, returns it with a new captcha digest and captcha image
     * URL.
     */
    public static JSONObject changePasswordGetDigestByAdmin(ZDBRequest req, String emailId) throws Exception {
        JSONObject response = new JSONObject();
        String resp = null;
        try {
            String dig = null;
            ZDBDomainMap dm = ZDBDomainAPI.checkAndThrowUserManagementAvailableForAdmin(req);
            resp = DMLoginAction.forgotPwd(emailId, dm);
            JSONObject errResp = null;
            try {
                // A reply that is not JSON becomes a parser-error exception that carries the raw
                // reply.
                errResp = new JSONObject(resp);
            } catch (Exception e) {
                throw new ZDBException(CustomDomainErrorCodes.FORGOT_PWD_PARSER_ERROR, null, e.getCause(), resp);
            }

            if (errResp.has("result")) {
                String error = (String) errResp.get("result");
                // result "failure" throws with the service's cause. A reply without a result key
                // returns an empty JSON object.
                if ("failure".equals(error)) {
                    String cause = (String) errResp.get("cause");
                    throw new ZDBException(CustomDomainErrorCodes.FORGOT_PWD_USER_INPUT_INVALID, new Object[]{cause}, null, resp);
                } else if ("success".equals(error)) {
                    dig = (String) errResp.get("digest");

                    response.put("forgotpassworddigest", dig);

                    String captchadigest = DMLoginAction.getDigest();
                    response.put("captchadigest", captchadigest);
                    response.put("captchadigesturl", req.getScheme() + "://" + DomainUtils.getIAMServerUrl() + "/static/showcaptcha?digest=" + captchadigest);
                }
            }
            return response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", ex);
            throw ex;
        }
    }

    /**
     * Order of checks: admin permission, captcha, then matching non-null passwords, and only then
     * the change request.
     */
    public static JSONObject confChangePasswordByAdmin(ZDBRequest req, String password, String repassword, String digest, String captchaval, String forgotPwdDigest) throws Exception {
        JSONObject response = new JSONObject();
        try {
            ZDBDomainMap dm = ZDBDomainAPI.checkAndThrowUserManagementAvailableForAdmin(req);
            AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
            if (!authApi.verifyCAPTCHA(digest, captchaval)) {
                throw new ZDBException(CustomDomainErrorCodes.HIP_IMAGE_MISMATCH);
            }
            if (repassword == null || password == null || !repassword.equals(password)) {
                throw new ZDBException(CustomDomainErrorCodes.PASSWORD_CONFIRM_MISMATCH);
            }
            getResponseForPasswordChangeByAdmin(password, forgotPwdDigest, dm);
            response.put("message", "password change successfull.");
            return response;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
            throw e;
        }
    }

    /**
     * Calls the change-password endpoint and turns a "failure" reply into an exception. A reply
     * with "success" or with no result key returns without error.
     */
    private static void getResponseForPasswordChangeByAdmin(String password, String digest, ZDBDomainMap dm) throws ZDBException, Exception {
        String resp = DMLoginAction.changepass(password, digest, dm);
        resp = resp.trim();

        JSONObject errResp = null;
        try {
            errResp = new JSONObject(resp);
        } catch (Exception e) {
            throw new ZDBException(CustomDomainErrorCodes.FORGOT_PWD_PARSER_ERROR, null, e.getCause(), resp);
        }
        if (errResp.has("result")) {
            String error = (String) errResp.get("result");
            if ("failure".equals(error)) {
                String cause = (String) errResp.get("cause");
                // Known service error texts are shortened to readable messages; any other cause is
                // passed through unchanged inside the exception.
                if (cause.contains("ResourceException: PP109: ResourceException: PP109: Password should be in mixed case")) {
                    cause = "Password should be in mixed case";
                } else if (cause.contains("ResourceException: PP108: ResourceException: PP108: Numeric characters in password is less than the required length")) {
                    cause = "Numeric characters in password is less than the required length";
                } else if (cause.contains("ResourceException: PP103: ResourceException: PP103: Password present in the password history")) {
                    cause = "Password present in the password history";
                } else if (cause.contains("ResourceException: Z101: java.lang.Exception: method :: PasswordHandler.digestChangeUserPassword ; HandlerInfo :: ActionType :: PRE;")
                        || cause.contains("ResourceException: PP104: ResourceException: PP104: Password is same as loginname")) {
                    cause = "Password should not be same as your username or part of e-mail address";
                }
                throw new ZDBException(CustomDomainErrorCodes.FORGOT_PWD_USER_INPUT_INVALID, new Object[]{cause}, null, resp);
            }
        }
    }

    public static ZDBDomainMap checkAndThrowUserManagementAvailableForAdmin(ZDBRequest req) throws Exception {
        long zuid = req.getZUID();
        // Requires both enabled portal-admin status and the per-user
        // enable_user_management_for_domain_admin setting. The admin's first cached domain map is
        // returned; an empty list makes get(0) throw.
        if (isClientPortalAdmin(zuid, req) == true && ZDBGlobalSettings.isNewImplmn(zuid, "enable_user_management_for_domain_admin")) {
            List<ZDBDomainMap> domainMapsForZuid = ZDBDomainAPI.getDomainMapsForZuid(zuid);
            return domainMapsForZuid.get(0);
        }
        throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), ""}, new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
    }

    /**
     * Changes another portal user's display name. The captcha is checked before admin permission,
     * and the user is found by email within the admin's portal.
     */
    public static String changeDisplayNameByAdmin(ZDBRequest req, String emailId, String newdisplayname, String digest, String captchaval) throws Exception {

        AuthAPI authApi = IAMProxy.getInstance().getAuthAPI();
        if (!authApi.verifyCAPTCHA(digest, captchaval)) {
            throw new ZDBException(CustomDomainErrorCodes.HIP_IMAGE_MISMATCH);
        }
        ZDBDomainMap dm = ZDBDomainAPI.checkAndThrowUserManagementAvailableForAdmin(req);
        Long zuId = ZRClientPortalAPI.getZUIDFromEmailId(emailId, dm.getZAID());
        User currentUser = IAMUtil.getCurrentUser();
        User dummyUser = ZDBZIDUtil.getIamUser(zuId);
        // The identity service user is switched to the target user for the change, and the finally
        // block restores the caller even when the change throws.
        IAMUtil.setCurrentUser(dummyUser);
        boolean result;
        try {
            result = IAMProxy.getInstance().getUserAPI().changeProfile(zuId, newdisplayname, " ", "null", null, 0);
        } finally {
            IAMUtil.setCurrentUser(currentUser);
        }
        return result ? "success" : "failed";
    }

    public static String changeDisplayNameByUser(ZDBRequest req, String newdisplayname) throws Exception {
        ZDBDomainAPI.checkAndThrowAccountManagementAvailbleForCPUsers(req);
        boolean result = false;
        try {
            result = IAMProxy.getInstance().getUserAPI().changeProfile(req.getZUID(), newdisplayname, " ", "null", null, 0);
            return result ? "success" : "failed";
        } catch (IAMException ex) {
            return ex.getErrorDescription();
        }
    }

    public static String changePasswordByUser(ZDBRequest req, String oldPassword, String newPassword, String repassword) throws Exception {
        ZDBDomainAPI.checkAndThrowAccountManagementAvailbleForCPUsers(req);
        // The mismatch check applies only when both passwords are non-null.
        if (repassword != null && newPassword != null && !repassword.equals(newPassword)) {
            throw new ZDBException(CustomDomainErrorCodes.PASSWORD_CONFIRM_MISMATCH);
        }
        ZDBDomainMap dm = req.getDomainMap();
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(dm.getZAID());
        boolean status = false;
        try {
            status = cpi.changePassword(dm.getZAID(), req.getZUID(), oldPassword, newPassword);
            return status ? "password change successfull." : "password change failed.";
        } catch (IAMException ex) {
            return ex.getErrorDescription();
        }
    }

    /**
     * Allows the operation when the request's domain map reports a custom domain; any other map
     * throws a permission error.
     */
    public static ZDBDomainMap checkAndThrowAccountManagementAvailbleForCPUsers(ZDBRequest req) throws Exception {
        ZDBDomainMap dm = req.getDomainMap();
        if (dm.isCustomDomain() == true) {
            return dm;
        }
        throw new ZDBException(ZDBSecurityErrorCodes.NOT_PERMITTED_OPERATION, new Object[]{ZDBSecurityAPI.getFullName(), I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), ""}, new ZDBException(ZDBSecurityErrorCodes.PERMISSION_DENIED_FOR_DOMAINUSER, null, null));
    }

    public static String setTimeZoneForClientPortalUser(String timeZone, ZDBRequest req) throws Exception {
        ZDBDomainAPI.checkAndThrowAccountManagementAvailbleForCPUsers(req);
        User currentUser = IAMUtil.getCurrentUser();
        // Keeps the current user's country and language and replaces only the time zone.
        java.lang.Boolean status = IAMProxy.getInstance().getUserAPI().changeLocale(req.getZUID(), currentUser.getCountry(), currentUser.getLanguage(), timeZone);
        return status.toString();
    }

    public static String setLanguageForClientPortalUser(String languageCode, ZDBRequest req) throws Exception {
        ZDBDomainAPI.checkAndThrowAccountManagementAvailbleForCPUsers(req);
        User currentUser = IAMUtil.getCurrentUser();
        // Keeps country and time zone and replaces only the language.
        java.lang.Boolean status = IAMProxy.getInstance().getUserAPI().changeLocale(req.getZUID(), currentUser.getCountry(), languageCode, currentUser.getTimezone());
        return status.toString();
    }

    public static String deleteUserFromClientPortalByAdmin(ZDBRequest req, String emailId) throws Exception {
        ZDBDomainMap dm = ZDBDomainAPI.checkAndThrowUserManagementAvailableForAdmin(req);
        ArrayList<Long> zuidList = new ArrayList<Long>();
        zuidList.add(ZRClientPortalAPI.getZUIDFromEmailId(emailId, dm.getZAID()));
        // The user is first removed from analytics billing by ZUID, with no email-only entries,
        // and then deleted from the portal by email.
        ZDBPaymentAPI.deleteUsers(new ArrayList(), zuidList, req, req.getZUID(), dm.getZAID());
        ClientPortalAPI cpi = IAMProxy.getInstance().getClientPortalAPI(dm.getZAID());
        boolean status = cpi.deleteUser(dm.getZAID(), emailId);

        return status ? "User deleted successfull." : "User deletion failed.";
    }

    public static ArrayList<Object[]> dmPropInfo(String prop, String criteria) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBDKIMINFO", new Object[][]{{"PROP", prop}, {"CRITERIA", criteria}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(ZDBSecurityAPI.SHAREINFONAMESPACEZSOID));
    }

    /**
     * Converts each row from dmPropInfo into JSON. Column 0 is sent as a string id, column 4 is
     * resolved to an admin email, and columns 5-7 become status, property value and support email.
     */
    public static JSONArray getDMPropInfo(String prop, String criteria) throws Exception {
        ArrayList<Object[]> list = dmPropInfo(prop, criteria);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = new JSONObject();
            Object[] objArr = list.get(i);
            obj.put("Domain_ID", String.valueOf(objArr[0]));
            obj.put("Domain_Name", objArr[1]);
            obj.put("Domain_Type", objArr[2]);
            obj.put("Created_Time", objArr[3]);
            obj.put("Admin_ZUID", objArr[4]);
            obj.put("Admin_MailID", ZDBZIDUtil.getEmailIdFromZUID((Long) objArr[4]));
            obj.put("Status", objArr[5]);
            obj.put("Property_Value", objArr[6]);
            obj.put("Support_MailID", objArr[7]);
            arr.put(obj);
        }
        return arr;
    }

     /**
      * Scans only the plugin cache for the map whose INSTANCE equals the argument. The loop keys
      * are domain names; null is returned when nothing matches.
      */
     public static ZDBDomainMap getDomainMapFromPluginInstance (String instance) throws Exception{
       
        HashMap<String, ZDBDomainMap> zaIdVsDomainMap = new HashMap<String, ZDBDomainMap>();
        zaIdVsDomainMap.putAll(getPluginDMMaps());

        for (String zaId: zaIdVsDomainMap.keySet()) {
            ZDBDomainMap dm = zaIdVsDomainMap.get(zaId);
            if (dm.domainMap.get("INSTANCE").equals(instance)) {
                return dm;
            }

        }
        return null;
   
}

    public static ZDBDomainMap getPluginDomainMapFromAdminEmail(String email) throws Exception {
         
        HashMap<String, ZDBDomainMap> zaIdVsDomainMap = new HashMap<String, ZDBDomainMap>();
        zaIdVsDomainMap.putAll(getPluginDMMaps());

        for (String zaId: zaIdVsDomainMap.keySet()) {
            ZDBDomainMap dm = zaIdVsDomainMap.get(zaId);
            // Exact, case-sensitive email match against each cached plugin domain's admin.
            if (dm.getDMAdminMailId().equals(email)) {
                return dm;
            }

        }
        return null;
    }
    
    /**
     * Lists the portal's users for the admin and splits them for deletion: rows whose ZUID column
     * holds -10 are passed by email (column 0), all others by ZUID (column 3).
     */
    public static void deleteCDMUsersInAnalytics(long adminZuid, Long ownerSoid, String zaid, ZDBRequest req) throws Exception {

        String userListQry = SQLQueryAPI.getSQLString("ZAGetUserList", new Object[][]{{"OWNER_ZUID", adminZuid}, {"ZAID", zaid}});
        ArrayList<Object[]> userList = SQLQueryAPI.getAsListOfArray(userListQry, new RptSQLAdapter(String.valueOf(ownerSoid)));
        ArrayList<String> nonPresentEmailsList = new ArrayList<>();
        ArrayList<Long> clientPortalUserList = new ArrayList<>();
        for (Object[] user : userList) {
            long zuid = (long) user[3];
            String email = (String) user[0];
            LOGGER.log(Level.INFO, "Going to delete entry => {0} : {1}", new Object[]{email, zuid});
            if (zuid == -10) {
                nonPresentEmailsList.add(email);
            } else {
                clientPortalUserList.add(zuid);
            }
        }
        ZDBPaymentAPI.deleteUsers(nonPresentEmailsList, clientPortalUserList, req, adminZuid, zaid);
    }

    public static void deleteDBIPConfig(Long ownerZuid, Long ownerSoid) throws Exception {
        // Does nothing when the owner has no databases. Otherwise the allowed-IP rows are deleted
        // first and then the IP config rows, both in the owner's service-org namespace.
        List dbList = ZDBUserDBDetails.getDBListForAnUser(ownerZuid);
        if (dbList.isEmpty()) {
            return;
        }

        String delIPQry = SQLQueryAPI.getSQLString("ZADelDBAllowedIP", new Object[][]{{"DBIDS", dbList}});
        SQLQueryAPI.executeUpdate(delIPQry, new RptSQLAdapter(String.valueOf(ownerSoid)));
        String delDBIPConfigQry = SQLQueryAPI.getSQLString("ZADelDBIPConfig", new Object[][]{{"DBIDS", dbList}});
        SQLQueryAPI.executeUpdate(delDBIPConfigQry, new RptSQLAdapter(String.valueOf(ownerSoid)));
    }

    public static void extendCDMTrialDays(Long domainId, int extendDays) throws Exception {
        // Adds whole days to the cached trial end; for example, 5 days adds 432000000 ms. The
        // status is set to 1, and the domain must be cached with a numeric CD_TRIAL_END_DATE.
        long trialExtendDaysInMilli = TimeUnit.DAYS.toMillis(extendDays);
        ZDBDomainMap dmMap = ZDBDomainAPI.getDomainMap(domainId);
        long trialEndTime = (long) dmMap.domainMap.get("CD_TRIAL_END_DATE") + trialExtendDaysInMilli;
        String wlTrialEndDateUpdateQry = SQLQueryAPI.getSQLString("UpdateWLTrialExpiredTime", new Object[][]{{"TRIAL_END_DATE", trialEndTime}, {"DMID", domainId}, {"STATUS", 1}});
        SQLQueryAPI.executeUpdate(wlTrialEndDateUpdateQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void enableCDMTrial(Long domainId) throws Exception {
        long trialStartTime = System.currentTimeMillis();
        // The trial ends 15 days, or 1296000000 ms, after now and is inserted with status 0.
        long trialEndTime = trialStartTime + TimeUnit.DAYS.toMillis(15L);
        String wlTrialUpdateQry = SQLQueryAPI.getSQLString("InsertWLTrialDetails", new Object[][]{{"TRIAL_START_DATE", trialStartTime}, {"TRIAL_END_DATE", trialEndTime}, {"DMID", domainId}, {"STATUS", 0}});
        SQLQueryAPI.executeUpdate(wlTrialUpdateQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void changeCDMTrialStatus(Long domainId, int status) throws Exception {
        String wlTrialStatusUpdateQry = SQLQueryAPI.getSQLString("UpdateWLTrialStatus", new Object[][]{{"STATUS", status}, {"DMID", domainId}});
        SQLQueryAPI.executeUpdate(wlTrialStatusUpdateQry, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void changeCDMStatus(Long domainId, boolean status) throws Exception {

        // Builds criteria text such as "STATUS=true" for the same UpdateDMInfo template used by
        // updateDomainDetails.
        String criteria = "STATUS=" + status;
        SQLQueryAPI.executeUpdate("UpdateDMInfo", new Object[][]{{"CRITERIA", criteria}, {"DMID", domainId}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void deleteCDMFiles(Long domainId) throws Exception {
        // Removes every DFS file row of the domain in one statement.
        SQLQueryAPI.executeUpdate("DeleteAllDMFiles", new Object[][]{{"DMID", domainId}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void deleteCDMEntryInAnalytics(long adminZuid) throws Exception {
        // Deletes the custom domain rows selected by owner ZUID, not by domain id.
        SQLQueryAPI.executeUpdate("ZRCustomDomainDelQry", new Object[][]{{"OWNER_ZUID", adminZuid}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

    public static void deleteTrialCDMEntry(Long domainId) throws Exception {
        // Deletes the domain's trial row by domain id.
        SQLQueryAPI.executeUpdate("DeleteWLTrialDetails", new Object[][]{{"DMID", domainId}}, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
    }

}
