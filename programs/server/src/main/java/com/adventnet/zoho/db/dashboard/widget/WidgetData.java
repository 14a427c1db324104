package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A widget's values as its exports show them: for each position of its layout (opr1 to opr3) the
 * operation of its setting (ZAWidgetConfig, key OPERATION) over the widget's value column
 * (YAXIS), read from the table; for KPI layouts whether the value rose (POSITIVE) or fell; for
 * chart layouts the value of each group (GROUP column). The layout, colours and text styles come
 * from the widget's config rows.
 */
public class WidgetData implements WidgetConstants {
    public String widgetFontColor;

    public String bgColor;

    private final DataObject config;
    private final ZDBRequest request;
    private JSONObject data;
    private JSONArray series;
    private Double seriesMax;
    private Double seriesTotal;

    public WidgetData(ZDBRequest request, DataObject config) throws Exception {
        this.request = request;
        this.config = config;
        bgColor = getKeyValue(WIDGET_THEME_BGCOLOR);
        widgetFontColor = getKeyValue(WIDGET_THEME_FONTCOLOR);
    }

    /** The widget's value of a key (ZAWidgetKeyValue), or null. */
    private String getKeyValue(String key) throws Exception {
        if (!config.containsTable("ZAWidgetKeyValue")) { //No I18N
            return null;
        }
        Row row = config.getRow("ZAWidgetKeyValue", new Criteria(new Column("ZAWidgetKeyValue", 2), key, 0)); //No I18N
        return row == null || row.get(3) == null || "".equals(row.get(3)) ? null : row.get(3).toString();
    }

