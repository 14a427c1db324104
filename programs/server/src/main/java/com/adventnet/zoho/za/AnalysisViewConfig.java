/*
 * Holds the lazily loaded configuration of one analysis view and derives what other code needs
 * from it. fetchConfig must run before most other members: it builds the
 * AnalysisViewConfigDOFetcher and runs processFetchedDataObjects. That step numbers the view
 * column instances into vcInstMap, collects the column and formula ids the view refers to, and
 * fills the path and column-to-table maps. The remaining members read those DataObjects and maps,
 * caching results in fields on first use. Those results include the tables behind measures and
 * dimensions, full DataObjects built from clones, formula configs, parent table ids, and an
 * HTML-and-JSON rendering of the view for the client.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBExtendedAppendable;
import com.adventnet.zoho.za.components.ZAThresholdConstants;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.propset.ZDBPropSet;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.adventnet.zoho.za.rel.model.ZRColumn;
import com.adventnet.zoho.za.rel.model.ZRTable;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.adventnet.zoho.za.vmfilter.ZAVMFilterUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the constant interfaces lets constants such as YAXIS, XAXIS, GROUP and
 * ABSDATECATEGORICAL be used unqualified. Most caches are filled on first use and kept for the
 * life of the instance, some under a lock on this and some without.
 */
public class AnalysisViewConfig extends ViewConfig implements SQLQueryColConstants, ZDBMetaDataConstants, ZDBSecurityConstants, ZAQueryConstants, ZAThresholdConstants, ZAConstants{
    /**
     * Row returned by the ZAAnalysisViewDet query for this view, null until getAnalysisDetails
     * runs; getAnalysisProps reads its entries 0 to 8.
     */
    Object[] analysisDet = null;
    
    /**
     * Maps a key of the form "columnOrFormulaId,operation,viewType,showValueAs" to the id of the
     * matching view column instance; built in one pass by getViewInst.
     */
    public HashMap<String, Long> cinstMap = new HashMap<String, Long>();         
    /**
     * Maps string keys to instance keys: each view column instance id to its sequence number, plus
     * the extra axis, NEG and combined multi-Y keys added by getOtherPropIndexes, and the "static"
     * marker.
     */
    public HashMap<String, String> vcInstMap = new HashMap<String, String>();
    
    /**
     * Volatile because fetchConfig reads it outside its lock; it turns true only after
     * processFetchedDataObjects has finished.
     */
    private volatile boolean configFetched = false;

    /**
     * This field and the table lists after it are all computed together by fetchInvolvedTableList;
     * null means not computed yet.
     */
    private volatile List<ZRTable> meaTableList = null;
    private volatile List<ZRTable> dimTableList = null;
    private volatile List<ZRTable> filterDimTableList = null;  
    private volatile List<ZRTable> selDimTableList = null; 
    private volatile Set<ZRTable> allTableSet = null;
    /**
     * Relation ids taken from the ZDBRelatedLookup rows, cached by getInvolvedRelIdsSet.
     */
    private Set<Long> involvedRelIds = null;
    /**
     * Relation id to join type, read from ZDBRelatedLookupJoinInfo under a lock on this.
     */
    private Map<Long,Integer> viewRelJoinInfo = null;
    /**
     * View-level join type, null until getViewRelJoinTypeInfo reads it.
     */
    private Integer viewJoinType = null;
    /**
     * Source of every configuration DataObject used here; created by fetchConfig from the view id,
     * or by getConfigFromDO from a supplied DataObject.
     */
    public AnalysisViewConfigDOFetcher doFetcher; 
    /**
     * Tables of the selected measure columns, one entry per view column instance row.
     */
    private volatile List<ZRTable> aggSelColTableList;
    /**
     * Tables of the selected non-measure columns, one entry per view column instance row.
     */
    private volatile List<ZRTable> dimSelColTableList;
    /**
     * Measure tables followed by dimension tables of the selected columns; fetchInvolvedTableList
     * assigns it last and tests it as its done flag.
     */
    private volatile List<ZRTable> allSelColTableList;
    /**
     * Table object ids of the selected columns, read from index 9 of each field instance's first
     * column detail.
     */
    private volatile Set<Long> allSelColTableObjIdList;

    /**
     * tablesVsPathMap maps "FROM_TABLE_TO_TABLE" to the ordered relations of a path, and
     * setPathDataInMap stores only paths whose relations are all active.
     */
    private static Logger logger = Logger.getLogger(AnalysisViewConfig.class.getName());    private Map<String,List<ZAPathRelInfo>> tablesVsPathMap = new HashMap<String,List<ZAPathRelInfo>>();
    
