/*
 * Stores and reads back the settings of an email schedule, keyed by a scheduler instance id.
 * addMailScheduleProps builds one ZDBMailSchedule row, then child rows for the scheduled objects,
 * the recipient addresses, the recipient groups and the remaining request parameters as option
 * rows. It collects them all in one WritableDataObject and writes them with a single persistence
 * add. The two read methods query the same tables through named SQL queries and return a JSON
 * string or a map. The delete and status methods run named update queries per instance id, and
 * their list overloads loop over the single-id versions.
 */
package com.adventnet.zoho.db.mail;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.exportutil.ZDBExportErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBTimeZoneUtil;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableModel;

import org.json.JSONObject;

/**
 * Implements the constant interfaces so that codes such as SCHEDULE_DELETED can be used
 * unqualified.
 */
public class ZDBMailScheduleSettings implements SQLQueryColConstants, ZAQueryConstants, ZDBExportErrorCodes
{
	public static void addMailScheduleProps(ZDBRequest req,Long instanceId,Long dbId,String schedulerName,boolean isEditSchedule,String zaId) throws DataAccessException, Exception
	{
		// Delegates with null email criteria, so the schedule row stores none.
		addMailScheduleProps(req, instanceId, dbId, schedulerName, isEditSchedule, zaId, null);
	}

	/** As above; the schedule keeps its email criteria (null for none). */
	public static void addMailScheduleProps(ZDBRequest req,Long instanceId,Long dbId,String schedulerName,boolean isEditSchedule,String zaId,String emailCriteria) throws DataAccessException, Exception
	{
		// The helpers only add rows to this in-memory object, and nothing is written before the
		// add at the end. A helper that throws (a failed export check, a missing required
		// parameter, a non-numeric group id) therefore leaves no rows stored for the instance.
		DataObject dao = new WritableDataObject();
		// Kept as a string. addMailSchObjsRows takes the single-view path only for exactly
		// "false", while the excluded-property list compares "true" ignoring case.
		String isMultiView = req.getParam("MULTIVIEW", "false");
		
		Row mailSchRow = createMailScheduleRow(instanceId,schedulerName,dbId,req,isMultiView,isEditSchedule,zaId);
		// Set by column name after the row is built by index; a null value leaves the schedule
		// without criteria.
		mailSchRow.set("EMAILCRITERIA", emailCriteria);
		dao.addRow(mailSchRow);
		
		addMailSchObjsRows(dao,req,isMultiView,instanceId);
		addSchMailIdsRows(dao,req,instanceId);
		addSchMailGrpsRows(dao,req,instanceId);
		addSchEmailOptsRows(dao,req,instanceId,isMultiView);
		
		ZDBPersistenceUtil.getPurePersistence().add(dao);
	}
	
	/**
	 * Columns are filled by position except SCHEDULENAME. When editing, column 4 takes the
	 * CREATEDBY_ZUID request attribute so the stored creator is kept, otherwise the current user's
	 * ZUID. Column 12 always gets the current user and column 7 the current time in milliseconds.
	 */
	public static Row createMailScheduleRow(Long instanceId, String schedulerName, Long dbId, ZDBRequest req, String isMultiView, boolean isEditSchedule, String zaId) throws Exception 
	{
		Row mailSchRow = new Row("ZDBMailSchedule");
		mailSchRow.set(1,instanceId);
		mailSchRow.set("SCHEDULENAME",schedulerName);
		mailSchRow.set(3,dbId);
		mailSchRow.set(4,isEditSchedule?req.getAttribute("CREATEDBY_ZUID"):Long.valueOf(req.getZUID()));
		mailSchRow.set(5,req.getRequiredParam("EXPORTTYPE"));
		mailSchRow.set(6,isMultiView);
		mailSchRow.set(8,0);
		mailSchRow.set(9,0);
		mailSchRow.set(10,0);
		mailSchRow.set(7,System.currentTimeMillis());
		mailSchRow.set(11,1);
		mailSchRow.set(12,req.getZUID());
		mailSchRow.set(13,zaId);
		return mailSchRow;
	}

	private static void addMailSchObjsRows(DataObject dao,ZDBRequest req,String isMultiView, Long instanceId) throws Exception 
	{
		// A single view yields one object row from OBJID at position 0. Any other MULTIVIEW value
		// reads the SELECTOBJID list instead.
		if(isMultiView.equals("false"))
		{
			Row mailSchObjects = new Row("ZDBMailScheduleObjects");
			mailSchObjects.set(1,instanceId);
			mailSchObjects.set(2,req.getRequiredLongParam("OBJID"));
			mailSchObjects.set(3,0);
			dao.addRow(mailSchObjects);
		}
		else
		{
			addObjRowsToDO(req,dao,instanceId);
		}
	}

