/*
 * Static steps run while a database is copied or taken over by a new admin. They move the copied
 * metadata from old IDs to new ones, re-register schedules for the new database, rebuild sharing
 * and copy DFS files. The steps rely on a MetaDataFetcher that already holds the fetched rows
 * (dao) and the ID maps: idMap, keyed as table name plus "_" plus old ID, and the object and
 * column maps keyed by old ID. Many steps change rows of the shared mf.dao and then commit it with
 * DataAccess.update. Anything a step commits is already persisted when the next step reads the
 * same DataObject.
 */
package com.adventnet.zoho.db.copydb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.api.ZDBReportAPIErrorCodes;
import com.adventnet.zoho.db.backup.ZDBBackupConstants;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.ZDBImageUploadController;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.integ.ZDBAdminTakeOverHandler;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.snapshot.ZRSnapshotUtil;
import com.adventnet.zoho.db.sqltable.UserQueryUpdater;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.ZRConnectorFactory;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every member is static. Implementing the three constant interfaces brings their
 * constants, such as CPDB_QR_PARSE used below, into scope without qualification.
 */
public class ZDBCopyDBUtil
implements  ZDBImportErrorCodes, ConnectorConstants, SQLQueryColConstants
{
   
    /**
     * Passes no rename maps, so each query table is rebuilt from its stored query text exactly as
     * it was.
     */
    public static void copyQueryTable(ZDBMetaDataFetchUtil.MetaDataFetcher mf,ZDBRequest request,Long dbId) throws Exception{
        copyQueryTable(mf.dao, request, dbId, null, null);
    }
    /**
     * Rebuilds every ZDBQueryTable row in dao as a view of dbId by running its stored query
     * (column 2) through ZohoDBConversion.createView. A failure on one query is logged as
     * CPDB_QR_PARSE along with the query text, and the loop moves on, so one bad query does not
     * stop the others. tableNameMap is applied only when it is non-empty. colNameMap is used only
     * in integration mode.
     */
    public static void copyQueryTable(DataObject dao,ZDBRequest request,Long dbId,HashMap tableNameMap,HashMap colNameMap) throws Exception{
    	Iterator<Row> qrTableRows= dao.getRows("ZDBQueryTable");
        while(qrTableRows.hasNext()){
            Row qrRow= qrTableRows.next();
            String userQuery=(String)qrRow.get(2);
            if(userQuery !=null){//Execute only if user query is not null
                try{
                    // A new converter for each row. Its objId is the old row's ID, which the
                    // config lookup and the query rename below also read.
                    ZohoDBConversion zDbConv = new ZohoDBConversion(request,dbId);
                    zDbConv.objId=(Long)qrRow.get("ID");
                    if(tableNameMap != null && tableNameMap.size() > 0) {
                        // The rename needs the query table's display name, read from the cached
                        // view config as viewDet[1].
                        ViewConfig vc = ZDBCacheAPI.getConfig(zDbConv.objId,request);
                        String qtDispName = (String)vc.viewDet[1];
                        userQuery = UserQueryUpdater.getRenamedQuery(userQuery,request,dbId,zDbConv.objId,qtDispName,tableNameMap);
                    }
                    // Set on the shared request before every createView. It is never removed, so
                    // it is still there after this method returns.
                    request.setAttribute("ISCOLDBCOPYDBACTION","true");
                    // Counts only when the attribute equals Boolean true. A String "true" stored
                    // under the same name would not enable integration mode.
                    boolean isInteg = request.getAttribute("isIntegModeOn") != null && request.getAttribute("isIntegModeOn").equals(true);
                    if(isInteg){
                        zDbConv.colNameMapForInteg = colNameMap;
                        zDbConv.isIntegCopy = true;
                    }
                    // Runs the query after any rename has been applied.
                    zDbConv.createView(userQuery,null,true);
                }
                catch(Exception exc){
                    ZDBException zdx=new ZDBException(CPDB_QR_PARSE,null,exc,userQuery);
                    RequestLogUtil.logException(request,zdx,false);
                }
            }
        }
    }

    /**
     * Takes the new database ID from column 1 of the first ZDBDatabase row in the fetched data, so
     * mf.dao must already hold that row.
     */
    public static void copyQueryTable(ZDBMetaDataFetchUtil.MetaDataFetcher mf,ZDBRequest request) throws Exception{
        Long dbId = (Long) mf.dao.getFirstValue("ZDBDatabase",1);
        copyQueryTable(mf,request,dbId);
    }
        
    /**
     * Moves the copy's sharing to the new admin in a fixed order: admin take-over SQL, group ID
     * remap in view permissions, a shared-DB entry for the copy, share-info rows copied from the
     * old DB, and finally the old admin's users that the new admin lacks. Each SQL statement is
     * built from a named template with its parameters and run right away.
     */
    public static void updateSharingEntries(ZDBMetaDataFetchUtil.MetaDataFetcher mf,Long oldDBID,Long oldAdminZUID,Long newDBID,String newDBName,String newDBDesc,Long newAdminZUID, ZDBRequest req,String createdByService) throws Exception
    {
    	// When the admin does not change there is nothing to move, so the take-over's deletes and
    	// updates of share, group and admin rows are skipped; the copy is still registered below.
    	if(!oldAdminZUID.equals(newAdminZUID)) {
    		String updateSQL=SQLQueryAPI.getSQLString("ZDBUpdateShareEntriesForAdminTakeOver",new Object[][]{{"DBID",newDBID},{"OLD_ZUID",oldAdminZUID},{"NEW_ZUID",newAdminZUID}});
    		String updateSQL1=SQLQueryAPI.getSQLString("UpdateShareEntriesInZDBDBGROUP",new Object[][]{{"NEWDBID",newDBID},{"OLDDBID",oldDBID},{"NEW_ZUID",newAdminZUID}});
    		String updateSQL2=SQLQueryAPI.getSQLString("ZDBUpdateVariableEntriesForAdminTakeOver",new Object[][]{{"DBID",newDBID},{"OLD_ZUID",oldAdminZUID}});
    		String deleteSQL1=SQLQueryAPI.getSQLString("ZDBDeleteUnwantedShareEntriesForAdminTakeOver",new Object[][]{{"DBID",newDBID},{"OLD_ZUID",oldAdminZUID},{"NEW_ZUID",newAdminZUID}});
    		String deleteSQL2=SQLQueryAPI.getSQLString("ZDBDeleteUnwantedGroupEntriesForAdminTakeOver", new Object[][]{{"DBID", newDBID},{"NEW_ZUID", newAdminZUID}});
    		String deleteSQL3 = SQLQueryAPI.getSQLString("ZDBDeleteUnwantedAdminEntriesForAdminTakeOver", new Object[][]{{"DBID", newDBID},{"NEW_ZUID", newAdminZUID}});
    	
    		// The three deletes run before the three updates, so the updates only touch the share,
    		// group and admin rows that remain.
    		SQLQueryAPI.executeUpdate(deleteSQL1,null);
    		SQLQueryAPI.executeUpdate(deleteSQL2,null);
    		SQLQueryAPI.executeUpdate(deleteSQL3, null);
    	
    		SQLQueryAPI.executeUpdate(updateSQL,null);
    		SQLQueryAPI.executeUpdate(updateSQL1,null);
    		SQLQueryAPI.executeUpdate(updateSQL2,null);
    	}
    	
    	// Only rows whose column 3 is true are group permissions. Their group ID in column 15 is
    	// mapped to the copied group through the "ZDBDBGroup_" key of idMap and written for the
    	// new DB.
    	Iterator<Row> itr = mf.dao.getRows("ZDBViewPermission");
    	while(itr.hasNext()) {
    		Row r=itr.next();
    		Boolean isGroup=(Boolean)r.get(3);	
    		if(isGroup)
    		{
    			Long oldGroupId=(Long)r.get(15);
    			Long newGroupId=(Long)mf.idMap.get("ZDBDBGroup_"+oldGroupId);
    			String updateSQL4=SQLQueryAPI.getSQLString("UpdateGroupIDForCopyDB",new Object[][]{{"NEWDBID",newDBID},{"OLDGROUPID",oldGroupId},{"NEWGROUPID",newGroupId}});
    			SQLQueryAPI.executeUpdate(updateSQL4,null);         
    		}
    	}
    	
    	// Share info is read from the old DB for the new admin's ZUID, limited to the current
    	// solution's ZAID.
    	String shareInfoFetchSQL=SQLQueryAPI.getSQLString("ZDBGetDBShareInfo", new Object[][]{{"DBID",oldDBID},{"ZUID",newAdminZUID},{"ZAIDCRITERIA",ZDBSecurityAPI.getZAIDCriteria("ZAID",ZASolutionUtil.getCurrentZASolution(req).getZAID())}});
    	ArrayList<Object []> unqUsers=SQLQueryAPI.getAsListOfArray(shareInfoFetchSQL,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		 // DOMAINID is always stored as the template null marker. A null description is sent the
		 // same way, so the template gets an explicit null rather than a Java null.
		 Object domainId = TemplateAPI.NULL_OBJECT;
		 Object dbDesc = newDBDesc==null ? TemplateAPI.NULL_OBJECT : newDBDesc;
		 Object [][] tplValues = {  
			       				 {"ID", newDBID},
			       				 {"NAME", newDBName},
			       				 {"DESCRIPTION", dbDesc},
			       				 {"CREATEDTIME", System.currentTimeMillis()},
			       				 {"ISPUBLIC", false},
			       				 {"ISLISTED", false},
			       			 	 {"OWNER_ZUID", newAdminZUID},
			       			 	 {"CREATEDBYSERVICE",createdByService},
			       			 	 {"ZSOID", ZDBServiceOrgAPI.getIfZsoIdExist(newAdminZUID)},
			       				 {"DOMAINID",domainId},
			       			 	 };
		  // Registers the copy as a shared DB that is neither public nor listed. It is owned by
		  // the new admin and stamped with the current time.
		  SQLQueryAPI.executeUpdate("ZDBInsertSharedDB", tplValues, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), true);

		 // Share entries are inserted only when the old DB had some. Each one gets a fresh
		 // sequence ID from transformResultToUpdateInDB.
		 if(unqUsers!=null && unqUsers.size() > 0){
			 ArrayList<Object[]> modSharedEntries = transformResultToUpdateInDB(unqUsers,newDBID);
			 SQLQueryAPI.executeUpdate("ZDBInsertDBShareInfo", new Object[][]{{"SHAREDENTRIES",modSharedEntries}},new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
		 }
		// Users shared by the old admin are compared with the new admin's users. Only the returned
		// rows are inserted and added to the new admin's service org. Nothing is inserted when the
		// list is empty.
		ArrayList<Object[]> oldAdminUsers = ZRDBUserUtil.getUserSharedUserDetails(oldDBID,oldAdminZUID,newAdminZUID,req);
		ArrayList<Object[]> newAdminUsers = ZDBPaymentAPI.getAllSharedUsersStatus(newAdminZUID,"","",newAdminZUID);
		ArrayList<Object[]> usersToAdd=compareOldAndNewAdminUsers(oldAdminUsers,newAdminUsers,newAdminZUID,req,newDBID);
		if(!usersToAdd.isEmpty()) {
			SQLQueryAPI.executeUpdate("ZDBAddNewSharedUser", new Object[][] {{"NEWUSERS",usersToAdd}},null); 
			ZDBServiceOrgAPI.addMembersToServiceOrg(ZDBServiceOrgAPI.getIfZsoIdExist(newAdminZUID), usersToAdd, ZASolutionUtil.getCurrentZASolution(req).getZAID());
		}
    }
    
    /**
     * Reorders each fetched share row into the insert layout {new ID, newDBID, usrInfo[1],
     * usrInfo[0], usrInfo[2]}. For example, {"a", 7L, "x"} becomes {seq, newDBID, 7, "a", "x"}.
     * Each row uses one value of the ZDBDBShareInfo.ID sequence.
     */
    private static ArrayList<Object[]> transformResultToUpdateInDB(ArrayList<Object []> unqUsers,Long newDBID) throws Exception{
		 ArrayList<Object[]> transformedSharedInfo = new ArrayList<Object[]>();
		 for(Object[] usrInfo : unqUsers){
			 Object[] newSharedEntry = new Object[5];
			 newSharedEntry[0]=ZDBMetaDataUtil.getNextSeqGenValue("ZDBDBShareInfo.ID");
			 newSharedEntry[1]= newDBID;
			 newSharedEntry[2] = ((Long) usrInfo[1]).longValue();
			 newSharedEntry[3] = (String) usrInfo[0];
			 newSharedEntry[4] = (String) usrInfo[2];
			 transformedSharedInfo.add(newSharedEntry);
		 }
		 return transformedSharedInfo;
    }
    
    /**
     * Recreates the scheduled imports of the copied objects. An old object is skipped when no
     * ScheduleTask is registered for its OBJID, or when it has no import props yet. Otherwise its
     * props are rewritten for the new object, the schedule is registered under the same name, and
     * FTP details and URL params are copied over.
     */
    public static void copyImportSchedulers(ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception{
        HashMap<Long,Long> oldObjIdVsNewObjIdMap=mf.oldObjIdVsNewObjIdMap;
        HashMap<Long,Long> oldColIdVsNewColIdMap=mf.oldColIdVsNewColIdMap;
        Iterator<Long> itr=oldObjIdVsNewObjIdMap.keySet().iterator();
        while(itr.hasNext()){
            Long oldObjId=itr.next();
            String schedulerName=getSchedulerName("ScheduleTask","OBJID",oldObjId.toString());
            if(schedulerName == null){
                continue;
            }
            Object[] impProps=ZDBImportUtil.getImportProps(oldObjId);
            if(impProps == null  ){ //Condition for import option yet to be run.
                continue;
            }

            // Index 5 holds the old match columns as comma-separated column IDs.
            String matchCols=(String)impProps[5];

            StringTokenizer strTok= new StringTokenizer(matchCols,",");
            String newMatchCols="";
            // entered puts a comma before every token except the first. For example, "11,12" with
            // map {11→51, 12→52} becomes "51,52".
            boolean entered=false;
            while(strTok.hasMoreTokens()){
                Long colId=Long.valueOf(strTok.nextToken());
                Long newColId=oldColIdVsNewColIdMap.get(colId);
                if(entered){
                    newMatchCols+=",";
                }
                newMatchCols+=String.valueOf(newColId);
                entered=true;
            }
            // The props array is changed in place: index 5 gets the new column list and index 0
            // the new object ID before it is stored.
            impProps[5]=newMatchCols;

            Long newObjId=oldObjIdVsNewObjIdMap.get(oldObjId);
            impProps[0]=newObjId;
            ZDBImportUtil.setImportProps(impProps);
            // The new object is scheduled under the scheduler name found for the old one.
            ZDBImportSchedule.updateSchedule(newObjId,schedulerName,null,null,null);
            Object[] ftpProps=ZDBImportSchedule.getFTPDetails(oldObjId);
            // FTP details are copied only when there are some, with index 0 pointed at the new
            // object.
            if(ftpProps != null && ftpProps.length > 0){
                ftpProps[0]=newObjId;
                ZDBImportUtil.storeFTPImportDetails(ftpProps);
            }

            // The old object's URL import params are stored again under the new object ID.
            ArrayList<Object[]> urlparams= ZDBImportUtil.getURLImportParamsList(oldObjId);
            ZDBImportUtil.setURLProps(urlparams,newObjId);
        }
    }


    /**
     * Looks up the backup schedule by the old DB ID. If there is one, it is registered under the
     * same name for the new DB and owned by the ZUID resolved from the new DB. If there is none,
     * nothing happens.
     */
    public static void copyDBBackupScheduler(Long oldDBID, Long newDBID) throws Exception{
        String schedulerName = getSchedulerName(ZDBBackupConstants.BACKUP_SCHEDULE_TASK_DETAILS[0],"DBID",oldDBID.toString());
        if(schedulerName!=null){
        	ZDBSchedulerUtil.updateSchedule(newDBID.toString(), schedulerName,ZDBBackupConstants.BACKUP_SCHEDULE_TASK_DETAILS,Long.valueOf(ZDBZIDUtil.getZUIDFromDBId(newDBID, null)));
        }
    }
    
    /**
     * Takes both maps from the fetcher. idMap is cast unchecked to HashMap<String,Object>, so it
     * must really be a HashMap.
     */
    public static void copyEmailSchedules(ZDBCopyDBOptions cpDBOpts,Long oldDBID, Long newDBID,ZDBMetaDataFetchUtil.MetaDataFetcher mf,ZDBRequest request) throws Exception{
        HashMap<Long,Long> oldObjIdVsNewObjIdMap=mf.oldObjIdVsNewObjIdMap;
        HashMap<String,Object> oldVsNewIdsMap=(HashMap<String,Object>)mf.idMap;
        moveEmailSchedules(cpDBOpts,oldDBID,newDBID,oldObjIdVsNewObjIdMap,oldVsNewIdsMap);
    }

    /**
     * varVal is also parsed as the namespace, so it must be numeric text or Long.valueOf throws
     * NumberFormatException. Callers treat a null result as "no scheduler".
     */
    public static String getSchedulerName(String taskName,String varName,String varVal) throws Exception{
        Long nameSpace=Long.valueOf(varVal);
        return ZDBSchedulerUtil.getRepName(nameSpace, taskName, varVal, varName); 
    } 
   
    /**
     * Loads the old DB's mail schedules as a table: column 0 is the instance ID, 5 the multi-view
     * flag and 6 the enabled flag. Each schedule's full settings are fetched and recreated in the
     * new DB. Enabled schedules are counted and added to the new admin's usage once, after the
     * loop. For example, 3 schedules with 2 enabled give updateSchMailCount(2, ...), and 0 enabled
     * makes no call.
     */
    public static void moveEmailSchedules(ZDBCopyDBOptions cpDBOpts,Long oldDBID, Long newDBID,HashMap<Long,Long> oldObjIdVsNewObjIdMap, HashMap<String,Object> oldVsNewIdsMap) throws Exception{
    	String schDetString=SQLQueryAPI.getSQLString("ZDBFetchSchInfoForDB", null, new Object[][] {{"DBID",oldDBID}});
    	TableModel tdm=SQLQueryAPI.getAsTableModel(schDetString,null,new RptSQLAdapter(oldDBID));
    	int totalSched=tdm.getRowCount();
		int activeSchCount = 0;
		for(int i=0;i<totalSched;i++){
			// The casts unbox to primitives, so these three columns must never be null.
			long instanceId=(long)tdm.getValueAt(i,0);
			boolean isMultiView=(boolean)tdm.getValueAt(i,5);
			boolean isEnabled=(boolean)tdm.getValueAt(i, 6);
			activeSchCount = isEnabled ? activeSchCount + 1 : activeSchCount; // Active schedules count
    		StringBuilder resp=ZDBMailScheduleSettings.getScheduleEmailInfoResp(instanceId,isMultiView,new RptSQLAdapter(oldDBID));
    		parseAndAddEmailSchedulesResponseAndConstructModifiedSchedules(resp.toString(),newDBID,cpDBOpts, oldObjIdVsNewObjIdMap,oldVsNewIdsMap,isEnabled);
    	}
		if(activeSchCount > 0)
		{
			ZRResource.updateSchMailCount(activeSchCount, newDBID, cpDBOpts.newAdminZUID);
		}
    }
    
    /**
     * Rebuilds one mail schedule from its settings JSON. First the scheduler task is created as
     * newDBID + "_" + SCHNAME (DB 500 with "Weekly" gives "500_Weekly"). Then rows for
     * ZDBMailSchedule, its objects, emails, groups and options are collected in one DataObject and
     * added in a single call at the end. If updateSchedule returns -1, a RuntimeException is
     * thrown before any row is written.
     */
    public static void parseAndAddEmailSchedulesResponseAndConstructModifiedSchedules(String resp,Long newDBID, ZDBCopyDBOptions cpDBOpts, HashMap<Long,Long> oldObjIdVsNewObjIdMap, HashMap<String,Object> oldVsNewIdsMap,boolean isEnabled) throws Exception{	
    	// Keys in this list are skipped when option rows are written below. BCC, SELECTEDOBJS and
    	// SCHNAME are stored in their own tables or columns instead.
    	String[] paramsArr = {"CHECKWITH","SCHNAME","SCHPER","SCHNAME","BCC","SELECTEDOBJS"};
		List<String> excludeParamsList = Arrays.asList(paramsArr);
		JSONObject respJSON=new JSONObject(resp);
    	String exportType=respJSON.getString("EXPORTTYPE");
    	// A missing MULTIVIEW counts as "false". Only the exact text "true" takes the multi-view
    	// path.
    	String isMultiView=respJSON.has("MULTIVIEW")?respJSON.getString("MULTIVIEW"):"false";
    	JSONObject bcc=respJSON.getJSONObject("BCC");
    	String selObjs=null;
    	Long objId=null;
    	// For multi-view, SELECTEDOBJS is kept and remapped later. For a single view, OBJID is
    	// remapped now and written back into the JSON as text, so its option row carries the new
    	// ID.
    	if(isMultiView.equals("true")){
    		selObjs=respJSON.getString("SELECTEDOBJS");
    	}else{
    		String objIdStr=respJSON.getString("OBJID");
    		objId=oldObjIdVsNewObjIdMap.get(Long.valueOf(objIdStr));
    		respJSON.put("OBJID", objId.toString());
    	}
    	String schName=respJSON.getString("SCHNAME");
    	String schPer=respJSON.getString("SCHPER");
    	JSONArray emailIds=bcc.getJSONArray("EmailIds");
    	JSONArray schdGroupDet =bcc.getJSONArray("Groups");
    	String schVarType="java.lang.String";
    	String schVar=newDBID+"_"+schName;
    	// The schedule keeps its enabled state and is owned by the ZUID resolved from the new DB.
    	Long instanceId=ZDBMailScheduleAction.updateSchedule(schVar,schVarType,schPer,ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS,isEnabled,ZDBZIDUtil.getZUIDFromDBId(newDBID, null),null);
    	if(instanceId == -1L){
    		throw new RuntimeException("Mail schedule not created");
    	}
    	DataObject dao=new WritableDataObject();
    	// Columns 8, 9 and 10 start at 0, and column 7 gets the current time.
    	Row mailSchRow=new Row("ZDBMailSchedule");
    	mailSchRow.set(1,instanceId);
    	mailSchRow.set("SCHEDULENAME",schName);
    	mailSchRow.set(3,newDBID);
    	mailSchRow.set(4,cpDBOpts.newAdminZUID);
    	mailSchRow.set(5,exportType);
    	mailSchRow.set(6,isMultiView);
    	mailSchRow.set(8,0);
    	mailSchRow.set(9,0);
    	mailSchRow.set(10,0);
    	mailSchRow.set(7, System.currentTimeMillis());
    	dao.addRow(mailSchRow);
    	if(isMultiView.equals("false")){
	    	Row mailSchObjects=new Row("ZDBMailScheduleObjects");
	    	mailSchObjects.set(1,instanceId);
	    	mailSchObjects.set(2,objId);
	    	dao.addRow(mailSchObjects);
    	}else{
    		// Each comma-separated old view ID is remapped through oldObjIdVsNewObjIdMap. "1,2"
    		// with {1→11, 2→22} gives object rows for 11 and 22.
    		String [] viewsArr=selObjs.split(",");
    		for(String view: viewsArr){
    			long viewId=Long.valueOf(view);
    			viewId=oldObjIdVsNewObjIdMap.get(viewId);
    			Row mailSchObjects=new Row("ZDBMailScheduleObjects");
    	    	mailSchObjects.set(1,instanceId);
    	    	mailSchObjects.set(2, Long.valueOf(viewId));
    	    	dao.addRow(mailSchObjects);
    		}
    	}
        // Email addresses are copied unchanged, one row per entry.
        for(int i=0;i<emailIds.length();i++){
        	Row schMailIdsRow=new Row("ZDBScheduledEmails");
        	schMailIdsRow.set(1,instanceId);
        	schMailIdsRow.set(2,emailIds.get(i));
        	dao.addRow(schMailIdsRow);
        }
        // Each group entry is an array whose element 0 is the old group ID, mapped through the
        // "ZDBDBGroup_" key of idMap.
        for(int i=0;i<schdGroupDet.length();i++){
        	JSONArray grpDet=schdGroupDet.getJSONArray(i);
        	Row schGrpsRow=new Row("ZDBScheduledGroups");
        	schGrpsRow.set(1,instanceId);
        	schGrpsRow.set(2,oldVsNewIdsMap.get("ZDBDBGroup_"+grpDet.getString(0)));
        	dao.addRow(schGrpsRow);
        }
        // The key iterator is taken first. updateEmailOptsWithNewIds changes values on this same
        // JSONObject and returns it, so the loop reads the remapped DBID, FColName and SELECTCOL
        // values.
        Iterator itr= respJSON.keys();
        respJSON=updateEmailOptsWithNewIds(newDBID, oldVsNewIdsMap, respJSON);
    	while(itr.hasNext()){
    		String param=(String)itr.next();
    		if(excludeParamsList.contains(param)){
    			continue;
    		}
    		// Every key not in the list becomes one option row holding its value as text.
    		Row optsRow=new Row("ZDBScheduleEmailOpts");
    		optsRow.set(1,instanceId);
    		optsRow.set(2,param);
			String valString = respJSON.getString(param);
    		optsRow.set(3,valString);
        	dao.addRow(optsRow);
    	}
    	// All rows of this schedule are persisted together in one add.
    	ZDBPersistenceUtil.getPurePersistence().add(dao);
    }

    /**
     * Only dashboard configs whose column 14 is "HTML" are scanned. Their content (column 15) is
     * split, and the odd-indexed pieces are tried as DFS IDs. If split returns [a, 123, b, xyz,
     * c], pieces 123 and xyz are tried: 123 gives a link {123, dbId, object in column 2}, and xyz
     * is skipped. All links are added in one call, which also runs when none are found.
     */
    public static void addDashboardViewsInDFS(DataObject data, Long dbId)throws Exception
    {
    	Iterator<Row> dshCnfgIter = data.getRows("ZDBDashboardConfig",(Row)null);
    	ArrayList<Object[]> valList = new ArrayList<Object[]>();
    	while(dshCnfgIter.hasNext())
    	{
    	    Row dshConfig = dshCnfgIter.next();
    	    if("HTML".equals(dshConfig.get(14)))
    	    {
    	    	String htmlContent = (String)dshConfig.get(15);
    	    	String[] content = ZDBImageUploadController.split(htmlContent);
    	    	int j = content.length;
    			for(int i=0;i<j;i++){
    				if(i%2!=0){
    					String dfsStr = content[i];
    					try{
    						Long dfsId= Long.parseLong(dfsStr);
    						Long objId = (Long)dshConfig.get(2);
    						valList.add(new Object[]{dfsId,dbId,objId});
    					}
    					catch(NumberFormatException nfe){
    						// ignore , not a dfsid
    					}
    				}
    			}
    	    }
    	}
    	DFSUtil.addNewViewsToDFSToDBObject(valList);
    }
    
    /**
     * Same scan over ZRDHTMLContent rows, with content in column 2. The object ID comes from the
     * ZRDashboardLayout row whose column 1 matches the content row's column 1. That lookup runs
     * only for pieces that parse as numbers.
     */
    public static void addDashboardViewsInDFS_new(DataObject data, Long dbId)throws Exception
    {
    	Iterator<Row> dshCnfgIter = data.getRows("ZRDHTMLContent",(Row)null);
    	ArrayList<Object[]> valList = new ArrayList<Object[]>();
    	while(dshCnfgIter.hasNext())
    	{
    	    Row dshConfig = dshCnfgIter.next();
        	String htmlContent = (String)dshConfig.get(2);
        	String[] content = ZDBImageUploadController.split(htmlContent);
        	int j = content.length;
			for(int i=0;i<j;i++){
				if(i%2!=0){
					String dfsStr = content[i];
					try{
						Long dfsId= Long.parseLong(dfsStr);
						Long configId = (Long)dshConfig.get(1);
						Criteria cr = new Criteria(new Column("ZRDashboardLayout",1),configId,0);
						Long objId = (Long)data.getRow("ZRDashboardLayout",cr).get(2);
						valList.add(new Object[]{dfsId,dbId,objId});
					}
					catch(NumberFormatException nfe){
						// ignore , not a dfsid
					}
				}
			}
    	}
    	DFSUtil.addNewViewsToDFSToDBObject(valList);
    		    
    }
    
    
	/**
	 * Builds a new handler on every call; nothing is cached.
	 */
	public static ZDBAdminTakeOverHandler getAdminTakeOverHandlerForIntegService(Long dbId,String integService) {
		return new ZDBAdminTakeOverHandler(dbId,integService);
	}

	/**
	 * Returns the old admin's shared users that the new admin lacks, as rows ready to insert. A
	 * user counts as active only while the new admin stays under the plan limit. With max 5,
	 * current 4 and two active unmatched users, the first is added active and the second inactive.
	 * Inactive users are grouped by ZAID and marked inactive for the new DB. The number of added
	 * active users is added to the new admin's shared-user count.
	 */
	private static ArrayList<Object[]> compareOldAndNewAdminUsers(ArrayList<Object[]> oldAdminUsers, ArrayList<Object[]> newAdminUsers,Long newAdminZUID,ZDBRequest req,Long newDBId) throws Exception {
		ArrayList<Object[]> usersToAdd=new ArrayList<Object[]>();
		ArrayList<String> inActiveMailIdList=new ArrayList<String>();
		ArrayList<Long> inActiveZUIDList=new ArrayList<Long>();
		Object[] user=null;
		int maxUsersAllowed = ZDBPaymentAPI.getAllowedNoOfSharedUsers(newAdminZUID,req);
		int currentUsers = (int)ZDBPaymentAPI.getExistingUserDBDetails(2,newAdminZUID);
		int activeUsersToBeAdded = 0;
		HashMap<String,Object[]> zaIdVsUserInfo = new HashMap<String,Object[]>();
		// Old user layout: index 0 is the mail ID, 1 the Boolean status, 2 the ZUID and 3 the
		// ZAID. The new admin's own entry is skipped.
		for(int i=0;i<oldAdminUsers.size();i++)
		{
			Object[] oldUser=oldAdminUsers.get(i);
			if(newAdminZUID.equals((Long)oldUser[2])) {
				continue;
			}
			// Runs one step past the end of the list. Reaching j == size means no new-admin user
			// matched, and that extra step adds the user and breaks.
			for(int j=0;j<=newAdminUsers.size();j++)
			{
				// no matching user found among the new admin's users
				if(j==newAdminUsers.size())
				{
					String zaId = (String)oldUser[3];
					Object[] userInfo = zaIdVsUserInfo.get(zaId);
					if(userInfo == null)
					{
						userInfo = new Object[2];
						// A new ZAID gets its own pair of lists. The variables are then rebound
						// from the map entry, so every add goes to that ZAID's lists.
						inActiveMailIdList=new ArrayList<String>();
						inActiveZUIDList=new ArrayList<Long>();
						userInfo[0] = inActiveMailIdList;
						userInfo[1] = inActiveZUIDList;
						zaIdVsUserInfo.put(zaId, userInfo);
					}
					inActiveMailIdList = (ArrayList<String>) userInfo[0];
					inActiveZUIDList = (ArrayList<Long>) userInfo[1];
					boolean status = (Boolean)oldUser[1];
					// A user that was already inactive stays inactive. An active user is also made
					// inactive once currentUsers reaches maxUsersAllowed.
					if(status && currentUsers < maxUsersAllowed)
					{
						currentUsers++;
						activeUsersToBeAdded++;
					}
					else
					{
						status= false;
						inActiveMailIdList.add((String)oldUser[0]);
						inActiveZUIDList.add((Long)oldUser[2]);
					}
					Long surrKeyVal = ZDBMetaDataUtil.getNextSeqGenValue("ZDBUserList.ID");
					Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(newAdminZUID);
					// Insert layout: mail ID, status, new admin ZUID, user ZUID, ZAID, fresh
					// ZDBUserList.ID value, and the new admin's service-org ID.
					user=new Object[]{oldUser[0],status,newAdminZUID,oldUser[2] ,oldUser[3],surrKeyVal,zsoId};
					usersToAdd.add(user);
					break;
				}
				Object[] newUser=newAdminUsers.get(j);
				// Users match when their ZUIDs are equal. When that ZUID is -10, the mail IDs in
				// index 0 must match as well.
				if( ((Long) newUser[2]).equals((Long)oldUser[2]) && (!((Long)newUser[2]).equals(-10L) || ((String)newUser[0]).equals((String)oldUser[0]) ) ) {
					break;
				}
			}
		}
		if(activeUsersToBeAdded > 0)
		{
			ZRResource.updateSharedUserCount(activeUsersToBeAdded, newAdminZUID);
		}
		// One status update runs for each ZAID that has inactive users, limited to the new DB.
		if(zaIdVsUserInfo.size() > 0)
		{
			for(String zaId : zaIdVsUserInfo.keySet())
			{
				String zaIdCri = ZDBSecurityAPI.getZAIDCriteria("ZAID",zaId,false);
				Object[] userInfo = zaIdVsUserInfo.get(zaId);
				ArrayList<String> emailList = (ArrayList<String>)userInfo[0];
				ArrayList<Long> zuIdList = (ArrayList<Long>)userInfo[1];
				if(!emailList.isEmpty())
				{
					String updateShareInfoStatusQry = SQLQueryAPI.getSQLString("ZDBModifySharedUsersStatus",new Object[][]{
						{"EMAILIDS",emailList},
						{"ZUIDS",zuIdList},
						{"STATUS",false},
						{"ZAID_CRITERIA",zaIdCri},
						{"DBIDS",new Long[]{newDBId}}
					});
					SQLQueryAPI.executeUpdate(updateShareInfoStatusQry,new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
				}
			}
		}
		return usersToAdd;
	}

	/**
	 * Six integration service values are replaced by "zdbintegreports". Any other value, including
	 * null, is returned unchanged.
	 */
	public static String getCreatedByServiceForNewDB(ZDBRequest req, long dbToCopy) throws Exception {
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbToCopy,req);
		String createdByService = dbConf.getCreatedByService();
		if("zdbintegsdp".equals(createdByService)||"zdbintegrecruit".equals(createdByService)||
				"zdbintegsdpondemand".equals(createdByService) ||"zdbintegscp".equals(createdByService) || "zdbintegsdpmsp".equals(createdByService) || "zdbintegsurvey".equals(createdByService))
		{
			createdByService = "zdbintegreports";		
		}
		return createdByService;
	}
	
	public static boolean isAdminTakeOverAllowedForUser(long dbId, ZDBRequest req) throws Exception {
		// The property is checked first, and && skips the admin-membership lookup when it is off.
		return isAdminTakeOverPropEnabled(dbId, req) && ZDBSecurityAPI.isDBAdminMember(dbId,req);
	}
	
	public static boolean isAdminTakeOverPropEnabled(long dbId, ZDBRequest req) throws Exception {
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(dbId,req);
		// A missing property means false. Otherwise parseBoolean applies, so only "true" in any
		// letter case enables take-over.
		return dbConf.getDBProp("ENABLE_ADMINTAKEOVER") != null ? Boolean.parseBoolean(dbConf.getDBProp("ENABLE_ADMINTAKEOVER")) : false;
	}
	
	public static void checkAndThrowIfAdminTakeOverNotEnabled(long dbId, ZDBRequest req) throws Exception {
		// Throws ADMIN_TAKEOVER_NOT_ALLOWED when the DB property does not enable take-over.
		if(!isAdminTakeOverPropEnabled(dbId, req)) {
			throw new ZDBException(ZDBReportAPIErrorCodes.ADMIN_TAKEOVER_NOT_ALLOWED,null,null);
		}
	}
	
	/**
	 * Fetches the DB's connectors with the filter {0}. Each is built from the group of its service
	 * (index 11) and its ID (index 0), and runs its pre-take-over schedule steps before it is
	 * returned. An exception on one connector stops the loop and propagates.
	 */
	public static ArrayList<Connector> handleAdminTakeOverSchForAllConnsInDB(ZDBRequest req,Long dbId) throws Exception {
		ArrayList<Object[]> dbConnectors = ConnectorUtil.getConnectorDetsForDB(dbId.longValue(),new Integer[]{0});
		ArrayList<Connector> connList = new ArrayList<Connector>();
		Connector conn = null;
		for(Object[] connObj : dbConnectors)
		{
			String service = (String)connObj[11];
			conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(service).getGroup(), (Long)connObj[0],req);
			conn.checkNDoPreAdminTakeOverSchOprs(req);
			connList.add(conn);
		}
		return connList;
	}
	
	
	/**
	 * 
	 * table dataobject of old db
	 * 1.ZRAlert
	 * 2.ZRAlertCriteriaMapping
	 * 3.ZRAlertFeeds
	 */
	public static void updateAlertVCIds(ZDBCopyDBOptions cpDBOpts,Long newDBID,ZDBMetaDataFetchUtil.MetaDataFetcher mf,ZDBRequest req) throws Exception {
		// For each alert: the row and column axes are remapped through "ZAViewColInst_", owner and
		// modifier become the new admin, and the status is adjusted before the row is updated in
		// mf.dao.
		Iterator<Row> alertRows= mf.dao.getRows("ZRAlert");
		while(alertRows.hasNext()){
			Row alertRow= alertRows.next();
			Long alertId = (Long)alertRow.get(1);
			Long objId = (Long)alertRow.get(3);
			String schTime = (String)alertRow.get(14);
			Object rowId = alertRow.get(8);
			Object colId = alertRow.get(9);
			int alertStatus = (Integer)alertRow.get(13);
			alertRow.set("ROWAXIS", mf.idMap.get("ZAViewColInst_"+rowId));
			alertRow.set("COLUMNAXIS", mf.idMap.get("ZAViewColInst_"+colId));
			alertRow.set("OWNER_ZUID", cpDBOpts.newAdminZUID);
			alertRow.set("MODIFIEDBY_ZUID", cpDBOpts.newAdminZUID);
			// The plan check runs once per alert for the new admin.
			boolean isNewAlertAllowed = ZDBPaymentAPI.isNewAlertSchAllowed(cpDBOpts.newAdminZUID, false, 1, req, 0);
			// Status 1 stays 1 only when a new alert schedule is allowed, and becomes 2 otherwise.
			// Any other status is kept. Only the first case re-creates the schedule below.
			alertRow.set("STATUS", Integer.valueOf(alertStatus == 1 && !isNewAlertAllowed ? 2 : alertStatus));
			mf.dao.updateRow(alertRow);
			
			JSONArray alertIds = new JSONArray();
			alertIds.put(alertId);
			if(alertStatus == 1 && isNewAlertAllowed)
			{
				AlertUtil.updateAlertSchedule(cpDBOpts.newAdminZUID,objId,alertId,schTime,true);
			}
		}
		// Criteria mappings point to the copied view-column instances through "ZAViewColInst_".
		Iterator<Row> alertCriteriaRows= mf.dao.getRows("ZRAlertCriteriaMapping");
		while(alertCriteriaRows.hasNext()){
			Row alertCriteriaRow= alertCriteriaRows.next();
			Object vcId = alertCriteriaRow.get(3);
			alertCriteriaRow.set("VIEWCOLINSTID", mf.idMap.get("ZAViewColInst_"+vcId));
			mf.dao.updateRow(alertCriteriaRow);
		}
		Criteria nonNullCr = new Criteria(new Column("ZRAlertFeeds",4),null,1);
		// For each selected feed row, the linked DFS file is read and written again as a new file
		// owned by the new object, DB and admin. The feed then points at the new DFS ID.
		Iterator<Row> alertDfsToDbObjectRows= mf.dao.getRows("ZRAlertFeeds",nonNullCr);
		while(alertDfsToDbObjectRows.hasNext()){
			Row alertFeedRow= alertDfsToDbObjectRows.next();
			Row dfsRow=(Row)mf.dao.getRow("ZDBDFSFileConfig",alertFeedRow);
			if(dfsRow != null){
				Row alertDfsToDBObjectRow= (Row)mf.dao.getRow("ZDBDFSToDBObject",dfsRow);
				Long alertObjId= (Long)alertDfsToDBObjectRow.get(3);
				Long newObjId= (Long)mf.idMap.get("ZDBDBObject_"+alertObjId);
				// The suffix is the text after the last dot: "a/b/chart.png" gives "png". A path
				// without a dot gives the whole path, since lastIndexOf returns -1. A null path
				// gives "".
				String filepath = (String)dfsRow.get(5); //Need only file extension.
				String filesuffix = (filepath!=null)? filepath.substring(filepath.lastIndexOf(".")+1) : "";
				InputStream is = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
				Long newDfsId = DFSUtil.writeTempFileForViewInNamespaceWithOrgIDEncryption(is, filesuffix, newObjId, newDBID, cpDBOpts.newAdminZUID);
				alertFeedRow.set(4, newDfsId);
				mf.dao.updateRow(alertFeedRow);
				// The old link and config rows are deleted from mf.dao, so the final
				// DataAccess.update applies these deletions along with the row updates.
				mf.dao.deleteRow(alertDfsToDBObjectRow);
				mf.dao.deleteRow(dfsRow);
			}
		}
		// One commit covers the changes to all three alert tables.
		DataAccess.update(mf.dao);
	}

	/**
	 * 
	 * table dataobject of old db
	 * 1.ZRSnapshot
	 * 2.ZRSnapshotColumnMapping
	 * 3.ZRSnapshotDFSConfig
	 */
	public static void updateSnapshotEntries(ZDBCopyDBOptions cpDBOpts,Long newDBID,ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception {
		// Snapshots change only their modifier to the new admin; the owner is left as is. A
		// schedule is re-added for every status 1 snapshot, with no plan check.
		Iterator<Row> snapshotRows= mf.dao.getRows("ZRSnapshot");
		while(snapshotRows.hasNext()){
			Row snapshotRow= snapshotRows.next();
			Long snapshotId= (Long)snapshotRow.get(1);
			String schTime= (String)snapshotRow.get(9);
			int snapshotStatus = (Integer)snapshotRow.get(7);
			snapshotRow.set("MODIFIEDBY_ZUID", cpDBOpts.newAdminZUID);
			mf.dao.updateRow(snapshotRow);
			if(snapshotStatus == 1)
			{
				ZRSnapshotUtil.addSnapshotSch(snapshotId,cpDBOpts.newAdminZUID,true,schTime);
			}
		}
		// Column mappings point to the copied view-column instances through "ZAViewColInst_".
		Iterator<Row> snapshotColMappingRows= mf.dao.getRows("ZRSnapshotColumnMapping");
		while(snapshotColMappingRows.hasNext()){
			Row snapshotColMapRow= snapshotColMappingRows.next();
			Object vcId = snapshotColMapRow.get(3);
			snapshotColMapRow.set("VIEWCOLINSTID", mf.idMap.get("ZAViewColInst_"+vcId));
			mf.dao.updateRow(snapshotColMapRow);
		}
		// Each DFS file is copied for the new object the same way as alert feeds. The snapshot row
		// takes the new DFS ID in column 3, and the old link and config rows are deleted from
		// mf.dao.
		Iterator<Row> snapshotDfsToDbObjectRows= mf.dao.getRows("ZRSnapshotDFSConfig");
		while(snapshotDfsToDbObjectRows.hasNext()){
			Row snapshotDfsToObjRow= snapshotDfsToDbObjectRows.next();
			Row dfsRow=(Row)mf.dao.getRow("ZDBDFSFileConfig",snapshotDfsToObjRow);
			if(dfsRow != null){
				Row dfsToDBObjRow= (Row)mf.dao.getRow("ZDBDFSToDBObject",dfsRow);
				Long snapshotObjId= (Long)dfsToDBObjRow.get(3);
				Long newObjId= (Long)mf.idMap.get("ZDBDBObject_"+snapshotObjId);
				String filepath = (String)dfsRow.get(5);
				String filesuffix = (filepath!=null)? filepath.substring(filepath.lastIndexOf(".")+1) : "";
				InputStream is = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
				Long newDfsId = DFSUtil.writeTempFileForViewInNamespaceWithOrgIDEncryption(is, filesuffix, newObjId, newDBID, cpDBOpts.newAdminZUID);
				snapshotDfsToObjRow.set(3, newDfsId);
				mf.dao.updateRow(snapshotDfsToObjRow);
				mf.dao.deleteRow(dfsToDBObjRow);
				mf.dao.deleteRow(dfsRow);
			}
		}
		DataAccess.update(mf.dao);
	}
	
	/**
	 * Joins the attachment DFS IDs of the ZRCAComments rows with commas. Rows whose index 5 text
	 * is "NULL" are skipped. Two attachments with IDs 9 and 14 give "9,14". A missing table gives
	 * an empty list and returns "".
	 */
	public static String getFileAttachmentDFSIds(Map<String, List<Object[]>> data) throws Exception{
		String dfsIds = "";
		List commentRows= data.getOrDefault("ZRCAComments", new ArrayList<Object[]>());
		Iterator<Object[]> itr=commentRows.iterator();
		while(itr.hasNext()){
			Object[] row=itr.next();
			String attachmentInfo = row[5].toString();
			if(!attachmentInfo.equals("NULL")){
				JSONObject jsonObject = new JSONObject(attachmentInfo);
				dfsIds += (String) ((dfsIds.isEmpty())?"":"," ) + jsonObject.getString("attachmentDFSId");
			}
		}
		return dfsIds;
	}

	/**
	 * Remaps comment references through idMap: reply targets unless the value is -1, attachment
	 * DFS IDs inside the JSON details, and shared report IDs. A report missing from the map
	 * becomes "-9". Access-time rows are remapped, or deleted when their object is absent.
	 * Everything is committed at the end.
	 */
	public static void updateCommentingIds(ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception{
		Iterator<Row> commentRows= mf.dao.getRows("ZRCAComments");
		while(commentRows.hasNext()){
			Row row= commentRows.next();
			Long replyComId= (Long)row.get(8);
			if(!replyComId.equals(-1L)){
				// Column 8 is unboxed, so every comment row must carry a value there.
				row.set("REPLY_TO_COMMENT_ID", mf.idMap.get("ZRCAComments_"+replyComId));
			}
			String attachInfo= (String) row.get(6);
			if(!attachInfo.equals("NULL")){
				JSONObject atInfo = new JSONObject(attachInfo);
				String dfsId = atInfo.getString("attachmentDFSId");
				// Only attachmentDFSId is replaced; the other JSON fields are written back
				// unchanged.
				atInfo.put("attachmentDFSId", mf.idMap.get("ZDBDFSFileConfig_"+dfsId).toString());
				row.set("ATTACHMENT_DETAILS", atInfo.toString());
			}
			Object sharedReportId = (Object) row.get(5);
			if(sharedReportId!=null){
				if(mf.idMap.get("ZDBDBObject_"+sharedReportId.toString()) != null){
					row.set("SHARED_REPORT_ID", mf.idMap.get("ZDBDBObject_"+sharedReportId.toString()).toString());
				}
				else{
					row.set("SHARED_REPORT_ID", "-9"); //If view got deleted
				}
			}
			mf.dao.updateRow(row);
		}
		Iterator<Row> catRows= mf.dao.getRows("ZRCACommentsAccessedTime");
		while(catRows.hasNext()){
			Row row= catRows.next();
			Long objId = (Long)row.get(2);	
			if(mf.idMap.get("ZDBDBObject_"+objId) != null){
				row.set("OBJID", mf.idMap.get("ZDBDBObject_"+objId));
				mf.dao.updateRow(row);
			}
			else{
				mf.dao.deleteRow(row); //If view got deleted
			}
		}
		DataAccess.update(mf.dao);
	}
	/**
	 * Sets DBID, then remaps FColName and SELECTCOL only when present and not JSON null. Returns
	 * the same object it was given.
	 */
	public static JSONObject updateEmailOptsWithNewIds(Long newDBID, HashMap<String,Object> oldVsNewIdsMap, JSONObject respJSON) throws Exception{	
		 respJSON.put("DBID",newDBID);

		 Object oldFColNameValue = respJSON.isNull("FColName") ? null: respJSON.get("FColName");
		 Object oldSelectColValue = respJSON.isNull("SELECTCOL") ? null: respJSON.get("SELECTCOL");

		if (null != oldFColNameValue) {
			String newFColNameValue = updateFColNameEMailOptsWithNewIds(oldFColNameValue.toString(), oldVsNewIdsMap);
			respJSON.put("FColName",newFColNameValue);
		}

		if (null != oldSelectColValue) {
			String newSelectColValue = updateSelectColEMailOptsWithNewIds(oldSelectColValue.toString(), oldVsNewIdsMap);
			respJSON.put("SELECTCOL",newSelectColValue);
		}

		return respJSON;
	}

	public static String updateFColNameEMailOptsWithNewIds(String oldEmailOptValue, HashMap<String, Object> oldVsNewIdsMap) {
		// "C_10@@@---@@@---@@@C_11" with ZDBColumn_10→510 and ZDBColumn_11→511 becomes
		// "C_510@@@---@@@---@@@C_511". Order and separators are kept.
		String[] oldColIds = oldEmailOptValue.split("@@@---@@@---@@@");
		String newEmailOptValue = getNewColIdForFColNameEmailOpt(oldColIds[0],oldVsNewIdsMap);

		for(int i=1; i < oldColIds.length; i++){
			newEmailOptValue = newEmailOptValue + "@@@---@@@---@@@" +  getNewColIdForFColNameEmailOpt(oldColIds[i],oldVsNewIdsMap);
		}

		return newEmailOptValue;	
	}

	public static String updateSelectColEMailOptsWithNewIds(String oldEmailOptValue, HashMap<String, Object> oldVsNewIdsMap) {
		// Same as FColName, but the pieces are bare column IDs: "10@@@---@@@---@@@11" becomes
		// "510@@@---@@@---@@@511".
		String[] oldColIds = oldEmailOptValue.split("@@@---@@@---@@@");
		String newEmailOptValue = getNewColIdForSelectColEmailOpt(oldColIds[0],oldVsNewIdsMap);

		for(int i=1; i < oldColIds.length; i++){
			newEmailOptValue = newEmailOptValue + "@@@---@@@---@@@" +  getNewColIdForSelectColEmailOpt(oldColIds[i],oldVsNewIdsMap);
		}

		return newEmailOptValue;	
	}


	public static String getNewColIdForFColNameEmailOpt(String oldColId, HashMap<String, Object> oldVsNewIdsMap){
		// replace changes every "C_" in the piece, so "C_10" becomes the key "ZDBColumn_10". The
		// new ID gets the "C_" prefix back.
		String key = oldColId.replace("C_", "ZDBColumn_");		
		return "C_" + oldVsNewIdsMap.get(key).toString();
	}
	
	public static String getNewColIdForSelectColEmailOpt(String oldColdId, HashMap<String, Object> oldVsNewIdsMap){
		// "10" is looked up as "ZDBColumn_10" and its new ID is returned as text.
		String key = "ZDBColumn_"+oldColdId;	
		return oldVsNewIdsMap.get(key).toString();
	}
	
	
	/**
	 * Update sync details, connection, MS Access and workbook ids of the copied import sources,
	 * and clear stored credentials when the admin changes
	 * @param req
	 * @param cpDBOpts
	 * @param mf
	 * @param sourceDbId
	 * @param newDbId
	 * @throws Exception
	 */
	public static void updateImportSources(ZDBRequest req,ZDBCopyDBOptions cpDBOpts,ZDBMetaDataFetchUtil.MetaDataFetcher mf,Long sourceDbId,Long newDbId) throws Exception
	{
		// Each helper commits the shared mf.dao itself, so each later step starts from data the
		// earlier ones have already persisted.
		ZDBCopyDBUtil.updateCloudDBSyncDetails(cpDBOpts,sourceDbId,mf);
		ZDBCopyDBUtil.updateODataSyncDetails(cpDBOpts, sourceDbId,mf);
		ZDBCopyDBUtil.updateMSAccessDBID(cpDBOpts, mf);
		ZDBCopyDBUtil.updateWorkBookID(cpDBOpts, mf);
		// The old admin is resolved from the source DB and compared with the new admin to decide
		// whether credentials are cleared.
		Long oldAdminZuId = ZDBZIDUtil.getZUIDFromDBId(sourceDbId, req);
		if(!oldAdminZuId.equals(cpDBOpts.newAdminZUID)){//for admintakeover removing passwords.
			ZDBCopyDBUtil.removePasswordsFromImportSources(mf);
		}
	}
	
	/**
	 * Re-creates the old DB's cloud sync rows, whose fields are old object ID, old connection ID,
	 * status and last fetch time. The object ID is remapped through "ZDBDBObject_" and the
	 * connection through "ZRCloudDBDataSource_". The ZDBImportProps rows whose column 1 equals one
	 * of the new object IDs then take that object's new connection. Nothing changes or commits
	 * when the old DB had no sync rows.
	 */
	private static void updateCloudDBSyncDetails(ZDBCopyDBOptions cpDBOpts, Long sourceDb, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		ArrayList<Object[]> syncDetails = getCloudDBSyncDetailsForOldDB(sourceDb);
		if(syncDetails.size() > 0)
		{
			HashMap<Object,Object> newObjIdvsNewConnId = new HashMap<Object,Object>();
			for(Object[] info : syncDetails)
			{
				Row syncRow = new Row("ZRCloudDBSyncDetails");
				Object newObjId = mf.idMap.get("ZDBDBObject_"+info[0]);
				Object newConnId = mf.idMap.get("ZRCloudDBDataSource_"+info[1]);
				syncRow.set("OBJID",newObjId);
				syncRow.set("CONNECTIONID",newConnId);
				syncRow.set("SYNCSTATUS",info[2]);
				syncRow.set("LASTFETCHTIME",info[3]);
				mf.dao.addRow(syncRow);
				newObjIdvsNewConnId.put(newObjId,newConnId);
			}
			Iterator<Row> impRows = mf.dao.getRows("ZDBImportProps");
			while(impRows.hasNext())
			{
				Row row = impRows.next();
				Long objId = (Long)row.get(1);
				if(newObjIdvsNewConnId.containsKey(objId))
				{				
					row.set("CONNECTIONID",newObjIdvsNewConnId.get(objId));
					mf.dao.updateRow(row);
				}
			}
			DataAccess.update(mf.dao);
		}
	}
	
	private static ArrayList<Object[]> getCloudDBSyncDetailsForOldDB(Long srcDbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetCloudDBSyncDetailsForDB",new Object[][]{
			{"DBID",srcDbId}
		});
		// The query runs through an adapter built for the source DB.
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(srcDbId));
	}
	
	/**
	 * Same steps for OData sources, remapped through "ZRODataDataSource_". Unlike the cloud step,
	 * every ZDBODataImportProps row is updated, with the value looked up by its column 1.
	 */
	private static void updateODataSyncDetails(ZDBCopyDBOptions cpDBOpts, Long sourceDbId,ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		ArrayList<Object[]> syncDetails = getODataSyncDetailsForOldDB(sourceDbId);
		if(syncDetails.size() > 0)
		{
			HashMap<Object,Object> newObjIdvsNewConnId = new HashMap<Object,Object>();
			for(Object[] info : syncDetails)
			{
				Row syncRow = new Row("ZRODataSyncDetails");
				Object newObjId = mf.idMap.get("ZDBDBObject_"+info[0]);
				Object newConnId = mf.idMap.get("ZRODataDataSource_"+info[1]);
				syncRow.set("OBJID",newObjId);
				syncRow.set("CONNECTIONID",newConnId);
				syncRow.set("SYNCSTATUS",info[2]);
				syncRow.set("LASTFETCHTIME",info[3]);
				mf.dao.addRow(syncRow);
				newObjIdvsNewConnId.put(newObjId,newConnId);
			}
			Iterator<Row> impRows = mf.dao.getRows("ZDBODataImportProps");
			while(impRows.hasNext())
			{
				Row row = impRows.next();
				Long objId = (Long)row.get(1);
				row.set("CONNECTIONID",newObjIdvsNewConnId.get(objId));
				mf.dao.updateRow(row);
			}
			DataAccess.update(mf.dao);
		}
	}
	
	private static ArrayList<Object[]> getODataSyncDetailsForOldDB(Long srcDbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetODataSyncDetailsForDB",new Object[][]{
			{"DBID",srcDbId}
		});
		return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(srcDbId));
	}
	
	/**
	 * A non-null MSACCESSDBID is remapped through "ZDBAccessDBInfo_", and rows without one are
	 * left alone. The commit runs even when no row changed.
	 */
	public static void updateMSAccessDBID(ZDBCopyDBOptions cpDBOpts, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		Iterator<Row> impRows = mf.dao.getRows("ZDBImportProps");
		while(impRows.hasNext())
		{
			Row row = impRows.next();
			Object oldDbId = row.get("MSACCESSDBID");
			if(oldDbId!=null)
			{
				row.set("MSACCESSDBID",mf.idMap.get("ZDBAccessDBInfo_"+oldDbId));
				mf.dao.updateRow(row);
			}
		}
		DataAccess.update(mf.dao);
	}
	
	/**
	 * A non-null WORKBOOKID is remapped through "ZDBWorkBookInfo_", in the same way as
	 * MSACCESSDBID.
	 */
	public static void updateWorkBookID(ZDBCopyDBOptions cpDBOpts, ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		Iterator<Row> impRows = mf.dao.getRows("ZDBImportProps");
		while(impRows.hasNext())
		{
			Row row = impRows.next();
			Object oldWorkBookId = row.get("WORKBOOKID");
			if(oldWorkBookId!=null)
			{
				row.set("WORKBOOKID",mf.idMap.get("ZDBWorkBookInfo_"+oldWorkBookId));
				mf.dao.updateRow(row);
			}
		}
		DataAccess.update(mf.dao);
	}
	
	/**
	 * Overwrites the stored secrets of every OData, cloud DB and web OAuth source row with the
	 * encrypted empty string. The source rows are kept, but none of the old credentials remain.
	 * One commit covers all three tables.
	 */
	public static void removePasswordsFromImportSources(ZDBMetaDataFetchUtil.MetaDataFetcher mf) throws Exception
	{
		Iterator<Row> oDataRows = mf.dao.getRows("ZRODataDataSource");
		while(oDataRows.hasNext())
		{
			Row row = oDataRows.next();
			row.set("ENCRYPTED_PASSWORD", EARUtil.encrypt(""));
			mf.dao.updateRow(row);
		}
		Iterator<Row> cloudDbRows = mf.dao.getRows("ZRCloudDBDataSource");
		while(cloudDbRows.hasNext())
		{
			Row row = cloudDbRows.next();
			row.set("ENCRYPTED_PASSWORD", EARUtil.encrypt(""));
			row.set("ENCRYPTED_REFRESHTOKEN", EARUtil.encrypt(""));
			mf.dao.updateRow(row);
		}
		Iterator<Row> webOAuthRows = mf.dao.getRows("ZRWebOAuthDetails");
		while(webOAuthRows.hasNext())
		{
			Row row = webOAuthRows.next();
			row.set("ENCRYPTED_ACCESSTOKEN", EARUtil.encrypt(""));
			row.set("ENCRYPTED_ACCESSTOKENSECRET", EARUtil.encrypt(""));
			mf.dao.updateRow(row);
		}
		DataAccess.update(mf.dao);
	}
}
