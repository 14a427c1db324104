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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes application, version, rating and installation records. Each one lives in the
 * persistence scope named by an owner or user ZUID string, or in the shared "Public" scope.
 */
public class ApplicationDao {

    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    public float getRating(Long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getRating");
        float rating = 0f;

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            conn = relapi.getConnection();
            statement = conn.createStatement();
            String sq = "select AVG(APPLICATION_RATINGS.RATING) from APPLICATION_RATINGS AS APPLICATION_RATINGS where APPLICATION_RATINGS.APP_ID=? group by APPLICATION_RATINGS.APP_ID";
            pstmt = conn.prepareStatement(sq);
            pstmt.setLong(1, appId);
            rs = pstmt.executeQuery();
            // The query groups by APP_ID under a single-ID filter, so there is at most one row.
            // With no ratings there is no row and the rating stays 0.
            while (rs.next()) {
                rating = rs.getFloat(1);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return rating;
    }

    protected void appInstallInfo(long ownerAppId, long usersAppId, String ownerLinkName, String userLinkName, Long ownerZUID, String ownerName, Long userZUID, String userName, float version) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao appInstallInfo");
        Persistence pers = AppCreatorUtil.getPersistence("" + userZUID);
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("APP_INSTALLATION_INFO");
        row.set("USER_APP_ID", usersAppId);
        row.set("OWNER_APP_ID", ownerAppId);
        row.set("VERSION", version);
        row.set("SHARED_BY", ownerName);
        row.set("SHARED_TO", userName);
        row.set("SHARED_BY_ZUID", ownerZUID);
        row.set("SHARED_TO_ZUID", userZUID);
        dobj.addRow(row);
        pers.update(dobj);

        // the owner's scope gets its own copy of the installation record
        if (!userZUID.equals(ownerZUID)) {
            Persistence pers1 = AppCreatorUtil.getPersistence("" + ownerZUID);
            dobj = DataAccess.constructDataObject();
            Row row1 = new Row("APP_INSTALLATION_INFO");
            row1.set("OWNER_APP_ID", ownerAppId);
            row1.set("USER_APP_ID", usersAppId);
            row1.set("VERSION", version);
            row1.set("SHARED_BY", ownerName);
            row1.set("SHARED_TO", userName);
            row1.set("SHARED_BY_ZUID", ownerZUID);
            row1.set("SHARED_TO_ZUID", userZUID);
            dobj.addRow(row1);
            pers1.update(dobj);
        }
    }

