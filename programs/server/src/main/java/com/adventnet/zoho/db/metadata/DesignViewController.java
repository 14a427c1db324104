/*
 * Serves the table design editor. It either creates a table from an XML document of column rows,
 * or edits an existing table where each row's ___oper attribute asks to add (1), update (2) or
 * delete (3) a column. processEventInTxn picks the path. modifyTable gathers metadata row changes
 * in one WritableDataObject and queues ALTER clauses: a list for MySQL-style builds, a map and
 * statement list for PostgreSQL builds. When data must be converted, it writes a CSV or copies
 * rows into a temp table that later replaces the original. checkReferences finds the reports,
 * formulas, lookups and query tables that use a column, so a change is refused or its dependents
 * are queued for deletion, and updateInfoInTransaction then saves metadata, swaps the temp table
 * in and marks caches.
 */
package com.adventnet.zoho.db.metadata;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.swissqlapi.util.misc.CastingUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.dashboard.widget.WidgetUtils;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.grid.DataSetIterator;
import com.adventnet.zoho.db.grid.LargeDataSetHandler;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.qa.MonitorSlowQueries;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.SQLTableController;
import com.adventnet.zoho.db.sqltable.UserQueryUpdater;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.sqltable.locking.EditDesignTask;
import com.adventnet.zoho.db.sqltable.locking.MultiThreadDDLExecutor;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.adventnet.zoho.za.drilldown.DrillDownUtil;
import com.adventnet.zoho.za.drilldown.ZDBDrillDownController;
import com.adventnet.zoho.za.drilldown.ZRRelDrillDeleter;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.adventnet.zoho.za.zrmaps.geocoder.ZRGeocodingConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.CstoreONPremiseIntegUtil;
import com.zoho.reports.connector.ConnTblObjects;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.DDLApi;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TableDatasetModel;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import com.zoho.sas.container.AppResources;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import za.org.apache.commons.csv.CSVPrinter;
import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Design-view operations that make a column the table's user primary key or remove it; the key is
 * kept as a unique, non-null column rather than a declared primary key.
 *
 * Controller for table design edits: column adds, updates and deletes on one table.
 */
public class DesignViewController extends TxnViewController implements JavaScriptConstants,SQLQueryColConstants,ZDBMetaDataConstants, ZDBMetaDataErrorCodes {
	/**
	 * Directory under the service start path where createBackupAndConvertDataCSV writes its
	 * converted-data CSV files. It is computed once when the class loads, so a later change to the
	 * service.startPath property does not reach this value while the class stays loaded.
	 */
	public static final String CONVERTED_FILE_DIR = AppResources.getProperty("service.startPath")+File.separator+"converted_data" + File.separator;
	/**
	 * <p>
	 * This object represents the Logger instance of the <code>DesignViewController</code> class.
	 * </p>
	 */
	private static Logger logger = Logger.getLogger(DesignViewController.class.getName());
	/**
	 * Key under which checkReferences stores lookup references in the reference map.
	 * addDepColsAndViewsInList reads the lookup list through this constant, and its text is the
	 * same as DV_REF_KEY_LOOKUP, so either constant finds the same list.
	 */
	public static final String      LOOKUP                              = "LOOKUP";
	
	/**
	 * Positions within a multi-table relation record. Each constant is the one before it plus one,
	 * so the four cover indexes 0 to 3, and inserting a new constant in the chain shifts every
	 * constant that follows it.
	 */
	private static final int        DV_MULTITAB_REL_OBJID               = 0;
	private static final int        DV_MULTITAB_REL_NAME                = (DV_MULTITAB_REL_OBJID     + 1);
	private static final int        DV_MULTITAB_REL_OBJ_TYPE            = (DV_MULTITAB_REL_NAME      + 1);
	private static final int        DV_MULTITAB_COL_NAME                = (DV_MULTITAB_REL_OBJ_TYPE  + 1);


	//Common keys used :
	private static final String DV_REF_KEY_LOOKUP = "LOOKUP";
	/**
	 * Keys of the reference map that checkReferences fills for one column. Each maps to a list
	 * whose entries are Object[] arrays, and the first element of each array names the kind of
	 * reference, which moveColToTrash and addDepViewsInList test.
	 */
	private static final String DV_REF_KEY_SUMMARYFUNC = "SUMMARYFUNC";
	public static final String DV_REF_KEY_VIEW = "VIEW";
	public static final String DV_REF_KEY_FORMULA = "FORMULA";

	/**
	 * Reference map keys for joins. MULTITABLE_JOIN holds views that use a lookup of the column in
	 * a join, MULTITABLE_FORMULA_JOIN holds the raw rows of formulas built on such joins, and
	 * MULTITABLE_INTEG_JOIN, filled only in API mode, holds raw query rows whose first value
	 * addDepViewsInList takes as a view id.
	 */
	public static final String DV_REF_KEY_MULTITABLE_JOIN = "MULTITABLE_JOIN";
	public static final String DV_REF_KEY_MULTITABLEFORMULA_JOIN = "MULTITABLE_FORMULA_JOIN";
	public static final String DV_REF_KEY_MULTITABLE_INTEG_JOIN = "MULTITABLE_INTEG_JOIN";

	/**
	 * Key for query tables that use the column; its entries are tagged "VIEW", carry the query
	 * table's name or id at index 1 and the label "Query Table" at index 2.
	 */
	public static final String DV_REF_KEY_QUERY_TABLE = "QUERY_TABLE_COL";
	/**
	 * Key for formula ids whose referencing row has a value at index 6; these are deactivated as
	 * virtual columns through deleteVirtualCols instead of being trashed as table columns.
	 */
	private static final String DV_REF_KEY_SYS_FORMULA = "SYS_FORMULA";

	private static final   String DV_REF_DRILL_PATH = "JOIN_DRILL_PATH";
	/**
	 * Requests carrying dataTypechange=changeDataType run outside any transaction through
	 * ZDBPackageAccessUtil.invokeInNoTransaction; every other request goes to the inherited
	 * five-argument overload with -1 as its last argument.
	 */
	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
		String dataTypeParam = req.getParam("dataTypechange");
		if (dataTypeParam != null && dataTypeParam.equals("changeDataType"))
		{
			// Slots 0 to 3 hold the original arguments and slot 4 starts as null. The invoked path
			// is expected to store its ActionForward in slot 4, which is read back on the next
			// lines, so null is returned when nothing is stored there.
			Object[] callBackData = { viewCtx, request, response, eventType, null };
			ZDBPackageAccessUtil.invokeInNoTransaction(this, callBackData);
			return (ActionForward) callBackData[4];
		}
		
