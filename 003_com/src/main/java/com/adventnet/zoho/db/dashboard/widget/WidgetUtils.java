package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class WidgetUtils {
    public static void appendWidgetDependencies(ArrayList<Long> arrayList, StringBuilder stringBuilder, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("WidgetUtils.appendWidgetDependencies not written yet");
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

    public static Map<String,HashMap<String, String>> createDefaultStyleMap() {
        throw new UnsupportedOperationException("WidgetUtils.createDefaultStyleMap not written yet");
    }

    public static Map<String,String> createOprVsDispMap() {
        throw new UnsupportedOperationException("WidgetUtils.createOprVsDispMap not written yet");
    }

    public static Map<Integer, ArrayList<Integer[]>> createRowColSpanMap() {
        throw new UnsupportedOperationException("WidgetUtils.createRowColSpanMap not written yet");
    }

    public static Map<Integer, ArrayList<String[]>> createWidgetLayoutInfo() {
        throw new UnsupportedOperationException("WidgetUtils.createWidgetLayoutInfo not written yet");
    }

    public static int getDataIndex(int num) {
        throw new UnsupportedOperationException("WidgetUtils.getDataIndex not written yet");
    }

    public static JSONObject getWidgetStyleForExport(WidgetData widgetData, String name, String name2) {
        throw new UnsupportedOperationException("WidgetUtils.getWidgetStyleForExport not written yet");
    }

    public static Map<Integer, String[]> initAndGetIconStyleVsUnicodeWidget() {
        throw new UnsupportedOperationException("WidgetUtils.initAndGetIconStyleVsUnicodeWidget not written yet");
    }
}
