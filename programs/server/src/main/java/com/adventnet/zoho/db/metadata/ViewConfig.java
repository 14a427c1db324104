package com.adventnet.zoho.db.metadata;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dashboard.DashboardViewConfig;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.report.ReportViewConfig;
import com.adventnet.zoho.db.security.ZADynamicDrillColumns;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cached configuration of one database object (table, report, chart, pivot, summary view,
 * query table, dashboard…): its details row and its columns.
 *
 * viewDet: [0] table name, [1] display name, [2] design modified time, [3] status, [4] table id,
 * [5] view id of the table's data, [6] database id, [7] modified by, [8] view type (index of
 * ZDBMetaDataConstants.TYPES), [9] parent view id, [10] description, [11] owner, [12] public flag,
 * [13] org public flag, [14] private key, [15] config modified time, [16] view props,
 * [17] relative date type, [18] snapshot flag, [19] sample view, [20] database name, [21] folder id,
 * [22] maximum query time, [23] created by service, [24] truncate display names, [25] exclude from
 * resource count.
 *
 * A column row (viewCols): [0] column id, [1] column name, [2] display name, [3] row id flag,
 * [4] row id column's name, [5] nullable, [6] sub type name, [7] [8] [9] a lookup's value column,
 * table and display column, [10] width, [11] position, [12] visible, [13] default value,
 * [14] sort order, [15] sort index, [16] grouped, [17] sub type, [18] its meta data type,
 * [19] display formula, [20] [22] derived function and index, [23] summary flag, [24] the referred
 * column's sub type name, [25] maximum size, [29] table id, [30] table object id, [49] formula,
 * [59] geo role, [60] column type, [62] PII flag, [63] the column's date format, [64] synonyms,
 * [65] default function, [66] column priority.
 */
public class ViewConfig {
    public ArrayList<Object[]> virtualCols = new ArrayList<Object[]>();

    public long viewId;

    public Object[] viewDet;

    public Map<Long, Object[]> viewColsMap = new HashMap<Long, Object[]>();

    public ArrayList<Object[]> viewCols = new ArrayList<Object[]>();

    public HashMap<String, Object[]> viewColNameMap = new HashMap<String, Object[]>();

    public int relDateTypeForView = -1;

    public long lastAccessTime;

    public boolean isImmutable;

    /** The groups the view is shared to. */
    public List<Long> groupIdToWhichObjectIsShared = new ArrayList<Long>();

    public Long parentViewId;

    /** Some column is grouped (viewCol[16]); a report then shows its groups. */
    public boolean grouped;

    /** A grouped report shows each group of its first grouped column as a section (view property SECTION). */
    public boolean section;

    /** The query of the view as last built, kept for the summaries of its pages. */
    public SQLQueryContext qc;

    public HashMap<Object,ArrayList<Object[]>> colFmtMap = new HashMap<Object,ArrayList<Object[]>>();

    public Map<Object, Object[]> allViewColsMap = new HashMap<Object, Object[]>();

    public HashMap<String, Object[]> allViewColLCaseDispNameMap = new HashMap<String, Object[]>();

    /** Column id to the object id of the table that holds it, for views over several tables. */
    public Map<Long, Long> colIdTabObjIdMap = new HashMap<Long, Long>();

    /** Formula id to the object id of the table that holds the formula. */
    public Map<Long, Long> formulaParObjIdMap = new HashMap<Long, Long>();

    /** Data type codes, beside those of ZDBUserDefinedTypeAPI, of a measure and of a dimension column taken from a parent (looked-up) table. */
    public static final Long PARENT_MEA_COL_TYPE = 101L;

    public static final Long PARENT_DIM_COL_TYPE = 102L;

    /** Stored column property name: [0] its slot in a column row, [1] its type ("BOOLEAN" or "OBJECT"). */
    public static final Map<String, Object[]> colPropMap = Collections.unmodifiableMap(new HashMap<String, Object[]>() {{
        put("COLUMNID", new Object[] {0, "OBJECT"}); // No I18N
        put("WIDTH", new Object[] {10, "OBJECT"}); // No I18N
        put("VIEWINDEX", new Object[] {11, "OBJECT"}); // No I18N
        put("VISIBLE", new Object[] {12, "BOOLEAN"}); // No I18N
        put("SORTORDER", new Object[] {14, "OBJECT"}); // No I18N
        put("SORTINDEX", new Object[] {15, "OBJECT"}); // No I18N
        put("GROUPED", new Object[] {16, "BOOLEAN"}); // No I18N
        put("ALIGNMENT", new Object[] {31, "OBJECT"}); // No I18N
        put("THOUSANDSEPSYMBOL", new Object[] {32, "OBJECT"}); // No I18N
        put("DECIMALPLACES", new Object[] {33, "OBJECT"}); // No I18N
        put("SHOWSYMBOL", new Object[] {34, "BOOLEAN"}); // No I18N
        put("DATEFORMAT", new Object[] {35, "OBJECT"}); // No I18N
        put("SHOWNEGATIVESIGN", new Object[] {36, "OBJECT"}); // No I18N
        put("DECIMALSEPSYMBOL", new Object[] {44, "OBJECT"}); // No I18N
        put("USERLOCALE", new Object[] {45, "BOOLEAN"}); // No I18N
        put("UNITS", new Object[] {57, "OBJECT"}); // No I18N
    }});