    private DataObject updateVersionInfo(Long appId, Float version, String demolinkname, String ownerzuidStr, Long demoAccountZuid, String demoAccountName, String dataPath) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao updateVersionInfo");
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        Criteria criteria = new Criteria(new Column("VERSION_INFO", "APP_ID"), appId, 0);
        criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column("VERSION_INFO", "*"));
        sql.setCriteria(criteria);
        DataObject dobj = pers.get(sql);
        // If no VERSION_INFO row matches this app and version, row is null and the next set
        // throws.
        Row row = dobj.getRow("VERSION_INFO");
        // DEMO_LINK_NAME and DATA_PATH are always overwritten, even with null. The demo account
        // fields change only when a demo account ZUID is given.
        row.set("DEMO_LINK_NAME", demolinkname);
        if (demoAccountZuid != null) {
            row.set("DEMO_ACCOUNT_NAME", demoAccountName);
            row.set("DEMO_ACCOUNT_ID", demoAccountZuid);
        }
        row.set("DATA_PATH", dataPath);
        dobj.updateRow(row);
        pers.update(dobj);
        return dobj;
    }

    protected DataObject getDemoAppInfoDobj(Long ownerzuid, String callbackUrl, float version, boolean isPrivateApp) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfoDobj");
        // Reads go through the cached read-only persistence of the owner scope.
        ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("" + ownerzuid);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
        selectquery.addSelectColumn(new Column("VERSION_INFO", "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrl, 0);
        // a version of -1 means any version
        if (version != -1) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
        }

        // Public apps need a DEMO_LINK_NAME and STATUS 0. Private apps are matched on STATUS 3
        // alone.
        if (!isPrivateApp) {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "DEMO_LINK_NAME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(0), 0));
        } else {
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "STATUS"), Integer.valueOf(3), 0));
        }
        selectquery.setCriteria(criteria);
        selectquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        DataObject dobj = pers.get(selectquery);
        return dobj;
    }

    public ApplicationInfo getDemoAppInfo(Long ownerzuid, String callbackUrl, float version) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getDemoAppInfo");
        DataObject dobj = getDemoAppInfoDobj(ownerzuid, callbackUrl, version, false);

        Row appRow = dobj.getRow("APPLICATION_INFO");
        // No matching application, including no public demo for the requested version, gives null.
        if (appRow == null) {
            return null;
        }

        ApplicationInfo info = getAppInfo(appRow);

        Row row = dobj.getRow("VERSION_INFO");
        // The demo link name replaces the callback URL, and the demo account name replaces the
        // owner name. Callers therefore get the demo's values, not the app's own.
        String demoLinkName = (String) row.get("DEMO_LINK_NAME");
        String demoAccountName = (String) row.get("DEMO_ACCOUNT_NAME");
        info.setCallbackUrl(demoLinkName);
        info.setOwnername(demoAccountName);
        return info;
    }

    public Integer getAppInstallationCount(long appId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppInstallationCount");
        SelectQuery sql = new SelectQueryImpl(new Table("APP_INSTALLATION_INFO"));
        sql.addSelectColumn(new Column("APP_INSTALLATION_INFO", "INSTALL_ID").count());
        // Only rows keyed by the owner's app ID are counted.
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_INFO", "OWNER_APP_ID"), appId, 0);
        sql.setCriteria(criteria);
        return getCount(sql);
    }

    public Integer getCount(SelectQuery sql) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getCount");
        Integer count = 0;

        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            con = relAPI.getConnection();
            ds = relAPI.executeQuery(sql, con);
            // An empty result leaves the count at 0.
            if (ds.next()) {
                count = (Integer) ds.getValue(1);
            }
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }
        // Close failures are swallowed so that a result already read is still returned.
        return count;
    }

    public DataObject getPublicAppDO(String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getPublicAppDO");
        // Public listings are looked up by canvas URL in the shared "Public" scope, independent of
        // any owner.
        Persistence pubPers = AppCreatorUtil.getPersistence("Public");
        return pubPers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
    }

    public Row getPublicAppRow(String canvasUrl) throws Exception {
        return getPublicAppDO(canvasUrl).getRow("APPLICATION_INFO");
    }

    public ApplicationInfo getPublicAppInfo(String canvasUrl) throws Exception {
        return getAppInfo(getPublicAppRow(canvasUrl));
    }

    public Row getActualAppRow(String canvasUrl) throws Exception {
        Row prow = getPublicAppRow(canvasUrl);
        return getActualAppRow(prow);
    }

    public Row getActualAppRow(Row prow) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getActualAppRow");
        Row appRow = null;
        if (prow != null) {
            // The public row supplies both the owner scope and the canvas URL. The owner-scope row
            // with that same URL is the one returned. A null public row gives null.
            String ownerzuidStr = "" + (Long) prow.get("OWNER_ZUID");
            String canvasUrl = (String) prow.get("CANVAS_URL");
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);

            Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
            DataObject dobj = pers.get("APPLICATION_INFO", criteria);
            appRow = dobj.getRow("APPLICATION_INFO");
        }
        return appRow;
    }

    public Long getActualAppId(String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getActualAppId");
        Row appRow = getActualAppRow(canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long) appRow.get("APP_ID");
    }

    public Row getAppRowUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppRowUsingCanvasUrl");
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        DataObject dobj = pers.get("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0));
        return dobj.getRow("APPLICATION_INFO");
    }

    public Long getAppIdUsingCanvasUrl(Long ownerzuid, String canvasUrl) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppIdUsingCanvasUrl");
        Row appRow = getAppRowUsingCanvasUrl(ownerzuid, canvasUrl);
        if (appRow == null) {
            return null;
        }
        return (Long) appRow.get("APP_ID");
    }

    public void setVersionInfoFromDB(ApplicationInfo info) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setVersionInfoFromDB");
        SelectQuery sql = new SelectQueryImpl(new Table("VERSION_INFO"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria crit = new Criteria(new Column("VERSION_INFO", "APP_ID"), info.getAppId(), 0);
        sql.setCriteria(crit);
        // latest version only
        sql.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), Boolean.FALSE));
        sql.setRange(new Range(0, 1));

        // This uses the default persistence, not an owner scope. If the app has no VERSION_INFO
        // row, the license type and price on info are left untouched.
        Persistence pers = AppCreatorUtil.getPersistence();
        DataObject dobj = pers.get(sql);
        Row versionRow = dobj.getRow("VERSION_INFO");
        if (versionRow != null) {
            info.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
            info.setPrice((String) versionRow.get("PRICE"));
        }
    }

    public ApplicationInfo getAppInfoFromDB(String canvasUrl) {
        return getAppInfoFromDB(canvasUrl, false);
    }

    public ApplicationInfo getAppInfoFromDB(String canvasUrl, boolean fillAllInfos) {
        // The single flag switches info properties, tags, ratings, installs count and license type
        // on or off together, with no version filter.
        return getAppInfoFromDB(canvasUrl, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String canvasUrl, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] canvasUrl: {0} version: {1} includeInfoProps: {2} includeInfoProps:{3} includeTags: {4} includeRatings: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{canvasUrl, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType});
        try {
            Row pubRow = getPublicAppRow(canvasUrl);
            if (pubRow == null) {
                LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] App not exists for (canvasUrl) : " + canvasUrl);
                return null;
            }
            // The public row is only an index. The full APPLICATION_INFO row lives in the scope of
            // the owner whose ZUID is stored here.
            String ownerzuidStr = "" + (Long) pubRow.get("OWNER_ZUID");
            int type = (Integer) pubRow.get("TYPE");
            // Apps whose public TYPE is 2 are not looked up by canvas URL in the owner scope. They
            // are resolved through the callback URL kept in the public row, with all the caller's
            // flags passed on.
            if (type == 2) {
                String callbackurl = (String) pubRow.get("CALLBACK_URL");
                return getAppInfoFromDB(ownerzuidStr, callbackurl, null, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
            }
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            if (includeInfoProps) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            if (includeTags) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            }
            if (includeLicenseType) {
                // With a requested version, the join type changes and the criterion below keeps
                // only that version. Without one, every VERSION_INFO row of the app can join,
                // sorted by VERSION descending.
                int joinType = 1;
                if (version != null) {
                    joinType = 2;
                } else {
                    selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                }
                selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, joinType));
            }
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "CANVAS_URL"), canvasUrl, 0);
            if (version != null) {
                criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[]{version, version}, 14));
            }
            selectQuery.setCriteria(criteria);
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuidStr);
            DataObject dobj = pers.get(selectQuery);
            Row row = dobj.getRow("APPLICATION_INFO");
            if (row == null) {
                return null;
            }
            LOGGER.log(Level.SEVERE, "[Marketplace DEBUG]ownerzuidStr - {0}", new Object[]{ownerzuidStr});
            ApplicationInfo info = getAppInfo(row);
            setTags(row, dobj, info);
            // The rating is taken from the owner's ApplicationBean, not from getRating on this
            // instance.
            ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
            if (includeRatings) {
                info.setRating(ownerBean.getRating(info.getAppId()));
            }
            if (includeLicenseType) {
                Row versionInfoRow = dobj.getRow("VERSION_INFO");
                if (versionInfoRow != null) {
                    info.setLicenseType((Integer) versionInfoRow.get("LICENSE_TYPE"));
                    info.setVersion((Float) versionInfoRow.get("VERSION"));
                    info.setWithData((Boolean) versionInfoRow.get("HAS_DATA"));
                    info.setWithSource((Boolean) versionInfoRow.get("WITH_SOURCE"));
                    info.setPrice((String) versionInfoRow.get("PRICE"));
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    // EVALUATION_PERIOD may be null. In that case the info keeps whatever
                    // evaluation period it already had.
                    if (eperiod != null) {
                        info.setEvaluationPeriod((Integer) eperiod);
                    }
                }
            }

            return info;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app details from user scope (canvasUrl) : " + canvasUrl, e);
            return null;
        }
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl) throws Exception {
        // A null owner stays null rather than turning into the text "null" through string
        // concatenation.
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl);
    }

    protected ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId) throws Exception {
        return getAppInfoFromDB(ownerzuid, appId, false);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, Long appId, boolean fillAllInfos) throws Exception {
        // Looks up by appId instead of callback URL, so the callback URL is passed as null.
        return getAppInfoFromDB(ownerzuid, null, appId, null, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos);
    }

    public ApplicationInfo getAppInfoFromDB(String ownerzuid, String callbackurl, Float version, boolean fillAllInfos) throws Exception {
        return getAppInfoFromDB(ownerzuid, callbackurl, null, version, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, fillAllInfos, null);
    }

    public ApplicationInfo getAppInfoFromDB(Long ownerzuid, String callbackurl, Long appId, Float version, boolean includeInfoProps, boolean includeTags, boolean includeRatings, boolean includeInstallsCount, boolean includeLicenseType) throws Exception {
        return getAppInfoFromDB((ownerzuid == null ? null : "" + ownerzuid), callbackurl, appId, version, includeInfoProps, includeTags, includeRatings, includeInstallsCount, includeLicenseType, null);
    }

}
