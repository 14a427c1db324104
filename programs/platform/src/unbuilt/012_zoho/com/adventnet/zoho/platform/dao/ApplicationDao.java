/*
 * Reads and writes marketplace application records. It converts APPLICATION_INFO rows and data
 * sets into ApplicationInfo objects and back, and builds select queries that join APPLICATION_INFO
 * with VERSION_INFO, APPLICATION_TAGS, APPLICATION_INFO_PROPERTIES and APP_INSTALLATION_INFO.
 * Lookups run against either the shared public store or a per-user store that AppCreatorUtil
 * resolves from a zuid string. Many methods therefore read an installation row in one user's
 * scope, then query the sharer's or owner's scope with the ids found there. One lazily created
 * instance holds category maps loaded once in its constructor. The getAppInfoFromDB overloads all
 * end in two full versions, one keyed by canvas URL and one keyed by callback URL or app id.
 */
package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.commons.db.rdbms.criteria.ZCCriteria;
import com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl;
import com.zoho.creator.pricing.Limit;
import com.zoho.creator.pricing.UpdatePlanBean;
import com.zoho.creator.pricing.UpdatePlanImpl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances come only from getInstance because the constructor is private, so the category maps
 * below are filled once and then shared by every caller of that instance.
 */
public class ApplicationDao {

    public static final String ROLE_DEVELOPER      = "developer";
    public static final String YETTOIMPLEMENT      = "YET TO IMPLEMENT";
    /**
     * Cached instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static ApplicationDao dao              = null;
    /**
     * Static holders for default icon and logo streams; nothing shown in this class assigns or
     * reads them.
     */
    private static InputStream defaultIcon         = null;
    private static InputStream defaultLogo         = null;
    /**
     * Category id to name for APPLICATION_CATEGORY rows whose TYPE is 1. Being a TreeMap,
     * iteration follows ascending category id.
     */
    private Map<Long,String> categories             = null;
    /**
     * Reverse lookup from category name to id covering both category types. When the same name
     * appears under both types, the TYPE 0 entry wins because it is loaded second and overwrites
     * the first.
     */
    private Map<String,Long> catNameVsCatID         = null;
    private static final Logger LOGGER              = Logger.getLogger(ApplicationDao.class.getName());
    
	/**
	 * Category id to name for APPLICATION_CATEGORY rows whose TYPE is 0, kept apart from
	 * categories, also ordered by ascending id.
	 */
	private Map<Long,String> serviceCategories         = null;

	/**
   * constructor creates the cache of the application category
   */
  private ApplicationDao() {
        // All three maps are created before any query runs, so they are non-null even when loading
        // fails. A failure while loading is only logged, and the maps keep whatever rows were read
        // before it.
        try {
            this.categories = new TreeMap<>();
            this.serviceCategories = new TreeMap<>();
            this.catNameVsCatID= new HashMap<>();
            try{
                // Reads the TYPE 1 categories from the public read store; each row adds an
                // id-to-name entry here and a name-to-id entry in the shared reverse map.
                DataObject dobj = PublicUserMetaManagerBeanImpl.getPublicDBReadPersistence().get("APPLICATION_CATEGORY", ZCCriteria.get(new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(1), 0));
                Iterator<Row> iter = dobj.getRows("APPLICATION_CATEGORY");
                while(iter.hasNext()){
                    Row row = iter.next();
                    Long category_id = (Long)row.get("CATEGORY_ID");
                    String category = (String)row.get("CATEGORY");
                    this.categories.put(category_id, category);
                    this.catNameVsCatID.put(category, category_id);
                }
                // Second pass reuses dobj and iter for TYPE 0 rows, filling serviceCategories and
                // adding to the same reverse map.
                dobj = PublicUserMetaManagerBeanImpl.getPublicDBReadPersistence().get("APPLICATION_CATEGORY", ZCCriteria.get(new Column("APPLICATION_CATEGORY", "TYPE"), Integer.valueOf(0), 0));
                iter = dobj.getRows("APPLICATION_CATEGORY");
                while(iter.hasNext()){
                    Row row = iter.next();
                    Long category_id = (Long)row.get("CATEGORY_ID");
                    String category = (String)row.get("CATEGORY");
                    this.serviceCategories.put(category_id, category);
                    this.catNameVsCatID.put(category, category_id);
                }
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, "Problem while filling the category list", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in constructor", e);
        }
    }

	 /**
    * returns an instance of this class
    * @return an instance of this class
    */
    public static ApplicationDao getInstance() {
        // Builds the instance on first use; later calls return the same object and never reload
        // the categories.
        if (dao == null) {
            dao = new ApplicationDao();
        }
        return dao;
	}

    /**
     * <code>setTags</code> method is used to get tags for applications and set it in {@link ApplicationInfo} object
     * @param appInfoRow row of the application from 'APPLICATION_INFO' table
     * @param dobj data object to get related tags info
     * @param info application info object to set tags
     * @throws com.adventnet.persistence.DataAccessException if any database exception occurs
     */
    public void setTags(Row appInfoRow, DataObject dobj, ApplicationInfo info) throws DataAccessException {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setTags");
        // TAG values are joined with a comma placed before each one, then the first character is
        // cut off. For tags a and b the string grows to ",a,b" and becomes "a,b". With no tag rows
        // the length stays 0 and the tags on info are left untouched.
        String tags = "";
        // Only tag rows linked to appInfoRow inside dobj are read, so dobj must have been fetched
        // with APPLICATION_TAGS joined for any tags to appear.
        Iterator<Row> tagsItr = dobj.getRows("APPLICATION_TAGS", appInfoRow);
        while(tagsItr.hasNext()){
            tags = tags + "," + tagsItr.next().get("TAG");
        }
        if(tags.length() > 0) {
            tags = tags.substring(1);
            info.setTags(tags);
        }
    }

    /**
     * <code>getAppInfo</code> method is used to set {@link ApplicationInfo} object vales to row object to add into data object
     * @param info application info object
     * @return row of 'APPLICATION_INFO' table
     */
    public static Row getAppInfo(ApplicationInfo info) {
        // Fills a fresh APPLICATION_INFO row through the two-argument overload, so both share one
        // field mapping.
        Row row = new Row("APPLICATION_INFO");
        getAppInfo(info,row);
        return row;
    }

    /**
     * <code>getAppInfo</code> method is used to set {@link ApplicationInfo} object vales to row object to update into data object
     * @param info ApplicationInfo object
     * @param row Row object of application
     */
    public static void getAppInfo(ApplicationInfo info, Row row) {
        // APP_ID, USERS_COUNT and INSTALL_COUNT are never written here. An existing row passed in
        // keeps its own id, and a row built by the one-argument overload gets none from this
        // method.
        row.set("CALLBACK_URL",info.getCallbackUrl());
        row.set("CANVAS_URL",info.getCanvasurl());
        row.set("ZML", info.getZml());
        row.set("TOS_URL",info.getTosUrl());
        row.set("HELP_URL",info.getHelpUrl());
        row.set("GLOBALAPP",info.isGlobal());
        row.set("SUPPORT_EMAIL",info.getSupportEmail());
        row.set("ABOUTPAGE",info.getAboutPage());
        row.set("APP_NAME",info.getAppName());
        row.set("OWNERNAME",info.getOwnername());
        row.set("OWNER_ZUID",info.getOwnerzuid());
        row.set("STATUS",info.getStatus());
        row.set("CATEGORY_ID",info.getCategory());
        row.set("CREATEDTIME",info.getCreatedTime());
        row.set("PUBLISHED_TIME",info.getPublishedTime());
        row.set("ISINTERNAL",info.isInternal());
        row.set("LOGO_PATH", info.getLogoFilePath());
        row.set("ICON_PATH", info.getIconFilePath());
        row.set("TYPE", info.getType());
        row.set("WEBSITE_URL", info.getWebsiteUrl() );
    }

    /**
     * <code>getAppInfo</code> method is used to set {@link ApplicationInfo} object vales from data set <br>
     * @param row {@link DataSet} object of application
     * @return ApplicationInfo object
     * @throws Exception . cus of retrieve data from data set
     */
    public static ApplicationInfo getAppInfo(DataSet row) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
        ApplicationInfo info = new ApplicationInfo();
        // CALLBACK_URL feeds both the callback URL and the creator app name, so the two start out
        // equal.
        info.setCallbackUrl((String) row.getValue("CALLBACK_URL"));
        info.setCreatorAppName((String) row.getValue("CALLBACK_URL"));
        info.setCanvasurl((String) row.getValue("CANVAS_URL"));
        info.setZml((String) row.getValue("ZML"));
        info.setTosUrl((String) row.getValue("TOS_URL"));
        info.setHelpUrl((String) row.getValue("HELP_URL"));
        // Each cast fixes the expected column type; a value of another type in the data set throws
        // ClassCastException out of this method.
        info.setGlobal((Boolean) row.getValue("GLOBALAPP"));
        info.setSupportEmail((String) row.getValue("SUPPORT_EMAIL"));
        info.setAboutPage((String) row.getValue("ABOUTPAGE"));
        info.setAppName((String) row.getValue("APP_NAME"));
        info.setOwnername((String) row.getValue("OWNERNAME"));
        info.setOwnerzuid((Long) row.getValue("OWNER_ZUID"));
        info.setAppId((Long) row.getValue("APP_ID"));
        info.setStatus((Integer) row.getValue("STATUS"));
        info.setInternal((Boolean) row.getValue("ISINTERNAL"));
        // Unlike the Row overload, this one also copies USERS_COUNT into the install count.
        info.setCount((Integer) row.getValue("USERS_COUNT"));
        info.setCategory((Long) row.getValue("CATEGORY_ID"));
        info.setCreatedTime((Long) row.getValue("CREATEDTIME"));
        info.setPublishedTime((Long) row.getValue("PUBLISHED_TIME"));
        info.setLogoFilePath((String) row.getValue("LOGO_PATH"));
        info.setIconFilePath((String) row.getValue("ICON_PATH"));
        info.setType((Integer) row.getValue("TYPE"));
        info.setWebsiteUrl((String) row.getValue("WEBSITE_URL"));
        return info;
    }