    /** Request parameters that change a shared config for the current request only. */
    private static final String[] TEMP_UPDATE_PARAMS = {"TEMPCOLS", "TEMPSORT", "TEMPHIDECOLS", "TEMPCOLWIDTH"};

    protected Map<String, String> viewProps;
    protected ArrayList<Object[]> criteriaList;
    protected Map<Long, Set<Long>> userVsSharedCols;
    protected Map<Long, Long> sharedToSharedByMap;
    protected HashMap<Object, List> zuidDrillPermsMap;
    protected HashMap<Object, List> permIdDrillColsMap;
    protected Map<Long, Object[]> colMetaModel;
    protected Object[] scheduleSet;
    protected ArrayList<Object[]> urlProps;
    protected boolean scheduleFetched;
    protected Map<Long, CustomFormulaConfig> customFormulaConfigs = new HashMap<Long, CustomFormulaConfig>();
    protected Map<Long, ZDBFormulaConfig> formulaConfigs;
    protected Map<Integer, Map<String, Object[]>> customGeoLocationDet;
    protected Map<Integer, List<Long>> geoColDetByRole;
    protected Map<Long, Object[]> geoHrchyDet;

    /**
     * Builds the config for the details row: a report, an analysis view (chart, pivot, summary
     * view, widget, map), a dashboard, or a table and its tabular views.
     */
    public static ViewConfig getConfig(Long viewId, Object[] viewDet, ZDBRequest request) throws Exception {
        int type = viewDet[8] == null ? 0 : ((Number) viewDet[8]).intValue();
        ViewConfig vc;
        if (type == 1) {
            vc = new ReportViewConfig();
        } else if (type == 2 || type == 3 || type == 4 || type == 8 || type == 9) {
            vc = new AnalysisViewConfig();
        } else if (type == 7) {
            vc = new DashboardViewConfig();
        } else {
            vc = new ViewConfig();
        }
        vc.viewId = viewId;
        vc.viewDet = viewDet;
        vc.parentViewId = (Long) viewDet[9];
        vc.initialize(request);
        vc.updateGeneratedConfigState();
        return vc;
    }

    public static ViewConfig getConfig(Long viewId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getConfig(viewId, request);
    }