    /**
     * The view column instance DataObject is cloned first so the three appends go into a copy
     * rather than into the fetcher's cached object; doFetcher must already exist, as this method
     * does not call fetchConfig.
     */
    public DataObject getVCIAndDependentDO() throws Exception{
        DataObject depDO = (DataObject) doFetcher.getViewColInstDO().clone();
        depDO.append(doFetcher.getMovingCalcDO());
        depDO.append(doFetcher.getShowTotalAsDO());
        depDO.append(doFetcher.getViewColExprDO());
        return depDO;
    }
    
    
    /**
     * Runs the ZAAnalysisViewDet query with this view id at most once per instance while it
     * returns a row, then serves the cached array.
     */
    public Object[] getAnalysisDetails() throws Exception {
        if (analysisDet == null) {
            String sql = SQLQueryAPI.getSQLString("ZAAnalysisViewDet",new Object[][]{{"OBJID",viewId}});
            analysisDet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(viewId));
        }
        return analysisDet;
    }

    /**
     * Returns {title, description}; either entry stays null when no matching ZAStringProp row
     * exists or when no string property DataObject is present.
     */
    public String[] getTitleNDescForChart() throws Exception {
        fetchConfig();
        String titNDesc[] = new String[]{null,null};
        DataObject strPropDo = doFetcher.getStringPropertyDO();
        if(strPropDo != null) {
            // Selects rows whose property name column (2) equals one of the two keys; comparator 0
            // is the equality test used throughout this class, and the value is in column 3.
            Criteria cr = new Criteria(new Column("ZAStringProp",2),"chart.description",0).or(new Criteria(new Column("ZAStringProp",2),"chart.title",0));
            Iterator<Row> ite = strPropDo.getRows("ZAStringProp",cr);
            while(ite.hasNext()) {
                Row row = ite.next();
                if(row.get(2).equals("chart.description")) {
                    titNDesc[1] = (String) row.get(3);
                } else if(row.get(2).equals("chart.title")) {
                    titNDesc[0] = (String) row.get(3);
                }
            }
        }
        return titNDesc;
    } 
    
    /**
     * Adds every non-null value found in column colIdx of the given table; the set drops duplicate
     * ids.
     */
    private void addColumnIds(HashSet unqColumns, DataObject data, String table, int colIdx) throws Exception {
        Iterator<Row> ite = data.getRows(table);
        while( ite.hasNext() ) {
            Row row = ite.next();
            if(row.get(colIdx) != null){
                unqColumns.add(row.get(colIdx));
            }
        }
    }   
    
    /**
     * Adds a criteria row's column id (column 3) only when its criteria text (column 6) is
     * non-blank, so a row whose text is "  " contributes nothing.
     */
    private void addCriteriaColIds(HashSet unqColumns, DataObject data)  throws Exception {
            Iterator<Row> ite = data.getRows("ZACriteria");
            while( ite.hasNext() ) {
                Row row = ite.next();
                Object cr = row.get(6);
                if (cr != null && !cr.toString().trim().equals("")){
                        unqColumns.add(row.get(3));
                }
            }
    }   
    
    /**
     * Runs up to two lookups, skipping each when its id array is null or empty, and merges the
     * table ids into one set, so the returned order is unspecified and both arrays empty gives an
     * empty array.
     */
    public static Long[] getTableIds(Long colArray[], Long formulaArray[]) throws Exception {
        HashSet<Long> unqTblIds = new HashSet<Long>();      
        if(colArray != null && colArray.length > 0) {
            String sqlCol = SQLQueryAPI.getSQLString("ZAGetTabIdByColID",new Object[][]{{"COLUMNIDS",colArray}});
            appendResult(sqlCol, unqTblIds);
        }
        
        if (formulaArray != null && formulaArray.length > 0) {
            String sqlForm = SQLQueryAPI.getSQLString("ZAGetTabIdByFormulaId",
                    new Object[][] { { "FORMULAIDS", formulaArray } });
            appendResult(sqlForm, unqTblIds);
        }
        return (Long[]) unqTblIds.toArray(new Long[unqTblIds.size()]);
    }
    
    /**
     * Takes the first column of each result row and adds it to the shared set, collapsing repeats.
     */
    private static void appendResult(String sql, Set<Long> unqTblIds) throws Exception {
        ArrayList<Long> tableIds = SQLQueryAPI.getAsList(sql,1,null);
        Iterator<Long> iteTbl = tableIds.iterator();
        while (iteTbl.hasNext()) {
            Long tblId = iteTbl.next();
            unqTblIds.add(tblId);
        }
    }

    /**
     * Distinct column ids of the view's selected columns, filled once by getSelectColIds.
     */
    HashSet selColumns = null;
    
    /**
     * Reads column 3 (the column id) of each ZAViewColInst row; rows whose column id is null, such
     * as formula-based rows, add nothing.
     */
    public HashSet getSelectColIds() throws Exception  {
        if(selColumns == null) {
            fetchConfig();
            selColumns = new HashSet();
            addColumnIds(selColumns,doFetcher.getViewColInstDO(),"ZAViewColInst",3);
        }
        return selColumns;
    }
    
   /**
    * Distinct column ids of the criteria rows that hold non-blank criteria text, filled once by
    * getCriteriaColIds.
    */
   HashSet crColumns = null;
    
    public HashSet getCriteriaColIds() throws Exception  {
        if(crColumns == null) {
            fetchConfig();
            crColumns = new HashSet();
            addCriteriaColIds(crColumns,doFetcher.getCriteriaColsDO());
        }
        return crColumns;
    }
  
    /**
     * Distinct table ids of the objects related to this view, cached by getInvolvedTableIds.
     */
    Long[] involvedTableIds = null;
    
    /**
     * Each ZDBRelatedDBObject row gives an object id in column 2, which the relationship model
     * turns into a table id at index 1 of its table details; repeats collapse in the set.
     */
    public Long[] getInvolvedTableIds(ZDBRequest req) throws Exception {
        if (involvedTableIds == null) {
            fetchConfig();
            ZRRelationshipModel relModel = getRelationshipData(req);
            Iterator<Row> ite = doFetcher.getRelObjDO().getRows("ZDBRelatedDBObject");
            Set<Long> tableIds = new HashSet<Long>();
            while( ite.hasNext() ) {
                Row row = ite.next();
                Long objId = (Long) row.get(2);
                Long tblId = (Long) relModel.getTabDetByObjId(objId)[1];
                tableIds.add(tblId);
            }
            involvedTableIds = (Long[]) tableIds.toArray(new Long[tableIds.size()]);
        }
        return involvedTableIds;    
    }
    
    /**
     * This getter and the ones after it only trigger fetchInvolvedTableList when their field is
     * null; one call fills every list at once.
     */
    public List<ZRTable> getMeaTableList(ZDBRequest req) throws Exception {
        if(meaTableList==null) {
            fetchInvolvedTableList(req);
        }
        return meaTableList;
    }
    
    public List<ZRTable> getDimTableList(ZDBRequest req) throws Exception {
        if(dimTableList==null) {
            fetchInvolvedTableList(req);
        }
        return dimTableList;
    }
    
    public List<ZRTable> getFilterDimTableList(ZDBRequest req) throws Exception {
        if (filterDimTableList == null) {
            fetchInvolvedTableList(req);
        }
        return filterDimTableList;

    }
    
    
    public List<ZRTable> getSelDimTableList(ZDBRequest req) throws Exception {
        if(selDimTableList==null) {
            fetchInvolvedTableList(req);
        }
        return selDimTableList;
    }
    
    public Set<ZRTable> getAllTableSet(ZDBRequest req) throws Exception {
        if(allTableSet==null) {
            fetchInvolvedTableList(req);
        }
        return allTableSet;         
    }
    
    public List<ZRTable> getAggSelColTableList(ZDBRequest req) throws Exception {
        if(aggSelColTableList == null) {
            fetchInvolvedTableList(req);
        }
        return aggSelColTableList;      
    }
    
    public List<ZRTable> getDimSelColTableList(ZDBRequest req) throws Exception {
        if(dimSelColTableList == null) {
            fetchInvolvedTableList(req);
        }
        return dimSelColTableList;      
    }
    public List<ZRTable> getAllSelColTableList(ZDBRequest req) throws Exception {
        if(allSelColTableList == null) {
            fetchInvolvedTableList(req);
        }
        return allSelColTableList;      
    }

    public Set<Long> getAllSelColTableObjIdList(ZDBRequest req) throws Exception {
        if(allSelColTableObjIdList == null) {
            fetchInvolvedTableList(req);
        }
        return allSelColTableObjIdList;      
    }

   
    private void fetchTables(ZDBRequest req) throws Exception {
        if(!initialised) {
            fetchInvolvedTableList(req);
        }
    }
    
    
    /**
     * Starts from the first table that allTableSet's iterator yields; because it is a HashSet,
     * which table that is is unspecified, and an empty set makes next() throw
     * NoSuchElementException.
     */
    public Set<String> getRelatedTablesSet(ZDBRequest req) throws Exception{
        return AnalysisConfigUtil.getRelatedTablesSet(getAllTableSet(req).iterator().next().getTableName(), this.getGraphModel(req));
    }
    
    /**
     * Collects column 2 of each ZDBRelatedLookup row; the set is assigned to the field before it
     * is filled.
     */
    public Set<Long> getInvolvedRelIdsSet(ZDBRequest req) throws Exception{
        if(involvedRelIds == null) {
            involvedRelIds = new HashSet<Long>();
            fetchConfig();
            java.util.Iterator<Row> ite = doFetcher.getRelLookUpDO().getRows("ZDBRelatedLookup");
            while( ite.hasNext() ) {
                Row row = ite.next();
                involvedRelIds.add((Long) row.get(2));
            }
        }
        return involvedRelIds;  
    }
    
    /**
     * Double-checked under a lock on this: column 2 of each ZDBRelatedLookupJoinInfo row is the
     * relation id and column 3 its join type.
     */
    public Map<Long,Integer> getViewRelJoinInfo(ZDBRequest req) throws Exception{
        if(viewRelJoinInfo == null){
            synchronized(this){
                if(viewRelJoinInfo == null){
                    viewRelJoinInfo = new HashMap<Long,Integer>();
                    fetchConfig();
                    java.util.Iterator<Row> ite = doFetcher.getRelLookUpJoinInfoDO().getRows("ZDBRelatedLookupJoinInfo");
                    while( ite.hasNext() ) {
                        Row row = ite.next();
                        viewRelJoinInfo.put((Long) row.get(2), (Integer) row.get(3));
                    }
                }
            }
        }
        return viewRelJoinInfo; 
    }
    
    /**
     * When several ZAViewRelJoinTypeInfo rows exist, the last one read wins; with no rows the type
     * is stored and returned as 1.
     */
    public int getViewRelJoinTypeInfo() throws Exception{
        if(viewJoinType==null){
            synchronized(this){
                if(viewJoinType == null){
                    fetchConfig();
                    java.util.Iterator<Row> ite = doFetcher.getViewRelJoinInfoDO().getRows("ZAViewRelJoinTypeInfo");
                    while( ite.hasNext() ) {
                        Row row = ite.next();
                        viewJoinType = (Integer) row.get(2);
                    }
                }
            }
        }
        viewJoinType = viewJoinType != null ? viewJoinType : 1;
        return viewJoinType;
    }
    
    /**
     * Shared by all instances because it is static; fetchInvolvedTableList sets it when it
     * finishes.
     */
    private static volatile boolean initialised = false;
    /**
     * Walks the rows of ZAViewColInst, ZACriteria and ZAVMFilters through a ChartContext built on
     * the full analysis DataObject. It sorts each non-expression field's table into measure or
     * dimension lists, then publishes all lists. Example: a Y-axis SUM on Sales.Amount, an X-axis
     * Region.Name and a filter on Region.Name give meaTableList [Sales], selDimTableList [Region],
     * filterDimTableList [Region], aggSelColTableList [Sales] and dimSelColTableList [Region].
     */
    private synchronized void fetchInvolvedTableList(ZDBRequest req) throws Exception {
        // allSelColTableList is assigned last below, so a non-null value means every list has been
        // published and a second caller inside the lock returns at once.
        if(allSelColTableList != null) {
            return;
        }
        fetchConfig();
        DataObject config = getAnalysisDO(req);
        // The context turns each configuration row into a ZAFieldInstance that knows its column
        // metadata and whether it is an expression.
        ChartContext ctx = new ChartContext(req, config);
        List<ZRTable> meaTableList = new ArrayList<ZRTable>();
        List<ZRTable> dimTableList = new ArrayList<ZRTable>();
        List<ZRTable> filterDimTableList = new ArrayList<ZRTable>();
        List<ZRTable> selDimTableList = new ArrayList<ZRTable>();
        Set<ZRTable> allTableSet = new HashSet<ZRTable>();
        List<ZRTable> aggSelColTableList = new ArrayList<ZRTable>();
        List<ZRTable> dimSelColTableList = new ArrayList<ZRTable>();
        List<ZRTable> allSelColTableList = new ArrayList<ZRTable>();
        Set<Long> allSelColTableObjIdList = new HashSet<Long>();
        
        String[] tables = new String[]{"ZAViewColInst","ZACriteria","ZAVMFilters"};
        // Criteria and VM filter rows share the filter dimension list; only selected columns go to
        // selDimTableList.
        HashMap<String, List<ZRTable>> dimTablesMap = new HashMap<String, List<ZRTable>>();
        dimTablesMap.put("ZACriteria",filterDimTableList);
        dimTablesMap.put("ZAVMFilters",filterDimTableList);
        dimTablesMap.put("ZAViewColInst",selDimTableList);
        for(int i=0,il=tables.length;i<il;i++) {
            if(config.containsTable(tables[i])) {
            List<ZRTable> specificDimTableList = dimTablesMap.get(tables[i]);
                Iterator<Row> ite = config.getRows(tables[i]);
                while(ite.hasNext()) {
                    Row row = ite.next();
                    ZAFieldInstance fieldIns = ctx.getZAFieldInstance(row);
                    // Expression columns have no single underlying table, so they are left out of
                    // every list.
                    if(fieldIns.isExprCol()) {
                        continue;
                    }
                    // The table name is index 1 of the first column metadata entry; a new ZRTable
                    // is made per row, so the lists keep one entry per row.
                    String tableName = (String)fieldIns.getColMetaList().get(0)[1];
                    ZRColumn col = new ZRColumn(fieldIns);
                    if(col.isMeasure()) {
                        meaTableList.add(new ZRTable(tableName));
                    } else {
                        specificDimTableList.add(new ZRTable(tableName));
                    }
                    // Only selected columns feed the selected-column lists and the table object id
                    // set.
                    if(tables[i].equals("ZAViewColInst")) {
                        allSelColTableObjIdList.add((Long)fieldIns.getColDetails().get(0)[9]);
                        if(col.isMeasure()) {
                            aggSelColTableList.add(new ZRTable(tableName));
                        } else {                    
                            dimSelColTableList.add(new ZRTable(tableName));
                        }
                    } 
                }
            }
        }
        
        // Merges the per-source dimension lists into dimTableList, logging the whole map to the
        // request's extra log parameters when a list is null.
        Iterator<List<ZRTable>> ite = dimTablesMap.values().iterator();
        while(ite.hasNext()) {
            List<ZRTable> zrtblLst = ite.next();
            if(zrtblLst == null) {                
                RequestLogUtil.addToAddtnlLogParams(req, "DIMTABLESMAP ::" + dimTablesMap.toString());
            }
            dimTableList.addAll(zrtblLst);
        }
        
        allSelColTableList.addAll(aggSelColTableList);
        allSelColTableList.addAll(dimSelColTableList);  
        
        allTableSet.addAll(meaTableList);
        allTableSet.addAll(dimTableList);
        // Locals are built first and copied to the fields only at the end, so the getters see
        // either null or the finished lists.
        this.meaTableList = meaTableList;
        this.dimTableList = dimTableList;
        this.filterDimTableList = filterDimTableList;
        this.selDimTableList = selDimTableList;
        this.allTableSet = allTableSet;
        this.aggSelColTableList = aggSelColTableList;
        this.dimSelColTableList = dimSelColTableList;
        this.allSelColTableObjIdList = allSelColTableObjIdList;
        this.allSelColTableList = allSelColTableList;
        initialised = true;
    }
    
    /**
     * Same as fetchConfig() but also hands this view's column list to the request through
     * ViewConfigUtil.setColListToReq.
     */
    public void fetchConfig(ZDBRequest req)throws Exception{
        fetchConfig();
        ViewConfigUtil.setColListToReq(req, this);
    }
    
    public boolean isConfigFetched() {
        return configFetched;
    }
    /**
     * Double-checked locking on this: the volatile flag is set only after
     * processFetchedDataObjects succeeds. If processing throws, the flag stays false and the next
     * call builds a new fetcher and tries again.
     */
    public void fetchConfig() throws Exception {
        if(configFetched) {
            return;
        }
        synchronized (this) {
            if(configFetched) {
                return;
            }
            doFetcher = new AnalysisViewConfigDOFetcher(viewId);
            processFetchedDataObjects();
            configFetched = true;
        }
    }
    /**
     * The configuration of a view that is not saved yet, from its rows. Its details are built from
     * its parent (PARENTVIEWID), as those of a new view are.
     */
    public static AnalysisViewConfig getConfigFromDO(DataObject fullDo, long objId, ZDBRequest req) throws Exception {
        // The parent id comes from a required request parameter, and the parent's cached config
        // supplies the name, database and other inherited details.
        Long parentViewId = Long.valueOf(req.getRequiredParam("PARENTVIEWID"));
        ViewConfig pvc = ZDBCacheAPI.getConfig(parentViewId, req);
        Object[] viewDet = new Object[25];
        viewDet[0] = pvc.viewDet[0];
        viewDet[1] = pvc.viewDet[1];
        // Entries 2 and 15 both get the current time; the other slots left unset stay null.
        viewDet[2] = System.currentTimeMillis();
        viewDet[3] = 1;
        viewDet[4] = pvc.viewDet[4];
        viewDet[5] = objId;
        viewDet[6] = pvc.viewDet[6];
        // Entry 8 must be filled before processFetchedDataObjects, which casts it to Integer to
        // pick the view type; here it comes from column 5 of the supplied ZDBDBObject row.
        viewDet[8] = fullDo.getFirstRow("ZDBDBObject").get(5);
        viewDet[9] = parentViewId;
        viewDet[11] = req.getZUID();
        viewDet[15] = viewDet[2];
        AnalysisViewConfig avc = new AnalysisViewConfig();
        avc.viewId = objId;
        avc.viewDet = viewDet;
        avc.parentViewId = parentViewId;
        // The fetcher reads from the supplied rows instead of querying by view id.
        avc.doFetcher = new AnalysisViewConfigDOFetcher(fullDo);
        avc.processFetchedDataObjects();
        // Setting the flag directly stops a later fetchConfig call from replacing this fetcher
        // with one that loads the unsaved view by id.
        avc.configFetched = true;
        return avc;
    }

    /**
     * Process fetched metadata using DOFetcher.
     * @throws Exception
     */
    protected synchronized void processFetchedDataObjects() throws Exception {
        // Numbering the view column instances must come first, because the changeInstance calls
        // below and getOtherPropIndexes read vcInstMap.
        setVCInstMapValues(doFetcher.getViewColInstDO());
 
        // Throws if entry 8 of viewDet is null; types 2 and 3 get extra axis and multi-Y keys.
        int type = ((Integer) viewDet[8]).intValue();
        if (type == 2 || type == 3) {
            getOtherPropIndexes(doFetcher.getViewColInstDO());
        }
        
        // Rewrites instance references in ZAVCIProp column 3 through vcInstMap; property instances
        // are handled only when the property DataObject has a ZAPropertySet table.
        ZDBAnalysisUtil.changeInstance(doFetcher.getViewColInstPropDO().getRows("ZAVCIProp"),3, vcInstMap,false,doFetcher.getViewColInstPropDO());
        if (doFetcher.getPropDO().containsTable("ZAPropertySet")) { 
            ZDBAnalysisUtil.changeInstance(doFetcher.getPropInstanceDO().getRows("ZAPropInstance"),2, vcInstMap,true,doFetcher.getPropInstanceDO());
        }
        if (type == 3) {
            ZDBAnalysisUtil.changeInstance(doFetcher.getPivotCriteriaDO().getRows("ZAPVCritProp"),3, vcInstMap,false, doFetcher.getPivotCriteriaDO());
        }
        
        // Type 2 views also get their combo properties corrected on the full DataObject.
        if (type == 2) {
            ZDBAnalysisUtil.correctComboProps(doFetcher.getFullDO());
        }
        
        // Each processForIds call reads the column id from column 3 and the formula id from the
        // column given last: 17 for view columns, 13 for criteria, 21 for VM filters and 4 for
        // threshold instances. Ranking rows add column ids only.
        Set colIds = new HashSet();
        Set formulaIds = new HashSet();     
        ViewConfigUtil.processForIds("ZAViewColInst",doFetcher.getViewColInstDO(),colIds,formulaIds,3,17);
        ViewConfigUtil.processForIds("ZACriteria",doFetcher.getCriteriaColsDO(),colIds,formulaIds,3,13);
        ViewConfigUtil.processForIds("ZAVMFilters",doFetcher.getVMFilterDO(),colIds,formulaIds,3,21);
        ViewConfigUtil.processForIds("ZACriteriaRankingDetails",doFetcher.getRankingCriteriaColsDO(),colIds,3);

        //Threshold Instance support
        ViewConfigUtil.processForIds("ZATholdInst", doFetcher.getTholdPropDO(),  colIds, formulaIds, 3, 4);
        
        Long[] colIdArr = new Long[colIds.size()];
        colIds.toArray(colIdArr);                               
        Long[] formulaIdArr = new Long[formulaIds.size()];
        formulaIds.toArray(formulaIdArr);
        
        setPathDataInMap(doFetcher.getPathDO());
        
        // colIdTabObjIdMap maps each column id to its table object id and formulaParObjIdMap maps
        // each formula id to its parent object id; getConfigAsDiv and getFormulaConfigMap depend
        // on them.
        colIdTabObjIdMap = ViewConfigUtil.getColDetailsData(colIdArr,this);
        formulaParObjIdMap = ViewConfigUtil.getFormulaDetailsData(formulaIdArr, this);
            
    }
    
    /**
     * Returns a clone so callers can edit the DataObject without touching the cached base.
     */
    public DataObject getClonedBaseDo(ZDBRequest req)throws Exception {
    fetchConfig(req);
    return (DataObject)doFetcher.getBaseDO().clone();
    }
    
    public DataObject getClonedFullDO(ZDBRequest req) throws Exception {
        DataObject dao = getClonedBaseDo(req);
        return getFullDOFromBaseDO(dao, req);
    }
    
    /**
     * Appends clones onto the dao passed in and returns that same object, so the caller's
     * DataObject is changed in place. Widget tables are added only when a widget config exists.
     * Property and threshold tables are added only when property instances exist, and
     * conditional-format tables only when ZACondFormat rows exist. Every referenced formula's
     * config is appended last.
     */
    public DataObject getFullDOFromBaseDO(DataObject dao, ZDBRequest req) throws Exception{   
        fetchConfig(req);
        DataObject vciDataObj = (DataObject)doFetcher.getViewColInstDO().clone();
        dao.append(vciDataObj);
        dao.append((DataObject)doFetcher.getViewColInstGeoDetDO().clone());
        dao.append((DataObject)doFetcher.getShowTotalAsDO().clone());
        dao.append((DataObject)doFetcher.getViewColInstFuncDo().clone());
        dao.append((DataObject)doFetcher.getCriteriaColsDO().clone());
        dao.append((DataObject)doFetcher.getStringCriteriaDO().clone());
        dao.append((DataObject)doFetcher.getRankingCriteriaColsDO().clone());
        dao.append((DataObject)doFetcher.getLegendDetailsDO().clone());
        dao.append((DataObject)doFetcher.getLegendRangeDO().clone());
        dao.append((DataObject)doFetcher.getVMFilterDO().clone());
        dao.append((DataObject)doFetcher.getVMFilterRelCriteriaDO().clone());
        dao.append((DataObject)doFetcher.getChartPropertyDO().clone());
        dao.append((DataObject)doFetcher.getThemePropertyDO().clone());
        dao.append((DataObject)doFetcher.getPivotViewPropsDO().clone());
        DataObject zawDo = doFetcher.getWidgetConfigDO();
        if(zawDo != null ) {
           dao.append((DataObject)zawDo.clone()); 
           dao.append((DataObject)doFetcher.getWidgetPropertyDO().clone());
           dao.append((DataObject)doFetcher.getWidgetLayoutDO().clone());
           dao.append((DataObject)doFetcher.getWidgetKeyValueDO().clone());
        }
        dao.append((DataObject)doFetcher.getCSToViewDO().clone());
        dao.append((DataObject)doFetcher.getRangeDO().clone());
        DataObject propInstDo = doFetcher.getPropInstanceDO();
        if(propInstDo!=null){
            dao.append((DataObject)doFetcher.getPropDO().clone());
            dao.append((DataObject)propInstDo.clone());
            dao.append((DataObject)doFetcher.getDoublePropertyDO().clone());
            dao.append((DataObject)doFetcher.getStringPropertyDO().clone());
            dao.append((DataObject)doFetcher.getColorPropDO().clone());
            dao.append((DataObject)doFetcher.getFontPropDO().clone());
            dao.append((DataObject)doFetcher.getMultiValPropDO().clone());


            //Threshold Instance support
            dao.append((DataObject)doFetcher.getTholdPropDO().clone());
        }
        dao.append((DataObject)doFetcher.getMovingCalcDO().clone());
        dao.append((DataObject)doFetcher.getViewColExprDO().clone());   
        dao.append((DataObject)doFetcher.getCustomFormatDO().clone());
        dao.append((DataObject)doFetcher.getZACFMappingsDO().clone());
        DataObject alertDo =  doFetcher.getZRAlertDO();
        if(alertDo != null) {
            dao.append((DataObject)doFetcher.getZRAlertDO().clone());
        }
        DataObject condFormatDO = doFetcher.getCondFormatDO();
        if (condFormatDO.containsTable("ZACondFormat")) {
            dao.append((DataObject) doFetcher.getCondFormatDO().clone());
            // Conditional format details come from a cache keyed by viewDet entry 6, and are
            // appended only when that lookup returns a DataObject.
            DataObject formatDetailsDo = ZACondFormUtil.getAndSetCache((Long) viewDet[6], req); 
            if (formatDetailsDo != null) {
                dao.append((DataObject) formatDetailsDo.clone());
            }
            DataObject condListDo = doFetcher.getCondListDO();
            if (condListDo != null) {
                dao.append((DataObject) condListDo.clone());
            }
        }
        
        //MA
        DataObject zacfMAMappings = doFetcher.getZAVCMAMappingsDO();
        if(zacfMAMappings != null){
            dao.append((DataObject) zacfMAMappings.clone());
        }
        
        //Formula
        
        Map<Long, ZDBFormulaConfig> fcMap  = this.getFormulaConfigMap(req);
        Iterator<ZDBFormulaConfig> fcIte = fcMap.values().iterator();
        while(fcIte.hasNext()) {
            ZDBFormulaConfig fc  = fcIte.next();
            dao.append((DataObject) fc.getConfig().clone());
        }
        return dao;
    }

    /**
     * Starts from a new DataObject with clones of only the first ZDBDBObject and ZAAnalysisView
     * rows, then adds the full configuration plus the instance-property, pivot-criteria and
     * relationship tables.
     */
    public DataObject getAnalysisDO(ZDBRequest req) throws Exception {
        fetchConfig(req);
        DataObject dao = DataAccess.constructDataObject();      
        dao.addRow((Row)doFetcher.getBaseDO().getFirstRow("ZDBDBObject").clone());
        dao.addRow((Row)doFetcher.getBaseDO().getFirstRow("ZAAnalysisView").clone());
        DataObject finalDO = getFullDOFromBaseDO(dao, req);          
        finalDO.append((DataObject)doFetcher.getViewColInstPropDO().clone());
        if (doFetcher.getPivotCriteriaDO() != null) {
            finalDO.append((DataObject) doFetcher.getPivotCriteriaDO().clone());
        }
            
        // Runs on the DataObject as it stands here, before the four relationship DataObjects are
        // appended.
        ZDBAnalysisUtil.initializeVCInstMap(req, viewId, finalDO);
        finalDO.append((DataObject)doFetcher.getRelLookUpDO().clone());
        finalDO.append((DataObject)doFetcher.getRelLookUpJoinInfoDO().clone());
        finalDO.append((DataObject)doFetcher.getRelObjDO().clone());
        finalDO.append((DataObject)doFetcher.getViewRelJoinInfoDO().clone());
        return finalDO;
    }
    
    
    /**
     * Formula id to its formula config, filled once by getFormulaConfigMap.
     */
    private Map<Long, ZDBFormulaConfig> formulaConfigMap = new HashMap<Long, ZDBFormulaConfig>();
    
    /**
     * Set only after formulaConfigMap holds every formula, so the check outside the lock skips the
     * loading once it is done.
     */
    private boolean readFormula = false;
    /**
     * For each formula id in formulaParObjIdMap, gets the parent object's config from ZDBCacheAPI
     * and asks it for the formula's config; a view with no formulas ends with an empty map.
     */
    public Map<Long, ZDBFormulaConfig> getFormulaConfigMap(ZDBRequest req) throws Exception  {
        if (!readFormula) {
            synchronized (this) {
                if (!readFormula) {
                    fetchConfig();
                    Iterator<Long> formulaIdIterator = formulaParObjIdMap.keySet().iterator();
                    while (formulaIdIterator.hasNext()) {
                        Long formulaId = formulaIdIterator.next();
                        Long parObjId = formulaParObjIdMap.get(formulaId);
                        ViewConfig vc = ZDBCacheAPI.getConfig(parObjId, req);
                        ZDBFormulaConfig fc = vc.getFormulaConfig(formulaId,req);
                        formulaConfigMap.put(formulaId, fc);
                    }
                    readFormula = true;
                }
            }
        }
        return formulaConfigMap;

    }

    public String getAnalysisProps(ZDBRequest req) throws Exception {
        getAnalysisDetails();
        ((Integer)viewDet[8]).intValue();
        // analysisDet entries 1 and 2 hold the graph type and sub graph type; the other entries
        // feed the attributes written below.
        String gt  = (String)analysisDet[1];
        String sgt = (String)analysisDet[2];
                
        // For COMBO charts with a CUSTOM, BAR or SBR subtype, the subtype is rebuilt from the best
        // chart for the full configuration. For example "BAR" calls constructComboSubGraphType
        // with isCustom false and sends its result as both userSubGrpSel and subGraphType.
        if(gt.equals("COMBO")&&(sgt.equals("CUSTOM") || sgt.equals("BAR") || sgt.equals("SBR"))) {
            DataObject dao = getClonedFullDO(req);
            ChartContext ctx = ZDBAnalysisUtil.getBestChart(dao,req);
            boolean isCustom = sgt.equals("CUSTOM")?true:false;
            sgt = ZAChartConfigUtil.constructComboSubGraphType(ctx,isCustom);
        }
        
        this.viewJoinType  = this.getViewRelJoinTypeInfo();
        StringBuilder strBuf = new StringBuilder();
        ZDBExtendedAppendable out = new ZDBExtendedAppendable(strBuf);
        // Null title, description and legend title are written as empty strings; the other values
        // are passed to attr as they are.
        String title = (String)(analysisDet[3]==null?"":analysisDet[3]);
        String desc = (String)(viewDet[10]==null?"":viewDet[10]);
        String legendTitle = (String)(analysisDet[5]==null?"":analysisDet[5]);
        out.attr("displayName",viewDet[1]).attr("objId",viewId).attr("dbId",viewDet[6]).attr("parentViewId",analysisDet[0]).attr("graphType",gt).attr("userGrpSel",gt).attr("userSubGrpSel",sgt).attr("subGraphType",sgt).attr("TITLE",title).attr("DESCRIPTION",desc).attr("MERGE",analysisDet[4]).attr("legendTitle",legendTitle).attr("legendPos",analysisDet[8]).attr("legendTitleModified",analysisDet[7]).attr("legendFilter",analysisDet[6]).attr("joinType",viewJoinType);
        
        return out.out.toString();
    }
    
    /**
     * colMappings[i] is the index in the source array for target column i, and -1 leaves that
     * column unset. For example {2,-1,0} with source {a,b,c} sets column 0 to c and column 2 to a.
     */
    public void addRows(DataObject dao, List<Object[]> rows, String tableName, int colMappings[]) throws Exception {
        for (Object[] row :  rows) {
            Row r = new Row(tableName);
            for (int i = 0; i < colMappings.length; i++) {
                if (colMappings[i] != -1) {
                    r.set(i,row[colMappings[i]]);
                }
            }
            dao.addRow(r);
        }
    }

    @Override
    protected ViewConfig getCopyInstance() {
        return new AnalysisViewConfig();
    }
    
    /**
     * Reads the column's metadata from its table's cached config and maps the subtype at index 8
     * to an add-on type.
     */
    private String getAddonType(Long tableObjId,Long colId,ZDBRequest req) throws Exception {
        Object[] colMetaData =  ZDBCacheAPI.getConfig(tableObjId, req).getColMetaModelByColId(colId);
        return getAddOnType(((Number)colMetaData[8]).intValue(),colMetaData);
    }
    /**
     * Codes 1 and 4 give CATEGORICAL, 2 gives NUMBER, and 3 and 11 give ABSDATECATEGORICAL. Codes
     * 7 and 9 defer to the code at index 9, so that nested code must be one of the directly mapped
     * ones. For example 7 with index 9 equal to 2 returns NUMBER, and any other code throws a
     * RuntimeException.
     */
    private String getAddOnType(int subType, Object[] colMetaData) {
        switch (subType) {
            case    1:
                  return "CATEGORICAL";
            case    2:
                return "NUMBER";
            case 3:
                  return "ABSDATECATEGORICAL";
            case 4:
                  return "CATEGORICAL";
            case 7:
                  return getAddOnType(((Number)colMetaData[9]).intValue(),null);
            case 9:
                  return getAddOnType(((Number)colMetaData[9]).intValue(),null);
            case 11:
                return "ABSDATECATEGORICAL";
            default:
                throw new RuntimeException("unsupported meta type "+subType);
        }
    }
    
    /**
     * Numbers the ZAViewColInst rows 1, 2, 3 in iteration order and writes that number into column
     * 10 of the fetcher's own row. Row ids 501 and 502 give "501" to "1" and "502" to "2".
     */
    protected void setVCInstMapValues(DataObject dao) throws DataAccessException {
        Iterator<Row> itr = dao.getRows("ZAViewColInst");
        Integer i = 1;
        while(itr.hasNext()) {
            Row row = itr.next();
            String instKey = i.toString();
            row.set(10, i);
            vcInstMap.put(((Long)row.get(1)).toString(),instKey);
            i++;
        }
    }

    /**
     * For each ZDBPath row, gathers its relations in iteration order, each with the set of date
     * operations stored in column 3 of ZDBPathRelDateOperation. The whole path is dropped as soon
     * as one relation's ZDBTableRelInfo column 8 is 0.
     */
    private void setPathDataInMap(DataObject dao) throws Exception{
        Iterator<Row> itr = dao.getRows("ZDBPath");
        
        while(itr.hasNext()) {
            Row row = itr.next();
            Long pathId = (Long) row.get("ID");
            
            // Key format shared with getPathForTables, for example "12_34" for FROM_TABLE 12 and
            // TO_TABLE 34.
            String key = row.get("FROM_TABLE").toString()+"_"+ row.get("TO_TABLE").toString();
            
            Criteria pathCriteria = new Criteria(new Column("ZDBPath", "ID"), pathId, 0);
            Iterator relIt = dao.getRows("ZDBRelationsInPath", pathCriteria);
            List<ZAPathRelInfo> path = new ArrayList<ZAPathRelInfo>();
            Boolean activePath = true;
            while (relIt.hasNext()) {
                Row relRow = (Row) relIt.next();
            
                Long relId = (Long) relRow.get(2);
                
                Criteria pathRelCriteria = new Criteria(new Column("ZDBPathRelDateOperation", "RELATIONID"), relId, 0).and(new Criteria(new Column("ZDBPathRelDateOperation", "PATHID"), pathId, 0));
                Iterator dateIte = dao.getRows("ZDBPathRelDateOperation", pathRelCriteria);
                
                Set<String> dateOperation = new HashSet<String>();
                
                while(dateIte.hasNext()) {
                    dateOperation.add((String)((Row)dateIte.next()).get(3));
                }
                
                path.add(new ZAPathRelInfo(relId,dateOperation));
                
                Row relInfoRow = dao.getRow("ZDBTableRelInfo", relRow);
                if(((Integer)relInfoRow.get(8)) == 0) {        
                    activePath = false;
                    break;
                }
            }
            if (activePath) {
                tablesVsPathMap.put(key, path);
            }
        }
    }
    
    /* Adds instance keys for the X and Y axis columns and, when several Y axis
     * instances share the same operation, maps their combined generated keys
     * to their combined instance reference keys.
     */
    private void getOtherPropIndexes(DataObject dao) throws DataAccessException, Exception {
        
        Iterator<Row> zaViewRows = dao.getRows("ZAViewColInst");
        while(zaViewRows.hasNext()){
            Row zaViewColInstRow = zaViewRows.next();
            // Rows with a column id whose view type is XAXIS or YAXIS get a key that maps to
            // itself, for example "12_SUM_YAXIS".
            if(zaViewColInstRow.get(3) != null && ((zaViewColInstRow.get(7).toString().equals("XAXIS")) || (zaViewColInstRow.get(7).toString().equals("YAXIS")))){ 
            vcInstMap.put(zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString() + "_" + zaViewColInstRow.get(7).toString(), zaViewColInstRow.get(3).toString()+"_"+zaViewColInstRow.get(4).toString() + "_" + zaViewColInstRow.get(7).toString());
            }
        }
        
        // The "static" marker is stored at the end, so the NEG and multi-Y keys are built once per
        // map while the loop above runs on every call.
        if(vcInstMap.containsKey("static")) {
        return;
        }       
        HashMap<String, ArrayList<String>> multiYIndex = new HashMap<String, ArrayList<String>>();
        // Entry 0 holds the X row and entry 1 holds either one Y row or a List of Y rows, which is
        // why the length is worked out from its type.
        Object[] dataArray = ZDBAnalysisUtil.getDOAsArray(dao);
        int yRowsLen = 0;
        List<Row> yRows = new ArrayList<Row>();
        
        if ((dataArray[1] != null) && (dataArray[1] instanceof List)) {
            yRows = (List<Row>) dataArray[1];
            yRowsLen = yRows.size();
        } else if (dataArray[1] != null) {
            yRowsLen = 1;
        }
        
        // With only an X row, or no X row and one Y row, maps "NEG" plus the row id to "-" plus
        // its reference key; if row 77 has reference key 2, this stores "NEG77" to "-2".
        if ((dataArray[1] == null) && (dataArray[0] != null)) {
            Row xRow = (Row) dataArray[0];
            String genKey = ((Long) xRow.get(1)).toString();
            String instKey = "-" + ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey);
            vcInstMap.put("NEG" + genKey, instKey);
        } else if ((dataArray[0] == null) && (yRowsLen == 1)) {
            Row yRow = (Row) dataArray[1];
            String genKey = ((Long) yRow.get(1)).toString();
            String instKey = "-" + ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey);
            vcInstMap.put("NEG" + genKey, instKey);
        }
        
        // Runs only with more than one Y row, grouping row ids and reference keys by operation
        // string. For example, rows 10, 11 and 12 with operations SUM, SUM and AVG and reference
        // keys 1, 2 and 3 give "10,11" to "1,2" and "12" to "3".
        for (int i = 0; (i < yRowsLen) && (yRowsLen > 1); i++) {
            Row yRow = yRows.get(i);
            String oprString = ZDBAnalysisUtil.getOprString(yRow);
            String genKey = ((Long) yRow.get(1)).toString();
            
            if (multiYIndex.containsKey(oprString)) {
                ArrayList vciInstKey = (ArrayList) multiYIndex.get(oprString);
                vciInstKey.set(0, vciInstKey.get(0) + "," + genKey);
                vciInstKey.set(1, vciInstKey.get(1) + "," + ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey));
                multiYIndex.put(oprString, vciInstKey);
            } else {
                ArrayList vciInstKey = new ArrayList(2);
                vciInstKey.add(0,genKey);
                vciInstKey.add(1, ZDBAnalysisUtil.getVCIInstRefKey(vcInstMap, genKey));
                multiYIndex.put(oprString, vciInstKey);
            }
        }
        
        
        Iterator<String> multiYIndexType = multiYIndex.keySet().iterator();
        while(multiYIndexType.hasNext()){
            String mapKey = multiYIndexType.next();
            ArrayList<String> vciInstKey = multiYIndex.get(mapKey);
            vcInstMap.put(vciInstKey.get(0),vciInstKey.get(1));
        }
        
        vcInstMap.put("static","static");    
      }

    /**
     * Renders the view as HTML: one div per view column instance, widget divs when a widget config
     * exists, one div per criteria row, and a hidden div holding the chart configuration as
     * escaped JSON. It makes three passes over a clone of the view column instances. The first
     * builds numbered display names, the second parses view formulas using those names, and the
     * third writes the attributes.
     */
    public String getConfigAsDiv(ViewConfig parConfig, int permsArr[], ZDBRequest req) throws Exception {
        fetchConfig();
        StringBuilder buf = new StringBuilder(1000);
        ZDBExtendedAppendable out = new ZDBExtendedAppendable(buf);
        
        JSONObject curListProp = new JSONObject();
        
        ZRRelationshipModel relModel = getRelationshipData(req);                    
        DataObject vciDo = doFetcher.getViewColInstDO();
        // Alerts that use each view column, keyed by view column id, attached to that column's div
        // as ALERTDETS.
        Map<Long,JSONArray> viewColIdsVsAlertIds = AlertUtil.getAlertDBForUsedViewColIds(this, req);
        DataObject tempDo = (DataObject) vciDo.clone();
        int type = (Integer)viewDet[8];
        
        
        HashMap<Long,String> vcNames = new HashMap<Long,String>();
        HashMap<Long,String> instVcNames = new HashMap<Long,String>();
        HashMap<Long,HashMap<String,Object>> exprInfo = new HashMap<Long,HashMap<String,Object>>();
        HashMap<Long,HashSet<String>> vcInstVsExprs = new HashMap<Long,HashSet<String>>();
        int i = 0;
        Iterator ite = tempDo.getRows("ZAViewColInst");
        
        while(ite.hasNext()){
            Row vci = (Row)ite.next();
            Long colIdx = (Long)vci.get("ID");
            Long idx = (Long) vci.get(3);
            Long formulaId = (Long) vci.get(17);
            // The view type string's hash code is compared with the YAXIS, XAXIS, GROUP, TEXTAXIS
            // and SIZEAXIS constants.
            int viewType = ((String) vci.get(7)).hashCode();
            // Which axes count depends on the view type, and only counted rows advance i. For type
            // 4 with rows GROUP, XAXIS and YAXIS, GROUP is 1, XAXIS is skipped and YAXIS is 2.
            if((type==2 && (viewType == YAXIS|| viewType == XAXIS|| viewType == GROUP|| viewType == TEXTAXIS|| viewType == SIZEAXIS)) || (type==3 && (viewType == TEXTAXIS || viewType == YAXIS || viewType == XAXIS)) || (type==4 && (viewType == GROUP || viewType == YAXIS))){
                i++;
                
                if((formulaId == null) && (idx!=null)){
                    Long tabObjId = colIdTabObjIdMap.get(idx);
                    Object[] tabDet = relModel.getTabDetByObjId(tabObjId);
                    Long tabId = (Long) tabDet[1];
                    ViewConfig tabConfig = relModel.getViewConfigByTableId(tabId,req);
                    Object[] viewColDet = tabConfig.viewColsMap.get(idx);
                    String instKey = ZDBAnalysisUtil.generateKey(vci);
                    // Names are quoted for the expression parser, for example "\"1. Sales\"" and,
                    // in the instance form, the generated instance key in place of the number.
                    String str = "\""+i+". "+(String)viewColDet[2]+"\"";
                    vcNames.put(colIdx, str);
                    String instStr = "\""+instKey+". "+(String)viewColDet[2]+"\"";
                    instVcNames.put(colIdx, instStr);                   
                }else if(formulaId != null ){
                    Map<Long,  ZDBFormulaConfig> fcMap   = this.getFormulaConfigMap(req);
                    ZDBFormulaConfig fc = fcMap.get(formulaId);
                    String instKey = ZDBAnalysisUtil.generateKey(vci);
                    vcNames.put(colIdx,"\""+i+". "+fc.getDisplayColName()+"\"");
                    String instStr = "\""+instKey+". "+fc.getDisplayColName()+"\"";
                    instVcNames.put(colIdx, instStr);
                }
            }
        }
        
        
        // Must run after the naming pass and before the output pass: parseViewCols reads vcNames
        // and instVcNames and fills vcInstVsExprs, which the third pass reads.
        Iterator ite1 = tempDo.getRows("ZAViewColInst");
        while(ite1.hasNext()){
            Row vci = (Row) ite1.next();
            Long colIdx = (Long) vci.get("ID");
            Row vcExpr =  (ZDBDoUtil.getFirstRow("ZAViewColExpr",2,colIdx,doFetcher.getViewColExprDO()));
            if(vcExpr != null){
                String expr = (String) vcExpr.get(4);
                StringBuilder parsedStr = new StringBuilder();
                StringBuilder parsedInstStr = new StringBuilder();
                ArrayList<Object> parsedInfo = ZAExprAggrOperation.parseViewCols(vci,expr, vcNames,instVcNames,vcInstVsExprs);
                ArrayList<String> parsedExprTree = (ArrayList<String>) parsedInfo.get(0);
                ArrayList<String> parsedInstExprTree = (ArrayList<String>) parsedInfo.get(1);
                for(String sd : parsedExprTree ){
                    parsedStr.append(sd);
                }
                for(String sd : parsedInstExprTree){
                    parsedInstStr.append(sd);
                }   
                HashMap<String,Object> exprList = new HashMap<String,Object>();
                exprList.put("VIEWCOLEXPRID", vcExpr.get(1));  
                exprList.put("viewinstformula", parsedInstStr.toString());
                exprList.put("viewformulasubtype",vcExpr.get(3));  
                exprList.put("viewformula", parsedStr.toString());
                exprList.put("OPERATION", "VIEWFORMULA");
                exprList.put("DISPLAY_NAME",vci.get(16));
                // Keyed by the expression row's own id (column 1), which the third pass uses to
                // find these attributes again.
                exprInfo.put((Long) vcExpr.get(1), exprList);
            }
        }   
        
        Iterator ite2 = tempDo.getRows("ZAViewColInst");
        while(ite2.hasNext()){
            Row vci = (Row)ite2.next();
            Long colIdx = (Long)vci.get("ID");
            DataObject vcipDo = doFetcher.getViewColInstPropDO();
            Row row = ZDBDoUtil.getFirstRow("ZAVCIProp",1,colIdx,vcipDo);
            Row vcip = null;
            if(row != null) {
                vcip = vcipDo.getRow("ZAVCIProp", row);
            }
            JSONObject curPropEl = new JSONObject();
            Row cstov = ZDBDoUtil.getFirstRow("ZACSToView",2,colIdx,doFetcher.getCSToViewDO());
            Long idx = (Long) vci.get(3);
            Long formulaId = (Long) vci.get(17);
            String addonType = (String) vci.get(6);
            out.a("\n<div ");
            JSONArray alertDets = viewColIdsVsAlertIds.get(vci.get(1));
            out.attr("VCID", vci.get(1));
            out.attr("ALERTDETS", alertDets);
            HashSet<String> depExprNames = vcInstVsExprs.get(colIdx);
            // Joins the names of the view formulas that depend on this column with a trailing
            // comma, for example "A,B," in set iteration order.
            if(depExprNames != null && !depExprNames.isEmpty()){
                String expr = "";
                for(String str: depExprNames){
                    expr+=str+",";
                }
                out.attr("VIEWFORMULALIST",expr);
            }
            Row showTotalsAsRow = ZDBDoUtil.getFirstRow("ZAShowTotalAsInst",2,colIdx,doFetcher.getShowTotalAsDO());
            if(showTotalsAsRow != null){
                out.attr("SHOWTOTALASIDX",showTotalsAsRow.get(1)).attr("SHOWTOTALASTYPE",showTotalsAsRow.get(3));
                // A show-total-as row without a function code is reported as ACTUAL.
                String funcCode = (showTotalsAsRow.get(4) != null)?((String)showTotalsAsRow.get(4)):"ACTUAL";
                out.attr("SHOWTOTALASFUNC",funcCode);
                if(showTotalsAsRow.get(5) != null) {
                    out.attr("SHOWTOTALASFORMULA",showTotalsAsRow.get(5));
                }
            }
            // A plain column is resolved through its table: colIdTabObjIdMap gives the table
            // object id, the relationship model gives the table config, and viewColsMap gives the
            // column details.
            if((formulaId == null) && (idx!=null)){
                Long tabObjId = colIdTabObjIdMap.get(idx);
                Object[] tabDet = relModel.getTabDetByObjId(tabObjId);
                Long tabId = (Long) tabDet[1];
                ViewConfig tabConfig = relModel.getViewConfigByTableId(tabId,req);
                Object[] viewColDet = tabConfig.viewColsMap.get(idx);
                String op = (String) vci.get(4);
                out.attr("ORIGDATATYPE", viewColDet[6]);
                // The geo role comes from the column's own metadata when it is a geo column,
                // otherwise from its ZRVCGeoDetails row. With no role, the operation is replaced
                // by the default for the column's meta types.
                if("GEO".equals(op)) { 
                    Integer role = null;
                    if (ZRMapUtil.isColGeo(viewColDet)) {
                       role = ZRMapUtil.getGeoRole(tabConfig, idx);
                        } else {
                        Row geoDet = ZDBDoUtil.getFirstRow("ZRVCGeoDetails", 1, vci.get(1), doFetcher.getViewColInstGeoDetDO());
                        if (geoDet != null) {
                            role = (Integer) geoDet.get(2);
                        }
                    }
                    op = role == null ? ZRMapUtil.getDefOpByMetaType((String) vci.get(6), (String) vci.get(5)) : op;
                    out.attr("GEOROLE", role);
                }
                // The parent table's display name is only sent when the view uses relations.
                if(relModel.getActualRelationList().isEmpty()){
                    out.attr("COLUMN_ID",viewColDet[0]).attr("PARENT_OBJ_ID",tabObjId).attr("FIELD_COL_TYPE",100).attr("DISPLAY_NAME",viewColDet[2]).attr("OPERATION", op);
                }else{
                    out.attr("COLUMN_ID",viewColDet[0]).attr("PARENT_OBJ_ID",tabObjId).attr("FIELD_COL_TYPE",100).attr("DISPLAY_NAME",viewColDet[2]).attr("PARENT_DISPNAME",tabDet[2]).attr("OPERATION", op);
                }
                // The add-on type from the column metadata replaces the one stored in the instance
                // row.
                addonType = getAddonType((Long) tabDet[3], (Long)viewColDet[0],  req);
            }else if(formulaId != null ){
                Map<Long,  ZDBFormulaConfig> fcMap   = this.getFormulaConfigMap(req);
                Long parObjId = this.formulaParObjIdMap.get(formulaId);
                ZDBFormulaConfig fc = fcMap.get(formulaId);
                out.attr("COLUMN_ID",fc.getViewColId()).attr("DISPLAY_NAME",fc.getDisplayColName()).attr("PARENT_OBJ_ID",parObjId).attr("COLUMNNAME",ZAVMFilterUtil.getColName(viewId, null, fc.getViewColId() , parObjId  , req)).attr("ORIGDATATYPE",fc.getOrigViewCol()[6]);
                // System formulas report their own operation and data type; other formulas are
                // sent as a SUM over the placeholder column C_DUMMY.
                if(fc.isSysFormula()) {
                    out.attr("FIELD_COL_TYPE",100).attr("OPERATION", fc.getFormulaOp().getOperation());
                    addonType = fc.getColDataType();
                }else {   
                    out.attr("FIELD_COL_TYPE",0).attr("OPERATION", "SUM").attr("DBCOLNAME", "C_DUMMY");                    
                }
          }      
          String viewType = (String) vci.get(7);
          // LATLNG columns are reported to the client as YAXIS.
          viewType = viewType.equals("LATLNG") ? "YAXIS" : viewType;
          String instKey = ZDBAnalysisUtil.generateKey(vci);
          Row viewColFuncRow =  ZDBDoUtil.getFirstRow("ZAViewColFunc",2,colIdx,doFetcher.getViewColInstFuncDo());
          // All function fields stay null when the column has no ZAViewColFunc row.
          Object baseField = (viewColFuncRow != null) ? viewColFuncRow.get(3):null;
          Object baseFieldFun = (viewColFuncRow != null) ? viewColFuncRow.get(4):null;
          Object baseFieldPos = (viewColFuncRow != null) ? viewColFuncRow.get(5):null;
          Object subFunc = (viewColFuncRow != null && viewColFuncRow.get(6) != null )? viewColFuncRow.get(6):null;
          Object level = (viewColFuncRow !=null && viewColFuncRow.get(7) != null )?viewColFuncRow.get(7):null;
          out.attr("DTYPE",vci.get(5)).attr("ADDONTYPE",addonType).attr("VIEWTYPE", viewType).attr("SHOWVALUEAS",vci.get(11)).attr("BASEFIELD",baseField).attr("BASEFIELDFN",baseFieldFun).attr("BASEFIELDPOS",baseFieldPos).attr("SHOWSUMMARY",vci.get(15)).attr("SHOWROWSUMMARY",vci.get(18)).attr("SUBFUNC",subFunc).attr("LEVEL",level);
          curPropEl.put("PVTCOLUMNNAME", vci.get(16));
          Row mcRow = ZDBDoUtil.getFirstRow("ZAMovingCalc",2,colIdx,doFetcher.getMovingCalcDO());
          if(mcRow != null){
            out.attr("PREV",mcRow.get(3)).attr("NEXT",mcRow.get(4)).attr("CENTERCB",mcRow.get(6)).attr("NULLCB",mcRow.get(5)).attr("TYPEOFCALC",mcRow.get(7));
          }
          Row vcExpr = ZDBDoUtil.getFirstRow("ZAViewColExpr",2,colIdx,doFetcher.getViewColExprDO());
          if(vcExpr != null){
              Long vcExprId = (Long)vcExpr.get(1);
              // The same lookup found this expression in the second pass, so its attributes are
              // already in exprInfo.
              HashMap<String,Object> hm = exprInfo.get(vcExprId);
              for (Map.Entry<String, Object> entry: hm.entrySet()) {
                  out.attr(entry.getKey(), entry.getValue());
              }
            }
            if(cstov != null) {
                out.attr("CUSTOMBASEID",cstov.get(1));
            }
            if(vcip != null) {
                String criteria = (String)vcip.get(3);
                out.attr("SORTTYPE",vcip.get(2)).attr("SORTCRITERIA",criteria).attr("COLSIZE",vcip.get(4));
            }
            Row range = doFetcher.getRangeDO().getRow("ZARange", vci);
            if(range != null) {
                // The range size is sent with trailing decimal zeros removed by
                // ZAMathUtil.remDecimalZero.
                out.attr("RANGESIZE",ZAMathUtil.remDecimalZero((Double)range.get(2)));
            }
            Row mulyCombo = vciDo.getRow("ZAComboMultiY",vci);
            if(mulyCombo != null) {
                curPropEl.put("COMBOTYPE",mulyCombo.get(2));
                curPropEl.put("CHARTSTYLE",mulyCombo.get(3));   
            }
            out.a("></div>");
            // Per-instance properties keyed by the generated instance key, later sent inside
            // chartConfig.
            curListProp.put(instKey, curPropEl);
        }
        DataObject zawDo = doFetcher.getWidgetConfigDO();
        if(zawDo!=null) { 
            out.a("\n<div ").attr("configtype","ZAWidgetConfig").a(">");
            Iterator ite3 = zawDo.getRows("ZAWidgetConfig");
            while(ite3.hasNext()) {
               Row row =   (Row) ite3.next();
               out.a("\n<div ");
                out.attr("CINFOKEY", "SHOWVALUEAS").attr("POSITION",row.get(3)).attr("POSITIONKEY", row.get(4)).attr("VALUE",row.get(5));
                out.a(">");            
                   
                   // Only property rows whose column 1 matches this widget config row's id (column
                   // 1) are nested inside its div.
                   Criteria criteria = new Criteria(new Column("ZAWidgetProperty",1),row.get(1),0); 
                   Iterator itep = doFetcher.getWidgetPropertyDO().getRows("ZAWidgetProperty",criteria);                
                   
                   while(itep.hasNext()) {
                       Row propRow = (Row)itep.next();                               
                       String fontFamily = (String)propRow.get(2); 
                       out.a("\n<div ");
                       out.attr(" CINFOKEY", "SETTINGS").attr("FONTNAME",fontFamily).attr("FONTSIZE",propRow.get(3)).attr("FONTSTYLE",propRow.get(4)).attr("COLOR", propRow.get(5)).attr("TEXTALIGN", propRow.get("TEXTALIGN"));
                       out.a(">\n</div>");
                   }
                   out.a("\n</div>");
            }
            Iterator ite4 = doFetcher.getWidgetKeyValueDO().getRows("ZAWidgetKeyValue");
            while(ite4.hasNext()) {
                Row row =   (Row) ite4.next();
                out.a("\n<div ");
                out.attr("CINFOKEY", "KEYVALMAP").attr("key",row.get(2)).attr("val", row.get(3));
                out.a(">\n</div>");        
            }
            Iterator ite5 = doFetcher.getWidgetLayoutDO().getRows("ZAWidgetLayout");
            while(ite5.hasNext()) {
                Row row =   (Row) ite5.next();
                out.a("\n<div ");
                out.attr("CINFOKEY", "ROOT").attr("LAYOUT", row.get(2));
                out.a(">\n</div>");
            }
            out.a("\n</div>");
        }
        Iterator ite3 = doFetcher.getCriteriaColsDO().getRows("ZACriteria");
        while (ite3.hasNext()) {
            Row ccl = (Row) ite3.next();
            Long id = (Long) ccl.get(1);
            Long colId = (Long)ccl.get(3);
            Long formulaId = (Long) ccl.get(13);
            // Reads entries 17 and 19 of the caller's permission array for each criteria row.
            boolean hasModifyDesignOrCreateChildPerm = hasModifyDesignOrCreateChildPerm(permsArr);
            out.a("\n<div");
            if((formulaId == null) && (colId!=null)){
                Long tabObjId = colIdTabObjIdMap.get(colId);
                Object[] tabDet = relModel.getTabDetByObjId(tabObjId);
                Long tabId = (Long) tabDet[1];
                ViewConfig tabConfig = relModel.getViewConfigByTableId(tabId,req);
                Object[] criteriaDet = tabConfig.viewColsMap.get(colId);
                // When the cached table config lacks the column, or the zdb.clear.cache.hack.za
                // setting is "true", drops the table from both caches and refetches it. The drop
                // is logged as a FORCEFUL_CACHE_DROP exception without throwing. If the column is
                // still missing, the view is dropped from cache and a REFRESH_BROWSER error is
                // thrown.
                if (criteriaDet == null  || "true".equals(ZDBGlobalSettings.get("zdb.clear.cache.hack.za", "false")))  {
                    RequestLogUtil.addToAddtnlLogParams(req,"getConfigAsDiv EXTRA PARAMS@ VIEWCOLSMAP:" +tabConfig.viewColsMap.keySet()+ "_________TABLEOBJID:" +tabObjId+ "________COLID:" +colId); 
                    ZDBCacheAPI.removeFromCache(tabObjId, req);
                    ZDBCacheAPI.clearFromRequestCache(tabObjId,req);
                    ZAVMFilterUtil.logTableModifiedTime(tabObjId,req);
                    tabConfig = relModel.getViewConfigByTableId(tabId,req); 
                    criteriaDet = tabConfig.viewColsMap.get(colId);   
                    RequestLogUtil.addToAddtnlLogParams(req,"VIEWCOLSMAP AFTER FETCH :"+tabConfig.viewColsMap.keySet());
                    ZDBException ex = new ZDBException(ZAErrorCodes.FORCEFUL_CACHE_DROP,null,null,tabObjId); 
                    RequestLogUtil.logException(req, ex, false);
                    if(criteriaDet == null) {
                            ZDBCacheAPI.removeFromCache(viewId, req);
                            ZDBCacheAPI.clearFromRequestCache(viewId,req);                        
                            ZDBException exp = new ZDBException(ZAErrorCodes.REFRESH_BROWSER,null,null,viewId); 
                            throw exp;
                    }
                }                           
                out.attr("COLUMN_ID",criteriaDet[0]).attr("PARENT_OBJ_ID",tabObjId).attr("FIELD_COL_TYPE",100).attr("DISPLAY_NAME",criteriaDet[2]).attr("OPERATION", ccl.get(5)).attr("ADDONTYPE",getAddonType(tabObjId, colId, req));
            }else {   
                Map<Long,  ZDBFormulaConfig> fcMap   = this.getFormulaConfigMap(req);
                Long parObjId = this.formulaParObjIdMap.get(formulaId);
                ZDBFormulaConfig fc = fcMap.get(formulaId);
                out.attr("COLUMN_ID",fc.getViewColId()).attr("DISPLAY_NAME",fc.getDisplayColName()).attr("PARENT_OBJ_ID",parObjId);
                if(fc.isSysFormula()) {
                    out.attr("FIELD_COL_TYPE",100).attr("ADDONTYPE",fc.getColDataType()).attr("OPERATION", fc.getFormulaOp().getOperation());
                }else {   
                    out.attr("FIELD_COL_TYPE",0).attr("ADDONTYPE",ccl.get(4)).attr("OPERATION", "SUM").attr("DBCOLNAME", "C_DUMMY");                    
                }
            }
            // Criteria text is sent only with entry 17 or 19 of the permissions set, and otherwise
            // as an empty string.
            out.attr("CRITERIA", hasModifyDesignOrCreateChildPerm ? ccl.get(6) : "");
            out.attr("DISPLAYCRITERIA", hasModifyDesignOrCreateChildPerm ? ccl.get(7) : "");
            out.attr("EXCLUDE",ccl.get(8)).attr("SUBTYPE",ccl.get(9)).attr("VIEWTYPE","FILTERAXIS").attr("NR",ccl.get(10)).attr("NR",ccl.get(10));        
            // A criteria row with ranking details names its referred column; for an
            // ABSDATECATEGORICAL reference the localized date subtype is added in parentheses
            // after the display name.
            Row rnkccl = ZDBDoUtil.getFirstRow("ZACriteriaRankingDetails",2,id,doFetcher.getRankingCriteriaColsDO());
            if(rnkccl != null) {
                Long refColId = (Long)rnkccl.get(3);
                Long tblObjId = colIdTabObjIdMap.get(refColId);
                ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, req);
                String dispName = (String) vc.viewColsMap.get(refColId)[2];
                String addOnType = (String)rnkccl.get(5);
                int subType = (Integer)rnkccl.get(6);
                if(addOnType.hashCode() == ZADataConstants.ABSDATECATEGORICAL) {
                    String subTypeStr = RefFilterConstants.DT_SUBFNMAP.get(subType);
                    if(subTypeStr != "") {
                        dispName = dispName +" ( "+ I18NAPI.g(req, subTypeStr)+ " )";
                    }
                }
                out.attr("REFERREDCOLUMNID",refColId).attr("REFERREDTBLID",tblObjId).attr("DISPCOLNAME",dispName).attr("REFCOLFUNCTION",rnkccl.get(4)).attr("REFCOLADDONTYPE", addOnType).attr("REFCOLSUBTYPE", subType);
            }
            out.a("></div>");
        }
        
        JSONObject chartConfig = new JSONObject();
        chartConfig.put("curListProp",curListProp);
        
        DataObject legDetDo =  doFetcher.getLegendDetailsDO();
        if(legDetDo !=null){        
            JSONArray legDet = new JSONArray();
            ite3 = legDetDo.getRows("ZALegendDetails");
            while (ite3.hasNext()) {
                Row lgcl = (Row) ite3.next();
                JSONObject legDetEl = new JSONObject();
                // Legend and range rows store a view column instance id, which vcInstMap turns
                // into the sequence number sent as INSTID.
                String instKey = ((Long)lgcl.get(1)).toString();
                legDetEl.put("INSTID",vcInstMap.get(instKey));
                legDetEl.put("KEYVALUE",lgcl.get(2));
                legDetEl.put("COLOR",lgcl.get(3));
                legDetEl.put("SAVECOLOR",lgcl.get(4));
                Integer bflyPos = (Integer)lgcl.get(5);
                if(bflyPos !=null ){
                    legDetEl.put("BUTTERFLYPOS",bflyPos);
                }
                legDet.put(legDetEl);
            }
            chartConfig.put("legDetInfo", legDet);
        }
        DataObject legRangeDo =  doFetcher.getLegendRangeDO();
        if(legRangeDo !=null){
            JSONArray legRangeArr = new JSONArray();
            Iterator<Row> itr = legRangeDo.getRows("ZALegendRange");
            while(itr.hasNext()) {
                Row row = itr.next();   
                JSONObject legRowObj = new JSONObject();
                String instKey = ((Long)row.get(2)).toString();
                legRowObj.put("INSTID",vcInstMap.get(instKey));
                legRowObj.put("MINRANGE",row.get(3));
                legRowObj.put("MAXRANGE",row.get(4));
                legRowObj.put("LABEL",row.get(5));
                legRangeArr.put(legRowObj);
            }
            chartConfig.put("legRangeInfo",legRangeArr);
        }
        
           DataObject pvcpDo = doFetcher.getPivotCriteriaDO();
           if(pvcpDo != null) {         
              JSONArray pvcp = new JSONArray();            
              ite3 = pvcpDo.getRows("ZAPVCritProp");
              while (ite3.hasNext()) {
                  Row pcp = (Row) ite3.next();
                  JSONObject pvcpEl = new JSONObject();
                  String criteria = (String) pcp.get(3);
                  pvcpEl.put("CRITERIA", criteria);
                  pvcpEl.put("COLSIZE", pcp.get(4));
                  pvcp.put(pvcpEl);
              }
              chartConfig.put("pvCritPropInfo", pvcp); 
            }
            
           DataObject chartpropDo = doFetcher.getChartPropertyDO();
           if(chartpropDo!=null) {   
              JSONObject chartProp = new JSONObject();                       
              ite3 = chartpropDo.getRows("ZAChartProperty");
              while (ite3.hasNext()) {
                  Row zacp = (Row) ite3.next();
                  // Chart properties are sent as name to value, both converted to strings.
                  chartProp.put(zacp.get(2).toString(), zacp.get(3).toString());
              }
              chartConfig.put("chartProp",chartProp);
           }
           chartConfig.put("defPropSet",ZDBPropSet.getDefaultPropAsJSON());
  
             out.a("\n<div configType='ZAChartConfig' style='display:none;'>");
           // The JSON is HTML-escaped so quotes and angle brackets in values cannot end the div
           // early.
           out.a(EscapeUtil.escSplCharsAsHTML(chartConfig.toString()));    
           out.a("\n</div>");
           return out.out.toString();
    }  
    
    /**
     * True when entry 17 or entry 19 of the permission array equals 1; the array must have at
     * least 20 entries.
     */
    private boolean hasModifyDesignOrCreateChildPerm(int permsArr[]){
        return (permsArr[17] == 1 || permsArr[19] == 1);
    }
  
    /**
     * Builds the whole key map on the first call, under the lock on this. Column 12 with operation
     * AGG_FORMULA, view type YAXIS and no show-value-as gives the key "12,SUM,YAXIS,". A formula
     * row uses its formula id when the column id is null, and later rows with an equal key replace
     * earlier ones.
     */
    public synchronized Long getViewInst(String cinstKey) throws DataAccessException,Exception {
        // With no view column instance rows the map stays empty, so it is rebuilt on each call and
        // null is returned.
        if(!cinstMap.isEmpty()) {
            return (cinstMap.get(cinstKey));
        }
        Iterator ite = doFetcher.getViewColInstDO().getRows("ZAViewColInst");
        
        while(ite.hasNext()) {
            Row vci = (Row)ite.next();
            Long colIdx = (Long)vci.get(1);
        
            StringBuilder keyToCompare = new StringBuilder(1000);
            Long actColId = (Long) (vci.get(3) != null ? vci.get(3) : vci.get(17));
            String opr = ((String) vci.get(4)).equals("AGG_FORMULA") ? "SUM" : ((String) vci.get(4));
            keyToCompare.append(actColId +",").append(opr+",").append(vci.get(7)+","); 
            if (vci.get(11) != null) {
                keyToCompare.append(vci.get(11));
            }
            String key = keyToCompare.toString();
        
            cinstMap.put(key, colIdx);
        }
        return (cinstMap.get(cinstKey));
    }
    
    
    /**
     * Distinct table object ids that the view's relations touch, filled by getParentObjIds.
     */
    Set<Long> tableObjIds = new HashSet<Long>();
    
    /**
     * Double-checked on invTablesSize under a lock on tableObjIds. Every non-null value in every
     * column of each ZDBRelDistinctTableIds row is added, and the query runs against this view's
     * database id.
     */
    private Set<Long> getParentObjIds() throws Exception {
        if(invTablesSize ==-1) {
        synchronized(tableObjIds) {
            if(invTablesSize ==-1) {
                String sql = SQLQueryAPI.getSQLString("ZDBRelDistinctTableIds",new Object[][]{{"OBJID",viewId}});
                List<Object[]> dataArr = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(this.getDBID()));
                for(int i=0,il=dataArr.size();i<il;i++) {
                    Object[] tblIds = dataArr.get(i);
                    for(int j=0,jl=tblIds.length;j<jl;j++) {
                        if (tblIds[j] != null) {
                            tableObjIds.add((Long) tblIds[j]);
                        }
                    }
                }
                // Set only after the set is filled, so it also acts as the done flag for the check
                // outside the lock.
                invTablesSize = tableObjIds != null ? tableObjIds.size() : 1;
            }
        }
        }
        return tableObjIds;
    }

    
    /**
     * -1 until getParentObjIds has loaded the table ids, then the number of distinct ids.
     */
    int invTablesSize = -1;
    
    /**
     * True only when more than one distinct table object id was found.
     */
    public boolean isMultiTableView() throws Exception {
        getParentObjIds();
        return invTablesSize > 1;
    }
    @Override
    public boolean isAllMultiTablesShared(ZDBRequest req) throws Exception {
        if (isMultiTableView()) {
            Iterator<Long> it = tableObjIds.iterator();
            while (it.hasNext()) {
                Long tblId = it.next();
                if (!ZDBSecurityAPI.isOperationAllowed(tblId, req, "CANREAD")) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List getInvolvedParentViewIds() throws Exception {
        return getParentViewIds();
    }

    public List<Long> parentIds = null;
    Set<Long> alltblObjIds;
    Set<Long> allRelatedtableObjIds;

    /**
     * The parent view id (viewDet entry 9) comes first unless it is already one of the table ids,
     * followed by the table ids in set order; the list is cached and unmodifiable.
     */
    @Override
    public List getParentViewIds() throws Exception {
        if(parentIds != null) {
            return parentIds;
        }
        Long parentViewId = (Long) viewDet[9];
        parentIds  = new ArrayList<Long>();
        getParentObjIds();
        if(!tableObjIds.contains(parentViewId)) {
            parentIds.add(parentViewId);
        }
        parentIds.addAll(getParentObjIds());    
        parentIds = Collections.unmodifiableList(parentIds);
        return parentIds;
    }

    public DataObject getVCIDo(ZDBRequest req) throws Exception {
        fetchConfig(req);
        // Returns the fetcher's own DataObject rather than a clone, so changes made by the caller
        // affect the cached configuration.
        return doFetcher.getViewColInstDO();
    }
    
    public DataObject getVMFDo(ZDBRequest req) throws Exception {
        fetchConfig(req);
        return doFetcher.getVMFilterDO();
    }
    
    public DataObject getCCLDo(ZDBRequest req) throws Exception {
        fetchConfig(req);
        return doFetcher.getCriteriaColsDO();
    }
    
    public DataObject getVmfRelDO() throws Exception {
        fetchConfig();
        // Unlike the getters above, returns a clone.
        return  (DataObject) doFetcher.getVMFilterRelCriteriaDO().clone();
    }

    @Override
    public Set<Long> getAllRelTblObjIds(ZDBRequest req) throws Exception {
        if(alltblObjIds != null) {
            return alltblObjIds;
        }
            alltblObjIds = new HashSet<Long>();
            ZRRelationshipModel relModel = getRelationshipData(req);
            ZRGraphModel graphModel = getGraphModel(req);
            if(((Integer)viewDet[8]) == 4) {
                    Set<String> relTbls = relModel.getAllTablesList();
                    for (String tblnm : relTbls) {
                        Iterator<ZRTable> ite = getMeaTableList(req).iterator();
                        Boolean isAllowed = Boolean.valueOf(true);
                        while((ite.hasNext()) && ((boolean)isAllowed)) {
                            ZRTable tbl = ite.next();
                            String aggtblName = tbl.getTableName();
                            isAllowed = ZRGraphUtil.isChild(graphModel,graphModel.getTableIdFromTblName(tblnm),graphModel.getTableIdFromTblName(aggtblName));
                        }
                        if((boolean)isAllowed){
                            // Index 3 of the table details is the table object id.
                            Long tblObjId = (Long)relModel.getTabDetByName(tblnm)[3];
                            alltblObjIds.add(tblObjId);
                        }
                    }
            } else {
                Iterator<ZRTable> tblIte = getDimSelColTableList(req).iterator();
                while(tblIte.hasNext()) {
                    String tblName = tblIte.next().getTableName();
                    Long tblId = (Long)relModel.getTabDetByName(tblName)[3];
                    Set<Long> relTbls = AnalysisConfigUtil.getParentChildPathTablesSet(tblId, graphModel);
                    alltblObjIds.addAll(relTbls);
                }
            } 
        return alltblObjIds;
    }
    
    @Override
    public Set<Long> getAllRelatedTableObjIds(ZDBRequest req) throws Exception {
        if(allRelatedtableObjIds != null) {
            return allRelatedtableObjIds;
        }
        Long baseTableObjId = (Long) viewDet[9];
        ZRGraphModel graphModel = getGraphModel(req);

       Set<Long> allRelatedtableIds = ZRGraphUtil.getRelatedTablesId(graphModel, ZRGraphUtil.getTableIdByTableObjId(graphModel, baseTableObjId));
       allRelatedtableObjIds = allRelatedtableIds.stream().map(id -> ZRGraphUtil.getTableObjIdByTableId(graphModel, id)).collect(Collectors.toSet());
       return allRelatedtableObjIds;
    }
    
    /**
     * The key has the FROM_TABLE_TO_TABLE form built by setPathDataInMap; the result is null when
     * no active path exists for the pair.
     */
    public List<ZAPathRelInfo> getPathForTables(String key) throws Exception{
        fetchConfig();
        return tablesVsPathMap.get(key);
    }

    public List<Long> getAllAlertIds() throws Exception  {
        fetchConfig();
        return doFetcher.getAllAlertIds();
    }

     public Map<Long, String> getAlertIdsVsAlertNameMap() throws Exception  {
        fetchConfig();
        return doFetcher.getAlertIdsVsAlertNameMap();
     }

     @Override
     public Long getRelatedTableObjId() {
         return  (Long) viewDet[9];
    }
}