    /**
     * <code>getAppInfo</code> method is used to set {@link ApplicationInfo} object vales from row object<br>
     * @param row row of the application from 'APPLICATION_INFO' table
     * @return ApplicationInfo object
     */
    public static  ApplicationInfo getAppInfo(Row row){
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
        // A null row, such as a missed getRow, yields null instead of an empty ApplicationInfo,
        // which lets callers pass getRow results straight in.
        if(row == null) return null; 
        ApplicationInfo info = new ApplicationInfo();
        info.setCallbackUrl((String)row.get("CALLBACK_URL"));
        // As in the DataSet overload, the creator app name is taken from CALLBACK_URL.
        info.setCreatorAppName((String)row.get("CALLBACK_URL"));
        info.setCanvasurl((String)row.get("CANVAS_URL"));
        info.setZml((String)row.get("ZML"));
        info.setTosUrl((String)row.get("TOS_URL"));
        info.setHelpUrl((String)row.get("HELP_URL"));
        info.setGlobal((Boolean)row.get("GLOBALAPP"));
        info.setSupportEmail((String)row.get("SUPPORT_EMAIL"));
        info.setAboutPage((String)row.get("ABOUTPAGE"));
        info.setAppName((String)row.get("APP_NAME"));
        info.setOwnername((String)row.get("OWNERNAME"));
        info.setOwnerzuid((Long)row.get("OWNER_ZUID"));
        info.setAppId((Long)row.get("APP_ID"));
        info.setStatus((Integer)row.get("STATUS"));
        info.setInternal((Boolean)row.get("ISINTERNAL"));
        info.setCategory((Long)row.get("CATEGORY_ID"));
        info.setCreatedTime((Long)row.get("CREATEDTIME"));
        info.setPublishedTime((Long)row.get("PUBLISHED_TIME"));
        info.setLogoFilePath((String) row.get("LOGO_PATH"));
        info.setIconFilePath((String) row.get("ICON_PATH"));
        info.setType((Integer) row.get("TYPE"));
        info.setWebsiteUrl((String) row.get("WEBSITE_URL"));
        return info;
    }

