package com.adventnet.zoho.platform.dao;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class ApplicationDao {

	private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    /**
     * Loads one app from the owner's cached read-only persistence. The include flags add joins and
     * lookups as needed. Returns null when no APPLICATION_INFO row matches or when any exception
     * occurs, and the exception is logged.
     */
    public ApplicationInfo getAppInfoFromDB(String ownerzuid,String callbackurl, Long appId,Float version, boolean includeInfoProps, boolean includeTags,
            boolean includeRatings, boolean includeInstallsCount,boolean includeLicenseType, Integer status) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ownerzuid: {0} callbackurl: {1} appId: {2} version:{3} includeInfoProps: {4} " +
    			"includeTags: {5} includeInstallsCount: {6} includeLicenseType: {7}", new Object[]{ownerzuid, callbackurl, appId, version, includeInfoProps, includeTags, includeInstallsCount, includeLicenseType});
    	 try {
             SelectQuery selectQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
             selectQuery.addSelectColumn(new Column(null, "*"));
             // License data also needs the properties join, for the WITHOUT_SOURCE_OPTION check
             // further down.
             if (includeLicenseType || includeInfoProps) {
                 selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", new String[] { "APP_ID" },
                         new String[] { "APP_ID" }, Join.LEFT_JOIN));
             }
            if (includeTags) {
                selectQuery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_TAGS", new String[] { "APP_ID" },
                        new String[] { "APP_ID" }, Join.LEFT_JOIN));
            }
             // With a version, the inner join keeps only apps that have that exact version.
             // Without one, rows are sorted highest VERSION first so the VERSION_INFO row read
             // below is the newest.
             if (includeLicenseType) {
                 int joinType = Join.LEFT_JOIN;
                 if (version != null) {
                     joinType = Join.INNER_JOIN;
                 } else {
                     selectQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                 }
                 selectQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] { "APP_ID" },
                         new String[] { "APP_ID" }, joinType));
             }
             Criteria criteria = null;
             // A non-null callbackurl wins, and appId is then ignored.
             if (callbackurl != null) {
                 criteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackurl,
                         QueryConstants.EQUAL);
             }
             else {
                 criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), appId, QueryConstants.EQUAL);
             }
             // Any non-null status limits the match to STATUS 2, whatever value was passed. A null
             // status excludes STATUS 2 instead.
             if (status != null) {
                 criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                         Integer.valueOf(2), QueryConstants.EQUAL));
             }
             else {
                 criteria = criteria.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                         Integer.valueOf(2), QueryConstants.NOT_EQUAL));
             }
             if (version != null) {
                 // BETWEEN with equal bounds matches one value. For example, 1.5 to 1.5 matches
                 // only version 1.5.
                 criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] { version, version },
                         QueryConstants.BETWEEN));
             }

             selectQuery.setCriteria(criteria);
             // Reads go through the owner's cached read-only persistence, so the owner's scope
             // decides which rows are visible.
             ReadOnlyPersistence pers = AppCreatorUtil.getCachedPer(ownerzuid);
             DataObject dobj = pers.get(selectQuery);
             Row row = dobj.getRow("APPLICATION_INFO");
             // No matching application yields null rather than an empty info.
             if (row == null) {
                 return null;
            }
             ApplicationInfo info = getAppInfo(row);
            
            setTags(row, dobj, info);

             ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuid);
             if (includeInstallsCount) {
                 info.setCount(ownerBean.getAppInstallationCount(info.getAppId()));
             }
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
                    info.setPrice((String)versionInfoRow.get("PRICE"));
                    // EVALUATION_PERIOD may be null. The setter is called only when a value
                    // exists.
                    Object eperiod = versionInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null) {
                       info.setEvaluationPeriod((Integer)eperiod);
                    }
                    // The properties row is present here because includeLicenseType also added the
                    // APPLICATION_INFO_PROPERTIES join. WITHOUT_SOURCE_OPTION is checked only when
                    // the version is not sold with source.
                    if(!info.isWithSource()) {
                       Row propsRow = dobj.getRow("APPLICATION_INFO_PROPERTIES", new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "WITHOUT_SOURCE_OPTION", QueryConstants.EQUAL));
                       if(propsRow != null && String.valueOf(1).equals(propsRow.get("PROP_VALUE"))) {
                          info.setHideScriptOnly(true);
                       }
                    }
                }
             }
             return info;
    	 } catch (Exception e) {
    		 LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE][SHOW_INFO] Exception in getting app info from user scope (ownerzuid) : " +ownerzuid+" (callbackUrl) : " + callbackurl+" (appId) "+appId, e);
    	 }
    	return null;
    }

	/**
	 * Builds an info from a WebApplication row and marks it internal. APPLICATION_NAME,
	 * DESCRIPTION, CREATION_DATE and LINK_NAME must be non-null, since they are dereferenced
	 * directly.
	 */
	private  ApplicationInfo getWebAppInfo(Row row) {
		  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getWebAppInfo");
	        ApplicationInfo info = new ApplicationInfo();

	        Long appId = (Long) row.get("APPLICATION_ID");
	        String appName = row.get("APPLICATION_NAME").toString();
	        info.setWebAppId(appId);
	        info.setAppName(appName);
	        info.setAboutPage(row.get("DESCRIPTION").toString());
	        info.setCreatedTime(((Timestamp) row.get("CREATION_DATE")).getTime());
	        info.setCallbackUrl(row.get("LINK_NAME").toString());
	        info.setInternal(true);
	        info.setZml("I");
	        return info;
	}

	/**
	 * Returns a multi-line summary for logging. A null info gives a fixed message, and any
	 * exception while building the summary gives null.
	 */
	public String getInfoDetails(ApplicationInfo origInfo) {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getInfoDetails");
    	try {
	    	if(origInfo == null){
	    		return "App Info is null";
	    	}
	    	StringBuilder sb = new StringBuilder();
	    	
	    	sb.append("APPID >>>>> "+origInfo.getAppId()+" | APPNAME >>>>> "+origInfo.getAppName());
	         sb.append("\n");
	         sb.append("OWNERZUID >>>>> "+origInfo.getOwnerzuid()+" | OWNERNAME >>>>> "+origInfo.getOwnername());
	         sb.append("\n");
	         sb.append("LOGINZUID >>>>> "+origInfo.getLoginZuid()+" | USEREMAILD >>>>> "+origInfo.getUsermailID());
	         sb.append("\n");
	         sb.append("CALLBACKURL >>>>> "+origInfo.getCallbackUrl()+" | CANVASURL >>>>> "+origInfo.getCanvasurl());
	         sb.append("\n");
	         sb.append("CREATORAPPNAME >>>>> "+origInfo.getCreatorAppName()+" | PORTALID >>>>> "+origInfo.getPortalId());
	         sb.append("\n");
	         sb.append("STATUS >>>>> "+origInfo.getStatus()+" | VERSION >>>>> "+origInfo.getVersion());
	         sb.append("\n");
	         sb.append("DEVELOPEROWNERZUID  >>>>> "+origInfo.getDeveloperOwnerzuid()+" | DEVELOPEROWNERNAME >>>>> "+origInfo.getDeveloperOwnername());
	         sb.append("\n");
	         sb.append("LIVEREDIRECTION >>>>> "+origInfo.getLiveRedirection()+" | ISORG >>>>> "+origInfo.getIsOrg());
	    	
	       return sb.toString();
    	}catch(Exception ex) {
    		LOGGER.severe("Error :: "+ex);
    		return null;
    	}
	}
    /**
     * Lists the owner's web apps that are not published or have no installation, built from
     * WebApplication rows.
     */
    public ArrayList getUnPublishedApplications(Long ownerzuid) throws Exception {
    	  LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getUnPublishedApplications");
        // Concatenation turns a null ownerzuid into the string "null" rather than throwing.
        String ownerzuidStr = "" + ownerzuid;
        ArrayList<ApplicationInfo> unpublishedApps = new ArrayList<ApplicationInfo>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));
        // The owner filter sits in the join condition, not the WHERE clause, so a web app with no
        // APPLICATION_INFO row for this owner still comes back, with null application columns.
        Criteria joinCriteria = new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO",
                "CALLBACK_URL"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid,
                QueryConstants.EQUAL));
        // Two left joins to APP_INSTALLATION_INFO match it by USER_APP_ID and, under the
        // OWNER_APP_INSTALL_INFO alias, by OWNER_APP_ID.
        selectquery.addJoin(new Join("WebApplication", "APPLICATION_INFO", joinCriteria, Join.LEFT_JOIN));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] { "APP_ID" },
                new String[] { "USER_APP_ID" }, Join.LEFT_JOIN));
        selectquery.addJoin(new Join(new Table("APPLICATION_INFO", "APPLICATION_INFO"), new Table("APP_INSTALLATION_INFO",
                "OWNER_APP_INSTALL_INFO"), new String[] { "APP_ID" }, new String[] { "OWNER_APP_ID" }, Join.LEFT_JOIN));
        // A row passes when the left join found no APPLICATION_INFO row (null CALLBACK_URL), or
        // when the app is not global and its STATUS is not 7 or 8. Both cases must then pass the
        // excludable-apps filter and have APP_TYPE other than 4.
        Criteria publicCrit = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), null, QueryConstants.EQUAL);
        Criteria listCrit = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"),false,
                QueryConstants.EQUAL);
        listCrit = listCrit.and(new Criteria(new Column("APPLICATION_INFO", "STATUS"), new int[]{7,8}, QueryConstants.NOT_IN));
        publicCrit = publicCrit.or(listCrit);
        publicCrit = publicCrit.and(AppCreatorUtil.filterAllExcludableAppsCriteria());
        publicCrit = publicCrit.and(new Criteria(new Column("WebApplication", "APP_TYPE"), Integer.valueOf(4),
                QueryConstants.NOT_EQUAL));
        selectquery.setCriteria(publicCrit);
        DataObject dobj = pers.get(selectquery);
        // A STATUS 2 app whose callback URL also has a GLOBALAPP row drops its WebApplication row
        // from the result. Only the fetched DataObject changes; this method writes nothing back.
        List<String> callbackUrls = new ArrayList<String>(1);
        Iterator<Row> appItr = dobj.getRows("APPLICATION_INFO", new Criteria(new Column("APPLICATION_INFO", "STATUS"),
                Integer.valueOf(2), QueryConstants.EQUAL));
        while (appItr.hasNext()) {
            Row row = appItr.next();
            callbackUrls.add((String) row.get("CALLBACK_URL"));
        }
        if (callbackUrls.size() > 0) {
            Criteria crt = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), callbackUrls.toArray(),
                    QueryConstants.IN);
            crt = crt.and(new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), true, QueryConstants.EQUAL));
            DataObject ppDobj = pers.get("APPLICATION_INFO", crt);
            Iterator<Row> appPPItr = ppDobj.getRows("APPLICATION_INFO");
            while(appPPItr.hasNext()) {
                Row row = appPPItr.next();
                dobj.deleteRows("WebApplication", new Criteria(new Column("WebApplication", "LINK_NAME"), (String) row.get("CALLBACK_URL"),
                        QueryConstants.EQUAL));
            }
        }
        Iterator<Row> iter = dobj.getRows("WebApplication");
        while (iter.hasNext()) {
            Row row = iter.next();
            Row appInfoRow = dobj.getRow("APPLICATION_INFO", row);
            // A web app counts as unpublished when it has no APPLICATION_INFO row, or that row has
            // no joined APP_INSTALLATION_INFO row.
            if (appInfoRow == null || dobj.getRow("APP_INSTALLATION_INFO", appInfoRow) == null) {
                ApplicationInfo info = getWebAppInfo(row);
                unpublishedApps.add(info);
            }
        }
        return unpublishedApps;
    }

    /**
     * Lists the owner's non-global apps that have a web app, a version and at least one installed
     * user. Each entry carries its latest version, price, users, count and rating.
     */
    public ArrayList getPrivatePublishedApplications(Long ownerzuid,boolean nolimit) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao getPrivatePublishedApplications");
        String ownerzuidStr = "" + ownerzuid;
        ArrayList<ApplicationInfo> privatePublishedApps = new ArrayList<ApplicationInfo>();
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuidStr);
        ApplicationBean ownerBean = (ApplicationBean) BeanUtil.lookup("ApplicationBean", ownerzuidStr);
        // Install counts and ratings are fetched once for all apps instead of once per app.
        Hashtable installCountHash = ownerBean.fetchAppInstallationCount();
        Hashtable ratingHash = ownerBean.fetchRating();
        SelectQuery appquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        appquery.addSelectColumn(new Column(null, "*"));
        Criteria appCriteria = new Criteria(new Column("APPLICATION_INFO", "GLOBALAPP"), false, QueryConstants.EQUAL);
        appCriteria = appCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, QueryConstants.EQUAL));
     // Sorting newest PUBLISHED_TIME first, plus keeping only the first row per callback URL,
     // means the most recently published row wins for each URL. Blank URLs are skipped.
     appquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "PUBLISHED_TIME"), false));
        appquery.setCriteria(appCriteria);
        Map<String, Row> linkNameVsAppInfo = new LinkedHashMap<String, Row>();
        Iterator<Row> iterator = pers.get(appquery).getRows("APPLICATION_INFO");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            if (StringUtils.isNotBlank((String) row.get("CALLBACK_URL")) && !(linkNameVsAppInfo.containsKey((String) row.get("CALLBACK_URL")))) {
                linkNameVsAppInfo.put((String) row.get("CALLBACK_URL"), row);
            }
        }

        // With no candidate apps, the IN queries below are skipped and an empty list comes back.
        if (!linkNameVsAppInfo.isEmpty()) {
            SelectQuery webquery = new SelectQueryImpl(new Table("WebApplication"));
            webquery.addSelectColumn(new Column("WebApplication", "LINK_NAME"));
            webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_ID"));
            webquery.addSelectColumn(new Column("WebApplication", "APPLICATION_NAME"));
	            Criteria webCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
	            webCriteria = webCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), linkNameVsAppInfo.keySet().toArray(), QueryConstants.IN));
	            webquery.setCriteria(webCriteria);
	            HashMap<Object, Object> webAppList = new HashMap<Object, Object>();
	            Iterator<Row> iterator1 = pers.get(webquery).getRows("WebApplication");
	            while (iterator1.hasNext()) {
	                Row row = iterator1.next();
	                webAppList.put(row.get("LINK_NAME"), row);
	            }
	            // Drops callback URLs that have no WebApplication row after the basic excludable
	            // filter. Because of this, webAppRow below is never null.
	            Set<String> junkList = new HashSet<String>();
	            for (String linkName : linkNameVsAppInfo.keySet()) {
	                if (!webAppList.containsKey(linkName)) {
	                    junkList.add(linkName);
	                }
	            }
	            for (String linkName : junkList) {
	                linkNameVsAppInfo.remove(linkName);
	            }

	            Map<Long, Row> appIdVsAppInfo = new LinkedHashMap<Long, Row>();
	            for (Row row : linkNameVsAppInfo.values()) {
	                appIdVsAppInfo.put((Long) row.get("APP_ID"), row);
	            }
                SelectQuery versionquery = new SelectQueryImpl(new Table("VERSION_INFO"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION_ID"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "VERSION"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "LICENSE_TYPE"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "PRICE"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "APP_ID"));
                versionquery.addSelectColumn(new Column("VERSION_INFO", "EVALUATION_PERIOD"));
                versionquery.setCriteria(new Criteria(new Column("VERSION_INFO", "APP_ID"), appIdVsAppInfo.keySet().toArray(), QueryConstants.IN));
                // Rows come highest VERSION first, and only the first per APP_ID is kept, so each
                // app gets its latest version.
                versionquery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
                HashMap<Long, Object> versionList = new HashMap<Long, Object>();
                Iterator<Row> iter = pers.get(versionquery).getRows("VERSION_INFO");
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (!versionList.containsKey((Long) row.get("APP_ID"))) {
                        versionList.put((Long) row.get("APP_ID"), row);
                    }
                }
                // Apps with no VERSION_INFO row are dropped. Because of this, licInfoRow below is
                // never null.
                Set<Long> junkAppIdList = new HashSet<Long>();
                for (Long appId : appIdVsAppInfo.keySet()) {
                    if (!versionList.containsKey(appId)) {
                        junkAppIdList.add(appId);
                    }
                }
	            SelectQuery appUsersquery = new SelectQueryImpl(new Table("APPLICATION_USERS"));
	            appUsersquery.addSelectColumn(new Column(null, "*"));
	            appUsersquery.setCriteria(new Criteria(new Column("APPLICATION_USERS", "APP_ID"), appIdVsAppInfo.keySet().toArray(), QueryConstants.IN));
	            // MultiValueMap put appends to a per-key collection. The contains check keeps each
	            // user name once per app. The casts to ArrayList rely on the default collection
	            // type.
	            MultiValueMap map = new MultiValueMap();
	            Iterator<Row> iterator2 = pers.get(appUsersquery).getRows("APPLICATION_USERS");
	            while (iterator2.hasNext()) {
	                Row row = iterator2.next();
	                if (map.containsKey((Long) row.get("APP_ID"))) {
	                    ArrayList<String> list = (ArrayList) map.get((Long) row.get("APP_ID"));
	                    if (!list.contains((String) row.get("USER_NAME")))
	                        map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
	                }
	                else
	                    map.put((Long) row.get("APP_ID"), (String) row.get("USER_NAME"));
	            }
	            // Apps with no APPLICATION_USERS row are dropped too, so every listed app has at
	            // least one installed user.
	            for (Long appId : appIdVsAppInfo.keySet()) {
	                if (!map.containsKey(appId)) {
	                    junkAppIdList.add(appId);
	                }
	            }
	            for (Long appId : junkAppIdList) {
	                appIdVsAppInfo.remove(appId);
	            }
	            for (Long appId : appIdVsAppInfo.keySet()) {
	                Row row = appIdVsAppInfo.get(appId);
	                String callBackURL = (String) row.get("CALLBACK_URL");
	                ApplicationInfo info = getAppInfo(row);
	                Row licInfoRow = (Row) versionList.get(appId);
	                Row webAppRow = (Row) webAppList.get(callBackURL);
	                info.setVersion((Float) licInfoRow.get("VERSION"));
	                info.setLicenseType((Integer) licInfoRow.get("LICENSE_TYPE"));
	                info.setPrice((String)licInfoRow.get("PRICE"));
                    Object eperiod = licInfoRow.get("EVALUATION_PERIOD");
                    if(eperiod != null) {
                       info.setEvaluationPeriod((Integer)eperiod);
                    }
	                List<String> installedUsers = new ArrayList<String>();
	                // The list is the user collection gathered above, never empty at this point.
	                installedUsers = (ArrayList)map.get(appId);
	                info.setInstalledUsers(installedUsers);
	                // Install count and rating are set only when the owner's tables hold a value
	                // for the app, so otherwise the info defaults remain.
	                if (installCountHash.get(info.getAppId()) != null) {
	                    info.setCount(((Integer) installCountHash.get(info.getAppId()))); 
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
     * Returns true when a WebApplication row passing the basic excludable filter has this app's
     * CALLBACK_URL as its LINK_NAME.
     */
    public boolean isDeletedApplication(Long ownerzuid, Row appInfoRow) throws Exception {
    	LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationDao isDeletedApplication");
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");
        SelectQuery sql = new SelectQueryImpl(new Table("WebApplication"));
        sql.addSelectColumn(new Column(null, "*"));
        Criteria cr = new Criteria(new Column("WebApplication", "LINK_NAME"), appInfoRow.get("CALLBACK_URL"), QueryConstants.EQUAL);
        cr = cr.and(AppCreatorUtil.filterBasicExcludableAppsCriteria());
        sql.setCriteria(cr);
        DataObject dobj = pers.get(sql);
        return dobj.containsTable("WebApplication");
    }
}
