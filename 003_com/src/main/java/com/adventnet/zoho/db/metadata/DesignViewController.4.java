package com.adventnet.zoho.db.metadata;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.drilldown.ZDBDrillDownController;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnTblObjects;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Controller for table design edits: column adds, updates and deletes on one table.
 */
public class DesignViewController extends TxnViewController implements JavaScriptConstants, SQLQueryColConstants, ZDBMetaDataConstants, ZDBMetaDataErrorCodes
{
	private static Logger logger = Logger.getLogger(DesignViewController.class.getName());

	/**
	 * Applies each row of doc to the table tblObjId, then runs the DDL and the data reload. Rows
	 * whose column is used elsewhere are reported back instead of applied, unless delDependViews
	 * is set. Returns null after writing JSON to response, or a forward when DATAVIEW or
	 * FORMULADETAILS is given.
	 */
	public static ActionForward modifyTable(ZDBRequest request, HttpServletResponse response,
			Long curTime, long tblObjId, Document doc, boolean delDependViews, boolean isInteg,boolean checkSystemDB) throws Exception
	{
		Long zuId = ZDBZIDUtil.getZUIDFromObjId(tblObjId, request);
		// True when the per-user MultiColFlow setting is not enabled. In that case REFERREDCOLUMN
		// is stripped from each working row, and lookups are applied by modifiedLookup from the
		// cloned document once the table changes are done.
		boolean redirectToNewLookupFlow = !ZDBGlobalSettings.isNewImplmn(zuId, "za.enable.lookup.MultiColFlow.forUser");
		
		boolean updateDBConfig = false;
		boolean updateChildConfig = false;

		boolean needCSVConstruct = true;       //For not loading all data from mysql to mysql 
		boolean dbManipulationNeeded = false;  //Default Value,column description,REF_COL,XML row
		boolean needAlterQuery = true;         //For not Altering the Table SQl
		boolean sameMysqlType=false;
		boolean fullNull = false;
		boolean oldTypeAutonum = false;        //For Change to Regular Text type from autonumber
		boolean sameMysqlTypeLoadQueryNotNeed=false; //For not loading csv file data to sql table
		boolean isContainsPiiChange=false;
		boolean addDbIdToSRLQueue=false;
		String columnName = null;

		int newColumnCount = 0;
		ArrayList<Long> piiChangeColIds = new ArrayList<>();
		Long newSubTypeId = null;
		Long oldSubTypeId = null;
		HashMap<Long, Long[]> colIdVsNewAndOldSubType = new HashMap<>();
		List<Object> formulaandQtIdList = new ArrayList<>();
		ArrayList<Object[]> configModifyFormulaAndQtList = new ArrayList<>();
		Integer oldgeoRole = null;
		ArrayList<Element> childRows = getRows(doc);
		
		Object[] viewDet = ZDBCacheAPI.getConfig(tblObjId, request).viewDet;
		
		Long tableId = (Long) viewDet[4];
		long dbId  = (Long) viewDet[6];
		boolean isSystemTable = checkSystemDB?checkAndThrowIfSystemDBObj(request, tblObjId, false, null):false;
		// Remote databases are never treated as system tables, but columns cannot be added to
		// them. Any add row carrying FIELDNAME is rejected before other rows are handled.
		if(RemoteDBAPI.isRemoteDB(dbId, request)){
			isSystemTable = false;
			for (Element child : childRows) {
				// ___oper is 1 for add, 2 for update and 3 for delete. A missing or non-numeric
				// value throws NumberFormatException.
				int oper = Integer.parseInt(child.getAttribute("___oper"));
				if(oper == 1 && child.hasAttribute("FIELDNAME")){
					throw new ZDBException(ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION, new Object[]{viewDet[1]},null);
				}
			}
		}
		boolean isAPI = false;
		// columns whose index is removed before the lookup is created
		ArrayList<Long> removeIndexIfExistBeforeLookupCreation = new ArrayList<>();
		HashMap<Long, Long> colIdSubType = new HashMap<Long, Long>();
		HashMap<Long, Long> colIdOldsubTypeId = new HashMap<Long, Long>();
		HashMap<Long, Long> colIdVsOldsubTypeId = new HashMap<Long, Long>();
		Object isAPIObj = request.getAttribute("ZDB_IS_API_CALL");
		if (isAPIObj != null && isAPIObj instanceof Boolean) {
			isAPI = ((Boolean) isAPIObj).booleanValue();
		}
		WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(tblObjId, request); 
		Row tblRow = tableDet.getFirstRow("TableDetails");
		Row dbRow  = tableDet.getFirstRow("ZDBDBObject");
		String tableName = (String) tblRow.get(3);
		String tblDispName = (String) dbRow.get(2);
		ArrayList alterQuerySpecs   = new ArrayList();
		HashMap<String, String> alterQuerySpecs_pgsql = new HashMap<String, String>();
		ArrayList pgsqlAlterQryList = new ArrayList();
		ArrayList alterQueryKeySpecs= new ArrayList();
		ArrayList dependencyViewList = new ArrayList();
		request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		HashMap<Long, Long> dataTypeChgIdTypeMap = new HashMap<Long, Long>(); //column id vs new data type
		HashMap<Long, Integer> geoRoleIdTypeMap = new HashMap<Long, Integer>();
		HashMap<Long, Object> notNullChgIdDefValMap= new HashMap<Long, Object>(); //for storing the NOT NULL default value process in CSV
		HashMap<Long, String> modColsMap = new HashMap<Long, String>();
		HashMap<String, String[]> oldNewColsMap = new HashMap<String, String[]>();
		ArrayList<Long> trashedColIds     = new ArrayList<Long>();
		HashMap<Long,String> colIdRefDetMap   = new HashMap<Long,String>();
		HashMap<Long,Long>   fkColIdRefIdMap  = new HashMap<Long,Long>();
		HashMap<Long,Long>   rmfkColIdRefIdMap = new HashMap<Long,Long>();
		HashMap<Long,Object> colIdDefValMap   = new HashMap<Long,Object>();
		HashMap<String, String> colIdAttrOptionMap    = new HashMap<String, String> ();
		ArrayList<Long>      colIds           = new ArrayList<Long>();
		Boolean needQueryTableUpdate = false;
		ArrayList<Long> delDependViewList = new ArrayList<Long>();
		ArrayList<Object[]> colIdVsDeletedReports = new ArrayList<Object[]>();
		HashMap<Long,Row> colRowMap =new HashMap<Long,Row>();
		HashMap<Long, Row> zdbColRowMap = new HashMap<Long, Row>();
		HashMap<Long, Row> zdbViewColRowMap = new HashMap<Long, Row>();
		ZDBMetaDataUtil.createColRowMap(tableDet,colRowMap,zdbColRowMap,zdbViewColRowMap);
		ZAActivityLogInfo activityLogInfo = null;
		if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null){
			activityLogInfo = (ZAActivityLogInfo)request.getAttribute("ACTIVITYLOGINFOOBJ");
		}
		ArrayList newColumnNamesList = new ArrayList<>();
		ArrayList<JSONObject> renameColumnNameList = new ArrayList<>();
		ArrayList deletedColumnsList = new ArrayList();
		ArrayList datatypeChngColumnsList = new ArrayList();
		HashMap<Long, ArrayList> tableNameVsTrashedColsMap = new HashMap<Long, ArrayList>();//parent object id vs trashed columns referring to it
		Set<Long> trashVirtualColIdsSet =new HashSet<Long>();
		ArrayList modifiedColList = new ArrayList();
		boolean designModifiedWithDDL = true;
		boolean isColumnInsert = false;
		boolean isColumnDataTypeChange = false;
		StringBuilder refOut = new StringBuilder();
		int viewIndex = -1;
		String[] optionCols = {"DATATYPE","MANDATORY","REFERREDCOLUMN"};
		int fkConstraint = -1;
		List<Long>  unallowedDtChangeCols = new ArrayList<Long>();
		boolean dtChangeAllowedFrDrill = true;
		ArrayList<Element> drillLst = new ArrayList<Element>();
		boolean defaultValObj = false;
		boolean csvValidationNeeded = false;
		// This deep copy is taken before the loop, so it keeps every REFERREDCOLUMN attribute even
		// after they are stripped from the working rows. Added columns, the system-table check and
		// the new lookup flow read from this copy.
		Document docClone = (Document) doc.cloneNode(true);
		ArrayList<Element> cloneChildRows = getRows(docClone);
		Iterator<Element> iterator = cloneChildRows.iterator();
		Object[] uniqueCols = getUniqueColsInTable(tableId, tableDet);
		for (Element child : childRows)
		{
			ArrayList<Object[]> formulaAndQtList = new ArrayList<Object[]>();
			// Advance the clone iterator before the DRILLDOWN continue below. childRows and
			// cloneChildRows come from the same document in the same order, so each cloneChild
			// must stay paired with its child row.
			Element cloneChild = iterator.next();
			// Defaults to 2 when FKCONSTRAINT is absent, and 2 takes the logical lookup path. The
			// variable keeps the last row's value after the loop and is passed on from there.
			fkConstraint= getAttr(child,"FKCONSTRAINT") != null ? Integer.parseInt(getAttr(child,"FKCONSTRAINT")) : 2;
			int oper = Integer.parseInt(child.getAttribute("___oper"));
			// This flag is sticky for the whole call. Once any row's DATATYPEOPT contains ABORT,
			// the reload into the original table may be skipped for same-type changes.
			if(child.getAttribute("DATATYPEOPT")==null||child.getAttribute("DATATYPEOPT").contains("ABORT")) {
				sameMysqlTypeLoadQueryNotNeed = true;
			}
			if(child.hasAttribute("DRILLDOWN")) {
				drillLst.add(child);
				continue;
			}
			/*in the new lookup flow the lookup is handled later from the cloned document*/
			if(child.getAttribute("REFERREDCOLUMN")!= null && redirectToNewLookupFlow) {
				child.removeAttribute("REFERREDCOLUMN");
			}
			// A lookup whose referred column is an on-the-fly formula in the parent table is
			// rejected. For example, "12.5.34" gives parent table id 12 and referred column id 34.
			if(child.hasAttribute("REFERREDCOLUMN") && getAttr(child, "REFERREDCOLUMN") != null ) {
				String refId = getAttr(child, "REFERREDCOLUMN");
				String[] refInfo = refId.split("\\.");
				if(refInfo.length > 2) {
					long parentTableId = Long.parseLong(refInfo[0]);//this is the tableid as provided in the codition
					long refColId = Long.parseLong(refInfo[2]);
					Object[] ParentTableDetails =  ZDBCacheAPI.getDBConfig(dbId, request).getGraphModel().getTabDetById(parentTableId);
					if(ParentTableDetails != null && ParentTableDetails[3] != null) {
						long parentId = (Long)ParentTableDetails[3];
						ViewConfig vc = ZDBCacheAPI.getConfig(parentId, request);
						CustomFormulaConfig cfc = vc.getCustomFormulaConfig(refColId);
						if(cfc != null) {
							throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_REFFERED_COLUMN_ON_THE_FLY_FORLULA_ERROR, new Object[]{request.getDomainMap().getSupportMailId(request)},null);
						}
					}
				}
			}
			Long colId     = null;
			String referred = null;
			ArrayList errorFields = new ArrayList();
			Row colRow = null;
			Row zdbColRow = null;
			Row zdbViewColRow = null;
			String isPii=getAttr(child, "PII");
			HashMap<String,ArrayList> refData=new HashMap<String,ArrayList>();

