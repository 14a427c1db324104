package com.adventnet.zoho.db.dashboard.widget;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class WidgetUtils {
    public static void appendWidgetDependencies(ArrayList<Long> arrayList, StringBuilder stringBuilder, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("WidgetUtils.appendWidgetDependencies not written yet");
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