	private static void addObjRowsToDO(ZDBRequest req, DataObject dao, Long instanceId) throws Exception
	{
		// The position column keeps the request order. For example, SELECTOBJID=[11,22] gives the
		// rows (instance,11,0) and (instance,22,1).
		for(int i=0,j=(req.getRequiredParamValues("SELECTOBJID")).length;i<j;i++)
		{
			long viewId = Long.valueOf((req.getRequiredParamValues("SELECTOBJID"))[i]);
			// Each view is checked for the CANEXPORT operation before its row is added. A refusal
			// thrown here aborts the whole schedule add.
			ZDBSecurityAPI.validateIfOperationAllowed(viewId,req,"CANEXPORT"," "+I18NAPI.getValForRequest(req,"zrpt.java.api.to_export"));
			
			Row mailSchObjects = new Row("ZDBMailScheduleObjects");
			mailSchObjects.set(1,instanceId);
			mailSchObjects.set(2,viewId);
			mailSchObjects.set(3,i);
			dao.addRow(mailSchObjects);
		}
	}

	private static void addSchMailIdsRows(DataObject dao,ZDBRequest req, Long instanceId) throws Exception 
	{
		String[] emailIds = req.getParameterValues("BCC");
		// The result is null-checked after this call, so a request without BCC values adds no
		// address rows.
		emailIds = ZDBParseUtil.getLowerCaseAndDistinctEmailIds(emailIds);
		if(null != emailIds)
		{
			for(int i=0,j=emailIds.length;i<j;i++)
			{
				Row schMailIdsRow = new Row("ZDBScheduledEmails");
				String emailId = emailIds[i];
				schMailIdsRow.set(1,instanceId);
				schMailIdsRow.set(2,emailId);
				dao.addRow(schMailIdsRow);
			}
		}
	}
	
	private static void addSchMailGrpsRows(DataObject dao,ZDBRequest req, Long instanceId) throws Exception 
	{
		String[] strGroupIds = req.getParameterValues("GROUPIDS");
		if(null != strGroupIds)
		{
			// All ids are parsed before any group row is added. A non-numeric id throws
			// NumberFormatException and no group rows are added.
			long[] groupIds = Arrays.stream(strGroupIds).mapToLong(id -> Long.valueOf(id)).toArray();
			for(int i=0,j=groupIds.length;i<j;i++)
			{
				Row schGrpIdsRow = new Row("ZDBScheduledGroups");
				Long groupId = groupIds[i];
				schGrpIdsRow.set(1,instanceId);
				schGrpIdsRow.set(2,groupId);
				dao.addRow(schGrpIdsRow);
			}
		}
	}
	
	private static void addSchEmailOptsRows(DataObject dao,ZDBRequest req, Long instanceId,String isMultiView) throws Exception 
	{
		// Every request parameter not in this list becomes an option row.
		ArrayList<String> excludedPropList = getEmailSchOptsExcludedPropList(isMultiView);
		addEmailOptsRows(dao, req, instanceId,isMultiView,excludedPropList);
	}
	
