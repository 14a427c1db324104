/*
 * Struts action that turns a ZDBACTION request parameter into metadata operations: creating,
 * copying and trashing databases, restoring views, renaming objects, tables and columns, managing
 * folders, filters, formulas and report columns. The execute override handles a few actions itself
 * and passes every other action to the superclass, while executeInTxn holds the long if/else
 * dispatch for the rest. A branch ends in one of three ways: it writes the response itself and
 * returns null, it returns an ActionForward to another action URL, or it fills the shared hm map
 * or message string and falls through to WebViewAPI.sendResponse at the bottom. The static helpers
 * further down rename objects, tables and columns, carry a renamed column into stored formulas and
 * relationship join data, and wrap multi-step edits in ZDBPackageAccessUtil transactions.
 * Activity-log and audit-rule objects are read from request attributes at entry, and a branch adds
 * extra log details only when both are present.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZRSClientAPIRespConstructor;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenViews;
import com.adventnet.zoho.db.autogenviews.ZDBViewTemplate;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.copydb.ZDBBasicCopyDBTask;
import com.adventnet.zoho.db.copydb.ZDBCopyDBTask;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.data.DataViewController;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.data.ZDBNavigation;
import com.adventnet.zoho.db.data.ZDBSheetFilter;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.exportutil.ZDBExportAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.grid.ZDBGridAPI;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.home.ZDBHomeController;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.importutil.ImportBackUpZipController;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.integ.GDriveIntegHandler;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.rdb.RDBAction;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.report.ZDBReportAPI;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBPermissionConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.sqltable.UserQueryUpdater;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.za.GetDBDetailsAsJSON;
import com.adventnet.zoho.za.sheet.SheetViewController;
import com.adventnet.zoho.za.sheet.ZADataReqScanner;
import com.adventnet.zoho.za.sheet.ZDBVUDGrid;
import com.adventnet.zoho.za.vud.ZAVUDPermUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRPathUtil;
import com.zoho.reports.analytics.query.graph.ZRRelation;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.cache.ZRCacheProvider;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Implementing the constant interfaces lets the branches use shared constants such as
 * READONLY_PERMS without qualifying them.
 */
public class MetaDataAction extends TxnAction implements SQLQueryColConstants, ZDBSecurityConstants, ZDBMetaDataConstants, ZDBPermissionConstants
{
	private static Logger logger = Logger.getLogger(MetaDataAction.class.getName());
	/**
	 * Dispatches on ZDBACTION through one if/else chain. An action that matches no branch leaves
	 * hm and message null and reaches the final sendResponse with nothing to report.
	 */
	@Override
	public ActionForward executeInTxn(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The wrapper gives typed getters (required, optional, long, boolean) over the raw servlet
		// request. The raw request is still used where the servlet API itself is needed, such as
		// setAttribute and getParameter("GRIDID").
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		// Only RENAMEOBJECT and RESIZECOLUMN use this builder to send a JSON success body.
		ZRSClientAPIRespConstructor curReqClientResp = new ZRSClientAPIRespConstructor();
		String action = req.getRequiredParam("ZDBACTION");

		I18NMap i18n = I18NAPI.get(req);

		// message and hm are shared by every branch that falls through to the final sendResponse.
		// A branch that sets neither sends both as null.
		String message = null;
		HashMap hm = null;


		//this data would be used to set additional info in activity log db table
		ZAActivityLogInfo activityLogInfo = null;
		ZRAuditRule auditRule = null;
		// Both objects are optional request attributes. Every logging block below checks that both
		// are non-null before adding details, so a request with only one of them is never logged
		// here.
		if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
		}
		if (req.getAttribute("AUDITRULEOBJ") != null)
		{
			auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
		}

		// Checks that copying the source database is allowed before building the copy task, so a
		// denied request creates nothing. COPYDATA defaults to true when the parameter is absent.
		if(action.equals("CREATEDBFROMTEMPLATE"))
		{
			Long dbToCopy = req.getRequiredLongParam("DBTOCOPY");
			hm = new HashMap();

			ZDBSecurityAPI.checkIfDBCopyPermitted(dbToCopy, req);

			ZDBCopyDBTask cpDBTask = new ZDBBasicCopyDBTask(dbToCopy,req.getRequiredParam("DBNAME",50),req.getOptionalParameter("DESCRIPTION",250),req.getBooleanParam("COPYDATA", Boolean.valueOf(true)).booleanValue(),false);
			// The copy task returns the new database id, which the client reads from hm under
			// DBID.
			Long dbId = cpDBTask.execute(req);			
			hm.put("DBID", dbId);
		}
		else if (action.equals("CREATEDBFROMXMLTEMPLATE"))
		{
			// The import reads the uploaded cross-service XML through the request and gets the raw
			// response as well. Its returned id is reported as DBID, the same key used by the
			// other create actions.
			long zdbID = ImportBackUpZipController.importCrossServiceXmlForZROP(req, response);
			hm = new HashMap();
			hm.put("DBID", zdbID);
		}

