/*
 * Handles the mail scheduler's browser actions, choosing one branch by the required ZDBACTION
 * parameter and writing any output straight to the response instead of returning a forward. Adding
 * and editing are passed to ZDBMailScheduleUtil. The delete, bulk, toggle, run and fetch branches
 * share one pattern: resolve the DB owner, authorize every instance through ZDBMailScheduleAPI,
 * then change scheduler state through ZDBSchedulerUtil. Where a schedule becomes active or
 * inactive, they also adjust the owner's active-schedule count in ZRResource by a signed delta, so
 * starts add and stops or deletes of running schedules subtract. When audit objects are present on
 * the request, schedule names are added to them, and the DB config is then marked modified. Static
 * helpers filter instance ids by run state, check e-mail permissions, wrap schedule updates, read
 * schedule properties and gather recipient addresses.
 */
package com.adventnet.zoho.db.mail;

import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBGroup;
import com.adventnet.zoho.db.security.ZDBGroupAPI;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBTimeZoneUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * 
 * Facilitates the following operations regarding the Mail Scheduler,
 * 
 *      ADDSCHEDULE, EDITSCHEDULE, DELETESCHEDULE and DELETEBULKSCH 
 * 
 * Other actions for scheduler:
 * 
 *      STARTBULKSCH, STOPBULKSCH, STARTRSTOPSCHEDULE, RUNSCHNOW,
 *      FETCHSCHEDULEINFO, LISTAVAILABLETIMEZONES
 *
 */

