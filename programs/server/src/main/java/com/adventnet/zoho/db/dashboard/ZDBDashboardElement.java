package com.adventnet.zoho.db.dashboard;

/**
 * One element of an old-model dashboard (DashboardViewConfig.getConvDashboardConfig), read by
 * ZDBDSIterator. Its details: [0] view id, [1] type (AnalysisView, Pivot, SummaryView, Table,
 * Widget, HTML, USERFILTERS…), [2] title, [3] description, [4] column span, [5] width (HTML),
 * [6] show title, [7] show description, [8] HTML text, [9] view type, [10] deleted, [11] used as
 * filter, [12] takes the dashboard's global filters, [13] legend collapsed, [14] column width
 * (fraction of the page), [15] inner column width, [16] legend place, [17] timeline column
 * mapping, [18] shows its user filters. A null details array is an empty slot.
 */
public class ZDBDashboardElement implements ZDBDElement {
    private final Object[] det;

    private final boolean lastInColumn;

    public ZDBDashboardElement(Object[] details, boolean lastInColumn) {
        this.det = details;
        this.lastInColumn = lastInColumn;
    }

    private Object at(int i) {
        return det != null && det.length > i ? det[i] : null;
    }

    private boolean flag(int i, boolean def) {
        Object v = at(i);
        if (v == null) {
            return def;
        }
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()) || "1".equals(v.toString());
    }

    private double number(int i, double def) {
        Object v = at(i);
        return v instanceof Number ? ((Number) v).doubleValue() : v != null ? Double.parseDouble(v.toString()) : def;
    }

    public long getColSpan() {
        return (long) number(4, 1);
    }

    public double getColWidth() {
        return number(14, 1);
    }

    public String getDesc() {
        return (String) at(3);
    }

    public String getHTMLText() {
        Object html = at(8);
        return html == null ? "" : html.toString();
    }

    public double getInnerColWidth() {
        return number(15, getColWidth());
    }

    public String getTitle() {
        return (String) at(2);
    }

    public String getType() {
        return (String) at(1);
    }

    public Long getViewId() {
        Object id = at(0);
        return id instanceof Number ? ((Number) id).longValue() : id != null ? Long.valueOf(id.toString()) : null;
    }

    public String getViewType() {
        Object t = at(9);
        return t != null ? t.toString() : getType();
    }

    public String getWidth() {
        Object w = at(5);
        return w != null ? w.toString() : "100%"; // No I18N
    }

    public boolean isApplyDashGlobalFilters() {
        return flag(12, true);
    }

    /** The legend's place for the chart: none stored or DEF means AUTO. */
    public String getLegendPos(com.adventnet.zoho.db.common.ZDBRequest request) {
        Object pos = at(16);
        return pos == null || "DEF".equals(pos) ? "AUTO" : pos.toString(); // No I18N
    }

    public Long getTLColumnMapping() {
        Object id = at(17);
        return id instanceof Number ? ((Number) id).longValue() : id != null && id.toString().length() > 0 ? Long.valueOf(id.toString()) : null;
    }

    public boolean isShowVMFilter() {
        return flag(18, true);
    }

    public boolean isCollapseLegend() {
        return flag(13, false);
    }

    public boolean isDeleted() {
        return flag(10, false);
    }

    public boolean isHTMLType() {
        return "HTML".equalsIgnoreCase(getType()); // No I18N
    }

    /** The element is the last one of its column. */
    public boolean isLastInnerRowView() {
        return lastInColumn;
    }

    public boolean isNull() {
        return det == null;
    }

    public boolean isShowDesc() {
        return flag(7, false);
    }

    public boolean isShowTitle() {
        return flag(6, true);
    }

    public boolean isUseAsFilter() {
        return flag(11, false);
    }

    /** An element that shows a view that is still there. */
    public boolean isViewType() {
        return det != null && getViewId() != null && !isDeleted() && !isHTMLType();
    }

    public String saveImgsAndGetLocalHTMLText(Long dbId, Long dashViewId, String folderName, String expType) {
        return ZDBDashboardHTMLImages.localize(getHTMLText(), dbId, dashViewId, folderName, expType);
    }
}
