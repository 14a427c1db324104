/*
 * Builds the HTML and JavaScript snippets that load a page's scripts, stylesheets and SVG images
 * from a static host. Each module is served either as one compressed bundle or as one entry per
 * file named in a plain-text list under conf/fileslist. Each module constant pairs a lookup name,
 * a list file and a bundle name. getScriptInclude and getCssInclude turn these into tags, while
 * getLzLoadSnippet, getLzLoadSnippetCSS and getLzLoadSVGImages turn them into assignments on
 * ZDBLazyLoadUtil maps. URL prefixes depend on the request scheme, on-premise builds, development
 * mode and custom-domain settings, and file names pass through hash maps loaded from clienthashing
 * JSON. Finished snippets are cached in static maps and per-module tables; initialize must run
 * first, and checkAndUpateVersionNHashMap swaps in a new version or hash map from Redis and
 * empties those caches.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Use this util to to get the list of js and css included in the project
 */
public class FilesListUtil
{
    private static Logger logger =  Logger.getLogger(FilesListUtil.class.getName());
    /**
     * Directory holding the list files, set by initialize to server.dir plus /conf/fileslist;
     * every list path below is built on it, so it is null until initialize runs.
     */
    private static String     confPath;
    /**
     * Path segment placed after the host in asset URLs: empty in development mode or when no
     * version is configured, otherwise the version followed by a slash, e.g. "v7/".
     */
    public static String jsVersion;
    public static String cssVersion;
    /**
     * Hosts read from properties in initialize; the cdm pair serves custom domains with a custom
     * static domain enabled, the plain pair serves normal domains outside development mode.
     */
    public static String cssHost ;
    public static String jsHost ;
    private static String cdmJSHost ;
    private static String cdmCSSHost ;
    /**
     * When true each module is served as its single bundle; when false every file in its list is
     * emitted separately.
     */
    public static boolean useCompression;
    /**
     * Suffix of the current hash JSON file names, taken from the staticVersion entry of the main
     * hash map; getHashMapJSON inserts it into the file name, so it is null during the first load
     * in initialize.
     */
    public static String hashJSONFilename;
    /**
     * Maps a static file path to its hashed path; getHashedURL falls back to the plain name when
     * this map is null or lacks the entry.
     */
    public static JSONObject hashJSON;
    public static JSONObject geoHashJSON;
    /**
     * Lazy-load CSS snippets for http requests, keyed first by whether the request came through a
     * custom domain and then by font name; the https twin follows. Both are created in initialize
     * and emptied by checkAndUpateVersionNHashMap.
     */
    public static Map<Boolean, Map<String,String>> httpCSSModuleString;
    public static Map<Boolean, Map<String,String>> httpsCSSModuleString;
    /**
     * Whole JS lazy-load snippet per custom-domain flag, one map per scheme.
     */
    public static Map<Boolean, String> httpLz;
    public static Map<Boolean, String> httpsLz;
    /**
     * Every JSModule and CssModule constructor adds itself to these sets so a version change can
     * clear each module's cache. They must stay declared above the module constants: static fields
     * initialize in source order, and a constant created first would find its set still null.
     */
    public static Set<JSModule> listOfJSModules = new HashSet<>();
    public static Set<CssModule> listofCSSModules = new HashSet<>();