    /** Loads the columns, formula columns, formats and properties of the view. */
    public void initialize(ZDBRequest req) throws Exception {
        if (isNew(viewId)) {
            return;
        }
        viewCols = getAsList("ZDBGetViewColumns", "VIEWID", viewId);
        // A view column holds 76 slots (the grids read the flags past the query's columns, up to 75).
        for (int i = 0; i < viewCols.size(); i++) {
            viewCols.set(i, java.util.Arrays.copyOf(viewCols.get(i), Math.max(76, viewCols.get(i).length)));
        }
        virtualCols = getAsList("ZDBGetViewFormulaColumns", "VIEWID", viewId);
        colFmtMap = new HashMap<Object, ArrayList<Object[]>>();
        for (Object[] fmt : getAsList("ZDBGetViewColumnFormats", "VIEWID", viewId)) {
            ArrayList<Object[]> fmts = colFmtMap.get(fmt[0]);
            if (fmts == null) {
                fmts = new ArrayList<Object[]>();
                colFmtMap.put(fmt[0], fmts);
            }
            fmts.add(fmt);
        }
        if (viewDet.length > 17 && viewDet[17] != null) {
            relDateTypeForView = ((Number) viewDet[17]).intValue();
        }
        section = "true".equalsIgnoreCase(getViewProp("SECTION"));
        String sql = SQLQueryAPI.getSQLString("ZDBGetGroupsSharedForView", new Object[][] {{"OBJID", viewId}});
        groupIdToWhichObjectIsShared = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(viewId));
    }

    /** The grid theme of the view (view property THEME, a JSON object), or null. */
    public JSONObject getThemeProp() throws Exception {
        String theme = isNew() ? null : getViewProp("THEME");
        return theme != null ? new JSONObject(theme) : null;
    }

    /** Loads who the view is shared to, with which criteria and columns. */
    protected void initViewPermissions(ZDBRequest req) throws Exception {
        criteriaList = getAsList("ZDBGetFilterCriteriaForView", "OBJID", viewId);
        userVsSharedCols = null;
        sharedToSharedByMap = null;
        zuidDrillPermsMap = null;
        permIdDrillColsMap = null;
    }

    /**
     * Rebuilds the maps derived from viewCols and virtualCols. Runs after loading and after any
     * change of the columns.
     */
    public void updateGeneratedConfigState() throws Exception {
        viewColsMap = new HashMap<Long, Object[]>();
        viewColNameMap = new HashMap<String, Object[]>();
        grouped = false;
        qc = null;
        allViewColsMap = new HashMap<Object, Object[]>();
        allViewColLCaseDispNameMap = new HashMap<String, Object[]>();
        if (viewCols != null) {
            for (Object[] viewCol : viewCols) {
                viewColsMap.put((Long) viewCol[0], viewCol);
                addToNameMaps(viewCol);
                grouped = grouped || Boolean.TRUE.equals(viewCol[16]);
            }
        }
        if (virtualCols != null) {
            for (Object viewColObj : virtualCols) {
                addToNameMaps((Object[]) viewColObj);
            }
        }
    }

    private void addToNameMaps(Object[] viewCol) {
        allViewColsMap.put(viewCol[0], viewCol);
        if (viewCol[1] != null) {
            viewColNameMap.put((String) viewCol[1], viewCol);
        }
        if (viewCol[2] != null) {
            allViewColLCaseDispNameMap.put(viewCol[2].toString().toLowerCase(), viewCol);
        }
    }

    /**
     * True when the request asks for a change of the view that is not to be stored (a changed
     * column order, sort, hidden columns or widths, or report functions sent for a preview).
     */
    public boolean isConfigToBeUpdatedTemporarily(ZDBRequest request) throws Exception {
        for (String param : TEMP_UPDATE_PARAMS) {
            if (request.getParam(param) != null) {
                return true;
            }
        }
        return this instanceof ReportViewConfig && request.getParam("FUNCTIONS") != null;
    }

    /**
     * Applies the column changes that the request carries: TEMPCOLS (column ids in their new
     * order), TEMPHIDECOLS (column ids to hide), TEMPSORT ("colId:order" pairs, order 1 ascending
     * and 2 descending) and TEMPCOLWIDTH ("colId:width" pairs). Returns true when the columns were
     * looked at.
     */
    public boolean update(ZDBRequest req) throws Exception {
        String order = req.getParam("TEMPCOLS");
        if (order != null) {
            ArrayList<Object[]> ordered = new ArrayList<Object[]>();
            for (String colId : order.split(",")) {
                Object[] viewCol = viewColsMap.get(Long.valueOf(colId.trim()));
                if (viewCol != null && !ordered.contains(viewCol)) {
                    ordered.add(viewCol);
                }
            }
            for (Object[] viewCol : viewCols) {
                if (!ordered.contains(viewCol)) {
                    ordered.add(viewCol);
                }
            }
            viewCols = copyCols(ordered);
            for (int i = 0; i < viewCols.size(); i++) {
                viewCols.get(i)[11] = Integer.valueOf(i);
            }
        }
        String hidden = req.getParam("TEMPHIDECOLS");
        if (hidden != null) {
            Set<String> hiddenIds = new HashSet<String>();
            for (String colId : hidden.split(",")) {
                hiddenIds.add(colId.trim());
            }
            viewCols = copyCols(viewCols);
            for (Object[] viewCol : viewCols) {
                viewCol[12] = !hiddenIds.contains(viewCol[0].toString());
            }
        }
        String sort = req.getParam("TEMPSORT");
        if (sort != null) {
            viewCols = copyCols(viewCols);
            for (Object[] viewCol : viewCols) {
                viewCol[14] = Integer.valueOf(0);
                viewCol[15] = Integer.valueOf(-1);
            }
            int sortIndex = 0;
            for (String pair : sort.split(",")) {
                String[] colAndOrder = pair.split(":");
                Object[] viewCol = findCol(viewCols, colAndOrder[0].trim());
                if (viewCol != null) {
                    viewCol[14] = Integer.valueOf(colAndOrder.length > 1 ? colAndOrder[1].trim() : "1");
                    viewCol[15] = Integer.valueOf(sortIndex++);
                }
            }
        }
        String widths = req.getParam("TEMPCOLWIDTH");
        if (widths != null) {
            viewCols = copyCols(viewCols);
            for (String pair : widths.split(",")) {
                String[] colAndWidth = pair.split(":");
                Object[] viewCol = findCol(viewCols, colAndWidth[0].trim());
                if (viewCol != null && colAndWidth.length > 1) {
                    viewCol[10] = Integer.valueOf(colAndWidth[1].trim());
                }
            }
        }
        return true;
    }

    private static Object[] findCol(List<Object[]> cols, String colId) {
        for (Object[] viewCol : cols) {
            if (viewCol[0].toString().equals(colId)) {
                return viewCol;
            }
        }
        return null;
    }

    /** The rows are copied so that a change does not reach the shared config. */
    private static ArrayList<Object[]> copyCols(List<Object[]> cols) {
        ArrayList<Object[]> copy = new ArrayList<Object[]>(cols.size());
        for (Object[] viewCol : cols) {
            copy.add(viewCol.clone());
        }
        return copy;
    }

    protected ViewConfig getCopyInstance() {
        return new ViewConfig();
    }

    /** A copy whose details and column rows may be changed without touching this config. */
    public ViewConfig createCopy() throws Exception {
        ViewConfig cp = getCopyInstance();
        createCopy(cp);
        return cp;
    }

    public void createCopy(ViewConfig cp) throws Exception {
        cp.viewId = viewId;
        cp.viewDet = viewDet == null ? null : viewDet.clone();
        cp.parentViewId = parentViewId;
        cp.viewCols = copyCols(viewCols);
        cp.virtualCols = new ArrayList(virtualCols);
        cp.colFmtMap = new HashMap<Object, ArrayList<Object[]>>(colFmtMap);
        cp.relDateTypeForView = relDateTypeForView;
        cp.section = section;
        cp.groupIdToWhichObjectIsShared = groupIdToWhichObjectIsShared;
        cp.colIdTabObjIdMap = new HashMap<Long, Long>(colIdTabObjIdMap);
        cp.formulaParObjIdMap = new HashMap<Long, Long>(formulaParObjIdMap);
        cp.viewProps = viewProps;
        cp.criteriaList = criteriaList;
        cp.userVsSharedCols = userVsSharedCols;
        cp.sharedToSharedByMap = sharedToSharedByMap;
        cp.zuidDrillPermsMap = zuidDrillPermsMap;
        cp.permIdDrillColsMap = permIdDrillColsMap;
        cp.colMetaModel = colMetaModel;
        cp.customFormulaConfigs = customFormulaConfigs;
        cp.formulaConfigs = formulaConfigs;
        cp.lastAccessTime = lastAccessTime;
        cp.updateGeneratedConfigState();
    }

    public static ViewConfig getClone(ViewConfig vc) throws Exception {
        return vc.createCopy();
    }

    /**
     * Adds the object row of a new view copied from this one to the data object and returns the
     * generated object id holder.
     */
    public Object copyConfig(DataObject details, String emailId, Long folderId, ZDBRequest request) throws Exception {
        Row obj = new Row("ZDBDBObject");
        Object id = obj.get("ID");
        obj.set("NAME", viewDet[1]);
        obj.set("DESCRIPTION", viewDet[10]);
        obj.set("TYPE", viewDet[8]);
        obj.set("DBID", viewDet[6]);
        obj.set("TABLEID", viewDet[4]);
        obj.set("PARENTVIEWID", viewDet[9]);
        obj.set("OWNER", request.getZUID());
        obj.set("CREATEDBY", emailId);
        long now = System.currentTimeMillis();
        obj.set("CREATEDTIME", now);
        obj.set("LASTMODIFIEDTIME", now);
        obj.set("FOLDERID", folderId);
        details.addRow(obj);
        return id;
    }

    /**
     * Stores the column settings (width, position, visibility, sort and grouping) and marks the
     * config modified. A new config stores its column rows; an existing one updates them.
     */
    public void saveConfig(boolean newConfig, ZDBRequest req) throws Exception {
        String queryName = newConfig ? "ZDBAddViewColumn" : "ZDBUpdateViewColumn";
        for (Object[] viewCol : viewCols) {
            SQLQueryAPI.executeUpdate(queryName, new Object[][] {{"VIEWID", viewId}, {"COLUMNID", viewCol[0]},
                {"WIDTH", viewCol[10]}, {"VIEWINDEX", viewCol[11]}, {"VISIBLE", viewCol[12]}, {"SORTORDER", viewCol[14]},
                {"SORTINDEX", viewCol[15]}, {"GROUPED", viewCol[16]}, {"SUMMARY", viewCol[23]}}, new RptSQLAdapter(viewId));
        }
        ZDBCacheAPI.setConfigModified(viewId, req);
    }

    /** Takes the name, description and folder of a new view from the request. */
    public void updateObjDetailsFromRequest(ZDBRequest request) throws Exception {
        String name = request.getParam("VIEWNAME");
        if (name == null) {
            name = request.getParam("OBJNAME");
        }
        if (name != null) {
            viewDet[1] = name.trim();
        }
        String desc = request.getParam("DESCRIPTION");
        if (desc != null) {
            viewDet[10] = desc;
        }
        Long folderId = request.getOptionalLongParam("FOLDERID");
        if (folderId != null && viewDet.length > 21) {
            viewDet[21] = folderId;
        }
        viewDet[7] = request.getZUID();
    }

    public boolean isNew() {
        return isNew(viewId);
    }

    /** Views not yet stored carry negative dummy ids (see ZDBCacheAPI.getNextDummyObjId). */
    public static boolean isNew(Long viewId) {
        return viewId == null || viewId < 0;
    }

    public static boolean isNewView(Object objId) {
        if (objId == null) {
            return true;
        }
        return isNew(objId instanceof Long ? (Long) objId : Long.valueOf(objId.toString()));
    }

    public Long getDBID() {
        return (Long) viewDet[6];
    }

    public String getDisplayName() {
        return (String) viewDet[1];
    }

    public Object getDesc() {
        return viewDet[10];
    }

    public String getTableName() {
        return (String) viewDet[0];
    }

    public Long getTableId() {
        return (Long) viewDet[4];
    }

    public int getViewType() {
        return ((Number) viewDet[8]).intValue();
    }

    public boolean isAnalysisView() {
        return this instanceof AnalysisViewConfig;
    }

    /** The display name of the table the view's data comes from. */
    public Object getTableDispName() throws Exception {
        int type = getViewType();
        if ((type == 0 || type == 6) || viewDet[9] == null) {
            return viewDet[1];
        }
        ViewConfig parent = ZDBCacheAPI.CONFIGMAP.get((Long) viewDet[9]);
        if (parent != null) {
            return parent.getTableDispName();
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetViewNameFromObjId", new Object[][] {{"OBJIDS", new Object[] {viewDet[9]}}});
        List<Object> names = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(getDBID()));
        return names.isEmpty() ? null : names.get(0);
    }

    public boolean isViewPublic() {
        return flag(viewDet[12]);
    }

    public boolean isOrgPublic() {
        return viewDet.length > 13 && flag(viewDet[13]);
    }

    public String getPrivateKey() {
        return viewDet.length > 14 ? (String) viewDet[14] : null;
    }

    public boolean isPrivateKeyFound() {
        String key = getPrivateKey();
        return key != null && key.length() > 0;
    }

    public boolean isSnapshotTable() {
        return viewDet.length > 18 && flag(viewDet[18]);
    }

    private static boolean flag(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return ((Number) value).intValue() == 1;
    }

    public String getViewProp(String name) throws Exception {
        if (viewProps == null) {
            Map<String, String> props = new HashMap<String, String>();
            String sql = SQLQueryAPI.getSQLString("ZDBGetObjectProps", new Object[][] {{"OBJID", viewId}});
            SQLQueryAPI.getAsHashmap(sql, props, 1, 2, false, new RptSQLAdapter(viewId));
            viewProps = props;
        }
        return viewProps.get(name);
    }

    /**
     * The columns' details by column id, in their own layout (not a view column's): [0] column id,
     * [1] column name, [3] display name, [4] the row id column's name, [7] sub type, [9] table
     * object id.
     */
    public Map<Long, Object[]> getColDetails() {
        Map<Long, Object[]> colDetails = new HashMap<Long, Object[]>();
        for (Object[] viewCol : viewColsMap.values()) {
            colDetails.put((Long) viewCol[0], new Object[] {viewCol[0], viewCol[1], null, viewCol[2], viewCol[4], null, null, viewCol[17], null, viewCol[30]});
        }
        return colDetails;
    }

    public Object[] getViewColDetByColId(Long colId) {
        Object[] viewCol = viewColsMap.get(colId);
        return viewCol != null ? viewCol : allViewColsMap.get(colId);
    }

    public ArrayList<Object[]> getFormulaColumnList() {
        ArrayList<Object[]> formulaCols = new ArrayList<Object[]>();
        for (Object viewColObj : virtualCols) {
            Object[] viewCol = (Object[]) viewColObj;
            if (!"__ZDBID".equals(viewCol[2])) {
                formulaCols.add(viewCol);
            }
        }
        return formulaCols;
    }

    public boolean hasFormulaColumn() {
        if (!getFormulaColumnList().isEmpty()) {
            return true;
        }
        for (Object[] viewCol : viewCols) {
            if (viewCol[19] != null) {
                return true;
            }
        }
        return false;
    }

    /** Formula columns by display name. */
    public HashMap<Object, Object[]> getVirtualColsMap() {
        HashMap<Object, Object[]> map = new HashMap<Object, Object[]>();
        for (Object[] viewCol : getFormulaColumnList()) {
            map.put(viewCol[2], viewCol);
        }
        return map;
    }

    public String getDisplayFormula(Long colId, ZDBRequest request) throws Exception {
        Object[] viewCol = allViewColsMap.get(colId);
        if (viewCol == null || viewCol[19] == null) {
            return null;
        }
        return viewCol[19].toString();
    }

    public HashMap getColumnFormatMap(Long viewId) {
        return colFmtMap;
    }

    public CustomFormulaConfig getCustomFormulaConfig(Long colId) throws Exception {
        Object[] viewCol = allViewColsMap.get(colId);
        if (viewCol == null || viewCol[19] == null) {
            return null;
        }
        synchronized (customFormulaConfigs) {
            CustomFormulaConfig cfc = customFormulaConfigs.get(colId);
            if (cfc == null) {
                cfc = new CustomFormulaConfig(colId, viewCol[19].toString(), getTableName());
                customFormulaConfigs.put(colId, cfc);
            }
            return cfc;
        }
    }

    /** The formulas defined on the tables of this view, by formula id. */
    public Map getFormulaConfigDet(ZDBRequest request) throws Exception {
        if (formulaConfigs == null) {
            Map<Long, ZDBFormulaConfig> configs = new HashMap<Long, ZDBFormulaConfig>();
            for (Object[] formula : getAsList("ZDBGetFormulasOfTable", "OBJID", getRelatedTableObjId())) {
                Long formulaId = (Long) formula[0];
                configs.put(formulaId, new ZDBFormulaConfig(formulaId, getRelatedTableObjId(), request));
            }
            formulaConfigs = configs;
        }
        return formulaConfigs;
    }

    public ZDBFormulaConfig getFormulaConfig(Long formulaId, ZDBRequest request) throws Exception {
        ZDBFormulaConfig fc = (ZDBFormulaConfig) getFormulaConfigDet(request).get(formulaId);
        if (fc == null) {
            Long tblObjId = formulaParObjIdMap.get(formulaId);
            fc = new ZDBFormulaConfig(formulaId, tblObjId != null ? tblObjId : getRelatedTableObjId(), request);
        }
        return fc;
    }

    public Map<Long, Long> getColIdTabObjIdMap() {
        if (colIdTabObjIdMap.isEmpty()) {
            Long tblObjId = getRelatedTableObjId();
            for (Long colId : viewColsMap.keySet()) {
                colIdTabObjIdMap.put(colId, tblObjId);
            }
        }
        return colIdTabObjIdMap;
    }

    public Map<Long, Long> getFormulaIdVsParentObjId() {
        return formulaParObjIdMap;
    }

    /** The object id of the table that the view is built on. */
    public Long getRelatedTableObjId() {
        int type = getViewType();
        if (type == 0 || type == 6 || viewDet[9] == null) {
            return viewId;
        }
        return (Long) viewDet[9];
    }

    public List getParentViewIds() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        if (viewDet[9] != null) {
            ids.add((Long) viewDet[9]);
        }
        return Collections.unmodifiableList(ids);
    }

    public List getInvolvedParentViewIds() throws Exception {
        return getParentViewIds();
    }

    /** The parent views up to the table, nearest first. */
    public Long[] getCompleteParentViewIds(ZDBRequest req) throws Exception {
        LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
        List<Long> pending = new ArrayList<Long>(getParentViewIds());
        while (!pending.isEmpty()) {
            Long id = pending.remove(0);
            if (id == null || id == viewId || !ids.add(id)) {
                continue;
            }
            pending.addAll(ZDBCacheAPI.getConfig(id, req).getParentViewIds());
        }
        return ids.toArray(new Long[ids.size()]);
    }

    public boolean isAllMultiTablesShared(ZDBRequest req) throws Exception {
        return true;
    }

    public boolean containsChild(Long childObjId) {
        return false;
    }

    /** The tables the view reads, with those reachable through its relations. */
    public Set<Long> getAllRelTblObjIds(ZDBRequest req) throws Exception {
        Set<Long> ids = new HashSet<Long>();
        ids.add(getRelatedTableObjId());
        return ids;
    }

    public Set<Long> getAllRelatedTableObjIds(ZDBRequest req) throws Exception {
        return getAllRelTblObjIds(req);
    }

    public Set<Long> getAllInvolvedTblObjIds(ZDBRequest request) throws Exception {
        Set<Long> ids = new HashSet<Long>(getAllRelTblObjIds(request));
        ids.addAll(getColIdTabObjIdMap().values());
        ids.remove(null);
        return ids;
    }

    public ZRGraphModel getGraphModel(ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(getDBID(), request).getGraphModel();
    }

    public ZRRelationshipModel getRelationshipData(ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(getDBID(), request).getRelModel();
    }

    /** The column metadata of the view's table, by column id (see ChartContext for the layout). */
    protected Map<Long, Object[]> getColMetaModel() throws Exception {
        if (colMetaModel == null) {
            Map<Long, Object[]> model = new HashMap<Long, Object[]>();
            for (Object[] meta : getAsList("ZDBGetColumnMetaData", "OBJID", getRelatedTableObjId())) {
                model.put((Long) meta[0], meta);
            }
            colMetaModel = model;
        }
        return colMetaModel;
    }

    public Object[] getColMetaModelByColId(Long colId) throws Exception {
        return getColMetaModel().get(colId);
    }

    public Object[] getColMetaModelByColName(String name) throws Exception {
        for (Object[] meta : getColMetaModel().values()) {
            if (name.equalsIgnoreCase((String) meta[3]) || name.equalsIgnoreCase((String) meta[4])) {
                return meta;
            }
        }
        return null;
    }

    /** A name of the form "Table.Column" or a plain column name. */
    public Object[] getColMetaDataByColAndTableColName(String name) throws Exception {
        int dot = name.indexOf('.');
        if (dot > 0) {
            String tableName = name.substring(0, dot);
            String colName = name.substring(dot + 1);
            if (tableName.equalsIgnoreCase(String.valueOf(getTableDispName())) || tableName.equalsIgnoreCase(getTableName())) {
                return getColMetaModelByColName(colName);
            }
        }
        return getColMetaModelByColName(name);
    }

    /** The column ids whose column type (index 24) is the given sub type. */
    public List<Long> getAllColIDsOfType(Long subType, ZDBRequest request) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        for (Object[] viewCol : getUserViewCols(request)) {
            if (subType.equals(viewCol[17])) {
                ids.add((Long) viewCol[0]);
            }
        }
        return ids;
    }

    public int getRelativeDateTypeForColumn(long colId) {
        Object[] viewCol = allViewColsMap.get(colId);
        if (viewCol != null && viewCol.length > 57 && viewCol[57] instanceof Number) {
            return ((Number) viewCol[57]).intValue();
        }
        return relDateTypeForView;
    }

    /**
     * The first of the preferred date columns that the view holds, else the first of the backup
     * ones. With allowHidden false only visible columns count.
     */
    public Object[] getInvolvedDateColumn(ZDBRequest request, JSONArray preferredCols, List<Object[]> backupCols, boolean allowHidden) throws Exception {
        if (preferredCols != null) {
            for (int i = 0; i < preferredCols.length(); i++) {
                Object[] viewCol = getViewColDetByColId(preferredCols.getLong(i));
                if (viewCol != null && (allowHidden || viewCol[12] == null || (Boolean) viewCol[12])) {
                    return viewCol;
                }
            }
        }
        if (backupCols != null) {
            for (Object[] col : backupCols) {
                Object[] viewCol = getViewColDetByColId((Long) col[0]);
                if (viewCol != null && (allowHidden || viewCol[12] == null || (Boolean) viewCol[12])) {
                    return viewCol;
                }
            }
        }
        return null;
    }

    /** [emailId, sharedTo, criteria, inherit parent criteria, sharedBy, permId, is group] rows. */
    public ArrayList getCriteriaList() throws Exception {
        if (criteriaList == null) {
            criteriaList = getAsList("ZDBGetFilterCriteriaForView", "OBJID", viewId);
        }
        return criteriaList;
    }

    public HashMap getFilterCriteria(ZDBRequest request) throws Exception {
        return ZDBFilterCriteriaUtil.getFilterCriteria(viewId, getDBID(), request, this);
    }

    public Map<Long, Long> getSharedToSharedByMapForView() throws Exception {
        if (sharedToSharedByMap == null) {
            Map<Long, Long> map = new HashMap<Long, Long>();
            String sql = SQLQueryAPI.getSQLString("ZDBGetSharedToSharedByForView", new Object[][] {{"OBJID", viewId}});
            SQLQueryAPI.getAsHashmap(sql, map, 1, 2, false, new RptSQLAdapter(viewId));
            sharedToSharedByMap = map;
        }
        return sharedToSharedByMap;
    }

    /** For each user the view is shared to with chosen columns, those column ids. */
    public Map<Long, Set<Long>> getUserVsSharedCols(ZDBRequest request) throws Exception {
        if (userVsSharedCols == null) {
            Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>();
            for (Object[] row : getAsList("ZDBGetSharedColsForView", "OBJID", viewId)) {
                Set<Long> cols = map.get((Long) row[0]);
                if (cols == null) {
                    cols = new HashSet<Long>();
                    map.put((Long) row[0], cols);
                }
                cols.add((Long) row[1]);
            }
            userVsSharedCols = map;
        }
        return userVsSharedCols.isEmpty() ? null : userVsSharedCols;
    }

    /** Carries the users' shared columns over, as when a view is saved as a new one. */
    public void setUserVsSharedCols(Map<Long, Set<Long>> userVsSharedCols) {
        this.userVsSharedCols = userVsSharedCols == null ? new HashMap<Long, Set<Long>>() : userVsSharedCols;
    }

    /**
     * The column ids the user may see: all for an owner or when no columns were chosen, else the
     * shared ones. With visibleOnly false hidden columns count too.
     */
    public Set<Long> getUserViewColIds(ZDBRequest request, boolean visibleOnly) throws Exception {
        Set<Long> ids = new LinkedHashSet<Long>();
        Map<Long, Set<Long>> shared = getUserVsSharedCols(request);
        Set<Long> allowed = null;
        if (shared != null && !ZDBSecurityAPI.isObjectOwner(viewId, request)) {
            allowed = shared.get(request.getZUID());
        }
        for (Object[] viewCol : viewCols) {
            Long colId = (Long) viewCol[0];
            if ((allowed == null || allowed.contains(colId)) && (!visibleOnly || viewCol[12] == null || (Boolean) viewCol[12])) {
                ids.add(colId);
            }
        }
        return ids;
    }

    public ArrayList<Object[]> getUserViewCols(ZDBRequest request) throws Exception {
        Set<Long> ids = getUserViewColIds(request, false);
        ArrayList<Object[]> cols = new ArrayList<Object[]>();
        for (Object[] viewCol : viewCols) {
            if (ids.contains(viewCol[0])) {
                cols.add(viewCol);
            }
        }
        return cols;
    }

    /**
     * The drill permissions by user (a list of ZADynamicDrillColumns), with the map of permission
     * id to its permission under "___ZDB_PERMID_VS_DRILLC_MAP".
     */
    public HashMap getzuidDrillPermsMap(ZDBRequest request) throws Exception {
        if (zuidDrillPermsMap == null) {
            HashMap<Object, List> map = new HashMap<Object, List>();
            HashMap permMap = new HashMap();
            for (Object[] row : getAsList("ZDBGetDrillPermsForView", "OBJID", viewId)) {
                ZADynamicDrillColumns perm = new ZADynamicDrillColumns(flag(row[0]), ((Number) row[1]).intValue(),
                        ((Number) row[2]).longValue(), ((Number) row[3]).longValue(), ((Number) row[4]).longValue());
                List perms = map.get(row[3]);
                if (perms == null) {
                    perms = new ArrayList();
                    map.put(row[3], perms);
                }
                perms.add(perm);
                permMap.put(row[2], perm);
            }
            HashMap result = map;
            result.put("___ZDB_PERMID_VS_DRILLC_MAP", permMap);
            zuidDrillPermsMap = result;
        }
        return zuidDrillPermsMap;
    }

    /** Permission id to the columns chosen for drilling under it. */
    public HashMap getPermIdDrillColsMap(ZDBRequest request) throws Exception {
        if (permIdDrillColsMap == null) {
            HashMap<Object, List> map = new HashMap<Object, List>();
            for (Object[] row : getAsList("ZDBGetDrillColsForView", "OBJID", viewId)) {
                List cols = map.get(row[0]);
                if (cols == null) {
                    cols = new ArrayList();
                    map.put(row[0], cols);
                }
                cols.add(row[1]);
            }
            permIdDrillColsMap = map;
        }
        return permIdDrillColsMap;
    }

    /**
     * The field list of the columns the user sees, a list a column: [0] column id, [1] column
     * name, [2] display name, [3] data type, [4] column type, [5] display name, [11] the column's
     * field name in the database, [19] another name to show it under (columns here have none).
     */
    public List<List> getFieldMetaData(ZDBRequest request) throws Exception {
        List<List> fields = new ArrayList<List>();
        for (Object[] viewCol : getUserViewCols(request)) {
            Object[] field = new Object[20];
            field[0] = viewCol[0];
            field[1] = viewCol[1];
            field[2] = viewCol[2];
            field[3] = viewCol[6];
            field[4] = viewCol[60];
            field[5] = viewCol[2];
            field[11] = viewCol[1];
            fields.add(new ArrayList<Object>(java.util.Arrays.asList(field)));
        }
        return fields;
    }

    /** The table's import settings as ZDBImportUtil.getImportProps gives them ([1] file type, [2] location, [3] URL, [4] import type …), or null. */
    public Object[] getScheduleSet() throws Exception {
        fetchSchedule();
        return scheduleSet;
    }

    public ArrayList<Object[]> getURLProps() throws Exception {
        fetchSchedule();
        return urlProps;
    }

    private synchronized void fetchSchedule() throws Exception {
        if (!scheduleFetched) {
            scheduleSet = ZDBImportUtil.getImportProps(viewId);
            ArrayList<Object[]> params = getAsList("ZDBGetSchImportURLProps", "OBJID", viewId);
            urlProps = params.isEmpty() ? null : params;
            scheduleFetched = true;
        }
    }

    /** Custom geo locations by geo role, then by location name. */
    public Map<Integer, Map<String, Object[]>> getCustomGeoLocationDet() throws Exception {
        if (customGeoLocationDet == null) {
            Map<Integer, Map<String, Object[]>> map = new HashMap<Integer, Map<String, Object[]>>();
            for (Object[] row : getAsList("ZRGetCustomGeoLocations", "CRITERIA", "OBJID = " + getRelatedTableObjId())) {
                Integer role = ((Number) row[0]).intValue();
                Map<String, Object[]> byName = map.get(role);
                if (byName == null) {
                    byName = new HashMap<String, Object[]>();
                    map.put(role, byName);
                }
                byName.put(String.valueOf(row[1]).toLowerCase(), row);
            }
            customGeoLocationDet = map;
        }
        return customGeoLocationDet;
    }

    /** Geo role (column 39 of the metadata) to the ids of the columns that have it. */
    public Map<Integer, List<Long>> getGeoColDetbyRole() throws Exception {
        if (geoColDetByRole == null) {
            Map<Integer, List<Long>> map = new HashMap<Integer, List<Long>>();
            for (Object[] meta : getColMetaModel().values()) {
                if (meta.length > 39 && meta[39] instanceof Number) {
                    Integer role = ((Number) meta[39]).intValue();
                    List<Long> cols = map.get(role);
                    if (cols == null) {
                        cols = new ArrayList<Long>();
                        map.put(role, cols);
                    }
                    cols.add((Long) meta[0]);
                }
            }
            geoColDetByRole = map;
        }
        return geoColDetByRole;
    }

    public Object[] getGeoHrchyDetByColId(Long colId) throws Exception {
        if (geoHrchyDet == null) {
            Map<Long, Object[]> map = new HashMap<Long, Object[]>();
            for (Object[] row : getAsList("ZRGetGeoHierarchyDet", "OBJID", getRelatedTableObjId())) {
                map.put((Long) row[1], row);
            }
            geoHrchyDet = map;
        }
        return geoHrchyDet.get(colId);
    }

    private ArrayList<Object[]> getAsList(String queryName, String key, Object value) throws Exception {
        String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] {{key, value}});
        return SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(viewId));
    }

    /** The column's metadata row by its display name (case ignored); null when there is none. */
    public Object[] getColMetaModelByDisplayColName(String dispName) throws Exception {
        for (Object[] meta : getColMetaModel().values()) {
            if (dispName.equalsIgnoreCase(String.valueOf(meta[2]))) {
                return meta;
            }
        }
        return null;
    }
}
