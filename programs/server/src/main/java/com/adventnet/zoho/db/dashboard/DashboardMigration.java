package com.adventnet.zoho.db.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves dashboards from the old model (ZDBDashboardConfig: rows of columns of elements) to the
 * layout model (ZRDashboardLayout with its ZRDViewProp and ZRDHTMLContent rows).
 */
public class DashboardMigration {
    /**
     * Deletes the layout rows (with their properties and HTML) of the dashboard, or of every
     * dashboard of the old model when dashboardId is null; with keepSaved, a dashboard saved in
     * the layout model (property ZRDashboardSaved) keeps its layout.
     */
    public static void deleteDashboardConfigToLayout(Long dashboardId, boolean keepSaved) throws Exception {
        for (Long dashId : getOldModelDashboards(dashboardId)) {
            if (keepSaved && isSavedInLayoutModel(dashId)) {
                continue;
            }
            DataObject layoutDO = DataAccess.get("ZRDashboardLayout", new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashId, 0)); //No I18N
            List<Long> configIds = ZDBDoUtil.getValListFromIterator(layoutDO.getRows("ZRDashboardLayout"), 1); //No I18N
            if (configIds.isEmpty()) {
                continue;
            }
            DataAccess.delete(new Criteria(new Column("ZRDViewProp", "ID"), configIds.toArray(), 8)); //No I18N
            DataAccess.delete(new Criteria(new Column("ZRDHTMLContent", "ID"), configIds.toArray(), 8)); //No I18N
            DataAccess.delete(new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashId, 0)); //No I18N
        }
    }

    /**
     * Gives each dashboard of the old model that has no layout yet (the one given, or all when
     * null) its layout: the old rows one under the other across the layout's width, the columns
     * of a row side by side as wide as their share of the page, the elements of a column one
     * under the other; each element with its shown parts as properties and a text's HTML.
     */
    public static void migrateDashboardConfigToLayout(Long dashboardId) throws Exception {
        for (Long dashId : getOldModelDashboards(dashboardId)) {
            if (!DataAccess.get("ZRDashboardLayout", new Criteria(new Column("ZRDashboardLayout", "DASHBOARDID"), dashId, 0)).isEmpty()) { //No I18N
                continue;
            }
            DataObject layoutDO = new WritableDataObject();
            Object rowIdx = null;
            Object colIdx = null;
            long rowTop = 0;
            long rowBottom = 0;
            long colLeft = 0;
            long colWidth = 0;
            long y = 0;
            for (Object[] config : ZDBDashboardUtil.getDashboardConfig(dashId)) {
                if (rowIdx == null || !rowIdx.equals(config[ZDBDashboardConstants.ZDBDBC_ROWIDX])) {
                    rowIdx = config[ZDBDashboardConstants.ZDBDBC_ROWIDX];
                    colIdx = null;
                    rowTop = rowBottom;
                    colLeft = 0;
                    colWidth = 0;
                }
                if (colIdx == null || !colIdx.equals(config[ZDBDashboardConstants.ZDBDBC_COLIDX])) {
                    colIdx = config[ZDBDashboardConstants.ZDBDBC_COLIDX];
                    colLeft += colWidth;
                    Object share = config[ZDBDashboardConstants.ZDBDBC_COLWIDTH];
                    colWidth = Math.round((share == null ? ZDBDashboardConstants.ZDBDBC_EXPANDEDDEFAULTWIDTH : Double.parseDouble(share.toString())) * ZDBDashboardConstants.ZRDL_TOTALDEFAULTWIDTH);
                    colWidth = Math.max(1, Math.min(colWidth, ZDBDashboardConstants.ZRDL_TOTALDEFAULTWIDTH - colLeft));
                    y = rowTop;
                }
                String type = (String) config[ZDBDashboardConstants.ZDBDBC_TYPE];
                long height = ZDBDashboardConstants.ZDBDS_ELEMTYPE_HTML.equals(type) ? ZDBDashboardConstants.ZRDL_DEFAULTHEIGHTWIDGET : ZDBDashboardConstants.ZRDL_DEFAULTHEIGHTREPORT;
                Row layoutRow = new Row("ZRDashboardLayout"); //No I18N
                layoutRow.set(2, dashId);
                layoutRow.set(3, config[ZDBDashboardConstants.ZDBDBC_VIEWID]);
                layoutRow.set(4, type);
                layoutRow.set("X", colLeft); //No I18N
                layoutRow.set("Y", y); //No I18N
                layoutRow.set("WIDTH", colWidth); //No I18N
                layoutRow.set("HEIGHT", height); //No I18N
                layoutDO.addRow(layoutRow);
                addProp(layoutDO, layoutRow, ZDBDashboardConstants.KEY_SHOW_TITLE, config[ZDBDashboardConstants.ZDBDBC_TITLE]);
                addProp(layoutDO, layoutRow, ZDBDashboardConstants.KEY_SHOW_DESC, config[ZDBDashboardConstants.ZDBDBC_DESC]);
                addProp(layoutDO, layoutRow, ZDBDashboardConstants.KEY_SHOW_SEARCHBOX, config[ZDBDashboardConstants.ZDBDBC_SBOX]);
                addProp(layoutDO, layoutRow, ZDBDashboardConstants.KEY_SHOW_UF, config[ZDBDashboardConstants.ZDBDBC_SHOWVMFILTER]);
                addProp(layoutDO, layoutRow, "applyDashUF", config[ZDBDashboardConstants.ZDBDBC_APPLYDASHGLOBALFILTERS]); //No I18N
                addProp(layoutDO, layoutRow, "enableAllUserFilters", config[ZDBDashboardConstants.ZDBDBC_ENABLEALLUSERFILTERS]); //No I18N
                if (ZDBDashboardConstants.ZDBDS_ELEMTYPE_HTML.equals(type) && config[ZDBDashboardConstants.ZDBDBC_HTMLCONTENT] != null) {
                    Row html = new Row("ZRDHTMLContent"); //No I18N
                    html.set(1, layoutRow.get(1));
                    html.set(2, config[ZDBDashboardConstants.ZDBDBC_HTMLCONTENT]);
                    layoutDO.addRow(html);
                }
                y += height;
                rowBottom = Math.max(rowBottom, y);
            }
            if (!layoutDO.isEmpty()) {
                DataAccess.add(layoutDO);
            }
        }
    }

    /** A property of the element, kept as "1" or "0" (a flag) or its text; none when the old row has no value. */
    private static void addProp(DataObject layoutDO, Row layoutRow, String name, Object value) throws Exception {
        if (value == null) {
            return;
        }
        Row prop = new Row("ZRDViewProp"); //No I18N
        prop.set(1, layoutRow.get(1));
        prop.set(2, name);
        prop.set(3, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString()); //No I18N
        layoutDO.addRow(prop);
    }

    /** The dashboard given, or every dashboard that has rows of the old model. */
    private static Set<Long> getOldModelDashboards(Long dashboardId) throws Exception {
        Set<Long> ids = new LinkedHashSet<Long>();
        if (dashboardId != null) {
            ids.add(dashboardId);
            return ids;
        }
        DataObject config = DataAccess.get("ZDBDashboardConfig", (Criteria) null); //No I18N
        for (Iterator<Row> rows = config.getRows("ZDBDashboardConfig"); rows.hasNext();) { //No I18N
            ids.add((Long) rows.next().get("DASHBOARDID")); //No I18N
        }
        return ids;
    }

    private static boolean isSavedInLayoutModel(Long dashboardId) throws Exception {
        Criteria cr = new Criteria(new Column("ZDBDBObjectProps", "OBJID"), dashboardId, 0); //No I18N
        cr = cr.and(new Criteria(new Column("ZDBDBObjectProps", "PROPKEY"), "ZRDashboardSaved", 0)); //No I18N
        return !DataAccess.get("ZDBDBObjectProps", cr).isEmpty(); //No I18N
    }
}