    /**
     * Each constant takes the name used as its key in the lazy-load mjs map, a list file under
     * confPath naming its individual scripts, and the bundle under compressed/ used when
     * useCompression is set. All use the three-argument constructor, so isJSModule stays null and
     * their tags get type='text/javascript'.
     */
    public static final JSModule COMMONTHIRDPARTY = new JSModule("TPVendors", "jslist_tp.txt","ZRVendors.js");
    public static final JSModule CHARTTHIRDPARTY = new JSModule("ChartTPVendors", "jslist_charttp.txt","ZRChartVendors.js");
    public static final JSModule INITIALJS = new JSModule("ZDBInitialLoad", "jslist_oldUIInitial.txt","ZDBInitialLoad.js");
    public static final JSModule SECONDARYJS = new JSModule("ZDBSeondaryLoad", "jslist_secondary.txt","ZDBSecondaryLoad.js");
    public static final JSModule HOME_JS = new JSModule("ZRSHome", "jslist_home.txt","ZRSHome.js");
    public static final JSModule HOME_JS_NEW = new JSModule("ZRSHome_NEW", "jslist_home_new.txt","ZRSHome_NEW.js");
    public static final JSModule INITIALNEWLAYOUTJS = new JSModule("ZDBInitialNewLayout", "jslist_initial4NewUI_New.txt","ZDBInitialLoadNewUI_New.js");
    public static final JSModule SECONDARYNEWJS = new JSModule("ZDBSeondaryLoadNew", "jslist_secondary_New.txt","ZDBSecondaryLoad_New.js");
    public static final JSModule WLHOME_JS = new JSModule("WLHomePage", "jslist_initialWLHome.txt","WLHomePage.js");
    public static final JSModule HOME_TEMPLATE = new JSModule("ZRSHome_TEMPLATE", "jslist_hometemplate.txt","ZRSHome_TEMPLATE.js");
    public static final JSModule DATASHEET_TEMPLATE = new JSModule("ZRSDatasheet_TEMPLATE", "jslist_datasheettemplates.txt","ZRSDatasheet_TEMPLATE.js");
    public static final JSModule ZROP_SETTINGS_TEMPLATE = new JSModule("ZROPSettings_TEMPLATE", "jslist_zrop_settingstemplates.txt","ZROPSettings_TEMPLATE.js");
    public static final JSModule ZRSGSDLG = new JSModule("ZRSGSDlg", "jslist_gsdlg.txt","ZRSGSDlg.js");
    public static final JSModule INITIALZROPSETTINGSJS = new JSModule("ZROPSettings", "jslist_zropsettingsjs.txt","ZROPSettings.js");
    public static final JSModule ERDGJS = new JSModule("ERDGJS", "jslist_ERDG.txt","ZRErdg.js");
    public static final JSModule GRIDJS = new JSModule("ZDBGridList", "jslist_grid.txt","ZDBGridView.js");
    public static final JSModule DASHBOARDJS = new JSModule("ZDBDashEdit", "jslist_dashedit.txt","ZDBDashEditCompressed.js");
    public static final JSModule DASHBOARDEDIT = new JSModule("ZRDashboardEdit", "jslist_zrdashedit.txt","ZRDashEditCompressed.js");
    public static final JSModule ANALYSISVIEWJS = new JSModule("ZDBAnalysisViewList", "jslist_analysisview.txt","ZDBAnalysisViewMode.js");
    public static final JSModule ANALYSISEDITJS = new JSModule("ZDBAnalysisEditList", "jslist_analysisedit.txt","ZDBAnalysisEditMode.js");
    public static final JSModule EXPORTNSHARE = new JSModule("ZDBExportNShare", "jslist_exportnsharing.txt","ZDBExportNShare.js");
    public static final JSModule CHARTSETTINGS = new JSModule("ZDBChartSetting", "jslist_chartsettings.txt","ZDBChartSettings.js");
    public static final JSModule EMBEDFEEDBACK = new JSModule("ZDBEmbedFeedback", "jslist_embedfeedback.txt","ZDBEmbedFeedback.js");
    public static final JSModule VMFILTERLIST = new JSModule("ZAVMFilterList", "jslist_vmfilterlist.txt","ZAVMFilterCompressed.js");
    public static final JSModule PRICINGJSLIST = new JSModule("ZRPricingList", "jslist_pricing.txt","ZRPricingCompressed.js");
    public static final JSModule PRICINGJSLIST_NEW = new JSModule("ZRPricingList_New", "jslist_pricing_new.txt","ZRPricing_New.js");
    public static final JSModule SAMPLEDBJS = new JSModule("ZRSampleDBList", "jslist_sampledblist.txt","ZRSampleDB.js");
    public static final JSModule DASHBOARDVIEW = new JSModule("ZRDashboardView", "jslist_dashboardview.txt","ZRDashboardViewStyles.js");
    public static final JSModule DASHBOARDVIEWNEW = new JSModule("ZRDashboardViewNEW", "jslist_zrdashviewlist.txt","ZRDashboardViewNEW.js");
    public static final JSModule WIDGET_EDIT_LIST = new JSModule("WidgetEditList", "jslist_widgetedit.txt","WidgetEdit.js");
    public static final JSModule WIDGET_VIEW_LIST = new JSModule("WidgetViewList", "jslist_widgetview.txt","WidgetView.js");
    public static final JSModule ANALYSISVIEWFIELDS = new JSModule("ZAAnalysisFields", "jslist_analysisviewfields.txt","ZAAnalysisFields.js");
    public static final JSModule AJAXAPILIST = new JSModule("ZRAjaxAPIList", "jslist_ajaxframeworklist.txt","ZRAjaxAPI.js");
    public static final JSModule QUERYEDITOR = new JSModule("ZRQueryEditor", "jslist_queryeditor.txt","ZRQueryEditor.js");
    public static final JSModule ZRJSCHARTSLIST = new JSModule("ZRJSChartsList", "jslist_zohocharts.txt","ZRJSCharts.js");
    public static final JSModule SCREENGRABBER = new JSModule("ZRScreenGrabber", "jslist_screengrabber.txt","ZRScreenGrabber.js");
    public static final JSModule CUSTOMSORT = new JSModule("ZRCustomSort", "jslist_customsort.txt","ZRCustomSort.js");
    public static final JSModule FORMULASUGGESTION = new JSModule("ZDBFormulaSuggestion", "jslist_FormulaSuggestion.txt","ZDBFormulaSuggestion.js");
    public static final JSModule REMOTEDB = new JSModule("ZRRemoteDB", "jslist_remotedb.txt","ZRRemoteDB.js");
    public static final JSModule CONNECTORS = new JSModule("ZRIntegConnectors", "jslist_connectors.txt","ZRIntegConnectors.js");
    public static final JSModule IMPORT_JS_NEW = new JSModule("ZRSImport_NEW", "jslist_import_new.txt","ZRSImport_NEW.js");
    public static final JSModule QUERYTABLE_COLUMNS = new JSModule("ZRQueryTblColumns", "jslist_QueryTblColumn.txt","ZRQueryTblColumns.js");
    public static final JSModule DATA_TYPE_OPTIONS = new JSModule("DatatypeOptions", "jslist_datatypeoptions.txt","DatatypeOptions.js");
    public static final JSModule ZRSAUTO_REPORTS_DLG = new JSModule("ZRSAutoReportsDlg", "jslist_ZRSAutoReportsDlg.txt","ZRSAutoReportsDlg.js");
    public static final JSModule FULL_PAGE_ERROR = new JSModule("FullPageError", "jslist_zdbfullpgerr.txt","FullPageError.js");
    public static final JSModule NEW_QUERY_TEMP = new JSModule("queryTable", "jslist_queryTable.txt","queryTable.js");
    public static final JSModule PUBLICDBJS = new JSModule("ZRPublicDBList", "jslist_publicdb.txt","ZRPublicDB.js");
    public static final JSModule TOURJS = new JSModule("ZRProductTour", "jslist_tour.txt","ZRProductTour.js");
    public static final JSModule JS_SHARING_MODULE = new JSModule("JS_SHARING_MODULE", "jslist_sharingmodule.txt","SharingModule.js");
    public static final JSModule ALERTJS = new JSModule("Alert", "jslist_alert.txt","Alert.js");
    public static final JSModule CUSTOM_GEOCODE = new JSModule("ZRCustomGeocodeList", "jslist_customgeocode.txt","ZRCustomGeocode.js");
    public static final JSModule DASHSETTINGS = new JSModule("ZDBDashSetting", "jslist_dashsettings.txt","DashSettings.js");
    public static final JSModule HOME_DASHBOARD_TEMPLATE = new JSModule("ZRSHomeDashboard_TEMPLATE", "jslist_homedashboardtemplate.txt","ZRSHomeDashboard_TEMPLATE.js");
    public static final JSModule HOME_DASHBOARD = new JSModule("ZRSHomeDashboard", "jslist_homedashboard.txt","ZRSHomeDashboard.js");
    public static final JSModule COMMENTING_JS = new JSModule("ZRCommenting", "jslist_commenting.txt","ZRCommenting.js");
    public static final JSModule VIEWFORMULAJS = new JSModule("ViewFormula", "jslist_viewformula.txt", "ViewFormula.js");
    public static final JSModule SNAPSHOTJS = new JSModule("Snapshot", "jslist_snapshot.txt", "Snapshot.js");
    public static final JSModule EMAIL_SETTINGS_LIST = new JSModule("ZADKIMEmailSettings", "jslist_emailsettings.txt","ZADKIMEmailSettings.js");
    public static final JSModule GALLERY_VIEW_LIST_JS = new JSModule("ZRGalleryList", "jslist_gallery.txt", "ZRGalleryList.js");
    
