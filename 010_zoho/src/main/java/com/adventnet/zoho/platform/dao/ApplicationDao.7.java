package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.bean.ApplicationBean;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class ApplicationDao {

    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /**
     * Expects APPLICATION_NAME, DESCRIPTION and LINK_NAME to be non-null, since toString is called
     * on each, and CREATION_DATE to be a Timestamp. Every info built here is marked internal with
     * zml "I".
     */
    private ApplicationInfo getWebAppInfo(Row row) {

        ApplicationInfo info = new ApplicationInfo();

        Long appId = (Long) row.get("APPLICATION_ID");
        String appName = row.get("APPLICATION_NAME").toString();
	
        info.setWebAppId(appId);
        info.setAppName(appName);
        info.setAboutPage(row.get("DESCRIPTION").toString());
        info.setCreatedTime(((Timestamp) row.get("CREATION_DATE")).getTime());
        // LINK_NAME is the value matched against APPLICATION_INFO.CALLBACK_URL elsewhere.
        info.setCallbackUrl(row.get("LINK_NAME").toString());
        info.setInternal(true);
        info.setZml("I");
        return info;
    }

	/**
	 * Builds a multi-line summary for logging. Returns "App Info is null" for null input and null
	 * if any getter throws.
	 */
	public String getInfoDetails(ApplicationInfo origInfo) {
        try {
            if (origInfo == null) {
                return "App Info is null";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("APPID >>>>> " + origInfo.getAppId() + " | APPNAME >>>>> " + origInfo.getAppName());
            sb.append("\n");
            sb.append("OWNERZUID >>>>> " + origInfo.getOwnerzuid() + " | OWNERNAME >>>>> " + origInfo.getOwnername());
            sb.append("\n");
            sb.append("LOGINZUID >>>>> " + origInfo.getLoginZuid() + " | USEREMAILD >>>>> " + origInfo.getUsermailID());
            sb.append("\n");
            sb.append("CALLBACKURL >>>>> " + origInfo.getCallbackUrl() + " | CANVASURL >>>>> " + origInfo.getCanvasurl());
            sb.append("\n");
            sb.append("CREATORAPPNAME >>>>> " + origInfo.getCreatorAppName() + " | PORTALID >>>>> " + origInfo.getPortalId());
            sb.append("\n");
            sb.append("STATUS >>>>> " + origInfo.getStatus() + " | VERSION >>>>> " + origInfo.getVersion());
            sb.append("\n");
            sb.append("DEVELOPEROWNERZUID  >>>>> " + origInfo.getDeveloperOwnerzuid() + " | DEVELOPEROWNERNAME >>>>> " + origInfo.getDeveloperOwnername());
            sb.append("\n");
            sb.append("LIVEREDIRECTION >>>>> " + origInfo.getLiveRedirection() + " | ISORG >>>>> " + origInfo.getIsOrg());
            return sb.toString();
        } catch (Exception ex) {
            LOGGER.severe("Error :: " + ex);
            return null;
        }

    }

    public ApplicationInfo getWebAppInfo(long webAppId) throws Exception {
        DataObject dataObject = AppCreatorUtil.getAppDetailsForAppId(webAppId);
        Row row = dataObject.getRow("WebApplication");
        return getWebAppInfo(row);
    }

    /**
     * @param ownerZUID    the id of the user whose persistence is queried
     * @param loginUserId  the id of the logged in user, may be null
     *
     * @return the web applications mapped to the default user (ZUID -100)
     * or to the logged in user, sorted as requested.
     */
    public List getPublicApps(Long ownerZUID, Long loginUserId, String sortBy, boolean isAsc) throws Exception {
        ArrayList<ApplicationInfo> publicApps = new ArrayList<>();
        // Persistence is chosen per owner, so the query sees only that owner's data.
        Persistence pers = AppCreatorUtil.getPersistence(ownerZUID + "");
        SelectQuery selectquery = new SelectQueryImpl(new Table("User_Applications"));
        selectquery.addSelectColumn(new Column("WebApplication", "*"));
        selectquery.addJoin(new Join("User_Applications", "WebApplication", new String[]{"APPLICATION_ID"}, new String[]{"APPLICATION_ID"}, 2));
        selectquery.addJoin(new Join("User_Applications", "MyUsers", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
        // The default user ZUID -100 is always included; the logged in user is added with OR only
        // when given.
        Criteria criteria = new Criteria(new Column("MyUsers", "ZUID"), -100l, 0);
        if (loginUserId != null) {
            criteria = criteria.or(new Criteria(new Column("MyUsers", "ZUID"), loginUserId, 0));
        }
        selectquery.setCriteria(criteria);
        // Newest first by CREATION_DATE unless sortBy is "appName" or "createdDate"; isAsc applies
        // only to those two. sortBy must not be null, since equals is called on it.
        SortColumn sortCol = new SortColumn("WebApplication", "CREATION_DATE", false);
        if(sortBy.equals("appName")){
        	 sortCol = new SortColumn("WebApplication", "APPLICATION_NAME", isAsc);
        }else if(sortBy.equals("createdDate")){
        	sortCol = new SortColumn("WebApplication", "CREATION_DATE", isAsc);
        }
        selectquery.addSortColumn(sortCol);
        DataObject dobj = pers.get(selectquery);
        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            ApplicationInfo info = getWebAppInfo(row);
            publicApps.add(info);
        }
        return publicApps;
    }

    /**
     * Returns the owner's web applications that have no APPLICATION_INFO row, or whose info row
     * has no installation linked through USER_APP_ID.
     */
    public ArrayList getUnPublishedApplications(Long ownerzuid) throws Exception {

        String ownerzuidStr = ownerzuid + "";
        ArrayList<ApplicationInfo> unpublishedApps = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);

        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));

        // The join to APPLICATION_INFO matches LINK_NAME to CALLBACK_URL and restricts to this
        // owner inside the join condition itself. A web app without a matching info row therefore
        // reaches the loop below with a null appInfoRow.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, 1));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, 1));
        // APP_INSTALLATION_INFO is joined twice: once on USER_APP_ID, and once under the alias
        // OWNER_APP_INSTALL_INFO on OWNER_APP_ID, so both roles come back in one query.
        selectquery.addJoin(new Join(new Table("APPLICATION_INFO", "APPLICATION_INFO"), new Table("APP_INSTALLATION_INFO", "OWNER_APP_INSTALL_INFO"), new String[]{"APP_ID"}, new String[]{"OWNER_APP_ID"}, 1));

        // A row qualifies when it has no callback URL, or when it is a non-global app whose STATUS
        // passes the test against 7 and 8. Excludable apps and APP_TYPE 4 are filtered out in both
        // cases.
        Criteria publicCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, 0);
        Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
        listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[]{7, 8}, 9));
        publicCrit = publicCrit.or(listCrit);
        publicCrit = publicCrit.and(AppCreatorUtil.filterAllExcludableAppsCriteria());
        publicCrit = publicCrit.and(new Criteria(new Column("WebApplication", "APP_TYPE"), 4, 1));
        selectquery.setCriteria(publicCrit);
        DataObject dobj = pers.get(selectquery);

        // The second pass looks only at fetched info rows with STATUS 2.
        List<String> callbackUrls = new ArrayList<>(1);
        Iterator<Row> appItr = dobj.getRows("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "STATUS"), 2, 0));
        while (appItr.hasNext()) {
            Row row = appItr.next();
            callbackUrls.add((String) row.get("CALLBACK_URL"));
        }
        if (callbackUrls.size() > 0) {
            Criteria crt = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrls.toArray(), 8);
            crt = crt.and(new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), true, 0));
            DataObject ppDobj = pers.get("APPLICATION_INFO", crt);
            Iterator<Row> appPPItr = ppDobj.getRows("APPLICATION_INFO");
            while (appPPItr.hasNext()) {
                Row row = appPPItr.next();
                // The deleted rows come only from this DataObject, which is never written back
                // here. A web app is dropped from the result when its link name also has a
                // GLOBALAPP info row among the callback URLs collected above.
                dobj.deleteRows("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), (String) row.get("CALLBACK_URL"), 0));
            }
        }

        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            Row appInfoRow = dobj.getRow("APPLICATION_INFO", row); //lookup,join
            if (appInfoRow == null || dobj.getRow("APP_INSTALLATION_INFO", appInfoRow) == null) {
                ApplicationInfo info = getWebAppInfo(row);
                unpublishedApps.add(info);
            } 
        }
        return unpublishedApps;
    }

    /**
     * Lists the owner's non-global APPLICATION_INFO apps that have a matching web application, at
     * least one VERSION_INFO row and at least one APPLICATION_USERS row.
     */
    public ArrayList getPrivatePublishedApplications(Long ownerzuid, boolean nolimit) throws Exception {

        String ownerzuidStr = ownerzuid + "";
        ArrayList<ApplicationInfo> privatePublishedApps = new ArrayList<>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);

        // Install counts and ratings are keyed by app id and looked up per app below.
        ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
        Hashtable installCountHash = ownerBean.fetchAppInstallationCount();
        Hashtable ratingHash = ownerBean.fetchRating();

        // APPLICATION_INFO table
        SelectQuery appquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        appquery.addSelectColumn(new Column(null, "*"));
        Criteria appCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, 0);
        appCriteria = appCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        // Rows come newest PUBLISHED_TIME first and the LinkedHashMap keeps that order. Only the
        // first row per callback URL is kept, so a duplicate link name resolves to its latest
        // published row. Blank callback URLs are skipped.
        appquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "PUBLISHED_TIME"), false));
        appquery.setCriteria(appCriteria);
        Map<String, Row> linkNameVsAppInfo = new LinkedHashMap<>();
        Iterator<Row> iterator = pers.get(appquery).getRows("APPLICATION_INFO");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (StringUtils.isNotBlank((String) row.get("CALLBACK_URL")) && !linkNameVsAppInfo.containsKey((String) row.get("CALLBACK_URL"))) {
                linkNameVsAppInfo.put((String) row.get("CALLBACK_URL"), row);
            }
        }
        // With no link names there is nothing to match, so all later queries are skipped and an
        // empty list is returned.
        if (!linkNameVsAppInfo.isEmpty()) {
            // WebApplication table
        SelectQuery webquery = new SelectQueryImpl(new Table("WebApplication"));
        webquery.addSelectColumn(new Column("WebApplication", "LINK_NAME"));
        webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
        webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_NAME"));
        Criteria webCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
        webCriteria = webCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), linkNameVsAppInfo.keySet().toArray(), 8));
        webquery.setCriteria(webCriteria);
        HashMap<Object, Object> webAppList = new HashMap<>();
        Iterator<Row> iterator1 = pers.get(webquery).getRows("WebApplication");
        while (iterator1.hasNext()) {
            Row row = iterator1.next();
            webAppList.put(row.get("LINK_NAME"), row);
        }
        // Drop app infos that have no matching web application
        Set<String> junkList = new HashSet<>();
        for (String linkName : linkNameVsAppInfo.keySet()) {
            if (!webAppList.containsKey(linkName)) {
                junkList.add(linkName);
            }
        }
        for (String linkName : junkList) {
            linkNameVsAppInfo.remove(linkName);
        }
        Map<Long, Row> appIdVsAppInfo = new LinkedHashMap<>();
        for (Row row : linkNameVsAppInfo.values()) {
            appIdVsAppInfo.put((Long) row.get("APP_ID"), row);
        }
        // VERSION_INFO table
        SelectQuery versionquery = new SelectQueryImpl(new Table("VERSION_INFO"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION_ID"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "LICENSE_TYPE"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "PRICE"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "APP_ID"));
        versionquery.addSelectColumn(new Column("VERSION_INFO", "EVALUATION_PERIOD"));
        versionquery.setCriteria(new Criteria(new Column("VERSION_INFO", "APP_ID"), appIdVsAppInfo.keySet().toArray(), 8));
        // Rows arrive with the highest VERSION first, and only the first row per APP_ID is kept.
        // For example, with versions 1.0 and 2.0 for one app, versionList holds the 2.0 row.
        versionquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
        HashMap<Long, Object> versionList = new HashMap<>();
        Iterator iter = pers.get(versionquery).getRows("VERSION_INFO");
	while (iter.hasNext()) {
            Row row = (Row) iter.next();
            if (!versionList.containsKey((Long) row.get("APP_ID"))) {
                versionList.put((Long) row.get("APP_ID"), row);
            }
        }
        Set<Long> junkAppIdList = new HashSet<>();
        for (Long appId : appIdVsAppInfo.keySet()) {
            if (!versionList.containsKey(appId)) {
                junkAppIdList.add(appId);
            }
        }
        //app_users table
        SelectQuery appUsersquery = new SelectQueryImpl(new Table("APPLICATION_USERS"));
        appUsersquery.addSelectColumn(new Column(null, "*"));
        appUsersquery.setCriteria(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), appIdVsAppInfo.keySet().toArray(), 8));
        // MultiValueMap keeps every value put under a key and returns them as one ArrayList, which
        // the cast below relies on. The contains check keeps each user name once per app.
        MultiValueMap map = new MultiValueMap();
        Iterator<Row> iterator2 = pers.get(appUsersquery).getRows("APPLICATION_USERS");
        while (iterator2.hasNext()) {
            Row row = iterator2.next();
            if (map.containsKey((Long) row.get("APP_ID"))) {
                ArrayList<String> list = (ArrayList) map.get((Long) row.get("APP_ID"));
                if (!list.contains((String) row.get("USER_NAME"))) {
                    map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
                }
            } else {
                map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
            }
        }
        // Apps with no users are removed along with those missing a version.
        for (Long appId : appIdVsAppInfo.keySet()) {
            if (!map.containsKey(appId)) {
                junkAppIdList.add(appId);
            }
        }
        for (Long appId : junkAppIdList) {
            appIdVsAppInfo.remove(appId);
        }

        for (Long appId : appIdVsAppInfo.keySet()) {
            Row appInfoRow = appIdVsAppInfo.get(appId);
            String callBackURL = (String) appInfoRow.get("CALLBACK_URL");

            ApplicationInfo info = getAppInfo(appInfoRow);
            Row licInfoRow = (Row) versionList.get(appId);
            Row webAppRow = (Row) webAppList.get(callBackURL);

            // licInfoRow is present here because apps without a version row were removed above.
            info.setVersion((Float) licInfoRow.get("VERSION"));
            info.setLicenseType((Integer) licInfoRow.get("LICENSE_TYPE"));
            info.setPrice((String) licInfoRow.get("PRICE"));
            Object eperiod = licInfoRow.get("EVALUATION_PERIOD");
            if (eperiod != null) {
                info.setEvaluationPeriod((Integer) eperiod);
            }
            List<String> installedUsers = new ArrayList<>();
            installedUsers = (ArrayList) map.get(appId);
            info.setInstalledUsers(installedUsers);

            // Count and rating are set only when the owner has a value for the app.
            if (installCountHash.get(info.getAppId()) != null) {
                info.setCount((Integer) installCountHash.get(info.getAppId()));
            }

            if (ratingHash.get(info.getAppId()) != null) {
                info.setRating((Float) ratingHash.get(info.getAppId()));
            }
            if (webAppRow != null) {
                info.setWebAppId((Long) webAppRow.get("APPLICATION_ID"));
            }
            info.setAppName((String) webAppRow.get("APPLICATION_NAME"));
            privatePublishedApps.add(info);
        }
        }
        return privatePublishedApps;
    }

    /**
     * Returns true when a non-excluded WebApplication exists whose LINK_NAME equals the row's
     * CALLBACK_URL.
     */
    public boolean isDeletedApplication(Long ownerzuid, Row appInfoRow) throws Exception {
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria cr = new Criteria(new Column("WebApplication", "LINK_NAME"), appInfoRow.get("CALLBACK_URL"), 0);
        cr = cr.and(AppCreatorUtil.filterBasicExcludableAppsCriteria());
        sql.setCriteria(cr);
        DataObject dobj = pers.get(sql);
        // containsTable is true only when at least one row matched.
        return dobj.containsTable("WebApplication");
    }

    /**
     * Maps each OWNER_APP_ID to a list of property maps, one per NEW_INSTALL_INFO row, in row
     * order.
     */
    public HashMap getInstalledApplications(Long ownerzuid) throws Exception { //Installed apps grouped by OWNER_APP_ID

	HashMap installedApps = new HashMap();
        DataObject dobj = getInstalledApplicationsDO(ownerzuid);
	Iterator<Row> iter = dobj.getRows("NEW_INSTALL_INFO");
	while (iter.hasNext()) {
	    Row row = iter.next();
	    Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);

            boolean isPatchAvailable = false;
	    ArrayList<HashMap> installedAppsList;
	    if (installedApps.containsKey(row.get("OWNER_APP_ID"))) {
		installedAppsList = (ArrayList) installedApps.get(row.get("OWNER_APP_ID"));
            }
	    else {
		installedAppsList = new ArrayList(); 
            }
	    HashMap props = new HashMap();
	    props.put("appName", appInfoRow.get("APP_NAME"));
	    props.put("appLinkName", appInfoRow.get("CALLBACK_URL"));
	    props.put("userAppId", row.get("USER_APP_ID"));
	    props.put("ownerAppId", row.get("OWNER_APP_ID"));
	    // CREATEDTIME holds epoch milliseconds as a Long.
	    props.put("installedOn", new Date(((Long) appInfoRow.get("CREATEDTIME")).longValue()));
	    props.put("sharedBy", row.get("SHARED_BY"));
	    props.put("sharedTo", row.get("SHARED_TO"));
	    props.put("version", row.get("VERSION"));

	    boolean isDataCopyAllowed = false;
	    // Data copy is allowed only when an OLD_INSTALL_INFO row for the same owner app matches
	    // the VERSION condition and the app info has no APPLICATION_INFO_PROPERTIES row.
	    Criteria criteria = new Criteria(new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), row.get("OWNER_APP_ID"), 0);
	    criteria = criteria.and(new Criteria(new Column("OLD_INSTALL_INFO", "VERSION"), row.get("VERSION"), 7));
	    Row oldInstallInfoRow = dobj.getRow("OLD_INSTALL_INFO", criteria);

	    if (oldInstallInfoRow != null && dobj.getRow("APPLICATION_INFO_PROPERTIES", appInfoRow) == null) {
		    isDataCopyAllowed = true;
            }
	    props.put("allowToCopyData", isDataCopyAllowed);

	    installedAppsList.add(props);
	    // The list is stored only on the first sighting of an OWNER_APP_ID; later rows add to the
	    // same list in place.
	    if (!installedApps.containsKey(row.get("OWNER_APP_ID"))) {
		installedApps.put(row.get("OWNER_APP_ID"), installedAppsList);
            }
	}
	return installedApps;
    }
}
