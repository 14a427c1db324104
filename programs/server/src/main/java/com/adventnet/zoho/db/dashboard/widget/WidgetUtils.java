package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.security.ZDBPermissionsHandler;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.za.ZADataConstants;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class WidgetUtils {
    /**
     * For each widget, an item of the dependency list: the message msgKey with the widget's name
     * and the names of the dashboards that show it (their layout rows).
     */
    public static void appendWidgetDependencies(ArrayList<Long> widgetIds, StringBuilder innerHtml, ZDBRequest request, String msgKey) throws Exception {
        for (Long widgetId : widgetIds) {
            Criteria cr = new Criteria(new Column("ZRDashboardLayout", 3), widgetId, 0); //No I18N
            StringBuilder dashboards = new StringBuilder();
            for (Iterator<Row> rows = DataAccess.get("ZRDashboardLayout", cr).getRows("ZRDashboardLayout"); rows.hasNext();) { //No I18N
                Object[] dashDet = ZDBDataAPI.getViewDetailsForGridWOE((Long) rows.next().get(2));
                if (dashDet != null) {
                    dashboards.append(dashboards.length() > 0 ? ", " : "").append(dashDet[1]); //No I18N
                }
            }
            Object[] widgetDet = ZDBDataAPI.getViewDetailsForGridWOE(widgetId);
            String widgetName = widgetDet == null ? String.valueOf(widgetId) : String.valueOf(widgetDet[1]);
            innerHtml.append("<li>").append(I18NAPI.get(request).f(msgKey, EscapeUtil.escSplCharsAsHTML(widgetName), EscapeUtil.escSplCharsAsHTML(dashboards.toString()))).append("</li>"); //No I18N
        }
    }

    /**
     * The data type of a widget's value: a date value shown as its difference from the previous
     * one, or as that difference's percentage (the value, column 5, of a ZAWidgetConfig row: how
     * a position of the widget is shown), is a number.
     */
    public static String getDataType(DataObject widgetConfig, String dataType) throws Exception {
        if (!"time".equals(dataType) || !widgetConfig.containsTable("ZAWidgetConfig")) { //No I18N
            return dataType;
        }
        for (Iterator<Row> rows = widgetConfig.getRows("ZAWidgetConfig"); rows.hasNext();) { //No I18N
            Row row = rows.next();
            Object shownAs = row.get(5);
            if (WidgetConstants.DIFFOFPREV.equals(shownAs) || WidgetConstants.PERCENTOFPREV.equals(shownAs)) {
                return "numeric"; //No I18N
            }
        }
        return dataType;
    }

    /** The style of a text of a widget's export: family, size, style, weight and colour. */
    private static HashMap<String, String> style(String size, String weight, String color) {
        HashMap<String, String> style = new HashMap<String, String>();
        style.put(WidgetConstants.FONTFAMILY, "Proxima Nova"); //No I18N
        style.put(WidgetConstants.FONT_SIZE, size);
        style.put(WidgetConstants.FONTSTYLE, weight);
        style.put(WidgetConstants.FONTWEIGHT, weight);
        style.put(WidgetConstants.FONTCOLOR, color);
        return style;
    }

    /**
     * The default style of each text of a widget's export, by position and key: the values
     * (OPERATION) large, bold and dark, their labels smaller and grey, the KPI symbols green or
     * red, the legend of charts, and the no-data text.
     */
    public static Map<String,HashMap<String, String>> createDefaultStyleMap() {
        Map<String, HashMap<String, String>> styles = new HashMap<String, HashMap<String, String>>();
        for (String opr : new String[] {WidgetConstants.OPR1_KEY, WidgetConstants.OPR2_KEY, WidgetConstants.OPR3_KEY}) {
            styles.put(opr + WidgetConstants.OPERATION, style(WidgetConstants.OPR1_KEY.equals(opr) ? "28" : "18", "bold", "#000000")); //No I18N
            styles.put(opr + WidgetConstants.LABEL, style("12", "normal", "#404040")); //No I18N
        }
        styles.put(WidgetConstants.KPI_KEY + WidgetConstants.KPI_POSITIVE, style("40", "normal", "#00AD5D")); //No I18N
        styles.put(WidgetConstants.KPI_KEY + WidgetConstants.KPI_NEGATIVE, style("40", "normal", "#EB3C3B")); //No I18N
        styles.put(WidgetConstants.LEGEND + WidgetConstants.LABEL, style("12", "normal", "#404040")); //No I18N
        styles.put(WidgetConstants.LEGEND + WidgetConstants.ORIG_VALUE, style("18", "bold", "#000000")); //No I18N
        styles.put(WidgetConstants.NODATA, style("14", "normal", "#A0A0A0")); //No I18N
        return styles;
    }

    /** The name shown beside a widget's value for the operation that gives it, e.g. "Sales (Sum)". */
    public static Map<String,String> createOprVsDispMap() {
        Map<String, String> names = new HashMap<String, String>();
        names.put(WidgetConstants.SUM, "Sum"); //No I18N
        names.put(WidgetConstants.MAX, "Max"); //No I18N
        names.put(WidgetConstants.MIN, "Min"); //No I18N
        names.put(WidgetConstants.AVG, "Average"); //No I18N
        names.put(WidgetConstants.COUNT, "Count"); //No I18N
        names.put(WidgetConstants.DC, "Distinct Count"); //No I18N
        names.put(WidgetConstants.LATEST, "Latest"); //No I18N
        names.put(WidgetConstants.PREVIOUS, "Previous"); //No I18N
        names.put(WidgetConstants.DIFFOFPREV, WidgetConstants.DIFFERENCE_LABEL);
        names.put(WidgetConstants.PERCENTOFPREV, WidgetConstants.DIFFERENCE_PERC_LABEL);
        return names;
    }

    /**
     * The row and column span of each text of the KPI layouts (4 to 6) in the two columns of a
     * PDF export: the main value beside its KPI symbol, every other text across both columns.
     */
    public static Map<Integer, ArrayList<Integer[]>> createRowColSpanMap() {
        Map<Integer, ArrayList<Integer[]>> spans = new HashMap<Integer, ArrayList<Integer[]>>();
        Map<Integer, ArrayList<String[]>> layouts = createWidgetLayoutInfo();
        for (int layout = 4; layout <= 6; layout++) {
            ArrayList<Integer[]> layoutSpans = new ArrayList<Integer[]>();
            for (int i = 0; i < layouts.get(layout).size(); i++) {
                layoutSpans.add(new Integer[] {1, i < 2 ? 1 : 2});
            }
            spans.put(layout, layoutSpans);
        }
        return spans;
    }

    /**
     * The texts of each widget layout, in the order they are written, as [position, key]: layouts
     * 1 to 3 show one to three values with their labels, 4 to 6 the same with the KPI symbol beside
     * the main value, 7 and 8 (charts) the legend's label, 9 (the full dial chart) its label and
     * value.
     */
    public static Map<Integer, ArrayList<String[]>> createWidgetLayoutInfo() {
        Map<Integer, ArrayList<String[]>> layouts = new HashMap<Integer, ArrayList<String[]>>();
        String[] oprs = {WidgetConstants.OPR1_KEY, WidgetConstants.OPR2_KEY, WidgetConstants.OPR3_KEY};
        for (int count = 1; count <= 3; count++) {
            ArrayList<String[]> plain = new ArrayList<String[]>();
            ArrayList<String[]> kpi = new ArrayList<String[]>();
            for (int i = 0; i < count; i++) {
                plain.add(new String[] {oprs[i], WidgetConstants.ORIG_VALUE});
                plain.add(new String[] {oprs[i], WidgetConstants.LABEL});
                kpi.add(new String[] {oprs[i], i == 0 ? WidgetConstants.ORIG_VALUE : WidgetConstants.OPERATION});
                if (i == 0) {
                    kpi.add(new String[] {WidgetConstants.KPI_KEY, WidgetConstants.KPI});
                }
                kpi.add(new String[] {oprs[i], WidgetConstants.LABEL});
            }
            layouts.put(count, plain);
            layouts.put(count + 3, kpi);
        }
        ArrayList<String[]> chart = new ArrayList<String[]>();
        chart.add(new String[] {WidgetConstants.LEGEND, WidgetConstants.LABEL});
        layouts.put(7, chart);
        layouts.put(8, chart);
        ArrayList<String[]> dial = new ArrayList<String[]>(chart);
        dial.add(new String[] {WidgetConstants.LEGEND, WidgetConstants.ORIG_VALUE});
        layouts.put(WidgetConstants.LAYOUT_FULL_DIAL_CHART, dial);
        return layouts;
    }

    /**
     * The column of a widget's data that a column instance fills, by its axis (the code of its
     * name): the value (YAXIS) first, the group a chart widget is split by (GROUP) after it; -1 for
     * other axes.
     */
    public static int getDataIndex(int axisCode) {
        if (axisCode == ZADataConstants.YAXIS) {
            return 0;
        }
        return axisCode == ZADataConstants.GROUP ? 1 : -1;
    }

    /**
     * The text style of a position's key in a widget's export: its stored style (font family,
     * size, style and weight, colour as #RRGGBB, alignment), else the default style of the text
     * marked ISDEFAULT.
     */
    public static JSONObject getWidgetStyleForExport(WidgetData widgetData, String position, String positionKey) throws Exception {
        Row prop = widgetData.getWidgetProperty(position, positionKey);
        JSONObject style = new JSONObject();
        if (prop == null) {
            HashMap<String, String> defaults = WidgetConstants.WIDGETDEFAULTSTYLE.get(position + positionKey);
            if (defaults != null) {
                style = new JSONObject(defaults);
            }
            style.put("ISDEFAULT", true); //No I18N
            return style;
        }
        style.put(WidgetConstants.FONTFAMILY, prop.get("FONTNAME")); //No I18N
        style.put(WidgetConstants.FONT_SIZE, String.valueOf(prop.get("FONTSIZE"))); //No I18N
        style.put(WidgetConstants.FONTSTYLE, prop.get("FONTSTYLE")); //No I18N
        style.put(WidgetConstants.FONTWEIGHT, prop.get("FONTSTYLE")); //No I18N
        if (prop.get("FONTCOLOR") != null) { //No I18N
            style.put(WidgetConstants.FONTCOLOR, String.format("#%06X", ((Number) prop.get("FONTCOLOR")).intValue() & 0xFFFFFF)); //No I18N
        }
        if (prop.get("TEXTALIGN") != null) { //No I18N
            style.put(WidgetConstants.TEXTALIGN, prop.get("TEXTALIGN")); //No I18N
        }
        return style;
    }

    /** The widget's values, layout and styles from its config (with the criteria already added). */
    public static WidgetData getWidgetData(ZDBRequest request, DataObject widgetConfig) throws Exception {
        return new WidgetData(request, widgetConfig);
    }

    /**
     * The relations a widget being saved uses, as for a report: the object row is flagged when its
     * tables join in more than one way, and the tables it reaches, its relations and their paths
     * are kept for it.
     */
    public static void updateRelationshipDependencies(Long objId, Long parentViewId, DataObject widgetDO, DBConfig dbConfig, ZDBRequestHttpImpl request) throws Exception {
        List<Object> lookUpData = ZRRelUtil.getRelationshipDependencies((WritableDataObject) widgetDO, request);
        HashSet<ZAPathRelInfo> relIds = (HashSet<ZAPathRelInfo>) lookUpData.get(0);
        widgetDO.getFirstRow("ZDBDBObject").set(21, lookUpData.get(1)); //No I18N
        ZRRelUtil.addRelatedTabObjIds(objId, parentViewId, relIds, dbConfig.getGraphModel());
        ZRRelUtil.addRelatedLookUp(objId, relIds);
        ZRRelUtil.addPathInfo((Map<String, List<ZAPathRelInfo>>) lookUpData.get(2), objId);
    }

    /**
     * The creator's share entry of a new widget, with every permission of its type; one who does
     * not own the workspace inherits the criteria of the parent view.
     */
    public static void updatePermission(Long objId, Long dbId, DataObject widgetDO, ZDBRequestHttpImpl request) throws Exception {
        Row dbObjRow = widgetDO.getFirstRow("ZDBDBObject"); //No I18N
        String perms = ZDBPermissionsHandler.getViewPermissionsForCreation((Integer) dbObjRow.get(5));
        ZDBDomainMap dm = request.getDomainMap();
        String zaId = dm.isCustomDomain() ? dm.getZAID() : null;
        widgetDO.addRow(ZDBMetaDataUtil.createUserPermission(dbObjRow.get(1), request.getEmailId(), perms, null, !ZDBSecurityAPI.isDBOwner(dbId, request), widgetDO, zaId));
    }

    /** Each KPI icon style (1 to 4) with its symbols for a rise and for a fall (KPICODESPDF: rises first, falls after). */
    public static Map<Integer, String[]> initAndGetIconStyleVsUnicodeWidget() {
        Map<Integer, String[]> icons = new HashMap<Integer, String[]>();
        int styles = WidgetConstants.KPICODESPDF.length / 2;
        for (int i = 0; i < styles; i++) {
            icons.put(i + 1, new String[] {WidgetConstants.KPICODESPDF[i], WidgetConstants.KPICODESPDF[i + styles]});
        }
        return icons;
    }
}