    /**
     * Stylesheet modules: the bundle is looked up under themes/common/styles/<font>/ by most
     * snippets, or directly under themes/common/ for lazy-load entries built without the theme and
     * font directories.
     */
    public static final CssModule CSSLIST_DB = new CssModule("CSSLIST_DB","csslist_db.txt","db_new.css");
    public static final CssModule CSSLIST_DB_LAYOUT2 = new CssModule("CSSLIST_DB_LAYOUT2","csslist_db_layout2.txt","db_layout2.css");
    public static final CssModule CSSLIST_HOME = new CssModule("CSSLIST_HOME", "csslist_home.txt","home.css");
    public static final CssModule CSSLIST_HOME2 = new CssModule("CSSLIST_HOME2", "csslist_home2.txt", "home2.css");
    public static final CssModule CSSLIST_HOME_NEW = new CssModule("CSSLIST_HOME_NEW", "csslist_home_new.txt","home_new.css");
    public static final CssModule CSSLIST_HOME_IMPORT_NEW = new CssModule("CSSLIST_HOME_IMPORT_NEW", "csslist_import_new.txt","home_new2.css");
    public static final CssModule CSSLIST_WLHOME = new CssModule("WLHOMEPAGE","csslist_initialWLHome.txt","WLhomepage.css");
    public static final CssModule CSSLIST_PRICING_NEW = new CssModule("CSSLIST_PRICING_NEW","csslist_pricing_new.txt","pricing_new.css");
    public static final CssModule CSSLIST_IPADSTYLES = new CssModule("CSSLIST_IPADSTYLES","csslist_ipadStyles.txt","iGridStyles.css");
    public static final CssModule CSSLIST_SAMPLEDB = new CssModule("CSSLIST_SAMPLEDB","csslist_sampledb.txt","ZDBSampleDB.css");
    public static final CssModule CSSLIST_PUBLICDB = new CssModule("CSSLIST_PUBLICDB","csslist_publicdb.txt","ZDBPublicDB.css");
    public static final CssModule EMBEDFEEDBACKLIST= new CssModule("CSSLIST", "embedfeedbacklist.txt", "embedfeedbacklist.css");
    public static final CssModule CSSLIST_QUERYEDITOR = new CssModule("CSSLIST_QUERYEDITOR","csslist_queryeditor.txt","queryeditor_style/ZRQueryEditor.css");
    public static final CssModule CSSLIST_GRIDSTYLES = new CssModule("CSSLIST_GRIDSTYLES","csslist_gridstyles.txt","DB_ZDBGridStyles.css");
    public static final CssModule CSSLIST_ANALYSISVIEWSTYLES = new CssModule("CSSLIST_ANALYSISVIEWSTYLES","csslist_analysisview.txt","DB_ZDBAnalysisViewStyles.css");
    public static final CssModule CSSLIST_DASHBOARDSTYLES = new CssModule("CSSLIST_DASHBOARDSTYLES","csslist_dashboardstyles.txt","DB_ZDBDashboardStyles.css");
    public static final CssModule CSSLIST_VMFILTERSTYLES = new CssModule("CSSLIST_VMFILTERSTYLES","csslist_vmfilterstyles.txt","DB_ZDBVMFilterStyles.css");
    public static final CssModule CSSLIST_FORMULASUGGESTION = new CssModule("CSSLIST_FORMULASUGGESTION","csslist_FormulaSuggestion.txt","formulaSuggestion/ZDBFormulaSuggestion.css");
    public static final CssModule CSSLIST_REPLICATION = new CssModule("CSSLIST_REPLICATION","csslist_replicationlist.txt","DB_CSSReplicationlist.css");
    public static final CssModule CSSLIST_COMMON = new CssModule("CSSLIST_COMMON","csslist_common.txt","DB_Common.css");
    public static final CssModule CSSLIST_THEMES = new CssModule("CSSLIST_THEMES","csslist_themes.txt","ZRThemesList.css");
    public static final CssModule CSSLIST_REBRAND = new CssModule("CSSLIST_REBRAND","csslist_rebrand.txt","rebrand.css");
    public static final CssModule CSSLIST_ZCOMPONENTS = new CssModule("CSSLIST_ZCOMPONENTS","csslist_zohocomponents.txt","zcomponents/zcomponents.css");
    public static final CssModule CSSLIST_DASHBOARDLAYOUTSTYLES = new CssModule("CSSLIST_DASHBOARDLAYOUTSTYLES","csslist_dashboardlayout.txt","dashboardLayout.css");
    public static final CssModule CSSLIST_TOUR = new CssModule("CSSLIST_TOUR","csslist_tour.txt","ZRProductTour.css");
    public static final CssModule CSSLIST_HOME_DASHBOARD = new CssModule("CSSLIST_HOME_DASHBOARD","csslist_home_dashboard.txt","home_dashboard.css");
    public static final CssModule CSSLIST_COMMENTING = new CssModule("CSSLIST_COMMENTING","csslist_commenting.txt","commenting.css");
    /**
     * Only carries a list file; SVGModule is not added to either module set, and the SVG snippet
     * is rebuilt on every call, so there is no cache to clear.
     */
    public static final SVGModule SVGLIST_COMMON = new SVGModule("SVGLIST_COMMON", "svgimagelist.txt");
    public static final CssModule CSSLIST_GALLERY = new CssModule("CSSLIST_GALLERY","csslist_gallery.txt","ZRGalleryList.css");
    
    /**
     * Maps a font name to a column of a CssModule snippet table. getCssInclude unboxes this
     * lookup, so a font name outside f1, f2 and f3 yields a null lookup and a NullPointerException
     * there.
     */
    public static final Map<String,Integer> FONTNAMEMAP = Collections.unmodifiableMap(new HashMap<String, Integer>(){
        {
            put("f1",0);
            put("f2",1);
            put("f3",2);
        }
    });

    /**
     * Must run before any snippet method: it sets confPath, the version segments, the hosts and
     * the compression flag, and creates the four shared caches that the lazy-load methods
     * dereference. Outside development mode the version getters also publish the configured
     * version to Redis, and both hash maps are read from local disk; a failure there is only
     * logged, and any map not yet assigned stays null so its lookups return plain file names.
     */
    public static void initialize() throws Exception
    {
        confPath = AppResources.getProperty("server.dir") + "/conf/fileslist";
        jsVersion = ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "" : getJSStaticVersion();
        cssVersion = ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "" : getCSSStaticVersion();
        cssHost = AppResources.getProperty("static.css.host");
        jsHost = AppResources.getProperty("static.js.host");
        cdmJSHost = AppResources.getProperty("cdm.static.js.host");
        cdmCSSHost = AppResources.getProperty("cdm.static.css.host");
        useCompression = AppResources.getBoolean("use.compression");
        // The slash is appended only to a non-empty version, e.g. "v7" becomes "v7/" while ""
        // stays "", so joining host, "/", version and path never produces a doubled slash.
        jsVersion = jsVersion != null && jsVersion.length() > 0 ? jsVersion + "/" : "";
        cssVersion = cssVersion != null && cssVersion.length() > 0 ? cssVersion + "/" : "";
        if(!ZDBContentCacheServlet.ISDEVELOPMENTMODE){
            try {
                // Loaded while hashJSONFilename is still null, so the files read are hashes.json
                // and geohashes.json; the staticVersion entry then becomes the suffix used for
                // later loads over the network.
                hashJSON = getHashMapJSON(true);
                geoHashJSON = getHashMapJSON(true, false);
                // If staticVersion is absent, get returns null and toString throws into the catch
                // below, leaving both maps assigned but hashJSONFilename null.
                hashJSONFilename = hashJSON.get("staticVersion").toString();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Error while initiating fileslistutil", e);
            }
        }
        // Each call installs fresh empty maps, so any shared lazy-load snippets built earlier are
        // dropped; the per-module tables are not touched here.
        httpCSSModuleString = new HashMap<>();
        httpsCSSModuleString = new HashMap<>();
        httpLz = new HashMap<>();
        httpsLz = new HashMap<>();
    }

    /**
     * Refreshes the version and hash maps from Redis. It does nothing in development mode or when
     * clientversion.appserver.mode is "true", the same mode in which the version getters never
     * touch Redis.
     */
    public static void checkAndUpateVersionNHashMap() throws Exception {
         Boolean isSubGrid = "true".equals(AppResources.getProperty("clientversion.appserver.mode", "false"));
         if (!ZDBContentCacheServlet.ISDEVELOPMENTMODE && !isSubGrid){
             Boolean reInitFilesListUtilsStaticVariables = false;

             //Load statis version from redis if changed
             String versionInRedis = RedisAPI.get(RedisConstants.GENERAL, "STATIC_VERSION");
             // A non-empty Redis value that differs from the stored jsVersion string replaces both
             // version segments, adding the trailing slash here as initialize does.
             if(versionInRedis != null && !versionInRedis.isEmpty() && !versionInRedis.equals(jsVersion)){
                 jsVersion = versionInRedis + "/";
                 cssVersion = versionInRedis + "/";
                 reInitFilesListUtilsStaticVariables = true;
             }

             // Load hashmaps from redis if changed
             String hashFileNameInRedis = RedisAPI.get(RedisConstants.GENERAL, "HASHJSON_FILEHASH");
             // Kept so that a failed fetch can restore the old suffix; the next poll then sees the
             // Redis value as new again and retries.
             String previousHashJSONFilename = hashJSONFilename;
                try {
                    if (hashFileNameInRedis != null && !hashFileNameInRedis.isEmpty()
                            && !hashFileNameInRedis.equals(hashJSONFilename)) {
                        // The suffix must be set before fetching, because getHashMapJSON builds
                        // the file name from hashJSONFilename; the download goes to the JS host
                        // under the jsVersion that may have just been updated above.
                        hashJSONFilename = hashFileNameInRedis;
                        JSONObject newHashJSON = getHashMapJSON(false);
                        JSONObject newGeoHashJSON = getHashMapJSON(false, false);
                        // Both maps are fetched before either is assigned, so a failure in the
                        // second fetch leaves the old pair in place rather than a mix of old and
                        // new.
                        hashJSON = newHashJSON;
                        geoHashJSON = newGeoHashJSON;
                        reInitFilesListUtilsStaticVariables = true;
                        // Records under this machine's IP address, in the Redis hash
                        // IP_TO_STATIC_VERSION, the new map's staticVersion joined by an
                        // underscore to jsVersion, e.g. "abc_v7/".
                        RedisAPI.hset(RedisConstants.GENERAL, "IP_TO_STATIC_VERSION",
                                InetAddress.getLocalHost().getHostAddress(), hashJSON.get("staticVersion").toString() + "_"  + jsVersion);
                    }
                }
                catch (Exception e) {
                    hashJSONFilename = previousHashJSONFilename;
                    logger.log(Level.SEVERE, "Error while initiating hash map", e);
                }

             //reload static variables if any one of version or hashmap changed alone
             if(reInitFilesListUtilsStaticVariables)
             {
                 // Emptying the per-module tables and the four shared maps makes the next request
                 // rebuild each snippet with the new version segment and hashed names.
                 listOfJSModules.forEach((jsModule) -> jsModule.clearHTMLSnippets());
                 listofCSSModules.forEach((cssModule) -> cssModule.clearCSSSnippets());
                 httpCSSModuleString.clear();
                 httpsCSSModuleString.clear();
                 httpLz.clear();
                 httpsLz.clear();
             }
         }
    }