		return processEvent(viewCtx,request,response, eventType,-1);
    }
	
	

	/**
	 * Builds the JSON for a ZDBDesignGrid. The grid writes into jsonResp, which already holds an
	 * empty grid_param object, so callers such as updateClient can add keys like designModTime to
	 * it afterwards. onlyData picks REFRESHDATAONLY; otherwise both the script and the data are
	 * generated.
	 */
	public static JSONObject getDataGridJS(Long tblObjId, Long dbId,boolean onlyData,String gridId,ZDBRequest request) throws Exception {
		JSONObject jsonResp = new JSONObject();
		JSONObject grid_param = new JSONObject();
		jsonResp.put("grid_param", grid_param);
		ZDBDesignGrid grid = new ZDBDesignGrid("dg",gridId,tblObjId,dbId,request);
		grid.setIndex(1, 300);
		grid.option=onlyData?ZDBGrid.ScriptGenOption.REFRESHDATAONLY:ZDBGrid.ScriptGenOption.GENERATEBOTH;
		grid.generateScript(jsonResp);
		return jsonResp;
	}

    /**
     * Reads the zdb.system.table view property only when viewDet[8] is 0; any other value makes
     * the object count as not a system table. A property value of "true", in any letter case,
     * marks it as a system table, and with isErrorThrow set the given error code is thrown with
     * the display name viewDet[1] as its argument.
     */
    public static boolean checkAndThrowIfSystemDBObj(ZDBRequest req, Long tblObjId, boolean isErrorThrow, ZDBErrorCode errCode)
        throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        boolean isSystemTable = false;
        if (((Number) vc.viewDet[8]).intValue() == 0) {
            String propVal = vc.getViewProp("zdb.system.table");
            isSystemTable = (propVal != null && propVal.equalsIgnoreCase("true"));
        }
        if (isSystemTable && isErrorThrow) {
            throw new ZDBException(errCode, new Object[] { vc.viewDet[1] }, null);
        }
        return isSystemTable;
    }

    /**
     * Same viewDet[8] == 0 gate as checkAndThrowIfSystemDBObj, but for any property key. A missing
     * property, a non-zero viewDet[8] or any value other than true, ignoring case, gives false.
     */
    public static boolean getSystemDBObjProp(ZDBRequest req, Long tblObjId, String key) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
        if (((Number) vc.viewDet[8]).intValue() == 0) {
            String propVal = vc.getViewProp(key);
            return (propVal != null)?propVal.equalsIgnoreCase("true"):false;
        }
        return false;
    }
    
    /**
     * Database-level form of the system check: reads the same zdb.system.table key from the DB
     * config, with no viewDet gate, and returns true only for the value true in any letter case.
     */
    public static boolean isSystemDB(ZDBRequest req, Long dbId) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
        String propVal = dbConfig.getDBProp("zdb.system.table");
        return (propVal != null && propVal.equalsIgnoreCase("true"));
    }

    /**
     * Treats index 7 of the given column row as its formula text; null, empty or whitespace-only
     * text (for example "  ") means the column is not a physical formula column, any other text
     * means it is.
     */
    public static boolean isPhysicalFormulaColumn(Row zdbColumnRow)throws Exception{
        String formula=(String)zdbColumnRow.get(7);
        return (formula!=null && !formula.trim().equals(""))?true:false;
    }
	
	/**
	 * Short form that collects dependents without deleting dependent views and without writing the
	 * deleted-columns audit; getAllDepViewsFromColName and moveColToTrash use it in API mode.
	 */
	public static void addDepColsAndViewsInList(HashMap<String,ArrayList> refData, ArrayList<Long> trashedColIds, Set trashVirtualColIdsSet, ArrayList<Long> delDependViewList, HashMap<Long,Row> colRowMap, HashMap<Long, ArrayList> tableNameVsTrashedColsMap, ZDBRequest request,boolean isAPIMode) throws Exception {
		addDepColsAndViewsInList(refData, trashedColIds, trashVirtualColIdsSet, delDependViewList, colRowMap, tableNameVsTrashedColsMap, request, isAPIMode, false,false);
	}

	/**
	 * Walks the reference map of one column and, recursively, of every column or formula that
	 * depends on it. Formula entries go to trashVirtualColIdsSet when tagged C_DUMMY, otherwise to
	 * trashedColIds; lookup entries are grouped by the referring table in
	 * tableNameVsTrashedColsMap, and their ColumnDetails rows are loaded into colRowMap. Dependent
	 * views found at each level are added to delDependViewList. refData must already hold the
	 * FORMULA, LOOKUP and SYS_FORMULA lists, which checkReferences creates when logicalLookup is
	 * false.
	 */
	public static void addDepColsAndViewsInList(HashMap<String,ArrayList> refData, ArrayList<Long> trashedColIds, Set trashVirtualColIdsSet, ArrayList<Long> delDependViewList, HashMap<Long,Row> colRowMap, HashMap<Long, ArrayList> tableNameVsTrashedColsMap, ZDBRequest request,boolean isAPIMode,boolean delDepViews,boolean writeInAudit) throws Exception
    {
        ArrayList refFormulaColList=refData.get(DesignViewController.DV_REF_KEY_FORMULA);
        for(int i=0,j=refFormulaColList.size();i<j;i++){
            Object[] colRef=(Object[])refFormulaColList.get(i);
            // Entry layout from checkReferences: index 3 is the formula or column id, and index 4
            // holds C_DUMMY for entries that came from formula joins.
            Long colId=(Long)colRef[3];
            // C_DUMMY marks entries built from ZRRelFormulasByLookUp in checkReferences. Those ids
            // are aggregate formulas, so they are deactivated with the virtual columns rather than
            // moved to trash with the table's columns.
            if(colRef[4].equals("C_DUMMY"))
            {
                trashVirtualColIdsSet.add(colId);
            }
            else if(!trashedColIds.contains(colId))
            {
                // A column reached through two different references is added only once, because
                // the list is checked before adding.
                trashedColIds.add(colId);
            }

            // Each dependent gets its own reference map so its lists don't mix with the parent's.
            // The audit is written from that map before the recursion goes deeper, so for a chain
            // A to B to C the views of B are recorded while B is processed and those of C one
            // level down.
            HashMap<String,ArrayList> refColData=new HashMap<>();
            DesignViewController.checkReferences(colId,request,refColData,isAPIMode,false,delDepViews);
            writeToConnDeletedColsAudit(colId, refColData, colRef, writeInAudit);
            addDepColsAndViewsInList(refColData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap,request,isAPIMode,delDepViews,writeInAudit);
            addDepViewsInList(refColData,delDependViewList);
            // The dependent's SYS_FORMULA ids are merged into this level's list, so the addAll at
            // the end of this method marks them virtual as well.
            ArrayList<Long> sysFormulaColList = refData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA);
            sysFormulaColList.addAll(refColData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA));
        }
        ArrayList refLookupColList=refData.get(DesignViewController.LOOKUP);
        for(int i=0,j=refLookupColList.size();i<j;i++){
            Object[] colRef=(Object[])refLookupColList.get(i);
            Long colId=(Long)colRef[3];
            // For lookup entries index 3 is the referring column and index 4 the id of the object
            // that holds it; that object id keys the per-table list of columns to trash in the
            // other table.
            Long refObjId = (Long)colRef[4];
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

            // The referring column belongs to another table and is not in colRowMap yet; its
            // ColumnDetails row is read straight from persistence so that trashing it later in
            // modifiedQuery can find its column name.
            DataObject refdob=ZDBPersistenceUtil.getPurePersistence().get("ColumnDetails",new Criteria(new Column("ColumnDetails","COLUMN_ID"),colId,0));
            Row refColRow = refdob.getFirstRow("ColumnDetails");
            colRowMap.put(colId, refColRow);
            HashMap<String,ArrayList> refColData=new HashMap<String,ArrayList>();
            DesignViewController.checkReferences(colId,request,refColData,isAPIMode,false,delDepViews);
            addDepColsAndViewsInList(refColData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap,request,isAPIMode,delDepViews,writeInAudit);
            addDepViewsInList(refColData,delDependViewList);
        }
        // Runs after both loops, so every SYS_FORMULA id gathered at this level, including those
        // merged from deeper levels, ends up in the virtual set.
        trashVirtualColIdsSet.addAll(refData.get(DesignViewController.DV_REF_KEY_SYS_FORMULA));
    }

    /**
     * Writes one audit record per pair of column and dependent view when writeInAudit is set. For
     * C_DUMMY entries the formula is traced back to the columns it is built on, and each of those
     * columns gets its own record for the view; otherwise the column itself is recorded. Example:
     * a formula resting on columns 3 and 4 with two dependent views yields four records.
     */
    public static void writeToConnDeletedColsAudit(Long colId, HashMap<String, ArrayList> refColData, Object[] colRef,
        boolean writeInAudit) throws Exception
    {
        if (!writeInAudit)
        {
            return;
        }
        ArrayList<Object[]> reportIds = new ArrayList<Object[]>();
        ArrayList<Long> viewsToDel = new ArrayList<Long>();
        addDepViewsInList(refColData, viewsToDel);
        for (Long objid : viewsToDel)
        {
            // The parent columns are resolved again for each view; when a formula resolves to no
            // columns at all, the formula id itself is recorded instead.
            HashSet<Object> parentCols = new HashSet<Object>();
            if (colRef[4].equals("C_DUMMY"))
            {
                getParentColsOfAggrFormula(colId, parentCols);
            }
            if (!parentCols.isEmpty())
            {
                for (Object col : parentCols)
                {
                    // Each record holds the column id, the view id and the current time in
                    // milliseconds, taken separately for every record.
                    reportIds.add(new Long[] {(Long) col, objid, System.currentTimeMillis()});
                }
            }
            else
            {
                reportIds.add(new Long[] {colId, objid, System.currentTimeMillis()});
            }
        }
        if (!reportIds.isEmpty())
        {
            // All records go into one insert built by ZDBInsConnDeletedColsAudit, run with an
            // adapter keyed on the column id; with no dependent views nothing is written.
            String sql = SQLQueryAPI.getSQLString("ZDBInsConnDeletedColsAudit", new Object[][] {{"REPORTINFO", reportIds}}, true);
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colId));
        }
    }

    /**
     * Follows a chain of aggregate formulas down to real columns. ZDBGetRefColOfAggrFormula lists
     * the formulas the given one is built on, and each is followed in turn; a formula with none is
     * a leaf, and its column ids from ZDBGetColIdByFormulaId are added. Example: A built on B, B
     * built on nothing and mapped to column 7, so parentCols gets 7. Only leaves add entries, and
     * the HashSet drops duplicates when two branches reach the same column.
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
    
    /**
     * Entry for design-view submits inside a transaction. With no OBJID a new table is created in
     * the DBID database; otherwise the existing table is modified. Both paths first check that the
     * user owns the database, and the modify path also checks the design's modification time
     * against the client's DDLTIME before anything changes. After either path, relation
     * information is added for constraints that lack it.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
        String eventType) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(request);
        // One timestamp serves every row and every cache update of this request, so all parts of
        // the edit carry the same time.
        Long curTime = System.currentTimeMillis();

        // The XML body holds one child element per column row; getRows later reads those children
        // in document order.
        Document doc = ZDBGeneralUtil.parseDocFromXMLRequest(new ZDBRequestHttpImpl(request),"DesignViewController.processEventInTxn");
        Long objId = req.getOptionalLongParam("OBJID");
        Long dbId = null;
        ActionForward af = null;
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
            ZDBCacheAPI.checkIfDesignModifiedAfter(objId, req.getRequiredLongParam("DDLTIME"), req);
            // modifyTable is called with delDependViews and isInteg false and checkSystemDB true,
            // so a column used elsewhere produces an error entry for the client instead of
            // deleting its dependents, and system tables are checked.
            af = modifyTable(req, response, curTime, objId.longValue(), doc, false, false, true);
        }
        ZRRelUtil.addRelInfoForMissingConstraints(dbId, req);
        return af;
    }

	/**
	 * Builds a whole new table in memory and persists it in one go: table rows, one column per XML
	 * row with view indexes from 1, validation, generated ids, DDL and then DataAccess.add. If
	 * validation or DDL generation throws, add is never reached, so no metadata for the table is
	 * saved.
	 */
	public ActionForward createTable(ZDBRequest request,HttpServletResponse response, String eventType,Long curTime, Long dbId, Document doc) throws Exception {
        WritableDataObject dao = new WritableDataObject();
        Long folderId = request.getOptionalLongParam("FOLDERID");
        // The display name is required and limited to 100 characters, the description is optional
        // up to 250, and FOLDERID may be absent.
        Row tblRow=ZDBMetaDataUtil.addNewTableDetails(dao, dbId,request.getRequiredParam("DISPLAYNAME",100),request.getOptionalParameter("DESCRIPTION",250),0,curTime,request.getEmailId(),0,folderId,3,ZDBSecurityAPI.getZUID(),request);
        Row dbRow = dao.getRow("ZDBDBObject");
        // The new view's id, ZDBView column 1, is what each column's ZDBColumn and view-column
        // rows are linked to.
        Object viewId = dao.getFirstValue("ZDBView",1);
        int viewIndex=1;
        ArrayList<Long> refTableIds = new ArrayList<Long>();
        // viewIndex++ gives the first row index 1, the second 2 and so on, matching the order of
        // the rows in the document.
        for(Element child : getRows(doc)){
            addNewColumn(child,dao,tblRow,viewIndex++,curTime,null, viewId, refTableIds);
        }
        ZDBMetaDataUtil.validateTable(dao, true);
        // Generated values are filled before cloning, so the clone carries the same ids the DDL
        // generator needs.
        DataAccess.fillGeneratedValues(dao);
        // Referenced tables are appended only to the clone, which feeds DDL generation; dao
        // itself, the object later added, holds only the new table's rows.
        DataObject daoClone = (DataObject) dao.clone();
        for(int i = 0; i < refTableIds.size(); i++)
        {
        	// refTableIds holds table ids gathered by createFKConstraint; a table whose object id
        	// can't be found is skipped.
        	Long objId = ZDBMetaDataUtil.getObjIdForTableId(refTableIds.get(i));
        	if(objId != null)
            daoClone.append(ZDBMetaDataFetchUtil.getCompleteDBObject(objId, request));//also load the referenced tables
        }
        Long tableID = (Long)dao.getFirstValue("TableDetails", 1);
        // TableDetails column 1 is read as the table id; the sequence-id row for it starts at 0
        // and is added to dao so it is saved together with the table.
        dao.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableID, 0L));
        
        DDLSQLGenarator.createTable(null,dao,daoClone);		
        DataAccess.add(dao);
        ZDBCacheAPI.setDBConfigAndDDLModified(dbId,request);
        ZDBReportClientAPIUtil.setJSONContentType(response,"CREATETABLE.txt");
        // The client gets a data-only grid for the new table plus its id and display name; null is
        // returned because the JSON has already been written.
        updateClient(response.getWriter(),dbRow,request,curTime);
        return null;
	}

	/**
	 * Overload for createTable: no PostgreSQL clause map is given, so no PostgreSQL ADD COLUMN
	 * text is produced.
	 */
	private static Row addNewColumn(Element child, WritableDataObject dao,Row tblRow,int viewIndex,Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds) throws Exception{
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, null);
	}
	
	/**
	 * Adds createLookup set to true.
	 */
	private static Row addNewColumn(Element child, WritableDataObject dao,Row tblRow,int viewIndex,Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds, HashMap<String, String> alterQuerySpecs_pgsql) throws Exception{
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, alterQuerySpecs_pgsql, true);
	}
	
    /**
     * Delegates with createLookup true and a fresh list for PII column ids that is not returned to
     * the caller.
     */
    private static Row addNewColumn(Element child, WritableDataObject dao, Row tblRow, int viewIndex, Long curTime, ArrayList alterQuerySpecs, Object viewId, ArrayList<Long> refTableIds, HashMap<String, String> alterQuerySpecs_pgsql, Boolean createLookup) throws Exception {
		ArrayList<Long> piiChangeColIds = new ArrayList<Long>();
		return addNewColumn(child, dao, tblRow, viewIndex, curTime, alterQuerySpecs, viewId, refTableIds, alterQuerySpecs_pgsql, true, piiChangeColIds);
	}

    /**
     * Builds the ColumnDetails, ZDBColumn and view-column rows of one new column from its XML row
     * and adds them to dao. The subtype comes from REFERREDCOLUMN when set, where a logical lookup
     * copies the referred column's subtype, otherwise from DATATYPE with PLAIN as default. When
     * the alter lists are given, the matching ADD COLUMN text is queued for the later ALTER; a
     * lookup is created only when createLookup is true. Returns the ColumnDetails row.
     */
    private static Row addNewColumn(Element child,WritableDataObject dao,Row tblRow,int viewIndex,Long curTime,ArrayList alterQuerySpecs,Object viewId, ArrayList<Long> refTableIds,HashMap<String, String> alterQuerySpecs_pgsql ,Boolean createLookup, ArrayList<Long> piiChangeColIds ) throws Exception{
    	Long subType = null;
    	
        String referredColumn=getAttr(child, "REFERREDCOLUMN");
        String dataType=null;
        boolean isEsncryptTable = false;
        if(referredColumn != null)
       {
            // FKCONSTRAINT defaults to 2; 2 gives a logical lookup (RELCOL) and any other value a
            // REFCOL column backed by a real foreign key.
            String fkValue=getAttr(child,"FKCONSTRAINT")!=null?getAttr(child,"FKCONSTRAINT"):"2";
         int fkConstraint=Integer.parseInt(fkValue);
         subType = fkConstraint==2?ZDBUserDefinedTypeAPI.RELCOL:ZDBUserDefinedTypeAPI.REFCOL;
        }
        else
        {
           subType = getSubType(child);
        }
    	
    	Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child, "GEOROLE" , "DesignViewController.addNewColumn");
    	
        // A logical lookup column takes the referred column's subtype, index 2 of its details, so
        // a lookup onto a decimal column is created as decimal. REFERREDCOLUMN is dot-separated,
        // and part 2 is the referred column's id.
        if (subType == ZDBUserDefinedTypeAPI.RELCOL) {
           String refDetails=getAttr(child, "REFERREDCOLUMN");
           String arr[]=refDetails.split("\\.");
           Object[] fkColDetails= ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
           subType = (Long)fkColDetails[2];
        }
        
        dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        
        //Non-pgsql builds store date columns as DATETIME
        if(subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE) && !ZDBGeneralUtil.isPGBuild())
    	{
    		dataType = "DATETIME";
    	}
              
    	// FIELDNAME is read with getAttribute, so a missing name becomes the empty string rather
    	// than null.
    	String displayColName = child.getAttribute("FIELDNAME");
    	// tblRow.get(1) is the table id; the maximum size comes from the subtype, and PLAIN
    	// columns may replace it later through MAXLENGTHSIZE in setCRMFormat.
    	Row colRow = ZDBMetaDataUtil.createColumnDetails(tblRow.get(1),displayColName,dataType,ZDBUserDefinedTypeAPI.getMaxSize(subType),subType);
    	// Index 9 holds the default value; getAttr turns a missing or empty DEFAULT into null.
    	colRow.set(9, getAttr(child, "DEFAULT"));
    	
    	Row zdbColRow = ZDBMetaDataUtil.createZDBColumn(viewId, colRow.get(1),subType,geoRole,true,displayColName);
    	// Index 17 is the PII flag; only the exact text "true" sets it.
    	zdbColRow.set(17,Boolean.valueOf("true".equals(getAttr(child,"PII"))));
 	   	
    	colRow.set(8, getAttr(child, "DESCRIPTION")); 
        // Index 5 is the nullable flag: MANDATORY="true" stores false and anything else stores
        // true. Auto-number columns skip this and keep the value createColumnDetails set.
        if(!subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)){
        	colRow.set(5, Boolean.valueOf(!("true".equals(getAttr(child, "MANDATORY")))));
        }
        setNLPPropsToZDBColRowIfPresent(child, zdbColRow);
       
        if("true".equals(getAttr(child,"PII"))){
        	// The first PII column of a table flips the ZDBTable row's index 4 to true and marks
        	// the table for encryption; later PII columns find the flag already set and queue
        	// nothing more. The ZDBTable row is found by the view id.
        	HashMap zdbTableRowMap = updateSecureColDetails(dao);
        	Row zdbTableRow = (Row)zdbTableRowMap.get(viewId);
        	boolean alteQueryNotNeeded = (Boolean)zdbTableRow.get(4);
        	if(!alteQueryNotNeeded){
        		isEsncryptTable = true;
        		zdbTableRow.set(4, true);
				dao.updateRow(zdbTableRow);
        	}
        }
        
        // Only one auto-number column per table: dao is searched for an existing ZDBColumn row of
        // that subtype before this column's row is added, so only earlier columns can be found.
        if(subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){
              Criteria cr = new Criteria(new Column("ZDBColumn","SUBTYPE"),subType.toString(),0);
              Row r= dao.getRow("ZDBColumn",cr);
              if(r!=null){
                  throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION,null,null);
              }
              
              // On SAS index 6 of the ColumnDetails row is set true for the auto-number column.
              if(PersistenceInitializer.onSAS()){
   				colRow.set(6,Boolean.valueOf(true)); 
	   		}
          }
          // Rows are added to dao in this order: column details, ZDB column, then the view column
          // at viewIndex with its numeric and CRM formats already applied.
          dao.addRow(colRow);
          dao.addRow(zdbColRow);
          Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId,colRow.get(1), viewIndex );
          ZDBMetaDataUtil.setNumericFormat(zdbViewCol,subType);
          setCRMFormat(child,zdbColRow,zdbViewCol,colRow,subType);
          dao.addRow(zdbViewCol);
          // On PostgreSQL builds the clause goes into the map, whose ADDNEWCOLUMN key modifyTable
          // reads after each call; on other builds it goes into the alter list, followed by an
          // ENCRYPTION='Y' table option when this column first made the table encrypted and the
          // support flag is on. createTable passes null lists, so nothing is queued there.
          if(ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql!=null )
          {
			ZDBMetaDataUtil.getAddNewColumnSQLForPgsql(colRow,subType,alterQuerySpecs_pgsql);
          }
          // For non-pgsql build
          if(!ZDBGeneralUtil.isPGBuild() && alterQuerySpecs!=null)
          {
			alterQuerySpecs.add(ZDBMetaDataUtil.getAddNewColumnSQL(colRow,subType));
			if(isEsncryptTable && ZDBGeneralUtil.isPiiColDBSupportEnable()){
				alterQuerySpecs.add("engine = innodb ENCRYPTION='Y'");
			}
          }
          // Lookup handling for a new column. Constraint 2 makes a logical lookup: it refuses a
          // referred column that is itself a lookup and relations that would form a cycle, then
          // records the lookup through MultiColLookup. Other constraints create a foreign key
          // through createFKConstraint. With createLookup false the logical path still runs its
          // checks but adds nothing, and the foreign-key path is skipped.
          if(referredColumn != null){
        	  String refDetails=getAttr(child, "REFERREDCOLUMN");
		        String fkValue=getAttr(child,"FKCONSTRAINT")!=null?getAttr(child,"FKCONSTRAINT"):"2";
	         int fkConstraint=Integer.parseInt(fkValue);
	         if(fkConstraint == 2 ){
	        	 long dbId =(Long) dao.getRow("ZDBDBObject").get("DBID");
		        	 String arr[]=refDetails.split("\\.");
		        	 Object[] fkColDetails= ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
		        	 int parentType = ((Long)fkColDetails[2]).intValue();
		        	 Integer parentLookupType =  (Integer)fkColDetails[7] ;
		        	  if(parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()){
		              	throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
		              }
	        	 Long parTableId = (Long)fkColDetails[5];
	        	 Long childTableId = null;
	        	 // ColumnDetails index 2 is the table id; for a table still being created it is a
	        	 // UniqueValueHolder whose value is taken, for an existing table a plain Long.
	        	 if (colRow.get(2) instanceof UniqueValueHolder) {
                        UniqueValueHolder childColId_uvh = (UniqueValueHolder) (colRow.get(2));
                        childTableId = (Long) childColId_uvh.getValue();
                    } else {
                        childTableId = (Long) colRow.get(2);
                    }
		        	 // isCyclic gets the parent's table id, index 5 of the referred column's
		        	 // details, and this table's id.
		        	 if(ZRRelUtil.isCyclic(dbId,parTableId,childTableId)){
		        		 throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION,null,null);
		        	 }
		        	 
		        	 //MultiColLookups
		        	if(createLookup){
			        	// Any error text from MultiColLookup is reported as a cyclic relation.
			        	// Index 16 then records the lookup type as RELCOL and the row is updated
			        	// in dao.
			        	String errmsg = MultiColLookup.addLookUpforNewColumn(dbId,colRow,new Long(arr[2]),dao,(String)tblRow.get(3));
			        	if(errmsg!=null){
			        		 throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION,null,null);
			        	}
			        	zdbColRow.set(16, Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString()));
			        	RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
						dao.updateRow(zdbColRow);
		        	}
	         }else{
		          if(createLookup) createFKConstraint(dao, colRow, zdbColRow, refDetails, alterQuerySpecs, refTableIds, zdbViewCol , fkConstraint);
		         }
          }
        // The PII column id is taken from the column name by removing "C_", e.g. C_1234 gives
        // 1234; the list lets later steps find columns related to the new PII column.
        if("true".equals(getAttr(child,"PII"))){
        	String colId =((String) colRow.get(3)).replace("C_", "");
        	piiChangeColIds.add(Long.parseLong(colId));
        }
      checkDefaultVsDataType(subType,colRow);
    	return colRow;
    }

    /**
     * Copies display-format attributes that apply to the subtype into the rows and reports whether
     * any was set, so modifyTable updates the rows only when needed. Decimal numbers take
     * DECIMALPLACE; currency takes decimal places, negative sign, currency format and both
     * separator symbols; both date subtypes take DATEFORMAT; PLAIN takes MAXLENGTHSIZE as the
     * column size. Other subtypes change nothing and return false.
     */
    private static boolean setCRMFormat(Element child, Row zdbColRow,Row zdbViewColRow,Row colRow,Long subType) throws Exception{
        boolean isModified = false;
        if(subType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()){
            String decimalPlace = getAttr(child, "DECIMALPLACE");
            if(decimalPlace!=null){
                zdbViewColRow.set(11,decimalPlace);
                isModified = true;
            }
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()){
            String decimalPlace = getAttr(child, "DECIMALPLACE");
            if(decimalPlace!=null){
                zdbViewColRow.set(11,decimalPlace);
                isModified = true;
            }
            String negSign  = getAttr(child, "NEGATIVESIGN");
            if(negSign!=null){
                  zdbViewColRow.set(14,negSign);
                  isModified = true;
            }
            String curFrmt = getAttr(child, "CURRENCYFORMAT");
            if(curFrmt!=null){
                zdbColRow.set(10,curFrmt);
                isModified = true;
            }
            String thouSep = getAttr(child, "THOUSANDSEPSYMBOL");
            if(thouSep!=null){
                zdbViewColRow.set(17,thouSep);
                isModified = true;
            }
            String decSep = getAttr(child, "DECIMALSEPSYMBOL");
            if(decSep!=null){
                zdbViewColRow.set(18,decSep);
                isModified = true;
            }
            
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()){
            String dateFrmt = getAttr(child, "DATEFORMAT");
            if(dateFrmt!=null){
                  zdbViewColRow.set(15,dateFrmt);
                  isModified = true;
            }
        }else if(subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()){
            String maxSize = getAttr(child, "MAXLENGTHSIZE");
            if(maxSize!=null){
                // MAXLENGTHSIZE must be an integer; text such as "abc" throws
                // NumberFormatException out of the whole edit.
                colRow.set(10,Integer.parseInt(maxSize));
                isModified = true;
            }
        }
        return isModified;
    }

    /**
     * Checks and records a foreign-key lookup for a new column. REFERREDCOLUMN parts: 0 table id,
     * 2 referred column id, 3 table name, 4 its primary-key column name; part 1 is passed on as a
     * number too. A referred column that is itself a lookup is rejected, and the table id is kept
     * once in refTableIds so createTable can load that table for its DDL.
     */
    private static void createFKConstraint(WritableDataObject dao, Row colRow, Row zdbColRow, String refDetails,
        ArrayList alterQuerySpecs, ArrayList<Long> refTableIds, Row zdbViewCol , int fkConstraint) throws Exception {
        String arr[]    =   refDetails.split("\\.");
        Long refTableId =   new Long(arr[0]);
        Object[] refColDet = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
        Long refColType = (Long) refColDet[2];
        if(ZDBUserDefinedTypeAPI.REFCOL.equals(refColType)){
          throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
        }
        if(!refTableIds.contains(refTableId)) {
            refTableIds.add(refTableId);
        }
        ZDBMetaDataUtil.createFKConstraint(dao, colRow, zdbColRow, new Long(arr[0]), new Long(arr[1]), new Long(arr[2]), arr[3], arr[4], alterQuerySpecs, false, null, zdbViewCol , fkConstraint);
    }

	/**
	 * Same lookup-on-lookup check as createFKConstraint, for a column that already exists.
	 * isFKExists tells ZDBMetaDataUtil whether an old foreign key is in place, and
	 * alterQueryKeySpecs is the list whose clauses modifiedQuery runs in a separate ALTER before
	 * the main one.
	 */
	private static void createFKConstraintForExistingCol(WritableDataObject dao,
						Row colRow, Row zdbColRow,
						String refDetails, ArrayList alterQuerySpecs,
						boolean isFKExists, ArrayList alterQueryKeySpecs ,Row zdbViewCol,int fkConstraint)
						throws Exception {
  		
		String arr[] = refDetails.split("\\.");
  		Object[] refColDet = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
  		Long refColType = (Long) refColDet[2];
  		Integer refColLookupType =  (Integer)refColDet[7];
  		//A lookup on a lookup column is not allowed
  		if(ZDBUserDefinedTypeAPI.REFCOL.equals(refColType) ){
  			throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
  		}
                
  		ZDBMetaDataUtil.createFKConstraintForExistingCol(dao, colRow, zdbColRow, new Long(arr[0]), new Long(arr[1]), new Long(arr[2]), arr[3], arr[4], alterQuerySpecs, isFKExists, alterQueryKeySpecs, zdbViewCol , fkConstraint);		
	}

	/**
	 * Overload with checkSystemDB false.
	 */
	public static ActionForward modifyTable(ZDBRequest request,HttpServletResponse response,Long curTime,long tblObjId,Document doc,boolean delDependViews,boolean isInteg) throws Exception {
		return modifyTable(request, response, curTime, tblObjId, doc, delDependViews, isInteg, false);
	}

	/**
	 * Keeps one ZRRelDrillDeleter per request in the ZR_DESIGN_DRILL_CHECKER attribute, so the
	 * checks made for several columns add to the same deleter and modifyTable can later delete
	 * every drill it marked. The view config and graph model are fetched on every call but used
	 * only when the deleter is first created.
	 */
	public static ZRRelDrillDeleter getDrillDeleter(Long tblObjId, ZDBRequest req) throws Exception {
		String key="ZR_DESIGN_DRILL_CHECKER";
		ZRRelDrillDeleter drillChecker = (ZRRelDrillDeleter) req.getAttribute(key);
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		if (drillChecker == null) {
			drillChecker=new ZRRelDrillDeleter(graphModel, req);
			req.setAttribute(key, drillChecker);
		}
		return drillChecker;
	}

	/**
	 * Resets the deleter's last reference error, finds the relations that involve the column in
	 * the table's graph model, and checks them for drill use, passing the negation of
	 * delDependViews as the second argument. A column with no relations leaves the deleter
	 * untouched after the reset.
	 */
	private static ZRRelDrillDeleter deleteRelationOnDrill(Long colId,Long tblObjId,ZDBRequest req,boolean delDependViews)throws Exception{
		ZRRelDrillDeleter drillChecker=getDrillDeleter(tblObjId, req);
		drillChecker.resetReference();
		ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
		ZRGraphModel graphModel = vc.getGraphModel(req);
		Long tableId =ZRGraphUtil.getTableIdByTableObjId(graphModel, tblObjId);
        Collection<Long> relList = ZRRelationUtil.getRelations(graphModel, tableId, colId);
        if(relList!=null){
        	drillChecker.checkRelDeletion(relList, !delDependViews);
        }
		return drillChecker;
	}

	/**
	 * Returns the drill reference message for the column; callers treat null as no drill reference
	 * and append any other result to the HTML of the other references.
	 */
	public static String getDrillReference(Long colId,Long tblObjId,ZDBRequest req,boolean delDependViews)throws Exception{
		ZRRelDrillDeleter drillDel=deleteRelationOnDrill(colId, tblObjId, req, delDependViews);
		return drillDel.consumeReferenceError();
	}

	/*
	 *Function for checking whether column be made a primary key or not
	 */
	
	public static boolean checkIfColumnCanBePK(String colName, String tableName, Long tableObjId) throws Exception{
		RptSQLAdapter adapter = new RptSQLAdapter(tableObjId);
		
		final String query = SQLQueryAPI.getSQLString("ZDBGetCountDistinctCount",new Object[][]{{"COLNAME",colName},{"TABLE_NAME",tableName}});
	
		// count receives the two values from inside the transaction callback, because a local
		// variable can't be assigned from the anonymous class.
		final Object[] count = new Object[2];	
		ZDBPackageAccessUtil.invokeInNewTransaction (
	    	 new ZDBPackageAccessUtil.InvokeInsideTransaction() {	
	    		 @Override
	    		 public boolean executeCode( Object callBack )throws Exception{ 
	    			 Object[] c = new Object[3];
	    			 c = SQLQueryAPI.getFirstResultAsArray(query,adapter);
	    			 count[0]=c[0];
		    		 count[1]=c[1];
		    		 return true;
	    		 }
	    	 }, count );
		
		if(((Long)count[0]).equals((Long)count[1])){
			return true;
		}		
		return false;	
	}

	/**
	 * Finds the current user primary-key and auto-number columns of a table, only on SAS;
	 * elsewhere both slots stay null. It scans ColumnDetails rows marked ISUNIQUE that belong to
	 * tableId and whose ZDBColumn STATUS is 1: slot 0 gets a column of any subtype other than 18,
	 * slot 1 an auto-number column (18). If several match, the last one read wins.
	 */
	public static Object[] getUniqueColsInTable(Long tableId,WritableDataObject tableDet) throws Exception{
		Object[] uniqueCols = new Object[2];
		if(PersistenceInitializer.onSAS()){
			Iterator<Row> colDetRowIt = tableDet.getRows("ColumnDetails",new Criteria(new Column("ColumnDetails", "ISUNIQUE"),Boolean.valueOf(true),0));
			while(colDetRowIt.hasNext()){
				Row colDetRow = colDetRowIt.next();
				Long tableIdForCol = (Long)colDetRow.get("TABLE_ID");
				if(tableIdForCol.equals(tableId)){
					Long colId = (Long)colDetRow.get("COLUMN_ID");
					Row r = tableDet.getRow("ZDBColumn",new Criteria(new Column("ZDBColumn","ID"),colId,0));
					Long status = (Long)r.get("STATUS");
					if(status.longValue()==1)
					{
						Long subtype = (Long)r.get("SUBTYPE");
				
						if(subtype.longValue()!=18){
							uniqueCols[0] = (String)colDetRow.get("COLUMN_NAME");
						}
						if(subtype.longValue()==18){
							uniqueCols[1] = (String)colDetRow.get("COLUMN_NAME");
						}
					}						
						
				}
				
				}
			}
		
		return uniqueCols;
	}

    /**
     * Applies ALTERs to a copy of the table and then swaps it in: each statement runs in a new
     * transaction, the data is copied from the original into the temp table, and
     * renameTableAndDropTable puts the temp table under the original name. Constraints are added
     * before the copy, so rows that break them make the copy fail. On any failure the temp table
     * is dropped, a failed drop is only logged, and the first error is rethrown.
     */
    public static void alterTableUsingTempAndUpdateOriginal(String tempTable,String tableName,ArrayList<String> alterQueries,Long tableObjId) throws Exception{ 
        try{
        	for(String alterSQL : alterQueries){
        		DDLApi.executeDDLUpdate(alterSQL,new RptSQLAdapter(tableObjId).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        	}
        	ZDBMetaDataAPI.loadDataFromOneTableToAnother(tableName, tempTable, tableObjId, null);
                } 
        catch(Exception e){
        	try {
        		DDLApi.dropTable(tempTable,true,new RptSQLAdapter(tableObjId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
			} catch (Exception ex) {
				logger.log(Level.INFO, "Stack Trace Add pk col : ", ex);
			}
				throw e;
			}
		QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName,null);
	}

	/**
	 * Looks up the name of the PostgreSQL constraint on the column with ZDBGetPGConstraintInTable;
	 * null means none was found.
	 */
	public static Object getPsqlConstraintName(String colName, String tableName) throws Exception {
		String selConstQry = SQLQueryAPI.getSQLString("ZDBGetPGConstraintInTable",new Object[][]{{"COLNAME",colName},{"TABLENAME",tableName}},true);
		return SQLQueryAPI.getFirstValue(selConstQry, null);
	}

    /**
     * Turns the user primary-key column back into an ordinary one: metadata becomes non-unique on
     * SAS and nullable, and the unique constraint or index and the NOT NULL are dropped. With the
     * optimized setting on and a non-relational table the ALTERs run on a temp copy that then
     * replaces the table; otherwise they run in place. The metadata is saved only after the DDL
     * succeeds.
     */
    public static void removePKColumn(Long colId, Long tableObjId , ZDBRequest req ) throws Exception{
        ZDBCacheAPI.getConfig( tableObjId , req );
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject( tableObjId, req ); 
        Row tblRow = tableDet.getFirstRow("TableDetails");
        String tableName = (String)tblRow.get(3);
        
        Row colDetRow = tableDet.getRow( "ColumnDetails", new Criteria( new Column("ColumnDetails", "COLUMN_ID") , colId, 0 ) );
        String colName = (String)colDetRow.get("COLUMN_NAME");
        if(PersistenceInitializer.onSAS()){
            colDetRow.set("ISUNIQUE", false);
        }
        colDetRow.set("ISNULLABLE", true);
        tableDet.updateRow(colDetRow);
        String tempTable = null;
        String alterSQL = "";
        ArrayList<String> alterQueries = new ArrayList<String>();
        try {
        	// Unless the setting is exactly "true", its default, and the table takes no part in
        	// relations, the in-place branch below is used.
        	if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way","true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(tableObjId, req)){
            	// The temp table name is "temp" plus the table name, e.g. tempT for table T, and
            	// its structure is copied from the original by
            	// ZDBGetCreateTableQuerySimilarToAnotherTable.
            	tempTable = "temp"+tableName;
            	String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][]{{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
            	DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tableObjId,
            			true, "PKCreation", MonitorSlowQueries.SQLTABLESAVE_MAXTIME, "QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				if(ZDBGeneralUtil.isPGBuild()){
	        		// On PostgreSQL the unique constraint is found by name on the temp table,
	        		// where the ALTERs run; when none is found no drop is queued.
	        		Object constKey = getPsqlConstraintName(colName, tempTable);
	        		if(constKey != null){
	        			alterSQL = "alter table "+tempTable+" drop constraint \""+constKey+"\"";
	        			alterQueries.add(alterSQL);
	        		}
				}
				else{
					// On other builds the unique index is dropped by the column's name, the name
					// that ADD UNIQUE (column) gives it in addNewPKColumn.
					alterSQL = "alter table "+tempTable+" drop index "+colName;
					alterQueries.add(alterSQL);
				}
				// MySQL-style MODIFY needs the full column type, so getColDataTypeSQL supplies it
				// before NULL is appended.
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tempTable+" alter column "+colName+" DROP NOT NULL";
				}
				else{
					alterSQL = "alter table "+tempTable+" modify "+colDataTypeSQL+" NULL";
				}
				alterQueries.add(alterSQL);
				alterTableUsingTempAndUpdateOriginal(tempTable, tableName, alterQueries, tableObjId);
        	}
        	else {
        		if(ZDBGeneralUtil.isPGBuild()){
	        		Object constKey = getPsqlConstraintName(colName, tableName);
	        		if(constKey != null){
	        			alterSQL = "alter table "+tableName+" drop constraint \""+constKey+"\"";
	        		}
				}
				else{
					alterSQL = "alter table "+tableName+" drop index "+colName;
				}
				alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tableName+" alter column "+colName+" DROP NOT NULL";
				}
				else{
	            	alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NULL";
				}
        		alterQueries.add(alterSQL);
        		// In the in-place branch each statement runs in its own new transaction with an
        		// adapter not tied to the table.
        		for(String alterQuery : alterQueries)
                {
               	 		DDLApi.executeDDLUpdate(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
        	}
        }catch(Exception e) {
      	  	// On failure the temp table, if one was made, is dropped and the error rethrown, so
      	  	// the metadata changes above are never saved.
      	  	if(tempTable != null)
      	  	{
          	  	DDLApi.dropTable(tempTable, true, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
      	  	}
      	  	logger.log(Level.SEVERE, "error while adding a new user pk column",e);
      	  	throw e;
        }
        
        // The metadata is saved and the design marked modified only after all DDL succeeded.
        DataAccess.update( tableDet );
        ZDBCacheAPI.setDesignModified( tableObjId , req , System.currentTimeMillis());
    }

	/**
	 * Makes an existing column the user primary key. It refuses when the table already has one,
	 * when the column is multi-line or a formula, or when its values are not all distinct.
	 * Metadata becomes unique on SAS, not nullable, without a default and not needed for SRL; the
	 * table gets a unique constraint and NOT NULL, on a temp copy or in place as in
	 * removePKColumn. The metadata is saved only after the DDL succeeds.
	 */
	public static void addNewPKColumn(Long colId, Long tableObjId , ZDBRequest req ) throws Exception{
        ZDBCacheAPI.getConfig( tableObjId , req );
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject( tableObjId, req );
        Row tblRow = tableDet.getFirstRow("TableDetails");
        String tableName = (String)tblRow.get(3);
        Long tableId = (Long)tblRow.get("TABLE_ID");
        
        // Slot 0 holds an existing user primary key; an auto-number column in slot 1 doesn't block
        // a new one.
        Object[] uniqueCols = getUniqueColsInTable(tableId,tableDet);
        if(uniqueCols[0] != null){
            throw new ZDBException(DESIGN_VIEW_PK_ALREADY_EXISTS,new Object[]{},null );
        }
        Row colDetRow = tableDet.getRow( "ColumnDetails", new Criteria( new Column("ColumnDetails", "COLUMN_ID") , colId, 0 ) );
        String colName = (String)colDetRow.get("COLUMN_NAME");
        Row zdbColRow = tableDet.getRow("ZDBColumn", new Criteria( new Column("ZDBColumn", "ID") , colId, 0 ) );
        Long subType = (Long)zdbColRow.get (4);
        if(subType.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)) {
			throw new ZDBException(USER_PK_CANNOT_CREATE_UPON_MULTILINE_COL,new Object[]{},null) ;
		}
        // A value at index 7 of the ColumnDetails row is taken as a formula, which can't be made a
        // key.
        if(colDetRow.get(7) != null) {
			throw new ZDBException(USER_PK_CANNOT_CREATE_UPON_FORMULA_COL,new Object[]{},null) ;
		}
        // Duplicate values fail the count check, e.g. 500 rows with only 498 distinct values.
        if(!checkIfColumnCanBePK(colName, tableName, tableObjId)){
            throw new ZDBException(DESIGN_VIEW_NOT_A_SUITABLE_PK,new Object[]{},null );
        }
        if(PersistenceInitializer.onSAS()){
            colDetRow.set("ISUNIQUE", true);
        }
        // NOT NULL here matches the NOT NULL added below; the default is cleared in the metadata,
        // matching the DROP DEFAULT run on PostgreSQL temp tables.
        colDetRow.set("ISNULLABLE", false);
        colDetRow.set("DEFAULT_VALUE", null);
		zdbColRow.set("ISNEEDEDFORSRL", false);
        tableDet.updateRow(colDetRow);
        tableDet.updateRow(zdbColRow);
        ArrayList<String> alterQueries = new ArrayList<String>();
        String alterSQL;
        String tempTable = null;
        try {
        	if(ZDBGlobalSettings.get("designview.addnewcolumn.optimized.way","true").equals("true") && !ZDBMetaDataUtil.isRelationalTable(tableObjId, req)){
            	tempTable = "temp"+tableName;
            	String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable",new Object[][]{{"TEMPTABLENAME",tempTable},{"TABLENAME",tableName}},true);
            	DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tableObjId,
            			true, "PKCreation", MonitorSlowQueries.SQLTABLESAVE_MAXTIME, "QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            	// ADD UNIQUE is queued before NOT NULL; on PostgreSQL the temp table also drops
            	// its default, while other builds put the full type before NOT NULL in one MODIFY.
            	alterSQL = "alter table "+tempTable+" add unique ("+colName+")";
            	alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tempTable+" alter column "+colName+" SET NOT NULL";
		        	alterQueries.add(alterSQL);
        			alterSQL = "alter table "+tempTable+" alter column "+colName+" DROP DEFAULT";
        			alterQueries.add(alterSQL);
				}
				else{
	            	alterSQL = "alter table "+tempTable+" modify "+colDataTypeSQL+" NOT NULL";
	            	alterQueries.add(alterSQL);
				}
				alterTableUsingTempAndUpdateOriginal(tempTable, tableName, alterQueries, tableObjId);
        	}
        	else {
        		// In-place branch: the same unique and NOT NULL changes run directly on the table,
        		// and no DROP DEFAULT is issued here.
        		alterSQL = "alter table "+tableName+" add unique ("+colName+")";
        		alterQueries.add(alterSQL);
				String colDataTypeSQL = ZDBMetaDataUtil.getColDataTypeSQL(colDetRow);
				if(ZDBGeneralUtil.isPGBuild()){
		        	alterSQL = "alter table "+tableName+" alter column "+colName+" SET NOT NULL";
				}
				else{
	            	alterSQL = "alter table "+tableName+" modify "+colDataTypeSQL+" NOT NULL";
				}
				alterQueries.add(alterSQL);
                for(String alterQuery : alterQueries)
                {
               	 		DDLApi.executeDDLUpdate(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                }
        	}
        }catch(Exception e) {
      	  	// As in removePKColumn, a failure drops any temp table and rethrows before the
      	  	// metadata is saved.
      	  	if(tempTable != null)
      	  	{
          	  	DDLApi.dropTable(tempTable, true, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
      	  	}
      	  	logger.log(Level.SEVERE, "error while adding a new user pk column",e);
      	  	throw e;
        }
        
        DataAccess.update( tableDet );
        ZDBCacheAPI.setDesignModified( tableObjId , req , System.currentTimeMillis());
    }

	/**
	 * Applies a submitted design document to an existing table in four phases. Each row is checked
	 * and turned into metadata row changes, ALTER clauses and conversion maps. Reference errors,
	 * if any, go back to the client before any DDL. Existing data is converted through a CSV file
	 * or a table-to-table copy while the ALTERs run on the table or a temp copy. Finally
	 * updateInfoInTransaction saves metadata and swaps the temp table in, and modifiedLookup
	 * applies lookups when redirected. Returns a forward only for DATAVIEW or FORMULADETAILS.
	 */
	public static ActionForward modifyTable(ZDBRequest request, HttpServletResponse response,
			Long curTime, long tblObjId, Document doc, boolean delDependViews, boolean isInteg,boolean checkSystemDB) throws Exception
	{
		// redirectToNewLookupFlow is true when the MultiColFlow setting is not enabled for the
		// table owner's ZUID; it then removes REFERREDCOLUMN from the working rows and hands
		// lookup edits to modifiedLookup at the end.
		Long zuId = ZDBZIDUtil.getZUIDFromObjId(tblObjId, request);
		boolean redirectToNewLookupFlow = !ZDBGlobalSettings.isNewImplmn(zuId, "za.enable.lookup.MultiColFlow.forUser");
		
		boolean updateDBConfig = false;
		boolean updateChildConfig = false;

		boolean needCSVConstruct = true;       //For not loading all data from mysql to mysql 
		boolean dbManipulationNeeded = false;  //Default Value,column description,REF_COL,XML row
		boolean needAlterQuery = true;         //For not Altering the Table SQl
		// sameMysqlType is recomputed for each update row, so after the loop it reflects the last
		// such row; it decides whether reloading the CSV can be skipped.
		boolean sameMysqlType=false;
		// fullNull holds the duplicate-and-null check's result when a number column becomes auto
		// number; on PostgreSQL it switches loading to an INSERT ... SELECT.
		boolean fullNull = false;
		boolean oldTypeAutonum = false;        //For Change to Regular Text type from autonumber
		boolean sameMysqlTypeLoadQueryNotNeed=false; //For not loading csv file data to sql table
		boolean isContainsPiiChange=false;
		// Set by type changes and added columns; the database is then queued for SRL data
		// generation at the end.
		boolean addDbIdToSRLQueue=false;
		// Holds the table column name of the last row that built a DEFAULT, MANDATORY or MODIFY
		// clause; PostgreSQL auto-number handling reads it after the loop.
		String columnName = null;

		// Counts added columns; the star flow of the direct table copy pads its select with this
		// many nulls.
		int newColumnCount = 0;
		ArrayList<Long> piiChangeColIds = new ArrayList<>();
		Long newSubTypeId = null;
		Long oldSubTypeId = null;
		// For each updated column, [old subtype, new subtype]; the CSV builder reads index 0 as
		// old and 1 as new to pick date and number conversions in its select.
		HashMap<Long, Long[]> colIdVsNewAndOldSubType = new HashMap<>();
		// Ids of formulas and query tables already queued for re-save, so checkReferences queues
		// each only once across all rows.
		List<Object> formulaandQtIdList = new ArrayList<>();
		// Re-save queue processed after the change: entries [5, formula id], [6, query table id]
		// or [7, ...] for PII follow-ups.
		ArrayList<Object[]> configModifyFormulaAndQtList = new ArrayList<>();
		Integer oldgeoRole = null;
		ArrayList<Element> childRows = getRows(doc);
		
		Object[] viewDet = ZDBCacheAPI.getConfig(tblObjId, request).viewDet;
		
		// viewDet index 4 is the table id, 6 the database id and 1 the display name used in error
		// messages.
		Long tableId = (Long) viewDet[4];
		long dbId  = (Long) viewDet[6];
		// System-table checks run only when checkSystemDB is set. For remote databases the system
		// flag is dropped, but any row adding a named column is refused.
		boolean isSystemTable = checkSystemDB?checkAndThrowIfSystemDBObj(request, tblObjId, false, null):false;
		if(RemoteDBAPI.isRemoteDB(dbId, request)){
			isSystemTable = false;
			for (Element child : childRows) {
				// ___oper is 1 for a new column, 2 for an update and 3 for a delete.
				int oper = Integer.parseInt(child.getAttribute("___oper"));
				if(oper == 1 && child.hasAttribute("FIELDNAME")){
					throw new ZDBException(ZDBMetaDataErrorCodes.SYSTEM_TABLE_MODIFICATION, new Object[]{viewDet[1]},null);
				}
			}
		}
		boolean isAPI = false;
		// columns whose index is removed before the lookup is created
		ArrayList<Long> removeIndexIfExistBeforeLookupCreation = new ArrayList<>();
		// New subtype per changed column; used after the commit for default formats and
		// conditional formats.
		HashMap<Long, Long> colIdSubType = new HashMap<Long, Long>();
		// Old subtype per changed column, kept twice: this map drives conditional-format updates
		// in the transaction, the next one the select expressions of the direct table copy.
		HashMap<Long, Long> colIdOldsubTypeId = new HashMap<Long, Long>();
		HashMap<Long, Long> colIdVsOldsubTypeId = new HashMap<Long, Long>();
		Object isAPIObj = request.getAttribute("ZDB_IS_API_CALL");
		if (isAPIObj != null && isAPIObj instanceof Boolean) {
			isAPI = ((Boolean) isAPIObj).booleanValue();
		}
		// The table's complete metadata; every change in the loop is made on rows of this object,
		// which updateInfoInTransaction saves in one update.
		WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(tblObjId, request); 
		Row tblRow = tableDet.getFirstRow("TableDetails");
		Row dbRow  = tableDet.getFirstRow("ZDBDBObject");
		String tableName = (String) tblRow.get(3);
		String tblDispName = (String) dbRow.get(2);
		// ALTER clauses for MySQL-style builds, joined into one ALTER TABLE by modifiedQuery.
		ArrayList alterQuerySpecs   = new ArrayList();
		// PostgreSQL clause parts for the row being processed, keyed DATATYPE, DEFAULTVAL,
		// NULLSTR, AUTONUMBER or ADDNEWCOLUMN; they are turned into full statements in
		// pgsqlAlterQryList.
		HashMap<String, String> alterQuerySpecs_pgsql = new HashMap<String, String>();
		ArrayList pgsqlAlterQryList = new ArrayList();
		// Key clauses that modifiedQuery runs in a separate ALTER before the main one.
		ArrayList alterQueryKeySpecs= new ArrayList();
		ArrayList dependencyViewList = new ArrayList();
		// checkReferences adds the ids of views it finds to this request-wide list.
		request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		HashMap<Long, Long> dataTypeChgIdTypeMap = new HashMap<Long, Long>(); //column id vs new data type
		// Geo role per type-changed column, passed with the new subtype to the CSV conversion.
		HashMap<Long, Integer> geoRoleIdTypeMap = new HashMap<Long, Integer>();
		HashMap<Long, Object> notNullChgIdDefValMap= new HashMap<Long, Object>(); //for storing the NOT NULL default value process in CSV
		// Renamed columns: id to new display name, and old display name to [table display name,
		// new name]; both drive formula, query and filter rewrites after the metadata is saved.
		HashMap<Long, String> modColsMap = new HashMap<Long, String>();
		HashMap<String, String[]> oldNewColsMap = new HashMap<String, String[]>();
		ArrayList<Long> trashedColIds     = new ArrayList<Long>();
		// Column id to REFERREDCOLUMN text for new physical lookups; their values are converted
		// through the join built by generateFKValFetchSQL.
		HashMap<Long,String> colIdRefDetMap   = new HashMap<Long,String>();
		// Columns whose physical lookup is re-pointed, mapped to their old referred column, so the
		// conversion joins through the old parent first.
		HashMap<Long,Long>   fkColIdRefIdMap  = new HashMap<Long,Long>();
		// Physical lookups being removed, mapped to the referred column whose value replaces the
		// stored key.
		HashMap<Long,Long>   rmfkColIdRefIdMap = new HashMap<Long,Long>();
		// Current default value of each updated column, used when a conversion option asks for the
		// default.
		HashMap<Long,Object> colIdDefValMap   = new HashMap<Long,Object>();
		// Conversion options per column, keyed like "42.DATATYPEOPT", with values such as DEFAULT,
		// ABORT or EMPTY.
		HashMap<String, String> colIdAttrOptionMap    = new HashMap<String, String> ();
		// Columns whose lookup change needs the query tables' conversion queries refreshed.
		ArrayList<Long>      colIds           = new ArrayList<Long>();
		Boolean needQueryTableUpdate = false;
		ArrayList<Long> delDependViewList = new ArrayList<Long>();
		// [column id, view id, time] records of integration deletes, inserted into the
		// deleted-columns audit after the views are moved.
		ArrayList<Object[]> colIdVsDeletedReports = new ArrayList<Object[]>();
		HashMap<Long,Row> colRowMap =new HashMap<Long,Row>();
		HashMap<Long, Row> zdbColRowMap = new HashMap<Long, Row>();
		HashMap<Long, Row> zdbViewColRowMap = new HashMap<Long, Row>();
		// Indexes the rows already in tableDet by column id, so edits below change the very rows
		// that will be saved.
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
		// Aggregate formulas to deactivate, not table columns.
		Set<Long> trashVirtualColIdsSet =new HashSet<Long>();
		ArrayList modifiedColList = new ArrayList();
		// Starts true and is cleared by deletes, renames and lookup edits; added columns and type
		// changes set it back to true before caches are marked.
		boolean designModifiedWithDDL = true;
		boolean isColumnInsert = false;
		boolean isColumnDataTypeChange = false;
		// Per-column error entries for the client, comma-separated, each in the form
		// ['id',[fields],'html'].
		StringBuilder refOut = new StringBuilder();
		// -1 until the first added column, which then reads the next free view index from the
		// database.
		int viewIndex = -1;
		// Attributes whose "<name>OPT" option is stored in colIdAttrOptionMap.
		String[] optionCols = {"DATATYPE","MANDATORY","REFERREDCOLUMN"};
		// Set from each row, so after the loop it holds the last row's constraint; that value is
		// passed on for logging the query-table refresh.
		int fkConstraint = -1;
		List<Long>  unallowedDtChangeCols = new ArrayList<Long>();
		boolean dtChangeAllowedFrDrill = true;
		ArrayList<Element> drillLst = new ArrayList<Element>();
		boolean defaultValObj = false;
		boolean csvValidationNeeded = false;
		// The clone keeps every attribute; the loop may strip REFERREDCOLUMN from the original
		// rows, while cloneChild shows what the client sent.
		Document docClone = (Document) doc.cloneNode(true);
		ArrayList<Element> cloneChildRows = getRows(docClone);
		// The clone's iterator is advanced once per original row, before any continue, so both
		// stay on the same row.
		Iterator<Element> iterator = cloneChildRows.iterator();
		// Read before any edit, so later checks see the primary key as it was when the request
		// arrived.
		Object[] uniqueCols = getUniqueColsInTable(tableId, tableDet);
		for (Element child : childRows)
		{
			ArrayList<Object[]> formulaAndQtList = new ArrayList<Object[]>();
			Element cloneChild = iterator.next();
			fkConstraint= getAttr(child,"FKCONSTRAINT") != null ? Integer.parseInt(getAttr(child,"FKCONSTRAINT")) : 2;
			int oper = Integer.parseInt(child.getAttribute("___oper"));
			// Becomes true when any row's DATATYPEOPT contains ABORT and stays true; with a
			// same-type change it lets the CSV reload be skipped.
			if(child.getAttribute("DATATYPEOPT")==null||child.getAttribute("DATATYPEOPT").contains("ABORT")) {
				sameMysqlTypeLoadQueryNotNeed = true;
			}
			// Drill-down rows are only collected; the transaction passes them to updateDrillCols,
			// and the drill data-type check after the loop uses them.
			if(child.hasAttribute("DRILLDOWN")) {
				drillLst.add(child);
				continue;
			}
			/*in the new lookup flow the lookup is handled later from the cloned document*/
			if(child.getAttribute("REFERREDCOLUMN")!= null && redirectToNewLookupFlow) {
				child.removeAttribute("REFERREDCOLUMN");
			}
			// A lookup may not point at an on-the-fly custom formula: the parent table is found in
			// the graph model by the table id in part 0, its object id is index 3 of the details,
			// and part 2 is looked up as a custom formula there.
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

			// For updates and deletes the column's rows come from the maps, and checkReferences
			// fills refData. A logical lookup, REFERREDCOLUMN with constraint 2, skips the
			// lookup-reference check and the formula, view and query-table checks.
			if (oper != 1)
			{
				colId = Long.parseLong(child.getAttribute("FIELDID"));
				logger.log(Level.SEVERE, "Column ID to be modified "+ colId);
				colRow = colRowMap.get(colId);
				zdbColRow = zdbColRowMap.get(colId);
				zdbViewColRow = zdbViewColRowMap.get(colId);
				boolean logicalLookup = ((getAttr(child, "REFERREDCOLUMN") != null) && (fkConstraint == 2));
				referred = checkReferences(colId, request, refData, isInteg || isAPI, logicalLookup, delDependViews, !logicalLookup, formulaAndQtList, (Long) viewDet[6], formulaandQtIdList);
			    // Integration deletes record [colId, viewId, time] for each view that depends on
			    // the column; they reach the deleted-columns audit only after those views are
			    // moved.
			    if(isInteg && oper == 3) {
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

			// Deletion clears designModifiedWithDDL; the column itself is trashed later by
			// modifiedQuery, and drill references join the other references.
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
					// Dependent views are queued, the column is trashed and everything built on it
					// is collected recursively, with the deleted-columns audit written only for
					// integration requests.
					addDepViewsInList(refData, delDependViewList);
					trashedColIds.add(colId);
					addDepColsAndViewsInList(refData, trashedColIds, trashVirtualColIdsSet, delDependViewList, colRowMap, tableNameVsTrashedColsMap, request, isInteg || isAPI, delDependViews, isInteg);
					// Multi-table aggregate formulas on the column are moved to trash; ZDBColumn
					// index 2 is passed along as the owning view.
					ZDBMetaDataAPI.moveMultiTabAggFormToTrash_Cols(colId, (Long) zdbColRow.get(2), request ,dbId);
					Criteria relcolInfo = new Criteria(new Column("ZDBRelColInfo", "ColumnID"), colId, 0);
					tableDet.getRow("ZDBRelColInfo", relcolInfo);
					// Lookup columns, type 20 or 14 in index 16, also have their reference
					// removed, which may queue clauses in alterQuerySpecs.
					if((zdbColRow.get(16) != null && (((Integer)zdbColRow.get(16)).intValue() == 20 || ((Integer)zdbColRow.get(16)).intValue() == 14)))
					{
						// The list size before removeReference marks where this row's clauses
						// begin.
						int specsBefore = alterQuerySpecs.size();
						ZDBMetaDataUtil.removeReference(tableDet,colRow,zdbColRow,alterQuerySpecs,drillRef, request, tableName, 1, delDependViews, checkSystemDB);
						// The first MODIFY entry queued by removeReference for this row is removed,
						// wherever it sits; entries queued by earlier rows are left in place.
						Iterator it = alterQuerySpecs.iterator();
						boolean isModifyQueryPresent = false;
						int i=0;
						int modifyIndex = -1;
						while(it.hasNext()) {
							String query = it.next().toString();
							if(query.indexOf("MODIFY") != -1 && i >= specsBefore && !isModifyQueryPresent)// the MODIFY queued by this row is the entry to remove
							{
								isModifyQueryPresent = true;
								modifyIndex = i;
							}
							i++;
						}
						if(isModifyQueryPresent)
						{
							// Removes by index. Example: two clauses come from earlier rows, then
							// removeReference adds two of which the second contains MODIFY;
							// specsBefore is 2 and index 3 is removed.
							alterQuerySpecs.remove(modifyIndex);
						}

					}
				}
				else if(referred == null) {
					// No references: the column's system formulas are deactivated and the column
					// trashed, with the same lookup cleanup as in the branch above.
					trashVirtualColIdsSet.addAll(refData.get("SYS_FORMULA"));
					trashedColIds.add(colId);
					Criteria relcolInfo = new Criteria(new Column("ZDBRelColInfo", "ColumnID"), colId, 0);
					tableDet.getRow("ZDBRelColInfo", relcolInfo);
					if(zdbColRow.get(16) != null && ((((Integer)zdbColRow.get(16)).intValue() == 20) || (((Integer)zdbColRow.get(16)).intValue() == 14)) )
					{
						int specsBefore = alterQuerySpecs.size();
						ZDBMetaDataUtil.removeReference(tableDet,colRow,zdbColRow,alterQuerySpecs,drillRef, request,tableName,1, delDependViews, checkSystemDB);
						// Same as in the branch above: the MODIFY entry queued by removeReference
						// for this row is the one removed.
						Iterator it = alterQuerySpecs.iterator();
						boolean isModifyQueryPresent = false;
						int i=0;
						int modifyIndex = -1;
						while(it.hasNext()) {
							String query = it.next().toString();
							if(query.indexOf("MODIFY") != -1 && i >= specsBefore && !isModifyQueryPresent)// the MODIFY queued by this row is the entry to remove
							{
								isModifyQueryPresent = true;
								modifyIndex = i;
							}
							i++;
						}

						if(isModifyQueryPresent)
						{
							alterQuerySpecs.remove(modifyIndex);
						}
					}
				}
				else {
					// Used column: API and integration calls fail at once with the HTML list; the
					// UI gets a FIELDNAME error entry for this row.
					if (isAPI || isInteg) {
						throw new ZDBException(COLUMN_USED, new Object[]{referred}, null);
					}
					errorFields.add("FIELDNAME");
				}
				// Checks filter criteria only when SKIPFILTERCRITERIACHECK is false; the default
				// of true skips the check.
				checkAndNotifyInvolvedFilterCriteria(colId, request);
				// The display name, index 11 of the column row, is recorded for the activity log.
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
				// A missing DATATYPE gives -100, a value no subtype uses, so the type comparisons
				// below fail.
				newSubTypeId =  value!=null?new Long(value):-100L;
				oldSubTypeId = (Long) zdbColRow.get(4);
				colIdVsNewAndOldSubType.put(colId,new Long[]{oldSubTypeId,newSubTypeId});
				oldgeoRole = (Integer) zdbColRow.get(15);
				Integer lookupType = (Integer)zdbColRow.get(16);
			// Switching between DATE and DATE_AS_DATE queues the formulas and query tables using
			// the column for re-save, plus the column itself when it has a formula.
			if ((oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE) && newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) || (oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE) && newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE))) { 
                    Object[] dd = new Object[2]; 
                    dd[1] = colId; 
                    configModifyFormulaAndQtList.addAll(formulaAndQtList); 
                    if(zdbColRow.get("FORMULA")!=null) { 
                    	 dd[0] = 5; configModifyFormulaAndQtList.add(dd); }
                    	}
				// On PostgreSQL a column can become auto number only if the table has no
				// auto-number column yet.
				if(ZDBGeneralUtil.isPGBuild() && newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue() && newSubTypeId != oldSubTypeId) {
					Criteria cr = new Criteria(new Column("ZDBColumn", "SUBTYPE"), newSubTypeId.toString(), 0);
					Row r = tableDet.getRow("ZDBColumn", cr);
					if(r != null){
						throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, null);
					}
				}
					// FieldInfo is "key:value" pairs separated by ";", e.g. "a:1;b:2" gives {a=1,
					// b=2}, stored as FIELDINFOMAP for later steps; a pair without ":" throws.
					String fieldInfo = child.getAttribute("FieldInfo");
					if(fieldInfo!= "" && !fieldInfo.equals("undefined")) {
						Map<String, String> fieldInfoMap = new HashMap<String, String>();
						String[] fieldInfoArr = fieldInfo.split(";");
						int n = fieldInfoArr.length;
						for(int i=0; i<n; i++) {
							String[] keyValue = fieldInfoArr[i].split(":");
							fieldInfoMap.put(keyValue[0], keyValue[1]);
						}
						request.setAttribute("FIELDINFOMAP", fieldInfoMap);
					}
				// Index 5 is the referred column of an existing lookup; for lookup type 20 or
				// subtype 20 it is read from index 55 of the cached view column instead.
				Long origRefId =(Long)zdbColRow.get(5);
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
					// A change the drill-down flow can't follow is recorded; after the loop the
					// whole edit is refused unless the drill list allows it.
					dtChangeAllowedFrDrill = DrillDownUtil.checkDrillDownFlowAllowed(oldSubTypeId, newSubTypeId);
					if(!dtChangeAllowedFrDrill) {
						unallowedDtChangeCols.add(colId);
					}
					isColumnDataTypeChange = true;
					// Lookup columns also count drill references as uses of the column.
					if((lookupType!=null && (Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.RELCOL.longValue() || (Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.REFCOL.longValue()))) || ( oldSubTypeId == ZDBUserDefinedTypeAPI.REFCOL ||oldSubTypeId == ZDBUserDefinedTypeAPI.RELCOL ))
					{
						String drillRef = getDrillReference(colId, tblObjId, request, delDependViews);
						if(drillRef != null) {
							referred = referred != null ? referred+drillRef : drillRef;
						}
					}
					// A used column may change type only when the pair of types is allowed even
					// with views, or during integration migration.
					if(referred!= null)
					{
						allowConversion=ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubTypeId, newSubTypeId);
						if(request.getAttribute("SKIPFORINTEGMIGRATION") != null && request.getAttribute("SKIPFORINTEGMIGRATION").equals("true"))
						{
							allowConversion=true;
						}
					}
					/*an existing lookup must stay valid for the new data type*/
					if(oldSubTypeId == ZDBUserDefinedTypeAPI.RELCOL || (lookupType!=null && Long.parseLong(lookupType.toString())== ZDBUserDefinedTypeAPI.RELCOL.longValue()))
					{
						// When the lookup stays, meaning no REFERREDCOLUMN on this row, the new
						// type must be valid against the parent's subtype.
						if((referred==null || allowConversion))
						{
							logger.log(Level.SEVERE,"Removing the lookup information before datatype change");
							if(child.hasAttribute("REFERREDCOLUMN")==false){
								Object[] rfColDetails = ZDBMetaDataUtil.getColDetails(origRefId);
								int parentType = (int)((long)(Long)rfColDetails[2]);
								if(!(isLookupAllowed((int)(long)newSubTypeId, parentType))){
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(newSubTypeId)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
							}
						}
					}
					// A blocked change is reported as a DATATYPE error for this row.
					if(referred!=null && allowConversion==false)
					{
						errorFields.add("DATATYPE");
					}
					else
					{
						Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child,"GEOROLE","DesignViewController.modifyTable");

						// updateDataTypeDetails changes the rows and puts the new type and
						// nullability into modifyQuery and the PostgreSQL map.
						Long subType = updateDataTypeDetails(modifyQuery, newSubTypeId, geoRole, colRow,zdbColRow, zdbViewColRow, tableDet, false, request, alterQuerySpecs_pgsql, tableName, uniqueCols);
						addDbIdToSRLQueue = true;
						colIdSubType.put(colId, subType);
						colIdOldsubTypeId.put(colId, oldSubTypeId);
						colIdVsOldsubTypeId.put(colId, oldSubTypeId);
						typeChg = true;
						String coluName = colRow.get(3).toString();
						String colDisName = colRow.get(11).toString();
						dataTypeChgIdTypeMap.put(colId, subType);
						geoRoleIdTypeMap.put(colId, geoRole);
						ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
						// On-the-fly formulas have no stored column, so their type change queues
						// no ALTER, and it is allowed only for type pairs allowed even with views.
						if(vc.getCustomFormulaConfig(colId) != null) {
							if(!ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubTypeId, newSubTypeId)){
								throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_ONTHEFLY_DATATYPE_CHANGE_INVALID);
							}
							modifyQuery = new StringBuilder();
							alterQuerySpecs_pgsql.remove("DATATYPE");
						}

						// Auto number can come only from NUMBER or POSITIVE_NUMBER. With the error
						// check on, fullNull records the duplicate-and-null check's result; with
						// it off, duplicates fail at once. Any other source type is refused.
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
						// Leaving auto number also drops the column's unique index, appended to
						// the MODIFY clause, e.g. "MODIFY COLUMN C_5 BIGINT NULL , DROP INDEX
						// C_5".
						if(oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue() && subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
							dropIndexQry = " , DROP INDEX ";
						}
						if(activityLogInfo != null){
							datatypeChngColumnsList.add(colDisName);
						}
					}
				}
				String dataTypeStr= null;
				// MySQL-style MODIFY needs the full column type; when the type changed,
				// modifyQuery already starts with it, otherwise later clauses take it from
				// dataTypeStr.
				if(!typeChg)
				{
					dataTypeStr= getDataTypeStr(colRow);
				}

				// DEFAULT changes are refused on the user primary key. After the default clause
				// has added the type, dataTypeStr is cleared so MANDATORY doesn't add it twice.
				if (child.hasAttribute("DEFAULT"))
				{
				    columnName = colRow.get(3).toString();
					if(uniqueCols[0] != null && columnName.equals(uniqueCols[0])) {
						throw new ZDBException(ZDBMetaDataErrorCodes.USER_PK_DEFAULT_VALUE_ADDITION, new Object[0], null);
					}
						logger.log(Level.SEVERE,"Set default value");
						defNullStr=updateDefaultValDetails(modifyQuery,child,colRow,tableDet,dataTypeStr,alterQuerySpecs_pgsql);
						dataTypeStr = null;
						logger.log(Level.SEVERE,"Set default value");
				}
				// The current default is recorded for every updated column; a non-null default
				// rules out the direct table copy later.
				Object defValObj=updateDefaultMap(colIdDefValMap,colId,colRow);
				if(defValObj !=null) {
					defaultValObj =true;
				}
				String mandatory = getAttr(child, "MANDATORY");
				// MANDATORY changes are refused on the user primary key.
				if(mandatory != null) {
					columnName = colRow.get(3).toString();
					if(uniqueCols[0] != null && columnName.equals(uniqueCols[0])) {
						throw new ZDBException(ZDBMetaDataErrorCodes.USER_PK_REMOVE_AS_MANDATORY, new Object[0], null);
					}
					defNullStr=updateMandatoryDetails(modifyQuery,mandatory,colRow,tableDet,notNullChgIdDefValMap,dataTypeStr,defNullStr,newSubTypeId,alterQuerySpecs_pgsql);
				}
				setNLPPropsToZDBColRowIfPresent(child, zdbColRow, tableDet);
				String isSecure=getAttr(child, "PII");
				// A PII change queues re-saves as for date changes and sets the column's and
				// table's security flags; columns becoming PII are kept for related-column
				// follow-ups.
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
				 // With the auto-number error check on, leaving auto number always rebuilds the
				 // data.
				 if((oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) && ZDBGlobalSettings.get("autonumber.error.check", "true").equals("true")) {
					sameMysqlType = false;
				}
				boolean  sameBigintNoNeedCSVConstruct =  false;
					// Old type stored as BIGINT with a change POSITIVE_NUMBER to NUMBER, DATE to
					// NUMBER or DATE to POSITIVE_NUMBER needs no CSV rebuild.
					if(ZDBGlobalSettings.get("samemysqltype.bigint.loadeliminatequery", "true").equals("true")
                            && dataType.equalsIgnoreCase("BIGINT")
                            && ((((newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()) && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()))
                            || ((newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()) && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()))
                            || (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())))) {
                     sameBigintNoNeedCSVConstruct = true;
                }
                
                 if( ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true") ){
                     // Every value must be validated when the type changes, except DATE to
                     // DATE_AS_DATE, from a BIGINT type or into one of the listed types; also when
                     // a lookup is set or the table is relational. Once set it stays set.
                     if(!oldSubTypeId.equals(newSubTypeId) && (!(oldSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE)) || !(newSubTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)))
                     && (dataType.equalsIgnoreCase("BIGINT") || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.EMAIL.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()
                    		 || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()
                                || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.URL.longValue())
                            || (child.getAttribute("REFERREDCOLUMN") != null && ! "".equals(child.getAttribute("REFERREDCOLUMN")))
                            || ZDBMetaDataUtil.isRelationalTable(tblObjId,request)){
                          csvValidationNeeded = true;
                     }
                      // needCSVConstruct is false only when nothing in the row needs the data
                      // rewritten; it is assigned for each update row, so the last one decides.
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

                 if( ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true") ){
                     // No ALTER for the row when the storage type is unchanged, no default or null
                     // clause was built, no earlier row needed one and no lookup is set; once
                     // dbManipulationNeeded is true every later row needs an ALTER.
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
					// Rename: only the display name changes; the new set of names is validated at
					// once, and the maps drive the updates to formulas, query SQL and filters
					// after the save.
					String oldColName = (String)colRow.get("DISPLAY_NAME");
					colRow.set("DISPLAY_NAME", dispName);
					modColsMap.put(colId, dispName);
					oldNewColsMap.put(oldColName, new String[]{tblDispName, dispName});
					tableDet.updateRow(colRow);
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
				// Formats are applied for the current subtype, which is the new one when the type
				// changed above.
				boolean needUpdate = setCRMFormat(child,zdbColRow,zdbViewColRow,colRow,(Long)zdbColRow.get(4));
				if(needUpdate){
					tableDet.updateRow(zdbColRow);
					tableDet.updateRow(zdbViewColRow);
					tableDet.updateRow(colRow);
				}

				// refId is null when REFERREDCOLUMN is empty, which asks for the lookup to be
				// removed.
				String refId = getAttr(child, "REFERREDCOLUMN");
				if(child.hasAttribute("REFERREDCOLUMN")) {
					updateDBConfig = true;
					updateChildConfig = true;
				}
				// Lookup edits are not DDL on this table.
				if(cloneChild.hasAttribute("REFERREDCOLUMN") ) {
					designModifiedWithDDL = false;
				}
				String drillRef = null;
				String refDetails=child.getAttribute("REFERREDCOLUMN");
				logger.log(Level.SEVERE, "REFERREDCOLUMN"+refDetails);
				String[] arr = refDetails.split("\\.");
				// For an existing lookup kept on the same parent column, the join references are
				// cleared so they don't block the row; a changed or removed lookup instead checks
				// drill references. REFERREDCOLUMN splits on dots, with the column id at part 2.
				if(origRefId != null)
				{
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
				// Outside integration, changing a lookup that multi-table joins, formula joins or
				// drills use is refused for this row.
				if(child.hasAttribute("REFERREDCOLUMN") && !isInteg && origRefId != null && (refData.get("MULTITABLE_JOIN").size() > 0 || !refData.get("MULTITABLE_FORMULA_JOIN").isEmpty() || drillRef != null))
				{
					errorFields.add("REFERREDCOLUMN");
				}
				else if(refId != null )
				{
					Object[] fkColDetails =  ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
					// Table type 6 at index 6 of the parent's details marks a query table.
					boolean isQryTbl = (Integer.parseInt(fkColDetails[6].toString()) == 6 ? true : false);
					// No lookup yet, with no referred column and no lookup type: a new lookup.
					if(zdbColRow.get(5) == null && zdbColRow.get(16) == null)
					{
						logger.log(Level.SEVERE, "Adding lookup column :: FkConstraint choosed :: "+ fkConstraint);
						if(referred ==null)
						{
							// On local databases an index is created on the parent column first,
							// unless zr.disable.lookup.create.index disables it: "*" disables it
							// for everyone, otherwise for the listed ZUIDs, e.g. "11,12". Ids are
							// taken from the table and column names without their first two
							// characters. A timeout is only logged.
							if (!RemoteDBAPI.isRemoteDB(dbId, request))  {
								try {
									ZDBMetaDataUtil.getIDXName(fkColDetails[3].toString(), fkColDetails[4].toString());
										Long indexTimeout = Long.parseLong(ZDBGlobalSettings.get("slow.query.index.kill.time"));
										String disableindexforZUIDs = ZDBGlobalSettings.get("zr.disable.lookup.create.index");
										Boolean disableindex = false;
										if(disableindexforZUIDs != null && !disableindexforZUIDs.isEmpty()) {
											disableindex = true;
											Long zuid = ZDBSecurityAPI.getZUID();
											String[] indexzuids = disableindexforZUIDs.split(",");
											if(!(Arrays.asList(indexzuids).contains(zuid.toString())) && !disableindexforZUIDs.equals("*")) {
												disableindex = false;
											}
										}
										if(!disableindex) {
											AdminAction.createIndex(Long.parseLong(fkColDetails[3].toString().substring(2)),Long.parseLong(fkColDetails[4].toString().substring(2)),fkColDetails[3].toString(),fkColDetails[4].toString(),true, I18NAPI.g(request, "zrpt.javaerr.index.timeexceed"),indexTimeout);
										}
									} catch (SQLException e) {
										logger.log(Level.SEVERE,"The Index Creation Time Exceeded while creating Lookup for the column :: "+colId + "The Lookup option choosed is ::" +fkConstraint + "\n"+e.toString());
									}
								}

							// Logical lookup: the parent may not be a lookup, geo columns need the
							// same geo role, the types must pass isNewLookupAllowed, and on system
							// tables types must match and both tables must come from the same
							// connector.
							if(fkConstraint == 2)
							{
								int childType = (int)((long)((Long)zdbColRow.get("SUBTYPE")));
								Integer parentLookupType = (Integer)fkColDetails[7];
								int parentType = (int)((long)(Long)fkColDetails[2]);
								if(parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()){
									throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP, new Object[]{colRow.get(11)}, null);
								}
								if((childType == ZDBUserDefinedTypeAPI.GEO.longValue() || childType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue()) && (parentType == ZDBUserDefinedTypeAPI.GEO_NUM.longValue() || parentType == ZDBUserDefinedTypeAPI.GEO.longValue())){
									if(!(fkColDetails[8].equals(zdbColRow.get("GEOROLE")))){
										throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(fkColDetails[8])),I18NAPI.g(request, ZRGeocodingConstants.GEOROLEDISPNAMEMAP.get(zdbColRow.get("GEOROLE")))}, null);
									}
								}
								if(!isNewLookupAllowed(childType, parentType)){
									throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_DATATYPE_ON_LOOKUP, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(childType)),ZDBUserDefinedTypeAPI.getSubTypeDispName(new Long(parentType))}, null);
								}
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
								// The lookup is recorded through MultiColLookup; any error text is
								// reported as a cyclic relation. No DDL is needed.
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
								// Physical lookup: the column is queued for value conversion
								// through the parent, its index is dropped before the foreign key
								// is added, and the constraint rows are created.
								colIdRefDetMap.put(colId,refId);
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
						// An existing lookup used by a custom derived field can't be changed into
						// a physical one.
						String checkRefCustomFormula= SQLQueryAPI.getSQLString("ZDBGetCustomDervFieldRefCol",null,new Object[][]{{"REFCOLS",colId}});
						ArrayList list = SQLQueryAPI.getAsListOfArray(checkRefCustomFormula,null);
						if(list.size() > 0){
							throw new ZDBException(ZDBMetaDataErrorCodes.LOGICAL_LOOKUP_TOPHYSICALLOOKUP_CHANGE_NOTALLOWED, new Object[]{colRow.get(11)}, null);
						}
						// Keeping the same parent clears the references, so the change can go on.
						if(origRefId == Long.parseLong(arr[2]))
						{
							referred=null;
						}
						if(referred ==null)
						{
							if(fkConstraint ==2)
							{
								Boolean islookup = false;
								// A column of subtype 14 has a foreign-key definition here.
								// Switching it to logical drops the foreign key and index, gives
								// the column the parent column's type, size and subtype, clears
								// the referred column, rewrites the relation's join and resets
								// formats. The removed-lookup map makes the conversion write
								// parent values instead of keys.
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
									// The column takes the parent column's storage type and size,
									// in a MODIFY clause built with the defaults text so far.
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
									// The join JSON pairs "C_<colId>" with the parent column name;
									// remote databases pair the raw column ids.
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
								// childType here is the subtype of the old referred column and
								// parentType that of the new one; the geo-role and lookup checks
								// compare them.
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
								// A lookup replaces any type change on this row: the queued change
								// is dropped and the old subtype and geo role restored.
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
								// Re-pointing a physical lookup: a column with lookup type 20 goes
								// in with isFKExists false and a query-table refresh; otherwise
								// the old foreign key exists and its old parent is kept for the
								// conversion join.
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
					// When a lookup was handled, the type maps lose this column and modifyQuery is
					// reset, so no MODIFY clause is built below.
					if(typeChg)
					{
						dataTypeChgIdTypeMap.remove(colId);
						geoRoleIdTypeMap.remove(colId);
					}
					modifyQuery = new StringBuilder();
				}
				else if(child.hasAttribute("REFERREDCOLUMN") && origRefId != null)
				{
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
					ZDBMetaDataUtil.removeReference(tableDet, colRow, zdbColRow, alterQuerySpecs, defNullStr, request, tableName, isSystemDeleted? 1 : 0, delDependViews, checkSystemDB);
					needQueryTableUpdate = true;
					colIds.add(colId);
					modifyQuery = new StringBuilder();
				}
				// Option attributes are stored by column, e.g. MANDATORYOPT="DEFAULT" on column 42
				// becomes "42.MANDATORYOPT" mapped to "DEFAULT", for writeCSVData.
				for(int m = 0; m< optionCols.length; m++)
				{
					if(child.hasAttribute(optionCols[m]+"OPT"))
					{
						colIdAttrOptionMap.put(colId.toString()+"."+optionCols[m]+"OPT",child.getAttribute(optionCols[m]+"OPT"));
					}
				}
				// A non-empty modifyQuery becomes one MODIFY COLUMN clause on MySQL-style builds.
				// On PostgreSQL the map parts become separate ALTER COLUMN statements.
				if (!modifyQuery.toString().equals(""))
				{
						columnName = colRow.get(3).toString();
						if(dropIndexQry!=null) {
				 	 		modifyQuery.append(dropIndexQry+columnName);
				 	 	}
						if(!ZDBGeneralUtil.isPGBuild()) {
							alterQuerySpecs.add("MODIFY COLUMN "+columnName+modifyQuery.toString());
						}
						if (ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql.size()>0){
							// Leaving auto number (18) drops the column's default and NOT NULL;
							// with the error check on, oldTypeAutonum also makes modifiedQuery
							// drop its unique constraint.
							if(oldSubTypeId.longValue() == 18L){
								if(ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
									oldTypeAutonum=true;
								}
							    pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" DROP DEFAULT");
							    pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" DROP NOT NULL");
							}
							// Becoming auto number queues a sequence, its setval and the column
							// default. Example for column C_5 of table T: entries "C_5_seq", a
							// setval of max(T.C_5) and a nextval default. modifiedQuery then makes
							// "CREATE SEQUENCE X_C_5_seq" for target X and puts X in place of
							// tempTableName.
							if( alterQuerySpecs_pgsql.get("AUTONUMBER") !=null) {
								  pgsqlAlterQryList.add(columnName+"_seq");
								  pgsqlAlterQryList.add("SELECT setval('tempTableName_"+columnName+"_seq',(SELECT max("+tableName+"."+columnName+") from "+tableName+"))");
								  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" SET DEFAULT nextval('tempTableName_"+columnName+"_seq'::regclass)");
							  }
							// PostgreSQL type changes pick a USING expression for the pair:
							// booleans via text, numbers and DATE to timestamps through
							// to_timestamp, BOOLEAN to timestamp as NULL, timestamps to numbers
							// via extract epoch, BOOLEAN to numbers as 1 or 0; any other pair is a
							// plain TYPE change.
							if(  alterQuerySpecs_pgsql.get("DATATYPE")!=null){
								if (alterQuerySpecs_pgsql.get("DATATYPE").trim().equalsIgnoreCase("BOOLEAN")) {
									pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE "+alterQuerySpecs_pgsql.get("DATATYPE")+" USING "+columnName+"::TEXT::BOOLEAN");
								} else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue()
									   || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue() || oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue())) {
									pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" SET DATA TYPE "+alterQuerySpecs_pgsql.get("DATATYPE")+" USING to_timestamp("+columnName+")");
								} else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                        pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE TIMESTAMP USING NULL");
                                } else if (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE TIMESTAMP USING "+columnName+"::timestamp without time zone");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE BIGINT USING extract('epoch' from "+columnName+")::BIGINT");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE DOUBLE PRECISION USING extract('epoch' from "+columnName+")::DOUBLE PRECISION");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())) {
										  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE BIGINT USING CASE WHEN  "+columnName+"= TRUE THEN 1 ELSE 0 END");
								} else if (oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue() && (newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()
									   || newSubTypeId.longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
										  pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE DOUBLE PRECISION USING CASE WHEN  "+columnName+"= TRUE THEN 1 ELSE 0 END");
								} else {
										pgsqlAlterQryList.add("ALTER COLUMN "+columnName+" TYPE "+alterQuerySpecs_pgsql.get("DATATYPE"));
								}
							}
							// The default and null parts follow the type change as statements of
							// their own.
							if( alterQuerySpecs_pgsql.get("DEFAULTVAL") !=null){
								pgsqlAlterQryList.add("ALTER COLUMN "+columnName+"  "+alterQuerySpecs_pgsql.get("DEFAULTVAL"));
							}
							if( alterQuerySpecs_pgsql.get("NULLSTR") !=null){
								pgsqlAlterQryList.add("ALTER COLUMN "+columnName+"  "+alterQuerySpecs_pgsql.get("NULLSTR"));
							}
						}
				}
				// updateChildConfig stays true once any row had REFERREDCOLUMN, so every later
				// updated column is added to the list too.
				if(updateChildConfig)
				{
					modifiedColList.add(colId);
				}
			}
			else if (oper == 1)
			{
				logger.log(Level.SEVERE, "Operation :: AddNewColumn");
				// Adding a column is DDL; system and snapshot tables refuse it.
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
				// The next view index is read once from ZDBGetMaxViewIndex, e.g. max 12 gives 13,
				// and then rises by one per added column.
				if(viewIndex == -1)
				{
					String sql=SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex",new Object[][]{{"OBJID",Long.valueOf(tblObjId)}},true);
					viewIndex= ((Integer) SQLQueryAPI.getFirstValue(sql, null)).intValue() + 1;
				}
				// The clone row is used, so REFERREDCOLUMN is still present; createLookup is
				// false, so the lookup itself waits for modifiedLookup. tblObjId is passed as the
				// view id.
				addNewColumn(cloneChild, tableDet, tblRow, viewIndex++, curTime, alterQuerySpecs, tblObjId, new ArrayList<Long>(), alterQuerySpecs_pgsql, (Boolean) false, piiChangeColIds); 

				addDbIdToSRLQueue = true;
				needAlterQuery = true;
				dbManipulationNeeded = true;
				// The ADDNEWCOLUMN entry of the shared map is copied right after each column,
				// since the next added column overwrites it.
				if(alterQuerySpecs_pgsql.get("ADDNEWCOLUMN") !=null){
					pgsqlAlterQryList.add(alterQuerySpecs_pgsql.get("ADDNEWCOLUMN"));
				}
				boolean isMoreThanSixtyCharAllowed = true;
				DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, request);
				// For databases created by the three listed services, names over sixty characters
				// are allowed only when APLUSCompactVersion is 3300 or more.
				if(dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")){
					if(request.getParam("APLUSCompactVersion") != null && Integer.parseInt(request.getParam("APLUSCompactVersion")) >= 3300)  isMoreThanSixtyCharAllowed = true;
					else isMoreThanSixtyCharAllowed = false;
				}
				ZDBMetaDataUtil.validateColumns(tableDet, tblDispName, tableId, isMoreThanSixtyCharAllowed);
			    newColumnCount++;
				// New lookup columns are not listed as plain added columns in the activity log.
				if(activityLogInfo != null && getAttr(cloneChild, "REFERREDCOLUMN") == null){
					newColumnNamesList.add(cloneChild.getAttribute("FIELDNAME"));
				}
			}
           // Builds one error entry per row that is both referenced and blocked, e.g.
           // ['42',['DATATYPE'],'<ul>...</ul>']. Admin data-type changes and integration migration
           // also get the last error in REFERRORS.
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
        	   refOut.append("['"+colId.toString()+"',"+errFieldStr+",'"+JSUtil.getEscapedString(referred)+"']");
        	   if ((request.getParam("ZDBACTION") != null && "ADMINCHANGEDATATYPE".equals(request.getOptionalParameter("ZDBACTION", 200))) || (request.getAttribute("SKIPFORINTEGMIGRATION") != null && request.getAttribute("SKIPFORINTEGMIGRATION").equals("true")))
        	   {
        		   JSONObject respObj = new JSONObject();
        		   respObj.put("COLID",colId.toString());
        		   respObj.put("STATUS",JSUtil.getEscapedString(referred));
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
		// Any row error ends here: the errors go back as JSON, no ALTER runs and tableDet is not
		// saved.
		if(!refOut.toString().equals("") && !delDependViews && response != null) {
			PrintWriter writer= response.getWriter();
			JSONObject jsonResp = new JSONObject();
			jsonResp.put("grid_instance",request.getParameter("GRIDID"));
			jsonResp.put("refErrors",new JSONArray("["+refOut.toString()+"]"));
			ZDBReportClientAPIUtil.setJSONContentType(response, "EDITDESIGNERRORS.txt");
			writer.append(jsonResp.toString());
			return null;
		}

        // Only active objects, index 6 equal to 1, among the dependent views are moved; the
        // integration audit is written after them.
        if(delDependViews && delDependViewList.size() > 0){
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
			// Drops the trailing comma, e.g. "5,6," becomes "5,6".
			objIds = objIds.isEmpty() ? objIds : objIds.substring(0, objIds.length() - 1);
            logger.log(Level.INFO, "CRM: Delete View Count :: {0} Views :: {1}", new Object[] {count, objIds});//No I18N
            RequestLogUtil.addToAddtnlLogParams(request, "Deleted Views -- "+objIds);
			if(!objIds.isEmpty()){
				ZDBMetaDataAPI.moveObjectQueries(objIds, request, false);
				if(isInteg && !colIdVsDeletedReports.isEmpty()){
					String sql = SQLQueryAPI.getSQLString("ZDBInsConnDeletedColsAudit",new Object[][]{{"REPORTINFO",colIdVsDeletedReports}},true);
					SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colIdVsDeletedReports.get(0)[0]));
				}				
			}
			
		}
		boolean deleteInvDrillFlow = request.getBooleanParam("DELETE_INVALID_DRILLFLOW", false);
		// Type changes that break drill flows stop the edit unless DELETE_INVALID_DRILLFLOW is set
		// or the drill list allows them; date-as-date migration is exempt.
		if (!deleteInvDrillFlow && !unallowedDtChangeCols.isEmpty() && !(DrillDownUtil.canDTChangeAllowedForDrill(unallowedDtChangeCols,drillLst))){
			if((request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE"))){
				throw new ZDBException(DRILLDOWN_CHANGEDATATYPE_NOTALLOWED); 				
			}
		}
		// With dependents being deleted, the drills marked by the request's drill deleter are
		// deleted too, except in the migration.
		if(delDependViews && (request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) ) {
             logger.log(Level.SEVERE, "$$DRILLDEBUG$$ Reason : throughModifyTable  ZOHO_ACTION: ${0} ZDBAction: ${1} DBID: ${2} ",new Object[]{request.getParam("ZOHO_ACTION"), request.getParam("ZDBACTION"), dbId});
			ZDBDrillDownController.deleteDrillByIds(getDrillDeleter(tblObjId,request).drillToDelete(),dbId, request);
		}
		ArrayList<String> colNames = new ArrayList<String>();
    	String tempFileName =null;
		// A direct table-to-table copy replaces the CSV when only types change or columns are
		// added, with no NOT NULL, lookup or default work, no EMPTY option, no validation needed
		// and the optimized setting on.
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
		// The CSV is needed for type, NOT NULL or lookup changes when needCSVConstruct is set, and
		// is skipped when the direct copy applies.
		boolean tempFileCreation =(dataTypeChgIdTypeMap.size() > 0 || notNullChgIdDefValMap.size() >0 || colIdRefDetMap.size() >0 || rmfkColIdRefIdMap.size() >0)&& needCSVConstruct ; 
		if(tempFileCreation && !mysqlLoadingNeededAndNotTempFileCrNeeded)
		{	    		
			String dateFormat = request.getParam("DATEFORMAT", "dd MMM yyyy HH:mm:ss.SSS");
			if(!RemoteDBAPI.isRemoteDB(dbId, request)) {
				// The CSV is written from the current data before any ALTER; remote databases and
				// empty tables give no file.
				tempFileName = createBackupAndConvertDataCSV(tableName, dataTypeChgIdTypeMap,geoRoleIdTypeMap,colRowMap,dbId,tableId,colNames,notNullChgIdDefValMap,colIdRefDetMap,fkColIdRefIdMap,rmfkColIdRefIdMap,colIdDefValMap,colIdAttrOptionMap,dateFormat,request,zdbColRowMap, colIdVsNewAndOldSubType);
			}
		}
		ArrayList<Long> modifiedObjIds = new ArrayList<Long>();
		// Aggregate formulas are deactivated before the ALTERs.
		deleteVirtualCols(trashVirtualColIdsSet);
		String tempTable = null;
    	ArrayList droppedIndexes =new ArrayList();
		// The temp-table path needs an ALTER, a non-relational table and either the CSV or the
		// direct copy.
		boolean codeFlowInOptimizedWay  =needAlterQuery && !ZDBMetaDataUtil.isRelationalTable(tblObjId,request) && (tempFileName != null || mysqlLoadingNeededAndNotTempFileCrNeeded);
		try{
        	// On MySQL-style builds, PLAIN to MULTI_LINE changes collect the column's indexes;
        	// they are dropped before the ALTER and rebuilt after it.
        	if(!ZDBGeneralUtil.isPGBuild()){
        		for(Long l: colIdOldsubTypeId.keySet()){
        			long colId = l;
        			if(colIdVsOldsubTypeId.get(colId).equals(ZDBUserDefinedTypeAPI.PLAIN) && colIdSubType.get(colId).equals(ZDBUserDefinedTypeAPI.MULTI_LINE)){
        				droppedIndexes.addAll(ZDBMetaDataUtil.reCreateNeededIndexForTextColAlter(colId));
            		}
        		}
        	}
		if(codeFlowInOptimizedWay ) 
		{


			// The time suffix gives a fresh name per run, e.g. tempT_<millis> for table T.
			tempTable = "temp"+tableName+"_"+System.currentTimeMillis();
	        String createQueryForTempTable = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][]{{"TEMPTABLENAME",
	        	tempTable},{"TABLENAME",tableName}},true);
	        DDLApi.executDDLUpdateWithChangeSQLMode(createQueryForTempTable, new RptSQLAdapter(tblObjId,true,"DataTypeChange",MonitorSlowQueries.SQLTABLESAVE_MAXTIME,"QUERYTABLE").txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	        ZDBMetaDataUtil.dropIndexesForTextColAlter(droppedIndexes, tempTable); 

            if(!removeIndexIfExistBeforeLookupCreation.isEmpty()){
            	ZDBMetaDataUtil.dropIndexOnColumnDelete(tempTable, removeIndexIfExistBeforeLookupCreation);
            }

            // The ALTERs run on the temp table; passing the original name as origTableName means
            // trashed columns keep their names there.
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

			// In-place path: the ALTERs run on the table itself.
			modifiedQuery(tblObjId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, false , request, pgsqlAlterQryList);
			
    		addDroppedIndexes(droppedIndexes,tempTable,tableId);

		}
		// Outside integration, lookup columns in other tables that referred to trashed columns are
		// trashed there too, and those tables are marked modified; index 0 of their view details
		// is used as the table name.
		Iterator refColItr = tableNameVsTrashedColsMap.keySet().iterator();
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

		// Loading the CSV: on PostgreSQL with fullNull the rows are copied with INSERT ... SELECT
		// leaving out the converted column; otherwise the CSV goes into the temp table, or into
		// the original table unless the same-type skip applies, with PostgreSQL truncating it
		// first.
		if(tempFileName !=null)
		{
			
			
			String sql=SQLQueryAPI.getSQLString("ZDBChildTblExist",new Object[][]{{"TABLEID",tableId}});
			Long count=(Long) SQLQueryAPI.getFirstValue(sql,null);
			boolean childTblExist = count.intValue() > 0 ? true:false;
			if(fullNull && ZDBGeneralUtil.isPGBuild() && ZDBGlobalSettings.get("autonumber.error.check","true").equals("true")){
				StringBuilder zdbColList = new StringBuilder();
				// Builds the column list without columnName, e.g. [A, C_5, B] with C_5 left out
				// gives "A, B".
				for(int i=0;i<colNames.size();i++){
					String col = colNames.get(i);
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
					String truncateQry = "TRUNCATE "+tableName;
					SQLQueryAPI.executeUpdate(truncateQry,new RptSQLAdapter(null).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));
				}
				ZDBImportUtil.loadDataToDB(tempFileName, tableName, 0, colNames, true, childTblExist, true);
			}
		}
		// Added columns and type changes always count as DDL for cache marking.
		designModifiedWithDDL = designModifiedWithDDL || isColumnInsert || isColumnDataTypeChange;
		// Copies the original rows into the temp table when the temp path runs without a CSV.
		loadDataOptFromOneTableToAnother(colIdSubType, colIdOldsubTypeId, request, designModifiedWithDDL, updateDBConfig, tblObjId, curTime, dbId, tableId, modifiedColList, modifiedObjIds, tableDet, isInteg, needQueryTableUpdate, colIds,viewDet,fkConstraint,tempTable, tableName, modColsMap, oldNewColsMap, drillLst, unallowedDtChangeCols,codeFlowInOptimizedWay, tempFileName, colRowMap, newColumnCount, colIdVsOldsubTypeId);
		}catch (Exception ex) {
			// Failure before the commit step drops the temp table: at once for changeDataType
			// requests, otherwise when the request ends.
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
		// Saves metadata, swaps the temp table in and marks caches in one transaction.
		updateInfoInTransaction(colIdSubType, colIdOldsubTypeId, request, designModifiedWithDDL, updateDBConfig, tblObjId, curTime, dbId, tableId, modifiedColList, modifiedObjIds, tableDet, isInteg, needQueryTableUpdate, colIds,viewDet,fkConstraint,tempTable, tableName, modColsMap, oldNewColsMap, drillLst, unallowedDtChangeCols,codeFlowInOptimizedWay, tempFileName);
		CstoreONPremiseIntegUtil.copyTableWithoutEndlistener(tableName,new RptSQLAdapter(tableId));

		// The lookup edits run on the clone after the main changes; their errors go back in the
		// same JSON form as the row errors.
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
		// Response: DATAVIEW and FORMULADETAILS requests are forwarded, others get the refreshed
		// design grid; each path runs the PII and date re-save queue once.
		if(response!= null) {
			String dataView = request.getParameter("DATAVIEW");
			if(dataView != null) {
				String url = request.getReportsContextName()+"/ZDBTableDataAction.ma?ZDBACTION=DATAVIEW";//No i18N
				ZDBReportClientAPIUtil.setJSONContentType(response, "AFSHEETDATAVIEW.txt");
                    checkAndUpadatePIIandNewDateMig(request,dbId,configModifyFormulaAndQtList,piiChangeColIds,isContainsPiiChange);
				return new ActionForward(url);
			}
			String formulaDetails=request.getParameter("FORMULADETAILS");
			// Any FORMULADETAILS value at all forwards to the formula details action.
			if(formulaDetails!=null || "true".equals(formulaDetails)) {
				String url = request.getReportsContextName()+"/ZDBDatabaseActionMI.ma?ZDBACTION=GETFORMULADETAILS";//No i18N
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
			// Type changes and added columns queue the database for SRL data generation.
			SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId,null, SRLDataGenerationThread.MEDIUM_PRIORITY);
		}
		return null;
	}

    /**
     * Rebuilds indexes dropped for a text-column change. Single-column indexes are recreated by
     * AdminAction; multi-column ones are rebuilt from at most 16 columns, text columns with a
     * key-length prefix. Errors are only logged, so a lost index doesn't fail the edit.
     */
    public static void addDroppedIndexes(ArrayList<Object[]> droppedIndexes, String tableName, Long tableId) throws Exception {
        if (!droppedIndexes.isEmpty()) {
            try {
                ArrayList<Long> droppedIndexIds = new ArrayList<>();
                for (Object indexDetails : droppedIndexes) {
                    // Index 0 of each entry is the index id.
                    droppedIndexIds.add((Long) (((Object[]) indexDetails)[0]));
                }
                String indexlist = ZDBGeneralUtil.getListAsCSV(droppedIndexIds);
                HashMap<Object, List<Object>> index_Col_Det = (HashMap) SQLQueryAPI.getAsMultiMapEntrySet(SQLQueryAPI.getSQLString("ZRGetInvolvedColumnsForIndexes", new Object[][]{{"CONSTRAINTIDS", indexlist}}), 1, 2, Boolean.FALSE, new RptSQLAdapter(tableId));
                HashMap<String, String> colsMap = null;
                for (Object indexName : index_Col_Det.keySet()) {
                    if (index_Col_Det.get(indexName).size() == 1) {
                        AdminAction.executeCreateIndex(tableId, tableName, (String) index_Col_Det.get(indexName).get(0), (String) indexName);
                    } else if (index_Col_Det.get(indexName).size() > 1) {
                        if (colsMap == null) {
                            colsMap = AdminAction.getTableDescMap(tableName);
                        }
                        String zColumnName = "";
                        ArrayList columnNames = (ArrayList) index_Col_Det.get(indexName);
                        // Example: an index on a VARCHAR column and a text column becomes
                        // "`C_1`,`C_2`(n)", with n the text key length.
                        int maxColsSize = (columnNames.size() < 16) ? columnNames.size() : 16;
                        for (int i = 0; i < maxColsSize; i++) {
                            zColumnName += ((zColumnName.equals(""))) ? "`" + (String) columnNames.get(i) + "`" : ",`" + (String) columnNames.get(i) + "`";
                            if (colsMap.containsKey(columnNames.get(i))) {
                                if (colsMap.get(columnNames.get(i)).contains("text")) {
                                    zColumnName += "(" + AdminAction.getTextColumnIndexKeyLength() + ")";
                                }
                            }
                        }
                        String createIndexQuery = SQLQueryAPI.getSQLString("ZDBCreateIndex", new Object[][]{{"IDXNAME", (String) indexName}, {"ZTABNAME", tableName}, {"ZCOLNAME", zColumnName}}, true);
                        SQLQueryAPI.executeUpdate(createIndexQuery, new RptSQLAdapter(tableId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while creation of indexes", ex);
            }
        }

    }

    /**
     * Extends the re-save queue with PII follow-ups and runs it. For each column made PII, each
     * related column from ZDBGetAllRelCols adds a type 7 entry holding the three returned values.
     * Any failure is rethrown as UNEXPECTED_ERROR.
     */
    public static void checkAndUpadatePIIandNewDateMig(ZDBRequest request, long dbId, ArrayList<Object[]> configModifyFormulaAndQtList, ArrayList<Long> piiChangeColIds, boolean isContainsPiiChange){
          try {
              if(piiChangeColIds.size() > 0){
                  String sql = SQLQueryAPI.getSQLString("ZDBGetAllRelCols", null, new Object[][]{{"COLIDS", piiChangeColIds}});
                  ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                  for (int j = 0; j < list.size(); j++) {
                      Object[] arr = (Object[]) list.get(j);
                      Object[] dd = new Object[4];
                      dd[0] = 7;
                      dd[1] = arr[0];
                      dd[2] = arr[1];
                      dd[3] = arr[2];
                      configModifyFormulaAndQtList.add(dd);
                  }
              }
              if (configModifyFormulaAndQtList.size() > 0) {
                  dateNewDatatypechangeMigSaveQTandFormula(request, dbId, configModifyFormulaAndQtList, piiChangeColIds, isContainsPiiChange);
              }              
          } catch (Exception e) {
              throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, e);
          }
    }

    /**
     * Processes the re-save queue and then, recursively, the entries it produces. Type 5 re-adds a
     * derived field and queues formulas built on it; type 6 re-saves or flags a query table; type
     * 7 copies the PII flag to a related column and queues its formulas and its own related
     * columns. The recursion stops when a round queues nothing.
     */
    public static void dateNewDatatypechangeMigSaveQTandFormula(ZDBRequest request, long dbId, ArrayList<Object[]> configModifyFormulaAndQtList, ArrayList<Long> piiChangeColIds, boolean isContainsPiiChange){
        try {
            ArrayList<Object[]> refAndDerColIds = new ArrayList<>();
            // Entry types: 5 = formula column, 6 = query table, 7 = PII change of a column
            for (int i = 0; i < configModifyFormulaAndQtList.size(); i++) {
                Object[] obj = configModifyFormulaAndQtList.get(i);
                // Errors re-adding a formula are ignored during date-as-date migration and
                // rethrown otherwise.
                if(obj[0].equals(5)){
                    try {
                    String dataQuery = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][]{{"REFCOLS", obj[1].toString()}});
                    Object[] data = SQLQueryAPI.getFirstResultAsArray(dataQuery, null);
                    if (data != null) {
                        ZDBCustomFormula.addDerivedField((Long)data[0], data[1].toString(), data[2].toString(), (Long)obj[1], request, null, false, false, false, true);
                    }
                    String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][]{{"REFCOLS", obj[1].toString()}});
                    ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                    for (int j = 0; j < list.size(); j++) {
                        if(refAndDerColIds != null){
                            Object[] arr = (Object[]) list.get(j);
                            Object[] dd = new Object[2];
                            dd[0] = 5;
                            dd[1] = arr[0];
                            refAndDerColIds.add(dd);
                        }
                    }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Date to Date As Date migration formula column  errored  formulacolid = {0}", (Long)obj[1]);
                        if(request.getAttribute("ISDATEASDATEMIG") == null || !request.getAttribute("ISDATEASDATEMIG").equals("TRUE")){
                            throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, ex);
                        }
                    }
                }else if(obj[0].equals(6)){
                    // Query tables are left alone when PII changed; with the resave setting off
                    // they are only flagged.
                    if(!isContainsPiiChange){
                        if("true".equals(ZDBGlobalSettings.get("zdb.dateasdate.resave.qtinsameflow","true"))) {
                            try {
                                String qry = SQLQueryAPI.getSQLString("QtStatusFlagCheck", new Object[][]{{"OBJID", (Long)obj[1]}});
                                Object[] qtStatusFlags = SQLQueryAPI.getFirstResultAsArray(qry, new RptSQLAdapter((Long)obj[1]));
                                int qtStatusFlag = (Integer) qtStatusFlags[0];
                                // Status flag 2 sends the query table to the pregen queue as job
                                // 13; any other status updates the conversion query or runs an
                                // edit-design task.
                                if(qtStatusFlag != 2){
                                    String userSqlquery = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", new Object[][]{{"OBJID", (Long)obj[1]}});
                                    Object[] result = SQLQueryAPI.getFirstResultAsArray(userSqlquery, null);
                                    request.setAttribute("QUERYTABLE_RESAVE_ALLOW_WITHOUTDATA", true);
                                    ZohoDBConversion zDbConv = new ZohoDBConversion(request, dbId);
                                    zDbConv.objId = (Long) obj[1];
                                    Object viewDet1[] = ZDBCacheAPI.getConfig((Long)obj[1], request).viewDet;
                                    zDbConv.maxExecTime = (Long) viewDet1[22];
                                    zDbConv.genViewCols = true;
                                    zDbConv.throwErrorIfDupColPresentMultiTable = false;
                                    if("true".equals(ZDBGlobalSettings.get("zdb.dateasdate.update.convqueryonly","true"))){
                                        zDbConv.updateConvQueryOnly((String)result[0], (Long)obj[1]);
                                    }else {
                                        MultiThreadDDLExecutor.checkAndExecuteTask(new EditDesignTask(zDbConv, (Long) obj[1], (String) result[0], request), 0);
                                    }
                                }else{
                                    ArrayList<Long> dependentQueryTblIds = new ArrayList<>();
                                    dependentQueryTblIds.add((Long)obj[1]);
                                    long clusterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
                                    JSONObject json = new JSONObject();
                                    json.put("OBJIDS",dependentQueryTblIds);
                                    json.put("DBID", dbId);
                                    json.put("ZUID",ZDBSecurityAPI.getDBOwnerZUID(dbId,request));
                                    json.put("ISMIGRATION", false);
                                    json.put("DISABLE_COLDB_VALIDATION_IF_NEEDED", true);
                                    PregenUtil.addToPregenQueue(13, clusterId, json.toString(), System.currentTimeMillis()); 
                                }
                            } catch (Exception ex) {
                                // A failed re-save flags the query table through
                                // UpdateQtStatusFlag instead of failing the edit.
                                logger.log(Level.INFO, "Date to Date As Date migration querytable resave flow or updateConvQueryOnly flow errored querytable objid={0}", (Long)obj[1]);
                                String sql = SQLQueryAPI.getSQLString("UpdateQtStatusFlag", new Object[][]{{"OBJID", (Long)obj[1]}});
                                SQLQueryAPI.executeUpdate(sql, null);
                            }                              
                        } else {
                            String sql = SQLQueryAPI.getSQLString("UpdateQtStatusFlag", new Object[][]{{"OBJID", (Long)obj[1]}});
                            SQLQueryAPI.executeUpdate(sql, null);                      
                        }
                    }
                }else if(obj[0].equals(7)){
                    // Index 1 is the related column, 2 its object and 3 the column whose
                    // encryption state is copied.
                    if(!(piiChangeColIds.size()==0)){
                        String checkUpdateEncryptColQry = SQLQueryAPI.getSQLString("ZDBColEncryptedCheck", new Object[][]{{"COLID", obj[3]}});
                        boolean countEncryptCol = (boolean) SQLQueryAPI.getFirstValue(checkUpdateEncryptColQry, null);
                        SQLQueryAPI.executeUpdate("ZDBUpdateColumnIsPII", new Object[][]{{"COLID", obj[1]},{"ISPII", countEncryptCol}},null);
                        SQLQueryAPI.executeUpdate("ZDBUpdateTableTocheckEncyption", new Object[][]{{"OBJID", obj[2]}},null);
                        String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][]{{"REFCOLS", obj[1].toString()}});
                        ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
                        for (int j = 0; j < list.size(); j++) {
                            if(refAndDerColIds != null){
                            Object[] arr = (Object[]) list.get(j);
                            Object[] dd = new Object[2];
                            dd[0] = 5;
                            dd[1] = arr[0];
                            refAndDerColIds.add(dd);
                            }
                        }
                        // The column joins piiChangeColIds, which is passed to the next
                        // related-column query and to the query-table flagging below.
                        piiChangeColIds.add((Long)obj[1]);
                        sql = SQLQueryAPI.getSQLString("ZDBGetAllRelCol", new Object[][]{{"REFCOL", obj[1].toString()},{"COLIDS", piiChangeColIds}});
                        list = SQLQueryAPI.getAsListOfArray(sql, null);
                        for (int k = 0; k < list.size(); k++) {
                            if(refAndDerColIds != null){
                                Object[] arr = (Object[]) list.get(k);
                                Object[] dd = new Object[4];
                                dd[0] = 7;
                                dd[1] = arr[0];
                                dd[2] = arr[1];
                                dd[3] = obj[1];
                                refAndDerColIds.add(dd);
                            }
                        }
                    }
                } 
            }
            // Query tables using any PII-changed column, and their child query tables, are flagged
            // for re-save.
            if(piiChangeColIds.size() > 0){
                ArrayList<Long> objIds = new ArrayList<>();
                String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTblIds", new Object[][]{{"COLIDS", piiChangeColIds.toArray()}});
                objIds = SQLQueryAPI.getAsList(sql, 1, null);
                if(objIds.size() > 0){
                    ZDBDataAPI.fetchAllChildQueryTableDetails(objIds, null, true);
                    Long qIds[] = new Long[objIds.size()];
                    objIds.toArray(qIds);
                    String resaveQryTbl = SQLQueryAPI.getSQLString("UpdateQtStatusFlagForObjIds", new Object[][]{{"QRYTBLIDS",qIds}},false);
                    SQLQueryAPI.executeUpdate(resaveQryTbl, null); 
                }
            }
            if(refAndDerColIds.size() > 0){
                dateNewDatatypechangeMigSaveQTandFormula(request, dbId, refAndDerColIds, piiChangeColIds, isContainsPiiChange);
            }
        }catch (Exception e) {
              throw new ZDBException(ZDBQueryTableErrorCodes.UNEXPECTED_ERROR, null, e);
          }
    }

	/**
	 * Applies the lookup changes described by the rows of the submitted design document
	 * and returns the collected per-column errors as a JS array fragment.
	 */
	public static String modifiedLookup(Document document,Long dbId,Long tableId,Boolean checkIfSystemTable, Boolean delDependencies,ZDBRequest request) throws DataAccessException, Exception{
		// canThrowError decides whether unexpected errors are rethrown or collected into the
		// response.
		boolean canThrowError = true;
		ArrayList<Element> arrayOfElements = getRows(document);
		Document docClone = (Document)document.cloneNode(true);
		ArrayList<Element> cloneChildRows = getRows(docClone);
                ZAActivityLogInfo activityLogInfo = null;
                if(request.getAttribute("ACTIVITYLOGINFOOBJ") != null)
                {
                  activityLogInfo = (ZAActivityLogInfo)request.getAttribute("ACTIVITYLOGINFOOBJ");
                }
                ArrayList removedLookupCols = new ArrayList(); 
                ArrayList modifiedLookupCols = new ArrayList();
                ArrayList addNewLookupCols = new ArrayList();
                ArrayList addLookupCols = new ArrayList();
		// If any row carries attributes other than lookup-related ones, errors are collected instead of thrown
		for(Iterator<Element> i = cloneChildRows.iterator();i.hasNext();){
			Element next = i.next();
			// After the lookup-related attributes are removed, anything left means the row asked
			// for more than a lookup.
			next.removeAttribute("FIELDID");
			next.removeAttribute("FKCONSTRAINT");
			next.removeAttribute("REFERREDCOLUMN");
			next.removeAttribute("REFERREDCOLUMNOPT");
			next.removeAttribute("___oper");
			next.removeAttribute("DESCRIPTION");
			next.removeAttribute("DRILLDOWN");
			next.removeAttribute("DRILLDOWNOPT");
			if(next.getAttributes().getLength() > 0 ){
				canThrowError = false;
			}
		}
		Long colId = null;
		StringBuilder refOut = new StringBuilder();
		for(Element element :arrayOfElements){
			colId = null;
			try{
				// Rows without REFERREDCOLUMN are skipped; rows with an operation other than 1 or
				// 2 match no case and do nothing.
				if(!(element.hasAttribute("REFERREDCOLUMN"))){
					continue;
				}
				Integer fkConstraint = ((getAttr(element, "FKCONSTRAINT"))!=null)?Integer.parseInt(getAttr(element, "FKCONSTRAINT")):2;;			
				Integer operation=Integer.parseInt(element.getAttribute("___oper"));
                                String[] referredColDet = element.getAttribute("REFERREDCOLUMN").split("\\.");
                                Criteria criteria = new Criteria(new Column("ColumnDetails", 2), tableId, 0);
				switch (operation) {
			        // Added column: the new column is found by display name in this table,
			        // together with the parent column, both active, in one fetch, and a lookup is
			        // added.
			        case 1: {     	
			        	if(element.getAttribute("REFERREDCOLUMN").isEmpty()){
                                          continue;
                                        } 
			        	String colDispName = element.getAttribute("FIELDNAME");
			        	Long parentColId = Long.parseLong(referredColDet[2]);
				 
			        	Criteria getActiveColCriteria = new Criteria(new Column("ZDBColumn", "STATUS"), 1, 0);
			        	Criteria getParentColCriteria = new Criteria(new Column("ZDBColumn", "ID"), parentColId, 0);
			        	Criteria getChildColByDispName = new Criteria(new Column("ColumnDetails", 11), colDispName, 0);
                                        Criteria getChildColFromTable = new Criteria(new Column("ColumnDetails", 2), tableId, 0);
                                        Criteria getChildColCriteria =  getChildColByDispName.and(getChildColFromTable);

                                        List<String> tableNamesList=new ArrayList<String>();
                                        tableNamesList.add("ZDBColumn");
                                        tableNamesList.add("ColumnDetails");
                        	        DataObject addLookupColDO = DataAccess.get(tableNamesList,getActiveColCriteria.and(getParentColCriteria.or(getChildColCriteria)));
			        	
					Long parentTableId = (Long)addLookupColDO.getRow("ColumnDetails", getParentColCriteria).get(2);
					colId = (Long)addLookupColDO.getRow("ColumnDetails", getChildColCriteria).get("COLUMN_ID");
			        	
					ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                        if(activityLogInfo != null){
                                          addNewLookupCols.add(colDispName);
                                        }
			                break;
			        }
			        // Updated column: the active logical relation for the column is looked for
			        // through ZDBRelColInfo, and failing that an active physical one through the
			        // foreign-key tables.
			        case 2: {
                                      colId = Long.parseLong(element.getAttribute("FIELDID"));

                                      criteria=criteria.and(new Criteria(new Column("ZDBRelColInfo", 2), colId, 0));
                                                                                   
                                      Criteria getActiveRelationCriteria = new Criteria(new Column("ZDBTableRelInfo", 8), 1, 0);
                                      criteria=criteria.and(getActiveRelationCriteria); 

				      List<String> tableNamesList=new ArrayList<String>();
                                      tableNamesList.add("ZDBColumn");
                                      tableNamesList.add("ColumnDetails");
                                      tableNamesList.add("ZDBRelColInfo");
                                      tableNamesList.add("ZDBTableRelInfo");
                                      DataObject  dataObject = DataAccess.get(tableNamesList,criteria);			        		        	

			    		Criteria getChildTableCriteria = new Criteria(new Column("ZDBTableRelInfo", 3), tableId, 0);
                                    	Criteria getLogicalRelationCriteria = new Criteria(new Column("ZDBRelColInfo", 2), colId, 0);
                                    	Criteria joinTabRelInfoAndRelColInfoCriteria = new Criteria(new Column("ZDBTableRelInfo", 1), new Column("ZDBRelColInfo", 1), 0); 
 	 
                                    	Join join = new Join("ZDBTableRelInfo", "ZDBRelColInfo", joinTabRelInfoAndRelColInfoCriteria.and(getLogicalRelationCriteria), 2);
                                   			       
                                   	Row tableRelInfoRow = dataObject.getRow("ZDBTableRelInfo",getActiveRelationCriteria.and(getChildTableCriteria),join);	
      			        	
      			        	// No logical relation found; look for a physical (foreign key) one
      			        	if(tableRelInfoRow == null){
                                           tableNamesList=new ArrayList<String>();
                                           tableNamesList.add("ZDBColumn");
                                           tableNamesList.add("ColumnDetails");
                                           tableNamesList.add("FKColumnDefinition");
                                           tableNamesList.add("FKDefinition");
                                           tableNamesList.add("ConstraintDefinition");
                                           tableNamesList.add("ZDBTableRelInfo");
                                           Criteria getUsingColIdCriteria = new Criteria(new Column("FKColumnDefinition", 2), colId, 0);
                                           dataObject = DataAccess.get(tableNamesList,getUsingColIdCriteria);
                                           tableRelInfoRow = dataObject.getRow("ZDBTableRelInfo",getActiveRelationCriteria);
      			        	}		            
			        
			        	  // An empty REFERREDCOLUMN deletes each matching logical relation found.
			        	  if(element.getAttribute("REFERREDCOLUMN").isEmpty()){
			        		
			        		Iterator<Row> iterator=dataObject.getRows("ZDBTableRelInfo", getActiveRelationCriteria.and(getChildTableCriteria),join);
                                			
			        		while(iterator.hasNext()){
			        			Row next = iterator.next();
                                			Long relId = (Long) next.get(1);
                                			ZRLookupAPI.deleteLookup(dbId, relId, delDependencies, checkIfSystemTable, false, true, request);
                                                        if(activityLogInfo != null){
                                                          Row colDetRow = dataObject.getRow("ColumnDetails", new Criteria(new Column("ColumnDetails", "COLUMN_ID"), colId, 0));
                                                          removedLookupCols.add(colDetRow.get(11).toString());
                                                        }
			    			}
			    			
                                          continue;	  			        					        
			        	}
			        	
			        	// No relation yet: a lookup is added to the parent column's table.
			        	if(tableRelInfoRow == null){
                                                         				
				        	Long parentColId = Long.parseLong(referredColDet[2]);
                                                String sql = SQLQueryAPI.getSQLString("ZDBTableColDetByColId",new Object[][]{{"COLUMN_ID",parentColId}});
                                        List<Object[]> parentTableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(parentColId));
                                        Long parentTableId = (Long) parentTableDet.get(0)[0];
        					
                                                ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                                if(activityLogInfo != null){
                                                  Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                  ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                  addLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                }
				        	
                                          continue;
				        	
				        }
				        	Long relId = (Long)(tableRelInfoRow).get("ID");
				        	
				                Boolean isPhysicalLookup = tableRelInfoRow.get(7) != null;
				        	
				        	Long parentColId = Long.parseLong(referredColDet[2]);
				        	
                                                String sql = SQLQueryAPI.getSQLString("ZDBTableColDetByColId",new Object[][]{{"COLUMN_ID",parentColId}});
                                        List<Object[]> parentTableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(parentColId));
                                        Long parentTableId = (Long)parentTableDet.get(0)[0];

				                // EDITLOOKUP re-links a logical lookup, EDITFKCONSTRAINT changes
				                // the constraint, and a physical lookup with constraint 2 is
				                // turned logical.
				                String action = "EDITLOOKUP";
				                if(fkConstraint.intValue() != 2){
									action = "EDITFKCONSTRAINT";
								}
				                else if(isPhysicalLookup && fkConstraint.intValue() == 2){
				                	action = "CHANGE PHYSICAL TO LOGICAL";
				                }
				                
				                switch(action){
				                case "EDITLOOKUP" :
				                	int i = 0;
				                	try{
                                                          	ZRLookupAPI.validateForAddLookup(dbId, tableId, parentTableId, colId, parentColId, null, checkIfSystemTable, true, request);
                                                  	 }catch(ZDBException e){
                                            			if(e.errCode.errorCode == ALREADY_LOOKUP.errorCode){
                                            				i=1;	
                                            			}else{
                                            				throw e;
                                            			}
                                            		}
					
				            		ZRLookupAPI.deleteLookup(dbId, relId, false, checkIfSystemTable, false, false,request);
				            		ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId,parentTableId,checkIfSystemTable, true,request);
                                                  if(activityLogInfo != null){
                                                    Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                    ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                    modifiedLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                  }
                                      			break;
                                            case "EDITFKCONSTRAINT" :
                                                        logger.log(Level.INFO,"EDITFKCONSTRAINT- DBID ="+dbId +", ZDBTABLERELINFOROW = "+tableRelInfoRow.toString());
                                            		ZRLookupAPI.editFKConstraint(dbId, relId, fkConstraint, request);
                                                  if(activityLogInfo != null){
                                                    Object[] childTableDet = ZRGraphUtil.getTableDetByTableId(dbId, request, tableId);
                                                    ViewConfig childViewConfig = ZDBCacheAPI.getConfig((Long)childTableDet[3], request);
                                                    modifiedLookupCols.add(childViewConfig.getColMetaModelByColId(colId)[4]);
                                                  }
                                      			break;
                                            case "CHANGE PHYSICAL TO LOGICAL" :
                                    			ZRLookupAPI.changePhysicalLookupToLogicalLookup(dbId, relId, request);
                                    			// After this conversion, later unexpected errors are
                                    			// collected instead of thrown.
                                    			canThrowError = false;
                                    			break;
				                }
				           
			        	  }
			            }
                                  
				}catch(Exception e){
					// ZDB errors are shown as they are; other errors are logged with the document
					// and row XML, rethrown when canThrowError, else reported as an internal
					// server error.
					ZDBException zdbException;
					if(e instanceof ZDBException){
						zdbException= (ZDBException)e;
					}else{
					String docStr = docToString(document);
					String eleStr = docToString(element);
					logger.log(Level.SEVERE,"ZRLOOKUPAPI ERROR - TableId :"+tableId+" Document :"+docStr+" Element :"+eleStr+" delDependency :"+delDependencies+" checkSysTable :"+checkIfSystemTable+"\n Stack trace:",e);
					if(canThrowError){
						throw e;
					}
					zdbException= new ZDBException(ZDBCommonErrorCodes.INTERNAL_SERVER_ERROR,null,e.getCause());
					}
					String referred = "";
					if(!refOut.toString().equals("")){
						refOut.append(",");
					}
					ArrayList<String> errorFields = new ArrayList<String>();
					errorFields.add("REFERREDCOLUMN");
					String errFieldStr= null;
                                  for(int i=0;i<errorFields.size();i++){
                                    errFieldStr = (errFieldStr == null)?"[":errFieldStr+",";
                                    errFieldStr = errFieldStr +"'"+errorFields.get(i)+"'"; 
                                  }
                                  errFieldStr = errFieldStr +"]";
					// For a lookup used in views the message lists each formula and object as an
					// HTML item, e.g. "<li>The above relation is used in Formula : Sales</li>".
					if(zdbException.errCode.errorCode == LOOKUP_INVOLVED_IN_VIEWS.errorCode){
                            String TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS="The above relation is used in ";					
                            
							StringBuilder uiErrorMessage=new StringBuilder();
							JSONObject errorDepends = zdbException.dynamicData;
							JSONArray aggFormulaDepends=errorDepends.getJSONArray("formulas");
							JSONArray objectDepends=errorDepends.getJSONArray("objects");

							for(int i=0;i<aggFormulaDepends.length();i++){
								JSONObject dependDetails=aggFormulaDepends.getJSONObject(i);
								Long dependId=Long.valueOf(Long.parseLong(dependDetails.getString("id")));
								String displayName=dependDetails.getString("name");
								
									uiErrorMessage.append("<li>").append(TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS).append("Formula").append(" : ").append(displayName).append("</li>");
							}

							for(int i=0;i<objectDepends.length();i++){
								JSONObject dependDetails=objectDepends.getJSONObject(i);
								String type=dependDetails.getString("type");
								String displayName=dependDetails.getString("name");

									uiErrorMessage.append("<li>").append(TEMPLATE_ERROR_MSG_FOR_INVOLVED_VIEWS_AND_FORMULAS).append(type).append(" : ").append(displayName).append("</li>");
							}

							referred=uiErrorMessage.toString();
					}else{
						referred=zdbException.getMsgForClient(request);
					 }
					// The column id is the one found, or the row's FIELDID when none was found.
					refOut.append("['"+(colId != null ? colId.toString() : element.getAttribute("FIELDID"))+"',"+errFieldStr+",'"+JSUtil.getEscapedString(referred)+"']");
				}
			}
                  if(activityLogInfo != null){
                    if(removedLookupCols.size()>0) {    
                      // One name is logged under COLUMNNAME, more under COLUMNS.
                      String moreDetParam = (removedLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("REMOVELOOKUP", moreDetParam, removedLookupCols);
                    }
                    if(modifiedLookupCols.size()>0) {
                      String moreDetParam = (modifiedLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("EDITLOOKUP", moreDetParam, modifiedLookupCols);
                    }
                    if(addNewLookupCols.size()>0) {
                      String moreDetParam = (addNewLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("ADDLOOKUPCOLUMN", moreDetParam, addNewLookupCols);
                    }
                     if(addLookupCols.size()>0) {
                      String moreDetParam = (addLookupCols.size() == 1)? "COLUMNNAME":"COLUMNS";
                      activityLogInfo.setActivityAdditionalInfo("ADDLOOKUP", moreDetParam, addLookupCols);
                    }
                  }

		return  refOut.toString();
	}

        /**
         * Serializes a Document or Element as indented XML without declaration, for logging; any
         * other object or any failure gives the empty string.
         */
        public static String docToString(Object doc) {
                String xmlString = "";
		try {
			DOMSource source = null;
			if(doc instanceof Document){
				source = new DOMSource((Document)doc);
			}else if(doc instanceof Element){
				source = new DOMSource((Element)doc);
			}
	        
	        TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
	
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			trans.transform(source, result);
			xmlString = sw.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Document to string error", e);
		}
		return xmlString;
	}

	 /**
	  * Copies rows from the original table into the temp table when the temp path runs without a
	  * CSV. It builds an insert column list and matching select expressions, converting changed
	  * columns where needed; any failure becomes OPT_DATATYPE_NOT_COMPATIBLE.
	  */
	 public static void loadDataOptFromOneTableToAnother(final HashMap<Long,Long> colIdSubType, final HashMap<Long, Long> colIdOldsubTypeId,  final ZDBRequest request,final boolean designModifiedWithDDL, final boolean updateDBConfig, final Long tblObjId, final Long curTime, final Long dbId, final Long tableId, final ArrayList modifiedColList, final ArrayList<Long> modifiedObjIds, final DataObject tableDet, final boolean isInteg, final boolean needQueryTableUpdate, final ArrayList<Long> colIds, final Object[] viewDet, final int fkConstraint, final String tempTable, final String tableName,final HashMap modColsMap, final HashMap oldNewColsMap, final ArrayList<Element> drillLst, final List deleteDrillPthColIdLst, boolean codeFlowInOptimizedWay, String tempFileName , HashMap colRowMap, int newColumnCount, HashMap<Long,Long> colIdVsOldsubTypeId) throws Exception 
	 {
		 if(codeFlowInOptimizedWay && tempFileName==null && ZDBGlobalSettings.get("designview.optimized.way", "true").equals("true")) {
			 try 
			 {
	       		 String columnNamesInOrigTableString = null;
	       		 String selectColumnInOrigTableString = null;
	       		 String qryname =null;
	       		 
	       		 // Star flow, non-PostgreSQL with the setting on: selects every original column
	       		 // and pads with one null per added column, e.g. two added columns give
	       		 // "*,null,null".
	       		 if(ZDBGlobalSettings.get("insert.query.star.flow", "false").equals("true") && !ZDBGeneralUtil.isPGBuild()) 
	       		 {
	       			 StringBuilder columnNamesInOrigTable = new StringBuilder();
	       			 qryname = "ZDBLoadDataFromOneTableToAnother3";
	       			 columnNamesInOrigTable.append("*"); 
	       			 for(int i=0;i<newColumnCount;i++) {
	       				 columnNamesInOrigTable.append(",null");
	       			 }
	       			 columnNamesInOrigTableString = columnNamesInOrigTable.toString();
	       		 }
	       		 
	       		 else 
	       		 {
	       			 StringBuilder columnNamesInOrigTable = new StringBuilder();
	       			 StringBuilder selectColumnInOrigTable = new StringBuilder();
	       			 qryname = "ZDBLoadDataFromOneTableToAnother4";
	       			 Set keySet = colRowMap.keySet();
		        		Iterator it = keySet.iterator();
		        		while(it.hasNext()) 
		        		{
		        			Long columnId = (Long) it.next();
		        			ViewConfig parentvc = ZDBCacheAPI.getConfig(tblObjId, request);
		        			if(parentvc.getCustomFormulaConfig(columnId)!=null) 
		        			{
		        				//custom formula columns need to computed again.
		        				continue;
		        			}
		        			Row row = (Row) colRowMap.get(columnId);				    
						    Long newSubtype = colIdSubType.get(columnId);
						    Long oldSubtype = colIdVsOldsubTypeId.get(columnId);
						    
						    columnNamesInOrigTable.append((String)row.get(3)+",");
						    
						    // On PostgreSQL a changed column is cast: a change to NUMBER or
						    // POSITIVE_NUMBER, or BOOLEAN to a decimal type, casts to integer;
						    // other changes to decimal types cast to double precision; DATE to
						    // DATE_AS_DATE turns milliseconds into a timestamp.
						    if(oldSubtype!=null && ZDBGeneralUtil.isPGBuild()) 
						    {	    	
						    	
						    	if(newSubtype.equals(ZDBUserDefinedTypeAPI.NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || (newSubtype.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.PERCENT) || newSubtype.equals(ZDBUserDefinedTypeAPI.CURRENCY)) && oldSubtype.equals(ZDBUserDefinedTypeAPI.BOOLEAN)) 
						    	{		
						    		selectColumnInOrigTable.append("cast("+(String)row.get(3)+" as integer),");
						    	} 
						    	else if(newSubtype.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || newSubtype.equals(ZDBUserDefinedTypeAPI.PERCENT) || newSubtype.equals(ZDBUserDefinedTypeAPI.CURRENCY))
						    	{
						    		selectColumnInOrigTable.append("cast("+(String)row.get(3)+" as double precision),");
						    	}
						    	else if(oldSubtype != null && newSubtype != null && oldSubtype.equals(ZDBUserDefinedTypeAPI.DATE) && newSubtype.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) 
						   		 {
						   			// TO_TIMESTAMP(0) plus one microsecond times (value * 1000)
						   			// adds the value as milliseconds, e.g. 1500 gives 1.5 seconds
						   			// after the epoch.
						   			selectColumnInOrigTable.append("(TO_TIMESTAMP(0) + INTERVAL "+" '1' "+ " second / 1000000 * " +" ("+ ((String)row.get(3)) + " * 1000.0)),");
						   		 }
						    	else 
						    	{
						    		selectColumnInOrigTable.append((String)row.get(3)+",");
						    	}
						    }
						    else if(oldSubtype != null && newSubtype != null && oldSubtype.equals(ZDBUserDefinedTypeAPI.DATE) && newSubtype.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) 
						    {
						    	// Other builds convert DATE to DATE_AS_DATE with
						    	// getFromUnixTimeSQL; columns without a type change are copied as
						    	// they are.
						    	selectColumnInOrigTable.append(ZDBGeneralUtil.getFromUnixTimeSQL((String)row.get(3))+",");
						    }
						    else 
						    {
						    	selectColumnInOrigTable.append((String)row.get(3)+",");
						    }    		    
		        		}
		        		
		        		// The trailing comma is removed, e.g. "C_1,C_2," becomes "(C_1,C_2)".
		        		columnNamesInOrigTableString = ("("+columnNamesInOrigTable.toString().substring(0, columnNamesInOrigTable.toString().length() - 1)+")");
		        		selectColumnInOrigTableString = (selectColumnInOrigTable.toString().substring(0, selectColumnInOrigTable.toString().length() - 1));
	        		}
					 
	        		ZDBMetaDataAPI.loadDataFromOneTableToAnother(tableName, tempTable,tblObjId, columnNamesInOrigTableString, qryname,selectColumnInOrigTableString, true);	
	        		
	       	 	 }
	       	 	 
	    	    catch(Exception ex) 
	    	 	 {	
	    	    	logger.log(Level.INFO, "Stack Trace Datatype change : ", ex);
	    	    	throw new ZDBException(ZDBMetaDataErrorCodes.OPT_DATATYPE_NOT_COMPATIBLE, new Object[]{},null);
	    	 	 }
		 }
	 }

	/**
	 * Runs the commit step of modifyTable in one transaction: drill columns, rename follow-ups,
	 * the metadata save, the temp-table swap, formats, cache marks, join status and query-table
	 * refresh. If it fails, the temp table is dropped and the error rethrown.
	 */
	public static void updateInfoInTransaction(final HashMap<Long,Long> colIdSubType, final HashMap<Long, Long> colIdOldsubTypeId,  final ZDBRequest request,final boolean designModifiedWithDDL, final boolean updateDBConfig, final Long tblObjId, final Long curTime, final Long dbId, final Long tableId, final ArrayList modifiedColList, final ArrayList<Long> modifiedObjIds, final DataObject tableDet, final boolean isInteg, final boolean needQueryTableUpdate, final ArrayList<Long> colIds, final Object[] viewDet, final int fkConstraint, final String tempTable, final String tableName,final HashMap modColsMap, final HashMap oldNewColsMap, final ArrayList<Element> drillLst, final List deleteDrillPthColIdLst, boolean codeFlowInOptimizedWay, String tempFileName) throws Exception {
		 ZDBPackageAccessUtil.InvokeInsideTransaction iit= new ZDBPackageAccessUtil.InvokeInsideTransaction() 
			{
			@Override
			public boolean executeCode(Object callBackData) throws Exception {
			ZDBDrillDownController.updateDrillCols(tblObjId,request,drillLst,deleteDrillPthColIdLst);
			// Renames rewrite derived display formulas, query SQL and filter criteria; filter
			// errors are ignored.
			if(modColsMap.size() > 0){

				updateDerivedDispFormula(modColsMap, tableId, tblObjId, request);
				updateQueryViewColNames(modColsMap, oldNewColsMap, request);

				try{
					ZDBFilterCriteriaUtil.updateFilterCriteriaColNamesOnColumnRename(tblObjId, modColsMap, oldNewColsMap, request);
				}catch(Exception e){

				}

			}
			String getSQLModeStr = SQLQueryAPI.getSQLString("ZDBGetSQLMode", new Object [][]{{}}); 

			String sql_mode = "";
			// On MySQL-style builds the session SQL mode is cleared for the save and restored in
			// finally, even if the save fails.
			if(!ZDBGeneralUtil.isPGBuild()){

				Object[] temp = SQLQueryAPI.getFirstResultAsArray( getSQLModeStr, null);

				if(temp!= null) {
					// Index 1 of the result holds the SQL mode text.
					sql_mode = temp[1] != null ? (String) temp[1] : "";
				}
				if(!sql_mode.equals("")) {
					String reSetSQLMode = "";
					String setSQLModeStr = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object [][]{{"SQLMODE",reSetSQLMode}});
					SQLQueryAPI.executeUpdate(setSQLModeStr,null);
				}
				try { 
					DataAccess.update(tableDet);
				} finally {
					if(!sql_mode.equals("") && !ZDBGeneralUtil.isPGBuild()) {
						String setSQLModeStr = SQLQueryAPI.getSQLString("ZDBSetSQLMode", new Object[][]{{"SQLMODE",sql_mode}});
						SQLQueryAPI.executeUpdate(setSQLModeStr,null);
					}
				}
			} else {
				DataAccess.update(tableDet);
			}

			// During date-as-date migration the save stops when the dblocking enable setting is
			// true, when the ZUID is listed as "#<zuid>#", when DBLocking refuses, or when data
			// changed after the migration start stored in Redis; the table is then recorded for a
			// later run.
			if(request.getAttribute("ISDATEASDATEMIG")!=null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")){
				boolean value = !Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.enable", "false")) && !ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.users.enable","").contains("#"+ZDBSecurityAPI.getZUID()+"#") ? DBLocking.isDateMigIsAllowed(tblObjId) : false;
				Long dataModTime = ZACustomSortCacheAPI.getDataModTime(tblObjId);
				String startValue = RedisAPI.get(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME"+tblObjId);


				if( !value || Long.valueOf(startValue) < dataModTime){
					RedisAPI.sadd(RedisConstants.GENERAL, "ANOTHERPROCESSRUNNINGDURINGMIGRATION"+ String.valueOf(dbId), String.valueOf(tblObjId));
					logger.log(Level.INFO,"Another Operation running in this table.So migration do not run in this table.So Txn rollback occurs.Run After some time.");
					throw new ZDBException(ZDBMetaDataErrorCodes.SAME_TABLE_ANOTHER_PROCESS_RUN_TRY_AFTER_SOME_TIME,null,null);
				}

			}

			// The temp table replaces the original only after the metadata save.
			if(tempTable!=null) {
				QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName, null);
			}
			
			// Changed columns get the default format of their new subtype.
			if(!colIdSubType.isEmpty()) {
				Iterator it = colIdSubType.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry mapPair = (Map.Entry)it.next();	
					ZDBSheetFormat.setDefaultFormatSettings((Long)mapPair.getKey(),(Long)mapPair.getValue(),request);				
				}
			}
		
			if(!colIdOldsubTypeId.isEmpty())
			{
				ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId,request);	
				Iterator it = colIdOldsubTypeId.entrySet().iterator();
				while (it.hasNext()) 
				{
					Map.Entry mapPair = (Map.Entry)it.next();
					Long colId = (Long)mapPair.getKey();
					if(vc.colFmtMap != null  && vc.colFmtMap.get(colId) != null) {
						ZDBFormatAPI.updateCondFmtOnDatatypeChange(colIdOldsubTypeId.get(colId), colIdSubType.get(colId),colId,tblObjId,request);	
					}
				}	
				
			}
			// DDL changes mark the whole design modified; others mark it except DDL and mark the
			// database's DDL modified.
			if(designModifiedWithDDL) 
			{
				ColDBAdminUtil.setAttributeIfVWUser(dbId, request); 
				ZDBCacheAPI.setDesignModified(tblObjId, request, curTime);
			}
			else
			{
				ZDBCacheAPI.setDesignModifiedExceptDDL(tblObjId, request, curTime);
				ZDBCacheAPI.setDBDDLModified(dbId, request);
			}
			
			if(!modifiedColList.isEmpty())
			{
				ZDBCacheAPI.updateChildViewConfig(modifiedColList, tblObjId, request, curTime);
			}
			if(!modifiedObjIds.isEmpty()) 
			{
				ZDBCacheAPI.setDesignModifiedExceptDDL(modifiedObjIds.toArray(new Long[modifiedObjIds.size()]),request,curTime);
			}
			if(updateDBConfig)
			{
				ZDBCacheAPI.setDBConfigModified(dbId,request);
			}
			else
			{
				ZDBCacheAPI.updateDBConfigIfRelInvolvedByTableId(new Long[]{tableId}, dbId);
			}
			
			// Every column of the table gets its join status updated with the current time;
			// integration also updates joins by column id.
			int noOfCols = tableDet.size("ColumnDetails");
			Long[] cols = new Long[noOfCols];
			int counter = 0;
			Iterator<Row> ite = tableDet.getRows("ColumnDetails");
			while(ite.hasNext())
			{
				cols[counter++] = (Long)ite.next().get(1);
			}
			String sql = SQLQueryAPI.getSQLString("ZDBUpdateJoin_StatusByColName", new Object [][]{{"COLUMN_IDS",cols},{"LASTMODIFIEDTIME",Long.valueOf(System.currentTimeMillis())}},true);
			SQLQueryAPI.executeUpdate(sql,null);
			if(isInteg == true)
			{
				sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColId", new Object [][]{{"COLUMN_IDS",cols},{"LASTMODIFIEDTIME",Long.valueOf(System.currentTimeMillis())}},true);
				SQLQueryAPI.executeUpdate(sql,null);
			}
		
			if(needQueryTableUpdate)//edited lookup constraint , update table alone
			{
				try 
				{
					SQLTableController.updateQueryTableConvQuery(request,dbId,colIds,(Long)viewDet[5],false);
					logger.log(Level.INFO, "Query table refresh on editing Lookup constraint. Modified Col IDS :: "+colIds.toString()+"FkConstrint :: "+fkConstraint);
				}
				catch (Exception e) 
				{
					logger.log(Level.INFO, "Query table refresh on editing Lookup constraint. Modified Col IDS :: "+colIds.toString()+"FkConstrint :: "+fkConstraint);
				}
				// Both adapter attributes are removed from the request after the refresh attempt,
				// whether it succeeded or not.
				request.removeAttribute("VWAdapter");
				request.removeAttribute("reUseVWAdapter");
			}
			
			
			return true;
		}
	
	 };
	 try
	 {
		 ZDBPackageAccessUtil.invokeInTransaction(iit, null);
	 }catch(Exception ex)
	 {
		 try
		 {
			 // Cleanup follows modifyTable: immediate drop for changeDataType requests, otherwise
			 // at request end; cleanup errors are only logged.
			 if(tempTable!=null) {
				String dataTypeParam = request.getParam("dataTypechange");
				if(dataTypeParam != null && dataTypeParam.equals("changeDataType")){
					DDLApi.dropTable(tempTable,true,new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				else{
					DDLApi.dropTableInEndListener(tempTable,true,new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
			}
		 }
		 catch(Exception e)
		 {
			 logger.log(Level.SEVERE,"Stack Trace : ",e);
		 }
		
		 throw ex;
	 }
	 }

	/**
	 * Type rule for new lookups: equal subtypes pass; DECIMAL_NUMBER, CURRENCY, PERCENT or
	 * AUTO_NUMBER children may point at NUMBER or POSITIVE_NUMBER parents; NUMBER may point at
	 * POSITIVE_NUMBER; decimal-type parents accept decimal-type or AUTO_NUMBER children. Example:
	 * child CURRENCY to parent NUMBER is true, child NUMBER to parent CURRENCY false.
	 */
	public static boolean isNewLookupAllowed(int child, int parent)
	{
		if(child == parent)
		{
			return true;
		}
		if((child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) && (parent == ZDBUserDefinedTypeAPI.NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()))
		{
			return true;
		}
		else if(child == ZDBUserDefinedTypeAPI.NUMBER.longValue() && parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue())
		{
			return true;
		}
		else if((parent == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || parent == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()))
		{
			return true;
		}
		return false;
	}

	public static boolean isLookupAllowed(long child, long parent) 
	{
		if(child == parent) 
		{
			return true;
		}
		if(child == ZDBUserDefinedTypeAPI.NUMBER.longValue() && parent == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue()) 
		{
			return true;
		}
		else if((parent == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || parent == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || parent == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (child == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || child == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || child == ZDBUserDefinedTypeAPI.PERCENT.longValue() || child == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()))	
		{
			return true;
		}
		return false;
	}

	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, ZDBRequest req) throws Exception
    {
    	modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, true, req);
    }

    private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req) throws Exception
    {
    	modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, handleRelConfUpdate, req, null);
    }

	public static String getAutoNumberColumnNameIfExists(ViewConfig vc)
	{
		String autoNumberColumn = null;
		
		Map<Long,Object[]> vColsMap = vc.viewColsMap;
		
		Iterator<Map.Entry<Long,Object[]>> it = vColsMap.entrySet().iterator();
		
		while( it.hasNext() ) 
		{
		     Map.Entry<Long, Object[]> ent = it.next();
		     Object [] obArr = ent.getValue();
		     
		     // index 17 holds the column type (18 = auto number), index 1 the column name
		     if(((Long)obArr[17]).longValue()==18L)
		     {
                    autoNumberColumn=obArr[1].toString();
		     }
		}
		return autoNumberColumn;
	}

	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req, ArrayList pgsqlAlterQryList) throws Exception
	{
		modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId, handleRelConfUpdate, req, pgsqlAlterQryList, null, false, null);
	}

	/**
     * Moves the given columns to trash and applies the collected
     * alter statements to the table.
     */
	private static void modifiedQuery(long objId, ArrayList<Long> trashedColIds, HashMap<Long, Row> colRowMap, ArrayList alterQueryKeySpecs, ArrayList alterQuerySpecs, String tableName, Long dbId, boolean handleRelConfUpdate, ZDBRequest req, ArrayList pgsqlAlterQryList,String origTableName,boolean oldTypeAutonum,String columnName ) throws Exception
	{
    	ArrayList<Long> DynamicFormulaList = new ArrayList<Long>();
    	String autoNumberColumn= null;
    	
    	ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
       autoNumberColumn=getAutoNumberColumnNameIfExists(vc);

    	if(trashedColIds.size() > 0)
    	{
    		for(int i =0; i < trashedColIds.size(); i++)
    		{
    			long colId = trashedColIds.get(i).longValue();
    			CustomFormulaConfig cfc = vc.getCustomFormulaConfig(colId);
    			if(cfc != null)
    			{
    				DynamicFormulaList.add(colId);
    			}
    		}
    	}

    	if(trashedColIds.size() > 0)
    	{
			ZDBMetaDataAPI.moveColumnsToTrash(trashedColIds, colRowMap,alterQuerySpecs,DynamicFormulaList,objId,autoNumberColumn,tableName,req);

			ZDBMetaDataUtil.shiftViewColumnIndex(trashedColIds);

    		if(handleRelConfUpdate)
    		{
    			Long[] arrColIds = (Long[]) trashedColIds.toArray(new Long[trashedColIds.size()]);
    			ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(arrColIds, dbId);
    		}
    	}
        // PG: rebuild the auto number sequence of a temp table
        if(ZDBGeneralUtil.isPGBuild() && autoNumberColumn!=null&&tableName.startsWith("temp")&&!oldTypeAutonum){
            String tableSeqName =tableName+"_"+autoNumberColumn+"_seq_"+System.currentTimeMillis();
            tableSeqName=tableSeqName.toLowerCase();
            ZDBMetaDataAPI.dropDefaultCreateAndUpdatePostgresSequence(tableName,autoNumberColumn,objId,tableSeqName,origTableName);
        }
        
        // PG: drop the unique constraint of the old type auto number column
        if(oldTypeAutonum&&ZDBGeneralUtil.isPGBuild()){
            String selConstQry = "select conname from pg_constraint where contype = 'u' and conname=LOWER(E'"+escapePGStringLiteral(tableName+"_"+columnName+"_key")+"')";
            Object constKey = SQLQueryAPI.getFirstValue(selConstQry, null);
            if(constKey!=null){
              String dropConstQry = "alter table "+tableName+" drop constraint \""+constKey.toString().replace("\"", "\"\"")+"\"";
              SQLQueryAPI.executeUpdate(dropConstQry, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
            }
        }

        if(pgsqlAlterQryList!=null && ZDBGeneralUtil.isPGBuild() && pgsqlAlterQryList.size()>0){
            for (int alterTblHitCnt = 0; alterTblHitCnt < pgsqlAlterQryList.size(); alterTblHitCnt++) {
                  if(pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("SELECT")){
                     final String query = pgsqlAlterQryList.get(alterTblHitCnt).toString().replace("tempTableName", tableName);
                     ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                        @Override
                        public boolean executeCode(Object callBackData) throws Exception {
                        	SQLQueryAPI.execute(query, new RptSQLAdapter(null));
                        	return true;
                        }
                     }, null);
                  }else{
                	  String alterQuery = "";

                	  if(pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("ALTER") || pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("ADD") || pgsqlAlterQryList.get(alterTblHitCnt).toString().startsWith("DROP")){
                       alterQuery = "ALTER TABLE "+ tableName;
                       alterQuery=alterQuery+ " " +pgsqlAlterQryList.get(alterTblHitCnt);
                       alterQuery = alterQuery.replace("tempTableName", tableName);
                	  }else{
                		  alterQuery = "CREATE SEQUENCE "+ tableName+"_"+pgsqlAlterQryList.get(alterTblHitCnt);
                	  }
                	  DDLApi.executDDLUpdateWithChangeSQLMode(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
                  }
            }
        }

    	if(alterQuerySpecs.size() > 0)
    	{
			String alterQuery = "ALTER TABLE "+ tableName;
			String alterQueryKeyDel= alterQuery;
			for(int i =0; i < alterQuerySpecs.size(); i++)
			{
				if(i != 0)
				{
					alterQuery += ",";
				}
				alterQuery += " " + alterQuerySpecs.get(i);
			}

			for(int i =0; i < alterQueryKeySpecs.size(); i++)
			{
				if(i != 0)
				{
					alterQueryKeyDel += ",";
				}
				alterQueryKeyDel += " " + alterQueryKeySpecs.get(i);
			}
                        
                        try
                        {
                            boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, req);
				if(alterQueryKeySpecs.size()>0 && !isRemoteDB)
				{// key specs are applied with their own statement first
					DDLApi.executDDLUpdateWithChangeSQLMode(alterQueryKeyDel, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
				if(!isRemoteDB)
				{
					DDLApi.executDDLUpdateWithChangeSQLMode(alterQuery, new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
				}
                        }
                        catch(SQLException se)
                        {
                            if(se.getErrorCode()==1075)
                            {
                                throw new ZDBException(ZDBMetaDataErrorCodes.INCORRECT_AUTONUMBER_DEFINITION, null, se, alterQuery);
                            }
                            if(se.getErrorCode()==1067)
                            {
                                throw new ZDBException(ZDBMetaDataErrorCodes.DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN, null, se, alterQuery);
                            }
                            ZDBDomainMap dm = req.getDomainMap();
                            throw new ZDBException(ZDBCommonErrorCodes.TABLEDESIGN_UNHANDLED_ERROR, new Object[]{dm.getSupportMailId(req),dm.getProductName(req)}, se, alterQuery);
                        }
    	}
        	if(trashedColIds.size()>0)
        	{
        		ZDBMetaDataUtil.dropIndexOnColumnDelete(tableName, trashedColIds);
        		for(Long colId : trashedColIds)
        		{
        			// A trashed column's table column (named by its display name) takes the name C_<id>, so a new column may take the display name
        			if(origTableName == null && !DynamicFormulaList.contains(colId) && !RemoteDBAPI.isRemoteDB(dbId, req))
        			{
        				DDLApi.executDDLUpdateWithChangeSQLMode("ALTER TABLE " + tableName + " RENAME COLUMN " + colRowMap.get(colId).get("COLUMN_NAME") + " TO " + ZDBGeneralUtil.GetColNamesForColId(colId), new RptSQLAdapter(null).dteFlag(true).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
        				SQLQueryAPI.executeUpdate("ZDBRenameRemoteColumn", new Object[][]{{"COLUMNNAME", ZDBGeneralUtil.GetColNamesForColId(colId)}, {"COLID", colId}}, null);
        			}
        		}
        	}
    }

    private static String escapePGStringLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private static void deleteVirtualCols(final Set<Long> virtualColIds) throws Exception
    {
        if(!virtualColIds.isEmpty())
        {
            ZDBAggregateFormula.statusUpdateAggregateFormulaByID(virtualColIds.toArray(), 0, 1, System.currentTimeMillis());
        }
}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode, false);
	}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup ) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode,false,false);
    }

    public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews ) throws Exception
    {
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true);
    }

    public static String checkReferences(Long colId, ZDBRequest request, HashMap<String,ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews , boolean isReferredColCheckNeeded)throws Exception
	{
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true, null);
	}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap,
			boolean apiMode, boolean logicalLookup, boolean delDependViews , boolean isReferredColCheckNeeded,
			ArrayList<Object[]> formulaAndQtList) throws Exception {
		return checkReferences(colId, request, refMap, apiMode, logicalLookup, delDependViews, true, null, null, null);
	}

	public static String checkReferences(Long colId, ZDBRequest request, HashMap<String, ArrayList> refMap, boolean apiMode, boolean logicalLookup, boolean delDependViews, boolean isReferredColCheckNeeded, ArrayList<Object[]> formulaAndQtList, Long dbid, List<Object> formulaandQtIdList) throws Exception {
		boolean referred = false;
		StringBuilder innerHtml = new StringBuilder();
		innerHtml.append("<ul>");
		// RELATED COLUMNS
		ArrayList dependencyViewList = (ArrayList) request.getAttribute("DEPENDENCY_VIEW_LIST");
		ArrayList dependentFormulaList = (ArrayList) request.getAttribute("DEPENDENCY_FORMULA_LIST");
		if (dependencyViewList == null) {
			dependencyViewList = new ArrayList();
			request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		}
		if (dependentFormulaList == null) {
			dependentFormulaList = new ArrayList();
			request.setAttribute("DEPENDENCY_FORMULA_LIST", dependentFormulaList);
		}
		String sql = SQLQueryAPI.getSQLString("ZDBGetRefColDetails", new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		refMap.put("LOOKUP", new ArrayList());
		if (isReferredColCheckNeeded) {
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("LOOKUP");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				Object[] colRef = new Object[] { "LOOKUP", (apiMode || delDependViews) ? arr[2] : arr[1], arr[0], arr[3], arr[2] };
				Integer tableType = (Integer) arr[4];
				Integer queryTable = new Integer(6);
				colRefList.add(colRef);
				if (queryTable.equals(tableType)) {
					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.referedByColQT", EscapeUtil.escSplCharsAsHTML(arr[0]), EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
				} else {
					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.referedByCol", EscapeUtil.escSplCharsAsHTML(arr[0]), EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
				}
				dependencyViewList.add(arr[2]);
			}
		}

		sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_JOIN", new ArrayList());
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		for (int i = 0; i < list.size(); i++) {
			String errorInMsg = "zrpt.metadata.api.used_in_multitable_join";
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_JOIN");
			Object[] arr = (Object[]) list.get(i);
			int type = (Integer) arr[2];
			String view = TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			Object[] colRef = new Object[] {
					"MULTITABLE_JOIN",
					(apiMode || delDependViews) ? arr[0] : arr[1],
					view
			};
			colRefList.add(colRef);

			// for widget it goes to next block.
			if (type == 8) {
				widgetIds.add((Long) arr[0]);
			} else {
				innerHtml.append("<li>").append(I18NAPI.get(request).f(errorInMsg, EscapeUtil.escSplCharsAsHTML(colRef[1]), EscapeUtil.escSplCharsAsHTML(colRef[2]))).append("</li>");
				dependencyViewList.add(arr[0]);
			}
		}

		// Check whether the widget is depends on the column
		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widget_used_in_multitable_join");

		sql = SQLQueryAPI.getSQLString("ZRRelFormulasByLookUp", null, new Object[][] { { "COLIDS", colId.toString() } });
		refMap.put("MULTITABLE_FORMULA_JOIN", new ArrayList());
		refMap.put("FORMULA", new ArrayList());
		list = SQLQueryAPI.getAsListOfArray(sql, null);
		int j = list.size();
		for (int i = 0; i < j; i++) {
			referred = true;
			ArrayList colRefList = refMap.get("MULTITABLE_FORMULA_JOIN");
			ArrayList refFormulaList = refMap.get("FORMULA");
			Object[] arr = (Object[]) list.get(i);
			colRefList.add(arr);
			Object[] colRef = new Object[] { "FORMULA", null, arr[1], arr[0], "C_DUMMY" };
			refFormulaList.add(colRef);
			innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_in_multitableformula_join", EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
			dependentFormulaList.add(arr[1]);
		}

		if (apiMode) {
			sql = SQLQueryAPI.getSQLString("ZRRelViewsByLookUpColIds", null, new Object[][] { { "COLID", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			if ((list != null) && (list.size() > 0)) {
				referred = true;
				refMap.put("MULTITABLE_INTEG_JOIN", list);
			}
		}

		if (!logicalLookup) {
			sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefCol", null, new Object[][] { { "REFCOLS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			refMap.put("VIEW", new ArrayList());
			ArrayList<Long> sysFormulaColList = new ArrayList<Long>();
			refMap.put("SYS_FORMULA", sysFormulaColList);
			for (int i = 0; i < list.size(); i++) {
				Object[] arr = (Object[]) list.get(i);
				if (arr[6] != null) {
					Long formulaId = (Long) arr[0];
					ArrayList analColRefList = refMap.get("VIEW");
					HashSet analObjSet = new HashSet();
					referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", formulaId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
					sysFormulaColList.add(formulaId);
				} else {
					ArrayList colRefList = refMap.get("FORMULA");
					referred = true;
					Object[] colRef = new Object[] { "FORMULA", (apiMode || delDependViews) ? arr[4] : arr[3], arr[2], arr[0], arr[7] };
					colRefList.add(colRef);
					if (formulaAndQtList != null) {
						Object[] dd = new Object[2];
						dd[0] = new Integer(5);
						dd[1] = arr[0];
						if (formulaandQtIdList == null || !formulaandQtIdList.contains(arr[0])) {
							if (formulaandQtIdList != null) {
								formulaandQtIdList.add(arr[0]);
							}
							formulaAndQtList.add(dd);
							// during the date-as-date migration the derived field is added again
							if ((request.getAttribute("ISDATEASDATEMIG")) != null && ((request.getAttribute("ISDATEASDATEMIG")).equals("TRUE"))) {
								String dataQuery = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][] { { "REFCOLS", arr[0].toString() } });
								Object[] data = SQLQueryAPI.getFirstResultAsArray(dataQuery, null);
								if (data != null) {
									String name = data[1].toString();
									ZDBCustomFormula.addDerivedField((Long) data[0], name, data[2].toString(), (Long) arr[0], request, null, false, false, false, true);
								}

							}
						}
					}

					innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_formula_clm", EscapeUtil.escSplCharsAsHTML(arr[2]), EscapeUtil.escSplCharsAsHTML(arr[5]))).append("</li>");
					dependentFormulaList.add(arr[2]);
				}
			}
			ArrayList analColRefList = refMap.get("VIEW");
			HashSet analObjSet = new HashSet();
			referred = checkReferenceInAnalysisView("ZDBGetGraphRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetAnalysisCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetVMFilterCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetRankingCriteriaInfo", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;
			referred = checkReferenceInAnalysisView("ZDBGetTholdRefDetails", colId, analColRefList, innerHtml, apiMode, analObjSet, request, delDependViews) || referred;

			refMap.put("SUMMARYFUNC", new ArrayList());
			sql = SQLQueryAPI.getSQLString("ZDBGetReportRefDetails", null, new Object[][] { { "COLIDS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("SUMMARYFUNC");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				Object[] colRef = new Object[] { "SUMMARYFUNC", (apiMode || delDependViews) ? arr[2] : arr[0] };
				colRefList.add(colRef);
				innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.summary_fn_applied", EscapeUtil.escSplCharsAsHTML(arr[0]))).append("</li>");
				dependencyViewList.add(arr[2]);
			}
		}
		if (!logicalLookup) {
			refMap.put("QUERY_TABLE_COL", new ArrayList());
			sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableRefDetails", null, new Object[][] { { "COLIDS", colId } });
			list = SQLQueryAPI.getAsListOfArray(sql, null);
			for (int i = 0; i < list.size(); i++) {
				ArrayList colRefList = refMap.get("QUERY_TABLE_COL");
				referred = true;
				Object[] arr = (Object[]) list.get(i);
				Object[] colRef = new Object[] { "VIEW", (apiMode || delDependViews) ? arr[2] : arr[0], "Query Table" };
				colRefList.add(colRef);
				if (formulaAndQtList != null) {
					Object[] dd = new Object[2];
					dd[0] = new Integer(6);
					dd[1] = arr[2];
					if (formulaandQtIdList == null || !formulaandQtIdList.contains(arr[2])) {
						if (formulaandQtIdList != null) {
							formulaandQtIdList.add(arr[2]);
						}
						if ((request.getAttribute("ISDATEASDATEMIG")) != null && ((request.getAttribute("ISDATEASDATEMIG")).equals("TRUE"))) {
							String userSql = SQLQueryAPI.getSQLString("ZDBGetQueryTableDet", new Object[][] { { "OBJID", (Long) arr[2] } });
							Object[] userQuery = SQLQueryAPI.getFirstResultAsArray(userSql, new RptSQLAdapter((Long) arr[2]));
							ZohoDBConversion zDbConv = new ZohoDBConversion(userQuery[0].toString(), request);
							zDbConv.genViewCols = true;
							zDbConv.throwErrorIfDupColPresentMultiTable = false;
							String involvedColidsQry = SQLQueryAPI.getSQLString("GetZDBQueryTableInvolvedColids", new Object[][] { { "OBJID", (Long) arr[2] } });
							zDbConv.involvedColidsList = SQLQueryAPI.getAsList(involvedColidsQry, 1, null);
							zDbConv.objId = (Long) arr[2];
							zDbConv.createTempView(dbid, userQuery[0].toString(), ((Boolean) userQuery[2]).booleanValue());
						}
						formulaAndQtList.add(dd);
					}
				}
				innerHtml.append("<li>").append(I18NAPI.get(request).f("zrpt.metadata.api.used_qry_tbl", EscapeUtil.escSplCharsAsHTML(arr[0]))).append("</li>");
				dependencyViewList.add(arr[2]);
			}
		}
		innerHtml.append("</ul>");
		if (referred) {
			return innerHtml.toString();
		} else {
			return null;
		}
	}

	private static boolean checkReferenceInAnalysisView(String queryName, Long colId, ArrayList colRefList, StringBuilder innerHtml, boolean apiMode, HashSet prObjIds, ZDBRequest request, boolean delDependViews) throws Exception {
		boolean referred = false;
		String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] { { "COLIDS", colId } });
		ArrayList list = SQLQueryAPI.getAsListOfArray(sql, null);
		ArrayList<Long> widgetIds = new ArrayList<Long>();
		ArrayList dependencyViewList = (ArrayList) request.getAttribute("DEPENDENCY_VIEW_LIST");
		if (dependencyViewList == null) {
			dependencyViewList = new ArrayList();
			request.setAttribute("DEPENDENCY_VIEW_LIST", dependencyViewList);
		}
		for (int i = 0; i < list.size(); i++) {
			String usedInMsg = "zrpt.metadata.api.usedin";
			referred = true;
			Object[] arr = (Object[]) list.get(i);
			int type = (Integer) arr[2];
			String view = TYPES[type];
			if (type == 3) {
				view = view + "View";
			}
			if (type == 2) {
				view = "Chart";
			}
			// each referring object is reported only once
			if (!prObjIds.contains(arr[3])) {
				prObjIds.add(arr[3]);
				Object[] colRef = new Object[] { "VIEW", (apiMode || delDependViews) ? arr[3] : arr[1], view };
				colRefList.add(colRef);

				if (type == 8) {
					widgetIds.add((Long) arr[3]);
				} else {
					innerHtml.append("<li>").append(I18NAPI.get(request).f(usedInMsg, view, EscapeUtil.escSplCharsAsHTML(arr[1]))).append("</li>");
					dependencyViewList.add(arr[3]);
				}
			}
		}

		WidgetUtils.appendWidgetDependencies(widgetIds, innerHtml, request, "zrpt.metadata.api.widgetusedin");
		return referred;
	}

	public static Long updateDataTypeDetails(StringBuilder modifyQuery, Long subType, Integer geoRole, Row colRow, Row zdbColRow, Row zdbViewColRow, DataObject tableDet, boolean queryTableDatatypeChange, ZDBRequest req, HashMap<String,String> alterQuerySpecs_pgsql , String tableName) throws Exception
	{
		return updateDataTypeDetails(modifyQuery, subType, geoRole, colRow, zdbColRow, zdbViewColRow, tableDet, queryTableDatatypeChange, req, alterQuerySpecs_pgsql , tableName, null);
	}

	public static Long updateDataTypeDetails(StringBuilder modifyQuery, Long subType, Integer geoRole, Row colRow,
			Row zdbColRow, Row zdbViewColRow, DataObject tableDet, boolean queryTableDatatypeChange, ZDBRequest req,
			HashMap<String,String> alterQuerySpecs_pgsql,String tableName,Object[]uniqueCols) throws Exception {

		String colName = (String)colRow.get("COLUMN_NAME");
		Long oldSubTypeId = (Long) zdbColRow.get(4);
		boolean isNullable = (oldSubTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) ) ? true : (Boolean) colRow.get("ISNULLABLE");
		String dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
		if( !ZDBGeneralUtil.isPGBuild()  && subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && dataType.equals("TIMESTAMP") )
		{	
			dataType = "DATETIME";
		}
		Long objId = req.getOptionalLongParam("OBJID");
		Long columId = (Long)colRow.get("COLUMN_ID");
		Integer max = ZDBUserDefinedTypeAPI.getMaxSize(subType);
		colRow.set(10 , max);
		if(!colRow.get(4).equals(dataType)) {
			colRow.set(4 , dataType);
		}
		if(oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()){
			zdbColRow.set(10,"en;US;");
		}
		zdbColRow.set(4 , subType);
		ZDBMetaDataUtil.updateSRLDets((String) colRow.get("DISPLAY_NAME"),zdbColRow);
		String defaultFunction = (String) zdbColRow.get("DEFAULT_FUNCTION");

		if (ZDBSubDataTypes.shouldDefaultFuntionBeReset(subType, oldSubTypeId, defaultFunction)) {
			zdbColRow.set("DEFAULT_FUNCTION",null);
		} else if (!ZDBSubDataTypes.isSuitableDefaultFunction(subType, defaultFunction)) {
			zdbColRow.set("DEFAULT_FUNCTION",null);
		}

		zdbColRow.set("GEOROLE",geoRole);
		if(subType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue())
		{
			zdbColRow.set(10,"en;US;");		
		}
		if( subType.longValue() == ZDBUserDefinedTypeAPI.URL.longValue() ){
			zdbViewColRow.set(19, null  );
		}
		zdbViewColRow.set(20, null);
		tableDet.updateRow(zdbColRow);
		tableDet.updateRow(zdbViewColRow);
		int maxLength = 0;
		if ( max != null )
		{
			maxLength = max;
		}
		dataType = ZDBMetaDataUtil.getDBDataType(dataType  ,maxLength ,colName );

		modifyQuery.append(" "+dataType + " ");
		if (subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
			if(ZDBGeneralUtil.isPGBuild()) {
				alterQuerySpecs_pgsql.put( "AUTONUMBER" , (tableName+ "_" + colName)  );
			}
			else {
				modifyQuery.append(" AUTO_INCREMENT UNIQUE NOT NULL ");
			}
			if(PersistenceInitializer.onSAS()){
				colRow.set("ISUNIQUE", true);
			}
			colRow.set("ISNULLABLE", false);
		}
		else {
			if(PersistenceInitializer.onSAS() && oldSubTypeId.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
				colRow.set("ISUNIQUE", false);
				colRow.set("ISNULLABLE", true);
			}
		}

		if(queryTableDatatypeChange){
			ViewConfig vc  = ZDBCacheAPI.getConfig(objId,req);
			Long colId = (Long)zdbColRow.get(1);
			if(vc.colFmtMap!=null && vc.colFmtMap.get(colId)!=null){
				ZDBFormatAPI.updateCondFmtOnDatatypeChange(oldSubTypeId, subType, colId, objId, req);
			}
			ZDBSheetFormat.setDefaultFormatSettings(colId, subType, req);
		}



		if(alterQuerySpecs_pgsql != null ) {
			alterQuerySpecs_pgsql.put("DATATYPE" , (modifyQuery.toString()) );  
		}
		
		
		if(subType.longValue() != ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()){

			String defaultStr="";
			boolean isDefaultValPresent=true;
			if(ZDBGeneralUtil.isPGBuild() && (uniqueCols == null || uniqueCols[0] != null && !((String)uniqueCols[0]).equalsIgnoreCase(colName)) && (colRow.get("DEFAULT_VALUE") == null || colRow.get("DEFAULT_VALUE").toString().equalsIgnoreCase("NULL")))
			{
				isDefaultValPresent=false;
				if(dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR")) {
					defaultStr=" SET DEFAULT ''";
				}
				else if(dataType.equals("BOOLEAN")){
					defaultStr=" SET DEFAULT false";
				}
				else if(dataType.equals("TIMESTAMP")) {
					defaultStr=" SET DEFAULT '1970-01-01 00:00:00'";
				}
				else {
					defaultStr=" SET DEFAULT 0";
				}
			}

			String nullable=" "+(!ZDBGeneralUtil.isPGBuild() ? (isNullable ? "NULL" : "NOT NULL") : (isNullable ? "DROP NOT NULL": " SET NOT NULL"));
			modifyQuery.append(nullable);
			if(alterQuerySpecs_pgsql!=null) {
				alterQuerySpecs_pgsql.put("NULLSTR" , nullable);  
				if(!isDefaultValPresent)
					alterQuerySpecs_pgsql.put("DEFAULTVAL",defaultStr);
			}
		}
		tableDet.updateRow(colRow);
		return subType;
	}

	private static void checkAndNotifyInvolvedFilterCriteria(Long colId,ZDBRequest request) throws Exception{
		boolean skipFilterCriteriaCheck = request.getBooleanParam("SKIPFILTERCRITERIACHECK", true);	
		
		if (skipFilterCriteriaCheck) {
			return;
		}
		boolean isColumnInvolved = ZDBFilterCriteriaUtil.isColumnInvolved(colId, request);
		if(isColumnInvolved){
			throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_PRESENT_IN_FILTER_CRITERIA, null, null);
		}
	}

	private static String updateDefaultValDetails(StringBuilder modifyQuery, Element child, Row colRow,
			DataObject tableDet, String dataTypeStr) throws Exception {
		return updateDefaultValDetails(modifyQuery, child, colRow, tableDet, dataTypeStr,null);
	}

	private static String updateDefaultValDetails(StringBuilder modifyQuery, Element child, Row colRow,
			DataObject tableDet, String dataTypeStr ,HashMap<String,String> alterQuerySpecs_pgsql) throws Exception {

		String defaultVal = getAttr(child, "DEFAULT");
		if ( defaultVal != null && defaultVal.equals("" ))
		{
			defaultVal  = null;
		}
		colRow.set(9,defaultVal);
		tableDet.updateRow(colRow);
		String dataType = (String) colRow.get(4);
		if( ZDBGeneralUtil.isPGBuild() && alterQuerySpecs_pgsql != null ) {
			String  defaultStr_pgsql = " SET DEFAULT "+ZDBMetaDataUtil.getDefaultValue(dataType,  defaultVal);
			alterQuerySpecs_pgsql.put("DEFAULTVAL" , (defaultStr_pgsql) );
			modifyQuery.append(defaultStr_pgsql);
			return defaultStr_pgsql;
		}
		if (dataTypeStr != null)
		{
			modifyQuery.append(" " +dataTypeStr);
		}
		String defStr = (" DEFAULT "+ZDBMetaDataUtil.getDefaultValue(dataType,  defaultVal));
		modifyQuery.append(defStr);
		return defStr;
	}

	private static String updateMandatoryDetails(StringBuilder modifyQuery, String mandatory, Row colRow,
			DataObject tableDet, HashMap<Long,Object> notNullChgIdDefValMap, String dataTypeStr, String defNullStr, Long subType) throws Exception {
		return updateMandatoryDetails(modifyQuery, mandatory, colRow, tableDet, notNullChgIdDefValMap, dataTypeStr,
				defNullStr, subType,null);
	}

	private static String updateMandatoryDetails(StringBuilder modifyQuery, String mandatory, Row colRow,
			DataObject tableDet, HashMap<Long,Object> notNullChgIdDefValMap, String dataTypeStr, String defNullStr, Long subType,HashMap<String,String> alterQuerySpecs_pgsql) throws Exception {

		if (subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
			colRow.set(5,true);
			tableDet.updateRow(colRow);
			return "NOT NULL";
		}

		String dataType=colRow.get("DATA_TYPE").toString();

		boolean isNullable = mandatory.equals("false");
		boolean isDefaultValPresent=true;
		String defaultStr="";
		if(ZDBGeneralUtil.isPGBuild() && (colRow.get("DEFAULT_VALUE") == null || colRow.get("DEFAULT_VALUE").toString().equalsIgnoreCase("NULL")))
		{
			isDefaultValPresent=false;
			if(isNullable)
				defaultStr=" DROP DEFAULT";
			else{
				if(dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR")) {
					defaultStr=" SET DEFAULT ''";
				}
				else if(dataType.equals("BOOLEAN")){
					defaultStr=" SET DEFAULT false";
				}
				else if(dataType.equals("TIMESTAMP")) {
					defaultStr=" SET DEFAULT '1970-01-01 00:00:00'";
				}
				else {
					defaultStr=" SET DEFAULT 0";
				}
			}
		}
		colRow.set(5,isNullable);
		String nullable = " " + (!ZDBGeneralUtil.isPGBuild() ? (isNullable ? "NULL" : "NOT NULL") : (isNullable ? "DROP NOT NULL": " SET NOT NULL"));
		tableDet.updateRow(colRow);
		if (dataTypeStr != null && !ZDBGeneralUtil.isPGBuild() )
		{
			modifyQuery.append(" " +dataTypeStr);
		}

		modifyQuery.append(nullable);

		if(!isNullable) {
			Long colId = (Long) colRow.get(1);
			updateDefaultMap( notNullChgIdDefValMap , colId ,colRow);
		}

		if(alterQuerySpecs_pgsql!=null){
			alterQuerySpecs_pgsql.put("NULLSTR", nullable);
			if(!isDefaultValPresent)
				alterQuerySpecs_pgsql.put("DEFAULTVAL",defaultStr);
		}

		return defNullStr;
	}

	private static void updateSecureDetails(ArrayList alterQuerySpecs, String isPii,Row zdbColRow, DataObject tableDet, Long tblObjId) throws Exception{
		boolean isPiiCol = isPii.equals("true");
		zdbColRow.set(17, isPiiCol);
		tableDet.updateRow(zdbColRow);
		HashMap zdbTableRowMap = updateSecureColDetails(tableDet);
		Row zdbTableRow = (Row) zdbTableRowMap.get(tblObjId);
		if (isPiiCol) {
			boolean alterQueryNotNeeded = (Boolean) zdbTableRow.get(4);
			if (!alterQueryNotNeeded) {
				zdbTableRow.set(4, true);
				tableDet.updateRow(zdbTableRow);
				if(ZDBGeneralUtil.isPiiColDBSupportEnable()){
					alterQuerySpecs.add("engine = innodb ENCRYPTION='Y'");
				}
			}
		} else {
			Criteria cr=null;
			Iterator it1=null;
			// Table is no longer secured once no PII column is left in it
			cr = new Criteria(new Column("ZDBColumn", 17),true, 0);
			it1 = tableDet.getRows("ZDBColumn", cr);
			if(!it1.hasNext()){
				zdbTableRow.set(4, false);
				tableDet.updateRow(zdbTableRow);
				if(ZDBGeneralUtil.isPiiColDBSupportEnable()){
					alterQuerySpecs.add("engine = innodb ENCRYPTION='N'");
				}
			}
		}
	}

	public static HashMap updateSecureColDetails(DataObject tableDet) throws Exception{
		HashMap zdbTableRowMap= new HashMap();
		Iterator it = tableDet.getRows("ZDBTable");
		while (it.hasNext()) {
			Row tableRow =(Row) it.next();
			zdbTableRowMap.put(tableRow.get(2), tableRow);	
		}
		return zdbTableRowMap;

	}

	private static Object updateDefaultMap(HashMap<Long,Object> defValMap, Long colId, Row colRow) {
		Object defVal=colRow.get(9);
		defValMap.put(colId , defVal);
		return defVal;
	}

	private static String getDataTypeStr(Row colRow)throws Exception{
		String dataType = (String) colRow.get(4);
		Integer max =  (Integer) colRow.get(10);
		String colName = (String)colRow.get("COLUMN_NAME");
		
		int maxLength = 0;
		if ( max != null )
		{
			maxLength = max;
		}
		return ZDBMetaDataUtil.getDBDataType(dataType  ,maxLength ,colName );
	}

    public static String createBackupAndConvertDataCSV(String tableName, HashMap dataTypeChgIdTypeMap, HashMap geoRoleIdTypeMap, HashMap colRowMap, Long dbId, Long tableId,
    ArrayList colNameListOrder, HashMap<Long, Object> notNullChgIdDefValMap, HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Object> colIdDefValMap, HashMap<String, String> colIdAttrOptionMap, String dateFormat, ZDBRequest req, HashMap zdbRowMap, HashMap<Long, Long[]> colIdVsNewAndOldSubType) throws Exception {
        ArrayList<Long> colIdListOrder = new ArrayList<Long>();
        ArrayList<String> dispColListOrder = new ArrayList<String>();
        Object[] pkColDet = ZDBMetaDataUtil.getPKColDetails(tableId);
        Long pkColId = (Long) pkColDet[0];
        int pkColIndex = 0;
        colIdListOrder.add(pkColId);
        Row pkRow = (Row) colRowMap.get(pkColId);
        dispColListOrder.add((String) pkRow.get(11));
        String pkColName = (String) pkRow.get(3);
        colNameListOrder.add(pkColName);
        String colListStr = pkColName;
        ZRGraphModel graphModel = ZDBCacheAPI.getDBConfig(dbId, req).getGraphModel();
        Object[] tableDetails = graphModel.getTabDetById(tableId);
        long tableLongId = (Long) tableDetails[3];

        Set keySet = colRowMap.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            Long colId = (Long) it.next();
            if (colId.longValue() == pkColId.longValue()) {
                continue;
            }

            Row zdbcol = (Row) zdbRowMap.get(colId);
            Long parentviewid = (Long) zdbcol.get("PARENTVIEWID");
            ViewConfig vc = ZDBCacheAPI.getConfig(parentviewid, req);
            if (vc.getCustomFormulaConfig(colId) != null) {
                continue;
            }

            Row row = (Row) colRowMap.get(colId);
            colIdListOrder.add(colId);
            dispColListOrder.add((String) row.get(11));
            String colName = (String) row.get(3);
            colNameListOrder.add(colName);

            if (colIdVsNewAndOldSubType != null) {
                Long[] newAndOldSubType = colIdVsNewAndOldSubType.get(colId);
                if (newAndOldSubType != null && newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue())) {
                    //from datetime to number..
                    colName = ZDBGeneralUtil.getMillisecondsDateConversionString(colName, true);
                }

                if (newAndOldSubType != null && newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue() || newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.PERCENT.longValue()) && (dateFormat.equalsIgnoreCase("milli"))) {
                    //to datetime from number..
                    colName = ZDBGeneralUtil.getFromUnixTimeSQL(colName);
                }

                if (newAndOldSubType != null && newAndOldSubType[1].longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (newAndOldSubType[0].longValue() == ZDBUserDefinedTypeAPI.DATE.longValue())) {
                    //to datetime from date..
                    colName = ZDBGeneralUtil.getFromUnixTimeSQL(colName);
                }
            }

            colListStr = colListStr + "," + colName;
        }

        String sql = SQLQueryAPI.getSQLString("ZDBFetchData", new Object[][]{{"COLLIST", colListStr}, {"TABLENAME", tableName}});
        final TableDatasetModel tdm = new TableDatasetModel();
        final LargeDataSetHandler lds = new LargeDataSetHandler(tdm, sql, dbId, sql, 1);
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                lds.initialize();
                return true;
            }
        };
        ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);

        HashMap<Long, Integer> fkColumnIdOrder = new HashMap<Long, Integer>();
        if (tdm.getRowCount() > 0) {
            final File tempFile = ZDBFileUtil.createTempFile("ConvertedData", ".csv", CONVERTED_FILE_DIR);
            iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    ZDBDomainMap dm = req.getDomainMap();
                    ArrayList<Object[]> fkData = null;
                    if (colIdRefDetMap.size() > 0 || rmfkColIdRefIdMap.size() > 0) {
                        String fkSQL = generateFKValFetchSQL(tableName, colIdListOrder, colNameListOrder, colIdRefDetMap, fkColIdRefIdMap, rmfkColIdRefIdMap, fkColumnIdOrder);
                        fkData = SQLQueryAPI.getAsListOfArray(fkSQL, new RptSQLAdapter(null, true, I18NAPI.get(req).f("zrpt.javaerr.lookup.timeexceed", dm.getProductName(req), dm.getSupportMailId(req)), MonitorSlowQueries.LOOKUP_MAXTIME.longValue(), "LOOKUP"));
                    }

                    PrintWriter tempPrintWriter = null;
                    try {
                        tempPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8")));
                        CSVPrinter tempWriter = new CSVPrinter(tempPrintWriter);
                        writeCSVData(tdm, colNameListOrder, colIdListOrder, dispColListOrder, dataTypeChgIdTypeMap, geoRoleIdTypeMap, tempWriter, notNullChgIdDefValMap, colIdRefDetMap, fkData, rmfkColIdRefIdMap, colIdDefValMap, colIdAttrOptionMap, dateFormat, req, fkColumnIdOrder);
                    } finally {
                        try {
                            if (tempPrintWriter != null) {
                                tempPrintWriter.close();
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Stack Trace : ", e);
                        }
                    }
                    return true;
                }
            };
            ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            return tempFile.getAbsolutePath();
        }
        return null;
    }

    private static void writeCSVData(TableDatasetModel tableData, ArrayList<String> colNameListOrder, ArrayList<Long> colIdListOrder, ArrayList<String> dispColListOrder, HashMap<Long, Long> dataTypeChgIdTypeMap, HashMap<Long, Integer> geoRoleIdTypeMap, CSVPrinter tempWriter, HashMap<Long, Object> notNullChgIdDefValMap, HashMap<Long, String> colIdRefDetMap, ArrayList<Object[]> fkData, HashMap<Long, Long> rmfkColIdRefIdMap, HashMap<Long, Object> colIdDefValMap, HashMap<String, String> colIdAttrOptionMap, String dateFormat, ZDBRequest req, HashMap<Long, Integer> fkOrder) throws Exception {
        Set typeKeySet = dataTypeChgIdTypeMap.keySet();
        List chgColIds = Arrays.asList(typeKeySet.toArray());
        final String[] errorMsg = new String[1];
        final HashMap<Long, Object[]> colDetailsMap = new HashMap<Long, Object[]>();
        for (int j = 0; j < colIdListOrder.size(); j++) {
            Long currColId = colIdListOrder.get(j);
            if (currColId != null) {
                Object[] colDet = colDetailsMap.get(currColId);
                if (colDet == null) {
                    colDet = ZDBMetaDataUtil.getColDetails(currColId);
                    colDetailsMap.put(currColId, colDet);
                }
            }
        }
        tableData.iterateInBatches(new DataSetIterator() {
            @Override
            public void iterate(TableDatasetModel tdm, int startIndex, int endIndex) {
                String identifiedDateFormat = dateFormat;
                boolean isPgBuild = ZDBGeneralUtil.isPGBuild();
                for (int i = startIndex; i < endIndex; i++) {
                    Object[] fkArr = null;
                    if (fkData != null) {
                        fkArr = fkData.get(tdm.getActualStartIndex() + i);
                    }
                    for (int j = 0; j < tdm.getColumnCount(); j++) {
                        Long currColId = colIdListOrder.get(j);
                        Object cellValue = tdm.getValueAt(i, j);
                        if (cellValue == null) {
                            if (notNullChgIdDefValMap.containsKey(currColId)) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".MANDATORYOPT");
                                if (option == null || !option.equals("DEFAULT")) {
                                    throw new ZDBException(SCHEMA_ACTION_CANCELLED, new Object[]{dispColListOrder.get(j)}, null);
                                }
                                Object defVal = notNullChgIdDefValMap.get(currColId);
                                if (defVal == null) {
                                    throw new ZDBException(SCHEMA_NULL_VALUES, new Object[]{dispColListOrder.get(j)}, null);
                                }
                                tempWriter.print(notNullChgIdDefValMap.get(currColId).toString());
                            } else {
                                tempWriter.print(ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() ? "NULL" : "\\N");
                            }
                            continue;
                        }
                        String cellText = cellValue.toString();
                        Object[] colDet = colDetailsMap.get(currColId);
                        if (chgColIds.contains(currColId)) {
                            Long subType = dataTypeChgIdTypeMap.get(currColId);
                            Integer geoRole = geoRoleIdTypeMap.get(currColId);
                            Integer maxsize = ZDBUserDefinedTypeAPI.getMaxSize(subType);
                            errorMsg[0] = "NONE";
                            if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                try {
                                    cellText = ZDBGeneralUtil.getDateLongAsString((Long) cellValue);
                                } catch (Exception excp) {
                                    throw new RuntimeException(excp);
                                }
                            } else if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && (subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue())) {
                                try {
                                    cellText = ZDBGeneralUtil.getDateAsDateAsString((Timestamp) cellValue);
                                } catch (Exception excp) {
                                    throw new RuntimeException(excp);
                                }
                            } else {
                                if (subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) {
                                    boolean[] temp = new boolean[1];
                                    try {
                                        boolean formatMatched = ZDBDataValidator.isDate(cellText, new String[]{dateFormat}, temp);
                                        if (!formatMatched) {
                                            identifiedDateFormat = ZDBDataTypeUtil.identifyFormat(cellText, temp, ZDBGeneralUtil.isPGBuild()).toPattern();
                                        }
                                    } catch (Exception e) {
                                        errorMsg[0] = "ERROR";
                                    }
                                } else if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                    cellText = ZDBSheetFormat.getFormattedBooleanValue(cellValue);
                                }
                                try {
                                    cellText = ZDBUserDefinedTypeAPI.convertForImport(subType, maxsize == null ? -1 : maxsize.intValue(), cellText, identifiedDateFormat, null, errorMsg, req, false, null, null, true, true, geoRole, isPgBuild);
                                    cellText = (ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() && cellText.equals("\\N")) ? "NULL" : cellText;
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                            if (errorMsg[0].startsWith("ERROR")) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".DATATYPEOPT");
                                if (option != null && option.equals("DEFAULT")) {
                                    Object defObj = colIdDefValMap.get(currColId);
                                    if (defObj == null) {
                                        throw new ZDBException(SCHEMA_DEFAULTVALUE_MISSING, null, null);
                                    }
                                    cellText = defObj.toString();
                                } else if (option == null || option.equals("ABORT")) {
                                    String srcSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName((Long) colDet[2]);
                                    String tgtSubType = ZDBUserDefinedTypeAPI.getSubTypeDispName(subType);
                                    throw new ZDBException(DATATYPE_NOT_COMPATIBLE, new Object[]{dispColListOrder.get(j), tgtSubType}, null, "Column ID : " + currColId.toString() + " Source Type Details :-  Column Display Name : " + dispColListOrder.get(j) + " datatype : " + colDet[0] + " maxsize : " + colDet[1] + " subtype : " + srcSubType + ". Destination Subtype :- " + tgtSubType);
                                }
                            }
                        } else if (!(colIdRefDetMap.containsKey(currColId) || rmfkColIdRefIdMap.containsKey(currColId))) {
                            if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.BOOLEAN.longValue()) {
                                cellText = (cellText.toLowerCase().equals("true")) ? "1" : "0";
                            } else if (!ZDBGeneralUtil.isPGBuild() && (ZDBGlobalSettings.get("zdb.changedatatype.replace.backslash", "true").equals("true") && !ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() && (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue() || ((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.MULTI_LINE.longValue()))) {
                                cellText = cellText.replace("\\", "\\\\");
                            }
                        } else {
                            int fkIndex = fkOrder.get(currColId);
                            Object fkValue = fkArr[fkIndex];
                            if (fkValue == null) {
                                String option = colIdAttrOptionMap.get(currColId.toString() + ".REFERREDCOLUMNOPT");
                                if (option == null || option.equals("ABORT")) {
                                    throw new ZDBException(SCHEMA_NULL_ENCOUNTERED, new Object[]{dispColListOrder.get(j)}, null);
                                } else if (option.equals("DEFAULT")) {
                                    tempWriter.print(colIdDefValMap.get(currColId).toString());
                                    continue;
                                }
                                tempWriter.print(ZDBImportUtil.isLoadDataNullHandlingWithEscapedBy() ? "NULL" : "\\N");
                                continue;
                            } else {
                                cellText = fkArr[fkIndex].toString();
                            }
                        }
                        tempWriter.print(cellText);
                    }
                    tempWriter.println();
                }
            }
        }, 0, 0);
    }

    private static boolean isColumnHasUniqueValues(String tableName, String columnName) throws Exception {

        String isTableColumnUniqueQry= SQLQueryAPI.getSQLString("isUserTableColumnUnique",new Object[][]{
                    {"COLNAME", columnName},
                    {"TABLENAME", tableName}
                });
        final List<Object> rowCountList = new ArrayList<>();
        ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {

            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                Object rowCount = SQLQueryAPI.getFirstValue(isTableColumnUniqueQry,null);
                if(rowCount != null){
                    rowCountList.add(rowCount);
                }
                return true;
            }
        };

        ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
        // Any value returned by the query means the column is not unique
        boolean isUnique = true;
        if(!rowCountList.isEmpty()){
            isUnique = false;
        }
        return isUnique;
    }

    private static String generateFKValFetchSQL(
        String tableName,
        ArrayList<Long> colIdListOrder, ArrayList<String> colNameListOrder,
        HashMap<Long, String> colIdRefDetMap, HashMap<Long, Long> fkColIdRefIdMap,
        HashMap<Long, Long> rmfkColIdRefIdMap,
        HashMap<Long,Integer> fkandpkMap
        ) throws Exception {
        Set colIdsSet = colIdRefDetMap.keySet();
        String currTableAlias = "A1";

        ArrayList<String> colNamesChanged = new ArrayList<String>();
        ArrayList<String> colNamesNotChange = new ArrayList<String>();
        for (int i = 0; i < colNameListOrder.size(); i++) {
            colNamesChanged.add(currTableAlias+"."+colNameListOrder.get(i));
            colNamesNotChange.add(currTableAlias+"."+colNameListOrder.get(i));
        }
        int aliasCnt = 2;
        String fromClause = "FROM "+tableName+" "+currTableAlias;
        for (Iterator it = colIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            String refDetails = colIdRefDetMap.get(colId);
            String[] arr = refDetails.split("\\.");
            Long refColId = new Long(arr[2]);
            String refTableName = arr[3];
            String refPKColName = arr[4];
            Object[] refColDetails = ZDBMetaDataUtil.getColDetails(refColId);
            String refColName = (String)refColDetails[4];

            int index = colIdListOrder.indexOf(colId);
            String alias = "A"+aliasCnt++;

            colNamesChanged.set(index, alias+"."+refPKColName);

            if (fkColIdRefIdMap.containsKey(colId)) {
                Long origRefId = fkColIdRefIdMap.get(colId);
                String alias1 = "A"+aliasCnt++;

                Object[] origFKColDetails = ZDBMetaDataUtil.getColDetails(origRefId);
                Object[] origPKColDetails = ZDBMetaDataUtil.getPKColDetails((Long) origFKColDetails[5]);
                String origRefTableName = (String) origFKColDetails[3];
                String origRefColName = (String) origFKColDetails[4];

                String origRefPKColName = (String) origPKColDetails[1];

                fromClause += " LEFT JOIN "+origRefTableName+" "+alias1+
                    " ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias1+"."+origRefPKColName+
                    " LEFT JOIN "+refTableName+" "+alias+
                    " ON "+alias1+"."+origRefColName+" = "+alias+"."+refColName;
            }
            else {
                fromClause += " LEFT JOIN "+refTableName+" "+alias+
                    " ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias+"."+refColName;
            }
        }
        Set rmfkColIdsSet = rmfkColIdRefIdMap.keySet();
        for (Iterator it = rmfkColIdsSet.iterator(); it.hasNext();) {
            Long colId = (Long) it.next();
            Long refColId = rmfkColIdRefIdMap.get(colId);
            Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(refColId);
            Object[] pkColDet = ZDBMetaDataUtil.getPKColDetails((Long)fkColDetails[5]);
            int index = colIdListOrder.indexOf(colId);
            String refColName = (String) fkColDetails[4];
            String refPkColName = (String) pkColDet[1];
            String refTableName = (String) fkColDetails[3];
            String alias = "A"+aliasCnt++;
            colNamesChanged.set(index, alias+"."+refColName);
            fromClause += " LEFT JOIN "+refTableName+" "+alias+" ON "+currTableAlias+"."+colNameListOrder.get(index)+" = "+alias+"."+refPkColName;
        }
        String selectClause = null;
        int fkColumnIdIndex = 0;
        for(int i=0; i<colNamesChanged.size(); i++) {
            if(!colNamesChanged.get(i).equals(colNamesNotChange.get(i))) { //NO I18N
                selectClause = ((selectClause == null) ? "" : selectClause + ",") + colNamesChanged.get(i);//NO I18N
                fkandpkMap.put(colIdListOrder.get(i),fkColumnIdIndex);
               fkColumnIdIndex++;
            }
       }
        String sql = "SELECT "+selectClause+" "+fromClause + " GROUP BY " +currTableAlias+"."+colNameListOrder.get(0);

        return sql;
     }

    public static void updateDerivedDispFormulaOnTableRename(String oldTableName, String newTableName, Long tableId, Long tblObjId, ZDBRequest request) throws Exception{
        String sql = SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsAllMeta",new Object[][]{{"TABLEID", tableId}});
        ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql,null);

        StringBuilder updateColDispBuff = new StringBuilder();
        StringBuilder whereColBuff = new StringBuilder();

        for(int i = 0; i < list.size(); i++){
            Object[] obj = list.get(i);
            Long colId = (Long)obj[2];
            String dispFormula = (String)obj[3];
            if(dispFormula.toLowerCase().contains(oldTableName.toLowerCase())){
                String newDispFormula = ZDBCustomFormula.changeDispFormula(true, oldTableName, newTableName, dispFormula, null, tblObjId, request);
                generateDispFormulaUpdateQuery(colId, newDispFormula, updateColDispBuff, whereColBuff);
            }
        }

        executeDispFormulaUpdateQuery(whereColBuff, updateColDispBuff);
    }

    public static void updateDerivedDispFormula(HashMap modColsMap, Long tableId, Long tblObjId, ZDBRequest request) throws Exception{
        Set colIds = modColsMap.keySet();
        Iterator it = colIds.iterator();
        StringBuilder refColBuff = null;
        while(it.hasNext()){
            Object obj = it.next();
            if(refColBuff == null){
                refColBuff = new StringBuilder();
            }
            else{
                refColBuff.append(",");
            }
            refColBuff.append(obj.toString());
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColAllMeta",new Object[][]{{"REFCOLS", refColBuff.toString()}});
        ArrayList dervFieldRefColList = SQLQueryAPI.getAsListOfArray(sql,null);

        HashMap dervFieldRefColMap = new HashMap();
        for(int i = 0; i < dervFieldRefColList.size(); i++){
            Object[] arr = (Object[])dervFieldRefColList.get(i);
            ArrayList list = (ArrayList)dervFieldRefColMap.get(arr[0]);
            if(list == null){
                list = new ArrayList();
                dervFieldRefColMap.put(arr[0], list);
            }
            list.add(arr[1]);
        }

        if(dervFieldRefColMap.size() > 0){
            sql = SQLQueryAPI.getSQLString("ZDBGetDerivedFieldsAllMeta",new Object[][]{{"TABLEID", tableId}});
            ArrayList list = SQLQueryAPI.getAsListOfArray(sql,null);
            HashMap dervFieldDispFormulaMap = new HashMap();
            for(int i = 0; i < list.size(); i++){
                Object[] arr = (Object[])list.get(i);
                dervFieldDispFormulaMap.put(arr[2], arr[3]);
            }

            Set set = dervFieldRefColMap.keySet();
            Iterator it1 = set.iterator();
            StringBuilder updateColDispBuff = new StringBuilder();
            StringBuilder whereColBuff = new StringBuilder();
            while(it1.hasNext()){
                Long colId = (Long)it1.next();
                if(dervFieldDispFormulaMap.containsKey(colId)){
                    String dispFormula = (String)dervFieldDispFormulaMap.get(colId);
                    String newDispFormula = ZDBCustomFormula.changeDispFormula(dispFormula, modColsMap, tblObjId, request);
                    generateDispFormulaUpdateQuery(colId, newDispFormula, updateColDispBuff, whereColBuff);
                }
            }

            executeDispFormulaUpdateQuery(whereColBuff, updateColDispBuff);
        }
    }

    public static void generateDispFormulaUpdateQuery(Long colId, String newDispFormula, StringBuilder updateColDispBuff, StringBuilder whereColBuff) throws Exception{

        if(newDispFormula != null){
            newDispFormula = EscapeUtil.escSplCharsAsSQL(newDispFormula);
            updateColDispBuff.append(" when "+colId+" then '"+newDispFormula+"'");                      //No I18N
        }

        if(whereColBuff.length() != 0){
            whereColBuff.append(",");
        }

        whereColBuff.append(colId.toString());
    }

    public static void executeDispFormulaUpdateQuery(StringBuilder whereColBuff, StringBuilder updateColDispBuff) throws Exception{
        if((!whereColBuff.toString().trim().equals(""))
                && (!updateColDispBuff.toString().trim().equals(""))){
            SQLQueryAPI.executeUpdate("ZDBUpdateDispFormula", new Object[][]{{"DISPSTR", updateColDispBuff.toString()}, {"COLIDS", whereColBuff.toString()}}, null);
        }
    }

    public static void updateQueryViewColNames(HashMap modColsMap,HashMap oldNewColsMap, ZDBRequest request) throws Exception{
        updateQueryViewColNames(modColsMap, oldNewColsMap, request, null);
    }

    public static void updateQueryViewColNames(HashMap modColsMap,HashMap oldNewColsMap, ZDBRequest request, ArrayList<Object[]> userTableAndColumnList) throws Exception{
        Set colIds=modColsMap.keySet();
        String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTblIds",new Object[][]{{"COLIDS",colIds.toArray()}});
        ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql,1,null);

        if(objIds.isEmpty()){
            return;
        }

        for(int i=0;i<objIds.size();i++){
            sql = SQLQueryAPI.getSQLString("ZDBGetUserQueries",new Object[][]{{"OBJIDS",objIds.get(i)}});
            Object[] qryObj = SQLQueryAPI.getAsListOfArray(sql,null).get(0);
            Long viewObjID = (Long)qryObj[0];
            String qry=(String)qryObj[1];
            String qryTblDispName=(String)qryObj[2];
            ViewConfig vc= ZDBCacheAPI.getConfig(viewObjID, request);
            if(userTableAndColumnList == null) {
                Long dbId = vc.getDBID();
                userTableAndColumnList = ZDBMetaDataUtil.fillUserTableAndColumnList(dbId);
            }
            UserQueryUpdater usrQryUpdr=new UserQueryUpdater(false,false,viewObjID,qryTblDispName,request,userTableAndColumnList);
            String modifiedQry= usrQryUpdr.updateColumnNameInUserQuery(qry,oldNewColsMap);
            if (!modifiedQry.equalsIgnoreCase(qry)) {
                String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateUserQuery",new Object[][]{{"QRYSTR",modifiedQry},{"ID",viewObjID}});
                SQLQueryAPI.executeUpdate(updateSQL,null);
            }
            updateDispColsOfQtAndItsDependants(request,viewObjID,usrQryUpdr.changedColMap, vc, userTableAndColumnList);
        }
    }

    public static void updateDispColsOfQtAndItsDependants(ZDBRequest request, Long viewObjID,HashMap<String, String[]> changedColMap, ViewConfig vc, ArrayList<Object[]> userTableAndColumnList)
            throws Exception {
        if(changedColMap.isEmpty()){
            return;
        }
        HashMap modColsMapQt= new HashMap();
        HashMap<String,String[]> oldNewColsMapQt= new HashMap<String,String[]>();
        updateDispColsOfQt(request,viewObjID,changedColMap,modColsMapQt,oldNewColsMapQt, vc);
        if(!modColsMapQt.isEmpty()){
            updateQueryViewColNames(modColsMapQt,oldNewColsMapQt,request, userTableAndColumnList);
        }
    }

    public static void updateDispColsOfQt(ZDBRequest request, Long viewObjID,HashMap<String, String[]> changedColMap,HashMap modColsMapQt,HashMap<String,String[]> oldNewColsMapQt, ViewConfig vc)
            throws Exception {
        String valueStr="";
        for (Object[] viewCols : vc.viewCols) {
            String oldDispName = (String)viewCols[2];
            String[] tabAndNewColName = (String[])CastingUtil.getValueIgnoreCase(changedColMap,oldDispName);
            if(tabAndNewColName != null){
                Long colId = (Long)viewCols[0];
                oldNewColsMapQt.put(oldDispName,tabAndNewColName);
                String newColName= tabAndNewColName[1];
                modColsMapQt.put(colId,newColName);
                ZDBFilterCriteriaUtil.updateFilterCriteriaColNamesOnColumnRename(viewObjID,modColsMapQt,oldNewColsMapQt,request);
                String values="";
                if(ZDBGeneralUtil.isPGBuild()){
                    values="("+String.valueOf(colId)+",'"+EscapeUtil.escSplCharsAsSQL(newColName)+"',-1,'','')";
                }
                else {
                    values="("+String.valueOf(colId)+",'"+EscapeUtil.escSplCharsAsSQL(newColName)+"')";
                }
                valueStr += (valueStr.equals("")) ? values: ("," + values);
            }
        }
        if(!valueStr.equals("")) {
            String updateSQL = SQLQueryAPI.getSQLString("ZDBUpdateColDispName", new Object[][]{{"VALUESTR", valueStr}}, true);
            SQLQueryAPI.executeUpdate(updateSQL, null);
            ZDBCacheAPI.setConfigModified(viewObjID, request);
        }
    }

    private static void updateClient(Appendable out, Row dbRow, ZDBRequest request, long curTime) throws Exception {
        String gridId = request.getParameter("GRIDID");
        JSONArray newTableInfo = new JSONArray();
        newTableInfo.put(gridId);
        newTableInfo.put(dbRow.get(1).toString());
        newTableInfo.put((Object) dbRow.get(2));
        Long dbId = request.getRequiredLongParam("DBID");
        JSONObject jsonResp = getDataGridJS((Long) dbRow.get(1), dbId, true, gridId, request);
        jsonResp.getJSONObject("grid_param").put("designModTime", String.valueOf(curTime));
        jsonResp.put("updateView", true);
        jsonResp.put("newTableInfo", newTableInfo);
        out.append(jsonResp.toString());
    }

    /**
     * Returns the element children of the document's root element
     */
    public static ArrayList<Element> getRows(Document doc){
        ArrayList<Element> els = new ArrayList<Element>();
        NodeList childNodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                els.add((Element) childNodes.item(i));
            }
        }
        return els;
    }

    /**
     * Gets the SUBTYPE of the column
     */
    private static Long getSubType(Element child) {
        String value = getAttr(child, "DATATYPE");                    //NO I18N
        return value != null ? new Long(value) : ZDBUserDefinedTypeAPI.PLAIN;
    }

    /**
     * Gets the value of the attr, or null when it is empty
     */
    private static String getAttr(Element child, String attrName) {
        String value = child.getAttribute(attrName);
        return value != null && value.length() > 0 ? value : null;
    }

    private static void setNLPPropsToZDBColRowIfPresent(Element child, Row zdbColRow) throws DataAccessException{
        setNLPPropsToZDBColRowIfPresent(child, zdbColRow, null);
    }

    private static void setNLPPropsToZDBColRowIfPresent(Element child, Row zdbColRow, WritableDataObject tableDet) throws DataAccessException{
        boolean mod=false;
        if(child.hasAttribute("SYNONYMS")) {
            String synonyms = getAttr(child, "SYNONYMS");
            String newSynonmyms = synonymsTrim(synonyms);
            zdbColRow.set(21, newSynonmyms.length() > 0 ? newSynonmyms : null);
            mod=true;
        }
        if(child.hasAttribute("COLUMN_PRIORITY")){
            String columnPriority = getAttr(child,"COLUMN_PRIORITY");
            if(columnPriority!=null){
                Integer intColPriority;
                try {
                    intColPriority=Integer.parseInt(columnPriority);
                } catch (NumberFormatException e) {
                    logger.log(Level.SEVERE,"***************Error while processing COLUMN_PRIORITY in EditDesign"+e);
                    intColPriority=null;
                }
                if(intColPriority != null && intColPriority.intValue() >= 0 && intColPriority.intValue() <= 2){
                    zdbColRow.set(23, intColPriority);
                    mod=true;
                }
            }
            else{
                zdbColRow.set(23, columnPriority);
                mod=true;
            }
        }
        Long subType=(Long)zdbColRow.get("SUBTYPE");
        if(child.hasAttribute("DEFAULT_FUNCTION")){
            String defaultFunction=getAttr(child,"DEFAULT_FUNCTION");
            if(ZDBSubDataTypes.isSuitableDefaultFunction(subType, defaultFunction)){
                zdbColRow.set(22, defaultFunction);
                mod=true;
            }
        }


        if(tableDet!=null && mod)
            tableDet.updateRow(zdbColRow);
    }

	/**
	 * Trims whitespace in synonyms
	 * @param synonyms input string with synonyms
	 * @return synonyms after removing whitespace.
	 */
	public static String synonymsTrim(String synonyms) 
	{
	    StringBuilder newSynonmyms = new StringBuilder();
	    if(synonyms!= null)
	    {
	    	String[] splitSynonyms= synonyms.split(",");
	    	int len = splitSynonyms.length;
	    	for(int i=0; i<len;i++)
	    	{
	    		if(splitSynonyms[i].trim().length() > 0)
	    		{
	    			if(newSynonmyms.length() > 0)
	    			{
	    				newSynonmyms.append(",");
	    			}
	    			newSynonmyms.append(splitSynonyms[i].trim());
	    		}
	    	}
	    }
	    return newSynonmyms.toString();
	}

    private static void checkDefaultVsDataType(Long subType, Row colRow) throws Exception 
	       {
	    	  colRow.get(9);
	       }

	       public static String getDelColXMLStr(ArrayList<Long> colIds)
	       {
	    	   StringBuilder delColIdsStr = new StringBuilder("");
			   delColIdsStr.append("<data>");
			   
				for (Long colId : colIds) {
					delColIdsStr.append("<T FIELDID=\"").append(colId.toString()).append("\" ").append("___oper=\"").append(3).append("\" />");
				}
				
				delColIdsStr.append("</data>");
				
				return delColIdsStr.toString();
	       }

	/**
     * This method accepts the column Name to delete from design view
	 * @throws Exception 
     * 
     */
    public static void moveColToTrash(ZDBRequestHttpImpl req, HttpServletResponse response) throws Exception
    {
    	String colName 	= req.getRequiredParam("ZOHO_COLUMNNAME");
    	Long objId 	= req.getRequiredLongParam("OBJID");
   	 	ZDBCommonExceptionAPI.checkAndThrowifDDLLockEnabledforDbObj(objId, req);
    	ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req,I18NAPI.getValForRequest(req,"zrpt.java.api.to_delete_column"));
    	boolean deleteDepView 	= req.getBooleanParam("ZOHO_DELETE_DEPEND_VIEW", false);
		moveColToTrash(req, response, colName, objId, deleteDepView);
    }

	public static HashMap getAllDepViewsFromColName(Long objId, String colName,ZDBRequest req) throws Exception {

        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        HashMap<Long, ArrayList> tableNameVsTrashedColsMap= new HashMap<>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        if(viewCol == null ) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName} ,null);
        Long colId = (Long) viewCol[0];
        ArrayList<Long> trashedColIds=new ArrayList<>();
        Set<Long> trashVirtualColIdsSet = new HashSet<>();
        ArrayList<Long> delDependViewList=new ArrayList<>();
        HashMap<String,ArrayList> refData = new HashMap<String,ArrayList>();
        checkReferences(colId, req, refData,true);//Finds all the referenced views and columns

        addDepViewsInList(refData, delDependViewList);

        addDepColsAndViewsInList(refData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,tableNameVsTrashedColsMap, req,true);
        HashMap hm=new HashMap<String, ArrayList>();
        ViewConfig objConfig;
        JSONArray objs = new JSONArray();
        JSONArray aggrObjs = new JSONArray();
        JSONArray custObjs = new JSONArray();
        JSONObject obj;
        hm.put("views",objs);
        Long viewId;
        for(Iterator<Long> ite = delDependViewList.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	viewId=ite.next();
        	objConfig = ZDBCacheAPI.getConfig(viewId, req);
        	obj.put("ID", viewId);
            obj.put("Name",objConfig.getDisplayName());
            int type =objConfig.getViewType();
            String view=TYPES[type];
            if (type == 3)
            	view += "View";
            else if (type == 2)
              	view = "Chart";
            obj.put("Type",type);
            obj.put("ReportType",view);
        	objs.put(obj);
        }
        hm.put("aggregateformulas",aggrObjs);
        Long aggrForm;
        Long parentTableObjID;
        DBConfig dbConfig;
        for(Iterator<Long> ite = trashVirtualColIdsSet.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	aggrForm=ite.next();
        	obj.put("ID", aggrForm);

        	dbConfig = ZDBCacheAPI.getDBConfig(vc.getDBID(), req);
        	vc = ZDBCacheAPI.getConfig(Long.parseLong(dbConfig.getFormulaIdToTableObjbIDMap().get(aggrForm).toString()), req);
        	ZDBFormulaConfig formulaConfig = vc.getFormulaConfig(aggrForm, req);
        	if (formulaConfig==null) { // Formula ID is not found in ZDBFormulaConfig. Hence ignoring this.
        		continue;
        	}
            parentTableObjID = formulaConfig.getTableObjId();
            ViewConfig vc1 = ZDBCacheAPI.getConfig(parentTableObjID, req);
            obj.put("Name",formulaConfig.getDisplayColName());
            obj.put("ParentTableName",vc1.getDisplayName());
            obj.put("ParentTableID", parentTableObjID);

            parentTableObjID=formulaConfig.getTableObjId();
        	aggrObjs.put(obj);
        }
        
        hm.put("customformulas",custObjs);
        Long custForm;
        vc = ZDBCacheAPI.getConfig(objId, req);
        for(Iterator<Long> ite = trashedColIds.iterator();ite.hasNext();)
        {
        	obj = new JSONObject();
        	custForm=ite.next();
        	obj.put("ID", custForm);

             obj.put("Name",vc.getViewColDetByColId(custForm)[2]);
        	custObjs.put(obj);
        }
		return hm;
    }

	/**
	 * This method moves the column to trash
	 * @param req Contains request metaData. This is primarily used to get the user information 
	 * @param response TO send back to the client.
	 * @throws Exception - throws Exception if any error occurs 
	 */
    private static void moveColToTrash(ZDBRequestHttpImpl req, HttpServletResponse response, String colName, 
    		Long objId, boolean deleteDepView) throws Exception
    {
        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);
        Row tblRow                          = tableDet.getFirstRow("TableDetails");
        String tableName                    = (String)tblRow.get(3);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        if(viewCol == null || colName.equalsIgnoreCase("__ZDBID")) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{colName} ,null);

        Long colId = (Long) viewCol[0];
        Long curTime = System.currentTimeMillis();

        ArrayList alterQuerySpecs 	= new ArrayList();
    	ArrayList alterQueryKeySpecs= new ArrayList();
        ArrayList<Long> trashedColIds=new ArrayList<>();
        Set<Long> trashVirtualColIdsSet = new HashSet<>();
        ArrayList<Long> delDependViewList=new ArrayList<>();
        HashMap<String,ArrayList> refData = new HashMap<String,ArrayList>();
        checkReferences(colId, req, refData,true);//Finds all the referenced views and columns

        addDepColsAndViewsInList(refData,trashedColIds,trashVirtualColIdsSet,delDependViewList,colRowMap,new HashMap<Long, ArrayList>(), req,true);
        PrintWriter out = response.getWriter();
        if(refData.size()>0 && !deleteDepView) {
            String refer = "";
            boolean isDepend=false;

        	for(Iterator<ArrayList> ite = refData.values().iterator();ite.hasNext();)
    		{
        		ArrayList colRefList = ite.next();
    			for(int i=0;i<colRefList.size();i++)
    			{
    				Object obj=colRefList.get(i);
    				if(obj instanceof Object[])
    				{
	    				Object[] colRef=(Object[])colRefList.get(i);
	    				if( colRef[0].equals("VIEW")){
	    					isDepend = true;
	    					refer += "<view type='"+colRef[1]+"'>"+colRef[2]+"</view>";
	    				}
    				}
    			}
    		}

        	if(isDepend) {
        		out.print("<response>" + refer + "</response>");
        		return;
        	}
        }
 		
        trashedColIds.add(colId);
        if(deleteDepView && delDependViewList.size()>0)
        {
            String objIds ="";
            for(int i=0;i<delDependViewList.size();i++)
            {
                if(i > 0) objIds +=",";
                objIds += delDependViewList.get(i);
            }
            logger.log(Level.INFO, "CRM: Delete View Count :: " + delDependViewList.size() + " Views :: " + objIds);
            RequestLogUtil.addToAddtnlLogParams(req, "Deleted Views -- "+objIds);
            ZDBMetaDataAPI.moveObjectQueries(objIds, req, false);
        }

        if(refData.size()>0 && deleteDepView) {

        	for(Iterator<ArrayList> ite = refData.values().iterator();ite.hasNext();)
    		{
        		ArrayList colRefList = ite.next();
    			for(int i=0;i<colRefList.size();i++)
    			{
    				Object obj=colRefList.get(i);
    				if(obj instanceof Object[])
    				{
	    				Object[] colRef=(Object[])colRefList.get(i);
	    				if( colRef[0].equals("VIEW")){
	    					Long depObjId = (Long) colRef[1];
	    					ZDBMetaDataAPI.moveObjectQueries(depObjId.toString(), req,false);
	    				}
    				}
    			}
    		}
        }
        
        
        Long dbId = vc.getDBID();
        deleteVirtualCols(trashVirtualColIdsSet);
        modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, dbId,req);
        ColDBAdminUtil.setAttributeIfVWUser(dbId, req);

		List<Object> resultList = ZDBTrashUtil.getColumnsChildDependents(Arrays.asList(new Long [] {colId}), "ACTIVE");
		ZDBTrashUtil.systemDeleteDependents(resultList, new RptSQLAdapter(colId), req);
        ZDBCacheAPI.setDesignModified(objId, req, curTime);
        ZDBCacheAPI.setConfigModified(objId, req);

        out.print("<response>" + "Successfully Deleted" + "</response>");
    }

    /**
     * This method is used to rename a column in the view
     * @param objId Contains the view id of the column name to be renamed in
     * @param columnName Contains the old column name 
     * @param newColumnName Contains the new column name 
     * @throws Exception - throws Exception if any error occurs 
     */
    public static void renameColumn(Long objId, String columnName, String newColumnName, ZDBRequest req) throws Exception
    {
        Long curTime = System.currentTimeMillis();
        ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
        Object[] viewDet                    = vc.viewDet;
        Long tableId                        = (Long)viewDet[4];
        WritableDataObject tableDet         = ZDBMetaDataFetchUtil.getCompleteDBObject(objId,req);// Gets all the Meta Datas related to the viewId 
  		Row tblRow                          = tableDet.getFirstRow("TableDetails"); //Gets the DBTableObject 
        Row dbRow                           = tableDet.getFirstRow("ZDBDBObject");
        String tableName                    = (String)tblRow.get(3); // Contains the original table name
        String tblDispName                  = (String)dbRow.get(2);
        HashMap<Long,Row> colRowMap         = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbColRowMap      = new HashMap<Long, Row>();
        HashMap<Long,Row> zdbViewColRowMap  = new HashMap<Long, Row>();
        ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);

        HashMap<Long,String> modColsMap 	= new HashMap<Long,String>();
        HashMap<String, String[]> oldNewColsMap=new HashMap<String, String[]>();
        ArrayList<Long> trashedColIds		= new ArrayList<>();
        ArrayList alterQuerySpecs 			= new ArrayList();
    	ArrayList alterQueryKeySpecs		= new ArrayList();
        Object[] viewCol = vc.allViewColLCaseDispNameMap.get(columnName.toLowerCase());
        if(viewCol == null || columnName.equalsIgnoreCase("__ZDBID")) throw new ZDBException(ZDBMetaDataErrorCodes.COLUMN_NOT_PRESENT, new Object[]{columnName} ,null);
        Long colId = (Long) viewCol[0];

  		Row colRow  = colRowMap.get(colId);
  		String oldColName = (String) colRow.get("DISPLAY_NAME");
  		colRow.set("DISPLAY_NAME", newColumnName);
  		
  		modColsMap.put(colId, newColumnName);
  		oldNewColsMap.put(oldColName,new String[]{tblDispName, newColumnName});
  		
        tableDet.updateRow(colRow);
        
       
		boolean isMoreThanSixtyCharAllowed = true;
		DBConfig dbConfig = ZDBCacheAPI.getDBConfig(vc.getDBID(),req);
		if (dbConfig.getCreatedByService().equals("zdbintegsdp") || dbConfig.getCreatedByService().equals("zdbintegscp") || dbConfig.getCreatedByService().equals("zdbintegsdpmsp")) {
			if ((req.getParam("APLUSCompactVersion") != null) && Integer.parseInt(req.getParam("APLUSCompactVersion")) >= 3300) {
				isMoreThanSixtyCharAllowed = true;
			} else {
				isMoreThanSixtyCharAllowed = false;
			}
		}
		
        ZDBMetaDataUtil.validateColumns(tableDet, tblDispName, tableId,isMoreThanSixtyCharAllowed);
        modifiedQuery(objId, trashedColIds, colRowMap, alterQueryKeySpecs, alterQuerySpecs, tableName, vc.getDBID(),req);
		
		if(modColsMap.size()>0) {//Have to refresh all the views and charts which uses these columns
    		updateDerivedDispFormula(modColsMap, tableId, objId, req);
    		updateQueryViewColNames(modColsMap, oldNewColsMap, req);
    	}

		DataAccess.update(tableDet);
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColName", new Object[][] {{"COLUMN_IDS", new Long[] { colId }},{"LASTMODIFIEDTIME", System.currentTimeMillis()}}, true);
        SQLQueryAPI.executeUpdate(sql, null);
        sql = SQLQueryAPI.getSQLString("ZDBUpdateJoinByColId", new Object[][] {{"COLUMN_IDS", new Long[] { colId }},{"LASTMODIFIEDTIME", System.currentTimeMillis()}}, true);
        SQLQueryAPI.executeUpdate(sql, null);

        ZDBCacheAPI.updateDBConfigIfRelInvolvedByColId(new Long[]{colId}, vc.getDBID());
		
        ZDBCacheAPI.setDesignModifiedExceptDDL(objId, req, curTime);
        
    }

    /**
     * Collects the ids of the views that depend on the referenced query tables, views and joins
     * @param refMap references found for the column, keyed by reference type
     * @param delViews list to which the dependent view ids are added
     * @throws Exception  
     */
    private static void addDepViewsInList(HashMap<String,ArrayList> refMap, ArrayList<Long> delViews) throws Exception
    {
    	ArrayList<Object[]> refQViews=refMap.get("QUERY_TABLE_COL");
    	if(refQViews!=null){
    		ArrayList<Long> refQTblList=new ArrayList<>();
    		for(int j=0;j<refQViews.size();j++)
        	{
    			refQTblList.add((Long) refQViews.get(j)[1]);	
        	}
    		checkAndAddDependsViews(refQTblList, delViews);
    	}
    	
    	ArrayList<Object[]> refViews=refMap.get("VIEW");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				Long refView = (Long) refViews.get(j)[1];
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    	
    	refViews=refMap.get("MULTITABLE_JOIN");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				Long refView = (Long) refViews.get(j)[1];
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    	
    	refViews=refMap.get("MULTITABLE_INTEG_JOIN");
    	if(refViews!=null){
        	for(int j=0;j<refViews.size();j++)
        	{
				Long refView = (Long) refViews.get(j)[0];
				if(!delViews.contains(refView))
					delViews.add(refView);
        	}
    	}
    }

    // Adds the query tables and, recursively, their reports, analysis views and child query tables
    private static void checkAndAddDependsViews(ArrayList refQViews, ArrayList<Long> delViews) throws Exception
    {
    	if(refQViews==null)
    		return;
    	for (int i = 0; i < refQViews.size(); i++) {
    		long objId=(Long)refQViews.get(i);
    		delViews.add(objId);
			String sql=SQLQueryAPI.getSQLString("ZDBRelReportIds", new Object[][]{{"OBJID",Long.valueOf(objId)}});
			ArrayList repList=SQLQueryAPI.getAsList(sql, 1, null);
    		delViews.addAll(repList);

			sql=SQLQueryAPI.getSQLString("ZDBRelAnalysisViewIds", new Object[][]{{"OBJID",Long.valueOf(objId)}});
			ArrayList avList=SQLQueryAPI.getAsList(sql, 1, null);
    		delViews.addAll(avList);

			sql=SQLQueryAPI.getSQLString("ZDBGetChildQueryTables", new Object[][]{{"OBJID",Long.valueOf(objId)}},true);
			ArrayList list=SQLQueryAPI.getAsList(sql, 2,null);
			checkAndAddDependsViews(list,delViews);
		}
    }
}
