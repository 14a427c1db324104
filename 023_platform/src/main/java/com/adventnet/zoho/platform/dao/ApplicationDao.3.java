package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.SpaceUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.IAMProxy;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao {

    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /**
     * The returned DataObject holds the page row and its application row, joined on APP_ID.
     */
    public DataObject getAppInfoFromPage(Long pageId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getAppInfoFromPage");
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_PAGES"));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.addJoin(new Join("APPLICATION_PAGES", "APPLICATION_INFO", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
        DataObject dobj = pers.get(selectQuery);
        return dobj;
    }

    public void renamePage(Long pageId, String pageName) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] renamePage");
        // This assumes the page exists and has a non-null PAGE_NAME. Both rows are read without a
        // null check.
        DataObject dobj = getAppInfoFromPage(pageId);
        Row appRow = dobj.getRow("APPLICATION_INFO");
        Row pageRow = dobj.getRow("APPLICATION_PAGES");
        //to handle the default page case, if it is updated the callback url of the application also should be updated
        String indexPage = (String) appRow.get("CALLBACK_URL");
        String oldPageName = (String) pageRow.get("PAGE_NAME");
        if (oldPageName.equals(indexPage)) {
            appRow.set("CALLBACK_URL", pageName);
            dobj.updateRow(appRow);
        }
        pageRow.set("PAGE_NAME", pageName);
        dobj.updateRow(pageRow);
        Persistence pers = AppCreatorUtil.getPersistence();
        pers.update(dobj);
    }

    /**
     * This writes any column directly without loading the application. Changing PAGE_NAME here
     * leaves CALLBACK_URL as it was, unlike renamePage.
     */
    public void updatePage(String pageId, String columnName, Object value) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] updatePage");
        UpdateQuery up = new UpdateQueryImpl("APPLICATION_PAGES");
        up.setCriteria(new Criteria(new Column("APPLICATION_PAGES", "PAGE_ID"), pageId, 0));
        up.setUpdateColumn(columnName, value);
        Persistence pers = AppCreatorUtil.getPersistence();
        pers.update(up);
    }

    public void addReview(long appid, Long ownerzuid, String reviewer, long reviewerZUID, String reviewtitle, String reviewcomment) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] addReview");
        // Reviews are stored in the owner's persistence, so getReviews must be given the same
        // ownerzuid to find them.
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("APPLICATION_REVIEWS");
        row.set("APP_ID", appid);
        row.set("REVIEWER", reviewer);
        row.set("REVIEWER_ZUID", reviewerZUID);
        row.set("TITLE", reviewtitle);
        row.set("COMMENT", reviewcomment);
        // DATE holds epoch milliseconds, which getReviews turns back into a Date.
        row.set("DATE", System.currentTimeMillis());
        dobj.addRow(row);
        pers.update(dobj);
    }

    public ArrayList<HashMap> getReviews(Long ownerzuid, long appid) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getReviews");
        ArrayList<HashMap> reviews = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence("" + ownerzuid);
        Criteria criteria = new Criteria(new Column("APPLICATION_REVIEWS", "APP_ID"), appid, 0);
        SelectQuery sql = new SelectQueryImpl(new Table("APPLICATION_REVIEWS"));
        sql.addSelectColumn(new Column("APPLICATION_REVIEWS", "*"));
        sql.setCriteria(criteria);
        // Descending DATE, so the newest review comes first.
        sql.addSortColumn(new SortColumn(new Column("APPLICATION_REVIEWS", "DATE"), false));
        DataObject dobj = pers.get(sql);
        Iterator<Row> iter = dobj.getRows("APPLICATION_REVIEWS");
        while (iter.hasNext()) {
            Row row1 = iter.next();
            // Columns are read by position, so this depends on APPLICATION_REVIEWS keeping
            // REVIEWER, TITLE, COMMENT and DATE at indexes 3 to 6. A null DATE fails when unboxed.
            String reviewer = (String) row1.get(3);
            String reviewtitle = (String) row1.get(4);
            String reviewcomment = (String) row1.get(5);
            Long date = (Long) row1.get(6);
            HashMap<String, Object> props = new HashMap<>();
            props.put("reviewer", reviewer);
            props.put("reviewtitle", reviewtitle);
            props.put("reviewcomment", reviewcomment);
            props.put("date", new Date(date));
            reviews.add(props);
        }
        return reviews;
    }

    /**
     * This fills the caller's map in place. With no DEVELOPER_INFO row, the flags stay false and
     * the text fields stay null.
     */
    public void setProfile(HashMap props, boolean needMoreInfo) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] setProfile");
        Long zuid = (Long) props.get("zuid");
        // The developer row lives in the user's default workspace, or in the space named by the
        // zuid when there is none.
        Long spaceID = zuid;
        Long defaultWorkspace = SpaceUtil.getDefaultWorkspace(zuid);
        spaceID = defaultWorkspace != null ? defaultWorkspace : spaceID;
        Persistence per = AppCreatorUtil.getPersistence("" + spaceID);
        DataObject dobj = per.get("DEVELOPER_INFO", new Criteria(new Column("DEVELOPER_INFO", "DEVELOPER_ID"), zuid, 0));
        Row developerRow = dobj.getRow("DEVELOPER_INFO");
        String aboutMe = null;
        String wikiUrl = null;
        boolean isEmailVisible = false;
        boolean isDeveloper = false;
        String websiteUrl = null;
        String companyName = null;
        String emailId = null;
        String phoneNo = null;
        Long registeredTime = null;
        if (developerRow != null) {
            aboutMe = (String) developerRow.get("ABOUT_ME");
            wikiUrl = (String) developerRow.get("WIKI_URL");
            websiteUrl = (String) developerRow.get("WEBSITE_URL");
            // These casts unbox, so a null boolean column throws here.
            isEmailVisible = (Boolean) developerRow.get("IS_EMAIL_VISIBLE");
            isDeveloper = (Boolean) developerRow.get("ISDEVELOPER");
            emailId = (String) developerRow.get("EMAILID");
            companyName = (String) developerRow.get("COMPANY_NAME");
            phoneNo = (String) developerRow.get("PHONE_NO");
            registeredTime = (Long) developerRow.get("REGISTERED_TIME");
        }
        props.put("aboutme", aboutMe);
        props.put("isEmailVisible", isEmailVisible);
        props.put("isDeveloper", isDeveloper);
        props.put("wikiUrl", wikiUrl);
        props.put("websiteUrl", websiteUrl);
        props.put("emailId", emailId);
        props.put("companyName", companyName);
        props.put("phoneNo", phoneNo);
        try {
            // The user lookup runs only when extra detail is asked for or the row has no
            // registration time. Its failures are logged and the profile is still returned.
            if (needMoreInfo || registeredTime == null) {
                IAMProxy.getInstance();
                CreatorUser user = CreatorUser.getUserByZuid(zuid);
                if (user != null) {
                    if (user.getCountry() != null) {
                        props.put("country", user.getCountry());
                    }
                    // developersince is set only when the time comes from the user record. A time
                    // stored in DEVELOPER_INFO is not put into the map.
                    if (registeredTime == null) {
                        registeredTime = user.getRegisteredTime();
                        props.put("developersince", new Date(registeredTime));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error", e);
        }
        props.put("isChatEnabled", false);
        // isOnline is stored as the String "false", while isChatEnabled is a Boolean.
        props.put("isOnline", "false");
    }

    /**
     * No search, category or owner filter. Sorted by install count.
     */
    public ArrayList<ApplicationInfo> getPopularApps(int type, int startIndex, int limit) {
        return this.getPopularApps(null, -1, null, type, startIndex, limit, false);
    }

    public ArrayList<ApplicationInfo> getPopularApps(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit, boolean sortByRating) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] getPopularApps");
        Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
        SortColumn sortCol = sortByRating ? new SortColumn(new Column("APPLICATION_INFO", "AVG_RATING"), false) : new SortColumn(new Column("APPLICATION_INFO", "INSTALL_COUNT"), false);
        return this.getApps(criteria, type, startIndex, limit, sortCol);
    }

    public ArrayList<ApplicationInfo> getRecentApps(int type, int startIndex, int limit) {
        // Null criteria, sorted with the newest CREATEDTIME first.
        return this.getApps(null, type, startIndex, limit, new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));
    }

    public int getAppCount(String searchString, long categoryID, Object ownername, int type) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppCount");
        try {
            Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
            SelectQuery selectQuery = this.getAppsQuery(criteria, null, (searchString != null && searchString.length() > 0));
            // Distinct APP_IDs are counted because the tag join adds one row per matching tag.
            selectQuery.addSelectColumn(new Column("APPLICATION_INFO", "APP_ID").distinct().count());
            ApplicationBean appBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", "Public");
            return appBean.getCount(selectQuery);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting apps count", e);
            // Any failure reports 0, the same value as no matching apps.
            return 0;
        }
    }

    public ArrayList<ApplicationInfo> searchApp(String searchString, long categoryID, Object ownername, int type, int startIndex, int limit) {
        Criteria criteria = this.getAppsCriteria(searchString, categoryID, ownername, type);
        return this.getApps(criteria, type, startIndex, limit, null, (searchString != null && searchString.length() > 0));
    }

    private Criteria getAppsCriteria(String searchString, long categoryID, Object ownername, int type) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppsCriteria");
        Criteria criteria = null;
        // The search fields are ORed together. That group is then ANDed with category, owner, type
        // and status.
        if (searchString != null && searchString.length() > 0) {
            criteria = new Criteria(new Column("APPLICATION_INFO", "APP_NAME"), searchString, 12, false);
            criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "ABOUTPAGE"), searchString, 12, false));
            // Tags and callback URLs use a different comparator from the name and about-page
            // fields, so they are matched against the whole search string, not as contained text.
            criteria = criteria.or(new Criteria(new Column("APPLICATION_TAGS", "TAG"), searchString, 0, false));
            criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), searchString, 0, false));
            // When an owner filter is given, the owner name is not searched, since the owner
            // condition below already restricts it.
            if (ownername == null) {
                criteria = criteria.or(new Criteria(new Column("APPLICATION_INFO", "OWNERNAME"), searchString, 0, false));
            }
        }

        // -1 for categoryID or type means no filter on that column.
        if (categoryID != -1) {
            Criteria catCriteria = new Criteria(new Column("APPLICATION_INFO", "CATEGORY_ID"), categoryID, 0);
            if (criteria == null) {
                criteria = catCriteria;
            } else {
                criteria = criteria.and(catCriteria);
            }
        }

        if (ownername != null) {
            Criteria ownerCriteria = null;
            // A Long owner is matched against OWNER_ZUID. Any other type is matched against
            // OWNERNAME.
            if (ownername instanceof Long) {
                ownerCriteria = new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownername, 0);
            } else {
                ownerCriteria = new Criteria(new Column("APPLICATION_INFO", "OWNERNAME"), ownername, 0, false);
            }
            if (criteria == null) {
                criteria = ownerCriteria;
            } else {
                criteria = criteria.and(ownerCriteria);
            }
        }

        if (type != -1) {
            Criteria typeCriteria = null;
            // type 1000 matches both type 1 and type 2
            if (type == 1000) {
                typeCriteria = new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(1), 0);
                typeCriteria = typeCriteria.or(new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(2), 0));
            } else {
                typeCriteria = new Criteria(new Column("APPLICATION_INFO", "TYPE"), type, 0);
            }
            if (criteria == null) {
                criteria = typeCriteria;
            } else {
                criteria = criteria.and(typeCriteria);
            }
        }

        // Filter all the public apps
        Criteria pubCriteria = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(1), 0);
        // This condition is always ANDed in, so the returned criteria is never null.
        if (criteria == null) {
            criteria = pubCriteria;
        } else {
            criteria = criteria.and(pubCriteria);
        }
        return criteria;
    }

    private SelectQuery getAppsQuery(Criteria criteria, SortColumn sortColumn, boolean includeTags) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getAppsQuery");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        if (criteria != null) {
            selectQuery.setCriteria(criteria);
        }

        if (sortColumn != null) {
            selectQuery.addSortColumn(sortColumn);
        }

        if (includeTags) {
            // The tag join is only needed when the criteria includes the TAG condition, which is
            // added only for a non-empty search string.
            selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("APPLICATION_TAGS"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
        }

        selectQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("VERSION_INFO"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        return selectQuery;
    }

    public ArrayList<ApplicationInfo> getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn) {
        return this.getApps(criteria, type, startIndex, limit, sortColumn, false);
    }

    public ArrayList<ApplicationInfo> getApps(Criteria criteria, int type, int startIndex, int limit, SortColumn sortColumn, boolean includeTags) {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getApps");
        ArrayList<ApplicationInfo> applications = new ArrayList<>();
        try {
            ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer("Public");
            Criteria pkListCriteria = null;
            SelectQuery selectQuery = this.getAppsQuery(criteria, sortColumn, false);
            // Callers pass a zero-based offset and the Range receives it plus one, so startIndex 0
            // with limit 10 becomes Range(1, 10), the first ten rows.
            startIndex += 1;
            // Joining APPLICATION_TAGS yields one row per tag, so paging that join directly would
            // count an app once per tag. Instead, one page of distinct APP_IDs is fetched first,
            // then full rows for just those ids.
            if (includeTags) {
                // The clone is taken before any Range is set, so the id query carries the paging
                // and the outer query stays unlimited.
                SelectQuery pkQuery = (SelectQuery) selectQuery.clone();
                pkQuery.addJoin(new Join(new Table("APPLICATION_INFO"), new Table("APPLICATION_TAGS"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
                Column pkCol = new Column("APPLICATION_INFO", "APP_ID");
                pkQuery.addSelectColumn(pkCol);
                pkQuery.setRange(new Range(startIndex, limit));
                List<Column> gbCols = new ArrayList<>(1);
                gbCols.add(pkCol);
                GroupByClause gbc = new GroupByClause(gbCols);
                pkQuery.setGroupByClause(gbc);
                DataObject pkDobj = pers.get(pkQuery);
                Iterator<Row> pkIter = pkDobj.getRows("APPLICATION_INFO");
                // An empty id page returns at once, so the IN-style criterion below is never built
                // from an empty array.
                if (pkDobj.size("APPLICATION_INFO") <= 0) {
                    return applications;
                }
                long[] pkArr = new long[pkDobj.size("APPLICATION_INFO")];
                int i = 0;
                while (pkIter.hasNext()) {
                    pkArr[i++] = (Long) pkIter.next().get("APP_ID");
                }
                // This replaces the original criteria, which may reference APPLICATION_TAGS.TAG, a
                // table the outer query does not join. Every listed id already satisfied that
                // criteria, and the sort column set in getAppsQuery is kept.
                selectQuery.setCriteria(new Criteria(new Column("APPLICATION_INFO", "APP_ID"), pkArr, 8));
            } else {
                selectQuery.setRange(new Range(startIndex, limit));
            }

            selectQuery.addSelectColumn(new Column("APPLICATION_INFO", "*"));
            selectQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            DataObject dobj = pers.get(selectQuery);
            Iterator<Row> iter = dobj.getRows("APPLICATION_INFO");

            while (iter.hasNext()) {
                Row row = iter.next();
                // A missing VERSION_INFO row leaves license type and price unset. Count and rating
                // always come from the application row.
                ApplicationInfo info = getAppInfo(row);
                applications.add(info);
                Row versionRow = dobj.getRow("VERSION_INFO", row);
                if (versionRow != null) {
                    info.setLicenseType((Integer) versionRow.get("LICENSE_TYPE"));
                    info.setPrice((String) versionRow.get("PRICE"));
                }
                info.setCount((Integer) row.get("INSTALL_COUNT"));
                info.setRating((Float) row.get("AVG_RATING"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while searching apps : ", e);
        }
        return applications;
    }

    /**
     * A rater has at most one rating per app. Earlier rows for the same RATED_BY are deleted from
     * both the owner's copy (appId) and the public copy (pubAppId), and then re-added.
     */
    public void setRating(int rating, String ratedBy, long ratedUserZUID, Long ownerzuid, Long appId, Long pubAppId) throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao setRating");
        Persistence ownerPer = AppCreatorUtil.getPersistence("" + ownerzuid);
        Persistence publicPer = AppCreatorUtil.getPersistence("Public");

        try {
            Criteria criteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), appId, 0);
            criteria = criteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
            ownerPer.delete(criteria);

            Criteria pubCriteria = new Criteria(new Column("APPLICATION_RATINGS", "APP_ID"), pubAppId, 0);
            pubCriteria = pubCriteria.and(new Criteria(new Column("APPLICATION_RATINGS", "RATED_BY"), ratedBy, 0));
            publicPer.delete(pubCriteria);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while removing the rating ", e);
        }

        DataObject ownerDobj = DataAccess.constructDataObject();
        Row row = new Row("APPLICATION_RATINGS");
        row.set("APP_ID", appId);
        row.set("RATED_BY", ratedBy);
        row.set("RATED_USER_ID", ratedUserZUID);
        row.set("RATING", rating);
        ownerDobj.addRow(row);
        // The owner copy is written first. If the public add then throws, the owner row remains.
        ownerPer.add(ownerDobj);

        DataObject publicDobj = DataAccess.constructDataObject();
        Row pubRow = new Row("APPLICATION_RATINGS");
        pubRow.set("APP_ID", pubAppId);
        pubRow.set("RATED_BY", ratedBy);
        pubRow.set("RATED_USER_ID", ratedUserZUID);
        pubRow.set("RATING", rating);
        publicDobj.addRow(pubRow);

        publicPer.add(publicDobj);
    }

    /* This method is for getting the installed count of apps */
    public Hashtable fetchAppInstallationCount() throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao fetchAppInstallationCount");
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null;
        java.sql.Statement statement = null;
        ResultSet rs = null;
        try {
            con = relapi.getConnection();
            statement = con.createStatement();
            String sq = "select OWNER_APP_ID,count(INSTALL_ID) from APP_INSTALLATION_INFO group by(OWNER_APP_ID)";
            rs = statement.executeQuery(sq);
            Hashtable installCountHash = new Hashtable();
            while (rs.next()) {
                // getLong returns 0 for a SQL NULL, so a NULL OWNER_APP_ID group would be stored
                // under key 0.
                installCountHash.put(rs.getLong(1), rs.getInt(2));
            }
            return installCountHash;
        } finally {
            // Resources are closed in reverse order of opening. Close errors are ignored so they
            // cannot replace the result or an earlier exception.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) { }
        }
    }

    /**
     * The result maps APP_ID to its average rating as a float. Unrated apps are absent.
     */
    public Hashtable fetchRating() throws Exception {
        LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao fetchRating");
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection con = null;
        java.sql.Statement statement = null;
        ResultSet rs = null;
        try {
            con = relapi.getConnection();
            statement = con.createStatement();
            String sq = " select APP_ID,AVG(RATING) from APPLICATION_RATINGS group by(APP_ID)";
            rs = statement.executeQuery(sq);
            Hashtable ratingHash = new Hashtable();
            while (rs.next()) {
                ratingHash.put(rs.getLong(1), rs.getFloat(2));
            }
            return ratingHash;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ee) { }
        }
    }
}
