/*
 * Holds the per-request state used to build one analysis view from its configuration DataObject
 * and request. The constructor stores the request and config, and initialize() then reads request
 * flags and ZDBDBObject values, builds the PropertyContext, chart properties, null-value text, geo
 * details and threshold map, and caches one ZAFieldInstance per row of ZAViewColInst, ZACriteria
 * and ZAVMFilters in opMap. updateReportInfo later walks the ZAViewColInst rows in order, gives
 * each a column index, fills codeByIndex and routes indexes to the x, y, colour, text, size,
 * threshold, lat-lng and group slots; the x and y slots also feed the nested
 * ChartDataPivotingContext. Its data-provider variant also rebuilds expression columns, fills the
 * provider's per-column arrays, enforces data-point limits and rewrites the config's ZAViewColInst
 * rows. Several lazily built caches (column metadata, operation arrays, series indexes, legend
 * map, table sets) expect those calls to have run first.
 */
package com.adventnet.zoho.za;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.util.ZDBCommonMaps;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.column.ZAColumnFieldInstance;
import com.adventnet.zoho.za.drilldown.DrillDownModel;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.expr.ZAExprFieldInstance;
import com.adventnet.zoho.za.field.ZRFieldTableUtil;
import com.adventnet.zoho.za.operation.FixedXYSymbol;
import com.adventnet.zoho.za.operation.NumericOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.propset.PropertyContext;
import com.adventnet.zoho.za.propset.PropertySet;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.adventnet.zoho.za.rel.model.MovingCalcProp;
import com.adventnet.zoho.za.rel.model.WindowFnProp;
import com.adventnet.zoho.za.rel.model.ZRQueryModel;
import com.adventnet.zoho.za.vmfilter.ZAVMFilterUtil;
import com.adventnet.zoho.za.zrmaps.ZRMapUtil;
import com.singularsys.jep.Jep;
import com.zoho.reports.analytics.formula.ZAFormulaFieldInstance;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.model.ZADataProvider;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.analytics.query.model.ZAQueryProcessor;
import com.zoho.reports.analytics.visualization.chart.data.MultipleKey;
import com.zoho.reports.analytics.visualization.chart.legend.LegendRange;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.mobiledevice.MobileDeviceConstants;
import com.zoho.reports.framework.mobiledevice.MobileDeviceUtil;
import com.zoho.reports.rel.display.ZRRelModelView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;

/**
 * The Class ChartContext.
 */
public class ChartContext implements ZAChartTypes, ZAChartConstants, MobileDeviceConstants, ZADataConstants, ZAConstants {

    /**
     * Shared logger; the week-start fallback warning and the report-as-filter criteria messages go
     * through it.
     */
    private static final Logger LOGGER = Logger.getLogger(ChartContext.class.getName());

    /**
     * Built in initialize from the config when it has ZAPropertySet rows, otherwise from this
     * context alone; setNullValueStr and getDataLabelIdx read properties through it, so it must
     * exist before either runs.
     */
    private PropertyContext propCtx = null;

    /**
     * Display text for null values, chosen by setNullValueStr; that method only works while this
     * is null, so the first value chosen sticks for the life of the context.
     */
    private String defNullVal = null;

    /** The view type. */
    private int viewType;

    /** The base geo col idx. */
    public int baseGeoColIdx = -1;

    /**
     * Geo role to column index, plus parent location names merged in by updateCustomGeoGrpIdxMap;
     * updateReportInfo builds it as a reverse-ordered TreeMap, so the highest role comes first.
     */
    private Map geogroupIDX;

    /** The zc metadata col cnt. */
    private int zcMetadataColCnt = -1;

    /** The lat lng map. */
    private Boolean latLngMap;

    /** The geo hrchy row. */
    private Row geoHrchyRow;

    /**
     * Geo role of the geo column picked by updateGeoDet; stays null when there is no such column
     * or it has no role.
     */
    private Integer invGeorole = null;

    /**
     * Set to false at the start of updateGeoDet and to true only when a geo column with a role is
     * found.
     */
    private Boolean isGeoColInv;
    
    /**
     * Read from the ISRTL request parameter in initialize; false when the parameter is absent.
     */
    public boolean isRTL;


    /**
     * Instantiates a new chart context.
     */
    protected ChartContext() {

    }

    /**
     * Request wrapper used for parameters, attributes and every cache lookup below; the
     * constructor sets it before initialize, which reads from it straight away.
     */
    protected ZDBRequest zdbRequest = null;

    /**
     * The view configuration; some methods change its rows in place (changeSubGraphType,
     * updateInvalidGeoOp and the data-provider form of updateReportInfo).
     */
    public DataObject config = null;
    /**
     * When set, the data-provider form of updateReportInfo walks this object's ZAViewColInst rows
     * instead of config's, while still preferring the matching row found in config.
     */
    public DataObject oldConfig = null;

    /**
     * Set by setDataProvider or by the data-provider form of updateReportInfo; the no-argument
     * updateAllowedGraphs dereferences it, so it must be set before that call.
     */
    private ZADataProvider dataProvider = null;

    private HashMap<Integer, JSONArray> exludeIdVsFilterIpMap = new HashMap<Integer, JSONArray>();

    /**
     * Filled by setModifiedPaths from two request attributes; insertion order is kept, and
     * MODIFIEDPATHS entries replace SAVEASPATHS entries with the same key because they are added
     * second.
     */
    private LinkedHashMap<String, List<ZAPathRelInfo>> zaModifiedPaths = new LinkedHashMap<>();

    public boolean needFormat = true;

    /**
     * Exclude ID to criteria rows for report-as-filter; key -1 holds rows that each become their
     * own criterion, other keys group their rows into one exclusion criterion. It starts as an
     * empty map, so isRAFCriteriaAdded is true until a null map is set.
     */
    private Map<Integer, ArrayList> rafCriteriaMap = new HashMap<Integer, ArrayList>();

    /**
     * Instantiates a new chart context.
     *
     * @param request the request
     * @param config the config
     * @throws Exception the exception
     */
    public ChartContext(HttpServletRequest request, DataObject config) throws Exception {
        // Wraps the servlet request in ZDBRequestHttpImpl and runs the full initialization.
        this(new ZDBRequestHttpImpl(request), config);
    }

    public ChartContext(ZDBRequest httpZDBRequest, DataObject config) throws Exception {
        // Public entry point always initializes; only the protected constructor can skip it.
        this(httpZDBRequest, config, true);
    }

    /**
     * With initialize false the caller must call initialize() itself before using the context;
     * config must already hold its ZDBDBObject and ZAAnalysisView rows by then, because initialize
     * reads them first.
     */
    protected ChartContext(ZDBRequest httpZDBRequest, DataObject config, boolean initialize) throws Exception {

        zdbRequest = httpZDBRequest;
        // On PG builds ZAFilterUtil.changeBooleanCriteria_pgsql is applied to the config before it
        // is stored, so all later reads go through the converted criteria.
        if (ZDBGeneralUtil.isPGBuild()) {

            ZAFilterUtil.changeBooleanCriteria_pgsql(config);
        }
        this.config = config;

        if (initialize) {
            initialize();
        }

    }

    /**
     * Initializes the ChartContext.
     * @throws Exception 
     */
    protected final void initialize() throws Exception {

        // Both flags default to false when the request carries no such parameter.
        editMode = zdbRequest.getBooleanParam("EDITMODE", false);
        isRTL = zdbRequest.getBooleanParam("ISRTL", false);
        // The parent view id keys the relationship model, graph model and column metadata lookups
        // used further on.
        parentViewId = getParentViewId();
        // The casts assume column 7 holds a Long and column 5 a non-null Integer; anything else
        // fails here with a ClassCastException or NullPointerException.
        dbId = (Long) config.getFirstValue("ZDBDBObject", 7);
        viewType = (int) config.getFirstValue("ZDBDBObject", 5);
        objId = config.getFirstValue("ZDBDBObject", 1);
        Boolean isZDBProp = config.containsTable("ZAPropertySet");
        // Two PropertyContext forms: one built from the config's property-set rows, one from this
        // context alone.
        propCtx = isZDBProp ? new PropertyContext(this, config, null) : new PropertyContext(this);

        // A missing ISMULTIY attribute means single-Y; the flag must be set before the legend,
        // y-index and data-label code run because they branch on it.
        Object isMulY = zdbRequest.getAttribute("ISMULTIY");
        boolean isMultiY = isMulY == null ? false : (boolean) isMulY;
         
        // The order matters: setNullValueStr reads the chart properties filled by
        // setChartProperty, the formula rows are visited before genZAOperations builds field
        // instances, and setTholdInst needs the config's ZAPropInstance rows.
        setMobileDevice();
        setMultipleY(isMultiY);
        setChartProperty();
        //  setting null property value
        setNullValueStr();

        // updateGeoDet calls getZAFieldInstance before genZAOperations fills opMap, so the
        // instances it uses are built on the fly and not kept.
        updateGeoDet();
        // LEGORDERTODETMAP falls back to an empty map; getEmbedFilterValList only parses
        // ZACriteria when this map is empty.
        Object map = zdbRequest.getAttribute("LEGORDERTODETMAP");
        legendOrderToDetMap = (map == null) ? new HashMap() : (Map) map;
        setLegendFilterList();
        updateFormulaColList(config, zdbRequest);
        genZAOperations();
        setTholdInst(); 
        setModifiedPaths();
    
    }

    /**
     * Set in initialize; objId stays an Object because getViewId checks whether it really is a
     * Long before using it.
     */
    Long parentViewId = null;
    Long dbId = null;
    Object objId = null;

    /**
     * Column 3 is passed as the column index for both tables; the formula id sits at column 17 of
     * ZAViewColInst and column 21 of ZAVMFilters.
     */
    private void updateFormulaColList(DataObject dao, ZDBRequest req) throws Exception {
        genFormulaRows("ZAViewColInst", 3, 17, dao, req);
        genFormulaRows("ZAVMFilters", 3, 21, dao, req);
    }

    /**
     * Visits the aggregate formula of each row that has a formula id and whose table object id can
     * be resolved; rows lacking either are skipped without error.
     */
    private void genFormulaRows(String table, int colIdx, int formulaIdx, DataObject dao, ZDBRequest req) throws Exception {
        Iterator<Row> ite = dao.getRows(table);
        while (ite.hasNext()) {
            Row row = ite.next();
            Long formulaId = (Long) row.get(formulaIdx);
            if (formulaId != null) {
                Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(row, colIdx, formulaIdx, req);
                if (tblObjId != null) {
                    ZDBDashBoardUFDOParser.DOParser.visitElement_AggFormula(tblObjId, dao, formulaId, req, "isAllowedToAddThisView");
                }
            }
        }
    }

    /**
     * Plain flag read back by getRowCountFetch; off unless setRowCountFetch turns it on.
     */
    boolean enableRowCountFetch = false;

    public boolean getRowCountFetch() {
        return enableRowCountFetch;
    }

    public void setRowCountFetch(boolean enableRowCountFetch) {
        this.enableRowCountFetch = enableRowCountFetch;
    }

    /**
     * Null until setLimitVal runs; afterwards a two-element array, e.g. setLimitVal(100, 50)
     * stores {100, 50}.
     */
    int[] LimitVal = null;

    public int[] getLimitVal() {
        return LimitVal;
    }

    public void setLimitVal(int startIdx, int fetchSize) {
        LimitVal = new int[] { startIdx, fetchSize };
    }

    /**
     * Not cached here: every call fetches the parent view's ViewConfig from ZDBCacheAPI and asks
     * it for the relationship data.
     */
    public ZRRelationshipModel getRelModel() throws Exception {
        return ZDBCacheAPI.getConfig(parentViewId, zdbRequest).getRelationshipData(zdbRequest);
    }

    /**
     * Fetched from the cached ViewConfig on every call, like getRelModel.
     */
    public ZRGraphModel getGraphModel() throws Exception {
        return ZDBCacheAPI.getConfig(parentViewId, zdbRequest).getGraphModel(zdbRequest);
    }

    /**
     * Gathers the column ids of every non-expression ZAViewColInst row; the Set drops duplicates,
     * so two rows on the same column add one id.
     */
    public Set<Long> getInvSelCols() throws Exception {
        Set<Long> invSelCols = new HashSet<>();
        Iterator<Row> zaViewRows = getZAConfig().getRows("ZAViewColInst");

        while (zaViewRows.hasNext()) {

            Row zaRow = zaViewRows.next();
            // Rows already in opMap reuse their instance; others get a new instance built for this
            // call only.
            ZAFieldInstance fieldIns = getZAFieldInstance(zaRow);

            if (!fieldIns.isExprCol()) {
                invSelCols.addAll(fieldIns.getColId());
            }
        }

        return invSelCols;
    }

    /**
     * Lazy map of column id to metadata array; the code reads element 12 and 13 as data types and
     * element 29 as the table id. genNewZAFieldInst sets it back to null to force a reload.
     */
    HashMap<Long, Object[]> zdbColMetaData = null;

    public HashMap<Long, Object[]> getZDBColMetaData() throws Exception {
        if (zdbColMetaData == null) {
            zdbColMetaData = ZRFieldTableUtil.getZDBColMetaDataByAllRelPath(getParentViewId(), zdbRequest);

        }
        return zdbColMetaData;
    }

    /**
     * For a formula the table object id comes from the formula config of the parent view; for a
     * column it is the table id at metadata element 29, looked up in the graph model and read at
     * element 3.
     */
    public Long getTableObjId(Long colId, boolean isFormula) throws Exception {
        if (isFormula) {
            ViewConfig vc = ZDBCacheAPI.getConfig(getParentViewId(), zdbRequest);
            return vc.getFormulaConfig(colId, zdbRequest).getTableObjId();
        }

        // A column id missing from the metadata map yields null here and the array access throws.
        Long tableId = (Long) getZDBColMetaData().get(colId)[29];
        return (Long) ZRGraphUtil.getTableDetByTableId(getGraphModel(), tableId)[3];
    }

    /**
     * Gets the parent view id.
     *
     * @return the parent view id
     * @throws DataAccessException the data access exception
     */
    public Long getParentViewId() throws DataAccessException {
        // Read from the config on every call rather than from the parentViewId field.
        return (Long) config.getFirstValue("ZAAnalysisView", 2);
    }

    /**
     * Gets the database id.
     *
     * @return the database id
     */
    public Long getDBID() {
        return dbId;
    }

    /**
     * Gets the view id.
     *
     * @return the view id
     * @throws DataAccessException the data access exception
     */
    public Long getViewId() throws DataAccessException {

        // Returns objId only when it is a Long that ViewConfig.isNew rejects; a String objId or
        // the id of a new view gives null.
        return ((objId != null) && (objId instanceof Long) && (!ViewConfig.isNew((Long) objId))) ? (Long) objId : null;
    }

    private List legendOrderList = null;

    /**
     * Null when the LEGORDERTODET_JS attribute is not on the request.
     */
    private void setLegendFilterList() {
        legendOrderList = (List) zdbRequest.getAttribute("LEGORDERTODET_JS");
    }

    public List getLegendFilterList() {
        return legendOrderList;
    }