    /**
     * Selects every column of APPLICATION_INFO for one APP_ID from the public read store,
     * optionally joining APPLICATION_TAGS. Any failure is rethrown wrapped in a
     * DataAccessException.
     */
    private DataObject getAppInfoDO(Long appid, boolean includeTags) throws DataAccessException {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfoDO");
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            if(includeTags){
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            } 
            selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appid, 0));
            DataObject dobj = PublicUserMetaManagerBeanImpl.getPublicDBReadPersistence().get(selectQuery);
            return dobj;
        }catch(Exception e){
            throw new DataAccessException(e);
        }
    }

    /**
     * <code>getAppInfo</code> method is used to get {@link ApplicationInfo} object with values  <br>
     * @param appid application id
     * @return ApplicationInfo object
     * @throws DataAccessException .
     */
    public ApplicationInfo getAppInfo(Long appid) throws DataAccessException {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInfo");
        // Delegates with includeTags false, so setTags finds no tag rows and the result carries no
        // tags.
        return getAppInfo(appid, false);
    }

    /**
     * <code>getAppInfo</code> method is used to set {@link ApplicationInfo} object vales from database  <br>
     * @param appid application id
     * @param includeTags
     * @return ApplicationInfo object
     * @throws DataAccessException .
     */
    public ApplicationInfo getAppInfo(Long appid, boolean includeTags) throws DataAccessException{
        // Reads the APPLICATION_INFO row from the public store, converts it, then attaches tags
        // from the same DataObject; the tags only appear when includeTags joined them into dobj.
        DataObject dobj = getAppInfoDO(appid, includeTags);
        Row row = dobj.getRow("APPLICATION_INFO");
        ApplicationInfo appInfo = ApplicationDao.getAppInfo(row);
        setTags(row, dobj, appInfo);
        return appInfo;
    }

    /**
     * <code>getRating</code> method is used to get App rating  <br>
     * @param appId application id
     * @return App rating in float value
     * @throws Exception .
     */
    public float getRating(Long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getRating");
        // Stays 0 when the app has no ratings, since the grouped query then returns no row at all.
        float rating = 0;
	RelationalAPI relapi = RelationalAPI.getInstance();
	Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            conn = relapi.getConnection();
            statement = conn.createStatement();
            // Grouping by APP_ID under a single APP_ID filter gives at most one row, holding the
            // average rating; the loop keeps the value of the last row read.
            String sq = "select AVG(APPLICATION_RATINGS.RATING) from APPLICATION_RATINGS AS APPLICATION_RATINGS where APPLICATION_RATINGS.APP_ID=? group by APPLICATION_RATINGS.APP_ID";
            pstmt = conn.prepareStatement(sq);
            pstmt.setLong(1,appId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                rating = rs.getFloat(1);
            }
            return rating;
        } finally {
            // Resources are closed in reverse order of use. A failure while closing is logged and
            // does not replace the rating being returned or an exception already thrown.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
               LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getRating exception", e);
            }
        }
    }

    /**
     * Queries the owner's cached store for the app with the given callback URL, joined with
     * VERSION_INFO and sorted by VERSION descending. The result may carry several version rows.
     */
    protected DataObject getDemoAppInfoDobj(Long ownerzuid, String callbackUrl, float version,boolean isPrivateApp) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfoDobj");
        ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("" + ownerzuid);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
        selectquery.addSelectColumn(new Column("VERSION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        // A version of -1 means no version filter. Any other value is passed as both ends of a
        // two-element array on VERSION_INFO.VERSION.
        if (version != -1) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
        }
        // Public lookups add a DEMO_LINK_NAME criterion against null and a STATUS criterion with
        // value 0. Private lookups use only a STATUS criterion with value 3.
        if(!isPrivateApp) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), 0, 0));
        } else {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), 3, 0));
        }
        selectquery.setCriteria(criteria);
        selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        DataObject dobj = pers.get(selectquery);
        return dobj;
    }

    /**
     * <code>getDemoAppInfo</code> method is used to get {@link ApplicationInfo} object with values  <br>
     * @param ownerzuid app owner zuid
     * @param callbackUrl
     * @param version
     * @return ApplicationInfo object
     * @throws Exception .
     */
    public ApplicationInfo getDemoAppInfo(Long ownerzuid, String callbackUrl, float version) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfo");
        // Always passes isPrivateApp as false, so only the public-demo criteria apply here.
        DataObject dobj = getDemoAppInfoDobj(ownerzuid, callbackUrl, version,false);
        Row appRow = dobj.getRow("APPLICATION_INFO");
        // No matching app gives null instead of an ApplicationInfo.
        if(appRow == null)
        	return null;
        ApplicationInfo info = getAppInfo(appRow);

        // The demo link name and demo account name from VERSION_INFO overwrite the callback URL
        // and owner name, so the returned info points at the demo copy rather than the listed app.
        Row row = dobj.getRow("VERSION_INFO");
        String demoLinkName = (String)row.get("DEMO_LINK_NAME");
        String demoAccountName = (String)row.get("DEMO_ACCOUNT_NAME");
        
        info.setCallbackUrl(demoLinkName);
        info.setOwnername(demoAccountName);

        return info;
    }
    
    /**
     * <code>getAppInstallationCount</code> method is used to get count of apps installation for given application id  <br>
     * @param appId application id
     * @return app count
     * @throws Exception .
     */
    public Integer getAppInstallationCount(long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInstallationCount");
        // Counts INSTALL_ID over installation rows whose OWNER_APP_ID is appId, in the relational
        // store opened by getCount.
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APP_INSTALLATION_INFO", "INSTALL_ID").count());
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), appId, 0);
        sql.setCriteria(criteria);
        return getCount(sql);
    }
    
    /**
     * <code>getCount</code> method is used to get count value for given select  <br>
     * @param sql select query
     * @return count
     * @throws Exception .
     */
    public Integer getCount(SelectQuery sql) throws Exception {
       LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getCount");
       // Starts at 0 so a query that yields no row returns 0.
       Integer count = 0;
       Connection con = null;
       DataSet ds = null;
       try {
         RelationalAPI relAPI = RelationalAPI.getInstance();
         con = relAPI.getConnection();
         ds = relAPI.executeQuery(sql,con);
         // Only the first column of the first row is read and cast to Integer, so the query must
         // select a single integer-valued aggregate; any other type throws ClassCastException.
         if (ds.next()) {
           count = (Integer) ds.getValue(1); 
         } 
       }
       finally {
        // The data set is closed before its connection; close failures are only logged and the
        // count is still returned.
        try{
         if(ds != null) ds.close();
         if(con != null) con.close();
        }
        catch(Exception e){
		  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getCount exception", e);
        }
       }
       return count;
    }

    /**
     * <code>getPublicAppDO</code> method is used to get DataObject for given Canvas URL of the app. Since Canvas url will be unique for the apps,
     *                              the DataObject holds only the matched row
     * @param canvasUrl canvas URL of app
     * @return DataObject
     * @throws Exception .
     */
    public DataObject getPublicAppDO(String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getPublicAppDO");
        // Reads from the shared public store rather than a per-user one. The returned DataObject
        // holds no APPLICATION_INFO row when the canvas URL is unknown.
        ReadOnlyPersistence readPers = PublicUserMetaManagerBeanImpl.getPublicDBReadPersistence();
        Criteria canvasurlCrit= ZCCriteria.get(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
        DataObject dobj = readPers.get("APPLICATION_INFO", canvasurlCrit);
        return dobj;
    }
    
    /**
     * <code>getPublicAppRow</code> method is used to get the row for given Canvas URL of the app. Since Canvas url will be unique for the apps,
     * only the matched row is returned
     * @param canvasUrl canvas URL of app
     * @return Row object
     * @throws Exception .
     */
    public Row getPublicAppRow(String canvasUrl) throws Exception{
        // getRow gives null when nothing matched, and that null passes straight through to the
        // caller.
        return getPublicAppDO(canvasUrl).getRow("APPLICATION_INFO");
    }
    
    /**
     * <code>getPublicAppInfo</code> method is used to get ApplicationInfo for given Canvas URL of the app. Since Canvas url will be unique for the apps,
     * only the matched row is used
     * @param canvasUrl canvas URL of app
     * @return ApplicationInfo
     * @throws Exception .
     */
     public ApplicationInfo getPublicAppInfo(String canvasUrl) throws Exception{
          // An unknown canvas URL gives a null row, which getAppInfo turns into a null result.
          return getAppInfo(getPublicAppRow(canvasUrl));
     }

    /**
     * <code>getAppInfoFromDB</code> method is used to get ApplicationInfo for given Canvas URL of the app from user scope.
     * @param canvasUrl canvas URL of app
     * @return ApplicationInfo
     */
     public ApplicationInfo getAppInfoFromDB(String canvasUrl){
         // Basic info only: every include flag is false and no version is set.
         return getAppInfoFromDB(canvasUrl, false);
    }
    
    /**
     * <code>getAppInfoFromDB</code> method is used to get ApplicationInfo for given Canvas URL of the app from user scope.
     * @param canvasUrl canvas URL of app
     * @param fillAllInfos specify whether to load all info of app (includes app info properties, tags, ...) or only basic info
     * @return ApplicationInfo
     */
     public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos){
         // One flag switches all five includes on or off together; version stays null, so no
         // version filter applies.
         return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

     /**
     * <code>getAppInfoFromDB</code> method is used to get ApplicationInfo for given Canvas URL of the app from user scope.
     * @param canvasUrl canvas URL of app
     * @param version specify version of app to get its information. If version is null then by default the latest version is targeted 
     * @param includeInfoProps specify whether to load app info properties 
     * @param includeTags  specify whether to load tags values
     * @param includeRatings specify whether to load app rating
     * @param includeInstallsCount specify whether to load installation count of app
     * @param includeLicenseType specify whether to load license type information 
     * @return ApplicationInfo 
     */
     public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType){
         LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] canvasUrl: {0} version: {1} includeInfoProps: {2} includeInfoProps:{3} includeTags: {4} includeRatings: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType});
         try{
            // The public row locates the app and its owner. No row means the app is not listed,
            // and null is returned.
            Row pubRow = getPublicAppRow(canvasUrl);
            if(pubRow == null){
                LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE][SHOW_INFO] App not exists for (canvasUrl) : "+ canvasUrl );
                return null;
            }
            // The owner zuid becomes the string key for the owner's per-user store and for the
            // ApplicationBean lookup.
            String ownerzuidStr = ""+(Long)pubRow.get("OWNER_ZUID"); 
            int type = (Integer)pubRow.get("TYPE");
            // Apps of type CREATOR_APPS go to the ten-argument overload, looked up in the owner's
            // scope by callback URL with a null status. All other types continue with the canvas
            // URL query below.
            if(type == ApplicationInfo.CREATOR_APPS){                
                String callbackurl = (String)pubRow.get("CALLBACK_URL");
                return getAppInfoFromDB(ownerzuidStr, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
            }
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            selectQuery.addSelectColumn(new Column(null, "*"));
         
            if(includeInfoProps){
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            if(includeTags){
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            // With a version, VERSION_INFO is joined with join type 2 and filtered below. Without
            // one it is joined with type 1 and sorted by VERSION descending, so the latest version
            // comes first.
            if(includeLicenseType){
                int joinType = 1;
                if(version != null){
                    joinType = 2;
                } else {
                    selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                }
                selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, joinType));
            } 
            // Matches the app by canvas URL; when a version is given, that version is passed as
            // both ends of a two-element array on VERSION_INFO.VERSION.
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
            if(version != null){
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            }    
            selectQuery.setCriteria(criteria);
            // The detailed query runs against the owner's cached per-user store, found through the
            // zuid on the public row.
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
            DataObject dobj = pers.get(selectQuery);
            Row row = dobj.getRow("APPLICATION_INFO");
            if(row == null) return null;
            LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerzuidStr - {0}", new Object[]{ownerzuidStr});
            ApplicationInfo info  = ApplicationDao.getAppInfo(row);
            setTags(row, dobj, info);
            // Ratings come from the owner's ApplicationBean, looked up by zuid string, rather than
            // from this instance.
            ApplicationBean ownerBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuidStr);
            if(includeRatings) {
              info.setRating(ownerBean.getRating(info.getAppId()));
            }
            // VERSION_INFO may be absent, which leaves every license field unset;
            // EVALUATION_PERIOD is copied only when it is non-null.
            if(includeLicenseType){
               Row versionInfoRow = dobj.getRow("VERSION_INFO");
               if(versionInfoRow != null){
                  info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                  info.setVersion((Float)versionInfoRow.get("VERSION"));
                  info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                  info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                  info.setPrice((String)versionInfoRow.get("PRICE"));
                  Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                  if(eperiod != null) {
                    info.setEvaluationPeriod((Integer)eperiod) ;
                  }
               }
            }
            return info;
         } catch(Exception e){
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app details from user scope (canvasUrl) : " + canvasUrl, e);
            return null;
         }
    }
    
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception{
        // A null owner zuid stays null instead of becoming the string "null" through
        // concatenation.
        return getAppInfoFromDB(ownerzuid == null ? null : ""+ownerzuid, callbackurl);
    }

    protected ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl) throws Exception{
        // Basic info by callback URL, with every include flag false.
        return getAppInfoFromDB(ownerzuid, callbackurl, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId) throws Exception{
        return getAppInfoFromDB(ownerzuid, appId, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception{
        return getAppInfoFromDB(ownerzuid == null ? null : ""+ownerzuid, callbackurl, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception{
        // Looked up by callback URL with no version and no status; one flag switches every
        // include.
        return getAppInfoFromDB(ownerzuid, callbackurl, null, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId, boolean fillAllInfos) throws Exception{
        // Looked up by app id: the null callback URL makes the full overload fall back to the
        // APP_ID criterion.
        return getAppInfoFromDB(ownerzuid, null, appId, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Float version, boolean fillAllInfos) throws Exception{
        // Same as the three-argument form, plus a version filter when version is non-null.
        return getAppInfoFromDB(ownerzuid, callbackurl, null, version, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }
    
    /**
     * <code>getAppInfoFromDB</code> method is used to get ApplicationInfo for given callback URL (or app id) of the app from user scope.
     * @param ownerzuid App Owner zuid
     * @param callbackurl callbackurl
     * @param version specify version of app to get its information. If version is null then by default the latest version is targeted 
     * @param includeInfoProps specify whether to load app info properties 
     * @param includeTags  specify whether to load tags values
     * @param includeRatings specify whether to load app rating
     * @param includeInstallsCount specify whether to load installation count of app
     * @param includeLicenseType specify whether to load license type information 
     * @return ApplicationInfo 
     * @throws Exception 
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception{
        // Converts the zuid as above and passes a null status.
        return getAppInfoFromDB(ownerzuid == null ? null : ""+ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
    }

    /**
     * <code>getAppInfoFromDB</code> method is used to get ApplicationInfo for given callback URL (or app id) of the app from user scope.
     * @param ownerzuid App Owner zuid
     * @param callbackurl callbackurl
     * @param version specify version of app to get its information. If version is null then by default the latest version is targeted 
     * @param includeInfoProps specify whether to load app info properties 
     * @param includeTags  specify whether to load tags values
     * @param includeRatings specify whether to load app rating
     * @param includeInstallsCount specify whether to load installation count of app
     * @param includeLicenseType specify whether to load license type information 
     * @return ApplicationInfo 
     * @throws Exception 
     */
    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType, Integer status) throws Exception{
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ownerzuid: {0} callbackurl: {1} appId: {2} version:{3} includeInfoProps: {4} includeTags: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags, includeInstallsCount, includeLicenseType});
            try {
                // APPLICATION_INFO_PROPERTIES is joined whenever license info is requested, even
                // without includeInfoProps, because the source-option check further down reads a
                // property row.
                SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                selectQuery.addSelectColumn(new Column(null, "*"));
                if(includeLicenseType || includeInfoProps){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
                }
                if(includeTags){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
                }
                // Same VERSION_INFO handling as the canvas URL overload: join type 2 with a
                // version, or join type 1 sorted by VERSION descending without one.
                if(includeLicenseType){
                    int joinType = 1;
                    if(version != null){
                        joinType = 2;
                    } else {
                        selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                    }
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, joinType));
                }
            	Criteria criteria = null;
            	// A non-null callback URL takes precedence; appId is only used when callbackurl is
            	// null.
            	if(callbackurl!=null){
            		criteria= new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackurl, 0);
            	}
            	else{
            		criteria= new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0);
            	}
            	// Whether status is null picks between two STATUS criteria. Both use the value 2
            	// and differ only in the comparator passed.
            	if(status != null){
            	    criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), 2, 0));
                } else {
                    criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), 2, 1));
                }
            	// The version is passed as both ends of a two-element array on
            	// VERSION_INFO.VERSION.
            	if(version != null){
            	    criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            	}    
            	selectQuery.setCriteria(criteria);
                // Runs in the cached store of ownerzuid. The result's APPLICATION_INFO row is
                // used, and null is returned when there is none.
                ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid);
                DataObject dobj = pers.get(selectQuery);
                Row row = dobj.getRow("APPLICATION_INFO");
                if(row == null) return null;
                ApplicationInfo info  = ApplicationDao.getAppInfo(row);
                setTags(row, dobj, info);
                // Install count and rating come from the owner's ApplicationBean, looked up by the
                // same zuid string used for the store.
                ApplicationBean ownerBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",ownerzuid);
                if(includeInstallsCount) {
              		info.setCount(ownerBean.getAppInstallationCount(info.getAppId()));
            	}
                if(includeRatings) {
                  info.setRating(ownerBean.getRating(info.getAppId()));
                }
                // The license fields are copied from the VERSION_INFO row; EVALUATION_PERIOD only
                // when present.
                if(includeLicenseType){
                   Row versionInfoRow = dobj.getRow("VERSION_INFO");
                   if(versionInfoRow != null){
                      info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                      info.setVersion((Float)versionInfoRow.get("VERSION"));
                      info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                      info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                      info.setPrice((String)versionInfoRow.get("PRICE"));
                      Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                      if(eperiod != null) {
                        info.setEvaluationPeriod((Integer)eperiod) ;
                      }
                      // When the version lacks source, a WITHOUT_SOURCE_OPTION property equal to
                      // the string "1" sets hideScriptOnly. Any other value, or no property row,
                      // leaves that flag as it was.
                      if(!info.isWithSource()){
                         Row propsRow =  dobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", 0));
                         if(propsRow != null && String.valueOf(1).equals(propsRow.get("PROP_VALUE"))) {
                             info.setHideScriptOnly(true);
                         }
                      }
                   }
                }
                return info;
            } catch(Exception e){
                // Errors are logged with every key used for the lookup and turned into a null
                // result.
                LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app info from user scope (ownerzuid) : " + ownerzuid + " (callbackUrl) : " + callbackurl + " (appId) "+ appId, e);
                return null;
            }
    }

    /**
     * <code>getInstalledApplications</code> method is used to get installed apps for user by zuid <br>
     * @param ownerzuid user zuid
     * @return HashMap (key as owner App Id and application detail properties as value)
     * @throws Exception .
     */
    public HashMap getInstalledApplications(Long ownerzuid) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplications");
        // Maps each OWNER_APP_ID to a list of property maps, one per installed local copy of that
        // source app.
        HashMap installedApps = new HashMap();
        DataObject dobj = getInstalledApplicationsDO(ownerzuid);
        // Iterates the installation rows under the alias NEW_INSTALL_INFO; each is paired with its
        // local APPLICATION_INFO row through the DataObject's join.
        Iterator<Row> iter = dobj.getRows("NEW_INSTALL_INFO");
        while(iter.hasNext()){
          Row row = iter.next();
          Row appInfoRow = (Row)dobj.getRow("APPLICATION_INFO", row);
          boolean isPatchAvailable = false;
          ArrayList<HashMap> installedAppsList;
          // Reuses the list already stored for this owner app, so several installs of one source
          // app share one entry.
          if(installedApps.containsKey((Long)row.get("OWNER_APP_ID"))){
              installedAppsList = (ArrayList<HashMap>) installedApps.get((Long)row.get("OWNER_APP_ID"));
          } else {
              installedAppsList = new ArrayList<HashMap>();
          }
          HashMap props = new HashMap();
          props.put("appName", appInfoRow.get("APP_NAME"));
          props.put("appLinkName", (String) appInfoRow.get("CALLBACK_URL"));
          props.put("userAppId", (Long) row.get("USER_APP_ID"));
          props.put("ownerAppId", (Long) row.get("OWNER_APP_ID"));
          // installedOn is the local app's CREATEDTIME, not a time taken from the installation
          // table.
          props.put("installedOn", new Date(((Long) appInfoRow.get("CREATEDTIME")).longValue()));
          props.put("sharedBy", (String) row.get("SHARED_BY"));
          props.put("sharedTo", (String) row.get("SHARED_TO"));
          props.put("version", (Float) row.get("VERSION"));
          
          boolean isDataCopyAllowed = false;
          // Data copy is allowed when an OLD_INSTALL_INFO row matches this owner app with a
          // VERSION compared by operator 7, and the local app has no properties row. Only the
          // IS_DATA_COPIED_FROM_OLDAPP property set to "true" is joined, so a missing row means no
          // copy is recorded.
          Criteria criteria = new Criteria(new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), row.get("OWNER_APP_ID"), 0); 
          criteria = criteria.and(new Criteria(new Column("OLD_INSTALL_INFO", "VERSION"), row.get("VERSION"), 7)); 
          Row oldInstallInfoRow = dobj.getRow("OLD_INSTALL_INFO", criteria);
          if(oldInstallInfoRow != null){
             if(dobj.getRow("APPLICATION_INFO_PROPERTIES", appInfoRow) == null){ // OLD app not cloned app
                 isDataCopyAllowed = true; 
             }
          }
          props.put("allowToCopyData", isDataCopyAllowed);
          installedAppsList.add(props);
          // A new list is stored only after its first element is added. An existing list is
          // already in the map and was changed in place.
          if(!installedApps.containsKey((Long)row.get("OWNER_APP_ID"))){
              installedApps.put((Long)row.get("OWNER_APP_ID"),installedAppsList);
          }
        }
        return installedApps;
    }

    private DataObject getInstalledApplicationsDO(Long ownerzuid) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInstalledApplicationsDO");
        // Builds one query in the user's writable store. WebApplication is joined to
        // APPLICATION_INFO by link name and owner zuid, with AppCreatorUtil's excludable-apps
        // criteria added, and then to installation rows aliased NEW_INSTALL_INFO by USER_APP_ID.
        Persistence pers = AppCreatorUtil.getPersistence(""+ownerzuid);
        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));
        Criteria joinCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
        joinCriteria = joinCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0));
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        selectquery.addJoin(new Join("WebApplication", "WebApplication", "APPLICATION_INFO", "APPLICATION_INFO", joinCriteria, 2));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"}, "APPLICATION_INFO", "NEW_INSTALL_INFO", 2));
        // Sorted by owner app id, then version, then created time, all descending.
        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), false));
        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "VERSION"), false));
        selectquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));
        // A second alias, OLD_INSTALL_INFO, joins installation rows of the same owner app whose
        // VERSION relates to the new row's by operator 5. getInstalledApplications uses it to
        // decide allowToCopyData.
        joinCriteria = new Criteria(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), 0); 
        joinCriteria = joinCriteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "VERSION"), new Column("OLD_INSTALL_INFO", "VERSION"), 5));
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "NEW_INSTALL_INFO", "APP_INSTALLATION_INFO", "OLD_INSTALL_INFO", joinCriteria, 1)); 
        // Properties are joined only for IS_DATA_COPIED_FROM_OLDAPP set to the string "true", so
        // no other property rows reach the DataObject.
        joinCriteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), 0).and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "IS_DATA_COPIED_FROM_OLDAPP", 0)).and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_VALUE"), "true", 0));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", "APPLICATION_INFO_PROPERTIES", joinCriteria, 1));

        // Both SHARED_TO_ZUID and SHARED_BY_ZUID are compared against ownerzuid, with comparators
        // 0 and 1 respectively.
        Criteria criteria = new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_TO_ZUID"), ownerzuid, 0); //No I18N
        criteria = criteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_BY_ZUID"), ownerzuid, 1));
        selectquery.setCriteria(criteria);
        DataObject dobj = pers.get(selectquery);
        return dobj;
    }

    /**
     * <code>isInstalledAppIsPremiumLicensed</code> method is used to check whether the app is premium or not <br>
     * @param oldAppLinkName app Link name
     * @param userzuidStr user zuid
     * @return boolean
     * @throws Exception .
     */
    public boolean isInstalledAppIsPremiumLicensed(String oldAppLinkName, String userzuidStr) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao isInstalledAppIsPremiumLicensed");
        // Starts false. It stays false when the app has no installation row, when the sharer's
        // store cannot be queried, or when the matched version's LICENSE_TYPE is not 2.
        boolean isPremiumLicensed = false;
        Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), oldAppLinkName, 0);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        // Finds the installation row of the local copy, matched by callback URL in the user's
        // writable store.
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2));
        selectquery.setCriteria(appInfoCriteria);
        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        DataObject dobj = pers.get(selectquery);
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        if(appInstallRow != null){
            // The sharer's zuid selects the store that holds the source app's VERSION_INFO.
            String sharedByZuidStr = ""+(Long)appInstallRow.get("SHARED_BY_ZUID");
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");
            SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerAppId, 0);
            // The installed version is passed as both ends of a two-element array on
            // VERSION_INFO.VERSION.
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            // Range(0,1) keeps a single row after the descending version sort.
            versionQuery.setRange(new Range(0,1));
            Persistence ownerPers = null;
            DataObject versionDobj = null;
            try {
                ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
                versionDobj = ownerPers.get(versionQuery);
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Error :: ",ex);
                return isPremiumLicensed;
            }
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            // The premium decision rests solely on LICENSE_TYPE being 2 on that version row.
            if(versionInfoRow != null && ((Integer)versionInfoRow.get("LICENSE_TYPE")) == 2){
                isPremiumLicensed = true;   
            }
        }
        return isPremiumLicensed;
    }
    
    /**
     * <code>isInstalledAppIsSourceRestricted</code> method is used to check the source private or not <br>
     * @param appLinkName app Link name
     * @param userzuidStr user zuid
     * @return boolean
     * @throws Exception .
     */
    public boolean isInstalledAppIsSourceRestricted(String userzuidStr, String appLinkName) throws Exception {
    	LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao isInstalledAppIsSourceRestricted");
        // Takes the user zuid first and the link name second, the reverse of
        // isInstalledAppIsPremiumLicensed.
        boolean isSourceRestricted = false;
        Criteria  appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), appLinkName, 0) ;
        
        //A query,we're querying app installation info with installapp link name and setting the returned result to an appInstallRow object
        
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2)) ;
        selectquery.setCriteria( appInfoCriteria );
        Persistence pers=AppCreatorUtil.getPersistence(userzuidStr );
        DataObject dobj=pers.get(selectquery);
        Row appInstallRow =dobj.getRow("APP_INSTALLATION_INFO");
        
        if(appInstallRow != null){
        	String sharedByZuidStr = ""+(Long)appInstallRow.get("SHARED_BY_ZUID");
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");
            /**
             * using owner appid and the version above we're querying the version info table
             */
            SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), ownerAppId, 0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            versionQuery.setRange(new Range(0,1));
            Persistence ownerPers = null;
            DataObject versionDobj = null;
            
            /**
             * Here we're doing the actual query and see if the return rows are we expect with with source and not with source
             */
            
            try {
                ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
                versionDobj = ownerPers.get(versionQuery);
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Error :: ",ex);
                return isSourceRestricted;
            }
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            // Restriction means WITH_SOURCE is false on the matched version. A missing version
            // row, or a failed query of the sharer's store, returns false.
            if(versionInfoRow != null && !((Boolean)versionInfoRow.get("WITH_SOURCE"))){
                isSourceRestricted = true;   
            }
        }
        return isSourceRestricted;
    }
    
    /**
     * Returns -1 when there is no installation row, when the viewer is the sharer, when the
     * sharer's store fails, or when the version has source or is missing. Returns 0 when the
     * version lacks source and has no WITHOUT_SOURCE_OPTION row, otherwise that property's value
     * parsed as an int.
     */
    public int getInstalledAppSourceRestrictionStatus(String userzuidStr,String loginUserIdStr, String appLinkName) throws Exception {
    	LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE log] ApplicationDao getInstalledAppSourceRestrictionStatus");
    	// A non-numeric loginUserIdStr throws NumberFormatException before any query runs.
    	Long loginUserId = Long.parseLong(loginUserIdStr);
        int status = -1;
        Criteria  appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), appLinkName, 0) ;
        SelectQuery selectquery= new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2)) ;
        selectquery.setCriteria( appInfoCriteria );
        // Uses cached read-only stores, unlike the two boolean checks above, which open writable
        // ones.
        ReadOnlyPersistence pers=AppCreatorUtil.getCachedPer( userzuidStr );
        DataObject dobj=pers.get(selectquery);
        Row appInstallRow =dobj.getRow("APP_INSTALLATION_INFO");
        
        if(appInstallRow != null){
            Long sharedByZuid = (Long)appInstallRow.get("SHARED_BY_ZUID");
            // The sharer viewing their own shared copy gets -1 straight away.
            if(sharedByZuid.equals(loginUserId)){
            	return status;
            }
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");
            SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            versionQuery.addSelectColumn(new Column(null, "*"));
            versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            // Properties are joined here so the WITHOUT_SOURCE_OPTION row can be read from
            // versionDobj.
            versionQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerAppId, 0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            ReadOnlyPersistence ownerPers = null;
            DataObject versionDobj = null;
            try {
                ownerPers = AppCreatorUtil.getCachedPer( ""+sharedByZuid);
                versionDobj = ownerPers.get(versionQuery);
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Error :: ",ex);
                return status;
            }
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            if(versionInfoRow != null && !((Boolean)versionInfoRow.get("WITH_SOURCE"))){
                status = 0;
                Row propsRow =  versionDobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", 0));
                if(propsRow != null){
                    // A non-numeric property value throws NumberFormatException from this method.
                    status = Integer.parseInt((String)propsRow.get("PROP_VALUE"));
                }
            }
        }
        return status;
    }
    
    public void checkAndAddInstallationInfo(String oldAppLinkName,String newAppLinkName,String ownerzuidStr) throws Exception
    {
            // Parses the zuid string with new Long, so a non-numeric value throws
            // NumberFormatException.
            checkAndAddInstallationInfo(oldAppLinkName, newAppLinkName, new Long(ownerzuidStr));
    }
    /**
     * <code>checkAndAddInstallationInfo</code> method adds installation info for the new app when the installed source app is premium licensed or source restricted<br>
     * @param oldAppLinkName source link name
     * @param newAppLinkName target link name
     * @param ownerzuid app owner zuid
     * @throws Exception .
     */
    public void checkAndAddInstallationInfo(String oldAppLinkName,String newAppLinkName,Long ownerzuid) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getMyUsers");
        String ownerzuidStr = ""+ownerzuid;
        // Selects the old app's WebApplication row, joined in the owner's writable store to its
        // APPLICATION_INFO row for the same owner and to its installation row.
        Criteria webAppCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), oldAppLinkName, 0);
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 2));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},2)) ;
        selectquery.setCriteria(webAppCriteria );
        Persistence pers=AppCreatorUtil.getPersistence(ownerzuidStr);
        DataObject dobj = pers.get( selectquery );
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        Row webAppRow = dobj.getRow("WebApplication");
        // Nothing happens unless the old app was itself installed from another app.
        if(appInstallRow != null){
            String sharedBy = (String)appInstallRow.get("SHARED_BY");
            String sharedTo = (String)appInstallRow.get("SHARED_TO");
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Long sharedByZUID = (Long)appInstallRow.get("SHARED_BY_ZUID");
            String sharedByZUIDStr = ""+sharedByZUID;
            Long sharedToZUID = (Long)appInstallRow.get("SHARED_TO_ZUID");
            String sharedToZUIDStr = ""+sharedByZUID;
            Float version = (Float)appInstallRow.get("VERSION");
            // Reads the source version from the sharer's store to decide whether the new app also
            // needs an installation record.
            SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
            versionQuery.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), ownerAppId, 0);
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addJoin(new Join("VERSION_INFO", "APPLICATION_INFO", new String[]{}, new String[]{}, 2));
            Persistence ownerPers = null;
            DataObject versionDobj = null;
            // If the sharer's store cannot be read, the method logs and returns without writing
            // anything.
            try {
                ownerPers = AppCreatorUtil.getPersistence(sharedByZUIDStr);
                versionDobj = ownerPers.get(versionQuery);
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE,"Error :: ",ex);
                return;
            }
            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            // A record is added only when the source version has LICENSE_TYPE 2 or lacks source.
            // These are the conditions the premium and source-restriction checks test separately.
            if(versionInfoRow != null && ((((Integer)versionInfoRow.get("LICENSE_TYPE")) == 2) || !((Boolean)versionInfoRow.get("WITH_SOURCE")))){
                // The new app's info starts as a copy of the old app's, then takes the new link
                // name and the current time as its created time.
                Row appInfoRow = dobj.getRow("APPLICATION_INFO");
                ApplicationInfo info = getAppInfo(appInfoRow);
                info.setCallbackUrl(newAppLinkName);
                info.setCreatedTime(System.currentTimeMillis());
                DataObject webAppDO = pers.get("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), newAppLinkName, 0));
                Row webAppRow1 = webAppDO.getRow("WebApplication");
                // The app name is column index 2 of the new app's WebApplication row; that row
                // must already exist, or webAppRow1 is null.
                info.setAppName((String)webAppRow1.get(2));
                // Canvas URL is column 1 of that row, an underscore and the new link name, cut to
                // 50 characters. Parts of 30 and 25 characters make 56, of which the first 50 are
                // kept.
                String canvasUrl = webAppRow1.get(1)+"_"+newAppLinkName;
                if(canvasUrl.length()>50) {
                    canvasUrl= canvasUrl.substring(0,50);
                }
                info.setCanvasurl(canvasUrl);
                Row newAppInfoRow = getAppInfo(info);
                Row newAppInstallRow = new Row("APP_INSTALLATION_INFO");
                // The installation row takes the new APPLICATION_INFO row's APP_ID and copies the
                // source's owner app, version and sharing fields.
                newAppInstallRow.set("USER_APP_ID",newAppInfoRow.get("APP_ID"));
                newAppInstallRow.set("OWNER_APP_ID",ownerAppId);
                newAppInstallRow.set("VERSION",version);
                newAppInstallRow.set("SHARED_BY",sharedBy);
                newAppInstallRow.set("SHARED_TO",sharedTo);
                newAppInstallRow.set("SHARED_BY_ZUID",sharedByZUID);
                newAppInstallRow.set("SHARED_TO_ZUID",sharedToZUID);
                // Both new rows go into the owner's DataObject and are written in one update.
                dobj.addRow(newAppInfoRow);
                dobj.addRow(newAppInstallRow);
                pers.update(dobj);
                // When sharer and recipient differ, a copy of the installation row is also written
                // to the sharer's store through a fresh DataObject.
                if(!sharedByZUID.equals(sharedToZUID)){
                    DataObject ownerDobj = DataAccess.constructDataObject();
                    Row ownerNewAppInstallRow = new Row("APP_INSTALLATION_INFO");
                    ownerNewAppInstallRow.set("USER_APP_ID",newAppInfoRow.get("APP_ID"));
                    ownerNewAppInstallRow.set("OWNER_APP_ID",ownerAppId);
                    ownerNewAppInstallRow.set("VERSION",version);
                    ownerNewAppInstallRow.set("SHARED_BY",sharedBy);
                    ownerNewAppInstallRow.set("SHARED_TO",sharedTo);
                    ownerNewAppInstallRow.set("SHARED_BY_ZUID",sharedByZUID);
                    ownerNewAppInstallRow.set("SHARED_TO_ZUID",sharedToZUID);
                    ownerDobj.addRow(ownerNewAppInstallRow);
                    ownerPers.update(ownerDobj);
                }
                LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]sharedByZUIDStr - {0}", new Object[]{sharedByZUIDStr});
                ApplicationBean ownerBean = (ApplicationBean)BeanUtil.lookup("ApplicationBean",sharedByZUIDStr);
                // The public INSTALL_COUNT becomes the sharer's installation count for the source
                // app plus one. That row is found through the source app's canvas URL and written
                // only when it exists.
                int count = ownerBean.getAppInstallationCount(ownerAppId)+ 1;
                Row ownerAppRow = versionDobj.getRow("APPLICATION_INFO");
                DataObject pubDobj = getPublicAppDO((String)ownerAppRow.get("CANVAS_URL"));
                Row pubRow = pubDobj.getRow("APPLICATION_INFO");
                if(pubRow != null ){
                    pubRow.set("INSTALL_COUNT",count);
                    pubDobj.updateRow(pubRow);
                    PublicUserMetaManagerBeanImpl.getPublicDBRequiresWritePersistence().update(pubDobj);
                }
            }
        }
    }
    
    /**
     * <code>makeDeveloper</code> method is used to create/update developer details for developer zuid provided...<br>
     * @param developerID zuid of developer
     * @param devName developer name
     * @param isDeveloper whether is developer or not
     * @throws Exception .
     */
    public void makeDeveloper(long developerID, String devName, boolean isDeveloper) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao makeDeveloper");
        // A developerID of -1 writes nothing.
        if(developerID != -1){
           Long spaceID  = developerID;
           Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(developerID);
           // Writes go to the developer's default workspace when there is one, otherwise to the
           // space named by the developer id itself.
           spaceID= (defaultWorkspace != null) ? defaultWorkspace :spaceID;
           Persistence per = AppCreatorUtil.getPersistence(String.valueOf(spaceID));
           UpdatePlanBean updatePlan= UpdatePlanImpl.getInstance(String.valueOf(spaceID));
           long maxNoOfApps = updatePlan.getMaxLimit(Limit.APPS);
           // Raises the APPS limit to 10 when it is not -1 and is below 10; a limit of -1, or 10
           // and above, is left alone.
           if(maxNoOfApps != -1 && maxNoOfApps < 10){
                updatePlan.updateZCUsageProMaxlimit(Limit.APPS.getLimitName(),10L);
           }
           boolean isRowExists = true;
           DataObject developerDO = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), Long.valueOf(developerID), 0));
           Row developerRow = developerDO.getRow("DEVELOPER_INFO");
           // An existing DEVELOPER_INFO row is updated, otherwise a new one is added. Name, flag
           // and REGISTERED_TIME are overwritten on every call, so the time records the latest
           // call.
           if(developerRow == null){
               isRowExists = false; 
               developerRow = new Row("DEVELOPER_INFO");
           }
           developerRow.set("DEVELOPER_ID", developerID);
           developerRow.set("DEVELOPER_NAME",devName);
           developerRow.set("ISDEVELOPER", isDeveloper);
           developerRow.set("REGISTERED_TIME", System.currentTimeMillis());
           if(isRowExists){
                developerDO.updateRow(developerRow);
           } else {
               developerDO.addRow(developerRow);
           }
           per.update(developerDO);
        }
    }
    
    /**
     * <code>getOwnerNameAndCallbackUrl</code> method is used to get app owner name and callback URL <br>
     * @param demousername screen name of demo account
     * @param democallbackurl demo account callbackUrl
     * @return owner name and the callback url in array of string 
     * @throws Exception . 
     */
    public String[] getOwnerNameAndCallbackUrl(String demousername, String democallbackurl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getOwnerNameAndCallbackUrl");
        Long demouserid = null;
        // A numeric demousername is taken as the zuid and replaced by its screen name; otherwise
        // the name is resolved to a zuid through Util.
        try
        {
        	demouserid = Long.parseLong(demousername);
        	demousername = Util.getScreenName(demouserid);
        }
        catch(NumberFormatException e)
        {
        	demouserid = Util.getZUID(demousername);
        }

        // {null, null} is returned when the demo app or the owner's matching version is not found,
        // or on any exception, which is only logged.
        String[] result = {null, null};
        try {
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(""+demouserid);

            // The demo account's copy, found by callback URL, gives the owner's name and zuid.
            DataObject dobj =  pers.get("APPLICATION_INFO",new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), democallbackurl, 0));
            Row row = dobj.getRow("APPLICATION_INFO");
            if(row!=null){
                String ownername = (String) row.get("OWNERNAME");
                String ownerzuidStr = ""+(Long) row.get("OWNER_ZUID");

                SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
                selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
                selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"},2));
                // In the owner's store, the version whose DEMO_ACCOUNT_ID and DEMO_LINK_NAME match
                // the demo leads back to the owner's own app and its callback URL.
                Criteria criteria= new Criteria(new Column("VERSION_INFO", "DEMO_ACCOUNT_ID"), demouserid, 0);
                criteria= criteria.and((new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), democallbackurl, 0)));
                selectquery.setCriteria(criteria);

                ReadOnlyPersistence owner_pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
                DataObject owner_dobj = (DataObject) owner_pers.get(selectquery);
                Row owner_row = owner_dobj.getRow("APPLICATION_INFO");
                if(owner_row != null){
                    String callbackUrl = (String) owner_row.get("CALLBACK_URL");
                    result = new String[]{ownername, callbackUrl};
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error : "+e);
        }
        return result;
    }

    /**
     * <code>getEvaluationAppProperties</code> method is used to get Evaluation App properties like appname, owner details, expiry date ... <br>
     * @param userzuidStr user zuid
     * @param callbackUrl  app callbackUrl
     * @return HashMap (app properties)
     * @throws Exception . 
     */
    public HashMap getEvaluationAppProperties(String userzuidStr, String callbackUrl) throws Exception {
       LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE log] ApplicationDao getEvaluationAppProperties");
       HashMap properties = new HashMap();
       // Throws NumberFormatException for a non-numeric zuid before any query.
       Long userzuid = new Long(userzuidStr);
       Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
       SelectQuery sql = new SelectQueryImpl(new  Table("WebApplication"));
       sql.addSelectColumn(new Column(null, "*"));
       Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
       joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), userzuid, 0));
       // Joins WebApplication to the user's own APPLICATION_INFO by link name, then to
       // installation rows, for the app with the given link name.
       sql.addJoin(new Join("WebApplication", "APPLICATION_INFO",joinCriteria,1));
       sql.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO",new String[]{"APP_ID"},new String[]{"USER_APP_ID"},1)) ;
       sql.setCriteria(new Criteria(new Column("WebApplication", "LINK_NAME"), callbackUrl, 0));
       DataObject appDO = pers.get(sql);
       Row appInstallRow = appDO.getRow("APP_INSTALLATION_INFO");
       // Apps with no installation row get an empty map.
       if(appInstallRow != null){
           Row appInfoRow = appDO.getRow("APPLICATION_INFO", appInstallRow);
           String sharedBy = (String)appInstallRow.get("SHARED_BY");
           String sharedByZuidStr = ""+(Long)appInstallRow.get("SHARED_BY_ZUID");
           Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
           Float version = (Float)appInstallRow.get("VERSION");
           SelectQuery versionQuery = new SelectQueryImpl(new Table("VERSION_INFO"));
           versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
           Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), ownerAppId, 0);
           // The installed version is passed as both ends of a two-element array; the version row
           // is read from the sharer's store.
           criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version,version}, 14));
           versionQuery.setCriteria(criteria);
           Persistence ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
           DataObject versionDobj = ownerPers.get(versionQuery);
           Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
           // Only a version whose LICENSE_TYPE is 2 fills the map; otherwise the map stays empty.
           if(versionInfoRow != null && ((Integer)versionInfoRow.get("LICENSE_TYPE")) == 2){
                Integer evaluationPeriod = (Integer) versionInfoRow.get("EVALUATION_PERIOD");
                String price = (String) versionInfoRow.get("PRICE");
                Long createdTime = (Long) appInfoRow.get("CREATEDTIME"); 
                // Expiry adds the evaluation period in days as milliseconds to the local app's
                // CREATEDTIME. 24L makes the product long: 30 days adds 2,592,000,000 ms, which
                // would not fit in an int.
                Long expireTime = createdTime + evaluationPeriod*24L*60*60*1000;
                properties.put("expireTime",expireTime);
                properties.put("price",price);
                properties.put("ownerAppId",ownerAppId);
                properties.put("ownername",sharedBy);
                // expireson renders expireTime with the pattern MMM d, yyyy in the default locale
                // and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                properties.put("expireson",sdf.format(new Date(expireTime)));

                // appname is column index 2 of the WebApplication row linked to the app.
                properties.put("appname",appDO.getRow("WebApplication", appInfoRow).get(2));
           }
       }
       return properties;
    }
}