    /**
     * Data shared by all module kinds: lookup name, list file name relative to confPath, bundle
     * name, and the script-type flag, which is null for a plain script, true for an ES module and
     * false for a nomodule fallback.
     */
    public static class FileModule {
       String name;
       String listFileName;
       String compressedFileName;
       Boolean isJSModule ;

        FileModule(String name, String listFileName,String compressedFileName,Boolean isJSModule)
        {
         this.name = name;
         this.listFileName = listFileName;
         this.compressedFileName = compressedFileName;
         this.isJSModule = isJSModule;
        }
    }

    /**
     * Script module holding a cache of its finished tags, filled on demand by getScriptInclude.
     */
    public static class JSModule extends FileModule {
        /**
         * Key is the request's custom-domain flag; the value holds the http tag at index 0 and the
         * https tag at index 1.
         */
        final Map<Boolean, String[]> htmlJSScriptSnippets = new HashMap();
        /**
         * Registers in listOfJSModules so checkAndUpateVersionNHashMap can clear this module's
         * cache.
         */
        JSModule(String name,String listFileName,String compressedFileName,Boolean isModule){
            super(name,listFileName,compressedFileName,isModule);
            listOfJSModules.add(this);
        }
        JSModule(String name,String listFileName,String compressedFileName){
            super(name,listFileName,compressedFileName, null);
            listOfJSModules.add(this);
        }

        /**
         * Custom domains without a custom static domain load from their own server host, which
         * varies by domain, so their tag is built on each call and never cached. All other
         * requests read the cache by custom-domain flag and scheme; e.g. an https request on a
         * normal domain reads key false, index 1.
         */
        public String getScriptInclude(boolean isHttps,ZDBRequest req) throws Exception{
            ZDBDomainMap dm = req.getDomainMap();
            Boolean isCustomDomain = dm.isCustomDomain();
            if (isCustomDomain){
                String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
                // The global setting is tested with contains, a substring match on the whole
                // string, so a "*" anywhere in it enables every custom domain.
                Boolean isCustomStaticDomainEnabled = dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*");
                if (!isCustomStaticDomainEnabled){
                    return FilesListUtil.getScriptInclude(this,isHttps,req);
                }
            }
            int schemePos = isHttps ? 1 : 0;
            String[] mappedString = htmlJSScriptSnippets.get(isCustomDomain);
            // A missing row gets a fresh two-slot array, stored in the map only after one of its
            // slots is filled below.
            if(mappedString == null) {
                mappedString = new String[2];
            }
            if(mappedString[schemePos] == null){
                // The lock serializes filling the slot and storing the row with clearHTMLSnippets,
                // which takes the same lock.
                synchronized(htmlJSScriptSnippets){
                    mappedString[schemePos] = FilesListUtil.getScriptInclude(this,isHttps,req);
                    htmlJSScriptSnippets.put(isCustomDomain, mappedString);
                }
            }
            return mappedString[schemePos];
        }
        public void clearHTMLSnippets(){
            synchronized(htmlJSScriptSnippets){
                htmlJSScriptSnippets.clear();
            }
        }
    }
    /**
     * Turns the module's list file name into a full path under confPath before delegating, which
     * is why the next method's listFileName is already a complete path.
     */
    private static String getScriptInclude(FileModule module,boolean isHttps,ZDBRequest req) throws Exception
   {
       return getScriptInclude(module.compressedFileName,confPath + "/" + module.listFileName,  isHttps,  req, module.isJSModule);
   }
    /**
     * Returns the script tag, based on compressed or not.
     * if compressed it will return path to compressedFile, else files in list file
     */
    public static String getScriptInclude(String compressedFileName, String listFileName,boolean isHttps,ZDBRequest req, Boolean isJSModule) throws Exception
   {
       if (useCompression) {
           StringBuilder snippetBuf = new StringBuilder();
           snippetBuf.append("<script crossorigin='anonymous' src='");
           snippetBuf.append(getJSPath(req)).append(getHashedURL("compressed/"+compressedFileName));
           snippetBuf.append(isJSModule != null ? isJSModule ? "' type='module'" : "' nomodule type='text/javascript'" : "' type='text/javascript'");
           snippetBuf.append("></script>\n");
           return snippetBuf.toString();
       }
       // Uncompressed mode emits one tag per listed file, joined by newlines, with the same type
       // attribute rules.
       return getScriptInclude(listFileName,req, isJSModule);
   }
    
    /**
     * Returns script tags for the files listed in the given list file, typed by isJSModule
     * @param listFileName - file path
     * @param isJSModule - true: ES2015 modules, false: scripts meant only for old browsers which do not support modules
     */
    private static String getScriptInclude(String listFileName,ZDBRequest req, Boolean isJSModule) throws Exception
    {
        // Prefix and suffix wrap each listed file name, so every file gets its own complete script
        // tag with the shared host and version.
        String prefix = "<script crossorigin='anonymous' src='" + getJSPath(req );
        String suffix = (isJSModule != null ? isJSModule ? "' type='module'" : "' nomodule type='text/javascript'" : "' type='text/javascript'")+"></script>";
        return getIncludeSnippet(prefix, listFileName, suffix, '\n');
    }

    /**
     * Takes the scheme from the request and goes through the module's cache.
     */
    public static String getScriptInclude(JSModule module,ZDBRequest req) throws Exception
    {
        return module.getScriptInclude(isHttps(req.getScheme()),req);
    }
    
    /**
     * Reads the list file whole and splits it on whitespace, so names may be one per line or
     * space-separated. Each token is wrapped in prefix and suffix, and tokens are joined by sep.
     * E.g. list "a.js b.js", prefix "'h/", suffix "'" and sep ',' give 'h/a.js','h/b.js'; an empty
     * file gives an empty string.
     */
    private static String getIncludeSnippet(String prefix, String listFileName, String suffix, char sep) throws Exception{
        String jsFiles = ZDBFileUtil.getFileAsString(listFileName);
        StringTokenizer strTok = new StringTokenizer(jsFiles);
        StringBuilder snippetBuf = new StringBuilder();
        boolean firstTime = true;
        while(strTok.hasMoreTokens()){
            if(!firstTime){
                snippetBuf.append(sep);
            }
            firstTime = false;
            snippetBuf.append(prefix).append(strTok.nextToken()).append(suffix);
        }
        return snippetBuf.toString();
    }
    
    
    public static String getJSPathForInternalThreadsAlone() throws Exception{
        StringBuilder sb = new StringBuilder();
        sb.append(ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "http://" : "https://");
        sb.append(getJSHostForInternalThreads());
        sb.append("/");
        sb.append(jsVersion);
        return sb.toString();
    }
    
    public static String getJSPath(ZDBRequest req) throws Exception{
        return getJSPath(req, true);
    }

    public static String getServerPath(ZDBRequest req) throws Exception{
        return getJSPath(req, false);
    }