    public Map getLegendOrderToDetMap() {
        return legendOrderToDetMap;
    }

    /**
     * Tracks the value and category indexes of the chart axes along with
     * their view types.
     */
    public static class ChartDataPivotingContext {

        public static enum ViewType {
            COLOR, TEXT, SIZE, TOOLTIP, X, Y
        }

        /**
         * For each value index, the category indexes that apply to it and the view type each was
         * added with.
         */
        Map<Integer, Map<Integer, ViewType>> valIdxToCategoriesIdx = new HashMap<>();
        /**
         * Reverse lookup by view type; an index may sit under more than one type.
         */
        Map<ViewType, Set<Integer>> viewTypeToIdxs = new HashMap<>();
        /**
         * Value indexes that receive every category added later through addGlobalCategoryIdx;
         * insertion order is kept.
         */
        Set<Integer> globalValIdxs = new LinkedHashSet<>();
        /**
         * Categories known so far; each newly added global value starts with a copy of this map.
         */
        Map<Integer, ViewType> globalCategoryIdxToViewType = new HashMap<>();

        /**
         * The copy means a value added after categories still sees them; e.g.
         * addGlobalCategoryIdx(3, COLOR) then addGlobalValIdx(1, Y) gives value 1 the map
         * {3=COLOR}. Adding the same value again replaces its map with a fresh copy.
         */
        public ChartDataPivotingContext addGlobalValIdx(int valIdx, ViewType viewType) {
            valIdxToCategoriesIdx.put(valIdx, new HashMap(globalCategoryIdxToViewType));
            addToTypeSet(viewType, valIdx);
            globalValIdxs.add(valIdx);
            return this;
        }

        /**
         * The global map keeps the first type given for a category, but each existing global
         * value's map takes put, so there the latest type wins; e.g. after addGlobalValIdx(1, Y),
         * addGlobalCategoryIdx(0, X) gives value 1 the map {0=X}.
         */
        public ChartDataPivotingContext addGlobalCategoryIdx(int catIdx, ViewType viewType) {
            globalCategoryIdxToViewType.computeIfAbsent(catIdx, idx -> viewType);
            addToTypeSet(viewType, catIdx);
            globalValIdxs.forEach(valIdx -> {
                Map<Integer, ViewType> catIdxToViewType = valIdxToCategoriesIdx.get(valIdx);
                catIdxToViewType.put(catIdx, viewType);
            });
            return this;
        }

        /**
         * Links one category to one value only: the value's map is created if needed, the first
         * type for the category is kept, and only the category index is added to the type sets.
         */
        public ChartDataPivotingContext addValIdxToCategoryIdx(int valIdx, int catIdx, @NotNull ViewType valViewType, @NotNull ViewType catViewType) {
            Map<Integer, ViewType> catIdxToViewType = valIdxToCategoriesIdx.computeIfAbsent(valIdx, k -> new HashMap<>());
            catIdxToViewType.computeIfAbsent(catIdx, idx -> catViewType);
            addToTypeSet(catViewType, catIdx);
            return this;
        }

        private void addToTypeSet(ViewType viewType, int idx) {
            viewTypeToIdxs.computeIfAbsent(viewType, vt -> new HashSet<>()).add(idx);
        }

        @NotNull
        public Set<Integer> getIdxsBasedOnViewType(ViewType viewType) {

            // computeIfAbsent stores an empty set for an unseen type, so the result is never null;
            // the wrapper is read-only but shows later additions.
            Set<Integer> idxs = viewTypeToIdxs.computeIfAbsent(viewType, vt -> new HashSet<>(0));
            return Collections.unmodifiableSet(idxs);
        }

        @Nullable
        public ViewType getViewType(int idx) {

            // Returns the first type whose set holds idx; the iteration order of the HashMap
            // decides which when an index is under several types.
            for (ViewType viewType : viewTypeToIdxs.keySet()) {
                Set<Integer> idxs = viewTypeToIdxs.get(viewType);
                if (idxs.contains(idx)) {
                    return viewType;
                }
            }

            return null;
        }