    public int getLayout() {
        try {
            Object layout = config.containsTable("ZAWidgetLayout") ? config.getFirstValue("ZAWidgetLayout", 2) : null; //No I18N
            return layout == null ? 1 : ((Number) layout).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Layouts 7 to 9 draw a chart. */
    public boolean isD3Charts() {
        return getLayout() >= 7;
    }

    /** Layouts 4 to 6 show the KPI symbol beside the main value. */
    public boolean isKPILayout() {
        int layout = getLayout();
        return layout >= 4 && layout <= 6;
    }

    /** A KPI layout with KPI settings shows its symbol unless SHOWKPI is off or it compares with nothing (NONE). */
    public boolean showKPISymbol() {
        if (!isKPILayout()) {
            return false;
        }
        try {
            JSONObject kpi = getWidgetConfig(KPI_KEY);
            return kpi.length() > 0 && !"false".equalsIgnoreCase(kpi.optString(SHOWKPI, "true")) && !NONE.equals(kpi.optString(RHS, null)); //No I18N
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings of a position of the widget, as key and value (ZAWidgetConfig columns 4 and 5). */
    public JSONObject getWidgetConfig(String position) throws Exception {
        JSONObject positionConfig = new JSONObject();
        for (Row row : getConfigRows(position)) {
            positionConfig.put((String) row.get(4), row.get(5));
        }
        return positionConfig;
    }

    List<Row> getConfigRows(String position) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        if (config.containsTable("ZAWidgetConfig")) { //No I18N
            for (Iterator<Row> it = config.getRows("ZAWidgetConfig", new Criteria(new Column("ZAWidgetConfig", 3), position, 0)); it.hasNext();) { //No I18N
                rows.add(it.next());
            }
        }
        return rows;
    }

    /** The text style of a position's key (its ZAWidgetProperty row), or null. */
    Row getWidgetProperty(String position, String positionKey) throws Exception {
        if (!config.containsTable("ZAWidgetProperty")) { //No I18N
            return null;
        }
        for (Row row : getConfigRows(position)) {
            if (positionKey.equals(row.get(4))) {
                return config.getRow("ZAWidgetProperty", new Criteria(new Column("ZAWidgetProperty", 1), row.get(1), 0)); //No I18N
            }
        }
        return null;
    }

    /**
     * The texts of the widget: for each value position its value (OPERATION, and VALUE alike) and
     * its label, and under KPI whether the main value rose (POSITIVE) or fell (NEGATIVE).
     */
    public JSONObject getDataForExport() {
        if (data == null) {
            try {
                data = readData();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    private JSONObject readData() throws Exception {
        JSONObject result = new JSONObject();
        Row measure = getColInst("YAXIS"); //No I18N
        Double[] values = new Double[3];
        String[] oprs = {OPR1_KEY, OPR2_KEY, OPR3_KEY};
        for (int i = 0; i < oprs.length; i++) {
            JSONObject positionConfig = getWidgetConfig(oprs[i]);
            String operation = positionConfig.optString(OPERATION, i == 0 ? SUM : null);
            if (operation == null || measure == null) {
                continue;
            }
            Object value = getValue(measure, operation);
            values[i] = value instanceof Number ? ((Number) value).doubleValue() : null;
            String formatted = format(value);
            JSONObject position = new JSONObject();
            position.put(OPERATION, formatted);
            position.put(ORIG_VALUE, formatted);
            position.put(LABEL, positionConfig.optString(LABEL, getColumnName(measure) + " (" + OPERATIONVSDISPLAYVALUE.getOrDefault(operation, operation) + ")")); //No I18N
            result.put(oprs[i], position);
        }
        JSONObject kpi = new JSONObject();
        Double target = getKPITarget(values);
        if (values[0] != null && target != null) {
            kpi.put(OPERATION, values[0] >= target ? KPI_POSITIVE : KPI_NEGATIVE);
        }
        result.put("KPI", kpi); //No I18N
        return result;
    }

    /** What the main value is compared with: the position (RHS, opr2 by default) or the constant its setting gives. */
    private Double getKPITarget(Double[] values) throws Exception {
        JSONObject kpi = getWidgetConfig(KPI_KEY);
        String rhs = kpi.optString(RHS, OPR2_KEY);
        if (CONSTANT.equals(rhs)) {
            String constant = kpi.optString(CONSTANT, null);
            return constant == null || constant.isEmpty() ? null : Double.valueOf(constant);
        }
        int idx = OPR3_KEY.equals(rhs) ? 2 : OPR1_KEY.equals(rhs) ? 0 : 1;
        return values[idx];
    }

    /** The column instance of the widget on the axis (the lowest order first), or null. */
    private Row getColInst(String axis) throws Exception {
        Row found = null;
        if (config.containsTable("ZAViewColInst")) { //No I18N
            for (Iterator<Row> it = config.getRows("ZAViewColInst", new Criteria(new Column("ZAViewColInst", 7), axis, 0)); it.hasNext();) { //No I18N
                Row row = it.next();
                if (found == null || order(row) < order(found)) {
                    found = row;
                }
            }
        }
        return found;
    }

    private static int order(Row row) {
        return row.get(10) == null ? Integer.MAX_VALUE : ((Number) row.get(10)).intValue();
    }

    /** {table name, quoted column, display name, database id} of a column instance; null for a formula. */
    private Object[] getColumn(Row colInst) throws Exception {
        Long colId = (Long) colInst.get(3);
        Long tblObjId = ViewConfigUtil.getTblObjIdForTheRow(colInst, 3, 17, request);
        if (colId == null || tblObjId == null) {
            return null;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(tblObjId, request);
        Object[] col = vc.getViewColDetByColId(colId);
        return col == null ? null : new Object[] {vc.getTableName(), "\"" + col[1] + "\"", col[2], vc.getDBID()}; //No I18N
    }

    private String getColumnName(Row colInst) throws Exception {
        Object[] col = getColumn(colInst);
        return col == null ? "" : String.valueOf(col[2]);
    }

    private static String aggregate(String operation, String column) {
        if (COUNT.equals(operation)) {
            return "COUNT(" + column + ")"; //No I18N
        }
        if (DC.equals(operation)) {
            return "COUNT(DISTINCT " + column + ")"; //No I18N
        }
        if (MAX.equals(operation) || MIN.equals(operation) || AVG.equals(operation)) {
            return operation + "(" + column + ")";
        }
        return "SUM(" + column + ")"; //No I18N
    }

    /**
     * The operation over the value column: an aggregate of all its rows, or for LATEST, PREVIOUS,
     * DIFFOFPREV and PERCENTOFPREV the value column's own aggregate in the latest two periods of
     * the widget's date column (GROUP).
     */
    private Object getValue(Row measure, String operation) throws Exception {
        Object[] col = getColumn(measure);
        if (col == null) {
            return null;
        }
        RptSQLAdapter adapter = new RptSQLAdapter(col[3]);
        if (!LATEST.equals(operation) && !PREVIOUS.equals(operation) && !DIFFOFPREV.equals(operation) && !PERCENTOFPREV.equals(operation)) {
            Object[] row = SQLQueryAPI.getFirstResultAsArray("SELECT " + aggregate(operation, (String) col[1]) + " FROM \"" + col[0] + "\"", adapter); //No I18N
            return row == null || row.length == 0 ? null : row[0];
        }
        Row dateInst = getColInst(GROUPAXIS);
        Object[] dateCol = dateInst == null ? null : getColumn(dateInst);
        if (dateCol == null || !dateCol[0].equals(col[0])) {
            return null;
        }
        String period = getPeriod((String) dateInst.get(4), (String) dateCol[1]);
        List<Object[]> rows = SQLQueryAPI.getAsListOfArray("SELECT " + period + ", " + aggregate((String) measure.get(4), (String) col[1]) + " FROM \"" + col[0] + "\" WHERE " + dateCol[1] + " IS NOT NULL GROUP BY 1 ORDER BY 1 DESC LIMIT 2", adapter); //No I18N
        Double latest = rows.size() > 0 ? number(rows.get(0)[1]) : null;
        Double previous = rows.size() > 1 ? number(rows.get(1)[1]) : null;
        if (LATEST.equals(operation)) {
            return latest;
        }
        if (PREVIOUS.equals(operation)) {
            return previous;
        }
        if (latest == null || previous == null) {
            return null;
        }
        if (DIFFOFPREV.equals(operation)) {
            return latest - previous;
        }
        return previous == 0 ? null : (latest - previous) * 100 / previous;
    }

    /** The period of a date by the date column's operation (year, quarter, month, week, day), else the date itself. */
    private static String getPeriod(String operation, String column) {
        String unit = "YEAR".equals(operation) ? "year" : "ABSQUARTER".equals(operation) ? "quarter" : "ABSMONTH".equals(operation) ? "month" : "ABSWEEK".equals(operation) ? "week" : "DATE".equals(operation) ? "day" : null; //No I18N
        return unit == null ? column : "date_trunc('" + unit + "', " + column + ")"; //No I18N
    }

    private static Double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    private static String format(Object value) {
        if (value == null) {
            return UNKNOWN_VALUE_DEFAULT_VALUE;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isInfinite(d) ? INFINITY : new DecimalFormat("#,##0.##").format(d); //No I18N
        }
        return value.toString();
    }

    /** The groups of a chart widget with their values: [label, value] pairs, largest first. */
    private JSONArray getSeries() throws Exception {
        if (series != null) {
            return series;
        }
        series = new JSONArray();
        seriesMax = null;
        seriesTotal = 0d;
        Row measure = getColInst("YAXIS"); //No I18N
        Row group = getColInst(GROUPAXIS);
        Object[] col = measure == null ? null : getColumn(measure);
        Object[] groupCol = group == null ? null : getColumn(group);
        if (col == null) {
            return series;
        }
        String value = aggregate((String) measure.get(4), (String) col[1]);
        String sql = groupCol != null && groupCol[0].equals(col[0])
                ? "SELECT " + groupCol[1] + ", " + value + " FROM \"" + col[0] + "\" GROUP BY 1 ORDER BY 2 DESC" //No I18N
                : "SELECT '" + String.valueOf(col[2]).replace("'", "''") + "', " + value + " FROM \"" + col[0] + "\""; //No I18N
        for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(col[3]))) {
            Double d = number(row[1]);
            series.put(new JSONArray().put(row[0] == null ? UNKNOWN_LABEL_DEFAULT_VALUE : row[0].toString()).put(d == null ? JSONObject.NULL : d));
            if (d != null) {
                seriesMax = seriesMax == null ? d : Math.max(seriesMax, d);
                seriesTotal += d;
            }
        }
        return series;
    }

    /**
     * What the chart renderer draws: the layout, the texts of the widget and, for a chart, its
     * groups with their values.
     */
    public JSONObject getExportJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put(LAYOUT, getLayout());
            json.put(ISD3WIDGET, isD3Charts());
            json.put(DATA, getDataForExport());
            json.put(LEGEND, getWidgetConfig(LEGEND));
            if (isD3Charts()) {
                json.put("seriesdata", getSeries()); //No I18N
            }
            return json;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The label of a chart widget (its LEGEND setting LABEL, else the value column's name), with
     * ${MAXVALUE} standing for the largest group value and ${PERCENTAGE} for the first group's
     * share of them all.
     */
    public String formatLabelForWidgetChartExport() {
        try {
            Row measure = getColInst("YAXIS"); //No I18N
            String label = getWidgetConfig(LEGEND).optString(LABEL, measure == null ? "" : getColumnName(measure));
            JSONArray groups = getSeries();
            Double first = groups.length() == 0 || groups.getJSONArray(0).isNull(1) ? null : groups.getJSONArray(0).getDouble(1);
            label = label.replace(MAXVALUE_VARIABLE_VALUE, format(seriesMax));
            label = label.replace(PERCENTAGE_VARIABLE_VALUE, first == null || seriesTotal == 0 ? UNKNOWN_VALUE_DEFAULT_VALUE : format(first * 100 / seriesTotal) + "%"); //No I18N
            return label;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