		else if (action.equals("RESTOREVIEWS"))
		{
			// OBJIDS is iterated without a null check, so restoring requires at least one object
			// id. COLIDS, AGGFORMIDS and RELIDS are optional and are skipped when absent.
			String[] objIds = req.getParameterValues("OBJIDS");
			String[] colIds = req.getParameterValues("COLIDS");
			String[] FormulaIds = req.getParameterValues("AGGFORMIDS");
			String[] relIds = req.getParameterValues("RELIDS");
			Set<Long> relIdSet= new HashSet();
			Set<Long> formulaIdSet = new HashSet();
			Set<Long> allObjSet = new HashSet();
			Set<String> allObjSrtSet = new HashSet();
			Long dbId = req.getRequiredLongParam("DBID");			
			RptSQLAdapter adapter = new RptSQLAdapter(dbId);
			// The helper returns two maps by position. Index 0 maps each object to the objects it
			// depends on. Index 1 maps each object to a property list whose first element is read
			// below as a status flag.
			List<Object> mapResultList = ZDBTrashUtil.generateFlatViewDependenciesAndObjPropsForDB(dbId, req);
			Map<Long, Set<Long>> flatDependencyMap = (Map<Long, Set<Long>>) mapResultList.get(0);
			Map<Long, List<Long>> objPropMap = (Map<Long, List<Long>>) mapResultList.get(1);
			// With the "ALL" mode this gives, for each object, the parents it depends on. The loop
			// below uses it to check that shared parents are still readable before anything is
			// restored.
			Map<Long, Set<Long>> allDependencyMap= ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALL");
			String sql = null;
			if(relIds != null)
			{
				for(String rel : relIds)
				{
					relIdSet.add(Long.parseLong(rel));
				}
			}
			if(FormulaIds != null)
			{
				for(String fid : FormulaIds)
				{
					formulaIdSet.add(Long.parseLong(fid));
				}
			}
			// Each requested object is recorded both as a string (for the batch metadata calls)
			// and as a Long (for the property updates), and the caller's permission on it is
			// checked before any data changes.
			for (String objStr : objIds)
			{
				Long objId = Long.parseLong(objStr);
				allObjSrtSet.add(objStr);
				allObjSet.add(objId);
				ZDBTrashUtil.checkEntityPermissions(objId, req);
				

				Set<Long> parentSet = allDependencyMap.get(objId);
				for(Long parent : parentSet)
				{
					List<Long> props = objPropMap.get(parent);
					// A parent whose first property is 1 (the value this branch later writes for
					// restored objects) must still be readable by the caller. If it is not, the
					// whole restore stops with SHARED_PARENT_REVOKED_CANT_RESTORE before any
					// update.
					if (props.get(0) == 1 && !ZDBSecurityAPI.isOperationAllowed(parent, req, "CANREAD"))
					{
						throw new ZDBException(ZDBCommonErrorCodes.SHARED_PARENT_REVOKED_CANT_RESTORE, null,
								null);
					}
				}
			}

			// The name-duplicate check runs first so that a clash aborts the restore before
			// folders, dashboards or the views themselves are touched. The deduplicated id set is
			// used, so an id repeated in OBJIDS is processed once.
			ZDBMetaDataAPI.checkNameDuplicates(dbId,allObjSrtSet.toArray(new String[allObjSrtSet.size()]));
			ZDBMetaDataAPI.updateFolderDet(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
			ZDBMetaDataAPI.checkAndUpdateInDashboardConfig(allObjSrtSet.toArray(new String[allObjSrtSet.size()]),dbId, req);
			ZDBMetaDataAPI.restoreMultipleViews(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req, true);
			// Unlike the calls above, snapshots receive the raw OBJIDS array rather than the
			// deduplicated set.
			ZDBMetaDataAPI.restoreSnapshots(objIds, dbId, req);
			// Marking every restored object with 1 in the shared property map makes the
			// "ALLDELETED" dependency map computed next treat them as restored, which
			// tryRestoreDependentsIfExistsOnObjRestore relies on.
			for(Long objId : allObjSet){
				List<Long> props = objPropMap.get(objId);
				props.set(0, new Long(1));
			}
			Map<Long, Set<Long>> deletedDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap,"ALLDELETED");
			// Column ids are grouped by parent view so that permission is checked once per parent
			// and recoverColumns handles each parent's columns in one call.
			if(colIds != null){				
				HashMap<Long, Set<Long>> parToColIdMap = ZDBMetaDataAPI.createParentIdToColIdMapping(colIds, dbId);
				Iterator iter = parToColIdMap.keySet().iterator();
				while (iter.hasNext()) 
				{
					Long parentId = (Long) iter.next();
					ZDBTrashUtil.checkEntityPermissions(parentId, req);
					Set<Long> columnIds = parToColIdMap.get(parentId);
					Long[] columnIdsArr = new Long[columnIds.size()];
					columnIdsArr = (Long[]) columnIds.toArray(columnIdsArr);
					ZDBMetaDataUtil.recoverColumns(req, dbId, parentId, new ArrayList(columnIds));
				}				
			}

			// After relations are restored, the aggregate formulas that depend on them are looked
			// up with the SYSDELETED status values and added to formulaIdSet, so the formula block
			// below restores them together with any ids the client sent.
			if(!relIdSet.isEmpty()) {
				/*  for relationShips restoring  */	
				ZDBTrashUtil.checkValidityAndRestoreRelationShips(relIdSet, dbId, req, "ALLDELETED");
				List<String> typeParams = ZDBTrashUtil.getStatusAndSysDeletedValueForType("SYSDELETED");
				sql = SQLQueryAPI.getSQLString("GetRelationsChildDependentAggFormulas",new Object[][] {
					{"RELIDS",relIdSet.toArray()},
					{"STATUS", typeParams.get(0)},
					{"SYSTEMDELETED",typeParams.get(1)}});

				formulaIdSet.addAll(SQLQueryAPI.getAsList(sql,1,adapter));
			}


			/* For Aggregate Function Restoring*/
			if(!formulaIdSet.isEmpty()) {
				// Each result row holds the formula id at index 0 and its parent view id at index
				// 1. The parent is permission-checked, its config is marked modified and its
				// column names are rechecked before the formula status is set to 1 with the
				// current time.
				sql = SQLQueryAPI.getSQLString("ZDBAggFormulaParentId", new Object[][]{{"FORMULAIDS",formulaIdSet.toArray()}});
				ArrayList<Object[]> FormulaList = SQLQueryAPI.getAsListOfArray(sql,adapter);
				for(Iterator it =  FormulaList.iterator(); it.hasNext();)
				{
					List<Long> parentObjList = new ArrayList();
					Object[] tempObj = (Object[]) it.next();
					ZDBTrashUtil.checkEntityPermissions(((Long) (tempObj[1])), req);
					ZDBCacheAPI.setConfigModified((Long) (tempObj[1]), req);
					ZDBMetaDataAPI.checkColumnNameChanges_aggFormula((Long) (tempObj[0]), ((Long) (tempObj[1])), dbId, req);
					ZDBAggregateFormula.statusUpdateAggregateFormulaByID(new Object[] { tempObj[0] }, 1, 0, System.currentTimeMillis());
				}
			}

			// Runs after objects, columns, relations and formulas are back, so dependents are
			// judged against the updated property map. The DB config and DDL are then marked
			// modified and query tables on the restored views are flagged for refresh.
			ZDBTrashUtil.tryRestoreDependentsIfExistsOnObjRestore(allObjSet, dbId, req,deletedDependencyMap, objPropMap);
			ZDBCacheAPI.setDBConfigAndDDLModified(dbId, req);
			ZDBMetaDataAPI.setNeedsRefreshForQTs(allObjSrtSet.toArray(new String[allObjSrtSet.size()]), dbId, req);
			response.getWriter().println(i18n.g("zrpt.common.restore.success"));

			return WebViewAPI.sendResponse(request, response, true, message, hm);
		}
		else if(action.equals("TRASHRESTORE"))
		{

			String[] objIds = req.getParameterValues("OBJIDS");
			Long dbId = req.getRequiredLongParam("DBID");
			// restoreTrashView receives the null hm and its result is tested for null. Only a null
			// result prints the success text and logs the view names; a non-null map is returned
			// to the client through sendResponse.
			hm = ZDBTrashUtil.restoreTrashView(req,hm,objIds,dbId);
			if(hm == null){
				response.getWriter().println(i18n.g("zrpt.common.restore.success"));

				// logging view restore in activity log
				if (activityLogInfo != null && auditRule != null)
				{
					// View names are read with the same OBJIDS array so the activity log records
					// names rather than bare ids.
					String sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][]{{"OBJIDS",objIds}});
					ArrayList viewNames =SQLQueryAPI.getAsList(sql,1,new RptSQLAdapter(dbId));
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", viewNames);				
				}
			}
			return  WebViewAPI.sendResponse(request, response, true, message, hm);
		}

		else if(action.equals("CREATEDBFROMSCRATCH"))
		{
			// Requires a logged-in user before an empty database is created with the same fixed
			// service name that CREATEDBFROMENTERDATA uses.
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			hm = new HashMap();
			Long dbId = ZDBMetaDataAPI.createEmptyDB(req.getRequiredParam("DBNAME",50),req.getOptionalParameter("DESCRIPTION",250),false,"zdbintegreports",req);
			hm.put("DBID", dbId);

		}
		
		else if(action.equals("CREATEREMOTECONNECTION")) //No I18N
		{
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			hm = new HashMap();
			DataObject dao = new WritableDataObject();			
			String userDBName=req.getParam("RDBNAME","");
			String hostName=req.getRequiredParam("HOST");
			String port=req.getOptionalParameter("PORT",5);
			String userName=req.getRequiredParam("USERNAME");
			String passWord=req.getRequiredParam("PASSWORD");
			String instanceName=req.getParam("INSTANCENAME","");
			String sid=req.getParam("SID","");
			Integer serviceName=req.getRequiredIntParam("SERVICENAME");
			Integer dbtype=Integer.valueOf(req.getParam("DBTYPE")); //No I18N			
			Boolean usessl = req.getRequiredBooleanParam("USESSL");
			Long zuId = ZDBSecurityAPI.getZUID();
			
			long createTime=System.currentTimeMillis();
			// The local database name falls back to the SID when RDBNAME is empty, e.g. RDBNAME ""
			// and SID "ORCL" gives "ORCL".
			String dbName= userDBName.equals("")?sid:userDBName;
			String description = req.getOptionalParameter("DESCRIPTION",250);
			String table_array_string = req.getRequiredParam("TABLEARRAY");
			boolean isPublic=false;
			// The service name is a fixed value, so whether the quota check and the resource
			// updates below run depends only on what INTEGSERVICELIST contains.
			String service = "zdbintegremotedb"; //No I18N
			
			Object[] conDet = RemoteDBAPI.getConnectionDetails(req);
			RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
			mdf.checkConnection();
			
			// Services outside the integration list must be allowed to create a new database.
			if (!ZDBMetaDataAPI.INTEGSERVICELIST.contains(service)) {
				ZDBPaymentAPI.isNewDBAllowed(zuId, true, req);
			}

			// validateDBName returns the name that is stored, and its result replaces dbName, so
			// the name reported in hm under ZDBNAME is the validated one.
			dbName = ZDBMetaDataUtil.validateDBName(dbName,zuId,true);

			// The database row, its default folder and its dynamic property column are collected
			// in one DataObject and written together by ZDBPersistenceUtil.add.
			Object dbId = ZDBMetaDataUtil.addDatabaseDetails(dao,dbName,description,isPublic,service,zuId);
			ImportDataController.createDefaultFolder(req, dbId, dao);
			ZDBMetaDataUtil.addDBPropDynamicColumn(dao, dao.getFirstValue("ZDBDatabase", "ID"));
			ZDBPersistenceUtil.add(dao);
			
			// The id is read back from the DataObject after it is persisted and is used from here
			// on for the data source, properties, resources and tables.
			Long dbIdasLong = (Long) dao.getFirstValue("ZDBDatabase", "ID");
			// PORT is parsed with Integer.parseInt, so this step fails with NumberFormatException
			// when PORT is missing or not numeric.
			Long conIdasLong = ZRCloudDBAPI.createCloudDBDataSource(dbIdasLong, serviceName, dbtype, hostName, 
					sid, instanceName, Integer.parseInt(port), userName, passWord, userDBName, usessl, createTime, zuId);
			
			AdminAction.addDBProps("zdb.system.table", "true", dbIdasLong, req); //No I18N
			
			if (!ZDBMetaDataAPI.INTEGSERVICELIST.contains(service)) {
				// Update the user's database count and the database resources.
				ZRResource.updateUserDBCount(1, zuId);
				ZRResource.updateDBResource(new Object[][] {}, dbIdasLong);
			}
			
			// Creates the chosen remote tables from TABLEARRAY using the connection details tested
			// above, and returns their details to the client under TABLES.
			JSONArray tables = RDBAction.createRemoteTables(dbIdasLong, table_array_string, conDet, req);
			
			hm.put("DBID", dbIdasLong); //No I18N
			hm.put("CONID", conIdasLong); //No I18N
			hm.put("ZDBNAME", dbName); //No I18N
			hm.put("SERVICENAME", serviceName); //No I18N
			hm.put("RDBNAME", userDBName); //No I18N
			hm.put("TABLES", tables); //No I18N			
		}
		else if(action.equals("CREATEDBFROMENTERDATA"))
		{
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			hm = new HashMap();
			Long dbId = ZDBMetaDataAPI.createEmptyDB(req.getRequiredParam("DBNAME",50),req.getOptionalParameter("DESCRIPTION",250),false,"zdbintegreports",req);
			// ENTERDATA tells the client to continue into data entry for the new, empty database.
			hm.put("ENTERDATA", true);
			hm.put("DBID", dbId);

		}

		else if(action.equals("COPYDATABASE"))
		{
			// The thread-local value is saved before switching to the user's organization domain
			// and is restored in finally, so later work on the same thread is not left in the
			// copied database's domain.
			Object oldThreadLocal = null;
			try {
				oldThreadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
				Long zuId = req.getZUID();
				Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
				// The org-creation permission check runs only when getIfZsoIdExist returns the
				// value -9753L.
				if (zsoId.longValue() == -9753L) {
					ZDBServiceOrgAPI.throwExcepIfUserNotAllowedToCreateOrg(zuId, req, ZASolutionUtil.getCurrentZASolution().getZAID());
				}
				APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
				//After setting the thread local, execute the handleFirstSignIn method
				
				String newlyCreatedOrgUserReq = (String)req.getAttribute("Newly_Created_Org_UserReq");
				if(newlyCreatedOrgUserReq != null && "true".equals(newlyCreatedOrgUserReq)) {
					request.setAttribute("handleFirstSignin",true);
					ZDBHomeController.handleFreshUsers(request);
				}
				
				// This attribute is set before the copy task runs so that the copy is allowed to
				// change date column types.
				req.setAttribute("dateTypeChangeAllowed", true); // No i18n
				// The name is validated before any copy work, so a name clash fails fast. The copy
				// task receives the same DBNAME again below.
				ZDBMetaDataUtil.validateDBName(req.getRequiredParam("DBNAME",50),Long.valueOf(req.getZUID()));
				logger.log(Level.INFO, "copydb name check at the beginning was successfull");
				hm = new HashMap();
				Long dbToCopy = req.getRequiredLongParam("DBTOCOPY");
				
				ZDBSecurityAPI.checkIfDBCopyPermitted(dbToCopy, req);
				
				boolean isRemoteDB =  RemoteDBAPI.isRemoteDB(dbToCopy, req);
				// A remote source database never copies data, whatever COPYDATA says. For other
				// databases COPYDATA defaults to true.
				boolean copyData = isRemoteDB ? false : req.getBooleanParam("COPYDATA", Boolean.valueOf(true)).booleanValue();
				boolean copyWithImportSource = req.getBooleanParam("COPY_WITH_IMPORT_SOURCE", false);

				ZDBCopyDBTask cpDBTask = new ZDBBasicCopyDBTask(dbToCopy,req.getRequiredParam("DBNAME",50),req.getOptionalParameter("DESCRIPTION",250),copyData,false, copyWithImportSource);
				Long dbId = cpDBTask.execute(req);
				hm.put("NEWDBID", dbId);


				if (activityLogInfo != null && auditRule != null)
				{
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "NEWDBID", dbId);
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "SRCDBNAME", ZDBCacheAPI.getDBConfig(dbToCopy, req).getDBName());
				}

				// Remote sources also get their connection mapping copied to the new database plus
				// the USE_CUS_FORM_EXPR property, so the copy points at the same remote
				// connection.
				if (RemoteDBAPI.isRemoteDB(dbToCopy, req)) { 
					Object[] conMapDet = RemoteDBAPI.getDBConnectionMapDetails(dbToCopy);
					Long conId = (Long) conMapDet[0];
					ZDBMetaDataAPI.copyRemoteConnectionDetails(conId,dbId);
					// Remote DB specific property.
					AdminAction.addDBProps("USE_CUS_FORM_EXPR", "true", dbId, req);
				}
				response.getWriter().println("Successfully Copied");

				// Marking the copy as a template is offered only when the current user's ZUID
				// equals SHAREINFONAMESPACE parsed as a long, and only when MAKEDBASTEMPLATE is
				// true.
				if(ZDBSecurityConstants.SHAREINFONAMESPACE != null && Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE) == ZDBSecurityAPI.getZUID().longValue()) {
					boolean dbAsTemplate = req.getBooleanParam("MAKEDBASTEMPLATE", false);
					if(dbAsTemplate) {
						ZDBMetaDataUtil.makeDBAsTemplate(dbId);
					}
				}
				// Only copies that include data are queued for SRL data generation, at medium
				// priority.
				if(copyData) {
					SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
				}
			} catch(Exception exe) {
				throw exe;
			}
			finally {
				try {
					// Any error while restoring the thread-local is swallowed, so it cannot
					// replace an exception already thrown by the copy.
					APIFactoryProvider.getThreadLocalAPI().setThreadLocal(oldThreadLocal);
				} catch(Exception e) {
					// Do nothing
				}
			}
		}

		else if(action.equals("EXPORTALLDATA")){
			Long zuId = req.getZUID();
			// The export is only queued here. The client gets a plain-text confirmation and later
			// fetches the links through EXPORTALLDATATOUSER.
			ZDBMetaDataAPI.initiateExortAllDataRequest(zuId);
			response.setHeader("Content-Type", "text/plain");
			response.getWriter().println(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.exportalldata_successfully_add"));			
			return null;
		}
		else if(action.equals("BACKUPRESTOREREQUEST")){
			Long dbId = req.getRequiredLongParam("DBID");
			Long objId = req.getRequiredLongParam("OBJID");
			Long timeOfBackupNeeded = req.getRequiredLongParam("BACKUPNEEDEDTIME");
			// Only the database owner may ask for a backup restore. The object id and the
			// requested backup time are passed on, and the request is queued rather than performed
			// here.
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.trash_db"));
			ZDBMetaDataAPI.initiateBackupRestorationRequest(objId,dbId,req,timeOfBackupNeeded);
			response.setHeader("Content-Type", "text/plain");
			response.getWriter().println(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.backupdata_successfully_add"));			
			return null;
		}
		else if(action.equals("EXPORTALLDATATOUSER")){
			Long zuId = req.getZUID();
			JSONObject jobj = ZDBExportAPI.getExportLinksAsJsonObject(zuId, req);
			response.setHeader("Content-Type", "application/json");   
			response.getWriter().println(jobj);			
			return null;
		}

		else if(action.equals("DELETEALLDATA")){
			Long zuId = req.getZUID();
			// Queues deletion of all the user's data and answers with plain text. Like the other
			// queueing actions it returns null instead of using sendResponse.
			ZDBMetaDataAPI.initiateDeleteAllDataRequest(zuId);
			response.setHeader("Content-Type", "text/plain");   
			response.getWriter().println( I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.deletealldata_successfully_add"));			
			return null;
		}
		else if(action.equals("MOVEDBTOTRASH"))
		{
			Long dbId = req.getRequiredLongParam("DBID");
			// The owner check runs before deleteDB, whose last argument is true. The success
			// message is then sent by the final sendResponse.
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.trash_db"));
			ZDBMetaDataAPI.deleteDB(dbId,  req, true);
			message=I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.successfull_del_db");
		}
		else if(action.equals("UNSUBSCRIBEWORKSPACE"))
		{
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBSecurityAPI.unsubscribeWorkspace(dbId, req);
		}
		else if ("MOVEOBJECTTOTRASH".equals(action)) {

			Long objId = req.getRequiredLongParam("OBJID");
			// The database id is resolved from the view before permission checks, because the
			// remote-database test and the same-database check on OBJIDS both need it.
			Long dbId = ZDBMetaDataAPI.getDBIdForView(objId, req);
			ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.for_del_obj"));
			ViewConfig vc = null;
			Boolean skipSystemTableCheck = false;
			Boolean isGDriveResource = false;
			// Failures while loading the config or its schedule set are swallowed, which leaves
			// both flags false. When index 2 of the schedule set equals "GINTEG", the view is
			// treated as a Google Drive resource and the system-table checks are skipped.
			try {
				vc = ZDBCacheAPI.getConfig(objId, req);
				
				//Setting the View Name to Activity Logs
				if (activityLogInfo != null && auditRule != null)
				{
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAME", vc.getDisplayName());				
				}
				
				
				Object[] impprops = vc.getScheduleSet();
				skipSystemTableCheck = impprops[2].equals("GINTEG");
				isGDriveResource = impprops[2].equals("GINTEG");
			} catch(Exception ex) {}
			// Remote-database objects and GINTEG resources skip these guards. For other objects,
			// snapshot tables and system objects cannot be moved to trash.
			if(!RemoteDBAPI.isRemoteDB(dbId, req) && !skipSystemTableCheck)
			{
				// Snapshot tables can't be moved to trash
				if (vc.isSnapshotTable()){
					throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_REMOVAL, new Object[] { vc.getDisplayName() },null);
				}
				DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_REMOVAL);
			}
			String objIdsParam = req.getParameter("OBJIDS");
			// OBJIDS is an optional comma-separated list, e.g. "11,12" gives {11, 12}. When it is
			// present, every id must belong to the same database as OBJID.
			long[] objIds = ZDBParseUtil.splitAsLong(objIdsParam, ",", "OBJIDS");
			
			APIFactoryProvider.getZRGeneralUtil().setZRAuditLogEvent(req, objId, objIds, dbId);

			hm = new HashMap();
			// CHECKVIEWDEP decides whether moveObjectToTrash checks dependent views, and the
			// outcome is returned in hm.
			boolean checkViewDep = req.getRequiredBooleanParam("CHECKVIEWDEP");

			if(objIds != null)
			{
				ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(objIds, dbId, req);
			}
			ZDBMetaDataAPI.moveObjectToTrash(objId,hm,checkViewDep,objIdsParam,req,skipSystemTableCheck,false);//can check view dep
			// For Google Drive resources the remote resource is deleted, then the
			// push-notification entry (kept in the share namespace) and the stored document info
			// are removed. Each delete runs in its own new transaction.
			if(isGDriveResource)
			{
				GDriveIntegHandler.deleteresourceinGDrive(req,objId,req.getZUID());
				String sql = SQLQueryAPI.getSQLString("DeletePushNotificationEntry", new Object[][]{{"VIEWID",objId}});
				SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID), new NewTxnAndSqlLogBinDets(false));
				sql = SQLQueryAPI.getSQLString("DeleteGDocInfo", new Object[][] {{"VIEWID", objId}});
				SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
			}
		}

		else if(action.equals("DELETEFOLDERANDVIEWS"))
		{
			Long folderId = req.getRequiredLongParam("FOLDERID");
			Long dbId = req.getRequiredLongParam("DBID");
			// The folder must belong to the given database, and checkDefaultFolder runs before
			// anything is moved.
			ZDBNavigation.checkValidFolderInDB(folderId,dbId);
			ZDBNavigation.checkDefaultFolder(folderId,dbId);
			String sql = SQLQueryAPI.getSQLString("ZDBGetFolderDetails", new Object[][] {
					{ "FOLDERID", folderId}});
			// Index 1 of the folder details row is the folder name that is written to the activity
			// log.
			Object[] arr = SQLQueryAPI.getFirstResultAsArray(sql,null);
			if (activityLogInfo != null && auditRule != null)
			{
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "FOLDERNAME", arr[1]);				
			}
			// Group members are allowed without the owner check. Everyone else must own the
			// database to delete a folder with its views.
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.for_del_folder"));				
			}
			hm = new HashMap();
			ZDBMetaDataAPI.moveFolderAndViewsToTrash(folderId,dbId, hm, req);

		}
		else if (action.equals("DELETESELECTEDVIEWS")) {
			String objIdsStr = req.getRequiredParam("OBJIDS");
			Long dbId = req.getRequiredLongParam("DBID");
			hm = new HashMap();
			ZDBMetaDataAPI.deleteSelectedViews(req, objIdsStr, dbId, hm);
			//Setting the View Name to Activity Logs
			if (activityLogInfo != null && auditRule != null)
			{
				// OBJIDS is split on commas and each id's display name is looked up from the view
				// config so the log lists names, e.g. "5,9" gives two names.
				String[] objIds = objIdsStr.split(",");
				String resourceName[] = new String[objIds.length];
				for(int i = 0;i<objIds.length;i++){
					Long objId = Long.parseLong(objIds[i]); 
					resourceName[i] = ZDBCacheAPI.getConfig(objId, req).getDisplayName() ;
				}				
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "VIEWNAMES", resourceName);
			}
		}
		else if(action.equals("GETPARENTTABLECOLNFO"))
		{
			try {
				Long objId = req.getRequiredLongParam("OBJID");
				// The relation column details are streamed straight to the response writer. Any
				// failure is logged and turned into a failure JSON instead of being thrown.
				response.setHeader("Content-Type", "application/json; charset=UTF-8");
				ZDBMetaDataUtil.constructRelTableColDetails(objId,req,response.getWriter());
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in GETPARENTTABLECOLNFO request: ",e);
				ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
			}
			return null;
		}
		else if(action.equals("SAVEASNEWVIEW"))
		{
			// getConfigForModification reads the view being edited from the request. Save-as
			// permission is checked on that view before the copy is made.
			ViewConfig vc = ZDBCacheAPI.getConfigForModification(req);
			ZDBSecurityAPI.validateSaveAsPermission(vc.viewId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.save_as_new"));
			ReportViewConfig rvc = (ReportViewConfig) ZDBMetaDataAPI.saveAsNewView(vc,req);
			// The per-user against shared column settings of the source view are copied onto the
			// new report before its grid script is generated.
			rvc.setUserVsSharedCols(vc.getUserVsSharedCols(req));
			response.setHeader("Content-Type", "application/json; charset=UTF-8");       
			// The grid script is sent as a JSON attachment with a fixed file name.
			// X-Download-Options noopen stops Internet Explorer from opening the download in
			// place.
			response.setHeader("Content-Disposition", "attachment; filename=test.txt;");
			response.setHeader("X-Download-Options", "noopen");//For IE Browser
			response.getWriter().println(ZDBReportAPI.getReportGridJS(rvc,new ZDBGridRequest(req,null)));
			return null;
		}
		else if(action.equals("ENTERDATA"))
		{
			hm = new HashMap();
			Long dbId = req.getRequiredLongParam("DBID");
			// Only the database owner may create a table with entered data. saveNewTableWithData
			// gets the raw request and response and fills hm.
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.api.to_create_table"));	
			ZDBMetaDataAPI.saveNewTableWithData(request,response,dbId,hm,true);
		}
		else if(action.equals("NEXTOBJECT"))
		{
			hm = new HashMap();
			Long dbId = req.getRequiredLongParam("DBID");
			// Suggests the next free object name for the database, so the client can prefill a
			// create dialog.
			hm.put("NEXTOBJNAME", ZDBMetaDataUtil.getNextObjectName(dbId, req));
			hm.put("DBID", dbId);
		}

		else if(action.equals("LOADTEMPLATEINTODB"))
		{
			//Loads the ZDB templates into the DB. Allowed only for ZDB admin users.
			ZDBCommonExceptionAPI.throwIfNotZDBAdminUser(req.getZUID());
			// Runs only after the admin check above passes, and answers with plain text instead of
			// sendResponse.
			ZDBImportAPI.populateTemplateFiles(req);
			response.getWriter().println("Loaded the templates!!");
			return null;
		}

		else if(action.equals("RENAMEOBJECT"))
		{
			try 
			{
				hm = new HashMap();
				renameObject(req, hm);
				// The map filled by renameObject (name, description and design modification time)
				// becomes the JSON success body. Any failure is logged and sent as failure JSON.
				JSONObject copySuccess = new JSONObject(hm);
				response.setHeader("Content-Type", "application/json; charset=UTF-8");       
				curReqClientResp.success(copySuccess,response,request);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in RENAMEOBJECT request: ",e);
				ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
			}
			return null;				
		}
		else if(action.equals("RENAMETABLEOBJECT"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			String rdbTabName=req.getRequiredParam("RDBTABLENAME",100);
			String rdbSchemaName=req.getParam("RDBSCHEMANAME",null);
			String remoteTableName=rdbTabName;
			if(rdbSchemaName!=null){
				remoteTableName=rdbSchemaName+"__SEPARATOR__"+rdbTabName;
			}
			// Builds the stored remote name, e.g. schema "s" and table "t" give
			// "$#s__SEPARATOR__t$#", and on-premise builds add "_" and the database id, giving
			// "$#s__SEPARATOR__t$#_42". Without a schema it is "$#t$#".
			remoteTableName="$#"+remoteTableName+"$#"+(ZDBUtil.IS_ONPREMISE_BUILD
		             ? "_" + ZDBCacheAPI.getConfig(objId, req).getDBID()	: "");
			Long modTime= System.currentTimeMillis();
			hm = new HashMap();
			// The display name is set to the bare remote table name before the stored table name
			// is replaced with the marked form.
			SQLQueryAPI.executeUpdate("ZDBUpdateViewDispName", new Object[][]{{"DISPLAYNAME",rdbTabName},{"OBJID",objId}},new RptSQLAdapter(objId));
			renameTableObject(objId, remoteTableName,modTime, hm, req);				
		}

		else if(action.equals("RENAMECOLNAME"))
		{
			hm = new HashMap();
			renameColumn(req, hm);				
		}
		else if(action.equals("EDITDBDETAILS"))
		{
			hm = new HashMap();
			// EDITDBDETAILS changes both name and description, while EDITDBDESC passes onlyDesc
			// true and changes the description only.
			updateDBDetails(req, hm, false);				
		}
		else if(action.equals("EDITDBDESC"))
		{
			hm = new HashMap();
			updateDBDetails(req, hm, true);				
		}
		else if (action.equals("SAVEREPORT"))
		{
			ReportViewConfig rvc = (ReportViewConfig) ZDBCacheAPI.getConfigForModification(req);
			// Index 9 of the view details is passed to the save-permission check together with the
			// view id.
			ZDBSecurityAPI.validateSaveViewPermission(rvc.viewId, (Long) rvc.viewDet[9],req,  " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_save_rpt"));
			ZDBReportAPI.saveReport(rvc,req,response);
			return null;
		}

		else if(action.equals("SETASCACHED"))
		{
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_cash_detail"));
			Boolean cache = req.getRequiredBooleanParam("CACHE");
			// Updates the cache flag with the current time and sends no response body. Only the
			// database owner may change it.
			SQLQueryAPI.executeUpdate("ZDBUpdateCacheStatus",new Object[][]{ {"DBID",dbId},{"CACHE",cache},{"MODTIME",Long.valueOf(System.currentTimeMillis())}},null);
			return null;
		}

		else if(action.equals("ZDBFILTER_NEW") || action.equals("ZDBFILTER_SAVEAS")){
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"),req);
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			// NEW and SAVEAS share this code and differ only in the error text. saveFilter is
			// called with true here, whereas ZDBFILTER_SAVE passes false.
			String msg = action.equals("ZDBFILTER_NEW") ? "zrpt.metadata.throw_exception.to_create_filter": "zrpt.metadata.throw_exception.to_save_filter";
			ZDBSecurityAPI.validateIfOperationAllowed(req.getRequiredLongParam("OBJID"), req,"CANREAD", " "+I18NAPI.getValForRequest(req, msg));

			// The simple filter is put on the servlet request before setFilterInfo builds the map
			// that is saved.
			request.setAttribute("FILTERDETAILS",ZDBSheetFilter.getSimpleFilter(req));
			
			HashMap filterInfo = ZDBSheetFilter.setFilterInfo(req, vc);
			
			ZDBSheetFilter.saveFilter(filterInfo,true);
			// The saved filter's id (key "ID") and name (key "NA") are appended to the forward
			// URL, e.g. "&FILTERID=7&FILTERNAME=Q1".
			String addParam = "&FILTERID="+filterInfo.get("ID")+"&FILTERNAME="+filterInfo.get("NA");
			return getFilterFoward(req,addParam,vc);

		}
		else if(action.equals("ZDBFILTER_SAVE")) {

			// Saving an existing filter first checks that the filter belongs to the caller. The
			// view's config is also marked modified so the saved filter is picked up.
			ZDBSheetFilter.authorizeFilterAgainstOwnerZUID(req);
			
			Long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			ZDBSecurityAPI.validateIfOperationAllowed(objId, req, "CANREAD",  " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_save_filter"));

			request.setAttribute("FILTERDETAILS",ZDBSheetFilter.getSimpleFilter(req));
			HashMap filterInfo = ZDBSheetFilter.setFilterInfo(req, vc);
			
			ZDBSheetFilter.saveFilter(filterInfo,false);
			String addParam = "&FILTERID="+filterInfo.get("ID")+"&FILTERNAME="+filterInfo.get("NA");
			
			ZDBCacheAPI.setConfigModified(objId, req);
			return getFilterFoward(req,addParam,vc);
		}
		else if(action.equals("ZDBFILTER_RENAME")){

			ZDBSheetFilter.authorizeFilterAgainstOwnerZUID(req);
			
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"),req);
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			ZDBSecurityAPI.validateIfOperationAllowed(req.getRequiredLongParam("OBJID"), req, "CANREAD",  " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_rename_filter"));

			// Rename and delete check filter ownership and read access, then answer with a
			// localized plain-text message instead of forwarding.
			ZDBSheetFilter.renameFilter(ZDBSheetFilter.setFilterInfo(req, vc));
			response.getWriter().println(I18NAPI.getValForRequest(req, "zrpt.common.toolbar.filter.successmsg.js.renameSuccess"));
			return null;

		}
		else if(action.equals("ZDBFILTER_DELETE")){
			ZDBSheetFilter.authorizeFilterAgainstOwnerZUID(req);
			
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"),req);
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			ZDBSecurityAPI.validateIfOperationAllowed(req.getRequiredLongParam("OBJID"), req, "CANREAD",  " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_del_filter"));

			ZDBSheetFilter.deleteFilter(ZDBSheetFilter.setFilterInfo(req, vc));
			response.getWriter().println(I18NAPI.getValForRequest(req, "zrpt.metadata.filter.deleted"));
			return null;

		}

		else if(action.equals("ZDBFILTER_LIST")){
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"),req);
			HashMap<String,Object> filterInfo = ZDBSheetFilter.setFilterInfo(req, vc);			
			Long dbId = (Long)filterInfo.get("DBID");			
			// The caller's ZUIDs for the filter's database are passed to the list builder together
			// with the filter info.
			ArrayList ownerZUIDs = ZDBSecurityAPI.getCurrentUsersZUIDs(dbId, req);


			response.getWriter().println(ZDBSheetFilter.getFilterListAsJS(filterInfo,ownerZUIDs,req));
			return null;
		}
		else if(action.equals("ZDBFILTER_APPLY")){
			ZDBSheetFilter.authorizeFilterAgainstOwnerZUID(req);
			
			ViewConfig vc = ZDBCacheAPI.getConfig(req.getRequiredLongParam("OBJID"),req);
			HashMap filterInfo = ZDBSheetFilter.setFilterInfo(req, vc);
			// REFRESHDATAONLY is added so the forwarded data view reloads only its rows with the
			// applied filter.
			String addParam = "&REFRESHDATAONLY=true&FILTERID="+filterInfo.get("ID")+"&FILTERNAME="+filterInfo.get("NA");
			ZDBSheetFilter.setFilterInfoAsAttribute(req, vc);
			return getFilterFoward(req,addParam,vc);
		}

		else if(action.equals("DELETEALLROWS") )
		{
			hm = new HashMap();
			// Deleting all rows needs CANDELETEALL, while DELETEFILTEREDROWS accepts either
			// CANDELETE or CANDELETEALL.
			String[] operations = { "CANDELETEALL" };
			boolean checkDep=deleteRows(hm, req, operations, false, request);
			// Without a dependency check the rows are gone, so the grid is forced to sync and
			// reloads with cleared caches. With CHECKDEP true the branch falls through and hm goes
			// to the client through sendResponse.
			if(!checkDep){
				request.setAttribute("__VWFORCEDSYNC", "true");
				String url = getForwardUrl(request)+ "&REFRESHDATAONLY=true&CLEARCACHEANDROWS=true";
				return new ActionForward(req.getReportsContextName() + url);
			}			 
		}

		else if(action.equals("DELETEFILTEREDROWS"))
		{
			hm = new HashMap();
			String[] operations = { "CANDELETE", "CANDELETEALL" };
			boolean checkDep=deleteRows(hm, req, operations, true, request); 
			if(!checkDep){
				request.setAttribute("__VWFORCEDSYNC", "true");
				String url = getForwardUrl(request)+ "&REFRESHDATAONLY=true&CLEARCACHEANDROWS=true";
				return new ActionForward(req.getReportsContextName() + url);
			}			 
		}		
		else if(action.equals("CHANGETHEME"))
		{
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			// Theme and font names are stored as user properties only for logged-in users, and no
			// response body is written.
			ZDBUserProps.updateUserProp("zdb.theme", req.getRequiredParam("THEMENAME"),req);
			return null;
		}

		else if(action.equals("CHANGEFONT"))
		{
			ZDBSecurityAPI.checkAndThrowNeedsLoginException();
			ZDBUserProps.updateUserProp("zdb.font", req.getRequiredParam("FONTNAME"),req);
			return null;
		}
		else if(action.equals("CHANGEOWNERSHIPTOADMIN")){
			Long[] objIds = req.getRequiredLongParamValues("OBJID");
			// Arrays.asList returns a fixed-size list, so it is copied into a LinkedList before
			// the loop adds the inner views found in dashboards.
			List<Long> objIdsList = new LinkedList(Arrays.asList(objIds));
			for(Long objId : objIds)
			{
				ViewConfig vc = ViewConfig.getConfig(objId,req);
				// For a dashboard (view type 7), each inner view of type 8 is added, e.g. OBJID
				// [10] with inner views 11 (type 8) and 12 (another type) gives [10, 11].
				if (vc.getViewType() == 7) {
					List<Long> innerViews = ((DashboardViewConfig)vc).getAllInnerViews(req);
					for(Long view: innerViews) {
						ViewConfig config = ZDBCacheAPI.getConfig(view, req);
						if (config.getViewType() == 8 ) {
							objIdsList.add(config.viewId);

						}
					}
								}
					}
			Long[] objIdsArr = objIdsList.toArray(new Long[objIdsList.size()]);
			ZDBSecurityAPI.changeOwnerShipToAdmin(objIdsArr, req);
			return null;
				}
		else if(action.equals("COLUMNFORMAT"))
		{
			try {
			Long objId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_format_clm"));
			Long colId = req.getRequiredLongParam("COLUMNID");
			ZDBSheetFormat.setFormatDetails_New(objId,req,colId,false);
			int fromEditFormulas = req.getIntParam("FROMEDITFROMULAS", 1);
			// FROMEDITFROMULAS 3 ends with no forward, 2 goes back to the formula details action,
			// and any other value, including the default 1, goes to the data or sheet view.
			String url = fromEditFormulas == 3 ? null:fromEditFormulas == 2 ? "/ZDBDatabaseActionMI.ma?ZDBACTION=GETFORMULADETAILS":getForwardUrl(request);
			if(url == null){
				return null;
			}
			return new ActionForward(req.getReportsContextName() + url);			
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in COLUMNFORMAT request: ",e); //No I18N
			ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
			return null;	
		}
			}
		else if(action.equals("GETCOLDETAILS"))
			 {
			try {
			Long objId  = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_format_clm"));
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			long colId=req.getRequiredLongParam("FORMULAID");
			// Scans the view's virtual columns for the one whose id at index 0 equals FORMULAID
			// and writes its aggregate formula details as JSON. With no match the branch returns
			// null and sends no body.
			for(int i=0;i<vc.virtualCols.size();i++)
			 {
				Object[] colRow = vc.virtualCols.get(i);
				long cId=(Long)colRow[0];
			    if(cId==colId)
			    	    {
					String formulaType=I18NAPI.getValForRequest(req, "zrpt.editformulas.formulatype.agg");
					String dispFormula=vc.getDisplayFormula((Long)colRow[0], req);
					JSONArray colDetails=new JSONArray();
					ZDBAggregateFormula.constructFormulaDetails(colDetails,colRow,dispFormula,formulaType);
					response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
					response.getWriter().println(colDetails.toString());
					return null;
				     }
			
			}
			return null;
				}catch (Exception e) {
					logger.log(Level.SEVERE,"Exception in GETCOLDETAILS request: ",e); //No I18N
					ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
					return null;	
				}
			 }
			
		/* Conditional Format Support */
		else if(action.equals("CONDFORMAT"))
		{
			try {
			// Builds the conditional-format list from the request, saves it, then forwards back to
			// the data or sheet view. Any failure becomes failure JSON.
			List<Object[]> formatDetails = ZDBFormatAPI.getCondFormatList(req);
			ZDBFormatAPI.setConditionalFormat(formatDetails,req);
			String url = getForwardUrl(request);
			return new ActionForward(req.getReportsContextName() + url);	
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"Exception in CONDFORMAT request: ",e); //No I18N
				ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
				return null;	
			}
		}
		/* Folder Support */
		else if(action.equals("SAVEFOLDER"))
		{


			Long dbId = req.getRequiredLongParam("DBID");
			// Group members may manage folders. Everyone else must own the database.
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_create_new_folder"));				
			}
			JSONObject folderInfo = ZDBNavigation.saveFolder(dbId, req);
			hm = new HashMap();
			Long folderId = (Long) folderInfo.get("FOLDERID");
			// FOLDERID is stored as a string both in hm and in folderInfo, so the client gets text
			// rather than a number.
			hm.put("FOLDERID", folderId.toString());
			// MAKEDEF defaults to false. The flag is echoed as ISDEFAULT whether or not the folder
			// was made default.
			boolean makeDef = req.getBooleanParam("MAKEDEF", false);
			if(makeDef)
				ZDBNavigation.makeFolderDefault(folderId ,req);
			folderInfo.put("ISDEFAULT", makeDef);
			folderInfo.put("FOLDERID", folderId.toString());
			hm.put("FOLDERINFO", folderInfo);

			//Setting the Folder Id to Activity Logs
			if (activityLogInfo != null && auditRule != null)
			{
				activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "FOLDERID", folderId);					
			}
		} 

		else if(action.equals("MOVETOFOLDER"))
		{

			Long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			// Index 6 of the view details holds the database id. The branches below read it the
			// same way.
			Long dbId = (Long) vc.viewDet[6];
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_move"));
			}
			Long folderId = req.getRequiredLongParam("FOLDERID");
			// The target folder must belong to the view's database before moveTo runs.
			ZDBNavigation.checkValidFolderInDB(folderId, dbId);
			ZDBNavigation.moveTo(vc, folderId, req);

		}
		else if(action.equals("DELETEFOLDER"))
		{
			Long folderId = req.getRequiredLongParam("FOLDERID");
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBNavigation.checkValidFolderInDB(folderId,dbId);
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.del_folder"));				
			}
			// deleteFolder decides the forward itself, so this branch does not reach sendResponse.
			return ZDBNavigation.deleteFolder(folderId, req);

		}
		else if(action.equals("MAKEDEFAULT"))
		{
			Long folderId = req.getRequiredLongParam("FOLDERID");
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBNavigation.checkValidFolderInDB(folderId,dbId);
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.make_folder_def"));				
			}
			ZDBNavigation.makeFolderDefault(folderId, req);			
			return null;
		}
		else if(action.equals("RENAMEFOLDER"))
		{
			Long folderId = req.getRequiredLongParam("FOLDERID");
			Long dbId = req.getRequiredLongParam("DBID");
			ZDBNavigation.checkValidFolderInDB(folderId,dbId);
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.rename_folder"));				
			}
			// The rename is performed from the request parameters, and the branch falls through to
			// sendResponse with no message or map.
			ZDBNavigation.renameFolder(req);			
		}
		else if(action.equals("UPDATELAYOUTPREF"))
		{
			// Public users skip the layout update, and DBID is then not read at all.
			if(!ZDBSecurityAPI.isPublicUser())
			{
				Long dbId = req.getRequiredLongParam("DBID");	
				ZDBNavigation.updateLayoutUserPref(dbId, req);
			}
			return null;
		}
		else if(action.equals("SAVENAVIGPREF"))
		{
			// DBID is read before the public-user test, so a missing DBID fails even for public
			// users.
			Long dbId = req.getRequiredLongParam("DBID");		
			if(!ZDBSecurityAPI.isPublicUser())
			{
				ZDBNavigation.saveNavigPref(dbId, req);
			}
			return null;
		}
		else if(action.equals("UPDATENAVSORTORDER"))
		{
			Long dbId = req.getRequiredLongParam("DBID");		
			if(!ZDBSecurityAPI.isPublicUser())
			{
				ZDBNavigation.updateNavSortDetails(dbId, req);
			}
			return null;
		}
		else if(action.equals("MOVEFOLDERABOVE"))
		{
			Long dbId = req.getRequiredLongParam("DBID");
			if(!ZDBSecurityAPI.isInGroup(dbId, req))
			{
				// Reuses the rename-folder error text for the owner check, and forwards to the
				// object list after reordering.
				ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.rename_folder"));				
			}
			ZDBNavigation.moveFolderAbove(req);
			return new ActionForward(req.getReportsContextName() +"/ZDBListObjectsForDB.cc");
		}

		else if(action.equals("ANALYZECOL"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			Long dbId = (Long) vc.viewDet[6];
			hm = new HashMap();
			Long colId = req.getOptionalLongParam("COLID");
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.generate_rpt"));				
			// The sample-view status is set to 2 and the config marked modified before the column
			// is analyzed. Without COLID only this status change happens.
			SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][]{{"STATUS",Integer.valueOf(2)},{"OBJID",objId}},null);
			ZDBCacheAPI.setConfigModified(objId, req);
			if(colId != null)
				new ZDBAutoGenViews().analyzeColumn(colId, objId, req, hm);			
			hm.put("COMINGFROM", "ANALYZECOL");
			req.setAttribute("RESPONSEMAP", hm);
			String params = "&DBID=" + dbId + "&NAVIGTYPE="
				+ req.getRequiredParam("NAVIGTYPE");
			ActionForward listObjPage = new ActionForward(req.getReportsContextName()+"/ZDBListObjectsForDB.cc?,PARAMETERS:"+params);
			response.setHeader("Content-Type", "application/json; charset=UTF-8");
			JSONObject responseJSON = new JSONObject();
			// Every value in hm is turned into a string with toString, so numbers and nested
			// objects reach the client as JSON strings.
			for (Iterator itr = hm.entrySet().iterator(); itr.hasNext();) 
			{
				Map.Entry entry = (Map.Entry) itr.next(); 
				responseJSON.put(entry.getKey().toString(), entry.getValue().toString());
			}
			response.getWriter().append( responseJSON.toString());
			return null;
		}
		else if(action.equals("SAMPLEVIEWS"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			Boolean createAgain = req.getOptionalBooleanParam("CREATEAGAIN");
			ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
			Long dbId = (Long) vc.viewDet[6];
			hm = new HashMap();
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.generate_rpt"));
			Object sampleViewBol = vc.viewDet[19];
			// Status 2 in index 19 of the view details marks views already generated. Without
			// CREATEAGAIN the branch only answers "CREATEDBEFORE"; with it the views are built
			// again.
			if(sampleViewBol != null && ((Long)sampleViewBol).longValue() == (long)2)
			{
				if(createAgain != null){
					SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][]{{"STATUS",Integer.valueOf(2)},{"OBJID",objId}},null);
					ZDBCacheAPI.setConfigModified(objId, req);
					new ZDBAutoGenViews().createSampleViews(objId, req, hm);
				}
				else
				{
					hm.put("AUTOGENRESULT", "CREATEDBEFORE");
					hm.put("OBJID", objId);
				}
			}
			else
			{
				// An absent SAMPLEVIEWSDONT counts as false. When true, the user property hides
				// the sample-view prompt from then on.
				boolean sampleViewsDont = req.getOptionalBooleanParam("SAMPLEVIEWSDONT") == null ? false : req.getOptionalBooleanParam("SAMPLEVIEWSDONT").booleanValue();
				if(sampleViewsDont)
					ZDBUserProps.updateUserProp("SAMPLEVIEWS", "DONTSHOW", req);
				ZDBCacheAPI.setConfigModified(objId, req);
				new ZDBAutoGenViews().createSampleViews(objId, req, hm);
				// createSampleViews is expected to set AUTOGENRESULT in hm. Status 2 is stored
				// only on "SUCCESS", so a failed run leaves the view eligible again.
				if(hm.get("AUTOGENRESULT").equals("SUCCESS"))
					SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][]{{"STATUS",Integer.valueOf(2)},{"OBJID",objId}},null);
				hm.put("COMINGFROM", "SAMPLEVIEWS");
			}
			// Every cache for the database is dropped, so the new sample views appear in later
			// listings.
			ZRCacheProvider.dropAllDBCache(dbId);		
			req.setAttribute("RESPONSEMAP", hm);
			String params = "&DBID=" + dbId + "&NAVIGTYPE="
			+ req.getRequiredParam("NAVIGTYPE");
			ActionForward listObjPage = new ActionForward(req.getReportsContextName()+"/ZDBListObjectsForDB.cc?,PARAMETERS:"+params);
			response.setHeader("Content-Type", "application/json; charset=UTF-8");
			JSONObject responseJSON = new JSONObject();
			for (Iterator itr = hm.entrySet().iterator(); itr.hasNext();) 
			{
				Map.Entry entry = (Map.Entry) itr.next(); 
				responseJSON.put(entry.getKey().toString(), entry.getValue().toString());
			}
			response.getWriter().append( responseJSON.toString());
			return null;	

		}
		else if(action.equals("SAMPLEVIEWSCANCEL"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.cancel_rpt_gen"));
			boolean sampleViewsDont = req.getOptionalBooleanParam("SAMPLEVIEWSDONT") == null ? false : req.getOptionalBooleanParam("SAMPLEVIEWSDONT").booleanValue();
			if(sampleViewsDont)
				ZDBUserProps.updateUserProp("SAMPLEVIEWS", "DONTSHOW", req);
			// Cancelling sets status 1, unlike the 2 that successful generation writes.
			SQLQueryAPI.executeUpdate("ZDBUpdateSampleViewStatus", new Object[][]{{"STATUS",Integer.valueOf(1)},{"OBJID",objId}},null);
			ZDBCacheAPI.setConfigModified(objId, req);

			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
			return null;

		}
		else if(action.equals("RESIZECOLUMN"))
		{
			try {
			Long objId = req.getRequiredLongParam("OBJID");
			ViewConfig vc = ZDBCacheAPI.getConfigForModification(req);
			ZDBSecurityAPI.validateTemporaryUIChanges(vc, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.clm_resize")); //Noi18n
			// COLID defaults to -1 and WIDTH to 150. Index 10 of the column info holds the width,
			// and it is saved only when the caller may modify the view and the column exists.
			Long colId = req.getLongParam("COLID", -1L);
			Integer newWidth = req.getIntParam("WIDTH", 150);
			Object[] colInfo = vc.viewColsMap.get(colId);
			if(ZDBSecurityAPI.hasModifyPermission(objId, req) && colInfo !=  null){
				colInfo[10] = newWidth;
				ZDBMetaDataAPI.updateColumnUIDetails(vc, req);
			}		
			// hm is still null here, so the success body is an empty JSON object, and it is sent
			// whether or not a width was saved.
			JSONObject resizeSuccess = new JSONObject(hm);
			curReqClientResp.success(resizeSuccess,response,request);
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in RESIZECOLUMN request: ",e); //No I18N
			ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
		}
		return null;
	}
	else if(action.equals("DERIVEDFIELD"))
	{
		Long objId = req.getRequiredLongParam("OBJID");
		// The permission and DDLTIME checks run outside the try, so their exceptions propagate
		// normally. Only failures after them are converted to failure JSON.
		ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.add_derive_field"));
		validateModTimeForObjId(objId,req);
		try {
		String colName = req.getRequiredParam("FIELDNAME", 100);
		String expr = req.getRequiredParam("EXPR");
		Long colId = req.getLongParam("COLID", -1L);
		Boolean assocChild = req.getBooleanParam("ASSOCCHILD", false);
		// COLID -1 adds a new derived field, and any other id edits that field. The change runs in
		// a new transaction through addDerivedFieldInNewTxn.
		addDerivedFieldInNewTxn(objId, colName, expr, colId, req, null, assocChild);
	 
		boolean fromEditFormulas = req.getBooleanParam("FROMEDITFROMULAS", false);
		String url = fromEditFormulas?"/ZDBDatabaseActionMI.ma?ZDBACTION=GETFORMULADETAILS":getForwardUrl(request);
			
		if (activityLogInfo != null && auditRule != null){
			// ISEDIT is true when an existing column id was sent, e.g. COLID 77 gives true and the
			// default -1 gives false.
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "ISEDIT", colId != -1);
		}
		
		return new ActionForward(req.getReportsContextName() + url);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in DERIVEDFIELD request: ",e); //No I18N
			ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
			return null;
		}
		
	}
	// For AG aggregate formula section
	else if(action.equals("FORMULACOLUMN"))
	{
		try {
		Long parentViewId = req.getRequiredLongParam("PARENTVIEWID");
		// Only the owner of the database holding the parent view may add aggregate formulas.
		boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(parentViewId, req);
		if(!isDBOwner)
			throw new ZDBException(ZDBMetaDataErrorCodes.ZR_FORMULA_NOT_ALLOWED, null, null);
		String colName = req.getRequiredParam("FIELDNAME");
		String expr = req.getRequiredParam("EXPR");
		Long colId = req.getLongParam("COLID", -1L);
		Boolean assocChild = req.getBooleanParam("ASSOCCHILD", false);
		// Unlike DERIVEDFIELD, the field is added directly in the current request without a new
		// transaction, and the request forwards to the analysis fields page.
		ZDBCustomFormula.addDerivedField(parentViewId, colName, expr, colId, req, null, assocChild.booleanValue());
		return new ActionForward(req.getReportsContextName() + "/ZRAnalysisFields.cc?ZDBACTION=FIELDS&PARENTVIEWID="+parentViewId);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in AGGREGATE FORMULA request: ",e); //No I18N
			ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
			return null;
		}
	} 
	else if(action.equals("DELETEAGGFORMULA"))
	{
		Long objId = req.getRequiredLongParam("OBJID");
		boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(objId, req);
		if(!isDBOwner)
			throw new ZDBException(ZDBMetaDataErrorCodes.ZR_FORMULA_NOT_ALLOWED, null, null);
		Long formulaId = req.getRequiredLongParam("FORMULAID");
		// Deletes the aggregate formula for the owner, then forwards to the formula details
		// action, which reads OBJID again.
		ZDBAggregateFormula.deleteAggregateFormula(formulaId, objId, req);
	  return new ActionForward(req.getReportsContextName() + "/ZDBDatabaseActionMI.ma?ZDBACTION=GETFORMULADETAILS");
	}
	else if(action.equals("DELETEAGGFORMULAFROMANALYTICS"))
	{
		Long parentViewId = req.getRequiredLongParam("PARENTVIEWID");
		boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(parentViewId, req);
		if(!isDBOwner)
			throw new ZDBException(ZDBMetaDataErrorCodes.ZR_FORMULA_NOT_ALLOWED, null, null);
		Long formulaId = req.getRequiredLongParam("FORMULAID");
		ZDBAggregateFormula.deleteAggregateFormula(formulaId, parentViewId, req);
		new ActionForward(req.getReportsContextName() + "/ZRAnalysisFields.cc?ZDBACTION=FIELDS&PARENTVIEWID="+parentViewId);
		ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId,req);
		Long dbId = vc.getDBID();
		
		// After the formula is deleted, the tables related to the parent view's table in the
		// relationship graph (table id at index 1 of the tab details) are collected, and their
		// allowed tables and columns are returned as JSON.
		ZRGraphModel graphModel=vc.getGraphModel(req);
		Long parentViewTabId=(Long)graphModel.getTabDetByObjId(parentViewId)[1];
		Set<Long> tables=ZRGraphUtil.getRelatedTablesId(graphModel,parentViewTabId);
        JSONObject responseJSON = GetDBDetailsAsJSON.getAllowedTablesAndColumnsAsJson(tables, dbId, req);
		response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
		response.getWriter().append(responseJSON.toString());
		return null;
	}

	else if(action.equals("GETFORMULADETAILS"))
	{
		try {
		Long objId = req.getRequiredLongParam("OBJID");
		boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(objId, req);
		
		if(!isDBOwner)
			throw new ZDBException(ZDBMetaDataErrorCodes.ZR_FORMULA_NOT_ALLOWED, null, null);
			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
		// The formula details are written straight to the response writer. Any failure, including
		// the owner check, is sent as failure JSON.
		ZDBAggregateFormula.formulaDetails(objId,response.getWriter(),req);
	}catch (Exception e) {
		logger.log(Level.SEVERE,"Exception in AGGREGATE FORMULA request: ",e); //No I18N
		ZDBMetaDataUtil.setFailureJSONForRequest(request, response, e);
	}
		return null;
	} 
			
				
		else if(action.equals("GETTABLECOLUMNDETAILS"))
		{
		Long objId = req.getRequiredLongParam("OBJID");
		boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(objId, req);
				
		// Column details are given only to the database owner and are streamed straight to the
		// response.
		if(!isDBOwner)
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_DETAILS_FETCH_NOT_ALLOWED, null, null);

		response.setHeader("Content-Type", "application/json; charset=UTF-8"); 		
		DesignViewUtil.columnDetails(objId,response.getWriter(),req);
		return null;
		}
	
		

	
	// added for pivot UI save change
	else if(action.equals("UPDATECOLUMNUIDETAIL"))
	{
		Long objId = req.getRequiredLongParam("OBJID");
		ViewConfig vc = ZDBCacheAPI.getConfigForModification(req);
		for (Object[] viewCol : vc.viewCols)
		{
			// For each view column whose index 23 is true, the FUNCTIONS parameter is checked, and
			// the request fails if a summary function is applied to that column.
			if((Boolean) viewCol[23])
			{
				String summaryFuncDetails = req.getParam("FUNCTIONS");
				if(null != summaryFuncDetails)
					this.isSummaryFuncAppliedToViewCol(summaryFuncDetails, (Long) viewCol[0]);
			}
		}
		// The config is saved only for an existing view the caller may modify. Other changes stay
		// on the in-memory config for this request.
		if (!vc.isNew() && ZDBSecurityAPI.hasModifyPermission(objId, req))
		{	
			vc.saveConfig(false, req);
		}
		String requestFor = req.getParam("REQUESTFOR");								
		// SHOWHIDECOLUMN and REORDERCOLUMN fall through to sendResponse. Every other request
		// forwards back to the data or sheet view.
		if (!"SHOWHIDECOLUMN".equals(requestFor) && !"REORDERCOLUMN".equals(requestFor)){
			String url = getForwardUrl(request);
			return new ActionForward(req.getReportsContextName() + url);
		}
	}
	else if(action.equals("UPDATEVUDCOLDET")){ 
		String requestFor = req.getParam("REQUESTFOR");
		Long objId = req.getRequiredLongParam("OBJID");
		response.setHeader("Content-Type", "application/json; charset=UTF-8");
		// Only the object owner of an existing view may update the visible column list, and only
		// for SHOWHIDECOLUMN. Every path returns null.
		if ("SHOWHIDECOLUMN".equals(requestFor) && !ViewConfig.isNewView(objId) && ZDBSecurityAPI.isObjectOwner(objId, req)){				
			ZAVUDPermUtil.updateVisibleVUDColListForDBOwner(req,objId);
			return null;
		}
		else {
			return null;
		}
	}
	else if(action.equals("MAKETEMPLATE"))
	{
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.template_view"));
		// MAKETEMPLATE and REMOVETEMPLATE differ only in the TEMPLATE value and the message. Both
		// require database ownership of the object and mark its config modified.
		SQLQueryAPI.executeUpdate("ZDBUpdateTemplateStatus",new Object[][] {{"TEMPLATE",true},{"OBJID",objId}},null);
		ZDBCacheAPI.setConfigModified(objId, req);
		hm = new HashMap();
		hm.put("MESSAGE",I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.rpt_successfully_add"));
								
	}
	else if(action.equals("REMOVETEMPLATE"))
	{
		Long objId = req.getRequiredLongParam("OBJID");
		ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.template_view"));
		SQLQueryAPI.executeUpdate("ZDBUpdateTemplateStatus",new Object[][] {{"TEMPLATE",false},{"OBJID",objId}},null);
		ZDBCacheAPI.setConfigModified(objId, req);
		hm = new HashMap();
		hm.put("MESSAGE",I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.rpt_successfully_rmv"));
			
	}
	else if(action.equals("CREATETEMPLATEVIEW"))
	{
		Long parentObjId = req.getRequiredLongParam("PARENTOBJID");
		ZDBSecurityAPI.validateIfDBOwnerForObject(parentObjId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.create_rpt_temp"));
		ZDBCacheAPI.setConfigModified(parentObjId, req);
		Long folderId = req.getRequiredLongParam("FOLDERID");
		hm = new HashMap();
		// Creates views from the parent view's template into the chosen folder, and the result
		// reaches the client through hm and sendResponse.
		new ZDBViewTemplate().createViewFromTemplate(parentObjId, folderId,req,hm);
	}
	else if(action.equals("CREATESIMILARVIEWS"))
	{
		Long parentViewId = req.getRequiredLongParam("PARENTVIEWID");
		Long refObjId = req.getRequiredLongParam("REFOBJID");
		Long folderId = req.getRequiredLongParam("FOLDERID");
		// Read access is required on both the parent view and the reference object before similar
		// views are created.
		ZDBSecurityAPI.validateIfOperationAllowed(parentViewId, req, "CANREAD", " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.create_similar_rpt"));
		ZDBSecurityAPI.validateIfOperationAllowed(refObjId, req, "CANREAD",  " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.create_rpt_similar"));
		hm = new HashMap();
		new ZDBViewTemplate().createViewsFromTable(parentViewId, refObjId,folderId,req,hm);
		response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
		JSONObject responseJSON = new JSONObject();
		for (Iterator itr = hm.entrySet().iterator(); itr.hasNext();) 
		{
			Map.Entry entry = (Map.Entry) itr.next(); 
			responseJSON.put(entry.getKey().toString(), entry.getValue().toString());
		}
		response.getWriter().append( responseJSON.toString());
		return null;

		
	}
	else if(action.equals("COSMICSPECIFICOPERATIONS"))
	{
		Long[] objIds = req.getRequiredLongParamValues("OBJID");
		// Always create one view at a time for Cosmic
		long objId = objIds[0];
		ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
		Long dbId = (Long) vc.viewDet[6];
		String folderName = req.getParam("FOLDERNAME");
		if(!ZDBSecurityAPI.isInGroup(dbId, req))
		{
			ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"));				
		}
		// share to the group
		ZDBSecurityAPI.shareViewsToGroup(new Long[]{objId}, READONLY_PERMS,"", true, true, req);

		// When the caller is not the database owner, the view loses its owner permission, its
		// ownership moves to the admin and it is marked read only.
		if(!ZDBSecurityAPI.isDBOwner(dbId, req)){						
			// mark the view as read only
			ZDBSecurityAPI.removeViewOwnerPermission(objId, req);
			ZDBSecurityAPI.changeOwnerShipToAdmin(objIds, req);
			ZDBSecurityAPI.setViewAsReadOnly(objId, dbId, req);
		}
		// The view is moved to a named folder only when FOLDERNAME is non-empty.
		if(folderName != null && !"".equals(folderName)){
			ZDBNavigation.moveToNamedFolder(vc, folderName, req);
		}
		ZDBCacheAPI.setConfigModified(objId, req);

	}
	else if(action.equals("ADDRDELDEFAULTDB"))
	{
		ZDBSecurityAPI.checkAndThrowNeedsLoginException();
		Boolean isAddDefaultDB = req.getRequiredBooleanParam("ISADDDEFAULTDB");
		Long dbId = req.getRequiredLongParam("DBID");
		// Checks that the caller may see the database before it is set as, or removed from, the
		// user's default database. DBNAME is used only in the message.
		ZDBNavigation.checkForDBPerm(dbId, req);
		String dbName = req.getParam("DBNAME");
		Long zuid = ZDBSecurityAPI.getZUID();
		if (isAddDefaultDB) {
			ZDBUserProps.updateUserProp("DEFAULTDB", dbId.toString(), zuid,req);
			message = I18NAPI.get(req).f("zrpt.common.home.makedefaultdb.js.success", dbName);
		}
		else {
			ZDBUserProps.deleteUserProps("DEFAULTDB", zuid);
			message = I18NAPI.get(req).f("zrpt.common.home.removedefaultdb.js.success", dbName);
		}
	}
	else if (action.equals("UPDATETHEMEDETAILS")) {
		Long objId = req.getRequiredLongParam("OBJID");
		// The theme is updated only with modify permission. The reply is SUCCESS in both cases.
		if (ZDBSecurityAPI.hasModifyPermission(objId, req))
		{
			ZDBMetaDataAPI.updateThemeProps(objId, req);
		}
		response.setHeader("Content-Type", "application/json; charset=UTF-8"); 		
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("RESPONSE_STATUS", "SUCCESS");
		response.getWriter().append( responseJSON.toString());
		return null ;
		 	}
	else if (action.equals("DELETETHEMEDETAILS")) {						
		Long objId = req.getRequiredLongParam("OBJID");
		if (ZDBSecurityAPI.hasModifyPermission(objId, req))
		{
			ZDBMetaDataAPI.deleteThemeProps(objId, req);
		}
		response.setHeader("Content-Type", "application/json; charset=UTF-8"); 		
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("RESPONSE_STATUS", "SUCCESS");
		response.getWriter().append( responseJSON.toString());
		return null ;
		 	}
		//getting all paths between the provided tables
		else if (action.equals("GETPATHFORTABLES")){
			hm = new HashMap();
			// Fills hm with every path between the requested tables and sends it as JSON with
			// string values.
			ZRPathUtil.getPathForTables(req,hm);		
			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
			JSONObject responseJSON = new JSONObject();
			for (Iterator itr = hm.entrySet().iterator(); itr.hasNext();) 
			{
				Map.Entry entry = (Map.Entry) itr.next();
				responseJSON.put(entry.getKey().toString(), entry.getValue().toString());
			}
			response.getWriter().append( responseJSON.toString());
			return null ;
		}

		else if (action.equals("SAVEPATH")){
			hm = new HashMap();
			ZRPathUtil.savePath(req);
			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("RESPONSE_STATUS", "SUCCESS");
			response.getWriter().append( responseJSON.toString());
			return null ;
		}

		else if (action.equals("DELETEPATH")){
			hm = new HashMap();
			ZRPathUtil.deletePath(req);
			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("RESPONSE_STATUS", "SUCCESS");
			response.getWriter().append( responseJSON.toString());
			return null ;
		}

		else if (action.equals("GETSAVEDPATHSFORID")){
			hm = new HashMap();
			ZRPathUtil.getSavedPathsForId(req,hm);
			response.setHeader("Content-Type", "application/json; charset=UTF-8"); 
			JSONObject responseJSON = new JSONObject();
			for (Iterator itr = hm.entrySet().iterator(); itr.hasNext();) 
			{
				Map.Entry entry = (Map.Entry) itr.next(); 
				responseJSON.put(entry.getKey().toString(), entry.getValue().toString());
			}
			response.getWriter().append( responseJSON.toString());
			return null ;
		}

		else if("ADDNEWCOLSTOREPORT".equals(action)){
			Long reportObjId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateModifyPermission(reportObjId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_add_clm"));
			// Modify permission and the DDLTIME check come first. The columns are then added in a
			// transaction and the request forwards to the data view to redraw the report.
			validateModTimeForObjId(reportObjId,req);
			addNewColsToReportInNewTxn(reportObjId, req);
			return new ActionForward(req.getReportsContextName() + "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW");
		}

		else if("DELETECOLSFROMREPORT".equals(action)){
			Long reportObjId = req.getRequiredLongParam("OBJID");
			ZDBSecurityAPI.validateModifyPermission(reportObjId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_delete_clm"));
			validateModTimeForObjId(reportObjId,req);
			deleteColsFromReportInNewTxn(reportObjId, req);
			return new ActionForward(req.getReportsContextName() + "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW");
		}

		// Shared exit for branches that neither returned nor forwarded: it sends the message and
		// hm these branches set.
		return WebViewAPI.sendResponse(request, response,	true, message, hm);
	}

	
	/**
	 * Handles FETCHROWCOUNT, ADDCOLUMN, ADDCOLUMNWITHOUTDDLCHECK, COPYTABLE and VALIDATEDBNAME
	 * here. Any other action goes to the superclass's execute.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");	
		
		//this data would be used to set additional info in activity log db table
		ZAActivityLogInfo activityLogInfo = null;
		ZRAuditRule auditRule = null;

		if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
		{
			activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
		}
		if (req.getAttribute("AUDITRULEOBJ") != null)
		{
			auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
		}

		if(action.equals("FETCHROWCOUNT"))
		{
			Long tableId = 0L;
			Long objId = req.getRequiredLongParam("OBJID");
			String type=req.getRequiredParam("OBJTYPE");
			String countSql=null;
			ViewConfig config= ZDBCacheAPI.getConfig(objId, req);
			
			// Tables, query tables and reports count rows with "select count(*) from " plus the
			// table name at index 0 of the view details, e.g. "select count(*) from Sales".
			if(type.equals("Table")||type.equals("QueryTable")||type.equals("Report"))
			{
			ZDBGridRequest gridReq = new ZDBGridRequest(req,null);	
			
			String tableName=(String) config.viewDet[0];
			tableId=(Long) config.viewDet[4];
			ZDBTableGrid grid=new ZDBTableGrid("dg",request.getParameter("GRIDID"),config,req);
			Boolean isFilterApplied=req.getRequiredBooleanParam("ISFILTERAPPLIED");
			
			countSql = "select count(*) from "+tableName;
		
			 // With ISFILTERAPPLIED true and a non-null filter clause, the count gets " where "
			 // and that clause, e.g. "select count(*) from Sales where Region='East'".
			 if(isFilterApplied){
			ZDBGridAPI.setGeneralGridParams(grid, gridReq);
			String filterWhere = ZDBDataAPI.getFilterWhere(grid);
			if (filterWhere != null)
			{
				countSql += " where "+filterWhere;
			}
			 }
		}
			else if(type.equals("AnalysisGrid"))
			{
				 // Analysis grids rebuild their grid from the ZADO XML in the request and use the
				 // count SQL it provides. tableId stays 0 on this path.
				 ZADataReqScanner scanner = new ZADataReqScanner();
				 String configData = req.getParameter("ZADO");
				 scanner.scanRequest(new InputSource(new StringReader(configData)),req);
				 ZDBGridRequest gridReq = new ZDBGridRequest(req,scanner);
				 ZDBVUDGrid grid=(ZDBVUDGrid)SheetViewController.getDataGrid(objId, gridReq);
				 countSql =grid.svc.getCountSql();
			}
			else
			{
				// Any other OBJTYPE returns null with an empty body.
				return null;
			}
			
			Long dbId=(Long) config.viewDet[6];
			// The table id is passed so the count can be resolved for query tables, as the
			// existing comment says.
			response.getWriter().print(DataViewController.getRowCountAsJS(countSql,dbId, tableId,req));//TableId is passed for Querytable
			return null;
		}
		else if (action.equals("ADDCOLUMN") || action.equals("ADDCOLUMNWITHOUTDDLCHECK"))
		{
			Long objId = req.getRequiredLongParam("OBJID");
			// An absent ISPII counts as false.
			boolean isPIICol = Boolean.TRUE.equals(req.getOptionalBooleanParam("ISPII"));
			ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_add_clm"));
			validateModTimeForObjId(objId,req);
			String colName = req.getRequiredParam("COLNAME",100);
			Long subType = req.getRequiredLongParam("SUBTYPE");
			Integer geoRole=req.getOptionalIntParam("GEOROLE");
			// Both ADDCOLUMN actions take this path. The setting defaults to "true", so
			// non-relational tables normally use the direct addNewColumn call, while relational
			// tables, or the setting off, go through invokeInTxnForAddNewCol, which also applies
			// column formats.
			if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way", "true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(objId, req))
			{
				 Long newColId = ZDBMetaDataAPI.addNewColumn(objId, colName, subType, geoRole, req, false, false,true, true, isPIICol);
				 if (activityLogInfo != null && auditRule != null)
					{
						activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "COLID", newColId);	
					}
			}
			else
			{
			invokeInTxnForAddNewCol(objId, colName, subType, geoRole, req, false, isPIICol);
			}
			String url = getForwardUrl(request);
			return new ActionForward(req.getReportsContextName() + url);
		}
		else if ("COPYTABLE".equalsIgnoreCase(action)) {
			// The attribute allows date type changes during the copy, as in COPYDATABASE.
			req.setAttribute("dateTypeChangeAllowed", true); // No i18n
			Long srcDBId = req.getRequiredLongParam("DBID");
			long viewIdToCopy = req.getRequiredLongParam("OBJID");
			// The source view must belong to DBID, and the target folder must be in the same
			// database.
			ZDBSecurityAPI.validateIfObjIdsBelongsToSameDB(new long[]{viewIdToCopy}, srcDBId, req);
			// FOLDERID is parsed with Long.parseLong, so a missing or non-numeric value fails with
			// NumberFormatException.
			Long folderId = Long.parseLong(req.getParam("FOLDERID"));
			ZDBNavigation.checkValidFolderInDB(folderId, srcDBId);
			boolean copyLookup = req.getBooleanParam("COPYLOOKUP", false); //No I18N
			boolean copyData = req.getBooleanParam("COPYDATA", false); //No I18N
			String viewName = req.getParam("VIEWNAME"); //No I18N
			String desc = req.getParam("DESCRIPTION"); //No I18N
			boolean hugeDataCopy = req.getBooleanParam("HUGEDATACOPY", false);
			// copyTable writes its own response, so the branch returns null. COPYLOOKUP, COPYDATA
			// and HUGEDATACOPY all default to false.
			ZDBCopyReportAPI.copyTable(viewIdToCopy, viewName, desc, hugeDataCopy, srcDBId, copyLookup, copyData, folderId, req, response);
			return null;
		}
		else if ("VALIDATEDBNAME".equalsIgnoreCase(action)) {
			String dbName = req.getParameter("ZOHO_DBNAME"); //No I18N
			// A valid name returns null with no body. An invalid or duplicate name is reported
			// only through the exception thrown.
			ZDBMetaDataUtil.validateDBName(dbName, ZDBSecurityAPI.getZUID());
			return null;
		}
		return super.execute(mapping, form, request, response);

	}

	/**
	 * Adds the column and applies its format details in one transaction, so a format failure also
	 * rolls back the new column. The activity-log details are read from the request inside the
	 * callback.
	 */
	public static void invokeInTxnForAddNewCol(final Long objId, final String colName, final Long subType, final Integer geoRole,
			final ZDBRequestHttpImpl req,final boolean useNameForColName, final boolean isPIICol) throws Exception {
		ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				// The eighth argument is false here, while the optimized ADDCOLUMN path passes
				// true.
				Long newColId = ZDBMetaDataAPI.addNewColumn(objId, colName, subType, geoRole, req, false, false, false, true, isPIICol);
				// Special handling for normal tables
				ZDBSheetFormat.setFormatDetails_New(objId,req,newColId,false); 
				if (req.getAttribute("ACTIVITYLOGINFOOBJ") != null)
				{
					ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo) req.getAttribute("ACTIVITYLOGINFOOBJ");
					ZRAuditRule auditRule = (ZRAuditRule) req.getAttribute("AUDITRULEOBJ");
					activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "COLID", newColId);
				}
				return true;
			}
		}, null);
	}

	/**
	 * onlyDesc chooses between the description-only queries and the full name and description
	 * queries. The name is validated only in the full case, yet DBNAME is still required and sent
	 * to both updates.
	 */
	public static void updateDBDetails(ZDBRequestHttpImpl req,
			HashMap hm,boolean onlyDesc) throws Exception {
		Long dbId = req.getRequiredLongParam("DBID");
		ZDBCacheAPI.getDBConfig(dbId, req);
		ZDBSecurityAPI.validateIfDBOwnerAndNotDBAdmin(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.change_db_name_desc"));				
		String dbName=req.getRequiredParam("DBNAME",50);
		String sqlQueryString = "ZDBUpdateDBDesc";
		String shareSqlQuery="ZDBUpdateShareDBDesc";
		if(!onlyDesc) {
			sqlQueryString = "ZDBEditDBDetails";
			shareSqlQuery="ZDBEditShareDBDetails";
			ZDBMetaDataUtil.validateDBName(dbName,ZDBSecurityAPI.getZUID(),dbId);
		} 
		
		String desc=req.getOptionalParameter("DESC",250);
		// An absent description is stored as an empty string.
		desc = desc == null? "" : desc;
		// The change is written both to the database's own store and to the share-info namespace,
		// then the DB config is marked modified.
		SQLQueryAPI.executeUpdate(sqlQueryString, new Object[][]{{"DBID",dbId},{"DBNAME",dbName},{"DESC",desc},{"MODTIME",Long.valueOf(System.currentTimeMillis())}},null);
		SQLQueryAPI.executeUpdate(shareSqlQuery, new Object[][]{{"DBID",dbId},{"DBNAME",dbName},{"DESC",desc},{"MODTIME",Long.valueOf(System.currentTimeMillis())}},new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));

		hm.put("DBNAME",dbName);
		hm.put("DESC",desc);
		ZDBCacheAPI.setDBConfigModified(dbId);

	}

	/**
	 * Rejects the edit when the object's design changed after the DDLTIME the client sent. It
	 * returns the same objId so callers can chain it.
	 */
	public static Long validateModTimeForObjId(Long objId, ZDBRequest req) throws Exception {
		ZDBCacheAPI.checkIfDesignModifiedAfter(objId, req.getRequiredLongParam("DDLTIME"), req);
		return objId;
	}

	/**
	 * Without OBJID the grid is for a new table and needs database ownership. With OBJID the
	 * caller needs modify permission, and the database id is taken from index 6 of the view
	 * details.
	 */
	public static JSONObject getDesignGridJS(ZDBRequest req, boolean onlyData) throws Exception {
		Long objId = req.getOptionalLongParam("OBJID");
		Long dbId = null;
		if (objId == null) {
			dbId = req.getRequiredLongParam("DBID");
			ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_create_new_tables"));
		} else {
			ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_modify_this_tbl"));			
			ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
			dbId = (Long) vc.viewDet[6];
		}
		return DesignViewController.getDataGridJS(objId, dbId, onlyData,req.getParameter("GRIDID"), req);
	}

	/**
	 * Picks the forward by grid type, index 8 of the view details. Types 0, 5, 6 and any unlisted
	 * type go to the data view, type 1 to the report, and 2, 3 and 4 give no forward. A null type
	 * also gives null.
	 */
	public static ActionForward getFilterFoward(ZDBRequest req,String addParam,ViewConfig vc) {


		Integer gridType=(Integer) vc.viewDet[8];
		String fwdURL = null;
		if(gridType!=null) {
			switch (gridType.intValue()) {
			case 0: 
			case 5: 
			case 6: 
				fwdURL = "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW";
				break;
			case 1:
				fwdURL = "/ZDBReportAction.ma?ZDBACTION=SHOWREPORT";
				break;
			case 2:
			case 3:
			case 4:
				// No forward for these grid types
				fwdURL = "";
				break;
			default:
				fwdURL = "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW";
				break;
			}
			// addParam is appended when non-null, e.g. type 1 with "&FILTERID=7" gives
			// "/ZDBReportAction.ma?ZDBACTION=SHOWREPORT&FILTERID=7".
			if(fwdURL!=null && fwdURL.length()>0) {
				fwdURL = (addParam != null) ? fwdURL+addParam:fwdURL;
				return new ActionForward(req.getReportsContextName()+fwdURL);
			}
		}
		return null;
	}
	

	public static void renameObject(ZDBRequest req, HashMap hm)	throws Exception {
		Long objId = req.getRequiredLongParam("OBJID");
		String dispName = req.getRequiredParam("DISPNAME",100);
		String desc = req.getOptionalParameter("DESCRIPTION",250);
		// A single timestamp is used both for the stored modification time and for the
		// DESIGNMODTIME sent back, so the client's next DDLTIME check matches.
		Long modTime= System.currentTimeMillis();
		renameObject(objId, dispName, desc, modTime, req, true);
		hm.put("DISPNAME",dispName);
		hm.put("DESCRIPTION",desc);
		hm.put("DESIGNMODTIME",modTime);
	}


	public static void renameColumn(ZDBRequest req, HashMap hm)	throws Exception {
		Long colId = req.getRequiredLongParam("COLID");
		Long modTime= System.currentTimeMillis();
		String colName = req.getRequiredParam("COLUMNNAME",100);
		Long objId = req.getRequiredLongParam("OBJID");
		// The DDLTIME check runs before renaming, so an edit based on an older design is rejected.
		ZDBCacheAPI.checkIfDesignModifiedAfter(objId, req.getRequiredLongParam("DDLTIME"), req);
		renameColumn(colId, colName, req, objId,modTime);
		hm.put("COLUMNNAME",colName);
		hm.put("DESIGNMODTIME",modTime);
	}

	/**
	 * The old column name is read before the rename query, because every later step replaces the
	 * old name with the new one in formulas, formats and relationship join data.
	 */
	public static void renameColumn(Long colId, String colName, ZDBRequest req, Long objId,Long modTime) throws Exception
	{		
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId=vc.getDBID();
		Long tabId=vc.getTableId();
		String oldTabName=vc.getTableName();
		String oldColName = ZDBGeneralUtil.GetColNamesForColId(colId) ;
		String oldTabColName = oldTabName+"."+oldColName;
		String newTabColName = oldTabName+"."+colName; 
		String sql = SQLQueryAPI.getSQLString("GetZDBColumnsForObjId", new Object[][]{ {"OBJID",objId}});
		ArrayList<Object> zdbColIds;
		ArrayList<Object> zdbFormulaColIds;
		ArrayList<Object> zdbFormatColIds;
		JSONArray joinData;

		ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.change_tbl_view"));				
		ZDBMetaDataUtil.checkColumnNameExists(colName, colId);

		// For remote databases the display name is also set to the new name with "$#" removed,
		// e.g. "$#Amount$#" gives "Amount". For other databases only the column name changes.
		if(RemoteDBAPI.isRemoteDB(dbId, req))
		{
		    // # The table is mapped using displayname. Also the query table column is named as it is.
		    SQLQueryAPI.executeUpdate("ZDBRenameRemoteColumnAndDispNames",new Object[][]{{"COLID",colId},{"COLUMNNAME",colName},{"DISPLAYNAME",colName.replaceAll("\\$\\#", "")}},null);		  	
		}
		else
		{
			SQLQueryAPI.executeUpdate("ZDBRenameRemoteColumn", new Object[][] {
					{ "COLID", colId },
					{"COLUMNNAME",colName}
			},null);		
		}
		// The ids come from the query built earlier, listing the columns of OBJID whose formulas
		// are rewritten next.
		zdbColIds = SQLQueryAPI.getAsList(sql, 1, null);

		/* Update all the formulas of ZDBColumn that uses col with old name. */
		HashMap<String,Object[]> tabDet = new HashMap<String, Object[]>();
		// Each entry maps a table name to {field to rewrite, id column, row ids}. tabDet is
		// cleared after every call so each call rewrites a single table.
		tabDet.put("ZDBColumn",new Object[]{"FORMULA","ID",zdbColIds});
		updateFieldsForRemoteRename(tabDet, oldColName, colName);
			
		tabDet.clear();
		
		
		//Relationship
		ZRGraphModel graphModel=ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
		Map<Long, ZRRelation> relIdVsZRRelation= ZRRelationUtil.getAllRelationshipData(graphModel);
		
		for(Map.Entry<Long, ZRRelation> entry : relIdVsZRRelation.entrySet()) 
		{
			Long relId=entry.getKey();
			ZRRelation relation=entry.getValue();
	
			// A relationship is rewritten when the renamed column's table is its child or parent
			// table and the column is the first child or first parent column.
			if(tabId!=null && (tabId.equals(relation.getChildTableId()) || tabId.equals(relation.getParentTableId())) 
					&&(colId!=null && (colId.equals(relation.getChildColIds().toArray()[0])|| colId.equals(relation.getParentColIds().toArray()[0])))) 
			{
				joinData=new JSONArray();
				List<String> childExpList;
				List<String> parentExpList;
				// Only the side that holds the renamed column gets expressions with the new name.
				// The other side keeps its stored expressions.
				if (tabId.equals(relation.getChildTableId())){
					childExpList=relation.getChildExpList(oldColName,colName);
					parentExpList=relation.getParentExpList();
				}
				else {
					childExpList=relation.getChildExpList();
					parentExpList=relation.getParentExpList(oldColName,colName);
				}
				Iterator<String> childIterator = childExpList.iterator();
				Iterator<String> parentIterator = parentExpList.iterator();
				// Join data is rebuilt as pairs, e.g. [["A.x","=","B.y"]]. A child list shorter
				// than the parent list throws IllegalArgumentException.
				while(parentIterator.hasNext()) 
				{
					if(!childIterator.hasNext()) {
						throw new IllegalArgumentException();	
					}
					JSONArray innerJoinData=new JSONArray();
					String childExp=childIterator.next();
					String parentExp=parentIterator.next();
					innerJoinData.put(childExp);
					innerJoinData.put("=");
					innerJoinData.put(parentExp);
					joinData.put(innerJoinData);

				}
				SQLQueryAPI.executeUpdate("UpdateDataFromFieldsForRemoteRename", new Object[][] {
					{ "TABLENAME", "ZDBTableRelInfo" },
					{"FIELDNAME","JOIN_DATA"},
					{"TABIDFIELDNAME","ID"},
					{"TABID",relId},
					{"UPDATEDDATA",joinData.toString()}
				},null);				
			}
		}

		/* Update all the formulas of ZDBFormulaColumn that uses col with old name. */
		sql = SQLQueryAPI.getSQLString("GetZDBFormulaColumnId", new Object[][]{
				{"COLID",colId}});
		// Formula columns and formats that use the column are found by column id and rewritten
		// through the same replace helper.
		zdbFormulaColIds = SQLQueryAPI.getAsList(sql, 1, null);
		tabDet.put("ZDBFormulaColumn",new Object[]{"FORMULA","ID",zdbFormulaColIds});
		updateFieldsForRemoteRename(tabDet, oldColName, colName);
		tabDet.clear();	

		/* Update all the formulas of ZDBFormat that uses col with old name. */
		sql = SQLQueryAPI.getSQLString("GetZDBFormatColumnId", new Object[][]{
				{"COLID",colId}});
		zdbFormatColIds = SQLQueryAPI.getAsList(sql, 1, null);
		tabDet.put("ZDBFormat",new Object[]{"FORMULA","COLUMNID",zdbFormatColIds});
		updateFieldsForRemoteRename(tabDet, oldColName, colName);
		tabDet.clear();
		
		// The view config and DB config are marked modified, and the design time is set to modTime
		// without a DDL change, matching the DESIGNMODTIME sent back.
		ZDBCacheAPI.setConfigModified(objId, req);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		ZDBCacheAPI.setDesignModifiedExceptDDL(objId, req, modTime);
	}
	
	// Replaces oldVal with newVal in the given field of each listed row of each table
	public static void updateFieldsForRemoteRename(HashMap<String,Object[]> tabDet, String oldVal, String newVal) throws Exception {
		
		String tabName,fieldName,tabIdFieldName,dataToUpdate,sqlQuery,updatedData;
		Object tabId;
		ArrayList<Object> tabIds;
		
		for(Iterator tabIte = tabDet.keySet().iterator(); tabIte.hasNext();) 
		{
			tabName = (String)tabIte.next();
			fieldName = tabDet.get(tabName)[0].toString();
			tabIdFieldName = tabDet.get(tabName)[1].toString();
			tabIds = (ArrayList<Object>)tabDet.get(tabName)[2];
			
			for(Iterator idIte = tabIds.iterator(); idIte.hasNext();) 
			{
				tabId = idIte.next();
				sqlQuery = SQLQueryAPI.getSQLString("GetDataFromFieldsForRemoteRename", new Object[][]{
						{"TABLENAME",tabName},
						{"FIELDNAME",fieldName},
						{"TABIDFIELDNAME",tabIdFieldName},
						{"TABID",tabId}
				});
				
				// A null field is skipped. Otherwise every occurrence of oldVal is replaced, e.g.
				// "sum(Qty)" with Qty to Count gives "sum(Count)".
				dataToUpdate = (String) SQLQueryAPI.getFirstValue(sqlQuery,null);
				if(dataToUpdate!=null) {
					updatedData = dataToUpdate.replace(oldVal, newVal); 
					// Only rows whose text actually changed are written back.
					if(!updatedData.equals(dataToUpdate)) 
					{
						SQLQueryAPI.executeUpdate("UpdateDataFromFieldsForRemoteRename", new Object[][] {
								{ "TABLENAME", tabName },
								{ "FIELDNAME", fieldName },
								{ "TABIDFIELDNAME", tabIdFieldName },
								{ "TABID", tabId },
								{ "UPDATEDDATA", updatedData } },null);
					}
				}
			}
		}

	}

	public static void renameTableObject(ZDBRequest req, HashMap hm) throws Exception {
		Long objId = req.getRequiredLongParam("OBJID");
		String tabName =  req.getRequiredParam("TABLENAME",100);
		Long modTime= System.currentTimeMillis();
		// The DDLTIME check runs first, and hm returns the new name and the modification time.
		ZDBCacheAPI.checkIfDesignModifiedAfter(objId, req.getRequiredLongParam("DDLTIME"), req);
		renameTableObject(objId, tabName,modTime, hm, req);
		hm.put("TABLENAME",tabName);
		hm.put("DESIGNMODTIME",modTime);
	}
	
	public static void renameTableObject(Long objId, String tabName, Long modTime, HashMap hm, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.change_tbl_view"));				
		Long dbId=vc.getDBID();
		Long tableId=vc.getTableId();
		String oldName=vc.getTableName();
		ZDBMetaDataUtil.checkTableNameExists(tabName, dbId, objId);
		String sql_getTableID = SQLQueryAPI.getSQLString("GetTableIdFromObjId", new Object[][]{
		{"OBJID",objId}});
		// The table id is read with a query by object id, and that id is the row renamed.
		Long tableId1 = (Long) SQLQueryAPI.getFirstValue(sql_getTableID,null);
		
			SQLQueryAPI.executeUpdate("ZDBRenameTableObject", new Object[][] {
					{ "TABLEID", tableId1 },
					{ "TABLENAME", tabName }
			},null);
			// Config, DB config and design time are marked modified so cached views pick up the
			// new name.
			ZDBCacheAPI.setConfigModified(objId, req);
			ZDBCacheAPI.setDBConfigModified(dbId, req);
			ZDBCacheAPI.setDesignModifiedExceptDDL(objId, req, modTime);
	}
	
	
	public static void getRDBLookupInfoOnRemapTable(Long objId, String remoteTableName, HashMap hm, ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		Long dbId=vc.getDBID();
		
		String sql=SQLQueryAPI.getSQLString("GetChildTableInfo", new Object[][] {
			{ "DBID", dbId },{ "TABLENAME", remoteTableName } });
		
		// Index 0 of each row is the child object id, and index 3 is its stored remote table name.
		ArrayList<Object[]> childViewInfo =SQLQueryAPI.getAsListOfArray(sql, null);
		
		Set<String> childObjIds = new HashSet();
		Set<String> childTableNames = new HashSet();
		for (Object[] childArr : childViewInfo)
		{
			childObjIds.add(childArr[0].toString());
			// The markers are stripped, e.g. "$#s__SEPARATOR__t$#_42" loses "$#_42" and "$#" to
			// give "s__SEPARATOR__t", which becomes "s.t".
			childTableNames.add(childArr[3].toString().replaceAll("\\$\\#_[0-9]*|\\$\\#","").replaceAll("__SEPARATOR__","."));
		}
		
		String childIdsCsv=ZDBGeneralUtil.getListAsCSV(new ArrayList(childObjIds), ',', false);
		// An empty set gives a null CSV, which is stored as an empty string. Using Sets removes
		// repeated ids and names.
		childIdsCsv=childIdsCsv!=null?childIdsCsv:"";
		hm.put("CHILDIDS",childIdsCsv);
		String childTableNamesCsv=ZDBGeneralUtil.getListAsCSV(new ArrayList(childTableNames), ',', false);
		childTableNamesCsv=childTableNamesCsv!=null?childTableNamesCsv:"";
		hm.put("CHILDTABLENAMES",childTableNamesCsv);
		 
	}
	
	public static void getRDBLookupInfoOnRemapColumn(Long colId, JSONObject result, ZDBRequest req) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("GetChildColInfo", new Object[][]{{"COLID",colId}});
		ArrayList<Object[]> childViewInfo =SQLQueryAPI.getAsListOfArray(sql, null);
		
		// The OBJIDS and RTABLENAMES already in result are split on commas and merged with this
		// column's child rows, so the stored lists grow and never shrink.
		String[] objIdsStr = result.get("OBJIDS").toString().split(",");
		String[] tableNameStr = result.get("RTABLENAMES").toString().split(",");
		
		HashSet<String> childObjIds = new HashSet(new ArrayList(Arrays.asList(objIdsStr)));
		HashSet<String> remoteTableNames = new HashSet(new ArrayList(Arrays.asList(tableNameStr)));
		
		for (Object[] childArr : childViewInfo)
		{
			childObjIds.add(childArr[0].toString());
			// Only the "$#" markers are removed here, e.g. "$#s__SEPARATOR__t$#" gives "s.t".
			remoteTableNames.add(childArr[3].toString().replaceAll("\\$\\#","").replaceAll("__SEPARATOR__","."));
		}
		
		String childIdsCsv=ZDBGeneralUtil.getListAsCSV(new ArrayList(childObjIds), ',', false);
		childIdsCsv=childIdsCsv!=null?childIdsCsv:"";
		result.put("OBJIDS", childIdsCsv);
		
		String remoteTableNamesCsv=ZDBGeneralUtil.getListAsCSV(new ArrayList(remoteTableNames), ',', false);
		remoteTableNamesCsv=remoteTableNamesCsv!=null?remoteTableNamesCsv:"";
		result.put("RTABLENAMES", remoteTableNamesCsv);
		 
	}
	
	public static void renameObject(Long objId, String dispName, String desc, Long modTime, ZDBRequest req, boolean checkSystemTbl) throws Exception
	{
		// TITLECHANGE defaults to false. When true, the analysis title always follows the new
		// name, and views of type 2 also get their title renamed.
		boolean titleChange = req.getBooleanParam("TITLECHANGE", false);
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		ZDBSecurityAPI.validateModifyPermission(objId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.change_tbl_view"));				
		Long dbId=(Long) vc.viewDet[6];
		int type = (Integer) vc.viewDet[8];
		
		// Snapshot-table and system-object guards apply only outside remote databases, and only
		// when checkSystemTbl is true.
		if(!RemoteDBAPI.isRemoteDB(dbId, req))
		{
			if (vc.isSnapshotTable() && checkSystemTbl){
				throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_RENAME, new Object[] { ZDBCacheAPI.getConfig(objId, req).getDisplayName() },null);
			}
			DesignViewController.checkAndThrowIfSystemDBObj(req, objId, checkSystemTbl, ZDBMetaDataErrorCodes.SYSTEM_TABLE_RENAME);
		}
		// The new name must not clash with another object in the same database.
		ZDBMetaDataUtil.checkObjectNameExists(dispName, dbId, objId);
		//		Update view title when a view is renamed
		if(titleChange) {
			if(type == 2)
			SQLQueryAPI.executeUpdate("ZDBRenameTitleAsDisName", new Object[][] {
					{ "DISPNAME", dispName },{ "OBJID", objId }
			}, null,true);
			SQLQueryAPI.executeUpdate("ZAAnalysisTitleUpdate", new Object[][] {
					{ "DISPNAME", dispName },{ "OBJID", objId }
			}, null);
		}
		// A null description renames only. Any description, even an empty one, is stored as well,
		// and types 2, 3 and 4 also copy it into the chart.description property.
		if(desc == null) {
			SQLQueryAPI.executeUpdate("ZDBRenameObject", new Object[][] {
							{ "DISPNAME", dispName },{ "MODTIME", modTime },{ "OBJID", objId }
					},null);
		} else {
			SQLQueryAPI.executeUpdate("ZDBRenameObjectAndDesc", new Object[][] {
				{ "DISPNAME", dispName },{ "DESCRIPTION",desc },{ "MODTIME", modTime },
				{ "OBJID", objId }
			},null);
			if (type == 2 || type == 3 || type == 4) {
				SQLQueryAPI.executeUpdate("ZDBRenameDescInChart", new Object[][] {{ "DESCRIPTION",desc },{ "PROPNAME", "chart.description" },
						{ "OBJID", objId }
					},null,true);
			}
		}

		int objectType = (Integer) vc.viewDet[8];
		Long tableId = (Long) vc.viewDet[4];

		// Update references to the table name when a table is renamed.
		if((objectType == 0) || (objectType == 6)){
			String oldTabName = (String) vc.viewDet[1];
			HashMap tableMap = new HashMap();
			tableMap.put(oldTabName, dispName);
			// References are rewritten when the name changed or when the setting is not "true".
			// The setting defaults to "true", so a description-only edit normally skips the query,
			// filter and formula updates.
			if(!oldTabName.equals(dispName) || !"true".equals(ZDBGlobalSettings.get("tabledescription.edit.columnrenamenotallow", "true"))){ //No I18N
				UserQueryUpdater.updateTableNameInTheUserQueries(req, dbId, objId, tableMap);
				ZDBFilterCriteriaUtil.updateFilterCriteriaTablesOnTableRename(objId, tableMap, req);
				DesignViewController.updateDerivedDispFormulaOnTableRename(oldTabName, dispName, tableId, objId, req);
			}
		}
		ZDBCacheAPI.setConfigModified(objId, req);
		ZDBCacheAPI.setDBConfigModified(dbId, req);
		// Add it to the recent items
		ZDBDataAPI.addToRecentItems(req, ZDBSecurityAPI.getZUID(), objId, vc.viewDet, dispName);

	}

	public static String getForwardUrl(HttpServletRequest request) {
		// Any DESIGNVIEW value, even an empty one, selects the sheet view; otherwise the data view
		// is used.
		if (request.getParameter("DESIGNVIEW") != null) {
			return "/ZDBTableDataAction.ma?ZDBACTION=SHEETVIEW";
		} else {
			return "/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW";
		}
	}

	public static void addDerivedFieldInNewTxn(final Long viewId, final String fieldName,
			final String dispExpr, final Long colId,
			final ZDBRequest request, final Object[] colInfo, final Boolean assocChild) throws Exception {
		// The derived field is added and the DB config and design time are marked modified inside
		// one callback, so the caches are flagged only when the add itself succeeds.
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
				ZDBCustomFormula.addDerivedField(viewId, fieldName, dispExpr, colId, request, null, assocChild.booleanValue());
				ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
				Long dbId = vc.getDBID();
				ZDBCacheAPI.setDBConfigModified(dbId, request);
				ZDBCacheAPI.setDesignModifiedExceptDDL(viewId, request, Long.valueOf(System.currentTimeMillis()));
				return true;
			}
		};
		// invokeInNewTransaction runs the callback in a separate transaction, unlike the
		// invokeInTransaction used by the other helpers.
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}

	public static boolean deleteRows(HashMap hm,ZDBRequestHttpImpl req,String[] operations, boolean isFilter,HttpServletRequest request) throws Exception
	{
		Long objId = req.getRequiredLongParam("OBJID");
		Boolean checkDepParam = req.getOptionalBooleanParam("CHECKDEP");
		// An absent CHECKDEP counts as false, and the same value is returned so the caller knows
		// whether rows were deleted or only dependencies were checked.
		boolean checkDep = checkDepParam!=null ? checkDepParam.booleanValue() : false;
		ZDBSecurityAPI.validateIfAnyOperationAllowed(objId, req, operations, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_del_data"));				
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		// Snapshot tables and system tables reject row deletion before any grid is built.
		if(vc.isSnapshotTable()){
			throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_DATAMOD, new Object[] { vc.getDisplayName() },null);
		}
		//added to restrict system table data modification
		DesignViewController.checkAndThrowIfSystemDBObj(req, objId, true, ZDBMetaDataErrorCodes.SYSTEM_TABLE_DATA_MOD);
		ZDBTableGrid grid=new ZDBTableGrid("dg", request.getParameter("GRIDID"), vc,req);
		ZDBGridRequest gridReq = new ZDBGridRequest(req,null);	
		ZDBGridAPI.setGeneralGridParams( grid, gridReq );
		// Without a filter, filterWhere and joinClause stay null, so every row is targeted. PG
		// builds ask getFilterWhere for its second form.
		String filterWhere = isFilter ? " where " + (ZDBGeneralUtil.isPGBuild() ? ZDBDataAPI.getFilterWhere(grid, true) : ZDBDataAPI.getFilterWhere(grid)) : null;
		String joinClause = isFilter ? ZDBDataAPI.getJoinClause(grid) : null;
		// A join clause goes before the where clause, e.g. " JOIN x ON ... " followed by " where
		// a=1".
		if (joinClause != null) {
			filterWhere = " " + joinClause + " " + filterWhere;
		}

		Boolean hasVersionCompanies = ColDBAdminUtil.isVWUser(vc.getDBID(), req);
		String alternativeCriteriaForVWCountQuery = null;

		// For VW users a second criterion is built with the second filter form and passed to
		// deleteAllRows as the alternative for its count query.
		if (hasVersionCompanies) {
			alternativeCriteriaForVWCountQuery = isFilter ? " where " + ZDBDataAPI.getFilterWhere(grid, true) : null;
			if (joinClause != null) {
				alternativeCriteriaForVWCountQuery = " " + joinClause + " " + alternativeCriteriaForVWCountQuery;
			}
		}

		ZDBDataAPI.deleteAllRows(vc, checkDep, hm, filterWhere,req,alternativeCriteriaForVWCountQuery);
		return checkDep;
	}
	
	public static void addNewColsToReportInNewTxn(final Long reportObjId, final ZDBRequest req) throws Exception {
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					Long parentObjId = req.getRequiredLongParam("PARENTOBJID");
					// COLUMNIDS is a JSON array whose entries may be numbers or strings, since
					// each is parsed from its toString. An empty array changes nothing.
					JSONArray columnIds = new JSONArray(req.getParam("COLUMNIDS"));
					if (columnIds.length() > 0) {
						List<Long> columnIdList = new ArrayList<Long>();
						Object columnId = null;
						for (int i = 0; i < columnIds.length(); i++) {
							columnId = columnIds.get(i);
							columnIdList.add(Long.parseLong(columnId.toString()));
						}
						String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndexForReport", new Object[][]{{"OBJID", reportObjId}});
						// The report's current highest view index is passed so the inserted
						// columns are indexed after the existing ones.
						int maxViewIndex = (Integer) SQLQueryAPI.getFirstValue(sql, null);
						SQLQueryAPI.executeUpdate("ZRInsertNewColsToReport", new Object[][]{{"REPORTOBJID", reportObjId},
								{"PARENTOBJID", parentObjId},
								{"COLUMNIDS", columnIdList},
								{"MAXVIEWINDEX", maxViewIndex}}, new RptSQLAdapter(reportObjId));

						ZDBCacheAPI.setDesignModifiedDMLAlone(reportObjId, req);
					}

					return true;
				}
			}, null);
		}

	
		public static void deleteColsFromReportInNewTxn(final Long reportObjId, final ZDBRequest req) throws Exception {
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					ViewConfig vc = ZDBCacheAPI.getConfig(reportObjId, req);
					Map<Object, Object[]> viewColsMap = vc.allViewColsMap;
					JSONArray columnIds = new JSONArray(req.getParam("COLUMNIDS"));
					if (columnIds.length() > 0) {
						List<Long> allColIdList = new ArrayList<Long>();
						List<Long> formulaColIdList = new ArrayList<Long>();
						Long colId = null;
						for (int i = 0; i < columnIds.length(); i++) {
							colId = Long.parseLong(columnIds.get(i).toString());
							allColIdList.add(colId);
							// A non-null value at index 19 of the column info marks a formula
							// column. Such columns are deleted from the formula table first, then
							// every listed column is removed from the view.
							if (null != viewColsMap.get(colId)[19]) {
								formulaColIdList.add(colId);
							}
						}
						if (formulaColIdList.size() > 0) {
							// Deleting formulaColumns completely from server database. 
							SQLQueryAPI.executeUpdate("ZRDeleteFormulaColsForReport", new Object[][]{{"REPORTOBJID", reportObjId},
									{"COLUMNIDS", formulaColIdList}}, new RptSQLAdapter(reportObjId));
						}
						
						SQLQueryAPI.executeUpdate("ZRDeleteColsFromViewColumn", new Object[][]{{"REPORTOBJID", reportObjId},
								{"COLUMNIDS", allColIdList}}, new RptSQLAdapter(reportObjId));
						// Only DML-level design time is marked, after both deletes.
						ZDBCacheAPI.setDesignModifiedDMLAlone(reportObjId, req);

					}

					return true;
				}
			}, null);
		}
		
	// Throws if the sectional column is listed in the summary function details ("colId,...;colId,...")
	public void isSummaryFuncAppliedToViewCol(String summaryFuncDetails, Long sectionalColId) throws Exception 
	{
		// Each ";"-separated entry starts with a column id, e.g. "12,sum;15,avg" with sectional
		// column 15 throws CANNOT_APPLY_SECTIONAL_GROUP_TO_SUMMARIZED_COL, while 20 passes.
		String[] viewColDetails = summaryFuncDetails.split(";");
		Long colId = null;
		for (String viewCol : viewColDetails)
		{
			colId = Long.parseLong(viewCol.split(",")[0]);
			if(Objects.equals(colId, sectionalColId))
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.CANNOT_APPLY_SECTIONAL_GROUP_TO_SUMMARIZED_COL);
			}	
		}
	}
}