        /**
         * Ignored unless the view type is 2. COLOR always becomes a global category; X becomes a
         * value unless isValueIdxInYAxis is true and Y the reverse, e.g. with a dimensional x row
         * and a measure y row X is a category and Y a value. Other types are dropped.
         */
        private static void addToChartPivotingContext(ChartContext ctx, int idx, ViewType viewType) throws DataAccessException {

            if (ctx.getViewType() != 2) {
                return;
            }

            switch (viewType) {
                case COLOR:
                    ctx.pivotingContext.addGlobalCategoryIdx(idx, ViewType.COLOR);
                    break;
                case X:
                    if (!ctx.isValueIdxInYAxis()) {
                        ctx.pivotingContext.addGlobalValIdx(idx, viewType);
                    } else {
                        ctx.pivotingContext.addGlobalCategoryIdx(idx, viewType);
                    }
                    break;

                case Y:
                    if (ctx.isValueIdxInYAxis()) {
                        ctx.pivotingContext.addGlobalValIdx(idx, viewType);
                    } else {
                        ctx.pivotingContext.addGlobalCategoryIdx(idx, viewType);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    //For graph type charts
    /** The meta type. */
    private int metaType = -1;

    /** The graph type. */
    private int graphType = -1;

    /**
     * When set, overrides the SUBGRAPHTYPE value read from ZAAnalysisView by getSubGraphType.
     */
    private String subGraphType;

    /** The text idx. */
    private int textIdx = -1;

    /** The x idx. */
    private int xIdx = -1;

    /** The y idx. */
    private int yIdx = -1;

    /** The color idxs. */
    private LinkedHashSet<Integer> clrIdxs = new LinkedHashSet<>();

    /** The size idx. */
    private int sizeIdx = -1;

    /** The threshold idx. */
    private int thresholdIdx = -1;

    /**
     * Stays -1 until updateReportInfo meets a LATLNG row.
     */
    private int latLngIdx = -1;

    /** The group idx list. */
    private int[] groupIDX = null;

    /** The instance by index. */
    private Row[] instanceByIndex = null;

    /** The chart query. */
    private String chartQuery = null;

    /** The is multiple y. */
    private boolean isMultipleY = false;

    /** The has window fn. */
    private boolean hasWindowFn = false;

    /** View col func property */
    private boolean hasStatFn = false;

    /** View col func property */
    private boolean hasHundredPercGroup = false;

    //Map to maintain legendOrder with its corresponding Y details.
    private Map legendOrderToDetMap = null;

    /**
     * Package-visible counter; resetClrCounter sets it back to 0.
     */
    int clrCounter = 0;

    /**
     * From the EDITMODE request parameter, false when absent.
     */
    private boolean editMode;

    //Map to maintain context information of charts
    private Map contextMap = new HashMap<>();

    /**
     * Filled through setXIdx and setYIdx; read through getPivotingContext.
     */
    private ChartDataPivotingContext pivotingContext = new ChartDataPivotingContext();

    /**
     * The chart dimension.
     */
    private ChartDimension chartDim = new ChartDimension(this);

    public ChartDimension getChartDimension() {
        return chartDim;
    }

    public ChartDataPivotingContext getPivotingContext() {
        return pivotingContext;
    }

    /**
     * Checks if is multiple y.
     *
     * @return true, if is multiple y
     */
    public boolean isMultipleY() {
        return isMultipleY;
    }

    /**
     * Sets the multiple y.
     *
     * @param isMultipleY the new multiple y
     */
    public void setMultipleY(boolean isMultipleY) {
        this.isMultipleY = isMultipleY;
    }

    /**
     * Sets the window function.
     *
     * @param hasWindowFn the new window function
     */
    public void setWindowFunction(boolean hasWindowFn) {
        this.hasWindowFn = hasWindowFn;
    }

    /**
     * Sets stat fn status.
     *
     * @param hasStatFn
     */
    public void setStatFunction(boolean hasStatFn) {
        this.hasStatFn = hasStatFn;
    }

    /**
     * Sets 100 percent grouping status.
     *
     * @param hasHundredPercGroup
     */
    public void setHundredPercGroup(boolean hasHundredPercGroup) {
        this.hasHundredPercGroup = hasHundredPercGroup;
    }

    /**
     * Checks for window function.
     *
     * @return true, if window function
     */
    public boolean hasWindowFunction() {
        return hasWindowFn;
    }

    /**
     * True only when the attribute is Boolean.TRUE; a missing or other value gives false.
     */
    public boolean hasShowMissingValue() {
        return (Boolean.TRUE.equals(zdbRequest.getAttribute("ShowMissingValueApplied")));
    }

    /**
     * Checks for stat fn status.
     *
     * @return true, if stat function
     */
    public boolean hasStatFunction() {
        return hasStatFn;
    }

    /**
     * Checks for 100Precent Grouping status.
     *
     * @return true, if Hundredpercgroup
     */
    public boolean hasHundredPercGroup() {
        return hasHundredPercGroup;
    }

    /** The key map. */
    private static Map<String, Integer> keyMap = ZDBCommonMaps.getUnmodifiableMap(ChartContext.ZACP_KEYS);

    /** The y dimension. */
    private boolean yDimension = false;

    /**
     * Sets the y dimension.
     *
     * @param yDimension the new y dimension
     */
    public void setYDimension(boolean yDimension) {
        this.yDimension = yDimension;
    }

    /**
     * Gets the y dimension.
     *
     * @return the y dimension
     */
    public boolean getYDimension() {
        return yDimension;
    }

    /**
     * Adds the Object[] of the DO to the context, if it is not added yet.
     *
     * @param data the data
     * @param ctx the ChartContext
     * @throws DataAccessException the data access exception
     */
    public static void addDOArrayInCtx(DataObject data, ChartContext ctx) throws DataAccessException {
        // Builds the rule array only once per context: later calls reuse whatever DATA_ARRAY
        // holds, even if the config changed, until it is removed from the context.
        if (ctx.getFromContext(DATA_ARRAY) == null) {
            ZDBAnalysisUtil.ChartRuleDO ruleDo = ZDBAnalysisUtil.getDOAsArrayForChartRules(data, ctx);
            ctx.addInContext(DATA_ARRAY, ruleDo.orgArray);
        }
    }

    /**
     * Adds the Object[] of the DO to the context, if it is not added yet.
     *
     * @throws DataAccessException the data access exception
     */
    public void addDOArrayInCtx() throws DataAccessException {
        addDOArrayInCtx(getZAConfig(), this);
    }

    /**
     * Method to return true if VALUEIDX is in Y axis, if not it will return false
     *
     * @return true if VALUEIDX is in Y axis, else returns false
     * @throws DataAccessException the data access exception
     */
    public boolean isValueIdxInYAxis() throws DataAccessException {
        // Element 0 of the rule array is the x row and element 1 the y row; a collection at
        // element 1, or either row null, gives false.
        addDOArrayInCtx();
        Object[] dataArray = (Object[]) getFromContext(DATA_ARRAY);

        Row xRow = (Row) dataArray[0];

        if (dataArray[1] instanceof Collection) {
            return false;
        }

        Row yRow = (Row) dataArray[1];

        if (xRow != null && yRow != null) {

            // Codes come from hashCode of column 5, the same way updateReportInfo fills
            // codeByIndex, so DIMENSIONAL and MEASURE must equal those codes; the values must not
            // be null.
            int xDT = xRow.get(5).hashCode();
            int yDT = yRow.get(5).hashCode();

            return (xDT == DIMENSIONAL && yDT == MEASURE);
        }
        return false;
    }

    /** The axis count. */
    private int axisCount = 0;

    /**
     * Sets the axis count.
     *
     * @param axisCount the new axis count
     */
    void setAxisCount(int axisCount) {
        this.axisCount = axisCount;
    }

    /**
     * Gets the axis count.
     *
     * @return the axis count
     */
    public int getAxisCount() {
        return axisCount;
    }

    /** Indicates whether the color domain is the same. */
    private boolean sameAxis = false;

    /** The combo info. */
    private ZAComboDetails comboInfo;

    /** To maintain sort info for sample table/chart. */
    private ZAChartSortDetails sortInfo;

    /** To maintain info of all threshold dynamics in a chart. */
    private DynamicThreshold dynThold;

    /**
     * Stores whether the colour domain is shared; isSameDomainClr reads it back.
     */
    public void setSameDomainClr(boolean status) {
        sameAxis = status;
    }

    public boolean isSameDomainClr() {
        return sameAxis;
    }

    /** Whether the chart properties are already set. */
    private boolean setProp = false;

    /**
     * Sets the chart property from the ZAChartProperty rows.
     *
     * @throws Exception the exception
     */
    private void setChartProperty() throws Exception {

        // Runs once per context thanks to setProp. Column 2 is the key, column 3 the value;
        // unknown keys are skipped, and a non-numeric value for the key mapped to 3 throws
        // NumberFormatException.
        if (!setProp) {
            Iterator<Row> itr = getZAConfig().getRows("ZAChartProperty");
            while (itr.hasNext()) {
                Row cpRow = itr.next();
                String key = (String) cpRow.get(2);
                String val = (String) cpRow.get(3);
                int k = keyMap.containsKey(key) ? (int) keyMap.get(key) : -1;
                switch (k) {
                    case 0:
                        chartProp.zr_pvt_sum_label = val;
                        break;
                    case 1:
                        chartProp.zr_pvt_grand_sum_label = val;
                        break;
                    case 2:
                        chartProp.zr_hide_row_id = Boolean.parseBoolean(val);
                        break;
                    case 3:
                        chartProp.zr_uni_col_width = Integer.parseInt(val);
                        break;
                    case 4:
                        chartProp.zr_show_grpLblRpt = Boolean.parseBoolean(val);
                        break;
                    case 5:
                        chartProp.zr_null_value = val;
                        break;
                    case 6:
                        chartProp.zr_wrap_colHead = Boolean.parseBoolean(val);
                        break;

                    case 7:
                        chartProp.za_pvt_compact_label = val;
                        break;

                    default:
                        //for unknown keys we just ignore them
                        break;
                }
            }

            setProp = true;
        }

    }

    /**
     * Starts as a default PropertySet; setChartProperty copies the ZAChartProperty values into its
     * fields.
     */
    private PropertySet chartProp = new PropertySet();

    /**
     * Also publishes the database default as the DBNULLVALUE attribute. View type 2 prefers the
     * chart.nullValue property, then the database value, then "Unknown"; type 8 always uses
     * "Unknown"; others prefer zr_null_value, then the database value, then "-No Value-" for type
     * 3 or an empty string, so type 3 with nothing set gives "-No Value-".
     */
    public void setNullValueStr() throws Exception {

        if (defNullVal == null) {

            String dbNullVal = ZDBCacheAPI.getDBConfig(dbId, zdbRequest).getDBProp("DEFAULT_NULL_VALUE");
            zdbRequest.setAttribute("DBNULLVALUE", dbNullVal);

            switch (viewType) {
                case 2:
                    String nullValProp = propCtx.getStringProp("chart.nullValue", "static");
                    defNullVal = nullValProp != null ? nullValProp : (dbNullVal != null ? dbNullVal : "Unknown");
                    break;
                case 8:
                    defNullVal = "Unknown";
                    break;
                default:
                    // This local shadows the field but refers to the same object, returned by
                    // getPropertySet.
                    PropertySet chartProp = getPropertySet();
                    String nullVal = (viewType == 3) ? "-No Value-" : "";
                    defNullVal = chartProp.zr_null_value != null ? chartProp.zr_null_value : (dbNullVal != null ? dbNullVal : nullVal);

            }

        }
    }

    public String getNullValueStr() {
        return defNullVal;
    }

    public String getNullValueForData() {
        // Returns null for view type 2 and the chosen display text for every other type.
        return (viewType == 2) ? null : defNullVal;
    }

    /**
     * Gets the view type.
     *
     * @return the view type
     */
    public int getViewType() {
        return viewType;
    }

    /**
     * Sets the combo details.
     *
     * @param comboInfo the new combo details
     */
    public void setComboDetails(ZAComboDetails comboInfo) {
        this.comboInfo = comboInfo;
    }

    /**
     * Gets the combo details.
     *
     * @return the combo details
     */
    public ZAComboDetails getComboDetails() {
        return comboInfo;
    }

    /**
     * Gets the Instance of PropertySet.
     * @return  PropertySet
     */
    public PropertySet getPropertySet() {
        return chartProp;
    }

    /**
     * Gets the Instance of PropertyContext.
     * @return  PropertyContext
     */
    public PropertyContext getPropContext() {
        return propCtx;
    }

    /**
     * Sets the Instance of PropertyContext.
     * @param propCtx
     */
    public void setPropContext(PropertyContext propCtx) {
        this.propCtx = propCtx;
    }

    /**
     * Sets the sort details.
     *
     * @param sortInfo the new sort details
     */
    public void setSortDetails(ZAChartSortDetails sortInfo) {
        this.sortInfo = sortInfo;
    }

    /**
     * Gets the sort details.
     *
     * @return the sort details
     */
    public ZAChartSortDetails getSortDetails() {
        return sortInfo;
    }

    /**
     * Checks if is sort allowed.
     *
     * @return true, if is sort allowed
     */
    public boolean isSortAllowed() {

        // No DrillInfo attribute counts as level 0, so sorting is allowed; a map without a LEVEL
        // entry fails on unboxing.
        HashMap hm = (HashMap) zdbRequest.getAttribute("DrillInfo");
        int level = hm != null ? (int) hm.get("LEVEL") : 0;

        return level <= 0;
    }

    /**
     * Sets the dyn threshold.
     *
     * @param dynThold the new dyn threshold
     */
    public void setDynThreshold(DynamicThreshold dynThold) {
        this.dynThold = dynThold;
    }

    /**
     * Gets the dyn threshold.
     *
     * @return the dyn threshold
     */
    public DynamicThreshold getDynThreshold() {
        return dynThold;
    }

    private int dlIdx = -1;

    /**
     * Gets the data label idx.
     *
     * @return the data label idx
     * @throws Exception the exception
     */
    public int getDataLabelIdx() throws Exception {
        // -1 is the not-yet-computed sentinel, so a result of -1 is worked out again on the next
        // call. The text index wins; without one the y index is used when chart.isDataLabel is
        // true.
        if (dlIdx == -1) {
            dlIdx = getTextIdx();
            Boolean dataLabel = propCtx.getBooleanProp("chart.isDataLabel", "static");
            if ((dlIdx == -1) && dataLabel) {
                dlIdx = getYIdx();
            }
        }
        return dlIdx;
    }

    /**
     * Checks if is edits the mode.
     *
     * @return true, if is edits the mode
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Gets the meta type.
     *
     * @return the meta type
     */
    public int getMetaType() {
        return metaType;
    }

    /**
     * Holds whatever setOldMetaType last stored; -1 until then.
     */
    private int oldMetaType = -1;

    public int getOldMetaType() {
        return oldMetaType;
    }

    public void setOldMetaType(int newOldMetaType) {
        oldMetaType = newOldMetaType;
    }

    /**
     * Gets the meta name.
     *
     * @return the meta name
     */
    public String getMetaName() {
        // Indexes strMetaType by the current meta type; -1 gives null.
        return metaType > -1 ? strMetaType[metaType] : null;
    }

    /**
     * Sets the meta type.
     *
     * @param metaType the new meta type
     */
    public void setMetaType(int metaType) {
        this.metaType = metaType;
    }

    /**
     * Gets the graph type.
     *
     * @return the graph type
     */
    public int getGraphType() {
        return graphType;
    }

    /**
     * Gets the graph Type.
     *
     * @param graphName
     * @return the Graph Type
     */
    public int getGraphType(String graphName) {

        // "BEST" returns the current graph type; other names are searched from index 1, so
        // STRGRAPH[0] never matches, and an unknown name throws RuntimeException.
        if (graphName.equals("BEST")) {
            return graphType;
        }

        int length = STRGRAPH.length;
        for (int i = 1; i < length; i++) {
            if (graphName.equals(STRGRAPH[i])) {
                return i;
            }
        }
        throw new RuntimeException("No such graph with name : " + graphName);
    }

    /**
     * Sets the graph type.
     *
     * @param graphType the new graph type
     */
    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    /**
     * Sets the sub graph type.
     *
     * @param subGraphType
     */
    public void setSubGraphType(String subGraphType) {
        this.subGraphType = subGraphType;
    }

    /**
     * An explicitly set value wins; otherwise SUBGRAPHTYPE is read from the config on every call,
     * with a DataAccessException wrapped as unchecked.
     */
    public String getSubGraphType() {
        if (subGraphType != null) {
            return this.subGraphType;
        }
        try {
            return (String) this.config.getFirstValue("ZAAnalysisView", "SUBGRAPHTYPE");
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public LinkedHashMap<String, List<ZAPathRelInfo>> getModifiedPaths() {
        return zaModifiedPaths;
    }

    /**
     * Updates both the field and column 6 of the config's ZAAnalysisView row.
     */
    public void changeSubGraphType(String subGraphType) throws Exception {
        setSubGraphType(subGraphType);
        Row row = getZAConfig().getRow("ZAAnalysisView");
        row.set(6, subGraphType);
    }

    public Integer getZCGraphType(int gt) {
        // Negative types are returned as they are; a non-negative type missing from ZCCHARTID_MAP
        // gives null.
        return gt > -1 ? ZCCHARTID_MAP.get(gt) : Integer.valueOf(gt);
    }

    /**
     * Gets the graph name.
     *
     * @return the graph name
     */
    public String getGraphName() {
        // -1 gives null; an index beyond STRGRAPH throws.
        return graphType > -1 ? STRGRAPH[graphType] : null;
    }

    /**
     * Gets the graph name.
     *
     * @param gt the gt
     * @return the graph name
     */
    public String getGraphName(int gt) {
        return gt > -1 ? STRGRAPH[gt] : null;
    }

    /**
     * Gets the instance by index.
     *
     * @param i the i
     * @return the instance by index
     */
    public Row getInstanceByIndex(int i) {
        // Any index outside the array, or a missing array, gives null instead of throwing.
        if ((i > -1) && (instanceByIndex != null) && (i < instanceByIndex.length)) {
            return instanceByIndex[i];
        } else {
            return null;
        }
    }

    /**
     * Gets the all instance by index.
     *
     * @return the all instance by index
     */
    public Row[] getAllInstanceByIndex() {
        return instanceByIndex;
    }

    /**
     * Sets the instance by index.
     *
     * @param instanceByIndex the new instance by index
     */
    public void setInstanceByIndex(Row[] instanceByIndex) {
        this.instanceByIndex = instanceByIndex;
        // Clears the reverse map so getIndexByInstance rebuilds it from the new array.
        indexByIns = null;
    }

    /**
     * Lazily built reverse map for getIndexByInstance; reset by setInstanceByIndex.
     */
    private Map<Row, Integer> indexByIns = null;

    /**
     * Gets the index by instance.
     *
     * @param row the row
     * @return the index by instance
     */
    public int getIndexByInstance(Row row) {

        // Rows whose column 11 equals 10 get no position, so indexes count only the other rows;
        // e.g. [A, F, B] with F marked 10 gives A=0, B=1 and -1 for F. Lookups rely on Row
        // equality.
        if (indexByIns == null && instanceByIndex != null) {
            indexByIns = new HashMap<>();
            // to ignore the view formula rows from index count
            int j = 0;
            int il = instanceByIndex.length;
            for (int i = 0; i < il; i++) {
                if (((Integer) instanceByIndex[i].get(11)).intValue() != 10) {
                    indexByIns.put(instanceByIndex[i], j);
                    j++;
                }
            }
        }
        Integer val = indexByIns.get(row);
        return val == null ? -1 : val.intValue();

    }

    /**
     * Gets the index by instance.
     *
     * @param row the row. Returns index of row with view formula.
     * @return the index by instance
     */
    public int getIndexByInstanceWithViewFormula(Row row) {
        // Rebuilt on every call and counts all rows; with the same [A, F, B] it gives F=1 and B=2.
        // Equal rows keep the last position.
        Map<Row, Integer> indexByIns = new HashMap<>();
        if (instanceByIndex != null) {
            int j = 0;
            int il = instanceByIndex.length;
            for (int i = 0; i < il; i++) {
                indexByIns.put(instanceByIndex[i], j);
                j++;
            }
        }
        Integer val = indexByIns.get(row);
        return val == null ? -1 : val.intValue();

    }

    /**
     * Gets the context map.
     *
     * @return the context map
     */
    public Map getContextMap() {
        return contextMap;
    }

    /**
     * Sets the context map.
     *
     * @param contextMap the context map
     */
    public void setContextMap(Map contextMap) {
        this.contextMap = contextMap;
    }

    private boolean isMobileDevice = false;

    private void setMobileDevice() throws Exception {
        // Decided once per context in initialize; isMobileDevice reads the stored value.
        isMobileDevice = MobileDeviceUtil.isMobileDevice(zdbRequest);
    }

    public boolean isMobileDevice() {
        return isMobileDevice;
    }

    /**
     * check if report is shown in a mobile device and graphtype is line chart
     * @return true, if report is shown in a mobile device and graphtype is line chart
     */
    public boolean isMobileDeviceAndLineChart() {
        return (isMobileDevice && (graphType == LINE));
    }

    /**
     * Gets the chart query.
     *
     * @return the chart query
     */
    public String getChartQuery() {
        return chartQuery;
    }

    /**
     * Sets the chart query.
     *
     * @param chartQuery the new chart query
     */
    public void setChartQuery(String chartQuery) {
        this.chartQuery = chartQuery;
    }

    /**
     * Gets the x idx.
     *
     * @return the x idx
     */
    public int getXIdx() {
        return xIdx;
    }

    /**
     * Sets the x idx.
     *
     * @param xIdx the new x idx
     */
    public void setXIdx(int xIdx) throws DataAccessException {
        this.xIdx = xIdx;
        // For view type 2 this calls isValueIdxInYAxis, which builds DATA_ARRAY in the context if
        // missing.
        ChartContext.ChartDataPivotingContext.addToChartPivotingContext(this, xIdx, ChartContext.ChartDataPivotingContext.ViewType.X);
    }

    /**
     * Gets the y idx.
     *
     * @return the y idx
     */
    public int getYIdx() {
        return yIdx;
    }

    /**
     * Gets the y indexes.
     *
     * @return the y indexes
     */
    public int[] getYIndexes() {
        return getYIndexes(true);
    }

    /**
     * Gets the y indexes.
     * @param fetchFromCache - w/o fetch from cache
     * @return the y indexes
     */
    public int[] getYIndexes(boolean fetchFromCache) {
        // The cache is rebuilt when it is absent, when its length differs from the current count,
        // or when fetchFromCache is false; a change that keeps the length needs fetchFromCache
        // false. Multi-Y copies yList, e.g. [2, 5]; single-Y gives {yIdx}, or an empty array when
        // yIdx is -1.
        int yIdxSize = isMultipleY ? yList.size() : (yIdx != -1 ? 1 : 0);
        if ((yIntList == null) || ((yIntList != null) && (yIntList.length != yIdxSize)) || !fetchFromCache) {
            if (isMultipleY) {
                int size = yList.size();
                yIntList = new int[size];
                for (int i = 0; i < size; i++) {
                    yIntList[i] = yList.get(i).intValue();
                }
            } else {
                yIntList = yIdx != -1 ? new int[] { yIdx } : new int[] {};
            }
        }
        return yIntList;
    }

    /** Codes per column index: data type, add-on type, opcode and view type. */
    public int[][] codeByIndex = null;

    /**
     * True when any instance row has axis in column 7 and a column 10 value other than -1; with no
     * instance array the answer is false.
     */
    public boolean isCorresAxisAvlbl(String axis) {

        if (instanceByIndex != null) {
            for (int i = 0; i < instanceByIndex.length; i++) {
                Row r = instanceByIndex[i];
                String axisType = (String) r.get(7);
                int order = (int) r.get(10);
                if (axisType.equals(axis) && order != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the code by index.
     *
     * @param codeByIndex the new code by index
     */
    public void setCodeByIndex(int[][] codeByIndex) {
        this.codeByIndex = codeByIndex;
    }

    /**
     * Gets the DT code.
     *
     * @param idx the idx
     * @return the DT code
     */
    public int getDTCode(int idx) {
        // Slot 0 holds the hash code of row column 5 as stored by updateReportInfo; all four
        // getters throw while codeByIndex is unset.
        return codeByIndex[idx][0];
    }

    /**
     * Gets the adds the on type code.
     *
     * @param idx the idx
     * @return the adds the on type code
     */
    public int getAddOnTypeCode(int idx) {
        // Slot 1 holds the hash code of row column 6.
        return codeByIndex[idx][1];
    }

    /**
     * Gets the op code.
     *
     * @param idx the idx
     * @return the op code
     */
    public int getOpCode(int idx) {
       
        // Slot 2 holds the hash code of row column 4; checkForOpcode scans the same slot.
        return codeByIndex[idx][2];
    }

    /**
     * Gets the view type code.
     *
     * @param idx the idx
     * @return the view type code
     */
    public int getViewType(int idx) {
        // Slot 3 holds the hash code of row column 7, the value updateReportInfo uses to route the
        // index to an axis.
        return codeByIndex[idx][3];
    }

    /** The op map. */
    public HashMap<Row, ZAFieldInstance> opMap = new HashMap<>();

    /**
     * Rows whose instances came from genRowZAOperationForGeoRow; checkIfTempRow looks here, and
     * updateReportInfo sends such GROUP rows to a separate geo map.
     */
    HashMap<Row, ZAFieldInstance> tempGeoCols = new HashMap<>();
    /**
     * Filled by setGeoParentDetByRole and merged into geo group maps by updateCustomGeoGrpIdxMap.
     */
    HashMap<Integer, String> parentGeoRoleVsName = new HashMap<Integer, String>();
    Set<Integer> tempGeoIdx = new HashSet<>();

    ArrayList<Long> temp = new ArrayList<Long>();

    /**
     * Always builds new instances, replacing any opMap entry already held for the same row.
     */
    public void genZAOperations() throws Exception {
        processMap("ZAViewColInst");
        processMap("ZACriteria");
        processMap("ZAVMFilters");
    }

    /**
     * Same as genRowZAOperation but also records the row as temporary geo, which changes how
     * updateReportInfo groups it.
     */
    public ZAFieldInstance genRowZAOperationForGeoRow(Row r) throws Exception {
        ZAFieldInstance fieldIns = genNewZAFieldInst(r);
        opMap.put(r, fieldIns);
        tempGeoCols.put(r, fieldIns);
        return fieldIns;
    }

    public void genRowZAOperation(Row r) throws Exception {
        ZAFieldInstance fieldIns = genNewZAFieldInst(r);
        opMap.put(r, fieldIns);
    }

    /**
     * A GROUPBY over a boolean column or boolean reference column becomes GROUPBY_BOOLEAN;
     * metadata elements 12 and 13 hold those two data types. Other opcodes pass through.
     */
    public ZAOperation getZAOperation(int opCode, Object[] metaData) {
        String colDataType = (String) metaData[12];
        String refColDataType = (String) metaData[13];

        if (opCode == GROUPBY && ("BOOLEAN".equals(colDataType) || "BOOLEAN".equals(refColDataType))) {
            return OperationUtil.getZAOperation(GROUPBY_BOOLEAN);
        }

        return OperationUtil.getZAOperation(opCode);
    }

    public ZAOperation getZAOperation(Row r) {
        // The row must already be in opMap, otherwise this throws NullPointerException.
        return opMap.get(r).getZAOperation();
    }

    private boolean weekStartDayValueConstructed = false;
    private int weekStartDay;
    public String prevGraphType, prevSubGraphType;

    /**
     * A successful lookup is cached; on failure a warning is logged and Calendar.SUNDAY returned
     * without caching, so the next call tries again.
     */
    public int getWeekStartDayPropVal() {
        try {
            if (weekStartDayValueConstructed == false) {
                weekStartDay = ZDBUtil.getWeekStartDayPropVal((Long) config.getFirstValue("ZDBDBObject", 7), zdbRequest);
                weekStartDayValueConstructed = true;
            }
            return weekStartDay;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to get WeekStartDay because :: ", ex);
            return Calendar.SUNDAY;
        }
    }

    public void setPrevGraphTypeVal(String prevGraphType, String prevSubGraphType) {
        this.prevGraphType = prevGraphType;
        this.prevSubGraphType = prevSubGraphType;
    }

    /**
     * Builds one of three instances: a formula instance when the row has a formula id but no
     * column id, a column instance when it has a column id, an expression instance otherwise.
     * TYPE_VS_CONF_MAP gives per table the opcode, column id and formula id positions plus a
     * criteria flag.
     */
    public ZAFieldInstance genNewZAFieldInst(Row r) throws Exception {
        int[] typeConf = ZAMetaAnalysisUtil.TYPE_VS_CONF_MAP.get(r.getTableName());
        int opCodeIdx = typeConf[0];
        int colIdIdx = typeConf[1];
        int formulaIdIdx = typeConf[2];
        boolean criteriaHandle = typeConf[3] == 1;

        // The opcode is the hash code of the row value; criteria tables replace it with the code
        // from ZAFilterUtil, and the date-setting remap runs on either.
        int opCode = r.get(opCodeIdx).hashCode();

        if (criteriaHandle) {
            opCode = ZAFilterUtil.getZAOperationOpCode(r);
        }

        opCode = setOpCodeForCustomDateSettings(opCode);

        ZAFieldInstance fieldIns = null;
        HashMap<Long, Object[]> zdbMetaData = getZDBColMetaData();

        Long colId = (Long) r.get(colIdIdx);
        Long formulaId = (Long) r.get(formulaIdIdx);

        if ((colId == null) && (formulaId != null)) {

            // The ZDBFCRef row for the formula gives the parent view whose ViewConfig holds the
            // formula config; if absent, the config is logged and FORMULACOL_REF_NOTPRESENT
            // thrown.
            Row pkRow = new Row("ZDBFormulaColumn");
            pkRow.set(1, formulaId);

            Row refRow = config.getRow("ZDBFCRef", pkRow);
            if (refRow == null) {
                RequestLogUtil.addToAddtnlLogParams(zdbRequest, "FORMULAID ::" + formulaId + "DATA OBJECT ::" + config);
                ZDBException ex = new ZDBException(ZAErrorCodes.FORMULACOL_REF_NOTPRESENT, null, null, parentViewId);
                RequestLogUtil.logException(zdbRequest, ex, false);
                throw ex;
            }

            Long parId = (Long) refRow.get(2);
            ViewConfig vc = ZDBCacheAPI.getConfig(parId, zdbRequest);
            ZDBFormulaConfig fc = vc.getFormulaConfig(formulaId, zdbRequest);
            Long instanceId = ZAFilterUtil.generateAndGetUVHValIfZACriteriaRow(r);
            fieldIns = new ZAFormulaFieldInstance(fc, getZDBRequest(), instanceId);

            // Stat, window and hundred-percent flags are only ever set to true here, so one row is
            // enough to turn them on for the whole context.
            if (fieldIns.isStatFuncCol()) {
                setStatFunction(true);
            }

            // getWindowFnProp returns null for non-ZAViewColInst rows; a non-zero function code
            // marks a window function, and code 9 also marks hundred-percent grouping.
            WindowFnProp wfp = getWindowFnProp(r, config, zdbMetaData);
            if (wfp != null && wfp.getFunCode() != 0) {
                setWindowFunction(true);
                if (wfp.getFunCode() == 9) {
                    setHundredPercGroup(true);
                }
            }
            fieldIns.setWindowFnProp(wfp);

        }

        else if (colId != null) {

            Object[] metaData = zdbMetaData.get(colId);
            // On a metadata miss, or when the global setting is "true", the parent view is dropped
            // from both caches, local metadata cleared and reloaded, and FORCEFUL_CACHE_DROP
            // logged without being thrown.
            if ((metaData == null) || "true".equals(ZDBGlobalSettings.get("zdb.clear.cache.hack.za", "false"))) // HACK for forcefully fetching metadata again in certain broken scenarios
            {
                RequestLogUtil.addToAddtnlLogParams(zdbRequest, "genNewZAFieldInst EXTRA PARAMS@ METADATACOLLIST:" + zdbMetaData.keySet() + "___ROW:" + r.toString());
                Long tableObjId = getParentViewId();
                ZDBCacheAPI.removeFromCache(tableObjId, zdbRequest);
                ZDBCacheAPI.clearFromRequestCache(tableObjId, zdbRequest);
                zdbColMetaData = null;
                ZAVMFilterUtil.logTableModifiedTime(getParentViewId(), zdbRequest);
                zdbMetaData = getZDBColMetaData();
                metaData = zdbMetaData.get(colId);
                RequestLogUtil.addToAddtnlLogParams(zdbRequest, "METADATACOLLIST AFTER FETCH :" + zdbMetaData.keySet());
                ZDBException ex = new ZDBException(ZAErrorCodes.FORCEFUL_CACHE_DROP, null, null, parentViewId);
                RequestLogUtil.logException(zdbRequest, ex, false);

                // Still missing after the reload: the OBJID view is dropped from both caches and
                // REFRESH_BROWSER thrown.
                if (metaData == null) {
                    Long objId = zdbRequest.getOptionalLongParam("OBJID");
                    ZDBCacheAPI.removeFromCache(objId, zdbRequest);
                    ZDBCacheAPI.clearFromRequestCache(objId, zdbRequest);
                    throw new ZDBException(ZAErrorCodes.REFRESH_BROWSER, null, null, objId);
                }
            }
            String colDataType = (String) metaData[12];
            String refColDataType = (String) metaData[13];

            // Same boolean GROUPBY swap as getZAOperation(int, Object[]), done before the
            // operation is created.
            if (opCode == GROUPBY && ("BOOLEAN".equals(colDataType) || "BOOLEAN".equals(refColDataType))) {
                opCode = GROUPBY_BOOLEAN;
            }

            Long tableId = (Long) metaData[29];
            // The table object id is element 3 of the relationship model's details for the
            // metadata table id.
            Long tblObjId = (Long) getRelModel().getTabDetById(tableId)[3];

            try {
                ZAOperation op = OperationUtil.getZAOperation(opCode);

                Long instanceId = ZAFilterUtil.generateAndGetUVHValIfZACriteriaRow(r);
                fieldIns = new ZAColumnFieldInstance(op, colId, this, tblObjId, instanceId);

                // Only aggregate operations on the column branch get a window-function property.
                if (op.isAggregate()) {
                    WindowFnProp wfp = getWindowFnProp(r, config, zdbMetaData);
                    if (wfp != null && wfp.getFunCode() != 0) {
                        setWindowFunction(true);
                        if (wfp.getFunCode() == 9) {
                            setHundredPercGroup(true);
                        }
                    }
                    fieldIns.setWindowFnProp(wfp);

                }
            } catch (NullPointerException ex) {
                RequestLogUtil.addToAddtnlLogParams(zdbRequest, "EXTRA PARAMS@ OPCODE:" + opCode + "____COLID:" + colId + "TABLEID:" + tableId + "___ROW:" + r.toString());
                throw ex;
            }

        } else {

            fieldIns = new ZAExprFieldInstance(zdbRequest, this, config, r);

        }

        return fieldIns;
    }

    /**
     * @param opCode
     * @return custom opcode for custom settings like weekmode etc.
     * @throws Exception
     */
    public int setOpCodeForCustomDateSettings(int opCode) throws Exception {
        // Only WEEKDAY, MONTH and WEEK change. WEEKDAY follows the week start day, e.g. Monday
        // gives WEEKDAY_2, while Sunday or anything else keeps WEEKDAY. MONTH follows fiscal month
        // 2 to 12, e.g. 4 gives MONTH_4; month 1 or no fiscal year keeps MONTH. WEEK becomes
        // WEEK_2 only in week mode 2.
        if (opCode == WEEKDAY) {
            switch (getWeekStartDayPropVal()) {
                case Calendar.MONDAY:
                    opCode = WEEKDAY_2;
                    break;
                case Calendar.TUESDAY:
                    opCode = WEEKDAY_3;
                    break;
                case Calendar.WEDNESDAY:
                    opCode = WEEKDAY_4;
                    break;
                case Calendar.THURSDAY:
                    opCode = WEEKDAY_5;
                    break;
                case Calendar.FRIDAY:
                    opCode = WEEKDAY_6;
                    break;
                case Calendar.SATURDAY:
                    opCode = WEEKDAY_7;
                    break;
                default:
                    opCode = WEEKDAY;
            }
        } else if (opCode == MONTH) {
            FiscalYear fYear = ZDBCacheAPI.getDBConfig(dbId, zdbRequest).getFiscalYear();
            if (fYear != null) {
                switch (fYear.getFiscalMonth()) {
                    case 2:
                        opCode = MONTH_2;
                        break;
                    case 3:
                        opCode = MONTH_3;
                        break;
                    case 4:
                        opCode = MONTH_4;
                        break;
                    case 5:
                        opCode = MONTH_5;
                        break;
                    case 6:
                        opCode = MONTH_6;
                        break;
                    case 7:
                        opCode = MONTH_7;
                        break;
                    case 8:
                        opCode = MONTH_8;
                        break;
                    case 9:
                        opCode = MONTH_9;
                        break;
                    case 10:
                        opCode = MONTH_10;
                        break;
                    case 11:
                        opCode = MONTH_11;
                        break;
                    case 12:
                        opCode = MONTH_12;
                        break;
                    default:
                        opCode = MONTH;
                }
            }
        } else if (opCode == WEEK) {
            int weekMode = ZDBCacheAPI.getDBConfig(dbId, zdbRequest).getWeekMode();
            if (weekMode == 1) {
                opCode = WEEK;
            } else if (weekMode == 2) {
                opCode = WEEK_2;
            }
        }
        return opCode;
    }

    /**
     * Gets the window function property.
     *
     * @param r the r
     * @param config the above DataObject
     * @param zdbColMetaData the column metadata
     * @return the window function property
     * @throws Exception the exception
     */
    private static WindowFnProp getWindowFnProp(Row r, DataObject config, HashMap<Long, Object[]> zdbColMetaData) throws Exception {
        // Only ZAViewColInst rows get a property. The matching ZAViewColFunc row supplies base
        // column id (3), function (4) and position (5), each null when that row is absent.
        WindowFnProp wfp = null;

        if (r.getTableName().equals("ZAViewColInst")) {
            // Unboxed below, so ZAViewColInst rows need a non-null value in column 11.
            Integer showValueIdx = (Integer) r.get(11);
            Row zaViewColFunc = config.getRow("ZAViewColFunc", r);
            Object tmp = (zaViewColFunc == null || zaViewColFunc.get(3) == null) ? null : zaViewColFunc.get(3);
            Long baseColId = (Long) tmp;
            tmp = (zaViewColFunc == null || zaViewColFunc.get(4) == null) ? null : zaViewColFunc.get(4);
            String baseColFn = (String) tmp;
            tmp = (zaViewColFunc == null || zaViewColFunc.get(5) == null) ? null : zaViewColFunc.get(5);
            String baseColPos = (String) tmp;
            Object[] colMetaData = zdbColMetaData.get(baseColId);

            // The metadata array is only dereferenced when the base function is GROUPBY, so a null
            // base column with any other function passes.
            if ("GROUPBY".equals(baseColFn) && ("BOOLEAN".equals(colMetaData[12]) || "BOOLEAN".equals(colMetaData[13]))) {
                baseColFn = "GROUPBY_BOOLEAN";
            }
            // Value 8 builds a MovingCalcProp from the ZAMovingCalc row whose VIEWCOLID equals
            // column 1 of the view row; that row must exist.
            if (showValueIdx.intValue() == 8) {
                Criteria cr = new Criteria(new Column("ZAMovingCalc", "VIEWCOLID"), r.get(1), 0);
                Row mcRow = config.getRow("ZAMovingCalc", cr);
                wfp = new MovingCalcProp(showValueIdx, baseColId, baseColPos, baseColFn, (Integer) mcRow.get(3), (Integer) mcRow.get(4), (Boolean) mcRow.get(6), (Boolean) mcRow.get(5), (Integer) mcRow.get(7));
            } else {
                wfp = new WindowFnProp(showValueIdx, baseColId, baseColPos, baseColFn);
            }
        }

        return wfp;
    }

    /**
     * Generates the field instances for all rows of the table.
     *
     * @param tableName the table name
     * @throws Exception the exception
     */
    private void processMap(String tableName) throws Exception {
        // Fills opMap for every row of the given table, one genRowZAOperation call per row.
        Iterator<Row> ite = getZAConfig().getRows(tableName);
        while (ite.hasNext()) {
            Row r = ite.next();
            genRowZAOperation(r);
        }
    }

    /** The op inst. */
    ZAOperation[] opInst = null;

    /** The sym inst. */
    FixedXYSymbol[] symInst = null;

    /** The num inst. */
    NumericOperation[] numInst = null;

    // this method can only be called when info is set with report
    /**
     * Inits the za operations.
     */
    public void initZAOperations() {
        // The three arrays are parallel to codeByIndex; symInst and numInst hold the same
        // operation when it implements that type and null otherwise. An index whose row has no
        // opMap entry stays null in all three.
        opInst = new ZAOperation[codeByIndex.length];
        symInst = new FixedXYSymbol[codeByIndex.length];
        numInst = new NumericOperation[codeByIndex.length];

        int j = codeByIndex.length;
        for (int i = 0; i < j; i++) {
            Row r = getInstanceByIndex(i);
            ZAFieldInstance fieldIns = opMap.get(r);
            if (fieldIns != null) {
                opInst[i] = fieldIns.getZAOperation();
                if (opInst[i] instanceof FixedXYSymbol) {
                    symInst[i] = (FixedXYSymbol) opInst[i];
                }
                if (opInst[i] instanceof NumericOperation) {
                    numInst[i] = (NumericOperation) opInst[i];
                }
            }
        }

    }

    /**
     * Gets the za operation.
     *
     * @param idx the idx
     * @return the za operation
     */
    public ZAOperation getZAOperation(int idx) {
        // Built lazily on first access; codeByIndex must be set by then.
        if (opInst == null) {
            initZAOperations();
        }
        return opInst[idx];
    }

    /**
     * Gets the za field instance.
     *
     * @param r Row
     * @return the ZAFieldInstance for the row
     */
    public ZAFieldInstance getZAFieldInstance(Row r) throws Exception {
        // The fallback instance is not stored in opMap, so each call for an unmapped row builds a
        // new one.
        ZAFieldInstance fieldIns = opMap.get(r);
        if (fieldIns == null) {
            fieldIns = genNewZAFieldInst(r);
        }
        return fieldIns;
    }

    /**
     * Returns an unmodifiable map of ZAFieldInstance mapped from their Rows.
     * @return map of ZAFieldInstance mapped from their Rows.
     */
    public Map<Row, ZAFieldInstance> getAllZAFieldInstanceMap() {
        // Read-only view that still shows later changes to opMap.
        return Collections.unmodifiableMap(opMap);
    }

    /**
     * Gets the fixed symbol.
     *
     * @param idx the idx
     * @return the fixed symbol
     */
    public FixedXYSymbol getFixedSymbol(int idx) {
        // A null array triggers the shared initialization through getZAOperation before indexing.
        if (symInst == null) {
            getZAOperation(idx);
        }
        return symInst[idx];
    }

    /**
     * Gets the numeric operation.
     *
     * @param idx the idx
     * @return the numeric operation
     */
    public NumericOperation getNumericOperation(int idx) {
        if (numInst == null) {
            getZAOperation(idx);
        }
        return numInst[idx];
    }

    /**
     * Check for opcode.
     *
     * @param opCode for which to check
     * @return true, if opcode is present in the codeByIndex
     */
    public boolean checkForOpcode(int opCode) {
        // Scans slot 2 of every index; codeByIndex must be set.
        int length = codeByIndex.length;
        for (int i = 0; i < length; i++) {
            if (opCode == codeByIndex[i][2]) {
                return true;
            }
        }
        return false;
    }

    private Set<Long> uniqueTables = null;

    /**
     * Involved table ids of the non expression columns.
     *
     * @return the sets the
     * @throws Exception the exception
     */
    public Set<Long> involvedTableIds() throws Exception {
        // Cached on first call, so later config changes are not reflected; every metadata entry of
        // each non-expression instance adds its table id from element 29.
        if (uniqueTables == null) {
            uniqueTables = new HashSet<>();
            Iterator<Row> ite = config.getRows("ZAViewColInst");
            while (ite.hasNext()) {
                Row r = ite.next();
                ZAFieldInstance fieldIns = getZAFieldInstance(r);
                if (fieldIns.isExprCol()) {
                    continue;
                }

                for (int i = 0; i < fieldIns.getColMetaList().size(); i++) {
                    uniqueTables.add((Long) fieldIns.getColMetaList().get(i)[29]);
                }
            }
        }
        return uniqueTables;
    }

    /**
     * Recomputed on each call from the cached table ids via the graph model.
     */
    public Set<Long> involvedTableObjIds() throws Exception {
        Set<Long> involvedTblObjIds = new HashSet<>();
        Iterator<Long> tblIte = involvedTableIds().iterator();
        while (tblIte.hasNext()) {
            Long tableId = tblIte.next();
            involvedTblObjIds.add(ZRGraphUtil.getTableObjIdByTableId(getGraphModel(), tableId));
        }
        return involvedTblObjIds;
    }

    /**
     * Y indexes in the order setYIdx received them in multi-Y mode, with repeats skipped.
     */
    List<Integer> yList = new ArrayList<Integer>();
    /**
     * Cache for getYIndexes, rebuilt when its length no longer matches.
     */
    int[] yIntList = null;

    /**
     * Sets the y idx.
     *
     * @param yIdx the new y idx
     */
    public void setYIdx(int yIdx) throws DataAccessException {
        // yIdx always holds the last index given, while multi-Y mode also collects it in yList;
        // the call then registers Y in the pivoting context.
        if (isMultipleY && !yList.contains(yIdx)) {
            yList.add(new Integer(yIdx));
        }
        this.yIdx = yIdx;
        ChartContext.ChartDataPivotingContext.addToChartPivotingContext(this, yIdx, ChartContext.ChartDataPivotingContext.ViewType.Y);
    }

    /**
     * Gets the first color idx.
     *
     * @return the first color idx
     */
    public int getFirstClrIdx() {
        // The first index added, since the set keeps insertion order.
        return clrIdxs.isEmpty() ? -1 : clrIdxs.iterator().next();
    }

    /**
     * Gets the first color type.
     *
     * @return the first color type
     */
    public int getFirstClrType() {
        int firstClrIdx = getFirstClrIdx();
        // With no colour index the colour type defaults to 3.
        return firstClrIdx == -1 ? 3 : getZAOperation(firstClrIdx).getClrType();
    }

    /**
     * Get the idx of all colors in the chart.
     * @return the clrIdxs
     */
    public LinkedHashSet<Integer> getClrIdxs() {
        // Returns a copy so callers cannot change the stored set.
        return new LinkedHashSet<>(clrIdxs);
    }

    /** Clear the clrIdxs. */
    private void clearClrIdxs() {
        clrIdxs.clear();
    }

    /**
     * Checks whether clr idx is from UI or colorby is formed by grouping of clr and legend drill down
     * @return true if clr idx is formed by Clr rows else false
     */
    public boolean isFirstClrIdxFromUI() {

        // True when any ZAViewColInst row has VIEWTYPE COLORAXIS; a DataAccessException gives
        // false.
        Column viewTypeCol = new Column("ZAViewColInst", "VIEWTYPE");
        Criteria criteria = new Criteria(viewTypeCol, "COLORAXIS", 0);
        try {
            return getZAConfig().getRow("ZAViewColInst", criteria) == null ? false : true;
        } catch (DataAccessException e) {
            return false;
        }

    }

    /**
     * Adds clr idx.
     *
     * @param clrIdx the clr idx
     */
    public void addClrIdx(int clrIdx) {
        // Duplicates are ignored and the first-added order is kept.
        clrIdxs.add(clrIdx);
    }

    /**
     * Gets the group idx list.
     *
     * @return the group idx list
     */
    public int[] getGroupIDX() {
        return groupIDX;
    }

    public void setGroupIDX(int[] groupIDX) {
        this.groupIDX = groupIDX;
    }

    /**
     * Computed once by getSeriesIDX and not reset when colour or group indexes change afterwards.
     */
    private int[] seriesIDX = null;

    public void checkAndAddSeriesList(ArrayList<Integer> serIdx, int idx) {
        ZAOperation optInst = getZAOperation(idx);
        String dataType = ZDBAnalysisUtil.getDataType(optInst.getOpCode());
        // Keeps idx when the data type string returned for its opcode is not the "numeric"
        // literal.
        if (dataType != "numeric") {
            serIdx.add(idx);
        }
    }

    /**
     * Text index plus group indexes, without colour indexes; unlike getSeriesIDX it is not cached.
     */
    public int[] getSeriesIDXWOClr() {
        ArrayList list = new ArrayList(1 + (groupIDX != null ? groupIDX.length : 0));

        list.add(textIdx);

        if (groupIDX != null) {
            for (int idx : groupIDX) {
                list.add(idx);
            }
        }

        return getSeriesIdxs(list);
    }

    /**
     * Negative indexes are dropped and order is kept; e.g. [-1, 4, 6] with 6 numeric gives [4]. No
     * survivors gives an empty array.
     */
    private int[] getSeriesIdxs(ArrayList<Integer> idxs) {

        ArrayList<Integer> serIdx = new ArrayList<Integer>();
        idxs.stream().filter((idx) -> (idx > -1)).forEach((idx) -> {
            checkAndAddSeriesList(serIdx, idx);
        });

        int size = serIdx.size();

        if (size > 0) {
            int[] series = new int[size];

            for (int i = 0; i < serIdx.size(); i++) {
                series[i] = serIdx.get(i);
            }

            return series;

        }
        return new int[] {};
    }

    /**
     * Combines clrIdxs, textidx, groupIDX
     */
    public int[] getSeriesIDX() {

        // Colour indexes first, then the text index, then group indexes, all filtered by
        // getSeriesIdxs; the result is cached on first call.
        if (seriesIDX == null) {

            ArrayList list = new ArrayList(1 + clrIdxs.size() + (groupIDX != null ? groupIDX.length : 0));

            list.addAll(clrIdxs);
            list.add(textIdx);

            if (groupIDX != null) {
                for (int idx : groupIDX) {
                    list.add(idx);
                }
            }

            seriesIDX = getSeriesIdxs(list);
        }

        return seriesIDX;
    }

    /**
     * Add in context.
     *
     * @param key the key
     * @param value the value
     */
    public void addInContext(Object key, Object value) {
        // Context entries are shared by every caller, e.g. DATA_ARRAY and the SRC_COLNAMES list
        // written by updateReportInfo.
        contextMap.put(key, value);
    }

    /**
     * Gets the from context.
     *
     * @param key the key
     * @return the from context
     */
    public Object getFromContext(Object key) {
        return contextMap.get(key);
    }

    /**
     * Removes the from context.
     *
     * @param key the key
     * @return the object
     */
    public Object removeFromContext(Object key) {
        return contextMap.remove(key);
    }

    /**
     * Gets the text idx.
     *
     * @return the text idx
     */
    public int getTextIdx() {
        return textIdx;
    }

    /**
     * Sets the text idx.
     *
     * @param textIdx the new text idx
     */
    public void setTextIdx(int textIdx) {
        this.textIdx = textIdx;
    }

    /**
     * Gets the size idx.
     *
     * @return the size idx
     */
    public int getSizeIdx() {
        return sizeIdx;
    }

    private Map viewColInstToColumnIndexMap = null;

    public void setViewColInstToColumnIndexMap(Map val) {
        viewColInstToColumnIndexMap = val;
    }

    /**
     * Gets ViewColInstToColumnIndexMap.
     *
     * @return the ViewColInstToColumnIndexMap
     */
    public Map getViewColInstToColumnIndexMap() {
        return viewColInstToColumnIndexMap;
    }

    /**
     * Sets the size idx.
     *
     * @param sizeIdx the new size idx
     */
    public void setSizeIdx(int sizeIdx) {
        this.sizeIdx = sizeIdx;
    }

    /**
     * Sets the threshold idx.
     *
     * @param thresholdIdx the new threshold idx
     */
    public void setThresholdIdx(int thresholdIdx) {
        this.thresholdIdx = thresholdIdx;
    }

    /**
     * Gets the threshold idx.
     *
     * @return the threshold idx
     */
    public int getThresholdIdx() {
        return thresholdIdx;
    }

    public void setLatLngIdx(int latLngIdx) {
        this.latLngIdx = latLngIdx;
    }

    public int getLatLngIdx() {
        return latLngIdx;
    }

    /** The allowed graphs. */
    private Collection allowedGraphs = null;

    /**
     * Gets the allowed graphs.
     *
     * @return the allowed graphs
     */
    public Collection getAllowedGraphs() {
        return allowedGraphs;
    }

    /**
     * Sets the allowed graphs.
     *
     * @param newAllowedGraphs the new allowed graphs
     */
    public void setAllowedGraphs(Collection newAllowedGraphs) {
        allowedGraphs = newAllowedGraphs;
    }

    public void updateAllowedGraphs() {
        // Needs dataProvider; it throws when none has been set.
        boolean isMultiPath = dataProvider.isMultiPath();
        updateAllowedGraphs(isMultiPath);
    }

    public void updateAllowedGraphs(boolean isMultiPath) {
        if (isMultiPath && allowedGraphs != null) {
            // Multi-path queries drop STRGRAPH[TABLE_CHART] from the allowed graphs. The no-argument form
            // needs dataProvider set.
            allowedGraphs.remove(STRGRAPH[TABLE_CHART]);
        }
    }

    /** indicates whether packed bubble chart can be shown. */
    private boolean isPackBubbleAllowed = true;

    /**
     * Sets the pack bubble status.
     *
     * @param status the new pack bubble status
     */
    public void setPackBubbleStatus(boolean status) {
        isPackBubbleAllowed = status;
    }

    /**
     * Gets the pack bubble status.
     *
     * @return the pack bubble status
     */
    public boolean getPackBubbleStatus() {
        // Blocked when the flag is off, or when a multi-Y chart also has a size index, e.g.
        // multi-Y with size index 4 gives false.
        return ((!isMultipleY || sizeIdx == -1) && isPackBubbleAllowed);
    }

    /**
     * Uses op names (row column 4) and column ids (column 3) of the axis rows. The chart counts as
     * horizontal when there is one Y, the X op is numeric and the Y op categorical; false is
     * returned when any rule below fails, otherwise true.
     */
    public boolean getBubblepieStatus() {
        boolean isCateg = false;
        boolean isNum = false;
        // Op names as stored in row column 4; membership in these lists decides whether an axis
        // counts as categorical or numeric.
        String catOps[] = { "GROUPBY", "GROUPBY_BOOLEAN", "GEO", "GEO_NUM", "CONTINUOUS", "DISCRETE", "MEACATEGORY", "MONTH", "ABSMONTH", "QUARTER", "ABSQUARTER", "WEEK", "ABSWEEK", "YEAR", "WEEKDAY", "DAY", "HOUR", "DATE", "TIMESTAMP", "MX_DATE", "MI_DATE", "ABSHOUR", "ABSMINUTE" };
        String numOps[] = { "SUM", "MAX", "MIN", "AVG", "STDDEV", "VARIANCE", "STD", "MEDIAN", "STATS_MODE", "COUNT", "DC", "VIEWFORMULA", "AGG_FORMULA" };

        int xIdx = getXIdx();
        int[] yIdxs = getYIndexes();
        int clrIdx = getFirstClrIdx();
        int txtIdx = getTextIdx();
        int grpIdxs[] = getGroupIDX();

        int yLen = yIdxs.length;

        // Column ids default to -1 when the axis is absent or its row has no column id.
        long xAxisColId = ((xIdx != -1) && (getInstanceByIndex(xIdx).get(3) != null)) ? (long) getInstanceByIndex(xIdx).get(3) : -1l;
        long clrAxisColId = ((clrIdx != -1) && (getInstanceByIndex(clrIdx).get(3) != null)) ? (long) getInstanceByIndex(clrIdx).get(3) : -1l;
        long txtAxisColId = ((txtIdx != -1) && (getInstanceByIndex(txtIdx).get(3) != null)) ? (long) getInstanceByIndex(txtIdx).get(3) : -1l;
        String opx = ((xIdx != -1)) ? (String) getInstanceByIndex(xIdx).get(4) : null;
        String clrOp = ((clrIdx != -1)) ? (String) getInstanceByIndex(clrIdx).get(4) : null;
        String txtOp = ((txtIdx != -1)) ? (String) getInstanceByIndex(txtIdx).get(4) : null;

        boolean isVertChart = true;
        long yAxisColId = -1l;
        String opy = null;

        // Stops early once both a categorical and a numeric Y op have been seen.
        for (int i = 0; i < yLen; i++) {
            String op = (String) getInstanceByIndex(yIdxs[i]).get(4);
            if ((ArrayUtils.indexOf(catOps, op) != -1)) {
                isCateg = true;
            }
            if ((ArrayUtils.indexOf(numOps, op) != -1)) {
                isNum = true;
            }

            if (isCateg && isNum) {
                break;
            }
        }

        // Horizontal case: only then are the Y column id and op recorded, for comparison with
        // colour, text and group rows.
        if (yLen == 1 && ((ArrayUtils.indexOf(numOps, opx) != -1) && isCateg)) {
            isVertChart = false;
            yAxisColId = ((yIdxs[0] != -1) && (getInstanceByIndex(yIdxs[0]).get(3) != null)) ? (long) getInstanceByIndex(yIdxs[0]).get(3) : -1l;
            opy = (String) getInstanceByIndex(yIdxs[0]).get(4);
        }

        // False when there is no colour and at most one Y, when the colour op is numeric, or when
        // colour uses the same column as the category axis (X when vertical, Y when horizontal).
        if ((clrIdx == -1 && yLen <= 1) || (clrIdx != -1 && (ArrayUtils.indexOf(numOps, clrOp) != -1)) || (isVertChart && (clrAxisColId == xAxisColId)) || (!isVertChart && (clrAxisColId == yAxisColId))) {
            return false;
        } else {
            // False when X and Y are both categorical or both numeric, or with several Y values
            // only categorical against a numeric X.
            if (((ArrayUtils.indexOf(catOps, opx) != -1) && isCateg) || ((ArrayUtils.indexOf(numOps, opx) != -1) && isNum) || ((yLen > 1) && (ArrayUtils.indexOf(numOps, opx) != -1) && isCateg && !isNum)) {
                return false;
            }
            // A categorical text axis must use the same column and op as X (vertical), Y
            // (horizontal) or colour; otherwise false.
            if (txtOp != null && (ArrayUtils.indexOf(catOps, txtOp) != -1)) {
                if ((!isVertChart || (xAxisColId != txtAxisColId) || !(opx.equals(txtOp))) && (isVertChart || (yAxisColId != txtAxisColId) || !(opy.equals(txtOp))) && ((clrAxisColId != txtAxisColId) || !(clrOp.equals(txtOp)))) {
                    return false;
                }
            }
            // Each categorical group row faces the same column-and-op match rule as the text axis.
            // Example: X GROUPBY on column 10, one SUM Y and colour GROUPBY on column 12 passes
            // every rule and returns true.
            for (int i = 0; (grpIdxs != null && i < grpIdxs.length); i++) {
                String grpOp = (String) getInstanceByIndex(grpIdxs[i]).get(4);
                long grpAxisColId = ((getInstanceByIndex(grpIdxs[i]).get(3) != null)) ? (long) getInstanceByIndex(grpIdxs[i]).get(3) : -1l;
                if ((grpOp != null && (ArrayUtils.indexOf(catOps, grpOp) != -1)) && (!isVertChart || (xAxisColId != grpAxisColId) || !(opx.equals(grpOp))) && (isVertChart || (yAxisColId != grpAxisColId) || !(opy.equals(grpOp))) && ((clrAxisColId != grpAxisColId) || !(clrOp.equals(grpOp)))) {
                    return false;
                }
            }

            return true;
        }

    }

    /** indicates group chart can be butterfly chart. */
    private boolean bflyChart = true;

    /**
     * Sets the butterfly status.
     *
     * @param status the new butterfly status
     */
    public void setButterflyStatus(boolean status) {
        bflyChart = status;
    }

    /**
     * Checks if is butterfly chart allowed.
     *
     * @return true, if is butterfly chart allowed
     */
    public boolean isButterflyChartAllowed() {
        return bflyChart;
    }

    /** The selected graph. */
    private String selectedGraph = null;

    /**
     * Gets the selected graph.
     *
     * @return the selected graph
     */
    public String getSelectedGraph() {
        return selectedGraph;
    }

    /**
     * Sets the selected graph.
     *
     * @param newSelectedGraph the new selected graph
     */
    public void setSelectedGraph(String newSelectedGraph) {
        selectedGraph = newSelectedGraph;
    }

    /** indicates whether Number and DateTime can be merged. */
    private boolean mergeNumAndDT = false;

    /**
     * Checks if is merge num and dt.
     *
     * @return true, if is merge num and dt
     */
    public boolean isMergeNumAndDT() {
        return mergeNumAndDT;
    }

    /**
     * Sets the merge num and dt.
     *
     * @param newMergeNumAndDT the new merge num and dt
     */
    public void setMergeNumAndDT(boolean newMergeNumAndDT) {
        mergeNumAndDT = newMergeNumAndDT;
    }

    /** indicates whether symbol can be mergeSymbols. */
    boolean mergeSymbols = false;

    /**
     * Checks if is merge symbols.
     *
     * @return true, if is merge symbols
     */
    public boolean isMergeSymbols() {
        return mergeSymbols;
    }

    /**
     * Sets the merge symbols.
     *
     * @param newMergeSymbols the new merge symbols
     */
    public void setMergeSymbols(boolean newMergeSymbols) {
        mergeSymbols = newMergeSymbols;
    }

    /** The rule. */
    private int[] rule = null;

    /** The Drill Down Model. */
    private DrillDownModel dm;

    /**
     * Gets the rule.
     *
     * @return the rule
     */
    public int[] getRule() {
        return rule;
    }

    /**
     * Sets the rule.
     *
     * @param newRule the new rule
     */
    public void setRule(int[] newRule) {
        rule = newRule;
    }

    public ZDBRequest getZDBRequest() {
        return zdbRequest;
    }
    
    /**
     * Looks up KEYMAPS by the string view id and returns its VCINSTMAP; any missing level returns
     * a fresh empty map, never null, and changes to that map are not stored anywhere.
     */
    public HashMap<String,String> getVCInstMapFromRequest(){
        
        String viewId= ZDBAnalysisUtil.convertVciIdToString(objId);
        HashMap<String,HashMap<String,HashMap<String,String>>> viewIdvsMap = (HashMap)zdbRequest.getAttribute("KEYMAPS");
        
        if(viewIdvsMap!=null && viewId!=null && viewIdvsMap.containsKey(viewId)){
            
            HashMap<String,HashMap<String,String>> keyMaps = viewIdvsMap.get(viewId);
            HashMap<String,String> vcInstMap = keyMaps.get("VCINSTMAP");
            
            if(vcInstMap!=null)return vcInstMap;
        }
        
        
        return new HashMap<>();
    }
    
    /**
     * Same lookup as getVCInstMapFromRequest but for the INSTKEYMAP entry.
     */
    public HashMap<String,String> getInstKeyMapFromRequest(){
        
        String viewId= ZDBAnalysisUtil.convertVciIdToString(objId);
        HashMap<String,HashMap<String,HashMap<String,String>>> viewIdvsMap = (HashMap)zdbRequest.getAttribute("KEYMAPS");
        
        if(viewIdvsMap!=null && viewId!=null && viewIdvsMap.containsKey(viewId)){
            
            HashMap<String,HashMap<String,String>> keyMaps = viewIdvsMap.get(viewId);
            HashMap<String,String> vcInstMap = keyMaps.get("INSTKEYMAP");
            
            if(vcInstMap!=null)return vcInstMap;
        }
        
        
        return new HashMap<>();
    }

    /**
     * Gets the za config.
     *
     * @return the za config
     */
    public DataObject getZAConfig() {
        return config;
    }

    /**
     * Works on a new WritableDataObject appended from config and reorders its ZAViewColInst rows:
     * measures grouped by axis as X, Y, text, group, size, colour, other, then all non-measures,
     * each group keeping its original order; e.g. [dimA, Y1, X1] becomes [X1, Y1, dimA].
     */
    public DataObject getAggSortedDuplicateDao() throws Exception {

        List<Row> xAxis = new ArrayList<>();
        List<Row> yAxis = new ArrayList<>();
        List<Row> textAxis = new ArrayList<>();
        List<Row> groupAxis = new ArrayList<>();
        List<Row> sizeAxis = new ArrayList<>();
        List<Row> colorAxis = new ArrayList<>();
        List<Row> otherAggAxis = new ArrayList<>();
        List<Row> dimAxis = new ArrayList<>();
        DataObject dao = new WritableDataObject();
        dao.append(config);
        Iterator<Row> ite = dao.getRows("ZAViewColInst");
        while (ite.hasNext()) {
            Row r = ite.next();
            ZAFieldInstance fieldIns = getZAFieldInstance(r);
            if (fieldIns.isMeasure()) {

                // Switching on a null VIEWTYPE throws NullPointerException.
                String axis = (String) r.get("VIEWTYPE");
                switch (axis) {
                    case "XAXIS":
                        xAxis.add(r);
                        break;
                    case "YAXIS":
                        yAxis.add(r);
                        break;
                    case "TEXTAXIS":
                        textAxis.add(r);
                        break;
                    case "GROUP":
                        groupAxis.add(r);
                        break;
                    case "SIZEAXIS":
                        sizeAxis.add(r);
                        break;
                    case "COLORAXIS":
                        colorAxis.add(r);
                        break;
                    default:
                        otherAggAxis.add(r);
                        break;

                }
            } else {
                dimAxis.add(r);
            }
        }
        List<Row> viewColInst = new ArrayList<>();
        viewColInst.addAll(xAxis);
        viewColInst.addAll(yAxis);
        viewColInst.addAll(textAxis);
        viewColInst.addAll(groupAxis);
        viewColInst.addAll(sizeAxis);
        viewColInst.addAll(colorAxis);
        viewColInst.addAll(otherAggAxis);
        viewColInst.addAll(dimAxis);
        // Deleting every row first and adding them back in list order is what moves them into the
        // new order.
        for (Row r : viewColInst) {
            dao.deleteRowIgnoreFK(r);
        }
        for (Row r : viewColInst) {
            dao.addRow(r);
        }
        return dao;
    }

    /**
     * Set the DrillDownModel.
     *
     * @param dm the drill down model
     */
    public void setDrillModel(DrillDownModel dm) {
        this.dm = dm;
    }

    /**
     * Gets the DrillDownModel.
     *
     * @return DrillDownModel
     */
    public DrillDownModel getDrillModel() {
        return dm;
    }

    /** The legend info. */
    private ZALegendUtil.MultiLegendMetaInfo legMInfo = null;

    /**
     * Gets the legend info.
     *
     * @return the legend info
     */
    public ZALegendUtil.MultiLegendMetaInfo getLegendInfo() {
        return legMInfo;
    }

    private LegendRange legRange = new LegendRange();

    public void setLegendRange() throws Exception {
        // LegendRange reads its ranges from the current config.
        legRange.setLegendRanges(config);
    }
    /**
     * Gets the legend range.
     * @return the legend range
     */
    public LegendRange getRangeObject() {
        return legRange;
    }

    /**
     * Sets the legend info.
     *
     * @param legMInfo the new legend info
     */
    public void setLegendInfo(ZALegendUtil.MultiLegendMetaInfo legMInfo) {
        this.legMInfo = legMInfo;
    }

    /** The legend map. */
    private HashMap legendMap = null;
    /**
     * Every colour seen in ZALegendDetails; getLegendMap publishes it under the "legendClrSet"
     * context key on every call.
     */
    private Set legendClrSet = new HashSet<>();
    private List butterflyKeys;

    /**
     * Built once from ZALegendDetails rows with a colour; multi-Y keys by column 1, otherwise
     * column 2 converted by the operation of the ZAViewColInst row whose column 1 matches. Rows
     * without such a row are skipped, and each colour is stored under both the plain key and a
     * MultipleKey.
     */
    public HashMap getLegendMap() throws Exception {
        if (legendMap == null) {

            legendMap = new HashMap<>();

            Iterator ite = config.getRows("ZALegendDetails");
            while (ite.hasNext()) {

                Row r = (Row) ite.next();
                String color = (String) r.get(3);

                if (color != null) {
                    // Parses the colour as hex RGB, e.g. "FF0000" gives 16711680, pure red; a
                    // non-hex string throws NumberFormatException.
                    int colorRGB = Integer.parseInt(color, 16);
                    Color colorObj = new Color(colorRGB);
                    Object key = this.isMultipleY ? r.get(1) : r.get(2);

                    if (!this.isMultipleY) {

                        Object vciId = r.get(1);
                        //To avoid key mismatch like 1=1.000000 or 1=1.0
                        Criteria cr = new Criteria(new Column("ZAViewColInst", 1), vciId, 0);
                        Row vciRow = config.getRow("ZAViewColInst", cr);

                        if (vciRow == null) {
                            continue;
                        }

                        ZAOperation opInst = getZAFieldInstance(vciRow).getZAOperation();
                        key = opInst.getConvertedValue(key, this);
                    }

                    legendMap.put(key, colorObj);
                    legendMap.put(new MultipleKey(key), colorObj);
                    legendClrSet.add(colorObj);
                }

            }
        }

        addInContext("legendClrSet", legendClrSet);
        return legendMap;
    }

    /**
     * Uses the rows selected by a BUTTERFLYPOS criterion against 0; column 5 is a 1-based slot in
     * a two-slot list that starts as empty strings, and "--NULL--" becomes null. A slot other than
     * 1 or 2 throws; with no rows the result is null and the lookup repeats on each call.
     */
    public List getButterflyKeys() throws Exception {

        if (butterflyKeys != null) {
            return butterflyKeys;
        }

        Criteria bflyCr = new Criteria(new Column("ZALegendDetails", "BUTTERFLYPOS"), Integer.valueOf(0), 5);
        Iterator itr = config.getRows("ZALegendDetails", bflyCr);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Integer bflyPos = (Integer) row.get(5);
            if (butterflyKeys == null) {
                butterflyKeys = new ArrayList<>(2);
                butterflyKeys.add("");
                butterflyKeys.add("");
            }

            Object key = this.isMultipleY ? row.get(1) : (String) row.get(2);

            if (key.equals("--NULL--")) {
                key = null;
            }

            butterflyKeys.set(bflyPos - 1, key);
        }

        return butterflyKeys;
    }

    /** The embed filter val list. */
    private List embedFilterValList = null;

    int nullPosition = -1;

    /**
     * Built once, and only when legendOrderToDetMap is empty. Column 11 of each ZACriteria row is
     * split on commas into integers, e.g. "3,1,2" gives [3, 1, 2]; a value equal to "null" in any
     * case adds the string "null", and any other non-integer piece throws.
     */
    public List getEmbedFilterValList() throws Exception {

        if (embedFilterValList == null) {

            embedFilterValList = new ArrayList<>();
            if (legendOrderToDetMap == null || legendOrderToDetMap.isEmpty()) {
                Iterator ite = config.getRows("ZACriteria");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    String legendOrder = (String) r.get(11);
                    if (legendOrder == null) {
                        continue;
                    }
                    String embedFilterValString = legendOrder;
                    String val[] = embedFilterValString.split(",");
                    int j = val.length;
                    for (int i = 0; i < j; i++) {
                        Object filterVal = !(embedFilterValString.equalsIgnoreCase("null")) ? Integer.parseInt(val[i]) : "null";
                        embedFilterValList.add(filterVal);
                    }
                }
            }
        }
        return embedFilterValList;
    }

    public void resetClrCounter() {
        clrCounter = 0;
    }

    /**
     * Contains info about report qc.
     */
    QueryContext qc = null;

    public QueryContext getQueryContext() {
        // Created on first request and shared for the rest of the context's life.
        if (qc == null) {
            qc = new QueryContext();
        }
        return qc;
    }

    private ZRRelModelView relModelView = null;

    public ZRRelModelView getRelModelView() {
        return relModelView;
    }

    public void setRelModelView(ZRRelModelView relModelView) {
        this.relModelView = relModelView;
    }

    public int getChartHeight() {
        return chartDim.getChartHeight();
    }

    public int getChartWidth() {
        return chartDim.getChartWidth();
    }

    private int parentViewTypeForVUD = -1;

    public void setParentViewTypeForVUD(int type) {
        parentViewTypeForVUD = type;
    }

    public int getParentViewTypeForVUD() {
        return parentViewTypeForVUD;
    }

    /**
     * Column 11 of ZAAnalysisView (a non-null Boolean) chooses the stored title in column 10;
     * otherwise the display name of the first colour row is used, and "Legend" covers a null
     * either way.
     */
    public String getLegendTitle() throws Exception {
        String legendTitle = null;
        Row viewRow = config.getRow("ZAAnalysisView");
        boolean legendTitleModified = (Boolean) viewRow.get(11);
        if (legendTitleModified) {
            legendTitle = (String) viewRow.get(10);
        } else {
            int clrIDX = getFirstClrIdx();
            if (clrIDX > -1) {
                Row legRowInst = getInstanceByIndex(clrIDX);
                legendTitle = ZALegendUtil.getClrDispName(this, legRowInst);
            }
        }
        return legendTitle != null ? legendTitle : "Legend";
    }

    private List<double[]> colorBand;

    public void setColorBand(List<double[]> values) {
        colorBand = values;
    }

    public List<double[]> getColorBand() {
        return colorBand;
    }

    /**
     * setMultiYIndexes runs first with this view's key map, then the MULTIY_INSTANCE attribute is
     * read for this view id; that attribute must be present afterwards or this throws.
     */
    public HashMap<String, ArrayList<String>> getMultiyIndexes() throws DataAccessException {

        String viewId = ZDBAnalysisUtil.convertVciIdToString(objId);
        ZDBAnalysisUtil.setMultiYIndexes(config, zdbRequest, getVCInstMapFromRequest(), viewId);

        HashMap<String, HashMap<String, ArrayList<String>>> viewIdVsMultiYKey = (HashMap<String, HashMap<String, ArrayList<String>>>) zdbRequest.getAttribute("MULTIY_INSTANCE");

        return viewIdVsMultiYKey.get(viewId);
    }

    public boolean checkIfTempRow(Row row) {
        return tempGeoCols.containsKey(row);
    }

    /**
     * An index outside the instance array gives a null row and therefore false.
     */
    public boolean checkIfTempGeoColByIdx(Integer idx) {
        Row row = getInstanceByIndex(idx);
        return checkIfTempRow(row);
    }

    public void setBaseGeoColIdx(int i) {
        baseGeoColIdx = i;
    }

    public int getBaseGeoColIdx() {
        return baseGeoColIdx;
    }

    /**
     * baseGeoColIdx must point at a real row; at -1 the row is null.
     */
    public int getBaseGeoRole() throws Exception {
        Row geoRow = getInstanceByIndex(baseGeoColIdx);
        ZAFieldInstance fi = getZAFieldInstance(geoRow);
        Integer geoRole = fi.getGeoRole(geoRow);
        return geoRole;
    }

    public void setGeoGroupIDX(Map groupIDX) {
        geogroupIDX = groupIDX;
    }

    public Map getGeoGroupIDX() {
        return geogroupIDX;
    }

    public void setmetadataColCount(int colCnt) {
        zcMetadataColCnt = colCnt;
    }

    public int getmetadataColCount() {
        return zcMetadataColCnt;
    }

    public boolean isLatLngChart() {
        // Unboxes the field set by updateGeoDet, so it only works after initialize.
        return latLngMap;
    }

    public Integer getInvGeorole() {
        return invGeorole;
    }
    
    /**
     * Rows matched by the GEO criterion on column 4 whose instance has no geo role get a default
     * operation from ZRMapUtil, computed from columns 6 and 5; the config row is changed in place.
     */
    public void updateInvalidGeoOp() throws Exception{
        
        
        Criteria cr = new Criteria(new Column("ZAViewColInst", 4), "GEO", 0, true);
        Iterator<Row> georows = config.getRows("ZAViewColInst", cr);
        
        while(georows.hasNext()){
            
            Row geoRow = georows.next();
            Integer georole = getZAFieldInstance(geoRow).getGeoRole(geoRow);
            
            if(georole== null){
                geoRow.set(4, ZRMapUtil.getDefOpByMetaType((String) geoRow.get(6), (String) geoRow.get(5)));
            }
        }
    }

    /**
     * Resets both flags, then does nothing more unless the view type is 2. A GEO x-axis row and
     * the LATLNG rows are checked: more than one LATLNG row, or one whose column 6 differs from
     * the x row's, throws. The x row (else the LATLNG row) supplies the role, and roles 6 or 7
     * mark a lat-lng map; e.g. an x row with role 6 sets invGeorole 6 and latLngMap true.
     */
    public void updateGeoDet() throws Exception {

        isGeoColInv = false;
        latLngMap = false;

        if (getViewType() != 2) {
            return;
        }
        
        updateInvalidGeoOp();
        
        Criteria cr = new Criteria(new Column("ZAViewColInst", 4), "GEO", 0, true);
        Criteria xcr = cr.and(new Column("ZAViewColInst", 7), "XAXIS", 0, true);
        Row xrow = config.getRow("ZAViewColInst", xcr);
        List<Row> yrows = ZDBDoUtil.getAllRowsWithVal("ZAViewColInst", 7, "LATLNG", config);

        if ((yrows.size() > 1) || ((!yrows.isEmpty() && (xrow != null) && !xrow.get(6).equals(yrows.get(0).get(6))))) {
            throw new RuntimeException("two geo columns in Y axis not allowed");
        } else if (xrow != null || !yrows.isEmpty()) {
            Row geoCol = xrow != null ? xrow : yrows.get(0);
            Integer colGeoRole = getZAFieldInstance(geoCol).getGeoRole(geoCol);
            if (colGeoRole != null) {
                isGeoColInv = true;
                invGeorole = colGeoRole;
                latLngMap = colGeoRole.intValue() == 6 || colGeoRole.intValue() == 7;
            }
        }

        // Only reached for view type 2; other view types keep whatever geo hierarchy row was set
        // before.
        this.setGeoHrchyRow(AnalysisConfigUtil.getGeoHrchyRowForGeoCol(config, zdbRequest));

    }

    public Boolean isGeoColInvolved() {
        return isGeoColInv;
    }

    public boolean isMapChart() {
        return ((graphType == MAPSCATTER) || (graphType == MAPBUBBLE) || (graphType == MAPPIE) || (graphType == MAPPIEBUBBLE) || (graphType == MAPAREA) || (graphType == GEOHEATMAP));
    }

    /**
     * Position in the ZAViewColInst iteration becomes each row's column index. Each row adds a
     * display name, an IndexHashList entry, four codes and a slot assignment; non-measure,
     * non-expression rows are also grouped by field instance id.
     */
    public void updateReportInfo() throws Exception {

        DataObject ipData = this.getZAConfig();

        Iterator<Row> zaViewRows = ipData.getRows("ZAViewColInst");
        List<Row> vciList = new ArrayList<>();
        while (zaViewRows.hasNext()) {
            vciList.add(zaViewRows.next());
        }

        Row rowInst[] = new Row[vciList.size()];

        for (int i = 0; i < vciList.size(); i++) {
            rowInst[i] = vciList.get(i);
        }

        ArrayList<String> displayName = new ArrayList<>();
        IndexHashList<Row> idxList = new IndexHashList<>();
        HashMap<Long, List<Row>> groupRows = new HashMap<>();

        // The codes are hash codes, so constants such as XAXIS must equal the hash code of the
        // stored value for the comparisons below to match.
        int[][] codeByIndex = new int[rowInst.length][4];
        // Reverse key order makes geo roles iterate highest first, e.g. roles 1, 3, 2 come out as
        // 3, 2, 1; a repeated role keeps the last index.
        Map geoGroupIDXMap = new TreeMap(Collections.reverseOrder());
        List groupIDXList = new ArrayList();
        Map tempGeoGroupIDXMap = new TreeMap(Collections.reverseOrder());
        // Only the colour set is cleared here; the x, y, text and other single-index slots are
        // simply overwritten by whatever rows are present.
        this.clearClrIdxs();

        for (int i = 0; i < rowInst.length; i++) {

            Row vciRow = rowInst[i];
            ZAFieldInstance fieldIns = getZAFieldInstance(vciRow);
            displayName.add(ZAOperationUtil.getDisplayString(fieldIns.getZAOperation().getPersistedOperation(), fieldIns.getDisplayName(), getZDBRequest()));

            idxList.add(vciRow);

            if (!fieldIns.isMeasure() && !fieldIns.isExprCol()) {

                List<Row> rows = groupRows.get(fieldIns.getId());

                if (rows == null) {
                    rows = new ArrayList<>();
                    groupRows.put(fieldIns.getId(), rows);
                }

                rows.add(vciRow);

            }

            codeByIndex[i][0] = vciRow.get(5).hashCode();
            codeByIndex[i][1] = vciRow.get(6).hashCode();
            codeByIndex[i][2] = vciRow.get(4).hashCode();
            codeByIndex[i][3] = vciRow.get(7).hashCode();

            boolean isTempGeo = checkIfTempRow(vciRow);
            boolean isGeo = fieldIns.getZAOperation().isGeoCol() && fieldIns.getGeoRole(vciRow) != null;

            if (isGeo) {
                geoGroupIDXMap.put(fieldIns.getGeoRole(vciRow), new Integer(i));
            }

            int viewTypeCode = vciRow.get(7).hashCode();

            // An X geo row always becomes the base geo column, while a LATLNG geo row only fills
            // it when still -1, so X wins over LATLNG.
            if (viewTypeCode == XAXIS) {
                this.setXIdx(i);
                if (isGeo) {
                    this.setBaseGeoColIdx(i);
                }
            } else if (viewTypeCode == YAXIS) {
                this.setYIdx(i);
            } else if (viewTypeCode == COLORAXIS) {
                this.addClrIdx(i);
            } else if (viewTypeCode == TEXTAXIS) {
                this.setTextIdx(i);
            } else if (viewTypeCode == SIZEAXIS) {
                this.setSizeIdx(i);
            } else if (viewTypeCode == THRESHOLD) {
                this.setThresholdIdx(i);
            } else if (viewTypeCode == LATLNG) {

                setLatLngIdx(i);
                if (isGeo && this.baseGeoColIdx == -1) {
                    this.setBaseGeoColIdx(i);
                }

            } else if ((viewTypeCode == GROUP)) {
                if (isTempGeo) {
                    tempGeoGroupIDXMap.put(fieldIns.getGeoRole(vciRow), new Integer(i));
                } else {
                    groupIDXList.add(new Integer(i));
                }
            }

        }

        int size = groupIDXList.size();

        // The group array is only replaced when there is at least one group row; with none, any
        // earlier group array stays.
        if (size > 0) {
            int[] groupIDX = new int[size];
            for (int i = 0; i < size; i++) {
                groupIDX[i] = (Integer) groupIDXList.get(i);
            }
            this.setGroupIDX(groupIDX);
        }

        // Parent location names are merged before the map is stored and before the context entries
        // are published.
        updateCustomGeoGrpIdxMap(geoGroupIDXMap);
        // The data-provider variant reads SRC_COLNAMES back by position, so this list must stay in
        // row order.
        addInContext(ZAConstants.SRC_COLNAMES, displayName);
        addInContext(ZAConstants.INST_BY_IDX, idxList);
        addInContext(ZAConstants.GROUPED_ROWS_INST, groupRows);

        // Instances and codes go in before initZAOperations, which reads both.
        this.setInstanceByIndex(rowInst);
        this.setCodeByIndex(codeByIndex);
        this.setGeoGroupIDX(geoGroupIDXMap);

        this.initZAOperations();
    }

    public void updateReportInfo(ZRQueryModel qm) throws Exception {
        updateReportInfo();
        // Passing the multi-path flag directly avoids needing a data provider.
        updateAllowedGraphs(qm.isMultiPath());
    }

    /**
     * Updates the report info along with the data provider metadata.
     *
     * @param dataProvider the data provider
     * @param qp the query processor
     * @throws Exception the exception
     */
    public void updateReportInfo(ZADataProvider dataProvider, ZAQueryProcessor qp) throws Exception {

        // The plain pass runs first on the current config; its codes and display names are then
        // reused by position for non-expression rows, so those rows must keep the same relative
        // order in both configs.
        updateReportInfo();

        DataObject tempObject = new WritableDataObject();
        tempObject.append(config);

        DataObject oldIpData = oldConfig != null ? oldConfig : config;
        DataObject ipData = this.getZAConfig();

        // Rows matched by the column-11 criterion against 10 are numbered from 1 in vcPosMap and
        // removed from the temporary copy.
        Iterator<Row> viewFormulaRows = oldIpData.getRows("ZAViewColInst", new Criteria(new Column("ZAViewColInst", 11), Integer.valueOf(10), 13));
        int rsMetaSize = 0;
        HashMap<Row, Integer> vcPosMap = new HashMap<>();

        while (viewFormulaRows.hasNext()) {
            Row row = viewFormulaRows.next();
            vcPosMap.put(row, ++rsMetaSize);
            tempObject.deleteRowIgnoreFK(row);
        }

        // rsMetaRow is sized by that count, while the per-column arrays below are sized by all
        // ZAViewColInst rows.
        dataProvider.rsMetaRow = new Row[rsMetaSize];
        dataProvider.vcPosMap = vcPosMap;
        int vciCount = 0;

        int colCount = oldIpData.size("ZAViewColInst");
        dataProvider.metaRow = new Row[colCount];
        dataProvider.fieldIns = new ZAFieldInstance[colCount];
        dataProvider.metaClassName = new String[colCount];
        dataProvider.metaColumnName = new String[colCount];
        dataProvider.isGroupByCol = new boolean[colCount];

        Jep[] jepExpr = new Jep[colCount];
        Iterator<Row> zaViewRows = oldIpData.getRows("ZAViewColInst");

        int[][] codeByIndex = new int[colCount][4];
        Map geoGroupIDXMap = new TreeMap(Collections.reverseOrder());
        List groupIDXList = new ArrayList();
        Map tempGeoGroupIDXMap = new TreeMap(Collections.reverseOrder());
        Row rowInst[] = new Row[colCount];

        ArrayList<String> displayName = new ArrayList<>();
        List displNames = (List) getFromContext(ZAConstants.SRC_COLNAMES);
        this.clearClrIdxs();
        int i = 0;

        while (zaViewRows.hasNext()) {

            Row zaRow = zaViewRows.next();
            // The current config's copy of the row is preferred when it exists.
            Row r = ipData.findRow(zaRow);

            if (r != null) {
                zaRow = r; // getting the row from the current config when present
            }

            Jep jep = null;
            ZAFieldInstance fieldIns = null;

            // expression column: no column id and no formula id
            if (zaRow.get(3) == null && zaRow.get(17) == null) {
                // Expression columns get empty class and column names and are never group-by;
                // their ZAViewColExpr row must exist, and its column 4 expression is parsed by a
                // customised Jep parser.
                dataProvider.metaRow[vciCount] = zaRow;
                fieldIns = getZAFieldInstance(zaRow);
                opMap.put(zaRow, fieldIns);
                dataProvider.fieldIns[vciCount] = fieldIns;
                dataProvider.metaClassName[vciCount] = ""; // TEMP SOLUTION
                dataProvider.metaColumnName[vciCount] = ""; // TEMP SOLUTION
                dataProvider.isGroupByCol[vciCount] = false;

                Row viewColExprRow = oldIpData.getRow("ZAViewColExpr", zaRow);
                Row viewColLegends = oldIpData.getRow("ZALegendDetails", zaRow);
                String expr = (String) viewColExprRow.get(4);

                jep = ZAExprAggrOperation.getCustomisedJepForReportFormula();
                jep.parse(expr);
                // The expression row, its expression, optional legend row and every ZAVCToCFMapper
                // row go into the temporary copy that is later applied back to the config.
                tempObject.addRow(zaRow);
                tempObject.addRow(viewColExprRow);

                if (viewColLegends != null) // the legend details row may be absent
                {
                    tempObject.addRow(viewColLegends);
                }

                Iterator<Row> cfRows = oldIpData.getRows("ZAVCToCFMapper", zaRow);
                while (cfRows.hasNext()) {
                    tempObject.addRow(cfRows.next());
                }

                // Expression columns were not in the first pass, so their codes and display name
                // are computed here.
                codeByIndex[vciCount][0] = zaRow.get(5).hashCode();
                codeByIndex[vciCount][1] = zaRow.get(6).hashCode();
                codeByIndex[vciCount][2] = zaRow.get(4).hashCode();
                codeByIndex[vciCount][3] = zaRow.get(7).hashCode();

                displayName.add(ZAOperationUtil.getDisplayString(fieldIns.getZAOperation().getPersistedOperation(), fieldIns.getDisplayName(), getZDBRequest()));
            } else {

                fieldIns = getZAFieldInstance(zaRow);
                dataProvider.metaRow[vciCount] = zaRow;
                dataProvider.fieldIns[vciCount] = fieldIns;
                dataProvider.isGroupByCol[vciCount] = (!fieldIns.isMeasure());
                dataProvider.rsMetaRow[i] = zaRow;
                tempObject.addRow(zaRow);

                // Non-expression columns reuse the first pass's codes and display name at position
                // i, which counts only such columns.
                codeByIndex[vciCount] = this.codeByIndex[i];
                displayName.add((String) displNames.get(i));
                i++;
            }

            jepExpr[vciCount] = jep;
            rowInst[vciCount] = zaRow;
            boolean isTempGeo = checkIfTempRow(zaRow);
            boolean isGeo = fieldIns.getZAOperation().isGeoCol() && fieldIns.getGeoRole(zaRow) != null;

            if (isGeo) {
                geoGroupIDXMap.put(fieldIns.getGeoRole(zaRow), new Integer(vciCount));
            }

            // Same slot routing as the plain updateReportInfo, with YAXIS tested first.
            int viewTypeCode = zaRow.get(7).hashCode();

            if (viewTypeCode == YAXIS) {
                this.setYIdx(vciCount);
            } else if (viewTypeCode == XAXIS) {
                this.setXIdx(vciCount);
                if (isGeo) {
                    this.setBaseGeoColIdx(vciCount);
                }
            } else if (viewTypeCode == YAXIS) {
                this.setYIdx(vciCount);
            } else if (viewTypeCode == COLORAXIS) {
                this.addClrIdx(vciCount);
            } else if (viewTypeCode == TEXTAXIS) {
                this.setTextIdx(vciCount);
            } else if (viewTypeCode == SIZEAXIS) {
                this.setSizeIdx(vciCount);
            } else if (viewTypeCode == THRESHOLD) {
                this.setThresholdIdx(vciCount);
            } else if (viewTypeCode == LATLNG) {

                setLatLngIdx(vciCount);
                if (isGeo && this.baseGeoColIdx == -1) {
                    this.setBaseGeoColIdx(vciCount);
                }

            } else if ((viewTypeCode == GROUP)) {
                if (isTempGeo) {
                    tempGeoGroupIDXMap.put(fieldIns.getGeoRole(zaRow), new Integer(vciCount));
                } else {
                    groupIDXList.add(new Integer(vciCount));
                }
            }

            vciCount++;
        }
        
        // View type 3 uses the database-specific limit and reports the pivot row limit times 100
        // as the maximum cells, e.g. 500 rows gives 50000; other types use the global limit.
        // Exceeding either throws before the config is changed.
        if (this.getViewType() == 3) {
            long maxVal = ZDBAnalysisUtil.getMaxAllowedDataPoints(ipData, getZDBRequest());
            if (dataProvider.getDataList().size() > maxVal) {

                Long maxNoOfCells = ZDBAnalysisUtil.getMaxRowForPivot(getDBID(), zdbRequest) * 100l;
                ZDBDomainMap dm = zdbRequest.getDomainMap();
                throw new ZDBException(ZAChartErrorCodes.PIVOT_CELLS_DATA_EXCEED, new Object[] { maxNoOfCells, dm.getProductName(zdbRequest) }, null);

            }

        } else {

            long maxVal = ZDBAnalysisUtil.getMaxAllowedDataPoints();
            if (dataProvider.getDataList().size() > maxVal) {
                ZDBDomainMap dm = zdbRequest.getDomainMap();
                throw new ZDBException(ZAErrorCodes.CHART_EXCEED_MAXDATA, new Object[] { dm.getProductName(zdbRequest) }, null);

            }
        }

        // Remove the old rows of ZAViewColInst
        Iterator<Row> toDeleteRows = ipData.getRows("ZAViewColInst");
        ArrayList<Row> toDelRows = new ArrayList<>();
        while (toDeleteRows.hasNext()) {
            toDelRows.add(toDeleteRows.next());
        }
        // The config's ZAViewColInst rows are all removed before the difference against the
        // temporary copy is appended.
        for (Row r : toDelRows) {
            ipData.deleteRow(r);
        }

        // Instances and codes are set before initZAOperations, and the data provider before
        // updateAllowedGraphs, which reads it.
        this.setInstanceByIndex(rowInst);
        this.setCodeByIndex(codeByIndex);
        DataObject diffData = ipData.diff(tempObject);
        ipData.append(diffData);
        dataProvider.isProjectionReport = qp.getQueryIO().isProjectionReport();
        dataProvider.jepExpr = jepExpr;
        this.setDataProvider(dataProvider);
        this.initZAOperations();
        addInContext(ZAConstants.SRC_COLNAMES, displayName);
        updateCustomGeoGrpIdxMap(geoGroupIDXMap);
        this.setGeoGroupIDX(geoGroupIDXMap);
        updateAllowedGraphs();

    }

    public void setDataProvider(ZADataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public ZADataProvider getDataProvider() {
        return dataProvider;
    }

    public void setGeoParentDetByRole(String locationName, int geoRole) {
        // A later call for the same role overwrites the earlier name.
        parentGeoRoleVsName.put(geoRole, locationName);
    }

    /**
     * A parent name is added only for a role not already mapped to a column index; a clash is
     * written to the request log, e.g. {3=5} with parents {3="A", 2="B"} adds 2="B" and logs the
     * clash on 3.
     */
    public void updateCustomGeoGrpIdxMap(Map geoGroupIDXMap) {
        for (Map.Entry<Integer, String> e : parentGeoRoleVsName.entrySet()) {
            if (!geoGroupIDXMap.containsKey(e.getKey())) {
                geoGroupIDXMap.put(e.getKey(), e.getValue());
            } else {
                RequestLogUtil.addToAddtnlLogParams(zdbRequest, "DUPLICATE_PARENTDET_FOUND:OBJID:" + objId);
            }
        }

    }

    /**
     * Instance key to its threshold rows, built by setTholdInst.
     */
    HashMap<String, ArrayList<Row>> tholdInstMap;

    /**
     * Built once: each ZATholdInst row is filed under column 2 of the ZAPropInstance row whose
     * SURROGATEKEY equals the threshold row's column 1, in row iteration order.
     */
    private void setTholdInst() throws Exception {
        if (tholdInstMap == null) {
            tholdInstMap = new HashMap<>();
            Iterator<Row> itr = config.getRows("ZATholdInst");
            while (itr.hasNext()) {
                Row tholdValRow = itr.next();
                Object surKey = tholdValRow.get(1);
                Criteria cr = new Criteria(new Column("ZAPropInstance", "SURROGATEKEY"), surKey, 0);
                Row propInstRow = config.getRow("ZAPropInstance", cr);
                String instKey = (String) propInstRow.get(2);
                ArrayList<Row> list = tholdInstMap.get(instKey);
                if (list == null) {
                    list = new ArrayList<>();
                }

                list.add(tholdValRow);
                tholdInstMap.put(instKey, list);
            }
        }
    }
    
    /**
     * Saved-as paths are copied first and recently modified paths second, so the latter win on
     * equal keys.
     */
    private void setModifiedPaths(){
        
        LinkedHashMap<String, List<ZAPathRelInfo>> refChartPaths = (LinkedHashMap<String, List<ZAPathRelInfo>>) zdbRequest.getAttribute("SAVEASPATHS");

        if (refChartPaths != null) {
            this.zaModifiedPaths.putAll(refChartPaths);
        }

        LinkedHashMap<String, List<ZAPathRelInfo>> recentlyModifiedPaths = (LinkedHashMap<String, List<ZAPathRelInfo>>) zdbRequest.getAttribute("MODIFIEDPATHS");

        if (recentlyModifiedPaths != null) {
            this.zaModifiedPaths.putAll(recentlyModifiedPaths);
        }
    }

    public HashMap getTholdInst() {
        return tholdInstMap;
    }

    public void setGeoHrchyRow(Row geoHrchyRow) {
        this.geoHrchyRow = geoHrchyRow;
    }

    public Row getGeoHrchyRow() {
        return geoHrchyRow;
    }
    
    public void setRAFCriteriaMap(Map<Integer, ArrayList> rafCriteriaMap){
        this.rafCriteriaMap = rafCriteriaMap;
    }
    
    public boolean isRAFCriteriaAdded(){
        // Only a null map counts as not added; an empty map still returns true.
        if(rafCriteriaMap==null)
            return false;
        return true;
    }
    
    public Map<Integer, ArrayList> getRAFCriteriaMap(){
        return this.rafCriteriaMap;
    }
    /**
     * Returns null when no map is set. Key -1 turns each of its rows into its own non-exclude
     * entry, other keys give one exclude entry per key; e.g. {-1=[a, b], 4=[c, d]} gives three
     * entries, in HashMap key order.
     */
    public JSONArray getReportAsFilterCriteriaArray() throws Exception {
        Map criteriaMap = (Map) this.rafCriteriaMap;
        if (criteriaMap == null) {
            return null;
        }
        Iterator<Integer> excludeGroupIter = criteriaMap.keySet().iterator();
        JSONArray critList = new JSONArray();
        while (excludeGroupIter.hasNext()) {
            Integer excludeID = excludeGroupIter.next();
            ArrayList<Row> criteriaList = (ArrayList<Row>) criteriaMap.get(excludeID);
            if (excludeID.equals(-1)) {
                for (int i = 0; i < criteriaList.size(); i++) {
                    critList.put(getArrayFormatOfSingleCriteria(Arrays.asList(criteriaList.get(i)), false));
                }
            } else {
                critList.put(getArrayFormatOfSingleCriteria(criteriaList, true));
            }
        }
        LOGGER.log(Level.INFO, "JsonArray Constrcuted for RAF Criteria : ${0}", new Object[] { critList });
        return critList;
    }

    /**
     * Each row adds its column expression and the value list at element 4 of its filter
     * expression. Values are collected by position: finalValueArray[j] holds the j-th value of
     * every row, e.g. rows with [v1] and [w1] give [[v1, w1]]; one row with [v1, v2] gives [[v1],
     * [v2]].
     */
    private JSONArray getArrayFormatOfSingleCriteria(List criteriaList, boolean isExclude) throws Exception {
        JSONArray pointCriteria = new JSONArray();
        JSONArray columnArray = new JSONArray();
        JSONArray finalValueArray = new JSONArray();
        JSONArray valueArray;
        int initialCriteriaCount = -1;
        for (int i = 0; i < criteriaList.size(); i++) {

            Row critRow = (Row) criteriaList.get(i);

            JSONArray colExpression = ZAQueryDataUtil.getSelExpIp(critRow, this);
            columnArray.put(colExpression);

            JSONArray criteria = ZAQueryDataUtil.getFilterExpImp(critRow, this).getJSONArray(4);

            // Several rows are accepted only when the first and each later row carry exactly one
            // value; otherwise IMPROPER_RAF_CRITERIA is thrown.
            if (initialCriteriaCount == -1) {
                initialCriteriaCount = criteria.length();
            } else if(criteria.length() != 1 || initialCriteriaCount != 1 ){
                LOGGER.log(Level.SEVERE, "criteria is sent wrongly from client CriteriaList : ${0} intialCriteriaCount : ${1}", new Object[] { criteriaList, initialCriteriaCount });
                throw new ZDBException(ZAErrorCodes.IMPROPER_RAF_CRITERIA);
            }
            for (int j = 0; j < criteria.length(); j++) {
                if(finalValueArray.isNull(j)){
                    valueArray = new JSONArray();
                }else{
                    valueArray = (JSONArray) finalValueArray.get(j);
                }
                valueArray.put(criteria.get(j));
                finalValueArray.put(j,valueArray);
            }
        }
        // The result is ordered as values, exclude flag, columns.
        pointCriteria.put(finalValueArray).put(isExclude).put(columnArray);
        return pointCriteria;
    }
}
