package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {
    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /*
     * Fetches the app info DO joined with its version rows for the given callback url, newest version first.
     * A non-private app only yields versions with status 0 and a demo link; a private app yields versions with status 3.
     */
    protected DataObject getDemoAppInfoDobj(Long ownerzuid, String callbackUrl, float version, boolean isPrivateApp) throws Exception {
        ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid + "");

        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
        selectquery.addSelectColumn(new Column("VERSION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));

        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        // A version of -1 means no version filter, so every matching version row is returned.
        if(version != -1) {
            // between the same bounds, i.e. exactly this version
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
        }
        if(!isPrivateApp) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
        }
        else {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(3), 0));
        }
        selectquery.setCriteria(criteria);
        // Sorting descending puts the highest version first, so the first VERSION_INFO row read
        // from the result is the latest matching version.
        selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));//NO I18N

        DataObject dobj = pers.get(selectquery);
        return dobj;
    }
    
    /*
     * Gets the app info for the latest demo version of the app with the given callback url,
     * with the demo link name as callback url and the demo account name as owner name.
     */
    public ApplicationInfo getDemoAppInfo(Long ownerzuid, String callbackUrl, float version) throws Exception {      
        // A demo lookup never treats the app as private, so only status 0 versions with a demo
        // link name qualify.
        DataObject dobj = getDemoAppInfoDobj(ownerzuid, callbackUrl, version, false);
        
        // A null app row means no app matched the callback url, version and demo filters.
        Row appRow = dobj.getRow("APPLICATION_INFO");
        if(appRow == null) {
            return null;
        }
        ApplicationInfo info = getAppInfo(appRow);
        
        // The version row is the first, and so the newest, of the sorted matching versions.
        Row row = dobj.getRow("VERSION_INFO");
        String demoLinkName = (String) row.get("DEMO_LINK_NAME");
        String demoAccountName = (String) row.get("DEMO_ACCOUNT_NAME");
        // For demos the demo link name replaces the callback url and the demo account name
        // replaces the owner name.
        info.setCallbackUrl(demoLinkName);
        info.setOwnername(demoAccountName);
        return info;
    }

    public Integer getAppInstallationCount(long appId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        // This counts the INSTALL_ID values of the installations whose OWNER_APP_ID is the given
        // app.
        sql.addSelectColumn(new Column("APP_INSTALLATION_INFO", "INSTALL_ID").count());
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), appId, 0);
        sql.setCriteria(criteria);

        return getCount(sql);
    }

    public Integer getCount(SelectQuery sql) throws Exception {
        // The count stays 0 when the query returns no row.
        Integer count = 0;
        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            // Only the first column of the first row is read, and the query is expected to select
            // a single count.
            if (ds.next()) {
                count = (Integer)ds.getValue(1);
            }
        } 
        finally {
            // The data set is closed before the connection it was read through. Errors while
            // closing are ignored so that they cannot replace the result or an exception from the
            // query.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
            }
        }
        return count;
    }

    public DataObject getPublicAppDO(String canvasUrl) throws Exception {
        // Public app rows are read from the "Public" scope, not from any owner's scope.
        Persistence pubPers = AppCreatorUtil.getPersistence("Public");
        return pubPers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO","CANVAS_URL"), canvasUrl, 0));
    }

    public Row getPublicAppRow(String canvasUrl) throws Exception {
        // This is null when no public row has this canvas url.
        return getPublicAppDO(canvasUrl).getRow("APPLICATION_INFO");
    }

    public ApplicationInfo getPublicAppInfo(String canvasUrl) throws Exception {
        return getAppInfo(getPublicAppRow(canvasUrl));
    }

    // The actual row is the app row in the owner's scope, found through the public row
    public Row getActualAppRow(String canvasUrl) throws Exception {
        Row prow = getPublicAppRow(canvasUrl);
        return getActualAppRow(prow);
    }

    public Row getActualAppRow(Row prow) throws Exception {
        // This stays null when no public row was given.
        Row appRow = null;
        if (prow != null) {
            // The owner zuid stored on the public row, turned into a string, selects the owner's
            // persistence scope. The app is then looked up there again by the same canvas url.
            String ownerzuidStr = (Long) prow.get("OWNER_ZUID") + "";
            String canvasUrl = (String) prow.get("CANVAS_URL");
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            DataObject dobj = pers.get("APPLICATION_INFO", criteria);
            appRow = dobj.getRow("APPLICATION_INFO");
        }
        return appRow;
    }

    // The actual row is the app row in the owner's scope, found through the public row
    public Long getActualAppId(String canvasUrl) throws Exception {
        Row appRow = getActualAppRow(canvasUrl);
        if (appRow == null) {
            return null;
        }
        // APP_ID is the owner-scope id, not the id of the public row.
        return (Long)appRow.get("APP_ID");
    }

    public Row getAppRowUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        // The owner zuid, as a string, picks the persistence scope searched.
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid+"");
        DataObject dobj = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
        return dobj.getRow("APPLICATION_INFO");
    }

    public Long getAppIdUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long)appRow.get("APP_ID");
    }

    public void setVersionInfoFromDB(ApplicationInfo info) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria crit = new Criteria(new Column("VERSION_INFO", "APP_ID"), info.getAppId(), 0);
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), Boolean.FALSE));
        // With the descending version sort, Range(0, 1) keeps only the highest version row.
        sql.setRange(new Range(0, 1));

        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = pers.get(sql);
        Row versionRow = dobj.getRow("VERSION_INFO");
        // An app with no version rows keeps its current license type and price.
        if (versionRow != null) {
            info.setLicenseType((Integer)versionRow.get("LICENSE_TYPE"));
            info.setPrice((String)versionRow.get("PRICE"));
        }
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl){
            return getAppInfoFromDB(canvasUrl, false);
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos){
            // The single flag turns on every optional part: properties, tags, ratings, installs
            // count and license type. No version filter is applied.
            return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    /*
     * Gets the application information for the corresponding canvas url, looked up through the public scope.
     */
    public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType){
        // Any failure below is logged and turned into a null result. So null means either no such
        // app or a failed lookup.
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] canvasUrl: {0} version: {1} includeInfoProps: {2} includeInfoProps:{3} includeTags: {4} includeRatings: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[] {canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType});
        try {
            Row pubRow = getPublicAppRow(canvasUrl);
            if(pubRow == null) {
                LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] App not exists for (canvasUrl) : " + canvasUrl);
                return null;
            }
            // The owner zuid from the public row picks the owner's scope for the rest of the
            // lookup.
            String ownerzuidStr = (Long) pubRow.get("OWNER_ZUID") + "";

            // A null TYPE fails to unbox here, and that exception is caught below, giving a null
            // result.
            int type = (Integer) pubRow.get("TYPE");//NO I18N
            if(type == 2){
                String callbackurl = (String) pubRow.get("CALLBACK_URL");
                // Type 2 apps are looked up in the owner's scope by callback url instead. The null
                // status excludes owner apps with status 2.
                return getAppInfoFromDB(ownerzuidStr, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
            }
            else{
                SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));//NO I18N
                selectQuery.addSelectColumn(new Column(null, "*"));
                if(includeInfoProps){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
                }
                if(includeTags){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
                }
                if(includeLicenseType){
                    int joinType = 1;
                    // With a version filter, join type 2 is used. Without one, join type 1 is used
                    // and versions are sorted newest first, so the version row read later is the
                    // latest.
                    if(version != null) {
                        joinType = 2;
                    }
                    else {
                        selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                    }
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, joinType));
                }
                Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
                if(version != null) {
                    criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
                }
                selectQuery.setCriteria(criteria);
                ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
                DataObject dobj = pers.get(selectQuery);
                Row row = dobj.getRow("APPLICATION_INFO");//NO I18N
                // A public row can exist without a matching row in the owner's scope. That case
                // also returns null.
                if(row == null) {
                    return null;
                }
                LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerzuidStr - {0}", new Object[] {ownerzuidStr});
                ApplicationInfo info = getAppInfo(row);
                setTags(row, dobj,info);

                // Ratings come from the ApplicationBean looked up for the app owner's zuid.
                ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean",ownerzuidStr);
                if(includeRatings){
                    info.setRating(ownerBean.getRating(info.getAppId()));
                }
                if(includeLicenseType){
                    Row versionInfoRow = dobj.getRow("VERSION_INFO");
                    // Without a version row the license fields of the info are left unset.
                    if(versionInfoRow != null){
                        info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                        info.setVersion((Float)versionInfoRow.get("VERSION"));
                        info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                        info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                        info.setPrice((String)versionInfoRow.get("PRICE"));            
                        // EVALUATION_PERIOD may be null, and it is copied only when present.
                        Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                        if(eperiod != null){
                            info.setEvaluationPeriod((Integer) eperiod);
                        }
                    }
                }
                return info;
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app details from user scope (canvasUrl) : " + canvasUrl , e);
        }
        return null;
    }
    

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception {
        // A null owner zuid stays null rather than becoming the string "null".
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl);
    }

    protected ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId) throws Exception {
        return getAppInfoFromDB(ownerzuid, appId, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, null, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos,fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId, boolean fillAllInfos) throws Exception {
        // A null callback url makes the lookup match on appId.
        return getAppInfoFromDB(ownerzuid, null, appId, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Float version, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, version, fillAllInfos, fillAllInfos, fillAllInfos,fillAllInfos,fillAllInfos, null);
    }

    /* Either one of the callbackurl or appId Should be passed.
     */
    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception{
        return getAppInfoFromDB(ownerzuid == null ? null : ownerzuid + "", callbackurl, appId, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);

    }


    /**
     * Either one of the callbackurl or appId Should be passed.
     */
    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType, Integer status) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ownerzuid: {0} callbackurl: {1} appId: {2} version:{3} includeInfoProps: {4} includeTags: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[] {ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags,includeInstallsCount, includeLicenseType});
        try {
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));//NO I18N
            selectQuery.addSelectColumn(new Column(null, "*"));
            // The properties join is also needed for license type, because the
            // WITHOUT_SOURCE_OPTION property is read from it further down.
            if(includeLicenseType || includeInfoProps){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
            }
            if(includeTags){
                    selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS",new String[]{"APP_ID"},new String[]{"APP_ID"}, 1));//NO I18N
            }
            if(includeLicenseType){
                int joinType = 1;
                // With a version filter, join type 2 is used. Without one, join type 1 is used and
                // versions are sorted newest first, so the first version row read is the latest.
                if(version != null) {
                    joinType = 2;
                }
                else {
                    selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                }
                selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO",new String[]{"APP_ID"},new String[]{"APP_ID"}, joinType));
            }
            Criteria criteria = null;
            // The callback url takes precedence, and appId is used only when the callback url is
            // null.
            if(callbackurl != null) {
                criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackurl, 0);
            }
            else {
                criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, 0);
            }
            // Any non-null status selects status 2. The value passed in is never compared itself.
            if(status != null) {
                // only apps with status 2
                criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),Integer.valueOf(2), 0));
            }
            else{
                // all apps except those with status 2
                criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),Integer.valueOf(2), 1));//NO I18N
            }
            if(version != null) {
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
            }
            selectQuery.setCriteria(criteria);
            
            // The owner zuid string is the key of the cached read-only persistence scope that is
            // searched.
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid);
            DataObject dobj = pers.get(selectQuery);
            Row row = dobj.getRow("APPLICATION_INFO");
            if(row == null) {
                return null;
            }
            ApplicationInfo info = getAppInfo(row);
            setTags(row, dobj,info);

            // Installs count and ratings come from the ApplicationBean looked up for this owner
            // zuid.
            ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean",ownerzuid);
            if(includeInstallsCount){
                info.setCount(ownerBean.getAppInstallationCount(info.getAppId()));
            }
            if(includeRatings){
                info.setRating(ownerBean.getRating(info.getAppId()));
            }
            if(includeLicenseType){
                Row versionInfoRow = dobj.getRow("VERSION_INFO");
                if(versionInfoRow != null){
                    info.setLicenseType((Integer)versionInfoRow.get("LICENSE_TYPE"));
                    info.setVersion((Float)versionInfoRow.get("VERSION"));
                    info.setWithData((Boolean)versionInfoRow.get("HAS_DATA"));
                    info.setWithSource((Boolean)versionInfoRow.get("WITH_SOURCE"));
                    info.setPrice((String)versionInfoRow.get("PRICE"));
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null){
                        info.setEvaluationPeriod((Integer) eperiod);
                    }
                    
                    // Hide-script-only is set to true only for versions without source whose
                    // WITHOUT_SOURCE_OPTION property is the string "1". It is never reset to false
                    // here.
                    if(!info.isWithSource()){
                        Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES",new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION",0));
                        if(propsRow != null && String.valueOf(1).equals(propsRow.get("PROP_VALUE"))){
                            info.setHideScriptOnly(true);
                        }
                    }
                }
            }
            return info;
        }
        catch (Exception e) {
            // Exceptions are logged with the owner, callback url and app id, and then reported as
            // a null result.
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app info from user scope (ownerzuid) : " + ownerzuid + " (callbackUrl) : " + callbackurl + " (appId) " + appId, e);
            return null;
        }
    }

}