	private static void addEmailOptsRows(DataObject dao, ZDBRequest req, Long instanceId,String isMultiView, ArrayList excludedPropList) throws Exception
	{
		// The parameter names come from the underlying servlet request, so req must be a
		// ZDBRequestHttpImpl or the cast throws ClassCastException.
		Enumeration e = ((ZDBRequestHttpImpl)req).request.getParameterNames();
		Boolean setPassword = req.getBooleanParam("SETPASSWORD",false);
		Boolean sendCopy = req.getBooleanParam("SENDCOPY",false);
		while(e.hasMoreElements())
		{
			String param = e.nextElement().toString();
			// When SENDCOPY is true, a MAILCOPYZUID option is stored: the MAILCOPYZUID request
			// attribute if present, otherwise the current user's ZUID.
			if(param.equals("SENDCOPY") && sendCopy)
			{
				String copyZuid = "";
				//User set Copy-To-Own-Mail Address
				copyZuid = (req.getAttribute("MAILCOPYZUID") != null) ? req.getAttribute("MAILCOPYZUID").toString(): (new Long(req.getZUID()).toString());
				Row optsRow1 = new Row("ZDBScheduleEmailOpts");
				optsRow1.set(1,instanceId);
				optsRow1.set(2,"MAILCOPYZUID");
				optsRow1.set(3,copyZuid);
				dao.addRow(optsRow1);
			}
			else if(param.equals("SETPASSWORD") && setPassword && (req.getAttribute("EXPPASSWORD") != null))
			{
				String expPassword = req.getAttribute("EXPPASSWORD").toString();
				Row optsRow1 = new Row("ZDBScheduleEmailOpts");
				optsRow1.set(1,instanceId);
				optsRow1.set(2,"EXPPASSWORD");
				optsRow1.set(3,expPassword);
				dao.addRow(optsRow1);
			}
			// This is not an else branch. SENDCOPY and SETPASSWORD are not in the excluded list,
			// so they are also stored as options themselves.
			if(!excludedPropList.contains(param))
			{
				Row optsRow = new Row("ZDBScheduleEmailOpts");
				// In multi-view, SELECTEDVIEW is skipped because the chosen objects are already
				// stored from SELECTOBJID.
				if(param!=null && (!(isMultiView.equals("true")) || !(param.equals("SELECTEDVIEW"))))
				{
					optsRow.set(1,instanceId);
					optsRow.set(2,param);
					String[] values = req.getParameterValues(param);
					// Multiple values of a parameter are stored joined by a separator
					String valString = values[0];
					// For example, values a, b and c become "a@@@---@@@---@@@b@@@---@@@---@@@c". A
					// single value is stored as is.
					for(int k=1,l=values.length;k<l;k++)
					{
						valString+="@@@---@@@---@@@"+values[k];
					}
					if(param.equals("EXPPASSWORD") )
					{
						// The joined EXPPASSWORD parameter value is passed through EARUtil.encrypt
						// before it is stored.
						valString = EARUtil.encrypt(valString);
					}
					optsRow.set(3,valString);
					dao.addRow(optsRow);
				}
			}
		}
	}
	
	
	public static StringBuilder getScheduleEmailInfoResp(long instanceId, boolean isMultiView) throws Exception
	{
		// Delegates with a null namespace adapter.
		return getScheduleEmailInfoResp(instanceId, isMultiView, null);
	}
	
	
	/**
	 * Builds one JSON object. The stored option key/values sit at the top level, with a BCC object
	 * holding EmailIds and Groups. SELECTEDOBJS is added only in multi-view, and the schedule
	 * fields are added last, so they replace any option stored under the same key.
	 */
	public static StringBuilder getScheduleEmailInfoResp(long instanceId, boolean isMultiView, RptSQLAdapter namespace) throws Exception
	{
		StringBuilder w = new StringBuilder("");
		
		String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		
		ArrayList objList = SQLQueryAPI.getAsList(schObjsStr,1,namespace);
		
		// A schedule without active objects fails before the other queries run.
		if(objList.size()==0)
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1);
		
