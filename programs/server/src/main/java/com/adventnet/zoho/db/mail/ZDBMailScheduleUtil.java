/*
 * Creates and edits a workspace's e-mail schedules from a request, and gives helpers used when a
 * scheduled mail runs. createNewSchedule registers a scheduler task and its settings, first
 * deleting any schedule whose INSTANCEID is passed. editSchedule builds a new instance from the
 * request and an old one from stored settings, and updateSchdInstance compares them field by
 * field. When period, name or time zone differ, the task is recreated under a new instance id and
 * unchanged child rows move to it; otherwise only changed rows are rewritten. Request attributes
 * MAILCOPYZUID and EXPPASSWORD are set from the stored schedule before the request is read into
 * options, so stored values carry over. The other methods count quota, cap recipients and views,
 * filter inactive or unshared recipients and mail the account admin.
 */
package com.adventnet.zoho.db.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.mail.postprocess.ZDBMailSchFailureMailDetails;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implements the error-code interfaces so constants such as MAX_EMAILIDS_COUNT_EXCEEDED are named
 * without qualification.
 */
public class ZDBMailScheduleUtil implements ZDBMailErrorCodes,ZDBSecurityConstants
{
	/**
	 * Logs instance-id changes on edit and schedules whose views are not shared to a recipient.
	 */
	private static Logger logger = Logger.getLogger(ZDBMailScheduleInstance.class.getName());
	/**
	 * Order matters: authorization and recipient checks run before anything is written, and the
	 * stored copy recipient and password are put on the request before getMailScheduleInstance
	 * reads the request into e-mail options.
	 */
	public static void editSchedule(ZDBRequest req) throws Exception
	{
		long instanceId = req.getLongParam("INSTANCEID",-1);
		// A missing INSTANCEID yields -1 and is refused before any lookup.
		if(instanceId<0) 
		{
			throw new ZDBException(ZDBMailScheduleErrorCodes.SCH_NOT_IN_WS);
		}
		
		long dbId = req.getRequiredLongParam("DBID");
		ZDBMailScheduleAPI.isEmailScheduleActionAuthorized(dbId, req.getZUID(), instanceId, req, I18NAPI.getValForRequest(req, "zrpt.common.editemailsch.js.dlgTitle"));
		List<String> emailIdList = ZDBMailScheduleAction.getEmailIdsFromReq(dbId, req);
		String[] emailIds = emailIdList.stream().toArray(String[]::new);
		boolean setPassword = req.getBooleanParam("SETPASSWORD", false);
		// The count here is taken on the list from getEmailIdsFromReq as returned, before the BCC
		// values are lowercased and de-duplicated in getMailScheduleInstance.
		throwExcepifSchMailIdCountExceeded(emailIds.length, req);

		// Each address is checked against trusted domains; the first failing one throws and ends
		// the edit before any row changes.
		boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
		for(String email : emailIds)
			 ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainEmailView(email, req, isWorkspaceCreator);

		// Keeping the stored copy recipient means SENDCOPY keeps mailing that user; without this
		// attribute getEmailOptsObjectFromReq would fall back to the editor's ZUID.
		String copyZUID = ZDBMailScheduleAction.getPropsForMailSch("GetMailCopyZUID", instanceId, dbId, req);
		req.setAttribute("MAILCOPYZUID",copyZUID);
		if(setPassword)
		{
			// The stored export password is reused only when SETPASSWORD is true;
			// getEmailOptsObjectFromReq copies it into the options as is.
			String expPassword = ZDBMailScheduleAction.getPropsForMailSch("GetExpPassword", instanceId, dbId, req);
			req.setAttribute("EXPPASSWORD",expPassword);
		}
		
		String createdby_zuid = ZDBMailScheduleAction.getSchCreatedByZUID(instanceId, dbId);
		req.setAttribute("CREATEDBY_ZUID",createdby_zuid);
		
		ZDBMailUtil.checkNSaveMailSettingsForDB(req, dbId);
		
		//New details of schedule
		ZDBMailScheduleInstance newSchInst = getMailScheduleInstance(req);
		
		//Old details of schedule
		
		Map<String, Object> oldSchDetailsMap = ZDBMailScheduleSettings.getScheduleEmailInfoForEdit(instanceId, null);
		ZDBMailScheduleInstance oldSchInst = getMailScheduleInstance(oldSchDetailsMap);
		
		updateSchdInstance(newSchInst, oldSchInst);
		
		ZDBCacheAPI.setDBConfigModified(dbId);
		// Audit details are added only when an activity-log object was attached to the request;
		// the INSTANCEID recorded is the one from the request.
		if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "INSTANCEID", instanceId);
		}
	}
	
	/**
	 * With INSTANCEID of 0 or more this replaces an existing schedule: its task and settings are
	 * deleted and a new task is created, so the instance id changes. The schedule mail count rises
	 * only when no old schedule was replaced.
	 */
	public static void createNewSchedule(ZDBRequest req) throws Exception
	{
		long dbId = req.getRequiredLongParam("DBID");
		// The ZUID comes from the workspace, not the caller, and is used for permission, payment
		// and count updates.
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId, req);
		ZDBMailScheduleAPI.isEmailScheduleActionAllowed(dbId, zuId, req, I18NAPI.getValForRequest(req, "zrpt.common.emailsch.addsch"));
		
		String schedulePeriod = req.getRequiredParam("SCHPERIOD");
		String schName = req.getParam("SCHNAME");
		String timeZone = req.getParam("TIMEZONE");
		
		Long instanceId = req.getLongParam("INSTANCEID", -1);
		
		List<String> emailIdList = ZDBMailScheduleAction.getEmailIdsFromReq(dbId, req);
		String[] emailIds = emailIdList.stream().toArray(String[]::new);
		boolean setPassword = req.getBooleanParam("SETPASSWORD", false);
		
		// The count check and trusted-domain loop below use the list returned here.
		emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
		String zaId = getZaIdFromRequest(req);
		throwExcepifSchMailIdCountExceeded(emailIds.length, req);

		boolean isWorkspaceCreator = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req);
		for(String email : emailIds)
			 ZDBSecurityAPI.checkAndThrowIfNotTrustedDomainEmailView(email, req, isWorkspaceCreator);
		
		boolean isEditSchedule = false;
		boolean schedStatus = true;
		// Any INSTANCEID above -1 takes the replacement path.
		if(instanceId > -1)
		{
			// Carries the old task's admin status into the new task; a brand-new schedule starts
			// with true.
			schedStatus = ZDBSchedulerUtil.getAdminStatus(instanceId);
			String copyZUID = ZDBMailScheduleAction.getPropsForMailSch("GetMailCopyZUID", instanceId, dbId, req);
			req.setAttribute("MAILCOPYZUID",copyZUID);
			
			if(setPassword)
			{
				String expPassword = ZDBMailScheduleAction.getPropsForMailSch("GetExpPassword", instanceId, dbId, req);
				req.setAttribute("EXPPASSWORD",expPassword);
			}
			
			String createdby_zuid = ZDBMailScheduleAction.getSchCreatedByZUID(instanceId, dbId);
			req.setAttribute("CREATEDBY_ZUID",createdby_zuid);
			
			// The old task and its mail-schedule entries are removed here; the replacement is
			// created below under a new instance id.
			ZDBSchedulerUtil.deleteSchedule(instanceId);
			ZDBMailScheduleSettings.delZDBEmailScheduleEntries(instanceId);
			isEditSchedule = true;
		}
		
		ZDBPaymentAPI.isNewMailSchAllowed(zuId, true, 1, req, 2);

		// The per-workspace schedule limit applies only when the feature is on, the workspace is
		// migrated and the limit is enabled for it.
		if(ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(req, dbId) && ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId))
			ZRDBUserUtil.checkAndThrowIfDBSchMailCountExceed(1, true, dbId, req);

		ZDBMailUtil.checkNSaveMailSettingsForDB(req, dbId);
		
		String schVarType = "java.lang.String";
		// The task variable joins workspace id and name, e.g. dbId 42 and SCHNAME "Weekly" give
		// "42_Weekly"; without SCHNAME it is "42_null".
		String schVar = dbId+"_"+schName;
		
		instanceId = ZDBMailScheduleAction.updateSchedule(schVar, schVarType, schedulePeriod, ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS, schedStatus,ZDBZIDUtil.getZUIDFromDBId(dbId, req),timeZone);
		
		// A returned -1 means no task was created; then no settings are stored and the count is
		// left alone.
		if(!instanceId.equals(-1l)) 
		{
			ZDBMailScheduleSettings.addMailScheduleProps(req, instanceId, dbId, schName, isEditSchedule,zaId);
			
			// A replacement reuses the slot of the schedule it deleted, so only new schedules add
			// one to the count.
			if(!isEditSchedule)
				ZRResource.updateSchMailCount(1, dbId, zuId);
		}
		ZDBCacheAPI.setDBConfigModified(dbId);
		if(req.getAttribute("AUDITRULEOBJ") != null)
		{
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "INSTANCEID", instanceId);
		}
	}

	/**
	 * Builds the old instance from stored settings; SCHNAME, SCHPER and TIMEZONE must be present
	 * and non-null because toString is called on them, while missing list or map entries stay
	 * null. No workspace id or request is set here.
	 */
	private static ZDBMailScheduleInstance getMailScheduleInstance(Map<String, Object> schDetailsMap)
	{
		ZDBMailScheduleInstance schInst = new ZDBMailScheduleInstance.MailScheduleBuilder()
						.setInstanceId((Long)schDetailsMap.get("INSTANCEID"))
						.setSchName(schDetailsMap.get("SCHNAME").toString())
						.setSchPeriod(schDetailsMap.get("SCHPER").toString())
						.setTimeZone(schDetailsMap.get("TIMEZONE").toString())
						.setTaskStatus((Boolean) schDetailsMap.get("TASKSTATUS"))
						.setZaId((String) schDetailsMap.get("ZAID"))
						.setObjList((ArrayList)schDetailsMap.get("OBJIDS"))
						.setMailIdList((ArrayList)schDetailsMap.get("MAILIDS"))
						.setGrpIdList((ArrayList)schDetailsMap.get("GROUPIDS"))
						.setEmailOptsMap((Map<String, String>)schDetailsMap.get("EMAILOPTS"))
						.build();
						
		return schInst;
	}
	
	/**
	 * Builds the new instance from request parameters; the request is kept on it for the row
	 * updates and the new task that need the caller's ZUID.
	 */
	private static ZDBMailScheduleInstance getMailScheduleInstance(ZDBRequest req) throws Exception
	{
		ZDBMailScheduleInstance.MailScheduleBuilder schInstBuilder = new ZDBMailScheduleInstance.MailScheduleBuilder();
		schInstBuilder.setInstanceId(req.getLongParam("INSTANCEID",-1));
		schInstBuilder.setDbId(req.getRequiredLongParam("DBID"));
		
		// Boolean.valueOf ignores case, so "TRUE" enables multi-view and any other text such as
		// "yes" does not.
		boolean isMultiView = Boolean.valueOf(req.getParam("MULTIVIEW","false"));
		schInstBuilder.setIsMultiView(isMultiView);
		
		schInstBuilder.setSchPeriod(req.getRequiredParam("SCHPERIOD"));
		schInstBuilder.setSchName(req.getParam("SCHNAME"));
		schInstBuilder.setTimeZone(req.getParam("TIMEZONE"));
		schInstBuilder.setZaId(getZaIdFromRequest(req));
		
		ArrayList<Long> objList = new ArrayList<Long>(); 
		if(!isMultiView)
		{
			objList.add(req.getRequiredLongParam("OBJID"));
		}
		else
		{
			// Each SELECTOBJID is parsed with Long.valueOf, so a non-numeric value throws
			// NumberFormatException; request order is kept, and the object comparison later is
			// order-sensitive.
			objList.addAll(new ArrayList<Long>(Arrays.asList(req.getRequiredParamValues("SELECTOBJID")).stream().map(e -> Long.valueOf(e)).collect(Collectors.toList())));
		}
		schInstBuilder.setObjList(objList);
		
		// Without BCC the mail id list is left unset, which equalLists treats as equal to an empty
		// stored list.
		if(null != req.getParameterValues("BCC"))
		{
			String[] emailIds = req.getParameterValues("BCC");
			emailIds =  ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
			ArrayList<String> mailIdList = new ArrayList<String>(Arrays.asList(emailIds));
			// Sorted because the comparison in updateSchMailIdsRows compares lists in order.
			Collections.sort(mailIdList);
			schInstBuilder.setMailIdList(mailIdList);
		}
		
		if(null != req.getParameterValues("GROUPIDS"))
		{
			// Group ids keep request order, unlike mail ids.
			ArrayList<Long> grpIdList = new ArrayList<Long>(Arrays.asList(req.getParameterValues("GROUPIDS")).stream().map(e -> Long.valueOf(e)).collect(Collectors.toList())) ;
			schInstBuilder.setGrpIdList(grpIdList);
		}
		
		schInstBuilder.setEmailOptsMap(getEmailOptsObjectFromReq(req, isMultiView));
		schInstBuilder.setRequest(req);
		return schInstBuilder.build();
	}
	
	public static Map<String, String> getEmailOptsObjectFromReq(ZDBRequest req,boolean isMultiView) throws Exception
	{
		Map<String, String> emailOptsMap = new HashMap<String,String>();
		ArrayList<String> excludedPropList = ZDBMailScheduleSettings.getEmailSchOptsExcludedPropList(String.valueOf(isMultiView));
		Enumeration e = ((ZDBRequestHttpImpl)req).request.getParameterNames();
		while(e.hasMoreElements())
		{
			String param = e.nextElement().toString();
			Boolean sendCopy = req.getBooleanParam("SENDCOPY",false);
			Boolean setPassword = req.getBooleanParam("SETPASSWORD", false);
			// A true SENDCOPY stores the copy recipient: the stored MAILCOPYZUID when set by
			// editSchedule or createNewSchedule, otherwise the caller's ZUID.
			if(param.equals("SENDCOPY") && sendCopy)
			{
				String copyZuid = "";
				copyZuid =  req.getAttribute("MAILCOPYZUID")!= null ? req.getAttribute("MAILCOPYZUID").toString() : new Long(req.getZUID()).toString();
				emailOptsMap.put("MAILCOPYZUID", copyZuid);
			}
			else if(param.equals("SETPASSWORD") && setPassword)
			{
				// The stored password from the attribute is put unchanged, while an EXPPASSWORD
				// parameter is encrypted below.
				if(req.getAttribute("EXPPASSWORD")!= null)
					emailOptsMap.put("EXPPASSWORD", req.getAttribute("EXPPASSWORD").toString());
			}
			
			// The excluded list depends on the multi-view flag, and SELECTEDVIEW is also skipped
			// for multi-view schedules since their views come from SELECTOBJID.
			if( !excludedPropList.contains(param) && ((param != null) && !(isMultiView && param.equals("SELECTEDVIEW")) ))
			{
				String[] values = req.getParameterValues(param);
				// Names come from the request's own parameter list, so each has at least one
				// value.
				String valString =  values[0];
				int l = values.length;
				for(int k=1;k<l;k++)
				{
					valString += "@@@---@@@---@@@"+values[k];
				}
				if(param.equals("EXPPASSWORD"))		
					valString = EARUtil.encrypt(valString);
				emailOptsMap.put(param, valString);
			}
		}
		return emailOptsMap;
	}
	
	/**
	 * The request carries no task status, so the stored one is kept. Old entries are deleted
	 * before the new task is inserted, then each child table is synced against the old instance
	 * id, and all rows gathered in dao are persisted in one add.
	 */
	private static void updateSchdInstance(ZDBMailScheduleInstance newInst, ZDBMailScheduleInstance oldInst) throws Exception
	{
		//Provide new instance id to old instance in delete or insert method 
		DataObject dao = DataAccess.constructDataObject();
		newInst.setTaskStatus(oldInst.getTaskStatus());
		
		// True when period, name or time zone differ; then the scheduler task cannot be edited in
		// place and a new instance id is issued.
		boolean isNewSch = canCreateNewSchedule(newInst, oldInst);
		if(isNewSch)
		{
			deleteZDBMailScheduleAndTaskInputEntries(oldInst.getInstanceId());
			Long newInstanceId = insertZDBMailScheduleAndTaskInputEntries(newInst, oldInst, dao);
			newInst.setInstanceId(newInstanceId);
		}
		else
		{
			// In place, a changed domain id rewrites the domain and ZUID of the schedule row;
			// otherwise only its modified-by is set to the editor.
			boolean isZaIdUpdated = ZDBMailScheduleUtil.updateZaIdAndZuIdInMailSchRow(newInst, oldInst);
			if(!isZaIdUpdated)
				ZDBMailScheduleUtil.updateModifiedByForMailSchedule(newInst);
		}
		dao = updateMailSchObjsRows(newInst, oldInst, isNewSch, dao);
		dao = updateSchMailIdsRows(newInst, oldInst, isNewSch, dao);
		dao = updateSchGroupRows(newInst, oldInst, isNewSch, dao);
		dao = updateSchEmailOptsRows(newInst, oldInst, isNewSch, dao);
		
		// Persists the new schedule row, if any, together with whatever rows the update methods
		// added to dao.
		ZDBPersistenceUtil.getPurePersistence().add(dao);
		if(isNewSch)
		{
			logger.log(Level.INFO, "Mail Schedule Instance Id changed from {0} to {1}", new Object[] {oldInst.getInstanceId(), newInst.getInstanceId()});
		}
	}

	/**
	 * Equal lists need no rewrite, but rows must move to the new instance id when one was issued;
	 * different lists are rewritten against the old id. [5, 7] versus [7, 5] counts as a change.
	 */
	private static DataObject updateMailSchObjsRows(ZDBMailScheduleInstance newSchInst, ZDBMailScheduleInstance oldSchInst, boolean isNewSch, DataObject dao) throws Exception
	{
		ArrayList<Long> oldObjList = oldSchInst.getObjList();
		ArrayList<Long> newObjList = newSchInst.getObjList();
		Long oldSchInstId = oldSchInst.getInstanceId();
		if(newObjList.size() ==oldObjList.size() && newObjList.equals(oldObjList))
		{
			if(isNewSch)
				ZDBMailScheduleDO.updateMailSchObjsRowsWithNewInstId(oldSchInstId, newSchInst.getInstanceId());
		}
		else 
		{
			dao = ZDBMailScheduleDO.updateMailSchObjsRows(oldSchInstId, newObjList, newSchInst, dao);
		}
		return dao;
	}
	
	/**
	 * Same rule for recipients, except rows move to a new id only when the old list has any, since
	 * there is nothing to move otherwise.
	 */
	private static DataObject updateSchMailIdsRows(ZDBMailScheduleInstance newSchInst, ZDBMailScheduleInstance oldSchInst,boolean isNewSch, DataObject dao) throws Exception
	{
		ArrayList<String> newMailIdList = newSchInst.getMailIdList();
		ArrayList<String> oldMailIdList = oldSchInst.getMailIdList();
		Long oldSchInstId = oldSchInst.getInstanceId();
		
		if(!equalLists(newMailIdList, oldMailIdList))
		{
			dao = ZDBMailScheduleDO.updateSchMailIdsRows(oldSchInstId, newMailIdList, newSchInst, dao);
		}
		else
		{
			if(isNewSch && oldMailIdList.size() > 0)
				ZDBMailScheduleDO.updateSchMailIdsRowsWithNewInstId(oldSchInstId, newSchInst.getInstanceId());
		}
		return dao;
	}
	
	/**
	 * Same rule as for recipients, applied to group ids.
	 */
	private static DataObject updateSchGroupRows(ZDBMailScheduleInstance newSchInst, ZDBMailScheduleInstance oldSchInst,boolean isNewSch, DataObject dao) throws Exception
	{
		ArrayList<Long> newGrpIdList = newSchInst.getGrpIdList();
		ArrayList<Long> oldGrpIdList = oldSchInst.getGrpIdList();
		Long oldSchInstId = oldSchInst.getInstanceId();
		if(!equalLists(newGrpIdList, oldGrpIdList))
		{
			ZDBMailScheduleDO.updateSchGroupRows(oldSchInstId, newGrpIdList, newSchInst, dao);
		}
		else
		{
			if(isNewSch && oldGrpIdList.size() > 0)
				ZDBMailScheduleDO.updateSchGroupRowsWithNewInstId(oldSchInstId, newSchInst.getInstanceId());
		}
		
		return dao;
	}
	
	/**
	 * Map equality ignores entry order, so only a differing key or value rewrites the options;
	 * unchanged options still move to a new instance id.
	 */
	private static DataObject updateSchEmailOptsRows(ZDBMailScheduleInstance newSchInst, ZDBMailScheduleInstance oldSchInst,boolean isNewSch, DataObject dao) throws Exception
	{
		Map<String,String> newEmailOptsMap = newSchInst.getEmailOptsMap();
		Map<String,String> oldEmailOptsMap = oldSchInst.getEmailOptsMap();
		Long oldSchInstId = oldSchInst.getInstanceId();
		if(!(newEmailOptsMap.equals(oldEmailOptsMap)))
		{
			ZDBMailScheduleDO.updateSchEmailOptsRows(oldSchInstId, newEmailOptsMap, newSchInst, dao);
		}
		else
		{
			if(isNewSch)
				ZDBMailScheduleDO.updateSchEmailOptsRowsWithNewInstId(oldSchInstId, newSchInst.getInstanceId());
		}
		
		return dao;
	}
	
	/**
	 * A null new list counts as equal to an empty old list; otherwise lists must match in size and
	 * element order. oldList must not be null.
	 */
	public static boolean equalLists(List newList,List oldList){
	    if(newList == null){
	    	if(oldList.size()==0)
	    		return true;
	    	return false;
	    }
	    if(newList.size()!=oldList.size())
	        return false;
	    return newList.equals(oldList); 
	}

	/**
	 * Limits come from global settings with defaults 5, 1 and 25, checked in that order; a count
	 * equal to a limit passes. With defaults, 3 addresses and APPLYSHARECRITERIA true fail the
	 * share limit although under 25.
	 */
	public static void throwExcepifSchMailIdCountExceeded(int mailIdCount, ZDBRequest req)
	{
		if (req.getBooleanParam("APPLYDEFAULTUF", false)) {
			if (mailIdCount > Integer.parseInt(ZDBGlobalSettings.get("default.uf.max.email.count", "5"))){
                    throw new ZDBException(EMAIL_ID_MAX_COUNT_FOR_DEFAULTUF, null, null);
            }
		}
		if (req.getBooleanParam("APPLYSHARECRITERIA", false)) {
			if (mailIdCount > Integer.parseInt(ZDBGlobalSettings.get("share.fc.max.email.count", "1"))){
                throw new ZDBException(EMAIL_ID_MAX_COUNT_FOR_SHAREFC, null, null);
          }
		}
		if (mailIdCount > Integer.parseInt(ZDBGlobalSettings.get("schedule.max.email.count", "25"))){
	        throw new ZDBException(MAX_EMAILIDS_COUNT_EXCEEDED, new Object[] {ZDBGlobalSettings.get("schedule.max.email.count","25")}, null);
		}
	}

	/**
	 * Period and time zone compare ignoring case, the name exactly, so renaming "Sales" to "sales"
	 * creates a new schedule. The old values must be non-null; a null new name differs from any
	 * stored one.
	 */
	public static boolean canCreateNewSchedule(ZDBMailScheduleInstance newSchInst, ZDBMailScheduleInstance oldSchInst)
	{
		String oldSchPeriod = oldSchInst.getSchPeriod();
		String oldSchName = oldSchInst.getSchName();
		String oldTimeZone = oldSchInst.getTimeZone();
		if(!(oldSchPeriod.equalsIgnoreCase(newSchInst.getSchPeriod()) && oldSchName.equals(newSchInst.getSchName()) && oldTimeZone.equalsIgnoreCase(newSchInst.getTimeZone()))) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the scheduler task first, then the schedule and audit rows for that id.
	 */
	public static void deleteZDBMailScheduleAndTaskInputEntries(Long instanceId) throws Exception
	{
		ZDBSchedulerUtil.deleteSchedule(instanceId);
		ZDBMailScheduleDO.deleteZDBMailScheduleAndAuditEntries(instanceId);
	}
	
	/**
	 * The new task gets the new period and time zone with the status copied from the old one; the
	 * schedule row is only added to dao, so it is stored when the caller persists dao. retainZuId
	 * is true when the domain id is unchanged.
	 */
	public static Long insertZDBMailScheduleAndTaskInputEntries(ZDBMailScheduleInstance newInst, ZDBMailScheduleInstance oldInst, DataObject dao) throws Exception
	{
		Long dbId = newInst.getDbId();
		ZDBRequest req = newInst.getRequest();
		
		String schVarType = "java.lang.String";
		String schVar = newInst.getDbId() +"_" + newInst.getSchName();
		boolean retainZuId = isZaIdsEqual(newInst.getZaId(), oldInst.getZaId());
		Long newInstanceId = ZDBMailScheduleAction.updateSchedule(schVar, schVarType, newInst.getSchPeriod(), ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS,newInst.getTaskStatus(), ZDBZIDUtil.getZUIDFromDBId(dbId, req), newInst.getTimeZone());
		
		dao.addRow(ZDBMailScheduleSettings.createMailScheduleRow(newInstanceId, newInst.getSchName(), dbId, req, String.valueOf(newInst.isMultiView()) , retainZuId, newInst.getZaId()));
		return newInstanceId;
	}

	/**
	 * ZADOMAIN of "-1", or none, means no domain id; a custom domain overrides the parameter with
	 * its own ZAID.
	 */
	public static String getZaIdFromRequest(ZDBRequest req) throws Exception
	{
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(req);
		String zaId = req.getParam("ZADOMAIN", "-1");
		zaId = zaId.equals("-1") ? null : zaId;
		if(dm.isCustomDomain())
			zaId = dm.getZAID();
		return zaId;
	}

	/**
	 * Returns true after writing when the domain id changed; a null new id is written as the
	 * string "NULL", and the editor's ZUID goes with it.
	 */
	private static boolean updateZaIdAndZuIdInMailSchRow(ZDBMailScheduleInstance newSchInst,ZDBMailScheduleInstance oldSchInst) throws Exception
	{

		String newZaId = newSchInst.getZaId();
		if(!isZaIdsEqual(newZaId, oldSchInst.getZaId()))
		{
			newZaId = null != newZaId ? newZaId :"NULL";
			ZDBMailScheduleDO.updateZaIdAndZuIdInZDBMailSchedule(newSchInst.getInstanceId(), newZaId, newSchInst.getRequest().getZUID());
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive; two nulls are equal, one null is not, e.g. "Abc" and "abc" match.
	 */
	private static boolean isZaIdsEqual(String newZaId, String oldZaId) throws Exception
	{
		if(null != newZaId)
		{
			if(newZaId.equalsIgnoreCase(oldZaId))
				return true;
		}
		else
		{
			if(null == oldZaId)
				return true;
		}
		return false;
	}
	
	private static void updateModifiedByForMailSchedule(ZDBMailScheduleInstance newInst) throws Exception
	{
		ZDBMailScheduleDO.updateModifiedByZuIdInZDBMailSchedule(newInst.getInstanceId(), newInst.getRequest().getZUID());
	}

	/**
	 * The addresses a failure mail of the workspace's schedule goes out with: the workspace's
	 * domain, its mail suffix and support address, and the default domain's support address.
	 */
	public static ZDBMailSchFailureMailDetails getFailureMailDetails(long dbId, ZDBRequest req, String schName) throws Exception
	{
		ZDBDomainMap dm = ZDBDomainAPI.getDomainMap(dbId, req);
		String zrSupMailId = ZDBDomainAPI.getDefaultInst(req).getSupportMailId(req);
		return new ZDBMailSchFailureMailDetails(dm.getDomainName(), dm.getEMailSuffix(req), dm.getSupportMailId(req), zrSupMailId);
	}

	/** The domain id (column 13 of ZDBMailSchedule) the schedule belongs to, null for none. */
	public static String getZaIdForMailSchedule(long instanceId) throws Exception
	{
		// Looks up by column 1 equal to instanceId; when no schedule row matches, null is returned
		// too.
		Row row = DataAccess.get("ZDBMailSchedule", new Criteria(new Column("ZDBMailSchedule", 1), instanceId, QueryConstants.EQUAL)).getFirstRow("ZDBMailSchedule");
		return row == null ? null : (String) row.get(13);
	}

	/**
	 * How many schedules of the quota this one counts for: one, or for a schedule that applies
	 * the share criteria one per recipient.
	 */
	public static int getMailScheduleCount(long instanceId, String zaId, long dbId, ZDBRequest req, boolean isEdit) throws Exception
	{
		// Reads the APPLYSHARECRITERIA option of this instance; a missing row, or a stored value
		// other than "true" in any case, counts as one schedule.
		Criteria opt = new Criteria(new Column("ZDBScheduleEmailOpts", 1), instanceId, QueryConstants.EQUAL).and(new Column("ZDBScheduleEmailOpts", 2), "APPLYSHARECRITERIA", QueryConstants.EQUAL);
		Row shareCriteria = DataAccess.get("ZDBScheduleEmailOpts", opt).getFirstRow("ZDBScheduleEmailOpts");
		if(shareCriteria == null || !Boolean.parseBoolean(String.valueOf(shareCriteria.get(3))))
		{
			return 1;
		}
		// Counts every recipient row of the instance, e.g. share criteria on with 4 recipients
		// gives 4; with no recipient rows Math.max still gives 1.
		Iterator<Row> mails = DataAccess.get("ZDBScheduledEmails", new Criteria(new Column("ZDBScheduledEmails", 1), instanceId, QueryConstants.EQUAL)).getRows("ZDBScheduledEmails");
		int count = 0;
		while(mails.hasNext())
		{
			mails.next();
			count++;
		}
		return Math.max(count, 1);
	}

	/** Adds schCount (negative to give back) to the schedule mails the workspace uses. */
	public static void refreshAndUpdateMailSchCount(Long dbId, ZDBRequest req, int schCount, Long zuId) throws Exception
	{
		ZRResource.updateSchMailCount(schCount, dbId, zuId);
	}

	/**
	 * The recipients that are active users of the workspace in the schedule's domain (the
	 * workspace owner always is). With throwExcepOnInactiveMailIds the others are refused.
	 */
	public static String[] getActiveMailIds(String[] emailIds, String zaId, Long dbId, ZDBRequest req, boolean throwExcepOnInactiveMailIds, DBConfig dbConfig) throws Exception
	{
		ArrayList<String> activeUsers = new ArrayList<String>();
		// A null domain id is looked up as "-1". Only users with an address and a true active flag
		// count, lowercased so the match below ignores case.
		ArrayList<Object[]> domainUsers = dbConfig.getDBUserListForDomain(zaId == null ? "-1" : zaId);
		if(domainUsers != null)
		{
			for(Object[] user : domainUsers)
			{
				if(user[0] != null && (Boolean) user[1])
				{
					activeUsers.add(((String) user[0]).toLowerCase());
				}
			}
		}
		String ownerEmailId = dbConfig.getOwnerEmailId();
		ArrayList<String> activeMailIds = new ArrayList<String>();
		ArrayList<String> inactiveMailIds = new ArrayList<String>();
		for(String emailId : emailIds)
		{
			if(activeUsers.contains(emailId.toLowerCase()) || emailId.equalsIgnoreCase(ownerEmailId))
			{
				activeMailIds.add(emailId);
			}
			else
			{
				inactiveMailIds.add(emailId);
			}
		}
		// The exception lists every inactive address joined by ", ".
		if(throwExcepOnInactiveMailIds && !inactiveMailIds.isEmpty())
		{
			throw new ZDBException(ZDBExportErrorCodes.INACTIVE_MAIL_RECIPIENTS, new Object[] {String.join(", ", inactiveMailIds)}, null);
		}
		return activeMailIds.toArray(new String[activeMailIds.size()]);
	}

	/**
	 * Drops from objList the views that are not shared to the recipient (the workspace's owners
	 * and admins see all) and returns their names; refuses the run when none is left.
	 */
	public static List<String> throwExcepIfNoObjSharedToEmailId(ArrayList<Long> objList, String emailId, String zaId, ZDBRequest req, Long dbId, String schName) throws Exception
	{
		List<String> unSharedViewNames = new ArrayList<String>();
		ArrayList adminEmailIds = ZDBSecurityAPI.getAdminMemberEmailIds(dbId, req);
		// The owner comparison ignores case, while the admin match uses contains and needs the
		// exact string.
		if(emailId.equalsIgnoreCase(ZDBSecurityAPI.getDBOwnerEmailId(dbId, req)) || (adminEmailIds != null && adminEmailIds.contains(emailId)))
		{
			return unSharedViewNames;
		}
		// Removes unshared views from the caller's list itself, so the caller sends only what
		// remains.
		Iterator<Long> iter = objList.iterator();
		while(iter.hasNext())
		{
			Long objId = iter.next();
			HashMap sharedUsers = ZDBSecurityAPI.getSharedUsersAndPermissionsForView(objId, dbId, req);
			if(!sharedUsers.containsKey(emailId))
			{
				unSharedViewNames.add(ZDBCacheAPI.getConfig(objId, req).getDisplayName());
				iter.remove();
			}
		}
		// Also throws when objList was empty on entry and the recipient is neither owner nor
		// admin.
		if(objList.isEmpty())
		{
			logger.log(Level.INFO, "No view of the schedule {0} is shared to {1}", new Object[] {schName, emailId});
			throw new ZDBException(ZDBExportErrorCodes.NO_OBJ_SHARED_TO_EMAILID_SENDMAIL, new Object[] {emailId}, null);
		}
		return unSharedViewNames;
	}

	/** Tells the account admin which views of the schedule were not sent to which recipients. */
	public static void sendUnsentViewsDetailMailToAccountAdmin(Map<String, List<String>> unsharedEmailIdToViewNameMap, Long dbId, ZDBRequest req, String schName) throws Exception
	{
		String adminEmailId = ZDBZIDUtil.getEmailIdOfAccountAdminFromDBID(dbId, req, true);
		// Without an account admin address no mail is sent and nothing is reported.
		if(adminEmailId == null)
		{
			return;
		}
		StringBuilder msg = new StringBuilder();
		// The body is the localized message followed by an HTML table with one row per recipient
		// and the comma-joined names of the views it did not get, in the map's iteration order.
		msg.append(I18NAPI.get(req).f("zrpt.common.mailsch_unsent_views_msg", schName)).append("<br><table>"); // No I18N
		for(Map.Entry<String, List<String>> entry : unsharedEmailIdToViewNameMap.entrySet())
		{
			msg.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(String.join(", ", entry.getValue())).append("</td></tr>"); // No I18N
		}
		msg.append("</table>"); // No I18N
		ZDBMailSchFailureMailDetails mailDetails = getFailureMailDetails(dbId, req, schName);
		String subject = I18NAPI.get(req).f("zrpt.common.mailsch_unsent_views_subject", schName);
		// Goes to the admin address, using the support address, mail suffix and domain name of the
		// workspace from getFailureMailDetails.
		ZDBMailUtil.send(subject, msg.toString(), adminEmailId, mailDetails.getSupMailId(), mailDetails.getSupMailId(), true, false, mailDetails.getEMailSuffix(), "system_generated", mailDetails.getDomainName(), null); // No I18N
	}

	/** A schedule of several views may hold up to schedule.max.multiview.count of them. */
	public static void throwExcepIfMultiViewCountExceeded(ZDBRequest req) throws Exception
	{
		// Single-view schedules are not limited here.
		if(!Boolean.valueOf(req.getParam("MULTIVIEW", "false")))
		{
			return;
		}
		String maxCount = ZDBGlobalSettings.get("schedule.max.multiview.count", "10"); // No I18N
		// With the default of 10, eleven SELECTOBJID values are refused and ten pass.
		if(req.getRequiredParamValues("SELECTOBJID").length > Integer.parseInt(maxCount))
		{
			throw new ZDBException(ZDBMailScheduleErrorCodes.MULTIVIEW_COUNT_EXCEEDED, new Object[] {maxCount}, null);
		}
	}
}