			if (oper != 1)
			{
				colId = Long.parseLong(child.getAttribute("FIELDID"));
				logger.log(Level.SEVERE, "Column ID to be modified "+ colId);
				colRow = colRowMap.get(colId);
				zdbColRow = zdbColRowMap.get(colId);
				zdbViewColRow = zdbViewColRowMap.get(colId);
				boolean logicalLookup = ((getAttr(child, "REFERREDCOLUMN") != null) && (fkConstraint == 2));
				// A non-null result means the column is used elsewhere. refData receives the
				// dependents by category and is read by the delete and lookup checks below.
				referred = checkReferences(colId, request, refData, isInteg || isAPI, logicalLookup, delDependViews, !logicalLookup, formulaAndQtList, (Long) viewDet[6], formulaandQtIdList);
			    if(isInteg && oper == 3) {
			    	// For integration deletes, each dependent view is recorded as [column id, view
			    	// id, time] for the audit insert after the loop.
			    	ArrayList<Long> viewsToDel = new ArrayList<Long>();
			    	addDepViewsInList(refData, viewsToDel);
			    	ArrayList<Object[]> reportIds = new ArrayList<Object[]>();
			    	for (Long objid : viewsToDel) {
			    		Long[] details = new Long[3];
						details[0] = colId;
			    		details[1] = objid;
			    		details[2] = System.currentTimeMillis();
			    		reportIds.add(details);
					}
			    	colIdVsDeletedReports.addAll(reportIds);
			    }
				/*System tables only allow lookup, PII and physical formula column changes. */
				if (isSystemTable && !isPhysicalFormulaColumn(zdbColRow) && !cloneChild.hasAttribute("REFERREDCOLUMN") && isPii == null) {
					ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
					if(vc.isSnapshotTable()) {
						throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[]{vc.getDisplayName()},null);
					}
					else {
						throw new ZDBException(ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION, new Object[]{viewDet[1]},null);
					}
				}
			}

			if (oper == 3)
			{
				logger.log(Level.SEVERE, "Operation :: Delete");
				designModifiedWithDDL=false;
				String drillRef = getDrillReference(colId, tblObjId, request, delDependViews);
				if(drillRef != null) {
					referred = referred != null ? referred+drillRef : drillRef;
				}
				updateDBConfig = true;
				if(delDependViews){// if delDependentViews is true , then all views corresponding to that column will be deleted
					addDepViewsInList(refData, delDependViewList);
					trashedColIds.add(colId);
					addDepColsAndViewsInList(refData, trashedColIds, trashVirtualColIdsSet, delDependViewList, colRowMap, tableNameVsTrashedColsMap, request, isInteg || isAPI, delDependViews, isInteg);
					ZDBMetaDataAPI.moveMultiTabAggFormToTrash_Cols(colId, (Long) zdbColRow.get(2), request ,dbId);
					Criteria relcolInfo = new Criteria(new Column("ZDBRelColInfo", "ColumnID"), colId, 0);
					tableDet.getRow("ZDBRelColInfo", relcolInfo);
					if((zdbColRow.get(16) != null && (((Integer)zdbColRow.get(16)).intValue() == 20 || ((Integer)zdbColRow.get(16)).intValue() == 14)))
					{
						ZDBMetaDataUtil.removeReference(tableDet,colRow,zdbColRow,alterQuerySpecs,drillRef, request, tableName, 1, delDependViews, checkSystemDB);
						// The loop counts the entries that do not contain MODIFY, so the removed
						// index equals the MODIFY entry's position only when that entry is last.
						// For example, ["DROP FOREIGN KEY f", "DROP INDEX i", "MODIFY COLUMN c
						// ..."] gives i = 2.
						Iterator it = alterQuerySpecs.iterator();
						boolean isModifyQueryPresent = false;
						int i=0;
						while(it.hasNext()) {
							String query = it.next().toString();
							if(query.indexOf("MODIFY") != -1)// the other queries are counted to find the entry to remove
							{
								isModifyQueryPresent = true;
							}
							else {
								i++;
							}
						}
						if(isModifyQueryPresent)
						{
							alterQuerySpecs.remove(i);
						}

					}
				}
				else if(referred == null) {
					// refData must carry a SYS_FORMULA list here, since addAll on null throws
					// NullPointerException. These virtual columns are deleted after the loop.
					trashVirtualColIdsSet.addAll(refData.get("SYS_FORMULA"));
					trashedColIds.add(colId);
					Criteria relcolInfo = new Criteria(new Column("ZDBRelColInfo", "ColumnID"), colId, 0);
					tableDet.getRow("ZDBRelColInfo", relcolInfo);
					if(zdbColRow.get(16) != null && ((((Integer)zdbColRow.get(16)).intValue() == 20) || (((Integer)zdbColRow.get(16)).intValue() == 14)) )
					{
						ZDBMetaDataUtil.removeReference(tableDet,colRow,zdbColRow,alterQuerySpecs,drillRef, request,tableName,1, delDependViews, checkSystemDB);
						// Same counting as in the branch above: the removed entry is the MODIFY
						// one only when it is the last in the list.
						Iterator it = alterQuerySpecs.iterator();
						boolean isModifyQueryPresent = false;
						int i=0;
						while(it.hasNext()) {
							String query = it.next().toString();
							if(query.indexOf("MODIFY") != -1)// the other queries are counted to find the entry to remove
							{
								isModifyQueryPresent = true;
							}
							else {
								i++;
							}
						}

						if(isModifyQueryPresent)
						{
							alterQuerySpecs.remove(i);
						}
					}
				}
				else {
					// API and integration callers get an exception, while the grid instead gets a
					// per-column error entry.
					if (isAPI || isInteg) {
						throw new ZDBException(COLUMN_USED, new Object[]{referred}, null);
					}
					errorFields.add("FIELDNAME");
				}
				// This runs for every delete, including deletes blocked by references.
				checkAndNotifyInvolvedFilterCriteria(colId, request);
				if(activityLogInfo != null){
					deletedColumnsList.add(colRow.get(11).toString());
				}
			}
			else if (oper == 2)
			{
				logger.log(Level.SEVERE, "Operation :: Update");
				String defNullStr=""; // DEFAULT / NULL part of the modify query
				StringBuilder modifyQuery = new StringBuilder();
				String dropIndexQry=null;
				boolean typeChg =false;
				boolean allowConversion=false;
				String value = getAttr(child, "DATATYPE");
				// Without DATATYPE, newSubTypeId is -100L, so it matches no subtype constant in
				// the comparisons below.
				newSubTypeId =  value!=null?new Long(value):-100L;
				oldSubTypeId = (Long) zdbColRow.get(4);
				colIdVsNewAndOldSubType.put(colId,new Long[]{oldSubTypeId,newSubTypeId});
				oldgeoRole = (Integer) zdbColRow.get(15);
				Integer lookupType = (Integer)zdbColRow.get(16);
			// Switching between DATE and DATE_AS_DATE queues dependent formulas and query tables
			// for the check after saving. The column itself is queued only when it has a formula.
			if ((oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE) && newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) || (oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE) && newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE))) { 
                    Object[] dd = new Object[2]; 
                    dd[1] = colId; 
                    configModifyFormulaAndQtList.addAll(formulaAndQtList); 
                    if(zdbColRow.get("FORMULA")!=null) { 
                    	 dd[0] = 5; configModifyFormulaAndQtList.add(dd); }
                    	}
				// On PostgreSQL a table keeps at most one AUTO_NUMBER column; any existing column
				// with that subtype rejects a second.
				if(ZDBGeneralUtil.isPGBuild() && newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue() && newSubTypeId != oldSubTypeId) {
					Criteria cr = new Criteria(new Column("ZDBColumn", "SUBTYPE"), newSubTypeId.toString(), 0);
					Row r = tableDet.getRow("ZDBColumn", cr);
					if(r != null){
						throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
					}
				}
					String fieldInfo = child.getAttribute("FieldInfo");
					if(fieldInfo!= "" && !fieldInfo.equals("undefined")) {
						Map<String, String> fieldInfoMap = new HashMap<String, String>();
						// FieldInfo is "key:value" pairs separated by semicolons; for example,
						// "a:1;b:2" gives {a=1, b=2}. A pair without a colon throws
						// ArrayIndexOutOfBoundsException, and anything after a second colon is
						// dropped.
						String[] fieldInfoArr = fieldInfo.split(";");
						int n = fieldInfoArr.length;
						for(int i=0; i<n; i++) {
							String[] keyValue = fieldInfoArr[i].split(":");
							fieldInfoMap.put(keyValue[0], keyValue[1]);
						}
						request.setAttribute("FIELDINFOMAP", fieldInfoMap);
					}
				Long origRefId =(Long)zdbColRow.get(5);
				// && binds before ||, so this reads (lookup type 20) or (subtype 20). For such
				// columns the referred id comes from the cached view column.
				if(zdbColRow.get(16) != null && ((Integer)zdbColRow.get(16)).intValue() == 20 || ((Long)zdbColRow.get(4)).longValue() == 20L)
				{
					ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,request);
					Object[] viewCol = vc.allViewColsMap.get(colRow.get("COLUMN_ID"));
					origRefId = (Long) viewCol[55];
				}
				if (child.hasAttribute("DATATYPE"))
				{
					logger.log(Level.SEVERE,"Inside Datatype change :: Column ID ::}"+colId);
					logger.log(Level.SEVERE,"Convert to datatype :: "+newSubTypeId);
					logger.log(Level.SEVERE,"Existing datatype :: "+oldSubTypeId);
					dtChangeAllowedFrDrill = DrillDownUtil.checkDrillDownFlowAllowed(oldSubTypeId, newSubTypeId);
					if(!dtChangeAllowedFrDrill) {
						unallowedDtChangeCols.add(colId);
					}
					isColumnDataTypeChange = true;
					// For lookup columns, drill-down flows also count as references, which can
					// block the type change.
					if((lookupType!=null && (Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.RELCOL.longValue() || (Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.REFCOL.longValue()))) || ( oldSubTypeId == ZDBUserDefinedTypeAPI.REFCOL ||oldSubTypeId == ZDBUserDefinedTypeAPI.RELCOL ))
					{
						String drillRef = getDrillReference(colId, tblObjId, request, delDependViews);
						if(drillRef != null) {
							referred = referred != null ? referred+drillRef : drillRef;
						}
					}
					if(referred!= null)
					{
						// A referenced column may still change type for pairs ZDBSubDataTypes
						// allows, and always during integration migration.
						allowConversion=ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubTypeId, newSubTypeId);
						if(request.getAttribute("SKIPFORINTEGMIGRATION") != null && request.getAttribute("SKIPFORINTEGMIGRATION").equals("true"))
						{
							allowConversion=true;
						}
					}
					/*an existing lookup must stay valid for the new data type*/
					if(oldSubTypeId == ZDBUserDefinedTypeAPI.RELCOL || (lookupType!=null && Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.RELCOL.longValue()))
					{
						if((referred==null || allowConversion))
						{
							logger.log(Level.SEVERE,"Removing the lookup information before datatype change");
							// Keeping the lookup across a type change requires the new type to
							// remain compatible with the parent column's type.
							if(child.hasAttribute("REFERREDCOLUMN")==false){
								Object[] rfColDetails = ZDBMetaDataUtil.getColDetails(origRefId);
								int parentType = (int)((long)(Long)rfColDetails[2]);
								if(!(isLookupAllowed((int)(long)newSubTypeId, parentType))){
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(newSubTypeId)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
							}
						}
					}
					if(referred!=null && allowConversion==false)
					{
						errorFields.add("DATATYPE");
					}
					else
					{
						Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child,"GEOROLE","DesignViewController.modifyTable");

						// The new type goes into modifyQuery, and the returned subtype is the one
						// recorded for data conversion.
						Long subType = updateDataTypeDetails(modifyQuery, newSubTypeId, geoRole, colRow,zdbColRow, zdbViewColRow, tableDet, false, request, alterQuerySpecs_pgsql, tableName, uniqueCols);
						addDbIdToSRLQueue = true;
						colIdSubType.put(colId, subType);
						colIdOldsubTypeId.put(colId, (Long) zdbColRow.get(4));
						colIdVsOldsubTypeId.put(colId, oldSubTypeId);
						typeChg = true;
						String coluName = colRow.get(3).toString();
						String colDisName = colRow.get(11).toString();
						dataTypeChgIdTypeMap.put(colId, subType);
						geoRoleIdTypeMap.put(colId, geoRole);
						ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
						// On-the-fly formula columns have no physical column to alter. After the
						// compatibility check, the MODIFY text and the PostgreSQL type entry are
						// discarded.
						if(vc.getCustomFormulaConfig(colId) != null) {
							if(!ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubTypeId, newSubTypeId)){
								throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_ONTHEFLY_DATATYPE_CHANGE_INVALID);
							}
							modifyQuery = new StringBuilder();
							alterQuerySpecs_pgsql.remove("DATATYPE");
						}

						// AUTO_NUMBER can only come from NUMBER or POSITIVE_NUMBER. With
						// autonumber.error.check on, the duplicate and null check sets fullNull;
						// otherwise duplicate values reject the change.
						if( subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue() && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())){
							if(ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")){
							   fullNull = ImportDataController.uniqueColsDuplicateAndNullCheck(coluName, tableName, true, null);
							}
							else if(!isColumnHasUniqueValues(tableName, coluName)){
								throw new ZDBException(ZDBMetaDataErrorCodes.DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN, new Object[]{colDisName}, null);
							}
						}
						else if( subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
							String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(oldSubTypeId);
							throw new ZDBException(ZDBMetaDataErrorCodes.DATATYPE_NOT_COMPATIBLE_TO_AUTONUMBER, new Object[]{srcSubType}, null);
						}
						// Leaving AUTO_NUMBER drops the column's index. The clause is completed
						// with the column name when the MODIFY text is built.
						if(oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue() && subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
							dropIndexQry = " , DROP INDEX ";
						}
						if(activityLogInfo != null){
							datatypeChngColumnsList.add(colDisName);
						}
					}
				}
				String dataTypeStr= null;
				// Without a type change, the current type string is needed to rebuild the MODIFY
				// clause for default or mandatory changes.
				if(!typeChg)
				{
					dataTypeStr= getDataTypeStr(colRow);
				}

				if (child.hasAttribute("DEFAULT"))
				{
				    columnName = colRow.get(3).toString();
					// The column named in uniqueCols[0] cannot take a default value.
					if(uniqueCols[0] != null && columnName.equals(uniqueCols[0])) {
						throw new ZDBException(ZDBMetaDataErrorCodes.USER_PK_DEFAULT_VALUE_ADDITION, new Object[0], null);
					}
						logger.log(Level.SEVERE,"Set default value");
						defNullStr=updateDefaultValDetails(modifyQuery,child,colRow,tableDet,dataTypeStr,alterQuerySpecs_pgsql);
						// Cleared once the default clause has used it, so the mandatory step
						// receives null.
						dataTypeStr = null;
						logger.log(Level.SEVERE,"Set default value");
				}
				// Any non-null default on an updated column forces the CSV path after the loop.
				Object defValObj=updateDefaultMap(colIdDefValMap,colId,colRow);
				if(defValObj !=null) {
					defaultValObj =true;
				}
				String mandatory = getAttr(child, "MANDATORY");
				if(mandatory != null) {
					columnName = colRow.get(3).toString();
					// The column named in uniqueCols[0] cannot have its mandatory flag changed.
					if(uniqueCols[0] != null && columnName.equals(uniqueCols[0])) {
						throw new ZDBException(ZDBMetaDataErrorCodes.USER_PK_REMOVE_AS_MANDATORY, new Object[0], null);
					}
					defNullStr=updateMandatoryDetails(modifyQuery,mandatory,colRow,tableDet,notNullChgIdDefValMap,dataTypeStr,defNullStr,newSubTypeId,alterQuerySpecs_pgsql);
				}
				setNLPPropsToZDBColRowIfPresent(child, zdbColRow, tableDet);
				String isSecure=getAttr(child, "PII");
				if(isSecure!=null) {
					Object[] dd = new Object[2]; 
                    dd[1] = colId; 
                    configModifyFormulaAndQtList.addAll(formulaAndQtList); 
                    if(zdbColRow.get("FORMULA")!=null) { 
                    	 dd[0] = 5; configModifyFormulaAndQtList.add(dd); }
					updateSecureDetails(alterQuerySpecs, isPii, zdbColRow, tableDet, tblObjId);
                    isContainsPiiChange = true;
                    if(isPii.equals("true")) {
                    piiChangeColIds.add(colId);
                    }
				}
				
				 // No CSV construct when the old and new types map to the same MySQL data type
				 String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(oldSubTypeId);
				 sameMysqlType=DesignViewUtil.isSameMysqlType(dataType,newSubTypeId);
				 // Leaving AUTO_NUMBER with the error check on always rebuilds the data, even when
				 // the database type stays the same.
				 if((oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")) {
					sameMysqlType = false;
				}
				boolean  sameBigintNoNeedCSVConstruct =  false;
					// These pairs share BIGINT storage: POSITIVE_NUMBER to NUMBER, DATE to NUMBER,
					// and DATE to POSITIVE_NUMBER.
					if(ZDBGlobalSettings.get("samemysqltype.bigint.loadeliminatequery", "true").equals("true")
                            && dataType.equalsIgnoreCase("BIGINT")
                            && ((((newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()) && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()))
                            || ((newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()) && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()))
                            || (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())))) {
                     sameBigintNoNeedCSVConstruct = true;
                }
                
                 // needCSVConstruct is reassigned for every update row, so after the loop it
                 // reflects only the last update row. csvValidationNeeded is only ever set to
                 // true.
                 if( ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true") ){
                     // CSV validation is needed for a real type change (other than DATE to
                     // DATE_AS_DATE) from BIGINT storage or into a checked type. It is also needed
                     // when a lookup is given, and for relational tables.
                     if(!oldSubTypeId.equals(newSubTypeId) && (!(oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE)) || !(newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)))
                     && (dataType.equalsIgnoreCase("BIGINT") || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.EMAIL.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()
                    		 || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()
                                || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.URL.longValue())
                            || (child.getAttribute("REFERREDCOLUMN") != null && ! "".equals(child.getAttribute("REFERREDCOLUMN")))
                            || ZDBMetaDataUtil.isRelationalTable(tblObjId,request)){
                          csvValidationNeeded = true;
                     }
                      // CSV construction is skipped only for the BIGINT pairs above, with no
                      // default, no NOT NULL clause, no earlier manipulation, no EMAIL target and
                      // no lookup.
                      if((defValObj == null && (defNullStr==null || "".equals(defNullStr)) && sameMysqlType && !dbManipulationNeeded && sameBigintNoNeedCSVConstruct && newSubTypeId.longValue() != ZDBUserDefinedTypeAPI.EMAIL.longValue()) && (child.getAttribute("REFERREDCOLUMN") == null || "".equals(child.getAttribute("REFERREDCOLUMN")))){
                          needCSVConstruct=false;
                      }else{
                          needCSVConstruct=true;
                      }
                } else {
                	if(defValObj == null && (defNullStr==null || "".equals(defNullStr)) && sameMysqlType && !dbManipulationNeeded){
                	  needCSVConstruct=false;
                	}else
                	{
                	  needCSVConstruct=true;
                	}
                }

                 // dbManipulationNeeded is never reset within a call. Once one row needs
                 // manipulation, every later update row also gets needAlterQuery true. An added
                 // column sets both flags as well.
                 if( ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true") ){
                     if((sameMysqlType) && defNullStr != null && "".equals(defNullStr) && !dbManipulationNeeded && (child.getAttribute("REFERREDCOLUMN") == null || "".equals(child.getAttribute("REFERREDCOLUMN")))){
                         needAlterQuery=false;
                     }else{
                         needAlterQuery=true;
                         dbManipulationNeeded = true;
                     }
                 } else {
                    if((sameMysqlType) && defNullStr != null && "".equals(defNullStr) && !dbManipulationNeeded && (child.getAttribute("REFERREDCOLUMN") == null || "".equals(child.getAttribute("REFERREDCOLUMN")))){
                        needAlterQuery=false;
                    }else
                    {
                        needAlterQuery=true;
                        dbManipulationNeeded = true;
                    }
                 }

				String description = child.hasAttribute("DESCRIPTION") ? child.getAttribute("DESCRIPTION") : null;
				if(description != null) {
					colRow.set(8, description);
					tableDet.updateRow(colRow);
				}
				String dispName = getAttr(child, "FIELDNAME");
				if (dispName != null)
				{
					String oldColName = (String)colRow.get("DISPLAY_NAME");
					colRow.set("DISPLAY_NAME", dispName);
					modColsMap.put(colId, dispName);
					// The old display name keys oldNewColsMap and maps to the table name and the
					// new name.
					oldNewColsMap.put(oldColName, new String[]{tblDispName, dispName});
					tableDet.updateRow(colRow);
					// Validation runs after the rename so that clashes with other column names in
					// the table are caught.
					ZDBMetaDataUtil.validateColumns(tableDet, tblDispName, tableId);
					designModifiedWithDDL=false;
					logger.log(Level.SEVERE,"Rename column :: OldName ::"+oldColName+"NewcolName ::"+dispName);
					if(activityLogInfo != null){
						JSONObject columnMap = new JSONObject();
						columnMap.put("OLDCOLUMNNAME",oldColName);
						columnMap.put("NEWCOLUMNNAME",dispName);
						renameColumnNameList.add(columnMap);
					}
				}
				boolean needUpdate = setCRMFormat(child,zdbColRow,zdbViewColRow,colRow,(Long)zdbColRow.get(4));
				if(needUpdate){
					tableDet.updateRow(zdbColRow);
					tableDet.updateRow(zdbViewColRow);
					tableDet.updateRow(colRow);
				}

				String refId = getAttr(child, "REFERREDCOLUMN");
				// The attribute being present at all forces the DB and child config refresh.
				if(child.hasAttribute("REFERREDCOLUMN")) {
					updateDBConfig = true;
					updateChildConfig = true;
				}
				if(cloneChild.hasAttribute("REFERREDCOLUMN") ) {
					designModifiedWithDDL = false;
				}
				String drillRef = null;
				String refDetails=child.getAttribute("REFERREDCOLUMN");
				logger.log(Level.SEVERE, "REFERREDCOLUMN"+refDetails);
				// The third part is the referred column id. An empty attribute splits to a single
				// part and is handled by the equals check before arr[2] is read.
				String[] arr = refDetails.split("\\.");
				if(origRefId != null)
				{
					// Pointing at the same referred column clears MULTITABLE_JOIN, so existing
					// joins do not block the change.
					if(arr.length > 1 && origRefId == Long.parseLong(arr[2]))
					{
							refData.put("MULTITABLE_JOIN",new ArrayList());
					}
					else
					{
						if(refDetails.equals("") || origRefId != Long.parseLong(arr[2]))
						{
							drillRef = getDrillReference(colId,tblObjId,request,delDependViews);
							if(drillRef != null)
							{
								referred = referred != null ? referred+drillRef : drillRef;
							}
						}
					}
				}
				// An existing lookup cannot be changed while multi-table joins, formula joins or
				// drill-downs depend on it. Integrations skip this check.
				if(child.hasAttribute("REFERREDCOLUMN") && !isInteg && origRefId != null && (refData.get("MULTITABLE_JOIN").size() > 0 || !refData.get("MULTITABLE_FORMULA_JOIN").isEmpty() || drillRef != null))
				{
					errorFields.add("REFERREDCOLUMN");
				}
				else if(refId != null )
				{
					Object[] fkColDetails =  ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
					boolean isQryTbl = (Integer.parseInt(fkColDetails[6].toString()) == 6 ? true : false);
					// Neither a referred column nor a lookup type is set, so this adds a new
					// lookup.
					if(zdbColRow.get(5) == null && zdbColRow.get(16) == null)
					{
						logger.log(Level.SEVERE, "Adding lookup column :: FkConstraint choosed :: "+ fkConstraint);
						if(referred ==null)
						{
							if (!RemoteDBAPI.isRemoteDB(dbId, request))  {
								try {
									ZDBMetaDataUtil.getIDXName(fkColDetails[3].toString(), fkColDetails[4].toString());
										Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
										String disableindexforZUIDs = ZDBGlobalSettings.get("zr.disable.lookup.create.index");
										Boolean disableindex = false;
										if(disableindexforZUIDs != null && !disableindexforZUIDs.isEmpty()) {
											disableindex = true;
											// Index creation is skipped for every user when the
											// setting is "*", or only for the listed ZUIDs when it
											// is a comma list such as "101,202". A missing or
											// empty setting never skips it.
											Long zuid = ZDBSecurityAPI.getZUID();
											String[] indexzuids = disableindexforZUIDs.split(",");
											if(!(Arrays.asList(indexzuids).contains(zuid.toString())) && !disableindexforZUIDs.equals("*")) {
												disableindex = false;
											}
										}
										if(!disableindex) {
											// The first two characters of the table and column
											// names are dropped before parsing. Both names must
											// therefore be a two-character prefix followed by
											// digits; for example, "C_42" gives 42.
											AdminAction.createIndex(Long.parseLong(fkColDetails[3].toString().substring(2)),Long.parseLong(fkColDetails[4].toString().substring(2)),fkColDetails[3].toString(),fkColDetails[4].toString(),true, I18NAPI.g(request, "zrpt.javaerr.index.timeexceed"),indexTimeout);
										}
									} catch (SQLException e) {
										// A timed-out index build is only logged, and the lookup
										// is still created without the index.
										logger.log(Level.SEVERE,"The Index Creation Time Exceeded while creating Lookup for the column :: "+colId + "The Lookup option choosed is ::" +fkConstraint + "\n"+e.toString());
									}
								}

							// 2 is the logical lookup, as in logicalLookup above. It is recorded
							// through MultiColLookup and adds no foreign key to the table.
							if(fkConstraint == 2)
							{
								int childType = (int)((long)((Long)zdbColRow.get("SUBTYPE")));
								Integer parentLookupType = (Integer)fkColDetails[7];
								int parentType = (int)((long)(Long)fkColDetails[2]);
								if(parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()){
									throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[]{colRow.get(11)}, null);
								}
								// Geo columns must share the geo role of the parent column.
								if((childType == ZDBUserDefinedTypeAPI.GEO.longValue() || childType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue()) && (parentType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue() || parentType == ZDBUserDefinedTypeAPI.GEO.longValue())){
									if(!(fkColDetails[8].equals(zdbColRow.get("GEOROLE")))){
										throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(fkColDetails[8])),I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(zdbColRow.get("GEOROLE")))}, null);
									}
								}
								if(!isNewLookupAllowed(childType, parentType)){
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(childType)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
								// On system tables the types must match exactly, and both tables
								// must come from the same connector.
								if(isSystemTable && childType != parentType){
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP_SYS_TBL, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(childType)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
								if(isSystemTable){
									ConnTblObjects sysTbl = new ConnTblObjects(request, tblObjId);
									Long parentColId = new Long(arr[2]);
									String sql = SQLQueryAPI.getSQLString("ZDBGetTablObjIdFromColID", null, new Object[][] {{"OBJID", parentColId}});
									Long parentTableobjId = (Long)SQLQueryAPI.getFirstValue(sql, null);
									sysTbl.checkForSameConnector(parentTableobjId, true);
								}
								// A non-null message from addNewLookup is reported as a cyclic
								// relation.
								String errmsg = MultiColLookup.addNewLookup(dbId, colId, new Long(arr[2]), true);
								if(errmsg!=null){
									throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION, null, null);
								}
								zdbColRow.set(16,Integer.valueOf(Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString())));
								RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
								tableDet.updateRow(zdbColRow);
								designModifiedWithDDL =false;
							}
							else
							{
								// only logical lookups are allowed on a query table
								if(isQryTbl){
									throw new ZDBException(ZDBMetaDataErrorCodes.LOGICAL_LOOKUPONLY_ALLOWED_FOR_QT, new Object[]{colRow.get(11)}, null);
								}
								colIdRefDetMap.put(colId,refId);
								// Physical lookup: the column's index is dropped before the ALTER
								// runs, and the data is converted through the CSV path.
								removeIndexIfExistBeforeLookupCreation.add(colId);
								createFKConstraintForExistingCol(tableDet, colRow, zdbColRow, refId, alterQuerySpecs, false, null, zdbViewColRow, fkConstraint);
							}
						}
						else
						{
							errorFields.add("REFERREDCOLUMN");
						}
					}
					else
					{
						// An existing lookup cannot be changed while custom derived fields refer
						// to this column.
						String checkRefCustomFormula= SQLQueryAPI.getSQLString("ZDBGetCustomDervFieldRefCol",null,new Object[][]{{"REFCOLS",colId}});
						ArrayList list = SQLQueryAPI.getAsListOfArray(checkRefCustomFormula,null);
						if(list.size() > 0){
							throw new ZDBException(ZDBMetaDataErrorCodes.LOGICAL_LOOKUP_TOPHYSICALLOOKUP_CHANGE_NOTALLOWED, new Object[]{colRow.get(11)}, null);
						}
						// Same referred column: references are ignored so the lookup can be
						// rebuilt.
						if(origRefId == Long.parseLong(arr[2]))
						{
							referred=null;
						}
						if(referred ==null)
						{
							if(fkConstraint ==2)
							{
								Boolean islookup = false;
								// An existing subtype 14 column becoming a logical lookup: the
								// foreign key and index are dropped, the column takes the parent's
								// type and size, and the relation row gets a plain join.
								if(((Long)zdbColRow.get(4)).longValue() == 14L){
									islookup = true;
									rmfkColIdRefIdMap.put(colId, origRefId);
									String colName = (String)colRow.get(3);
									String idxName = ZDBMetaDataUtil.getIDXName(tableName, colName);
									Criteria cr = new Criteria(new Column("FKColumnDefinition", 2), colId, 0);
									Row fkColDef = tableDet.getRow("FKColumnDefinition",cr);
									Criteria cr2 = new Criteria(new Column("ConstraintDefinition", 1), fkColDef.get(1), 0);
									Row constDef = tableDet.getRow("ConstraintDefinition", cr2);
									String constName = (String)constDef.get(2);
									// The foreign key is dropped before its index because MySQL
									// refuses to drop an index that a foreign key constraint still
									// needs.
									alterQuerySpecs.add("DROP FOREIGN KEY "+constName);
									alterQuerySpecs.add("DROP INDEX "+idxName);
									tableDet.deleteRow(fkColDef);
									Object[] fkColDetail =  ZDBMetaDataUtil.getColDetails((Long) zdbColRow.get("REFERREDCOL"));
									Integer maxSize = (Integer)fkColDetail[1];
									int maxLength = 0;
									if(maxSize != null)
									{
										maxLength=maxSize;
									}
									dataType = ZDBMetaDataUtil.getDBDataType((String)fkColDetail[0], maxLength, (String)colRow.get("COLUMN_NAME"));
									alterQuerySpecs.add("MODIFY COLUMN "+colName +" "+ dataType +" "+defNullStr);

									colRow.set(4, fkColDetail[0]);
									colRow.set(10, maxSize);
									tableDet.updateRow(colRow);
									zdbColRow.set(5,null);
									zdbColRow.set(4,fkColDetail[2]);
									zdbColRow.set(15, (fkColDetails[2] == ZDBUserDefinedTypeAPI.GEO || fkColDetails[2] == ZDBUserDefinedTypeAPI.GEO_NUM) ? fkColDetails[8] : null);
									tableDet.updateRow(zdbColRow);
									Criteria c2 =new Criteria(new Column("ZDBTableRelInfo", 6),colRow.get(11),0);
									// The join pairs this column's physical name "C_<id>" with the
									// parent column; remote databases use raw column ids instead.
									String join = ZRLookupAPI.joinDataInJSONFormat("C_"+colId, fkColDetails[4].toString(), "=");
									if(RemoteDBAPI.isRemoteDB(dbId, request)) {
										join = ZRLookupAPI.joinDataInJSONFormat(colId.toString(), arr[2].toString(), "=");
									}
									Row relInfo=tableDet.getRow("ZDBTableRelInfo", c2);
									relInfo.set(4, join);
									relInfo.set(7,null);
									relInfo.set(2, fkColDetails[5]);
									tableDet.updateRow(relInfo);
									ZDBSheetFormat.setDefaultFormatSettings(colId,(Long)fkColDetail[2], request);
									colIds.add(colId);
									needQueryTableUpdate = true;
								}
								Object[] rfColDetails = ZDBMetaDataUtil.getColDetails(origRefId);
								int childType = (int)((long)(Long)rfColDetails[2]);
								int parentType = (int)((long)(Long)fkColDetails[2]);
								if((childType == ZDBUserDefinedTypeAPI.GEO.longValue() && parentType == ZDBUserDefinedTypeAPI.GEO.longValue()) || (childType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue() && parentType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue())){
									if(!(fkColDetails[8].equals(zdbColRow.get("GEOROLE")))){
										throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(zdbColRow.get("GEOROLE"))),I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(fkColDetails[8]))}, null);
									}
								}
								if(!(isLookupAllowed(childType, parentType)))
								{
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(childType)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
								// A type change requested together with the lookup is undone. The
								// pending conversion is dropped and the row's subtype and geo role
								// go back to their old values.
								if((dataTypeChgIdTypeMap.containsKey(colId)))
								{
									dataTypeChgIdTypeMap.remove(colId);
									geoRoleIdTypeMap.remove(colId);
									zdbColRow.set(4, oldSubTypeId);
									zdbColRow.set(15, oldgeoRole);
								}
								String errmsg = MultiColLookup.addNewLookup(dbId, colId, new Long(arr[2]), true);
								if(errmsg!=null){
									throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION, null, null);
								}
								zdbColRow.set(16,Integer.valueOf(Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString())));
								tableDet.updateRow(zdbColRow);
							}
							else
							{
								// only logical lookups are allowed on a query table
								if(isQryTbl){
									throw new ZDBException(ZDBMetaDataErrorCodes.LOGICAL_LOOKUPONLY_ALLOWED_FOR_QT, new Object[]{colRow.get(11)}, null);
								}
								// Lookup type 20 becoming physical also needs the query table
								// refreshed.
								if(zdbColRow.get(16) != null && ((Integer)zdbColRow.get(16)).intValue() == 20)
								{
									colIds.add(colId);
									needQueryTableUpdate = true;
									colIdRefDetMap.put(colId,refId);
									createFKConstraintForExistingCol(tableDet, colRow, zdbColRow, refId, alterQuerySpecs, false, alterQueryKeySpecs, zdbViewColRow, fkConstraint);
								}
								else
								{
									createFKConstraintForExistingCol(tableDet, colRow, zdbColRow, refId, alterQuerySpecs, true, alterQueryKeySpecs, zdbViewColRow, fkConstraint);
									colIdRefDetMap.put(colId,refId);
									fkColIdRefIdMap.put(colId, origRefId);
								}
							}
						}
						else
						{
							errorFields.add("REFERREDCOLUMN");
						}
					}
					// Once a lookup is set or changed, any pending type change and MODIFY text for
					// this column are discarded, so no separate MODIFY COLUMN is emitted for it.
					if(typeChg)
					{
						dataTypeChgIdTypeMap.remove(colId);
						geoRoleIdTypeMap.remove(colId);
					}
					modifyQuery = new StringBuilder();
				}
				else if(child.hasAttribute("REFERREDCOLUMN") && origRefId != null)
				{
					// Removing a lookup discards this row's reference errors, so dependents do not
					// block it.
					errorFields.clear();
					if(((Long)zdbColRow.get(4)).longValue() == 14L)
					{
						rmfkColIdRefIdMap.put(colId,origRefId);
					}
					else{
						designModifiedWithDDL = false;
					}
					if((dataTypeChgIdTypeMap.containsKey(colId)))
					{
						dataTypeChgIdTypeMap.remove(colId);
						geoRoleIdTypeMap.remove(colId);
						zdbColRow.set(4, oldSubTypeId);
						zdbColRow.set(15, oldgeoRole);
					}
                    Boolean isSystemDeleted = (request.getAttribute("SYSTEMDELETED") == null) ? false : (Boolean) request.getAttribute("SYSTEMDELETED");
					// Mode 1 is used when SYSTEMDELETED is set.
					ZDBMetaDataUtil.removeReference(tableDet, colRow, zdbColRow, alterQuerySpecs, defNullStr, request, tableName, isSystemDeleted? 1 : 0, delDependViews, checkSystemDB);
					needQueryTableUpdate = true;
					colIds.add(colId);
					modifyQuery = new StringBuilder();
				}
				for(int m = 0; m< optionCols.length; m++)
				{
					if(child.hasAttribute(optionCols[m]+"OPT"))
					{
						// Options are keyed "<colId>.<name>OPT"; for example, "42.MANDATORYOPT".
						colIdAttrOptionMap.put(colId.toString()+"."+optionCols[m]+"OPT",child.getAttribute(optionCols[m]+"OPT"));
					}
				}
				if (!modifyQuery.toString().equals(""))
				{
						columnName = colRow.get(3).toString();
						if(dropIndexQry!=null) {
				 	 		modifyQuery.append(dropIndexQry+columnName);
				 	 	}
						// MySQL takes one MODIFY COLUMN clause, while PostgreSQL gets separate
						// ALTER COLUMN statements built below.
						if(!ZDBGeneralUtil.isPGBuild()) {
							alterQuerySpecs.add("MODIFY COLUMN "+columnName+modifyQuery.toString());
						}
						if (ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql.size()>0){
							if(oldSubTypeId.longValue() == 18L){
								if(ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
									oldTypeAutonum=true;
								}
							    // When the old subtype id is 18, the default and NOT NULL are
							    // dropped before any type change.
							    pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" DROP DEFAULT");
							    pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" DROP NOT NULL");
							}
							if( alterQuerySpecs_pgsql.get("AUTONUMBER") !=null) {
								  pgsqlAlterQryList.add(columnName+"_seq");
								  // Moves the sequence to the current column maximum so nextval
								  // continues after the existing values. With a maximum of 57, the
								  // next generated value is 58.
								  pgsqlAlterQryList.add("SELECT setval('tempTableName_"+columnName+"_seq',(SELECT max("+tableName+"."+columnName+") from "+tableName+"))");
								  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" SET DEFAULT nextval('tempTableName_"+columnName+"_seq'::regclass)");
							  }
							if(  alterQuerySpecs_pgsql.get("DATATYPE")!=null){
								if (alterQuerySpecs_pgsql.get("DATATYPE").trim().equalsIgnoreCase("BOOLEAN")) {
									// Casting through TEXT lets PostgreSQL parse the stored text
									// as a boolean. Text it cannot read as a boolean makes the
									// ALTER fail.
									pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE "+alterQuerySpecs_pgsql.get("DATATYPE")+" USING "+columnName+"::TEXT::BOOLEAN");
								} else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()
									   || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())) {
									// Numeric and DATE values are read as Unix epoch seconds; for
									// example, 86400 becomes one day after the epoch.
									pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" SET DATA TYPE "+alterQuerySpecs_pgsql.get("DATATYPE")+" USING to_timestamp("+columnName+")");
								} else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE TIMESTAMP USING NULL");
                                } else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE TIMESTAMP USING "+columnName+"::timestamp without time zone");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
										// extract('epoch') turns the timestamp back into seconds,
										// the reverse of the to_timestamp conversion above.
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE BIGINT USING extract('epoch' from "+columnName+")::BIGINT");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE DOUBLE PRECISION USING extract('epoch' from "+columnName+")::DOUBLE PRECISION");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
										  // TRUE becomes 1; FALSE and NULL both fall to ELSE and
										  // become 0.
										  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE BIGINT USING CASE WHEN  "+columnName+"= TRUE THEN 1 ELSE 0 END");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
										  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE DOUBLE PRECISION USING CASE WHEN  "+columnName+"= TRUE THEN 1 ELSE 0 END");
								} else {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE "+alterQuerySpecs_pgsql.get("DATATYPE"));
								}
							}
							if( alterQuerySpecs_pgsql.get("DEFAULTVAL") !=null){
								pgsqlAlterQryList.add("ALTER COLUMN "+columnName+"  "+alterQuerySpecs_pgsql.get("DEFAULTVAL"));
							}
							if( alterQuerySpecs_pgsql.get("NULLSTR") !=null){
								pgsqlAlterQryList.add("ALTER COLUMN "+columnName+"  "+alterQuerySpecs_pgsql.get("NULLSTR"));
							}
						}
				}
				if(updateChildConfig)
				{
					modifiedColList.add(colId);
				}
			}
			else if (oper == 1)
			{
				logger.log(Level.SEVERE, "Operation :: AddNewColumn");
				isColumnInsert = true;
				if (isSystemTable) {
					ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
					if(vc.isSnapshotTable()) {
						throw new ZDBException(ZDBMetaDataErrorCodes.SNAPSHOT_TABLE_MODIFICATION, new Object[]{viewDet[1]},null);
					}
					else {
						throw new ZDBException(ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION, new Object[]{viewDet[1]},null);
					}
				}
				if(viewIndex == -1)
				{
					String sql=SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex",new Object[][]{{"OBJID",Long.valueOf(tblObjId)}},true);
					// The maximum view index is read once and then advanced for each added column;
					// a maximum of 7 gives 8, 9 and so on.
					viewIndex= ((Integer) SQLQueryAPI.getFirstValue(sql, null)).intValue() + 1;
				}
				// The clone is passed so the added column keeps its REFERREDCOLUMN.
				addNewColumn(cloneChild, tableDet, tblRow, viewIndex++, curTime, alterQuerySpecs, tblObjId, new ArrayList<Long>(), alterQuerySpecs_pgsql, (Boolean) false, piiChangeColIds); 

				addDbIdToSRLQueue = true;
				needAlterQuery = true;
				dbManipulationNeeded = true;
				if(alterQuerySpecs_pgsql.get("ADDNEWCOLUMN") !=null){
					pgsqlAlterQryList.add(alterQuerySpecs_pgsql.get("ADDNEWCOLUMN"));
				}
				boolean isMoreThanSixtyCharAllowed = true;
				DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
				if(dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")){
					// For the three listed services, names over sixty characters are allowed only
					// from APLUSCompactVersion 3300.
					if(request.getParam("APLUSCompactVersion") != null && Integer.parseInt(request.getParam("APLUSCompactVersion")) >= 3300)  isMoreThanSixtyCharAllowed = true;
					else isMoreThanSixtyCharAllowed = false;
				}
				ZDBMetaDataUtil.validateColumns(tableDet, tblDispName, tableId, isMoreThanSixtyCharAllowed);
			    newColumnCount++;
				// Columns added with a lookup are not listed in the activity log.
				if(activityLogInfo != null && getAttr(cloneChild, "REFERREDCOLUMN") == null){
					newColumnNamesList.add(cloneChild.getAttribute("FIELDNAME"));
				}
			}
           if (referred != null && errorFields.size() > 0)
           {
        	   if (!refOut.toString().equals(""))
        	   {
        		   refOut.append(",");
        	   }

        	   String errFieldStr = null;
        	   for (int i = 0; i < errorFields.size(); i++)
        	   {
        		   errFieldStr = errFieldStr == null ? "[" : 	errFieldStr+",";
        		   errFieldStr = errFieldStr+"'"+errorFields.get(i)+"'";
        	   }
        	   errFieldStr = errFieldStr+"]";
        	   // Each entry looks like ['42',['DATATYPE','REFERREDCOLUMN'],'<referred>']. Entries
        	   // are comma-joined here and wrapped in brackets when the response is built.
        	   refOut.append("['"+colId.toString()+"',"+errFieldStr+",'"+JSUtil.getEscapedString(referred)+"']");
        	   if ((request.getParam("ZDBACTION") != null && "ADMINCHANGEDATATYPE".equals(request.getOptionalParameter("ZDBACTION", 200))) || (request.getAttribute("SKIPFORINTEGMIGRATION") != null && request.getAttribute("SKIPFORINTEGMIGRATION").equals("true")))
        	   {
        		   JSONObject respObj = new JSONObject();
        		   respObj.put("COLID",colId.toString());
        		   respObj.put("STATUS",JSUtil.getEscapedString(referred));
        		   // REFERRORS is overwritten for each failing row, so it ends up holding only the
        		   // last one.
        		   request.setAttribute("REFERRORS",respObj);
        	   }
           }
		}
		if(activityLogInfo != null){
			if(renameColumnNameList.size() > 0){
				activityLogInfo.setActivityAdditionalInfo("RENAMECOLUMN","COLUMNS",renameColumnNameList);
			}
			if(deletedColumnsList.size() > 0){
				activityLogInfo.setActivityAdditionalInfo("DELETECOLUMN","DELETEDCOLUMNS",deletedColumnsList);
			}
			if(newColumnNamesList.size() > 0){
				activityLogInfo.setActivityAdditionalInfo("ADDCOLUMN","ADDEDCOLUMNS",newColumnNamesList);
			}
			if(datatypeChngColumnsList.size() > 0){
				activityLogInfo.setActivityAdditionalInfo("DATATYPECHANGE","COLUMNS",datatypeChngColumnsList);
			}
		}
		// Reference errors go back to the grid before any DDL runs, but only when dependents are
		// not being deleted and a response exists. With a null response, the collected errors are
		// not written and processing continues.
		if(!refOut.toString().equals("") && !delDependViews && response != null) {
			PrintWriter writer= response.getWriter();
			JSONObject jsonResp = new JSONObject();
			jsonResp.put("grid_instance",request.getParameter("GRIDID"));
			jsonResp.put("refErrors",new JSONArray("["+refOut.toString()+"]"));
			ZDBReportClientAPIUtil.setJSONContentType(response, "EDITDESIGNERRORS.txt");
			writer.append(jsonResp.toString());
			return null;
		}

        if(delDependViews && delDependViewList.size() > 0){
			// Only objects whose ZDBDBObject column 6 equals 1 are moved. Their ids are joined as
			// "11,12,13" with the trailing comma trimmed.
			Criteria checkForObjs = new Criteria(new Column("ZDBDBObject", 1),delDependViewList.toArray(),8);
            Criteria checkObjIsActive = new Criteria(new Column("ZDBDBObject", 6),Integer.valueOf(1),0);//check objects are active
            DataObject dataObject = DataAccess.get("ZDBDBObject",checkForObjs.and(checkObjIsActive));
            String objIds = "";
            int count = 0;
            Iterator<Row> zdbdbObjIterator = dataObject.getRows("ZDBDBObject");
            while (zdbdbObjIterator.hasNext()) {
                Row zdbdbObjectRow = zdbdbObjIterator.next();
                objIds += zdbdbObjectRow.get(1) + ",";
                count++;
            }
			objIds = objIds.isEmpty() ? objIds : objIds.substring(0, objIds.length() - 1);
            logger.log(Level.INFO, "CRM: Delete View Count :: {0} Views :: {1}", new Object[] {count, objIds});//No I18N
            RequestLogUtil.addToAddtnlLogParams(request, "Deleted Views -- "+objIds);
			if(!objIds.isEmpty()){
				ZDBMetaDataAPI.moveObjectQueries(objIds, request, false);
				// Audit rows for deleted reports are written only when some view was actually
				// moved.
				if(isInteg && !colIdVsDeletedReports.isEmpty()){
					String sql = SQLQueryAPI.getSQLString("ZDBInsConnDeletedColsAudit",new Object[][]{{"REPORTINFO",colIdVsDeletedReports}},true);
					SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colIdVsDeletedReports.get(0)[0]));
				}				
			}
			
		}
		boolean deleteInvDrillFlow = request.getBooleanParam("DELETE_INVALID_DRILLFLOW", false);
		// A type change that breaks a drill-down flow fails unless the caller asked to delete
		// invalid flows or this is the date-as-date migration.
		if (!deleteInvDrillFlow && !unallowedDtChangeCols.isEmpty() && !(DrillDownUtil.canDTChangeAllowedForDrill(unallowedDtChangeCols,drillLst))){
			if((request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE"))){
				throw new ZDBException(DRILLDOWN_CHANGEDATATYPE_NOTALLOWED); 				
			}
		}
		if(delDependViews && (request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) ) {
             logger.log(Level.SEVERE, "$$DRILLDEBUG$$ Reason : throughModifyTable  ZOHO_ACTION: ${0} ZDBAction: ${1} DBID: ${2} ",new Object[]{request.getParam("ZOHO_ACTION"), request.getParam("ZDBACTION"), dbId});
			ZDBDrillDownController.deleteDrillByIds(getDrillDeleter(tblObjId,request).drillToDelete(),dbId, request);
		}
		ArrayList<String> colNames = new ArrayList<String>();
    	String tempFileName =null;
		// The optimized route loads data without a CSV backup. It needs a type change or an added
		// column, and no NOT NULL, default, lookup or EMPTY-option work and no CSV validation.
		boolean mysqlLoadingNeededAndNotTempFileCrNeeded =
                 (dataTypeChgIdTypeMap.size() > 0 || (newColumnCount > 0 && ZDBGlobalSettings.get("designview.optimized.way.addcolumn.alone", "true").equals("true")))
                && notNullChgIdDefValMap.isEmpty()
				&& colIdRefDetMap.isEmpty()
				&& rmfkColIdRefIdMap.isEmpty()
				&& !defaultValObj
				&& !colIdAttrOptionMap.containsValue("EMPTY")
				&& needCSVConstruct
				&& !csvValidationNeeded
                && ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true");
		// A CSV backup is needed when types, NOT NULL defaults or lookups change and the last
		// update row asked for CSV construction. Remote databases never get one, which leaves
		// tempFileName null.
		boolean tempFileCreation =(dataTypeChgIdTypeMap.size() > 0 || notNullChgIdDefValMap.size() >0 || colIdRefDetMap.size() >0 || rmfkColIdRefIdMap.size() >0)&& needCSVConstruct ; 
		if(tempFileCreation && !mysqlLoadingNeededAndNotTempFileCrNeeded)
		{	    		
			String dateFormat = request.getParam("DATEFORMAT", "dd MMM yyyy HH:mm:ss.SSS");
			if(!RemoteDBAPI.isRemoteDB(dbId, request)) {
				tempFileName = createBackupAndConvertDataCSV(tableName, dataTypeChgIdTypeMap,geoRoleIdTypeMap,colRowMap,dbId,tableId,colNames,notNullChgIdDefValMap,colIdRefDetMap,fkColIdRefIdMap,rmfkColIdRefIdMap,colIdDefValMap,colIdAttrOptionMap,dateFormat,request,zdbColRowMap, colIdVsNewAndOldSubType);
			}
		}
		ArrayList<Long> modifiedObjIds = new ArrayList<Long>();
		// Virtual columns of deleted columns are removed before the table DDL runs.
		deleteVirtualCols(trashVirtualColIdsSet);
		String tempTable = null;
    	ArrayList droppedIndexes =new ArrayList();
		// Temp-table route: copy the table structure, alter the copy, then load data into it.
		// Relational tables always take the in-place route.
		boolean codeFlowInOptimizedWay  =needAlterQuery && !ZDBMetaDataUtil.isRelationalTable(tblObjId,request) && (tempFileName != null || mysqlLoadingNeededAndNotTempFileCrNeeded);
		try{
        	if(!ZDBGeneralUtil.isPGBuild()){
        		// MySQL only: indexes affected by a PLAIN to MULTI_LINE change are dropped before
        		// the ALTER and recreated afterwards by addDroppedIndexes.
        		for(Long l: colIdOldsubTypeId.keySet()){
        			long colId = l;
        			if(colIdVsOldsubTypeId.get(colId).equals(ZDBUserDefinedTypeAPI.PLAIN) && colIdSubType.get(colId).equals(ZDBUserDefinedTypeAPI.MULTI_LINE)){
        				droppedIndexes.addAll(ZDBMetaDataUtil.reCreateNeededIndexForTextColAlter(colId));
            		}
        		}
        	}
		if(codeFlowInOptimizedWay ) 
		{


			// The millisecond suffix keeps changes on the same table from sharing a temp table
			// name.
			tempTable = "temp"+tableName+"_"+System.currentTimeMillis();
	        String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][]{{"TEMPTABLENAME",
	        	tempTable},{"TABLENAME",tableName}},true);
	        // The DDL runs in its own transaction, suspending any current one, because MySQL
	        // commits implicitly on DDL.
	        DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tblObjId,true,"DataTypeChange",MonitorSlowQueries.SQLTABLESAVE_MAXTIME,"QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	        ZDBMetaDataUtil.dropIndexesForTextColAlter(droppedIndexes, tempTable); 

            // On this route, index removal for new physical lookups runs against the temp table;
            // otherwise it runs against the real table.
            if(!removeIndexIfExistBeforeLookupCreation.isEmpty()){
            	ZDBMetaDataUtil.dropIndexOnColumnDelete(tempTable, removeIndexIfExistBeforeLookupCreation);
            }

            modifiedQuery(tblObjId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs,
					tempTable, dbId, false, request, pgsqlAlterQryList, tableName, oldTypeAutonum, columnName);
			            
			logger.log(Level.INFO,"DataTypeChange Code Flow in Optimized way "+tableId.toString());
			addDroppedIndexes(droppedIndexes,tempTable,tableId);
		}
		else if(needAlterQuery) 
		{
			if(!removeIndexIfExistBeforeLookupCreation.isEmpty()){
            	ZDBMetaDataUtil.dropIndexOnColumnDelete(tableName, removeIndexIfExistBeforeLookupCreation);
            }
			ZDBMetaDataUtil.dropIndexesForTextColAlter(droppedIndexes, tableName);

			modifiedQuery(tblObjId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, false , request, pgsqlAlterQryList);
			
    		// tempTable is always null on this route.
    		addDroppedIndexes(droppedIndexes,tempTable,tableId);

		}
		Iterator refColItr = tableNameVsTrashedColsMap.keySet().iterator();
		// Parent tables holding trashed columns that point at this table are altered as well;
		// integration calls skip this.
		if(!isInteg){
			while(refColItr.hasNext())
			{
				Long parentObjId = (Long)refColItr.next();
				modifiedObjIds.add(parentObjId);
				ArrayList<Long> trashedRefColIds =tableNameVsTrashedColsMap.get(parentObjId);
				ViewConfig vc = ZDBCacheAPI.getConfig(parentObjId,request);
				String parentTableId = (String)vc.viewDet[0];//view id
				modifiedQuery(tblObjId,trashedRefColIds,colRowMap, new ArrayList(), new ArrayList(),  parentTableId, dbId, false , request);
			}
		}

		if(tempFileName !=null)
		{
			
			
			String sql=SQLQueryAPI.getSQLString("ZDBChildTblExist",new Object[][]{{"TABLEID",tableId}});
			Long count=(Long) SQLQueryAPI.getFirstValue(sql,null);
			boolean childTblExist = count.intValue() > 0 ? true:false;
			if(fullNull && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
				// Copies every column except columnName, so copied rows take fresh values from
				// that column's sequence default. columnName holds the name set by the last update
				// row. For example, colNames [A, B, C] with columnName B gives "A, C".
				StringBuilder zdbColList = new StringBuilder();
				for(int i=0;i<colNames.size();i++){
					String col = (String)colNames.get(i);
					if((i>0) && !(columnName.equals(col)))
						zdbColList.append(", ");
					 if(!(columnName.equals(col)))
						zdbColList.append(col);
				}
				String insertQuery = "INSERT INTO "+tempTable+" ("+zdbColList+") SELECT "+zdbColList+" FROM "+tableName;
				SQLQueryAPI.executeUpdate(insertQuery,new RptSQLAdapter(null).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
			}
			else if(!ZDBMetaDataUtil.isRelationalTable(tblObjId,request) && tempTable != null){
				ZDBImportUtil.loadDataToDB(tempFileName, tempTable, 0, colNames, false, childTblExist, true);
			} else if( !(ZDBGlobalSettings.get("samemysqltype.bigint.loadeliminatequery","true").equals("true") && sameMysqlType && sameMysqlTypeLoadQueryNotNeed)) {
				if(ZDBGeneralUtil.isPGBuild()){
					// On PostgreSQL the table is emptied first, so the load refills it instead of
					// adding to the existing rows.
					String truncateQry = "TRUNCATE "+tableName;
					SQLQueryAPI.executeUpdate(truncateQry,new RptSQLAdapter(null).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
				}
				ZDBImportUtil.loadDataToDB(tempFileName, tableName, 0, colNames, true, childTblExist, true);
			}
		}
		// Adding columns or changing types always counts as a DDL design change, even when a
		// delete or rename cleared the flag.
		designModifiedWithDDL = designModifiedWithDDL || isColumnInsert || isColumnDataTypeChange;
		loadDataOptFromOneTableToAnother(colIdSubType, colIdOldsubTypeId, request, designModifiedWithDDL, updateDBConfig, tblObjId, curTime, dbId, tableId, modifiedColList, modifiedObjIds, tableDet, isInteg, needQueryTableUpdate, colIds,viewDet,fkConstraint,tempTable, tableName, modColsMap, oldNewColsMap, drillLst, unallowedDtChangeCols,codeFlowInOptimizedWay, tempFileName, colRowMap, newColumnCount, colIdVsOldsubTypeId);
		}catch (Exception ex) {
			// On failure the temp table is dropped, then the exception is rethrown. Explicit
			// data-type change requests drop it at once; other requests drop it when the
			// transaction ends.
			if(tempTable != null){
				String dataTypeParam = request.getParam("dataTypechange");
				if(dataTypeParam != null && dataTypeParam.equals("changeDataType")){
					DDLApi.dropTable(tempTable,true,new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}else{
					DDLApi.dropTableInEndListener(tempTable,true,new RptSQLAdapter(dbId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
			}
			logger.log(Level.SEVERE,"error during change data type", ex);
			throw ex;
		}
		// This runs outside the try, so a failure here does not drop the temp table.
		updateInfoInTransaction(colIdSubType, colIdOldsubTypeId, request, designModifiedWithDDL, updateDBConfig, tblObjId, curTime, dbId, tableId, modifiedColList, modifiedObjIds, tableDet, isInteg, needQueryTableUpdate, colIds,viewDet,fkConstraint,tempTable, tableName, modColsMap, oldNewColsMap, drillLst, unallowedDtChangeCols,codeFlowInOptimizedWay, tempFileName);
		CstoreONPremiseIntegUtil.copyTableWithoutEndlistener(tableName,new RptSQLAdapter(tableId));

		// The new lookup flow runs after the table changes and reports its errors in the same
		// refErrors format.
		if(redirectToNewLookupFlow) {
			String lookupResponse = "";
			lookupResponse = modifiedLookup(docClone, dbId, tableId, isSystemTable, delDependViews, request);
			if (!lookupResponse.equals("") && response != null) {
				PrintWriter writer= response.getWriter();
				JSONObject jsonResp = new JSONObject();
				jsonResp.put("grid_instance",request.getParameter("GRIDID"));
				jsonResp.put("refErrors",new JSONArray("["+lookupResponse+"]"));
				ZDBReportClientAPIUtil.setJSONContentType(response, "EDITDESIGNERRORS.txt");
				writer.append(jsonResp.toString());
				return null;
			}
		} 
		if(response!= null) {
			String dataView = request.getParameter("DATAVIEW");
			if(dataView != null) {
				String url = request.getReportsContextName()+"/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW";//No i18N
				ZDBReportClientAPIUtil.setJSONContentType(response, "AFSHEETDATAVIEW.txt");
                    // The forward returns before the final PII and date-migration check, so that
                    // check runs here. The SRL queueing at the end is not reached on this path.
                    checkAndUpadatePIIandNewDateMig(request,dbId,configModifyFormulaAndQtList,piiChangeColIds,isContainsPiiChange);
				return new ActionForward(url);
			}
			String formulaDetails=request.getParameter("FORMULADETAILS");
			if(formulaDetails!=null || "true".equals(formulaDetails)) {
				String url = request.getReportsContextName()+"/ZDBDatabaseActionMI.ma?ZDBACTION=GETFORMULADETAILS";//No i18N
                    // Same as the DATAVIEW forward: the check runs here because the return skips
                    // the one at the end.
                    checkAndUpadatePIIandNewDateMig(request,dbId,configModifyFormulaAndQtList,piiChangeColIds,isContainsPiiChange);
				return new ActionForward(url);
			}
			PrintWriter writer= response.getWriter();
			JSONObject jsonResp = MetaDataAction.getDesignGridJS(request, true);
			jsonResp.put("updateView", true);
			jsonResp.getJSONObject("grid_param").put("designModTime", String.valueOf(curTime));
			ZDBReportClientAPIUtil.setJSONContentType(response, "TABLEEDITDESIGN.txt");
			writer.println(jsonResp.toString());
		}
        checkAndUpadatePIIandNewDateMig(request,dbId,configModifyFormulaAndQtList,piiChangeColIds,isContainsPiiChange);
		if(addDbIdToSRLQueue)
		{
			SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId,null, SRLDataGenerationThread.MEDIUM_PRIORITY);
		}
		return null;
	}

    
}
