package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class ZDBDashboardUtil {
    /**
     * The layout element of the dashboard that shows the view: the request's CONFIGID, else the
     * first layout row of the view; null when the dashboard does not show it.
     */
    public static Long checkNGetConfigIdFromRequest(ZDBRequest request, Long viewId, DashboardViewConfig dashboardViewConfig) throws Exception {
        Long configId = request.getOptionalLongParam("CONFIGID"); //No I18N
        if (configId != null) {
            return configId;
        }
        for (Row row : dashboardViewConfig.getAllInnerRows()) {
            if (viewId.equals(row.get(3))) {
                return (Long) row.get(1);
            }
        }
        return null;
    }

    /**
     * The old-model config rows of the dashboard (ZDBDashboardConfig), in the order of the
     * ZDBDBC_* indexes: the table's columns after its ID and DASHBOARDID, then the ID (the config
     * id) and the DASHBOARDID; ordered by row, column and inner row.
     */
    public static List<Object[]> getDashboardConfig(long dashboardId) throws Exception {
        Criteria cr = new Criteria(new Column("ZDBDashboardConfig", "DASHBOARDID"), dashboardId, 0); //No I18N
        DataObject config = DataAccess.get("ZDBDashboardConfig", cr); //No I18N
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Iterator<Row> it = config.getRows("ZDBDashboardConfig"); it.hasNext();) { //No I18N
            List<Object> values = it.next().getValues();
            Object[] row = new Object[Math.max(values.size(), ZDBDashboardConstants.ZDBDBC_ENABLEALLUSERFILTERS - 1) + 1];
            for (int i = 2; i < values.size() && i - 2 < ZDBDashboardConstants.ZDBDBC_CONFIGID; i++) {
                row[i - 2] = values.get(i);
            }
            row[ZDBDashboardConstants.ZDBDBC_CONFIGID] = values.get(0);
            row[ZDBDashboardConstants.ZDBDBC_CONFIGID + 1] = values.get(1);
            if (values.size() > ZDBDashboardConstants.ZDBDBC_CONFIGID + 2) {
                row[ZDBDashboardConstants.ZDBDBC_ENABLEALLUSERFILTERS] = values.get(ZDBDashboardConstants.ZDBDBC_CONFIGID + 2);
            }
            rows.add(row);
        }
        java.util.Collections.sort(rows, new java.util.Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                for (int idx : new int[] {ZDBDashboardConstants.ZDBDBC_ROWIDX, ZDBDashboardConstants.ZDBDBC_COLIDX, ZDBDashboardConstants.ZDBDBC_INNERROWIDX}) {
                    int c = Long.compare(number(a[idx]), number(b[idx]));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });
        return rows;
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : (long) Double.parseDouble(value.toString());
    }

    /**
     * The details of one element as ZDBDashboardElement reads them: view id, type (the view's
     * type name for a view), title, description, column span, width, show title, show
     * description, HTML, view type, deleted, used as filter, takes global filters, legend
     * collapsed, column width, inner column width, legend place, timeline column mapping, shows
     * its user filters.
     */
    private static Object[] elementDetails(Long viewId, String type, Object colSpan, Object width, Object showTitle, Object showDesc, Object html, Object useAsFilter, Object applyGlobalFilters, Object colWidth, Object innerColWidth, Object legendPos, Object tlColumnMapping, Object showVMFilter) throws Exception {
        Object[] det = new Object[19];
        det[0] = viewId;
        det[1] = type;
        det[4] = colSpan;
        det[5] = width;
        det[6] = showTitle;
        det[7] = showDesc;
        det[8] = html;
        det[10] = "DELETED".equals(type); //No I18N
        det[11] = useAsFilter;
        det[12] = applyGlobalFilters;
        det[14] = colWidth;
        det[15] = innerColWidth;
        det[16] = legendPos;
        det[17] = tlColumnMapping;
        det[18] = showVMFilter;
        Object[] viewDet = viewId == null || "DELETED".equals(type) ? null : ZDBDataAPI.getViewDetailsForGridWOE(viewId); //No I18N
        if (viewDet != null) {
            int viewType = ((Number) viewDet[8]).intValue();
            det[1] = ZDBMetaDataConstants.TYPES[viewType];
            det[2] = viewDet[1];
            det[3] = viewDet[10];
            det[9] = viewType;
        } else if (viewId != null) {
            det[10] = true;
        }
        return det;
    }

    /** The old-model rows as dashboard[row][column][element] (see ZDBDSIterator), set on the config. */
    public static void convertDashConfig(DashboardViewConfig dashboardViewConfig, ZDBRequest request) throws Exception {
        java.util.TreeMap<Long, java.util.TreeMap<Long, List<Object[]>>> grid = new java.util.TreeMap<Long, java.util.TreeMap<Long, List<Object[]>>>();
        for (Object[] row : dashboardViewConfig.getDashConfigRows()) {
            java.util.TreeMap<Long, List<Object[]>> cols = grid.get(number(row[ZDBDashboardConstants.ZDBDBC_ROWIDX]));
            if (cols == null) {
                cols = new java.util.TreeMap<Long, List<Object[]>>();
                grid.put(number(row[ZDBDashboardConstants.ZDBDBC_ROWIDX]), cols);
            }
            List<Object[]> elems = cols.get(number(row[ZDBDashboardConstants.ZDBDBC_COLIDX]));
            if (elems == null) {
                elems = new ArrayList<Object[]>();
                cols.put(number(row[ZDBDashboardConstants.ZDBDBC_COLIDX]), elems);
            }
            elems.add(elementDetails((Long) row[ZDBDashboardConstants.ZDBDBC_VIEWID], (String) row[ZDBDashboardConstants.ZDBDBC_TYPE], row[ZDBDashboardConstants.ZDBDBC_COLSPAN], row[ZDBDashboardConstants.ZDBDBC_WIDTH], row[ZDBDashboardConstants.ZDBDBC_TITLE], row[ZDBDashboardConstants.ZDBDBC_DESC], row[ZDBDashboardConstants.ZDBDBC_HTMLCONTENT], row[ZDBDashboardConstants.ZDBDBC_USEASFILTER], row[ZDBDashboardConstants.ZDBDBC_APPLYDASHGLOBALFILTERS], row[ZDBDashboardConstants.ZDBDBC_COLWIDTH], row[ZDBDashboardConstants.ZDBDBC_INNERCOLWIDTH], row[ZDBDashboardConstants.ZDBDBC_LEGENDPOS], row[ZDBDashboardConstants.ZDBDBC_TLCOLUMNMAPPING], row[ZDBDashboardConstants.ZDBDBC_SHOWVMFILTER]));
        }
        Object[][][][] dashboard = new Object[grid.size()][][][];
        int r = 0;
        for (java.util.TreeMap<Long, List<Object[]>> cols : grid.values()) {
            dashboard[r] = new Object[cols.size()][][];
            int c = 0;
            for (List<Object[]> elems : cols.values()) {
                dashboard[r][c++] = elems.toArray(new Object[elems.size()][]);
            }
            r++;
        }
        dashboardViewConfig.setConvDashConfig(dashboard);
    }

    /**
     * For a dashboard whose views all span the page: its views and texts from top to bottom (then
     * left to right), each in a row of its own, as the exports walk the old model.
     */
    public static void convertDashConfigFromLayoutForExport(DashboardViewConfig dashboardViewConfig, ZDBRequest request) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : dashboardViewConfig.getAllInnerRows()) {
            if ("VIEW".equals(row.get(4)) || "HTML".equals(row.get(4))) { //No I18N
                rows.add(row);
            }
        }
        java.util.Collections.sort(rows, new java.util.Comparator<Row>() {
            public int compare(Row a, Row b) {
                int c = Long.compare(number(a.get("Y")), number(b.get("Y"))); //No I18N
                return c != 0 ? c : Long.compare(number(a.get("X")), number(b.get("X"))); //No I18N
            }
        });
        Object[][][][] dashboard = new Object[rows.size()][1][1][];
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            String type = (String) row.get(4);
            Object html = null;
            if ("HTML".equals(type)) { //No I18N
                Row content = DataAccess.get("ZRDHTMLContent", new Criteria(new Column("ZRDHTMLContent", 1), row.get(1), 0)).getRow("ZRDHTMLContent"); //No I18N
                html = content == null ? null : content.get(2);
            }
            Long configId = (Long) row.get(1);
            dashboard[i][0][0] = elementDetails((Long) row.get(3), type, 1, row.get("WIDTH"), "1", "1", html, //No I18N
                    null, !"0".equals(String.valueOf(dashboardViewConfig.getApplyUFRow(configId).get(3))), ZDBDashboardConstants.ZDBDBC_EXPANDEDDEFAULTWIDTH, ZDBDashboardConstants.ZDBDBC_EXPANDEDDEFAULTOBJWIDTH, null, null, null);
        }
        dashboardViewConfig.setConvDashConfig_new(dashboard);
    }

    /** The tables that the views of the dashboard read, with those related to them. */
    public static Set<Long> getAllRelatedTableObjIds(Long dashboardId, ZDBRequest request) throws Exception {
        DashboardViewConfig dvc = (DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request);
        Set<Long> ids = new HashSet<Long>();
        for (Long viewId : dvc.getAllInnerViews(request)) {
            ids.addAll(ZDBCacheAPI.getConfig(viewId, request).getAllRelatedTableObjIds(request));
        }
        return ids;
    }

    /**
     * The key/value rows of a dashboard's theme (ZDBDashboardCSS) or settings (its dash.* rows of
     * ZDBDBObjectProps) as one JSON object; the key is column 2 of each row and the value column 3.
     */
    public static JSONObject convertThemeorSettingsConfig(DataObject dataObject, boolean isTheme) throws Exception {
        JSONObject config = new JSONObject();
        String table = isTheme ? "ZDBDashboardCSS" : "ZDBDBObjectProps"; //No I18N
        for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = rows.next();
            config.put((String) row.get(2), row.get(3));
        }
        return config;
    }

    /** A setting of the dashboard (a dash.* key), or defaultValue when it was never set. */
    public static Object getDashboardSettingPropValue(Long dashboardId, String key, Object defaultValue, ZDBRequest request) throws Exception {
        JSONObject settings = ((DashboardViewConfig) ZDBCacheAPI.getConfig(dashboardId, request)).getdashSettingsConfig();
        return settings.has(key) ? settings.get(key) : defaultValue;
    }

    /** The dashboard has views and each spans the layout's whole width (ZRDL_TOTALDEFAULTWIDTH). */
    public static boolean isAllViewsFullWidth(DashboardViewConfig dashboardViewConfig, ZDBRequest request) throws Exception {
        boolean hasViews = false;
        for (Row row : dashboardViewConfig.getAllInnerRows()) {
            if ("VIEW".equals(row.get(4))) { //No I18N
                if (number(row.get("WIDTH")) != ZDBDashboardConstants.ZRDL_TOTALDEFAULTWIDTH) { //No I18N
                    return false;
                }
                hasViews = true;
            }
        }
        return hasViews;
    }

    /** Tables, tabular views, reports and query tables are shown as grids. */
    public static boolean isGridView(int viewType) {
        return viewType == 0 || viewType == 1 || viewType == 5 || viewType == 6;
    }

    /**
     * After views are trashed (objIdStr: their ids, comma separated), the layout elements of the
     * dashboards that show them are marked DELETED, as the dashboards then show them.
     */
    public static void updateDashboardsIfNeeded(String objIdStr) throws Exception {
        List<Long> objIds = new ArrayList<Long>();
        for (String id : objIdStr.split(",")) {
            if (id.trim().length() > 0) {
                objIds.add(Long.valueOf(id.trim()));
            }
        }
        if (objIds.isEmpty()) {
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("ZRDashboardLayout"); //No I18N
        update.setUpdateColumn("TYPE", "DELETED"); //No I18N
        update.setCriteria(new Criteria(new Column("ZRDashboardLayout", 3), objIds.toArray(), 8)); //No I18N
        DataAccess.update(update);
    }
}