    public static String getJSPath(ZDBRequest req, boolean includeServerPath) throws Exception{
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return "/";
        }
        boolean isHttps = isHttps(req.getScheme());
        return (isHttps?"https://":"http://")+getJSHost(req)+"/"+jsVersion;
    }

    public static String getLzLoadInclude(FileModule module,ZDBRequest req) throws Exception{
        String include = "mjs['"+module.name+"']=";
        String host = getJSPath(req);
        if(useCompression) {
            include += "'"+host+getHashedURL("compressed/"+module.compressedFileName)+"';";
        } else {
            include +='[' + getIncludeSnippet("'"+host, confPath+"/"+module.listFileName, "'", ',') +"];";
        }
        return include;
    }
        
    /**
     * Adds one mjs entry per file in jslist_all.txt so client code can also request single scripts
     * by file name.
     */
    private static String includeIndividualJsFileList(ZDBRequest req) throws Exception{
        String jsFiles = ZDBFileUtil.getFileAsString(confPath+"/jslist_all.txt");
        return includeIndividualJsFileList(jsFiles,req);
    }
    
    /**
     * Each token is keyed by its own file name. Outside development mode the URL part comes
     * from hashJSON.get(fileName), or the plain name when no hash map is loaded. A missing entry
     * has no fallback to the plain name as in getHashedURL.
     */
    private static String includeIndividualJsFileList( String jsFiles ,ZDBRequest req) throws Exception{
        StringTokenizer strTok = new StringTokenizer(jsFiles);
        StringBuilder strBuf = new StringBuilder();
        String fileName;
        String host = getJSPath(req);
        for(;strTok.hasMoreTokens();){
            fileName = strTok.nextToken();
            strBuf.append("mjs['").append(fileName).append("']='");
            // Development mode uses raw names; initialize never loads hashJSON there.
            if(ZDBContentCacheServlet.ISDEVELOPMENTMODE)
            {
                strBuf.append(host).append(fileName).append("';");
            }
            else
            {
                strBuf.append(host).append(hashJSON == null ? fileName : (String) hashJSON.get(fileName)).append("';");
            }
        }
        return strBuf.toString();
    }
    
    
    /**
     * Builds the script that fills ZDBLazyLoadUtil.moduleJSURLs with every lazy-loadable module.
     * The result is cached in httpLz or httpsLz by scheme and, within that map, by custom-domain
     * flag.
     */
    public static String getLzLoadSnippet(ZDBRequest req)throws Exception{
       
        Boolean isHTTPS = isHttps(req.getScheme());
        Map<Boolean, String> jsMap = isHTTPS ? httpsLz : httpLz;
       
        ZDBDomainMap dm = req.getDomainMap();
        Boolean isCustomDomain = dm.isCustomDomain();
        String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
        // The enable check runs only for custom domains; normal domains count as not enabled, yet
        // their snippet is still cached.
        Boolean isCustomStaticDomainEnabled = isCustomDomain ? (dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*")) : false;

        String include = jsMap.get(isCustomDomain);
        // A cached value is ignored for custom domains without a custom static domain, because
        // their URLs carry the domain's own host.
        if (isCustomDomain && !isCustomStaticDomainEnabled){
            include = null;
        }
        if ( include == null ){
            // JSPATH is set first so client code uses the same base as the module URLs that
            // follow.
            include = "ZDBGlobal.JSPATH='" + getJSPath(req) +"';\n";
            include +="var mjs = ZDBLazyLoadUtil.moduleJSURLs;\n";
            // Each module adds one line keyed by its name, so names must stay distinct: a later
            // assignment with the same key would overwrite an earlier one.
            include +=getLzLoadInclude( DASHBOARDJS ,req)+"\n";
            include +=getLzLoadInclude( DASHBOARDEDIT ,req)+"\n";
            include +=getLzLoadInclude( SECONDARYJS ,req)+"\n";
            include +=getLzLoadInclude( GRIDJS ,req)+"\n";
            include +=getLzLoadInclude( ANALYSISVIEWJS, req)+"\n";
            include +=getLzLoadInclude( EXPORTNSHARE, req)+"\n";
            include +=getLzLoadInclude( SCREENGRABBER, req)+"\n";
            include +=getLzLoadInclude( CHARTSETTINGS, req)+"\n";
            include +=getLzLoadInclude( ANALYSISEDITJS, req)+"\n";
            include +=getLzLoadInclude( EMBEDFEEDBACK, req)+"\n";
            include +=getLzLoadInclude( VMFILTERLIST, req)+"\n";
            include +=getLzLoadInclude( AJAXAPILIST, req)+"\n";
            include +=getLzLoadInclude( PRICINGJSLIST, req)+"\n";
            include +=getLzLoadInclude( PRICINGJSLIST_NEW, req)+"\n";
            include +=getLzLoadInclude( WIDGET_EDIT_LIST, req)+"\n";
            include +=getLzLoadInclude( WIDGET_VIEW_LIST, req)+"\n";
            include +=getLzLoadInclude( ANALYSISVIEWFIELDS, req)+"\n";
            include +=getLzLoadInclude( QUERYEDITOR, req)+"\n";
            include +=getLzLoadInclude( ERDGJS, req)+"\n";
            include +=getLzLoadInclude( ZRJSCHARTSLIST, req)+"\n";
            include +=getLzLoadInclude( DASHBOARDVIEW, req)+"\n";
            include +=getLzLoadInclude( DASHBOARDVIEWNEW, req)+"\n";
            include +=getLzLoadInclude( CUSTOMSORT, req)+"\n";
            include +=getLzLoadInclude( FORMULASUGGESTION, req)+"\n";
            include +=getLzLoadInclude( REMOTEDB,req)+"\n";
            include +=getLzLoadInclude( CONNECTORS,req)+"\n";
            include +=getLzLoadInclude( IMPORT_JS_NEW,req)+"\n";
            include +=getLzLoadInclude( HOME_TEMPLATE,req)+"\n";
            include +=getLzLoadInclude( ZROP_SETTINGS_TEMPLATE,req)+"\n";
            include +=getLzLoadInclude( ZRSGSDLG,req)+"\n";
            include +=getLzLoadInclude( DATASHEET_TEMPLATE,req)+"\n";
            include +=getLzLoadInclude( CHARTTHIRDPARTY,req)+"\n";
            include +=getLzLoadInclude( COMMONTHIRDPARTY,req)+"\n";
            include +=getLzLoadInclude( TOURJS,req)+"\n";
            include +=getLzLoadInclude( JS_SHARING_MODULE,req)+"\n";
            include +=getLzLoadInclude( ALERTJS,req)+"\n";
            include +=getLzLoadInclude( CUSTOM_GEOCODE,req)+"\n";
            include +=getLzLoadInclude( HOME_DASHBOARD,req)+"\n";
            include+=getLzLoadInclude(DASHSETTINGS,req)+"\n";
            include +=getLzLoadInclude( HOME_DASHBOARD_TEMPLATE,req)+"\n";
            include +=getLzLoadInclude( COMMENTING_JS,req)+"\n";
            include +=getLzLoadInclude( VIEWFORMULAJS,req)+"\n";
            include +=getLzLoadInclude( QUERYTABLE_COLUMNS,req)+"\n";
            include +=getLzLoadInclude( DATA_TYPE_OPTIONS,req)+"\n";
            include +=getLzLoadInclude( ZRSAUTO_REPORTS_DLG,req)+"\n";
            include +=getLzLoadInclude(FULL_PAGE_ERROR,req)+"\n";
            include += getLzLoadInclude(NEW_QUERY_TEMP, req) + "\n";
            // Per-file entries keyed by file name sit between module entries; a file name equal to
            // a module name would replace that module's entry, since later assignments win.
            include += includeIndividualJsFileList(req) + "\n";
            include += getLzLoadInclude(SNAPSHOTJS, req) + "\n";
            include += getLzLoadInclude(GALLERY_VIEW_LIST_JS,req);
            // Drops the local mjs alias; the entries remain in ZDBLazyLoadUtil.moduleJSURLs.
            include +="\nmjs = null;";
            // Snippets carrying a per-domain host are returned without being cached, matching the
            // discarded lookup above.
            if (isCustomDomain && !isCustomStaticDomainEnabled){
                return include;
            }
            jsMap.put(isCustomDomain, include);
        }
        return include;
    }
    
    /**
     * Picks the host part of JS URLs. In development mode on a normal domain it is the configured
     * host with the request's port. On a custom domain it is the cdm host when its static domain
     * is enabled, or else the domain's own server host, even in development mode. Otherwise it is
     * jsHost.
     */
    private static String getJSHost(ZDBRequest req) throws Exception{
        ZDBDomainMap dm = req.getDomainMap();
        Boolean isCustomDomain = dm.isCustomDomain();
        String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
        Boolean isCustomStaticDomainEnabled = isCustomDomain ? (dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*")) : false;
        String jsHostReturn;
        if(ZDBContentCacheServlet.ISDEVELOPMENTMODE && !isCustomDomain){
            jsHostReturn = getDevelopementHost(jsHost, req);
        }
        else if(isCustomDomain){
            if(isCustomStaticDomainEnabled){
                jsHostReturn = cdmJSHost;
            }
            else {
                jsHostReturn = dm.getServerHost(req);
            }
        }
        else{
            jsHostReturn = jsHost;
        }
        return jsHostReturn;
    }
    
    /**
     * Background threads have no request, so neither the development port rewrite nor
     * custom-domain rules apply.
     */
    private static String getJSHostForInternalThreads() throws Exception{
        return jsHost;
    }
    
    /**
     * Uses the cdm JS host for every request, whatever its domain: scheme, host, "/", version
     * segment, then the hashed script path.
     */
    public static String getCustomStaticDomainCheckJS(ZDBRequest req) throws Exception{
        boolean isHttps = isHttps(req.getScheme());
        String jsHostReturn = (isHttps ? "https://" : "http://") + cdmJSHost;
        return jsHostReturn +"/"+jsVersion+getHashedURL("zdbjs/ui/ZACustomStaticDomainCheck.js");
    }
    /**
     * Stylesheet module whose cached link tags vary by custom-domain flag, scheme and font.
     */
    public static class CssModule extends FileModule{
        /**
         * Each value is a table indexed [scheme][font column]: row 0 is http, row 1 is https, and
         * the column comes from FONTNAMEMAP. Only the first three of the 24 columns are reachable
         * through that map.
         */
        final Map<Boolean, String[][]> cssSnippets = new HashMap();
        CssModule(String name,String listFileName,String compressedFileName){
            // Passes false as the script-type flag, which no stylesheet path reads.
            super(name,listFileName,compressedFileName,false);
            listofCSSModules.add(this);
        }
        /**
         * Same bypass as JSModule: custom domains without a custom static domain get a freshly
         * built include on each call. Otherwise the table is read by scheme and font, e.g. an http
         * request with font f3 reads row 0, column 2.
         */
        public String getCssInclude(String fontName,boolean isHttps,ZDBRequest req) throws Exception{
            //fontName = user pref
            //isHttps  = static server scheme
            ZDBDomainMap dm = req.getDomainMap();
            Boolean isCustomDomain = dm.isCustomDomain();
            String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
            Boolean isCustomStaticDomainEnabled = isCustomDomain ? (dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*")) : false;
            if (isCustomDomain && !isCustomStaticDomainEnabled){
                return getCssModuleInclude(this,fontName,req);
            }
            else{
                String[][] cssSnippetMap = cssSnippets.get(isCustomDomain);
                int x = isHttps?1:0;
                // fontName must be a FONTNAMEMAP key; a missing entry unboxes null and throws
                // NullPointerException before the cache is consulted.
                int y = FONTNAMEMAP.get(fontName);
                if(cssSnippetMap == null){
                    cssSnippetMap = new String[2][24];
                }
                if(cssSnippetMap[x][y] == null){
                    synchronized(cssSnippets){
                        cssSnippetMap[x][y] = getCssModuleInclude(this,fontName,req);
                        cssSnippets.put(isCustomDomain, cssSnippetMap);
                    }
                }
                return cssSnippetMap[x][y];
            }
        }
        public void clearCSSSnippets(){
            synchronized(cssSnippets){
                cssSnippets.clear();
            }
        }
    }
    /**
     * Compressed mode links the hashed bundle at themes/common/styles/<font>/<bundle>. Otherwise
     * there is one link per listed file under the theme directory, with styles/<font>/ inserted by
     * the font-aware getIncludeSnippet.
     */
    private static String getCssModuleInclude(FileModule module,String fontName,ZDBRequest req) throws Exception
    {
        if(useCompression)
        {
            StringBuilder snippetBuf = new StringBuilder();
            snippetBuf.append("<link href='").append(getCssPath(req)).append(getHashedURL("themes/common/styles/"+fontName+"/"+module.compressedFileName)).append("' rel='stylesheet' media='all' type='text/css'/>\n");
            return snippetBuf.toString();
        }
        else{
            String themeDir = getThemeDir(req,!ZDBUtil.IS_ONPREMISE_BUILD),cssFileList = confPath+"/"+module.listFileName,prefix="<link href='"+themeDir+"/",suffix = "' rel='stylesheet' type='text/css'/>";
            return getIncludeSnippet(prefix, cssFileList, suffix,fontName,'\n');
        }
    }
    public static String getCssPath(ZDBRequest req) throws Exception{
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return "/";
        }
        boolean isHttps = isHttps(req.getScheme());
        return (isHttps?"https://":"http://")+getCSSHost(req)+"/"+cssVersion;
    }

    /**
     * Same branches as getJSHost with the CSS hosts, except that the development-mode branch
     * rewrites the port of jsHost, the same host the JS URLs use.
     */
    private static String getCSSHost(ZDBRequest req) throws Exception{
        ZDBDomainMap dm = req.getDomainMap();
        Boolean isCustomDomain = dm.isCustomDomain();
        String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
        Boolean isCustomStaticDomainEnabled = isCustomDomain ? (dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*")) : false;
        String cssHostReturn;
        if(ZDBContentCacheServlet.ISDEVELOPMENTMODE && !isCustomDomain){
            cssHostReturn = getDevelopementHost(jsHost, req);
        }
        else if(isCustomDomain){
            if(isCustomStaticDomainEnabled){
                cssHostReturn = cdmCSSHost;
            }
            else {
                cssHostReturn = dm.getServerHost(req);
            }
        }
        else{
            cssHostReturn = cssHost;
        }
        return cssHostReturn;
    }

    /**
     * Font-aware list reader: each token becomes prefix, "styles/", the font, "/", the token and
     * the suffix. E.g. a.css with font f1 gives prefix + styles/f1/a.css + suffix; tokens are
     * joined by sep.
     */
    private static String getIncludeSnippet(String prefix, String listFileName, String suffix,String fontName, char sep) throws Exception{
        String jsFiles = ZDBFileUtil.getFileAsString(listFileName);
        StringTokenizer strTok = new StringTokenizer(jsFiles);
        StringBuilder snippetBuf = new StringBuilder();
        boolean firstTime = true;
        while(strTok.hasMoreTokens()){
            if(!firstTime){
                snippetBuf.append(sep);
            }
            firstTime = false;
            snippetBuf.append(prefix).append("styles/").append(fontName).append("/").append(strTok.nextToken()).append(suffix);
        }
        return snippetBuf.toString();
    }

    /**
     * Emits one mcss entry per listed file, keyed by the bare file name, with URL CSS path +
     * themepath/file, hashed only when compression is on. The local cssHost holds the full CSS
     * path and hides the static field of the same name.
     */
    private static String getThemePathForIndividualCss( String cssfile ,String themepath,ZDBRequest req) throws Exception{
        StringTokenizer strTok = new StringTokenizer(cssfile);
        StringBuilder strBuf = new StringBuilder();
        String fileName,themePath,cssHost = getCssPath(req);
        for(;strTok.hasMoreTokens();){
            fileName = strTok.nextToken();
            themePath = themepath+"/"+fileName;
            strBuf.append("mcss['").append(fileName).append("']=");
            strBuf.append("'").append(cssHost).append(useCompression?getHashedURL(themePath):themePath).append("';");
        }
        return strBuf.toString();
    }

    /**
     * Per-file CSS entries from three lists under different roots: replication files under
     * styles/<font>, common files under domainstyles/<font>, and theme colour files under
     * themes/colors/styles with no font.
     */
    private static String includeIndividualCssFileList(String fontName,ZDBRequest req) throws Exception{
        StringBuilder strBuf = new StringBuilder();
        String cssfile;
        //csslist_replication
        cssfile = ZDBFileUtil.getFileAsString(confPath+"/"+CSSLIST_REPLICATION.listFileName);
        strBuf.append(getThemePathForIndividualCss(cssfile, "themes/common/styles/"+fontName, req));
        //csslist_common
        cssfile = ZDBFileUtil.getFileAsString(confPath+"/"+CSSLIST_COMMON.listFileName);
        strBuf.append(getThemePathForIndividualCss(cssfile, "themes/common/domainstyles/"+fontName, req));
        //themes
        cssfile = ZDBFileUtil.getFileAsString(confPath+"/"+CSSLIST_THEMES.listFileName);
        strBuf.append(getThemePathForIndividualCss(cssfile, "themes/colors/styles", req));
        return strBuf.toString();
    }

    /**
     * Builds one mcss assignment. With includeThemeNFontDir, URLs gain themes/common/ and the font
     * directory; without it, bundles sit directly under themes/common/, and listed files are
     * appended to the CSS path exactly as written in the list.
     */
    private static String getLzLoadIncludeCSS(FileModule module,ZDBRequest req,boolean includeThemeNFontDir) throws Exception{
        String fontName = getFontName(req);
        String include = "mcss['"+module.name+"']=";
        String cssPath = getCssPath(req);
        if(useCompression)
        {
            String themePath = (includeThemeNFontDir?"themes/common/styles/"+fontName+"/":"themes/common/");
            include += "'"+cssPath+getHashedURL(themePath+module.compressedFileName)+"'";
        } else{
            String cssFileList = confPath+"/"+module.listFileName;
            String prefix = "'"+cssPath + (includeThemeNFontDir?"themes/common/":"");
            if(!includeThemeNFontDir)
            {
                include+="["+getIncludeSnippet(prefix, cssFileList, "'",',')+"];";
            } else {
                include+="["+getIncludeSnippet(prefix, cssFileList, "'", fontName, ',')+"];";
            }
        }
        return include;
    }
    
    public static String getThemeDir(ZDBRequest req, Boolean includeHost) throws Exception
    {
        boolean isHttps = isHttps(req.getScheme());
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return "/"+getCssPathComponent();
        }
        return includeHost ? (isHttps?"https://":"http://")+getCSSHost(req)+"/"+getCssPathComponent() : getCssPathComponent();
    }

    public static String getThemeDir(ZDBRequest req) throws Exception{
        return getThemeDir(req, true);
    }

    /**
     * cssVersion already ends in a slash when set, giving e.g. "v7/themes/common", or
     * "themes/common" when it is empty.
     */
    public static String getCssPathComponent(){
        return cssVersion+"themes/common";
    }

    /**
     * Takes the font from the domain or user preference and the scheme from the request, then goes
     * through the module's cache.
     */
    public static String getCssInclude(CssModule module,ZDBRequest req) throws Exception{
        return module.getCssInclude(getFontName(req),isHttps(req.getScheme()),req);
    }
    
    /**
     * Builds the script that fills ZDBLazyLoadUtil.moduleCSSURLs, cached by scheme, custom-domain
     * flag and font name. An empty cached string counts as missing and is rebuilt.
     */
    public static String getLzLoadSnippetCSS(ZDBRequest req) throws Exception{
        String fontName = getFontName(req);
        ZDBDomainMap dm = req.getDomainMap();
        Boolean isCustomDomain = dm.isCustomDomain();
        String customStaticDomainEnabledDomains =  ZDBGlobalSettings.get("za.customstaticdomain.enabled", "");
        Boolean isCustomStaticDomainEnabled = isCustomDomain ? (dm.useCustomStaticDomain() || customStaticDomainEnabledDomains.contains(dm.getDomainName()) || customStaticDomainEnabledDomains.contains("*")) : false;
        boolean isHttps = isHttps(req.getScheme());
        Map<Boolean,Map<String,String>> cssStringMaps = isHttps ? httpsCSSModuleString : httpCSSModuleString;
        Map<String,String> cssStringMap = cssStringMaps.get(isCustomDomain);
        // A new inner map is stored into the scheme's outer map only after the first snippet has
        // been put into it.
        if(cssStringMap == null){
            cssStringMap = new HashMap<>();
        }
        String include = cssStringMap.get(fontName);
        if(isCustomDomain && !isCustomStaticDomainEnabled){
            include = null;
        }
        if(include == null || include.isEmpty())
        {
            include ="var mcss = ZDBLazyLoadUtil.moduleCSSURLs;\n";
            // Modules passed true get the theme and font directories. The query editor, formula
            // suggestion and component styles pass false, so their entries resolve against the CSS
            // path or themes/common/ without a font.
            include += getLzLoadIncludeCSS(CSSLIST_HOME_IMPORT_NEW,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_QUERYEDITOR,req,false)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_GRIDSTYLES,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_ANALYSISVIEWSTYLES,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_DASHBOARDSTYLES,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_VMFILTERSTYLES,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_FORMULASUGGESTION,req,false)+"\n";
            // Per-file entries from the replication, common and theme lists are placed here, keyed
            // by file name.
            include += includeIndividualCssFileList(fontName,req)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_DASHBOARDLAYOUTSTYLES,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_ZCOMPONENTS,req,false)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_TOUR,req,true)+"\n";
            include += getLzLoadIncludeCSS(CSSLIST_COMMENTING,req,true)+"\n";
            include += "mcss = null;";
            if(isCustomDomain && !isCustomStaticDomainEnabled){
                return include;
            }
            // Only snippets that use a shared host reach this point, so the cache never holds a
            // per-domain host.
            cssStringMap.put(fontName,include);
            if(isHttps){
                httpsCSSModuleString.put(isCustomDomain,cssStringMap);
            }
            else
            {
                httpCSSModuleString.put(isCustomDomain,cssStringMap);
            }
        }
        return include;    
    }
    
    /**
     * Custom domains take their font from the domain map's setFont. Others read the user property
     * zdb.font, which defaults to the zr.defaultFont.name setting and then to "f2". The result
     * must be a FONTNAMEMAP key for getCssInclude.
     */
    public static String getFontName(ZDBRequest req) throws Exception{
        if(req.getDomainMap().isCustomDomain()){
            return req.getDomainMap().setFont();
        }else{
            return ZDBUserProps.getUserProp("zdb.font", req, ZDBGlobalSettings.get("zr.defaultFont.name", "f2"));
        }
    }
    
    /**
     * Holds only a name and list file; the bundle name is empty and the script-type flag is false,
     * and no SVG path reads either.
     */
    public static class SVGModule extends FileModule{
        SVGModule(String name, String listFileName){
            super(name,listFileName,"",false);
        }
    }
    
    /**
     * Builds one msvg entry per file in the SVG list, each URL being the CSS path plus the hashed
     * file name. The list file is read on every call, and nothing is cached.
     */
    public static String getLzLoadSVGImages(ZDBRequest req) throws Exception{
        String jsFiles = ZDBFileUtil.getFileAsString(confPath+"/"+SVGLIST_COMMON.listFileName);
        StringTokenizer strTok = new StringTokenizer(jsFiles);
        StringBuilder strBuf = new StringBuilder();
        String fileName;
        String cssHost = getCssPath(req);
        strBuf.append("msvg=ZDBLazyLoadUtil.moduleSVGImages;");
        for(;strTok.hasMoreTokens();) {
            fileName = strTok.nextToken();
            strBuf.append("msvg['").append(fileName).append("']='");
            strBuf.append(cssHost);
            strBuf.append(getHashedURL(fileName));
            strBuf.append("';");
        }
        return strBuf.toString();
    }

    
    /**
     * Joins the context path, the platform file separator and the version segment, e.g. "/app" +
     * "/" + "v7/".
     */
    public static String getAppCtxJSPath() {
        return AppResources.getProperty("app.contextPath")+File.separator+jsVersion;
    }
    
    public static boolean isHttps(HttpServletRequest request){
        return isHttps(request.getScheme());
    }
    /**
     * Case-sensitive and null-safe: only the exact string "https" counts, so a null or upper-case
     * scheme is treated as http.
     */
    public static boolean isHttps(String scheme){
        return "https".equals(scheme);
    }
    /**
     * Replaces a trailing :port on the configured host with the current request's port, e.g.
     * "localhost:9090" on a request to 8443 gives "localhost:8443". A request that is not a
     * ZDBRequestHttpImpl fails the cast; that failure is caught and 8080 is used.
     */
    private static String getDevelopementHost(String host, ZDBRequest req) {
        String formatedHost = host.replaceAll(":[0-9]+$", ":");
        int port;
        try {
            port = ((ZDBRequestHttpImpl)req).request.getServerPort();
        }
        catch (Exception e) {
            port = 8080;
        }                
        return formatedHost + port;
    }
    
    /**
     * Joins the hashed file path onto the JS or CSS base chosen by whichPath, compared
     * case-insensitively; any other value returns an empty string. whichPath must not be null,
     * since it is upper-cased first.
     */
    public static String getHashedURL(String filename, ZDBRequest req, String whichPath) throws Exception{
        String hashedPath = getHashedURL(filename);
        whichPath = whichPath.toUpperCase();
        String returnPath;
        switch (whichPath) {
            case "JS":
                returnPath = getJSPath(req) + hashedPath;
                break;
            case "CSS":
                returnPath = getCssPath(req) + hashedPath;
                break;
            default:
                returnPath = "";
                break;
        }
        return returnPath;
    }
    
    /**
     * Looks up the hashed path for a file. A null map, missing key or empty value returns the name
     * unchanged, e.g. "zdbjs/a.js" absent from the map stays "zdbjs/a.js".
     */
    public static String getHashedURL(String filename) throws Exception{
    	if(hashJSON == null){
    		return filename;
    	}
        String hashedURL = (String) hashJSON.get(filename);
        if (hashedURL == null || hashedURL.isEmpty()) {
            hashedURL = filename;
        }
        return hashedURL;
    }

    /**
     * Same lookup and fallbacks against the geo hash map.
     */
    public static String getGeoHashedURL(String filename) throws Exception{
        if(geoHashJSON == null){
        	return filename;
        }
        String hashedURL = (String) geoHashJSON.get(filename);
        if (hashedURL == null || hashedURL.isEmpty()) {
            hashedURL = filename;
        }
        return hashedURL;
    }
    
    
    /**
     * initialize calls this only outside development mode. Outside subgrid mode it also writes the
     * configured version to the Redis key STATIC_VERSION when the key is missing or differs;
     * checkAndUpateVersionNHashMap polls that key.
     */
    private static String getJSStaticVersion(){
        Boolean isSubGrid = "true".equals(AppResources.getProperty("clientversion.appserver.mode", "false"));
        if(isSubGrid){
            return ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "" : AppResources.getProperty("static.js.version","");
        }
        
        String version = ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "" : AppResources.getProperty("static.js.version","");
        String versionInRedis = RedisAPI.get(RedisConstants.GENERAL, "STATIC_VERSION");
        if(versionInRedis == null || !(version.equals(versionInRedis))){
            RedisAPI.set(RedisConstants.GENERAL, "STATIC_VERSION", version);
        }
        return version;
    }
    
    /**
     * Writes the same Redis key as getJSStaticVersion. Because initialize calls this one second,
     * Redis holds the CSS version when the two properties differ.
     */
    private static String getCSSStaticVersion(){
        Boolean isSubGrid = "true".equals(AppResources.getProperty("clientversion.appserver.mode", "false"));
        if (isSubGrid){
            return ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "" : AppResources.getProperty("static.css.version","");
        }
        
        String version = ZDBContentCacheServlet.ISDEVELOPMENTMODE ? "": AppResources.getProperty("static.css.version","");
        String versionInRedis = RedisAPI.get(RedisConstants.GENERAL, "STATIC_VERSION");
        if(versionInRedis == null || !version.equals(versionInRedis)){
            RedisAPI.set(RedisConstants.GENERAL, "STATIC_VERSION", version);
        }
        return version;
    }

    /**
     * Loads the main hash map rather than the geo map.
     */
    public static JSONObject getHashMapJSON(Boolean serverFromAppserver) throws Exception {
    	return getHashMapJSON(serverFromAppserver,true);
    }

    /**
     * The file name comes from the kind and the suffix, e.g. isHashes false with suffix "abc"
     * gives geohashes.abc.json, and no suffix gives geohashes.json. With serverFromAppserver it is
     * read from disk under server.dir/../<version>/clienthashing/; otherwise it is downloaded from
     * the JS base of getJSPathForInternalThreadsAlone. Read and parse errors propagate to the
     * caller, and a result that is not a JSON object fails the cast.
     */
    public static JSONObject getHashMapJSON(Boolean serverFromAppserver, Boolean isHashes) throws Exception {
         String clientHashJSONURLString = (serverFromAppserver?(AppResources
                 .getProperty("server.dir")+File.separator+".."+File.separator+jsVersion+File.separator):getJSPathForInternalThreadsAlone())+"clienthashing/" + (isHashes?"hashes":"geohashes") + (hashJSONFilename != null && !hashJSONFilename.isEmpty() ? "."+hashJSONFilename : "") + ".json";
         JSONParser parser = new JSONParser();
         JSONObject newHashJSON ;
         if(serverFromAppserver){
        	 try (FileReader reader = new FileReader(clientHashJSONURLString)) {
        	     newHashJSON = (JSONObject) parser.parse(reader);
        	 }
         }
         else {
             URL clientHashJSONURL = new URL(clientHashJSONURLString);
             StringBuilder sb = new StringBuilder();
             // The whole response is collected before parsing, and try-with-resources closes the
             // stream even when reading fails.
             try (BufferedReader br = new BufferedReader(new InputStreamReader(clientHashJSONURL.openStream()))) {
                 for(String line;(line = br.readLine()) != null ;){
                	 sb.append(line);
                 }
             }
             newHashJSON =  (JSONObject) parser.parse(sb.toString());
         }    
         return newHashJSON;
    }

    /**
     * Returns a bare host with no scheme or version: the domain's server host on on-premise
     * builds, the cdm CSS host for any custom domain regardless of the static-domain setting, and
     * cssHost otherwise.
     */
    public static String getStaticCSSHost(ZDBRequest req) throws Exception{
        ZDBDomainMap dm = req.getDomainMap();
        if(ZDBUtil.IS_ONPREMISE_BUILD){
            return dm.getServerHost(req);
        }
        if(dm.isCustomDomain()){
        	return cdmCSSHost;
        }
        else
        {
        	return cssHost;
        }
    }
}
