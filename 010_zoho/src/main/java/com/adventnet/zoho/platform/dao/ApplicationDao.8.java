package com.adventnet.zoho.platform.dao;

import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.util.Util;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationDao
{
    private static final Logger LOGGER = Logger.getLogger(ApplicationDao.class.getName());

    private DataObject getInstalledApplicationsDO(Long ownerzuid)
    throws Exception
    {
        // Reads from the owner's own database, chosen by the zuid as a string.
        Persistence pers = AppCreatorUtil.getPersistence(ownerzuid + "");

        SelectQuery selectquery = new SelectQueryImpl(new Table("WebApplication"));
        selectquery.addSelectColumn(new Column(null, "*"));

        Criteria joinCriteria = AppCreatorUtil.filterBasicExcludableAppsCriteria();
        // WebApplication rows are tied to APPLICATION_INFO by comparing LINK_NAME with
        // CALLBACK_URL, limited to this owner and the basic excludable-app filter.
        joinCriteria = joinCriteria.and(new Criteria(new Column("WebApplication", "LINK_NAME"), new Column("APPLICATION_INFO", "CALLBACK_URL"), 0));
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO", "OWNER_ZUID"), ownerzuid, 0));
        selectquery.addJoin(new Join("WebApplication", "WebApplication", "APPLICATION_INFO", "APPLICATION_INFO", joinCriteria, 2));

        // The installation table is joined under the alias NEW_INSTALL_INFO so it can be compared
        // below with a second alias of itself.
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[]{"APP_ID"}, new String[]{"USER_APP_ID"}, "APPLICATION_INFO", "NEW_INSTALL_INFO", 2));

        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), false));
        selectquery.addSortColumn(new SortColumn(new Column("NEW_INSTALL_INFO", "VERSION"), false));
        selectquery.addSortColumn(new SortColumn(new Column("APPLICATION_INFO", "CREATEDTIME"), false));

        // The self-join pairs installations of the same owner app and compares their VERSION
        // values.
        joinCriteria = new Criteria(new Column("NEW_INSTALL_INFO", "OWNER_APP_ID"), new Column("OLD_INSTALL_INFO", "OWNER_APP_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "VERSION"), new Column("OLD_INSTALL_INFO", "VERSION"), 5));
        selectquery.addJoin(new Join("APP_INSTALLATION_INFO", "NEW_INSTALL_INFO", "APP_INSTALLATION_INFO", "OLD_INSTALL_INFO", joinCriteria, 1));

        joinCriteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), new Column("APPLICATION_INFO_PROPERTIES", "APP_ID"), 0);
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_NAME"), "IS_DATA_COPIED_FROM_OLDAPP", 0));
        joinCriteria = joinCriteria.and(new Criteria(new Column("APPLICATION_INFO_PROPERTIES", "PROP_VALUE"), "true", 0));
        // Properties join only when IS_DATA_COPIED_FROM_OLDAPP is "true"; other properties are not
        // brought in.
        selectquery.addJoin(new Join("APPLICATION_INFO", "APPLICATION_INFO", "APPLICATION_INFO_PROPERTIES", "APPLICATION_INFO_PROPERTIES", joinCriteria, 1));

        // Both conditions are checked against ownerzuid, on SHARED_TO_ZUID and SHARED_BY_ZUID,
        // with different comparators.
        Criteria criteria = new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_TO_ZUID"), ownerzuid, 0);
        criteria = criteria.and(new Criteria(new Column("NEW_INSTALL_INFO", "SHARED_BY_ZUID"), ownerzuid, 1));
        selectquery.setCriteria(criteria);
        return pers.get(selectquery);
    }

    public ArrayList<ApplicationInfo> getServices(String status, boolean isAllServices)throws Exception {
        ArrayList<ApplicationInfo> services = new ArrayList<ApplicationInfo>();
        int statusInt = 7;
        // Any status other than exactly "reject" selects code 7; a null status throws
        // NullPointerException.
        if (status.equals("reject")) {
            statusInt = 8;
        }
        Persistence ownerPersistence = AppCreatorUtil.getPersistence();
        SelectQuery serviceSq = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        serviceSq.addSelectColumn(new Column(null, "*"));
        Criteria serviceCri = new Criteria(new Column("APPLICATION_INFO", "STATUS"), Integer.valueOf(statusInt), 0);
        // The TYPE filter is applied only when not all services are requested.
        if (!isAllServices) {
            serviceCri = serviceCri.and(new Criteria(new Column("APPLICATION_INFO", "TYPE"), Integer.valueOf(2), 0));
        }
        serviceSq.setCriteria(serviceCri);
        DataObject serviceDobj = ownerPersistence.get(serviceSq);
        Iterator<com.adventnet.persistence.Row> serviceItr = serviceDobj.getRows("APPLICATION_INFO");
        while (serviceItr.hasNext()) {
            Row serviceRow = serviceItr.next();
           ApplicationInfo info = getAppInfo(serviceRow);
            services.add(info);
        }
        return services;
    }

   public void addOrUpdateProperty(long zuid, String propName, String propValue)
    throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("USER_PROPERTY","ZUID"), Long.valueOf(zuid), 0);
        criteria = criteria.and(new Criteria(new Column("USER_PROPERTY","PROP_NAME"), propName, 0));
        // Looks the property up by zuid and name; the first matching row is updated, otherwise a
        // new row is added.
        DataObject dobj = pers.get("USER_PROPERTY", criteria);
        Row row = dobj.getRow("USER_PROPERTY"); //NO I18N
        if(row == null)
        {
            row = new Row("USER_PROPERTY"); //NO I18N
            row.set("ZUID", Long.valueOf(zuid)); //NO I18N
            row.set("PROP_NAME", propName); //NO I18N
            row.set("PROP_VALUE", propValue); //NO I18N

            dobj.addRow(row);
        }
        else
        {
            row.set("PROP_VALUE", propValue); //NO I18N
            dobj.updateRow(row);
        }
        // One update call saves either the inserted or the modified row.
        pers.update(dobj);
    }

    public void updateInstallationRequest(long appId, Long ownerzuid, Long requesterZuid, int oldStatus, int newStatus)
    throws Exception
    {
        // Only the owner zuid is checked; the requester zuid goes into the criteria unchecked.
        if(ownerzuid == null)
        {
            throw new RuntimeException("Ownername cannot be null");
        }

        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), requesterZuid, 0));
        // Matching on oldStatus means only requests still in that state change; if none match,
        // both updates silently change nothing.
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(oldStatus), 0));

        UpdateQuery updateQuery = new UpdateQueryImpl("APP_INSTALLATION_REQUESTS");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("STATUS", newStatus); //NO I18N
        // The same update runs against the owner's database first; if this call throws, the
        // requester's copy is never touched.
        Persistence pers1 = AppCreatorUtil.getPersistence(ownerzuid + ""); //NO I18N
        pers1.update(updateQuery);
        try
        {
            // A failure on the requester's side is only logged, so the owner's row can move to
            // newStatus while the requester's copy keeps oldStatus.
            Persistence pers = AppCreatorUtil.getPersistence(requesterZuid + ""); //NO I18N
            pers.update(updateQuery);
        }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Error :: ", ex); //NO I18N
            }
    }

    public DataObject getInstallationRequest(long appId, Long requestedByZuid, int status)
    throws Exception
    {
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), requestedByZuid, 0));
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(status), 0));

        // The result may be an empty DataObject when no request matches.
        DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
        return dobj;
    }

     public void requestApp(ApplicationInfo info, Long userZUID, String ticket, String serverPrefix)
    throws Exception
    {
        long appId = info.getAppId();
        Long ownerZUID = info.getOwnerzuid();
        String ownername = info.getOwnername();
        String username = Util.getScreenName(userZUID);
        Persistence pers = AppCreatorUtil.getPersistence();
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "APP_ID"), Long.valueOf(appId), 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), userZUID, 0));
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(1), 0));

        // The duplicate check covers only status-1 requests in the default database; if one
        // exists, nothing is written to either database.
        DataObject dobj = pers.get("APP_INSTALLATION_REQUESTS", criteria);
        Row row = dobj.getRow("APP_INSTALLATION_REQUESTS"); //NO I18N
        if(row == null)
        {
            // One timestamp is shared by both rows so the two copies carry the same REQUESTEDTIME.
            long requestedTime = System.currentTimeMillis();
            row = new Row("APP_INSTALLATION_REQUESTS"); //NO I18N
            row.set("APP_ID", Long.valueOf(appId)); //NO I18N
            row.set("OWNERNAME", ownername); //NO I18N
            row.set("REQUESTED_BY", username); //NO I18N
            row.set("OWNERNAME_ZUID", ownerZUID); //NO I18N
            row.set("REQUESTED_BY_ZUID", userZUID); //NO I18N
            row.set("STATUS", Integer.valueOf(1)); //NO I18N
            row.set("REQUESTEDTIME", Long.valueOf(requestedTime)); //NO I18N
            dobj.addRow(row);
            // The requester-side row is saved before the owner copy; if the owner write fails,
            // this row stays without its counterpart.
            pers.update(dobj);

            // the same request is also stored in the owner's database
            Row row1 = new Row("APP_INSTALLATION_REQUESTS"); //NO I18N
            row1.set("APP_ID", Long.valueOf(appId)); //NO I18N
            row1.set("OWNERNAME", ownername); //NO I18N
            row1.set("REQUESTED_BY", username); //NO I18N
            row1.set("OWNERNAME_ZUID", ownerZUID); //NO I18N
            row1.set("REQUESTED_BY_ZUID", userZUID); //NO I18N
            row1.set("STATUS", Integer.valueOf(1)); //NO I18N
            row1.set("REQUESTEDTIME", Long.valueOf(requestedTime)); //NO I18N

            Persistence pers1 = AppCreatorUtil.getPersistence(ownerZUID + "");
            // The owner copy needs its own DataObject because it is written through a different
            // Persistence than dobj.
            DataObject dobj1 = DataAccess.constructDataObject();
            dobj1.addRow(row1);
            pers1.update(dobj1);
        }
    }

    private List getMyAppRequests(Criteria criteria)
    throws Exception
    {
        List appRequests = new ArrayList();
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_REQUESTS")); //NO I18N
        selectQuery.addSelectColumn(new Column(null, "*")); //NO I18N
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("APP_INSTALLATION_REQUESTS", "REQUESTEDTIME", false)); //NO I18N
        DataObject dobj = pers.get(selectQuery);
        Iterator<Row> iter = dobj.getRows("APP_INSTALLATION_REQUESTS"); //NO I18N
        HashMap<String, List<Long>> ownerzuidVsAppIds = new HashMap();
        HashMap<Long, List<HashMap>> appIdVsAppInfos = new HashMap();
        while(iter.hasNext())
        {
            Row row = iter.next();
            // These unboxing casts throw NullPointerException if a column is null.
            long appId = (Long)row.get("APP_ID"); //NO I18N
            int status = (Integer)row.get("STATUS"); //NO I18N
            long requestId = (Long)row.get("REQUEST_ID"); //NO I18N
            long requestedTime = (Long)row.get("REQUESTEDTIME"); //NO I18N
            String requestedBy = (String)row.get("REQUESTED_BY"); //NO I18N
            String ownername = (String)row.get("OWNERNAME"); //NO I18N
            Long ownerzuid = (Long)row.get("OWNERNAME_ZUID"); //NO I18N
            String ownerzuidStr = ownerzuid+"";

            HashMap info = new HashMap();
            info.put("appId", appId); //NO I18N
            info.put("status", status); //NO I18N
            info.put("ownername", ownername); //NO I18N
            info.put("ownerzuid", ownerzuid); //NO I18N
            info.put("requestId", requestId); //NO I18N
            info.put("requestedBy", requestedBy); //NO I18N
            info.put("requestedDate", new Date(requestedTime)); //NO I18N

            // App ids are grouped per owner so each owner database is queried once, with all of
            // that owner's app ids in a single criteria.
            List<Long> appIds = ownerzuidVsAppIds.get(ownerzuidStr);
            if(appIds == null)
            {
                appIds = new ArrayList();
                appIds.add(appId);
                ownerzuidVsAppIds.put(ownerzuidStr, appIds);
            }
            else if(!appIds.contains(appId))
            {
                appIds.add(appId);
            }

            // Several requests can point at the same app, so each app id maps to every info map
            // that must receive its details.
            List<HashMap> appInfos = appIdVsAppInfos.get(appId);
            if(appInfos == null)
            {
                appInfos = new ArrayList();
                appIdVsAppInfos.put(appId, appInfos);
            }
            appInfos.add(info);

            // The same map instance is added here and to appIdVsAppInfos, so details filled in
            // later show up in the returned list, which keeps the REQUESTEDTIME sort.
            appRequests.add(info);
        }

        // app details live in each owner's database
        Iterator<String> ownerzuids = ownerzuidVsAppIds.keySet().iterator();
        while(ownerzuids.hasNext())
        {
            String ownerzuidStr = ownerzuids.next();
            List<Long> appIds = ownerzuidVsAppIds.get(ownerzuidStr);
            Persistence ownerPers = AppCreatorUtil.getPersistence(ownerzuidStr);
            // Requests whose app has no row here keep no appName, callbackUrl or canvasurl keys.
            DataObject infoDo = ownerPers.get("APPLICATION_INFO",new Criteria(new Column("APPLICATION_INFO","APP_ID"), appIds.toArray(), 8));
            Iterator<Row> infoRows = infoDo.getRows("APPLICATION_INFO");
            while(infoRows.hasNext())
            {
                Row infoRow = infoRows.next();
                long appId = (Long)infoRow.get("APP_ID"); //NO I18N
                String appName = (String)infoRow.get("APP_NAME"); //NO I18N
                String canvasurl = (String)infoRow.get("CANVAS_URL"); //NO I18N
                String callbackUrl = (String)infoRow.get("CALLBACK_URL"); //NO I18N
                Iterator<HashMap> infos = appIdVsAppInfos.get(appId).iterator();
                while(infos.hasNext())
                {
                    HashMap info = infos.next();
                    info.put("appName", appName); //NO I18N
                    info.put("callbackUrl", callbackUrl); //NO I18N
                    info.put("canvasurl", canvasurl); //NO I18N
                }
            }
        }

        return appRequests;
    }

    public List getMyAppRequests(Long userzuid)
    throws Exception
    {
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "REQUESTED_BY_ZUID"), userzuid, 0);
        // These three status codes are kept together in one list.
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), new int[] {1, 2, 4}, 8));
        return getMyAppRequests(criteria);
    }

    public List getPendingAppRequests(Long userzuid)
    throws Exception
    {
        List appRequests = new ArrayList();
        Persistence pers = AppCreatorUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APP_INSTALLATION_REQUESTS")); //NO I18N
        selectQuery.addSelectColumn(new Column(null, "*")); //NO I18N
        selectQuery.addJoin(new Join("APP_INSTALLATION_REQUESTS", "APPLICATION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2)); //NO I18N
        Criteria criteria = new Criteria(new Column("APP_INSTALLATION_REQUESTS", "OWNERNAME_ZUID"), userzuid, 0);
        criteria = criteria.and(new Criteria(new Column("APP_INSTALLATION_REQUESTS", "STATUS"), Integer.valueOf(1), 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("APP_INSTALLATION_REQUESTS", "REQUESTEDTIME", false)); //NO I18N
        DataObject dobj = pers.get(selectQuery);
        Iterator<Row> iter = dobj.getRows("APP_INSTALLATION_REQUESTS"); //NO I18N
        while(iter.hasNext())
        {
            Row row = iter.next();
            long appId = (Long)row.get("APP_ID"); //NO I18N
            int status = (Integer)row.get("STATUS"); //NO I18N
            long requestId = (Long)row.get("REQUEST_ID"); //NO I18N
            long requestedTime = (Long)row.get("REQUESTEDTIME"); //NO I18N
            String requestedBy = (String)row.get("REQUESTED_BY"); //NO I18N
            Long requesterZuid = (Long)row.get("REQUESTED_BY_ZUID"); //NO I18N
            String ownername = (String)row.get("OWNERNAME"); //NO I18N
            Long ownerzuid = (Long)row.get("OWNERNAME_ZUID"); //NO I18N
            // Unlike the other request listing, app details come from the joined APPLICATION_INFO
            // row in the same database rather than from the owner's database.
            Row infoRow = dobj.getRow("APPLICATION_INFO", row);
            String appName = (String)infoRow.get("APP_NAME"); //NO I18N
            String canvasurl = (String)infoRow.get("CANVAS_URL"); //NO I18N
            String callbackUrl = (String)infoRow.get("CALLBACK_URL"); //NO I18N

            HashMap info = new HashMap();
            info.put("appId", appId); //NO I18N
            info.put("status", status); //NO I18N
            info.put("ownername", ownername); //NO I18N
            info.put("ownerzuid", ownerzuid); //NO I18N
            info.put("requestId", requestId); //NO I18N
            info.put("requestedBy", requestedBy); //NO I18N
            info.put("requestedDate", new Date(requestedTime)); //NO I18N
            info.put("appName", appName); //NO I18N
            info.put("callbackUrl", callbackUrl); //NO I18N
            info.put("canvasurl", canvasurl); //NO I18N
            // The email is looked up once for each request row.
            info.put("requesterEmail", AppCreatorUtil.getEmailFromZuid(requesterZuid)); //NO I18N
            appRequests.add(info);
        }

        return appRequests;
    }

    public boolean isInstalledAppIsPremiumLicensed(String oldAppLinkName, String userzuidStr)
    throws Exception
    {
        boolean isPremiumLicensed = false;
        // The old app's link name is compared with CALLBACK_URL, the same column
        // getInstalledApplicationsDO joins to LINK_NAME.
        Criteria appInfoCriteria = new Criteria(new Column("APPLICATION_INFO", "CALLBACK_URL"), oldAppLinkName, 0);
        SelectQuery selectquery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
        selectquery.addSelectColumn(new Column(null, "*"));
        selectquery.addJoin(new Join("APPLICATION_INFO", "APP_INSTALLATION_INFO", new String[] {"APP_ID"}, new String[] {"USER_APP_ID"}, 2));
        selectquery.setCriteria(appInfoCriteria);

        Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
        DataObject dobj = pers.get(selectquery);
        // Only the first installation row matching the link name is considered; with none, the
        // result is false.
        Row appInstallRow = dobj.getRow("APP_INSTALLATION_INFO");
        if(appInstallRow != null)
        {
            String sharedByZuidStr = (Long)appInstallRow.get("SHARED_BY_ZUID") + "";
            // The version check runs in the sharer's database, using the owner app id and version
            // recorded on this installation.
            Long ownerAppId = (Long)appInstallRow.get("OWNER_APP_ID");
            Float version = (Float)appInstallRow.get("VERSION");

            SelectQuery versionQuery = new SelectQueryImpl(new Table("APPLICATION_INFO"));
            versionQuery.addSelectColumn(new Column("VERSION_INFO", "*"));
            versionQuery.addJoin(new Join("APPLICATION_INFO", "VERSION_INFO", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
            Criteria criteria = new Criteria(new Column("APPLICATION_INFO", "APP_ID"), ownerAppId, 0);
            // Both ends of the array are the installed version; a null VERSION fails here when
            // unboxed into the float array.
            criteria = criteria.and(new Criteria(new Column("VERSION_INFO", "VERSION"), new float[] {version, version}, 14));
            versionQuery.setCriteria(criteria);
            versionQuery.addSortColumn(new SortColumn(new Column("VERSION_INFO", "VERSION"), false));
            // Only one VERSION_INFO row is fetched, the first after sorting on VERSION.
            versionQuery.setRange(new Range(0, 1));

            Persistence ownerPers = null;
            DataObject versionDobj = null;
            try
            {
                // Failing to reach the sharer's database returns false instead of propagating the
                // exception.
                ownerPers = AppCreatorUtil.getPersistence(sharedByZuidStr);
                versionDobj = ownerPers.get(versionQuery);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Error :: ", ex); //NO I18N
                return isPremiumLicensed;
            }

            Row versionInfoRow = versionDobj.getRow("VERSION_INFO");
            // A null LICENSE_TYPE throws on unboxing; any value other than 2 leaves the result
            // false.
            if(versionInfoRow != null && (Integer)versionInfoRow.get("LICENSE_TYPE") == 2) // No i18N
            {
                isPremiumLicensed = true;
            }
        }

        return isPremiumLicensed;
    }
}
