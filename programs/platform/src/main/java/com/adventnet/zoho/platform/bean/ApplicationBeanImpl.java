/*
 * Implements ApplicationBean by turning each request into one of three kinds of work: a scheduler
 * task built from a string parameter map and handed to Util.scheduleTask, a direct read through
 * ApplicationDao, or a backup or restore call into BackupUtil. Schedule names carry the current
 * time in milliseconds, and most tasks run after a fixed delay. scheduleInstallAppTask first reads
 * the scheduler tables for pending INSTALL_APP tasks, so a matching task is reused and otherwise
 * the new one is spaced after the latest. No state is kept between calls apart from the logger.
 */
package com.adventnet.zoho.platform.bean;

import com.adventnet.appcreator.objects.CreatorRequest;
import com.adventnet.appcreator.util.AppCreatorUtil;
import com.adventnet.appcreator.util.CreatorIAMUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class ApplicationBeanImpl  implements ApplicationBean{

	private static final Logger LOGGER = Logger.getLogger(ApplicationBeanImpl.class.getName());

	/**
	 * Queues a CloneAppTask with OPERATION PUBLISH_APP and returns nothing, passing nulls to the
	 * five-argument scheduleTask overload. Zuids become strings by concatenation, so a null one is
	 * stored as the text "null".
	 */
	@Override
	public void schedulePublishAppTask(ApplicationInfo appInfoObj, Long userzuid, String ticket) throws Exception {
		HashMap<String, String> taskParamsMap = new HashMap<String, String>();
		taskParamsMap.put("OPERATION", "PUBLISH_APP");
		taskParamsMap.put("USERNAME", userzuid +"");
		taskParamsMap.put("OWNERNAME", appInfoObj.getOwnerzuid() +"");
		taskParamsMap.put("CALLBACKURL", appInfoObj.getCallbackUrl());
		taskParamsMap.put("PRIVATE_PUBLISH", String.valueOf(appInfoObj.isPrivatePublish()));
		taskParamsMap.put("VERSION", String.valueOf(appInfoObj.getVersion()));
		taskParamsMap.put("TICKET", ticket);
		Util.scheduleTask("CloneAppSchedule_"+System.currentTimeMillis(), "CloneAppTask",null,null,taskParamsMap);
	}

	/**
	 * Queues a SyncAppInfo task for PRIVATE_CLONE_APP to run 5000 ms from now, starting with
	 * STATUS "0", and returns the schedule ID that Util.scheduleTask gives back.
	 */
	@Override
	public Long schedulePrivateCloneAppTask(ApplicationInfo appInfoObj, Long userzuid, String ticket) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] Patch schedulePrivateCloneAppTask");
		String schedulename = "PrivateCloneAppSchedule_"+System.currentTimeMillis();
		Long execTime = System.currentTimeMillis() + 5000L;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("OPERATION", "PRIVATE_CLONE_APP");
		map.put("USERNAME", userzuid +"");
		map.put("OWNERNAME", appInfoObj.getOwnerzuid()+"");
		map.put("CALLBACKURL", appInfoObj.getCallbackUrl());
		map.put("VERSION", String.valueOf(appInfoObj.getVersion()));
		map.put("TICKET", ticket);
		map.put("STATUS", "0");
		return Util.scheduleTask(schedulename, "SyncAppInfo", map, execTime);
	}

	/**
	 * Each read method below obtains ApplicationDao through getInstance on every call and returns
	 * its result unchanged, so DAO exceptions reach the caller as they are.
	 */
	@Override
	public ArrayList<Properties> getTopDevelopers() throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getTopDevelopers();
	}

	@Override
	public ArrayList<Properties> getPopularTags() throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getPopularTags();
	}

	@Override
	public float getRating(Long appId) throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getRating(appId);
	}

	@Override
	public Integer getAppInstallationCount(Long appId) throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getAppInstallationCount(appId);
	}

	@Override
	public Integer getCount(SelectQuery sql) throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.getCount(sql);
	}

	/**
	 * Queues APPLY_PATCH for the given app 3000 ms from now; the STATUS key is present with a null
	 * value, which HashMap permits.
	 */
	@Override
	public Long scheduleApplyPatch(Long userzuid, Long appId, int type) throws Exception {
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] ApplicationBean scheduleApplyPatch");
		String schedulename = "AppSyncSchedule_"+System.currentTimeMillis();
		Long execTime = System.currentTimeMillis() + 3000L;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("OPERATION", "APPLY_PATCH");
		map.put("USERNAME", userzuid +"");
		map.put("TYPE", type +"");
		map.put("STATUS", null);
		map.put("APP_ID", appId + "");
		return Util.scheduleTask(schedulename, "SyncAppInfo", map, execTime);
	}
	@Override
	public Hashtable fetchAppInstallationCount() throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.fetchAppInstallationCount();
	}
	@Override
	public Hashtable fetchRating() throws Exception {
		ApplicationDao dao = ApplicationDao.getInstance();
		return dao.fetchRating();
	}

	/**
	 * Reorders the arguments for BackupUtil.backupApplication and passes the owner zuid last, as a
	 * string.
	 */
	@Override
	public HashMap backupApplication(Long ownerzuid, String appLinkName, String storename, String fileName, boolean withData) throws Exception{
		return BackupUtil.backupApplication(appLinkName, storename, fileName, withData, ownerzuid + "");
	}

	/**
	 * It also passes a null user ID map.
	 */
	@Override
	public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData) throws Exception{
		// The link name is passed on; the restore always gets isOrg
		// false.
		return restoreApplication(appLinkName, ownerzuid, storename, userzuid, fileName, newAppName, withData, false, null);
	}
	
	@Override
	public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData, boolean isOrg) throws Exception{
		return restoreApplication(appLinkName, ownerzuid, storename, userzuid, fileName, newAppName, withData, isOrg, null);
	}
	
	/**
	 * Reads the backup from the file store by name, then restores it under the given link name and
	 * new name as the requesting user. userzuid must be non-null, because toString is called on
	 * it.
	 */
	@Override
	public String restoreApplication(String appLinkName, Long ownerzuid, String storename, Long userzuid, String fileName, String newAppName, boolean withData, boolean isOrg, Map<Long, Long> userID_map) throws Exception{
		InputStream inputStream = null;
		String ipAddress = null;
		try {
			LOGGER.log(Level.FINE, "RESTORE APPLICATION LOG OWNERZUID " + ownerzuid + " FILENAME " + fileName);
			inputStream = CreatorFileAPI.getInstance().getFile(fileName);
			CreatorRequest populateRequest = new CreatorRequest(ipAddress, userzuid.toString());
			// isOrg is set only when true, leaving the CreatorRequest default otherwise.
			if(isOrg) {
				populateRequest.setIsOrg(isOrg);
			}
			return BackupUtil.restoreApplication(appLinkName, userzuid+"", inputStream, newAppName, withData, true, true, populateRequest, userID_map);
		}
		finally {
			// The finally block releases the file stream whether the restore returns or throws;
			// the null check covers getFile failing before a stream is assigned.
			if(inputStream != null){
				inputStream.close();
			}

		}

	}

	/**
	 * Schedules an INSTALL_APP task, reusing or spacing it against ones already queued. Example:
	 * if the latest pending install task is at 1,000,000 ms and none matches this owner and
	 * callback URL, the new one gets 1,300,000 ms; with no pending install task it runs 10 s from
	 * now. Any exception, including one from the lookup queries, is logged and turned into -1.
	 */
	public Long scheduleInstallAppTask (ApplicationInfo appInfoObj,boolean withData,Long userzuid,String ticket){
		LOGGER.log(Level.SEVERE, "[OLD_MARKETPLACE debug log] scheduleInstallAppTask");
		try {

			// Selects SyncAppInfo tasks that still have a schedule time and whose inputs, reached
			// by the inner join on SCHEDULE_ID, include OPERATION = INSTALL_APP.
			Criteria sTaskCri1 = new Criteria(new Column("Scheduler_Task_Input", "TASK_NAME"), "SyncAppInfo", QueryConstants.EQUAL);
			sTaskCri1 = sTaskCri1.and(new Criteria(new Column("Scheduler_Task_Input", "SCHEDULE_TIME"), null, QueryConstants.NOT_EQUAL));
			sTaskCri1 = sTaskCri1.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OPERATION", QueryConstants.EQUAL));
			sTaskCri1 = sTaskCri1.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), "INSTALL_APP", QueryConstants.EQUAL));
			SelectQuery schTaskQuery = new SelectQueryImpl(new Table("Scheduler_Task_Input"));
			schTaskQuery.addSelectColumn(new Column("Scheduler_Task_Input", "*"));
			Join join1 = new Join("Scheduler_Task_Input", "Scheduler_Def_Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
			schTaskQuery.addJoin(join1);
			// sort descending on the column at index 2 of Scheduler_Task_Input
			schTaskQuery.addSortColumn(new SortColumn(new Column("Scheduler_Task_Input", 2), false));
			schTaskQuery.setCriteria(sTaskCri1);
			String userZuidStr = userzuid + "";
			Persistence pers = AppCreatorUtil.getPersistence(userZuidStr );
			DataObject dataObject = pers.get(schTaskQuery);
			// Because of the descending sort, this first row holds the latest schedule time, which
			// becomes the base for spacing.
			Row row = dataObject.getRow("Scheduler_Task_Input");
			long scheduleTime = -1;
			boolean isInstallappTaskRunning = false;
			if (row != null) {
				List<Long> scheduleIds = new ArrayList<Long>();
				Iterator<Row> taskInputRows = dataObject.getRows("Scheduler_Task_Input");
				while(taskInputRows.hasNext()) {
					Row row2 = taskInputRows.next();
					// Index 1 of each task row is read as the schedule ID.
					scheduleIds.add((Long)row2.get(1));
				}

				// Loads the input variables of all those schedules in one query, then matches them
				// in memory per schedule.
				DataObject dTaskDataObject = pers.get("Scheduler_Def_Task_Input", new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));
				for(int i=0; i<scheduleIds.size(); i++) {
					Long scheduleId = scheduleIds.get(i);
					Criteria dTaskCri2 = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OPERATION", QueryConstants.EQUAL));
					dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), "INSTALL_APP", QueryConstants.EQUAL));
					Row dTaskOperationInstallAppRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input",dTaskCri2);
					// An existing task counts as the same install only when its OPERATION,
					// CALLBACKURL and OWNERNAME all match; its ID is then returned and nothing new
					// is scheduled.
					if(dTaskOperationInstallAppRow != null) {
						isInstallappTaskRunning = true;
						dTaskCri2 = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
						dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "CALLBACKURL", QueryConstants.EQUAL));
						dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), appInfoObj.getCallbackUrl(), QueryConstants.EQUAL));
						dTaskOperationInstallAppRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input",dTaskCri2);
						
						if(dTaskOperationInstallAppRow != null) {
							dTaskCri2 = new Criteria(new Column("Scheduler_Def_Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
							dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_NAME"), "OWNERNAME", QueryConstants.EQUAL));
							dTaskCri2 = dTaskCri2.and(new Criteria(new Column("Scheduler_Def_Task_Input", "VARIABLE_VALUE"), appInfoObj.getOwnerzuid() + "", QueryConstants.EQUAL));
							dTaskOperationInstallAppRow = dTaskDataObject.getRow("Scheduler_Def_Task_Input",dTaskCri2);
							
							if(dTaskOperationInstallAppRow != null) {
								LOGGER.log(Level.FINE, "Not scheduled returning the already running schedule");
								return scheduleId;
							}
						}
					}
				}
				
				// At least one install task is pending but none matched, so the new task goes
				// 5*60*1000 = 300,000 ms after the latest one's time, read from index 2 as a
				// Timestamp.
				if(isInstallappTaskRunning){
					Timestamp taskScheduleTime = (Timestamp) row.get(2); 
					scheduleTime = taskScheduleTime.getTime()+5*60*1000;
				}
			}
			if(!isInstallappTaskRunning){
				scheduleTime = System.currentTimeMillis() +10*1000;
			}
			String schedulename = "AppSyncSchedule_"+System.currentTimeMillis();
			// A base time already passed is moved to 10 s from now: scheduleTime + (now -
			// scheduleTime) + 10,000 equals now + 10,000. For example, a base of 1,300,000 with
			// now at 1,400,000 gives 1,410,000.
			if(scheduleTime < System.currentTimeMillis()){
				schedulename = "AppSyncSchedule_"+System.currentTimeMillis();
				scheduleTime = scheduleTime + (System.currentTimeMillis() - scheduleTime) + 10*1000;
			}
			HashMap<String, String> taskParamsMap = new HashMap<String, String>();
			taskParamsMap.put("OPERATION", "INSTALL_APP");
			taskParamsMap.put("USERNAME", String.valueOf(userZuidStr));
			taskParamsMap.put("WITHDATA", String.valueOf(withData));
			taskParamsMap.put("OWNERNAME", appInfoObj.getOwnerzuid() +"");
			taskParamsMap.put("CALLBACKURL", appInfoObj.getCallbackUrl());
			// NEW_CALLBACKURL is always the fixed text appNotInstalled, while the app's own URL
			// goes in CALLBACKURL.
			taskParamsMap.put("NEW_CALLBACKURL", "appNotInstalled");
			taskParamsMap.put("LIVEREDIRECTION", appInfoObj.getLiveRedirection()+"");
			taskParamsMap.put("TICKET", ticket);
			taskParamsMap.put("ISCREATOR5APP", String.valueOf(ZohoCreatorUtil.isAccountCreator5()));
			
			// Optional values are added only when present: GAPP_DOMAIN when non-null, the portal
			// name, ID and intranet token only as a complete set of three, and LOGINZUID when
			// non-null.
			String gAppDomain = appInfoObj.getGAppDomain();
			if(gAppDomain != null){
				taskParamsMap.put("GAPP_DOMAIN", gAppDomain);
			}
			String portalName = appInfoObj.getPortalName();
			String portalId 	= appInfoObj.getPortalId();
			String intranetAuthToken = appInfoObj.getIntranetAuthtoken();
			if(portalName != null && portalId != null && intranetAuthToken != null){
				taskParamsMap.put("PORTALNAME", portalName);
				taskParamsMap.put("PORTALID", portalId);
				taskParamsMap.put("INTRANETAUTHTOKEN", intranetAuthToken);
			}
			if(appInfoObj.getLoginZuid() != null ) {
				taskParamsMap.put("LOGINZUID", String.valueOf(appInfoObj.getLoginZuid()));
			}

			taskParamsMap.put("ISORG", String.valueOf(appInfoObj.getIsOrg()));
			String scope = null;
			Long loginUserZuid = null;
			// Scope and login zuid come from the current request. Both keys are put only after
			// both reads succeed, so a failure leaves out both and scheduling still continues.
			try {
				HttpServletRequest req = CreatorIAMUtil.getCurrentRequest();
				scope = req.getParameter("connectedScope");
				loginUserZuid = CreatorIAMUtil.getCurrentZuid();
				taskParamsMap.put("CURRENT_SCOPE", scope);
				taskParamsMap.put("LOGIN_USER_ZUID", String.valueOf(loginUserZuid));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"[APPGALLERY_INSTALLATION] Exception in taking scope from the object ::: ", e);
			}

			// Util.scheduleTask receives the computed time in epoch milliseconds, and the ID it
			// returns is the result.
			Long scheduleId = Util.scheduleTask(schedulename,"SyncAppInfo",taskParamsMap,Long.valueOf(scheduleTime));

			return scheduleId;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error", e);
			return -1L;
		}
	}
}
