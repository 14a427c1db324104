/*
 * Acts as the marketplace application bean, handing its work to three kinds of helper: scheduler
 * tasks built from string-keyed maps through Util.scheduleTask, read-only statistics from the
 * ApplicationDao singleton, and backup or restore through BackupUtil. Each restore overload
 * funnels into the nine-argument form, which reads the backup file as a stream and always closes
 * it. scheduleInstallAppTask first looks for pending SyncAppInfo install schedules. It returns the
 * id of one whose callback URL and owner both match. Otherwise it schedules a new install shortly
 * after now, or five minutes after a pending install's scheduled time.
 */
package com.adventnet.zoho.platform.bean;

import com.adventnet.appcreator.objects.CreatorRequest;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.platform.dao.ApplicationDao;
import com.adventnet.zoho.platform.dao.ApplicationInfo;
import com.adventnet.zoho.platform.util.Util;
import com.zoho.creator.dmo.util.BackupUtil;
import com.zoho.creator.edit.util.ZohoCreatorUtil;
import com.zoho.creator.file.CreatorFileAPI;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ApplicationBeanImpl implements ApplicationBean {

    private static final Logger LOGGER = Logger.getLogger(ApplicationBeanImpl.class.getName());

    /**
     * Queues a publish as a "CloneAppTask" schedule and returns without waiting for it. Every map
     * value is a string, so a null user or owner id is stored as the text "null".
     */
    @Override
    public void schedulePublishAppTask(ApplicationInfo applicationInfo, Long userzuid, String ticket) throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean schedulePrivateAppTask");
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("OPERATION", "PUBLISH_APP");
        dataMap.put("USERNAME", "" + userzuid);
        dataMap.put("OWNERNAME","" + applicationInfo.getOwnerzuid());
        dataMap.put("CALLBACKURL",applicationInfo.getCallbackUrl());
        dataMap.put("PRIVATE_PUBLISH",String.valueOf(applicationInfo.isPrivatePublish()));
        dataMap.put("VERSION",String.valueOf(applicationInfo.getVersion()));
        dataMap.put("TICKET", ticket);

        // The schedule name is made unique per call by appending the current time in milliseconds.
        Util.scheduleTask("CloneAppSchedule_" + System.currentTimeMillis(), "CloneAppTask", null, null, dataMap);
    }

    /**
     * This and the lookup methods below keep no state of their own; each fetches the
     * ApplicationDao singleton per call and returns its result unchanged.
     */
    @Override
    public ArrayList<Properties> getTopDevelopers() throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean schedulePrivateCloneAppTask");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.getTopDevelopers();
    }

    @Override
    public ArrayList<Properties> getPopularTags() throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean getPopularTags");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.getPopularTags();
    }

    @Override
    public float getRating(Long applicationID) throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean getRating");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.getRating(applicationID);
    }
     @Override
     public Integer getAppInstallationCount(Long applicationID) throws Exception {
         LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean getAppInstallationCount");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.getAppInstallationCount(applicationID);

    }
    @Override
    public Integer getCount(SelectQuery sql) throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean getCount");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.getCount(sql);
    }
    @Override
    public Hashtable fetchAppInstallationCount() throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean getCount");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.fetchAppInstallationCount();
    }
    @Override
    public Hashtable fetchRating() throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean fetchRating");
        ApplicationDao applicationDao = ApplicationDao.getInstance();
        return applicationDao.fetchRating();
    }

    /**
     * The owner id goes last to BackupUtil, turned into a string, and the argument order differs
     * from this method's signature.
     */
    @Override
    public HashMap backupApplication(Long ownerzuid, String appLinkName, String storename, String fileName, boolean withData) throws Exception {
        LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean backupApplication");
        return BackupUtil.backupApplication(appLinkName, storename, fileName, withData, "" + ownerzuid);
    }

    @Override
    public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData) throws Exception {
        // This overload passes the link name on with a null user id map, and treats the
        // restore as non-org.
        return restoreApplication(appLinkName, ownerzuid, storename, userzuid, fileName, newAppName, withData,false,null);
    }

    @Override
    public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData,boolean isOrg) throws Exception{
        return restoreApplication(appLinkName, ownerzuid, storename, userzuid, fileName, newAppName, withData,isOrg,null);
    }
    /**
     * Opens the named backup file from CreatorFileAPI and streams it into BackupUtil, restoring
     * under userzuid, which must be non-null because toString is called on it. The stream is
     * closed in the finally block whether the restore returns or throws.
     */
    @Override
    public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData,boolean isOrg, Map<Long, Long> userID_map) throws Exception {
        InputStream inputStream = null;
        // Stays null, so the CreatorRequest is always built without a password.
        String password = null;

        try {
            LOGGER.log(Level.SEVERE,"[OLD_MARKETPLACE debug log] ApplicationBean RESTORE APPLICATION LOG OWNERZUID ");
            inputStream = CreatorFileAPI.getInstance().getFile(fileName);
            CreatorRequest creatorRequest = new CreatorRequest(password, userzuid.toString());
            // The org flag is only set when true; otherwise the request keeps whatever default
            // CreatorRequest has.
            if(isOrg){
                creatorRequest.setIsOrg(isOrg);

            }
            return BackupUtil.restoreApplication(appLinkName, "" + userzuid, inputStream, newAppName, withData, true, true, creatorRequest, userID_map);
        } finally {
            if(inputStream != null){
                inputStream.close();
            }
        }
    }

    /**
     * Returns a scheduler id: either an existing matching install schedule or a newly created one.
     * Any exception is logged and turned into -1, so callers must check for that value rather than
     * catch.
     */
    @Override
    public Long scheduleInstallAppTask(ApplicationInfo applicationInfo, boolean withData, Long userzuid, String ticket) {
        try {
            // These criteria select SyncAppInfo schedules whose joined input rows include
            // OPERATION = INSTALL_APP; the schedule-time condition narrows them further.
            Criteria criteria = new Criteria(new Column("Scheduler_Task_Input", "TASK_NAME"), "SyncAppInfo", 0);
            criteria = criteria.and(new Criteria(new Column("Scheduler_Task_Input", "SCHEDULE_TIME"), null, 1));
            criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OPERATION", 0));
            criteria = criteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), "INSTALL_APP", 0));
            SelectQuery selectQuery = new SelectQueryImpl(new Table("Scheduler_Task_Input"));
            selectQuery.addSelectColumn(new Column("Scheduler_Task_Input", "*"));
            selectQuery.addJoin(new Join("Scheduler_Task_Input", "Scheduler_Def_Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            selectQuery.addSortColumn(new SortColumn(new Column("Scheduler_Task_Input", 2), false));
            selectQuery.setCriteria(criteria);
            String userzuidStr = "" + userzuid;
            Persistence pers = AppCreatorUtil.getPersistence(userzuidStr);
            DataObject dataObject = pers.get(selectQuery);
            // The first row of the sorted result also supplies the base time used further down
            // when an install is already pending.
            Row row = dataObject.getRow("Scheduler_Task_Input");
            boolean isInstallAppTaskRunning = false;
            long scheduleTime = -1;
            if (row != null) {
                List<Long> instanceIds = new ArrayList<Long>();
                Row temp;
                // Collects the schedule id of every returned row so all their input variables can
                // be loaded in one query instead of one per schedule.
                Iterator<Row> iterator = dataObject.getRows("Scheduler_Task_Input");
                while (iterator.hasNext()) {
                    temp = iterator.next();
                    instanceIds.add((Long)temp.get(1));
               }
                // Each schedule's variables are stored as separate name/value rows, so the matches
                // below filter this in-memory DataObject once per variable.
                DataObject dTaskDataObject = pers.get("Scheduler_Def_Task_Input", new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), instanceIds.toArray(), 8));
                for (int i = 0; i < instanceIds.size(); i++) {
                    Long instanceId = instanceIds.get(i);
                    Criteria dTaskCriteria = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), instanceId, 0);
                    dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OPERATION", 0));
                    dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), "INSTALL_APP", 0));
                    Row dTaskRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input", dTaskCriteria);
                    // A schedule counts as an install in progress once it has the INSTALL_APP
                    // operation, even if the callback URL or owner checks that follow fail.
                    if (dTaskRow != null) {
                        isInstallAppTaskRunning = true;
                        dTaskCriteria = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), instanceId, 0);
                        dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "CALLBACKURL", 0));
                        dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), applicationInfo.getCallbackUrl(), 0));
                        dTaskRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input", dTaskCriteria);
                        if (dTaskRow != null) {
                            dTaskCriteria = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), instanceId, 0);
                            dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OWNERNAME", 0));
                            dTaskCriteria = dTaskCriteria.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), "" + applicationInfo.getOwnerzuid(), 0));
                            dTaskRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input", dTaskCriteria);
                            // Both the callback URL and the owner id must match for the same
                            // schedule; only then is its id reused instead of creating a duplicate
                            // install.
                            if (dTaskRow != null) {
                                LOGGER.log(Level.FINE, "Not scheduled returning the already running schedule");
                                return instanceId;
                            }
                        }
                    }
                }
                // Pending installs exist but none match, so the new one is placed after the first
                // row's time. For example, a base time of 1,000,000 ms gives 1,300,000 ms.
                if(isInstallAppTaskRunning){
                    scheduleTime = ((Timestamp) row.get(2)).getTime() + 300000; //Scheduled time + 5 minutes
                }
            }
            // Covers both no rows at all and rows that never matched INSTALL_APP.
            if(!isInstallAppTaskRunning){
                scheduleTime = System.currentTimeMillis() + 10000; // Scheduling after 10 seconds if task is not running
            }
            String schedulename = "AppSyncSchedule_" + System.currentTimeMillis();
            // Only a delayed time built from an old pending schedule can already be in the past.
            if (scheduleTime < System.currentTimeMillis())
            {
                // Expecting this won't happen if task is running
                schedulename = "AppSyncSchedule_" + System.currentTimeMillis();
                // The arithmetic reduces to the current time plus 10 seconds. For example,
                // scheduleTime 1,300,000 with now at 2,000,000 becomes 1,300,000 + 700,000 +
                // 10,000 = 2,010,000.
                scheduleTime = scheduleTime + (System.currentTimeMillis()-scheduleTime) + 10000;
            }
            // The install task reads its inputs from this map. The OPERATION, CALLBACKURL and
            // OWNERNAME keys written here are the same ones matched above, so later calls can find
            // this schedule.
            HashMap<String, String> dataMap = new HashMap<String,String>();
            dataMap.put("OPERATION", "INSTALL_APP");
            dataMap.put("USERNAME", userzuidStr);
            dataMap.put("WITHDATA", String.valueOf(withData));
            dataMap.put("OWNERNAME", "" + applicationInfo.getOwnerzuid());
            dataMap.put("CALLBACKURL", applicationInfo.getCallbackUrl());
            // Always the fixed value "appNotInstalled", whatever the application info holds.
            dataMap.put("NEW_CALLBACKURL", "appNotInstalled");
            dataMap.put("LIVEREDIRECTION",""+applicationInfo.getLiveRedirection());
            dataMap.put("TICKET", ticket);
            dataMap.put("ISCREATOR5APP",String.valueOf(ZohoCreatorUtil.isAccountCreator5()));
            // Optional entries are added only when present, so the task must cope with
            // GAPP_DOMAIN, the portal keys and LOGINZUID being absent.
            String gAppDomain = applicationInfo.getGAppDomain();
            if(gAppDomain != null){
                dataMap.put("GAPP_DOMAIN",gAppDomain);
            }

            // The three portal values go in together or not at all; if any one is null, none of
            // them is stored.
            String portalName  = applicationInfo.getPortalName();
            String portalId  = applicationInfo.getPortalId();
            String portalAuthToken  = applicationInfo.getIntranetAuthtoken();
            if(portalName!=null && portalId!=null && portalAuthToken!=null){
                dataMap.put("PORTALNAME",portalName);
                dataMap.put("PORTALID",portalId);
                dataMap.put("INTRANETAUTHTOKEN",portalAuthToken);
            }

            if(applicationInfo.getLoginZuid() != null){
                dataMap.put("LOGINZUID",String.valueOf(applicationInfo.getLoginZuid()));
            }
            dataMap.put("ISORG",String.valueOf(applicationInfo.getIsOrg()));
            String extraScope=null;
            Long loginUserZuid=null;
            // Scope and login user come from the current HTTP request. If there is no request, or
            // a lookup throws, the error is logged and scheduling continues without these two
            // keys.
            try
            {
            	HttpServletRequest request=CreatorIAMUtil.getCurrentRequest();
            	extraScope=request.getParameter("connectedScope");
            	loginUserZuid=CreatorIAMUtil.getCurrentZuid();
            	// A missing connectedScope parameter is stored as a null value, which HashMap
            	// permits. A null current zuid becomes the text "null".
            	dataMap.put("CURRENT_SCOPE",extraScope );
            	dataMap.put("LOGIN_USER_ZUID",String.valueOf(loginUserZuid) );
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"[APPGALLERY_INSTALLATION] Exception in taking scope from the object ::: ", e);
            }
            // Uses the four-argument scheduleTask form, passing the computed time so the task runs
            // at scheduleTime rather than immediately.
            return Util.scheduleTask(schedulename, "SyncAppInfo", dataMap, Long.valueOf(scheduleTime));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error", e);
        }
        // Reached only when the try block threw; the id lookups and scheduling above otherwise
        // return directly.
        return -1L;
    }
}