		String schMailsStr = SQLQueryAPI.getSQLString("ZDBSchEmailIds",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		
		
		ArrayList mailList = SQLQueryAPI.getAsList(schMailsStr,1,namespace);

		String schGroupsStr = SQLQueryAPI.getSQLString("ZDBSchGroupDetails",null,new Object[][]{{"INSTANCE_ID",instanceId}});

		ArrayList<Object[]> schGrpDetailsList = SQLQueryAPI.getAsListOfArray(schGroupsStr,namespace);
		ArrayList<String[]> schGrpDetailsStrList = ZDBGeneralUtil.convertListOfObjArrayToListOfStrArray(schGrpDetailsList);

		String schOptsStr = SQLQueryAPI.getSQLString("ZDBSchEmailOpts",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		TableModel optsModel = SQLQueryAPI.getAsTableModel(schOptsStr,null,namespace);

		String schSpecDet = SQLQueryAPI.getSQLString("ZDBGetSchInfo",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		TableModel schDet = SQLQueryAPI.getAsTableModel(schSpecDet,null,namespace);
		// No schedule info row means the schedule no longer exists, and SCHEDULE_DELETED is
		// thrown.
		if( schDet.getRowCount() < 1 )
		{
			throw(new ZDBException(SCHEDULE_DELETED,null, null));
		}
		JSONObject schInfoResp = new JSONObject();
		for(int i=0,j=optsModel.getRowCount();i<j;i++)
		{
			String key = (String) optsModel.getValueAt(i,0);
			String val = (String) optsModel.getValueAt(i,1);
			schInfoResp.put(key,val);
		}
		
		
		JSONObject bcc = new JSONObject();
		
		bcc.put("EmailIds",mailList);
		bcc.put("Groups", schGrpDetailsStrList);
		schInfoResp.put("BCC", bcc);
		
		if(isMultiView)
			schInfoResp.put("SELECTEDOBJS",getStrFromList(objList));
		
		// Only the first schedule info row is read.
		String schName=(String)schDet.getValueAt(0,0);
		String schPer=(String)schDet.getValueAt(0,1);
		String timeZone=(String)schDet.getValueAt(0,2);
		Object zaId= schDet.getValueAt(0,4);
		
		// Falls back to the raw time zone id below when the map has no display name for it.
		String displayTimeZone = ZDBTimeZoneUtil.TIMEZONE_VS_DISP_MAP.get(timeZone);
		
		schInfoResp.put("SCHNAME", schName);
		schInfoResp.put("SCHPER", schPer);
		schInfoResp.put("TIMEZONE", timeZone);
		schInfoResp.put("TIMEZONEDISPLAY", (displayTimeZone != null)? displayTimeZone : timeZone);
		schInfoResp.put("ZADOMAIN", zaId);
			
		w.append(schInfoResp.toString());
		return w;
	}
	
	/**
	 * Returns the stored settings for the edit path. It uses the same queries as
	 * getScheduleEmailInfoResp, except that it reads group ids rather than group details, keeps
	 * the options in a nested map, and adds the instance id and scheduler admin status.
	 */
	public static Map<String,Object> getScheduleEmailInfoForEdit(long instanceId, RptSQLAdapter namespace) throws Exception
	{
		Map<String,Object> respMap = new HashMap<String,Object>();
		
		String schObjsStr = SQLQueryAPI.getSQLString("ZDBSchActiveObjIds",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		
		ArrayList<Long> objList = SQLQueryAPI.getAsList(schObjsStr,1,namespace);
		
		if(objList.size()==0) {
			// Thrown before anything is put in the map, so callers get no partial result.
			throw new ZDBException(ZDBMetaDataErrorCodes.VIEW_NOT_PRESENT1);
		}
		respMap.put("OBJIDS",objList);
		
		String schMailsStr = SQLQueryAPI.getSQLString("ZDBSchEmailIds",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		ArrayList<String> mailList = SQLQueryAPI.getAsList(schMailsStr,1,namespace);
		respMap.put("MAILIDS",mailList);
		
		String schGroupsStr = SQLQueryAPI.getSQLString("ZDBSchGroupIds",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		ArrayList<Long> grpList = SQLQueryAPI.getAsList(schGroupsStr,1,namespace);
		respMap.put("GROUPIDS",grpList);

		String schOptsStr = SQLQueryAPI.getSQLString("ZDBSchEmailOpts",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		TableModel optsModel = SQLQueryAPI.getAsTableModel(schOptsStr,null,namespace);

		String schSpecDet = SQLQueryAPI.getSQLString("ZDBGetSchInfo",null,new Object[][]{{"INSTANCE_ID",instanceId}});
		TableModel schDet = SQLQueryAPI.getAsTableModel(schSpecDet,null,namespace);
		if( schDet.getRowCount() < 1 )
		{
			// Same check as in getScheduleEmailInfoResp: a missing schedule info row raises
			// SCHEDULE_DELETED.
			throw new ZDBException(SCHEDULE_DELETED,null, null);
		}
		Map<String,String> emailOptsMap = new HashMap<String,String>();
		for(int i=0,j=optsModel.getRowCount();i<j;i++)
		{
			String key = (String) optsModel.getValueAt(i,0);
			String val = (String) optsModel.getValueAt(i,1);
			emailOptsMap.put(key,val);
		}
		respMap.put("EMAILOPTS",emailOptsMap);
		
		String schName=(String)schDet.getValueAt(0,0);
		String schPer=(String)schDet.getValueAt(0,1);
		String timeZone=(String)schDet.getValueAt(0,2);
		// Cast to String here, whereas getScheduleEmailInfoResp passes the value through as
		// Object.
		String zaId= (String) schDet.getValueAt(0,4);
	
		respMap.put("SCHNAME",schName);
		respMap.put("SCHPER",schPer);
		respMap.put("TIMEZONE",timeZone);
		respMap.put("ZAID",zaId);
		respMap.put("INSTANCEID", instanceId);
		
		respMap.put("TASKSTATUS", ZDBSchedulerUtil.getAdminStatus(instanceId));/* No I18N*/
		
		return respMap;
	}		


	public static void delZDBEmailScheduleEntries(Long instanceId) throws Exception
	{
		delZDBEmailScheduleEntries(instanceId,null);
	}
	
	public static void delZDBEmailScheduleEntries(Long instanceId, Adapter adapt) throws Exception
	{
		
		// Without an adapter, a RptSQLAdapter is built for this instance id. The six updates then
		// clear the schedule, audit, object, address, group and option entries for the id, one
		// query at a time.
		adapt = (adapt != null)? adapt : new RptSQLAdapter(instanceId);
		SQLQueryAPI.executeUpdate("DeleteZDBMailScheduleEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
		SQLQueryAPI.executeUpdate("DeleteZDBMailScheduleAuditEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
		SQLQueryAPI.executeUpdate("DeleteZDBMailScheduleObjectsEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
		SQLQueryAPI.executeUpdate("DeleteZDBScheduledEmailsEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
		SQLQueryAPI.executeUpdate("DeleteZDBScheduledGroupsEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
		SQLQueryAPI.executeUpdate("DeleteZDBScheduledEmailOptsEntry",new Object[][]{{"INSTANCE_ID",instanceId}},adapt);
	}
	
	public static void delZDBEmailScheduleEntries(ArrayList<Long> instanceIdList) throws Exception
	{
		delZDBEmailScheduleEntries(instanceIdList,null);
	}
	
	public static void delZDBEmailScheduleEntries(ArrayList<Long> instanceIdList, Adapter adap) throws Exception
	{
		// A null adapter is passed through, so each id gets its own RptSQLAdapter from the
		// single-id overload.
		for(Long instId:instanceIdList){
			delZDBEmailScheduleEntries(instId,adap);
		}
	}
	
	/**
	 * Joins the items with commas, for example [5,7,9] gives "5,7,9". An empty list gives the
	 * empty string.
	 */
	private static String getStrFromList(ArrayList list)
	{
		String str = "";
		if(list.size() > 0)
		{
			str = list.get(0).toString();
			for(int i=1,j=list.size();i<j;i++)
				str += "," + list.get(i);
		}
		return str;
	}
	
	public static void updateZDBEmailScheduleStatus(ArrayList<Long> instanceIdList, int status) throws Exception
	{
		// Runs one update query per id. An exception stops the loop, and ids already updated stay
		// updated.
		for(Long instId:instanceIdList){
			updateZDBEmailScheduleStatus(instId, status);
		}
	}
	
	public static void updateZDBEmailScheduleStatus(Long instanceId, int status) throws Exception
	{
		// Runs the status update with a null adapter.
		SQLQueryAPI.executeUpdate("UpdateZDBMailScheduleStatus",new Object[][]{{"INSTANCE_ID",instanceId},{"STATUS",status}},null);
	}

	/**
	 * Names request parameters that addEmailOptsRows must not copy into the option rows. Some are
	 * request controls; others, such as SCHNAME, BCC, GROUPIDS and SELECTOBJID, are stored
	 * elsewhere or in their own rows. ZAGRIDTYPE is excluded only when isMultiView is "true",
	 * ignoring case.
	 */
	public static ArrayList<String> getEmailSchOptsExcludedPropList(String isMultiView) {
		ArrayList<String> excludedPropList = new ArrayList<String>();
	    excludedPropList.add("SUBREQUEST");/* No I18N*/
	    excludedPropList.add("ZDB_CSRF_TOKEN");
	    excludedPropList.add("ZADO");
		excludedPropList.add("buttongrp");/* No I18N*/
		excludedPropList.add("_ZVER_");/* No I18N*/
		excludedPropList.add("ZDBACTION");/* No I18N*/
		excludedPropList.add("_ZVER_");
		excludedPropList.add("CHECKWITH");
		excludedPropList.add("SCHNAME");/* No I18N*/
		excludedPropList.add("SCHPERIOD");/* No I18N*/
		excludedPropList.add("BCC");/* No I18N*/
		excludedPropList.add("GROUPIDS");
		excludedPropList.add("SELECTOBJID");/* No I18N*/
		excludedPropList.add("SAVESUBJECT");
		excludedPropList.add("SAVEMESSAGE");
		excludedPropList.add("ISNEWDASHBOARDVIEWER");/* No I18N*/
		if(isMultiView.equalsIgnoreCase("true")) {
			excludedPropList.add("ZAGRIDTYPE");
		}
		return excludedPropList;
	}
	
}
