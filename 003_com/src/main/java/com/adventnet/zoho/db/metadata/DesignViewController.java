package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DesignViewController extends TxnViewController implements JavaScriptConstants,SQLQueryColConstants,ZDBMetaDataConstants, ZDBMetaDataErrorCodes {
	/**
	 * Resolved once when the class loads, with a trailing separator so file names can be appended
	 * directly.
	 */
	public static final String CONVERTED_FILE_DIR = AppResources.getProperty("service.startPath")+File.separator+"converted_data" + File.separator;
	private static Logger logger = Logger.getLogger(DesignViewController.class.getName());
	public static final String      LOOKUP                              = "LOOKUP";
	
	/**
	 * Consecutive positions 0 to 3, each derived from the one before; inserting a constant shifts
	 * all that follow.
	 */
	private static final int        DV_MULTITAB_REL_OBJID               = 0;
	private static final int        DV_MULTITAB_REL_NAME                = (DV_MULTITAB_REL_OBJID     + 1);
	private static final int        DV_MULTITAB_REL_OBJ_TYPE            = (DV_MULTITAB_REL_NAME      + 1);
	private static final int        DV_MULTITAB_COL_NAME                = (DV_MULTITAB_REL_OBJ_TYPE  + 1);


	//Common keys used :
	private static final String DV_REF_KEY_LOOKUP = "LOOKUP";
	private static final String DV_REF_KEY_SUMMARYFUNC = "SUMMARYFUNC";
	public static final String DV_REF_KEY_VIEW = "VIEW";
	public static final String DV_REF_KEY_FORMULA = "FORMULA";

	public static final String DV_REF_KEY_MULTITABLE_JOIN = "MULTITABLE_JOIN";
	public static final String DV_REF_KEY_MULTITABLEFORMULA_JOIN = "MULTITABLE_FORMULA_JOIN";
	public static final String DV_REF_KEY_MULTITABLE_INTEG_JOIN = "MULTITABLE_INTEG_JOIN";

	public static final String DV_REF_KEY_QUERY_TABLE = "QUERY_TABLE_COL";
	private static final String DV_REF_KEY_SYS_FORMULA = "SYS_FORMULA";

	private static final   String DV_REF_DRILL_PATH = "JOIN_DRILL_PATH";
	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		String dataTypeParam = req.getParam("dataTypechange");
		if (dataTypeParam != null && dataTypeParam.equals("changeDataType"))
		{
			// The fifth slot starts as null and is read back as the forward once the
			// no-transaction call returns.
			Object[] callBackData = { viewCtx, request, response, eventType, null };
			ZDBPackageAccessUtil.invokeInNoTransaction(this, callBackData);
			return (ActionForward) callBackData[4];
		}
		
		return processEvent(viewCtx,request,response, eventType,-1);
    }
	
	

	public static JSONObject getDataGridJS(Long tblObjId, Long dbId,boolean onlyData,String gridId,ZDBRequest request) throws Exception {
		JSONObject jsonResp = new JSONObject();
		JSONObject grid_param = new JSONObject();
		jsonResp.put("grid_param", grid_param);
		ZDBDesignGrid grid = new ZDBDesignGrid("dg",gridId,tblObjId,dbId,request);
		grid.setIndex(1, 300);
		// onlyData refreshes only the data; otherwise both parts of the grid script are generated.
		grid.option=onlyData?ZDBGrid.ScriptGenOption.REFRESHDATAONLY:ZDBGrid.ScriptGenOption.GENERATEBOTH;
		grid.generateScript(jsonResp);
		return jsonResp;
	}

    public static boolean checkAndThrowIfSystemDBObj(ZDBRequest req, Long tblObjId, boolean isErrorThrow, ZDBErrorCode errCode)
        throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        boolean isSystemTable = false;
        // Only a view whose viewDet[8] is 0 is checked for the property; any other value never
        // counts as a system table.
        if (((Number) vc.viewDet[8]).intValue() == 0) {
            String propVal = vc.getViewProp("zdb.system.table");
            isSystemTable = (propVal != null && propVal.equalsIgnoreCase("true"));
        }
        if (isSystemTable && isErrorThrow) {
            throw new ZDBException(errCode, new Object[] { vc.viewDet[1] }, null);
        }
        return isSystemTable;
    }

    public static boolean getSystemDBObjProp(ZDBRequest req, Long tblObjId, String key) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        if (((Number) vc.viewDet[8]).intValue() == 0) {
            String propVal = vc.getViewProp(key);
            // True only for a value equal to "true" ignoring case; a missing key gives false.
            return (propVal != null)?propVal.equalsIgnoreCase("true"):false;
        }
        return false;
    }
    
    /**
     * Reads the same property at DB level, without the viewDet[8] check used for tables.
     */
    public static boolean isSystemDB(ZDBRequest req, Long dbId) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        String propVal = dbConfig.getDBProp("zdb.system.table");
        return (propVal != null && propVal.equalsIgnoreCase("true"));
    }

    public static boolean isPhysicalFormulaColumn(Row zdbColumnRow)throws Exception{
        String formula=(String)zdbColumnRow.get(7);
        // A null, empty or whitespace-only formula counts as not a physical formula column.
        return (formula!=null && !formula.trim().equals(""))?true:false;
    }
	
	public static void addDepColsAndViewsInList(HashMap<String,ArrayList> refData, ArrayList<Long> trashedColIds, Set trashVirtualColIdsSet, ArrayList<Long> delDependViewList, HashMap<Long,Row> colRowMap, HashMap<Long, ArrayList> tableNameVsTrashedColsMap, ZDBRequest request,boolean isAPIMode) throws Exception {
		addDepColsAndViewsInList(refData, trashedColIds, trashVirtualColIdsSet, delDependViewList, colRowMap, tableNameVsTrashedColsMap, request, isAPIMode, false,false);
	}

	/**
	 * Walks references depth first: every dependent column found is itself checked for references
	 * and passed back through this method. refData must hold FORMULA, LOOKUP and SYS_FORMULA
	 * lists, or the loops and addAll fail.
	 */
	public static void addDepColsAndViewsInList(HashMap<String,ArrayList> refData, ArrayList<Long> trashedColIds, Set trashVirtualColIdsSet, ArrayList<Long> delDependViewList, HashMap<Long,Row> colRowMap, HashMap<Long, ArrayList> tableNameVsTrashedColsMap, ZDBRequest request,boolean isAPIMode,boolean delDepViews,boolean writeInAudit) throws Exception
    {
        ArrayList refFormulaColList=refData.get(DesignViewController.DV_REF_KEY_FORMULA);
        for(int i=0,j=refFormulaColList.size();i<j;i++){
            Object[] colRef=(Object[])refFormulaColList.get(i);
            Long colId=(Long)colRef[3];
            // A formula entry marked C_DUMMY goes only to the virtual set. Any other entry is
            // added to trashedColIds once.
            if(colRef[4].equals("C_DUMMY"))
            {
                trashVirtualColIdsSet.add(colId);
            }
            else if(!trashedColIds.contains(colId))
            {
                trashedColIds.add(colId);
            }

            HashMap<String,ArrayList> refColData=new HashMap<>();
            DesignViewController.checkReferences(colId,request,refColData,isAPIMode,false,delDepViews);
            writeToConnDeletedColsAudit(colId, refColData, colRef, writeInAudit);
            addDepColsAndViewsInList(refColData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap,request,isAPIMode,delDepViews,writeInAudit);
            addDepViewsInList(refColData,delDependViewList);
            ArrayList<Long> sysFormulaColList = refData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA);
            sysFormulaColList.addAll(refColData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA));
        }
        ArrayList refLookupColList=refData.get(DesignViewController.LOOKUP);
        for(int i=0,j=refLookupColList.size();i<j;i++){
            Object[] colRef=(Object[])refLookupColList.get(i);
            Long colId=(Long)colRef[3];
            Long refObjId = (Long)colRef[4];
            // This map is keyed by the object id in colRef[4], one list per referenced object.
            // Lookup entries carry a Long there, where formula entries carry a marker string.
            ArrayList trashedColIdsForRefTable = tableNameVsTrashedColsMap.get(refObjId);
            if(trashedColIdsForRefTable == null)
            {
            	trashedColIdsForRefTable = new ArrayList();
            	tableNameVsTrashedColsMap.put(refObjId, trashedColIdsForRefTable);
            }
            if(!trashedColIdsForRefTable.contains(colId))
            {
            	trashedColIdsForRefTable.add(colId);
            }

            DataObject refdob=ZDBPersistenceUtil.getPurePersistence().get("ColumnDetails",new Criteria(new Column("ColumnDetails","COLUMN_ID"),colId,0));
            Row refColRow = refdob.getFirstRow("ColumnDetails");
            colRowMap.put(colId, refColRow);
            HashMap<String,ArrayList> refColData=new HashMap<String,ArrayList>();
            DesignViewController.checkReferences(colId,request,refColData,isAPIMode,false,delDepViews);
            addDepColsAndViewsInList(refColData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap,request,isAPIMode,delDepViews,writeInAudit);
            addDepViewsInList(refColData,delDependViewList);
        }
        // Runs after both loops so it sees the SYS_FORMULA ids merged in from every dependent
        // formula column. The set absorbs repeats.
        trashVirtualColIdsSet.addAll(refData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA));
    }

    public static void writeToConnDeletedColsAudit(Long colId, HashMap<String, ArrayList> refColData, Object[] colRef,
        boolean writeInAudit) throws Exception
    {
        // Does nothing unless auditing was requested.
        if (!writeInAudit)
        {
            return;
        }
        ArrayList<Object[]> reportIds = new ArrayList<Object[]>();
        ArrayList<Long> viewsToDel = new ArrayList<Long>();
        addDepViewsInList(refColData, viewsToDel);
        // Writes one audit row per dependent view. For a C_DUMMY column the row goes to each root
        // column behind the aggregate formula, and falls back to colId when none are found. Each
        // row is {column, view id, current millis}.
        for (Long objid : viewsToDel)
        {
            HashSet<Object> parentCols = new HashSet<Object>();
            if (colRef[4].equals("C_DUMMY"))
            {
                getParentColsOfAggrFormula(colId, parentCols);
            }
            if (!parentCols.isEmpty())
            {
                for (Object col : parentCols)
                {
                    reportIds.add(new Long[] {(Long) col, objid, System.currentTimeMillis()});
                }
            }
            else
            {
                reportIds.add(new Long[] {colId, objid, System.currentTimeMillis()});
            }
        }
        // No statement runs when no dependent views were found.
        if (!reportIds.isEmpty())
        {
            String sql = SQLQueryAPI.getSQLString("ZDBInsConnDeletedColsAudit", new Object[][] {{"REPORTINFO", reportIds}}, true);
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colId));
        }
    }

    /**
     * Descends while a formula is referenced by other formulas. At a formula with no such
     * references it collects that formula's column ids. Results accumulate in parentCols, and the
     * set removes repeats.
     */
    public static void getParentColsOfAggrFormula(Object formulaId, HashSet<Object> parentCols) throws Exception
    {
        String sql = SQLQueryAPI.getSQLString("ZDBGetRefColOfAggrFormula", new Object[][] {{"FORMULAID", formulaId}});
        List<Object> refCols = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(formulaId));
        if (!refCols.isEmpty())
        {
            for (Object formula : refCols)
            {
                getParentColsOfAggrFormula(formula, parentCols);
            }
        }
        else
        {
            sql = SQLQueryAPI.getSQLString("ZDBGetColIdByFormulaId", new Object[][] {{"FORMULAIDS", formulaId}});
            parentCols.addAll(SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(formulaId)));
        }
    }
    
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
        String eventType) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        Long curTime = System.currentTimeMillis();

        Document doc = ZDBGeneralUtil.parseDocFromXMLRequest(new ZDBRequestHttpImpl(request),"DesignViewController.processEventInTxn");
        Long objId = req.getOptionalLongParam("OBJID");
        Long dbId = null;
        ActionForward af = null;
        // With no OBJID the request creates a table in DBID, otherwise it modifies that view. Both
        // branches check DB ownership first.
        if (objId == null)
        {
            dbId = req.getRequiredLongParam("DBID");
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.api.to_create_table"));
            af = createTable(req, response, eventType, curTime, dbId, doc);
        }
        else
        {
            dbId = ZDBMetaDataAPI.getDBIdForView(objId, req);
            ZDBSecurityAPI.validateIfDBOwner(dbId, req, " "+I18NAPI.getValForRequest(req, "zrpt.metadata.api.to_modify_tbl"));
            // Compares the design with the DDLTIME sent by the client before any change is made.
            ZDBCacheAPI.checkIfDesignModifiedAfter(objId, req.getRequiredLongParam("DDLTIME"), req);
            af = modifyTable(req, response, curTime, objId.longValue(), doc, false, false, true);
        }
        // Runs after both create and modify.
        ZRRelUtil.addRelInfoForMissingConstraints(dbId, req);
        return af;
    }

	public ActionForward createTable(ZDBRequest request,HttpServletResponse response, String eventType,Long curTime, Long dbId, Document doc) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Long folderId = request.getOptionalLongParam("FOLDERID");
        Row tblRow=ZDBMetaDataUtil.addNewTableDetails(dao, dbId,request.getRequiredParam("DISPLAYNAME",100),request.getOptionalParameter("DESCRIPTION",250),0,curTime,request.getEmailId(),0,folderId,3,ZDBSecurityAPI.getZUID(),request);
        Row dbRow = dao.getRow("ZDBDBObject");
        Object viewId = dao.getFirstValue("ZDBView",1);
        // Column view indexes start at 1 and follow the order of rows in the request document.
        int viewIndex=1;
        ArrayList<Long> refTableIds = new ArrayList<Long>();
        for(Element child : getRows(doc)){
            addNewColumn(child,dao,tblRow,viewIndex++,curTime,null, viewId, refTableIds);
        }
        ZDBMetaDataUtil.validateTable(dao, true);
        // Generated values are filled before cloning and before reading the table id, so both the
        // clone and tableID see real ids.
        DataAccess.fillGeneratedValues(dao);
        // Referenced tables are appended only to the clone, so they reach DDL generation but are
        // never persisted by DataAccess.add(dao).
        DataObject daoClone = (DataObject) dao.clone();
        for(int i = 0; i < refTableIds.size(); i++)
        {
        	Long objId = ZDBMetaDataUtil.getObjIdForTableId(refTableIds.get(i));
        	if(objId != null)
            daoClone.append(ZDBMetaDataFetchUtil.getCompleteDBObject(objId, request));//also load the referenced tables
        }
        Long tableID = (Long)dao.getFirstValue("TableDetails", 1);
        // The sequence row is added after cloning, so it goes into dao only and not into daoClone.
        dao.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, 0L));
        
        // The DDL is generated from the metadata before that metadata is persisted.
        DDLSQLGenarator.createTable(null,dao,daoClone);		
        DataAccess.add(dao);
        ZDBCacheAPI.setDBConfigAndDDLModified(dbId,request);
        ZDBReportClientAPIUtil.setJSONContentType(response,"CREATETABLE.txt");
        // The JSON is written straight to the response, so no forward is returned.
        updateClient(response.getWriter(),dbRow,request,curTime);
        return null;
	}

	private static Row addNewColumn(Element child, WritableDataObject dao,Row tblRow,int viewIndex,Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds) throws Exception{
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, null);
	}
	
	private static Row addNewColumn(Element child, WritableDataObject dao,Row tblRow,int viewIndex,Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds, HashMap<String, String> alterQuerySpecs_pgsql) throws Exception{
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, alterQuerySpecs_pgsql, true);
	}
	
    private static Row addNewColumn(Element child, WritableDataObject dao, Row tblRow, int viewIndex, Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds, HashMap<String, String> alterQuerySpecs_pgsql, Boolean createLookup) throws Exception {
		// The PII column ids collected by the full overload are not passed back to callers of this
		// one.
		ArrayList<Long> piiChangeColIds = new ArrayList<Long>();
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, alterQuerySpecs_pgsql, true, piiChangeColIds);
	}
}