public class ZDBMailScheduleAction extends TxnAction implements ZDBMailErrorCodes, ZDBSecurityErrorCodes,
                                                                ZDBPaymentErrorCodes, ZDBMailScheduleErrorCodes,
                                                                SQLQueryColConstants, ZDBExportErrorCodes, ZDBExportConstants
{
	/**
	 * Three task strings: a short name, the fully qualified ZDBMailScheduleTask class name and a
	 * variable key, in the shape expected by the schTaskDetails parameter of updateSchedule.
	 */
	public static final String[] MAIL_SCHEDULE_TASK_DETAILS = { "ZDBMailScheduleTask", "com.adventnet.zoho.db.mail.ZDBMailScheduleTask", "MAILSCHVAR" };
	public static final Logger LOGGER = Logger.getLogger(ZDBMailScheduleAction.class.getName());
	

	/**
	 * An unrecognised ZDBACTION matches no branch, so nothing happens and null is returned, as it
	 * is for every action.
	 */
	@Override
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ZDBRequest req=new ZDBRequestHttpImpl(request);
		String action= req.getRequiredParam("ZDBACTION");
		ZAActivityLogInfo activityLogInfo = null;
		ZRAuditRule auditRule = null;
		
		// Both audit objects are optional request attributes; every branch adds audit details only
		// when both are present.
		if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
		}
		if(req.getAttribute("AUDITRULEOBJ") != null)
		{
			auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
		}
		if(action.equals("ADDSCHEDULE"))
		{
			ZDBMailScheduleUtil.createNewSchedule(req);
		}
		else if(action.equals("EDITSCHEDULE"))
		{
			ZDBMailScheduleUtil.editSchedule(req);
		}
		else if(action.equals("DELETESCHEDULE"))
		{
			long dbId=req.getRequiredLongParam("DBID");
			// zuId is the DB owner's id, not the caller's, so quota checks and count changes are
			// charged to the owner.
			long zuId= ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

			long instanceId = req.getRequiredLongParam("INSTANCEID");
			
			ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceId,req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.delsch"));
			
			// A missing task context means the schedule is already gone, so the branch fails with
			// SCHEDULE_DELETED before touching anything.
			TaskContext tc = ZDBSchedulerUtil.getScheduleTaskContext(instanceId);
			if(tc == null)
			{
				throw (new ZDBException(SCHEDULE_DELETED,null,null));
			}
			// The run state is read now because the context no longer exists after deletion; it
			// decides whether the owner's active count must drop.
			boolean status = tc.getJobStatus();
			
			if(activityLogInfo != null && auditRule != null)
			{
				// The name comes from the first cell of ZDBGetSchInfo and must be read before the
				// rows are deleted below. A lookup failure is only logged, so auditing never
				// blocks the delete.
				String scheduleName = "";
				try
				{
					String schSpecDet= SQLQueryAPI.getSQLString("ZDBGetSchInfo", null, new Object[][] { { "INSTANCE_ID",instanceId}});
					TableModel schDet = SQLQueryAPI.getAsTableModel(schSpecDet, null, null);
					scheduleName = (String) schDet.getValueAt(0, 0);
					
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SCHEDULENAME", scheduleName);
				}
				catch(Exception exe)
				{
					LOGGER.log(Level.INFO,"Exception while getting schedule name for audit log",exe);
				}
			}

			// The scheduler entry is removed first, then the stored e-mail settings for the same
			// instance.
			ZDBSchedulerUtil.deleteSchedule(Long.valueOf(instanceId));
			ZDBMailScheduleSettings.delZDBEmailScheduleEntries(Long.valueOf(instanceId));
			// Only a running schedule is in the active count; a paused one was already subtracted
			// when it was stopped.
			if(status)
			{
				ZRResource.updateSchMailCount(-1, Long.valueOf(dbId), Long.valueOf(zuId));
			}
			ZDBCacheAPI.setDBConfigModified(Long.valueOf(dbId));
		}
		else if(action.equals("DELETEBULKSCH"))
		{
			long dbId=req.getRequiredLongParam("DBID");
			long zuId= ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

			Long[] instanceIds = req.getRequiredLongParamValues("INSTANCEIDS");

			// All ids are authorized before anything is deleted, so one refusal aborts the whole
			// batch. Ids with no task context are skipped. For example, ids {5, 6, 7} with 5
			// running, 6 paused and 7 already gone give instIdsList [5, 6] and count -1.
			int j = instanceIds.length;
			int count = 0;
			ArrayList<Long> instIdsList = new ArrayList<Long>();

			for(int i = 0; i < j; i++)
			{
				long instanceId = instanceIds[i];
				ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceId,req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.delschs"));
				
				TaskContext tc = ZDBSchedulerUtil.getScheduleTaskContext(instanceId);
				if(tc != null)
				{
					boolean status = tc.getJobStatus();
					instIdsList.add(instanceId);
					if(status)
					{
						count--;
					}     
				}
			}
			//audit log
			if(activityLogInfo != null && auditRule != null)
			{
				try
				{
					// Names are fetched for the surviving ids before the bulk delete removes their
					// rows.
					String schSpecDet= SQLQueryAPI.getSQLString("GetScheduleNamesForInstances", null, new Object[][] { { "INSTANCE_IDS",instIdsList}});
					ArrayList mailSchNames = SQLQueryAPI.getAsList(schSpecDet, 1, null); 
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SCHEDULENAMES", mailSchNames);

				}
				catch(Exception exe)
				{
					LOGGER.log(Level.INFO,"Exception while getting schedule names for audit log",exe);
				}
			}

			ZDBSchedulerUtil.bulkScheduleDelete(instIdsList);
			ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instIdsList);
			// count is zero or negative, one step down per running schedule removed.
			ZRResource.updateSchMailCount(count, Long.valueOf(dbId), Long.valueOf(zuId));
			ZDBCacheAPI.setDBConfigModified(Long.valueOf(dbId));
		}
		else if(action.equals("STARTBULKSCH"))
		{
			Long[] instanceIds = req.getRequiredLongParamValues("INSTANCEIDS");
			Long dbId= req.getRequiredLongParam("DBID");
			Long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

			// Only currently paused schedules are kept; running or deleted ids are dropped
			// quietly, and an empty result fails with ALL_SCH_RUNERROR.
			ArrayList<Long> instanceList = getProperInstanceIdsForAction(instanceIds,false);
			if(instanceList.isEmpty())
			{
				throw(new ZDBException(ALL_SCH_RUNERROR ,null,null));  
			}
			for(int i=0 ;i<instanceList.size();i++)
			{
				
				ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceList.get(i),req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.runschs"));
     
                // Each schedule must still have at least one active object row, or
                // VIEW_NOT_PRESENT1 is thrown. These checks run for every id before any schedule
                // is enabled.
                String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null, new Object[][] { { "INSTANCE_ID",instanceList.get(i)}});
                ArrayList objList = SQLQueryAPI.getAsList(schObjsStr,1,null);
                if(objList.size() == 0)
                {
                    throw (new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1));
                }
                
			}
			int instListSize = instanceList.size();
			// The plan check counts every schedule about to start. The per-DB limit is applied as
			// well only when the feature is on, the DB is migrated and the limit is enabled for
			// this DB.
			ZDBPaymentAPI.isNewMailSchAllowed(zuId.longValue(),true,instListSize,req,2); 
			
			if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(req, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId)){
				ZRDBUserUtil.checkAndThrowIfDBSchMailCountExceed(instListSize,true, dbId.longValue(), req);
			}
			
			ZDBSchedulerUtil.bulkScheduleEnableOrDisable(instanceList,true);
			// The delta equals the number actually enabled; with four ids of which one already
			// runs, three start and the count rises by 3.
			ZRResource.updateSchMailCount(instListSize, dbId.longValue(), zuId.longValue());

			//audit log
			if(activityLogInfo != null && auditRule != null)
			{
				try
				{
					String schSpecDet= SQLQueryAPI.getSQLString("GetScheduleNamesForInstances", null, new Object[][] { { "INSTANCE_IDS",instanceList}});
					ArrayList mailSchNames = SQLQueryAPI.getAsList(schSpecDet, 1, null); 
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SCHEDULENAMES", mailSchNames);
				}
				catch(Exception exe)
				{
					LOGGER.log(Level.INFO,"Exception while getting schedule names for audit log",exe);
				}
			}
			
			ZDBCacheAPI.setDBConfigModified(dbId);
		}
		else if(action.equals("STOPBULKSCH"))
		{
			Long[] instanceIds = req.getRequiredLongParamValues("INSTANCEIDS");
			long dbId= req.getRequiredLongParam("DBID");
			long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

			// Only running schedules are kept for pausing; an empty result fails with
			// ALL_SCH_PAUSEERROR.
			ArrayList<Long> instanceList = getProperInstanceIdsForAction(instanceIds,true);
			if(instanceList.isEmpty())
			{
				throw(new ZDBException(ALL_SCH_PAUSEERROR ,null,null));  
			}
			for(int i=0 ;i<instanceList.size();i++)
			{
				ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceList.get(i),req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.pauseschs"));
			}
			ZDBSchedulerUtil.bulkScheduleEnableOrDisable(instanceList,false);
			// Each paused schedule lowers the owner's active count by one.
			ZRResource.updateSchMailCount(-instanceList.size(), dbId, zuId);
			
			if(activityLogInfo != null && auditRule != null)
			{
				try
				{
					String schSpecDet= SQLQueryAPI.getSQLString("GetScheduleNamesForInstances", null, new Object[][] { { "INSTANCE_IDS",instanceList}});
					ArrayList mailSchNames = SQLQueryAPI.getAsList(schSpecDet, 1, null); 
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SCHEDULENAMES", mailSchNames);
				}
				catch(Exception exe)
				{
					LOGGER.log(Level.INFO,"Exception while getting schedule names for audit log",exe);
				}
			}
			
			ZDBCacheAPI.setDBConfigModified(Long.valueOf(dbId));
		}
		else if(action.equals("STARTRSTOPSCHEDULE"))
		{
			Long dbId= req.getRequiredLongParam("DBID");
			Long zuId= ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

			long instanceId = req.getRequiredLongParam("INSTANCEID");
			ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceId,req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.runpausesch"));
			// Toggling is refused with VIEW_NOT_PRESENT1 if the schedule has no active objects
			// left, even when the request is to pause it.
			String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null, new Object[][] { { "INSTANCE_ID",instanceId}});
            ArrayList objList = SQLQueryAPI.getAsList(schObjsStr,1,null);
            if(objList.size() == 0)
            {
                throw (new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1));
            }
			// The requested target state: true to run, false to pause.
			boolean enableRDisable = req.getRequiredBooleanParam("ENABLEORDISABLE");
			TaskContext tc = ZDBSchedulerUtil.getScheduleTaskContext(instanceId);
			if(tc == null)
			{
				throw (new ZDBException(SCHEDULE_DELETED,null,null));
			}
			boolean curStatus = tc.getJobStatus();

			// When the schedule is already in the requested state, nothing changes: no quota
			// check, count update, audit entry or cache flag.
			if(curStatus != enableRDisable)
			{
				boolean status = !curStatus;
				int count = 0;
				// Resuming needs room for one more active schedule under the plan and, when
				// enabled, the per-DB limit, and adds 1. Pausing subtracts 1. For example, a
				// running schedule with ENABLEORDISABLE=false ends with count -1.
				if(status)
				{
					ZDBPaymentAPI.isNewMailSchAllowed(zuId.longValue(),true,1,req,2);
					if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(req, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId)){
						ZRDBUserUtil.checkAndThrowIfDBSchMailCountExceed(1, true, dbId.longValue(), req);
					}
					count++;
				}
				else
				{
					count--;
				}
				ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, status);
				ZRResource.updateSchMailCount(count, dbId.longValue(), zuId.longValue());
				
				if(activityLogInfo != null && auditRule != null)
				{
					String scheduleName = "";
					try
					{
						String schSpecDet= SQLQueryAPI.getSQLString("ZDBGetSchInfo", null, new Object[][] { { "INSTANCE_ID",instanceId}});
						TableModel schDet = SQLQueryAPI.getAsTableModel(schSpecDet, null, null);
						scheduleName = (String) schDet.getValueAt(0, 0);
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SCHEDULENAME", scheduleName);
					}
					catch(Exception exe)
					{
						LOGGER.log(Level.INFO,"Exception while getting schedule name for audit log",exe);
					}
				}
				ZDBCacheAPI.setDBConfigModified(dbId);
			}
		}
		else if(action.equals("RUNSCHNOW"))
		{
			Long instanceId =null;
			Long dbId =null;
			Long zuId =null;
			String schName = null;
		// Any failure here, including authorization, a missing parameter or missing objects, is
		// logged through logMailSchException with whatever ids were resolved so far (possibly
		// null) and then rethrown.
		try
		{
		    instanceId = req.getRequiredLongParam("INSTANCEID");
		    dbId = req.getRequiredLongParam("DBID");
			zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);

		    ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceId,req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.runpausesch"));
		    schName = req.getRequiredParam("SCHNAME");
            String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds", null, new Object[][] { { "INSTANCE_ID",instanceId}});
            ArrayList objList = SQLQueryAPI.getAsList(schObjsStr,1,null);
            if(objList.size() == 0)
            {
                throw (new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1));
            }
			// Runs the schedule immediately without changing its enabled state or the owner's
			// active count.
			ZDBMailScheduleTask.runSchedule(instanceId,dbId,schName,false,response);
			}
			catch(Exception ex)
			{
	            ZDBMailScheduleTask.logMailSchException(dbId,schName,instanceId,ex,zuId);
	            throw ex;
			}
		}
		else if(action.equals("FETCHSCHEDULEINFO"))
		{
			long instanceId = req.getRequiredLongParam("INSTANCEID");
			long dbId = req.getRequiredLongParam("DBID");
			long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
     
			ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId,zuId,instanceId,req, I18NAPI.getValForRequest(req,"zrpt.common.emailsch.runpausesch"));
			boolean isMultiView = req.getRequiredBooleanParam("ISMULTIVIEW");

			// The writer is taken before the info is built, and the JSON is written only after it
			// has been adjusted below.
			Writer w = response.getWriter();
			StringBuilder resp = ZDBMailScheduleSettings.getScheduleEmailInfoResp(instanceId,isMultiView);

			JSONObject respObj = new JSONObject(resp.toString());
			// With SENDCOPY true, MAILCOPYZUID is turned into a display value: the localized "send
			// copy to me" text when it is the caller's own id, otherwise that user's e-mail
			// address.
			if(respObj.has("SENDCOPY") && respObj.getBoolean("SENDCOPY"))
			{
				String copyZuid = respObj.getString("MAILCOPYZUID");
				String copyMailId = copyZuid.equals(Long.toString(req.getZUID())) ? I18NAPI.getValForRequest(req,"zrpt.export.sendcopytome") : ZDBZIDUtil.getEmailIdFromZUID(new Long(copyZuid).longValue()); 
				respObj.put("MAILCOPYID",copyMailId);
			}
			// The stored export password is removed from the JSON before it is written to the
			// client.
			if(respObj.has("EXPPASSWORD"))
			{
				respObj.remove("EXPPASSWORD");
			}
			w.append(respObj.toString());
		}
		else if(action.equals("LISTAVAILABLETIMEZONES"))
		{
			// Writes a prebuilt time zone JSON constant; no DB parameter or authorization is
			// involved.
			response.getWriter().append(ZDBTimeZoneUtil.TIMEZONE_AND_DISP_JSON);
		}
		
		return null;
	}

	/**
	 * Keeps ids whose task context exists and whose run state equals checkWithStat, in input
	 * order. Deleted schedules are dropped, and a repeated input id appears once for each repeat.
	 */
	public static ArrayList<Long> getProperInstanceIdsForAction(Long[] instanceIds, boolean checkWithStat) throws Exception {
		ArrayList<Long> list = new ArrayList<Long>();
		int j = instanceIds.length;
		for(int i = 0; i < j; i++)
		{
			long instanceId = instanceIds[i];
			TaskContext tc = ZDBSchedulerUtil.getScheduleTaskContext(instanceId);
			if(tc != null)
			{
				boolean status = tc.getJobStatus();
				if(status == checkWithStat)
				{
					list.add(instanceId);
				}
			}
		}
		return list;
	}

	/**
	 * Throws MAIL_NOTSUPPORTED when the owner's plan allows zero or fewer mail schedules, and
	 * otherwise MAIL_NOTALLOWED when the permissions handler refuses e-mailing on this DB.
	 */
	public static void isEmailActionAllowed(Long dbId,ZDBRequest req) throws Exception
	{
		if(ZDBPaymentAPI.getAllowedNoOfMailSchCount(ZDBZIDUtil.getZUIDFromDBId(dbId, req), req) <= 0)
		{
			throw(new ZDBException(MAIL_NOTSUPPORTED,null,null));
		}
		boolean isAllowed = ZDBPermissionsHandler.isEmailIngAllowedOnDBID(dbId, ZDBZIDUtil.getZUIDFromDBId(dbId, req),req,false);
		if(!isAllowed)
		{
			throw(new ZDBException(MAIL_NOTALLOWED,null,null));
		}
	}

	/**
	 * Reports the answer as a boolean rather than throwing: true only when the caller owns the DB
	 * and the owner is on no free plan.
	 */
	public static boolean isEmailSettingsSaveActionAllowed(Long dbId,ZDBRequest req) throws Exception
	{
		boolean isDBOwner = ZDBSecurityAPI.isDBOwner(dbId, req);
		if(!isDBOwner)
		{
			return false;
		}
		if(ZDBPaymentAPI.isInAnyOfTheFreePlans(ZDBZIDUtil.getZUIDFromDBId(dbId, req),req))
		{
			return false;
		}
		return true;
	}

	/**
	 * Passes a prebuilt DUPLICATE_SCHEDULE exception and the mail scheduler thread pool name to
	 * the scheduler, and maps a null instance id to -1.
	 */
	public static Long updateSchedule(String varVal,String varType,String schedulerName,String[] schTaskDetails,boolean isEnabled,Long dbOwnerZuid,String timeZone) throws Exception
	{
		ZDBException zdbEx = new ZDBException(DUPLICATE_SCHEDULE,null,null);
		Long instanceId = ZDBSchedulerUtil.updateSchedule(varVal,varType,schedulerName,schTaskDetails,isEnabled,zdbEx,dbOwnerZuid,timeZone,true,ZRS_MAILSCH_THREADPOOL_NAME);
		if(instanceId == null)
		{
			return -1L;
		}
		return instanceId;
	}
	/**
	 * Runs the named query for the instance against the DB's adapter and returns the first column
	 * of the first row as text, or null when there are no rows.
	 */
	public static String getPropsForMailSch(String sqlName, Long instanceId,Long dbId,ZDBRequest req) throws Exception {
        String schDetString = SQLQueryAPI.getSQLString(sqlName,null,new Object[][]{{"INSTANCE_ID",instanceId}});
        ArrayList<Object[]> schList = SQLQueryAPI.getAsListOfArray(schDetString, new RptSQLAdapter(dbId));
        return schList.isEmpty() ? null : schList.get(0)[0].toString();
	}
	/**
	 * Returns the creator's ZUID as text, or null when the query yields no value.
	 */
	public static String getSchCreatedByZUID(Long instanceId, Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("GetSchCreatedByZUID",null,new Object[][] {{"INSTANCE_ID",instanceId}});
        Object zuid = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
        return zuid != null ? zuid.toString() : null;
	}
	/**
	 * Combines the BCC addresses with the member addresses of every group in GROUPIDS, without
	 * removing duplicates. The result is empty when both parameters are absent.
	 */
	public static List<String> getEmailIdsFromReq(Long dbID,ZDBRequest req) throws Exception{
		String[] emailIds = req.getParameterValues("BCC");
		List<String> emailIdList = new ArrayList<String>();
		if(null!=emailIds)
			emailIdList.addAll(Arrays.asList(emailIds));
		String[] strGroupIds = req.getParameterValues("GROUPIDS");
		if(null!=strGroupIds){		
			// A non-numeric group id makes Long.valueOf throw NumberFormatException, which aborts
			// the whole call.
			long[] groupIds = Arrays.stream(strGroupIds).mapToLong(i-> Long.valueOf(i)).toArray();
			for (Long groupId :groupIds) {
				ZDBGroup group = ZDBGroupAPI.getGroupDetails(dbID, groupId, req);
				ArrayList<String> allMemberEmailIds = group.getAllMemberEmailIds();
				// A group with a null or empty member list adds nothing.
				if(allMemberEmailIds!=null && allMemberEmailIds.size()!=0)	{
					emailIdList.addAll(allMemberEmailIds);
				}
			}
		}
		return emailIdList;
	}
}
